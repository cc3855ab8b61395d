/*
 * Stand-in for the gateway server that the applet talks to over HTTPS; the real one can't be had.
 * A small HTTPS server on localhost with its own key: 200 and a short body when a request carries
 * the DSID cookie it was started with, 401 otherwise. main prints the port it listens on.
 */
package gateway;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Gateway
{
	public static HttpsServer start(String keyStorePath, String password, final String dsid) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream fis = new FileInputStream(keyStorePath);
		store.load(fis, password.toCharArray());
		fis.close();
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, password.toCharArray());
		SSLContext sslCon = SSLContext.getInstance("TLS");
		sslCon.init(factory.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslCon));
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String cookies = exchange.getRequestHeaders().getFirst("Cookie");
				boolean signedIn = cookies != null && Arrays.asList(cookies.split(";\\s*")).contains("DSID=" + dsid);
				byte[] body = (signedIn ? "Welcome, session " + dsid : "No valid DSID").getBytes("UTF-8");
				exchange.sendResponseHeaders(signedIn ? 200 : 401, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	// args: PKCS12 key store, its password, the session id to accept
	public static void main(String[] args) throws Exception
	{
		System.out.println(start(args[0], args[1], args[2]).getAddress().getPort());
	}
}

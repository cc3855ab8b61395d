/*
 * Tests the launcher end to end. It uses a jar signed with a fresh key whose SHA-256 fingerprint
 * is the only line in the whitelist file, and a local HTTPS gateway that accepts one cookie value.
 * launch() builds the parameter map, including the gateway's port, MD5 certificate fingerprint and
 * host name, and passes the key folder as the log, image and whitelist folder. The tests expect 1
 * when the applet ran and -1 when the launcher refused or the applet failed. Each test starts and
 * stops its own gateway.
 */
package TellaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import gateway.Gateway;

/**
 * Launches the applet stand-in from a whitelisted jar against the gateway stand-in, as the host does.
 * One launch here succeeds and reads the log: the launcher closes its log file after a successful launch.
 */
public class LaunchTest
{
	private static final String APPLET = "com.neoteris.NeoterisApplet";
	/**
	 * Signed once in the class setup and shared by every test. The jar file is named after its
	 * alias, "applet".
	 */
	private static String jar;

	@BeforeClass
	public static void whitelistTheSigner() throws Exception
	{
		jar = Signing.signedJar("applet").getPath();
		// The whitelist is overwritten with the lowercase hex fingerprint of the "applet"
		// certificate. It lands in Signing.DIR, which launch passes as the whitelist folder.
		Files.writeString(new File(Signing.DIR, "PJALCertWhiteList.txt").toPath(), fingerprint("applet", "SHA-256") + "\n");
	}

	@Test
	public void launchesTheAppletWithTheSessionCookieAndLogsTheParametersMasked() throws Exception
	{
		HttpsServer gateway = gateway("session-1");
		// The extra parameter only exists to check how the log masks a password value.
		assertEquals(1, launch("session-1", APPLET, jar, gateway, "password=secret"));
		gateway.stop(0);

		// The launcher writes its log into the folder passed as the log folder. The file is found
		// by its suffix, and get() throws if no such file was written.
		String log = Files.readString(Files.list(Signing.DIR.toPath()).filter(path -> path.toString().endsWith("_log0_0.log")).findFirst().get());
		assertTrue(log.contains("TellaLin.TellaLin_2.invokePulseApplet(") && log.contains("\"password\" : \"******\""));
		// Neither the password value nor the CODEBASE URL may appear in the log.
		assertFalse(log.contains("secret") || log.contains("https://localhost:"));
		// The applet's standard output lands in this file in the working directory. A 200 proves
		// the gateway received the expected DSID cookie.
		assertTrue(Files.readString(Paths.get("tellaLinOut.log")).contains("Gateway answered 200"));
	}

	@Test
	public void refusesABadJarAMissingClassAndAClassOfAnotherType() throws Exception
	{
		// None of these launches reach a gateway, so CODEBASE points at port 1. The four jars and
		// classes are: an unsigned jar, a file that does not exist, a class not in the jar, and a
		// class that is not the applet type.
		assertEquals(-1, launch("session-1", APPLET, Signing.jar("unsigned", null).getPath(), null));
		assertEquals(-1, launch("session-1", APPLET, new File(Signing.DIR, "missing.jar").getPath(), null));
		assertEquals(-1, launch("session-1", "com.neoteris.Missing", jar, null));
		assertEquals(-1, launch("session-1", "java.util.ArrayList", jar, null));
	}

	@Test
	public void gatewayIsTrustedByItsCertificateMD5AndHostName() throws Exception
	{
		HttpsServer gateway = gateway("session-2");
		// Parameters given here are put after the defaults, so they replace the correct
		// fingerprint or host name.
		assertEquals(-1, launch("session-2", APPLET, jar, gateway, "neoteris-cert-md5=0123456789abcdef0123456789abcdef"));
		assertEquals(-1, launch("session-2", APPLET, jar, gateway, "neoteris-ivehost=gateway.invalid"));
		gateway.stop(0);
		// The launches leave a process-wide default verifier behind. It matches the last
		// neoteris-ivehost given, gateway.invalid, and not the host actually connected to.
		HostnameVerifier hostnameCheck = HttpsURLConnection.getDefaultHostnameVerifier();
		assertFalse(hostnameCheck.verify("localhost", null));
		assertTrue(hostnameCheck.verify("gateway.invalid", null));
	}

	@Test
	public void sendsNoCookieForAnEmptySession() throws Exception
	{
		// this gateway accepts an empty DSID cookie: the applet fails only when none is sent
		HttpsServer gateway = gateway("");
		assertEquals(-1, launch("", APPLET, jar, gateway));
		gateway.stop(0);
	}

	/**
	 * Parameters are split at their first '=', so a value may itself contain '='. A parameter with
	 * no '=' makes substring(0, -1) throw. The leading 0 and "" arguments match what Host passes.
	 */
	private static int launch(String dsid, String appletClass, String jarPath, HttpsServer gateway, String... params) throws Exception
	{
		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("neoteris-ivehost", "localhost");
		paramsMap.put("neoteris-cert-md5", fingerprint("gateway", "MD5"));
		paramsMap.put("CODEBASE", "https://localhost:" + (gateway == null ? 1 : gateway.getAddress().getPort()) + "/");
		for (String param : params)
		{
			paramsMap.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		String dir = Signing.DIR + File.separator;
		return TellaLin_2.invokePulseApplet(0, dsid, "", appletClass, new String[] { jarPath }, paramsMap, dir, dir, dir);
	}

	private static HttpsServer gateway(String dsid) throws Exception
	{
		// The gateway's key store is made by keytool on first use, with the same password it is
		// loaded with here.
		return Gateway.start(Signing.keyStore("gateway").getPath(), "changeit", dsid);
	}

	private static String fingerprint(String alias, String algorithm) throws Exception
	{
		// Lowercase hex digest of the DER-encoded certificate. The whitelist uses SHA-256 and the
		// cert-md5 parameter uses MD5.
		return TellaLin_2.getMessageDigest(Signing.certificate(alias).getEncoded(), algorithm);
	}
}

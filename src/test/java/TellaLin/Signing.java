/*
 * Makes keys, jars and trust stores with command-line tools in one temporary folder under the
 * working directory, created once when the class loads and shared by every test. Key stores are
 * named by alias and made on first use, so later calls reuse them. All key stores use the password
 * changeit. run fails the calling test, showing the tool's output, whenever a tool exits with a
 * non-zero status. trustStore changes java.home for the rest of the JVM.
 */
package TellaLin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Test helper: keys and jars made with the JDK's keytool and jarsigner in a folder of this test JVM's own. */
class Signing
{
	/**
	 * Read when the class loads, before trustStore changes java.home, so keytool and jarsigner
	 * always run from the original JDK.
	 */
	static final String JAVA_HOME = System.getProperty("java.home");
	static final char[] PASSWORD = "changeit".toCharArray();
	static final File DIR;

	static
	{
		try
		{
			DIR = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "keys").toFile();
		}
		catch (Exception ex)
		{
			// After this error, any later use of Signing in the JVM throws NoClassDefFoundError.
			throw new ExceptionInInitializerError(ex);
		}
	}

	static void run(String... command) throws Exception
	{
		// stderr is merged into stdout and read to the end before waiting, so the child cannot
		// block on a full pipe. Both streams then appear in the failure message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
	}

	/** The key store for this alias, made on first use with the keytool options given then. */
	static File keyStore(String alias, String... options) throws Exception
	{
		File keys = new File(DIR, alias + ".p12");
		// An existing file wins: keyStore("saved", "-validity", "30") after keyStore("saved")
		// returns the first key and ignores the options.
		if (!keys.exists())
		{
			List<String> command = new ArrayList<>(Arrays.asList(JAVA_HOME + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-keystore", keys.getPath(), "-storepass", "changeit"));
			command.addAll(Arrays.asList(options));
			run(command.toArray(new String[0]));
		}
		return keys;
	}

	static X509Certificate certificate(String alias) throws Exception
	{
		// The store type is detected from the file. The certificate is the one keytool stored
		// under the alias.
		return (X509Certificate) KeyStore.getInstance(keyStore(alias), PASSWORD).getCertificate(alias);
	}

	/** A jar with one entry, and with the manifest when one is given. */
	static File jar(String name, Manifest manifest) throws Exception
	{
		File jar = new File(DIR, name + ".jar");
		// A null manifest gives a jar without one. signedJar passes an empty manifest, which
		// jarsigner then fills with entry digests.
		try (JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(jar)) : new JarOutputStream(new FileOutputStream(jar), manifest))
		{
			// Always the single entry applet.txt containing "applet". An existing jar of the same
			// name is overwritten.
			out.putNextEntry(new JarEntry("applet.txt"));
			out.write("applet".getBytes());
		}
		return jar;
	}

	static File signedJar(String alias) throws Exception
	{
		// The jar and the key share the alias, so calling again rewrites the jar and signs it
		// again with the same key.
		File jar = jar(alias, new Manifest());
		run(JAVA_HOME + "/bin/jarsigner", "-keystore", keyStore(alias).getPath(), "-storepass", "changeit", jar.getPath(), alias);
		return jar;
	}

	/** A key store for this alias whose certificate, issued by the CA in ca.pem, the CA has revoked in the CRL file that the certificate names. */
	static File revokedKeyStore(String alias) throws Exception
	{
		String ca = new File(DIR, "ca").getPath();
		String cert = new File(DIR, alias).getPath();
		// Minimal openssl ca configuration: the index file records issued and revoked
		// certificates, and the CRL is valid for 30 days.
		Files.write(Paths.get(ca + ".cnf"), ("[ca]\ndefault_ca=c\n[c]\ndatabase=" + ca + ".txt\ndefault_md=sha256\ndefault_crl_days=30\n").getBytes());
		// An empty index is needed before openssl ca can revoke. It is rewritten on each call
		// because the CA always uses the fixed name "ca".
		Files.write(Paths.get(ca + ".txt"), new byte[0]);
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", ca + ".key", "-out", ca + ".pem", "-subj", "/CN=ca");
		// The certificate is issued by the CA and names the local ca.crl file as a file URI, so a
		// revocation check reads the CRL from disk.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", cert + ".key", "-out", cert + ".pem", "-subj", "/CN=" + alias, "-CA", ca + ".pem", "-CAkey", ca + ".key", "-addext", "crlDistributionPoints=URI:" + new File(ca + ".crl").toURI());
		run("openssl", "ca", "-config", ca + ".cnf", "-keyfile", ca + ".key", "-cert", ca + ".pem", "-revoke", cert + ".pem");
		// Must follow the revoke so that the generated CRL lists the certificate.
		run("openssl", "ca", "-config", ca + ".cnf", "-keyfile", ca + ".key", "-cert", ca + ".pem", "-gencrl", "-out", ca + ".crl");
		// Written to alias.p12, the same path keyStore(alias) uses, so a later signedJar(alias)
		// signs with this revoked key instead of generating a new one.
		run("openssl", "pkcs12", "-export", "-in", cert + ".pem", "-inkey", cert + ".key", "-certfile", ca + ".pem", "-name", alias, "-passout", "pass:changeit", "-out", cert + ".p12");
		return new File(cert + ".p12");
	}

	/** The Java trust store, made the test's own: java.home points at a symlinked copy of the JDK whose cacerts is a real copy. */
	static File trustStore() throws Exception
	{
		Path jdk = DIR.toPath().resolve("jdk");
		Path cacerts = jdk.resolve("lib/security/cacerts");
		if (!Files.exists(jdk))
		{
			// The copy is made once per folder. cp -as recreates the JDK tree as symlinks. The
			// cacerts link is then replaced by a real file so that writes stay in the copy.
			run("cp", "-as", JAVA_HOME, jdk.toString());
			Files.delete(cacerts);
			Files.copy(Paths.get(JAVA_HOME, "lib/security/cacerts"), cacerts);
			// java.home keeps this value for the rest of the JVM. Later calls skip this block and
			// return the same file.
			System.setProperty("java.home", jdk.toString());
		}
		return cacerts.toFile();
	}
}

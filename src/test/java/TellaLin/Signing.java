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
			throw new ExceptionInInitializerError(ex);
		}
	}

	static void run(String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
	}

	/** The key store for this alias, made on first use with the keytool options given then. */
	static File keyStore(String alias, String... options) throws Exception
	{
		File keys = new File(DIR, alias + ".p12");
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
		return (X509Certificate) KeyStore.getInstance(keyStore(alias), PASSWORD).getCertificate(alias);
	}

	/** A jar with one entry, and with the manifest when one is given. */
	static File jar(String name, Manifest manifest) throws Exception
	{
		File jar = new File(DIR, name + ".jar");
		try (JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(jar)) : new JarOutputStream(new FileOutputStream(jar), manifest))
		{
			out.putNextEntry(new JarEntry("applet.txt"));
			out.write("applet".getBytes());
		}
		return jar;
	}

	static File signedJar(String alias) throws Exception
	{
		File jar = jar(alias, new Manifest());
		run(JAVA_HOME + "/bin/jarsigner", "-keystore", keyStore(alias).getPath(), "-storepass", "changeit", jar.getPath(), alias);
		return jar;
	}

	/** The Java trust store, made the test's own: java.home points at a symlinked copy of the JDK whose cacerts is a real copy. */
	static File trustStore() throws Exception
	{
		Path jdk = DIR.toPath().resolve("jdk");
		Path cacerts = jdk.resolve("lib/security/cacerts");
		if (!Files.exists(jdk))
		{
			run("cp", "-as", JAVA_HOME, jdk.toString());
			Files.delete(cacerts);
			Files.copy(Paths.get(JAVA_HOME, "lib/security/cacerts"), cacerts);
			System.setProperty("java.home", jdk.toString());
		}
		return cacerts.toFile();
	}
}

/*
 * Checks verifyJar against signers added to the test's own copy of the trust store: a trusted
 * signer, an unsigned jar, a jar changed after signing, and a signer whose trusted CA revoked it.
 * Also checks the hex, digest and CN helpers with fixed inputs.
 */
package TellaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Test;

public class VerifyJarTest
{
	@Test
	public void verifyJarNeedsEveryEntrySignedByASignerInTheTrustStore() throws Exception
	{
		File cacerts = Signing.trustStore();
		KeyStore store = KeyStore.getInstance(cacerts, Signing.PASSWORD);
		store.setCertificateEntry("trusted", Signing.certificate("trusted"));
		try (FileOutputStream out = new FileOutputStream(cacerts))
		{
			// The store is saved back to the file, because that file is what verifyJar consults.
			store.store(out, Signing.PASSWORD);
		}
		File jar = Signing.signedJar("trusted");

		assertTrue(TellaLin_2.verifyJar(jar.getPath()));
		assertFalse(TellaLin_2.verifyJar(Signing.jar("unsigned", null).getPath()));
		// An entry added after signing is unsigned. An entry rewritten after signing no longer
		// matches its signed digest.
		assertFalse(TellaLin_2.verifyJar(writeAfterSigning(jar, "added.txt").getPath()));
		assertFalse(TellaLin_2.verifyJar(writeAfterSigning(jar, "applet.txt").getPath()));
	}

	@Test
	public void verifyJarRefusesASignerThatItsTrustedCARevoked() throws Exception
	{
		Signing.revokedKeyStore("revoked");
		// Only the CA goes into the trust store. The signer is trusted through it and then refused
		// through the CRL its certificate names.
		Signing.run(Signing.JAVA_HOME + "/bin/keytool", "-importcert", "-noprompt", "-alias", "revoking ca", "-file", new File(Signing.DIR, "ca.pem").getPath(), "-keystore", Signing.trustStore().getPath(), "-storepass", "changeit");

		assertFalse(TellaLin_2.verifyJar(Signing.signedJar("revoked").getPath()));
	}

	@Test
	public void certificateHelpers() throws Exception
	{
		// Two lowercase digits per byte with the sign ignored: 0 gives 00, -1 gives ff and 16
		// gives 10.
		assertEquals("00ff10", TellaLin_2.toHex(new byte[] { 0, -1, 16 }));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", TellaLin_2.getMessageDigest("abc".getBytes(), "MD5"));
		assertEquals("Applet Signer", TellaLin_2.getCNFromDN("OU=Launch,CN=Applet Signer,O=Example"));
		// A DN with no CN gives null.
		assertNull(TellaLin_2.getCNFromDN("O=Example"));
	}

	private static File writeAfterSigning(File jar, String entry) throws Exception
	{
		File copy = new File(Signing.DIR, entry + "-" + jar.getName());
		Files.copy(jar.toPath(), copy.toPath());
		// The zip file system writes the change into the copy when it closes. The signature files
		// are copied unchanged.
		try (FileSystem zip = FileSystems.newFileSystem(copy.toPath()))
		{
			Files.write(zip.getPath(entry), "changed".getBytes());
		}
		return copy;
	}
}

/*
 * Verifies jars signed by unknown keys on a background thread, while the test thread finds the
 * resulting Swing warning and presses its buttons. Each test then checks what verifyJar returned
 * and whether that choice holds for later calls in the same run. press polls all showing windows
 * every 100 ms for a JOptionPane that holds the wanted button, and clicks it on the event thread.
 * find does a depth-first search of the component tree. The timeouts matter because press loops
 * forever when no dialog appears.
 */
package TellaLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the security warning by pressing its buttons; needs a display (xvfb-run). */
public class SecurityWarningTest
{
	/** Every warning, and one left open by a failed test, saves to the test's own trust store. */
	@BeforeClass
	public static void ownTrustStore() throws Exception
	{
		// Must run before any warning can save a certificate, because it points java.home at a
		// copy so that saves never touch the JDK's own cacerts.
		Signing.trustStore();
	}

	@Test(timeout = 60000)
	public void viewCertificateAsksAgainAndYesAcceptsForTheRun() throws Exception
	{
		File jar = Signing.signedJar("viewed");
		Future<Boolean> verified = verifyInBackground(jar);
		// The warning's message is returned. The next press returns the message of the details
		// dialog opened by View Certificate, and the warning then shows again for Yes.
		assertTrue(press("View Certificate").contains("The security certificate is not trusted."));
		String details = press("OK");
		assertTrue(details.contains("Issued to:         CN=viewed") && details.contains("MD5 Fingerprint: ") && details.contains("SHA-1 Fingerprint: "));
		press("Yes");
		assertTrue(verified.get());
		// This second call presses nothing, so it only returns if the earlier Yes is remembered
		// without a dialog; otherwise the timeout fails the test.
		assertTrue(TellaLin_2.verifyJar(jar.getPath()));
	}

	@Test(timeout = 60000)
	public void cancelOrClosingTheWarningRefusesForTheRun() throws Exception
	{
		File jar = Signing.signedJar("refused");
		Future<Boolean> verified = verifyInBackground(jar);
		press("Cancel");
		assertFalse(verified.get());
		// The refusal is likewise remembered: no dialog appears and the result is false.
		assertFalse(TellaLin_2.verifyJar(jar.getPath()));
		verified = verifyInBackground(Signing.signedJar("closed"));
		// With null, "Yes" only identifies the warning, which is then closed by a window-closing
		// event instead of a button.
		press(null);
		assertFalse(verified.get());
	}

	/** The signer has expired, so it stays untrusted after it is stored: the jar's second signed entry must not ask again. */
	@Test(timeout = 60000)
	public void saveSettingsWithYesStoresTheCertificateInTheTrustStoreAndAsksOnce() throws Exception
	{
		File cacerts = Signing.trustStore();
		// Made before signedJar, because keyStore applies options only when it creates the file.
		// The later call without options reuses this expired key.
		Signing.keyStore("saved", "-startdate", "-1y", "-validity", "30");
		Future<Boolean> verified = verifyInBackground(Signing.signedJar("saved"));
		press("Save Settings");
		press("Yes");
		assertTrue(verified.get());
		// The trust store is reloaded from disk, so a non-null alias proves the certificate was
		// written to the file.
		assertNotNull(KeyStore.getInstance(cacerts, Signing.PASSWORD).getCertificateAlias(Signing.certificate("saved")));
	}

	private static Future<Boolean> verifyInBackground(File jar)
	{
		// verifyJar blocks until the warning is answered, so it must run off the thread that
		// presses the buttons.
		return Executors.newSingleThreadExecutor().submit(() -> TellaLin_2.verifyJar(jar.getPath()));
	}

	/** Waits for a dialog showing this button, presses it (or, for null, closes the dialog) and returns the dialog's message. */
	private static String press(String text) throws Exception
	{
		while (true)
		{
			for (Window window : Window.getWindows())
			{
				// isShowing skips dialogs that are disposed but still listed by Window.getWindows.
				JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
				AbstractButton button = pane == null ? null : find(pane, AbstractButton.class, text == null ? "Yes" : text);
				if (button != null)
				{
					// invokeAndWait returns only after the click or close has been handled on the
					// event thread. The message is read after that.
					SwingUtilities.invokeAndWait(text == null ? () -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)) : button::doClick);
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
	}

	private static <T extends Component> T find(Container parent, Class<T> type, String text)
	{
		for (Component child : parent.getComponents())
		{
			// The cast to AbstractButton happens only when text is non-null, which callers pair
			// only with AbstractButton.class.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
			{
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}

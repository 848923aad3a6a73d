/*
 * Drives the application window through a pedometer being unplugged, plugged, unplugged and then
 * unreadable, by rewriting or deleting the memory file named by the "pedometer" property.
 * HIDManager opens the device only while that file exists. Private fields are read by reflection.
 * Each phase polls the content pane for its message before checking buttons, layout and the built
 * send URL.
 */
package org.jalsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

// The window that main() starts, on the stand-in pedometer (stubs/): plugged, unplugged, unreadable
public class JalsarelTest {

	/**
	 * %s is the weight, so one template serves both the readable 72 and the unreadable 7A; the two
	 * day lines sum to 8000 steps.
	 */
	private static final String MEMORY = "id 0123456789ABCDEF\nweight %s\nsteplength 68\ngoal 9000\n"
			+ "day 20150301 5000 50 350 200\nday 20150302 3000 30 210 120\n";

	private Jalsarel mApp = new Jalsarel();

	private Object field(String name) throws Exception {
		Field lField = Jalsarel.class.getDeclaredField(name);
		lField.setAccessible(true);
		return lField.get(mApp);
	}

	private String waitForText(String expected) throws Exception {
		JEditorPane lContent = (JEditorPane) field("mContent");
		String lText = "";
		// Polls every 100 ms for at most 150 tries, about 15 seconds, because the window updates
		// on its own thread; the assert then fails showing the last text seen.
		for (int i = 0; i < 150 && !lText.contains(expected); i++) {
			Thread.sleep(100);
			lText = lContent.getDocument().getText(0, lContent.getDocument().getLength());
		}
		assertTrue(lText, lText.contains(expected));
		return lText;
	}

	@Test
	public void windowFollowsThePedometer() throws Exception {
		File lMemory = File.createTempFile("pedometer", ".txt");
		// Deleted at once so the window starts with no memory file, that is, an unplugged
		// pedometer.
		lMemory.delete();
		lMemory.deleteOnExit();
		System.setProperty("pedometer", lMemory.getPath());

		Method lLaunch = Jalsarel.class.getDeclaredMethod("launch");
		lLaunch.setAccessible(true);
		// launch runs on a daemon thread so it neither blocks the test nor keeps the JVM alive
		// afterwards.
		Thread lThread = new Thread(() -> {
			try {
				lLaunch.invoke(mApp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		lThread.setDaemon(true);
		lThread.start();
		for (int i = 0; i < 100 && field("mContent") == null; i++) {
			Thread.sleep(100);
		}

		// Unplugged
		waitForText("Veuillez brancher votre podom\u00e8tre");
		JButton lSend = (JButton) field("mSendButton");
		JButton lNotice = (JButton) field("mParamLinkButton");
		assertFalse(lSend.isEnabled());

		JFrame lFrame = (JFrame) SwingUtilities.getWindowAncestor(lSend);
		assertEquals("D-marche 2.3", lFrame.getTitle());
		Container lSuper = lFrame.getContentPane();
		JLabel lBanner = (JLabel) ((BorderLayout) lSuper.getLayout()).getLayoutComponent(BorderLayout.NORTH);
		assertNotNull(lBanner.getIcon());
		assertTrue(lNotice.isShowing());
		assertTrue(lNotice.getLocationOnScreen().y < lSend.getLocationOnScreen().y);

		// Plugged
		Files.write(lMemory.toPath(), String.format(MEMORY, "72").getBytes());
		// 8000 is 5000 + 3000, and 01/03/2015 is the earliest day line.
		String lText = waitForText("8000 pas enregistr\u00e9s depuis le 01/03/2015");
		assertTrue(lText, lText.contains("n\u00b0 0123456789ABCDEF"));
		assertTrue(lText, lText.contains("68 cm"));
		assertTrue(lText, lText.contains("72 kg"));
		assertTrue(lText, lText.contains("9000 pas/j"));
		// The pedometer date is the last day plus one: 20150302 gives 3/03/2015.
		assertTrue(lText, lText.contains("La date du podom\u00e8tre semble incorrecte : 3/03/2015"));
		assertTrue(lSend.isEnabled());
		// Thirty day slots, 28 empty ones first; each day's last two fields come out swapped, so
		// "350 200" becomes "200_350".
		assertEquals("http://transfer.example/Transferts/App/?d=" + "0_0_0_0_0:".repeat(28)
				+ "20150301_5000_50_200_350:20150302_3000_30_120_210:&id=0123456789ABCDEF&v=2.3&w=72&sl=68&g=9000",
				field("mSendUrl"));

		// Unplugged again
		lMemory.delete();
		waitForText("Veuillez brancher votre podom\u00e8tre");
		assertFalse(lSend.isEnabled());

		// Unreadable weight
		Files.write(lMemory.toPath(), String.format(MEMORY, "7A").getBytes());
		lText = waitForText("Lecture des donn\u00e9es du podom\u00e8tre impossible.");
		// 7A is packed as raw nibbles and padded to 007A, and the window shows the parse error for
		// that text.
		assertTrue(lText, lText.contains("For input string: \"007A\""));
	}
}

/*
 * Runs CalcScreen's sync commands against a server process that the class starts once, on a free
 * local port, with a new temporary directory. Each test starts the emulated phone with in-memory
 * storage and logs in through the settings form. It then drives commands directly and waits on the
 * screens through Phone, or sleeps until a visible state changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Upload, list, download and delete through CalcScreen against the stand-in sync server. */
public class SyncTest {
	private static Process server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 gets a free port, and closing the socket at once leaves it for the server
		// to take.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/SyncServer.java",
			String.valueOf(port), Files.createTempDirectory("sync").toString()).inheritIO().start();
		// Polls for up to 301 connection attempts, 100 ms apart, and rethrows the last failure
		// once the server never accepted one.
		for(int i=0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch(Exception e) {
				if(i == 300)
					throw e;
				Thread.sleep(100);
			}
		}
		Cell.debugMode = false;
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * SETTINGS opens the form, and OK must name the settings screen as its source for the values
	 * to be applied.
	 */
	private static void logIn(CalcScreen screen, String user, String password) {
		screen.commandAction(CalcScreen.SETTINGS, screen);
		screen.serverUrl.setString("http://127.0.0.1:" + port + "/sheet/");
		screen.userId.setString(user);
		screen.password.setString(password);
		screen.commandAction(CalcScreen.OK, screen.settings);
	}

	@Test
	public void uploadListDownloadAndDelete() throws Exception {
		CalcScreen screen = Phone.start("memory");
		logIn(screen, "ann", "secret");
		screen.sheet.getCell(0, true).setInputText("=6*7");
		screen.sheet.getCell(1, true).setInputText("note");
		screen.commandAction(CalcScreen.UPLOAD, screen);
		Alert uploaded = (Alert)Phone.waitFor(Alert.class);
		// The alert's text serves as the failure message, so a refused upload shows why.
		assertEquals(uploaded.getString(), AlertType.INFO, uploaded.getType());

		screen.commandAction(CalcScreen.SERVER_LIST, screen);
		assertSame(screen.serverList, Phone.waitFor(List.class));
		assertEquals(1, screen.serverList.size());
		// "Sheet1 " takes 7 characters, so the next 8 must match today's formatted date.
		assertEquals("Sheet1 " + Utils.formatDate(new Date(), 1), screen.serverList.getString(0).substring(0, 15));

		screen.commandAction(CalcScreen.NEW, screen);
		// Renaming the new sheet lets the loop below detect the download by the name returning to
		// Sheet1.
		screen.sheet.setName("Other");
		screen.commandAction(List.SELECT_COMMAND, screen.serverList);
		while(!"Sheet1".equals(screen.sheet.getName()))
			Thread.sleep(20);
		assertEquals("=6*7", screen.sheet.getCell(0, false).getDisplayText());
		assertEquals("42.00", screen.valueText(0));
		assertEquals("note", screen.valueText(1));

		// A second upload asks before it overwrites
		screen.commandAction(CalcScreen.UPLOAD, screen);
		Alert ask = (Alert)Phone.waitFor(Alert.class);
		assertEquals(AlertType.CONFIRMATION, ask.getType());
		screen.commandAction(CalcScreen.YES, ask);
		// Passing ask skips the confirmation still on screen and waits for the alert that follows
		// it.
		assertEquals(AlertType.INFO, ((Alert)Phone.waitFor(Alert.class, ask)).getType());

		screen.commandAction(CalcScreen.SERVER_LIST, screen);
		Phone.waitFor(List.class);
		screen.commandAction(CalcScreen.DELETE_REMOTE, screen.serverList);
		while(screen.serverList.size() != 0)
			Thread.sleep(20);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		CalcScreen screen = Phone.start("memory");
		logIn(screen, "bob", "secret");
		screen.commandAction(CalcScreen.UPLOAD, screen);
		Alert uploaded = (Alert)Phone.waitFor(Alert.class);
		logIn(screen, "bob", "guess");
		screen.commandAction(CalcScreen.SERVER_LIST, screen);
		// Passing uploaded keeps the earlier upload alert from satisfying the wait.
		Alert alert = (Alert)Phone.waitFor(Alert.class, uploaded);
		assertEquals(AlertType.ERROR, alert.getType());
		assertEquals("Wrong id or password!", alert.getString());
	}
}

/*
 * Checks the started GUI and how it exits. One test takes the form from GuiFixture and checks the
 * showing frame with its title and icon. It also checks that the port list holds the fixture's
 * board port, that the three parameter combos hold every value of their enums, that the log level
 * combo starts with SEVERE, and that a log file exists under log. The other test runs CloseWindow
 * in a new JVM with the same class path and expects exit code 0 and the banner in its merged
 * output.
 */
package de.elrifen.usboard.gui;

import static de.elrifen.usboard.gui.GuiFixture.gui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import de.elrifen.usboard.USBoardGUIMain;
import de.elrifen.usboard.comm.BaudRate;
import de.elrifen.usboard.comm.ControlMode;
import de.elrifen.usboard.comm.OperationMode;
import de.elrifen.utils.LogLevel;

/**
 * Start of the GUI, and closing its window in a program of its own.
 */
class StartTest {

	@Test
	void mainWindowShowsNameVersionIconPortsAndFilledCombos() {
		final BoardEvents form = gui();
		assertTrue(form.frame.isShowing());
		assertEquals("Contoso USBoard configuration GUI - Version 5.802 Build 20191017 ", form.frame.getTitle());
		assertNotNull(form.frame.getIconImage());
		// The model is cast to DefaultComboBoxModel to call getIndexOf; an index of 0 or more
		// means the port is listed.
		assertTrue(((javax.swing.DefaultComboBoxModel<String>) form.portCombo.getModel()).getIndexOf(GuiFixture.BOARD_PORT) >= 0);
		assertEquals(BaudRate.getAll().length, form.transferRateCombo.getItemCount());
		assertEquals(OperationMode.getAll().length, form.transmissionModeCombo.getItemCount());
		assertEquals(ControlMode.getAll().length, form.intervalCombo.getItemCount());
		assertEquals(LogLevel.SEVERE, form.logLevelCombo.getItemAt(0));
		assertTrue(Files.exists(Path.of("log/USBoardGUI.log.0")));
	}

	@Test
	void startPrintsTheBannerAndClosingTheWindowExitsWithZero() throws Exception {
		final Process gui = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), CloseWindow.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/close.log")).start();
		// The parent waits up to 60 seconds, longer than the child's 30-second fallback.
		assertTrue(gui.waitFor(60, TimeUnit.SECONDS));
		final String out = Files.readString(Path.of("target/close.log"));
		assertEquals(0, gui.exitValue(), out);
		assertTrue(out.contains(" Contoso USBoard configuration GUI - Version 5.802 Build 20191017"), out);
	}

	/** Starts the program as a user does, then closes its main window. */
	public static class CloseWindow {
		public static void main(final String[] args) throws Exception {
			USBoardGUIMain.main(args);
			final BoardEvents form = BoardEvents.getInstance();
			// The closing event is dispatched on the event thread, where Swing handles the
			// window's events.
			javax.swing.SwingUtilities.invokeLater(() -> form.frame.dispatchEvent(
					new java.awt.event.WindowEvent(form.frame, java.awt.event.WindowEvent.WINDOW_CLOSING)));
			// If closing the window does not end the JVM within 30 seconds, exit code 3 makes the
			// parent's check for 0 fail.
			Thread.sleep(30000);
			System.exit(3);
		}
	}
}

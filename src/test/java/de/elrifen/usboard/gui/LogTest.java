/*
 * Drives the log controls of the main window through GuiFixture: the Show/Hide button must toggle
 * the visibility of the LogWindowHandler window, and each choice in the log level combo must set
 * the level of BoardEvents.logger, with the records that pass appearing in the window's text area.
 */
package de.elrifen.usboard.gui;

import static de.elrifen.usboard.gui.GuiFixture.button;
import static de.elrifen.usboard.gui.GuiFixture.click;
import static de.elrifen.usboard.gui.GuiFixture.edit;
import static de.elrifen.usboard.gui.GuiFixture.gui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Level;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.elrifen.utils.LogLevel;
import de.elrifen.utils.LogWindowHandler;

/**
 * The log window and the log level combo.
 */
class LogTest {

	@Test
	void showAndHideToggleTheLogWindow() throws Exception {
		gui();
		click("Show");
		assertTrue(LogWindowHandler.getInstance().window.isVisible());
		click("Hide");
		assertFalse(LogWindowHandler.getInstance().window.isVisible());
		// After hiding, the button is looked up by the text Show, so its label must flip back.
		assertEquals("Show", button("Show").getText());
	}

	@Test
	void theLoggerFollowsTheChosenLevelAndTheWindowListsTheRecords() throws Exception {
		edit(() -> gui().logLevelCombo.setSelectedItem(LogLevel.INFO));
		assertEquals(Level.INFO, BoardEvents.logger.getLevel());
		edit(() -> gui().logLevelCombo.setSelectedItem(LogLevel.FINE));
		assertEquals(Level.FINE, BoardEvents.logger.getLevel());
		BoardEvents.logger.fine("a fine record");
		// An empty task run with invokeAndWait returns only after the tasks queued earlier on the
		// event thread have run, so records handed to the window are in the text area before it is
		// read.
		SwingUtilities.invokeAndWait(() -> { });
		final String text = GuiFixture.find(LogWindowHandler.getInstance().window, JTextArea.class, null).getText();
		// Changing the combo logs its own message, which must reach the window at the FINE level.
		assertTrue(text.contains("log level changed to FINE"), text);
		assertTrue(text.contains("a fine record"), text);
		edit(() -> gui().logLevelCombo.setSelectedItem(LogLevel.SEVERE));
		assertEquals(Level.SEVERE, BoardEvents.logger.getLevel());
	}
}

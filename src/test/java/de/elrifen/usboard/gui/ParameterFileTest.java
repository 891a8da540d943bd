/*
 * Round-trips the form's parameter set through XML files picked in the GUI's file chooser. Each
 * helper clicks a button with invokeLater, so the modal chooser and the dialogs that follow do not
 * block the test thread. Then choose selects a file, and answer closes the next dialog with an
 * option and returns its texts. The tests cover save then load, the overwrite question, and files
 * that cannot be read as a parameter set.
 */
package de.elrifen.usboard.gui;

import static de.elrifen.usboard.gui.GuiFixture.answer;
import static de.elrifen.usboard.gui.GuiFixture.button;
import static de.elrifen.usboard.gui.GuiFixture.choose;
import static de.elrifen.usboard.gui.GuiFixture.edit;
import static de.elrifen.usboard.gui.GuiFixture.gui;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.elrifen.usboard.comm.BaudRate;
import de.elrifen.usboard.comm.ControlMode;
import de.elrifen.usboard.comm.OperationMode;

/**
 * Save to File and Load from File through the file chooser of the GUI.
 */
class ParameterFileTest {

	/**
	 * JUnit makes a new empty directory for each test, so files from one test never meet another.
	 */
	@TempDir
	Path dir;

	@Test
	void savedParameterSetLoadsBackIntoTheForm() throws Exception {
		final BoardEvents form = gui();
		edit(() -> {
			form.canIdField.setText("1234");
			form.extendedCheckBox.setSelected(true);
			form.transferRateCombo.setSelectedItem(BaudRate.KBAUD250);
			form.transmissionModeCombo.setSelectedItem(OperationMode.ON_INTERVAL);
			form.intervalCombo.setSelectedItem(ControlMode.MS_50);
			form.sensorEnabledBoxes[7].setSelected(false);
			form.warnFields[9].setText("88");
			form.alarmFields[9].setText("44");
		});
		// The name is given without an extension, and the file is written as params.xml, which the
		// next assertion checks.
		assertEquals("Parameter written to file params.xml", save(dir.resolve("params").toFile()));
		assertTrue(Files.exists(dir.resolve("params.xml")));

		// Each changed field makes the load observable, because it must return to its saved value.
		edit(() -> {
			form.canIdField.setText("7");
			form.extendedCheckBox.setSelected(false);
			form.transferRateCombo.setSelectedItem(BaudRate.KBAUD10);
			form.sensorEnabledBoxes[7].setSelected(true);
			form.warnFields[9].setText("1");
		});
		assertEquals("Parameter set params.xml loaded.", load(dir.resolve("params.xml").toFile())[1]);
		assertEquals("1234", form.canIdField.getText());
		assertTrue(form.extendedCheckBox.isSelected());
		assertEquals(BaudRate.KBAUD250, form.transferRateCombo.getSelectedItem());
		assertEquals(OperationMode.ON_INTERVAL, form.transmissionModeCombo.getSelectedItem());
		assertEquals(ControlMode.MS_50, form.intervalCombo.getSelectedItem());
		assertFalse(form.sensorEnabledBoxes[7].isSelected());
		// Sensor 8 was never cleared, so it must still be selected after the load, next to the
		// cleared sensor 7.
		assertTrue(form.sensorEnabledBoxes[8].isSelected());
		assertEquals("88", form.warnFields[9].getText());
		assertEquals("44", form.alarmFields[9].getText());
	}

	@Test
	void overwritingAFileIsAskedFirst() throws Exception {
		final File file = dir.resolve("set.xml").toFile();
		Files.writeString(file.toPath(), "kept");
		SwingUtilities.invokeLater(button("Save to File")::doClick);
		choose(file);
		// Answering no must leave the existing text of the file untouched.
		assertEquals("File Already Exists. Overwrite?", answer(JOptionPane.NO_OPTION)[1]);
		assertEquals("kept", Files.readString(file.toPath()));

		SwingUtilities.invokeLater(button("Save to File")::doClick);
		choose(file);
		// After yes, a second dialog reports the write and is closed with OK.
		answer(JOptionPane.YES_OPTION);
		assertEquals("Parameter written to file set.xml", answer(JOptionPane.OK_OPTION)[1]);
		assertTrue(Files.readString(file.toPath()).contains("<Sensor"));
	}

	@Test
	void aBrokenFileIsAnXmlErrorAndLeavesTheForm() throws Exception {
		final File file = dir.resolve("broken.xml").toFile();
		// An element left open is not well-formed XML, and the form must keep 99 after the refused
		// load.
		Files.writeString(file.toPath(), "<USBoardParameters canId=\"5\">");
		edit(() -> gui().canIdField.setText("99"));
		assertEquals("XML Error", load(file)[0]);
		assertEquals("99", gui().canIdField.getText());

		// This file is well-formed, but its baudRate value is not one the form accepts. A file
		// that does not exist is reported with the same title.
		Files.writeString(file.toPath(), "<USBoardParameters canId=\"5\" baudRate=\"FAST\"/>");
		assertEquals("XML Error", load(file)[0]);
		assertEquals("XML Error", load(dir.resolve("missing.xml").toFile())[0]);
		assertEquals("99", gui().canIdField.getText());
	}

	private static String save(final File file) throws Exception {
		SwingUtilities.invokeLater(button("Save to File")::doClick);
		choose(file);
		return answer(JOptionPane.OK_OPTION)[1];
	}

	/**
	 * Returns all texts of the result dialog; the tests compare index 0 with the error title and
	 * index 1 with the message.
	 */
	private static String[] load(final File file) throws Exception {
		SwingUtilities.invokeLater(button("Load from File")::doClick);
		choose(file);
		return answer(JOptionPane.OK_OPTION);
	}
}

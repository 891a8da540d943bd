/*
 * Drives the running GUI against the board script on BOARD_PORT and a line that never answers on
 * SILENT_PORT. The board keeps what it is written, and the GUI stays connected between tests, so
 * the fixed order matters. Test 1 sees the script's initial set, test 2 changes it, and test 5
 * restores the values its colours depend on. Dialog texts are compared exactly, punctuation
 * included. Tests 7 and 8 leave the GUI disconnected.
 */
package de.elrifen.usboard.gui;

import static de.elrifen.usboard.gui.GuiFixture.button;
import static de.elrifen.usboard.gui.GuiFixture.click;
import static de.elrifen.usboard.gui.GuiFixture.connect;
import static de.elrifen.usboard.gui.GuiFixture.edit;
import static de.elrifen.usboard.gui.GuiFixture.gui;
import static de.elrifen.usboard.gui.GuiFixture.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import de.elrifen.usboard.comm.BaudRate;
import de.elrifen.usboard.comm.ControlMode;
import de.elrifen.usboard.comm.OperationMode;
import de.elrifen.utils.serialio.DataBits;
import de.elrifen.utils.serialio.FlowControl;
import de.elrifen.utils.serialio.Parity;
import de.elrifen.utils.serialio.SerialConnection;
import de.elrifen.utils.serialio.SerialIOException;
import de.elrifen.utils.serialio.StopBits;

/**
 * Connecting to the board and its commands through the GUI, against the board stand-in on a
 * pseudo-terminal. The first test reads the stand-in's own parameter set; later ones write to it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoardTest {

	/**
	 * find matches labels with equals, so " Request " with spaces and "Request" are two different
	 * buttons: sensor values in test 5 and analog values in test 6.
	 */
	private static final String[] BOARD_BUTTONS = { "Disconnect", "Read from Board", "Write to Board",
			"Write to EEPROM", " Request ", "Request" };

	@Test
	@Order(1)
	void connectChecksTheLineThenReadsTheParameterSetAndEnablesTheBoardButtons() throws Exception {
		// Disconnecting first keeps Connect enabled and makes the test run the full connect path,
		// even after earlier tests.
		if (gui().boardConnection.isConnected()) {
			click("Disconnect");
		}
		edit(() -> gui().portCombo.setSelectedItem(GuiFixture.BOARD_PORT));
		assertArrayEquals(new String[] { "Info", "Parameter set read" }, press("Connect"));
		final BoardEvents form = gui();
		assertEquals("201910-17", form.boardIdField.getText());
		// The CAN ID is shown in decimal, so 291 here is 0x123.
		assertEquals("291", form.canIdField.getText());
		assertFalse(form.extendedCheckBox.isSelected());
		assertEquals(BaudRate.KBAUD500, form.transferRateCombo.getSelectedItem());
		assertEquals(OperationMode.ON_REQUEST, form.transmissionModeCombo.getSelectedItem());
		assertEquals(ControlMode.MS_100, form.intervalCombo.getSelectedItem());
		for (int sensor = 0; sensor < 16; sensor++) {
			assertTrue(form.sensorEnabledBoxes[sensor].isSelected());
			assertEquals("100", form.warnFields[sensor].getText());
			assertEquals("30", form.alarmFields[sensor].getText());
		}
		for (final String label : BOARD_BUTTONS) {
			assertTrue(button(label).isEnabled(), label);
		}
		assertFalse(button("Connect").isEnabled());
	}

	@Test
	@Order(2)
	void writeToBoardIsAcknowledgedAndReadBackFromTheBoard() throws Exception {
		connect();
		final BoardEvents form = gui();
		edit(() -> {
			// 300000 is above 0x7FF, so it is valid only with Extended selected.
			form.canIdField.setText("300000");
			form.extendedCheckBox.setSelected(true);
			form.transferRateCombo.setSelectedItem(BaudRate.KBAUD125);
			form.transmissionModeCombo.setSelectedItem(OperationMode.ON_INTERVAL);
			form.intervalCombo.setSelectedItem(ControlMode.MS_200);
			form.sensorEnabledBoxes[15].setSelected(false);
			form.warnFields[2].setText("77");
			form.alarmFields[2].setText("12");
		});
		// This message ends in a period, while the EEPROM message in test 3 does not.
		assertArrayEquals(new String[] { "Info", "Parameter set written." }, press("Write to Board"));

		// Overwriting the form first means the values checked after the read can only have come
		// from the board.
		edit(() -> {
			form.canIdField.setText("1");
			form.extendedCheckBox.setSelected(false);
			form.warnFields[2].setText("1");
			form.sensorEnabledBoxes[15].setSelected(true);
		});
		assertEquals("Parameter set read", press("Read from Board")[1]);
		assertEquals("300000", form.canIdField.getText());
		assertTrue(form.extendedCheckBox.isSelected());
		assertEquals(BaudRate.KBAUD125, form.transferRateCombo.getSelectedItem());
		assertEquals(OperationMode.ON_INTERVAL, form.transmissionModeCombo.getSelectedItem());
		assertEquals(ControlMode.MS_200, form.intervalCombo.getSelectedItem());
		assertFalse(form.sensorEnabledBoxes[15].isSelected());
		assertTrue(form.sensorEnabledBoxes[14].isSelected());
		assertEquals("77", form.warnFields[2].getText());
		assertEquals("12", form.alarmFields[2].getText());
		// Writing the set leaves the board's date ID unchanged.
		assertEquals("201910-17", form.boardIdField.getText());
	}

	@Test
	@Order(3)
	void writeToEepromIsAcknowledged() throws Exception {
		connect();
		assertArrayEquals(new String[] { "Info", "Parameter set written" }, press("Write to EEPROM"));
	}

	@Test
	@Order(4)
	void formErrorsNameTheFieldAndTheModelRefusesABaseIdOver7FF() throws Exception {
		connect();
		final BoardEvents form = gui();
		edit(() -> form.canIdField.setText("12a"));
		assertArrayEquals(new String[] { "Invalid input value", "Given CAN ID is no number!" }, press("Write to Board"));
		edit(() -> {
			form.canIdField.setText("100");
			form.alarmFields[4].setText("");
		});
		// The message counts sensors from 1, so index 4 is named "5.".
		assertEquals("Given 5. Sensor's Alarm Dist. is no number!", press("Write to EEPROM")[1]);
		edit(() -> {
			form.alarmFields[4].setText("30");
			// 2048 is one above 0x7FF, the largest base ID, so the model refuses it once Extended
			// is cleared.
			form.canIdField.setText("2048");
			form.extendedCheckBox.setSelected(false);
		});
		assertEquals("ID value 2048 is invalid for base CAN ID format.", press("Write to Board")[1]);
	}

	@Test
	@Order(5)
	void sensorRequestShowsTheValuesColouredByAlarmAndWarn() throws Exception {
		connect();
		final BoardEvents form = gui();
		// Test 2 left Warn 77 and Alarm 12 on sensor 2, so 100 and 30 are written back before the
		// colours are checked.
		edit(() -> {
			form.canIdField.setText("291");
			for (int sensor = 0; sensor < 16; sensor++) {
				form.warnFields[sensor].setText("100");
				form.alarmFields[sensor].setText("30");
			}
		});
		press("Write to Board");
		// Requests show no dialog, and values arrive asynchronously, so the test waits for the
		// last bar before reading any bar.
		click(" Request ");
		final String[] values = GuiFixture.SENSORS.split(" ");
		awaitText(form.sensorBars[15], values[15]);
		for (int sensor = 0; sensor < 16; sensor++) {
			final int value = Integer.parseInt(values[sensor]);
			assertEquals(value, form.sensorBars[sensor].getValue());
			assertEquals(values[sensor], form.sensorBars[sensor].getString());
			// Below Alarm is red and below Warn is yellow, with green otherwise. Sensor values 10
			// and 20 are red, 30 to 90 yellow, and 100 to 160 green.
			assertEquals(value < 30 ? Color.RED : value < 100 ? Color.YELLOW : Color.GREEN,
					form.sensorBars[sensor].getForeground(), "sensor " + sensor);
		}
	}

	@Test
	@Order(6)
	void analogRequestShowsThePercentageOf255() throws Exception {
		connect();
		click("Request");
		final JProgressBar[] bars = gui().analogBars;
		// The bar text is the raw value as a percentage of 255, rounded down: 64 gives 25% and 128
		// gives 50%, while the bar value stays 128.
		awaitText(bars[3], "100%");
		assertEquals("0%", bars[0].getString());
		assertEquals("25%", bars[1].getString());
		assertEquals("50%", bars[2].getString());
		assertEquals(128, bars[2].getValue());
	}

	@Test
	@Order(7)
	void disconnectClosesThePortAndDisablesTheBoardButtons() throws Exception {
		connect();
		click("Disconnect");
		assertFalse(gui().boardConnection.isConnected());
		for (final String label : BOARD_BUTTONS) {
			assertFalse(button(label).isEnabled(), label);
		}
		assertTrue(button("Connect").isEnabled());
	}

	@Test
	@Order(8)
	void connectWithoutPortOrToASilentDeviceIsReported() throws Exception {
		// With no port selected the dialog title itself carries the message, so only index 0 is
		// checked.
		edit(() -> gui().portCombo.setSelectedItem(null));
		assertEquals("No Port selected", press("Connect")[0]);

		edit(() -> gui().portCombo.setSelectedItem(GuiFixture.SILENT_PORT));
		// The silent line echoes what it receives but never sends a parameter set, so the connect
		// times out and the board buttons stay disabled.
		assertArrayEquals(new String[] { "Timeout", "Timeout reading parameter set" }, press("Connect"));
		assertFalse(button("Write to Board").isEnabled());
		// Disconnecting here leaves no open port for the next test.
		gui().boardConnection.disconnect();
	}

	@Test
	@Order(9)
	void aPortThatRefusesItsLineSettingsIsClosedAgain() throws Exception {
		// 12345 is not a rate the line accepts, so open fails. A second open on the same object
		// with 19200 then succeeds.
		final SerialConnection line = new SerialConnection(GuiFixture.SILENT_PORT, 12345, 500, 1024, 1024,
				DataBits.DB_EIGHT, FlowControl.FC_NONE, Parity.PA_NONE, StopBits.SB_1);
		assertThrows(SerialIOException.class, () -> line.open("USBoardGUI"));
		line.setBaudRate(19200);
		line.open("USBoardGUI");
		assertTrue(line.isOpen());
		line.close();
	}

	/**
	 * Polls up to 100 times every 20 ms, about two seconds, and the final assertion reports the
	 * last text seen if it never matches.
	 */
	private static void awaitText(final JProgressBar bar, final String text) throws InterruptedException {
		for (int i = 0; i < 100 && !text.equals(bar.getString()); i++) {
			Thread.sleep(20);
		}
		assertEquals(text, bar.getString());
	}
}

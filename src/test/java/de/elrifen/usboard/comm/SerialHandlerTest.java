/*
 * Feeds frames straight into SerialHandler.update, as the serial connection would, and checks the
 * values that land in BoardState. Frames count only after a connection-check frame whose payload
 * is exactly 0 to 7. Parameter sets arrive as nine type-6 packets of six bytes each, which
 * parameterFrames slices from a 54-byte array. Running is cleared before and after each test, so
 * every test starts without a successful check.
 */
package de.elrifen.usboard.comm;

import static de.elrifen.usboard.comm.MessageBufferTest.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.elrifen.usboard.gui.GuiFixture;
import de.elrifen.usboard.model.BoardState;

/**
 * SerialHandler's handling of the frames that the serial connection hands on.
 */
class SerialHandlerTest {

	private SerialHandler handler;
	private BoardState board;

	@BeforeEach
	void setUp() {
		// Calling any GuiFixture method first runs its static initializer, which starts the device
		// processes.
		GuiFixture.gui();
		handler = new SerialHandler();
		board = new BoardState();
		board.setRunning(false);
	}

	@AfterEach
	void tearDown() {
		board.setRunning(false);
	}

	private void receive(final byte[]... frames) {
		for (final byte[] frame : frames) {
			handler.update(null, frame);
		}
	}

	@Test
	void framesCountOnlyAfterASuccessfulConnectionCheck() {
		// Before the check this analog frame is ignored, so analog value 0 stays 0.
		receive(frame(7, 50, 60, 70, 80));
		assertEquals(0, board.getAnalogValue(0));
		// A last byte of 9 instead of 7 fails the check.
		receive(frame(0, 1, 2, 3, 4, 5, 6, 9));
		assertFalse(board.isRunning());
		receive(frame(0, 1, 2, 3, 4, 5, 6, 7), frame(7, 50, 60, 70, 255));
		assertTrue(board.isRunning());
		// Payload bytes after type 7 are analog values 0 to 3, read unsigned, so byte 255 stays
		// 255.
		assertEquals(50, board.getAnalogValue(0));
		assertEquals(255, board.getAnalogValue(3));
		// The second byte selects a group of four sensors. Type 2 with group 1 fills sensors 4 to
		// 7, and type 3 with group 1 starts at 8 + 4 = 12.
		receive(frame(2, 1, 11, 12, 13, 14), frame(3, 1, 21, 22, 23, 24));
		assertEquals(11, board.getSensorValue(4));
		assertEquals(14, board.getSensorValue(7));
		assertEquals(21, board.getSensorValue(12));
		assertEquals(0, board.getSensorValue(0));
	}

	@Test
	void parameterSetDecodesAndMarksBytesThatAreNoRateOrMode() {
		// Layout of the 54 bytes as asserted below: 0 is the baud rate ordinal, 1 to 3 the CAN ID
		// low byte first, 5 the extended flag, and 6 the send-on ordinal. Byte 7 is the interval
		// in ms, and 8 to 9 the sensor mask low byte first. Limits begin at 10 and thresholds at
		// 26, and 51 to 53 hold the date code.
		final int[] set = new int[54];
		set[0] = 0xFF;
		set[1] = 0x45;
		set[2] = 0x23;
		set[3] = 0x01;
		set[5] = 1;
		// One past the last real mode, so it decodes to OperationMode.INVALID; 0xFF in byte 0
		// likewise lies past the last baud rate.
		set[6] = OperationMode.all().length;
		set[7] = 50;
		set[8] = 0x03;
		set[9] = 0x80;
		set[10] = 99;
		set[41] = 7;
		set[51] = 0x89;
		set[52] = 0x63;
		set[53] = 0x01;
		receive(frame(0, 1, 2, 3, 4, 5, 6, 7));
		receive(parameterFrames(set));
		assertTrue(handler.isConfigured());
		assertEquals(BaudRate.INVALID, board.getBaudRate());
		assertEquals(OperationMode.INVALID, board.getSendMode());
		assertEquals(0x12345, board.getCanId());
		assertTrue(board.isExtendedId());
		assertEquals(ControlMode.MS_50, board.getSensorConfig());
		assertEquals(0x8003, board.getSensorMask());
		assertEquals(99, board.getSensorLimit(0));
		assertEquals(7, board.getSensorThreshold(15));
		assertEquals("201910-17", board.getDateString());

		// Ordinal 1 is KBAUD500 and ordinal 0 is ON_REQUEST.
		set[0] = 1;
		set[6] = 0;
		receive(parameterFrames(set));
		assertEquals(BaudRate.KBAUD500, board.getBaudRate());
		assertEquals(OperationMode.ON_REQUEST, board.getSendMode());
	}

	@Test
	void aDateCodeOfAllOnesWaitsForThe32BitCodeOfPacket9() {
		final int[] set = new int[54];
		set[51] = 0xFF;
		set[52] = 0xFF;
		set[53] = 0xFF;
		receive(frame(0, 1, 2, 3, 4, 5, 6, 7));
		receive(parameterFrames(set));
		assertFalse(handler.isConfigured());
		final int code = 20191017;
		// frame casts each value to a byte, so the four shifts send the code low byte first.
		receive(frame(6, 9, code, code >> 8, code >> 16, code >> 24));
		assertTrue(handler.isConfigured());
		assertEquals(code, board.getDateCode());
		assertEquals("201910-17", board.getDateString());
	}

	private static byte[][] parameterFrames(final int[] set) {
		final byte[][] frames = new byte[9][];
		for (int pack = 0; pack < 9; pack++) {
			// Packet pack carries bytes pack*6 to pack*6+5, so packets 0 to 8 cover all 54 bytes.
			final int o = pack * 6;
			frames[pack] = frame(6, pack, set[o], set[o + 1], set[o + 2], set[o + 3], set[o + 4], set[o + 5]);
		}
		return frames;
	}
}

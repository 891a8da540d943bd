/*
 * Tests MessageBuffer's checksum test and its extraction of frames from a byte stream that arrives
 * in pieces, with stray bytes, across the ring's end and with an all-zero frame. frame builds the
 * exact byte layout the buffer expects, so each test controls both payload and checksum.
 */
package de.elrifen.usboard.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MessageBufferTest {

	/** An 11-byte frame as the board sends it: 0xFF, the payload padded to 8 bytes, the checksum. */
	static byte[] frame(final int... payload) {
		final byte[] frame = new byte[11];
		frame[0] = (byte) 0xFF;
		for (int i = 0; i < payload.length; i++) {
			frame[i + 1] = (byte) payload[i];
		}
		int crc = 0;
		for (int i = 1; i <= 8; i++) {
			// One CRC step on 16 bits: shift left, and XOR with 0x1021 when the top bit was set.
			// The shifted value is then XORed with a word made of the current byte as the low half
			// and the previous payload byte as the high half, which is zero for the first byte.
			final int shifted = (crc & 0x8000) != 0 ? ((crc & 0x7FFF) << 1) ^ 0x1021 : crc << 1;
			crc = (shifted ^ ((frame[i] & 0xFF) | (i > 1 ? (frame[i - 1] & 0xFF) << 8 : 0))) & 0xFFFF;
		}
		frame[9] = (byte) (crc >> 8);
		frame[10] = (byte) crc;
		return frame;
	}

	@Test
	void checksumCoversThePayloadHighByteFirst() {
		final MessageBuffer buffer = new MessageBuffer();
		final byte[] frame = frame(0, 1, 2, 3, 4, 5, 6, 7);
		// For payload 0 to 7 the running value after each step is 0, 1, 0x100, 0x003, 0x302,
		// 0x201, 0x104, 0x40F, which gives 04 0F.
		assertArrayEquals(new byte[] { 0x04, 0x0F }, Arrays.copyOfRange(frame, 9, 11));
		assertTrue(buffer.isValidChecksum(frame));
		frame[5] ^= 1;
		assertFalse(buffer.isValidChecksum(frame));
		// Swapping the two checksum bytes must fail, which shows the high byte is expected first.
		final byte[] swapped = frame(7, 1, 2, 3);
		final byte msb = swapped[9];
		swapped[9] = swapped[10];
		swapped[10] = msb;
		assertFalse(buffer.isValidChecksum(swapped));
	}

	@Test
	void extractsFramesAfterStrayBytesAndInArrivalOrder() {
		final MessageBuffer buffer = new MessageBuffer();
		final byte[] first = frame(2, 0, 10, 20, 30, 40);
		final byte[] second = frame(7, 1, 2, 3, 4);
		// 0x55 is a stray byte, and 0xFF 0x12 is a false start that never completes into a valid
		// frame.
		buffer.append(new byte[] { 0x55, (byte) 0xFF, 0x12 });
		buffer.append(Arrays.copyOf(first, 6));
		// A one-byte array is what extractMessage returns when no complete valid frame is
		// available.
		assertEquals(1, buffer.extractMessage().length);
		buffer.append(Arrays.copyOfRange(first, 6, 11));
		buffer.append(second);
		assertTrue(buffer.hasValidMessage());
		assertArrayEquals(first, buffer.extractMessage());
		assertArrayEquals(second, buffer.extractMessage());
		assertEquals(1, buffer.extractMessage().length);
		assertFalse(buffer.hasValidMessage());
	}

	@Test
	void aFrameSplitAcrossTheEndOfTheRingIsFound() {
		final MessageBuffer buffer = new MessageBuffer();
		final byte[] filler = frame(3, 1, 9, 9, 9, 9);
		// Ninety 11-byte frames advance the buffer 990 bytes before the frame under test is
		// appended.
		for (int i = 0; i < 90; i++) {
			buffer.append(filler);
			assertArrayEquals(filler, buffer.extractMessage());
		}
		final byte[] wrapped = frame(6, 4, 1, 2, 3, 4, 5, 6);
		buffer.append(wrapped);
		assertArrayEquals(wrapped, buffer.extractMessage());
	}

	@Test
	void theAllZeroFrameIsSkipped() {
		final MessageBuffer buffer = new MessageBuffer();
		final byte[] zero = frame();
		// With all payload bytes zero the CRC stays zero, so the checksum is valid, yet extraction
		// still skips the frame.
		assertTrue(buffer.isValidChecksum(zero));
		buffer.append(zero);
		assertEquals(1, buffer.extractMessage().length);
		assertFalse(buffer.hasValidMessage());
	}
}

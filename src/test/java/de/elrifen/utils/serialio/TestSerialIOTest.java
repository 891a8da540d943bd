/*
 * Runs TestSerialIO in its own JVM against stubs/board.sh on /dev/ttyUSB0 and checks its output
 * for the written count, a received frame and a message count. The test is skipped when something
 * already exists at that path, and the board process is destroyed in the finally block.
 */
package de.elrifen.utils.serialio;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * TestSerialIO as a user runs it, against the board stand-in on /dev/ttyUSB0, for a few seconds.
 */
class TestSerialIOTest {

	private static final Path PORT = Path.of("/dev/ttyUSB0");

	@Test
	void writesItsCommandAndCountsTheFramesThatComeBack() throws Exception {
		assumeFalse(Files.exists(PORT), "a device is attached at /dev/ttyUSB0");
		final Process board = new ProcessBuilder("stubs/board.sh", PORT.toString())
				.redirectErrorStream(true).redirectOutput(new File("target/ttyUSB0.log")).start();
		try {
			// Polls up to 100 times at 50 ms, about 5 seconds, for the script to create the port.
			for (int i = 0; i < 100 && !Files.exists(PORT); i++) {
				Thread.sleep(50);
			}
			final Process test = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path"), TestSerialIO.class.getName())
					.redirectErrorStream(true).redirectOutput(new File("target/testserialio.log")).start();
			// TestSerialIO is left running for 6 seconds and then destroyed, so its log holds what
			// it printed in that time.
			Thread.sleep(6000);
			test.destroy();
			test.waitFor(10, TimeUnit.SECONDS);
			final String out = Files.readString(Path.of("target/testserialio.log"));
			assertTrue(out.contains(" written 2"), out);
			// The expected frame starts with 0xFF and carries the payload 0 to 7.
			assertTrue(out.contains("[ ff 0 1 2 3 4 5 6 7 4 f "), out);
			assertTrue(out.contains("message: 18"), out);
		} finally {
			board.destroy();
			board.waitFor(10, TimeUnit.SECONDS);
		}
	}
}

/*
 * Checks each platform test of USBoardGUIMain against a set of os.name values. Linux and AIX both
 * count as Linux.
 */
package de.elrifen.usboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/**
 * The platform checks, each on the os.name its javadoc names; os.name is read at class load, so
 * each name loads the class anew.
 */
class PlatformTest {

	@Test
	void eachCheckReportsItsPlatform() throws Exception {
		assertEquals("true false false false", checks("Linux"));
		assertEquals("true false false false", checks("AIX"));
		assertEquals("false true false false", checks("Windows 10"));
		assertEquals("false false true false", checks("Mac OS X"));
		assertEquals("false false false true", checks("SunOS"));
	}

	private static String checks(final String osName) throws Exception {
		final String saved = System.getProperty("os.name");
		System.setProperty("os.name", osName);
		final URL classes = USBoardGUIMain.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent the loader delegates only to the bootstrap loader, so USBoardGUIMain
		// is defined afresh from its classes location rather than reused from the test's loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			final Class<?> main = loader.loadClass(USBoardGUIMain.class.getName());
			final StringBuilder result = new StringBuilder();
			// The four results are joined with single spaces in this order, which is the order of
			// the expected strings above.
			for (final String check : new String[] { "isLinux", "isWindows", "isMac", "isSunOS" }) {
				result.append(result.length() > 0 ? " " : "").append(main.getMethod(check).invoke(null));
			}
			return result.toString();
		} finally {
			// Restores the real name so later tests and class loads see the actual platform.
			System.setProperty("os.name", saved);
		}
	}
}

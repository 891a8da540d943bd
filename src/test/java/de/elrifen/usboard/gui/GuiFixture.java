package de.elrifen.usboard.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the board stand-in (stubs/board.sh) on the first port of gnu.io.rxtx.SerialPorts and a
 * device that never answers on the second, then the GUI, once for the whole test run; and
 * drives the GUI as a user does: buttons by label, dialogs answered.
 */
public class GuiFixture {

	public static final String SENSORS = "10 20 30 40 50 60 70 80 90 100 110 120 130 140 150 160";
	public static final String ANALOG = "0 64 128 255";

	public static final String BOARD_PORT;
	public static final String SILENT_PORT;
	private static final List<Process> devices = new ArrayList<>();

	static {
		final String[] ports = System.getProperty("gnu.io.rxtx.SerialPorts").split(":");
		BOARD_PORT = ports[0];
		SILENT_PORT = ports[1];
		final ProcessBuilder board = new ProcessBuilder("stubs/board.sh", BOARD_PORT);
		board.environment().put("USBOARD_SENSORS", SENSORS);
		board.environment().put("USBOARD_ANALOG", ANALOG);
		start(board, BOARD_PORT);
		start(new ProcessBuilder("socat", "PTY,link=" + SILENT_PORT + ",raw,echo=0", "EXEC:cat"), SILENT_PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> devices.forEach(Process::destroy)));
	}

	private static void start(final ProcessBuilder builder, final String link) {
		try {
			devices.add(builder.redirectOutput(new File("target/" + new File(link).getName() + ".log"))
					.redirectErrorStream(true).start());
			for (int i = 0; i < 100 && !Files.exists(Path.of(link)); i++) {
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static BoardEvents gui() {
		return BoardEvents.getInstance();
	}

	public static AbstractButton button(final String label) {
		final AbstractButton button = find(gui().frame, AbstractButton.class, label);
		assertNotNull(button, label);
		return button;
	}

	/** Clicks the button and waits for the click to be handled, for actions without a dialog. */
	public static void click(final String label) throws Exception {
		final AbstractButton button = button(label);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Clicks the button and answers the message dialog it opens; returns title and message. */
	public static String[] press(final String label) throws Exception {
		final AbstractButton button = button(label);
		SwingUtilities.invokeLater(button::doClick);
		return answer(JOptionPane.OK_OPTION);
	}

	/** Waits for a message or option dialog, answers it with the value; returns title and message. */
	public static String[] answer(final int value) throws Exception {
		final JDialog dialog = awaitDialog();
		final JOptionPane pane = find(dialog, JOptionPane.class, null);
		assertNotNull(pane, "dialog " + dialog.getTitle() + " has no message");
		final String[] result = { dialog.getTitle(), String.valueOf(pane.getMessage()) };
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return result;
	}

	/** Waits for the file chooser and picks the file in it. */
	public static void choose(final File file) throws Exception {
		final JFileChooser chooser = find(awaitDialog(), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	public static JDialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (final Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					return (JDialog) window;
				}
			}
			Thread.sleep(50);
		}
		fail("no dialog opened");
		return null;
	}

	/** Runs the change on the event thread, as typing into the form does. */
	public static void edit(final Runnable change) throws Exception {
		SwingUtilities.invokeAndWait(change);
	}

	/** Connects to the board stand-in unless connected already. */
	public static void connect() throws Exception {
		if (!gui().boardConnection.isConnected()) {
			edit(() -> gui().portCombo.setSelectedItem(BOARD_PORT));
			press("Connect");
		}
	}

	public static <T extends Component> T find(final Component root, final Class<T> type, final String text) {
		if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (final Component child : ((Container) root).getComponents()) {
				final T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

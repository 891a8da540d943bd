package de.elrifen.utils;

import java.awt.Dimension;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Log handler that lists each published record in a window. The window stays hidden until
 * made visible.
 */
public class LogWindowHandler extends Handler {

    private static LogWindowHandler instance;

    public final JFrame window = new JFrame("Log");

    private final JTextArea records = new JTextArea();

    private LogWindowHandler() {
        setFormatter(new SimpleFormatter());
        records.setEditable(false);
        window.add(new JScrollPane(records));
        window.setPreferredSize(new Dimension(700, 400));
        window.pack();
    }

    public static synchronized LogWindowHandler getInstance() {
        if (instance == null) {
            instance = new LogWindowHandler();
        }
        return instance;
    }

    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            final String text = getFormatter().format(record);
            SwingUtilities.invokeLater(() -> records.append(text));
        }
    }

    @Override
    public void flush() {
    }

    /**
     * Runs from the log manager's shutdown hook as well, while the event thread may be waiting
     * in System.exit, so the window is left to the application.
     */
    @Override
    public void close() {
    }

}

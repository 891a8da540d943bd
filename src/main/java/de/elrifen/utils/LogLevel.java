package de.elrifen.utils;

/**
 * Items of the log level combo; each name is one that java.util.logging.Level.parse takes.
 * The first is the level selected at start.
 */
public enum LogLevel {

    SEVERE, WARNING, INFO, FINE, FINEST, ALL;

    public static LogLevel[] getAll() {
        return values();
    }

}

/*
 * Checked exception that SerialConnection uses to report failures in setup, opening and I/O, with
 * or without the underlying cause.
 */
package de.elrifen.utils.serialio;

public class SerialIOException extends Exception {

    public SerialIOException(String message) {

        super(message);

    }

    public SerialIOException(Throwable cause) {

        super(cause);

    }

    public SerialIOException(String message, Throwable cause) {

        super(message, cause);

    }

}

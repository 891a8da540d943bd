package de.elrifen.usboard.xml;

/**
 * Checked exception for a parameter file that can not be written or read.
 */
public class XmlException extends Exception {

	public XmlException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

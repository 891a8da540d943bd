package de.elrifen.usboard.comm;

import java.util.Arrays;

/**
 * Transmission mode of the board ("Send on:"). The board sends and takes a mode as its ordinal.
 * INVALID marks a byte that is no mode.
 */
public enum OperationMode {
	ON_REQUEST("Request"),
	ON_INTERVAL("Interval"),
	INVALID("invalid");

	private final String label;

	OperationMode(String label) {
		this.label = label;
	}

	/**
	 * The modes in ordinal order, without INVALID.
	 */
	public static OperationMode[] all() {
		return Arrays.copyOf(values(), INVALID.ordinal());
	}

	public static OperationMode[] getAll() {
		return all();
	}

	@Override
	public String toString() {
		return label;
	}
}

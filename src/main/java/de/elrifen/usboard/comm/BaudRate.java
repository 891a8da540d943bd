package de.elrifen.usboard.comm;

import java.util.Arrays;

/**
 * CAN bit rates of the board. The board sends and takes a rate as its ordinal.
 * INVALID marks a byte that is no rate.
 */
public enum BaudRate {
	KBAUD1000("1000 kBaud"),
	KBAUD500("500 kBaud"),
	KBAUD250("250 kBaud"),
	KBAUD125("125 kBaud"),
	KBAUD100("100 kBaud"),
	KBAUD50("50 kBaud"),
	KBAUD20("20 kBaud"),
	KBAUD10("10 kBaud"),
	INVALID("invalid");

	private final String label;

	BaudRate(String label) {
		this.label = label;
	}

	/**
	 * The rates in ordinal order, without INVALID.
	 */
	public static BaudRate[] all() {
		return Arrays.copyOf(values(), INVALID.ordinal());
	}

	public static BaudRate[] getAll() {
		return all();
	}

	@Override
	public String toString() {
		return label;
	}
}

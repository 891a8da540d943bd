package de.elrifen.usboard.comm;

/**
 * Sensor interval of the board ("Interval:"). The code is the interval in milliseconds, the byte
 * the board sends and takes.
 */
public enum ControlMode {
	MS_30(30),
	MS_50(50),
	MS_100(100),
	MS_200(200);

	private final byte code;

	ControlMode(int milliseconds) {
		this.code = (byte) milliseconds;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * @return the mode whose code is the given byte, or null if there is none
	 */
	public static ControlMode fromByte(byte code) {
		for (ControlMode mode : values()) {
			if (mode.code == code) {
				return mode;
			}
		}
		return null;
	}

	public static ControlMode[] getAll() {
		return values();
	}

	@Override
	public String toString() {
		return (code & 0xFF) + " ms";
	}
}

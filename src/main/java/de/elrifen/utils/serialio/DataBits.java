package de.elrifen.utils.serialio;

import gnu.io.SerialPort;

/**
 * Serial data bits, each with the matching gnu.io.SerialPort constant.
 */
public enum DataBits {

    DB_EIGHT(SerialPort.DATABITS_8);

    private final int value;

    DataBits(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DataBits[] getAll() {
        return values();
    }

}

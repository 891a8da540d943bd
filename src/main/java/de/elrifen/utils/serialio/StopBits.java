package de.elrifen.utils.serialio;

import gnu.io.SerialPort;

/**
 * Serial stop bits, each with the matching gnu.io.SerialPort constant.
 */
public enum StopBits {

    SB_1(SerialPort.STOPBITS_1);

    private final int value;

    StopBits(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static StopBits[] getAll() {
        return values();
    }

}

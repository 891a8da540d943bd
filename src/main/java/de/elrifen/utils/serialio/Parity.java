package de.elrifen.utils.serialio;

import gnu.io.SerialPort;

/**
 * Serial parity, each with the matching gnu.io.SerialPort constant.
 */
public enum Parity {

    PA_NONE(SerialPort.PARITY_NONE);

    private final int value;

    Parity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Parity[] getAll() {
        return values();
    }

}

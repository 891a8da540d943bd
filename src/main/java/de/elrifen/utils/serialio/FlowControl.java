package de.elrifen.utils.serialio;

import gnu.io.SerialPort;

/**
 * Serial flow control mode, each with the matching gnu.io.SerialPort constant.
 */
public enum FlowControl {

    FC_NONE(SerialPort.FLOWCONTROL_NONE);

    private final int value;

    FlowControl(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FlowControl[] getAll() {
        return values();
    }

}

/*
 * Byte codes for each message type; the values 0x00 through 0x07 each appear exactly once,
 * declared out of numeric order.
 */
package de.elrifen.usboard.comm;

/**
 * Message type identifiers.
 */
public class MessageTypes
{
  public static final byte MSG_CONNECTION_CHECK = 0x00;
  public static final byte MSG_ANALOG = 0x07;
  public static final byte MSG_DIGITAL_LOW = 0x02;
  public static final byte MSG_DIGITAL_HIGH = 0x03;
  public static final byte MSG_CONFIG = 0x06;
  public static final byte MSG_VERSION = 0x01;
  public static final byte MSG_WRITE_BOARD = 0x04;
  public static final byte MSG_WRITE_EEPROM = 0x05;

}

package de.elrifen.usboard.comm;

/**
 * Message type identifiers.
 */
public class MessageTypes
{
  /**
   * Each value must stay unique, or two message kinds could not be told apart.
   */
  public static final byte MSG_INIT = 0x00;
  public static final byte MSG_SHUTDOWN = 0x07;
  public static final byte MSG_SENSOR = 0x02;
  public static final byte MSG_ANALOG = 0x03;
  public static final byte MSG_SET_OUTPUT = 0x06;
  public static final byte MSG_VERSION = 0x01;
  public static final byte MSG_STATE = 0x04;
  public static final byte MSG_ERROR = 0x05;

}

package de.elrifen.usboard.model;

import de.elrifen.usboard.comm.BaudRate;
import de.elrifen.usboard.comm.ControlMode;
import de.elrifen.usboard.comm.OperationMode;
import de.elrifen.usboard.util.RangeCheck;
import de.elrifen.usboard.gui.BoardEvents;

import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class BoardState represents the state of the USBoard.
 *
 * <p>
 * It extends Observable, so it can be observed by an observer.
 * </p>
 *
 */
public class BoardState extends Observable
{

  /**
   * Debug mode flag.
   */
  public static final boolean DEBUG_MODE = false;

  public static final boolean VERBOSE_LOGGING = true;

  /**
   * Default baud rate setting.
   */
  public static final BaudRate DEFAULT_BAUD_RATE = BaudRate.KBAUD500;

  /**
   * Default sensor configuration.
   */
  public static final ControlMode DEFAULT_SENSOR_CONFIG = null;

  /**
   * Default sensor threshold.
   */
  public static final byte DEFAULT_SENSOR_THRESHOLD = 30;

  /**
   * Default send mode.
   */
  public static final OperationMode DEFAULT_SEND_MODE = OperationMode.ON_REQUEST;

  /**
   * Maximum sensor threshold.
   */
  public static final int MAX_THRESHOLD = 255;

  /**
   * Maximum standard CAN ID.
   */
  public static final int MAX_BASE_CAN_ID = 0x7ff;

  /**
   * Maximum extended CAN ID.
   */
  public static final int MAX_EXTENDED_CAN_ID = 0x1fffffff;

  public static final int DEFAULT_INTERVAL = 30;

  /**
   * Default CAN ID.
   */
  public static final int DEFAULT_CAN_ID = 1024;

  /**
   * Default sensor limit.
   */
  public static final int DEFAULT_SENSOR_LIMIT = 100;

  /**
   * Maximum PWM value.
   */
  public static final int MAX_PWM = 255;

  /**
   * Number of analog inputs.
   */
  public static final int ANALOG_CHANNELS = 4;

  /**
   * Number of sensors.
   */
  public static final int SENSOR_COUNT = 16;

  /**
   * Label for connection status.
   */
  public static final String CONNECTED_LABEL = "Connected";

  /**
   * Label for connection status.
   */
  public static final String DISCONNECTED_LABEL = "Disconnected";

  /**
   * Logger.
   */
  private static final Logger LOGGER = Logger.getLogger (
      "USBoardGUILog");

  // Actual value member variables.
  private static boolean running = false;
  /**
   * All state fields are static, so every BoardState instance reads and writes the same values,
   * and a new instance replaces the shared arrays.
   */
  private static BaudRate baudRate;
  private static int[] sensorThresholds;
  private static int[] analogValues;
  private static int[] sensorValues;
  private static int[] sensorLimits;
  private static int dateCode;
  private static String dateString;
  private static int canId;
  private static ControlMode sensorConfig;
  private static int extendedIdFlag;
  private static int sensorMask;
  private static OperationMode sendMode;
  private static byte commandByte;
  /**
   * Always length 8: the setter ignores arrays of other lengths.
   */
  private static byte[] sensorSendOrder = new byte[8];

  /**
  * Instantiates a new board state.
  */
  public BoardState ()
  {
    // These start values are written directly, without the setters' range checks that cap limits
    // at 255 and thresholds at MAX_THRESHOLD; resetDefaults replaces them with 100 and 30.
    sensorLimits = new int[SENSOR_COUNT];
    sensorThresholds = new int[SENSOR_COUNT];
    sensorValues = new int[SENSOR_COUNT];
    analogValues = new int[ANALOG_CHANNELS];
    for (int i = 0 ; i < SENSOR_COUNT; ++i)
    {
      sensorLimits[i] = 1000;
      sensorThresholds[i] = 300;
    }
  }

  /**
   * Gets sensor threshold value.
   *
   * @param index of the sensor
   * @return sensor threshold value
   */
  public int getSensorThreshold (final int index)
  {
    // Throws IndexOutOfBoundsException for an index outside 0..15.
    checkSensorIndex (index);

    return sensorThresholds[index];
  }

  /**
  * Gets analog value.
  *
  * @param index of the analog input
  * @return analog value
  */
  public int getAnalogValue (final int index)
  {
    checkAnalogIndex (index);

    return analogValues[index];
  }

  /**
   * Gets baud rate value.
   *
   * @return baud rate value
   */
  public BaudRate getBaudRate ()
  {
    return baudRate;
  }

  /**
  * Get date code value.
  *
  * @return date code value
  */
  public int getDateCode ()
  {
    return dateCode;
  }

  /**
  * Get date string.
  *
  * @return date string
  */
  public String getDateString ()
  {
    return dateString;
  }

  /**
  * Gets extended ID flag.
  *
  * @return extended ID flag value
  */
  public int getExtendedIdFlag ()
  {
    return extendedIdFlag;
  }

  /**
  * Gets can ID.
  *
  * @return can ID
  */
  public int getCanId ()
  {
    return canId;
  }

  /**
  * Get sensor config.
  *
  * @return sensor config
  */
  public ControlMode getSensorConfig ()
  {
    return sensorConfig;
  }


  /**
  * Gets sensor mask.
  *
  * @return sensor mask
  */
  public int getSensorMask ()
  {
    return sensorMask;
  }

  /**
  * Gets command byte value.
  *
  * @return command byte
  */
  public byte getCommandByte ()
  {
    return commandByte;
  }

  /**
   * Sets the command byte.
   *
   * @param commandByte
   */
  public void setCommandByte (final byte commandByte)
  {
    // Writes the shared static field, visible through every instance.
    BoardState.commandByte = commandByte;
  }

  /**
  * Gets sensor value.
  *
  * @param index of the sensor
  * @return sensor value
  */
  public int getSensorValue (final int index)
  {
    checkSensorIndex (index);

    return sensorValues[index];
  }

  /**
  * Gets send mode.
  *
  * @return send mode
  */
  public OperationMode getSendMode ()
  {
    return sendMode;
  }

  /**
  * Gets sensor limit.
  *
  * @param index of the sensor
  * @return sensor limit
  */
  public int
  getSensorLimit (final int index)
  {
    checkSensorIndex (index);

    return sensorLimits[index];
  }

  /**
  * Is extended id boolean.
  *
  * @return true, if extended id
  */
  public boolean isExtendedId ()
  {
    // Only flag 1 counts as extended; setCanIdentifier admits only 0 and 1.
    return extendedIdFlag == 1;
  }

  /**
  * Is running boolean.
  *
  * @return true if running
  */
  public boolean isRunning ()
  {
    return running;
  }

  /**
  * Is sensor enabled boolean.
  *
  * @param index of the sensor
  * @return true if sensor is enabled
  */
  public boolean isSensorEnabled (final int index)
  {
    checkSensorIndex (index);

    // Bit n of sensorMask is sensor n, e.g. mask 0x0005 enables sensors 0 and 2.
    return ((sensorMask >> index) & 1) == 1;
  }

  /**
  * Reset defaults.
  */
  public void resetDefaults ()
  {
    int i;
    // Enables all 16 sensors (mask 0xFFFF) with limit 100 and threshold 30. Then CAN ID 1024 in
    // base format, valid since 1024 ≤ 0x7FF (2047).
    for (i = 0; i < SENSOR_COUNT; ++i)
    {
    setSensorEnabled (true, i);
    setSensorLimit (DEFAULT_SENSOR_LIMIT, i);
    setSensorThreshold (DEFAULT_SENSOR_THRESHOLD, i);
    }

    // resetting other stuff
    setCanIdWithFormat (false, DEFAULT_CAN_ID);
    setBaudRate (DEFAULT_BAUD_RATE);
    setSendMode (DEFAULT_SEND_MODE);
    // DEFAULT_SENSOR_CONFIG is null, so this clears the sensor config.
    setSensorConfig (DEFAULT_SENSOR_CONFIG);

    setCommandByte ((byte) 30);
  }

  /**
  * Sets sensor threshold value.
  *
  * @param threshold the threshold
  * @param index     of the sensor
  */
  public synchronized void setSensorThreshold (final int threshold, final int index)
  {
    checkSensorIndex (index);
    RangeCheck.checkRange (threshold, 0, MAX_THRESHOLD);

    sensorThresholds[index] = threshold;
  }

  /**
  * Sets analog value.
  *
  * @param value received Analog value
  * @param index of the analog input
  */
  public synchronized void setAnalogValue (final int value, final int index)
  {
    checkAnalogIndex (index);

    // Analog values are stored without a range check.
    analogValues[index] = value;
  }

  /**
  * Sets baud rate value.
  *
  * @param baudRate the baud rate
  */
  public synchronized void setBaudRate (final BaudRate baudRate)
  {
    BoardState.baudRate = baudRate;
  }

  /**
  * Set date code value.
  *
  * @param value date code value
  * @param setDateflag if false, "201" is prepended to the date string
  */
  public synchronized void setDateCode (final int value, final boolean setDateflag)
  {
    // The last two digits are split off with a dash, e.g. 1234 becomes "12-34". A one-digit value
    // makes substring throw StringIndexOutOfBoundsException after dateCode is already set.
    dateCode = value;
    dateString = String.valueOf (dateCode);
    dateString = dateString.substring (0, dateString.length () - 2) + "-" + dateString.substring (dateString.length () - 2);
    if (!setDateflag)
    {
      dateString = "201" + dateString;
    }
  }
  /**
  * Sets can ID and its format.
  *
  * @param isExtended is message format extended
  * @param canIdValue the CAN ID value
  */
  public synchronized void setCanIdWithFormat (final boolean isExtended, final int canIdValue)
  {
    setCanIdentifier (isExtended ? 1 : 0, canIdValue);
  }

  /**
  * Sets can identifier value and its format flag.
  *
  * @param flag is message format extended
  * @param canIdValue the CAN ID value
  */
  public synchronized void setCanIdentifier (final int flag, final int canIdValue)
  {
    // All checks run before any field is written, so a rejected call leaves the previous flag and
    // ID in place.
    RangeCheck.checkRange (flag, 0, 1);
    RangeCheck.checkNotNegative (canIdValue);
    validateCanId (canIdValue, flag == 1);
    extendedIdFlag = flag;
    canId = canIdValue;
  }

  /**
  * Sets running flag.
  *
  * @param flag the running flag
  */
  public synchronized void setRunning (final boolean flag)
  {
    // setChanged alone does not notify observers; that needs notifyObservers. The BoardEvents
    // callbacks below run while this object's lock is held.
    running = flag;
    this.setChanged ();

    if (running)
    {
      BoardEvents.getInstance ().onConnected ();
    }
    else
    {
      BoardEvents.getInstance ().onDisconnected ();
    }
  }

  /**
  * Sets sensor config.
  *
  * @param config the sensor
  */
  public synchronized void setSensorConfig (final ControlMode config)
  {
    sensorConfig = config;
  }

  /**
  * set sensor send order
  *
  * @param array the binary sensor array to send
  */
  public synchronized void setSensorSendOrder (final byte[] array)
  {
    // Stored by reference and returned as is by the getter, so later changes by the caller show
    // through. Other lengths keep the previous order.
    if (array.length == 8)
    {
      BoardState.sensorSendOrder = array;
    }
    else
    {
      System.out.println ("sensor send order not set -> wrong array length");
    }
  }

  public synchronized byte[] getSensorSendOrder ()
  {
    return BoardState.sensorSendOrder;
  }

  /**
  * Sets sensor enabled.
  *
  * @param enabled enabled flag
  * @param index of the sensor
  */
  public synchronized void setSensorEnabled (final boolean enabled, final int index)
  {
    checkSensorIndex (index);

    // Index is at most 15, so the shift stays inside the 16-bit mask; clearing with ~bitmask
    // leaves all other bits unchanged.
    final int bitmask = 1 << index;

    if (enabled)
    {
      sensorMask |= bitmask;
    }
    else
    {
      sensorMask &= ~bitmask;
    }
  }

  /**
  * Sets sensor mask.
  *
  * @param value the mask value
  */
  public synchronized void setSensorMask (final int value)
  {
    // One bit per sensor: 16 sensors fit in 0..65535.
    RangeCheck.checkRange (value, 0, 65535);

    sensorMask = value;
  }

  /**
  * Sets sensor value.
  *
  * @param value the sensor value
  * @param index of the sensor
  */
  public synchronized void setSensorValue (final int value, final int index)
  {
    checkSensorIndex (index);
    RangeCheck.checkRange (value, 0, 255);

    sensorValues[index] = value;
  }

  /**
  * Sets send mode.
  *
  * @param mode the send mode
  */
  public synchronized void setSendMode (final OperationMode mode)
  {
    sendMode = mode;
  }

  /**
  * Sets sensor limit.
  *
  * @param limit the sensor limit
  * @param index of the sensor
  */
  public synchronized void setSensorLimit (final int limit, final int index)
  {
    checkSensorIndex (index);
    RangeCheck.checkRange (limit, 0, 255);

    sensorLimits[index] = limit;
  }

  /**
  * Validate CAN ID.
  *
  * @param extended is message format extended
  * @param id is CAN id
  * @throws IllegalArgumentException CAN id value not supported by CAN
  */
  private void validateCanId (final int id, final boolean extended)
  {
    // Base IDs allow up to 0x7FF (2047), extended up to 0x1FFFFFFF (29 bits); an ID equal to the
    // maximum is accepted.
    final int maxId = extended ? MAX_EXTENDED_CAN_ID : MAX_BASE_CAN_ID;

    if (maxId < id)
    {
      final StringBuffer s = new StringBuffer ();
      s.append ("ID value ").append (String.valueOf (id));
      s.append (" is invalid for ").append (extended ? "extended" : "base");
      s.append (" CAN ID format.");
      throw new IllegalArgumentException(s.toString ());
    }

  }

  /**
  * Check analog index.
  *
  * @param index of the analog input
  *
  * @throws IndexOutOfBoundsException the index out of range
  */
  private final void
  checkAnalogIndex (final int index)
  {
    try
    {
      // A range failure reported as IllegalArgumentException is rethrown as
      // IndexOutOfBoundsException with a prefixed message.
      RangeCheck.checkRange (index, 0, ANALOG_CHANNELS - 1);
    }
    catch (final IllegalArgumentException e)
    {
      throw new IndexOutOfBoundsException("Analog Input index " + e.getMessage ());
    }
  }

  /**
   * Check sensor index.
   *
   * @param index of the sensor
   *
   * @throws IndexOutOfBoundsException the index out of range
   */
   private final void
  checkSensorIndex (final int index)
  {
    try
    {
      RangeCheck.checkRange (index, 0, SENSOR_COUNT - 1);
    }
    catch (final IllegalArgumentException e)
    {
      throw new IndexOutOfBoundsException("Sensor index " + e.getMessage ());
    }
  }

  /**
   * Logged at FINE, so output appears only when the logger level allows it. Each byte is masked to
   * 0..255, so 0xFF prints "ff" rather than "ffffffff"; values below 0x10 print a single digit.
   */
  public void logBytes (final byte[] byteArray, final String transmitHeader)
  {
    final StringBuffer s = new StringBuffer ();
    s.append (transmitHeader + "\n[ ");
    for (int i = 0; i < byteArray.length; i++)
    {
      s.append (Integer.toHexString ((byteArray[i]) & 0x00ff));
      s.append (" ");
    }
    s.append ("]");
    LOGGER.log (Level.FINE, s.toString ());
  }
}

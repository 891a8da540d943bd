package de.elrifen.usboard.comm;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ring buffer of received bytes. A frame is 11 bytes: 0xFF, eight payload bytes, then the checksum
 * MSB and LSB.
 */
public class MessageBuffer
{
  private byte[] buffer;
  private int writeIndex;
  private int readIndex;

  private static final Logger LOGGER = Logger.getLogger (
    "USBoardGUILog"
  );

  /**
  * create a new buffer. Buffers are a byte array of 1000 bytes filled in a ring procedure.
  *
  */
  public MessageBuffer ()
  {
    // Once more than 1000 unread bytes arrive, append overwrites the oldest ones.
    this.buffer = new byte[1000];
    writeIndex = 0;
    readIndex = 0;
  }

  /**
  * appends new data at the end of the writeIndex
  *
  * @param data data to be appended
  *
  */
  public void append (final byte[] data)
  {
    for (final byte b : data)
    {
      buffer[writeIndex] = b;
      ++writeIndex;
      if (writeIndex >= buffer.length)
      {
        writeIndex = 0;
      }
    }
  }

  /**
  * checks, whether there is a valid message in the buffer
  *
  * @return true, if there is a valid message in the buffer
  */
  public boolean hasValidMessage ()
  {
    // The scan starts at readIndex and wraps, so a frame split across the buffer end is still
    // found; each call inspects all 1000 positions.
    byte[] msgdata;
    for (int i = 0; i < buffer.length; ++i )
    {
      final int idx = (i + readIndex) % buffer.length;
      // Skips a 0xFF followed by unwritten zero bytes, as extractMessage does.
      if ((buffer[idx] == (byte) 0xff) && ((buffer[(idx + 9) % buffer.length] != 0) || (buffer[(idx + 10) % buffer.length] != 0x00)) )
      {
        msgdata = new byte[11];
        for (int j = 0; j < msgdata.length; ++j)
        {
          msgdata[j] = buffer[(idx + j) % buffer.length];
        }
        if (isValidChecksum (msgdata) )
        {
          LOGGER.log (Level.FINE, "valid message in Buffer. ");
          return true;
        }
      }
    }
    return false;
  }

  /**
  * extracts a message from the buffer and undertakes necessary steps in the buffer to ensure proper operation next time
  *
  * @return a byte array holding the data of the message
  *
  */
  public byte[] extractMessage ()
  {
    byte[] msgdata = new byte[11];
    for (int i = 0; i < buffer.length; ++i )
    {
      final int idx = (i + readIndex) % buffer.length;
      // A 0xFF followed by ten zero bytes passes isValidChecksum, because the CRC of zero payload
      // bytes stays 0. Such candidates are skipped here and in hasValidMessage.
      if ((buffer[idx] == (byte) 0xff) && ((buffer[(idx + 9) % buffer.length] != 0) || (buffer[(idx + 10) % buffer.length] != 0x00)) )
      {
        for (int j = 0; j < msgdata.length; ++j)
        {
          msgdata[j] = buffer[(idx + j) % buffer.length];
        }
        if (isValidChecksum (msgdata) )
        {
          LOGGER.log (Level.FINE, "valid message in Buffer. ");
          // The next scan starts just after this frame.
          readIndex = idx + msgdata.length;
          for (int j = 0; j < msgdata.length; ++j)
          {
            // Zeroing the frame removes its 0xFF start so it cannot be found again.
            buffer[(idx + j) % buffer.length] = 0;
          }
        return msgdata;
        }
      }
    }

    // creating a new message here is, in principle wrong, cause it will be a message of wrong length
    // but we have nothing else to return.
    msgdata = new byte[1];
    return msgdata;
  }

  /**
  * checks, whether the Checksum of the given message is valid. In this context valid means, that the Checksum-bytes of the message are equal
  * to the checksum computed from the message-data
  *
  * @param msgdata the message to be validated
  *
  * @return true, if the messae is valid, false otherwise.
  */
  public boolean isValidChecksum (final byte[] msgdata)
  {
    int crc = 0x0000;
    int data = 0;
    // For 11 bytes this covers indices 1..8, leaving out the 0xFF start and the two checksum
    // bytes.
    for (int i = 1; i < (msgdata.length - 2); ++i )
    {
      // each step mixes the current byte with the previous one in the high byte
      final int previous = data & 0xff;
      // The byte sign-extends when widened; the mask restores 0..255.
      data = msgdata[i] & 0xff;
      // Each step shifts left by one, XORs 0x1021 if bit 15 was set, then XORs the current byte
      // with the previous byte in the high half. The first step uses 0 as the previous byte.
      crc = (((crc & 0x8000) != 0) ? (((crc & 0x7fff) << 1) ^ 0x1021) : (crc << 1)) ^ (data | (previous << 8));
      crc &= 0xffff;
    }
    final byte checksum_msb = (byte) ((crc >> 8) & 0xFF);
    final byte checksum_lsb = (byte) (crc & 0xFF);

    // The checksum is compared high byte first, matching the last two bytes of the frame.
    if (((checksum_msb & 0xff) == (msgdata[msgdata.length - 2] & 0xff)) && (checksum_lsb & 0xff) == (msgdata[msgdata.length - 1] & 0xff))
    {
      return true;
    }
    return false;
  }
}

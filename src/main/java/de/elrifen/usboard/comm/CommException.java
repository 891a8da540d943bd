/*
 * Checked exception for communication failures; each constructor logs a SEVERE entry to the shared
 * USBoardGUILog logger as the exception is built.
 */
package de.elrifen.usboard.comm;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checked Exception for communication errors.
 *
 */
public class CommException extends Exception
{
  private static final Logger LOGGER = Logger.getLogger (
      "USBoardGUILog" );

  public CommException (final Throwable cause)
  {
    super (cause);
    // This and the two-argument constructor both read cause, so a null cause throws
    // NullPointerException here.
    LOGGER.log (Level.SEVERE, cause.getMessage () );
  }

  protected CommException (final String msg)
  {
    super (msg);
    LOGGER.log (Level.SEVERE, msg);
  }

  protected CommException (final String msg, final Throwable cause)
  {
    super (msg, cause);
    LOGGER.log (Level.SEVERE, "CommException " + msg + " cause: " + cause.getMessage ());
  }
}

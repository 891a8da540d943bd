/*
 * Shuts down in order: closes the board connection, disposes the window's frame, then exits the
 * JVM with status 0.
 */
package de.elrifen.usboard.gui;

/**
 * ExitTask to handle shutdown.
 *
 */
class ExitTask implements Runnable
{
  final WindowCloseListener listener;

  ExitTask (final WindowCloseListener wcl)
  {
    this.listener = wcl;
  }

  @Override
  public void run ()
  {
    listener.window.boardConnection.shutdown ();

    listener.window.frame.dispose ();

    System.exit (0);
  }
}

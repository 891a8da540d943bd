/*
 * Handles the main window closing by queuing an ExitTask to shut down.
 */
package de.elrifen.usboard.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * Window listener to handle shutdown for GUI.
 *
 */
class WindowCloseListener extends WindowAdapter
{
  final BoardEvents window;

  WindowCloseListener (final BoardEvents ue)
  {
    this.window = ue;
  }

  @Override
  public void windowClosing (final WindowEvent e)
  {
    // invokeLater runs the shutdown later on the Swing event thread, not inside this callback.
    SwingUtilities.invokeLater (new ExitTask (this));
  }
}

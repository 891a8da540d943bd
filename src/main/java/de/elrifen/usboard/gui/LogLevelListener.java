package de.elrifen.usboard.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Level;

/**
 * LogLevelListener is notified of changes in the log level combo box.<br>
 * When the listener is notified on change of the log level it switches the active log level.
 *
 */
class LogLevelListener implements ItemListener
{
  final BoardEvents window;

  LogLevelListener(final BoardEvents ue)
  {
    this.window = ue;
  }

  @Override
  public void itemStateChanged (final ItemEvent e)
  {
    // The combo box reports a DESELECTED event for the old item as well as a SELECTED one for the
    // new item. Acting on only one of them handles each change once, and getSelectedItem already
    // returns the new item.
    if (e.getStateChange () == ItemEvent.DESELECTED)
    {
      try
      {
        BoardEvents.logger.log (Level.WARNING, "log level changed to " + window.logLevelCombo.getSelectedItem ().toString ());
        BoardEvents.logger.setLevel (Level.parse (window.logLevelCombo.getSelectedItem ().toString ().toUpperCase ()));
      }
      catch (final Exception ee)
      {
        System.out.println ("exception");
        BoardEvents.logger.warning ("unable to change log level to "
            + window.logLevelCombo.getSelectedItem ().toString ());
        BoardEvents.logger.setLevel (Level.ALL);
      }
    }
  }

}

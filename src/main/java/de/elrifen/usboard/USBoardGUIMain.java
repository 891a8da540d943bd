package de.elrifen.usboard;

import de.elrifen.usboard.info.UsBoardInfo;

import javax.swing.JOptionPane;

/**
 * Main entry point of the application.
 *
 */
public class USBoardGUIMain
{
  /**
   * Read once at class load and lowercased, so every isXxx check below is a case-insensitive
   * substring test on the same value.
   */
  private static final String osName = System.getProperty ("os.name").toLowerCase ();

  /**
   * Main entry point of the application. Starts GUI.
   *
   * @param args command line arguments
   */
  public static void main (final String[] args)
  {
    // The banner is printed before any GUI code runs, so name and version show even when startup
    // then fails.
    System.out.flush ();
    System.out.println ();
    System.out.println ("===============================================================================");
    System.out.println (" " + UsBoardInfo.getInstance ().getName () + " - Version " + UsBoardInfo.getInstance ().getVersion ());
    System.out.println ("===============================================================================");

    try
    {
      // Called only for its side effect of creating the GUI instance. An UnsatisfiedLinkError here
      // means a native library failed to load, so the user gets a dialog and the process exits
      // with status 1.
      de.elrifen.usboard.gui.BoardEvents.getInstance ();
    }
    catch (final UnsatisfiedLinkError e)
    {
      e.printStackTrace ();
      JOptionPane.showMessageDialog (null, "Can not load library:\n" + e.getMessage ());
      System.exit (1);
    }
  }

  /**
   * Check whether running on MS Windows.
   *
   * @return true, if running on MS Windows
   */
  public static boolean isWindows ()
  {
    if (osName.indexOf ("win") >= 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Check whether running on Mac.
   *
   * @return true, if running on Mac
   */
  public static boolean isMac ()
  {
    if (osName.indexOf ("mac") >= 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Check whether running on Linux, Unix or AIX.
   *
   * @return true, if running on Linux, Unix or AIX
   */
  public static boolean isLinux ()
  {
    // Matches names containing "nix", "nux" or "aix"; SunOS is reported by isSunOS instead.
    if (osName.indexOf ("nix") >= 0 || osName.indexOf ("nux") >= 0 || osName.indexOf ("aix") >= 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Check whether running on SunOS.
   *
   * @return true, if running on SunOS
   */
  public static boolean isSunOS ()
  {
    if (osName.indexOf ("sunos") >= 0)
    {
      return true;
    }
    return false;
  }
}

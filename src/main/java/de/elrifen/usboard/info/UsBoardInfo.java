package de.elrifen.usboard.info;

import de.elrifen.common.info.AppInfo;

/**
 * USBoard application info.
 *
 */
public class UsBoardInfo extends AppInfo
{

  private static UsBoardInfo instance = null;

  protected UsBoardInfo ()
  {
    super ();
    // Set major version
    setMajor (0);
    // READ Revision from SVN
    final String rev = Integer.toString (readRevision ());
    // Set version string
    final String version = rev.charAt (0) + "." + rev.substring (1);
    // Revision 5802 gives "5.802": the first digit, a dot, then the remaining digits.
    setVersion (version + " Build " + "20191017 ");
    // Set name of application
    setName ("Contoso USBoard configuration GUI");
  }

  /**
   * UsBoardInfo is a singelton. getInstance will return a new UsBoardInfo object only at the first call.
   *
   * @return the instance of this.
   */
  public static UsBoardInfo getInstance ()
  {
    // Built on the first call; every later call returns the same object.
    if (instance == null)
    {
      instance = new UsBoardInfo();
    }
    return instance;
  }

  /**
   * Read and return revision number from the SVN keyword string.
   *
   * @return revision number
   */
  public int readRevision ()
  {
    final String revision = "$Rev: 5802 $";
    // "$Rev: 5802 $" has length 12, so substring(6, 10) yields "5802". Any other layout of the
    // keyword string throws NumberFormatException.
    return Integer.parseInt (revision.substring (6, revision.length () - 2));
  }

}

package de.elrifen.common.info;

/**
 * Application Info.
 * 
 */
public class AppInfo {
  /**
   * Defaults give version 1.0 with revision -1 and name "undefined" until a setter runs. Setters
   * store any value unchecked, including null strings.
   */
  private int major    = 1;
  private int minor    = 0;
  private int revision = -1;

  private String version = "undefined";
  private String name    = "undefined";

  /**
   * Set major value.
   * 
   * @param i
   */
  public void setMajor (final int i)
  {
    major = i;
  }

  /**
   * Set minor value.
   * 
   * @param i
   */
  public void setMinor (final int i)
  {
    minor = i;
  }

  /**
   * Set version string.
   * 
   * @param _version
   */
  public void setVersion (final String _version)
  {
    version = _version;
  }

  /**
   * Set name.
   * 
   * @param _name
   */
  public void setName (final String _name)
  {
    name = _name;
  }

  /**
   * Set revision.
   * 
   * @param _revision
   */
  public void setRevision (final int _revision)
  {
    revision = _revision;
  }

  /**
   * Get major value.
   * 
   * @return int
   */
  public int getMajor ()
  {
    return major;
  }

  /**
   * Get minor value.
   * 
   * @return int
   */
  public int getMinor ()
  {
    return minor;
  }

  /**
   * Get version string.
   * 
   * @return String
   */
  public String getVersion ()
  {
    return version;
  }

  /**
   * Get name.
   * 
   * @return String
   */
  public String getName ()
  {
    return name;
  }

  /**
   * Get revision value.
   * 
   * @return int
   */
  public int getRevision ()
  {
    return revision;
  }

  /**
   * Get title: name and version.
   *
   * @return String
   */
  public String getTitle ()
  {
    return name + " - Version " + version;
  }

}

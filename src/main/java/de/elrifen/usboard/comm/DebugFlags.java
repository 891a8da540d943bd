package de.elrifen.usboard.comm;

/**
 * Common application flags.
 *
 */
public class DebugFlags
{
  /**
   * Common application parameter: Debug flag.
   */
  static final boolean ENABLED = true;
}

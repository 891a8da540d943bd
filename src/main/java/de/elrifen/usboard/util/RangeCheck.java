package de.elrifen.usboard.util;

/**
 * Range checks for integer values.
 */
public class RangeCheck
{
  /**
   * Check that a value lies within min and max, both inclusive.
   *
   * @param value the value
   * @param min lowest allowed value
   * @param max highest allowed value
   * @throws IllegalArgumentException if the value lies outside
   */
  public static void checkRange (final int value, final int min, final int max)
  {
    if (value < min || value > max)
    {
      throw new IllegalArgumentException (value + " is not in range " + min + " to " + max + ".");
    }
  }

  /**
   * Check that a value is not negative.
   *
   * @param value the value
   * @throws IllegalArgumentException if the value is negative
   */
  public static void checkNotNegative (final int value)
  {
    if (value < 0)
    {
      throw new IllegalArgumentException (value + " is negative.");
    }
  }
}

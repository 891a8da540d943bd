/*
 * Checks the range rules of BoardState. The CAN ID limit depends on base or extended format, and
 * indexes and values outside their ranges throw. Sensor enable flags are bits of a 16-bit mask,
 * and the date code is formatted with a dash before the day.
 */
package de.elrifen.usboard.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoardStateTest {

  /**
   * JUnit creates a new test instance for each test method, so every test starts from a new
   * BoardState.
   */
  private final BoardState board = new BoardState ();

  @Test
  void canIdBoundsDependOnTheFormatAndARefusalKeepsTheOldId ()
  {
    // 0x7FF, which is 2047, is the highest base ID; 0x800 is refused, and its decimal value
    // appears in the message.
    board.setCanIdWithFormat (false, 0x7FF);
    assertEquals (0x7FF, board.getCanId ());
    final IllegalArgumentException base = assertThrows (IllegalArgumentException.class,
        () -> board.setCanIdWithFormat (false, 0x800));
    assertEquals ("ID value 2048 is invalid for base CAN ID format.", base.getMessage ());
    assertEquals (0x7FF, board.getCanId ());
    assertFalse (board.isExtendedId ());

    board.setCanIdWithFormat (true, 0x1FFFFFFF);
    assertTrue (board.isExtendedId ());
    // 0x1FFFFFFF is the highest extended ID, and one more throws. A negative ID and a first
    // argument of 2 to setCanIdentifier also throw, and all refusals keep the ID set before them.
    assertThrows (IllegalArgumentException.class, () -> board.setCanIdWithFormat (true, 0x20000000));
    assertThrows (IllegalArgumentException.class, () -> board.setCanIdentifier (0, -1));
    assertThrows (IllegalArgumentException.class, () -> board.setCanIdentifier (2, 5));
    assertEquals (0x1FFFFFFF, board.getCanId ());
  }

  @Test
  void indexesAndValuesOutsideTheirRangeAreRefused ()
  {
    final IndexOutOfBoundsException sensor = assertThrows (IndexOutOfBoundsException.class,
        () -> board.setSensorLimit (10, 16));
    assertEquals ("Sensor index 16 is not in range 0 to 15.", sensor.getMessage ());
    assertThrows (IndexOutOfBoundsException.class, () -> board.getAnalogValue (4));
    assertThrows (IndexOutOfBoundsException.class, () -> board.getSensorValue (-1));
    assertThrows (IllegalArgumentException.class, () -> board.setSensorThreshold (256, 0));
    assertThrows (IllegalArgumentException.class, () -> board.setSensorMask (0x10000));
    // 255 and sensor 15 are both at the top of their ranges and are accepted.
    board.setSensorLimit (255, 15);
    assertEquals (255, board.getSensorLimit (15));
  }

  @Test
  void sensorEnabledFlagsAreBitsOfTheMask ()
  {
    board.setSensorMask (0xFFFF);
    board.setSensorEnabled (false, 3);
    // Clearing bit 3 of 0xFFFF removes 8 and leaves 0xFFF7.
    assertEquals (0xFFF7, board.getSensorMask ());
    assertFalse (board.isSensorEnabled (3));
    assertTrue (board.isSensorEnabled (4));
  }

  @Test
  void dateStringSplitsOffTheDayAndPrefixesTheCentury ()
  {
    // With false, 91017 gives the day 17 after the dash and 201910 before it. With true, 1234
    // gives 12-34 with no 20 in front.
    board.setDateCode (91017, false);
    assertEquals ("201910-17", board.getDateString ());
    board.setDateCode (1234, true);
    assertEquals ("12-34", board.getDateString ());
  }
}

/*
 * Types two six-key sequences on the main menu and checks that each one toggles its own entry of
 * flags. A set cheat sets ended and opens screen 21. Starting a game with the second cheat on
 * leaves record 2 of ConfigData at 0, and passing through the options screen clears ended and the
 * second flag.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest {
  /**
   * Key codes written as characters and typed on the menu one after another.
   */
  static final int[] FIRST = { '7', '6', '2', '4', '6', '6' };
  static final int[] SECOND = { '3', '3', '4', '7', '6', '4' };

  @Test
  public void eachSequenceTogglesItsCheatAndOptionsClearThem() throws Exception {
    Phone.menu();
    Phone.press(FIRST);
    assertEquals(1, Phone.at("flags", 0));
    assertTrue((Boolean) Phone.get("ended"));
    assertEquals(21, Phone.num("nextScreen"));
    // The right soft key leaves screen 21 for the main menu, screen 0.
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, Phone.num("nextScreen"));
    Phone.press(SECOND);
    assertEquals(1, Phone.at("flags", 1));
    // Typing the first sequence again turns its flag back to 0.
    Phone.press(FIRST);
    assertEquals(0, Phone.at("flags", 0));

    // saving is off: a new game does not store its slot
    Phone.press(Phone.FIRE, Phone.FIRE);
    // Record 2 is read from the record store itself; DayEndTest finds 1 in its byte 0 once a
    // finished day is saved.
    byte[] saved = javax.microedition.rms.RecordStore.openRecordStore("ConfigData", false).getRecord(2);
    assertEquals(0, saved[0]);
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 20000);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("phase") == 3, 5000);
    // Pause, end the game, and confirm; the game lands back on the main menu.
    Phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE);
    assertEquals(0, Phone.num("nextScreen"));

    // Where OptionsTest reaches screen 6 with these keys, an active cheat puts screen 9 in
    // between.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(9, Phone.num("nextScreen"));
    // Two more downs and FIRE reach the options screen 6, after which the cheat state reads
    // cleared.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(6, Phone.num("nextScreen"));
    assertFalse((Boolean) Phone.get("ended"));
    assertEquals(0, Phone.at("flags", 1));
  }
}

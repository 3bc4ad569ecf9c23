/*
 * Opens the high score screen and reads each course's default table straight from levelData. Left
 * and Right switch courses with wrap-around.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HiScoresTest {
  /**
   * Each course's table takes 81 bytes of levelData from byte 5, with eight 4-byte scores first.
   * Course 1 rank 2 is read at 5 + 81 + 8 = 94.
   */
  static int score(int course, int rank) {
    return Phone.readInt((byte[]) Phone.get("levelData"), 5 + course * 81 + rank * 4);
  }

  static String name(int course, int rank) {
    byte[] data = (byte[]) Phone.get("levelData");
    // Names are 6 bytes each from byte 37, just past the eight scores (5 + 8 * 4). trim drops the
    // padding so that a 3-letter name compares equal.
    return new String(data, 37 + course * 81 + rank * 6, 6).trim();
  }

  @Test
  public void defaultTableOfEachCourse() throws Exception {
    Phone.menu();
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(13, Phone.num("nextScreen"));
    assertEquals(0, Phone.num("animFrame"));
    assertEquals(4900, score(0, 0));
    assertEquals(4200, score(0, 7));
    assertEquals("PST", name(0, 0));
    Phone.press(Phone.RIGHT);
    assertEquals(1, Phone.num("animFrame"));
    assertEquals(9900, score(1, 0));
    // Two Lefts from course 1 go to 0 and then wrap to 2.
    Phone.press(Phone.LEFT, Phone.LEFT);
    assertEquals(2, Phone.num("animFrame"));
    assertEquals(14200, score(2, 7));
    assertEquals("PCT", name(2, 7));
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.num("nextScreen"));
    // Leaving puts the main menu cursor, actions[0], back on entry 1, the one that opened this
    // screen.
    assertEquals(1, Phone.at("actions", 0));
  }
}

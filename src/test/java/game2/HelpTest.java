/*
 * Walks the paged screens under the main menu's third entry and the About pages. Each is checked
 * for its screen number, first page, page count and cursor limits.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
  /**
   * It checks a paged screen's number, the value first in bufLen and its page count. Left at page
   * 0 stays there, Right steps to the last page and stops, and Left steps back one.
   */
  static void pages(int screen, int first, int count) throws Exception {
    assertEquals(screen, Phone.num("nextScreen"));
    assertEquals(first, Phone.num("bufLen"));
    assertEquals(count, Phone.num("menuCount"));
    Phone.press(Phone.LEFT);
    assertEquals(0, Phone.num("menuCursor"));
    // For count 5 the cursor reads 1, 2, 3, 4 in turn.
    for (int page = 1; page < count; page++) {
      Phone.press(Phone.RIGHT);
      assertEquals(page, Phone.num("menuCursor"));
    }
    // Right on the last page leaves the cursor at count - 1.
    Phone.press(Phone.RIGHT);
    assertEquals(count - 1, Phone.num("menuCursor"));
    Phone.press(Phone.LEFT);
    assertEquals(count - 2, Phone.num("menuCursor"));
  }

  @Test
  public void helpPagesOptionsAndAbout() throws Exception {
    Phone.menu();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(8, Phone.num("nextScreen"));
    Phone.press(Phone.FIRE);
    // From screen 8, FIRE opens screen 17 with five pages from 95.
    pages(17, 95, 5);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(8, Phone.num("nextScreen"));
    Phone.press(Phone.DOWN, Phone.FIRE);
    // The next entry of screen 8 opens screen 18 with two pages from 100.
    pages(18, 100, 2);
    // Back to screen 8 and down once more to the options screen 6; two right soft presses then
    // return to the main menu.
    Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
    assertEquals(6, Phone.num("nextScreen"));
    Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    assertEquals(0, Phone.num("nextScreen"));
    Phone.press(Phone.DOWN, Phone.FIRE);
    // Screen 20 has five pages from 102 and closes back to the main menu.
    pages(20, 102, 5);
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(0, Phone.num("nextScreen"));
  }
}

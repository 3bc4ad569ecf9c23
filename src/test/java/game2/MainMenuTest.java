/*
 * Checks that the main menu cursor wraps both ways across entries 0 to 4 and that FIRE on entry 4
 * ends the MIDlet.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void upAndDownWrapAndExitEndsTheMidlet() throws Exception {
    Phone.menu();
    // Up from entry 0 wraps to the last entry, 4; Down from 4 wraps back to 0.
    Phone.press(Phone.UP);
    assertEquals(4, Phone.at("actions", 0));
    Phone.press(Phone.DOWN);
    assertEquals(0, Phone.at("actions", 0));
    Phone.press(Phone.DOWN, Phone.DOWN);
    assertEquals(2, Phone.at("actions", 0));
    Phone.press(Phone.UP, Phone.UP, Phone.UP);
    assertEquals(4, Phone.at("actions", 0));
    Phone.press(Phone.FIRE);
    // Once the MIDlet has ended, the canvas field reads null.
    assertNull(Phone.canvas());
  }
}

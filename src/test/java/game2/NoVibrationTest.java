/*
 * Turns vibration off in the options, returns to the main menu and checks that a crash asks for no
 * vibration.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NoVibrationTest {
  @Test
  public void nothingVibratesWithVibrationOff() throws Exception {
    Phone.menu();
    // These keys go to the options screen and down to entry 2, where Left turns it off. They then
    // confirm, go back to the main menu and move up twice to entry 0.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT, Phone.UP, Phone.UP);
    assertEquals(0, Phone.at("levelData", 2));
    assertEquals(0, Phone.at("actions", 0));
    // With vibration off, bundles stays 0 after the crash.
    assertFalse(VibrationTest.vibratesAtACrash());
  }
}

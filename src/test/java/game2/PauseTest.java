/*
 * Pauses a ride with the right soft key, resumes it, then pauses again and ends the game through
 * the confirmation back to the main menu.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
  @Test
  public void pauseMenuResumesAndEndGameReturnsToTheMainMenu() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    // The right soft key pauses: phase 1 with screen 4.
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(1, Phone.num("phase"));
    assertEquals(4, Phone.num("nextScreen"));
    // An unchanged positionY after 300 ms shows the ride stopped.
    int row = Phone.num("positionY");
    Thread.sleep(300);
    assertEquals(row, Phone.num("positionY"));

    // The same key again resumes the ride, and the rider moves on at a speed above 0.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> Phone.num("phase") == 3, 3000);
    Phone.waitFor(() -> Phone.num("positionY") > row, 3000);
    assertTrue(Phone.num("speed") > 0);

    // FIRE on the pause menu opens screen 7, where lapTimer reads 40 and frameTick 255.
    Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
    assertEquals(7, Phone.num("nextScreen"));
    assertEquals(40, Phone.num("lapTimer"));
    assertEquals(255, Phone.num("frameTick"));
    // Confirming ends on the main menu in phase 1.
    Phone.press(Phone.FIRE);
    assertEquals(0, Phone.num("nextScreen"));
    assertEquals(1, Phone.num("phase"));
  }
}

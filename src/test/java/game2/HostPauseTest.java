/*
 * Has the host pause the MIDlet during a ride, checks that the ride stops while hidden, and
 * resumes it from the pause menu.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostPauseTest {
  @Test
  public void rideComesBackOnThePauseMenuAndGoesOn() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    Paperboy midlet = (Paperboy) org.microemu.MIDletBridge.getCurrentMIDlet();
    midlet.pauseApp();
    assertTrue((Boolean) Phone.get("hidden"));
    int row = Phone.num("positionY");
    // positionY unchanged after 400 ms shows the ride stopped while hidden.
    Thread.sleep(400);
    assertEquals(row, Phone.num("positionY"));

    // Coming back lands on the pause menu, screen 4 in phase 1, rather than in the ride.
    midlet.startApp();
    assertFalse((Boolean) Phone.get("hidden"));
    assertEquals(1, Phone.num("phase"));
    assertEquals(4, Phone.num("nextScreen"));
    // The game takes keys once it is initialized, so the press waits for that.
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("initialized")), 3000);
    // The right soft key resumes the ride in phase 3, and the rider moves on.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(() -> Phone.num("phase") == 3, 3000);
    Phone.waitFor(() -> Phone.num("positionY") > row, 3000);
  }
}

/*
 * Rides the hard course to the end without throwing and expects the fired screen 11. One Left on
 * the course screen wraps from course 0 to course 2.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FiredTest {
  @Test
  public void undeliveredDayOnHardWayEndsInYoureFired() throws Exception {
    Phone.menu();
    NewGameTest.startRide(2, Phone.LEFT);
    NewGameTest.rideToTheEnd();
    assertEquals(11, Phone.num("nextScreen"));
    // checksumBuf holds the score as a big-endian int from byte 2.
    int shown = Phone.readInt((byte[]) Phone.get("checksumBuf"), 2);
    assertEquals(Phone.num("score"), shown);
    assertTrue(shown > 0);
  }
}

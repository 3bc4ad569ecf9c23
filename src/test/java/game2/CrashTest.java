/*
 * Crashes into lot 2's obstacle and checks the lost life and the fall in game mode 5. It then
 * checks that the ride resumes after phases 4 and 3 from a checkpoint below the fall.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrashTest {
  @Test
  public void ridingIntoTheObstacleCostsALifeAndRestartsFromTheCheckpoint() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    assertEquals(2, Ride.lives());
    Ride.crash();
    assertEquals(5, Phone.num("gameMode"));
    assertEquals(1, Ride.lives());
    int fallen = Ride.y();
    assertTrue(fallen > 300);
    Phone.waitFor(() -> Phone.num("phase") == 4, 5000);
    Phone.waitFor(() -> Phone.num("phase") == 3, 5000);
    // Integer division snaps the restart to a multiple of 144: a fall at y 350 resumes at 350 /
    // 144 * 144 = 288.
    assertEquals(fallen / 144 * 144, Ride.y());
    Phone.waitFor(() -> Phone.num("gameMode") == 1, 5000);
    // The restart itself takes no further life.
    assertEquals(1, Ride.lives());
  }
}

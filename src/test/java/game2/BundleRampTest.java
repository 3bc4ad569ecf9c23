/*
 * Checks that after three throws the paper count refills to ten near world y 616. Holding speed
 * then reaches a boost near y 828 that adds 200 to the score.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BundleRampTest {
  @Test
  public void theBundleRefillsThePapersAndTheRampPaysAtSpeed() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    // Three throws leave seven of the ten papers a ride starts with.
    for (int i = 0; i < 3; i++) {
      Ride.throwPaper();
    }
    assertEquals(7, Ride.papers());
    // Up stays held until the last line, so the rider keeps accelerating through both checks.
    Phone.screen.keyPressed(Phone.UP);
    Phone.waitFor(() -> Ride.papers() == 10, 20000);
    // The third argument is a delta, so the refill may land anywhere from 576 to 656.
    assertEquals(616, Ride.y(), 40);

    int score = Phone.num("score");
    Phone.waitFor(() -> Phone.num("boost") > 0, 10000);
    assertEquals(828, Ride.y(), 30);
    assertTrue(Phone.num("speed") >= 28);
    // Between the two reads the score must rise by exactly 200, the boost's payment.
    assertEquals(score + 200, Phone.num("score"));
    Phone.screen.keyReleased(Phone.UP);
  }
}

/*
 * On the training stretch, hits a target for 100 and then brakes so that the stretch's timer runs
 * out. The ride then ends in mode 4 and goes to the summary screen 10.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {
  @Test
  public void targetsScoreAndTheDayEndsWhenTheTimerRunsOut() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    Phone.screen.keyPressed(Phone.UP);
    // The throw is made at 4 * 877 - 80 = 3428.
    Ride.until(4 * 877 - 80);
    int score = Phone.num("score");
    Ride.throwPaper();
    Phone.waitFor(() -> Phone.num("score") == score + 100, 3000);
    // Once the target is hit, the paused flag is set and the timer in bonusDelay is running.
    assertTrue((Boolean) Phone.get("paused"));
    Phone.screen.keyReleased(Phone.UP);

    // Holding Down brakes so that the timer runs out before the stretch's end.
    Phone.screen.keyPressed(Phone.DOWN);
    int timer = Phone.num("bonusDelay");
    assertTrue(timer > 0);
    Phone.waitFor(() -> Phone.num("gameMode") == 4, 30000);
    Phone.screen.keyReleased(Phone.DOWN);
    // Mode 4 comes with bonusDelay at 0.
    assertEquals(0, Phone.num("bonusDelay"));
    // The rider has stopped short of y 4 * 1084 = 4336.
    assertTrue(Ride.y() < 4 * 1084);
    Phone.waitFor(() -> Phone.num("phase") == 1, 10000);
    assertEquals(10, Phone.num("nextScreen"));
  }
}

/*
 * Plays seven days on Easy Street, delivering every house each day. On day 6 papers fly as type
 * 847, and each life left adds 3000 once the route ends. The newspaper, final score and name entry
 * screens follow.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeekTest {
  @Test
  public void sundayPaysForLivesThenTheNewspaperTheFinalScoreAndNameEntry() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    for (int day = 0; day < 7; day++) {
      assertEquals(day, Phone.at("levelData", 4));
      if (day > 0) {
        // Each later day opens on screen 1. FIRE, the wait for fromTitle and FIRE again begin the
        // ride.
        assertEquals(1, Phone.num("nextScreen"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 20000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.num("gameMode") == 1 && Phone.num("phase") == 3, 10000);
      }
      if (day < 6) {
        Ride.deliverAllFrom(1);
      } else {
        // Sunday's papers are sprite type 847
        Phone.screen.keyPressed(Phone.UP);
        Ride.deliver(1);
        // Right after lot 1's throw, exactly one paper of that type is in flight.
        Phone.waitFor(() -> ThrowTest.papersInFlight(847) == 1, 2000);
        for (int lot = 2; lot < 22; lot++) {
          // Lot 11 is skipped, as in Ride.deliverAllFrom.
          if (lot != 11) {
            Ride.deliver(lot);
          }
        }
        // y 4000 lies past lot 21's throw point, 144 * 21 - 104 = 2920.
        Ride.until(4 * 1000);
        int lives = Ride.lives();
        assertTrue(lives > 0);
        // each life left pays 3000 once the route has ended
        int payouts = 0;
        int score = Phone.num("score");
        while (Ride.riding()) {
          int now = Phone.num("score");
          // Each poll, 5 ms apart, compares the score with the last poll. A rise of exactly 3000
          // while frameCounter2 is 4 counts as one payout.
          if (now - score == 3000 && Phone.num("frameCounter2") == 4) {
            payouts++;
          }
          score = now;
          Thread.sleep(5);
        }
        Phone.screen.keyReleased(Phone.UP);
        // One payout per life left.
        assertEquals(lives, payouts);
      }
      Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 60000);
      Phone.press(Phone.FIRE);
    }
    // After the seventh day come the newspaper screen 19, the final score screen 12 and name
    // entry, screen 15.
    assertEquals(19, Phone.num("nextScreen"));
    Phone.press(Phone.FIRE);
    assertEquals(12, Phone.num("nextScreen"));
    Phone.press(Phone.FIRE);
    assertEquals(15, Phone.num("nextScreen"));
  }
}

/*
 * After a saved perfect day and a host restart, Play Game offers to continue. Continuing reloads
 * day 1, lot 1's delivered state and the score. The other choice resets the day to 0.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
  @Test
  public void playGameOffersToContinueTheSavedDay() throws Exception {
    Phone.menu();
    Ride.perfectDay();
    Phone.press(Phone.FIRE);
    int score = Phone.num("shownScore");
    // Ride.house reads index 1 * 11 + 4. After continuing, the same value is expected one entry
    // earlier, at 1 * 11 + 3.
    int delivered = Ride.house(1);

    Phone.restart();
    Phone.press(Phone.FIRE);
    // With a saved day, Play Game shows screen 3 instead of going to screen 2.
    assertEquals(3, Phone.num("nextScreen"));
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.num("phase"));
    assertEquals(1, Phone.at("levelData", 4));
    assertEquals(delivered, Phone.at("columnTable", 1 * 11 + 3));
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 20000);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("phase") == 3, 5000);
    assertEquals(score, Phone.num("shownScore"));

    // Pause, end the game, confirm, and Play Game again; screen 3 is offered again.
    Phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(3, Phone.num("nextScreen"));
    // The second choice starts over, so the day in levelData entry 4 returns to 0.
    Phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals(0, Phone.at("levelData", 4));
  }
}

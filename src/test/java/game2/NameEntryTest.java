/*
 * After a perfect first day, loses all three lives on day two and reaches the fired screen with
 * the carried score as the best. Name entry then writes "AZ" with that score at the top of Easy
 * Street's table.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {
  @Test
  public void firedWithNoLifeLeftThenTheRankingScoreGetsAName() throws Exception {
    Phone.menu();
    Ride.perfectDay();
    // Two FIRE presses confirm the day and open the next day's list.
    Phone.press(Phone.FIRE, Phone.FIRE);
    int score = Phone.num("shownScore");
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 20000);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("phase") == 3, 5000);
    // Each pass waits for riding mode 1, checks 2, 1, then 0 lives, and crashes; the crash with
    // none left ends the game.
    for (int lives = 2; lives >= 0; lives--) {
      Phone.waitFor(() -> Phone.num("gameMode") == 1, 10000);
      assertEquals(lives, Ride.lives());
      Ride.crash();
      Phone.waitFor(() -> Phone.num("phase") != 3, 10000);
    }
    Phone.waitFor(() -> Phone.num("nextScreen") == 11, 10000);
    assertEquals(score, Phone.num("shownScore"));
    // The score goes in at rank 0, above the default top score of 4900.
    assertEquals(score, Phone.num("bestScore"));

    Phone.press(Phone.FIRE);
    assertEquals(15, Phone.num("nextScreen"));
    assertEquals(0, Phone.num("crashState"));
    // A, B, delete, page and back, Z: "AZ"
    Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    Phone.press(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
    // The delete leaves one letter, A.
    assertEquals(1, Phone.num("nameLength"));
    Phone.press(Phone.RIGHT, Phone.FIRE);
    // Right and FIRE on the page key turn to alphabet page 1.
    assertEquals(1, Phone.num("alphabetPage"));
    Phone.press(Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.FIRE);
    // The right soft key stores the name and moves to screen 16.
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(16, Phone.num("nextScreen"));
    assertEquals("AZ", HiScoresTest.name(0, 0));
    assertEquals(score, HiScoresTest.score(0, 0));
    // The old first entry, 4900 by PST, moves down to rank 1.
    assertEquals(4900, HiScoresTest.score(0, 1));
    assertEquals("PST", HiScoresTest.name(0, 1));
  }
}

package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
  /** From the main menu: Play Game, the course, New Game, the customer list, then the ride. */
  static void startRide(int course, int... courseKeys) throws Exception {
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.num("nextScreen"));
    // Keys that move the course choice, checked against levelData[3].
    Phone.press(courseKeys);
    assertEquals(course, Phone.at("levelData", 3));
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.num("phase"));
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 20000);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.num("phase") == 3, 5000);
    // Mode 1 is normal riding; a crash leaves it, and the riding helpers stop when it does.
    Phone.waitFor(() -> Phone.num("gameMode") == 1, 5000);
  }

  static int papers() {
    return Phone.at("checksumBuf", 1);
  }

  /** Holds up until the ride reaches the day's end and the tally's screen shows. */
  static void rideToTheEnd() throws Exception {
    Phone.screen.keyPressed(Phone.UP);
    Phone.waitFor(() -> Phone.num("phase") == 1, 120000);
    Phone.screen.keyReleased(Phone.UP);
  }

  @Test
  public void easyStreetFirstDayRideEndsInTheSummary() throws Exception {
    Phone.menu();
    // LEFT twice then RIGHT twice wraps round the three courses back to course 0.
    startRide(0, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
    assertEquals(0, Phone.num("shownScore"));
    assertEquals(10, papers());
    // Two lives at the start.
    assertEquals(2, Phone.at("checksumBuf", 0));

    int start = Phone.num("speed");
    Phone.screen.keyPressed(Phone.UP);
    Phone.waitFor(() -> Phone.num("speed") > start, 3000);
    Phone.screen.keyReleased(Phone.UP);
    int fast = Phone.num("speed");
    Phone.screen.keyPressed(Phone.DOWN);
    Phone.waitFor(() -> Phone.num("speed") < fast, 3000);
    Phone.screen.keyReleased(Phone.DOWN);

    // steering left all the way rides off the street's edge, which forces a turn
    Phone.screen.keyPressed(Phone.LEFT);
    // Heading 6 while steering left; 2 is straight ahead.
    Phone.waitFor(() -> Phone.num("targetHeading") == 6, 2000);
    Phone.waitFor(() -> Phone.num("bonusCount") != 0, 20000);
    Phone.screen.keyReleased(Phone.LEFT);
    Phone.screen.keyPressed(Phone.RIGHT);
    Phone.waitFor(() -> Phone.num("targetHeading") == 2, 2000);
    Phone.screen.keyReleased(Phone.RIGHT);

    // past the training course's start its timer counts down
    Phone.screen.keyPressed(Phone.UP);
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("paused")), 90000);
    // Read once paused turns true, so the countdown can be seen starting.
    int timer = Phone.num("bonusDelay");
    assertEquals(5000, timer, 500);
    Phone.waitFor(() -> Phone.num("bonusDelay") < timer, 2000);
    rideToTheEnd();
    // The training ride ends on screen 10.
    assertEquals(10, Phone.num("nextScreen"));
  }
}

package game2;

/** Riding helpers: positions in world units, as the game keeps them (positionX and positionY, over 8). */
final class Ride {
  static int x() {
    // positionX is in eighths of a world unit; the shift floors, e.g. 1907 gives 238.
    return Phone.num("positionX") >> 3;
  }

  static int y() {
    return Phone.num("positionY") >> 3;
  }

  static boolean riding() {
    return Phone.num("phase") == 3 || Phone.num("phase") == 6;
  }

  static int papers() {
    return Phone.at("checksumBuf", 1);
  }

  static int lives() {
    return Phone.at("checksumBuf", 0);
  }

  /** House state of lot i: 3 customer, 1/0/2 delivered, 4 damaged, 5 not a customer. */
  static int house(int lot) {
    // columnTable has 11 entries per lot; entry 4 holds the house state.
    return Phone.at("columnTable", lot * 11 + 4);
  }

  static void throwPaper() throws InterruptedException {
    throwPaper(Phone.FIVE);
  }

  /** Throws with the key once the last throw is over (throwState back to 0); returns once the game has taken it. */
  static void throwPaper(int key) throws InterruptedException {
    Phone.waitFor(() -> Phone.num("throwState") == 0, 5000);
    Phone.press(key);
  }

  /** Waits, riding on, until the rider reaches world y. */
  static void until(int worldY) throws InterruptedException {
    // Also stops when riding ends, so a crash or the day's end does not leave it waiting a minute.
    Phone.waitFor(() -> y() >= worldY || !riding(), 60000);
  }

  /** Steers until the rider is at world x, then rides straight on. */
  static void steerTo(int worldX) throws InterruptedException {
    int key = worldX < x() ? Phone.LEFT : Phone.RIGHT;
    Phone.screen.keyPressed(key);
    // Stops within 20 units of the target, or once riding mode ends.
    Phone.waitFor(() -> (key == Phone.LEFT ? x() <= worldX + 20 : x() >= worldX - 20) || Phone.num("gameMode") != 1, 10000);
    Phone.screen.keyReleased(key);
    int back = key == Phone.LEFT ? Phone.RIGHT : Phone.LEFT;
    Phone.screen.keyPressed(back);
    // Counter-steers until heading 2, straight ahead.
    Phone.waitFor(() -> Phone.num("targetHeading") == 2 || Phone.num("gameMode") != 1, 3000);
    Phone.screen.keyReleased(back);
  }

  /** Throws a paper so that it reaches lot's mailbox from the middle of the road. */
  static void deliver(int lot) throws InterruptedException {
    // Lots are 144 units apart; throwing 104 before the lot's boundary reaches its mailbox, e.g.
    // lot 3 at y 328.
    until(144 * lot - 104);
    throwPaper();
  }

  /** Rides at full speed to the day's end, delivering to every house from lot on. */
  static void deliverAllFrom(int lot) throws InterruptedException {
    Phone.screen.keyPressed(Phone.UP);
    // Lots 1 to 21, skipping lot 11, which gets no throw.
    for (; lot < 22; lot++) {
      if (lot != 11) {
        deliver(lot);
      }
    }
    Phone.waitFor(() -> !riding(), 90000);
    Phone.screen.keyReleased(Phone.UP);
  }

  /** Steers onto the obstacle of lot 2 and rides into it; returns once the rider has fallen. */
  static void crash() throws InterruptedException {
    Phone.screen.keyPressed(Phone.UP);
    steerTo(238);
    Phone.waitFor(() -> Phone.num("gameMode") != 1, 20000);
    Phone.screen.keyReleased(Phone.UP);
  }

  /** From the main menu: a new game on Easy Street, every customer delivered, the tally let run. */
  static void perfectDay() throws Exception {
    NewGameTest.startRide(0);
    deliverAllFrom(1);
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 30000);
  }
}

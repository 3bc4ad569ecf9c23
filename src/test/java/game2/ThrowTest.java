/*
 * Throws papers until none are left, counting papers in flight by scanning the sprite slots of
 * mapTable.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThrowTest {
  /**
   * mapTable holds 11 shorts per slot. A slot counts when its first short is above -1 and its
   * second equals the sprite type.
   */
  static int papersInFlight(int type) {
    short[] slots = (short[]) Phone.get("mapTable");
    int n = 0;
    // slot steps by 11 up to 15 * 11 = 165, so 15 slots are visited.
    for (int slot = 0; slot < 15 * 11; slot += 11) {
      if (slots[slot] > -1 && slots[slot + 1] == type) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void eachThrowUsesAPaperUntilNoneAreLeft() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    assertEquals(10, Ride.papers());
    Ride.throwPaper(Phone.FIVE);
    assertEquals(9, Ride.papers());
    assertEquals(1, papersInFlight(0));
    // FIRE throws as 5 does; nine more throws take the count from 8 down to 0.
    for (int left = 8; left >= 0; left--) {
      Ride.throwPaper(Phone.FIRE);
      assertEquals(left, Ride.papers());
    }
    Phone.waitFor(() -> papersInFlight(0) == 0, 5000);
    // With none left, a throw takes no paper and puts none in flight.
    Ride.throwPaper(Phone.FIVE);
    assertEquals(0, Ride.papers());
    assertEquals(0, papersInFlight(0));
  }
}

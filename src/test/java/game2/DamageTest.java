/*
 * Throws at lot 3, not a customer, and at lot 4, a customer. Both houses turn damaged (state 4),
 * but only the first adds 100 to bonusTotal. The next day's rows for lots 4 and 1 are then
 * checked.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DamageTest {
  @Test
  public void windowsScoreAtNonCustomersAndCancelACustomersSubscription() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    assertEquals(5, Ride.house(3));
    assertEquals(3, Ride.house(4));
    Phone.screen.keyPressed(Phone.UP);
    // The throw points are 42 units before each lot's boundary, 144 apart: lot 3 at y 390, lot 4
    // at y 534.
    Ride.until(144 * 3 - 42);
    Ride.throwPaper();
    Ride.until(144 * 4 - 42);
    Ride.throwPaper();
    Phone.waitFor(() -> Ride.house(3) == 4, 2000);
    assertEquals(100, Phone.num("bonusTotal"));
    Phone.waitFor(() -> Ride.house(4) == 4, 3000);
    // After the customer's house is damaged, bonusTotal reads 0.
    assertEquals(0, Phone.num("bonusTotal"));

    Ride.deliverAllFrom(5);
    // not a perfect day: the cancelled subscriptions blink in the tally
    Phone.waitFor(() -> Phone.num("lastKey") == 2, 30000);
    boolean shown = (Boolean) Phone.get("blinkState");
    // A change of blinkState within two seconds shows the blinking is running.
    Phone.waitFor(() -> (Boolean) Phone.get("blinkState") != shown, 2000);
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 30000);
    Phone.press(Phone.FIRE);
    assertEquals(1, Phone.num("nextScreen"));
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.num("phase"));
    // On the next day lots 4 and 1 both read 3 at offset 1 of their eleven-entry rows.
    assertEquals(3, Phone.at("columnTable", 4 * 11 + 1));
    assertEquals(3, Phone.at("columnTable", 1 * 11 + 1));
  }
}

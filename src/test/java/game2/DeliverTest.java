/*
 * Scores a mailbox delivery and a doorstep delivery, then rides out the day and checks the tally's
 * house list in recordBuffer.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeliverTest {
  @Test
  public void aPaperInACustomersMailboxScoresAndTheTallyListsTheHouse() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    assertEquals(3, Ride.house(1));
    Phone.screen.keyPressed(Phone.UP);
    // Holding Up, the paper is thrown 104 units before lot 1's boundary, at y 40.
    Ride.deliver(1);
    Phone.waitFor(() -> Ride.house(1) == 1, 2000);
    // A delivery to a customer's mailbox scores 250.
    assertEquals(250, Phone.num("score"));

    // the doorstep of the next customer
    Ride.until(144 * 2 - 65);
    Ride.throwPaper();
    Phone.waitFor(() -> Ride.house(2) == 0, 2000);
    // The doorstep adds 100: 250 + 100 = 350. The shown score then counts up to it.
    assertEquals(350, Phone.num("score"));
    Phone.waitFor(() -> Phone.num("shownScore") == 350, 3000);

    Ride.deliverAllFrom(3);
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 30000);
    byte[] list = (byte[]) Phone.get("recordBuffer");
    assertEquals(1, list[1]);
    assertEquals(1, list[0]);
    assertEquals(2, list[4]);
    // Entry 3 may read 0 or 2, the two delivered states other than 1.
    assertTrue(list[3] == 0 || list[3] == 2);
  }
}

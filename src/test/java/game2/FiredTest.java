package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FiredTest {
  @Test
  public void undeliveredDayOnHardWayEndsInYoureFired() throws Exception {
    Phone.menu();
    NewGameTest.startRide(2, Phone.LEFT);
    NewGameTest.rideToTheEnd();
    assertEquals(11, Phone.num("nextScreen"));
  }
}

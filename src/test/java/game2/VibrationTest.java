package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VibrationTest {
  /** Crashes into the obstacle and says whether the game asked the display to vibrate. */
  static boolean vibratesAtACrash() throws Exception {
    NewGameTest.startRide(0);
    Ride.crash();
    boolean vibrated = false;
    for (int i = 0; i < 30; i++) {
      vibrated |= Phone.num("bundles") > 0;
      Thread.sleep(20);
    }
    assertEquals(5, Phone.num("gameMode"));
    return vibrated;
  }

  @Test
  public void aCrashVibratesWithVibrationOn() throws Exception {
    Phone.menu();
    assertEquals(1, Phone.at("levelData", 2));
    assertTrue(vibratesAtACrash());
  }
}

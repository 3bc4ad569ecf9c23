package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VibrationTest {
  /** Crashes into the obstacle and says whether the game asked the display to vibrate. */
  static boolean vibratesAtACrash() throws Exception {
    NewGameTest.startRide(0);
    Ride.crash();
    // the fall asks for a vibration of five frames, which starts at the end of the fall's frame
    int frame = Phone.num("loopCount");
    Phone.waitFor(() -> Phone.num("loopCount") - frame >= 2, 5000);
    assertEquals(5, Phone.num("gameMode"));
    return Phone.num("bundles") > 0;
  }

  @Test
  public void aCrashVibratesWithVibrationOn() throws Exception {
    Phone.menu();
    // Vibration is on by default.
    assertEquals(1, Phone.at("levelData", 2));
    assertTrue(vibratesAtACrash());
  }
}

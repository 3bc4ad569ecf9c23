/*
 * Checks that screen 2 starts a tune with music on, that turning music off in the options releases
 * the player, and that no player is created later.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import org.junit.Test;

public class MusicTest {
  @Test
  public void tunesPlayWithMusicOnAndStopWithItOff() throws Exception {
    Phone.menu();
    Phone.press(Phone.FIRE);
    // Play Game's screen starts a player in STARTED state playing track 4.
    Phone.waitFor(() -> Phone.get("player") != null && ((Player) Phone.get("player")).getState() == Player.STARTED, 3000);
    assertEquals(4, Phone.num("playingTrack"));

    // music off in the options: the tune stops, and the next screens start none
    Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.FIRE);
    assertEquals(0, Phone.at("levelData", 0));
    Phone.waitFor(() -> Phone.get("player") == null, 3000);
    // These keys leave the confirmation, return to the main menu's first entry and open screen 2
    // again.
    Phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE);
    assertEquals(2, Phone.num("nextScreen"));
    // The half-second sleep gives a tune time to start before the player is checked.
    Thread.sleep(500);
    assertNull(Phone.get("player"));
  }
}

/*
 * Changes music and vibration on the options screen and checks that confirming writes both to
 * record 1 of ConfigData. A host restart then loads the changed values back.
 */
package game2;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class OptionsTest {
  @Test
  public void optionsAreSavedAndKeptAfterARestart() throws Exception {
    Phone.menu();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    // Both settings start at 1, music in levelData[0] and vibration in levelData[2].
    assertEquals(6, Phone.num("nextScreen"));
    assertEquals(1, Phone.at("levelData", 0));
    assertEquals(1, Phone.at("levelData", 2));
    // Right on the first row turns music from 1 to 0.
    Phone.press(Phone.RIGHT);
    assertEquals(0, Phone.at("levelData", 0));
    // Down to the vibration row, where Left turns it from 1 to 0.
    Phone.press(Phone.DOWN, Phone.LEFT);
    assertEquals(0, Phone.at("levelData", 2));
    // Confirming opens screen 14 with routeCursor at 32 and stores the settings at the same byte
    // positions, 0 and 2.
    Phone.press(Phone.FIRE);
    assertEquals(14, Phone.num("nextScreen"));
    assertEquals(32, Phone.num("routeCursor"));
    byte[] saved = RecordStore.openRecordStore("ConfigData", false).getRecord(1);
    assertEquals(0, saved[0]);
    assertEquals(0, saved[2]);
    // FIRE leaves the confirmation for screen 8.
    Phone.press(Phone.FIRE);
    assertEquals(8, Phone.num("nextScreen"));

    // the host ends the MIDlet and starts it again
    Phone.restart();
    // Both settings come back from the store at 0 after the restart.
    assertEquals(0, Phone.at("levelData", 0));
    assertEquals(0, Phone.at("levelData", 2));
  }
}

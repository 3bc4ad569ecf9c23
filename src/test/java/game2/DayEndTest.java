/*
 * Delivers to every customer on Easy Street's first day and follows the tally to its end.
 * Confirming then saves the next day and the new score to ConfigData.
 */
package game2;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class DayEndTest {
  @Test
  public void aPerfectDayDoublesTheBonusAndConfirmOffersTheNextDay() throws Exception {
    Phone.menu();
    NewGameTest.startRide(0);
    Ride.deliverAllFrom(1);
    Phone.waitFor(() -> Phone.num("lastKey") == 1, 20000);
    byte[] list = (byte[]) Phone.get("recordBuffer");
    assertEquals(1, list[0]);
    // lastKey steps through the tally's stages; a perfect day must stop at stage 3.
    Phone.waitFor(() -> Phone.num("lastKey") >= 3, 20000);
    assertEquals(3, Phone.num("lastKey"));
    // Ten customers at 250 each, doubled for a perfect day: 10 * 250 * 2 = 5000.
    assertEquals(10 * 250 * 2, Phone.num("bonusTotal"));
    int before = Phone.num("score");
    Phone.waitFor(() -> Boolean.TRUE.equals(Phone.get("fromTitle")), 30000);
    assertEquals(before + 5000, Phone.num("shownScore"));

    Phone.press(Phone.FIRE);
    assertEquals(1, Phone.num("nextScreen"));
    // Confirming moves to day 1. It writes that day to byte 0 of record 2 and the score as a
    // big-endian int at byte 2 of record 3.
    assertEquals(1, Phone.at("levelData", 4));
    RecordStore store = RecordStore.openRecordStore("ConfigData", false);
    assertEquals(1, store.getRecord(2)[0]);
    assertEquals(before + 5000, Phone.readInt(store.getRecord(3), 2));
  }
}

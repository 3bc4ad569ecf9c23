/*
 * Starts the game without waiting for the menu and follows its start-up. It shows the logo image,
 * then text pages 107 and 108, then the splash image, then cursorPos reaches 4. The main menu
 * follows with spriteSheet and entityData loaded.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
  @Test
  public void logoLegalPagesLoadingThenMainMenu() throws Exception {
    Phone.start();
    assertNotNull(Phone.get("logoImage"));
    // bufLen shows the text page on screen, first 107 and then 108.
    Phone.waitFor(() -> Phone.num("bufLen") == 107, 5000);
    Phone.waitFor(() -> Phone.num("bufLen") == 108, 5000);
    Phone.waitFor(() -> Phone.get("splashImage") != null, 5000);
    // The menu phase is awaited after cursorPos reaches 4.
    Phone.waitFor(() -> Phone.num("cursorPos") >= 4, 5000);
    Phone.waitFor(() -> Phone.num("phase") == 1, 5000);
    assertEquals(0, Phone.num("nextScreen"));
    assertNotNull(Phone.get("spriteSheet"));
    assertNotNull(Phone.get("entityData"));
  }
}

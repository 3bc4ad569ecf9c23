package game2;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and drives its canvas as the phone's keys do. */
final class Phone {
  /**
   * Key codes the game reads; FIVE is the character code of '5'.
   */
  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, LEFT_SOFT = -1, RIGHT_SOFT = -4, FIVE = 53;

  static GameScreen screen;

  static GameScreen start() throws Exception {
    Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "game2.Paperboy" });
    // The canvas appears only once the MIDlet has started, so it is polled for up to ten seconds.
    waitFor(() -> canvas() != null, 10000);
    screen = canvas();
    return screen;
  }

  /** Starts the game and waits for the main menu. */
  static GameScreen menu() throws Exception {
    start();
    waitForMenu();
    return screen;
  }

  /** Waits for the main menu, painted once so that the game takes keys. */
  private static void waitForMenu() throws InterruptedException {
    waitFor(() -> num("phase") == 1 && num("nextScreen") == 0 && Boolean.TRUE.equals(get("initialized")), 20000);
  }

  /** The host ends the MIDlet and starts it again; waits for the new game's menus. */
  static void restart() throws Exception {
    Paperboy midlet = (Paperboy) org.microemu.MIDletBridge.getCurrentMIDlet();
    midlet.destroyApp(true);
    midlet.startApp();
    // Fields are read from whatever canvas startApp leaves, so screen is fetched again.
    screen = canvas();
    waitForMenu();
  }

  /** A big-endian int, as the game stores scores. */
  static int readInt(byte[] data, int at) {
    // Masking with 255 undoes each byte's sign extension, e.g. bytes 0, 0, 19, 36 give 4900.
    return (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
  }

  static GameScreen canvas() {
    try {
      Field f = Paperboy.class.getDeclaredField("canvas");
      f.setAccessible(true);
      // canvas is static, hence get(null).
      return (GameScreen) f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static Object get(String name) {
    try {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(screen);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int num(String name) {
    // Works for any numeric field type: byte, short or int.
    return ((Number) get(name)).intValue();
  }

  /** Element i of an array field. */
  static int at(String name, int i) {
    // Array.getInt widens byte and short elements, so every table reads the same way.
    return java.lang.reflect.Array.getInt(get(name), i);
  }

  static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    // The condition is always tried at least once; after the time limit an AssertionError fails
    // the test.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** Presses and releases each key, each time waiting until the game has taken it. */
  static void press(int... keys) throws InterruptedException {
    for (int key : keys) {
      // The handlers run on the test thread; waiting between press and release makes the game see
      // both.
      screen.keyPressed(key);
      taken();
      screen.keyReleased(key);
      taken();
    }
  }

  /** Waits until the game's key queue is empty and one more frame has run, or the MIDlet has ended. */
  static void taken() throws InterruptedException {
    // A changed canvas means the MIDlet has ended, so the wait stops instead of timing out.
    waitFor(() -> canvas() != screen || num("keyTail") == num("keyHead"), 20000);
    int frame = num("loopCount");
    // One more frame after the queue empties, so the key's effect is already in the fields being
    // checked.
    waitFor(() -> canvas() != screen || num("loopCount") != frame, 20000);
  }
}

package game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Paperboy extends MIDlet {

  private static GameScreen canvas = null;

  public Paperboy() {}

  /**
   * Begin (or re-start) game
   */

  public void startApp() {
    // The screen is kept in a static field, so a later startApp after a pause reuses it and only
    // re-shows it instead of starting a new game.
    if (canvas == null) {
      canvas = new GameScreen(this);
      if (canvas != null) {
        canvas.startGame();
        Display.getDisplay(this).setCurrent(canvas);
      }
    } else {
      // The screen is still current after a pause. Setting it again makes MicroEmulator send it
      // showNotify and then a late hideNotify, which would leave the resumed game paused.
      if (Display.getDisplay(this).getCurrent() != canvas) {
        Display.getDisplay(this).setCurrent(canvas);
      }
      canvas.showNotify();
    }
  }

  /**
   * Pause the game
   */

  public void pauseApp() { 
    if (canvas != null) {
      canvas.hideNotify();
    }
    // Tells the application manager the MIDlet has entered the paused state.
    notifyPaused();
  }

  /**
   * Leave the game, destroy resources
   */
    
  public void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.stopGame();
      canvas = null;
    }
  }
    
  void quit() {
    destroyApp(false);
    // Clears the current screen before notifyDestroyed, since destroyApp has already stopped the
    // game and dropped the screen.
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }
  
}

package game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class GameScreen extends GameCanvas
  implements Runnable
{
  private final byte[] sequenceBytes = { 55, 54, 50, 52, 54, 54, 51, 51, 52, 55, 54, 52 };

  private final byte[] codeB = { 7, 35, 33, 34, 10, 6, 24, 53, 27, 53, 40, 41, 0, 0, 0, 0, 37, 38, 59, 60, 61, 0, 0, 94 };

  private final byte[] scriptData = { 24, 51, -1, 5, 0, 51, 0, 42, -1, 2, 5, 49, 23, 42, 39, 1, 7, 48, 23, 42, 39, 2, 8, 48, 31, 42, 39, 2, 10, 51, 41, 42, 47, 2, 12, 51, 41, 42, 47, 2, 14, 51, 36, 42, 39, 2, 16, 51, 33, 51, 39, 3, 18, 51, 41, 42, 47, 3, 21, 51 };

  private byte[] mapData = { -1, 23, -1, -1, 29, 24, 42, -1, 20, 22, 42, -1, 35, 9, 42, -1, -1, 23, 42, -1, 52, 23, 51, 50, 35, 9, 42, -1, -1, 23, -1, 39, -1, 23, -1, 39, -1, 23, 42, -1, -1, 23, -1, 39, -1, 23, -1, 39 };

  private String[] textStrings = { " ", "PAPERBOY!", "0123456789", "V1.0.0", "Score:", "Loading", "Play}", "Play Game", "Game Data", "Options Menu", "Exit", "Bonus:", "Hi-Score:", "< Easy Street >", "< Middle Road >", "< Hard Way >", "Extra Lives}Bonus!", "Non-}Customers!", "Best Score:", "Previous Score:", "Well Done!", "Complete", "Cancelled}Subscription", "Select Game", "Main Menu", " ", "< Music Off >", "Continue}", "Save Options", "You're Fired!", "Your Score:", "Game Paused", "Data Saved", "Help", "About", "Hi-Scores", "Are You Sure?", "Yes", "No", "Back", "End Game", "Game Options", "Ok", "Easy Street", "Middle Road", "Hard Way", "Your}Customers", "Cancel", "ABCDE123FGHIJ456KLMNO789PQRST-.0UVWXYZ<^", "\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u00df\u00c7\u00c8\u00c9\u00ca\u00cb\u00d0?!#\u00cc\u00cd\u00ce\u00cf\u00d1\u00bf\u00a1*\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8&@\u00d9\u00da\u00db\u00dc\u00dd:<^", "Done", "Select", "Enter Name", "New Game", " ", "A}Resubscriber!", "Perfect}Delivery!", "Error", "Pause", "The Game", "How to Play", "Options", ">", "<", "< >", "< Vibrate On >", "< Vibrate Off >", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday", "< Music On >", "< Volume >", "Deliver to}Customers!", "Time's Up!", "Training Course}Ahead!", "Game}Paused", "Continue", "'The Daily Sun'", "Today's News :-", " ", "Amazing Paperboy", "Wins Award For", "Outstanding", "Paper Delivery!", " ", "Congratulations!", "Cheats Active.", "Game data will not", "be saved. Reset in", "Options Menu.", "Clear Cheats", "You are the}Paperboy!} }Deliver papers}to the mailbox}or doorstep of}SUN houses, but}be careful not}to cause damage.} ", "If you damage}customer houses,}their inhabitants}may chase you.} }Throw papers or}ride over flowers}to damage non-}customer houses.} ", "Avoid moving}and stationary}objects which}may cause you}to crash.} }Some objects can}be damaged if}hit by a paper.} ", "Pick up extra}paper bundles.} }Use jumps to}mount kerbs.} }Ride swiftly to}avoid swarms}of bees.} ", "After each day's}delivery, attempt}to complete the}'Training Course'}for extra points.} }If you crash while}training you will}not lose a life.} ", "Press Right or}Left to steer}the player and}press Up or Down}to speed up or}slow down.} } } } ", "Press 5 or}Fire to throw}a paper.} }Press the right}Softkey to pause}the game.} } } ", "PAPERBOY!} }V1.0.0} } } } } } } ", "PAPERBOY}\u00a9 1985, 2005}Bluestone Arcade}Corp.}All Rights}Reserved.}www.bluestone.example} } } ", "Bluestone Arcade}Corp. and}its affiliates}do not monitor,}endorse or accept}responsibility}for the content}of any non-}Bluestone website.} ", "Distributed under}licence by}Redfern Media Corp.}redfern-media.example} }Developed for}Redfern Media Corp.}by Tinlark Co.}www.tinlark.example} ", "The REDFERN logo}is a registered}trademark.}Used under}licence.}All Rights}Reserved.} } } ", "PAPERBOY}\u00a9 1985, 2005}Bluestone Arcade}Corp. All}Rights Reserved.}PAPERBOY is a}trademark of}Bluestone Arcade}Corp.} ", "BLUESTONE and the}Bluestone logos are}trademarks of}Bluestone}Holdings Co. Used}by permission.}Distributed under}licence by Redfern}Media Corp.} " };

  private final byte[] flagData = { 11, 10, 10, 0, -127, -127, -127, -124, 24, 24, 1, 1, 1, 4, 68, -124, 4, 68, -116, 44, 0, 0, 0, 0, -124, 4, 68, 0, 0, -127, 1, 7, -120, 40, -124, 4, 68, -124, 4, 68, -119, 41, -127, 1, 0, 0, 0, 0, 64, 0, 32, 0, 32, -127, 1, -124, 4, 68, -127, 1, -127, 1, 3, 35, 22, 0, 64, 22, 0, 64, -127, 1, -127, 1, -127, 1, -127, 1, -127, 1, 13, 45, 45, 0, 0, 0, 64, 0, 0, 5, -127, 1, -124, 4, 68, 0, 27, 0, 0, -127, 1, -124, 4, 68, -124, 4, 68, 4, 0, 0, 0, 22, 0, 64, -124, 4, 68, 0, 0, 0, 32, 4, 22, 0, 64, 0, 6, 6, 0, -128, 0, 0, 32, 10, 24, 0, 0, 0, -128, 0, 0, 32, 0, 0, -126, 34, 0, 0, -115, -83, 45, 32, -128, 32, 0, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 0, 0, 27, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 15, 0, 0, 0, 28, 28, 28, 28, 28, 28, 64, 64, 64, 0, 0, 0, 0, 17, 0, 25, 25, 23, 23, 0, 26, 0, 18, 0, 0, 23, 26, -109, 51, 0, 32, 4, 15, 15, 15, 20, 20, 21, 21, 20, 21, 20, 14, 21, 20, 21, 14, 14, 21, 25 };

  private final byte[] routeData = { 0, -1, 1, 1, 2, 0, 7, 3, 3, 2, 8, 3, 9, 3, 4, 0, 10, 3, 3, 1, 8, 3, 0, -1, 10, 3, 2, 2, 8, 3, 3, 1, 4, 0, 7, 3, 1, 2, 8, 3, 9, 3, 3, 0, 0, -1, 12, -1, 14, -1, 15, -1, 16, -1, 17, -1, 18, -1, 19, -1, 13, -1, 0, -1, 5, 0, 7, 3, 4, 1, 8, 3, 10, 3, 2, 2, 9, 3, 1, 0, 5, 1, 11, 3, 0, -1, 4, 0, 11, 3, 5, 2, 10, 3, 7, 3, 1, 0, 8, 3, 2, 2, 5, 0, 9, 3, 0, -1, 12, -1, 20, -1, 21, -1, 22, -1, 23, -1, 24, -1, 25, -1, 13, -1, 0, -1, 1, 0, 11, 3, 6, 0, 10, 3, 9, 3, 4, 1, 7, 3, 2, 1, 6, 1, 11, 3, 0, -1, 7, 3, 4, 2, 11, 3, 2, 2, 6, 2, 9, 3, 11, 3, 10, 3, 1, 0, 6, 1, 0, -1, 12, -1, 26, -1, 27, -1, 28, -1, 29, -1, 30, -1, 31, -1, 13, -1 };

  private final byte[] colorIndex = { 67, 68, 69, 70, 71, 72, 73 };

  private final byte[] gameData = { 87, 50, 50, 87, 0, 100, -30, 112, -65, 113, -103, 103, -123, 83 };

  private final byte[] baseOffsetsA = { 85, 50, 0, 0, 0, 0, 0 };

  private final byte[] baseOffsetsB = { 0, 0, 0, 30, 65, 100, 110 };

  private final byte[] baseOffsetsC = { 60, 90, 105, 120, 120, 105, 75 };

  private final byte[] attackLeftScale = { -86, 100, 0, 0, 0, 0, 0 };

  private final byte[] attackRightScale = { 0, 0, 0, 66, -113, -36, -14 };

  private final byte[] crouchScale = { 40, 60, 70, 80, 80, 70, 50 };

  private final byte[] levelSteps = { 0, 0, 1, 2, 2, 3, 3 };

  private final byte[] pathOffsets = { 2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11 };

  private final byte[] bounceTable = { 12, 6, 11, 3, 9, 1, 6, -2, 3, -5, 0, -6, -3, -5 };

  private final byte[] sineTable = { 0, 38, 71, 92, 100, 92, 71, 38, 0, -38, -71, -92, -100, -92, -71, -38 };

  private Paperboy game;
  private volatile Thread gameThread;
  private Random random;
  private long frameTimeMillis;
  private int flags2;
  private DataInputStream dataIn;
  private volatile boolean running;
  private volatile boolean initialized;
  private volatile boolean paused2 = false;
  private volatile boolean pauseRequested;
  private Image[] tileImages;
  private volatile int phase;
  private int cursorPos;
  private boolean dirty;
  private int cameraX;
  private int cameraOffsetX;
  private int score;
  private int bonus;
  private int deliveries;
  private int cameraY;
  private int cursorY;
  private int hitCount2;
  private int cursorX2;
  private int columnIndex2;
  private int bonusCount;
  private int bonusBase;
  private int gameMode;
  private int levelIndex;
  private int extraSpriteBase;
  private int counter;
  private int extraOffset;
  private int exitTimer;
  private int animFrame;
  private int charSpacing;
  private boolean bonusPending;
  private boolean showBadges;
  private boolean keyHeld;
  private boolean soundOn;
  private boolean roundWon;
  private boolean blinkState;
  private boolean isFinalState;
  private boolean fromTitle;
  private volatile boolean exitFlag;
  private int lastKey;
  private byte[] recordBuffer;
  private int columnIndex;
  private int gameSpeed;
  private int blinkCount;
  private int countdown;
  private int spriteFrame;
  private RecordStore recordStore;
  private final int[] difficultyLevels = { 3, 4, 5 };
  private byte[] levelData;
  private byte[] checksumBuf;
  private short[] flags;
  private int comboSlot;
  private int comboStep;
  private boolean ended;
  private int bonusTimer3;
  private int bundles;
  private int papers;
  private int fxCursor;
  private int crashCount;
  private int cheatFlags;
  private int fieldOffset;
  private short keyHead = 0;
  private short keyTail;
  private int[] keyCodes;
  private byte[] keyState;
  private Image backImage;
  private byte[] spriteData;
  private short[] spriteData2;
  private short[] outputCounts;
  private short[] objectTable;
  private int frameX;
  private int objectX;
  private int fallTimer;
  private int maxQueueY;
  private int clipX;
  private short[] actions;
  private volatile int nextScreen;
  private int bgX;
  private int animFrame2;
  private int fgX;
  private int fgY;
  private int scrollY;
  private int lapTimer;
  private int frameTick;
  private int bonusTimer;
  private int cameraLead;
  private int cursorCol;
  private int cameraX2;
  private int bulletCount;
  private int alphabetPage;
  private int balance;
  private int betAmount;
  private boolean finishing;
  private boolean levelDone;
  private boolean hasNamed;
  private int bonusDelay;
  private boolean paused;
  private Font font;
  private Font smallFont;
  private char[] digitBuffer2;
  private char[] digitBuffer;
  private char[] nameBuffer;
  private char[] keyBuffer;
  private char[] charBuffer;
  private int menuCount;
  private int menuCursor;
  private int bufLen;
  private boolean redrawNeeded;
  private int fadeLevel;
  private boolean pending;
  private boolean fadeIn;
  private boolean dirtyFlag2;
  private boolean redrawBonus;
  private boolean cameraDirty;
  private boolean gameOver;
  private Image splashImage = null;
  private boolean shadowEnabled = false;
  private Image logoImage = null;
  private int dirtyFlag;
  private int introKind;
  private boolean hudDirty;
  private final byte[] labelCodes = { 66, 65 };

  private final short[] rowIcons = { 13, 14, 15 };

  private final short[] menuItemIds = { 43, 44, 45 };

  private final short[] queueLimits = { 0, 10, 40, 80, 360, 20, 440, 25, 540, 5 };

  private byte[] animSpeeds = { 15, 30, 45, 60, 75, 90, 100, 100, 100, 100, 100, 0 };
  private Image backBuffer;
  private Graphics graphics;
  private int cursorFrame;
  private int cameraOffsetY;
  private int frameCounter;
  private int hitFlag;
  private int hitTimer;
  private int hitX;
  private int cursorX;
  private int hitCount;
  private int mapHeight;
  private int tileCount;
  private int routeIndex;
  private int flipThreshold;
  private int flipStep;
  private int routeCursor;
  private int houseIndex;
  private int frameSize;
  private int countA;
  private int cellWidth;
  private int cellHeight;
  private int largeRun;
  private int objectCount;
  private byte[] tileData;
  private int nibbleFlag;
  private byte[] columnTable;
  private byte[] columnHeights;
  private int distance;
  private int blinkTimer;
  private int entityFrame;
  private int entityDir;
  private int cellCount;
  private int displayY;
  private int playerX;
  private int playerY;
  private int bonusCount2;
  private int jumpPower;
  private int climbStep;
  private int lineCount;
  private int dropRate;
  private int jumpHeight;
  private int blinkFrame;
  private int animTimer;
  private int carryingFrame;
  private int boost;
  private int bonusTimer2;
  private int bonusIndex;
  private int bonusPoints;
  private int hitY;
  private int crashTimer;
  private int crashState;
  private byte direction;
  private byte musicIndex;
  private byte musicFlag;
  private byte[] codeTable;
  private short[] mapTable;
  private int delay;
  private int mapSize;
  private int mapFlags;
  private int[] codeOffsets;
  private byte[] behaviorScript;
  private short[] cellTable;
  private byte[] entityData;
  private short[] entityTable;
  private int cameraTarget;
  private int columnY;
  private int columnState;
  private int columnCount;
  private int bonusScore;
  private int animDelay;
  private int rowCount;
  private boolean freezeInput;
  private boolean autoFire;
  private boolean dimmed;
  private int frameCounter2;
  private int blockCount;
  private volatile boolean initDone = false;

  private volatile boolean loadDone = false;

  private final String[] musicFiles = { "/PBEnterName.mid", "/PBGameFailure.mid", "/PBGameSuccess.mid", "/PBMain.mid", "/PBIntro.mid", "/PBTGSuccess.mid", "/PBTGTune.mid", "/PBGameFailure2.mid", "/PBLevelFailure.mid", "/PBLevelSuccess.mid" };

  private final byte[] musicLoops = { -1, 1, 1, -1, 1, 1, -1, 1, 1, 1 };
  private Player player = null;

  private volatile boolean abortRequested = false;

  private volatile boolean stopRequested = false;

  private int messageTimer;

  private int playingTrack = -1;

  private int nextState = -1;

  private int difficultyIndex = 2;

  private int restartTrack = -1;

  private int lastTrack = -1;

  private final byte[] difficultyCodes = { -128, -105, 108 };

  private final String[] resourceNames = { "/ESTrg.bin", "/MRTrg.bin", "/HWTrg.bin" };

  private final byte[] dirTableA = { 1, 0, 0, 2 };

  private final byte[] dirTableB = { 0, 0, 1, 2 };

  private final int[] highScoreTable = { 4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700, 9600, 9425, 9400, 9300, 9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200 };

  private final String[] labelNames = { "PST", "UCH", "TOI", " RS", "YE", "O T", "UOA", "RNB", "PIG", "ASR", "P E", "ETA", "RHT", " EE", "B S", "O T", "DAT", "THE", "BOY", "BF", "MEC", "CJ", "JES", "PCT" };

  private Graphics graphics2;
  private int bufferX;
  private int bonusLabelWidth;
  private int bufferWidth;
  private int bufferHeight;
  private int bonusWidth;
  private byte[] altLabelCodes = { 26, 74 };

  GameScreen(Paperboy paramPaperboy)
  {
    super(false);
    setFullScreenMode(true);

    game = paramPaperboy;

    resetState();

    digitBuffer = new char[2];
    digitBuffer2 = new char[6];
    nameBuffer = new char[32];
    charBuffer = new char[6];
    keyBuffer = new char[6];

    // keyCodes and keyState form a 20-slot ring indexed by keyHead and keyTail; both start at 0,
    // which marks the ring empty.
    keyCodes = new int[20];
    keyState = new byte[20];
    for (int i = 0; i < 20; i++)
    {
      keyState[i] = 0;
      keyCodes[i] = 0;
    }
    keyTail = 0;
    keyHead = 0;

    loadFonts();

    try
    {
      logoImage = Image.createImage("/MW.png");
    }
    catch (IOException localIOException)
    {
      logoImage = null;

      System.gc();
    }

    // Phase 0 runs the intro: dirtyFlag counts 13 frames of the logo (introKind 0) before
    // updateSplash moves on.
    phase = 0;
    dirtyFlag = 13;
    introKind = 0;
  }

  private void idle()
  {
  }

  /**
   * Starts the track in nextState, reusing the current player when it already holds that track.
   * difficultyIndex acts as the music status: 2 means idle or not started, and 0 means start()
   * succeeded. nextState is always cleared on exit, so every request is handled once, whether or
   * not it worked.
   */
  private void playMusic()
  {
    difficultyIndex = 2;
    try
    {
      // a different track was requested: release the current player first
      if ((player != null) && (nextState != playingTrack))
      {
        try
        {
          player.deallocate();
        }
        catch (IllegalStateException localIllegalStateException1)
        {
        }
        player.close();
        player = null;
      }

      if ((player == null) || (nextState != playingTrack))
      {
        // If createPlayer fails, player stays null and playingTrack is not updated. The realize()
        // call below then throws NullPointerException, which the outer catch absorbs, so no track
        // plays and nextState is still cleared.
        try
        {
          player = Manager.createPlayer(getClass().getResourceAsStream(musicFiles[nextState]), "audio/midi");
          playingTrack = nextState;
        }
        catch (IOException localIOException)
        {
        }
        catch (MediaException localMediaException)
        {
        }
        try
        {
          player.realize();
        }
        catch (IllegalStateException localIllegalStateException2)
        {
        }
        catch (MediaException localMediaException2)
        {
        }
        try
        {
          player.prefetch();
        }
        catch (IllegalStateException localIllegalStateException3)
        {
        }
        catch (MediaException localMediaException3)
        {
        }
      }

      if (player != null)
      {
        // restartTrack == 1 rewinds a reused player to the start instead of resuming where it
        // stopped; the flag is one-shot and is reset right after.
        if (restartTrack == 1)
          try
          {
            player.setMediaTime(0L);
          }
          catch (IllegalStateException localIllegalStateException4)
          {
          }
          catch (MediaException localMediaException4)
          {
          }
        restartTrack = -1;
        try
        {
          // musicLoops gives the loop count per track: -1 loops forever, for menu and in-game
          // tunes, and 1 plays a jingle once.
          player.setLoopCount(musicLoops[nextState]);
        }
        catch (IllegalStateException localIllegalStateException5)
        {
        }try
        {
          // A stop requested meanwhile wins over starting; difficultyIndex then stays 2, so the
          // request is not counted as playing.
          if (!abortRequested)
          {
            player.start();
            difficultyIndex = 0;
          }
        }
        catch (IllegalStateException localIllegalStateException6)
        {
        }
        catch (MediaException localMediaException5)
        {
        }

      }

    }
    catch (NullPointerException localNullPointerException)
    {
    }

    nextState = -1;
  }

  /**
   * Called once per frame. A pending stop is handled first. Music is only started when
   * levelData[0], the music setting, is non-zero. Turning the setting off while a track is active
   * queues a full stop that also drops any pending request.
   */
  private void updateMusic()
  {
    try
    {
      if (abortRequested)
        stopMusic();
      else if (levelData[0] != 0)
      {
        // 400 is Player.STARTED
        if ((nextState != -1) && ((difficultyIndex == 2) || (difficultyIndex == 0)))
          if ((player != null) && (player.getState() == 400))
          {
            abortRequested = true;
            stopRequested = false;
          }
          else
          {
            playMusic();
          }
      }
      else if (difficultyIndex != 2)
      {
        stopRequested = true;
        abortRequested = true;
      }
    }
    catch (NullPointerException localNullPointerException)
    {
    }
  }

  /**
   * Leaves the message state (phase 3) once the queued track has been consumed and is playing, or
   * once no player exists. messageTimer is a frame timeout that forces the same exit even if music
   * never starts; it must be set above 0 first, or the pre-decrement skips 0 and it never fires.
   */
  private void checkMusicDone()
  {
    if (nextState == -1)
    {
      if (player != null)
      {
        if (player.getState() == 400)
        {
          phase = 3;
        }
      }
      else {
        phase = 3;
      }
    }
    if (--messageTimer == 0)
    {
      phase = 3;
    }
  }

  /**
   * Fully releases the player, tolerating calls in any player state, and returns the music status
   * to idle. A pending track request is only discarded when the stop came from turning the music
   * off (stopRequested).
   */
  private void stopMusic()
  {
    if (player != null)
    {
      try
      {
        player.stop();
      }
      catch (IllegalStateException localIllegalStateException1)
      {
      }
      catch (MediaException localMediaException)
      {
      }
      try
      {
        player.deallocate();
      }
      catch (IllegalStateException localIllegalStateException2)
      {
      }
      player.close();
      player = null;
    }
    difficultyIndex = 2;
    abortRequested = false;
    if (stopRequested)
    {
      stopRequested = false;
      nextState = -1;
    }
  }

  /**
   * Allocates every per-game table in one place so that loading stage 0 does it once. columnTable
   * holds 11-byte records; assignTarget walks 23 of them, which is 253 of its 341 bytes.
   */
  private void initBuffers()
  {
    random = new Random();
    cellTable = new short[990];
    mapTable = new short[550];
    entityTable = new short[630];
    spriteData2 = new short[560];
    objectTable = new short[240];

    outputCounts = new short[5];

    flags = new short[2];
    for (int i = 0; i < 2; i++)
      flags[i] = 0;
    ended = false;

    actions = new short[10];
    for (int i = 0; i < 10; i++)
    {
      actions[(i * 1 + 0)] = 0;
    }

    columnTable = new byte[341];
    recordBuffer = new byte[60];
    // charSpacing becomes the widest single glyph across both name-entry alphabet pages (strings
    // 48 and 49). This gives a fixed cell width so the letter grid lines up whatever the font's
    // proportional widths.
    charSpacing = maxTextWidth(48);
    int j = maxTextWidth(49);
    if (j > charSpacing)
      charSpacing = j;
  }

  /**
   * Returns the pixel width of the widest single character in textStrings[paramInt], not the width
   * of the whole string. It returns 0 for an empty string.
   */
  private int maxTextWidth(int paramInt)
  {
    int i = 0;
    int j = textStrings[paramInt].length();
    for (int k = 0; k < j; k++)
    {
      int m = font.substringWidth(textStrings[paramInt], k, 1);
      if (m > i)
        i = m;
    }
    return i;
  }

  // loads one stage of the game data per call; cursorPos tracks the stage
  private void loadAssets()
  {
    if (cursorPos == 0)
    {
      openStore();
      initBuffers();
      cursorPos = 1;
    }
    else if (cursorPos == 1)
    {
      System.gc();
      loadSpriteImage();
      cursorPos = 2;
    }
    else if (cursorPos == 2)
    {
      System.gc();

      tileImages = new Image[18];
      for (int i = 0; i < 18; i++)
      {
        // Creates 18 mutable 262x8 strips that loadLevelGfx draws into; these must exist before
        // that call.
        tileImages[i] = Image.createImage(262, 8);
      }
      loadLevelGfx();
      cursorPos = 3;
    }
    else if (cursorPos == 3)
    {
      loadLevelMaps();
      // columnHeights is sized from the largest record in the store, so any saved record can be
      // read into it without reallocating.
      columnHeights = new byte[maxRecordSize()];

      routeIndex = 0;
      routeCursor = 0;

      cursorPos = 4;
    }
    else if (cursorPos == 4)
    {

      spriteData = new byte[readResourceLength("/SpriteData.bin")];
      skipShort();
      readBytes(spriteData);
      cursorPos = 5;
    }
    else if (cursorPos == 5)
    {

      idle();
      cursorPos = 6;
    }
    else if (cursorPos == 6)
    {

      codeTable = new byte[readResourceLength("/FGObjectData.bin")];
      readSpriteHeader();
      readBytes(codeTable);
      cursorPos = 7;
    }
    else if (cursorPos == 7)
    {
      behaviorScript = new byte[readResourceLength("/BGObjectData.bin")];
      readBytes(behaviorScript);
      cursorPos = 8;
    }
    else if (cursorPos == 8)
    {
      entityData = new byte[readResourceLength("/EntityData.bin")];
      readBytes(entityData);
      cursorPos = 9;
    }
    else if (cursorPos == 9)
    {
      // The last stage drops the speed table and splash image, which are no longer needed, and
      // switches to phase 1 with the first menu screen.
      animSpeeds = null;

      splashImage = null;

      phase = 1;
      nextScreen = 0;

      hudDirty = true;
    }
  }

  // counts down the intro screens (logo, then two text pages) before loading starts
  private void updateSplash()
  {
    if (dirtyFlag > 0)
    {
      dirtyFlag -= 1;
      if (dirtyFlag == 0)
      {
        if (introKind < 2)
        {
          if (introKind == 0)
          {
            logoImage = null;
          }
          else
          {
            // Each text page's string (index 107 then 108) is nulled once shown, since it is never
            // displayed again, and this frees its memory before loading.
            textStrings[bufLen] = null;
          }

          System.gc();

          dirtyFlag = 8;
          menuCursor = 0;
          menuCount = 1;
          redrawNeeded = true;
          bufLen = (107 + introKind);
          hudDirty = true;
          introKind += 1;
        }
        else
        {
          textStrings[bufLen] = null;

          System.gc();

          // Restarting cursorPos at 0 makes the next frames run loadAssets from its first stage.
          cursorPos = 0;

          try
          {
            splashImage = Image.createImage("/splash.png");
          }
          catch (IOException localIOException)
          {
            splashImage = null;
          }

          System.gc();
        }
      }

    }
    else
      loadAssets();
  }

  /**
   * Marks one house as the target of a special event. routeData holds two-byte entries, 62 bytes
   * per level (levelData[3]), and columnTable holds 11-byte records in step with them. Only route
   * entries whose second byte is not 3 or -1 count, and only houses in state 3, 4 or 5 can be
   * chosen. paramInt must be above 0, or the modulo throws ArithmeticException.
   */
  private void assignTarget(int paramInt)
  {
    int i = levelData[3] * 62;
    int j = 0;
    int k = 0;
    // The addition happens before the mask, so this is (flags2 + random) & 0xFF, a value from 0 to
    // 255, then reduced to 0..paramInt-1. For example, 300 & 0xFF = 44, and 44 % 5 = 4.
    int m = (flags2 + random.nextInt() & 0xFF) % paramInt;
    int n = 0;
    for (int i1 = 0; i1 < 23; i1++)
    {
      if ((routeData[(i + 1)] != 3) && (routeData[(i + 1)] != -1))
      {
        if ((columnTable[(j + 4)] == 3) || (columnTable[(j + 4)] == 4) || (columnTable[(j + 4)] == 5))
        {
          // If the first counted route entry is itself eligible it is taken at once, whatever the
          // random pick. Otherwise the m-th eligible house is taken. If fewer than m+1 are
          // eligible, nothing is marked.
          if ((k == 0) || (n == m))
          {
            // State 2 and the copied route code together mark the chosen house; the method returns
            // after one change.
            columnTable[(j + 4)] = 2;
            columnTable[(j + 1)] = routeData[(i + 1)];

            return;
          }

          n++;
        }
        k++;
      }
      i += 2;
      j += 11;
    }
  }

  /**
   * Applies the same eligibility test as assignTarget, but marks every matching house with code 3
   * instead of picking one. It leaves their state byte unchanged.
   */
  private void markSpecialEntities()
  {
    int i = levelData[3] * 62;
    int j = 0;
    for (int k = 0; k < 23; k++)
    {
      if ((routeData[(i + 1)] != 3) && (routeData[(i + 1)] != -1) && ((columnTable[(j + 4)] == 3) || (columnTable[(j + 4)] == 4) || (columnTable[(j + 4)] == 5)))
        columnTable[(j + 1)] = 3;
      i += 2;
      j += 11;
    }
  }
}

/*
 * Runs the whole game on one full-screen canvas. run() loops on its own thread, paced to about 72
 * ms, and each pass drains the key ring that keyPressed and keyReleased fill, steps the code for
 * the current phase, then repaints. The phases are 0 intro and loading, 1 menus chosen by
 * nextScreen, 2 route summary, 3 riding, 4 restart delay and 6 music wait. While riding, stepFrame
 * moves the rider, streams background columns into 18 strip images and runs cellTable, mapTable
 * and entityTable, queuing sprites for paint. levelData and checksumBuf are saved to a
 * RecordStore, and updateMusic turns music request fields into Player calls.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class GameScreen extends GameCanvas
  implements Runnable
{
  /**
   * Key codes that checkCheatCode matches; finishing one sequence flips flags[0] or flags[1].
   */
  private final byte[] sequenceBytes = { 55, 54, 50, 52, 54, 54, 51, 51, 52, 55, 54, 52 };

  /**
   * Text ids for menu rows. drawScreen reads the entry at scriptData[screen*6+4] plus the row
   * number, and a 0 entry is replaced by iconFor, which picks the text from the current option
   * value.
   */
  private final byte[] codeB = { 7, 35, 33, 34, 10, 6, 24, 53, 27, 53, 40, 41, 0, 0, 0, 0, 37, 38, 59, 60, 61, 0, 0, 94 };

  /**
   * Six bytes per menu screen 0 to 9: title text id, left softkey text id, right softkey text id,
   * row count, first codeB index, and the vertical position of the rows as a percent of the
   * 176-pixel height. A stored -1 reads as 255 and leaves that label out.
   */
  private final byte[] scriptData = { 24, 51, -1, 5, 0, 51, 0, 42, -1, 2, 5, 49, 23, 42, 39, 1, 7, 48, 23, 42, 39, 2, 8, 48, 31, 42, 39, 2, 10, 51, 41, 42, 47, 2, 12, 51, 41, 42, 47, 2, 14, 51, 36, 42, 39, 2, 16, 51, 33, 51, 39, 3, 18, 51, 41, 42, 47, 3, 21, 51 };

  /**
   * Four bytes per screen from 10 upward, indexed by (nextScreen - 10) * 4: title text id, title y
   * as a percent of 176, left and right softkey text ids. 255 (stored -1) means none.
   */
  private byte[] mapData = { -1, 23, -1, -1, 29, 24, 42, -1, 20, 22, 42, -1, 35, 9, 42, -1, -1, 23, 42, -1, 52, 23, 51, 50, 35, 9, 42, -1, -1, 23, -1, 39, -1, 23, -1, 39, -1, 23, 42, -1, -1, 23, -1, 39, -1, 23, -1, 39 };

  /**
   * All displayed text, addressed by index. A '}' breaks a string into lines for drawWrappedText
   * and drawMessage. Entry 2 gives the digit glyphs and widths, and entries 48 and 49 are the two
   * pages of the name-entry grid. updateSplash sets the two intro pages to null once they have
   * been shown.
   */
  private String[] textStrings = { " ", "PAPERBOY!", "0123456789", "V1.0.0", "Score:", "Loading", "Play}", "Play Game", "Game Data", "Options Menu", "Exit", "Bonus:", "Hi-Score:", "< Easy Street >", "< Middle Road >", "< Hard Way >", "Extra Lives}Bonus!", "Non-}Customers!", "Best Score:", "Previous Score:", "Well Done!", "Complete", "Cancelled}Subscription", "Select Game", "Main Menu", " ", "< Music Off >", "Continue}", "Save Options", "You're Fired!", "Your Score:", "Game Paused", "Data Saved", "Help", "About", "Hi-Scores", "Are You Sure?", "Yes", "No", "Back", "End Game", "Game Options", "Ok", "Easy Street", "Middle Road", "Hard Way", "Your}Customers", "Cancel", "ABCDE123FGHIJ456KLMNO789PQRST-.0UVWXYZ<^", "\u00c0\u00c1\u00c2\u00c4\u00c3\u00c5\u00df\u00c7\u00c8\u00c9\u00ca\u00cb\u00d0?!#\u00cc\u00cd\u00ce\u00cf\u00d1\u00bf\u00a1*\u00d2\u00d3\u00d4\u00d6\u00d5\u00d8&@\u00d9\u00da\u00db\u00dc\u00dd:<^", "Done", "Select", "Enter Name", "New Game", " ", "A}Resubscriber!", "Perfect}Delivery!", "Error", "Pause", "The Game", "How to Play", "Options", ">", "<", "< >", "< Vibrate On >", "< Vibrate Off >", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday", "< Music On >", "< Volume >", "Deliver to}Customers!", "Time's Up!", "Training Course}Ahead!", "Game}Paused", "Continue", "'The Daily Sun'", "Today's News :-", " ", "Amazing Paperboy", "Wins Award For", "Outstanding", "Paper Delivery!", " ", "Congratulations!", "Cheats Active.", "Game data will not", "be saved. Reset in", "Options Menu.", "Clear Cheats", "You are the}Paperboy!} }Deliver papers}to the mailbox}or doorstep of}SUN houses, but}be careful not}to cause damage.} ", "If you damage}customer houses,}their inhabitants}may chase you.} }Throw papers or}ride over flowers}to damage non-}customer houses.} ", "Avoid moving}and stationary}objects which}may cause you}to crash.} }Some objects can}be damaged if}hit by a paper.} ", "Pick up extra}paper bundles.} }Use jumps to}mount kerbs.} }Ride swiftly to}avoid swarms}of bees.} ", "After each day's}delivery, attempt}to complete the}'Training Course'}for extra points.} }If you crash while}training you will}not lose a life.} ", "Press Right or}Left to steer}the player and}press Up or Down}to speed up or}slow down.} } } } ", "Press 5 or}Fire to throw}a paper.} }Press the right}Softkey to pause}the game.} } } ", "PAPERBOY!} }V1.0.0} } } } } } } ", "PAPERBOY}\u00a9 1985, 2005}Bluestone Arcade}Corp.}All Rights}Reserved.}www.bluestone.example} } } ", "Bluestone Arcade}Corp. and}its affiliates}do not monitor,}endorse or accept}responsibility}for the content}of any non-}Bluestone website.} ", "Distributed under}licence by}Redfern Media Corp.}redfern-media.example} }Developed for}Redfern Media Corp.}by Tinlark Co.}www.tinlark.example} ", "The REDFERN logo}is a registered}trademark.}Used under}licence.}All Rights}Reserved.} } } ", "PAPERBOY}\u00a9 1985, 2005}Bluestone Arcade}Corp. All}Rights Reserved.}PAPERBOY is a}trademark of}Bluestone Arcade}Corp.} ", "BLUESTONE and the}Bluestone logos are}trademarks of}Bluestone}Holdings Co. Used}by permission.}Distributed under}licence by Redfern}Media Corp.} " };

  /**
   * One byte per object type. The low five bits choose the rule applied in drawMapRows and
   * updateEntities, and bit 0x80 marks an object whose touch or hit sets the house state to 4.
   * Bits 0x40 and 0x20 pick the change list in appendRecord, and a whole value of 20 sends
   * spawnEffect to the first 20 cellTable slots.
   */
  private final byte[] flagData = { 11, 10, 10, 0, -127, -127, -127, -124, 24, 24, 1, 1, 1, 4, 68, -124, 4, 68, -116, 44, 0, 0, 0, 0, -124, 4, 68, 0, 0, -127, 1, 7, -120, 40, -124, 4, 68, -124, 4, 68, -119, 41, -127, 1, 0, 0, 0, 0, 64, 0, 32, 0, 32, -127, 1, -124, 4, 68, -127, 1, -127, 1, 3, 35, 22, 0, 64, 22, 0, 64, -127, 1, -127, 1, -127, 1, -127, 1, -127, 1, 13, 45, 45, 0, 0, 0, 64, 0, 0, 5, -127, 1, -124, 4, 68, 0, 27, 0, 0, -127, 1, -124, 4, 68, -124, 4, 68, 4, 0, 0, 0, 22, 0, 64, -124, 4, 68, 0, 0, 0, 32, 4, 22, 0, 64, 0, 6, 6, 0, -128, 0, 0, 32, 10, 24, 0, 0, 0, -128, 0, 0, 32, 0, 0, -126, 34, 0, 0, -115, -83, 45, 32, -128, 32, 0, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 0, 0, 27, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 15, 0, 0, 0, 28, 28, 28, 28, 28, 28, 64, 64, 64, 0, 0, 0, 0, 17, 0, 25, 25, 23, 23, 0, 26, 0, 18, 0, 0, 23, 26, -109, 51, 0, 32, 4, 15, 15, 15, 20, 20, 21, 21, 20, 21, 20, 14, 21, 20, 21, 14, 14, 21, 25 };

  /**
   * Two bytes per house segment, 31 segments (62 bytes) per difficulty. The first byte is copied
   * to columnTable byte 2 and selects the tile-row table. The second is the house code: -1 means
   * no house and 3 a house that starts in state 5. The tally loops look only at the first 23
   * segments.
   */
  private final byte[] routeData = { 0, -1, 1, 1, 2, 0, 7, 3, 3, 2, 8, 3, 9, 3, 4, 0, 10, 3, 3, 1, 8, 3, 0, -1, 10, 3, 2, 2, 8, 3, 3, 1, 4, 0, 7, 3, 1, 2, 8, 3, 9, 3, 3, 0, 0, -1, 12, -1, 14, -1, 15, -1, 16, -1, 17, -1, 18, -1, 19, -1, 13, -1, 0, -1, 5, 0, 7, 3, 4, 1, 8, 3, 10, 3, 2, 2, 9, 3, 1, 0, 5, 1, 11, 3, 0, -1, 4, 0, 11, 3, 5, 2, 10, 3, 7, 3, 1, 0, 8, 3, 2, 2, 5, 0, 9, 3, 0, -1, 12, -1, 20, -1, 21, -1, 22, -1, 23, -1, 24, -1, 25, -1, 13, -1, 0, -1, 1, 0, 11, 3, 6, 0, 10, 3, 9, 3, 4, 1, 7, 3, 2, 1, 6, 1, 11, 3, 0, -1, 7, 3, 4, 2, 11, 3, 2, 2, 6, 2, 9, 3, 11, 3, 10, 3, 1, 0, 6, 1, 0, -1, 12, -1, 26, -1, 27, -1, 28, -1, 29, -1, 30, -1, 31, -1, 13, -1 };

  /**
   * Text ids of the seven day names, indexed by the day counter at levelData[4 + difficulty * 81],
   * which runs from 0 to 6.
   */
  private final byte[] colorIndex = { 67, 68, 69, 70, 71, 72, 73 };

  /**
   * Movement per heading: for headings 0 to 6, an x and a y percentage that updateMotion
   * multiplies by speed to get the per-frame step in eighths of a pixel.
   */
  private final byte[] gameData = { 87, 50, 50, 87, 0, 100, -30, 112, -65, 113, -103, 103, -123, 83 };

  /**
   * Per heading, how far a hit box's left edge is moved out, as a percent of jumpPower, before the
   * result is divided by 8.
   */
  private final byte[] baseOffsetsA = { 85, 50, 0, 0, 0, 0, 0 };

  /**
   * Per heading, how far a hit box's right edge is moved out, as a percent of -jumpPower, then
   * divided by 8.
   */
  private final byte[] baseOffsetsB = { 0, 0, 0, 30, 65, 100, 110 };

  /**
   * Per heading, how far a hit box's top edge is moved up, as a percent of climbStep, then divided
   * by 8.
   */
  private final byte[] baseOffsetsC = { 60, 90, 105, 120, 120, 105, 75 };

  /**
   * Left-edge widening for kind 23 boxes, and the right screen limit in updateCamera. Entries are
   * read with & 255, so they act as values from 0 to 255.
   */
  private final byte[] attackLeftScale = { -86, 100, 0, 0, 0, 0, 0 };

  /**
   * Right-edge widening for kind 23 boxes, and the left screen limit in updateCamera while the
   * timer runs. It is also read unsigned with & 255.
   */
  private final byte[] attackRightScale = { 0, 0, 0, 66, -113, -36, -14 };

  /**
   * Top-edge widening for kind 26 boxes, as a percent of climbStep per heading.
   */
  private final byte[] crouchScale = { 40, 60, 70, 80, 80, 70, 50 };

  /**
   * Heading that a bump turns the rider toward, indexed by the current heading; updateSpawn stores
   * it in dropRate.
   */
  private final byte[] levelSteps = { 0, 0, 1, 2, 2, 3, 3 };

  /**
   * For each heading, an x and a y offset in pixels from the rider to where a thrown object
   * starts; updateGameState multiplies them by 8 to get world units.
   */
  private final byte[] pathOffsets = { 2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11 };

  /**
   * For each heading, an x offset added to playerX and a y offset taken from playerY. Together
   * they give the front probe point used by the collision checks.
   */
  private final byte[] bounceTable = { 12, 6, 11, 3, 9, 1, 6, -2, 3, -5, 0, -6, -3, -5 };

  /**
   * Sine over 16 steps, scaled to -100..100. sineScale reads it directly and cosScale reads four
   * steps later, so angle 0 gives x 0 and full y, and angle 4 gives full x.
   */
  private final byte[] sineTable = { 0, 38, 71, 92, 100, 92, 71, 38, 0, -38, -71, -92, -100, -92, -71, -38 };

  /**
   * Owning MIDlet, used to reach its Display for vibration and to quit.
   */
  private Paperboy game;
  /**
   * Thread created by startGame; stopGame sets it to null.
   */
  private volatile Thread gameThread;
  private Random random;
  /**
   * Time the last loop pass took; run sleeps for the rest of the 72 ms.
   */
  private long frameTimeMillis;
  /**
   * Counts loop passes. Its bits drive the blinking in name entry, and it also feeds the random
   * pick in assignTarget.
   */
  private int loopCount;
  private DataInputStream dataIn;
  /**
   * The run loop continues while this is true; stopGame clears it.
   */
  private volatile boolean running;
  /**
   * Stays false until the first paint after start or resume. Until then processKeyQueue is not
   * called, and that paint discards any queued keys.
   */
  private volatile boolean initialized;
  /**
   * Set by hideNotify and cleared by showNotify. While it is set, neither the phase step nor
   * drawing runs.
   */
  private volatile boolean hidden = false;
  /**
   * Set by hideNotify in some summary and restart states. The next startGame2 or restartLevel then
   * opens the pause screen instead of starting play.
   */
  private volatile boolean pauseRequested;
  /**
   * Eighteen 262×8 strip images holding the scrolled background as a ring. Tile columns and baked
   * object sprites are drawn into them, and drawScrollingBackground lays them out diagonally.
   */
  private Image[] tileImages;
  /**
   * Top-level state read by run and paint: 0 intro and loading, 1 menu screens, 2 route summary, 3
   * riding, 4 delay before a restart, 6 waiting for music to start.
   */
  private volatile int phase;
  /**
   * During phase 0, the loading stage from 0 to 9. Afterwards it is the kind of route summary: 0
   * for the listing before a day and 1 for the tally after it.
   */
  private int cursorPos;
  /**
   * Set after each stepFrame so paint draws the new frame. It is cleared when play is entered, so
   * the first paint does a full redraw instead.
   */
  private boolean dirty;
  /**
   * Horizontal scroll of the background in half-scale pixels, derived in updateCamera.
   */
  private int cameraX;
  /**
   * Vertical scroll in half-scale pixels, which is frameCounter halved.
   */
  private int cameraOffsetX;
  /**
   * Last tile column painted into the strips; streamTiles paints from here up to frameCounter / 4.
   */
  private int streamedColumn;
  /**
   * Steering applied this frame (-1, 0 or 1), copied from deliveries while the rider is not in the
   * air.
   */
  private int bonus;
  /**
   * Steering key held: 1 for key -61, -1 for key -62, and 0 after release.
   */
  private int deliveries;
  /**
   * Throttle applied this frame: 1 speeds up and -1 slows down. It is copied from cursorY while
   * the rider is not in the air.
   */
  private int cameraY;
  /**
   * Throttle key held: 1 for key -59, -1 for key -60, and 0 after release.
   */
  private int cursorY;
  /**
   * Heading from 0 to 6 that steering aims at. 2 is the straight heading set at every restart.
   */
  private int targetHeading;
  /**
   * Current heading from 0 to 6. It moves at most one step per frame toward targetHeading or
   * dropRate.
   */
  private int cursorX2;
  /**
   * Heading used for this frame's movement, normally the same as cursorX2.
   */
  private int columnIndex2;
  /**
   * Bump state: 0 none, 1 and 2 for a bump past x 3232, 3 and 4 for other bumps; advanceGaitPhase
   * steps through them.
   */
  private int bonusCount;
  /**
   * 1 while a throw is in progress; applyMoveKey starts a throw only from 0.
   */
  private int throwState;
  /**
   * Rider mode: 0 waiting before the start line, 1 riding, 2 coasting after the end of the course,
   * 3 or 4 after a crash or timeout in the timed part, and 5 after a crash on the route.
   */
  private int gameMode;
  /**
   * Frame countdown shared by the summary, the end-of-run stages, the crash delay and phase 4.
   */
  private int levelIndex;
  /**
   * Descriptor offset in spriteData chosen for the rider this frame (0, 6, 12 or 18).
   * updateEntities reuses it to redraw the rider in front of an object.
   */
  private int extraSpriteBase;
  /**
   * Frame column of the rider sprite, usually the heading.
   */
  private int counter;
  /**
   * Frame row offset of the rider sprite, taken from the pedalling animation.
   */
  private int extraOffset;
  /**
   * Counts down a throw: the object appears at 3 and the throw ends at 0.
   */
  private int throwTimer;
  /**
   * Difficulty whose score table is shown on screens 13 and 16.
   */
  private int animFrame;
  /**
   * Width of the widest letter in the two name-entry pages, used as the pitch between name
   * letters.
   */
  private int charSpacing;
  /**
   * Set by drawMainMenu once the final summary prompt is on screen; the next summary step then
   * calls startGame2.
   */
  private boolean bonusPending;
  /**
   * Set once the first summary row is appended, so drawMainMenu starts drawing the rows.
   */
  private boolean showBadges;
  /**
   * While true, drawMainMenu shows the heading text for the current summary stage.
   */
  private boolean keyHeld;
  /**
   * Shows the bonus counter during the tally.
   */
  private boolean soundOn;
  /**
   * Shows the score counter once the bonus has been added.
   */
  private boolean roundWon;
  /**
   * Toggled while the houses blink in tally stage 2. rebuildSlots highlights the houses when it is
   * true, and drawItemIcon shows text 22.
   */
  private boolean blinkState;
  /**
   * Set by a key once the summary prompt is shown; drawMainMenu then shows text 5 and sets
   * bonusPending.
   */
  private boolean isFinalState;
  /**
   * Set when the summary has finished and waits for a key.
   */
  private boolean fromTitle;
  /**
   * Set by hideNotify while a summary is running. The summary stops advancing, and the next key
   * only clears it.
   */
  private volatile boolean exitFlag;
  /**
   * Stage of the route summary; what each value means depends on cursorPos.
   */
  private int lastKey;
  /**
   * Up to 20 summary rows of three bytes each: house code, house index and state.
   */
  private byte[] recordBuffer;
  /**
   * Number of rows used in recordBuffer.
   */
  private int columnIndex;
  private int gameSpeed;
  /**
   * Blinks left in tally stage 2.
   */
  private int blinkCount;
  /**
   * Frames to wait before the tally adds the bonus to the score.
   */
  private int countdown;
  /**
   * Tally sub-stage: 1 counting, 2 holding, 0 finished.
   */
  private int spriteFrame;
  private RecordStore recordStore;
  /**
   * RecordStore ids of the three per-difficulty run records, indexed by levelData[3].
   */
  private final int[] difficultyLevels = { 3, 4, 5 };
  /**
   * Saved settings and tables, 247 bytes. Byte 0 is music, 2 vibration and 3 difficulty. Then come
   * 81 bytes per difficulty starting at 4: the day counter, eight 4-byte scores from offset 5 and
   * eight 6-letter names from offset 37.
   */
  private byte[] levelData;
  /**
   * Current run record, 1074 bytes. Byte 0 holds lives and byte 1 throws left; bytes 2..5 hold the
   * score and 6..9 the best score. From byte 10 come saved house states. The shorts at 20 and 22
   * count the two change lists stored from 24 and from 294.
   */
  private byte[] checksumBuf;
  /**
   * Two toggles set by the key sequences. flags[0] stops lives from being lost and flags[1] stops
   * throws from being used up; each shows "XX" on the HUD.
   */
  private short[] flags;
  /**
   * Which of the two sequences is being matched.
   */
  private int comboSlot;
  /**
   * Keys of that sequence matched so far.
   */
  private int comboStep;
  /**
   * Set when a sequence switches a flag on. While set, progress and run records are neither read
   * nor written, and loadLevel skips the one-day change list.
   */
  private boolean ended;
  /**
   * Vibration length requested, in frames; updateVibration starts it and clears this field.
   */
  private int bonusTimer3;
  /**
   * Frames of vibration still running.
   */
  private int bundles;
  private int papers;
  /**
   * Next entityTable slot to try in addEffect, wrapping at 35.
   */
  private int fxCursor;
  /**
   * Next cellTable slot to try for ordinary objects, cycling through 20 to 109.
   */
  private int crashCount;
  /**
   * Next cellTable slot for type-20 objects, cycling through 0 to 19.
   */
  private int cheatFlags;
  private int fieldOffset;
  /**
   * Write index of the key ring, advanced by keyPressed and keyReleased on the event thread.
   */
  private short keyHead = 0;
  /**
   * Read index of the key ring, advanced by processKeyQueue on the game thread.
   */
  private short keyTail;
  /**
   * Key code stored in each ring slot.
   */
  private int[] keyCodes;
  /**
   * Event kind stored in each ring slot: KEY_PRESSED or KEY_RELEASED.
   */
  private byte[] keyState;
  private Image backImage;
  /**
   * Sprite descriptors: six bytes per sprite (a part-list pointer, a part count and a frame
   * stride), followed by the part lists and part records they point to.
   */
  private byte[] spriteData;
  /**
   * Five draw queues of 4 shorts per entry (part record pointer, x, flipped y, clip), laid out by
   * queueLimits.
   */
  private short[] spriteData2;
  /**
   * Entries used in each of the five queues this frame.
   */
  private short[] outputCounts;
  /**
   * Deferred sprites of six shorts each, up to 40, replayed by flushQueue in y order.
   */
  private short[] objectTable;
  /**
   * Number of deferred sprites this frame.
   */
  private int frameX;
  /**
   * Next write position in objectTable.
   */
  private int objectX;
  /**
   * Lowest y among deferred sprites.
   */
  private int fallTimer;
  /**
   * Highest y among deferred sprites.
   */
  private int maxQueueY;
  /**
   * Left clip applied to sprites queued next; drawSprite sets it from the owning script.
   */
  private int clipX;
  /**
   * Selected row per menu screen 0 to 9.
   */
  private short[] actions;
  /**
   * Current screen in phase 1. Values below 10 are list menus described by scriptData, and 10 and
   * above use mapData.
   */
  private volatile int nextScreen;
  /**
   * Screen to return to from the code notice, screen 21.
   */
  private int bgX;
  /**
   * Target screen for "yes" in the confirm dialog, screen 7.
   */
  private int animFrame2;
  /**
   * Target screen for "no" in the confirm dialog.
   */
  private int fgX;
  /**
   * Screen shown when the dialog opened.
   */
  private int fgY;
  /**
   * Row selected when the dialog opened.
   */
  private int scrollY;
  /**
   * First dialog text id.
   */
  private int lapTimer;
  /**
   * Second dialog text id; 255 means a single line.
   */
  private int frameTick;
  /**
   * Screen to show after the message on screen 14.
   */
  private int bonusTimer;
  private int cameraLead;
  /**
   * Column of the name-entry cursor, 0 to 7.
   */
  private int cursorCol;
  /**
   * Row of the name-entry cursor, 0 to 4.
   */
  private int cameraX2;
  /**
   * Letters entered so far, at most 6.
   */
  private int nameLength;
  /**
   * Which of the two letter pages is shown.
   */
  private int alphabetPage;
  /**
   * Score shown on the HUD; it counts up toward score.
   */
  private int shownScore;
  /**
   * Bonus shown; it counts toward bonusTotal in either direction.
   */
  private int shownBonus;
  /**
   * Set once the timed part begins; the HUD then shows the timer instead of the score.
   */
  private boolean finishing;
  /**
   * The timer header must be drawn.
   */
  private boolean levelDone;
  /**
   * The timer digits must be redrawn.
   */
  private boolean hasNamed;
  /**
   * Time left in the timed part; what remains at the end becomes bonus.
   */
  private int bonusDelay;
  /**
   * Set when the rider passes column 864; from then drainFuel runs the timer down.
   */
  private boolean paused;
  /**
   * Bold system font in small size, used for most text.
   */
  private Font font;
  /**
   * Bold system font in medium size, used for the red titles and the loading caption.
   */
  private Font smallFont;
  /**
   * Six-digit buffer for scores.
   */
  private char[] digitBuffer2;
  /**
   * Two-digit buffer for the lives and throws counters.
   */
  private char[] digitBuffer;
  /**
   * Holds a text plus its suffix while drawWrappedText lays it out; 32 characters.
   */
  private char[] nameBuffer;
  /**
   * Name as last saved from name entry.
   */
  private char[] keyBuffer;
  /**
   * Name being edited, or a name read for display.
   */
  private char[] charBuffer;
  /**
   * Number of pages in the current paged text.
   */
  private int menuCount;
  /**
   * Current page.
   */
  private int menuCursor;
  /**
   * Text id of page 0.
   */
  private int bufLen;
  /**
   * Makes drawMessage recount the page's trailing blank lines.
   */
  private boolean redrawNeeded;
  /**
   * Line count drawMessage uses to center the page vertically.
   */
  private int fadeLevel;
  private boolean pending;
  /**
   * The score header needs drawing.
   */
  private boolean fadeIn;
  /**
   * The throws counter needs redrawing.
   */
  private boolean dirtyFlag2;
  /**
   * The lives counter needs redrawing.
   */
  private boolean redrawBonus;
  /**
   * The score digits need redrawing.
   */
  private boolean cameraDirty;
  /**
   * The bonus field needs redrawing.
   */
  private boolean gameOver;
  private Image splashImage = null;
  /**
   * When true, the next text draw first prints a black copy one pixel down and right.
   * drawShadowText clears the flag, so only one string gets the shadow.
   */
  private boolean shadowEnabled = false;
  private Image logoImage = null;
  /**
   * Frames left for the current intro page; once it reaches 0, loading runs.
   */
  private int dirtyFlag;
  /**
   * Intro page: 0 for the logo, 1 and 2 for the text pages.
   */
  private int introKind;
  /**
   * Requests a redraw of the menu or intro screen.
   */
  private boolean hudDirty;
  /**
   * Text ids for the vibration option row, indexed by levelData[2].
   */
  private final byte[] labelCodes = { 66, 65 };

  /**
   * Difficulty names with arrows, used where left and right change the difficulty.
   */
  private final short[] rowIcons = { 13, 14, 15 };

  /**
   * Plain difficulty names used for titles and the summary footer.
   */
  private final short[] menuItemIds = { 43, 44, 45 };

  /**
   * Start offset and capacity of each of the five queues in spriteData2. Queue 0 starts at 0 with
   * 10 entries, and queue 1 at 40 with 80 entries, ending at 40 + 80×4 = 360. The last queue
   * starts at 540 with 5 entries, ending at 560, which is the array size.
   */
  private final short[] queueLimits = { 0, 10, 40, 80, 360, 20, 440, 25, 540, 5 };

  /**
   * Loading progress percent per stage, drawn in the splash bar; set to null when loading ends.
   */
  private byte[] animSpeeds = { 15, 30, 45, 60, 75, 90, 100, 100, 100, 100, 100, 0 };
  /**
   * Tile graphics. The 2-pixel-wide column at x = code × 2 is one tile, and consecutive codes sit
   * side by side.
   */
  private Image backBuffer;
  /**
   * Graphics of the strip image currently being drawn into.
   */
  private Graphics graphics;
  private int cursorFrame;
  /**
   * Horizontal camera coordinate along the diagonal, kept between 240 and 244 by updateCamera.
   */
  private int cameraOffsetY;
  /**
   * Vertical scroll position in world pixels; one tile column passes every 4.
   */
  private int frameCounter;
  /**
   * cameraX from the previous frame, used to smooth diagonal movement.
   */
  private int hitFlag;
  /**
   * cameraOffsetX from the previous frame.
   */
  private int hitTimer;
  /**
   * cellCount from the previous frame.
   */
  private int hitX;
  /**
   * Lowest scroll position: the last 144-pixel checkpoint, where a restart begins.
   */
  private int cursorX;
  private int hitCount;
  /**
   * Tiles per column, from the map header.
   */
  private int mapHeight;
  private int tileCount;
  private int routeIndex;
  /**
   * Tile codes from here on change with the house code.
   */
  private int flipThreshold;
  /**
   * Code step per house code for those tiles.
   */
  private int flipStep;
  private int routeCursor;
  /**
   * Scroll position past which the camera stops following; set to 4224.
   */
  private int houseIndex;
  /**
   * First code of the second block range.
   */
  private int frameSize;
  /**
   * First code of the third block range.
   */
  private int countA;
  /**
   * Block width for codes below frameSize.
   */
  private int cellWidth;
  /**
   * Block width for codes from frameSize.
   */
  private int cellHeight;
  /**
   * Block width for codes from countA.
   */
  private int largeRun;
  /**
   * Code step per house code for third-range blocks.
   */
  private int objectCount;
  /**
   * Compressed tile columns from LevelMaps.bin.
   */
  private byte[] tileData;
  /**
   * Which half of a packed three-byte pair the next 12-bit code comes from.
   */
  private int nibbleFlag;
  /**
   * Eleven bytes per house segment, 31 segments: route code, house code, tile-row entry, saved
   * state and current state. Then come the x (5-6) and y (7-8) of a recorded spot, -1 when there
   * is none, and the layout index (9-10) stored with it.
   */
  private byte[] columnTable;
  /**
   * Object layout of the current difficulty: a two-byte pointer per tile column (0 for none), then
   * the entry lists. Bytes changed here last for the rest of the day.
   */
  private byte[] columnHeights;
  /**
   * Rider x in eighths of a pixel.
   */
  private int positionX;
  /**
   * Rider y in eighths of a pixel.
   */
  private int positionY;
  /**
   * Rider x in pixels from the previous frame.
   */
  private int entityFrame;
  /**
   * Rider y in pixels from the previous frame.
   */
  private int entityDir;
  /**
   * Rider draw x in half scale.
   */
  private int cellCount;
  /**
   * Rider draw y in half scale, raised by a jump.
   */
  private int displayY;
  /**
   * Rider screen x in full scale; 158 while the camera follows.
   */
  private int playerX;
  /**
   * Rider screen y; 56 while the camera follows.
   */
  private int playerY;
  /**
   * Speed from 0 to 44; braking stops at 8 except while coasting to a halt.
   */
  private int speed;
  /**
   * x step this frame in eighths of a pixel.
   */
  private int jumpPower;
  /**
   * y step this frame in eighths of a pixel.
   */
  private int climbStep;
  private int lineCount;
  /**
   * Heading the rider turns to during a bump.
   */
  private int dropRate;
  /**
   * Pedal frame group: 0, 3, 6 or 9.
   */
  private int jumpHeight;
  /**
   * Pedal sub-frame, 0 to 2.
   */
  private int blinkFrame;
  /**
   * Frames until the next animation step.
   */
  private int animTimer;
  /**
   * Frame of the crash sprite.
   */
  private int carryingFrame;
  /**
   * Jump height; 0 on the ground.
   */
  private int boost;
  /**
   * Vertical speed of a jump.
   */
  private int bonusTimer2;
  /**
   * Gravity of a jump; it rises by 3 per frame up to 20.
   */
  private int bonusIndex;
  /**
   * Crash frame found by this frame's checks, or -1 if none; fireShot acts on it.
   */
  private int bonusPoints;
  /**
   * y for the crash sprite, or -1 to use the rider's position.
   */
  private int hitY;
  /**
   * Score at which the next life is given.
   */
  private int nextLifeScore;
  /**
   * Rank the new high score goes to.
   */
  private int crashState;
  /**
   * Copy of the music option taken when the options open, put back by the back key.
   */
  private byte direction;
  private byte musicIndex;
  private byte musicFlag;
  /**
   * Foreground object data: 7-byte sprite records, hit boxes, a link table and per-difficulty code
   * lists.
   */
  private byte[] codeTable;
  private short[] mapTable;
  /**
   * Offset of the danger hit boxes in codeTable, 4 bytes each.
   */
  private int delay;
  /**
   * Offset of the victim hit boxes in codeTable.
   */
  private int mapSize;
  /**
   * Offset of the 15 four-byte link records read by drawEntityType.
   */
  private int mapFlags;
  /**
   * Per difficulty, the offset of the table lookupCode reads.
   */
  private int[] codeOffsets;
  /**
   * Background object scripts: a short offset per type, then for each type a flag byte and the
   * offsets of its sprite list and boxes.
   */
  private byte[] behaviorScript;
  /**
   * Registered background objects, 110 records of 9 shorts: active, type, script offset, x, y,
   * shade, segment, layout index and link code.
   */
  private short[] cellTable;
  /**
   * Scripts of the moving objects.
   */
  private byte[] entityData;
  /**
   * Running scripts, 35 records of 18 shorts; addEffect sets every field.
   */
  private short[] entityTable;
  /**
   * Score.
   */
  private int score;
  /**
   * Bonus total.
   */
  private int bonusTotal;
  /**
   * Combo step, 0 to 6, for repeated hits on the same house.
   */
  private int columnState;
  /**
   * Segment offset of the house the combo belongs to.
   */
  private int columnCount;
  /**
   * Best score.
   */
  private int bestScore;
  /**
   * Amount the shown counters move per frame.
   */
  private int countStep;
  /**
   * Score gap between extra lives: 10000 × (difficulty + 1).
   */
  private int lifeScoreStep;
  /**
   * Set once the score passes the best score.
   */
  private boolean freezeInput;
  /**
   * True on the route part of a day; cleared at column 828, where the timed part begins.
   */
  private boolean autoFire;
  /**
   * Set once the end is reached or the timed part ends, which stops the timer and the end trigger.
   */
  private boolean dimmed;
  /**
   * Stage of the end-of-run sequence in updateState.
   */
  private int frameCounter2;
  /**
   * Jump combo step, 0 to 4.
   */
  private int blockCount;
  /**
   * Set by hideNotify so that the run loop waits.
   */
  private volatile boolean initDone = false;

  /**
   * Set by showNotify to release the waiting run loop.
   */
  private volatile boolean loadDone = false;

  /**
   * Music resources, indexed by track number.
   */
  private final String[] musicFiles = { "/PBEnterName.mid", "/PBGameFailure.mid", "/PBGameSuccess.mid", "/PBMain.mid", "/PBIntro.mid", "/PBTGSuccess.mid", "/PBTGTune.mid", "/PBGameFailure2.mid", "/PBLevelFailure.mid", "/PBLevelSuccess.mid" };

  /**
   * Loop count per track; -1 makes the Player loop until stopped.
   */
  private final byte[] musicLoops = { -1, 1, 1, -1, 1, 1, -1, 1, 1, 1 };
  private Player player = null;

  /**
   * Asks updateMusic to stop the player.
   */
  private volatile boolean abortRequested = false;

  /**
   * When the stop happens, the pending request is dropped too.
   */
  private volatile boolean stopRequested = false;

  /**
   * Most frames phase 6 waits for the music.
   */
  private int messageTimer;

  /**
   * Track the current player holds.
   */
  private int playingTrack = -1;

  /**
   * Track waiting to start, -1 if none.
   */
  private int requestedTrack = -1;

  private int musicStatus = 2;

  /**
   * 1 means the player rewinds to the start before it plays.
   */
  private int restartTrack = -1;

  /**
   * Last track asked for, replayed by restoreState.
   */
  private int lastTrack = -1;

  /**
   * Object types for layout tiles from 251 up, indexed by 254 - tile.
   */
  private final byte[] difficultyCodes = { -128, -105, 108 };

  /**
   * Layout file per difficulty.
   */
  private final String[] resourceNames = { "/ESTrg.bin", "/MRTrg.bin", "/HWTrg.bin" };

  /**
   * Shade per house code for flag kind 4.
   */
  private final byte[] dirTableA = { 1, 0, 0, 2 };

  /**
   * Shade per house code for flag kind 5.
   */
  private final byte[] dirTableB = { 0, 0, 1, 2 };

  /**
   * Default scores, eight per difficulty in descending order.
   */
  private final int[] highScoreTable = { 4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700, 9600, 9425, 9400, 9300, 9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200 };

  /**
   * Default names, eight per difficulty.
   */
  private final String[] labelNames = { "PST", "UCH", "TOI", " RS", "YE", "O T", "UOA", "RNB", "PIG", "ASR", "P E", "ETA", "RHT", " EE", "B S", "O T", "DAT", "THE", "BOY", "BF", "MEC", "CJ", "JES", "PCT" };

  /**
   * Graphics of the current paint call, used by the drawing helpers.
   */
  private Graphics graphics2;
  /**
   * x where the HUD score or timer digits start.
   */
  private int bufferX;
  /**
   * Width of "BONUS:".
   */
  private int bonusLabelWidth;
  /**
   * Width of the last score or timer digits drawn, cleared before the next draw.
   */
  private int bufferWidth;
  /**
   * Width of the last throws digits drawn.
   */
  private int bufferHeight;
  /**
   * Width of the last lives digits drawn.
   */
  private int bonusWidth;
  /**
   * Text ids for the music option row, indexed by levelData[0].
   */
  private byte[] altLabelCodes = { 26, 74 };

  GameScreen(Paperboy midlet)
  {
    // false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);

    game = midlet;

    // Only scalar state is set here; the large tables are built later by the loading stages.
    resetState();

    // Buffer sizes match their users: 2 and 6 digits, a 32-character text join, and 6-letter
    // names.
    digitBuffer = new char[2];
    digitBuffer2 = new char[6];
    nameBuffer = new char[32];
    charBuffer = new char[6];
    keyBuffer = new char[6];

    keyCodes = new int[MAX_KEY_EVENTS];
    keyState = new byte[MAX_KEY_EVENTS];
    for (int i = 0; i < MAX_KEY_EVENTS; i++)
    {
      keyState[i] = 0;
      keyCodes[i] = 0;
    }
    keyTail = 0;
    keyHead = 0;

    // Fonts must exist before initBuffers measures the letter pages.
    loadFonts();

    try
    {
      logoImage = Image.createImage("/MW.png");
    }
    catch (IOException ex)
    {
      // A missing logo is allowed; paint skips drawing it.
      logoImage = null;

      System.gc();
    }

    // Starts the intro: the logo is shown for 13 frames before updateSplash moves on.
    phase = 0;
    dirtyFlag = 13;
    introKind = 0;
  }

  /**
   * Loading stage 5 calls this and moves on; it does nothing.
   */
  private void idle()
  {
  }

  /**
   * Starts the track in requestedTrack, reusing the current player when it already holds that track.
   * musicStatus: 2 means idle or not started, and 0 means start()
   * succeeded. requestedTrack is always cleared on exit, so every request is handled once, whether or
   * not it worked.
   */
  private void playMusic()
  {
    musicStatus = 2;
    try
    {
      // a different track was requested: release the current player first
      if ((player != null) && (requestedTrack != playingTrack))
      {
        try
        {
          player.deallocate();
        }
        catch (IllegalStateException ex)
        {
        }
        player.close();
        player = null;
      }

      // A fresh player is built when there is none or it holds another track, then realized and
      // prefetched so start is quick.
      if ((player == null) || (requestedTrack != playingTrack))
      {
        // If createPlayer fails, player stays null and playingTrack is not updated. The realize()
        // call below then throws NullPointerException, which the outer catch absorbs, so no track
        // plays and requestedTrack is still cleared.
        try
        {
          player = Manager.createPlayer(getClass().getResourceAsStream(musicFiles[requestedTrack]), "audio/midi");
          playingTrack = requestedTrack;
        }
        catch (IOException ex)
        {
        }
        catch (MediaException ex)
        {
        }
        try
        {
          player.realize();
        }
        catch (IllegalStateException ex)
        {
        }
        catch (MediaException ex)
        {
        }
        try
        {
          player.prefetch();
        }
        catch (IllegalStateException ex)
        {
        }
        catch (MediaException ex)
        {
        }
      }

      if (player != null)
      {
        // Rewinding makes a repeated request for the same track play from the beginning.
        if (restartTrack == 1)
          try
          {
            player.setMediaTime(0L);
          }
          catch (IllegalStateException ex)
          {
          }
          catch (MediaException ex)
          {
          }
        restartTrack = -1;
        try
        {
          // -1 in musicLoops means loop until stopped.
          player.setLoopCount(musicLoops[requestedTrack]);
        }
        catch (IllegalStateException ex)
        {
        }try
        {
          // A stop requested meanwhile wins over starting; musicStatus then stays 2, so the
          // request is not counted as playing.
          if (!abortRequested)
          {
            player.start();
            musicStatus = 0;
          }
        }
        catch (IllegalStateException ex)
        {
        }
        catch (MediaException ex)
        {
        }

      }

    }
    catch (NullPointerException ex)
    {
    }

    requestedTrack = -1;
  }

  /**
   * Runs each loop pass outside phase 0. A pending abort stops the player. With music on, a
   * pending request starts; if a player is already started, an abort is scheduled first and the
   * request is played on a later pass. With music off, any active state causes a full stop.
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
        if ((requestedTrack != -1) && ((musicStatus == 2) || (musicStatus == 0)))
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
      else if (musicStatus != 2)
      {
        stopRequested = true;
        abortRequested = true;
      }
    }
    catch (NullPointerException ex)
    {
    }
  }

  /**
   * Phase 6 waits until the request has been consumed and the player has started (or no player
   * exists), or until messageTimer runs out after 25 frames; then play resumes.
   */
  private void checkMusicDone()
  {
    if (requestedTrack == -1)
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
   * Releases the player. The pending request is dropped only when stopRequested is set; otherwise
   * updateMusic starts it on the next pass.
   */
  private void stopMusic()
  {
    if (player != null)
    {
      try
      {
        player.stop();
      }
      catch (IllegalStateException ex)
      {
      }
      catch (MediaException ex)
      {
      }
      try
      {
        player.deallocate();
      }
      catch (IllegalStateException ex)
      {
      }
      player.close();
      player = null;
    }
    musicStatus = 2;
    abortRequested = false;
    if (stopRequested)
    {
      stopRequested = false;
      requestedTrack = -1;
    }
  }

  private void initBuffers()
  {
    random = new Random();
    // Record layouts: cellTable 110×9, mapTable 50×11, entityTable 35×18, objectTable 40×6,
    // columnTable 31×11 and recordBuffer 20×3.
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
      actions[i] = 0;
    }

    columnTable = new byte[341];
    recordBuffer = new byte[60];
    // The pitch is the widest letter of either name-entry page, so every cell in a name has the
    // same width.
    charSpacing = maxTextWidth(48);
    int j = maxTextWidth(49);
    if (j > charSpacing)
      charSpacing = j;
  }

  /**
   * Returns the pixel width of the widest single character in textStrings[textId], not the width
   * of the whole string. It returns 0 for an empty string.
   */
  private int maxTextWidth(int textId)
  {
    int i = 0;
    int j = textStrings[textId].length();
    for (int k = 0; k < j; k++)
    {
      int m = font.substringWidth(textStrings[textId], k, 1);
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

      // Background strips are created before the tile image is loaded, because stage 3's layout
      // and the later painting need both.
      tileImages = new Image[18];
      for (int i = 0; i < 18; i++)
      {
        tileImages[i] = Image.createImage(262, 8);
      }
      loadLevelGfx();
      cursorPos = 3;
    }
    else if (cursorPos == 3)
    {
      loadLevelMaps();
      // Sized to the largest of the three layout files, so any difficulty fits without
      // reallocating.
      columnHeights = new byte[maxRecordSize()];

      routeIndex = 0;
      routeCursor = 0;

      cursorPos = 4;
    }
    else if (cursorPos == 4)
    {

      spriteData = new byte[readResourceLength("/SpriteData.bin")];
      // Drops one header short before the descriptor bytes.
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
      animSpeeds = null;

      splashImage = null;

      // Loading ends on the main menu, screen 0.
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

          cursorPos = 0;

          try
          {
            splashImage = Image.createImage("/splash.png");
          }
          catch (IOException ex)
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
   * chosen. count must be above 0, or the modulo throws ArithmeticException.
   */
  private void assignTarget(int count)
  {
    int i = levelData[3] * 62;
    int j = 0;
    int k = 0;
    // The addition happens before the mask, so this is (loopCount + random) & 0xFF, a value from 0 to
    // 255, then reduced to 0..count-1. For example, 300 & 0xFF = 44, and 44 % 5 = 4.
    int m = (loopCount + random.nextInt() & 0xFF) % count;
    int n = 0;
    for (int i1 = 0; i1 < 23; i1++)
    {
      if ((routeData[(i + 1)] != 3) && (routeData[(i + 1)] != -1))
      {
        if ((columnTable[(j + 4)] == 3) || (columnTable[(j + 4)] == 4) || (columnTable[(j + 4)] == 5))
        {
          // If the first counted house already qualifies it is taken at once; otherwise the
          // qualifying house numbered m (from 0) is taken. When fewer than m + 1 houses qualify,
          // nothing changes.
          if ((k == 0) || (n == m))
          {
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
   * Sets house code 3 on every counted house whose state is 3, 4 or 5; the tally runs this before
   * assignTarget picks houses back out.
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


    /**
     * Size of the key ring; keyHead and keyTail wrap at this value.
     */
    private static final int MAX_KEY_EVENTS = 20;

    /**
     * Event kind stored for a key press.
     */
    private static final short KEY_PRESSED = 1;

    /**
     * Event kind stored for a key release.
     */
    private static final short KEY_RELEASED = 4;

    /**
     * Index of the last house the summary examined; 23 means past the end.
     */
    private int rowIndex;

    /**
     * Image all sprite parts are cut from.
     */
    private Image spriteSheet;

    private int posX;

    private int posY;

    private int playerSpeed;

    private int playerAccel;

    private int playerLane;

    private boolean stageDone;

    private int textOffset;

    /**
     * The next paint in play redraws the whole screen.
     */
    private boolean fullRedraw;

    private int menuIndex;

    private Graphics bufferGraphics;

    /**
     * Length field read from the start of a resource; readBytes reads that many bytes.
     */
    private int fileSize;

    private int scrollTarget;

    private int riderY;

    private int riderX;

    private int riderFrame;

    private byte riderDir;

    private byte[] riderData;

    private boolean dayResumed;

    private volatile boolean suspended = false;

    private final byte[] dirTable = {0, 0, 1, 2};

    private int lastSound;

    private int soundTimer;

    /**
     * Saves each counted house's current state into byte 3, folding 3 and 4 into 5. It also packs
     * the same values into checksumBuf from offset 10, in house order, which is the order
     * loadBlockColors reads them back in.
     */
    private void compactLevelData() {
        int routeOffset = levelData[3] * 62;
        int houseOffset = 0;
        int idx3 = 0;
        for (int i = 0; i < 23; i++) {
            if (routeData[routeOffset + 1] != 3 && routeData[routeOffset + 1] != -1) {
                byte trackVal = columnTable[houseOffset + 4];
                if (trackVal == 3 || trackVal == 4) {
                    trackVal = 5;
                }
                columnTable[houseOffset + 3] = trackVal;
                if (routeData[routeOffset + 1] != 3 && routeData[routeOffset + 1] != -1) {
                    checksumBuf[10 + idx3] = trackVal;
                    idx3++;
                }
            }
            routeOffset += 2;
            houseOffset += 11;
        }
    }

    /**
     * Called from the summary prompt. It saves the run record, then either ends the run after day
     * 6 (screen 19, track 2) or moves the day counter on, saves progress and shows screen 1 with
     * its first row selected.
     */
    private void finishDay() {
        // The shown score goes to bytes 2..5 and the best score to bytes 6..9. Both must be written
        // before the level record is stored, or the saved record holds stale values.
        writeInt(checksumBuf, 2, shownScore);
        writeInt(checksumBuf, 6, bestScore);
        writeLevelRecord();
        if (levelData[4 + levelData[3] * 81] == 6) {
            nextScreen = 19;
            requestState(2);
        } else {
            levelData[4 + levelData[3] * 81]++;
            writeSaveRecord();
            nextScreen = 1;
            actions[nextScreen] = 0;
        }
    }

    /**
     * Clears the summary display flags and starts at stage 0. For the end-of-day tally (cursorPos
     * 1) it also sets the bonus: with difficulty 0 and 2 counted houses, (10 - 2) × 250 × 1 =
     * 2000. That doubles to 4000 when the byte-4 and byte-3 counts match.
     */
    private void resetRound() {
        lastKey = 0;
        rowIndex = 0;
        columnIndex = 0;
        levelIndex = 1;
        keyHeld = true;
        bonusPending = false;
        roundWon = false;
        soundOn = false;
        isFinalState = false;
        fromTitle = false;
        showBadges = false;
        blinkState = false;
        exitFlag = false;

        if (cursorPos == 1) {
            int markedHouses = countTiles(4);
            bonusTotal = (10 - markedHouses) * 250 * (levelData[3] + 1);
            if (markedHouses == countTiles(3)) {
                bonusTotal *= 2;
            }
            setCountStep(bonusTotal);
            shownBonus = 0;
        }
    }

    /**
     * Runs one step of the route summary per pass; the summary stops while exitFlag is set or once
     * fromTitle waits for a key. levelIndex is a frame countdown: each time it reaches 0, the next
     * house row is appended. Once rowIndex reaches 23, lastKey moves to the next stage.
     */
    private void updateGameState2() {
        if (!fromTitle) {
            if (!exitFlag && levelIndex > 0) {
                levelIndex--;
                if (levelIndex == 0) {
                    if (rowIndex < 23) {
                        appendSlot(lastKey);
                        if (rowIndex < 23) {
                            showBadges = true;
                            hudDirty = true;
                            levelIndex = 1;
                            // When this was the last house on this side, the next stage waits 6
                            // frames.
                            if (findNextSlot(this.lastKey, this.rowIndex) == 23) {
                                levelIndex = 6;

                                if (cursorPos == 1) {
                                    levelIndex = 6;
                                }
                            }
                        }
                    }
                    if (rowIndex == 23) {
                        if (cursorPos == 0) {
                            // Before a day, side 0 is first shown complete at once, and then side
                            // 1 houses are added one at a time.
                            if (lastKey == 0) {
                                columnIndex = 0;
                                fillSlots(lastKey);
                                lastKey = 1;
                                rowIndex = 0;
                                appendSlot(lastKey);
                                levelIndex = 1;
                                hudDirty = true;
                            } else if (lastKey == 1) {
                                // The listing is done: the prompt shows, the full list is rebuilt
                                // and the day's layout is loaded while the player reads it.
                                fromTitle = true;
                                refillSlots();
                                loadLevel();
                                keyHeld = false;
                            }
                        } else if (cursorPos == 1) {
                            // End-of-day tally. Its stages are 0 list, 1 pick, 2 blink, 3 to 5
                            // house changes, 6 save, 7 count.
                            int markedHouses = countTiles(4);
                            if (lastKey == 0) {
                                lastKey = 1;
                                rowIndex = 0;
                                appendSlot(lastKey);
                                levelIndex = 1;
                                hudDirty = true;
                                // Track 9 when every house counted by byte 4 is also counted by
                                // byte 3, otherwise track 8.
                                if (markedHouses == countTiles(3)) {
                                    requestState(9);
                                } else {
                                    requestState(8);
                                }
                            } else if (lastKey == 1) {
                                levelIndex = 6;

                                if (markedHouses == countTiles(3)) {
                                    lastKey = 3;
                                } else {
                                    lastKey = 2;

                                    blinkCount = 4;
                                    blinkState = true;
                                }
                            } else if (lastKey == 2) {
                                levelIndex = 2;
                                blinkCount--;
                                if (blinkCount >= 0) {
                                    blinkState = !blinkState;
                                    rebuildSlots(blinkState);
                                    hudDirty = true;
                                } else if (markedHouses <= 5 || levelData[3] != 0 || levelData[4 + levelData[3] * 81] != 0) {
                                    lastKey = 6;
                                } else {
                                    lastKey = 5;
                                    levelIndex = 6;
                                    markSpecialEntities();

                                    for (int left = markedHouses - 5; left > 0; left--) {
                                        assignTarget(markedHouses--);
                                    }
                                    refillSlots();
                                }
                            } else if (lastKey == 3) {
                                // With at least one counted house, one of them is picked at random
                                // and changed back.
                                if (markedHouses > 0) {
                                    lastKey = 4;
                                    levelIndex = 6;
                                    assignTarget(markedHouses);
                                    refillSlots();
                                } else {
                                    lastKey = 6;
                                    levelIndex = 2;
                                }
                            } else if (lastKey == 4 || lastKey == 5) {
                                lastKey = 6;
                                levelIndex = 2;
                                refillSlots();

                            } else if (lastKey == 6) {

                                // The final house states are saved before the bonus is counted, so
                                // the record matches what was shown.
                                compactLevelData();

                                soundOn = true;
                                countdown = 0;
                                spriteFrame = 1;
                                lastKey = 7;
                                levelIndex = 2;
                            } else if (lastKey == 7) {
                                updateCamera2();
                                if (spriteFrame == 1) {
                                    // The tally waits until the displayed amount reaches
                                    // bonusTotal, holds for 5 frames, then adds it to the score.
                                    if (shownBonus == bonusTotal) {
                                        spriteFrame = 2;
                                        countdown = 5;
                                    }
                                } else if (spriteFrame == 2) {
                                    if (countdown > 0) {
                                        countdown--;
                                        if (countdown == 0) {
                                            addScore(shownBonus);
                                            soundOn = false;
                                            roundWon = true;
                                        }
                                    } else if (shownScore == score) {
                                        spriteFrame = 0;
                                    }
                                } else if (spriteFrame == 0) {
                                    fromTitle = true;
                                }
                                levelIndex = 2;
                            }
                            hudDirty = true;
                        }
                    }
                }
            }
        } else if (bonusPending) {
            startGame2();
        }
    }

    /** Next house after {@code from} on the given side (0 = any but state 3, 1 = state 3), or 23 if none. */
    private int findNextSlot(int side, int from) {
        // Starts one past from, so calling it repeatedly walks forward through the houses.
        from++;
        for (; from < 23; from++) {
            byte state = columnTable[from * 11 + 1];
            if (state != -1 && (side == 0 && state != 3 || side == 1 && state == 3)) {
                return from;
            }
        }
        return 23;
    }

    private void appendSlot(int side) {
        rowIndex = findNextSlot(side, rowIndex);
        // recordBuffer holds at most 20 entries of 3 bytes each (state, house index, result). Houses
        // past 20 are not listed.
        if (rowIndex < 23 && columnIndex < 20) {
            int offset = columnIndex * 3;
            recordBuffer[offset + 1] = (byte) rowIndex;
            recordBuffer[offset + 0] = columnTable[rowIndex * 11 + 1];
            recordBuffer[offset + 2] = columnTable[rowIndex * 11 + 4];
            columnIndex++;
        }
    }

    /**
     * Appends every house on the side starting from house 0, until the houses or the 20 rows run
     * out.
     */
    private void fillSlots(int side) {
        rowIndex = 0;
        while (rowIndex < 23 && columnIndex < 20) {
            rowIndex = findNextSlot(side, rowIndex);
            if (rowIndex < 23) {
                int offset = columnIndex * 3;
                recordBuffer[offset + 1] = (byte) rowIndex;
                recordBuffer[offset + 0] = columnTable[rowIndex * 11 + 1];
                recordBuffer[offset + 2] = columnTable[rowIndex * 11 + 4];
                columnIndex++;
            }
        }
    }

    /**
     * Rebuilds the whole list: side 0 houses first, then side 1.
     */
    private void refillSlots() {
        columnIndex = 0;
        fillSlots(0);
        fillSlots(1);
        hudDirty = true;
    }

    /**
     * Next house after from with any house code other than -1, or 23 if none.
     */
    private int nextOccupiedSlot(int from) {
        from++;
        for (; from < 23; from++) {
            if (columnTable[from * 11 + 1] != -1) {
                return from;
            }
        }
        return 23;
    }

    /**
     * Lists every house. With highlight, a house whose state is not 0, 1 or 2 is shown with code
     * 3, which makes it blink when tally stage 2 toggles highlight. Byte 2 of each row is left
     * unchanged.
     */
    private void rebuildSlots(boolean highlight) {
        rowIndex = 0;
        columnIndex = 0;
        while (rowIndex < 23 && columnIndex < 20) {
            rowIndex = nextOccupiedSlot(rowIndex);
            if (rowIndex < 23) {
                int offset = columnIndex * 3;
                recordBuffer[offset + 1] = (byte) rowIndex;
                byte state = columnTable[rowIndex * 11 + 1];
                byte result = columnTable[rowIndex * 11 + 4];
                if (highlight && result != 0 && result != 1 && result != 2) {
                    state = 3;
                }
                recordBuffer[offset + 0] = state;
                columnIndex++;
            }
        }
    }

    /**
     * Loads the difficulty's object layout into columnHeights and replays saved changes. On day 0
     * both change counts are cleared. Later days apply the permanent list at offset 24 and, unless
     * a code is active, the day list at 294, which is then emptied so it is applied once.
     */
    private void loadLevel() {
        loadTileData();
        if (levelData[4 + levelData[3] * 81] == 0) {
            writeShort(checksumBuf, 20, 0);
            writeShort(checksumBuf, 22, 0);
            dayResumed = false;
        } else {
            short changes = readShort(checksumBuf, 20);
            if (changes > 0) {
                applyTileChanges(checksumBuf, changes, 24);
            }
            short pending = readShort(checksumBuf, 22);
            if (pending > 0) {
                if (!ended) {
                    applyTileChanges(checksumBuf, pending, 294);
                }
                writeShort(checksumBuf, 22, 0);
            }
        }
        clearTables();
        frameCounter = 0;
        // frameCounter is 0 here, so the checkpoint is 0. The rider starts at x 2624 / 8 = 328
        // pixels and y 0.
        cursorX = frameCounter / 144 * 144;
        houseIndex = 4224;
        positionX = 2624;
        positionY = cursorX << 3;
        updateCamera();
        // Every column up to the start one counts as streamed.
        streamedColumn = frameCounter / 4;
    }

    /** Applies {@code count} saved entries of (index, value) starting at {@code offset}. */
    private void applyTileChanges(byte[] data, int count, int offset) {
        for (int n = 0; n < count; n++) {
            short index = readShort(data, offset);
            // The index is a byte position in columnHeights, usually the tile byte of a layout
            // entry, and the stored byte replaces it.
            columnHeights[index] = data[offset + 2];
            offset += 3;
        }
    }

    /**
     * Starts riding after the summary. It paints the strips and spawns the objects for the current
     * view, then loads score and best score from the run record and resets the per-day counters.
     */
    private void startGame2() {
        fillInitialTiles();
        fillViewport();

        shownScore = readInt(checksumBuf, 2);
        score = shownScore;
        bestScore = readInt(checksumBuf, 6);
        shownBonus = 0;
        bonusTotal = 0;
        columnCount = 0;
        columnState = 0;
        blockCount = 0;
        bonusTimer3 = 0;
        bundles = 0;
        lifeScoreStep = 10000 * (levelData[3] + 1);

        // Sets the next threshold to the next multiple of lifeScoreStep above shownScore. With level index
        // 0 and shownScore 23000 this gives 30000.
        nextLifeScore = (shownScore / lifeScoreStep + 1) * lifeScoreStep;
        autoFire = true;

        fullRedraw = true;
        dirty = false;
        fadeIn = false;
        levelDone = false;

        stageDone = false;
        dimmed = false;
        paused = false;

        phase = 3;

        // A pending pause opens screen 4 with track 3 remembered. With music on, track 3 is
        // requested and phase 6 waits for it. Otherwise music stops and track 3 is only
        // remembered.
        if (pauseRequested) {
            pauseRequested = false;
            phase = 1;
            nextScreen = 4;
            actions[nextScreen] = 0;
            setNextState(3);
        } else if (levelData[0] == 1) {
            requestState(3);
            phase = 6;
            messageTimer = 25;
        } else {
            resetPending();
            setNextState(3);
        }
        resetCounters();
    }

    /**
     * Runs when phase 4's delay ends. It rewinds to the last 144-pixel checkpoint; for example,
     * frameCounter 1000 gives 1000 / 144 × 144 = 864. It repaints and respawns from there while
     * keeping score and lives.
     */
    private void restartLevel() {
        clearTables();

        cursorX = frameCounter / 144 * 144;
        houseIndex = 4224;
        positionX = 2624;

        positionY = cursorX << 3;
        updateCamera();

        streamedColumn = frameCounter / 4;

        fillInitialTiles();
        fillViewport();

        columnCount = 0;
        columnState = 0;
        bonusTimer3 = 0;

        bundles = 0;

        fullRedraw = true;
        dirty = false;

        phase = 3;
        if (pauseRequested) {
            pauseRequested = false;
            phase = 1;
            nextScreen = 4;
            actions[nextScreen] = 0;
        } else if (autoFire && levelData[0] == 1) {
            requestState(3);
        }

        resetCounters();
    }

    /**
     * Spawns the objects of the 61 columns from the current one. From the 36th column on,
     * cellExtra is 1, so scripted effects are created only that far ahead and not for columns
     * already in view.
     */
    private void fillViewport() {
        int column = frameCounter / 4;
        int zSeg = 0;
        int progLen = 0;
        for (int dj = 0; dj <= 60 && column < 1116; dj++) {
            if (zSeg == 35) {
                progLen = 1;
            }

            // A pointer of 0 means the column has no objects.
            short currentSeg = readShort(columnHeights, column << 1);
            if (currentSeg != 0) {
                drawMapRows(currentSeg, column, progLen);
            }
            column++;
            zSeg++;
        }
    }

    /**
     * Paints 18 strips of 4 columns, 72 columns in all, starting with the strip that holds the
     * current column. Inside a strip the columns go at x 0, 2, 4, 6 and y 6, 4, 2, 0, a diagonal
     * step of 2 pixels each.
     */
    private void fillInitialTiles() {
        int accY = frameCounter * 2 / 4 / 8;
        int column = frameCounter / 4;

        for (int i = 0; i < 18; i++) {
            int accZ = accY++ % 18;
            int ticks = 6;
            for (int xx = 0; xx < 4; xx++) {
                if (column >= 1116) {
                    i = 18;
                    break;
                }

                paintTileRow(2 * xx, ticks, column, accZ);
                ticks -= 2;
                column++;
            }
        }
    }

    /**
     * Frees every record by its first field: 0 in cellTable and -1 in mapTable and entityTable,
     * and empties the draw queues.
     */
    private void clearTables() {
        for (int i = 0; i < 110; i++) {
            cellTable[i * 9 + 0] = 0;
        }
        for (int i = 0; i < 50; i++) {
            mapTable[i * 11 + 0] = -1;
        }
        for (int i = 0; i < 35; i++) {
            entityTable[i * 18 + 0] = -1;
        }
        for (int i = 0; i < 5; i++) {
            outputCounts[i] = 0;
        }
    }

    /**
     * Restarts the rider at heading 2, speed 16, no keys held and no jump, and refills the throws
     * to 10.
     */
    private void resetCounters() {
        gameMode = 0;
        deliveries = 0;
        bonus = 0;
        cursorY = 0;
        cameraY = 0;
        cursorX2 = 2;
        targetHeading = 2;
        bonusCount = 0;
        speed = 16;
        boost = 0;
        animTimer = 0;
        blinkFrame = 0;
        jumpHeight = 0;
        throwState = 0;
        checksumBuf[1] = 10;
    }

    private void loadLevelMaps() {
        tileData = new byte[readResourceLength("/LevelMaps.bin")];
        readLevelHeader();

        readBytes(tileData);
    }

    /**
     * Eleven shorts: tiles per column, two unused values, the house-code rule for tiles, the block
     * ranges and widths, and the third-range code step.
     */
    private void readLevelHeader() {
        try {
            hitCount = dataIn.readUnsignedShort();
            mapHeight = dataIn.readUnsignedShort();
            tileCount = dataIn.readUnsignedShort();
            flipThreshold = dataIn.readUnsignedShort();
            flipStep = dataIn.readUnsignedShort();

            frameSize = dataIn.readUnsignedShort();
            countA = dataIn.readUnsignedShort();
            cellWidth = dataIn.readUnsignedShort();
            cellHeight = dataIn.readUnsignedShort();
            largeRun = dataIn.readUnsignedShort();

            objectCount = dataIn.readUnsignedShort();
        } catch (IOException e) {
        }
    }

    private void readBytes(final byte[] data) {
        try {
            if (data != null && fileSize > 0) {
                // The stream is closed afterwards, so every load needs a new openResource.
                dataIn.readFully(data, 0, fileSize);
            }
            dataIn.close();
        } catch (IOException ex) {

        }
        dataIn = null;
    }

    private int maxRecordSize() {
        int max = 0;
        for (int i = 0; i < 3; i++) {
            int fs = readResourceLength(resourceNames[i]);
            // Only the length field is needed here, so each stream is closed straight away;
            // readBytes reads nothing into null.
            readBytes(null);
            if (fs > max) {
                max = fs;
            }
        }
        return max;
    }

    /**
     * Reads the length, skips one header short, then fills columnHeights with the difficulty's
     * layout.
     */
    private void loadTileData() {
        readResourceLength(resourceNames[levelData[3]]);
        try {
            dataIn.readUnsignedShort();
        } catch (IOException ex) {

        }
        readBytes(columnHeights);
    }

    /**
     * Six shorts: the danger-box and victim-box offsets, the link table offset and three
     * per-difficulty code table offsets.
     */
    private void readSpriteHeader() {
        try {
            delay = dataIn.readUnsignedShort();
            mapSize = dataIn.readUnsignedShort();
            mapFlags = dataIn.readUnsignedShort();
            codeOffsets = new int[3];
            codeOffsets[0] = dataIn.readUnsignedShort();
            codeOffsets[1] = dataIn.readUnsignedShort();
            codeOffsets[2] = dataIn.readUnsignedShort();
        } catch (IOException e) {
        }
    }

    /** Opens a resource and reads its leading length field. */
    private int readResourceLength(final String name) {
        fileSize = 0;
        try {
            openResource(name);
            fileSize = dataIn.readUnsignedShort();
        } catch (final IOException ex) {
        }
        // Returns 0 when the read fails, so a later readBytes reads nothing.
        return fileSize;
    }

    /**
     * Reads and drops one header short.
     */
    private void skipShort() {
        try {
            dataIn.readUnsignedShort();
        } catch (IOException ex) {

        }
    }

    private void loadLevelGfx() {
        try {
            // On failure the image stays null.
            backBuffer = Image.createImage("/LevelGfx.png");
        } catch (IOException ex) {

        }
    }

    private void loadSpriteImage() {
        try {
            // On failure the image stays null.
            spriteSheet = Image.createImage("/SpriteData.png");
        } catch (IOException ex) {

        }
    }

    /**
     * The count step is based on both the new amount and what is still uncounted. For example,
     * with score 1000 and 900 shown, adding 500 gives a step of (500 + 100) / 10 = 60.
     */
    private void addScore(int amount) {
        int uncounted = score - shownScore;
        setCountStep(amount + uncounted);
        score += amount;
    }

    /**
     * Bonus can be negative, for a hit on a house that is not code 3, and the total is kept at 0
     * or above.
     */
    private void addBonus(int amount) {
        int uncounted = bonusTotal - shownBonus;
        setCountStep(amount + uncounted);
        bonusTotal += amount;
        if (bonusTotal < 0) {
            bonusTotal = 0;
        }
    }

    private void setCountStep(int amount) {
        // a tenth of the difference, at least 10
        countStep = Math.abs(amount / 10);
        if (countStep < 10) {
            countStep = 10;
        }
    }

    /**
     * Big-endian, high byte first.
     */
    private void writeShort(byte data[], int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Big-endian, high byte first; readInt reverses it.
     */
    private void writeInt(byte data[], int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** Read 2 bytes as signed short from byte array at offset (big-endian) */
    private short readShort(byte d[], int off) {
        return (short) ((d[off] << 8) + (d[off + 1] & 0xFF));
    }

    /** Read 4 bytes as signed int from byte array at offset (big-endian) */
    private int readInt(byte d[], int off) {
        return (d[off] << 24) + ((d[off + 1] & 0xFF) << 16)
                + ((d[off + 2] & 0xFF) << 8) + (d[off + 3] & 0xFF);
    }

    /**
     * Percent scale: sineScale(4, 50) gives 100 × 50 / 100 = 50.
     */
    private int sineScale(int index, int length) {
        return sineTable[index] * length / 100;
    }

    /**
     * A quarter turn after the sine: cosScale(0, 50) reads index 4 and gives 50.
     */
    private int cosScale(int index, int length) {
        return sineTable[(index + 4) & 15] * length / 100;
    }

    private void openResource(String name) {
        dataIn = new DataInputStream(getClass().getResourceAsStream(name));
    }

    /**
     * Keys that confirm in menus and prompts.
     */
    private boolean isConfirmKey(int key) {
        return (key == -1 || key == KEY_FIRE || key == KEY_NUM5);
    }

    /**
     * Key that goes back in menus; in play it opens the pause screen.
     */
    private boolean isBackKey(int key) {
        return (key == -4);
    }

    /**
     * Switches from waiting (mode 0) to riding (mode 1) and applies the keys held while waiting.
     */
    private void saveSnapshot() {
        gameMode = 1;
        bonus = deliveries;
        cameraY = cursorY;
    }

    /**
     * Fills the rest of dest with spaces, so every slot gets a full 6-letter name.
     */
    private void copyPadded(String src, char[] dest) {
        int i;
        for (i = 0; i < src.length(); i++) {
            dest[i] = src.charAt(i);
        }
        if (i < dest.length) {
            while (i < dest.length) {
                dest[i] = ' ';
                i++;
            }
        }
    }

    /**
     * Fills each difficulty's tables with defaults and resets its day counter; readSaveRecord
     * overwrites them when a store already exists.
     */
    private void initLabels() {
        for (int level = 0; level < 3; level++) {
            levelData[4 + level * 81] = 0;
            int baseOff = level * 8;
            for (int rank = 0; rank < 8; rank++) {
                writeSlot(level, rank, highScoreTable[baseOff + rank]);
                copyPadded(labelNames[baseOff + rank], charBuffer);
                writeName(level, rank, charBuffer);
            }
        }
    }

    /**
     * Defaults are music on, vibration on and difficulty 0. A new store is filled from these
     * defaults; an existing one is read over them.
     */
    private void openStore() {
        levelData = new byte[247];
        levelData[0] = 1;
        levelData[1] = 0;
        levelData[2] = 1;
        levelData[3] = 0;

        initLabels();
        checksumBuf = new byte[1074];
        int isNew = 0;
        try {
            try {
                recordStore = RecordStore.openRecordStore("ConfigData", false);
            } catch (RecordStoreNotFoundException ex) {
                isNew = 1;
                recordStore = RecordStore.openRecordStore("ConfigData", true);
            }
            if (recordStore != null) {
                if (isNew != 0) {
                    initRecords();
                } else {
                    readConfigRecord();
                    readSaveRecord();
                }
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Adds records in order, so they get ids 1 (options, 4 bytes), 2 (progress, 243 bytes) and 3
     * to 5 (a zeroed run record per difficulty), which match difficultyLevels.
     */
    private void initRecords() {
        try {
            recordStore.addRecord(levelData, 0, 4);
            recordStore.addRecord(levelData, 4, 243);

            for (int x = 0; x <= 2; x++) {
                recordStore.addRecord(checksumBuf, 0, 1074);
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Reads record 1 into bytes 0 to 3.
     */
    private void readConfigRecord() {
        try {
            recordStore.getRecord(1, levelData, 0);
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Stores bytes 0 to 3: music, an unused byte, vibration and difficulty.
     */
    private void writeConfigRecord() {
        try {
            recordStore.setRecord(1, levelData, 0, 4);
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Reads record 2 into bytes from 4; skipped while a code is active.
     */
    private void readSaveRecord() {
        try {
            if (!ended) {
                recordStore.getRecord(2, levelData, 4);
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Stores bytes 4 to 246; skipped while a code is active, so such progress is not kept.
     */
    private void writeSaveRecord() {
        try {
            if (!ended) {
                recordStore.setRecord(2, levelData, 4, 243);
            }
        } catch (final RecordStoreException ex) {
        }
    }

    /**
     * Reads the current difficulty's run record into checksumBuf.
     */
    private void readLevelRecord() {
        try {
            if (!ended) {
                recordStore.getRecord(difficultyLevels[levelData[3]], checksumBuf, 0);
            }
        } catch (final RecordStoreException ex) {
        }
    }

    /**
     * Stores checksumBuf as the current difficulty's run record.
     */
    private void writeLevelRecord() {
        try {
            if (!ended) {
                recordStore.setRecord(difficultyLevels[levelData[3]], checksumBuf, 0, 1074);
            }
        } catch (final RecordStoreException ex) {
        }
    }

    /**
     * During riding the back key stops vibration and music and opens the pause screen. Other keys
     * steer: riding applies them at once, and waiting only records them. In menus the key goes to
     * handleInput. In the summary a key ends the prompt, or only clears exitFlag after a resume.
     */
    private void handleKeyPress(final int key) {
        if (phase == 3) {
            if (isBackKey(key)) {
                stopVibration();
                resetPending();
                phase = 1;
                nextScreen = 4;
                actions[nextScreen] = 0;
                return;
            }
            if (gameMode == 1) {
                applyMoveKey(key);
            } else if (gameMode == 0) {
                setKeyDirection(key);
            }
        } else if (phase == 1) {
            handleInput(key);
        } else if (phase == PHASE_MAIN_ACTION) {
            if (!exitFlag) {
                if (fromTitle && (isConfirmKey(key) || isBackKey(key))) {
                    pauseRequested = false;
                    isFinalState = true;
                }
            } else {
                exitFlag = false;
            }
        }
    }

    /**
     * Releasing a steering key clears steering, and releasing a throttle key clears throttle, both
     * held and applied.
     */
    private void handleKeyRelease(final int key) {
        if (phase == 3 && (gameMode == 1 || gameMode == 0)) {
            if (key == -61 || key == -62) {
                deliveries = 0;
                bonus = 0;
            } else if (key == -60 || key == -59) {
                cursorY = 0;
                cameraY = 0;
            }
        }
    }

    /**
     * Runs on the game thread, so all key handling happens between frames and never during a step.
     */
    private void processKeyQueue() {
        while (keyTail != keyHead) {
            if (keyState[keyTail] == KEY_PRESSED) {
                handleKeyPress(keyCodes[keyTail]);
            } else if (keyState[keyTail] == KEY_RELEASED) {
                handleKeyRelease(keyCodes[keyTail]);
            }
            keyTail++;
            if (keyTail == MAX_KEY_EVENTS) {
                keyTail = 0;
            }
        }
    }

    // Tile codes are 12-bit values, two of them packed into every three bytes of tileData.
    private void paintTileRow(int x, int y, int colTile, int imageIndex) {
        int count = 0;
        this.graphics = this.tileImages[imageIndex].getGraphics();
        int rowEntry = (int)this.columnTable[colTile / 36 * 11 + 2] * 2;
        int rowOffset = (readShort(this.tileData, rowEntry) & 0xFFFF) + (colTile % 36 * 2);
        int dataOffset = readShort(this.tileData, rowOffset) & 0xFFFF;
        this.nibbleFlag = 0;
        // Codes at or above flipThreshold are shifted by house code × flipStep, so houses with
        // different codes show different graphics.
        byte coeff = this.columnTable[colTile / 36 * 11 + 1];

        while(count < this.hitCount) {
            int v;
            if (this.nibbleFlag == 0) {
                this.nibbleFlag = 1;
                v = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset++] << 8 & 3840);
            } else {
                this.nibbleFlag = 0;
                v = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset - 2] << 4 & 3840);
            }

            // A plain code draws one tile.
            if ((v & 2048) == 0) {
                if (v >= this.flipThreshold) {
                    v += coeff * this.flipStep;
                }

                this.graphics.setClip(x, y, 2, 2);
                this.graphics.drawImage(this.backBuffer, x - v * 2, y, 20);
                x += 2;
                ++count;
            } else {
                // run-length code: low 9 bits hold the run length, bits 9-11 the run type
                int length = v & 511;
                int v2;
                if (this.nibbleFlag == 0) {
                    this.nibbleFlag = 1;
                    v2 = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset++] << 8 & 3840);
                } else {
                    this.nibbleFlag = 0;
                    v2 = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset - 2] << 4 & 3840);
                }

                // Type 3072 draws length consecutive tiles in one wide clip; type 2560 alternates
                // two codes.
                if ((v & 3584) != 2048 && (v & 3584) != 3584) {
                    if (v2 >= this.flipThreshold) {
                        v2 += coeff * this.flipStep;
                    }

                    if ((v & 3584) == 3072) {
                        this.graphics.setClip(x, y, 2 * length, 2);
                        this.graphics.drawImage(this.backBuffer, x - v2 * 2, y, 20);
                        x += 2 * length;
                        count += length;
                    } else if ((v & 3584) == 2560) {
                        int v3;
                        if (this.nibbleFlag == 0) {
                            this.nibbleFlag = 1;
                            v3 = this.tileData[dataOffset++] & 255 | (this.tileData[dataOffset++] << 8 & 3840);
                        } else {
                            this.nibbleFlag = 0;
                            v3 = this.tileData[dataOffset++] & 255 | (this.tileData[dataOffset - 2] << 4 & 3840);
                        }

                        if (v3 >= this.flipThreshold) {
                            v3 += coeff * this.flipStep;
                        }

                        // When the second code follows the first, each pair is one 4-pixel-wide
                        // piece and is drawn with a single clip.
                        if (v3 == v2 + 1) {
                            int pos = v2 * 2;

                            for(int k = 0; k < length; ++k) {
                                this.graphics.setClip(x, y, 2 * 2, 2);
                                this.graphics.drawImage(this.backBuffer, x - pos, y, 20);
                                x += 2 * 2;
                                count += 2;
                            }
                        } else {
                            int p1 = v2 * 2;
                            int p2 = v3 * 2;

                            for(int k = 0; k < length; ++k) {
                                this.graphics.setClip(x, y, 2, 2);
                                this.graphics.drawImage(this.backBuffer, x - p1, y, 20);
                                x += 2;
                                this.graphics.setClip(x, y, 2, 2);
                                this.graphics.drawImage(this.backBuffer, x - p2, y, 20);
                                x += 2;
                                count += 2;
                            }
                        }
                    }
                } else if ((v2 & 2048) == 0) {
                    if (v2 >= this.flipThreshold) {
                        v2 += coeff * this.flipStep;
                    }

                    int pos = v2 * 2;

                    for(int k = 0; k < length; ++k) {
                        this.graphics.setClip(x, y, 2, 2);
                        this.graphics.drawImage(this.backBuffer, x - pos, y, 20);
                        x += 2;
                        ++count;
                    }

                    if ((v & 3584) == 3584) {
                        pos += 2;
                        this.graphics.setClip(x, y, 2, 2);
                        this.graphics.drawImage(this.backBuffer, x - pos, y, 20);
                        x += 2;
                        ++count;
                    }
                } else {
                    // A block code: its range sets the block width and whole blocks are drawn,
                    // then a partial block. Third-range codes are shifted by house code ×
                    // objectCount.
                    v2 &= 2047;
                    int bitLen = this.cellWidth;
                    if (v2 >= this.countA) {
                        v2 += coeff * this.objectCount;
                        bitLen = this.largeRun;
                    } else if (v2 >= this.frameSize) {
                        bitLen = this.cellHeight;
                    }

                    int pos = v2 * 2;
                    int n = length / bitLen;
                    int k;
                    if (n > 0) {
                        for(k = 0; k < n; ++k) {
                            this.graphics.setClip(x, y, 2 * bitLen, 2);
                            this.graphics.drawImage(this.backBuffer, x - pos, y, 20);
                            x += 2 * bitLen;
                            count += bitLen;
                        }
                    }

                    k = length % bitLen;
                    if (k > 0) {
                        this.graphics.setClip(x, y, 2 * k, 2);
                        this.graphics.drawImage(this.backBuffer, x - pos, y, 20);
                        x += 2 * k;
                        count += k;
                    }

                    if ((v & 3584) == 3584) {
                        pos += 2 * bitLen;
                        this.graphics.setClip(x, y, 2, 2);
                        this.graphics.drawImage(this.backBuffer, x - pos, y, 20);
                        x += 2;
                        ++count;
                    }
                }
            }
        }

    }

    // Paints the tile columns that have scrolled into view since the last frame.
    private void streamTiles() {
        // One new column comes into view every 4 units of frameCounter. streamedColumn holds the last
        // column streamed, so a big jump streams several columns in one frame.
        int chunk = this.frameCounter / 4;
        if (chunk > this.streamedColumn) {
            while(chunk > this.streamedColumn) {
                // Tiles are streamed 68 columns ahead of streamedColumn. The index is capped at 1114 so it
                // never reads past the 1116-column map.
                int col = this.streamedColumn + 1 + 68;
                int x = 2 * (col % 4);
                if (col >= 1116) {
                    col = 1114;
                }

                int chunkOffset = (chunk - this.streamedColumn - 1) * 4;
                int imageIndex = 17 + (this.frameCounter - chunkOffset) * 2 / 4 / 8;
                imageIndex %= 18;
                this.paintTileRow(x, 6 - x, col, imageIndex);
                // streamedColumn is increased before use, so each column's map objects are painted 60
                // columns ahead of the last streamed column.
                this.paintColumn(++this.streamedColumn + 60);
            }
        }

    }

    /**
     * Spawns the layout entries of one column, scripted effects included.
     */
    private void paintColumn(int colTile) {
        if (colTile < 1116) {
            short count = readShort(this.columnHeights, colTile << 1);
            if (count != 0) {
                this.drawMapRows(count, colTile, 1);
            }
        }

    }

    /**
     * Redraws part of the background after an object changes. For numCols columns starting at
     * startColTile, it draws tiles from startTileOffset up to startTileOffset + widthTiles and
     * skips the earlier ones. With flipH 0 or 2, the start moves back one tile per column,
     * following the diagonal.
     */
    private void paintTiles(int startTileOffset, int startColTile, int widthTiles, int numCols, int flipH) {
        int colTile = startColTile;

        while(colTile < startColTile + numCols) {
            if (colTile < 1116) {
                int imageIndex = colTile / 4 % 18;
                this.graphics = this.tileImages[imageIndex].getGraphics();
                int x = 2 * (colTile % 4);
                int y = 6 - x;
                int count = 0;
                int rowEntry = (int)this.columnTable[colTile / 36 * 11 + 2] * 2;
                int rowOffset = (readShort(this.tileData, rowEntry) & 0xFFFF) + (colTile % 36 * 2);
                int dataOffset = readShort(this.tileData, rowOffset) & 0xFFFF;
                this.nibbleFlag = 0;
                byte coeff = this.columnTable[colTile / 36 * 11 + 1];
                int countMax = startTileOffset + widthTiles;

                while(count < countMax) {
                    int v;
                    if (this.nibbleFlag == 0) {
                        this.nibbleFlag = 1;
                        v = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset++] << 8 & 3840);
                    } else {
                        this.nibbleFlag = 0;
                        v = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset - 2] << 4 & 3840);
                    }

                    if ((v & 2048) == 0) {
                        if (v >= this.flipThreshold) {
                            v += coeff * this.flipStep;
                        }

                        if (count >= startTileOffset) {
                            this.graphics.setClip(x, y, 2, 2);
                            this.graphics.drawImage(this.backBuffer, x - v * 2, y, 20);
                        }

                        ++count;
                        x += 2;
                    } else {
                        int length = v & 511;
                        int v2;
                        if (this.nibbleFlag == 0) {
                            this.nibbleFlag = 1;
                            v2 = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset++] << 8 & 3840);
                        } else {
                            this.nibbleFlag = 0;
                            v2 = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset - 2] << 4 & 3840);
                        }

                        if ((v & 3584) != 2048 && (v & 3584) != 3584) {
                            if (v2 >= this.flipThreshold) {
                                v2 += coeff * this.flipStep;
                            }

                            int ni;
                            if ((v & 3584) == 3072) {
                                for(ni = 0; ni < length; ++ni) {
                                    if (count >= startTileOffset) {
                                        this.graphics.setClip(x, y, 2, 2);
                                        this.graphics.drawImage(this.backBuffer, x - v2 * 2, y, 20);
                                    }

                                    ++count;
                                    if (count >= countMax) {
                                        break;
                                    }

                                    // Type 3072 here steps through consecutive codes one tile at a
                                    // time, so the window can stop mid-run.
                                    ++v2;
                                    x += 2;
                                }
                            } else if ((v & 3584) == 2560) {
                                int v3;
                                if (this.nibbleFlag == 0) {
                                    this.nibbleFlag = 1;
                                    v3 = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset++] << 8 & 3840);
                                } else {
                                    this.nibbleFlag = 0;
                                    v3 = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset - 2] << 4 & 3840);
                                }

                                if (v3 >= this.flipThreshold) {
                                    v3 += coeff * this.flipStep;
                                }

                                for(ni = 0; ni < length; ++ni) {
                                    if (count >= startTileOffset) {
                                        this.graphics.setClip(x, y, 2, 2);
                                        this.graphics.drawImage(this.backBuffer, x - v2 * 2, y, 20);
                                    }

                                    ++count;
                                    if (count >= countMax) {
                                        break;
                                    }

                                    x += 2;
                                    if (count >= startTileOffset) {
                                        this.graphics.setClip(x, y, 2, 2);
                                        this.graphics.drawImage(this.backBuffer, x - v3 * 2, y, 20);
                                    }

                                    ++count;
                                    if (count >= countMax) {
                                        break;
                                    }

                                    x += 2;
                                }
                            }
                        } else if ((v2 & 2048) == 0) {
                            if (v2 >= this.flipThreshold) {
                                v2 += coeff * this.flipStep;
                            }

                            for(int ni = 0; ni < length; ++ni) {
                                if (count >= startTileOffset) {
                                    this.graphics.setClip(x, y, 2, 2);
                                    this.graphics.drawImage(this.backBuffer, x - v2 * 2, y, 20);
                                }

                                ++count;
                                if (count >= countMax) {
                                    break;
                                }

                                x += 2;
                            }

                            if ((v & 3584) == 3584) {
                                if (count >= startTileOffset && count < countMax) {
                                    this.graphics.setClip(x, y, 2, 2);
                                    this.graphics.drawImage(this.backBuffer, x - (v2 + 1) * 2, y, 20);
                                }

                                ++count;
                                x += 2;
                            }
                        } else {
                            // Block codes cycle through the block's tiles by position, so a
                            // partial window still shows the right piece.
                            int flipped = v2 & 2047;
                            int bitLen = this.cellWidth;
                            if (flipped >= this.countA) {
                                flipped += coeff * this.objectCount;
                                bitLen = this.largeRun;
                            } else if (flipped >= this.frameSize) {
                                bitLen = this.cellHeight;
                            }

                            int ni;
                            for(ni = 0; ni < length; ++ni) {
                                if (count >= startTileOffset) {
                                    this.graphics.setClip(x, y, 2, 2);
                                    this.graphics.drawImage(this.backBuffer, x - (flipped + ni % bitLen) * 2, y, 20);
                                }

                                ++count;
                                if (count >= countMax) {
                                    break;
                                }

                                x += 2;
                            }

                            if ((v & 3584) == 3584) {
                                if (count >= startTileOffset && count < countMax) {
                                    int token = flipped + bitLen;
                                    this.graphics.setClip(x, y, 2, 2);
                                    this.graphics.drawImage(this.backBuffer, x - token * 2, y, 20);
                                }

                                ++count;
                                x += 2;
                            }
                        }
                    }
                }
            }

            ++colTile;
            if (flipH == 0 || flipH == 2) {
                --startTileOffset;
            }
        }

    }

    /**
     * Queues a track when music is on; -1 is ignored. The track always starts from the beginning.
     */
    private void requestState(int value) {
        if (this.levelData[0] != 0 && value != -1) {
            this.restartTrack = 1;
            this.requestedTrack = value;
            this.lastTrack = value;
            this.stopRequested = false;
        }

    }

    /**
     * Stops music and drops any request; the last track stays remembered for restoreState.
     */
    private void resetPending() {
        this.abortRequested = true;
        this.stopRequested = true;
        this.requestedTrack = -1;
    }

    /**
     * Same as resetPending; vibration uses it so the two do not run together.
     */
    private void cancelPending() {
        this.abortRequested = true;
        this.stopRequested = true;
        this.requestedTrack = -1;
    }

    /**
     * Remembers a track and marks it for rewind without playing it.
     */
    private void setNextState(int value) {
        this.restartTrack = 1;
        this.lastTrack = value;
    }

    /**
     * Replays the remembered track. If the last request was already played (restartTrack -1), the
     * value becomes 0, so playMusic does not rewind; a rewind still pending is kept.
     */
    private void restoreState() {
        if (this.levelData[0] != 0) {
            if (this.restartTrack == -1) {
                this.restartTrack = 0;
            } else {
                this.restartTrack = 1;
            }

            this.requestedTrack = this.lastTrack;
            this.stopRequested = false;
        }

    }

    /**
     * Runs only with vibration on. A request of n frames stops music and vibrates for n × 75 ms
     * while bundles counts down. For example, 5 frames gives 375 ms, and vibrate(0) is sent when
     * the count ends.
     */
    private void updateVibration() {
        if (this.levelData[2] == 1) {
            if (this.bundles == 0) {
                if (this.bonusTimer3 > 0) {
                    this.cancelPending();
                    this.bundles = this.bonusTimer3;
                    this.bonusTimer3 = 0;
                    Display.getDisplay(this.game).vibrate(this.bundles * 75);
                }
            } else if (this.bundles > 0 && --this.bundles == 0) {
                this.bonusTimer3 = 0;
                Display.getDisplay(this.game).vibrate(0);
            }
        }

    }

    /**
     * Stops any vibration and drops pending requests.
     */
    private void stopVibration() {
        Display.getDisplay(this.game).vibrate(0);
        this.bonusTimer3 = 0;
        this.bundles = 0;
    }

    /**
     * Each pass first handles keys (once painted), then steps the current phase.
     */
    public void run() {
        long targetSleep = 0L;
        this.running = true;

        while(this.running) {
            try {
                long sleep = System.currentTimeMillis();
                ++this.loopCount;
                if (!this.hidden) {
                    if (this.initialized) {
                        this.processKeyQueue();
                    }

                    if (this.phase == 3) {
                        this.stepFrame();
                    } else if (this.phase == 1) {
                        if (this.nextScreen == 10) {
                            this.updateGameState2();
                        }
                    } else if (this.phase == PHASE_MAIN_ACTION) {
                        this.updateGameState2();
                    } else if (this.phase == 4) {
                        --this.levelIndex;
                        if (this.levelIndex <= 0) {
                            this.restartLevel();
                        }
                    } else if (this.phase == 6) {
                        this.checkMusicDone();
                    } else if (this.phase == 0) {
                        this.updateSplash();
                    }
                }

                // After hideNotify, the loop spins here until showNotify sets loadDone, then
                // clears both flags.
                if (this.initDone) {
                    while(!this.loadDone) {
                    }

                    this.initDone = false;
                    this.loadDone = false;
                } else {
                    // serviceRepaints makes riding frames wait for paint, so a step never overlaps
                    // its drawing.
                    this.repaint();
                    if (this.phase == 3) {
                        this.serviceRepaints();
                    }
                }

                // frames are paced to about 72 ms
                this.frameTimeMillis = System.currentTimeMillis() - sleep;
                if (this.frameTimeMillis < 72L) {
                    Thread thread = this.gameThread;
                    Thread.currentThread();
                    Thread.sleep(72L - this.frameTimeMillis);
                } else {
                    Thread thread = this.gameThread;
                    Thread.currentThread();
                    Thread.yield();
                }

                // Vibration and music are serviced after the sleep, on the game thread, once per
                // pass.
                if (this.phase == 3) {
                    this.updateVibration();
                }

                if (this.phase != 0) {
                    this.updateMusic();
                }
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * The order matters. Queues are cleared first because later steps queue sprites. Movement and
     * the camera come before collisions, so checks use this frame's positions. fireShot follows
     * the checks that set bonusPoints, and flushQueue must come after all deferred sprites are
     * queued.
     */
    private void stepFrame() {
        this.resetQueues();
        this.updateJump();
        this.updateMotion();
        this.updateCamera();
        this.drainFuel();
        this.updateGameState();
        this.streamTiles();
        this.updateEntities();
        this.updateEffects();
        this.runScripts();
        this.updateSprites();
        this.fireShot();
        this.flushQueue();
        this.updateCamera2();
        this.dirty = true;
    }

    /**
     * In mode 2 the heading straightens and speed brakes to 0. Otherwise steering moves the target
     * within 0 to 6. Throttle adds 3 up to 44, or brakes 3 while steering and 4 otherwise. For
     * example, 10 braking with no steering gives 6, which is raised to 8.
     */
    private void updateJump() {
        int limit = 8;
        if (this.gameMode == 2) {
            if (this.targetHeading > 2) {
                --this.targetHeading;
            } else if (this.targetHeading < 2) {
                ++this.targetHeading;
            }

            limit = 0;
            if (this.speed > 0) {
                this.cameraY = -1;
            }
        } else if (this.bonus != 0) {
            this.targetHeading += this.bonus;
            if (this.targetHeading > 6) {
                this.targetHeading = 6;
            } else if (this.targetHeading < 0) {
                this.targetHeading = 0;
            }
        }

        if (this.cameraY == 1) {
            this.speed += 3;
            if (this.speed > 44) {
                this.speed = 44;
            }
        } else if (this.cameraY == -1) {
            if (this.bonus != 0) {
                this.speed -= 3;
            } else {
                this.speed -= 4;
            }

            if (this.speed < limit) {
                this.speed = limit;
            }

            if (this.gameMode == 2 && this.speed == 0) {
                this.cameraY = 0;
            }
        }

    }

    /**
     * The heading moves one step toward its target, unless a bump runs. While braking and steering
     * above speed 8, the previous movement heading is kept and entityFrame is reset to the current
     * x. For example, speed 16 with a 50% entry gives a step of 8, which is one pixel.
     */
    private void updateMotion() {
        this.lineCount = this.cursorX2;
        if (this.bonusCount == 0) {
            if (this.cursorX2 < this.targetHeading) {
                ++this.cursorX2;
            } else if (this.cursorX2 > this.targetHeading) {
                --this.cursorX2;
            }

            if (this.cameraY == -1 && this.bonus != 0 && this.speed > 8) {
                this.entityFrame = this.positionX >> 3;
            } else {
                this.columnIndex2 = this.cursorX2;
            }
        } else {
            this.advanceGaitPhase();
            this.columnIndex2 = this.cursorX2;
        }

        this.jumpPower = this.speed * this.gameData[this.columnIndex2 << 1] / 100;
        this.positionX += this.jumpPower;
        this.climbStep = this.speed * this.gameData[(this.columnIndex2 << 1) + 1] / 100;
        this.positionY += this.climbStep;
    }

    /**
     * States 1 and 2 turn toward dropRate, then follow targetHeading back and end there. State 3
     * waits one frame, then state 4 ends once dropRate is reached.
     */
    private void advanceGaitPhase() {
        if (this.cursorX2 < this.dropRate) {
            ++this.cursorX2;
        } else if (this.cursorX2 > this.dropRate) {
            --this.cursorX2;
        }

        if (this.bonusCount == 1) {
            if (this.cursorX2 == this.dropRate) {
                this.bonusCount = 2;
            }
        } else if (this.bonusCount == 2) {
            this.dropRate = this.targetHeading;
            if (this.cursorX2 == this.dropRate) {
                this.bonusCount = 0;
            }
        } else if (this.bonusCount == 3) {
            this.bonusCount = 4;
        } else if (this.bonusCount == 4 && this.cursorX2 == this.dropRate) {
            this.bonusCount = 0;
        }

    }

    /**
     * Three vertical zones. Near the start the scroll stays at cursorX and the rider moves on
     * screen. In the middle the rider stays at screen y 56 and the scroll follows. From houseIndex
     * + 96 the scroll stops at houseIndex + 40 and the rider rides on.
     */
    private void updateCamera() {
        int temp = this.positionY >> 3;
        int change = temp - this.entityDir;
        this.entityDir = temp;
        if (temp <= 56 + this.cursorX) {
            this.playerY = temp - this.cursorX;
            this.frameCounter = this.cursorX;
        } else if (temp >= this.houseIndex + 96) {
            this.playerY = temp - (this.houseIndex + 80 - 40);
            this.frameCounter = this.houseIndex + 40;
            // Past column 1084, which is y 4339 and beyond, the end of the course triggers once.
            if (!this.dimmed && temp / 4 > 1084) {
                this.resetLevel();
            }
        } else {
            this.playerY = 56;
            this.frameCounter = temp - 56;
            // Column 828 starts the timed part: the HUD switches to the timer, with 5000 ×
            // (difficulty + 1) on it, and track 6 is requested or remembered.
            if (this.autoFire && temp / 4 >= 828) {
                this.autoFire = false;
                this.finishing = true;
                this.levelDone = true;
                this.bonusDelay = 5000 * (this.levelData[3] + 1);
                if (this.levelData[0] == 1) {
                    this.resetPending();
                    this.requestState(6);
                } else {
                    this.setNextState(6);
                }
            }

            if (!this.paused) {
                // Column 864 starts the timer; the throws are refilled to 10.
                if (temp / 4 >= 864) {
                    this.paused = true;
                    this.dimmed = false;
                    this.columnState = 0;
                    this.blockCount = 0;
                    this.checksumBuf[1] = 10;
                    this.dirtyFlag2 = true;
                }
            } else if (!this.dimmed && temp / 4 > 1084) {
                this.resetLevel();
            }
        }

        this.playerX = 158;
        int diff = this.positionX >> 3;
        int diff2 = this.entityFrame - diff;
        // For headings 3 and 4 the x step is limited, for 6 it has a minimum, and for 5 it is
        // fixed, all measured against the y change. The result is the x in pixels used below.
        if ((this.cursorX2 == 3 || this.cursorX2 == 4) && diff2 > change || this.cursorX2 == 5 && diff2 != change || this.cursorX2 == 6 && diff2 < change) {
            diff = this.entityFrame - change;
        }

        this.entityFrame = diff;
        // The horizontal camera follows only between 240 and 244. Beyond that the rider moves on
        // screen: for example, 230 gives playerX 158 - 10 = 148 with the camera at 240.
        this.cameraOffsetY = this.entityFrame - 158 + this.playerY;
        int cameraLoc = 0;
        if (this.cameraOffsetY <= 240) {
            cameraLoc = -1;
            this.playerX -= 240 - this.cameraOffsetY;
            if (!this.paused) {
                // Too close to the left edge starts a bump. The timed part uses a limit that grows
                // with the leftward speed.
                if (this.playerX < 12) {
                    this.updateSpawn();
                }
            } else if (this.playerX < 2 + ((this.attackRightScale[this.cursorX2] & 255) * this.jumpPower / -100 >> 3)) {
                this.updateSpawn();
            }

            this.cameraOffsetY = 240;
        } else if (this.cameraOffsetY >= 244) {
            cameraLoc = 1;
            this.playerX += this.cameraOffsetY - 244;
            int slack = (this.attackLeftScale[this.cursorX2] & 255) * this.jumpPower / 100 >> 3;
            if (!this.paused) {
                if (this.playerX > 252 - slack) {
                    this.updateSpawn();
                }
            } else if (this.playerX > 238 - slack) {
                this.updateSpawn();
            }

            this.cameraOffsetY = 244;
        }

        // Half-scale positions for drawing: (244 << 3) × 2 / 4 >> 3 = 122.
        this.cameraX = (this.cameraOffsetY << 3) * 2 / 4 >> 3;
        this.cameraOffsetX = (this.frameCounter << 3) * 2 / 4 >> 3;
        this.cellCount = this.playerX * 2 / 4;
        this.displayY = this.playerY * 2 / 4;
        int diffA = this.hitFlag - this.cameraX;
        int diffB = this.cameraOffsetX - this.hitTimer;
        int diffC = this.cellCount - this.hitX;
        // keeps diagonal movement from jittering by one pixel
        if (cameraLoc == 0) {
            if (this.cursorX2 == 6 || this.cursorX2 == 5) {
                if (diffB == 1 && diffA == 0) {
                    --this.cameraX;
                }
            } else if ((this.cursorX2 == 4 || this.cursorX2 == 3) && diffB == 0 && diffA == 1) {
                ++this.cameraX;
            }
        } else if (cameraLoc == -1 || cameraLoc == 1) {
            if (this.cursorX2 == 6 || this.cursorX2 == 5) {
                if (diffB == 1 && diffC == 0) {
                    --this.cellCount;
                }
            } else if ((this.cursorX2 == 4 || this.cursorX2 == 3) && diffB == 0 && diffC == 1) {
                ++this.cellCount;
            }
        }

        this.hitFlag = this.cameraX;
        this.hitTimer = this.cameraOffsetX;
        this.hitX = this.cellCount;
    }

    /**
     * Runs the throw and the mode logic, then picks the rider sprite and queues it.
     */
    private void updateGameState() {
        if (this.gameMode == 1) {
            if (this.boost == 0 && this.throwState == 1) {
                --this.throwTimer;
                // The throw appears one frame into the countdown; type 250 replaces type 0 on day
                // 6.
                if (this.throwTimer == 3) {
                    if (this.checksumBuf[1] > 0) {
                        int type = 0;
                        if (this.levelData[4 + this.levelData[3] * 81] == 6) {
                            type = 250;
                        }

                        this.addEffect(type, this.positionX + (this.pathOffsets[this.cursorX2 << 1] << 3), this.positionY + (this.pathOffsets[(this.cursorX2 << 1) + 1] << 3));
                        if (this.flags[1] == 0) {
                            --this.checksumBuf[1];
                            this.dirtyFlag2 = true;
                        }
                    }
                } else if (this.throwTimer == 0) {
                    this.throwState = 0;
                }
            }
        } else if (this.gameMode == 0) {
            // Riding starts once the rider is 6 pixels past the scroll start.
            if (this.positionY >> 3 >= 6 + this.cursorX) {
                this.saveSnapshot();
            }
        } else if (this.gameMode != 2 && this.gameMode != 3 && this.gameMode != 4) {
            // Mode 5 runs the end-of-route tally only after shownBonus matches bonusTotal. levelIndex
            // counts down frames before each step.
            if (this.gameMode == 5 && this.shownBonus == this.bonusTotal) {
                // With lives left, phase 4 waits 13 frames and then restarts the level. With none
                // left, any bonus is added first; then the run record is saved and screen 11 shows
                // with track 7.
                if (this.checksumBuf[0] >= 0) {
                    --this.levelIndex;
                    if (this.levelIndex <= 0) {
                        this.stopVibration();
                        this.pauseRequested = false;
                        this.phase = 4;
                        this.levelIndex = 13;
                    }
                } else if (this.shownBonus > 0) {
                    this.addScore(this.shownBonus);
                    this.bonusTotal = 0;
                } else {
                    --this.levelIndex;
                    if (this.levelIndex <= 0) {
                        this.stopVibration();
                        // The shown score and best score are written big-endian into checksumBuf at
                        // offsets 2 and 6 before the record is saved.
                        writeInt(this.checksumBuf, 2, this.shownScore);
                        writeInt(this.checksumBuf, 6, this.bestScore);
                        this.writeLevelRecord();
                        this.phase = 1;
                        this.nextScreen = 11;
                        this.requestState(7);
                    }
                }
            }
        } else {
            this.updateState();
        }

        // A jump continues in every mode except 4.
        if (this.gameMode != 4 && this.boost != 0) {
            this.updateSpeed();
        }

        this.extraSpriteBase = 6;
        this.counter = this.cursorX2;
        this.extraOffset = 0;
        int width = 129;
        // Descriptor 0 is used while turning, braking, at speed 8 or in the air, and 6 for
        // straight riding. Descriptor 12 is the stopped idle pose, and 18 the crash sprite.
        if (this.gameMode == 1 || this.gameMode == 0 || this.gameMode == 2) {
            // A jump in the timed part goes straight to queue 2 instead of the depth-sorted queue.
            if (this.paused && this.boost != 0) {
                width = 2;
            }

            if (this.speed > 0) {
                if (this.cameraY == -1 || this.speed == 8 || this.cursorX2 != this.lineCount || this.boost != 0) {
                    this.extraSpriteBase = 0;
                }

                if (this.cameraY != -1 || this.speed == 8) {
                    --this.animTimer;
                    if (this.animTimer <= 0) {
                        // Faster riding animates faster: speed 16 gives (28 >> 3) / 2 = 1, and
                        // speed 44 animates every frame.
                        this.animTimer = (44 - this.speed >> 3) / 2;
                        this.jumpHeight += 3;
                        if (this.jumpHeight >= 12) {
                            this.jumpHeight = 0;
                        }

                        ++this.blinkFrame;
                        if (this.blinkFrame >= 3) {
                            this.blinkFrame = 0;
                        }
                    }
                }

                this.extraOffset = this.jumpHeight + this.blinkFrame;
            } else {
                this.extraSpriteBase = 12;
                --this.animTimer;
                if (this.animTimer <= 0) {
                    this.animTimer = 6;
                    if (this.jumpHeight == 0) {
                        this.jumpHeight = 1;
                    } else {
                        this.jumpHeight = 0;
                    }
                }

                this.extraOffset = this.jumpHeight;
                this.counter = 0;
            }
        } else if (this.gameMode == 5 || this.gameMode == 3) {
            this.extraSpriteBase = 18;
            this.counter = this.carryingFrame;
            this.extraOffset = 0;
            width = 129;
        } else if (this.gameMode == 4) {
            this.extraSpriteBase = 0;
            this.counter = this.cursorX2;
            this.extraOffset = this.jumpHeight + this.blinkFrame;
            width = 129;
        }

        // The frame is the descriptor's pointer plus column × stride × 2 plus row × part count ×
        // 2.
        this.enqueueSprite(this.spriteData[this.extraSpriteBase + 2], (this.spriteData[this.extraSpriteBase + 0] << 8) + (this.spriteData[this.extraSpriteBase + 1] & 255) + this.counter * this.spriteData[this.extraSpriteBase + 3] * 2 + this.extraOffset * this.spriteData[this.extraSpriteBase + 2] * 2, this.cellCount, this.displayY, width);
    }

    private int dropDistance;

    /**
     * Next mapTable slot for general sprites, cycling through 15 to 49.
     */
    private int spriteCursor;

    /**
     * Next mapTable slot for the three reserved ids, cycling through 0 to 14.
     */
    private int shotCursor;

    /**
     * Jump physics: gravity grows by 3 per frame up to 20 and is taken from the vertical speed,
     * which then moves the height. On landing the held keys apply again, and while in the air the
     * draw position is raised by height / 16.
     */
    private void updateSpeed() {
        bonusIndex += 3;
        if (bonusIndex > 20)
            bonusIndex = 20;
        bonusTimer2 -= bonusIndex;
        boost += bonusTimer2;
        if (boost <= 0) {
            boost = 0;
            if (gameMode == 1) {
                bonus = deliveries;
                cameraY = cursorY;
            }
        }
        displayY += boost * 2 / 4 >> 3;
    }

    /**
     * Moves the shown counters each frame and gives extra lives.
     */
    private void updateCamera2() {
        // shownBonus moves toward bonusTotal by at most countStep per call and is clamped so it never
        // overshoots. updateState waits for the two to meet.
        if (shownBonus < bonusTotal) {
            shownBonus += countStep;
            if (shownBonus > bonusTotal)
                shownBonus = bonusTotal;
            gameOver = true;
            if (gameMode == 2 && frameCounter2 == 3 && bonusDelay > 0) {
                bonusDelay -= countStep;
                if (bonusDelay < 0)
                    bonusDelay = 0;
                hasNamed = true;
            }
        } else if (shownBonus > bonusTotal) {
            shownBonus -= countStep;
            if (shownBonus < bonusTotal)
                shownBonus = bonusTotal;
            gameOver = true;
        }
        // shownScore only rises toward score; it never counts down.
        if (shownScore < score) {
            shownScore += countStep;
            if (shownScore > score)
                shownScore = score;
            cameraDirty = true;
        }
        // bestScore keeps the highest score seen so far.
        if (score > bestScore) {
            bestScore = score;
            if (!freezeInput) {
                freezeInput = true;
            }
        }
        // An extra life is earned each time score passes nextLifeScore, and the threshold
        // then moves up by lifeScoreStep. The life count in checksumBuf[0] stops at 99.
        if (score >= nextLifeScore && (!dimmed || levelData[4 + levelData[3] * 81] != 6) && checksumBuf[0] < 99) {
            nextLifeScore += lifeScoreStep;
            checksumBuf[0]++;
            redrawBonus = true;
        }
    }

    /**
     * During the timer, time drops by 20 × (difficulty + 1) per frame; for example, 5000 lasts 250
     * frames at difficulty 0. At 0 the round ends.
     */
    private void drainFuel() {
        if (paused && !dimmed) {
            bonusDelay -= 20 * (levelData[3] + 1);
            hasNamed = true;
            if (bonusDelay <= 0) {
                bonusDelay = 0;
                finishRound();
            }
        }
    }

    /**
     * Reached at the course end. It stops vibration and music, replaces the objects of types 233,
     * 235 to 247 with effects of the next type, and starts end stage 0 after 34 frames.
     */
    private void resetLevel() {
        stopVibration();
        jumpHeight = 0;
        animTimer = 3 * 2;
        if (levelData[0] == 1) {
            resetPending();
        }
        for (int cell = 233; cell <= 247; cell += 2) {
            clearHitsAt(cell, cell + 1, -1);
        }
        gameMode = 2;
        frameCounter2 = 0;
        levelIndex = 17 * 2;
        dimmed = true;
    }

    /**
     * Stage machine run on frameCounter2. Each stage waits for the shownBonus count to settle, then
     * lets levelIndex run down as a delay before it moves on.
     */
    private void updateState() {
        if (frameCounter2 == 1) {
            if (shownBonus == bonusTotal) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 2;
                    levelIndex = 1;
                    finishing = false;
                    fadeIn = true;
                    if (shownBonus > 0) {
                        addScore(shownBonus);
                        bonusTotal = 0;
                        levelIndex = 13;
                    }
                }
            }
        } else if (frameCounter2 == 0) {
            if (shownBonus == bonusTotal) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 3;
                    levelIndex = 6;
                    addBonus(bonusDelay);
                    requestState(5);
                }
            }
        } else if (frameCounter2 == 3) {
            if (shownBonus == bonusTotal) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 2;
                    levelIndex = 13;
                    finishing = false;
                    fadeIn = true;
                    addScore(shownBonus);
                    bonusTotal = 0;
                }
            }
        } else if (frameCounter2 == 2) {
            if (shownBonus == 0) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 5;
                    // Only day 6 pays for lives: each life left is worth 3000 × (difficulty + 1),
                    // one per 13-frame step, through stage 4.
                    if (levelData[4 + levelData[3] * 81] == 6) {
                        checksumBuf[0]--;
                        if (checksumBuf[0] >= 0) {
                            redrawBonus = true;
                            frameCounter2 = 4;
                            levelIndex = 13;
                            shownBonus = 3000 * (levelData[3] + 1);
                            addScore(shownBonus);
                            bonusTotal = 0;
                        } else {
                            checksumBuf[0] = 0;
                        }
                    }
                }
            }
        } else if (frameCounter2 == 4) {
            if (shownBonus == 0) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 5;
                    checksumBuf[0]--;
                    if (checksumBuf[0] >= 0) {
                        redrawBonus = true;
                        frameCounter2 = 4;
                        levelIndex = 13;
                        shownBonus = 3000 * (levelData[3] + 1);
                        addScore(shownBonus);
                        bonusTotal = 0;
                    } else {
                        checksumBuf[0] = 0;
                    }
                }
            }
        } else if (frameCounter2 == 5) {
            phase = 1;
            // Ten or more counted houses, except on the first day of difficulty 0, ends the run on
            // screen 11 with track 1. Otherwise the end-of-day tally starts.
            if (countTiles(4) >= 10 && (levelData[3] != 0 || levelData[4 + levelData[3] * 81] != 0)) {
                writeInt(checksumBuf, 2, shownScore);
                nextScreen = 11;
                requestState(1);
            } else {
                cursorPos = 1;
                resetRound();
                nextScreen = 10;
            }
        }
    }

    /**
     * Counts, among the first 23 counted houses, those whose byte at slot is 3, 4 or 5; slot 3 is
     * the saved state and 4 the current one.
     */
    private int countTiles(int slot) {
        int entryIndex = levelData[3] * 2 * 31;
        int cellIndex = 0;
        int count = 0;
        for (int row = 0; row < 23; row++) {
            if (routeData[entryIndex + 1] != 3 && routeData[entryIndex + 1] != -1) {
                if (columnTable[cellIndex + slot] == 3 || columnTable[cellIndex + slot] == 4 || columnTable[cellIndex + slot] == 5) {
                    count++;
                }
            }
            entryIndex += 2;
            cellIndex += 11;
        }
        return count;
    }

    /**
     * Ends riding after a crash or timeout. On the route a life is lost unless flags[0] is set,
     * and mode 5 runs. In the timed part mode 3 runs, or 4 when time ran out, from end stage 1.
     * Modes 5 and 3 also vibrate for 5 frames.
     */
    private void finishRound() {
        if (gameMode == 1) {
            deliveries = 0;
            bonus = 0;
            cursorY = 0;
            cameraY = 0;
            speed = 0;
            if (autoFire) {
                if (flags[0] == 0) {
                    checksumBuf[0]--;
                }
                gameMode = 5;
            } else {
                gameMode = 3;
                if (bonusDelay == 0) {
                    gameMode = 4;
                }
                frameCounter2 = 1;
                dimmed = true;
            }
            levelIndex = 35;
            if (levelData[0] == 1) {
                resetPending();
            }
            if (gameMode == 5 || gameMode == 3) {
                bonusTimer3 = 2 * 2 + 1;
            }
        }
    }

    /**
     * Starts a bump when none is running. Past x 3232, which is 404 pixels, the rider turns to
     * heading 5; elsewhere it turns to the levelSteps heading for the current one.
     */
    private void updateSpawn() {
        if (bonusCount == 0) {
            if (positionX > 3232) {
                dropRate = 5;
                bonusCount = 1;
            } else {
                dropRate = levelSteps[cursorX2];
                bonusCount = 3;
            }
        }
    }

    private void resetBoost() {
        bonusIndex = 0;
        // Restarts at 90% of speed, so 200 becomes 180.
        bonusTimer2 = speed * 90 / 100;
        // bonusIndex 0 resets gravity, and a height of 1 marks the rider as in the air.
        boost = 1;
    }

    /**
     * Spawns a layout object. Its sprite list is drawn into the strips, so it becomes part of the
     * background, and type 0 records where it was drawn. If the script has a flag byte, it is also
     * registered in cellTable for per-frame checks. Type-20 objects are only registered. Returns
     * the slot offset, or -1 when full.
     */
    private int spawnEffect(int type, int x, int y, int shade, int index, int value) {
        short offset = readShort(behaviorScript, type << 1);
        if (flagData[type] != 20) {
            int pos = offset + behaviorScript[offset + 1];
            int spare1 = 0;
            int spare2 = 0;
            byte cmd = behaviorScript[pos++];
            if (cmd != -1) {
                int baseX = x * 4;
                int baseY = y * 4;
                for (; cmd != -1; cmd = behaviorScript[pos++]) {
                    int py = baseY + behaviorScript[pos++];
                    int px = baseX + behaviorScript[pos++];
                    int sh = behaviorScript[pos++];
                    if (sh == -1) {
                        sh = shade;
                    }
                    drawSurface(cmd * 6, sh, 0, px, py);
                    if (type == 0) {
                        int rec = index * 11;
                        writeShort(columnTable, rec + 5, px);
                        writeShort(columnTable, rec + 7, py);
                        writeShort(columnTable, rec + 9, value);
                    }
                }
            }
            if (behaviorScript[offset + 0] != 0) {
                // Tries each of the 90 ordinary slots once, starting from the rotating cursor.
                for (int i = 89; i >= 0; i--) {
                    int slot = crashCount++ * 9;
                    if (crashCount == 110) {
                        crashCount = 20;
                    }
                    if (cellTable[slot + 0] == 0) {
                        cellTable[slot + 0] = 1;
                        cellTable[slot + 1] = (short) type;
                        cellTable[slot + 2] = (short) offset;
                        cellTable[slot + 3] = (short) x;
                        cellTable[slot + 4] = (short) y;
                        cellTable[slot + 5] = (short) shade;
                        cellTable[slot + 6] = (short) index;
                        cellTable[slot + 7] = (short) value;
                        cellTable[slot + 8] = lookupCode(type, index);
                        return slot;
                    }
                }
            }
        } else {
            for (int i = 19; i >= 0; i--) {
                int slot = cheatFlags++ * 9;
                if (cheatFlags == 20) {
                    cheatFlags = 0;
                }
                if (cellTable[slot + 0] == 0) {
                    cellTable[slot + 0] = 1;
                    cellTable[slot + 1] = (short) type;
                    cellTable[slot + 2] = (short) offset;
                    cellTable[slot + 3] = (short) x;
                    cellTable[slot + 4] = (short) y;
                    cellTable[slot + 5] = (short) shade;
                    cellTable[slot + 6] = (short) index;
                    cellTable[slot + 7] = (short) value;
                    cellTable[slot + 8] = -1;
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Per difficulty, the byte at the segment index points to a count and a list of (type, code)
     * pairs. Returns the code for type, or -1.
     */
    private short lookupCode(int type, int index) {
        int base = codeOffsets[levelData[3]];
        int pos = (codeTable[base + index] & 0xff);
        if (pos != 0) {
            for (int count = codeTable[base + pos++]; count > 0; count--) {
                if ((codeTable[base + pos + 0] & 0xff) == type) {
                    return (short) (codeTable[base + pos + 1] & 0xff);
                }
                pos += 2;
            }
        }
        return -1;
    }

    /**
     * Draws a sprite into the background strips, unless y is already 12 or more pixels behind the
     * scroll. Each part is cut into 8-pixel bands, and each band goes to its own strip, so a tall
     * part spans several strips.
     */
    private void drawSurface(int spriteIndex, int col, int row, int x, int y) {
        if (y > frameCounter - 12) {
            int band = y / 4 / 4 + 1;
            int tileX = x * 2 / 4;
            int tileY = y * 2 / 4;
            int startCol = tileX + (tileY % 8 - 0);
            int startRow = 8 - tileY % 8;
            int ptr = (spriteData[spriteIndex + 0] << 8) + (spriteData[spriteIndex + 1] & 0xff) + col * spriteData[spriteIndex + 3] * 2 + row * spriteData[spriteIndex + 2] * 2;
            for (int part = spriteData[spriteIndex + 2] - 1; part >= 0; part--) {
                int partOff = (spriteData[ptr++] << 8) + (spriteData[ptr++] & 0xff);
                int left = startCol + spriteData[partOff++];
                int top = startRow + spriteData[partOff++];
                int right = left + spriteData[partOff++];
                int bottom = top + spriteData[partOff++];
                if (right <= left || bottom <= top) {
                    continue;
                }
                int srcX = startCol + ((spriteData[partOff++] << 8) + (spriteData[partOff++] & 0xff));
                int srcY = startRow + ((spriteData[partOff++] << 8) + (spriteData[partOff++] & 0xff));
                int rowBand = bottom / 8;
                // each 8-pixel band is drawn into its own layer image
                for (int r = ((bottom & -8) - (top & -8)) / 8; r >= 0; r--) {
                    int layer = (band - rowBand) % 18;
                    graphics = tileImages[layer].getGraphics();
                    int shift = rowBand * 8;
                    graphics.setClip(left + shift, top - shift, right - left, bottom - top);
                    graphics.drawImage(spriteSheet, srcX + shift, srcY - shift, 20);
                    rowBand--;
                }
            }
        }
    }

    /**
     * Draws a type's sprite list into the strips without registering it; used for draw-only layout
     * entries.
     */
    private void drawTiles(int type, int x, int y, int shade) {
        short offset = readShort(behaviorScript, type << 1);
        int pos = offset + behaviorScript[offset + 1];
        byte cmd = behaviorScript[pos++];
        if (cmd != -1) {
            int baseX = x * 4;
            int baseY = y * 4;
            for (; cmd != -1; cmd = behaviorScript[pos++]) {
                int py = baseY + behaviorScript[pos++];
                int px = baseX + behaviorScript[pos++];
                int sh = behaviorScript[pos++];
                if (sh == -1) {
                    sh = shade;
                }
                drawSurface(cmd * 6, sh, 0, px, py);
            }
        }
    }

    /**
     * Starts a moving sprite from the 7-byte codeTable record at spriteId. Ids 0, 847 and 707 use
     * slots 0 to 14, which the hit loops scan, and other ids use 15 to 49. The velocity comes from
     * the angle and the record's speed byte. Returns the slot offset or -1.
     */
    private int addSprite(int spriteId, int x, int y, int angle, int extra, int entity) {
        if (spriteId != 0 && spriteId != 847 && spriteId != 707) {
            for (int i = 34; i >= 0; i--) {
                int slot = spriteCursor++ * 11;
                if (spriteCursor == 50) {
                    spriteCursor = 15;
                }
                if (mapTable[slot + 0] == -1) {
                    mapTable[slot + 1] = (short) spriteId;
                    mapTable[slot + 10] = (short) entity;
                    mapTable[slot + 0] = (short) codeTable[spriteId + 0];
                    mapTable[slot + 2] = (short) (codeTable[spriteId + 2] * 6);
                    mapTable[slot + 3] = (short) extra;
                    mapTable[slot + 4] = readShort(codeTable, spriteId + 5);
                    mapTable[slot + 5] = (short) (codeTable[spriteId + 4] + 1);
                    mapTable[slot + 6] = (short) x;
                    mapTable[slot + 7] = (short) y;
                    mapTable[slot + 8] = (short) sineScale(angle, codeTable[spriteId + 1]);
                    mapTable[slot + 9] = (short) cosScale(angle, codeTable[spriteId + 1]);
                    return slot;
                }
            }
        } else {
            for (int i = 14; i >= 0; i--) {
                int slot = shotCursor++ * 11;
                if (shotCursor == 15) {
                    shotCursor = 0;
                }
                if (mapTable[slot + 0] == -1) {
                    mapTable[slot + 1] = (short) spriteId;
                    mapTable[slot + 10] = (short) entity;
                    mapTable[slot + 0] = (short) codeTable[spriteId + 0];
                    mapTable[slot + 2] = (short) (codeTable[spriteId + 2] * 6);
                    mapTable[slot + 3] = (short) extra;
                    mapTable[slot + 4] = readShort(codeTable, spriteId + 5);
                    mapTable[slot + 5] = (short) (codeTable[spriteId + 4] + 1);
                    mapTable[slot + 6] = (short) x;
                    mapTable[slot + 7] = (short) y;
                    mapTable[slot + 8] = (short) sineScale(angle, codeTable[spriteId + 1]);
                    mapTable[slot + 9] = (short) cosScale(angle, codeTable[spriteId + 1]);
                    // These two ids also take on half the rider's movement plus 8 in y, so they
                    // leave in the riding direction.
                    if (spriteId == 0 || spriteId == 847) {
                        mapTable[slot + 8] += jumpPower >> 1;
                        mapTable[slot + 9] += (climbStep >> 1) + 8;
                    }
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Acts on a crash found this frame: it draws crash sprite 35 with frame 2 or 3 at the rider,
     * or at hitY, and ends the round.
     */
    private void fireShot() {
        if (bonusPoints != -1) {
            int y = playerY + frameCounter + 8 << 3;
            if (hitY != -1)
                y = hitY;
            addSprite(35, playerX + cameraOffsetY - playerY << 3, y, 0, bonusPoints, -1);
            carryingFrame = 0;
            finishRound();
        }
    }

    /**
     * Checks the type-20 objects in slots 0 to 19 against the thrown sprites in mapTable slots 0
     * to 14. With flag 0x80 the box is slanted: its x range moves with y. A hit removes the sprite
     * and its script, and adds effect 227 when the box byte has 0x20.
     */
    private void updateEffects() {
        int base = 0;
        for (int i = 19; i >= 0; i--) {
            if (cellTable[base + 0] == 1) {
                int dx = cellTable[base + 4] * 4 - frameCounter;
                int dy = cellTable[base + 3] * 4 - cameraOffsetY + dx;
                short offset = cellTable[base + 2];
                byte flagByte = behaviorScript[offset + 0];
                int spare1 = 0;
                int spare2 = 0;
                int spare3 = 0;
                int spare4 = 0;
                if ((flagByte & 0x40) != 0) {
                    int ptr = offset + behaviorScript[offset + 4];
                    byte offX = behaviorScript[ptr++];
                    byte offY = behaviorScript[ptr++];
                    int height = behaviorScript[ptr++] & 0xff;
                    byte width = behaviorScript[ptr++];
                    int top = dy + offY;
                    int left = dx + offX;
                    int bottom = top + height;
                    int right = left + width;
                    int slot = 0;
                    int hit = 0;
                    if ((flagByte & 0x80) != 0) {
                        for (int j = 14; j >= 0; j--) {
                            if (mapTable[slot + 0] > -1 && (mapTable[slot + 1] == 0 || mapTable[slot + 1] == 847)) {
                                int sx = (mapTable[slot + 7] >> 3 & 0x1fff) - frameCounter;
                                int sy = (mapTable[slot + 6] >> 3) - cameraOffsetY + sx;
                                if (sy >= top && sy <= bottom) {
                                    if (sx >= left + (sy - dy) && sx <= right + (sy - dy)) {
                                        entityTable[mapTable[slot + 10] + 0] = -1;
                                        mapTable[slot + 0] = -1;
                                        hit = 1;
                                        break;
                                    }
                                }
                            }
                            slot += 11;
                        }
                    } else {
                        for (int j = 14; j >= 0; j--) {
                            if (mapTable[slot + 0] > -1 && (mapTable[slot + 1] == 0 || mapTable[slot + 1] == 847)) {
                                int sx = (mapTable[slot + 7] >> 3 & 0x1fff) - frameCounter;
                                int sy = (mapTable[slot + 6] >> 3) - cameraOffsetY + sx;
                                if (sy >= top && sy <= bottom) {
                                    if (sx >= left && sx <= right) {
                                        entityTable[mapTable[slot + 10] + 0] = -1;
                                        mapTable[slot + 0] = -1;
                                        hit = 1;
                                        break;
                                    }
                                }
                            }
                            slot += 11;
                        }
                    }
                    if (hit == 1 && (behaviorScript[ptr++] & 0x20) != 0) {
                        addEffect(227, mapTable[slot + 6] + 32, mapTable[slot + 7]);
                    }
                }
                // The slot is freed once the object is more than 16 pixels behind the scroll.
                if (dx < -16)
                    cellTable[base + 0] = 0;
            }
            base += 9;
        }
    }

    /**
     * Queues a moving sprite; the record's palette byte is the queue number. A sprite owned by a
     * script takes that script's left clip. Types 112 and 511 are drawn as two halves, 16 pixels
     * left and right. Types 7, 42, 455 and 462 switch to queue 0 or 2 when within 16 pixels of the
     * rider, depending on which side it is on.
     */
    private void drawSprite(int slot, int x, int y) {
        short type = mapTable[slot + 1];
        short spriteOff = mapTable[slot + 2];
        short frame = mapTable[slot + 3];
        byte variant = codeTable[mapTable[slot + 4]];
        int palette = codeTable[type + 3] & 0xff;
        if (mapTable[slot + 10] == -1) {
            enqueueSprite(spriteData[spriteOff + 2], (spriteData[spriteOff + 0] << 8) + (spriteData[spriteOff + 1] & 0xff) + frame * spriteData[spriteOff + 3] * 2 + variant * spriteData[spriteOff + 2] * 2, x, y, palette);
        } else {
            clipX = entityTable[mapTable[slot + 10] + 10];
            if (type == 112 || type == 511) {
                enqueueSprite(
                        spriteData[spriteOff + 2],
                        (spriteData[spriteOff + 0] << 8) + (spriteData[spriteOff + 1] & 0xff) + 0 * spriteData[spriteOff + 3] * 2 + 0 * spriteData[spriteOff + 2] * 2,
                        x - 16,
                        y,
                        palette);
                enqueueSprite(
                        spriteData[spriteOff + 2],
                        (spriteData[spriteOff + 0] << 8) + (spriteData[spriteOff + 1] & 0xff) + 0 * spriteData[spriteOff + 3] * 2 + 1 * spriteData[spriteOff + 2] * 2,
                        x + 16,
                        y,
                        palette);
            } else if (type == 7 || type == 42 || type == 455 || type == 462) {
                if (Math.abs(cellCount - x) < 16 && Math.abs(displayY - y) < 16) {
                    palette = 0;
                    if (displayY - cellCount >= y - x) {
                        palette = 2;
                    }
                }
                enqueueSprite(spriteData[spriteOff + 2], (spriteData[spriteOff + 0] << 8) + (spriteData[spriteOff + 1] & 0xff) + frame * spriteData[spriteOff + 3] * 2 + variant * spriteData[spriteOff + 2] * 2, x, y, palette);
            } else {
                enqueueSprite(spriteData[spriteOff + 2], (spriteData[spriteOff + 0] << 8) + (spriteData[spriteOff + 1] & 0xff) + frame * spriteData[spriteOff + 3] * 2 + variant * spriteData[spriteOff + 2] * 2, x, y, palette);
            }
            clipX = 0;
        }
    }

    /**
     * Starts a script in the next free entityTable slot. Fields: 0 wait, 1 script pointer, 2
     * direction, 3 speed percent, 4 and 5 x and y, 6 type, 7 and 8 view margins, 9 frame ticks, 10
     * clip, 11 loop count, 12 to 15 danger and victim boxes with their effects, 16 sprite slot, 17
     * trigger flag. Returns -1 when no slot is free.
     */
    private int addEffect(int type, int x, int y) {
        for (int i = 34; i >= 0; i--) {
            int slot = fxCursor++ * 18;
            if (fxCursor == 35) {
                fxCursor = 0;
            }
            if (entityTable[slot + 0] == -1) {
                entityTable[slot + 1] = (short) ((entityData[type << 1] << 8) + (entityData[(type << 1) + 1] & 0xff));
                // a leading 254 marks an effect that only spawns with the given percent chance
                if ((entityData[entityTable[slot + 1]] & 0xff) == 254) {
                    entityTable[slot + 1]++;
                    // For example, a chance byte of 30 lets the script run when (random & 0xff) %
                    // 100 is below 30, which is 30 times in 100.
                    if (entityData[entityTable[slot + 1]++] <= (random.nextInt() & 0xff) % 100) {
                        return -1;
                    }
                }
                entityTable[slot + 0] = 1;
                entityTable[slot + 6] = (short) type;
                entityTable[slot + 2] = 8;
                entityTable[slot + 4] = (short) x;
                entityTable[slot + 5] = (short) y;
                entityTable[slot + 3] = 100;
                entityTable[slot + 7] = 32;
                entityTable[slot + 8] = 32;
                entityTable[slot + 9] = -1;
                entityTable[slot + 10] = 0;
                entityTable[slot + 12] = -1;
                entityTable[slot + 13] = 255;
                entityTable[slot + 14] = -1;
                entityTable[slot + 15] = 255;
                entityTable[slot + 16] = -1;
                entityTable[slot + 17] = 0;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Removes every script of the type, along with its sprite, and starts effectType where each
     * sprite was.
     */
    private void clearHitsAt(int type, int effectType, int subKind) {
        for (int slot = findHit(type, subKind); slot != -1; slot = findHit(type, subKind)) {
            removeSprite(entityTable[slot + 16]);
            addEffect(effectType, mapTable[entityTable[slot + 16] + 6], mapTable[entityTable[slot + 16] + 7]);
        }
    }

    /**
     * First active script of the type; when subKind is not -1, its y (field 5) must equal subKind
     * too. Returns the record offset or -1.
     */
    private int findHit(int type, int subKind) {
        int base = 0;
        for (int i = 34; i >= 0; i--) {
            if (entityTable[base + 0] != -1) {
                if (subKind != -1) {
                    if (entityTable[base + 6] == type && entityTable[base + 5] == subKind) {
                        return base;
                    }
                } else if (entityTable[base + 6] == type) {
                    return base;
                }
            }
            base += 18;
        }
        return -1;
    }

    private void removeSprite(int slot) {
        if (mapTable[slot + 10] != -1)
            entityTable[mapTable[slot + 10] + 0] = -1;
        mapTable[slot + 0] = -1;
    }

    /**
     * A slot above threshold, the slot updateSprites is handling, gets -2. updateSprites then
     * draws it once more later in the same pass and frees it, so it does not vanish a frame early.
     */
    private void markSpriteDead(int slot, int threshold) {
        if (mapTable[slot + 10] != -1)
            entityTable[mapTable[slot + 10] + 0] = -1;
        if (slot > threshold)
            mapTable[slot + 0] = -2;
        else
            mapTable[slot + 0] = -1;
    }

    /**
     * Ends every script of the type, freeing their sprites in the same way.
     */
    private void killByType(int type, int threshold) {
        int base = 0;
        for (int i = 34; i >= 0; i--) {
            if (entityTable[base + 0] != -1) {
                if (entityTable[base + 6] == type) {
                    expireSprite(base, threshold);
                }
            }
            base += 18;
        }
    }

    private void killHit(int type, int subKind, int threshold) {
        int index = findHit(type, subKind);
        if (index != -1) {
            expireSprite(index, threshold);
        }
    }

    /**
     * Ends the sprites of scripts of the given type whose y lies from the entity's sprite y up to
     * range beyond it, starting effectType at each.
     */
    private void checkCollision(int entity, int type, int range, int effectType, int threshold) {
        short baseY = mapTable[entityTable[entity + 16] + 7];
        int limitY = baseY + range;
        int base = 0;
        for (int i = 34; i >= 0; i--) {
            if (entityTable[base + 0] != -1) {
                if (entityTable[base + 6] == type) {
                    short hitSlot = entityTable[base + 16];
                    if (mapTable[hitSlot + 7] <= limitY) {
                        if (mapTable[hitSlot + 7] >= baseY) {
                            markSpriteDead(hitSlot, threshold);
                            addEffect(effectType, mapTable[hitSlot + 6], mapTable[hitSlot + 7]);
                        }
                    }
                }
            }
            base += 18;
        }
    }

    private void killAllHits(int type, int effectType, int subKind, int threshold) {
        for (int slot = findHit(type, subKind); slot != -1; slot = findHit(type, subKind)) {
            markSpriteDead(entityTable[slot + 16], threshold);
            addEffect(effectType, mapTable[entityTable[slot + 16] + 6], mapTable[entityTable[slot + 16] + 7]);
        }
    }

    /**
     * Ends a script, marking its sprite for freeing in the way markSpriteDead does.
     */
    private void expireSprite(int slot, int threshold) {
        if (entityTable[slot + 16] != -1) {
            if (entityTable[slot + 16] > threshold)
                mapTable[entityTable[slot + 16] + 0] = -2;
            else
                mapTable[entityTable[slot + 16] + 0] = -1;
        }
        entityTable[slot + 0] = -1;
    }

    /**
     * Ends the partner script of hitType at the same y and starts effect where its sprite was.
     */
    private void dropItem(int hitType, int effect, int x, int y) {
        int hit = findHit(hitType, x);
        if (hit != -1) {
            markSpriteDead(entityTable[hit + 16], y);
            addEffect(effect, mapTable[entityTable[hit + 16] + 6], mapTable[entityTable[hit + 16] + 7]);
        }
    }

    /**
     * Runs when a linked object is destroyed. Types 13 and 14 take their partner at the same y,
     * and 127 and 148 end every 129 or 149. 122 ends 125 at its y. Any other type is looked up in
     * the 15 link records of (type, partner, y offset in eighths, effect).
     */
    private void drawEntityType(int entity, int y) {
        if (entityTable[entity + 6] == 13) {
            dropItem(14, 59, entityTable[entity + 5], y);
        } else if (entityTable[entity + 6] == 14) {
            dropItem(13, 58, entityTable[entity + 5], y);
        } else if (entityTable[entity + 6] == 127) {
            killByType(129, y);
        } else if (entityTable[entity + 6] == 148) {
            killByType(149, y);
        } else if (entityTable[entity + 6] == 122) {
            killHit(125, entityTable[entity + 5], y);
        } else {
            int codeIndex = mapFlags;
            int remaining = 14;
            while (remaining >= 0) {
                if ((codeTable[codeIndex + 0] & 255) == entityTable[entity + 6]) {
                    killHit(codeTable[codeIndex + 1] & 255,
                            entityTable[entity + 5] - (codeTable[codeIndex + 2] << 3), y);
                    killAllHits(codeTable[codeIndex + 0] & 255, codeTable[codeIndex + 3] & 255,
                            entityTable[entity + 5], y);
                    return;
                }
                codeIndex += 4;
                remaining -= 1;
            }
        }
    }

    /**
     * Type 24 with its trigger set, or type 66, knocks out types 18 and 19 within 224 units ahead,
     * with effect 82.
     */
    private void applyTileRule(int entity, int y) {
        if (entityTable[entity + 6] == 24 && entityTable[entity + 17] == 1 || entityTable[entity + 6] == 66) {
            checkCollision(entity, 18, 224, 82, y);
            checkCollision(entity, 19, 224, 82, y);
        }
    }

    // Appends a three-byte record to one of the two lists kept in the checksum buffer,
    // chosen by the flags of the given kind; each list holds at most 90 records.
    private void appendRecord(int cellIndex, int flagIndex) {
        // The 0x40 list is applied once on the next day and then cleared; the 0x20 list is applied
        // on every later day. Each record holds a columnHeights index and the new byte.
        if (cellIndex != -1) {
            if ((flagData[flagIndex] & 0x40) != 0) {
                int count = readShort(checksumBuf, 22);
                if (count < 90) {
                    int offset = count++ * 3;
                    writeShort(checksumBuf, 22, count);
                    writeShort(checksumBuf, 294 + offset, cellIndex);
                    checksumBuf[296 + offset] = (byte) flagIndex;
                }
            } else if ((flagData[flagIndex] & 0x20) != 0) {
                int count = readShort(checksumBuf, 20);
                if (count < 90) {
                    int offset = count++ * 3;
                    writeShort(checksumBuf, 20, count);
                    writeShort(checksumBuf, 24 + offset, cellIndex);
                    checksumBuf[26 + offset] = (byte) flagIndex;
                }
            }
        }
    }

    private void resetQueues() {
        for (int queueIndex = 0; queueIndex < 5; queueIndex++) {
            this.outputCounts[queueIndex] = 0;
        }
        this.frameX = 0;
        this.objectX = 0;
        // Set high so the first deferred sprite sets the real lowest y.
        this.fallTimer = Integer.MAX_VALUE;
        this.maxQueueY = 0;
        this.clipX = 0;
    }

    // Writes sprite entries into one of the five draw queues; queue 129 is held back
    // and replayed by flushQueue from the highest y down.
    private void enqueueSprite(int count, int src, int x, int y, int queue) {
        // Queue 129 becomes queue 1 when it is replayed.
        if ((queue & 128) == 0) {
            short limit = this.queueLimits[(queue * 2) + 1];
            int dst = this.queueLimits[queue * 2] + (this.outputCounts[queue] * 4);
            // Screen y grows downward, so world y is flipped against the 138-pixel bottom of the
            // play area.
            int rowY = 138 - y;
            int n = 0;
            while (n < count && this.outputCounts[queue] < limit) {
                this.outputCounts[queue] = (short) (this.outputCounts[queue] + 1);
                int xDst = dst + 1;
                this.spriteData2[dst] = (short) ((this.spriteData[src] << 8) + (this.spriteData[src + 1] & 255));
                int yDst = xDst + 1;
                this.spriteData2[xDst] = (short) x;
                int clipDst = yDst + 1;
                this.spriteData2[yDst] = (short) rowY;
                dst = clipDst + 1;
                this.spriteData2[clipDst] = (short) this.clipX;
                src += 2;
                n++;
            }
        } else if ((queue & 255) == 129 && this.frameX < 40) {
            this.frameX++;
            short[] countTable = this.objectTable;
            int countSlot = this.objectX;
            this.objectX = countSlot + 1;
            countTable[countSlot] = (short) count;
            short[] srcTable = this.objectTable;
            int srcSlot = this.objectX;
            this.objectX = srcSlot + 1;
            srcTable[srcSlot] = (short) src;
            short[] xTable = this.objectTable;
            int xSlot = this.objectX;
            this.objectX = xSlot + 1;
            xTable[xSlot] = (short) x;
            short[] yTable = this.objectTable;
            int ySlot = this.objectX;
            this.objectX = ySlot + 1;
            yTable[ySlot] = (short) y;
            short[] clipTable = this.objectTable;
            int clipSlot = this.objectX;
            this.objectX = clipSlot + 1;
            clipTable[clipSlot] = (short) this.clipX;
            short[] queueTable = this.objectTable;
            int queueSlot = this.objectX;
            this.objectX = queueSlot + 1;
            queueTable[queueSlot] = (short) (queue & -129 & 255);
            if (y < this.fallTimer) {
                this.fallTimer = y;
            }
            if (y > this.maxQueueY) {
                this.maxQueueY = y;
            }
        }
    }

    /**
     * Replays deferred sprites into queue 1 from the highest y down. Those with larger y are drawn
     * first and end up behind. A replayed entry gets a y below the lowest, so it never matches
     * again. The loop returns as soon as every entry has been replayed.
     */
    private void flushQueue() {
        if (this.frameX > 0) {
            int remaining = this.frameX;
            int y = this.maxQueueY;
            while (y >= this.fallTimer) {
                int nextY = this.fallTimer;
                int k = 0;
                while (k < this.frameX) {
                    int base = k * 6;
                    if (this.objectTable[base + 3] == y) {
                        this.clipX = this.objectTable[base + 4];
                        enqueueSprite(this.objectTable[base + 0], this.objectTable[base + 1],
                                this.objectTable[base + 2], this.objectTable[base + 3], this.objectTable[base + 5]);
                        this.objectTable[base + 3] = (short) (this.fallTimer - 1);
                        remaining--;
                        if (remaining == 0) {
                            return;
                        }
                    } else if (this.objectTable[base + 3] > nextY) {
                        nextY = this.objectTable[base + 3];
                    }
                    k++;
                }
                y = nextY;
            }
        }
    }

    // pairA holds a signed 4-bit x and y offset, pairB the width and height in tiles.
    private void drawNibblePair(int baseX, int baseY, int pairA, int pairB, int mode) {
        int offsetX = (pairA >> 4) & 15;
        if ((offsetX & 8) != 0) {
            offsetX |= -16;
        }
        int drawX = baseX + offsetX;
        int offsetY = pairA & 15;
        if ((offsetY & 8) != 0) {
            offsetY |= -16;
        }
        drawTiles(drawX, baseY + offsetY, (pairB >> 4) & 15, pairB & 15, mode);
    }

    /**
     * Mode 2 draws w passes, each 1 tile wide and starting one column further along.
     */
    private void drawTiles(int x, int y, int w, int h, int mode) {
        if (w > 0 && h > 0) {
            if (mode != 2) {
                paintTiles(x, y, w, h, mode);
                return;
            }
            int col = 0;
            while (col < w) {
                paintTiles(x, y, 1, h, mode);
                y++;
                col++;
            }
        }
    }

    /**
     * Frees registered objects (slots 20 and up) of the given segment whose flag kind matches
     * kind.
     */
    private void clearMatchingEntities(int kind, int type) {
        int cell = 180;
        int n = 89;
        while (n >= 0) {
            if (this.cellTable[cell + 0] == 1 && this.cellTable[cell + 6] == type
                    && (this.flagData[this.cellTable[cell + 1]] & 31) == kind) {
                this.cellTable[cell + 0] = 0;
            }
            cell += 9;
            n--;
        }
    }

    /**
     * Replaces every registered object of the given type in the segment with type effect, and
     * writes effect into the layout entry's tile byte, so the change lasts if the column is
     * spawned again.
     */
    private void removeMatchingEntities(int type, int effect, int code) {
        int cell = 180;
        int n = 89;
        while (n >= 0) {
            if (this.cellTable[cell + 0] == 1 && this.cellTable[cell + 6] == code
                    && this.cellTable[cell + 1] == type) {
                spawnEffect(effect, this.cellTable[cell + 3], this.cellTable[cell + 4], this.cellTable[cell + 5],
                        code, -1);
                this.cellTable[cell + 0] = 0;
                this.columnHeights[this.cellTable[cell + 7]] = (byte) effect;
            }
            cell += 9;
            n--;
        }
    }

    // Runs the touch and hit checks of every active cell and queues its sprites.
    private void updateEntities() {
        this.bonusPoints = -1;
        this.hitY = -1;
        int px = this.playerX + this.bounceTable[this.cursorX2 << 1];
        int py = this.playerY - this.bounceTable[(this.cursorX2 << 1) + 1];
        byte level = this.levelData[3];
        int cell = 180;
        int n = 89;
        while (n >= 0) {
            if (this.cellTable[cell + 0] == 1) {
                int slot = this.cellTable[cell + 6] * 11;
                byte flags = this.flagData[this.cellTable[cell + 1]];
                int kind = flags & 31;
                short cellX = this.cellTable[cell + 3];
                short cellY = this.cellTable[cell + 4];
                int baseY1 = (cellY * 2) - this.cameraOffsetX;
                int baseX1 = ((cellY * 2) - this.cameraOffsetX) + ((cellX * 2) - this.cameraX);
                int offsetY = (cellY * 4) - this.frameCounter;
                int offsetX = ((cellX * 4) - this.cameraOffsetY) + offsetY;
                short script = this.cellTable[cell + 2];
                byte behavior = this.behaviorScript[script + 0];
                int rect = 0;
                int rect2 = 0;
                int rect3 = 0;
                int rect4 = 0;
                int hitType = 0;
                int specialHit = 0;
                int hit2 = 0;
                int skip = 0;
                int stop = 0;
                int overBoundary = 0;
                short entityType = 129;
                // Overlap box: while the rider is inside it, the object's sprites are queued to
                // cover the rider; a link code draws them every frame.
                if ((behavior & 1) != 0) {
                    int cursor = this.behaviorScript[script + 2] + script;
                    int top = this.behaviorScript[cursor] + offsetY;
                    cursor++;
                    int left = this.behaviorScript[cursor] + offsetX;
                    int right = left + this.behaviorScript[cursor + 1];
                    cursor += 2;
                    int bottom = top + this.behaviorScript[cursor];
                    if (this.cellTable[cell + 8] != -1) {
                        entityType = this.cellTable[cell + 8];
                        hit2 = 1;
                    }
                    if (this.playerX >= left && this.playerX <= right && this.playerY >= top && this.playerY <= bottom) {
                        skip = 1;
                    }
                }
                int undershoot = 0;
                int hasDescent = 0;
                // Touch box: checked only while riding on the ground, and only until a crash is
                // found this frame.
                if ((behavior & 16) != 0 && this.gameMode == 1 && this.boost == 0 && this.bonusPoints == -1) {
                    int cursor2 = this.behaviorScript[script + 3] + script;
                    byte offsetYPos = this.behaviorScript[cursor2];
                    int cursor3 = cursor2 + 1;
                    byte offsetXPos = this.behaviorScript[cursor3];
                    cursor3++;
                    int dist = this.behaviorScript[cursor3] & 255;
                    cursor3++;
                    byte offsetSize = this.behaviorScript[cursor3];
                    cursor3++;
                    int left2 = offsetX + offsetXPos;
                    int top2 = offsetY + offsetYPos;
                    int right2 = left2 + dist;
                    int bottom2 = top2 + offsetSize;
                    // A slanted box moves its x range with y; kind 23 widens by the attack tables,
                    // and kinds 27 and 28 do not widen.
                    if ((behavior & 32) != 0) {
                        if (kind == 23) {
                            left2 -= ((this.attackLeftScale[this.cursorX2] & 255) * this.jumpPower)
                                    / 100 >> 3;
                            right2 += ((this.attackRightScale[this.cursorX2] & 255) * (-this.jumpPower))
                                    / 100 >> 3;
                            if (py >= top2 && py <= bottom2 && px >= (left2 + (py - offsetY))
                                    && px <= (right2 + (py - offsetY))) {
                                undershoot = 1;
                            }
                            if (undershoot == 0 && this.cursorX2 == 0 && (this.playerY - 8) >= top2
                                    && (this.playerY - 8) <= bottom2
                                    && (this.playerX + 0) >= (left2 + ((this.playerY - 8) - offsetY))
                                    && (this.playerX + 0) <= (right2 + ((this.playerY - 8) - offsetY))) {
                                undershoot = 1;
                            }
                        } else {
                            if (kind != 27 && kind != 28) {
                                left2 -= (this.baseOffsetsA[this.cursorX2] * this.jumpPower) / 100 >> 3;
                                right2 += (this.baseOffsetsB[this.cursorX2] * (-this.jumpPower)) / 100 >> 3;
                                top2 -= (this.baseOffsetsC[this.cursorX2] * this.climbStep) / 100 >> 3;
                            }
                            if (py >= top2 && py <= bottom2 && px >= (left2 + (py - offsetY))
                                    && px <= (right2 + (py - offsetY))) {
                                undershoot = 1;
                                if (px > right2) {
                                    hasDescent = 1;
                                }
                            }
                            if (undershoot == 0 && this.paused
                                    && (this.behaviorScript[cursor3] & 130) == 130) {
                                int probeX = this.playerX + 0;
                                int probeY = this.playerY - 8;
                                if (probeY >= top2 && probeY <= bottom2 && probeX >= (left2 + (probeY - offsetY))
                                        && probeX <= (right2 + (probeY - offsetY))) {
                                    undershoot = 1;
                                }
                            }
                        }
                        // A rider right of the box stops the cover drawing, except at heading 0; a
                        // rider left of it is drawn in queue 2.
                        if (px > right2 + (py - offsetY)) {
                            if (this.cursorX2 != 0) {
                                stop = 1;
                            }
                        } else if (px < left2 + (py - offsetY)) {
                            overBoundary = 1;
                        }
                    } else if (kind == 26) {
                        top2 -= (this.crouchScale[this.cursorX2] * this.climbStep) / 100 >> 3;
                        if (px >= left2 && px <= right2 && py >= top2 && py <= bottom2) {
                            undershoot = 1;
                        }
                    } else {
                        if (kind != 27 && kind != 28) {
                            left2 -= (this.baseOffsetsA[this.cursorX2] * this.jumpPower) / 100 >> 3;
                            right2 += (this.baseOffsetsB[this.cursorX2] * (-this.jumpPower)) / 100 >> 3;
                            top2 -= (this.baseOffsetsC[this.cursorX2] * this.climbStep) / 100 >> 3;
                        }
                        if (px >= left2 && px <= right2 && py >= top2 && py <= bottom2) {
                            undershoot = 1;
                        }
                    }
                    if (undershoot == 1) {
                        // Flag 0x80 sets the house state to 4 once, and swaps its objects 1, 133
                        // and 2 for 216, 217 and 250.
                        if ((flags & 128) != 0) {
                            if (this.columnTable[slot + 4] != 4) {
                                this.columnTable[slot + 4] = 4;
                                removeMatchingEntities(1, 216, this.cellTable[cell + 6]);
                                removeMatchingEntities(133, 217, this.cellTable[cell + 6]);
                                removeMatchingEntities(2, 250, this.cellTable[cell + 6]);
                            }
                        } else if (kind == 15) {
                            clearMatchingEntities(16, this.cellTable[cell + 6]);
                        }
                        int cursor4 = cursor3 + 1;
                        byte action = this.behaviorScript[cursor3];
                        // Action 0x80 is a crash (frame 2, or 3 at the box centre), except that
                        // hasDescent on types other than 46 only bumps.
                        if ((action & 128) != 0) {
                            if (hasDescent != 0 && this.cellTable[cell + 1] != 46) {
                                updateSpawn();
                            } else {
                                this.bonusPoints = 2;
                                if ((action & 2) != 0) {
                                    this.bonusPoints = 3;
                                    this.hitY = ((((top2 + bottom2) >> 1) + this.frameCounter) << 3);
                                }
                            }
                        } else {
                            // Action 0x08 gives a combo bonus, repeated action & 7 times, negative
                            // on houses that are not code 3 when 0x10 is set. At difficulty 0 and
                            // combo step 2 it is (100 + 2 × 25) × 1 = 150. A new house restarts
                            // the combo on the route.
                            if ((action & 8) != 0) {
                                if (slot != this.columnCount && this.autoFire) {
                                    this.columnCount = slot;
                                    this.columnState = 0;
                                }
                                int sign = 1;
                                if ((action & 16) != 0 && this.columnTable[slot + 1] != 3) {
                                    sign *= -1;
                                }
                                for (int repeat = action & 7; repeat > 0; repeat--) {
                                    addBonus((100 + this.columnState * 25 * (level + 1)) * sign
                                            * (level + 1));
                                    if (this.columnState < 6) {
                                        this.columnState++;
                                    }
                                }
                            } else if ((action & 32) != 0) {
                                updateSpawn();
                            } else if ((action & 64) != 0) {
                                // The bonus needs speed of at least 28; after awarding it
                                // resetBoost is called.
                                if (this.speed >= 28) {
                                    int scoreStep = 3;
                                    if (this.autoFire) {
                                        addScore((200 * (level + 1)));
                                    } else {
                                        scoreStep = this.blockCount;
                                        addBonus((50 + this.blockCount * 50 * (level + 1)) * (level + 1));
                                        if (this.blockCount < 4) {
                                            this.blockCount++;
                                        }
                                    }
                                    addSprite(28, ((((left2 + right2) >> 1) + this.cameraOffsetY
                                            - ((top2 + bottom2) >> 1) + 8)
                                            << 3),
                                            ((((top2 + bottom2) >> 1) + this.frameCounter) - 4) << 3, 0,
                                            (scoreStep + (level * 5)), -1);
                                    resetBoost();
                                } else if (this.cellTable[cell + 1] == 96) {
                                    updateSpawn();
                                }
                            }
                            // Then the object may turn into newState: the background is patched,
                            // the new type is spawned and stored in the layout, and this cell is
                            // freed. A record byte that is not 255 adds a change record.
                            int newState = this.behaviorScript[cursor4] & 255;
                            cursor4++;
                            if (newState != 255) {
                                byte pairA = this.behaviorScript[cursor4];
                                cursor4++;
                                if (pairA != 0) {
                                    byte pairB = this.behaviorScript[cursor4];
                                    cursor4++;
                                    int mode = 0;
                                    if ((behavior & 32) != 0 && kind != 15) {
                                        mode = 1;
                                    }
                                    drawNibblePair(cellX, cellY, pairB, pairA, mode);
                                }
                                spawnEffect(newState, cellX, cellY, this.cellTable[cell + 5],
                                        this.cellTable[cell + 6], -1);
                                this.cellTable[cell + 0] = 0;
                                this.columnHeights[this.cellTable[cell + 7]] = (byte) newState;
                            }
                            int sfx = this.behaviorScript[cursor4] & 255;
                            cursor4++;
                            if (sfx != 255) {
                                appendRecord(this.cellTable[cell + 7], sfx);
                            }
                        }
                    }
                }
                // Hit box: the first thrown sprite inside it (for kind 21 also id 707) is removed
                // with its script.
                if ((behavior & 64) != 0) {
                    int cursor5 = this.behaviorScript[script + 4] + script;
                    byte offsetYPos2 = this.behaviorScript[cursor5];
                    int cursor6 = cursor5 + 1;
                    byte offsetXPos2 = this.behaviorScript[cursor6];
                    cursor6++;
                    byte offsetW = this.behaviorScript[cursor6];
                    cursor6++;
                    byte offsetH = this.behaviorScript[cursor6];
                    cursor6++;
                    int left3 = offsetX + offsetXPos2;
                    int top3 = offsetY + offsetYPos2;
                    int right3 = left3 + offsetW;
                    int bottom3 = top3 + offsetH;
                    int mapIdx = 0;
                    int killed = 0;
                    if ((behavior & 128) != 0) {
                        int n2 = 14;
                        while (n2 >= 0) {
                            if (this.mapTable[mapIdx + 0] > -1 && (this.mapTable[mapIdx + 1] == 0
                                    || this.mapTable[mapIdx + 1] == 847
                                    || this.mapTable[mapIdx + 1] == 707 && kind == 21)) {
                                int mapY = (this.mapTable[mapIdx + 7] >> 3 & 8191) - this.frameCounter;
                                int mapX = ((this.mapTable[mapIdx + 6] >> 3) - this.cameraOffsetY) + mapY;
                                if (mapX >= left3 && mapX <= right3 && mapY >= (top3 + (mapX - offsetX))
                                        && mapY <= (bottom3 + (mapX - offsetX))) {
                                    this.entityTable[this.mapTable[mapIdx + 10] + 0] = -1;
                                    this.mapTable[mapIdx + 0] = -1;
                                    killed = 1;
                                    break;
                                }
                            }
                            mapIdx += 11;
                            n2--;
                        }
                    } else {
                        int n2 = 14;
                        while (n2 >= 0) {
                            if (this.mapTable[mapIdx + 0] > -1 && (this.mapTable[mapIdx + 1] == 0
                                    || this.mapTable[mapIdx + 1] == 847
                                    || this.mapTable[mapIdx + 1] == 707 && kind == 21)) {
                                int mapY = (this.mapTable[mapIdx + 7] >> 3 & 8191) - this.frameCounter;
                                int mapX = ((this.mapTable[mapIdx + 6] >> 3) - this.cameraOffsetY) + mapY;
                                if (mapX >= left3 && mapX <= right3 && mapY >= top3 && mapY <= bottom3) {
                                    this.entityTable[this.mapTable[mapIdx + 10] + 0] = -1;
                                    this.mapTable[mapIdx + 0] = -1;
                                    killed = 1;
                                    break;
                                }
                            }
                            mapIdx += 11;
                            n2--;
                        }
                    }
                    if (killed == 1) {
                        int blocked = 0;
                        if ((flags & 128) != 0) {
                            if (this.columnTable[slot + 4] != 4) {
                                this.columnTable[slot + 4] = 4;
                                removeMatchingEntities(1, 216, this.cellTable[cell + 6]);
                                removeMatchingEntities(133, 217, this.cellTable[cell + 6]);
                                removeMatchingEntities(2, 250, this.cellTable[cell + 6]);
                            }
                        } else if (kind == 14) {
                            blocked = 1;
                            if (this.columnTable[slot + 4] == 3 || this.columnTable[slot + 4] == 0) {
                                blocked = 0;
                                if (this.columnTable[slot + 4] == 3) {
                                    this.columnTable[slot + 4] = 1;
                                } else {
                                    this.columnTable[slot + 4] = 2;
                                }
                                short target = readShort(this.columnTable, slot + 5);
                                if (target != -1) {
                                    drawSurface(582, level, 0, target,
                                            readShort(this.columnTable, slot + 7));
                                    this.columnHeights[readShort(this.columnTable, slot + 9)] =
                                            (byte) (211 + level);
                                }
                            }
                        } else if (kind == 10) {
                            // Kind 10 changes state 3 to 0 and 1 to 2; other states are blocked.
                            blocked = 1;
                            if (this.columnTable[slot + 4] == 3 || this.columnTable[slot + 4] == 1) {
                                blocked = 0;
                                if (this.columnTable[slot + 4] == 3) {
                                    this.columnTable[slot + 4] = 0;
                                } else {
                                    this.columnTable[slot + 4] = 2;
                                }
                            }
                        }
                        int spriteX = (((((top3 + bottom3) >> 1) + offsetXPos2) + this.frameCounter) << 3);
                        int spriteY = (((((left3 + right3) >> 1) + this.cameraOffsetY
                                - (((top3 + bottom3) >> 1) + offsetXPos2)))
                                << 3);
                        int effect3 = this.behaviorScript[cursor6];
                        cursor6++;
                        // Result flags: 0x08 combo bonus with sprite 14, 0x40 scores 250 ×
                        // (difficulty + 1) with sprite 21, 0x04 scores 100 × (difficulty + 1), and
                        // 0x80 leaves mark sprite 264.
                        if ((effect3 & 8) != 0) {
                            if (slot != this.columnCount && this.autoFire) {
                                this.columnCount = slot;
                                this.columnState = 0;
                            }
                            int sign = 1;
                            if ((effect3 & 16) != 0 && this.columnTable[slot + 1] != 3) {
                                sign *= -1;
                            }
                            addBonus((100 + this.columnState * 25 * (level + 1)) * sign
                                    * (level + 1));
                            if (sign > 0) {
                                addSprite(14, spriteY - 32, spriteX + 96, 0,
                                        ((this.columnState + (level * 7))), -1);
                            }
                            if (this.columnState < 6) {
                                this.columnState++;
                            }
                        } else if ((effect3 & 64) != 0) {
                            if (blocked == 0) {
                                addScore((250 * (level + 1)));
                                addSprite(21, spriteY + 32, spriteX + 32, 0, level, -1);
                            }
                        } else if ((effect3 & 4) != 0) {
                            if (blocked == 0) {
                                addScore((100 * (level + 1)));
                            }
                        } else if ((effect3 & 128) != 0) {
                            drawSurface(264, 0, this.random.nextInt() & 3,
                                    this.mapTable[mapIdx + 6] >> 3,
                                    (this.mapTable[mapIdx + 7] >> 3 & 8191) - 16);
                        }
                        if ((effect3 & 32) != 0) {
                            addEffect(228, this.mapTable[mapIdx + 6] + 32, this.mapTable[mapIdx + 7]);
                        }
                        int effect = this.behaviorScript[cursor6] & 255;
                        cursor6++;
                        if (effect != 255) {
                            byte sfx = this.behaviorScript[cursor6];
                            cursor6++;
                            if (sfx != 0) {
                                byte flag = this.behaviorScript[cursor6];
                                cursor6++;
                                int mode = 0;
                                if ((behavior & 128) != 0) {
                                    mode = 2;
                                }
                                drawNibblePair(cellX, cellY, flag, sfx, mode);
                            }
                            // Types 148 and 80 pass their layout index on as the owner value.
                            short owner = -1;
                            if (this.cellTable[cell + 1] == 148
                                    || this.cellTable[cell + 1] == 80) {
                                owner = this.cellTable[cell + 7];
                            }
                            spawnEffect(effect, cellX, cellY, this.cellTable[cell + 5],
                                    this.cellTable[cell + 6], owner);
                            this.cellTable[cell + 0] = 0;
                            this.columnHeights[this.cellTable[cell + 7]] = (byte) effect;
                        }
                        effect3 = this.behaviorScript[cursor6] & 255;
                        cursor6++;
                        if (effect3 != 255) {
                            appendRecord(this.cellTable[cell + 7], effect3);
                        }
                    }
                }
                // The queue is the link code, or 129 for depth sorting when the rider is inside
                // the box, or 2 when the rider is left of a slanted box.
                if (hit2 != 0 || skip != 0 && stop == 0) {
                    if (skip != 0) {
                        entityType = 129;
                        if (overBoundary != 0) {
                            entityType = 2;
                        }
                    }
                    short scriptStart = this.cellTable[cell + 2];
                    int cursor7 = this.behaviorScript[scriptStart + 1] + scriptStart;
                    byte spriteId = this.behaviorScript[cursor7];
                    cursor7++;
                    while (spriteId != -1) {
                        int tileRow = 16 + this.behaviorScript[cursor7];
                        int dstY = baseY1 + (((tileRow << 3) * 2) / 4 >> 3);
                        cursor7++;
                        int dstX = baseX1 + (((tileRow + this.behaviorScript[cursor7]) << 3) * 2 / 4 >> 3);
                        cursor7++;
                        short frame = this.behaviorScript[cursor7];
                        cursor7++;
                        if (frame == -1) {
                            frame = this.cellTable[cell + 5];
                        }
                        enqueueSprite(this.spriteData[(spriteId * 6) + 2],
                                (this.spriteData[spriteId * 6] << 8) + (this.spriteData[(spriteId * 6) + 1] & 255)
                                        + (((frame * this.spriteData[(spriteId * 6) + 3]) * 2)),
                                dstX, dstY, entityType);
                        spriteId = this.behaviorScript[cursor7];
                        cursor7++;
                    }
                    // A linked object the rider is inside, with stop set, gets the rider drawn
                    // again in queue 2 on top.
                    if (hit2 != 0 && skip != 0 && stop != 0) {
                        byte spriteId2 = this.spriteData[this.extraSpriteBase + 2];
                        enqueueSprite(spriteId2,
                                ((this.spriteData[this.extraSpriteBase] << 8)
                                        + (this.spriteData[this.extraSpriteBase + 1] & 255)
                                        + (this.counter * this.spriteData[this.extraSpriteBase + 3] * 2)
                                        + (this.extraOffset * spriteId2 * 2)),
                                this.cellCount, this.displayY, 2);
                    }
                }
                // Freed once 24 or more pixels behind the scroll.
                if (offsetY < -24) {
                    this.cellTable[cell + 0] = 0;
                }
            }
            cell += 9;
            n--;
        }
    }

  private int tickCounter;

  private boolean isPaused;

  private char[] recordText;

  private boolean isQuit;

  private boolean gameOverFlag;

  private int lastX;

  private int lastY;

  private byte switchState;

  private int stageScore;

  /**
   * For each moving sprite it draws it, checks its script's danger box against two rider probes
   * (the front point and 8 pixels above the rider) and its victim box against thrown sprites, then
   * moves it and advances its frames.
   */
  private void updateSprites() {

    int x1 = playerX + bounceTable[cursorX2 << 1];
    int y1 = playerY - bounceTable[(cursorX2 << 1) + 1];
    int x2 = playerX + 0;
    int y2 = playerY - 8;

    int p = 0;
    for (int i = 49; i >= 0; i--) {
      if (mapTable[p + 0] > -1) {
        short type = mapTable[p + 1];
        // position on the half-speed layer, used for drawing
        int py = ((mapTable[p + 7] >> 3) & 8191) * 2 / 4 - cameraOffsetX;
        int px = (mapTable[p + 6] * 2 / 4 >> 3) - cameraX + py;
        // position relative to the camera, used for collisions
        int sy = ((mapTable[p + 7] >> 3) & 8191) - frameCounter;
        int sx = (mapTable[p + 6] >> 3) - cameraOffsetY + sy;
        drawSprite(p, px, py);
        if (mapTable[p + 10] != -1) {
          short scriptSlot = mapTable[p + 10];
          {
            short isDanger = entityTable[scriptSlot + 12];
            // Danger boxes apply only while riding.
            if (isDanger != -1 && gameMode == 1) {
              int hitIndex = delay + (isDanger & 63) * 4;
              int bx1 = sx + codeTable[hitIndex + 0];
              int by1 = sy + codeTable[hitIndex + 1];
              int bx2 = bx1 + codeTable[hitIndex + 2];
              int by2 = by1 + (codeTable[hitIndex + 3] & 127);
              boolean hit = false;
              if ((codeTable[hitIndex + 3] & 128) != 0) {
                if (type == 126) {
                  // For type 126 the box grows with jumpPower and climbStep, scaled by percent and
                  // then by 1/8; the byte tables pick the amount for the current cursorX2 frame.
                  // baseOffsetsA is set only where jumpPower is positive and baseOffsetsB only where
                  // it is negative, so each side edge only moves outward.
                  bx1 -= baseOffsetsA[cursorX2] * jumpPower / 100 >> 3;
                  bx2 += baseOffsetsB[cursorX2] * -jumpPower / 100 >> 3;
                  by1 -= baseOffsetsC[cursorX2] * climbStep / 100 >> 3;
                }
                if (y1 >= by1 && y1 <= by2) if (x1 >= bx1 + (y1 - sy) && x1 <= bx2 + (y1 - sy)) hit = true;
                if (!hit && y2 >= by1 && y2 <= by2) if (x2 >= bx1 + (y2 - sy) && x2 <= bx2 + (y2 - sy)) hit = true;
              } else {
                if (x1 >= bx1 && x1 <= bx2 && y1 >= by1 && y1 <= by2) hit = true;
                if (!hit && x2 >= bx1) if (x2 <= bx2) if (y2 >= by1 && y2 <= by2) hit = true;
              }
              if (hit) {
                // Danger flag 0x80 refills the throws to 10 and takes the sprite, while on the
                // ground.
                if ((isDanger & 128) != 0) {
                  if (boost == 0) {
                    removeSprite(p);
                    checksumBuf[1] = 10;
                    dirtyFlag2 = true;
                  }
                } else if ((isDanger & 64) != 0) {
                  // Danger flag 0x40 is a jump: at speed 28 or more it gives the jump combo bonus
                  // and starts a jump.
                  if (boost == 0) if (speed >= 28) {
                    bonusPoints = -1;
                    int temp = blockCount;
                    addBonus((50 + (50 * blockCount) * (levelData[3] + 1)) * (levelData[3] + 1));
                    if (blockCount < 4) blockCount++;
                    addSprite(28, (bx1 + bx2 >> 1) + cameraOffsetY - (by1 + by2 >> 1) + 8 << 3, (by1 + by2 >> 1) + frameCounter - 4 << 3, 0, temp + (levelData[3] * 5), -1);
                    resetBoost();
                  }
                } else {
                  // Any other danger is a crash with frame 1; a set effect destroys the object and
                  // its partners first.
                  bonusPoints = -1;
                  if (entityTable[scriptSlot + 13] != 255) {
                    removeSprite(p);
                    addEffect(entityTable[scriptSlot + 13], mapTable[p + 6], mapTable[p + 7]);
                    drawEntityType(scriptSlot, p);
                  }
                  addSprite(35, playerX + cameraOffsetY - playerY << 3, playerY + frameCounter + 8 << 3, 0, 1, -1);
                  carryingFrame = 1;
                  finishRound();
                }
              }
            }
          }
          {
            short isVictim = entityTable[scriptSlot + 14];
            if (isVictim != -1) {
              int hitIndex = mapSize + (isVictim & 63) * 4;
              int bx1 = sx + codeTable[hitIndex + 0];
              int by1 = sy + codeTable[hitIndex + 1];
              int bx2 = bx1 + codeTable[hitIndex + 2];
              int by2 = by1 + (codeTable[hitIndex + 3] & 127);
              int even = 0;
              boolean v = false;
              int hit2 = 0;
              if ((codeTable[hitIndex + 3] & 128) != 0) {
                for (int c = 14; c >= 0; c--) {
                  if (mapTable[even + 0] > -1) if (mapTable[even + 1] == 0 || mapTable[even + 1] == 847) {
                    int vx = (((mapTable[even + 7] >> 3) & 8191) - frameCounter) + ((mapTable[even + 6] >> 3) - cameraOffsetY);
                    int vy = (((mapTable[even + 7] >> 3) & 8191) - frameCounter);
                    if (vy >= by1 && vy <= by2 && vx >= bx1 + (vy - sy) && vx <= bx2 + (vy - sy)) {
                      removeSprite(even);
                      v = true;
                      break;
                    }
                  }
                  even += 11;
                }
              } else {
                for (int c = 14; c >= 0; c--) {
                  if (mapTable[even + 0] > -1) {
                    if (mapTable[even + 1] == 0 || mapTable[even + 1] == 847) {
                      int vx = (((mapTable[even + 7] >> 3) & 8191) - frameCounter) + ((mapTable[even + 6] >> 3) - cameraOffsetY);
                      int vy = (((mapTable[even + 7] >> 3) & 8191) - frameCounter);
                      if (vx >= bx1 && vx <= bx2 && vy >= by1 && vy <= by2) {
                        removeSprite(even);
                        v = true;
                        break;
                      }
                    }
                  }
                  even += 11;
                }
              }
              if (v) {
                addEffect(228, mapTable[even + 6] + 32, mapTable[even + 7]);
                // Victim flag 0x80 only destroys the thrown sprite. Otherwise the hit scores 250 ×
                // (difficulty + 1) with sprite 448, and the object is replaced if its effect is
                // set.
                if ((isVictim & 128) == 0) {
                  hit2 = (by1 + by2 >> 1) + frameCounter << 3;
                  addSprite(448, (((bx1 + bx2 >> 1) + cameraOffsetY - (by1 + by2 >> 1) << 3) + 32), hit2, 0, 0, -1);
                  addScore(250 * (levelData[3] + 1));
                  if (entityTable[scriptSlot + 15] != 255) {
                    removeSprite(p);
                    addEffect(entityTable[scriptSlot + 15], mapTable[p + 6], mapTable[p + 7]);
                    drawEntityType(scriptSlot, p);
                  }
                }
              }
            }
          }
          applyTileRule(scriptSlot, p);
        }
        if (mapTable[p + 0] > -1) {
          mapTable[p + 6] += mapTable[p + 8];
          mapTable[p + 7] += mapTable[p + 9];
          // Field 5 counts ticks per frame and field 0 counts frames. At the end the sprite is
          // freed; type 707 first steps back one move and leaves mark sprite 264 there.
          mapTable[p + 5]--;
          if (mapTable[p + 5] == 0) {
            mapTable[p + 0]--;
            if (mapTable[p + 0] == 0) {
              mapTable[p + 0] = -1;
              if (type == 707) {
                mapTable[p + 6] -= mapTable[p + 8];
                mapTable[p + 7] -= mapTable[p + 9];
                drawSurface(264, 0, random.nextInt() & 3, mapTable[p + 6] >> 3, ((mapTable[p + 7] >> 3) & 8191) - 16);
              }
            } else {
              mapTable[p + 4]++;
              mapTable[p + 5] = (short) (codeTable[type + 4] + 1);
            }
          }
        }
      } else if (mapTable[p + 0] == -2) {
        mapTable[p + 0] = -1;
        int py = ((mapTable[p + 7] >> 3) & 8191) * 2 / 4 - cameraOffsetX;
        drawSprite(p, (mapTable[p + 6] * 2 / 4 >> 3) - cameraX + py, py);
      }
      p += 11;
    }
  }

  /**
   * Sets field 17 for every active script whose field 6 equals tag.
   */
  private void setScriptFlag(int tag, int value) {
    int p = 0;
    for (int c = 34; c >= 0; c--) {
      if (entityTable[p + 0] != -1) if (entityTable[p + 6] == tag) entityTable[p + 17] = (short) value;
      p += 18;
    }
  }

  /**
   * Registered object of type 0xD7 at cell (cx, cy), or -1.
   */
  private int findTrigger(int cx, int cy) {
    int p = 0xB4;
    for (int c = 89; c >= 0; c--) {
      if (cellTable[p + 0] == 1) {
        if (cellTable[p + 1] == 0xD7) {
          if (cellTable[p + 3] == cx) if (cellTable[p + 4] == cy) return p;
        }
      }
      p += 9;
    }
    return -1;
  }

  /**
   * Runs each script whose wait reaches 0. Opcodes above 122 act and the next byte is read. A byte
   * below 122 starts a sprite step. 255 ends the script, since its wait stays -1. Jump operands
   * are signed and relative to the offset byte.
   */
  private void runScripts() {
    for (int c = 34, p = 0; c >= 0; c--, p += 18) {
      if (entityTable[p + 0] != -1) {
        entityTable[p + 0]--;
        if (entityTable[p + 0] <= 0) {
          entityTable[p + 0] = -1;
          int v;
          v = entityData[entityTable[p + 1]++] & 255;
          if (v != 255) {
            byte opt = 0;
            byte t = 0;
            // opcodes above 122 are script commands, lower values spawn a sprite
            while (v > 122) {
              switch (v) {
                case 222:
                  // 222 moves the script's x to the rider's.
                  entityTable[p + 4] = (short) (cameraOffsetY + (playerX - playerY) << 3);
                  break;
                case 223:
                  entityTable[p + 1]++;
                  break;
                case 232:
                  t = entityData[entityTable[p + 1]++];
                  break;
                case 231:
                  opt = entityData[entityTable[p + 1]++];
                  break;
                // 237 moves y by n × 8, and on a positive move also widens the view margin ahead.
                case 237: {
                  int n = entityData[entityTable[p + 1]++] << 3;
                  entityTable[p + 5] += n;
                  if (n > 0) entityTable[p + 7] += n;
                  break;
                }
                case 238:
                  entityTable[p + 4] += entityData[entityTable[p + 1]++] << 3;
                  break;
                // 235 spawns a layout object at a cell offset from the script, if not behind the
                // scroll, and stores it on a matching 0xD7 trigger so it persists.
                case 235: {
                  int temp = entityData[entityTable[p + 1]++] & 255;
                  int cx = ((entityTable[p + 4] >> 3) / 4) + entityData[entityTable[p + 1]++];
                  int cy = (((entityTable[p + 5] >> 3) & 8191) / 4) + entityData[entityTable[p + 1]++];
                  if (frameCounter - (((entityTable[p + 5] >> 3) & 8191)) <= 0) spawnEffect(temp, cx, cy, -1, cy / 36, -1);
                  int trigger = findTrigger(cx, cy);
                  if (trigger != -1) {
                    columnHeights[cellTable[trigger + 7]] = (byte) temp;
                    appendRecord(cellTable[trigger + 7], temp);
                  }
                  break;
                }
                // 236 starts a child effect and waits, while within 32 pixels of the scroll.
                case 236: {
                  int temp = entityData[entityTable[p + 1]++] & 255;
                  byte wait = entityData[entityTable[p + 1]++];
                  if (frameCounter - ((entityTable[p + 5] >> 3) & 8191) <= 32) {
                    entityTable[p + 0] = (short) wait;
                    addEffect(temp, entityTable[p + 4], entityTable[p + 5]);
                  }
                  break;
                }
                case 233:
                  entityTable[p + 3] = (short) (entityData[entityTable[p + 1]++] & 255);
                  break;
                case 234:
                  entityTable[p + 10] = (short) (100 + (entityData[entityTable[p + 1]++] & 255));
                  break;
                case 226:
                  entityTable[p + 0] = (short) entityData[entityTable[p + 1]++];
                  break;
                case 249:
                  entityTable[p + 11] = (short) (entityData[entityTable[p + 1]++] & 255);
                  break;
                // 250 counts down field 11 and jumps back while it is not 0; 249 sets the count.
                case 250:
                  entityTable[p + 11]--;
                  if (entityTable[p + 11] == 0) entityTable[p + 1]++;
                  else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                case 253:
                  entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                case 248: {
                  // The row is divided into segments of 36 cells, and each segment has 11 bytes in
                  // columnTable; the decrement keeps an exact boundary in the lower segment.
                  int place = ((entityTable[p + 5] >> 3) & 8191) / 4;
                  if (place > 0) place--;
                  place /= 36;
                  if (columnTable[place * 11 + 4] == 4) {
                    entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                    entityTable[p + 17] = 1;
                  } else if (columnTable[place * 11 + 1] == 3) {
                    entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1]++;
                  break;
                }
                // 251 jumps and sets the trigger when the rider is inside the box; 252 does the
                // opposite.
                case 251: {
                  int left = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - frameCounter;
                  int top = (entityTable[p + 4] >> 3) + entityData[entityTable[p + 1]++] - cameraOffsetY + left;
                  int right = left + (entityData[entityTable[p + 1]++] & 255);
                  int bottom = top + (entityData[entityTable[p + 1]++] & 255);
                  if (playerX >= top && playerX <= bottom && playerY >= left && playerY <= right) {
                    entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1]++;
                  break;
                }
                case 252: {
                  int left = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - frameCounter;
                  int top = (entityTable[p + 4] >> 3) + entityData[entityTable[p + 1]++] - cameraOffsetY + left;
                  int right = left + (entityData[entityTable[p + 1]++] & 255);
                  int bottom = top + (entityData[entityTable[p + 1]++] & 255);
                  if (playerX >= top && playerX <= bottom && playerY >= left && playerY <= right) {
                    entityTable[p + 1]++;
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                }
                case 230:
                  entityTable[p + 9] = (short) entityData[entityTable[p + 1]++];
                  break;
                case 228:
                  entityTable[p + 14] = (short) entityData[entityTable[p + 1]++];
                  entityTable[p + 15] = (short) (entityData[entityTable[p + 1]++] & 255);
                  break;
                case 229:
                  entityTable[p + 12] = (short) entityData[entityTable[p + 1]++];
                  entityTable[p + 13] = (short) (entityData[entityTable[p + 1]++] & 255);
                  break;
                case 247:
                  if (playerX - playerY + entityData[entityTable[p + 1]++] <= (entityTable[p + 4] >> 3) - cameraOffsetY) entityTable[p + 1]++;
                  else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                // 244 tests a band against the rider's y and a minimum rider x; 245 and 246 test
                // the rider above or below a line.
                case 244: {
                  int left = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - frameCounter;
                  int right = left + (entityData[entityTable[p + 1]++] & 255);
                  int top = (entityData[entityTable[p + 1]++] & 255) + 200;
                  if ((positionX >> 3) >= top && playerY >= left && playerY <= right) {
                    entityTable[p + 1]++;
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                }
                case 245: {
                  int top = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - frameCounter;
                  if (playerY <= top) {
                    entityTable[p + 1]++;
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                }
                case 246: {
                  int top = ((entityTable[p + 5] >> 3) & 8191) + entityData[entityTable[p + 1]++] - frameCounter;
                  if (playerY >= top) {
                    entityTable[p + 1]++;
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                }
                case 239:
                  entityTable[p + 2] = (short) entityData[entityTable[p + 1]++];
                  break;
                // 240 turns the direction half way round, 8 of 16 steps.
                case 240:
                  entityTable[p + 2] = (short) ((entityTable[p + 2] + 8) & 15);
                  break;
                // 241 points the direction at the rider, using getDirection.
                case 241:
                  entityTable[p + 2] = (short) getDirection(entityTable[p + 4], entityTable[p + 5], positionX, positionY);
                  break;
                case 243:
                  if (entityTable[p + 17] == 0) entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  else entityTable[p + 1]++;
                  break;
                // 242 jumps when the rider's speed is below the operand.
                case 242:
                  if (speed < (entityData[entityTable[p + 1]++] & 255)) entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  else entityTable[p + 1]++;
                  break;
                case 224:
                  entityTable[p + 8] += (entityData[entityTable[p + 1]++] & 255) << 3;
                  break;
                case 225:
                  entityTable[p + 7] += (entityData[entityTable[p + 1]++] & 255) << 3;
                  break;
                case 227:
                  setScriptFlag(entityData[entityTable[p + 1]++] & 255, entityData[entityTable[p + 1]++]);
                  break;
              }
              v = entityData[entityTable[p + 1]++] & 255;
            }
            // The sprite starts only inside the visible band, widened by its danger box and the
            // view margins.
            if (v < 122) {
              int newW = 0;
              int newH = 0;
              short k = entityTable[p + 12];
              if (k != -1) {
                int event = delay + (k & 63) * 4;
                newW = codeTable[event + 2];
                newH = codeTable[event + 3] & 127;
              }
              if ((entityTable[p + 4] >> 3) + newW >= 0 && (entityTable[p + 4] >> 3) - newW < 512) if (frameCounter - (((entityTable[p + 5] >> 3) & 8191) + newH) <= entityTable[p + 8]) if ((((entityTable[p + 5] >> 3) & 8191) - newH - (frameCounter + 240)) <= entityTable[p + 7]) {
                int spriteSlot = addSprite(v * 7, entityTable[p + 4], entityTable[p + 5], entityTable[p + 2], t, p);
                if (spriteSlot != -1) {
                  entityTable[p + 16] = (short) spriteSlot;
                  if (entityTable[p + 9] != -1) mapTable[spriteSlot + 5] = (short) (entityTable[p + 9] + 1);
                  if (opt != 0) mapTable[spriteSlot + 0] = (short) opt;
                  // The script waits frames × ticks and its position advances by that many moves,
                  // so its next step starts where the sprite ends. For example, 4 frames × 3 ticks
                  // at velocity 16 gives a wait of 12 and an x advance of 192.
                  entityTable[p + 0] = (short) (mapTable[spriteSlot + 0] * mapTable[spriteSlot + 5]);
                  if (entityTable[p + 3] != 100) {
                    mapTable[spriteSlot + 8] = (short) (mapTable[spriteSlot + 8] * entityTable[p + 3] / 100);
                    mapTable[spriteSlot + 9] = (short) (mapTable[spriteSlot + 9] * entityTable[p + 3] / 100);
                  }
                  entityTable[p + 4] += entityTable[p + 0] * mapTable[spriteSlot + 8];
                  entityTable[p + 5] += entityTable[p + 0] * mapTable[spriteSlot + 9];
                }
              }
            }
          }
        }
      }
    }
  }

  // Maps the vector from (sx, sy) to (tx, ty) to one of 16 direction indices.
  private int getDirection(int sx, int sy, int tx, int ty) {
    sy &= 65535;
    int dx = tx - sx;
    int dy = ty - sy;
    int absDx = Math.abs(dx);
    int absDy = Math.abs(dy);
    if (dy < 0) {
      if (dx >= 0) {
        if (absDx >= absDy) {
          if (absDx >= absDy * 5) return 4;
          if (absDx * 5 >= absDy * 9) return 5;
        } else {
          if (absDy >= absDx * 5) return 8;
          if (absDy * 5 >= absDx * 9) return 7;
        }
        return 6;
      }
      if (absDx >= absDy) {
        if (absDx >= absDy * 5) return 12;
        if (absDx * 5 >= absDy * 9) return 11;
      } else {
        if (absDy >= absDx * 5) return 8;
        if (absDy * 5 >= absDx * 9) return 9;
      }
      return 10;
    }
    if (dx >= 0) {
      if (absDx >= absDy) {
        if (absDx >= absDy * 5) return 4;
        if (absDx * 5 >= absDy * 9) return 3;
      } else {
        if (absDy >= absDx * 5) return 0;
        if (absDy * 5 >= absDx * 9) return 1;
      }
      return 2;
    }
    if (absDx >= absDy) {
      if (absDx >= absDy * 5) return 12;
      if (absDx * 5 >= absDy * 9) return 13;
    } else {
      if (absDy >= absDx * 5) return 0;
      if (absDy * 5 >= absDx * 9) return 15;
    }
    return 14;
  }


	/**
	 * Phase that runs the route summary.
	 */
	private static final int PHASE_MAIN_ACTION = 2;

	/**
	 * Written into a recorded-spot field to mean no spot.
	 */
	private static final int PATH_EMPTY = -1;

	/**
	 * Extra key code treated as fire.
	 */
	private static final int KEY_FIRE = -26;

	/**
	 * A track request that requestState ignores.
	 */
	private static final int RESTART_CHECK = -1;

	/**
	 * Spawns the layout entries of column offset from the list starting at row. An entry is a tile
	 * byte and an x byte; x bit 7 adds an extra byte. Extra bit 7 gates a scripted effect on the
	 * day's bit, and bit 6 makes the entry draw-only. 255 ends the list.
	 */
	private void drawMapRows(int row, int offset, int cellExtra) {
		int recordIndex = offset / 36;

		int recordOffset = recordIndex * 11;

		int col = row; // start of the current entry

		for (int tile = columnHeights[row++] & 0xFF; tile != 255; tile = columnHeights[row++] & 0xFF) {
			int x = columnHeights[row++] & 0xFF;
			int kind = 255;
			int extra = 0;
			if ((x & 0x80) != 0) {
				kind = 0;
				extra = columnHeights[row++] & 0xFF;
				if ((extra & 0x80) != 0) {
					kind = 1;
				} else if ((extra & 0x40) != 0) {
					kind = 2;
				}
			}

			if (kind == 1) {
				// Bit n of extra enables the entry on day n.
				if ((extra & 1 << levelData[4 + levelData[3] * 81]) != 0) {
					if (tile < 251) {
						if (cellExtra == 1) {
							addEffect(tile, ((x & 0x7F) - 1) * 4 << 3, offset * 4 << 3);
						}
					} else if (tile >= 251 && tile <= 254) {
						spawnEffect(difficultyCodes[254 - tile] & 0xFF, (x & 0x7F) - 1, offset + 1, -1, recordIndex, -1);
					}
				}
			} else if (tile < 251) {
				int shade = -1;
				if (kind == 0) {
					shade = extra;
				} else {
					byte routeCode = columnTable[recordOffset + 0];
					byte houseCode = columnTable[recordOffset + 1];
					// The low five bits of flagData choose the rule; bits above them are ignored
					// here.
					int b = flagData[tile] & 0x1F;
					if (b == 4) {
						shade = dirTableA[houseCode];
					} else if (b == 5) {
						shade = dirTableB[houseCode];
					} else if (b == 6) {
						shade = 8;
						if (houseCode == 3) {
							shade = 9;
						}
					} else if (b == 7) {
						shade = 5;
						if (houseCode == 3) {
							shade = 4;
						}
					} else if (b == 8) {
						shade = 2;
						if (houseCode == 3) {
							shade = 0;
						}
					} else if (b == 9) {
						shade = 3;
						if (houseCode == 3) {
							shade = 1;
						}
					} else if (b == 11) {
						if (houseCode == 3) {
							if (routeCode == 2) {
								tile = 45;
							} else if (routeCode == 0) {
								tile = 118;
							} else if (routeCode == 1) {
								tile = 117;
							}
						}
					} else if (b == 12) {
						if (houseCode == 3) {
							if (tile == 18) {
								tile = 140;
							} else if (tile == 19) {
								tile = 141;
							}
						}
					} else if (b == 19) {
						if (houseCode == 3) {
							if (tile == 228) {
								tile = 230;
							} else if (tile == 229) {
								tile = 231;
							}
						}
					} else if (b == 13) {
						if (houseCode == 3) {
							if (tile == 148) {
								tile = 80;
							} else if (tile == 149) {
								tile = 81;
							} else if (tile == 150) {
								tile = 82;
							}
						}
					} else if (b == 1 || b == 2 || b == 3) {
						// Shade follows the house code; kinds 17 and 18 and the tile swaps give
						// code-3 houses their own look.
						shade = houseCode;
					} else if (b == 17) {
						shade = houseCode + 12;
						if (houseCode == 3) {
							shade = 15;
						}
					} else if (b == 18) {
						shade = houseCode + 16;
						if (houseCode == 3) {
							shade = 19;
						}
					} else if (b == 10 || b == 24 || b == 25) {
						shade = houseCode;
						if (houseCode == 3) {
							if (tile == 1) {
								tile = 216;
							} else if (tile == 2) {
								tile = 250;
							} else if (tile == 133) {
								tile = 217;
							}
						}
					}
				}

				if (kind == 2) {
					drawTiles(tile, (x & 0x7F) - 1, offset + 1, shade);
				} else {
					// col is the entry's first byte, so a later change can overwrite its tile
					// byte.
					spawnEffect(tile, (x & 0x7F) - 1, offset + 1, shade, recordIndex, col);
				}
			}
			col = row;
		}
	}

	private void applyMoveKey(int key) {
		// Either throw key starts a throw only once: while throwState is non-zero the timer is not
		// reset.
		if (key == KEY_NUM5 || key == KEY_FIRE) {
			if (throwState == 0) {
				throwState = 1;
				throwTimer = 4;
			}
		} else if (key == -61) {
			deliveries = 1;
		} else if (key == -62) {
			deliveries = -1;
		} else if (key == -59) {
			cursorY = 1;
		} else if (key == -60) {
			if (cameraY != -1 && speed > 8 && boost == 0) {
			}
			cursorY = -1;
		}

		if (boost == 0) {
			bonus = deliveries;
			cameraY = cursorY;
		}
	}

	/**
	 * While waiting, keys are only recorded; saveSnapshot applies them when riding starts.
	 */
	private void setKeyDirection(int moveKey) {
		if (moveKey == -61) {
			deliveries = 1;
		} else if (moveKey == -62) {
			deliveries = -1;
		} else if (moveKey == -59) {
			cursorY = 1;
		} else if (moveKey == -60) {
			cursorY = -1;
		}
	}

	/**
	 * The cursor starts at column 7, row 4, the page-switch cell.
	 */
	private void resetNameEntry() {
		cursorCol = 7;
		cameraX2 = 4;
		alphabetPage = 0;
		// Shows the saved name up to nameLength letters and fills the rest of the six places with
		// underscores.
		for (int i = 0; i < 6; i++) {
			charBuffer[i] = keyBuffer[i];
			if (i >= nameLength) {
				charBuffer[i] = '_';
			}
		}
	}

	/**
	 * Left and right wrap over 8 columns, up and down over 5 rows.
	 */
	private void moveNameCursor(int key) {
		if (key == -62) {
			cursorCol++;
			if (cursorCol > 7) {
				cursorCol = 0;
			}
		} else if (key == -61) {
			cursorCol--;
			if (cursorCol < 0) {
				cursorCol = 7;
			}
		} else if (key == -59) {
			cameraX2--;
			if (cameraX2 < 0) {
				cameraX2 = 4;
			}
		} else if (key == -60) {
			cameraX2++;
			if (cameraX2 > 4) {
				cameraX2 = 0;
			}
		}
	}

	/**
	 * Opens confirm dialog screen 7 with yes and no targets and one or two text ids, 255 meaning
	 * one.
	 */
	private void setNextState(int yesScreen, int noScreen, int selection, int dialogValue, int dialogFlags) {
		fgY = nextScreen;
		scrollY = (short) selection;
		animFrame2 = (short) yesScreen;
		fgX = (short) noScreen;
		lapTimer = dialogValue;
		frameTick = dialogFlags;
		nextScreen = 7;
		actions[nextScreen] = 0;
	}

	/**
	 * Backs up the options when they open; storeOptions puts them back when the back key discards
	 * changes.
	 */
	private void loadOptions() {
		direction = levelData[0];
		musicIndex = levelData[1];
		musicFlag = levelData[2];
	}

	private void storeOptions() {
		levelData[0] = (byte) direction;
		levelData[1] = (byte) musicIndex;
		levelData[2] = (byte) musicFlag;
	}

	/**
	 * Starts a fresh run: 2 lives, 10 throws, score 0, best set to the top table score.
	 */
	private void encodeSaveData() {
		checksumBuf[0] = 2;
		checksumBuf[1] = 10;
		writeInt(checksumBuf, 2, 0);
		writeInt(checksumBuf, 6, readLevelInt(levelData[3], 0));
	}

	private void writeSlot(int dataOffset, int slot, int val) {
		writeInt(levelData, 5 + dataOffset * 81 + slot * 4, val);
	}

	private void writeName(int dataOffset, int nameOffset, char[] buffer) {
		int idx = 6 + 31 + dataOffset * 81 + nameOffset * 6;
		for (int i = 0; i < 6; i++) {
			levelData[idx + i] = (byte) buffer[i];
		}
	}

	/**
	 * Copies the name at slot to slot + 1.
	 */
	private void copyRecord(int dataOffset, int slot) {
		int idx = 6 + 31 + dataOffset * 81 + slot * 6;
		for (int i = 0; i < 6; i++) {
			levelData[idx + i + 6] = levelData[idx + i];
		}
	}

	/**
	 * The first rank whose score is lower gets the new score; equal scores rank below.
	 */
	private boolean findInsertSlot(int score) {
		for (int i = 0; i < 8; i++) {
			if (score > readLevelInt(levelData[3], i)) {
				crashState = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, a rank of 2 shifts ranks 2 to 6 down to 3 to 7, and the old rank 7 drops off.
	 */
	private void insertScoreAt(int score) {
		if (crashState < 7) {
			for (int i = 6; i >= crashState; i--) {
				writeSlot(levelData[3], i + 1, readLevelInt(levelData[3], i));
				copyRecord(levelData[3], i);
			}
		}
		writeSlot(levelData[3], crashState, score);
	}

	private void toggleOption() {
		if (levelData[2] == 0) {
			levelData[2] = 1;
		} else {
			levelData[2] = 0;
		}
		bonusTimer3 = 0;
		bundles = 0;
	}

	private void cycleOption(int key) {
		if (key == -62) {
			levelData[0]++;
			if (levelData[0] > 1) {
				levelData[0] = 0;
			}
		} else if (key == -61) {
			levelData[0]--;
			if (levelData[0] < 0) {
				levelData[0] = 1;
			}
		}
	}

	/**
	 * Handles menu keys. Screens below 10 move the selection with -59 and -60, wrapping over the
	 * row count, and act on confirm, back, and left or right. Every key is also checked against
	 * the code sequences, except on screen 21.
	 */
	private void handleInput(int key) {
		hudDirty = true;

		if (nextScreen < 10) {
			if (key == -59) {
				int idx = actions[nextScreen];
				idx--;
				if (idx < 0) {
					idx = (scriptData[nextScreen * 6 + 3] & 0xff) - 1;
				}
				actions[nextScreen] = (short) idx;
			} else if (key == -60) {
				int idx = actions[nextScreen];
				idx++;
				if (idx > (scriptData[nextScreen * 6 + 3] & 0xff) - 1) {
					idx = 0;
				}
				actions[nextScreen] = (short) idx;
			} else {
				short selected = actions[nextScreen];

				if (isConfirmKey(key)) {
					// Main menu rows: play (screen 3, or 2 with no saved day), score tables, the
					// data menu, paged about text and quit.
					if (nextScreen == 0) {
						if (selected == 0) {
							nextScreen = 3;
							if (levelData[4 + levelData[3] * 81] == 0) {
								nextScreen = 2;
							}
							requestState(4);
						} else if (selected == 1) {
							crashState = 0;
							animFrame = 0;
							nextScreen = 13;
						} else if (selected == 3) {
							menuCursor = 0;
							redrawNeeded = true;
							menuCount = 5;
							bufLen = 102;
							nextScreen = 20;
						} else if (selected == 2) {
							nextScreen = 8;
							actions[nextScreen] = 0;
						} else if (selected == 4) {
							game.quit();
						}
					} else {
						// Screen 1, the next day: continue loads the saved house states and starts
						// the listing.
						if (nextScreen == 1) {
							if (selected == 0) {
								readLevelRecord();
								loadBlockColors();
								buildMapFromData();
								phase = PHASE_MAIN_ACTION;
								cursorPos = 0;
								resetRound();
								requestState(RESTART_CHECK);
							} else if (selected == 1) {
								nextScreen = 0;
								resetPending();
							}
						} else if (nextScreen == 2) {
							writeConfigRecord();
							encodeSaveData();
							fillBlockColors();
							buildMapFromData();
							phase = PHASE_MAIN_ACTION;
							cursorPos = 0;
							resetRound();
							requestState(RESTART_CHECK);
						} else if (nextScreen == 3) {
							writeConfigRecord();

							if (selected == 0) {
								readLevelRecord();
								loadBlockColors();
							} else if (selected == 1) {
								levelData[4 + levelData[3] * 81] = 0;
								writeSaveRecord();
								encodeSaveData();
								fillBlockColors();
							}

							buildMapFromData();
							phase = PHASE_MAIN_ACTION;
							cursorPos = 0;
							resetRound();
							requestState(RESTART_CHECK);
						} else if (nextScreen == 4) {
							if (selected == 0) {
								setNextState(0, 4, selected, 40, 255);
							} else if (selected == 1) {
								loadOptions();
								nextScreen = 5;
								actions[nextScreen] = 0;
							}
						} else if (nextScreen == 6 || nextScreen == 9 || nextScreen == 5) {
							if (nextScreen == 9 && selected == 2) {
								clearMenuFlags();
								nextScreen = 6;
							} else {
								writeConfigRecord();
								stopVibration();
								routeCursor = 32;
								bonusTimer = 8;
								if (nextScreen == 5) {
									bonusTimer = 4;
								}
								nextScreen = 14;
							}
						} else if (nextScreen == 7) {
							if (selected == 0) {
								nextScreen = animFrame2;
							} else if (selected == 1) {
								nextScreen = fgX;
							}
						} else if (nextScreen == 8) {
							menuCursor = 0;
							redrawNeeded = true;

							if (selected == 0) {
								menuCount = 5;
								bufLen = 95;
								nextScreen = 17;
							} else if (selected == 1) {
								menuCount = 2;
								bufLen = 100;
								nextScreen = 18;
							} else if (selected == 2) {
								loadOptions();
								nextScreen = 6;

								if (ended) {
									nextScreen = 9;
								}
							}
						}
					}
				} else if (isBackKey(key)) {
					if (nextScreen == 2 || nextScreen == 3 || nextScreen == 8) {
						resetPending();
						nextScreen = 0;
					} else if (nextScreen == 4) {
						phase = 3;
						dirty = false;
						fullRedraw = true;

						if (levelData[0] == 1 && (gameMode == 1 || gameMode == 0)) {
							restoreState();
							phase = 6;
							messageTimer = 25;
						}
					} else if (nextScreen == 6 || nextScreen == 9 || nextScreen == 5) {
						storeOptions();

						if (nextScreen == 5) {
							nextScreen = 4;
						} else {
							nextScreen = 8;
						}
					} else if (nextScreen == 7) {
						nextScreen = fgX;
					}
				} else if (key == -62 || key == -61) {
					// Left and right change the difficulty on screens 2 and 3, and the screen
					// follows that difficulty's saved day.
					if (nextScreen == 2 || nextScreen == 3) {
						if (key == -62) {
							levelData[3]++;
							if (levelData[3] > 2) {
								levelData[3] = 0;
							}
						} else if (key == -61) {
							levelData[3]--;
							if (levelData[3] < 0) {
								levelData[3] = 2;
							}
						}

						nextScreen = 3;

						if (levelData[4 + levelData[3] * 81] == 0) {
							nextScreen = 2;
							actions[nextScreen] = 0;
						}
					} else if ((nextScreen == 6 && selected == 0) || (nextScreen == 9 && selected == 0)
							|| (nextScreen == 5 && selected == 0)) {
						cycleOption(key);
					} else if ((nextScreen == 6 && selected == 1) || (nextScreen == 9 && selected == 1)
							|| (nextScreen == 5 && selected == 1)) {
						toggleOption();
					}
				}
			}
		} else if (nextScreen == 14) {
			if (isConfirmKey(key)) {
				nextScreen = bonusTimer;
			}
		} else if (nextScreen == 10) {
			if (exitFlag) {
				exitFlag = false;
			} else {
				if (fromTitle) {
					if (isConfirmKey(key) || isBackKey(key)) {
						finishDay();
					}
				}
			}
		} else if (nextScreen == 11 || nextScreen == 12) {
			// After the run ends, the day resets and, without an active code, a new high score
			// leads to name entry with track 0.
			if (isConfirmKey(key)) {
				levelData[4 + levelData[3] * 81] = 0;
				writeSaveRecord();
				nextScreen = 0;

				if (!ended) {
					if (findInsertSlot(readInt(checksumBuf, 2))) {
						insertScoreAt(readInt(checksumBuf, 2));
						resetNameEntry();
						nextScreen = 15;
						requestState(0);
					}
				}

				if (nextScreen == 0) {
					resetPending();
				}
			}
		} else if (nextScreen == 13 || nextScreen == 16) {
			if (isConfirmKey(key)) {
				nextScreen = 0;
				actions[nextScreen] = 1;
			} else if (key == -62) {
				animFrame++;
				if (animFrame > 2) {
					animFrame = 0;
				}
			} else if (key == -61) {
				animFrame--;
				if (animFrame < 0) {
					animFrame = 2;
				}
			}
		} else if (nextScreen == 21) {
			if (isBackKey(key)) {
				nextScreen = bgX;

				if (nextScreen == 6) {
					nextScreen = 9;
				}
			}
		} else if (nextScreen == 15) {
			if (isConfirmKey(key)) {
				// Cell 6 of row 4 deletes a letter and cell 7 switches the page. Other cells add
				// their letter, at index row × 8 + column; row 2, column 3 gives 19.
				if (cursorCol == 6 & cameraX2 == 4) {
					if (nameLength > 0) {
						nameLength--;
						charBuffer[nameLength] = '_';
					}
				} else if (cursorCol == 7 & cameraX2 == 4) {
					alphabetPage++;
					if (alphabetPage > 1) {
						alphabetPage = 0;
					}
				} else if (nameLength < 6 && cameraX2 * 8 + cursorCol < textStrings[48 + alphabetPage].length()) {
					charBuffer[nameLength++] = textStrings[48 + alphabetPage].charAt(cameraX2 * 8 + cursorCol);
				}
			} else if (isBackKey(key)) {
				for (int i = 0; i < 6; i++) {
					keyBuffer[i] = charBuffer[i];
					if (i >= nameLength) {
						keyBuffer[i] = ' ';
					}
				}

				writeName(levelData[3], crashState, keyBuffer);
				writeSaveRecord();
				animFrame = 0 + levelData[3];
				nextScreen = 16;
				resetPending();
			} else {
				moveNameCursor(key);
			}
		} else if (nextScreen == 17 || nextScreen == 20 || nextScreen == 18) {
			if (isBackKey(key)) {
				if (nextScreen == 20) {
					nextScreen = 0;
				} else {
					nextScreen = 8;
				}
			} else if (key == -62) {
				if (menuCursor < menuCount - 1) {
					menuCursor++;
					redrawNeeded = true;
				}
			} else if (key == -61) {
				if (menuCursor > 0) {
					menuCursor--;
					redrawNeeded = true;
				}
			}
		} else if (nextScreen == 19) {
			if (isConfirmKey(key)) {
				nextScreen = 12;
			}
		}

		// code entry is not tracked while screen 21 is shown
		if (nextScreen != 21) {
			checkCheatCode(key);
		}
	}

	/**
	 * Turns both codes off and reloads progress from the store, which discards what was done while
	 * codes were active.
	 */
	private void clearMenuFlags() {
		for (int i = 0; i < 2; i++) {
			flags[i] = 0;
		}
		ended = false;
		readSaveRecord();
	}

	/**
	 * Called after every menu key; tracks progress through the two sequences in comboSlot and
	 * comboStep.
	 */
	private void checkCheatCode(int key) {
		if (comboStep == 0) {
			for (int i = 0; i < 2; i++) {
				// Two 6-key codes are stored back to back in sequenceBytes; code i starts at index
				// i*6.
				if (sequenceBytes[i * 6 + comboStep] == key) {
					comboSlot = i;
					comboStep++;
					return;
				}
			}
			return;
		}

		// A code is in progress: the key must match the next key of the same code
		if (sequenceBytes[comboSlot * 6 + comboStep] == key) {

			comboStep++;

			if (comboStep == 6) {
				flags[comboSlot] ^= 1; // flip saved boolean at appropriate array index

				comboStep = 0;
				if (flags[comboSlot] == 1) { // the flag has just been switched on
					if (ended == false) {
						ended = true;

						bgX = nextScreen;
						nextScreen = 21;
					}

					if (comboSlot == 1) { // the second code also resets checksumBuf[1]
						checksumBuf[1] = 10;
						dirtyFlag2 = true;
					}

				}

			}
		} else { // Wrong key: start again.
			comboStep = 0;

			// but this key may be the start of another code
			for (int i = 0; i < 2; i++) {
				if (sequenceBytes[i * 6 + comboStep] == key) {
					comboSlot = i;
					comboStep++;
					return;
				}
			}
		}

	}

	/**
	 * Builds the segment records for the current difficulty from routeData and the saved states in
	 * byte 3. A house saved as 5 gets code 3 and state 5; other houses start in state 3.
	 * loadBlockColors or fillBlockColors must run first.
	 */
	private void buildMapFromData() {
		int toff = levelData[3] * 62;
		int r = 0;

		for (int i = 0; i < 31; i++) {
			columnTable[r + 2] = routeData[toff + 0];
			writeShort(columnTable, r + 5, PATH_EMPTY);

			int v = routeData[toff + 1];
			columnTable[r + 0] = (byte) v;
			if (v == -1) {
				columnTable[r + 3] = -1;
				columnTable[r + 4] = -1;
			} else if (v == 3) {
				columnTable[r + 3] = 5;
				columnTable[r + 4] = 5;
			} else {
				if (columnTable[r + 3] == 5) {
					v = 3;
					columnTable[r + 4] = (byte) 5;
				} else {
					columnTable[r + 4] = (byte) (3);
				}
			}
			columnTable[r + 1] = (byte) v;
			toff += 2;
			r += 11;
		}
	}

	/**
	 * Restores the saved states from checksumBuf offset 10 in house order, the order
	 * compactLevelData wrote.
	 */
	private void loadBlockColors() {
		int toff = levelData[3] * 62;
		int k = 0;
		int r = 0;

		for (int i = 0; i < 23; i++) {
			if (routeData[toff + 1] == 3 || routeData[toff + 1] == -1) {

			} else {
				columnTable[r + 3] = checksumBuf[10 + k];
				k++;
			}
			toff += 2;
			r += 11;
		}
	}

	/**
	 * A new run gives every counted house saved state 2.
	 */
	private void fillBlockColors() {
		int toff = levelData[3] * 62;
		int r = 0;

		for (int i = 0; i < 23; i++) {
			if (routeData[toff + 1] == 3 || routeData[toff + 1] == -1) {

			} else {
				columnTable[r + 3] = 2;
			}
			toff += 2;
			r += 11;
		}
	}

	/**
	 * Draws 16 strips, each 8 pixels right and 8 pixels up from the last, starting with strip
	 * cameraOffsetX / 8 % 18 and wrapping to strip 0. For example, cameraOffsetX 21 starts with
	 * strip 2 at y 135.
	 */
	private void drawScrollingBackground(Graphics g) {
		g.setClip(0, 18, 132, 120);
		int ad = cameraOffsetX % 8;
		int xtmp = -(cameraX + ad);
		int ytmp = 130 + ad;

		int repeat = 16;
		int length = cameraOffsetX / 8 % 18;
		if (ad == 0) {
			repeat--;
		}

		int idx = length;
		int i;
		for (i = 0; i < repeat; i++) {
			g.drawImage(tileImages[idx++], xtmp, ytmp, 0x14);
			xtmp += 8;
			ytmp -= 8;
			if (idx == 18) {
				i++;
				break;
			}
		}

		// wrap around to the first tiles
		if (length > 0 && i < repeat) {
			idx = 0;
			for (; i < repeat; i++) {
				g.drawImage(tileImages[idx++], xtmp, ytmp, 0x14);
				xtmp += 8;
				ytmp -= 8;
			}
		}
	}

	/**
	 * Draws the queues in order 0 to 4, each clipped to the 132-pixel width and to y 18 to 138. An
	 * entry's clip value moves its left edge.
	 */
	private void drawSprites(Graphics g1) {
		for (int j = 0; j < 5; j++) {
			if (outputCounts[j] > 0) {
				int i = queueLimits[j * 2]; // start offset of this queue
				for (int k = 0; k < outputCounts[j]; k++) {
					int ptr = spriteData2[i++];
					int dx = spriteData2[i++];
					int dy = spriteData2[i++]; // worldY
					int spriteIndex = dx + spriteData[ptr++]; // spriteX1
					int dz = dy + spriteData[ptr++]; // spriteY1
					int right = spriteIndex + spriteData[ptr++]; // spriteX2
					int bottom = dz + spriteData[ptr++]; // spriteY2
					if (spriteIndex < 0) {
						spriteIndex = 0;
					}
					if (right > 132) {
						right = 132;
					}
					clipX = spriteData2[i++];
					if (clipX != 0) {
						clipX = clipX * 2 / 4;
						clipX += 138 - dy - cameraX;
						if (spriteIndex < clipX) {
							spriteIndex = clipX;
						}
					}

					if (dz < 18) {
						dz = 18;
					}
					if (bottom > 138) {
						bottom = 138;
					}
					if (right > spriteIndex && bottom > dz) {
						g1.setClip(spriteIndex, dz, right - spriteIndex, bottom - dz);
						g1.drawImage(spriteSheet, dx + (((spriteData[ptr++]) << 8) + (spriteData[ptr++] & 0xff)),
								dy + (((spriteData[ptr++]) << 8) + (spriteData[ptr++] & 0xff)), 20);
					}
				}
			}
		}
	}

	private int frameCount;

	private int stepTimer;

	private int stageCounter;

	private int eventCode;

	private int offsetValue;

	private int keyCode;

	private int frameIndex;

	private int scrollPos;

	private byte stateByte;

	private int delayTicks;

	private int waitTime;

	private int modeValue;

	// Draws the image pieces of one sprite frame; each piece is a clip rectangle plus a sheet offset.
	private void drawSpriteRegions(int base, int col, int row, int x, int y) {
		int clipX = graphics2.getClipX();
		int clipY = graphics2.getClipY();
		int clipWidth = graphics2.getClipWidth();
		int clipHeight = graphics2.getClipHeight();
		int pos = (spriteData[base + 0] << 8) + (spriteData[base + 1] & 0xFF) +
				col * spriteData[base + 3] * 2 +
				row * spriteData[base + 2] * 2;
		for (int remaining = spriteData[base + 2] - 1; remaining >= 0; remaining--) {
			int spriteOff = (spriteData[pos++] << 8) + (spriteData[pos++] & 0xFF);
			graphics2.setClip(x + spriteData[spriteOff++], y + spriteData[spriteOff++],
					spriteData[spriteOff++], spriteData[spriteOff++]);
			graphics2.drawImage(spriteSheet,
					x + ((spriteData[spriteOff++] << 8) + (spriteData[spriteOff++] & 0xFF)),
					y + ((spriteData[spriteOff++] << 8) + (spriteData[spriteOff++] & 0xFF)),
					Graphics.TOP | Graphics.LEFT);
		}
		graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Phase 3 draws a full or incremental frame, phase 1 the current screen when marked, phase 2
	 * the summary, phase 4 the day name and loading text, and phase 0 the intro pages or loading
	 * bar.
	 */
	@Override
	public void paint(Graphics graphics) {
		// While hidden is set nothing is drawn and the key queue is not reset.
		if (!hidden) {
			try {
				graphics2 = graphics;
				if (phase == 3) {
					if (fullRedraw) {
						fullRedraw = false;
						drawStageStart(graphics);
					} else if (dirty) {
						drawScrollingBackground(graphics);
						drawSprites(graphics);
						drawHud(graphics);
					}
				} else if (phase == 1) {
					// On the name screen the blink needs a redraw at regular intervals.
					if (nextScreen == 15 && (loopCount & 4) == 0) {
						hudDirty = true;
					}
					if (hudDirty) {
						hudDirty = false;
						drawScreen(graphics);
					}
				} else if (phase == PHASE_MAIN_ACTION) {
					drawMainMenu();
				} else if (phase == 4) {
					drawFrame();
					graphics.setFont(font);
					graphics.setColor(16777215);
					drawCenteredText(this.colorIndex[levelData[4 + levelData[3] * 81]], 79);
					drawCenteredText(5, 93);
				} else if (phase == 0) {
					if (dirtyFlag > 0) {
						if (hudDirty) {
							hudDirty = false;
							graphics.setColor(0);
							graphics.fillRect(0, 0, 132, 176);
							if (introKind == 0) {
								if (logoImage != null) {
									graphics.drawImage(logoImage, (132 - logoImage.getWidth()) / 2,
											(168 - logoImage.getHeight()) / 2,
											Graphics.TOP | Graphics.LEFT);
								}
							} else {
								drawMessage(29);
							}
						}
					} else if (splashImage != null) {
						graphics.drawImage(splashImage, 0, 0,
								Graphics.TOP | Graphics.LEFT);
						graphics.setColor(16777215);
						shadowEnabled = true;
						graphics.setFont(smallFont);
						drawCenteredTextInFont(smallFont, 1, 12);
						drawProgressBar(this.animSpeeds[cursorPos], 75, 158, 16777215);
					}
				}
			} catch (NullPointerException e) {
			}
			// The first paint after start or resume drops keys queued before it.
			if (!initialized) {
				keyTail = keyHead;
				initialized = true;
			}
		}
	}

	/**
	 * Screens below 10 are row menus with the selected row in red between two marker sprites.
	 * Higher screens draw their title from mapData and their own page.
	 */
	private void drawScreen(Graphics graphics) {
		prepareBackground();
		if (nextScreen < 10) {
			int textY = 40;
			if (nextScreen == 0) {
				drawSpriteRegions(738, 0, 0, 114, 165);
			}
			graphics.setFont(font);
			graphics.setColor(16711680);
			drawTopIcon(scriptData[nextScreen * 6 + 1] & 0xFF);
			drawBottomIcon(scriptData[nextScreen * 6 + 2] & 0xFF);
			graphics.setColor(16777215);
			if (nextScreen == 7) {
				if (frameTick == 255) {
					drawCenteredText(lapTimer, textY);
					textY += 13;
					drawIconAt(scriptData[nextScreen * 6 + 0] & 0xFF, textY);
				} else {
					drawCenteredText(lapTimer, textY);
					textY += 13;
					drawCenteredText(frameTick, textY);
					textY += 13;
					drawIconAt(scriptData[nextScreen * 6 + 0] & 0xFF, textY);
				}
			} else if (nextScreen == 1) {
				drawCenteredText(this.menuItemIds[levelData[3]], 15);
			} else {
				drawIconAt(scriptData[nextScreen * 6 + 0] & 0xFF, textY);
			}
			if (nextScreen == 2 || nextScreen == 3) {
				drawCenteredText(this.rowIcons[levelData[3]], 126);
			}
			int lineCount = scriptData[nextScreen * 6 + 3] & 0xFF;
			byte align = scriptData[nextScreen * 6 + 5];
			short selected = actions[nextScreen];
			// For example, 5 rows at 50% start at 88 - 2 × 13 = 62.
			int rowY = 176 * align / 100 - lineCount / 2 * 13;
			int rowIndex = 0;
			int row = 0;
			while (row < lineCount) {
				int code = this.codeB[rowIndex + (scriptData[nextScreen * 6 + 4] & 0xFF)] & 0xFF;
				if (code == 0) {
					code = iconFor(nextScreen, rowIndex);
				}
				int color = 16777215;
				if (rowIndex == selected) {
					color = 16711680;
				}
				graphics.setColor(color);
				byte prefixCode = 0;
				if ((nextScreen == 1 && rowIndex == 0) || (nextScreen == 3 && rowIndex == 0)) {
					prefixCode = this.colorIndex[levelData[4 + levelData[3] * 81]];
				}
				int lines = drawWrappedText(code, prefixCode, 0, rowY, 12);
				if (rowIndex == selected) {
					int indent = 6;
					if (lines > 0) {
						indent += lines * 12 / 2;
					}
					drawSpriteRegions(282, 0, 0, 10, rowY + indent - 1);
					drawSpriteRegions(282, 0, 1, 122, rowY + indent - 1);
				}
				rowY = rowY + 13;
				if (lines > 0) {
					rowY += lines * 12;
				}
				row++;
				rowIndex = row;
			}
		} else {
			graphics.setFont(font);
			graphics.setColor(16711680);
			drawTopIcon(mapData[(nextScreen - 10) * 4 + 2] & 0xFF);
			drawBottomIcon(mapData[(nextScreen - 10) * 4 + 3] & 0xFF);
			graphics.setColor(16777215);
			drawIconAt(mapData[(nextScreen - 10) * 4 + 0] & 0xFF,
					176 * mapData[(nextScreen - 10) * 4 + 1] / 100);
			if (nextScreen == 11) {
				drawSettingsPage();
			} else if (nextScreen == 10) {
				drawMainMenu();
			} else if (nextScreen == 12) {
				drawOptionsPage();
			} else if (nextScreen == 13 || nextScreen == 16) {
				drawRankPage();
			} else if (nextScreen == 21) {
				drawMenuPage();
			} else if (nextScreen == 14) {
				drawTitlePage();
			} else if (nextScreen == 15) {
				drawTextGrid();
			} else if (nextScreen == 17 || nextScreen == 20 || nextScreen == 18) {
				drawMessage(36);
			} else if (nextScreen == 19) {
				drawHelpPage();
			}
		}
	}

	private void prepareBackground() {
		if (nextScreen != 10) {
			if (nextScreen == 19 || nextScreen == 1 || nextScreen == 13 || nextScreen == 16) {
				drawBackdrop();
			} else {
				drawFrame();
			}
		}
	}

	/**
	 * Option rows show the text for their current value: music on row 0 and vibration on row 1.
	 */
	private int iconFor(int screen, int index) {
		byte code = 0;
		if ((screen == 6 && index == 0) || (screen == 9 && index == 0) || (screen == 5 && index == 0)) {
			code = this.altLabelCodes[levelData[0]];
		}
		if ((screen == 6 && index == 1) || (screen == 9 && index == 1) || (screen == 5 && index == 1)) {
			code = this.labelCodes[levelData[2]];
		}
		return code;
	}

	private void drawSettingsPage() {
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		int y = 66;
		drawCenteredText(30, y);
		y = y + 13;
		drawCenteredTitle(y, readInt(checksumBuf, 2));
		int y1 = 103;
		drawCenteredText(12, y1);
		y1 = y1 + 13;
		drawCenteredTitle(y1, readLevelInt(levelData[3], 0));
	}

	private void drawOptionsPage() {
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		int y = 59;
		drawCenteredText(this.menuItemIds[levelData[3]], y);
		y = y + 13;
		drawCenteredText(21, y);
		int y1 = 93;
		drawCenteredText(30, y1);
		y1 = y1 + 13;
		drawCenteredTitle(y1, readInt(checksumBuf, 2));
		int y2 = 126;
		drawCenteredText(12, y2);
		y2 = y2 + 13;
		drawCenteredTitle(y2, readLevelInt(levelData[3], 0));
	}

	private void drawRankPage() {
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		int y = 38;
		int line = 0;
		while (line < 8) {
			graphics2.drawSubstring(textStrings[2], line + 1, 1, 11, y, Graphics.TOP | Graphics.LEFT);
			drawSixDigits(25, y, readLevelInt(animFrame, line));
			readLevelChars(animFrame, line, charBuffer);
			drawLetters(charBuffer, 73, y, line);
			y += 12;
			line++;
		}
		drawCenteredText(this.rowIcons[animFrame], 144);
	}

	/**
	 * Letters are centred on a fixed pitch, so names line up in columns.
	 */
	private void drawLetters(char[] chars, int x, int y, int index) {
		int step = charSpacing + 0;
		int i = 0;
		while (i < 6) {
			graphics2.drawChars(chars, i, 1, x + i * step - font.charsWidth(chars, i, 1) / 2, y, Graphics.TOP | Graphics.LEFT);
			i++;
		}
	}

	private void drawMenuPage() {
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		int y = 63;
		drawCenteredText(90, y);
		y = y + 13;
		drawCenteredText(91, y);
		y = y + 13;
		drawCenteredText(92, y);
		y = y + 13;
		drawCenteredText(93, y);
	}

	private void drawTitlePage() {
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		drawCenteredText(routeCursor, 88);
	}

	// Letter picker: a grid of characters with a cursor, and the entered letters below it.
	private void drawTextGrid() {
		int length = textStrings[48 + alphabetPage].length();
		int cell = 12;
		int startX = (132 - 7 * cell) / 2;
		int rowStep = cell + 0;
		int startY = 65;
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		int lineCount = 6;
		int idx = 0;
		int gy = 0;
		while (gy < 5 && idx < length) {
			int gx = 0;
			while (gx < 8) {
				graphics2.drawSubstring(textStrings[48 + alphabetPage], idx, 1, startX + gx * cell - font.substringWidth(textStrings[48 + alphabetPage], idx, 1) / 2, startY + gy * rowStep, Graphics.TOP | Graphics.LEFT);
				idx++;
				// Stops at the end of the current alphabet page, so a short page leaves the rest
				// of the grid empty; the outer loop then ends too.
				if (idx == length) {
					break;
				}
				gx++;
			}
			gy++;
		}
		drawSpriteRegions(282, 8, 0, 3 + startX + cursorCol * cell, 7 + startY + cameraX2 * rowStep);
		drawSpriteRegions(282, 9, 0, 8 + startX + cursorCol * cell, 7 + startY + cameraX2 * rowStep);
		drawSpriteRegions(282, 10, 0, 3 + startX + cursorCol * cell, 12 + startY + cameraX2 * rowStep);
		drawSpriteRegions(282, 11, 0, 8 + startX + cursorCol * cell, 12 + startY + cameraX2 * rowStep);
		int letterStep = charSpacing + 0;
		int letterX = (132 - (lineCount - 1) * letterStep) / 2;
		int letterY = 137;
		int li = 0;
		while (li < lineCount) {
			// The letter at nameLength is drawn only while flag bit 8 is set, which makes the
			// current input position blink.
			if (li != nameLength || (loopCount & 8) != 0) {
				graphics2.drawChars(charBuffer, li, 1, letterX + li * letterStep - font.charsWidth(charBuffer, li, 1) / 2, letterY, Graphics.TOP | Graphics.LEFT);
			}
			li++;
		}
	}

	private void drawHelpPage() {
		graphics2.setColor(16711680);
		graphics2.setFont(smallFont);
		drawCenteredTextInFont(smallFont, 81, 15);
		graphics2.setFont(font);
		graphics2.setColor(16777215);
		int y = 42;
		int code = 82;
		int i = 0;
		while (i < 8) {
			drawCenteredText(code++, y);
			y = y + 13;
			i++;
		}
	}

	// Draws a text page of nine lines separated by '}'; trailing "} " pairs are empty lines.
	private void drawMessage(int y) {
		try {
			graphics2.setColor(16777215);
			graphics2.setFont(font);
			int textId = bufLen + menuCursor;
			int length = textStrings[textId].length();
			if (redrawNeeded) {
				redrawNeeded = false;
				fadeLevel = 10;
				int lastIdx = length - 1;
				for (int k = length - 1; k >= 0; k--) {
					if (textStrings[textId].charAt(k) == '}') {
						if (k != lastIdx - 1 || textStrings[textId].charAt(lastIdx) != ' ') {
							break;
						}
						k--;
						lastIdx = k;
						fadeLevel--;
					}
				}
			}
			int segStart = 0;
			int lineY = y + ((9 - fadeLevel) * 13 / 2);
			int seg = 9;
			while (seg > 0) {
				int segEnd = length;
				int j = segStart;
				while (j < length) {
					if (textStrings[textId].charAt(j) == '}') {
						segEnd = j;
						break;
					}
					j++;
				}
				int segLen = segEnd - segStart;
				graphics2.drawSubstring(
						textStrings[textId],
						segStart,
						segLen,
						(132 - font.substringWidth(textStrings[textId], segStart, segLen)) / 2 + 1,
						lineY,
						Graphics.TOP | Graphics.LEFT);
				segStart = segEnd + 1;
				lineY += 13;
				seg--;
			}
			int unused = 0;
			if (menuCount > 1) {
				int arrow = 64;
				if (menuCursor == 0) {
					arrow = 62;
				} else if (menuCursor == menuCount - 1) {
					arrow = 63;
				}
				drawCenteredText(arrow, y + 117 + 6);
			}
		} catch (NullPointerException e) {
		}
	}

	private void drawFrame() {
		graphics2.setClip(0, 0, 132, 176);
		graphics2.setColor(1048576);
		graphics2.fillRect(0, 0, 132, 176);
		drawBorder();
		graphics2.setColor(16711680);
		graphics2.setFont(smallFont);
		drawCenteredTextInFont(smallFont, 1, 15);
	}

	private void drawBackdrop() {
		graphics2.setClip(0, 0, 132, 176);
		graphics2.setColor(1048576);
		graphics2.fillRect(0, 0, 132, 176);
		drawBorder();
	}

	/**
	 * For example, 50 percent at 75 percent width gives a bar 99 pixels wide, filled over 51.
	 */
	private void drawProgressBar(int percent, int widthPct, int y, int color) {
		int x = 132 * ((100 - widthPct) / 2) / 100;
		int barWidth = 132 * widthPct / 100;
		int filled = percent * barWidth / 100 + 2;
		graphics2.setColor(color);
		graphics2.drawRect(x - 2, y - 2, barWidth + 5, 6);
		graphics2.setColor(((((color & 0xff0000) >> 16) * 66 / 100) << 16) | ((((color & 0xff00) >> 8) * 66 / 100) << 8) | (((color & 0xff) * 66 / 100)));
		graphics2.fillRect(x, y, filled, 3);
		graphics2.setColor(color);
		graphics2.drawLine(x, y, x + filled - 2, y);
		graphics2.drawLine(x, y + 1, x, y + 1);
		graphics2.setColor(((((color & 0xff0000) >> 16) * 33 / 100) << 16) | ((((color & 0xff00) >> 8) * 33 / 100) << 8) | (((color & 0xff) * 33 / 100)));
		graphics2.drawLine(x + 1, y + 2, x + filled - 1, y + 2);
		graphics2.drawLine(x + filled - 1, y + 1, x + filled - 1, y + 1);
	}

	// Four nested rectangles, each ring darker than the previous one.
	private void drawBorder() {
		int color = 16711680;
		int ring = 0;
		while (ring < 4) {
			int right = 132 - ring - 1;
			int bottom = 176 - ring - 1;
			graphics2.setColor(color);
			graphics2.drawLine(ring, ring, right, ring);
			graphics2.drawLine(right, ring, right, bottom);
			graphics2.drawLine(right, bottom, ring, bottom);
			graphics2.drawLine(ring, bottom, ring, ring);
			color = ((((color & 0xff0000) >> 16) * 75 / 100) << 16) | ((((color & 0xff00) >> 8) * 75 / 100) << 8) | (((color & 0xff) * 75 / 100));
			ring++;
		}
	}

	private void drawIconAt(int icon, int y) {
		if (icon != 255) {
			drawCenteredText(icon, y);
		}
	}

	private void drawTopIcon(int icon) {
		if (icon != 255) {
			drawText(icon, 5, 160);
		}
	}

	private void drawBottomIcon(int icon) {
		if (icon != 255) {
			drawRightText(icon, 6, 160);
		}
	}

	/**
	 * Draws the route summary: footer, stage heading, house rows, prompt and counters. While
	 * exitFlag is set, texts 79 and 80 are shown instead.
	 */
	private void drawMainMenu() {
		drawPanelBackground();
		graphics2.setFont(font);
		graphics2.setColor(16776960);
		if (!exitFlag) {
			drawFooter(lastKey);
			if (keyHeld) {
				drawItemIcon(lastKey);
			}
			if (showBadges) {
				drawItems();
			}
			if (fromTitle && !isFinalState) {
				drawWrappedText(42, 0, 26, 150, 13);
			}
			if (isFinalState) {
				bonusPending = true;
				drawWrappedText(5, 0, 26, 150, 13);
			}
			if (soundOn) {
				drawRightButton();
			}
			if (roundWon) {
				drawLeftButton();
			}
		} else {
			if (columnIndex > 0) {
				drawItems();
			}
			drawWrappedText(79, 0, -29, 15, 13);
			drawWrappedText(80, 0, 26, 150, 13);
		}
	}

	private void drawFooter(int key) {
		drawWrappedText(this.menuItemIds[levelData[3]], 0, -29, 15, 13);
		drawWrappedText(this.colorIndex[levelData[4 + levelData[3] * 81]], 0, -29, 29, 13);
	}

	private void drawItemIcon(int key) {
		int icon = 0;
		if (cursorPos == 0) {
			if (key == 0) {
				icon = 46;
			} else if (key == 1) {
				icon = 17;
			}
		} else {
			if (cursorPos == 1) {
				if (key == 2) {
					if (blinkState) {
						icon = 22;
					}
				} else if (key == 3) {
					icon = 56;
				} else if (key == 4) {
					icon = 55;
				} else if (key == 5) {
					icon = 76;
				}
			}
		}
		if (icon != 0) {
			drawWrappedText(icon, 0, 26, 137, 13);
		}
	}

	// Item records are three bytes: kind, position, flag.
	private void drawItems() {
		int offset = 0;
		int n = 0;
		while (n < columnIndex) {
			int value = recordBuffer[offset + 1];
			byte kind = recordBuffer[offset + 0];
			int baseY = 0;
			if (value >= 1 && value <= 10) {
				baseY = 161;
				value--;
			} else if (value >= 12 && value <= 21) {
				baseY = 76;
				value -= 12;
			}
			int top = baseY - value * 7;
			int x = 104 - (top >> 1);
			drawSpriteRegions(282, kind + 3, 0, x, top);
			if (cursorPos == 1 && lastKey == 0) {
				byte flag = recordBuffer[offset + 2];
				if (flag == 0 || flag == 1 || flag == 2) {
					drawSpriteRegions(306, (levelData[3] + 1) * 7 - 1, 0, x + 16, top - 3);
				}
			}
			offset += 3;
			n++;
		}
	}

	private void fillBand(int y, int height, int color) {
		graphics2.setColor(color);
		graphics2.fillRect(0, y, 132, height);
	}

	/**
	 * Draws count slanted lines from x start, from y w1 to y w2.
	 */
	private void drawVerticalLines(int start, int w1, int w2, int count, int color) {
		graphics2.setColor(color);
		int end = count + start;
		while (start < end) {
			graphics2.drawLine(start - (w1 >> 1), w1, start - (w2 >> 1), w2);
			start++;
		}
	}

	private void drawPanelBackground() {
		graphics2.setColor(32512);
		graphics2.setClip(0, 0, 132, 176);
		graphics2.fillRect(0, 0, 132, 176);
		fillBand(0, 6, 0);
		fillBand(6, 1, 0x808080);
		fillBand(84, 1, 0x808080);
		fillBand(85, 6, 0);
		fillBand(91, 1, 0x808080);
		fillBand(169, 1, 0x808080);
		fillBand(170, 6, 0);
		drawVerticalLines(114, 6, 84, 1, 0x808080);
		drawVerticalLines(115, 6, 84, 8, 0);
		drawVerticalLines(123, 6, 84, 1, 0x808080);
		drawVerticalLines(114, 91, 169, 1, 0x808080);
		drawVerticalLines(115, 91, 169, 8, 0);
		drawVerticalLines(123, 91, 169, 1, 0x808080);
	}

	private void drawLeftButton() {
		drawWrappedText(4, 0, -29, 44, 13);
		drawCenteredNumber(-29, 57, shownScore);
	}

	private void drawRightButton() {
		drawWrappedText(11, 0, -29, 44, 13);
		drawCenteredNumber(-29, 57, shownBonus);
	}

	// Draws a text, optionally followed by a second one, split into lines at '}'; returns the extra line count.
	private int drawWrappedText(int textId, int suffixId, int x, int y, int lineHeight) {
		graphics2.setFont(font);
		int length = textStrings[textId].length();
		textStrings[textId].getChars(0, length, nameBuffer, 0);
		if (suffixId != 0) {
			if (nameBuffer[length - 1] != '}') {
				nameBuffer[length++] = ' ';
			}
			int suffixLen = textStrings[suffixId].length();
			textStrings[suffixId].getChars(0, suffixLen, nameBuffer, length);
			length += suffixLen;
		}
		int segments = 1;
		int p = 0;
		while (p < length) {
			if (nameBuffer[p] == '}') {
				segments++;
			}
			p++;
		}
		int segStart = 0;
		int s = 0;
		while (s < segments) {
			int segEnd = segStart;
			while (segEnd < length) {
				if (nameBuffer[segEnd] != '}' && segEnd != length - 1) {
					segEnd++;
				} else {
					if (segEnd == length - 1) {
						segEnd++;
					}
					int charsWidth = font.charsWidth(nameBuffer, segStart, segEnd - segStart);
					int drawX = (132 - charsWidth) / 2 + x;
					if (drawX + charsWidth > 130) {
						drawX -= drawX + charsWidth - 130;
					} else if (drawX < 2) {
						drawX = 2;
					}
					graphics2.drawChars(nameBuffer, segStart, segEnd - segStart, drawX, y, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
			segStart = segEnd + 1;
			y += lineHeight;
			s++;
		}
		return segments - 1;
	}

	/**
	 * Counts the digits of a value up to 6 digits; 4200 gives 4, and 0 gives 1.
	 */
	private int digitCount(int value) {
		int digits = 6;
		int zeros = 0;
		int div = 100000;
		while (zeros < 6 && value / div % 10 == 0) {
			digits--;
			div /= 10;
			zeros++;
		}
		if (digits == 0) {
			digits = 1;
		}
		return digits;
	}

	/**
	 * Right-aligned in width digits, with leading zeros.
	 */
	private void drawPaddedNumber(int x, int y, int value, int width) {
		if (width > 0) {
			int place = 1;
			for (int i = width - 1; i >= 0; i--) {
				digitBuffer2[i] = (char) (48 + value / place % 10);
				place *= 10;
			}
			graphics2.drawChars(digitBuffer2, 0, width, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private int drawSixDigits(int x, int y, int value) {
		digitBuffer2[0] = (char) (48 + value / 100000 % 10);
		digitBuffer2[1] = (char) (48 + value / 10000 % 10);
		digitBuffer2[2] = (char) (48 + value / 1000 % 10);
		digitBuffer2[3] = (char) (48 + value / 100 % 10);
		digitBuffer2[4] = (char) (48 + value / 10 % 10);
		digitBuffer2[5] = (char) (48 + value % 10);
		graphics2.drawChars(digitBuffer2, 0, 6, x, y, Graphics.TOP | Graphics.LEFT);
		return font.charsWidth(digitBuffer2, 0, 6);
	}

	private int drawSixDigitsRight(int rightX, int y, int value) {
		digitBuffer2[0] = (char) (48 + value / 100000 % 10);
		digitBuffer2[1] = (char) (48 + value / 10000 % 10);
		digitBuffer2[2] = (char) (48 + value / 1000 % 10);
		digitBuffer2[3] = (char) (48 + value / 100 % 10);
		digitBuffer2[4] = (char) (48 + value / 10 % 10);
		digitBuffer2[5] = (char) (48 + value % 10);
		int charsWidth = font.charsWidth(digitBuffer2, 0, 6);
		graphics2.drawChars(digitBuffer2, 0, 6, 132 - (rightX + charsWidth), y, Graphics.TOP | Graphics.LEFT);
		return charsWidth;
	}

    /**
     * Two digits for 0 to 99; lives stop at 99.
     */
    private int drawDigits(int x, int y, int value) {
        digitBuffer[0] = (char) (48 + value / 10);
        digitBuffer[1] = (char) (48 + value % 10);
        graphics2.drawChars(digitBuffer, 0, 2, x, y, 20);
        return font.charsWidth(digitBuffer, 0, 2);
    }

    /**
     * Centred using the width of '0' times the digit count.
     */
    private void drawCenteredNumber(int x, int y, int value) {
        int digits = digitCount(value);
        drawPaddedNumber((132 - font.substringWidth(textStrings[2], 0, 1) * digits) / 2 + x, y, value, digits);
    }

    private void drawShadowText(int index, int x, int y) {
        shadowEnabled = false;
        int color = graphics2.getColor();
        graphics2.setColor(0);
        graphics2.drawString(textStrings[index], x + 1, y + 1, 20);
        graphics2.setColor(color);
    }

    private void drawText(int index, int x, int y) {
        if (shadowEnabled) {
            drawShadowText(index, x, y);
        }

        graphics2.drawString(textStrings[index], x, y, 20);
    }

    private void drawCenteredText(int index, int y) {
        int x = (132 - font.stringWidth(textStrings[index])) / 2;
        if (shadowEnabled) {
            drawShadowText(index, x, y);
        }

        graphics2.drawString(textStrings[index], x, y, 20);
    }

    private void drawCenteredTextInFont(Font fontToUse, int index, int y) {
        int x = (132 - fontToUse.stringWidth(textStrings[index])) / 2;
        if (shadowEnabled) {
            drawShadowText(index, x, y);
        }

        graphics2.drawString(textStrings[index], x, y, 20);
    }

    private void drawRightText(int index, int rightMargin, int y) {
        graphics2.drawString(textStrings[index], 132 - font.stringWidth(textStrings[index]) - rightMargin, y, 20);
    }

    private void drawCenteredTitle(int y, int value) {
        drawSixDigits((132 - font.substringWidth(textStrings[2], 0, 1) * 6) / 2, y, value);
    }

    /**
     * Full redraw at the start of play: background, bottom bar with the pause label, and every HUD
     * field marked dirty.
     */
    private void drawStageStart(Graphics graphics) {
        graphics.setFont(font);
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(1048576);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(16711680);
        graphics.fillRect(0, 156, 132, 20);
        graphics.setColor(16777215);
        drawRightText(58, 6, 160);
        graphics.setColor(16777215);
        drawSpriteRegions(282, 0, 0, 9, 147);
        bonusLabelWidth = font.stringWidth("BONUS:");
        redrawBonus = true;
        dirtyFlag2 = true;
        gameOver = true;
        bonusWidth = 0;
        bufferHeight = 0;
        if (!finishing) {
            fadeIn = true;
        } else {
            levelDone = true;
        }

        drawHud(graphics);
    }

    /**
     * Redraws only the marked fields; each is first cleared to the previous width. "XX" replaces a
     * counter whose code flag is on.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setFont(font);
        if (!finishing) {
            if (fadeIn) {
                fadeIn = false;
                graphics.setColor(1048576);
                graphics.fillRect(0, 0, 132, 18);
                graphics.setColor(16777215);
                graphics.drawString("SCORE:", 4, 4, 20);
                bufferX = 4 + font.stringWidth("SCORE:");
                bufferWidth = 0;
                drawSpriteRegions(282, 2, 0, 106, 9);
                dirtyFlag2 = true;
                cameraDirty = true;
            }

            if (cameraDirty) {
                cameraDirty = false;
                graphics.setColor(1048576);
                graphics.fillRect(bufferX, 0, bufferWidth, 18);
                graphics.setColor(16777215);
                bufferWidth = drawSixDigits(bufferX, 4, shownScore);
            }
        } else {
            if (levelDone) {
                levelDone = false;
                graphics.setColor(1048576);
                graphics.fillRect(0, 0, 132, 18);
                graphics.setColor(16777215);
                graphics.drawString("TIMER:", 4, 4, 20);
                bufferX = 4 + font.stringWidth("TIMER:");
                bufferWidth = 0;
                drawSpriteRegions(282, 2, 0, 106, 9);
                hasNamed = true;
                dirtyFlag2 = true;
            }

            if (hasNamed) {
                hasNamed = false;
                graphics.setColor(1048576);
                graphics.fillRect(bufferX, 0, bufferWidth, 18);
                graphics.setColor(16777215);
                bufferWidth = drawSixDigits(bufferX, 4, bonusDelay);
            }
            if (gameMode == 4) {
                graphics.setColor(16711680);
                drawCenteredText(77, 79);
            } else if (!paused) {
                graphics.setColor(16711680);
                drawWrappedText(78, 0, 0, 26, 13);
            }
        }

        if (dirtyFlag2) {
            dirtyFlag2 = false;
            graphics.setColor(1048576);
            graphics.fillRect(115, 0, bufferHeight, 18);
            graphics.setColor(16777215);
            if (flags[1] == 1) {
                graphics.drawString("XX", 115, 4, 20);
                bufferHeight = font.stringWidth("XX");
            } else {
                bufferHeight = drawDigits(115, 4, checksumBuf[1]);
            }

            bufferHeight++;
        }

        if (redrawBonus) {
            redrawBonus = false;
	    graphics.setColor(1048576);
	    graphics.fillRect(18, 138, bonusWidth, 18);
	    graphics.setColor(16777215);
	    if (flags[0] == 1) {
		graphics.drawString("XX", 18, 142, 20);
		bonusWidth = font.stringWidth("XX");
	    } else {
		bonusWidth = drawDigits(18, 142, checksumBuf[0]);
	    }

	    bonusWidth++;
        }

        if (gameOver) {
            gameOver = false;
            graphics.setColor(1048576);
            graphics.fillRect(18 + bonusWidth, 138, 132 - (18 + bonusWidth), 18);
            graphics.setColor(16777215);
            graphics.drawString("BONUS:", 132 - (5 + drawSixDigitsRight(5, 142, shownBonus) + bonusLabelWidth), 142, 20);
        }
    }

    /**
     * Score at rank slot for a difficulty.
     */
    private int readLevelInt(int level, int slot) {
	return readInt(levelData, 5 + level * 81 + slot * 4);
    }

    /**
     * Name at rank slot for a difficulty.
     */
    private void readLevelChars(int level, int slot, char[] chars) {
        int offset = 37 + level * 81 + slot * 6;
	for (int index = 0; index < 6; index++) {
	    chars[index] = (char) (levelData[offset + index] & 0xFF);
	}
    }

    private void resetState() {
	gameThread = null;
	dataIn = null;
	hudDirty = true;
	running = true;
	redrawNeeded = false;
	ended = false;
	fadeLevel = 0;
	loopCount = 0;
	nameLength = 0;
	fieldOffset = 0;
	streamedColumn = 0;
	comboStep = 0;
	extraOffset = 0;
	counter = 0;
	extraSpriteBase = 0;
	levelIndex = 0;
	throwTimer = 0;
	bundles = 0;
	bonusTimer3 = 0;
	frameTimeMillis = 0L;
	deliveries = 0;
	bonus = 0;
	cursorY = 0;
	cameraY = 0;
	columnIndex2 = 2;
	cursorX2 = 2;
	targetHeading = 2;
	bonusCount = 0;
	throwState = 0;
	gameMode = 0;
	papers = 15;
	fxCursor = 0;
	// Ordinary objects start after the 20 slots reserved for type 20.
	crashCount = 20;
	cheatFlags = 0;
    }

    private void loadFonts() {
        // Font.getFont(FACE_SYSTEM, STYLE_BOLD, size): 0 is medium and 8 is small.
        smallFont = Font.getFont(0, 1, 0);
	font = Font.getFont(0, 1, 8);
    }

    public void startGame() {
        gameThread = new Thread(this);
        if (gameThread != null) {
            gameThread.start();
        }
    }

    /**
     * Closes the store; the loop ends after its current pass.
     */
    public void stopGame() {
        closeRecordStore();
        running = false;
        gameThread = null;
        System.gc();
    }

    /**
     * hidden makes repeated calls do nothing until showNotify clears it. Phases 3 and 6 are sent
     * back to phase 1 with screen 4, whose action entry is cleared.
     */
    public void hideNotify() {
        if (!hidden) {
            if ((phase != 3) && (phase != 6)) {
                if (((phase == 1) && (nextScreen == 10) && (!fromTitle)) || ((phase == PHASE_MAIN_ACTION) && (!fromTitle))) {
                    exitFlag = true;
                } else if (((phase == PHASE_MAIN_ACTION) && (isFinalState)) || (phase == 4)) {
                    pauseRequested = true;
                }
            } else {
                nextScreen = 4;
		actions[nextScreen] = 0;
                phase = 1;
            }
            initDone = true;
            loadDone = false;
            if (phase != 0) {
                bonusTimer3 = 0;
                bundles = 0;
                stopRequested = true;
                abortRequested = true;
            }
            hidden = true;
        }
    }

    /**
     * Only acts after hideNotify has set hidden. It forces a HUD repaint and clears initialized
     * so state is rebuilt on resume.
     */
    public void showNotify() {
        if (hidden) {
            loadDone = true;
            hudDirty = true;
            hidden = false;
            initialized = false;
        }
    }

    // Key events are queued in a 20-slot ring buffer
    public void keyPressed(int keyCode) {
        // Keys during phase 0 are ignored.
        if (phase != 0) {
            keyCodes[keyHead] = keyCode;
            keyState[keyHead] = KEY_PRESSED;
	        if (++keyHead == MAX_KEY_EVENTS) {
                keyHead = 0;
            }
        }
    }

    public void keyReleased(int keyCode) {
        if (phase != 0) {
            keyCodes[keyHead] = keyCode;
            keyState[keyHead] = KEY_RELEASED;
	        if (++keyHead == MAX_KEY_EVENTS) {
                keyHead = 0;
            }
        }
    }

    /**
     * Called by stopGame; a failure to close is ignored.
     */
    private void closeRecordStore() {
        try {
            if (recordStore != null) {
				recordStore.closeRecordStore();
            }
        } catch (RecordStoreException recordStoreException) {
        }
    }
}

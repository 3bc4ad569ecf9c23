package game2;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameScreen extends GameCanvas implements Runnable {
    private final byte[] attackRightScale = {0, 0, 0, 66, -113, -36, -14};
    private final byte[] pathOffsets = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    private volatile Thread gameThread;
    private long frameTimeMillis;
    private int flags2;
    private DataInputStream dataIn;
    private volatile boolean running;
    private volatile boolean initialized;
    private volatile boolean paused2 = false;
    private volatile boolean pauseRequested;
    private volatile int phase;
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
    private boolean soundOn;
    private boolean isFinalState;
    private boolean fromTitle;
    private volatile boolean exitFlag;
    private RecordStore recordStore;
    private byte[] levelData;
    private byte[] checksumBuf;
    private short[] flags;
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
    private int[] keyCodes;
    private byte[] keyState;
    private short[] actions;
    private volatile int nextScreen;
    private int bulletCount;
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
    private char[] charBuffer;
    private boolean redrawNeeded;
    private int fadeLevel;
    private boolean fadeIn;
    private boolean dirtyFlag2;
    private boolean redrawBonus;
    private boolean cameraDirty;
    private boolean gameOver;
    private Image backImage = null;
    private boolean shadowEnabled = false;
    private boolean hudDirty;
    private int cursorX;
    private int countA;
    private int objectCount;
    private int distance;
    private int blinkTimer;
    private int bonusCount2;
    private byte direction;
    private volatile boolean initDone = false;
    private volatile boolean loadDone = false;
    private volatile boolean abortRequested = false;
    private volatile boolean stopRequested = false;
    private Graphics graphics2;
    private int bufferX;
    private int bonusLabelWidth;
    private int bufferWidth;
    private int bufferHeight;
    private int bonusWidth;

    /**
     * Writes value as exactly two digits, so it expects 0 to 99; for example, 7 is drawn as "07".
     * Anchor 20 is TOP|LEFT.
     */
    private int drawDigits(int x, int y, int value) {
        digitBuffer[0] = (char) (48 + value / 10);
        digitBuffer[1] = (char) (48 + value % 10);
        graphics2.drawChars(digitBuffer, 0, 2, x, y, 20);
        return font.charsWidth(digitBuffer2, 0, 2);
    }

    /**
     * Width is the first char of textStrings[2] times the digit count, so this centring assumes
     * every digit is the same width. For example, with 3 digits 8 px wide, x is offset by (132 -
     * 24) / 2 = 54.
     */
    private void drawCenteredNumber(int x, int y, int value) {
        int digits = digitCount(value);
        drawPaddedNumber((132 - font.substringWidth(textStrings[2], 0, 1) * digits) / 2 + x, y, value, digits);
    }

    /**
     * Draws the text in black, offset one pixel down and right, then restores the caller's colour.
     * It also clears shadowEnabled, so later calls draw no shadow until the flag is set again.
     */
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

    /**
     * rightMargin is the gap kept between the end of the text and the 132-pixel right edge.
     */
    private void drawRightText(int index, int rightMargin, int y) {
        graphics2.drawString(textStrings[index], 132 - font.stringWidth(textStrings[index]) - rightMargin, y, 20);
    }

    /**
     * Same centring as drawCenteredNumber, but for a fixed six-digit field.
     */
    private void drawCenteredTitle(int y, int value) {
        drawSixDigits((132 - font.substringWidth(textStrings[2], 0, 1) * 6) / 2, y, value);
    }

    /**
     * Paints the whole 132x176 screen and sets the region flags, so the following drawHud redraws
     * every HUD part. finishing decides whether the SCORE or the TIMER header is rebuilt.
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
     * Repaints only the regions whose flag is set. Each region first fills its previous width with
     * the background, then draws the new value and records the new width for the next erase.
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

            // bufferWidth is 0 right after the label is drawn, so the first erase fills nothing.
            if (cameraDirty) {
                cameraDirty = false;
                graphics.setColor(1048576);
                graphics.fillRect(bufferX, 0, bufferWidth, 18);
                graphics.setColor(16777215);
                bufferWidth = drawSixDigits(bufferX, 4, balance);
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
                drawTextBlock(78, 0, 0, 26, 13);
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

            // Widening by one pixel makes the next erase also cover the column just past the
            // digits.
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

        // Clears everything from the end of the bonus digits to the right edge, then right-aligns
        // the amount with the label to its left.
        if (gameOver) {
            gameOver = false;
            graphics.setColor(1048576);
            graphics.fillRect(18 + bonusWidth, 138, 132 - (18 + bonusWidth), 18);
            graphics.setColor(16777215);
            graphics.drawString("BONUS:", 132 - (5 + drawSixDigitsRight(5, 142, betAmount) + bonusLabelWidth), 142, 20);
        }
    }

    /**
     * Level records are 81 bytes each and start at byte 5. The int slots come first, at 4 bytes
     * each. For example, level 1, slot 2 reads at 5 + 81 + 8 = 94.
     */
    private int readLevelInt(int level, int slot) {
	return readInt(levelData, 5 + level * 81 + slot * 4);
    }

    /**
     * The 6-char slots begin 32 bytes into each record, right after the 8 int slots. For example,
     * level 0, slot 1 starts at 37 + 6 = 43.
     */
    private void readLevelChars(int level, int slot, char[] chars) {
        int offset = 37 + level * 81 + slot * 6;
	for (int index = 0; index < 6; index++) {
	    // The mask keeps bytes above 127 from sign-extending into large char values.
	    chars[index] = (char) (levelData[offset + index] & 0xFF);
	}
    }

    /**
     * Puts counters back to their new-game values. papers starts at 15, crashCount at 20, and the
     * three column or cursor values at 2. running is set true here.
     */
    private void resetState() {
	gameThread = null;
	dataIn = null;
	hudDirty = true;
	running = true;
	redrawNeeded = false;
	ended = false;
	fadeLevel = 0;
	flags2 = 0;
	bulletCount = 0;
	fieldOffset = 0;
	score = 0;
	comboStep = 0;
	extraOffset = 0;
	counter = 0;
	extraSpriteBase = 0;
	levelIndex = 0;
	exitTimer = 0;
	bundles = 0;
	bonusTimer3 = 0;
	frameTimeMillis = 0L;
	deliveries = 0;
	bonus = 0;
	cursorY = 0;
	cameraY = 0;
	columnIndex2 = 2;
	cursorX2 = 2;
	hitCount2 = 2;
	bonusCount = 0;
	bonusBase = 0;
	gameMode = 0;
	papers = 15;
	fxCursor = 0;
	crashCount = 20;
	cheatFlags = 0;
    }

    /**
     * Both fonts use the same face and style. font uses size 8 (large) and smallFont size 0
     * (medium).
     */
    private void loadFonts() {
        smallFont = Font.getFont(0, 1, 0);
	font = Font.getFont(0, 1, 8);
    }

    /**
     * Each call creates and starts a new thread on this Runnable.
     */
    public void startGame() {
        gameThread = new Thread(this);
        if (gameThread != null) {
            gameThread.start();
        }
    }

    /**
     * The record store is closed before running is cleared and the thread reference dropped.
     */
    public void stopGame() {
        closeRecordStore();
        running = false;
        gameThread = null;
        System.gc();
    }

    /**
     * paused2 makes repeated calls do nothing until showNotify clears it. Phases 3 and 6 are sent
     * back to phase 1 with screen 4, whose action entry is cleared.
     */
    public void hideNotify() {
        if (!paused2) {
            if ((phase != 3) && (phase != 6)) {
                if (((phase == 1) && (nextScreen == 10) && (!fromTitle)) || ((phase == 2) && (!fromTitle))) {
                    exitFlag = true;
                } else if (((phase == 2) && (isFinalState)) || (phase == 4)) {
                    pauseRequested = true;
                }
            } else {
                nextScreen = 4;
		actions[nextScreen * 1 + 0] = 0;
                phase = 1;
            }
            initDone = true;
            loadDone = false;
            // Phase 0 keeps its timers. Every other phase drops bonusTimer3 and bundles and raises
            // both stop requests.
            if (phase != 0) {
                bonusTimer3 = 0;
                bundles = 0;
                stopRequested = true;
                abortRequested = true;
            }
            paused2 = true;
        }
    }

    /**
     * Only acts after hideNotify has set paused2. It forces a HUD repaint and clears initialized
     * so state is rebuilt on resume.
     */
    public void showNotify() {
        if (paused2) {
            loadDone = true;
            hudDirty = true;
            paused2 = false;
            initialized = false;
        }
    }

    // Key events are queued in a 20-slot ring buffer
    public void keyPressed(int keyCode) {
        if (phase != 0) {
            keyCodes[keyHead] = keyCode;
            keyState[keyHead] = 1;
	        if (++keyHead == 20) {
                keyHead = 0;
            }
        }
    }

    /**
     * Shares the ring buffer with keyPressed, so press and release order is kept.
     */
    public void keyReleased(int keyCode) {
        if (phase != 0) {
            keyCodes[keyHead] = keyCode;
            keyState[keyHead] = 4;
	        if (++keyHead == 20) {
                keyHead = 0;
            }
        }
    }

    /**
     * A failure to close is ignored, so shutdown continues either way.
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

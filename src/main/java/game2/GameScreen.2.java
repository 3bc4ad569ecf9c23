package game2;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class GameScreen extends GameCanvas implements Runnable {

    private static final int MAX_KEY_EVENTS = 20;
    private static final short KEY_PRESSED = 1;
    private static final short KEY_RELEASED = 4;

    private final byte[] routeData = {87, 50, 50, 87, 0, 100, -30, 112, -65, 113, -103, 103, -123, 83};
    private final byte[] set_offset3 = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    // sine table in 16 steps, scaled to 100
    private final byte[] SIN_T = {0, 38, 71, 92, 100, 92, 71, 38, 0, -38, -71, -92, -100, -92, -71, -38};
    private volatile Thread gameThread;
    private DataInputStream dis;
    private volatile boolean running;
    private volatile boolean pauseRequested;
    private Image[] tileImages;
    private volatile int phase;
    private int variant;
    private boolean dirty;
    private int score;
    private int bonus;
    private int deliveries;
    private int cameraY;
    private int cursorY;
    private int hitCount2;
    private int cursorX2;
    private int bonusCount;
    private int bonusBase;
    private int gameMode;
    private int levelIndex;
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
    private byte[] itemData;
    private int columnIndex;
    private int rowIndex;
    private int blinkCount;
    private int countdown;
    private int spriteFrame;
    private RecordStore rs;
    // record ids of the per-level progress records
    private final int[] difficultyLevels = {3, 4, 5};
    private byte[] levelData;
    private byte[] checksumBuf;
    private boolean ended;
    private int bonusTimer3;
    private int bundles;
    private int frameTick;
    private short keyHead = 0;
    private short keyTail;
    private int[] keyCodes;
    private byte[] keyState;
    private Image vehImg;
    private short[] slotCounts;
    private int posX;
    private int posY;
    private short[] actions;
    private volatile int nextScreen;
    private int playerSpeed;
    private int playerAccel;
    private int playerX;
    private int playerY;
    private int playerLane;
    private int balance;
    private int betAmount;
    private boolean stageDone;
    private boolean levelDone;
    private boolean paused;
    private Font font;
    private char[] charBuffer;
    private int textOffset;
    private boolean roundReady;
    private boolean fadeIn;
    private Image backImage = null;
    private int menuIndex;
    private boolean hudDirty;
    private final short[] bonusTileIds = {43, 44, 45};
    private Image backBuffer;
    private Graphics bufferGraphics;
    private int fileSize;
    private int frameCounter;
    private int scrollTarget;
    private int cursorX;
    private int hitCount;
    private int mapHeight;
    private int tileCount;
    private int flipThreshold;
    private int flipStep;
    private int houseIndex;
    private int frameSize;
    private int countA;
    private int cellWidth;
    private int cellHeight;
    private int largeRun;
    private int objectCount;
    private byte[] tileData;
    private byte[] columnTable;
    private byte[] columnHeights;
    private int distance;
    private int blinkTimer;
    private int bonusCount2;
    private int riderY;
    private int jumpHeight;
    private int blinkFrame;
    private int animTimer;
    private int boost_speed;
    private int riderX;
    private int crashTimer;
    private int riderFrame;
    private byte riderDir;
    private byte[] riderData;
    private short[] mapTable;
    private int delay;
    private int mapSize;
    private int mapFlags;
    private int[] codeOffsets;
    private short[] cellTable;
    private short[] entityTable;
    private int cameraTarget;
    private int bonusTotal;
    private int columnState;
    private int columnCount;
    private int bonusScore;
    private int animDelay;
    private int rowCount;
    private boolean dayResumed;
    private boolean autoFire;
    private boolean dimmed;
    private int blockCount;
    private volatile boolean suspended = false;
    private int messageTimer;
    private final String[] filenames = {"/ESTrg.bin", "/MRTrg.bin", "/HWTrg.bin"};
    private final byte[] dirTable = {0, 0, 1, 2};
    private final int[] HIGHSCORES_DATA = {4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700, 9600, 9425, 9400, 9300,
            9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200};
    private final String[] HIGHSCORES_CHARS = {"PST", "UCH", "TOI", " RS", "YE", "O T", "UOA", "RNB", "PIG", "ASR",
            "P E", "ETA", "RHT", " EE", "B S", "O T", "DAT", "THE", "BOY", "BF", "MEC", "CJ", "JES", "PCT"};
    private int lastSound;
    private int soundTimer;

    private void compactLevelData() {
        // Each level's house layout takes 62 bytes as 2-byte entries, so level 1 starts at offset
        // 62.
        int leftPOne = levelData[3] * 62;
        int rightPOne = 0;
        int idx3 = 0;
        for (int i = 0; i < 23; i++) {
            // Houses marked -1 (empty) or 3 are left alone. Every other house copies its field 4
            // into field 3, and values 3 and 4 become 5.
            if (houseLayout[leftPOne + 1] != 3 && houseLayout[leftPOne + 1] != -1) {
                byte trackVal = columnTable[rightPOne + 4];
                if (trackVal == 3 || trackVal == 4) {
                    trackVal = 5;
                }
                columnTable[rightPOne + 3] = trackVal;
                if (houseLayout[leftPOne + 1] != 3 && houseLayout[leftPOne + 1] != -1) {
                    // Kept values are packed one after another from byte 10 of checksumBuf, so the
                    // count written equals the number of qualifying houses.
                    checksumBuf[10 + idx3] = trackVal;
                    idx3++;
                }
            }
            leftPOne += 2;
            // Each house row in columnTable is 11 bytes wide.
            rightPOne += 11;
        }
    }

    private void finishDay() {
        // Balance goes to bytes 2..5 and the bonus score to bytes 6..9. Both must be written
        // before the level record is stored, or the saved record holds stale values.
        writeInt(checksumBuf, 2, balance);
        writeInt(checksumBuf, 6, bonusScore);
        writeLevelRecord();
        // The day counter for the current level sits at levelData[4 + level*81]. The flow ends
        // after day 6; otherwise the counter is advanced and saved.
        if (levelData[4 + levelData[3] * 81] == 6) {
            nextScreen = 19;
            requestState(2);
        } else {
            levelData[4 + levelData[3] * 81]++;
            writeSaveRecord();
            nextScreen = 1;
            actions[nextScreen * 1 + 0] = 0;
        }
    }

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

        if (variant == 1) {
            int freeArctPOne = countTiles(4);
            // Each house marked 4 below 10 is worth 250 per level step. At level index 1 with 3
            // such houses this gives (10-3)*250*2 = 3500, and it doubles when the counts of 4s and
            // 3s match.
            bonusTotal = (10 - freeArctPOne) * 250 * (levelData[3] + 1);
            if (freeArctPOne == countTiles(3)) {
                bonusTotal *= 2;
            }
            // The counting animation speed comes from the bonus total, so it must be set after the
            // doubling.
            setDelay(bonusTotal);
            betAmount = 0;
        }
    }

    private void updateGameState2() {
        if (!fromTitle) {
            // levelIndex is a frame countdown: a step of the sequence runs only when it reaches 0,
            // and each branch sets how many frames to wait next.
            if (!exitFlag && levelIndex > 0) {
                levelIndex--;
                if (levelIndex == 0) {
                    if (rowIndex < 23) {
                        appendSlot(lastKey);
                        if (rowIndex < 23) {
                            showBadges = true;
                            hudDirty = true;
                            levelIndex = 1;
                            if (findNextSlot(this.lastKey, this.rowIndex) == 23) {
                                levelIndex = 6;

                                if (variant == 1) {
                                    levelIndex = 6;
                                }
                            }
                        }
                    }
                    // Once every house on the current side is listed, side 0 moves on to side 1.
                    // After side 1 the state machine runs the bonus tally, keyed by lastKey.
                    if (rowIndex == 23) {
                        if (variant == 0) {
                            if (lastKey == 0) {
                                columnIndex = 0;
                                fillSlots(lastKey);
                                lastKey = 1;
                                rowIndex = 0;
                                appendSlot(lastKey);
                                levelIndex = 1;
                                hudDirty = true;
                            } else if (lastKey == 1) {
                                fromTitle = true;
                                refillSlots();
                                loadLevel();
                                keyHeld = false;
                            }
                        } else if (variant == 1) {
                            int freeArctPOne = countTiles(4);
                            if (lastKey == 0) {
                                lastKey = 1;
                                rowIndex = 0;
                                appendSlot(lastKey);
                                levelIndex = 1;
                                hudDirty = true;
                                if (freeArctPOne == countTiles(3)) {
                                    requestState(9);
                                } else {
                                    requestState(8);
                                }
                            } else if (lastKey == 1) {
                                levelIndex = 6;

                                if (freeArctPOne == countTiles(3)) {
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
                                } else if (freeArctPOne <= 5 || levelData[3] != 0 || levelData[4 + levelData[3] * 81] != 0) {
                                    lastKey = 6;
                                } else {
                                    lastKey = 5;
                                    levelIndex = 6;
                                    markSpecialEntities();

                                    // Awards one target for each counted house above 5, taking the
                                    // highest indices first.
                                    for (int left = freeArctPOne - 5; left > 0; left--) {
                                        assignTarget(freeArctPOne--);
                                    }
                                    refillSlots();
                                }
                            } else if (lastKey == 3) {
                                if (freeArctPOne > 0) {
                                    lastKey = 4;
                                    levelIndex = 6;
                                    assignTarget(freeArctPOne);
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
                                    // bonusTotal, holds for 5 frames, then adds it to the balance.
                                    if (betAmount == bonusTotal) {
                                        spriteFrame = 2;
                                        countdown = 5;
                                    }
                                } else if (spriteFrame == 2) {
                                    if (countdown > 0) {
                                        countdown--;
                                        if (countdown == 0) {
                                            advanceBalance(betAmount);
                                            soundOn = false;
                                            roundWon = true;
                                        }
                                    } else if (balance == cameraTarget) {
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
        from++;
        for (; from < 23; from++) {
            byte state = columnTable[from * 11 + 1];
            // State -1 marks an empty slot and is never returned.
            if (state != -1 && (side == 0 && state != 3 || side == 1 && state == 3)) {
                return from;
            }
        }
        return 23;
    }

    private void appendSlot(int side) {
        rowIndex = findNextSlot(side, rowIndex);
        // itemData holds at most 20 entries of 3 bytes each (state, house index, result). Houses
        // past 20 are not listed.
        if (rowIndex < 23 && columnIndex < 20) {
            int offset = columnIndex * 3;
            itemData[offset + 1] = (byte) rowIndex;
            itemData[offset + 0] = columnTable[rowIndex * 11 + 1];
            itemData[offset + 2] = columnTable[rowIndex * 11 + 4];
            columnIndex++;
        }
    }

    private void fillSlots(int side) {
        rowIndex = 0;
        // Appends to any entries already present; refillSlots clears columnIndex first, so side 0
        // houses come before side 1 houses.
        while (rowIndex < 23 && columnIndex < 20) {
            rowIndex = findNextSlot(side, rowIndex);
            if (rowIndex < 23) {
                int offset = columnIndex * 3;
                itemData[offset + 1] = (byte) rowIndex;
                itemData[offset + 0] = columnTable[rowIndex * 11 + 1];
                itemData[offset + 2] = columnTable[rowIndex * 11 + 4];
                columnIndex++;
            }
        }
    }

    private void refillSlots() {
        columnIndex = 0;
        fillSlots(0);
        fillSlots(1);
        hudDirty = true;
    }

    private int nextOccupiedSlot(int from) {
        from++;
        for (; from < 23; from++) {
            if (columnTable[from * 11 + 1] != -1) {
                return from;
            }
        }
        return 23;
    }

    private void rebuildSlots(boolean highlight) {
        rowIndex = 0;
        columnIndex = 0;
        while (rowIndex < 23 && columnIndex < 20) {
            rowIndex = nextOccupiedSlot(rowIndex);
            if (rowIndex < 23) {
                int offset = columnIndex * 3;
                itemData[offset + 1] = (byte) rowIndex;
                byte state = columnTable[rowIndex * 11 + 1];
                byte result = columnTable[rowIndex * 11 + 4];
                // When highlighting, any house whose result is not 0, 1 or 2 is shown with state
                // 3.
                if (highlight && result != 0 && result != 1 && result != 2) {
                    state = 3;
                }
                itemData[offset + 0] = state;
                columnIndex++;
            }
        }
    }

    private void loadLevel() {
        loadTileData();
        // Day 0 clears both change counts at bytes 20 and 22. Later days replay the saved changes
        // from byte 24 and the pending ones from byte 294.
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
                // Pending changes are used once; the count is cleared even when they are skipped.
                writeShort(checksumBuf, 22, 0);
            }
        }
        clearTables();
        frameCounter = 0;
        // frameCounter was just set to 0, so cursorX is 0 here. The expression rounds down to a
        // multiple of 144.
        cursorX = frameCounter / 144 * 144;
        houseIndex = 4224;
        distance = 2624;
        blinkTimer = cursorX << 3;
        updateCamera();
        score = frameCounter / 4;
    }

    /** Applies {@code count} saved entries of (index, value) starting at {@code offset}. */
    private void applyTileChanges(byte[] data, int count, int offset) {
        for (int n = 0; n < count; n++) {
            short index = readShort(data, offset);
            // Each entry is 3 bytes: a 2-byte big-endian index followed by a 1-byte value.
            columnHeights[index] = data[offset + 2];
            offset += 3;
        }
    }

    private void startGame2() {
        fillInitialTiles();
        fillViewport();

        balance = readInt(checksumBuf, 2);
        cameraTarget = balance;
        bonusScore = readInt(checksumBuf, 6);
        betAmount = 0;
        bonusTotal = 0;
        columnCount = 0;
        columnState = 0;
        blockCount = 0;
        bonusTimer3 = 0;
        bundles = 0;
        rowCount = 10000 * (levelData[3] + 1);

        // Sets the next threshold to the next multiple of rowCount above balance. With level index
        // 0 and balance 23000 this gives 30000.
        crashTimer = (balance / rowCount + 1) * rowCount;
        autoFire = true;

        roundReady = true;
        dirty = false;
        fadeIn = false;
        levelDone = false;

        stageDone = false;
        dimmed = false;
        paused = false;

        phase = 3;

        // A pending pause request sends play straight to screen 4 instead of starting.
        if (pauseRequested) {
            pauseRequested = false;
            phase = 1;
            nextScreen = 4;
            actions[nextScreen * 1 + 0] = 0;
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

    private void restartLevel() {
        clearTables();

        cursorX = frameCounter / 144 * 144;
        houseIndex = 4224;
        distance = 2624;

        blinkTimer = cursorX << 3;
        updateCamera();

        score = frameCounter / 4;

        fillInitialTiles();
        fillViewport();

        columnCount = 0;
        columnState = 0;
        bonusTimer3 = 0;

        bundles = 0;

        roundReady = true;
        dirty = false;

        phase = 3;
        if (pauseRequested) {
            pauseRequested = false;
            phase = 1;
            nextScreen = 4;
            actions[nextScreen * 1 + 0] = 0;
        } else if (autoFire && levelData[0] == 1) {
            requestState(3);
        }

        resetCounters();
    }

    private void fillViewport() {
        int listReference = frameCounter / 4;
        int zSeg = 0;
        int progLen = 0;
        // Covers at most 61 rows and stops at row 1116. Rows from the 36th onward are drawn with
        // the flag set to 1.
        for (int dj = 0; dj <= 60 && listReference < 1116; dj++) {
            if (zSeg == 35) {
                progLen = 1;
            }

            // Each row holds a 2-byte entry in columnHeights; a zero entry draws nothing.
            short currentSeg = readShort(columnHeights, listReference << 1);
            if (currentSeg != 0) {
                drawMapRows(currentSeg, listReference, progLen);
            }
            listReference++;
            zSeg++;
        }
    }

    private void fillInitialTiles() {
        int accY = frameCounter * 2 / 4 / 8;
        int ccM = frameCounter / 4;

        for (int i = 0; i < 18; i++) {
            int accZ = accY++ % 18;
            int ticks = 6;
            for (int xx = 0; xx < 4; xx++) {
                if (ccM >= 1116) {
                    // Setting i to 18 also ends the outer loop once row 1116 is reached.
                    i = 18;
                    break;
                }

                paintTileRow(2 * xx, ticks, ccM, accZ);
                ticks -= 2;
                ccM++;
            }
        }
    }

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
            slotCounts[i] = 0;
        }
    }

    private void resetCounters() {
        gameMode = 0;
        deliveries = 0;
        bonus = 0;
        cursorY = 0;
        cameraY = 0;
        cursorX2 = 2;
        hitCount2 = 2;
        bonusCount = 0;
        bonusCount2 = 16;
        boost_speed = 0;
        animTimer = 0;
        blinkFrame = 0;
        jumpHeight = 0;
        bonusBase = 0;
        // Byte 1 of checksumBuf is set to 10 every time the counters are reset.
        checksumBuf[1] = 10;
    }

    private void loadLevelMaps() {
        tileData = new byte[readResourceLength("/LevelMaps.bin")];
        readLevelHeader();

        readBytes(tileData);
    }

    private void readLevelHeader() {
        try {
            hitCount = dis.readUnsignedShort();
            mapHeight = dis.readUnsignedShort();
            tileCount = dis.readUnsignedShort();
            flipThreshold = dis.readUnsignedShort();
            flipStep = dis.readUnsignedShort();

            frameSize = dis.readUnsignedShort();
            countA = dis.readUnsignedShort();
            cellWidth = dis.readUnsignedShort();
            cellHeight = dis.readUnsignedShort();
            largeRun = dis.readUnsignedShort();

            objectCount = dis.readUnsignedShort();
        } catch (IOException e) {
        }
    }

    private void readBytes(final byte[] data2) {
        try {
            if (data2 != null && fileSize > 0) {
                // A single read may return fewer than fileSize bytes. The stream is dropped
                // afterwards, so every load needs a new openResource.
                dis.read(data2, 0, fileSize);
            }
        } catch (IOException ex) {

        }
        dis = null;
    }

    private int maxRecordSize() {
        int max = 0;
        for (int i = 0; i < 3; i++) {
            int fs = readResourceLength(filenames[i]);
            // Only the length field is needed here, so each stream is dropped straight away.
            dis = null;
            if (fs > max) {
                max = fs;
            }
        }
        return max;
    }

    private void loadTileData() {
        // levelData[3] picks both the map file and the progress record; it must stay within 0..2.
        readResourceLength(filenames[levelData[3]]);
        try {
            // Skips the first field after the length before the body is read.
            dis.readUnsignedShort();
        } catch (IOException ex) {

        }
        readBytes(columnHeights);
    }

    private void readSpriteHeader() {
        try {
            delay = dis.readUnsignedShort();
            mapSize = dis.readUnsignedShort();
            mapFlags = dis.readUnsignedShort();
            codeOffsets = new int[3];
            codeOffsets[0] = dis.readUnsignedShort();
            codeOffsets[1] = dis.readUnsignedShort();
            codeOffsets[2] = dis.readUnsignedShort();
        } catch (IOException e) {
        }
    }

    /** Opens a resource and reads its leading length field. */
    private int readResourceLength(final String name) {
        // fileSize stays 0 if opening or reading fails, so readBytes will not read anything.
        fileSize = 0;
        try {
            openResource(name);
            fileSize = dis.readUnsignedShort();
        } catch (final IOException ex) {
        }
        return fileSize;
    }

    private void skipShort() {
        try {
            dis.readUnsignedShort();
        } catch (IOException ex) {

        }
    }

    private void loadLevelGfx() {
        try {
            backBuffer = Image.createImage("/LevelGfx.png");
        } catch (IOException ex) {

        }
    }

    private void loadSpriteImage() {
        try {
            vehImg = Image.createImage("/SpriteData.png");
        } catch (IOException ex) {

        }
    }

    private void advanceBalance(int dAddOnArctValuePOne) {
        int totalBonusDelivered = cameraTarget - balance;
        setDelay(dAddOnArctValuePOne + totalBonusDelivered);
        cameraTarget += dAddOnArctValuePOne;
    }

    private void addBalance(int dAddOnArctValuePOne) {
        int totalBonusDelivered = bonusTotal - betAmount;
        setDelay(dAddOnArctValuePOne + totalBonusDelivered);
        bonusTotal += dAddOnArctValuePOne;
        // The bonus total never goes below zero.
        if (bonusTotal < 0) {
            bonusTotal = 0;
        }
    }

    private void setDelay(int delta_cf) {
        // a tenth of the difference, at least 10
        animDelay = Math.abs(delta_cf / 10);
        if (animDelay < 10) {
            animDelay = 10;
        }
    }

    private void writeShort(byte data[], int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    private void writeInt(byte data[], int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** Read 2 bytes as signed short from byte array at offset (big-endian) */
    private short readShort(byte d[], int off) {
        // The high byte is sign-extended and the low byte is masked to 0..255, so {0x01,0xFF}
        // reads 511 and {0xFF,0xFF} reads -1.
        return (short) ((d[off] << 8) + (d[off + 1] & 0xFF));
    }

    /** Read 4 bytes as signed int from byte array at offset (big-endian) */
    private int readInt(byte d[], int off) {
        // Assembles a big-endian int; only the top byte is left signed, so the result keeps its
        // sign. Bytes {0xFF,0xFF,0xFF,0xFE} give -2.
        return (d[off] << 24) + ((d[off + 1] & 0xFF) << 16)
                + ((d[off + 2] & 0xFF) << 8) + (d[off + 3] & 0xFF);
    }

    private int sineScale(int index, int length) {
        // Table values are scaled to 100, so index 4 with length 50 gives 100*50/100 = 50;
        // negative entries give negative offsets.
        return SIN_T[index] * length / 100;
    }

    private int cosScale(int index, int length) {
        // A quarter turn is 4 steps of the 16-step table; the mask wraps the index, so index 14
        // reads entry 2 (71).
        return SIN_T[(index + 4) & 15] * length / 100;
    }

    private void openResource(String name) {
        dis = new DataInputStream(getClass().getResourceAsStream(name));
    }

    private boolean isConfirmKey(int key) {
        // Keys -1, -26 and 53 all count as confirm.
        return (key == -1 || key == -26 || key == 53);
    }

    private boolean isBackKey(int key) {
        return (key == -4);
    }

    private void saveSnapshot() {
        gameMode = 1;
        bonus = deliveries;
        cameraY = cursorY;
    }

    private void copyPadded(String src, char[] dest) {
        int i;
        for (i = 0; i < src.length(); i++) {
            dest[i] = src.charAt(i);
        }
        // Pads dest with spaces. dest must be at least as long as src, or the copy throws.
        if (i < dest.length) {
            while (i < dest.length) {
                dest[i] = ' ';
                i++;
            }
        }
    }

    private void initLabels() {
        for (int vv = 0; vv < 3; vv++) {
            // Each level's block in levelData is 81 bytes. The first byte is the day counter, and
            // the high-score slots come after it.
            levelData[4 + vv * 81] = 0;
            int baseOff = vv * 8;
            for (int jj = 0; jj < 8; jj++) {
                writeSlot(vv, jj, HIGHSCORES_DATA[baseOff + jj]);
                copyPadded(HIGHSCORES_CHARS[baseOff + jj], charBuffer);
                writeName(vv, jj, charBuffer);
            }
        }
    }

    private void openStore() {
        levelData = new byte[247];
        levelData[0] = 1;
        levelData[1] = 0;
        levelData[2] = 1;
        levelData[3] = 0;

        initLabels();
        // Each progress record is 1074 bytes, matching what initRecords adds and writeLevelRecord
        // stores.
        checksumBuf = new byte[1074];
        int isNew = 0;
        try {
            try {
                // A missing store is created and seeded. An existing store is read back into
                // levelData.
                rs = RecordStore.openRecordStore("ConfigData", false);
            } catch (RecordStoreNotFoundException ex) {
                isNew = 1;
                rs = RecordStore.openRecordStore("ConfigData", true);
            }
            if (rs != null) {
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

    private void initRecords() {
        try {
            // Record ids follow the order of adding. Record 1 is the 4-byte config, record 2 is
            // the 243-byte save, and records 3 to 5 are per-level progress, matching
            // difficultyLevels.
            rs.addRecord(levelData, 0, 4);
            rs.addRecord(levelData, 4, 243);

            for (int x = 0; x <= 2; x++) {
                rs.addRecord(checksumBuf, 0, 1074);
            }
        } catch (RecordStoreException ex) {
        }
    }

    private void readConfigRecord() {
        try {
            rs.getRecord(1, levelData, 0);
        } catch (RecordStoreException ex) {
        }
    }

    private void writeConfigRecord() {
        try {
            rs.setRecord(1, levelData, 0, 4);
        } catch (RecordStoreException ex) {
        }
    }

    private void readSaveRecord() {
        try {
            if (!ended) {
                // getRecord copies into levelData from offset 4, past the 4 config bytes.
                rs.getRecord(2, levelData, 4);
            }
        } catch (RecordStoreException ex) {
        }
    }

    private void writeSaveRecord() {
        try {
            if (!ended) {
                rs.setRecord(2, levelData, 4, 243);
            }
        } catch (final RecordStoreException ex) {
        }
    }

    private void readLevelRecord() {
        try {
            if (!ended) {
                rs.getRecord(difficultyLevels[levelData[3]], checksumBuf, 0);
            }
        } catch (final RecordStoreException ex) {
        }
    }

    private void writeLevelRecord() {
        try {
            if (!ended) {
                rs.setRecord(difficultyLevels[levelData[3]], checksumBuf, 0, 1074);
            }
        } catch (final RecordStoreException ex) {
        }
    }

    private void handleKeyPress(final int key) {
        if (phase == 3) {
            // The back key during play stops vibration and opens screen 4 paused.
            if (isBackKey(key)) {
                stopVibration();
                resetPending();
                phase = 1;
                nextScreen = 4;
                actions[nextScreen * 1 + 0] = 0;
                return;
            }
            if (gameMode == 1) {
                applyMoveKey(key);
            } else if (gameMode == 0) {
                setKeyDirection(key);
            }
        } else if (phase == 1) {
            handleInput(key);
        } else if (phase == 2) {
            if (!exitFlag) {
                // Once the tally is finished, confirm or back ends the round screen. A key seen
                // while exitFlag is set is used up to clear it.
                if (fromTitle && (isConfirmKey(key) || isBackKey(key))) {
                    pauseRequested = false;
                    isFinalState = true;
                }
            } else {
                exitFlag = false;
            }
        }
    }

    private void handleKeyRelease(final int key) {
        if (phase == 3 && (gameMode == 1 || gameMode == 0)) {
            // Releasing one of these keys clears only its own axis of movement.
            if (key == -61 || key == -62) {
                deliveries = 0;
                bonus = 0;
            } else if (key == -60 || key == -59) {
                cursorY = 0;
                cameraY = 0;
            }
        }
    }

    private void processKeyQueue() {
        // Drains the ring buffer from keyTail up to keyHead; keyTail equal to keyHead means the
        // queue is empty.
        while (keyTail != keyHead) {
            // Entries whose state is neither KEY_PRESSED nor KEY_RELEASED are skipped but still
            // consumed.
            if (keyState[keyTail] == KEY_PRESSED) {
                handleKeyPress(keyCodes[keyTail]);
            } else if (keyState[keyTail] == KEY_RELEASED) {
                handleKeyRelease(keyCodes[keyTail]);
            }
            keyTail++;
            // Wraps the tail at MAX_KEY_EVENTS (20) so it stays a valid index into keyCodes and
            // keyState.
            if (keyTail == MAX_KEY_EVENTS) {
                keyTail = 0;
            }
        }
    }
}

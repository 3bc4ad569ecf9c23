package game2;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class GameScreen extends GameCanvas implements Runnable {
    private final byte[] gameData = {87, 50, 50, 87, 0, 100, -30, 112, -65, 113, -103, 103, -123, 83};
    private final byte[] baseOffsetsA = {85, 50, 0, 0, 0, 0, 0};
    private final byte[] attackLeftScale = {-86, 100, 0, 0, 0, 0, 0};
    private final byte[] attackRightScale = {0, 0, 0, 66, -113, -36, -14};
    private final byte[] pathOffsets = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    private Paperboy game;
    private volatile Thread gameThread;
    private long frameTimeMillis;
    private int flags2;
    private volatile boolean running;
    private volatile boolean initialized;
    private volatile boolean paused2 = false;
    private volatile boolean pauseRequested;
    private Image[] tileImages;
    private volatile int phase;
    private boolean dirty;
    private int cameraX;
    private int cameraOffsetX;
    private int score;
    private int bonus;
    private int cameraY;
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
    private int blinkCount;
    private byte[] levelData;
    private byte[] checksumBuf;
    private short[] flags;
    private int bonusTimer3;
    private int bundles;
    private int papers;
    private byte[] keyState;
    private Image spriteSheet;
    private byte[] spriteData;
    private int frameX;
    private int fallTimer;
    private int clipX;
    private volatile int nextScreen;
    private int bonusTimer;
    private int cameraLead;
    private int bulletCount;
    private int balance;
    private int betAmount;
    private boolean finishing;
    private boolean levelDone;
    private int bonusDelay;
    private boolean paused;
    private char[] keyBuffer;
    private char[] charBuffer;
    private boolean dirtyFlag2;
    private Image backImage = null;
    private boolean hudDirty;
    private Image backBuffer;
    private Graphics graphics;
    private int cameraOffsetY;
    private int frameCounter;
    private int hitFlag;
    private int hitTimer;
    private int hitX;
    private int cursorX;
    private int hitCount;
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
    private int crashState;
    private byte direction;
    private int mapSize;
    private int columnY;
    private int columnState;
    private int bonusScore;
    private boolean autoFire;
    private boolean dimmed;
    private int frameCounter2;
    private int blockCount;
    private volatile boolean initDone = false;
    private volatile boolean loadDone = false;
    private volatile boolean abortRequested = false;
    private volatile boolean stopRequested = false;
    private int nextState = -1;
    private int restartTrack = -1;
    private int lastTrack = -1;
    private int bonusWidth;

    // Tile codes are 12-bit values, two of them packed into every three bytes of tileData.
    private void paintTileRow(int x, int y, int colTile, int imageIndex) {
        int count = 0;
        this.graphics = this.tileImages[imageIndex].getGraphics();
        // Columns are grouped 36 to a block and each block owns an 11-byte entry in columnTable.
        // Byte 2 is a word index into tileData, doubled here to a byte offset; byte 1 is the shift
        // coefficient read below.
        int rowEntry = (int)this.columnTable[colTile / 36 * 11 + 2] * 2;
        // Each block has a table of 36 two-byte offsets, one per column. For example, colTile 40
        // is block 1, column 4, so it reads the entry at table start plus 8.
        int rowOffset = (readShort(this.tileData, rowEntry) & 0xFFFF) + (colTile % 36 * 2);
        int dataOffset = readShort(this.tileData, rowOffset) & 0xFFFF;
        this.nibbleFlag = 0;
        byte coeff = this.columnTable[colTile / 36 * 11 + 1];

        // This only stops once count reaches hitCount. A run that goes past the limit is still
        // drawn in full, so stream data has to end exactly on the row width.
        while(count < this.hitCount) {
            int v;
            if (this.nibbleFlag == 0) {
                this.nibbleFlag = 1;
                // Two 12-bit codes share three bytes: the first takes the next byte plus the low
                // nibble of the byte after it, and sets nibbleFlag so the next read picks up the
                // high nibble of that shared byte.
                v = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset++] << 8 & 3840);
            } else {
                this.nibbleFlag = 0;
                // Second code of a pair: the byte two back is the shared one, and shifting it left
                // by 4 keeps its high nibble as bits 8-11. Mixing up the order of these two reads
                // shifts every later code in the stream.
                v = (this.tileData[dataOffset++] & 255) | (this.tileData[dataOffset - 2] << 4 & 3840);
            }

            // With bit 11 clear the code is a single tile index. Codes at or above flipThreshold
            // are moved by coeff * flipStep, which lets one stream choose tiles by block.
            if ((v & 2048) == 0) {
                if (v >= this.flipThreshold) {
                    v += coeff * this.flipStep;
                }

                this.graphics.setClip(x, y, 2, 2);
                // Every tile is 2 pixels wide. Clipping to the cell and drawing backBuffer shifted
                // left by v*2 picks tile v out of a horizontal strip. Anchor 20 is TOP|LEFT.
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

                // Bits 9-11 values 2048 and 3584 mean the second code may itself be a run
                // reference (bit 11) and get handled below. The other types treat it as a plain
                // tile.
                if ((v & 3584) != 2048 && (v & 3584) != 3584) {
                    if (v2 >= this.flipThreshold) {
                        v2 += coeff * this.flipStep;
                    }

                    // Type 3072 draws length tiles in one blit of consecutive strip cells starting
                    // at v2. For example, v2=10 and length=3 show tiles 10, 11 and 12.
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

                        // When the two tiles of a pair are next to each other in the strip, a
                        // single 4-pixel blit draws both. Otherwise each is drawn on its own.
                        // Either way count goes up by 2 per repetition, so length counts pairs.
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

                    // Type 3584 adds one more cell after the run, taken from the strip entry just
                    // after the repeated tile.
                    if ((v & 3584) == 3584) {
                        pos += 2;
                        this.graphics.setClip(x, y, 2, 2);
                        this.graphics.drawImage(this.backBuffer, x - pos, y, 20);
                        x += 2;
                        ++count;
                    }
                } else {
                    v2 &= 2047;
                    int bitLen = this.cellWidth;
                    // Bit 11 on the second code points at a multi-cell block instead of a single
                    // tile. Its index range picks the block width: largeRun above countA, where
                    // blocks also shift by coeff * objectCount, cellHeight above frameSize,
                    // otherwise cellWidth.
                    if (v2 >= this.countA) {
                        v2 += coeff * this.objectCount;
                        bitLen = this.largeRun;
                    } else if (v2 >= this.frameSize) {
                        bitLen = this.cellHeight;
                    }

                    int pos = v2 * 2;
                    // A run of length cells is drawn as whole blocks plus a partial block. For
                    // example, length 7 with bitLen 3 gives two 6-pixel blits and one 2-pixel
                    // blit. A bitLen of 0 would throw on this division.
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
        // One new column comes into view every 4 units of frameCounter. score holds the last
        // column streamed, so a big jump streams several columns in one frame.
        int chunk = this.frameCounter / 4;
        if (chunk > this.score) {
            while(chunk > this.score) {
                // Tiles are streamed 68 columns ahead of score. The index is capped at 1114 so it
                // never reads past the 1116-column map.
                int col = this.score + 1 + 68;
                // The column's position inside its 4-column group sets x. y = 6 - x stacks the
                // group diagonally inside one tile image.
                int x = 2 * (col % 4);
                if (col >= 1116) {
                    col = 1114;
                }

                int chunkOffset = (chunk - this.score - 1) * 4;
                // This works out which of the 18 ring-buffer images would have held the column
                // when it was reached. Each image covers 8 columns at 2 per frame unit, and the 17
                // offset wraps through %18 so the previous image is used.
                int imageIndex = 17 + (this.frameCounter - chunkOffset) * 2 / 4 / 8;
                imageIndex %= 18;
                this.paintTileRow(x, 6 - x, col, imageIndex);
                // score is increased before use, so each column's map objects are painted 60
                // columns ahead of the last streamed column.
                this.paintColumn(++this.score + 60);
            }
        }

    }

    private void paintColumn(int colTile) {
        if (colTile < 1116) {
            // columnHeights holds a big-endian short per column. A zero count means the column has
            // no rows to draw.
            short count = readShort(this.columnHeights, colTile << 1);
            if (count != 0) {
                this.drawMapRows(count, colTile, 1);
            }
        }

    }

    /**
     * This redraws numCols columns but only paints cells from startTileOffset up to
     * startTileOffset+widthTiles. Earlier cells are still decoded so the stream stays in step.
     * With flipH 0 or 2 the window moves one cell left per column, following the diagonal layout.
     */
    private void paintTiles(int startTileOffset, int startColTile, int widthTiles, int numCols, int flipH) {
        int colTile = startColTile;

        while(colTile < startColTile + numCols) {
            if (colTile < 1116) {
                // Columns map to the 18 ring images four at a time, the same mapping streamTiles
                // uses.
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
                                    // Breaking at countMax leaves the rest of the column stream
                                    // undecoded. That is fine only because the stream is re-seeked
                                    // from the table for every column.
                                    if (count >= countMax) {
                                        break;
                                    }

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
                                // The trailing cell of a 3584 run is drawn only while it lies
                                // inside the window, but count still advances.
                                if (count >= startTileOffset && count < countMax) {
                                    this.graphics.setClip(x, y, 2, 2);
                                    this.graphics.drawImage(this.backBuffer, x - (v2 + 1) * 2, y, 20);
                                }

                                ++count;
                                x += 2;
                            }
                        } else {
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
                                    this.graphics.drawImage(this.backBuffer, x - flipped * 2, y, 20);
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

    private void requestState(int value) {
        // Nothing changes when levelData[0] is zero (sound off) or the value is -1. lastTrack is
        // kept so restoreState can pick the same track up again.
        if (this.levelData[0] != 0 && value != -1) {
            this.restartTrack = 1;
            this.nextState = value;
            this.lastTrack = value;
            this.stopRequested = false;
        }

    }

    private void resetPending() {
        this.abortRequested = true;
        this.stopRequested = true;
        this.nextState = -1;
    }

    private void cancelPending() {
        this.abortRequested = true;
        this.stopRequested = true;
        this.nextState = -1;
    }

    private void setNextState(int value) {
        this.restartTrack = 1;
        this.lastTrack = value;
    }

    private void restoreState() {
        if (this.levelData[0] != 0) {
            // restartTrack -1 means no track was ever requested. Restoring then starts from 0;
            // otherwise it restarts the last track.
            if (this.restartTrack == -1) {
                this.restartTrack = 0;
            } else {
                this.restartTrack = 1;
            }

            this.nextState = this.lastTrack;
            this.stopRequested = false;
        }

    }

    private void updateVibration() {
        // Vibration runs only when levelData[2] is 1. bonusTimer3 queues a pulse length in frames.
        // Starting one cancels pending audio, and vibrate takes 75 ms per frame.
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

    private void stopVibration() {
        Display.getDisplay(this.game).vibrate(0);
        this.bonusTimer3 = 0;
        this.bundles = 0;
    }

    public void run() {
        long targetSleep = 0L;
        this.running = true;

        while(this.running) {
            try {
                long sleep = System.currentTimeMillis();
                ++this.flags2;
                if (!this.paused2) {
                    if (this.initialized) {
                        this.processKeyQueue();
                    }

                    if (this.phase == 3) {
                        this.stepFrame();
                    } else if (this.phase == 1) {
                        if (this.nextScreen == 10) {
                            this.updateGameState2();
                        }
                    } else if (this.phase == 2) {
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

                if (this.initDone) {
                    // This busy-waits for another thread to set loadDone. Both flags are volatile
                    // so the change is seen; if loadDone is never set, the game loop stops here.
                    while(!this.loadDone) {
                    }

                    this.initDone = false;
                    this.loadDone = false;
                } else {
                    this.repaint();
                    if (this.phase == 3) {
                        this.serviceRepaints();
                    }
                }

                // frames are paced to about 72 ms
                this.frameTimeMillis = System.currentTimeMillis() - sleep;
                // Frames are paced to 72 ms: the loop sleeps for what is left, or only yields when
                // the frame ran over, so slow devices run slower instead of skipping logic.
                if (this.frameTimeMillis < 72L) {
                    Thread thread = this.gameThread;
                    Thread.currentThread();
                    Thread.sleep(72L - this.frameTimeMillis);
                } else {
                    Thread thread = this.gameThread;
                    Thread.currentThread();
                    Thread.yield();
                }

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

    private void stepFrame() {
        // This order matters: speed and motion update before the camera, the camera sets
        // frameCounter before tiles stream, and sprites are queued before flushQueue draws them.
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

    private void updateJump() {
        int limit = 8;
        if (this.gameMode == 2) {
            // In mode 2 the heading settles toward 2, one step per frame, and the limit drops to 0
            // so speed can decay fully and stop.
            if (this.hitCount2 > 2) {
                --this.hitCount2;
            } else if (this.hitCount2 < 2) {
                ++this.hitCount2;
            }

            limit = 0;
            if (this.bonusCount2 > 0) {
                this.cameraY = -1;
            }
        } else if (this.bonus != 0) {
            // Steering input moves the heading between 0 and 6, which indexes the 7-entry
            // direction tables.
            this.hitCount2 += this.bonus;
            if (this.hitCount2 > 6) {
                this.hitCount2 = 6;
            } else if (this.hitCount2 < 0) {
                this.hitCount2 = 0;
            }
        }

        // cameraY acts as the throttle: 1 speeds up by 3 per frame up to 44, and -1 brakes by 4,
        // or by 3 while steering, down to the limit.
        if (this.cameraY == 1) {
            this.bonusCount2 += 3;
            if (this.bonusCount2 > 44) {
                this.bonusCount2 = 44;
            }
        } else if (this.cameraY == -1) {
            if (this.bonus != 0) {
                this.bonusCount2 -= 3;
            } else {
                this.bonusCount2 -= 4;
            }

            if (this.bonusCount2 < limit) {
                this.bonusCount2 = limit;
            }

            if (this.gameMode == 2 && this.bonusCount2 == 0) {
                this.cameraY = 0;
            }
        }

    }

    private void updateMotion() {
        this.lineCount = this.cursorX2;
        if (this.bonusCount == 0) {
            if (this.cursorX2 < this.hitCount2) {
                ++this.cursorX2;
            } else if (this.cursorX2 > this.hitCount2) {
                --this.cursorX2;
            }

            if (this.cameraY == -1 && this.bonus != 0 && this.bonusCount2 > 8) {
                // While braking hard and steering, the x position freezes instead of following the
                // heading, which gives a skid.
                this.entityFrame = this.distance >> 3;
            } else {
                this.columnIndex2 = this.cursorX2;
            }
        } else {
            this.advanceGaitPhase();
            this.columnIndex2 = this.cursorX2;
        }

        // gameData holds (dx, dy) percentage pairs per heading. For example, heading 0 at speed 44
        // gives 44*87/100 = 38 subunits on x and 44*50/100 = 22 on y. Positions are kept at 8x
        // resolution.
        this.jumpPower = this.bonusCount2 * this.gameData[this.columnIndex2 << 1] / 100;
        this.distance += this.jumpPower;
        this.climbStep = this.bonusCount2 * this.gameData[(this.columnIndex2 << 1) + 1] / 100;
        this.blinkTimer += this.climbStep;
    }

    private void advanceGaitPhase() {
        // dropRate is the heading being steered toward. bonusCount 1 to 4 walk through the stages
        // of a forced turn, and the turn ends once cursorX2 reaches the target.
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
            this.dropRate = this.hitCount2;
            if (this.cursorX2 == this.dropRate) {
                this.bonusCount = 0;
            }
        } else if (this.bonusCount == 3) {
            this.bonusCount = 4;
        } else if (this.bonusCount == 4 && this.cursorX2 == this.dropRate) {
            this.bonusCount = 0;
        }

    }

    private void updateCamera() {
        int temp = this.blinkTimer >> 3;
        int change = temp - this.entityDir;
        this.entityDir = temp;
        // The player stays at screen y 56 while the world scrolls. Near the start or end of the
        // map the camera stops and the player moves instead. The map ends when temp/4 passes 1084.
        if (temp <= 56 + this.cursorX) {
            this.playerY = temp - this.cursorX;
            this.frameCounter = this.cursorX;
        } else if (temp >= this.houseIndex + 96) {
            this.playerY = temp - (this.houseIndex + 80 - 40);
            this.frameCounter = this.houseIndex + 40;
            if (!this.dimmed && temp / 4 > 1084) {
                this.resetLevel();
            }
        } else {
            this.playerY = 56;
            this.frameCounter = temp - 56;
            // Column 828 is the finish trigger. It fires once because autoFire is cleared, and the
            // bonus scales with the level number in levelData[3].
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
                // From column 864 the route is over: the camera stops tracking, and leaving the
                // screen edge uses the tighter limits below.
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
        int diff = this.distance >> 3;
        int diff2 = this.entityFrame - diff;
        // For diagonal headings the x scroll is kept in step with this frame's y change, so the
        // two axes move together.
        if ((this.cursorX2 == 3 || this.cursorX2 == 4) && diff2 > change || this.cursorX2 == 5 && diff2 != change || this.cursorX2 == 6 && diff2 < change) {
            diff = this.entityFrame - change;
        }

        this.entityFrame = diff;
        this.cameraOffsetY = this.entityFrame - 158 + this.playerY;
        int cameraLoc = 0;
        // The horizontal camera only moves inside 240 to 244. Outside that range the player sprite
        // moves instead, and going past the edge margin calls updateSpawn.
        if (this.cameraOffsetY <= 240) {
            cameraLoc = -1;
            this.playerX -= 240 - this.cameraOffsetY;
            if (!this.paused) {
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

        // World units are divided by 8 and then halved for the 2-pixel-per-tile screen scale. For
        // example, 244 gives 122.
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

    private void updateGameState() {
        if (this.gameMode == 1) {
            if (this.boost == 0 && this.bonusBase == 1) {
                --this.exitTimer;
                // A throw launches on the third frame from the end of the timer. A paper is used
                // only while flags[1] is zero.
                if (this.exitTimer == 3) {
                    if (this.checksumBuf[1] > 0) {
                        int type = 0;
                        // Each level record is 81 bytes starting at offset 4. When its first byte
                        // is 6, effect type 250 is used in place of 0.
                        if (this.levelData[4 + this.levelData[3] * 81] == 6) {
                            type = 250;
                        }

                        // pathOffsets gives the throw's starting point for each heading, in screen
                        // units, shifted into the 8x world scale.
                        this.addEffect(type, this.distance + (this.pathOffsets[this.cursorX2 << 1] << 3), this.blinkTimer + (this.pathOffsets[(this.cursorX2 << 1) + 1] << 3));
                        if (this.flags[1] == 0) {
                            --this.checksumBuf[1];
                            this.dirtyFlag2 = true;
                        }
                    }
                } else if (this.exitTimer == 0) {
                    this.bonusBase = 0;
                }
            }
        } else if (this.gameMode == 0) {
            if (this.blinkTimer >> 3 >= 6 + this.cursorX) {
                this.saveSnapshot();
            }
        } else if (this.gameMode != 2 && this.gameMode != 3 && this.gameMode != 4) {
            // Mode 5 runs the end-of-route tally only after betAmount matches columnY. levelIndex
            // counts down frames before each step.
            if (this.gameMode == 5 && this.betAmount == this.columnY) {
                if (this.checksumBuf[0] >= 0) {
                    --this.levelIndex;
                    if (this.levelIndex <= 0) {
                        this.stopVibration();
                        this.pauseRequested = false;
                        this.phase = 4;
                        this.levelIndex = 13;
                    }
                } else if (this.betAmount > 0) {
                    this.advanceBalance(this.betAmount);
                    this.columnY = 0;
                } else {
                    --this.levelIndex;
                    if (this.levelIndex <= 0) {
                        this.stopVibration();
                        // The balance and bonus score are written big-endian into checksumBuf at
                        // offsets 2 and 6 before the record is saved.
                        writeInt(this.checksumBuf, 2, this.balance);
                        writeInt(this.checksumBuf, 6, this.bonusScore);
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

        if (this.gameMode != 4 && this.boost != 0) {
            this.updateSpeed();
        }

        this.extraSpriteBase = 6;
        this.counter = this.cursorX2;
        this.extraOffset = 0;
        int width = 129;
        if (this.gameMode == 1 || this.gameMode == 0 || this.gameMode == 2) {
            if (this.paused && this.boost != 0) {
                width = 2;
            }

            if (this.bonusCount2 > 0) {
                if (this.cameraY == -1 || this.bonusCount2 == 8 || this.cursorX2 != this.lineCount || this.boost != 0) {
                    this.extraSpriteBase = 0;
                }

                if (this.cameraY != -1 || this.bonusCount2 == 8) {
                    --this.animTimer;
                    if (this.animTimer <= 0) {
                        // Faster speed shortens the animation delay. At speed 44 the frame changes
                        // every frame; at 8 it changes every 2 frames.
                        this.animTimer = (44 - this.bonusCount2 >> 3) / 2;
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

        // The spriteData entry at extraSpriteBase holds a big-endian base offset, a frame width
        // and a row stride. The offset moves by heading times stride and by animation frame times
        // width, both doubled for the 2-pixel scale.
        this.enqueueSprite(this.spriteData[this.extraSpriteBase + 2], (this.spriteData[this.extraSpriteBase + 0] << 8) + (this.spriteData[this.extraSpriteBase + 1] & 255) + this.counter * this.spriteData[this.extraSpriteBase + 3] * 2 + this.extraOffset * this.spriteData[this.extraSpriteBase + 2] * 2, this.cellCount, this.displayY, width);
    }

}

package game2;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class GameScreen extends GameCanvas implements Runnable {
    private volatile boolean stopRequested = false;

    private volatile int phase;
    private int lapTimer;
    private volatile int nextScreen;

    private int cheatFlags;
    private int carryingFrame;
    private int boost;
    private int bonusTimer2;
    private int bonusIndex;

    private int gameMode;
    private int bonusDelay;
    private boolean paused;
    private int bonusCount;
    private boolean gameOver;
    private boolean fadeIn;
    private boolean dimmed;
    private boolean finishing;
    private boolean hasNamed;
    private int frameCounter2;
    private int levelIndex;
    private int betAmount;
    private boolean cameraDirty;
    private int balance;
    private boolean freezeInput;

    private int playerX;
    private int playerY;
    private int cameraTarget;
    private int cameraY;
    private int rowCount;
    private int cursorX2;
    private int jumpPower;
    private int climbStep;
    private int jumpHeight;
    private int dropRate;
    private int animTimer;
    private int countA;
    private int animDelay;
    private boolean autoFire;
    private boolean redrawBonus;
    private int displayY;
    private int flipThreshold;

    private int bonus;
    private int deliveries;
    private int bonusCount2;
    private int cursorX;
    private int blockCount;
    private int cursorY;
    private int distance;
    private int fieldOffset;
    private byte direction;
    private int cameraOffsetY;
    private int crashCount;
    private int crashTimer;
    private int cameraLead;
    private int columnY;
    private int frameX;
    private int bonusScore;
    private int cameraOffsetX;
    private int hitY;
    private int objectCount;
    private int dropDistance;
    private int frameCounter;

    private int cellCount;

    private byte[] levelData;
    private byte[] columnTable;
    private byte[] checksumBuf;

    private short[] cellTable;
    private short[] mapTable;
    private int fxCursor;

    private byte[] spriteData;
    private byte[] codeTable;
    private byte[] entityData;
    private byte[] behaviorScript;

    private short[] entityTable;
    private Image[] tileImages;
    private Image spriteSheet;
    private Image backImage = null;
    private int frameTick;
    private int clipX;

    private int[] codeOffsets;

    private short[] flags;
    private final short[] menuItemIds = {43, 44, 45};
    private final int[] highScoreTable = {4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700, 9600, 9425, 9400, 9300,
            9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200};
    private final byte[] levelSteps = {0, 0, 1, 2, 2, 3, 3};
    private final byte[] pathOffsets = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    private Random random;
    private int bufLen;
    private int bonusTimer3;
    private char[] charBuffer;
    private Graphics graphics;
    private int endFlag;
    private int bonusPoints;
    private int spriteCursor;
    private int shotCursor;

    private void updateSpeed() {
        // Deceleration grows by 3 per call up to 20, so the speed loss speeds up: 3, 6, 9, and so
        // on.
        bonusIndex += 3;
        if (bonusIndex > 20)
            bonusIndex = 20;
        bonusTimer2 -= bonusIndex;
        boost += bonusTimer2;
        // boost never goes negative. In mode 1, reaching zero also copies deliveries and cursorY
        // into bonus and cameraY.
        if (boost <= 0) {
            boost = 0;
            if (gameMode == 1) {
                bonus = deliveries;
                cameraY = cursorY;
            }
        }
        // Adds a quarter of boost divided by 8, so a boost of 64 moves displayY by 2.
        displayY += boost * 2 / 4 >> 3;
    }

    private void updateCamera2() {
        // betAmount moves toward columnY by at most animDelay per call and is clamped so it never
        // overshoots. updateState waits for the two to meet.
        if (betAmount < columnY) {
            betAmount += animDelay;
            if (betAmount > columnY)
                betAmount = columnY;
            gameOver = true;
            // Only during the third stage of mode 2 is the rise paid for out of bonusDelay, which
            // never drops below zero.
            if (gameMode == 2 && frameCounter2 == 3 && bonusDelay > 0) {
                bonusDelay -= animDelay;
                if (bonusDelay < 0)
                    bonusDelay = 0;
                hasNamed = true;
            }
        } else if (betAmount > columnY) {
            betAmount -= animDelay;
            if (betAmount < columnY)
                betAmount = columnY;
            gameOver = true;
        }
        // balance only rises toward cameraTarget; it never counts down.
        if (balance < cameraTarget) {
            balance += animDelay;
            if (balance > cameraTarget)
                balance = cameraTarget;
            cameraDirty = true;
        }
        // bonusScore keeps the highest cameraTarget seen so far.
        if (cameraTarget > bonusScore) {
            bonusScore = cameraTarget;
            if (!freezeInput) {
                freezeInput = true;
            }
        }
        // A new bonus step is earned each time cameraTarget passes crashTimer, and the threshold
        // then moves up by rowCount. The counter in checksumBuf[0] stops at 99.
        if (cameraTarget >= crashTimer && (!dimmed || levelData[4 + levelData[3] * 81] != 6) && checksumBuf[0] < 99) {
            crashTimer += rowCount;
            checksumBuf[0]++;
            redrawBonus = true;
        }
    }

    private void drainFuel() {
        if (paused && !dimmed) {
            // Drain grows with the level, 20 per level, and runs out into finishRound.
            bonusDelay -= 20 * (levelData[3] + 1);
            hasNamed = true;
            if (bonusDelay <= 0) {
                bonusDelay = 0;
                finishRound();
            }
        }
    }

    private void resetLevel() {
        stopVibration();
        jumpHeight = 0;
        animTimer = 3 * 2;
        if (levelData[0] == 1) {
            resetPending();
        }
        // Clears the hit types 233, 235, up to 247. Each one becomes an effect of the next
        // odd-numbered type.
        for (int cell = 233; cell <= 247; cell += 2) {
            clearHitsAt(cell, cell + 1, -1);
        }
        gameMode = 2;
        frameCounter2 = 0;
        levelIndex = 17 * 2;
        dimmed = true;
    }

    /**
     * Stage machine run on frameCounter2. Each stage waits for the betAmount count to settle, then
     * lets levelIndex run down as a delay before it moves on.
     */
    private void updateState() {
        if (frameCounter2 == 1) {
            if (betAmount == columnY) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 2;
                    levelIndex = 1;
                    finishing = false;
                    fadeIn = true;
                    if (betAmount > 0) {
                        advanceBalance(betAmount);
                        columnY = 0;
                        levelIndex = 13;
                    }
                }
            }
        } else if (frameCounter2 == 0) {
            if (betAmount == columnY) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 3;
                    levelIndex = 6;
                    addBalance(bonusDelay);
                    requestState(5);
                }
            }
        } else if (frameCounter2 == 3) {
            if (betAmount == columnY) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 2;
                    levelIndex = 13;
                    finishing = false;
                    fadeIn = true;
                    advanceBalance(betAmount);
                    columnY = 0;
                }
            }
        } else if (frameCounter2 == 2) {
            if (betAmount == 0) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 5;
                    // Only on levels whose type byte is 6 does each remaining count in
                    // checksumBuf[0] pay 3000 times the level number (level byte 2 pays 9000)
                    // before the round ends.
                    if (levelData[4 + levelData[3] * 81] == 6) {
                        checksumBuf[0]--;
                        if (checksumBuf[0] >= 0) {
                            redrawBonus = true;
                            frameCounter2 = 4;
                            levelIndex = 13;
                            betAmount = 3000 * (levelData[3] + 1);
                            advanceBalance(betAmount);
                            columnY = 0;
                        }
                    }
                }
            }
        } else if (frameCounter2 == 4) {
            if (betAmount == 0) {
                levelIndex--;
                if (levelIndex <= 0) {
                    frameCounter2 = 5;
                    // Stage 4 repeats the payout while counts remain. Once they run out, the
                    // counter is clamped back to 0 so it never stays negative.
                    checksumBuf[0]--;
                    if (checksumBuf[0] >= 0) {
                        redrawBonus = true;
                        frameCounter2 = 4;
                        levelIndex = 13;
                        betAmount = 3000 * (levelData[3] + 1);
                        advanceBalance(betAmount);
                        columnY = 0;
                    } else {
                        checksumBuf[0] = 0;
                    }
                }
            }
        } else if (frameCounter2 == 5) {
            phase = 1;
            // Advancing needs at least 10 qualifying cells in slot 4. The very first level only
            // counts when its type byte is nonzero.
            if (countTiles(4) >= 10 && (levelData[3] != 0 || levelData[4 + levelData[3] * 81] != 0)) {
                nextScreen = 11;
                requestState(1);
            } else {
                endFlag = 1;
                resetRound();
                nextScreen = 10;
            }
        }
    }

    private int countTiles(int slot) {
        // routeData holds 2 bytes per row, 31 rows per level; only the first 23 rows are checked
        // against the 11-byte column records.
        int entryIndex = levelData[3] * 2 * 31;
        int cellIndex = 0;
        int count = 0;
        for (int row = 0; row < 23; row++) {
            // Rows whose route code is 3 or -1 are not counted.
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

    private void finishRound() {
        if (gameMode == 1) {
            deliveries = 0;
            bonus = 0;
            cursorY = 0;
            cameraY = 0;
            bonusCount2 = 0;
            // With autoFire set the round goes to mode 5 and takes a count from checksumBuf[0]
            // only when flags[0] is zero. Otherwise it goes to mode 3, or mode 4 when no
            // bonusDelay is left.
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

    private void updateSpawn() {
        if (bonusCount == 0) {
            if (distance > 3232) {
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
        // Restarts at 90% of bonusCount2, so 200 becomes 180.
        bonusTimer2 = bonusCount2 * 90 / 100;
        boost = 1;
    }

    private int spawnEffect(int type, int x, int y, int shade, int index, int value) {
        // The script begins with a table of 2-byte offsets, one per type.
        short offset = readShort(behaviorScript, type << 1);
        // Kind 20 skips drawing and code lookup and always stores -1 as its code.
        if (scriptKinds[type] != 20) {
            int pos = offset + behaviorScript[offset + 1];
            int spare1 = 0;
            int spare2 = 0;
            byte cmd = behaviorScript[pos++];
            if (cmd != -1) {
                int baseX = x * 4;
                int baseY = y * 4;
                // A command list is a run of 4-byte entries (sprite, dy, dx, shade) ended by -1; a
                // shade of -1 means the caller's shade.
                for (; cmd != -1; cmd = behaviorScript[pos++]) {
                    int py = baseY + behaviorScript[pos++];
                    int px = baseX + behaviorScript[pos++];
                    int sh = behaviorScript[pos++];
                    if (sh == -1) {
                        sh = shade;
                    }
                    drawSurface(cmd * 6, sh, 0, px, py);
                    // Type 0 also records the drawn position and value in this index's 11-byte
                    // column record, at offsets 5, 7 and 9; the record is rewritten for each
                    // command, so the last one wins.
                    if (type == 0) {
                        int rec = index * 11;
                        writeShort(columnTable, rec + 5, px);
                        writeShort(columnTable, rec + 7, py);
                        writeShort(columnTable, rec + 9, value);
                    }
                }
            }
            // The script's first byte decides whether the effect is kept alive in cellTable after
            // drawing; when it is zero the effect is drawn only once.
            if (behaviorScript[offset + 0] != 0) {
                // Up to 90 tries, one per record in the 20 to 109 range, so a full ring returns -1
                // instead of overwriting.
                for (int i = 89; i >= 0; i--) {
                    // The live effect ring spans cellTable records 20 to 109, 9 shorts each; on
                    // wrap it restarts at 20 and leaves records 0 to 19 to the kind-20 ring below.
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
            // Kind-20 scripts use records 0 to 19, the same 20 records that updateEffects scans.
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

    private short lookupCode(int type, int index) {
        int base = codeOffsets[levelData[3]];
        // A zero position means this index has no code list. Otherwise the list starts with a
        // count and holds pairs of type and code.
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

    private void drawSurface(int spriteIndex, int col, int row, int x, int y) {
        // Surfaces above frameCounter - 12 are off the top of the view and are skipped.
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
                // Empty or inverted parts are skipped before their source words are read. That is
                // safe only because partOff is not used again for this part.
                if (right <= left || bottom <= top) {
                    continue;
                }
                int srcX = startCol + ((spriteData[partOff++] << 8) + (spriteData[partOff++] & 0xff));
                int srcY = startRow + ((spriteData[partOff++] << 8) + (spriteData[partOff++] & 0xff));
                int rowBand = bottom / 8;
                // each 8-pixel band is drawn into its own layer image
                for (int r = ((bottom & -8) - (top & -8)) / 8; r >= 0; r--) {
                    // Layer images form a ring of 18. The band index is taken relative to the
                    // sprite's band, so the layer chosen moves as the view scrolls.
                    int layer = (band - rowBand) % 18;
                    graphics = tileImages[layer].getGraphics();
                    int shift = rowBand * 8;
                    // The clip limits each pass to a single band, so a part that spans several
                    // bands is drawn once per layer it touches.
                    graphics.setClip(left + shift, top - shift, right - left, bottom - top);
                    graphics.drawImage(spriteSheet, srcX + shift, srcY - shift, 20);
                    rowBand--;
                }
            }
        }
    }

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

    private int addSprite(int spriteId, int x, int y, int angle, int extra, int entity) {
        if (spriteId != 0 && spriteId != 847 && spriteId != 707) {
            for (int i = 34; i >= 0; i--) {
                // mapTable records are 11 shorts. Ordinary sprites cycle through slots 15 to 49,
                // and slots 0 to 14 are kept for sprite ids 0, 847 and 707, so shots never crowd
                // out other sprites.
                int slot = spriteCursor++ * 11;
                // Wraps back to 15, not 0, so this ring never reaches the shot slots below it.
                if (spriteCursor == 50) {
                    spriteCursor = 15;
                }
                // A first field of -1 means free; -2 marks a dead sprite that is not yet reusable,
                // so it is skipped here.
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
                // The shot ring covers slots 0 to 14 only; updateEffects scans exactly these 15
                // slots for hits.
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
                    // Only ids 0 and 847 inherit half of jumpPower and climbStep; id 707 shares
                    // the shot slots but not this momentum.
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

    private void fireShot() {
        if (bonusPoints != -1) {
            // Unless hitY holds a captured position, the drop height comes from the player
            // position in fixed point with 3 fraction bits.
            int y = playerY + frameCounter + 8 << 3;
            if (hitY != -1)
                y = hitY;
            addSprite(35, playerX + cameraOffsetY - playerY << 3, y, 0, bonusPoints, -1);
            carryingFrame = 0;
            finishRound();
        }
    }

    private void updateEffects() {
        int base = 0;
        for (int i = 19; i >= 0; i--) {
            if (cellTable[base + 0] == 1) {
                int dx = cellTable[base + 4] * 4 - frameCounter;
                // Positions are skewed: the screen y includes dx, so hit tests compare along a
                // diagonal.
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
                    // With flag 0x80 the hit box is sheared along the same diagonal, and the x
                    // range shifts by how far the shot sits below the effect.
                    if ((flagByte & 0x80) != 0) {
                        for (int j = 14; j >= 0; j--) {
                            // Only live shot slots holding ids 0 or 847 can hit. A hit frees the
                            // shot and its linked entity, and the first hit ends the scan.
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
                    // slot still points at the shot that hit, because break leaves it in place, so
                    // the effect spawns at that shot.
                    if (hit == 1 && (behaviorScript[ptr++] & 0x20) != 0) {
                        addEffect(227, mapTable[slot + 6] + 32, mapTable[slot + 7]);
                    }
                }
                // Effects that scroll more than 16 pixels past the edge are freed.
                if (dx < -16)
                    cellTable[base + 0] = 0;
            }
            base += 9;
        }
    }

    private void drawSprite(int slot, int x, int y) {
        short type = mapTable[slot + 1];
        short spriteOff = mapTable[slot + 2];
        short frame = mapTable[slot + 3];
        byte variant = codeTable[mapTable[slot + 4]];
        int palette = codeTable[type + 3] & 0xff;
        if (mapTable[slot + 10] == -1) {
            enqueueSprite(spriteData[spriteOff + 2], (spriteData[spriteOff + 0] << 8) + (spriteData[spriteOff + 1] & 0xff) + frame * spriteData[spriteOff + 3] * 2 + variant * spriteData[spriteOff + 2] * 2, x, y, palette);
        } else {
            // clipX comes from the linked entity only while this sprite is queued and is reset to
            // 0 afterwards.
            clipX = entityTable[mapTable[slot + 10] + 10];
            // Types 112 and 511 are drawn as two halves 16 pixels either side of x, using variants
            // 0 and 1 of frame 0.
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
                // For the types 7, 42, 455 and 462, being within 16 pixels of the
                // cellCount/displayY point picks palette 0 or 2 from which side of the diagonal
                // the sprite lies on.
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

    private int addEffect(int type, int x, int y) {
        for (int i = 34; i >= 0; i--) {
            // entityTable is a ring of 35 records of 18 shorts; the search starts at fxCursor and
            // wraps, so a full table yields -1 after one pass of 35 slots.
            int slot = fxCursor++ * 18;
            if (fxCursor == 35) {
                fxCursor = 0;
            }
            if (entityTable[slot + 0] == -1) {
                entityTable[slot + 1] = (short) ((entityData[type << 1] << 8) + (entityData[(type << 1) + 1] & 0xff));
                // a leading 254 marks an effect that only spawns with the given percent chance
                if ((entityData[entityTable[slot + 1]] & 0xff) == 254) {
                    // Skips the 254 marker so the record pointer lands on the chance byte, and the
                    // post-increment in the test then moves it onto the effect's real data.
                    entityTable[slot + 1]++;
                    // The byte after the 254 marker is a percent chance: a value of 30 spawns only
                    // when a roll from 0 to 99 is below 30, and a failed roll returns -1 with the
                    // slot still free.
                    if (entityData[entityTable[slot + 1]++] <= (random.nextInt() & 0xff) % 100) {
                        return -1;
                    }
                }
                // Marks the slot live only after the chance test passes, so a rejected spawn never
                // takes a slot.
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

    private void clearHitsAt(int type, int effectType, int subKind) {
        // Searches again after each removal; removeSprite frees the linked entity, so the loop
        // ends once no match is left.
        for (int slot = findHit(type, subKind); slot != -1; slot = findHit(type, subKind)) {
            removeSprite(entityTable[slot + 16]);
            addEffect(effectType, mapTable[entityTable[slot + 16] + 6], mapTable[entityTable[slot + 16] + 7]);
        }
    }

    private int findHit(int type, int subKind) {
        int base = 0;
        for (int i = 34; i >= 0; i--) {
            if (entityTable[base + 0] != -1) {
                // A subKind of -1 matches any entity of the type. Otherwise field 5 must match as
                // well.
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

    private void markSpriteDead(int slot, int threshold) {
        if (mapTable[slot + 10] != -1)
            entityTable[mapTable[slot + 10] + 0] = -1;
        // Slots above threshold are marked -2, not -1, so the ring allocators do not reuse them
        // right away.
        if (slot > threshold)
            mapTable[slot + 0] = -2;
        else
            mapTable[slot + 0] = -1;
    }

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

    private void checkCollision(int entity, int type, int range, int effectType, int threshold) {
        short baseY = mapTable[entityTable[entity + 16] + 7];
        int limitY = baseY + range;
        int base = 0;
        for (int i = 34; i >= 0; i--) {
            if (entityTable[base + 0] != -1) {
                if (entityTable[base + 6] == type) {
                    short hitSlot = entityTable[base + 16];
                    // Only entities whose sprite y lies in the range baseY to baseY + range are
                    // killed.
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

    private void expireSprite(int slot, int threshold) {
        // An entity with no sprite (link -1) is freed without touching mapTable.
        if (entityTable[slot + 16] != -1) {
            if (entityTable[slot + 16] > threshold)
                mapTable[entityTable[slot + 16] + 0] = -2;
            else
                mapTable[entityTable[slot + 16] + 0] = -1;
        }
        entityTable[slot + 0] = -1;
    }

}

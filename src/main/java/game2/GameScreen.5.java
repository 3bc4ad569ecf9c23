package game2;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class GameScreen extends GameCanvas implements Runnable {

    private final byte[] gameData = { 87, 50, 50, 87, 0, 100, -30, 112, -65, 113, -103, 103, -123, 83 };
    private final byte[] baseOffsetsA = { 85, 50, 0, 0, 0, 0, 0 };
    private final byte[] baseOffsetsB = { 0, 0, 0, 30, 65, 100, 110 };
    private final byte[] baseOffsetsC = { 60, 90, 105, 120, 120, 105, 75 };
    private final byte[] attackLeftScale = { -86, 100, 0, 0, 0, 0, 0 };
    private final byte[] attackRightScale = { 0, 0, 0, 66, -113, -36, -14 };
    private final byte[] crouchScale = { 40, 60, 70, 80, 80, 70, 50 };
    private final byte[] pathOffsets = { 2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11 };
    private final byte[] bounceTable = { 12, 6, 11, 3, 9, 1, 6, -2, 3, -5, 0, -6, -3, -5 };
    private Random random;
    private int cameraX;
    private int cameraOffsetX;
    private int cursorX2;
    private int gameMode;
    private int extraSpriteBase;
    private int counter;
    private int extraOffset;
    private byte[] levelData;
    private byte[] checksumBuf;
    private byte[] spriteData;
    private short[] spriteData2;
    private short[] outputCounts;
    private short[] objectTable;
    private int frameX;
    private int objectX;
    private int fallTimer;
    private int maxQueueY;
    private int clipX;
    private int frameTick;
    private boolean paused;
    private char[] keyBuffer;
    private char[] charBuffer;
    private int bufLen;
    private Image backImage = null;
    private final short[] queueLimits = { 0, 10, 40, 80, 360, 20, 440, 25, 540, 5 };
    private int cameraOffsetY;
    private int frameCounter;
    private int flipThreshold;
    private int countA;
    private int objectCount;
    private byte[] columnTable;
    private byte[] columnHeights;
    private int blinkTimer;
    private int cellCount;
    private int displayY;
    private int playerX;
    private int playerY;
    private int bonusCount2;
    private int jumpPower;
    private int climbStep;
    private int boost;
    private int bonusPoints;
    private int hitY;
    private byte direction;
    private byte[] codeTable;
    private short[] mapTable;
    private int mapSize;
    private int mapFlags;
    private byte[] behaviorScript;
    private short[] cellTable;
    private short[] entityTable;
    private int columnState;
    private int columnCount;
    private int bonusScore;
    private boolean autoFire;
    private int blockCount;
    private volatile boolean stopRequested = false;

    private void dropItem(int hitType, int effect, int x, int y) {
        int hit = findHit(hitType, x);
        if (hit != -1) {
            markSpriteDead(entityTable[hit + 16], y);
            addEffect(effect, mapTable[entityTable[hit + 16] + 6], mapTable[entityTable[hit + 16] + 7]);
        }
    }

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
            // The code table is searched for up to 15 four-byte rules starting at mapFlags; the
            // first rule whose first byte matches the entity type wins, with its x shifted by the
            // third byte times 8.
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

    private void applyTileRule(int entity, int y) {
        // Type 24 applies only when slot 17 is 1; type 66 always does.
        if (entityTable[entity + 6] == 24 && entityTable[entity + 17] == 1 || entityTable[entity + 6] == 66) {
            checkCollision(entity, 18, 224, 82, y);
            checkCollision(entity, 19, 224, 82, y);
        }
    }

    // Appends a three-byte record to one of the two lists kept in the checksum buffer,
    // chosen by the flags of the given kind; each list holds at most 90 records.
    private void appendRecord(int cellIndex, int flagIndex) {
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
        // fallTimer starts at the largest int so the first held-back sprite sets the lowest y
        // seen.
        this.fallTimer = Integer.MAX_VALUE;
        this.maxQueueY = 0;
        this.clipX = 0;
    }

    // Writes sprite entries into one of the five draw queues; queue 129 is held back
    // and replayed by flushQueue from the highest y down.
    private void enqueueSprite(int count, int src, int x, int y, int queue) {
        if ((queue & 128) == 0) {
            // queueLimits holds pairs of start slot and capacity; queue 1 starts at 40 and holds
            // 80 entries of four shorts each.
            short limit = this.queueLimits[(queue * 2) + 1];
            int dst = this.queueLimits[queue * 2] + (this.outputCounts[queue] * 4);
            // Rows are stored flipped against 138 so larger y draws nearer the top.
            int rowY = 138 - y;
            int n = 0;
            // Entries beyond the queue's capacity are dropped without error.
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

    private void flushQueue() {
        if (this.frameX > 0) {
            int remaining = this.frameX;
            int y = this.maxQueueY;
            // Each pass replays every entry at the current y, then moves y to the next highest
            // remaining value; replayed entries are set below fallTimer so they never match again.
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
        // Both nibbles are sign-extended, so 15 means -1 and 8 means -8.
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

    private void drawTiles(int x, int y, int w, int h, int mode) {
        if (w > 0 && h > 0) {
            // Mode 2 paints one column at a time, stepping y by one per column to follow the
            // slant.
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

    private void clearMatchingEntities(int kind, int type) {
        // Cells start at slot 180 in cellTable and take nine shorts each; all 90 are scanned.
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
        // The player probe point is shifted by the bounceTable pair for the current cursorX2 step;
        // x adds the even entry and y subtracts the odd one, so step 2 moves the probe 11 right
        // and 3 up.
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
                // Screen positions use a skewed projection: doubling cell coordinates and folding
                // y into x, so the sprite row depends on both axes.
                int baseY1 = (cellY * 2) - this.cameraOffsetX;
                int baseX1 = ((cellY * 2) - this.cameraOffsetX) + ((cellX * 2) - this.cameraX);
                // Collision space is the same skew at four times scale; offsetX includes offsetY
                // so every hit box below is a parallelogram unless its test subtracts the row
                // again.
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
                // 129 routes sprites into the held-back queue that flushQueue replays from the
                // highest y down; a cell with its own draw queue in slot 8 overrides this.
                short entityType = 129;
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
                    // The player standing inside the cell's bounds box marks it to be drawn
                    // through the depth-sorted path below.
                    if (this.playerX >= left && this.playerX <= right && this.playerY >= top && this.playerY <= bottom) {
                        skip = 1;
                    }
                }
                int undershoot = 0;
                int hasDescent = 0;
                // Touch checks run only in game mode 1, with no boost active, and before any
                // earlier cell has set bonusPoints this frame, so at most one bonus touch is taken
                // per pass.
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
                    if ((behavior & 32) != 0) {
                        if (kind == 23) {
                            // The box edges stretch with jumpPower scaled per cursorX2 step as a
                            // percentage, then divided by 8; with scale 100 and jumpPower 40 the
                            // left edge moves 40*100/100>>3 = 5.
                            left2 -= ((this.attackLeftScale[this.cursorX2] & 255) * this.jumpPower)
                                    / 100 >> 3;
                            right2 += ((this.attackRightScale[this.cursorX2] & 255) * (-this.jumpPower))
                                    / 100 >> 3;
                            // On a slanted cell the horizontal bounds slide by the player's row
                            // above the cell origin, matching the skewed projection.
                            if (py >= top2 && py <= bottom2 && px >= (left2 + (py - offsetY))
                                    && px <= (right2 + (py - offsetY))) {
                                undershoot = 1;
                            }
                            // With cursorX2 at zero a second probe 8 units higher is also tried,
                            // so a player standing still can still touch the slanted edge.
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
                                // Touching beyond the right edge marks a descent, which below
                                // sends the cell to updateSpawn instead of granting a bonus.
                                if (px > right2) {
                                    hasDescent = 1;
                                }
                            }
                            // The raised probe is only tried while paused and when the action byte
                            // has both bits 128 and 2 set.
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
                        // Leaving past the right edge while moving stops the depth-sorted draw for
                        // this cell; leaving past the left edge sends its sprites to queue 2
                        // instead.
                        if (px > right2 + (py - offsetY)) {
                            if (this.cursorX2 != 0) {
                                stop = 1;
                            }
                        } else if (px < left2 + (py - offsetY)) {
                            overBoundary = 1;
                        }
                    } else if (kind == 26) {
                        // Kind 26 uses a plain rectangle with only the top raised by climbStep,
                        // without the slant.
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
                        // Flag 128 latches the column into state 4 once; the guard keeps the three
                        // removal passes from repeating on every later touch.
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
                        if ((action & 128) != 0) {
                            if (hasDescent != 0 && this.cellTable[cell + 1] != 46) {
                                updateSpawn();
                            } else {
                                this.bonusPoints = 2;
                                if ((action & 2) != 0) {
                                    this.bonusPoints = 3;
                                    // hitY is the middle row of the touched box converted back to
                                    // world units, shifted left by 3.
                                    this.hitY = ((((top2 + bottom2) >> 1) + this.frameCounter) << 3);
                                }
                            }
                        } else {
                            if ((action & 8) != 0) {
                                // A touch on a different column restarts the combo only when
                                // autoFire is set; otherwise the combo carries over between
                                // columns.
                                if (slot != this.columnCount && this.autoFire) {
                                    this.columnCount = slot;
                                    this.columnState = 0;
                                }
                                int sign = 1;
                                if ((action & 16) != 0 && this.columnTable[slot + 1] != 3) {
                                    sign *= -1;
                                }
                                // The low three action bits repeat the award; each repeat raises
                                // columnState, capped at 6. At level 0 and columnState 2 one award
                                // is (100+2*25*1)*1 = 150.
                                for (int repeat = action & 7; repeat > 0; repeat--) {
                                    addBalance((100 + this.columnState * 25 * (level + 1)) * sign
                                            * (level + 1));
                                    if (this.columnState < 6) {
                                        this.columnState++;
                                    }
                                }
                            } else if ((action & 32) != 0) {
                                updateSpawn();
                            } else if ((action & 64) != 0) {
                                // The bonus needs bonusCount2 of at least 28; after awarding it
                                // resetBoost is called.
                                if (this.bonusCount2 >= 28) {
                                    int scoreStep = 3;
                                    if (this.autoFire) {
                                        advanceBalance((200 * (level + 1)));
                                    } else {
                                        scoreStep = this.blockCount;
                                        // blockCount is a combo capped at 4; at level 1 and
                                        // blockCount 2 the award is (50+2*50*2)*2 = 500.
                                        addBalance((50 + this.blockCount * 50 * (level + 1)) * (level + 1));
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
                            // A state of 255 leaves the cell alive; any other value replaces it
                            // with that effect and records the state in columnHeights under the
                            // cell's index.
                            int newState = this.behaviorScript[cursor4] & 255;
                            cursor4++;
                            if (newState != 255) {
                                byte pairA = this.behaviorScript[cursor4];
                                cursor4++;
                                // A zero pair byte means no tiles are repainted; note the pair is
                                // passed as size then offset in this call.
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
                            // A record value of 255 means nothing is appended to the checksum
                            // buffer lists.
                            int sfx = this.behaviorScript[cursor4] & 255;
                            cursor4++;
                            if (sfx != 255) {
                                appendRecord(this.cellTable[cell + 7], sfx);
                            }
                        }
                    }
                }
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
                    // Flag 128 selects a slanted box test for projectiles, otherwise a plain
                    // rectangle; both stop at the first of the 15 map entries hit.
                    if ((behavior & 128) != 0) {
                        int n2 = 14;
                        while (n2 >= 0) {
                            if (this.mapTable[mapIdx + 0] > -1 && (this.mapTable[mapIdx + 1] == 0
                                    || this.mapTable[mapIdx + 1] == 847
                                    || this.mapTable[mapIdx + 1] == 707 && kind == 21)) {
                                // Map coordinates are stored at eight times scale, and y keeps
                                // only 13 bits after the shift.
                                int mapY = (this.mapTable[mapIdx + 7] >> 3 & 8191) - this.frameCounter;
                                int mapX = ((this.mapTable[mapIdx + 6] >> 3) - this.cameraOffsetY) + mapY;
                                if (mapX >= left3 && mapX <= right3 && mapY >= (top3 + (mapX - offsetX))
                                        && mapY <= (bottom3 + (mapX - offsetX))) {
                                    // Hitting a map entry frees both it and its linked entity
                                    // slot.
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
                            // Kind 14 only fires from column state 3 or 0, moving 3 to 1 and 0 to
                            // 2; any other state leaves the hit blocked so the awards below are
                            // skipped.
                            if (this.columnTable[slot + 4] == 3 || this.columnTable[slot + 4] == 0) {
                                blocked = 0;
                                if (this.columnTable[slot + 4] == 3) {
                                    this.columnTable[slot + 4] = 1;
                                } else {
                                    this.columnTable[slot + 4] = 2;
                                }
                                short target = readShort(this.columnTable, slot + 5);
                                // A target of -1 means the column has no linked surface to redraw.
                                if (target != -1) {
                                    drawSurface(582, level, 0, target,
                                            readShort(this.columnTable, slot + 7));
                                    this.columnHeights[readShort(this.columnTable, slot + 9)] =
                                            (byte) (211 + level);
                                }
                            }
                        } else if (kind == 10) {
                            blocked = 1;
                            // Kind 10 mirrors kind 14 but fires from states 3 or 1, moving 3 to 0
                            // and 1 to 2.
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
                        if ((effect3 & 8) != 0) {
                            if (slot != this.columnCount && this.autoFire) {
                                this.columnCount = slot;
                                this.columnState = 0;
                            }
                            int sign = 1;
                            if ((effect3 & 16) != 0 && this.columnTable[slot + 1] != 3) {
                                sign *= -1;
                            }
                            addBalance((100 + this.columnState * 25 * (level + 1)) * sign
                                    * (level + 1));
                            // The floating score sprite is shown only for positive awards.
                            if (sign > 0) {
                                addSprite(14, spriteY - 32, spriteX + 96, 0,
                                        ((this.columnState + (level * 7))), -1);
                            }
                            if (this.columnState < 6) {
                                this.columnState++;
                            }
                        } else if ((effect3 & 64) != 0) {
                            if (blocked == 0) {
                                advanceBalance((250 * (level + 1)));
                                addSprite(21, spriteY + 32, spriteX + 32, 0, level, -1);
                            }
                        } else if ((effect3 & 4) != 0) {
                            if (blocked == 0) {
                                advanceBalance((100 * (level + 1)));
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
                            short owner = -1;
                            // Only cells of types 148 and 80 pass their own index as owner of the
                            // spawned effect; others pass -1.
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
                // Sprites are queued when the cell has its own queue, or the player is inside its
                // bounds and not stopped by the right-edge exit.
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
                        // Sprite offsets from the script are in half steps: a tile row of 4 gives
                        // ((4<<3)*2/4)>>3 = 2.
                        int dstY = baseY1 + (((tileRow << 3) * 2) / 4 >> 3);
                        cursor7++;
                        int dstX = baseX1 + (((tileRow + this.behaviorScript[cursor7]) << 3) * 2 / 4 >> 3);
                        cursor7++;
                        short frame = this.behaviorScript[cursor7];
                        cursor7++;
                        // A frame of -1 takes the cell's current frame from slot 5.
                        if (frame == -1) {
                            frame = this.cellTable[cell + 5];
                        }
                        // Each sprite entry holds a big-endian source offset, a part count and a
                        // per-frame stride; the frame selects a block of stride*2 shorts.
                        enqueueSprite(this.spriteData[(spriteId * 6) + 2],
                                (this.spriteData[spriteId * 6] << 8) + (this.spriteData[(spriteId * 6) + 1] & 255)
                                        + (((frame * this.spriteData[(spriteId * 6) + 3]) * 2)),
                                dstX, dstY, entityType);
                        spriteId = this.behaviorScript[cursor7];
                        cursor7++;
                    }
                    // The extra overlay sprite is only drawn when all three of own queue, overlap
                    // and stop hold, and always goes to queue 2.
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
                // Cells that scroll more than 24 rows above the view are freed.
                if (offsetY < -24) {
                    this.cellTable[cell + 0] = 0;
                }
            }
            cell += 9;
            n--;
        }
    }
}

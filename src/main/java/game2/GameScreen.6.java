package game2;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Sprite slots in mapTable are 11 shorts each (50 slots) and script slots in entityTable are 18
 * shorts each (35 slots); every loop below steps by these strides, so they must change together
 * with the array sizes.
 */
class GameScreen extends GameCanvas implements Runnable {

  private final byte[] baseOffsetsA = { 85, 50, 0, 0, 0, 0, 0 };
  private final byte[] baseOffsetsB = { 0, 0, 0, 30, 65, 100, 110 };
  private final byte[] baseOffsetsC = { 60, 90, 105, 120, 120, 105, 75 };
  private final byte[] pathOffsets = { 2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11 };
  private final byte[] bounceTable = { 12, 6, 11, 3, 9, 1, 6, -2, 3, -5, 0, -6, -3, -5 };
  private Random random;
  private int parallaxX;
  private int parallaxY;
  private int tickCounter;
  private int cursorX2;
  private int gameMode;
  private int hitCount;
  private byte[] levelData;
  private byte[] checksumBuf;
  private int frameTick;
  private boolean isPaused;
  private char[] recordText;
  private boolean dirtyFlag2;
  private boolean isQuit;
  private Image logoImage = null;
  private boolean gameOverFlag;
  private int cameraOffsetX;
  private int cameraY;
  private int lastX;
  private int lastY;
  private byte[] segmentData;
  private byte[] worldColTable;
  private int distance;
  private int blinkTimer;
  private int playerX;
  private int playerY;
  private int bonusCount2;
  private int jumpPower;
  private int climbStep;
  private int carryingFrame;
  private int boost;
  private int bonusPoints;
  private byte switchState;
  private byte[] codeTable;
  private short[] mapTable;
  private int delay;
  private int mapSize;
  private short[] cellTable;
  private byte[] entityData;
  private short[] entityTable;
  private int stageScore;
  private int levelIndex;
  private int blockCount;

  private void updateSprites() {

    // Two probe points are tested for collisions: one offset by the bounceTable pair for the
    // current cursorX2 frame, the other 8 pixels above the player.
    int x1 = playerX + bounceTable[cursorX2 << 1];
    int y1 = playerY - bounceTable[(cursorX2 << 1) + 1];
    int x2 = playerX + 0;
    int y2 = playerY - 8;

    int p = 0;
    // A slot value of -1 at p+0 marks a free sprite slot; -2 marks a slot that is drawn once more
    // and then freed.
    for (int i = 49; i >= 0; i--) {
      if (mapTable[p + 0] > -1) {
        short type = mapTable[p + 1];
        // position on the half-speed layer, used for drawing
        int py = ((mapTable[p + 7] >> 3) & 8191) * 2 / 4 - parallaxY;
        // Screen x is skewed by the row's y, so world x plus y gives the screen column.
        int px = (mapTable[p + 6] * 2 / 4 >> 3) - parallaxX + py;
        // position relative to the camera, used for collisions
        int sy = ((mapTable[p + 7] >> 3) & 8191) - cameraY;
        int sx = (mapTable[p + 6] >> 3) - cameraOffsetX + sy;
        drawSprite(p, px, py);
        if (mapTable[p + 10] != -1) {
          short ee = mapTable[p + 10];
          {
            short isDanger = entityTable[ee + 12];
            if (isDanger != -1 && gameMode == 1) {
              // Each hit box is 4 bytes in codeTable, starting at delay (danger boxes) or mapSize
              // (victim boxes), indexed by the low 6 bits of the flag. The fourth byte holds the
              // height in bits 0-6 and a "slanted" flag in bit 7.
              int hitIndex = delay + (isDanger & 63) * 4;
              int bx1 = sx + codeTable[hitIndex + 0];
              int by1 = sy + codeTable[hitIndex + 1];
              int bx2 = bx1 + codeTable[hitIndex + 2];
              int by2 = by1 + (codeTable[hitIndex + 3] & 127);
              boolean hit = false;
              // A slanted box shifts along x by the probe's y distance from the sprite row,
              // matching the skewed projection.
              if ((codeTable[hitIndex + 3] & 128) != 0) {
                if (type == 126) {
                  // For type 126 the box grows with jumpPower and climbStep, scaled by percent and
                  // then by 1/8; the byte tables pick the amount for the current cursorX2 frame.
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
                // Bit 128 of the danger flag removes the sprite and bit 64 gives the block bonus;
                // a flag with neither bit set ends the round.
                if ((isDanger & 128) != 0) {
                  if (boost == 0) {
                    removeSprite(p);
                    checksumBuf[1] = 10;
                    dirtyFlag2 = true;
                  }
                } else if ((isDanger & 64) != 0) {
                  if (boost == 0) if (bonusCount2 >= 28) {
                    bonusPoints = -1;
                    // temp keeps blockCount as it was before the increment and picks the score
                    // sprite's frame. blockCount stops at 4.
                    int temp = blockCount;
                    // With levelData[3]=0 and blockCount=0 this adds 50; with levelData[3]=1 and
                    // blockCount=2 it adds (50+100*2)*2 = 500.
                    addBalance((50 + (50 * blockCount) * (levelData[3] + 1)) * (levelData[3] + 1));
                    if (blockCount < 4) blockCount++;
                    addSprite(28, (bx1 + bx2 >> 1) + cameraOffsetX - (by1 + by2 >> 1) + 8 << 3, (by1 + by2 >> 1) + cameraY - 4 << 3, 0, temp + (levelData[3] * 5), -1);
                    resetBoost();
                  }
                } else {
                  bonusPoints = -1;
                  // A replacement of 255 means the sprite stays in place; any other value is the
                  // effect spawned in its stead.
                  if (entityTable[ee + 13] != 255) {
                    removeSprite(p);
                    addEffect(entityTable[ee + 13], mapTable[p + 6], mapTable[p + 7]);
                    drawEntityType(ee, p);
                  }
                  addSprite(35, playerX + cameraOffsetX - playerY << 3, playerY + cameraY + 8 << 3, 0, 1, -1);
                  carryingFrame = 1;
                  finishRound();
                }
              }
            }
          }
          {
            short isVictim = entityTable[ee + 14];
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
                // Only the first 15 sprite slots are searched for shots (types 0 and 847).
                for (int c = 14; c >= 0; c--) {
                  if (mapTable[even + 0] > -1) if (mapTable[even + 1] == 0 || mapTable[even + 1] == 847) {
                    int vx = (((mapTable[even + 7] >> 3) & 8191) - cameraY) + ((mapTable[even + 6] >> 3) - cameraOffsetX);
                    int vy = (((mapTable[even + 7] >> 3) & 8191) - cameraY);
                    if (vx >= bx1 && vx <= bx2 && vy >= by1 + (vx - sx) && vy <= by2 + (vx - sx)) {
                      // The break leaves even on the slot that was hit, and line 170 reads its
                      // position. If nothing was hit, v stays false and even is not used.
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
                      int vx = (((mapTable[even + 7] >> 3) & 8191) - cameraY) + ((mapTable[even + 6] >> 3) - cameraOffsetX);
                      int vy = (((mapTable[even + 7] >> 3) & 8191) - cameraY);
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
                // Bit 128 of the victim flag suppresses the score sprite, the points and the
                // replacement.
                if ((isVictim & 128) == 0) {
                  hit2 = (by1 + by2 >> 1) + cameraY << 3;
                  addSprite(448, (((bx1 + bx2 >> 1) + cameraOffsetX - (by1 + by2 >> 1) << 3) + 32), hit2, 0, 0, -1);
                  advanceBalance(250 * (levelData[3] + 1));
                  if (entityTable[ee + 15] != 255) {
                    removeSprite(p);
                    addEffect(entityTable[ee + 15], mapTable[p + 6], mapTable[p + 7]);
                    drawEntityType(ee, p);
                  }
                }
              }
            }
          }
          applyTileRule(ee, p);
        }
        // Checked again because the collision code above may have freed this slot.
        if (mapTable[p + 0] > -1) {
          mapTable[p + 6] += mapTable[p + 8];
          mapTable[p + 7] += mapTable[p + 9];
          // p+5 counts the frames left in the current animation frame and p+0 counts the animation
          // frames left; the slot is freed when p+0 reaches 0.
          mapTable[p + 5]--;
          if (mapTable[p + 5] == 0) {
            mapTable[p + 0]--;
            if (mapTable[p + 0] == 0) {
              mapTable[p + 0] = -1;
              if (type == 707) {
                // Type 707 undoes its last step, so the surface is drawn where the sprite actually
                // ended.
                mapTable[p + 6] -= mapTable[p + 8];
                mapTable[p + 7] -= mapTable[p + 9];
                drawSurface(264, 0, random.nextInt() & 3, mapTable[p + 6] >> 3, ((mapTable[p + 7] >> 3) & 8191) - 16);
              }
            } else {
              mapTable[p + 4]++;
              // Frame length is read from byte 4 of the type's codeTable entry, plus one.
              mapTable[p + 5] = (short) (codeTable[type + 4] + 1);
            }
          }
        }
      } else if (mapTable[p + 0] == -2) {
        // Freed before drawing, so the final frame appears exactly once.
        mapTable[p + 0] = -1;
        int py = ((mapTable[p + 7] >> 3) & 8191) * 2 / 4 - parallaxY;
        drawSprite(p, (mapTable[p + 6] * 2 / 4 >> 3) - parallaxX + py, py);
      }
      p += 11;
    }
  }

  /**
   * Sets field 17 for every active script whose field 6 equals vv.
   */
  private void setScriptFlag(int vv, int v) {
    int p = 0;
    for (int c = 34; c >= 0; c--) {
      if (entityTable[p + 0] != -1) if (entityTable[p + 6] == vv) entityTable[p + 17] = (short) v;
      p += 18;
    }
  }

  private int findTrigger(int cx, int cy) {
    // Search starts at record 20 (0xB4 = 20*9) of the 9-short cellTable records and covers 90
    // records.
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

  private void runScripts() {
    // Field 0 is a countdown; the script runs only when it reaches 0. -1 means idle.
    for (int c = 34, p = 0; c >= 0; c--, p += 18) {
      if (entityTable[p + 0] != -1) {
        entityTable[p + 0]--;
        if (entityTable[p + 0] <= 0) {
          entityTable[p + 0] = -1;
          int v;
          // Field 1 is the read position in entityData. The opcode 255 ends the script and leaves
          // the slot idle.
          v = entityData[entityTable[p + 1]++] & 255;
          if (v != 255) {
            byte opt = 0;
            byte t = 0;
            // opcodes above 122 are script commands, lower values spawn a sprite
            while (v > 122) {
              switch (v) {
                case 222:
                  entityTable[p + 4] = (short) (cameraOffsetX + (playerX - playerY) << 3);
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
                case 237: {
                  int n = entityData[entityTable[p + 1]++] << 3;
                  entityTable[p + 5] += n;
                  if (n > 0) entityTable[p + 7] += n;
                  break;
                }
                case 238:
                  entityTable[p + 4] += entityData[entityTable[p + 1]++] << 3;
                  break;
                case 235: {
                  int temp = entityData[entityTable[p + 1]++] & 255;
                  int cx = ((entityTable[p + 4] >> 3) / 4) + entityData[entityTable[p + 1]++];
                  int cy = (((entityTable[p + 5] >> 3) & 8191) / 4) + entityData[entityTable[p + 1]++];
                  if (cameraY - (((entityTable[p + 5] >> 3) & 8191)) <= 0) spawnEffect(temp, cx, cy, -1, cy / 36, -1);
                  int qq = findTrigger(cx, cy);
                  if (qq != -1) {
                    worldColTable[cellTable[qq + 7]] = (byte) temp;
                    appendRecord(cellTable[qq + 7], temp);
                  }
                  break;
                }
                case 236: {
                  int temp = entityData[entityTable[p + 1]++] & 255;
                  byte wait = entityData[entityTable[p + 1]++];
                  if (cameraY - ((entityTable[p + 5] >> 3) & 8191) <= 32) {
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
                  // Field 11 is the loop counter for opcode 250, which jumps back until the
                  // counter reaches 0.
                  entityTable[p + 11] = (short) (entityData[entityTable[p + 1]++] & 255);
                  break;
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
                  // segmentData; the decrement keeps an exact boundary in the lower segment.
                  int place = ((entityTable[p + 5] >> 3) & 8191) / 4;
                  if (place > 0) place--;
                  place /= 36;
                  if (segmentData[place * 11 + 4] == 4) {
                    entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                    // Field 17 records that a condition passed; opcode 243 tests it.
                    entityTable[p + 17] = 1;
                  } else if (segmentData[place * 11 + 1] == 3) {
                    entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1]++;
                  break;
                }
                case 251: {
                  int left = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - cameraY;
                  int top = (entityTable[p + 4] >> 3) + entityData[entityTable[p + 1]++] - cameraOffsetX + left;
                  int right = left + (entityData[entityTable[p + 1]++] & 255);
                  int bottom = top + (entityData[entityTable[p + 1]++] & 255);
                  if (playerX >= top && playerX <= bottom && playerY >= left && playerY <= right) {
                    entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1]++;
                  break;
                }
                case 252: {
                  int left = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - cameraY;
                  int top = (entityTable[p + 4] >> 3) + entityData[entityTable[p + 1]++] - cameraOffsetX + left;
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
                  if (playerX - playerY + entityData[entityTable[p + 1]++] <= (entityTable[p + 4] >> 3) - cameraOffsetX) entityTable[p + 1]++;
                  else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                case 244: {
                  int left = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - cameraY;
                  int right = left + (entityData[entityTable[p + 1]++] & 255);
                  int top = (entityData[entityTable[p + 1]++] & 255) + 200;
                  if ((distance >> 3) >= top && playerY >= left && playerY <= right) {
                    entityTable[p + 1]++;
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                }
                case 245: {
                  int top = (((entityTable[p + 5] >> 3) & 8191)) + entityData[entityTable[p + 1]++] - cameraY;
                  if (playerY <= top) {
                    entityTable[p + 1]++;
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                }
                case 246: {
                  int top = (entityTable[p + 5] >> 3) + entityData[entityTable[p + 1]++] - cameraY;
                  if (playerY >= top) {
                    entityTable[p + 1]++;
                    entityTable[p + 17] = 1;
                  } else entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  break;
                }
                case 239:
                  entityTable[p + 2] = (short) entityData[entityTable[p + 1]++];
                  break;
                case 240:
                  entityTable[p + 2] = (short) ((entityTable[p + 2] + 8) & 15);
                  break;
                case 241:
                  entityTable[p + 2] = (short) getDirection(entityTable[p + 4], entityTable[p + 5], distance, blinkTimer);
                  break;
                case 243:
                  if (entityTable[p + 17] == 0) entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
                  else entityTable[p + 1]++;
                  break;
                case 242:
                  if (bonusCount2 < (entityData[entityTable[p + 1]++] & 255)) entityTable[p + 1] += (byte) entityData[entityTable[p + 1]];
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
            if (v < 122) {
              int newW = 0;
              int newH = 0;
              short k = entityTable[p + 12];
              if (k != -1) {
                int event = delay + (k & 63) * 4;
                newW = codeTable[event + 2];
                newH = codeTable[event + 3] & 127;
              }
              // A sprite is spawned only when its box is inside the 512-pixel width and within the
              // margins in fields 7 and 8 around the 240-pixel view.
              if ((entityTable[p + 4] >> 3) + newW >= 0 && (entityTable[p + 4] >> 3) - newW < 512) if (cameraY - (((entityTable[p + 5] >> 3) & 8191) + newH) <= entityTable[p + 8]) if ((((entityTable[p + 5] >> 3) & 8191) - newH - (cameraY + 240)) <= entityTable[p + 7]) {
                int ee = addSprite(v * 7, entityTable[p + 4], entityTable[p + 5], entityTable[p + 2], t, p);
                if (ee != -1) {
                  entityTable[p + 16] = (short) ee;
                  if (entityTable[p + 9] != -1) mapTable[ee + 5] = (short) (entityTable[p + 9] + 1);
                  if (opt != 0) mapTable[ee + 0] = (short) opt;
                  // The script sleeps for the sprite's whole life (frame count times frame length)
                  // and advances its spawn point by the total motion over that time.
                  entityTable[p + 0] = (short) (mapTable[ee + 0] * mapTable[ee + 5]);
                  if (entityTable[p + 3] != 100) {
                    // Field 3 scales velocity in percent; 100 leaves it unchanged.
                    mapTable[ee + 8] = (short) (mapTable[ee + 8] * entityTable[p + 3] / 100);
                    mapTable[ee + 9] = (short) (mapTable[ee + 9] * entityTable[p + 3] / 100);
                  }
                  entityTable[p + 4] += entityTable[p + 0] * mapTable[ee + 8];
                  entityTable[p + 5] += entityTable[p + 0] * mapTable[ee + 9];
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
    // Only the low 16 bits of sy are kept, so a y stored in a short compares as unsigned.
    sy &= 65535;
    int dx = tx - sx;
    int dy = ty - sy;
    int absDx = Math.abs(dx);
    int absDy = Math.abs(dy);
    // Exactly equal magnitudes fall into the absDx >= absDy branches.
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

}

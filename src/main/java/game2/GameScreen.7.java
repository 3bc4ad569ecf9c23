package game2;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class GameScreen extends GameCanvas implements Runnable {

	private static final int PHASE_MAIN_ACTION = 2;

	private static final int PATH_EMPTY = -1;

	private static final int KEY_LEFT_SOFT = 53;
	private static final int KEY_RIGHT_SOFT = -26;

	private static final int RESTART_CHECK = -1;

	private final byte[] cheatSequence = { 55, 54, 50, 52, 54, 54, 51, 51, 52, 55, 54, 52 };
	private final byte[] baseOffsetsA = new byte[] { 85, 50, 0, 0, 0, 0, 0 };
	private final byte[] pathOffsets = new byte[] { 2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11 };
	private Paperboy game;
	private Image[] tileImages;
	private volatile int phase;
	private int cursorPos;
	private boolean dirty;
	private int cameraX;
	private int cameraOffsetX;
	private int bonus;
	private int deliveries;
	private int cameraY;
	private int cursorY;
	private int columnIndex2;
	private int bonusBase;
	private int gameMode;
	private int levelIndex;
	private int exitTimer;
	private int animFrame;
	private boolean soundOn;
	private boolean fromTitle;
	private volatile boolean exitFlag;
	private int columnIndex;
	private final int[] difficultyLevels = new int[] { 3, 4, 5 };
	private byte[] levelData;
	private byte[] checksumBuf;
	private short[] flags;
	private int comboSlot;
	private int comboStep;
	private boolean ended;
	private int bonusTimer3;
	private int bundles;
	private Image spriteSheet;
	private byte[] spriteData;
	private short[] spriteData2;
	private short[] outputCounts;
	private int frameX;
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
	private boolean hasNamed;
	private boolean paused;
	private char[] keyBuffer;
	private char[] charBuffer;
	private int menuCount;
	private int menuCursor;
	private int bufLen;
	private boolean redrawNeeded;
	private boolean showPrompt;
	private boolean dirtyFlag2;
	private Image backImage = null;
	private boolean inputSeen;
	private final short[] menuItemIds = new short[] { 43, 44, 45 };

	/** Start offsets and sizes of the 5 sprite queues */
	private final short[] queueLimits = new short[] { 0, 10, 40, 80, 360, 20, 440, 25, 540, 5 };

	private byte[] animSpeeds = new byte[] { 15, 30, 45, 60, 75, 90, 100, 100, 100, 100, 100, 0 };
	private int cursorFrame;
	private int objectCount;
	private byte[] columnTable;
	private byte[] columnHeights;
	private int blinkTimer;
	private int bonusCount2;
	private int boost;
	private int crashState;
	private byte direction;
	private byte musicIndex;
	private byte musicFlag;
	private int cameraTarget;
	private volatile boolean stopRequested = false;
	private int messageTimer;
	private int difficultyIndex = 2;
	private final byte[] codeTable = new byte[] { -128, -105, 108 };
	private final byte[] dirTableA = new byte[] { 1, 0, 0, 2 };
	private final byte[] dirTableB = new byte[] { 0, 0, 1, 2 };
	private final int[] highScoreTable = new int[] { 4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700,
			9600, 9425, 9400, 9300, 9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200 };
	private int bufferX;
	private int bufferHeight;

	private void drawMapRows(int row, int offset, int cellExtra) {
		// Column record index: offset 36 gives record 1, and each record in columnTable takes 11
		// bytes, so record 1 starts at byte 11.
		int colforguy = offset / 36;

		int colforguy2 = colforguy * 11;

		// Remembers where the current entry began, so spawnEffect can be handed its start index;
		// it is moved on after each entry.
		int col = row; // start of the current entry

		// Each entry is a tile byte, an x byte with bit 0x80 meaning an extra byte follows, and
		// that optional extra byte; a tile value of 255 ends the list and is consumed too.
		for (int tile = columnHeights[row++] & 0xFF; tile != 255; tile = columnHeights[row++] & 0xFF) {
			int x = columnHeights[row++] & 0xFF;
			int kind = 255;
			int extra = 0;
			// Without the 0x80 bit kind stays 255, which falls into the column-table lookup below
			// rather than using an extra byte.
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
				// The extra byte is a bitmask tested against the value stored at byte 4 of the
				// current 81-byte slot, so an entry only applies when its bit for that value is
				// set.
				if ((extra & 1 << levelData[4 + levelData[3] * 81]) != 0) {
					// Tiles 251 to 254 index codeTable backwards: 254 reads entry 0 and 252 reads
					// entry 2; 251 would read entry 3, past the end of the three-byte table.
					if (tile < 251) {
						if (cellExtra == 1) {
							// Pixel position is cell times 4, shifted left 3, so each cell is 32
							// units: x cell 2 (stored as 3) gives 64.
							addObject(tile, ((x & 0x7F) - 1) * 4 << 3, offset * 4 << 3);
						}
					} else if (tile >= 251 && tile <= 254) {
						spawnEffect(codeTable[254 - tile] & 0xFF, (x & 0x7F) - 1, offset + 1, -1, colforguy, -1);
					}
				}
			} else if (tile < 251) {
				int xyz = -1;
				if (kind == 0) {
					xyz = extra;
				} else {
					// Bytes 0 and 1 of the column record are the values written by
					// buildMapFromData; when byte 1 is 3 many tiles below switch to an alternate
					// id or variant.
					byte xyz2 = columnTable[colforguy2 + 0];
					byte xyz3 = columnTable[colforguy2 + 1];
					// The low five bits of tileFlags choose the rule; bits above them are ignored
					// here.
					int b = tileFlags[tile] & 0x1F;
					if (b == 4) {
						// dirTableA and dirTableB have four entries, so byte 1 of the column
						// record must be 0 to 3 here; a -1 would index out of range.
						xyz = dirTableA[xyz3];
					} else if (b == 5) {
						xyz = dirTableB[xyz3];
					} else if (b == 6) {
						xyz = 8;
						if (xyz3 == 3) {
							xyz = 9;
						}
					} else if (b == 7) {
						xyz = 5;
						if (xyz3 == 3) {
							xyz = 4;
						}
					} else if (b == 8) {
						xyz = 2;
						if (xyz3 == 3) {
							xyz = 0;
						}
					} else if (b == 9) {
						xyz = 3;
						if (xyz3 == 3) {
							xyz = 1;
						}
					} else if (b == 11) {
						if (xyz3 == 3) {
							if (xyz2 == 2) {
								tile = 45;
							} else if (xyz2 == 0) {
								tile = 118;
							} else if (xyz2 == 1) {
								tile = 117;
							}
						}
					} else if (b == 12) {
						if (xyz3 == 3) {
							if (tile == 18) {
								tile = 140;
							} else if (tile == 19) {
								tile = 141;
							}
						}
					} else if (b == 19) {
						if (xyz3 == 3) {
							if (tile == 228) {
								tile = 230;
							} else if (tile == 229) {
								tile = 231;
							}
						}
					} else if (b == 13) {
						if (xyz3 == 3) {
							if (tile == 148) {
								tile = 80;
							} else if (tile == 149) {
								tile = 81;
							} else if (tile == 150) {
								tile = 82;
							}
						}
					} else if (b == 1 || b == 2 || b == 3) {
						xyz = xyz3;
					} else if (b == 17) {
						xyz = xyz3 + 12;
						if (xyz3 == 3) {
							xyz = 15;
						}
					} else if (b == 18) {
						xyz = xyz3 + 16;
						if (xyz3 == 3) {
							xyz = 19;
						}
					} else if (b == 10 || b == 24 || b == 25) {
						xyz = xyz3;
						if (xyz3 == 3) {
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

				// Kind 2 entries are drawn straight away; every other entry becomes an effect tied
				// to this column record and entry start.
				if (kind == 2) {
					drawTiles(tile, (x & 0x7F) - 1, offset + 1, xyz);
				} else {
					spawnEffect(tile, (x & 0x7F) - 1, offset + 1, xyz, colforguy, col);
				}
			}
			col = row;
		}
	}

	private void applyMoveKey(int key) {
		// Either soft key starts the bonus only once: while bonusBase is non-zero the timer is not
		// reset.
		if (key == KEY_LEFT_SOFT || key == KEY_RIGHT_SOFT) {
			if (bonusBase == 0) {
				bonusBase = 1;
				exitTimer = 4;
			}
		} else if (key == -61) {
			deliveries = 1;
		} else if (key == -62) {
			deliveries = -1;
		} else if (key == -59) {
			cursorY = 1;
		} else if (key == -60) {
			if (cameraY != -1 && bonusCount2 > 8 && boost == 0) {
			}
			cursorY = -1;
		}

		// The pending direction is copied into the active one only while boost is zero, so moves
		// pressed during a boost wait until it ends.
		if (boost == 0) {
			bonus = deliveries;
			cameraY = cursorY;
		}
	}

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

	private void resetNameEntry() {
		cursorCol = 7;
		cameraX2 = 4;
		alphabetPage = 0;
		// Shows the saved name up to bulletCount letters and fills the rest of the six places with
		// underscores.
		for (int i = 0; i < 6; i++) {
			charBuffer[i] = keyBuffer[i];
			if (i >= bulletCount) {
				charBuffer[i] = '_';
			}
		}
	}

	/**
	 * The name grid is 8 columns by 5 rows and wraps at both edges; row 4, columns 6 and 7, hold
	 * the delete and page keys.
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
	 * Stores what each answer of dialog screen 7 leads to and the screen it was opened from, then
	 * opens it with the cursor on the first item.
	 */
	private void setNextState(int yesScreen, int noScreen, int selection, int dialogValue, int dialogFlags) {
		fgY = nextScreen;
		scrollY = (short) selection;
		animFrame2 = (short) yesScreen;
		fgX = (short) noScreen;
		lapTimer = dialogValue;
		frameTick = dialogFlags;
		nextScreen = 7;
		actions[nextScreen * 1 + 0] = 0;
	}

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
		// Names start after 6 header bytes and 31 bytes of slot data in each 81-byte slot; each
		// name takes 6 bytes, one per char, keeping only the low 8 bits.
		int idx = 6 + 31 + dataOffset * 81 + nameOffset * 6;
		for (int i = 0; i < 6; i++) {
			levelData[idx + i] = (byte) buffer[i];
		}
	}

	/**
	 * Copies name slot to slot+1; called from the bottom up while scores are shifted so no name is
	 * overwritten before it has moved.
	 */
	private void copyRecord(int dataOffset, int slot) {
		int idx = 6 + 31 + dataOffset * 81 + slot * 6;
		for (int i = 0; i < 6; i++) {
			levelData[idx + i + 6] = levelData[idx + i];
		}
	}

	/**
	 * Finds the first of the 8 ranks with a lower score; equal scores do not qualify, so a tie
	 * places below the older entry.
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

	private void insertScoreAt(int score) {
		// From rank 6 down to the new rank every entry moves down one; the old rank 7 is dropped.
		// Rank 7 itself needs no shifting.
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

	/**
	 * Only two values, 0 and 1, with wraparound either way.
	 */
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

	private void handleInput(int key) {
		inputSeen = true;

		// Screens below 10 are menus: up and down wrap the cursor within the item count at byte 3
		// of the screen's 6-byte scriptData entry.
		if (nextScreen < 10) {
			if (key == -59) {
				int idx = actions[nextScreen * 1 + 0];
				idx--;
				if (idx < 0) {
					idx = (scriptData[nextScreen * 6 + 3] & 0xff) - 1;
				}
				actions[nextScreen * 1 + 0] = (short) idx;
			} else if (key == -60) {
				int idx = actions[nextScreen * 1 + 0];
				idx++;
				if (idx > (scriptData[nextScreen * 6 + 3] & 0xff) - 1) {
					idx = 0;
				}
				actions[nextScreen * 1 + 0] = (short) idx;
			} else {
				short selected = actions[nextScreen * 1 + 0];

				if (isConfirmKey(key)) {
					if (nextScreen == 0) {
						if (selected == 0) {
							nextScreen = 3;
							// A zero at byte 4 of the current slot picks screen 2 instead of 3.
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
							actions[nextScreen * 1 + 0] = 0;
						} else if (selected == 4) {
							game.quit();
						}
					} else {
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
								actions[nextScreen * 1 + 0] = 0;
							}
						} else if (nextScreen == 6 || nextScreen == 9 || nextScreen == 5) {
							if (nextScreen == 9 && selected == 2) {
								clearMenuFlags();
								nextScreen = 6;
							} else {
								writeConfigRecord();
								stopVibration();
								cameraLead = 32;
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
					// On screen 4, back leaves the menu; when option 0 is 1 and gameMode is 0 or 1
					// the saved state is restored and a 25-tick message is shown.
					if (nextScreen == 2 || nextScreen == 3 || nextScreen == 8) {
						resetPending();
						nextScreen = 0;
					} else if (nextScreen == 4) {
						phase = 3;
						dirty = false;
						showPrompt = true;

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
					if (nextScreen == 2 || nextScreen == 3) {
						if (key == -62) {
							// Left and right cycle through the three save slots 0 to 2 and
							// reselect screen 2 or 3 to match the new slot.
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
							actions[nextScreen * 1 + 0] = 0;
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
			// The first key after exitFlag is set is only consumed, so a key already held cannot
			// skip the stage screen.
			if (exitFlag) {
				exitFlag = false;
			} else {
				if (fromTitle) {
					if (isConfirmKey(key) || isBackKey(key)) {
						advanceStage();
					}
				}
			}
		} else if (nextScreen == 11 || nextScreen == 12) {
			if (isConfirmKey(key)) {
				// Clears the slot marker and saves before the score check, so a high score still
				// leads to name entry afterwards.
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

				// Pending state is reset only when no name entry was started.
				if (nextScreen == 0) {
					resetPending();
				}
			}
		} else if (nextScreen == 13 || nextScreen == 16) {
			if (isConfirmKey(key)) {
				nextScreen = 0;
				actions[nextScreen * 1 + 0] = 1;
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
				// The bitwise & still gives the right result on booleans; both sides are always
				// evaluated.
				if (cursorCol == 6 & cameraX2 == 4) {
					if (bulletCount > 0) {
						bulletCount--;
						charBuffer[bulletCount] = '_';
					}
				} else if (cursorCol == 7 & cameraX2 == 4) {
					alphabetPage++;
					if (alphabetPage > 1) {
						alphabetPage = 0;
					}
				} else if (bulletCount < 6) {
					charBuffer[bulletCount++] = textStrings[48 + alphabetPage].charAt(cameraX2 * 8 + cursorCol);
				}
			} else if (isBackKey(key)) {
				// Blank places are saved as spaces, not underscores, before the name is written at
				// the rank found earlier.
				for (int i = 0; i < 6; i++) {
					keyBuffer[i] = charBuffer[i];
					if (i >= bulletCount) {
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

	private void clearMenuFlags() {
		for (int i = 0; i < 2; i++) {
			flags[i] = 0;
		}
		ended = false;
		readSaveRecord();
	}

	private void checkCheatCode(int key) {
		if (comboStep == 0) {
			for (int i = 0; i < 2; i++) {
				// Two 6-key codes are stored back to back in cheatSequence; code i starts at index
				// i*6.
				if (cheatSequence[i * 6 + comboStep] == key) {
					comboSlot = i;
					comboStep++;
					return;
				}
			}
			return;
		}

		// A code is in progress: the key must match the next key of the same code
		if (cheatSequence[comboSlot * 6 + comboStep] == key) {

			comboStep++;

			if (comboStep == 6) {
				// Each completed code toggles its flag; only switching it on shows screen 21, and
				// only the first time while ended is false.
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
				if (cheatSequence[i * 6 + comboStep] == key) {
					comboSlot = i;
					comboStep++;
					return;
				}
			}
		}

	}

	private void buildMapFromData() {
		// Each save slot uses 62 bytes of routeData: 31 pairs, one per column record of 11 bytes.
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
				// Reads byte 3 as left by earlier calls or loadBlockColors, so a stored 5 forces
				// value 3.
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

	private void loadBlockColors() {
		int toff = levelData[3] * 62;
		int k = 0;
		int r = 0;

		for (int i = 0; i < 23; i++) {
			// Only the first 23 records are taken; records with value 3 or -1 skip, and do not use
			// a checksumBuf byte.
			if (routeData[toff + 1] == 3 || routeData[toff + 1] == -1) {

			} else {
				columnTable[r + 3] = checksumBuf[10 + k];
				k++;
			}
			toff += 2;
			r += 11;
		}
	}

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

	private void drawScrollingBackground(Graphics g) {
		g.setClip(0, 18, 132, 120);
		// The strip steps 8 pixels right and 8 up per tile. With offset 20, ad is 4 and the start
		// tile is 2; when ad is 0 one tile fewer is needed.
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
			// After the last of the 18 tiles the loop breaks, counting that tile, and the rest
			// wrap from tile 0.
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

	private void drawSprites(Graphics g1) {
		for (int j = 0; j < 5; j++) {
			if (outputCounts[j] > 0) {
				// queueLimits holds start and size pairs; each sprite uses 4 shorts: data pointer,
				// x, y and clip value.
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
						// A non-zero clip value is halved and measured from 138 - y - cameraX,
						// keeping the sprite right of a slanted edge.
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
					// Sprites clipped to nothing are skipped, but their 4 offset bytes are left
					// unread.
					if (right > spriteIndex && bottom > dz) {
						g1.setClip(spriteIndex, dz, right - spriteIndex, bottom - dz);
						g1.drawImage(spriteSheet, dx + (((spriteData[ptr++]) << 8) + (spriteData[ptr++] & 0xff)),
								dy + (((spriteData[ptr++]) << 8) + (spriteData[ptr++] & 0xff)), 20);
					}
				}
			}
		}
	}

}

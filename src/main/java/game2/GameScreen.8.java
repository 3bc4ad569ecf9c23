package game2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class GameScreen extends GameCanvas implements Runnable {

	private final byte[] codeB = { 7, 35, 33, 34, 10, 6, 24, 53, 27, 53, 40, 41, 0, 0, 0, 0, 37, 38, 59, 60, 61, 0, 0,
			94 };
	private final byte[] colorIndex = { 67, 68, 69, 70, 71, 72, 73 };
	private final byte[] baseOffsetsB = { 0, 0, 0, 30, 65, 100, 110 };
	private final byte[] pathOffsets = { 2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11 };

	private int flags2;
	private volatile boolean initialized;
	private volatile boolean paused2 = false;
	private volatile int phase;
	private int cursorPos;
	private boolean dirty;
	private int cameraX;
	private int hitCount2;
	private int columnIndex2;
	private int levelIndex;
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
	private byte[] itemData;
	private int itemCount;
	private int gameSpeed;
	private byte[] levelData;
	private byte[] checksumBuf;
	private int bundles;
	private short keyHead = 0;
	private short keyTail;
	private Image spriteSheet;
	private byte[] spriteData;
	private short[] actions;
	private volatile int nextScreen;
	private int frameTick;
	private int lapTimer;
	private int animFrame2;
	private int routeCursor;
	private int cursorCol;
	private int cameraX2;
	private int bulletCount;
	private int alphabetPage;
	private int balance;
	private int betAmount;
	private boolean paused;
	private Font font;
	private Font smallFont;
	private char[] digitBuffer2;
	private char[] nameBuffer;
	private char[] charBuffer;
	private int menuCount;
	private int menuCursor;
	private int columnIndex;
	private boolean redrawNeeded;
	private int fadeLevel;
	private boolean fullRedraw;
	private Image backImage = null;
	private boolean shadowEnabled = false;
	private Image logoImage = null;
	private int dirtyFlag;
	private int introKind;
	private boolean hudDirty;
	private final byte[] labelCodes = { 66, 65 };
	private final short[] rowIcons = { 13, 14, 15 };
	private final short[] menuItemIds = { 43, 44, 45 };
	private byte[] animSpeeds = { 15, 30, 45, 60, 75, 90, 100, 100, 100, 100, 100, 0 };
	private int frameCount;
	private int stepTimer;
	private int stageCounter;
	private int eventCode;
	private int offsetValue;
	private int keyCode;
	private int frameIndex;
	private int objectCount;
	private int scrollPos;
	private byte stateByte;
	private int delayTicks;
	private int waitTime;
	private volatile boolean running = false;
	private final byte[] markerBytes = { -128, -105, 108 };
	private Graphics graphics2;
	private int modeValue;
	private byte[] altLabelCodes = { 26, 74 };

	// Draws the image pieces of one sprite frame; each piece is a clip rectangle plus a sheet offset.
	private void drawSpriteRegions(int base, int col, int row, int x, int y) {
		int clipX = graphics2.getClipX();
		int clipY = graphics2.getClipY();
		int clipWidth = graphics2.getClipWidth();
		int clipHeight = graphics2.getClipHeight();
		// Sprite record at base: bytes 0-1 are a signed big-endian offset to a piece table, byte 2
		// is pieces per frame, byte 3 is frames per row; each table entry is two bytes, hence the
		// factor 2.
		int pos = (spriteData[base + 0] << 8) + (spriteData[base + 1] & 0xFF) +
				col * spriteData[base + 3] * 2 +
				row * spriteData[base + 2] * 2;
		for (int remaining = spriteData[base + 2] - 1; remaining >= 0; remaining--) {
			// Each piece entry points at eight bytes: clip x, clip y, clip width, clip height (one
			// byte each), then two signed 16-bit sheet offsets, added to x and y so the wanted
			// part of the sheet falls inside the clip.
			int spriteOff = (spriteData[pos++] << 8) + (spriteData[pos++] & 0xFF);
			graphics2.setClip(x + spriteData[spriteOff++], y + spriteData[spriteOff++],
					spriteData[spriteOff++], spriteData[spriteOff++]);
			graphics2.drawImage(spriteSheet,
					x + ((spriteData[spriteOff++] << 8) + (spriteData[spriteOff++] & 0xFF)),
					y + ((spriteData[spriteOff++] << 8) + (spriteData[spriteOff++] & 0xFF)),
					Graphics.TOP | Graphics.LEFT);
		}
		// Restores the caller's clip, which every piece overwrote; callers draw later text
		// assuming the clip they set.
		graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	@Override
	public void paint(Graphics graphics) {
		// While paused2 is set nothing is drawn and the key queue is not reset.
		if (!paused2) {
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
					// Screen 15 is repainted on every frame while flag bit 4 is clear, so the
					// letter grid's blinking can change without hudDirty being set.
					if (nextScreen == 15 && (flags2 & 4) == 0) {
						hudDirty = true;
					}
					if (hudDirty) {
						hudDirty = false;
						drawScreen(graphics);
					}
				} else if (phase == 2) {
					drawMainMenu();
				} else if (phase == 4) {
					drawFrame();
					graphics.setFont(font);
					graphics.setColor(16777215);
					// levelData[3] selects an 81-byte block starting at offset 4; its first byte
					// indexes colorIndex, so it must stay within 0..6.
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
									// Centers the logo in a 168-pixel high area, not the full
									// 176-pixel screen.
									graphics.drawImage(logoImage, (132 - logoImage.getWidth()) / 2,
											(168 - logoImage.getHeight()) / 2,
											Graphics.TOP | Graphics.LEFT);
								}
							} else {
								drawMessage(29);
							}
						}
					} else if (backImage != null) {
						graphics.drawImage(backImage, 0, 0,
								Graphics.TOP | Graphics.LEFT);
						graphics.setColor(16777215);
						shadowEnabled = true;
						graphics.setFont(smallFont);
						drawCenteredTextInFont(smallFont, 1, 12);
						// cursorPos indexes animSpeeds, whose twelve entries run 15..100 and end
						// with 0, so it must stay within 0..11.
						drawProgressBar(this.animSpeeds[cursorPos], 75, 158, 16777215);
					}
				}
			} catch (NullPointerException e) {
			}
			// On the first completed paint the key queue is emptied by moving the tail to the
			// head, so keys queued before the screen was first shown are dropped.
			if (!initialized) {
				keyTail = keyHead;
				initialized = true;
			}
		}
	}

	private void drawScreen(Graphics graphics) {
		prepareBackground();
		// Screens below 10 are described by six-byte script records: body text, top icon, bottom
		// icon, line count, codeB start, vertical position in percent. Screens 10 and above use
		// four-byte map records at index nextScreen - 10.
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
				// 255 marks "no second value", so the body text moves up one line.
				if (animFrame2 == 255) {
					drawCenteredText(lapTimer, textY);
					textY += 13;
					drawIconAt(scriptData[nextScreen * 6 + 0] & 0xFF, textY);
				} else {
					drawCenteredText(lapTimer, textY);
					textY += 13;
					drawCenteredText(animFrame2, textY);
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
			// Centers the block of lines at align percent of the 176-pixel height; for example
			// align 50 with four lines gives 88 - 2 * 13 = 62.
			int rowY = 176 * align / 100 - lineCount / 2 * 13;
			int rowIndex = 0;
			int row = 0;
			while (row < lineCount) {
				// A zero entry in codeB means the label depends on current settings and is chosen
				// by iconFor.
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
				// Returns how many extra wrapped lines were drawn; later rows are pushed down by
				// that many lines of 12 pixels.
				int lines = drawWrappedText(code, prefixCode, 0, rowY, 12);
				if (rowIndex == selected) {
					int indent = 6;
					if (lines > 0) {
						// Moves the selection markers to the middle of a multi-line entry; for
						// example two extra lines give 6 + 12 = 18.
						indent += lines * 12 / 2;
					}
					// Frames 0 and 1 of sprite 282 are the left and right selection markers.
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
	 * Returns 0 unless the screen and row are one of the settings rows listed; a 0 from here is
	 * passed on as the text id.
	 */
	private int iconFor(int screen, int index) {
		byte code = 0;
		if ((screen == 6 && index == 0) || (screen == 9 && index == 0) || (screen == 5 && index == 0)) {
			// levelData[0] must be 0 or 1 and levelData[2] must be 0 or 1, the sizes of
			// altLabelCodes and labelCodes.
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
		drawNumberCentered(y, readInt(checksumBuf, 2));
		int y1 = 103;
		drawCenteredText(12, y1);
		y1 = y1 + 13;
		drawNumberCentered(y1, readLevelInt(levelData[3], 0));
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
		drawNumberCentered(y1, readInt(checksumBuf, 2));
		int y2 = 126;
		drawCenteredText(12, y2);
		y2 = y2 + 13;
		drawNumberCentered(y2, readLevelInt(levelData[3], 0));
	}

	private void drawRankPage() {
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		int y = 38;
		int line = 0;
		while (line < 8) {
			// Draws the rank digit (1..8) from character line + 1 of string 2, so that string must
			// hold at least nine characters.
			graphics2.drawSubstring(textStrings[2], line + 1, 1, 11, y, Graphics.TOP | Graphics.LEFT);
			drawSixDigits(25, y, readLevelInt(animFrame, line));
			readLevelChars(animFrame, line, charBuffer);
			drawLetters(charBuffer, 73, y, line);
			y += 12;
			line++;
		}
		drawCenteredText(this.rowIcons[animFrame], 144);
	}

	private void drawLetters(char[] chars, int x, int y, int index) {
		int step = charSpacing + 0;
		int i = 0;
		while (i < 6) {
			// Each character is centered on its own slot, so narrow letters stay aligned in
			// columns charSpacing apart.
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
		// Centers seven cell pitches on the 132-pixel screen: (132 - 84) / 2 = 24. The loop still
		// draws eight columns, so the grid's last column sits further right.
		int startX = (132 - 7 * cell) / 2;
		int rowStep = cell + 0;
		int startY = 65;
		graphics2.setColor(16777215);
		graphics2.setFont(font);
		int lineCount = 6;
		int idx = 0;
		int gy = 0;
		while (gy < 5) {
			int gx = 0;
			while (gx < 8) {
				graphics2.drawSubstring(textStrings[48 + alphabetPage], idx, 1, startX + gx * cell - font.substringWidth(textStrings[48 + alphabetPage], idx, 1) / 2, startY + gy * rowStep, Graphics.TOP | Graphics.LEFT);
				idx++;
				// Stops at the end of the current alphabet page, so a short page leaves the rest
				// of the grid empty; this break leaves only the inner loop, and the outer loop
				// finds idx past length.
				if (idx == length) {
					break;
				}
				gx++;
			}
			gy++;
		}
		// Four corner pieces (frames 8 to 11) frame the cell at cursorCol and row cameraX2.
		drawSpriteRegions(282, 8, 0, 3 + startX + cursorCol * cell, 7 + startY + cameraX2 * rowStep);
		drawSpriteRegions(282, 9, 0, 8 + startX + cursorCol * cell, 7 + startY + cameraX2 * rowStep);
		drawSpriteRegions(282, 10, 0, 3 + startX + cursorCol * cell, 12 + startY + cameraX2 * rowStep);
		drawSpriteRegions(282, 11, 0, 8 + startX + cursorCol * cell, 12 + startY + cameraX2 * rowStep);
		int letterStep = charSpacing + 0;
		int letterX = (132 - (lineCount - 1) * letterStep) / 2;
		int letterY = 137;
		int li = 0;
		while (li < lineCount) {
			// The letter at bulletCount is drawn only while flag bit 8 is set, which makes the
			// current input position blink.
			if (li != bulletCount || (flags2 & 8) != 0) {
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
			int textId = columnIndex + menuCursor;
			int length = textStrings[textId].length();
			if (redrawNeeded) {
				redrawNeeded = false;
				fadeLevel = 10;
				int lastIdx = length - 1;
				// Counts trailing "} " pairs from the end; each pair removes one line from the
				// nine, and the block is then moved down to stay centered.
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
			// Half a line of 13 pixels is added for each missing line; for example fadeLevel 7
			// gives (9 - 7) * 13 / 2 = 13.
			int lineY = y + ((9 - fadeLevel) * 13 / 2);
			int seg = 9;
			// Always draws nine segments; once the text runs out, segStart is past the end and
			// segments have zero length.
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
				// Arrow text 62 shows on the first page, 63 on the last, and 64 in between.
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

	private void drawProgressBar(int percent, int widthPct, int y, int color) {
		// The margin is halved before scaling, so an odd margin percent is rounded down; for
		// example 75 percent gives x = 132 * 12 / 100 = 15 and barWidth 99.
		int x = 132 * ((100 - widthPct) / 2) / 100;
		int barWidth = 132 * widthPct / 100;
		// The filled part is two pixels longer than its share, so a 0 percent bar is still two
		// pixels wide.
		int filled = percent * barWidth / 100 + 2;
		graphics2.setColor(color);
		graphics2.drawRect(x - 2, y - 2, barWidth + 5, 6);
		// The fill uses the base color at 66 percent for each RGB channel; the shadow below uses
		// 33 percent.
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
			// Each ring keeps 75 percent of each channel; for example red 255 becomes 191, then
			// 143, then 107.
			color = ((((color & 0xff0000) >> 16) * 75 / 100) << 16) | ((((color & 0xff00) >> 8) * 75 / 100) << 8) | (((color & 0xff) * 75 / 100));
			ring++;
		}
	}

	private void drawIconAt(int icon, int y) {
		// 255 in a script or map record means "no text here"; the top and bottom helpers below
		// skip it in the same way.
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
				// Drawing the final state also sets bonusPending, so painting this screen changes
				// game state.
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
			if (itemCount > 0) {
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
		while (n < itemCount) {
			int value = itemData[offset + 1];
			byte kind = itemData[offset + 0];
			int baseY = 0;
			// Positions 1..10 and 12..21 are two rows of ten slots, each 7 pixels apart; any other
			// value draws at top 0.
			if (value >= 1 && value <= 10) {
				baseY = 161;
				value--;
			} else if (value >= 12 && value <= 21) {
				baseY = 76;
				value -= 12;
			}
			int top = baseY - value * 7;
			// Items shift left as they move down the track, by half the top coordinate.
			int x = 104 - (top >> 1);
			drawSpriteRegions(282, kind + 3, 0, x, top);
			if (cursorPos == 1 && lastKey == 0) {
				byte flag = itemData[offset + 2];
				if (flag == 0 || flag == 1 || flag == 2) {
					// Each level uses seven frames of sprite 306; this picks the last one of the
					// level's group.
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
		drawCenteredNumber(-29, 57, balance);
	}

	private void drawRightButton() {
		drawWrappedText(11, 0, -29, 44, 13);
		drawCenteredNumber(-29, 57, betAmount);
	}

	// Draws a text, optionally followed by a second one, split into lines at '}'; returns the extra line count.
	private int drawWrappedText(int textId, int suffixId, int x, int y, int lineHeight) {
		graphics2.setFont(font);
		int length = textStrings[textId].length();
		textStrings[textId].getChars(0, length, nameBuffer, 0);
		if (suffixId != 0) {
			// Adds a space before the suffix unless the first text already ends in a line break.
			if (nameBuffer[length - 1] != '}') {
				nameBuffer[length++] = ' ';
			}
			int suffixLen = textStrings[suffixId].length();
			// nameBuffer must hold both texts and the separating space, or getChars throws.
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
				// A segment ends at '}' or at the last character; the last character is kept in
				// the segment, but a '}' is not drawn.
				if (nameBuffer[segEnd] != '}' && segEnd != length - 1) {
					segEnd++;
				} else {
					if (segEnd == length - 1) {
						segEnd++;
					}
					int charsWidth = font.charsWidth(nameBuffer, segStart, segEnd - segStart);
					int drawX = (132 - charsWidth) / 2 + x;
					// Keeps each line within two pixels of either screen edge; if a line is wider
					// than 128 pixels, it still overflows on the left.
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

	private int digitCount(int value) {
		int digits = 6;
		int zeros = 0;
		int div = 100000;
		// Counts leading zeros in six decimal places; for example 4200 gives 4, and 0 gives 1
		// digit. Only the lowest six digits are considered.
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

	private void drawPaddedNumber(int x, int y, int value, int width) {
		if (width > 0) {
			int place = 1;
			for (int i = width - 1; i >= 0; i--) {
				// Writes digits from the right; higher digits are dropped when the value has more
				// digits than width.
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
		// rightX is a margin from the right screen edge, not a coordinate.
		graphics2.drawChars(digitBuffer2, 0, 6, 132 - (rightX + charsWidth), y, Graphics.TOP | Graphics.LEFT);
		return charsWidth;
	}
}

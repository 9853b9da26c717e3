/*
 * Runs the game's screens as a static state machine: init sets up the map, tables and font
 * metrics, then update is called each tick and dispatches on mode, while the paint methods draw
 * the menu and message screens. A nonzero countdown takes priority over mode, and mode 19 suspends
 * update entirely. needsRedraw2 is shared between input handling and painting: handlers set it
 * when something visible changes, and paintMessageScreen clears it after drawing, so unchanged
 * screens are not redrawn. frameCounter, cursor and attempts are reused by several modes as step
 * counters, so their meaning depends on the current mode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one screen machine for the whole program, and other classes
 * read and write the public fields directly.
 */
public final class MapRenderer {
	public static int[] drawArgs;
	public static byte cellSize;
	private static Graphics graphics;
	/**
	 * update's switch has no case for -1, so until mode is set, update only reacts to countdown.
	 */
	private static byte mode = -1;
	private static int frameCounter = 0;
	private static int cursor;
	private static int level;
	/**
	 * Values 1 to 50 make update run updateCountdown, and values above 50 run updateTransition;
	 * either way the mode switch is skipped for that tick.
	 */
	private static byte countdown;
	private static boolean needsRedraw2 = true;
	public static Image background;
	private static byte animationTick;
	/**
	 * Points by finishing position: in mode 10 step 1, the car at carSlots[i] gains charWidths[i],
	 * so first place gets 14 and second place 12.
	 */
	public static final byte[] charWidths = new byte[]{14, 12, 10, 8, 6, 4};
	/**
	 * Running totals indexed by car number, stored into persistentData[383..388] between rounds
	 * when difficulty is 2.
	 */
	public static final int[] accumulators = new int[]{0, 0, 0, 0, 0, 0};
	public static int[] menuItems = new int[]{-1, 34, 39, 46, 264, 60, 54, 90};
	public static final int[] colorTable2 = new int[]{95, 104, 117};
	public static int frameTick;
	public static int bottomY;
	public static int menuTop;
	public static int bottomMargin;
	public static int bannerY;
	public static int footerY;
	public static final int[] menuItems2 = new int[]{29, 22};
	public static final int[] mainOptions = new int[]{843, 852};
	/**
	 * Kept in 0 to menuPositions.length - 1 by wrapping in mode 9; confirm maps 0, 1 and 2 to
	 * carCount 1, 2 and 6.
	 */
	public static byte difficulty = 0;
	/**
	 * Mode 4 switches to state 8 as soon as actionPending[0] equals this value.
	 */
	public static int finalFrame = 6;
	public static final int[] menuPositions = new int[]{182, 177, 155};
	public static final int[] choices = new int[]{997, 1008, 1017, 1027};
	public static final int[] colorTable3 = new int[]{563261, 1861547, 14011525, 16052978, 8891527};
	/**
	 * Round counter for difficulty 2, saved in persistentData[380]; -1 means a saved series was
	 * offered, which locks difficulty changes until the next confirm or back.
	 */
	private static byte attempts;
	public static final int[] labelIds = new int[]{584, 592, 600, 606, 613, 621, 627, 633, 641, 648};
	public static final short[] colorIndex = new short[]{1, 2, 0, 4, 3, 2, 4, 3, 1, 0};
	public static final int[] frameIds = new int[]{952, 954, 956, 958};
	public static final int[] tableZ = new int[]{962, 978, 987};
	public static byte lineHeight;
	public static byte colWidth;
	public static byte dirTurn;
	public static int bottomBarHeight;
	private static int bestTime;
	private static int[] buffer;
	private static boolean blinking;
	public static boolean autoFire = true;
	public static boolean hintEnabled = false;
	public static boolean frozen = false;
	public static boolean fogEnabled = false;
	public static boolean needsRedraw = false;
	public static boolean debugEnabled = false;
	private static byte prevState2 = 0;
	private static final int[] comboKeys = new int[]{4, 2048, 128, 8, 128};
	public static final int[] cellX = new int[]{223, 194, 202, 207, 218, 235, 242, 248};
	private static byte flagBits;
	private static byte carCount;
	public static final int[] carCountOptions = new int[]{2, 3, 4, 5, 6};
	public static final int[] heights = new int[]{6, 8, 10, 12};
	private static byte[] prevState;
	private static byte[] carOrder = new byte[]{0, 1, 2, 3, 4, 5};
	private static byte[] carIndices;
	private static byte[] carPool = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
	private static int[] carLabelIds = new int[]{843, 852, 857, 864, 870, 878, 886, 894};
	private static byte[] bytesH;
	private static byte[] bytesI;
	private static byte[] bytesJ;
	private static byte[] bytesK;
	private static byte[] bytesL;
	private static int[] rowsZ;
	private static int[] rowsA;
	private static int[] rowsB;
	private static int[] rowsC;
	private static int[] currentId;
	private static boolean[] flagsA;
	private static int[] cooldowns;
	private static byte[] aiModes;
	private static int[] rowsF;
	private static int cursorA;
	private static int activeCount;
	private static int animFrame;
	private static int menuLimit = 10;
	private static boolean[] flagsB;
	private static byte unitCount;
	private static byte[] bytesN;
	private static int[] ranks;
	private static int[] prevX;
	private static int[] prevY;
	private static byte[] actionPending;
	private static int[] lapCounts;
	private static int[] rowsK;
	private static int[] rowsL;
	private static byte[] carSlots;
	private static byte[] bytesQ;
	private static byte[] bytesR;
	private static int activeUnit;
	public static final int[] specialCodes = new int[]{4, 41, 6, 44, 10, 48, 23, 54, 27, 55, 31, 59};
	private static int aiPhase = 1;
	private static final int[] cooldowns2 = new int[]{2232, 0, 0, 0};
	public static final byte[] dirDeltaX = new byte[]{-1, 0, 1, 0};
	public static final byte[] saveData = new byte[]{0, -1, 0, 1};
	private static byte[] angles = new byte[]{0, 19, 37, 50};
	private static int centerY = 62;
	private static int lastTick = 5;
	private static int baseY = 79;
	/**
	 * Evaluates to 79 + 10 - 1 = 88 from the initial baseY and lastTick.
	 */
	private static int maxSpecialCode = baseY + (lastTick << 1) - 1;
	private static byte[] bytesT;
	private static byte[] bytesU;
	private static int[] pathLengths;
	private static int[] pathBase;
	private static byte[] bytesV;
	private static final short[] hitOffsets = new short[]{0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287, 306, 314, 320, 328};
	private static byte mapStyle = 4;
	public static boolean hudVisible = true;
	private static byte direction;
	public static final int[] widthTable = new int[]{685, 717, 729, 741, 760, 777, 792, 803};
	public static final int[] heightTable = new int[]{715, 727, 739, 758, 775, 790, 801, 814};
	private static byte[] bytesW;
	private static byte currentChar;
	private static byte accel;
	private static boolean mapVisible;
	private static int cursorX;
	private static int cursorY;
	private static int maxXBound;
	private static int maxYBound;
	private static byte lives;
	private static byte menuCol;
	private static byte currentSlot;
	private static boolean hasSavedState;
	private static boolean blinkActive;
	private static boolean hasSelection;
	private static byte hitCount;
	private static byte[] bytesX;
	public static final int[] menuIconIds = new int[]{352, 359, 370, 382, 390, 407, 413, 427, 436, 446, 461, 468, 478, 558, 563, 573, 568, 578};
	private static byte carCount2;
	private static byte lapCount;
	private static byte menuDefault;
	public static final int[] stageTimes = new int[]{130, 145, 150, 60, 117};
	private static byte initialChoice;
	private static byte nextState;
	public static int pageIndex;
	private static final byte[] digitGlyphs = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
	private static int[] rowsP = new int[]{0, -925, 0, -925, 0};
	private static int[] rowsQ = new int[]{-908, 0, -923, 0};
	private static byte savedState = 19;
	public static final int[] hudIcons = new int[]{1043, 1052, 1057, 1068, 1073, 1078, 1085, 1085, 1092, 1098, 1106, 1114};
	private static boolean loaded = true;
	public static final int[] flags = new int[]{16384, 64, 16384, 2048, 4096, 128};
	public static int keyIndex = 0;
	public static boolean canSelect = false;
	private static int cursorOffset;
	private static int cursorStep;
	private static byte[] mapData = new byte[]{1, -8, 1, 3, -5, -7, 3, 4, -10, -7, 1, 1, -11, -3, 3, 1, -14, 0, 3, 0, -11, 2, 3, -1, -11, 6, 1, 0, -7, 8, 0, 0, 1, 0, 1, 8, -9, 0, 5, 0, -3, 0, 9, 0, -7, -7, 5, 4, -5, -4, 6, 6};
	private static final int[] routeOrder = new int[]{0, 6, 7, 8, 27, 28, 29, 30, 31, 23, 1, 2, 3, 4, 5};
	public static boolean holdFlag = false;
	public static boolean pressFlag = false;
	private static int holdTicks;
	private static byte[] bytesA;

	static {
		int[] defaultColors = {16777215, 16711680, 16711680};
		String[] spriteNames = {"cocheF1", "pack", "editor", "f"};
		byte[] spriteFlags = {7, 0, 0, 2};
		String[] imageNames = {"logolq", "portada", "logocom", "portada", "tec"};
		String[] resourceFiles = {"iso_map.bin", "textos.tx", "textosh.tx", "textose.tx", "cocheF1.png", "cocheF1.bin",
				"pack.png", "pack.bin", "pack_01.png", "pack_02.png", "pack_03.png", "pack_04.png", "pack_05.png",
				"pack_06.png", "pack_07.png", "pack_08.png", "editor.png", "editor.bin", "f.png", "f.bin"};
		int[] values = {0, -923, 0};
	}

	/**
	 * Must run before update or any paint method, because the handlers index drawArgs, prevState
	 * and other arrays it allocates.
	 */
	public static final void init() {
		drawArgs = new int[6];
		initVisited();
		IsoMap.initialize();
		IsoMap.setRowCount(4);
		IsoMap.setHeightOffset(0);
		initRoutes();
		initTables();
		GameEngine.prepare(1);
		initSaveData();
		changeState((byte) 0);
		Font font;
		// Font.getFont(0, 0, 8) is the system face, plain style, small size; its height drives all
		// margins, e.g. a height of 12 gives bottomBarHeight 19.
		cellSize = (byte)(font = Font.getFont(0, 0, 8)).getHeight();
		bottomMargin = (int)cellSize;
		bottomBarHeight = (int)((byte)(cellSize + 7));
		// Despite their names, these three fields hold the pixel widths of the glyphs "4", "0" and
		// "1".
		lineHeight = (byte)font.stringWidth("4");
		colWidth = (byte)font.stringWidth("0");
		dirTurn = (byte)font.stringWidth("1");
		frameTick = 52;
		menuTop = (int)frameTick;
		// With cellSize 12, footerY and bottomY become 52 + 12 + 4 = 68.
		footerY = frameTick + (int)cellSize + 4;
		bottomY = (int)footerY;
		prevState = new byte[20];
		// Option 0 is enabled before options 0 to 2 are applied, so the apply calls see the flag
		// already set.
		GameEngine.enabledFlags[0] = true;
		GameEngine.applyOption(0);
		GameEngine.applyOption(1);
		GameEngine.applyOption(2);
	}

	/**
	 * Does not clear needsRedraw2 itself, so it repaints on every call until another path clears
	 * the flag; it draws the panel from colorTable2, the same list mode 2 moves its selection
	 * over.
	 */
	private static void paintMenuScreen() {
		if(!needsRedraw2) {
			return;
		}
		IsoMap.paint(graphics);
		drawHeader();
		drawMenuPanel(colorTable2);
	}

	/**
	 * Input for mode 21: confirm restores mode to nextState and then enters initialChoice, and
	 * back only restores nextState and forces a repaint. Confirm is tested first, so it wins if
	 * both keys register in one tick.
	 */
	private static void handleInput2() {
		// 131088: confirm keys, 262144: back key
		if(GameEngine.isKeyPressed(131088)) {
			mode = nextState;
			changeState(initialChoice);
			return;
		}
		if(GameEngine.isKeyPressed(262144)) {
			needsRedraw2 = true;
			mode = nextState;
		}
	}

	/**
	 * The backdrop depends on nextState: 1 and 3 fill the 128-pixel screen and center the
	 * background image, 2 redraws the map and header, and any other value keeps what is already on
	 * screen.
	 */
	private static void paintMessageScreen() {
		if(!needsRedraw2) {
			return;
		}
		if(nextState != 1 && nextState != 3) {
			if(nextState == 2) {
				IsoMap.paint(graphics);
				drawHeader();
			}
		} else {
			graphics.setColor(1252391);
			graphics.fillRect(0, 0, 128, 128);
			if(background != null) {
				// Shift binds looser than subtraction, so this is (128 - width) / 2; a 100-pixel
				// image lands at x 14. Anchor 20 is TOP | LEFT.
				graphics.drawImage(background, 128 - background.getWidth() >> 1, 0, 20);
			}
		}
		// The panel is the measured text width plus one cellSize margin on each side.
		int panelWidth = GameEngine.measureText((int)108, (int)2919, (int)2931, (int)0) + (cellSize << 1);
		// Centers the panel, e.g. a width of 80 gives x 24.
		int panelX = 128 - panelWidth >> 1;
		drawPanel(3, panelX, 122, panelWidth);
		GameEngine.selectFont((byte)0);
		GameEngine.drawText(13, panelX + cellSize, 102, 1000, 2919, 2931, (int)0);
		graphics.setColor(1252391);
		// Clears a strip of height bottomMargin + 7, the same height init gives bottomBarHeight,
		// before the HUD is drawn over it.
		graphics.fillRect(0, 128 - bottomMargin - 7, 128, bottomMargin + 7);
		drawHudStats((byte)12);
		needsRedraw2 = false;
	}

	/**
	 * Checks run in a fixed order: suspension in mode 19, then countdown, then the per-mode
	 * handler, so each tick runs at most one of these.
	 */
	public static final void update() {
		if(mode == 19) {
			return;
		}
		if(countdown > 0 && countdown <= 50) {
			updateCountdown();
			return;
		}
		if(countdown > 50) {
			updateTransition(false);
			return;
		}
		switch(mode) {
			case 0: 
			case 17: {
				updateIntro();
				break;
			}
			case 1: {
				moveSelection(menuItems);
				handleMenuInput2();
				break;
			}
			case 2: {
				moveSelection(colorTable2);
				handleFireInput();
				break;
			}
			case 3: {
				handleMenuInput3();
				break;
			}
			case 4: {
				handleInput3();
				updateUnits2(true);
				updateUnits(true);
				flagBits = scanAhead((byte)5, (byte)0);
				// The blink lasts 31 ticks: frameCounter climbs from 0 to 30, and the next tick
				// clears both.
				if(blinking) {
					if(frameCounter < 30) {
						++frameCounter;
					} else {
						blinking = false;
						frameCounter = 0;
					}
				}
				if(actionPending[0] == finalFrame) {
					changeState((byte)8);
				}
				++animationTick;
				break;
			}
			case 5: {
				handleMenuInput();
				break;
			}
			case 6: {
				handleMenuSelect(0);
				break;
			}
			case 7: {
				updateCursor(true);
				// Each step ramps frameCounter by 10 up to 64 (0, 10 … 60, 64), then plays sound 2
				// when cursor is 12 and sound 1 otherwise.
				if(frameCounter < 64) {
					frameCounter += 10;
					if(frameCounter >= 64) {
						frameCounter = 64;
						GameEngine.playSound((int)(cursor != 12 ? 1 : 2));
						break;
					} else break;
				}
				// Counts cursor down after each ramp; from 11 the steps are 11, 10, 9, then 12
				// with the second sound, after which the code falls through to start mode 4. A
				// cursor below 9 other than 12 goes straight to mode 4.
				if(cursor > 9 && cursor != 12) {
					--cursor;
					frameCounter = 0;
					break;
				}
				if(cursor == 9) {
					cursor = 12;
					frameCounter = 0;
					break;
				}
				MapRenderer.cooldowns[0] = 0;
				changeState((byte)4);
				break;
			}
			case 8: {
				// Waits until cooldowns[0] drops to 0 or below, updating units without input
				// meanwhile.
				if(MapRenderer.cooldowns[0] <= 0) {
					changeState((byte)10);
					break;
				}
				updateCursor(false);
				updateUnits2(false);
				updateUnits(false);
				break;
			}
			case 9: {
				if(GameEngine.isKeyPressed((int)1)) {
					if(attempts < 0) {
						break;
					}
					--difficulty;
					if(difficulty < 0) {
						difficulty = (byte)(menuPositions.length - 1);
					}
					needsRedraw2 = true;
					break;
				}
				if(GameEngine.isKeyPressed((int)2)) {
					if(attempts < 0) {
						break;
					}
					++difficulty;
					if(difficulty >= MapRenderer.menuPositions.length) {
						difficulty = (byte)0;
					}
					cursor = difficulty;
					needsRedraw2 = true;
					break;
				}
				if(GameEngine.isKeyPressed((int)131088)) {
					if(difficulty == 0) {
						carCount = 1;
					} else if(difficulty == 1) {
						carCount = 2;
					} else if(difficulty == 2) {
						carCount = 6;
					}
					if(difficulty != 2) {
						changeState((byte)6);
						break;
					}
					// With difficulty 2 and a saved series, the first confirm only marks attempts
					// -1 and repaints, and the second confirm goes to state 13.
					if(attempts == 0 && GameEngine.persistentData[380] != 0) {
						attempts = -1;
						needsRedraw2 = true;
						break;
					}
					if(attempts == -1) {
						changeState((byte)13);
						break;
					}
					changeState((byte)6);
					break;
				}
				if(GameEngine.isKeyPressed((int)262144)) {
					// When difficulty is 2 the inner test is always false, so the condition
					// reduces to attempts != 0; attempts is reset on either path.
					if(difficulty == 2 && (MapRenderer.difficulty != 2 || attempts != 0)) {
						changeState((byte)6);
						attempts = 0;
						break;
					}
					changeState((byte)16);
					attempts = 0;
					break;
				}
				break;
			}
			case 10: {
				// Mode 10 advances one step per key event, with frameCounter as the step. Key 3 at
				// step 1 or 2 leaves with code 6 at difficulty 0, and otherwise with 4 or 5.
				if(GameEngine.hasKeyEvent()) {
					if(GameEngine.isKeyPressed((int)3) && (frameCounter == 1 || frameCounter == 2)) {
						int code = 6;
						if(difficulty != 0) {
							if(frameCounter == 1) {
								code = 4;
							} else {
								code = 5;
							}
						}
						handleMenuSelect(code);
						break;
					}
					if(difficulty != 0) {
						switch(frameCounter) {
							case 0: {
								sortIndices((byte) 0);
								++frameCounter;
								break;
							}
							case 1: {
								// Adds position points, e.g. carSlots[0] = 3 gives accumulators[3]
								// += 14. Only difficulty 2 re-sorts and goes to step 2, while the
								// others skip to step 3.
								for(int i = 0; i < unitCount; ++i) {
									accumulators[carSlots[i]] += charWidths[i];
								}
								if(difficulty == 2) {
									sortIndices((byte) 1);
									++frameCounter;
									cursor = 0;
									// pageIndex is 1 when car 0 leads and 2 otherwise.
									pageIndex = carSlots[0] == 0 ? 1 : 2;
									break;
								}
								frameCounter += 2;
								pageIndex = carSlots[0] == 0 ? 1 : 2;
								break;
							}
							case 2: {
								++attempts;
								pageIndex = carSlots[0] == 0 ? 1 : 2;
								if(difficulty == 2) {
									// After 10 rounds the series ends and the saved progress is
									// cleared; otherwise the next round is loaded and the progress
									// is saved.
									if(attempts >= 10) {
										++frameCounter;
										GameEngine.persistentData[(int)380] = (byte)0;
										break;
									}
									loadLevel2(attempts, false);
									changeState((byte)13);
									GameEngine.persistentData[(int)380] = attempts;
									for(int i = 0; i < 6; ++i) {
										// The byte cast keeps only the low 8 bits, so totals above
										// 127 are stored wrapped.
										GameEngine.persistentData[(int)(383 + i)] = (byte)accumulators[i];
									}
									break;
								}
								if(difficulty != 1) break;
								++frameCounter;
								break;
							}
							case 3: {
								changeState((byte)16);
								break;
							}
						}
						break;
					}
					// At difficulty 0 the first key event only moves to step 1, and the second
					// returns to state 16.
					if(frameCounter == 0) {
						++frameCounter;
						break;
					}
					changeState((byte)16);
					break;
				}
				break;
			}
			case 11: 
			case 18: {
				if(GameEngine.isKeyPressed((int)1)) {
					if(cursor > 0) {
						needsRedraw2 = true;
						--cursor;
						break;
					}
					break;
				}
				if(GameEngine.isKeyPressed((int)2)) {
					// Down only moves while frameCounter is 0, and has no upper bound here; up
					// stops at 0.
					if(frameCounter == 0) {
						++cursor;
						needsRedraw2 = true;
						break;
					}
					break;
				}
				if(GameEngine.isKeyPressed((int)262144)) {
					// With mapStyle 5, back returns to state 3 and resets the screen state;
					// otherwise it goes to 16.
					if(mapStyle == 5) {
						changeState((byte)3);
						setScreenState((byte)0, (byte)-1);
						break;
					}
					changeState((byte)16);
					break;
				}
				break;
			}
			case 13: {
				// cursor cycles through 1 to 3 with wrap. The value copied into rowsF[0] below is
				// written every tick, including the tick where confirm has already called
				// changeState(7).
				if(GameEngine.isKeyPressed((int)1)) {
					--cursor;
					if(cursor < 1) {
						cursor = 3;
					}
				} else if(GameEngine.isKeyPressed((int)2)) {
					++cursor;
					if(cursor > 3) {
						cursor = 1;
					}
				} else if(GameEngine.isKeyPressed((int)131088)) {
					changeState((byte)7);
				}
				if(cursor == 1) {
					rowsF[0] = cursorA;
					break;
				}
				if(cursor == 2) {
					rowsF[0] = activeCount;
					break;
				}
				if(cursor != 3) break;
				rowsF[0] = animFrame;
				break;
			}
			case 14: {
				handleMenuSelect(3);
				break;
			}
			case 15: {
				handleMenuSelect(1);
				break;
			}
			case 21: {
				handleInput2();
				break;
			}
		}
	}

}

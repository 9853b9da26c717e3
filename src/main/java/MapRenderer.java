/*
 * Runs the game's screens as a static state machine: init sets up the map, tables and font
 * metrics, then update is called each tick and dispatches on mode, while the paint methods draw
 * the menu and message screens. A nonzero loadProgress takes priority over mode, and mode 19 suspends
 * update entirely. repaintNeeded is shared between input handling and painting: handlers set it
 * when something visible changes, and paintMessageScreen clears it after drawing, so unchanged
 * screens are not redrawn. modeStep, cursor and levelIndex are reused by several modes as step
 * counters, so their meaning depends on the current mode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;

/**
 * Every member is static, so there is one screen machine for the whole program, and other classes
 * read and write the public fields directly.
 */
public final class MapRenderer {
  /**
   * Scratch parameter block for GameEngine.drawSprite: slot 0 is the icon index (-1 means none) and
   * slot 2 is set to 1<<14 for one icon and put back to 0 straight after, so later icons draw
   * plainly.
   */
	public static int[] drawArgs;
    /**
     * Row height unit for the lists; rows are spaced fontHeight + 2 pixels apart.
     */
	public static byte fontHeight;
  /**
   * Stored at the start of every paint except in mode 19; drawHeader, drawTime and drawScore draw
   * through it, so they rely on paint having stored it first.
   */
	private static Graphics graphics;
	/**
	 * update's switch has no case for -1, so until mode is set, update only reacts to loadProgress.
	 */
	private static byte mode = -1;
    /**
     * Intro step. Step 2 is always skipped, and at 3 the intro waits for the sound choice.
     */
	private static int modeStep = 0;
    /**
     * Selected row. In handleTrackListInput and drawMenu, values 0 to 2 choose which list is shown and
     * 3 or 4 choose a button in the popup.
     */
	private static int cursor;
	/**
	 * Values 1 to 50 make update run advanceProgressBar, and values above 50 run advanceLoading;
	 * either way the mode switch is skipped for that tick.
	 */
	private static byte loadProgress;
  /**
   * changeState sets this on entry to several screens; modes 9, 11 and 18 draw only while it is set
   * and clear it afterwards, so they repaint once per request.
   */
	private static boolean repaintNeeded = true;
	public static Image background;
    /**
     * Shared by two uses: updateAiUnits picks a new AI mode once it reaches 75 and resets it to 0,
     * and the map editor counts it down while placeHighlight is set.
     */
	private static byte animationTick;
	/**
	 * Points by finishing position: in mode 10 step 1, the car at carSlots[i] gains positionPoints[i],
	 * so first place gets 14 and second place 12.
	 */
	public static final byte[] positionPoints = new byte[]{14, 12, 10, 8, 6, 4};
	/**
	 * Running totals indexed by car number, stored into GameEngine.saveData[383..388] between rounds
	 * when gameType is 2.
	 */
	public static final int[] totalPoints = new int[]{0, 0, 0, 0, 0, 0};
	public static int[] menuItems = new int[]{-1, 34, 39, 46, 264, 60, 54, 90};
	public static final int[] pauseMenuItems = new int[]{95, 104, 117};
	public static int titleY;
	public static int listTop;
	public static int menuTop;
	public static int bottomMargin;
	public static int listRowY;
	public static final int[] slotPopupItems = new int[]{29, 22};
	public static final int[] carChoiceItems = new int[]{843, 852};
	/**
	 * Kept in 0 to gameTypeItems.length - 1 by wrapping in mode 9; confirm maps 0, 1 and 2 to
	 * carCount 1, 2 and 6.
	 */
	public static byte gameType = 0;
	/**
	 * Mode 4 switches to state 8 as soon as lapsDone[0] equals this value.
	 */
	public static int raceLaps = 6;
	public static final int[] gameTypeItems = new int[]{182, 177, 155};
	public static final int[] fuelMenuItems = new int[]{997, 1008, 1017, 1027};
	public static final int[] paletteColors = new int[]{563261, 1861547, 14011525, 16052978, 8891527};
	/**
	 * Round counter for gameType 2, saved in GameEngine.saveData[380]; -1 means a saved series was
	 * offered, which locks gameType changes until the next confirm or back.
	 */
	private static byte levelIndex;
	public static final int[] levelNameIds = new int[]{584, 592, 600, 606, 613, 621, 627, 633, 641, 648};
	public static final short[] levelPalette = new short[]{1, 2, 0, 4, 3, 2, 4, 3, 1, 0};
	public static final int[] countdownTextIds = new int[]{952, 954, 956, 958};
	public static final int[] resultTitleIds = new int[]{962, 978, 987};
	public static byte digitWidth;
	public static byte zeroWidth;
	public static byte oneWidth;
	public static int bottomBarHeight;
	private static int bestTime;
    /**
     * startCells[0] holds the cell index that updateUnits treats as the lap line.
     */
	private static int[] startCells;
	private static boolean showingNewRecord;
    // Menu toggles:
	public static boolean aiDriving = true;
    /**
     * Raises unit 0's cap to 2232 in updatePlayerSpeed; the popup shows it on row 2, before aiDriving on
     * row 3. It also keeps unit 0 out of the bounce state on collisions.
     */
	public static boolean playerInvincible = false;
    /**
     * These four toggles appear on popup rows 4 to 7 with an on or off text beside them.
     */
	public static boolean noOverspeedBounce = false;
	public static boolean showRoutes = false;
	public static boolean needsRedraw = false;
	public static boolean debugEnabled = false;
	private static byte comboIndex = 0;
	private static final int[] comboKeys = new int[]{4, 2048, 128, 8, 128};
	public static final int[] debugMenuItems = new int[]{223, 194, 202, 207, 218, 235, 242, 248};
  /**
   * Bit 1 shows icon 25 near the top right of the race view, bit 2 shows icon 24 at the centre,
   * and bit 4 shows icon 26 only when bit 2 is clear.
   */
	private static byte flagBits;
	private static byte carCount;
	public static final int[] carCountOptions = new int[]{2, 3, 4, 5, 6};
	public static final int[] lapCountOptions = new int[]{6, 8, 10, 12};
	private static byte[] textBuffer;
    /**
     * Car model of each of the six units. Slot 0 is the player's pick from the car list.
     */
	private static byte[] carModels = new byte[]{0, 1, 2, 3, 4, 5};
	private static byte[] carPool = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
	private static int[] carLabelIds = new int[]{843, 852, 857, 864, 870, 878, 886, 894};
  /**
   * routeIds, lanes and segmentIndexes are indexed by entity and pick the route, its current line
   * and the current point within that line.
   */
	private static byte[] routeIds;
    /**
     * Per-car lane value whose low bit is toggled and whose magnitude is shifted by 2 or 3 in
     * updateLane.
     */
	private static byte[] lanes;
    /**
     * Index of the car's current path segment; segmentProgress (next field) is the distance covered along
     * it and segmentLengths is its measured length.
     */
	private static byte[] segmentIndexes;
	private static byte[] segmentProgress;
	private static byte[] segmentLengths;
    /**
     * Level of the car's cell; enterNextCell only writes 1 or 3 here, and the grid is read one layer
     * below it.
     */
	private static int[] unitZ;
    /**
     * Tile code of the cell the car occupies, set in enterNextCell only after the new cell's route
     * data is loaded.
     */
	private static int[] unitTiles;
    /**
     * Map object id of each car, used to reach its position, bias, sub-frame and state in IsoMap.
     */
	private static int[] objectIds;
    /**
     * Set when the car asks for the lane change while the lane sign shows; updateLane moves its
     * lane and clears it. Cleared in spawnUnit.
     */
	private static boolean[] wantsLaneChange;
    /**
     * Serves as each unit's speed: steerUnit and updateBounce move a unit by this value shifted
     * right by 8.
     */
	private static int[] speeds;
	private static byte[] aiModes;
    /**
     * Read as the fraction (fuel << 8) / maxFuel in 8.8 fixed point: it slows the rise of
     * speeds, picks its cap and sets the health bar length.
     */
	private static int[] fuel;
	private static int minFuel;
	private static int midFuel;
	private static int maxFuel;
	private static int refuelRate = 10;
	private static boolean[] wantsPit;
	private static byte unitCount;
	private static int[] cellsDriven;
	private static int[] prevX;
	private static int[] prevY;
    /**
     * Lap index per unit; -1 means the unit needs one more lap-line crossing before its laps
     * count.
     */
	private static byte[] lapsDone;
    /**
     * Twelve per-lap times of the player, filled with Integer.MAX_VALUE by initTables; choosing
     * a lap count zeroes that many.
     */
	private static int[] playerLapTimes;
    /**
     * Position-to-car ordering filled by sortIndices. Ranking rows read carSlots[i] to find the
     * car shown in row i.
     */
	private static byte[] carSlots;
    /**
     * Car index that gets the alternate turns and lane rules on tiles 79, 83, 84 and 88; -1 means
     * none.
     */
	private static int pitUnit;
    /**
     * Tile codes scanned linearly: any entry flips the low bit of a heading, and entries from
     * index 6 on also reverse it, so those later entries get both changes.
     */
	public static final int[] turnCodes = new int[]{4, 41, 6, 44, 10, 48, 23, 54, 27, 55, 31, 59};
	private static int aiPhase = 1;
	private static final int[] speedCaps = new int[]{2232, 0, 0, 0};
    /**
     * X step per heading 0 to 3; dirDeltaY holds the matching y step, and enterNextCell and scanForSigns
     * add both to a cell position.
     */
	public static final byte[] dirDeltaX = new byte[]{-1, 0, 1, 0};
	public static final byte[] dirDeltaY = new byte[]{0, -1, 0, 1};
  /**
   * rotationStarts holds the first tile code of each of four direction groups; codes from firstPitCode onward
   * form two further groups, each pitGroupSize long, ending at lastPitCode.
   */
	private static byte[] rotationStarts = new byte[]{0, 19, 37, 50};
    /**
     * lastRotatedCode, firstPitCode and lastPitCode bound the codes that validateTrack counts as track cells:
     * codes up to lastRotatedCode, or from firstPitCode through lastPitCode.
     */
	private static int lastRotatedCode = 62;
	private static int pitGroupSize = 5;
	private static int firstPitCode = 79;
	/**
	 * Evaluates to 79 + 10 - 1 = 88 from the initial firstPitCode and pitGroupSize.
	 */
	private static int lastPitCode = firstPitCode + (pitGroupSize << 1) - 1;
    /**
     * Index into routeData of the byte that holds the car's path length; tryStep accepts segment
     * indexes 0 to that value minus 2, and enterNextCell starts backward travel at that last index.
     */
	private static int[] pathLengths;
    /**
     * Start index in routeData of the car's path points; segment k starts at pathBase + 2k and its
     * two endpoints are the x,y pairs at that index and two bytes later.
     */
	private static int[] pathBase;
	private static byte[] routeData;
	private static final short[] routeOffsets = new short[]{0, 11, 22, 35, 50, 75, 96, 107, 118, 129, 148, 167, 182, 195, 214, 227, 238, 257, 276, 287, 306, 314, 320, 328};
    /**
     * Any value other than 1, 2 or 3 runs the map editor input and the HUD drawing.
     */
	private static byte editorScreen = 4;
	public static boolean hudVisible = true;
	private static byte dialogType;
  /**
   * Indexed by dialogType, these give the first and last byte of the text that drawDialog shows.
   */
	public static final int[] dialogTextFirst = new int[]{685, 717, 729, 741, 760, 777, 792, 803};
	public static final int[] dialogTextLast = new int[]{715, 727, 739, 758, 775, 790, 801, 814};
    /**
     * Ten bytes, padded with spaces (0x20).
     */
	private static byte[] nameBuffer;
  /**
   * Holds a character code kept between 65 and 90 by the wraparound in handleDialogInput.
   */
	private static byte currentChar;
	private static byte nameCursor;
	private static boolean showCellCursor;
	private static int cursorX;
	private static int cursorY;
	private static int scrollX;
	private static int scrollY;
    /**
     * Ranges from firstOption to lastOption, which is 0 to 12 in option mode.
     */
	private static byte option;
	private static byte rotation;
	private static byte palette;
    /**
     * True once the map holds a kind-0 piece. Placing the first mode-0 piece sets it, and removing
     * a kind-0 tile in removePiece clears it.
     */
	private static boolean hasStartPiece;
    /**
     * Set by placePiece; while true, the cursor outline is drawn in blue instead of white.
     */
	private static boolean placeHighlight;
	private static boolean unsavedChanges;
    /**
     * The mode switch sets only 0 or 2; with 2, selection moves over level slots and placing and
     * variants are disabled.
     */
	private static byte editMode;
    /**
     * Record buffer shared by loadSlot (decode source) and saveSlot (encode target).
     */
	private static byte[] recordBuffer;
	public static final int[] editorTitleIds = new int[]{352, 359, 370, 382, 390, 407, 413, 427, 436, 446, 461, 468, 478, 558, 563, 573, 568, 578};
	private static byte lastOption;
	private static byte menuDefault;
	public static final int[] editorMenuItems = new int[]{130, 145, 150, 60, 117};
	private static byte confirmMode;
	private static byte returnMode;
	public static int resultTitle;
	private static final byte[] digitGlyphs = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
	private static int[] timeParts = new int[]{0, -925, 0, -925, 0};
	private static int[] scoreParts = new int[]{-908, 0, -923, 0};
  /**
   * Holds the mode that was active when the game paused; the value 19 means no pause is pending,
   * so a second resume does nothing.
   */
	private static byte savedState = 19;
	public static final int[] screenTitleIds = new int[]{1043, 1052, 1057, 1068, 1073, 1078, 1085, 1085, 1092, 1098, 1106, 1114};
	private static boolean introNeedsDraw = true;
	public static final int[] cheatCodeKeys = new int[]{16384, 64, 16384, 2048, 4096, 128};
	public static int cheatCodeIndex = 0;
    /**
     * Enables the two keys in handleRaceInput that end the round at once.
     */
	public static boolean cheatUnlocked = false;
	private static int cursorOffset;
	private static int cursorStep;
    /**
     * Four signed bytes per sprite sub-frame (x1, y1, x2, y2) giving two offsets from the
     * projected object position.
     */
	private static byte[] hitboxOffsets = new byte[]{1, -8, 1, 3, -5, -7, 3, 4, -10, -7, 1, 1, -11, -3, 3, 1, -14, 0, 3, 0, -11, 2, 3, -1, -11, 6, 1, 0, -7, 8, 0, 0, 1, 0, 1, 8, -9, 0, 5, 0, -3, 0, 9, 0, -7, -7, 5, 4, -5, -4, 6, 6};
	private static final int[] nonCurveSprites = new int[]{0, 6, 7, 8, 27, 28, 29, 30, 31, 23, 1, 2, 3, 4, 5};
    /**
     * pitHold is set when unit 0 reaches a merge position and blocks the key-driven rise until
     * the key is released; pitStopDone makes that reset happen once per merge.
     */
	public static boolean pitHold = false;
	public static boolean pitStopDone = false;
	private static int holdTicks;
  /* minimap bitmap, one bit per cell */
	private static byte[] minimapBits;

	/**
	 * Must run before update or any paint method, because the handlers index drawArgs, textBuffer
	 * and other arrays it allocates.
	 */
	public static final void init() {
		drawArgs = new int[6];
		initMinimap();
		IsoMap.init();
		IsoMap.setOcclusionRows(4);
		IsoMap.setHeightOffset(0);
		initRoutes();
		initTables();
		GameEngine.prepare(1);
		initSaveData();
		changeState((byte) 0);
		Font font;
		// Font.getFont(0, 0, 8) is the system face, plain style, small size; its height drives all
		// margins, e.g. a height of 12 gives bottomBarHeight 19.
		fontHeight = (byte)(font = Font.getFont(0, 0, 8)).getHeight();
		bottomMargin = fontHeight;
		bottomBarHeight = (byte)(fontHeight + 7);
		// These three fields hold the pixel widths of the glyphs "4", "0" and "1".
		digitWidth = (byte)font.stringWidth("4");
		zeroWidth = (byte)font.stringWidth("0");
		oneWidth = (byte)font.stringWidth("1");
		titleY = 52;
		menuTop = titleY;
		// With fontHeight 12, listRowY and listTop become 52 + 12 + 4 = 68.
		listRowY = titleY + fontHeight + 4;
		listTop = listRowY;
		textBuffer = new byte[20];
		// Option 0 is enabled before options 0 to 2 are applied, so the apply calls see the flag
		// already set.
		GameEngine.enabledFlags[0] = true;
		GameEngine.applyOption(0);
		GameEngine.applyOption(1);
		GameEngine.applyOption(2);
	}

	/**
	 * Draws only while repaintNeeded is set, which drawMenuPanel clears; it draws the panel from
	 * pauseMenuItems, the same list mode 2 moves its selection over.
	 */
	private static void paintMenuScreen() {
		if(!repaintNeeded) {
			return;
		}
		IsoMap.draw(graphics);
		drawHeader();
		drawMenuPanel(pauseMenuItems);
	}

	/**
	 * Input for mode 21: confirm restores mode to returnMode and then enters confirmMode, and
	 * back only restores returnMode and forces a repaint. Confirm is tested first, so it wins if
	 * both keys register in one tick.
	 */
	private static void handleConfirmInput() {
		// 131088: confirm keys, 262144: back key
		if(GameEngine.isKeyPressed(131088)) {
			mode = returnMode;
			changeState(confirmMode);
			return;
		}
		if(GameEngine.isKeyPressed(262144)) {
			repaintNeeded = true;
			mode = returnMode;
		}
	}

	/**
	 * The backdrop depends on returnMode: 1 and 3 fill the 128-pixel screen and center the
	 * background image, 2 redraws the map and header, and any other value keeps what is already on
	 * screen.
	 */
	private static void paintMessageScreen() {
		if(!repaintNeeded) {
			return;
		}
		if(returnMode != 1 && returnMode != 3) {
			if(returnMode == 2) {
				IsoMap.draw(graphics);
				drawHeader();
			}
		} else {
			graphics.setColor(1252391);
			graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
			if(background != null) {
				// Shift binds looser than subtraction, so this is (128 - width) / 2; a 100-pixel
				// image lands at x 14. Anchor 20 is TOP | LEFT.
				graphics.drawImage(background, DISPLAY_WIDTH - background.getWidth() >> 1, 0, 20);
			}
		}
		// The panel is the measured text width plus one fontHeight margin on each side.
		int panelWidth = GameEngine.measureText(108, 2919, 2931, 0) + (fontHeight << 1);
		// Centers the panel, e.g. a width of 80 gives x 24.
		int panelX = DISPLAY_WIDTH - panelWidth >> 1;
		drawPanel(3, panelX, 122, panelWidth);
		GameEngine.setTextStyle(0);
		GameEngine.drawText(13, panelX + fontHeight, 102, 1000, 2919, 2931, 0);
		graphics.setColor(1252391);
		// Clears a strip of height bottomMargin + 7, the same height init gives bottomBarHeight,
		// before the HUD is drawn over it.
		graphics.fillRect(0, DISPLAY_HEIGHT - bottomMargin - 7, DISPLAY_WIDTH, bottomMargin + 7);
		drawSoftKeys((byte)12);
		repaintNeeded = false;
	}

	/**
	 * Checks run in a fixed order: suspension in mode 19, then loadProgress, then the per-mode
	 * handler, so each tick runs at most one of these.
	 */
	public static final void update() {
		if(mode == 19) {
			return;
		}
		if(loadProgress > 0 && loadProgress <= LOAD_RUN_LENGTH) {
			advanceProgressBar();
			return;
		}
		if(loadProgress > LOAD_RUN_LENGTH) {
			advanceLoading(false);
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
				handleMainMenuInput();
				break;
			}
			case 2: {
				moveSelection(pauseMenuItems);
				handlePauseMenuInput();
				break;
			}
			case 3: {
				handleEditorInput();
				break;
			}
			case 4: {
				handleRaceInput();
				updateAiUnits(true);
				updateUnits(true);
				flagBits = scanForSigns((byte)5, (byte)0);
				// The blink lasts 31 ticks: modeStep climbs from 0 to 30, and the next tick
				// clears both.
				if(showingNewRecord) {
					if(modeStep < 30) {
						++modeStep;
					} else {
						showingNewRecord = false;
						modeStep = 0;
					}
				}
				if(lapsDone[0] == raceLaps) {
					changeState((byte)8);
				}
				++animationTick;
				break;
			}
			case 5: {
				handleTrackListInput();
				break;
			}
			case 6: {
				handleListInput(0);
				break;
			}
			case 7: {
				updatePlayerSpeed(true);
				// Each step ramps modeStep by 10 up to 64 (0, 10 … 60, 64), then plays sound 2
				// when cursor is 12 and sound 1 otherwise.
				if(modeStep < 64) {
					modeStep += 10;
					if(modeStep >= 64) {
						modeStep = 64;
						GameEngine.playSound(cursor != 12 ? 1 : 2);
						break;
					} else break;
				}
				// Counts cursor down after each ramp; from 11 the steps are 11, 10, 9, then 12
				// with the second sound, after which the code falls through to start mode 4. A
				// cursor below 9 other than 12 goes straight to mode 4.
				if(cursor > 9 && cursor != 12) {
					--cursor;
					modeStep = 0;
					break;
				}
				if(cursor == 9) {
					cursor = 12;
					modeStep = 0;
					break;
				}
				MapRenderer.speeds[0] = 0;
				changeState((byte)4);
				break;
			}
			case 8: {
				// Waits until speeds[0] drops to 0 or below, updating units without input
				// meanwhile.
				if(MapRenderer.speeds[0] <= 0) {
					changeState((byte)10);
					break;
				}
				updatePlayerSpeed(false);
				updateAiUnits(false);
				updateUnits(false);
				break;
			}
			case 9: {
				if(GameEngine.isKeyPressed(1)) {
					if(levelIndex < 0) {
						break;
					}
					--gameType;
					if(gameType < 0) {
						gameType = (byte)(gameTypeItems.length - 1);
					}
					repaintNeeded = true;
					break;
				}
				if(GameEngine.isKeyPressed(2)) {
					if(levelIndex < 0) {
						break;
					}
					++gameType;
					if(gameType >= MapRenderer.gameTypeItems.length) {
						gameType = 0;
					}
					cursor = gameType;
					repaintNeeded = true;
					break;
				}
				if(GameEngine.isKeyPressed(131088)) {
					if(gameType == 0) {
						carCount = 1;
					} else if(gameType == 1) {
						carCount = 2;
					} else if(gameType == 2) {
						carCount = 6;
					}
					if(gameType != 2) {
						changeState((byte)6);
						break;
					}
					// With gameType 2 and a saved series, the first confirm only marks levelIndex
					// -1 and repaints, and the second confirm goes to state 13.
					if(levelIndex == 0 && GameEngine.saveData[380] != 0) {
						levelIndex = -1;
						repaintNeeded = true;
						break;
					}
					if(levelIndex == -1) {
						changeState((byte)13);
						break;
					}
					changeState((byte)6);
					break;
				}
				if(GameEngine.isKeyPressed(262144)) {
					// When gameType is 2 the inner test is always false, so the condition
					// reduces to levelIndex != 0; levelIndex is reset on either path.
					if(gameType == 2 && (MapRenderer.gameType != 2 || levelIndex != 0)) {
						changeState((byte)6);
						levelIndex = 0;
						break;
					}
					changeState((byte)16);
					levelIndex = 0;
					break;
				}
				break;
			}
			case 10: {
				// Mode 10 advances one step per key event, with modeStep as the step. Key 3 at
				// step 1 or 2 leaves with code 6 at gameType 0, and otherwise with 4 or 5.
				if(GameEngine.anyKeyPressed()) {
					if(GameEngine.isKeyPressed(3) && (modeStep == 1 || modeStep == 2)) {
						int code = 6;
						if(gameType != 0) {
							if(modeStep == 1) {
								code = 4;
							} else {
								code = 5;
							}
						}
						handleListInput(code);
						break;
					}
					if(gameType != 0) {
						switch(modeStep) {
							case 0: {
								sortIndices((byte) 0);
								++modeStep;
								break;
							}
							case 1: {
								// Adds position points, e.g. carSlots[0] = 3 gives totalPoints[3]
								// += 14. Only gameType 2 re-sorts and goes to step 2, while the
								// others skip to step 3.
								for(int i = 0; i < unitCount; ++i) {
									totalPoints[carSlots[i]] += positionPoints[i];
								}
								if(gameType == 2) {
									sortIndices((byte) 1);
									++modeStep;
									cursor = 0;
									// resultTitle is 1 when car 0 leads and 2 otherwise.
									resultTitle = carSlots[0] == 0 ? 1 : 2;
									break;
								}
								modeStep += 2;
								resultTitle = carSlots[0] == 0 ? 1 : 2;
								break;
							}
							case 2: {
								++levelIndex;
								resultTitle = carSlots[0] == 0 ? 1 : 2;
								if(gameType == 2) {
									// After 10 rounds the series ends and the saved progress is
									// cleared; otherwise the next round is loaded and the progress
									// is saved.
									if(levelIndex >= 10) {
										++modeStep;
										GameEngine.saveData[380] = 0;
										break;
									}
									loadLevel(levelIndex, false);
									changeState((byte)13);
									GameEngine.saveData[380] = levelIndex;
									for(int i = 0; i < MAX_UNITS; ++i) {
										// The byte cast keeps only the low 8 bits, so totals above
										// 127 are stored wrapped.
										GameEngine.saveData[383 + i] = (byte)totalPoints[i];
									}
									break;
								}
								if(gameType != 1) break;
								++modeStep;
								break;
							}
							case 3: {
								changeState((byte)16);
								break;
							}
						}
						break;
					}
					// At gameType 0 the first key event only moves to step 1, and the second
					// returns to state 16.
					if(modeStep == 0) {
						++modeStep;
						break;
					}
					changeState((byte)16);
					break;
				}
				break;
			}
			case 11: 
			case 18: {
				if(GameEngine.isKeyPressed(1)) {
					if(cursor > 0) {
						repaintNeeded = true;
						--cursor;
						break;
					}
					break;
				}
				if(GameEngine.isKeyPressed(2)) {
					// Down only moves while modeStep is 0, and has no upper bound here; up
					// stops at 0.
					if(modeStep == 0) {
						++cursor;
						repaintNeeded = true;
						break;
					}
					break;
				}
				if(GameEngine.isKeyPressed(262144)) {
					// With editorScreen 5, back returns to state 3 and resets the screen state;
					// otherwise it goes to 16.
					if(editorScreen == 5) {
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
				// cursor cycles through 1 to 3 with wrap. The value copied into fuel[0] below is
				// written every tick, including the tick where confirm has already called
				// changeState(7).
				if(GameEngine.isKeyPressed(1)) {
					--cursor;
					if(cursor < 1) {
						cursor = 3;
					}
				} else if(GameEngine.isKeyPressed(2)) {
					++cursor;
					if(cursor > 3) {
						cursor = 1;
					}
				} else if(GameEngine.isKeyPressed(131088)) {
					changeState((byte)7);
				}
				if(cursor == 1) {
					fuel[0] = minFuel;
					break;
				}
				if(cursor == 2) {
					fuel[0] = midFuel;
					break;
				}
				if(cursor != 3) break;
				fuel[0] = maxFuel;
				break;
			}
			case 14: {
				handleListInput(3);
				break;
			}
			case 15: {
				handleListInput(1);
				break;
			}
			case 21: {
				handleConfirmInput();
				break;
			}
		}
	}


/*
 * Runs the game's screens as a state machine held in static fields. The byte mode selects what
 * paint draws, and changeState is the path for changing it: it first releases what the current mode
 * holds, then prepares the next mode, and assigns mode only at the end. setPaused parks the
 * current mode in savedState and switches to 19, where paint draws nothing. While loadProgress is
 * above zero, paint shows only the progress bar, and advanceLoading moves loadProgress forward one
 * band per call. The drawing helpers share the graphics context stored by paint and the scratch
 * arrays drawArgs, textBuffer, timeParts and scoreParts, so they only work during a paint call.
 */
  private static int savedMenuCursor;
  public static int viewHeight;
  // Per-unit mode: 0 steering, 1 bouncing, 3 stunned, 2 recovering, 5 set when an AI unit's fill
  // level reaches maxFuel.
  private static byte[] unitStates;

  /* paint - dispatches to the screen-specific draw routine based on the current state */
  public static final void paint(Graphics gfx){
    if (mode==19) return; // nothing to draw while paused

    graphics = gfx;
    if (loadProgress>0){
      drawProgressBar();
    }else{
      switch (mode){

        case 0:
        case 17:
          drawIntro();
          break;

        case 1:
          drawMenuList();
          break;
        case 5:
          drawMenu();
          break;

        case 6:
          drawListItems(0);
          break;

        case 14:
          drawListItems(3);
          break;

        case 15:
          drawListItems(1);
          break;

        case 2:
          paintMenuScreen();
          break;
        case 10:
          // modeStep 0 resets resultTitle to the first heading, and modeStep 3 draws HUD style 2
          // under the current page; any other modeStep shows list 6 on gameType 0, list 4 when
          // modeStep is 1, and list 5 otherwise.
          if (modeStep==0 || modeStep==3){
            if (modeStep==3) drawMenuFrame((byte)2);
            if (modeStep==0) resultTitle = 0;
            // Subtraction binds tighter than the shift, so x is (128-width)/2; for a 40-pixel
            // text, x = 44.
            GameEngine.drawText(
                DISPLAY_WIDTH-GameEngine.textWidth(resultTitleIds[resultTitle])>>1,DISPLAY_HEIGHT-fontHeight>>1,resultTitleIds[resultTitle]);
          }else{
            int listId = gameType==0 ? 6 : modeStep==1 ? 4 : 5;
            drawListItems(listId);
          }
          break;
        case 3:
          drawEditor();
          break;

        case 11:
        case 18: {
          if (!repaintNeeded) break;
          drawMenuFrame((byte)(mode==11 ? 3 : 8));
          // The option text range is min to max-1: 1127..1752 by default, 1755..2188 when editorScreen
          // is 5 (this takes priority over mode 18), and 2191..2916 in mode 18.
          int min = 1127;
          int max = 1753;
          if (editorScreen==5) {min = 1755; max = 2189;}
          else if (mode==18) {min = 2191; max = 2917;}
          GameEngine.setTextStyle(0);
          // modeStep becomes 1 when GameEngine.drawTextPage returns true and 0 otherwise; with 0 a second
          // icon is drawn near the bottom edge.
          modeStep = (byte)(
              GameEngine.drawTextPage(fontHeight,listRowY+fontHeight-3,112-(fontHeight<<1),(fontHeight<<1)+4,
                  min,max-1,cursor)==true ? 1 : 0);
          GameEngine.selectImage(2,0);
          drawArgs[0] = 4;drawArgs[1] = 0;drawArgs[2] = 0;
          if (cursor!=0){
            drawArgs[2] = IsoMap.SPRITE_FLIP_FLAG;
            GameEngine.drawSprite(DISPLAY_WIDTH-fontHeight-16,listRowY+GameEngine.spriteHeight(4,0),drawArgs);
            drawArgs[2] = 0;
          }
          if (modeStep==0)
          GameEngine.drawSprite(DISPLAY_WIDTH-fontHeight-16,DISPLAY_HEIGHT-bottomMargin-(fontHeight>>1)-GameEngine.spriteHeight(4,0),drawArgs);
          repaintNeeded = false;
          break;
        }
        case 8:
          IsoMap.centerOnObject(objectIds[0]);
          IsoMap.draw(graphics);drawHeader();
          break;
        case 7:{ // race number and current time
          IsoMap.centerOnObject(objectIds[0]);
          IsoMap.draw(graphics);drawHeader();

          // On gameType 2, the label for the current attempt is drawn in a panel, with the count
          // below it as levelIndex+1, text 923 and "10". A single-digit count (levelIndex < 9) is
          // shifted right by oneWidth before it is drawn and a two-digit one after, so text 923 and
          // "10" stay in the same place: levelIndex 3 gives "4", levelIndex 9 gives "10".
          if (gameType==2){
            int separatorWidth = GameEngine.textWidth(923);int labelWidth = GameEngine.textWidth(levelNameIds[levelIndex]);String strCount = levelIndex+1+"";int xpos;
            xpos = (DISPLAY_WIDTH-((zeroWidth+oneWidth)<<1)-(separatorWidth))>>1;
            GameEngine.setTextStyle(0);
            drawPanel((DISPLAY_WIDTH-labelWidth>>1)-fontHeight,32-fontHeight-(fontHeight>>1),labelWidth+(fontHeight<<1),fontHeight*3);
            GameEngine.drawText(DISPLAY_WIDTH-labelWidth>>1,32-fontHeight-2,levelNameIds[levelIndex]);
            xpos = levelIndex<9 ? xpos+=oneWidth : xpos;
            GameEngine.drawString(xpos, 32, strCount,20);
            xpos = levelIndex>=9 ? xpos+=oneWidth : xpos;
            GameEngine.drawText(xpos+=zeroWidth, 32,923);
            xpos+=separatorWidth;
            GameEngine.drawString(xpos, 32, String.valueOf(10),20);
          }
          // changeState sets cursor to 11 on entry to mode 7, so this reads countdownTextIds[2] at first;
          // modeStep serves as the x coordinate here.
          GameEngine.drawText(modeStep, DISPLAY_HEIGHT-fontHeight>>1, countdownTextIds[cursor-9]);
          break;
        }
        case 4:{ // in-game race view
          IsoMap.centerOnObject(objectIds[0]);
          IsoMap.draw(graphics);
          // The overlay and the status panel are drawn after the map and before the header, so the
          // header always stays on top.
          if (showRoutes) drawRoutes();
          if (debugEnabled) drawHitBoxes(graphics);
          drawHeader();
          break;
        }

        case 9:{
          if(repaintNeeded==false) break;

          graphics.setColor(0,0,0);graphics.fillRect(0,0,DISPLAY_WIDTH,DISPLAY_HEIGHT);
          graphics.drawImage(background, DISPLAY_WIDTH-background.getWidth()>>1, 0,20);
          int width=0,height=0,xpos,ypos;
          int [] savedSeriesItems = {662,671};
          // A negative levelIndex value shows the two-entry saved-series question, with height fontHeight*4+4.
          // Otherwise gameTypeItems is shown with height (n+2)*fontHeight+2n; for 3 entries and
          // fontHeight 8 that is 46.
          if (levelIndex<0){
            width = GameEngine.measureList(savedSeriesItems)+(fontHeight<<1);
            height = (fontHeight<<2) + 4;
          }else{
            width = GameEngine.measureList(gameTypeItems)+(fontHeight<<1);
            height = ((gameTypeItems.length+2)*fontHeight)+(gameTypeItems.length*2);
          }
          xpos = DISPLAY_WIDTH-width>>1;
          // The panel is centred vertically in the area above bottomMargin, not in the full 128
          // pixels.
          ypos = (DISPLAY_HEIGHT-height-bottomMargin)>>1;

          drawPanel(xpos,ypos,width,height);
          drawSoftKeys(levelIndex<0 ? 12 : (byte)0);
          repaintNeeded = false;
          GameEngine.setTextStyle(0);
          if (levelIndex<0){
            for (int i=0;i<savedSeriesItems.length;i++)
            GameEngine.drawText(DISPLAY_WIDTH-GameEngine.textWidth(savedSeriesItems[i])>>1, ypos+(i==0 ? fontHeight : (fontHeight<<1)+2), savedSeriesItems[i]);
          }else{
            int highlightY=0,y = ypos+fontHeight;
            // The entry at index gameType is skipped in the first pass and its y is kept in highlightY;
            // it is drawn last in style 2, so it appears highlighted.
            for (int i=0;i<gameTypeItems.length;i++){
              if (i!=gameType){
                GameEngine.drawText(DISPLAY_WIDTH-GameEngine.textWidth(gameTypeItems[i])>>1, y, gameTypeItems[i]);
              }else{highlightY = y;}y+=(fontHeight+2);
            }
            GameEngine.setTextStyle(2);
            GameEngine.drawText(DISPLAY_WIDTH-GameEngine.textWidth(gameTypeItems[gameType])>>1, highlightY, gameTypeItems[gameType]);
          }
          break;
        }
        case 12:
          drawMenuPopup();
          break;
        case 13: {
          IsoMap.centerOnObject(objectIds[0]);
          IsoMap.draw(graphics);drawHeader();
          int width=0,height=0,xpos, ypos;
          width = GameEngine.measureList(fuelMenuItems)+(fontHeight<<1);
          height = ((fuelMenuItems.length+2)*fontHeight)+(fuelMenuItems.length*2);
          xpos = (DISPLAY_WIDTH-width)>>1;
          ypos = (DISPLAY_HEIGHT-height)>>1;
          drawPanel(xpos,ypos,width,height);
          int y=ypos+fontHeight;
          // Entry 0 is always drawn in style 1 as the title, and the entry at index cursor in style
          // 2; because entry 0 is tested first, cursor 0 never gets the highlight.
          for (int i=0;i<fuelMenuItems.length;i++){
            if (i==0)
              GameEngine.setTextStyle(1);
            else
              if (i==cursor)
                GameEngine.setTextStyle(2);
              else
                GameEngine.setTextStyle(0);
            GameEngine.drawText(DISPLAY_WIDTH-GameEngine.textWidth(fuelMenuItems[i])>>1, y, fuelMenuItems[i]);
            y+=fontHeight+2;
          }
          break;
        }
        case 21:
          paintMessageScreen();
          break;
        default:
          break;
      }
    }
  }

  /* top status bar and bottom bar with score, position and minimap */
  private static void drawHeader(){
    int minimapX;
    // The 13-pixel top bar matches the view offset of 13 that advanceLoading gives the map.
    graphics.setColor(0x808080);graphics.fillRect(0,0,DISPLAY_WIDTH,13);
    drawFuelBar(graphics,1);drawSpeedBar(graphics,6);

    if (mode==4 && flagBits!=0){
      drawArgs[1]=0; drawArgs[2]=0;
      GameEngine.selectImage(1,0);
      drawArgs[0] = (flagBits&1)>0 ? 25 : -1;
      if (drawArgs[0]!=-1){
        GameEngine.drawSprite(DISPLAY_WIDTH-scaleCoord(8,0)-16,9,drawArgs);
      }

      if ((flagBits&2)>0)
        drawArgs[0] = 24;
      else if ((flagBits&4)>0)
          drawArgs[0] = 26;
        else drawArgs[0] = -1;

      if (drawArgs[0]!=-1){
        GameEngine.drawSprite(64,32,drawArgs);
      }
    }

    graphics.setColor(0x808080);graphics.fillRect(0,DISPLAY_HEIGHT-bottomBarHeight,DISPLAY_WIDTH,bottomBarHeight);
    GameEngine.setTextStyle(0);

    // While showingNewRecord and speeds[0] is positive, the bottom bar shows text 826 and bestTime
    // in place of the scores and the minimap.
    if (showingNewRecord && speeds[0]>0){
      GameEngine.drawText(2,DISPLAY_HEIGHT-fontHeight-5,826);
      drawTime(bestTime,-2,-1);
    }else{
      // minimapX is the minimap's x. On gameType other than 0 it is the midpoint between the
      // left and right scores: for widths 30 and 20, w = 30+((128-20-30)>>1) = 69, minus half of
      // mapCols. On gameType 0 it is the middle of the space right of the score: 30+(98>>1) =
      // 79.
      if (gameType!=0){
        int w = drawScore(908,(byte)-1, (byte)-1);
        w += DISPLAY_WIDTH-drawScore(918, (byte)-2, (byte)-1) - w>>1;
        minimapX = w-(IsoMap.mapCols*1>>1);
      }else{
        int w = drawScore(908,(byte)-1,(byte)-1);
        minimapX = w+(DISPLAY_WIDTH-w>>1);
        minimapX = minimapX-(IsoMap.mapCols*1>>1);
      }
      // The minimap sits against the bottom edge, mapRows pixels tall at one pixel per cell.
      drawMinimap(minimapX,DISPLAY_HEIGHT-(IsoMap.mapRows*1));
      // These three lines form a small yellow downward triangle spanning x 106-116 and y 121-126.
      graphics.setColor(0xdddd00);graphics.drawLine(DISPLAY_WIDTH-22,DISPLAY_HEIGHT-7,DISPLAY_WIDTH-12,DISPLAY_HEIGHT-7);
      graphics.drawLine(DISPLAY_WIDTH-22,DISPLAY_HEIGHT-7,DISPLAY_WIDTH-17,DISPLAY_HEIGHT-2);
      graphics.drawLine(DISPLAY_WIDTH-17,DISPLAY_HEIGHT-2,DISPLAY_WIDTH-12,DISPLAY_HEIGHT-7);
    }
  }
  /* encodeText - writes text ids (negative values) and numbers as glyph codes, returns the last index written */
  private static final int encodeText(byte [] out, int parts[], boolean zeroPad){
    // Negative entries are offsets into GameEngine.textData, copied byte by byte up to the
    // terminator 13. Other entries are written as decimal digits through digitGlyphs, and
    // zeroPad adds a leading zero glyph to single digits, so 5 becomes "05". The return value is
    // the last index written, or -1 when nothing is written, which GameEngine.textWidth and drawChars take
    // as an end index. A 0 entry is always encoded as a digit, never as text.
    int offset = 0;
    for (int i=0; i< parts.length;i++){
      int val;
      if ((val=parts[i])<0){
        int pos = -val;
        while (GameEngine.textData[pos]!=13){
          out[offset] = GameEngine.textData[pos];
          pos++;offset++;
        }
      }else{
        char [] digits = Integer.toString(val).toCharArray();
        if (zeroPad){
          if (digits.length<2){
            if (val<10){
              out[offset] = digitGlyphs[0]; offset++;
            }
          }
        }
        for (int x=0; x< digits.length;x++){
          out[offset] = digitGlyphs[digits[x]-'0']; offset++;
        }
      }
    }
    return offset-1;
  }

  /* drawTime - draws a tick count (15 per second) as minutes, seconds and fraction */
  private static final void drawTime(int ticks, int xpos,int ypos){
    // Slots 0, 2 and 4 of timeParts get minutes, seconds and a fraction, while slots 1 and 3 are left
    // as they are and encoded too. For 1000 ticks: 66 seconds gives "01" and "06", and (1000%15)*6
    // = 60, so the fraction runs 0 to 84 in steps of 6.
    int seconds = ticks/15, lastIndex;
    timeParts[4] = (ticks%15 * 6);
    timeParts[0] = seconds/60;
    timeParts[2] = seconds%60;
    lastIndex = encodeText(textBuffer,timeParts,true);
    final int separatorWidth = GameEngine.textWidth(925);
    // An x of -1 means 3 and -2 right-aligns six digitWidth-wide columns plus two widths of text
    // 925; -3 centres the same block, and any other value is used as given. A y of -1 means
    // 128-fontHeight-4 and -2 means the top of the bottom bar.
    xpos = xpos == -1 ? 1+2 : (xpos==-2) ? 1+(126-(digitWidth*6)-(separatorWidth<<1)) : (xpos==-3) ? 1+((126-(digitWidth*6)-(separatorWidth<<1))>>1) : xpos;
    ypos = ypos == -1 ? DISPLAY_HEIGHT-fontHeight-4 : (ypos==-2) ? DISPLAY_HEIGHT-bottomBarHeight : ypos;
    GameEngine.drawChars(textBuffer,xpos,ypos,0,lastIndex);
  }

  /**
   * Draws text textId followed by a place and a total and returns the pixel width. For 908, the place
   * is lapsDone[0]+1, raised from 0 to 1 and capped at raceLaps, out of raceLaps. For
   * 918, the place starts at carCount and drops once for each unit k that cellsDriven[0] exceeds:
   * carCount 4 and cellsDriven {5,7,3,2} give 2, out of carCount. Only 908 zero-pads its numbers.
   */
  private static final int drawScore(int textId,byte xmode, byte ymode){
    int textY,k=0,lastIndex;
    byte place;
    scoreParts[0] = -textId;

    if (textId!=918){
      place = (byte)(lapsDone[k]+1);
      if (place==0)
        place++;
      else{
        if (place>raceLaps){
          place = (byte)raceLaps;
        }
      }
      scoreParts[3] = raceLaps;
    }else{
      place = carCount;
      for (k=1;k<unitCount;k++){
        if (cellsDriven[0]>cellsDriven[k]) place--;
      }
      scoreParts[3] = carCount;
    }
    scoreParts[1] = place;

    lastIndex = encodeText(textBuffer,scoreParts,textId==908);
    final int scoreWidth=GameEngine.textWidth(textBuffer,0,lastIndex);
    // An xmode of -1 puts the text at x 3 and -2 right-aligns it at 127-scoreWidth; a ymode of -1 means
    // 128-fontHeight-8, -2 the top of the bottom bar, and 50 maps to 283.
    k = (xmode==-1) ? 3 : (xmode==-2) ? 1+(126 - scoreWidth) : 1;
    textY = ymode==-1 ? DISPLAY_HEIGHT-fontHeight-8 : (ymode==-2) ? DISPLAY_HEIGHT-bottomBarHeight : (ymode==50) ? 283 : ymode;
    GameEngine.drawChars(textBuffer,k,textY,0,lastIndex);
    return scoreWidth;
  }

  /* state 0 pauses (stops music), any other value resumes the paused state */
  public static final void setPaused(int state){
    // Before the mode is saved, a race in mode 4 is first passed through changeState(2), so resuming
    // returns to state 2 rather than to the race view.
    if (state==0){
      if (GameEngine.soundOn){
        GameEngine.stopMusic();
      }
      if (mode==4){
        changeState((byte)2);
      }
      savedState = mode;
      mode = 19;
      return;
    }
    // A resume with no pause pending does nothing.
    if (savedState==19) return;
    mode = savedState;
    savedState = 19;
    if (GameEngine.soundOn){
      // Only the menu-type modes listed restart music 0 on resume; every other mode stays silent.
      switch (mode){
        case 1:
        case 5:
        case 6:
        case 9:
        case 14:
        case 15:
        case 18:
          GameEngine.playMusic(0);
          break;
        default:
          break;
      }
    }
  }

  /* leaves the current state and prepares the next one */
  private static void changeState(byte next){
    switch (mode){
      case 2:
        if (next==16){
          releaseResources();
        }
        break;
      case 3:
        if (next!=11){
          leaveEditor();
        }
        break;
      case 5:
        if (editorScreen!=4){
          background = null;
        }
        break;
      case 6:
        if (next==9){
          GameEngine.unloadGroup(2);
          levelIndex = 0;
        }
        System.gc();
        break;
      case 7:
        animationTick = 0;
        break;
      case 10:
        if (next==16){
          releaseResources();
        }else{
          GameEngine.unloadGroup(2);
        }
        background = null;
        System.gc();
        break;
      case 14:
        if (next==13){
          GameEngine.unloadGroup(2);
          background = null;
          GameEngine.stopMusic();
          System.gc();
        }
        break;
      default:
        break;
    }
    switch (next){
      case 0:
        loadBackground(0);
        animationTick = 0;
        break;
      // Falls through into case 1 with next set to 1, and case 1 sets cursor and menuItems[0] again
      // from GameEngine.saveData[380] alone, so the final values come from there.
      case 16:
        editorScreen = 4;
        loadBackground(3);
        GameEngine.loadGroup(2);
        if (levelIndex==0 && GameEngine.saveData[380]!=0){
          cursor = 0;
          menuItems[0] = 168;
        }else{
          cursor = 1;
          menuItems[0] = HIDDEN_ITEM;
        }
        // Coming back from modes 11, 18 or 20 restores the menu cursor that was saved on entry to
        // 11 or 18.
        if (mode==11 || mode==18 || mode==20){
          cursor = savedMenuCursor;
        }
        cursorOffset = 0;
        cursorStep = 1;
        GameEngine.selectImage(2,0);
        next = 1;
        GameEngine.playMusic(0);
        // continues with the main menu setup
      case 1:
        if (GameEngine.saveData[380]!=0){
          cursor = 0;
          menuItems[0] = 168;
        }else{
          cursor = 1;
          menuItems[0] = HIDDEN_ITEM;
        }
        if (mode==11 || mode==18 || mode==20){
          cursor = savedMenuCursor;
        }
        repaintNeeded = true;
        break;
      case 2:
        repaintNeeded = true;
        cursor = 0;
        comboIndex = 0;
        break;
      case 3:
        GameEngine.stopMusic();
        enterEditor(mode==11);
        break;
      case 5:
        if (mode!=6){
          GameEngine.loadGroup(2);
        }
        // Coming from the main menu, the selection is remapped: cursor 1 becomes 0, and cursor 2
        // becomes 1 with editorScreen 0.
        if (mode==1){
          if (cursor==1){
            cursor = 0;
          }else if (cursor==2){
            cursor = 1;
            editorScreen = 0;
          }
        }
        levelIndex = 0;
        repaintNeeded = true;
        break;
      case 6:
        cursor = 0;
        modeStep = 0;
        // Coming from mode 9, setting loadProgress to 1 makes paint show the progress bar.
        if (mode==9){
          loadProgress = 1;
        }
        break;
      case 7:
        // cursor ends at 11, which makes paint's countdownTextIds[cursor-9] start at index 2.
        cursor = 0;
        modeStep = 0;
        cursor = 11;
        break;
      case 8:
        if (unitStates[0]==2){
          IsoMap.setObjectVisible(objectIds[0], true);
          unitStates[0] = 0;
        }
        showingNewRecord = false;
        break;
      case 9:
        gameType = 0;
        repaintNeeded = true;
        break;
      case 10:
        loadBackground(3);
        drawArgs[0] = 0;
        GameEngine.loadGroup(2);
        modeStep = 0;
        cursor = 0;
        break;
      case 11:
      case 18:
        if (background==null){
          loadBackground(3);
        }
        if (mode==1){
          GameEngine.loadGroup(2);
        }
        // The menu cursor is kept so that a later return to the menu can restore it.
        savedMenuCursor = cursor;
        cursor = 0;
        modeStep = 1;
        repaintNeeded = true;
        break;
      case 12:
        cursor = 0;
        repaintNeeded = true;
        break;
      case 13:
        cursor = 1;
        // Coming from mode 2, the race is rebuilt through advanceLoading(true) while loadProgress stays as it
        // is.
        if (mode==2){
          advanceLoading(true);
          break;
        }
        // On gameType 2 the loading sequence starts only while levelIndex is 0 or below; on the
        // other game types it always starts, moving loadProgress from 51 to 56 on the first call.
        if (gameType==2 && levelIndex<=0 || gameType!=2){
          GameEngine.stopMusic();
          loadProgress = 51;
          advanceLoading(false);
        }
        break;
      case 14:
      case 15:
        cursor = 0;
        break;
      case 17:
        introNeedsDraw = true;
        loadBackground(4);
        modeStep = 4;
        animationTick = 0;
        break;
      case 21:
        repaintNeeded = true;
        // Keeps the mode this screen was entered from.
        returnMode = mode;
        break;
      default:
        break;
    }
    mode = next;
  }

  /**
   * Palette entries are packed as 0xRRGGBB, and the shift binds before the mask, so 0x336699 gives
   * 0x33, 0x66 and 0x99.
   */
  private static final void setPaletteColor(short paletteIndex){
        IsoMap.setFillColor((0xff&paletteColors[paletteIndex]>>16),
                (0xff&paletteColors[paletteIndex]>>8),
                0xff&paletteColors[paletteIndex]);
  }

  /* runs one step of race loading; loadProgress moves through 51..100 and ends at 0 */
  private static void advanceLoading(boolean reload){
    // Each call does one band's work and returns, so loading is spread over repeated calls:
    // 51→56→70 (group 1)→80→85 (race and view)→95 (units)→100 (speed caps)→0.
    if (reload){
      loadLevel(levelIndex, reload);
    }
    if (loadProgress>50 && loadProgress<56){
      loadProgress = 56;
      return;
    }
    if (loadProgress>=56 && loadProgress<70){
      GameEngine.loadGroup(1);
      loadProgress = 70;
      return;
    }
    if (loadProgress>=70 && loadProgress<80){
      loadProgress = 80;
      return;
    }
    if (loadProgress>=80 && loadProgress<85){
      loadLevel(levelIndex, false);
      int h;
      // bottomBarHeight only grows, to mapRows-2 when that is larger; for 30 rows and a bar of 20
      // it becomes 28, leaving a viewHeight of 87.
      bottomBarHeight = (h = IsoMap.mapRows*1-2)<bottomBarHeight ? bottomBarHeight : h;
      viewHeight = DISPLAY_HEIGHT-bottomBarHeight-13;
      IsoMap.setViewSize(DISPLAY_WIDTH, viewHeight);
      IsoMap.setViewOffset(0, 13);
      IsoMap.resetView();
      IsoMap.setClampToMap(false);
      loadProgress = 85;
      return;
    }
    if (loadProgress>=85 && loadProgress<95){
      GameEngine.loadGroup(0);
      for (int i=0;i<unitCount;i++){
        // Every unit after the second reuses carModels[1].
        GameEngine.loadUnit(i>1 ? carModels[1] : carModels[i], 0);
      }
      loadProgress = 95;
      return;
    }
    if (loadProgress>=95 && loadProgress<100){
      int variant = aiPhase;
      // On gameType 2, attempt 0 stores the variant in GameEngine.saveData[382] and attempt -1 reads it
      // back, so repeated runs keep the same speed caps.
      if (gameType==2){
        if (levelIndex==-1){
          variant = GameEngine.saveData[382];
        }else if (levelIndex==0){
          GameEngine.saveData[382] = (byte)variant;
        }
      }
      if (variant==0){
        speedCaps[1] = 1560;
        speedCaps[2] = 2118;
        speedCaps[3] = 2005;
      }else if (variant==1){
        speedCaps[1] = 1560;
        speedCaps[2] = 2005;
        speedCaps[3] = 1778;
      }else{
        speedCaps[1] = 1647;
        speedCaps[2] = 1891;
        speedCaps[3] = 1674;
      }
      // Car stats are kept on gameType 2 after the first attempt and cleared in every other
      // case.
      if (gameType!=2 || gameType==2 && levelIndex==0){
        for (int i=0;i<unitCount;i++){
          totalPoints[i] = 0;
        }
      }
      loadProgress = 100;
      return;
    }
    if (loadProgress>=100){
      loadProgress = 0;
    }
    // Reached only when no band matched, which includes the final step that sets loadProgress to 0.
    System.gc();
  }

  /**
   * Frees groups 1 and 0 and the map and resets levelIndex; changeState calls this when moving to state
   * 16 from modes 2 or 10.
   */
  private static final void releaseResources(){
    GameEngine.unloadGroup(1);
    GameEngine.unloadGroup(0);
    IsoMap.unload();
    levelIndex = 0;
    System.gc();
  }

  /* returns null when the image cannot be read */
  private static final Image loadImage(int idx){
    // The path is "/" plus the entry from GameEngine.imageNames plus ".png"; an IOException is
    // dropped, so callers receive null and must check for it.
    Image image = null;
    try {
      image = Image.createImage(new StringBuffer().append("/").append(GameEngine.imageNames[idx]).append(".png").toString());
    } catch (IOException e){}
    return image;
  }

/*
 * Runs level setup and the menu, ranking and intro screens of a game drawn on a 128-pixel-wide
 * MIDP canvas. loadLevel loads a built-in level or a saved slot, turns raw cell values into map
 * entries through overlayTileFor, orders the cars and works out three fuel amounts from the track's
 * tile count before calling setupCars. The screens share cursor, levelIndex, repaintNeeded and the
 * layout values listTop, bottomMargin, listRowY and fontHeight. Each input handler picks a next state
 * and passes it to changeState. Lasting values live in GameEngine.saveData, whose layout
 * initSaveData builds, and every draw method needs graphics to hold a Graphics.
 */
    /**
     * Reset map objects first. Level and map data are reloaded only when restart is false, while
     * the car order and fuel amounts are always recomputed at the end.
     */
    private static final void loadLevel(byte level, boolean restart) {
        byte sortType;
        // On the first call, level, lap count and car order come from GameEngine.saveData instead of the
        // arguments.
        boolean firstLoad = levelIndex == -1;

        IsoMap.resetObjects();

        if (!restart) {
            // Levels 0 to 9 are built in. Higher values select saved slots through
            // findSlotIndex(level - 10), and recordBuffer is a 1024-byte work buffer that exists only
            // while loadSlot runs.
            if (level < 10) {
                if (firstLoad) {
                    levelIndex = GameEngine.saveData[380];
                    raceLaps = GameEngine.saveData[381];
                    carCount = 6;
                } else {
                    levelIndex = level;
                    // Stores the chosen lap count so the next first load can restore it from byte
                    // 381.
                    GameEngine.saveData[381] = (byte) raceLaps;
                }

                GameEngine.log(new StringBuffer().append("CARGANDO NIVEL: ").append(levelIndex).toString());
                IsoMap.loadSector(levelIndex);
                setPaletteColor(levelPalette[levelIndex]);

                GameEngine.log("NIVEL CARGADO!!");
            } else {
                // levelIndex keeps the level, so recordPlayerLap still finds the slot's record.
                recordBuffer = new byte[1024];
                loadSlot(findSlotIndex((byte) (level - 10)));
                recordBuffer = null;
            }

            // Cells must be converted and bounds and visited bits rebuilt before findStartCells
            // reads the map.
            placeOverlays();

            IsoMap.fitBounds(false);
            buildMinimap();
        }

        startCells = findStartCells();

        GameEngine.log(new StringBuffer().append("[loadLevel(").append(level).append(")] -> Numero de metas: ").append(startCells.length).toString());

        if (!restart) {
            // Sort type for sortIndices: 2 for gameType 0 and 3 otherwise, except 1 at
            // gameType 2 past its first level. For example, gameType 2 with levelIndex 3 gives
            // 1.
            if (!firstLoad) {
                if (gameType == 0) {
                    sortType = 2;
                } else {
                    sortType = 3;
                }

                if (gameType == 2 && levelIndex > 0) {
                    sortType = 1;
                }
            } else {
                // Restores the six per-car totalPoints from GameEngine.saveData bytes 383 to 388.
                for (int i = 0; i < MAX_UNITS; i++) {
                    totalPoints[i] = GameEngine.saveData[383 + i];
                }

                sortType = 1;
                unitCount = 6;
            }
        } else {
            if (gameType != 2 || levelIndex <= 0) {
                sortType = (byte) (gameType == 0 ? 2 : 3);
            } else {
                unitCount = carCount;
                sortType = 1;
            }

            GameEngine.log(new StringBuffer().append("loadLevel -> Reiniciando nivel, tipo de ordenacion: ").append(sortType).toString());
        }

        sortIndices(sortType);

        GameEngine.log(new StringBuffer().append("[loadLevel(").append(level).append(")] -> Orden de los coches: ").append(carSlots[0]).append(",").append(carSlots[1]).append(",").append(carSlots[2]).append(",").append(carSlots[3]).append(",").append(carSlots[4]).append(",").append(carSlots[5]).toString());

        if (unitCount > 0) {
            unitCount = 0;
        }

        if (!restart) {
            // A fresh random order is drawn at gameType 1 and on the first level of gameType
            // 2. A first load restores bytes 389 to 394, and any other case keeps the existing
            // order.
            if (gameType == 1 || (gameType == 2 && levelIndex == 0)) {
                shuffleCarModels(carCount);
            } else if (firstLoad) {
                for (int k = 0; k < MAX_UNITS; k++) {
                    carModels[k] = GameEngine.saveData[389 + k];
                }
            }
        }

        int numberOfTiles;

        // walkPath(false) counts the track tiles, and a negative result means the count failed and
        // is only logged.
        if ((numberOfTiles = walkPath(false)) < 0) {
            GameEngine.log("ERROR FATAL: La pista es erronea, no se han podido contar los tiles");
        }

        // Three fuel amounts scale with track length. For 40 tiles they are 40, 80 and 120; with
        // aiPhase 1 the minimum gains a quarter, giving 50, 100 and 150.
        minFuel = numberOfTiles;

        if (aiPhase == 1) {
            minFuel += numberOfTiles >> 2;
        }

        midFuel = minFuel << 1;
        maxFuel = minFuel * 3;

        GameEngine.log(new StringBuffer().append("[GASOLINA] -> Tiles: ").append(numberOfTiles).append(", MIN: ").append(minFuel).append(", MED: ").append(midFuel).append(", MAX: ").append(maxFuel).toString());

        setupCars(carSlots, startCells);

        pitUnit = -1;
        System.gc();
    }

    /**
     * Calls spawnUnit once per car with its rank, a tile entry, its index and tiles[1]. gridRow rises
     * after every odd j, so cars 0 and 1 share tiles[0], cars 2 and 3 share tiles[1], and so on.
     */
    private static final void setupCars(byte[] gridOrder, int[] tiles) {
        unitCount = 0;

        int gridRow = 0;
        for (int j = 0; j < carCount; j++) {
            spawnUnit(gridOrder[j], tiles[gridRow], j, tiles[1]);

            if ((j & 1) > 0) {
                gridRow++;
            }
        }

        // every opponent gets one of the three fuel amounts at random
        for (byte j = 1; j < carCount; j++) {
            int fuelPick;
            // Car 0 is skipped, so the player's fuel is never set here.
            if ((fuelPick = GameEngine.randomInt(0, 9) % 3) == 0) {
                fuel[j] = minFuel;
            } else if (fuelPick == 1) {
                fuel[j] = midFuel;
            } else if (fuelPick == 2) {
                fuel[j] = maxFuel;
            }
        }
    }

    /**
     * Slot 0 keeps the player's car. The second loop redraws slot i until it matches none of the
     * carCount slots, so carPool needs at least carCount entries or the loop never ends.
     */
    private static void shuffleCarModels(int carCount) {
        for (int i = 1; i < carCount; i++) {
            carModels[i] = (byte) GameEngine.randomInt(0, carPool.length - 1);
        }

        for (int i = 1; i < carCount; i++) {
            boolean duplicateFound = true;

            carModels[i] = (byte) GameEngine.randomInt(0, carPool.length - 1);

            // draw again until this car differs from all others
            while (duplicateFound) {
                duplicateFound = false;

                for (int j = 0; j < carCount; j++) {
                    if (i != j && carModels[i] == carModels[j]) {
                        carModels[i] = (byte) GameEngine.randomInt(0, carPool.length - 1);
                        duplicateFound = true;
                        break;
                    }
                }
            }
        }

        if (gameType == 2) {
            // Game type 2 saves all six slots to bytes 389 to 394 so a first load can restore
            // them.
            for (int i = 0; i < MAX_UNITS; i++) {
                GameEngine.saveData[389 + i] = carModels[i];
            }
        }
    }

    private static void placeOverlays() {
        // Total cell count across all layers. Each signed cell byte is shifted by 128 into 0 to
        // 255 before lookup.
        int totalCells = IsoMap.mapCols * IsoMap.mapRows * IsoMap.layerCount;

        for (int i = 0; i < totalCells; i++) {
            int overlayTile;
            // Cells whose shifted value has no glyph (result 253) stay unchanged. For example,
            // stored -115 becomes 13 and is written as glyph 68.
            if ((overlayTile = overlayTileFor(IsoMap.cellData[i] + 128)) != 253) {
                IsoMap.indexToCell(i);

                IsoMap.setOverlayTile(overlayTile, 0, IsoMap.cellX, IsoMap.cellY, IsoMap.cellZ);
            }
        }
    }

    /**
     * Maps a shifted cell value to a map entry, with 253 as the "no mapping" result that
     * placeOverlays skips.
     */
    private static final int overlayTileFor(int tileCode) {
        switch (tileCode) {
            case 0:
            case 13:
                return 68;
            case 14:
                return 69;
            case 18:
                return 70;
            case 19:
            case 32:
                return 76;
            case 23:
                return 63;
            case 24:
                return 64;
            case 27:
                return 65;
            case 28:
                return 66;
            case 31:
                return 67;
            case 33:
                return 77;
            case 37:
                return 13;
            case 50:
                return 32;
            case 54:
                return 71;
            case 55:
                return 73;
            case 58:
                return 72;
            case 59:
                return 74;
            case 62:
                return 75;
            default:
                return 253;
        }
    }

    /**
     * Fills record bytes 9 to 18 (the row label). The first five are copied from
     * GameEngine.textData[656..660] and the rest are padded with 32.
     */
    private static void writeLabelText(int offset) {
        for (int i = 0; i < 10; i++) {
            GameEngine.saveData[offset + 9 + i] = i <= 4 ? GameEngine.textData[656 + i] : 32;
        }
    }

    private static final void initSaveData() {
        // A save array longer than one byte counts as already loaded, so it is never rebuilt.
        if (GameEngine.saveData.length > 1) {
            return;
        }

        GameEngine.saveData = new byte[435];

        // Twenty 19-byte records fill bytes 0 to 379. Each has a status byte at 0 (0, positive or
        // negative chooses the menu icon), an int at 1, an int at 5 set to Integer.MAX_VALUE, and
        // the label at 9.
        for (int i = 0; i < 20; i++) {
            int offset = i * 19;
            GameEngine.saveData[offset] = 0;
            GameEngine.writeInt(-1, GameEngine.saveData, offset + 1);
            GameEngine.writeInt(Integer.MAX_VALUE, GameEngine.saveData, offset + 5);
            writeLabelText(offset);
        }

        // Byte 380 is the level index and byte 381 the lap count that loadLevel restores on its
        // first call.
        GameEngine.saveData[380] = 0;
        GameEngine.saveData[381] = 0;

        // Ten ints at bytes 395 to 434 start at Integer.MAX_VALUE.
        for (int i = 395; i < 435; i += 4) {
            GameEngine.writeInt(Integer.MAX_VALUE, GameEngine.saveData, i);
        }

        GameEngine.writeSaveData();

        byte[] marker = {-1};
        // After the write, each record's int at offset 1 is replaced in memory by a checksum of a
        // one-byte marker, so all twenty get the same value.
        for (int i = 0; i < 20; i++) {
            GameEngine.writeInt(GameEngine.checksum(-1, marker, marker.length), GameEngine.saveData, i * 19 + 1);
        }

        System.gc();
    }




    /**
     * Filled rounded box with an outline drawn in black, using a corner arc of 20.
     */
    private static final void drawPanel(int px, int py, int w, int h) {
        graphics.setColor(8421504);
        graphics.fillRoundRect(px, py, w, h, 20, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawRoundRect(px, py, w, h, 20, 20);
    }

    private static final void drawMenuFrame(byte screenId) {
        // Centres the background horizontally: the subtraction binds before the shift, so an image
        // 100 wide is drawn at x = 14. Anchor 20 is TOP | LEFT.
        graphics.drawImage(background, DISPLAY_WIDTH - background.getWidth() >> 1, 0, 20);

        // A title text is drawn for modes 0 to 11 except 2, so screenTitleIds needs twelve entries.
        if (screenId <= 11 && screenId != 2) {
            GameEngine.setTextStyle(0);
            GameEngine.drawText(4, titleY, screenTitleIds[screenId]);
        }

        drawSoftKeys(screenId);
    }

    private static final void drawSoftKeys(byte screenId) {
        // Chooses the text ids for the left and right ends of the bottom bar, where -1 hides that
        // side. The defaults are 7 (0 in screenId 12) on the left and 29 on the right.
        int leftTextId = screenId == 12 ? 0 : 7;
        int rightTextId = 29;
        switch (screenId) {
            case 3:
            case 8:
                leftTextId = -1;
                break;

            case 2:
            case 9:
            case 10:
            case 11:
                rightTextId = -1;
                break;

            case 7:
                rightTextId = 14;
                break;

            case 12:
                rightTextId = 4;
                break;
        }

        int barY = DISPLAY_HEIGHT - bottomMargin;

        GameEngine.setTextStyle(0);
        if (leftTextId != -1) {
            GameEngine.drawText(5, barY + 2, leftTextId);
        }

        if (rightTextId != -1) {
            // The right text is right-aligned with 5 pixels of margin.
            GameEngine.drawText(DISPLAY_WIDTH - GameEngine.textWidth(rightTextId) - 5, barY + 2, rightTextId);
        }
    }

    private static final void handleTrackListInput() {
        // Last selectable row. The level list holds ten built-in levels plus the placed saved
        // items, so 3 placed items give 12; slot lists always end at 19.
        byte limit = (byte) (cursor == 0 ? 10 + countValidSlots() - 1 : 19);

        if (GameEngine.isKeyPressed(1)) {
            // Keys 1 and 2 move the selection in the list. Inside the popup they toggle cursor
            // between 3 and 4, wrapping at either end.
            if (cursor >= 3) {
                if (--cursor < 3) {
                    cursor = 4;
                }
            } else if (levelIndex > 0) {
                levelIndex--;
            }

            repaintNeeded = true;
        } else if (GameEngine.isKeyPressed(2)) {
            if (cursor >= 3) {
                if (++cursor > 4) {
                    cursor = 3;
                }
            } else if (levelIndex < limit) {
                levelIndex++;
            }

            repaintNeeded = true;
        } else if (GameEngine.isKeyPressed(131088)) {
            switch (cursor) {
                case 0:
                    changeState((byte) 14);

                    return;

                case 1:
                    changeState((byte) 3);

                    return;

                case 2:
                    loadSlot(levelIndex);

                    setScreenState((byte) 0, (byte) -1);

                    return;

                case 3:
                    if (mode == 5) {
                        changeState((byte) 16);
                    } else if (mode == 3) {
                        setScreenState((byte) 0, (byte) -1);
                    }

                    return;

                // After deleting, cursor goes back to the list it came from: 0 or 1 for mode 5,
                // depending on editorScreen, otherwise 2.
                case 4:
                    deleteSlot(levelIndex);

                    if (mode == 5) {
                        cursor = editorScreen == 4 ? 0 : 1;
                    } else {
                        cursor = 2;
                    }
                    break;
            }
        } else if (GameEngine.isKeyPressed(262144)) {
            switch (cursor) {
                case 0:
                    if (gameType == 1) {
                        changeState((byte) 15);
                    } else {
                        changeState((byte) 6);
                    }

                    return;

                case 1:
                case 2:
                    // A slot with a non-zero status byte opens the popup. An empty one leaves the
                    // menu directly.
                    if (GameEngine.saveData[levelIndex * 19] != 0) {
                        cursor = 3;
                    } else if (mode == 5) {
                        changeState((byte) 16);
                    } else if (mode == 3) {
                        setScreenState((byte) 0, (byte) -1);
                    }

                    repaintNeeded = true;

                    return;

                case 3:
                case 4:
                    changeState((byte) 16);
                    break;
            }
        }
    }


    private static final void drawMenu() {
        if (!repaintNeeded) {
            return;
        }

        if (cursor >= 3) {
            // Popup sized to the widest entry plus one cell. Two entries with fontHeight 12 give
            // height 3·12 + 1·2 = 38. It is placed at the bottom right, above the bottom margin.
            int buttonWidth = GameEngine.measureList(slotPopupItems) + fontHeight;
            int buttonHeight = (slotPopupItems.length + 1) * fontHeight + (slotPopupItems.length - 1) * 2;

            int x = DISPLAY_WIDTH - buttonWidth;
            int y = DISPLAY_HEIGHT - bottomMargin - buttonHeight;

            graphics.setColor(1252391);
            graphics.fillRect(x, y, buttonWidth, buttonHeight);

            int rowY = y + (fontHeight >> 1);

            for (int i = 0; i < slotPopupItems.length; i++) {
                GameEngine.setTextStyle(i == cursor - 3 ? 1 : 0);
                GameEngine.drawText(x + (buttonWidth - GameEngine.textWidth(slotPopupItems[i]) >> 1), rowY + i * (fontHeight + 2), slotPopupItems[i]);
            }

            return;
        } else {
            int hudStyle = cursor == 0 ? 0 : 6;

            if (hudStyle == 6 && GameEngine.saveData[levelIndex * 19] != 0) {
                hudStyle = 7;
            }

            drawMenuFrame((byte) hudStyle);

            byte limit = (byte) (cursor == 0 ? 10 + countValidSlots() - 1 : 19);

            // Number of rows that fit between the top bar and the bottom bar.
            byte visibleRows = (byte) ((DISPLAY_HEIGHT - listTop - bottomMargin) / (fontHeight + 2));

            GameEngine.selectImage(2, 0);
            drawArgs[0] = 4;
            drawArgs[1] = drawArgs[2] = 0;

            int start;
            // The scroll window ends at the selected row. With 5 visible rows and levelIndex 7, it
            // runs from 3 to 7 and the upper arrow is drawn. The lower arrow appears only while
            // rows remain past the window.
            if ((start = levelIndex - visibleRows + 1) <= 0) {
                start = 0;
            } else {
                drawArgs[2] = IsoMap.SPRITE_FLIP_FLAG;

                GameEngine.drawSprite(108, listRowY + GameEngine.spriteHeight(drawArgs[0], drawArgs[1]), drawArgs);
                drawArgs[2] = 0;
            }

            int end;
            if ((end = start + visibleRows - 1) >= limit) {
                end = limit;
            } else {
                GameEngine.drawSprite(108, listRowY + (visibleRows - 1) * (fontHeight + 2), drawArgs);
            }

            GameEngine.setTextStyle(0);

            int highlightY = 0;
            byte[] label = new byte[10];

            int rowY = listRowY;

            // the selected row is drawn last, highlighted
            for (int i = start; i <= end; i++) {
                if (i == levelIndex) {
                    highlightY = rowY;
                } else if (cursor == 0) {
                    if (i < 10) {
                        GameEngine.drawText(38, rowY, levelNameIds[i]);
                        drawArgs[0] = 0;
                    } else {
                        byte slot = findSlotIndex((byte) (i - 10));

                        readSlotName(slot, label);
                        GameEngine.drawChars(label, 38, rowY, 0, label.length - 1);

                        // Icon from the record's status byte: 11 for 0, 2 for positive, 7 for
                        // negative. Built-in levels use icon 0.
                        if (GameEngine.saveData[slot * 19] == 0) {
                            drawArgs[0] = 11;
                        } else if (GameEngine.saveData[slot * 19] > 0) {
                            drawArgs[0] = 2;
                        } else {
                            drawArgs[0] = 7;
                        }
                    }
                } else {
                    readSlotName((byte) i, label);
                    GameEngine.drawChars(label, 38, rowY, 0, label.length - 1);

                    if (GameEngine.saveData[i * 19] == 0) {
                        drawArgs[0] = 11;
                    } else if (GameEngine.saveData[i * 19] > 0) {
                        drawArgs[0] = 2;
                    } else {
                        drawArgs[0] = 7;
                    }
                }

                if (i != levelIndex) {
                    GameEngine.drawSprite(20, rowY - 4, drawArgs);
                }

                rowY += fontHeight + 2;
            }

            GameEngine.setTextStyle(1);

            // The selected row is drawn again here in font 1 at the y remembered in highlightY, followed
            // by the cursor sprite 9 at x 4.
            if (cursor == 0) {
                if (levelIndex < 10) {
                    GameEngine.drawText(38, highlightY, levelNameIds[levelIndex]);
                    drawArgs[0] = 0;
                } else {
                    byte slot = findSlotIndex((byte) (levelIndex - 10));
                    readSlotName(slot, label);
                    GameEngine.drawChars(label, 38, highlightY, 0, label.length - 1);

                    if (GameEngine.saveData[slot * 19] == 0) {
                        drawArgs[0] = 11;
                    } else if (GameEngine.saveData[slot * 19] > 0) {
                        drawArgs[0] = 2;
                    } else {
                        drawArgs[0] = 7;
                    }
                }
            } else {
                readSlotName(levelIndex, label);
                GameEngine.drawChars(label, 38, highlightY, 0, label.length - 1);

                if (GameEngine.saveData[levelIndex * 19] == 0) {
                    drawArgs[0] = 11;
                } else if (GameEngine.saveData[levelIndex * 19] > 0) {
                    drawArgs[0] = 2;
                } else {
                    drawArgs[0] = 7;
                }
            }

            GameEngine.drawSprite(20, highlightY - 4, drawArgs);

            drawArgs[0] = 9;
            GameEngine.drawSprite(4, highlightY, drawArgs);
        }

        repaintNeeded = false;
    }

    private static final void handleListInput(int listId) {
        int[] listItems;
        // Lists with no item array (modes 4 and 5) use unitCount as their length, and the lap list
        // (listId 6) uses raceLaps.
        int length = (listItems = getMenuItems(listId)) != null ? listItems.length : unitCount;

        if (listId == 6) {
            length = raceLaps;
        }

        int rowsPerPage = (DISPLAY_HEIGHT - listTop - bottomMargin) / (fontHeight + 2);

        byte targetState = -1;

        // Option lists (modes below 4) move one row at a time, while ranking lists jump a page of
        // rowsPerPage rows. With rowsPerPage 5 and cursor 7, key 1 sets cursor to 4, the last row of page 0.
        int page = cursor / rowsPerPage;
        int lastPage = length / rowsPerPage + (length % rowsPerPage > 0 ? 1 : 0) - 1;

        if (GameEngine.isKeyPressed(1)) {
            if (listId < 4) {
                if (cursor > 0) {
                    cursor--;
                }
            } else if (page > 0) {
                cursor = (--page + 1) * rowsPerPage - 1;
            }

            return;
        } else if (GameEngine.isKeyPressed(2)) {
            if (listId < 4) {
                if (cursor < listItems.length - 1) {
                    cursor++;
                }
            } else if (page < lastPage) {
                cursor = (++page + 1) * rowsPerPage - 1;
            }

            return;
        } else if (GameEngine.isKeyPressed(131088)) {
            if (listId == 2) {
                return;
            } else if (listId == 0) {
                carModels[0] = carPool[cursor];
            } else if (listId == 1) {
                carCount = (byte) carCountOptions[cursor];
            } else if (listId == 3) {
                // Picking a lap count clears that many playerLapTimes entries, so lapCountOptions values must
                // not exceed playerLapTimes.length.
                raceLaps = lapCountOptions[cursor];

                for (int i = 0; i < raceLaps; i++) {
                    playerLapTimes[i] = 0;
                }
            }

            // The next state depends on the list and the gameType. targetState stays -1 when no state
            // change is needed.
            if (listId == 0) {
                if (gameType == 1) {
                    targetState = 15;
                } else if (gameType != 2) {
                    cursor = 0;
                    targetState = 5;
                } else {
                    targetState = 14;
                }
            } else if (listId == 1) {
                if (gameType == 1) {
                    cursor = 0;
                    targetState = 5;
                } else {
                    targetState = 14;
                }
            } else if (listId == 3) {
                targetState = 13;
            }
        } else if (GameEngine.isKeyPressed(262144)) {
            if (listId == 0) {
                targetState = 9;
            } else if (listId == 1) {
                targetState = 6;
            } else if (listId == 3) {
                if (gameType != 2) {
                    cursor = 0;
                    targetState = 5;
                } else if (gameType == 1) {
                    targetState = 15;
                } else {
                    targetState = 6;
                }
            }
        }

        if (targetState != -1) {
            changeState(targetState);
        }
    }

    /**
     * Returns null for the ranking lists (4 and 5) and for unknown states. Callers then fall back
     * to unitCount.
     */
    private static final int[] getMenuItems(int listId) {
        int[] items = null;

        switch (listId) {
            case 0:
                items = carChoiceItems;
                break;

            case 5:
                break;

            case 4:
                break;

            case 3:
                items = lapCountOptions;
                break;

            case 1:
                items = carCountOptions;
                break;

            case 6:
                items = playerLapTimes;
                break;
        }

        return items;
    }

    private static final void drawListItems(int listId) {
        int visibleRows = (DISPLAY_HEIGHT - listTop - bottomMargin) / (fontHeight + 2);

        int hudStyle = 0;
        // Turns the list listId into the HUD listId passed to drawMenuFrame, which selects the title and
        // bottom-bar texts.
        switch (listId) {
            case 4:
                hudStyle = 9;
                break;

            case 5:
                hudStyle = 10;
                break;

            case 6:
                hudStyle = 11;
                break;

            case 3:
                hudStyle = 4;
                break;

            case 1:
                hudStyle = 5;
                break;

            case 0:
                hudStyle = 1;
                break;
        }

        int columnX;
        int[] listItems;
        int lastIndex = ((listItems = getMenuItems(listId)) == null ? unitCount : listItems.length) - 1;

        if (listId == 6) {
            lastIndex = raceLaps - 1;
        }

        drawMenuFrame((byte) hudStyle);

        GameEngine.selectImage(2, 0);
        drawArgs[0] = 4;
        drawArgs[1] = 0;
        drawArgs[2] = 0;

        int start;
        // Same scrolling window as drawMenu, but ending at the cursor and capped at lastIndex, the last
        // index.
        if ((start = cursor - visibleRows + 1) <= 0) {
            start = 0;
        } else {
            drawArgs[2] = IsoMap.SPRITE_FLIP_FLAG;

            GameEngine.drawSprite(108, listRowY + GameEngine.spriteHeight(drawArgs[0], drawArgs[1]), drawArgs);
            drawArgs[2] = 0;
        }

        int end;
        if ((end = start + visibleRows - 1) >= lastIndex) {
            end = lastIndex;
        } else {
            GameEngine.drawSprite(108, listRowY + (visibleRows - 1) * (fontHeight + 2), drawArgs);
        }

        // Row drawn in font 1: the cursor row in option lists. Ranking lists instead mark the row
        // whose car is 0 when gameType is not 0.
        int highlightRow = listId < 4 ? cursor : -1;

        if (listId < 4) {
            GameEngine.selectImage(2, 0);
            drawArgs[0] = listId <= 1 ? 6 : 0;
            drawArgs[1] = 0;
            drawArgs[2] = 0;
        }

        columnX = 38;
        int highlightY = 0;
        int rowY = listRowY;
        int minValue = playerLapTimes[0];

        // highlight the smallest entry
        if (gameType == 0 && MapRenderer.mode == 10) {
            highlightRow = 0;
            for (int i = 0; i < playerLapTimes.length; i++) {
                if (playerLapTimes[i] < minValue) {
                    minValue = playerLapTimes[i];
                    highlightRow = i;
                }
            }
        }

        for (int i = start; i <= end; i++) {
            if (listId < 4) {
                GameEngine.drawSprite(20, rowY - 4, drawArgs);
            }

            // Only checked for rows inside the window, so the mark follows the first matching
            // visible row from the top.
            if (gameType != 0 && listId >= 4 && listId < 6 && carSlots[i] == 0) {
                highlightRow = i;
            }

            if (i == highlightRow) {
                highlightY = rowY;
                GameEngine.setTextStyle(1);
            } else {
                GameEngine.setTextStyle(0);
            }

            // ranking lists are numbered
            if (listId >= 4) {
                GameEngine.drawString(19, rowY, String.valueOf(i + 1), 20);
                // Names start after the number column, at 19 + digitWidth + 10.
                columnX = 19 + (digitWidth + 10);
            }

            switch (listId) {
                case 1:
                    GameEngine.drawString(38, rowY, String.valueOf(listItems[i]), 20);
                    break;

                case 0:
                    GameEngine.drawText(38, rowY, listItems[i]);
                    break;

                case 5:
                case 4:
                    // Rank row to car slot to chosen car to label. Mode 5 also shows that car's
                    // accumulator after the width of text 886.
                    GameEngine.drawText(columnX, rowY, carLabelIds[carModels[carSlots[i]]]);

                    if (listId == 5) {
                        columnX += 10 + GameEngine.textWidth(886);
                        GameEngine.drawString(columnX, rowY, String.valueOf(totalPoints[carSlots[i]]), 20);
                    }
                    break;

                case 6:
                    drawTime(listItems[i], columnX, rowY);
                    break;

                case 3:
                    GameEngine.drawString(38, rowY, String.valueOf(listItems[i]), 20);
                    break;
            }

            rowY += fontHeight + 2;
        }

        // The cursor sprite is drawn only for option lists. highlightY keeps the y of the highlighted row.
        if (listId < 4) {
            drawArgs[0] = 9;
            GameEngine.drawSprite(4, highlightY, drawArgs);
        }
    }

    private static void loadBackground(int index) {
        // The old image is released before the next one is loaded, so both are not held at once.
        background = null;
        background = loadImage(index);
    }

    private static final void updateIntro() {
        // At step 3 the intro waits for a sound choice. Key 15 toggles sound, 131072 turns it on,
        // 262144 turns it off and 16 keeps it; the last three move to state 16.
        if (modeStep == 3) {
            if (GameEngine.isKeyPressed(15)) {
                introNeedsDraw = true;
                GameEngine.soundOn = !GameEngine.soundOn;
            } else if (GameEngine.isKeyPressed(131072)) {
                GameEngine.soundOn = true;
                changeState((byte) 16);
            } else if (GameEngine.isKeyPressed(262144)) {
                GameEngine.soundOn = false;
                changeState((byte) 16);
            } else if (GameEngine.isKeyPressed(16)) {
                changeState((byte) 16);
            }
        } else {
            animationTick++;
            // A step advances after 45 ticks, or on any key except on the first screen. Since step
            // 2 is skipped, the order is 0, 1, 3.
            if (animationTick > 45 || (GameEngine.anyKeyPressed() && modeStep != 0)) {
                modeStep++;

                if (modeStep == 2) {
                    modeStep++;
                }

                introNeedsDraw = true;

                if (modeStep < 3) {
                    loadBackground(modeStep);
                    animationTick = 0;
                } else {
                    // At step 3, mode 17 stops the engine loop; otherwise background 3 is shown
                    // and the sound choice is awaited.
                    if (mode == 17) {
                        GameEngine.running = false;
                        return;
                    } else {
                        GameEngine.log(new StringBuffer().append("gameState: ").append(mode).toString());
                        GameEngine.log(new StringBuffer().append("introState: ").append(modeStep).toString());
                        loadBackground(3);
                    }
                }
            }
        }
    }


/*
 * Draws the title screen, a loading bar and the main and pop-up menus, and turns menu selections
 * into state changes through changeState. It also runs the per-tick simulation of up to six units
 * placed on track cells through IsoMap: steering along routes, turning collisions into a
 * bounce state, counting down recovery timers and writing lap records to GameEngine.saveData. All
 * state is in static fields shared by these methods. initTables must run before spawnUnit, which
 * fills the per-unit arrays in slot order, and updateUnits then reads slots 0 to unitCount-1 each
 * tick, with slot 0 always treated as the player.
 */
/*
 * Game-state module: title and loading screens, main and pop-up menus,
 * and the per-tick update of the units on the track.
 */
    private static final int DISPLAY_WIDTH = 128;
    private static final int DISPLAY_HEIGHT = 128;
    /**
     * Length of every per-unit array allocated in initTables, and so the most units spawnUnit can
     * place.
     */
    private static final int MAX_UNITS = 6;
    /**
     * Marks a menuItems entry that the main menu skips when drawing and scrolling.
     */
    private static final int HIDDEN_ITEM = -1;
    /**
     * Amount updateBounce takes from a unit's cooldown each tick while it is bouncing.
     */
    private static final int BOUNCE_SLOWDOWN = 139;
    /**
     * Least cooldown given to a unit on collision; updateBounce first takes BOUNCE_SLOWDOWN, so the first bounce step is 977 >> 8 = 3, and
     * updateBounce then needs nine ticks (977, 838, 699, 560, 421, 282, 143, 4, then below zero)
     * before the unit stops.
     */
    private static final int MIN_BUMP_SPEED = 1116;
    /**
     * Progress values up to 50 form one run of the loading sequence, and values 51 to 100 form a
     * second run offset by 50.
     */
    private static final int LOAD_RUN_LENGTH = 50;

    /**
     * Heading 0 to 3 per car, turned by applyTileEffect and read by nearly every other method.
     */
    private static byte[] headings;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] lapTimes;
    private static int[] totalTimes;
    private static byte[] stateTimers;
    private static byte[] bumpDirs;

    /**
     * Draws the title screen once each time introNeedsDraw is set, then clears the flag so later calls do
     * nothing. The shift binds after the subtraction, so an image 100 pixels wide gives x = (128 -
     * 100) / 2 = 14.
     */
    private static final void drawIntro() {
        if (!introNeedsDraw) {
            return;
        }

        introNeedsDraw = false;

        int centeredX = DISPLAY_WIDTH - background.getWidth() >> 1;
        int imageY = DISPLAY_HEIGHT - background.getHeight() >> 1;

        // modeStep 3 and 1 override the mode-based fill colour.
        int bgColor = mode == 0 ? 4154519 : 16777215;
        if (modeStep == 3) {
            bgColor = 0;
        } else if (modeStep == 1) {
            bgColor = 1252391;
        }

        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

        // Each one-row clip paints the image's top pixel row at screen row y, so that row is
        // stretched over the full height before the image itself is drawn.
        if (modeStep == 1) {
            for (int y = 0; y < DISPLAY_HEIGHT; ++y) {
                graphics.setClip(0, y, DISPLAY_WIDTH, 1);
                graphics.drawImage(background, centeredX, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (modeStep == 3) {
            imageY = 0;
        } else if (modeStep == 1) {
            imageY = 39;
            // Limits the final draw to a 50-row band starting at row 39.
            graphics.setClip(centeredX, imageY, DISPLAY_WIDTH, 50);
        }

        graphics.drawImage(background, centeredX, imageY, Graphics.TOP | Graphics.LEFT);

        if (modeStep == 3) {
            graphics.setColor(0, 0, 0);
            // With fontHeight 8 the black strip is 10 + 16 = 26 pixels high, starting at row 102.
            graphics.fillRect(0, DISPLAY_HEIGHT - 10 - (fontHeight << 1), DISPLAY_WIDTH, 10 + (fontHeight << 1));

            GameEngine.setTextStyle(0);
            GameEngine.drawText((DISPLAY_WIDTH - GameEngine.textWidth(927) >> 1), DISPLAY_HEIGHT - 8 - (fontHeight << 1), 927);

            // The two option labels swap styles 1 and 0 according to soundOn, so one of them
            // always shows as selected.
            GameEngine.setTextStyle((byte) (GameEngine.soundOn ? 1 : 0));
            GameEngine.drawText(5, DISPLAY_HEIGHT - 10 - fontHeight, 943);

            GameEngine.setTextStyle((byte) (GameEngine.soundOn ? 0 : 1));
            GameEngine.drawText(DISPLAY_WIDTH - 5 - GameEngine.textWidth(947), DISPLAY_HEIGHT - 10 - fontHeight, 947);
        }
    }

    /**
     * Advances the loading sequence to the next stage boundary (5, 15, 25, 40, 50) and keeps it in
     * the same run. For example 3 becomes 5, 7 plays sound 2 and becomes 15, 57 becomes 65, and 50
     * or 100 ends the run at 0. A value of exactly 0 matches no branch and stays 0.
     */
    private static final void advanceProgressBar() {
        int progress = loadProgress;
        int firstRun = 1;
        // values above 50 run the same phases shifted by 50
        if (loadProgress > LOAD_RUN_LENGTH) {
            progress = loadProgress - LOAD_RUN_LENGTH;
            firstRun = 0;
        }
        if (((progress > 0) && (progress < 5))) {
            loadProgress = (byte) (5 + ((firstRun == 0) ? LOAD_RUN_LENGTH : 0));
        } else if (((progress >= 5) && (progress < 15))) {
            GameEngine.playSound(2);
            loadProgress = (byte) (15 + ((firstRun == 0) ? LOAD_RUN_LENGTH : 0));
        } else if (((progress >= 15) && (progress < 25))) {
            loadProgress = (byte) (25 + ((firstRun == 0) ? LOAD_RUN_LENGTH : 0));
        } else if (((progress >= 25) && (progress < 40))) {
            loadProgress = (byte) (40 + ((firstRun == 0) ? LOAD_RUN_LENGTH : 0));
        } else if (((progress >= 40) && (progress < LOAD_RUN_LENGTH))) {
            loadProgress = (byte) (LOAD_RUN_LENGTH + ((firstRun == 0) ? LOAD_RUN_LENGTH : 0));
        } else if ((progress >= LOAD_RUN_LENGTH)) {
            loadProgress = 0;
            // Asks for garbage collection once the sequence ends.
            System.gc();
        }
    }

    /**
     * Draws the loading panel with its 50-pixel bar. The background is repainted only on the first
     * step of a run: mode 6 at 1, or mode 7 at 60 while levelIndex is -1.
     */
    private static final void drawProgressBar() {
        if (
                ((mode == 6) && loadProgress == 1)
                || ((mode == 7) && loadProgress == 60 && levelIndex == -1)
        ) {
            graphics.setColor(1252391);
            graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
            graphics.drawImage(background, (DISPLAY_WIDTH - background.getWidth() >> 1), 0, (Graphics.TOP | Graphics.LEFT));
        }
        int textWidth = GameEngine.textWidth(253);
        // The panel is at least 50 pixels wide so the bar always fits under the label.
        int contentWidth = textWidth < 50 ? 50 : textWidth;
        int panelWidth = contentWidth + (fontHeight << 1);
        int panelHeight = (fontHeight << 2) + 4;
        int panelX = DISPLAY_WIDTH - panelWidth >> 1;
        int panelY = DISPLAY_HEIGHT - panelHeight >> 1;

        int barWidth = 50;

        int filledWidth = loadProgress;
        // Brings the offset run back to 1..50, so loadProgress 65 fills 15 pixels.
        if (filledWidth >= 51) {
            filledWidth = filledWidth - LOAD_RUN_LENGTH;
        }

        drawPanel(panelX, panelY, panelWidth, panelHeight);

        int textX = panelX + fontHeight;
        int textY = panelY + fontHeight;

        GameEngine.setTextStyle(0);
        GameEngine.drawText(textX, textY, 253);

        int progressBarY = textY + (fontHeight + 4);

        int borderColor = 0xffffff;
        int bgColor = 0x2d484a;
        int fillColor = 0x66a1a5;

        //borde
        graphics.setColor(borderColor);
        // The bar starts at x 39 and is 50 wide, leaving 39 pixels on each side; the two frames
        // surround it at one and two pixels out.
        graphics.drawRect(37, progressBarY - 2, 53, fontHeight + 3);
        graphics.drawRect(38, progressBarY - 1, 51, fontHeight + 1);

        //bg
        graphics.setColor(bgColor);
        graphics.fillRect(39, progressBarY, barWidth, fontHeight);

        //fill
        graphics.setColor(fillColor);
        graphics.fillRect(39, progressBarY, filledWidth, fontHeight);
    }

    /**
     * Handles main menu keys. cursorOffset bounces between -3 and 3: with step 1 it rises to 3,
     * reverses, then falls to -3. While cursor is 0 and GameEngine.saveData[380] is 0, key 1 jumps to the
     * last item and key 2 moves to item 1. Key 16 confirms the current item.
     */
    private static final void handleMainMenuInput() {
        cursorOffset += cursorStep;
        if ((Math.abs(cursorOffset) > 2)) {
            cursorStep = -cursorStep;
        }

        if (cursor == 0 && GameEngine.saveData[380] == 0) {
            if (GameEngine.isKeyPressed(1)) {
                cursor = (byte) (menuItems.length - 1);
            } else if (GameEngine.isKeyPressed(2)) {
                cursor++;
            }
        }

        if (GameEngine.isKeyPressed(16)) {
            switch (cursor) {
                case 0:
                    gameType = 2;
                    levelIndex = -1;
                    changeState((byte) 13);
                    break;

                case 1:
                    changeState((byte) 9);
                    break;

                case 2:
                    changeState((byte) 5);
                    break;

                case 3:
                    // repaintNeeded makes drawMainMenu repaint, so drawMenuItem shows the new
                    // sound label.
                    GameEngine.soundOn = !GameEngine.soundOn;
                    if (!GameEngine.soundOn) {
                        GameEngine.stopMusic();
                    } else {
                        GameEngine.playMusic(0);
                    }
                    repaintNeeded = true;
                    break;

                case 4:
                    // Cycles between 1 and 2; from 0 the first press gives 1.
                    aiPhase++;
                    if (aiPhase > 2) {
                        aiPhase = 1;
                    }
                    repaintNeeded = true;
                    break;

                case 5:
                    changeState((byte) 11);
                    break;

                case 6:
                    changeState((byte) 18);
                    break;

                case 7:
                    confirmMode = 17;
                    changeState((byte) 21);
                    break;

            }
        } else {

            // secret key sequence unlocks the extra option
            if (!cheatUnlocked) {
                // A key matching cheatCodeKeys[cheatCodeIndex] advances the sequence and any other key restarts
                // it; after six matches in a row cheatUnlocked turns on and checking stops.
                if (GameEngine.anyKeyPressed()) {
                    if (GameEngine.isKeyPressed(cheatCodeKeys[cheatCodeIndex])) {
                        cheatCodeIndex++;
                        if (cheatCodeIndex == 6) {
                            cheatUnlocked = true;
                        }
                    } else {
                        cheatCodeIndex = 0;
                    }
                }
            }

        }

    }

    /**
     * Paints the main menu when repaintNeeded is set, showing a window of three items. With fontHeight
     * 8 and menuTop 52 the list is 3 * 8 + 4 = 28 pixels high and starts at y = 52 + (76 - 28) / 2
     * = 76.
     */
    private static void drawMenuList() {
        if (!repaintNeeded) {
            return;
        }

        graphics.setColor(1252391);
        graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        graphics.drawImage(background, (DISPLAY_WIDTH - background.getWidth() >> 1), 0, (Graphics.TOP | Graphics.LEFT));

        int nVisibleItems = 3;
        int menuHeight = nVisibleItems * fontHeight + (nVisibleItems - 1) * 2;
        int y = menuTop + ((DISPLAY_HEIGHT - menuTop) - menuHeight >> 1);

        GameEngine.selectImage(2, 0);
        int startItem = 0;
        int endItem = 0;

        drawArgs[0] = 4;
        drawArgs[1] = 0;
        drawArgs[2] = 0;

        // Scrolling keeps the cursor as the last visible row; for cursor 4 the window is items 2
        // to 4.
        startItem = cursor - nVisibleItems + 1;

        // The up icon is drawn only when real items lie above the window; if the only one above is
        // a HIDDEN_ITEM entry at index 0, the list starts at 1 instead.
        if (startItem > 0 && !(startItem == 1 && menuItems[0] == HIDDEN_ITEM)) {
            drawArgs[2] = IsoMap.SPRITE_FLIP_FLAG;
            GameEngine.drawSprite(56, y - (fontHeight >> 1), drawArgs);
            drawArgs[2] = 0;
        } else {
            startItem = (menuItems[0] != HIDDEN_ITEM) ? 0 : 1;
        }

        endItem = startItem + nVisibleItems - 1;
        // The down icon is drawn only when items remain below the window.
        if (endItem >= menuItems.length - 1) {
            endItem = (byte) (menuItems.length - 1);
        } else {
            GameEngine.drawSprite(56, y + menuHeight + (fontHeight >> 1), drawArgs);
        }

        GameEngine.selectImage(2, 0);
        for (int i = startItem; i <= endItem; i++) {
            if (menuItems[i] == HIDDEN_ITEM) {
                continue;
            }

            if (i == cursor) {
                GameEngine.setTextStyle(1);
            } else {
                GameEngine.setTextStyle(0);
            }

            drawMenuItem(i, y);
            y += fontHeight + 2;
        }

        if (cheatUnlocked) {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(96, 96, 32, 32);
        }

    }

    /**
     * Draws one main menu label centred and returns its total width. Items 3 and 4 get a second
     * text after the label that shows the current sound or aiPhase setting. With a 40-pixel label,
     * a 20-pixel value and index 3, width becomes 65, the label is drawn at x 32 and the value at
     * 32 + 65 - 20 = 77, five pixels after the label.
     */
    private static int drawMenuItem(int index, int y) {
        int width = GameEngine.textWidth(menuItems[index]);

        int spareWidth = DISPLAY_WIDTH - width;
        int valueTextId = -1;

        if (index == 3) {
            valueTextId = GameEngine.soundOn ? 943 : 947;
            width += 5;
        } else if (index == 4) {
            valueTextId = aiPhase == 1 ? 277 : 282;
            width += 1;
        }

        if (valueTextId >= 0) {
            int valueWidth = GameEngine.textWidth(valueTextId);
            width += valueWidth;

            spareWidth = (DISPLAY_WIDTH - width + 1);
            GameEngine.drawText((spareWidth >> 1) + width - valueWidth, y, valueTextId);
        }

        GameEngine.drawText(spareWidth >> 1, y, menuItems[index]);
        return width;
    }

    /**
     * Moves the cursor by one with wrap-around at both ends and marks the menu for repainting. The
     * given array sets the wrap length.
     */
    private static void moveSelection(int[] listItems) {
        if (GameEngine.isKeyPressed(1)) {
            cursor--;
            if (cursor < 0) {
                cursor = (byte) (listItems.length - 1);
            }
            repaintNeeded = true;

        } else if (GameEngine.isKeyPressed(2)) {
            cursor++;
            if (cursor >= listItems.length) {
                cursor = 0;
            }
            repaintNeeded = true;
        }
    }

    /**
     * Draws a centred pop-up panel sized to its items and clears repaintNeeded. With three items and
     * fontHeight 8 it is 5 * 8 + 6 = 46 high, placed at y 41. Rows keep their index spacing, so a -1
     * entry leaves a gap. The selected item is drawn last in style 2.
     */
    private static void drawMenuPanel(int[] listItems) {
        if (!repaintNeeded) {
            return;
        }

        int panelWidth = GameEngine.measureList(listItems) + fontHeight * 2;
        int panelHeight = (listItems.length + 2) * fontHeight + listItems.length * 2;
        int panelX = (DISPLAY_WIDTH - panelWidth) >> 1;
        int panelY = (DISPLAY_HEIGHT - panelHeight) >> 1;

        drawPanel(panelX, panelY, panelWidth, panelHeight);

        GameEngine.setTextStyle(0);

        int menuY = panelY + fontHeight;

        for (int i = 0; i < listItems.length; i++) {
            if (i == cursor) {
                continue;
            }

            if (listItems[i] == HIDDEN_ITEM) {
                continue;
            }

            GameEngine.drawText((DISPLAY_WIDTH - GameEngine.textWidth(listItems[i])) >> 1, menuY + ((fontHeight + 2) * i), listItems[i]);
        }

        GameEngine.setTextStyle(2);
        GameEngine.drawText((DISPLAY_WIDTH - GameEngine.textWidth(listItems[cursor])) >> 1, menuY + ((fontHeight + 2) * cursor), listItems[cursor]);

        repaintNeeded = false;
    }

    /**
     * Feeds the frame's input mask to advanceCombo on every call and only then checks the confirm
     * key mask, so the combo keeps seeing input even when nothing is selected.
     */
    private static void handlePauseMenuInput() {
        int keysFired = GameEngine.inputMask();
        advanceCombo(keysFired);

        if (GameEngine.isKeyPressed(393232)) {
            switch (cursor) {
                case 0:
                    changeState((byte) 4);
                    break;
                case 1:
                    // confirmMode records which entry led into state 21.
                    confirmMode = 13;
                    changeState((byte) 21);
                    break;
                case 2:
                    confirmMode = 16;
                    changeState((byte) 21);
                    break;
            }
        }
    }

    /**
     * Allocates every per-unit array and sets unitCount to 0, so it must run before any spawnUnit
     * call.
     */
    private static final void initTables() {
        unitCount = 0;

        headings = new byte[MAX_UNITS];
        routeIds = new byte[MAX_UNITS];
        lanes = new byte[MAX_UNITS];
        segmentIndexes = new byte[MAX_UNITS];
        segmentProgress = new byte[MAX_UNITS];
        segmentLengths = new byte[MAX_UNITS];
        unitX = new int[MAX_UNITS];
        unitY = new int[MAX_UNITS];
        unitZ = new int[MAX_UNITS];
        unitTiles = new int[MAX_UNITS];
        objectIds = new int[MAX_UNITS];
        wantsLaneChange = new boolean[MAX_UNITS];
        wantsPit = new boolean[MAX_UNITS];
        fuel = new int[MAX_UNITS];
        speeds = new int[MAX_UNITS];
        aiModes = new byte[MAX_UNITS];
        unitStates = new byte[MAX_UNITS];
        stateTimers = new byte[MAX_UNITS];
        bumpDirs = new byte[MAX_UNITS];
        cellsDriven = new int[MAX_UNITS];
        lapsDone = new byte[MAX_UNITS];
        prevX = new int[MAX_UNITS];
        prevY = new int[MAX_UNITS];
        lapTimes = new int[MAX_UNITS];
        totalTimes = new int[MAX_UNITS];
        carSlots = new byte[MAX_UNITS];
        playerLapTimes = new int[12];
        for (int i = 0; i < playerLapTimes.length; i++) {
            playerLapTimes[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < MAX_UNITS; i++) {
            // -1 marks a slot that holds no unit yet.
            routeIds[i] = -1;
        }
        // scale the hit-box offsets by 35717 / 65536
        int scale = 35717;
        for (int i = 0; i < hitboxOffsets.length; i++) {
            // The arithmetic shift rounds down, so 40 becomes 21 and -40 becomes -22. The scaling
            // changes hitboxOffsets in place, so each further call scales it again.
            hitboxOffsets[i] = (byte) (hitboxOffsets[i] * scale >> 16);
        }
    }

    /**
     * Places a unit on the given track cell and resets all its per-unit state. Loops run over
     * slots 0 to unitCount-1, so units must be spawned in slot order starting at 0.
     */
    private static final void spawnUnit(byte unit, int cellIndex, int gridPosition, int tileIndex) {
        IsoMap.indexToCell(cellIndex);
        IsoMap.cellToPixel(IsoMap.cellX, IsoMap.cellY, IsoMap.cellZ);

        unitX[unit] = IsoMap.cellX;
        unitY[unit] = IsoMap.cellY;
        // One level above the cell so the object stands on top of it.
        unitZ[unit] = IsoMap.cellZ + 1;
        // Adding 128 turns the signed cell byte into an index from 0 to 255.
        unitTiles[unit] = IsoMap.cellData[cellIndex] + 128;
        headings[unit] = tileHeading(IsoMap.cellData[tileIndex] + 128);
        lanes[unit] = (byte) (gridPosition & 1);
        segmentIndexes[unit] = 0;
        routeIds[unit] = routeForTile(unitTiles[unit]);
        loadRoute(unit);
        segmentLengths[unit] = segmentLength(unit);
        // Units start halfway along their current route segment.
        segmentProgress[unit] = (byte) (segmentLengths[unit] / 2);
        objectIds[unit] = IsoMap.addObject(78, unitX[unit], unitY[unit], unitZ[unit]);

        // Only slots 0 and 1 use their own carModels entry; every later slot uses the same frame as
        // slot 1.
        IsoMap.setObjectVariant(objectIds[unit], unit > 1 ? carModels[1] : carModels[unit]);
        IsoMap.setObjectVisible(objectIds[unit], true);

        if (unit == 0) {
            IsoMap.centerOnObject(objectIds[unit]);
        }

        updateSprite(unit);

        setFrameCode(computeAnimFrame(unit), unit);

        unitStates[unit] = 0;

        cellsDriven[unit] = 0;
        // A gridPosition above 1 starts the unit at -1, so its first crossing of the lap line only
        // brings the count to 0.
        lapsDone[unit] = (byte) (gridPosition <= 1 ? 0 : -1);

        lapTimes[unit] = 0;

        totalTimes[unit] = 0;

        speeds[unit] = 0;
        // The player gets mode 0 and other units a random mode from GameEngine.randomInt(1, 3).
        aiModes[unit] = unit == 0 ? 0 : (byte) GameEngine.randomInt(1, 3);
        wantsLaneChange[unit] = false;
        wantsPit[unit] = false;

        unitCount++;
    }

    /**
     * Runs one simulation step for all units; when racing is false only motion and state timers
     * run, without timing, collisions, laps or filling. Stages run in order: move each unit by its
     * state, resolve collisions, count down stunned (3) and recovering (2) units, count laps, then
     * let the active unit fill. prevX and prevY are taken before moving so lap counting can tell
     * which units moved.
     */
    private static void updateUnits(boolean racing) {
        int i;
        int othersIndex;
        for (i = 0; i < unitCount; i++) {
            if (racing) {
                lapTimes[i]++;
                totalTimes[i]++;
            }

            prevX[i] = unitX[i];
            prevY[i] = unitY[i];

            switch (unitStates[i]) {
                case 1:
                    updateBounce(i);
                    break;

                case 3:
                    break;

                default:
                    steerUnit((byte) i, true);
                    break;
            }
        }

        if (racing) {
            for (i = 0; i < unitCount; i++) {
                if (unitStates[i] != 0) {
                    continue;
                }
                byte heading = headings[i];
                // Flips the lowest bit of the heading, so 0 becomes 1 and 3 becomes 2, giving the
                // heading to bounce in.
                byte bounceDir = (byte) ((heading & 1) == 0 ? (heading + 1) : (heading - 1));

                for (othersIndex = i + 1; othersIndex < unitCount; othersIndex++) {
                    // Pairs are checked once each (othersIndex > i); a recovering unit can only be
                    // hit by the player.
                    if (((((unitStates[othersIndex] == 0) || ((unitStates[othersIndex] == 2) && (i == 0))) &&
                            areNear(i, othersIndex)))) {
                        byte otherHeading = headings[othersIndex];
                        byte otherBounceDir = (byte) ((otherHeading & 1) == 0 ? (otherHeading + 1) : (otherHeading - 1));

                        // bump
                        if (((unitStates[i] != 0) || ((playerInvincible && (i == 0)))) == false) {
                            if (speeds[i] < MIN_BUMP_SPEED) {
                                speeds[i] = MIN_BUMP_SPEED;
                            }

                            bumpDirs[i] = bounceDir;
                            stateTimers[i] = computeAnimFrame((byte) i);
                            // Frames above 15 are out of range for the bounce animation, so they
                            // start at 0.
                            if (stateTimers[i] > 15) {
                                stateTimers[i] = 0;
                            }
                            unitStates[i] = 1;
                        }
                        if (((unitStates[othersIndex] != 0) || ((playerInvincible && (othersIndex == 0)))) == false) {
                            if (speeds[othersIndex] < MIN_BUMP_SPEED) {
                                speeds[othersIndex] = MIN_BUMP_SPEED;
                            }

                            bumpDirs[othersIndex] = otherBounceDir;
                            stateTimers[othersIndex] = computeAnimFrame((byte) othersIndex);
                            if (stateTimers[othersIndex] > 15) {
                                stateTimers[othersIndex] = 0;
                            }
                            unitStates[othersIndex] = 1;
                        }

                        // Units on the same spot are sent to opposite ends of their segments to pull
                        // them apart; otherwise both restart mid-segment.
                        if (((unitX[i] == unitX[othersIndex]) && (unitY[i] == unitY[othersIndex]))) {
                            segmentProgress[i] = 0;
                            segmentProgress[othersIndex] = segmentLengths[othersIndex];
                        } else {
                            segmentProgress[i] = (byte) (segmentLengths[i] >> 1);
                            segmentProgress[othersIndex] = (byte) (segmentLengths[othersIndex] >> 1);
                        }
                    }
                }
            }
        }

        for (i = 0; i < unitCount; i++) {
            if (unitStates[i] != 3) {
                continue;
            }

            stateTimers[i]--;

            if (stateTimers[i] < 0) {
                updateSprite((byte) i);
                setFrameCode(computeAnimFrame((byte) i), (byte) i);
                stateTimers[i] = 0;
                unitStates[i] = 2;
                // Any stateTimers value set before this line is replaced, so recovery lasts 30
                // ticks for the player and a random 15 to 30 ticks for others.
                stateTimers[i] = i == 0 ? 30 : (byte) GameEngine.randomInt(15, 30);
            }
        }

        for (i = 0; i < unitCount; i++) {
            if (unitStates[i] != 2) {
                continue;
            }

            stateTimers[i]--;

            if (stateTimers[i] < 0) {
                unitStates[i] = 0;
            }

            // player's object
            if (i == 0) {
                int objectId = objectIds[0];
                // While recovering, the player's car blinks: visible is the opposite of
                // IsoMap.isObjectVisible each tick; once the timer runs out the car is shown.
                boolean visible = !IsoMap.isObjectVisible(objectId);

                if (stateTimers[i] < 0) {
                    visible = true;
                }

                IsoMap.setObjectVisible(objectId, visible);
            }
        }

        if (!racing) {
            return;
        }

        for (i = 0; i < unitCount; i++) {
            if (
                    ((prevX[i] != unitX[i]) || (prevY[i] != unitY[i]))
            ) {
                cellsDriven[i]++;
            } else {
                continue;
            }

            // A moving unit counts a lap when it is on the lap-line cell, or else when isPastFirstPitCell
            // returns true; isPastFirstPitCell is called only off that cell.
            if ((IsoMap.cellIndex(unitX[i], unitY[i], 0) != startCells[0])
                    && !isPastFirstPitCell(i)) {
                continue;
            }

            if (i == 0) {
                recordPlayerLap();
            }

            // The lap index stops at raceLaps.
            if (lapsDone[i] < raceLaps) {
                lapsDone[i]++;
            }
        }

        for (i = 0; i < unitCount; i++) {
            if (wantsPit[i]) {
                // Result 1 clears the flag and ends this step; result 0 makes this unit the active
                // one; any other result keeps going only while an active unit exists.
                byte result = checkPitEntry(i);
                if (result == 1) {
                    wantsPit[i] = false;
                    return;
                }
                if (result == 0) {
                    pitUnit = i;
                } else if (pitUnit == -1) {
                    continue;
                }
            }

            // Only the active unit fills, and only on a tile of category 21 while its speed is 0.
            if ((pitUnit != i) || (tileToCategory(unitTiles[i]) != 21) || (speeds[i] != 0)) {
                continue;
            }

            // The first unit that qualifies ends the step, so at most one unit fills per tick.
            fuel[i] += refuelRate;
            if (fuel[i] >= maxFuel) {
                fuel[i] = maxFuel;
                if (i != 0) {
                    unitStates[i] = 5;
                    return;
                }
            }
            return;
        }

    }

    /**
     * Called when the player crosses the lap line, before the lap index is raised. It compares the
     * lap time with the stored record and writes it back when better. A negative lap index means
     * the crossing does not count.
     */
    private static void recordPlayerLap() {
        if (lapsDone[0] < 0) {
            return;
        }

        if (gameType == 0) {
            // With gameType 0 the time is kept per lap; the lap index must stay below 12 to fit
            // playerLapTimes.
            playerLapTimes[lapsDone[0]] = lapTimes[0];
        }

        int recordOfs;
        if (levelIndex < 10) {
            recordOfs = 395;
            // Records below 10 take four bytes each, so levelIndex 2 reads offset 403.
            recordOfs += levelIndex << 2;
        } else {
            // The record lives at 19 * slot + 5, with the slot returned by findSlotIndex.
            recordOfs = (findSlotIndex((byte) (levelIndex - 10)) * 19) + 5;
        }

        int recordTime = GameEngine.readInt(GameEngine.saveData, recordOfs);
        if (lapTimes[0] < recordTime) {
            bestTime = lapTimes[0];
            GameEngine.writeInt(bestTime, GameEngine.saveData, recordOfs);
            // Starts the new-record display and resets modeStep to 0.
            showingNewRecord = true;
            modeStep = 0;
        }

        // The time is kept after the final counted lap and reset for the next lap otherwise.
        if (lapsDone[0] < raceLaps - 1) {
            lapTimes[0] = 0;
        }
    }

    /**
     * Marks the two offset points of every unit in red around its projected position. The offsets
     * come from hitboxOffsets at four bytes per sub-frame, and x is mirrored for selected objects. Each
     * point gets a one-pixel line and a 5x5 box spanning two pixels on each side.
     */
    private static void drawHitBoxes(Graphics g) {
        g.setColor(255, 0, 0);

        for (int i = 0; i < unitCount; i++) {
            IsoMap.computeObjectScreenPos(objectIds[i]);
            int frameBaseOffset = IsoMap.objectSubFrame[objectIds[i]] << 2;

            int x1 = hitboxOffsets[frameBaseOffset++];
            int y1 = hitboxOffsets[frameBaseOffset++];
            int x2 = hitboxOffsets[frameBaseOffset++];
            int y2 = hitboxOffsets[frameBaseOffset];

            if (IsoMap.isObjectMirrored(objectIds[i])) {
                x1 = -x1;
                x2 = -x2;
            }

            g.drawLine(IsoMap.isoX + x1, IsoMap.isoY + y1, IsoMap.isoX + x1, IsoMap.isoY + y1);
            g.drawLine(IsoMap.isoX + x2, IsoMap.isoY + y2, IsoMap.isoX + x2, IsoMap.isoY + y2);
            g.drawRect(IsoMap.isoX + x1 - 2, IsoMap.isoY + y1 - 2, 5, 5);
            g.drawRect(IsoMap.isoX + x2 - 2, IsoMap.isoY + y2 - 2, 5, 5);

        }

    }

    /**
     * Moves a unit along its route by its speed and turns its sprite toward its heading. If the
     * scaled speed shifted right by 8 is not positive, the unit neither moves nor turns. When the
     * step is blocked the unit bounces back. If canSkid is set and the unit moves from a special
     * tile onto a plain one at or above the speed limit for that sprite, it enters the bounce
     * state, unless noOverspeedBounce is set.
     */
    private static void steerUnit(
        byte unit,
        boolean canSkid
    ) {

        int step = scaleByFrameTime(speeds[unit]);
        step >>= 8;
        if (step <= 0) {
            return;
        }

        int startAngle = IsoMap.objectSubFrame[objectIds[unit]];
        boolean flipped = IsoMap.isObjectMirrored(objectIds[unit]);

        segmentProgress[unit] += step;

        int distance = segmentOverrun(unit);
        int result = 0;
        if (distance > 0) {
            result = tryStep(unit, distance);
            if (result < 0) {
                // Checked before enterNextCell so it describes the tile the unit was on before
                // bouncing.
                boolean onBarrel = isStraightTile(unitTiles[unit]);

                byte heading = headings[unit];
                bumpDirs[unit] = (byte) ((heading & 1) == 0 ? (heading + 1) : (heading - 1));
                enterNextCell(unit, distance);

                if (canSkid && onBarrel && isCurveTile(unitTiles[unit])) {
                    if ((speeds[unit] >= curveSpeedLimit(IsoMap.tileSpriteIds[unitTiles[unit]]))
                        && (!noOverspeedBounce)
                    ) {
                        stateTimers[unit] = computeAnimFrame(unit);
                        if (stateTimers[unit] > 15) {
                            stateTimers[unit] = 0;
                        }

                        IsoMap.setObjectVisible(objectIds[unit], true);
                        unitStates[unit] = 1;
                    }
                }
            }
        }

        updateSprite(unit);
        byte targetFrame = computeAnimFrame(unit);
        // Target frames with bit 1 set (2, 3, 6, 7 and so on) leave the sprite unturned.
        if ((targetFrame & 2) > 0) {
            return;
        }

        // turn the sprite one step towards the target frame
        if (startAngle <= 8 && targetFrame <= 15) {
            if (flipped) {
                // Mirrored sprites use the opposite angle, so angle a becomes 16 - a before
                // comparing.
                startAngle = 16 - startAngle;
            }

            int angleDelta = Math.abs(startAngle - targetFrame);
            // Frames one step apart, including 15 and 0, snap straight to the target.
            if ((angleDelta == 1) || angleDelta == 15) {
                setFrameCode(targetFrame, unit);
                return;
            }

            if (angleDelta >= 2) {
                // For gaps of eight or more the turn goes the short way round. Start 1 toward
                // target 12 steps down to 0, and start 0 would step to -1, which & 15 wraps to 15.
                // For smaller gaps start 2 toward 6 steps to 3.
                if (angleDelta >= 8) {
                    if (startAngle > 8 && targetFrame < 8) {
                        startAngle++;
                    } else {
                        startAngle--;
                    }
                } else {
                    if ((startAngle - targetFrame) < 0) {
                        startAngle++;
                    } else {
                        startAngle--;
                    }
                }
                startAngle &= 15;

                setFrameCode((byte) startAngle, unit);
                return;
            }

            return;
        }

    }

    /**
     * Slows a bouncing unit by BOUNCE_SLOWDOWN each tick and pushes it along bumpDirs by the remaining
     * speed shifted right by 8. Once speed falls to 0 it becomes stunned (state 3) for a random 7
     * to 22 ticks. The sprite frame advances by one each tick, wrapping from 15 to 0.
     */
    private static void updateBounce(int unit) {
        speeds[unit] -= BOUNCE_SLOWDOWN;
        if (speeds[unit] <= 0) {
            speeds[unit] = 0;
            stateTimers[unit] = (byte) GameEngine.randomInt(7, 22);
            unitStates[unit] = 3;
            return;
        }

        int step = speeds[unit] >> 8;

        IsoMap.moveObjectInDirection(objectIds[unit], bumpDirs[unit], step);

        stateTimers[unit] = (byte) ((stateTimers[unit] + 1) & 15);
        setFrameCode(stateTimers[unit], (byte) unit);
    }

    /**
     * Linear search of nonCurveSprites for the sprite id on the given tile index.
     */
    private static boolean isStraightTile(int tileCode) {
        for (int i = 0; i < nonCurveSprites.length; i++) {
            if (IsoMap.tileSpriteIds[tileCode] != nonCurveSprites[i]) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isCurveTile(int tileCode) {
        if (isStraightTile(tileCode) == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Speed a unit needs to be knocked into a bounce in steerUnit; sprite ids 9 and 10 use
     * speedCaps[3], all others speedCaps[2].
     */
    private static int curveSpeedLimit(int spriteId) {
        switch (spriteId) {
            case 9:
            case 10:
                return speedCaps[3];
            default:
                return speedCaps[2];
        }
    }

    /**
     * Same-height objects only: each object is projected, its two endpoints are read from hitboxOffsets
     * at its sub-frame, and the x offsets are negated when IsoMap.isObjectMirrored is true. The result is true
     * if any endpoint of a lies within 4 pixels of any endpoint of b on both axes, e.g. (100,50)
     * against (103,46) gives 3 and 4, which is near, while a gap of 5 on either axis is not.
     */
    private static boolean areNear(final int a, final int b) {
        if (IsoMap.objectZ[MapRenderer.objectIds[a]] != IsoMap.objectZ[MapRenderer.objectIds[b]]) {
            return false;
        }
        IsoMap.computeObjectScreenPos(MapRenderer.objectIds[a]);
        // computeObjectScreenPos leaves its result in shared IsoMap fields, so a's center must be copied
        // before b is projected.
        final int acx = IsoMap.isoX;
        final int acy = IsoMap.isoY;
        int idx = IsoMap.objectSubFrame[MapRenderer.objectIds[a]] << 2;
        int ax1 = MapRenderer.hitboxOffsets[idx++];
        byte ay1 = MapRenderer.hitboxOffsets[idx++];
        int ax2 = MapRenderer.hitboxOffsets[idx++];
        byte ay2 = MapRenderer.hitboxOffsets[idx];
        if (IsoMap.isObjectMirrored(MapRenderer.objectIds[a])) {
            ax1 = -ax1;
            ax2 = -ax2;
        }
        IsoMap.computeObjectScreenPos(MapRenderer.objectIds[b]);
        final int bcx = IsoMap.isoX;
        final int bcy = IsoMap.isoY;
        idx = IsoMap.objectSubFrame[MapRenderer.objectIds[b]] << 2;
        int bx1 = MapRenderer.hitboxOffsets[idx++];
        byte by1 = MapRenderer.hitboxOffsets[idx++];
        int bx2 = MapRenderer.hitboxOffsets[idx++];
        byte by2 = MapRenderer.hitboxOffsets[idx];
        if (IsoMap.isObjectMirrored(MapRenderer.objectIds[b])) {
            bx1 = -bx1;
            bx2 = -bx2;
        }
        final int ax1p = acx + ax1;
        final int ax2p = acx + ax2;
        final int ay1p = acy + ay1;
        final int ay2p = acy + ay2;
        final int bx1p = bcx + bx1;
        final int bx2p = bcx + bx2;
        final int by1p = bcy + by1;
        final int by2p = bcy + by2;
        return (Math.abs(ax1p - bx1p) < 5 && Math.abs(ay1p - by1p) < 5) ||
                (Math.abs(ax1p - bx2p) < 5 && Math.abs(ay1p - by2p) < 5) ||
                (Math.abs(ax2p - bx1p) < 5 && Math.abs(ay2p - by1p) < 5) ||
                (Math.abs(ax2p - bx2p) < 5 && Math.abs(ay2p - by2p) < 5);
    }

    /**
     * Places a car's sprite: the current segment's endpoints are mirrored inside the 48 by 24 tile
     * when tile flag 0x40 or 0x80 is set. The point reached after segmentProgress moves along it is
     * found by plotLine, in travel order.
     */
    private static void updateSprite(final byte car) {
        final int idx = MapRenderer.pathBase[car] + (MapRenderer.segmentIndexes[car] * 2);
        int x1 = MapRenderer.routeData[idx];
        int y1 = MapRenderer.routeData[idx + 1];
        int x0 = MapRenderer.routeData[idx + 2];
        int y0 = MapRenderer.routeData[idx + 3];
        if ((IsoMap.tileFlags[MapRenderer.unitTiles[car]] & 0x40) > 0) {
            x1 = 48 - x1;
            x0 = 48 - x0;
        }
        if ((IsoMap.tileFlags[MapRenderer.unitTiles[car]] & 0x80) > 0) {
            y1 = 24 - y1;
            y0 = 24 - y0;
        }
        final int[] pos = {-1, -1};
        if (isForward(car)) {
            plotLine(pos, x1, y1, x0, y0, MapRenderer.segmentProgress[car] + 1);
        } else {
            plotLine(pos, x0, y0, x1, y1, MapRenderer.segmentProgress[car] + 1);
        }
        // The point becomes an offset from the tile center (25,12); e.g. point (30,10) gives ox 5
        // and oy -2, stored as y bias 10 after the +12 below.
        int ox = pos[0] - 25;
        int oy = pos[1] - 12;
        byte category = tileToCategory(unitTiles[car]);
        // Tiles of category 15 or 16 lower the sprite by half a tile height (12) and category 17
        // by a full height (24).
        if (category == 16 || category == 15) {
            oy += 12;
        }
        if (category == 17) {
            oy += 24;
        }
        // World position comes from the cell and level alone; the within-tile offset is kept apart
        // in the bias fields.
        IsoMap.cellToPixel(unitX[car], unitY[car], unitZ[car]);
        IsoMap.objectX[MapRenderer.objectIds[car]] = (short) IsoMap.pixelX;
        IsoMap.objectY[MapRenderer.objectIds[car]] = (short) IsoMap.pixelY;
        IsoMap.objectZ[MapRenderer.objectIds[car]] = (short) IsoMap.pixelZ;
        IsoMap.objectBiasX[MapRenderer.objectIds[car]] = (byte) ox;
        IsoMap.objectBiasY[MapRenderer.objectIds[car]] = (byte) (oy + 12);
    }

    /**
     * Moves a car one cell along its heading. The cell being left turns the heading and is passed
     * to updateLane as a leave; the next cell is passed as an entry. The car's route is reloaded,
     * the car's cell, tile and level are then committed, its segment and frame are reset, and
     * it burns one unit of fuel while any is left.
     */
    private static final void enterNextCell(final byte car, final int speed) {
        final int x = unitX[car];
        final int y = unitY[car];
        int z = unitZ[car];
        int nextcode;
        byte category = 0;
        // values from 253 up: read the other level instead
        if ((nextcode = IsoMap.getTile(x, y, z - 1)) >= 253) {
            nextcode = IsoMap.getTile(x, y, z == 1 ? 2 : 0);
        }
        category = tileToCategory(nextcode);
        // Tiles of category 15, 16 or 17 count as raised; crossing between raised and not raised
        // swaps the level between 1 and 3, e.g. level 1 becomes 3.
        final boolean wasRaised = category == 15 || category == 16 || category == 17;
        applyTileEffect(car, nextcode);
        updateLane(car, nextcode, false);
        // The heading used here is the one applyTileEffect just wrote, so a turn on the old cell
        // already picks the next cell.
        final int nx = x + dirDeltaX[headings[car]];
        final int ny = y + dirDeltaY[headings[car]];
        if ((nextcode = IsoMap.getTile(nx, ny, z - 1)) >= 253) {
            nextcode = IsoMap.getTile(nx, ny, z == 1 ? 2 : 0);
        }
        category = tileToCategory(nextcode);
        final boolean nowRaised = category == 15 || category == 16 || category == 17;
        if (!wasRaised && nowRaised) {
            z = z == 1 ? 3 : 1;
        }
        if (wasRaised && !nowRaised) {
            z = (z == 1) ? 3 : 1;
        }
        updateLane(car, nextcode, true);
        // routeIds is set before loadRoute runs, while unitTiles still names the old tile until just
        // after it.
        routeIds[car] = routeForTile(nextcode);
        loadRoute(car);
        unitTiles[car] = nextcode;
        unitX[car] = nx;
        unitY[car] = ny;
        unitZ[car] = z;
        // isForward now reads the new tile, so forward travel starts at segment 0 and backward
        // travel at the last segment tryStep accepts.
        if (isForward(car)) {
            segmentIndexes[car] = 0;
        } else {
            segmentIndexes[car] = (byte) (routeData[pathLengths[car]] - 2);
        }
        segmentProgress[car] = (byte) speed;
        segmentLengths[car] = segmentLength(car);
        setFrameCode(computeAnimFrame(car), car);
        if (fuel[car] > 0) {
            fuel[car]--;
        }
    }

    /**
     * Advances a car one segment in its travel direction and returns -1, with the index reset to
     * 0, once it runs off either end of the path. If the new segment is shorter than speed, one
     * more segment is taken and the excess carries over. For example, with speed 6 and a segment
     * of length 4, the car lands 2 into the following segment. Returns 0 after updating the frame.
     */
    private static final int tryStep(final byte car, final int speed) {
        segmentProgress[car] = (byte) speed;
        final boolean forward = isForward(car);
        segmentIndexes[car] += (byte) (forward ? 1 : -1);
        final int pathsize = routeData[pathLengths[car]] - 1;
        if (segmentIndexes[car] < 0 || segmentIndexes[car] >= pathsize) {
            segmentIndexes[car] = 0;
            return -1;
        }
        segmentLengths[car] = segmentLength(car);
        if (segmentLengths[car] < speed) {
            segmentIndexes[car] += (byte) (forward ? 1 : -1);
            if (segmentIndexes[car] < 0 || segmentIndexes[car] >= pathsize) {
                segmentIndexes[car] = 0;
                return -1;
            }
            segmentProgress[car] = (byte) (speed - segmentLengths[car]);
            segmentLengths[car] = segmentLength(car);
        }
        setFrameCode(computeAnimFrame(car), car);
        return 0;
    }

    /**
     * How far the covered distance segmentProgress runs past the segment length segmentLengths, or 0 if it does
     * not; e.g. length 5 and distance 7 give 2.
     */
    private static final int segmentOverrun(final byte car) {
        final int remaining = segmentLengths[car] - segmentProgress[car];
        return (remaining >= 0) ? 0 : Math.abs(remaining);
    }

    /**
     * Turns the car's heading for the tile code it is leaving. A special code flips the low bit (0
     * and 1 swap, 2 and 3 swap) and a blocking code adds 2 mod 4. Codes between firstPitCode and
     * lastPitCode then apply fixed corner turns. On 79, 83, 84 and 88 the active unit with lane
     * value 3 takes an alternate turn. Any other car taking the tile's main turn clears wantsPit and
     * releases pitUnit if it held it.
     */
    private static final void applyTileEffect(final int car, final int tileCode) {
        byte dircode = headings[car];
        boolean isPitUnit = false;
        if (pitUnit == car) {
            isPitUnit = true;
        }
        if (isTurnCode(tileCode)) {
            if ((dircode & 0x1) == 0) {
                dircode++;
            } else {
                dircode--;
            }
        }
        if (isReverseTurnCode(tileCode)) {
            dircode += 2;
            dircode &= 0x3;
        }
        if (tileCode >= MapRenderer.firstPitCode && tileCode <= MapRenderer.lastPitCode) {
            switch (tileCode) {
                case 80: {
                    if (dircode == 1) {
                        dircode = 0;
                        break;
                    }
                    if (dircode == 2) {
                        dircode = 3;
                        break;
                    }
                    break;
                }
                case 88: {
                    // E.g. on tile 88 a car heading 2 leaves heading 1, while the active unit with
                    // lane 3 heading 3 leaves heading 0.
                    if (!isPitUnit || MapRenderer.lanes[car] != 3 || dircode != 3) {
                        if (dircode == 2) {
                            dircode = 1;
                            MapRenderer.wantsPit[car] = false;
                            if (MapRenderer.pitUnit == car) {
                                MapRenderer.pitUnit = -1;
                                break;
                            }
                            break;
                        }
                        break;
                    } else {
                        dircode = 0;
                        break;
                    }
                }
                case 79: {
                    if (!isPitUnit || MapRenderer.lanes[car] != 3 || dircode != 0) {
                        if (dircode == 3) {
                            dircode = 2;
                            MapRenderer.wantsPit[car] = false;
                            if (MapRenderer.pitUnit == car) {
                                MapRenderer.pitUnit = -1;
                                break;
                            }
                            break;
                        }
                        break;
                    } else {
                        dircode = 1;
                        break;
                    }
                }
                case 83: {
                    if (dircode == 3) {
                        dircode = 0;
                        MapRenderer.wantsPit[car] = false;
                        if (MapRenderer.pitUnit == car) {
                            MapRenderer.pitUnit = -1;
                            break;
                        }
                        break;
                    } else if (isPitUnit && MapRenderer.lanes[car] == 3 && dircode ==
                            2) {
                        dircode = 1;
                        break;
                    }
                    break;
                }
                case 84: {
                    if (!isPitUnit || MapRenderer.lanes[car] != 3 || dircode != 1) {
                        if (dircode == 2) {
                            dircode = 3;
                            MapRenderer.wantsPit[car] = false;
                            if (MapRenderer.pitUnit == car) {
                                MapRenderer.pitUnit = -1;
                                break;
                            }
                            break;
                        }
                        break;
                    } else {
                        dircode = 0;
                        break;
                    }
                }
                case 82: {
                    if (dircode == 0) {
                        dircode = 3;
                        break;
                    }
                    if (dircode == 1) {
                        dircode = 2;
                    }
                    break;
                }
                case 87: {
                    if (dircode == 1) {
                        dircode = 2;
                        break;
                    }
                    if (dircode == 0) {
                        dircode = 3;
                    }
                    break;
                }
                case 85: {
                    if (dircode == 0) {
                        dircode = 1;
                        break;
                    }
                    if (dircode == 3) {
                        dircode = 2;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        headings[car] = dircode;
    }

    private static final boolean isTurnCode(final int code) {
        for (int i = 0; i < MapRenderer.turnCodes.length; ++i) {
            if (MapRenderer.turnCodes[i] == code) {
                return true; }
         }
        return false;
    }

    private static final boolean isReverseTurnCode(final int code) {
        // Starts at index 6, so every blocking code is also a special code.
        for (int i = 6; i < MapRenderer.turnCodes.length; ++i) {
            if (MapRenderer.turnCodes[i] == code) {
                return true; }
         }
        return false;
    }

    /**
     * Adjusts the car's lane value in lanes for a tile code it is leaving (entering false) or
     * entering (entering true). tileDir from tileHeading is compared with the heading on several
     * tiles. Setting flipLane toggles the lane's low bit at the end, e.g. 2 becomes 3 and 3
     * becomes 2.
     */
    private static final void updateLane(final int car, int tileCode, final boolean entering) {
        final byte tileDir = tileHeading(tileCode);
        boolean flipLane = false;
        boolean isPitUnit = false;
        if (MapRenderer.pitUnit == car) {
            isPitUnit = true;
        }
        switch (tileCode) {
            case 39:
            case 52: {
                if (entering && MapRenderer.headings[car] == tileDir) {
                    flipLane = true;
                    break;
                }
                if (!entering) {
                    if (MapRenderer.headings[car] == 1) {
                        flipLane = true;
                        break;
                    }
                    if (MapRenderer.headings[car] == 0) {
                        flipLane = true;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 8:
            case 12:
            case 45:
            case 49: {
                if (entering && MapRenderer.headings[car] > 1) {
                    flipLane = true;
                }
                else if (!entering && MapRenderer.headings[car] <= 1) {
                    flipLane = true;
                }
                break;
            }
            case 4:
            case 41: {
                if (!entering && MapRenderer.headings[car] <= 1) {
                    flipLane = true;
                }
                else if (entering && MapRenderer.headings[car] > 1) {
                    flipLane = true;
                }
                break;
            }
            case 56:
            case 60: {
                if (entering && MapRenderer.headings[car] == 2) {
                    flipLane = true;
                }
                else if (!entering && MapRenderer.headings[car] == 0) {
                    flipLane = true;
                }
                break;
            }
            case 57:
            case 61: {
                if (entering && MapRenderer.headings[car] > 1) {
                    flipLane = true;
                }
                else if (!entering && MapRenderer.headings[car] == 1) {
                    flipLane = true;
                }
                break;
            }
            // On tile 18 only odd headings shift the lane, by +2 on entry and -2 on leaving.
            case 18: {
                if ((MapRenderer.headings[car] & 0x1) == 0x1) {
                    if (entering) {
                        MapRenderer.lanes[car] += 2;
                    }
                    else {
                        MapRenderer.lanes[car] -= 2;
                    }
                }
                break;
            }
            case 20:
            case 38:
            case 51:
            case 1: {
                // With wantsLaneChange set, entering in the tile's own heading raises the lane: by 2 for
                // headings 0 and 1, and for headings 2 and 3 by 3 from 0 or else by 1. Leaving in
                // another heading lowers it (by 3 from lane 3 or else by 1 for headings 0 and 1, by 2
                // for headings 2 and 3) and clears wantsLaneChange. E.g. lane 0,
                // heading 2, tileDir 2 on entry gives 3.
                if (MapRenderer.wantsLaneChange[car]) {
                    if (entering) {
                        if (MapRenderer.headings[car] == 0 || MapRenderer.headings[car] == 1) {
                            if (tileDir == MapRenderer.headings[car]) {
                                MapRenderer.lanes[car] += 2;
                            }
                        }
                        else if (tileDir == MapRenderer.headings[car]) {
                            MapRenderer.lanes[car] += (MapRenderer.lanes[car] == 0) ? 3 : 1;
                        }
                    }
                    else if (MapRenderer.headings[car] == 0 || MapRenderer.
                            headings[car] == 1) {
                        if (tileDir != MapRenderer.headings[car]) {
                            MapRenderer.lanes[car] -= (MapRenderer.lanes[car] == 3) ? 3 : 1;
                            MapRenderer.wantsLaneChange[car] = false;
                        }
                    }
                    else if (tileDir != MapRenderer.headings[car]) {
                        MapRenderer.lanes[car] -= 2;
                        MapRenderer.wantsLaneChange[car] = false;
                    }
                }
                else if (tileDir > 1) {
                    flipLane = true;
                }
                break;
            }
            case 37:
            case 50: {
                flipLane = true;
                break;
            }
            // These corner tiles run for both the leave and entry calls; the active unit at lane 1
            // moves up to 3, any other lane above 1 drops by 2.
            case 83:
            case 84:
            case 88:
            case 79: {
                if (isPitUnit && MapRenderer.lanes[car] == 1) {
                    MapRenderer.lanes[car] += 2;
                }
                else if (MapRenderer.lanes[car] > 1) {
                    MapRenderer.lanes[car] -= 2;
                    break;
                }
                break;
            }
            case 80:
            case 82:
            case 85:
            case 87: {
                // Entering one of these corners sets lane 0, leaving it sets lane 1.
                MapRenderer.lanes[car] = (byte)(entering ? 0 : 1);
                break;
            }
            case 81:
            case 86: {
                MapRenderer.lanes[car] = 0;
                break;
            }
            case 40:
            case 53: {
                flipLane = true;
                break;
            }
            case 54: {
                flipLane = true;
                break;
            }
        }
        if (flipLane) {
            if ((MapRenderer.lanes[car] & 0x1) == 0x0) {
                MapRenderer.lanes[car]++;
            } else {
                MapRenderer.lanes[car]--;
            }
        }
    }

    /**
     * Tells whether the car runs through its current tile's path from low segment index to high.
     * Which headings count as forward depends on the tile code in unitTiles. The default is headings 0
     * and 1.
     */
    private static final boolean isForward(final byte car) {
        final byte dir = MapRenderer.headings[car];
        switch (MapRenderer.unitTiles[car]) {
            case 37:
            case 50: {
                return true;
            }
            case 42:
            case 44:
            case 46:
            case 48:
            case 5:
            case 6:
            case 9:
            case 10: {
                return dir <= 1;
            }
            case 39:
            case 52: {
                return dir > 1;
            }
            case 55:
            case 57:
            case 59:
            case 61:
            case 26:
            case 27:
            case 30:
            case 31: {
                return dir != 1 && dir != 2;
            }
            case 56:
            case 60:
            case 25:
            case 29: {
                return dir != 3 && dir != 0;
            }
            case 54:
            case 23: {
                return dir == 0 || dir >= 3;
            }
            case 8:
            case 12:
            case 45:
            case 49: {
                return dir > 1;
            }
            case 51:
            case 38:
            case 40:
            case 53: {
                return dir > 1;
            }
            // on these tiles a single heading runs against the path, the rest follow it
            case 82: {
                return dir == 2 || dir <= 0;
            }
            case 87: {
                return dir <= 1 && dir != 0;
            }
            case 88: {
                return dir <= 2;
            }
            case 83: {
                return dir == 3 || dir <= 1;
            }
            default: {
                return dir <= 1;
            }
        }
    }

    /**
     * Picks a 0 to 15 facing frame from the current segment's direction, except tiles 34, 36, 17
     * and 15, which map the heading straight to frames 16 to 23.
     */
    private static final byte computeAnimFrame(final byte car) {
        int result = 0;
        switch (MapRenderer.unitTiles[car]) {
            case 34: {
                result = (MapRenderer.headings[car] == 1) ? 23 : 22;
                break;
            }
            case 36: {
                result = (MapRenderer.headings[car] == 1) ? 21 : 20;
                break;
            }
            case 17: {
                result = (MapRenderer.headings[car] == 0) ? 17 : 16;
                break;
            }
            case 15: {
                result = (MapRenderer.headings[car] == 0) ? 19 : 18;
                break;
            }
        }
        if (result > 0) {
            return (byte)result;
        }
        final int idx = MapRenderer.pathBase[car] + (MapRenderer.segmentIndexes[car] * 2);
        final int[] segStart = { -1, -1 };
        final int[] segEnd = { -1, -1 };
        if (isForward(car)) {
            segStart[0] = MapRenderer.routeData[idx];
            segStart[1] = MapRenderer.routeData[idx + 1];
            segEnd[0] = MapRenderer.routeData[idx + 2];
            segEnd[1] = MapRenderer.routeData[idx + 3];
        }
        else {
            segEnd[0] = MapRenderer.routeData[idx];
            segEnd[1] = MapRenderer.routeData[idx + 1];
            segStart[0] = MapRenderer.routeData[idx + 2];
            segStart[1] = MapRenderer.routeData[idx + 3];
        }
        // x is mirrored when flag 0x40 is set, but y is mirrored when flag 0x80 is clear, the
        // reverse of the y test in updateSprite.
        if ((IsoMap.tileFlags[MapRenderer.unitTiles[car]] & 0x40) > 0) {
            segStart[0] = 48 - segStart[0];
            segEnd[0] = 48 - segEnd[0];
        }
        if ((IsoMap.tileFlags[MapRenderer.unitTiles[car]] & 0x80) == 0x0) {
            segStart[1] = 24 - segStart[1];
            segEnd[1] = 24 - segEnd[1];
        }
        final int dx = segEnd[0] - segStart[0];
        final int dy = segEnd[1] - segStart[1];
        // Quadrant: +2 when dy is negative and +1 when dx is not negative, giving 0 to 3.
        int quad = 0;
        if (dy < 0) {
            quad += 2;
        }
        if (dx >= 0) {
            ++quad;
        }
        int slope = 0;
        // dx is scaled by 1000 before dividing so that integer division keeps the ratio; steeper
        // segments get higher buckets, from 4 for flat up to 8 for near vertical.
        final int scaledDx = Math.abs(dx) * 1000;
        final int absDy = Math.abs(dy);
        if (absDy == 0) {
            slope = 4;
        }
        else {
            final int ratio = scaledDx / absDy;
            if (ratio >= 0 && ratio < 350) {
                slope = 8;
            }
            else if (ratio >= 350 && ratio < 1350) {
                slope = 7;
            }
            else if (ratio >= 1350 && ratio < 3500) {
                slope = 6;
            }
            else if (ratio >= 3500 && ratio < 7500) {
                slope = 5;
            }
            else if (ratio >= 7500) {
                slope = 4;
            }
        }
        // Quadrant 1 keeps bucket 4 to 8. Quadrant 3 gives 8 - s, quadrant 2 gives s + 8, and for
        // both a bucket of 8 wraps to 0. Quadrant 0 gives 16 - s. E.g. dx 2, dy -4: quadrant 3,
        // ratio 2000 / 4 = 500, bucket 7, frame 1.
        switch (quad) {
            case 3: {
                if (slope == 8) {
                    slope = 0;
                    break;
                }
                final byte delta = (byte)(slope - 4);
                slope = 4 - delta;
                break;
            }
            case 2: {
                if (slope == 8) {
                    slope = 0;
                    break;
                }
                final byte delta = (byte)(slope - 4);
                slope = 12 + delta;
                break;
            }
            case 0: {
                final byte delta = (byte)(slope - 4);
                slope = 12 - delta;
                break;
            }
        }
        return (byte)slope;
    }

    /**
     * Turns a facing frame into a stored sub-frame plus bit 0 of the object state. Bit 0 is
     * cleared first. Frames 16 to 19 become 9 to 12 and frames 20 to 23 become 9 to 12 with bit 0
     * set. Frames 9 to 15 become 7 down to 1 with bit 0 set, e.g. frame 12 is stored as 4. Frames
     * 0 to 8 pass through unchanged.
     */
    private static final void setFrameCode(final byte framecode, final byte car) {
        int subframe = framecode;
        IsoMap.objectState[MapRenderer.objectIds[car]] &= 0xFFFFFFFE;
        if (framecode >= 16 && framecode <= 19) {
            subframe -= 7;
        } else if (framecode >= 20 && framecode <= 23) {
            IsoMap.objectState[MapRenderer.objectIds[car]] |= 0x1;
            subframe -= 11;
        } else if (subframe >= 9 && subframe <= 15) {
            IsoMap.objectState[MapRenderer.objectIds[car]] |= 0x1;
            subframe = 16 - subframe;
        }
        IsoMap.objectSubFrame[MapRenderer.objectIds[car]] = (byte)subframe;
    }

    /**
     * Types 2 and 3 list carCount indexes in reverse. Any other type bubble-sorts unitCount
     * indexes by cellsDriven (type 0) or totalPoints, highest first. Ties keep index order because only
     * a strictly greater key swaps, e.g. cellsDriven {5,9,9} give slots {1,2,0}.
     */
    private static final void sortIndices(final byte type) {
        if (type == 2 || type == 3) {
            for (byte i = 0; i < MapRenderer.carCount; ++i) {
                MapRenderer.carSlots[i] = (byte)(MapRenderer.carCount - 1 - i);
            }
        }
        else {
            for (byte i = 0; i < MapRenderer.unitCount; ++i) {
                MapRenderer.carSlots[i] = i;
            }
            final int[] tosort = (type == 0) ? MapRenderer.cellsDriven : MapRenderer.totalPoints;
            for (int i = 0; i < MapRenderer.unitCount - 1; ++i) {
                for (int j = 0; j < MapRenderer.unitCount - 1 - i; ++j) {
                    if (tosort[MapRenderer.carSlots[j + 1]] > tosort[MapRenderer.carSlots[j]]) {
                        final byte tmp = MapRenderer.carSlots[j];
                        MapRenderer.carSlots[j] = MapRenderer.carSlots[j + 1];
                        MapRenderer.carSlots[j + 1] = tmp;
                    }
               }
            }
        }
    }

    /**
     * Walks up to steps + 1 cells ahead of a unit along the heading it would follow, applying the
     * special and blocking turns but not the corner turns. Returns flags: 0x1 when a straight tile
     * is passed at or above the curve speed limit, 0x2 for reaching a category-1 tile not started on, and 0x4
     * for a category-19 or -23 tile met at a matching heading. A result of 0 means nothing was
     * found or the start tile rules the scan out.
     */
    private static final byte scanForSigns(final byte steps, final byte unit) {
        int x = MapRenderer.unitX[unit];
        int y = MapRenderer.unitY[unit];
        // Here z is the grid layer itself, 0 or 2, rather than the 1 or 3 level kept in unitZ.
        int z = MapRenderer.unitZ[unit] - 1;
        byte stopcode = 0;
        boolean fastStraight = false;
        int nextcode;
        if ((nextcode = IsoMap.getTile(x, y, z)) >= 253) {
            nextcode = IsoMap.getTile(x, y, (z = ((z == 0) ? 2 : 0)));
        }
        byte category = tileToCategory(nextcode);
        int movedir = MapRenderer.headings[unit];
        final boolean evenHeading = (movedir & 0x1) == 0x0;
        // Start categories 20 and 22 end the scan at once; category 21 first skips one cell, along
        // y for an even heading and along x for an odd one.
        if (category >= 20 && category <= 22) {
            if (category != 21) {
                return 0;
            }
            if (evenHeading) {
                ++y;
            } else {
                ++x;
            }
            nextcode = IsoMap.getTile(x, y, z);
            category = tileToCategory(nextcode);
        }
        if (category == 19 || category == 23) {
            // On categories 19 and 23 the tile's own parity from tileHeading must match the
            // heading's parity, otherwise the scan returns 0.
            final boolean evenTileDir = (tileHeading(nextcode) & 0x1) == 0x0;
            if (evenTileDir != evenHeading) {
                return 0;
            }
        }
        final byte startCategory = category;
        for (int i = 0; i <= steps; ++i) {
            // 0x2 and 0x4 exclude each other: whichever is set first blocks the other, and neither
            // is set for the tile the scan started on.
            if ((stopcode & 0x2) == 0x0 && category != 0) {
                if (category == 19 && movedir <= 1 && startCategory != 19) {
                    stopcode |= 0x4;
                }
                else if (category == 23 && movedir >= 2 && startCategory != 23) {
                    stopcode |= 0x4;
                }
            }
            if ((stopcode & 0x4) == 0x0 && category == 1 && startCategory != 1) {
                stopcode |= 0x2;
            }
            if (isStraightTile(nextcode) && MapRenderer.speeds[0] >= curveSpeedLimit(IsoMap.tileSpriteIds[nextcode])) {
                fastStraight = true;
            }
            // The scan stops only once a fast straight tile and a stop flag have both been found, so a
            // fast straight tile seen later still sets 0x1.
            if (fastStraight && stopcode != 0) {
                break;
            }
            if (isTurnCode(nextcode)) {
                if ((movedir & 0x1) == 0x0) {
                    ++movedir;
                }
                else {
                    --movedir;
                }
            }
            if (isReverseTurnCode(nextcode)) {
                movedir += 2;
                movedir &= 0x3;
            }
            x += MapRenderer.dirDeltaX[movedir];
            y += MapRenderer.dirDeltaY[movedir];
            // As in enterNextCell, codes from 253 up send the read to the other layer, and z stays
            // switched for the remaining steps.
            if ((nextcode = IsoMap.getTile(x, y, z)) >= 253) {
                nextcode = IsoMap.getTile(x, y, (z = ((z == 0) ? 2 : 0)));
            }
            category = tileToCategory(nextcode);
        }
        if (fastStraight) {
            stopcode |= 0x1;
        }
        return stopcode;
    }


/*
 * Runs the screens around an isometric map: a popup of toggles, a map editor that moves a cursor
 * over IsoMap cells and picks options or stored level slots, a HUD of labels and sprites, and a
 * per-frame numeric value held by each unit. handleEditorInput reads keys for the current screen
 * state and drawEditor draws it; both switch on editorScreen, which setScreenState, changeState and
 * leaveEditor change. The editor needs enterEditor first, because that creates the map back
 * buffer, the 1024-byte map buffer and the name buffer that later calls use. Unit data lives in
 * parallel arrays indexed by unit. Index 0 is driven by keys through handleRaceInput and
 * updatePlayerSpeed, and indices 1 to unitCount - 1 are driven by updateAiUnits.
 */
/**
 * Screen states, input handling and drawing of the map view, its menus and
 * its units.
 */
    private static byte firstOption; // Lowest selectable option

    // Checks the cell ahead of the unit in its heading:
    private static final byte checkPitEntry(int unit) {
        byte heading = headings[unit];
        int aheadTile;
        byte aheadCategory = tileToCategory(aheadTile = IsoMap.getTile(unitX[unit] + dirDeltaX[heading], unitY[unit] + dirDeltaY[heading], 0x00));
        if (((heading <= 1) && (aheadCategory == 19)) || ((heading > 1) && (aheadCategory == 23))) {
            int sameMirror = IsoMap.isTileMirrored(unitTiles[unit]) == IsoMap.isTileMirrored(aheadTile) ? 1 : 0;
            int laneParity = 0x01 & lanes[unit];
            if ((laneParity == 0x01 && sameMirror == 0) || (laneParity == 0 && sameMirror != 0)) {
                return 1;
            }
            if (pitUnit != -1) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * True only when unit is the pit unit and its own cell is in categories 20 to 22.
     */
    private static final boolean isPitting(int unit) {
        if (pitUnit != unit) {
            return false;
        }
        byte category = tileToCategory(unitTiles[unit]);
        if ((category >= 20) && (category <= 22)) {
            return true;
        }
        return false;
    }

    /**
     * True when the unit stands on a category 21 cell and the cell ahead is category 22 for
     * directions 0 and 1, or category 20 for higher directions.
     */
    private static final boolean isAtPitStop(int unit) {
        byte category = tileToCategory(unitTiles[unit]);
        if (category != 21) {
            return false;
        }
        byte heading     = headings[unit];
        byte aheadCategory = tileToCategory(IsoMap.getTile(unitX[unit] + dirDeltaX[heading], unitY[unit] + dirDeltaY[heading], 0x00));
        if (((heading <= 1) && (aheadCategory == 22)) || ((heading > 1) && (aheadCategory == 20))) {
            return true;
        }
        return false;
    }

    /**
     * Starts like isAtPitStop but looks one step against the direction by subtracting the deltas.
     * It is true when both the unit's cell and the cell behind it are category 21.
     */
    private static final boolean isPastFirstPitCell(int unit) {
        if (tileToCategory(unitTiles[unit]) != 21) {
            return false;
        }
        byte heading     = headings[unit];
        byte behind = tileToCategory(IsoMap.getTile(unitX[unit] - dirDeltaX[heading], unitY[unit] - dirDeltaY[heading], 0x00));
        if (behind != 21) {
            return false;
        }
        return true;
    }

    /**
     * Per-frame input for unit 0. The escape key opens popup state 2. With cheatUnlocked set,
     * releasing 32768 or 65536 ends the round at once: timeLeft becomes 0, cellsDriven[0] becomes 10000
     * or 0, and unit 0's lapsDone is set to raceLaps. Any other input except key 0x10 may raise
     * wantsLaneChange[0] or wantsPit[0] when flagBits allows. updatePlayerSpeed(true) then runs in every case, so
     * holding key 0x10 keeps driving unit 0's value.
     */
    private static final void handleRaceInput() {
        if (GameEngine.isKeyPressed(0x40000)) {
            changeState((byte) 2);
        } else if ((GameEngine.wasReleased(32768))&&(cheatUnlocked)) {
            cellsDriven[0] = 10000;
            lapsDone[0] = (byte) raceLaps;
            GameEngine.timeLeft = 0;
        } else if ((GameEngine.wasReleased(65536))&&(cheatUnlocked)) {
            cellsDriven[0] = 0;
            lapsDone[0] = (byte) raceLaps;
            GameEngine.timeLeft = 0;
        } else if (GameEngine.anyKeyPressed()) {
            if (!GameEngine.isKeyPressed(0x10)) {

                if ((flagBits & 2) > 0) {
                    if (routeIds[0] != 4) {
                        wantsLaneChange[0] = true;
                    }
                }

                if ((flagBits & 4) > 0) {
                    if (routeIds[0] < 19) {
                        wantsPit[0] = true;
                        // Clearing pitStopDone lets updatePlayerSpeed zero the value again at the next
                        // merge position.
                        pitStopDone = false;
                    }
                }
            }
        }
        updatePlayerSpeed(true); /* Update player unit */
    }

    // Scales a per-frame step by the frame duration once it exceeds 66:
    private static int scaleByFrameTime(int value) {
        int frameMs = (int) GameEngine.frameMillis;
        if (frameMs > 66) {
            if (frameMs > 132) {
                frameMs = 132;
            }
            return value * (frameMs * 992) >> 16;
        }
        return value;
    }

    // Updates the player unit's energy:
    private static void updatePlayerSpeed(boolean checkKey) {
        boolean inPitLane = isPitting(0);

        boolean isKeyHeld = GameEngine.isHeld(0x10) && checkKey;
        if (((inPitLane) && (isAtPitStop(0)))&&(!pitStopDone)) {
            pitStopDone = true;
            speeds[0] = 0;
            pitHold = true;
        }
        // Being selected with the key up clears pitHold, so a later hold counts again.
        if (inPitLane && !isKeyHeld) {
            pitHold = false;
        }

        if (isKeyHeld && !pitHold) {
            inPitLane = false;
        }
        if ((unitStates[0] == 0) || (unitStates[0] == 2) || (unitStates[0] == 5)) {
            // If the player holds the button, the energy rises:
            if ((isKeyHeld) && (!inPitLane)) {
                int cap;
                // The cap doubles from 1116 to 2232 when playerInvincible is set or fuel[0] is
                // positive.
                if (((!playerInvincible) && (fuel[0] <= 0))) {
                    cap = 1116;
                } else {
                    cap = 2232;
                }
                // Above the cap the value falls by the scaled 69 each frame instead of snapping
                // down.
                if (speeds[0] > cap) {
                    speeds[0] -= scaleByFrameTime(69);
                } else {
                    // The rise slows as the value and the fuel ratio grow. With speeds[0]
                    // = 640 and fuel at half of maxFuel, slowdown = 20 + ((8 * 128) >> 8) = 24,
                    // so the value rises by scaleByFrameTime(45).
                    int slowdown = speeds[0] >> 5;
                    slowdown += (8 * ((fuel[0] << 8) / maxFuel)) >> 8;
                    speeds[0] += scaleByFrameTime(69 - slowdown);
                    if (speeds[0] > cap) {
                        speeds[0] = cap;
                    }
                }
            } else if (isAtPitStop(0)) {
                if (!pitStopDone) {
                    speeds[0] = 0;
                    pitHold = true;
                }
                speeds[0] -= scaleByFrameTime(69);
                if (speeds[0] < 0) {
                    speeds[0] = 0;
                }
            } else {
                speeds[0] -= scaleByFrameTime(69);
                if (speeds[0] < 0) {
                    speeds[0] = 0;
                }
            }
        }
    }

    // Updates the energy and actions of the computer units:
    private static final void updateAiUnits(boolean racing) {
        for (byte i = 1; i < unitCount; i++) {
            boolean inPitLane = isPitting(i);
            // State 5 drops back to 0 once the unit is no longer selected on a category 20 to 22
            // cell; the selected unit itself is treated as not active here, so it can still rise.
            if (unitStates[i] == 5) {
                if (!inPitLane) {
                    unitStates[i] = 0;
                }
                if (pitUnit == i) {
                    inPitLane = false;
                }
            }
            if ((racing) && (aiDriving)
                    && (!inPitLane)
                    && ((unitStates[i] == 0) || (unitStates[i] == 2)
                    || (unitStates[i] == 5))) {
                int max = fuel[i] > 0 ? speedCaps[aiModes[i]] : 1116;
                if (speeds[i] > max) {
                    speeds[i] -= scaleByFrameTime(69);
                } else {
                    int slowdown = speeds[i] >> 5;
                    slowdown += 8 * ((fuel[i] << 8) / maxFuel) >> 8;
                    speeds[i] += scaleByFrameTime(69 - slowdown);
                    if (speeds[i] > max) {
                        speeds[i] = max;
                    }
                }

                // animationTick is shared, so once one unit resets it, the remaining units in this
                // pass keep their current mode.
                if (animationTick >= 75) { /* Give the unit a new random mode */

                    animationTick = 0;
                   // On gameType 2 with aiPhase 2, every new mode is 3.
                   if ((MapRenderer.gameType == 2) && (aiPhase == 2)) {
                            aiModes[i] = 3;
                   } else {
                             aiModes[i] = (byte) GameEngine.randomInt(1, 3);
                   }
                }
                // Bits 2 and 4 of scanForSigns's result gate the two action flags, as flagBits does
                // for unit 0.
                byte scanFlags = scanForSigns((byte) 5, i);
                if ((scanFlags & 2) > 0) {
                    if ((routeIds[i] != 4)) {

                        // Rewritten each time bit 2 is seen: true only when GameEngine.randomInt(0, 4)
                        // returns 0, false otherwise.
                        wantsLaneChange[i] = GameEngine.randomInt(0, 4) == 0;

                    }
                }
                if ((scanFlags & 4) > 0) {

                    // Only raised while fuel[i] is below minFuel.
                    if ((routeIds[i] < 19) && (fuel[i] < minFuel)) {

                        wantsPit[i] = true;
                    }
                }
            } else {
                boolean atPitStop = isAtPitStop(i);
                if ((speeds[i] == 0) && (pitUnit == i) && (!atPitStop)) {
                    speeds[i] = 1116;
                }
                speeds[i] -= scaleByFrameTime(69);
                if (atPitStop) {
                    speeds[i] = 0;
                }

                if (speeds[i] < 0) {
                    speeds[i] = 0;
                }
            }
        }
    }

    // Draws the speed bar:
    private static void drawSpeedBar(Graphics g, int y) {
        int left = scaleCoord(8, 0);
        int right = DISPLAY_WIDTH - left;
        int width = right - left - 1;
        int fillWidth = (speeds[0] * 29) >> 8;
        fillWidth = (fillWidth * width) >> 8;
        g.setColor(0);
        g.drawRect(left, y, width, 3);
        g.setColor(0x808080);
        g.fillRect(left + 1, y + 1, width - 1, 3 - 1);
        // Yellow to red gradient fill:
        int greenStep = 255 / width;
        for (int offset = 0; offset < fillWidth; offset += 4) {
            g.setColor(0xFF, 0xFF - (greenStep * offset), 0);
            g.fillRect(left + 1 + offset, y + 1, 4, 3 - 1);
        }
    }

    // Draws the fuel gauge as up to 8 segments:
    private static void drawFuelBar(Graphics g, int y) {
        int left = scaleCoord(8, 0);
        int right = DISPLAY_WIDTH - left;
        int width = right - left - 1;
        width = (width * ((fuel[0] << 8) / maxFuel)) >> 8;
        int segmentWidth = ((right - left - 1) / 8);
        int segments = width / segmentWidth + ((width % segmentWidth > 0) ? 1 : 0);
        if (segments > 8) {
            segments = 8;
        }
        for (int i = 0; i < segments; i++) {
            g.setColor(0);
            g.drawRect(left, y, segmentWidth, 3);
            g.setColor(i <= 1 ? 0xDD0000 : 0x00DD00);
            g.fillRect(left + 1, y + 1, segmentWidth - 1, 3 - 1);
            g.setColor(i <= 1 ? 0xFF0000 : 0x00FF00);
            g.fillRect(left + 1, y + 1, segmentWidth - 1, 3 - 1);
            g.setColor(i <= 1 ? 0xaa0000 : 0x00AA00);
            g.fillRect(left + 1, y + 3 - 3, segmentWidth - 1, 2);
            left += segmentWidth;
        }
    }

    // Tracks the key sequence in comboKeys:
    private static final void advanceCombo(int key) {
        if (key == 0) {
            // Zero means no key this frame, so idle frames keep the progress.
            return;
        }
        if (comboKeys[MapRenderer.comboIndex] == key) {
            MapRenderer.comboIndex++;
            if ((MapRenderer.comboIndex == comboKeys.length)) {
                changeState((byte) 12);
                return;
            }
        } else {
            MapRenderer.comboIndex = 0;
        }
    }

    // Draws the options menu when it needs a redraw:
    private static final void drawMenuPopup() {
        if ((repaintNeeded)) {
            // Menu panel width:
            int panelWidth = GameEngine.measureList(debugMenuItems) + (fontHeight << 1) + 5 + GameEngine.textWidth(947);
            // Menu panel height:
            int menuHeight = ((debugMenuItems.length + 2)) * fontHeight + debugMenuItems.length * 2;
            int x = ((DISPLAY_WIDTH - panelWidth) >> 1);
            int y = ((DISPLAY_HEIGHT - menuHeight) >> 1);
            drawPanel(x, y, panelWidth, menuHeight);
            GameEngine.setTextStyle(0); // Non-selected style

            x += fontHeight;
            y += fontHeight;
            int labelX = x + GameEngine.measureList(debugMenuItems) + 5;
            int valueText = 0;
            int lineSpacing = fontHeight + 2;

            for (int i = 0; i < debugMenuItems.length; i++) {

                switch (i) {
                    case 2:
                        valueText = (MapRenderer.playerInvincible ? 943 : 947);
                        break;
                    case 3:
                        valueText = (MapRenderer.aiDriving ? 943 : 947);
                        break;
                    case 4:
                        valueText = (MapRenderer.noOverspeedBounce ? 943 : 947);
                        break;
                    case 5:
                        valueText = (MapRenderer.showRoutes ? 943 : 947);
                        break;
                    case 6:
                        valueText = (MapRenderer.needsRedraw ? 943 : 947);
                        break;
                    case 7:
                        valueText = (MapRenderer.debugEnabled ? 943 : 947);
                        break;
                    default:
                        valueText = -1;
                        break;
                }

                // The cursor row is skipped here and drawn last in the selected style, so it is
                // not drawn twice.
                if (i != cursor) {
                    GameEngine.drawText(x, y + lineSpacing * i, debugMenuItems[i]);
                    if (valueText != -1) {
                        GameEngine.drawText(labelX, y + lineSpacing * i, valueText);
                    }
                }
            }
            GameEngine.setTextStyle(2); // Selected style

            GameEngine.drawText(x, y + lineSpacing * cursor, debugMenuItems[cursor]);
            switch (cursor) {
                case 2:
                    valueText = (MapRenderer.playerInvincible ? 943 : 947);
                    break;
                case 3:
                    valueText = (MapRenderer.aiDriving ? 943 : 947);
                    break;
                case 4:
                    valueText = (MapRenderer.noOverspeedBounce ? 943 : 947);
                    break;
                case 5:
                    valueText = (MapRenderer.showRoutes ? 943 : 947);
                    break;
                case 6:
                    valueText = (MapRenderer.needsRedraw ? 943 : 947);
                    break;
                case 7:
                    valueText = (MapRenderer.debugEnabled ? 943 : 947);
                    break;
                default:
                    valueText = -1;
                    break;
            }
            if (valueText != -1)
                    GameEngine.drawText(labelX, y + lineSpacing * cursor, valueText);

            repaintNeeded = false;
        }
    }

    // Sets up the map editor; when resuming only the screen state is restored:
    private static final void enterEditor(boolean resume) {
        GameEngine.loadGroup(1);
        GameEngine.loadGroup(2);
        if (resume) {
            setScreenState((byte) 0, (byte) -1);
            return;
        }
        IsoMap.reset();
        IsoMap.setViewOffset(0, 20);
        IsoMap.setViewSize(DISPLAY_WIDTH, 108);
        IsoMap.resetView();
        recordBuffer = new byte[1024];
        palette = 0;
        loadSlot(levelIndex);
        setScreenState((byte) 0, (byte) -1);
        editMode = 0;
        firstOption = 0;
        lastOption = 12;
        menuDefault = 6;
        option = 0;
        rotation = 0;
        placeHighlight = false;
        unsavedChanges = false;
        showCellCursor = true;
        IsoMap.setCursorColor(new int[]{52, 202, 108});
        IsoMap.setShowCursor(showCellCursor);
        // The cursor starts on the middle cell, e.g. column 8 of 16. The view is centred 6 pixels
        // past that cell's screen position, and the resulting anchor becomes the editor's scroll
        // position in scrollX and scrollY.
        cursorX = IsoMap.mapCols >> 1;
        cursorY = IsoMap.mapRows >> 1;
        IsoMap.cellToScreen(cursorX, cursorY);
        IsoMap.setAnchor(IsoMap.isoX + 6, IsoMap.isoY + 6);
        scrollX = IsoMap.anchorX;
        scrollY = IsoMap.anchorY;
        IsoMap.setAnchor(scrollX, scrollY);
        IsoMap.requestRedraw();
        nameBuffer = new byte[10];
    }

    // Leaves the map editor and sets editorScreen to 4:
    private static final void leaveEditor() {
        GameEngine.unloadGroup(1);
        GameEngine.unloadGroup(2);
        IsoMap.releaseBuffer();
        IsoMap.setViewOffset(0, 0);
        editorScreen = 4;
        recordBuffer = null;
        System.gc();
    }

    // Handles the input of the current screen state:
    private static final void handleEditorInput() {
        if (editorScreen == 1) {
            moveSelection(editorMenuItems);
            handleEditorMenuInput();
            return;

        } else if (editorScreen == 2) {
            handleTrackListInput();
            return;
        } else if (editorScreen == 3) {
            handleDialogInput();
            return;
        }

            if (GameEngine.isKeyPressed(16)) {
                // Slot mode ignores this key. Options 12 and 20 restore the tile under the cursor,
                // and every other option applies a move.
                if (editMode == 2) return;
                if (!((option == 12) ||
                        (option == 20))) placePiece();
                else removePiece(cursorX, cursorY, true);
            } /* Escape */ else if (GameEngine.isKeyPressed(0x40000)) {
                setScreenState((byte) 1, (byte) -1);
            } /* Switch mode */ else if (GameEngine.isKeyPressed(0x8000)) {
                // Toggling mode also resets the selectable range, to 0 through paletteColors.length
                // - 1 in slot mode and 0 through 12 in option mode, and sets the variant back to
                // 0.
                if (editMode == 0) {
                    editMode = 2;
                    lastOption = (byte) (paletteColors.length - 1);
                    firstOption = 0;
                } else {
                    editMode = 0;
                    lastOption = 12;
                    firstOption = 0;
                }
                rotation = 0;
            } /* Toggle map cursor */ else if (GameEngine.isKeyPressed(0x10000)) {
                showCellCursor = !showCellCursor;
                IsoMap.setShowCursor(showCellCursor);
                IsoMap.requestRedraw();
            } /* Change option */ else if (GameEngine.isKeyPressed(0x00A0)) {
                cyclePieceOrPalette();
            } /* Change option variant */ else if (GameEngine.isKeyPressed(0x2800)) {
                if (editMode == 2) return;
                rotatePiece();
            } /* Move cursor */
            else {
                handleCursorMove();
            }

        // Only reached in the editor path; the blink ends once animationTick drops below 0.
        if (placeHighlight) {
            animationTick--;

            if (animationTick < 0) {
                placeHighlight = false;
            }
        }
    }

    /**
     * Draws the screen of the current screen state.
     */
    private static final void drawEditor() {
        // State 1 repaints the map and HUD under its panel only when repaintNeeded is set; any
        // state other than 1, 2 and 3 draws the editor HUD.
        switch (MapRenderer.editorScreen) {
            case 1:
                if (repaintNeeded) drawEditorView();
                drawMenuPanel(editorMenuItems);
                break;
            case 2:
                drawMenu();
                break;
            case 3:
                drawEditorView();
                drawDialog();
                break;
            default:
                drawEditorView();
        }
    }

    // Draws the map and the HUD onto the screen:
    private static final void drawEditorView() {
        int item, titleIndex;

        int topRowY = 21;
        IsoMap.setAnchor(scrollX, scrollY);
        IsoMap.draw(graphics);
        drawSelectionFrame();

        GameEngine.selectImage(0x02, 0);
        drawArgs[0] = 3;
        drawArgs[1] = 0;
        drawArgs[2] = 0;
        GameEngine.drawSprite(scrollX + IsoMap.cameraX, scrollY + IsoMap.cameraY + (20), drawArgs);

        // Title of the selected slot or option:
        item = titleIndex = editMode == 2 ? palette : option;

        if (editMode == 2) titleIndex = item + 13;

        GameEngine.setTextStyle(0);
        int txtWidth = GameEngine.textWidth(editorTitleIds[titleIndex]);
        // The subtraction binds before the shift, so x = (128 - txtWidth) / 2.
        GameEngine.drawText(DISPLAY_WIDTH - txtWidth >> 1, 21, editorTitleIds[titleIndex]);

        graphics.setColor(0x808080);
        graphics.fillRect(0, 0, DISPLAY_WIDTH, 20);
        if (!hudVisible) return;

        int icon8Width = GameEngine.spriteWidth(8, 0);
        int icon12Width = GameEngine.spriteWidth(12, 0);
        int icon12Height = GameEngine.spriteHeight(12, 0);
        int icon10Height = GameEngine.spriteHeight(10, 0);
        int icon5Height = GameEngine.spriteHeight(5, 0);
        // Horizontal room left between the two top icons and their labels; a wider title pushes
        // that top row down by one fontHeight.
        int nameContentPoint = DISPLAY_WIDTH - icon8Width * 2 - GameEngine.textWidth(956) * 2 - 8 - 8;

        // Move the icons down when the title is too wide:
        if (txtWidth > nameContentPoint) {
            topRowY = 21 + fontHeight;
        }

        int[] spriteIds = new int[]{8, 8, 12, 12, 5, 10};
        int[] spriteFlags = new int[]{0, IsoMap.SPRITE_MIRROR_FLAG, IsoMap.SPRITE_MIRROR_FLAG, 0, 0, 0};

        int[] spriteX = new int[]{4, 124, 4 + GameEngine.spriteWidth(12, 0), 124 - GameEngine.spriteWidth(12, 0), 124 - GameEngine.spriteWidth(5, 0), 64};
        int[] spriteY = new int[]{topRowY, topRowY, DISPLAY_HEIGHT - icon5Height - icon12Height - 2, DISPLAY_HEIGHT - icon5Height - icon12Height - 2, DISPLAY_HEIGHT - icon5Height - 1, DISPLAY_HEIGHT - icon5Height - icon10Height - 2};

        // Labels 0 to 3 pair with sprites 0 to 3. The last label ends at x 64, where the sixth
        // sprite starts, and sprite 4 has no label.
        int[] labelTexts = new int[]{952, 956, 1037, 1039, 1041};

        int[] labelX = new int[]{6 + icon8Width, 122 - icon8Width - GameEngine.textWidth(956), 6 + icon12Width, 122 - icon12Width - GameEngine.textWidth(1039), 64 - GameEngine.textWidth(1041)};
        int[] labelY = new int[]{topRowY, topRowY, DISPLAY_HEIGHT - icon5Height - icon12Height - 2, DISPLAY_HEIGHT - icon5Height - icon12Height - 2, DISPLAY_HEIGHT - icon5Height - icon10Height - 2};

        for (int i = 0; i < labelTexts.length; i++) {
            if ((editMode == 2) && ((i == 2) || (i == 3))) continue;

            GameEngine.setTextStyle(0);
            GameEngine.drawText(labelX[i], labelY[i], labelTexts[i]);

        }

        for (int i = 0; i < spriteIds.length; i++) {
            if ((editMode == 2) && (i >= 2) && (i <= 3)) continue;
            // Only elements 0 and 2 change per sprite; element 1 keeps the 0 set above.
            drawArgs[0] = spriteIds[i];
            drawArgs[2] = spriteFlags[i];
            GameEngine.drawSprite(spriteX[i], spriteY[i], drawArgs);
        }
    }

    /**
     * Changes the screen state and sets up the new state. For state 3 with
     * entry 8 the name of the current slot is loaded for editing.
     */
    private static final void setScreenState(byte state, byte entry) {

        // Cleanup runs for the state being left, before editorScreen changes. Leaving state 2 drops
        // the background and rebuilds the map back buffer that entering state 2 released, so the
        // two are never held together.
        switch (MapRenderer.editorScreen) {
            // Release menu resources:
            case 2:
                background = null;
                System.gc();
                IsoMap.resetView();
                IsoMap.requestRedraw();
                break;
            default:
                break;
        }
        switch (state) {
            case 0:
                hudVisible = true;
                break;
            case 1:
                hudVisible = false;
                cursor = 0;
                repaintNeeded = true;
                break;
            case 2:
                IsoMap.releaseBuffer();
                loadBackground(3);
                // The popup cursor starts at row 2, the first toggle row.
                cursor = 2;
                repaintNeeded = true;
                break;
            case 3:

                hudVisible = false;

                dialogType = entry;
                if (entry == 8) {
                    // Each record is 19 bytes; a nonzero byte 0 marks it as used, and bytes 9 to
                    // 18 hold the name.
                    int recordStart = levelIndex * 19;

                    if (GameEngine.saveData[recordStart] != 0) {
                        int nameStart = recordStart + 9;
                        byte nameEnd = -1;
                        for (byte j = 0; j < 10; j++) {
                            nameBuffer[j] = GameEngine.saveData[nameStart + j];

                            // Only the first space counts: "BOB" followed by spaces gives nameEnd = 2,
                            // so editing resumes on the last B. A name that starts with a space,
                            // or has no space at all, leaves nameEnd at -1, which then becomes 9.
                            if ((nameBuffer[j] == 32) && (nameEnd == -1)) {
                                // Name ends at the last present character:
                                nameEnd = (byte) (j - 1);
                            }
                        }

                        if ((nameEnd < 0) || (nameEnd >= 10)) {
                            nameEnd = 9;
                        }
                        currentChar = nameBuffer[nameEnd];
                        nameCursor = nameEnd;
                    } else {
                        // Fill the name with spaces:
                        for (int j = 0; j < 10; j++) {
                            nameBuffer[j] = 0x20;
                        }
                        nameCursor = 0;
                        currentChar = 0x41;
                    }
                }
                break;
            default:
                break;
        }
        editorScreen = state;
    }

    // Scrolls the map editor view; the scroll step grows while a key is held:
    private static final void handleCursorMove() {
        int x = scrollX;
        int y = scrollY;
        if (GameEngine.isHeld(15)) {
            holdTicks++;
        } else {
            holdTicks = 0;
        }
        int step = holdTicks < 10 ? holdTicks : 10;
        if (GameEngine.isHeld(4)) {
            x -= step;
        } else if (GameEngine.isHeld(8)) {
            x += step;
        } else if (GameEngine.isHeld(1)) {
            y -= step;
        } else {
            if (!GameEngine.isHeld(2)) {
                return;
            }
            y += step;
        }
        if (placeHighlight) {
            placeHighlight = false;
        }
        // The move is kept only when the new point maps to a cell inside the map; otherwise the
        // anchor and cursor stay where they are. clampCursor may then pull the cell cursor inward
        // without moving the anchor.
        IsoMap.toCell(x, y);
        if (IsoMap.cellX >= 0 && IsoMap.cellX < IsoMap.mapCols && IsoMap.cellY >= 0 && IsoMap.cellY < IsoMap.mapRows) {
            cursorX = IsoMap.cellX;
            cursorY = IsoMap.cellY;
            scrollX = x;
            scrollY = y;
            clampCursor();
            return;
        }
    }

    // Selects the previous or next option, or the slot in slot mode:
    private static final void cyclePieceOrPalette() {
        byte selected = editMode == 2 ? palette : option;
        if (GameEngine.isKeyPressed(32)) {
            if (--selected < firstOption) {
                selected = lastOption;
            }
        } else if (GameEngine.isKeyPressed(128) && ++selected > lastOption) {
            selected = firstOption;
        }
        if (editMode == 2) {
            palette = selected;
            setPaletteColor(palette);
            IsoMap.requestRedraw();
            unsavedChanges = true;
            return;
        }
        option = selected;
        // Options other than 0, 3, 4, 5 and 6 allow only variants 0 and 1, so variant 2 or 3 falls
        // to 0 or 1, keeping its low bit.
        if (option != 0 && option != 3 && option != 4 && option != 5 && option != 6 && rotation > 1) {
            rotation -= 2;
        }
        // The cell cursor is recomputed from the scroll anchor, so a clamp made for the previous
        // option is undone before the new option's clamp.
        IsoMap.toCell(scrollX, scrollY);
        cursorX = IsoMap.cellX;
        cursorY = IsoMap.cellY;
        if (editMode == 0) {
            clampCursor();
        } else {
            rotation = 0;
        }
        if (option == 12 || option == 20) {
            placeHighlight = false;
        }
    }

    // Cycles through the variants of the selected option:
    private static final void rotatePiece() {
        placeHighlight = false;
        if (option != 11 && option != 12) {
            int max = 0;
            if (editMode == 0) {
                max = 1;
                if (option == 0 || option == 3 || option == 5 || option == 6 || option == 4 || option == 9) {
                    max = 3;
                }
            }
            if (GameEngine.isKeyPressed(2048)) {
                rotation--;
                if (rotation < 0) {
                    rotation = (byte) max;
                }
            } else if (GameEngine.isKeyPressed(8192)) {
                rotation++;
                if (rotation > max) {
                    rotation = 0;
                }
            }
            if (editMode == 0) {
                clampCursor();
            }
            return;
        }
    }

    // Keeps the cursor inside the map area allowed for the selected option:
    private static final void clampCursor() {
        int minX = 0;
        int minY = 0;
        int maxX = IsoMap.mapCols - 1;
        int maxY = IsoMap.mapRows - 1;
        if (option == 0) {
            minY = 1;
            minX = 1;
            if (rotation != 0 && rotation != 2) {
                maxY -= 2;
            } else {
                maxX -= 2;
            }
        } else if (option >= 5 && option <= 6) {
            minX = 1;
            minY = 1;
        } else {
            if (option < 1 || option > 2) {
                return;
            }
            if ((rotation & 1) == 0) {
                minX = 1;
            } else {
                minY = 1;
            }
        }
        if (cursorX < minX) {
            cursorX = minX;
        }
        if (cursorY < minY) {
            cursorY = minY;
        }
        if (option == 0) {
            if (cursorX > maxX) {
                cursorX = maxX;
            }
            if (cursorY > maxY) {
                cursorY = maxY;
            }
        }
    }

/*
 * Runs an isometric map editor: it previews the selected piece at the cursor, writes or clears
 * multi-cell pieces in IsoMap.cellData, and saves, loads and deletes maps in 19-byte slots of
 * GameEngine.saveData. Cells hold a code stored as code minus 128, so reads add 128 back, and a
 * code of 253 or more means an empty cell. The piece mode (option) and its rotation (rotation, 0 to
 * 3) decide the footprint in both the preview (drawSelectionFrame) and the edit (placePiece), and
 * collectPieceCells rebuilds the same footprint when a piece is removed. Before a save,
 * validateTrack walks the track with walkPath and compares the walk's length with a count of track
 * cells. Edits set unsavedChanges, while loading and saving clear it.
 */
    /** Draws a preview of the piece at the cursor and the diamond outline around it. */
    private static final void drawSelectionFrame() {
        // Up to eight parts: screen position px/py and glyph in tiles, with partCount counting how many
        // are used. outline holds the diamond's bottom, left, top and right corners, in that
        // order.
        int[] tiles = new int[8];
        int[] px = new int[8];
        int[] py = new int[8];
        int[] outlineX = new int[4];
        int[] outlineY = new int[4];
        int partCount = 1;
        // IsoMap.cellToScreen leaves the cursor cell's screen position in IsoMap.isoX/isoY. The
        // origin and a further 32 px downward offset are added to that.
        IsoMap.cellToScreen(cursorX, cursorY);
        px[0] = IsoMap.isoX + IsoMap.cameraX;
        py[0] = IsoMap.isoY + IsoMap.cameraY + 12 + 20;
        // Parts that a mode does not move stay on the anchor, so a mode only needs to set the
        // parts that differ.
        for (int i = 0; i < px.length; i++) {
            px[i] = px[0];
            py[i] = py[0];
        }
        // Default outline for one cell, 48 px wide and 24 px tall. For example, an anchor at
        // (100,50) gives the corners (100,62), (76,50), (100,38) and (124,50).
        outlineX[0] = px[0];
        outlineY[0] = py[0] + 12;
        outlineX[1] = px[0] - 24;
        outlineY[1] = py[0];
        outlineX[2] = px[0];
        outlineY[2] = py[0] - 12;
        outlineX[3] = px[0] + 24;
        outlineY[3] = py[0];

        // Modes 12 and 20 skip the piece preview and draw only the outline.
        if (option != 12 && option != 20) {
            byte kind = modeToEntityKind(option);
            tiles[0] = tileCodeFor(kind, rotation);
            switch (option) {
                // The eight-cell piece steps 24 px sideways and 12 px vertically per cell, which
                // is one isometric cell. Rotations 1 and 3 mirror the layout of 0 and 2
                // horizontally.
                case 0: {
                    partCount = 8;
                    switch (rotation) {
                        case 0 :
                        case 2 :
                            px[1] = px[0] + 24;
                            py[1] = py[0] + 12;
                            px[2] = px[1] + 24;
                            py[2] = py[1] + 12;
                            px[3] = px[2] + 24;
                            py[3] = py[1];
                            px[4] = px[2];
                            py[4] = py[0];
                            px[5] = px[1];
                            py[5] = py[4] - 12;
                            px[6] = px[0];
                            py[6] = py[5] - 12;
                            px[7] = px[6] - 24;
                            py[7] = py[5];
                            // The outline is widened so it encloses the whole eight-cell footprint
                            // instead of the single anchor cell.
                            outlineX[0] = px[2];
                            outlineY[0] = py[2] + 12;
                            outlineX[1] = px[3] + 24;
                            outlineY[1] = py[3];
                            outlineX[2] = px[6];
                            outlineY[2] = py[6] - 12;
                            outlineX[3] = px[7] - 24;
                            outlineY[3] = py[7];
                            break;
                        case 1 :
                        case 3 :
                            px[1] = px[0] - 24;
                            py[1] = py[0] + 12;
                            px[2] = px[1] - 24;
                            py[2] = py[1] + 12;
                            px[3] = px[2] - 24;
                            py[3] = py[1];
                            px[4] = px[2];
                            py[4] = py[0];
                            px[5] = px[1];
                            py[5] = py[4] - 12;
                            px[6] = px[0];
                            py[6] = py[5] - 12;
                            px[7] = px[6] + 24;
                            py[7] = py[5];
                            outlineX[0] = px[2];
                            outlineY[0] = py[2] + 12;
                            outlineX[1] = px[3] - 24;
                            outlineY[1] = py[3];
                            outlineX[2] = px[6];
                            outlineY[2] = py[6] - 12;
                            outlineX[3] = px[7] + 24;
                            outlineY[3] = py[7];
                            break;
                    }

                    // Part 1 repeats the anchor glyph. The other six parts use five consecutive
                    // glyphs of kind 19, with glyph + 2 drawn twice.
                    tiles[1] = tiles[0];
                    int glyph = tileCodeFor((byte) 19, rotation);
                    tiles[2] = glyph;
                    tiles[3] = glyph + 1;
                    tiles[4] = glyph + 2;
                    tiles[5] = glyph + 2;
                    tiles[6] = glyph + 3;
                    tiles[7] = glyph + 4;
                    break;
                }
                case 1:
                case 2: {
                    // Two-cell piece: part 1 moves one cell in the rotation direction, and the two
                    // outline corners on that side move with it. For example, rotation 0 shifts
                    // part 1 by (-24,-12) and moves the left and top corners by the same amount.
                    partCount = 2;
                    switch (rotation) {
                        case 0:
                            px[1] -= 24;
                            outlineX[1] -= 24;
                            outlineY[1] -= 12;
                            outlineX[2] -= 24;
                            py[1] -= 12;
                            outlineY[2] -= 12;
                            break;
                        case 1:
                            px[1] += 24;
                            py[1] -= 12;
                            outlineX[2] += 24;
                            outlineY[2] -= 12;
                            outlineX[3] += 24;
                            outlineY[3] -= 12;
                            break;
                        case 2:
                            px[1] += 24;
                            py[1] += 12;
                            outlineX[0] += 24;
                            outlineY[0] += 12;
                            outlineX[3] += 24;
                            outlineY[3] += 12;
                            break;
                        case 3:
                            px[1] -= 24;
                            py[1] += 12;
                            outlineX[0] -= 24;
                            outlineY[0] += 12;
                            outlineX[1] -= 24;
                            outlineY[1] += 12;
                            break;
                    }

                    // The second part takes the glyph for orientation index rotation + 2.
                    tiles[1] = tileCodeFor(kind, (byte) (rotation + 2));
                    break;
                }
                case 5:
                case 6: {
                    // Four-cell piece: parts sit left-up, right-up and straight above (24 px
                    // higher) the anchor. The left, top and right outline corners are raised to
                    // match.
                    partCount = 4;
                    px[1] = px[0] - 24;
                    py[1] = py[0] - 12;
                    px[2] = px[0] + 24;
                    py[2] = py[0] - 12;
                    py[3] = py[0] - 24;
                    outlineX[1] -= 24;
                    outlineY[1] -= 12;
                    outlineY[2] -= 24;
                    outlineX[3] += 24;
                    outlineY[3] -= 12;
                    // Kind 9 moves the glyph group of the other three parts from 6 to 10.
                    int glyph = tileCodeFor((byte) (6 + (kind == 9 ? 4 : 0)), rotation);
                    tiles[1] = glyph;
                    tiles[2] = glyph + 1;
                    tiles[3] = glyph + 2;
                    break;
                }
            }

            for (int i = 0; i < partCount; i++) {
                drawTile(px[i], py[i], tiles[i]);

                // 253 means the tile has no overlay sprite
                int overlay = overlayTileFor(tiles[i]);
                if (overlay != 253) {
                    // Overlays are placed with per-sprite offsets from IsoMap.tileOffsetX/Y.
                    drawTile(px[i] + IsoMap.tileOffsetX[overlay], py[i] + IsoMap.tileOffsetY[overlay], overlay);
                }
            }
        } else if (tileToCategory(IsoMap.getTile(cursorX, cursorY, 2)) == 16) {
            outlineY[0] -= 19;
            outlineY[1] -= 19;
            outlineY[2] -= 19;
            outlineY[3] -= 19;
        }

        // RGB values for Graphics.setColor: white by default, blue after a placement, and red for
        // modes 12 and 20, which overrides the blue.
        int color = 16777215;
        if (placeHighlight) {
            color = 255;
        }
        if (option == 12 || option == 20) {
            color = 16711680;
        }
        graphics.setColor(color);
        // The four lines close the diamond in corner order 0, 1, 2, 3, back to 0.
        graphics.drawLine(outlineX[0], outlineY[0], outlineX[1], outlineY[1]);
        graphics.drawLine(outlineX[1], outlineY[1], outlineX[2], outlineY[2]);
        graphics.drawLine(outlineX[2], outlineY[2], outlineX[3], outlineY[3]);
        graphics.drawLine(outlineX[3], outlineY[3], outlineX[0], outlineY[0]);
    }

    /** Draws a single tile; flag bit 6 mirrors it and shifts it 2px right, bit 7 flips it and shifts it 1px down. */
    private static final void drawTile(int x, int y, int tileIdx) {
         // Tile flags and sprite id are both looked up by tile index in the IsoMap tables.
         int flags = IsoMap.tileFlags[tileIdx];
         int transform = 0;
         if ((flags & 0x40) > 0) {
             transform = IsoMap.SPRITE_MIRROR_FLAG;
             x += 2;
         }
         if ((flags & 0x80) > 0) {
             transform |= IsoMap.SPRITE_FLIP_FLAG;
             y += 1;
         }
         // Overwrites the shared drawArgs, so callers must not rely on its contents after this
         // call.
         drawArgs[0] = IsoMap.tileSpriteIds[tileIdx];
         drawArgs[1] = 0;
         drawArgs[2] = transform;
         // Layer 1 is selected before every draw, so callers never set it themselves.
         GameEngine.selectImage(1, 0);
         GameEngine.drawSprite(x, y, drawArgs);
     }


    /** Applies the selected piece onto the cursor's cell(s) on the map. */
    private static final void placePiece() {
        // Map cells (partX, partY) and tile codes for each part of the piece, with partCount counting the
        // parts. This mirrors drawSelectionFrame's layout, but in cell units.
        int[] partX = new int[8];
        int[] partY = new int[8];
        int[] codes = new int[8];
        int partCount = 1;

        // Every part starts on the cursor cell, so each mode only changes the parts that differ.
        for (int i = 0; i < partX.length; i++) {
            partX[i] = cursorX;
            partY[i] = cursorY;
        }

        byte kind = modeToEntityKind(option);
        codes[0] = tileCodeFor(kind, rotation);
        
        switch (option) {
            case 0: {
                partCount = 8;
                switch (rotation) {
                    // Rotations 0 and 2 cover the relative cells (0,0), (1,0), (2,0), (2,-1),
                    // (1,-1), (0,-1), (-1,-1) and (-1,0), a loop around a 4 by 2 block.
                    case 0 :
                    case 2 :
                        partX[1] = partX[0] + 1;
                        
                        partX[2] = partX[1] + 1;

                        partX[3] = partX[2];
                        partY[3] = partY[2] - 1;

                        partX[4] = partX[1];
                        partY[4] = partY[3];

                        partX[5] = partX[0];
                        partY[5] = partY[4];
                        
                        partX[6] = partX[5] - 1;
                        partY[6] = partY[5];
                        
                        partX[7] = partX[6];
                        break;
                    case 1 :
                    case 3 :
                        // Rotations 1 and 3 cover the relative cells (0,0), (0,1), (0,2), (-1,2),
                        // (-1,1), (-1,0), (-1,-1) and (0,-1).
                        partY[1] = partY[0] + 1;
                        partY[2] = partY[1] + 1;
                        partX[3] = partX[2] - 1;
                        partY[3] = partY[2];
                        partX[4] = partX[3];
                        partY[4] = partY[1];
                        partX[5] = partX[4];
                        partY[5] = partY[0];
                        partX[6] = partX[5];
                        partY[6] = partY[5] - 1;
                        partY[7] = partY[6];
                        break;
                }
                
                codes[1] = codes[0];
                int glyph = tileCodeFor((byte) 19, rotation);
                codes[2] = glyph;
                codes[3] = glyph + 1;
                codes[4] = glyph + 2;
                codes[5] = glyph + 2;
                codes[6] = glyph + 3;
                codes[7] = glyph + 4;
                break;
            }
            case 1:
            case 2: {
                // Two-cell piece: the second cell is the neighbour in the rotation direction, and
                // its glyph uses orientation rotation + 2.
                partCount = 2;
                partX[1] += dirDeltaX[rotation];
                partY[1] += dirDeltaY[rotation];
                codes[1] = tileCodeFor(kind, (byte) (rotation + 2));
                break;
            }
            case 5:
            case 6: {
                // Four-cell piece covers (0,0), (-1,0), (0,-1) and (-1,-1) relative to the cursor,
                // the same square that collectPieceCells rebuilds for glyph offset 0.
                partCount = 4;
                partX[1]--;
                partY[2]--;
                partX[3]--;
                partY[3]--;
                int glyph = tileCodeFor((byte) (6 + (kind == 9 ? 4 : 0)), rotation);
                codes[1] = glyph;
                codes[2] = glyph + 1;
                codes[3] = glyph + 2;
                break;
            }
        }

        // Placing this piece must keep a floor cell under it once the map already has one
        if (option == 0) {
            int onFloor = 0;
            // Inside this branch option is 0, so the bound is 0 and only the anchor cell's layer 0
            // is tested for a kind-0 code.
            for (int i = 0; i <= (option == 0 ? 0 : 1); i++) {
                int p = IsoMap.getTile(partX[i], partY[i], 0);
                if (p < 253 && tileToCategory(p) == 0) {
                    onFloor = 1;
                    break;
                }
            }
            // If a kind-0 piece already exists and the anchor is not on one, the editor switches
            // to screen state 3 and places nothing.
            if (onFloor == 0 && hasStartPiece) {
                setScreenState((byte) 3, (byte) 0);
                return;
            }
            if (!hasStartPiece) {
                 hasStartPiece = true;
            }
        }
 
        // A kind-16 piece is written to layer 2. The layer-0 piece under its anchor is cleared
        // only when that piece is kind 15 or 17.
        if (kind == 16) {
            byte anchorCategory = tileToCategory(IsoMap.getTile(partX[0], partY[0], 0));
            if (anchorCategory == 15 || anchorCategory == 17) {
                removePiece(partX[0], partY[0], false);
            }
        } else {
            // Kinds 15 and 17 first clear any layer-2 tile at the anchor. Then every target cell's
            // layer-0 piece is removed whole, so a new piece never leaves half of an overlapped
            // piece behind.
            if (kind == 15 || kind == 17) {
                removePiece(partX[0], partY[0], true);
            }
            for (int i = 0; i < partCount; i++) {
                removePiece(partX[i], partY[i], false);
            }
        }

        for (int i = 0; i < partCount; i++) {
            // The code is stored minus 128 so that 0 to 255 fits a signed byte. IsoMap.queueTile records
            // the change on the same layer.
            final int si = IsoMap.cellIndex(partX[i], partY[i], kind == 16 ? 2 : 0);
            IsoMap.cellData[si] = (byte) (codes[i] - 128);
            IsoMap.queueTile(codes[i], 0, partX[i], partY[i], kind == 16 ? 2 : 0);

            // Overlay sprites always go to layer 0, even when the piece itself is on layer 2.
            int p = overlayTileFor(codes[i]);
            if (p != 253) {
                IsoMap.setOverlayTile(p, 0, partX[i], partY[i], 0);
                IsoMap.queueTile(p, 0, partX[i], partY[i], 0);
            }
        }

        if (option == 0) {
            hasStartPiece = true;
        }

        // A successful placement turns the outline blue, starts a 15-tick animation and marks the
        // map as edited.
        placeHighlight = true;
        animationTick = 15;
        unsavedChanges = true;
    }

    /** Clears the piece lying on (x,y); with upperOnly set, a tile on the upper layer is cleared first if there is one. */
    private static final void removePiece(int x, int y, boolean upperOnly) {
        // A layer-2 code below 253 is cleared to 127, which reads back as 255 (empty), and queued.
        // The method then returns without touching layer 0.
        if (upperOnly) {
            final int si = IsoMap.cellIndex(x, y, 2);
            int code;
            if ((code = IsoMap.cellData[si] + 128) < 253) {
                IsoMap.cellData[si] = 127;
                IsoMap.queueTile(code, 0, x, y, 2);
                return;
            }
        }

        int[] rx = new int[8];
        int[] ry = new int[8];
        rx[0] = x;
        ry[0] = y;

        // collectPieceCells expands the anchor into all cells of its piece. A result of 0 means
        // the anchor was empty.
        byte partCount = collectPieceCells(rx, ry);
        if (partCount == 0) return;
        for (int i = 0; i < partCount; i++) {
            final int si = IsoMap.cellIndex(rx[i], ry[i], 0);
            int code = IsoMap.cellData[si] + 128;
            // The old code is queued for every cell, even one already empty.
            IsoMap.queueTile(code, 0, rx[i], ry[i], 0);
            if (code < 253) {
                int p = overlayTileFor(code);
                if (p != 253) {
                    // When a cell has an overlay, the overlay cell is reset through id 255 and its
                    // sprite id is queued.
                    IsoMap.setOverlayTile(255, 0, rx[i], ry[i], 0);
                    IsoMap.queueTile(p, 0, rx[i], ry[i], 0);
                }
                IsoMap.cellData[si] = 127;
                byte entityKind = tileToCategory(code);
                // Removing a kind-0 tile clears hasStartPiece, so the next mode-0 piece may be
                // placed anywhere.
                if (entityKind == 0) hasStartPiece = false;
            }
        }
        unsavedChanges = true;
    }

    /** Fills x/y with the cells of the piece whose anchor is (x[0], y[0]) and returns how many there are. */
    private static final byte collectPieceCells(int[] x, int[] y) {
        // Anchor code on layer 0. An empty anchor (253 or more) returns 0 and leaves x and y
        // untouched.
        int anchorIndex = IsoMap.cellIndex(x[0], y[0], 0);
        int anchorCode = IsoMap.cellData[anchorIndex] + 128;
        if (anchorCode >= 253) return 0;
        byte category = tileToCategory(anchorCode);
        byte orientation = tileHeading(anchorCode);
        // The group picks the footprint: 0 is the eight-cell piece, 1 and 2 are two cells, 5 and 6
        // are four cells, and anything else is one cell.
        byte group = pieceGroupOf(category);
        for (int i = 1; i < x.length; i++) {
            x[i] = x[0];
            y[i] = y[0];
        }
        switch (group) {
            case 0: {
                // Collect the floor pieces from the end of the map backwards, at most 8 of them
                int n = 0;
                // Group 0 ignores the anchor and scans every layer from the last index down for
                // the listed codes, converting each index to cell coordinates. The loop breaks
                // once the eighth match is stored, so at most 8 are returned, and fewer if fewer
                // exist.
                for (int i = IsoMap.cellData.length - 1; i >= 0; i--) {
                    int code = IsoMap.cellData[i] + 128;
                    if (code == 0 || code == 37 || code == 19 || code == 50 || code >= 79 && code <= 88) {
                        IsoMap.indexToCell(i);
                        x[n] = IsoMap.cellX;
                        y[n] = IsoMap.cellY;
                        if (++n > 7) break;
                    }
                }
                return (byte) n;
            }
            case 1:
            case 2: {
                // The neighbour follows the piece's orientation, using the same direction steps as
                // walkPath: 0 is x-1, 1 is y-1, 2 is x+1 and 3 is y+1.
                switch (orientation) {
                    case 0 : x[1] -= 1; break;
                    case 1 : y[1] -= 1; break;
                    case 2 : x[1] += 1; break;
                    case 3 : y[1] += 1; break;
                }
                return 2;
            }
            case 5:
            case 6: {
                // quarter tells which of the group's four glyphs lies on the clicked cell, and each case
                // shifts the cells to cover the whole square. For example, quarter 1 yields (1,0),
                // (0,0), (1,-1) and (0,-1).
                int quarter = anchorCode - tileCodeFor(category, orientation);
                switch (quarter) {
                    case 0 : x[1] -= 1; y[2] -= 1; x[3] -= 1; y[3] -= 1; break;
                    case 1 : x[0] += 1; x[2] += 1; y[2] -= 1; y[3] -= 1; break;
                    case 2 : y[0] += 1; x[1] -= 1; y[1] += 1; x[3] -= 1; break;
                    case 3 : x[0] += 1; y[0] += 1; y[1] += 1; x[2] += 1; break;
                }
                return 4;
            }
            default:
                return 1;
        }
    }

    /** Loads slot `slot` into the editor map; an empty slot starts a fresh map. */
    private static final boolean loadSlot(byte slot) {
        // Each slot is 19 bytes: byte 0 is a marker (0 for empty, otherwise plus or minus the
        // palette + 1), the record id is read from offset 1, and bytes 5 to 8 are reset on load,
        // save and delete.
        int slotOffset = slot * 19;
        // An empty slot starts a new 2 by 2 by 4 map with palette 0 and no kind-0 piece, and
        // returns true.
        if (GameEngine.saveData[slotOffset] == 0) {
            palette = 0;
            setPaletteColor(palette);
            IsoMap.allocateMap(2, 2, 4);
            IsoMap.requestRedraw();
            hasStartPiece = false;
            // The lap record starts unset, as in initSaveData.
            GameEngine.writeInt(Integer.MAX_VALUE, GameEngine.saveData, slotOffset + 5);
            
            unsavedChanges = false;
            return true;
        }
        // The map is decoded from recordBuffer even when loadRecord returns 0 or less. The method then
        // returns false after still redrawing and setting the palette.
        int loadedLength = GameEngine.loadRecord(GameEngine.readInt(GameEngine.saveData, slotOffset + 1), recordBuffer);
        IsoMap.loadChunkFromBytes(0, recordBuffer, 0);
        placeOverlays();
        // The sign of the marker is dropped. For example, a marker of -3 gives palette 2.
        palette = (byte) (Math.abs(GameEngine.saveData[slotOffset]) - 1);
        setPaletteColor(palette);
        if (loadedLength > 0) {
            // A track start found by findStartCells marks the map as already holding its kind-0
            // piece.
            hasStartPiece = findStartCells() != null;
            unsavedChanges = false;
            System.gc();
            return true;
        } else {
            return false;
        }
    }

    /** Saves the editor map to the selected slot; returns the validation result, or -2 if the record was not written. */
    private static final byte saveSlot() {
        // Two zero bytes are set before encoding, and the record is written with the encoded
        // length plus 2.
        recordBuffer[0] = 0;
        recordBuffer[1] = 0;
        int encodedLength = IsoMap.encodeSector(0, recordBuffer, 0);
        int slotOffset = levelIndex * 19;
        int recordId = GameEngine.saveRecord(GameEngine.readInt(GameEngine.saveData, slotOffset + 1), recordBuffer, encodedLength + 2);
        // saveRecord returns -1 on failure. Otherwise the returned id is stored back in the slot.
        if (recordId != -1) {
            // Validation runs after the write, so an invalid map is still stored. The marker's
            // sign records the result: palette 2 gives 3 when valid and -3 when not.
            final byte validation = validateTrack();
            // A negative slot marker flags a map that failed validation
            if (validation == -1) {
                GameEngine.saveData[slotOffset] = (byte) (palette + 1);
            } else {
                GameEngine.saveData[slotOffset] = (byte) -(palette + 1);
            }
            GameEngine.writeInt(recordId, GameEngine.saveData, slotOffset + 1);
            // The lap record starts unset, as in initSaveData.
            GameEngine.writeInt(Integer.MAX_VALUE, GameEngine.saveData, slotOffset + 5);
            unsavedChanges = false;
            return validation;
        } else {
            return -2;
        }
    }

    /** Deletes the record of slot `slot` and clears the slot's fields. */
    private static final boolean deleteSlot(byte slot) {
        int slotOffset = slot * 19;
        // An empty slot counts as deleted without touching the record store.
        if (GameEngine.saveData[slotOffset] == 0) return true;
        int recordId = GameEngine.readInt(GameEngine.saveData, slotOffset + 1);
        try {
            GameEngine.recordStore.deleteRecord(recordId);
        } catch (Exception ignored) {
            // If deleteRecord throws, the slot fields are left unchanged.
            return false;
        }
        GameEngine.saveData[slotOffset] = 0;
        // A record id of -1 marks that the slot has no record.
        GameEngine.writeInt(-1, GameEngine.saveData, slotOffset + 1);
        GameEngine.saveData[slotOffset+5] = 0;
        GameEngine.saveData[slotOffset+5+1] = 0;
        GameEngine.saveData[slotOffset+5+2] = 0;
        GameEngine.saveData[slotOffset+5+3] = 0;
        writeLabelText(slotOffset);
        return true;
    }

    /** Checks the map: -1 if valid, 7 if the path does not cover every piece, else the walk's error code. */
    private static final byte validateTrack() {
        // The walk's errors -5 and -6 are returned as 5 and 6.
        int walkLength = walkPath(true);
        if (walkLength < -1) { return (byte) -walkLength; }
                
        // Counts track cells on every layer, with code 18 counting twice. The total minus 4 must
        // equal the weighted walk length. For example, 24 counted cells match a walk of 20.
        int cellCount = 0;
        for (int i = 0; i < IsoMap.cellData.length; i++) {
            int code = IsoMap.cellData[i] + 128;
            if (code <= lastRotatedCode || (code >= firstPitCode && code <= lastPitCode)) {
                cellCount++;
                if (code == 18) cellCount++;
            }
        }
        cellCount -= 4;
        if (walkLength != cellCount) { return 7; }
        return -1;
    }

    /** Follows the track from its start back to itself; returns its length, -5 if there is no start, -6 on a broken link. */
    private static final int walkPath(boolean weighted) {
        // findStartCells's first entry is the cell index where the walk starts. If there is
        // none, the result is -5.
        int[] start = findStartCells();
        if (start == null) {
            System.gc();
            return -5;
        }
        IsoMap.indexToCell(start[0]);

        // (startX,startY,startZ) keeps the start cell and (x,y,z) moves. dir is the direction 0 to
        // 3 taken from the start code, and last is the previous cell's kind, with 0 before the first
        // step.
        int startX = IsoMap.cellX;
        int startY = IsoMap.cellY;
        int startZ = IsoMap.cellZ;
        int x = startX;
        int y = startY;
        int z = startZ;
        int tile = IsoMap.getTile(x, y, z);
        byte last = 0;
        byte dir = tileHeading(tile);
        boolean closed = false;
        int steps = 0;
        
        while (!closed) {
            if (isTurnCode(tile)) {
                // Special codes swap between paired directions, 0 with 1 and 2 with 3. For
                // example, dir = 2 becomes 3.
                if ((dir & 1) == 0) {
                    dir++;
                } else {
                    dir--;
                }
            }

            if (isReverseTurnCode(tile)) {
                // Blocking codes reverse the direction: (dir + 2) & 3, so 3 becomes 1.
                dir = (byte) (dir + 2 & 3);
            }

            switch (dir) {
                case 0 : x -= 1; break;
                case 1 : y -= 1; break;
                case 2 : x += 1; break;
                case 3 : y += 1; break;
            }
            
            // Reaching the start ends the loop, but that final step is still checked and counted.
            if (startX == x && startY == y && startZ == z) {
                closed = true;
            }
            int prevTile = tile;
            tile = IsoMap.getTile(x, y, z);
            // An empty cell on the current layer makes the walk try the other layer (0 and 2
            // swap). If both are empty, the track is broken.
            if (tile >= 253) {
                z += z < 2 ? 2 : -2;
                tile = IsoMap.getTile(x, y, z);
                if (tile >= 253) { return -6; }
            }
            
            byte current = tileToCategory(tile);

            // Kinds 14 and 9 may be followed only by 14, 9, or a kind 3 accepted by isAdapterAgainst.
            if (last == 14) {
                if (current != 14 && current != 9) {
                    if (current != 3) {
                        return -6;
                    }
                    if (!isAdapterAgainst(dir, tile)) { return -6; }
                }
            } else if (last == 3) {
                if (current == 3) {
                    if (prevTile == 40 && tile != 3 || prevTile == 3 && tile != 40
                            || prevTile == 22 && tile != 53 || prevTile == 53 && tile != 22) { return -6; }
                } else if (current != 14 && current != 9) {
                    if (!isAdapterAgainst(dir, prevTile)) { return -6; }
                } else if (!isAdapterAlong(dir, prevTile)) {
                    return -6;
                }
            } else if (last == 9) {
                if (current != 9 && current != 14) {
                    if (current != 3) {
                        return -6;
                    }
                    if (!isAdapterAgainst(dir, tile)) { return -6; }
                }
            } else {
                // From any other kind, 14 and 9 cannot be entered, and a 3 needs isAdapterAlong.
                if (current == 14 || current == 9) {
                    return -6;
                }
                if (current == 3 && !isAdapterAlong(dir, tile)) {
                    return -6;
                }
            }

            // Kind 16 can be entered only from 15 while moving with dir 0 or 1, or from 17 with dir 2
            // or 3. From 16, the walk may reach 15 only with dir 2 or 3 and 17 only with dir 0 or 1.
            if (last == 16) {
                if (current != 16) {
                    if (current == 15) {
                        if (dir != 3 && dir != 2) { return -6; }
                    } else {
                        if (current != 17) { return -6; }
                        if (dir != 1 && dir != 0) { return -6; }
                    }
                }
            } else if (last == 15) {
                if (dir != 0 && dir != 1) {
                    if (current == 16 || current == 15 || current == 17) {
                        return -6;
                    }
                } else if (current != 16) {
                    return -6;
                }
            } else if (last == 17) {
                if (dir != 2 && dir != 3) {
                    if (current == 16 || current == 15 || current == 17) {
                        return -6;
                    }
                } else if (current != 16) {
                    return -6;
                }
            } else {
                if (current == 16) {
                    return -6;
                }
                if (current == 15) {
                    if (dir == 2 || dir == 3) {
                        return -6;
                    }
                } else if (current == 17 && (dir == 0 || dir == 1)) {
                    return -6;
                }
            }

            last = current;
            // These pieces move the walk to the other layer
            if (current == 15 || last == 17) {
                z += z < 2 ? 2 : -2;
            }
            steps++;
            
            // When weighted is set, these codes add an extra step, so the length matches
            // validateTrack's weighted count.
            if (weighted && (tile == 6 || tile == 44 || tile == 27 || tile == 55 || tile == 10 || tile == 48 || tile == 31 || tile == 59)) {
                steps++;
            }
        }

        // Number of steps taken to return to the start cell.
        return steps;
    }

/*
 * Handles a save-slot naming dialog and message dialogs, maps tile codes to tile types and route
 * ids, and draws route polylines and a one-bit-per-cell minimap over the level view. Routes come
 * from a packed byte resource. Each route record holds a line count, one point count per line,
 * then x,y byte pairs, and routeOffsets gives where each record starts. initRoutes must run before
 * loadRoute, segmentLength or drawRoutes. initMinimap and buildMinimap must fill minimapBits
 * before drawMinimap reads it. Key handling and painting both branch on dialogType, and type 8 is
 * the letter-by-letter name editor that writes into nameBuffer and then GameEngine.saveData.
 */
  /**
   * Per-entity route state with six entries each; initRoutes fills them with -1 to mark them
   * unset.
   */
  private static byte[] routeStates;
  private static byte[] lineCounts;

  private static boolean isAdapterAlong(int direction, int tile)
  {
    // Each direction 0 to 3 accepts exactly one code: 0 needs 3, 1 needs 22, 2 needs 40, 3 needs
    // 53. Any other direction accepts every tile, so isAdapterAlong(2, 40) is true and isAdapterAlong(2,
    // 3) is false.
    if((direction != 0 || tile == 3) && (direction != 2 || tile == 40) && (direction != 1 || tile == 22) && (direction != 3 || tile == 53))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private static boolean isAdapterAgainst(int direction, int tile)
  {
    // Uses the same four codes paired with the opposite direction, so isAdapterAgainst(0, t) equals
    // isAdapterAlong(2, t) for every t.
    if((direction != 0 || tile == 40) && (direction != 2 || tile == 3) && (direction != 1 || tile == 53) && (direction != 3 || tile == 22))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /* number of occupied slots; each slot has 19 bytes, a first byte > 0 means occupied */
  private static final int countValidSlots()
  {
    int count = 0;

    // Twenty slots of 19 bytes each are scanned, so GameEngine.saveData must hold at least 380 bytes. A slot
    // counts only when its first byte is positive.
    for(int slot = 0; slot < 20; ++slot)
    {
      if(GameEngine.saveData[slot * 19] > 0)
      {
        ++count;
      }
    }

    return count;
  }

  /* the slot name lies from offset 9, 10 bytes long */
  private static final void readSlotName(byte slot, byte[] name)
  {
    if(slot >= 0 && slot < 20)
    {
      if(name == null)
      {
        name = new byte[10];
      }

      // Slot 2, for example, reads bytes 47 to 56.
      int offset = slot * 19 + 9;

      for(int i = 0; i < 10; ++i)
      {
        name[i] = GameEngine.saveData[offset + i];
      }

    }
  }

  /* returns the index of the n-th occupied slot */
  private static final byte findSlotIndex(byte position)
  {
    if(position >= 0 && position < 20)
    {
      // Starting at -1 makes the first occupied slot match position 0.
      int used = -1;

      for(int slot = 0; slot < 20; ++slot)
      {
        if(GameEngine.saveData[slot * 19] > 0)
        {
          ++used;
        }

        // used changes only on occupied slots, so the first slot where it equals position is
        // occupied. With slots 1, 4 and 5 occupied, position 1 returns 4.
        if(used == position)
        {
          return (byte)slot;
        }
      }

      // Returned when fewer than position + 1 slots are occupied.
      return -1;
    }

    return -1;
  }

  private static final void handleEditorMenuInput()
  {
    if(GameEngine.isKeyPressed(393232))
    {
      // cursor picks the screen to go to. In modes 1 and 4, a set unsavedChanges overrides the usual
      // target with screen 3, argument 1.
      switch(cursor)
      {
        case 0:
          setScreenState((byte)0, (byte)-1);
          return;
        case 1:
          if(unsavedChanges)
          {
            setScreenState((byte)3, (byte)1);
            return;
          }
          setScreenState((byte)2, (byte)-1);
          return;
        case 2:
          setScreenState((byte)3, (byte)8);
          return;
        case 3:
          setScreenState((byte)5, (byte)-1);
          changeState((byte)11);
          return;
        case 4:
          if(unsavedChanges)
          {
            setScreenState((byte)3, (byte)1);
            return;
          }
          // In mode 4 without unsavedChanges, the game state is changed instead of the screen state.
          changeState((byte)16);
          break;
        default:
          break;
      }

    }
  }

  private static final void handleDialogInput()
  {
    if(dialogType == 8)
    {
      // Any key other than the confirm mask sets unsavedChanges. Confirming without earlier input
      // therefore also calls setScreenState(3, 2) first.
      if(GameEngine.anyKeyPressed() && !GameEngine.isKeyPressed(131072))
      {
        unsavedChanges = true;
      }

      if(GameEngine.isKeyPressed(1))
      {
        // Stepping back from 65 wraps to 90.
        if(currentChar == 65)
        {
          currentChar = 90;
        }
        else
        {
          --currentChar;
        }
      }
      else if(GameEngine.isKeyPressed(2))
      {
        // Stepping forward from 90 wraps to 65.
        if(currentChar == 90)
        {
          currentChar = 65;
        }
        else
        {
          ++currentChar;
        }
      }
      else if(GameEngine.isKeyPressed(4))
      {
        if(nameCursor > 0)
        {
          // The cell being left is blanked with a space (32), so moving left erases that letter.
          nameBuffer[nameCursor] = 32;
          --nameCursor;
        }
      }
      else if(GameEngine.isKeyPressed(24))
      {
        // The cursor stops at 9, the last of the ten name bytes.
        if(nameCursor < 9)
        {
          ++nameCursor;
        }
      }
      else if(GameEngine.isKeyPressed(131072))
      {
        if(!unsavedChanges)
        {
          setScreenState((byte)3, (byte)2);
        }

        byte result;
        // A result of -2 skips copying the name. Afterwards -1 becomes screen argument 2 and -2
        // becomes 3, and any other result passes through unchanged.
        if((result = saveSlot()) != -2)
        {
          for(int i = 0; i < 10; ++i)
          {
            // The name goes to offset 9 of the 19-byte slot, the same place readSlotName reads
            // from.
            GameEngine.saveData[levelIndex * 19 + 9 + i] = nameBuffer[i];
          }
        }

        if(result == -1)
        {
          result = 2;
        }
        else if(result == -2)
        {
          result = 3;
        }

        setScreenState((byte)3, result);
      }
      else if(GameEngine.isKeyPressed(262144))
      {
        setScreenState((byte)0, (byte)-1);
      }

      // This runs after every branch, so the letter is written at the cursor's new position even
      // right after a cursor move.
      nameBuffer[nameCursor] = currentChar;
      return;
    }

    if(dialogType == 1)
    {
      // Dialog 1 reacts only to specific masks, unlike the later branch, which closes the dialog
      // on any key.
      if(GameEngine.isKeyPressed(131088))
      {
        setScreenState((byte)3, (byte)8);
        return;
      }

      if(GameEngine.isKeyPressed(262144))
      {
        if(cursor == 4)
        {
          changeState((byte)16);
          return;
        }

        if(cursor == 1)
        {
          setScreenState((byte)2, (byte)-1);
          return;
        }
      }
    }
    else if(GameEngine.anyKeyPressed())
    {
      // Types 5 to 7 go to screen 3 with argument 2. Types 2 and 3 return to the state chosen by
      // cursor. Everything else falls back to screen 0.
      if(dialogType >= 5 && dialogType <= 7)
      {
        setScreenState((byte)3, (byte)2);
        return;
      }

      if(dialogType == 2 || dialogType == 3)
      {
        if(cursor == 4)
        {
          changeState((byte)16);
          return;
        }

        if(cursor == 1)
        {
          setScreenState((byte)2, (byte)-1);
          return;
        }
      }

      setScreenState((byte)0, (byte)-1);
    }
  }

  private static final void drawDialog()
  {
    GameEngine.drawBackground(0);

    if(dialogType == 8)
    {
      // Padding of fontHeight is added on each side of the name's text width.
      int width = GameEngine.textWidth(nameBuffer, 0, nameBuffer.length - 1) + (fontHeight << 1);
      int height = fontHeight * 3 + 2;
      // Subtraction binds tighter than the shift, so this is (128 - width) / 2, which centres the
      // frame on a 128-pixel screen.
      int x = DISPLAY_WIDTH - width >> 1;
      int y = DISPLAY_HEIGHT - height >> 1;
      drawPanel(x, y, width, height);
      GameEngine.drawChars(nameBuffer, x + fontHeight, y + fontHeight, 0, nameBuffer.length - 1);
      // Text 950 is the cursor marker. It is placed by the text width up to nameCursor - 1 and
      // sits two font heights down, less 4 pixels.
      GameEngine.drawText(x + fontHeight + GameEngine.textWidth(nameBuffer, 0, nameCursor - 1), y + (fontHeight << 1) - 4, 950);
    }
    else
    {
      // The message is wrapped to 108 pixels, with fontHeight of padding added above and below.
      int height = GameEngine.measureText(108, dialogTextFirst[dialogType], dialogTextLast[dialogType], 0) + (fontHeight << 1);
      int y = DISPLAY_HEIGHT - height >> 1;
      drawPanel(3, y + 10, 122, height);
      GameEngine.drawText(13, y + fontHeight, 102, 1000, dialogTextFirst[dialogType], dialogTextLast[dialogType], 0);
    }

    // Soft-key code 12 is used for dialog 1, 0 for dialog 8, and 2 for every other type.
    int keys = 12;
    if(dialogType != 1)
    {
      keys = dialogType != 8 && dialogType != 1 ? 2 : 0;
    }

    drawSoftKeys((byte)keys);
  }

  private static final byte pieceGroupOf(byte type)
  {
    // Types 0 and 19 to 23 give 0. Types 1 to 4 are kept, 5 to 8 give 5, and 9 to 12 give 6.
    // Anything else has 6 subtracted, so 13 gives 7 and 18 gives 12.
    if(type != 0 && (type < 19 || type > 23))
    {
      if(type > 0 && type < 5)
      {
        return type;
      }
      else if(type >= 5 && type < 9)
      {
        return 5;
      }
      else
      {
        return type >= 9 && type < 13 ? 6 : (byte)(type - 6);
      }
    }
    else
    {
      return 0;
    }
  }

  private static final byte modeToEntityKind(byte pieceMode)
  {
    // This only partly undoes pieceGroupOf. Group 6 gives 9, group 11 gives 18, groups below 5 are
    // kept, and other groups have 6 added, so 7 gives 13. Group 9 gives 15 or 17 depending on
    // rotation.
    switch(pieceMode)
    {
      case 0:
        return 0;
      case 5:
        return 5;
      case 6:
        return 9;
      case 9:
        if(rotation <= 1)
        {
          return 15;
        }
        return 17;
      case 11:
        return 18;
      default:
        return (byte)(pieceMode < 5 ? pieceMode : pieceMode + 6);
    }
  }

  private static final void initRoutes()
  {
    routeStates = new byte[6];
    lineCounts = new byte[6];
    pathLengths = new int[6];
    pathBase = new int[6];

    for(int i = 0; i < 6; ++i)
    {
      routeStates[i] = -1;
      lineCounts[i] = -1;
      pathLengths[i] = -1;
      pathBase[i] = -1;
    }

    // Route records are read from this array through routeOffsets.
    routeData = GameEngine.loadResource("/routes.bin");
  }

  /* length of the current route segment (the larger of the x and y differences) */
  private static final byte segmentLength(byte entity)
  {
    // Each point takes two bytes. The current point and the next one are read, and the larger axis
    // difference is returned: (3,5) to (10,7) gives 7.
    int offset = pathBase[entity] + segmentIndexes[entity] * 2;
    byte dx = (byte)Math.abs(routeData[offset] - routeData[offset + 2]);
    byte dy = (byte)Math.abs(routeData[offset + 1] - routeData[offset + 3]);

    if(dx > dy)
    {
      return dx;
    }

    return dy;
  }

  /* route: line count, line lengths, then the points' coordinate pairs */
  private static final void loadRoute(byte entity)
  {
    short start;
    // routeOffsets maps the entity's route id to the start of its record. The first byte there is
    // the line count.
    int lengthsOffset = (start = routeOffsets[routeIds[entity]]) + 1;
    lineCounts[entity] = routeData[start];
    // This points at the count byte of the entity's current line.
    pathLengths[entity] = lengthsOffset + lanes[entity];
    int pointsStart = start + routeData[start] + 1;
    int skipped = 0;

    // The point counts of earlier lines are summed and doubled to skip their coordinate pairs. For
    // a record at 100 with count 2, counts 4 and 3, and lanes 1, points start at 103 and
    // pathBase becomes 103 + 8 = 111.
    for(int line = 0; line < lanes[entity]; ++line)
    {
      skipped += routeData[lengthsOffset + line];
    }

    pathBase[entity] = pointsStart + skipped * 2;
  }

  private static final byte routeForTile(int tile)
  {
    // Codes from lastRotatedCode up to firstPitCode have no route. All other codes map through
    // IsoMap.tileSpriteIds, and unlisted types give -1.
    if(tile >= lastRotatedCode && tile < firstPitCode)
    {
      return -1;
    }
    else
    {
      switch(IsoMap.tileSpriteIds[tile])
      {
        case 0:
          return 4;
        case 1:
          return 19;
        case 2:
          return 20;
        case 3:
          return 21;
        case 4:
          return 22;
        case 5:
          return 23;
        case 6:
          return 2;
        case 7:
          return 3;
        case 8:
          return 5;
        case 9:
          return 9;
        case 10:
          return 10;
        case 12:
          return 11;
        case 13:
          return 12;
        case 15:
          return 16;
        case 16:
          return 15;
        case 17:
          return 13;
        case 19:
          return 14;
        case 20:
          return 17;
        case 22:
          return 18;
        case 23:
          return 1;
        case 27:
        case 31:
          return 0;
        case 28:
          return 6;
        case 29:
          return 7;
        case 30:
          return 8;
        default:
          return -1;
      }
    }
  }

  private static final int sign(int value)
  {
    if(value > 0)
    {
      return 1;
    }

    if(value < 0)
    {
      return -1;
    }

    return 0;
  }

  private static final int abs(int value)
  {
    if(value < 0)
    {
      return -value;
    }

    return value;
  }

  /* Bresenham line; stores in points the point reached after steps - 1 moves at most */
  private static final void plotLine(int[] points, int x0, int y0, int x1, int y1, int steps)
  {
    int dx = x1 - x0;
    int dy = y1 - y0;
    int stepX = sign(dx);
    int stepY = sign(dy);
    int straightX = stepX;
    int straightY = 0;
    int longLen = abs(dx);
    int shortLen = abs(dy);

    // When |dy| is at least |dx|, y becomes the long axis, and the straight step moves along y.
    if(longLen <= shortLen)
    {
      straightX = 0;
      straightY = stepY;
      longLen = shortLen;
      shortLen = abs(dx);
    }

    // steps is clamped to the long axis length.
    if(longLen < steps)
    {
      steps = longLen;
    }

    // Starting the error at half the long length rounds the diagonal steps to the nearest pixel.
    int error = longLen >> 1;

    // Each pass stores the position before stepping. After the loop, points holds the position
    // reached after steps - 1 moves, and steps 0 leaves it untouched. For (0,0) to (4,2) with
    // steps 3, the stored points are (0,0), (1,1) and then (2,1).
    for(int n = 0; n < steps; n++)
    {
      points[0] = x0;
      points[1] = y0;

      if((error += shortLen) >= longLen)
      {
        error -= longLen;
        x0 += stepX;
        y0 += stepY;
      }
      else
      {
        x0 += straightX;
        y0 += straightY;
      }
    }
  }

  private static final int tileCodeFor(byte type, byte direction)
  {
    // Types 19 to 23 use the separate group based at firstPitCode.
    int special = type >= 19 && type <= 23 ? 1 : 0;

    if(type == 18)
    {
      return 18;
    }

    // Types 13 to 17 and 19 to 23 have only two orientations, so direction 2 folds to 0 and
    // direction 3 folds to 1.
    if((type >= 13 && type <= 17) || special != 0)
    {
      if(direction == 2)
      {
        direction = 0;
      }
      else if(direction == 3)
      {
        direction = 1;
      }
    }

    if(special != 0)
    {
      // Type 21 with direction 3 folds to direction 1 and gives firstPitCode + 2 + pitGroupSize.
      return firstPitCode + (type - 19) + direction * pitGroupSize;
    }

    return rotationStarts[direction] + type;
  }

  private static final byte tileToCategory(int tile)
  {
    // Codes 253 and above have no type. Tile type 27 gives type 0, which findStartCells searches
    // for.
    if(tile >= 253)
    {
      return -1;
    }
    else
    {
      switch(IsoMap.tileSpriteIds[tile])
      {
        case 0:
          return 1;
        case 1:
          return 19;
        case 2:
          return 20;
        case 3:
          return 21;
        case 4:
          return 22;
        case 5:
          return 23;
        case 6:
          return 3;
        case 7:
          return 2;
        case 8:
          return 18;
        case 9:
        case 10:
          return 4;
        case 11:
        case 12:
        case 13:
        case 17:
        case 18:
        case 19:
          return 5;
        case 14:
        case 15:
        case 16:
        case 20:
        case 21:
        case 22:
          return 9;
        case 23:
          return 14;
        case 27:
          return 0;
        case 28:
          return 15;
        case 29:
          return 16;
        case 30:
          return 17;
        case 31:
          return 13;
        default:
          return -1;
      }
    }
  }

  /* tile direction by the group its code belongs to */
  private static final byte tileHeading(int tile)
  {
    // Checks the four angles groups first and then the two firstPitCode groups. Codes outside all
    // groups give -1.
    if(tile >= rotationStarts[0] && tile < rotationStarts[1])
    {
      return 0;
    }
    else if(tile >= rotationStarts[1] && tile < rotationStarts[2])
    {
      return 1;
    }
    else if(tile >= rotationStarts[2] && tile < rotationStarts[3])
    {
      return 2;
    }
    else if(tile >= rotationStarts[3] && tile <= lastRotatedCode)
    {
      return 3;
    }
    else if(tile >= firstPitCode && tile < firstPitCode + pitGroupSize)
    {
      return 0;
    }
    else if(tile >= firstPitCode + pitGroupSize && tile <= lastPitCode)
    {
      return 1;
    }
    else
    {
      return -1;
    }
  }

  /* finds the start tile and returns it with the two cells next to it along its direction */
  private static final int[] findStartCells()
  {
    if(IsoMap.cellData == null)
    {
      return null;
    }

    int index = 0;
    int tile = 255;
    boolean found = false;

    // IsoMap.cellData stores signed bytes, and adding 128 turns them into codes 0 to 255. The scan
    // stops at the first tile of type 0.
    while(!found && index < IsoMap.cellData.length)
    {
      if(tileToCategory(tile = IsoMap.cellData[index] + 128) == 0)
      {
        found = true;
        continue;
      }

      index++;
    }

    if(!found)
    {
      return null;
    }

    int[] result = new int[] { index, -1, -1 };
    IsoMap.indexToCell(index);
    int tileX = IsoMap.cellX;
    int tileY = IsoMap.cellY;
    byte direction = tileHeading(tile);
    byte dx = dirDeltaX[direction];
    byte dy = dirDeltaY[direction];

    // For directions 0 and 1, the result is the player tile, then the cells one and two steps
    // behind it.
    if(direction <= 1)
    {
      result[1] = IsoMap.cellIndex(tileX - dx, tileY - dy, 0);
      result[2] = IsoMap.cellIndex(tileX - (dx << 1), tileY - (dy << 1), 0);
    }
    else
    {
      // For directions 2 and 3, the player tile moves to the middle and is flanked by the cells
      // behind and ahead.
      result[1] = result[0];
      result[0] = IsoMap.cellIndex(tileX - dx, tileY - dy, 0);
      result[2] = IsoMap.cellIndex(tileX + dx, tileY + dy, 0);
    }

    // After the swap, result[0] is the cell ahead and result[2] the cell behind.
    if(direction >= 2)
    {
      int swap = result[0];
      result[0] = result[2];
      result[2] = swap;
    }

    return result;
  }

  private static void drawRoutes()
  {
    int[] lineStarts = new int[] { -1, -1, -1, -1 };
    int[] lineLengths = new int[] { -1, -1, -1, -1 };
    // RGB triples for up to four lines per route: red, green, blue, yellow.
    int[] colors = new int[] { 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0 };

    for(int index = 0; index < IsoMap.cellData.length; ++index)
    {
      int tile;
      byte route;

      // Codes of 253 and above, and tiles without a route, are skipped.
      if((tile = IsoMap.cellData[index] + 128) < 253 && (route = routeForTile(tile)) != -1)
      {
        IsoMap.indexToCell(index);
        IsoMap.cellToScreen(IsoMap.cellX, IsoMap.cellY);
        int originX = IsoMap.isoX + IsoMap.viewOffsetX - 24 + 1;
        int originY = IsoMap.isoY + IsoMap.viewOffsetY;

        // These four tile codes have their routeData drawn 12 pixels higher.
        if(tile == 34 || tile == 15 || tile == 35 || tile == 16)
        {
          originY -= 12;
        }

        byte lineCount = routeData[routeOffsets[route]];

        for(int line = 0; line < lineCount; ++line)
        {
          lineLengths[line] = routeData[routeOffsets[route] + 1 + line];
        }

        for(int line = 0; line < lineCount; ++line)
        {
          // Every line first gets the offset of the first point byte, then the loop below adds the
          // bytes taken by the lines before it.
          lineStarts[line] = routeOffsets[route] + 1 + lineCount;
        }

        int offset = 0;

        for(int line = 0; line < lineCount; ++line)
        {
          lineStarts[line] += offset;
          // Each point uses two bytes.
          offset += lineLengths[line] * 2;
        }

        for(int line = 0; line < lineCount; ++line)
        {
          graphics.setColor(colors[line * 3], colors[line * 3 + 1], colors[line * 3 + 2]);

          // A line of n points draws n - 1 segments.
          for(int point = 0; point < lineLengths[line] - 1; ++point)
          {
            int x0 = routeData[lineStarts[line] + point * 2];
            int y0 = routeData[lineStarts[line] + point * 2 + 1];
            int x1 = routeData[lineStarts[line] + point * 2 + 2];
            int y1 = routeData[lineStarts[line] + point * 2 + 3];

            /* tile mirroring, horizontal / vertical */
            if((IsoMap.tileFlags[tile] & 0x40) > 0)
            {
              // Mirroring within the 48 by 24 tile maps x 10 to 38.
              x0 = 48 - x0;
              x1 = 48 - x1;
            }

            if((IsoMap.tileFlags[tile] & 0x80) > 0)
            {
              y0 = 24 - y0;
              y1 = 24 - y1;
            }

            graphics.drawLine(x0 + originX, y0 + originY, x1 + originX, y1 + originY);
          }
        }
      }
    }

  }

  private static final int scaleCoord(int value, int mode)
  {
    // Mode 0 maps 0 to 178 onto 128 pixels, so 89 gives 64. Any other mode uses 208, so 104 gives
    // 64.
    return mode == 0 ? value * 128 / 178 : value * 128 / 208;
  }

  private static void initMinimap()
  {
    // 32 bytes give 256 bits, one per map cell.
    minimapBits = new byte[32];
  }

  private static void buildMinimap()
  {
    int byteIndex = 0;
    int bit = 0;
    int length = IsoMap.cellData.length;

    // Cleared first because the loop below only ever sets bits.
    for(int i = 0; i < minimapBits.length; ++i)
    {
      minimapBits[i] = 0;
    }

    // Each cell spans IsoMap.layerCount consecutive tiles, one per layer. Bits fill from the lowest bit
    // upward, eight cells per byte.
    for(int cell = 0; cell < length; cell += IsoMap.layerCount)
    {
      for(int layer = 0; layer < IsoMap.layerCount; ++layer)
      {
        // Only stored values of -40 or below are considered, which means codes 88 and up after
        // adding 128.
        if(IsoMap.cellData[cell + layer] <= -40)
        {
          int tile = IsoMap.cellData[cell + layer] + 128;

          if(IsoMap.tileSpriteSet[tile] == 1)
          {
            short type;
            if((type = IsoMap.tileSpriteIds[tile]) >= 9 && type <= 22)
            {
              // Within types 9 to 22, only 9, 10, 11, 14, 17 and 20 mark the cell. Either way the
              // break stops checking further layers of that cell.
              if(type != 9 && type != 10 && type != 11 && type != 17 && type != 14 && type != 20)
              {
                break;
              }
              minimapBits[byteIndex] |= 1 << bit;
              break;
            }

            minimapBits[byteIndex] |= 1 << bit;
            break;
          }
        }
      }

      if(++bit == 8)
      {
        bit = 0;
        ++byteIndex;
      }
    }

  }

  private static void drawMinimap(int x, int y)
  {
    if(IsoMap.cellData == null)
    {
      return;
    }

    int ix = x;
    int iy = y;
    graphics.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
    graphics.setColor(255, 0, 0);
    // Each row uses IsoMap.mapCols / 8 bytes, with one pixel per cell.
    int rowBytes = IsoMap.mapCols >> 3;
    int index = 0;
    graphics.setColor(0, 0, 0);

    /* first a black outline around each point */
    for(int my = 0; my < IsoMap.mapRows; ++my)
    {
      for(int column = 0; column < rowBytes; column++)
      {
        // Masks 1 to 128 read bits lowest first, matching the order used by buildMinimap.
        for(int mask = 1; mask < 129; mask <<= 1)
        {
          if((minimapBits[index] & mask) != 0)
          {
            graphics.fillRect(ix - 1, iy, 1, 1);
            graphics.fillRect(ix + 1, iy, 1, 1);
            graphics.fillRect(ix, iy - 1, 1, 1);
            graphics.fillRect(ix, iy + 1, 1, 1);
          }

          ++ix;
        }

        ++index;
      }

      ix = x;
      iy++;
    }

    int index2 = 0;
    int px = x;
    int py = y;
    graphics.setColor(255, 0, 0);

    for(int my = 0; my < IsoMap.mapRows; ++my)
    {
      for(int column = 0; column < rowBytes; column++)
      {
        for(int mask = 1; mask < 129; mask <<= 1)
        {
          if((minimapBits[index2] & mask) != 0)
          {
            graphics.fillRect(px, py, 1, 1);
          }

          ++px;
        }

        ++index2;
      }

      px = x;
      py++;
    }

    // The first id is drawn in white and the rest in green. drawRect with size 1 outlines a 2 by 2
    // pixel square.
    for(int marker = 0; marker < unitCount; ++marker)
    {
      IsoMap.updateObjectCell(objectIds[marker]);
      int mx = x + IsoMap.cellX * 1;
      int my = y + IsoMap.cellY * 1;

      if(marker == 0)
      {
        graphics.setColor(255, 255, 255);
      }
      else
      {
        graphics.setColor(0, 255, 0);
      }

      graphics.drawRect(mx, my, 1, 1);
    }
  }
}

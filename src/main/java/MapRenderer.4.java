/*
 * Draws the title screen, a loading bar and the main and pop-up menus, and turns menu selections
 * into state changes through changeState. It also runs the per-tick simulation of up to six units
 * placed on track cells through Renderer3D: steering along routes, turning collisions into a
 * bounce state, counting down recovery timers and writing lap records to GameEngine.saveData. All
 * state is in static fields shared by these methods. initTables must run before spawnUnit, which
 * fills the per-unit arrays in slot order, and updateUnits then reads slots 0 to unitCount-1 each
 * tick, with slot 0 always treated as the player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Game-state module: title and loading screens, main and pop-up menus,
 * and the per-tick update of the units on the track.
 */
public final class MapRenderer {
    private static final int DISPLAY_WIDTH = 128;
    private static final int DISPLAY_HEIGHT = 128;
    /**
     * Length of every per-unit array allocated in initTables, and so the most units spawnUnit can
     * place.
     */
    private static final int SIZE = 6;
    /**
     * Marks a menuItems entry that the main menu skips when drawing and scrolling.
     */
    private static final int NO_WINNER = -1;
    /**
     * Amount decayEnergy takes from a unit's cooldown each tick while it is bouncing.
     */
    private static final int FADE_RATE = 139;
    /**
     * Least cooldown given to a unit on collision; 1116 >> 8 gives a first bounce step of 4, and
     * decayEnergy then needs nine ticks (977, 838, 699, 560, 421, 282, 143, 4, then below zero)
     * before the unit stops.
     */
    private static final int BARREL_IMPACT_DELAY_VALUE = 1116;
    /**
     * Progress values up to 50 form one run of the loading sequence, and values 51 to 100 form a
     * second run offset by 50.
     */
    private static final int COUNTDOWN_PHASE_BASE = 50;

    public static int[] drawArgs;
    public static byte cellSize;
    private static Graphics graphics;
    private static byte mode;
    /**
     * Picks the title layout in updateCountdownTick; player_playing resets it to 0 when a record
     * is beaten.
     */
    private static int frameCounter;
    private static int cursor;
    private static int menuLimit;
    /**
     * Progress of the loading sequence: 0 when idle, 1 to 50 for the first run and 51 to 100 for
     * the offset run.
     */
    private static byte countdown;
    private static boolean needsRedraw;
    public static Image background;
    private static byte prevState;
    public static final byte[] charWidths;
    public static int[] menuItems;
    public static final int[] carCountOptions;
    public static int frameTick;
    public static int bottomY;
    public static int menuTop;
    public static int bannerY;
    public static byte difficulty;
    public static int finalFrame;
    /**
     * Below 10 it indexes a 4-byte record at 395 + 4 * attempts; from 10 upward player_playing
     * treats attempts - 10 as a slot key; the menu sets it to -1.
     */
    private static byte attempts;
    public static final short[] colorIndex;
    public static byte dirTurn;
    public static byte animationTick;
    private static int bestTime;
    /**
     * buffer[0] holds the cell index that updateUnits treats as the lap line.
     */
    private static int[] buffer;
    private static boolean blinking;
    public static boolean autoFire;
    public static boolean hintEnabled;
    public static boolean frozen;
    private static byte prevState2;
    public static final int[] heights;
    public static final int[] colorTable2;
    public static final int[] offsetTable;
    private static byte[] tileCodes;
    private static byte[] carOrder;
    private static byte[] codesB;
    private static byte[] tileKinds;
    private static byte[] lanes;
    private static byte[] subSteps;
    private static byte[] routeProgress;
    private static byte[] routeLengths;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitZ;
    private static int[] unitTiles;
    private static int[] currentId;
    /**
     * Cleared in spawnUnit; unitStates carries the per-unit mode: 0 steering, 1 bouncing, 3
     * stunned, 2 recovering, 5 set when an AI unit's fill level reaches fillMax.
     */
    private static boolean[] unitFlags;
    /**
     * Serves as each unit's speed: steerUnit and decayEnergy move a unit by this value shifted
     * right by 8.
     */
    private static int[] cooldowns;
    private static byte[] aiModes;
    private static int[] fillLevels;
    private static int tickBase;
    private static int tickLimit;
    private static int fillMax;
    private static int fillRate;
    private static boolean[] moveFlags;
    private static byte unitCount;
    private static byte[] unitStates;
    private static int[] ranks;
    private static int[] prevX;
    private static int[] prevY;
    /**
     * Lap index per unit; -1 means the unit needs one more lap-line crossing before its laps
     * count.
     */
    private static byte[] actionPending;
    /**
     * Twelve per-lap times filled with Integer.MAX_VALUE by initTables so any real time is
     * smaller.
     */
    private static int[] lapCounts;
    private static int[] lapTimes;
    private static int[] totalTimes;
    private static byte[] carSlots;
    private static byte[] stateTimers;
    private static byte[] bumpDirs;
    private static int activeUnit;
    private static int aiPhase;
    private static final int[] colorTable;
    public static final byte[] levelOrder;
    public static final byte[] stageFlags;
    private static final short[] hitOffsets;
    private static byte initialChoice;
    private static boolean loaded;
    public static final int[] flags;
    public static int keyIndex;
    public static boolean canSelect;
    private static int cursorOffset;
    private static int cursorStep;
    /**
     * Four signed bytes per sprite sub-frame (x1, y1, x2, y2) giving two offsets from the
     * projected object position.
     */
    private static byte[] mapData;
    private static final int[] specialCodes;

    /**
     * Draws the title screen once each time loaded is set, then clears the flag so later calls do
     * nothing. The shift binds after the subtraction, so an image 100 pixels wide gives x = (128 -
     * 100) / 2 = 14.
     */
    private static final void updateCountdownTick() {
        if (!loaded) {
            return;
        }

        loaded = false;

        int centeredX = DISPLAY_WIDTH - background.getWidth() >> 1;
        int centeredStartRow = DISPLAY_HEIGHT - background.getHeight() >> 1;

        // frameCounter 3 and 1 override the mode-based fill colour.
        int bgColor = mode == 0 ? 4154519 : 16777215;
        if (frameCounter == 3) {
            bgColor = 0;
        } else if (frameCounter == 1) {
            bgColor = 1252391;
        }

        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);

        // Each one-row clip paints the image's top pixel row at screen row y, so that row is
        // stretched over the full height before the image itself is drawn.
        if (frameCounter == 1) {
            for (int y = 0; y < DISPLAY_HEIGHT; ++y) {
                graphics.setClip(0, y, DISPLAY_WIDTH, 1);
                graphics.drawImage(background, centeredX, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (frameCounter == 3) {
            centeredStartRow = 0;
        } else if (frameCounter == 1) {
            centeredStartRow = 39;
            // Limits the final draw to a 50-row band starting at row 39.
            graphics.setClip(centeredX, centeredStartRow, DISPLAY_WIDTH, 50);
        }

        graphics.drawImage(background, centeredX, centeredStartRow, Graphics.TOP | Graphics.LEFT);

        if (frameCounter == 3) {
            graphics.setColor(0, 0, 0);
            // With cellSize 8 the black strip is 10 + 16 = 26 pixels high, starting at row 102.
            graphics.fillRect(0, DISPLAY_HEIGHT - 10 - (cellSize << 1), DISPLAY_WIDTH, 10 + (cellSize << 1));

            GameEngine.setTextStyle((byte) 0);
            GameEngine.drawText((DISPLAY_WIDTH - GameEngine.textWidth(927) >> 1), DISPLAY_HEIGHT - 8 - (cellSize << 1), 927);

            // The two option labels swap styles 1 and 0 according to soundOn, so one of them
            // always shows as selected.
            GameEngine.setTextStyle((byte) (GameEngine.soundOn ? 1 : 0));
            GameEngine.drawText(5, DISPLAY_HEIGHT - 10 - cellSize, 943);

            GameEngine.setTextStyle((byte) (GameEngine.soundOn ? 0 : 1));
            GameEngine.drawText(DISPLAY_WIDTH - 5 - GameEngine.textWidth(947), DISPLAY_HEIGHT - 10 - cellSize, 947);
        }
    }

    /**
     * Advances the loading sequence to the next stage boundary (5, 15, 25, 40, 50) and keeps it in
     * the same run. For example 3 becomes 5, 7 plays sound 2 and becomes 15, 57 becomes 65, and 50
     * or 100 ends the run at 0. A value of exactly 0 matches no branch and stays 0.
     */
    private static final void updateCountdown() {
        int ofs = countdown;
        int trackOfs = 1;
        // values above 50 run the same phases shifted by 50
        if (countdown > COUNTDOWN_PHASE_BASE) {
            ofs = countdown - COUNTDOWN_PHASE_BASE;
            trackOfs = 0;
        }
        if (((ofs > 0) && (ofs < 5))) {
            countdown = (byte) (5 + ((trackOfs == 0) ? COUNTDOWN_PHASE_BASE : 0));
        } else if (((ofs >= 5) && (ofs < 15))) {
            GameEngine.playSound((byte) 2);
            countdown = (byte) (15 + ((trackOfs == 0) ? COUNTDOWN_PHASE_BASE : 0));
        } else if (((ofs >= 15) && (ofs < 25))) {
            countdown = (byte) (25 + ((trackOfs == 0) ? COUNTDOWN_PHASE_BASE : 0));
        } else if (((ofs >= 25) && (ofs < 40))) {
            countdown = (byte) (40 + ((trackOfs == 0) ? COUNTDOWN_PHASE_BASE : 0));
        } else if (((ofs >= 40) && (ofs < COUNTDOWN_PHASE_BASE))) {
            countdown = (byte) (COUNTDOWN_PHASE_BASE + ((trackOfs == 0) ? COUNTDOWN_PHASE_BASE : 0));
        } else if ((ofs >= COUNTDOWN_PHASE_BASE)) {
            countdown = 0;
            // Asks for garbage collection once the sequence ends.
            System.gc();
        }
    }

    /**
     * Draws the loading panel with its 50-pixel bar. The background is repainted only on the first
     * step of a run: mode 6 at 1, or mode 7 at 60 while attempts is -1.
     */
    private static final void drawProgressBar() {
        if (
                ((mode == 6) && countdown == 1)
                || ((mode == 7) && countdown == 60 && attempts == -1)
        ) {
            graphics.setColor(1252391);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(background, (128 - background.getWidth() >> 1), 0, (Graphics.TOP | Graphics.LEFT));
        }
        int textWidth = GameEngine.textWidth(253);
        // The panel is at least 50 pixels wide so the bar always fits under the label.
        int s1w = textWidth < 50 ? 50 : textWidth;
        int panelWidth = s1w + (cellSize << 1);
        int panelHeight = (cellSize << 2) + 4;
        int panelX = 128 - panelWidth >> 1;
        int panelY = 128 - panelHeight >> 1;

        int numBars = 50;

        int numFilledBars = countdown;
        // Brings the offset run back to 1..50, so countdown 65 fills 15 pixels.
        if (numFilledBars >= 51) {
            numFilledBars = numFilledBars - 50;
        }

        drawPanel(panelX, panelY, panelWidth, panelHeight);

        int textX = panelX + cellSize;
        int textY = panelY + cellSize;

        GameEngine.setTextStyle((byte) 0);
        GameEngine.drawText(textX, textY, 253);

        int progressBarY = textY + (cellSize + 4);

        int borderColor = 0xffffff;
        int bgColor = 0x2d484a;
        int fillColor = 0x66a1a5;

        //borde
        graphics.setColor(borderColor);
        // The bar starts at x 39 and is 50 wide, leaving 39 pixels on each side; the two frames
        // surround it at one and two pixels out.
        graphics.drawRect(37, progressBarY - 2, 53, cellSize + 3);
        graphics.drawRect(38, progressBarY - 1, 51, cellSize + 1);

        //bg
        graphics.setColor(bgColor);
        graphics.fillRect(39, progressBarY, numBars, cellSize);

        //fill
        graphics.setColor(fillColor);
        graphics.fillRect(39, progressBarY, numFilledBars, cellSize);
    }

    /**
     * Handles main menu keys. cursorOffset bounces between -3 and 3: with step 1 it rises to 3,
     * reverses, then falls to -3. While cursor is 0 and saveData[380] is 0, key 1 jumps to the
     * last item and key 2 moves to item 1. Key 16 confirms the current item.
     */
    private static final void handleMenuInput2() {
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
                    difficulty = 2;
                    attempts = -1;
                    changeState((byte) 13);
                    break;

                case 1:
                    changeState((byte) 9);
                    break;

                case 2:
                    changeState((byte) 5);
                    break;

                case 3:
                    // needsRedraw makes handleFireInput repaint, so drawMenuItem shows the new
                    // sound label.
                    GameEngine.soundOn = !GameEngine.soundOn;
                    if (!GameEngine.soundOn) {
                        GameEngine.stopMusic();
                    } else {
                        GameEngine.playMusic(0);
                    }
                    needsRedraw = true;
                    break;

                case 4:
                    // Cycles between 1 and 2; from 0 the first press gives 1.
                    aiPhase++;
                    if (aiPhase > 2) {
                        aiPhase = 1;
                    }
                    needsRedraw = true;
                    break;

                case 5:
                    changeState((byte) 11);
                    break;

                case 6:
                    changeState((byte) 18);
                    break;

                case 7:
                    initialChoice = 17;
                    changeState((byte) 21);
                    break;

            }
        } else {

            // secret key sequence unlocks the extra option
            if (!canSelect) {
                // A key matching flags[keyIndex] advances the sequence and any other key restarts
                // it; after six matches in a row canSelect turns on and checking stops.
                if (GameEngine.hasPendingInput()) {
                    if (GameEngine.isKeyPressed(flags[keyIndex])) {
                        keyIndex++;
                        if (keyIndex == 6) {
                            canSelect = true;
                        }
                    } else {
                        keyIndex = 0;
                    }
                }
            }

        }

    }

    /**
     * Paints the main menu when needsRedraw is set, showing a window of three items. With cellSize
     * 8 and menuTop 40 the list is 3 * 8 + 4 = 28 pixels high and starts at y = 40 + (88 - 28) / 2
     * = 70.
     */
    private static void handleFireInput() {
        if (!needsRedraw) {
            return;
        }

        int[] p2 = new int[]{9, 0, 0};

        graphics.setColor(1252391);
        graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        graphics.drawImage(background, (128 - background.getWidth() >> 1), 0, (Graphics.TOP | Graphics.LEFT));

        int nVisibleItems = 3;
        int menuHeight = nVisibleItems * cellSize + (nVisibleItems - 1) * 2;
        int y = menuTop + ((128 - menuTop) - menuHeight >> 1);

        GameEngine.setFont((byte) 2, (byte) 0);
        int startItem = 0;
        int endItem = 0;

        drawArgs[0] = 4;
        drawArgs[1] = 0;
        drawArgs[2] = 0;

        // Scrolling keeps the cursor as the last visible row; for cursor 4 the window is items 2
        // to 4.
        startItem = cursor - nVisibleItems + 1;

        // The up icon is drawn only when real items lie above the window; if the only one above is
        // a NO_WINNER entry at index 0, the list starts at 1 instead.
        if (startItem > 0 && !(startItem == 1 && menuItems[0] == NO_WINNER)) {
            drawArgs[2] = 16384;
            GameEngine.drawIcon(56, y - (cellSize >> 1), drawArgs);
            drawArgs[2] = 0;
        } else {
            startItem = (menuItems[0] != NO_WINNER) ? 0 : 1;
        }

        endItem = startItem + nVisibleItems - 1;
        // The down icon is drawn only when items remain below the window.
        if (endItem >= menuItems.length - 1) {
            endItem = (byte) (menuItems.length - 1);
        } else {
            GameEngine.drawIcon(56, y + menuHeight + (cellSize >> 1), drawArgs);
        }

        GameEngine.setFont((byte) 2, (byte) 0);
        for (int i = startItem; i <= endItem; i++) {
            if (menuItems[i] == NO_WINNER) {
                continue;
            }

            if (i == cursor) {
                GameEngine.setTextStyle((byte) 1);
            } else {
                GameEngine.setTextStyle((byte) 0);
            }

            drawMenuItem(i, y);
            y += cellSize + 2;
        }

        if (canSelect) {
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

        int alignRight = 128 - width;
        int extraIcon = -1;

        if (index == 3) {
            extraIcon = GameEngine.soundOn ? 943 : 947;
            width += 5;
        } else if (index == 4) {
            extraIcon = aiPhase == 1 ? 277 : 282;
            width += 1;
        }

        if (extraIcon >= 0) {
            int extraWidth = GameEngine.textWidth(extraIcon);
            width += extraWidth;

            alignRight = (128 - width + 1);
            GameEngine.drawText((alignRight >> 1) + width - extraWidth, y, extraIcon);
        }

        GameEngine.drawText(alignRight >> 1, y, menuItems[index]);
        return width;
    }

    /**
     * Moves the cursor by one with wrap-around at both ends and marks the menu for repainting. The
     * parameter hides the field with the same name, so the given array sets the wrap length.
     */
    private static void moveSelection(int[] menuItems) {
        if (GameEngine.isKeyPressed(1)) {
            cursor--;
            if (cursor < 0) {
                cursor = (byte) (menuItems.length - 1);
            }
            needsRedraw = true;

        } else if (GameEngine.isKeyPressed(2)) {
            cursor++;
            if (cursor >= menuItems.length) {
                cursor = 0;
            }
            needsRedraw = true;
        }
    }

    /**
     * Draws a centred pop-up panel sized to its items and clears needsRedraw. With three items and
     * cellSize 8 it is 5 * 8 + 6 = 46 high, placed at y 41. Rows keep their index spacing, so a -1
     * entry leaves a gap. The selected item is drawn last in style 2.
     */
    private static void drawMenuPanel(int[] menuItems) {
        if (!needsRedraw) {
            return;
        }

        int panelWidth = GameEngine.menuWidth(menuItems) + cellSize * 2;
        int panelHeight = (menuItems.length + 2) * cellSize + menuItems.length * 2;
        int panelX = (DISPLAY_WIDTH - panelWidth) >> 1;
        int panelY = (DISPLAY_HEIGHT - panelHeight) >> 1;

        drawPanel(panelX, panelY, panelWidth, panelHeight);

        GameEngine.setTextStyle((byte) 0);

        int menuY = panelY + cellSize;

        for (int i = 0; i < menuItems.length; i++) {
            if (i == cursor) {
                continue;
            }

            if (menuItems[i] == -1) {
                continue;
            }

            GameEngine.drawText((DISPLAY_WIDTH - GameEngine.textWidth(menuItems[i])) >> 1, menuY + ((cellSize + 2) * i), menuItems[i]);
        }

        GameEngine.setTextStyle((byte) 2);
        GameEngine.drawText((DISPLAY_WIDTH - GameEngine.textWidth(menuItems[cursor])) >> 1, menuY + ((cellSize + 2) * cursor), menuItems[cursor]);

        needsRedraw = false;
    }

    /**
     * Feeds the frame's input mask to advanceCombo on every call and only then checks the confirm
     * key mask, so the combo keeps seeing input even when nothing is selected.
     */
    private static void handleStageInput() {
        int keysFired = GameEngine.inputMask();
        advanceCombo(keysFired);

        if (GameEngine.isKeyPressed(393232)) {
            switch (cursor) {
                case 0:
                    changeState((byte) 4);
                    break;
                case 1:
                    // initialChoice records which entry led into state 21.
                    initialChoice = 13;
                    changeState((byte) 21);
                    break;
                case 2:
                    initialChoice = 16;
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

        codesB = new byte[SIZE];
        tileKinds = new byte[SIZE];
        lanes = new byte[SIZE];
        subSteps = new byte[SIZE];
        routeProgress = new byte[SIZE];
        routeLengths = new byte[SIZE];
        unitX = new int[SIZE];
        unitY = new int[SIZE];
        unitZ = new int[SIZE];
        unitTiles = new int[SIZE];
        currentId = new int[SIZE];
        unitFlags = new boolean[SIZE];
        moveFlags = new boolean[SIZE];
        fillLevels = new int[SIZE];
        cooldowns = new int[SIZE];
        aiModes = new byte[SIZE];
        unitStates = new byte[SIZE];
        stateTimers = new byte[SIZE];
        bumpDirs = new byte[SIZE];
        ranks = new int[SIZE];
        actionPending = new byte[SIZE];
        prevX = new int[SIZE];
        prevY = new int[SIZE];
        lapTimes = new int[SIZE];
        totalTimes = new int[SIZE];
        carSlots = new byte[SIZE];
        lapCounts = new int[12];
        for (int i = 0; i < lapCounts.length; i++) {
            lapCounts[i] = Integer.MAX_VALUE;
        }
        for (int i = 0; i < SIZE; i++) {
            // -1 marks a slot that holds no unit yet.
            tileKinds[i] = -1;
        }
        // scale the hit-box offsets by 35717 / 65536
        int scale = 35717;
        for (int i = 0; i < mapData.length; i++) {
            // The arithmetic shift rounds down, so 40 becomes 21 and -40 becomes -22. The scaling
            // changes mapData in place, so each further call scales it again.
            mapData[i] = (byte) (mapData[i] * scale >> 16);
        }
    }

    /**
     * Places a unit on the given track cell and resets all its per-unit state. Loops run over
     * slots 0 to unitCount-1, so units must be spawned in slot order starting at 0.
     */
    private static final void spawnUnit(byte unit, int cellIndex, int laneBits, int tileIndex) {
        Renderer3D.setCellFromIndex(cellIndex);
        Renderer3D.computeCellPosition(Renderer3D.cellX, Renderer3D.cellY, Renderer3D.cellZ);

        unitX[unit] = Renderer3D.cellX;
        unitY[unit] = Renderer3D.cellY;
        // One level above the cell so the object stands on top of it.
        unitZ[unit] = Renderer3D.cellZ + 1;
        // Adding 128 turns the signed cell byte into an index from 0 to 255.
        unitTiles[unit] = Renderer3D.cellData[cellIndex] + 128;
        codesB[unit] = rangeOfCode(Renderer3D.cellData[tileIndex] + 128);
        lanes[unit] = (byte) (laneBits & 1);
        subSteps[unit] = 0;
        tileKinds[unit] = mapTileToKind(unitTiles[unit]);
        loadRoute(unit);
        routeLengths[unit] = routeExtent(unit);
        // Units start halfway along their current route segment.
        routeProgress[unit] = (byte) (routeLengths[unit] / 2);
        currentId[unit] = Renderer3D.addObject(78, unitX[unit], unitY[unit], unitZ[unit]);

        // Only slots 0 and 1 use their own carOrder entry; every later slot uses the same frame as
        // slot 1.
        Renderer3D.setObjectFrame(currentId[unit], unit > 1 ? (int) carOrder[1] : (int) carOrder[unit]);
        Renderer3D.setLocked(currentId[unit], true);

        if (unit == 0) {
            Renderer3D.computeObjectAnchor(currentId[unit]);
        }

        updateSprite(unit);

        setFrameCode(computeAnimFrame(unit), unit);

        unitStates[unit] = 0;

        ranks[unit] = 0;
        // A laneBits above 1 starts the unit at -1, so its first crossing of the lap line only
        // brings the count to 0.
        actionPending[unit] = (byte) (laneBits <= 1 ? 0 : -1);

        lapTimes[unit] = 0;

        totalTimes[unit] = 0;

        cooldowns[unit] = 0;
        // The player gets mode 0 and other units a random mode from GameEngine.randomInt(1, 3).
        aiModes[unit] = unit == 0 ? (byte) 0 : (byte) GameEngine.randomInt(1, 3);
        unitFlags[unit] = false;
        moveFlags[unit] = false;

        unitCount++;
    }

    /**
     * Runs one simulation step for all units; when increment is false only motion and state timers
     * run, without timing, collisions, laps or filling. Stages run in order: move each unit by its
     * state, resolve collisions, count down stunned (3) and recovering (2) units, count laps, then
     * let the active unit fill. prevX and prevY are taken before moving so lap counting can tell
     * which units moved.
     */
    private static void updateUnits(boolean increment) {
        int i;
        int othersIndex;
        for (i = 0; i < unitCount; i++) {
            if (increment) {
                lapTimes[i]++;
                totalTimes[i]++;
            }

            prevX[i] = unitX[i];
            prevY[i] = unitY[i];

            switch (unitStates[i]) {
                case 1:
                    decayEnergy(i);
                    break;

                case 3:
                    break;

                default:
                    steerUnit((byte) i, true);
                    break;
            }
        }

        if (increment) {
            for (i = 0; i < unitCount; i++) {
                if (unitStates[i] != 0) {
                    continue;
                }
                byte d1 = codesB[i];
                // Flips the lowest bit of the direction code, so 4 becomes 5 and 5 becomes 4,
                // giving the direction to bounce in.
                byte d1new = (byte) ((d1 & 1) == 0 ? (d1 + 1) : (d1 - 1));

                for (othersIndex = i + 1; othersIndex < unitCount; othersIndex++) {
                    // Pairs are checked once each (othersIndex > i); a recovering unit can only be
                    // hit by the player.
                    if (((((unitStates[othersIndex] == 0) || ((unitStates[othersIndex] == 2) && (i == 0))) &&
                            areNear(i, othersIndex)))) {
                        byte d2 = codesB[othersIndex];
                        byte d2new = (byte) ((d2 & 1) == 0 ? (d2 + 1) : (d2 - 1));

                        // bump
                        if (((unitStates[i] != 0) || ((hintEnabled && (i == 0)))) == false) {
                            if (cooldowns[i] < BARREL_IMPACT_DELAY_VALUE) {
                                cooldowns[i] = BARREL_IMPACT_DELAY_VALUE;
                            }

                            bumpDirs[i] = (byte) d1new;
                            stateTimers[i] = computeAnimFrame((byte) i);
                            // Frames above 15 are out of range for the bounce animation, so they
                            // start at 0.
                            if (stateTimers[i] > 15) {
                                stateTimers[i] = 0;
                            }
                            unitStates[i] = 1;
                        }
                        if (((unitStates[othersIndex] != 0) || ((hintEnabled && (othersIndex == 0)))) == false) {
                            if (cooldowns[othersIndex] < BARREL_IMPACT_DELAY_VALUE) {
                                cooldowns[othersIndex] = BARREL_IMPACT_DELAY_VALUE;
                            }

                            bumpDirs[othersIndex] = (byte) d2new;
                            stateTimers[othersIndex] = computeAnimFrame((byte) othersIndex);
                            if (stateTimers[othersIndex] > 15) {
                                stateTimers[othersIndex] = 0;
                            }
                            unitStates[othersIndex] = 1;
                        }

                        // Units on the same spot are sent to opposite ends of their routes to pull
                        // them apart; otherwise both restart mid-route.
                        if (((unitX[i] == unitX[othersIndex]) && (unitY[i] == unitY[othersIndex]))) {
                            routeProgress[i] = 0;
                            routeProgress[othersIndex] = routeLengths[othersIndex];
                        } else {
                            routeProgress[i] = (byte) (routeLengths[i] >> 1);
                            routeProgress[othersIndex] = (byte) (routeLengths[othersIndex] >> 1);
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
                stateTimers[i] = i == 0 ? (byte) 30 : (byte) GameEngine.randomInt(15, 30);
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
                int objectId = currentId[0];
                // While recovering, the player's object lock follows Renderer3D.isAvailable; once
                // the timer runs out the object is locked.
                boolean lock = !Renderer3D.isAvailable(objectId);

                if (stateTimers[i] < 0) {
                    lock = true;
                }

                Renderer3D.setLocked(objectId, lock);
            }
        }

        if (!increment) {
            return;
        }

        for (i = 0; i < unitCount; i++) {
            if (
                    ((prevX[i] != unitX[i]) || (prevY[i] != unitY[i]))
            ) {
                ranks[i]++;
            } else {
                continue;
            }

            // A moving unit counts a lap when it is on the lap-line cell, or else when changeLane
            // returns true; changeLane is called only off that cell.
            if ((Renderer3D.cellIndex(unitX[i], unitY[i], 0) != buffer[0])
                    && !changeLane(i)) {
                continue;
            }

            if (i == 0) {
                player_playing();
            }

            // The lap index stops at finalFrame.
            if (actionPending[i] < finalFrame) {
                actionPending[i]++;
            }
        }

        for (i = 0; i < unitCount; i++) {
            if (moveFlags[i]) {
                // Result 1 clears the flag and ends this step; result 0 makes this unit the active
                // one; any other result keeps going only while an active unit exists.
                byte result = evaluateMove(i);
                if (result == 1) {
                    moveFlags[i] = false;
                    return;
                }
                if (result == 0) {
                    activeUnit = i;
                } else if (activeUnit == -1) {
                    continue;
                }
            }

            // Only the active unit fills, and only on a tile with code 21 while its speed is 0.
            if ((activeUnit != i) || (tileCode(unitTiles[i]) != 21) || (cooldowns[i] != 0)) {
                continue;
            }

            // The first unit that qualifies ends the step, so at most one unit fills per tick.
            fillLevels[i] += fillRate;
            if (fillLevels[i] >= fillMax) {
                fillLevels[i] = fillMax;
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
    private static void player_playing() {
        if (actionPending[0] < 0) {
            return;
        }

        if (difficulty == 0) {
            // With difficulty 0 the time is kept per lap; the lap index must stay below 12 to fit
            // lapCounts.
            lapCounts[actionPending[0]] = lapTimes[0];
        }

        int recordOfs;
        if (attempts < 10) {
            recordOfs = 395;
            // Records below 10 take four bytes each, so attempts 2 reads offset 403.
            recordOfs += attempts << 2;
        } else {
            // attempts is replaced by the slot returned by findSlotIndex, and the record lives at
            // 19 * slot + 5.
            attempts = findSlotIndex((byte) (attempts - 10));
            recordOfs = (attempts * 19) + 5;
        }

        int score = GameEngine.readScore(GameEngine.saveData, recordOfs);
        if (lapTimes[0] < score) {
            bestTime = lapTimes[0];
            GameEngine.writeScore(bestTime, GameEngine.saveData, recordOfs);
            // Starts the new-record display and resets frameCounter to 0.
            blinking = true;
            frameCounter = 0;
        }

        // The time is kept after the final counted lap and reset for the next lap otherwise.
        if (actionPending[0] < finalFrame - 1) {
            lapTimes[0] = 0;
        }
    }

    /**
     * Marks the two offset points of every unit in red around its projected position. The offsets
     * come from mapData at four bytes per sub-frame, and x is mirrored for selected objects. Each
     * point gets a one-pixel line and a 5x5 box spanning two pixels on each side.
     */
    private static void drawNodes(Graphics g) {
        g.setColor(255, 0, 0);

        for (int i = 0; i < unitCount; i++) {
            Renderer3D.projectObject(currentId[i]);
            int frameBaseOffset = Renderer3D.objectSubFrame[currentId[i]] << 2;

            int x1 = mapData[frameBaseOffset++];
            int y1 = mapData[frameBaseOffset++];
            int x2 = mapData[frameBaseOffset++];
            int y2 = mapData[frameBaseOffset];

            if (Renderer3D.isSelected(currentId[i])) {
                x1 = -x1;
                x2 = -x2;
            }

            g.drawLine(Renderer3D.isoX + x1, Renderer3D.isoY + y1, Renderer3D.isoX + x1, Renderer3D.isoY + y1);
            g.drawLine(Renderer3D.isoX + x2, Renderer3D.isoY + y2, Renderer3D.isoX + x2, Renderer3D.isoY + y2);
            g.drawRect(Renderer3D.isoX + x1 - 2, Renderer3D.isoY + y1 - 2, 5, 5);
            g.drawRect(Renderer3D.isoX + x2 - 2, Renderer3D.isoY + y2 - 2, 5, 5);

        }

    }

    /**
     * Moves a unit along its route by its speed and turns its sprite toward its heading. If the
     * scaled speed shifted right by 8 is not positive, the unit neither moves nor turns. When the
     * step is blocked the unit bounces back. If format is set and the unit moves from a special
     * tile onto a plain one at or above the speed limit for that sprite, it enters the bounce
     * state, unless frozen is set.
     */
    private static void steerUnit(
        byte unit,
        boolean format
    ) {

        int step = scaleByZoom(cooldowns[unit]);
        step >>= 8;
        if (step <= 0) {
            return;
        }

        int startAngle = Renderer3D.objectSubFrame[currentId[unit]];
        boolean flipped = Renderer3D.isSelected(currentId[unit]);

        routeProgress[unit] += step;

        int distance = getDistanceDeficit(unit);
        int result = 0;
        if (distance > 0) {
            result = tryStep(unit, distance);
            if (result < 0) {
                // Checked before moveSprite so it describes the tile the unit was on before
                // bouncing.
                boolean onBarrel = isInSpecialSet(unitTiles[unit]);

                byte d1 = codesB[unit];
                bumpDirs[unit] = (byte) ((d1 & 1) == 0 ? (d1 + 1) : (d1 - 1));
                moveSprite(unit, distance);

                if (format && onBarrel && isNotSpecial(unitTiles[unit])) {
                    int sid = Renderer3D.tileSpriteIds[unitTiles[unit]];
                    if ((cooldowns[unit] >= pickLimit(sid))
                        && (!frozen)
                    ) {
                        byte targetFrame = computeAnimFrame(unit);

                        stateTimers[unit] = targetFrame;
                        if (stateTimers[unit] > 15) {
                            stateTimers[unit] = 0;
                        }

                        Renderer3D.setLocked(currentId[unit], true);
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
                setFrameCode((byte) targetFrame, unit);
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
     * Slows a bouncing unit by FADE_RATE each tick and pushes it along bumpDirs by the remaining
     * speed shifted right by 8. Once speed falls to 0 it becomes stunned (state 3) for a random 7
     * to 22 ticks. The sprite frame advances by one each tick, wrapping from 15 to 0.
     */
    private static void decayEnergy(int unit) {
        cooldowns[unit] -= FADE_RATE;
        if (cooldowns[unit] <= 0) {
            cooldowns[unit] = 0;
            stateTimers[unit] = (byte) GameEngine.randomInt(7, 22);
            unitStates[unit] = 3;
            return;
        }

        int step = cooldowns[unit] >> 8;

        int id = currentId[unit];
        Renderer3D.moveObjectByDir(id, bumpDirs[unit], step);

        stateTimers[unit] = (byte) ((stateTimers[unit] + 1) & 15);
        setFrameCode(stateTimers[unit], (byte) unit);
    }

    /**
     * Linear search of specialCodes for the sprite id on the given tile index.
     */
    private static boolean isInSpecialSet(int mValue) {
        for (int i = 0; i < specialCodes.length; i++) {
            if (Renderer3D.tileSpriteIds[mValue] != specialCodes[i]) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isNotSpecial(int mValue) {
        if (isInSpecialSet(mValue) == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Speed a unit needs to be knocked into a bounce in steerUnit; sprite ids 9 and 10 use
     * colorTable[3], all others colorTable[2].
     */
    private static int pickLimit(int ksId) {
        switch (ksId) {
            case 9:
            case 10:
                return colorTable[3];
            default:
                return colorTable[2];
        }
    }
}

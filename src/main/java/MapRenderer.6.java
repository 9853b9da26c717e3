/*
 * Runs the screens around an isometric map: a popup of toggles, a map editor that moves a cursor
 * over IsoMap cells and picks options or stored level slots, a HUD of labels and sprites, and a
 * per-frame numeric value held by each unit. handleMenuInput3 reads keys for the current screen
 * state and updateScreen draws it; both switch on nextState, which only setScreenState and
 * leaveScreen change. The editor needs enterEditor first, because that creates the map back
 * buffer, the 1024-byte map buffer and the name buffer that later calls use. Unit data lives in
 * parallel arrays indexed by unit. Index 0 is driven by keys through handleInput3 and
 * updateCursor, and indices 1 to unitCount - 1 are driven by updateUnits2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen states, input handling and drawing of the map view, its menus and
 * its units.
 */
public final class MapRenderer {

    // Draw arguments passed to GameCanvas.drawSprite():
    public static int[] drawArgs65;
    /**
     * Used as the text line height and as padding in the popup and HUD layout.
     */
    public static byte cellSize;
    private static Graphics graphics;
    private static byte mode;
    private static int frameCounter;
    /**
     * Row index in the popup; setScreenState resets it to 0 for state 1 and to 2 for state 2, and
     * drawMenuPopup draws that row in the selected style.
     */
    private static int cursor; // Menu selector variable
    private static byte tickCount;
    /**
     * drawMenuPopup redraws only while this is true and then clears it; setScreenState sets it on
     * entry to states 1 and 2.
     */
    private static boolean needsRedraw2; // Indicates if the menu needs to be redrawn
    public static Image background;
    /**
     * Shared by two uses: updateUnits2 picks a new AI mode once it reaches 75 and resets it to 0,
     * and the map editor counts it down while blinkActive is set.
     */
    private static byte animationTick;
    public static final int[] layoutTable;
    public static int bottomY;
    public static int bannerY;
    public static int footerY;
    public static int score;
    public static final int[] scoreTable;
    public static byte difficulty;
    public static int finalFrame;
    public static final int[] colorTable3;
    /**
     * Slot index: loadSlot reads it, and setScreenState uses attempts * 19 as the offset of this
     * slot's record in GameCanvas.records.
     */
    private static byte attempts;
    public static final int[] levelTable;
    public static final short[] tileCodes;
    public static byte gameMode;
    private static int[] workBuffer;

    // Menu toggles:
    public static boolean autoFire;
    /**
     * Raises unit 0's cap to 2232 in updateCursor; the popup shows it on row 2, after autoFire on
     * row 3.
     */
    public static boolean hintEnabled;
    /**
     * These four toggles appear on popup rows 4 to 7 with an on or off text beside them.
     */
    public static boolean frozen;
    public static boolean fogEnabled;
    public static boolean needsRedraw;
    public static boolean debugEnabled;

    private static byte prevState; // Progress through comboKeys
    private static final int[] comboKeys;
    public static final int[] cellX; // Menu entry labels
    /**
     * Only bits 2 and 4 are read, each gating one of unit 0's action flags in handleInput3.
     */
    private static byte flagBits;
    public static final int[] menuLabels;

    // Per-unit data:
    private static byte[] bytesN; // Unit directions
    private static int[] unitTargets;
    private static byte[] bytesH;
    private static byte[] bytesI;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitSpeeds;
    private static int[] rowsC;
    private static int[] unitTimers;
    private static boolean[] flagsA;
    /**
     * Per-unit value that rises under the hold rules and otherwise decays, never below 0; unit 0's
     * value sets the fill of drawEnergyBar.
     */
    private static int[] cooldowns;
    private static byte[] aiModes;
    /**
     * Read as the fraction (cooldowns2 << 8) / animFrame in 8.8 fixed point: it slows the rise of
     * cooldowns, picks its cap and sets the health bar length.
     */
    private static int[] cooldowns2;
    private static int cursorA;
    private static int animFrame;
    private static boolean[] flagsB;
    private static byte unitCount;
    private static byte[] unitStates;
    private static int[] ranks;
    private static int[] unitProgress;
    private static int[] unitBest;
    private static byte[] actionPending;
    /**
     * Index of the selected unit; -1 means none, which evaluateMove tests.
     */
    private static int activeUnit;
    private static int aiPhase;
    private static final int[] colorTable;
    public static final byte[] dirDeltaX;
    public static final byte[] saveData;

    private static int startTime;
    private static int elapsedTime;
    /**
     * Any value other than 1, 2 or 3 runs the map editor input and the HUD drawing.
     */
    private static byte nextState; // Current screen state
    public static boolean hudVisible;
    private static byte direction; // Menu entry indicator
    /**
     * Ten bytes, padded with spaces (0x20).
     */
    private static byte[] bytesW; // Name characters
    private static byte currentChar; // Character at the name cursor
    private static byte accel; // Name cursor position
    private static boolean mapVisible; // Map cursor visibility

    private static int cursorX; // Map editor column cursor value
    private static int cursorY; // Map editor row cursor value
    private static int maxXBound; // Map editor anchor x
    private static int maxYBound; // Map editor anchor y

    /**
     * Ranges from firstOption to lapCount, which is 0 to 12 in option mode.
     */
    private static byte lives; // Selected map editor option
    private static byte menuCol; // Option variant index
    private static byte currentSlot; // Selected level slot
    private static boolean blinkActive; // Map cursor blink state
    private static boolean levelSwitched;
    /**
     * The mode switch sets only 0 or 2; with 2, selection moves over level slots and placing and
     * variants are disabled.
     */
    private static byte hitCount; // Map editor mode
    private static byte[] bytesX; // Map data buffer
    public static final int[] menuIconIds;
    private static byte firstOption; // Lowest selectable option
    private static byte lapCount; // Highest selectable option
    private static byte menuDefault;
    public static final int[] stageTimes;
    /**
     * Enables the two keys in handleInput3 that end the round at once.
     */
    public static boolean canSelect;
    /**
     * holdFlag is set when unit 0 reaches a merge position and blocks the key-driven rise until
     * the key is released; pressFlag makes that reset happen once per merge.
     */
    public static boolean holdFlag;
    public static boolean pressFlag;
    private static int holdTicks; // Map editor cursor button held counter

    // Checks the cell ahead of unit i in its direction:
    private static final byte evaluateMove(int i) {
        byte b1 = bytesN[i];
        int cell;
        byte b2 = tileToCategory(cell = IsoMap.getCellValue(unitX[i] + dirDeltaX[b1], unitY[i] + saveData[b1], 0x00));
        if (((b1 <= 1) && (b2 == 19)) || ((b1 >= 0) && (b2 == 23))) {
            int m = IsoMap.isWide(rowsC[i]) == IsoMap.isWide(cell) ? 1 : 0;
            int n = 0x01 & bytesI[i];
            if ((n == 0x01 && m == 0) || (n == 0 && m != 0)) {
                return 1;
            }
            if (activeUnit != -1) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * True only when x is the selected unit and its own cell is in categories 20 to 22.
     */
    private static final boolean isSelectedActive(int x) {
        if (activeUnit != x) {
            return false;
        }
        byte b = tileToCategory(rowsC[x]);
        if ((b >= 20) && (b <= 22)) {
            return true;
        }
        return false;
    }

    /**
     * True when unit x stands on a category 21 cell and the cell ahead is category 22 for
     * directions 0 and 1, or category 20 for higher directions.
     */
    private static final boolean canMergeWith(int x) {
        byte b = tileToCategory(rowsC[x]);
        if (b != 21) {
            return false;
        }
        byte b1     = bytesN[x];
        byte behind = tileToCategory(IsoMap.getCellValue(unitX[x] + dirDeltaX[b1], unitY[x] + saveData[b1], 0x00));
        if (((b1 <= 1) && (behind == 22)) || ((b1 > 1) && (behind == 20))) {
            return true;
        }
        return false;
    }

    /**
     * Starts like canMergeWith but looks one step against the direction by subtracting the deltas.
     * It is true when both the unit's cell and the cell behind it are category 21.
     */
    private static final boolean canSplitUnit(int x) {
        if (tileToCategory(rowsC[x]) != 21) {
            return false;
        }
        byte b1     = bytesN[x];
        byte behind = tileToCategory(IsoMap.getCellValue(unitX[x] - dirDeltaX[b1], unitY[x] - saveData[b1], 0x00));
        if (behind != 21) {
            return false;
        }
        return true;
    }

    /**
     * Per-frame input for unit 0. The escape key opens popup state 2. With canSelect set,
     * releasing 32768 or 65536 ends the round at once: timeLeft becomes 0, ranks[0] becomes 10000
     * or 0, and finalFrame is queued as unit 0's action. Any other input except key 0x10 may raise
     * flagsA[0] or flagsB[0] when flagBits allows. updateCursor(true) then runs in every case, so
     * holding key 0x10 keeps driving unit 0's value.
     */
    private static final void handleInput3() {
        if (GameCanvas.wasPressed(0x40000)) {
            changeState((byte) 2);
        } else if ((GameCanvas.wasReleased(32768))&&(canSelect)) {
            ranks[0] = 10000;
            actionPending[0] = (byte) finalFrame;
            GameCanvas.timeLeft = 0;
        } else if ((GameCanvas.wasReleased(65536))&&(canSelect)) {
            ranks[0] = 0;
            actionPending[0] = (byte) finalFrame;
            GameCanvas.timeLeft = 0;
        } else if (GameCanvas.hasInput()) {
            if (!GameCanvas.wasPressed(0x10)) {

                if ((flagBits & 2) > 0) {
                    if (bytesH[0] != 4) {
                        flagsA[0] = true;
                    }
                }

                if ((flagBits & 4) > 0) {
                    if (bytesH[0] < 19) {
                        flagsB[0] = true;
                        // Clearing pressFlag lets updateCursor zero the value again at the next
                        // merge position.
                        pressFlag = false;
                    }
                }
            }
        }
        updateCursor(true); /* Update player unit */
    }

    // Scales a per-frame step by the frame duration once it exceeds 66:
    private static int scaleByZoom(int attacker) {
        int b = (int) GameCanvas.frameMillis;
        if (b > 66) {
            if (b > 132) {
                b = 132;
            }
            return attacker * (b * 992) >> 16;
        }
        return attacker;
    }

    // Updates the player unit's energy:
    private static void updateCursor(boolean checkKey) {
        boolean b = isSelectedActive(0);

        boolean isKeyHeld = GameCanvas.isHeld(0x10) && checkKey;
        if (((b) && (canMergeWith(0)))&&(!pressFlag)) {
            pressFlag = true;
            cooldowns[0] = 0;
            holdFlag = true;
        }
        // Being selected with the key up clears holdFlag, so a later hold counts again.
        if (b && !isKeyHeld) {
            holdFlag = false;
        }

        if (isKeyHeld && !holdFlag) {
            b = false;
        }
        if ((unitStates[0] == 0) || (unitStates[0] == 2) || (unitStates[0] == 5)) {
            // If the player holds the button, the energy rises:
            if ((isKeyHeld) && (!b)) {
                int filler;
                // The cap doubles from 1116 to 2232 when hintEnabled is set or cooldowns2[0] is
                // positive.
                if (((!hintEnabled) && (cooldowns2[0] <= 0))) {
                    filler = 1116;
                } else {
                    filler = 2232;
                }
                // Above the cap the value falls by the scaled 69 each frame instead of snapping
                // down.
                if (cooldowns[0] > filler) {
                    cooldowns[0] -= scaleByZoom(69);
                } else {
                    // The rise slows as the value and the cooldowns2 ratio grow. With cooldowns[0]
                    // = 640 and cooldowns2 at half of animFrame, a = 20 + ((8 * 128) >> 8) = 24,
                    // so the value rises by scaleByZoom(45).
                    int a = cooldowns[0] >> 5;
                    a += ((int) (8 * ((cooldowns2[0] << 8) / animFrame))) >> 8;
                    cooldowns[0] += scaleByZoom(69 - a);
                    if (cooldowns[0] > filler) {
                        cooldowns[0] = filler;
                    }
                }
            } else if (canMergeWith(0)) {
                if (!pressFlag) {
                    cooldowns[0] = 0;
                    holdFlag = true;
                }
                cooldowns[0] -= scaleByZoom(69);
                if (cooldowns[0] < 0) {
                    cooldowns[0] = 0;
                }
            } else {
                cooldowns[0] -= scaleByZoom(69);
                if (cooldowns[0] < 0) {
                    cooldowns[0] = 0;
                }
            }
        }
    }

    // Updates the energy and actions of the computer units:
    private static final void updateUnits2(boolean b) {
        for (byte i = 1; i < unitCount; i++) {
            boolean b0 = isSelectedActive(i);
            // State 5 drops back to 0 once the unit is no longer selected on a category 20 to 22
            // cell; the selected unit itself is treated as not active here, so it can still rise.
            if (unitStates[i] == 5) {
                if (!b0) {
                    unitStates[i] = 0;
                }
                if (activeUnit == i) {
                    b0 = false;
                }
            }
            if ((b) && (autoFire)
                    && (!b0)
                    && ((unitStates[i] == 0) || (unitStates[i] == 2)
                    || (unitStates[i] == 5))) {
                int max = cooldowns2[i] > 0 ? colorTable[aiModes[i]] : 1116;
                if (cooldowns[i] > max) {
                    cooldowns[i] -= scaleByZoom(69);
                } else {
                    int a = cooldowns[i] >> 5;
                    a += (int) (8 * ((cooldowns2[i] << 8) / animFrame)) >> 8;
                    cooldowns[i] += scaleByZoom(69 - a);
                    if (cooldowns[i] > max) {
                        cooldowns[i] = max;
                    }
                }

                // animationTick is shared, so once one unit resets it, the remaining units in this
                // pass keep their current mode.
                if (animationTick >= 75) { /* Give the unit a new random mode */

                    animationTick = 0;
                   // On difficulty 2 with aiPhase 2, every new mode is 3.
                   if ((MapRenderer.difficulty == 2) && (aiPhase == 2)) {
                            aiModes[i] = 3;
                   } else {
                             aiModes[i] = (byte) GameCanvas.randomRange(1, 3);
                   }
                }
                // Bits 2 and 4 of scanAhead's result gate the two action flags, as flagBits does
                // for unit 0.
                byte b1 = scanAhead((byte) 5, i);
                if ((b1 & 2) > 0) {
                    if ((bytesH[i] != 4)) {

                        // Rewritten each time bit 2 is seen: true only when randomRange(0, 4)
                        // returns 0, false otherwise.
                        flagsA[i] = GameCanvas.randomRange(0, 4) == 0;

                    }
                }
                if ((b1 & 4) > 0) {

                    // Only raised while cooldowns2[i] is below cursorA.
                    if ((bytesH[i] < 19) && (cooldowns2[i] < cursorA)) {

                        flagsB[i] = true;
                    }
                }
            } else {
                boolean b5 = canMergeWith(i);
                if ((cooldowns[i] == 0) && (activeUnit == i) && (!b5)) {
                    cooldowns[i] = 1116;
                }
                cooldowns[i] -= scaleByZoom(69);
                if (b5) {
                    cooldowns[i] = 0;
                }

                if (cooldowns[i] < 0) {
                    cooldowns[i] = 0;
                }
            }
        }
    }

    // Draws the energy bar:
    private static void drawEnergyBar(Graphics pb, int y) {
        int b = 8;
        int barLeft2 = b = scaleCoord(b, 0);
        int barRight2 = 128 - b;
        int width = barRight2 - barLeft2 - 1;
        int a = (cooldowns[0] * 29) >> 8;
        a = (a * width) >> 8;
        pb.setColor(0);
        pb.drawRect(barLeft2, y, width, 3);
        pb.setColor(0x808080);
        pb.fillRect(barLeft2 + 1, y + 1, width - 1, 3 - 1);
        // Yellow to red gradient fill:
        int i = 255 / width;
        for (int i1 = 0; i1 < a; i1 += 4) {
            pb.setColor(0xFF, 0xFF - (i * i1), 0);
            pb.fillRect(barLeft2 + 1 + i1, y + 1, 4, 3 - 1);
        }
    }

    // Draws the health bar as up to 8 segments:
    private static void drawHealthBar(Graphics pb, int y) {
        int b = 8;
        int barLeft2 = b = scaleCoord(b, 0);
        int barRight2 = 128 - b;
        int width = barRight2 - barLeft2 - 1;
        width = (width * ((cooldowns2[0] << 8) / animFrame)) >> 8;
        int total = ((barRight2 - barLeft2 - 1) / 8);
        // This local shadows the lives field, which stays unchanged.
        int lives = width / total + ((width % total > 0) ? 1 : 0);
        if (lives > 8) {
            lives = 8;
        }
        for (int i = 0; i < lives; i++) {
            pb.setColor(0);
            pb.drawRect(barLeft2, y, total, 3);
            pb.setColor(i <= 1 ? 0xDD0000 : 0x00DD00);
            pb.fillRect(barLeft2 + 1, y + 1, total - 1, 3 - 1);
            pb.setColor(i <= 1 ? 0xFF0000 : 0x00FF00);
            pb.fillRect(barLeft2 + 1, y + 1, total - 1, 3 - 1);
            pb.setColor(i <= 1 ? 0xaa0000 : 0x00AA00);
            pb.fillRect(barLeft2 + 1, y + 3 - 3, total - 1, 2);
            barLeft2 += total;
        }
    }

    // Tracks the key sequence in comboKeys:
    private static final void advanceCombo(int key) {
        if (key == 0) {
            // Zero means no key this frame, so idle frames keep the progress.
            return;
        }
        if (comboKeys[MapRenderer.prevState] == key) {
            MapRenderer.prevState++;
            if ((MapRenderer.prevState == comboKeys.length)) {
                changeState((byte) 12);
                return;
            }
        } else {
            MapRenderer.prevState = 0;
        }
    }

    // Draws the options menu when it needs a redraw:
    private static final void drawMenuPopup() {
        if ((needsRedraw2)) {
            // Menu panel width:
            int lastY = GameCanvas.maxTextWidth(cellX) + (cellSize << 1) + 5 + GameCanvas.textWidth(947);
            // Menu panel height:
            int menuHeight = ((cellX.length + 2)) * cellSize + cellX.length * 2;
            int x = ((128 - lastY) >> 1);
            int y = ((128 - menuHeight) >> 1);
            drawPanel(x, y, lastY, menuHeight);
            GameCanvas.setTextStyle((byte) 0); // Non-selected style

            x += cellSize;
            y += cellSize;
            int labelX = x + GameCanvas.maxTextWidth(cellX) + 5;
            int node = 0;
            int lineSpacing = cellSize + 2;

            for (int i = 0; i < cellX.length; i++) {

                switch (i) {
                    case 2:
                        node = (MapRenderer.hintEnabled ? 943 : 947);
                        break;
                    case 3:
                        node = (MapRenderer.autoFire ? 943 : 947);
                        break;
                    case 4:
                        node = (MapRenderer.frozen ? 943 : 947);
                        break;
                    case 5:
                        node = (MapRenderer.fogEnabled ? 943 : 947);
                        break;
                    case 6:
                        node = (MapRenderer.needsRedraw ? 943 : 947);
                        break;
                    case 7:
                        node = (MapRenderer.debugEnabled ? 943 : 947);
                        break;
                    default:
                        node = -1;
                        break;
                }

                // The cursor row is skipped here and drawn last in the selected style, so it is
                // not drawn twice.
                if (i != cursor) {
                    GameCanvas.drawText(x, y + lineSpacing * i, cellX[i]);
                    if (node != -1) {
                        GameCanvas.drawText(labelX, y + lineSpacing * i, node);
                    }
                }
            }
            GameCanvas.setTextStyle((byte) 2); // Selected style

            GameCanvas.drawText(x, y + lineSpacing * cursor, cellX[cursor]);
            switch (cursor) {
                case 2:
                    node = (MapRenderer.hintEnabled ? 943 : 947);
                    break;
                case 3:
                    node = (MapRenderer.autoFire ? 943 : 947);
                    break;
                case 4:
                    node = (MapRenderer.frozen ? 943 : 947);
                    break;
                case 5:
                    node = (MapRenderer.fogEnabled ? 943 : 947);
                    break;
                case 6:
                    node = (MapRenderer.needsRedraw ? 943 : 947);
                    break;
                case 7:
                    node = (MapRenderer.debugEnabled ? 943 : 947);
                    break;
                default:
                    node = -1;
                    break;
            }
            if (node != -1)
                    GameCanvas.drawText(labelX, y + lineSpacing * cursor, node);

            needsRedraw2 = false;
        }
    }

    // Sets up the map editor; when resuming only the screen state is restored:
    private static final void enterEditor(boolean resume) {
        GameCanvas.loadImageSet((byte) 1);
        GameCanvas.loadImageSet((byte) 2);
        if (resume) {
            setScreenState((byte) 0, (byte) -1);
            return;
        }
        IsoMap.reset();
        IsoMap.setViewOffset(0, 20);
        IsoMap.setViewSize(128, 108);
        IsoMap.createBackBuffer();
        bytesX = new byte[1024];
        currentSlot = 0;
        loadSlot(attempts);
        setScreenState((byte) 0, (byte) -1);
        hitCount = 0;
        firstOption = 0;
        lapCount = 12;
        menuDefault = 6;
        lives = 0;
        menuCol = 0;
        blinkActive = false;
        levelSwitched = false;
        mapVisible = true;
        IsoMap.setup(new int[]{52, 202, 108});
        IsoMap.setCursorVisible(mapVisible);
        // The cursor starts on the middle cell, e.g. column 8 of 16. The view is centred 6 pixels
        // past that cell's screen position, and the resulting anchor becomes the editor's scroll
        // position in maxXBound and maxYBound.
        cursorX = IsoMap.columns >> 1;
        cursorY = IsoMap.rows >> 1;
        IsoMap.selectCell(cursorX, cursorY, 0);
        IsoMap.centerOn(IsoMap.cellScreenX + 6, IsoMap.cellScreenY + 6);
        maxXBound = IsoMap.anchorX;
        maxYBound = IsoMap.anchorY;
        IsoMap.setAnchor(maxXBound, maxYBound);
        IsoMap.requestRedraw();
        bytesW = new byte[10];
    }

    // Leaves the map editor and returns to state 4:
    private static final void leaveScreen() {
        GameCanvas.freeImageSet(1);
        GameCanvas.freeImageSet(2);
        IsoMap.releaseBuffer();
        IsoMap.setViewOffset(0, 0);
        nextState = 4;
        bytesX = null;
        System.gc();
    }

    // Handles the input of the current screen state:
    private static final void handleMenuInput3() {
        if (nextState == 1) {
            moveSelection(stageTimes);
            handleStageInput();
            return;

        } else if (nextState == 2) {
            handleMenuInput();
            return;
        } else if (nextState == 3) {
            handleInput();
            return;
        }

            if (GameCanvas.wasPressed(16)) {
                // Slot mode ignores this key. Options 12 and 20 restore the tile under the cursor,
                // and every other option applies a move.
                if (hitCount == 2) return;
                if (!((lives == 12) ||
                        (lives == 20))) applyMove();
                else restoreTile(cursorX, cursorY, true);
            } /* Escape */ else if (GameCanvas.wasPressed(0x40000)) {
                setScreenState((byte) 1, (byte) -1);
            } /* Switch mode */ else if (GameCanvas.wasPressed(0x8000)) {
                // Toggling mode also resets the selectable range, to 0 through colorTable3.length
                // - 1 in slot mode and 0 through 12 in option mode, and sets the variant back to
                // 0.
                if (hitCount == 0) {
                    hitCount = 2;
                    lapCount = (byte) (colorTable3.length - 1);
                    firstOption = 0;
                } else {
                    hitCount = 0;
                    lapCount = 12;
                    firstOption = 0;
                }
                menuCol = 0;
            } /* Toggle map cursor */ else if (GameCanvas.wasPressed(0x10000)) {
                mapVisible = !mapVisible;
                IsoMap.setCursorVisible(mapVisible);
                IsoMap.requestRedraw();
            } /* Change option */ else if (GameCanvas.wasPressed(0x00A0)) {
                handleMenuSelect();
            } /* Change option variant */ else if (GameCanvas.wasPressed(0x2800)) {
                if (hitCount == 2) return;
                handleScroll();
            } /* Move cursor */
            else {
                handleCursorMove();
            }

        // Only reached in the editor path; the blink ends once animationTick drops below 0.
        if (blinkActive) {
            animationTick--;

            if (animationTick < 0) {
                blinkActive = false;
            }
        }
    }

    /**
     * Draws the screen of the current screen state.
     */
    private static final void updateScreen() {
        // State 1 repaints the map and HUD under its panel only when needsRedraw2 is set; any
        // state other than 1, 2 and 3 draws the editor HUD.
        switch (MapRenderer.nextState) {
            case 1:
                if (needsRedraw2) drawHud();
                drawMenuPanel(stageTimes);
                break;
            case 2:
                drawMenu();
                break;
            case 3:
                drawHud();
                drawScreen();
                break;
            default:
                drawHud();
        }
    }

    // Draws the map and the HUD onto the screen:
    private static final void drawHud() {
        int carLives, carLives2;

        int hudHeight = 21;
        IsoMap.setAnchor(maxXBound, maxYBound);
        IsoMap.paint(graphics);
        drawSelectionFrame();

        GameCanvas.selectSprite((byte) 0x02, (byte) 0);
        drawArgs65[0] = 3;
        drawArgs65[1] = 0;
        drawArgs65[2] = 0;
        GameCanvas.drawSprite(maxXBound + IsoMap.cameraX, maxYBound + IsoMap.cameraY + (20), drawArgs65);

        // Title of the selected slot or option:
        carLives = carLives2 = hitCount == 2 ? currentSlot : lives;

        if (hitCount == 2) carLives2 = carLives + 13;

        GameCanvas.setTextStyle((byte) 0);
        int txtWidth = GameCanvas.textWidth(menuIconIds[carLives2]);
        // The subtraction binds before the shift, so x = (128 - txtWidth) / 2.
        GameCanvas.drawText(128 - txtWidth >> 1, 21, menuIconIds[carLives2]);

        graphics.setColor(0x808080);
        graphics.fillRect(0, 0, 128, 20);
        if (!hudVisible) return;

        int a = GameCanvas.spriteWidth(8, 0);
        int w = GameCanvas.spriteWidth(12, 0);
        int h = GameCanvas.spriteHeight(12, 0);
        int b2 = GameCanvas.spriteHeight(10, 0);
        int b3 = GameCanvas.spriteHeight(5, 0);
        // Horizontal room left between the two top icons and their labels; a wider title pushes
        // that top row down by one cellSize.
        int nameContentPoint = 128 - a * 2 - GameCanvas.textWidth(956) * 2 - 8 - 8;

        // Move the icons down when the title is too wide:
        if (txtWidth > nameContentPoint) {
            hudHeight = 21 + cellSize;
        }

        int[] dims = new int[]{8, 8, 12, 12, 5, 10};
        int[] colorRGB = new int[]{0, 0x2000, 0x2000, 0, 0, 0};

        int[] XStarts = new int[]{4, 124, 4 + GameCanvas.spriteWidth(12, 0), 124 - GameCanvas.spriteWidth(12, 0), 124 - GameCanvas.spriteWidth(5, 0), 64};
        int[] YStarts = new int[]{hudHeight, hudHeight, 128 - b3 - h - 2, 128 - b3 - h - 2, 128 - b3 - 1, 128 - b3 - b2 - 2};

        // Labels 0 to 3 pair with sprites 0 to 3. The last label ends at x 64, where the sixth
        // sprite starts, and sprite 4 has no label.
        int[] iconI = new int[]{952, 956, 1037, 1039, 1041};

        int[] iconJ = new int[]{6 + a, 122 - a - GameCanvas.textWidth(956), 6 + w, 122 - w - GameCanvas.textWidth(1039), 64 - GameCanvas.textWidth(1041)};
        int[] iconK = new int[]{hudHeight, hudHeight, 128 - b3 - h - 2, 128 - b3 - h - 2, 128 - b3 - b2 - 2};

        for (int i = 0; i < iconI.length; i++) {
            if ((hitCount == 2) && ((i == 2) || (i == 3))) continue;

            GameCanvas.setTextStyle((byte) 0);
            GameCanvas.drawText(iconJ[i], iconK[i], iconI[i]);

        }

        for (int i = 0; i < dims.length; i++) {
            if ((hitCount == 2) && (i >= 2) && (i <= 3)) continue;
            // Only elements 0 and 2 change per sprite; element 1 keeps the 0 set above.
            drawArgs65[0] = dims[i];
            drawArgs65[2] = colorRGB[i];
            GameCanvas.drawSprite(XStarts[i], YStarts[i], drawArgs65);
        }
    }

    /**
     * Changes the screen state and sets up the new state. For state 3 with
     * entry 8 the name of the current slot is loaded for editing.
     */
    private static final void setScreenState(byte s, byte entry) {

        // Cleanup runs for the state being left, before nextState changes. Leaving state 2 drops
        // the background and rebuilds the map back buffer that entering state 2 released, so the
        // two are never held together.
        switch (MapRenderer.nextState) {
            // Release menu resources:
            case 2:
                background = null;
                System.gc();
                IsoMap.createBackBuffer();
                IsoMap.requestRedraw();
                break;
            default:
                break;
        }
        switch (s) {
            case (byte) 0:
                hudVisible = true;
                break;
            case 1:
                hudVisible = false;
                cursor = 0;
                needsRedraw2 = true;
                break;
            case 2:
                IsoMap.releaseBuffer();
                setBackground(3);
                // The popup cursor starts at row 2, the first toggle row.
                cursor = 2;
                needsRedraw2 = true;
                break;
            case 3:

                hudVisible = false;

                direction = entry;
                if (entry == 8) {
                    // Each record is 19 bytes; a nonzero byte 0 marks it as used, and bytes 9 to
                    // 18 hold the name.
                    int i = attempts * 19;

                    if (GameCanvas.records[i] != 0) {
                        int b2 = i + 9;
                        byte y = -1;
                        for (byte j = 0; j < 10; j++) {
                            bytesW[j] = GameCanvas.records[b2 + j];

                            // Only the first space counts: "BOB" followed by spaces gives y = 2,
                            // so editing resumes on the last B. A name that starts with a space,
                            // or has no space at all, leaves y at -1, which then becomes 9.
                            if ((bytesW[j] == 32) && (y == -1)) {
                                // Name ends at the last present character:
                                y = (byte) (j - 1);
                            }
                        }

                        if ((y < 0) || (y >= 10)) {
                            y = 9;
                        }
                        currentChar = bytesW[y];
                        accel = y;
                    } else {
                        // Fill the name with spaces:
                        for (int j = 0; j < 10; j++) {
                            bytesW[j] = 0x20;
                        }
                        accel = 0;
                        currentChar = 0x41;
                    }
                }
                break;
            default:
                break;
        }
        nextState = s;
    }

    // Scrolls the map editor view; the scroll step grows while a key is held:
    private static final void handleCursorMove() {
        int x = maxXBound;
        int y = maxYBound;
        if (GameCanvas.isHeld(15)) {
            holdTicks++;
        } else {
            holdTicks = 0;
        }
        int step = holdTicks < 10 ? holdTicks : 10;
        if (GameCanvas.isHeld(4)) {
            x -= step;
        } else if (GameCanvas.isHeld(8)) {
            x += step;
        } else if (GameCanvas.isHeld(1)) {
            y -= step;
        } else {
            if (!GameCanvas.isHeld(2)) {
                return;
            }
            y += step;
        }
        if (blinkActive) {
            blinkActive = false;
        }
        // The move is kept only when the new point maps to a cell inside the map; otherwise the
        // anchor and cursor stay where they are. clampCursor may then pull the cell cursor inward
        // without moving the anchor.
        IsoMap.screenToCell(x, y);
        if (IsoMap.hitColumn >= 0 && IsoMap.hitColumn < IsoMap.columns && IsoMap.hitRow >= 0 && IsoMap.hitRow < IsoMap.rows) {
            cursorX = IsoMap.hitColumn;
            cursorY = IsoMap.hitRow;
            maxXBound = x;
            maxYBound = y;
            clampCursor();
            return;
        }
    }

    // Selects the previous or next option, or the slot in slot mode:
    private static final void handleMenuSelect() {
        byte selected = hitCount == 2 ? currentSlot : lives;
        if (GameCanvas.wasPressed(32)) {
            if (--selected < firstOption) {
                selected = lapCount;
            }
        } else if (GameCanvas.wasPressed(128) && ++selected > lapCount) {
            selected = firstOption;
        }
        if (hitCount == 2) {
            currentSlot = selected;
            showSlot((short) currentSlot);
            IsoMap.requestRedraw();
            levelSwitched = true;
            return;
        }
        lives = selected;
        // Options other than 0, 3, 4, 5 and 6 allow only variants 0 and 1, so variant 2 or 3 falls
        // to 0 or 1, keeping its low bit.
        if (lives != 0 && lives != 3 && lives != 4 && lives != 5 && lives != 6 && menuCol > 1) {
            menuCol -= 2;
        }
        // The cell cursor is recomputed from the scroll anchor, so a clamp made for the previous
        // option is undone before the new option's clamp.
        IsoMap.screenToCell(maxXBound, maxYBound);
        cursorX = IsoMap.hitColumn;
        cursorY = IsoMap.hitRow;
        if (hitCount == 0) {
            clampCursor();
        } else {
            menuCol = 0;
        }
        if (lives == 12 || lives == 20) {
            blinkActive = false;
        }
    }

    // Cycles through the variants of the selected option:
    private static final void handleScroll() {
        blinkActive = false;
        if (lives != 11 && lives != 12) {
            int max = 0;
            if (hitCount == 0) {
                max = 1;
                if (lives == 0 || lives == 3 || lives == 5 || lives == 6 || lives == 4 || lives == 9) {
                    max = 3;
                }
            }
            if (GameCanvas.wasPressed(2048)) {
                menuCol--;
                if (menuCol < 0) {
                    menuCol = (byte) max;
                }
            } else if (GameCanvas.wasPressed(8192)) {
                menuCol++;
                if (menuCol > max) {
                    menuCol = 0;
                }
            }
            if (hitCount == 0) {
                clampCursor();
            }
            return;
        }
    }

    // Keeps the cursor inside the map area allowed for the selected option:
    private static final void clampCursor() {
        int minX = 0;
        int minY = 0;
        int maxX = IsoMap.columns - 1;
        int maxY = IsoMap.rows - 1;
        if (lives == 0) {
            minY = 1;
            minX = 1;
            if (menuCol != 0 && menuCol != 2) {
                maxY -= 2;
            } else {
                maxX -= 2;
            }
        } else if (lives >= 5 && lives <= 6) {
            minX = 1;
            minY = 1;
        } else {
            if (lives < 1 || lives > 2) {
                return;
            }
            if ((menuCol & 1) == 0) {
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
        if (lives == 0) {
            if (cursorX > maxX) {
                cursorX = maxX;
            }
            if (cursorY > maxY) {
                cursorY = maxY;
            }
        }
    }
}

/*
 * Runs an isometric map editor: it previews the selected piece at the cursor, writes or clears
 * multi-cell pieces in IsoMap.worldMap, and saves, loads and deletes maps in 19-byte slots of
 * GameEngine.slotData. Cells hold a code stored as code minus 128, so reads add 128 back, and a
 * code of 253 or more means an empty cell. The piece mode (lives) and its rotation (menuCol, 0 to
 * 3) decide the footprint in both the preview (drawProceduralEdit) and the edit (applyMove), and
 * collectCandidates rebuilds the same footprint when a piece is removed. Before a save,
 * validateSlot walks the track with walkPath and compares the walk's length with a count of track
 * cells. Edits set hasSelection, while loading and saving clear it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {
    /**
     * Shared argument array that drawTile overwrites on every call: [0] sprite id, [1] zero, [2]
     * anchor flags. It must have at least three entries.
     */
    public static int[] drawArgs;
    private static Graphics graphics;
    public static Image background;
    private static byte animationTick;
    public static int bottomY;
    public static int menuTop;
    public static int bottomMargin;
    public static int bannerY;
    /**
     * Index of the slot that saveSlot writes to (offset attempts * 19).
     */
    private static byte attempts;
    public static byte colWidth;
    public static boolean autoFire;
    public static boolean hintEnabled;
    public static boolean frozen;
    public static final int[] layoutX;
    public static final int[] layoutY;
    private static byte[] prevState;
    private static int[] cooldowns;
    private static int[] cooldowns2;
    private static boolean[] flagsB;
    /**
     * Per-rotation cell offsets, indexed by menuCol in applyMove to find the second cell of a
     * two-cell piece.
     */
    public static final byte[] dirDeltaX;
    public static final byte[] dirDeltaY;
    /**
     * centerY, baseY and maxSpecialCode bound the codes that validateSlot counts as track cells:
     * codes up to centerY, or from baseY through maxSpecialCode.
     */
    private static int centerY;
    private static int baseY;
    private static int maxSpecialCode;
    private static int cursorX;
    private static int cursorY;
    /**
     * Selected piece mode: 0 is the eight-cell piece, 1 and 2 are two-cell pieces, 5 and 6 are
     * four-cell pieces, and 12 and 20 draw no preview and use a red outline.
     */
    private static byte lives;
    private static byte menuCol;
    private static byte currentSlot;
    /**
     * True once the map holds a kind-0 piece. Placing the first mode-0 piece sets it, and removing
     * a kind-0 tile in restoreTile clears it.
     */
    private static boolean hasSavedState;
    /**
     * Set by applyMove; while true, the cursor outline is drawn in blue instead of white.
     */
    private static boolean blinkActive;
    private static boolean hasSelection;
    /**
     * Record buffer shared by loadSlot (decode source) and saveSlot (encode target).
     */
    private static byte[] bytesX;

    /** Draws a preview of the piece at the cursor and the diamond outline around it. */
    private static final void drawProceduralEdit() {
        // Up to eight parts: screen position px/py and glyph in tiles, with c counting how many
        // are used. outline holds the diamond's bottom, left, top and right corners, in that
        // order.
        int[] tiles = new int[8];
        int[] px = new int[8];
        int[] py = new int[8];
        int[] outlineX = new int[4];
        int[] outlineY = new int[4];
        int c = 1;
        // projectCell leaves the cursor cell's screen position in IsoMap.screenX/screenY. The
        // origin and a further 32 px downward offset are added to that.
        IsoMap.projectCell(cursorX, cursorY);
        px[0] = IsoMap.screenX + IsoMap.originX;
        py[0] = IsoMap.screenY + IsoMap.originY + 12 + 20;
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
        if (lives != 12 && lives != 20) {
            byte kind = modeToEntityKind(lives);
            tiles[0] = getGlyphOffset(kind, menuCol);
            switch (lives) {
                // The eight-cell piece steps 24 px sideways and 12 px vertically per cell, which
                // is one isometric cell. Rotations 1 and 3 mirror the layout of 0 and 2
                // horizontally.
                case 0: {
                    c = 8;
                    switch (menuCol) {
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
                    int glyph = getGlyphOffset((byte) 19, menuCol);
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
                    // Two-cell piece: part 1 moves one cell in the menuCol direction, and the two
                    // outline corners on that side move with it. For example, menuCol 0 shifts
                    // part 1 by (-24,-12) and moves the left and top corners by the same amount.
                    c = 2;
                    switch (menuCol) {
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

                    // The second part takes the glyph for orientation index menuCol + 2.
                    tiles[1] = getGlyphOffset(kind, (byte) (menuCol + 2));
                    break;
                }
                case 5:
                case 6: {
                    // Four-cell piece: parts sit left-up, right-up and straight above (24 px
                    // higher) the anchor. The left, top and right outline corners are raised to
                    // match.
                    c = 4;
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
                    int glyph = getGlyphOffset((byte) (6 + (kind == 9 ? 4 : 0)), menuCol);
                    tiles[1] = glyph;
                    tiles[2] = glyph + 1;
                    tiles[3] = glyph + 2;
                    break;
                }
            }

            for (int i = 0; i < c; i++) {
                drawTile(px[i], py[i], tiles[i]);

                // 253 means the tile has no overlay sprite
                int p = cellIdxToSprite(tiles[i]);
                if (p != 253) {
                    // Overlays are placed with per-sprite offsets from IsoMap.tileOffsetX/Y.
                    drawTile(px[i] + IsoMap.tileOffsetX[p], py[i] + IsoMap.tileOffsetY[p], p);
                }
            }
        } else if (tileToEntityKind(IsoMap.getCellValue(cursorX, cursorY, 2)) == 16) {
            outlineY[0] -= 19;
            outlineY[1] -= 19;
            outlineY[2] -= 19;
            outlineY[3] -= 19;
        }

        // RGB values for Graphics.setColor: white by default, blue after a placement, and red for
        // modes 12 and 20, which overrides the blue.
        int color = 16777215;
        if (blinkActive) {
            color = 255;
        }
        if (lives == 12 || lives == 20) {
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
         int anchor = 0;
         if ((flags & 0x40) > 0) {
             anchor = 8 << 10;
             x += 2;
         }
         if ((flags & 0x80) > 0) {
             anchor |= 1 << 14;
             y += 1;
         }
         // Overwrites the shared drawArgs, so callers must not rely on its contents after this
         // call.
         drawArgs[0] = IsoMap.tileSpriteIds[tileIdx];
         drawArgs[1] = 0;
         drawArgs[2] = anchor;
         // Layer 1 is selected before every draw, so callers never set it themselves.
         GameEngine.setLayer((byte) 1, (byte) 0);
         GameEngine.drawTile(x, y, drawArgs);
     }


    /** Applies the selected piece onto the cursor's cell(s) on the map. */
    private static final void applyMove() {
        // Map cells (ex, ey) and glyphs (m) for each part of the piece, with spaking counting the
        // parts. This mirrors drawProceduralEdit's layout, but in cell units.
        int[] ex = new int[8];
        int[] ey = new int[8];
        int[] m = new int[8];
        int spaking = 1;

        // Every part starts on the cursor cell, so each mode only changes the parts that differ.
        for (int i = 0; i < ex.length; i++) {
            ex[i] = cursorX;
            ey[i] = cursorY;
        }

        byte m0 = modeToEntityKind(lives);
        m[0] = getGlyphOffset(m0, menuCol);
        
        switch (lives) {
            case 0: {
                spaking = 8;
                switch (menuCol) {
                    // Rotations 0 and 2 cover the relative cells (0,0), (1,0), (2,0), (2,-1),
                    // (1,-1), (0,-1), (-1,-1) and (-1,0), a loop around a 4 by 2 block.
                    case 0 :
                    case 2 :
                        ex[1] = ex[0] + 1;
                        
                        ex[2] = ex[1] + 1;

                        ex[3] = ex[2];
                        ey[3] = ey[2] - 1;

                        ex[4] = ex[1];
                        ey[4] = ey[3];

                        ex[5] = ex[0];
                        ey[5] = ey[4];
                        
                        ex[6] = ex[5] - 1;
                        ey[6] = ey[5];
                        
                        ex[7] = ex[6];
                        break;
                    case 1 :
                    case 3 :
                        // Rotations 1 and 3 cover the relative cells (0,0), (0,1), (0,2), (-1,2),
                        // (-1,1), (-1,0), (-1,-1) and (0,-1).
                        ey[1] = ey[0] + 1;
                        ey[2] = ey[1] + 1;
                        ex[3] = ex[2] - 1;
                        ey[3] = ey[2];
                        ex[4] = ex[3];
                        ey[4] = ey[1];
                        ex[5] = ex[4];
                        ey[5] = ey[0];
                        ex[6] = ex[5];
                        ey[6] = ey[5] - 1;
                        ey[7] = ey[6];
                        break;
                }
                
                m[1] = m[0];
                int glyph = getGlyphOffset((byte) 19, menuCol);
                m[2] = glyph;
                m[3] = glyph + 1;
                m[4] = glyph + 2;
                m[5] = glyph + 2;
                m[6] = glyph + 3;
                m[7] = glyph + 4;
                break;
            }
            case 1:
            case 2: {
                // Two-cell piece: the second cell is the neighbour in the menuCol direction, and
                // its glyph uses orientation menuCol + 2.
                spaking = 2;
                ex[1] += dirDeltaX[menuCol];
                ey[1] += dirDeltaY[menuCol];
                m[1] = getGlyphOffset(m0, (byte) (menuCol + 2));
                break;
            }
            case 5:
            case 6: {
                // Four-cell piece covers (0,0), (-1,0), (0,-1) and (-1,-1) relative to the cursor,
                // the same square that collectCandidates rebuilds for glyph offset 0.
                spaking = 4;
                ex[1]--;
                ey[2]--;
                ex[3]--;
                ey[3]--;
                int glyph = getGlyphOffset((byte) (6 + (m0 == 9 ? 4 : 0)), menuCol);
                m[1] = glyph;
                m[2] = glyph + 1;
                m[3] = glyph + 2;
                break;
            }
        }

        // Placing this piece must keep a floor cell under it once the map already has one
        if (lives == 0) {
            int onFloor = 0;
            // Inside this branch lives is 0, so the bound is 0 and only the anchor cell's layer 0
            // is tested for a kind-0 code.
            for (int i = 0; i <= (lives == 0 ? 0 : 1); i++) {
                int p = IsoMap.getCellValue(ex[i], ey[i], 0);
                if (p < 253 && tileToEntityKind(p) == 0) {
                    onFloor = 1;
                    break;
                }
            }
            // If a kind-0 piece already exists and the anchor is not on one, the editor switches
            // to screen state 3 and places nothing.
            if (onFloor == 0 && hasSavedState) {
                setScreenState((byte) 3, (byte) 0);
                return;
            }
            if (!hasSavedState) {
                 hasSavedState = true;
            }
        }
 
        // A kind-16 piece is written to layer 2. The layer-0 piece under its anchor is cleared
        // only when that piece is kind 15 or 17.
        if (m0 == 16) {
            byte rangeEntity = tileToEntityKind(IsoMap.getCellValue(ex[0], ey[0], 0));
            if (rangeEntity == 15 || rangeEntity == 17) {
                restoreTile(ex[0], ey[0], false);
            }
        } else {
            // Kinds 15 and 17 first clear any layer-2 tile at the anchor. Then every target cell's
            // layer-0 piece is removed whole, so a new piece never leaves half of an overlapped
            // piece behind.
            if (m0 == 15 || m0 == 17) {
                restoreTile(ex[0], ey[0], true);
            }
            for (int i = 0; i < spaking; i++) {
                restoreTile(ex[i], ey[i], false);
            }
        }

        for (int i = 0; i < spaking; i++) {
            // The code is stored minus 128 so that 0 to 255 fits a signed byte. queueItem records
            // the change on the same layer.
            final int si = IsoMap.cellIndex(ex[i], ey[i], m0 == 16 ? 2 : 0);
            IsoMap.worldMap[si] = (byte) (m[i] - 128);
            IsoMap.queueItem(m[i], 0, ex[i], ey[i], m0 == 16 ? 2 : 0);

            // Overlay sprites always go to layer 0, even when the piece itself is on layer 2.
            int p = cellIdxToSprite(m[i]);
            if (p != 253) {
                IsoMap.setCellFromQueueId(p, 0, ex[i], ey[i], 0);
                IsoMap.queueItem(p, 0, ex[i], ey[i], 0);
            }
        }

        if (lives == 0) {
            hasSavedState = true;
        }

        // A successful placement turns the outline blue, starts a 15-tick animation and marks the
        // map as edited.
        blinkActive = true;
        animationTick = 15;
        hasSelection = true;
    }

    /** Clears the piece lying on (x,y); with markD set, a tile on the upper layer is cleared first if there is one. */
    private static final void restoreTile(int x, int y, boolean markD) {
        // A layer-2 code below 253 is cleared to 127, which reads back as 255 (empty), and queued.
        // The method then returns without touching layer 0.
        if (markD) {
            final int si = IsoMap.cellIndex(x, y, 2);
            int rem;
            if ((rem = IsoMap.worldMap[si] + 128) < 253) {
                IsoMap.worldMap[si] = 127;
                IsoMap.queueItem(rem, 0, x, y, 2);
                return;
            }
        }

        int[] rx = new int[8];
        int[] ry = new int[8];
        rx[0] = x;
        ry[0] = y;

        // collectCandidates expands the anchor into all cells of its piece. A result of 0 means
        // the anchor was empty.
        byte portionProbeState = collectCandidates(rx, ry);
        if (portionProbeState == 0) return;
        for (int i = 0; i < portionProbeState; i++) {
            final int si = IsoMap.cellIndex(rx[i], ry[i], 0);
            int rem = IsoMap.worldMap[si] + 128;
            // The old code is queued for every cell, even one already empty.
            IsoMap.queueItem(rem, 0, rx[i], ry[i], 0);
            if (rem < 253) {
                int p = cellIdxToSprite(rem);
                if (p != 253) {
                    // When a cell has an overlay, the overlay cell is reset through id 255 and its
                    // sprite id is queued.
                    IsoMap.setCellFromQueueId(255, 0, rx[i], ry[i], 0);
                    IsoMap.queueItem(p, 0, rx[i], ry[i], 0);
                }
                IsoMap.worldMap[si] = 127;
                byte entityKind = tileToEntityKind(rem);
                // Removing a kind-0 tile clears hasSavedState, so the next mode-0 piece may be
                // placed anywhere.
                if (entityKind == 0) hasSavedState = false;
            }
        }
        hasSelection = true;
    }

    /** Fills x/y with the cells of the piece whose anchor is (x[0], y[0]) and returns how many there are. */
    private static final byte collectCandidates(int[] x, int[] y) {
        // Anchor code on layer 0. An empty anchor (253 or more) returns 0 and leaves x and y
        // untouched.
        int ta = IsoMap.cellIndex(x[0], y[0], 0);
        int rem = IsoMap.worldMap[ta] + 128;
        if (rem >= 253) return 0;
        byte range = tileToEntityKind(rem);
        byte canvasRowIdx = rangeOfCode(rem);
        // The group picks the footprint: 0 is the eight-cell piece, 1 and 2 are two cells, 5 and 6
        // are four cells, and anything else is one cell.
        byte portionProbeState = toPhaseGroup(range);
        for (int i = 1; i < x.length; i++) {
            x[i] = x[0];
            y[i] = y[0];
        }
        switch (portionProbeState) {
            case 0: {
                // Collect the floor pieces from the end of the map backwards, at most 8 of them
                int n = 0;
                // Group 0 ignores the anchor and scans every layer from the last index down for
                // the listed codes, converting each index to cell coordinates. The loop breaks
                // once the eighth match is stored, so at most 8 are returned, and fewer if fewer
                // exist.
                for (int i = IsoMap.worldMap.length - 1; i >= 0; i--) {
                    int v = IsoMap.worldMap[i] + 128;
                    if (v == 0 || v == 37 || v == 19 || v == 50 || v >= 79 && v <= 88) {
                        IsoMap.setCellFromIndex(i);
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
                switch (canvasRowIdx) {
                    case 0 : x[1] -= 1; break;
                    case 1 : y[1] -= 1; break;
                    case 2 : x[1] += 1; break;
                    case 3 : y[1] += 1; break;
                }
                return 2;
            }
            case 5:
            case 6: {
                // p tells which of the group's four glyphs lies on the clicked cell, and each case
                // shifts the cells to cover the whole square. For example, p = 1 yields (1,0),
                // (0,0), (1,-1) and (0,-1).
                int p = rem - getGlyphOffset(range, canvasRowIdx);
                switch (p) {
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

    /** Loads slot `t` into the editor map; an empty slot starts a fresh map. */
    private static final boolean loadSlot(byte t) {
        // Each slot is 19 bytes: byte 0 is a marker (0 for empty, otherwise plus or minus the
        // palette + 1), the record id is read from offset 1, and bytes 5 to 8 are reset on load,
        // save and delete.
        int u = t * 19;
        // An empty slot starts a new 2 by 2 by 4 map with palette 0 and no kind-0 piece, and
        // returns true.
        if (GameEngine.slotData[u] == 0) {
            currentSlot = 0;
            setPaletteColor((short) currentSlot);
            IsoMap.allocateMap(2, 2, 4);
            IsoMap.requestRedraw();
            hasSavedState = false;
            GameEngine.slotData[u+5] = 0;
            GameEngine.slotData[u+5+1] = 0;
            GameEngine.slotData[u+5+2] = 0;
            GameEngine.slotData[u+5+3] = 0;
            
            hasSelection = false;
            return true;
        }
        // The map is decoded from bytesX even when loadRecord returns 0 or less. The method then
        // returns false after still redrawing and setting the palette.
        int i = GameEngine.loadRecord(GameEngine.readRecordId(GameEngine.slotData, u + 1), bytesX);
        IsoMap.loadChunkFromBytes(0, bytesX, 0);
        drawTileMap();
        // The sign of the marker is dropped. For example, a marker of -3 gives palette 2.
        currentSlot = (byte) (Math.abs(GameEngine.slotData[u]) - 1);
        setPaletteColor((short) currentSlot);
        if (i > 0) {
            final int[] o = locateTileTriple();
            // A track start found by locateTileTriple marks the map as already holding its kind-0
            // piece.
            hasSavedState = o != null;
            hasSelection = false;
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
        bytesX[0] = 0;
        bytesX[1] = 0;
        int i = IsoMap.encodeLayer(0, bytesX, 0);
        int u = attempts * 19;
        int j = GameEngine.saveRecord(GameEngine.readRecordId(GameEngine.slotData, u + 1), bytesX, i + 2);
        // saveRecord returns -1 on failure. Otherwise the returned id is stored back in the slot.
        if (j != -1) {
            // Validation runs after the write, so an invalid map is still stored. The marker's
            // sign records the result: palette 2 gives 3 when valid and -3 when not.
            final byte w = validateSlot();
            // A negative slot marker flags a map that failed validation
            if (w == -1) {
                GameEngine.slotData[u] = (byte) (currentSlot + 1);
            } else {
                GameEngine.slotData[u] = (byte) -(currentSlot + 1);
            }
            GameEngine.writeRecordId(j, GameEngine.slotData, u + 1);
            GameEngine.slotData[u+5] = 0;
            GameEngine.slotData[u+5+1] = 0;
            GameEngine.slotData[u+5+2] = 0;
            GameEngine.slotData[u+5+3] = 0;
            hasSelection = false;
            return w;
        } else {
            return -2;
        }
    }

    /** Deletes the record of slot `t` and clears the slot's fields. */
    private static final boolean deleteSlot(byte t) {
        int u = t * 19;
        // An empty slot counts as deleted without touching the record store.
        if (GameEngine.slotData[u] == 0) return true;
        int x = GameEngine.readRecordId(GameEngine.slotData, u + 1);
        try {
            GameEngine.recordStore.deleteRecord(x);
        } catch (Exception ignored) {
            // If deleteRecord throws, the slot fields are left unchanged.
            return false;
        }
        GameEngine.slotData[u] = 0;
        // A record id of -1 marks that the slot has no record.
        GameEngine.writeRecordId(-1, GameEngine.slotData, u + 1);
        GameEngine.slotData[u+5] = 0;
        GameEngine.slotData[u+5+1] = 0;
        GameEngine.slotData[u+5+2] = 0;
        GameEngine.slotData[u+5+3] = 0;
        clearSlot(u);
        return true;
    }

    /** Checks the map: -1 if valid, 7 if the path does not cover every piece, else the walk's error code. */
    private static final byte validateSlot() {
        // The walk's errors -5 and -6 are returned as 5 and 6.
        int ret = walkPath(true);
        if (ret < -1) { return (byte) -ret; }
                
        // Counts track cells on every layer, with code 18 counting twice. The total minus 4 must
        // equal the weighted walk length. For example, 24 counted cells match a walk of 20.
        int cellCount = 0;
        for (int i = 0; i < IsoMap.worldMap.length; i++) {
            int v = IsoMap.worldMap[i] + 128;
            if (v <= centerY || (v >= baseY && v <= maxSpecialCode)) {
                cellCount++;
                if (v == 18) cellCount++;
            }
        }
        cellCount -= 4;
        if (ret != cellCount) { return 7; }
        return -1;
    }

    /** Follows the track from its start back to itself; returns its length, -5 if there is no start, -6 on a broken link. */
    private static final int walkPath(boolean mapcells) {
        // locateTileTriple's first entry is the cell index where the walk starts. If there is
        // none, the result is -5.
        int[] ta = locateTileTriple();
        if (ta == null) {
            System.gc();
            return -5;
        }
        IsoMap.setCellFromIndex(ta[0]);

        // (l,u,v) keeps the start cell and (x,y,z) moves. g is the direction 0 to 3 taken from the
        // start code, and last is the previous cell's kind, with 0 before the first step.
        int l = IsoMap.cellX;
        int u = IsoMap.cellY;
        int v = IsoMap.cellZ;
        int x = l;
        int y = u;
        int z = v;
        int p = IsoMap.getCellValue(x, y, z);
        byte last = 0;
        byte g = rangeOfCode(p);
        boolean wg = false;
        int m = 0;
        
        while (!wg) {
            if (isSpecialCode(p)) {
                // Special codes swap between paired directions, 0 with 1 and 2 with 3. For
                // example, g = 2 becomes 3.
                if ((g & 1) == 0) {
                    g++;
                } else {
                    g--;
                }
            }

            if (isBlockingCode(p)) {
                // Blocking codes reverse the direction: (g + 2) & 3, so 3 becomes 1.
                g = (byte) (g + 2 & 3);
            }

            switch (g) {
                case 0 : x -= 1; break;
                case 1 : y -= 1; break;
                case 2 : x += 1; break;
                case 3 : y += 1; break;
            }
            
            // Reaching the start ends the loop, but that final step is still checked and counted.
            if (l == x && u == y && v == z) {
                wg = true;
            }
            int pp = p;
            p = IsoMap.getCellValue(x, y, z);
            // An empty cell on the current layer makes the walk try the other layer (0 and 2
            // swap). If both are empty, the track is broken.
            if (p >= 253) {
                z += z < 2 ? 2 : -2;
                p = IsoMap.getCellValue(x, y, z);
                if (p >= 253) { return -6; }
            }
            
            byte current = tileToEntityKind(p);

            // Kinds 14 and 9 may be followed only by 14, 9, or a kind 3 accepted by isKeyPairB.
            if (last == 14) {
                if (current != 14 && current != 9) {
                    if (current != 3) {
                        return -6;
                    }
                    if (!isKeyPairB(g, p)) { return -6; }
                }
            } else if (last == 3) {
                if (current == 3) {
                    if (pp == 40 && p != 3 || pp == 3 && p != 40
                            || pp == 22 && p != 53 || pp == 53 && p != 22) { return -6; }
                } else if (current != 14 && current != 9) {
                    if (!isKeyPairB(g, pp)) { return -6; }
                } else if (!isKeyPairA(g, pp)) {
                    return -6;
                }
            } else if (last == 9) {
                if (current != 9 && current != 14) {
                    if (current != 3) {
                        return -6;
                    }
                    if (!isKeyPairB(g, p)) { return -6; }
                }
            } else {
                // From any other kind, 14 and 9 cannot be entered, and a 3 needs isKeyPairA.
                if (current == 14 || current == 9) {
                    return -6;
                }
                if (current == 3 && !isKeyPairA(g, p)) {
                    return -6;
                }
            }

            // Kind 16 can be entered only from 15 while moving with g 0 or 1, or from 17 with g 2
            // or 3. From 16, the walk may reach 15 only with g 2 or 3 and 17 only with g 0 or 1.
            if (last == 16) {
                if (current != 16) {
                    if (current == 15) {
                        if (g != 3 && g != 2) { return -6; }
                    } else {
                        if (current != 17) { return -6; }
                        if (g != 1 && g != 0) { return -6; }
                    }
                }
            } else if (last == 15) {
                if (g != 0 && g != 1) {
                    if (current == 16 || current == 15 || current == 17) {
                        return -6;
                    }
                } else if (current != 16) {
                    return -6;
                }
            } else if (last == 17) {
                if (g != 2 && g != 3) {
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
                    if (g == 2 || g == 3) {
                        return -6;
                    }
                } else if (current == 17 && (g == 0 || g == 1)) {
                    return -6;
                }
            }

            last = current;
            // These pieces move the walk to the other layer
            if (current == 15 || last == 17) {
                z += z < 2 ? 2 : -2;
            }
            m++;
            
            // When mapcells is set, these codes add an extra step, so the length matches
            // validateSlot's weighted count.
            if (mapcells && (p == 6 || p == 44 || p == 27 || p == 55 || p == 10 || p == 48 || p == 31 || p == 59)) {
                m++;
            }
        }

        // Number of steps taken to return to the start cell.
        return m;
    }
}

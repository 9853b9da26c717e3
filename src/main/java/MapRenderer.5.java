// The remaining members of MapRenderer are declared in its other source parts.
public final class MapRenderer {

    /**
     * Index into bytesV of the byte that holds the car's path length; tryStep accepts segment
     * indexes 0 to that value minus 2, and moveSprite starts backward travel at that last index.
     */
    private static int[] pathLengths;
    /**
     * Start index in bytesV of the car's path points; segment k starts at pathBase + 2k and its
     * two endpoints are the x,y pairs at that index and two bytes later.
     */
    private static int[] pathBase;
    public static int frameTick;
    public static final int[] colorTable2;
    public static final short[] colorIndex;
    public static final int[] heights;
    public static final int[] accumulators;
    private static int baseY;
    private static int maxSpecialCode;
    public static int bannerY;
    private static byte[] bytesV;
    private static byte[] prevState;
    /**
     * Tile codes scanned linearly: any entry flips the low bit of a heading, and entries from
     * index 6 on also reverse it, so those later entries get both changes.
     */
    public static final int[] specialCodes;
    /**
     * X step per heading 0 to 3; saveData holds the matching y step, and moveSprite and scanAhead
     * add both to a cell position.
     */
    public static final byte[] dirDeltaX;
    private static final short[] hitOffsets;
    public static final byte[] saveData;
    private static byte carCount;
    private static int[] ranks;
    /**
     * Four signed bytes per sub-frame: the x,y offsets of two endpoints measured from the object's
     * projected center, read by areNear at objectSubFrame * 4.
     */
    private static byte[] mapData;
    private static byte[] bytesH;
    /**
     * Heading 0 to 3 per car, turned by applyTileEffect and read by nearly every other method.
     */
    private static byte[] codesB;
    private static int[] unitX;
    private static int[] unitY;
    /**
     * Level of the car's cell; moveSprite only writes 1 or 3 here, and the grid is read one layer
     * below it.
     */
    private static int[] rowsB;
    /**
     * Tile code of the cell the car occupies, set in moveSprite only after the new cell's route
     * data is loaded.
     */
    private static int[] rowsC;
    private static boolean[] flagsA;
    /**
     * Per-car lane value whose low bit is toggled and whose magnitude is shifted by 2 or 3 in
     * updateState.
     */
    private static byte[] bytesI;
    public static boolean autoFire;
    private static boolean needsRedraw2;
    private static int[] cooldowns2;
    /**
     * Index of the car's current path segment; bytesK (next field) is the distance covered along
     * it and bytesL is its measured length.
     */
    private static byte[] bytesJ;
    private static byte[] bytesK;
    private static byte[] bytesL;
    private static byte[] bytesQ;
    /**
     * Map object id of each car, used to reach its position, bias, sub-frame and state in IsoMap.
     */
    private static int[] currentId;
    private static byte unitCount;
    /**
     * Ordered car indexes filled by sortIndices.
     */
    private static byte[] carSlots;
    private static int[] cooldowns;
    public static int menuTop;
    public static int bottomY;
    public static int bottomMargin;
    public static byte lineHeight;
    public static int[] drawArgs;
    public static byte mode;
    public static byte difficulty;
    private static boolean[] flagsB;
    public static byte colWidth;
    private static byte[] bytesR;
    /**
     * Car index that gets the alternate turns and lane rules on tiles 79, 83, 84 and 88; -1 means
     * none.
     */
    private static int activeUnit;
    private static byte phase;
    private static byte subPhase;
    private static int stepCount;

    /**
     * Same-height objects only: each object is projected, its two endpoints are read from mapData
     * at its sub-frame, and the x offsets are negated when isSelected is true. The result is true
     * if any endpoint of a lies within 4 pixels of any endpoint of b on both axes, e.g. (100,50)
     * against (103,46) gives 3 and 4, which is near, while a gap of 5 on either axis is not.
     */
    private static boolean areNear(final int a, final int b) {
        if (IsoMap.objectZ[MapRenderer.currentId[a]] != IsoMap.objectZ[MapRenderer.currentId[b]]) {
            return false;
        }
        IsoMap.projectObject(MapRenderer.currentId[a]);
        // projectObject leaves its result in shared IsoMap fields, so a's center must be copied
        // before b is projected.
        final int acx = IsoMap.isoX;
        final int acy = IsoMap.isoY;
        int idx = IsoMap.objectSubFrame[MapRenderer.currentId[a]] << 2;
        int ax1 = MapRenderer.mapData[idx++];
        byte ay1 = MapRenderer.mapData[idx++];
        int ax2 = MapRenderer.mapData[idx++];
        byte ay2 = MapRenderer.mapData[idx];
        if (IsoMap.isSelected(MapRenderer.currentId[a])) {
            ax1 = -ax1;
            ax2 = -ax2;
        }
        IsoMap.projectObject(MapRenderer.currentId[b]);
        final int bcx = IsoMap.isoX;
        final int bcy = IsoMap.isoY;
        idx = IsoMap.objectSubFrame[MapRenderer.currentId[b]] << 2;
        int bx1 = MapRenderer.mapData[idx++];
        byte by1 = MapRenderer.mapData[idx++];
        int bx2 = MapRenderer.mapData[idx++];
        byte by2 = MapRenderer.mapData[idx];
        if (IsoMap.isSelected(MapRenderer.currentId[b])) {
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
     * when tile flag 0x40 or 0x80 is set. The point reached after bytesK + 1 steps along it is
     * found by plotLine, in travel order.
     */
    private static void updateSprite(final byte car) {
        final int idx = MapRenderer.pathBase[car] + (MapRenderer.bytesJ[car] * 2);
        int x1 = MapRenderer.bytesV[idx];
        int y1 = MapRenderer.bytesV[idx + 1];
        int x0 = MapRenderer.bytesV[idx + 2];
        int y0 = MapRenderer.bytesV[idx + 3];
        if ((IsoMap.tileFlags[MapRenderer.rowsC[car]] & 0x40) > 0) {
            x1 = 48 - x1;
            x0 = 48 - x0;
        }
        if ((IsoMap.tileFlags[MapRenderer.rowsC[car]] & 0x80) > 0) {
            y1 = 24 - y1;
            y0 = 24 - y0;
        }
        final int[] pos = {-1, -1};
        if (isForward(car)) {
            plotLine(pos, x1, y1, x0, y0, MapRenderer.bytesK[car] + 1);
        } else {
            plotLine(pos, x0, y0, x1, y1, MapRenderer.bytesK[car] + 1);
        }
        // The point becomes an offset from the tile center (25,12); e.g. point (30,10) gives ox 5
        // and oy -2, stored as y bias 10 after the +12 below.
        int ox = pos[0] - 25;
        int oy = pos[1] - 12;
        byte crosscode = tileToCategory(rowsC[car]);
        // Tiles of category 15 or 16 lower the sprite by half a tile height (12) and category 17
        // by a full height (24).
        if (crosscode == 16 || crosscode == 15) {
            oy += 12;
        }
        if (crosscode == 17) {
            oy += 24;
        }
        // World position comes from the cell and level alone; the within-tile offset is kept apart
        // in the bias fields.
        IsoMap.setCellPixels(unitX[car], unitY[car], rowsB[car]);
        IsoMap.objectX[MapRenderer.currentId[car]] = (short) IsoMap.pixelX;
        IsoMap.objectY[MapRenderer.currentId[car]] = (short) IsoMap.pixelY;
        IsoMap.objectZ[MapRenderer.currentId[car]] = (short) IsoMap.pixelZ;
        IsoMap.objectBiasX[MapRenderer.currentId[car]] = (byte) ox;
        IsoMap.objectBiasY[MapRenderer.currentId[car]] = (byte) (oy + 12);
    }

    /**
     * Moves a car one cell along its heading. The cell being left turns the heading and is passed
     * to updateState as a leave; the next cell is passed as an entry. The car's route is reloaded,
     * the car's cell, tile and level are then committed, and its segment, speed, frame and
     * cooldown are reset.
     */
    private static final void moveSprite(final byte car, final int speed) {
        final int x = unitX[car];
        final int y = unitY[car];
        int z = rowsB[car];
        int nextcode;
        byte crosscode = 0;
        // values from 253 up: read the other level instead
        if ((nextcode = IsoMap.getCellValue(x, y, z - 1)) >= 253) {
            nextcode = IsoMap.getCellValue(x, y, z == 1 ? 2 : 0);
        }
        crosscode = tileToCategory(nextcode);
        // Tiles of category 15, 16 or 17 count as raised; crossing between raised and not raised
        // swaps the level between 1 and 3, e.g. level 1 becomes 3.
        final boolean oldhadsidewalk = crosscode == 15 || crosscode == 16 || crosscode == 17;
        applyTileEffect(car, nextcode);
        updateState(car, nextcode, false);
        // The heading used here is the one applyTileEffect just wrote, so a turn on the old cell
        // already picks the next cell.
        final int nx = x + dirDeltaX[codesB[car]];
        final int ny = y + saveData[codesB[car]];
        if ((nextcode = IsoMap.getCellValue(nx, ny, z - 1)) >= 253) {
            nextcode = IsoMap.getCellValue(nx, ny, z == 1 ? 2 : 0);
        }
        crosscode = tileToCategory(nextcode);
        final boolean hassidewalk = crosscode == 15 || crosscode == 16 || crosscode == 17;
        if (!oldhadsidewalk && hassidewalk) {
            z = z == 1 ? 3 : 1;
        }
        if (oldhadsidewalk && !hassidewalk) {
            z = (z == 1) ? 3 : 1;
        }
        updateState(car, nextcode, true);
        // bytesH is set before loadRoute runs, while rowsC still names the old tile until just
        // after it.
        bytesH[car] = mapTileToKind(nextcode);
        loadRoute(car);
        rowsC[car] = nextcode;
        unitX[car] = nx;
        unitY[car] = ny;
        rowsB[car] = z;
        // isForward now reads the new tile, so forward travel starts at segment 0 and backward
        // travel at the last segment tryStep accepts.
        if (isForward(car)) {
            bytesJ[car] = 0;
        } else {
            bytesJ[car] = (byte) (bytesV[pathLengths[car]] - 2);
        }
        bytesK[car] = (byte) speed;
        bytesL[car] = routeExtent(car);
        final byte newanim = computeAnimFrame(car);
        setFrameCode(newanim, car);
        if (cooldowns2[car] > 0) {
            cooldowns2[car]--;
        }
    }

    /**
     * Advances a car one segment in its travel direction and returns -1, with the index reset to
     * 0, once it runs off either end of the path. If the new segment is shorter than speed, one
     * more segment is taken and the excess carries over. For example, with speed 6 and a segment
     * of length 4, the car lands 2 into the following segment. Returns 0 after updating the frame.
     */
    private static final int tryStep(final byte car, final int speed) {
        bytesK[car] = (byte) speed;
        final boolean forward = isForward(car);
        bytesJ[car] += (byte) (forward ? 1 : -1);
        final int pathsize = bytesV[pathLengths[car]] - 1;
        if (bytesJ[car] < 0 || bytesJ[car] >= pathsize) {
            bytesJ[car] = 0;
            return -1;
        }
        bytesL[car] = routeExtent(car);
        if (bytesL[car] < speed) {
            bytesJ[car] += (byte) (forward ? 1 : -1);
            if (bytesJ[car] < 0 || bytesJ[car] >= pathsize) {
                bytesJ[car] = 0;
                return -1;
            }
            bytesK[car] = (byte) (speed - bytesL[car]);
            bytesL[car] = routeExtent(car);
        }
        final byte newanim = computeAnimFrame(car);
        setFrameCode(newanim, car);
        return 0;
    }

    /**
     * How far the covered distance bytesK runs past the segment length bytesL, or 0 if it does
     * not; e.g. length 5 and distance 7 give 2.
     */
    private static final int getDistanceDeficit(final byte car) {
        final int speeddiff = bytesL[car] - bytesK[car];
        return (speeddiff >= 0) ? 0 : Math.abs(speeddiff);
    }

    /**
     * Turns the car's heading for the tile code it is leaving. A special code flips the low bit (0
     * and 1 swap, 2 and 3 swap) and a blocking code adds 2 mod 4. Codes between baseY and
     * maxSpecialCode then apply fixed corner turns. On 79, 83, 84 and 88 the active unit with lane
     * value 3 takes an alternate turn. Any other car taking the tile's main turn clears flagsB and
     * releases activeUnit if it held it.
     */
    private static final void applyTileEffect(final int car, final int nextcode) {
        byte dircode = codesB[car];
        boolean inbattle = false;
        if (activeUnit == car) {
            inbattle = true;
        }
        if (isSpecialCode(nextcode)) {
            if ((dircode & 0x1) == 0) {
                dircode++;
            } else {
                dircode--;
            }
        }
        if (isBlockingCode(nextcode)) {
            dircode += 2;
            dircode &= 0x3;
        }
        if (nextcode >= MapRenderer.baseY && nextcode <= MapRenderer.maxSpecialCode) {
            switch (nextcode) {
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
                    if (!inbattle || MapRenderer.bytesI[car] != 3 || dircode != 3) {
                        if (dircode == 2) {
                            dircode = 1;
                            MapRenderer.flagsB[car] = false;
                            if (MapRenderer.activeUnit == car) {
                                MapRenderer.activeUnit = -1;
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
                    if (!inbattle || MapRenderer.bytesI[car] != 3 || dircode != 0) {
                        if (dircode == 3) {
                            dircode = 2;
                            MapRenderer.flagsB[car] = false;
                            if (MapRenderer.activeUnit == car) {
                                MapRenderer.activeUnit = -1;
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
                        MapRenderer.flagsB[car] = false;
                        if (MapRenderer.activeUnit == car) {
                            MapRenderer.activeUnit = -1;
                            break;
                        }
                        break;
                    } else if (inbattle && MapRenderer.bytesI[car] == 3 && dircode ==
                            2) {
                        dircode = 1;
                        break;
                    }
                    break;
                }
                case 84: {
                    if (!inbattle || MapRenderer.bytesI[car] != 3 || dircode != 1) {
                        if (dircode == 2) {
                            dircode = 3;
                            MapRenderer.flagsB[car] = false;
                            if (MapRenderer.activeUnit == car) {
                                MapRenderer.activeUnit = -1;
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
        codesB[car] = dircode;
    }

    private static final boolean isSpecialCode(final int code) {
        for (int i = 0; i < MapRenderer.specialCodes.length; ++i) {
            if (MapRenderer.specialCodes[i] == code) {
                return true; }
         }
        return false;
    }

    private static final boolean isBlockingCode(final int code) {
        // Starts at index 6, so every blocking code is also a special code.
        for (int i = 6; i < MapRenderer.specialCodes.length; ++i) {
            if (MapRenderer.specialCodes[i] == code) {
                return true; }
         }
        return false;
    }

    /**
     * Adjusts the car's lane value bytesI for a tile code it is leaving (okforward false) or
     * entering (okforward true). tilecode from rangeOfCode is compared with the heading on several
     * tiles. Setting lastturned toggles the lane's low bit at the end, e.g. 2 becomes 3 and 3
     * becomes 2.
     */
    private static final void updateState(final int car, int nextcode, final boolean okforward) {
        final byte tilecode = rangeOfCode(nextcode);
        boolean lastturned = false;
        boolean inbattle = false;
        if (MapRenderer.activeUnit == car) {
            inbattle = true;
        }
        switch (nextcode) {
            case 39:
            case 52: {
                if (okforward && MapRenderer.codesB[car] == tilecode) {
                    lastturned = true;
                    break;
                }
                if (!okforward) {
                    if (MapRenderer.codesB[car] == 1) {
                        lastturned = true;
                        break;
                    }
                    if (MapRenderer.codesB[car] == 0) {
                        lastturned = true;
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
                if (okforward && MapRenderer.codesB[car] > 1) {
                    lastturned = true;
                }
                else if (!okforward && MapRenderer.codesB[car] <= 1) {
                    lastturned = true;
                }
                break;
            }
            case 4:
            case 41: {
                if (!okforward && MapRenderer.codesB[car] <= 1) {
                    lastturned = true;
                }
                else if (okforward && MapRenderer.codesB[car] > 1) {
                    lastturned = true;
                }
                break;
            }
            case 56:
            case 60: {
                if (okforward && MapRenderer.codesB[car] == 2) {
                    lastturned = true;
                }
                else if (!okforward && MapRenderer.codesB[car] == 0) {
                    lastturned = true;
                }
                break;
            }
            case 57:
            case 61: {
                if (okforward && MapRenderer.codesB[car] > 1) {
                    lastturned = true;
                }
                else if (!okforward && MapRenderer.codesB[car] == 1) {
                    lastturned = true;
                }
                break;
            }
            // On tile 18 only odd headings shift the lane, by +2 on entry and -2 on leaving.
            case 18: {
                if ((MapRenderer.codesB[car] & 0x1) == 0x1) {
                    if (okforward) {
                        MapRenderer.bytesI[car] += 2;
                    }
                    else {
                        MapRenderer.bytesI[car] -= 2;
                    }
                }
                break;
            }
            case 20:
            case 38:
            case 51:
            case 1: {
                // With flagsA set, entering in the tile's own heading raises the lane: by 2 for
                // headings 0 and 1, and for headings 2 and 3 by 3 from 0 or else by 1. Leaving in
                // another heading lowers it by the matching amount and clears flagsA. E.g. lane 0,
                // heading 2, tilecode 2 on entry gives 3.
                if (MapRenderer.flagsA[car]) {
                    if (okforward) {
                        if (MapRenderer.codesB[car] == 0 || MapRenderer.codesB[car] == 1) {
                            if (tilecode == MapRenderer.codesB[car]) {
                                MapRenderer.bytesI[car] += 2;
                            }
                        }
                        else if (tilecode == MapRenderer.codesB[car]) {
                            MapRenderer.bytesI[car] += (MapRenderer.bytesI[car] == 0) ? (byte)3 : 1;
                        }
                    }
                    else if (MapRenderer.codesB[car] == 0 || MapRenderer.
                            codesB[car] == 1) {
                        if (tilecode != MapRenderer.codesB[car]) {
                            MapRenderer.bytesI[car] -= (MapRenderer.bytesI[car] == 3) ? (byte)3 : 1;
                            MapRenderer.flagsA[car] = false;
                        }
                    }
                    else if (tilecode != MapRenderer.codesB[car]) {
                        MapRenderer.bytesI[car] -= 2;
                        MapRenderer.flagsA[car] = false;
                    }
                }
                else if (tilecode > 1) {
                    lastturned = true;
                }
                break;
            }
            case 37:
            case 50: {
                lastturned = true;
                break;
            }
            // These corner tiles run for both the leave and entry calls; the active unit at lane 1
            // moves up to 3, any other lane above 1 drops by 2.
            case 83:
            case 84:
            case 88:
            case 79: {
                if (inbattle && MapRenderer.bytesI[car] == 1) {
                    MapRenderer.bytesI[car] += 2;
                }
                else if (MapRenderer.bytesI[car] > 1) {
                    MapRenderer.bytesI[car] -= 2;
                    break;
                }
                break;
            }
            case 80:
            case 82:
            case 85:
            case 87: {
                // Entering one of these corners sets lane 0, leaving it sets lane 1.
                MapRenderer.bytesI[car] = (byte)(okforward ? 0 : 1);
                break;
            }
            case 81:
            case 86: {
                MapRenderer.bytesI[car] = 0;
                break;
            }
            case 40:
            case 53: {
                lastturned = true;
                break;
            }
            case 54: {
                lastturned = true;
                break;
            }
        }
        if (lastturned) {
            if ((MapRenderer.bytesI[car] & 0x1) == 0x0) {
                MapRenderer.bytesI[car]++;
            } else {
                MapRenderer.bytesI[car]--;
            }
        }
    }

    /**
     * Tells whether the car runs through its current tile's path from low segment index to high.
     * Which headings count as forward depends on the tile code in rowsC. The default is headings 0
     * and 1.
     */
    private static final boolean isForward(final byte car) {
        final byte dir = MapRenderer.codesB[car];
        switch (MapRenderer.rowsC[car]) {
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
        switch (MapRenderer.rowsC[car]) {
            case 34: {
                result = (MapRenderer.codesB[car] == 1) ? 23 : 22;
                break;
            }
            case 36: {
                result = (MapRenderer.codesB[car] == 1) ? 21 : 20;
                break;
            }
            case 17: {
                result = (MapRenderer.codesB[car] == 0) ? 17 : 16;
                break;
            }
            case 15: {
                result = (MapRenderer.codesB[car] == 0) ? 19 : 18;
                break;
            }
        }
        if (result > 0) {
            return (byte)result;
        }
        final int idx = MapRenderer.pathBase[car] + (MapRenderer.bytesJ[car] * 2);
        final int[] pos0 = { -1, -1 };
        final int[] pos2 = { -1, -1 };
        if (isForward(car)) {
            pos0[0] = MapRenderer.bytesV[idx];
            pos0[1] = MapRenderer.bytesV[idx + 1];
            pos2[0] = MapRenderer.bytesV[idx + 2];
            pos2[1] = MapRenderer.bytesV[idx + 3];
        }
        else {
            pos2[0] = MapRenderer.bytesV[idx];
            pos2[1] = MapRenderer.bytesV[idx + 1];
            pos0[0] = MapRenderer.bytesV[idx + 2];
            pos0[1] = MapRenderer.bytesV[idx + 3];
        }
        // x is mirrored when flag 0x40 is set, but y is mirrored when flag 0x80 is clear, the
        // reverse of the y test in updateSprite.
        if ((IsoMap.tileFlags[MapRenderer.rowsC[car]] & 0x40) > 0) {
            final int[] array = pos0;
            final int n = 0;
            array[n] = 48 - array[n];
            final int[] array2 = pos2;
            final int n2 = 0;
            array2[n2] = 48 - array2[n2];
        }
        if ((IsoMap.tileFlags[MapRenderer.rowsC[car]] & 0x80) == 0x0) {
            final int[] array3 = pos0;
            final int n3 = 1;
            array3[n3] = 24 - array3[n3];
            final int[] array4 = pos2;
            final int n4 = 1;
            array4[n4] = 24 - array4[n4];
        }
        final int opp = pos2[0] - pos0[0];
        final int adj = pos2[1] - pos0[1];
        // Quadrant: +2 when dy is negative and +1 when dx is not negative, giving 0 to 3.
        int quad = 0;
        if (adj < 0) {
            quad += 2;
        }
        if (opp >= 0) {
            ++quad;
        }
        int slope = 0;
        // dx is scaled by 1000 before dividing so that integer division keeps the ratio; steeper
        // segments get higher buckets, from 4 for flat up to 8 for near vertical.
        final int xswing = Math.abs(opp) * 1000;
        final int yswing = Math.abs(adj);
        if (yswing == 0) {
            slope = 4;
        }
        else {
            final int ratio = xswing / yswing;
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
        final int[] objectState = IsoMap.objectState;
        final int n = MapRenderer.currentId[car];
        objectState[n] &= 0xFFFFFFFE;
        if (framecode >= 16 && framecode <= 19) {
            subframe -= 7;
        } else if (framecode >= 20 && framecode <= 23) {
            final int[] objectState2 = IsoMap.objectState;
            final int n2 = MapRenderer.currentId[car];
            objectState2[n2] |= 0x1;
            subframe -= 11;
        } else if (subframe >= 9 && subframe <= 15) {
            final int[] objectState3 = IsoMap.objectState;
            final int n3 = MapRenderer.currentId[car];
            objectState3[n3] |= 0x1;
            subframe = 16 - subframe;
        }
        IsoMap.objectSubFrame[MapRenderer.currentId[car]] = (byte)subframe;
    }

    /**
     * Types 2 and 3 list carCount indexes in reverse. Any other type bubble-sorts unitCount
     * indexes by ranks (type 0) or accumulators, highest first. Ties keep index order because only
     * a strictly greater key swaps, e.g. ranks {5,9,9} give slots {1,2,0}.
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
            final int[] tosort = (type == 0) ? MapRenderer.ranks : MapRenderer.accumulators;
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
     * special and blocking turns but not the corner turns. Returns flags: 0x1 when a quest tile
     * within the pick limit is passed, 0x2 for reaching a category-1 tile not started on, and 0x4
     * for a category-19 or -23 tile met at a matching heading. A result of 0 means nothing was
     * found or the start tile rules the scan out.
     */
    private static final byte scanAhead(final byte steps, final byte unit) {
        int x = MapRenderer.unitX[unit];
        int y = MapRenderer.unitY[unit];
        // Here z is the grid layer itself, 0 or 2, rather than the 1 or 3 level kept in rowsB.
        int z = MapRenderer.rowsB[unit] - 1;
        byte stopcode = 0;
        boolean hasquest = false;
        int nextcode;
        if ((nextcode = IsoMap.getCellValue(x, y, z)) >= 253) {
            nextcode = IsoMap.getCellValue(x, y, (z = ((z == 0) ? 2 : 0)));
        }
        byte crosscode = tileToCategory(nextcode);
        int movedir = MapRenderer.codesB[unit];
        final boolean backward = (movedir & 0x1) == 0x0;
        // Start categories 20 and 22 end the scan at once; category 21 first skips one cell, along
        // y for an even heading and along x for an odd one.
        if (crosscode >= 20 && crosscode <= 22) {
            if (crosscode != 21) {
                return 0;
            }
            if (backward) {
                ++y;
            } else {
                ++x;
            }
            nextcode = IsoMap.getCellValue(x, y, z);
            crosscode = tileToCategory(nextcode);
        }
        if (crosscode == 19 || crosscode == 23) {
            // On categories 19 and 23 the tile's own parity from rangeOfCode must match the
            // heading's parity, otherwise the scan returns 0.
            final boolean tileback = (rangeOfCode(nextcode) & 0x1) == 0x0;
            if (tileback != backward) {
                return 0;
            }
        }
        final byte startcode = crosscode;
        for (int i = 0; i <= steps; ++i) {
            // 0x2 and 0x4 exclude each other: whichever is set first blocks the other, and neither
            // is set for the tile the scan started on.
            if ((stopcode & 0x2) == 0x0 && crosscode != 0) {
                if (crosscode == 19 && movedir <= 1 && startcode != 19) {
                    stopcode |= 0x4;
                }
                else if (crosscode == 23 && movedir >= 2 && startcode != 23) {
                    stopcode |= 0x4;
                }
            }
            if ((stopcode & 0x4) == 0x0 && crosscode == 1 && startcode != 1) {
                stopcode |= 0x2;
            }
            if (isQuestTile(nextcode) && MapRenderer.cooldowns[0] >= pickLimit(IsoMap.tileSpriteIds[nextcode])) {
                hasquest = true;
            }
            // The scan stops only once a quest tile and a stop flag have both been found, so a
            // quest seen later still sets 0x1.
            if (hasquest && stopcode != 0) {
                break;
            }
            if (isSpecialCode(nextcode)) {
                if ((movedir & 0x1) == 0x0) {
                    ++movedir;
                }
                else {
                    --movedir;
                }
            }
            if (isBlockingCode(nextcode)) {
                movedir += 2;
                movedir &= 0x3;
            }
            x += MapRenderer.dirDeltaX[movedir];
            y += MapRenderer.saveData[movedir];
            // As in moveSprite, codes from 253 up send the read to the other layer, and z stays
            // switched for the remaining steps.
            if ((nextcode = IsoMap.getCellValue(x, y, z)) >= 253) {
                nextcode = IsoMap.getCellValue(x, y, (z = ((z == 0) ? 2 : 0)));
            }
            crosscode = tileToCategory(nextcode);
        }
        if (hasquest) {
            stopcode |= 0x1;
        }
        return stopcode;
    }

}

/*
 * Runs level setup and the menu, ranking and intro screens of a game drawn on a 128-pixel-wide
 * MIDP canvas. loadLevel2 loads a built-in level or a saved slot, turns raw cell values into map
 * entries through tileToGlyph, orders the cars and works out three fuel amounts from the track's
 * tile count before calling setupCars. The screens share cursor, attempts, needsRedraw2 and the
 * layout values bottomY, bottomMargin, footerY and cellSize. Each input handler picks a next state
 * and passes it to changeState. Lasting values live in GameEngine.saveData, whose layout
 * initSaveData builds, and every draw method needs graphics to hold a Graphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    /**
     * Argument array reused for every GameEngine.drawSprite call. Slot 0 is rewritten for each
     * icon, and slot 2 is set to 16384 only while the upper scroll arrow is drawn, then put back
     * to 0.
     */
    public static int[] drawArgs;

    /**
     * Row height unit for the lists; rows are spaced cellSize + 2 pixels apart.
     */
    public static byte cellSize;

    private static Graphics graphics;

    /**
     * Current game state. It is compared with 3, 5, 10 and 17 to choose list behaviour and how the
     * intro ends.
     */
    private static byte mode;

    /**
     * Intro step. Step 2 is always skipped, and at 3 the intro waits for the sound choice.
     */
    private static int frameCounter;

    /**
     * Selected row. In handleMenuInput and drawMenu, values 0 to 2 choose which list is shown and
     * 3 or 4 choose a button in the popup.
     */
    private static int cursor;

    /**
     * drawMenu repaints only while this is set and clears it afterwards, so input handlers set it
     * after any change.
     */
    private static boolean needsRedraw2;

    public static Image background;

    private static byte animationTick;

    public static final int[] accumulators;

    public static final int[] menuItems2;

    public static int frameTick;

    public static int bottomY;

    public static int bottomMargin;

    public static int layoutOffset;

    public static int footerY;

    public static final int[] colorTable3;

    public static final int[] mainOptions;

    public static byte difficulty;

    public static int finalFrame;

    public static final int[] valueTable;

    /**
     * -1 marks that no level has been loaded yet. Otherwise it holds the current level index, or
     * the selected row of the level and slot menu.
     */
    private static byte attempts;

    public static final int[] labelIds;

    public static final short[] colorIndex;

    private static int[] buffer;

    private static byte carCount;

    public static final int[] carCountOptions;

    public static final int[] heights;

    /**
     * Car index chosen for each of the six race positions. Slot 0 is the player's pick from the
     * car list.
     */
    private static byte[] carOrder;

    private static byte[] carPool;

    private static int[] carLabelIds;

    private static int[] carFuel;

    private static int cursorA;

    private static int activeCount;

    private static int animFrame;

    private static byte unitCount;

    private static int[] lapCounts;

    /**
     * Position-to-car ordering filled by sortIndices. Ranking rows read carSlots[i] to find the
     * car shown in row i.
     */
    private static byte[] carSlots;

    private static int activeUnit;

    private static int aiPhase;

    private static final int[] lookupTable;

    public static final byte[] byteTable;

    public static final byte[] byteValues;

    private static byte mapStyle;

    private static byte[] bytesX;

    public static final int[] hudIcons;

    /**
     * Reset map objects first. Level and map data are reloaded only when restart is false, while
     * the car order and fuel amounts are always recomputed at the end.
     */
    private static final void loadLevel2(byte level, boolean restart) {
        byte sort;
        // On the first call, level, lap count and car order come from saveData instead of the
        // arguments.
        boolean firstLoad = attempts == -1;

        IsoMap.resetObjectStates();

        if (!restart) {
            // Levels 0 to 9 are built in. Higher values select saved slots through
            // findSlotIndex(level - 10), and bytesX is a 1024-byte work buffer that exists only
            // while loadSlot runs.
            if (level < 10) {
                if (firstLoad) {
                    attempts = GameEngine.saveData[380];
                    finalFrame = GameEngine.saveData[381];
                    carCount = 6;
                } else {
                    attempts = level;
                    // Stores the chosen lap count so the next first load can restore it from byte
                    // 381.
                    GameEngine.saveData[381] = (byte) finalFrame;
                }

                GameEngine.scanAhead(new StringBuffer().append("CARGANDO NIVEL: ").append(attempts).toString());
                IsoMap.loadMapChunk(attempts);
                applyLevelValue(colorIndex[attempts]);

                GameEngine.scanAhead("NIVEL CARGADO!!");
            } else {
                attempts = findSlotIndex((byte) (level - 10));
                bytesX = new byte[1024];
                loadSlot(attempts);
                bytesX = null;
            }

            // Cells must be converted and bounds and visited bits rebuilt before locateTileTriple
            // reads the map.
            drawTileMap();

            IsoMap.computeBoundsFromCells(false);
            computeVisitedBits();
        }

        buffer = locateTileTriple();

        GameEngine.scanAhead(new StringBuffer().append("[loadLevel(").append(level).append(")] -> Numero de metas: ").append(buffer.length).toString());

        if (!restart) {
            // Sort type for sortIndices: 2 for difficulty 0 and 3 otherwise, except 1 at
            // difficulty 2 past its first level. For example, difficulty 2 with attempts 3 gives
            // 1.
            if (!firstLoad) {
                if (difficulty == 0) {
                    sort = 2;
                } else {
                    sort = 3;
                }

                if (difficulty == 2 && attempts > 0) {
                    sort = 1;
                }
            } else {
                // Restores the six per-car accumulators from saveData bytes 383 to 388.
                for (int i = 0; i < 6; i++) {
                    accumulators[i] = GameEngine.saveData[383 + i];
                }

                sort = 1;
                unitCount = 6;
            }
        } else {
            if (difficulty != 2 || attempts <= 0) {
                sort = (byte) (difficulty == 0 ? 2 : 3);
            } else {
                unitCount = carCount;
                sort = 1;
            }

            GameEngine.scanAhead(new StringBuffer().append("loadLevel -> Reiniciando nivel, tipo de ordenacion: ").append(sort).toString());
        }

        sortIndices(sort);

        GameEngine.scanAhead(new StringBuffer().append("[loadLevel(").append(level).append(")] -> Orden de los coches: ").append(carSlots[0]).append(",").append(carSlots[1]).append(",").append(carSlots[2]).append(",").append(carSlots[3]).append(",").append(carSlots[4]).append(",").append(carSlots[5]).toString());

        if (unitCount > 0) {
            unitCount = 0;
        }

        if (!restart) {
            // A fresh random order is drawn at difficulty 1 and on the first level of difficulty
            // 2. A first load restores bytes 389 to 394, and any other case keeps the existing
            // order.
            if (difficulty == 1 || (difficulty == 2 && attempts == 0)) {
                shuffleCarOrder(carCount);
            } else if (firstLoad) {
                for (int k = 0; k < 6; k++) {
                    carOrder[k] = GameEngine.saveData[389 + k];
                }
            }
        }

        int numberOfTiles;

        // walkPath(false) counts the track tiles, and a negative result means the count failed and
        // is only logged.
        if ((numberOfTiles = walkPath(false)) < 0) {
            GameEngine.scanAhead("ERROR FATAL: La pista es erronea, no se han podido contar los tiles");
        }

        // Three fuel amounts scale with track length. For 40 tiles they are 40, 80 and 120; with
        // aiPhase 1 the minimum gains a quarter, giving 50, 100 and 150.
        cursorA = numberOfTiles;

        if (aiPhase == 1) {
            cursorA += numberOfTiles >> 2;
        }

        activeCount = cursorA << 1;
        animFrame = cursorA * 3;

        GameEngine.scanAhead(new StringBuffer().append("[GASOLINA] -> Tiles: ").append(numberOfTiles).append(", MIN: ").append(cursorA).append(", MED: ").append(activeCount).append(", MAX: ").append(animFrame).toString());

        setupCars(carSlots, buffer);

        activeUnit = -1;
        System.gc();
    }

    /**
     * Calls drawPanel once per car with its rank, a tile entry, its index and tiles[1]. n rises
     * after every odd j, so cars 0 and 1 share tiles[0], cars 2 and 3 share tiles[1], and so on.
     */
    private static final void setupCars(byte[] ranks, int[] tiles) {
        unitCount = 0;

        int n = 0;
        for (int j = 0; j < carCount; j++) {
            drawPanel(ranks[j], tiles[n], j, tiles[1]);

            if ((j & 1) > 0) {
                n++;
            }
        }

        // every opponent gets one of the three fuel amounts at random
        for (byte j = 1; j < carCount; j++) {
            int aux;
            // Car 0 is skipped, so the player's fuel is never set here.
            if ((aux = GameEngine.randomInt(0, 9) % 3) == 0) {
                carFuel[j] = cursorA;
            } else if (aux == 1) {
                carFuel[j] = activeCount;
            } else if (aux == 2) {
                carFuel[j] = animFrame;
            }
        }
    }

    /**
     * Slot 0 keeps the player's car. The second loop redraws slot i until it matches none of the
     * carCount slots, so carPool needs at least carCount entries or the loop never ends.
     */
    private static void shuffleCarOrder(int carCount) {
        for (int i = 1; i < carCount; i++) {
            carOrder[i] = (byte) GameEngine.randomInt(0, carPool.length - 1);
        }

        for (int i = 1; i < carCount; i++) {
            boolean marca = true;

            carOrder[i] = (byte) GameEngine.randomInt(0, carPool.length - 1);

            // draw again until this car differs from all others
            while (marca) {
                marca = false;

                for (int j = 0; j < carCount; j++) {
                    if (i != j && carOrder[i] == carOrder[j]) {
                        carOrder[i] = (byte) GameEngine.randomInt(0, carPool.length - 1);
                        marca = true;
                        break;
                    }
                }
            }
        }

        if (difficulty == 2) {
            // Difficulty 2 saves all six slots to bytes 389 to 394 so a first load can restore
            // them.
            for (int i = 0; i < 6; i++) {
                GameEngine.saveData[389 + i] = carOrder[i];
            }
        }
    }

    private static void drawTileMap() {
        // Total cell count across all layers. Each signed cell byte is shifted by 128 into 0 to
        // 255 before lookup.
        int k = IsoMap.mapCols * IsoMap.mapRows * IsoMap.layerCount;
        int lastFrontHash = 0;

        for (int i = 0; i < k; i++) {
            int frontHash;
            int CELLFORMAP;
            // Cells whose shifted value has no glyph (result 253) stay unchanged. For example,
            // stored -115 becomes 13 and is written as glyph 68.
            if ((CELLFORMAP = tileToGlyph(frontHash = IsoMap.cellData[i] + 128)) != 253) {
                IsoMap.setCellFromIndex(i);

                IsoMap.setCellEntry(CELLFORMAP, 0, IsoMap.cellX, IsoMap.cellY, IsoMap.cellZ);
            }
        }
    }

    /**
     * Maps a shifted cell value to a map entry, with 253 as the "no mapping" result that
     * drawTileMap skips.
     */
    private static final int tileToGlyph(int valor) {
        switch (valor) {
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
     * GameEngine.dirDeltaX[656..660] and the rest are padded with 32.
     */
    private static void writeLabelText(int offset) {
        for (int i = 0; i < 10; i++) {
            GameEngine.saveData[offset + 9 + i] = (byte) (i <= 4 ? GameEngine.dirDeltaX[656 + i] : 32);
        }
    }

    private static final void initSaveData() {
        // A save array longer than one byte counts as already loaded, so it is never rebuilt.
        if (GameEngine.saveData.length > 1) {
            return;
        }

        int k = 0;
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

        // Byte 380 is the level index and byte 381 the lap count that loadLevel2 restores on its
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
            int sum;
            GameEngine.writeInt(sum = GameEngine.checksum(-1, marker, marker.length), GameEngine.saveData, i * 19 + 1);
        }

        System.gc();
    }

    public static boolean hintEnabled;

    public static boolean frozen;

    private static boolean loaded;

    /**
     * Filled rounded box with an outline drawn in black, using a corner arc of 20.
     */
    private static final void drawPanel(int px, int py, int w, int h) {
        graphics.setColor(8421504);
        graphics.fillRoundRect(px, py, w, h, 20, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawRoundRect(px, py, w, h, 20, 20);
    }

    private static final void drawHud(byte mode) {
        // Centres the background horizontally: the subtraction binds before the shift, so an image
        // 100 wide is drawn at x = 14. Anchor 20 is TOP | LEFT.
        graphics.drawImage(background, 128 - background.getWidth() >> 1, 0, 20);

        // A title text is drawn for modes 0 to 11 except 2, so hudIcons needs twelve entries.
        if (mode <= 11 && mode != 2) {
            GameEngine.setFontStyle((byte) 0);
            GameEngine.drawText(4, frameTick, hudIcons[mode]);
        }

        drawHudStats(mode);
    }

    private static final void drawHudStats(byte mode) {
        // Chooses the text ids for the left and right ends of the bottom bar, where -1 hides that
        // side. The defaults are 7 (0 in mode 12) on the left and 29 on the right.
        int stat0 = mode == 12 ? 0 : 7;
        int stat1 = 29;
        switch (mode) {
            case 3:
            case 8:
                stat0 = -1;
                break;

            case 2:
            case 9:
            case 10:
            case 11:
                stat1 = -1;
                break;

            case 7:
                stat1 = 14;
                break;

            case 12:
                stat1 = 4;
                break;
        }

        int barY = 128 - bottomMargin;

        GameEngine.setFontStyle((byte) 0);
        if (stat0 != -1) {
            GameEngine.drawText(5, barY + 2, stat0);
        }

        if (stat1 != -1) {
            // The right text is right-aligned with 5 pixels of margin.
            GameEngine.drawText(128 - GameEngine.textWidth(stat1) - 5, barY + 2, stat1);
        }
    }

    private static final void handleMenuInput() {
        // Last selectable row. The level list holds ten built-in levels plus the placed saved
        // items, so 3 placed items give 12; slot lists always end at 19.
        byte limit = (byte) (cursor == 0 ? 10 + countPlacedItems() - 1 : 19);

        if (GameEngine.keyPressed(1)) {
            // Keys 1 and 2 move the selection in the list. Inside the popup they toggle cursor
            // between 3 and 4, wrapping at either end.
            if (cursor >= 3) {
                if (--cursor < 3) {
                    cursor = 4;
                }
            } else if (attempts > 0) {
                attempts--;
            }

            needsRedraw2 = true;
        } else if (GameEngine.keyPressed(2)) {
            if (cursor >= 3) {
                if (++cursor > 4) {
                    cursor = 3;
                }
            } else if (attempts < limit) {
                attempts++;
            }

            needsRedraw2 = true;
        } else if (GameEngine.keyPressed(131088)) {
            switch (cursor) {
                case 0:
                    changeState((byte) 14);

                    return;

                case 1:
                    changeState((byte) 3);

                    return;

                case 2:
                    loadSlot(attempts);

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
                // depending on mapStyle, otherwise 2.
                case 4:
                    deleteSlot(attempts);

                    if (mode == 5) {
                        cursor = mapStyle == 4 ? 0 : 1;
                    } else {
                        cursor = 2;
                    }
                    break;
            }
        } else if (GameEngine.keyPressed(262144)) {
            switch (cursor) {
                case 0:
                    if (difficulty == 1) {
                        changeState((byte) 15);
                    } else {
                        changeState((byte) 6);
                    }

                    return;

                case 1:
                case 2:
                    // A slot with a non-zero status byte opens the popup. An empty one leaves the
                    // menu directly.
                    if (GameEngine.saveData[attempts * 19] != 0) {
                        cursor = 3;
                    } else if (mode == 5) {
                        changeState((byte) 16);
                    } else if (mode == 3) {
                        setScreenState((byte) 0, (byte) -1);
                    }

                    needsRedraw2 = true;

                    return;

                case 3:
                case 4:
                    changeState((byte) 16);
                    break;
            }
        }
    }

    public static byte lineHeight;

    private static final void drawMenu() {
        if (!needsRedraw2) {
            return;
        }

        if (cursor >= 3) {
            // Popup sized to the widest entry plus one cell. Two entries with cellSize 12 give
            // height 3·12 + 1·2 = 38. It is placed at the bottom right, above the bottom margin.
            int buttonWidth = GameEngine.maxTextWidth(colorTable3) + cellSize;
            int buttonHeight = (colorTable3.length + 1) * cellSize + (colorTable3.length - 1) * 2;

            int x = 128 - buttonWidth;
            int y = 128 - bottomMargin - buttonHeight;

            graphics.setColor(1252391);
            graphics.fillRect(x, y, buttonWidth, buttonHeight);

            int ty = y + (cellSize >> 1);

            for (int i = 0; i < colorTable3.length; i++) {
                GameEngine.setFontStyle(i == cursor - 3 ? (byte) 1 : (byte) 0);
                GameEngine.drawText(x + (buttonWidth - GameEngine.textWidth(colorTable3[i]) >> 1), ty + i * (cellSize + 2), colorTable3[i]);
            }

            return;
        } else {
            int mode = cursor == 0 ? 0 : 6;

            if (mode == 6 && GameEngine.saveData[attempts * 19] != 0) {
                mode = 7;
            }

            drawHud((byte) mode);

            byte limit = (byte) (cursor == 0 ? 10 + countPlacedItems() - 1 : 19);

            // Number of rows that fit between the top bar and the bottom bar.
            byte length = (byte) ((128 - bottomY - bottomMargin) / (cellSize + 2));

            GameEngine.selectSpriteSet((byte) 2, (byte) 0);
            drawArgs[0] = 4;
            drawArgs[1] = drawArgs[2] = 0;

            int by = 0;
            int start;
            // The scroll window ends at the selected row. With 5 visible rows and attempts 7, it
            // runs from 3 to 7 and the upper arrow is drawn. The lower arrow appears only while
            // rows remain past the window.
            if ((start = attempts - length + 1) <= 0) {
                start = 0;
            } else {
                drawArgs[2] = 16384;

                GameEngine.drawSprite(108, footerY + GameEngine.spriteHeight(drawArgs[0], drawArgs[1]), drawArgs);
                drawArgs[2] = 0;
            }

            int end;
            if ((end = start + length - 1) >= limit) {
                end = limit;
            } else {
                GameEngine.drawSprite(108, footerY + (length - 1) * (cellSize + 2), drawArgs);
            }

            GameEngine.setFontStyle((byte) 0);

            int cy = 0;
            byte[] buffer = new byte[10];

            int ty = footerY;

            // the selected row is drawn last, highlighted
            for (int i = start; i <= end; i++) {
                if (i == attempts) {
                    cy = ty;
                } else if (cursor == 0) {
                    if (i < 10) {
                        GameEngine.drawText(38, ty, labelIds[i]);
                        drawArgs[0] = 0;
                    } else {
                        byte slot = findSlotIndex((byte) (i - 10));

                        readRowData(slot, buffer);
                        GameEngine.drawChars(buffer, 38, ty, 0, buffer.length - 1);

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
                    readRowData((byte) i, buffer);
                    GameEngine.drawChars(buffer, 38, ty, 0, buffer.length - 1);

                    if (GameEngine.saveData[i * 19] == 0) {
                        drawArgs[0] = 11;
                    } else if (GameEngine.saveData[i * 19] > 0) {
                        drawArgs[0] = 2;
                    } else {
                        drawArgs[0] = 7;
                    }
                }

                if (i != attempts) {
                    GameEngine.drawSprite(20, ty - 4, drawArgs);
                }

                ty += cellSize + 2;
            }

            GameEngine.setFontStyle((byte) 1);

            // The selected row is drawn again here in font 1 at the y remembered in cy, followed
            // by the cursor sprite 9 at x 4.
            if (cursor == 0) {
                if (attempts < 10) {
                    GameEngine.drawText(38, cy, labelIds[attempts]);
                    drawArgs[0] = 0;
                } else {
                    byte slot = findSlotIndex((byte) (attempts - 10));
                    readRowData(slot, buffer);
                    GameEngine.drawChars(buffer, 38, cy, 0, buffer.length - 1);

                    if (GameEngine.saveData[slot * 19] == 0) {
                        drawArgs[0] = 11;
                    } else if (GameEngine.saveData[slot * 19] > 0) {
                        drawArgs[0] = 2;
                    } else {
                        drawArgs[0] = 7;
                    }
                }
            } else {
                readRowData(attempts, buffer);
                GameEngine.drawChars(buffer, 38, cy, 0, buffer.length - 1);

                if (GameEngine.saveData[attempts * 19] == 0) {
                    drawArgs[0] = 11;
                } else if (GameEngine.saveData[attempts * 19] > 0) {
                    drawArgs[0] = 2;
                } else {
                    drawArgs[0] = 7;
                }
            }

            GameEngine.drawSprite(20, cy - 4, drawArgs);

            drawArgs[0] = 9;
            GameEngine.drawSprite(4, cy, drawArgs);
        }

        needsRedraw2 = false;
    }

    private static final void handleMenuSelect(int mode) {
        int[] array;
        // Lists with no item array (modes 4 and 5) use unitCount as their length, and the lap list
        // (mode 6) uses finalFrame.
        int length = (array = getMenuItems(mode)) != null ? array.length : unitCount;

        if (mode == 6) {
            length = finalFrame;
        }

        int mul = (128 - bottomY - bottomMargin) / (cellSize + 2);

        byte aux = -1;

        // Option lists (modes below 4) move one row at a time, while ranking lists jump a page of
        // mul rows. With mul 5 and cursor 7, key 1 sets cursor to 4, the last row of page 0.
        int cp = cursor / mul;
        int lastP = length / mul + (length % mul > 0 ? 1 : 0) - 1;

        if (GameEngine.keyPressed(1)) {
            if (mode < 4) {
                if (cursor > 0) {
                    cursor--;
                }
            } else if (cp > 0) {
                cursor = (--cp + 1) * mul - 1;
            }

            return;
        } else if (GameEngine.keyPressed(2)) {
            if (mode < 4) {
                if (cursor < array.length - 1) {
                    cursor++;
                }
            } else if (cp < lastP) {
                cursor = (++cp + 1) * mul - 1;
            }

            return;
        } else if (GameEngine.keyPressed(131088)) {
            if (mode == 2) {
                return;
            } else if (mode == 0) {
                carOrder[0] = carPool[cursor];
            } else if (mode == 1) {
                carCount = (byte) carCountOptions[cursor];
            } else if (mode == 3) {
                // Picking a lap count clears that many lapCounts entries, so heights values must
                // not exceed lapCounts.length.
                finalFrame = heights[cursor];

                for (int i = 0; i < finalFrame; i++) {
                    lapCounts[i] = 0;
                }
            }

            // The next state depends on the list and the difficulty. aux stays -1 when no state
            // change is needed.
            if (mode == 0) {
                if (difficulty == 1) {
                    aux = 15;
                } else if (difficulty != 2) {
                    cursor = 0;
                    aux = 5;
                } else {
                    aux = 14;
                }
            } else if (mode == 1) {
                if (difficulty == 1) {
                    cursor = 0;
                    aux = 5;
                } else {
                    aux = 14;
                }
            } else if (mode == 3) {
                aux = 13;
            }
        } else if (GameEngine.keyPressed(262144)) {
            if (mode == 0) {
                aux = 9;
            } else if (mode == 1) {
                aux = 6;
            } else if (mode == 3) {
                if (difficulty != 2) {
                    cursor = 0;
                    aux = 5;
                } else if (difficulty == 1) {
                    aux = 15;
                } else {
                    aux = 6;
                }
            }
        }

        if (aux != -1) {
            changeState((byte) aux);
        }
    }

    /**
     * Returns null for the ranking lists (4 and 5) and for unknown states. Callers then fall back
     * to unitCount.
     */
    private static final int[] getMenuItems(int state) {
        int[] items = null;

        switch (state) {
            case 0:
                items = mainOptions;
                break;

            case 5:
                break;

            case 4:
                break;

            case 3:
                items = heights;
                break;

            case 1:
                items = carCountOptions;
                break;

            case 6:
                items = lapCounts;
                break;
        }

        return items;
    }

    private static final void drawListItems(int mode) {
        int length = (128 - bottomY - bottomMargin) / (cellSize + 2);

        int hcIcon = 0;
        // Turns the list mode into the HUD mode passed to drawHud, which selects the title and
        // bottom-bar texts.
        switch (mode) {
            case 4:
                hcIcon = 9;
                break;

            case 5:
                hcIcon = 10;
                break;

            case 6:
                hcIcon = 11;
                break;

            case 3:
                hcIcon = 4;
                break;

            case 1:
                hcIcon = 5;
                break;

            case 0:
                hcIcon = 1;
                break;
        }

        int k;
        int[] array;
        int augend = ((array = getMenuItems(mode)) == null ? unitCount : array.length) - 1;

        if (mode == 6) {
            augend = finalFrame - 1;
        }

        drawHud((byte) hcIcon);

        GameEngine.selectSpriteSet((byte) 2, (byte) 0);
        drawArgs[0] = 4;
        drawArgs[1] = 0;
        drawArgs[2] = 0;

        int start;
        // Same scrolling window as drawMenu, but centred on cursor and capped at augend, the last
        // index.
        if ((start = cursor - length + 1) <= 0) {
            start = 0;
        } else {
            drawArgs[2] = 16384;

            GameEngine.drawSprite(108, footerY + GameEngine.spriteHeight(drawArgs[0], drawArgs[1]), drawArgs);
            drawArgs[2] = 0;
        }

        int maxLength;
        int end;
        if ((end = start + length - 1) >= (maxLength = augend)) {
            end = maxLength;
        } else {
            GameEngine.drawSprite(108, footerY + (length - 1) * (cellSize + 2), drawArgs);
        }

        // Row drawn in font 1: the cursor row in option lists. Ranking lists instead mark the row
        // whose car is 0 when difficulty is not 0.
        int marker = mode < 4 ? cursor : -1;

        if (mode < 4) {
            GameEngine.selectSpriteSet((byte) 2, (byte) 0);
            drawArgs[0] = mode <= 1 ? 6 : 0;
            drawArgs[1] = 0;
            drawArgs[2] = 0;
        }

        k = 38;
        int by = 0;
        int ty = footerY;
        int minValue = lapCounts[0];

        // highlight the smallest entry
        if (difficulty == 0 && MapRenderer.mode == 10) {
            for (int i = 0; i < lapCounts.length; i++) {
                if (lapCounts[i] < minValue) {
                    minValue = lapCounts[i];
                    marker = i;
                }
            }
        }

        for (int i = start; i <= end; i++) {
            if (mode < 4) {
                GameEngine.drawSprite(20, ty - 4, drawArgs);
            }

            // Only checked for rows inside the window, so the mark follows the first matching
            // visible row from the top.
            if (difficulty != 0 && mode >= 4 && mode < 6 && carSlots[i] == 0) {
                marker = i;
            }

            if (i == marker) {
                by = ty;
                GameEngine.setFontStyle((byte) 1);
            } else {
                GameEngine.setFontStyle((byte) 0);
            }

            // ranking lists are numbered
            if (mode >= 4) {
                GameEngine.drawString(19, ty, String.valueOf(i + 1), 20);
                // Names start after the number column, at 19 + lineHeight + 10.
                k = 19 + (lineHeight + 10);
            }

            switch (mode) {
                case 1:
                    GameEngine.drawString(38, ty, String.valueOf(array[i]), 20);
                    break;

                case 0:
                    GameEngine.drawText(38, ty, array[i]);
                    break;

                case 5:
                case 4:
                    // Rank row to car slot to chosen car to label. Mode 5 also shows that car's
                    // accumulator after the width of text 886.
                    GameEngine.drawText(k, ty, carLabelIds[carOrder[carSlots[i]]]);

                    if (mode == 5) {
                        k += 10 + GameEngine.textWidth(886);
                        GameEngine.drawString(k, ty, String.valueOf(accumulators[carSlots[i]]), 20);
                    }
                    break;

                case 6:
                    drawTime(array[i], k, ty);
                    break;

                case 3:
                    GameEngine.drawString(38, ty, String.valueOf(array[i]), 20);
                    break;
            }

            ty += cellSize + 2;
        }

        // The cursor sprite is drawn only for option lists. by keeps the y of the highlighted row.
        if (mode < 4) {
            drawArgs[0] = 9;
            GameEngine.drawSprite(4, by, drawArgs);
        }
    }

    private static void setBackground(int index) {
        // The old image is released before the next one is loaded, so both are not held at once.
        background = null;
        background = loadImage(index);
    }

    private static final void updateIntro() {
        // At step 3 the intro waits for a sound choice. Key 15 toggles sound, 131072 turns it on,
        // 262144 turns it off and 16 keeps it; the last three move to state 16.
        if (frameCounter == 3) {
            if (GameEngine.keyPressed(15)) {
                loaded = true;
                GameEngine.soundEnabled = !GameEngine.soundEnabled;
            } else if (GameEngine.keyPressed(131072)) {
                GameEngine.soundEnabled = true;
                changeState((byte) 16);
            } else if (GameEngine.keyPressed(262144)) {
                GameEngine.soundEnabled = false;
                changeState((byte) 16);
            } else if (GameEngine.keyPressed(16)) {
                changeState((byte) 16);
            }
        } else {
            animationTick++;
            // A step advances after 45 ticks, or on any key except on the first screen. Since step
            // 2 is skipped, the order is 0, 1, 3.
            if (animationTick > 45 || (GameEngine.anyKeyPressed() && frameCounter != 0)) {
                frameCounter++;

                if (frameCounter == 2) {
                    frameCounter++;
                }

                loaded = true;

                if (frameCounter < 3) {
                    setBackground(frameCounter);
                    animationTick = 0;
                } else {
                    // At step 3, mode 17 stops the engine loop; otherwise background 3 is shown
                    // and the sound choice is awaited.
                    if (mode == 17) {
                        GameEngine.running = false;
                        return;
                    } else {
                        GameEngine.scanAhead(new StringBuffer().append("gameState: ").append(mode).toString());
                        GameEngine.scanAhead(new StringBuffer().append("introState: ").append(frameCounter).toString());
                        setBackground(3);
                    }
                }
            }
        }
    }

}

/*
 * Handles a save-slot naming dialog and message dialogs, maps tile codes to tile types and route
 * ids, and draws route polylines and a one-bit-per-cell minimap over the level view. Routes come
 * from a packed byte resource. Each route record holds a line count, one point count per line,
 * then x,y byte pairs, and routeOffsets gives where each record starts. initRoutes must run before
 * setupRoute, segmentLength or drawRoutes. initMinimap and buildMinimap must fill background
 * before drawMinimap reads it. Key handling and painting both branch on dialogType, and type 8 is
 * the letter-by-letter name editor that writes into nameBuffer and then Engine.saveData.
 */
import javax.microedition.lcdui.Graphics;

public final class MapRenderer
{
  public static int[] data;
  public static byte fontHeight;
  private static Graphics graphics;
  private static byte phase;
  private static int findMode;
  private static byte selectedSlot;
  public static byte selection;
  public static byte subSelection;
  public static boolean enabled;
  public static boolean visible;
  private static byte[] buffer;
  /**
   * routeIds, lineIndex and pointIndex are indexed by entity and pick the route, its current line
   * and the current point within that line.
   */
  private static byte[] routeIds;
  private static byte[] lineIndex;
  private static byte[] pointIndex;
  private static int[] ids;
  private static byte maxIds;
  private static int[] firstTable;
  private static int[] secondTable;
  private static int[] thirdTable;
  private static int[] fourthTable;
  private static int[] fifthTable;
  private static int[] sixthTable;
  private static final int[] constantTable;
  public static final byte[] directionX;
  public static final byte[] directionY;
  /**
   * angles holds the first tile code of each of four direction groups; codes from dieCount onward
   * form two further groups, each dieGroupSize long, ending at dieEnd.
   */
  private static byte[] angles;
  private static int angleEnd;
  private static int dieGroupSize;
  private static int dieCount;
  private static int dieEnd;
  /**
   * Per-entity route state with six entries each; initRoutes fills them with -1 to mark them
   * unset.
   */
  private static byte[] routeStates;
  private static byte[] lineCounts;
  private static int[] lineLengthOffsets;
  private static int[] pointOffsets;
  private static byte[] routes;
  private static final short[] routeOffsets;
  private static byte dialogType;
  /**
   * Indexed by dialogType to pick the text shown by paintDialog.
   */
  public static final int[] messageStart;
  public static final int[] messageLength;
  private static byte[] nameBuffer;
  /**
   * Holds a character code kept between 65 and 90 by the wraparound in handleDialogKeys.
   */
  private static byte currentLetter;
  private static byte cursorPos;
  private static byte menuCol;
  private static boolean findMode2;
  /* bitová mapa minimapy, jeden bit na buňku */
  private static byte[] background;

  private static boolean isEntryTile(int direction, int tile)
  {
    // Each direction 0 to 3 accepts exactly one code: 0 needs 3, 1 needs 22, 2 needs 40, 3 needs
    // 53. Any other direction accepts every tile, so isEntryTile(2, 40) is true and isEntryTile(2,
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

  private static boolean isExitTile(int direction, int tile)
  {
    // Uses the same four codes paired with the opposite direction, so isExitTile(0, t) equals
    // isEntryTile(2, t) for every t.
    if((direction != 0 || tile == 40) && (direction != 2 || tile == 3) && (direction != 1 || tile == 53) && (direction != 3 || tile == 22))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /* počet obsazených slotů; každý slot má 19 bajtů, první bajt > 0 znamená obsazený */
  private static final int countUsedSlots()
  {
    int count = 0;

    // Twenty slots of 19 bytes each are scanned, so saveData must hold at least 380 bytes. A slot
    // counts only when its first byte is positive.
    for(int slot = 0; slot < 20; ++slot)
    {
      if(Engine.saveData[slot * 19] > 0)
      {
        ++count;
      }
    }

    return count;
  }

  /* jméno slotu leží od offsetu 9, délka 10 bajtů */
  private static final void readSlotDataToI(byte slot, byte[] name)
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
        name[i] = Engine.saveData[offset + i];
      }

    }
  }

  /* vrátí index n-tého obsazeného slotu */
  private static final byte usedSlotIndex(byte position)
  {
    if(position >= 0 && position < 20)
    {
      // Starting at -1 makes the first occupied slot match position 0.
      int used = -1;

      for(int slot = 0; slot < 20; ++slot)
      {
        if(Engine.saveData[slot * 19] > 0)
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

  private static final void handleSlotMenuKeys()
  {
    if(Engine.isKeyPressed(393232))
    {
      // findMode picks the screen to go to. In modes 1 and 4, a set findMode2 overrides the usual
      // target with screen 3, argument 1.
      switch(findMode)
      {
        case 0:
          setScreenState((byte)0, (byte)-1);
          return;
        case 1:
          if(findMode2)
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
          if(findMode2)
          {
            setScreenState((byte)3, (byte)1);
            return;
          }
          // In mode 4 without findMode2, the game state is changed instead of the screen state.
          changeState((byte)16);
          break;
        default:
          break;
      }

    }
  }

  private static final void handleDialogKeys()
  {
    if(dialogType == 8)
    {
      // Any key other than the confirm mask sets findMode2. Confirming without earlier input
      // therefore also calls setScreenState(3, 2) first.
      if(Engine.anyKeyPressed() && !Engine.isKeyPressed(131072))
      {
        findMode2 = true;
      }

      if(Engine.isKeyPressed(1))
      {
        // Stepping back from 65 wraps to 90.
        if(currentLetter == 65)
        {
          currentLetter = 90;
        }
        else
        {
          --currentLetter;
        }
      }
      else if(Engine.isKeyPressed(2))
      {
        // Stepping forward from 90 wraps to 65.
        if(currentLetter == 90)
        {
          currentLetter = 65;
        }
        else
        {
          ++currentLetter;
        }
      }
      else if(Engine.isKeyPressed(4))
      {
        if(cursorPos > 0)
        {
          // The cell being left is blanked with a space (32), so moving left erases that letter.
          nameBuffer[cursorPos] = 32;
          --cursorPos;
        }
      }
      else if(Engine.isKeyPressed(24))
      {
        // The cursor stops at 9, the last of the ten name bytes.
        if(cursorPos < 9)
        {
          ++cursorPos;
        }
      }
      else if(Engine.isKeyPressed(131072))
      {
        if(!findMode2)
        {
          setScreenState((byte)3, (byte)2);
        }

        byte slot;
        // A result of -2 skips copying the name. Afterwards -1 becomes screen argument 2 and -2
        // becomes 3, and any other result passes through unchanged.
        if((slot = saveSlot()) != -2)
        {
          for(int i = 0; i < 10; ++i)
          {
            // The name goes to offset 9 of the 19-byte slot, the same place readSlotDataToI reads
            // from.
            Engine.saveData[selectedSlot * 19 + 9 + i] = nameBuffer[i];
          }
        }

        if(slot == -1)
        {
          slot = 2;
        }
        else if(slot == -2)
        {
          slot = 3;
        }

        setScreenState((byte)3, slot);
      }
      else if(Engine.isKeyPressed(262144))
      {
        setScreenState((byte)0, (byte)-1);
      }

      // This runs after every branch, so the letter is written at the cursor's new position even
      // right after a cursor move.
      nameBuffer[cursorPos] = currentLetter;
      return;
    }

    if(dialogType == 1)
    {
      // Dialog 1 reacts only to specific masks, unlike the later branch, which closes the dialog
      // on any key.
      if(Engine.isKeyPressed(131088))
      {
        setScreenState((byte)3, (byte)8);
        return;
      }

      if(Engine.isKeyPressed(262144))
      {
        if(findMode == 4)
        {
          changeState((byte)16);
          return;
        }

        if(findMode == 1)
        {
          setScreenState((byte)2, (byte)-1);
          return;
        }
      }
    }
    else if(Engine.anyKeyPressed())
    {
      // Types 5 to 7 go to screen 3 with argument 2. Types 2 and 3 return to the state chosen by
      // findMode. Everything else falls back to screen 0.
      if(dialogType >= 5 && dialogType <= 7)
      {
        setScreenState((byte)3, (byte)2);
        return;
      }

      if(dialogType == 2 || dialogType == 3)
      {
        if(findMode == 4)
        {
          changeState((byte)16);
          return;
        }

        if(findMode == 1)
        {
          setScreenState((byte)2, (byte)-1);
          return;
        }
      }

      setScreenState((byte)0, (byte)-1);
    }
  }

  private static final void paintDialog()
  {
    Engine.drawBackground((byte)0);

    if(dialogType == 8)
    {
      // Padding of fontHeight is added on each side of the name's text width.
      int width = Engine.textWidth(nameBuffer, 0, nameBuffer.length - 1) + (fontHeight << 1);
      int height = fontHeight * 3 + 2;
      // Subtraction binds tighter than the shift, so this is (128 - width) / 2, which centres the
      // frame on a 128-pixel screen.
      int x = 128 - width >> 1;
      int y = 128 - height >> 1;
      drawFrame(x, y, width, height);
      Engine.drawText(nameBuffer, x + fontHeight, y + fontHeight, 0, nameBuffer.length - 1);
      // Image 950 is the cursor marker. It is placed by the text width up to cursorPos - 1 and
      // sits two font heights down, less 4 pixels.
      Engine.drawImage(x + fontHeight + Engine.textWidth(nameBuffer, 0, cursorPos - 1), y + (fontHeight << 1) - 4, 950);
    }
    else
    {
      // The message is wrapped to 108 pixels, with fontHeight of padding added above and below.
      int height = Engine.wrappedTextHeight(108, messageStart[dialogType], messageLength[dialogType], 0) + (fontHeight << 1);
      int left = 0;
      int top = 0;
      int y = 128 - height >> 1;
      drawFrame(3, y + 10, 122, height);
      Engine.drawWrappedText(13, y + fontHeight, 102, 1000, messageStart[dialogType], messageLength[dialogType], 0);
    }

    // Soft-key code 12 is used for dialog 1, 0 for dialog 8, and 2 for every other type.
    int keys = 12;
    if(dialogType != 1)
    {
      keys = dialogType != 8 && dialogType != 1 ? 2 : 0;
    }

    drawSoftKeys((byte)keys);
  }

  private static final byte toGroupType(byte type)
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

  private static final byte fromGroupType(byte type)
  {
    // This only partly undoes toGroupType. Group 6 gives 9, group 11 gives 18, groups below 5 are
    // kept, and other groups have 6 added, so 7 gives 13. Group 9 gives 15 or 17 depending on
    // menuCol.
    switch(type)
    {
      case 0:
        return 0;
      case 5:
        return 5;
      case 6:
        return 9;
      case 9:
        if(menuCol <= 1)
        {
          return 15;
        }
        return 17;
      case 11:
        return 18;
      default:
        return (byte)(type < 5 ? (int)type : type + 6);
    }
  }

  private static final void initRoutes()
  {
    routeStates = new byte[6];
    lineCounts = new byte[6];
    lineLengthOffsets = new int[6];
    pointOffsets = new int[6];

    for(int i = 0; i < 6; ++i)
    {
      routeStates[i] = -1;
      lineCounts[i] = -1;
      lineLengthOffsets[i] = -1;
      pointOffsets[i] = -1;
    }

    // Route records are read from this array through routeOffsets.
    routes = Engine.loadResource("/routes.bin");
  }

  /* délka aktuálního úseku trasy (větší z rozdílů x a y) */
  private static final byte segmentLength(byte entity)
  {
    // Each point takes two bytes. The current point and the next one are read, and the larger axis
    // difference is returned: (3,5) to (10,7) gives 7.
    int offset = pointOffsets[entity] + pointIndex[entity] * 2;
    byte dx = (byte)Math.abs(routes[offset] - routes[offset + 2]);
    byte dy = (byte)Math.abs(routes[offset + 1] - routes[offset + 3]);

    if(dx > dy)
    {
      return dx;
    }

    return dy;
  }

  /* trasa: počet čar, délky čar, pak dvojice souřadnic bodů */
  private static final void setupRoute(byte entity)
  {
    short start;
    // routeOffsets maps the entity's route id to the start of its record. The first byte there is
    // the line count.
    int lengthsOffset = (start = routeOffsets[routeIds[entity]]) + 1;
    lineCounts[entity] = routes[start];
    // This points at the count byte of the entity's current line.
    lineLengthOffsets[entity] = lengthsOffset + lineIndex[entity];
    int pointsStart = start + routes[start] + 1;
    int skipped = 0;

    // The point counts of earlier lines are summed and doubled to skip their coordinate pairs. For
    // a record at 100 with count 2, counts 4 and 3, and lineIndex 1, points start at 103 and
    // pointOffsets becomes 103 + 8 = 111.
    for(int line = 0; line < lineIndex[entity]; ++line)
    {
      skipped += routes[lengthsOffset + line];
    }

    pointOffsets[entity] = pointsStart + skipped * 2;
  }

  private static final byte routeForTile(int tile)
  {
    // Codes from angleEnd up to dieCount have no route. All other codes map through
    // Level.tileTypes, and unlisted types give -1.
    if(tile >= angleEnd && tile < dieCount)
    {
      return -1;
    }
    else
    {
      switch(Level.tileTypes[tile])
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

  /* Bresenhamova úsečka; do points uloží bod po nejvýše 'steps' krocích */
  private static final void plot(int[] points, int x0, int y0, int x1, int y1, int steps)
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

  private static final int tileForType(byte type, byte direction)
  {
    // Types 19 to 23 use the separate group based at dieCount.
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
      // Type 21 with direction 3 folds to direction 1 and gives dieCount + 2 + dieGroupSize.
      return dieCount + (type - 19) + direction * dieGroupSize;
    }

    return angles[direction] + type;
  }

  private static final byte tileToType(int tile)
  {
    // Codes 253 and above have no type. Tile type 27 gives type 0, which findPlayerTiles searches
    // for.
    if(tile >= 253)
    {
      return -1;
    }
    else
    {
      switch(Level.tileTypes[tile])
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

  /* směr dlaždice podle skupiny, do které její kód patří */
  private static final byte directionOfTile(int tile)
  {
    // Checks the four angles groups first and then the two dieCount groups. Codes outside all
    // groups give -1.
    if(tile >= angles[0] && tile < angles[1])
    {
      return 0;
    }
    else if(tile >= angles[1] && tile < angles[2])
    {
      return 1;
    }
    else if(tile >= angles[2] && tile < angles[3])
    {
      return 2;
    }
    else if(tile >= angles[3] && tile <= angleEnd)
    {
      return 3;
    }
    else if(tile >= dieCount && tile < dieCount + dieGroupSize)
    {
      return 0;
    }
    else if(tile >= dieCount + dieGroupSize && tile <= dieEnd)
    {
      return 1;
    }
    else
    {
      return -1;
    }
  }

  /* najde dlaždici hráče a vrátí ji spolu se dvěma sousedními ve směru pohybu */
  private static final int[] findPlayerTiles()
  {
    if(Level.tiles == null)
    {
      return null;
    }

    int index = 0;
    int tile = 255;
    boolean found = false;

    // Level.tiles stores signed bytes, and adding 128 turns them into codes 0 to 255. The scan
    // stops at the first tile of type 0.
    while(!found && index < Level.tiles.length)
    {
      if(tileToType(tile = Level.tiles[index] + 128) == 0)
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
    Level.selectTile(index);
    int cellX = Level.cellX;
    int cellY = Level.cellY;
    byte direction = directionOfTile(tile);
    byte dx = directionX[direction];
    byte dy = directionY[direction];

    // For directions 0 and 1, the result is the player tile, then the cells one and two steps
    // behind it.
    if(direction <= 1)
    {
      result[1] = Level.tileIndexAt(cellX - dx, cellY - dy, 0);
      result[2] = Level.tileIndexAt(cellX - (dx << 1), cellY - (dy << 1), 0);
    }
    else
    {
      // For directions 2 and 3, the player tile moves to the middle and is flanked by the cells
      // behind and ahead.
      result[1] = result[0];
      result[0] = Level.tileIndexAt(cellX - dx, cellY - dy, 0);
      result[2] = Level.tileIndexAt(cellX + dx, cellY + dy, 0);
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
    int first = 0;
    int second = 0;
    int[] lineStarts = new int[] { -1, -1, -1, -1 };
    int[] lineLengths = new int[] { -1, -1, -1, -1 };
    // RGB triples for up to four lines per route: red, green, blue, yellow.
    int[] colors = new int[] { 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0 };

    for(int index = 0; index < Level.tiles.length; ++index)
    {
      int tile;
      byte route;

      // Codes of 253 and above, and tiles without a route, are skipped.
      if((tile = Level.tiles[index] + 128) < 253 && (route = routeForTile(tile)) != -1)
      {
        Level.selectTile(index);
        Level.computeScreenPosition(Level.cellX, Level.cellY);
        int baseX = Level.screenX + Level.viewOffsetX - 24 + 1;
        int baseY = Level.screenY + Level.viewOffsetY;

        // These four tile codes have their routes drawn 12 pixels higher.
        if(tile == 34 || tile == 15 || tile == 35 || tile == 16)
        {
          baseY -= 12;
        }

        byte lineCount = routes[routeOffsets[route]];

        for(int line = 0; line < lineCount; ++line)
        {
          lineLengths[line] = routes[routeOffsets[route] + 1 + line];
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
            int x0 = routes[lineStarts[line] + point * 2];
            int y0 = routes[lineStarts[line] + point * 2 + 1];
            int x1 = routes[lineStarts[line] + point * 2 + 2];
            int y1 = routes[lineStarts[line] + point * 2 + 3];

            /* zrcadlení dlaždice vodorovně / svisle */
            if((Level.tileFlags[tile] & 0x40) > 0)
            {
              // Mirroring within the 48 by 24 tile maps x 10 to 38.
              x0 = 48 - x0;
              x1 = 48 - x1;
            }

            if((Level.tileFlags[tile] & 0x80) > 0)
            {
              y0 = 24 - y0;
              y1 = 24 - y1;
            }

            graphics.drawLine(x0 + baseX, y0 + baseY, x1 + baseX, y1 + baseY);
          }
        }
      }
    }

  }

  private static final int scaleToScreen(int value, int mode)
  {
    // Mode 0 maps 0 to 178 onto 128 pixels, so 89 gives 64. Any other mode uses 208, so 104 gives
    // 64.
    return mode == 0 ? value * 128 / 178 : value * 128 / 208;
  }

  private static void initMinimap()
  {
    // 32 bytes give 256 bits, one per map cell.
    background = new byte[32];
  }

  private static void buildMinimap()
  {
    int byteIndex = 0;
    int bit = 0;
    int length = Level.tiles.length;

    // Cleared first because the loop below only ever sets bits.
    for(int i = 0; i < background.length; ++i)
    {
      background[i] = 0;
    }

    // Each cell spans cellDepth consecutive tiles, one per layer. Bits fill from the lowest bit
    // upward, eight cells per byte.
    for(int cell = 0; cell < length; cell += Level.cellDepth)
    {
      for(int layer = 0; layer < Level.cellDepth; ++layer)
      {
        // Only stored values of -40 or below are considered, which means codes 88 and up after
        // adding 128.
        if(Level.tiles[cell + layer] <= -40)
        {
          int tile = Level.tiles[cell + layer] + 128;

          if(Level.tileCategory[tile] == 1)
          {
            short type;
            if((type = Level.tileTypes[tile]) >= 9 && type <= 22)
            {
              // Within types 9 to 22, only 9, 10, 11, 14, 17 and 20 mark the cell. Either way the
              // break stops checking further layers of that cell.
              if(type != 9 && type != 10 && type != 11 && type != 17 && type != 14 && type != 20)
              {
                break;
              }
              background[byteIndex] |= 1 << bit;
              break;
            }

            background[byteIndex] |= 1 << bit;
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
    if(Level.tiles == null)
    {
      return;
    }

    int ix = x;
    int iy = y;
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(255, 0, 0);
    // Each row uses mapWidth / 8 bytes, with one pixel per cell.
    int rowBytes = Level.mapWidth >> 3;
    int index = 0;
    graphics.setColor(0, 0, 0);

    /* nejdřív černý obrys kolem každého bodu */
    for(int my = 0; my < Level.mapHeight; ++my)
    {
      for(int column = 0; column < rowBytes; column++)
      {
        // Masks 1 to 128 read bits lowest first, matching the order used by buildMinimap.
        for(int mask = 1; mask < 129; mask <<= 1)
        {
          if((background[index] & mask) != 0)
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

    int rowBytes2 = Level.mapWidth >> 3;
    int index2 = 0;
    int px = x;
    int py = y;
    graphics.setColor(255, 0, 0);

    for(int my = 0; my < Level.mapHeight; ++my)
    {
      for(int column = 0; column < rowBytes2; column++)
      {
        for(int mask = 1; mask < 129; mask <<= 1)
        {
          if((background[index2] & mask) != 0)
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
    for(int marker = 0; marker < maxIds; ++marker)
    {
      Level.selectPosition(ids[marker]);
      int mx = x + Level.cellX * 1;
      int my = y + Level.cellY * 1;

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

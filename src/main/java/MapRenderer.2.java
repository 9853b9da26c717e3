/*
 * Runs the game's screens as a state machine held in static fields. The byte mode selects what
 * paint draws, and setState is the path for changing it: it first releases what the current mode
 * holds, then prepares the next mode, and assigns mode only at the end. setPaused parks the
 * current mode in pausedMode and switches to 19, where paint draws nothing. While loadStep is
 * above zero, paint shows only the progress bar, and advanceLoading moves loadStep forward one
 * band per call. The drawing helpers share the graphics context stored by paint and the scratch
 * arrays dats, message2, sTime and fScore, so they only work during a paint call.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

  /**
   * Scratch parameter block for GameEngine.drawIcon: slot 0 is the icon index (-1 means none) and
   * slot 2 is set to 1<<14 for one icon and put back to 0 straight after, so later icons draw
   * plainly.
   */
  public static int[] dats;
  public static byte cellSize;
  /**
   * Stored at the start of every paint except in mode 19; drawHeader, drawTime and drawScore draw
   * through it, so they rely on paint having stored it first.
   */
  private static Graphics graphics;
  /**
   * Only setState and setPaused assign this; 19 is the paused state in which paint returns at
   * once.
   */
  private static byte mode;
  private static int countdown;
  private static int level;
  private static int savedLevel;
  /**
   * Any value above zero makes paint show only the progress bar, whatever the mode; advanceLoading
   * walks it through the bands 51-55, 56-69, 70-79, 80-84, 85-94 and 95-99, then sets it to 0.
   */
  private static byte loadStep;
  /**
   * setState sets this on entry to several screens; modes 9, 11 and 18 draw only while it is set
   * and clear it afterwards, so they repaint once per request.
   */
  private static boolean needsRedraw2;
  public static Image background;
  private static byte stateTimer;
  public static final byte[] byteData;
  public static final int[] carStats;
  public static int[] menuIcons;
  public static final int[] intData;
  public static int bottomMargin;
  public static int viewHeight;
  public static int footerY;
  public static byte difficulty;
  public static int finalFrame;
  public static final int[] menuPositions;
  public static final int[] choices;
  public static final int[] palette;
  private static byte attempts;
  public static final int[] labelIds;
  public static final short[] shortData;
  public static final int[] frameIds;
  public static final int[] pageTextIds;
  public static byte lineHeight;
  public static byte colWidth;
  public static byte dirTurn;
  public static int bottomBarHeight;
  private static int bestTime;
  private static int[] workValues;
  private static boolean blinking;
  public static boolean showOverlay;
  public static boolean showPanel;
  private static byte resultPage;
  /**
   * Bit 1 shows icon 25 near the top right of the race view, bit 2 shows icon 24 at the centre,
   * and bit 4 shows icon 26 only when bit 2 is clear.
   */
  private static byte flagBits;
  private static byte carCount;
  public static final int[] extraData;
  private static byte[] message2;
  private static byte[] unitTypes;
  private static int[] auxValues;
  private static int[] focusObjects;
  private static int[] restartTimers;
  private static int auxCounter;
  private static byte unitCount;
  private static byte[] objectStates;
  private static int[] ranks;
  private static byte[] actionPending;
  private static int[] spareValues;
  private static int trackVariant;
  private static final int[] trackTextIds;
  public static final byte[] byteValues;
  public static final byte[] byteCodes;
  private static int auxValue;
  private static byte mapStyle;
  private static byte returnMode;
  public static int pageIndex;
  private static final byte[] digitGlyphs;
  private static int[] sTime;
  private static int[] fScore;
  /**
   * Holds the mode that was active when the game paused; the value 19 means no pause is pending,
   * so a second resume does nothing.
   */
  private static byte pausedMode;
  private static boolean creditsStarted;
  private static int menuOffset;
  private static int menuStep;

  /* render - dispatches to the screen-specific draw routine based on the current state */
  public static final void paint(Graphics gfx){
    if (mode==19) return; // nothing to draw while paused

    graphics = gfx;
    if (loadStep>0){
      drawProgressBar();
    }else{
      switch (mode){

        case 0:
        case 17:
          updateCountdownTick();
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
          redraw();
          break;
        case 10:
          // Countdown 0 resets pageIndex to the first page, and countdown 3 draws HUD style 2
          // under the current page; any other countdown shows list 6 on difficulty 0, list 4 when
          // countdown is 1, and list 5 otherwise.
          if (countdown==0 || countdown==3){
            if (countdown==3) drawHud((byte)2);
            if (countdown==0) pageIndex = 0;
            // Subtraction binds tighter than the shift, so x is (128-width)/2; for a 40-pixel
            // text, x = 44.
            GameEngine.drawTextId(
                128-GameEngine.textWidth(pageTextIds[pageIndex])>>1,128-cellSize>>1,pageTextIds[pageIndex]);
          }else{
            int mid = difficulty==0 ? 6 : countdown==1 ? 4 : 5;
            drawListItems(mid);
          }
          break;
        case 3:
          updateScreen();
          break;

        case 11:
        case 18: {
          if (!needsRedraw2) break;
          drawHud((byte)(mode==11 ? 3 : 8));
          // The option text range is min to max-1: 1127..1752 by default, 1755..2188 when mapStyle
          // is 5 (this takes priority over mode 18), and 2191..2916 in mode 18.
          int min = 1127;
          int max = 1753;
          if (mapStyle==5) {min = 1755; max = 2189;}
          else if (mode==18) {min = 2191; max = 2917;}
          GameEngine.setTextStyle((byte)0);
          // countdown becomes 1 when selectOption returns true and 0 otherwise; with 0 a second
          // icon is drawn near the bottom edge.
          countdown = (byte)(
              GameEngine.selectOption(cellSize,footerY+cellSize-3,112-(cellSize<<1),(cellSize<<1)+4,
                  min,max-1,level)==true ? 1 : 0);
          GameEngine.setCursorMode((byte)2,(byte)0);
          dats[0] = 4;dats[1] = 0;dats[2] = 0;
          if (level!=0){
            dats[2] = 1<<14;
            GameEngine.drawIcon(128-cellSize-16,footerY+GameEngine.spacing(4,0),dats);
            dats[2] = 0;
          }
          if (countdown==0)
          GameEngine.drawIcon(128-cellSize-16,128-bottomMargin-(cellSize>>1)-GameEngine.spacing(4,0),dats);
          needsRedraw2 = false;
          break;
        }
        case 8:
          IsoMap.computeObjectAnchor(focusObjects[0]);
          IsoMap.paint(graphics);drawHeader();
          break;
        case 7:{ // race number and current time
          IsoMap.computeObjectAnchor(focusObjects[0]);
          IsoMap.paint(graphics);drawHeader();

          // On difficulty 2, the label for the current attempt is drawn in a panel, with the count
          // below it as attempts+1, text 923 and "10". A single-digit count (attempts < 9) is
          // shifted right by dirTurn before it is drawn and a two-digit one after, so text 923 and
          // "10" stay in the same place: attempts 3 gives "4", attempts 9 gives "10".
          if (difficulty==2){
            int w = GameEngine.textWidth(923);int _d = GameEngine.textWidth(labelIds[attempts]);String strCount = attempts+1+"";int xpos;
            xpos = (128-((colWidth+dirTurn)<<1)-(w))>>1;
            GameEngine.setTextStyle((byte)0);
            drawPanel((128-_d>>1)-cellSize,32-cellSize-(cellSize>>1),_d+(cellSize<<1),cellSize*3);
            GameEngine.drawTextId(128-_d>>1,32-cellSize-2,labelIds[attempts]);
            xpos = attempts<9 ? xpos+=dirTurn : xpos;
            GameEngine.drawTextAt(xpos, 32, strCount,20);
            xpos = attempts>=9 ? xpos+=dirTurn : xpos;
            GameEngine.drawTextId(xpos+=colWidth, 32,923);
            xpos+=w;
            GameEngine.drawTextAt(xpos, 32, String.valueOf(10),20);
          }
          // setState sets level to 11 on entry to mode 7, so this reads frameIds[2] at first;
          // countdown serves as the x coordinate here.
          GameEngine.drawTextId(countdown, 128-cellSize>>1, frameIds[level-9]);
          break;
        }
        case 4:{ // in-game race view
          IsoMap.computeObjectAnchor(focusObjects[0]);
          IsoMap.paint(graphics);
          // The overlay and the status panel are drawn after the map and before the header, so the
          // header always stays on top.
          if (showOverlay) drawOverlay();
          if (showPanel) drawStatusPanel(graphics);
          drawHeader();
          break;
        }

        case 9:{
          if(needsRedraw2==false) break;

          graphics.setColor(0,0,0);graphics.fillRect(0,0,128,128);
          graphics.drawImage(background, 128-background.getWidth()>>1, 0,20);
          int width=0,height=0,xpos,ypos;
          int [] pauseMenu = {662,671};
          // A negative attempts value shows the two-entry pause menu, with height cellSize*4+4.
          // Otherwise menuPositions is shown with height (n+2)*cellSize+2n; for 3 entries and
          // cellSize 8 that is 46.
          if (attempts<0){
            width = GameEngine.measureList(pauseMenu)+(cellSize<<1);
            height = (cellSize<<2) + 4;
          }else{
            width = GameEngine.measureList(menuPositions)+(cellSize<<1);
            height = ((menuPositions.length+2)*cellSize)+(menuPositions.length*2);
          }
          xpos = 128-width>>1;
          // The panel is centred vertically in the area above bottomMargin, not in the full 128
          // pixels.
          ypos = (128-height-bottomMargin)>>1;

          drawPanel(xpos,ypos,width,height);
          setFontStyleFor(attempts<0 ? (byte)12 : (byte)0);
          needsRedraw2 = false;
          GameEngine.setTextStyle((byte)0);
          if (attempts<0){
            for (int i=0;i<pauseMenu.length;i++)
            GameEngine.drawTextId(128-GameEngine.textWidth(pauseMenu[i])>>1, ypos+(i==0 ? cellSize : (cellSize<<1)+2), pauseMenu[i]);
          }else{
            int tmp=0,y = ypos+cellSize;
            // The entry at index difficulty is skipped in the first pass and its y is kept in tmp;
            // it is drawn last in style 2, so it appears highlighted.
            for (int i=0;i<menuPositions.length;i++){
              if (i!=difficulty){
                GameEngine.drawTextId(128-GameEngine.textWidth(menuPositions[i])>>1, y, menuPositions[i]);
              }else{tmp = y;}y+=(cellSize+2);
            }
            GameEngine.setTextStyle((byte)2);
            GameEngine.drawTextId(128-GameEngine.textWidth(menuPositions[difficulty])>>1, tmp, menuPositions[difficulty]);
          }
          break;
        }
        case 12:
          drawMenuPopup();
          break;
        case 13: {
          IsoMap.computeObjectAnchor(focusObjects[0]);
          IsoMap.paint(graphics);drawHeader();
          int width=0,height=0,xpos, ypos;
          width = GameEngine.measureList(choices)+(cellSize<<1);
          height = ((choices.length+2)*cellSize)+(choices.length*2);
          xpos = (128-width)>>1;
          ypos = (128-height)>>1;
          drawPanel(xpos,ypos,width,height);
          int y=ypos+cellSize;
          // Entry 0 is always drawn in style 1 as the title, and the entry at index level in style
          // 2; because entry 0 is tested first, level 0 never gets the highlight.
          for (int i=0;i<choices.length;i++){
            if (i==0)
              GameEngine.setTextStyle((byte)1);
            else
              if (i==level)
                GameEngine.setTextStyle((byte)2);
              else
                GameEngine.setTextStyle((byte)0);
            GameEngine.drawTextId(128-GameEngine.textWidth(choices[i])>>1, y, choices[i]);
            y+=cellSize+2;
          }
          break;
        }
        case 21:
          drawPanel();
          break;
        default:
          break;
      }
    }
  }

  /* top status bar and bottom bar with score, position and minimap */
  private static void drawHeader(){
    int ypos;
    // The 13-pixel top bar matches the view offset of 13 that advanceLoading gives the map.
    graphics.setColor(0x808080);graphics.fillRect(0,0,128,13);
    drawHealthBar(graphics,1);drawEnergyBar(graphics,6);

    if (mode==4 && flagBits!=0){
      dats[1]=0; dats[2]=0;
      GameEngine.setCursorMode((byte)1,(byte)0);
      dats[0] = (flagBits&1)>0 ? 25 : -1;
      if (dats[0]!=-1){
        GameEngine.drawIcon(128-scaleCoord(8,0)-16,9,dats);
      }

      if ((flagBits&2)>0)
        dats[0] = 24;
      else if ((flagBits&4)>0)
          dats[0] = 26;
        else dats[0] = -1;

      if (dats[0]!=-1){
        GameEngine.drawIcon(64,32,dats);
      }
    }

    graphics.setColor(0x808080);graphics.fillRect(0,128-bottomBarHeight,128,bottomBarHeight);
    GameEngine.setTextStyle((byte)0);

    // While blinking and restartTimers[0] is positive, the bottom bar shows text 826 and bestTime
    // in place of the scores and the minimap.
    if (blinking && restartTimers[0]>0){
      GameEngine.drawTextId(2,128-cellSize-5,826);
      drawTime(bestTime,-2,-1);
    }else{
      // ypos is used as the minimap's x. On difficulty other than 0 it is the midpoint between the
      // left and right scores: for widths 30 and 20, w = 30+((128-20-30)>>1) = 69, minus half of
      // mapCols. On difficulty 0 it is the middle of the space right of the score: 30+(98>>1) =
      // 79.
      if (difficulty!=0){
        int w = drawScore(908,(byte)-1, (byte)-1);
        w += 128-drawScore(918, (byte)-2, (byte)-1) - w>>1;
        ypos = w-(IsoMap.mapCols*1>>1);
      }else{
        int w = drawScore(908,(byte)-1,(byte)-1);
        ypos = w+(128-w>>1);
        ypos = ypos-(IsoMap.mapCols*1>>1);
      }
      // The minimap sits against the bottom edge, mapRows pixels tall at one pixel per cell.
      drawMinimap(ypos,128-(IsoMap.mapRows*1));
      // These three lines form a small yellow downward triangle spanning x 106-116 and y 121-126.
      graphics.setColor(0xdddd00);graphics.drawLine(128-22,128-7,128-12,128-7);
      graphics.drawLine(128-22,128-7,128-17,128-2);
      graphics.drawLine(128-17,128-2,128-12,128-7);
    }
  }
  /* encodeText - writes text ids (negative values) and numbers as glyph codes, returns the last index written */
  private static final int encodeText(byte [] bytes, int array[], boolean alignLeft){
    // Negative entries are offsets into GameEngine.textData, copied byte by byte up to the
    // terminator 13. Other entries are written as decimal digits through digitGlyphs, and
    // alignLeft adds a leading zero glyph to single digits, so 5 becomes "05". The return value is
    // the last index written, or -1 when nothing is written, which glyphWidth and drawGlyphs take
    // as an end index. A 0 entry is always encoded as a digit, never as text.
    int offset = 0;
    for (int i=0; i< array.length;i++){
      int val;
      if ((val=array[i])<0){
        int pos = -val;
        while (GameEngine.textData[pos]!=13){
          bytes[offset] = GameEngine.textData[pos];
          pos++;offset++;
        }
      }else{
        char [] digits = Integer.toString(val).toCharArray();
        if (alignLeft){
          if (digits.length<2){
            if (val<10){
              bytes[offset] = digitGlyphs[0]; offset++;
            }
          }
        }
        int pos=0;
        for (int x=0; x< digits.length;x++){
          bytes[offset] = digitGlyphs[digits[pos]-'0']; offset++;pos++;
        }
      }
    }
    return offset-1;
  }

  /* drawTime - draws a tick count (15 per second) as minutes, seconds and fraction */
  private static final void drawTime(int ticks, int xpos,int ypos){
    // Slots 0, 2 and 4 of sTime get minutes, seconds and a fraction, while slots 1 and 3 are left
    // as they are and encoded too. For 1000 ticks: 66 seconds gives "01" and "06", and (1000%15)*6
    // = 60, so the fraction runs 0 to 84 in steps of 6.
    int time = ticks/15, f=0, z=lineHeight;
    sTime[4] = (ticks%15 * 6);
    sTime[0] = time/60;
    sTime[2] = time%60;
    f = encodeText(message2,sTime,true);
    final int _k = GameEngine.textWidth(925);
    // An x of -1 means 3 and -2 right-aligns six lineHeight-wide columns plus two widths of text
    // 925; -3 centres the same block, and any other value is used as given. A y of -1 means
    // 128-cellSize-4 and -2 means the top of the bottom bar.
    xpos = xpos == -1 ? 1+2 : (xpos==-2) ? 1+(126-(z*6)-(_k<<1)) : (xpos==-3) ? 1+((126-(z*6)-(_k<<1))>>1) : xpos;
    ypos = ypos == -1 ? 128-cellSize-4 : (ypos==-2) ? 128-bottomBarHeight : ypos;
    GameEngine.drawGlyphs(message2,xpos,ypos,0,f);
  }

  /**
   * Draws text idx followed by a place and a total and returns the pixel width. For 908, the place
   * is actionPending[0]+1, raised from 0 to 1 and capped at finalFrame, out of finalFrame. For
   * 918, the place starts at carCount and drops once for each unit k that ranks[0] exceeds:
   * carCount 4 and ranks {5,7,3,2} give 2, out of carCount. Only 908 zero-pads its numbers.
   */
  private static final int drawScore(int idx,byte xmode, byte ymode){
    int score,k=0,i;
    byte place;
    fScore[0] = -idx;

    if (idx!=918){
      place = (byte)(actionPending[k]+1);
      if (place==0)
        place++;
      else{
        if (place>finalFrame){
          place = (byte)finalFrame;
        }
      }
      fScore[3] = finalFrame;
    }else{
      place = carCount;
      for (k=1;k<unitCount;k++){
        if (ranks[0]>ranks[k]) place--;
      }
      fScore[3] = carCount;
    }
    fScore[1] = place;

    i = encodeText(message2,fScore,idx==908);
    final int n=GameEngine.glyphWidth(message2,0,i);
    k = 1;
    // An xmode of -1 puts the text at x 3 and -2 right-aligns it at 127-n; a ymode of -1 means
    // 128-cellSize-8, -2 the top of the bottom bar, and 50 maps to 283.
    k = (xmode==-1) ? k+=2 : (xmode==-2) ? 1+(126 - n) : k;
    score = 0;
    score = ymode==-1 ? 128-cellSize-8 : (ymode==-2) ? 128-bottomBarHeight : (ymode==50) ? 283 : ymode;
    GameEngine.drawGlyphs(message2,k,score,0,i);
    return n;
  }

  /* state 0 pauses (stops music), any other value resumes the paused state */
  public static final void setPaused(int state){
    // Before the mode is saved, a race in mode 4 is first passed through setState(2), so resuming
    // returns to state 2 rather than to the race view.
    if (state==0){
      if (GameEngine.musicEnabled){
        GameEngine.stopMusic();
      }
      if (mode==4){
        setState((byte)2);
      }
      pausedMode = mode;
      mode = 19;
      return;
    }
    // A resume with no pause pending does nothing.
    if (pausedMode==19) return;
    mode = pausedMode;
    pausedMode = 19;
    if (GameEngine.musicEnabled){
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
  private static void setState(byte next){
    switch (mode){
      case 2:
        if (next==16){
          releaseResources();
        }
        break;
      case 3:
        if (next!=11){
          finishIntro();
        }
        break;
      case 5:
        if (mapStyle!=4){
          background = null;
        }
        break;
      case 6:
        if (next==9){
          GameEngine.unloadGroup(2);
          attempts = 0;
        }
        System.gc();
        break;
      case 7:
        stateTimer = 0;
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
        loadGraphics(0);
        stateTimer = 0;
        break;
      // Falls through into case 1 with next set to 1, and case 1 sets level and menuIcons[0] again
      // from settings[380] alone, so the final values come from there.
      case 16:
        mapStyle = 4;
        loadGraphics(3);
        GameEngine.loadGroup((byte)2);
        if (attempts==0 && GameEngine.settings[380]!=0){
          level = 0;
          menuIcons[0] = 168;
        }else{
          level = 1;
          menuIcons[0] = -1;
        }
        // Coming back from modes 11, 18 or 20 restores the menu level that was saved on entry to
        // 11 or 18.
        if (mode==11 || mode==18 || mode==20){
          level = savedLevel;
        }
        menuOffset = 0;
        menuStep = 1;
        GameEngine.setCursorMode((byte)2,(byte)0);
        next = 1;
        GameEngine.playMusic(0);
        // continues with the main menu setup
      case 1:
        if (GameEngine.settings[380]!=0){
          level = 0;
          menuIcons[0] = 168;
        }else{
          level = 1;
          menuIcons[0] = -1;
        }
        if (mode==11 || mode==18 || mode==20){
          level = savedLevel;
        }
        needsRedraw2 = true;
        break;
      case 2:
        needsRedraw2 = true;
        level = 0;
        resultPage = 0;
        break;
      case 3:
        GameEngine.stopMusic();
        startGame(mode==11);
        break;
      case 5:
        if (mode!=6){
          GameEngine.loadGroup((byte)2);
        }
        // Coming from the main menu, the selection is remapped: level 1 becomes 0, and level 2
        // becomes 1 with mapStyle 0.
        if (mode==1){
          if (level==1){
            level = 0;
          }else if (level==2){
            level = 1;
            mapStyle = 0;
          }
        }
        attempts = 0;
        needsRedraw2 = true;
        break;
      case 6:
        level = 0;
        countdown = 0;
        // Coming from mode 9, setting loadStep to 1 makes paint show the progress bar.
        if (mode==9){
          loadStep = 1;
        }
        break;
      case 7:
        // level ends at 11, which makes paint's frameIds[level-9] start at index 2.
        level = 0;
        countdown = 0;
        level = 11;
        break;
      case 8:
        if (objectStates[0]==2){
          IsoMap.refreshObject(focusObjects[0], true);
          objectStates[0] = 0;
        }
        blinking = false;
        break;
      case 9:
        difficulty = 0;
        needsRedraw2 = true;
        break;
      case 10:
        loadGraphics(3);
        dats[0] = 0;
        GameEngine.loadGroup((byte)2);
        countdown = 0;
        level = 0;
        break;
      case 11:
      case 18:
        if (background==null){
          loadGraphics(3);
        }
        if (mode==1){
          GameEngine.loadGroup((byte)2);
        }
        // The menu level is kept so that a later return to the menu can restore it.
        savedLevel = level;
        level = 0;
        countdown = 1;
        needsRedraw2 = true;
        break;
      case 12:
        level = 0;
        needsRedraw2 = true;
        break;
      case 13:
        level = 1;
        // Coming from mode 2, the race is rebuilt through prepareRace while loadStep stays as it
        // is.
        if (mode==2){
          advanceLoading(true);
          break;
        }
        // On difficulty 2 the loading sequence starts only while attempts is 0 or below; on the
        // other difficulties it always starts, moving loadStep from 51 to 56 on the first call.
        if (difficulty==2 && attempts<=0 || difficulty!=2){
          GameEngine.stopMusic();
          loadStep = 51;
          advanceLoading(false);
        }
        break;
      case 14:
      case 15:
        level = 0;
        break;
      case 17:
        creditsStarted = true;
        loadGraphics(4);
        countdown = 4;
        stateTimer = 0;
        break;
      case 21:
        needsRedraw2 = true;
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
  private static final void setPaletteColor(short num){
        IsoMap.setFillColor((0xff&palette[num]>>16),
                (0xff&palette[num]>>8),
                0xff&palette[num]);
  }

  /* runs one step of race loading; loadStep moves through 51..100 and ends at 0 */
  private static void advanceLoading(boolean reload){
    // Each call does one band's work and returns, so loading is spread over repeated calls:
    // 51→56→70 (group 1)→80→85 (race and view)→95 (units)→100 (track texts)→0.
    if (reload){
      prepareRace(attempts, reload);
    }
    if (loadStep>50 && loadStep<56){
      loadStep = 56;
      return;
    }
    if (loadStep>=56 && loadStep<70){
      GameEngine.loadGroup((byte)1);
      loadStep = 70;
      return;
    }
    if (loadStep>=70 && loadStep<80){
      loadStep = 80;
      return;
    }
    if (loadStep>=80 && loadStep<85){
      prepareRace(attempts, false);
      int h;
      // bottomBarHeight only grows, to mapRows-2 when that is larger; for 30 rows and a bar of 20
      // it becomes 28, leaving a viewHeight of 87.
      bottomBarHeight = (h = IsoMap.mapRows*1-2)<bottomBarHeight ? bottomBarHeight : h;
      viewHeight = 128-bottomBarHeight-13;
      IsoMap.setViewSize(128, viewHeight);
      IsoMap.setViewOffset(0, 13);
      IsoMap.initView();
      IsoMap.setAutoScroll(false);
      loadStep = 85;
      return;
    }
    if (loadStep>=85 && loadStep<95){
      GameEngine.loadGroup((byte)0);
      for (int i=0;i<unitCount;i++){
        // Every unit after the second reuses unitTypes[1].
        GameEngine.loadUnit(i>1 ? (int)unitTypes[1] : (int)unitTypes[i], 0);
      }
      loadStep = 95;
      return;
    }
    if (loadStep>=95 && loadStep<100){
      int variant = trackVariant;
      // On difficulty 2, attempt 0 stores the variant in settings[382] and attempt -1 reads it
      // back, so repeated runs keep the same track texts.
      if (difficulty==2){
        if (attempts==-1){
          variant = GameEngine.settings[382];
        }else if (attempts==0){
          GameEngine.settings[382] = (byte)variant;
        }
      }
      if (variant==0){
        trackTextIds[1] = 1560;
        trackTextIds[2] = 2118;
        trackTextIds[3] = 2005;
      }else if (variant==1){
        trackTextIds[1] = 1560;
        trackTextIds[2] = 2005;
        trackTextIds[3] = 1778;
      }else{
        trackTextIds[1] = 1647;
        trackTextIds[2] = 1891;
        trackTextIds[3] = 1674;
      }
      // Car stats are kept on difficulty 2 after the first attempt and cleared in every other
      // case.
      if (difficulty!=2 || difficulty==2 && attempts==0){
        for (int i=0;i<unitCount;i++){
          carStats[i] = 0;
        }
      }
      loadStep = 100;
      return;
    }
    if (loadStep>=100){
      loadStep = 0;
    }
    // Reached only when no band matched, which includes the final step that sets loadStep to 0.
    System.gc();
  }

  /**
   * Frees groups 1 and 0 and the map and resets attempts; setState calls this when moving to state
   * 16 from modes 2 or 10.
   */
  private static final void releaseResources(){
    GameEngine.unloadGroup(1);
    GameEngine.unloadGroup(0);
    IsoMap.unload();
    attempts = 0;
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
}

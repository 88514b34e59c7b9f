import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static boolean running;

  public static boolean isSoundOn;

  public static boolean fireHeld;

  public static boolean gameOverShown;

  public static boolean gameOver;

  public static boolean dirty;

  public static boolean needsRedraw;

  public static int itemCount;

  public static byte[] saveData;

  public static int aliasCursor;

  public static short[] levelData;

  public static byte[] spriteData;

  public static byte[][] collisionMap;

  public static int score;

  private static int playerState;

  private static byte[] keyMapA;

  private static byte[] keyMapB;

  private static short bobOffset;

  private static boolean fireHeld2;

  private static int difficulty;

  public static int objectCount;

  public static EnemySprite[] enemies;

  public static long lastSecond;

  public static long elapsedTime;

  public static Image backgroundImage;

  public static short[] animTable2;

  public static byte[] panelValues;

  public static byte animState;

  public static byte menuStage;

  public static byte menuChoice;

  public static int fontVariant;

  public static byte[] backTileA;

  public static byte[] backTileB;

  public static Image backdropImage;

  public static int frameTicks;

  public static int focusIndex;

  private static boolean followCamera;

  public static MainClass midlet;

  public static int chosenStage;

  public static String localeText;

  private static int cheatArmed;

  private static int nextScene;

  public static int animTimer2;

  private static int bgmId;

  private static int levelId;

  private static int carouselState;

  private static int bossHealth;

  private static short carouselOffsetX;

  private static short bannerY;

  private static Image[] carouselImages;

  private static int drawMode;

  private static int drawFlag;

  private static short bossFrame;

  private static short blockFrame;

  private static short effectFrame;

  private static Image[] effectImages;

  private static Image backgroundImage2;

  private static int fadeAlpha;

  private static boolean hudDirty;

  private static int dialogIndex;

  private static String[][] dialogLines;

  public static int[] keyReleaseCodes;

  public static int[] keyReleaseActions;

  public static int mapWidth;

  public static int[] keyPressCodes;

  public static int[] keyPressActions;

  public static int keyCount;

  public static int deferredCount;

  public static int[] highScoreValues;

  public static byte[][] highNames;

  public static int lootCount;

  public static int musicOn;

  public static int dashDir;

  public static int levelOffset;

  public static int lastHealth;

  public static int bonusFlag;

  public static int bestScore;

  public static int cheatFlag;

  public static int[] exits;

  public static byte[] aliasBytes;

  public static short[] bonusScores;

  public static short[][] hitCounts;

  public static int lineCount;

  public static int bestTime;

  public static Graphics activeGraphics;

  public static Graphics screenGraphics;

  public static boolean canvasReady;

  public static int clearColor;

  public static int scrollY;

  public static int clipW;

  public static int clipH;

  public static int enemyHealth;

  public static int enemyAnimIndex;

  public static int clipX;

  public static int clipY;

  public static int clipW2;

  public static int clipH2;

  public static int itemTimer;

  public static int bottomMargin;

  public static int[] bodyCounts;

  public static final byte[] animLengths;

  public static final byte[] optionOffsetsB;

  public static final int[] defaultScores;

  public static final String[] defaultNames;

  public static final short[] arrowSize;

  public static final int[] slotPositions;

  public static final int[] palette;

  private static void drawHud() {
    if (running || animTimer2 == 1 && cheatArmed == 1) {
      running = false;
      activeGraphics.setColor(palette[0]);
      activeGraphics.fillRect(0, 0, 240, 320);
      activeGraphics.drawImage(backdropImage, 0, 0, 20);
    }
    if (animTimer2 >= 1 && isSoundOn) {
      activeGraphics.setColor(palette[2]);
      activeGraphics.fillRect(0, 280, 240, 40);
      if (levelId == 1 && gameOverShown) {
        activeGraphics.setColor(palette[0]);
        activeGraphics.fillRect(0, 0, 240, 280);
        activeGraphics.setColor(palette[7]);
        activeGraphics.drawRect(slotPositions[2 * focusIndex] - 1, slotPositions[2 * focusIndex + 1] - 1, 65, 49);
        drawBitmap(renderTextColor(lookupString(localeText, 3, 0), palette[0]), 120, 10, 17);
        // slotPositions holds x,y pairs, one pair per slot. The focused slot uses frames 0..4 and
        // the others use frames 6..10. Slots at or beyond lootCount also get frame 5 drawn over
        // them.
        for (int slot = 0; slot < 5; slot++) {
          if (slot != focusIndex) {
            drawSprite(11, (5 + (slot + 1)), slotPositions[2 * slot], slotPositions[2 * slot + 1], 0, 20);
          } else {
            drawSprite(11, slot, slotPositions[2 * slot], slotPositions[2 * slot + 1], 0, 20);
          }
          if (slot >= lootCount)
            drawSprite(11, 5, slotPositions[2 * slot] + 10 - arrowSize[0] / 2, slotPositions[2 * slot + 1] + 5 - arrowSize[1] / 2, 0, 20);
        }
      }
      gameOverShown = false;
      if (carouselImages != null) {
        int count;
        if ((count = itemCount) > 1) {
          // The indices add count before taking the modulo, because Java's % keeps the sign. For
          // example, with 4 images and bgmId 0, next is 1, prev is 3, and outer is 2 for state 1.
          int halfWidth = carouselImages[bgmId].getWidth() >> 1;
          int next = (bgmId + 1) % count;
          int prev = (bgmId + count - 1) % count;
          // outer is the image two steps away, on the side the carousel is scrolling toward. It is
          // drawn only while carouselState is 1 or 2.
          int outer = (bgmId + count + ((carouselState == 1) ? -2 : 2)) % count;
          if (carouselState == 1) {
            int offset = halfWidth + carouselImages[prev].getWidth();
            drawBitmap(carouselImages[outer], carouselOffsetX - offset, bannerY - 2, 24);
          } else if (carouselState == 2) {
            int offset = halfWidth + carouselImages[next].getWidth();
            drawBitmap(carouselImages[outer], carouselOffsetX + offset, bannerY - 2, 20);
          }
          drawBitmap(carouselImages[next], carouselOffsetX + halfWidth, bannerY - 2, 20);
          drawBitmap(carouselImages[prev], carouselOffsetX - halfWidth, bannerY - 2, 24);
        }
        // the second half of the array holds the highlighted versions
        drawBitmap(carouselImages[bgmId + (carouselImages.length >> 1)], carouselOffsetX, bannerY - 2, 17);
      }
      int leftIcon = 0;
      int rightIcon = 2;
      if (bossHealth == 1) {
        leftIcon++;
      } else if (bossHealth == 2) {
        rightIcon++;
      }
      if (drawMode == 1)
        drawSprite(12, leftIcon, 0, 280, 0, 20);
      if (drawFlag == 1) {
        if (cheatArmed == 1 && levelId == 0)
          rightIcon += 2;
        drawSprite(12, rightIcon, 240, 280, 0, 24);
      }
    }
  }

  private static void drawStageMenu() {
    int highlighted = -1;
    for (int k = 0; k < highScoreValues.length; k++) {
      if (score == highScoreValues[k])
        highlighted = k;
    }
    // drawScrollList draws only while fireHeld is set. It is forced on here and cleared
    // afterwards.
    if (highlighted != -1)
      fireHeld = true;
    drawScrollList(40, 0, 5);
    drawHud();
    // Row k of a list with top 40 sits at y 40 + 18 + 40k, which is 58 + 40k. The mark blinks,
    // shown 8 of every 16 ticks, and only once the rows have settled at x 120.
    if (highlighted != -1 && animTimer2 % 16 >= 8 && bossFrame == 120)
      drawBitmap(effectImages[5], bossFrame, 58 + highlighted * 40, 17);
    if (highlighted != -1)
      fireHeld = false;
  }

  private static void drawNumberSelector() {
    // Draws once per raised gameOver, then clears the flag.
    if (!gameOver)
      return;
    gameOver = false;
    fontVariant = 0;
    int page;
    int first = 0;
    // first is the total length of all earlier pages. With lengths 3 and 4, page 2 starts at item
    // 7. Arrows appear only between pages 0 and 9.
    for (page = 0; page < fadeAlpha; page++)
      first += animLengths[page];
    drawScrollList(40, first, animLengths[fadeAlpha]);
    drawHud();
    if (fadeAlpha > 0)
      drawBitmap(renderTextColor("<", palette[2]), 120 - (measureText("<") << 1), 281, 17);
    if (fadeAlpha < 9)
      drawBitmap(renderTextColor(">", palette[2]), 120 + (measureText(">") << 1), 281, 17);
  }

  private static void drawCountSelector() {
    fontVariant = 0;
    int page;
    int first = 0;
    for (page = 0; page < fadeAlpha; page++)
      first += optionOffsetsB[page];
    drawScrollList(25, first, optionOffsetsB[fadeAlpha]);
    drawHud();
    if (fadeAlpha > 0)
      drawBitmap(renderTextColor("<", palette[2]), 120 - (measureText("<") << 1), 281, 17);
    // This selector has pages 0..3.
    if (fadeAlpha < 3)
      drawBitmap(renderTextColor(">", palette[2]), 120 + (measureText(">") << 1), 281, 17);
  }

  private static void drawNameEntry() {
    fireHeld = true;
    drawScrollList(46, 0, 0);
    drawHud();
    if (blockFrame == 0) {
      for (int k = 0; k < 5; k++) {
        activeGraphics.setColor(palette[1]);
        activeGraphics.drawRect(25 + aliasCursor * 38, 108, 38, 38);
        activeGraphics.setColor(palette[8]);
        activeGraphics.fillRect(26 + k * 38, 109, 37, 37);
        // Five cells, 38 px apart, each showing one byte of saveData as a character.
        drawBitmap(renderTextColor(new String(saveData, k, 1), palette[8]), 37 + k * 38, 111, 20);
      }
    }
    fireHeld = false;
  }

  private static void drawStatusPanel(byte mode) {
    activeGraphics.setColor(palette[0]);
    activeGraphics.fillRect(0, 0, 240, 320);
    drawBitmap(backgroundImage, 0, 0, 20);
    if (mode == 0) {
      drawSprite(7, panelValues[0], scaleValue(animTable2[0], 128, 240), animTable2[1] * 2, 0, 36);
      if (animState == 0) {
        drawSprite(7, panelValues[2], scaleValue(animTable2[4], 128, 240), (animTable2[5] + 3 * (panelValues[2] - 3)) * 2, 0, 36);
      } else if (animState == 1) {
        drawSprite(7, panelValues[1], scaleValue(animTable2[2], 128, 240), animTable2[3] * 2, 0, 36);
        drawSprite(7, panelValues[3], scaleValue(animTable2[6], 128, 240), animTable2[7] * 2, 0, 36);
      } else if (animState >= 2) {
        if (panelValues[3] >> 2 < bodyCounts[6]) {
          drawSprite(6, panelValues[3] >> 2, scaleValue(animTable2[6], 128, 240), animTable2[7] * 2, 0, 36);
        } else {
          drawSprite(1, 2, scaleValue(animTable2[6], 128, 240), animTable2[7] * 2, 0, 36);
          drawSprite(2, 0, scaleValue(animTable2[6], 128, 240) + keyMapA[28], animTable2[7] * 2 - getFrameHeight(1, 2) + keyMapB[28], 0, 20);
        }
      }
    } else if (mode == 1) {
      if (animState == 0) {
        if (panelValues[3] >> 2 < bodyCounts[6]) {
          drawSprite(6, panelValues[3] >> 2, scaleValue(animTable2[6], 128, 240), animTable2[7] * 2, 0, 36);
        } else {
          drawSprite(1, 2, scaleValue(animTable2[6], 128, 240), animTable2[7] * 2, 0, 36);
          drawSprite(2, 0, scaleValue(animTable2[6], 128, 240) + keyMapA[28], animTable2[7] * 2 - getFrameHeight(1, 2) + keyMapB[28], 0, 20);
        }
      } else if (animState == 1) {
        drawSprite(7, panelValues[2], scaleValue(animTable2[4], 128, 240), animTable2[5] * 2, 0, 36);
        drawSprite(7, panelValues[3], scaleValue(animTable2[6], 128, 240), animTable2[7] * 2, 0, 36);
      } else if (animState >= 2) {
        drawSprite(7, panelValues[3], scaleValue(animTable2[6], 128, 240), animTable2[7] * 2, 0, 36);
      }
    }
  }

  private static void setTitleText(byte index, byte section) {
    // The old row images are dropped and collected before the new title image is created.
    effectImages = null;
    System.gc();
    backgroundImage2 = renderTextColor(lookupString(localeText, index, section), palette[2]);
    // The panel starts below the screen (320), and the rows start off to the right (480), heading
    // for 120.
    bossFrame = 480;
    effectFrame = 120;
    blockFrame = 320;
    carouselState = 3;
    carouselOffsetX = 120;
    bannerY = 320;
  }

  private static void animatePanel() {
    fireHeld = true;
    // The panel rises 15 px per call and reaches 0 on the 22nd call. Only then do the rows move,
    // 20 px per call, snapping to their target once within 20. fireHeld stays set until they
    // settle, so the list keeps redrawing.
    if (blockFrame > 15) {
      blockFrame = (short)(blockFrame - 15);
    } else {
      blockFrame = 0;
      if (abs(effectFrame - bossFrame) > 20) {
        bossFrame = (short)(bossFrame + sign(effectFrame - bossFrame) * 20);
      } else {
        bossFrame = effectFrame;
        fireHeld = false;
      }
    }
  }

  private static void drawScrollList(int top, int first, int count) {
    if (!fireHeld)
      return;
    // isSoundOn makes drawHud repaint the bottom bar over the area just filled.
    isSoundOn = true;
    activeGraphics.setColor(palette[6]);
    activeGraphics.fillRect(0, blockFrame, 240, 320 - blockFrame);
    activeGraphics.setColor(palette[8]);
    activeGraphics.fillRect(0, blockFrame, 240, 33);
    drawBitmap(backgroundImage2, 120, blockFrame, 17);
    if (blockFrame == 0 && effectImages != null) {
      int end = Math.min(effectImages.length, first + count);
      int row = 0;
      for (int index = first; index < end; index++) {
        int x = bossFrame;
        // Rows are staggered 40 px apart while sliding, so they arrive one after another and none
        // passes x 120.
        if (bossFrame > 120) {
          x = Math.max(bossFrame + (index - end) * 40, 120);
        } else if (bossFrame < 120) {
          x = Math.min(bossFrame + (index - first) * 40, 120);
        }
        int y = top + 18 + (index - first) * 40;
        // In this state, every row after the first on pages 0..2 is pushed down 60 px.
        if (cheatArmed == 10 && fadeAlpha < 3 && index > first)
          y += 60;
        drawBitmap(effectImages[index], x, y, 17);
      }
    }
  }

  private static Image createTileImage(int backdropId, int spriteIndex) {
    int width = getFrameWidth(backdropId, spriteIndex);
    int height = getFrameHeight(backdropId, spriteIndex);
    Image image;
    Graphics graphics;
    (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(palette[6]);
    graphics.fillRect(0, 0, width, height);
    // Drawing is redirected into the off-screen image. screenGraphics must be restored afterwards,
    // or every later draw lands in this image.
    activeGraphics = graphics;
    drawSprite(backdropId, spriteIndex, 0, 0, 0, 20);
    activeGraphics = screenGraphics;
    return image;
  }

  private static Image renderText(String text) {
    return renderTextColor(text, palette[6]);
  }

  private static Image renderTextColor(String text, int color) {
    int width = measureText(text);
    int x = 0;
    Image image;
    Graphics graphics;
    (graphics = (image = Image.createImage(width, 32)).getGraphics()).setColor(color);
    graphics.fillRect(0, 0, width, 32);
    for (int index = 0; index < text.length(); index++) {
      short code;
      short glyph;
      // characters above 127 go through the extended glyph table, the rest start at space
      if ((code = (short)(byte)text.charAt(index)) < 0) {
        glyph = (short)((backTileB[code + 256 - 161] + 256) % 256);
      } else {
        glyph = (short)(code - 32);
      }
      activeGraphics = graphics;
      drawSprite(9 + fontVariant, glyph, x, 0, 0, 20);
      activeGraphics = screenGraphics;
      x += backTileA[glyph];
    }
    return image;
  }

  private static void drawText(String text, int fontVariant, int x, int y, int anchor) {
    // Text such as "$4" draws frame 4 of sprite set 3 instead of glyphs.
    if (text.startsWith("$")) {
      drawSprite(3, Integer.parseInt(text.substring(1)), x, y, 0, anchor);
      return;
    }
    int width = measureText(text);
    // The anchor bits are Graphics.RIGHT (8), HCENTER (1), BOTTOM (0x20) and VCENTER (2), applied
    // against a 32-pixel-high line.
    if ((anchor & 0x8) != 0) {
      x -= width;
    } else if ((anchor & 0x1) != 0) {
      x -= width >> 1;
    }
    if ((anchor & 0x20) != 0) {
      y -= 32;
    } else if ((anchor & 0x2) != 0) {
      y -= 16;
    }
    int penX = x;
    for (int index = 0; index < text.length(); index++) {
      short code;
      short glyph;
      if ((code = (short)(byte)text.charAt(index)) < 0) {
        glyph = (short)((backTileB[code + 256 - 161] + 256) % 256);
      } else {
        glyph = (short)(code - 32);
      }
      drawSprite(9 + fontVariant, glyph, penX, y, 0, 20);
      penX += backTileA[glyph];
    }
  }

  private static int measureText(String text) {
    int length = text.length();
    int width = 0;
    for (int index = 0; index < length; index++) {
      short code;
      short glyph;
      if ((code = (short)(byte)text.charAt(index)) < 0) {
        glyph = (short)((backTileB[code + 256 - 161] + 256) % 256);
      } else {
        glyph = (short)(code - 32);
      }
      width += backTileA[glyph];
    }
    // Two pixels of padding are added to the summed glyph advances.
    return width + 2;
  }

  public final void hideNotify() {
    if (dirty) {
      // The menu is reset only for states 3 and 4. Music stops whenever the canvas is hidden while
      // dirty.
      if (cheatArmed == 4 || cheatArmed == 3) {
        menuStage = -1;
        menuChoice = 0;
      }
      stopMidi();
    }
  }

  public final void showNotify() {
    needsRedraw = dirty;
    // Drops key events and held directions queued before the canvas was hidden, so they are not
    // replayed on return.
    frameTicks = 0;
    keyCount = 0;
    mapWidth = 0;
    deferredCount = 0;
  }

  private static void updateState() {
    needsRedraw = false;
    if (cheatArmed == 4) {
      hudDirty = true;
      followCamera = true;
    }
    // The cases fall through on purpose. Case 1 sets running, case 1 and case 14 pick music, and
    // every listed case then sets the redraw flags. Case 14 always plays tune 0. Case 1 plays tune
    // 0 on level 0, tune 2 on level 1, and nothing on other levels.
    switch (cheatArmed) {
      case 1:
        running = true;
      case 14:
        if (levelId != 0 && cheatArmed != 14) {
          if (levelId == 1)
            playMidi(2, 1);
        } else {
          playMidi(0, 0);
        }
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
        isSoundOn = true;
        fireHeld = true;
        gameOver = true;
        gameOverShown = true;
        break;
      default:
        break;
    }
  }

  private static String[] loadStringArray(int section, int count, int first) {
    String[] strings = new String[count];
    for (int n = 0; n < count; n++)
      strings[n] = lookupString(localeText, first + n, section);
    return strings;
  }

  private static String lookupString(String resource, int idx, int section) {
    // The parsed table is cached under the hash of the resource name and reloaded only when a name
    // with a different hash is asked for. An index or section out of range gives "".
    if (resource.hashCode() != dialogIndex) {
      loadStringTable(resource);
      dialogIndex = resource.hashCode();
    }
    if (section < dialogLines.length && idx < dialogLines[section].length)
      return dialogLines[section][idx];
    return "";
  }

  // Sections are separated by '|', lines within a section end with "\r\n".
  private static boolean loadStringTable(String resource) {
    // At most 50 lines per section fit here. Each line must end in "\r" plus one more character,
    // normally "\n", which is skipped. Sections are split on "|", and the table gets one more
    // section than the number of "|" characters. Empty text yields a single empty section.
    String[] lines = new String[50];
    byte[] data;
    if ((data = readResource(resource)) == null)
      return false;
    String wholeText = new String(data);
    dialogLines = (String[][])null;
    System.gc();
    int sectionCount = 0;
    for (int i = 0; i < wholeText.length(); i++) {
      if (wholeText.charAt(i) == '|')
        sectionCount++;
    }
    dialogLines = new String[sectionCount + 1][];
    int end = 0;
    int idx = 0;
    int counter = 0;
    int start = 0;
    while (true) {
      if (end < wholeText.length() - 1 && wholeText.charAt(end) != '|') {
        if (wholeText.charAt(end) == '\r') {
          lines[counter++] = wholeText.substring(start, end);
          end++;
          start = end + 1;
        }
      } else {
        dialogLines[idx] = new String[counter];
        while (--counter >= 0)
          dialogLines[idx][counter] = lines[counter];
        idx++;
        counter = 0;
        start = end + 1;
        // Scanning stops one character before the end, so the final character is never examined as
        // a line end.
        if (end >= wholeText.length() - 1)
          return true;
      }
      end++;
    }
  }

  public final void keyReleased(int keyCode) {
    // Eight-slot ring buffer. The index is masked before the write, so the counter may sit at 8
    // until the next event wraps it to 0.
    mapWidth &= 0x7;
    keyReleaseCodes[mapWidth] = keyCode;
    keyReleaseActions[mapWidth++] = getGameAction(keyCode);
  }

  public final void keyPressed(int keyCode) {
    keyCount &= 0x7;
    keyPressCodes[keyCount] = keyCode;
    keyPressActions[keyCount++] = getGameAction(keyCode);
  }

  // Each held direction owns one byte of deferredCount; releasing clears it and the remaining one wins.
  private static void trackKeyHold(int keyCode, int gameAction) {
    frameTicks = 0;
    if (cheatArmed == 4) {
      if (keyCode == 53 || gameAction == 8)
        fireHeld2 = true;
      if (keyCode == 50 || gameAction == 1) {
        frameTicks = 0;
        // Clears only the top (up) byte. The other branches clear their own byte.
        deferredCount &= 0xFFFFFF;
      } else if (keyCode == 56 || gameAction == 6) {
        frameTicks = 0;
        deferredCount &= ~0xFF0000;
      } else if (keyCode == 52 || gameAction == 2) {
        frameTicks = 0;
        deferredCount &= ~0xFF00;
      } else if (keyCode == 54 || gameAction == 5) {
        frameTicks = 0;
        deferredCount &= ~0xFF;
      }
      if ((deferredCount & 0xFF000000) != 0)
        frameTicks = 50;
      else if ((deferredCount & 0xFF0000) != 0)
        frameTicks = 56;
      else if ((deferredCount & 0xFF00) != 0)
        frameTicks = 52;
      else if ((deferredCount & 0xFF) != 0)
        frameTicks = 54;
    }
  }

  private static void handleKeyAction(int keyCode, int gameAction) {
    checkSecretCode(keyCode);
    // FIRE (action 8) is folded into a key code, so the checks below only see one value. It
    // becomes KEY_NUM5 (53) when cheatArmed is 4 and menuStage is 0, and -6 otherwise.
    if (gameAction == 8) {
      if (cheatArmed == 4 && menuStage == 0) {
        keyCode = 53;
      } else {
        keyCode = -6;
      }
    }
    if (keyCode == -6 || keyCode == -7) {
      frameTicks = keyCode;
      if (cheatArmed == 6 && animTimer2 > 1) {
        nextScene = 127;
        frameTicks = 0;
        return;
      }
    } else if (keyCode == 50 || gameAction == 1) {
      frameTicks = 50;
      deferredCount |= 0xFF000000;
    } else if (keyCode == 56 || gameAction == 6) {
      frameTicks = 56;
      deferredCount |= 0xFF0000;
    } else if (keyCode == 52 || gameAction == 2) {
      frameTicks = 52;
      deferredCount |= 0xFF00;
    } else if (keyCode == 54 || gameAction == 5) {
      frameTicks = 54;
      deferredCount |= 0xFF;
    } else if (keyCode == 53) {
      frameTicks = 53;
    }
    if (menuStage == 0 && animTimer2 > 3 && cheatArmed == 6) {
      nextScene = 127;
      frameTicks = 0;
    }
  }

  private static void saveHighScore() {
    // This field order must match loadHighScore exactly. highNames and aliasBytes are written raw,
    // so their lengths fix the record layout.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    try {
      out.writeByte(chosenStage);
      for (int k = 0; k < 5; k++) {
        out.writeInt(highScoreValues[k]);
        out.write(highNames[k]);
      }
      out.writeInt(lineCount);
      out.writeInt(bestTime);
      out.writeByte(difficulty);
      out.writeByte(lootCount);
      out.writeByte(musicOn);
      out.writeByte(dashDir);
      out.writeByte(levelOffset);
      out.writeByte(lastHealth);
      out.writeByte(bonusFlag);
      out.writeInt(bestScore);
      out.writeByte(cheatFlag);
      out.writeInt(exits[0]);
      out.writeInt(exits[1]);
      out.write(aliasBytes);
      for (int l = 0; l < bonusScores.length; l++)
        out.writeShort(bonusScores[l]);
      for (int k = 0; k < hitCounts.length; k++) {
        for (int l = 0; l < hitCounts[k].length; l++)
          out.writeShort(hitCounts[k][l]);
      }
      out.close();
      byte[] record = buffer.toByteArray();
      RecordStore recordStore;
      // The store only ever holds record 1. The first addRecord in a new store gets id 1.
      if ((recordStore = RecordStore.openRecordStore("HiScore", true)).getNumRecords() == 0) {
        recordStore.addRecord(record, 0, record.length);
      } else {
        recordStore.setRecord(1, record, 0, record.length);
      }
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      return;
    }
  }

  private static void loadHighScore() {
    // These defaults exist even when reading fails partway.
    aliasBytes = (new String("AAAAA")).getBytes();
    bonusScores = new short[2];
    hitCounts = new short[5][10];
    exits = new int[2];
    exits[0] = -1;
    exits[1] = -1;
    try {
      byte[] record = null;
      RecordStore recordStore;
      if ((recordStore = RecordStore.openRecordStore("HiScore", true)).getNumRecords() != 0)
        record = recordStore.getRecord(1);
      recordStore.closeRecordStore();
      if (record != null) {
        DataInputStream in;
        chosenStage = (in = new DataInputStream(new ByteArrayInputStream(record))).readByte();
        for (int k = 0; k < 5; k++) {
          highScoreValues[k] = in.readInt();
          // Reads into the existing arrays, so each one must already have the length that was
          // saved.
          in.read(highNames[k]);
        }
        lineCount = in.readInt();
        bestTime = in.readInt();
        difficulty = in.readByte();
        lootCount = in.readByte();
        musicOn = in.readByte();
        dashDir = in.readByte();
        levelOffset = in.readByte();
        lastHealth = in.readByte();
        bonusFlag = in.readByte();
        bestScore = in.readInt();
        cheatFlag = in.readByte();
        exits[0] = in.readInt();
        exits[1] = in.readInt();
        in.read(aliasBytes);
        for (int l = 0; l < bonusScores.length; l++)
          bonusScores[l] = in.readShort();
        for (int k = 0; k < hitCounts.length; k++) {
          for (int l = 0; l < hitCounts[k].length; l++)
            hitCounts[k][l] = in.readShort();
        }
        in.close();
      } else {
        chosenStage = -1;
        for (int k = 0; k < 5; k++) {
          highScoreValues[k] = defaultScores[k];
          highNames[k] = defaultNames[k].getBytes();
        }
        lineCount = 1;
        bestTime = 1;
        difficulty = 1;
        lootCount = 1;
        musicOn = 0;
        dashDir = 1;
        levelOffset = -1;
        lastHealth = 5;
        bonusFlag = 0;
        bestScore = 0;
        cheatFlag = 0;
        // On first run the defaults are written at once, so later loads find record 1.
        saveHighScore();
      }
    } catch (Exception exception) {
      return;
    }
  }

  private static void exitGame() {
    clearColor = palette[0];
    setScreen(0);
    stopMidi();
    midlet.destroyApp(true);
    ((MIDlet) midlet).notifyDestroyed();
  }

  private void runMainLoop() {
    canvasReady = true;
    repaint();
    serviceRepaints();
    // Blocks, polling every 3 ms, until canvasReady is cleared.
    while (canvasReady)
      sleepMs(3);
  }
}

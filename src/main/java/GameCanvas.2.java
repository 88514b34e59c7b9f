import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
  public static boolean running;
  public static boolean isSoundOn;
  public static boolean fireHeld;
  public static boolean gameOverShown;
  public static boolean gameOver;
  public static int clipOffset;
  public static int lastKey;
  public static boolean dirty;
  public static boolean needsRedraw;
  public static int[] scores;
  public static String[] labels;
  public static Random random;
  public static byte[] saveData;
  public static byte[] tileMap;
  public static byte[] spriteData;
  public static byte[][] collisionMap;
  public static int[] markers;
  public static int[] cameraPos;
  public static int[] lastViewPos;
  public static int difficulty4;
  public static short[] animTable;
  public static short[] dimensions;
  public static int[] playerPos;
  public static int[] cameraTarget;
  public static int score;
  private static int animTick;
  private static int animPhase;
  private static int animTimer;
  private static int ammo;
  private static int playerState;
  private static int direction;
  private static byte[] keyMapB;
  private static int frame;
  private static int frameIndex;
  private static int comboCount;
  private static short bobOffset;
  private static int facing;
  private static int[] bulletPos;
  private static byte[] bulletPower;
  public static int energy;
  private static int fireLevel;
  private static byte[] bulletAge;
  private static byte[] enemyFlags;
  private static byte[] colorTable;
  private static boolean fireHeld2;
  private static boolean fireHeld3;
  private static boolean facingLeft;
  public static int extraSpeed;
  private static int bossState;
  private static boolean ending;
  private static int hurtTimer;
  private static int frameOffset;
  private static int difficulty;
  public static short[] objectData;
  public static int objectCount;
  public static EnemySprite[] enemies;
  public static int enemyCount;
  public static int targetIndex;
  public static long lastSecond;
  public static long elapsedTime;
  public static long lastInputTime;
  public static boolean debugMode;
  private static boolean hitPending;
  private static boolean actionPending;
  public static byte animState;
  public static byte menuStage;
  public static int fontVariant;
  public static int frameTicks;
  public static int dropCount;
  public static int levelIndex;
  public static int selectedItem;
  private static int difficulty2;
  public static String[] levelNames;
  public static int focusIndex;
  public static int currentMusic2;
  private static boolean followCamera;
  public static int chosenStage;
  public static String localeText;
  private static int cheatArmed;
  private static int nextScene;
  private static InputStream httpInput;
  private static int healthLevel;
  public static int animTimer2;
  private static int fontHeight;
  private static int menuFlag;
  private static int bossHealth;
  private static Image[] enemyImages;
  private static Image[] effectImages;
  private static int difficulty3;
  private static boolean hudDirty;
  private static int cutsceneTimer;
  private static int cutsceneIndex;
  private static int cutscenePhase;
  private static int cutsceneStep;
  private static short cutsceneFrame;
  public static int hitX;
  public static int hitY;
  public static int keyCount;
  public static int deferredCount;
  public static int lootCount;
  public static int bonusFlag;
  public static int bestScore;
  public static int cheatFlag;
  public static int[] exits;
  public static short[][] hitCounts;
  public static Graphics activeGraphics;
  public static boolean clipEnabled;
  public static int attackX;
  public static int attackCount;
  public static int attackTimer;
  public static int cacheCols;
  public static int cacheRows;
  public static int cacheOffsetY;
  public static int scrollX;
  public static int scrollY;
  public static int clipW;
  public static int clipH;
  public static int enemyHealth;
  public static int enemyAnimIndex;
  public static int clipX;
  public static int clipY;
  public static int clipW2;
  public static int itemTimer;
  public static short[][] partIndexes;
  public static final short[] hitHeights;
  public static final short[] iconLayout;
  public static final int[] rowCounts;
  public static final int[] tileCols;
  public static final short[] buttonLayout;
  public static byte[] commandTable;
  public static final int[] palette;

  private void updateState2()
  {
    // A pending scene change frees the current scene's resources first and uses up the whole tick.
    if (nextScene != 0) {
      freeResources(cheatArmed);
      changeScene(nextScene);
      nextScene = 0;
      return;
    }if ((menuStage == 0) && (hurtTimer == 0)) {
      // Counting pauses while a menu or the message box is open. On int wrap the counter jumps to
      // 5000 instead of 0, so the one-shot checks at 5, 10, 20 and 80 never fire again.
      animTimer2 += 1;if (animTimer2 == 0) animTimer2 = 5000;
    }
    if (cheatArmed == 6)
    {
      if (animTimer2 == 5) {
        playMidi(1, 1); markFrameTime();
      }
      if ((animTimer2 <= 5) || (!isTimeUp(10000))) return; stopMidi();
      nextScene = 127; return;
    }
    if (cheatArmed == 2) {
      loadSprite(3, "/toki_cosas", 25, dimensions); healthLevel -= 1; setScreen(3);
      loadSprite(10, "/typo1", 160, hitHeights); healthLevel -= 1; setScreen(3);
      if (partIndexes[9] == null) loadSprite(9, "/typo0", 160, hitHeights);
      if (partIndexes[10] == null) loadSprite(10, "/typo1", 160, hitHeights);
      fontVariant = 0; healthLevel -= 1; setScreen(3);
      if (partIndexes[11] == null) loadSprite(11, "/iconos_fases", 5, iconLayout);
      healthLevel -= 1; setScreen(3);
      if (enemyImages == null) loadAltMenuImages();
      healthLevel -= 1; setScreen(3);
      if (partIndexes[12] == null) loadSprite(12, "/botones", 6, buttonLayout);
      healthLevel -= 1; setScreen(3);

      nextScene = 127; return;
    }
    if (cheatArmed == 1) {
      updateCarousel(); return;
    }
    if (cheatArmed == 8) {
      updateScene(); return;
    }
    if (cheatArmed == 9) {
      updateProgressScene(); return;
    }
    if (cheatArmed == 4)
    {
      handleMenuKey();if ((difficulty == 1) && (hurtTimer == 0) && (levelIndex == 0) && (findExitTile()))
      {
        hurtTimer = 100; frameTicks = 0;
      }
      if (hurtTimer > 0) {
        // After the first 4 ticks, a key press makes the box close on this tick.
        if ((hurtTimer < 96) && (frameTicks != 0)) {
          hurtTimer = 1; frameTicks = 0;
        }
        // Offset 32 is the last record. Closing it sets difficulty to 0, so no further boxes open.
        hurtTimer -= 1;if ((hurtTimer == 0) && (frameOffset == 32)) { difficulty = 0; saveHighScore(); }
      }

      // Play starts only after 20 ticks, which is the period when paintGame shows the level title.
      if ((animTimer2 <= 20) || (menuStage != 0) || (hurtTimer != 0)) {
        return;
      }
      updateGame(); return;
    }

    if (cheatArmed == 5) {
      if ((animTimer2 == 80) || (frameTicks != 0)) {
        frameTicks = 0;
        // Leaves after 80 ticks or on a key press. insertScore picks scene 11 or scene 8, and
        // animTimer2 restarts at 10 for scene 8.
        difficulty2 = 1;if ((insertScore())) { 
          nextScene = 11; 
          return; } animTimer2 = 10; nextScene = 8; return;
      }
    } else if (cheatArmed == 7) {
      updateSpriteAnimation((byte)1);if ((!isTimeUp(10000)) || (animState != 3)) {
        return;
      }
      frameTicks = 0;
      difficulty2 = 1;if ((insertScore())) { 
        nextScene = 11; 
        return; } animTimer2 = 10; nextScene = 8;
    } else { if (cheatArmed == 10) {
        updateLevelSelect(); return;
      }
      if (cheatArmed == 11) {
        updateAliasEditor(); return;
      }
      if (cheatArmed == 12) {
        updateServerScore(); return;
      }
      if (cheatArmed == 3) {
        updateSpriteAnimation((byte)0); return;
      }
      if (cheatArmed == 13) {
        animatePanel();if (frameTicks == -7) {
          bossHealth = 2; nextScene = 1; menuFlag = 0;
        }
      } else if (cheatArmed == 14) {
        animatePanel();if (frameTicks == -6) {
          if (difficulty3 == 0) {
            bossHealth = 1; exitGame();
          } else if (difficulty3 == 1) {
            bossHealth = 1; focusIndex = 0; selectedItem = 0; nextScene = 1; menuFlag = 1;
            frameTicks = 0;if (difficulty == 1) {
              // Clears each record's shown flag so the boxes can appear again.
              for (int i = 0; i < 36; i += 4)
                commandTable[(i + 2)] = 0;
            }
          }
        }
        else if (frameTicks == -7) {
          bossHealth = 2; nextScene = 1; menuFlag = 0; frameTicks = 0;
        }
      }
    }
  }

  // One logic tick of a running level.
  private static void updateGame() {
    if (animTick == 0) {
      playMidi(4, 1);
      nextScene = 5; frameTicks = 0;
      saveHighScore();
      return;
    }

    elapsedTime = System.currentTimeMillis();
    // True once each time the clock enters a new 2000 ms slot; for example 3999 and 4000 fall in
    // slots 1 and 2. In state 5 it stays false, so these counters hold still.
    debugMode = (playerState != 5) && (lastSecond / 2000L != elapsedTime / 2000L);
    if (debugMode) {
      lastSecond = elapsedTime;
      bobOffset = (short)Math.max(bobOffset - 1, 0);
      comboCount = (byte)Math.max(0, comboCount - 1);
      fireLevel = (byte)Math.max(0, fireLevel - 1);
    }

    if (fireLevel == 0) { energy = 0; }

    if (bobOffset == 0) {
      if (playerState == 5)
      {
        setScreen(1);
        sleepRemaining(3100);
        hitCounts[levelIndex][9] += 1;
        // lootCount follows the highest level reached and is capped at 5.
        levelIndex += 1;if (levelIndex == lootCount) lootCount = ((byte)Math.min(lootCount + 1, 5));
        exits[0] = exits[1] = -1;
        // Drops the old level's data and collects it before loadLevel runs.
        spriteData = null;
        enemies = null;
        objectData = null;
        unloadSprite(4);
        System.gc();
        if (levelIndex < 5) {
          animTimer2 = 1;
          loadLevel();
        }
        else {
          nextScene = 7;
          cheatArmed = -1;
          saveHighScore();
        }return; }

      // Runs only on entry. animTimer 20 and ammo 4 are the same start values used wherever state
      // 6 is set.
      if ((playerState != 6)) {
        playerState = 6;
        animTimer = 20;
        ammo = 4;
      }
    }

    // After more than 500 ms without input, dropCount resets, except in state 2.
    if ((playerState != 2) && (elapsedTime - lastInputTime > 500L)) {
      dropCount = 0;
    }
    updatePlayer2();
    updateBullets();
    updatePlayer();

    if (bossState == -1) {
      chooseTarget();
      updateSprites();
      hitPending = (actionPending = true);
      updateObjects();
      processObjects();
    }
    else {
      updateBoss();
    }
    updateCamera();
    handleInput();
  }

  private static void paintScreen2() {
    if (cheatArmed == 6) {
      drawBackground(); return;
    }if (cheatArmed == 1) {
      drawHud(); return;
    }
    if (cheatArmed == 8) {
      drawStageMenu(); return;
    }if (cheatArmed == 9) {
      drawNumberSelector(); return;
    }if (cheatArmed == 4) {
      paintGame(); return;
    }
    if (cheatArmed == 5)
    {
      levelNames = new String[4];
      levelNames[0] = lookupString(localeText, 8, 0);
      levelNames[1] = lookupString(localeText, 14, 0);
      levelNames[2] = lookupString(localeText, 9, 0);
      levelNames[3] = Integer.toString(score);
      paintMessage();
    }
    else {
      if (cheatArmed == 7) {
        drawStatusPanel((byte)1);
        activeGraphics.setColor(palette[1]);
        drawText(lookupString(localeText, 0, 3), 120, 320 - 2 * fontHeight, 17);
        drawText(new StringBuffer().append(lookupString(localeText, 9, 0)).append(": ").append(String.valueOf(score)).toString(), 120, 320 - fontHeight, 17);
        return;
      }
      if (cheatArmed == 10) {
        drawCountSelector(); return;
      }
      if (cheatArmed == 11) {
        drawNameEntry(); return;
      }if (cheatArmed == 12)
      {
        drawScrollList(23, 0, 5);
        drawHud();
      }
      else {
        if (cheatArmed == 3) {
          drawStatusPanel((byte)0); return;
        }
        if ((cheatArmed == 13) || (cheatArmed == 14))
        {
          drawScrollList(23, 0, effectImages.length);
          drawHud();
        }
      }
    }
  }

  private static void paintMessage() {
    cameraPos[0] = lastViewPos[0];
    cameraPos[1] = lastViewPos[1];
    paintScene();
    activeGraphics.setColor(palette[0]);
    activeGraphics.fillRect(0, 320 - fontHeight - 2, 240, 320);
    activeGraphics.fillRect(0, 280, 240, 320);
    for (int i = 0; i < levelNames.length; i++) {
      activeGraphics.setColor(palette[0]);
      // Each line is drawn twice, first 1 px right and down in palette[0] as a shadow. The block
      // is centred; for example 4 lines of 16 px start at (320 - 64) / 2 = 128.
      drawText(levelNames[i], 121, (320 - levelNames.length * fontHeight >> 1) + i * fontHeight + 1, 17);
      activeGraphics.setColor(palette[1]);
      drawText(levelNames[i], 120, (320 - levelNames.length * fontHeight >> 1) + i * fontHeight, 17);
    }

    // Blinks with 2 ticks shown and 2 ticks hidden.
    if ((animTimer2 >> 1) % 2 == 0)
      drawText(lookupString(localeText, 10, 0), 120, 320, 33);
  }

  private static void paintGame()
  {
    if (menuStage != 0) {
      drawMenu(); return;
    }if (hurtTimer > 0) {
      paintMenuList(); return;
    }

    paintScene();
    // clipEnabled is true only while world sprites draw, and the full-screen clip is restored
    // before the HUD.
    clipEnabled = true;
    if (bossState == -1) {
      drawEnemies();
      drawObjects();
    } else {
      drawScene();
    }
    drawPlayer();
    activeGraphics.setClip(0, 0, 240, 320);
    clipEnabled = false;
    paintHud();

    // Level title shown during the first frames of a level.
    if ((animTimer2 > 20) || (animTick <= 0)) return;
    String title = lookupString(localeText, (byte)(8 + levelIndex), 1);
    if (levelIndex < 5) {
      // The title text must have a '>' after its first character, and only the part between them
      // is kept. From levelIndex 5 on, the full text is shown.
      title = new StringBuffer().append(lookupString(localeText, 21, 0)).append(" ").append(levelIndex + 1).append(" - ").append(title.substring(1, title.indexOf('>'))).toString();
    }
    if (partIndexes[9] == null) loadSprite(9, "/typo0", 160, hitHeights);
    drawText(title, 0, 120, 112, 65);

    if ((animTimer2 >> 1) % 2 == 0) {
      drawText(lookupString(localeText, 18, 0), 0, 120, 144, 65);
    }

    // Font sprites 9 and 10 are freed on the last title tick, and play starts on the next one.
    if (animTimer2 == 20) {
      unloadSprite(9);
      unloadSprite(10);
      System.gc();
    }
  }

  // Redraws only the HUD values that changed since the last frame.
  private static void paintHud() {
    if (hudDirty) {
      activeGraphics.setColor(palette[0]);
      activeGraphics.fillRect(0, 280, 240, 40);
      drawSprite(8, 0, 1, 315, 0, 36);
      drawSprite(8, 1, 46, 315, 0, 36);
      drawSprite(8, 2, 121, 319, 0, 36);
      drawSprite(8, 3, 174, 315, 0, 36);
      // Setting the cached values to -1 forces every number below to redraw after the full clear.
      cutsceneStep = (cutscenePhase = cutsceneIndex = cutsceneTimer = -1);
      cutsceneFrame = -1;
    }

    if (animTick != cutsceneIndex) {
      drawNumber(animTick, 1, 27, 305);
      cutsceneIndex = animTick;
    }if (animPhase != cutscenePhase) {
      drawNumber(animPhase, 2, 74, 305);
      cutscenePhase = animPhase;
    }
    if (levelIndex != cutsceneTimer) {
      // The level is shown as levelIndex + 1, capped at 5 once all levels are done.
      drawNumber(Math.min(5, levelIndex + 1), 1, 161, 305);
      cutsceneTimer = levelIndex;
    }
    if (score != cutsceneStep) {
      drawNumber(score, 7, 161, 285);
      cutsceneStep = score;
    }
    if (bobOffset != cutsceneFrame) {
      drawNumber(bobOffset, 3, 202, 305);
      cutsceneFrame = bobOffset;
    }
    hudDirty = false;
  }

  /**
   * Draws exactly digits zero-padded digits, 11 px apart, each as frame 4 + digit of sprite 8.
   * place starts at 10^(digits-1), so 42 with 3 digits gives frames 4, 8 and 6. value must be from
   * 0 to 10^digits - 1, or the frame index leaves that range.
   */
  private static void drawNumber(int value, int digits, int x, int y)
  {
    int place = 1;
    int count = 0;
    int pos = 0;
    for (; count < digits - 1; place *= 10) count++;
    activeGraphics.setColor(palette[0]);
    activeGraphics.fillRect(x, y, digits * 11, 11);
    while (pos < digits - 1) { drawSprite(8, 4 + value / place, x, y, 0, 20);
      pos++; value %= place; place /= 10; x += 11; }
    drawSprite(8, 4 + value, x, y, 0, 20);
  }

  private static void paintMenuList() {
    int top = clipY;
    if (followCamera) {
      paintScene();
      clipEnabled = true;
      if (bossState == -1) {
        drawEnemies();
        drawObjects();
      } else {
        drawScene();
      }
      drawPlayer();
      clipEnabled = false;
      paintHud();
    }

    activeGraphics.setClip(clipX, clipY, clipW, clipH);
    setDrawColor(palette[0]);
    // The box is a 1 px palette[0] border around a palette[5] fill, sized for 4 lines plus 6 px.
    activeGraphics.fillRect(0, top, 240, 4 * fontHeight + 6);
    setDrawColor(palette[5]);
    activeGraphics.fillRect(1, top + 1, 238, 4 * fontHeight + 4);
    setDrawColor(palette[1]);

    for (int i = 0; i < commandTable[(frameOffset + 3)]; i++)
    {
      drawText(lookupString(localeText, i, frameOffset / 4 + 11), 120, top + 3 + i * fontHeight, 17);
    }
  }

  /**
   * commandTable holds 9 records of 4 bytes: tile x, tile y (64 px cells), a shown flag, and the
   * line count read by paintMenuList. A matching record is marked shown so it fires once, and
   * frameOffset keeps its byte offset (0 to 32).
   */
  private static boolean findExitTile() {
    int tx = playerPos[0] / 64;
    int ty = playerPos[1] / 64;
    for (int i = 0; i < 36; i += 4) {
      if ((tx != commandTable[i]) || (ty != commandTable[(i + 1)]) || (commandTable[(i + 2)] != 0))
        continue;
      frameOffset = i;
      commandTable[(i + 2)] = 1;
      return true;
    }
    return false;
  }

  private static void paintScene() {
    if (followCamera) {
      activeGraphics.setColor(palette[0]);
      activeGraphics.fillRect(0, 0, 240, 320);
    }
    clipOffset = 0;
    if (followCamera) {
      setMapPosition(cameraPos[0], cameraPos[1]);
    }
    paintMap(activeGraphics);
    clipOffset = clipY;
    activeGraphics.setClip(0, 0, 240, 320);
    // followCamera requests a single full redraw. Clearing it here means later frames paint
    // without clearing the screen.
    followCamera = false;
  }

  // Scans the 64-pixel map cells under the rectangle for a tile whose top two bits equal mask.
  private static boolean hitsTile(int x, int y, int width, int height, int dirX, int dirY, int mask)
  {
    // Cells spanned by the rectangle. For example x 60 with width 10 gives 133/64 - 60/64 = 2
    // columns.
    int cols = (x + width + 63) / 64 - x / 64;
    int row0 = y / 64;
    int rows = (y + height + 63) / 64 - row0;
    try
    {
      int col0 = x / 64;
      if (col0 < 0) {
        cols += col0;
        col0 = 0;
      }
      if (row0 < 0) {
        rows += row0;
        row0 = 0;
      }
      int index = col0 + row0 * tileCols[levelIndex];
      // This clamping always leaves the last map column and the last map row out of the scan.
      if (col0 + cols >= tileCols[levelIndex]) {
        cols = tileCols[levelIndex] - col0 - 1;
      }
      if (row0 + rows >= rowCounts[levelIndex]) {
        rows = rowCounts[levelIndex] - row0 - 1;
      }
      // A negative dirX or dirY starts the scan at the right column or bottom row and walks back.
      // With a step of 0, the same cell is tested again.
      if (dirX < 0) {
        index += cols - 1;
      }
      if (dirY < 0) {
        index += (rows - 1) * tileCols[levelIndex];
      }
      for (int row = 0; row < rows; row++) {
        int cell = index;

        for (int col = 0; col < cols; col++)
        {
          // Only the top two bits are compared, so a mask of 0x00, 0x40, 0x80 or 0xC0 is the only
          // kind that can match.
          if ((tileMap[cell] & 0xC0) == mask)
          {
            // hitX and hitY are -1 when the hit lies in the first column or row scanned, and
            // otherwise hold the hit cell index.
            if (col == 0)
              hitX = -1;
            else {
              hitX = cell;
            }
            if (row == 0) {
              hitY = -1;return true;
            }
            hitY = cell;return true;
          }

          cell += dirX;
        }

        index += tileCols[levelIndex] * dirY;
      }

      return false;
    }
    catch (Exception ex) {
    }
    return false;
  }

  // Player bounding box as left, top, right, bottom.
  private static int[] getPlayerBounds() {
    int[] bounds = new int[4];
    // In state 6 an all-zero box is returned.
    if (playerState != 6) {
      bounds[0] = playerPos[0];
      bounds[1] = playerPos[1] - getFrameHeight(1, frame);
      bounds[2] = playerPos[0] + getFrameWidth(1, frame);
      bounds[3] = playerPos[1];
      // keyMapB has 14 entries per frame row. Frames above 8 keep the plain frame height.
      if (frame <= 8) {
        bounds[1] += keyMapB[14 * frame + frameIndex];
      }
    }
    return bounds;
  }

  private static byte getFloorType()
  {
    byte[] tiles = new byte[2];
    // The low six bits of the map tile index this level's collision table. The feet are sampled at
    // x and x+16.
    tiles[0] = collisionMap[levelIndex][(tileAt(playerPos[0], playerPos[1]) & 0x3F)];
    tiles[1] = collisionMap[levelIndex][(tileAt(playerPos[0] + 16, playerPos[1]) & 0x3F)];

    byte maxTile = 0;
    // States 3 and 4 ignore the floor.
    if ((playerState == 4) || (playerState == 3))
    {
      maxTile = 0;
    }
    else {
      for (int i = 0; i < tiles.length; i++) {
        maxTile = (byte)Math.max(maxTile, tiles[i]);
      }
    }
    return maxTile;
  }

  private static byte tryClimb() {
    int climb = 0;
    byte maxTile = 0;
    if (playerState == 2) {
      return 0;
    }
    byte[] tiles = new byte[2];
    tiles[0] = collisionMap[levelIndex][(tileAt(playerPos[0], playerPos[1] + 16) & 0x3F)];
    tiles[1] = collisionMap[levelIndex][(tileAt(playerPos[0] + 16, playerPos[1] + 16) & 0x3F)];
    for (int i = 0; i < tiles.length; i++) {
      maxTile = (byte)Math.max(maxTile, tiles[i]);
    }

    if ((maxTile == 1) || (maxTile == 3)) {
      // Snaps y down to the next row below. For example y 37 becomes (53/16)*16 = 48.
      playerPos[1] = ((playerPos[1] + 16) / 16 * 16);
      climb = 1;
      animTimer = 0;
      ammo = 0;
    }
    return (byte)climb;
  }

  private static void updatePlayer()
  {
    int ladderCol;
    if ((playerState == 6) || (playerState == 5)) return;
    int dx = playerPos[0] - cameraTarget[0];
    int dy = playerPos[1] - cameraTarget[1];

    // Collision types of the two columns and three rows around the player.
    byte[] probes = new byte[6];
    for (int p = 0; p < probes.length; p++) {
      // Index p maps to column p/3 (x or x+16) and row p%3 (y-1, y-17 or y-33), so probes 0 to 2
      // are the left column from the feet up.
      probes[p] = collisionMap[levelIndex][(tileAt(playerPos[0] + 16 * (p / 3), playerPos[1] - 1 - 16 * (p % 3)) & 0x3F)];
    }

    int best = 0;ladderCol = -1;
    // The highest collision type wins, and on ties the earlier probe is kept. ladderCol ends as
    // the last column holding type 2.
    for (int q = 0; q < probes.length; q++) {
      if (probes[q] > probes[best]) best = q;
      if (probes[q] == 2) ladderCol = q / 3;
    }

    byte slopeDir = (byte)((tileMap[(playerPos[1] / 64 * tileCols[levelIndex] + playerPos[0] / 64)] >> 6 & 0x3));

    // Moving right on slope 1 or left on slope 2 is blocked only once the move has crossed into
    // another 64 px cell.
    int slip = (((slopeDir == 1) && (dx > 0)) || ((slopeDir == 2) && (dx < 0))) && (playerPos[0] / 64 != cameraTarget[0] / 64) ? 1 : 0;
    if (probes[best] == 5) {
      playerState = 6;
      animTimer = 20;
      ammo = 4;
      return;
    }

    if ((playerState == 4) || (playerState == 3)) {
      if (probes[best] == 4) {
        if ((dx != 0) && (fireHeld3)) {
          playerState = 1; return;
        }if ((dx != 0) && (!fireHeld3)) {
          playerState = 2; return;
        }if (dy == 0) return;if (best % 3 == 0) {
          playerState = 3; dropCount = 0; return; }
        playerState = 4; return;
      }
      if ((probes[best] != 2) && (playerState == 3)) {
        playerState = 0;
        // Leaving the climb snaps x to the 16 px grid, shifted by (facing-1) columns. For example
        // x 37 with facing 2 becomes 48.
        playerPos[0] = (playerPos[0] / 16 * 16 + (facing - 1) * 16);
        direction = (byte)facing;
        frameTicks = 0; return;
      }
      if ((probes[best] != 2) && (playerState == 4)) {
        playerState = 2;
        playerPos[0] = (playerPos[0] / 16 * 16 + (facing - 1) * 16);
        direction = (byte)facing;
        frameTicks = 0;
      }
      return;
    }
    // Column to check for walls: 0 is the left probe column, 1 the right. The division needs
    // difficulty4 from 2 to 4 (4/2-1 = 1, 4/3-1 = 0, 4/4-1 = 0); any other value indexes outside
    // probes unless direction is 1 or 2.
    byte lookAhead = (byte)(4 / difficulty4 - 1);
    if ((direction == 1) || (direction == 2)) {
      lookAhead = (byte)(direction - 1);
    }
    if ((slip != 0) || (probes[(3 * lookAhead + 1)] == 1) || (probes[(3 * lookAhead + 2)] == 1))
    {
      // cameraTarget is the fallback position. A blocked move restores x, and also y while
      // animTimer is positive, and then negates animTimer.
      playerPos[0] = cameraTarget[0];
      if (animTimer > 0) {
        playerPos[1] = cameraTarget[1];
        animTimer = ((byte)-animTimer);
      }

      dropCount = 0;if ((targetIndex != -1) && (probes[(3 * lookAhead + 2)] == 1) && (probes[(3 * lookAhead + 1)] != 1) && (enemies[targetIndex].getDirectionToTarget() == -1))
      {
        // path holds x,y pairs, so it has length>>1 points, and the index wraps back to 0 after
        // the last one.
        enemies[targetIndex].pathIndex = ((byte)((enemies[targetIndex].pathIndex + 1) % (enemies[targetIndex].path.length >> 1)));
      }
    }
    else if (((playerState == 0) || (playerState == 1)) && (probes[(3 * lookAhead)] == 1) && (probes[(3 * lookAhead + 1)] != 1) && (probes[(3 * lookAhead + 2)] != 1))
    {
      // A wall only in the feet row of the look-ahead column counts as a step, so the player rises
      // one 16 px row instead of stopping.
      playerPos[1] -= 16;
    }
    else if ((ladderCol != -1) && (fireHeld3))
    {
      if (playerState != 4) {
        // Snaps onto the ladder column only on the first grab. For example x 37 with ladderCol 1
        // gives 32 + 16 - 12 = 36.
        playerPos[0] = (playerPos[0] / 16 * 16 + 16 * ladderCol - 12);
      }
      playerState = 4;
      animTimer = 0;
      ammo = 0;
      if ((frameTicks == 52) || (frameTicks == 54))
      {
        frameTicks = 0;
      }
    }

    byte floor = getFloorType();
    if ((playerState == 4) || (playerState == 3) || (floor != 0))
    {
      if (floor == 5) {
        playerState = 6;
        animTimer = 20;
        ammo = 4;
      }
      else if ((floor == 3) || ((floor == 4) && (direction != 3))) {
        targetIndex = -1;
        playerState = 1;
        // Snaps y down to the 16 px row, so 37 becomes 32.
        playerPos[1] = (playerPos[1] / 16 * 16);
      }
      else if (floor == 1) {
        targetIndex = -1;
        if (playerState != 1) playerState = 0;
        playerPos[1] = (playerPos[1] / 16 * 16);
        animTimer = 0;
        ammo = 0;
        fireHeld3 = true;
        extraSpeed = 0;
      }
    }
    else if (tryClimb() == 0) {
      // With no floor and nothing to climb, the player falls. animTimer and ammo start only when
      // ammo is 0, so a fall already under way keeps its values.
      playerState = 2;
      if (ammo == 0) {
        animTimer = 0;
        ammo = 4;
      }
    }
  }
}

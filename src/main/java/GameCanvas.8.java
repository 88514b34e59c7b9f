import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static final short[] hitHeights;

    public static final int[] palette;
    public static String[] labels;

    private static final int MENU_BACKDROP  = 0;
    private static final int MENU_BADGE     = 1;
    private static final int MENU_PROGRESS  = 2;
    private static final int MENU_STATUS    = 3;

    private static final int PAL_BACKDROP_DARK   = 0;
    private static final int PAL_BACKDROP_BRIGHT = 2;

    private static final int PLAY_ONCE = 1;
    private static final int PLAY_LOOP = 0;

    private static void sleepMs(int ms)
    {
        try { Thread.sleep(ms); }
        catch (Exception e) {}
    }

    /**
     * Takes the name without extension and returns null if the image cannot be created; gc runs on
     * both sides to free heap for it.
     */
    private static Image loadImage(String imageName)
    {
        imageName += ".png";

        System.gc();
        Image loadedImage = null;
        try { loadedImage = Image.createImage(imageName); }
        catch (Exception e) { return null; }
        System.gc();

        return loadedImage;
    }

    private static void setMidiNames(String[] names) { midiNames = names; }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (player == null)
        {
            return;
        }
        else if (event.equals(PlayerListener.DEVICE_AVAILABLE))
        {
            // restart looping music once the audio device is ours again
            if (currentMusic >= 0 && loopCount == PLAY_LOOP)
                playMidi(currentMusic, loopCount);
        }
    }

    /**
     * True once ms milliseconds have passed since markFrameTime.
     */
    private static final boolean isTimeUp(int ms)
    {
        return (ms - (int) (System.currentTimeMillis() - frameStartTime)) <= 0;
    }

    /**
     * PLAY_ONCE plays once; PLAY_LOOP or anything below 1 becomes -1, which Player.setLoopCount
     * treats as looping forever.
     */
    private static void playMidi(int midiIndex, int playCount)
    {
        // Stored even when sound is off or creation fails, so playerUpdate sees the last requested
        // mode.
        loopCount = playCount;

        stopMidi();

        if (isSoundOn == 0)
            return;

        try
        {
            if (playCount < PLAY_ONCE)
                playCount = -1;

            musicPlayer = createMidiPlayer(midiNames[midiIndex]);
            musicPlayer.realize();
            musicPlayer.prefetch();
 
            VolumeControl musicVolumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");

            if (musicVolumeControl != null)
                musicVolumeControl.setLevel(100);

            musicPlayer.setLoopCount(playCount);
            musicPlayer.start();

            // Set only after start succeeds; on any exception it stays -1 from stopMidi.
            currentMusic = midiIndex;
        }
        catch (Exception e) {}
    }

    /**
     * Keyed on currentMusic rather than musicPlayer; errors while stopping are ignored and the
     * state is still cleared.
     */
    private static void stopMidi()
    {
        if (currentMusic != -1)
        {
            try
            {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
            catch (Exception e) {}

            currentMusic = -1;
        }
    }

    private static final DataInputStream openResource(String filename)
    {
        return new DataInputStream
        (
            new ByteArrayInputStream( readResource(filename) )
        );
    }

    private static final Player createMidiPlayer(String filename)
    {
        Player midiPlayer = null;
        try
        {
            midiPlayer = Manager.createPlayer( instance.getClass().getResourceAsStream(filename), "audio/midi");
            midiPlayer.addPlayerListener(instance);
        }
        catch (Exception e) {}

        return midiPlayer;
    }

    /**
     * Reads the resource twice, first to count its bytes, then into an array of exactly that size.
     * Returns null on a read error.
     */
    private static final byte[] readResource(String fileName)
    {
        System.gc();

        byte[] readBuf = null;

        InputStream fileIn = new Object().getClass().getResourceAsStream(fileName);

        try
        {
            try
            {
                int resLen = 0;
                int bufChunk = 1024;
                byte[] rBuf = new byte[bufChunk];

                int l;

                // first pass only measures the resource
                while ((l = fileIn.read(rBuf, 0, rBuf.length)) > 0)
                    resLen += l;

                System.gc();

                readBuf = new byte[resLen];
                // A fresh stream, since the first was read to its end.
                fileIn = new Object().getClass().getResourceAsStream(fileName);

                int actRead = fileIn.read(readBuf, 0, readBuf.length);

                // read may return fewer bytes than asked, so it loops until the array is full.
                while (actRead < readBuf.length)
                    actRead += fileIn.read(readBuf, actRead, readBuf.length - actRead);

                fileIn.close();
            }
            catch (Exception e)
            {
                return null;
            }
        }
        finally
        {
            fileIn = null;
        }

        System.gc();

        return readBuf;
    }

    public static Player musicPlayer;

    public static boolean isRunning;
    public static boolean isPaused;
    public static boolean needsRepaint;
    public static boolean isLoaded;
    public static boolean keyPressed;
    public static int clipOffset;
    public static boolean vibrationOn;
    public static boolean isGameOver;

    public static GameCanvas instance;
    public static byte[] recordData;
    public static byte[][] stringData;

    private static int menuIndex;
    private static int menuCount;
    private static int gameMode;
    private static int stageIndex;
    private static int playerState;

    public static int extraSpeed;

    private static EnemySprite[] effects;

    public static int objectCount;
    public static int enemyCount;

    public static long elapsedTime;
    public static Image splashImage;
    public static byte animState;
    public static int fontVariant;
    public static Image backdropImage;
    public static MainClass midlet;
    public static String serverUrl;

    private static HttpConnection httpConnection;
    private static InputStream httpInput;
    private static DataOutputStream httpOutput;

    private static BitmapFont font;

    public static int isSoundOn;

    public static int backColor;
    public static boolean clipEnabled;

    public static int attackX;
    public static int attackY;

    public static byte[] sfxData;

    public static int cacheCols;
    public static int cacheRows;
    public static int cacheOffsetX;
    public static int cacheOffsetY;

    public static int[] blockX;
    public static int[] blockY;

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

    public static Image mapImage;
    public static Graphics mapGraphics;

    public static long frameStartTime;

    public static String[] midiNames;
    public static int currentMusic;
    public static int loopCount;

    public static byte[][] levelTiles;
    public static short[][] partIndexes;
    public static int[] bodyCounts;
    public static Image[] spriteImages;

    /**
     * drawState picks what paintScreen draws while runMainLoop runs; it then returns to -1, which
     * paintScreen draws as nothing.
     */
    private static void setScreen(int state)
    {
        drawState = state;

        instance.runMainLoop();

        drawState = -1;
    }

    private void paintScreen()
    {
        switch (drawState)
        {
            case MENU_BACKDROP:
            {
                setDrawColor(backColor);
                activeGraphics.setClip(0, 0, 240, 320);
                activeGraphics.fillRect(0, 0, 240, 320);
            }
            break;

            case MENU_BADGE:
            {
                setDrawColor(palette[PAL_BACKDROP_BRIGHT]);
                activeGraphics.fillRect(0, 280, 240, 40);

                // The text bank is loaded only on first use.
                if (partIndexes[9] == null)
                    loadSprite(9, "/typo0", 160, hitHeights);

                Image buildText = renderTextColor( labels[4], palette[PAL_BACKDROP_BRIGHT] );
                // Anchor 3 is HCENTER | VCENTER.
                drawBitmap(buildText, 120, 300, 3);
            }
            break;   

            case MENU_PROGRESS:
            {
                setDrawColor(0x000000);
                activeGraphics.fillRect(0, 0, 240, 320);

                setDrawColor(0x4a8200);
                for (int y = 0; y < 320; y += 2)
                    activeGraphics.fillRect(0, y, 240, 1);

                // The gauge fills offsetX of offsetY steps across 160 pixels. Example: 3 of 8
                // gives 60.
                int gaugeWidth = scaleValue(offsetX, offsetY, 160);

                setDrawColor(0x000000);
                // drawRect of 161x9 covers 162x10 pixels, framing the 160x8 gauge at 40, 214.
                activeGraphics.fillRect(39, 213, 161 + 1, 9 + 1);

                setDrawColor(0xFFFFFF);
                activeGraphics.drawRect(39, 213, 161, 9);

                setDrawColor(0xd6e700);
                activeGraphics.fillRect(40, 214, gaugeWidth, 8);
            }
            break;

            case MENU_STATUS:
            {
                fontVariant = 0;

                Image textImg = renderTextColor( extractText(serverUrl, 2, 0), palette[PAL_BACKDROP_BRIGHT] );
                int labelWidth = measureText( extractText(serverUrl, 2, 0) );

                setDrawColor( palette[PAL_BACKDROP_DARK] );
                activeGraphics.fillRect(0, 0, 240, 320);

                drawBitmap( backdropImage, 0, 0, 20);

                setDrawColor( palette[PAL_BACKDROP_BRIGHT] );
                activeGraphics.fillRect(0, 280, 240, 40);

                setDrawColor( palette[PAL_BACKDROP_DARK] );
                activeGraphics.fillRect(0, 280, 240 - 0, 1);

                drawBitmap(textImg, 8, 282, 20);

                setDrawColor( palette[PAL_BACKDROP_DARK] );
                activeGraphics.fillRect(8 + labelWidth + 8, 290, (213 - labelWidth) + 4, 18);

                // bar shrinks as healthLevel counts up to 6
                setDrawColor( palette[3] );
                // Example: labelWidth 60 gives 153 pixels at healthLevel 0, 102 at 2 and 0 at 6.
                activeGraphics.fillRect(8 + labelWidth + 8 + 2, 292, (213 - labelWidth) * (6 - healthLevel) / 6, 14);
            }
            break;

            default:
            break;
        }
    }

    private static int scaleValue(int num, int den, int mult) { return (num * mult) / den; }

    /**
     * n must not be 0, since the gauge divides by it.
     */
    private void beginProgress(int n)
    {
        offsetX = 0;
        offsetY = n;

        setScreen(MENU_PROGRESS);
        sleepMs(150);
    }

    private void advanceProgress()
    {
        ++offsetX;

        setScreen(MENU_PROGRESS);
        sleepMs(50);
    }

    private static void drawText(String strChar, int x, int y, int anchor_)
        { font.drawText(activeGraphics, strChar, x, y, anchor_); }

    private static void drawBitmap(Image image, int x, int y, int anchor_)
        { activeGraphics.drawImage(image, x, y, anchor_); }

    private static void setViewport(int x, int y, int w, int h) { clipX = x; clipY = y; clipW2 = w; clipH2 = h; }

    /**
     * setViewport must run first, because the view size is read from clipW2 and clipH2.
     */
    private static void initMap(byte[] baseTilemap, int mapColumns, int mapRows, Image mapTileset, byte[] mapChars)
    {
        mapTiles = baseTilemap;

        attackX = mapColumns;
        attackY = mapRows;

        // pixel offset of the currently displayed stuff from the top/left of the map
        scrollY = 0;
        scrollX = 0;

        cacheOffsetY = 0;
        cacheOffsetX = 0;

        attackTimer = 0;
        attackCount = 0;

        firstScroll = true;

        clipW = clipW2;
        clipH = clipH2;

        // One spare column, or two when the width is not a multiple of 16, so a view scrolled part
        // way through a tile stays covered. Example: clipW 240 and clipW 232 both give 16 columns.
        cacheCols = (clipW / 16) + (clipW % 16 == 0 ? 1 : 2);
        cacheRows = (clipH / 16) + (clipH % 16 == 0 ? 1 : 2);

        // Sized before the clamp below, so these may be longer than cacheCols and cacheRows; only
        // the first entries are used.
        blockX = new int[cacheCols];
        blockY = new int[cacheRows];

        for ( int i = 0; i < blockX.length; ++i ) blockX[i] = -1;
        for ( int i = 0; i < blockY.length; ++i ) blockY[i] = -1;

        // if the map is smaller than what we claim to be displaying, fix that
        if (cacheCols > mapColumns)
        {
            cacheCols = mapColumns;

            clipW = (mapColumns * 16);
        }

        if (cacheRows > mapRows)
        {
            cacheRows = mapRows;

            clipH = (mapRows * 16);
        }

        sfxData = new byte[cacheCols * cacheRows];

        for ( int i = 0; i < sfxData.length; ++i )
            sfxData[i] = (byte) 0xFF;             // mark every cached tile as not drawn yet

        // Centres a map smaller than the view; enemyHealth and enemyAnimIndex become the screen
        // position of the map view.
        itemTimer   = (clipW2 - clipW) / 2;     // center
        bottomMargin = (clipH2 - clipH) / 2;

        enemyHealth = clipX + itemTimer;
        enemyAnimIndex = clipY + bottomMargin;

        // The cache image is made once and keeps the first map's size; releaseMap clears it so the
        // next initMap sizes a new one.
        if (mapImage == null)
        {
            mapImage = Image.createImage(cacheCols * 16, cacheRows * 16);
            mapGraphics = mapImage.getGraphics();
        }
    }

    private static void releaseMap()
    {
        mapImage = null;
        mapGraphics = null;

        mapTiles = null;
        sfxData = null;
    }

    private static void clearMap() { releaseMap(); }

    /**
     * Jumps with no easing; a position outside the map is not clamped here.
     */
    private static void setMapPosition(int mapX, int mapY)
    {
        scrollX = mapX;
        scrollY = mapY;

        attackCount = scrollX / 16;
        attackTimer = scrollY / 16;

        cacheOffsetX = attackCount % cacheCols;
        cacheOffsetY = attackTimer % cacheRows;

        redrawTiles();                            
    }

    private static void scrollMap( int mapX, int mapY )
    {
        // If the map is no wider than the view, initMap shrank clipW to the map width, so the
        // limit is 0.
        if (mapX < 0)
            mapX = 0;
        else if (mapX >= (attackX * 16) - clipW)
            mapX = (attackX * 16) - clipW;

        if (mapY < 0)
            mapY = 0;
        else if (mapY >= (attackY * 16) - clipH)
            mapY = (attackY * 16) - clipH;

        // if we've jumped more than a whole view, snap to position
        if (firstScroll || scrollX - mapX < -clipW || scrollX - mapX > clipW)
            scrollX = mapX;

        if (firstScroll || scrollY - mapY < -clipH || scrollY - mapY > clipH)
            scrollY = mapY;

        // Later calls ease instead of snapping to the target.
        firstScroll = false;

        // Each step covers half the remaining distance plus one pixel, so it never stalls and
        // never overshoots. Example: 40 pixels away moves 21, capped at 8 + extraSpeed.
        if (mapX > scrollX)
        {
            int scrollXInc = (mapX - scrollX) >> 1;

            if (++scrollXInc > 8 + extraSpeed)
                scrollXInc = 8 + extraSpeed;

            scrollX += scrollXInc;
        }
        else if (mapX < scrollX)
        {
            int scrollXInc = (scrollX - mapX) >> 1;

            if (++scrollXInc > 8 + extraSpeed)
                scrollXInc = 8 + extraSpeed;

            scrollX -= scrollXInc;
        }

        if (mapY > scrollY)
        {
            // Vertical steps follow the same rule, capped at 32 pixels while playerState is 2 and
            // 16 otherwise.
            int scrollYInc = ( (mapY - scrollY) >> 1 ) + 1;

            if ( playerState == 2 )
            {
                if ( scrollYInc > 32 )
                    scrollYInc = 32;
            }
            else if ( scrollYInc > 16 )
                scrollYInc = 16;

            scrollY += scrollYInc;
        }
        else if (mapY < scrollY)
        {
            int scrollYInc = ((scrollY - mapY) >> 1) + 1;

            if (playerState == 2)
            {
                if (scrollYInc > 32)
                    scrollYInc = 32;
            }
            else if (scrollYInc > 16)
                scrollYInc = 16;

            scrollY -= scrollYInc;
        }

        // Coarse tile position and its cache slot must be updated before redrawTiles and paintMap
        // use them.
        attackCount = scrollX / 16;
        attackTimer = scrollY / 16;

        cacheOffsetX = attackCount % cacheCols;
        cacheOffsetY = attackTimer % cacheRows;

        redrawTiles();                            
    }

    /**
     * Refreshes mapImage, a ring cache of cacheCols by cacheRows 16-pixel cells. Cache cell i
     * holds the map column equal to i modulo cacheCols, so scrolling redraws only cells whose map
     * row or column changed.
     */
    private static void redrawTiles()
    {
        // Any exception, such as a tile past the loaded frame table, ends the refresh and leaves
        // the remaining cells as they were.
        try
        {
            // first pass refreshes cached rows whose map row changed, second pass does the same for columns

            int charData = 0;

            // Map column and row held by cache cell 0. Example: cacheCols 16, attackCount 35,
            // cacheOffsetX 3 gives left 48; cells 0 to 2 hold columns 48 to 50, and at cell 3 left
            // drops by 16 to 35.
            int left = attackCount + (cacheCols - cacheOffsetX);
            int top = attackTimer + (cacheRows - cacheOffsetY);

            // Wraps into the map, so cells past the right or bottom edge hold tiles from the
            // opposite side.
            if (top < 0)
                top += attackY;
            if (top >= attackY)
                top -= attackY;
            if (left < 0)
                left += attackX;
            if (left >= attackX)
                left -= attackX;

            int yOrig = top;
            int xOrig = left;
            for (int j = 0; j < cacheRows; j++)
            {
                if (j == cacheOffsetY)
                {
                    if ((top -= cacheRows) < 0)
                        top += attackY;
                }

                // blockY[j] is the map row that cache row j was last filled from; initMap sets -1
                // to force the first fill. An unchanged row still advances charData by cacheCols,
                // keeping it at j * cacheCols.
                if (blockY[j] != top)
                {
                    int y = (blockY[j] = top);

                    for (int i = 0; i < cacheCols; i++)
                    {
                        if (i == cacheOffsetX)
                        {
                            if ((left -= cacheCols) < 0)
                                left += attackX;
                        }

                        int mapLoc = (y * attackX) + left;

                        // sfxData keeps the tile byte last drawn in each cell, so an unchanged
                        // tile is not drawn again even when its row moved.
                        if (sfxData[charData++] != mapTiles[mapLoc])
                        {
                            int tileId = (0xff & mapTiles[mapLoc]);

                            sfxData[charData - 1] = (byte) tileId;

                            // The top two bits of the tile byte pick a block of bodyCounts[0]
                            // frames and the low six bits the frame within it. Example: tile 0x45
                            // is block 1, frame 5, so frame bodyCounts[0] + 5. Each frame record
                            // is 6 bytes.
                            int tileOffset = bodyCounts[0] * (tileId >> 6) + (tileId & 63);
                            int offsetIndex = tileOffset * 6;

                            int xPos = i * 16;
                            int yPos = j * 16;

                            mapGraphics.setClip(xPos, yPos, 16, 16);

                            offsetIndex += 4;     // skip to the frame's source position in the tileset

                            // Source x and y are stored as signed bytes biased by -128; adding 128
                            // gives 0 to 255. Offsetting the whole tileset under the 16x16 clip
                            // copies a single tile.
                            mapGraphics.drawImage( spriteImages[0], xPos - (levelTiles[0][offsetIndex++] + 128), yPos - (levelTiles[0][offsetIndex++] + 128), 20);
                        }

                        // Over a full row left is raised cacheCols times and dropped by cacheCols
                        // once, so every row restarts at xOrig.
                        if (++left >= attackX)
                            left -= attackX;
                    }
                }
                else
                    charData += cacheCols;

                if (++top >= attackY)
                    top -= attackY;
            }

            // The second pass restarts from cell 0 and catches columns changed by horizontal
            // scrolling; cells already refreshed above compare equal in sfxData and are skipped.
            top = yOrig;
            left = xOrig;

            for (int i = 0; i < cacheCols; i++)
            {
                if (i == cacheOffsetX)
                {
                    if ((left -= cacheCols) < 0)
                        left += attackX;
                }

                if (blockX[i] != left)
                {
                    int x = (blockX[i] = left);

                    for (int j = 0; j < cacheRows; j++)
                    {
                        if (j == cacheOffsetY)
                        {
                            if ((top -= cacheRows) < 0)
                                top += attackY;
                        }

                        int dataIndex = j * cacheCols + i;
                        int mapLoc = (top * attackX) + x;

                        if (sfxData[dataIndex] != mapTiles[mapLoc])
                        {
                            int tileId = (0xff & mapTiles[mapLoc]);

                            sfxData[dataIndex] = (byte) tileId;

                            int tileOffset = bodyCounts[0] * (tileId >> 6) + (tileId & 63);
                            int offsetIndex = tileOffset * 6;

                            int xPos = i * 16;
                            int yPos = j * 16;

                            mapGraphics.setClip(xPos, yPos, 16, 16);

                            offsetIndex += 4;     // skip to the frame's source position in the tileset

                            mapGraphics.drawImage( spriteImages[0], xPos - (levelTiles[0][offsetIndex++] + 128), yPos - (levelTiles[0][offsetIndex++] + 128), 20);
                        }

                        if (++top >= attackY)
                            top -= attackY;
                    }
                }

                if (++left >= attackX)
                    left -= attackX;
            }
        }
        catch (Exception e) {}
    }

    private static void paintMap(Graphics canvas)
    {
        if (mapImage == null)
            return;

        int xOffset = scrollX % 16;
        int yOffset = scrollY % 16;

        // Size of the cache part from cell cacheOffsetX/Y to the cache's right and bottom edge,
        // less the fine scroll; the rest of the view comes from the cache's start. Example:
        // cacheOffsetX 3, scrollX 565 gives xOffset 5, xHeight1 13 * 16 - 5 = 203 and x0 -53.
        int xHeight1 = ((cacheCols - cacheOffsetX) * 16) - xOffset;
        int yHeight1 = ((cacheRows - cacheOffsetY) * 16) - yOffset;

        int xHeight2 = clipW - xHeight1;
        int yHeight2 = clipH - yHeight1;

        // Drawing mapImage at x0 places cell cacheOffsetX at the view's left edge.
        int x0 = -(cacheOffsetX * 16) - xOffset;
        int y0 = -(cacheOffsetY * 16) - yOffset;

        // the cache wraps around, so it is drawn in up to four pieces
        if (cacheOffsetY == 0)
        {
            if (cacheOffsetX == 0)
            {
                canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                canvas.drawImage(mapImage, enemyHealth + x0, enemyAnimIndex + y0, 20);
            }
            else
            {
                canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                canvas.clipRect(enemyHealth, enemyAnimIndex, xHeight1, clipH);
                canvas.drawImage(mapImage, enemyHealth + x0, enemyAnimIndex + y0, 20);

                canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                canvas.clipRect(enemyHealth + xHeight1, enemyAnimIndex, xHeight2, clipH);
                canvas.drawImage(mapImage, enemyHealth + xHeight1, enemyAnimIndex + y0, 20);
            }
        }
        else
        {
            if (cacheOffsetX == 0)
            {
                // A piece can be zero or negative in size when the view ends on a cache boundary;
                // such pieces are skipped.
                if (yHeight1 > 0)
                {
                    canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                    canvas.clipRect(enemyHealth, enemyAnimIndex, clipW, yHeight1);
                    canvas.drawImage(mapImage, enemyHealth + x0, enemyAnimIndex + y0, 20);
                }

                if (yHeight2 > 0)
                {
                    canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                    canvas.clipRect(enemyHealth, enemyAnimIndex + yHeight1, clipW, yHeight2);
                    canvas.drawImage(mapImage, enemyHealth + x0, enemyAnimIndex + yHeight1, 20);
                }
            }
            else
            {
                if (yHeight1 > 0)
                {
                    if (xHeight1 > 0)
                    {
                        canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                        canvas.clipRect(enemyHealth, enemyAnimIndex, xHeight1, yHeight1);
                        canvas.drawImage(mapImage, enemyHealth + x0, enemyAnimIndex + y0, 20);
                    }

                    if (xHeight2 > 0)
                    {
                        canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                        canvas.clipRect(enemyHealth + xHeight1, enemyAnimIndex, xHeight2, yHeight1);
                        canvas.drawImage(mapImage, enemyHealth + xHeight1, enemyAnimIndex + y0, 20);
                    }
                }

                if (yHeight2 > 0)
                {
                    if (xHeight1 > 0)
                    {
                        canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                        canvas.clipRect(enemyHealth, enemyAnimIndex + yHeight1, xHeight1, yHeight2);
                        canvas.drawImage(mapImage, enemyHealth + x0, enemyAnimIndex + yHeight1, 20);
                    }

                    if (xHeight2 > 0)
                    {
                        canvas.setClip(enemyHealth, enemyAnimIndex, clipW, clipH);
                        canvas.clipRect(enemyHealth + xHeight1, enemyAnimIndex + yHeight1, xHeight2, yHeight2);
                        canvas.drawImage(mapImage, enemyHealth + xHeight1, enemyAnimIndex + yHeight1, 20);
                    }
                }
            }
        }

        // Restores the full 240x320 clip, then draws a one-pixel dark line along the view's bottom
        // and right edges.
        canvas.setClip(0, 0, 240, 320);

        canvas.setColor(palette[PAL_BACKDROP_DARK]);
        canvas.fillRect(enemyHealth, enemyAnimIndex + clipH, clipW, 1);
        canvas.fillRect(enemyHealth + clipW, enemyAnimIndex, 1, clipH);
    }

    private static void markFrameTime()
        { frameStartTime = System.currentTimeMillis(); }

    // sleeps for whatever is left of ms since markFrameTime()
    private static void waitFrame(int ms)
    {
        int remaining;

        if ((remaining = ms - (int) (System.currentTimeMillis() - frameStartTime)) > 0)
            sleepMs(remaining);
    }

    private static int packCount;
    private static int[] packHashes;
    private static byte[][] compressedTiles;

    public static byte[] mapTiles;

    public static int attackCount;
    public static int attackTimer;

    public static boolean firstScroll;

    public static int scrollX;
    public static int scrollY;

    /**
     * Pack layout: unsigned short count, then per entry an int name hash, an unsigned short length
     * and a discarded unsigned short, then all entry bodies in order. A read error is swallowed,
     * leaving whatever was already assigned.
     */
    private static void loadPack(String packName)
    {
        DataInputStream in1 = openResource(packName + ".pck");

        try
        {
            packCount = in1.readUnsignedShort();

            packHashes = new int[packCount];
            compressedTiles = new byte[packCount][];

            for (int i = 0; i < packCount; i++)
            {
                packHashes[i] = in1.readInt();
                compressedTiles[i] = new byte[in1.readUnsignedShort()];
                in1.readUnsignedShort();
            }

            for (int i = 0; i < packCount; i++)
                in1.readFully(compressedTiles[i]);

            in1.close();
        }
        catch (Exception e)
        {
        }
    }

    public static Graphics activeGraphics;
    public static Graphics screenGraphics;

    public static int drawState;

    public int offsetX;
    public int offsetY;


    /**
     * Draws a frame from its 6-byte record: x offset, y offset, width, height, source x, source y.
     * trans carries Graphics anchor bits.
     */
    public static void drawSprite(int banks, int bodies, int x, int y, int anim, int trans)
    {
        if (clipEnabled)
            y += clipOffset;

        // anim & 7 picks a block of bodyCounts[banks] frames; a block past the end of the table
        // falls back to the base frame.
        int axis = anim & 7;

        if (((bodies + (bodyCounts[banks] * axis)) * 6) < levelTiles[banks].length)
            bodies += bodyCounts[banks] * axis;

        int baseOffset = bodies * 6;

        int xOffset = x + levelTiles[banks][baseOffset++];
        int yOffset = y + levelTiles[banks][baseOffset++];

        int wOffset;

        // Width 0 marks an empty frame.
        if ( (wOffset = levelTiles[banks][baseOffset++]) == 0 )
            return;

        int hOffset = levelTiles[banks][baseOffset++];

        int specialFrame = 0;     // no transform

        // The sign of width and height carries the flip flags; the magnitude is the size.
        if (wOffset < 0)
        {
            wOffset *= -1;
            specialFrame = 1;     // mirrored horizontally
        }

        if (hOffset < 0)
        {
            hOffset *= -1;
            specialFrame |= 2;      // flipped vertically
        }

        int srcX = levelTiles[banks][baseOffset++] + 128;
        int srcY = levelTiles[banks][baseOffset++] + 128;

        if ( (trans & 32) != 0 )        // bottom anchor
        {
            yOffset -= getFrameHeight(banks, bodies) - 1;
        }
        else if ( (trans & 2) != 0 )    // vertical center anchor
        {
            yOffset -= getFrameHeight(banks, bodies) / 2;
        }

        if ( (trans & 8) != 0 )         // right anchor
        {
            // In block 7 the frame height is used as width when right-anchoring.
            xOffset -= (axis != 7) ? getFrameWidth(banks, bodies) : getFrameHeight(banks, bodies);
        }
        else if ( (trans & 1) != 0 )    // horizontal center anchor
        {
            xOffset -= getFrameWidth(banks, bodies) / 2;
        }

        // With clipEnabled, y has already been shifted by clipOffset and x is shifted by clipX;
        // frames wholly outside the viewport are skipped.
        if (clipEnabled)
        {
            xOffset += clipX;

            if (xOffset >= ( clipX + clipW2 ) ||
                yOffset >= ( clipY + clipH2 ) ||
                (xOffset + wOffset) <= clipX ||
                (yOffset + hOffset) <= clipY)
                return;

            activeGraphics.setClip(clipX, clipY, clipW2, clipH2);
            activeGraphics.clipRect(xOffset, yOffset, wOffset, hOffset);
        }
        else if ( activeGraphics == screenGraphics )     // only cull off-screen frames when drawing to the screen
        {
            if ( xOffset >= 240 || yOffset >= 320 || xOffset + wOffset <= 0 || yOffset + hOffset <= 0 )
                return;

            activeGraphics.setClip(xOffset, yOffset, wOffset, hOffset);
        }
        else
            activeGraphics.setClip(xOffset, yOffset, wOffset, hOffset);

        // drawRegion transforms 2, 1 and 3 are the MIDP Sprite values mirror, mirror with 180
        // rotation (a vertical flip) and 180 rotation (both flips). Anchor 20 is TOP | LEFT.
        if (specialFrame == 0)
            activeGraphics.drawImage(spriteImages[banks], xOffset - srcX, yOffset - srcY, 20);
        else if (specialFrame == 1)
            activeGraphics.drawRegion(spriteImages[banks], srcX, srcY, wOffset, hOffset, 2, xOffset, yOffset, 20);
        else if (specialFrame == 2)
            activeGraphics.drawRegion(spriteImages[banks], srcX, srcY, wOffset, hOffset, 1, xOffset, yOffset, 20);
        else if (specialFrame == 3)
            activeGraphics.drawRegion(spriteImages[banks], srcX, srcY, wOffset, hOffset, 3, xOffset, yOffset, 20);

        activeGraphics.setClip(0, 0, 240, 320);
    }


    private static int healthLevel;

    /**
     * Matches by String.hashCode only, so names with equal hashes return the first entry. Returns
     * null when absent or when no pack is loaded.
     */
    private static byte[] findPackEntry(String fileName)
    {
        int hash_ = fileName.hashCode();

        for (int i = 0; i < packCount; ++i)
            if (packHashes[i] == hash_)
                return compressedTiles[i];

        return null;
    }

    /**
     * partIndexes holds width, height pairs; the frame wraps modulo bodyCounts, and a frame beyond
     * the pairs uses the first pair. A zero frame count throws ArithmeticException.
     */
    public static int getFrameWidth(int partsBank, int frame) 
    { 
        frame = frame % bodyCounts[partsBank];
        return (frame >= partIndexes[partsBank].length / 2) ? partIndexes[partsBank][0] : partIndexes[partsBank][frame * 2];
    }

    public static int getFrameHeight(int partsBank, int frame) 
    { 
        frame = frame % bodyCounts[partsBank];
        return (frame >= partIndexes[partsBank].length / 2) ? partIndexes[partsBank][1] : partIndexes[partsBank][frame * 2 + 1];
    }

    /**
     * frame data comes from the loaded pack, so without loadPack the table is null.
     */
    private static void loadSprite(int partsBank, String name, int numFrames, short[] sizes)
    {
        bodyCounts[partsBank] = numFrames;
        partIndexes[partsBank] = sizes;
        levelTiles[partsBank] = findPackEntry(name + ".dat");
        spriteImages[partsBank] = loadImage(name);
    }

    /**
     * bodyCounts is left as it was.
     */
    private static void unloadSprite(int partsBank)
    {
        partIndexes[partsBank] = null;
        levelTiles[partsBank] = null;
        spriteImages[partsBank] = null;
    }

    private static void setDrawColor(int strChar)
        { activeGraphics.setColor(strChar); }

}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;


/**
 * Canvas that runs the game on its own thread and listens to the music player. All game state is
 * static and shared by that thread.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean running;
    public static boolean isSoundOn;
    public static boolean fireHeld;
    public static boolean gameOverShown;
    public static boolean gameOver;
    public static int clipOffset;
    public static int lastKey = -1;
    public static boolean dirty;
    public static boolean needsRedraw;
    public static int itemCount;
    public static int[] scores;
    public static String[] labels = new String[]{"", "", "", "", "", ""};
    public static Random random;
    public static GameCanvas instance;
    public static byte[] saveData;
    public static String currentText;
    public static int aliasCursor;
    public static short[] levelData;
    public static byte[] tileMap;
    public static byte[] spriteData;
    public static byte[][] collisionMap;
    public static int[] markers = new int[2];
    public static int[] cameraPos = new int[2];
    public static int[] lastViewPos = new int[2];
    public static int difficulty4 = 2;
    public static short[] animTable;
    public static short[] headRows;
    public static short[] dimensions;
    public static short[] enemySprites;
    public static short[] rambachaSprites;
    public static int[] pendingPos = new int[2];
    public static int[] playerPos = new int[2];
    public static int[] cameraTarget = new int[2];
    public static int score;
    private static int animTick;
    private static int animPhase;
    private static int animTimer;
    private static int ammo;
    private static int playerState;
    private static int facing2;
    private static int direction;
    private static int checkpointTimer;
    private static byte[] keyMapA;
    private static byte[] keyMapB;
    private static int hitTimer;
    private static int invulnTimer;
    private static int frame;
    private static int frameIndex;
    private static int comboCount;
    private static short bobOffset;
    private static int facing;
    private static int aimMask;
    private static int[] bulletPos;
    private static byte[] bulletActive;
    private static byte[] bulletPower;
    public static int energy;
    private static int fireLevel;
    private static byte[] bulletAge;
    private static byte[] enemyFlags;
    private static byte[] colorTable;
    private static boolean fireHeld2;
    private static boolean fireHeld3;
    private static boolean facingLeft;
    private static int grabbedIndex;
    private static int bulletCount;
    public static int extraSpeed;
    private static int[] bossPos = new int[2];
    private static int[] bossHome = new int[2];
    private static int bossState;
    private static int menuIndex;
    private static int cursorX;
    private static int cursorY;
    private static int health;
    private static int activeEnemies;
    private static int hitCount;
    private static int[] bossPath;
    private static int patrolSpeed;
    private static int lastLevel;
    private static EnemySprite[] effects;
    private static boolean ending;
    private static int hurtTimer = 0;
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
    private static boolean hitPending = true;
    private static boolean actionPending = true;
    private static int currentZone = -1;
    private static int lastWeapon = -1;
    private static int actionKind = 1;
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
    private long lastTickMillis;
    public static int frameTicks;
    public static int dropCount;
    public static boolean duck;
    public static int levelIndex;
    public static int selectedItem;
    private static int difficulty2 = 1;
    public static String[] levelNames;
    public static int focusIndex;
    public static int menuSelection = -1;
    public static int currentMusic2;
    private static boolean followCamera;
    private static Image[] backdropImages;
    public static MainClass midlet;
    public static String currentLang;
    public static int chosenStage;
    public static int langCount;
    public static byte[] compressedData;
    public static int introDone = 1;
    public static String localeText;
    private static int cheatArmed;
    private static int nextScene;
    private static int levelFrames;
    private static HttpConnection httpConn;
    private static InputStream httpInput;
    private static DataOutputStream httpOutput;
    private static int networkRetries;
    private static int networkTimer;
    private static int healthLevel;
    public static int animTimer2;
    private static TextRenderer font;
    private static int fontHeight;
    private static int bgmId;
    private static int levelId;
    private static int menuFlag;
    private static int carouselState;
    private static int bossHealth;
    private static short carouselOffsetX;
    private static short bannerY;
    private static short carouselTargetX;
    private static Image[] carouselImages;
    private static Image[] enemyImages;
    private static Image[] itemImages;
    private static int drawMode;
    private static int drawFlag;
    private static short bossFrame;
    private static short blockFrame;
    private static short effectFrame;
    private static Image[] effectImages;
    private static Image backgroundImage2;
    private static int difficulty3;
    private static int fadeAlpha;
    private static int fadeStep;
    private static boolean facingLeft2;
    private static boolean hudDirty;
    private static int cutsceneTimer;
    private static int cutsceneIndex;
    private static int cutscenePhase;
    private static int cutsceneStep;
    private static short cutsceneFrame;
    public static int cellSize = 64;
    public static int hitX;
    public static int hitY;
    public static int visibleCount;
    public static int[] screenRect;
    private static String[] langCodes;
    private static int dialogIndex = 0;
    private static String[][] dialogLines;
    /**
     * Fixed queues of 8 key codes and actions filled from input and drained each frame by run.
     */
    public static int[] keyReleaseCodes = new int[8];
    public static int[] keyReleaseActions = new int[8];
    public static int mapWidth;
    public static int[] keyPressCodes = new int[8];
    public static int[] keyPressActions = new int[8];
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
    public static int[] exits = null;
    public static byte[] aliasBytes = null;
    public static short[] bonusScores = null;
    public static short[][] hitCounts = null;
    public static int lineCount;
    public static int bestTime;
    public static Graphics activeGraphics;
    public static Graphics screenGraphics;
    public static boolean canvasReady;
    public static int drawState = -1;
    public int offsetX;
    public int offsetY;
    public static int startupStep;
    public static boolean clipEnabled;
    private static int packCount;
    private static int[] packHashes;
    private static byte[][] compressedTiles;
    public static byte[] mapTiles;
    public static int attackX;
    public static int attackY;
    public static int attackCount;
    public static int attackTimer;
    public static byte[] sfxData;
    public static int cacheCols;
    public static int cacheRows;
    public static int cacheOffsetX;
    public static int cacheOffsetY;
    public static int[] blockX;
    public static int[] blockY;
    public static int scrollX;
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
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static boolean firstScroll = false;
    public static long frameStartTime;
    public static Player musicPlayer;
    public static String[] midiNames;
    public static int currentMusic = -1;
    public static int loopCount;
    public static byte[][] levelTiles;
    public static short[][] partIndexes;
    public static int[] bodyCounts;
    public static Image[] spriteImages;
    public static final byte[] animLengths = new byte[]{5, 3, 4, 4, 4, 5, 5, 4, 5, 4};
    public static final byte[] optionOffsetsB = new byte[]{3, 3, 3, 5};
    public static final byte[] flagTable = new byte[]{2, 0, 0, 0};

    public static final short[] hitHeights = new short[]{16, 32};
    public static final int[] defaultScores = new int[]{50000, 40000, 30000, 20000, 10000};
    public static final String[] defaultNames = new String[]{"HEROX", "GAMER", "EBOLA", "RUNNR", "JUMPR"};
    public static final short[] iconLayout = new short[]{64, 48};
    public static final short[] arrowSize = new short[]{24, 28};
    public static final int[] slotPositions = new int[]{10, 102, 88, 102, 166, 102, 49, 172, 127, 172};
    public static final byte[][] levelCodes = new byte[][]{
            new byte[]{50, 50, 56, 56, 49, 51, 49, 51, 55, 57, 53},
            new byte[]{49, 50, 51, 49, 50, 51, 55, 56, 57}};
    public static final byte[] frameDurations = new byte[]{2, 4, 6, 6, 6};
    public static final byte[] frameCounts = new byte[]{2, 3, 4, 5, 6};
    public static final byte[][] moveTable = new byte[][]{
            new byte[]{6, 6, 6},
            new byte[]{12, 2, 12}};
    public static final short[] ladderSpeeds = new short[]{16, 16};
    /**
     * Per-level tables indexed by levelIndex, one entry for each of the five levels.
     */
    public static final byte[] levelHeights = new byte[]{59, 60, 45, 64, 64};
    public static final short[] levelWidths = new short[]{62, 35, 41, 44, 37};
    public static final int[] rowCounts = new int[]{20, 12, 32, 24, 4};
    public static final int[] tileCols = new int[]{17, 44, 32, 42, 128};
    public static final byte[] objectSizes = new byte[]{0, 2, 4, 4, 6, 6, 6, 8, 8, 10, 12, 7, 16, 18, 19, 20, 21, 22, 30, 31};
    public static final byte[] dropTable = new byte[]{13, 14, 15, 18, 19, 20, 21};
    public static final short[] enemyRects = new short[]{
            40, 92, 40, 92,
            16, 62, 64, 116, 64, 116, 72, 96, 72, 96, 72, 96, 72, 96};
    public static final short[] bossRects = new short[]{
            52, 88, 52, 88, 52, 88, 52, 88, 68, 100, 68, 100};
    public static final short[] doorRects = new short[]{60, 106};
    public static final short[] markerRects = new short[]{
            24, 28, 26, 25, 38, 40, 26, 13,
            10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11,
            10, 11, 10, 11, 10, 11, 10, 11};
    public static final short[] buttonLayout = new short[]{40, 40};
    public static final byte[] directionTable = new byte[]{8, 5, 4, 6};
    public static byte[] commandTable = new byte[]{1, 19, 0, 4, 3, 19, 0, 4, 9, 19, 0, 4, 11, 17, 0, 4, 15, 19, 0, 3, 13, 15, 0, 3, 4, 15, 0, 4, 3, 3, 0, 4, 9, 3, 0, 3};
    public static final int[] palette = new int[]{0, 0xFFFFFF, 0x1188, 0xFF0000, 0x99AA00, 0x555555, 0x77FF, 0xFF00, 0x1188, 0x101010, 0xE0E0E0};

    static {
        System.gc();
    }

    public static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    // Zero counts as positive.
    public static int sign(int value) {
        if (value == 0) {
            return 1;
        }
        return abs(value) / value;
    }

    /**
     * rect is {left, top, right, bottom}, with all four edges inclusive.
     */
    private static boolean isInRect(int x1, int y1, int[] rect) {
        return x1 >= rect[0] && x1 <= rect[2] && y1 >= rect[1] && y1 <= rect[3];
    }

    /**
     * Returns -1 for no flags. Bit 8 counts 4, or bit 4 counts 2 when 8 is clear, and either low
     * bit adds 1. So 9 gives 5, 6 gives 3 and 12 gives 4.
     */
    private static byte flagCount(byte flags) {
        byte count = 0;
        if (flags == 0) {
            return -1;
        } else if ((flags & 8) == 8) {
            count = 4;
        } else if ((flags & 4) == 4) {
            count = 2;
        }
        if ((flags & 3) != 0) {
            ++count;
        }
        return count;
    }

    public GameCanvas(MainClass midlet) {
        GameCanvas.midlet = midlet;
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
        this.setFullScreenMode(true);
        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }
    
        new Thread(this).start();
    }

 

    public final void run() {
        instance = this;
        System.gc();
        font = new TextRenderer(readResource("/font.vfn"), 240, 320);
        fontHeight = font.getLineHeight();
        startupStep = 0;
        setScreen(0);
        // Seven steps must match the seven advanceProgress calls below.
        beginProgress(7);
        // getAppProperty returns null when the descriptor lacks this key.
        currentLang = ((MIDlet) midlet).getAppProperty("userid");
        advanceProgress();
        levelTiles = new byte[13][];
        partIndexes = new short[13][];
        bodyCounts = new int[13];
        spriteImages = new Image[13];
        highScoreValues = new int[5];
        highNames = new byte[5][5];
        lastTickMillis = System.currentTimeMillis();
        random = new Random();
        frameTicks = 0;
        animTimer2 = 0;
        menuStage = 0;
        advanceProgress();
        setMidiNames(new String[]{"/overture.mid", "/topgam_intro.mid", "/inicio.mid", "/gameover.mid", "/victoria.mid", "/malo.mid", "/overture_short.mid"});
        advanceProgress();
        loadPack("/files");
        advanceProgress();
        loadHighScore();
        advanceProgress();
        loadLanguages();
        checkLanguageFile();
        labels = loadStringArray(10, 6, 0);
        advanceProgress();
        changeScene(6);
        nextScene = 0;
        advanceProgress();
        saveState();
        // flagTable is final, but its elements are not, so this changes the first entry from 2 to
        // 3.
        if (cheatFlag != 0) {
            flagTable[0] = 3;
        }
        dirty = true;

        while (true) {
            lastTickMillis = System.currentTimeMillis();

            // Queued presses are applied before the update and releases after it. Both queues are
            // then emptied, and each holds up to 8 entries.
            for (int i = 0; i < keyCount; ++i) {
                handleKeyAction(keyPressCodes[i], keyPressActions[i]);
            }
            keyCount = 0;
            updateState2();
            for (int i = 0; i < mapWidth; ++i) {
                trackKeyHold(keyReleaseCodes[i], keyReleaseActions[i]);
            }
            mapWidth = 0;

            if (needsRedraw) {
                updateState();
            }

            runMainLoop();
            // Each frame targets 85 ms. A 30 ms frame sleeps 55 ms, and an overrun still sleeps 1
            // ms so other threads get time.
            int remaining = (int) (85L - (System.currentTimeMillis() - lastTickMillis));
            try {
                Thread.sleep(remaining < 1 ? 1L : (long) remaining);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * bound must be positive, otherwise % throws or gives a meaningless value.
     */
    public static int randomInt(int bound) {
        return abs(random.nextInt()) % bound;
    }

    /**
     * selectedItem 0 starts fresh and clears the kept exits. Otherwise the state is saved first,
     * and counters are reset only if animTick has reached 0. exits and bonusScores must already be
     * allocated.
     */
    private static void resetState() {
        stopMidi();
        if (selectedItem == 0) {
            animTick = 5;
            animPhase = 0;
            score = 0;
            exits[0] = -1;
            exits[1] = -1;
        } else {
            saveState();
            if (animTick == 0) {
                animTick = 5;
                score = 0;
                animPhase = 0;
                lastHealth = 5;
                bestScore = 0;
                bonusFlag = 0;
            }
        }

        enemyCount = 0;
        enemies = null;
        objectCount = 0;
        objectData = null;
        bonusScores[selectedItem]++;
    }

    
    private static void loadLevel() {
        // Block and map buffers are reloaded only when spriteData is null. Otherwise the existing
        // buffers are reused and only the tile map is re-read.
        if (spriteData == null) {
            // Each level's block record is 16 bytes per width unit. The skip offset below adds the
            // records of all earlier levels.
            spriteData = new byte[levelWidths[levelIndex] * 4 * 4];
            tileMap = new byte[rowCounts[levelIndex] * tileCols[levelIndex]];
            hitCounts[levelIndex][0]++;
            // selectedItem 0 clears the kept exits and restarts at spawn 1. A nonzero value keeps
            // them for this load and is then reset to 0.
            if (selectedItem == 0) {
                lastWeapon = -1;
                actionKind = 1;
                exits[1] = -1;
                exits[0] = -1;
            } else {
                selectedItem = 0;
            }

            int offset = 0;
            for (int i = 0; i < levelIndex; ++i) {
                offset += 16 * levelWidths[i];
            }

            try {
                InputStream blocks = null;
                while (blocks == null) {
                    blocks = openResource("/toki_bloques.bin");
                }
                blocks.skip(offset);
                blocks.read(spriteData);
                blocks.close();
            } catch (Exception ignored) {
            }

            loadSprite(0, new StringBuffer().append("/nivel").append(levelIndex).toString(), levelHeights[levelIndex], ladderSpeeds);
        }

        System.gc();
        if (partIndexes[5] == null) {
            loadSprite(5, "/enemigos", 32, enemySprites);
        }

        // Built from dimensions[50..63] and enemySprites[28..31], so both must already hold at
        // least those entries.
        rambachaSprites = new short[18];
        System.arraycopy(dimensions, 50, rambachaSprites, 0, 14);
        System.arraycopy(enemySprites, 28, rambachaSprites, 14, 4);
        if (partIndexes[4] == null) {
            loadSprite(4, "/rambacha", 9, rambachaSprites);
        }

        if (partIndexes[2] == null) {
            loadSprite(2, "/toki_cabezas", 14, headRows);
        }
        if (partIndexes[1] == null) {
            loadSprite(1, "/toki_cuerpos", 12, animTable);
        }
        if (partIndexes[8] == null) {
            loadSprite(8, "/marker", 14, markerRects);
        }

        int tileIndex = 0;
        for (int i = 0; i < levelIndex; ++i) {
            // Map file records are rows*cols bytes each, laid out level after level.
            tileIndex += tileCols[i] * rowCounts[i];
        }

        try {
            InputStream tiles = null;
            while (tiles == null) {
                tiles = openResource("/toki_mapas.bin");
            }
            tiles.skip(tileIndex);
            tiles.read(tileMap);
        } catch (Exception ignored) {
        }

        loadObjects();
        lastSecond = System.currentTimeMillis();
        elapsedTime = lastSecond;
        lastInputTime = lastSecond;
        dropCount = 0;
        bobOffset = 300;
        bossState = -1;
        // Round the spawn y down to the 16 px grid. 201 becomes 192.
        pendingPos[1] -= pendingPos[1] % 16;
        playerPos[0] = pendingPos[0];
        playerPos[1] = pendingPos[1];
        cameraTarget[0] = pendingPos[0];
        cameraTarget[1] = pendingPos[1];
        playerState = 0;
        direction = facing2;
        checkpointTimer = 0;
        frameIndex = 0;
        frame = 0;
        hitTimer = 0;
        invulnTimer = 0;
        comboCount = 0;
        aimMask = 0;
        // Two ints per bullet for six bullets, matching the 6-entry bullet arrays.
        bulletPos = new int[12];
        bulletActive = new byte[6];

        for (int i = 0; i < 6; ++i) {
            bulletActive[i] = 0;
        }

        bulletPower = new byte[6];
        energy = 0;
        fireLevel = 0;
        bulletAge = new byte[6];
        bulletCount = 0;
        fireHeld2 = true;
        fireHeld3 = true;
        facingLeft = true;
        grabbedIndex = 0;
        extraSpeed = 0;
        targetIndex = -1;
        dropCount = 0;
        duck = false;
        // The zone starts at lastWeapon, the same value that limited which enemy groups were
        // created.
        currentZone = lastWeapon;
        followCamera = true;

        for (int i = 0; i < markers.length; ++i) {
            lastViewPos[i] = markers[i];
            cameraPos[i] = markers[i];
        }

        hudDirty = true;
        musicOn = levelIndex;
        restoreState();
        saveHighScore();
        setViewport(0, 28, 240, 224);
        // The collision grid uses 16 px cells, four per 64 px map cell on each axis. Level 0 gives
        // 68 by 80, or 5440 bytes.
        byte[] tileBytes = new byte[rowCounts[levelIndex] * 4 * (tileCols[levelIndex] * 4)];
        int idx = 0;
        for (int y = 0; y < rowCounts[levelIndex] * 4; ++y) {
            for (int x = 0; x < tileCols[levelIndex] * 4; ++x) {
                tileBytes[idx++] = (byte) getTile(x * 16, y * 16);
            }
        }

        initMap(tileBytes, tileCols[levelIndex] * 4, rowCounts[levelIndex] * 4, spriteImages[0], levelTiles[0]);
        updateCamera();
        stopMidi();
        // actionKind 8 plays midiNames entry 5 instead of entry 0.
        if (actionKind != 8) {
            playMidi(0, 0);
        } else {
            playMidi(5, 0);
        }
        sleepMs(50);
        // Clear input queued during loading so it does not act on the new level.
        frameTicks = 0;
        keyCount = 0;
        mapWidth = 0;
        deferredCount = 0;
    }


    private static void loadObjects() {
        int[] rawWords = null;

        try {
            DataInputStream stream = null;
            while (stream == null) {
                stream = openResource("/toki_elementos.bin");
            }
            DataInputStream data = new DataInputStream(stream);

            for (int i = 0; i < levelIndex; ++i) {
                // Each level block starts with a short holding twice its word count. Skip that
                // many 4-byte words per earlier level. A header of 20 skips 40 bytes.
                data.skip((data.readShort() >> 1) * 4);
            }

            // An empty or unreadable file leaves rawWords null, and the loop below then throws.
            rawWords = new int[data.readShort() >> 1];
            for (int i = 0; i < rawWords.length; ++i) {
                rawWords[i] = data.readInt();
            }

            data.close();
        } catch (Exception ignored) {
        }

        // Each object takes three shorts (x, y, packed type), so this holds 200 objects. The
        // enemies array holds 100. Neither is bounds-checked here.
        objectData = new short[600];
        objectCount = 0;
        enemies = new EnemySprite[100];
        enemyCount = 0;

        byte groupSize = 0;
        byte groupIndex = 0;
        byte groupId = 0;
        byte spawnCount = 0;
        byte[] flagBits = new byte[6];
        boolean inPreamble = true;

        for (int i = 0; i < rawWords.length; ++i) {
            // Each word packs kind (bits 26-31), group size (29-31), cell offsets, six flags and the tile index.
            int kind = (rawWords[i] & 0xFC000000) >> 26 & 0x3F;
            int cellX = (rawWords[i] & 0x001F0000) >> 16 & 0x1F;
            int totalX = cellX * 2;
            int cellY = (rawWords[i] & 0x03E00000) >> 21 & 0x1F;
            int totalY = cellY * 2;
            int cellIndex = rawWords[i] & 0x03FF;

            for (int j = 0; j < flagBits.length; ++j) {
                // Shift binds looser than addition, so this reads bit 10+j of the word.
                // flagBits[0] is bit 10 and flagBits[5] is bit 15.
                flagBits[j] = (byte) ((rawWords[i] & 0xFC00) >> 10 + j & 1);
            }

            // The cell index is a row-major index into the level's tile map, with 64 px per cell,
            // and the packed offsets count in 2 px steps. Example: tileCols 17, index 20, cellX 5
            // gives column 3, so x = 3*64 + 10 = 202.
            short baseX = (short) (cellIndex % tileCols[levelIndex] * 64 + totalX);
            short baseY = (short) (cellIndex / tileCols[levelIndex] * 64 + totalY);
            int[] offset = objectOffset(kind);
            short posX = (short) (baseX + offset[0]);
            short posY = (short) (baseY + offset[1]);

            if (inPreamble) {
                // Words whose top three bits are zero (kind below 8) are standalone objects. The
                // first word with any of them set opens a group of enemy words.
                if ((rawWords[i] & 0xE0000000) == 0) {
                    if (kind == 2) {
                        addObject((byte) (3 + (flagBits[1] << 1) + flagBits[0]), false, posX, posY);
                    } else if (kind != 0 && kind != 3 && kind != 4) {
                        if (kind == 1 || kind == 5) {
                            objectData[3 * objectCount] = posX;
                            objectData[3 * objectCount + 1] = posY;
                            // Type packs (kind+1) into bits 3 and up, plus flag 0. Kind 1 with
                            // flag 0 set gives 17.
                            objectData[3 * objectCount + 2] = (short) ((kind + 1 << 3) + flagBits[0]);
                            ++objectCount;
                        }
                    } else {
                        // Kinds 0, 3 and 4 are numbered spawn points, counted from 1. The one
                        // whose number equals actionKind places the player. Earlier ones are
                        // dropped, and later ones are kept as objects with their number in the
                        // high byte.
                        ++spawnCount;
                        if (spawnCount == actionKind) {
                            pendingPos[0] = posX;
                            // The extra pixel is lost again when loadLevel rounds the y down to a
                            // multiple of 16.
                            pendingPos[1] = posY + 1;
                            // Flag 0 picks difficulty4 of 2 or 4 and facing2 of 2 or 1.
                            difficulty4 = 2 << flagBits[0];
                            facing2 = (byte) (2 - flagBits[0]);
                            markers[0] = exits[0];
                            markers[1] = exits[1];
                            // An exit of -1 means no camera position was kept. The camera is then
                            // placed left of and above the spawn and clamped to the map.
                            if (markers[0] == -1) {
                                // Clamp x to [0, (cols*4 - 15)*16] so a 15-cell, 240 px view stays
                                // inside. Spawn x 500 with difficulty4 2 gives 496 - 32 = 464.
                                // With 4 it moves a further 192 left.
                                markers[0] = Math.max(0, Math.min((tileCols[levelIndex] * 4 - 15) * 16, pendingPos[0] / 16 * 16 - 32 - (difficulty4 >> 2) * 12 * 16));
                                // Same clamp for y with a 14-cell, 224 px view. The spawn row is
                                // rounded down to 64 px before moving 160 px up.
                                markers[1] = Math.max(0, Math.min((rowCounts[levelIndex] * 4 - 14) * 16, pendingPos[1] / 64 * 64 - 160));
                            }
                        } else if (spawnCount > actionKind) {
                            objectData[3 * objectCount] = posX;
                            objectData[3 * objectCount + 1] = posY;
                            objectData[3 * objectCount + 2] = (short) ((spawnCount << 8) + (kind + 1 << 3) + flagBits[0]);
                            ++objectCount;
                        }
                    }
                } else {
                    inPreamble = false;
                    // Group size is 1 to 7 here, since at least one top bit is set. The group
                    // header object stores bits 27-28 of kind, with the group number in the high
                    // byte.
                    groupSize = (byte) ((rawWords[i] & 0xE0000000) >> 29 & 7);
                    groupIndex = 0;
                    objectData[3 * objectCount] = posX;
                    objectData[3 * objectCount + 1] = posY;
                    objectData[3 * objectCount + 2] = (short) (((kind & 6) >> 1) + (groupId << 8));
                    ++objectCount;
                    // groupId is bumped on the header, so groupId - 1 below is the index of the
                    // group being read.
                    ++groupId;
                }
            } else {
                // Enemies in groups numbered up to lastWeapon are not created, but kinds above 12
                // always are.
                if (groupId - 1 > lastWeapon || kind > 12) {
                    short[] points = new short[2];
                    // Shift x left by half the frame width and y down by half the frame height of
                    // this kind's frame in sprite set 5.
                    points[0] = (short) (posX - getFrameWidth(5, objectSizes[kind]) / 2);
                    points[1] = (short) (posY + getFrameHeight(5, objectSizes[kind]) / 2);
                    enemies[enemyCount] = new EnemySprite((byte) (kind & 63), points, flagBits, (byte) (groupId - 1));
                    ++enemyCount;
                }
                ++groupIndex;
                // After groupSize member words, parsing returns to standalone objects.
                inPreamble = groupIndex == groupSize;
            }
        }

    }

    /**
     * Extra downward offset per kind: 0, 13, 14 and 15 get 2, 12 gets 1, 16 gets 3, and every
     * other kind gets none.
     */
    private static int[] objectOffset(int kind) {
        int[] offsets;
        (offsets = new int[2])[0] = 0;
        offsets[1] = 0;
        if (kind != 0 && kind != 14 && kind != 13) {
            if (kind == 12) {
                offsets[1] += 1;
            } else if (kind == 16) {
                offsets[1] += 3;
            } else if (kind == 15) {
                offsets[1] += 2;
            }
        } else {
            offsets[1] += 2;
        }

        return offsets;
    }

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
      updateIntroPages(); return;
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
        updatePromoPages(); return;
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
        waitFrame(3100);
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
    movePlayer();
    updateBullets();
    updatePlayer();

    if (bossState == -1) {
      chooseTarget();
      checkObjectCollisions();
      hitPending = (actionPending = true);
      updateObjects();
      checkTriggers();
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
    tiles[0] = collisionMap[levelIndex][(getTile(playerPos[0], playerPos[1]) & 0x3F)];
    tiles[1] = collisionMap[levelIndex][(getTile(playerPos[0] + 16, playerPos[1]) & 0x3F)];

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
    tiles[0] = collisionMap[levelIndex][(getTile(playerPos[0], playerPos[1] + 16) & 0x3F)];
    tiles[1] = collisionMap[levelIndex][(getTile(playerPos[0] + 16, playerPos[1] + 16) & 0x3F)];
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
      probes[p] = collisionMap[levelIndex][(getTile(playerPos[0] + 16 * (p / 3), playerPos[1] - 1 - 16 * (p % 3)) & 0x3F)];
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

    // Each trigger takes three shorts: x, y and flags (kind in bits 3..7, group in the high byte).
    private static void checkTriggers() {
        if (playerState == 6) {
            return;
        }
        int index = 0;
        while (index < objectCount) {
            byte kind = (byte) ((objectData[3 * index + 2] & 0xf8) >> 3 & 0x1f);
            byte group = (byte) (objectData[3 * index + 2] >> 8 & 0xff);
            // activator: wakes every object of its group once the player crosses it
            if (kind == 0 && hitPending && group > currentZone) {
                // Low two bits: axis/2 picks the coordinate (0 and 1 x, 2 and 3 y). An even value
                // fires when that coordinate increases past the trigger, an odd one when it
                // decreases past it. For example, 3 fires on moving up across the trigger's y.
                byte axis = (byte) (objectData[3 * index + 2] & 3);
                // The flag is cleared before the test, so only the first activator with a group
                // above currentZone is tested per call. Groups therefore fire in increasing order.
                hitPending = false;
                int hit;
                if (axis % 2 == 0) {
                    hit = playerPos[axis / 2] > objectData[3 * index + axis / 2] && cameraTarget[axis / 2] <= objectData[3 * index + axis / 2] ? 1 : 0;
                } else {
                    hit = playerPos[axis / 2] <= objectData[3 * index + axis / 2] && cameraTarget[axis / 2] > objectData[3 * index + axis / 2] ? 1 : 0;
                }
                if (hit != 0) {
                    for (int n = 0; n < enemyCount; n++) {
                        if (enemies[n] != null && enemies[n].variant == group) {
                            enemies[n].resetTimer();
                        }
                    }
                    currentZone = group;
                    // There is no index step here. With hitPending now false, the same
                    // trigger falls through to the generic branch and is stepped over on the next
                    // pass.
                    continue;
                }
                index++;
                continue;
            }
            // pickup
            if (kind == 3) {
                int[] bounds = getPlayerBounds();
                int hit;
                if ((hit = objectData[3 * index] >= bounds[0] && objectData[3 * index] <= bounds[2] && objectData[3 * index + 1] >= bounds[1]
                        && objectData[3 * index + 1] <= bounds[3] ? 1 : 0) != 0) {
                    byte item;
                    if ((item = (byte) (objectData[3 * index + 2] & 7)) == 5) {
                        comboCount = 20;
                    }
                    if (item <= 2) {
                        // Items 0 and 1 give 500 points, item 2 gives 1000 and a gem. Every 20
                        // gems turn into an extra life and the count restarts.
                        score += 500 * (item / 2 + 1);
                        if (item == 2) {
                            animPhase++;
                        }
                        if (animPhase == 20) {
                            animPhase = 0;
                            animTick++;
                        }
                    } else if (item <= 4) {
                        fireLevel = 10;
                        // Items 3 and 4 give weapon 1 or 2 with timer 10. Item 7 has no effect but
                        // is still removed.
                        energy = (byte) (item - 2);
                    } else if (item == 6) {
                        animTick++;
                    }
                    // Removal shifts later triples down one slot. The loop continues without
                    // advancing, so the trigger moved into this slot is tested next.
                    for (int n = index; n < objectCount - 1; n++) {
                        objectData[3 * n] = objectData[3 * (n + 1)];
                        objectData[3 * n + 1] = objectData[3 * (n + 1) + 1];
                        objectData[3 * n + 2] = objectData[3 * (n + 1) + 2];
                    }
                    objectCount--;
                    continue;
                }
                index++;
                continue;
            }
            // horizontal scroll lock
            if (kind == 1 && actionPending) {
                actionPending = false;
                int hit;
                if ((objectData[3 * index + 2] & 1) % 2 == 0) {
                    // Scroll locks fire only within 224 pixels of the trigger's y.
                    hit = playerPos[0] > objectData[3 * index] && cameraTarget[0] <= objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1 : 0;
                } else {
                    hit = playerPos[0] <= objectData[3 * index] && cameraTarget[0] > objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1 : 0;
                }
                if (hit != 0) {
                    lastWeapon = currentZone;
                    actionKind = (byte) ((objectData[3 * index + 2] & 0xff00) >> 8);
                    restoreState();
                    // Bit 0 picks the side: 0 gives difficulty4 2 and facing2 2, 1 gives 4
                    // and 1. Only one scroll trigger is tested per call because the flag is
                    // cleared first.
                    difficulty4 = 2 << (objectData[3 * index + 2] & 1);
                    pendingPos[0] = objectData[3 * index];
                    pendingPos[1] = objectData[3 * index + 1];
                    facing2 = (byte) (2 - (objectData[3 * index + 2] & 1));
                    exits[0] = cameraPos[0];
                    exits[1] = cameraPos[1];
                    if (actionKind == 8) {
                        playMidi(5, 0);
                    }
                    for (int n = index; n < objectCount - 1; n++) {
                        objectData[3 * n] = objectData[3 * (n + 1)];
                        objectData[3 * n + 1] = objectData[3 * (n + 1) + 1];
                        objectData[3 * n + 2] = objectData[3 * (n + 1) + 2];
                    }
                    objectCount--;
                    continue;
                }
                index++;
                continue;
            }
            // Kinds 4 and 5 go on to the vertical lock below only while scroll triggers are being
            // checked. Otherwise they are stepped over here like any other unhandled kind.
            if (kind != 4 && kind != 5 || !actionPending) {
                // direction hint
                if (kind == 2) {
                    byte side;
                    int hit;
                    if ((side = (byte) ((objectData[3 * index + 2] & 1) % 2)) == 1) {
                        hit = playerPos[0] >= objectData[3 * index] && cameraTarget[0] <= objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1
                                : 0;
                    } else {
                        hit = playerPos[0] <= objectData[3 * index] && cameraTarget[0] >= objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1
                                : 0;
                    }
                    if (hit != 0) {
                        // The hint trigger stays in the list and fires on every crossing, with
                        // inclusive comparisons. Side 1 gives hint 1, side 0 gives hint 2.
                        facing = (byte) (2 - side);
                    }
                    index++;
                    continue;
                }
                // boss arena entrance
                if (kind == 6) {
                    int hit;
                    if ((objectData[3 * index + 2] & 1) % 2 == 0) {
                        hit = playerPos[0] > objectData[3 * index] && cameraTarget[0] <= objectData[3 * index] && playerPos[1] <= objectData[3 * index + 1] && bossState == -1 ? 1
                                : 0;
                    } else {
                        hit = playerPos[0] <= objectData[3 * index] && cameraTarget[0] > objectData[3 * index] && playerPos[1] <= objectData[3 * index + 1] && bossState == -1 ? 1
                                : 0;
                    }
                    // This needs bossState -1, so a running fight blocks re-entry. The trigger is
                    // not removed, and the retest after continue fails because bossState is now 0.
                    if (hit != 0) {
                        unloadSprite(5);
                        // The enemy sheet is freed and a collection requested before the shot
                        // array is allocated; loadLevel loads the sheet again.
                        System.gc();
                        bossState = 0;
                        menuIndex = 10;
                        hitCount = 0;
                        bossPos[0] = bossHome[0] = cameraPos[0] + 192;
                        bossPos[1] = bossHome[1] = cameraPos[1] + 128;
                        // Health is 10 plus 5 per level counted from 1: level 0 gives 15, level 2
                        // gives 25. The byte cast keeps the value positive up to level 22.
                        health = cursorY = (byte) (10 + (levelIndex + 1) * 5);
                        activeEnemies = 0;
                        effects = new EnemySprite[6];
                        continue;
                    }
                    index++;
                    continue;
                }
                index++;
                continue;
            }
            // vertical scroll lock
            actionPending = false;
            int hit;
            if (kind == 4) {
                // Kind 4 fires when moving up past the trigger's y, kind 5 when moving down,
                // within 240 pixels horizontally.
                hit = playerPos[1] < objectData[3 * index + 1] && cameraTarget[1] >= objectData[3 * index + 1] && abs(playerPos[0] - objectData[3 * index]) <= 240 ? 1 : 0;
            } else {
                hit = playerPos[1] > objectData[3 * index + 1] && cameraTarget[1] <= objectData[3 * index + 1] && abs(playerPos[0] - objectData[3 * index]) <= 240 ? 1 : 0;
            }
            if (hit != 0) {
                lastWeapon = currentZone;
                actionKind = (byte) ((objectData[3 * index + 2] & 0xff00) >> 8);
                restoreState();
                difficulty4 = 2 << (objectData[3 * index + 2] & 1);
                pendingPos[0] = objectData[3 * index];
                pendingPos[1] = objectData[3 * index + 1];
                // difficulty4 is 2 or 4 from bit 0, so facing2 is 2 or 1, as for horizontal
                // locks.
                facing2 = (byte) (4 / difficulty4);
                exits[0] = cameraPos[0];
                exits[1] = cameraPos[1];
                for (int n = index; n < objectCount - 1; n++) {
                    objectData[3 * n] = objectData[3 * (n + 1)];
                    objectData[3 * n + 1] = objectData[3 * (n + 1) + 1];
                    objectData[3 * n + 2] = objectData[3 * (n + 1) + 2];
                }
                objectCount--;
                continue;
            }
            index++;
        }
    }

    private static void updateCamera() {
        if (followCamera) {
            scrollX = cameraPos[0];
            scrollY = cameraPos[1];
        }
        // This is saved before the death check, so during death the camera stays put with the
        // previous position equal to the current one.
        lastViewPos[0] = cameraPos[0];
        lastViewPos[1] = cameraPos[1];
        if (playerState == 6) {
            return;
        }
        if (difficulty4 == 2) {
            cellSize = 56;
        } else if (difficulty4 == 4) {
            cellSize = clipW - 48 - 8;
        }
        // Keeps the player's x 16 pixels right of the lock offset: 56 for lock 2, clipW - 56
        // for lock 4.
        int targetX = playerPos[0] + 16 - cellSize;
        int targetY;
        // stop the view at solid blocks in the scroll direction
        if ((targetY = playerPos[1] - (clipH - 64)) < scrollY) {
            if (hitsTile(targetX, targetY, clipW, scrollY - targetY, 1, -1, 192)) {
                // hitY is read as a block index (row * columns + column). A negative value
                // holds the view still.
                if (hitY < 0) {
                    targetY = scrollY;
                } else {
                    // Stops with the view top just below the blocking row. For example, index 25
                    // with 10 columns is row 2, giving a top of 192.
                    targetY = (hitY / tileCols[levelIndex] + 1) * 64;
                }
            }
        } else if (targetY > scrollY && hitsTile(scrollX, scrollY + clipH, clipW, targetY - scrollY, 1, 1, 192)) {
            if (hitY < 0) {
                targetY = scrollY;
            } else {
                // Stops with the view bottom at the top of the blocking row.
                targetY = hitY / tileCols[levelIndex] * 64 - clipH;
            }
        }
        if (targetX < scrollX) {
            if (hitsTile(targetX, targetY, scrollX - targetX, clipH, -1, 1, 128)) {
                if (hitX < 0) {
                    targetX = scrollX;
                } else {
                    // Stops with the view's left edge just right of the blocking column.
                    targetX = (hitX + 1) % tileCols[levelIndex] * 64;
                }
            }
        } else if (targetX > scrollX && hitsTile(scrollX + 240, scrollY, targetX - scrollX, clipH, 1, 1, 64)) {
            if (hitX < 0) {
                targetX = scrollX;
            } else {
                // Stops with the view's right edge, 240 pixels from its left, at the blocking
                // column's left edge.
                targetX = hitX % tileCols[levelIndex] * 64 - 240;
            }
        }
        scrollMap(targetX, targetY);
        cameraPos[0] = scrollX;
        cameraPos[1] = scrollY;
    }

    // Blocks are 64x64 pixels made of 4x4 tiles of 16 pixels.
    public static int getTile(int x, int y) {
        int max = Math.max(0, x);
        int max1 = Math.max(0, y);
        // Negative coordinates clamp to 0 and larger ones wrap around the level size. The block id
        // is the low 6 bits, so there are at most 64 blocks of 16 tile bytes each. Example: x 100,
        // y 70 gives block column 1, row 1, tile row 0, tile column 2.
        int column = max / 64 % tileCols[levelIndex];
        int rowOffset = max1 / 64 % rowCounts[levelIndex] * tileCols[levelIndex];
        int tileRow = max1 % 64 / 16 * 4;
        int tileColumn = max % 64 / 16;
        byte tile;
        return tile = spriteData[(tileMap[rowOffset + column] & 0x3f) * 4 * 4 + tileRow + tileColumn];
    }

    private static void movePlayer() {
        cameraTarget[0] = playerPos[0];
        cameraTarget[1] = playerPos[1];
        if (playerState == 5) {
            // level clear: count the bonus into the score
            if (bobOffset > 0) {
                // Pays at most 10 bonus points per tick at 10 score each. For example, a bonus of
                // 25 pays 100, 100, then 50 over three ticks.
                byte step = (byte) Math.min(10, bobOffset);
                bobOffset -= step;
                score += 10 * step;
            }
            return;
        }
        if (playerState == 6) {
            // The death fall ends once the player is more than 320 pixels below the camera top.
            // Lives never drop below 0, and the death is counted per level and section.
            if (playerPos[1] - cameraPos[1] > 320) {
                animTick = (byte) Math.max(0, animTick - difficulty2);
                hitCounts[levelIndex][actionKind]++;
                enemies = null;
                objectData = null;
                setScreen(1);
                stopMidi();
                loadLevel();
                return;
            }
            playerPos[1] = Math.max(0, playerPos[1] - animTimer);
            // Velocity is clamped at -16, so falling never exceeds 16 pixels per tick.
            animTimer = (byte) Math.max(-16, animTimer - ammo);
            return;
        }
        if (playerState == 2) {
            playerPos[0] += extraSpeed;
            playerPos[1] = Math.max(0, Math.min(rowCounts[levelIndex] * 64, playerPos[1] - animTimer));
            animTimer = (byte) Math.max(-16, animTimer - ammo);
            duck = false;
            if (dropCount == 1) {
                playerPos[0] = Math.max(0, playerPos[0] - 4);
            } else if (dropCount == 2) {
                playerPos[0] = Math.min(tileCols[levelIndex] * 64 - getFrameWidth(1, 0), playerPos[0] + 4);
            }
            // In the air, input only turns the player and is not cleared, unlike on the ground.
            if (checkpointTimer != 0) {
                direction = checkpointTimer;
                return;
            }
        } else {
            if (playerState == 0 || playerState == 1) {
                if (hitTimer > 0) {
                    hitTimer = 0;
                }
                if (checkpointTimer == 0) {
                    hitTimer = 0;
                    invulnTimer = 0;
                } else if (checkpointTimer == 1) {
                    if (invulnTimer == 0) {
                        invulnTimer = -1;
                    }
                    playerPos[0] = Math.max(0, playerPos[0] - moveTable[playerState][hitTimer + 2]);
                } else if (checkpointTimer == 2) {
                    if (invulnTimer == 0) {
                        invulnTimer = -1;
                    }
                    // X is clamped between 0 and the level width minus the width of frame 0.
                    playerPos[0] = Math.min(tileCols[levelIndex] * 64 - getFrameWidth(1, 0), playerPos[0] + moveTable[playerState][hitTimer + 2]);
                }
                if (checkpointTimer != 0) {
                    direction = checkpointTimer;
                }
                // Input is consumed each tick, so a held direction must be set again for the next
                // tick.
                checkpointTimer = 0;
                return;
            }
            if (playerState == 4 || playerState == 3) {
                if (checkpointTimer == 0) {
                    hitTimer = 0;
                    invulnTimer = 0;
                } else if (checkpointTimer == 4) {
                    // Climbing moves 12 pixels per tick, direction 4 up and 3 down, clamped to the
                    // level.
                    playerPos[1] = Math.max(0, playerPos[1] - 12);
                    if (invulnTimer == 0) {
                        invulnTimer = 1;
                    }
                } else if (checkpointTimer == 3) {
                    playerPos[1] = Math.min(rowCounts[levelIndex] * 64, playerPos[1] + 12);
                    if (invulnTimer == 0) {
                        invulnTimer = 1;
                    }
                }
                if (checkpointTimer != 0) {
                    direction = checkpointTimer;
                }
                checkpointTimer = 0;
            }
        }
    }

    private static void checkObjectCollisions() {
        if (playerState == 6) {
            return;
        }
        for (int n = 0; n < visibleCount; n++) {
            int id = screenRect[n];
            if (enemies[id] != null) {
                byte contact;
                if ((contact = collideObject(id)) == 0) {
                    if (grabbedIndex == id) {
                        grabbedIndex = 0;
                        facingLeft = true;
                    }
                } else if (enemies[id].type < 12) {
                    // Stomping from the air, or touching with a shield up, damages the enemy and
                    // bounces the player. Either way one of the 20 shield charges is spent when
                    // available. A weak-point contact (16) with a shield costs only a charge,
                    // since collideObject already destroyed the point.
                    if (playerState == 2 && (contact & 4) == 4 || contact != 16 && comboCount > 0) {
                        comboCount = (byte) Math.max(0, comboCount - 1);
                        enemies[id].health--;
                        animTimer = 20;
                    } else if (contact == 16 && comboCount > 0) {
                        comboCount = (byte) Math.max(0, comboCount - 1);
                    } else if (contact != 0) {
                        // Every death starts with animTimer 10 and ammo 4. movePlayer then
                        // plays the fall.
                        playerState = 6;
                        animTimer = 10;
                        ammo = 4;
                    }
                } else if (enemies[id].type == 12) {
                    // Type 12 kills on any contact while alive, and afterwards only through a weak
                    // point.
                    if (contact != 0 && enemies[id].health > 0 || contact == 16 && enemies[id].health <= 0) {
                        playerState = 6;
                        animTimer = 10;
                        ammo = 4;
                    }
                } else if (enemies[id].type == 17 && enemies[id].charge == 0 || enemies[id].type == 18
                        || enemies[id].type == 19 && comboCount == 0) {
                    if (contact != 0) {
                        playerState = 6;
                        animTimer = 10;
                        ammo = 4;
                    }
                } else if (enemies[id].type > 15 && targetIndex != id) {
                    // rope: grab or let go when reaching its middle
                    if (enemies[id].type == 16) {
                        dropCount = 0;
                        int ropeCenter = enemies[id].position[0] + getFrameWidth(5, objectSizes[16]) / 2;
                        int playerCenter = playerPos[0] + getFrameWidth(1, frame) / 2;
                        int grab;
                        // A grab needs no other rope held, rope state 0, and the player's centre
                        // past the rope's centre: right of it for direction 0, left of it for
                        // direction 1.
                        if ((grab = grabbedIndex != 0 && grabbedIndex != id || (enemies[id].direction != 0 || playerCenter <= ropeCenter) && (enemies[id].direction != 1 || playerCenter >= ropeCenter)
                                ? 0 : 1) != 0 && enemies[id].timer == 0) {
                            grabbedIndex = (byte) id;
                            // Each grab toggles the hold. The first sets the rope state to 1, the
                            // next launches the player with animTimer 48.
                            facingLeft = !facingLeft;
                            if (!facingLeft) {
                                enemies[id].timer = 1;
                            } else {
                                playerState = 2;
                                animTimer = 48;
                                ammo = 4;
                            }
                        } else if (grab == 0) {
                            grabbedIndex = 0;
                            facingLeft = true;
                        }
                    }
                } else {
                    // platform: stand on it and move along with it
                    if ((contact & 4) == 4 || targetIndex == id) {
                        int step = 4;
                        if (enemies[id].type == 15) {
                            step = 16;
                        }
                        if (!duck) {
                            playerState = 0;
                        } else {
                            playerState = 1;
                        }
                        animTimer = 0;
                        ammo = 0;
                        playerPos[1] = enemies[id].position[1] - getFrameHeight(5, objectSizes[enemies[id].type]);
                        // Type 15 centres the player on itself until extraSpeed is set. From then
                        // on it pushes at 16 pixels per tick.
                        if (enemies[id].type == 15 && extraSpeed == 0) {
                            playerPos[0] = enemies[id].position[0] + (getFrameWidth(5, objectSizes[15]) >> 1) - (getFrameWidth(1, frame) >> 1);
                        }
                        // Horizontal platforms carry the player 4 pixels per tick (16 for type
                        // 15), but only while targetIndex is not -1.
                        if (enemies[id].isAtWaypoint() == 0 && targetIndex != -1) {
                            playerPos[0] += step * enemies[id].getDirectionToTarget();
                        }
                        targetIndex = (byte) id;
                        if (enemies[id].type == 15) {
                            extraSpeed = 16;
                            dropCount = 0;
                        }
                    }
                    enemies[id].charge = 1;
                }
            }
        }
    }

    // Checks contact with the boss and sets the aim flags towards it.
    private static void checkBoss() {
        aimMask = 0;
        if (playerState != 6 && playerState != 5 && bossState != 0 && bossState != 2) {
            int[] bounds = getPlayerBounds();
            int touching = 0;
            int[] bossBounds;
            (bossBounds = new int[4])[0] = bossPos[0];
            // The boss position is its bottom-left corner. Frame 3 of set 4 gives the box size.
            bossBounds[1] = bossPos[1] - getFrameHeight(4, 3);
            bossBounds[2] = bossPos[0] + getFrameWidth(4, 3);
            bossBounds[3] = bossPos[1];
            for (int corner = 0; corner < bounds.length; corner++) {
                // corner%2 picks the left or right edge, corner/2 the top or bottom. touching
                // latches at 1 once any player corner lies in the boss box.
                touching = touching == 0 && !isInRect(bounds[corner % 2 << 1], bounds[(corner / 2 << 1) + 1], bossBounds) ? 0 : 1;
            }
            if (touching != 0) {
                playerState = 6;
                animTimer = 10;
                ammo = 4;
                return;
            }
            int playerX = playerPos[0] + (getFrameWidth(1, frame) >> 1);
            int playerY = playerPos[1] - (getFrameHeight(1, frame) >> 1);
            int dx = bossPos[0] + (getFrameWidth(3, 28) >> 1) - playerX;
            int dy;
            // A horizontal flag is set when |dy| <= 2|dx|, a vertical one when |dx| <= 2|dy|, so a
            // target near a diagonal sets both. Flags are 1 left, 2 right, 8 up, 4 down. Vertical
            // aim is off in the air.
            if (abs(dy = bossPos[1] - (getFrameHeight(3, 28) >> 1) - playerY) <= abs(dx) << 1) {
                if (dx <= 0) {
                    aimMask |= 1;
                } else if (dx >= 0) {
                    aimMask |= 2;
                }
            }
            if (abs(dx) <= abs(dy) << 1 && playerState != 2) {
                if (dy <= 0) {
                    aimMask |= 8;
                } else {
                    aimMask |= 4;
                }
            }
            // Horizontal aim behind the player clears all aiming.
            if ((aimMask & 1) == 1 && direction == 2 || (aimMask & 2) == 2 && direction == 1) {
                aimMask = 0;
            }
            return;
        }
    }

    // Drops off-screen boss shots, checks contact and aims at the nearest one ahead.
    private static void checkBossShots() {
        if (playerState != 6 && playerState != 5 && health > 0) {
            int nearest = -1;
            // Squared-distance limit: only shots within about 328 pixels are aimed at.
            int nearestDistance = 107776;
            int playerX = playerPos[0] + (getFrameWidth(1, frame) >> 1);
            int playerY = playerPos[1] - (getFrameHeight(1, frame) >> 1);
            for (int n = 0; n < effects.length; n++) {
                // Shots more than 320 pixels below the camera top, or above it, are dropped and
                // uncounted.
                if (effects[n] != null && (effects[n].position[1] - cameraPos[1] > 320 || effects[n].position[1] - cameraPos[1] < 0)) {
                    activeEnemies--;
                    effects[n] = null;
                }
                if (effects[n] != null && effects[n].health > 0) {
                    byte contact = getEdgeMask(n);
                    if (playerState == 2 && (contact & 4) == 4) {
                        effects[n].health = (byte) Math.max(0, effects[n].health - 1);
                        animTimer = 20;
                    } else if (contact != 0) {
                        playerState = 6;
                        animTimer = 10;
                        ammo = 4;
                    }
                    int distance;
                    // Only shots on the side the player faces are candidates.
                    if ((direction == 2 && effects[n].getCenterX() >= playerX || direction == 1 && effects[n].getCenterX() <= playerX) && (distance = (effects[n].getCenterX() - playerX)
                            * (effects[n].getCenterX() - playerX) + (effects[n].getCenterY() - playerY) * (effects[n].getCenterY() - playerY)) < nearestDistance) {
                        nearest = n;
                        nearestDistance = distance;
                    }
                }
            }
            if (nearest != -1) {
                int dx = effects[nearest].getCenterX() - playerX;
                int dy;
                if (abs(dy = effects[nearest].getCenterY() - playerY) <= abs(dx) << 1) {
                    if (dx <= 0) {
                        aimMask |= 1;
                    } else {
                        aimMask |= 2;
                    }
                }
                if (abs(dx) <= abs(dy) << 1 && playerState != 2) {
                    if (dy <= 0) {
                        aimMask |= 8;
                    } else {
                        aimMask |= 4;
                    }
                }
                // Aiming straight down alone is dropped.
                if (aimMask == 4) {
                    aimMask = 0;
                }
            }
            return;
        }
    }

    // Returns 16 for a hit weak point, 4 when standing on the object, else a bit per touching side.
    private static byte collideObject(int id) {
        if (enemies[id] != null && enemies[id].timer >= 0) {
            int[] box = enemies[id].getBounds();
            int[] player = getPlayerBounds();
            // A second copy is needed because this one is clipped to the intersection, while
            // player keeps the original edges for the comparison below.
            int[] overlap = getPlayerBounds();
            byte sides = 0;
            if (enemies[id].type <= 12 && enemies[id].partPositions != null) {
                for (int n = 0; n < enemies[id].partPositions.length; n += 2) {
                    // Weak points are tested before the health check, so a dead enemy can still be
                    // hit through a living point. Each point fires once and is then destroyed.
                    if (isInRect(enemies[id].partPositions[n], enemies[id].partPositions[n + 1], player) && enemies[id].partStates[n >> 1] != 0) {
                        enemies[id].removePart(n >> 1);
                        return 16;
                    }
                }
            }
            // Enemies with no health left collide only through their weak points.
            if (enemies[id].type <= 12 && enemies[id].health <= 0) {
                return 0;
            }
            // While the player stands on this platform only horizontal overlap counts, so the
            // player stays attached even when the boxes stop touching vertically.
            if (targetIndex == id && player[0] <= box[2] && player[2] >= box[0]) {
                return 4;
            }
            if (box[0] <= player[2] && box[1] <= player[3] && box[2] >= player[0] && box[3] >= player[1]) {
                for (int n = 0; n < overlap.length / 2; n++) {
                    if (box[n] > overlap[n]) {
                        overlap[n] = box[n];
                    }
                    if (box[2 + n] < overlap[2 + n]) {
                        overlap[2 + n] = box[2 + n];
                    }
                }
                for (int n = 0; n < overlap.length; n++) {
                    if (player[n] == overlap[n]) {
                        // Sets a bit for each player edge the object box does not clip: 2 left, 1
                        // top, 8 right, 4 bottom. A player wholly inside the box gives 15. Callers
                        // test bit 4 for landing or stomping.
                        sides += 1 << 2 * (n / 2) + (1 + n) % 2;
                    }
                }
                return sides;
            }
            return 0;
        }
        return 0;
    }

    private static void chooseTarget() {
        int m;
        int targetX = playerPos[0] + (getFrameWidth(1, frame) >> 1);
        int targetY = playerPos[1] - (getFrameHeight(1, frame) >> 1);
        // Drops the locked target once the player is below its feet, above twice its height, or
        // farther from its centre horizontally than its half width.
        if (targetIndex != -1 && (playerPos[1] > enemies[targetIndex].position[1] || playerPos[1] < enemies[targetIndex].position[1] - (enemySprites[(int) (objectSizes[(int) enemies[targetIndex].type] << 1) + 1] << 1) || abs(targetX - enemies[targetIndex].getCenterX()) > abs(enemies[targetIndex].getCenterX() - enemies[targetIndex].position[0]))) {
            targetIndex = -1;
        }
        // Squared-distance limit, about 328 units.
        int minDist = 107776;
        byte stepIdx = -1;
        // The search window is 720 by 672, centred on the middle of the clip area. Enemies holding
        // a drop are always included.
        int viewportX = scrollX + clipW / 2 - 360;
        int viewportY = scrollY + clipH / 2 - 336;
        int viewportX2 = viewportX + 720;
        int viewportY2 = viewportY + 672;
        visibleCount = 0;
        screenRect = new int[enemyCount];
        for (byte i = 0; i < enemyCount; i = (byte)(i + 1)) {
            if (enemies[i] == null) continue;
            if (enemies[i].charge == 0 && (enemies[i].position[0] < viewportX || enemies[i].position[0] > viewportX2 || enemies[i].position[1] < viewportY || enemies[i].position[1] > viewportY2)) continue;
            // screenRect lists this tick's window entries for drawEnemies. An entry may be nulled
            // below after being listed, which drawEnemies skips.
            screenRect[visibleCount++] = i;
            enemies[i].update();
            // A candidate must be type 12 or lower, alive, have a zero timer, and sit on the
            // facing side (direction 2 right, 1 left). In state 4 any side counts. The nearest by
            // squared distance wins.
            if ((enemies[i].type <= 12) && enemies[i].health > 0 && enemies[i].timer == 0 && (direction == 2 && enemies[i].getCenterX() >= targetX || direction == 1 && enemies[i].getCenterX() <= targetX || playerState == 4) && (m = (enemies[i].getCenterX() - targetX) * (enemies[i].getCenterX() - targetX) + (enemies[i].getCenterY() - targetY) * (enemies[i].getCenterY() - targetY)) < minDist) {
                stepIdx = i;
                minDist = m;
            }
            // Dead enemies below type 12 are removed once more than 320 below the camera. Type 12
            // goes as soon as it is dead and holds no drop.
            if (enemies[i].type < 12 && enemies[i].health <= 0 && enemies[i].position[1] - cameraPos[1] > 320) {
                enemies[i] = null;
                continue;
            }
            if (enemies[i].type != 12 || enemies[i].health > 0 || enemies[i].charge != 0) continue;
            enemies[i] = null;
        }
        aimMask = 0;
        if (stepIdx != -1) {
            int dx = enemies[stepIdx].getCenterX() - targetX;
            int dy;
            // Bits: 1 left, 2 right, 8 up, 4 down. Both axes are set when neither offset exceeds
            // twice the other. Example: dx 10, dy -15 gives 2|8 = 10.
            if (abs(dy = enemies[stepIdx].getCenterY() - targetY) <= abs(dx) << 1) {
                if (dx <= 0) {
                    aimMask |= 1;
                } else {
                    aimMask |= 2;
                }
            }
            // In state 2 with no locked target, the vertical bit is not set.
            if (abs(dx) <= abs(dy) << 1 && !(playerState == 2 && targetIndex == -1)) {
                if (dy <= 0) {
                    aimMask |= 8;
                } else {
                    aimMask |= 4;
                }
            }
            // Aiming straight down is only kept in state 4 or on floor type 3.
            if (aimMask == 4 && playerState != 4 && getFloorType() != 3) {
                aimMask = 0;
            }
            // If chooseStep gives -1, there is no aim and fireBullet does nothing.
            if (chooseStep((byte)aimMask, targetX, targetY, stepIdx) == -1) {
                aimMask = 0;
            }
        }
    }

    private static void updateObjects() {
        int i;
        for (i = 0; i < objectCount; i = (int)(i + 1)) {
            // Flag layout per object: bits 0-2 type (index into dropTable), bits 3-7 kind, bits
            // 8-11 blink counter, bits 12-14 fade frame, bit 15 falling. Only kind 3 is processed
            // here.
            if ((objectData[i * 3 + 2] >> 3 & 0x1F) != 3) continue;
            int type = objectData[i * 3 + 2] >> 15 & 1;
            int animFrame = objectData[i * 3 + 2] >> 12 & 7;
            if (type == 1) {
                byte terrainBelowLeft = collisionMap[levelIndex][getTile(objectData[i * 3] - 8, objectData[i * 3 + 1] + 8) & 0x3F];
                byte terrainBelowRight = collisionMap[levelIndex][getTile(objectData[i * 3] + 8, objectData[i * 3 + 1] + 8) & 0x3F];
                // Lands when the right probe is not type 2 and at least one probe is outside types
                // 0 and 2. Otherwise it falls 8 units this tick.
                if ((terrainBelowLeft != 0 && terrainBelowLeft != 2 || terrainBelowRight != 0) && terrainBelowRight != 2) {
                    // Snaps to the tile row, then lifts by half the object's height. Example: y
                    // 100 gives (108/16)*16 = 96, minus half the height.
                    objectData[i * 3 + 1] = (short)((objectData[i * 3 + 1] + 8) / 16 * 16 - (dimensions[dropTable[objectData[i * 3 + 2] & 7] * 2 + 1] >> 1));
                } else {
                    objectData[i * 3 + 1] = (short)(objectData[i * 3 + 1] + 8);
                }
                // The fade frame only advances while debugMode is set.
                if (debugMode) {
                    ++animFrame;
                }
            }
            // Frame 7 removes the entry by shifting later entries down, which keeps their order.
            if (animFrame == 7) {
                for (int h = i; h < objectCount - 1; h = (int)(h + 1)) {
                    objectData[h * 3] = objectData[(h + 1) * 3];
                    objectData[h * 3 + 1] = objectData[(h + 1) * 3 + 1];
                    objectData[h * 3 + 2] = objectData[(h + 1) * 3 + 2];
                }
                objectCount = (int)(objectCount - 1);
                // The next entry now sits at i.
                i--;
                continue;
            }

            // Clears bits 12-14 and writes the frame back. The short cast keeps bit 15.
            objectData[i * 3 + 2] = (short)(objectData[i * 3 + 2] & 0xFFFF8FFF | animFrame << 12);
        }
    }

    private static void moveBossAlongPath() {
        if (hitCount == 0) {
            // While hitCount is 0 the boss hovers around its home. A table value of 8192 becomes
            // an offset of 8, since *16>>14 scales by 1/1024. The y index moves twice as fast,
            // wrapping at 40.
            bossPos[0] = bossHome[0] + (levelData[40 - menuIndex] * 16 >> 14);
            bossPos[1] = bossHome[1] + (levelData[(40 - menuIndex) * 2 % 40] * 16 >> 14);
            return;
        }
        int moving = 0;
        int dx = 0;
        int dy = 0;
        // Each axis steps by patrolSpeed and snaps once within one step. Only when both axes
        // arrive does the target advance, wrapping over bossPath.length/2 points.
        if (abs(dx = bossPath[lastLevel << 1] - bossPos[0]) > patrolSpeed) {
            bossPos[0] = bossPos[0] + patrolSpeed * sign(dx);
            moving = 1;
        } else {
            bossPos[0] = bossPath[lastLevel << 1];
        }
        if (abs(dy = bossPath[(lastLevel << 1) + 1] - bossPos[1]) > patrolSpeed) {
            bossPos[1] = bossPos[1] + patrolSpeed * sign(dy);
            moving = 1;
        } else {
            bossPos[1] = bossPath[(lastLevel << 1) + 1];
        }
        if (moving == 0) {
            lastLevel = (byte)((lastLevel + 1) % (bossPath.length >> 1));
        }
    }

    private static void resetBoss() {
        if (levelIndex >= 2) {
            int rightX = playerPos[0] + animTable[frame << 1];
            do {
                // Re-rolls x until the boss width, dimensions[56], straddles neither the player's
                // left edge nor right edge.
                bossPos[0] = bossHome[0] = randomInt(192) + cameraPos[0];
            } while (bossPos[0] + dimensions[56] >= playerPos[0] && bossPos[0] <= playerPos[0] || bossPos[0] + dimensions[56] >= rightX && bossPos[0] <= rightX);
            bossPos[1] = bossHome[1] = 64 + randomInt(32) + cameraPos[1];
        } else {
            bossPos[0] = bossHome[0] = cameraPos[0] + 192;
            bossPos[1] = bossHome[1] = cameraPos[1] + 128;
        }
        byte type = (byte)randomInt(100);
        hitCount = 0;
        // Only even rolls on levels 1, 3 and 4 patrol a path, selected by hitCount 1. All other
        // cases hover.
        if (type % 2 == 0) {
            if (levelIndex == 1) {
                hitCount = 1;
                bossPath = new int[8];
                bossPath[0] = bossPath[6] = cameraPos[0] + 192;
                bossPath[2] = bossPath[4] = cameraPos[0] + 128;
                bossPath[1] = bossPath[3] = cameraPos[1] + 64;
                bossPath[5] = bossPath[7] = cameraPos[1] + 128;
                lastLevel = (byte)randomInt(4);
                bossPos[0] = bossPath[lastLevel << 1];
                bossPos[1] = bossPath[(lastLevel << 1) + 1];
                // Starts on a random waypoint and heads to the next one.
                lastLevel = (byte)((lastLevel + 1) % 4);
                patrolSpeed = 2;
                return;
            }
            if (levelIndex == 3) {
                hitCount = 1;
                bossPath = new int[6];
                bossPath[0] = cameraPos[0] + 192;
                bossPath[2] = cameraPos[0] + 64;
                bossPath[4] = cameraPos[0] + 128;
                bossPath[1] = bossPath[3] = cameraPos[1] + 64 + 32;
                bossPath[5] = cameraPos[1] + 128;
                lastLevel = (byte)randomInt(3);
                bossPos[0] = bossPath[lastLevel << 1];
                bossPos[1] = bossPath[(lastLevel << 1) + 1];
                lastLevel = (byte)((lastLevel + 1) % 3);
                patrolSpeed = 2;
                return;
            }
            if (levelIndex == 4) {
                hitCount = 1;
                bossPath = new int[4];
                bossPath[0] = cameraPos[0] + 192;
                bossPath[2] = cameraPos[0] + 64;
                bossPath[1] = bossPath[3] = cameraPos[1] + 128;
                // Level 4 starts on point 0 heading for point 1, at speed 16.
                lastLevel = (byte)1;
                bossPos[0] = bossPath[0];
                bossPos[1] = bossPath[1];
                patrolSpeed = 16;
            }
        }
    }

    // bit mask of the view edges that the given effect's bounds touch
    private static byte getEdgeMask(int idx) {
        if (effects[idx] == null || effects[idx].health <= 0) {
            return 0;
        }
        int[] bounds = effects[idx].getBounds();
        int[] view = getPlayerBounds();
        int[] clamped = getPlayerBounds();
        byte mask = 0;
        if (bounds[0] > view[2] || bounds[1] > view[3] || bounds[2] < view[0] || bounds[3] < view[1]) {
            return mask;
        }
        // Shrinks the view copy to the overlap with the effect. A coordinate stays equal to the
        // view's only where the effect reaches or passes that edge.
        for (int j = 0; j < clamped.length / 2; j = (int)(j + 1)) {
            if (bounds[j] > clamped[j]) {
                clamped[j] = bounds[j];
            }
            if (bounds[2 + j] < clamped[2 + j]) {
                clamped[2 + j] = bounds[2 + j];
            }
        }
        for (int j = 0; j < clamped.length; j = (int)(j + 1)) {
            if (view[j] != clamped[j]) continue;
            // Bit index is 2*(j/2)+(1+j)%2. Left edge gives 2, top 1, right 8, bottom 4. An effect
            // crossing only the left edge yields 2.
            mask = (byte)(mask + (1 << (2 * (j / 2) + (1 + j) % 2)));
        }
        return mask;
    }

    private static void updateBoss() {
        if (bossState == -1) {
            return;
        }
        // State 4 falls with speed growing by one per tick.
        if (bossState == 4) {
            bossPos[1] += patrolSpeed;
            patrolSpeed++;
            return;
        }
        checkBoss();
        checkBossShots();
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].update();
            }
        }
        // State 0 counts 10 ticks of appearing, then moves for 40 ticks in state 1.
        if (bossState == 0) {
            menuIndex--;
            if (menuIndex == 0) {
                ending = false;
                menuIndex = 40;
                bossState = 1;
            }
            return;
        }
        if (bossState == 2) {
            menuIndex--;
            // Health is snapshotted while vanishing, so the 5-point damage threshold counts only
            // hits within one appearance.
            cursorY = health;
            if (menuIndex == 0) {
                menuIndex = 10;
                bossState = 0;
                resetBoss();
            }
            return;
        }
        if (bossState == 1) {
            moveBossAlongPath();
            menuIndex--;
            // At tick 20 the boss starts its first volley. When the count ends or 5 damage lands,
            // it fires a final one.
            if (menuIndex == 20) {
                cursorX = frameDurations[levelIndex];
                bossState = 3;
            } else if (health <= 0) {
                playMidi(3, 1);
                markFrameTime();
                bossState = 4;
                playerState = 5;
                patrolSpeed = 4;
            } else if (menuIndex == 0 || health <= cursorY - 5) {
                bossState = 3;
                cursorX = frameDurations[levelIndex];
                menuIndex = 0;
            }
        }
        if (bossState == 3) {
            cursorX--;
            // Spawns a shot on every even timer value, into the first free effect slot. With no
            // free slot the shot is skipped.
            if (cursorX % 2 == 0) {
                int freeSlot = 0;
                short[] shotPos = new short[2];
                shotPos[0] = (short)(bossPos[0] + 6);
                shotPos[1] = (short)(bossPos[1] - getFrameHeight(4, 3) + 17);
                while (freeSlot < effects.length && effects[freeSlot] != null) {
                    ++freeSlot;
                }
                if (freeSlot < effects.length) {
                    activeEnemies++;
                    effects[freeSlot] = new EnemySprite((byte)11, shotPos, null, (byte)0);
                    effects[freeSlot].size = 4;
                }
            }
            if (cursorX == 0 || activeEnemies == frameCounts[levelIndex] || ending) {
                // ending stays set until state 0 ends, so a second volley in the same cycle
                // ends after its first tick.
                ending = true;
                cursorX = frameDurations[levelIndex];
                if (menuIndex == 0) {
                    menuIndex = 10;
                    bossState = 2;
                } else {
                    bossState = 1;
                }
            }
            if (health <= 0) {
                menuIndex = 10;
                bossState = 2;
            }
        }
    }

    private static void drawPlayer() {
        if (animTick <= 0) return;
        int mirrorX = direction == 1 ? 1 : 0;
        int mirrorGun = direction == 1 ? 1 : 0;
        // hitTimer swings by invulnTimer, which flips sign to bounce the body frame.
        hitTimer = (int)(hitTimer + invulnTimer);
        if (playerState == 0 || playerState == 1) {
            byte baseFrame = playerState == 0 ? (byte)2 : 6;
            if (hitTimer != -1) {
                invulnTimer = (byte)(-invulnTimer);
            }
            frame = (byte)(hitTimer + baseFrame);
        } else if (playerState == 2) {
            frame = 3;
            invulnTimer = (byte)0;
            hitTimer = (byte)0;
        } else if (playerState == 4) {
            if (hitTimer != 0) {
                invulnTimer = (byte)(-invulnTimer);
            }
            frame = (byte)(7 + abs(hitTimer));
            mirrorX = (hitTimer == 0 && invulnTimer < 0) ? 1 : 0;
        } else if (playerState == 3) {
            frame = (byte)9;
            invulnTimer = 0;
            hitTimer = 0;
        } else if (playerState == 5) {
            frame = (byte)10;
            mirrorX = 0;
            invulnTimer = 0;
            hitTimer = 0;
        } else if (playerState == 6) {
            frame = (byte)11;
            invulnTimer = (byte)0;
            hitTimer = (byte)0;
        }
        if (playerState == 4) {
            frameIndex = 1;
            mirrorGun = facing == 1 ? 1 : 0;
        } else {
            frameIndex = 0;
        }
        if (flagCount((byte)aimMask) != -1) {
            frameIndex = (int)(1 + flagCount((byte)aimMask));
        } else if (!fireHeld2) {
            frameIndex = (byte)(1 + flagCount((byte)(1 << direction - 1)));
        }
        // Adds 7 to switch to the second gun frame set, solid above combo 4 and blinking every 100
        // ms below it.
        if (comboCount > 4 || comboCount > 0 && elapsedTime % 200L < 100L) {
            frameIndex = (byte)(frameIndex + 7);
        }
        short drawX = (short)(playerPos[0] - cameraPos[0]);
        short drawY = (short)(playerPos[1] - cameraPos[1]);
        drawSprite(1, frame, drawX, drawY, mirrorX == 0 ? 0 : 1, 36);
        drawY = (short)(drawY - getFrameHeight(1, frame));
        // Gun offsets are stored 14 per body frame, only for body frames up to 8. Mirroring
        // measures from the right edge.
        if (frame <= 8) {
            short gunX;
            if (mirrorGun != 0) {
                gunX = (short)(drawX - keyMapA[14 * frame + frameIndex] + getFrameWidth(1, frame) - getFrameWidth(2, frameIndex));
            } else {
                gunX = (short)(drawX + keyMapA[14 * frame + frameIndex]);
            }
            short gunY = (short)(drawY + keyMapB[14 * frame + frameIndex]);
            drawSprite(2, frameIndex, gunX, gunY, mirrorGun == 0 ? 0 : 1, 20);
        }
        for (int i = 0; i < 6; i = (int)(i + 1)) {
            // Powered bullets blink while fireLevel is below 2.
            if (bulletActive[i] == 0 || bulletPower[i] != 0 && fireLevel < 2 && elapsedTime % 200L < 100L) continue;
            drawSprite(3, (int)(bulletPower[i] * 2 + bulletAge[i]), (int)(bulletPos[i * 2] - cameraPos[0]), (int)(bulletPos[i * 2 + 1] - cameraPos[1]), 0, 3);
        }
    }

    private static void drawEnemies() {
        for (int i = 0; i < visibleCount; i = (int)(i + 1)) {
            if (enemies[screenRect[i]] == null) continue;
            enemies[screenRect[i]].draw();
        }
    }

    private static void drawObjects() {
        int i;
        int frame = 0;
        for (i = 0; i < objectCount; i = (int)(i + 1)) {
            if ((objectData[i * 3 + 2] & 0xF8) >> 3 != 3) continue;
            int drawX = objectData[i * 3] - cameraPos[0];
            int drawY = objectData[i * 3 + 1] - cameraPos[1];
            if (drawX < 0 || drawY < 0 || drawX >= 240 || drawY >= 224) continue;
            int objType = objectData[i * 3 + 2] & 7;
            int specialFlag = objectData[i * 3 + 2] >> 8 & 0xF;
            if (objType != 2) {
                frame = 0;
            } else if (specialFlag % 4 > 1) {
                frame = 1;
            } else if (specialFlag / 4 == 1) {
                frame = 2;
            } else {
                frame = 0;
            }
            int blink = objectData[i * 3 + 2] >> 15 & 1;
            int animFrame = objectData[i * 3 + 2] >> 12 & 7;
            // Falling objects blink once their fade frame passes 3.
            if (blink == 0 || animFrame <= 3 || animFrame > 3 && elapsedTime % 200L < 100L) {
                drawSprite(3, dropTable[objType] + frame, drawX, drawY, 0, 3);
            }
            if (objType != 2) continue;
            specialFlag = (specialFlag + 1) % 8;
            objectData[i * 3 + 2] = (short)(objectData[i * 3 + 2] & 0xF0FF | specialFlag << 8);
        }
    }

    private static void drawScene() {
        int i;
        short barLeft = 80;
        short barY = 10;
        drawSprite(4, 4, barLeft, barY, 0, 20);
        // Health 23 draws 3 pips on the upper row and 2 on the lower.
        for (i = 0; i < health % 10; i = (int)(i + 1)) {
            drawSprite(4, 5, (int)(barLeft + 17 + i * 8), (int)(barY - 5), 0, 20);
        }
        for (i = 0; i < health / 10; i = (int)(i + 1)) {
            drawSprite(4, 6, (int)(barLeft + 17 + i * 8), (int)(barY + 3), 0, 20);
        }
        short bossDrawX = (short)(bossPos[0] - cameraPos[0]);
        short bossDrawY = (short)(bossPos[1] - cameraPos[1]);
        int bossAlpha = 0;
        if (bossState == 4) {
            bossAlpha = 2;
        }
        // The boss blinks every 100 ms while appearing or vanishing.
        if (bossDrawX >= -64 && bossDrawX <= 240 && bossDrawY >= -64 && bossDrawY < 320 && (bossState != 0 && bossState != 2 || System.currentTimeMillis() / 100L % 2L != 0L)) {
            drawSprite(4, 3, bossDrawX, bossDrawY, bossAlpha, 36);
        }
        if (bossState == 3 || bossState == 1 && System.currentTimeMillis() / 500L % 2L != 0L) {
            short feetX = (short)(bossDrawX + 12);
            short feetY = (short)(bossDrawY - getFrameHeight(4, 3) + 4);
            int faceFrame = 1;
            int faceFlipped = 0;
            if (bossState == 3) {
                faceFrame = 2;
            } else if (bossState == 0 && menuIndex > 5 || bossState == 2 && menuIndex < 5) {
                faceFrame = 0;
            }
            if (playerPos[0] < bossPos[0]) {
                faceFlipped = 1;
            }
            drawSprite(4, faceFrame, feetX, feetY, faceFlipped, 20);
        }
        for (i = 0; i < effects.length; i = (int)(i + 1)) {
            if (effects[i] == null || bossState == 4) continue;
            effects[i].draw();
        }
    }

    public static void addObject(byte frame, boolean anim, short x, short y) {
        // objectData needs room for objectCount+1 entries.
        objectData[objectCount * 3] = x;
        objectData[objectCount * 3 + 1] = y;
        // object kind 3 stored in bits 3-7
        objectData[objectCount * 3 + 2] = (short)24;
        if (frame == 1) {
            short[] arrn = objectData;
            int n = objectCount * 3 + 2;
            // Frame 1 picks type 0 or 1 from the clock parity. Other frames are stored as given,
            // so they must fit in 3 bits.
            arrn[n] = (short)(arrn[n] | System.currentTimeMillis() % 2L);
        } else if (frame == 2) {
            short[] arrn = objectData;
            int n = objectCount * 3 + 2;
            arrn[n] = (short)(arrn[n] | 2);
        } else {
            short[] arrn = objectData;
            int n = objectCount * 3 + 2;
            arrn[n] = (short)(arrn[n] | frame);
        }
        if (anim) {
            objectData[objectCount * 3 + 2] = (short)(objectData[objectCount * 3 + 2] | 0x8000);
        }
        objectCount = (int)(objectCount + 1);
    }

    private static void fireBullet() {
        if (!fireHeld2) return;
        if (bulletCount >= 6) return;
        if (aimMask == 0) return;
        if (playerState == 3) return;
        // Auto-fire continues only at energy 2. Otherwise the button must be pressed again.
        fireHeld2 = (energy == 2);
        bulletCount++;
        int freeBullet = 0;
        while (freeBullet < 6 && bulletActive[freeBullet] != 0) {
            ++freeBullet;
        }
        if (freeBullet >= 6) return;
        bulletPower[freeBullet] = (byte)energy;
        bulletActive[freeBullet] = (byte)aimMask;
        bulletAge[freeBullet] = 0;
        // Offset index: horizontal 0, down 1, down-diagonal 2, up 3, up-diagonal 4. A combo adds
        // 5.
        byte stepIdx = -1;
        if ((aimMask & 8) == 8) {
            stepIdx = 3;
        }
        if ((aimMask & 4) == 4) {
            stepIdx = 1;
        }
        if ((aimMask & 1) == 1 || (aimMask & 2) == 2) {
            ++stepIdx;
        }
        if (comboCount > 0) {
            stepIdx = (byte)(stepIdx + 5);
        }
        short bulletX = enemyFlags[stepIdx];
        short bulletY = (short)((short)colorTable[stepIdx] - getFrameHeight(1, frame));
        // Body frames above 8 have no gun offsets, so frame 7's are used.
        if (frame > 8) {
            frame = 7;
        }
        int handDirection = direction;
        if (playerState == 4 || playerState == 3) {
            handDirection = (byte)facing;
        }
        bulletY = (short)(bulletY + keyMapB[14 * frame + frameIndex]);
        if ((bulletActive[freeBullet] & 1) == 1) {
            bulletPos[freeBullet * 2] = playerPos[0] - bulletX - keyMapA[14 * frame + frameIndex] + getFrameWidth(1, frame);
        } else if (bulletActive[freeBullet] == 8 || bulletActive[freeBullet] == 4) {
            if (handDirection == 1) {
                bulletPos[freeBullet * 2] = playerPos[0] - bulletX - keyMapA[14 * frame + frameIndex] + getFrameWidth(1, frame);
            } else {
                bulletPos[freeBullet * 2] = playerPos[0] + bulletX + keyMapA[14 * frame + frameIndex];
            }
        } else {
            bulletPos[freeBullet * 2] = playerPos[0] + bulletX + keyMapA[14 * frame + frameIndex];
        }
        bulletPos[freeBullet * 2 + 1] = playerPos[1] + bulletY;
    }

    private static void updateBullets() {
        int i;
        for (i = 0; i < 6; i = (int)(i + 1)) {
            if (bulletActive[i] == 0) continue;
            if ((bulletActive[i] & 1) == 1) {
                // Bullets move 16 per tick, with extraSpeed added on the horizontal only.
                bulletPos[i * 2] -= 16 + extraSpeed;
            } else if ((bulletActive[i] & 2) == 2) {
                bulletPos[i * 2] += 16 + extraSpeed;
            }
            if ((bulletActive[i] & 4) == 4) {
                bulletPos[i * 2 + 1] += 16;
            } else if ((bulletActive[i] & 8) == 8) {
                bulletPos[i * 2 + 1] -= 16;
            }
            int bullet1 = i;
            bulletAge[bullet1] = (byte)(bulletAge[bullet1] + 1);
            // Power 2 bullets age to 3 and expire. The others alternate between frames 0 and 1.
            if (bulletPower[i] != 2) {
                bulletAge[i] = (byte)(bulletAge[i] % 2);
            }
            byte t = collisionMap[levelIndex][getTile(bulletPos[i * 2], bulletPos[i * 2 + 1]) & 0x3F];
            int n = i;
            if (t == 1 || bulletAge[n] == 3) {
                bulletActive[n] = (byte)0;
                bulletCount--;
            }
            if (bulletActive[i] != 0 && (bulletPos[i * 2] - cameraPos[0] < 0 || bulletPos[i * 2] - cameraPos[0] > 240 || bulletPos[i * 2 + 1] - cameraPos[1] < 0 || bulletPos[i * 2 + 1] - cameraPos[1] > 320)) {
                bulletActive[i] = (byte)0;
                bulletCount--;
            }
            if (bossState == -1) {
                int j = 0;
                while (j < enemyCount) {
                    if (bulletActive[i] != 0 && enemies[j] != null && enemies[j].timer == 0 && isInRect((int)bulletPos[i * 2], (int)bulletPos[i * 2 + 1], enemies[j].getBounds())) {
                        // Damage is 1 << power, so 1, 2 or 4.
                        enemies[j].health = (byte)Math.max(0, (int)(enemies[j].health - (1 << bulletPower[i])));
                        bulletActive[i] = (byte)0;
                        bulletCount--;
                    }
                    ++j;
                }
                continue;
            }
            if (bossState == 4) continue;
            int[] pos = new int[]{bossPos[0], bossPos[1] - getFrameHeight(4, 3), bossPos[0] + getFrameWidth(4, 3), bossPos[1]};
            // The boss only takes hits while moving or shooting.
            if (bulletActive[i] != 0 && isInRect((int)bulletPos[i * 2], (int)bulletPos[i * 2 + 1], pos) && (bossState == 1 || bossState == 3)) {
                health = (byte)Math.max(0, health - (1 << bulletPower[i]));
                bulletActive[i] = (byte)0;
                bulletCount--;
            }
            for (int j = 0; j < effects.length; j = (int)(j + 1)) {
                if (bulletActive[i] == 0 || effects[j] == null || !isInRect((int)bulletPos[i * 2], (int)bulletPos[i * 2 + 1], effects[j].getBounds())) continue;
                effects[j].health = (byte)Math.max(0, effects[j].health - (1 << bulletPower[i]));
                bulletActive[i] = (byte)0;
                bulletCount--;
            }
        }
    }
    // Steps from (x, y) along the direction mask in 16 pixel tiles while on screen:
    // -1 when a solid tile lies no farther away than the enemy, else the enemy index.
    private static byte chooseStep(byte dirMask, int x, int y, byte enemyIndex)
    {
        if(dirMask == 0)
            return -1;
        int startX = x;
        int startY = y;
        int dx = enemies[enemyIndex].getCenterX() - x;
        int dy = enemies[enemyIndex].getCenterY() - y;
        int enemyDist = dx * dx + dy * dy;
        do
        {
            // Left (bit 1) wins over right (bit 2), and down (bit 4) wins over up (bit 8), so a
            // mask holding both bits of a pair moves only one way.
            if((dirMask & 1) == 1)
                x -= 16;
            else
            if((dirMask & 2) == 2)
                x += 16;
            if((dirMask & 4) == 4)
                y += 16;
            else
            if((dirMask & 8) == 8)
                y -= 16;
            // Only collision value 1 blocks the view; the tile index is masked to 0..63 because
            // each level row of collisionMap holds 64 entries.
            if(collisionMap[levelIndex][getTile(x, y) & 0x3f] == 1)
            {
                // Both distances stay squared, so no square root is needed. For example, an enemy
                // at dx 30, dy 40 gives 2500, and a wall two steps left gives 32 * 32 = 1024,
                // which is not greater, so the result is -1.
                int wallDist = (x - startX) * (x - startX) + (y - startY) * (y - startY);
                return wallDist > enemyDist ? enemyIndex : -1;
            }
        } while(x - cameraPos[0] >= 0 && x - cameraPos[0] <= 240 && y - cameraPos[1] >= 0 && y - cameraPos[1] <= 320);
        return enemyIndex;
    }

    // 127 advances to the scene that follows the current one.
    private static void changeScene(int scene)
    {
        // The counters are reset for every scene, so each scene starts its timers from 0.
        System.gc();
        animTimer2 = 0;
        frameTicks = 0;
        // 0x7f means advance: 6 leads to 2, 2 to 1, 1 to 3, and 5 to 1. From any other scene the
        // current scene is only re-entered.
        if(scene != 0x7f)
            cheatArmed = scene;
        else
        if(cheatArmed == 6)
            cheatArmed = 2;
        else
        if(cheatArmed == 2)
        {
            cheatArmed = 1;
            // While no language has been chosen (introDone == 0), the menu opens on list 3, which
            // buildLevelImages fills from the available languages.
            menuFlag = introDone != 0 ? 0 : 3;
        } else
        if(cheatArmed == 1)
        {
            backdropImage = null;
            cheatArmed = 3;
        } else
        if(cheatArmed == 5)
        {
            cheatArmed = 1;
            menuFlag = 0;
        }
        if(cheatArmed == 6)
        {
            backdropImages = new Image[7];
            backdropImages[1] = loadImage("/topgam");
            backdropImages[2] = loadImage("/presents");
            backdropImages[3] = loadImage("/ruido0");
            backdropImages[4] = loadImage("/ruido1");
            backdropImages[5] = loadImage("/ruido2");
            backdropImages[6] = loadImage("/ruido3");
            backdropImage = loadImage("/TOKI_SCR");
            loadTables();
            loadSprite(9, "/typo0", 160, hitHeights);
            return;
        }
        if(cheatArmed == 1)
        {
            unloadSprite(2);
            unloadSprite(1);
            unloadSprite(8);
            setScreen(1);
            if(backdropImage == null)
                backdropImage = loadImage("/TOKI_SCR");
            startLevel(menuFlag);
            return;
        }
        if(cheatArmed == 2)
        {
            startupStep = palette[0];
            setScreen(0);
            if(backdropImage == null)
                backdropImage = loadImage("/TOKI_SCR");
            // Sprites 9 and 10 are loaded only when absent, so scenes that share them do not
            // reload them.
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            healthLevel = 6;
            return;
        }
        if(cheatArmed == 8)
        {
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            setScreen(1);
            if(partIndexes[10] == null)
                loadSprite(10, "/typo1", 160, hitHeights);
            startGame();
            return;
        }
        if(cheatArmed == 9)
        {
            setScreen(1);
            loadIntroFrames();
            return;
        }
        if(cheatArmed == 4)
        {
            setScreen(1);
            unloadSprite(10);
            System.gc();
            if(cheatFlag != 0)
                flagTable[0] = 3;
            resetState();
            loadLevel();
            return;
        }
        if(cheatArmed == 10)
        {
            setScreen(1);
            loadPromoFrames();
            return;
        }
        if(cheatArmed == 5)
            return;
        if(cheatArmed == 11)
        {
            stopMidi();
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            setScreen(1);
            if(partIndexes[10] == null)
                loadSprite(10, "/typo1", 160, hitHeights);
            byte scratchBytes[] = new byte[1];
            scratchBytes[0] = 6;
            Object scratchObject = null;
            boolean scratchFlags[] = new boolean[1];
            scratchFlags[0] = false;
            Object otherScratchObject = null;
            loadSprite(12, "/botones", 6, buttonLayout);
            backgroundImage2 = renderTextColor(lookupString(localeText, 13, 0), palette[2]);
            carouselImages = null;
            System.gc();
            levelId = -1;
            drawMode = 1;
            drawFlag = 1;
            // saveData and aliasBytes are the same array, so name entry edits aliasBytes directly,
            // starting at its first character.
            saveData = aliasBytes;
            aliasCursor = 0;
            animTimer2 = 10;
            return;
        }
        if(cheatArmed == 12)
        {
            setScreen(1);
            backgroundImage2 = renderTextColor(lookupString(localeText, 15, 0), palette[2]);
            effectImages = null;
            levelFrames = 5;
            bossHealth = 0;
            frameTicks = 0;
            animTimer2 = 10;
            return;
        }
        if(cheatArmed == 3)
        {
            setScreen(1);
            loadSceneAssets((byte)0);
            return;
        }
        if(cheatArmed == 7)
        {
            if(partIndexes[9] == null)
                loadSprite(9, "/typo0", 160, hitHeights);
            setScreen(1);
            if(partIndexes[10] == null)
                loadSprite(10, "/typo1", 160, hitHeights);
            loadSceneAssets((byte)1);
            return;
        }
        if(cheatArmed == 13)
        {
            setScreen(1);
            stopMidi();
            setTitleText((byte)19, (byte)0);
            backgroundImage2 = renderTextColor(lookupString(localeText, 19, 0), palette[2]);
            String lines[] = loadStringArray(8, 5, 0);
            lines[0] = (new StringBuffer()).append(lines[0]).append(((MIDlet) (midlet)).getAppProperty("MIDlet-Name")).toString();
            lines[1] = (new StringBuffer()).append(lines[1]).append(((MIDlet) (midlet)).getAppProperty("MIDlet-Version")).toString();
            // getAppProperty returns null for an absent attribute. The loop below turns nulls into
            // empty strings before rendering.
            lines[3] = ((MIDlet) (midlet)).getAppProperty("MIDlet-Vendor");
            effectImages = new Image[5];
            for(int line = 0; line < 5; line++)
            {
                if(lines[line] == null)
                    lines[line] = "";
                effectImages[line] = renderText(lines[line]);
            }

            levelId = -1;
            drawMode = 0;
            drawFlag = 1;
            bossHealth = 0;
            return;
        }
        if(cheatArmed == 14)
            loadMessageFrames();
    }

    private static void freeResources(int scene)
    {
        // The cases branch on nextScene, so it must be set before this is called. System.gc runs
        // for every scene, including ones with no case.
        switch(scene)
        {
        case -1: 
        case 4: 
            enemies = null;
            objectData = null;
            unloadSprite(5);
            unloadSprite(8);
            unloadSprite(5);
            unloadSprite(4);
            // Scene 7 keeps sprites 1 and 2, and only scene 2 also drops the map and tile data.
            if(nextScene != 7)
            {
                unloadSprite(2);
                unloadSprite(1);
            }
            if(nextScene == 2)
            {
                spriteData = null;
                tileMap = null;
                unloadSprite(0);
                clearMap();
            }
            lastKey = -1;
            hurtTimer = 0;
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
            effectImages = null;
            backgroundImage2 = null;
            break;

        case 5:
        case 7:
            lastKey = -1;
            if(nextScene != 11 && nextScene != 8)
            {
                unloadSprite(6);
                backgroundImage = null;
                unloadSprite(7);
            } else
            {
                spriteData = null;
                tileMap = null;
                unloadSprite(0);
                clearMap();
                unloadSprite(6);
                backgroundImage = null;
                unloadSprite(7);
            }
            break;

        case 6:
            stopMidi();
            backdropImages = null;
            break;

        case 3:
            unloadSprite(6);
            backgroundImage = null;
            unloadSprite(7);
            break;

        case 1:
            // Menu assets are freed only when leaving toward 127, 3 or 4. Other targets keep them
            // for a return to the menu.
            if(nextScene != 127 && nextScene != 3 && nextScene != 4)
                break;
            effectImages = null;
            backgroundImage2 = null;
            unloadSprite(10);
            carouselImages = null;
            enemyImages = null;
            itemImages = null;
            unloadSprite(12);
            unloadSprite(11);
            break;
        }
        System.gc();
    }

    private static boolean insertScore()
    {
        boolean placed = false;
        int slot;
        // Using <= puts a new score above an equal old one, so the first row holding that value is
        // the new entry. buildScoreImages depends on that order.
        for(slot = 0; !placed && slot < 5; slot++)
            if(highScoreValues[slot] <= score)
                placed = true;

        // slot is one past the place of the new entry; shift the lower entries down
        for(int shift = 4; shift >= slot; shift--)
        {
            // When no slot qualified, slot ends at 5 and this loop does not run. When the score
            // tops the table, slot is 1, so shift - 1 never goes below 0. The entry at index 4 is
            // always the one dropped.
            highScoreValues[shift] = highScoreValues[shift - 1];
            highNames[shift] = highNames[shift - 1];
        }

        if(placed)
            highScoreValues[slot - 1] = score;
        return placed;
    }

    private static void handleInput()
    {
        // States 5 and 6 ignore every key.
        if(playerState == 6 || playerState == 5)
            return;
        // Here frameTicks holds a key code: 56, 53, 50, 52 and 54 are Canvas.KEY_NUM8, KEY_NUM5,
        // KEY_NUM2, KEY_NUM4 and KEY_NUM6.
        if(frameTicks == 56)
        {
            duck = true;
            if(playerState == 4 || playerState == 3)
            {
                direction = checkpointTimer;
                checkpointTimer = 3;
                return;
            }
            if(playerState == 1 && getFloorType() == 4)
            {
                int tileShift = 0;
                if(collisionMap[levelIndex][getTile(playerPos[0], playerPos[1]) & 0x3f] != 4)
                    tileShift = 1;
                // This snaps x onto the tile grid. With x 37, a shift of 1 gives 32 + 16 - 12 =
                // 36, and a shift of 0 gives 20.
                playerPos[0] = (playerPos[0] / 16) * 16 + 16 * tileShift - 12;
                playerState = 3;
                dropCount = 0;
                hitTimer = 0;
                invulnTimer = 0;
                checkpointTimer = 3;
                return;
            }
            if(playerState == 0 || playerState == 1)
            {
                playerState = 1;
                checkpointTimer = 0;
                frameTicks = 0;
                return;
            }
        } else
        if(frameTicks == 53)
        {
            if(aimMask == 0)
                aimMask = (byte)(1 << direction - 1);
            fireBullet();
            return;
        }
        if(frameTicks == 50)
        {
            duck = false;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                direction = checkpointTimer;
                checkpointTimer = 4;
                return;
            }
            if(playerState == 0 || getFloorType() == 3 || getFloorType() == 4)
            {
                targetIndex = -1;
                animTimer = 20;
                // Level 4 gets two extra ticks, 22 instead of 20.
                if(levelIndex == 4)
                    animTimer += 2;
                ammo = 4;
                playerState = 2;
                return;
            }
            if(playerState == 1)
            {
                playerState = 0;
                frameTicks = 0;
                return;
            }
        } else
        if(frameTicks == 52)
        {
            checkpointTimer = 1;
            dropCount = 1;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                animTimer = 10;
                ammo = 4;
                playerState = 2;
                direction = 1;
                fireHeld3 = false;
                // This moves x to the start of the next tile, so 37 becomes 48.
                playerPos[0] = (playerPos[0] / 16 + 1) * 16;
                return;
            }
        } else
        if(frameTicks == 54)
        {
            checkpointTimer = 2;
            dropCount = 2;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                animTimer = 10;
                ammo = 4;
                playerState = 2;
                direction = 2;
                fireHeld3 = false;
                playerPos[0] = (playerPos[0] / 16 + 1) * 16;
                return;
            }
        }
    }

    private static void loadTables()
    {
        try
        {
            DataInputStream stream;
            // This retries until openResource returns a stream and never gives up.
            for(stream = null; stream == null; stream = openResource("/tables.bin"));
            keyMapA = new byte[126];
            keyMapB = new byte[126];
            enemyFlags = new byte[10];
            colorTable = new byte[10];
            collisionMap = new byte[5][64];
            // The reads must follow the layout of tables.bin exactly: per-level collision rows of
            // levelHeights[level] bytes, the four byte tables, the five short tables, then the two
            // back tile tables. Any exception is swallowed and leaves later tables unfilled.
            for(int level = 0; level < 5; level++)
                stream.read(collisionMap[level], 0, levelHeights[level]);

            stream.read(keyMapA);
            stream.read(keyMapB);
            stream.read(enemyFlags);
            stream.read(colorTable);
            headRows = new short[28];
            animTable = new short[24];
            dimensions = new short[64];
            enemySprites = new short[64];
            levelData = new short[40];
            backTileA = new byte[160];
            backTileB = new byte[160];
            for(int index = 0; index < headRows.length; index++)
                headRows[index] = stream.readShort();

            for(int index = 0; index < animTable.length; index++)
                animTable[index] = stream.readShort();

            for(int index = 0; index < dimensions.length; index++)
                dimensions[index] = stream.readShort();

            for(int index = 0; index < enemySprites.length; index++)
                enemySprites[index] = stream.readShort();

            for(int index = 0; index < levelData.length; index++)
                levelData[index] = stream.readShort();

            stream.read(backTileA);
            stream.read(backTileB);
            stream.close();
        }
        catch(Exception ignored) { }
    }

    private static void loadLanguages()
    {
        int savedStage = chosenStage;
        compressedData = new byte[6];
        langCount = 0;
        langCodes = new String[6];
        // chosenStage doubles as the loop index because checkLanguageFile reads
        // langCodes[chosenStage]. The saved value is restored afterwards.
        for(chosenStage = 0; chosenStage < 6; chosenStage++)
            langCodes[chosenStage] = lookupString("/lang.txt", (byte)chosenStage, 0);

        for(chosenStage = 0; chosenStage < 6; chosenStage++)
        {
            compressedData[chosenStage] = 1;
            checkLanguageFile();
            // A language counts only when its text file can be read.
            if(compressedData[chosenStage] == 1)
                langCount++;
        }

        chosenStage = savedStage;
        if(chosenStage < 0)
        {
            // pick the language matching the device locale, the first one otherwise
            String locale;
            if((locale = System.getProperty("microedition.locale")) == null)
            {
                chosenStage = 0;
            } else
            {
                // Matching is by prefix, so a locale such as "xx-YY" matches the code "xx". No
                // match leaves 6, which falls back to 0 below.
                for(chosenStage = 0; chosenStage < 6 && !locale.startsWith(langCodes[chosenStage]); chosenStage++);
                introDone = 0;
            }
            if(chosenStage >= 6)
                chosenStage = 0;
        }
    }

    private static void checkLanguageFile()
    {
        localeText = (new StringBuffer()).append("/text__").append(langCodes[chosenStage]).append(".txt").toString();
        if(readResource(localeText) == null)
            compressedData[chosenStage] = 0;
    }

    private static void saveState()
    {
        // This copies the six stored values into the live fields, and restoreState does the exact
        // reverse. A field added to one must be added to the other.
        levelIndex = musicOn;
        lastWeapon = levelOffset;
        actionKind = dashDir;
        animTick = lastHealth;
        animPhase = bonusFlag;
        score = bestScore;
    }

    private static void restoreState()
    {
        musicOn = levelIndex;
        levelOffset = lastWeapon;
        dashDir = actionKind;
        lastHealth = animTick;
        bonusFlag = animPhase;
        bestScore = score;
    }

    private static void drawBackground()
    {
        int noiseFrame = animTimer2;
        int period = randomInt(15) + 1;
        // This is always 0 or 1. With period 10 and timer 17, it gives 7 * 2 / 10 = 1, which turns
        // the random jitter on.
        int shake = (animTimer2 % period * 2) / period;
        for(int y = 0; y < 321; y += 32)
        {
            for(int x = 0; x < 240; x += 32)
            {
                activeGraphics.setClip(x, y, 32, 32);
                // Cells step through the three noise images so neighbouring cells differ. Rows run
                // to y 320, so 11 rows cover the 321-pixel height.
                activeGraphics.drawImage(backdropImages[3 + noiseFrame % 3], x, y, 0);
                noiseFrame++;
            }

        }

        activeGraphics.setClip(0, 0, 240, 321);
        activeGraphics.setColor(palette[4]);
        // One dark line on every other row gives 160 lines over 320 pixels.
        for(int line = 0; line < 160; line++)
            activeGraphics.fillRect(0, line * 2, 240, 1);

        // The logo is skipped on frames that are a multiple of a random modulus, which makes it
        // flicker. Anchor 3 is HCENTER | VCENTER.
        if(animTimer2 % (30 + randomInt(5)) != 0)
            activeGraphics.drawImage(backdropImages[1], 120 + randomInt(4) * shake, 160 + randomInt(3) * shake, 3);
        if(animTimer2 % (20 + randomInt(6)) != 0)
            activeGraphics.drawImage(backdropImages[2], (240 - backdropImages[2].getWidth()) + randomInt(2) * shake, (321 - backdropImages[2].getHeight() * 2) + randomInt(1) * shake, 0);
    }

    private static void handleMenuKey()
    {
        if(frameTicks == -6 || frameTicks == -7)
        {
            // The first press opens the pause menu and stops the music. The next press resumes on
            // choice 0, using track 5 when actionKind is 8, or quits to scene 2 on choice 1.
            if(menuStage == 0)
            {
                stopMidi();
                menuStage = -1;
                menuChoice = 0;
            } else
            {
                if(menuChoice == 0)
                {
                    if(actionKind != 8)
                        playMidi(0, 0);
                    else
                        playMidi(5, 0);
                    needsRedraw = true;
                }
                if(menuChoice != 0)
                {
                    difficulty2 = 1;
                    nextScene = 2;
                    menuFlag = 0;
                    saveHighScore();
                }
                menuStage = 0;
            }
            // Setting frameTicks to 0 consumes the key so it is not handled again.
            frameTicks = 0;
        } else
        if(frameTicks == 50)
        {
            if(menuStage != 0 && menuChoice != 0)
            {
                menuChoice = 0;
                frameTicks = 0;
            }
        } else
        if(frameTicks == 56 && menuStage != 0 && menuChoice != 1)
        {
            menuChoice = 1;
            frameTicks = 0;
        }
    }

    private static void drawMenu()
    {
        if(menuStage == 0)
            return;
        if(followCamera)
        {
            paintScene();
            clipEnabled = true;
            if(bossState == -1)
            {
                drawEnemies();
                drawObjects();
            } else
            {
                drawScene();
            }
            drawPlayer();
            clipEnabled = false;
            paintHud();
        }
        activeGraphics.setColor(palette[0]);
        activeGraphics.fillRect(20, 80, 200, fontHeight * 2 + 2);
        activeGraphics.setColor(palette[5]);
        activeGraphics.fillRect(21, 81, 198, fontHeight * 2);
        activeGraphics.setColor(palette[6]);
        // The highlight bar covers the row of menuChoice, one fontHeight per row.
        activeGraphics.fillRect(21, 81 + menuChoice * fontHeight, 198, fontHeight);
        activeGraphics.setColor(palette[1]);
        drawText(lookupString(localeText, 0, 0), 120, 81, 17);
        drawText(lookupString(localeText, 1, 0), 120, 81 + fontHeight, 17);
    }

    private static void startLevel(int level)
    {
        levelId = level;
        menuSelection = -1;
        currentMusic2 = 0;
        spriteData = null;
        tileMap = null;
        unloadSprite(0);
        enemies = null;
        objectData = null;
        levelNames = null;
        System.gc();
        if(partIndexes[9] == null)
            loadSprite(9, "/typo0", 160, hitHeights);
        if(partIndexes[10] == null)
            loadSprite(10, "/typo1", 160, hitHeights);
        System.gc();
        fontVariant = 0;
        if(partIndexes[11] == null)
        {
            loadSprite(11, "/iconos_fases", 5, iconLayout);
            System.gc();
        }
        if(enemyImages == null)
            loadAltMenuImages();
        if(partIndexes[12] == null)
            loadSprite(12, "/botones", 6, buttonLayout);
        bossHealth = 0;
        // Level 4 builds its own carousel in startGame, so no option images are built here.
        if(levelId != 4)
            buildLevelImages(flagTable[levelId]);
        stopMidi();
        if(levelId == 1)
        {
            playMidi(2, 1);
            gameOverShown = true;
        }
        if(levelId == 0)
        {
            playMidi(0, 0);
            if(lastKey >= 0)
                bgmId = lastKey;
        }
    }

    private static void buildLevelImages(byte newBgm)
    {
        // 127 keeps the current bgmId.
        if(newBgm != 127)
            bgmId = newBgm;
        carouselImages = null;
        System.gc();
        int count = directionTable[levelId];
        if(levelId == 0 && currentLang == null)
            count--;
        else
        if(levelId == 3)
            count = langCount;
        // The first half holds the normal images and the second half the alternate ones, at
        // itemCount + count.
        carouselImages = new Image[count << 1];
        drawMode = 1;
        drawFlag = 1;
        int groupStart = 0;
        int suffixStart = 0;
        // groupStart sums the sizes of the groups before levelId. suffixStart sums all groups, so
        // value images follow every option group. With group sizes 4 and 3 and levelId 1,
        // groupStart is 4 and suffixStart is 7.
        for(int group = 0; group < directionTable.length; group++)
        {
            suffixStart += directionTable[group];
            if(group < levelId)
                groupStart += directionTable[group];
        }

        itemCount = 0;
        scores = new int[count];
        for(int entry = 0; entry < count; entry++)
        {
            // Skipping entry 0 makes itemCount trail entry, so scores maps each item back to its
            // entry.
            if(levelId == 2 && entry == 0)
                continue;
            scores[itemCount] = entry;
            int altSlot = itemCount + count;
            int imageIndex = groupStart + entry;
            fill:
            {
                if(levelId != 2 || entry != 0 && entry != 1 && entry != 3)
                {
                    if(levelId == 3)
                    {
                        int seen = -1;
                        byte langIndex = 0;
                        do
                        {
                            if(langIndex >= compressedData.length)
                                break fill;
                            if(compressedData[langIndex] == 1)
                                seen++;
                            if(seen == entry)
                                break;
                            langIndex++;
                        } while(true);
                        // The entry-th language whose text file was found.
                        imageIndex = groupStart + langIndex;
                    }
                    carouselImages[itemCount] = enemyImages[imageIndex];
                    carouselImages[altSlot] = itemImages[imageIndex];
                    break fill;
                }
                // option image joined with the image of its current value
                int suffixIndex = 0;
                int width = enemyImages[groupStart + entry].getWidth();
                int height = enemyImages[groupStart + entry].getHeight();
                if(entry == 0)
                    suffixIndex = bestTime;
                else
                if(entry == 1)
                    suffixIndex = lineCount;
                else
                if(entry == 3)
                    suffixIndex = difficulty;
                int totalWidth = width + enemyImages[suffixStart + suffixIndex].getWidth();
                // The option image and its current value image are joined side by side, with
                // anchor 20 (TOP | LEFT).
                carouselImages[itemCount] = Image.createImage(totalWidth, height);
                activeGraphics = carouselImages[itemCount].getGraphics();
                drawBitmap(enemyImages[groupStart + entry], 0, 0, 20);
                drawBitmap(enemyImages[suffixStart + suffixIndex], enemyImages[groupStart + entry].getWidth(), 0, 20);
                carouselImages[altSlot] = Image.createImage(totalWidth, height);
                activeGraphics = carouselImages[altSlot].getGraphics();
                drawBitmap(itemImages[groupStart + entry], 0, 0, 20);
                drawBitmap(itemImages[suffixStart + suffixIndex], enemyImages[groupStart + entry].getWidth(), 0, 20);
                // drawBitmap draws into activeGraphics, so it must point back at the screen once
                // the images are built.
                activeGraphics = screenGraphics;
            }
            itemCount++;
        }

        carouselOffsetX = 120;
        bannerY = 320;
        carouselTargetX = 0;
        carouselState = 3;
    }

    private static void startGame()
    {
        // startLevel(4) skips buildLevelImages, so the carousel is built below, after the scene is
        // forced to 8.
        startLevel(4);
        setTitleText((byte)6, (byte)0);
        buildScoreImages();
        facingLeft2 = false;
        levelId = 4;
        cheatArmed = 8;
        carouselImages = null;
        System.gc();
        buildCarouselMenu();
        drawMode = 1;
        drawFlag = 1;
        saveHighScore();
    }

    private static void buildScoreImages()
    {
        Image parts[] = new Image[2];
        effectImages = new Image[6];
        // fontVariant selects the font used by renderText, so it must be set before each call.
        fontVariant = 1;
        for(int row = 0; row < 5; row++)
        {
            parts[0] = renderText(new String(highNames[row]));
            parts[1] = renderText(String.valueOf(highScoreValues[row]));
            effectImages[row] = Image.createImage(185, parts[0].getHeight());
            activeGraphics = effectImages[row].getGraphics();
            activeGraphics.setColor(palette[6]);
            activeGraphics.fillRect(0, 0, 185, effectImages[row].getHeight());
            drawBitmap(parts[0], 0, 0, 20);
            // Anchor 24 is TOP | RIGHT, so scores line up at the right edge of the 185-pixel row.
            drawBitmap(parts[1], 184, 0, 24);
            // Only the first row holding the score is the new entry (see insertScore).
            if(highScoreValues[row] == score && (row == 0 || highScoreValues[row - 1] != score))
            {
                fontVariant = 0;
                // Slot 5 gets a copy of the new entry in font variant 0, and the row itself is
                // redrawn with the entered name.
                parts[0] = renderText(new String(aliasBytes));
                parts[1] = renderText(String.valueOf(score));
                effectImages[5] = Image.createImage(185, parts[0].getHeight());
                activeGraphics = effectImages[5].getGraphics();
                activeGraphics.setColor(palette[6]);
                activeGraphics.fillRect(0, 0, 185, effectImages[5].getHeight());
                drawBitmap(parts[0], 0, 0, 20);
                drawBitmap(parts[1], 184, 0, 24);
                fontVariant = 1;
                parts[0] = renderText(new String(aliasBytes));
                parts[1] = renderText(String.valueOf(score));
                effectImages[row] = Image.createImage(185, parts[0].getHeight());
                activeGraphics = effectImages[row].getGraphics();
                activeGraphics.setColor(palette[6]);
                activeGraphics.fillRect(0, 0, 185, effectImages[row].getHeight());
                drawBitmap(parts[0], 0, 0, 20);
                drawBitmap(parts[1], 184, 0, 24);
                activeGraphics = screenGraphics;
                // A copy, since the next name entry edits aliasBytes in place.
                highNames[row] = new byte[aliasBytes.length];
                System.arraycopy(aliasBytes, 0, highNames[row], 0, aliasBytes.length);
                saveHighScore();
            }
        }

    }

	private static void buildCarouselMenu() {
		int count = 1;
		// The second entry appears only for a known user whose score reaches the fifth high score,
		// and never while a reset is being confirmed.
		if (currentLang != null && score >= highScoreValues[4] && !facingLeft2) {
			count++;
		}
		// Focus starts on the last entry, so the extra entry is preselected when it is offered.
		bgmId = (byte) (count - 1);

		String[] entries = new String[count];
		if (facingLeft2) {
			entries[0] = lookupString(localeText, 20, 0);
		} else {
			entries[0] = new StringBuffer().append("<").append(lookupString(localeText, 5, 0)).append(">").toString();
		}
		if (count > 1) {
			entries[1] = new StringBuffer().append("<").append(lookupString(localeText, 12, 0)).append(">").toString();
		}

		// Each entry is rendered twice: first half highlighted, second half plain
		carouselImages = new Image[count << 1];

		itemCount = count;

		scores = new int[count];

		for (int i = 0; i < count; i++) {
			scores[i] = i;

			fontVariant = 1;
			carouselImages[i] = renderTextColor(entries[i], palette[2]);

			fontVariant = 0;
			carouselImages[count + i] = renderTextColor(entries[i], palette[2]);
		}

		carouselState = 3;
	}

	private static void loadIntroFrames() {
		stopMidi();

		fadeAlpha = 0;
		fadeStep = 0;

		setTitleText((byte) 7, (byte) 0);

		int totalLines = 0;
		for (int i = 0; i < 10; i++) {
			totalLines += animLengths[i];
		}
		effectImages = new Image[totalLines];

		for (int i = 0; i < effectImages.length; i++) {
			final String currentFrame = lookupString(localeText, (byte) i, 2);
			// A line of the form $n$ stands for a tile image instead of text
			if (currentFrame.startsWith("$")) {
				// The tile number lies between two '$', so "$3$" gives tile 3. A line without the
				// closing '$' throws.
				final int tileIndex = Integer.parseInt(currentFrame.substring(1, currentFrame.indexOf('$', 1)));
				effectImages[i] = createTileImage(3, tileIndex);
			} else {
				effectImages[i] = renderText(currentFrame);
			}
		}

		// The carousel images are released before collection to make room for the page images.
		carouselImages = null;
		System.gc();

		drawMode = 0;
		drawFlag = 1;
	}

	private static void loadPromoFrames() {
		stopMidi();

		fadeAlpha = 0;
		fadeStep = 0;

		setTitleText((byte) 11, (byte) 0);

		int totalLines = 0;
		for (int i = 0; i < 4; i++) {
			totalLines += optionOffsetsB[i];
		}
		effectImages = new Image[totalLines];

		for (int i = 0; i < effectImages.length; i++) {
			final String currentFrame = lookupString(localeText, (byte) i, 4);
			// A line of the form $n$ stands for the promo image n
			if (currentFrame.startsWith("$")) {
				final int imageIndex = Integer.parseInt(currentFrame.substring(1, currentFrame.indexOf('$', 1)));
				effectImages[i] = loadImage("/promo" + imageIndex);
			} else {
				effectImages[i] = renderText(currentFrame);
			}
		}

		carouselImages = null;
		System.gc();

		drawMode = 0;
		drawFlag = 1;
	}

	private static void loadMessageFrames() {
		setTitleText((byte) 22, (byte) 0);

		// Message 0 uses strings 23 and 24, message 1 uses strings 25 to 27, and message 2 uses
		// strings 28 and 29.
		int lineCount = 2;
		int firstString = 23;
		if (difficulty3 == 1) {
			lineCount = 3;
			firstString = 25;
		} else if (difficulty3 == 2) {
			lineCount = 2;
			firstString = 28;
		}

		effectImages = new Image[lineCount];
		final String[] localFrames = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			localFrames[i] = lookupString(localeText, (byte) (firstString + i), 0);
			// Missing strings render as empty lines rather than failing.
			if (localFrames[i] == null) {
				localFrames[i] = "";
			}
		}

		for (int i = 0; i < lineCount; i++) {
			effectImages[i] = renderText(localFrames[i]);
		}

		levelId = -1;

		drawMode = 1;

		if (difficulty3 == 2) {
			drawMode = 0;
		}

		drawFlag = 1;
		bossHealth = 0;
	}

	private static void loadSceneAssets(byte mode) {
		animState = 0;

		animTable2 = new short[8];
		panelValues = new byte[4];

		loadSprite(6, "/His_Transformacion", 4, doorRects);

		if (mode == 0) {
			backgroundImage = loadImage("/His_Fondo");
			loadSprite(7, "/intro", 9, enemyRects);

			// Head and body sprites are loaded only if they are not already in memory.
			if (partIndexes[2] == null) {
				loadSprite(2, "/toki_cabezas", 14, headRows);
			}

			if (partIndexes[1] == null) {
				loadSprite(1, "/toki_cuerpos", 12, animTable);
			}

			animTable2[0] = 104;
			animTable2[1] = 100;
			animTable2[4] = -32;
		} else if (mode == 1) {
			backgroundImage = loadImage("/His_Fondo_Fin");
			loadSprite(7, "/final", 6, bossRects);

			playMidi(6, 1);

			animTable2[4] = 128;
			animTable2[5] = animTable2[7] = 99;
			animTable2[6] = 32;
			// The ending plays the transformation backwards from its last frame.
			panelValues[3] = (byte) (bodyCounts[6] << 3);
		}

		markFrameTime();
	}

	private static void updateCarousel() {
		final int count = itemCount;

		isSoundOn = carouselState != 0;

		if (carouselState == 0) {
			focusIndex = (byte) bgmId;
			if (frameTicks == -6) {
				// Menu 1 confirms only an unlocked level. Menu 4 accepts keys only while its page
				// rests at 120.
				if (levelId == 0 || levelId == 2 || levelId == 1 && bgmId < lootCount
						|| levelId == 4 && bossFrame == 120 || levelId == 3) {
					carouselState = 4;
					bossHealth = 1;
				}
				frameTicks = 0;
			} else if (frameTicks == -7) {
				if (levelId != 4 || levelId == 4 && bossFrame == 120) {
					carouselState = 4;
					bossHealth = 2;
				}
				frameTicks = 0;
			} else if (frameTicks == 52 && count > 1) {
				gameOverShown = levelId == 1;
				// Adding count - 1 steps back one place without a negative modulo: count 3 and
				// index 0 give 2.
				final int previous = (bgmId + (count - 1)) % count;
				focusIndex = (byte) previous;
				// Moving by half of both widths centres the neighbour. Widths 40 and 60 shift the
				// strip by 50.
				carouselTargetX = (short) (carouselOffsetX + (carouselImages[previous].getWidth() + carouselImages[bgmId].getWidth()) / 2);
				carouselState = 1;
				frameTicks = 0;
			} else if (frameTicks == 54 && count > 1) {
				gameOverShown = levelId == 1;
				final int next = (bgmId + 1) % count;
				focusIndex = (byte) next;
				carouselTargetX = (short) (carouselOffsetX - (carouselImages[next].getWidth() + carouselImages[bgmId].getWidth()) / 2);
				carouselState = 2;
				frameTicks = 0;
			}
		} else if (carouselState == 1) {
			if (carouselOffsetX == carouselTargetX) {
				// The selection changes only once the slide ends. The strip then snaps back to the
				// centre offset 120.
				bgmId = (byte) ((bgmId + (count - 1)) % count);
				carouselOffsetX = 120;
				carouselState = 0;
			} else {
				// Halving the remaining gap eases the motion, and the minimum of 1 makes the
				// offset land exactly on the target. Integer division alone would stop one pixel
				// short.
				carouselOffsetX += Math.max((carouselTargetX - carouselOffsetX) / 2, 1);
			}
		} else if (carouselState == 2) {
			if (carouselOffsetX == carouselTargetX) {
				bgmId = (byte) ((bgmId + 1) % count);
				carouselOffsetX = 120;
				carouselState = 0;
			} else {
				carouselOffsetX -= Math.max((carouselOffsetX - carouselTargetX) / 2, 1);
			}
		} else if (carouselState == 3) {
			// Banner slides up into view
			if (bannerY > 296) {
				bannerY -= 10;
			} else {
				bannerY = 283;
				carouselState = 0;
			}
		} else if (carouselState == 4) {
			// Banner slides down out of view, then the choice is applied
			if (bannerY < 320) {
				bannerY += 10;
			} else {
				bannerY = 320;
				handleSelection();
			}
		}
	}

	private static void checkSecretCode(int key) {
		if (cheatArmed == 1 && levelId == 0) {
			if (menuSelection == -1) {
				// Only the first code whose first key matches is tracked. currentMusic2 is always
				// 0 here, because every path that clears menuSelection also resets it.
				for (byte cs = 0; cs < levelCodes.length && menuSelection == -1; cs++) {
					if (key == levelCodes[cs][currentMusic2]) {
						menuSelection = cs;
						currentMusic2++;
					}
				}
				if (menuSelection == -1) {
					currentMusic2 = 0;
				}
			} else if (key == levelCodes[menuSelection][currentMusic2]) {
				currentMusic2++;
				if (currentMusic2 == levelCodes[menuSelection].length) {
					if (menuSelection == 0) {
						difficulty2 = 0;
					} else if (menuSelection == 1) {
						lootCount = 5;
						saveHighScore();
					}
					menuSelection = -1;
					currentMusic2 = 0;
				}
			} else {
				menuSelection = -1;
				currentMusic2 = 0;
			}
		}
	}

	private static void handleSelection() {
		final int option = scores[bgmId];

		if (levelId == 0) {
			lastKey = bgmId;
			// A -7 key or option 5 in the main menu shows message 0 instead of acting on the
			// option.
			if (bossHealth != 2 && option != 5) {
				if (option == 0) {
					nextScene = 8;
					score = 0;
				} else if (option == 1) {
					nextScene = 9;
				} else if (option == 2) {
					if (cheatFlag != 0) {
						nextScene = 14;
						difficulty3 = 1;
					} else {
						focusIndex = 0;
						selectedItem = 0;
						startLevel(1);
					}
				} else if (option == 3) {
					if (cheatFlag == 0) {
						nextScene = 14;
						difficulty3 = 2;
					} else {
						selectedItem = 1;
						nextScene = 4;
					}
				} else if (option == 4) {
					startLevel(2);
				} else if (option == 5) {
					exitGame();
				} else if (option == 6) {
					nextScene = 13;
				} else if (option == 7) {
					nextScene = 10;
				}
			} else {
				nextScene = 14;
				difficulty3 = 0;
			}
		} else if (levelId == 1) {
			if (bossHealth == 2) {
				animTimer2 = 0;
				stopMidi();
				startLevel(0);
			} else if (option < lootCount) {
				levelIndex = option;
				cheatFlag = 1;
				nextScene = 127;
			} else {
				carouselState = 3;
			}
		} else if (levelId == 2) {
			if (bossHealth == 2) {
				saveHighScore();
				startLevel(0);
			} else if (option == 0) {
				// Increment then mask toggles between 0 and 1: 1 becomes 2 and masks to 0.
				bestTime = ++bestTime & 1;
				buildLevelImages((byte) 127);
			} else if (option == 1) {
				lineCount = ++lineCount & 1;
				buildLevelImages((byte) 127);
			} else if (option == 2) {
				startLevel(3);
			} else if (option == 3) {
				// This flips between 0 and 1: ~0 is -1, which masks to 1.
				difficulty = (byte) (~difficulty & 1);

				if (difficulty == 1) {
					// This clears byte 2 of each of the nine four-byte hint records, k = 0 to 32.
					for (int k = 0; k < 36; k += 4) {
						commandTable[k + 2] = 0;
					}
				}

				buildLevelImages((byte) 127);
			}
		} else if (levelId == 3) {
			if (bossHealth == 2) {
				startLevel(2);
				return;
			}
			if (bossHealth == 1) {
				setScreen(1);
				// Map the carousel position to the n-th available language
				int i = -1;
				for (byte l = 0; l < compressedData.length; l++) {
					if (compressedData[l] == 1) {
						i++;
					}
					if (i == option) {
						chosenStage = l;
						break;
					}
				}

				checkLanguageFile();
				loadAltMenuImages();
				labels = loadStringArray(10, 6, 0);

				saveHighScore();
			}

			// The first language choice leads on to the main menu. Later changes return to the
			// options menu.
			if (introDone == 0) {
				introDone = 1;
				startLevel(0);
			} else {
				startLevel(2);
			}
		} else if (levelId == 4) {
			if (facingLeft2) {
				if (bossHealth == 1) {
					for (int i = 0; i < 5; i++) {
						highScoreValues[i] = defaultScores[i];
						highNames[i] = defaultNames[i].getBytes();
					}
					saveHighScore();

					// Sliding the page out makes updateScene rebuild the score images from the
					// reset tables.
					bossFrame = 120;
					effectFrame = -240;
					carouselState = 3;
					score = 0;
				}
				facingLeft2 = false;
				buildCarouselMenu();
			} else if (bossHealth == 2) {
				nextScene = 1;
				menuFlag = 0;
			} else if (option == 0) {
				facingLeft2 = true;
				buildCarouselMenu();
			} else if (option == 1) {
				nextScene = 12;
			}
		}
		bossHealth = 0;
	}

	private static void loadAltMenuImages() {
		int count = 0;

		for (int i = 0; i < directionTable.length; i++) {
			count += directionTable[i];
		}
		// The two extra strings follow the per-language entries in group 1.
		count += 2;

		enemyImages = new Image[count];
		itemImages = new Image[count];

		for (int i = 0; i < count; i++) {
			final String s = lookupString(localeText, (byte) i, 1);
			fontVariant = 1;
			enemyImages[i] = renderTextColor(s, palette[2]);
			fontVariant = 0;
			itemImages[i] = renderTextColor(s, palette[2]);
		}
	}

	private static void updateScene() {
		animatePanel();

		updateCarousel();

		// A page resting anywhere but 120 has finished sliding out. Its images are freed before
		// the new score images are built, then it re-enters from 480.
		if (bossFrame == effectFrame && bossFrame != 120) {
			effectImages = null;

			System.gc();

			buildScoreImages();

			effectFrame = 120;
			bossFrame = 480;
		}
	}

	private static void updateIntroPages() {
		gameOver = false;

		animatePanel();

		if (bossFrame == effectFrame) {
			// -240 means the old page is off screen. Only then does fadeAlpha change and the new
			// page come in from 480.
			if (bossFrame == -240) {
				// Old page has left the screen: switch page and slide the new one in
				fadeAlpha += fadeStep;
				fadeStep = 0;
				bossFrame = 480;
				effectFrame = 120;
			} else if (frameTicks == -7) {
				bossHealth = 2;
				nextScene = 1;
				menuFlag = 0;
				frameTicks = 0;
			} else if (frameTicks == 52 && fadeAlpha != 0) {
				fadeStep = -1;
				bossFrame = 120;
				effectFrame = -240;
				frameTicks = 0;
			} else if (frameTicks == 54 && fadeAlpha < 9) {
				fadeStep = 1;
				bossFrame = 120;
				effectFrame = -240;
				frameTicks = 0;
			}
		} else {
			gameOver = true;
		}
	}

	private static void updatePromoPages() {
		animatePanel();

		// Promo pages 0 to 2 use drawMode 0 and page 3 uses 1.
		drawMode = (byte) (fadeAlpha / 3);
		if (bossFrame == effectFrame) {
			if (bossFrame == -240) {
				fadeAlpha += fadeStep;
				fadeStep = 0;
				bossFrame = 480;
				effectFrame = 120;
			} else if (frameTicks == -6 && fadeAlpha == 3) {
				bossHealth = 1;
				frameTicks = 0;
				openStoreLink();
			} else if (frameTicks == -7) {
				bossHealth = 2;
				nextScene = 1;
				menuFlag = 0;
				frameTicks = 0;
			} else if (frameTicks == 52 && fadeAlpha != 0) {
				fadeStep = -1;
				bossFrame = 120;
				effectFrame = -240;
				frameTicks = 0;
			} else if (frameTicks == 54 && fadeAlpha < 3) {
				fadeStep = 1;
				bossFrame = 120;
				effectFrame = -240;
				frameTicks = 0;
			}
		}
	}

	private static void openStoreLink() {
		// A failed platform request is ignored. The game exits either way.
		try {
			((MIDlet) midlet).platformRequest("http://mobile.store.example/index.php?dsd=TLT&idg=47");
		} catch (Exception e) {
		}
		exitGame();
	}

	private static void updateAliasEditor() {
		animatePanel();

		if (frameTicks == -6) {
			animTimer2 = 10;
			// This shares the array rather than copying it, so later edits to saveData also
			// change aliasBytes.
			aliasBytes = saveData;
			saveHighScore();

			bossHealth = 1;
			nextScene = 8;
		}

		else if (frameTicks == -7) {
			bossHealth = 2;
			nextScene = 1;
			menuFlag = 0;
		}

		else if (frameTicks == 52) {
			// Adding 4 modulo 5 moves left one place and wraps from 0 to 4.
			aliasCursor = (byte) ((aliasCursor + 4) % 5);
		}

		else if (frameTicks == 54) {
			aliasCursor = (byte) ((aliasCursor + 1) % 5);
		}

		// Letters cycle through A..Z and '-'
		else if (frameTicks == 50) {
			// Stepping past 'A' gives '@', which wraps to '-'. Stepping past '-' gives ',', which
			// wraps to 'Z'.
			saveData[aliasCursor]--;
			if (saveData[aliasCursor] == '@') {
				saveData[aliasCursor] = '-';
			} else if (saveData[aliasCursor] == ',') {
				saveData[aliasCursor] = 'Z';
			}
		}

		else if (frameTicks == 56) {
			// 'Z' plus one is '[', which wraps to '-'. '-' plus one is '.', which wraps to 'A'.
			saveData[aliasCursor]++;
			if (saveData[aliasCursor] == '[') {
				saveData[aliasCursor] = '-';
			} else if (saveData[aliasCursor] == '.') {
				saveData[aliasCursor] = 'A';
			}
		}
		frameTicks = 0;
	}

	private void updateServerScore() {
		try {
			runMainLoop();

			// A null effectImages means the lines for the current levelFrames have not been built
			// yet. Their five strings come from the group numbered by levelFrames.
			if (effectImages == null) {
				effectImages = new Image[5];
				for (int i = 0; i < 5; i++) {
					final String currentFrame = lookupString(localeText, i, levelFrames);

					effectImages[i] = renderText(currentFrame);
				}
				fireHeld = true;
			}

			if (levelFrames == 5 || levelFrames == 7) {
				drawMode = 1;
				drawFlag = 1;
				if (frameTicks == -6) {
					effectImages = new Image[1];
					effectImages[0] = renderText(lookupString(localeText, 16, 0));

					bossHealth = 1;
					levelFrames = 3;

					frameTicks = 0;
				} else if (frameTicks == -7) {
					bossHealth = 2;
					nextScene = 1;
					menuFlag = 0;
					frameTicks = 0;
				}
			} else if (levelFrames == 3) {
				// A connection left from an earlier attempt is closed before a new one is opened.
				if (httpConn != null) {
					httpConn.close();
					httpConn = null;
				}

				animTimer2 = 10;

				bossHealth = 0;

				drawMode = 0;
				drawFlag = 0;

				// Bookkeeping starts with "12,", then the version part after the last '.', so
				// "1.2.7" adds "7". Then every hit count follows with a leading comma.
				final StringBuffer sb = new StringBuffer("12,");

				String version;
				if ((version = ((MIDlet) midlet).getAppProperty("MIDlet-Version")) != null) {
					sb.append(version.substring(version.lastIndexOf('.') + 1, version.length()) + ",");
				} else {
					sb.append(Integer.toString(bonusScores[0]) + "," + Integer.toString(bonusScores[1]));
				}

				for (int i = 0; i < hitCounts.length; i++) {
					for (int h = 0; h < hitCounts[i].length; h++) {
						sb.append("," + Integer.toString(hitCounts[i][h]));
					}
				}

				final String httpBody = "userid=" + currentLang + "&alias=" + new String(aliasBytes) + "&puntuacion=" + score
						+ "&bookkeeping=" + sb.toString();

				httpConn = (HttpConnection) Connector.open(
						"http://mobile.store.example/puntos/toki/anota.php", Connector.READ_WRITE);
				httpConn.setRequestMethod(HttpConnection.POST);
				httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				httpOutput = ((OutputConnection) httpConn).openDataOutputStream();
				httpOutput.write(httpBody.getBytes());
				httpOutput.close();
				httpOutput = null;

				if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
					frameTicks = 0;

					// The buffer is sized from the reported content length. A length of -1
					// (unknown) throws here and falls into the failure state 7 through the catch.
					final byte[] reply = new byte[(int) ((ContentConnection) httpConn).getLength()];
					httpInput = ((InputConnection) httpConn).openInputStream();
					httpInput.read(reply);
					httpInput.close();
					httpInput = null;

					// Reply: a 5-character code, a separator, then "count;rank"
					final String response = new String(reply);
					currentText = response.substring(0, 5);
					final String values = response.substring(6, response.length());
					networkRetries = Integer.parseInt(values.substring(0, values.indexOf(';')));
					networkTimer = Integer.parseInt(values.substring(values.indexOf(';') + 1, values.length()));

					// Clearing effectImages makes the next pass rebuild all five lines from string
					// group 6 before state 6 overwrites lines 2 and 4. That rebuild must come
					// first or the overwrite is lost.
					levelFrames = 6;

					effectImages = null;
					animTimer2 = 10;
				} else {
					effectImages = null;
					levelFrames = 7;

					drawMode = 1;
					drawFlag = 1;
				}
			} else if (levelFrames == 6) {
				// httpConn being non-null makes this run once: the result lines are drawn and the
				// connection is closed on the first pass only.
				if (httpConn != null) {
					drawMode = 1;
					effectImages[2] = renderText(currentText + " (" + networkRetries + ")");
					effectImages[4] = renderText(networkTimer + ". " + score);
					httpConn.close();
					httpConn = null;
				}
				if (frameTicks == -6) {
					bossHealth = 1;
					nextScene = 1;
					menuFlag = 0;
					frameTicks = 0;
				}
			}
		} catch (Exception e) {
			effectImages = null;
			levelFrames = 7;
			drawMode = 1;
			drawFlag = 1;
		}
	}

	private static void updateSpriteAnimation(byte mode) {
		if (mode == 0) {
			if (frameTicks != 0) {
				nextScene = 4;
			}

			if (animState == 0) {
				panelValues[2] = (byte) (3 + animTimer2 % 2);

				animTable2[4] += 4;
				// Shifting by 14 divides by 16384, so a table value of 16384 lifts the sprite by
				// 20. The index wraps every 40 frames.
				animTable2[5] = (short) (byte) (61 + (levelData[animTimer2 % 40] * 20 >> 14));

				if (animTable2[4] > 128) {
					animState++;
					animTable2[6] = -36;
					animTable2[2] = 104;
					animTable2[3] = animTable2[7] = 100;

					panelValues[0] = 1;
					panelValues[1] = 2;
				}
			} else if (animState == 1) {
				panelValues[3] = (byte) (5 + animTimer2 % 4);

				animTable2[2] -= 4;
				animTable2[6] += 8;

				if (abs(animTable2[6] - animTable2[2]) <= 24) {
					panelValues[3] = 0;
					animState++;
				}
			} else if (animState == 2) {
				panelValues[3]++;

				// The transformation runs bodyCounts[6] * 8 frames. The ending starts from that
				// value and counts down.
				if (panelValues[3] == bodyCounts[6] << 3) {
					animState++;
				}
			} else if (animState == 3) {
				nextScene = 4;
			}
		} else if (mode == 1) {
			if (animState == 0) {
				panelValues[3]--;
				if (panelValues[3] == 0) {
					animState++;
					panelValues[2] = 0;
					panelValues[3] = 4;
				}
			} else if (animState == 1) {
				panelValues[2] = (byte) (animTimer2 % 4);

				animTable2[4] -= 4;

				if (abs(animTable2[6] - animTable2[4]) <= 16) {
					panelValues[3] = 5;
					panelValues[0] = 0;
					animState++;
				}
			} else if (animState == 2) {
				panelValues[0]++;

				if (panelValues[0] == 40) {
					animState++;
				}
			}
		}
	}

	public final synchronized void paint(Graphics g) {
		// Only repaints requested through canvasReady are drawn. Other system paints leave the
		// screen as it is.
		if (!canvasReady) {
			return;
		}
		screenGraphics = g;
		activeGraphics = g;
		if (drawState >= 0) {
			paintScreen();
		} else {
			paintScreen2();
		}
		// Fill whatever lies below the 240x320 play area
		if (getHeight() > 320) {
			g.setClip(0, 320, getWidth(), getHeight() - 320);
			g.setColor(palette[0]);
			g.fillRect(0, 320, getWidth(), getHeight() - 320);
			// The clip is restored to the 240x320 play area.
			g.setClip(0, 0, 240, 320);
		}
		// The graphics references are cleared so no code draws with them outside paint.
		activeGraphics = null;
		screenGraphics = null;
		canvasReady = false;
	}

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
    RecordStore recordStore = null;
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
      // The store only ever holds record 1. The first addRecord in a new store gets id 1.
      if ((recordStore = RecordStore.openRecordStore("HiScore", true)).getNumRecords() == 0) {
        recordStore.addRecord(record, 0, record.length);
      } else {
        recordStore.setRecord(1, record, 0, record.length);
      }
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      // A failed add or set still closes the store.
      try { recordStore.closeRecordStore(); } catch (Exception e) { }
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
    startupStep = palette[0];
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

        if (lineCount == 0)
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
        catch (Exception e)
        {
            // stopMidi skips a player that never started, so it is released here.
            if (musicPlayer != null)
                musicPlayer.close();
        }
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
                fileIn.close();
                fileIn = new Object().getClass().getResourceAsStream(fileName);

                int actRead = fileIn.read(readBuf, 0, readBuf.length);

                // read may return fewer bytes than asked, so it loops until the array is full.
                while (actRead < readBuf.length)
                    actRead += fileIn.read(readBuf, actRead, readBuf.length - actRead);

                fileIn.close();
            }
            catch (Exception e)
            {
                // The stream that failed is closed here; the read path closes its own.
                try { fileIn.close(); } catch (Exception closeError) { }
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
                setDrawColor(startupStep);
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

                Image textImg = renderTextColor( lookupString(localeText, 2, 0), palette[PAL_BACKDROP_BRIGHT] );
                int labelWidth = measureText( lookupString(localeText, 2, 0) );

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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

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
                tileBytes[idx++] = (byte) tileAt(x * 16, y * 16);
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

 
}

/*
 * Runs a complete full-screen MIDP game on one canvas. The constructor starts a thread whose run
 * method loads the pack, the tables, the saved record and the language text, then loops about
 * every 85 ms: it drains queued key presses, advances the scene, drains key releases and blocks
 * until paint has drawn the frame. Almost all state is static and shared: updateCurrentScene and
 * paintCurrentScene both switch on currentScene, and a change requested through nextScene is
 * applied at the start of the next tick, after freeResources releases what the old scene loaded.
 * In the game scene loadLevel builds tile, object and enemy data from packed resources, and each
 * updateGame tick moves the player, bullets and enemies or boss, fires triggers and scrolls a tile
 * cache that paintMap draws. Scores, options and the checkpoint are written to a record store in a
 * fixed field order, and a score can be sent to a server by HTTP POST.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;


/**
 * Runnable supplies the game thread that the constructor starts. PlayerListener lets
 * createMidiPlayer register this instance, so that playerUpdate can restart looping music when the
 * audio device comes back.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Dirty flags for the menu scenes. drawMenuBar repaints the bottom bar only while barDirty is
     * set, drawScrollList repaints its panel only while listDirty is set, the level icon grid
     * needs levelGridDirty, and drawIntroPages needs pageDirty before it draws a page.
     * refreshScene raises all of them after the canvas is shown again.
     */
    public static boolean redrawBackdrop;
    public static boolean barDirty;
    public static boolean listDirty;
    public static boolean levelGridDirty;
    public static boolean pageDirty;
    /**
     * drawSprite adds this to every y while clipEnabled is set. paintScene leaves it at clipY, the
     * top of the map view on screen, so world sprites drawn with camera-relative y land inside the
     * view.
     */
    public static int clipOffset;
    /**
     * The last chosen main menu position, which openMenu(0) restores so the carousel reopens on
     * it. -1 means none, and it is set back to -1 when a game or end scene is freed.
     */
    public static int mainMenuIndex = -1;
    /**
     * Set at the end of run's loading. hideNotify does nothing before it is true, and showNotify
     * copies it into needsRedraw.
     */
    public static boolean started;
    /**
     * Raised by showNotify. The game loop then calls refreshScene once, which forces full repaints
     * and restarts music.
     */
    public static boolean needsRedraw;
    /**
     * The number of carousel entries, while itemIds holds the menu entry behind each position. The
     * two differ when buildMenuImages skips an entry.
     */
    public static int itemCount;
    public static int[] itemIds;
    /**
     * Six strings from text section 10, loaded by run and again after a language change.
     * paintDrawState shows labels[4] in the MENU_BADGE bar, and the empty defaults cover any draw
     * before loading.
     */
    public static String[] labels = new String[]{"", "", "", "", "", ""};
    /**
     * A shared generator read by randomInt for boss placement and the splash effects.
     */
    public static Random random;
    /**
     * The single canvas, set by run. Static helpers use it for repaintAndWait and register it as
     * the player listener.
     */
    public static GameCanvas instance;
    /**
     * The name being edited in scene 11. changeScene points it at the aliasBytes array itself, so
     * each key edits the stored alias directly. aliasCursor picks the byte, from 0 to 4.
     */
    public static byte[] editedAlias;
    /**
     * The five-character code cut from the start of the server reply and shown in state 6 of
     * updateServerScore.
     */
    public static String serverCode;
    public static int aliasCursor;
    /**
     * Forty signed values from tables.bin, indexed modulo 40 by the boss hover and the intro
     * bobbing. Both scale them down with a shift of 14.
     */
    public static short[] sineTable;
    /**
     * One byte per 64-pixel block of the level. The low six bits select a block in blockTiles, and
     * the top two bits are the flags tested by hitsTile and by the slope check in updatePlayer.
     */
    public static byte[] tileMap;
    /**
     * Sixteen tile bytes per block, a 4 by 4 grid of 16-pixel tiles in row order. Setting it to
     * null makes the next loadLevel rebuild the level from scratch instead of only re-reading the
     * map.
     */
    public static byte[] blockTiles;
    /**
     * For each level, maps a tile byte's low six bits to a collision type. As the code reads them:
     * 0 gives no floor; 1 blocks walls, bullets and lines of fire; 2 lets the player grab on and
     * climb; 3 and 4 hold the player in state 1; 5 starts the death fall.
     */
    public static byte[][] collisionMap;
    /**
     * The camera start that loadObjects computes for the spawn in use. loadLevel copies it into
     * cameraPos and lastViewPos.
     */
    public static int[] startCameraPos = new int[2];
    /**
     * The top-left world pixel of the view, copied from scrollX and scrollY at the end of
     * updateCamera. Every draw subtracts it from world positions.
     */
    public static int[] cameraPos = new int[2];
    /**
     * The camera as it was at the last updateCamera. paintMessage restores cameraPos from it
     * before repainting the frozen scene.
     */
    public static int[] lastViewPos = new int[2];
    /**
     * Either 2 or 4, taken from bit 0 of the spawn or lock trigger. updateCamera keeps the player
     * 56 pixels from the left edge for 2, or 56 pixels from the right edge for 4, and updatePlayer
     * turns it into the default wall probe column.
     */
    public static int lockDirection = 2;
    /**
     * Width and height pairs for the sprite banks, filled from tables.bin by loadTables and handed
     * to loadSprite. loadLevel assembles rambachaSprites from slices of dimensions and
     * enemyFrames.
     */
    public static short[] bodyFrames;
    public static short[] headFrames;
    public static short[] dimensions;
    public static short[] enemyFrames;
    public static short[] rambachaSprites;
    /**
     * The spawn point chosen by loadObjects or by the last lock trigger. loadLevel rounds its y
     * down to the 16-pixel grid and starts the player there.
     */
    public static int[] pendingPos = new int[2];
    /**
     * The player's foot position: x is the left edge and y is the bottom edge, because
     * getPlayerBounds builds the box upward from it.
     */
    public static int[] playerPos = new int[2];
    /**
     * The position at the start of this tick's movePlayer. Crossing tests and wall push-backs
     * compare against it.
     */
    public static int[] prevPlayerPos = new int[2];
    /**
     * The running score. savedScore keeps the checkpoint copy.
     */
    public static int score;
    private static int lives;
    private static int gems;
    private static int velocityY;
    private static int gravity;
    /**
     * Player states: 0 stands, 1 ducks or rests on a type 3 or 4 floor, 2 is airborne under
     * gravity, 3 and 4 climb, 5 counts the time bonus after the boss, and 6 is the death fall.
     */
    private static int playerState;
    private static int spawnDirection;
    /**
     * Facing or moving direction: 1 left, 2 right, 3 down, 4 up. handleInput sets inputDirection
     * from keys 4, 6, 8 and 2, and movePlayer consumes it on the next tick.
     */
    private static int direction;
    private static int inputDirection;
    /**
     * Gun placement for each pair of body frame and gun frame: 14 entries for each of body frames
     * 0 to 8, 126 bytes in all.
     */
    private static byte[] gunOffsetX;
    private static byte[] gunOffsetY;
    /**
     * The walk and climb swing. drawPlayer adds stepDelta to stepIndex and flips the sign of
     * stepDelta, and movePlayer uses stepIndex + 2 as the column of moveTable.
     */
    private static int stepIndex;
    private static int stepDelta;
    /**
     * The current body and gun frames. drawPlayer sets them each frame, and the collision and
     * bullet code read them back on the next tick.
     */
    private static int bodyFrame;
    private static int gunFrame;
    /**
     * The shield charge. A pickup sets it to 20, and it drops by one on each countdown tick and on
     * each absorbed hit. While it is above 0, touching an enemy damages the enemy instead of
     * killing the player.
     */
    private static int shieldHits;
    /**
     * The seconds counter shown in the HUD. It starts at 300 and drops once per countdown tick. At
     * 0 the player dies, except in state 5, where reaching 0 ends the level.
     */
    private static short timeLeft;
    /**
     * Either 1 or 2, set when a direction hint trigger is crossed. It becomes the facing direction
     * when the player leaves a climb, and it picks the gun side while climbing.
     */
    private static int ladderSide;
    /**
     * Aim bits: 1 left, 2 right, 4 down, 8 up. chooseTarget or the boss checks set it each tick,
     * fireBullet copies it into bulletActive, and updateBullets moves a bullet 16 pixels along
     * each set bit.
     */
    private static int aimMask;
    /**
     * Six bullet slots. bulletPos holds x,y pairs, bulletActive the direction bits (0 marks a free
     * slot), bulletPower the weapon type at firing, and bulletAge the animation and lifetime
     * counter.
     */
    private static int[] bulletPos;
    private static byte[] bulletActive;
    private static byte[] bulletPower;
    /**
     * 0 is the normal shot, and pickups 3 and 4 give types 1 and 2. It goes back to 0 when
     * weaponTimer runs out. A bullet deals 1 << power damage.
     */
    public static int weaponType;
    private static int weaponTimer;
    private static byte[] bulletAge;
    private static byte[] bulletOffsetX;
    private static byte[] bulletOffsetY;
    /**
     * A shot clears it and releasing the fire key sets it again, so each press fires once unless
     * weaponType is 2.
     */
    private static boolean fireReady;
    /**
     * False after jumping sideways off a ladder. Landing on a type 1 floor sets it again, and
     * updatePlayer grabs a ladder only while it is true.
     */
    private static boolean canGrabLadder;
    /**
     * The rope toggle: false while hanging on the rope at grabbedIndex, true when free.
     */
    private static boolean ropeReleased;
    private static int grabbedIndex;
    /**
     * The number of live bullets. fireBullet caps it at 6, and it drops whenever updateBullets
     * frees a slot.
     */
    private static int bulletCount;
    /**
     * A type 15 platform sets it to 16, and landing on a type 1 floor clears it. It is added to
     * the falling x speed, the bullet speed and the horizontal scroll cap.
     */
    public static int extraSpeed;
    /**
     * The boss position, anchored bottom-left like the player, and the home point that the hover
     * circles.
     */
    private static int[] bossPos = new int[2];
    private static int[] bossHome = new int[2];
    /**
     * Boss states: -1 no boss, 0 appearing, 1 moving, 3 firing a volley, 2 recovering before
     * resetBoss, 4 defeated and falling.
     */
    private static int bossState;
    /**
     * Tick counters for the boss cycle: bossTimer for states 0, 1 and 2, and volleyTimer for the
     * current volley.
     */
    private static int bossTimer;
    private static int volleyTimer;
    /**
     * The health at the last recovery. Losing 5 below it during state 1 forces an early volley.
     */
    private static int lastBossHealth;
    private static int bossHealth;
    /**
     * The number of boss shots counted as live. It rises when a shot spawns and falls when a shot
     * leaves the screen.
     */
    private static int bossShotCount;
    /**
     * 0 hovers around bossHome and 1 follows bossPath at bossSpeed. resetBoss chooses it.
     */
    private static int bossPathMode;
    private static int[] bossPath;
    private static int bossSpeed;
    private static int bossWaypoint;
    /**
     * Six shot slots, allocated when the arena entrance is crossed. null marks a free slot.
     */
    private static EnemySprite[] bossShots;
    /**
     * Set when a volley ends, and cleared only when state 0 ends.
     */
    private static boolean volleyDone;
    /**
     * Hint box state. hintTimer counts down from 100 while a box is open, hintOffset is the byte
     * offset of its record in hintData, and hintsOn is the saved option.
     */
    private static int hintTimer = 0;
    private static int hintOffset;
    private static int hintsOn;
    /**
     * Three shorts per object: x, y and a flag word. Bits 3 to 7 hold the kind: 0 activator, 1
     * horizontal lock, 2 direction hint, 3 pickup, 4 and 5 vertical locks, 6 boss entrance. The
     * high byte holds a group, a section number or pickup animation state. There is room for 200
     * entries.
     */
    public static short[] objectData;
    public static int objectCount;
    /**
     * Enemies and other moving level objects created by loadObjects. Entries become null when they
     * die or fall away, while enemyCount stays the same.
     */
    public static EnemySprite[] enemies;
    public static int enemyCount;
    /**
     * The index in enemies of the platform the player stands on, or -1.
     */
    public static int platformIndex;
    /**
     * lastSecond marks the last countdown tick, tickTime is this tick's clock, and lastInputTime
     * is the time of the last horizontal or jump key. countdownTick is true on ticks that cross a
     * 2-second boundary.
     */
    public static long lastSecond;
    public static long tickTime;
    public static long lastInputTime;
    public static boolean countdownTick;
    /**
     * Each flag allows one test per checkTriggers call, and updateGame sets both back to true
     * every tick.
     */
    private static boolean checkActivators = true;
    private static boolean checkScrollTriggers = true;
    /**
     * The highest activator group fired in this life. loadLevel starts it at checkpointGroup.
     */
    private static int activeGroup = -1;
    /**
     * The group reached at the last lock trigger. loadObjects does not create enemies of groups up
     * to it.
     */
    private static int checkpointGroup = -1;
    /**
     * The spawn number, counted from 1, to use at the next loadLevel. Lock triggers store their
     * own number here, and section 8 selects track 5.
     */
    private static int sectionId = 1;
    public static Image backgroundImage;
    /**
     * Story scene state. scenePositions holds x,y for four figures in a 128-wide space,
     * sceneFrames holds their frames, and animState is the current step of updateStory.
     */
    public static short[] scenePositions;
    public static byte[] sceneFrames;
    public static byte animState;
    /**
     * The pause menu. menuStage is 0 when closed and -1 while open, and menuChoice is the
     * highlighted row: 0 resume, 1 quit.
     */
    public static byte menuStage;
    public static byte menuChoice;
    /**
     * Either 0 or 1; picks glyph bank 9 or 10 in renderTextColor.
     */
    public static int fontVariant;
    /**
     * Glyph advance widths, plus a table that maps characters 161 to 255 to glyph numbers.
     */
    public static byte[] glyphWidths;
    public static byte[] extendedGlyphs;
    /**
     * The menu backdrop image. A scene loads it when needed, and it is dropped when the menu hands
     * over to the story.
     */
    public static Image backdropImage;
    /**
     * The start of the current tick, used to keep each loop pass near 85 ms.
     */
    private long lastTickMillis;
    /**
     * The key being acted on: a numeric key code, or -6 and -7 for the soft keys. Handlers set it
     * to 0 to consume a key, and handleKeyRelease restores a direction that is still held.
     */
    public static int pressedKey;
    /**
     * Horizontal steering while airborne, 1 left or 2 right. Outside state 2 it is reset to 0
     * after 500 ms without input.
     */
    public static int airDirection;
    /**
     * Set by the down key and cleared by up or a jump. A platform puts the player in state 1 while
     * it is set.
     */
    public static boolean duck;
    public static int levelIndex;
    /**
     * 0 for a new game, 1 to continue from the checkpoint. resetState indexes playCounts with it,
     * and loadLevel sets it back to 0.
     */
    public static int continueMode;
    /**
     * Lives lost per death. It is 1 by default and 0 after the first secret code, and pausing to
     * quit or reaching game over sets it back to 1.
     */
    private static int deathPenalty = 1;
    public static String[] messageLines;
    /**
     * The carousel position highlighted while the carousel moves. drawMenuBar frames the level
     * icon at this index.
     */
    public static int focusIndex;
    /**
     * The row of cheatCodes being matched, or -1, and how many of its keys have matched so far.
     */
    public static int cheatIndex = -1;
    public static int cheatProgress;
    /**
     * Requests one full repaint of the game scene. paintScene clears it after resetting the map to
     * cameraPos.
     */
    private static boolean fullRedraw;
    /**
     * Splash images in slots 1 to 6; slot 0 is not filled. They are released when the splash scene
     * is freed.
     */
    private static Image[] backdropImages;
    /**
     * The owning MIDlet, used for app properties, platform requests and exit.
     */
    public static MainClass midlet;
    /**
     * An app property read at start-up. When it is null, the main menu drops its last entry and
     * the score table offers no submit entry.
     */
    public static String userId;
    /**
     * The index into langCodes of the language in use. On a fresh record it is -1 until
     * loadLanguages picks one from the locale.
     */
    public static int languageIndex;
    /**
     * How many languages have a text file. languageAvailable holds 1 for each of the six that do.
     */
    public static int langCount;
    public static byte[] languageAvailable;
    /**
     * 0 only when a fresh record's language came from the device locale. changeScene then opens
     * the language list before the main menu.
     */
    public static int languageChosen = 1;
    /**
     * The path of the text file for the chosen language, which lookupString loads and caches.
     */
    public static String textResource;
    /**
     * currentScene runs this tick. A non-zero nextScene is applied at the start of the next tick,
     * where 127 means the scene that follows the current one.
     */
    private static int currentScene;
    private static int nextScene;
    /**
     * The server submission step: 5 prompt, 3 sending, 6 result, 7 failure. It is also the string
     * group listed for that step.
     */
    private static int serverState;
    private static HttpConnection httpConn;
    private static InputStream httpInput;
    private static DataOutputStream httpOutput;
    /**
     * The count and rank parsed from the server reply.
     */
    private static int serverCount;
    private static int serverRank;
    /**
     * The loading steps still to run in scene 2, counted down from 6. The MENU_STATUS bar grows as
     * it falls.
     */
    private static int loadStepsLeft;
    /**
     * Ticks since the scene started, used for timing and blinking. It stops while the pause menu
     * or a hint box is open.
     */
    public static int sceneTicks;
    /**
     * The text renderer used by the four-argument drawText; fontHeight is its line height.
     */
    private static TextRenderer font;
    private static int fontHeight;
    private static int selectedIndex;
    /**
     * The menu shown: 0 main, 1 level select, 2 options, 3 languages, 4 score table, -1 none.
     */
    private static int menuId;
    /**
     * The menu that changeScene opens on entering scene 1.
     */
    private static int startMenu;
    /**
     * Carousel states: 0 idle, 1 and 2 sliding toward the previous or next item, 3 banner rising,
     * 4 banner falling before handleSelection.
     */
    private static int carouselState;
    /**
     * 0 none, 1 when the left soft key accepted, 2 when the right soft key went back. It also
     * picks the pressed soft key icon.
     */
    private static int softKeyAction;
    /**
     * The carousel x of the selected item and its slide target, and the banner y: 320 when hidden
     * and 283 when shown.
     */
    private static short carouselOffsetX;
    private static short bannerY;
    private static short carouselTargetX;
    /**
     * Carousel item images, two per item: the first count images in one font and the second count
     * in the other.
     */
    private static Image[] carouselImages;
    /**
     * Every menu string rendered once in each font by loadOptionImages. buildMenuImages copies or
     * combines them.
     */
    private static Image[] optionImages;
    private static Image[] optionImagesAlt;
    /**
     * 1 shows the left or right soft key icon.
     */
    private static int leftSoftKeyShown;
    private static int rightSoftKeyShown;
    /**
     * pageX is the horizontal position of the list rows, sliding toward pageTargetX, and panelY is
     * the top of the panel, rising from 320 to 0.
     */
    private static short pageX;
    private static short panelY;
    private static short pageTargetX;
    /**
     * The row images that drawScrollList shows.
     */
    private static Image[] listImages;
    private static Image titleImage;
    /**
     * Message types: 0 quit, 1 new game over a saved one, 2 no game to continue. It picks the
     * strings loadMessage shows in scene 14.
     */
    private static int messageType;
    /**
     * The page shown in scenes 9 and 10. pageStep is the pending change of -1 or 1, applied once
     * the old page has left.
     */
    private static int pageIndex;
    private static int pageStep;
    /**
     * True while the score table asks to confirm clearing the scores.
     */
    private static boolean confirmReset;
    /**
     * hudDirty forces paintHud to redraw its frame. The shown values remember what is on screen,
     * so only changed numbers redraw.
     */
    private static boolean hudDirty;
    private static int shownLevel;
    private static int shownLives;
    private static int shownGems;
    private static int shownScore;
    private static short shownTime;
    /**
     * The distance of the player's x from the view's left edge that updateCamera aims for: 56, or
     * clipW - 56.
     */
    public static int viewOffsetX = 64;
    /**
     * Results of hitsTile: -1 when the hit is in the first scanned column or row, otherwise the
     * map cell index of the hit.
     */
    public static int hitX;
    public static int hitY;
    /**
     * Enemy indexes inside the update window this tick. chooseTarget builds the list, and
     * checkObjectCollisions and drawEnemies read it.
     */
    public static int visibleCount;
    public static int[] visibleEnemies;
    /**
     * Language codes read from /lang.txt. They are used to build text file names and to match the
     * locale.
     */
    private static String[] langCodes;
    /**
     * The hash of the resource whose strings are in stringTable, so lookupString reloads only when
     * the resource changes.
     */
    private static int stringTableHash = 0;
    private static String[][] stringTable;
    /**
     * Two queues of up to 8 key events each. The event callbacks fill them, and the loop drains
     * presses before the scene update and releases after it.
     */
    public static int[] keyReleaseCodes = new int[8];
    public static int[] keyReleaseActions = new int[8];
    public static int keyReleaseCount;
    public static int[] keyPressCodes = new int[8];
    public static int[] keyPressActions = new int[8];
    public static int keyPressCount;
    /**
     * One byte per held direction: the top byte is up, then down, left and right.
     */
    public static int heldDirections;
    /**
     * The top five scores and their 5-byte names, best first.
     */
    public static int[] highScoreValues;
    public static byte[][] highNames;
    /**
     * The number of levels that can be picked, from 1 to 5.
     */
    public static int unlockedLevels;
    /**
     * The checkpoint copy of level, section, group and counters. saveCheckpoint writes it,
     * restoreCheckpoint reads it back, and saveRecord stores it.
     */
    public static int savedLevel;
    public static int savedSection;
    public static int savedGroup;
    public static int savedLives;
    public static int savedGems;
    public static int savedScore;
    /**
     * 1 once a level has been picked. It adds the continue entry and the new-game confirmation.
     */
    public static int gameStarted;
    /**
     * The camera at the last lock trigger, or -1,-1 when there is none. loadObjects starts the
     * camera there when respawning.
     */
    public static int[] checkpointCamera = null;
    public static byte[] aliasBytes = null;
    /**
     * playCounts counts new games and continues. levelStats holds 10 counters per level: loads at
     * index 0, deaths at the section number, completions at 9.
     */
    public static short[] playCounts = null;
    public static short[][] levelStats = null;
    /**
     * Saved options, each 0 or 1. playMidi plays nothing while soundOn is 0.
     */
    public static int soundOn;
    public static int vibrationOn;
    /**
     * Where the drawing helpers paint. It is redirected to an image's graphics while building
     * images and then restored to screenGraphics.
     */
    public static Graphics activeGraphics;
    public static Graphics screenGraphics;
    /**
     * Set by repaintAndWait and cleared by paint, which ignores calls while it is false.
     */
    public static boolean repaintPending;
    /**
     * The screen that paintDrawState draws during setScreen; -1 means the current scene.
     */
    public static int drawState = -1;
    /**
     * Steps of the progress gauge for MENU_PROGRESS.
     */
    public int progressStep;
    public int progressSteps;
    /**
     * The fill colour for MENU_BACKDROP.
     */
    public static int backColor;
    /**
     * While set, drawSprite offsets sprites into the map view and clips them to it.
     */
    public static boolean clipEnabled;
    /**
     * The pack file's contents: name hashes and data blobs, looked up by findPackEntry.
     */
    private static int packCount;
    private static int[] packHashes;
    private static byte[][] packEntries;
    /**
     * One tile byte per 16-pixel map cell, built by loadLevel from the block map.
     */
    public static byte[] mapTiles;
    public static int mapTileCols;
    public static int mapTileRows;
    public static int scrollTileX;
    public static int scrollTileY;
    public static byte[] cachedTiles;
    public static int cacheCols;
    public static int cacheRows;
    public static int cacheOffsetX;
    public static int cacheOffsetY;
    public static int[] cacheColumnMap;
    public static int[] cacheRowMap;
    public static int scrollX;
    public static int scrollY;
    public static int clipW;
    public static int clipH;
    public static int viewX;
    public static int viewY;
    public static int clipX;
    public static int clipY;
    public static int viewportW;
    public static int viewportH;
    public static int marginX;
    public static int marginY;
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static boolean firstScroll = false;
    public static long frameStartTime;
    public static Player musicPlayer;
    public static String[] midiNames;
    public static int currentMusic = -1;
    public static int loopCount;
    public static byte[][] frameTables;
    public static short[][] frameSizes;
    public static int[] frameCounts;
    public static Image[] spriteImages;
    public static final byte[] introPageLines = new byte[]{5, 3, 4, 4, 4, 5, 5, 4, 5, 4};
    public static final byte[] promoPageLines = new byte[]{3, 3, 3, 5};
    public static final byte[] menuStartItems = new byte[]{2, 0, 0, 0};

    public static final short[] glyphSize = new short[]{16, 32};
    public static final int[] defaultScores = new int[]{50000, 40000, 30000, 20000, 10000};
    public static final String[] defaultNames = new String[]{"HEROX", "GAMER", "EBOLA", "RUNNR", "JUMPR"};
    public static final short[] iconLayout = new short[]{64, 48};
    public static final short[] arrowSize = new short[]{24, 28};
    public static final int[] slotPositions = new int[]{10, 102, 88, 102, 166, 102, 49, 172, 127, 172};
    public static final byte[][] cheatCodes = new byte[][]{
            new byte[]{50, 50, 56, 56, 49, 51, 49, 51, 55, 57, 53},
            new byte[]{49, 50, 51, 49, 50, 51, 55, 56, 57}};
    public static final byte[] volleyLengths = new byte[]{2, 4, 6, 6, 6};
    public static final byte[] volleyShots = new byte[]{2, 3, 4, 5, 6};
    public static final byte[][] moveTable = new byte[][]{
            new byte[]{6, 6, 6},
            new byte[]{12, 2, 12}};
    public static final short[] tileSize = new short[]{16, 16};
    public static final byte[] tileCounts = new byte[]{59, 60, 45, 64, 64};
    public static final short[] blockCounts = new short[]{62, 35, 41, 44, 37};
    public static final int[] rowCounts = new int[]{20, 12, 32, 24, 4};
    public static final int[] tileCols = new int[]{17, 44, 32, 42, 128};
    public static final byte[] objectFrames = new byte[]{0, 2, 4, 4, 6, 6, 6, 8, 8, 10, 12, 7, 16, 18, 19, 20, 21, 22, 30, 31};
    public static final byte[] dropTable = new byte[]{13, 14, 15, 18, 19, 20, 21};
    public static final short[] introFrameSizes = new short[]{
            40, 92, 40, 92,
            16, 62, 64, 116, 64, 116, 72, 96, 72, 96, 72, 96, 72, 96};
    public static final short[] finalFrameSizes = new short[]{
            52, 88, 52, 88, 52, 88, 52, 88, 68, 100, 68, 100};
    public static final short[] transformFrameSizes = new short[]{60, 106};
    public static final short[] markerRects = new short[]{
            24, 28, 26, 25, 38, 40, 26, 13,
            10, 11, 10, 11, 10, 11, 10, 11, 10, 11, 10, 11,
            10, 11, 10, 11, 10, 11, 10, 11};
    public static final short[] buttonLayout = new short[]{40, 40};
    public static final byte[] menuItemCounts = new byte[]{8, 5, 4, 6};
    public static byte[] hintData = new byte[]{1, 19, 0, 4, 3, 19, 0, 4, 9, 19, 0, 4, 11, 17, 0, 4, 15, 19, 0, 3, 13, 15, 0, 3, 4, 15, 0, 4, 3, 3, 0, 4, 9, 3, 0, 3};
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

    private static boolean isInRect(int x1, int y1, int[] rect) {
        return x1 >= rect[0] && x1 <= rect[2] && y1 >= rect[1] && y1 <= rect[3];
    }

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
        backColor = 0;
        setScreen(MENU_BACKDROP);
        beginProgress(7);
        userId = midlet.getAppProperty("userid");
        advanceProgress();
        frameTables = new byte[13][];
        frameSizes = new short[13][];
        frameCounts = new int[13];
        spriteImages = new Image[13];
        highScoreValues = new int[5];
        highNames = new byte[5][5];
        lastTickMillis = System.currentTimeMillis();
        random = new Random();
        pressedKey = 0;
        sceneTicks = 0;
        menuStage = 0;
        advanceProgress();
        setMidiNames(new String[]{"/overture.mid", "/topgam_intro.mid", "/inicio.mid", "/gameover.mid", "/victoria.mid", "/malo.mid", "/overture_short.mid"});
        advanceProgress();
        loadPack("/files");
        advanceProgress();
        loadRecord();
        advanceProgress();
        loadLanguages();
        checkLanguageFile();
        labels = loadStringArray(10, 6, 0);
        advanceProgress();
        changeScene(6);
        nextScene = 0;
        advanceProgress();
        restoreCheckpoint();
        // menuStartItems is final, but its elements are not, so this changes the first entry from 2 to
        // 3.
        if (gameStarted != 0) {
            menuStartItems[0] = 3;
        }
        started = true;

        while (true) {
            lastTickMillis = System.currentTimeMillis();

            for (int i = 0; i < keyPressCount; ++i) {
                handleKeyPress(keyPressCodes[i], keyPressActions[i]);
            }
            keyPressCount = 0;
            updateCurrentScene();
            for (int i = 0; i < keyReleaseCount; ++i) {
                handleKeyRelease(keyReleaseCodes[i], keyReleaseActions[i]);
            }
            keyReleaseCount = 0;

            if (needsRedraw) {
                refreshScene();
            }

            repaintAndWait();
            int remaining = (int) (85L - (System.currentTimeMillis() - lastTickMillis));
            try {
                Thread.sleep(remaining < 1 ? 1L : remaining);
            } catch (Exception ignored) {
            }
        }
    }

    public static int randomInt(int bound) {
        return abs(random.nextInt()) % bound;
    }

    /**
     * continueMode 0 starts fresh and clears the kept checkpoint camera. Otherwise the state is saved first,
     * and counters are reset only if lives has reached 0. checkpointCamera and playCounts must already be
     * allocated.
     */
    private static void resetState() {
        stopMidi();
        if (continueMode == 0) {
            lives = 5;
            gems = 0;
            score = 0;
            checkpointCamera[0] = -1;
            checkpointCamera[1] = -1;
        } else {
            restoreCheckpoint();
            if (lives == 0) {
                lives = 5;
                score = 0;
                gems = 0;
                savedLives = 5;
                savedScore = 0;
                savedGems = 0;
            }
        }

        enemyCount = 0;
        enemies = null;
        objectCount = 0;
        objectData = null;
        playCounts[continueMode]++;
    }

    
    private static void loadLevel() {
        // Block and map buffers are reloaded only when blockTiles is null. Otherwise the existing
        // buffers are reused and only the tile map is re-read.
        if (blockTiles == null) {
            blockTiles = new byte[blockCounts[levelIndex] * 4 * 4];
            tileMap = new byte[rowCounts[levelIndex] * tileCols[levelIndex]];
            levelStats[levelIndex][0]++;
            // continueMode 0 clears the kept checkpoint camera and restarts at spawn 1. A nonzero value keeps
            // them for this load and is then reset to 0.
            if (continueMode == 0) {
                checkpointGroup = -1;
                sectionId = 1;
                checkpointCamera[1] = -1;
                checkpointCamera[0] = -1;
            } else {
                continueMode = 0;
            }

            int offset = 0;
            for (int i = 0; i < levelIndex; ++i) {
                offset += 16 * blockCounts[i];
            }

            try {
                InputStream blocks = null;
                while (blocks == null) {
                    blocks = openResource("/toki_bloques.bin");
                }
                blocks.skip(offset);
                blocks.read(blockTiles);
                blocks.close();
            } catch (Exception ignored) {
            }

            loadSprite(0, new StringBuffer().append("/nivel").append(levelIndex).toString(), tileCounts[levelIndex], tileSize);
        }

        System.gc();
        if (frameSizes[5] == null) {
            loadSprite(5, "/enemigos", 32, enemyFrames);
        }

        // Built from dimensions[50..63] and enemyFrames[28..31], so both must already hold at
        // least those entries.
        rambachaSprites = new short[18];
        System.arraycopy(dimensions, 50, rambachaSprites, 0, 14);
        System.arraycopy(enemyFrames, 28, rambachaSprites, 14, 4);
        if (frameSizes[4] == null) {
            loadSprite(4, "/rambacha", 9, rambachaSprites);
        }

        if (frameSizes[2] == null) {
            loadSprite(2, "/toki_cabezas", 14, headFrames);
        }
        if (frameSizes[1] == null) {
            loadSprite(1, "/toki_cuerpos", 12, bodyFrames);
        }
        if (frameSizes[8] == null) {
            loadSprite(8, "/marker", 14, markerRects);
        }

        int tileIndex = 0;
        for (int i = 0; i < levelIndex; ++i) {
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
        tickTime = lastSecond;
        lastInputTime = lastSecond;
        airDirection = 0;
        timeLeft = 300;
        bossState = -1;
        pendingPos[1] -= pendingPos[1] % 16;
        playerPos[0] = pendingPos[0];
        playerPos[1] = pendingPos[1];
        prevPlayerPos[0] = pendingPos[0];
        prevPlayerPos[1] = pendingPos[1];
        playerState = 0;
        direction = spawnDirection;
        inputDirection = 0;
        gunFrame = 0;
        bodyFrame = 0;
        stepIndex = 0;
        stepDelta = 0;
        shieldHits = 0;
        aimMask = 0;
        bulletPos = new int[12];
        bulletActive = new byte[6];

        for (int i = 0; i < 6; ++i) {
            bulletActive[i] = 0;
        }

        bulletPower = new byte[6];
        weaponType = 0;
        weaponTimer = 0;
        bulletAge = new byte[6];
        bulletCount = 0;
        fireReady = true;
        canGrabLadder = true;
        ropeReleased = true;
        grabbedIndex = 0;
        extraSpeed = 0;
        platformIndex = -1;
        airDirection = 0;
        duck = false;
        // The active group starts at checkpointGroup, the same value that limited which enemy groups were
        // created.
        activeGroup = checkpointGroup;
        fullRedraw = true;

        for (int i = 0; i < startCameraPos.length; ++i) {
            lastViewPos[i] = startCameraPos[i];
            cameraPos[i] = startCameraPos[i];
        }

        hudDirty = true;
        savedLevel = levelIndex;
        saveCheckpoint();
        saveRecord();
        setViewport(0, 28, 240, 224);
        byte[] tileBytes = new byte[rowCounts[levelIndex] * 4 * (tileCols[levelIndex] * 4)];
        int idx = 0;
        for (int y = 0; y < rowCounts[levelIndex] * 4; ++y) {
            for (int x = 0; x < tileCols[levelIndex] * 4; ++x) {
                tileBytes[idx++] = (byte) getTile(x * 16, y * 16);
            }
        }

        initMap(tileBytes, tileCols[levelIndex] * 4, rowCounts[levelIndex] * 4, spriteImages[0], frameTables[0]);
        updateCamera();
        stopMidi();
        // sectionId 8 plays midiNames entry 5 instead of entry 0.
        if (sectionId != 8) {
            playMidi(0, PLAY_LOOP);
        } else {
            playMidi(5, PLAY_LOOP);
        }
        sleepMs(50);
        pressedKey = 0;
        keyPressCount = 0;
        keyReleaseCount = 0;
        heldDirections = 0;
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
                data.skip((data.readShort() >> 1) * 4);
            }

            rawWords = new int[data.readShort() >> 1];
            for (int i = 0; i < rawWords.length; ++i) {
                rawWords[i] = data.readInt();
            }

            data.close();
        } catch (Exception ignored) {
        }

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
                flagBits[j] = (byte) ((rawWords[i] & 0xFC00) >> 10 + j & 1);
            }

            short baseX = (short) (cellIndex % tileCols[levelIndex] * 64 + totalX);
            short baseY = (short) (cellIndex / tileCols[levelIndex] * 64 + totalY);
            int[] offset = objectOffset(kind);
            short posX = (short) (baseX + offset[0]);
            short posY = (short) (baseY + offset[1]);

            if (inPreamble) {
                if ((rawWords[i] & 0xE0000000) == 0) {
                    if (kind == 2) {
                        addObject((byte) (3 + (flagBits[1] << 1) + flagBits[0]), false, posX, posY);
                    } else if (kind != 0 && kind != 3 && kind != 4) {
                        if (kind == 1 || kind == 5) {
                            objectData[3 * objectCount] = posX;
                            objectData[3 * objectCount + 1] = posY;
                            objectData[3 * objectCount + 2] = (short) ((kind + 1 << 3) + flagBits[0]);
                            ++objectCount;
                        }
                    } else {
                        // Kinds 0, 3 and 4 are numbered spawn points, counted from 1. The one
                        // whose number equals sectionId places the player. Earlier ones are
                        // dropped, and later ones are kept as objects with their number in the
                        // high byte.
                        ++spawnCount;
                        if (spawnCount == sectionId) {
                            pendingPos[0] = posX;
                            pendingPos[1] = posY + 1;
                            // Flag 0 picks lockDirection of 2 or 4 and spawnDirection of 2 or 1.
                            lockDirection = 2 << flagBits[0];
                            spawnDirection = (byte) (2 - flagBits[0]);
                            startCameraPos[0] = checkpointCamera[0];
                            startCameraPos[1] = checkpointCamera[1];
                            // A checkpoint camera of -1 means no camera position was kept. The camera is then
                            // placed left of and above the spawn and clamped to the map.
                            if (startCameraPos[0] == -1) {
                                // Clamp x to [0, (cols*4 - 15)*16] so a 15-cell, 240 px view stays
                                // inside. Spawn x 500 with lockDirection 2 gives 496 - 32 = 464.
                                // With 4 it moves a further 192 left.
                                startCameraPos[0] = Math.max(0, Math.min((tileCols[levelIndex] * 4 - 15) * 16, pendingPos[0] / 16 * 16 - 32 - (lockDirection >> 2) * 12 * 16));
                                startCameraPos[1] = Math.max(0, Math.min((rowCounts[levelIndex] * 4 - 14) * 16, pendingPos[1] / 64 * 64 - 160));
                            }
                        } else if (spawnCount > sectionId) {
                            objectData[3 * objectCount] = posX;
                            objectData[3 * objectCount + 1] = posY;
                            objectData[3 * objectCount + 2] = (short) ((spawnCount << 8) + (kind + 1 << 3) + flagBits[0]);
                            ++objectCount;
                        }
                    }
                } else {
                    inPreamble = false;
                    groupSize = (byte) ((rawWords[i] & 0xE0000000) >> 29 & 7);
                    groupIndex = 0;
                    objectData[3 * objectCount] = posX;
                    objectData[3 * objectCount + 1] = posY;
                    objectData[3 * objectCount + 2] = (short) (((kind & 6) >> 1) + (groupId << 8));
                    ++objectCount;
                    ++groupId;
                }
            } else {
                // Enemies in groups numbered up to checkpointGroup are not created, but kinds above 12
                // always are.
                if (groupId - 1 > checkpointGroup || kind > 12) {
                    short[] points = new short[2];
                    points[0] = (short) (posX - getFrameWidth(5, objectFrames[kind]) / 2);
                    points[1] = (short) (posY + getFrameHeight(5, objectFrames[kind]) / 2);
                    enemies[enemyCount] = new EnemySprite((byte) (kind & 63), points, flagBits, (byte) (groupId - 1));
                    ++enemyCount;
                }
                ++groupIndex;
                inPreamble = groupIndex == groupSize;
            }
        }

    }

    private static int[] objectOffset(int kind) {
        int[] offsets = new int[2];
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

  private void updateCurrentScene()
  {
    if (nextScene != 0) {
      freeResources(currentScene);
      changeScene(nextScene);
      nextScene = 0;
      return;
    }if ((menuStage == 0) && (hintTimer == 0)) {
      sceneTicks += 1;if (sceneTicks == 0) sceneTicks = 5000;
    }
    if (currentScene == 6)
    {
      if (sceneTicks == 5) {
        playMidi(1, PLAY_ONCE); markFrameTime();
      }
      if ((sceneTicks <= 5) || (!isTimeUp(10000))) return; stopMidi();
      nextScene = 127; return;
    }
    if (currentScene == 2) {
      loadSprite(3, "/toki_cosas", 25, dimensions); loadStepsLeft -= 1; setScreen(MENU_STATUS);
      loadSprite(10, "/typo1", 160, glyphSize); loadStepsLeft -= 1; setScreen(MENU_STATUS);
      if (frameSizes[9] == null) loadSprite(9, "/typo0", 160, glyphSize);
      if (frameSizes[10] == null) loadSprite(10, "/typo1", 160, glyphSize);
      fontVariant = 0; loadStepsLeft -= 1; setScreen(MENU_STATUS);
      if (frameSizes[11] == null) loadSprite(11, "/iconos_fases", 5, iconLayout);
      loadStepsLeft -= 1; setScreen(MENU_STATUS);
      if (optionImages == null) loadOptionImages();
      loadStepsLeft -= 1; setScreen(MENU_STATUS);
      if (frameSizes[12] == null) loadSprite(12, "/botones", 6, buttonLayout);
      loadStepsLeft -= 1; setScreen(MENU_STATUS);

      nextScene = 127; return;
    }
    if (currentScene == 1) {
      updateCarousel(); return;
    }
    if (currentScene == 8) {
      updateScoreTable(); return;
    }
    if (currentScene == 9) {
      updateIntroPages(); return;
    }
    if (currentScene == 4)
    {
      handlePauseKey();if ((hintsOn == 1) && (hintTimer == 0) && (levelIndex == 0) && (findHintTile()))
      {
        hintTimer = 100; pressedKey = 0;
      }
      if (hintTimer > 0) {
        if ((hintTimer < 96) && (pressedKey != 0)) {
          hintTimer = 1; pressedKey = 0;
        }
        // Offset 32 is the last record. Closing it sets hintsOn to 0, so no further boxes open.
        hintTimer -= 1;if ((hintTimer == 0) && (hintOffset == 32)) { hintsOn = 0; saveRecord(); }
      }

      if ((sceneTicks <= 20) || (menuStage != 0) || (hintTimer != 0)) {
        return;
      }
      updateGame(); return;
    }

    if (currentScene == 5) {
      if ((sceneTicks == 80) || (pressedKey != 0)) {
        pressedKey = 0;
        // Leaves after 80 ticks or on a key press. insertScore picks scene 11 or scene 8, and
        // sceneTicks restarts at 10 for scene 8.
        deathPenalty = 1;if ((insertScore())) { 
          nextScene = 11; 
          return; } sceneTicks = 10; nextScene = 8; return;
      }
    } else if (currentScene == 7) {
      updateStory((byte)1);if ((!isTimeUp(10000)) || (animState != 3)) {
        return;
      }
      pressedKey = 0;
      deathPenalty = 1;if ((insertScore())) { 
        nextScene = 11; 
        return; } sceneTicks = 10; nextScene = 8;
    } else { if (currentScene == 10) {
        updatePromoPages(); return;
      }
      if (currentScene == 11) {
        updateAliasEditor(); return;
      }
      if (currentScene == 12) {
        updateServerScore(); return;
      }
      if (currentScene == 3) {
        updateStory((byte)0); return;
      }
      if (currentScene == 13) {
        animatePanel();if (pressedKey == -7) {
          softKeyAction = 2; nextScene = 1; startMenu = 0;
        }
      } else if (currentScene == 14) {
        animatePanel();if (pressedKey == -6) {
          if (messageType == 0) {
            softKeyAction = 1; exitGame();
          } else if (messageType == 1) {
            softKeyAction = 1; focusIndex = 0; continueMode = 0; nextScene = 1; startMenu = 1;
            pressedKey = 0;if (hintsOn == 1) {
              for (int i = 0; i < 36; i += 4)
                hintData[(i + 2)] = 0;
            }
          }
        }
        else if (pressedKey == -7) {
          softKeyAction = 2; nextScene = 1; startMenu = 0; pressedKey = 0;
        }
      }
    }
  }

  // One logic tick of a running level.
  private static void updateGame() {
    if (lives == 0) {
      playMidi(4, PLAY_ONCE);
      nextScene = 5; pressedKey = 0;
      saveRecord();
      return;
    }

    tickTime = System.currentTimeMillis();
    countdownTick = (playerState != 5) && (lastSecond / 2000L != tickTime / 2000L);
    if (countdownTick) {
      lastSecond = tickTime;
      timeLeft = (short)Math.max(timeLeft - 1, 0);
      shieldHits = (byte)Math.max(0, shieldHits - 1);
      weaponTimer = (byte)Math.max(0, weaponTimer - 1);
    }

    if (weaponTimer == 0) { weaponType = 0; }

    if (timeLeft == 0) {
      if (playerState == 5)
      {
        setScreen(MENU_BADGE);
        waitFrame(3100);
        levelStats[levelIndex][9] += 1;
        // unlockedLevels follows the highest level reached and is capped at 5.
        levelIndex += 1;if (levelIndex == unlockedLevels) unlockedLevels = ((byte)Math.min(unlockedLevels + 1, 5));
        checkpointCamera[0] = checkpointCamera[1] = -1;
        blockTiles = null;
        enemies = null;
        objectData = null;
        unloadSprite(4);
        System.gc();
        if (levelIndex < 5) {
          sceneTicks = 1;
          loadLevel();
        }
        else {
          nextScene = 7;
          currentScene = -1;
          saveRecord();
        }return; }

      // Runs only on entry. velocityY 20 and gravity 4 are the same start values used wherever state
      // 6 is set.
      if ((playerState != 6)) {
        playerState = 6;
        velocityY = 20;
        gravity = 4;
      }
    }

    // After more than 500 ms without input, airDirection resets, except in state 2.
    if ((playerState != 2) && (tickTime - lastInputTime > 500L)) {
      airDirection = 0;
    }
    movePlayer();
    updateBullets();
    updatePlayer();

    if (bossState == -1) {
      chooseTarget();
      checkObjectCollisions();
      checkActivators = (checkScrollTriggers = true);
      updateObjects();
      checkTriggers();
    }
    else {
      updateBoss();
    }
    updateCamera();
    handleInput();
  }

  private static void paintCurrentScene() {
    if (currentScene == 6) {
      drawBackground(); return;
    }if (currentScene == 1) {
      drawMenuBar(); return;
    }
    if (currentScene == 8) {
      drawScoreTable(); return;
    }if (currentScene == 9) {
      drawIntroPages(); return;
    }if (currentScene == 4) {
      paintGame(); return;
    }
    if (currentScene == 5)
    {
      messageLines = new String[4];
      messageLines[0] = lookupString(textResource, 8, 0);
      messageLines[1] = lookupString(textResource, 14, 0);
      messageLines[2] = lookupString(textResource, 9, 0);
      messageLines[3] = Integer.toString(score);
      paintMessage();
    }
    else {
      if (currentScene == 7) {
        drawStory((byte)1);
        activeGraphics.setColor(palette[1]);
        drawText(lookupString(textResource, 0, 3), 120, 320 - 2 * fontHeight, 17);
        drawText(new StringBuffer().append(lookupString(textResource, 9, 0)).append(": ").append(String.valueOf(score)).toString(), 120, 320 - fontHeight, 17);
        return;
      }
      if (currentScene == 10) {
        drawPromoPages(); return;
      }
      if (currentScene == 11) {
        drawNameEntry(); return;
      }if (currentScene == 12)
      {
        drawScrollList(23, 0, 5);
        drawMenuBar();
      }
      else {
        if (currentScene == 3) {
          drawStory((byte)0); return;
        }
        if ((currentScene == 13) || (currentScene == 14))
        {
          drawScrollList(23, 0, listImages.length);
          drawMenuBar();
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
    for (int i = 0; i < messageLines.length; i++) {
      activeGraphics.setColor(palette[0]);
      drawText(messageLines[i], 121, (320 - messageLines.length * fontHeight >> 1) + i * fontHeight + 1, 17);
      activeGraphics.setColor(palette[1]);
      drawText(messageLines[i], 120, (320 - messageLines.length * fontHeight >> 1) + i * fontHeight, 17);
    }

    if ((sceneTicks >> 1) % 2 == 0)
      drawText(lookupString(textResource, 10, 0), 120, 320, 33);
  }

  private static void paintGame()
  {
    if (menuStage != 0) {
      drawPauseMenu(); return;
    }if (hintTimer > 0) {
      paintHint(); return;
    }

    paintScene();
    clipEnabled = true;
    if (bossState == -1) {
      drawEnemies();
      drawObjects();
    } else {
      drawBoss();
    }
    drawPlayer();
    activeGraphics.setClip(0, 0, 240, 320);
    clipEnabled = false;
    paintHud();

    // Level title shown during the first frames of a level.
    if ((sceneTicks > 20) || (lives <= 0)) return;
    String title = lookupString(textResource, (byte)(8 + levelIndex), 1);
    if (levelIndex < 5) {
      title = new StringBuffer().append(lookupString(textResource, 21, 0)).append(" ").append(levelIndex + 1).append(" - ").append(title.substring(1, title.indexOf('>'))).toString();
    }
    if (frameSizes[9] == null) loadSprite(9, "/typo0", 160, glyphSize);
    drawText(title, 0, 120, 112, 65);

    if ((sceneTicks >> 1) % 2 == 0) {
      drawText(lookupString(textResource, 18, 0), 0, 120, 144, 65);
    }

    if (sceneTicks == 20) {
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
      shownScore = (shownGems = shownLives = shownLevel = -1);
      shownTime = -1;
    }

    if (lives != shownLives) {
      drawNumber(lives, 1, 27, 305);
      shownLives = lives;
    }if (gems != shownGems) {
      drawNumber(gems, 2, 74, 305);
      shownGems = gems;
    }
    if (levelIndex != shownLevel) {
      drawNumber(Math.min(5, levelIndex + 1), 1, 161, 305);
      shownLevel = levelIndex;
    }
    if (score != shownScore) {
      drawNumber(score, 7, 161, 285);
      shownScore = score;
    }
    if (timeLeft != shownTime) {
      drawNumber(timeLeft, 3, 202, 305);
      shownTime = timeLeft;
    }
    hudDirty = false;
  }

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

  private static void paintHint() {
    int top = clipY;
    if (fullRedraw) {
      paintScene();
      clipEnabled = true;
      if (bossState == -1) {
        drawEnemies();
        drawObjects();
      } else {
        drawBoss();
      }
      drawPlayer();
      clipEnabled = false;
      paintHud();
    }

    activeGraphics.setClip(clipX, clipY, clipW, clipH);
    setDrawColor(palette[0]);
    activeGraphics.fillRect(0, top, 240, 4 * fontHeight + 6);
    setDrawColor(palette[5]);
    activeGraphics.fillRect(1, top + 1, 238, 4 * fontHeight + 4);
    setDrawColor(palette[1]);

    for (int i = 0; i < hintData[(hintOffset + 3)]; i++)
    {
      drawText(lookupString(textResource, i, hintOffset / 4 + 11), 120, top + 3 + i * fontHeight, 17);
    }
  }

  /**
   * hintData holds 9 records of 4 bytes: tile x, tile y (64 px cells), a shown flag, and the
   * line count read by paintHint. A matching record is marked shown so it fires once, and
   * hintOffset keeps its byte offset (0 to 32).
   */
  private static boolean findHintTile() {
    int tx = playerPos[0] / 64;
    int ty = playerPos[1] / 64;
    for (int i = 0; i < 36; i += 4) {
      if ((tx != hintData[i]) || (ty != hintData[(i + 1)]) || (hintData[(i + 2)] != 0))
        continue;
      hintOffset = i;
      hintData[(i + 2)] = 1;
      return true;
    }
    return false;
  }

  private static void paintScene() {
    if (fullRedraw) {
      activeGraphics.setColor(palette[0]);
      activeGraphics.fillRect(0, 0, 240, 320);
    }
    clipOffset = 0;
    if (fullRedraw) {
      setMapPosition(cameraPos[0], cameraPos[1]);
    }
    paintMap(activeGraphics);
    clipOffset = clipY;
    activeGraphics.setClip(0, 0, 240, 320);
    // fullRedraw requests a single full redraw. Clearing it here means later frames paint
    // without clearing the screen.
    fullRedraw = false;
  }

  // Scans the 64-pixel map cells under the rectangle for a tile whose top two bits equal mask.
  private static boolean hitsTile(int x, int y, int width, int height, int dirX, int dirY, int mask)
  {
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
      if (col0 + cols >= tileCols[levelIndex]) {
        cols = tileCols[levelIndex] - col0 - 1;
      }
      if (row0 + rows >= rowCounts[levelIndex]) {
        rows = rowCounts[levelIndex] - row0 - 1;
      }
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
          if ((tileMap[cell] & 0xC0) == mask)
          {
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
    if (playerState != 6) {
      bounds[0] = playerPos[0];
      bounds[1] = playerPos[1] - getFrameHeight(1, bodyFrame);
      bounds[2] = playerPos[0] + getFrameWidth(1, bodyFrame);
      bounds[3] = playerPos[1];
      // gunOffsetY has 14 entries per frame row. Frames above 8 keep the plain frame height.
      if (bodyFrame <= 8) {
        bounds[1] += gunOffsetY[14 * bodyFrame + gunFrame];
      }
    }
    return bounds;
  }

  private static byte getFloorType()
  {
    byte[] tiles = new byte[2];
    tiles[0] = collisionMap[levelIndex][(getTile(playerPos[0], playerPos[1]) & 0x3F)];
    tiles[1] = collisionMap[levelIndex][(getTile(playerPos[0] + 16, playerPos[1]) & 0x3F)];

    byte maxTile = 0;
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
      playerPos[1] = ((playerPos[1] + 16) / 16 * 16);
      climb = 1;
      velocityY = 0;
      gravity = 0;
    }
    return (byte)climb;
  }

  private static void updatePlayer()
  {
    int ladderCol;
    if ((playerState == 6) || (playerState == 5)) return;
    int dx = playerPos[0] - prevPlayerPos[0];
    int dy = playerPos[1] - prevPlayerPos[1];

    // Collision types of the two columns and three rows around the player.
    byte[] probes = new byte[6];
    for (int p = 0; p < probes.length; p++) {
      probes[p] = collisionMap[levelIndex][(getTile(playerPos[0] + 16 * (p / 3), playerPos[1] - 1 - 16 * (p % 3)) & 0x3F)];
    }

    int best = 0;ladderCol = -1;
    for (int q = 0; q < probes.length; q++) {
      if (probes[q] > probes[best]) best = q;
      if (probes[q] == 2) ladderCol = q / 3;
    }

    byte slopeDir = (byte)((tileMap[(playerPos[1] / 64 * tileCols[levelIndex] + playerPos[0] / 64)] >> 6 & 0x3));

    int slip = (((slopeDir == 1) && (dx > 0)) || ((slopeDir == 2) && (dx < 0))) && (playerPos[0] / 64 != prevPlayerPos[0] / 64) ? 1 : 0;
    if (probes[best] == 5) {
      playerState = 6;
      velocityY = 20;
      gravity = 4;
      return;
    }

    if ((playerState == 4) || (playerState == 3)) {
      if (probes[best] == 4) {
        if ((dx != 0) && (canGrabLadder)) {
          playerState = 1; return;
        }if ((dx != 0) && (!canGrabLadder)) {
          playerState = 2; return;
        }if (dy == 0) return;if (best % 3 == 0) {
          playerState = 3; airDirection = 0; return; }
        playerState = 4; return;
      }
      if ((probes[best] != 2) && (playerState == 3)) {
        playerState = 0;
        // Leaving the climb snaps x to the 16 px grid, shifted by (ladderSide-1) columns. For example
        // x 37 with ladderSide 2 becomes 48.
        playerPos[0] = (playerPos[0] / 16 * 16 + (ladderSide - 1) * 16);
        direction = (byte)ladderSide;
        pressedKey = 0; return;
      }
      if ((probes[best] != 2) && (playerState == 4)) {
        playerState = 2;
        playerPos[0] = (playerPos[0] / 16 * 16 + (ladderSide - 1) * 16);
        direction = (byte)ladderSide;
        pressedKey = 0;
      }
      return;
    }
    // Column to check for walls: 0 is the left probe column, 1 the right. The division needs
    // lockDirection from 2 to 4 (4/2-1 = 1, 4/3-1 = 0, 4/4-1 = 0); any other value indexes outside
    // probes unless direction is 1 or 2.
    byte lookAhead = (byte)(4 / lockDirection - 1);
    if ((direction == 1) || (direction == 2)) {
      lookAhead = (byte)(direction - 1);
    }
    if ((slip != 0) || (probes[(3 * lookAhead + 1)] == 1) || (probes[(3 * lookAhead + 2)] == 1))
    {
      // prevPlayerPos is the fallback position. A blocked move restores x, and also y while
      // velocityY is positive, and then negates velocityY.
      playerPos[0] = prevPlayerPos[0];
      if (velocityY > 0) {
        playerPos[1] = prevPlayerPos[1];
        velocityY = ((byte)-velocityY);
      }

      airDirection = 0;if ((platformIndex != -1) && (probes[(3 * lookAhead + 2)] == 1) && (probes[(3 * lookAhead + 1)] != 1) && (enemies[platformIndex].getDirectionToTarget() == -1))
      {
        enemies[platformIndex].pathIndex = ((byte)((enemies[platformIndex].pathIndex + 1) % (enemies[platformIndex].path.length >> 1)));
      }
    }
    else if (((playerState == 0) || (playerState == 1)) && (probes[(3 * lookAhead)] == 1) && (probes[(3 * lookAhead + 1)] != 1) && (probes[(3 * lookAhead + 2)] != 1))
    {
      playerPos[1] -= 16;
    }
    else if ((ladderCol != -1) && (canGrabLadder))
    {
      if (playerState != 4) {
        playerPos[0] = (playerPos[0] / 16 * 16 + 16 * ladderCol - 12);
      }
      playerState = 4;
      velocityY = 0;
      gravity = 0;
      if ((pressedKey == KEY_NUM4) || (pressedKey == KEY_NUM6))
      {
        pressedKey = 0;
      }
    }

    byte floor = getFloorType();
    if ((playerState == 4) || (playerState == 3) || (floor != 0))
    {
      if (floor == 5) {
        playerState = 6;
        velocityY = 20;
        gravity = 4;
      }
      else if ((floor == 3) || ((floor == 4) && (direction != 3))) {
        platformIndex = -1;
        playerState = 1;
        playerPos[1] = (playerPos[1] / 16 * 16);
      }
      else if (floor == 1) {
        platformIndex = -1;
        if (playerState != 1) playerState = 0;
        playerPos[1] = (playerPos[1] / 16 * 16);
        velocityY = 0;
        gravity = 0;
        canGrabLadder = true;
        extraSpeed = 0;
      }
    }
    else if (tryClimb() == 0) {
      // With no floor and nothing to climb, the player falls. velocityY and gravity start only when
      // gravity is 0, so a fall already under way keeps its values.
      playerState = 2;
      if (gravity == 0) {
        velocityY = 0;
        gravity = 4;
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
            if (kind == 0 && checkActivators && group > activeGroup) {
                byte axis = (byte) (objectData[3 * index + 2] & 3);
                // The flag is cleared before the test, so only the first activator with a group
                // above activeGroup is tested per call. Groups therefore fire in increasing order.
                checkActivators = false;
                int hit;
                if (axis % 2 == 0) {
                    hit = playerPos[axis / 2] > objectData[3 * index + axis / 2] && prevPlayerPos[axis / 2] <= objectData[3 * index + axis / 2] ? 1 : 0;
                } else {
                    hit = playerPos[axis / 2] <= objectData[3 * index + axis / 2] && prevPlayerPos[axis / 2] > objectData[3 * index + axis / 2] ? 1 : 0;
                }
                if (hit != 0) {
                    for (int n = 0; n < enemyCount; n++) {
                        if (enemies[n] != null && enemies[n].group == group) {
                            enemies[n].resetTimer();
                        }
                    }
                    activeGroup = group;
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
                        shieldHits = 20;
                    }
                    if (item <= 2) {
                        score += 500 * (item / 2 + 1);
                        if (item == 2) {
                            gems++;
                        }
                        if (gems == 20) {
                            gems = 0;
                            lives++;
                        }
                    } else if (item <= 4) {
                        weaponTimer = 10;
                        weaponType = (byte) (item - 2);
                    } else if (item == 6) {
                        lives++;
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
            // horizontal scroll lock
            if (kind == 1 && checkScrollTriggers) {
                checkScrollTriggers = false;
                int hit;
                if ((objectData[3 * index + 2] & 1) % 2 == 0) {
                    hit = playerPos[0] > objectData[3 * index] && prevPlayerPos[0] <= objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1 : 0;
                } else {
                    hit = playerPos[0] <= objectData[3 * index] && prevPlayerPos[0] > objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1 : 0;
                }
                if (hit != 0) {
                    checkpointGroup = activeGroup;
                    sectionId = (byte) ((objectData[3 * index + 2] & 0xff00) >> 8);
                    saveCheckpoint();
                    // Bit 0 picks the side: 0 gives lockDirection 2 and spawnDirection 2, 1 gives 4
                    // and 1. Only one scroll trigger is tested per call because the flag is
                    // cleared first.
                    lockDirection = 2 << (objectData[3 * index + 2] & 1);
                    pendingPos[0] = objectData[3 * index];
                    pendingPos[1] = objectData[3 * index + 1];
                    spawnDirection = (byte) (2 - (objectData[3 * index + 2] & 1));
                    checkpointCamera[0] = cameraPos[0];
                    checkpointCamera[1] = cameraPos[1];
                    if (sectionId == 8) {
                        playMidi(5, PLAY_LOOP);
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
            if (kind != 4 && kind != 5 || !checkScrollTriggers) {
                // direction hint
                if (kind == 2) {
                    byte side;
                    int hit;
                    if ((side = (byte) ((objectData[3 * index + 2] & 1) % 2)) == 1) {
                        hit = playerPos[0] >= objectData[3 * index] && prevPlayerPos[0] <= objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1
                                : 0;
                    } else {
                        hit = playerPos[0] <= objectData[3 * index] && prevPlayerPos[0] >= objectData[3 * index] && abs(playerPos[1] - objectData[3 * index + 1]) <= 224 ? 1
                                : 0;
                    }
                    if (hit != 0) {
                        ladderSide = (byte) (2 - side);
                    }
                    index++;
                    continue;
                }
                // boss arena entrance
                if (kind == 6) {
                    int hit;
                    if ((objectData[3 * index + 2] & 1) % 2 == 0) {
                        hit = playerPos[0] > objectData[3 * index] && prevPlayerPos[0] <= objectData[3 * index] && playerPos[1] <= objectData[3 * index + 1] && bossState == -1 ? 1
                                : 0;
                    } else {
                        hit = playerPos[0] <= objectData[3 * index] && prevPlayerPos[0] > objectData[3 * index] && playerPos[1] <= objectData[3 * index + 1] && bossState == -1 ? 1
                                : 0;
                    }
                    if (hit != 0) {
                        unloadSprite(5);
                        // The enemy sheet is freed and a collection requested before the shot
                        // array is allocated; loadLevel loads the sheet again.
                        System.gc();
                        bossState = 0;
                        bossTimer = 10;
                        bossPathMode = 0;
                        bossPos[0] = bossHome[0] = cameraPos[0] + 192;
                        bossPos[1] = bossHome[1] = cameraPos[1] + 128;
                        bossHealth = lastBossHealth = (byte) (10 + (levelIndex + 1) * 5);
                        bossShotCount = 0;
                        bossShots = new EnemySprite[6];
                        continue;
                    }
                    index++;
                    continue;
                }
                index++;
                continue;
            }
            // vertical scroll lock
            checkScrollTriggers = false;
            int hit;
            if (kind == 4) {
                hit = playerPos[1] < objectData[3 * index + 1] && prevPlayerPos[1] >= objectData[3 * index + 1] && abs(playerPos[0] - objectData[3 * index]) <= 240 ? 1 : 0;
            } else {
                hit = playerPos[1] > objectData[3 * index + 1] && prevPlayerPos[1] <= objectData[3 * index + 1] && abs(playerPos[0] - objectData[3 * index]) <= 240 ? 1 : 0;
            }
            if (hit != 0) {
                checkpointGroup = activeGroup;
                sectionId = (byte) ((objectData[3 * index + 2] & 0xff00) >> 8);
                saveCheckpoint();
                lockDirection = 2 << (objectData[3 * index + 2] & 1);
                pendingPos[0] = objectData[3 * index];
                pendingPos[1] = objectData[3 * index + 1];
                // lockDirection is 2 or 4 from bit 0, so spawnDirection is 2 or 1, as for horizontal
                // locks.
                spawnDirection = (byte) (4 / lockDirection);
                checkpointCamera[0] = cameraPos[0];
                checkpointCamera[1] = cameraPos[1];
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
        if (fullRedraw) {
            scrollX = cameraPos[0];
            scrollY = cameraPos[1];
        }
        lastViewPos[0] = cameraPos[0];
        lastViewPos[1] = cameraPos[1];
        if (playerState == 6) {
            return;
        }
        if (lockDirection == 2) {
            viewOffsetX = 56;
        } else if (lockDirection == 4) {
            viewOffsetX = clipW - 48 - 8;
        }
        // Keeps the player's x 16 pixels right of the lock offset: 56 for lock 2, clipW - 56
        // for lock 4.
        int targetX = playerPos[0] + 16 - viewOffsetX;
        int targetY;
        // stop the view at solid blocks in the scroll direction
        if ((targetY = playerPos[1] - (clipH - 64)) < scrollY) {
            if (hitsTile(targetX, targetY, clipW, scrollY - targetY, 1, -1, 192)) {
                // hitY is read as a block index (row * columns + column). A negative value
                // holds the view still.
                if (hitY < 0) {
                    targetY = scrollY;
                } else {
                    targetY = (hitY / tileCols[levelIndex] + 1) * 64;
                }
            }
        } else if (targetY > scrollY && hitsTile(scrollX, scrollY + clipH, clipW, targetY - scrollY, 1, 1, 192)) {
            if (hitY < 0) {
                targetY = scrollY;
            } else {
                targetY = hitY / tileCols[levelIndex] * 64 - clipH;
            }
        }
        if (targetX < scrollX) {
            if (hitsTile(targetX, targetY, scrollX - targetX, clipH, -1, 1, 128)) {
                if (hitX < 0) {
                    targetX = scrollX;
                } else {
                    targetX = (hitX + 1) % tileCols[levelIndex] * 64;
                }
            }
        } else if (targetX > scrollX && hitsTile(scrollX + 240, scrollY, targetX - scrollX, clipH, 1, 1, 64)) {
            if (hitX < 0) {
                targetX = scrollX;
            } else {
                targetX = hitX % tileCols[levelIndex] * 64 - 240;
            }
        }
        scrollMap(targetX, targetY);
        cameraPos[0] = scrollX;
        cameraPos[1] = scrollY;
    }

    // Blocks are 64x64 pixels made of 4x4 tiles of 16 pixels.
    public static int getTile(int x, int y) {
        int clampedX = Math.max(0, x);
        int clampedY = Math.max(0, y);
        int column = clampedX / 64 % tileCols[levelIndex];
        int rowOffset = clampedY / 64 % rowCounts[levelIndex] * tileCols[levelIndex];
        int tileRow = clampedY % 64 / 16 * 4;
        int tileColumn = clampedX % 64 / 16;
        return blockTiles[(tileMap[rowOffset + column] & 0x3f) * 4 * 4 + tileRow + tileColumn];
    }

    private static void movePlayer() {
        prevPlayerPos[0] = playerPos[0];
        prevPlayerPos[1] = playerPos[1];
        if (playerState == 5) {
            // level clear: count the bonus into the score
            if (timeLeft > 0) {
                byte step = (byte) Math.min(10, timeLeft);
                timeLeft -= step;
                score += 10 * step;
            }
            return;
        }
        if (playerState == 6) {
            if (playerPos[1] - cameraPos[1] > 320) {
                lives = (byte) Math.max(0, lives - deathPenalty);
                levelStats[levelIndex][sectionId]++;
                enemies = null;
                objectData = null;
                setScreen(MENU_BADGE);
                stopMidi();
                loadLevel();
                return;
            }
            playerPos[1] = Math.max(0, playerPos[1] - velocityY);
            velocityY = (byte) Math.max(-16, velocityY - gravity);
            return;
        }
        if (playerState == 2) {
            playerPos[0] += extraSpeed;
            playerPos[1] = Math.max(0, Math.min(rowCounts[levelIndex] * 64, playerPos[1] - velocityY));
            velocityY = (byte) Math.max(-16, velocityY - gravity);
            duck = false;
            if (airDirection == 1) {
                playerPos[0] = Math.max(0, playerPos[0] - 4);
            } else if (airDirection == 2) {
                playerPos[0] = Math.min(tileCols[levelIndex] * 64 - getFrameWidth(1, 0), playerPos[0] + 4);
            }
            if (inputDirection != 0) {
                direction = inputDirection;
                return;
            }
        } else {
            if (playerState == 0 || playerState == 1) {
                if (stepIndex > 0) {
                    stepIndex = 0;
                }
                if (inputDirection == 0) {
                    stepIndex = 0;
                    stepDelta = 0;
                } else if (inputDirection == 1) {
                    if (stepDelta == 0) {
                        stepDelta = -1;
                    }
                    playerPos[0] = Math.max(0, playerPos[0] - moveTable[playerState][stepIndex + 2]);
                } else if (inputDirection == 2) {
                    if (stepDelta == 0) {
                        stepDelta = -1;
                    }
                    playerPos[0] = Math.min(tileCols[levelIndex] * 64 - getFrameWidth(1, 0), playerPos[0] + moveTable[playerState][stepIndex + 2]);
                }
                if (inputDirection != 0) {
                    direction = inputDirection;
                }
                inputDirection = 0;
                return;
            }
            if (playerState == 4 || playerState == 3) {
                if (inputDirection == 0) {
                    stepIndex = 0;
                    stepDelta = 0;
                } else if (inputDirection == 4) {
                    playerPos[1] = Math.max(0, playerPos[1] - 12);
                    if (stepDelta == 0) {
                        stepDelta = 1;
                    }
                } else if (inputDirection == 3) {
                    playerPos[1] = Math.min(rowCounts[levelIndex] * 64, playerPos[1] + 12);
                    if (stepDelta == 0) {
                        stepDelta = 1;
                    }
                }
                if (inputDirection != 0) {
                    direction = inputDirection;
                }
                inputDirection = 0;
            }
        }
    }

    private static void checkObjectCollisions() {
        if (playerState == 6) {
            return;
        }
        for (int n = 0; n < visibleCount; n++) {
            int id = visibleEnemies[n];
            if (enemies[id] != null) {
                byte contact;
                if ((contact = collideObject(id)) == 0) {
                    if (grabbedIndex == id) {
                        grabbedIndex = 0;
                        ropeReleased = true;
                    }
                } else if (enemies[id].type < 12) {
                    if (playerState == 2 && (contact & 4) == 4 || contact != 16 && shieldHits > 0) {
                        shieldHits = (byte) Math.max(0, shieldHits - 1);
                        enemies[id].health--;
                        velocityY = 20;
                    } else if (contact == 16 && shieldHits > 0) {
                        shieldHits = (byte) Math.max(0, shieldHits - 1);
                    } else if (contact != 0) {
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                } else if (enemies[id].type == 12) {
                    if (contact != 0 && enemies[id].health > 0 || contact == 16 && enemies[id].health <= 0) {
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                } else if (enemies[id].type == 17 && enemies[id].charge == 0 || enemies[id].type == 18
                        || enemies[id].type == 19 && shieldHits == 0) {
                    if (contact != 0) {
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                } else if (enemies[id].type > 15 && platformIndex != id) {
                    // rope: grab or let go when reaching its middle
                    if (enemies[id].type == 16) {
                        airDirection = 0;
                        int ropeCenter = enemies[id].position[0] + getFrameWidth(5, objectFrames[16]) / 2;
                        int playerCenter = playerPos[0] + getFrameWidth(1, bodyFrame) / 2;
                        int grab;
                        if ((grab = grabbedIndex != 0 && grabbedIndex != id || (enemies[id].direction != 0 || playerCenter <= ropeCenter) && (enemies[id].direction != 1 || playerCenter >= ropeCenter)
                                ? 0 : 1) != 0 && enemies[id].timer == 0) {
                            grabbedIndex = (byte) id;
                            ropeReleased = !ropeReleased;
                            if (!ropeReleased) {
                                enemies[id].timer = 1;
                            } else {
                                playerState = 2;
                                velocityY = 48;
                                gravity = 4;
                            }
                        } else if (grab == 0) {
                            grabbedIndex = 0;
                            ropeReleased = true;
                        }
                    }
                } else {
                    // platform: stand on it and move along with it
                    if ((contact & 4) == 4 || platformIndex == id) {
                        int step = 4;
                        if (enemies[id].type == 15) {
                            step = 16;
                        }
                        if (!duck) {
                            playerState = 0;
                        } else {
                            playerState = 1;
                        }
                        velocityY = 0;
                        gravity = 0;
                        playerPos[1] = enemies[id].position[1] - getFrameHeight(5, objectFrames[enemies[id].type]);
                        // Type 15 centres the player on itself until extraSpeed is set. From then
                        // on it pushes at 16 pixels per tick.
                        if (enemies[id].type == 15 && extraSpeed == 0) {
                            playerPos[0] = enemies[id].position[0] + (getFrameWidth(5, objectFrames[15]) >> 1) - (getFrameWidth(1, bodyFrame) >> 1);
                        }
                        if (enemies[id].isAtWaypoint() == 0 && platformIndex != -1) {
                            playerPos[0] += step * enemies[id].getDirectionToTarget();
                        }
                        platformIndex = (byte) id;
                        if (enemies[id].type == 15) {
                            extraSpeed = 16;
                            airDirection = 0;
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
            int[] bossBounds = new int[4];
            bossBounds[0] = bossPos[0];
            bossBounds[1] = bossPos[1] - getFrameHeight(4, 3);
            bossBounds[2] = bossPos[0] + getFrameWidth(4, 3);
            bossBounds[3] = bossPos[1];
            for (int corner = 0; corner < bounds.length; corner++) {
                touching = touching == 0 && !isInRect(bounds[corner % 2 << 1], bounds[(corner / 2 << 1) + 1], bossBounds) ? 0 : 1;
            }
            if (touching != 0) {
                playerState = 6;
                velocityY = 10;
                gravity = 4;
                return;
            }
            int playerX = playerPos[0] + (getFrameWidth(1, bodyFrame) >> 1);
            int playerY = playerPos[1] - (getFrameHeight(1, bodyFrame) >> 1);
            int dx = bossPos[0] + (getFrameWidth(3, 28) >> 1) - playerX;
            int dy;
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
            if ((aimMask & 1) == 1 && direction == 2 || (aimMask & 2) == 2 && direction == 1) {
                aimMask = 0;
            }
            return;
        }
    }

    // Drops off-screen boss shots, checks contact and aims at the nearest one ahead.
    private static void checkBossShots() {
        if (playerState != 6 && playerState != 5 && bossHealth > 0) {
            int nearest = -1;
            int nearestDistance = 107776;
            int playerX = playerPos[0] + (getFrameWidth(1, bodyFrame) >> 1);
            int playerY = playerPos[1] - (getFrameHeight(1, bodyFrame) >> 1);
            for (int n = 0; n < bossShots.length; n++) {
                if (bossShots[n] != null && (bossShots[n].position[1] - cameraPos[1] > 320 || bossShots[n].position[1] - cameraPos[1] < 0)) {
                    bossShotCount--;
                    bossShots[n] = null;
                }
                if (bossShots[n] != null && bossShots[n].health > 0) {
                    byte contact = collideBossShot(n);
                    if (playerState == 2 && (contact & 4) == 4) {
                        bossShots[n].health = (byte) Math.max(0, bossShots[n].health - 1);
                        velocityY = 20;
                    } else if (contact != 0) {
                        playerState = 6;
                        velocityY = 10;
                        gravity = 4;
                    }
                    int distance;
                    if ((direction == 2 && bossShots[n].getCenterX() >= playerX || direction == 1 && bossShots[n].getCenterX() <= playerX) && (distance = (bossShots[n].getCenterX() - playerX)
                            * (bossShots[n].getCenterX() - playerX) + (bossShots[n].getCenterY() - playerY) * (bossShots[n].getCenterY() - playerY)) < nearestDistance) {
                        nearest = n;
                        nearestDistance = distance;
                    }
                }
            }
            if (nearest != -1) {
                int dx = bossShots[nearest].getCenterX() - playerX;
                int dy;
                if (abs(dy = bossShots[nearest].getCenterY() - playerY) <= abs(dx) << 1) {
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
            int[] overlap = getPlayerBounds();
            byte sides = 0;
            if (enemies[id].type <= 12 && enemies[id].partPositions != null) {
                for (int n = 0; n < enemies[id].partPositions.length; n += 2) {
                    if (isInRect(enemies[id].partPositions[n], enemies[id].partPositions[n + 1], player) && enemies[id].partStates[n >> 1] != 0) {
                        enemies[id].removePart(n >> 1);
                        return 16;
                    }
                }
            }
            if (enemies[id].type <= 12 && enemies[id].health <= 0) {
                return 0;
            }
            if (platformIndex == id && player[0] <= box[2] && player[2] >= box[0]) {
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
        int distance;
        int targetX = playerPos[0] + (getFrameWidth(1, bodyFrame) >> 1);
        int targetY = playerPos[1] - (getFrameHeight(1, bodyFrame) >> 1);
        // Drops the platform stood on once the player is below its feet, above twice its height, or
        // farther from its centre horizontally than its half width.
        if (platformIndex != -1 && (playerPos[1] > enemies[platformIndex].position[1] || playerPos[1] < enemies[platformIndex].position[1] - (enemyFrames[(objectFrames[enemies[platformIndex].type] << 1) + 1] << 1) || abs(targetX - enemies[platformIndex].getCenterX()) > abs(enemies[platformIndex].getCenterX() - enemies[platformIndex].position[0]))) {
            platformIndex = -1;
        }
        int minDist = 107776;
        byte nearest = -1;
        int viewportX = scrollX + clipW / 2 - 360;
        int viewportY = scrollY + clipH / 2 - 336;
        int viewportX2 = viewportX + 720;
        int viewportY2 = viewportY + 672;
        visibleCount = 0;
        visibleEnemies = new int[enemyCount];
        for (byte i = 0; i < enemyCount; i = (byte)(i + 1)) {
            if (enemies[i] == null) continue;
            if (enemies[i].charge == 0 && (enemies[i].position[0] < viewportX || enemies[i].position[0] > viewportX2 || enemies[i].position[1] < viewportY || enemies[i].position[1] > viewportY2)) continue;
            // visibleEnemies lists this tick's window entries for drawEnemies. An entry may be nulled
            // below after being listed, which drawEnemies skips.
            visibleEnemies[visibleCount++] = i;
            enemies[i].update();
            if ((enemies[i].type <= 12) && enemies[i].health > 0 && enemies[i].timer == 0 && (direction == 2 && enemies[i].getCenterX() >= targetX || direction == 1 && enemies[i].getCenterX() <= targetX || playerState == 4) && (distance = (enemies[i].getCenterX() - targetX) * (enemies[i].getCenterX() - targetX) + (enemies[i].getCenterY() - targetY) * (enemies[i].getCenterY() - targetY)) < minDist) {
                nearest = i;
                minDist = distance;
            }
            if (enemies[i].type < 12 && enemies[i].health <= 0 && enemies[i].position[1] - cameraPos[1] > 320) {
                enemies[i] = null;
                continue;
            }
            if (enemies[i].type != 12 || enemies[i].health > 0 || enemies[i].charge != 0) continue;
            enemies[i] = null;
        }
        aimMask = 0;
        if (nearest != -1) {
            int dx = enemies[nearest].getCenterX() - targetX;
            int dy;
            if (abs(dy = enemies[nearest].getCenterY() - targetY) <= abs(dx) << 1) {
                if (dx <= 0) {
                    aimMask |= 1;
                } else {
                    aimMask |= 2;
                }
            }
            // In state 2 with no platform stood on, the vertical bit is not set.
            if (abs(dx) <= abs(dy) << 1 && !(playerState == 2 && platformIndex == -1)) {
                if (dy <= 0) {
                    aimMask |= 8;
                } else {
                    aimMask |= 4;
                }
            }
            if (aimMask == 4 && playerState != 4 && getFloorType() != 3) {
                aimMask = 0;
            }
            // If checkLineOfFire gives -1, there is no aim and fireBullet does nothing.
            if (checkLineOfFire((byte)aimMask, targetX, targetY, nearest) == -1) {
                aimMask = 0;
            }
        }
    }

    private static void updateObjects() {
        int i;
        for (i = 0; i < objectCount; i++) {
            if ((objectData[i * 3 + 2] >> 3 & 0x1F) != 3) continue;
            int type = objectData[i * 3 + 2] >> 15 & 1;
            int animFrame = objectData[i * 3 + 2] >> 12 & 7;
            if (type == 1) {
                byte terrainBelowLeft = collisionMap[levelIndex][getTile(objectData[i * 3] - 8, objectData[i * 3 + 1] + 8) & 0x3F];
                byte terrainBelowRight = collisionMap[levelIndex][getTile(objectData[i * 3] + 8, objectData[i * 3 + 1] + 8) & 0x3F];
                if ((terrainBelowLeft != 0 && terrainBelowLeft != 2 || terrainBelowRight != 0) && terrainBelowRight != 2) {
                    objectData[i * 3 + 1] = (short)((objectData[i * 3 + 1] + 8) / 16 * 16 - (dimensions[dropTable[objectData[i * 3 + 2] & 7] * 2 + 1] >> 1));
                } else {
                    objectData[i * 3 + 1] = (short)(objectData[i * 3 + 1] + 8);
                }
                // The fade frame only advances while countdownTick is set.
                if (countdownTick) {
                    ++animFrame;
                }
            }
            if (animFrame == 7) {
                for (int h = i; h < objectCount - 1; h++) {
                    objectData[h * 3] = objectData[(h + 1) * 3];
                    objectData[h * 3 + 1] = objectData[(h + 1) * 3 + 1];
                    objectData[h * 3 + 2] = objectData[(h + 1) * 3 + 2];
                }
                objectCount--;
                // The next entry now sits at i.
                i--;
                continue;
            }

            objectData[i * 3 + 2] = (short)(objectData[i * 3 + 2] & 0xFFFF8FFF | animFrame << 12);
        }
    }

    private static void moveBossAlongPath() {
        if (bossPathMode == 0) {
            // While bossPathMode is 0 the boss hovers around its home. A table value of 8192 becomes
            // an offset of 8, since *16>>14 scales by 1/1024. The y index moves twice as fast,
            // wrapping at 40.
            bossPos[0] = bossHome[0] + (sineTable[40 - bossTimer] * 16 >> 14);
            bossPos[1] = bossHome[1] + (sineTable[(40 - bossTimer) * 2 % 40] * 16 >> 14);
            return;
        }
        int moving = 0;
        int dx = 0;
        int dy = 0;
        // Each axis steps by bossSpeed and snaps once within one step. Only when both axes
        // arrive does the target advance, wrapping over bossPath.length/2 points.
        if (abs(dx = bossPath[bossWaypoint << 1] - bossPos[0]) > bossSpeed) {
            bossPos[0] = bossPos[0] + bossSpeed * sign(dx);
            moving = 1;
        } else {
            bossPos[0] = bossPath[bossWaypoint << 1];
        }
        if (abs(dy = bossPath[(bossWaypoint << 1) + 1] - bossPos[1]) > bossSpeed) {
            bossPos[1] = bossPos[1] + bossSpeed * sign(dy);
            moving = 1;
        } else {
            bossPos[1] = bossPath[(bossWaypoint << 1) + 1];
        }
        if (moving == 0) {
            bossWaypoint = (byte)((bossWaypoint + 1) % (bossPath.length >> 1));
        }
    }

    private static void resetBoss() {
        if (levelIndex >= 2) {
            int rightX = playerPos[0] + bodyFrames[bodyFrame << 1];
            do {
                bossPos[0] = bossHome[0] = randomInt(192) + cameraPos[0];
            } while (bossPos[0] + dimensions[56] >= playerPos[0] && bossPos[0] <= playerPos[0] || bossPos[0] + dimensions[56] >= rightX && bossPos[0] <= rightX);
            bossPos[1] = bossHome[1] = 64 + randomInt(32) + cameraPos[1];
        } else {
            bossPos[0] = bossHome[0] = cameraPos[0] + 192;
            bossPos[1] = bossHome[1] = cameraPos[1] + 128;
        }
        byte type = (byte)randomInt(100);
        bossPathMode = 0;
        // Only even rolls on levels 1, 3 and 4 patrol a path, selected by bossPathMode 1. All other
        // cases hover.
        if (type % 2 == 0) {
            if (levelIndex == 1) {
                bossPathMode = 1;
                bossPath = new int[8];
                bossPath[0] = bossPath[6] = cameraPos[0] + 192;
                bossPath[2] = bossPath[4] = cameraPos[0] + 128;
                bossPath[1] = bossPath[3] = cameraPos[1] + 64;
                bossPath[5] = bossPath[7] = cameraPos[1] + 128;
                bossWaypoint = (byte)randomInt(4);
                bossPos[0] = bossPath[bossWaypoint << 1];
                bossPos[1] = bossPath[(bossWaypoint << 1) + 1];
                bossWaypoint = (byte)((bossWaypoint + 1) % 4);
                bossSpeed = 2;
                return;
            }
            if (levelIndex == 3) {
                bossPathMode = 1;
                bossPath = new int[6];
                bossPath[0] = cameraPos[0] + 192;
                bossPath[2] = cameraPos[0] + 64;
                bossPath[4] = cameraPos[0] + 128;
                bossPath[1] = bossPath[3] = cameraPos[1] + 64 + 32;
                bossPath[5] = cameraPos[1] + 128;
                bossWaypoint = (byte)randomInt(3);
                bossPos[0] = bossPath[bossWaypoint << 1];
                bossPos[1] = bossPath[(bossWaypoint << 1) + 1];
                bossWaypoint = (byte)((bossWaypoint + 1) % 3);
                bossSpeed = 2;
                return;
            }
            if (levelIndex == 4) {
                bossPathMode = 1;
                bossPath = new int[4];
                bossPath[0] = cameraPos[0] + 192;
                bossPath[2] = cameraPos[0] + 64;
                bossPath[1] = bossPath[3] = cameraPos[1] + 128;
                bossWaypoint = 1;
                bossPos[0] = bossPath[0];
                bossPos[1] = bossPath[1];
                bossSpeed = 16;
            }
        }
    }

    // bit mask of the player box edges that the given boss shot's bounds touch
    private static byte collideBossShot(int idx) {
        if (bossShots[idx] == null || bossShots[idx].health <= 0) {
            return 0;
        }
        int[] bounds = bossShots[idx].getBounds();
        int[] player = getPlayerBounds();
        int[] clamped = getPlayerBounds();
        byte mask = 0;
        if (bounds[0] > player[2] || bounds[1] > player[3] || bounds[2] < player[0] || bounds[3] < player[1]) {
            return mask;
        }
        // Shrinks the player box copy to the overlap with the shot. A coordinate stays equal to
        // the player's only where the shot reaches or passes that edge.
        for (int j = 0; j < clamped.length / 2; j++) {
            if (bounds[j] > clamped[j]) {
                clamped[j] = bounds[j];
            }
            if (bounds[2 + j] < clamped[2 + j]) {
                clamped[2 + j] = bounds[2 + j];
            }
        }
        for (int j = 0; j < clamped.length; j++) {
            if (player[j] != clamped[j]) continue;
            // Bit index is 2*(j/2)+(1+j)%2. Left edge gives 2, top 1, right 8, bottom 4. A shot
            // crossing only the left edge yields 2.
            mask = (byte)(mask + (1 << (2 * (j / 2) + (1 + j) % 2)));
        }
        return mask;
    }

    private static void updateBoss() {
        if (bossState == -1) {
            return;
        }
        if (bossState == 4) {
            bossPos[1] += bossSpeed;
            bossSpeed++;
            return;
        }
        checkBoss();
        checkBossShots();
        for (int i = 0; i < bossShots.length; i++) {
            if (bossShots[i] != null) {
                bossShots[i].update();
            }
        }
        if (bossState == 0) {
            bossTimer--;
            if (bossTimer == 0) {
                volleyDone = false;
                bossTimer = 40;
                bossState = 1;
            }
            return;
        }
        if (bossState == 2) {
            bossTimer--;
            lastBossHealth = bossHealth;
            if (bossTimer == 0) {
                bossTimer = 10;
                bossState = 0;
                resetBoss();
            }
            return;
        }
        if (bossState == 1) {
            moveBossAlongPath();
            bossTimer--;
            if (bossTimer == 20) {
                volleyTimer = volleyLengths[levelIndex];
                bossState = 3;
            } else if (bossHealth <= 0) {
                playMidi(3, PLAY_ONCE);
                markFrameTime();
                bossState = 4;
                playerState = 5;
                bossSpeed = 4;
            } else if (bossTimer == 0 || bossHealth <= lastBossHealth - 5) {
                bossState = 3;
                volleyTimer = volleyLengths[levelIndex];
                bossTimer = 0;
            }
        }
        if (bossState == 3) {
            volleyTimer--;
            // Spawns a shot on every even timer value, into the first free shot slot. With no
            // free slot the shot is skipped.
            if (volleyTimer % 2 == 0) {
                int freeSlot = 0;
                short[] shotPos = new short[2];
                shotPos[0] = (short)(bossPos[0] + 6);
                shotPos[1] = (short)(bossPos[1] - getFrameHeight(4, 3) + 17);
                while (freeSlot < bossShots.length && bossShots[freeSlot] != null) {
                    ++freeSlot;
                }
                if (freeSlot < bossShots.length) {
                    bossShotCount++;
                    bossShots[freeSlot] = new EnemySprite((byte)11, shotPos, null, (byte)0);
                    bossShots[freeSlot].bank = 4;
                }
            }
            if (volleyTimer == 0 || bossShotCount == volleyShots[levelIndex] || volleyDone) {
                volleyDone = true;
                volleyTimer = volleyLengths[levelIndex];
                if (bossTimer == 0) {
                    bossTimer = 10;
                    bossState = 2;
                } else {
                    bossState = 1;
                }
            }
            if (bossHealth <= 0) {
                bossTimer = 10;
                bossState = 2;
            }
        }
    }

    private static void drawPlayer() {
        if (lives <= 0) return;
        int mirrorX = direction == 1 ? 1 : 0;
        int mirrorGun = direction == 1 ? 1 : 0;
        // stepIndex swings by stepDelta, which flips sign to bounce the body frame.
        stepIndex += stepDelta;
        if (playerState == 0 || playerState == 1) {
            byte baseFrame = playerState == 0 ? (byte)2 : 6;
            if (stepIndex != -1) {
                stepDelta = (byte)(-stepDelta);
            }
            bodyFrame = (byte)(stepIndex + baseFrame);
        } else if (playerState == 2) {
            bodyFrame = 3;
            stepDelta = 0;
            stepIndex = 0;
        } else if (playerState == 4) {
            if (stepIndex != 0) {
                stepDelta = (byte)(-stepDelta);
            }
            bodyFrame = (byte)(7 + abs(stepIndex));
            mirrorX = (stepIndex == 0 && stepDelta < 0) ? 1 : 0;
        } else if (playerState == 3) {
            bodyFrame = 9;
            stepDelta = 0;
            stepIndex = 0;
        } else if (playerState == 5) {
            bodyFrame = 10;
            mirrorX = 0;
            stepDelta = 0;
            stepIndex = 0;
        } else if (playerState == 6) {
            bodyFrame = 11;
            stepDelta = 0;
            stepIndex = 0;
        }
        if (playerState == 4) {
            gunFrame = 1;
            mirrorGun = ladderSide == 1 ? 1 : 0;
        } else {
            gunFrame = 0;
        }
        if (flagCount((byte)aimMask) != -1) {
            gunFrame = 1 + flagCount((byte)aimMask);
        } else if (!fireReady) {
            gunFrame = (byte)(1 + flagCount((byte)(1 << direction - 1)));
        }
        // Adds 7 to switch to the second gun frame set, solid above shieldHits 4 and blinking every 100
        // ms below it.
        if (shieldHits > 4 || shieldHits > 0 && tickTime % 200L < 100L) {
            gunFrame = (byte)(gunFrame + 7);
        }
        short drawX = (short)(playerPos[0] - cameraPos[0]);
        short drawY = (short)(playerPos[1] - cameraPos[1]);
        drawSprite(1, bodyFrame, drawX, drawY, mirrorX == 0 ? 0 : 1, 36);
        drawY = (short)(drawY - getFrameHeight(1, bodyFrame));
        if (bodyFrame <= 8) {
            short gunX;
            if (mirrorGun != 0) {
                gunX = (short)(drawX - gunOffsetX[14 * bodyFrame + gunFrame] + getFrameWidth(1, bodyFrame) - getFrameWidth(2, gunFrame));
            } else {
                gunX = (short)(drawX + gunOffsetX[14 * bodyFrame + gunFrame]);
            }
            short gunY = (short)(drawY + gunOffsetY[14 * bodyFrame + gunFrame]);
            drawSprite(2, gunFrame, gunX, gunY, mirrorGun == 0 ? 0 : 1, 20);
        }
        for (int i = 0; i < 6; i++) {
            // Powered bullets blink while weaponTimer is below 2.
            if (bulletActive[i] == 0 || bulletPower[i] != 0 && weaponTimer < 2 && tickTime % 200L < 100L) continue;
            drawSprite(3, bulletPower[i] * 2 + bulletAge[i], bulletPos[i * 2] - cameraPos[0], bulletPos[i * 2 + 1] - cameraPos[1], 0, 3);
        }
    }

    private static void drawEnemies() {
        for (int i = 0; i < visibleCount; i++) {
            if (enemies[visibleEnemies[i]] == null) continue;
            enemies[visibleEnemies[i]].draw();
        }
    }

    private static void drawObjects() {
        int i;
        int frame = 0;
        for (i = 0; i < objectCount; i++) {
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
            if (blink == 0 || animFrame <= 3 || animFrame > 3 && tickTime % 200L < 100L) {
                drawSprite(3, dropTable[objType] + frame, drawX, drawY, 0, 3);
            }
            if (objType != 2) continue;
            specialFlag = (specialFlag + 1) % 8;
            objectData[i * 3 + 2] = (short)(objectData[i * 3 + 2] & 0xF0FF | specialFlag << 8);
        }
    }

    private static void drawBoss() {
        int i;
        short barLeft = 80;
        short barY = 10;
        drawSprite(4, 4, barLeft, barY, 0, 20);
        for (i = 0; i < bossHealth % 10; i++) {
            drawSprite(4, 5, barLeft + 17 + i * 8, barY - 5, 0, 20);
        }
        for (i = 0; i < bossHealth / 10; i++) {
            drawSprite(4, 6, barLeft + 17 + i * 8, barY + 3, 0, 20);
        }
        short bossDrawX = (short)(bossPos[0] - cameraPos[0]);
        short bossDrawY = (short)(bossPos[1] - cameraPos[1]);
        int bossAlpha = 0;
        if (bossState == 4) {
            bossAlpha = 2;
        }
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
            } else if (bossState == 0 && bossTimer > 5 || bossState == 2 && bossTimer < 5) {
                faceFrame = 0;
            }
            if (playerPos[0] < bossPos[0]) {
                faceFlipped = 1;
            }
            drawSprite(4, faceFrame, feetX, feetY, faceFlipped, 20);
        }
        for (i = 0; i < bossShots.length; i++) {
            if (bossShots[i] == null || bossState == 4) continue;
            bossShots[i].draw();
        }
    }

    public static void addObject(byte item, boolean falling, short x, short y) {
        objectData[objectCount * 3] = x;
        objectData[objectCount * 3 + 1] = y;
        // object kind 3 stored in bits 3-7
        objectData[objectCount * 3 + 2] = 24;
        if (item == 1) {
            // Item 1 picks type 0 or 1 from the clock parity. Other items are stored as given,
            // so they must fit in 3 bits.
            objectData[objectCount * 3 + 2] |= System.currentTimeMillis() % 2L;
        } else if (item == 2) {
            objectData[objectCount * 3 + 2] |= 2;
        } else {
            objectData[objectCount * 3 + 2] |= item;
        }
        if (falling) {
            objectData[objectCount * 3 + 2] |= 0x8000;
        }
        objectCount++;
    }

    private static void fireBullet() {
        if (!fireReady) return;
        if (bulletCount >= 6) return;
        if (aimMask == 0) return;
        if (playerState == 3) return;
        // Auto-fire continues only at weaponType 2. Otherwise the button must be pressed again.
        fireReady = (weaponType == 2);
        bulletCount++;
        int freeBullet = 0;
        while (freeBullet < 6 && bulletActive[freeBullet] != 0) {
            ++freeBullet;
        }
        if (freeBullet >= 6) return;
        bulletPower[freeBullet] = (byte)weaponType;
        bulletActive[freeBullet] = (byte)aimMask;
        bulletAge[freeBullet] = 0;
        // Offset index: horizontal 0, down 1, down-diagonal 2, up 3, up-diagonal 4. A shield adds
        // 5.
        byte offsetIndex = -1;
        if ((aimMask & 8) == 8) {
            offsetIndex = 3;
        }
        if ((aimMask & 4) == 4) {
            offsetIndex = 1;
        }
        if ((aimMask & 1) == 1 || (aimMask & 2) == 2) {
            ++offsetIndex;
        }
        if (shieldHits > 0) {
            offsetIndex = (byte)(offsetIndex + 5);
        }
        short bulletX = bulletOffsetX[offsetIndex];
        short bulletY = (short)(bulletOffsetY[offsetIndex] - getFrameHeight(1, bodyFrame));
        if (bodyFrame > 8) {
            bodyFrame = 7;
        }
        int handDirection = direction;
        if (playerState == 4 || playerState == 3) {
            handDirection = (byte)ladderSide;
        }
        bulletY = (short)(bulletY + gunOffsetY[14 * bodyFrame + gunFrame]);
        if ((bulletActive[freeBullet] & 1) == 1) {
            bulletPos[freeBullet * 2] = playerPos[0] - bulletX - gunOffsetX[14 * bodyFrame + gunFrame] + getFrameWidth(1, bodyFrame);
        } else if (bulletActive[freeBullet] == 8 || bulletActive[freeBullet] == 4) {
            if (handDirection == 1) {
                bulletPos[freeBullet * 2] = playerPos[0] - bulletX - gunOffsetX[14 * bodyFrame + gunFrame] + getFrameWidth(1, bodyFrame);
            } else {
                bulletPos[freeBullet * 2] = playerPos[0] + bulletX + gunOffsetX[14 * bodyFrame + gunFrame];
            }
        } else {
            bulletPos[freeBullet * 2] = playerPos[0] + bulletX + gunOffsetX[14 * bodyFrame + gunFrame];
        }
        bulletPos[freeBullet * 2 + 1] = playerPos[1] + bulletY;
    }

    private static void updateBullets() {
        int i;
        for (i = 0; i < 6; i++) {
            if (bulletActive[i] == 0) continue;
            if ((bulletActive[i] & 1) == 1) {
                bulletPos[i * 2] -= 16 + extraSpeed;
            } else if ((bulletActive[i] & 2) == 2) {
                bulletPos[i * 2] += 16 + extraSpeed;
            }
            if ((bulletActive[i] & 4) == 4) {
                bulletPos[i * 2 + 1] += 16;
            } else if ((bulletActive[i] & 8) == 8) {
                bulletPos[i * 2 + 1] -= 16;
            }
            bulletAge[i]++;
            if (bulletPower[i] != 2) {
                bulletAge[i] = (byte)(bulletAge[i] % 2);
            }
            byte t = collisionMap[levelIndex][getTile(bulletPos[i * 2], bulletPos[i * 2 + 1]) & 0x3F];
            if (t == 1 || bulletAge[i] == 3) {
                bulletActive[i] = 0;
                bulletCount--;
            }
            if (bulletActive[i] != 0 && (bulletPos[i * 2] - cameraPos[0] < 0 || bulletPos[i * 2] - cameraPos[0] > 240 || bulletPos[i * 2 + 1] - cameraPos[1] < 0 || bulletPos[i * 2 + 1] - cameraPos[1] > 320)) {
                bulletActive[i] = 0;
                bulletCount--;
            }
            if (bossState == -1) {
                int j = 0;
                while (j < enemyCount) {
                    if (bulletActive[i] != 0 && enemies[j] != null && enemies[j].timer == 0 && isInRect(bulletPos[i * 2], bulletPos[i * 2 + 1], enemies[j].getBounds())) {
                        enemies[j].health = (byte)Math.max(0, enemies[j].health - (1 << bulletPower[i]));
                        bulletActive[i] = 0;
                        bulletCount--;
                    }
                    ++j;
                }
                continue;
            }
            if (bossState == 4) continue;
            int[] pos = new int[]{bossPos[0], bossPos[1] - getFrameHeight(4, 3), bossPos[0] + getFrameWidth(4, 3), bossPos[1]};
            if (bulletActive[i] != 0 && isInRect(bulletPos[i * 2], bulletPos[i * 2 + 1], pos) && (bossState == 1 || bossState == 3)) {
                bossHealth = (byte)Math.max(0, bossHealth - (1 << bulletPower[i]));
                bulletActive[i] = 0;
                bulletCount--;
            }
            for (int j = 0; j < bossShots.length; j++) {
                if (bulletActive[i] == 0 || bossShots[j] == null || !isInRect(bulletPos[i * 2], bulletPos[i * 2 + 1], bossShots[j].getBounds())) continue;
                bossShots[j].health = (byte)Math.max(0, bossShots[j].health - (1 << bulletPower[i]));
                bulletActive[i] = 0;
                bulletCount--;
            }
        }
    }
    // Steps from (x, y) along the direction mask in 16 pixel tiles while on screen:
    // -1 when a solid tile lies no farther away than the enemy, else the enemy index.
    private static byte checkLineOfFire(byte dirMask, int x, int y, byte enemyIndex)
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
            if(collisionMap[levelIndex][getTile(x, y) & 0x3f] == 1)
            {
                int wallDist = (x - startX) * (x - startX) + (y - startY) * (y - startY);
                return wallDist > enemyDist ? enemyIndex : -1;
            }
        } while(x - cameraPos[0] >= 0 && x - cameraPos[0] <= 240 && y - cameraPos[1] >= 0 && y - cameraPos[1] <= 320);
        return enemyIndex;
    }

    // 127 advances to the scene that follows the current one.
    private static void changeScene(int scene)
    {
        System.gc();
        sceneTicks = 0;
        pressedKey = 0;
        if(scene != 0x7f)
            currentScene = scene;
        else
        if(currentScene == 6)
            currentScene = 2;
        else
        if(currentScene == 2)
        {
            currentScene = 1;
            // While no language has been chosen (languageChosen == 0), the menu opens on list 3, which
            // buildMenuImages fills from the available languages.
            startMenu = languageChosen != 0 ? 0 : 3;
        } else
        if(currentScene == 1)
        {
            backdropImage = null;
            currentScene = 3;
        } else
        if(currentScene == 5)
        {
            currentScene = 1;
            startMenu = 0;
        }
        if(currentScene == 6)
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
            loadSprite(9, "/typo0", 160, glyphSize);
            return;
        }
        if(currentScene == 1)
        {
            unloadSprite(2);
            unloadSprite(1);
            unloadSprite(8);
            setScreen(MENU_BADGE);
            if(backdropImage == null)
                backdropImage = loadImage("/TOKI_SCR");
            openMenu(startMenu);
            return;
        }
        if(currentScene == 2)
        {
            backColor = palette[0];
            setScreen(MENU_BACKDROP);
            if(backdropImage == null)
                backdropImage = loadImage("/TOKI_SCR");
            if(frameSizes[9] == null)
                loadSprite(9, "/typo0", 160, glyphSize);
            loadStepsLeft = 6;
            return;
        }
        if(currentScene == 8)
        {
            if(frameSizes[9] == null)
                loadSprite(9, "/typo0", 160, glyphSize);
            setScreen(MENU_BADGE);
            if(frameSizes[10] == null)
                loadSprite(10, "/typo1", 160, glyphSize);
            openScoreTable();
            return;
        }
        if(currentScene == 9)
        {
            setScreen(MENU_BADGE);
            loadIntroPages();
            return;
        }
        if(currentScene == 4)
        {
            setScreen(MENU_BADGE);
            unloadSprite(10);
            System.gc();
            if(gameStarted != 0)
                menuStartItems[0] = 3;
            resetState();
            loadLevel();
            return;
        }
        if(currentScene == 10)
        {
            setScreen(MENU_BADGE);
            loadPromoPages();
            return;
        }
        if(currentScene == 5)
            return;
        if(currentScene == 11)
        {
            stopMidi();
            if(frameSizes[9] == null)
                loadSprite(9, "/typo0", 160, glyphSize);
            setScreen(MENU_BADGE);
            if(frameSizes[10] == null)
                loadSprite(10, "/typo1", 160, glyphSize);
            loadSprite(12, "/botones", 6, buttonLayout);
            titleImage = renderTextColor(lookupString(textResource, 13, 0), palette[2]);
            carouselImages = null;
            System.gc();
            menuId = -1;
            leftSoftKeyShown = 1;
            rightSoftKeyShown = 1;
            // editedAlias and aliasBytes are the same array, so name entry edits aliasBytes directly,
            // starting at its first character.
            editedAlias = aliasBytes;
            aliasCursor = 0;
            sceneTicks = 10;
            return;
        }
        if(currentScene == 12)
        {
            setScreen(MENU_BADGE);
            titleImage = renderTextColor(lookupString(textResource, 15, 0), palette[2]);
            listImages = null;
            serverState = 5;
            softKeyAction = 0;
            pressedKey = 0;
            sceneTicks = 10;
            return;
        }
        if(currentScene == 3)
        {
            setScreen(MENU_BADGE);
            loadStoryAssets((byte)0);
            return;
        }
        if(currentScene == 7)
        {
            if(frameSizes[9] == null)
                loadSprite(9, "/typo0", 160, glyphSize);
            setScreen(MENU_BADGE);
            if(frameSizes[10] == null)
                loadSprite(10, "/typo1", 160, glyphSize);
            loadStoryAssets((byte)1);
            return;
        }
        if(currentScene == 13)
        {
            setScreen(MENU_BADGE);
            stopMidi();
            setTitleText((byte)19, (byte)0);
            titleImage = renderTextColor(lookupString(textResource, 19, 0), palette[2]);
            String lines[] = loadStringArray(8, 5, 0);
            lines[0] = (new StringBuffer()).append(lines[0]).append(midlet.getAppProperty("MIDlet-Name")).toString();
            lines[1] = (new StringBuffer()).append(lines[1]).append(midlet.getAppProperty("MIDlet-Version")).toString();
            lines[3] = midlet.getAppProperty("MIDlet-Vendor");
            listImages = new Image[5];
            for(int line = 0; line < 5; line++)
            {
                if(lines[line] == null)
                    lines[line] = "";
                listImages[line] = renderText(lines[line]);
            }

            menuId = -1;
            leftSoftKeyShown = 0;
            rightSoftKeyShown = 1;
            softKeyAction = 0;
            return;
        }
        if(currentScene == 14)
            loadMessage();
    }

    private static void freeResources(int scene)
    {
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
            if(nextScene != 7)
            {
                unloadSprite(2);
                unloadSprite(1);
            }
            if(nextScene == 2)
            {
                blockTiles = null;
                tileMap = null;
                unloadSprite(0);
                clearMap();
            }
            mainMenuIndex = -1;
            hintTimer = 0;
            break;

        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
            listImages = null;
            titleImage = null;
            break;

        case 5:
        case 7:
            mainMenuIndex = -1;
            if(nextScene != 11 && nextScene != 8)
            {
                unloadSprite(6);
                backgroundImage = null;
                unloadSprite(7);
            } else
            {
                blockTiles = null;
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
            if(nextScene != 127 && nextScene != 3 && nextScene != 4)
                break;
            listImages = null;
            titleImage = null;
            unloadSprite(10);
            carouselImages = null;
            optionImages = null;
            optionImagesAlt = null;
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
        for(slot = 0; !placed && slot < 5; slot++)
            if(highScoreValues[slot] <= score)
                placed = true;

        // slot is one past the place of the new entry; shift the lower entries down
        for(int shift = 4; shift >= slot; shift--)
        {
            highScoreValues[shift] = highScoreValues[shift - 1];
            highNames[shift] = highNames[shift - 1];
        }

        if(placed)
            highScoreValues[slot - 1] = score;
        return placed;
    }

    private static void handleInput()
    {
        if(playerState == 6 || playerState == 5)
            return;
        if(pressedKey == KEY_NUM8)
        {
            duck = true;
            if(playerState == 4 || playerState == 3)
            {
                direction = inputDirection;
                inputDirection = 3;
                return;
            }
            if(playerState == 1 && getFloorType() == 4)
            {
                int tileShift = 0;
                if(collisionMap[levelIndex][getTile(playerPos[0], playerPos[1]) & 0x3f] != 4)
                    tileShift = 1;
                playerPos[0] = (playerPos[0] / 16) * 16 + 16 * tileShift - 12;
                playerState = 3;
                airDirection = 0;
                stepIndex = 0;
                stepDelta = 0;
                inputDirection = 3;
                return;
            }
            if(playerState == 0 || playerState == 1)
            {
                playerState = 1;
                inputDirection = 0;
                pressedKey = 0;
                return;
            }
        } else
        if(pressedKey == KEY_NUM5)
        {
            if(aimMask == 0)
                aimMask = (byte)(1 << direction - 1);
            fireBullet();
            return;
        }
        if(pressedKey == KEY_NUM2)
        {
            duck = false;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                direction = inputDirection;
                inputDirection = 4;
                return;
            }
            if(playerState == 0 || getFloorType() == 3 || getFloorType() == 4)
            {
                platformIndex = -1;
                velocityY = 20;
                if(levelIndex == 4)
                    velocityY += 2;
                gravity = 4;
                playerState = 2;
                return;
            }
            if(playerState == 1)
            {
                playerState = 0;
                pressedKey = 0;
                return;
            }
        } else
        if(pressedKey == KEY_NUM4)
        {
            inputDirection = 1;
            airDirection = 1;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                velocityY = 10;
                gravity = 4;
                playerState = 2;
                direction = 1;
                canGrabLadder = false;
                playerPos[0] = (playerPos[0] / 16 + 1) * 16;
                return;
            }
        } else
        if(pressedKey == KEY_NUM6)
        {
            inputDirection = 2;
            airDirection = 2;
            lastInputTime = System.currentTimeMillis();
            if(playerState == 4 || playerState == 3)
            {
                velocityY = 10;
                gravity = 4;
                playerState = 2;
                direction = 2;
                canGrabLadder = false;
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
            for(stream = null; stream == null; stream = openResource("/tables.bin"));
            gunOffsetX = new byte[126];
            gunOffsetY = new byte[126];
            bulletOffsetX = new byte[10];
            bulletOffsetY = new byte[10];
            collisionMap = new byte[5][64];
            // The reads must follow the layout of tables.bin exactly: per-level collision rows of
            // tileCounts[level] bytes, the four byte tables, the five short tables, then the two
            // back tile tables. Any exception is swallowed and leaves later tables unfilled.
            for(int level = 0; level < 5; level++)
                stream.read(collisionMap[level], 0, tileCounts[level]);

            stream.read(gunOffsetX);
            stream.read(gunOffsetY);
            stream.read(bulletOffsetX);
            stream.read(bulletOffsetY);
            headFrames = new short[28];
            bodyFrames = new short[24];
            dimensions = new short[64];
            enemyFrames = new short[64];
            sineTable = new short[40];
            glyphWidths = new byte[160];
            extendedGlyphs = new byte[160];
            for(int index = 0; index < headFrames.length; index++)
                headFrames[index] = stream.readShort();

            for(int index = 0; index < bodyFrames.length; index++)
                bodyFrames[index] = stream.readShort();

            for(int index = 0; index < dimensions.length; index++)
                dimensions[index] = stream.readShort();

            for(int index = 0; index < enemyFrames.length; index++)
                enemyFrames[index] = stream.readShort();

            for(int index = 0; index < sineTable.length; index++)
                sineTable[index] = stream.readShort();

            stream.read(glyphWidths);
            stream.read(extendedGlyphs);
            stream.close();
        }
        catch(Exception ignored) { }
    }

    private static void loadLanguages()
    {
        int savedStage = languageIndex;
        languageAvailable = new byte[6];
        langCount = 0;
        langCodes = new String[6];
        // languageIndex doubles as the loop index because checkLanguageFile reads
        // langCodes[languageIndex]. The saved value is restored afterwards.
        for(languageIndex = 0; languageIndex < 6; languageIndex++)
            langCodes[languageIndex] = lookupString("/lang.txt", (byte)languageIndex, 0);

        for(languageIndex = 0; languageIndex < 6; languageIndex++)
        {
            languageAvailable[languageIndex] = 1;
            checkLanguageFile();
            if(languageAvailable[languageIndex] == 1)
                langCount++;
        }

        languageIndex = savedStage;
        if(languageIndex < 0)
        {
            // pick the language matching the device locale, the first one otherwise
            String locale;
            if((locale = System.getProperty("microedition.locale")) == null)
            {
                languageIndex = 0;
            } else
            {
                for(languageIndex = 0; languageIndex < 6 && !locale.startsWith(langCodes[languageIndex]); languageIndex++);
                languageChosen = 0;
            }
            if(languageIndex >= 6)
                languageIndex = 0;
        }
    }

    private static void checkLanguageFile()
    {
        textResource = (new StringBuffer()).append("/text__").append(langCodes[languageIndex]).append(".txt").toString();
        if(readResource(textResource) == null)
            languageAvailable[languageIndex] = 0;
    }

    private static void restoreCheckpoint()
    {
        // This copies the six stored values into the live fields, and saveCheckpoint does the exact
        // reverse. A field added to one must be added to the other.
        levelIndex = savedLevel;
        checkpointGroup = savedGroup;
        sectionId = savedSection;
        lives = savedLives;
        gems = savedGems;
        score = savedScore;
    }

    private static void saveCheckpoint()
    {
        savedLevel = levelIndex;
        savedGroup = checkpointGroup;
        savedSection = sectionId;
        savedLives = lives;
        savedGems = gems;
        savedScore = score;
    }

    private static void drawBackground()
    {
        int noiseFrame = sceneTicks;
        int period = randomInt(15) + 1;
        int shake = (sceneTicks % period * 2) / period;
        for(int y = 0; y < 321; y += 32)
        {
            for(int x = 0; x < 240; x += 32)
            {
                activeGraphics.setClip(x, y, 32, 32);
                activeGraphics.drawImage(backdropImages[3 + noiseFrame % 3], x, y, 0);
                noiseFrame++;
            }

        }

        activeGraphics.setClip(0, 0, 240, 321);
        activeGraphics.setColor(palette[4]);
        for(int line = 0; line < 160; line++)
            activeGraphics.fillRect(0, line * 2, 240, 1);

        if(sceneTicks % (30 + randomInt(5)) != 0)
            activeGraphics.drawImage(backdropImages[1], 120 + randomInt(4) * shake, 160 + randomInt(3) * shake, 3);
        if(sceneTicks % (20 + randomInt(6)) != 0)
            activeGraphics.drawImage(backdropImages[2], (240 - backdropImages[2].getWidth()) + randomInt(2) * shake, (321 - backdropImages[2].getHeight() * 2) + randomInt(1) * shake, 0);
    }

    private static void handlePauseKey()
    {
        if(pressedKey == -6 || pressedKey == -7)
        {
            // The first press opens the pause menu and stops the music. The next press resumes on
            // choice 0, using track 5 when sectionId is 8, or quits to scene 2 on choice 1.
            if(menuStage == 0)
            {
                stopMidi();
                menuStage = -1;
                menuChoice = 0;
            } else
            {
                if(menuChoice == 0)
                {
                    if(sectionId != 8)
                        playMidi(0, PLAY_LOOP);
                    else
                        playMidi(5, PLAY_LOOP);
                    needsRedraw = true;
                }
                if(menuChoice != 0)
                {
                    deathPenalty = 1;
                    nextScene = 2;
                    startMenu = 0;
                    saveRecord();
                }
                menuStage = 0;
            }
            // Setting pressedKey to 0 consumes the key so it is not handled again.
            pressedKey = 0;
        } else
        if(pressedKey == KEY_NUM2)
        {
            if(menuStage != 0 && menuChoice != 0)
            {
                menuChoice = 0;
                pressedKey = 0;
            }
        } else
        if(pressedKey == KEY_NUM8 && menuStage != 0 && menuChoice != 1)
        {
            menuChoice = 1;
            pressedKey = 0;
        }
    }

    private static void drawPauseMenu()
    {
        if(menuStage == 0)
            return;
        if(fullRedraw)
        {
            paintScene();
            clipEnabled = true;
            if(bossState == -1)
            {
                drawEnemies();
                drawObjects();
            } else
            {
                drawBoss();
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
        activeGraphics.fillRect(21, 81 + menuChoice * fontHeight, 198, fontHeight);
        activeGraphics.setColor(palette[1]);
        drawText(lookupString(textResource, 0, 0), 120, 81, 17);
        drawText(lookupString(textResource, 1, 0), 120, 81 + fontHeight, 17);
    }

    private static void openMenu(int menu)
    {
        menuId = menu;
        cheatIndex = -1;
        cheatProgress = 0;
        blockTiles = null;
        tileMap = null;
        unloadSprite(0);
        enemies = null;
        objectData = null;
        messageLines = null;
        System.gc();
        if(frameSizes[9] == null)
            loadSprite(9, "/typo0", 160, glyphSize);
        if(frameSizes[10] == null)
            loadSprite(10, "/typo1", 160, glyphSize);
        System.gc();
        fontVariant = 0;
        if(frameSizes[11] == null)
        {
            loadSprite(11, "/iconos_fases", 5, iconLayout);
            System.gc();
        }
        if(optionImages == null)
            loadOptionImages();
        if(frameSizes[12] == null)
            loadSprite(12, "/botones", 6, buttonLayout);
        softKeyAction = 0;
        // Level 4 builds its own carousel in openScoreTable, so no option images are built here.
        if(menuId != 4)
            buildMenuImages(menuStartItems[menuId]);
        stopMidi();
        if(menuId == 1)
        {
            playMidi(2, PLAY_ONCE);
            levelGridDirty = true;
        }
        if(menuId == 0)
        {
            playMidi(0, PLAY_LOOP);
            if(mainMenuIndex >= 0)
                selectedIndex = mainMenuIndex;
        }
    }

    private static void buildMenuImages(byte focus)
    {
        // 127 keeps the current selectedIndex.
        if(focus != 127)
            selectedIndex = focus;
        carouselImages = null;
        System.gc();
        int count = menuItemCounts[menuId];
        if(menuId == 0 && userId == null)
            count--;
        else
        if(menuId == 3)
            count = langCount;
        carouselImages = new Image[count << 1];
        leftSoftKeyShown = 1;
        rightSoftKeyShown = 1;
        int groupStart = 0;
        int suffixStart = 0;
        // groupStart sums the sizes of the groups before menuId. suffixStart sums all groups, so
        // value images follow every option group. With group sizes 4 and 3 and menuId 1,
        // groupStart is 4 and suffixStart is 7.
        for(int group = 0; group < menuItemCounts.length; group++)
        {
            suffixStart += menuItemCounts[group];
            if(group < menuId)
                groupStart += menuItemCounts[group];
        }

        itemCount = 0;
        itemIds = new int[count];
        for(int entry = 0; entry < count; entry++)
        {
            // Skipping entry 0 makes itemCount trail entry, so itemIds maps each item back to its
            // entry.
            if(menuId == 2 && entry == 0)
                continue;
            itemIds[itemCount] = entry;
            int altSlot = itemCount + count;
            int imageIndex = groupStart + entry;
            fill:
            {
                if(menuId != 2 || entry != 0 && entry != 1 && entry != 3)
                {
                    if(menuId == 3)
                    {
                        int seen = -1;
                        byte langIndex = 0;
                        do
                        {
                            if(langIndex >= languageAvailable.length)
                                break fill;
                            if(languageAvailable[langIndex] == 1)
                                seen++;
                            if(seen == entry)
                                break;
                            langIndex++;
                        } while(true);
                        // The entry-th language whose text file was found.
                        imageIndex = groupStart + langIndex;
                    }
                    carouselImages[itemCount] = optionImages[imageIndex];
                    carouselImages[altSlot] = optionImagesAlt[imageIndex];
                    break fill;
                }
                // option image joined with the image of its current value
                int suffixIndex = 0;
                int width = optionImages[groupStart + entry].getWidth();
                int height = optionImages[groupStart + entry].getHeight();
                if(entry == 0)
                    suffixIndex = vibrationOn;
                else
                if(entry == 1)
                    suffixIndex = soundOn;
                else
                if(entry == 3)
                    suffixIndex = hintsOn;
                int totalWidth = width + optionImages[suffixStart + suffixIndex].getWidth();
                carouselImages[itemCount] = Image.createImage(totalWidth, height);
                activeGraphics = carouselImages[itemCount].getGraphics();
                drawBitmap(optionImages[groupStart + entry], 0, 0, 20);
                drawBitmap(optionImages[suffixStart + suffixIndex], optionImages[groupStart + entry].getWidth(), 0, 20);
                carouselImages[altSlot] = Image.createImage(totalWidth, height);
                activeGraphics = carouselImages[altSlot].getGraphics();
                drawBitmap(optionImagesAlt[groupStart + entry], 0, 0, 20);
                drawBitmap(optionImagesAlt[suffixStart + suffixIndex], optionImages[groupStart + entry].getWidth(), 0, 20);
                activeGraphics = screenGraphics;
            }
            itemCount++;
        }

        carouselOffsetX = 120;
        bannerY = 320;
        carouselTargetX = 0;
        carouselState = 3;
    }

    private static void openScoreTable()
    {
        // openMenu(4) skips buildMenuImages, so the carousel is built below, after the scene is
        // forced to 8.
        openMenu(4);
        setTitleText((byte)6, (byte)0);
        buildScoreImages();
        confirmReset = false;
        menuId = 4;
        currentScene = 8;
        carouselImages = null;
        System.gc();
        buildCarouselMenu();
        leftSoftKeyShown = 1;
        rightSoftKeyShown = 1;
        saveRecord();
    }

    private static void buildScoreImages()
    {
        Image parts[] = new Image[2];
        listImages = new Image[6];
        fontVariant = 1;
        for(int row = 0; row < 5; row++)
        {
            parts[0] = renderText(new String(highNames[row]));
            parts[1] = renderText(String.valueOf(highScoreValues[row]));
            listImages[row] = Image.createImage(185, parts[0].getHeight());
            activeGraphics = listImages[row].getGraphics();
            activeGraphics.setColor(palette[6]);
            activeGraphics.fillRect(0, 0, 185, listImages[row].getHeight());
            drawBitmap(parts[0], 0, 0, 20);
            drawBitmap(parts[1], 184, 0, 24);
            // Only the first row holding the score is the new entry (see insertScore).
            if(highScoreValues[row] == score && (row == 0 || highScoreValues[row - 1] != score))
            {
                fontVariant = 0;
                parts[0] = renderText(new String(aliasBytes));
                parts[1] = renderText(String.valueOf(score));
                listImages[5] = Image.createImage(185, parts[0].getHeight());
                activeGraphics = listImages[5].getGraphics();
                activeGraphics.setColor(palette[6]);
                activeGraphics.fillRect(0, 0, 185, listImages[5].getHeight());
                drawBitmap(parts[0], 0, 0, 20);
                drawBitmap(parts[1], 184, 0, 24);
                fontVariant = 1;
                parts[0] = renderText(new String(aliasBytes));
                parts[1] = renderText(String.valueOf(score));
                listImages[row] = Image.createImage(185, parts[0].getHeight());
                activeGraphics = listImages[row].getGraphics();
                activeGraphics.setColor(palette[6]);
                activeGraphics.fillRect(0, 0, 185, listImages[row].getHeight());
                drawBitmap(parts[0], 0, 0, 20);
                drawBitmap(parts[1], 184, 0, 24);
                activeGraphics = screenGraphics;
                // A copy, since the next name entry edits aliasBytes in place.
                highNames[row] = new byte[aliasBytes.length];
                System.arraycopy(aliasBytes, 0, highNames[row], 0, aliasBytes.length);
                saveRecord();
            }
        }

    }

	private static void buildCarouselMenu() {
		int count = 1;
		if (userId != null && score >= highScoreValues[4] && !confirmReset) {
			count++;
		}
		selectedIndex = (byte) (count - 1);

		String[] entries = new String[count];
		if (confirmReset) {
			entries[0] = lookupString(textResource, 20, 0);
		} else {
			entries[0] = new StringBuffer().append("<").append(lookupString(textResource, 5, 0)).append(">").toString();
		}
		if (count > 1) {
			entries[1] = new StringBuffer().append("<").append(lookupString(textResource, 12, 0)).append(">").toString();
		}

		// Each entry is rendered twice: first half highlighted, second half plain
		carouselImages = new Image[count << 1];

		itemCount = count;

		itemIds = new int[count];

		for (int i = 0; i < count; i++) {
			itemIds[i] = i;

			fontVariant = 1;
			carouselImages[i] = renderTextColor(entries[i], palette[2]);

			fontVariant = 0;
			carouselImages[count + i] = renderTextColor(entries[i], palette[2]);
		}

		carouselState = 3;
	}

	private static void loadIntroPages() {
		stopMidi();

		pageIndex = 0;
		pageStep = 0;

		setTitleText((byte) 7, (byte) 0);

		int totalLines = 0;
		for (int i = 0; i < 10; i++) {
			totalLines += introPageLines[i];
		}
		listImages = new Image[totalLines];

		for (int i = 0; i < listImages.length; i++) {
			final String currentFrame = lookupString(textResource, (byte) i, 2);
			// A line of the form $n$ stands for a tile image instead of text
			if (currentFrame.startsWith("$")) {
				final int tileIndex = Integer.parseInt(currentFrame.substring(1, currentFrame.indexOf('$', 1)));
				listImages[i] = createTileImage(3, tileIndex);
			} else {
				listImages[i] = renderText(currentFrame);
			}
		}

		carouselImages = null;
		System.gc();

		leftSoftKeyShown = 0;
		rightSoftKeyShown = 1;
	}

	private static void loadPromoPages() {
		stopMidi();

		pageIndex = 0;
		pageStep = 0;

		setTitleText((byte) 11, (byte) 0);

		int totalLines = 0;
		for (int i = 0; i < 4; i++) {
			totalLines += promoPageLines[i];
		}
		listImages = new Image[totalLines];

		for (int i = 0; i < listImages.length; i++) {
			final String currentFrame = lookupString(textResource, (byte) i, 4);
			// A line of the form $n$ stands for the promo image n
			if (currentFrame.startsWith("$")) {
				final int imageIndex = Integer.parseInt(currentFrame.substring(1, currentFrame.indexOf('$', 1)));
				listImages[i] = loadImage("/promo" + imageIndex);
			} else {
				listImages[i] = renderText(currentFrame);
			}
		}

		carouselImages = null;
		System.gc();

		leftSoftKeyShown = 0;
		rightSoftKeyShown = 1;
	}

	private static void loadMessage() {
		setTitleText((byte) 22, (byte) 0);

		int lineCount = 2;
		int firstString = 23;
		if (messageType == 1) {
			lineCount = 3;
			firstString = 25;
		} else if (messageType == 2) {
			lineCount = 2;
			firstString = 28;
		}

		listImages = new Image[lineCount];
		final String[] localFrames = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			localFrames[i] = lookupString(textResource, (byte) (firstString + i), 0);
			if (localFrames[i] == null) {
				localFrames[i] = "";
			}
		}

		for (int i = 0; i < lineCount; i++) {
			listImages[i] = renderText(localFrames[i]);
		}

		menuId = -1;

		leftSoftKeyShown = 1;

		if (messageType == 2) {
			leftSoftKeyShown = 0;
		}

		rightSoftKeyShown = 1;
		softKeyAction = 0;
	}

	private static void loadStoryAssets(byte mode) {
		animState = 0;

		scenePositions = new short[8];
		sceneFrames = new byte[4];

		loadSprite(6, "/His_Transformacion", 4, transformFrameSizes);

		if (mode == 0) {
			backgroundImage = loadImage("/His_Fondo");
			loadSprite(7, "/intro", 9, introFrameSizes);

			if (frameSizes[2] == null) {
				loadSprite(2, "/toki_cabezas", 14, headFrames);
			}

			if (frameSizes[1] == null) {
				loadSprite(1, "/toki_cuerpos", 12, bodyFrames);
			}

			scenePositions[0] = 104;
			scenePositions[1] = 100;
			scenePositions[4] = -32;
		} else if (mode == 1) {
			backgroundImage = loadImage("/His_Fondo_Fin");
			loadSprite(7, "/final", 6, finalFrameSizes);

			playMidi(6, PLAY_ONCE);

			scenePositions[4] = 128;
			scenePositions[5] = scenePositions[7] = 99;
			scenePositions[6] = 32;
			sceneFrames[3] = (byte) (frameCounts[6] << 3);
		}

		markFrameTime();
	}

	private static void updateCarousel() {
		final int count = itemCount;

		barDirty = carouselState != 0;

		if (carouselState == 0) {
			focusIndex = (byte) selectedIndex;
			if (pressedKey == -6) {
				if (menuId == 0 || menuId == 2 || menuId == 1 && selectedIndex < unlockedLevels
						|| menuId == 4 && pageX == 120 || menuId == 3) {
					carouselState = 4;
					softKeyAction = 1;
				}
				pressedKey = 0;
			} else if (pressedKey == -7) {
				if (menuId != 4 || menuId == 4 && pageX == 120) {
					carouselState = 4;
					softKeyAction = 2;
				}
				pressedKey = 0;
			} else if (pressedKey == KEY_NUM4 && count > 1) {
				levelGridDirty = menuId == 1;
				final int previous = (selectedIndex + (count - 1)) % count;
				focusIndex = (byte) previous;
				carouselTargetX = (short) (carouselOffsetX + (carouselImages[previous].getWidth() + carouselImages[selectedIndex].getWidth()) / 2);
				carouselState = 1;
				pressedKey = 0;
			} else if (pressedKey == KEY_NUM6 && count > 1) {
				levelGridDirty = menuId == 1;
				final int next = (selectedIndex + 1) % count;
				focusIndex = (byte) next;
				carouselTargetX = (short) (carouselOffsetX - (carouselImages[next].getWidth() + carouselImages[selectedIndex].getWidth()) / 2);
				carouselState = 2;
				pressedKey = 0;
			}
		} else if (carouselState == 1) {
			if (carouselOffsetX == carouselTargetX) {
				selectedIndex = (byte) ((selectedIndex + (count - 1)) % count);
				carouselOffsetX = 120;
				carouselState = 0;
			} else {
				carouselOffsetX += Math.max((carouselTargetX - carouselOffsetX) / 2, 1);
			}
		} else if (carouselState == 2) {
			if (carouselOffsetX == carouselTargetX) {
				selectedIndex = (byte) ((selectedIndex + 1) % count);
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
		if (currentScene == 1 && menuId == 0) {
			if (cheatIndex == -1) {
				for (byte cs = 0; cs < cheatCodes.length && cheatIndex == -1; cs++) {
					if (key == cheatCodes[cs][cheatProgress]) {
						cheatIndex = cs;
						cheatProgress++;
					}
				}
				if (cheatIndex == -1) {
					cheatProgress = 0;
				}
			} else if (key == cheatCodes[cheatIndex][cheatProgress]) {
				cheatProgress++;
				if (cheatProgress == cheatCodes[cheatIndex].length) {
					if (cheatIndex == 0) {
						deathPenalty = 0;
					} else if (cheatIndex == 1) {
						unlockedLevels = 5;
						saveRecord();
					}
					cheatIndex = -1;
					cheatProgress = 0;
				}
			} else {
				cheatIndex = -1;
				cheatProgress = 0;
			}
		}
	}

	private static void handleSelection() {
		final int option = itemIds[selectedIndex];

		if (menuId == 0) {
			mainMenuIndex = selectedIndex;
			if (softKeyAction != 2 && option != 5) {
				if (option == 0) {
					nextScene = 8;
					score = 0;
				} else if (option == 1) {
					nextScene = 9;
				} else if (option == 2) {
					if (gameStarted != 0) {
						nextScene = 14;
						messageType = 1;
					} else {
						focusIndex = 0;
						continueMode = 0;
						openMenu(1);
					}
				} else if (option == 3) {
					if (gameStarted == 0) {
						nextScene = 14;
						messageType = 2;
					} else {
						continueMode = 1;
						nextScene = 4;
					}
				} else if (option == 4) {
					openMenu(2);
				} else if (option == 5) {
					exitGame();
				} else if (option == 6) {
					nextScene = 13;
				} else if (option == 7) {
					nextScene = 10;
				}
			} else {
				nextScene = 14;
				messageType = 0;
			}
		} else if (menuId == 1) {
			if (softKeyAction == 2) {
				sceneTicks = 0;
				stopMidi();
				openMenu(0);
			} else if (option < unlockedLevels) {
				levelIndex = option;
				gameStarted = 1;
				nextScene = 127;
			} else {
				carouselState = 3;
			}
		} else if (menuId == 2) {
			if (softKeyAction == 2) {
				saveRecord();
				openMenu(0);
			} else if (option == 0) {
				vibrationOn = ++vibrationOn & 1;
				buildMenuImages((byte) 127);
			} else if (option == 1) {
				soundOn = ++soundOn & 1;
				buildMenuImages((byte) 127);
			} else if (option == 2) {
				openMenu(3);
			} else if (option == 3) {
				hintsOn = (byte) (~hintsOn & 1);

				if (hintsOn == 1) {
					for (int k = 0; k < 36; k += 4) {
						hintData[k + 2] = 0;
					}
				}

				buildMenuImages((byte) 127);
			}
		} else if (menuId == 3) {
			if (softKeyAction == 2) {
				openMenu(2);
				return;
			}
			if (softKeyAction == 1) {
				setScreen(MENU_BADGE);
				// Map the carousel position to the n-th available language
				int i = -1;
				for (byte l = 0; l < languageAvailable.length; l++) {
					if (languageAvailable[l] == 1) {
						i++;
					}
					if (i == option) {
						languageIndex = l;
						break;
					}
				}

				checkLanguageFile();
				loadOptionImages();
				labels = loadStringArray(10, 6, 0);

				saveRecord();
			}

			if (languageChosen == 0) {
				languageChosen = 1;
				openMenu(0);
			} else {
				openMenu(2);
			}
		} else if (menuId == 4) {
			if (confirmReset) {
				if (softKeyAction == 1) {
					for (int i = 0; i < 5; i++) {
						highScoreValues[i] = defaultScores[i];
						highNames[i] = defaultNames[i].getBytes();
					}
					saveRecord();

					// Sliding the page out makes updateScoreTable rebuild the score images from the
					// reset tables.
					pageX = 120;
					pageTargetX = -240;
					carouselState = 3;
					score = 0;
				}
				confirmReset = false;
				buildCarouselMenu();
			} else if (softKeyAction == 2) {
				nextScene = 1;
				startMenu = 0;
			} else if (option == 0) {
				confirmReset = true;
				buildCarouselMenu();
			} else if (option == 1) {
				nextScene = 12;
			}
		}
		softKeyAction = 0;
	}

	private static void loadOptionImages() {
		int count = 0;

		for (int i = 0; i < menuItemCounts.length; i++) {
			count += menuItemCounts[i];
		}
		count += 2;

		optionImages = new Image[count];
		optionImagesAlt = new Image[count];

		for (int i = 0; i < count; i++) {
			final String s = lookupString(textResource, (byte) i, 1);
			fontVariant = 1;
			optionImages[i] = renderTextColor(s, palette[2]);
			fontVariant = 0;
			optionImagesAlt[i] = renderTextColor(s, palette[2]);
		}
	}

	private static void updateScoreTable() {
		animatePanel();

		updateCarousel();

		if (pageX == pageTargetX && pageX != 120) {
			listImages = null;

			System.gc();

			buildScoreImages();

			pageTargetX = 120;
			pageX = 480;
		}
	}

	private static void updateIntroPages() {
		pageDirty = false;

		animatePanel();

		if (pageX == pageTargetX) {
			if (pageX == -240) {
				// Old page has left the screen: switch page and slide the new one in
				pageIndex += pageStep;
				pageStep = 0;
				pageX = 480;
				pageTargetX = 120;
			} else if (pressedKey == -7) {
				softKeyAction = 2;
				nextScene = 1;
				startMenu = 0;
				pressedKey = 0;
			} else if (pressedKey == KEY_NUM4 && pageIndex != 0) {
				pageStep = -1;
				pageX = 120;
				pageTargetX = -240;
				pressedKey = 0;
			} else if (pressedKey == KEY_NUM6 && pageIndex < 9) {
				pageStep = 1;
				pageX = 120;
				pageTargetX = -240;
				pressedKey = 0;
			}
		} else {
			pageDirty = true;
		}
	}

	private static void updatePromoPages() {
		animatePanel();

		// Promo pages 0 to 2 use leftSoftKeyShown 0 and page 3 uses 1.
		leftSoftKeyShown = (byte) (pageIndex / 3);
		if (pageX == pageTargetX) {
			if (pageX == -240) {
				pageIndex += pageStep;
				pageStep = 0;
				pageX = 480;
				pageTargetX = 120;
			} else if (pressedKey == -6 && pageIndex == 3) {
				softKeyAction = 1;
				pressedKey = 0;
				openStoreLink();
			} else if (pressedKey == -7) {
				softKeyAction = 2;
				nextScene = 1;
				startMenu = 0;
				pressedKey = 0;
			} else if (pressedKey == KEY_NUM4 && pageIndex != 0) {
				pageStep = -1;
				pageX = 120;
				pageTargetX = -240;
				pressedKey = 0;
			} else if (pressedKey == KEY_NUM6 && pageIndex < 3) {
				pageStep = 1;
				pageX = 120;
				pageTargetX = -240;
				pressedKey = 0;
			}
		}
	}

	private static void openStoreLink() {
		try {
			midlet.platformRequest("http://mobile.store.example/index.php?dsd=TLT&idg=47");
		} catch (Exception e) {
		}
		exitGame();
	}

	private static void updateAliasEditor() {
		animatePanel();

		if (pressedKey == -6) {
			sceneTicks = 10;
			aliasBytes = editedAlias;
			saveRecord();

			softKeyAction = 1;
			nextScene = 8;
		}

		else if (pressedKey == -7) {
			softKeyAction = 2;
			nextScene = 1;
			startMenu = 0;
		}

		else if (pressedKey == KEY_NUM4) {
			aliasCursor = (byte) ((aliasCursor + 4) % 5);
		}

		else if (pressedKey == KEY_NUM6) {
			aliasCursor = (byte) ((aliasCursor + 1) % 5);
		}

		// Letters cycle through A..Z and '-'
		else if (pressedKey == KEY_NUM2) {
			editedAlias[aliasCursor]--;
			if (editedAlias[aliasCursor] == '@') {
				editedAlias[aliasCursor] = '-';
			} else if (editedAlias[aliasCursor] == ',') {
				editedAlias[aliasCursor] = 'Z';
			}
		}

		else if (pressedKey == KEY_NUM8) {
			editedAlias[aliasCursor]++;
			if (editedAlias[aliasCursor] == '[') {
				editedAlias[aliasCursor] = '-';
			} else if (editedAlias[aliasCursor] == '.') {
				editedAlias[aliasCursor] = 'A';
			}
		}
		pressedKey = 0;
	}

	private void updateServerScore() {
		try {
			repaintAndWait();

			// A null listImages means the lines for the current serverState have not been built
			// yet. Their five strings come from the group numbered by serverState.
			if (listImages == null) {
				listImages = new Image[5];
				for (int i = 0; i < 5; i++) {
					final String currentFrame = lookupString(textResource, i, serverState);

					listImages[i] = renderText(currentFrame);
				}
				listDirty = true;
			}

			if (serverState == 5 || serverState == 7) {
				leftSoftKeyShown = 1;
				rightSoftKeyShown = 1;
				if (pressedKey == -6) {
					listImages = new Image[1];
					listImages[0] = renderText(lookupString(textResource, 16, 0));

					softKeyAction = 1;
					serverState = 3;

					pressedKey = 0;
				} else if (pressedKey == -7) {
					softKeyAction = 2;
					nextScene = 1;
					startMenu = 0;
					pressedKey = 0;
				}
			} else if (serverState == 3) {
				if (httpConn != null) {
					httpConn.close();
					httpConn = null;
				}

				sceneTicks = 10;

				softKeyAction = 0;

				leftSoftKeyShown = 0;
				rightSoftKeyShown = 0;

				final StringBuffer sb = new StringBuffer("12,");

				String version;
				if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
					sb.append(version.substring(version.lastIndexOf('.') + 1, version.length()) + ",");
				} else {
					sb.append(Integer.toString(playCounts[0]) + "," + Integer.toString(playCounts[1]));
				}

				for (int i = 0; i < levelStats.length; i++) {
					for (int h = 0; h < levelStats[i].length; h++) {
						sb.append("," + Integer.toString(levelStats[i][h]));
					}
				}

				final String httpBody = "userid=" + userId + "&alias=" + new String(aliasBytes) + "&puntuacion=" + score
						+ "&bookkeeping=" + sb.toString();

				httpConn = (HttpConnection) Connector.open(
						"http://mobile.store.example/puntos/toki/anota.php", Connector.READ_WRITE);
				httpConn.setRequestMethod(HttpConnection.POST);
				httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				httpOutput = httpConn.openDataOutputStream();
				httpOutput.write(httpBody.getBytes());
				httpOutput.close();
				httpOutput = null;

				if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
					pressedKey = 0;

					final byte[] reply = new byte[(int) httpConn.getLength()];
					httpInput = httpConn.openInputStream();
					httpInput.read(reply);
					httpInput.close();
					httpInput = null;

					// Reply: a 5-character code, a separator, then "count;rank"
					final String response = new String(reply);
					serverCode = response.substring(0, 5);
					final String values = response.substring(6, response.length());
					serverCount = Integer.parseInt(values.substring(0, values.indexOf(';')));
					serverRank = Integer.parseInt(values.substring(values.indexOf(';') + 1, values.length()));

					// Clearing listImages makes the next pass rebuild all five lines from string
					// group 6 before state 6 overwrites lines 2 and 4. That rebuild must come
					// first or the overwrite is lost.
					serverState = 6;

					listImages = null;
					sceneTicks = 10;
				} else {
					listImages = null;
					serverState = 7;

					leftSoftKeyShown = 1;
					rightSoftKeyShown = 1;
				}
			} else if (serverState == 6) {
				if (httpConn != null) {
					leftSoftKeyShown = 1;
					listImages[2] = renderText(serverCode + " (" + serverCount + ")");
					listImages[4] = renderText(serverRank + ". " + score);
					httpConn.close();
					httpConn = null;
				}
				if (pressedKey == -6) {
					softKeyAction = 1;
					nextScene = 1;
					startMenu = 0;
					pressedKey = 0;
				}
			}
		} catch (Exception e) {
			listImages = null;
			serverState = 7;
			leftSoftKeyShown = 1;
			rightSoftKeyShown = 1;
		}
	}

	private static void updateStory(byte mode) {
		if (mode == 0) {
			if (pressedKey != 0) {
				nextScene = 4;
			}

			if (animState == 0) {
				sceneFrames[2] = (byte) (3 + sceneTicks % 2);

				scenePositions[4] += 4;
				scenePositions[5] = (short) (byte) (61 + (sineTable[sceneTicks % 40] * 20 >> 14));

				if (scenePositions[4] > 128) {
					animState++;
					scenePositions[6] = -36;
					scenePositions[2] = 104;
					scenePositions[3] = scenePositions[7] = 100;

					sceneFrames[0] = 1;
					sceneFrames[1] = 2;
				}
			} else if (animState == 1) {
				sceneFrames[3] = (byte) (5 + sceneTicks % 4);

				scenePositions[2] -= 4;
				scenePositions[6] += 8;

				if (abs(scenePositions[6] - scenePositions[2]) <= 24) {
					sceneFrames[3] = 0;
					animState++;
				}
			} else if (animState == 2) {
				sceneFrames[3]++;

				// The transformation runs frameCounts[6] * 8 frames. The ending starts from that
				// value and counts down.
				if (sceneFrames[3] == frameCounts[6] << 3) {
					animState++;
				}
			} else if (animState == 3) {
				nextScene = 4;
			}
		} else if (mode == 1) {
			if (animState == 0) {
				sceneFrames[3]--;
				if (sceneFrames[3] == 0) {
					animState++;
					sceneFrames[2] = 0;
					sceneFrames[3] = 4;
				}
			} else if (animState == 1) {
				sceneFrames[2] = (byte) (sceneTicks % 4);

				scenePositions[4] -= 4;

				if (abs(scenePositions[6] - scenePositions[4]) <= 16) {
					sceneFrames[3] = 5;
					sceneFrames[0] = 0;
					animState++;
				}
			} else if (animState == 2) {
				sceneFrames[0]++;

				if (sceneFrames[0] == 40) {
					animState++;
				}
			}
		}
	}

	public final synchronized void paint(Graphics g) {
		if (!repaintPending) {
			return;
		}
		screenGraphics = g;
		activeGraphics = g;
		if (drawState >= 0) {
			paintDrawState();
		} else {
			paintCurrentScene();
		}
		// Fill whatever lies below the 240x320 play area
		if (getHeight() > 320) {
			g.setClip(0, 320, getWidth(), getHeight() - 320);
			g.setColor(palette[0]);
			g.fillRect(0, 320, getWidth(), getHeight() - 320);
			g.setClip(0, 0, 240, 320);
		}
		activeGraphics = null;
		screenGraphics = null;
		repaintPending = false;
	}

  private static void drawMenuBar() {
    if (redrawBackdrop || sceneTicks == 1 && currentScene == 1) {
      redrawBackdrop = false;
      activeGraphics.setColor(palette[0]);
      activeGraphics.fillRect(0, 0, 240, 320);
      activeGraphics.drawImage(backdropImage, 0, 0, 20);
    }
    if (sceneTicks >= 1 && barDirty) {
      activeGraphics.setColor(palette[2]);
      activeGraphics.fillRect(0, 280, 240, 40);
      if (menuId == 1 && levelGridDirty) {
        activeGraphics.setColor(palette[0]);
        activeGraphics.fillRect(0, 0, 240, 280);
        activeGraphics.setColor(palette[7]);
        activeGraphics.drawRect(slotPositions[2 * focusIndex] - 1, slotPositions[2 * focusIndex + 1] - 1, 65, 49);
        drawBitmap(renderTextColor(lookupString(textResource, 3, 0), palette[0]), 120, 10, 17);
        // slotPositions holds x,y pairs, one pair per slot. The focused slot uses frames 0..4 and
        // the others use frames 6..10. Slots at or beyond unlockedLevels also get frame 5 drawn over
        // them.
        for (int slot = 0; slot < 5; slot++) {
          if (slot != focusIndex) {
            drawSprite(11, (5 + (slot + 1)), slotPositions[2 * slot], slotPositions[2 * slot + 1], 0, 20);
          } else {
            drawSprite(11, slot, slotPositions[2 * slot], slotPositions[2 * slot + 1], 0, 20);
          }
          if (slot >= unlockedLevels)
            drawSprite(11, 5, slotPositions[2 * slot] + 10 - arrowSize[0] / 2, slotPositions[2 * slot + 1] + 5 - arrowSize[1] / 2, 0, 20);
        }
      }
      levelGridDirty = false;
      if (carouselImages != null) {
        int count;
        if ((count = itemCount) > 1) {
          // The indices add count before taking the modulo, because Java's % keeps the sign. For
          // example, with 4 images and selectedIndex 0, next is 1, prev is 3, and outer is 2 for state 1.
          int halfWidth = carouselImages[selectedIndex].getWidth() >> 1;
          int next = (selectedIndex + 1) % count;
          int prev = (selectedIndex + count - 1) % count;
          int outer = (selectedIndex + count + ((carouselState == 1) ? -2 : 2)) % count;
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
        drawBitmap(carouselImages[selectedIndex + (carouselImages.length >> 1)], carouselOffsetX, bannerY - 2, 17);
      }
      int leftIcon = 0;
      int rightIcon = 2;
      if (softKeyAction == 1) {
        leftIcon++;
      } else if (softKeyAction == 2) {
        rightIcon++;
      }
      if (leftSoftKeyShown == 1)
        drawSprite(12, leftIcon, 0, 280, 0, 20);
      if (rightSoftKeyShown == 1) {
        if (currentScene == 1 && menuId == 0)
          rightIcon += 2;
        drawSprite(12, rightIcon, 240, 280, 0, 24);
      }
    }
  }

  private static void drawScoreTable() {
    int highlighted = -1;
    for (int k = 0; k < highScoreValues.length; k++) {
      if (score == highScoreValues[k])
        highlighted = k;
    }
    // drawScrollList draws only while listDirty is set. It is forced on here and cleared
    // afterwards.
    if (highlighted != -1)
      listDirty = true;
    drawScrollList(40, 0, 5);
    drawMenuBar();
    if (highlighted != -1 && sceneTicks % 16 >= 8 && pageX == 120)
      drawBitmap(listImages[5], pageX, 58 + highlighted * 40, 17);
    if (highlighted != -1)
      listDirty = false;
  }

  private static void drawIntroPages() {
    // Draws once per raised pageDirty, then clears the flag.
    if (!pageDirty)
      return;
    pageDirty = false;
    fontVariant = 0;
    int page;
    int first = 0;
    for (page = 0; page < pageIndex; page++)
      first += introPageLines[page];
    drawScrollList(40, first, introPageLines[pageIndex]);
    drawMenuBar();
    if (pageIndex > 0)
      drawBitmap(renderTextColor("<", palette[2]), 120 - (measureText("<") << 1), 281, 17);
    if (pageIndex < 9)
      drawBitmap(renderTextColor(">", palette[2]), 120 + (measureText(">") << 1), 281, 17);
  }

  private static void drawPromoPages() {
    fontVariant = 0;
    int page;
    int first = 0;
    for (page = 0; page < pageIndex; page++)
      first += promoPageLines[page];
    drawScrollList(25, first, promoPageLines[pageIndex]);
    drawMenuBar();
    if (pageIndex > 0)
      drawBitmap(renderTextColor("<", palette[2]), 120 - (measureText("<") << 1), 281, 17);
    if (pageIndex < 3)
      drawBitmap(renderTextColor(">", palette[2]), 120 + (measureText(">") << 1), 281, 17);
  }

  private static void drawNameEntry() {
    listDirty = true;
    drawScrollList(46, 0, 0);
    drawMenuBar();
    if (panelY == 0) {
      for (int k = 0; k < 5; k++) {
        activeGraphics.setColor(palette[1]);
        activeGraphics.drawRect(25 + aliasCursor * 38, 108, 38, 38);
        activeGraphics.setColor(palette[8]);
        activeGraphics.fillRect(26 + k * 38, 109, 37, 37);
        // Five cells, 38 px apart, each showing one byte of editedAlias as a character.
        drawBitmap(renderTextColor(new String(editedAlias, k, 1), palette[8]), 37 + k * 38, 111, 20);
      }
    }
    listDirty = false;
  }

  private static void drawStory(byte mode) {
    activeGraphics.setColor(palette[0]);
    activeGraphics.fillRect(0, 0, 240, 320);
    drawBitmap(backgroundImage, 0, 0, 20);
    if (mode == 0) {
      drawSprite(7, sceneFrames[0], scaleValue(scenePositions[0], 128, 240), scenePositions[1] * 2, 0, 36);
      if (animState == 0) {
        drawSprite(7, sceneFrames[2], scaleValue(scenePositions[4], 128, 240), (scenePositions[5] + 3 * (sceneFrames[2] - 3)) * 2, 0, 36);
      } else if (animState == 1) {
        drawSprite(7, sceneFrames[1], scaleValue(scenePositions[2], 128, 240), scenePositions[3] * 2, 0, 36);
        drawSprite(7, sceneFrames[3], scaleValue(scenePositions[6], 128, 240), scenePositions[7] * 2, 0, 36);
      } else if (animState >= 2) {
        if (sceneFrames[3] >> 2 < frameCounts[6]) {
          drawSprite(6, sceneFrames[3] >> 2, scaleValue(scenePositions[6], 128, 240), scenePositions[7] * 2, 0, 36);
        } else {
          drawSprite(1, 2, scaleValue(scenePositions[6], 128, 240), scenePositions[7] * 2, 0, 36);
          drawSprite(2, 0, scaleValue(scenePositions[6], 128, 240) + gunOffsetX[28], scenePositions[7] * 2 - getFrameHeight(1, 2) + gunOffsetY[28], 0, 20);
        }
      }
    } else if (mode == 1) {
      if (animState == 0) {
        if (sceneFrames[3] >> 2 < frameCounts[6]) {
          drawSprite(6, sceneFrames[3] >> 2, scaleValue(scenePositions[6], 128, 240), scenePositions[7] * 2, 0, 36);
        } else {
          drawSprite(1, 2, scaleValue(scenePositions[6], 128, 240), scenePositions[7] * 2, 0, 36);
          drawSprite(2, 0, scaleValue(scenePositions[6], 128, 240) + gunOffsetX[28], scenePositions[7] * 2 - getFrameHeight(1, 2) + gunOffsetY[28], 0, 20);
        }
      } else if (animState == 1) {
        drawSprite(7, sceneFrames[2], scaleValue(scenePositions[4], 128, 240), scenePositions[5] * 2, 0, 36);
        drawSprite(7, sceneFrames[3], scaleValue(scenePositions[6], 128, 240), scenePositions[7] * 2, 0, 36);
      } else if (animState >= 2) {
        drawSprite(7, sceneFrames[3], scaleValue(scenePositions[6], 128, 240), scenePositions[7] * 2, 0, 36);
      }
    }
  }

  private static void setTitleText(byte index, byte section) {
    listImages = null;
    System.gc();
    titleImage = renderTextColor(lookupString(textResource, index, section), palette[2]);
    pageX = 480;
    pageTargetX = 120;
    panelY = 320;
    carouselState = 3;
    carouselOffsetX = 120;
    bannerY = 320;
  }

  private static void animatePanel() {
    listDirty = true;
    // The panel rises 15 px per call and reaches 0 on the 22nd call. Only then do the rows move,
    // 20 px per call, snapping to their target once within 20. listDirty stays set until they
    // settle, so the list keeps redrawing.
    if (panelY > 15) {
      panelY = (short)(panelY - 15);
    } else {
      panelY = 0;
      if (abs(pageTargetX - pageX) > 20) {
        pageX = (short)(pageX + sign(pageTargetX - pageX) * 20);
      } else {
        pageX = pageTargetX;
        listDirty = false;
      }
    }
  }

  private static void drawScrollList(int top, int first, int count) {
    if (!listDirty)
      return;
    // barDirty makes drawMenuBar repaint the bottom bar over the area just filled.
    barDirty = true;
    activeGraphics.setColor(palette[6]);
    activeGraphics.fillRect(0, panelY, 240, 320 - panelY);
    activeGraphics.setColor(palette[8]);
    activeGraphics.fillRect(0, panelY, 240, 33);
    drawBitmap(titleImage, 120, panelY, 17);
    if (panelY == 0 && listImages != null) {
      int end = Math.min(listImages.length, first + count);
      int row = 0;
      for (int index = first; index < end; index++) {
        int x = pageX;
        if (pageX > 120) {
          x = Math.max(pageX + (index - end) * 40, 120);
        } else if (pageX < 120) {
          x = Math.min(pageX + (index - first) * 40, 120);
        }
        int y = top + 18 + (index - first) * 40;
        if (currentScene == 10 && pageIndex < 3 && index > first)
          y += 60;
        drawBitmap(listImages[index], x, y, 17);
      }
    }
  }

  private static Image createTileImage(int bank, int spriteIndex) {
    int width = getFrameWidth(bank, spriteIndex);
    int height = getFrameHeight(bank, spriteIndex);
    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    graphics.setColor(palette[6]);
    graphics.fillRect(0, 0, width, height);
    activeGraphics = graphics;
    drawSprite(bank, spriteIndex, 0, 0, 0, 20);
    activeGraphics = screenGraphics;
    return image;
  }

  private static Image renderText(String text) {
    return renderTextColor(text, palette[6]);
  }

  private static Image renderTextColor(String text, int color) {
    int width = measureText(text);
    int x = 0;
    Image image = Image.createImage(width, 32);
    Graphics graphics = image.getGraphics();
    graphics.setColor(color);
    graphics.fillRect(0, 0, width, 32);
    for (int index = 0; index < text.length(); index++) {
      short code;
      short glyph;
      // characters above 127 go through the extended glyph table, the rest start at space
      if ((code = (short)(byte)text.charAt(index)) < 0) {
        glyph = (short)((extendedGlyphs[code + 256 - 161] + 256) % 256);
      } else {
        glyph = (short)(code - 32);
      }
      activeGraphics = graphics;
      drawSprite(9 + fontVariant, glyph, x, 0, 0, 20);
      activeGraphics = screenGraphics;
      x += glyphWidths[glyph];
    }
    return image;
  }

  private static void drawText(String text, int fontVariant, int x, int y, int anchor) {
    if (text.startsWith("$")) {
      drawSprite(3, Integer.parseInt(text.substring(1)), x, y, 0, anchor);
      return;
    }
    int width = measureText(text);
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
        glyph = (short)((extendedGlyphs[code + 256 - 161] + 256) % 256);
      } else {
        glyph = (short)(code - 32);
      }
      drawSprite(9 + fontVariant, glyph, penX, y, 0, 20);
      penX += glyphWidths[glyph];
    }
  }

  private static int measureText(String text) {
    int length = text.length();
    int width = 0;
    for (int index = 0; index < length; index++) {
      short code;
      short glyph;
      if ((code = (short)(byte)text.charAt(index)) < 0) {
        glyph = (short)((extendedGlyphs[code + 256 - 161] + 256) % 256);
      } else {
        glyph = (short)(code - 32);
      }
      width += glyphWidths[glyph];
    }
    return width + 2;
  }

  public final void hideNotify() {
    if (started) {
      // The menu is reset only for states 3 and 4. Music stops whenever the canvas is hidden while
      // started.
      if (currentScene == 4 || currentScene == 3) {
        menuStage = -1;
        menuChoice = 0;
      }
      stopMidi();
    }
  }

  public final void showNotify() {
    needsRedraw = started;
    pressedKey = 0;
    keyPressCount = 0;
    keyReleaseCount = 0;
    heldDirections = 0;
  }

  private static void refreshScene() {
    needsRedraw = false;
    if (currentScene == 4) {
      hudDirty = true;
      fullRedraw = true;
    }
    // The cases fall through on purpose. Case 1 sets redrawBackdrop, case 1 and case 14 pick music, and
    // every listed case then sets the redraw flags. Case 14 always plays tune 0. Case 1 plays tune
    // 0 on level 0, tune 2 on level 1, and nothing on other levels.
    switch (currentScene) {
      case 1:
        redrawBackdrop = true;
      case 14:
        if (menuId != 0 && currentScene != 14) {
          if (menuId == 1)
            playMidi(2, PLAY_ONCE);
        } else {
          playMidi(0, PLAY_LOOP);
        }
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
        barDirty = true;
        listDirty = true;
        pageDirty = true;
        levelGridDirty = true;
        break;
      default:
        break;
    }
  }

  private static String[] loadStringArray(int section, int count, int first) {
    String[] strings = new String[count];
    for (int n = 0; n < count; n++)
      strings[n] = lookupString(textResource, first + n, section);
    return strings;
  }

  private static String lookupString(String resource, int idx, int section) {
    if (resource.hashCode() != stringTableHash) {
      loadStringTable(resource);
      stringTableHash = resource.hashCode();
    }
    if (section < stringTable.length && idx < stringTable[section].length)
      return stringTable[section][idx];
    return "";
  }

  // Sections are separated by '|', lines within a section end with "\r\n".
  private static boolean loadStringTable(String resource) {
    String[] lines = new String[50];
    byte[] data;
    if ((data = readResource(resource)) == null)
      return false;
    String wholeText = new String(data);
    stringTable = null;
    System.gc();
    int sectionCount = 0;
    for (int i = 0; i < wholeText.length(); i++) {
      if (wholeText.charAt(i) == '|')
        sectionCount++;
    }
    stringTable = new String[sectionCount + 1][];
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
        stringTable[idx] = new String[counter];
        while (--counter >= 0)
          stringTable[idx][counter] = lines[counter];
        idx++;
        counter = 0;
        start = end + 1;
        if (end >= wholeText.length() - 1)
          return true;
      }
      end++;
    }
  }

  public final void keyReleased(int keyCode) {
    keyReleaseCount &= 0x7;
    keyReleaseCodes[keyReleaseCount] = keyCode;
    keyReleaseActions[keyReleaseCount++] = getGameAction(keyCode);
  }

  public final void keyPressed(int keyCode) {
    keyPressCount &= 0x7;
    keyPressCodes[keyPressCount] = keyCode;
    keyPressActions[keyPressCount++] = getGameAction(keyCode);
  }

  // Each held direction owns one byte of heldDirections; releasing clears it and the remaining one wins.
  private static void handleKeyRelease(int keyCode, int gameAction) {
    pressedKey = 0;
    if (currentScene == 4) {
      if (keyCode == KEY_NUM5 || gameAction == FIRE)
        fireReady = true;
      if (keyCode == KEY_NUM2 || gameAction == UP) {
        pressedKey = 0;
        heldDirections &= 0xFFFFFF;
      } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
        pressedKey = 0;
        heldDirections &= ~0xFF0000;
      } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
        pressedKey = 0;
        heldDirections &= ~0xFF00;
      } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
        pressedKey = 0;
        heldDirections &= ~0xFF;
      }
      if ((heldDirections & 0xFF000000) != 0)
        pressedKey = KEY_NUM2;
      else if ((heldDirections & 0xFF0000) != 0)
        pressedKey = KEY_NUM8;
      else if ((heldDirections & 0xFF00) != 0)
        pressedKey = KEY_NUM4;
      else if ((heldDirections & 0xFF) != 0)
        pressedKey = KEY_NUM6;
    }
  }

  private static void handleKeyPress(int keyCode, int gameAction) {
    checkSecretCode(keyCode);
    // FIRE (action 8) is folded into a key code, so the checks below only see one value. It
    // becomes KEY_NUM5 (53) when currentScene is 4 and menuStage is 0, and -6 otherwise.
    if (gameAction == FIRE) {
      if (currentScene == 4 && menuStage == 0) {
        keyCode = KEY_NUM5;
      } else {
        keyCode = -6;
      }
    }
    if (keyCode == -6 || keyCode == -7) {
      pressedKey = keyCode;
      if (currentScene == 6 && sceneTicks > 1) {
        nextScene = 127;
        pressedKey = 0;
        return;
      }
    } else if (keyCode == KEY_NUM2 || gameAction == UP) {
      pressedKey = KEY_NUM2;
      heldDirections |= 0xFF000000;
    } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
      pressedKey = KEY_NUM8;
      heldDirections |= 0xFF0000;
    } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
      pressedKey = KEY_NUM4;
      heldDirections |= 0xFF00;
    } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
      pressedKey = KEY_NUM6;
      heldDirections |= 0xFF;
    } else if (keyCode == KEY_NUM5) {
      pressedKey = KEY_NUM5;
    }
    if (menuStage == 0 && sceneTicks > 3 && currentScene == 6) {
      nextScene = 127;
      pressedKey = 0;
    }
  }

  private static void saveRecord() {
    // This field order must match loadRecord exactly. highNames and aliasBytes are written raw,
    // so their lengths fix the record layout.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    RecordStore recordStore = null;
    try {
      out.writeByte(languageIndex);
      for (int k = 0; k < 5; k++) {
        out.writeInt(highScoreValues[k]);
        out.write(highNames[k]);
      }
      out.writeInt(soundOn);
      out.writeInt(vibrationOn);
      out.writeByte(hintsOn);
      out.writeByte(unlockedLevels);
      out.writeByte(savedLevel);
      out.writeByte(savedSection);
      out.writeByte(savedGroup);
      out.writeByte(savedLives);
      out.writeByte(savedGems);
      out.writeInt(savedScore);
      out.writeByte(gameStarted);
      out.writeInt(checkpointCamera[0]);
      out.writeInt(checkpointCamera[1]);
      out.write(aliasBytes);
      for (int l = 0; l < playCounts.length; l++)
        out.writeShort(playCounts[l]);
      for (int k = 0; k < levelStats.length; k++) {
        for (int l = 0; l < levelStats[k].length; l++)
          out.writeShort(levelStats[k][l]);
      }
      out.close();
      byte[] record = buffer.toByteArray();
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

  private static void loadRecord() {
    aliasBytes = "AAAAA".getBytes();
    playCounts = new short[2];
    levelStats = new short[5][10];
    checkpointCamera = new int[2];
    checkpointCamera[0] = -1;
    checkpointCamera[1] = -1;
    try {
      byte[] record = null;
      RecordStore recordStore;
      if ((recordStore = RecordStore.openRecordStore("HiScore", true)).getNumRecords() != 0)
        record = recordStore.getRecord(1);
      recordStore.closeRecordStore();
      if (record != null) {
        DataInputStream in;
        languageIndex = (in = new DataInputStream(new ByteArrayInputStream(record))).readByte();
        for (int k = 0; k < 5; k++) {
          highScoreValues[k] = in.readInt();
          in.read(highNames[k]);
        }
        soundOn = in.readInt();
        vibrationOn = in.readInt();
        hintsOn = in.readByte();
        unlockedLevels = in.readByte();
        savedLevel = in.readByte();
        savedSection = in.readByte();
        savedGroup = in.readByte();
        savedLives = in.readByte();
        savedGems = in.readByte();
        savedScore = in.readInt();
        gameStarted = in.readByte();
        checkpointCamera[0] = in.readInt();
        checkpointCamera[1] = in.readInt();
        in.read(aliasBytes);
        for (int l = 0; l < playCounts.length; l++)
          playCounts[l] = in.readShort();
        for (int k = 0; k < levelStats.length; k++) {
          for (int l = 0; l < levelStats[k].length; l++)
            levelStats[k][l] = in.readShort();
        }
        in.close();
      } else {
        languageIndex = -1;
        for (int k = 0; k < 5; k++) {
          highScoreValues[k] = defaultScores[k];
          highNames[k] = defaultNames[k].getBytes();
        }
        soundOn = 1;
        vibrationOn = 1;
        hintsOn = 1;
        unlockedLevels = 1;
        savedLevel = 0;
        savedSection = 1;
        savedGroup = -1;
        savedLives = 5;
        savedGems = 0;
        savedScore = 0;
        gameStarted = 0;
        saveRecord();
      }
    } catch (Exception exception) {
      return;
    }
  }

  private static void exitGame() {
    backColor = palette[0];
    setScreen(MENU_BACKDROP);
    stopMidi();
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  private void repaintAndWait() {
    repaintPending = true;
    repaint();
    serviceRepaints();
    // Blocks, polling every 3 ms, until repaintPending is cleared.
    while (repaintPending)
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

    private static final boolean isTimeUp(int ms)
    {
        return (ms - (int) (System.currentTimeMillis() - frameStartTime)) <= 0;
    }

    private static void playMidi(int midiIndex, int playCount)
    {
        loopCount = playCount;

        stopMidi();

        if (soundOn == 0)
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

            currentMusic = midiIndex;
        }
        catch (Exception e)
        {
            // stopMidi skips a player that never started, so it is released here.
            if (musicPlayer != null)
                musicPlayer.close();
        }
    }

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
                fileIn.close();
                fileIn = new Object().getClass().getResourceAsStream(fileName);

                int actRead = fileIn.read(readBuf, 0, readBuf.length);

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
     * drawState picks what paintDrawState draws while repaintAndWait runs; it then returns to -1, which
     * paintDrawState draws as nothing.
     */
    private static void setScreen(int state)
    {
        drawState = state;

        instance.repaintAndWait();

        drawState = -1;
    }

    private void paintDrawState()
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

                if (frameSizes[9] == null)
                    loadSprite(9, "/typo0", 160, glyphSize);

                Image buildText = renderTextColor( labels[4], palette[PAL_BACKDROP_BRIGHT] );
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

                // The gauge fills progressStep of progressSteps steps across 160 pixels. Example: 3 of 8
                // gives 60.
                int gaugeWidth = scaleValue(progressStep, progressSteps, 160);

                setDrawColor(0x000000);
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

                Image textImg = renderTextColor( lookupString(textResource, 2, 0), palette[PAL_BACKDROP_BRIGHT] );
                int labelWidth = measureText( lookupString(textResource, 2, 0) );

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

                // bar grows as loadStepsLeft counts down from 6
                setDrawColor( palette[3] );
                // Example: labelWidth 60 gives 153 pixels at loadStepsLeft 0, 102 at 2 and 0 at 6.
                activeGraphics.fillRect(8 + labelWidth + 8 + 2, 292, (213 - labelWidth) * (6 - loadStepsLeft) / 6, 14);
            }
            break;

            default:
            break;
        }
    }

    private static int scaleValue(int num, int den, int mult) { return (num * mult) / den; }

    private void beginProgress(int n)
    {
        progressStep = 0;
        progressSteps = n;

        setScreen(MENU_PROGRESS);
        sleepMs(150);
    }

    private void advanceProgress()
    {
        ++progressStep;

        setScreen(MENU_PROGRESS);
        sleepMs(50);
    }

    private static void drawText(String text, int x, int y, int anchor)
        { font.drawText(activeGraphics, text, x, y, anchor); }

    private static void drawBitmap(Image image, int x, int y, int anchor)
        { activeGraphics.drawImage(image, x, y, anchor); }

    private static void setViewport(int x, int y, int w, int h) { clipX = x; clipY = y; viewportW = w; viewportH = h; }

    /**
     * setViewport must run first, because the view size is read from viewportW and viewportH.
     */
    private static void initMap(byte[] baseTilemap, int mapColumns, int mapRows, Image mapTileset, byte[] mapChars)
    {
        mapTiles = baseTilemap;

        mapTileCols = mapColumns;
        mapTileRows = mapRows;

        // pixel offset of the currently displayed stuff from the top/left of the map
        scrollY = 0;
        scrollX = 0;

        cacheOffsetY = 0;
        cacheOffsetX = 0;

        scrollTileY = 0;
        scrollTileX = 0;

        firstScroll = true;

        clipW = viewportW;
        clipH = viewportH;

        cacheCols = (clipW / 16) + (clipW % 16 == 0 ? 1 : 2);
        cacheRows = (clipH / 16) + (clipH % 16 == 0 ? 1 : 2);

        cacheColumnMap = new int[cacheCols];
        cacheRowMap = new int[cacheRows];

        for ( int i = 0; i < cacheColumnMap.length; ++i ) cacheColumnMap[i] = -1;
        for ( int i = 0; i < cacheRowMap.length; ++i ) cacheRowMap[i] = -1;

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

        cachedTiles = new byte[cacheCols * cacheRows];

        for ( int i = 0; i < cachedTiles.length; ++i )
            cachedTiles[i] = (byte) 0xFF;             // mark every cached tile as not drawn yet

        // Centres a map smaller than the view; viewX and viewY become the screen
        // position of the map view.
        marginX   = (viewportW - clipW) / 2;     // center
        marginY = (viewportH - clipH) / 2;

        viewX = clipX + marginX;
        viewY = clipY + marginY;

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
        cachedTiles = null;
    }

    private static void clearMap() { releaseMap(); }

    private static void setMapPosition(int mapX, int mapY)
    {
        scrollX = mapX;
        scrollY = mapY;

        scrollTileX = scrollX / 16;
        scrollTileY = scrollY / 16;

        cacheOffsetX = scrollTileX % cacheCols;
        cacheOffsetY = scrollTileY % cacheRows;

        redrawTiles();                            
    }

    private static void scrollMap( int mapX, int mapY )
    {
        if (mapX < 0)
            mapX = 0;
        else if (mapX >= (mapTileCols * 16) - clipW)
            mapX = (mapTileCols * 16) - clipW;

        if (mapY < 0)
            mapY = 0;
        else if (mapY >= (mapTileRows * 16) - clipH)
            mapY = (mapTileRows * 16) - clipH;

        // if we've jumped more than a whole view, snap to position
        if (firstScroll || scrollX - mapX < -clipW || scrollX - mapX > clipW)
            scrollX = mapX;

        if (firstScroll || scrollY - mapY < -clipH || scrollY - mapY > clipH)
            scrollY = mapY;

        firstScroll = false;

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

        scrollTileX = scrollX / 16;
        scrollTileY = scrollY / 16;

        cacheOffsetX = scrollTileX % cacheCols;
        cacheOffsetY = scrollTileY % cacheRows;

        redrawTiles();                            
    }

    private static void redrawTiles()
    {
        try
        {
            // first pass refreshes cached rows whose map row changed, second pass does the same for columns

            int cellIndex = 0;

            // Map column and row held by cache cell 0. Example: cacheCols 16, scrollTileX 35,
            // cacheOffsetX 3 gives left 48; cells 0 to 2 hold columns 48 to 50, and at cell 3 left
            // drops by 16 to 35.
            int left = scrollTileX + (cacheCols - cacheOffsetX);
            int top = scrollTileY + (cacheRows - cacheOffsetY);

            if (top < 0)
                top += mapTileRows;
            if (top >= mapTileRows)
                top -= mapTileRows;
            if (left < 0)
                left += mapTileCols;
            if (left >= mapTileCols)
                left -= mapTileCols;

            int yOrig = top;
            int xOrig = left;
            for (int j = 0; j < cacheRows; j++)
            {
                if (j == cacheOffsetY)
                {
                    if ((top -= cacheRows) < 0)
                        top += mapTileRows;
                }

                // cacheRowMap[j] is the map row that cache row j was last filled from; initMap sets -1
                // to force the first fill. An unchanged row still advances cellIndex by cacheCols,
                // keeping it at j * cacheCols.
                if (cacheRowMap[j] != top)
                {
                    int y = (cacheRowMap[j] = top);

                    for (int i = 0; i < cacheCols; i++)
                    {
                        if (i == cacheOffsetX)
                        {
                            if ((left -= cacheCols) < 0)
                                left += mapTileCols;
                        }

                        int mapLoc = (y * mapTileCols) + left;

                        // cachedTiles keeps the tile byte last drawn in each cell, so an unchanged
                        // tile is not drawn again even when its row moved.
                        if (cachedTiles[cellIndex++] != mapTiles[mapLoc])
                        {
                            int tileId = (0xff & mapTiles[mapLoc]);

                            cachedTiles[cellIndex - 1] = (byte) tileId;

                            // The top two bits of the tile byte pick a block of frameCounts[0]
                            // frames and the low six bits the frame within it. Example: tile 0x45
                            // is block 1, frame 5, so frame frameCounts[0] + 5. Each frame record
                            // is 6 bytes.
                            int tileOffset = frameCounts[0] * (tileId >> 6) + (tileId & 63);
                            int offsetIndex = tileOffset * 6;

                            int xPos = i * 16;
                            int yPos = j * 16;

                            mapGraphics.setClip(xPos, yPos, 16, 16);

                            offsetIndex += 4;     // skip to the frame's source position in the tileset

                            mapGraphics.drawImage( spriteImages[0], xPos - (frameTables[0][offsetIndex++] + 128), yPos - (frameTables[0][offsetIndex++] + 128), 20);
                        }

                        if (++left >= mapTileCols)
                            left -= mapTileCols;
                    }
                }
                else
                    cellIndex += cacheCols;

                if (++top >= mapTileRows)
                    top -= mapTileRows;
            }

            // The second pass restarts from cell 0 and catches columns changed by horizontal
            // scrolling; cells already refreshed above compare equal in cachedTiles and are skipped.
            top = yOrig;
            left = xOrig;

            for (int i = 0; i < cacheCols; i++)
            {
                if (i == cacheOffsetX)
                {
                    if ((left -= cacheCols) < 0)
                        left += mapTileCols;
                }

                if (cacheColumnMap[i] != left)
                {
                    int x = (cacheColumnMap[i] = left);

                    for (int j = 0; j < cacheRows; j++)
                    {
                        if (j == cacheOffsetY)
                        {
                            if ((top -= cacheRows) < 0)
                                top += mapTileRows;
                        }

                        int dataIndex = j * cacheCols + i;
                        int mapLoc = (top * mapTileCols) + x;

                        if (cachedTiles[dataIndex] != mapTiles[mapLoc])
                        {
                            int tileId = (0xff & mapTiles[mapLoc]);

                            cachedTiles[dataIndex] = (byte) tileId;

                            int tileOffset = frameCounts[0] * (tileId >> 6) + (tileId & 63);
                            int offsetIndex = tileOffset * 6;

                            int xPos = i * 16;
                            int yPos = j * 16;

                            mapGraphics.setClip(xPos, yPos, 16, 16);

                            offsetIndex += 4;     // skip to the frame's source position in the tileset

                            mapGraphics.drawImage( spriteImages[0], xPos - (frameTables[0][offsetIndex++] + 128), yPos - (frameTables[0][offsetIndex++] + 128), 20);
                        }

                        if (++top >= mapTileRows)
                            top -= mapTileRows;
                    }
                }

                if (++left >= mapTileCols)
                    left -= mapTileCols;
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
        // cacheOffsetX 3, scrollX 565 gives xOffset 5, firstWidth 13 * 16 - 5 = 203 and x0 -53.
        int firstWidth = ((cacheCols - cacheOffsetX) * 16) - xOffset;
        int firstHeight = ((cacheRows - cacheOffsetY) * 16) - yOffset;

        int restWidth = clipW - firstWidth;
        int restHeight = clipH - firstHeight;

        int x0 = -(cacheOffsetX * 16) - xOffset;
        int y0 = -(cacheOffsetY * 16) - yOffset;

        // the cache wraps around, so it is drawn in up to four pieces
        if (cacheOffsetY == 0)
        {
            if (cacheOffsetX == 0)
            {
                canvas.setClip(viewX, viewY, clipW, clipH);
                canvas.drawImage(mapImage, viewX + x0, viewY + y0, 20);
            }
            else
            {
                canvas.setClip(viewX, viewY, clipW, clipH);
                canvas.clipRect(viewX, viewY, firstWidth, clipH);
                canvas.drawImage(mapImage, viewX + x0, viewY + y0, 20);

                canvas.setClip(viewX, viewY, clipW, clipH);
                canvas.clipRect(viewX + firstWidth, viewY, restWidth, clipH);
                canvas.drawImage(mapImage, viewX + firstWidth, viewY + y0, 20);
            }
        }
        else
        {
            if (cacheOffsetX == 0)
            {
                if (firstHeight > 0)
                {
                    canvas.setClip(viewX, viewY, clipW, clipH);
                    canvas.clipRect(viewX, viewY, clipW, firstHeight);
                    canvas.drawImage(mapImage, viewX + x0, viewY + y0, 20);
                }

                if (restHeight > 0)
                {
                    canvas.setClip(viewX, viewY, clipW, clipH);
                    canvas.clipRect(viewX, viewY + firstHeight, clipW, restHeight);
                    canvas.drawImage(mapImage, viewX + x0, viewY + firstHeight, 20);
                }
            }
            else
            {
                if (firstHeight > 0)
                {
                    if (firstWidth > 0)
                    {
                        canvas.setClip(viewX, viewY, clipW, clipH);
                        canvas.clipRect(viewX, viewY, firstWidth, firstHeight);
                        canvas.drawImage(mapImage, viewX + x0, viewY + y0, 20);
                    }

                    if (restWidth > 0)
                    {
                        canvas.setClip(viewX, viewY, clipW, clipH);
                        canvas.clipRect(viewX + firstWidth, viewY, restWidth, firstHeight);
                        canvas.drawImage(mapImage, viewX + firstWidth, viewY + y0, 20);
                    }
                }

                if (restHeight > 0)
                {
                    if (firstWidth > 0)
                    {
                        canvas.setClip(viewX, viewY, clipW, clipH);
                        canvas.clipRect(viewX, viewY + firstHeight, firstWidth, restHeight);
                        canvas.drawImage(mapImage, viewX + x0, viewY + firstHeight, 20);
                    }

                    if (restWidth > 0)
                    {
                        canvas.setClip(viewX, viewY, clipW, clipH);
                        canvas.clipRect(viewX + firstWidth, viewY + firstHeight, restWidth, restHeight);
                        canvas.drawImage(mapImage, viewX + firstWidth, viewY + firstHeight, 20);
                    }
                }
            }
        }

        canvas.setClip(0, 0, 240, 320);

        canvas.setColor(palette[PAL_BACKDROP_DARK]);
        canvas.fillRect(viewX, viewY + clipH, clipW, 1);
        canvas.fillRect(viewX + clipW, viewY, 1, clipH);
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

    private static void loadPack(String packName)
    {
        DataInputStream in = openResource(packName + ".pck");

        try
        {
            packCount = in.readUnsignedShort();

            packHashes = new int[packCount];
            packEntries = new byte[packCount][];

            for (int i = 0; i < packCount; i++)
            {
                packHashes[i] = in.readInt();
                packEntries[i] = new byte[in.readUnsignedShort()];
                in.readUnsignedShort();
            }

            for (int i = 0; i < packCount; i++)
                in.readFully(packEntries[i]);

            in.close();
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Draws a frame from its 6-byte record: x offset, y offset, width, height, source x, source y.
     * anchor carries Graphics anchor bits.
     */
    public static void drawSprite(int bank, int frame, int x, int y, int block, int anchor)
    {
        if (clipEnabled)
            y += clipOffset;

        // block & 7 picks a block of frameCounts[bank] frames; a block past the end of the table
        // falls back to the base frame.
        int blockIndex = block & 7;

        if (((frame + (frameCounts[bank] * blockIndex)) * 6) < frameTables[bank].length)
            frame += frameCounts[bank] * blockIndex;

        int baseOffset = frame * 6;

        int xOffset = x + frameTables[bank][baseOffset++];
        int yOffset = y + frameTables[bank][baseOffset++];

        int width;

        if ( (width = frameTables[bank][baseOffset++]) == 0 )
            return;

        int height = frameTables[bank][baseOffset++];

        int transform = 0;     // no transform

        if (width < 0)
        {
            width *= -1;
            transform = 1;     // mirrored horizontally
        }

        if (height < 0)
        {
            height *= -1;
            transform |= 2;      // flipped vertically
        }

        int srcX = frameTables[bank][baseOffset++] + 128;
        int srcY = frameTables[bank][baseOffset++] + 128;

        if ( (anchor & 32) != 0 )        // bottom anchor
        {
            yOffset -= getFrameHeight(bank, frame) - 1;
        }
        else if ( (anchor & 2) != 0 )    // vertical center anchor
        {
            yOffset -= getFrameHeight(bank, frame) / 2;
        }

        if ( (anchor & 8) != 0 )         // right anchor
        {
            xOffset -= (blockIndex != 7) ? getFrameWidth(bank, frame) : getFrameHeight(bank, frame);
        }
        else if ( (anchor & 1) != 0 )    // horizontal center anchor
        {
            xOffset -= getFrameWidth(bank, frame) / 2;
        }

        if (clipEnabled)
        {
            xOffset += clipX;

            if (xOffset >= ( clipX + viewportW ) ||
                yOffset >= ( clipY + viewportH ) ||
                (xOffset + width) <= clipX ||
                (yOffset + height) <= clipY)
                return;

            activeGraphics.setClip(clipX, clipY, viewportW, viewportH);
            activeGraphics.clipRect(xOffset, yOffset, width, height);
        }
        else if ( activeGraphics == screenGraphics )     // only cull off-screen frames when drawing to the screen
        {
            if ( xOffset >= 240 || yOffset >= 320 || xOffset + width <= 0 || yOffset + height <= 0 )
                return;

            activeGraphics.setClip(xOffset, yOffset, width, height);
        }
        else
            activeGraphics.setClip(xOffset, yOffset, width, height);

        if (transform == 0)
            activeGraphics.drawImage(spriteImages[bank], xOffset - srcX, yOffset - srcY, 20);
        else if (transform == 1)
            activeGraphics.drawRegion(spriteImages[bank], srcX, srcY, width, height, 2, xOffset, yOffset, 20);
        else if (transform == 2)
            activeGraphics.drawRegion(spriteImages[bank], srcX, srcY, width, height, 1, xOffset, yOffset, 20);
        else if (transform == 3)
            activeGraphics.drawRegion(spriteImages[bank], srcX, srcY, width, height, 3, xOffset, yOffset, 20);

        activeGraphics.setClip(0, 0, 240, 320);
    }

    private static byte[] findPackEntry(String fileName)
    {
        int hash = fileName.hashCode();

        for (int i = 0; i < packCount; ++i)
            if (packHashes[i] == hash)
                return packEntries[i];

        return null;
    }

    /**
     * frameSizes holds width, height pairs; the frame wraps modulo frameCounts, and a frame beyond
     * the pairs uses the first pair. A zero frame count throws ArithmeticException.
     */
    public static int getFrameWidth(int bank, int frame) 
    { 
        frame = frame % frameCounts[bank];
        return (frame >= frameSizes[bank].length / 2) ? frameSizes[bank][0] : frameSizes[bank][frame * 2];
    }

    public static int getFrameHeight(int bank, int frame) 
    { 
        frame = frame % frameCounts[bank];
        return (frame >= frameSizes[bank].length / 2) ? frameSizes[bank][1] : frameSizes[bank][frame * 2 + 1];
    }

    private static void loadSprite(int bank, String name, int numFrames, short[] sizes)
    {
        frameCounts[bank] = numFrames;
        frameSizes[bank] = sizes;
        frameTables[bank] = findPackEntry(name + ".dat");
        spriteImages[bank] = loadImage(name);
    }

    /**
     * frameCounts is left as it was.
     */
    private static void unloadSprite(int bank)
    {
        frameSizes[bank] = null;
        frameTables[bank] = null;
        spriteImages[bank] = null;
    }

    private static void setDrawColor(int color)
        { activeGraphics.setColor(color); }

 
}

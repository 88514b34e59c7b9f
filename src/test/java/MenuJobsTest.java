/*
 * Drives the main menu and its screens in the emulator through one shared GameHarness and checks
 * the outcome in game statics read by reflection and in the bytes of HiScore record 1. launch
 * snapshots the built suite before creating the harness, so each restart inside a test reloads
 * that same copy. Before every test, firstRun wipes the record stores and kept errors and starts
 * the MIDlet again. Tests then wait on scene, list and rest conditions before each key, because a
 * key tapped while the carousel or a page is still moving may be taken differently.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the main menu and its screens, each from a first run (empty record store, English locale).
 * HiScore record 1: language byte, 5 x (int score, 5-byte name), int sound, int vibration, byte hints, byte levels
 * unlocked, ..., the last name entered at offset 74.
 */
public class MenuJobsTest {
    /**
     * Static so one emulator serves the whole class; tests stay independent because each one
     * starts from wiped record stores.
     */
    static GameHarness h;
    static String jadPath;
    /**
     * Offsets into record 1: after the language byte come five 9-byte entries, so sound starts at
     * 1 + 5 * 9 = 46; the sound int and the vibration int put hints at 46 + 4 + 4 = 54 and the
     * levels byte at 55.
     */
    static final int SOUND = 46, HINTS = 54, LEVELS = 55, ALIAS = 74;

    @BeforeClass
    public static void launch() throws Exception {
        // Set before the MIDlet starts, so on a first run the language entry in focus is English.
        Locale.setDefault(Locale.ENGLISH);
        // The temporary copy keeps the JAD and JAR fixed for every restart, and
        // aboutShowsDescriptorValues reads this same JAD.
        jadPath = GameHarness.snapshot();
        h = new GameHarness(jadPath);
    }

    @AfterClass
    public static void end() throws Exception {
        h.stop();
    }

    /** Each test starts a first run (no record), and most go on at once to the main menu with h.toMenu(). */
    @Before
    public void firstRun() throws Exception {
        h.firstRun();
    }

    /**
     * The option id of the focused carousel entry, looked up the same way GameHarness.choose does.
     */
    int entry() throws Exception {
        return ((int[]) h.get("itemIds"))[h.getInt("selectedIndex")];
    }

    void toScene(int s) throws Exception {
        h.toScene(s, 10000);
    }

    /** Taps key on a carousel at rest and waits until the focus has moved. */
    void step(int key) throws Exception {
        // The index is read before the tap, because waiting on menuAtRest alone could pass before
        // the carousel has started to move.
        int b = h.getInt("selectedIndex");
        h.tap(key);
        h.waitFor("focus moved", 5000, () -> h.menuAtRest() && h.getInt("selectedIndex") != b);
    }

    /** Waits until the page of a paged screen (9, 10) has come to rest at the centre. */
    void pageAtRest() throws Exception {
        // 120 is half the 240-pixel screen width the harness sets, so a page at rest sits centred.
        h.waitFor("page at rest", 10000, () -> h.getInt("pageX") == 120 && h.getInt("pageTargetX") == 120);
    }

    /** Turns a page with key and waits for page n at rest. */
    void turn(int key, int n) throws Exception {
        h.tap(key);
        // pageIndex can change before the slide ends, so both x values must also be back at the
        // centre.
        h.waitFor("page " + n, 10000, () -> h.getInt("pageIndex") == n && h.getInt("pageX") == 120
                && h.getInt("pageTargetX") == 120);
    }

    void keys(int... codes) throws Exception {
        for (int c : codes) {
            h.tap(c);
        }
    }

    byte[] record() throws Exception {
        return h.record("HiScore", 1);
    }

    static int intAt(byte[] r, int offset) throws Exception {
        // Reads four bytes from offset as a big-endian int, the order DataInputStream uses.
        return new DataInputStream(new ByteArrayInputStream(r, offset, 4)).readInt();
    }

    /** The high-score table of the record as "NAME score" rows. */
    static String table(byte[] r) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 5; k++) {
            // Entry k has its score at 1 + 9k and its name at 5 + 9k; for k = 2 the score is bytes
            // 19-22 and the name bytes 23-27. ISO-8859-1 maps each byte to one char, so every name
            // stays five chars.
            b.append(new String(r, 5 + 9 * k, 5, "ISO-8859-1")).append(' ').append(intAt(r, 1 + 9 * k)).append(k < 4 ? ", " : "");
        }
        return b.toString();
    }

    @Test
    public void spanishChosenFirstThenEnglishFromOptions() throws Exception {
        // toFirstMenu stops at whichever menu comes up first; toMenu would answer the language
        // list itself.
        toFirstMenu();
        assertEquals("first run opens the language list", 3, h.getInt("menuId"));
        assertEquals("the two languages with a text file are offered", 2, h.getInt("itemCount"));
        // Held at paint, so the game loop never draws or reads the altered language flags.
        h.frozen(() -> {
            byte[] found = (byte[]) h.get("languageAvailable"), kept = found.clone();
            found[0] = 0; // as if text__en.txt were missing and text__en-GB.txt (language 2) read
            found[2] = 1;
            h.call("buildMenuImages", (byte) 127);
            Object[] shown = (Object[]) h.get("carouselImages"), labels = (Object[]) h.get("optionImages");
            assertSame("entry 0 shows language 1", labels[8 + 5 + 4 + 1], shown[0]);
            assertSame("entry 1 shows language 2", labels[8 + 5 + 4 + 2], shown[1]);
            // The flags are restored and the images rebuilt, so the rest of the test sees the real
            // two-language list.
            System.arraycopy(kept, 0, found, 0, kept.length);
            h.call("buildMenuImages", (byte) 127);
            return null;
        });
        h.atList(3);
        // Entry 1 of list 3 is Spanish; the choice goes into byte 0 of the record.
        h.choose(1);
        h.atList(0);
        assertEquals("/text__es.txt", h.get("textResource"));
        assertEquals("Spanish saved", 1, record()[0]);
        // restart keeps the in-memory record stores, so only the saved language byte can bring
        // Spanish back.
        h.restart();
        toFirstMenu();
        assertEquals("language not asked again", 0, h.getInt("menuId"));
        assertEquals("Spanish kept", "/text__es.txt", h.get("textResource"));
        // Main menu entry 4 opens list 2, whose entry 2 opens the language list; choosing there
        // returns to list 2.
        h.choose(4);
        h.atList(2);
        h.choose(2);
        h.atList(3);
        h.choose(0);
        h.atList(2);
        assertEquals("English in effect", "/text__en.txt", h.get("textResource"));
        assertEquals("English saved", 0, record()[0]);
        h.restart();
        toFirstMenu();
        assertEquals("English kept", "/text__en.txt", h.get("textResource"));
    }

    void toFirstMenu() throws Exception {
        h.waitFor("intro", 20000, () -> h.scene() == 6 && h.getInt("sceneTicks") > 3);
        h.tap(GameHarness.NUM5);
        h.waitFor("menu", 30000, () -> h.scene() == 1 && h.menuAtRest());
    }

    @Test
    public void carouselMovesFocusAndKeepsItAfterSubScreen() throws Exception {
        h.toMenu();
        // The carousel opens on entry 2; NUM6 moves focus to id 3, and two NUM4 steps move it back
        // past 2 to 1.
        assertEquals("starts on New game", 2, entry());
        step(GameHarness.NUM6);
        assertEquals(3, entry());
        step(GameHarness.NUM4);
        step(GameHarness.NUM4);
        assertEquals(1, entry());
        // The left soft key selects the focused entry, Instructions, which opens scene 9; the
        // right soft key leaves it.
        h.tap(GameHarness.SOFT_L);
        toScene(9);
        pageAtRest();
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
        assertEquals("focus kept on Instructions", 1, entry());
    }

    @Test
    public void soundAndHintsSavedAndKept() throws Exception {
        h.toMenu();
        // currentMusic is 0 while the menu tune plays and -1 when no music plays.
        assertEquals("music on the menu", 0, h.getInt("currentMusic"));
        h.choose(4);
        h.atList(2);
        // In list 2, entry 1 turns sound off and entry 3 turns hints off, as the record asserts
        // below show.
        h.choose(1);
        h.atList(2);
        h.choose(3);
        h.atList(2);
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
        assertEquals("sound off saved", 0, intAt(record(), SOUND));
        assertEquals("hints off saved", 0, record()[HINTS]);
        assertEquals("no music with sound off", -1, h.getInt("currentMusic"));
        // After a restart the flags come only from the record, so these asserts prove it was read
        // back.
        h.restart();
        h.toMenu();
        assertEquals("sound off kept", 0, h.getInt("soundOn"));
        assertEquals("hints off kept", 0, h.getInt("hintsOn"));
        assertEquals("no music after restart", -1, h.getInt("currentMusic"));
    }

    @Test
    public void instructionPagesTurnAndReturn() throws Exception {
        h.toMenu();
        h.choose(1);
        toScene(9);
        pageAtRest();
        assertEquals(0, h.getInt("pageIndex"));
        // Nine turns reach index 9, the last page.
        for (int p = 1; p <= 9; p++) {
            turn(GameHarness.NUM6, p);
        }
        h.tap(GameHarness.NUM6);
        // The sleep gives the loop time to take the extra turn; a centred target shows no slide
        // began.
        GameHarness.sleep(300);
        assertEquals("stays on the last page", 120, h.getInt("pageTargetX"));
        assertEquals(9, h.getInt("pageIndex"));
        turn(GameHarness.NUM4, 8);
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
    }

    @Test
    public void aboutShowsDescriptorValues() throws Exception {
        h.toMenu();
        String jad = new String(Files.readAllBytes(Paths.get(jadPath)), "UTF-8");
        h.choose(6);
        toScene(13);
        String[] expect = {prop(jad, "MIDlet-Name"), "Version " + prop(jad, "MIDlet-Version"), prop(jad, "MIDlet-Vendor")};
        int[] line = {0, 1, 3};
        h.frozen(() -> {
            Object[] images = (Object[]) h.get("listImages");
            for (int i = 0; i < 3; i++) {
                Object img = images[line[i]];
                assertEquals("about line " + line[i] + " shows " + expect[i], h.call("measureText", expect[i]),
                        img.getClass().getMethod("getWidth").invoke(img));
            }
            return null;
        });
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
    }

    static String prop(String jad, String key) {
        for (String l : jad.split("\n")) {
            if (l.startsWith(key + ":")) {
                // trim drops the space after the colon and any carriage return left by the split
                // on newlines.
                return l.substring(key.length() + 1).trim();
            }
        }
        throw new AssertionError("no " + key + " in the JAD");
    }

    @Test
    public void moreGamesPagesThenShopExits() throws Exception {
        h.toMenu();
        h.choose(7);
        toScene(10);
        pageAtRest();
        h.tap(GameHarness.SOFT_L);
        // The sleep lets a wrong exit happen before asserting it did not.
        GameHarness.sleep(300);
        assertFalse("left soft key on the first page does not exit", h.exited());
        for (int p = 1; p <= 3; p++) {
            turn(GameHarness.NUM6, p);
        }
        h.tap(GameHarness.SOFT_L);
        h.waitFor("MIDlet exits", 5000, h::exited);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        h.toMenu();
        // The right soft key on the main menu opens the quit message; there it cancels, and the
        // left soft key confirms and exits.
        h.tap(GameHarness.SOFT_R);
        toScene(14);
        assertEquals("quit message", 0, h.getInt("messageType"));
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
        assertFalse(h.exited());
        h.choose(5);
        toScene(14);
        assertEquals("quit message", 0, h.getInt("messageType"));
        h.tap(GameHarness.SOFT_L);
        h.waitFor("MIDlet exits", 5000, h::exited);
    }

    @Test
    public void cheatCodes() throws Exception {
        h.toMenu();
        // Taps made one at a time; the first sequence has a wrong digit partway, so the levels
        // byte keeps its first-run value 1.
        keys(49, 50, 51, 49, 50, 48, 51, 55, 56, 57);
        GameHarness.sleep(200);
        assertEquals("a wrong key restarts the code", 1, record()[LEVELS]);
        keys(49, 50, 51, 49, 50, 51, 55, 56, 57);
        // The full sequence unlocks every level in the record; the third sequence sets
        // deathPenalty to 0.
        h.waitFor("all levels unlocked in the record", 2000, () -> record()[LEVELS] == 5);
        keys(50, 50, 56, 56, 49, 51, 49, 51, 55, 57, 53);
        assertEquals("no life lost per hit", 0, h.getInt("deathPenalty"));
    }

    @Test
    public void continueAndNewGameMessages() throws Exception {
        h.toMenu();
        h.choose(3);
        toScene(14);
        // With no saved game, Continue (entry 3) shows message type 2 instead of starting play.
        assertEquals("nothing to continue", 2, h.getInt("messageType"));
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
        h.set("unlockedLevels", 5); // all levels open, as after playing through them
        h.play(2, 10000);
        h.tap(GameHarness.SOFT_R); // pause, "Quit to menu", confirm
        h.tap(GameHarness.NUM8);
        h.tap(GameHarness.SOFT_L);
        h.waitFor("main menu", 20000, () -> h.scene() == 1 && h.getInt("menuId") == 0 && h.menuAtRest());
        h.restart();
        h.toMenu();
        // After quitting from play a saved game exists, so New game warns with type 1; cancelling
        // and choosing Continue goes straight to scene 4 at the saved level.
        h.choose(2);
        toScene(14);
        assertEquals("saved game will be lost", 1, h.getInt("messageType"));
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
        h.choose(3);
        toScene(4);
        assertEquals("continues at the saved level", 2, h.getInt("levelIndex"));
        h.waitFor("play", 10000, () -> h.getInt("sceneTicks") > 21);
    }

    @Test
    public void highScoreResetAsksFirst() throws Exception {
        h.toMenu();
        ((int[]) h.get("highScoreValues"))[0] = 99999; // a score from an earlier game
        h.choose(0);
        toScene(8);
        // The record already holds 99999, so opening the table wrote the changed in-memory scores
        // out.
        String before = table(record());
        assertEquals("HEROX 99999, GAMER 40000, EBOLA 30000, RUNNR 20000, JUMPR 10000", before);
        confirmPage();
        // On the confirm page, the right soft key declines and the left one resets the table to
        // its defaults, whose top score is 50000.
        h.tap(GameHarness.SOFT_R);
        h.waitFor("table page", 5000, () -> !(Boolean) h.get("confirmReset") && h.menuAtRest());
        assertEquals("kept", before, table(record()));
        confirmPage();
        h.tap(GameHarness.SOFT_L);
        // Offset 1 is entry 0's score, the first to change on reset.
        h.waitFor("table reset", 5000, () -> intAt(record(), 1) == 50000);
        assertEquals("HEROX 50000, GAMER 40000, EBOLA 30000, RUNNR 20000, JUMPR 10000", table(record()));
    }

    void confirmPage() throws Exception {
        h.waitFor("table at rest", 10000, () -> h.menuAtRest() && h.getInt("pageX") == 120);
        h.choose(0);
        h.waitFor("confirm page", 5000, () -> (Boolean) h.get("confirmReset") && h.menuAtRest());
    }

    @Test
    public void nameEntryPutsScoreInTableKeptAfterRestart() throws Exception {
        h.toMenu();
        // B-AAA with 40000 is placed above GAMER's equal score, pushing JUMPR out of the table.
        enterName(40000, GameHarness.NUM8, GameHarness.NUM6, GameHarness.NUM2); // ties GAMER's score
        String table = "HEROX 50000, B-AAA 40000, GAMER 40000, EBOLA 30000, RUNNR 20000";
        h.waitFor("name in the table", 5000, () -> table.equals(table(record())));
        // Offset 74 holds the last name entered; the next entry starts from it, so one NUM8 turns
        // B-AAA into C-AAA.
        assertEquals("B-AAA", new String(record(), ALIAS, 5, "ISO-8859-1"));
        h.waitFor("table at rest", 10000, () -> h.menuAtRest() && h.getInt("pageX") == 120);
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
        enterName(35000, GameHarness.NUM8); // the next entry edits the last name
        String next = "HEROX 50000, B-AAA 40000, GAMER 40000, C-AAA 35000, EBOLA 30000";
        h.waitFor("second name in the table", 5000, () -> next.equals(table(record())));
        byte[] saved = record();
        h.restart();
        h.toMenu();
        h.choose(0);
        toScene(8);
        // Opening the table after the restart writes the record again, and it comes out byte for
        // byte the same as the saved one.
        assertArrayEquals("record read back and written again unchanged", saved, record());
        assertEquals("B-AAA", new String(((byte[][]) h.get("highNames"))[1], "ISO-8859-1"));
    }

    /** From the main menu: a game of level 0 lost with score points, then the name entry edited with keys and taken. */
    void enterName(int score, int... edit) throws Exception {
        h.play(0, 10000);
        h.frozen(() -> {
            // Score and lives change under one hold, so the loop never sees one without the other.
            h.set("score", score); // last life lost with these points
            h.set("lives", 0);
            return null;
        });
        // Scene 5 is game over; NUM5 leads to name entry (scene 11), and the left soft key takes
        // the name and shows the table (scene 8).
        toScene(5);
        h.tap(GameHarness.NUM5);
        toScene(11);
        keys(edit);
        h.tap(GameHarness.SOFT_L);
        toScene(8);
    }

    @Test
    public void hidePausesPlayShowDropsKeys() throws Exception {
        h.toMenu();
        h.play(0, 10000);
        Object canvas = h.get("instance");
        assertEquals("music in play", 0, h.getInt("currentMusic"));
        // Called straight from the test thread; the asserts right after it show hideNotify itself
        // stops the music and opens the pause menu.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals("music stopped", -1, h.getInt("currentMusic"));
        assertEquals("pause menu open", -1, h.getInt("menuStage"));
        // Both calls run while the loop is held, so the press lands before showNotify and must be
        // dropped.
        h.frozen(() -> {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, GameHarness.SOFT_L);
            canvas.getClass().getMethod("showNotify").invoke(canvas);
            return null;
        });
        GameHarness.sleep(300);
        assertEquals("key pressed before showNotify dropped: still paused", -1, h.getInt("menuStage"));
        // Only a press after showNotify resumes play.
        h.tap(GameHarness.SOFT_L);
        h.waitFor("play resumed with music", 5000, () -> h.getInt("menuStage") == 0 && h.getInt("currentMusic") == 0);
    }
}

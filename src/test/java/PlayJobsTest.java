import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of play, each from a first run (empty record store, English locale, hints on). Levels are named by levelIndex
 * (0-4). Level 0 as /work/tools/gen_levels.py lays it out: spawn (80,1264) on the bottom floor, a deadly floor tile at x 288-303, group
 * 0 woken past x 336 (a walker from x 480 dropping a gem, a flyer from x 548), a ladder at x 1040-1055 up to the middle
 * floor (y 992), checkpoint 2 at (960,992) crossed leftwards, the top floor (y 240) with the boss entrance at x 832.
 * Where a test moves the player by reflection (teleport) it only skips a long walk.
 * HiScore record 1: 55 levels unlocked, 56 saved level, 57 saved checkpoint, 59 lives, 61 score (int).
 */
public class PlayJobsTest {
    static GameHarness h;
    static final int LEVELS = 55, LEVEL = 56, CHECKPOINT = 57, LIVES = 59, SCORE = 61;

    @BeforeClass
    public static void launch() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        h = new GameHarness(GameHarness.snapshot());
    }

    @AfterClass
    public static void end() throws Exception {
        h.stop();
    }

    @Before
    public void firstRun() throws Exception {
        h.firstRun();
        h.toMenu();
    }

    int state() throws Exception {
        return h.getInt("playerState");
    }

    int x() throws Exception {
        return ((int[]) h.get("playerPos"))[0];
    }

    int y() throws Exception {
        return ((int[]) h.get("playerPos"))[1];
    }

    void toScene(int s) throws Exception {
        h.toScene(s, 30000);
    }

    /** Moves the player by reflection (to skip a long walk), lets the view follow, closes a hint box opened there. */
    void teleport(int px, int py) throws Exception {
        h.frozen(() -> {
            int[] p = (int[]) h.get("playerPos");
            p[0] = px;
            p[1] = py;
            return null;
        });
        GameHarness.sleep(4 * GameHarness.FRAME);
        if (h.getInt("hintTimer") > 0) {
            h.waitFor("hint box takes keys", 2000, () -> h.getInt("hintTimer") < 96);
            h.tap(GameHarness.NUM5);
            h.waitFor("hint box closed", 2000, () -> h.getInt("hintTimer") == 0);
        }
    }

    /** Holds key until cond holds. */
    void hold(int key, String what, Callable<Boolean> cond) throws Exception {
        h.press(key);
        h.waitFor(what, 20000, cond);
        h.release(key);
    }

    /** Taps fire until cond holds. */
    void fireUntil(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.call()) {
            assertTrue("timed out firing until " + what, System.currentTimeMillis() < end);
            assertTrue("player died firing until " + what, state() != 6);
            h.tap(GameHarness.NUM5);
        }
    }

    /** A public field of enemies[i], or null when that enemy is gone. */
    Object enemy(int i, String field) throws Exception {
        Object e = ((Object[]) h.get("enemies"))[i];
        return e == null ? null : e.getClass().getField(field).get(e);
    }

    byte[] record() throws Exception {
        return h.record("HiScore", 1);
    }

    static int intAt(byte[] r, int offset) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(r, offset, 4)).readInt();
    }

    @Test
    public void levelSelectRefusesLockedLevelAndIntroLeadsIntoPlay() throws Exception {
        h.set("unlockedLevels", 2); // levels 0 and 1 open, as after clearing level 0
        h.choose(2);
        h.atList(1);
        h.choose(2);
        GameHarness.sleep(500);
        assertEquals("locked level refused: the list stays", 1, h.getInt("menuId"));
        assertEquals(1, h.scene());
        assertTrue(h.menuAtRest());
        h.choose(1);
        toScene(3);
        assertEquals(1, h.getInt("levelIndex"));
        // no key: the intro ends by itself
        toScene(4);
        h.waitFor("play", 10000, () -> h.getInt("sceneTicks") > 21);
        assertEquals(1, h.getInt("levelIndex"));
        assertEquals("level 1 spawn x", 64, x());
        assertEquals("level 1 spawn y", 624, y());
        assertEquals("saved level", 1, record()[LEVEL]);
    }

    @Test
    public void walkCrouchJumpAndClimb() throws Exception {
        h.play(0, 30000);
        assertEquals("spawn", 80, x());
        assertEquals(1264, y());
        hold(GameHarness.NUM6, "walk right", () -> x() >= 110);
        assertEquals("on the floor", 1264, y());
        int right = x();
        hold(GameHarness.NUM4, "walk left", () -> x() <= right - 20);
        h.tap(GameHarness.NUM8);
        h.waitFor("crouch", 2000, () -> state() == 1);
        h.tap(GameHarness.NUM2);
        h.waitFor("stand", 2000, () -> state() == 0);
        int[] top = {y()};
        h.tap(GameHarness.NUM2);
        h.waitFor("jump", 2000, () -> state() == 2);
        h.waitFor("landed", 5000, () -> {
            top[0] = Math.min(top[0], y());
            return state() == 0;
        });
        assertTrue("jump rose (top " + top[0] + ")", top[0] <= 1264 - 40);
        assertEquals("landed on the floor", 1264, y());
        teleport(1000, 1264); // bottom floor before the ladder (skips the walk over the hill)
        h.press(GameHarness.NUM6);
        h.press(GameHarness.NUM2); // up and right held: jumps towards the ladder, takes it, climbs
        h.waitFor("on the ladder", 5000, () -> state() == 4);
        h.waitFor("climbed off the ladder's top", 10000, () -> state() != 4);
        h.release(GameHarness.NUM2);
        h.release(GameHarness.NUM6);
        h.waitFor("standing on the middle floor", 5000, () -> state() == 0 && y() == 992);
    }

    @Test
    public void shotKillsEnemyAndItsDropGivesPoints() throws Exception {
        h.play(0, 30000);
        teleport(318, 1264); // past the deadly tile, before group 0's activator at x 336 (skips the walk)
        hold(GameHarness.NUM6, "group 0 woken", () -> x() > 340);
        h.waitFor("group 0 spawned", 3000, () -> (int) enemy(0, "timer") == 0 && (int) enemy(1, "timer") == 0);
        h.frozen(() -> {
            short[] walker = (short[]) enemy(0, "position"), flyer = (short[]) enemy(1, "position");
            short[] walkerAt = walker.clone(), flyerAt = flyer.clone();
            Object[] en = (Object[]) h.get("enemies");
            Field health = en[0].getClass().getField("health");
            int[] hp = {health.getInt(en[0]), health.getInt(en[1])};
            int[] cam = (int[]) h.get("cameraPos"), pos = (int[]) h.get("bulletPos");
            walker[0] = flyer[0] = (short) (cam[0] + 200); // on screen, the flyer passing over the walker
            flyer[1] = walker[1];
            byte[] active = (byte[]) h.get("bulletActive");
            int step = 16 + h.getInt("extraSpeed"), wallX = cam[0] + 241, wallY = y();
            while (((byte[][]) h.get("collisionMap"))[0][(Integer) h.call("getTile", wallX, wallY) & 0x3F] != 1) {
                wallY += 4; // down into the floor
            }
            active[0] = active[1] = 2; // two shots flying right: one into the floor just past the screen's edge,
            pos[0] = wallX - step;
            pos[1] = wallY;
            pos[2] = walker[0] + 2 - step; // one into both enemies at once
            pos[3] = walker[1] - 2;
            h.set("bulletCount", 2);
            h.call("updateBullets");
            assertEquals("each shot counted off once", 0, h.getInt("bulletCount"));
            assertEquals("one enemy hit by the second shot", hp[0] + hp[1] - 1, health.getInt(en[0]) + health.getInt(en[1]));
            health.setInt(en[0], hp[0]);
            health.setInt(en[1], hp[1]);
            System.arraycopy(walkerAt, 0, walker, 0, 2);
            System.arraycopy(flyerAt, 0, flyer, 0, 2);
            return null;
        });
        assertEquals(0, h.getInt("score"));
        h.tap(GameHarness.NUM8); // crouched: standing shots fly over the walker's head
        fireUntil("walker hit", () -> (int) enemy(0, "health") == 0);
        h.waitFor("walker's points", 3000, () -> h.getInt("score") == 100);
        h.waitFor("walker gone", 10000, () -> enemy(0, "health") == null);
        h.tap(GameHarness.NUM2); // stand up: the flyer is at head height
        hold(GameHarness.NUM6, "in range of the flyer", () -> x() >= 430);
        fireUntil("flyer hit", () -> (int) enemy(1, "health") == 0);
        h.waitFor("flyer's points", 3000, () -> h.getInt("score") == 200);
        hold(GameHarness.NUM6, "gem picked up", () -> h.getInt("score") == 1200 || x() > 700);
        assertEquals("gem: 1000 points", 1200, h.getInt("score"));
        assertEquals("one gem", 1, h.getInt("gems"));
    }

    @Test
    public void hintBoxesOpenAtHintCellsOnlyWithHintsOn() throws Exception {
        h.choose(2);
        h.atList(1);
        h.choose(0);
        toScene(3);
        h.tap(GameHarness.NUM5);
        toScene(4);
        h.waitFor("hint box at the spawn", 10000, () -> h.getInt("hintTimer") > 0 && h.getInt("hintTimer") < 96);
        assertEquals("hint of cell (1,19)", 0, h.getInt("hintOffset"));
        h.tap(GameHarness.NUM5);
        h.waitFor("play", 10000, () -> h.getInt("sceneTicks") > 21 && h.getInt("hintTimer") == 0);
        hold(GameHarness.NUM6, "hint box at cell (3,19)", () -> h.getInt("hintTimer") > 0);
        assertEquals("hint of cell (3,19)", 4, h.getInt("hintOffset"));
        assertEquals(3, x() / 64);
        int x = x();
        GameHarness.sleep(300);
        assertEquals("play held while the box is open", x, x());
        h.tap(GameHarness.NUM5);
        h.waitFor("box closed", 5000, () -> h.getInt("hintTimer") == 0);

        firstRun();
        h.choose(4); // Options: hints off
        h.atList(2);
        h.choose(3);
        h.atList(2);
        h.tap(GameHarness.SOFT_R);
        h.atList(0);
        h.play(0, 30000);
        hold(GameHarness.NUM6, "walk through cell (3,19)", () -> x() >= 260 || h.getInt("hintTimer") > 0);
        assertEquals("no hint box with hints off", 0, h.getInt("hintTimer"));
    }

    @Test
    public void pauseResumesPlayAndQuitSavesProgress() throws Exception {
        h.set("unlockedLevels", 2); // level 1 open, as after clearing level 0
        h.play(1, 30000);
        teleport(1240, 496); // level 1's middle floor, before checkpoint 2 at x 1300 (crossed rightwards)
        h.frozen(() -> {
            h.set("score", 2500); // as won and lost in earlier play
            h.set("lives", 3);
            return null;
        });
        hold(GameHarness.NUM6, "checkpoint 2 crossed", () -> x() > 1306);
        assertEquals("not saved before quitting", 1, record()[CHECKPOINT]);
        h.tap(GameHarness.SOFT_R);
        h.waitFor("paused", 2000, () -> h.getInt("menuStage") == -1);
        int x = x();
        h.press(GameHarness.NUM6);
        GameHarness.sleep(400);
        assertEquals("no move while paused", x, x());
        h.release(GameHarness.NUM6);
        h.tap(GameHarness.SOFT_L);
        h.waitFor("resumed", 2000, () -> h.getInt("menuStage") == 0);
        hold(GameHarness.NUM6, "walks again", () -> x() >= x + 12);
        h.tap(GameHarness.SOFT_R);
        h.tap(GameHarness.NUM8);
        assertEquals("Quit in focus", 1, h.getInt("menuChoice"));
        h.tap(GameHarness.SOFT_L);
        h.waitFor("main menu", 20000, () -> h.scene() == 1 && h.getInt("menuId") == 0 && h.menuAtRest());
        byte[] r = record();
        assertEquals("saved level", 1, r[LEVEL]);
        assertEquals("saved checkpoint", 2, r[CHECKPOINT]);
        assertEquals("saved lives", 3, r[LIVES]);
        assertEquals("saved score", 2500, intAt(r, SCORE));
    }

    @Test
    public void checkpointRespawnAfterDeadlyTileThenGameOver() throws Exception {
        h.play(0, 30000);
        teleport(1000, 992); // middle floor right of checkpoint 2 (skips the walk and the climb)
        hold(GameHarness.NUM4, "checkpoint 2 crossed", () -> x() < 960);
        teleport(258, 1264); // bottom floor left of the deadly tile (skips the walk back)
        hold(GameHarness.NUM6, "on the deadly tile", () -> state() == 6);
        h.waitFor("back at checkpoint 2", 10000, () -> state() == 0 && x() == 960 && y() == 992);
        assertEquals("a life lost", 4, h.getInt("lives"));
        assertEquals("lives saved", 4, record()[LIVES]);
        assertEquals("checkpoint saved", 2, record()[CHECKPOINT]);
        h.frozen(() -> {
            h.set("lives", 1); // the last life (skips three more deaths)
            return null;
        });
        teleport(258, 1264);
        hold(GameHarness.NUM6, "on the deadly tile", () -> state() == 6);
        toScene(5);
        assertEquals("no lives left", 0, record()[LIVES]);
    }

    @Test
    public void bossDefeatAddsTimeBonusAndOpensNextLevel() throws Exception {
        h.play(0, 30000);
        teleport(770, 240); // top floor before the boss entrance (skips the climb)
        hold(GameHarness.NUM6, "boss entrance crossed", () -> h.getInt("bossState") != -1);
        assertEquals("boss health on level 0", 15, h.getInt("bossHealth"));
        h.frozen(() -> {
            h.set("bossHealth", 1); // the fight shortened to its last hit: the boss's bouncing shots make a whole fight luck
            return null;
        });
        fireUntil("boss defeated", () -> state() == 5);
        int[] bonus = h.frozen(() -> new int[] {h.getInt("score"), h.getInt("timeLeft")});
        assertTrue("time bonus left", bonus[1] > 0);
        h.waitFor("next level", 20000, () -> h.getInt("levelIndex") == 1 && state() == 0);
        assertEquals("time bonus counted into the score", bonus[0] + 10 * bonus[1], h.getInt("score"));
        assertEquals("level 1 spawn", 64, x());
        assertEquals("level 1 unlocked", 2, record()[LEVELS]);
        assertEquals("saved level", 1, record()[LEVEL]);
    }

    @Test
    public void lastLevelClearShowsEnding() throws Exception {
        h.set("unlockedLevels", 5); // all levels open, as after playing through them
        h.play(4, 30000);
        teleport(7880, 112); // level 4's top floor before the boss entrance at x 7936
        hold(GameHarness.NUM6, "boss entrance crossed", () -> h.getInt("bossState") != -1);
        h.frozen(() -> {
            h.set("bossHealth", 1); // the fight shortened to its last hit, as on level 0
            return null;
        });
        fireUntil("boss defeated", () -> state() == 5);
        toScene(7);
        assertEquals(5, record()[LEVELS]);
    }

    @Test
    public void onlineScoreFailsWithoutServerThenShowsServerResult() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        h.play(0, 30000);
        h.frozen(() -> {
            h.set("score", 45000); // last life lost with 45000 points
            h.set("lives", 0);
            return null;
        });
        toScene(5);
        h.tap(GameHarness.NUM5);
        toScene(11);
        h.tap(GameHarness.SOFT_L);
        toScene(8);
        h.waitFor("table at rest", 10000, () -> h.menuAtRest() && h.getInt("pageX") == 120);
        assertEquals("submit entry in focus", 1, ((int[]) h.get("itemIds"))[h.getInt("selectedIndex")]);
        h.tap(GameHarness.SOFT_L);
        toScene(12);
        h.waitFor("ask screen", 5000, () -> h.getInt("serverState") == 5);
        h.tap(GameHarness.SOFT_L);
        h.waitFor("failure screen", 30000, () -> h.getInt("serverState") == 7);
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                Integer.toString(port)).redirectErrorStream(true).start();
        BlockingQueue<String> log = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(log::add));
        reader.setDaemon(true);
        reader.start();
        Callable<String> next = () -> {
            String line = log.poll(30, TimeUnit.SECONDS);
            assertNotNull("server output", line);
            return line;
        };
        try {
            assertTrue(next.call().contains("listening"));
            h.tap(GameHarness.SOFT_L); // try again
            String line;
            String body = null;
            while (!(line = next.call()).contains("->")) {
                body = line.contains("body:") ? line : body;
            }
            assertTrue(body, body.contains("userid=player&alias=AAAAA&puntuacion=45000&bookkeeping=12,"));
            assertTrue(line, line.contains("-> 200 "));
            String[] reply = line.substring(line.indexOf("-> 200 ") + 7).split("[:;]");
            assertEquals("server's count and rank", "1;1", reply[1] + ";" + reply[2]);
            h.waitFor("result screen", 10000, () -> h.getInt("serverState") == 6 && h.get("httpConn") == null);
            assertEquals("code", reply[0], h.get("serverCode"));
            assertEquals("count", 1, h.getInt("serverCount"));
            assertEquals("rank", 1, h.getInt("serverRank"));
            h.frozen(() -> {
                Object[] lines = (Object[]) h.get("listImages");
                String[] shown = {reply[0] + " (1)", "1. 45000"}; // lines 2 and 4 of the result screen
                for (int i = 0; i < 2; i++) {
                    Object img = lines[2 + 2 * i];
                    assertEquals(shown[i], h.call("measureText", shown[i]), img.getClass().getMethod("getWidth").invoke(img));
                }
                return null;
            });
            h.tap(GameHarness.SOFT_L);
            h.atList(0);
        } finally {
            server.destroy();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules no job test takes a path through, checked on the started game (held still while they run). */
public class RulesTest {
    static GameHarness h;

    @BeforeClass
    public static void launch() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        h = new GameHarness();
        h.toMenu();
    }

    @AfterClass
    public static void end() throws Exception {
        h.stop();
    }

    @Test
    public void insertScoreOrder() throws Exception {
        h.frozen(() -> {
            int[] values = (int[]) h.get("highScoreValues");
            byte[][] names = (byte[][]) h.get("highNames");
            h.set("score", 40000);
            assertTrue((Boolean) h.call("insertScore"));
            assertArrayEquals(new int[] {50000, 40000, 40000, 30000, 20000}, values);
            assertEquals("old equal score below the new one", "GAMER", new String(names[2]));
            assertEquals("lowest dropped", "RUNNR", new String(names[4]));
            h.set("score", 19999);
            assertFalse("below the table", (Boolean) h.call("insertScore"));
            assertArrayEquals(new int[] {50000, 40000, 40000, 30000, 20000}, values);
            return null;
        });
    }

    @Test
    public void stringTableSectionsAndLines() throws Exception {
        h.frozen(() -> {
            String f = "/text__en.txt";
            assertEquals("Continue", h.call("lookupString", f, 0, 0));
            assertEquals("line ends \\r\\n dropped", "Quit to menu", h.call("lookupString", f, 1, 0));
            assertEquals("next section after |", "<High scores>", h.call("lookupString", f, 0, 1));
            assertEquals("last line of the file", "turn hints on in Options.", h.call("lookupString", f, 2, 19));
            assertEquals("empty section", "", h.call("lookupString", f, 0, 9));
            assertEquals("line out of range", "", h.call("lookupString", f, 99, 0));
            assertEquals("section out of range", "", h.call("lookupString", f, 0, 99));
            return null;
        });
    }

    @Test
    public void hitsTileClampsAtMapEdges() throws Exception {
        h.frozen(() -> {
            int cols = ((int[]) h.get("tileCols"))[0], rows = ((int[]) h.get("rowCounts"))[0];
            byte[] map = new byte[cols * rows];
            h.set("levelIndex", 0);
            h.set("tileMap", map);
            map[0] = 0x40; // first cell of the map
            assertTrue("rectangle over the top left corner", (Boolean) h.call("hitsTile", -64, -64, 100, 100, 1, 1, 0x40));
            map[0] = 0;
            map[cols] = 0x40; // first cell of row 1
            assertFalse("rectangle past the right edge does not wrap into the next row",
                    (Boolean) h.call("hitsTile", (cols - 2) * 64, 0, 256, 10, 1, 1, 0x40));
            h.set("tileMap", null);
            return null;
        });
    }
}

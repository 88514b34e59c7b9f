/*
 * Checks single game rules on one started game. The game is reached through GameHarness, which
 * reads and writes game fields by name and calls game methods by name. launch starts the game and
 * brings it to the menu once for the whole class, and end stops it. Each test runs inside
 * h.frozen, so it can change game state without the game loop running at the same time, and it
 * puts back any array it replaced before returning.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Locale;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules no job test takes a path through, checked on the started game (held still while they run). */
public class RulesTest {
    /**
     * One harness is shared by every test, so state one test leaves behind is seen by the next;
     * that is why tileMap, blockTiles, objectData and enemies are set back to null.
     */
    static GameHarness h;

    @BeforeClass
    public static void launch() throws Exception {
        // Set before the harness builds the game, so the game starts with an English default
        // locale.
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
            // The new 40000 goes in at index 1, ahead of the old equal score, which moves down
            // with its name. Every entry below shifts one place and the last one falls off. The
            // same values array is checked afterwards, which shows insertScore changes the table
            // in place.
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
            // The second argument is the line and the third is the section, so (0, 1) is the first
            // line of section 1. Any missing section or line gives "".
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
            // Element 0 of each array belongs to level 0, which matches levelIndex 0 below; a map
            // cell is 64 px square.
            int cols = ((int[]) h.get("tileCols"))[0], rows = ((int[]) h.get("rowCounts"))[0];
            byte[] map = new byte[cols * rows];
            h.set("levelIndex", 0);
            h.set("tileMap", map);
            map[0] = 0x40; // first cell of the map
            assertTrue("rectangle over the top left corner", (Boolean) h.call("hitsTile", -64, -64, 100, 100, 1, 1, 0x40));
            map[0] = 0;
            map[cols] = 0x40; // first cell of row 1
            // This rectangle starts two columns from the right and is 256 px wide, so it runs past
            // the edge. Cell index cols is column 0 of row 1, and hitsTile must not reach it.
            assertFalse("rectangle past the right edge does not wrap into the next row",
                    (Boolean) h.call("hitsTile", (cols - 2) * 64, 0, 256, 10, 1, 1, 0x40));
            h.set("tileMap", null);
            return null;
        });
    }

    @Test
    public void loadObjectsDecodesLevelZeroWords() throws Exception {
        DataInputStream in = new DataInputStream(h.game().getResourceAsStream("/toki_elementos.bin"));
        // The leading short, shifted right by one, gives the number of int words read after it.
        int[] w = new int[in.readShort() >> 1];
        for (int i = 0; i < w.length; i++) {
            w[i] = in.readInt();
        }
        int header = 0, pickup = -1, first = -1, second = -1; // standalone words come before the first group
        for (; (w[header] & 0xE0000000) == 0; header++) {
            int kind = w[header] >>> 26;
            pickup = kind == 2 && pickup < 0 ? header : pickup;
            // second is updated before first, so the word that sets first cannot also set second;
            // second is always a later kind 0 word.
            second = kind == 0 && first >= 0 && second < 0 ? header : second;
            first = kind == 0 && first < 0 ? header : first;
        }
        // The loop stops on the first word with any of its top three bits set, and the walker is
        // the word after it.
        int[] spawn = place(w[first]), cp = place(w[second]), item = place(w[pickup]), walker = place(w[header + 1]);
        int cpFlag = w[second] >> 10 & 1, itemFlags = w[pickup] >> 10 & 3, walkerFlags = w[header + 1] >> 10 & 63;
        assertEquals("group 0 starts with the walker (kind 0)", 0, w[header + 1] >>> 26);
        h.frozen(() -> {
            short[][] sizes = (short[][]) h.get("frameSizes");
            short[] enemySizes = (short[]) h.get("enemyFrames");
            // Slot 5 is given the enemy frame sizes and a count of 32, which loadObjects needs to
            // place enemies.
            sizes[5] = enemySizes; // frame sizes of /enemigos, as loadLevel loads them before loadObjects
            ((int[]) h.get("frameCounts"))[5] = 32;
            h.set("levelIndex", 0);
            h.set("sectionId", 1);
            h.set("checkpointGroup", -1);
            h.call("loadObjects");
            int[] pending = (int[]) h.get("pendingPos");
            assertArrayEquals("spawn 1 places the player (kind 0: y + 2, + 1)", new int[] {spawn[0], spawn[1] + 3}, pending);
            short[] objects = (short[]) h.get("objectData");
            String all = "";
            for (int i = 0; i < h.getInt("objectCount"); i++) {
                all += objects[3 * i] + "," + objects[3 * i + 1] + "," + objects[3 * i + 2] + " ";
            }
            // Each object is a triple of x, y and code. For a checkpoint with flag 1, the code is
            // 512 + 8 + 1 = 521.
            assertTrue("checkpoint 2 kept with its number in " + all,
                    all.contains(cp[0] + "," + (cp[1] + 2) + "," + ((2 << 8) + 8 + cpFlag) + " "));
            assertTrue("pickup as item 3 + flags in " + all, all.contains(item[0] + "," + item[1] + "," + (24 + 3 + itemFlags) + " "));
            Object e = ((Object[]) h.get("enemies"))[0];
            int fw = enemySizes[0], fh = enemySizes[1]; // frame 0, the walker's
            assertEquals("walker x (frame centre)", walker[0] - fw / 2, ((short[]) field(e, "position"))[0]);
            assertEquals("walker y (kind 0: + 2, bottom)", walker[1] + 2 + fh / 2, ((short[]) field(e, "position"))[1]);
            assertEquals("drop (flags 3-4)", walkerFlags >> 3 & 3, field(e, "charge"));
            assertEquals("direction (flag 5)", walkerFlags >> 5 & 1, field(e, "direction"));
            // The path end is x plus range × 32, negated when direction is 1. For example, range 3
            // with direction 0 gives x + 96.
            assertEquals("range (flags 0-2) x 64 / 2", walker[0] - fw / 2 + (walkerFlags & 7) * 32 * (1 - 2 * (walkerFlags >> 5 & 1)),
                    ((short[]) field(e, "path"))[2]);
            assertEquals("group 0", 0, field(e, "group"));
            sizes[5] = null;
            h.set("objectData", null);
            h.set("enemies", null);
            return null;
        });
    }

    /** x, y of a level 0 word: cell index (17 columns of 64 px) plus the offsets in 2 px steps. */
    static int[] place(int word) {
        // The low 10 bits hold the cell, bits 16–20 the x offset and bits 21–25 the y offset. For
        // example, cell 18 with both offsets 0 gives (64, 64).
        int cell = word & 0x3FF;
        return new int[] {cell % 17 * 64 + (word >> 16 & 31) * 2, cell / 17 * 64 + (word >> 21 & 31) * 2};
    }

    static Object field(Object o, String name) throws Exception {
        // getField finds only public fields, so the enemy object's fields are read through public
        // members.
        return o.getClass().getField(name).get(o);
    }

    @Test
    public void getTileClampsNegativeAndWrapsPastTheMap() throws Exception {
        h.frozen(() -> {
            int cols = ((int[]) h.get("tileCols"))[0], rows = ((int[]) h.get("rowCounts"))[0];
            byte[] map = new byte[cols * rows];
            // Each block holds 16 bytes, a 4 × 4 grid of 16 px tiles in each 64 px cell. The x
            // offset 48 and y offset 16 pick column 3, row 1, which is byte 2 × 16 + 4 + 3.
            byte[] blocks = new byte[16 * 3];
            map[0] = 1;
            map[cols - 1] = (byte) (2 | 0xC0); // cell flags in the top bits
            blocks[16] = 7; // block 1, tile (0,0)
            blocks[32 + 4 + 3] = 9; // block 2, tile row 1, column 3
            h.set("levelIndex", 0);
            h.set("tileMap", map);
            h.set("blockTiles", blocks);
            assertEquals(7, h.call("getTile", 0, 0));
            assertEquals("negative coordinates clamp to 0", 7, h.call("getTile", -100, -5));
            assertEquals("cell flags ignored", 9, h.call("getTile", (cols - 1) * 64 + 48, 16));
            assertEquals("past the right edge wraps to column 0", 7, h.call("getTile", cols * 64 + 5, 3));
            assertEquals("past the bottom wraps to row 0", 7, h.call("getTile", 3, rows * 64 + 10));
            // Cell 1 holds block 0, whose tiles are all zero.
            assertEquals(0, h.call("getTile", 64, 0));
            h.set("tileMap", null);
            h.set("blockTiles", null);
            return null;
        });
    }
}

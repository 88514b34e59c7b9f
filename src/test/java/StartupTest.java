import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import org.junit.Test;

/** Job: start-up reaches the main menu with no exception; the first run asks for the language on the way. */
public class StartupTest {
    @Test
    public void startsToMainMenu() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        GameHarness h = new GameHarness();
        // No key: the intro (scene 6) ends by itself after 10 s, scene 2 loads the menu, scene 1 shows it.
        h.waitFor("intro scene", 20000, () -> h.getInt("currentScene") == 6);
        h.waitFor("menu scene", 40000, () -> h.getInt("currentScene") == 1 && h.menuAtRest());
        assertEquals("first run opens the language list", 3, h.getInt("menuId"));
        assertEquals("one entry per language with a text file", h.getInt("langCount"), h.getInt("itemCount"));
        assertEquals("focus on the locale's language", h.getInt("languageIndex"), ((int[]) h.get("itemIds"))[h.getInt("selectedIndex")]);
        h.tap(GameHarness.SOFT_L);
        h.waitFor("main menu", 20000, () -> h.getInt("menuId") == 0 && h.menuAtRest());
        assertEquals("main menu entries (8 with the userid in the JAD)", 8, h.getInt("itemCount"));
        assertEquals("focus on New game", 2, ((int[]) h.get("itemIds"))[h.getInt("selectedIndex")]);
        assertEquals("English chosen", "/text__en.txt", h.get("textResource"));
        assertEquals("HiScore record 1 starts with the chosen language", 0, h.record("HiScore", 1)[0]);
        assertTrue("exceptions: " + h.errors, h.errors.isEmpty());
    }
}

/*
 * Follows the game from its first screen using Emu.start instead of a new game. It covers the
 * logo, sound prompt, intro, title, hiding and showing, the sound entry, and the title menu. Name
 * order runs j01, j18, j19, then j2, because '0' < '1' < '2' at the second character. Each test
 * starts from the menu state the one before it left. menuState reads a private field by name.
 */
package zenrevio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 start, J18 pause, J19 title sound, J2 title menu (ends the MIDlet, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static Game2 g;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.start();
    }

    static int menuState() {
        return ((Number) Emu.get(g, "menuState")).intValue();
    }

    @Test
    public void j01_logoSoundPromptIntroTitle() {
        assertEquals("logo first", 0, Emu.screen());
        Emu.until("sound prompt", 40, () -> Emu.screen() == 9);
        Emu.tap(-6);
        assertTrue("-6 turns sound on", Game.soundOn);
        assertEquals("intro splash", 8, Emu.screen());
        Emu.ticks(20);
        // After 20 ticks the intro must still be showing. The wait below then allows up to 60 more
        // ticks for the title.
        assertEquals("the intro holds about 3 s", 8, Emu.screen());
        Emu.until("title", 60, () -> Emu.screen() == 1);
        assertEquals("title animation", 1, menuState());
        Emu.until("then the menu", 120, () -> menuState() == 2);
        assertEquals("title tune", 0, Game.currentMusic);
        assertNotNull("title text set", Game.texts);
        assertTrue("help text", Game.texts[0].length() > 0);
    }

    @Test
    public void j18_hidingPausesAndTurnsSoundOff5Resumes() {
        Emu.sync(() -> g.hideNotify());
        // Two ticks after hideNotify, sound must be off and the pause screen drawn, checked by the
        // pixel at (2, 2).
        Emu.ticks(2);
        assertFalse(Game.soundOn);
        final int[] px = new int[1];
        Emu.sync(() -> px[0] = Emu.pixel(2, 2));
        assertEquals("pause screen colour", 14217464, px[0]);
        Emu.tap(-5);
        // -5 must leave the private visible field false. Only 53 sets it back and restores sound,
        // returning to menu state 2.
        assertFalse("only 5 resumes", (Boolean) Emu.get(Game2.class, null, "visible"));
        Emu.tap(53);
        assertTrue((Boolean) Emu.get(Game2.class, null, "visible"));
        assertTrue("sound restored", Game.soundOn);
        assertEquals(2, menuState());
    }

    @Test
    public void j19_titleEntry3TogglesSound() {
        assertTrue(Game.soundOn);
        // Three downs from entry 0 reach entry 3. Each -5 there flips soundOn, and turning it back
        // on must restart title tune 0.
        Emu.taps(-2, -2, -2);
        assertEquals(3, Game.cursor);
        Emu.tap(-5);
        assertFalse("sound off", Game.soundOn);
        Emu.tap(-5);
        assertTrue("sound on again", Game.soundOn);
        assertEquals(0, Game.currentMusic);
    }

    @Test
    public void j2_titleMenuHelpAboutPromptsAndExit() {
        Emu.sync(() -> Game.cursor = 0);
        for (int i = 0; i < 7; i++) {
            Emu.tap(-2);
        }
        // Seven downs from entry 0 return to 0, so the menu has seven entries and wraps. One up
        // from 0 gives 6.
        assertEquals("down wraps over 7 entries", 0, Game.cursor);
        Emu.tap(-1);
        assertEquals("up wraps to the last entry", 6, Game.cursor);

        // Two ups from 6 reach 4, the help entry. Inside help, the cursor holds the page index.
        Emu.taps(-1, -1);
        assertEquals(4, Game.cursor);
        Emu.tap(-5);
        assertEquals("help pages", 5, menuState());
        Emu.ticks(2);
        Emu.tap(-2);
        assertEquals("down turns to page 2 of the help text", 1, Game.cursor);
        Emu.tap(-1);
        assertEquals(0, Game.cursor);
        Emu.tap(-7);
        assertEquals(2, menuState());
        assertEquals("back on the help entry", 4, Game.cursor);

        // From 4, one down reaches 5, the about screen. -7 must return to the menu with the cursor
        // still on 5.
        Emu.taps(-2, -5);
        assertEquals("about", 4, menuState());
        assertTrue(Game.aboutLines.length > 0);
        Emu.tap(-7);
        assertEquals(5, Game.cursor);

        Emu.sync(() -> Game.cursor = 2);
        Emu.tap(-5);
        assertEquals("more games prompt", 10, menuState());
        Emu.tap(-7);
        assertEquals(2, menuState());
        assertEquals(2, Game.cursor);

        // Entry 6 opens the exit prompt (11), and -5 there goes back to 2. A second -5 reopens the
        // prompt, and -7 moves on to the offer (12). A direct keyPressed(-7) on the offer must end
        // the MIDlet.
        Emu.sync(() -> Game.cursor = 6);
        Emu.tap(-5);
        assertEquals("exit prompt", 11, menuState());
        Emu.tap(-5);
        assertEquals("fire goes back", 2, menuState());
        Emu.tap(-5);
        Emu.tap(-7);
        assertEquals("offer", 12, menuState());
        Emu.sync(() -> g.keyPressed(-7));
        // Polls ARPGmidlet.instance for up to 5000 ms, yielding between checks, instead of
        // asserting at once.
        long end = System.currentTimeMillis() + 5000;
        while (ARPGmidlet.instance != null && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertNull("-7 on the offer exits the MIDlet", ARPGmidlet.instance);
        assertFalse(Game.soundOn);
    }
}

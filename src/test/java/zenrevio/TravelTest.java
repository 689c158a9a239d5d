/*
 * Drives one emulated game session through travel between maps: exits through the loading screen,
 * first-visit dialogs, a locked door, a teleport prompt, stage entrances and a gate. The game is
 * booted and a new game started once, and every test reads and changes the same shared state
 * through g, p and the static fields of Game, Game2, Player and Enemy2. NAME_ASCENDING runs the
 * tests in the order of their letter prefixes, and each test starts where the previous one left
 * the hero, so renaming or reordering them breaks the chain.
 */
package zenrevio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J13 exits, locked doors, teleports and stage entrances; J16 first visits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelTest {
    static Game2 g;
    static Player p;

    /**
     * Runs once for the class, so the game started by newGame(0) is the only session the tests
     * continue.
     */
    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
        Emu.toTitle();
        Emu.newGame(0);
    }

    @Test
    public void a_j13_exitLoadsTheNextMapThroughTheLoadingScreen() {
        // Holds only right after the new game, so this test has to run first.
        assertEquals(38, Game.mapId);
        Emu.walkInto(8);
        assertEquals("loading screen", 3, Emu.screen());
        // Both screen 2 and loadState 2 must hold before the arrival position is read.
        Emu.until("map 1", 300, () -> Emu.screen() == 2 && Emu.game().loadState == 2);
        assertEquals(1, Game.mapId);
        assertEquals("arrival from the exit record", 72, p.posX);
        assertEquals(32, p.posY);
    }

    @Test
    public void b_j16_firstVisitShowsItsDialogOncePerGame() {
        // The dialog is the one triggered by the arrival on map 1 in the previous test.
        Emu.until("first-visit dialog", 20, () -> g.paused);
        assertEquals("town first-visit text", 80, Emu.pending());
        Emu.closeDialog();
        assertTrue(Emu.inPlay());
        Emu.walkInto(8);
        Emu.until("map 38", 300, () -> Emu.inPlay() && Game.mapId == 38);
        Emu.walkInto(8);
        Emu.until("map 1 again", 300, () -> Emu.screen() == 2 && Emu.game().loadState == 2 && Game.mapId == 1);
        // Gives the game a few ticks in which it could pause for a dialog before checking that it
        // did not.
        Emu.ticks(3);
        assertFalse("no dialog on the second visit", g.paused);
    }

    @Test
    public void c_j13_lockedDoorShowsItsTextUntilItsConditionHolds() {
        // With flags[0] still 0 the door only shows text 84 and the hero stays on map 1; setting
        // it to 1 lets the second try load map 23 and sets keyFlags[3].
        Emu.walkInto(12);
        assertTrue("locked text", g.paused);
        assertEquals(84, Emu.pending());
        assertEquals(1, Game.mapId);
        Emu.closeDialog();
        Emu.sync(() -> p.flags[0] = 1);
        Emu.walkInto(12);
        Emu.until("lair", 300, () -> Emu.screen() == 2 && Emu.game().loadState == 2 && Game.mapId == 23);
        assertEquals("the door stays open", 1, g.keyFlags[3]);
        Emu.until("first-visit dialog", 20, () -> g.paused);
        assertEquals(96, Emu.pending());
        Emu.closeDialog();
        // Returns to town so the teleport test starts on map 1.
        Emu.walkInto(8);
        Emu.until("town", 300, () -> Emu.inPlay() && Game.mapId == 1);
    }

    @Test
    public void d_j13_teleportAsksYesOrNo() {
        Emu.walkInto(120);
        assertEquals("teleport prompt", 10, Game2.subState);
        // Tapping -3 then -5 answers no and brings subState back to 2, while a single -5 at the
        // prompt below answers yes and travels to map 10.
        Emu.tap(-3);
        Emu.tap(-5);
        assertEquals("no keeps the hero here", 2, Game2.subState);
        assertEquals(1, Game.mapId);
        Emu.walkInto(120);
        assertEquals(10, Game2.subState);
        Emu.tap(-5);
        Emu.until("crossroads", 300, () -> Emu.screen() == 2 && Emu.game().loadState == 2 && Game.mapId == 10);
        assertEquals(150, p.posX);
        assertEquals(200, p.posY);
        Emu.until("first-visit dialog", 20, () -> g.paused);
        Emu.closeDialog();
    }

    @Test
    public void e_j13_stageEntranceRunsItsSceneOnceThenTravels() {
        // The first entrance sets targetIndex 1 and chestOpened[1] and plays the scene before
        // arriving at stageTable[1][0]; after travelling back, the second entrance skips the scene
        // and lands on stageTable[1][2] at 160, 200.
        Emu.walkInto(8);
        assertEquals("stage 1", 1, p.targetIndex);
        Emu.until("stage 1 scene", 300, () -> Emu.screen() == 2 && Game2.subState == 0 && Emu.game().loadState == 2);
        assertEquals(1, Player.chestOpened[1]);
        Emu.playScenes(false);
        assertEquals(Game2.stageTable[1][0], Game.mapId);
        assertEquals(Game2.stageTable[1][6], p.posX);
        assertEquals(Game2.stageTable[1][7], p.posY);

        Emu.travel(10, 150, 200);
        Emu.walkInto(8);
        assertEquals("no scene the second time", 2, Game2.subState);
        Emu.until("stage 1 map", 300, () -> Emu.inPlay());
        assertEquals(Game2.stageTable[1][2], Game.mapId);
        assertEquals(160, p.posX);
        assertEquals(200, p.posY);
    }

    @Test
    public void f_j13_thePalaceAndTheFortressLeadBackToTheCrossroadsInAnyOrder() {
        Emu.travel(10, 150, 200);
        Emu.walkInto(13);
        assertEquals("stage 8", 8, p.targetIndex);
        Emu.playScenes(false);
        assertEquals(31, Game.mapId);
        Emu.walkInto(8);
        Emu.until("map 30", 300, () -> Emu.inPlay() && Game.mapId == 30);
        // The gate is still shut here; it is opened later by holding -2 for 10 after the warp to
        // 96, 218, which sets collectedFlags[1].
        Emu.sync(() -> assertTrue("gate 40 is shut", Game2.findGate(256, 176, 16, 32) >= 0));
        walkUntil("up from the arrival to the crossroads", -1, () -> Game.mapId == 10 && Emu.inPlay());

        Emu.walkInto(12);
        assertEquals("stage 7", 7, p.targetIndex);
        Emu.playScenes(false);
        assertEquals(30, Game.mapId);
        Emu.until("idle", 40, () -> p.mode == 1);
        Emu.sync(() -> {
            for (Enemy e : Emu.enemies()) {
                e.enemyId = 0;
            }
            p.warpTo(96, 218);
            p.nextDir = 1;
        });
        Emu.hold(-2, 10);
        assertEquals("the stone on the plate opens gate 40 for good", 1, Enemy2.collectedFlags[1]);
        Emu.sync(() -> p.warpTo(200, 184));
        walkUntil("through the opened gate", -4, () -> p.posX >= 272);
        walkUntil("up to the crossroads again", -1, () -> Game.mapId == 10 && Emu.inPlay());
    }

    /**
     * Releases the key in finally, so a failed wait cannot leave it held for the tests after this
     * one.
     */
    static void walkUntil(String what, final int key, Emu.Cond c) {
        Emu.until("idle", 40, () -> p.mode == 1);
        Emu.sync(() -> g.keyPressed(key));
        try {
            Emu.until(what, 300, c);
        } finally {
            Emu.sync(() -> g.keyReleased(key));
        }
    }
}

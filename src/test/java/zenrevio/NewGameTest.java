/*
 * Checks the start of a new game through the emulator: hero selection and the new hero's stats,
 * the opening scenes and how # skips them, walking and walls, the minimap as drawn on the frame,
 * and map music. Boot stops on the title menu, and the tests run in name order on one shared game.
 * j03 therefore picks the hero that j04 plays, and the later tests walk the maps j04 left loaded.
 * Fields are read or written inside Emu.sync or just after a tick, while the game thread waits in
 * its paint.
 */
package zenrevio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J3 new game, J4 scenes, J5 walking, J15 minimap, J19 map tunes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static Game2 g;
    static Player p;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
        // Answers the sound prompt with -6 rather than the -7 used by Emu.toTitle; then a key
        // skips the title animation to the menu.
        Emu.tap(-6);
        Emu.until("title", 120, () -> Emu.screen() == 1);
        Emu.tap(-5);
    }

    /**
     * Static Game2.timer, read here as the highlighted hero on the selection screen.
     */
    static int timer() {
        return ((Number) Emu.get(Game2.class, null, "timer")).intValue();
    }

    @Test
    public void j03_heroSelectionDetailsAndNewGameStats() {
        Emu.tap(-5);
        assertEquals("hero selection", 6, Emu.screen());
        // From hero 0 this wraps to hero 2.
        Emu.tap(-4);
        assertEquals("left wraps to hero 2", 2, timer());
        Emu.tap(-5);
        assertEquals("hero details", 7, Emu.screen());
        // On the details screen this moves to no, so fire goes back to the selection.
        Emu.tap(-3);
        Emu.tap(-5);
        assertEquals("no goes back to the selection", 6, Emu.screen());
        Emu.taps(-3, -3);
        assertEquals(2, timer());
        Emu.tap(-5);
        // Fire twice: pick hero 2, then confirm on its details.
        Emu.tap(-5);
        assertEquals(2, Game2.heroIndex);
        assertEquals(2, Actor.heroType);
        // Item 48 is hero 2's first weapon; the attack check below adds column 6 of its item row.
        assertEquals("hero 2's first weapon", 48, p.equipment[0]);
        assertEquals(Game.labels[23], p.heroName);
        assertEquals(1, p.level);
        assertEquals(500, p.hp);
        assertEquals(500, p.maxHp);
        assertEquals(50, p.mp);
        assertEquals(100, p.gold);
        assertEquals(1, p.defense);
        assertEquals("attack 10 plus the weapon's bonus", 10 + Game.itemTable[Game.findItemIndex(48)][6], p.attack);
        assertEquals("new game starts with stage 3", 3, p.targetIndex);
    }

    @Test
    public void j04_scenesEndByThemselvesOrWithHashAndPlayStarts() {
        // A new game opens on the stage 3 scene of map 37.
        Emu.until("stage 3 scene", 300, () -> Emu.screen() == 2 && Game2.subState == 0 && Emu.game().loadState == 2);
        assertEquals(37, Game.mapId);
        assertEquals(3, p.targetIndex);
        // Two ticks let the scene start taking keys before # is sent.
        Emu.ticks(2);
        // Key code 35 is #; on stage 3 it jumps to stage 0.
        Emu.tap(35);
        assertEquals("# on stage 3 leads to stage 0", 0, p.targetIndex);
        Emu.until("stage 0 scene", 300, () -> Emu.screen() == 2 && Game2.subState == 0 && Emu.game().loadState == 2);
        assertEquals(Game2.stageTable[0][0], Game.mapId);
        // no # here: the scene runs, shows its text, and paging it ends the scene
        Emu.playScenes(false);
        assertEquals("stage 0's map", Game2.stageTable[0][0], Game.mapId);
        // The hero starts at columns 6 and 7 of the stage's stageTable row.
        assertEquals(Game2.stageTable[0][6], p.posX);
        assertEquals(Game2.stageTable[0][7], p.posY);
        assertTrue("the map has npcs", g.npcs[0].active);

        // enterStage runs inside sync, so it happens between two ticks.
        Emu.sync(() -> g.enterStage(4));
        Emu.until("stage 4 scene", 300, () -> Emu.screen() == 2 && Game2.subState == 0 && Emu.game().loadState == 2);
        Emu.playScenes(false);
        assertEquals("play goes on on stage 4's map", 48, Game.mapId);
        assertEquals(125, p.posX);
        assertEquals(210, p.posY);
        assertEquals("stage 4 starts task 1", 1, p.flags[1]);
    }

    @Test
    public void j05_walkingMovesAnimatesFollowsCameraAndStopsAtWalls() {
        // freeRun(4) checks five cells, 80 px of open floor to the right.
        final int[] at = Emu.freeRun(4);
        Emu.sync(() -> p.warpTo(at[0], at[1]));
        Emu.until("idle", 20, () -> p.mode == 1);
        // Six ticks holding -4 must cover at least 24 px, 4 px per tick on average.
        Emu.hold(-4, 6);
        assertTrue("moved right: " + (p.posX - at[0]), p.posX - at[0] >= 24);
        assertEquals(at[1], p.posY);
        assertEquals(3, p.facing);
        // Three ticks after the release let the walk settle into idle mode 1.
        Emu.ticks(3);
        assertEquals("stops when released", 1, p.mode);
        int sx = Game.toScreenX(p.posX);
        // 0 to 239 is the width of the 240 px display set at boot.
        assertTrue("camera keeps the hero on screen", sx >= 0 && sx < 240);

        Emu.sync(() -> p.warpTo(at[0] + 32, at[1]));
        // Key code 52 is key 4.
        Emu.hold(52, 4);
        assertTrue("key 4 walks left", p.posX < at[0] + 32);
        assertEquals(2, p.facing);

        // Ten ticks of pushing against the wall must leave x unchanged.
        final int[] wall = wallOnRight();
        Emu.sync(() -> p.warpTo(wall[0], wall[1]));
        Emu.hold(-4, 10);
        assertEquals("a wall stops the hero", wall[0], p.posX);
    }

    @Test
    public void j15_zeroTogglesTheMinimap() {
        Emu.until("idle", 20, () -> p.mode == 1);
        // Key code 48 is key 0; g.dirty is true while the minimap shows and false after the second
        // press.
        Emu.tap(48);
        assertTrue(g.dirty);
        final int[] px = new int[2];
        Emu.sync(() -> {
            // Read inside sync so frame is the paint just finished. The dot is at x 5 + posX / 10
            // and y 320 - 28 - map height / 10 + posY / 10; a 20-row map is 320 px tall, so y is
            // 260 + posY / 10.
            px[0] = Emu.pixel(10, 302);
            px[1] = Emu.pixel(5 + p.posX / 10, 320 - 28 - 16 * Game.tileMap.length / 10 + p.posY / 10);
        });
        // The test expects this exact plate colour; after the second press the pixel must differ.
        assertEquals("map name plate", 2121912, px[0]);
        assertEquals("hero dot", 0x00FF00, px[1]);
        Emu.tap(48);
        assertFalse(g.dirty);
        Emu.sync(() -> px[0] = Emu.pixel(10, 302));
        assertNotEquals(2121912, px[0]);
    }

    @Test
    public void j19_eachMapPlaysItsTune() {
        int[][] tunes = new int[2][];
        Emu.sync(() -> {
            // Sound is turned on before the travels, so each map is expected to set
            // Game.currentMusic.
            Game.soundOn = true;
        });
        // Map 2 at stage 1's start position, then stage 0's map at its own start.
        Emu.travel(2, Game2.stageTable[1][6], Game2.stageTable[1][7]);
        int a = Game.currentMusic;
        Emu.travel(Game2.stageTable[0][0], Game2.stageTable[0][6], Game2.stageTable[0][7]);
        int b = Game.currentMusic;
        assertTrue("tune ids from the maps", a >= 0 && b >= 0);
        assertNotEquals("maps 2 and 38 have their own tunes", a, b);
    }

    /** A free cell with a wall cell right of it, on the current map. */
    static int[] wallOnRight() {
        // Scans the cells inside the border for a walkable cell whose right neighbour is not
        // walkable, with no npc or map sprite across the 32 x 16 pair, and returns the first match
        // in pixels.
        final int[] at = new int[2];
        Emu.sync(() -> {
            short[][] m = Game.tileMap;
            for (int r = 1; r < m.length - 1; r++) {
                for (int c = 1; c + 1 < m[r].length; c++) {
                    if (g.isWalkable(c * 16, r * 16, 16, 16) && !g.isWalkable((c + 1) * 16, r * 16, 16, 16)
                            && g.findNpc(c * 16, r * 16, 32, 16) < 0 && Game2.findSpriteFrame(c * 16, r * 16, 32, 16) < 0) {
                        at[0] = c * 16;
                        at[1] = r * 16;
                        return;
                    }
                }
            }
            // Thrown inside sync, it reaches the test thread as an AssertionError.
            throw new AssertionError("no wall on the map");
        });
        return at;
    }
}

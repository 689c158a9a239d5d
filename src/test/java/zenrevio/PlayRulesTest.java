/*
 * Checks core play rules on the first map of a new game started with argument 0. The tests run in
 * name order on one shared game and hero. Later tests inherit earlier state: the cast test waits
 * for idle after the combo setup, and g uses the hero restarted at the end of f. Some tests write
 * to live data, such as the tile map, player stats and enemies, and restore only what they need.
 * blocked, gear and enemyRow help find walls, gear rows and an enemy spawn row.
 */
package zenrevio;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the play jobs rest on, on the first map of a new game: walls and map edges, the pickup box
 * rule, equipment bonuses, the combo, the cast and death.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
    static Game2 g;
    static Player p;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
        Emu.toTitle();
        Emu.newGame(0);
    }

    /**
     * The tile is compared by its absolute value. So a negated (mirrored) tile counts as blocked
     * whenever its positive value is in Game.blockedTiles.
     */
    static boolean blocked(int t) {
        for (short b : Game.blockedTiles) {
            if (Math.abs(t) == b) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_wallsBlockByTileValueAndMapEdges() {
        Emu.sync(() -> {
            short[][] m = Game.tileMap;
            int fr = -1, fc = -1;
            // Scans rows from the top and stops at the first free cell with a blocked cell to its
            // right. The break ends only the column loop, and the fr < 0 test ends the row loop.
            // The condition c + 1 < length keeps the neighbour in range.
            for (int r = 0; r < m.length && fr < 0; r++) {
                for (int c = 0; c + 1 < m[r].length; c++) {
                    if (!blocked(m[r][c]) && blocked(m[r][c + 1])) {
                        fr = r;
                        fc = c;
                        break;
                    }
                }
            }
            assertTrue("map 38 has a free cell beside a wall", fr >= 0);
            assertTrue("free cell", g.isWalkable(fc * 16, fr * 16, 16, 16));
            assertFalse("wall cell", g.isWalkable((fc + 1) * 16, fr * 16, 16, 16));
            // A 16 px box starting 8 px into the free cell overlaps half of the wall cell.
            // isWalkable must reject it, so the whole box is tested, not only its corner.
            assertFalse("a box reaching into the wall", g.isWalkable(fc * 16 + 8, fr * 16, 16, 16));
            short wall = m[fr][fc + 1];
            // The wall tile in the live map is negated for a single call. It is put back before
            // the assert, so a failure cannot leave the map changed for later tests.
            m[fr][fc + 1] = (short) -Math.abs(wall);
            boolean mirrored = g.isWalkable((fc + 1) * 16, fr * 16, 16, 16);
            m[fr][fc + 1] = wall;
            assertFalse("a mirrored wall tile blocks too", mirrored);
            // Each box starts exactly one cell past an edge: x -16, y = rows * 16, and x = columns
            // * 16.
            assertFalse("left of the map", g.isWalkable(-16, fr * 16, 16, 16));
            assertFalse("below the map", g.isWalkable(fc * 16, m.length * 16, 16, 16));
            assertFalse("right of the map", g.isWalkable(m[0].length * 16, fr * 16, 16, 16));
        });
    }

    @Test
    public void b_dropsAreFoundWhereDrawnAndPickedUpByWalking() {
        final int[] at = Emu.freeRun(3);
        Emu.sync(() -> {
            p.warpTo(at[0], at[1]);
            p.nextDir = 3;
            p.gold = 100;
            // The drop sits 24 px to the right of the hero at the same y. The lookup with x and y
            // swapped must find nothing, which checks findEffect's argument order.
            g.spawnEffect(at[0] + 24, at[1], 5);
            assertTrue("gold drop at its own x, y", Game2.findEffect(at[0] + 24, at[1], 16, 16) >= 0);
            assertEquals("nothing at the swapped x, y", -1, Game2.findEffect(at[1], at[0] + 24, 16, 16));
        });
        // Holding -4 for 8 ticks walks the hero onto the drop. Gold must go from 100 to exactly
        // 150, and the drop must be gone afterwards.
        Emu.hold(-4, 8);
        assertEquals("gold drop of preset 5 gives 50", 150, p.gold);
        Emu.sync(() -> assertEquals("picked up once", -1, Game2.findEffect(at[0] + 24, at[1], 16, 16)));
    }

    /**
     * Returns the first itemTable row longer than 8 whose column 0 is from 10 to 39. When other is
     * 0 or more, the row must also differ from other in column 6 or column 7, so the two rows give
     * distinct bonuses. It returns -1 when no row fits.
     */
    static int gear(int from, int other) {
        for (int i = 0; i < Game.itemTable.length; i++) {
            short[] r = Game.itemTable[i];
            if (r != null && r.length > 8 && r[0] >= 10 && r[0] < 40 && i != other
                    && (other < 0 || r[6] != Game.itemTable[other][6] || r[7] != Game.itemTable[other][7])) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void c_equipmentAddsFlatBonusAndPercentages() throws Exception {
        // applyEquipment is private, so it is called by reflection. The calls pass slot 0, the new
        // item and the item it replaces, with -1 when nothing was worn.
        final Method apply = Game2.class.getDeclaredMethod("applyEquipment", int.class, int.class, int.class);
        apply.setAccessible(true);
        final int a = gear(10, -1);
        final int b = gear(10, a);
        assertTrue("two different gear rows in itemTable", a >= 0 && b >= 0);
        final short[][] t = Game.itemTable;
        Emu.sync(() -> {
            try {
                p.attack = 30;
                p.maxHp = 600;
                p.maxHpBase = 500;
                p.maxMp = 60;
                p.maxMpBase = 50;
                apply.invoke(g, 0, a, -1);
                assertEquals("flat bonus", 30 + t[a][6], p.attack);
                // The first equip adds a percentage of the current maximum. Example: maxHp 600
                // with column 7 = 10 gives 660. The switch to b adds only the difference in
                // percent, taken of maxHpBase. For columns 10 then 15 that is 5 * 500 / 100 = 25.
                // Swapping back must undo this exactly, so hp1 and mp1 return.
                assertEquals("% of the current max hp", 600 + t[a][7] * 600 / 100, p.maxHp);
                assertEquals("% of the current max mp", 60 + t[a][8] * 60 / 100, p.maxMp);
                int hp1 = p.maxHp, mp1 = p.maxMp;
                apply.invoke(g, 0, b, a);
                assertEquals("only the difference", 30 + t[b][6], p.attack);
                assertEquals("difference in % of the base", hp1 + (t[b][7] - t[a][7]) * 500 / 100, p.maxHp);
                assertEquals(mp1 + (t[b][8] - t[a][8]) * 50 / 100, p.maxMp);
                apply.invoke(g, 0, a, b);
                assertEquals("swapping back restores", hp1, p.maxHp);
                assertEquals(mp1, p.maxMp);
                assertEquals(30 + t[a][6], p.attack);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void d_castNeedsFullMpCostsMpAndPausesActors() {
        Emu.until("idle", 40, () -> p.mode == 1);
        final int w = Game.findItemIndex(p.equipment[0]);
        // With mp one short of the maximum, tapping 42 must neither enter mode 10 nor pause the
        // actors.
        Emu.sync(() -> p.mp = p.maxMp - 1);
        Emu.tap(42);
        Emu.ticks(3);
        assertNotEquals("no cast without a full bar", 10, p.mode);
        assertFalse(Actor.paused);
        Emu.sync(() -> p.mp = p.maxMp);
        final int full = p.maxMp;
        Emu.tap(42);
        // Actor.paused is checked before any wait for mode 10. So the pause must already be set by
        // the time the tap returns.
        assertTrue("* pauses the actors", Actor.paused);
        Emu.until("cast action", 40, () -> p.mode == 10);
        Emu.ticks(1);
        // The cost is column 9 of the worn weapon's row, as a percent of the full bar, with
        // integer division. Example: 60 mp with column 9 = 25 costs 15, leaving 45, or 46 if a
        // regeneration step falls in the tick.
        int cost = full * Game.itemTable[w][9] / 100;
        assertTrue("mp cost " + cost + " (col 9 % of max), mp " + p.mp, p.mp == full - cost || p.mp == full - cost + 1);
        Emu.until("cast ends", 80, () -> p.mode != 10);
        assertFalse("actors run again", Actor.paused);
    }

    @Test
    public void e_comboAdvancesOnlyOnHits() {
        Emu.until("idle", 40, () -> p.mode == 1);
        Emu.tap(53);
        Emu.until("swing", 20, () -> p.mode == 5);
        Emu.until("swing ends", 40, () -> p.mode != 5);
        // A swing (mode 5) that hits nothing must leave phase at 0.
        assertEquals("a miss keeps the combo at step 0", 0, p.phase);

        final int[] at = Emu.freeRun(3);
        Emu.sync(() -> {
            p.warpTo(at[0], at[1]);
            p.nextDir = 3;
            p.facing = 3;
            Enemy e = Emu.enemies()[0];
            e.init(enemyRow());
            e.respawn();
            e.warpTo(at[0] + 20, at[1]);
            // 30000 hit points let the enemy take all three combo hits. The loop warps it back to
            // 20 px in front of the hero before each tap.
            e.hitPoints = 30000;
            e.aiMode = 0;
        });
        // The three hits must run the modes 5, 13 and 14 in turn, leaving phase 1, then 2, then 0.
        // The third hit thus returns the combo to its start.
        int[] steps = {5, 13, 14};
        int[] phases = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            final int step = steps[i];
            Emu.until("idle", 60, () -> p.mode == 1);
            Emu.sync(() -> Emu.enemies()[0].warpTo(p.posX + 20, p.posY));
            Emu.tap(53);
            Emu.until("combo step " + step, 20, () -> p.mode == step);
            Emu.until("step ends", 40, () -> p.mode != step);
            assertEquals("combo phase after step " + step, phases[i], p.phase);
        }
        Emu.sync(() -> Emu.enemies()[0].enemyId = 0);
    }

    @Test
    public void f_deathPanelOpensOnTheHitThatEmptiesHpAndRestartsWithFullHpMp() {
        Emu.travel(5, 152, 32);
        final int[] at = Emu.freeRun(3);
        // Only slots 0 to 4 of before are filled: attack, defense, x, y and map id. They are
        // compared after the restart.
        final int[] before = new int[7];
        Emu.sync(() -> {
            for (Enemy e : Emu.enemies()) {
                // Only enemies with id 61 stay, moved 20 px in front of the hero. All others get
                // id 0. With hp at 15, contact hits from enemy 61 alone must bring up the death
                // panel.
                if (e.enemyId == 61) {
                    e.warpTo(at[0] + 20, at[1]);
                } else {
                    e.enemyId = 0;
                }
            }
            p.warpTo(at[0], at[1]);
            p.nextDir = 3;
            p.level = 3;
            p.gold = 321;
            before[0] = p.attack;
            before[1] = p.defense;
            before[2] = p.posX;
            before[3] = p.posY;
            before[4] = Game.mapId;
            p.hp = 15;
            p.mp = 1;
        });
        final int[] lowest = {p.hp};
        Emu.until("death panel by the contact hits of enemy 61", 600, () -> {
            // The lowest hp is recorded on every poll. So a hit that takes hp below 0 is caught
            // even if hp changes again before screen 5 appears.
            lowest[0] = Math.min(lowest[0], p.hp);
            return Emu.screen() == 5;
        });
        assertEquals("the hit that empties hp ends the hero", 7, p.mode);
        assertTrue("hp never below 0: " + lowest[0], lowest[0] >= 0);
        assertTrue("hp stops at 0 (plus a regeneration step): " + p.hp, p.hp == 0 || p.hp == p.maxHp / 100);
        Emu.sync(() -> {
            for (Enemy e : Emu.enemies()) {
                e.enemyId = 0;
            }
        });
        // The panel counts as open when panelHeight reaches screenHeight - 6. Then -5 takes the
        // first entry, which must restart with full hp and mp. Level, gold, attack, defense, map
        // and position must stay as they were.
        Emu.until("panel open", 60, () -> Game.panelHeight == Game.screenHeight - 6);
        Emu.tap(-5);
        Emu.until("play again", 300, () -> Emu.inPlay());
        assertEquals(p.maxHp, p.hp);
        assertEquals(p.maxMp, p.mp);
        assertEquals(3, p.level);
        assertEquals(321, p.gold);
        assertEquals("restart keeps defense", before[1], p.defense);
        assertEquals("restart keeps attack", before[0], p.attack);
        assertEquals("same map", before[4], Game.mapId);
        assertEquals("same place", before[2], p.posX);
        assertEquals(before[3], p.posY);
    }

    @Test
    public void g_deathPanelBackToTitleClearsProgress() {
        Emu.sync(() -> {
            p.flags[0] = 1;
            Player.keyItems[0] = 1;
            Enemy.killCount = 3;
            // A hit equal to the current hp is the boundary case: hp ends at exactly 0 and must
            // still set mode 7.
            p.takeDamage(p.hp);
            assertEquals("a hit that takes hp to exactly 0 ends the hero", 7, p.mode);
        });
        Emu.until("death panel", 20, () -> Emu.screen() == 5);
        Emu.until("panel open", 60, () -> Game.panelHeight == Game.screenHeight - 6);
        // Moving down with -2 and then pressing -5 takes the panel's second entry. It must return
        // to the title (screen 1) and zero the task flag, key item and kill count set just above.
        Emu.tap(-2);
        Emu.tap(-5);
        assertEquals("title", 1, Emu.screen());
        assertEquals(0, p.flags[0]);
        assertEquals(0, Player.keyItems[0]);
        assertEquals(0, Enemy.killCount);
    }

    /** A row of the current map's enemies (section 9), else a scene spawn row. */
    static short[] enemyRow() {
        // If section 9 of the map has no rows, Actor.enemySpawns[0] is used. The clone gives the
        // caller its own array, not the shared row.
        short[][] rows = Emu.game().readSection(Game.mapId, 9);
        short[] r = rows.length > 0 ? rows[0] : Actor.enemySpawns[0];
        return r.clone();
    }
}

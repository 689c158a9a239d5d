/*
 * Drives fighting through the emulator: hits, kills, exp and level-up, the special attack with mp
 * and hp refill, enemy contact and shot damage, and the two bosses. The class boots once into a
 * new game with hero 0 on map 2, and the tests run in name order on that one shared game, so
 * several start by re-entering a map with Emu.travel. Each scenario is set up with faceOff, which
 * leaves one enemy in front of the hero. Game fields are written only inside Emu.sync, while the
 * game thread waits in its paint.
 */
package zenrevio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J6 fight, J7 special and regeneration, J8 enemy attacks and bosses, J17 ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Shared by all tests; p is g's hero and keeps its stats from one test to the next.
     */
    static Game2 g;
    static Player p;
    /**
     * Top-left of the free run picked by the last faceOff; the hero is warped onto it.
     */
    static int[] spot;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
        Emu.toTitle();
        Emu.newGame(0);
        Emu.travel(2, 150, 20);
    }

    /**
     * Returns the first enemy on the map with this id, or null when none matches; a removed or
     * unspawned enemy shows up as null.
     */
    static Enemy enemy(int id) {
        for (Enemy e : Emu.enemies()) {
            if (e.enemyId == id) {
                return e;
            }
        }
        return null;
    }

    /** Hero on a free spot facing right, the enemy 20 px in front of it; other enemies removed. */
    static Enemy faceOff(final int id) {
        // freeRun(3) checks four 16 px cells, 64 px, enough room for the hero plus the enemy
        // placed 20 px to its right.
        spot = Emu.freeRun(3);
        final Enemy[] e = new Enemy[1];
        Emu.sync(() -> {
            e[0] = enemy(id);
            assertNotNull("enemy " + id + " on map " + Game.mapId, e[0]);
            for (Enemy o : Emu.enemies()) {
                if (o != e[0]) {
                    // Id 0 marks an enemy as gone: swing stops moving it, the kill loops stop on
                    // it and enemy() no longer finds it.
                    o.enemyId = 0;
                }
            }
            p.warpTo(spot[0], spot[1]);
            // Direction 3 is the facing a walk to the right ends on, so the swing points at the
            // enemy.
            p.nextDir = 3;
            e[0].warpTo(spot[0] + 20, spot[1]);
        });
        return e[0];
    }

    static void swing(final Enemy e) {
        Emu.until("idle", 60, () -> p.mode == 1);
        Emu.sync(() -> {
            // The enemy can move between swings, so it is put back 20 px in front before each one;
            // a killed enemy (id 0) is left alone.
            if (e.enemyId != 0) {
                e.warpTo(p.posX + 20, p.posY);
            }
        });
        Emu.tap(53);
        // A kill can leave play for a scene or dialog, so leaving inPlay also ends the wait.
        Emu.until("swing ends", 60, () -> p.mode == 1 || !Emu.inPlay());
    }

    @Test
    public void a_j06_hitsHurtKillsGiveExpAndLevelUp() {
        final Enemy e = faceOff(62);
        Emu.sync(() -> {
            // Exp 10 short of the threshold, so the 35 exp of enemy 62 levels the hero exactly
            // once; flags[1] = 1 runs the kill task, and its count starts from 0.
            p.exp = p.nextLevelExp - 10;
            p.flags[1] = 1;
            Enemy.killCount = 0;
        });
        final int level = p.level, maxHp = p.maxHp, attack = p.attack;
        swing(e);
        assertTrue("a hit takes hp: " + e.hitPoints, e.hitPoints < 50);
        // Up to 30 more swings, until the enemy's id drops to 0.
        for (int i = 0; i < 30 && e.enemyId != 0; i++) {
            swing(e);
        }
        assertEquals("enemy 62 killed", 0, e.enemyId);
        boolean popup = false;
        // Looks for a floating text with exp 35 and effect type 1 among all popups.
        for (FloatingText f : (FloatingText[]) Emu.get(Game2.class, g, "floatingTexts")) {
            popup |= f.exp == 35 && ((Number) Emu.get(FloatingText.class, f, "effectType")).intValue() == 1;
        }
        assertTrue("the kill shows its exp popup", popup);
        assertEquals("counted for the running kill task", 1, Enemy.killCount);
        assertEquals("exp 35 levels the hero up", level + 1, p.level);
        // The 25 exp beyond the threshold is not carried into the new level.
        assertEquals(0, p.exp);
        // 30 * 14 - 80 = 340 exp for the next level.
        assertEquals(30 * (4 + 10) - 80, p.nextLevelExp);
        assertTrue(p.maxHp > maxHp);
        assertEquals(p.maxHp, p.hp);
        assertTrue(p.attack > attack);
    }

    @Test
    public void b_j07_specialHitsEnemiesAndBarsRefill() {
        // Re-enters map 2 so enemy 61 is back after test a removed the others.
        Emu.travel(2, 150, 20);
        final Enemy e = faceOff(61);
        Emu.sync(() -> {
            // 5000 hp keeps the enemy alive through the spell, so its drop can be measured.
            e.hitPoints = 5000;
            e.aiMode = -2;
            p.mp = p.maxMp;
        });
        Emu.until("idle", 60, () -> p.mode == 1);
        // Key code 42 ('*') starts the special; mode 10 is the cast and mode 1 is idle again.
        Emu.tap(42);
        Emu.until("cast", 40, () -> p.mode == 10);
        Emu.until("cast ends", 80, () -> p.mode == 1);
        assertTrue("the spell hit the enemy: " + e.hitPoints, e.hitPoints < 5000);

        Emu.sync(() -> {
            // The enemy is removed so nothing hits the hero; both bars start below their maximum
            // and must rise within 60 ticks.
            e.enemyId = 0;
            p.mp = p.maxMp - 10;
            p.hp = p.maxHp - 100;
        });
        Emu.ticks(60);
        assertTrue("mp refills", p.mp > p.maxMp - 10);
        assertTrue("hp regenerates", p.hp > p.maxHp - 100);
    }

    @Test
    public void c_j08_enemiesAttackByContactAndShots() {
        Emu.travel(5, 152, 32);
        faceOff(61);
        Emu.sync(() -> p.hp = p.maxHp);
        Emu.until("contact attack", 120, () -> p.hp < p.maxHp);
        // Either exactly 10 lost, or 10 lost plus one regeneration step of maxHp / 100 gained;
        // with maxHp 500 that is 490 or 495.
        assertTrue("contact damage 10 of enemy 61 (plus a regeneration step): " + p.hp,
                p.hp == p.maxHp - 10 || p.hp == p.maxHp - 10 + p.maxHp / 100);

        // Re-entering map 5 brings back enemy 63, which the first faceOff removed.
        Emu.travel(5, 152, 32);
        final Enemy s = faceOff(63);
        Emu.sync(() -> {
            // 60 px away on the same row the enemy is out of contact; half hp makes the damage
            // based on missing hp non-zero.
            s.warpTo(p.posX + 60, p.posY);
            p.hp = p.maxHp / 2;
        });
        // before follows hp at each tick, so regeneration never counts; the first drop below it is
        // the shot.
        final int[] before = {p.hp};
        Emu.until("shot hits", 200, () -> {
            if (p.hp < before[0]) {
                return true;
            }
            before[0] = p.hp;
            return false;
        });
        // Damage is trapDamage[1] percent of the missing hp, divided after the multiply: at maxHp
        // 500 and 250 hp it is trapDamage[1] * 250 / 100, and one regeneration step may follow.
        int hit = before[0] - Game2.trapDamage[1] * (p.maxHp - before[0]) / 100;
        assertTrue("projectile hurts by % of missing hp: " + before[0] + " -> " + p.hp,
                p.hp == hit || p.hp == hit + p.maxHp / 100);
    }

    @Test
    public void d_j08_boss101OpensStage4AndIsRecorded() {
        Emu.travel(23, 152, 300);
        final Enemy b = faceOff(101);
        Emu.sync(() -> {
            // Task 0 running and 1 hp, so one landed hit kills the boss and completes the task.
            p.flags[0] = 1;
            b.hitPoints = 1;
        });
        // The kill starts a scene, which moves subState off 2 and ends the loop.
        for (int i = 0; i < 10 && Game2.subState == 2; i++) {
            swing(b);
        }
        assertEquals("boss 101 recorded", 1, Player.keyItems[0]);
        assertEquals("task 0 finished", 2, p.flags[0]);
        assertEquals("stage 4", 4, p.targetIndex);
        // Plays the stage 4 scenes without skipping; they end on map 48.
        Emu.playScenes(false);
        assertEquals(48, Game.mapId);
        // Entering the boss map again must not bring boss 101 back.
        Emu.travel(23, 152, 300);
        assertNull("a beaten boss stays away", enemy(101));
    }

    @Test
    public void e_j17_boss102EndsTheGameWithTheEndingPages() {
        Emu.travel(8, 152, 300);
        final Enemy b = faceOff(102);
        // 1 hp, so the first landed swing ends the game.
        Emu.sync(() -> b.hitPoints = 1);
        for (int i = 0; i < 10 && Emu.screen() == 2; i++) {
            swing(b);
        }
        assertEquals("ending screen", 5, Emu.screen());
        // Pages with -2 until the last page is ready, then presses 5 to leave; 2000 taps cap the
        // loop.
        for (int i = 0; i < 2000 && Emu.screen() == 5; i++) {
            Emu.tap(Game.page == Game.pageCount && Game.pageReady ? 53 : -2);
        }
        assertEquals("back to the title", 1, Emu.screen());
        // Finishing clears progress: the key item and task flag go back to 0.
        assertEquals("progress cleared", 0, Player.keyItems[0]);
        assertEquals(0, p.flags[0]);
    }
}

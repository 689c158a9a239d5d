/*
 * Checks the task rules on the booted game without starting a new game. talk sets pool npc 0's
 * level to an npc id and its talkText to 77. It calls onTileAction with mode 1 and no dialog, and
 * returns pendingAction, the text index the game picked. The class sets no method order. So fresh
 * resets flags, flagBits, inventory rows from 2 on, the kill count, gold (to 100) and the dialog
 * before every test. Conditions are checked by calling checkCondition directly.
 */
package zenrevio;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Task rules of Game2.onTileAction / findStartTask / checkCondition, run on the game's own instance
 * between ticks while the MIDlet waits on its sound prompt.
 */
public class TaskRulesTest {
    static Game2 g;
    static Player p;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
    }

    @Before
    public void fresh() {
        Emu.sync(() -> {
            for (int i = 0; i < p.flags.length; i++) {
                p.flags[i] = 0;
                Game2.flagBits[i] = 0;
            }
            // Rows 0 and 1 are not touched.
            for (int i = 2; i < p.inventory.length; i++) {
                p.removeItem(i);
            }
            Enemy.killCount = 0;
            p.gold = 100;
            closeDialog();
        });
    }

    static void closeDialog() {
        // pendingAction -1 with page 0 counts as no open dialog. While it is not -1, onTileAction
        // ignores talk, as the npc test shows.
        Emu.set(g, "pendingAction", -1);
        Game.page = 0;
        Game.pageProgress = 0;
    }

    static int pending() {
        return (Integer) Emu.get(g, "pendingAction");
    }

    /** Talks to pool npc 0 carrying the given npc id and own text, as Player.act does. */
    static int talk(int npcId) {
        final int[] r = new int[1];
        Emu.sync(() -> {
            closeDialog();
            g.npcs[0].level = npcId;
            g.npcs[0].talkText = 77;
            g.onTileAction(1, 0, 1, -1);
            r[0] = pending();
        });
        return r[0];
    }

    @Test
    public void killTaskNeedsTenKillsAndPays500WithRewardText() {
        // Task 1 running with 9 kills: talking gives reminder text 9 and pays nothing. It keeps
        // the kills and, through start requirement 1, sets flags[2] to 1. With 10 kills, the
        // reward text 10 sets the task to 2, pays 500 (100 → 600) and resets kills to 0.
        p.flags[1] = 1;
        Enemy.killCount = 9;
        assertEquals("reminder of task 1", 9, talk(21));
        assertEquals(1, p.flags[1]);
        assertEquals(100, p.gold);
        assertEquals(9, Enemy.killCount);
        assertEquals("start requirement 1 opens task 2", 1, p.flags[2]);

        Enemy.killCount = 10;
        assertEquals("reward text of task 1", 10, talk(21));
        assertEquals(2, p.flags[1]);
        assertEquals(600, p.gold);
        assertEquals(0, Enemy.killCount);
    }

    @Test
    public void itemTaskNeedsFiveItemsAndTakesExactlyFive() {
        Emu.sync(() -> {
            // Tasks 6, 7, 11 and 12 are marked finished, with flagBits set for 7, 11 and 12, and
            // task 13 running. Four of item 14 are one short of five.
            p.flags[6] = p.flags[7] = p.flags[11] = p.flags[12] = 2;
            Game2.flagBits[7] = Game2.flagBits[11] = Game2.flagBits[12] = 1;
            p.flags[13] = 1;
            for (int i = 0; i < 4; i++) {
                p.addItem(14, 0, 0, 0);
            }
        });
        assertEquals("reminder of task 13 with four items", 29, talk(15));
        assertEquals(1, p.flags[13]);
        assertEquals(4, count(14));

        Emu.sync(() -> {
            p.addItem(14, 0, 0, 0);
            p.addItem(14, 0, 0, 0);
        });
        // With six items the reward removes exactly five, leaving one row of item 14.
        assertEquals("reward text of task 13", 30, talk(15));
        assertEquals(2, p.flags[13]);
        assertEquals("task 13 opens task 14", 1, p.flags[14]);
        assertEquals(1, count(14));
    }

    @Test
    public void npcWithoutTaskShowsItsOwnTextAndOpenDialogIgnoresTalk() {
        // Npc id 99 has no task, so its own text 77 is picked. The next onTileAction without
        // closeDialog leaves pending at 77 and starts no task.
        assertEquals(77, talk(99));
        Emu.sync(() -> {
            g.npcs[0].level = 3;
            g.onTileAction(1, 0, 1, -1);
        });
        assertEquals("talk while a dialog is open is ignored", 77, pending());
        assertEquals(0, p.flags[0]);
    }

    @Test
    public void infoMode3AndNpcLessDialogsSkipTasks() {
        Emu.sync(() -> {
            closeDialog();
            g.npcs[0].level = 3;
            // Mode 3 returns the given dialog 42 directly. With npc -1, dialog 14 is mapped to
            // text 96.
            g.onTileAction(3, 0, 1, 42);
        });
        assertEquals(42, pending());
        assertEquals("mode 3 starts no task", 0, p.flags[0]);
        Emu.sync(() -> {
            closeDialog();
            g.onTileAction(1, -1, -1, 14);
        });
        assertEquals("dialog 14 maps through dialogTexts", 96, pending());
    }

    @Test
    public void finishedTaskIsSkippedOnceThenNextTaskOfGiverStarts() {
        Emu.sync(() -> {
            // With task 1 finished, the first talk gives the npc's text 77. Only the second talk
            // starts task 2 (text 10) and pays 500: 100 → 600.
            p.flags[1] = 2;
        });
        assertEquals("first talk after task 1 ended shows the npc's text", 77, talk(21));
        assertEquals(0, p.flags[2]);
        assertEquals("then task 2 (start requirement 2) starts", 10, talk(21));
        assertEquals(1, p.flags[2]);
        assertEquals("starting task 2 pays 500", 600, p.gold);
    }

    @Test
    public void conditionsFollowTaskFlagsBossesAndKills() {
        // Each pair is {condition, flag}. The condition must be false with the flag at 0 and true
        // with it at 1. The flag is reset to 0 afterwards.
        int[][] byFlag = {{1, 1}, {2, 6}, {4, 3}, {6, 4}, {7, 4}, {8, 9}, {9, 7}};
        final boolean[] r = new boolean[4];
        for (final int[] c : byFlag) {
            Emu.sync(() -> {
                p.flags[c[1]] = 0;
                r[0] = g.checkCondition(c[0]);
                p.flags[c[1]] = 1;
                r[1] = g.checkCondition(c[0]);
                p.flags[c[1]] = 0;
            });
            assertFalse("condition " + c[0] + " before flag " + c[1], r[0]);
            assertTrue("condition " + c[0] + " after flag " + c[1], r[1]);
        }
        Emu.sync(() -> {
            p.flags[1] = 1;
            // Condition 5 is false for task 1 at 1 and true at 2. Condition 3 is true once
            // flags[0] is 1. Condition 10 is false.
            r[0] = g.checkCondition(5);
            p.flags[1] = 2;
            r[1] = g.checkCondition(5);
            p.flags[0] = 1;
            r[2] = g.checkCondition(3);
            r[3] = g.checkCondition(10);
        });
        assertFalse("condition 5 needs task 1 finished", r[0]);
        assertTrue(r[1]);
        assertTrue(r[2]);
        assertFalse("unknown condition", r[3]);
        Emu.sync(() -> {
            Player.keyItems[0] = 0;
            // Condition 11 is false with keyItems[0] at 0. Condition 12 is true with keyItems[0]
            // at 1.
            r[0] = g.checkCondition(11);
            Player.keyItems[0] = 1;
            r[1] = g.checkCondition(12);
            Player.keyItems[0] = 0;
        });
        assertFalse("conditions 11/12 need boss 101", r[0]);
        assertTrue(r[1]);
        Emu.sync(() -> {
            Enemy.killCount = 3;
            // Condition 13 fails at 3 kills and passes at 4. The passing call also resets
            // killCount to 0.
            r[0] = g.checkCondition(13);
            Enemy.killCount = 4;
            r[1] = g.checkCondition(13);
        });
        assertFalse("condition 13 needs four kills", r[0]);
        assertTrue(r[1]);
        assertEquals("a passed kill condition resets the count", 0, Enemy.killCount);
    }

    /**
     * Counts rows whose first value is the item, so each row counts as one item whatever its other
     * columns hold.
     */
    static int count(int item) {
        int n = 0;
        for (int[] row : p.inventory) {
            if (row[0] == item) {
                n++;
            }
        }
        return n;
    }
}

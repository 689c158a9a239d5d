/*
 * Checks talking, tasks, the shop and the in-game menu in the town, reached by starting a new game
 * with argument 0 and travelling to map 1 at (72, 32). The four tests run in name order and share
 * the hero, his inventory and his equipment. The shop test clears rows 2 to 19 and unequips before
 * the menu tests add their own items. walkInto makes the hero bump into an npc. gridTo moves the
 * grid cursor to a slot. Private state is read by name through Emu.get.
 */
package zenrevio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J9 talking and tasks, J10 shop, J11 in-game menu, in the town (map 1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    static Game2 g;
    static Player p;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
        Emu.toTitle();
        Emu.newGame(0);
        Emu.travel(1, 72, 32);
    }

    static Npc npc(int id) {
        for (Npc n : g.npcs) {
            // The npc id is kept in the level field, as in TaskRulesTest's talk.
            if (n.active && n.level == id) {
                return n;
            }
        }
        throw new AssertionError("npc " + id + " not on map " + Game.mapId);
    }

    /** Walks right into the npc from 24 px to its left. */
    static void walkInto(final Npc n) {
        Emu.sync(() -> {
            p.warpTo(n.posX - 24, n.posY);
            n.warpTo(n.posX, n.posY);
        });
        Emu.until("idle", 40, () -> p.mode == 1);
        Emu.sync(() -> {
            // The hero is warped again after the idle wait, so each walk starts exactly 24 px left
            // of the npc.
            p.warpTo(n.posX - 24, n.posY);
            g.keyPressed(-4);
        });
        try {
            // The wait ends once subState leaves 2, for example at the shop's 7. -4 is released in
            // finally, even after a timeout.
            Emu.until("bumped into npc " + n.level, 20, () -> Game2.subState != 2);
        } finally {
            Emu.sync(() -> g.keyReleased(-4));
        }
    }

    static Object sequence(FloatingText f) {
        return Emu.get(FloatingText.class, f, "frameCount");
    }

    static int actionState() {
        return ((Number) Emu.get(g, "actionState")).intValue();
    }

    static int actionType() {
        return ((Number) Emu.get(Game2.class, null, "actionType")).intValue();
    }

    static int subMenu() {
        return ((Number) Emu.get(Game2.class, null, "subMenu")).intValue();
    }

    static void gridTo(int slot) {
        // At most 25 taps of -4. A slot that is never reached fails at the assert instead of
        // looping forever.
        for (int i = 0; i < 25 && Game.cursor != slot; i++) {
            Emu.tap(-4);
        }
        assertEquals(slot, Game.cursor);
    }

    static int slotOf(int item) {
        for (int i = 0; i < p.inventory.length; i++) {
            if (p.inventory[i][0] == item) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a_j09_talkTypesOutRevealsClosesAndStartsTheTask() {
        final Npc n = npc(3);
        assertTrue("task npc carries an icon", n.hitEffect.isActive());
        // assertSame checks the npc's icon by identity: frameSets[0] before the task starts,
        // frameSets[1] while it runs.
        assertSame("icon: task can start", Game2.frameSets[0], sequence(n.hitEffect));
        walkInto(n);
        assertTrue("dialog", g.paused);
        // Npc 3 starts task 0 with text 6, sets flags[0] to 1 and flags[16] to 2. The next talk
        // gives reminder 7.
        assertEquals("task 0 start text", 6, Emu.pending());
        assertEquals(1, p.flags[0]);
        assertEquals("starting task 0 sets flag 16", 2, p.flags[16]);
        Emu.ticks(3);
        Game game = Emu.game();
        assertTrue("typing out", game.textState[1] < game.textState[2] || Game.dialogStep != 0);
        Emu.tap(53);
        Emu.ticks(2);
        assertTrue("5 reveals the part", Game.dialogStep != 0);
        Emu.closeDialog();
        assertEquals(2, Game2.subState);
        assertSame("icon: task running", Game2.frameSets[1], sequence(n.hitEffect));
        walkInto(n);
        assertEquals("reminder", 7, Emu.pending());
        Emu.closeDialog();

        walkInto(npc(51));
        assertEquals("npc 51's own text", 41, Emu.pending());
        Emu.until("first part typed out", 400, () -> Game.dialogStep != 0);
        assertEquals("a next part follows", 1, Game.dialogStep);
        // textState[3], read when the first part is typed out, is where the next part must start.
        // After 53, textState[0] must equal it and be above 0. dialogStep 1 means a part follows,
        // and 2 marks the last part.
        final int end = game.textState[3];
        Emu.tap(53);
        Emu.until("next part", 20, () -> game.textState[0] == end && end > 0);
        Emu.until("last part typed out", 400, () -> Game.dialogStep == 2);
        Emu.closeDialog();
        assertEquals(2, Game2.subState);
    }

    @Test
    public void b_j10_shopBuysSellsAndChecksGoldClassAndBag() {
        walkInto(npc(50));
        assertEquals("shop menu", 7, Game2.subState);
        assertEquals(0, Game.shopIndex);
        Emu.sync(() -> p.gold = 100);
        Emu.choose(0);
        assertEquals("buy grid", 5, Game2.subState);
        // In the buy grid, -5 on slot 0 opens the confirm state 6. A second -5 pays
        // itemTable[0][3] and puts item 0 in row 2.
        Emu.tap(-5);
        assertEquals("confirm", 6, actionState());
        Emu.tap(-5);
        assertEquals("paid the price of item 0", 100 - Game.itemTable[0][3], p.gold);
        assertEquals("bought into a free row", 0, p.inventory[2][0]);

        // With 10 gold the buy is refused with state 4. -5 clears it to 0, and gold stays 10.
        Emu.sync(() -> p.gold = 10);
        Emu.tap(-5);
        assertEquals("not enough gold", 4, actionState());
        Emu.tap(-5);
        assertEquals(0, actionState());
        assertEquals(10, p.gold);

        Emu.sync(() -> p.gold = 5000);
        // Grid slot 8 is refused for this hero (state 5). Slot 7 reaches the confirm state. -3
        // then -5 cancels to 0 with gold kept.
        gridTo(8);
        Emu.tap(-5);
        assertEquals("hero 1's weapon is not for hero 0", 5, actionState());
        Emu.tap(-5);
        gridTo(7);
        Emu.tap(-5);
        assertEquals("hero 0's own weapon", 6, actionState());
        Emu.tap(-3);
        Emu.tap(-5);
        assertEquals("the other button cancels", 0, actionState());
        assertEquals(5000, p.gold);

        Emu.sync(() -> {
            for (int i = 0; i < 20; i++) {
                p.addItem(1, 2, 4, 1);
            }
        });
        // After 20 items fill the bag, the same slot ends in state 3 and no gold is taken.
        Emu.taps(-5, -3, -5);
        assertEquals("bag full", 3, actionState());
        assertEquals(5000, p.gold);
        Emu.tap(-5);

        Emu.tap(-7);
        assertEquals(7, Game2.subState);
        Emu.choose(1);
        assertEquals("sell grid", 8, Game2.subState);
        gridTo(5);
        Emu.taps(-5, -5);
        // The sell price is half the buy price, rounded down by the shift. Example: 75 gives 37.
        // The sold row becomes -1.
        assertEquals("sold for half the price", 5000 + (Game.itemTable[1][3] >> 1), p.gold);
        assertEquals(-1, p.inventory[5][0]);
        Emu.sync(() -> {
            // Row 6 holds item 3 and is recorded in equipment[6] with equipment[1] set. Selling it
            // must leave the row in place.
            p.equipment[1] = 10;
            p.inventory[6][0] = 3;
            p.equipment[6] = 6;
        });
        gridTo(6);
        Emu.taps(-5, -5);
        assertEquals("worn gear is not sold", 3, p.inventory[6][0]);
        Emu.tap(-7);
        assertEquals(0, actionState());
        Emu.sync(() -> {
            // Unequips and empties rows 2 to 19, so the menu tests start with room in the bag.
            p.equipment[1] = -1;
            p.equipment[6] = -1;
            for (int i = 2; i < 20; i++) {
                p.removeItem(i);
            }
        });
        Emu.tap(-7);
        Emu.choose(2);
        assertEquals("leave", 2, Game2.subState);
    }

    @Test
    public void c_j11_menuUsesEquipsDiscardsAndOpensItsScreens() {
        Emu.until("idle", 40, () -> p.mode == 1);
        Emu.sync(() -> {
            // Level 1 lets the level-4 mail be refused below. hp 100 leaves room for the potion in
            // row 0 to refill to maxHp.
            p.level = 1;
            p.hp = 100;
            p.addItem(3, 1, 6, 3);
            p.addItem(22, 1, 6, 59);
            p.addItem(9, 1, 11, 64);
            p.addItem(16, 0, 16, 70);
        });
        Emu.tap(-6);
        assertEquals("menu", 4, Game2.subState);
        Emu.choose(0);
        assertEquals("item grid", 7, subMenu());
        // actionType values used here: 5 is the grid, 4 the item buttons, 6 the discard confirm,
        // 13 the special item list.
        assertEquals(5, actionType());

        Emu.tap(-5);
        assertEquals("buttons", 4, actionType());
        Emu.tap(-5);
        assertEquals("hp potion restores 100 %", p.maxHp, p.hp);
        assertEquals(-1, p.inventory[0][0]);
        assertEquals(5, actionType());

        final int armour = slotOf(3);
        final int attack = p.attack, defense = p.defense, maxHp = p.maxHp;
        // Wearing the armour stores its column 0 value in equipment[1] and its row in
        // equipment[6]. Defense rises by column 6, and maxHp by column 7 percent of the previous
        // maxHp.
        gridTo(armour);
        Emu.taps(-5, -5);
        assertEquals("armour worn in slot 1", Game.itemTable[3][0], p.equipment[1]);
        assertEquals(armour, p.equipment[6]);
        assertEquals("gear raises defense", defense + Game.itemTable[3][6], p.defense);
        assertEquals(maxHp + Game.itemTable[3][7] * maxHp / 100, p.maxHp);

        final int mail = slotOf(22);
        gridTo(mail);
        Emu.taps(-5, -5);
        assertEquals("level 4 mail refused at level 1", Game.itemTable[3][0], p.equipment[1]);
        assertEquals(4, actionType());
        Emu.tap(-7);

        final int sword = slotOf(9);
        gridTo(sword);
        Emu.taps(-5, -5);
        assertEquals("weapon 41 wielded", 41, p.equipment[0]);
        assertEquals(sword, p.equipment[5]);
        // The expected attack treats row 8 as the weapon being replaced: attack rises by row 9's
        // column 6 minus row 8's.
        assertEquals("a weapon raises attack", attack + Game.itemTable[9][6] - Game.itemTable[8][6], p.attack);

        // Discard: pick the row, move to button 1, press -5 to get the confirm (6), and -6 to
        // accept. The worn armour stays, while the unworn mail becomes -1.
        gridTo(armour);
        Emu.tap(-5);
        gridTo(1);
        Emu.tap(-5);
        assertEquals("discard asks first", 6, actionType());
        Emu.tap(-6);
        assertEquals("worn armour is kept", 3, p.inventory[armour][0]);
        gridTo(mail);
        Emu.tap(-5);
        gridTo(1);
        Emu.taps(-5, -6);
        assertEquals("mail discarded", -1, p.inventory[mail][0]);

        // From the item grid, -7 returns to the menu (1). The hero stats (14), task info (2) and
        // system menu (3) are then each opened and closed in turn.
        Emu.tap(-7);
        assertEquals(1, subMenu());
        Emu.choose(1);
        assertEquals("hero stats", 14, subMenu());
        Emu.tap(-7);
        Emu.choose(2);
        assertEquals("task info", 2, subMenu());
        Emu.tap(-7);
        Emu.choose(3);
        assertEquals("system menu", 3, subMenu());
        final boolean sound = Game.soundOn;
        // System entry 1 flips soundOn. Entry 2 opens help (8) on page 0.
        Emu.choose(1);
        assertEquals("sound toggles", !sound, Game.soundOn);
        Emu.choose(2);
        assertEquals("help pages", 8, subMenu());
        assertEquals("help opens on its first page", 0, Game.cursor);
        Emu.tap(-7);
        assertEquals(3, subMenu());
        Emu.tap(-7);
        Emu.choose(4);
        assertEquals("resume", 2, Game2.subState);
    }

    @Test
    public void d_j11_specialItemOpensItsFiveEntryListAndReloadsTheMap() {
        Emu.until("idle", 40, () -> p.mode == 1);
        Emu.sync(() -> p.addItem(16, 0, 16, 70));
        Emu.tap(-6);
        Emu.choose(0);
        gridTo(slotOf(16));
        Emu.tap(-5);
        // At most three taps of -4 move the buttons back to 0, the use button.
        for (int i = 0; i < 3 && Game.cursor != 0; i++) {
            Emu.tap(-4);
        }
        Emu.tap(-5);
        assertEquals("the use button of special item 16 opens its list", 13, actionType());
        for (int i = 0; i < 6; i++) {
            Emu.tap(-2);
        }
        // After six downs, the private timer must read 4, the last of the five entries.
        assertEquals("5 entries", 4, ((Number) Emu.get(Game2.class, null, "timer")).intValue());
        final int x = p.posX, y = p.posY;
        // -6 reloads map 1 with the hero where he stood. Npc 51 giving text 41 shows the texts are
        // loaded again.
        Emu.tap(-6);
        Emu.until("map loaded again", 300, () -> Emu.inPlay());
        assertEquals(1, Game.mapId);
        assertEquals("where the hero stood", x, p.posX);
        assertEquals(y, p.posY);
        walkInto(npc(51));
        assertEquals("the npc's own text", 41, Emu.pending());
        assertNotNull("with the texts loaded", Game.texts);
        Emu.closeDialog();
        assertEquals(2, Game2.subState);
    }
}

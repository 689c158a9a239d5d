/*
 * Sets most player and game fields to distinct values on the new game started with argument 1. It
 * records them as one snapshot string and saves through the in-game system menu to slot 1. It then
 * leaves for the title, overwrites several fields and loads slot 1 from the title menu. The
 * snapshot taken after loading must equal the one taken before saving. The second test runs after
 * it and tries slot 2, which the first test never writes. menuState and subMenu read private
 * fields by name.
 */
package zenrevio;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J12: system menu save to a slot, title load restores every saved field; an empty slot fails. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static Game2 g;
    static Player p;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
        Emu.toTitle();
        Emu.newGame(1);
    }

    static int menuState() {
        return ((Number) Emu.get(g, "menuState")).intValue();
    }

    static int subMenu() {
        return ((Number) Emu.get(Game2.class, null, "subMenu")).intValue();
    }

    /** Everything saveGame keeps, as one comparable string. */
    static String snapshot() {
        // Both snapshots are built by the same code, so equal strings mean equal fields. Only the
        // first four values of each inventory row are kept; Arrays.copyOf pads shorter rows with
        // zeros.
        StringBuilder b = new StringBuilder();
        b.append(Actor.heroType).append(' ').append(Game2.heroIndex).append(' ').append(p.heroName)
                .append(" pos ").append(p.posX).append(',').append(p.posY).append(" f ").append(p.facing)
                .append(" lv ").append(p.level).append(" hp ").append(p.hp).append(" at ").append(p.attack)
                .append(" df ").append(p.defense).append(" mp ").append(p.mp).append(" gold ").append(p.gold)
                .append(" exp ").append(p.exp).append('/').append(p.nextLevelExp).append(" max ").append(p.maxHp)
                .append(',').append(p.maxMp).append(',').append(p.maxHpBase).append(',').append(p.maxMpBase)
                .append(" stage ").append(p.targetIndex).append(" ts ").append(p.tileset).append(" map ")
                .append(Game.mapId).append(" kills ").append(Enemy.killCount);
        for (int[] row : p.inventory) {
            b.append(' ').append(Arrays.toString(Arrays.copyOf(row, 4)));
        }
        for (byte[] a : new byte[][] {p.equipment, p.flags, Player.keyItems, Player.chestOpened, Enemy2.collectedFlags,
                Enemy2.clearedFlags, EffectSprite.zeros, g.keyFlags, g.flagStates, Game2.flagBits}) {
            b.append(' ').append(Arrays.toString(a));
        }
        return b.toString();
    }

    /**
     * Seed 0 gives 0,1,0,1,… and seed 1 gives 1,0,1,0,…. The calls below alternate seeds, so
     * neighbouring flag arrays hold different patterns.
     */
    static void fill(byte[] a, int seed) {
        for (int i = 0; i < a.length; i++) {
            a[i] = (byte) ((i + seed) % 2);
        }
    }

    @Test
    public void a_saveToSlotAndLoadItBackRestoresEverything() {
        final int[] at = Emu.freeRun(1);
        final String[] saved = new String[1];
        Emu.sync(() -> {
            p.heroName = "Zed";
            p.warpTo(at[0], at[1]);
            p.facing = p.nextDir = 2;
            p.level = 7;
            p.hp = 432;
            p.attack = 55;
            p.defense = 21;
            p.mp = 33;
            p.gold = 1234;
            p.exp = 77;
            p.nextLevelExp = 999;
            p.maxHp = 800;
            p.maxMp = 90;
            p.maxHpBase = 700;
            p.maxMpBase = 80;
            p.addItem(1, 2, 3, 4);
            p.addItem(13, 0, 5, 6);
            p.equipment[1] = 12;
            p.equipment[6] = 3;
            for (int i = 0; i < p.flags.length; i++) {
                p.flags[i] = (byte) (i % 3);
            }
            fill(Player.keyItems, 0);
            fill(Player.chestOpened, 1);
            fill(Enemy2.collectedFlags, 0);
            fill(Enemy2.clearedFlags, 1);
            fill(EffectSprite.zeros, 0);
            fill(g.keyFlags, 1);
            fill(g.flagStates, 1);
            fill(Game2.flagBits, 0);
            Enemy.killCount = 7;
            // The snapshot is taken before the menu key, so it holds the values present when the
            // save runs.
            saved[0] = snapshot();
            g.keyPressed(-6);
            g.keyReleased(-6);
        });
        Emu.ticks(1);
        // Menu path: subState 4 is the in-game menu. Entry 3 opens the system menu (3), entry 0
        // the slot list (12), and slot entry 1 saves and shows the confirmation (10). -5 returns
        // to 3, and entry 3 goes to the title.
        assertEquals("in-game menu", 4, Game2.subState);
        Emu.choose(3);
        assertEquals("system menu", 3, subMenu());
        Emu.choose(0);
        assertEquals("slot list", 12, subMenu());
        Emu.choose(1);
        assertEquals("saved confirmation", 10, subMenu());
        Emu.tap(-5);
        assertEquals(3, subMenu());
        Emu.choose(3);
        assertEquals("back to the title", 1, Emu.screen());
        // The snapshot must already differ at the title. Otherwise the final equality could pass
        // without any load taking place.
        assertNotEquals(saved[0], snapshot());
        Emu.sync(() -> {
            // These fields are overwritten so they can only match the saved snapshot if the load
            // restores them.
            p.heroName = "x";
            p.warpTo(0, 0);
            p.level = p.hp = p.attack = p.defense = p.mp = p.gold = p.exp = 1;
            p.tileset = 0;
            p.targetIndex = 0;
            Game.mapId = 0;
        });

        Emu.until("title menu", 40, () -> menuState() == 2);
        Emu.choose(1);
        // Title entry 1 opens the slot list (menuState 9), and entry 1 there loads the slot
        // written above.
        assertEquals("slot list", 9, menuState());
        Emu.choose(1);
        Emu.until("loaded game", 300, () -> Emu.inPlay());
        assertEquals(saved[0], snapshot());
    }

    @Test
    public void b_loadingAnEmptySlotShowsTheFailureMessage() {
        // Same path to the title as the save test: -6 opens the menu, then entry 3 twice (system
        // menu, then title).
        Emu.tap(-6);
        Emu.choose(3);
        Emu.choose(3);
        assertEquals(1, Emu.screen());
        Emu.until("title menu", 40, () -> menuState() == 2);
        final int gold = p.gold;
        Emu.choose(1);
        // Slot entry 2 holds no save. The failure state 8 with the title still showing and gold
        // unchanged shows that nothing was loaded. -7 then returns to the menu with the cursor
        // back on entry 1.
        Emu.choose(2);
        assertEquals("no saved game", 8, menuState());
        assertEquals(1, Emu.screen());
        assertEquals(gold, p.gold);
        Emu.tap(-7);
        assertEquals(2, menuState());
        assertEquals(1, Game.cursor);
    }
}

/*
 * Checks three scene objects on the new game started with argument 2: a boulder, spikes and a
 * carrier raft. The tests run in name order and share one game and hero. So the first test leaves
 * the gate open and boulder 7 gone for the tests after it. The object helper looks up a live entry
 * in an enemy pool by its index. standAt waits for the idle mode and sets every enemy's id to 0.
 * It then warps the hero, sets his next direction and lets one tick run, so each test starts from
 * a known place.
 */
package zenrevio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J14 scene objects: boulder onto plate opens the gate for good, hazards, shot target and carrier. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {
    static Game2 g;
    static Player p;

    @BeforeClass
    public static void boot() throws Exception {
        g = Emu.boot();
        p = g.player;
        Emu.toTitle();
        Emu.newGame(2);
    }

    /**
     * A type of -1 marks an empty pool entry. A null result therefore means no live object with
     * that index is in the current scene.
     */
    static Enemy2 object(Enemy2[] pool, int id) {
        for (Enemy2 o : pool) {
            if (o.type != -1 && o.index == id) {
                return o;
            }
        }
        return null;
    }

    static void standAt(final int x, final int y, final int dir) {
        Emu.until("idle", 40, () -> p.mode == 1);
        Emu.sync(() -> {
            for (Enemy e : Emu.enemies()) {
                e.enemyId = 0;
            }
            p.warpTo(x, y);
            p.nextDir = (byte) dir;
        });
        // One tick runs after the warp and direction change, so they are in effect before the
        // caller's first key.
        Emu.ticks(1);
    }

    @Test
    public void a_boulderPushedOntoThePlateOpensTheGateForGood() {
        Emu.travel(26, 32, 176);
        assertTrue("the gate blocks", Game2.findGate(224, 176, 16, 32) >= 0);
        assertNotNull("boulder 7", object(Game2.enemyPoolB, 7));
        standAt(120, 218, 1);
        // The key stays held while the wait runs and is released in the finally block. A timed-out
        // wait then cannot leave it pressed for the tests after this one.
        Emu.sync(() -> g.keyPressed(-2));
        try {
            Emu.until("gate opens", 80, () -> Enemy2.collectedFlags[0] == 1);
        } finally {
            Emu.sync(() -> g.keyReleased(-2));
        }
        // Once collectedFlags[0] is 1, clearedFlags[0] must be 1 as well. The revisit of map 26
        // then needs the gate to stay at -1 and no boulder 7 to come back in pool B.
        assertEquals("the boulder is used up", 1, Enemy2.clearedFlags[0]);
        Emu.until("gate open", 60, () -> Game2.findGate(224, 176, 16, 32) == -1);
        Emu.travel(26, 32, 176);
        assertEquals("still open after coming back", -1, Game2.findGate(224, 176, 16, 32));
        assertNull("no second boulder", object(Game2.enemyPoolB, 7));
    }

    @Test
    public void b_spikesHurtOnTheirPhase() {
        standAt(40, 62, 1);
        final int hp = p.hp;
        Emu.until("spikes", 200, () -> p.hp < hp);
        // Example: with defense 20 the hit is 50 * 80 / 100 = 40, so hit = hp - 40. With maxHp
        // 600, a regeneration step on the same tick would give hit + 6 instead.
        int hit = hp - 50 * (100 - p.defense) / 100;
        assertTrue("50 less defense % (plus a regeneration step): " + p.hp, p.hp == hit || p.hp == hit + p.maxHp / 100);
    }

    @Test
    public void c_shotTargetStartsTheCarrierThatCarriesTheHeroAcrossAndBack() {
        Emu.travel(30, 32, 176);
        final Enemy2 carrier = object(Game2.enemyPoolA, 33);
        assertNotNull("carrier 33", carrier);
        assertFalse(carrier.active2);
        // The hero starts 24 px left of the carrier and 8 px lower. Holding -4 for 12 ticks must
        // then leave his 16 px box wholly inside the carrier's 32 px span.
        standAt(carrier.getX() - 24, carrier.getY() + 8, 3);
        Emu.hold(-4, 12);
        Emu.until("idle", 40, () -> p.mode == 1);
        assertTrue("walked onto the raft, the water stops him", p.posX > carrier.getX() && p.posX + 16 <= carrier.getX() + 32);
        Emu.tap(53);
        Emu.until("target hit", 80, () -> carrier.active2);
        Emu.until("idle", 40, () -> p.mode == 1);
        // The hero takes the step the raft took on the tick before, so at each turn he is one step behind.
        final int r0 = p.posX - carrier.getX(), y = p.posY;
        // seen[0] latches once the carrier reaches x 160. seen[1] latches only after that, when it
        // is back at x 48 or less. The wait ends when it has moved out again to x 56, so a full
        // trip there and back is needed.
        final int[] seen = {0, 0};
        Emu.until("the raft crosses the water and comes back", 200, () -> {
            int r = p.posX - carrier.getX();
            assertTrue("the hero rides along: " + (r - r0), r == r0 || r == r0 + 8);
            assertEquals(y, p.posY);
            seen[0] |= carrier.getX() >= 160 ? 1 : 0;
            seen[1] |= seen[0] == 1 && carrier.getX() <= 48 ? 1 : 0;
            return seen[1] == 1 && carrier.getX() >= 56;
        });
        assertEquals("where he stood on the raft", r0, p.posX - carrier.getX());
    }
}

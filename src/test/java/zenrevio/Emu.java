package zenrevio;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's Headless host inside the test JVM and drives Game2 through its
 * key callbacks. Game2's tick ends with repaint + serviceRepaints, so one paint is one tick; the
 * display's repaint listener counts them and runs queued work between two ticks, while the game
 * thread waits for its paint to finish.
 */
final class Emu {
    static Game2 g;
    static volatile long ticks;
    static volatile BufferedImage frame;
    private static final ConcurrentLinkedQueue<Runnable> between = new ConcurrentLinkedQueue<Runnable>();
    private static final Object lock = new Object();

    interface Cond {
        boolean ok();
    }

    /** Starts the MIDlet and waits on the sound prompt, where no tick touches play state. */
    static Game2 boot() throws Exception {
        start();
        until("sound prompt", 60, () -> screen() == 9);
        return g;
    }

    /** Starts the MIDlet as the host does. */
    static Game2 start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "zenrevio.ARPGmidlet"});
        for (int i = 0; i < 2000 && Game2.getInstance() == null; i++) {
            Thread.sleep(10);
        }
        g = Game2.getInstance();
        if (g == null) {
            throw new AssertionError("the MIDlet did not create Game2");
        }
        EmulatorContext ctx = (EmulatorContext) field(J2SEDeviceDisplay.class, "context")
                .get(DeviceFactory.getDevice().getDeviceDisplay());
        ctx.getDisplayComponent().addDisplayRepaintListener(image -> {
            Runnable r;
            while ((r = between.poll()) != null) {
                r.run();
            }
            frame = (BufferedImage) ((J2SEMutableImage) image).getImage();
            synchronized (lock) {
                ticks++;
                lock.notifyAll();
            }
        });
        return g;
    }

    /** From the sound prompt (sound off) through the intro and the title animation (a key skips it) to the menu. */
    static void toTitle() {
        tap(-7);
        until("title", 120, () -> screen() == 1);
        tap(-5);
    }

    /** Waits until n more ticks (paints) have passed. */
    static void ticks(int n) {
        long target = ticks + n;
        long end = System.currentTimeMillis() + 3000 + n * 300L;
        synchronized (lock) {
            while (ticks < target) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("game loop stalled: " + (target - ticks) + " of " + n + " ticks missing");
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs r at the next tick boundary (game thread blocked in its paint) and waits for it. */
    static void sync(final Runnable r) {
        final Throwable[] err = new Throwable[1];
        final boolean[] done = new boolean[1];
        between.add(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                err[0] = t;
            }
            done[0] = true;
        });
        long end = System.currentTimeMillis() + 5000;
        synchronized (lock) {
            while (!done[0]) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("game loop stalled");
                }
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (err[0] instanceof Error) {
            throw (Error) err[0];
        }
        if (err[0] != null) {
            throw new AssertionError(err[0]);
        }
    }

    /** Waits (at most maxTicks) until the condition holds, checked at each tick boundary. */
    static void until(String what, int maxTicks, final Cond c) {
        final boolean[] ok = new boolean[1];
        for (int i = 0; i <= maxTicks; i++) {
            sync(() -> ok[0] = c.ok());
            if (ok[0]) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** One press and release seen by the next tick; returns after that tick. */
    static void tap(final int key) {
        sync(() -> {
            g.keyPressed(key);
            g.keyReleased(key);
        });
        ticks(1);
    }

    static void taps(int... keys) {
        for (int k : keys) {
            tap(k);
        }
    }

    /** Holds a key for n ticks, then releases it. */
    static void hold(final int key, int n) {
        sync(() -> g.keyPressed(key));
        ticks(n);
        sync(() -> g.keyReleased(key));
        ticks(1);
    }

    /** Moves a menu cursor down (wrapping) onto entry n and selects it with fire. */
    static void choose(int n) {
        for (int i = 0; i < 30 && Game.cursor != n; i++) {
            tap(-2);
        }
        if (Game.cursor != n) {
            throw new AssertionError("cursor never reached entry " + n);
        }
        tap(-5);
    }

    static Game game() {
        return (Game) get(g, "game");
    }

    static Enemy[] enemies() {
        return (Enemy[]) get(g, "enemies");
    }

    static int screen() {
        return ((Number) get(Game2.class, null, "screenState")).intValue();
    }

    static int pending() {
        return (Integer) get(g, "pendingAction");
    }

    /** Playing on a loaded map: no scene, dialog, menu or loading screen. */
    static boolean inPlay() {
        return screen() == 2 && Game2.subState == 2 && game().loadState == 2 && !g.paused;
    }

    /** Title menu, entry 0: hero selection, hero picked with right presses, details, yes, scenes skipped. */
    static void newGame(int hero) {
        sync(() -> Game.cursor = 0);
        tap(-5);
        until("hero selection", 20, () -> screen() == 6);
        for (int i = 0; i < hero; i++) {
            tap(-3);
        }
        tap(-5);
        until("hero details", 20, () -> screen() == 7);
        tap(-5);
        playScenes(true);
    }

    /**
     * Runs scenes until free play, paging their texts with 5; with skip, # ends a scene as soon as
     * it takes keys.
     */
    static void playScenes(final boolean skip) {
        final int[] what = new int[1];
        for (int i = 0; i < 1500; i++) {
            sync(() -> what[0] = inPlay() ? 0
                    : screen() != 2 ? 3
                    : Game2.subState == 3 || Game2.subState == 1 ? 2
                    : skip && Game2.subState == 0 && !g.paused && !(Boolean) get(Game2.class, null, "suspended") ? 1 : 3);
            if (what[0] == 0) {
                return;
            }
            if (what[0] < 3) {
                tap(what[0] == 1 ? 35 : 53);
            }
        }
        throw new AssertionError("no free play reached");
    }

    /**
     * Puts the hero 12 px in front of the map sprite of the given type (exit, door, teleport), on
     * the side facing the map's inside, and walks into it until the screen, map or sub-state changes.
     */
    static void walkInto(final int type) {
        final int[] go = new int[3];
        sync(() -> {
            SpriteFrame s = null;
            for (SpriteFrame f : Game2.spriteFrames) {
                if (f.active && f.frame == type) {
                    s = f;
                }
            }
            if (s == null) {
                throw new AssertionError("no map sprite " + type + " on map " + Game.mapId);
            }
            int x = s.hitX, y = s.hitY, w = s.gold, h = s.exp, mw = Game.tileMap[0].length * 16;
            if (y < 24) {
                go[0] = x + w / 2 - 8; go[1] = y + h + 12; go[2] = -1;
            } else if (x < 24) {
                go[0] = x + w + 12; go[1] = y + h / 2 - 8; go[2] = -3;
            } else if (x + w > mw - 24) {
                go[0] = x - 28; go[1] = y + h / 2 - 8; go[2] = -4;
            } else {
                go[0] = x + w / 2 - 8; go[1] = y - 28; go[2] = -2;
            }
            g.player.warpTo(go[0], go[1]);
        });
        until("idle", 40, () -> g.player.mode == 1);
        final int map = Game.mapId;
        sync(() -> g.keyPressed(go[2]));
        try {
            until("walked into sprite " + type, 20, () -> screen() != 2 || Game2.subState != 2 || Game.mapId != map);
        } finally {
            sync(() -> g.keyReleased(go[2]));
        }
    }

    /** Closes an open dialog with 5 presses. */
    static void closeDialog() {
        until("dialog closed", 400, () -> {
            g.keyPressed(53);
            g.keyReleased(53);
            return !g.paused;
        });
        ticks(1);
    }

    /** Travels the way doors do: map id, position, loading screen; closes a first-visit dialog. */
    static void travel(final int map, final int x, final int y) {
        sync(() -> {
            Game.mapId = map;
            g.player.warpTo(x, y);
            g.enterState((byte) 2);
        });
        until("map " + map + " loaded", 300, () -> inPlay());
        ticks(2);
        if (g.paused) {
            closeDialog();
        }
    }

    /** Top-left of a free cell on the current map with n free cells to its right. */
    static int[] freeRun(final int n) {
        final int[] at = new int[2];
        Emu.sync(() -> {
            short[][] m = Game.tileMap;
            for (int r = 1; r < m.length - 1; r++) {
                for (int c = 1; c + n < m[r].length; c++) {
                    boolean ok = true;
                    for (int k = 0; k <= n; k++) {
                        ok &= g.isWalkable((c + k) * 16, r * 16, 16, 16) && g.findNpc((c + k) * 16, r * 16, 16, 16) < 0
                                && Game2.findSpriteFrame((c + k) * 16, r * 16, 16, 16) < 0;
                    }
                    if (ok) {
                        at[0] = c * 16;
                        at[1] = r * 16;
                        return;
                    }
                }
            }
            throw new AssertionError("no free run of " + n + " cells");
        });
        return at;
    }

    static Object get(Object o, String name) {
        return get(o.getClass(), o, name);
    }

    static Object get(Class<?> c, Object o, String name) {
        try {
            return field(c, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object v) {
        try {
            field(o.getClass(), name).set(o, v);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** RGB of a pixel of the frame just painted (call inside sync). */
    static int pixel(int x, int y) {
        return frame.getRGB(x, y) & 0xFFFFFF;
    }
}

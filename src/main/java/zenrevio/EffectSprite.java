/*
 * Builds animated effect sprites on top of FloatingText by handing its init method frame tables
 * chosen by variant. setupFrames sizes the sprite from stepSizes and skips it when it is off
 * screen. Otherwise it builds a frame sequence of leading zeros and counted frames for the effect
 * image. startEffect instead takes size, region row, amount and variant from a presets row, draws
 * from the preset image and marks the effect running. damageEnemies reads the variant, gold and
 * exp left by the last of these calls, so one of them must run first.
 */
package zenrevio;

public final class EffectSprite extends FloatingText {
    /**
     * Region rows selected by presets column 2; startEffect passes the chosen row whole to init.
     */
    private static byte[][] regionFrames = new byte[][]{{0, 0, 24, 24, 24, 0, 24, 24}, {48, 0, 24, 24, 48, 0, 24, 24}, {72, 0, 24, 24, 72, 0, 24, 24}, {48, 48, 24, 24, 48, 48, 24, 24}, {0, 96, 24, 24, 0, 96, 24, 24}, {48, 120, 24, 24, 48, 120, 24, 24}, {72, 120, 24, 24, 72, 120, 24, 24}};
    private static byte[][] sourceFrames = new byte[][]{{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}, {7, 0, 0, 0}, {8, 0, 0, 0}};
    private static byte[][] pairFrames = new byte[][]{{1, 1, 2, 2}};
    /**
     * Flat region table that setupFrames gives to init; the variant-specific frame data comes from
     * pointSets instead.
     */
    private static byte[] pointTable = new byte[]{0, 0, 32, 80, 32, 0, 19, 72, 51, 0, 19, 62, 70, 0, 28, 60, 98, 0, 28, 29, 126, 0, 27, 27, -102, 0, 27, 27, -75, 0, 24, 24, 98, 30, 28, 30, 127, 27, 32, 32, -89, 28, 14, 48, -75, 24, 24, 24, 0, 80, 16, 16, 18, 81, 14, 13, 32, 72, 24, 24, 56, 61, 26, 26, 83, 61, 28, 30, 112, 61, 19, 20, -123, 61, 10, 32, -112, 60, 22, 32, -90, 76, 15, 15, -75, 48, 19, 19, -75, 67, 19, 20, 57, 88, 7, 7, 117, 81, 15, 15};
    /**
     * Frames per segment for each variant; setupFrames writes 1 up to this count after each
     * segment's zeros.
     */
    private static byte[] columnCounts = new byte[]{12, 5, 3, 4, 5, 4, 4, 3, 5};
    /**
     * Read in overlapping pairs: variant v takes index v/2 as gold and v/2+1 as exp, so variants 0
     * and 1 both get 25 by 30.
     */
    private static byte[] stepSizes = new byte[]{25, 30, 28, 60, 26, 26, 18, 48, 28, 30, 19, 20, 19, 20, 19, 20, 19, 20};
    /**
     * One entry per variant, equal to the number of framesets in segmentLengths[variant] and the
     * number of rows in partOffsets[variant].
     */
    static final byte[] partCounts = new byte[]{6, 3, 4, 4, 9, 3, 3, 8, 4};
    /**
     * Per-variant height that damageEnemies passes to hitEnemies.
     */
    private static byte[] heights = new byte[]{100, 80, 120, 80, 100, 100, 60, 70, 80};
    /**
     * Eight values per part row; exposed package-wide and not read in this class.
     */
    static final short[][][] partOffsets = new short[][][]{{{-47, -132, -47, -132, -130, -49, -130, -49},
            {-47, -104, -47, -104, -100, -49, -100, -49}, {-47, -76, -47, -76, -70, -49, -70, -49},
            {-47, -16, -47, -16, -20, -49, -20, -49}, {-47, 12, -47, 12, 10, -49, 10, -49},
            {-47, 40, -47, 40, 40, -49, 40, -49}},
            {{-35, -85, -35, 13, -66, -59, -11, -59}, {-35, -115, -35, 33, -96, -59, 19, -59},
            {-35, -145, -35, 73, -126, -59, 49, -59}},
            {{-42, -105, -42, -105, -42, -105, -42, -105}, {-6, -68, -6, -68, -6, -68, -6, -68},
            {-42, -21, -42, -21, -42, -21, -42, -21}, {-84, -68, -84, -68, -84, -68, -84, -68}},
            {{-39, -92, -39, 12, -60, -56, -15, -56}, {-39, -122, -39, 42, -90, -56, 15, -56},
            {-39, -152, -39, 72, -120, -56, 45, -56}, {-39, -182, -39, 102, -150, -56, 75, -56}},
            {{-70, -172, -70, -48, -136, -99, -13, -99}, {-7, -172, -7, -48, -73, -99, 50, -99},
            {-70, -108, -70, 16, -136, -35, -13, -35}, {-7, -108, -7, 16, -73, -35, 50, -35},
            {-55, -158, -55, -34, -121, -85, 2, -85}, {-24, -158, -24, -34, -90, -85, 33, -85},
            {-52, -125, -52, -1, -118, -52, 5, -52}, {-24, -125, -24, -1, -90, -52, 33, -52},
            {-41, -142, -41, -18, -107, -69, 16, -69}},
            {{-92, -96, -92, -17, -106, -78, -25, -78}, {-64, -96, -64, -17, -106, -50, -25, -50},
            {-36, -96, -36, -17, -106, -21, -25, -21}},
            {{-68, -104, -68, 15, -73, -89, 14, -89}, {-40, -104, -40, 15, -73, -61, 14, -61},
            {-12, -104, -12, 15, -73, -32, 14, -32}},
            {{-39, -93, -39, -33, -65, -64, -5, -64}, {-39, -119, -39, -7, -91, -64, 21, -64},
            {-61, -137, -61, 11, -109, -86, 39, -86}, {-26, -137, -26, 11, -109, -51, 39, -51},
            {-77, -152, -77, 26, -124, -102, 54, -102}, {-10, -152, -10, 26, -124, -35, 54, -35},
            {-92, -168, -92, 42, -140, -117, 70, -117}, {5, -168, 5, 42, -140, -20, 70, -20}},
            {{-65, -88, -65, -88, -65, -88, -65, -88}, {-12, -88, -12, -88, -12, -88, -12, -88},
            {-12, -46, -12, -46, -12, -46, -12, -46}, {-65, -46, -65, -46, -65, -46, -65, -46}}};
    /**
     * Per variant, the list passed to init in setupFrames; damageEnemies also reads values 1 and 2
     * of its first entry as the hit offset.
     */
    private static byte[][][] pointSets = new byte[][][]{{{21, 46, 40}, {25, 46, 40}, {-25, 46, 40}, {-21, 46, 40}, {23, 44, 38}, {22, 44, 38}, {-22, 44, 38}, {-23, 44, 38}, {8, 42, 35}, {12, 42, 35}, {-12, 42, 35}, {-8, 42, 35}}, {{20, 36, 43}, {4, 33, 15}, {1, 31, -5}, {4, 33, 15}, {20, 36, 43}}, {{13, 39, 59}, {16, 34, 54}, {10, 31, 52}}, {{19, 42, 43}, {11, 40, 27}, {2, 37, 3}, {3, 37, 6}}, {{24, 44, 68}, {14, 41, 65}, {17, 34, 57}, {9, 34, 57}, {5, 34, 57}}, {{15, 64, 37}, {6, 64, 38}, {18, 65, 38}, {7, 61, 35}}, {{19, 42, 43}, {11, 40, 27}, {2, 37, 3}, {3, 37, 6}}, {{13, 39, 59}, {16, 34, 54}, {10, 31, 52}}, {{5, 34, 57}, {9, 34, 57}, {17, 34, 57}, {14, 41, 65}, {24, 44, 68}}};
    /**
     * Indexed by variant, then frameset; each inner array holds one zero count per segment, so its
     * length is the segment count.
     */
    private static byte[][][] segmentLengths = new byte[][][]{{{8}, {4}, {0}, {0}, {4}, {8}}, {{0}, {3}, {6}}, {{0}, {2}, {4}, {6}}, {{0}, {2}, {4}, {6}}, {{0, 4}, {0, 4}, {0, 4}, {0, 4}, {3, 4}, {3, 4}, {3, 4}, {3, 4}, {6, 4}}, {{0, 0, 0}, {2, 0, 0}, {4, 0, 0}}, {{0, 4}, {4, 3}, {2, 2}}, {{0}, {3}, {5}, {5}, {7}, {7}, {9}, {9}}, {{4, 3}, {0, 3}, {4, 3}, {0, 3}}};
    private static byte[][] presets = new byte[][]{{24, 24, 0, 5, 0}, {24, 24, 0, 10, 0}, {24, 24, 0, 15, 0}, {24, 24, 0, 20, 0}, {24, 24, 0, 25, 0}, {24, 24, 0, 50, 0}, {24, 24, 1, 10, 1}, {24, 24, 2, 20, 2}, {24, 24, 3, 80, 27}, {24, 24, 4, 100, 8}, {24, 24, 5, 120, 14}, {24, 24, 6, 50, 15}};
    static byte[] zeros = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int amount;
    int variant;
    public boolean finished;
    public boolean running;
    /**
     * Owner game, used here only to apply effect hits to enemies.
     */
    private Game2 game;

    public EffectSprite(Game2 game) {
        this.game = game;
    }

    public final void setupFrames(int x, int y, int variant, int frameset) {
        // Both sizes are set before the visibility test, so they change even when the call returns
        // early.
        gold = stepSizes[variant / 2];
        exp = stepSizes[(variant / 2) + 1];
        // Off-screen effects return before variant is stored, so no frames are built and
        // damageEnemies keeps the previous variant.
        if (!Game.isOnScreen(Game.toScreenX(x), Game.toScreenY(y), 2*gold, 2*exp)) {
            return;
        }
        this.variant = variant;
        int len = segmentLengths[variant][frameset].length;
        int k = 0;
        int i, j;
        for (i = 0; i < len;++i) {
            k += segmentLengths[variant][frameset][i];
        }
        byte[] buf = new byte[columnCounts[variant]*len+k ]; //each segment: its count of zeros, then frames 1..columnCounts[variant]
        // k now becomes the running total of earlier segments' zeros, so segment i starts at i
        // times the column count plus that total.
        k = 0;
        for (i = 0; i < len; ++i) {
            // Example: variant 4, frameset 4 gives {3, 4} with 5 columns, so buf holds 17 bytes:
            // zeros at 0-2, frames 1-5 at 3-7, zeros at 8-11, frames 1-5 at 12-16.
            for (j = 0; j < (segmentLengths[variant][frameset][i]+columnCounts[variant]); ++j) {
                if (j < segmentLengths[variant][frameset][i]) {
                    buf[j+columnCounts[variant]*i+k] = 0;
                }
                else {
                    buf[j+columnCounts[variant]*i+k] = (byte)(1+(j-segmentLengths[variant][frameset][i]));
                }
            }
            k += segmentLengths[variant][frameset][i]; 
        }
        // The stepSizes pair becomes the sprite size, and pointTable plus the variant's pointSets
        // row go in as frame data together with the built sequence.
        init(x, y, gold, exp, pointTable, pointSets[variant], buf, Game.effectImage, 1);
    }
    
    public final void startEffect(int hitX, int hitY, int preset) {
        running = true;
        finished = false; 
        // Preset row layout: width, height, regionFrames row, amount, variant.
        gold = presets[preset][0];
        exp = presets[preset][1];
        amount = presets[preset][3];
        variant = presets[preset][4];
        // The position is stored in hitX and hitY first, and init then reads it back from those
        // fields.
        this.hitY = hitY;
        this.hitX = hitX;
        // Example: preset 6, row {24, 24, 1, 10, 1}, gives a 24 by 24 sprite using
        // regionFrames[1], amount 10 and variant 1; pairFrames[0] is the sequence for every
        // preset.
        init(this.hitX, this.hitY, gold, exp, regionFrames[presets[preset][2]], sourceFrames, pairFrames[0], Game.presetImage, 0);
    }

    final void damageEnemies() {
        // The hit point is the sprite position plus the first pointSets entry's values 1 and 2,
        // with gold by exp as the area; for variant 1 that is (x+36, y+43) with height 80.
        game.hitEnemies(getX() + pointSets[variant][0][1], getY() + pointSets[variant][0][2], gold, exp, heights[variant], 0, 0, 0);
    }
}

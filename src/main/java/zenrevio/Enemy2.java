package zenrevio;

public final class Enemy2 extends FloatingText {

    /**
     * Per-type parameter rows: update passes row type to init, or row 7 when
     * Game.hasSequence(type) is false, so this table needs a row for every type that can be
     * spawned.
     */
    private static byte[][] paramTable = new byte[][]{
        {19, 49, 11, 11, 2, 39, 11, 16, 3, 55, 10, 6, 0, 0, 16, 39, 16, 0, 16, 48, 32, 0, 16, 60},
        {47, 0, 25, 24, 0, 0, 24, 24, 24, 3, 23, 21},
        {0, 0, 34, 27, 34, 0, 34, 27, 68, 0, 30, 29, 98, 0, 30, 29},
        {0, 0, 15, 15, 15, 4, 15, 15, 30, 4, 15, 15},
        {0, 0, 24, 24, 47, 0, 25, 24, 24, 3, 23, 21},
        {0, 0, 7, 14, 7, 2, 7, 12, 14, 9, 7, 5},
        {7, 25, 14, 10, 22, 25, 11, 11, 34, 27, 5, 6, 40, 22, 39, 16, 79, 22, 48, 16, 0, 0, 64, 16, 64, 0, 63, 16, 127, 0, 16, 38},
        {0, 0, 16, 8, 0, 8, 16, 47, 16, 2, 16, 53, 32, 2, 17, 53},
        {0, 0, 48, 33},
        {0, 0, 10, 11, 0, 11, 10, 9}
    };
    /**
     * Per-type script rows, chosen the same way as paramTable in update; row 7 is again the
     * fallback.
     */
    private static byte[][][] scriptTable = new byte[][][]{
        {{1, 3, 48}, {2, 3, 44}, {3, 3, 50}, {4, 1, 21}, {5, 0, 12}, {6, 1, 0}, {-6, 1, 0}},
        {{1, 0, 0, 0}},
        {{1, 0, 1}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}},
        {{1, -11, 0, 0}, {2, -11, 4, 0}, {3, -11, 4, 0}},
        {{1, 0, 0, 0}, {2, 0, 0, 0}},
        {{1, 0, 0}, {2, 0, 2}, {3, 0, 9}},
        {{8, 0, 0, 1, 8, 8}, {8, 0, 0, 2, 13, 8}, {8, 0, 0, 3, 15, 10}, {8, 0, 0, 4, 8, 6}, {8, 0, 0, 5, 8, 6}, {8, 0, 0, 6, 8, 6}, {8, 0, 0, 7, 8, 6},
        {-8, 57, 0, -1, 50, 8}, {-8, 57, 0, -2, 47, 8}, {-8, 57, 0, -3, 59, 10}, {-8, 57, 0, -4, 25, 6}, {-8, 57, 0, -5, 16, 6}, {-8, 57, 0, -6, 0, 6},
        {-8, 57, 0, -7, 1, 6}},
        {{1, 0, 45}, {2, 1, 6}, {3, 1, 0}, {4, 0, 0}, {-2, 1, 6}, {-3, 1, 0}, {-4, 0, 0}},
        {{1, 0, 0, 0}},
        {{1, 0, 0, 0}, {2, 0, 0, 0}}
    };

    // Animation frame sequences, indexed by type.
    static final byte[][][] sequenceTable = new byte[][][]{
        {{1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 7, 6, 7, 5, 4}},
        {{1, 1}},
        {{3, 3, 4, 4}, {1, 1, 2, 2}},
        {{1, 1}, {1, 1, 1, 2, 2, 2, 3, 3, 3}},
        {{1, 1}, {2, 2}},
        {{1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2}},
        {{1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 7, 6, 7, 5, 4}, {8, 9, 10, 8, 9, 10, 8, 9, 10, 11, 12, 13, 14, 13, 14, 12, 11}},
        {{2, 3, 4, 6, 7, 5}, {5, 7, 6, 4, 3, 2}},
        {{1, 1}},
        {{1, 1}, {2, 2}}
    };
    // Fixed data from static tables.
    private short[] stateData;

    /* States vary according to enemy/npc type. */
    public int type;
    /**
     * savedWidth and savedHeight are written only by intersects for types 3 and 1, as copies of
     * gold and exp.
     */
    private int savedWidth;
    private int savedHeight;
    /**
     * Group id read by spawn for types 3, 4, 8 and 9; tryMove uses it to find every sibling that
     * must change along with a triggered block.
     */
    int group;
    /**
     * Slot of this object's record in Game.entityData; tryMove also maps it to flag slots, index -
     * 39 in collectedFlags and index - 7 in clearedFlags.
     */
    int index;
    /**
     * Static, so shared by all instances: 24 slots, set to 1 by tryMove and never cleared in this
     * class.
     */
    static byte[] collectedFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Static like collectedFlags, with 25 slots; a removed object sets slot index - 7, so index
     * must lie between 7 and 31.
     */
    static byte[] clearedFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Patrol parameters.
    private int limitX;
    /**
     * Patrol end points: hitX/hitY are one end and limitX/limitY the other; the corner pairs below
     * are used only by turnAtCorners.
     */
    private int limitY;
    private int cornerX1;
    private int cornerY1;
    private int cornerX2;
    private int cornerY2;
    /**
     * Magnitude of each step; updateAi picks the sign per mode, so dx and dy are always 0, speed
     * or -speed.
     */
    private int speed = 4;
    /**
     * For types 2 and 8 it selects the movement rule in updateAi; update also reads it to pick
     * sequence 1 for type 2 with mode < 7 and type 6 with mode 1.
     */
    private int mode;
    /**
     * Velocity kept between calls: a mode that sets no new value leaves the previous one, which is
     * how the back-and-forth modes keep going between their end points. phase is written only in
     * mode 5.
     */
    int dx, dy, phase;
    /**
     * Movement gate for type 8 only; modes 5, 6 and 8 set it to false once the limit is reached.
     */
    boolean active2;

    /**
     * type stays -1 until spawn copies a record, so intersects treats an unspawned object as the
     * default case.
     */
    public Enemy2(int type) {
        this.type = -1;
    }

    /**
     * Must run before update or updateAi, because both read stateData. Record layout: slot 0 is
     * the type, slots 1 and 2 are x and y, slot 3 is the width (stored in gold) and slot 4 is the
     * height (stored in exp).
     */
    final void spawn(int i) {
        stateData = new short[Game.entityData.length];
        System.arraycopy(Game.entityData[i], 0, stateData, 0, Game.entityData[i].length);

        type = stateData[0];
        index = i;

        // Only types 2, 3, 4, 6, 8 and 9 read extra slots; any other type keeps the default values
        // in the patrol fields, group and mode.
        switch (type) {
            case 2:
                {
                    limitX = stateData[0x06];
                    limitY = stateData[0x07];
                    cornerX1 = stateData[0x09];
                    cornerY1 = stateData[0x0A];
                    cornerX2 = stateData[0x0B];
                    cornerY2 = stateData[0x0C];

                    // patrol mode
                    mode = stateData[0x08];
                }
                break;
            case 8:
                {
                    limitX = stateData[0x06];
                    limitY = stateData[0x07];
                    cornerX1 = stateData[0x09];
                    cornerY1 = stateData[0x0A];
                    cornerX2 = stateData[0x0B];
                    cornerY2 = stateData[0x0C];

                    // patrol mode
                    mode = stateData[0x08];

                    group = stateData[0x0D];
                }
                break;
            case 3:
            case 4:
            case 9:
                group = stateData[5];
                break;
            case 6:
                mode = stateData[6];
                break;
        }

        this.hitX = stateData[1];
        // Type 0 gets its position shifted by 20.
        if (type == 0) {
            this.hitY = stateData[2] - 20;
        } else {
            this.hitY = stateData[2];
        }
        // gold and exp serve as the width and height of the box in intersects, isInRange and the
        // Game2 lookups.
        this.gold = stateData[3];

        exp = stateData[4];
    }

    /**
     * Builds the sprite from the stored box. Because it reads the raw stateData[2], the -20 shift
     * given to type 0 in spawn affects only the hit box. Example: type 2 with mode 3 gets
     * sequenceTable[2][1] = {1,1,2,2}, and with mode 7 it gets sequenceTable[2][0].
     */
    public final void update() {
        if (Game.hasSequence(type)) {
            // && binds tighter than ||, so this holds for type 2 with mode below 7, or for type 6
            // with mode 1.
            if (type == 2 && mode < 7 || ((type == 6 && mode == 1))) {
                init(
                        hitX,
                        stateData[2], // unadjusted value from the state data
                        gold,
                        exp,
                        paramTable[type],
                        scriptTable[type],
                        sequenceTable[type][1],
                        Game.mapImages[type], 0);
            } else {
                init(
                        hitX,
                        stateData[2], // unadjusted value from the state data
                        gold,
                        exp,
                        paramTable[type],
                        scriptTable[type],
                        sequenceTable[type][0],
                        Game.mapImages[type], 0);
            }
        } else {
            init(
                    hitX,
                    stateData[2], // unadjusted value from the state data
                    gold,
                    exp, paramTable[7],
                    scriptTable[7],
                    sequenceTable[7][0],
                    Game.mapImages[7], 0);
        }
    }

    /**
     * Only types 2 and 8 move. hitX and limitX bound the x axis, and hitY and limitY bound the y
     * axis.
     */
    public final void updateAi(final int type) {
        // The switch tests the argument, but the move gate further down tests the field this.type.
        // Any argument other than 2 or 8 does nothing.
        switch (type) {
            case 2:
            case 8:

                // Modes 2, 3 and 7 bounce between the two ends, modes 5, 6 and 8 make a one-way
                // run, and modes 0, 1 and 4 loop around four points. Any other mode leaves dx and
                // dy unchanged.
                switch (mode) {
                    case 5:
                        // move along x, deactivate at the limit
                        dy = 0;
                        // Example with hitX=100, limitX=200 and speed 4: at x ≤ 100 dx becomes 4;
                        // past 100 dx stays 4 and phase becomes 2, until x ≥ 200 clears active2.
                        if (getX() <= hitX) {
                            phase = 3;
                            dx = speed;
                        } else {

                            phase = 2;
                            if (getX() >= limitX) {
                                active2 = false;
                            }
                        }
                        break;
                    case 6:
                        // move along x, deactivate at the limit
                        dy = 0;
                        // Mirror of mode 5: dx is -speed from hitX onwards and is kept until x ≤
                        // limitX, so hitX must be the larger value.
                        if (getX() >= hitX) {
                            dx = -speed;
                        } else {
                            if (getX() <= limitX) {
                                active2 = false;
                            }
                        }
                        break;

                    case 7:
                        // patrol y
                        dx = 0;
                        // hitY is the larger y here. Example with hitY=80 and limitY=40: the
                        // object moves up by 4 per call to 40, then down again to 80.
                        if (getY() >= hitY) {
                            dy = -speed;
                        } else {
                            if (getY() <= limitY) {
                                dy = speed;
                            }
                        }
                        break;
                    case 2:
                        // patrol x
                        dy = 0;
                        // Needs hitX < limitX; between the ends dx keeps its sign, so the object
                        // runs the full span each way. Mode 3 is the reverse, with hitX > limitX.
                        if (getX() <= hitX) {
                            dx = speed;
                        } else {
                            if (getX() >= limitX) {
                                dx = -speed;
                            }
                        }
                        break;
                    case 3:
                        // patrol x
                        dy = 0;
                        if (getX() >= hitX) {
                            dx = -speed;
                        } else {
                            if (getX() <= limitX) {
                                dx = speed;
                            }
                        }
                        break;
                    case 8:
                        // move along y, deactivate at the limit
                        dx = 0;
                        // Like mode 5 on the y axis: dy is +speed from hitY onwards, and active2
                        // is cleared at limitY.
                        if (getY() <= hitY) {
                            dy = speed;
                        } else {
                            if (getY() >= limitY) {
                                active2 = false;
                            }
                        }
                        break;
                    case 0:
                        // Arguments go in the order: velocity at the start point, at the limit
                        // point, at corner 1 and at corner 2. Mode 0 heads +x, then -y, then -x,
                        // then +y.
                        turnAtCorners(this.speed, -this.speed, -this.speed, this.speed);
                        break;
                    case 1:
                        turnAtCorners(this.speed, this.speed, -this.speed, -this.speed);
                        break;
                    case 4:
                        turnAtCorners(-this.speed, -this.speed, this.speed, this.speed);
                        break;
                }

                // Type 2 uses the base active flag, while type 8 uses active2, so clearing active2
                // stops only type 8.
                if (this.type != 8) {
                    if (this.isActive()) {
                        this.move(dx, dy);
                    }
                } else {
                    if (active2) {
                        this.move(dx, dy);
                    }
                }
                break;
        }
    }

    /**
     * Velocity changes only when the position exactly equals one of the four points; in between,
     * the last velocity is kept. Each point must be a whole number of speed steps from the
     * previous one: with speed 4, a corner 10 pixels away is stepped past and the object never
     * turns. If points coincide, the first check wins.
     */
    private void turnAtCorners(int eastSpeed, int northSpeed, int westSpeed, int southSpeed) {
        if (getX() == hitX && getY() == hitY) {
            dx = eastSpeed;
            dy = 0;
            return;
        }
        if (getX() == limitX && getY() == limitY) {
            dx = 0;
            dy = northSpeed;
            return;
        }
        if (getY() == cornerY1 && getX() == cornerX1) {
            dx = westSpeed;
            dy = 0;
            return;
        }
        if (getY() == cornerY2 && getX() == cornerX2) {
            dx = 0;
            dy = southSpeed;
        }
    }

    public final void tryMove(int dir, final int step) {
        // Offset of one step in direction dir; the step argument is not read.
        byte[] nextPos = Game.stepOffset(dir, 3, true);
        // Compute destination pixel location.
        int nextX = this.getX() + nextPos[0];
        int nextY = this.getY() + nextPos[1];
        // Both checks use the destination and this object's own size, and the move is taken only
        // if both pass.
        boolean clear = Game2.getInstance().isClearOfPlayer(nextX, nextY, this.gold, this.exp);
        int blockerIndex = Game2.findItem(nextX, nextY, this.gold, this.exp, this.index);
        int floatIndex;

        // The block search uses the current position, not the destination, so a block this object
        // already overlaps triggers even if the move is refused.
        if ((floatIndex = Game2.findBlock(getX(), getY(), this.gold, this.exp)) != -1) {
            Game2.enemyPoolA[floatIndex].setFrames(sequenceTable[4][1], 0);
            // Update every object of the same group as the one found.
            for (int i = 16; i < Game2.enemyPoolA.length; i++) {
                if (Game2.enemyPoolA[i].group != Game2.enemyPoolA[floatIndex].group) {
                    continue;
                }

                int frame;
                // Example: a sibling with index 60 gets sequenceTable[7][1], while one with index
                // 45 gets sequenceTable[3][1] and flag slot 45 - 39 = 6.
                if ((frame = Game2.enemyPoolA[i].index) > 52) {
                    Game2.enemyPoolA[i].setFrames(sequenceTable[7][1], 1);
                } else {
                    Game2.enemyPoolA[i].setFrames(sequenceTable[3][1], 1);
                }

                // Flag slot = index - 39, index 107 uses slot 23.
                if (frame != 107)
                {
                    // Valid only for index 39 to 62 (slots 0 to 23); other values throw
                    // ArrayIndexOutOfBoundsException.
                    collectedFlags[frame - 39] = 1;
                }
                else {
                    collectedFlags[23] = 1;
                }
            }

            // Deactivation makes isSolid return false, and type -1 makes later intersects calls
            // return true.
            setActive(false);
            this.type = -1;
            clearedFlags[index - 7] = 1;
        }
        // Do move (if move is allowed).
        if (!clear || blockerIndex != -1) {
            // No move.
            return;
        }

        // The step is taken only when the spot is clear of the player and findItem returns -1.
        move(nextPos[0], nextPos[1]);
    }

    /**
     * Edge-inclusive overlap test against the rectangle (x2, y2, w2, h2). Types not listed,
     * including -1, fall through and return true.
     */
    final boolean intersects(int x2, int y2, int w2, int h2) {
        switch (type) {

            case 4:
            case 0:
            case 5:
            case 9:
            case 7:
                // These types test the stored spawn box (hitX, hitY, gold, exp), so they never
                // follow movement. Touching edges count as a hit.
                if (this.hitY + exp < y2 || this.hitY > y2 + h2 || this.hitX + gold < x2 || this.hitX > x2 + w2) {
                    return false;
                }
                break;

            case 8:
            case 6:
            case 2:
                // Moving types test their current position with the size from spawn.
                if (getY() + exp < y2 || getY() > y2 + h2 || getX() + gold < x2 || getX() > x2 + w2) {
                    return false;

                }
                break;

            case 3:
            case 1:
                // This overwrites hitX/hitY with the current position as a side effect. Later
                // calls for these types see the moved values.
                hitX = getX();
                hitY = getY();
                savedWidth = gold;
                savedHeight = exp;
                if (hitY + savedHeight < y2 || hitY > y2 + h2 || hitX + savedWidth < x2 || hitX > x2 + w2) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Example with pY=100 and pHeight=32: y overlaps only if getY()+exp ≥ 116 and getY() ≤ 124.
     * The x test trims 12 pixels from each side of pX..pX+pWidth.
     */
    final boolean isInRange(final int pX, final int pY, final int pWidth, final int pHeight) {
        // Overlap test against the given rectangle shrunk by fixed margins.
        if ((getY() + exp < pY + 16)
                || (getY() > pY + pHeight - 8)
                || (getX() + gold < pX + 12)
                || (getX() > pX + pWidth - 12)) {
            return false;
        }

        return true;
    }

    boolean flipped;

    /** A gate blocks until its opening sequence has ended. */
    final boolean isSolid() {
        // This is the base active flag, which tryMove clears when this object is removed.
        return isActive();
    }
}

package zenrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of Player (kind 0), Npc (1) and Enemy (2): a 16x16 footprint at (posX, posY) drawn from
 * sequences[mode][facing], one frame number per tick.
 */
abstract class Actor {
	/** Set by the star-key cast; holds every actor but the player until the cast (action 10) ends. */
	static boolean paused;
	static int heroType;
	/** Scene spawn rows (sub-state 0), laid out as map sections 8 and 9; [0] is the spawn group. */
	static short[][] npcSpawns = {
			{38, 0, 5, 4, 240, 20, 1, -1, 0, 31, -1, 50},
			{21, 0, 1, 0, 304, 180, 2, -1, 0, 32, -1, 46},
			{25, 0, 2, 1, 150, 100, 1, -1, 0, 33, -1, 5},
			{37, 0, 5, 4, 100, 297, 3, -1, 0, 34, -1, 10},
			{26, 0, 4, 3, 125, 140, 1, -1, 0, 35, -1, 8},
			{28, 0, 2, 1, 110, 320, 1, -1, 0, 36, -1, 8},
			{43, 0, 1, 0, 60, 202, 2, -1, 0, 37, -1, 8},
			{29, 0, 3, 2, 140, 120, 1, -1, 0, 38, -1, 8},
			{30, 0, 5, 4, 136, 250, 1, -1, 0, 39, -1, 8}};
	static short[][] enemySpawns = {
			{38, 7, 11, 3, 2, 304, 300, 50, 0, 0, 0, 0, -1, -1, -1, 48},
			{26, 7, 8, 0, 3, 0, 200, 40, 0, 0, 0, 0, -1, -1, -1, 12}};

	int category;
	int posX, posY, offX, offY;
	byte facing, nextDir, mode, nextState;
	int frameTick;
	FloatingText hitEffect = new FloatingText();
	/** Scene walk length in ticks from the spawn row; autoMove counts it down. */
	byte pattern;
	int autoMove;

	private byte[] clips;
	private byte[][] parts;
	private byte[][][] sequences;
	private Image image;
	private int wanderTimer;
	private byte wanderDir, wanderState;

	Actor(int kind, Game2 g) {
		category = kind;
	}

	/** Row of Enemy.typeData that holds the hero's clips. */
	static int typeOf(byte kind) {
		return 0;
	}

	/**
	 * A w x h box beside the 16x16 footprint at (x, y) on the facing side, or the opposite side
	 * when behind: {left, top, width, height}; width and height swap for left and right.
	 */
	static int[] sideBox(int facing, int x, int y, int w, int h, boolean behind) {
		if (behind) {
			facing ^= 1;
		}
		switch (facing) {
			case 0:
				return new int[] { x + 8 - w / 2, y - h, w, h };
			case 1:
				return new int[] { x + 8 - w / 2, y + 16, w, h };
			case 2:
				return new int[] { x - h, y + 8 - w / 2, h, w };
			default:
				return new int[] { x + 16, y + 8 - w / 2, h, w };
		}
	}

	final void update() {
		if (paused && category != 0) {
			return;
		}
		// A scene actor first walks its pattern along its spawn direction, through walls.
		if (pattern != 0 && Game2.subState == 0) {
			autoMove = pattern;
			pattern = 0;
			setAction((byte) 3);
		}
		if (autoMove > 0) {
			autoMove--;
			updateMovement();
			move(offX, offY, facing);
			if (autoMove == 0) {
				setAction((byte) 1);
			}
			return;
		}
		think();
		act();
	}

	abstract void think();

	abstract void act();

	/**
	 * Advances the frame; at the end of a sequence the queued action and direction are taken
	 * (death holds its last frame), and a one-shot action queues idle after itself. Walking (3, 4)
	 * sets the 4 px step offset and standing (1) clears it.
	 */
	final void updateMovement() {
		if (frameTick < lastFrame()) {
			frameTick++;
		} else if (mode != 7) {
			if (mode == 10) {
				paused = false;
			}
			mode = nextState;
			facing = nextDir;
			frameTick = 0;
			if (mode != 1 && mode != 3 && mode != 4 && mode != 7) {
				nextState = 1;
			}
		}
		if (mode == 1 || mode == 3 || mode == 4) {
			facing = nextDir;
		}
		if (mode == 3 || mode == 4) {
			byte[] step = Game.stepOffset(facing, 4, true);
			offX = step[0];
			offY = step[1];
		} else if (mode == 1) {
			offX = offY = 0;
		}
	}

	/** Walks or stands in a random direction, changing every 10 to 30 calls. */
	final void wander() {
		if (--wanderTimer <= 0) {
			wanderDir = (byte) Game.random(4);
			wanderState = Game.random(2) == 0 ? (byte) 1 : (byte) 3;
			wanderTimer = Game.random(10, 30);
		}
		nextDir = wanderDir;
		nextState = wanderState;
	}

	final void setAction(byte action) {
		mode = nextState = action;
		frameTick = 0;
	}

	/**
	 * clips: x, y, w, h records; parts[f - 1]: frame f as (signed part, dx, dy) runs;
	 * sequences[mode][facing]: 1-based frame numbers, 0 draws nothing.
	 */
	final void setupSprite(int x, int y, int dir, byte[] clips, byte[][] parts, byte[][][] sequences, Image image) {
		posX = x;
		posY = y;
		facing = nextDir = (byte) dir;
		this.clips = clips;
		this.parts = parts;
		this.sequences = sequences;
		this.image = image;
		mode = nextState = 1;
		frameTick = 0;
		offX = offY = 0;
		if (category == 0) {
			paused = false;
		}
	}

	/** Callers check the way first; the overlay moves along. */
	final void move(int dx, int dy, int dir) {
		posX += dx;
		posY += dy;
		hitEffect.move(dx, dy);
	}

	final void warpTo(int x, int y) {
		posX = x;
		posY = y;
	}

	final int getX() {
		return posX;
	}

	final int getY() {
		return posY;
	}

	/** Touching edges count as overlapping. */
	final boolean intersects(int x, int y, int w, int h) {
		return !(posY + 16 < y || posY > y + h || posX + 16 < x || posX > x + w);
	}

	/** Draws the current frame like FloatingText's sprite path, then the overlay. */
	void paint(Graphics g) {
		byte[] seq = sequence();
		if (seq != null && frameTick < seq.length && seq[frameTick] > 0) {
			byte[] frame = parts[seq[frameTick] - 1];
			for (int j = 0; j + 2 < frame.length; j += 3) {
				int idx = (Math.abs(frame[j]) - 1) << 2;
				int srcX = clips[idx] < 0 ? clips[idx] + 255 : clips[idx];
				int srcY = clips[idx + 1] < 0 ? clips[idx + 1] + 255 : clips[idx + 1];
				Game.drawPart(g, srcX, srcY, clips[idx + 2], clips[idx + 3], Game.toScreenX(posX + frame[j + 1]),
						Game.toScreenY(posY + frame[j + 2]), frame[j], image);
			}
		}
		if (hitEffect.isActive()) {
			hitEffect.draw(g);
		}
	}

	final int lastFrame() {
		byte[] seq = sequence();
		return seq == null ? 0 : seq.length - 1;
	}

	final int dirIndex() {
		return facing;
	}

	private byte[] sequence() {
		if (sequences == null || mode >= sequences.length || sequences[mode] == null) {
			return null;
		}
		return sequences[mode][facing];
	}
}

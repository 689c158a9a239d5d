package zenrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Actor {
	static boolean paused;
	static int heroType;
	static short[][] npcSpawns = {};
	static short[][] enemySpawns = {};

	int category;
	int posX, posY, offX, offY;
	byte facing, nextDir, mode, nextState;
	int frameTick;
	FloatingText hitEffect = new FloatingText();
	byte pattern;
	int autoMove;

	Actor(int kind, Game2 g) {
		category = kind;
	}

	static int typeOf(byte kind) { return 0; }
	static int[] findSlot(int facing, int x, int y, int w, int h, boolean behind) { return new int[4]; }

	final void update() {
		if (paused && category != 0) {
			return;
		}
		think();
		act();
	}

	abstract void think();
	abstract void act();

	final void updateMovement() {}
	final void wander() {}
	final void setAction(byte a) {}
	final void setupSprite(int x, int y, int dir, byte[] clips, byte[][] parts, byte[][][] sequences, Image image) {}
	final void move(int dx, int dy, int dir) {}
	final void warpTo(int x, int y) { posX = x; posY = y; }
	final int getX() { return posX; }
	final int getY() { return posY; }
	final boolean intersects(int x, int y, int w, int h) { return false; }
	void paint(Graphics g) {}
	final int getStateMax() { return 0; }
	final int dirIndex() { return facing; }
}

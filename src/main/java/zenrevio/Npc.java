/*
 * Drives a non-player character from one row of shorts. load copies the row and reads its level,
 * facing, talk text, shop id and pattern; updateSprite then builds the sprite and an optional
 * marker from the same data. Each tick, think lets the character wander when it has an action, and
 * act steps it in mode 3 unless setFrozen has stopped it. Static tables hold level experience
 * values, map names and item names.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor {

	public Npc(Game2 g2) {
		super(1, g2);
		this.world = g2;
	}

	/**
	 * An unknown data[3] gives no frame table, so setup is skipped. When shopId is not negative, a
	 * marker is placed 32 px above the NPC.
	 */
	public final void updateSprite() {
		// The image, type data, part table and frame image all use data[2] as index, and the
		// position comes from data[4] and data[5].
		Game.loadImage(2, data[2]);
		if (framesFor(data[3]) != null) {
			setupSprite(data[4], data[5], data[6], Enemy.typeData[data[2]], Game.actorParts[data[2]],
					framesFor(data[3]), Game.npcImages[data[2]]);
		}
		if (this.shopId >= 0) {
			this.hitEffect.init(data[4] - 1, data[5] - 32, 16, 16, Game2.frameOffsets, Game2.frameSizes,
					Game2.frameSets[2], Game.effectImages[0], 0);
		}
	}

	/**
	 * Copies source so that data does not share the caller's array. Layout: [0] level, [6] facing,
	 * [7] -1 for no action, [9] talkText, [10] shopId, [11] pattern, which is read only in game mode
	 * 0.
	 */
	final void load(short[] source) {
		data = new short[source.length];
		System.arraycopy(source, 0, data, 0, source.length);
		active = true;
		level = source[0];
		// Outside game mode 0, a set player flag resets certain levels to 0: 29 and 30 follow
		// flags[11], 31 follows flags[14] and 32 follows flags[7].
		if ((this.world.player.flags[11] > 0 && (level == 29 || level == 30)
				|| this.world.player.flags[14] > 0 && level == 31
				|| this.world.player.flags[7] > 0 && level == 32) && Game2.subState != 0) {
			level = 0;
		}
		this.shopId = source[10];
		nextDir = (byte) source[6];
		if (Game2.subState == 0) {
			pattern = (byte) source[11];
		}
		if (source[7] == -1) {
			hasAction = false;
		} else {
			hasAction = true;
		}
		talkText = source[9];
	}

	public final void setFrozen(boolean flag, int dir) {
		this.frozen = flag;
		// In game mode 3 the direction goes only to nextDir, and facing is left unchanged.
		if (Game2.subState == 3) {
			nextDir = (byte) dir;
		} else {
			facing = (byte) dir;
		}
	}

	public final void act() {
		if (this.frozen)
			return;
		super.updateMovement();
		if (hasAction) {
			switch (mode) {
				case 3:
					int nx = posX + this.offX;
					int ny = posY + this.offY;
					// Because && binds tighter than ||, game mode 0 skips every clearance check
					// and always moves. In other modes a blocked next position switches to action
					// 1.
					if (this.world.isWalkable(nx, ny, 16, 16) && this.world.isClearOfPlayer(nx, ny, 16, 16)
							&& Game2.findBlock(nx, ny, 16, 16) == -1 && Game2.findEffect(nx, ny, 16, 16) == -1
							&& Game2.findObject(nx, ny, 16, 16) == -1 || Game2.subState == 0) {
						move(this.offX, this.offY, this.facing);
					} else {
						setAction((byte) 1);
					}
				break;
			}
		}
	}

	public final void think() {
		if (hasAction) {
			wander();
		}
	}

	final void reset() {
		this.frameTick = 0;
		// Mode 1 has no case in act, so the character stays put until its mode changes.
		this.mode = 1;
	}

	final void draw(Graphics g) {
		paint(g);
	}

	public int level;
	public int talkText;
	private boolean hasAction;
	public boolean active;
	private boolean frozen;
	int shopId; // a marker is shown above the npc when not negative

	short data[];

	/**
	 * Sixty values that never decrease.
	 */
	static final short levelExp[] = { 0, 25, 36, 61, 82, 113, 132, 167, 176, 207, 248, 269, 290, 321, 332, 335, 340,
			345, 382, 407, 444, 451, 474, 507, 532, 565, 588, 617, 640, 663, 690, 713, 734, 763, 784, 837, 880, 885,
			888, 893, 898, 903, 908, 911, 914, 917, 922, 925, 930, 933, 938, 941, 946, 951, 954, 959, 964, 969, 974,
			977 };

	static String mapNames[] = { "枫林小镇", // 0
			"枫之谷", // 1
			"枫之谷", // 2
			"枫之谷", // 3
			"枫之谷", // 4
			"玛珐城", // 5
			"玛珐城", // 6
			"玛珐宫殿", // 7
			"玛珐小径", // 8
			"玛珐小径", // 9
			"祭祀神殿", // 10
			"祭祀神殿", // 11
			"祭祀神殿", // 12
			"祭祀神殿", // 13
			"玛珐宫殿", // 14
			"玛珐宫殿", // 15
			"玛珐宫殿", // 16
			"地下监狱", // 17
			"地下监狱", // 18
			"地下监狱", // 19
			"香榭丛林", // 20
			"香榭城", // 21
			"香榭丛林", // 22
			"香榭丛林", // 23
			"香榭丛林", // 24
			"香榭丛林", // 25
			"香榭宫殿", // 26
			"香榭宫殿", // 27
			"香榭宫殿", // 28
			"香榭宫殿", // 29
			"地下要塞", // 30
			"地下要塞", // 31
			"地下要塞", // 32
			"地下要塞", // 33
			"地下要塞", // 34
			"地下要塞", // 35
			"地下要塞", // 36
			"主角家", // 37
			"民居" }; // 38

	/**
	 * FloatingText reads entries 0 and 1 for player modes 13 and 14, and entries 2 to 8 for item
	 * codes.
	 */
	static String itemNames[] = { "2连击", "3连击", "生命药水", "怒气药剂", "毒液精华", "凝血玛瑙", "生命项链", "黄金矛", "物品已满" };

	/**
	 * Any value outside 0 to 4 returns null, which updateSprite treats as no sprite to set up.
	 */
	private static byte[][][] framesFor(int i) {
		switch (i) {
			case 0:
				return Game.frameSet0;
			case 1:
				return Game.frameSet1;
			case 2:
				return Game.frameSet2;
			case 3:
				return Game.frameSet3;
			case 4:
				return Game.frameSet4;
		}
		return null;
	}

	private Game2 world;
}

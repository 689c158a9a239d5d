/*
 * Models the player hero: stats, equipment, a 20-row inventory, and the per-tick behaviour that
 * moves, fights and interacts with the world. Each tick, act first checks every live entry of
 * Game2.enemyPoolA touching the player's next 16×16 box, to take contact damage or be carried
 * along. It then runs the current mode (walking, melee combo, spells, death) and finally calls
 * updateMovement unless the player is dying. onKey turns key presses into nextState, nextDir and
 * attackAction, which act and the Actor base class consume. The constructor fills the inventory
 * before initSlots, and resetStats must run before setup because setup reads the attack bonus of
 * equipment[0].
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

public final class Player extends Actor {

	/**
	 * World used for hit tests, NPC lookup, popups and state changes; set once in the constructor.
	 */
	private Game2 world;
	/**
	 * Counts ticks spent in modes 3 and 4; onKey resets it to 0 when walking stops.
	 */
	private int walkTicks;
	int strength;
	int gold;
	int exp;
	String heroName;
	int level;
	int nextLevelExp;
	/**
	 * Percentage taken off contact damage in takeHit.
	 */
	int defense;
	int hp;
	int maxHp;
	/**
	 * Kept equal to maxHp by resetStats and by each level-up.
	 */
	int maxHpBase;
	int mp;
	int maxMp;
	/**
	 * Copied from maxMp in resetStats and on level-up.
	 */
	int maxMpBase;
	/**
	 * Base value from setup plus the itemTable column 6 bonus of equipment[0]; each level-up
	 * raises it.
	 */
	int attack;
	/**
	 * Chooses what key 5 does in onKey: 9 queues mode 9, 10 (set by the star key at full MP)
	 * queues a normal attack, and any other value runs the melee combo.
	 */
	private int attackAction;
	/**
	 * While true, draw blinks Game.texts[46] above the player, timed by effectTimer.
	 */
	private boolean levelUpShown;
	private int effectTimer;
	/**
	 * Ten equipment slots with -1 meaning empty; slot 0 holds the item code that performAction,
	 * setup and act look up via Game.findItemIndex.
	 */
	byte[] equipment = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

	/**
	 * 20 rows × 6 columns; addItem writes columns 0 to 3 of the first row whose column 0 is -1.
	 */
	int[][] inventory = new int[20][6];
	byte[] flags = new byte[17];
	/**
	 * Shared across instances; act only sets key flag 2 when entry 0 is 1.
	 */
	static byte[] keyItems = new byte[3];
	/**
	 * Only entry 2 is read here, as an extra damage term for mode 11.
	 */
	private static byte[] costs = {15, 8, 20, 25, 35, 40, 20, 10, 25, 30, 40, 50, 5, 10, 10, 20, 15, 30};
	/**
	 * One entry per stage index: interactAt enters the stage while the entry is 0 and sets it to
	 * 1, and later visits warp instead.
	 */
	static byte[] chestOpened = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Maps a direction index to its partner (0↔1, 2↔3). It is used to turn the player around and
	 * to make a talking NPC face the player.
	 */
	private static byte[] directionMap = {1, 0, 3, 2};
	/**
	 * Stage index derived in interactAt from a negative destination.
	 */
	int targetIndex;
	/**
	 * Two rows of four values that initSlots copies into inventory rows 0 and 1.
	 */
	private static byte[][] startItems = {{0, 1, 3, 0}, {1, 2, 4, 1}};
	/**
	 * Base contact damage for takeHit: index 0 for enemy type 0, index 1 for types 2, 5, 6 and 7.
	 */
	private byte[] hitDamages = {50, 20};
	/**
	 * Together with animFrames and animSeq, passed to hitEffect.init when a level-up happens.
	 */
	private static byte[] animData = {
		0, 0, 35, 33, 35,
		0, 31, 28, 66,
		0, 22, 25, 88,
		0, 6, 6, 94,
		0, 20, 24, 114,
		0, 35, 35, -106,
		0, 36, 37};
	private static byte[][] animFrames = {
		{1, -18, -33},
		{2, -17, -32},
		{3, -11, -30},
		{4, -3, -20},
		{5, -11, -29},
		{6, -19, -35},
		{7, -18, -36}};
	private static byte[][] animSeq = {{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7}};

	static final String[] messages = {
		"\u5bfb\u627e\u6d77\u4f26",					// 0
		"\u9a71\u6563\u9ab7\u9ac5\u58eb\u5175",				// 1
		"\u524d\u5f80\u739b\u73d0\u4e3b\u57ce\u9001\u4fe1",		// 2
		"\u8fdb\u5165\u796d\u7940\u795e\u6bbf",				// 3
		"\u8bf7\u6559\u6267\u4e8b",					// 4
		"\u6bd2\u6db2\u7cbe\u534e",					// 5
		"\u9a71\u9b54\u4e4b\u6cb9",					// 6
		"\u9644\u9b54\u6c34\u6676",					// 7
		"\u524d\u5f80\u7687\u5bab",					// 8
		"\u9999\u69ad\u4e1b\u6797",					// 9
		"\u62a5\u544a\u56fd\u738b",					// 10
		"\u63a2\u7d22\u9999\u69ad\u5bab\u6bbf",			// 11
		"\u8bf7\u6559\u8428\u5229",					// 12
		"\u51dd\u8840\u739b\u7459",					// 13
		"\u6d88\u9664\u7ea2\u8272\u6c34\u6676",			// 14
		"\u5bfb\u627e\u4f20\u9001\u9635",				// 15
		"\u524d\u5f80\u6d77\u4f26\u5bb6",				// 16
		"\u8fdb\u5165\u98ce\u4e4b\u8c371\u573a\u666f",			// 17
		"\u6d88\u706d10\u4e2a\u9ab7\u9ac5\u58eb\u5175",			// 18
		"\u4e0e\u739b\u73d0\u57ce\u56fd\u738b\u5bf9\u8bdd",		// 19
		"\u8fdb\u5165\u796d\u7940\u795e\u6bbf\u6700\u540e\u4e00\u4e2a\u573a\u666f",// 20
		"\u4e0e\u6267\u4e8b\u5927\u4eba\u5bf9\u8bdd",			// 21
		"\u6536\u96c65\u4e2a\u6bd2\u6db2\u7cbe\u534e",			// 22
		"\u4e0e\u836f\u5242\u5e97\u7684\u8428\u5229\u5bf9\u8bdd",		// 23
		"\u8c03\u67e5\u9644\u9b54\u6c34\u6676",				// 24
		"\u4e0e\u7687\u5bab\u524d\u7684\u4f8d\u536b\u5bf9\u8bdd",		// 25
		"\u524d\u5f80\u9999\u69ad\u4e1b\u6797",				// 26
		"\u4e0e\u739b\u73d0\u56fd\u738b\u5bf9\u8bdd",			// 27
		"\u8fdb\u5165\u9999\u69ad\u5bab\u6bbf",				// 28
		"\u4e0e\u8428\u5229\u5bf9\u8bdd",				// 29
		"\u6536\u96c65\u4e2a\u51dd\u8840\u739b\u7459",			// 30
		"\u8c03\u67e5\u7ea2\u8272\u6c34\u6676",				// 31
		"\u8fdb\u5165\u6700\u540e\u4e00\u4e2a\u573a\u666f",			// 32
		"\u4e0e\u6d77\u4f26\u7684\u5988\u5988\u5bf9\u8bdd",		// 33
		"\u53bb\u57ce\u9547\u5916\u9762\u7684\u98ce\u4e4b\u8c37\u627e\u627e\u770b",	// 34
		"\u98ce\u4e4b\u8c37\u4e2d\u5f98\u5f8a\u5927\u91cf\u9ab7\u9ac5\u58eb\u5175",	// 35
		"\u7a7f\u8fc7\u98ce\u4e4b\u8c37\u5c31\u53ef\u4ee5\u5230\u8fbe\u739b\u73d0\u57ce\uff0c\u4f60\u53ef\u4ee5\u5728\u57ce\u5821\u7684\u738b\u5ea7\u4e0a\u627e\u5230\u56fd\u738b\u3002",// 36
		"\u53bb\u795e\u6bbf\u7684\u5c3d\u5934\u770b\u770b\u80fd\u627e\u5230\u4ec0\u4e48",	// 37
		"\u57ce\u4e2d\u7684\u4f20\u9001\u9635\u53ef\u4ee5\u8ba9\u4f60\u76f4\u63a5\u8fd4\u56de\u98ce\u6797\u5c0f\u9547",	// 38
		"\u739b\u73d0\u57ce\u7684\u8d44\u6599\u5e93\u91cc\u6709\u901a\u5f80\u5730\u4e0b\u76d1\u72f1\u7684\u5165\u53e3\uff0c\u76d1\u72f1\u91cc\u6709\u5f88\u591a\u5267\u6bd2\u8759\u8760\u3002",// 39
		"\u524d\u5f80\u836f\u5242\u5e97\u4e0e\u8428\u5229\u5bf9\u8bdd",		// 40
		"\u8c03\u67e5\u5730\u4e0b\u76d1\u72f1\u91cc\u7684\u9644\u9b54\u6c34\u6676",	// 41
		"\u7687\u5bab\u5c31\u5728\u57ce\u9547\u7684\u5317\u65b9",				// 42
		"\u9999\u69ad\u57ce\u4e1c\u8fb9\u7684\u51fa\u53e3\u901a\u5f80\u9999\u69ad\u4e1b\u6797",	// 43
		"\u9999\u69ad\u57ce\u7684\u4f20\u9001\u9635\u5728\u57ce\u9547\u7684\u897f\u5357\u89d2",	// 44
		"\u5c3d\u5feb\u524d\u5f80\u9999\u69ad\u5bab\u6bbf\uff01",			// 45
		"\u53ef\u4ee5\u5229\u7528\u4f20\u9001\u95e8\u8fd4\u56de\u98ce\u6797\u5c0f\u9547",		// 46
		"\u9999\u69ad\u5bab\u6bbf\u4e2d\u7684\u706b\u7130\u516c\u7235\u6301\u6709\u8fd9\u79cd\u7269\u54c1",	// 47
		"\u7ea2\u8272\u6c34\u6676\u5728\u9999\u69ad\u57ce\u5821\u7684\u6700\u540e\u4e00\u4e2a\u623f\u95f4\u91cc",// 48
		"\u8fd9\u91cc\u7684\u654c\u4eba\u5f88\u5f3a\uff0c\u5efa\u8bae\u591a\u5e26\u4e9b\u56de\u590d\u7269\u54c1\u3002",		// 49
		"\u6d77\u4f26\u5bb6\u5c31\u5728\u5170\u65af\u5bb6\u7684\u65c1\u8fb9",		// 50 海伦家就在岚斯家的旁边
		"\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355",				// 51
		"*\u952e\u4f7f\u7528\u9b54\u6cd5",						// 52
		"0\u952e\u5f39\u51fa\u5c0f\u5730\u56fe",					// 53
		"\u52a0\u6cb9\u554a\uff0c\u65b0\u6311\u6218\u7b49\u5f85\u7740\u4f60\u3002",	// 54
	};
	static final String[] heroTexts = {
			"\u6218\u58eb", // 0 - 战士
			"\u53cc\u624b\u5251", // 1 - 双手剑
			"\u708e\u9b54\u5203", // 2 - 炎魔刃
			"\u77f3\u4e2d\u5251", // 3 - 石中剑
			"\u661f\u5149\u65a9", // 4 - 星光斩
			"\u653b\u9632\u4e00\u4f53\u7684\u804c\u4e1a\uff0c\u5404\u9879\u80fd\u529b\u5341\u5206\u5e73\u8861,\u653b\u51fb\u901f\u5ea6\u66f4\u662f\u4e00\u6d41\u3002", // 5
			"\u6e38\u4fa0", // 6 - 游侠
			"\u77db", // 7 - 矛
			"\u6708\u795e\u67aa", // 8 - 月神枪
			"\u51b0\u971c\u523a", // 9 - 冰霜刺
			"\u7206\u88c2\u67aa", // 10 - 爆裂枪
			"\u62e5\u6709\u6700\u9ad8\u7684\u6740\u4f24\u529b\uff0c\u653b\u51fb\u8303\u56f4\u4e5f\u5f88\u5927\uff0c\u552f\u4e00\u7f3a\u70b9\u662f\u653b\u51fb\u901f\u5ea6\u7a0d\u6162\u3002", // 11
			"\u5c04\u624b", // 12 - 射手
			"\u5f13", // 13 - 弓
			"\u70c8\u706b\u7bad", // 14 - 烈火箭
			"\u591a\u91cd\u7bad", // 15 - 多重箭
			"\u5149\u4e4b\u7bad", // 16 - 光之箭
			"\u8d85\u8fdc\u7684\u653b\u51fb\u8303\u56f4\u53ef\u4ee5\u4ee4\u5927\u90e8\u5206\u654c\u4eba\u90fd\u65e0\u6cd5\u8fd1\u8eab\uff0c\u53ea\u662f\u653b\u51fb\u529b\u7a0d\u4f4e\u3002", // 17 - 超远攻击范围...
	};
	public static final short[] heroFrames = {
		0, 5, 24, 30, 49,
		3, 20, 32,
		24, 4, 25, 31,
		69, 0, 22, 35,
		121, 3, 31, 32,
		91, 4, 30, 31,
		152, 5, 25, 30,
		199, 3, 24, 32,
		177, 4, 22, 31
	};
	public static final short[] heroOffsets = {
		104, 123, 108, 122, 105, 123, 111, 122, 110, 123,
		60, 189, 65, 188, 67, 185, 63, 188, 70, 189,
		152, 189, 153, 188, 147, 189, 148, 188, 152, 190
	};

	/**
	 * Runs Actor's constructor with type 0, then prepares the inventory as described inside.
	 */
	public Player(Game2 world) {
		super(0, world);
		this.world = world;
		int row = 2;

		// Rows 0 and 1 are left for initSlots to fill from startItems. Rows 2 to 19 get -1 in
		// every column, and column 0 == -1 is what marks a row free for addItem.
		while(row < this.inventory.length) {
			int col = 0;

			while(true) {
				if(col >= this.inventory[row].length) {
					++row;
					break;
				}

				this.inventory[row][col] = -1;
				++col;
			}
		}

		// Runs after the -1 fill, so rows 0 and 1 end up holding the start items; their columns 4
		// and 5 keep Java's default 0.
		this.initSlots();
	}

	/**
	 * Copies each start row into the matching inventory row and leaves every other row untouched,
	 * so a later call restores only rows 0 and 1.
	 */
	final void initSlots() {
		for(int index = 0; index < startItems.length; ++index) {
			for(int col = 0; col < startItems[index].length; ++col) {
				this.inventory[index][col] = Player.startItems[index][col];
			}
		}

	}

	public final void setup(String name, int startX, int startY, int startDir, int startLevel, int startHp, int startDefense, int startAttack, int startMp, int startGold) {
		// Sprite data comes from actor type (byte)1, and the walk sequence is picked by
		// Game2.heroIndex.
		int type = Actor.typeOf((byte)1);
		this.setupSprite(startX, startY, startDir, Enemy.typeData[type], Game.actorParts[type], Game.heroSequences[Game2.heroIndex], Game.heroSheets[0]);
		this.heroName = name;
		this.level = startLevel;
		this.hp = startHp;
		this.defense = startDefense;
		this.mp = startMp;
		this.gold = startGold;
		this.attack = startAttack;
		// Expects resetStats to have set equipment[0] first; the attack bonus comes from that
		// entry's column 6.
		this.attack += Game.itemTable[Game.findItemIndex(this.equipment[0])][6];
		// Clears leftovers of a previous level-up or hit so the new game starts without an effect
		// or a hit timer running.
		this.hitEffect.setActive(false);
		this.hitTimer = 0;
		this.nextDir = (byte)startDir;
	}

	/**
	 * Puts experience, HP/MP caps and the starting weapon back to their new-game values.
	 */
	final void resetStats() {
		this.exp = 0;
		this.nextLevelExp = 100;
		this.maxHp = 500;
		this.maxHpBase = 500;
		this.maxMp = 50;
		this.maxMpBase = 50;
		// Starting weapon code is 40 + 4 × heroIndex, so hero 0 gets 40, hero 1 gets 44 and hero 2
		// gets 48.
		byte base = (byte)(20 + (Game2.heroIndex << 2));
		this.equipment[0] = (byte)(base + 20);
		this.resetAttackAction();
	}

	/**
	 * Hero 2 attacks through mode 9, which spawns a trap at frame tick 1; the other heroes use
	 * mode 5, the first melee combo step.
	 */
	final void resetAttackAction() {
		if(Game2.heroIndex == 2) {
			this.attackAction = 9;
		} else {
			this.attackAction = 5;
		}

	}

	/**
	 * Returns true only when a melee swing hits (hitEnemies == 1). act uses that to advance the
	 * three-step combo; a miss leaves phase unchanged.
	 */
	private boolean performAction() {
		// An equipment[0] entry whose itemTable column 1 is 3 switches attacks to mode 9. In mode
		// 10 with subState non-zero it also drains column 9 percent of maxMp, e.g. 50 × 20 / 100 =
		// 10.
		if(Game.itemTable[Game.findItemIndex(this.equipment[0])][1] - 1 == 2) {
			this.attackAction = 9;
			if(this.mode == 10 && Game2.subState != 0) {
				this.mp -= this.maxMp * Game.itemTable[Game.findItemIndex(this.equipment[0])][9] / 100;
			}
		} else {
			int areaX = 0;
			int areaY = 0;
			int areaW = 35;
			int areaH = 21;
			int facingIndex = this.dirIndex();
			switch(this.mode) {
			case 5:
			case 13:
			case 14:
				int[] area;
				// sideBox returns {x, y, w, h} for a box on the facing side; this box is the melee
				// hit area.
				areaX = (area = Actor.sideBox(facingIndex, this.posX, this.posY, 25, 27, false))[0];
				areaY = area[1];
				areaW = area[2];
				areaH = area[3];
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			default:
				break;
			case 10:
				break;
			case 11:
			case 12:
				// Modes 11 and 12 cover a 240×320 box starting 64 pixels left of and 65 above the
				// player.
				areaX = this.posX - 64;
				areaY = this.posY - 48 - 17;
				areaW = 240;
				areaH = 320;
			}

			switch(this.mode) {
			case 5:
			case 13:
			case 14:
				// A hit that returns 1 also regains 1 MP, never beyond maxMp.
				if(this.world.hitEnemies(areaX, areaY, areaW, areaH, this.attack, 0, 0, this.mode) == 1) {
					if(this.mp < this.maxMp) {
						++this.mp;
					}

					return true;
				}

				// On a miss, a zero-damage probe in front is tried, then one behind. Both reuse
				// the attack box's width and height; the sideBox sizes only place each probe's
				// origin. Only an enemy found behind, with none in front, turns the player around.
				int turnIndex = this.dirIndex();
				int[] frontArea = Actor.sideBox(facingIndex, this.posX, this.posY, 41, 35, false);
				if(this.world.hitEnemies(frontArea[0], frontArea[1], areaW, areaH, 0, 0, 0, 0) != 1) {
					int[] backArea = Actor.sideBox(turnIndex, this.posX, this.posY, 25, 35, true);
					// turn around when the target stands behind the player
					if(this.world.hitEnemies(backArea[0], backArea[1], areaW, areaH, 0, 0, 0, 0) == 1) {
						this.nextDir = Player.directionMap[facingIndex];
					}
				}
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			default:
				break;
			case 10:
				// Mode 10 is the star-key spell. Each cast costs itemTable column 9 percent of
				// maxMp, but only while subState is non-zero.
				if(Game2.subState != 0) {
					this.mp -= this.maxMp * Game.itemTable[Game.findItemIndex(this.equipment[0])][9] / 100;
				}
				break;
			case 11:
				// Example: attack 50 at level 3 deals 50 + 3 + 20 = 73.
				int damage = this.attack + this.level + Player.costs[2];
				this.world.hitEnemies(areaX, areaY, areaW, areaH, damage, 0, 0, 0);
				break;
			case 12:
				// Zero damage, so this call only tests the large box and hurts nothing.
				this.world.hitEnemies(areaX, areaY, areaW, areaH, 0, 0, 0, 0);
			}
		}

		return false;
	}

	/**
	 * Damage scales by (100 − defense)%, truncated: index 0 (50) with defense 10 gives 50 × 90 /
	 * 100 = 45.
	 */
	private void takeHit(int damageIndex) {
		this.takeDamage(this.hitDamages[damageIndex] * (100 - this.defense) / 100);
	}

	/**
	 * Entry point for the per-tick update; contact checks use the player's next position (posX +
	 * offX, posY + offY) in a 16×16 box.
	 */
	public final void act() {
		for(int index = 0; index < Game2.enemyPoolA.length; ++index) {
			if(Game2.enemyPoolA[index].type != -1 && Game2.enemyPoolA[index].intersects(this.posX + this.offX, this.posY + this.offY, 16, 16)) {

				// Each damaging type hurts only during one animation index, and takeHit runs on
				// every tick that contact and that index coincide.
				switch(Game2.enemyPoolA[index].type) {
				case 0:
					if(Game2.enemyPoolA[index].getAnimIndex() == 4) {
						this.takeHit(0);
					}
					break;
				case 1:
				case 3:
				case 4:
				default:
					break;
				case 2:
				case 6:
					if(Game2.enemyPoolA[index].getAnimIndex() == 0) {
						this.takeHit(1);
					}
					break;
				case 5:
				case 7:
					if(Game2.enemyPoolA[index].getAnimIndex() == 2) {
						this.takeHit(1);
					}
					break;
				// Type 8 carries the player by its dx, dy. When idle, or when standing on a switch
				// while walking, the player's own offset is added too.
				case 8:
					// carried along by a moving object
					switch(this.mode) {
					case 1:
						if(Game2.enemyPoolA[index].active2) {
							this.move(Game2.enemyPoolA[index].dx + this.offX, Game2.enemyPoolA[index].dy + this.offY, Game2.enemyPoolA[index].phase);
						}
						break;
					case 3:
						if(Game2.findSwitchTouch(this.posX + this.offX, this.posY + this.offY, 16, 16) >= 0) {
							if(Game2.enemyPoolA[index].active2) {
								this.move(Game2.enemyPoolA[index].dx + this.offX, Game2.enemyPoolA[index].dy + this.offY, Game2.enemyPoolA[index].phase);
							}
						} else if(Game2.enemyPoolA[index].active2) {
							this.move(Game2.enemyPoolA[index].dx, Game2.enemyPoolA[index].dy, Game2.enemyPoolA[index].phase);
						}
							break;
						}
				}
			}
		}

		switch(this.mode) {
		case 1:
		case 2:
		default:
			break;
		case 3:
		case 4:
			++this.walkTicks;
			// From the second walking tick on, with subState non-zero, the offset becomes an
			// 8-pixel step in the facing direction.
			if(this.walkTicks >= 2 && Game2.subState != 0) {
	            byte[] step = Game.stepOffset(this.facing, 8, true);
	            this.offX = step[0];
	            this.offY = step[1];
	        }

			int nextX = this.posX + this.offX;
			int nextY = this.posY + this.offY;
			int npc;
			int sprite;
			int chest;
			int item;
			// Walking into an NPC stops the player. A shop NPC opens state 7; any other NPC is
			// frozen facing the player while state 1 runs. The NPC is reset in both cases.
			if((npc = this.world.findNpc(nextX, nextY, 16, 16)) >= 0) {
				this.frameTick = 0;
				this.mode = 1;
				this.nextState = 1;
				byte talkDir = Player.directionMap[this.facing];
				// Clears direction keys 1 and 3 so a held key does not continue into the shop or
				// dialog.
				this.world.keyBuffer[1] = 0;
				this.world.keyBuffer[3] = 0;
				if(this.world.npcs[npc].shopId != -1) {
					Game.shopIndex = this.world.npcs[npc].shopId;
					this.world.applyState((byte)7);
				} else {
					this.world.npcs[npc].setFrozen(true, talkDir);
					this.world.paused = true;
					this.world.applyState((byte)1);
					// onTileAction runs only if the world is still paused after applyState(1).
					if(this.world.paused) {
						this.world.onTileAction(1, npc, this.world.npcs[npc].nextDir, -1);
					}
				}

				this.world.npcs[npc].reset();
			} else if(this.world.hitEnemies(nextX, nextY, 16, 16, 0, 0, 0, 0) <= 0) {
				// A movable object in the way is pushed with tryMove instead of the player moving.
				if((sprite = Game2.findItem(nextX, nextY, 16, 16, -1)) != -1) {
					Game2.enemyPoolB[sprite].tryMove(this.facing, 3);
				} else if((chest = Game2.findSpriteFrame(nextX, nextY, 16, 16)) >= 0) {
					this.setAction((byte)1);
					int chestId = Game2.spriteFrames[chest].frame;
					short[] entry;
					// Only frame entries with column 3 equal to 0 react. With column 4 at 0 the
					// destination is used at once; otherwise key flag column 10 gates it.
					if((entry = SpriteFrame.frames[chestId])[3] == 0) {
						if(entry[4] == 0) {
							this.interactAt(entry[5], entry[6], entry[7]);
						} else {
							if(this.world.keyFlags[entry[10]] == 0) {
								// Passing checkCondition sets the flag, and flag 2 only once
								// keyItems[0] is 1. Failing opens the dialog for that flag. Frames
								// 7, 100 and 47 go through interactAt, 120 to 122 queue state 10
								// with a destination, and the rest warp straight to a map.
								if(this.world.checkCondition(entry[4])) {
									if(entry[10] != 2 || Player.keyItems[0] == 1) {
										this.world.keyFlags[entry[10]] = 1;
									}

									if(chestId == 7 || chestId == 100 || chestId == 47) {
										this.interactAt(entry[5], entry[6], entry[7]);
									} else {
										switch(chestId) {
										case 120:
										case 121:
										case 122:
											Game2.destIndex = entry[5];
											Game2.destX = entry[6];
											Game2.destY = entry[7];
											this.world.applyState((byte)10);
											break;
										default:
											Game.mapId = entry[5];
											this.warpTo(entry[6], entry[7]);
											this.world.enterState((byte)2);
										}
									}
								} else {
									this.world.startDialog(entry[10]);
								}
							} else if(chestId == 7 || chestId == 100 || chestId == 47) {
								this.interactAt(entry[5], entry[6], entry[7]);
							} else {
								switch(chestId) {
								case 120:
								case 121:
								case 122:
									Game2.destIndex = entry[5];
									Game2.destX = entry[6];
									Game2.destY = entry[7];
									this.world.applyState((byte)10);
									break;
								default:
									Game.mapId = entry[5];
									this.warpTo(entry[6], entry[7]);
									this.world.enterState((byte)2);
								}
							}
						}
					}
				} else if(Game2.findGate(nextX, nextY, 16, 16) == -1 && Game2.findPortal(this.posX + this.offX, this.posY + this.offY, 16, 16) == -1) {
					// Pickups add gold (variant 0) or restore amount percent of MP (variant 1) or
					// HP (variant 2), capped at the maximum. Example: 30% of maxHp 600 adds 180.
					if((item = Game2.findEffect(nextX, nextY, 16, 16)) >= 0) {
						int goldShown = 0;
						int itemShown = -1;
						int kind = Game2.effectSprites[item].variant;
						int value = Game2.effectSprites[item].amount;
						switch(kind) {
						case 0:
							this.gold += value;
							break;
						case 1:
							this.mp += value * this.maxMp / 100;
							if(this.mp > this.maxMp) {
								this.mp = this.maxMp;
							}
							break;
						case 2:
							this.hp += value * this.maxHp / 100;
							if(this.hp > this.maxHp) {
								this.hp = this.maxHp;
							}
						}

						if(Game2.effectSprites[item].variant == 0) {
							goldShown = Game2.effectSprites[item].amount;
						} else {
							// Every non-gold variant also puts item variant − 1 into the
							// inventory, built from that itemTable row's columns 1, 2 and its
							// third-to-last column minus 1.
							itemShown = Game2.effectSprites[item].variant - 1;
							if(!this.addItem(itemShown, Game.itemTable[itemShown][1], Game.itemTable[itemShown][2], Game.itemTable[itemShown][Game.itemTable[itemShown].length - 3] - 1)) {
								// Shown as item code 8 when all 20 inventory rows are taken.
								itemShown = 8;
							}
						}

						this.world.spawnFloatingTextAt(goldShown, itemShown, 0, this.posX, this.posY, 0, true, 3);
						// The pickup is hidden and deactivated so it cannot be collected again.
						Game2.effectSprites[item].visible = false;
						Game2.effectSprites[item].active = false;
					} else if(!Game2.isSwitchOn(nextX, nextY, 16, 16) && this.world.isWalkable(nextX, nextY, 16, 16)) {
						this.move(this.offX, this.offY, this.facing);
					}
				}
			}
			break;
		case 5:
			boolean attacked = false;
			// attacked is local to this call, so phase advances to 1 only when the hit lands on a
			// tick where frameTick is both 4 and lastFrame().
			if(this.frameTick == 4) {
				attacked = this.performAction();
			}

			if(this.frameTick == this.lastFrame() && attacked) {
				this.phase = 1;
				this.comboHold = 7;
			}
			break;
		case 6:
			// Mode 6 leads to mode 7 once HP has fallen to 0 or below.
			if(this.hp <= 0) {
				this.mode = 7;
			}
			break;
		case 7:
			// Mode 7 starts scene 6 on every tick it lasts, and updateMovement is skipped while in
			// it.
			this.world.startScene((byte)6);
			break;
		case 9:
			if(this.frameTick == 1) {
				this.world.spawnTrap(2, this.facing);
			}
			break;
		case 10:
			// Frame 0 applies the MP cost; frames 0 to 5 each spawn the effect named by itemTable
			// column 12.
			if(this.frameTick == 0) {
				this.performAction();
			}

			if(this.frameTick < 6) {
				this.world.spawnEffects(Game.itemTable[Game.findItemIndex(this.equipment[0])][12], this.facing);
			}
			break;
		case 11:
		case 12:
			if(this.frameTick == 1) {
				this.performAction();
			}
			break;
		case 13:
			if(this.frameTick == 1) {
				this.performAction();
			}

			// Steps 13 and 14 advance the combo to phase 2 and then back to 0 on their last frame
			// whether or not they hit; comboHold becomes 7, 3 and then 0 along the way.
			if(this.frameTick == this.lastFrame()) {
				this.phase = 2;
				this.comboHold = 3;
			}
			break;
		case 14:
			if(this.frameTick == 1) {
				this.performAction();
			}

			if(this.frameTick == this.lastFrame()) {
				this.phase = 0;
				this.comboHold = 0;
			}
		}

		if(this.mode != 7) {
			super.updateMovement();
		}

	}

	public final void think() {
	}

	/**
	 * destination > 0 is a map id to warp to; otherwise −destination − 1 is a stage index, e.g. −3
	 * gives 2. Callers pass a positive map id or a value of −1 or lower.
	 */
	private void interactAt(int destination, int targetX, int targetY) {
		if(destination > 0) {
			Game.mapId = destination;
			this.warpTo(targetX, targetY);
			this.world.enterState((byte)2);
		} else {
			this.targetIndex = (byte)Math.abs(destination) - 1;
			// Only stage types whose column 9 is 1 react: the first visit enters the stage, and
			// later visits warp to the map in column 2.
			switch(Game2.stageTable[this.targetIndex][9]) {
			case 0:
			default:
				break;
			case 1:
				if(Player.chestOpened[this.targetIndex] == 0) {
					this.world.enterStage(this.targetIndex);
					Player.chestOpened[this.targetIndex] = 1;
				} else {
					Game.mapId = Game2.stageTable[this.targetIndex][2];
					this.warpTo(targetX, targetY);
					this.world.enterState((byte)2);
				}
			}

		}
	}

	/**
	 * Direction keys take either a negative code or a MIDP keypad code (50, 52, 54, 56 are keys 2,
	 * 4, 6, 8). They apply only while idle or walking and Actor.paused is false.
	 */
	public final void onKey(int heldKey, int key) {
		if((this.mode == 3 || this.mode == 1) && !Actor.paused) {
			switch(heldKey) {
			case -4:
			case 54:
				this.nextState = 3;
				this.nextDir = 3;
				break;
			case -3:
			case 52:
				this.nextState = 3;
				this.nextDir = 2;
				break;
			case -2:
			case 56:
				this.nextState = 3;
				this.nextDir = 1;
				break;
			case -1:
			case 50:
				this.nextState = 3;
				this.nextDir = 0;
				break;
			default:
				// Any other held key stops walking, but only in mode 3.
				if(this.mode != 1) {
					this.nextState = 2;
					this.frameTick = this.lastFrame();
					this.walkTicks = 0;
				}
			}
		}

		switch(key) {
		// Key * (42) works only with full MP; it queues mode 10 and sets Actor.paused, which
		// blocks movement keys and key 5 in the cases that test it.
		case 42:
			if(this.mp == this.maxMp) {
				this.attackAction = 10;
				this.nextState = 10;
				Actor.paused = true;
			}
			break;
		case 48:
			// Key 0 (48) toggles world.dirty.
			this.world.dirty = !this.world.dirty;
			break;
		case 53:
			// Key 5 (53). With attackAction 9, queueAttack runs after nextState 9 is set, so a
			// hero other than 2 ends up in mode 5 with attackAction 5.
			switch(this.attackAction) {
			case 9:
				this.nextState = 9;
				this.queueAttack();
				break;
			case 10:
				if(!Actor.paused) {
					this.queueAttack();
				}
				break;
			default:
				if(!Actor.paused) {
					// The combo cycles through modes 5, 13 and 14 as phase moves 0, 1, 2 and back
					// to 0.
					switch(this.phase) {
					case 0:
						this.nextState = 5;
						break;
					case 1:
						this.nextState = 13;
						break;
					case 2:
						this.nextState = 14;
					}
				}
			}
		default:
		}

	}

	/**
	 * Like resetAttackAction, but it also queues the matching mode as nextState.
	 */
	private void queueAttack() {
		if(Game2.heroIndex == 2) {
			this.attackAction = 9;
			this.nextState = 9;
		} else {
			this.attackAction = 5;
			this.nextState = 5;
		}

	}

	/**
	 * Cancels any cutscene and warps to map stageTable[0][0] at the position in columns 6 and 7 of
	 * that row, idle and facing direction 1.
	 */
	final void restart() {
		this.world.cancelCutscene();
		this.targetIndex = 0;
		this.mode = 1;
		this.nextDir = 1;
		Game.mapId = Game2.stageTable[0][0];
		this.warpTo(Game2.stageTable[0][6], Game2.stageTable[0][7]);
		this.world.enterState((byte)2);
	}

	/**
	 * Paints the actor, then the level-up text.
	 */
	final void draw(Graphics graphics) {
		super.paint(graphics);
		if(this.levelUpShown) {
			graphics.setColor(65535);
			// Text is drawn on frames 0, 4, … 28 of the first 30, eight blinks in all. The clip is
			// widened to the full screen first so an earlier clip cannot cut the text; anchor 20
			// is TOP|LEFT.
			if(this.effectTimer >= 0 && this.effectTimer < 30) {
				if(this.effectTimer % 4 == 0) {
					graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					graphics.drawString(Game.texts[46], Game.toScreenX(this.posX - 2), Game.toScreenY(this.posY - 35), 20);
				}
			} else if(this.effectTimer >= 30) {
				this.levelUpShown = false;
				this.effectTimer = 0;
			}

			++this.effectTimer;
		}

	}

	final void addGold(int amount) {
		this.gold += amount;
	}

	final void spendGold(int amount) {
		this.gold -= amount;
	}

	/**
	 * Adds experience and levels up once the threshold is reached.
	 */
	public final void gainExp(int amount) {
		this.exp += amount;

		// exp is reset to 0 inside the loop, so a single call raises at most one level and any
		// surplus experience is discarded.
		while(this.exp >= this.nextLevelExp) {
			++this.level;
			this.levelUpShown = true;
			this.hitEffect.setActive(true);
			this.mode = 1;
			this.hitEffect.init(this.posX + 8, this.posY + 16, 17, 17, animData, animFrames, animSeq[0], Game.effectImages[1], 1);
			// Gains use the new level: reaching level 3 adds 160 + random(2, 6) HP, 6 + random(3,
			// 5) attack and 3 + random(1, 2) defense. maxMp itself is not raised.
			this.maxHp += 100 + this.level * 20 + Game.random(2, 6);
			this.maxHpBase = this.maxHp;
			this.attack += (this.level << 1) + Game.random(3, 5);
			this.defense += this.level + Game.random(1, 2);
			this.hp = this.maxHp;
			this.maxMpBase = this.maxMp;
			this.mp = this.maxMp;
			this.exp = 0;
			// Example: at level 3 the next threshold is 30 × (9 + 15) − 80 = 640.
			this.nextLevelExp = 30 * (this.level * this.level + 5 * this.level) - 80;
		}

	}

	/**
	 * Restores a percentage of maxHp, capped at the maximum; 25% of 500 adds 125.
	 */
	final void heal(int percent) {
		this.hp += percent * this.maxHp / 100;
		if(this.hp > this.maxHp) {
			this.hp = this.maxHp;
		}

	}

	/**
	 * Same rule for MP: percent of maxMp, capped at maxMp.
	 */
	final void restoreMp(int percent) {
		this.mp += percent * this.maxMp / 100;
		if(this.mp > this.maxMp) {
			this.mp = this.maxMp;
		}

	}

	/**
	 * Returns false when the row is already free; only the four columns addItem writes are
	 * reset.
	 */
	public final boolean removeItem(int index) {
		if(this.inventory[index][0] != -1) {
			for(int col = 0; col < 4; ++col) {
				this.inventory[index][col] = -1;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when all 20 rows are taken. The same item is never stacked; it takes a new row
	 * each time.
	 */
	final boolean addItem(int item, int kind, int icon, int text) {
		for(int index = 0; index < this.inventory.length; ++index) {
			if(this.inventory[index][0] == -1) {
				this.inventory[index][0] = item;
				this.inventory[index][1] = kind;
				this.inventory[index][2] = icon;
				this.inventory[index][3] = text;
				return true;
			}
		}

		return false;
	}

	public final void takeDamage(int amount) {
		// Damage is ignored while Game2.subState is 0. The popup shows the raw amount.
		if(Game2.subState != 0) {
			this.hp -= amount;
			if(this.hp <= 0) {
				this.hp = 0;
				// Reaching 0 goes straight to mode 7, skipping mode 6.
				this.mode = 7;
			}

			this.hitTimer = 0;
			this.world.spawnFloatingTextAt(0, 0, amount, this.posX, this.posY, 0, true, 2);
		}
	}

	/** Combo step 0..2 that the next attack key continues. */
	int phase;
	int comboHold;
	int canMove;
	/** Tileset of the current stage; saved with the game. */
	int tileset;
	int usedItem;
	/**
	 * Set back to 0 by setup and by every damage taken.
	 */
	int hitTimer;
}

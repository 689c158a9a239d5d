/*
 * Enemy actors: init copies a row of short values into stats and sets id, hit points, reward,
 * damage, AI mode and attack type. respawn places the sprite at a fixed or randomly searched tile,
 * and think picks nextDir and nextState from the Manhattan distance to the player. act then runs
 * the current mode: walking, melee or trap attacks, knockback, or the death payout. takeDamage
 * moves the enemy into hurt mode 6, knockback mode 15 or death mode 7. draw paints the sprite, its
 * hit effects and a health bar while hurt.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;

/**
 * 敌人
 */
public final class Enemy extends Actor {

	/**
	 * Set from values[0]; above 100 it indexes Player.keyItems at enemyId - 101, and act resets it
	 * to 0 after a death.
	 */
	int enemyId;
	private int maxHitPoints;
	int hitPoints;
	private int attackDamage;
	private int expReward;
	/**
	 * Selects the branch of think that decides nextDir and nextState.
	 */
	int aiMode;
	/**
	 * 0 means a melee hit box in act; any positive value is passed to spawnTrapAt, and 4 fires
	 * along volleyDirs in turn.
	 */
	private int attackType;
	/**
	 * Position in volleyDirs for the next type 4 shot, kept between 0 and 7.
	 */
	private int volleyIndex = 0;
	/** 击败的敌人数量 */
	static int killCount;
	/** 攻击方式4轮流使用的方向顺序 */
	private static byte[] volleyDirs = {1, 4, 3, 6, 0, 7, 2, 5};
	private boolean walks;
	/**
	 * AI mode 2 attacks only when this reaches 0, then resets it to 3, so it attacks on every
	 * third close call to think.
	 */
	private byte attackCountdown = 3;
	/**
	 * Second effect, set only for hit kind 2 and drawn before the sprite.
	 */
	private FloatingText effect = new FloatingText();
	/**
	 * Copy of the init row; respawn reads indexes 2 to 6 from it, and the death drop picks from
	 * index 12 onward.
	 */
	private short[] stats;
	/** 受击动画 */
	private static byte[] hitFrames = {
	0, 0, 14, 16, 
	14, 0, 14, 16, 
	28, 0, 14, 16, 
	42, 0, 14, 16 };
	/** 方向帧 */
	private static byte[][] dirFrames = new byte[][]{{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}};
	/** 帧延迟 */
	private static byte[][] frameDelays = new byte[][]{{1, 1, 2, 2, 3, 3, 4, 4}};
	/**
	 * The idle, attack, move, death and hurt tables below are fed to hitEffect.init by takeDamage,
	 * one pair per hit kind.
	 */
	private static byte[][] idleFrames = new byte[][]{{16, 0, 0, 0}};
	private static byte[][] idleDelays = new byte[][]{{1, 1, 1, 1}};
	private static byte[][] attackFrames = new byte[][]{{46, -2, -13, 0}, {47, -2, -13, 0}, {48, -2, -13, 0}};
	private static byte[][] attackDelays = new byte[][]{{1, 1, 1, 2, 2, 2, 3, 3, 3}};
	private static byte[][] moveFrames = new byte[][]{{49, 2, -35, 50, 0, -20}, {51, 2, -20, 0}, {52, 2, -20, 0}};
	private static byte[][] moveDelays = new byte[][]{{1, 1, 1, 2, 2, 2, 3, 3, 3}};
	private static byte[][] deathFrames = new byte[][]{{53, 0, -17, 54, 0, 0}};
	private static byte[][] deathDelays = new byte[][]{{1, 1, 1}};
	/** 受击动画 */
	private static byte[][] hurtFrames = new byte[][]{{1, -12, -94}, {2, -16, -94}, {3, -18, -62}};
	private static byte[][] hurtDelays = new byte[][]{{1, 2, 3}};
	/** 受击偏移 */
	private static byte[] hurtClips = {
	0, 1, 27, 93, 
	27, 0, 33, 93, 
	60, 33, 33, 61 };


	/** 敌人 */
	public static final byte[][] typeData = {
		{
			1, 0, 20, 32, 21, 0, 21, 31, 42, 0, 29, 31, 71, 0, 27, 31, 
			98, 0, 25, 31, 1, 32, 20, 31, 21, 31, 25, 34, 46, 31, 21, 22, 
			67, 31, 22, 18, 90, 31, 28, 43, 117, 33, 12, 15, 46, 53, 21, 19, 
			67, 49, 22, 16, 117, 48, 13, 14, 117, 62, 12, 12, 1, 63, 19, 26, 
			20, 65, 23, 20, 43, 72, 23, 10, 67, 65, 22, 20, 66, 85, 20, 11, 
			89, 74, 20, 21, 109, 74, 19, 21, 0, 89, 21, 22, 21, 85, 18, 21, 
			40, 93, 20, 26, 60, 96, 19, 30, 79, 96, 18, 28, 97, 95, 16, 21, 
			113, 95, 15, 10, 0, 111, 21, 23, 21, 106, 19, 16, 21, 122, 15, 11, 
			40, 119, 16, 24, 56, 126, 19, 20, 79, 124, 19, 19, 98, 116, 19, 20, 
			117, 105, 11, 18, 117, 123, 15, 13, 0, -121, 19, 21, 19, -121, 17, 21, 
			36, -112, 20, 15, 56, -109, 21, 12, 77, -112, 19, 11, 98, -119, 16, 25, 
			114, -119, 16, 21, 0, -100, 15, 8, 15, -100, 15, 11, 77, -101, 16, 11, 
			43, 82, 23, 11, 0, -89, 28, 35, 30, -89, 28, 33, 62, -89, 28, 30, 
			93, -94, 28, 33, 122, -98, 6, 14, 123, 0, 7, 26, -125, 0, 7, 34, 
			-118, 0, 13, 23, -118, 23, 15, 10, -125, 34, 11, 12, -114, 34, 16, 10, 
			-125, 46, 7, 9, -118, 46, 15, 8, -125, 56, 7, 16, -118, 54, 18, 27, 
			-124, 72, 6, 12, -127, 84, 19, 27, -124, 111, 19, 29, -125, -114, 24, 13, 
			-127, -92, 29, 19, 121, -73, 32, 19, 33, -97, 43, 7
		},
		{
			0, 0, 15, 14, 
			15, 0, 16, 15, 
			31, 0, 16, 15, 
			47, 0, 21, 20, 
			68, 0, 17, 20, 
			0, 14, 15, 21, 
			15, 15, 15, 20, 
			30, 15, 16, 19, 
			45, 20, 15, 19, 
			61, 20, 17, 21, 
			78, 20, 14, 20, 
			0, 35, 16, 17, 
			16, 35, 16, 14, 
			33, 34, 14, 18
		},
		{
			0, 0, 18, 17, 
			18, 0, 16, 15, 
			34, 0, 16, 14, 
			50, 0, 16, 19, 
			66, 0, 16, 19, 
			82, 0, 18, 20, 
			0, 17, 16, 19, 
			16, 17, 15, 19, 
			31, 15, 17, 18, 
			48, 19, 16, 20, 
			64, 19, 18, 20
		},
		{
			0, 0, 15, 14, 
			15, 0, 16, 14, 
			31, 0, 16, 14, 
			47, 0, 15, 11, 
			62, 0, 13, 11, 
			75, 0, 16, 12, 
			0, 14, 12, 11, 
			10, 14, 16, 11, 
			28, 14, 15, 11, 
			43, 14, 15, 11, 
			58, 10, 15, 11
		},
		{
			0, 0, 16, 18, 
			16, 0, 16, 18, 
			32, 0, 16, 20, 
			48, 0, 16, 17, 
			64, 0, 13, 17, 
			77, 0, 16, 16, 
			93, 0, 14, 18, 
			0, 18, 21, 18, 
			21, 20, 20, 17, 
			41, 20, 21, 14, 
			62, 17, 20, 15
		},
		{
			0, 0, 16, 17, 
			16, 0, 16, 16, 
			32, 0, 16, 21, 
			48, 0, 16, 15, 
			64, 0, 14, 14, 
			78, 0, 17, 15, 
			95, 0, 15, 14, 
			110, 0, 17, 16, 
			127, 0, 16, 17, 
			-112, 0, 16, 16, 
			-96, 0, 18, 18
		},
		{
			0, 0, 15, 37, 
			15, 0, 25, 37, 
			40, 0, 17, 37
		},
		new byte[0],
		{
			0, 0, 16, 25, 
			16, 5, 16, 20, 
			32, 0, 13, 25, 
			45, 5, 16, 20, 
			61, 0, 26, 23, 
			87, 0, 18, 28, 
			0, 25, 16, 26, 
			16, 25, 16, 24, 
			32, 25, 16, 21, 
			61, 23, 12, 27, 
			73, 27, 28, 20
		},
		{
			0, 0, 11, 11, 
			11, 0, 11, 11, 
			22, 0, 12, 11, 
			34, 0, 11, 10, 
			45, 0, 13, 11, 
			58, 0, 10, 12, 
			68, 0, 12, 9, 
			80, 0, 11, 9, 
			91, 0, 11, 12, 
			0, 11, 21, 16, 
			21, 11, 22, 17, 
			43, 12, 31, 15, 
			74, 12, 13, 17, 
			87, 12, 22, 18, 
			0, 28, 15, 18, 
			15, 28, 17, 22, 
			32, 28, 21, 20, 
			53, 28, 21, 21, 
			74, 30, 23, 19, 
			0, 46, 15, 19, 
			15, 50, 21, 21, 
			36, 49, 19, 20, 
			55, 49, 17, 18, 
			72, 49, 20, 31, 
			92, 49, 20, 37, 
			0, 65, 15, 19, 
			39, 69, 16, 18, 
			55, 67, 17, 20
		},
		{
			0, 0, 27, 31, 
			27, 0, 23, 32, 
			50, 0, 29, 32, 
			79, 0, 29, 31, 
			0, 32, 27, 18, 
			28, 32, 29, 17, 
			57, 32, 29, 17, 
			86, 31, 25, 19, 
			0, 50, 24, 16, 
			24, 50, 27, 22, 
			51, 50, 27, 31, 
			78, 50, 32, 24, 
			0, 66, 21, 17, 
			26, 72, 20, 23, 
			29, 112, 28, 19, 
			57, 112, 20, 15, 
			94, 74, 18, 14, 
			0, 96, 29, 21, 
			29, 95, 22, 14, 
			51, 91, 32, 21, 
			83, 90, 30, 19
		},
		{
			0, 0, 26, 12, 
			26, 0, 22, 14, 
			48, 0, 19, 12, 
			67, 0, 22, 8, 
			89, 0, 21, 14, 
			0, 12, 26, 13, 
			26, 14, 24, 9, 
			54, 14, 24, 17, 
			78, 14, 32, 20, 
			0, 25, 26, 35, 
			26, 25, 25, 32, 
			51, 34, 32, 27, 
			83, 34, 30, 31, 
			0, 61, 32, 35, 
			32, 61, 34, 35, 
			66, 65, 32, 27
		},
		{
			4, 0, 14, 33, 
			18, 0, 14, 33, 
			31, 1, 19, 35, 
			50, 0, 18, 39, 
			68, 0, 19, 39, 
			87, 0, 27, 39, 
			114, 0, 27, 39, 
			-114, 1, 27, 38, 
			-87, 0, 27, 39, 
			0, 34, 18, 5, 
			18, 34, 14, 5
		},
		{
			0, 2, 21, 29, 
			21, 1, 20, 30, 
			41, 0, 31, 31, 
			72, 0, 19, 22, 
			0, 31, 18, 5, 
			18, 31, 14, 5, 
			73, 22, 16, 16
		},
		{
			0, 0, 22, 36, 
			22, 0, 22, 36, 
			44, 0, 22, 36, 
			66, 0, 22, 36, 
			88, 0, 22, 36
		},
		{
			0, 0, 22, 39
		},
		{
			0, 0, 23, 25, 
			0, 26, 23, 25, 
			23, 0, 23, 31, 
			46, 0, 23, 29, 
			69, 0, 23, 29, 
			46, 29, 23, 25, 
			69, 29, 23, 25, 
			23, 31, 23, 21
		}
	};

	/**
	 * Passes 2 to the Actor constructor and keeps the Game2 reference in its own field.
	 */
	public Enemy(Game2 game) {
		super(2, game);
		this.game = game;
	}

	/**
	 * Maps stats[3] to one of the seven shared frame sets; any other index returns null, and
	 * respawn then skips setupSprite.
	 */
	private static byte[][][] framesFor(int index) {
		switch(index){
			case 0: return Game.frameSet0;
			case 1: return Game.frameSet1;
			case 2: return Game.frameSet2;
			case 3: return Game.frameSet3;
			case 4: return Game.frameSet4;
			case 5: return Game.frameSet5;
			case 6: return Game.frameSet6;
			default: return null;
		}
	}

	/**
	 * values.length must be at least 16, because indexes 0 to 15 are read when the enemy is set
	 * up.
	 */
	final void init(short[] values) {
		int i;
		stats = new short[values.length];
		for(i = 0; i < values.length; i++) {
			stats[i] = values[i];
		}

		// Ids under 100 always load; ids over 100 load only while their key item is not 1. An id
		// of exactly 100 fails both tests, so only stats is filled and the other fields keep their
		// values.
		if(values[0] < 100 || values[0] > 100 && Player.keyItems[values[0] - 101] != 1) {
			enemyId = values[0];
			mode = 1;
			expReward = values[8];
			attackDamage = values[9];
			hitPoints = maxHitPoints = values[7];
			aiMode = values[1];
			attackType = values[10];
			// The pattern from values[15] is applied only while Game2.subState is 0.
			if(Game2.subState == 0) {
				pattern = (byte)values[15];
			}

			// Category comes from the id: over 100 gives 3, under 63 gives 2, 72 to 74 gives 4,
			// and the rest give 5. For example, id 73 gives 4 and id 65 gives 5.
			if(enemyId > 100) {
				category = 3;
			} else if(enemyId < 63) {
				category = 2;
			} else if(enemyId >= 72 && enemyId <= 74) {
				category = 4;
			} else {
				category = 5;
			}

			// values[11] of 0 sets walks, which act requires before state 3 moves the enemy.
			if(values[11] == 0) {
				walks = true;
			} else {
				walks = false;
			}
		}
	}

	/**
	 * 重新生成敌人
	 */
	public final void respawn() {
		// Uses the same key-item test as init, so a boss whose item is already 1 is never placed
		// again.
		if(enemyId < 100 || enemyId > 100 && Player.keyItems[enemyId - 101] != 1) {
			Game.loadImage(3, stats[2]);

			int spawnX;
			int spawnY;
			int spawnDir;

			// All three of stats[4..6] set to -1 means a random spawn; otherwise stats[5] and
			// stats[6] are the position and stats[4] the direction.
			if(stats[4] == -1 && stats[5] == -1 && stats[6] == -1) {
				int[] pos = new int[3];
				int[] result = new int[2];

				// Starting at -3 makes the loop run at least once; a candidate sets -2 and keeps
				// it only if every check passes, and any failure writes 0, which repeats the loop.
				result[0] = -3;
				result[1] = -3;

				// 随机寻找一个对齐到格子且无阻挡的位置
				while(result[0] != -2 && result[1] != -2) {
					// Candidates range over the map in pixels (tiles × 16) and are kept only when
					// both coordinates fall on a tile edge.
					pos[0] = Game.random(Game.tileMap[0].length << 4);
					pos[1] = Game.random(Game.tileMap.length << 4);
					pos[2] = Game.random(3);

					if(pos[0] % 16 == 0 && pos[1] % 16 == 0) {
						result[0] = -2;
						result[1] = -2;

						int[] spot = pos;
						if(game.hitEnemies(spot[0], spot[1], 35, 40, 0, 0, 0, 0) == -1) {
							if(game.isWalkable(spot[0], spot[1], 35, 40)) {
								if(Game2.findObject(spot[0], spot[1], 35, 40) == -1) {
									if(Game2.findGate(spot[0], spot[1], 35, 40) == -1) {
										if(Game2.findItem(spot[0], spot[1], 35, 40, -1) == -1) {
											if(Game2.findBlock(spot[0], spot[1], 35, 40) == -1) {
												// The spot must also fail isClearOfPlayer, so a spot
												// that would count as clear in canMoveTo is rejected
												// here.
												if(!game.isClearOfPlayer(spot[0], spot[1], 35, 40)) {
													result[0] = 0;
													result[1] = 0;
												}
											} else {
												result[0] = 0;
												result[1] = 0;
											}
										} else {
											result[0] = 0;
											result[1] = 0;
										}
									} else {
										result[0] = 0;
										result[1] = 0;
									}
								} else {
									result[0] = 0;
									result[1] = 0;
								}
							} else {
								result[0] = 0;
								result[1] = 0;
							}
						} else {
							result[0] = 0;
							result[1] = 0;
						}
					}
				}

				spawnX = pos[0];
				spawnY = pos[1];
				spawnDir = pos[2];
				nextDir = (byte)spawnDir;
			} else {
				spawnX = stats[5];
				spawnY = stats[6];
				nextDir = (byte)stats[4];
				spawnDir = stats[4];
			}

			if(framesFor(stats[3]) != null) {
				// The clip table typeData[stats[2]], parts and sheet are all chosen by stats[2],
				// and the frame set by stats[3].
				setupSprite(spawnX, spawnY, spawnDir, typeData[stats[2]], Game.actorParts[stats[2]], framesFor(stats[3]), Game.enemySheets[stats[2]]);
				hitEffect.setActive(false);
			}
		}
	}

	/**
	 * Skips all decisions while Game2.subState is 3. Distances are Manhattan, and tiles are taken
	 * at each actor's position plus 8. Direction codes are 0 for smaller y, 1 for larger y, 2 for
	 * smaller x and 3 for larger x, seen from the enemy toward the player.
	 */
	public final void think() {
		if(Game2.subState == 3) {
			return;
		}

		int targetX = game.player.posX;
		int targetY = game.player.posY;
		int absX = Math.abs(targetX - posX);
		int absY = Math.abs(targetY - posY);
		int dist = absX + absY;
		int tileX = Game.toTileX(game.player.posX + 8);
		int tileY = Game.toTileY(game.player.posY + 8);
		int myTileX = Game.toTileX(posX + 8);
		int myTileY = Game.toTileY(posY + 8);

		switch(aiMode) {
			case 0:
				// Close and nearly aligned means face along the larger axis and attack at once. A
				// tie of absX and absY faces vertically here but horizontally in the branch below.
				if(dist <= 40 && (absY <= 15 || absX <= 15)) {
					nextDir = absY < absX ? (posX > targetX ? (byte)2 : (byte)3) : (posY > targetY ? (byte)0 : (byte)1);
					nextState = 5;
				} else {
					nextState = 3;
					byte dir;
					// Example: absX 30 and absY 20 give dist 50; neither axis is within 15, so
					// control lands here, faces horizontally, and attacks because 50 is at most
					// 50.
					if(dist < 60) {
						dir = absY > absX ? (posY > targetY ? (byte)0 : (byte)1) : (posX > targetX ? (byte)2 : (byte)3);
						nextDir = dir;
						if(dist <= 50) {
							nextState = 5;
						} else {
							nextState = 3;
						}
					} else {
						wander();
					}
				}
				break;
			case 1:
				if(dist <= 45 && (absY <= 15 || absX <= 15)) {
					nextDir = absY < absX ? (posX > targetX ? (byte)2 : (byte)3) : (posY > targetY ? (byte)0 : (byte)1);
					nextState = 5;
				} else {
					nextState = 3;
					byte dir;
					if(dist >= 70) {
						wander();
						return;
					}

					dir = absY > absX ? (posY > targetY ? (byte)0 : (byte)1) : (posX > targetX ? (byte)2 : (byte)3);
					nextDir = dir;

					if(dist <= 55) {
						nextState = 5;
					} else {
						nextState = 3;
					}
				}
				break;
			case 2:
				// Within 85 and under 40 on one axis, the enemy keeps facing the player and
				// attacks only when attackCountdown runs out.
				if(dist <= 85 && (absY < 40 || absX < 40)) {
					byte dir = absY > absX ? (posY > targetY ? (byte)0 : (byte)1) : (posX > targetX ? (byte)2 : (byte)3);
					nextDir = dir;

					--attackCountdown;
					if(attackCountdown == 0) {
						nextState = 5;
						attackCountdown = 3;
					}
				} else {
					wander();
				}
				break;
			case 3:
				// Reacts only while hurt (mode 6), facing against the player's facing, for example
				// player facing 0 gives 1, and then attacks.
				if(mode == 6) {
					switch(game.player.facing) {
						case 0:
							nextDir = 1;
							break;
						case 1:
							nextDir = 0;
							break;
						case 2:
							nextDir = 3;
							break;
						case 3:
							nextDir = 2;
					}

					nextState = 5;
				} else {
					wander();
				}
				break;
			case 4:
				// Uses the reversed codes, 1 for a target with smaller y and 3 for smaller x.
				// Within 50 it first closes the x gap to 3 pixels or less before it picks a
				// vertical direction.
				if(dist > 162) {
					wander();
				} else {
					nextState = 3;

					if(dist > 50) {
						if(absY > absX) {
							if(posY > targetY) {
								nextDir = 1;
							} else {
								nextDir = 0;
							}
						} else if(posX > targetX) {
							nextDir = 3;
						} else {
							nextDir = 2;
						}
					} else if(absX > 3) {
						if(posX > targetX) {
							nextDir = 3;
						} else {
							nextDir = 2;
						}
					} else if(posY > targetY) {
						nextDir = 1;
					} else {
						nextDir = 0;
					}
				}
				break;
			case 5:
				if(dist <= 40 && (absY <= 15 || absX <= 15)) {
					// Faces by tile diagonal through directionTo and forces melee by setting
					// attackType to 0.
					nextDir = directionTo(tileX, tileY, myTileX, myTileY);
					attackType = 0;
					nextState = 5;
				} else {
					nextState = 3;

					nextDir = directionTo(tileX, tileY, myTileX, myTileY);

					// Between 60 and 80 it rerolls attackType with Game.random(0, 2), and attacks
					// only when the roll gives 1.
					if(dist > 60 && dist <= 80 && (absY < 40 || absX < 40)) {
						attackType = Game.random(0, 2);
						if(attackType == 1) {
							nextState = 5;
						} else {
							nextState = 3;
						}
					} else {
						wander();
					}
				}
				break;
			case 6:
				// At half hit points or fewer, nothing is set, so nextDir and nextState keep their
				// last values.
				if(hitPoints > maxHitPoints / 2) {
					if(dist <= 35 && (absY <= 15 || absX <= 15)) {
						nextDir = absY > absX ? (posY > targetY ? (byte)0 : (byte)1) : (posX > targetX ? (byte)2 : (byte)3);
						attackType = 0;
						nextState = 5;
					} else {
						nextState = 3;

						if(dist <= 65) {
							byte dir = absY > absX ? (posY > targetY ? (byte)0 : (byte)1) : (posX > targetX ? (byte)2 : (byte)3);
							nextDir = dir;
							if(dist <= 35) {
								nextState = 5;
							} else {
								nextState = 3;
							}
						} else {
							wander();
						}
					}
				}
				break;
			case 7:
				// Only turns toward a close player; nextState is left unchanged in this branch.
				if(dist <= 35 && (absY <= 10 || absX <= 10)) {
					nextDir = absY > absX ? (posY > targetY ? (byte)0 : (byte)1) : (posX > targetX ? (byte)2 : (byte)3);
				} else {
					nextState = 3;

					if(dist <= 65) {
						byte dir = absY > absX ? (posY > targetY ? (byte)0 : (byte)1) : (posX > targetX ? (byte)2 : (byte)3);
						nextDir = dir;
						if(dist <= 35) {
							return;
						}
					} else {
						wander();
					}
				}
				break;
			case 8:
				// Attacks on every call, whatever the distance.
				nextState = 5;
				break;
		}
	}

	/**
	 * 根据坐标计算方向
	 */
	private static byte directionTo(int ax, int ay, int bx, int by) {
		// Compares tile positions by quadrant. When the two tiles share a row or column, no test
		// matches and 0 is returned.
		if(ax > bx && ay < by) {
			return 0;
		} else if(ax > bx && ay > by) {
			return 1;
		} else if(ax < bx && ay < by) {
			return 3;
		} else if(ax < bx && ay > by) {
			return 2;
		}
		return 0;
	}

	/**
	 * Runs Actor.updateMovement first and then handles the current mode; modes 1 and 6 do nothing
	 * here.
	 */
	final void act() {
		super.updateMovement();
		switch(mode) {
			case 1:
			case 6:
				break;
			case 3:
				// Only a walking enemy moves in state 3, and only if canMoveTo allows it or
				// mode is 0. Otherwise the action reverts to 1.
				if(walks) {
					if(canMoveTo() || Game2.subState == 0) {
						move(offX, offY, facing);
					} else {
						setAction((byte)1);
					}
				} else {
					setAction((byte)1);
				}
				break;
			case 5:
			case 9:
			case 12:
				// Each attack resolves once, on the tick where frameTick is 0.
				if(frameTick == 0) {
					if(attackType > 0) {
						if(attackType == 4) {
							game.spawnTrapAt(attackType, volleyDirs[volleyIndex], posX + 3, posY, 1);
							// Post-increment: after using index 7 the test sees 7 > 6, so the
							// index goes back to 0 and all eight directions are used in turn.
							if(volleyIndex++ > 6) {
								volleyIndex = 0;
							}
						} else {
							game.spawnTrapAt(attackType, facing, posX + 3, posY, 1);
						}
					} else {
						// Melee uses a 35 by 20 box beside the enemy in its facing direction and
						// tests it against the player with a 35 by 40 size.
						int[] found = Actor.sideBox(facing, posX, posY, 35, 20, false);
						int tx = found[0];
						int ty = found[1];
						switch(mode) {
							case 12:
								if(game.player.intersects(tx, ty, 30, 40)) {
									// Mode 12 deals 10% of the player's missing health. For
									// example, maxHp 200 and hp 50 give 10 × 150 / 100 = 15.
									game.player.takeDamage(10 * (game.player.maxHp - game.player.hp) / 100);
								}
								break;
							default:
								if(game.player.intersects(tx, ty, 35, 40)) {
									game.player.takeDamage(attackDamage);
								}
						}
					}
				}
				break;
			case 7:
				// Enemy 102 gives no experience, no floating text and no drop.
				if(enemyId != 102) {
					game.player.gainExp(expReward);
					game.spawnFloatingTextAt(0, expReward, 0, posX, posY, 0, true, 1);
					game.spawnFloatingText(posX, posY, 14, 16, hitFrames, dirFrames, frameDelays[0], Game.effectImages[2], 1);
					if(Game2.subState != 0) {
						// The drop is a random index of 12 or more in stats; an entry of -1 means
						// no drop.
						int len = stats.length - 12;
						len = Game.random(len) + 12;
						if(stats[len] != -1) {
							game.spawnEffect(posX, posY, stats[len]);
						}
					}
				}

				// 102 clears keyBuffer[1]; other ids over 100 record their key item so init and
				// respawn skip them, then fire their event.
				if(enemyId == 102) {
					game.keyBuffer[1] = 0;
					game.handleEvent(enemyId);
				} else if(enemyId > 100) {
					Player.keyItems[enemyId - 101] = 1;
					game.handleEvent(enemyId);
				}

				if(game.player.flags[1] == 1) {
					countKill(enemyId, 0);
				}

				if(Game.mapId == 14) {
					countKill(enemyId, 1);
				}

				// Clearing enemyId and setting mode 1 makes the death branch run only once.
				enemyId = 0;
				mode = 1;
				break;
			case 15:
				// Knockback from mode 15 moves the enemy only while the next spot is free;
				// otherwise the offsets are zeroed and it stays put.
				if(!canMoveTo()) {
					offX = 0;
					offY = 0;
				} else {
					move(offX, offY, facing);
				}
				break;
		}
	}

	final void clearHitEffect() {
		hitEffect.setActive(false);
	}

	/**
	 * Both modes share killCount. Mode 0 counts ids 61 and 62 up to 10, and mode 1 counts 62 and
	 * 69 with no cap.
	 */
	private static void countKill(int id, int mode) {
		if(mode == 0) {
			if(killCount < 10) {
				switch(id) {
					case 61:
					case 62:
						++killCount;
					default:
				}
			}
		} else if(mode == 1) {
			switch(id) {
				case 62:
				case 69:
					++killCount;
				default:
			}
		}

	}

	/**
	 * Kind 0 subtracts damage as given; any other kind treats damage as a percentage of
	 * maxHitPoints, so 25 against 80 hit points removes 20. A damage of 0 does nothing, not even
	 * the floating text.
	 */
	final void takeDamage(int damage, int kind, int hitY, int effectId) {
		if(damage != 0) {
			switch(kind) {
				case 0:
					break;
				default:
					damage = damage * maxHitPoints / 100;
			}
			switch(enemyId){
				case 101:
					// Enemy 101 loses a flat 20 in any mode other than 1.
					if(mode != 1) {
						hitPoints -= 20;
						break;
					}
					hitPoints -= damage;
					break;
				default:
					hitPoints -= damage;
			}
			// Hit points are clamped to 0 and mode 7 is set; act then pays out and clears the
			// enemy.
			if(hitPoints <= 0) {
				mode = 7;
				hitPoints = 0;
			} else {
				Enemy self = this;
				self.hitKind = kind;
				self.hitOffsetY = hitY;
				if(effectId == 14) {
					self.mode = 15;
				} else {
					self.mode = 6;
				}

				byte[] order;
				// The order table turns the player's facing into the opposite code, for example 0
				// into 1. The knockback offset of 10 comes from it, and effect 2 reuses it to pick
				// its sequence.
				byte[] parts = Game.stepOffset((order = new byte[]{1, 0, 3, 2})[self.game.player.facing], 10, false);
				self.offX = parts[0];
				self.offY = parts[1];
				// Resetting frameTick restarts the hurt timing from the first tick.
				self.frameTick = 0;

				switch(self.hitKind) {
					case 1:
						self.hitEffect.init(self.posX, self.posY - 16, 23, 15, Game.effectClips, moveFrames, moveDelays[0], Game.hitImages[0], 0);
						break;
					case 2:
						self.effect.init(self.posX + 5, self.posY - 16, 28, 14, Game.effectClips, Game.effectFrameSets[3], Game.effectSequences[2][order[self.game.player.facing]], Game.hitImages[0], 1);
						self.hitEffect.init(self.posX, self.posY - 16, 28, 14, Game.effectClips, attackFrames, attackDelays[0], Game.hitImages[0], 0);
						break;
					case 3:
						self.game.spawnFloatingText(self.posX + 5, self.posY - 5, 14, 16, hitFrames, dirFrames, frameDelays[0], Game.effectImages[2], 1);
						self.hitEffect.init(self.posX, self.posY, 20, 16, Game.effectClips, idleFrames, idleDelays[0], Game.hitImages[0], 0);
						break;
					case 4:
						self.hitEffect.init(self.posX, self.posY, 20, 16, Game.effectClips, deathFrames, deathDelays[0], Game.hitImages[0], 0);
						break;
					case 5:
						self.hitEffect.init(self.posX, self.posY, 20, 16, hurtClips, hurtFrames, hurtDelays[0], Game.hitImages[1], 1);
						break;
					default:
						self.clearHitEffect();
				}
			}

			game.spawnFloatingTextAt(0, 0, 0, posX, posY, 0, true, 4);
		}
	}

	/**
	 * 是否可以移动到下一位置
	 */
	private boolean canMoveTo() {
		// The next spot is position plus offX/offY. Walkability is tested with a 16 by 16 box,
		// while the item, player, block, gate, NPC and effect checks use 23 by 32.
		int nx = posX + offX;
		int ny = posY + offY;
		// 判断是否可以移动到目标位置
		if(game.isWalkable(nx, ny, 16, 16) && Game2.findItem(nx, ny, 23, 32, -1) == -1
				&& game.isClearOfPlayer(nx, ny, 23, 32) && Game2.findBlock(nx, ny, 23, 32) == -1
				&& Game2.findGate(nx, ny, 23, 32) == -1 && game.findNpc(nx, ny, 23, 32) == -1
				&& Game2.findEffect(nx, ny, 23, 32) == -1) {
			return true;
		}
		return false;
	}

	final void draw(Graphics graphics) {
		// Hit kinds 3 and 4 in mode 6 show only hitEffect and hide the sprite itself.
		if(hitKind == 3 && mode == 6 || hitKind == 4 && mode == 6) {
			if(hitEffect.isActive()) {
				hitEffect.draw(graphics);
			}
		} else {
			if(effect.isActive()) {
				effect.draw(graphics);
			}

			paint(graphics);
		}

		// The bar appears in modes 6 and 15 and is drawn in screen space after resetting the clip.
		// Its fill is 23 × hitPoints / maxHitPoints pixels wide, so 40 of 80 gives 11.
		if(hitPoints != -1 && mode == 6 || hitPoints != -1 && mode == 15) {
			int barX = posX - Game.cameraX;
			int barY = posY - Game.cameraY;
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			graphics.setColor(0);
			graphics.drawRect(barX - 5, barY - 25, 24, 4);
			graphics.setColor(16252928);
			graphics.fillRect(barX + 1 - 5, barY - 24, (24 - 1) * hitPoints / maxHitPoints, 3);
		}
	}

	Game2 game;
	/** Kind of the last hit taken, and its height. */
	int hitKind;
	/**
	 * Set from takeDamage's hitY argument.
	 */
	int hitOffsetY;
}

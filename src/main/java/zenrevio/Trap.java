package zenrevio;

/**
 * finished becomes true once the trap ends: its next step leaves the screen, it hits a wall or
 * enemy, it deactivates, or it touches the player.
 */
public final class Trap extends FloatingText {

	boolean finished;
	private int triggerMode;
	private int hpLoss;
	private int offsetX;
	private int offsetY;
	private Game2 world;
	private int trapType;

	public Trap(Game2 g2) {
		this.world = g2;
	}

	/**
	 * trap indexes trapDamage and selects the art. The second stepOffset argument is 4 for
	 * types 0, 3 and 4 and 7 for the rest. Type 2 also indexes arrowSequences with dir, so
	 * it must be 0 to 3. Types without a case keep the sprite state from an earlier init.
	 */
	public final void spawn(int trap, int dir, int xPos, int yPos, int trigger) {
		this.finished = false;
		this.hpLoss = Game2.trapDamage[trap];
		this.trapType = trap;
		byte[] arr = Game.stepOffset(dir,
				this.trapType != 0 && this.trapType != 3 && this.trapType != 4 ? 7 : 4, true);
		offsetX = arr[0];
		offsetY = arr[1];
		this.triggerMode = trigger;
		switch (this.trapType) {
			case 1:
				init(xPos - 3, yPos, 15, 14, trapClips, trapParts, Trap.trapSequences[1], Game.trapImages[2], 0);
			break;
			case 2:
				init(xPos, yPos, 7, 16, arrowClips, arrowParts, Trap.arrowSequences[dir], Game.trapImages[1], 0);
			break;
			case 3:
				init(xPos, yPos, 7, 16, trapClips, trapParts, Trap.trapSequences[2], Game.trapImages[3], 0);
			break;
			case 4:
				init(xPos, yPos, 7, 7, trapClips, trapParts, Trap.trapSequences[0], Game.trapImages[0], 0);
			break;
			case 5:
			case 6:
			case 7:
				init(xPos, yPos, 10, 10, trapClips, trapParts, Trap.trapSequences[this.trapType], Game.trapImages[4], 0);
			break;
			case 8:
			case 9:
				init(xPos, yPos, 7, 16, trapClips, trapParts, Trap.trapSequences[this.trapType - 5], Game.trapImages[3], 0);
			break;
		}
	}

	public final void update() {
		// The test uses the position after the next step, so a trap that would leave the screen
		// finishes without moving.
		if (!Game.isOnScreen(this.getX() - Game.cameraX + offsetX, this.getY() - Game.cameraY + offsetY, 10, 9)) {
			this.finished = true;
			return;
		}
		this.move(offsetX, offsetY);
		// Mode 0 travels until it hits a wall or enemy, with a damage of 1000 in game mode 0.
		// Other modes only damage the player on contact.
		if (this.triggerMode == 0) {
			int damage = 20;
			if (Game2.subState == 0) {
				damage = 1000;
			}
			int hit = this.world.hitEnemies(this.getX() + offsetX, this.getY() + offsetY, 16, 16, damage, 0, 0, 0);
			int enemyIndex = Game2.findPortal(this.getX() + offsetX, this.getY() + offsetY, 16, 16);
			if (hit == 1 || enemyIndex >= 0) {
				this.finished = true;
				this.world.spawnFloatingText(this.getX(), this.getY(), 14, 16, burstClips, burstParts, Trap.burstSequences[0],
						Game.effectImages[2], 1);
				if (enemyIndex >= 0) {
					if (Game2.enemyPoolA[enemyIndex].flipped) {
						Game2.enemyPoolA[enemyIndex].setFrames(Enemy2.sequenceTable[9][0], 0);
					} else {
						Game2.enemyPoolA[enemyIndex].setFrames(Enemy2.sequenceTable[9][1], 0);
					}
					Game2.toggleSwitches(Game2.enemyPoolA[enemyIndex].group);
				}
			}
			if (!this.isActive()) {
				this.finished = true;
			}
		} else if (!this.world.isClearOfPlayer(this.getX(), this.getY(), this.gold, this.exp)) {
			// Damage is hpLoss percent of missing HP, truncated. With hpLoss 50, maxHp 200 and hp
			// 120, the damage is 40. A player at full HP takes 0.
			this.world.player.takeDamage(this.hpLoss * (this.world.player.maxHp - this.world.player.hp) / 100);
			this.finished = true;
			this.world.spawnFloatingText(this.getX(), this.getY(), 14, 16, burstClips, burstParts, Trap.burstSequences[0],
					Game.effectImages[2], 1);
		}
	}

	private static byte[][] burstParts = { { 1, 0, 0, 0 }, { 2, 0, 0, 0 }, { 3, 0, 0, 0 }, { 4, 0, 0, 0 } };
	private static byte[] burstClips = { 0, 0, 14, 16, 14, 0, 14, 16, 28, 0, 14, 16, 42, 0, 14, 16 };
	/**
	 * Four 14x16 frames, each shown twice and the last three times. The effect is spawned with
	 * loopMode 1, so it plays once.
	 */
	private static byte[][] burstSequences = { { 1, 1, 2, 2, 3, 3, 4, 4, 4 } };
	private static byte[][] arrowSequences = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 } };
	private static byte[][] trapSequences = { { 1, 2, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 9, 10, 11 }, { 12, 13, 14, 15 },
			{ 16, 17, 18 }, { 19, 20, 21, 22 }, { 23, 24, 25, 26 } };
	/**
	 * Drawing reads length/3 triples, so a four-byte row yields one triple and its fourth byte is
	 * ignored.
	 */
	private static byte[][] trapParts = { { 1, 0, 0, 0 }, { 2, 0, 0, 0 }, { 3, 1, 0, 0 }, { 4, 0, 1, 0 }, { 5, 0, 0, 0 },
			{ 6, 0, 0 }, { 7, 1, 1 }, { 10, 0, 1 }, { 8, 1, 1 }, { -11, 0, 0 }, { 11, 0, 0 }, { -9, 0, 1 },
			{ 13, 2, 0 }, { 9, 3, 1 }, { 12, 3, 3 }, { 14, 0, 0 }, { 15, 0, 0 }, { -15, 0, 0 }, { -20, 0, 2 },
			{ 16, 3, 0 }, { 20, 3, 2 }, { 17, 2, 5 }, { 19, 0, 0 }, { 21, 0, 0 }, { 22, 1, 1 }, { 18, 0, 0 } };

	private static byte[][] arrowParts = { { 1, 1, -15 }, { 2, 4, 0 }, { -3, -27, -2 }, { 3, 15, -4 } };

	private static byte[] trapClips = { 0, 0, 7, 7, 7, 0, 7, 7, 0, 0, 15, 14, 15, 0, 16, 13, 31, 0, 15, 14, 0, 0, 14, 14,
			14, 0, 12, 13, 26, 0, 6, 6, 26, 8, 6, 6, 32, 0, 14, 13, 46, 0, 8, 8, 46, 9, 7, 4, 54, 0, 4, 7, 0, 0,
			15, 15, 15, 0, 15, 15, 30, 0, 7, 13, 37, 0, 13, 7, 38, 7, 10, 10, 0, 15, 10, 10, 10, 15, 10, 10, 20, 15,
			10, 10, 30, 15, 8, 8 };
	private static byte[] arrowClips = { 0, 0, 7, 16, 7, 0, 7, 16, 14, 0, 16, 7 };
}

/*
 * Shows one short-lived on-screen effect per instance: either an animated sprite built from
 * clipped image parts, or a text label that drifts upward. It also serves as a hit box. init fills
 * the sprite tables and selects the sprite path. reset sets the label values and an effectType
 * from 1 to 4, which selects a text style. draw is called once per frame and advances its own
 * timer or animation index. The fields gold and exp carry label values in text mode and width and
 * height in sprite mode, and collidesWith reads them as a box at hitX and hitY. drawAnimation
 * plays a separate fixed part table on the overlay images.
 */
package zenrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FloatingText {

	private int x;
	private int y;
	public int gold;
	public int exp;
	public int hitX;
	public int hitY;
	private int damage;
	/**
	 * Animation sequence: each entry is a 1-based row number of frameIndices, and an entry of 0
	 * draws nothing for that step.
	 */
	private byte[] frameCount;
	/**
	 * Source rectangles in groups of four bytes: x, y, width and height.
	 */
	private byte[] frameData;
	/**
	 * Each row lists parts as triples of signed part number, x offset and y offset; the signed
	 * number is also passed to Game.drawPart.
	 */
	private byte[][] frameIndices;
	private int animIndex;
	/**
	 * A value of 0 wraps the sequence and 1 deactivates at its end; any other value holds the last
	 * step.
	 */
	private int loopMode;
	private Image image;
	/**
	 * Counts draw calls in text mode; it decides when the label ends and how far it has drifted.
	 */
	private int effectTimer;
	public boolean visible;
	boolean active;
	private int effectType;

	/**
	 * animIndex starts at -1 so that the first draw step advances it to frame 0. effectType 0
	 * selects the sprite path in draw.
	 */
	public final void init(int xPos, int yPos, int width, int height, byte[] frameData, byte[][] frameIndices,
			byte[] frameCount, Image image, int mode) {
		this.x = xPos;
		this.y = yPos;
		// Width and height share the gold and exp fields, which collidesWith uses as the box size.
		this.gold = width;
		this.exp = height;
		this.frameData = frameData;
		this.frameIndices = frameIndices;
		this.frameCount = frameCount;
		this.image = image;
		this.loopMode = mode;
		this.animIndex = -1;
		this.active = true;
		this.effectType = 0;
	}

	/**
	 * Unlike init, this keeps the sprite tables and animIndex, and visFlag sets active rather than
	 * visible.
	 */
	public final void reset(int goldVal, int expVal, int dmg, int xVal, int yVal, int timer, boolean visFlag, int type) {
		this.gold = goldVal;
		this.exp = expVal;
		this.x = xVal;
		this.y = yVal;
		this.effectTimer = timer;
		this.active = visFlag;
		this.damage = dmg;
		this.effectType = type;
	}

	/**
	 * animIndex is not reset, so playback continues from the current step in the new sequence.
	 */
	public final void setFrames(byte[] data, int mode) {
		this.frameCount = data;
		this.loopMode = mode;
	}

	public final void setActive(boolean flag) {
		this.active = flag;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final void move(int deltaX, int deltaY) {
		x += deltaX;
		y += deltaY;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getAnimIndex() {
		return this.animIndex;
	}

	/**
	 * Each row is one step of drawAnimation, read in groups of four: overlay image number
	 * (1-based), clip number (1-based, sign dropped), x offset and y offset. Row 0 draws three
	 * parts; the first comes from overlayImages[3], clipped to clipRects[3] and placed 13, 80 past
	 * the screen position plus 32, 39.
	 */
	private short[][] spriteParts = { { 4, 4, 13, 80, 2, 2, 64, 94, 3, 3, 116, 88 },
			{ 4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91 }, { 4, 4, 13, 92, 2, 2, 64, 106, 3, 3, 116, 100 },
			{ 4, 4, 13, 94, 2, 2, 64, 108, 3, 3, 116, 102 }, { 4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300 },
			{ 8, 8, 62, 73 }, { 7, 7, 67, 70 }, { 1, 1, 62, 72 },
			{ 4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300 }, { 8, 8, 62, 73 }, { 7, 7, 67, 70, 8, 8, 114, 73 },
			{ 1, 1, 62, 72, 7, 7, 119, 70 }, { 8, 8, 10, 73, 1, 1, 114, 72 }, { 7, 7, 14, 70, 8, 8, 62, 73 },
			{ 1, 1, 10, 72, 7, 7, 67, 70, 8, 8, 114, 73 }, { 1, 1, 62, 72, 7, 7, 119, 70 },
			{ 8, 8, 10, 73, 1, 1, 114, 72 }, { 7, 7, 14, 70, 8, 8, 62, 73 }, { 1, 1, 10, 72, 4, 4, 66, 94, 8, 8, 114, 73 },
			{ 4, 4, 66, 92, 7, 7, 119, 70 }, { 8, 8, 10, 73, 4, 4, 66, 83, 1, 1, 114, 72 },
			{ 7, 7, 14, 70, 4, 4, 66, 79 }, { 1, 1, 10, 72, 4, 4, 66, 75, 8, 8, 114, 73 },
			{ 4, 4, 66, 76, 7, 7, 119, 70 }, { 6, 6, 12, 103, 4, 4, 66, 80, 1, 1, 114, 72 },
			{ 6, 6, 12, 101, 4, 4, 66, 80 }, { 6, 6, 12, 92, 4, 4, 66, 80, 8, 8, 114, 73 },
			{ 6, 6, 12, 88, 4, 4, 66, 80, 7, 7, 119, 70 }, { 6, 6, 12, 84, 4, 4, 66, 80, 1, 1, 114, 72 },
			{ 6, 6, 12, 83, 4, 4, 66, 80 }, { 6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 102 },
			{ 6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 100 }, { 6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91 },
			{ 6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91 } };

	/**
	 * Indexed by a clip number from spriteParts minus one, so clip values must lie from 1 to 8.
	 */
	private short[][] clipRects = { { 0, 0, 51, 60 }, { 0, 0, 49, 23 }, { 0, 0, 47, 29 }, { 0, 0, 48, 46 },
			{ 0, 0, 47, 28 }, { 0, 0, 47, 28 }, { 0, 0, 48, 72 }, { 0, 0, 51, 60 } };
			
	/**
	 * Maps the step counter to a spriteParts row: indexes 0 to 33 map to themselves, and 34 to 37
	 * map to 33.
	 */
	private byte[] frameOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
			27, 28, 29, 30, 31, 32, 33, 33, 33, 33, 33 };

	public final void drawAnimation(Graphics g) {
		try {
			// Because the mapped value is written back into animIndex, the counter climbs to 33,
			// then steps to 34, which maps back to 33 on every call. The animation therefore holds
			// on row 33 once it gets there.
			this.animIndex++;
			if (this.animIndex > this.frameOrder.length - 1) {
				this.animIndex = 0;
			}
			this.animIndex = this.frameOrder[this.animIndex];
			if (this.animIndex >= 0) {
				short[] parts = this.spriteParts[this.animIndex];
				for (int i = 0; i < parts.length / 4; i++) {
					short eff = parts[(i << 2) + 1];
					short[] clip = this.clipRects[Math.abs(eff) - 1];
					int drawX = Game.toScreenX(this.x) + parts[(i << 2) + 2];
					int drawY = Game.toScreenY(this.y) + parts[(i << 2) + 3];
					int idx = parts[i << 2] - 1;
					if (Game.overlayImages[idx] != null) {
						Game.drawClipped(g, clip, drawX + 32, drawY + 39, Game.overlayImages[idx]);
					}
				}
			}
		} catch (Exception e2) {
			// ignored
		}
	}

	public final void draw(Graphics g) {
		switch (this.effectType) {
			case 1:
			case 2:
			case 3:
			case 4:
				// An inactive effect draws nothing and its timer does not advance.
				if (!this.active)
					return;
				switch (this.effectType) {
					default:
						break;
					case 1:
						g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
						// The timer rises by one per call, and the label is still drawn on the
						// call that takes it to 21. Subtracting the timer from x and y moves the
						// text one pixel up and left per call.
						this.effectTimer++;
						if (this.effectTimer > 20) {
							this.active = false;
							this.visible = false;
						}
						// The color switches on the timer's parity, so the text flickers on every
						// call.
						if ((this.effectTimer & 1) == 0) {
							g.setColor(16711680);
						} else {
							g.setColor(15790080);
						}
						// An exp of -1 hides the experience line, and a gold or damage of 0 hides
						// its own line. The lines stack 10, 25 and 40 pixels above y, and anchor
						// 20 is Graphics.TOP | Graphics.LEFT.
						if (this.exp != -1) {
							g.drawString(new StringBuffer().append("经验+").append(this.exp).toString(),
									this.x - Game.cameraX - this.effectTimer, this.y - Game.cameraY - this.effectTimer - 10, 20);
						}
						if (this.gold != 0) {
							g.drawString(new StringBuffer().append("金币+").append(this.gold).toString(),
									this.x - Game.cameraX - this.effectTimer, this.y - Game.cameraY - this.effectTimer - 25, 20);
						}
						if (this.damage != 0) {
							g.drawString(new StringBuffer().append("血+").append(this.damage).toString(),
									this.x - Game.cameraX - this.effectTimer, this.y - Game.cameraY - this.effectTimer - 40, 20);
						}
						break;
					case 2:
						g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
						this.effectTimer++;
						// The damage text lasts until the timer passes 4 and stays fixed 29 pixels
						// above y without drifting.
						if (this.effectTimer > 4) {
							this.active = false;
							this.visible = false;
						}
						if ((this.effectTimer & 1) == 0) {
							g.setColor(16711680);
						} else {
							g.setColor(15790080);
						}
						g.drawString(new StringBuffer().append("-").append(this.damage).toString(), this.x - Game.cameraX,
								this.y - Game.cameraY - 29, 20);
						break;
					case 3:
						g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
						this.effectTimer++;
						if (this.effectTimer > 20) {
							this.active = false;
							this.visible = false;
						}
						if ((this.effectTimer & 1) == 0) {
							g.setColor(16711680);
						} else {
							g.setColor(15790080);
						}
						if (this.exp != -1) {
							int item = -1;
							// Here exp holds an item code. Codes not listed leave item at -1, so
							// no name is drawn; for example, code 13 maps to itemNames[4].
							switch (this.exp) {
								case 0:
									item = 2;
									break;
								case 1:
									item = 3;
									break;
								case 7:
									item = 6;
									break;
								case 8:
									item = 8;
									break;
								case 13:
									item = 4;
									break;
								case 14:
									item = 5;
									break;
								case 26:
									item = 7;
									break;
							}
							if (item > 0) {
								g.drawString(Npc.itemNames[item], this.x - Game.cameraX - this.effectTimer,
										this.y - Game.cameraY - this.effectTimer - 10, 20);
							}
						}
						if (this.gold != 0) {
							g.drawString(new StringBuffer().append("金钱+").append(this.gold).toString(),
									this.x - Game.cameraX - this.effectTimer, this.y - Game.cameraY - this.effectTimer - 25, 20);
						}
						if (this.damage != 0) {
							g.drawString(new StringBuffer().append("血+").append(this.damage).toString(),
									this.x - Game.cameraX - this.effectTimer, this.y - Game.cameraY - this.effectTimer - 40, 20);
						}
						break;
					case 4:
						g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
						this.effectTimer++;
						if (this.effectTimer > 4) {
							this.active = false;
							this.visible = false;
						}
						// Each call picks a new color, with every channel from 0 to 254.
						g.setColor(Math.abs(Game2.random.nextInt()) % 255, Math.abs(Game2.random.nextInt()) % 255,
								Math.abs(Game2.random.nextInt()) % 255);
						byte itemCode = Game2.getInstance().player.mode;
						// Player mode 13 or 14 shows itemNames[0] or [1], and mode 12 shows the
						// name two entries past player.usedItem. Any other mode draws no name.
						if (itemCode == 13 || itemCode == 14) {
							g.drawString(Npc.itemNames[itemCode - 13], this.x - Game.cameraX - this.effectTimer,
									this.y - Game.cameraY - this.effectTimer - 25, 20);
						} else if (itemCode == 12) {
							g.drawString(Npc.itemNames[Game2.getInstance().player.usedItem + 2], this.x - Game.cameraX - this.effectTimer,
									this.y - Game.cameraY - this.effectTimer - 25, 20);
						}
						break;
				}
				break;
			default:
				if (!this.active)
					return;
				// init leaves the index at -1, so the first call shows step 0. With loopMode 1,
				// the last step is still drawn on the call that clears active.
				if (this.animIndex < this.frameCount.length - 1) {
					this.animIndex++;
				} else if (this.loopMode == 0) {
					this.animIndex = 0;
				} else if (this.loopMode == 1) {
					this.active = false;
				}
				// For example, a sequence entry of 3 selects frameIndices[2], and an entry of 0
				// skips drawing.
				int frame = this.frameCount[this.animIndex] - 1;
				if (frame >= 0) {
					for (int j = 0; j < this.frameIndices[frame].length / 3; j++) {
						int pos = j * 3;
						// Part number -3 gives idx 8, so frameData[8] to [11] supply that part's
						// source rectangle.
						int idx = (Math.abs(this.frameIndices[frame][pos]) - 1) << 2;
						// Negative source bytes are shifted up by 255, which lets coordinates
						// above 127 be stored in a signed byte.
						int srcX = this.frameData[idx] < 0
								? this.frameData[idx] + 255
								: this.frameData[idx];
						int srcY = this.frameData[idx + 1] < 0
								? this.frameData[idx + 1] + 255
								: this.frameData[idx + 1];
						Game.drawPart(g, srcX, srcY, this.frameData[idx + 2], this.frameData[idx + 3],
								Game.toScreenX(this.x + this.frameIndices[frame][pos + 1]),
								Game.toScreenY(this.y + this.frameIndices[frame][pos + 2]), this.frameIndices[frame][pos],
								this.image);
					}
				}
				// visible is cleared after every sprite-path draw, even while the animation
				// continues.
				this.visible = false;
				break;
		}
	}

	// axis-aligned box overlap test against the given rectangle
	final boolean collidesWith(int tx, int ty, int w, int h) {
		// The tests are strict, so edges that only touch still count as overlap. With hitX 10 and
		// width 5, a target at tx 15 collides.
		if (this.hitY + this.exp < ty || this.hitY > ty + h || this.hitX + this.gold < tx
				|| this.hitX > tx + w) {
			return false;
		}
		return true;
	}
}

package zenrevio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Screen, drawing, loading, texts, sound, saving and the game's data tables. Game2 owns one instance
 * (the level loader and the dialog drawers); everything else is static.
 */
class Game {
	// ---- screen, camera, cursor, coordinates, drawing, text layout ----
	static int screenWidth, screenHeight, viewWidth, viewHeight, cameraX, cameraY, panelHeight;
	static int cursor, page, pageCount, pageProgress, dialogStep, itemHighlight;
	static boolean pageReady;
	static final int textColor = 0xFFFFFF, shadowColor = 0x000000, promptColor = 0xFFFF00, promptShadow = 0x000000;
	static boolean[][] coverMask = new boolean[0][0];

	// Unit steps for directions 0 up, 1 down, 2 left, 3 right, 4..7 diagonals.
	private static final byte[] stepX = {0, 0, -1, 1, 1, -1, 1, -1}, stepY = {-1, 1, 0, 0, 1, 1, -1, -1};

	/** Dialog cursor: [0] offset of the shown part, [1] characters revealed, [2] part length, [3] offset of the next part. */
	int[] textState = new int[4];

	/** Types the part of text that starts at textState[0] into the panel, one character per call. */
	void drawDialog(Graphics g, String text, int x, int y, int lines, int width, int height) {
		drawDialogPart(g, text, x, y, lines, width, height, false);
	}

	/** As drawDialog, but opens the panel and shows the whole part at once. */
	void drawDialogInstant(Graphics g, String text, int x, int y, int lines, int width, int height) {
		drawDialogPart(g, text, x, y, lines, width, height, true);
	}

	private void drawDialogPart(Graphics g, String text, int x, int y, int lines, int width, int height, boolean all) {
		if (all) {
			panelHeight = height;
		} else {
			growPanel(height);
		}
		int[] end = new int[1];
		// The frame around the panel ends 8 px short of x + width.
		Vector part = wrap(text, textState[0], width - 8, lines, end);
		textState[2] = length(part, 0, part.size());
		textState[3] = end[0];
		// The text appears once the panel is fully open.
		if (panelHeight < height) {
			return;
		}
		if (all) {
			textState[1] = textState[2];
		}
		g.setColor(textColor);
		drawLines(g, part, 0, part.size(), x, y, Game2.fontHeight, textState[1]);
		if (textState[1] < textState[2]) {
			textState[1]++;
		} else {
			dialogStep = textState[3] < text.length() ? 1 : 2;
		}
	}

	// Opens the panel 10 px per call (from 0 when it has closed) up to target.
	private static void growPanel(int target) {
		panelHeight = panelHeight < 0 ? 10 : Math.min(panelHeight + 10, target);
	}

	/**
	 * Breaks s from offset from into lines no wider than width (Game2.font), at spaces (per character
	 * in a word longer than a line) and at '\n', stopping after max lines. end[0] gets the offset
	 * after the last line.
	 */
	private static Vector wrap(String s, int from, int width, int max, int[] end) {
		Vector lines = new Vector();
		int start = from, i = from, w = 0;
		while (start < s.length() && lines.size() < max) {
			if (i == s.length() || s.charAt(i) == '\n') {
				lines.addElement(s.substring(start, i));
				start = ++i;
				w = 0;
			} else if (i > start && w + Game2.font.charWidth(s.charAt(i)) > width) {
				// Breaks after the last space of the line if it has one, else before this character.
				int space = s.lastIndexOf(' ', i);
				lines.addElement(s.substring(start, space > start ? space : i));
				start = i = space > start ? space + 1 : i;
				w = 0;
			} else {
				w += Game2.font.charWidth(s.charAt(i++));
			}
		}
		end[0] = Math.min(start, s.length());
		return lines;
	}

	private static int length(Vector lines, int first, int last) {
		int n = 0;
		for (int i = first; i < last; i++) {
			n += ((String) lines.elementAt(i)).length();
		}
		return n;
	}

	// Draws lines [first, last) pitch px apart in the current colour, only the first chars characters.
	private static void drawLines(Graphics g, Vector lines, int first, int last, int x, int y, int pitch, int chars) {
		for (int i = first; i < last && chars > 0; i++) {
			String s = (String) lines.elementAt(i);
			g.drawString(s.length() > chars ? s.substring(0, chars) : s, x, y + (i - first) * pitch, 20);
			chars -= s.length();
		}
	}

	static void cursorDown(int last, int first) {
		cursor = cursor < last ? cursor + 1 : first;
	}

	static void cursorUp(int first, int last) {
		cursor = cursor > first ? cursor - 1 : last;
	}

	static int toScreenX(int x) { return x - cameraX; }
	static int toScreenY(int y) { return y - cameraY; }
	static int toTileX(int px) { return px >> 4; }
	static int toTileY(int py) { return py >> 4; }

	/** True when the screen-space rectangle overlaps the screen. */
	static boolean isOnScreen(int x, int y, int w, int h) {
		return x < screenWidth && y < screenHeight && x + w > 0 && y + h > 0;
	}

	/** Uniform in [0, n); 0 when n is not positive. */
	static int random(int n) {
		return n <= 0 ? 0 : (Game2.random.nextInt() >>> 1) % n;
	}

	/** Uniform in [min, max], both included. */
	static int random(int min, int max) {
		return min + random(max - min + 1);
	}

	/** {dx, dy} of dist px in direction dir; reversed when forward is false. */
	static byte[] stepOffset(int dir, int dist, boolean forward) {
		int d = forward ? dist : -dist;
		return new byte[]{(byte) (stepX[dir] * d), (byte) (stepY[dir] * d)};
	}

	/** Frame frame of a sheet of w x h cells (row-major) at (x, y). */
	static void drawTile(Graphics g, int x, int y, int w, int h, int frame, Image img) {
		int cols = Math.max(1, img.getWidth() / w);
		drawClip(g, frame % cols * w, frame / cols * h, w, h, x, y, img);
	}

	static void drawTileFlipped(Graphics g, int x, int y, int w, int h, int frame, Image img) {
		int cols = Math.max(1, img.getWidth() / w);
		drawClipFlipped(g, frame % cols * w, frame / cols * h, w, h, x, y, img);
	}

	/** Source rectangle (sx, sy, w, h) to (dx, dy); the clip is put back as it was. */
	static void drawClip(Graphics g, int sx, int sy, int w, int h, int dx, int dy, Image img) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(dx, dy, w, h);
		g.drawImage(img, dx - sx, dy - sy, 20);
		g.setClip(cx, cy, cw, ch);
	}

	/** As drawClip, mirrored horizontally; the destination top-left stays at (dx, dy). */
	static void drawClipFlipped(Graphics g, int sx, int sy, int w, int h, int dx, int dy, Image img) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(dx, dy, w, h);
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, dx + w + sx - img.getWidth(), dy - sy, 20);
		g.setClip(cx, cy, cw, ch);
	}

	/** A negative part number draws mirrored. */
	static void drawPart(Graphics g, int sx, int sy, int w, int h, int dx, int dy, int part, Image img) {
		if (part < 0) {
			drawClipFlipped(g, sx, sy, w, h, dx, dy, img);
		} else {
			drawClip(g, sx, sy, w, h, dx, dy, img);
		}
	}

	static void drawClipped(Graphics g, short[] rect, int dx, int dy, Image img) {
		drawClip(g, rect[0], rect[1], rect[2], rect[3], dx, dy, img);
	}

	/** Decimal digits of value from left to right; digit d is cell d of the row digits. The clip is left as it was. */
	static void drawNumber(Graphics g, int value, int x, int y, int digitW, int digitH, Image digits) {
		String s = String.valueOf(value);
		for (int i = 0; i < s.length(); i++) {
			drawTile(g, x + i * digitW, y, digitW, digitH, s.charAt(i) - '0', digits);
		}
	}

	/** s in textColor with a 1 px outline in outlineColor. */
	static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int textColor, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/** s in textColor over a shadow 1 px down and right. */
	static void drawShadowed(Graphics g, String s, int x, int y, int anchor, int textColor, int shadowColor) {
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/** s wrapped to maxWidth, each line outlined. */
	static void drawWrapped(Graphics g, String s, int x, int y, int anchor, int textColor, int outlineColor, int maxWidth) {
		Vector lines = wrap(s, 0, maxWidth, Integer.MAX_VALUE, new int[1]);
		for (int i = 0; i < lines.size(); i++) {
			drawOutlined(g, (String) lines.elementAt(i), x, y + i * Game2.fontHeight, anchor, textColor, outlineColor);
		}
	}

	/**
	 * Page page of text wrapped into bounds {x, y, width, height}; returns true when more lines
	 * follow this page.
	 */
	static boolean drawPagedText(Graphics g, int[] bounds, String text, int page) {
		Vector lines = wrap(text, 0, bounds[2], Integer.MAX_VALUE, new int[1]);
		int perPage = bounds[3] / Game2.fontHeight, first = page * perPage;
		for (int i = first; i < lines.size() && i < first + perPage; i++) {
			drawShadowed(g, (String) lines.elementAt(i), bounds[0], bounds[1] + (i - first) * Game2.fontHeight, 20, textColor, shadowColor);
		}
		return first + perPage < lines.size();
	}

	/**
	 * Opens the panel toward panelTarget, then reveals page page of text (20 px lines,
	 * linesPerPage a page) one character per call; sets pageCount to the last page's index and
	 * pageReady once the page is shown. Leaves the clip at the text area.
	 */
	static void drawScrollText(Graphics g, String text, int x, int y, int linesPerPage, int panelTarget) {
		growPanel(panelTarget);
		Vector lines = wrap(text, 0, screenWidth - 2 * x, Integer.MAX_VALUE, new int[1]);
		pageCount = (lines.size() - 1) / linesPerPage;
		if (panelHeight < panelTarget) {
			return;
		}
		int first = page * linesPerPage, last = Math.min(lines.size(), first + linesPerPage);
		g.setClip(x, y, screenWidth - 2 * x, linesPerPage * 20);
		g.setColor(textColor);
		drawLines(g, lines, first, last, x, y, 20, pageProgress);
		if (pageProgress < length(lines, first, last)) {
			pageProgress++;
		} else {
			pageReady = true;
		}
	}

	/** msg centred in the strip (0, H - 40, W, 30), current colour. */
	static void drawMessage(Graphics g, String msg) {
		g.drawString(msg, screenWidth / 2, screenHeight - 40 + (30 - Game2.font.getHeight()) / 2, 17);
	}

	/** Panel fill with a white border; leaves white set. */
	static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x847363);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Down-pointing triangle 10 x 5 at (x, y). */
	static void drawArrow(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.fillTriangle(x, y, x + 10, y, x + 5, y + 5);
	}

	static void drawHighlight(Graphics g, int x, int y, int w, int h, int border) {
		for (int i = 0; i < border; i++) {
			g.drawRect(x + i, y + i, w - 2 * i, h - 2 * i);
		}
	}

	/** Two crossed lines of length size centred at (x, y), current colour. */
	static void drawSparkle(Graphics g, int x, int y, int size) {
		g.drawLine(x - size / 2, y, x + size / 2, y);
		g.drawLine(x, y - size / 2, x, y + size / 2);
	}

	/**
	 * Centres the camera on the player, clamped to the map (centred on a map smaller than the
	 * view), clears the screen and draws the visible tiles and the object layer.
	 */
	static void drawMap(Graphics g) {
		Player player = Game2.getInstance().player;
		cameraX = clampCamera(player.getX() - viewWidth / 2, (tileMap[0].length << 4) - viewWidth);
		cameraY = clampCamera(player.getY() - viewHeight / 2, (tileMap.length << 4) - viewHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawLayer(g, tileMap, false);
		if (objectLayer.length > 1) {
			drawLayer(g, objectLayer, false);
		}
	}

	private static int clampCamera(int c, int max) {
		return max < 0 ? max / 2 : Math.max(0, Math.min(c, max));
	}

	/**
	 * Draws the visible cells of layer: value t draws cell |t| - 1 of tileImages[0], mirrored when
	 * t is negative; 0 draws nothing. With covered set, only cells marked in coverMask.
	 */
	private static void drawLayer(Graphics g, short[][] layer, boolean covered) {
		int rowEnd = Math.min(layer.length, (cameraY + screenHeight + 15) >> 4);
		for (int r = Math.max(0, cameraY >> 4); r < rowEnd; r++) {
			int colEnd = Math.min(layer[r].length, (cameraX + screenWidth + 15) >> 4);
			for (int c = Math.max(0, cameraX >> 4); c < colEnd; c++) {
				int t = layer[r][c];
				if (t != 0 && (!covered || coverMask[r][c])) {
					if (t > 0) {
						drawTile(g, (c << 4) - cameraX, (r << 4) - cameraY, 16, 16, t - 1, tileImages[0]);
					} else {
						drawTileFlipped(g, (c << 4) - cameraX, (r << 4) - cameraY, 16, 16, -t - 1, tileImages[0]);
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	static void drawMapEffects(Graphics g) {}

	/** Marks the cells under the world-pixel rectangle (left, top)-(right, bottom) as covered. */
	static void markCover(int left, int top, int right, int bottom) {
		for (int r = Math.max(0, top >> 4); r <= Math.min(coverMask.length - 1, bottom >> 4); r++) {
			for (int c = Math.max(0, left >> 4); c <= Math.min(coverMask[r].length - 1, right >> 4); c++) {
				coverMask[r][c] = true;
			}
		}
	}

	/** Redraws the object-layer cells that sprites cover, over the sprites. */
	static void drawObjectLayer(Graphics g) {
		drawLayer(g, objectLayer, true);
	}

	static void drawTopLayer(Graphics g) {
		drawLayer(g, topLayer, false);
	}
	// ---- loading, images, texts, sound, save/load ----
	private final Game2 owner;
	/** 0 not loaded, 1 loading, 2 loaded. */
	volatile int loadState;

	Game(Game2 owner) {
		this.owner = owner;
	}

	/**
	 * 2: loads the level on its own thread, one tick later, so that enterState has set subState
	 * first. 7: the shop menu, at once.
	 */
	void beginLoad(int state) {
		if (state == 7) {
			uiImages[0] = image(2, "menu");
			if (texts == null) {
				loadTexts(1);
			}
			loadState = 2;
			return;
		}
		new Thread() {
			public void run() {
				loadLevel();
			}
		}.start();
	}

	private void loadLevel() {
		try {
			Thread.sleep(60);
			loadState = 1;
			// A caller may drop the texts after enterState has loaded them (the special item does).
			if (texts == null) {
				loadTexts(1);
			}
			// Play art is loaded once and never released.
			if (effectImage == null) {
				effectImages[0] = iconImages[0];
				effectImages[1] = image(3, "lvup");
				effectImages[2] = image(3, "burst");
				hitImages[0] = image(3, "hit0");
				hitImages[1] = image(3, "hit1");
				presetImage = image(3, "drops");
				for (int i = 0; i < trapImages.length; i++) {
					trapImages[i] = image(3, "trap" + i);
				}
				effectImage = image(3, "spell");
			}
			tileImages[0] = image(4, "t" + tileset);
			for (int i = 0; i < mapImages.length; i++) {
				mapImages[i] = image(3, "o" + i);
			}
			owner.loadStage(mapId);
		} catch (Exception e) {
			System.out.println("load err :" + e);
		}
		loadState = 2;
	}

	/** Reads map `map` (/m/<map>.txt): layers, blocked tiles, selectedIds, the map's tune. */
	void loadMap(int map) {
		String[] lines = mapLines(map);
		tileMap = new short[1][1];
		objectLayer = topLayer = new short[0][];
		blockedTiles = new short[0];
		Game2.selectedIds = new short[0];
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			short[] n = numbers(line);
			if (line.startsWith("music")) {
				currentMusic = n[0];
			} else if (line.startsWith("blocked")) {
				blockedTiles = n;
			} else if (line.startsWith("ids")) {
				Game2.selectedIds = n;
			} else if (n.length > 1) {
				short[][] rows = rows(lines, i + 1, n[n.length - 1]);
				i += rows.length;
				if (line.startsWith("tiles")) {
					tileMap = rows;
				} else if (line.startsWith("objects")) {
					objectLayer = rows;
				} else if (line.startsWith("top")) {
					topLayer = rows;
				}
			}
		}
		coverMask = new boolean[tileMap.length][tileMap[0].length];
	}

	/** Rows of section 6..9 of map `map`; none = 0 rows. */
	short[][] readSection(int map, int section) {
		String[] lines = mapLines(map);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("section")) {
				short[] n = numbers(lines[i]);
				if (n[0] == section) {
					return rows(lines, i + 1, n[1]);
				}
			}
		}
		return new short[0][];
	}

	void initSprites() {
		loadFrame(120);
		loadFrame(0);
	}

	private static String[] mapLines;
	private static int mapLinesId = -1;

	/** Data lines of map `map` (blank and # lines dropped), read once per map. */
	private static String[] mapLines(int map) {
		if (mapLines == null || mapLinesId != map) {
			mapLines = readLines("/m/" + map + ".txt", true);
			mapLinesId = map;
		}
		return mapLines;
	}

	private static short[][] rows(String[] lines, int from, int count) {
		short[][] rows = new short[count][];
		for (int i = 0; i < count; i++) {
			rows[i] = numbers(lines[from + i]);
		}
		return rows;
	}

	/** The integers in `line`; anything else separates them. */
	private static short[] numbers(String line) {
		short[] n = new short[line.length() / 2 + 1];
		int count = 0;
		for (int i = 0; i < line.length(); i++) {
			int start = i;
			if (line.charAt(i) == '-') {
				i++;
			}
			int end = i;
			while (end < line.length() && Character.isDigit(line.charAt(end))) {
				end++;
			}
			if (end > i) {
				n[count++] = (short) Integer.parseInt(line.substring(start, end));
				i = end;
			}
		}
		short[] result = new short[count];
		System.arraycopy(n, 0, result, 0, count);
		return result;
	}

	/** Lines of a UTF-8 resource; `data` drops blank lines and lines starting with #. */
	private static String[] readLines(String path, boolean data) {
		String text = "";
		try {
			InputStream in = Game.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			text = new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println("missing " + path);
		}
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (!data || line.trim().length() > 0 && !line.startsWith("#")) {
				lines.addElement(data ? line.trim() : line);
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static Image[] splashImages = new Image[4], images = new Image[4], uiImages = new Image[8], iconImages = new Image[1];
	static Image[] effectImages = new Image[3], hitImages = new Image[2], frameImages = new Image[2], trapImages = new Image[5];
	static Image[] overlayImages = new Image[8], npcImages = new Image[17], enemySheets = new Image[17], heroSheets = new Image[1];
	static Image[] tileImages = new Image[1], mapImages = new Image[10], layerImages = new Image[3];
	static Image effectImage, presetImage;
	/** Tileset of the stage, recorded by loadTileset for the level loader. */
	private static int tileset;

	/** The image /kind/name.png, or null when it cannot be read. */
	private static Image image(int kind, String name) {
		try {
			return Image.createImage(resourcePath(kind, name));
		} catch (IOException e) {
			System.out.println("missing " + resourcePath(kind, name));
			return null;
		}
	}

	/** Logo, sound prompt, intro, title art and texts, icons. */
	static void loadLogo() {
		String[] names = {"logo", "sound", "intro", "back"};
		for (int i = 0; i < names.length; i++) {
			splashImages[i] = image(0, names[i]);
		}
		for (int i = 0; i < overlayImages.length; i++) {
			overlayImages[i] = image(0, "ov" + i);
		}
		iconImages[0] = image(3, "icons");
		loadTexts(4);
	}

	/** Title art; hero select, the menus and play reuse these slots. */
	private static void loadTitle() {
		images[0] = image(0, "title");
		images[1] = image(0, "door");
		images[2] = image(0, "words");
		images[3] = image(0, "sign");
		uiImages[0] = image(0, "arrows");
		uiImages[1] = image(0, "badge");
	}

	static void loadHeroSelect() {
		uiImages[0] = image(0, "hbg");
		uiImages[1] = image(0, "hbottom");
		uiImages[2] = image(0, "heroes");
		uiImages[3] = image(0, "hrow");
		images[0] = image(0, "hframe");
		images[1] = image(0, "htitle");
		images[2] = image(0, "hmark");
		images[3] = image(0, "hpanel");
	}

	/** The sheet of hero `hero` and the HUD portrait; the loading screen reloads the bar. */
	static void loadHero(int kind, int hero) {
		heroSheets[0] = image(1, "h" + hero);
		images[2] = image(2, "face");
		images[3] = null;
	}

	/** 0: inventory grid and shop art, 1: task panel. */
	static void loadMenuImages(int which) {
		if (which == 1) {
			uiImages[7] = image(2, "task");
			return;
		}
		String[] names = {"cur", "bar", "btn", "coin", "spark", "slot"};
		for (int i = 0; i < names.length; i++) {
			uiImages[i + 1] = image(2, names[i]);
		}
		images[0] = image(2, "num");
		images[1] = image(2, "items");
		if (texts == null) {
			loadTexts(1);
		}
	}

	/** 4: in-game menu; 5, 8: shop buy and sell grids. */
	static void setupScreen(int state) {
		if (state != 4) {
			loadMenuImages(0);
		}
		uiImages[0] = image(2, "menu");
	}

	static void loadTileset(int t) {
		tileset = t;
	}

	/** Sheet of actor type `type`: kind 2 npc, 3 enemy. */
	static void loadImage(int kind, int type) {
		Image[] sheets = kind == 2 ? npcImages : enemySheets;
		if (sheets[type] == null) {
			sheets[type] = image(1, "a" + type);
		}
	}

	/** The sprite-frame sheet that `frame` draws from: 0 above 119, else 1. */
	static void loadFrame(int frame) {
		int i = frame > 119 ? 0 : 1;
		if (frameImages[i] == null) {
			frameImages[i] = image(3, "frame" + i);
		}
	}

	static String resourcePath(int kind, String name) { return "/" + kind + "/" + name + ".png"; }

	/** Drops the map's data; empty arrays, as paint may run once more. */
	static void releaseMap() {
		tileMap = new short[1][1];
		objectLayer = topLayer = new short[0][];
		blockedTiles = new short[0];
		coverMask = new boolean[0][0];
		mapLines = null;
	}

	/** The loader thread ends by itself once loadState is 2. */
	static void finishLoading() {}

	static String[] texts;

	/** Text set `set` from /t/<set>.txt; set 4 (title) also brings back the title art. */
	static void loadTexts(int set) {
		texts = readLines("/t/" + set + ".txt", false);
		for (int i = 0; i < texts.length; i++) {
			String s = texts[i];
			for (int at; (at = s.indexOf("\\n")) >= 0;) {
				s = s.substring(0, at) + "\n" + s.substring(at + 2);
			}
			texts[i] = s;
		}
		if (set == 4) {
			loadTitle();
		}
	}

	static int mapId, frameTicks, shopIndex;
	static short[][] entityData, tileMap = new short[1][1], objectLayer = new short[0][], topLayer = new short[0][];
	static short[] blockedTiles = new short[0];
	static Object[] soundData = new Object[1];

	static boolean soundOn, musicLoaded;
	static int currentMusic;
	private static javax.microedition.media.Player music;
	private static int musicId = -1;

	/** Sets the tune; with sound on starts it unless it is already playing. id < 0 stops. */
	static void playMusic(int id, int context) {
		currentMusic = id;
		if (id < 0) {
			stopMusic();
		} else if (soundOn && (music == null || musicId != id)) {
			startMusic();
		}
	}

	/** Starts currentMusic from the beginning, looping. */
	static void startMusic() {
		stopMusic();
		if (currentMusic < 0) {
			return;
		}
		try {
			music = Manager.createPlayer(Game.class.getResourceAsStream("/s/" + currentMusic + ".mid"), "audio/midi");
			musicId = currentMusic;
			musicLoaded = true;
			music.setLoopCount(-1);
			music.start();
		} catch (Exception e) {
		}
	}

	static void stopMusic() {
		if (music != null) {
			music.close();
		}
		music = null;
		musicLoaded = false;
	}

	static void pauseMusic() {
		try {
			music.stop();
		} catch (Exception e) {
		}
	}

	static void resumeMusic() {
		try {
			music.start();
		} catch (Exception e) {
		}
	}

	static void initMusic() {
		currentMusic = 0;
	}

	static void enableSound() {
		soundOn = true;
	}

	static void startTitleMusic() {
		currentMusic = 0;
		startMusic();
	}

	/** Writes the game's progress to the record store `slot`; false on any failure. */
	static boolean saveGame(String slot) {
		try {
			Game2 world = Game2.getInstance();
			Player p = world.player;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(1);
			out.writeUTF(p.heroName);
			// setup adds the weapon's bonus again on load, so it is saved without it.
			int[] v = {Actor.heroType, Game2.heroIndex, p.getX(), p.getY(), p.facing, p.level, p.hp,
					p.attack - itemTable[findItemIndex(p.equipment[0])][6], p.defense, p.mp, p.gold, p.exp,
					p.nextLevelExp, p.maxHp, p.maxMp, p.maxHpBase, p.maxMpBase, p.targetIndex, p.tileset, mapId,
					Enemy.killCount};
			for (int i = 0; i < v.length; i++) {
				out.writeInt(v[i]);
			}
			for (int i = 0; i < p.inventory.length; i++) {
				for (int j = 0; j < p.inventory[i].length; j++) {
					out.writeInt(p.inventory[i][j]);
				}
			}
			byte[][] flags = progressFlags(world);
			for (int i = 0; i < flags.length; i++) {
				out.write(flags[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(slot, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Restores what saveGame wrote; false if the slot is missing or unreadable. Loads no level. */
	static boolean loadGame(String slot) {
		try {
			RecordStore store = RecordStore.openRecordStore(slot, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (in.readByte() != 1) {
				return false;
			}
			Game2 world = Game2.getInstance();
			Player p = world.player;
			p.heroName = in.readUTF();
			int[] v = new int[21];
			for (int i = 0; i < v.length; i++) {
				v[i] = in.readInt();
			}
			for (int i = 0; i < p.inventory.length; i++) {
				for (int j = 0; j < p.inventory[i].length; j++) {
					p.inventory[i][j] = in.readInt();
				}
			}
			byte[][] flags = progressFlags(world);
			for (int i = 0; i < flags.length; i++) {
				in.readFully(flags[i]);
			}
			Actor.heroType = v[0];
			Game2.heroIndex = v[1];
			p.warpTo(v[2], v[3]);
			p.facing = (byte) v[4];
			p.level = v[5];
			p.hp = v[6];
			p.attack = v[7];
			p.defense = v[8];
			p.mp = v[9];
			p.gold = v[10];
			p.exp = v[11];
			p.nextLevelExp = v[12];
			p.maxHp = v[13];
			p.maxMp = v[14];
			p.maxHpBase = v[15];
			p.maxMpBase = v[16];
			p.targetIndex = v[17];
			p.tileset = v[18];
			loadTileset(p.tileset);
			mapId = v[19];
			Enemy.killCount = v[20];
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The flag arrays saved with the game, read and written in place. */
	private static byte[][] progressFlags(Game2 world) {
		return new byte[][] {world.player.equipment, world.player.flags, Player.keyItems, Player.chestOpened,
				Enemy2.collectedFlags, Enemy2.clearedFlags, EffectSprite.zeros, world.keyFlags, world.flagStates,
				Game2.flagBits};
	}
	// ---- tables ----
	/** Menu and message texts; 36..39 are the save slots and their record store names. */
	static final String[] labels = {
		"", "", "Items", "Tasks", "Help", "System", "Buy", "Sell", "Leave", "Back", // 0
		"Save", "Sound: off", "Sound: on", "To title", "Discard this item?", "", "", "", "Game saved", "", // 10
		"", "", "", "Lance", "", "No saved game", "Arms", "Later", "", "  Price: ", // 20
		"Cannot use", "Not for your class", "", "Not enough gold", "Bag is full", "Back to title",
		"Slot 1", "Slot 2", "Slot 3", "Slot 4", // 30
		"Paused", "Press 5 to resume", "Loading...", "", "Current task", "Story", "", "", "You have fallen",
		"Continue", // 40
		"The End", "Press 5", "Info", "", "Target: ", "Defeated: ", "", "Status", "Class", "Level", // 50
		"Exp", "HP", "MP", "Defense", "Attack", "", "", "", "", "", // 60
		"OK", "Cancel" }; // 70
	static final String[] aboutLines = {
		"An action role-playing game", "for 240x320 phones", "",
		"Arrows or 2/4/6/8: walk", "5: attack, talk", "*: special attack (full MP)",
		"0: map", "Left soft key: menu", "#: skip the opening scenes" };
	static boolean hasSequence(int type) { return type >= 0 && type < Enemy2.sequenceTable.length; }

	/**
	 * Parts per actor type (Enemy.typeData row). Frame f (1 stand, 2-3 walk,
	 * 4-5 attack, 6 hurt, 7 down, 8 cast) is clip record (f-1) % n + 1, bottom-centred on the 16x16 footprint.
	 */
	static final byte[][][] actorParts = new byte[Enemy.typeData.length][][];
	/** 54 clip records of 16x16 on hitImages[0], 8 per row, 4 rows. */
	static final byte[] effectClips = new byte[54 * 4];

	static {
		for (int t = 0; t < actorParts.length; t++) {
			byte[] clips = Enemy.typeData[t];
			int n = clips.length / 4;
			actorParts[t] = new byte[8][];
			for (int f = 0; f < 8; f++) {
				int r = n == 0 ? 0 : f % n * 4;
				actorParts[t][f] = n == 0 ? new byte[0]
						: new byte[] {(byte) (r / 4 + 1), (byte) (8 - clips[r + 2] / 2), (byte) (16 - clips[r + 3])};
			}
		}
		for (int i = 0; i < 54; i++) {
			effectClips[i * 4] = (byte) (i % 8 * 16);
			effectClips[i * 4 + 1] = (byte) (i / 8 % 4 * 16);
			effectClips[i * 4 + 2] = effectClips[i * 4 + 3] = 16;
		}
	}

	/** The same frame row for all four facings. */
	private static byte[][] facings(byte[] row) {
		return new byte[][] {row, row, row, row};
	}

	private static final byte[][] STAND = facings(new byte[] {1}), WALK = facings(new byte[] {2, 2, 3, 3}),
			HURT = facings(new byte[] {6, 6, 6}), DOWN = facings(new byte[] {7}), KNOCK = facings(new byte[] {6, 6}),
			CAST = facings(new byte[] {8, 8, 8, 8, 8, 8, 8, 8}), COMBO = facings(new byte[] {4, 5, 5});

	/**
	 * Sequences [mode][facing] of 1-based frames: 1 idle, 2 stop, 3/4 walk, 5/13/14 melee, 6 hurt, 7 dead,
	 * 9 shoot, 10 cast, 11/12 area, 15 knock-back (0 and 8 unused).
	 */
	private static byte[][][] sequences(byte[][] strike, byte[][] combo, byte[][] shot) {
		return new byte[][][] {STAND, STAND, STAND, WALK, WALK, strike, HURT, DOWN, STAND, shot, CAST, shot, shot,
				combo, combo, KNOCK};
	}

	/** Enemy set whose attacks (5, 9, 11, 12) last ticks frames: an enemy in reach strikes once per ticks ticks. */
	private static byte[][][] enemySet(int ticks) {
		byte[] row = new byte[ticks];
		for (int i = 0; i < ticks; i++) {
			row[i] = (byte) (i < 2 ? 5 : 4);
		}
		return sequences(facings(row), COMBO, facings(row));
	}

	/** Hero sequences per hero; action 5 must be exactly 5 frames (Player acts on frame 4). */
	static final byte[][][][] heroSequences;
	static {
		byte[][][] hero = sequences(facings(new byte[] {4, 4, 4, 5, 5}), COMBO, facings(new byte[] {8, 8, 5}));
		heroSequences = new byte[][][][] {hero, hero, hero};
	}
	static final byte[][][] frameSet0 = enemySet(6), frameSet1 = enemySet(8), frameSet2 = enemySet(10),
			frameSet3 = enemySet(12), frameSet4 = enemySet(14), frameSet5 = enemySet(16), frameSet6 = enemySet(18);
	/** Only effectFrameSets[3] and effectSequences[2][d] are read (Enemy hit kind 2, d = direction). */
	static final byte[][][] effectFrameSets = {null, null, null, {{1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}}};
	static final byte[][][] effectSequences = {null, null, {{1, 1, 1}, {2, 2, 2}, {3, 3, 3}, {4, 4, 4}}};
	// ---- items and shops ----
	/**
	 * One row per item id: [0] kind (0..9 consumable, 10..39 gear, 40..69 weapon, 70+ special), [1] restore
	 * (1 hp, 2 mp, 3 both) / gear slot / hero class + 1, [2] icon frame + 1, [3] price, [4] hp restored / minimum
	 * level (for weapons also the owner hero), [5] mp restored, [6] bonus, [7] [8] % of max hp / mp, [9] mp cost %,
	 * [11] description text index + 1, [12] spell id.
	 */
	static short[][] itemTable = {
		{0, 1, 3, 30, 100, 0, 0, 0, 0, 0, 0, 1, 0, 0},
		{1, 2, 4, 30, 0, 30, 0, 0, 0, 0, 0, 2, 0, 0},
		{2, 3, 5, 80, 200, 50, 0, 0, 0, 0, 0, 3, 0, 0},
		{10, 1, 6, 100, 1, 0, 3, 10, 0, 0, 0, 4, 0, 0},
		{11, 2, 7, 120, 2, 0, 2, 0, 10, 0, 0, 5, 0, 0},
		{12, 3, 8, 90, 1, 0, 1, 0, 0, 0, 0, 6, 0, 0},
		{13, 4, 9, 200, 3, 0, 2, 5, 5, 0, 0, 23, 0, 0},
		{14, 4, 10, 300, 1, 0, 0, 20, 0, 0, 0, 24, 0, 0},
		{40, 1, 11, 100, 0, 0, 5, 0, 0, 60, 0, 28, 0, 0},
		{41, 1, 11, 400, 0, 0, 12, 0, 0, 50, 0, 65, 1, 0},
		{44, 2, 12, 100, 1, 0, 6, 0, 0, 60, 0, 66, 2, 0},
		{45, 2, 12, 400, 1, 0, 13, 0, 0, 50, 0, 67, 3, 0},
		{48, 3, 13, 100, 2, 0, 4, 0, 0, 60, 0, 51, 4, 0},
		{25, 4, 14, 10, 99, 0, 0, 0, 0, 0, 0, 68, 0, 0},
		{26, 4, 15, 10, 99, 0, 0, 0, 0, 0, 0, 69, 0, 0},
		{49, 3, 13, 400, 2, 0, 10, 0, 0, 50, 0, 70, 5, 0},
		{71, 0, 16, 150, 0, 0, 0, 0, 0, 0, 0, 71, 0, 0},
		{42, 1, 11, 800, 0, 0, 20, 5, 0, 40, 0, 72, 7, 0},
		{43, 1, 11, 1500, 0, 0, 30, 10, 0, 40, 0, 56, 8, 0},
		{46, 2, 12, 800, 1, 0, 21, 5, 0, 40, 0, 57, 5, 0},
		{50, 3, 13, 800, 2, 0, 17, 0, 5, 40, 0, 58, 6, 0},
		{51, 3, 13, 1500, 2, 0, 26, 0, 10, 40, 0, 59, 7, 0},
		{16, 1, 6, 400, 4, 0, 6, 15, 0, 0, 0, 60, 0, 0},
		{3, 1, 3, 70, 300, 0, 0, 0, 0, 0, 0, 61, 0, 0},
		{4, 2, 4, 70, 0, 50, 0, 0, 0, 0, 0, 62, 0, 0},
		{17, 4, 9, 250, 2, 0, 0, 0, 15, 0, 0, 63, 0, 0},
		{47, 2, 12, 1500, 1, 0, 31, 10, 0, 40, 0, 64, 6, 0}
	};
	/** Item ids sold by each shop id. */
	static byte[][] shopItems = {
		{0, 1, 2, 3, 4, 5, 17, 9, 11, 15, 19, 20},
		{0, 1, 23, 24, 6, 7, 22, 25, 16}
	};

	static int findItemIndex(int kind) {
		for (int i = 0; i < itemTable.length; i++) {
			if (itemTable[i][0] == kind) {
				return i;
			}
		}
		return -1;
	}
}

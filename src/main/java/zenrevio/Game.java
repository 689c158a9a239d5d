package zenrevio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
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
	// ---- part 1: screen, camera, cursor, coordinates, drawing, text layout (issue 5) ----
	static int screenWidth, screenHeight, viewWidth, viewHeight, cameraX, cameraY, panelHeight;
	static int cursor, page, pageCount, pageProgress, dialogStep, itemHighlight;
	static boolean pageReady;
	static final int textColor = 0xFFFFFF, shadowColor = 0x000000, promptColor = 0xFFFF00, promptShadow = 0x000000;
	static boolean[][] coverMask = new boolean[0][0];

	int[] textState = new int[4];

	void drawDialog(Graphics g, String text, int x, int y, int lines, int width, int height) {}
	void drawDialogInstant(Graphics g, String text, int x, int y, int lines, int width, int height) {}

	static void cursorDown(int last, int first) {}
	static void cursorUp(int first, int last) {}
	static int toScreenX(int x) { return x - cameraX; }
	static int toScreenY(int y) { return y - cameraY; }
	static int toTileX(int px) { return px >> 4; }
	static int toTileY(int py) { return py >> 4; }
	static boolean isOnScreen(int x, int y, int w, int h) { return false; }
	static int random(int n) { return 0; }
	static int random(int min, int max) { return min; }
	static byte[] stepOffset(int dir, int dist, boolean forward) { return new byte[2]; }

	static void drawTile(Graphics g, int x, int y, int w, int h, int frame, Image img) {}
	static void drawTileFlipped(Graphics g, int x, int y, int w, int h, int frame, Image img) {}
	static void drawClip(Graphics g, int sx, int sy, int w, int h, int dx, int dy, Image img) {}
	static void drawClipFlipped(Graphics g, int sx, int sy, int w, int h, int dx, int dy, Image img) {}
	static void drawPart(Graphics g, int sx, int sy, int w, int h, int dx, int dy, int part, Image img) {}
	static void drawClipped(Graphics g, short[] rect, int dx, int dy, Image img) {}
	static void drawNumber(Graphics g, int value, int x, int y, int digitW, int digitH, Image digits) {}
	static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int textColor, int outlineColor) {}
	static void drawShadowed(Graphics g, String s, int x, int y, int anchor, int textColor, int shadowColor) {}
	static void drawWrapped(Graphics g, String s, int x, int y, int anchor, int textColor, int outlineColor, int maxWidth) {}
	static boolean drawPagedText(Graphics g, int[] bounds, String text, int page) { return false; }
	static void drawScrollText(Graphics g, String text, int x, int y, int linesPerPage, int panelTarget) {}
	static void drawMessage(Graphics g, String msg) {}
	static void drawBox(Graphics g, int x, int y, int w, int h) {}
	static void drawArrow(Graphics g, int x, int y, int color) {}
	static void drawHighlight(Graphics g, int x, int y, int w, int h, int border) {}
	static void drawSparkle(Graphics g, int x, int y, int size) {}
	static void drawMap(Graphics g) {}
	static void drawMapEffects(Graphics g) {}
	static void markCover(int left, int top, int right, int bottom) {}
	static void drawObjectLayer(Graphics g) {}
	static void drawTopLayer(Graphics g) {}
	// ---- part 2: loading, images, texts, sound, save/load (issue 6) ----
	private final Game2 owner;
	int loadState;

	Game(Game2 owner) {
		this.owner = owner;
	}

	void beginLoad(int what) {}
	void loadMap(int map) {}
	short[][] readSection(int map, int section) { return new short[0][]; }
	void initSprites() {}

	static Image[] splashImages = new Image[4], images = new Image[4], uiImages = new Image[8], iconImages = new Image[1];
	static Image[] effectImages = new Image[3], hitImages = new Image[2], frameImages = new Image[2], trapImages = new Image[5];
	static Image[] overlayImages = new Image[8], npcImages = new Image[17], enemyParams = new Image[17], shadowImages = new Image[1];
	static Image[] tileImages = new Image[1], mapImages = new Image[10], layerImages = new Image[3];
	static Image effectImage, presetImage;

	static void loadLogo() {}
	static void loadHeroSelect() {}
	static void loadHero(int kind, int hero) {}
	static void loadMenuImages(int which) {}
	static void setupScreen(int s) {}
	static void loadTileset(int t) {}
	static void loadImage(int kind, int type) {}
	static void loadFrame(int frame) {}
	static String resourcePath(int kind, String name) { return "/" + kind + "/" + name + ".png"; }
	static void releaseMap() {}
	static void finishLoading() {}

	static String[] texts;
	static void loadTexts(int set) {}

	static int mapId, frameTicks, shopIndex;
	static short[][] entityData, tileMap = new short[1][1], objectLayer = new short[0][], topLayer = new short[0][];
	static short[] blockedTiles = new short[0];
	static Object[] soundData = new Object[1];

	static boolean soundOn, musicLoaded;
	static int currentMusic;
	static void playMusic(int id, int context) {}
	static void startMusic() {}
	static void stopMusic() {}
	static void pauseMusic() {}
	static void resumeMusic() {}
	static void initMusic() {}
	static void enableSound() {}
	static void startTitleMusic() {}

	static boolean saveGame(String slot) { return false; }
	static boolean loadGame(String slot) { return false; }
	// ---- part 3: tables (issue 7) ----
	static String[] labels = new String[72];
	static String[] aboutLines = {};
	static short[][] itemTable = {};
	static byte[][] shopItems = {};

	static int findItemIndex(int kind) { return -1; }
	static boolean hasSequence(int type) { return type >= 0 && type < Enemy2.sequenceTable.length; }

	static byte[][][] actorImages = {}, enemyImages = {}, npcFrameData = {};
	static byte[][][][] heroImages = {};
	static byte[][][] frameSet0, frameSet1, frameSet2, frameSet3, frameSet4, frameSet5, frameSet6;
	static byte[][][] firstNpcFrames, secondNpcFrames, thirdNpcFrames, fourthNpcFrames, fifthNpcFrames;
	static byte[] effectClips = {};
	static byte[][][] effectFrameSets = {}, effectSequences = {};
}

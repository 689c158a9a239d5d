/*
 * Runs the whole game on one full-screen canvas that is also the body of its own loop thread. Each
 * run() tick latches keys from keyBuffer, handles input for the current screenState (and inside
 * the game screen for subState, subMenu, actionType or actionState), updates the world or timers,
 * then repaints and waits for the rest of 60 ms; paint draws from the same state fields. Level
 * content lives in static pools (npcs, enemies, traps, floating texts, effects, map sprites and
 * two Enemy2 pools) that are built once, emptied by clearLevelData and refilled by loadStage from
 * stageTable and selectedIds. A new level is entered through enterState or enterStage, which shows
 * the loading screen, and run hands control back once game.loadState reaches 2 and the load bar is
 * done. Quest progress sits in player.flags (0 untouched, 1 given, 2 finished) and is moved by
 * onTileAction, findStartTask, enterStage and handleEvent from the rows of taskTable.
 */
package zenrevio;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that also serves as the Runnable of its loop thread. The constructor
 * stores itself in instance, and getInstance and several methods reach the same object through
 * that static field.
 */
public final class Game2 extends FullCanvas
        implements Runnable {

    /**
     * Created and started once by the constructor; run() is its body and destroys the midlet when
     * the loop ends.
     */
    private Thread gameThread;
    static Font font;
    /**
     * Font.getFont(64, 0, 8) asks MIDP for the proportional face, plain style and small size. The
     * assignment inside the initializer also fills font, so both are set during class
     * initialization; fontHeight is that font's height plus two pixels.
     */
    static int fontHeight = (font = Font.getFont(64, 0, 8)).getHeight() + 2;
    /**
     * Four key slots. keyPressed writes a code into [2] and [3], keyReleased clears only [3]. Each
     * run() tick copies [2] into [1] and [3] into [0], then zeroes [2], so [1] holds a key pressed
     * since the previous tick for exactly one tick and [0] holds the key still held down. Menus
     * read [1]; free play passes both to player.onKey.
     */
    byte[] keyBuffer = new byte[4];

    /**
     * Top-level screen read by both paint and run: 0 logo, 9 sound choice, 8 intro splash, 1 title
     * menu, 6 hero selection, 7 hero details, 3 loading, 2 game world and its menus, 5 full-screen
     * scroll panel chosen by mode.
     */
    private static byte screenState;
    /**
     * Screen to return to once loading ends; changeState(2) stores 2 here and run passes it back
     * to changeState when game.loadState reaches 2.
     */
    private byte pendingState;

    /**
     * Loop flag; exitGame clears it and run() then destroys and notifies the midlet.
     */
    private boolean running;
    /**
     * Cleared by hideNotify. While false, run skips input and updates and only watches for key 53
     * (the 5 key) to resume, and paint draws a two-line notice on a plain background instead of
     * any screen.
     */
    private static boolean visible;
    /**
     * Shared generator for the flashing colours of the status bar, skip hint and minimap, and for
     * sparkle positions and sizes.
     */
    static Random random = new Random();
    /**
     * Separate from the floating text pool; only the intro splash (screen 8) draws it, through
     * drawAnimation.
     */
    private FloatingText floatingText = new FloatingText();
    /**
     * Set by the constructor and returned by getInstance.
     */
    private static Game2 instance;

    /**
     * Nine floating text slots; visible marks a taken slot, and findFreeFloat hands out the first
     * free one.
     */
    private static FloatingText[] floatingTexts = new FloatingText[9];
    /**
     * Eleven map sprite slots filled in loadStage from ids 110 to 239; active marks a slot in use,
     * and paint, drawMinimap and findSpriteFrame skip inactive ones.
     */
    static final SpriteFrame[] spriteFrames = new SpriteFrame[11];
    /**
     * Ten pickup slots used by handleItem; type -1 marks a free slot, and Enemy2.clearedFlags
     * hides a pickup already collected.
     */
    static final Enemy2[] enemyPoolB = new Enemy2[10];
    /**
     * Twenty scene object slots. handleObject may take any free slot from 0 up, while handleGate,
     * findGate and the gate update use only slots 16 to 19. type -1 marks a free slot, and the
     * collision queries pick objects out by type (4, 8, 9).
     */
    static final Enemy2[] enemyPoolA = new Enemy2[20];
    /**
     * Four slots for spawnEffect; the active field marks use, and findEffect and paint test it.
     */
    static final EffectSprite[] effectSprites = new EffectSprite[4];
    /**
     * Ten slots for spawnEffects, one per effect part; isActive marks use, and each active one
     * damages enemies on every scene or play tick.
     */
    private static EffectSprite[] effects = new EffectSprite[10];
    /**
     * Eleven trap slots split between spawnTrap (0 to 2) and spawnTrapAt (3 to 10); finished marks
     * a free slot.
     */
    private static Trap[] traps = new Trap[11];

    /**
     * Field initializers run before the constructor body, so Player and Game receive this before
     * instance is set and before any pool is built.
     */
    Player player = new Player(this);
    /**
     * Holds the loader state (loadState, beginLoad) and the dialog text state used here; loadState
     * 2 is what screens wait for before drawing level content.
     */
    private Game game = new Game(this);
    /**
     * Seven npc slots; level 0 marks an empty slot and also serves as the npc id that taskTable
     * columns 3 and 4 are compared with.
     */
    final Npc[] npcs = new Npc[7];
    /**
     * Eleven enemy slots; enemyId 0 marks an empty slot.
     */
    private Enemy[] enemies = new Enemy[11];
    /**
     * Sub-state, mostly of screen 2: 0 scene playing, 1 dialog, 2 free play, 3 scene dialog, 4
     * pause menu, 5 shop buying, 7 shop menu, 8 shop selling, 10 teleport prompt. Other screens
     * also store values here (1, 8, 9), and loadStage reads it to choose between scene spawns (0)
     * and map spawns.
     */
    static byte subState;
    /**
     * Set when a new game starts from the hero details screen; drawSparkles then shows sparkles
     * for 110 frames and clears it.
     */
    private boolean loading;
    /**
     * Per-frame sort buffer for drawScene, one row {kind, slot index, sort y} per drawn thing.
     * markCoverage reads the same rows, so it has to run after drawScene in the same frame, as
     * paint does.
     */
    private static int[][] drawList = new int[30][3];
    /**
     * Number of rows drawScene filled this frame; markCoverage loops over the same count.
     */
    private int drawCount;

    private int yOffset = -155;
    /**
     * True while a dialog is shown; paint then draws the dialog instead of the status bar, and run
     * routes keys to dialog paging. endDialog clears it.
     */
    public boolean paused;
    /**
     * Set by the update step in sub-states 1 and 3 and cleared by endDialog; paint and input treat
     * it like paused.
     */
    private static boolean suspended;
    /**
     * Panel mode for screen 5, set by startScene: 4 scrolls text 86 page by page and then returns
     * to the title, 6 grows a panel offering a restart in place or a return to the title.
     */
    private byte mode;
    /**
     * Tip shown on the loading screen when no task is running; -1 means none chosen yet. It is
     * picked on the first loading frame and reset when loading ends, so one load keeps one tip.
     */
    private byte tipIndex = -1;
    /**
     * Maps a dialog id to a Game.texts index when no npc is involved; onTileAction reads
     * dialogTexts[pendingAction]. run passes ids 0 and 14 for first visits.
     */
    private static byte[] dialogTexts = {80, 83, 83, 84, 85, 92, 87, 87, 90, 91, 92, 93, 93, 94, 96};
    /**
     * Counts run ticks on the logo screen.
     */
    private int tickCounter;
    /**
     * Title screen page: 1 intro animation, 2 main list, 4 about, 5 help, 8 load failure notice, 9
     * save slot list, 10 channel prompt, 11 exit prompt, 12 last prompt before exiting.
     */
    private byte menuState;
    /**
     * Small shared animation counter; screens wrap it at different limits (0 to 3 for the title
     * arrows, 0 to 5 for prompts, 3 or 5 for the minimap player dot), and clearLevelData resets
     * it.
     */
    private byte menuFrame;
    /**
     * Label indices; only entry 4 changes, flipping between 11 and 12 with the sound setting in
     * step with menuIconIds[1].
     */
    private byte[] menuText = {19, 20, 21, 22, 12, 13};
    /**
     * Text box {x, y, width, height} for Game.drawPagedText, set on entering the title and reused
     * by the in-game help page.
     */
    private static int[] textBounds = new int[4];
    /**
     * Last result of drawPagedText. The down key advances Game.cursor, used as the page number on
     * help pages, only while it is true, and paint draws a down arrow instead of the back label
     * while it is true.
     */
    private static boolean textDone;
    /**
     * Ids of what the current map holds, read by loadStage for map sprites (110 to 239), scene
     * objects (300 up) and the npc and enemy rows. clearLevelData sets it to null, so it has to be
     * filled before a load with subState other than 0 reaches loadStage.
     */
    static short[] selectedIds;

    static final byte[] trapDamage = {
            5, 6, 7, 8, 9, 5, 5, 5, 5, 5, 5, 5, 5
    };

    /**
     * Dialog source: 1 for ordinary dialogs and npc talk, 3 for scene dialogs started by
     * sceneStep. Other values are stored by onTileAction and nothing more happens.
     */
    private int infoMode = 1;
    /**
     * npc slot and facing saved by onTileAction so endDialog can unfreeze that npc.
     */
    private int npcIndex;
    private int npcDir;
    /**
     * Game.texts index of the dialog being shown, or -1 for none. onTileAction only accepts a new
     * npc dialog while it is -1, and endDialog sets it back.
     */
    private int pendingAction = -1;
    /**
     * Frame count of the sparkle show in drawSparkles.
     */
    private int fadeTimer;

    /**
     * Height of the black bars drawn at top and bottom during scenes; it grows by 3 per frame up
     * to 30.
     */
    private int overlayHeight = 0;
    /**
     * Label indices of the five pause menu rows, in the order run handles them: inventory, stats,
     * task page, options, resume.
     */
    private byte[] mainMenuIds =
            {2, 57, 3, 5, 49};

    /**
     * Start offset of the scrolling item descriptions. Text x is a copy's spacing times its number
     * minus scrollPos, so -155 makes the first copy start 155 pixels from the left edge and slide
     * left 3 pixels per frame.
     */
    private int scrollBase = -155;
    private int scrollPos = scrollBase;
    private int scrollX = 0;
    /**
     * selectedSlot is the inventory cell the action buttons act on; targetSlot is the action
     * button chosen in actionType 4 (0 use or equip, 1 discard, 2 back).
     */
    private int selectedSlot = 0;
    private int targetSlot = 0;
    /**
     * Label indices of the four option rows handled in run: save slots, sound, help, quit to
     * title. Entry 1 is 12 or 11 to show the sound state.
     */
    private byte[] menuIconIds =
            {10, 12, 4, 13};
    /**
     * Label indices 36 to 39 of the four save slots. Save and load also use Game.labels[cursor +
     * 36] as the slot name, so row 2 is saved and loaded under labels[38].
     */
    private byte[] statusLabels =
            {36, 37, 38, 39};
    /**
     * Copy of Game.texts[0] taken on entering the title, so the in-game help page still has its
     * text after Game.texts is freed.
     */
    private String helpText;
    /**
     * Pause menu page: 1 main list, 2 task page, 3 options, 7 inventory, 8 help, 10 saved notice,
     * 12 save slots, 14 stats; run sets -1 when leaving from the numbered list.
     */
    private static byte subMenu;
    /**
     * Inventory mode inside subMenu 7: 5 browsing the grid, 4 the three action buttons, 6 discard
     * prompt, 13 a numbered list of five entries.
     */
    private static byte actionType = 5;
    /**
     * Number of cursor positions in the current inventory mode: 3 buttons or the whole inventory.
     */
    private int sequenceLen = 0;
    /**
     * General counter shared by many screens and by both paint and run: title animation frame,
     * chosen hero (0 to 2), two-way choices (0 or 1), numbered list entry (0 to 4) and the minimap
     * pulse (3 to 13). Screens reset it on entry, so a value left by one screen carries no meaning
     * in another.
     */
    private static volatile int timer;
    /**
     * Hero selection pose, cycling 0, 1, 2, -2, -1; its absolute value picks the frame and a
     * negative value draws the chosen hero mirrored. The in-game help page also uses it as a blink
     * counter.
     */
    private byte shakeStep;
    /**
     * Shop mode: 0 browsing, 3 no room for the bought item, 4 not enough gold, 5 item not flagged
     * usable, 6 confirm buttons. Any key dismisses the messages of 3 to 5.
     */
    private byte actionState = 0;
    /**
     * Shop cursor, copied from Game.cursor on every shop tick; hero selection also counts ticks
     * between pose changes in it.
     */
    private int cursorPos;
    /**
     * Shop confirm button, 0 being the first button, which confirms. The hero selection title wave
     * also uses it to carry an offset between lines and from frame to frame.
     */
    private int swapFlag;
    /**
     * Reused counter: the shop grid size (the inventory length, set every shop tick), the frame
     * count of the hero selection title wave, and a 0/1 blink on the hero details screen.
     */
    private int frameCount;
    /**
     * Shop flags recomputed each tick for the item under the cursor. A purchase needs both; when
     * hasTarget is false the description line shows labels[31], and when only hasStatus is false
     * it shows labels[30].
     */
    private boolean hasTarget;

    private boolean hasStatus;
    private boolean selling;
    /**
     * While true paint draws the minimap; enterStage clears it.
     */
    boolean dirty;
    /**
     * Single shared buffer returned by toMinimap; every call overwrites it, so each result has to
     * be used before the next call.
     */
    private static int[] tileCoord = new int[2];
    /**
     * Tick counter for hp and mp regeneration in free play.
     */
    private volatile int regenTimer;
    /**
     * Dialog panel flag. paint draws the panel frame while it is false and sets it false after
     * each dialog frame. Once the dialog ends, run shrinks Game.panelHeight by 5 per tick and sets
     * this back to true when the height falls below 0, so the frame closes over a few ticks.
     */
    private boolean needRedraw;
    /**
     * Chosen hero, 0 to 2. It indexes the hero texts and frames, and limits the wieldable weapon
     * kinds to 40 + 4 * heroIndex through 43 + 4 * heroIndex.
     */
    static int heroIndex;
    /**
     * One flag per task row; findStartTask sets it the first time it meets that task already
     * finished, and that call returns -1.
     */
    static byte[] flagBits = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Screen x and y of each hero's name and sprite on the selection screen, read at
     * heroCoords[timer * 2] and [timer * 2 + 1]; hero 1 is drawn at (72, 172).
     */
    private static short[] heroCoords = {
            112, 108, 72, 172, 155, 172
    };
    /**
     * Teleport target: destIndex is a 1-based map number that names the map through
     * Npc.mapNames[destIndex - 1] and becomes Game.mapId; destX and destY are the arrival
     * position.
     */
    static int destIndex;
    static int destX;
    static int destY;
    /**
     * Four fill colours for drawFrame, outermost ring first.
     */
    private static int[] panelColors =
            {5917250, 7562066, 8680291, 3617326};
    /**
     * One row per stage: [0] map id, [1] task to start, [3] tileset, [6] and [7] start position,
     * [10] task to finish, -1 meaning none; from [11] on, ids matched against Actor.npcSpawns and
     * Actor.enemySpawns, of which loadStage reads as many as its group count for the stage. Rows
     * have different lengths, so a group count has to stay within its row.
     */
    static final short[][] stageTable = {
            {38, 16, 38, 0, 0, 0, 100, 180, 38, 1, -1, 21, 22, 23, 24, 0, 10, 11, 12, 13},
            {2, -1, 2, 1, 0, 0, 150, 20, 2, 1, -1, 25, 35, 36, 1, 14, 19, 20},
            {14, -1, 14, 2, 0, 0, 0, 297, 14, 1, 3, 37, 39, 40, 41, 42, 2, 21, 23, 24, 25, 26},
            {37, -1, 0, 3, 0, 0, 240, 245, 0, 1, -1, 38, 31, 32, 33, 34, 3, 22, 15, 16, 17, 18},
            {48, 1, 48, 4, 0, 0, 125, 210, 48, 1, -1, 26, 27, 4, 27, 28},
            {20, 8, 1, 5, 0, 0, 110, 410, 20, 1, 7, 28, 5, 29},
            {26, 10, 26, 6, 0, 0, 5, 202, 26, 1, 9, 43, 6, 30},
            {30, 12, 30, 7, 0, 0, 140, 200, 30, 1, 11, 29, 7, 31},
            {31, 15, 31, 8, 0, 0, 160, 150, 31, 1, 14, 8},
            {8, 4, 13, 9, 0, 0, 136, 333, 8, 1, 3, 30, 9, 32}};
    /**
     * Animation tables for the quest markers over npcs; updateNpcMarker passes frameSets[0] for a
     * task ready to give and frameSets[1] for a running one.
     */
    static final byte[] frameOffsets;
    static final byte[][] frameSizes;
    static final byte[][] frameSets;
    private boolean resumeSound;
    private int loadBarWidth;
    /**
     * Six title background colours, chosen as stateColors[timer % 6].
     */
    private static int[] stateColors;
    /**
     * Layout of the last exit prompt: y of its first line, gap between its three lines, and the
     * line step of the channel prompt.
     */
    private int menuTop;
    private int menuSpacing;
    private int menuLineSpace;
    /**
     * Strings of the exit and channel prompts (menuState 10 to 12), picked by index in paint.
     */
    private String[] menuStrings;
    /**
     * Paint count on the intro splash; after 50 paints the title opens.
     */
    private int introTimer;
    /**
     * drawTopBar's coin animation counter, running 0 to 3 * cycleDivisor.
     */
    private int cycleIndex;
    private int cycleDivisor;
    /**
     * Pairs of source x and width in uiImages[4], read at (cycleIndex * 2) / cycleDivisor and the
     * entry after it.
     */
    private static byte[] cycleTable;
    /**
     * Four-frame counter (0 to 3) for the grid cursors and the hero sprite.
     */
    private int animFrame;
    /**
     * Seven first-visit flags: run sets entry 0 on map 1, 1 on map 5, 2 on map 10, 3 on map 23, 4
     * on map 27, and 5 and 6 on maps 35 and 36. resetGame clears them.
     */
    byte[] flagStates;
    /**
     * Set by a key press while dialogStep is 0; paint then draws the dialog through
     * drawDialogInstant with dialogStep forced to 1.
     */
    private boolean autoAdvance;
    /**
     * Fourteen entries cleared by resetGame.
     */
    public byte[] keyFlags;
    // per task: id, start requirement, finish requirement, giver npc, finisher npc, start text, reward text, reminder text
    private static byte[][] taskTable;
    /**
     * Fourteen line offsets rising 0 to 6 and back, copied into bounceOffsets whenever hero
     * selection opens so the title wave restarts from the same shape.
     */
    private static byte[] bounceTable;
    private byte[] bounceOffsets;

    static {
        byte[][] itemGroups = {{0}, {1, 2}, {3, 4}, {5, 6}, {7, 8, 9, 10}, {11, 12, 13, 14, 15, 16},
                {17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {27}, {31, 32, 33, 34, 35, 36, 37}, {38}, {39, 40, 41, 42},
                {43, 44, 45}, {46, 47}, {48, 49}, {50}, {51, 52}, {53, 54, 55, 56}, {57, 58, 59, 60, 61}, {62, 63, 64},
                {65, 66, 67, 68}, {69, 70}, {71, 72}, {73, 74, 75, 76, 77}, {78}, {79}, {80}, {81, 82, 83}, {84, 85},
                {86, 87}, {88}, {89, 90, 91, 92, 93, 94, 95, 96, 97, 98}, {99}, {105}, {106, 107}, {108, 109, 110, 111},
                {112}, {113, 114}, {115, 116, 117}, {118, 119}, {120}, {121, 122}, {123, 124}, {125}, {-127}, {-126},
                {-125}, {100}, {101}, {102}, {103}, {104}, {126, 127}};
        frameOffsets = new byte[]{32, 0, 16, 16, 48, 0, 16, 16, 64, 0, 10, 16, 74, 0, 10, 16, 84, 0, 10, 16, 94, 0, 10, 16};
        frameSizes = new byte[][]{{1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}, {4, 0, 0, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}};
        frameSets = new byte[][]{{3, 3, 5, 5}, {4, 4, 6, 6}, {1, 1, 2, 2}};
        stateColors = new int[]{16777215, 13814727, 9999496, 5853772, 9999504, 13814727};
        cycleTable = new byte[]{0, 13, 13, 8, 21, 5, 13, 8};
        // Worked row: task 1 is {1, 1, 1, 21, 21, 8, 10, 9}, so npc 21 both gives and finishes it,
        // start requirement 1 and finish requirement 1 apply, and its start, reward and reminder
        // texts are 8, 10 and 9.
        taskTable = new byte[][]{{0, -1, 0, 3, -1, 6, 7, 7, 1, -1}, {1, 1, 1, 21, 21, 8, 10, 9, -1, -1},
                {2, 2, -1, 21, 14, 10, 82, 11, -1, -1}, {3, 3, 2, 14, 14, 12, 81, 13, -1, -1},
                {4, 4, 3, 14, 21, 14, 81, 15, -1, -1}, {5, 5, 4, 21, 21, 16, 81, 17, -1, -1},
                {6, 6, 5, 21, 15, 18, 82, 19, -1, -1}, {7, 7, 6, 15, 15, 20, 80, 21, -1, -1},
                {8, 8, 7, 29, 29, 81, 24, 24, -1, -1}, {9, 9, 8, 14, 14, 25, 80, 26, -1, -1},
                {10, 9, 8, 14, 14, 25, 26, 25, -1, -1}, {11, 10, 9, 15, 15, 28, 30, 29, -1, -1},
                {12, 11, 10, 15, 15, 28, 28, 28, -1, -1}, {13, 12, 11, 15, 15, 29, 30, 29, -1, -1}};
        bounceTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 6, 5, 4, 3, 2, 1, 0};
    }

    /**
     * Builds the whole game: sets Game's screen size to 240 by 320, enters the logo screen, fills
     * every pool, makes the canvas the current display and starts the loop thread.
     */
    public Game2() {
        cursorPos = 0;
        swapFlag = 0;
        hasTarget = true;
        hasStatus = true;
        selling = true;
        needRedraw = true;
        resumeSound = false;
        loadBarWidth = 0;
        menuTop = 75;
        menuSpacing = 20;
        menuLineSpace = 25;
        // Prompt strings picked by index in paint: 0 to 2 and 6, 7 for the last exit prompt, 3 to
        // 5 for the exit prompt, 8 to 11 for the channel prompt.
        menuStrings = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                "wap.channel.example", "\u5426", "\u662f", "\u786e\u8ba4\u9000\u51fa", "\u786e\u8ba4", "\u9000\u51fa",
                "\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053", "\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f",
                "\u786e\u5b9a", "\u8fd4\u56de"};
        introTimer = 1;
        cycleIndex = 0;
        cycleDivisor = 1;
        animFrame = 0;
        flagStates = new byte[7];
        keyFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Same length as bounceTable, so the arraycopy calls in onStateEnter and run fit exactly.
        bounceOffsets = new byte[bounceTable.length];
        // instance is set only here, after the field initializers already handed this to Player
        // and Game.
        instance = this;
        Game.screenWidth = 240;
        Game.screenHeight = 320;
        running = true;
        visible = true;
        // The logo screen opens first; run then moves from 0 to 9, 8 and the title (1).
        changeState((byte) 0);
        initPools();
        Display.getDisplay(ARPGmidlet.instance).setCurrent(this);
        // The thread is started last, after every pool is built, since run() updates and paints
        // from its first tick.
        Game2 game2 = instance;
        if (game2.gameThread == null) {
            game2.gameThread = new Thread(game2);
        }
        game2.gameThread.start();
    }

    /**
     * Builds every pooled object once; levels reuse them and only flip their free markers. Traps
     * start with finished set and floating texts with visible cleared, and both of those mean "free
     * slot".
     */
    private void initPools() {
        for (int i1 = 0; i1 < npcs.length; i1++) {
            npcs[i1] = new Npc(this);
        }
        for (int i1 = 0; i1 < enemies.length; i1++) {
            enemies[i1] = new Enemy(this);
        }
        for (int i1 = 0; i1 < effectSprites.length; i1++) {
            effectSprites[i1] = new EffectSprite(this);
            effectSprites[i1].running = false;
        }
        for (int i1 = 0; i1 < spriteFrames.length; i1++) {
            spriteFrames[i1] = new SpriteFrame();
        }
        for (int i1 = 0; i1 < traps.length; i1++) {
            if (traps[i1] == null) {
                traps[i1] = new Trap(this);
                traps[i1].finished = true;
            }
        }
        for (int i1 = 0; i1 < floatingTexts.length; i1++) {
            if (floatingTexts[i1] == null) {
                floatingTexts[i1] = new FloatingText();
                floatingTexts[i1].visible = false;
            }
        }
        for (int i1 = 0; i1 < enemyPoolA.length; i1++) {
            if (enemyPoolA[i1] == null) {
                enemyPoolA[i1] = new Enemy2(-1);
            }
        }
        for (int i1 = 0; i1 < enemyPoolB.length; i1++) {
            if (enemyPoolB[i1] == null) {
                enemyPoolB[i1] = new Enemy2(-1);
            }
        }
        for (int i1 = 0; i1 < effects.length; i1++) {
            effects[i1] = new EffectSprite(this);
            effects[i1].setActive(false);
        }
        for (int i1 = 0; i1 < flagStates.length; i1++) {
            flagStates[i1] = 0;
        }
    }

    /**
     * Shows the loading screen through changeState(2) and then sets subState to newState. The
     * order matters: changeState(2) writes subState 2 and starts the load from that value, and
     * applyState replaces it afterwards, so anything reading subState from then on sees newState.
     */
    final void enterState(byte newState) {
        changeState((byte) 2);
        applyState(newState);
    }

    /**
     * Sets subState and does the setup a sub-state needs. 4 (pause menu) resets cursor, paging and
     * slot choices, opens subMenu 1 and shows sound label 12 or 11; 5 and 8 (shop lists) pass the
     * number to Game.setupScreen; 7 (shop menu) starts a load through game.beginLoad(7); 10
     * (teleport prompt) sets timer 0 so the first option starts chosen. Other values only set
     * subState.
     */
    final void applyState(byte newState) {
        subState = newState;
        switch (newState) {
            case 4:
                Game.setupScreen(4);
                Game.cursor = 0;
                Game.page = 0;
                this.targetSlot = 0;
                Game.pageProgress = 0;
                this.selectedSlot = 0;
                subMenu = 1;
                if (Game.soundOn) {
                    this.menuIconIds[1] = 12;
                    return;
                }
                this.menuIconIds[1] = 11;
                return;
            case 5:
            case 8:
                Game.setupScreen(newState);
                return;
            case 7:
                game.beginLoad(7);
                return;
            case 10:
                timer = 0;
                return;
            default:
                break;
        }
    }

    /**
     * While the loading screen (3) is up, any call ends loading through Game.finishLoading and
     * sets screenState directly with no entry work; run leaves loading this way. Otherwise 0, 1,
     * 5, 6, 8 and 9 are set and entered through onStateEnter, 2 starts a load, and 7 is ignored
     * because run sets screen 7 itself.
     */
    private void changeState(byte state) {
        if (screenState == 3) {
            Game.finishLoading();
            screenState = state;
            return;
        }
        switch (state) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
                screenState = state;
                onStateEnter(screenState);
                return;
            case 2:
                // Load path: remember 2 as the destination, show screen 3, put subState at 2,
                // reset the loader and free the old level with a garbage collection before
                // onStateEnter(2) starts the new load, so the old level's data is released before
                // the new one is read.
                pendingState = state;
                screenState = 3;
                subState = 2;
                game.loadState = 0;
                clearLevelData();
                System.gc();
                onStateEnter(state);
                break;
            case 7:
                return;
            default:
                break;
        }
    }

    /**
     * Entry work for each screen, called by changeState after screenState is set (for 2, while the
     * loading screen is up).
     */
    private void onStateEnter(int state) {
        switch (state) {
            case 0:
                // Logo: Game.playMusic(-1, 0), tick count reset and the logo loaded.
                Game.playMusic(-1, 0);
                this.tickCounter = 0;
                Game.loadLogo();
                return;
            case 1:
                // Title: the main list opens at once (menuState 2), text set 4 is loaded and
                // texts[0] kept as helpText, timer starts at 10 and the cursor at the first row.
                Game.playMusic(0, 1);
                this.menuState = 2;
                Game.loadTexts(4);
                this.helpText = Game.texts[0];
                timer = 10;
                this.tickCounter = 0;
                Game.cursor = 0;
                textBounds[0] = 8;
                textBounds[1] = 8;
                // The paged text box starts at (8, 8) and is the screen width less twice the width
                // of one glyph wide and the screen height less two line heights tall.
                textBounds[2] = Game.screenWidth - 2 * font.stringWidth("\u5b59");
                textBounds[3] = Game.screenHeight - 2 * font.getHeight();
                return;
            case 2:
                // Game world: texts are reloaded if freed. For subState 0 or 2 the view is 240 by
                // 320 and the camera centred on the player before the load begins: a player at
                // (300, 200) gives camera (180, 40).
                if (Game.texts == null) {
                    Game.loadTexts(1);
                }
                switch (subState) {
                    case 0:
                    case 2:
                        Game.viewWidth = 240;
                        Game.viewHeight = 320;
                        Game.cameraX = player.getX() - Game.viewWidth / 2;
                        Game.cameraY = player.getY() - Game.viewHeight / 2;
                        game.beginLoad(2);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                timer = 0;
                return;
            case 6:
                // Hero selection: images loaded, timer 0 (hero 0 chosen) and the title wave reset
                // from bounceTable.
                Game.loadHeroSelect();
                timer = 0;
                System.arraycopy(bounceTable, 0, this.bounceOffsets, 0, bounceTable.length);
                break;
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * Called when the canvas is hidden. Sound is turned off, and resumeSound remembers to turn
     * it back on when play resumes. All key slots are cleared so no key stays held while away.
     */
    public final void hideNotify() {
        if (Game.soundOn) {
            // Loaded music is paused so run can resume it on return; otherwise it is stopped, and
            // run starts it again.
            if (Game.musicLoaded) {
                Game.pauseMusic();
            } else {
                Game.stopMusic();
            }

            this.menuText[4] = 11;
            this.menuIconIds[1] = 11;
            Game.soundOn = false;
            this.resumeSound = true;
        }

        this.keyBuffer[3] = this.keyBuffer[2] = this.keyBuffer[1] = this.keyBuffer[0] = 0;
        visible = false;
    }

    /**
     * The code goes into both the one-tick slot [2] and the held slot [3]. Nokia FullCanvas
     * reports arrows as -1 up, -2 down, -3 left, -4 right and soft keys as -6 left, -7 right, -5
     * centre; 53 and 35 are the 5 and # keys. These small codes survive the cast to byte
     * unchanged.
     */
    public final void keyPressed(int keyCode) {
        this.keyBuffer[2] = this.keyBuffer[3] = (byte) keyCode;
    }

    /**
     * Only the held slot is cleared. A press and release between two ticks still reaches [1] on
     * the next tick, because [2] is cleared only by run.
     */
    public final void keyReleased(int keyCode) {
        this.keyBuffer[3] = 0;
    }

    /**
     * Draws the screen chosen by screenState, and inside screen 2 by subState and subMenu. Several
     * branches also advance animation state (timer, menuFrame, scrollPos, overlayHeight,
     * loadBarWidth, introTimer, bounceOffsets), so their pace follows the paint rate; run calls
     * repaint and serviceRepaints once per tick. Any exception is printed and ends that frame.
     */
    protected final void paint(Graphics graphics) {
        try {
            graphics.setFont(font);
            if (visible) {
                switch (screenState) {
                    case 0:
                        graphics.setColor(16777215);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        if (this.menuState == 0) {
                            // Anchor 17 is TOP | HCENTER, so the logo is centred at x 120, an
                            // eighth of the way down (y 40). It is drawn only while menuState is
                            // 0.
                            graphics.drawImage(Game.splashImages[0], Game.screenWidth >> 1, Game.screenHeight >> 3, 17);
                        }
                        break;
                    case 1:
                        graphics.setFont(font);
                        switch (this.menuState) {
                            case 1:
                                // Intro animation (menuState 1): the background colour steps
                                // through stateColors and the tile of images[3] alternates with
                                // timer.
                                graphics.setColor(stateColors[timer % 6]);
                                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                                Game.drawTile(graphics, 128, 45, 94, 48, timer % 2, Game.images[3]);
                                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                graphics.drawImage(Game.images[0], 0, 0, 20);
                                // onStateEnter(1) leaves timer at 10, so frame 3 holds while timer
                                // runs 10 to 19; from 20 to 39 the frame is (39 - timer) / 5,
                                // giving 3 at 20, 1 at 30 and 0 at 39.
                                if (timer < 20) {
                                    Game.drawTile(graphics, 80, 114, 80, 88, 3, Game.images[1]);
                                    break;
                                }
                                if (timer < 40) {
                                    Game.drawTile(graphics, 80, 114, 80, 88, (39 - timer) / 5, Game.images[1]);
                                    break;
                                }
                                // From timer 40 the seven menu rows settle: row r still slides
                                // while timer - 40 < r * 12, drawn at 125 + timer - 40 + 80, and
                                // otherwise sits at its final y 129 + 16 * r - 4 + 80, so row 0
                                // rests at 205 and row 6 at 301. The loop also bumps timer when it
                                // is a multiple of 3, so paint speeds the animation.
                                for (int row = 6; row >= 0; row--) {
                                    if (timer % 3 == 0) {
                                        timer++;
                                    }
                                    if (timer - 40 < row * 12) {
                                        // With sound on, row 3 uses the strip piece at y 105
                                        // instead of 45 (3 * 15), so the sound row shows its other
                                        // label.
                                        if (Game.soundOn && row == 3) {
                                            Game.drawClip(graphics, 0, 105, 84, 15, 76, 129 + (timer << 4) - 4 + 80, Game.images[2]);
                                        } else {
                                            Game.drawClip(graphics, 0, row * 15, 84, 15, 76, 125 + timer - 40 + 80, Game.images[2]);
                                        }
                                    } else if (Game.soundOn && row == 3) {
                                        Game.drawClip(graphics, 0, 105, 84, 15, 76, 129 + (row << 4) - 4 + 80, Game.images[2]);
                                    } else {
                                        Game.drawClip(graphics, 0, row * 15, 84, 15, 76, 129 + (row << 4) - 4 + 80, Game.images[2]);
                                    }
                                }
                                break;
                            case 2:
                                // Main list: timer cycles 0 to 6 on each frame and the background
                                // follows timer % 6; the second check catches a value above 6 left
                                // by another screen.
                                timer = timer == 6 ? 0 : timer + 1;
                                if (timer > 6) {
                                    timer = 0;
                                }
                                graphics.setColor(stateColors[timer % 6]);
                                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                                Game.drawTile(graphics, 128, 46, 94, 48, timer / 2, Game.images[3]);
                                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                graphics.drawImage(Game.images[0], 0, 0, 20);
                                graphics.drawImage(Game.uiImages[1], 152, 122, 20);
                                // Same final row layout as the end of the intro, with the sound
                                // row swapped the same way.
                                for (int row = 6; row >= 0; row--) {
                                    if (Game.soundOn && row == 3) {
                                        Game.drawClip(graphics, 0, 105, 84, 15, 76, 129 + (row << 4) - 4 + 80, Game.images[2]);
                                    } else {
                                        Game.drawClip(graphics, 0, row * 15, 84, 15, 76, 129 + (row << 4) - 4 + 80, Game.images[2]);
                                    }
                                }
                                // Two arrows frame the cursor row with a 0 to 3 animation; for
                                // cursor 2 they sit at x 75 and 152, y 238, and they move 5 pixels
                                // inward and 16 down per row.
                                this.menuFrame = (byte) (this.menuFrame >= 3 ? 0 : this.menuFrame + 1);
                                Game.drawTile(graphics, 54 - 5 * Game.cursor + 31, 130 + 16 * Game.cursor - 4 + 80, 9, 9, this.menuFrame, Game.uiImages[0]);
                                Game.drawTile(graphics, 111 + 5 * Game.cursor + 31, 130 + 16 * Game.cursor - 4 + 80, 9, 9, this.menuFrame, Game.uiImages[0]);
                                break;
                            case 4:
                            case 5:
                                // Help (5) and about (4). Help pages through Game.texts[0] with
                                // Game.cursor as the page number.
                                if (this.menuState == 5) {
                                    Game.drawBox(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                                    // The result is kept in textDone for the paging keys in run;
                                    // while true a blinking arrow invites the down key, and
                                    // otherwise the back label is drawn in the corner.
                                    if (textDone = Game.drawPagedText(graphics, textBounds, Game.texts[0], Game.cursor)) {
                                        Game.drawArrow(graphics, Game.screenWidth / 2 - 5, Game.screenHeight - 8, 20592);
                                        this.menuFrame = (byte) (this.menuFrame != 5 ? this.menuFrame + 1 : 0);
                                        break;
                                    }
                                    Game.drawShadowed(graphics, Game.labels[9], Game.screenWidth - 44 - 10, Game.screenHeight - 24 - 6, 20, Game.textColor, Game.shadowColor);
                                    break;
                                }
                                if (this.menuState == 4) {
                                    Game.drawBox(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                                    graphics.drawString("\u6e38\u620f\u5173\u4e8e", Game.screenWidth >> 1, 10, 17);
                                    // About page: a title and then one centred line every 20
                                    // pixels from y 40.
                                    for (int line = 0; line < Game.aboutLines.length; line++) {
                                        graphics.drawString(Game.aboutLines[line], Game.screenWidth >> 1, 40 + line * 20, 17);
                                    }
                                    Game.drawShadowed(graphics, Game.labels[9], Game.screenWidth - 44 - 10, Game.screenHeight - 24 - 6, 20, Game.textColor, Game.shadowColor);
                                }
                                break;
                            case 8:
                                // Load failure notice (menuState 8): labels[25] in the centre and
                                // the back label in the corner.
                                Game.drawBox(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                                Game.drawShadowed(graphics, Game.labels[25], Game.screenWidth / 2, Game.screenHeight / 2, 17, Game.textColor, Game.shadowColor);
                                Game.drawShadowed(graphics, Game.labels[9], Game.screenWidth - 40 - 10, Game.screenHeight - font.getHeight() - 5, 20, Game.textColor, Game.shadowColor);
                                break;
                            case 9:
                                Game.drawBox(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                                // Save slot list: each name is drawn twice, one pixel apart, the
                                // lower right copy in a colour that marks the cursor row, which
                                // gives a shadowed look.
                                for (int slot = 0; slot < this.statusLabels.length; slot++) {
                                    graphics.setColor(0);
                                    graphics.drawString(Game.labels[this.statusLabels[slot]], 108,
                                            slot * 25 + (Game.screenHeight - Game.images[0].getHeight() >> 1) + 40, 17);
                                    if (Game.cursor == slot) {
                                        graphics.setColor(14274627);
                                    } else {
                                        graphics.setColor(13873798);
                                    }
                                    graphics.drawString(Game.labels[this.statusLabels[slot]], 109,
                                            slot * 25 + (Game.screenHeight - Game.images[0].getHeight() >> 1) + 41, 17);
                                }
                                // The slot icon follows the cursor at 18 pixels per row.
                                Game.drawTile(graphics, (Game.screenWidth - (Game.images[0].getWidth() << 1) >> 1) + 30,
                                        Game.cursor * 18 + (Game.screenHeight - Game.images[0].getHeight() >> 1) + 60, 16, 16, 4, Game.iconImages[0]);
                                break;
                            case 10:
                                // Channel prompt (menuState 10): strings 8 and 9 are drawn at
                                // index * 25 - 120, that is y 80 and 105, and strings 10 and 11
                                // sit on the two coloured soft key plates.
                                drawBackground(graphics);
                                graphics.setColor(39219);
                                graphics.fillRect(5, 296, 44, 22);
                                graphics.setColor(15270413);
                                graphics.fillRect(Game.screenWidth - 49, 296, 44, 22);
                                graphics.setColor(16777215);
                                for (int index = 8; index < 10; index++) {
                                    graphics.drawString(this.menuStrings[index], Game.screenWidth / 2, index * this.menuLineSpace - 120, 17);
                                }
                                graphics.drawString(this.menuStrings[10], 13, Game.screenHeight - 22, 20);
                                graphics.drawString(this.menuStrings[11], Game.screenWidth - 43, Game.screenHeight - 22, 20);
                                break;
                            case 11:
                                // Exit prompt (menuState 11): strings 3 and 4 on the plates and
                                // string 5 in the centre.
                                drawBackground(graphics);
                                graphics.setColor(39219);
                                graphics.fillRect(5, 296, 44, 22);
                                graphics.setColor(15270413);
                                graphics.fillRect(Game.screenWidth - 49, 296, 44, 22);
                                graphics.setColor(16777215);
                                graphics.drawString(this.menuStrings[3], 20, Game.screenHeight - 22, 20);
                                graphics.drawString(this.menuStrings[4], Game.screenWidth - 36, Game.screenHeight - 22, 20);
                                graphics.drawString(this.menuStrings[5], Game.screenWidth / 2, Game.screenHeight / 2, 17);
                                break;
                            case 12:
                                // Last prompt (menuState 12): plate colours swapped, strings 0 to
                                // 2 at menuTop + index * menuSpacing (y 75, 95 and 115), strings 6
                                // and 7 on the plates.
                                drawBackground(graphics);
                                graphics.setColor(15270413);
                                graphics.fillRect(5, 296, 44, 22);
                                graphics.setColor(39219);
                                graphics.fillRect(Game.screenWidth - 49, 296, 44, 22);
                                graphics.setColor(16777215);
                                for (int index = 0; index < 3; index++) {
                                    graphics.drawString(this.menuStrings[index], Game.screenWidth / 2, this.menuTop + index * this.menuSpacing, 17);
                                }
                                graphics.drawString(this.menuStrings[6], 13, Game.screenHeight - 22, 20);
                                graphics.drawString(this.menuStrings[7], Game.screenWidth - 43, Game.screenHeight - 22, 20);
                                break;
                            default:
                                break;
                        }
                        // Texts are reloaded if a leave path freed them, so the title's next frame
                        // has them.
                        if (Game.texts == null) {
                            Game.loadTexts(4);
                        }
                        break;
                    case 2:
                        switch (subState) {
                            case 4:
                                // The pause menu is drawn only once game.loadState is 2; before
                                // that this branch draws nothing.
                                if (this.game.loadState == 2) {
                                    graphics.drawImage(Game.uiImages[0], 0, 0, 20);
                                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                    switch (subMenu) {
                                        case 1:
                                            // Main pause list: five rows 22 pixels apart from y
                                            // 57, a rounded highlight behind the cursor row, and
                                            // labels 70 and 9 on the soft key corners.
                                            for (int row = 0; row < this.mainMenuIds.length; row++) {
                                                if (Game.cursor == row) {
                                                    graphics.setColor(9995086);
                                                    graphics.fillRoundRect(72, row * 22 + 56 + 3, 77, 18, 8, 8);
                                                }
                                                Game.drawOutlined(graphics, Game.labels[this.mainMenuIds[row]], 73, row * 22 + 57, 20, 6513507, 16777215);
                                            }
                                            Game.drawOutlined(graphics, Game.labels[70], 5, Game.screenHeight - 20, 20, 16777215, 6436877);
                                            Game.drawOutlined(graphics, Game.labels[9], Game.screenWidth - 5, Game.screenHeight - 20, 24, 16777215, 6436877);
                                            break;
                                        case 2: {
                                            // Task page. findRunningTask gives the first task with
                                            // flag 1: its title is messages[task], its text
                                            // messages[task + 34], its reward line labels[54] plus
                                            // messages[task + 17], and a kill count line follows
                                            // once Enemy.killCount is not 0. With no running task
                                            // one of two fixed lines shows, chosen by flags 3 and
                                            // 4.
                                            graphics.drawImage(Game.uiImages[7], 47, 26, 20);
                                            int task;
                                            if ((task = this.findRunningTask()) != -1) {
                                                Game.drawOutlined(graphics, Player.messages[task], Game.screenWidth >> 1, 27, 17, 16777215, 6436877);
                                                Game.drawWrapped(graphics, Player.messages[task + 34], 20, 60, 20, 16777215, 16387252,
                                                        Game.screenWidth - 40);
                                                Game.drawOutlined(graphics, Game.labels[52], Game.screenWidth >> 1, 120, 17, 16777215, 6436877);
                                                Game.drawWrapped(graphics,
                                                        new StringBuffer().append(Game.labels[54]).append(Player.messages[task + 17])
                                                                .toString(), 20, 140, 20, 16777215, 6436877, Game.screenWidth - 40);
                                                if (Enemy.killCount != 0) {
                                                    Game.drawWrapped(graphics,
                                                            new StringBuffer().append(Game.labels[55]).append(Enemy.killCount)
                                                                    .toString(), 20, 175, 20, 16777215, 6436877,
                                                            Game.screenWidth - 40);
                                                }
                                            } else if (this.player.flags[3] == 2 && this.player.flags[4] == 0) {
                                                Game.drawWrapped(graphics, "\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01", 20,
                                                        60, 20, 16777215, 6436877, Game.screenWidth - 40);
                                            } else {
                                                Game.drawWrapped(graphics,
                                                        "\u52a0\u6cb9\uff0c\u65b0\u7684\u6311\u6218\u5728\u7b49\u5f85\u7740\u4f60\uff01",
                                                        20, 60, 20, 16777215, 6436877, Game.screenWidth - 40);
                                            }
                                            Game.drawOutlined(graphics, Game.labels[70], 5, Game.screenHeight - 18, 20, 16777215, 6436877);
                                            Game.drawOutlined(graphics, Game.labels[9], Game.screenWidth - 5, Game.screenHeight - 18, 24, 16777215, 6436877);
                                            break;
                                        }
                                        case 3:
                                            for (int row = 0; row < this.menuIconIds.length; row++) {
                                                if (Game.cursor == row) {
                                                    graphics.setColor(9995086);
                                                    graphics.fillRoundRect(72, row * 22 + 60 + 4, 77, 18, 8, 8);
                                                }
                                                Game.drawOutlined(graphics, Game.labels[this.menuIconIds[row]], 73, row * 22 + 61, 20, 6513507, 16777215);
                                            }
                                            Game.drawOutlined(graphics, Game.labels[70], 5, Game.screenHeight - 20, 20, 16777215, 6436877);
                                            Game.drawOutlined(graphics, Game.labels[9], Game.screenWidth - 5, Game.screenHeight - 20, 24, 16777215, 6436877);
                                            break;
                                        case 7: {
                                            // Item in the selected cell, -1 for an empty cell.
                                            int itemId = this.player.inventory[this.selectedSlot][0];
                                            this.drawTopBar(graphics);
                                            // 5 by 4 grid of 31 pixel cells from (35, 38), so cell
                                            // 7 is drawn at (97, 69). Cells whose index is stored
                                            // in equipment[5] to [9] get a square fill behind the
                                            // icon to mark worn items, and the icon tile is
                                            // inventory[slot][2] - 1.
                                            for (int slot = 0; slot < this.player.inventory.length; slot++) {
                                                if (this.player.inventory[slot][0] != -1) {
                                                    for (int equip = 5; equip < 10; equip++) {
                                                        if (this.player.equipment[equip] != -1 && this.player.equipment[equip] == slot) {
                                                            graphics.setClip(slot % 5 * 31 + 15 + 4 + 20, slot / 5 * 31 + 38 + 3, 16, 16);
                                                            graphics.setColor(52991);
                                                            graphics.fillRect(slot % 5 * 31 + 15 + 4 + 20, slot / 5 * 31 + 38 + 3, 16, 16);
                                                        }
                                                    }
                                                    Game.drawTile(graphics, slot % 5 * 31 + 15 + 20, slot / 5 * 31 + 38, 24, 24,
                                                            this.player.inventory[slot][2] - 1, Game.images[1]);
                                                }
                                            }
                                            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                            if (Game.itemHighlight != 0) {
                                                graphics.setColor(16777215);
                                                Game.drawHighlight(graphics, 32, 30, 32, 71, 1);
                                            }
                                            switch (actionType) {
                                                case 4: {
                                                    // Three action buttons. For weapon kinds 40 to 70
                                                    // the first button is live only for this hero's
                                                    // kinds 40 + 4 * heroIndex to 43 + 4 * heroIndex (44
                                                    // to 47 for hero 1). Otherwise, and for kinds 25 and
                                                    // 26, drawing moves targetSlot and Game.cursor to
                                                    // button 1, so paint itself keeps the choice off a
                                                    // dead button; a dead first button uses tile 8.
                                                    short kind = Game.itemTable[itemId][0];
                                                    for (int button = 0; button < 3; button++) {
                                                        int frame;
                                                        if (kind >= 40 && kind <= 70 && button == 0) {
                                                            if (kind >= 40 + (heroIndex << 2) && kind <= 43 + (heroIndex << 2)) {
                                                                frame = button == this.targetSlot ? button + 2 : button + 8;
                                                            } else {
                                                                if (this.targetSlot == 0) {
                                                                    this.targetSlot = 1;
                                                                    Game.cursor = 1;
                                                                }
                                                                frame = 8;
                                                            }
                                                        } else {
                                                            if (this.targetSlot == 0 && (kind == 25 || kind == 26)) {
                                                                this.targetSlot = 1;
                                                                Game.cursor = 1;
                                                            }
                                                            // A selected button b uses tile b + 3 and others b +
                                                            // 9 from uiImages[3]; an owned weapon's first button
                                                            // uses 2 or 8 instead.
                                                            frame = button == this.targetSlot ? button + 3 : button + 9;
                                                        }
                                                        Game.drawTile(graphics, button * 40 + 35 + 21, 176, 27, 13, frame, Game.uiImages[3]);
                                                    }
                                                    break;
                                                }
                                                case 5:
                                                    if (itemId != -1) {
                                                        // Scrolling description, text index
                                                        // inventory[slot][3]. repeats copies are laid len *
                                                        // 20 pixels apart and shifted left by scrollPos,
                                                        // which grows 3 per frame and wraps to 0 at len *
                                                        // 20. For an 8 character text repeats is 240 / 120 +
                                                        // 2 = 4 and the wrap comes at 160.
                                                        String description = Game.texts[this.player.inventory[this.selectedSlot][3]];
                                                        int repeats = Game.screenWidth / (description.length() * 15) + 2;
                                                        this.scrollPos += 3;
                                                        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                                        graphics.setColor(16777215);
                                                        for (int n = 0; n < repeats; n++) {
                                                            graphics.drawString(description, n * (description.length() * 20) - this.scrollPos, 171, 20);
                                                            if (this.scrollPos >= description.length() * 20) {
                                                                this.scrollPos = 0;
                                                                graphics.drawString(description, n * (description.length() * 20) - this.scrollPos, 171, 20);
                                                            }
                                                        }
                                                    }
                                                    // Grid cursor frames 0 to 3, drawn one pixel above
                                                    // the cell icon.
                                                    this.animFrame = this.animFrame == 3 ? 0 : this.animFrame + 1;
                                                    Game.drawTile(graphics, this.selectedSlot % 5 * 31 + 15 + 20,
                                                            this.selectedSlot / 5 * 31 + 37, 24, 24, this.animFrame, Game.uiImages[1]);
                                                    Game.drawOutlined(graphics, Game.labels[70], 5, Game.screenHeight - 20, 20, 16777215, 6436877);
                                                    Game.drawOutlined(graphics, Game.labels[9], Game.screenWidth - 5, Game.screenHeight - 20, 24, 16777215, 6436877);
                                                    break;
                                                case 6:
                                                    // Discard prompt (actionType 6): labels[14] in a box
                                                    // near the bottom.
                                                    Game.drawBox(graphics, 0, Game.screenHeight - 40, Game.screenWidth, 30);
                                                    Game.drawMessage(graphics, Game.labels[14]);
                                                    break;
                                                case 13:
                                                    // Numbered list (actionType 13): entries 0 to 4, the
                                                    // one equal to timer highlighted.
                                                    Game.drawBox(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                                                    for (int n = 0; n < 5; n++) {
                                                        if (n == timer) {
                                                            graphics.setColor(0);
                                                            graphics.drawString(new StringBuffer().append("~~").append(n).toString(), 88, 18 + n * 20, 17);
                                                        } else {
                                                            graphics.setColor(255, 255, 255);
                                                            graphics.drawString(new StringBuffer().append("~~").append(n).toString(), 88, 18 + n * 20, 17);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 8:
                                            Game.drawBox(graphics, 0, 0, Game.screenWidth, Game.screenHeight);
                                            // Help page: same paging as the title help, but over
                                            // helpText and with shakeStep as the blink counter.
                                            if (textDone = Game.drawPagedText(graphics, textBounds, this.helpText, Game.cursor)) {
                                                Game.drawArrow(graphics, Game.screenWidth / 2 - 5, Game.screenHeight - 8, 20592);
                                                this.shakeStep = (byte) (this.shakeStep != 5 ? this.shakeStep + 1 : 0);
                                                break;
                                            }
                                            Game.drawShadowed(graphics, Game.labels[9], Game.screenWidth - 44, Game.screenHeight - 30, 20, Game.textColor, Game.shadowColor);
                                            break;
                                        case 10:
                                            // Saved notice shown after a successful save; any key
                                            // returns to options.
                                            Game.drawOutlined(graphics, Game.labels[18], 108, (Game.screenHeight >> 1) - 20, 17, 6513507, 16777215);
                                            break;
                                        case 12:
                                            // Save slots: four rows like the main list, with a 93
                                            // pixel highlight.
                                            for (int row = 0; row < this.statusLabels.length; row++) {
                                                if (Game.cursor == row) {
                                                    graphics.setColor(9995086);
                                                    graphics.fillRoundRect(77, row * 22 + 60 + 4, 93, 18, 8, 8);
                                                }
                                                Game.drawOutlined(graphics, Game.labels[this.statusLabels[row]], 78, row * 22 + 61, 20, 6513507, 16777215);
                                            }
                                            Game.drawOutlined(graphics, Game.labels[70], 5, Game.screenHeight - 20, 20, 16777215, 6436877);
                                            Game.drawOutlined(graphics, Game.labels[9], Game.screenWidth - 5, Game.screenHeight - 20, 24, 16777215, 6436877);
                                            break;
                                        case 14: {
                                            // Stats page: seven rows from y 45, label 58 + row on
                                            // the left and the value right aligned at x 170
                                            // (anchor 24 is TOP | RIGHT): hero name, level, exp
                                            // over nextLevelExp, hp, mp, defense, attack.
                                            String[] stats = new String[7];
                                            stats[0] = Player.heroTexts[heroIndex * 6];
                                            stats[1] = new StringBuffer().append("").append(this.player.level).toString();
                                            stats[2] = new StringBuffer().append("").append(this.player.exp).append(" / ").append(this.player.nextLevelExp).toString();
                                            stats[3] = new StringBuffer().append("").append(this.player.hp).append(" / ").append(this.player.maxHp).toString();
                                            stats[4] = new StringBuffer().append("").append(this.player.mp).append(" / ").append(this.player.maxMp).toString();
                                            stats[5] = new StringBuffer().append("").append(this.player.defense).toString();
                                            stats[6] = new StringBuffer().append("").append(this.player.attack).toString();
                                            for (int row = 0; row < 7; row++) {
                                                Game.drawOutlined(graphics, Game.labels[row + 58], 45, row * 22 + 35 + 10, 20, 6513507, 16777215);
                                                Game.drawOutlined(graphics, stats[row], 170, row * 22 + 35 + 10, 24, 6513507, 16777215);
                                            }
                                            Game.drawOutlined(graphics, Game.labels[70], 5, Game.screenHeight - 20, 20, 16777215, 6436877);
                                            Game.drawOutlined(graphics, Game.labels[9], Game.screenWidth - 5, Game.screenHeight - 20, 24, 16777215, 6436877);
                                            break;
                                        }
                                        // An unknown page draws nothing more and ends the paint.
                                        default:
                                            return;
                                    }
                                }
                                break;
                            case 5:
                            case 8:
                                // Both shop lists share drawShop; selling picks which grid it
                                // shows.
                                this.drawShop(graphics);
                                return;
                            case 7:
                                // Shop menu (subState 7).
                                this.drawMainMenu(graphics);
                                return;
                            case 10:
                                // Teleport prompt: a question holding the destination map name,
                                // then labels 70 and 71 with the one matching timer highlighted;
                                // the subState 10 update in run reads the same timer.
                                drawFrame(graphics, 20, 40, 200, 80, panelColors);
                                Game.drawOutlined(graphics,
                                        new StringBuffer().append("\u786e\u5b9a\u4f20\u9001\u5230")
                                                .append(Npc.mapNames[destIndex - 1]).append("\u5417\uff1f").toString(), 25, 42, 20,
                                        16777215, 0);
                                graphics.setColor(16777215);
                                graphics.drawString(Game.labels[70], 50, 72, 20);
                                graphics.drawString(Game.labels[71], 110, 72, 20);
                                if (timer == 0) {
                                    Game.drawOutlined(graphics, Game.labels[70], 50, 72, 20, 15705682, 12400681);
                                    break;
                                }
                                if (timer == 1) {
                                    Game.drawOutlined(graphics, Game.labels[71], 110, 72, 20, 15705682, 12400681);
                                }
                                return;
                            default:
                                // World view (subStates 0 to 3) once loaded, drawn back to front:
                                // map, map effects on maps 1, 6 and 22, effect sprites, effect
                                // parts, map sprites, the y-sorted actors, object and top layers,
                                // floating texts, then the minimap, the dialog frame and either
                                // the status bar, the scene bars or the dialog text.
                                if (this.game.loadState == 2) {
                                    Game.drawMap(graphics);
                                    if (Game.mapId == 1 || Game.mapId == 6 || Game.mapId == 22) {
                                        Game.drawMapEffects(graphics);
                                    }
                                    // Effect sprites pass their gold and exp fields as width and
                                    // height to the on-screen test.
                                    for (int n = 0; n < effectSprites.length; n++) {
                                        if (effectSprites[n].active
                                                && Game.isOnScreen(Game.toScreenX(effectSprites[n].getX()), Game.toScreenY(effectSprites[n].getY()),
                                                effectSprites[n].gold, effectSprites[n].exp)) {
                                            effectSprites[n].draw(graphics);
                                        }
                                    }
                                    for (int n = 0; n < effects.length; n++) {
                                        if (effects[n].isActive()) {
                                            effects[n].draw(graphics);
                                        }
                                    }
                                    // Map sprites are drawn here only for frames 7 to 25, 33 to 63
                                    // and 69 up, except 18; drawMinimap marks the same ranges.
                                    for (int n = 0; n < spriteFrames.length; n++) {
                                        if (spriteFrames[n].active
                                                && Game.isOnScreen(Game.toScreenX(spriteFrames[n].getX()), Game.toScreenY(spriteFrames[n].getY()),
                                                spriteFrames[n].gold, spriteFrames[n].exp)
                                                && (spriteFrames[n].frame > 6 && spriteFrames[n].frame < 26
                                                || spriteFrames[n].frame > 32 && spriteFrames[n].frame < 64 || spriteFrames[n].frame >= 69)
                                                && spriteFrames[n].frame != 18) {
                                            spriteFrames[n].draw(graphics);
                                        }
                                    }
                                    this.drawScene(graphics);
                                    // A layer of length 1 or less counts as empty. markCoverage
                                    // reads drawList, so drawScene must run before it, as it does
                                    // here.
                                    if (Game.objectLayer.length > 1) {
                                        this.markCoverage(graphics);
                                        Game.drawObjectLayer(graphics);
                                    }
                                    if (Game.topLayer.length > 1) {
                                        Game.drawTopLayer(graphics);
                                    }
                                    for (int n = 0; n < floatingTexts.length; n++) {
                                        if (floatingTexts[n].isActive()) {
                                            floatingTexts[n].draw(graphics);
                                        }
                                    }
                                    if (this.dirty) {
                                        this.drawMinimap(graphics);
                                    }
                                    // Dialog frame while needRedraw is false: full screen for
                                    // stage 3, otherwise a 200 pixel wide box at (20, 40), with
                                    // Game.panelHeight as the height in both.
                                    if (!this.needRedraw) {
                                        if (instance.player.targetIndex == 3) {
                                            drawFrame(graphics, 2, 3, Game.screenWidth - 4, Game.panelHeight, panelColors);
                                        } else {
                                            drawFrame(graphics, 20, 40, 200, Game.panelHeight, panelColors);
                                        }
                                    }
                                    if (!this.paused && !suspended) {
                                        // Free play and the teleport prompt (subStates 2 and 10)
                                        // show the status bar; scene sub-states 0 and 3 get the
                                        // bars and sparkles instead.
                                        if (subState != 0 && subState != 3) {
                                            // status bar: hp, mp and hero portrait
                                            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                            Game.drawClip(graphics, 0, 0, Game.images[3].getWidth(), Game.images[3].getHeight(), 14, 7,
                                                    Game.images[3]);
                                            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                            // The hp bar is 50 pixels at full hp, drawn as four
                                            // one pixel lines in three colours: 250 of 500 hp
                                            // gives 25 pixels. The mp bar is 40 pixels, and at
                                            // full mp it turns into a two pixel bar with a random
                                            // colour each frame.
                                            int hpWidth = 50 * this.player.hp / this.player.maxHp;
                                            graphics.setColor(13369344);
                                            graphics.fillRect(14, 9, hpWidth, 1);
                                            graphics.fillRect(14, 12, hpWidth, 1);
                                            graphics.setColor(15619396);
                                            graphics.fillRect(14, 10, hpWidth, 1);
                                            graphics.setColor(11141120);
                                            graphics.fillRect(14, 11, hpWidth, 1);
                                            int mpWidth = 40 * this.player.mp / this.player.maxMp;
                                            if (this.player.mp == this.player.maxMp) {
                                                graphics.setColor(Math.abs(random.nextInt()) % 255, 255,
                                                        Math.abs(random.nextInt()) % 156);
                                                graphics.fillRect(18, 15, mpWidth, 2);
                                            } else {
                                                graphics.setColor(4915199);
                                                graphics.fillRect(18, 15, mpWidth, 1);
                                                graphics.setColor(2124543);
                                                graphics.fillRect(18, 16, mpWidth, 1);
                                            }
                                            // Portrait tile from the worn weapon kind:
                                            // equipment[0] - 40 indexes a 12 entry table, so a new
                                            // hero 0 (weapon 40) shows tile 2, hero 1 (44) tile 3
                                            // and hero 2 (48) tile 6.
                                            Game.drawTile(graphics, 0, 0, 18, 18,
                                                    (new byte[]{2, 0, 0, 1, 3, 3, 4, 5, 6, 6, 7, 8})[this.player.equipment[0] - 40],
                                                    Game.images[2]);
                                            this.overlayHeight = 0;
                                        } else {
                                            if (subState == 3) {
                                                this.overlayHeight = 0;
                                            }
                                            // Scene bars: for any stage but 2 the black bars and
                                            // sparkles are drawn, and for stages 0 and 3 a
                                            // flashing skip hint near the bottom as well; key 35
                                            // in run ends those scenes.
                                            if (instance.player.targetIndex != 2) {
                                                graphics.setColor(0, 0, 0);
                                                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                                                this.drawSparkles(graphics);
                                                graphics.setColor(0, 0, 0);
                                                graphics.fillRect(0, 0, Game.screenWidth, this.overlayHeight);
                                                graphics.fillRect(0, Game.screenHeight - this.overlayHeight, Game.screenWidth, this.overlayHeight);
                                                if (this.player.targetIndex == 3 || this.player.targetIndex == 0) {
                                                    graphics.setColor(Math.abs(random.nextInt()) % 255,
                                                            Math.abs(random.nextInt()) % 255,
                                                            Math.abs(random.nextInt()) % 156);
                                                    graphics.setClip(0, Game.screenHeight - 33, Game.screenWidth, 33);
                                                    graphics.drawString("\u6309\uff03\u952e\u8df3\u8fc7", Game.screenWidth >> 1,
                                                            Game.screenHeight - 20, 17);
                                                }
                                                // overlayHeight climbs 3 per frame from 0, so the
                                                // bars reach 30 after ten frames and stay there.
                                                if (this.overlayHeight == 30) {
                                                    break;
                                                }
                                                this.overlayHeight += 3;
                                            }
                                        }
                                    } else {
                                        // Dialog while paused or suspended: stage 3 shows the text
                                        // as scrolled pages; otherwise autoAdvance selects instant
                                        // drawing with dialogStep forced to 1.
                                        switch (this.infoMode) {
                                            case 1:
                                            case 3:
                                                if (this.pendingAction != -1) {
                                                    if (instance.player.targetIndex == 3) {
                                                        Game.drawScrollText(graphics, Game.texts[this.pendingAction], 10, 10,
                                                                (Game.screenHeight - 80) / 20, Game.screenHeight - 6);
                                                        break;
                                                    }
                                                    if (this.autoAdvance) {
                                                        Game.dialogStep = 1;
                                                        this.game.drawDialogInstant(graphics, Game.texts[this.pendingAction], 24, 42, 3,
                                                                Game.screenWidth - 36, 81);
                                                        break;
                                                    }
                                                    this.game.drawDialog(graphics, Game.texts[this.pendingAction], 24, 42, 3,
                                                            Game.screenWidth - 36, 81);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Cleared after every dialog frame so the frame keeps
                                        // being drawn; run sets it back once the panel has shrunk
                                        // away.
                                        this.needRedraw = false;
                                    }
                                    Game.frameTicks++;
                                }
                                break;
                        }
                        break;
                    case 3: {
                        // Loading screen. With subState 0 (a scene about to start) only labels 45
                        // and 42 are shown.
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        if (subState == 0) {
                            Game.drawShadowed(graphics, Game.labels[45], Game.screenWidth >> 1, (Game.screenHeight >> 1) - 20, 17,
                                    Game.shadowColor, Game.textColor);
                            Game.drawShadowed(graphics, Game.labels[42], (Game.screenWidth >> 1) + 16, (Game.screenHeight >> 1) + 20, 17,
                                    Game.shadowColor, Game.textColor);
                            break;
                        }
                        // Shows the first running task as a hint. When none is running it shows a
                        // random tip from Player.messages starting at 51, and tipIndex keeps that tip
                        // fixed for the whole load.
                        int task = this.findRunningTask();
                        int shown = 0;
                        if (task >= 0) {
                            Game.drawShadowed(graphics, Game.labels[44], 108, 79, 17, Game.shadowColor, Game.textColor);
                            Game.drawShadowed(graphics, Player.messages[task], 108, 99, 17, Game.shadowColor, Game.textColor);
                            shown++;
                        }
                        if (shown == 0) {
                            if (this.tipIndex == -1) {
                                this.tipIndex = (byte) Game.random(51, 54);
                            }
                            Game.drawShadowed(graphics, Player.messages[this.tipIndex], 108, 99, 17, Game.shadowColor, Game.textColor);
                        }
                        Game.drawShadowed(graphics, Game.labels[42], (Game.screenWidth >> 1) + 10, Game.screenHeight - 80, 17,
                                Game.shadowColor, Game.textColor);
                        // Load bar built from images[3] and its mirrored copy around x 51.
                        // loadBarWidth grows 10 per frame up to 100, and run leaves loading only
                        // with the bar at 0 or at 100 or more, so once started the bar runs 0, 10
                        // and so on up to 100 over ten frames.
                        if (Game.images[3] != null) {
                            Image bar = Game.images[3];
                            Game.drawClip(graphics, 0, 0, bar.getWidth(), bar.getHeight(), 51 + bar.getWidth(),
                                    Game.screenHeight - 50, bar);
                            Game.drawClipFlipped(graphics, 0, 0, bar.getWidth(), bar.getHeight(), 51, Game.screenHeight - 50, bar);
                            graphics.setClip(58, Game.screenHeight - 18 - 30, 100, 4);
                            graphics.setColor(13369344);
                            graphics.fillRect(58, Game.screenHeight - 18 - 30, this.loadBarWidth, 1);
                            graphics.fillRect(58, Game.screenHeight - 15 - 30, this.loadBarWidth, 1);
                            graphics.setColor(15619396);
                            graphics.fillRect(58, Game.screenHeight - 17 - 30, this.loadBarWidth, 1);
                            graphics.setColor(11141120);
                            graphics.fillRect(58, Game.screenHeight - 16 - 30, this.loadBarWidth, 1);
                            if (this.loadBarWidth < 100) {
                                this.loadBarWidth += 10;
                            }
                            break;
                        }
                        // A missing images[3] is loaded from "s2" and drawn from the next frame; a
                        // failed load just ends this frame.
                        try {
                            Game.images[3] = Image.createImage(Game.resourcePath(2, "s2"));
                            break;
                        } catch (IOException ioexception) {
                            return;
                        }
                    }
                    case 5:
                        // Screen 5 mode 6: the panel grows in run, and the title and the two
                        // options (labels 49 and 35) appear only at full height, the one matching
                        // timer highlighted.
                        if (this.mode == 6) {
                            drawFrame(graphics, 2, 3, Game.screenWidth - 4, Game.panelHeight, panelColors);
                            if (Game.panelHeight == Game.screenHeight - 6) {
                                Game.drawOutlined(graphics, Game.labels[48], Game.screenWidth >> 1, 40, 17, 16773020, 12400681);
                                graphics.setColor(16760369);
                                graphics.drawString(Game.labels[49], Game.screenWidth >> 1, 110, 17);
                                graphics.drawString(Game.labels[35], Game.screenWidth >> 1, 130, 17);
                                if (timer == 0) {
                                    Game.drawOutlined(graphics, Game.labels[49], Game.screenWidth >> 1, 110, 17, 15705682, 12400681);
                                    return;
                                }
                                if (timer == 1) {
                                    Game.drawOutlined(graphics, Game.labels[35], Game.screenWidth >> 1, 130, 17, 15705682, 12400681);
                                    return;
                                }
                            }
                            break;
                        }
                        // Mode 4: scrolled text 86 under labels[50]; on the last page labels[51]
                        // blinks, hidden one frame in six.
                        if (this.mode == 4) {
                            drawFrame(graphics, 2, 3, Game.screenWidth - 4, Game.panelHeight, panelColors);
                            Game.drawScrollText(graphics, Game.texts[86], 10, 30, (Game.screenHeight - 30) / 20, Game.screenHeight - 6);
                            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                            graphics.setColor(16760832);
                            graphics.drawString(Game.labels[50], Game.screenWidth >> 1, 5, 17);
                            this.menuFrame = (byte) (this.menuFrame != 5 ? this.menuFrame + 1 : 0);
                            if (this.menuFrame != 0 && Game.page == Game.pageCount) {
                                Game.drawShadowed(graphics, Game.labels[51], Game.screenWidth >> 1, Game.screenHeight - 15, 17,
                                        Game.promptColor, Game.promptShadow);
                            }
                        }
                        break;
                    case 6: {
                        // hero selection
                        graphics.drawImage(Game.uiImages[0], 0, 0, 20);
                        // Hero selection background: eight rows of uiImages[3], then the title
                        // frame image with a mirrored copy beside it.
                        for (int row = 0; row < 8; row++) {
                            graphics.drawImage(Game.uiImages[3], 0, Game.uiImages[3].getHeight() * row, 20);
                        }
                        graphics.drawImage(Game.images[0], 0, 0, 20);
                        Game.drawTileFlipped(graphics, Game.images[0].getWidth(), 0, Game.images[0].getWidth(), Game.images[0].getHeight(), 0,
                                Game.images[0]);
                        // Chosen hero's 16 by 12 tile at its heroCoords, frame animFrame, with the
                        // hero name 20 pixels above it.
                        Game.drawTile(graphics, heroCoords[timer << 1], heroCoords[(timer << 1) + 1], 16, 12, this.animFrame, Game.images[2]);
                        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        Game.drawOutlined(graphics, Player.heroTexts[timer * 6], heroCoords[timer << 1] - 2,
                                heroCoords[(timer << 1) + 1] - 20, 20, 6436877, 16777215);
                        Image title = Game.images[1];
                        this.frameCount++;
                        // Title wave: each pixel line of the title is drawn through a 2 pixel clip
                        // shifted right by bounceOffsets[line]. After drawing, the offsets move
                        // down one line, with swapFlag carrying a value from line to line and into
                        // the next frame, so the bulge travels down the title.
                        for (int line = 0; line < title.getHeight(); line++) {
                            graphics.setClip(this.bounceOffsets[line] + 59 + 30, line + 30, title.getWidth(), 2);
                            graphics.drawImage(title, this.bounceOffsets[line] + 59 + 30, 30, 20);
                            byte previous = this.bounceOffsets[line];
                            this.bounceOffsets[line] = (byte) this.swapFlag;
                            this.swapFlag = previous;
                        }
                        // Three hero figures; only the chosen one animates, using shakeStep while
                        // the others use 0. Its source rectangle is Player.heroFrames[|step| * 4 +
                        // hero * 12] and the next three, its position Player.heroOffsets[hero * 10
                        // + step * 2 + 4] and +5, so steps -2 to 2 map to offsets 0 to 8 of the
                        // hero's ten entries; a negative step draws it mirrored.
                        for (int hero = 0; hero < 3; hero++) {
                            int[] frame = new int[6];
                            byte step = 0;
                            if (hero == timer) {
                                step = this.shakeStep;
                            }
                            for (int n = 0; n < 4; n++) {
                                frame[n] = Player.heroFrames[(Math.abs(step) << 2) + hero * 12 + n];
                            }
                            frame[4] = Player.heroOffsets[hero * 10 + (step << 1) + 4];
                            frame[5] = Player.heroOffsets[hero * 10 + (step << 1) + 5];
                            if (this.shakeStep < 0 && hero == timer) {
                                Game.drawClipFlipped(graphics, frame[0], frame[1], frame[2], frame[3], frame[4], frame[5], Game.uiImages[2]);
                            } else {
                                Game.drawClip(graphics, frame[0], frame[1], frame[2], frame[3], frame[4], frame[5], Game.uiImages[2]);
                            }
                        }
                        break;
                    }
                    case 7:
                        // hero details
                        graphics.drawImage(Game.uiImages[0], 0, 0, 20);
                        graphics.drawImage(Game.images[3], 11, 18, 20);
                        Game.drawTileFlipped(graphics, Game.images[3].getWidth() + 11, 18, Game.images[3].getWidth(), Game.images[3].getHeight(), 0,
                                Game.images[3]);
                        Game.drawClip(graphics, Player.heroFrames[heroIndex * 12], Player.heroFrames[heroIndex * 12 + 1],
                                Player.heroFrames[heroIndex * 12 + 2], Player.heroFrames[heroIndex * 12 + 3], 30, 32,
                                Game.uiImages[2]);
                        Game.drawTileFlipped(graphics, Game.uiImages[1].getWidth() + 7, 175, Game.uiImages[1].getWidth(), Game.uiImages[1].getHeight(), 0,
                                Game.uiImages[1]);
                        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        graphics.drawImage(Game.uiImages[1], 7, 175, 20);
                        Game.drawOutlined(graphics, Player.heroTexts[heroIndex * 6], 28, 72, 20, 6513507, 16777215);
                        Game.drawOutlined(graphics, Game.labels[26], 110, 23, 20, 6513507, 16777215);
                        Game.drawOutlined(graphics, Game.labels[27], 110, 42, 20, 6513507, 16777215);
                        Game.drawOutlined(graphics, Player.heroTexts[heroIndex * 6 + 1], 150, 23, 20, 6513507, 16777215);
                        Game.drawOutlined(graphics, Game.labels[52], 16, 95, 20, 6513507, 16777215);
                        for (int row = 0; row < 3; row++) {
                            Game.drawOutlined(graphics, Player.heroTexts[heroIndex * 6 + 2 + row], 150, 42 + row * 19, 20, 6513507, 16777215);
                        }
                        Game.drawWrapped(graphics, Player.heroTexts[heroIndex * 6 + 5], 17, 180, 20, 6513507, 16777215, Game.screenWidth - 34);
                        Game.drawOutlined(graphics, Game.labels[70], 77, 255, 20, 6436877, 16777215);
                        Game.drawOutlined(graphics, Game.labels[71], 129, 255, 20, 6436877, 16777215);
                        // frameCount flips 0 and 1 each frame so the pointer triangle pulses; it
                        // sits under option timer, 50 pixels further right for option 1.
                        this.frameCount = this.frameCount == 0 ? 1 : 0;
                        graphics.setColor(0);
                        graphics.fillTriangle(46 + 50 * timer - this.frameCount + 20, 186 - this.frameCount + 45 + 30,
                                52 + 50 * timer + this.frameCount + 20, 266, 46 + 50 * timer - this.frameCount + 20, 195 + this.frameCount + 45 + 30);
                        graphics.setColor(16777215);
                        graphics.fillTriangle(47 + 50 * timer - this.frameCount + 20, 187 - this.frameCount + 45 + 30,
                                51 + 50 * timer + this.frameCount + 20, 266, 47 + 50 * timer - this.frameCount + 20, 194 + this.frameCount + 45 + 30);
                        break;
                    case 8:
                        // introTimer counts paints. After 50 the music is started (the title music
                        // when sound is on) and the title opens at its intro animation.
                        introTimer++;
                        if (this.introTimer <= 50) {
                            graphics.setColor(16777215);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                            graphics.drawImage(Game.splashImages[2], Game.screenWidth >> 1, Game.screenHeight >> 3, 17);
                            this.floatingText.drawAnimation(graphics);
                            return;
                        }
                        if (Game.soundOn) {
                            Game.pauseMusic();
                            Game.startTitleMusic();
                        } else {
                            Game.initMusic();
                        }
                        Game.musicLoaded = false;
                        // changeState(1) sets menuState 2 through onStateEnter; the next line puts
                        // it at 1 so the intro animation plays first.
                        this.changeState((byte) 1);
                        this.menuState = 1;
                        subState = 1;
                        break;
                    case 9:
                        // Sound choice screen: one image centred at y 230; its keys are handled in
                        // run.
                        graphics.drawImage(Game.splashImages[1], Game.screenWidth >> 1, 230, 17);
                        break;
                    default:
                        return;
                }
            } else {
                // Shown while hidden: a plain background with labels 40 and 41 centred by their
                // font width.
                graphics.setColor(14217464);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                Game.drawShadowed(graphics, Game.labels[40], (Game.screenWidth - font.stringWidth(Game.labels[40])) / 2, Game.screenHeight / 2 - 10, 20,
                        Game.textColor, Game.shadowColor);
                Game.drawShadowed(graphics, Game.labels[41], (Game.screenWidth - font.stringWidth(Game.labels[41])) / 2, Game.screenHeight / 2 + 5, 20,
                        Game.textColor, Game.shadowColor);
            }
            return;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("paint err :").append(exception).toString());
            return;
        }
    }

    /**
     * Opens screen 5 straight away, without the loading screen: text set 1 reloaded, timer 0, and
     * mode choosing the scrolled text (4) or the two-way panel (6).
     */
    final void startScene(byte mode) {
        Game.texts = null;
        Game.loadTexts(1);
        timer = 0;
        screenState = 5;
        this.mode = mode;
    }

    /**
     * One tick per pass: latch keys, handle input for the current screen, update the world or
     * timers, then repaint and wait. A tick lasts at least 60 ms: 20 ms of work is followed by a
     * 40 ms sleep, 60 ms or more by 2 ms. Exceptions in the update half are printed and the loop
     * continues; one in the input half ends the thread. When running turns false the midlet is
     * destroyed.
     */
    public final void run() {
        try {
            while (this.running) {
                long startTime = System.currentTimeMillis();
                // [1] gets the press latched since the last tick and [0] the held key; [2] is
                // cleared so each press counts once.
                this.keyBuffer[1] = this.keyBuffer[2];
                this.keyBuffer[0] = this.keyBuffer[3];
                this.keyBuffer[2] = 0;
                if (visible) {
                    // keys labels the whole input switch; break keys skips the rest of input
                    // handling for this tick.
                    keys:
                    switch (screenState) {
                        case 1: {
                            byte key = this.keyBuffer[1];
                            menu:
                            switch (this.menuState) {
                                case 1:
                                    // Any key skips the intro animation.
                                    if (key != 0) {
                                        this.menuState = 2;
                                        timer = 0;
                                    }
                                    break keys;
                                case 2:
                                    switch (key) {
                                        case -6:
                                        case -5:
                                        case 53:
                                            this.menuFrame = 0;
                                            timer = 0;
                                            // Main list rows: 0 new game (hero selection), 1 load
                                            // (slot list), 2 channel prompt, 3 sound toggle, 4
                                            // help, 5 about, 6 exit prompt. New game and load
                                            // first free the level and collect garbage.
                                            switch (Game.cursor) {
                                                case 0:
                                                    this.clearLevelData();
                                                    System.gc();
                                                    this.changeState((byte) 6);
                                                    break;
                                                case 1:
                                                    this.clearLevelData();
                                                    System.gc();
                                                    this.menuState = 9;
                                                    Game.cursor = 0;
                                                    break;
                                                case 2:
                                                    this.menuState = 10;
                                                    break;
                                                case 3:
                                                    // The sound toggle keeps menuText[4] and
                                                    // menuIconIds[1] in step with Game.soundOn.
                                                    if (Game.soundOn) {
                                                        Game.stopMusic();
                                                        Game.soundOn = false;
                                                        this.menuText[4] = 11;
                                                        this.menuIconIds[1] = 11;
                                                        break;
                                                    }
                                                    Game.soundOn = true;
                                                    Game.startMusic();
                                                    this.menuText[4] = 12;
                                                    this.menuIconIds[1] = 12;
                                                    break;
                                                case 4:
                                                    this.menuState = 5;
                                                    Game.cursor = 0;
                                                    break;
                                                case 5:
                                                    this.menuState = 4;
                                                    Game.cursor = 0;
                                                    break;
                                                case 6:
                                                    this.menuState = 11;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case -2:
                                            // Seven rows, cursor range 0 to 6.
                                            Game.cursorDown(6, 0);
                                            break;
                                        case -1:
                                            Game.cursorUp(0, 6);
                                            break;
                                        default:
                                            break;
                                    }
                                    break keys;
                                case 4:
                                case 5:
                                    switch (key) {
                                        case -7:
                                            // Back returns the cursor to the row that opened the
                                            // page: 4 for help, 5 for about.
                                            this.menuFrame = 0;
                                            if (this.menuState == 5) {
                                                Game.cursor = 4;
                                            } else {
                                                Game.cursor = 5;
                                            }
                                            this.menuState = 2;
                                            break;
                                        case -2:
                                            // Down turns the page only while textDone is true; up
                                            // stops at page 0.
                                            Game.cursor = textDone ? Game.cursor + 1 : Game.cursor;
                                            break;
                                        case -1:
                                            Game.cursor = Game.cursor > 0 ? Game.cursor - 1 : 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break keys;
                                case 8:
                                    // Back on the failure notice: the plain break leaves the
                                    // menuState switch and reaches the common exit below, the main
                                    // list with the cursor on the load row.
                                    if (key == -7) {
                                        break;
                                    }
                                    break keys;
                                case 9:
                                    switch (key) {
                                        // Back from the slot list leaves by break menu to the same
                                        // common exit.
                                        case -7:
                                            break menu;
                                        case -6:
                                        case -5:
                                        case 53: {
                                            // The slot name is labels[36 + cursor], the same name
                                            // saving uses. A failed load opens the notice page. On
                                            // success the level is freed, images[3] dropped, the
                                            // hero's images loaded and player.setup re-run from
                                            // the player's current fields before the world is
                                            // loaded in play state.
                                            String slotName = Game.labels[Game.cursor + 36];
                                            if (!Game.loadGame(slotName)) {
                                                this.menuState = 8;
                                                break;
                                            }
                                            this.clearLevelData();
                                            System.gc();
                                            Game.images[3] = null;
                                            Game.loadHero(1, Actor.heroType);
                                            Game.cursor = 0;
                                            this.player.setup(this.player.heroName, this.player.getX(), this.player.getY(), this.player.facing,
                                                    this.player.level, this.player.hp, this.player.defense, this.player.attack,
                                                    this.player.mp, this.player.gold);
                                            this.player.resetAttackAction();
                                            this.enterState((byte) 2);
                                            break;
                                        }
                                        case -2:
                                            // Four slots, range 0 to 3.
                                            Game.cursorDown(this.statusLabels.length - 1, 0);
                                            break;
                                        case -1:
                                            Game.cursorUp(0, this.statusLabels.length - 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break keys;
                                case 10:
                                    switch (key) {
                                        case -7:
                                            // Back to the main list on the channel row; confirm
                                            // opens the channel and ends the game.
                                            Game.cursor = 2;
                                            this.menuState = 2;
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            this.visitChannel();
                                            break;
                                        default:
                                            break;
                                    }
                                    break keys;
                                case 11:
                                    switch (key) {
                                        case -7:
                                            // Back on the exit prompt moves to the last prompt;
                                            // confirm returns to the main list on the exit row.
                                            this.menuState = 12;
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            Game.cursor = 6;
                                            this.menuState = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    break keys;
                                case 12:
                                    switch (key) {
                                        case -7:
                                            // Back here ends the game; confirm visits the channel
                                            // and then ends it too.
                                            this.exitGame();
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            this.visitChannel();
                                            break;
                                        default:
                                            break;
                                    }
                                    break keys;
                                default:
                                    break keys;
                            }
                            // Common exit for break menu and the plain break of case 8: back to
                            // the main list on row 1.
                            this.menuState = 2;
                            Game.cursor = 1;
                            break;
                        }
                        case 2: {
                            byte heldKey = this.keyBuffer[0];
                            byte key = this.keyBuffer[1];
                            switch (subState) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 10:
                                    // Scene, play, dialog and teleport keys. With no dialog up the
                                    // dialog panel shrinks 5 per tick, and needRedraw turns true
                                    // once the height is below 0, which ends its frame.
                                    if (!this.paused && !suspended) {
                                        if (!this.needRedraw && (Game.panelHeight = Game.panelHeight < 0 ? Game.panelHeight : Game.panelHeight - 5) < 0) {
                                            this.needRedraw = true;
                                        }
                                        // Free play and the teleport prompt: left soft key opens
                                        // the pause menu, # is ignored, and other keys go to the
                                        // player with the held key and the new press.
                                        if (subState != 0 && subState != 3) {
                                            switch (key) {
                                                case -6:
                                                    this.applyState((byte) 4);
                                                    break;
                                                case 35:
                                                    break;
                                                default:
                                                    if (visible) {
                                                        this.player.onKey(heldKey, key);
                                                    }
                                                    break;
                                            }
                                            break;
                                        }
                                        // In scenes only # acts, and only for stages 0 and 3: the
                                        // scene is cancelled, then stage 0 restarts the player and
                                        // stage 3 moves on to stage 0, the same ends sceneStep
                                        // gives them.
                                        if (key == 35 && (this.player.targetIndex == 3 || this.player.targetIndex == 0)) {
                                            this.cancelCutscene();
                                            switch (this.player.targetIndex) {
                                                case 0:
                                                    this.player.restart();
                                                    break;
                                                case 3:
                                                    this.enterStage(0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    // Dialog paging keys: left soft, down, up and 5.
                                    switch (key) {
                                        case -6:
                                        case -2:
                                        case -1:
                                        case 53:
                                            // Stage 3 dialogs page through scrolled text; a page
                                            // turns only once Game.pageReady is set, and on the
                                            // last page the key closes the dialog.
                                            if (instance.player.targetIndex == 3) {
                                                if (Game.page < Game.pageCount) {
                                                    if (Game.pageReady) {
                                                        Game.page++;
                                                        Game.pageProgress = 0;
                                                        Game.pageReady = false;
                                                    }
                                                    break;
                                                }
                                                if (Game.pageReady) {
                                                    this.endDialog();
                                                    Game.pageReady = false;
                                                }
                                                break;
                                            }
                                            // Other dialogs step by dialogStep: 0 switches to
                                            // instant drawing, 1 starts the next part by moving
                                            // textState[3] into [0] and clearing the rest, 2
                                            // closes the dialog.
                                            if (Game.dialogStep == 0) {
                                                this.autoAdvance = true;
                                                break;
                                            }
                                            if (Game.dialogStep == 1) {
                                                this.game.textState[0] = this.game.textState[3];
                                                Game.dialogStep = 0;
                                                this.autoAdvance = false;
                                                for (int n = 1; n < this.game.textState.length; n++) {
                                                    this.game.textState[n] = 0;
                                                }
                                                break;
                                            }
                                            if (Game.dialogStep == 2) {
                                                this.endDialog();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (subMenu) {
                                        case 1:
                                            switch (key) {
                                                // Back from the main pause list: texts reloaded if
                                                // needed and play resumes without a load, since
                                                // applyState (not enterState) is used.
                                                case -7:
                                                    this.resetMenu();
                                                    Game.playMusic(Game.currentMusic, 2);
                                                    if (Game.texts == null) {
                                                        Game.loadTexts(1);
                                                    }
                                                    this.applyState((byte) 2);
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    // Row 0 opens the inventory, 1 stats, 2 the task
                                                    // page, 3 options, 4 resumes play; the cursor is
                                                    // reset for the new page.
                                                    switch (Game.cursor) {
                                                        case 0:
                                                            this.resetMenu();
                                                            subMenu = 7;
                                                            Game.loadMenuImages(0);
                                                            break;
                                                        case 1:
                                                            subMenu = 14;
                                                            break;
                                                        case 2:
                                                            subMenu = 2;
                                                            Game.loadMenuImages(1);
                                                            break;
                                                        case 3:
                                                            subMenu = 3;
                                                            break;
                                                        case 4:
                                                            this.resetMenu();
                                                            Game.playMusic(Game.currentMusic, 2);
                                                            if (Game.texts == null) {
                                                                Game.loadTexts(1);
                                                            }
                                                            this.applyState((byte) 2);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    Game.cursor = 0;
                                                    break;
                                                case -2:
                                                    Game.cursorDown(this.mainMenuIds.length - 1, 0);
                                                    break;
                                                case -1:
                                                    Game.cursorUp(0, this.mainMenuIds.length - 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            if (key == -7) {
                                                this.resetMenu();
                                                subMenu = 1;
                                                Game.cursor = 0;
                                            }
                                            break;
                                        case 3:
                                            switch (key) {
                                                case -7:
                                                    this.resetMenu();
                                                    subMenu = 1;
                                                    Game.cursor = 0;
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    // Option rows: 0 save slots, 1 sound toggle, 2 help,
                                                    // 3 back to the title after resetGame wipes
                                                    // progress.
                                                    switch (Game.cursor) {
                                                        case 0:
                                                            subMenu = 12;
                                                            break;
                                                        case 1:
                                                            if (Game.soundOn) {
                                                                this.menuIconIds[1] = 11;
                                                                this.menuText[4] = 11;
                                                                Game.stopMusic();
                                                                Game.soundOn = false;
                                                                break;
                                                            }
                                                            this.menuIconIds[1] = 12;
                                                            this.menuText[4] = 12;
                                                            Game.soundOn = true;
                                                            Game.startMusic();
                                                            break;
                                                        case 2:
                                                            subMenu = 8;
                                                            Game.cursor = 0;
                                                            break;
                                                        case 3:
                                                            this.resetGame();
                                                            this.changeState((byte) 1);
                                                            subState = 1;
                                                            this.menuState = 2;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case -2:
                                                    Game.cursorDown(this.menuIconIds.length - 1, 0);
                                                    break;
                                                case -1:
                                                    Game.cursorUp(0, this.menuIconIds.length - 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 7:
                                            switch (actionType) {
                                                case 4:
                                                    // Three buttons.
                                                    this.sequenceLen = 3;
                                                    switch (key) {
                                                        case -7:
                                                            // Back returns to the grid with the cursor on the
                                                            // selected cell.
                                                            setAction(this.selectedSlot, (byte) 5);
                                                            break;
                                                        case -6:
                                                        case -5:
                                                        case 53: {
                                                            // First button: the effect follows the item kind
                                                            // itemTable[item][0]. Kinds 0 to 9 are used up:
                                                            // inventory[slot][1] picks heal (1, amount
                                                            // itemTable[item][4]), mp (2, amount [5]) or both
                                                            // (3), then the item is removed.
                                                            int item = this.player.inventory[this.selectedSlot][0];
                                                            switch (this.targetSlot) {
                                                                case 0:
                                                                    if (Game.itemTable[item][0] >= 0 && Game.itemTable[item][0] < 10) {
                                                                        switch (this.player.inventory[this.selectedSlot][1]) {
                                                                            case 1:
                                                                                this.player.heal(Game.itemTable[item][4]);
                                                                                break;
                                                                            case 2:
                                                                                this.player.restoreMp(Game.itemTable[item][5]);
                                                                                break;
                                                                            case 3:
                                                                                this.player.heal(Game.itemTable[item][4]);
                                                                                this.player.restoreMp(Game.itemTable[item][5]);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        this.player.removeItem(this.selectedSlot);
                                                                        break;
                                                                    }
                                                                    // Kinds 10 to 39 go to
                                                                    // equipment[itemTable[item][1]], with the cell index
                                                                    // stored five places later, if the player's level
                                                                    // reaches itemTable[item][4]. The old item is looked
                                                                    // up before the new kind is stored, so
                                                                    // applyEquipment can subtract its bonus. Too low a
                                                                    // level leaves the buttons up.
                                                                    if (Game.itemTable[item][0] < 40) {
                                                                        if (this.player.level >= Game.itemTable[item][4]) {
                                                                            short equipSlot = Game.itemTable[item][1];
                                                                            int oldItem = Game.findItemIndex(this.player.equipment[equipSlot]);
                                                                            this.player.equipment[equipSlot + 5] = (byte) this.selectedSlot;
                                                                            this.applyEquipment(1, item, oldItem);
                                                                            this.player.equipment[equipSlot] = (byte) Game.itemTable[item][0];
                                                                            break;
                                                                        }
                                                                        break keys;
                                                                    }
                                                                    // Kinds 40 to 69 are weapons in equipment[0] with
                                                                    // the cell in equipment[5], under the same level
                                                                    // rule, changing attack instead of defense. Kinds 70
                                                                    // and up open the numbered list.
                                                                    if (Game.itemTable[item][0] < 70) {
                                                                        if (this.player.level >= Game.itemTable[item][4]) {
                                                                            this.applyEquipment(0, item, Game.findItemIndex(this.player.equipment[0]));
                                                                            this.player.equipment[5] = (byte) this.selectedSlot;
                                                                            this.player.equipment[0] = (byte) Game.itemTable[item][0];
                                                                            break;
                                                                        }
                                                                        break keys;
                                                                    }
                                                                    if (Game.itemTable[item][0] >= 70) {
                                                                        setAction(0, (byte) 13);
                                                                    }
                                                                    break keys;
                                                                case 1:
                                                                    // Button 1 opens the discard prompt; button 2 falls
                                                                    // through to the grid.
                                                                    actionType = 6;
                                                                    break keys;
                                                                case 2:
                                                                    break;
                                                                default:
                                                                    break keys;
                                                            }
                                                            setAction(this.selectedSlot, (byte) 5);
                                                            break;
                                                        }
                                                        case -4:
                                                            // Left and right move among the three buttons, and
                                                            // targetSlot follows the cursor.
                                                            Game.cursorDown(this.sequenceLen - 1, 0);
                                                            this.targetSlot = Game.cursor;
                                                            break;
                                                        case -3:
                                                            Game.cursorUp(0, this.sequenceLen - 1);
                                                            this.targetSlot = Game.cursor;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 5:
                                                    // The grid covers the whole inventory.
                                                    this.sequenceLen = this.player.inventory.length;
                                                    switch (key) {
                                                        case -7:
                                                            subMenu = 1;
                                                            Game.cursor = 0;
                                                            break;
                                                        case -6:
                                                        case -5:
                                                        case 53:
                                                            // Confirm on a filled cell opens the buttons with
                                                            // the cursor on targetSlot; empty cells do nothing.
                                                            if (this.player.inventory[this.selectedSlot][0] != -1) {
                                                                this.selectedSlot = Game.cursor;
                                                                setAction(this.targetSlot, (byte) 4);
                                                            }
                                                            break;
                                                        case -4:
                                                            // Left and right step one cell; up and down one row
                                                            // of five, only when the new cell exists: with 20
                                                            // cells, down from 3 gives 8 and down from 17 stays.
                                                            // Each move restarts the description scroll.
                                                            Game.cursorDown(this.sequenceLen - 1, 0);
                                                            this.selectedSlot = Game.cursor;
                                                            this.scrollPos = this.scrollBase;
                                                            break;
                                                        case -3:
                                                            Game.cursorUp(0, this.sequenceLen - 1);
                                                            this.selectedSlot = Game.cursor;
                                                            this.scrollPos = this.scrollBase;
                                                            break;
                                                        case -2:
                                                            if (Game.cursor < this.sequenceLen - 5) {
                                                                Game.cursor += 5;
                                                            }
                                                            this.selectedSlot = Game.cursor;
                                                            this.scrollPos = this.scrollBase;
                                                            break;
                                                        case -1:
                                                            if (Game.cursor >= 5) {
                                                                Game.cursor -= 5;
                                                            }
                                                            this.selectedSlot = Game.cursor;
                                                            this.scrollPos = this.scrollBase;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 6:
                                                    switch (key) {
                                                        case -7:
                                                            break;
                                                        case -6:
                                                            // Discard removes only items that are not worn;
                                                            // either soft key returns to the grid, and other
                                                            // keys keep the prompt.
                                                            if (!this.isWorn(this.selectedSlot)) {
                                                                this.player.removeItem(this.selectedSlot);
                                                            }
                                                            break;
                                                        default:
                                                            break keys;
                                                    }
                                                    setAction(this.selectedSlot, (byte) 5);
                                                    break;
                                                case 13:
                                                    switch (key) {
                                                        case -7:
                                                            setAction(this.selectedSlot, (byte) 5);
                                                            break;
                                                        // Confirm in the numbered list reloads the world in
                                                        // play state and closes the pause menu.
                                                        case -6:
                                                            instance.enterState((byte) 2);
                                                            this.resetMenu();
                                                            subMenu = -1;
                                                            actionType = -1;
                                                            timer = 0;
                                                            setAction(this.selectedSlot, (byte) 5);
                                                            break;
                                                        case -2:
                                                            // List range 0 to 4.
                                                            timer = timer < 4 ? timer + 1 : 4;
                                                            break;
                                                        case -1:
                                                            timer = timer > 0 ? timer - 1 : 0;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 8:
                                            switch (key) {
                                                case -7:
                                                    this.resetMenu();
                                                    subMenu = 3;
                                                    Game.cursor = 0;
                                                    break;
                                                case -2:
                                                    Game.cursor = textDone ? Game.cursor + 1 : Game.cursor;
                                                    break;
                                                case -1:
                                                    Game.cursor = Game.cursor > 0 ? Game.cursor - 1 : 0;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 10:
                                            // Any key dismisses the saved notice.
                                            if (key != 0) {
                                                subMenu = 3;
                                            }
                                            break;
                                        case 12:
                                            switch (key) {
                                                case -7:
                                                    this.resetMenu();
                                                    subMenu = 3;
                                                    Game.cursor = 0;
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53: {
                                                    // Save under labels[36 + cursor]; success shows the
                                                    // saved notice, failure sets actionType 3.
                                                    String slotName = Game.labels[Game.cursor + 36];
                                                    if (Game.saveGame(slotName)) {
                                                        subMenu = 10;
                                                        break;
                                                    }
                                                    actionType = 3;
                                                    break;
                                                }
                                                case -2:
                                                    Game.cursorDown(this.statusLabels.length - 1, 0);
                                                    break;
                                                case -1:
                                                    Game.cursorUp(0, this.statusLabels.length - 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 14:
                                            if (key == -7) {
                                                subMenu = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                case 8:
                                    switch (this.actionState) {
                                        case 0:
                                            switch (key) {
                                                // Back from a shop list to the shop menu; subState
                                                // is set directly, so no load starts.
                                                case -7:
                                                    this.resetShop();
                                                    subState = 7;
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    // selling true means the grid lists the player's
                                                    // own items for selling.
                                                    if (this.selling) {
                                                        if (this.player.inventory[this.cursorPos][0] != -1) {
                                                            this.actionState = 6;
                                                        }
                                                        break;
                                                    }
                                                    // Buying needs the item flagged usable and the
                                                    // cursor on a stock cell; then gold decides between
                                                    // the confirm buttons and the too-poor message. An
                                                    // item not flagged usable shows message 5.
                                                    if (this.hasTarget && this.hasStatus) {
                                                        if (this.cursorPos < Game.shopItems[Game.shopIndex].length) {
                                                            if (this.player.gold >= Game.itemTable[Game.shopItems[Game.shopIndex][this.cursorPos]][3]) {
                                                                this.actionState = 6;
                                                            } else {
                                                                this.actionState = 4;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    this.actionState = 5;
                                                    break;
                                                case -4:
                                                    // frameCount holds the inventory length here (see
                                                    // the shop update), so the cursor range is the
                                                    // inventory size even when buying.
                                                    Game.cursorDown(this.frameCount - 1, 0);
                                                    this.scrollPos = this.scrollBase;
                                                    break;
                                                case -3:
                                                    Game.cursorUp(0, this.frameCount - 1);
                                                    this.scrollPos = this.scrollBase;
                                                    break;
                                                case -2:
                                                    // One row down when a cell exists there.
                                                    if (Game.cursor < this.frameCount - 5) {
                                                        if ((Game.cursor - 1) % 5 <= 4) {
                                                            Game.cursor += 5;
                                                        } else if (Game.cursor % 5 >= 5) {
                                                            Game.cursor = 0;
                                                        }
                                                    }
                                                    this.scrollPos = this.scrollBase;
                                                    break;
                                                case -1:
                                                    // One row up when possible; a cursor at or past the
                                                    // last cell steps back one.
                                                    if (Game.cursor >= 5 && Game.cursor < this.frameCount) {
                                                        Game.cursor -= 5;
                                                    }
                                                    if (Game.cursor >= this.frameCount - 1) {
                                                        Game.cursor--;
                                                    }
                                                    this.scrollPos = this.scrollBase;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                            // Any key closes the message.
                                            if (key != 0) {
                                                this.actionState = 0;
                                            }
                                            break;
                                        case 6:
                                            switch (key) {
                                                case -7:
                                                    this.actionState = 0;
                                                    Game.cursor = 0;
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    // swapFlag 0 is the confirm button. Selling a
                                                    // non-worn item pays half its price (150 gives 75)
                                                    // and removes it; a worn item is refused and the
                                                    // prompt stays.
                                                    if (this.swapFlag == 0) {
                                                        if (this.selling) {
                                                            if (!this.isWorn(this.cursorPos)) {
                                                                this.player.addGold(Game.itemTable[this.player.inventory[this.cursorPos][0]][3] >> 1);
                                                                this.player.removeItem(this.cursorPos);
                                                                this.actionState = 0;
                                                            }
                                                            break;
                                                        }
                                                        // Buying: the id comes from the stock list (0 when
                                                        // the cursor is outside it) and is added with
                                                        // itemTable columns 1, 2 and the third from last
                                                        // minus 1. If addItem refuses, the no-room message
                                                        // shows; otherwise the price is paid.
                                                        byte itemId = 0;
                                                        if (this.cursorPos < Game.shopItems[Game.shopIndex].length && Game.shopIndex != -1) {
                                                            itemId = Game.shopItems[Game.shopIndex][this.cursorPos];
                                                        }
                                                        if (!this.player.addItem(itemId, Game.itemTable[itemId][1], Game.itemTable[itemId][2],
                                                                Game.itemTable[itemId][Game.itemTable[itemId].length - 3] - 1)) {
                                                            this.actionState = 3;
                                                            break;
                                                        }
                                                        this.actionState = 0;
                                                        this.player.spendGold(Game.itemTable[Game.shopItems[Game.shopIndex][this.cursorPos]][3]);
                                                        break;
                                                    }
                                                    this.actionState = 0;
                                                    Game.cursor = 0;
                                                    break;
                                                case -4:
                                                case -3:
                                                    // Left and right toggle between the two buttons.
                                                    this.swapFlag = this.swapFlag == 0 ? 1 : 0;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 7:
                                    switch (key) {
                                        case -7:
                                            this.resetShop();
                                            Game.playMusic(Game.currentMusic, 2);
                                            if (Game.texts == null) {
                                                Game.loadTexts(1);
                                            }
                                            this.applyState((byte) 2);
                                            break;
                                        case -6:
                                        case -5:
                                        case 53:
                                            // Shop menu rows: 0 buy, 1 sell, 2 leave; applyState
                                            // prepares the list screens.
                                            switch (Game.cursor) {
                                                case 0:
                                                    this.applyState((byte) 5);
                                                    this.selling = false;
                                                    break;
                                                case 1:
                                                    this.applyState((byte) 8);
                                                    this.selling = true;
                                                    break;
                                                case 2:
                                                    this.resetShop();
                                                    Game.playMusic(Game.currentMusic, 2);
                                                    if (Game.texts == null) {
                                                        Game.loadTexts(1);
                                                    }
                                                    this.applyState((byte) 2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Game.cursor = 0;
                                            break;
                                        case -2:
                                            Game.cursorDown(2, 0);
                                            break;
                                        case -1:
                                            Game.cursorUp(0, 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 6:
                            switch (this.keyBuffer[1]) {
                                case -7:
                                    // Back from hero selection to the title's main list, resetting
                                    // every counter this screen shares.
                                    this.shakeStep = 0;
                                    this.changeState((byte) 1);
                                    subState = 1;
                                    this.menuState = 2;
                                    this.frameCount = 0;
                                    this.swapFlag = 0;
                                    Game.cursor = 0;
                                    this.animFrame = 0;
                                    this.cursorPos = 0;
                                    timer = 0;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    this.shakeStep = 0;
                                    // Confirm opens hero details directly (not through
                                    // changeState) with heroIndex taken from the choice.
                                    screenState = 7;
                                    heroIndex = timer;
                                    this.frameCount = 0;
                                    this.swapFlag = 0;
                                    Game.cursor = 0;
                                    this.animFrame = 0;
                                    this.cursorPos = 0;
                                    timer = 0;
                                    break;
                                case -4:
                                    // Left and right cycle heroes 0 to 2 with wrap: left from 0
                                    // gives 2.
                                    timer = timer > 0 ? timer - 1 : 2;
                                    this.shakeStep = 0;
                                    break;
                                case -3:
                                    timer = timer < 2 ? timer + 1 : 0;
                                    this.shakeStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            switch (this.keyBuffer[1]) {
                                case -7:
                                    // Back to hero selection with the title wave reset.
                                    screenState = 6;
                                    this.animFrame = 0;
                                    this.cursorPos = 0;
                                    timer = 0;
                                    System.arraycopy(bounceTable, 0, this.bounceOffsets, 0, bounceTable.length);
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    // Option 0 starts a new game with the chosen hero: sparkles
                                    // on, stats reset, starting weapon kind 40 + 4 * heroIndex (48
                                    // for hero 2), images loaded, player set up at (31, 158)
                                    // facing 2 with level 1, hp 500, defense 1, attack 10, mp 50
                                    // and gold 100, then stage 3 entered. Option 1 returns to
                                    // selection.
                                    if (timer == 0) {
                                        int hero = heroIndex;
                                        this.loading = true;
                                        this.player.resetStats();
                                        byte weaponBase = (byte) (20 + (heroIndex << 2));
                                        this.player.equipment[0] = (byte) (weaponBase + 20);
                                        Actor.heroType = hero;
                                        Game.loadHero(1, hero);
                                        this.player.setup(Game.labels[23], 31, 158, 2, 1, 500, 1, 10, 50, 100);
                                        this.clearLevelData();
                                        System.gc();
                                        this.enterStage(3);
                                    } else {
                                        System.arraycopy(bounceTable, 0, this.bounceOffsets, 0, bounceTable.length);
                                        screenState = 6;
                                    }
                                    this.animFrame = 0;
                                    this.cursorPos = 0;
                                    timer = 0;
                                    break;
                                case -4:
                                case -3:
                                    // Two options; either arrow toggles.
                                    timer = timer == 0 ? 1 : 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            switch (this.keyBuffer[1]) {
                                case -7:
                                    // Right soft key turns sound off, left soft or centre enables
                                    // it; both go on to the intro splash.
                                    Game.soundOn = false;
                                    this.changeState((byte) 8);
                                    subState = 8;
                                    break;
                                case -6:
                                case -5:
                                    Game.enableSound();
                                    this.changeState((byte) 8);
                                    subState = 8;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                try {
                    if (visible) {
                        switch (screenState) {
                            case 0:
                                // The logo lasts 11 ticks: the check sees 10 before the increment
                                // on the eleventh tick, then the sound choice screen opens.
                                if (this.tickCounter == 10) {
                                    this.changeState((byte) 9);
                                    subState = 9;
                                }
                                this.tickCounter++;
                                break;
                            case 1:
                                switch (this.menuState) {
                                    case 1:
                                        // The intro animation ends at timer 110 if no key skipped
                                        // it; paint also advances timer.
                                        if (++timer >= 110) {
                                            this.menuState = 2;
                                            timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (subState) {
                                    case 0:
                                        // Scene update: every live actor updates wherever it is,
                                        // then traps 0 to 2, effect damage and the scene step.
                                        this.player.update();
                                        for (int n = 0; n < this.npcs.length; n++) {
                                            if (this.npcs[n].level != 0) {
                                                this.npcs[n].update();
                                            }
                                        }
                                        for (int n = 0; n < this.enemies.length; n++) {
                                            if (this.enemies[n].enemyId != 0) {
                                                this.enemies[n].update();
                                            }
                                        }
                                        for (int n = 0; n < traps.length % 4; n++) {
                                            if (!traps[n].finished) {
                                                traps[n].update();
                                            }
                                        }
                                        for (int n = 0; n < effects.length; n++) {
                                            if (effects[n].isActive()) {
                                                effects[n].damageEnemies();
                                            }
                                        }
                                        this.sceneStep();
                                        break;
                                    case 1:
                                    case 3:
                                        // Dialog sub-states mark the world suspended and update
                                        // nothing.
                                        suspended = true;
                                        break;
                                    case 2: {
                                        // Free play: npcs and enemies update only near the screen
                                        // (margins 25 by 32 and 35 by 40, the boxes drawScene
                                        // uses), traps all, then scene object AI and effect
                                        // damage.
                                        this.player.update();
                                        for (int n = 0; n < this.npcs.length; n++) {
                                            if (this.npcs[n].level != 0
                                                    && Game.isOnScreen(this.npcs[n].getX() - Game.cameraX, this.npcs[n].getY() - Game.cameraY, 25, 32)) {
                                                this.npcs[n].update();
                                            }
                                        }
                                        for (int n = 0; n < this.enemies.length; n++) {
                                            if (this.enemies[n].enemyId != 0
                                                    && Game.isOnScreen(this.enemies[n].getX() - Game.cameraX, this.enemies[n].getY() - Game.cameraY, 35, 40)) {
                                                this.enemies[n].update();
                                            }
                                        }
                                        for (int n = 0; n < traps.length; n++) {
                                            if (!traps[n].finished) {
                                                traps[n].update();
                                            }
                                        }
                                        for (int n = 0; n < enemyPoolA.length; n++) {
                                            enemyPoolA[n].updateAi(enemyPoolA[n].type);
                                        }
                                        for (int n = 0; n < effects.length; n++) {
                                            if (effects[n].isActive()) {
                                                effects[n].damageEnemies();
                                            }
                                        }
                                        // slow hp and mp regeneration
                                        if (this.regenTimer++ > 50) {
                                            if (instance.player.hp < instance.player.maxHp) {
                                                instance.player.hp += instance.player.maxHp / 100;
                                            }
                                            this.regenTimer = 0;
                                        } else if (this.regenTimer % 5 == 0 && this.player.mode != 5 && this.player.mode != 13
                                                && this.player.mode != 14 && this.player.mode != 9 && instance.player.mp < instance.player.maxMp) {
                                            instance.player.mp++;
                                        }
                                        // first visit of some maps opens a dialog
                                        byte map = (byte) Game.mapId;
                                        int dialog;
                                        switch (map) {
                                            case 1:
                                                if (this.flagStates[map - 1] == 0) {
                                                    this.flagStates[map - 1] = 1;
                                                    dialog = 0;
                                                    break;
                                                }
                                                dialog = -1;
                                                break;
                                            case 5:
                                                if (this.flagStates[1] == 0) {
                                                    this.flagStates[1] = 1;
                                                    dialog = 14;
                                                    break;
                                                }
                                                dialog = -1;
                                                break;
                                            case 10:
                                                if (this.flagStates[2] == 0) {
                                                    this.flagStates[2] = 1;
                                                    dialog = 14;
                                                    break;
                                                }
                                                dialog = -1;
                                                break;
                                            case 23:
                                                if (this.flagStates[3] == 0) {
                                                    this.flagStates[3] = 1;
                                                    dialog = 14;
                                                    break;
                                                }
                                                dialog = -1;
                                                break;
                                            case 27:
                                                if (this.flagStates[4] == 0) {
                                                    this.flagStates[4] = 1;
                                                    dialog = 14;
                                                    break;
                                                }
                                                dialog = -1;
                                                break;
                                            case 35:
                                            case 36:
                                                if (this.flagStates[map - 30] == 0) {
                                                    this.flagStates[map - 30] = 1;
                                                    dialog = 14;
                                                    break;
                                                }
                                                dialog = -1;
                                                break;
                                            default:
                                                dialog = -1;
                                                break;
                                        }
                                        this.startDialog(dialog);
                                        break;
                                    }
                                    case 5:
                                    case 8:
                                        // Shop update: grid size and cursor copied, then usability
                                        // of the item under the cursor. Selling marks every item
                                        // usable. Buying: kinds below 40 are usable; kinds 40 to
                                        // 69 only if itemTable[id][4] equals heroIndex, otherwise
                                        // hasTarget becomes false; other kinds keep the previous
                                        // flags.
                                        this.frameCount = this.player.inventory.length;
                                        this.cursorPos = Game.cursor;
                                        if (this.selling) {
                                            this.hasTarget = true;
                                            this.hasStatus = true;
                                            break;
                                        }
                                        if (this.cursorPos < Game.shopItems[Game.shopIndex].length) {
                                            byte itemId = Game.shopItems[Game.shopIndex][this.cursorPos];
                                            if (Game.itemTable[itemId][0] < 10) {
                                                this.hasTarget = true;
                                                this.hasStatus = true;
                                            } else if (Game.itemTable[itemId][0] < 40) {
                                                this.hasStatus = true;
                                                this.hasTarget = true;
                                            } else if (Game.itemTable[itemId][0] < 70) {
                                                short owner = Game.itemTable[itemId][4];
                                                if (heroIndex == owner) {
                                                    this.hasStatus = true;
                                                    this.hasTarget = true;
                                                } else {
                                                    this.hasTarget = false;
                                                }
                                            }
                                        }
                                        break;
                                    case 10:
                                        switch (this.keyBuffer[1]) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                // Confirm on the teleport prompt frees the player;
                                                // option 0 travels to map destIndex at (destX,
                                                // destY) through a full load, option 1 closes the
                                                // prompt and resumes play.
                                                this.player.mode = 1;
                                                this.player.canMove = 1;
                                                if (timer == 0) {
                                                    Game.mapId = destIndex;
                                                    this.player.warpTo(destX, destY);
                                                    this.enterState((byte) 2);
                                                    break;
                                                }
                                                this.resetMenu();
                                                Game.playMusic(Game.currentMusic, 2);
                                                if (Game.texts == null) {
                                                    Game.loadTexts(1);
                                                }
                                                timer = 0;
                                                this.applyState((byte) 2);
                                                break;
                                            case -4:
                                            case -3:
                                                timer = timer == 0 ? 1 : 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                // Loading ends when the loader reports 2 and the bar is empty or
                                // full; changeState then finishes through its screen 3 path and
                                // the tip is released for the next load.
                                if (this.game.loadState == 2 && (this.loadBarWidth == 0 || this.loadBarWidth >= 100)) {
                                    this.loadBarWidth = 0;
                                    this.changeState(this.pendingState);
                                    this.tipIndex = -1;
                                }
                                break;
                            case 5:
                                switch (this.mode) {
                                    case 4:
                                        // Scroll panel: a key first snaps the panel to full
                                        // height, then turns pages when pageReady is set; on the
                                        // last page only 5 or the left soft key returns to the
                                        // title, with progress wiped.
                                        if (this.keyBuffer[1] != 0) {
                                            if (Game.panelHeight < Game.screenHeight - 6) {
                                                Game.panelHeight = Game.screenHeight - 6;
                                            } else if (Game.page < Game.pageCount) {
                                                if (Game.pageReady) {
                                                    Game.page++;
                                                    Game.pageProgress = 0;
                                                    this.keyBuffer[1] = 0;
                                                    Game.pageReady = false;
                                                }
                                            } else if (Game.page == Game.pageCount && (this.keyBuffer[1] == 53 || this.keyBuffer[1] == -6) && Game.pageReady) {
                                                Game.pageReady = false;
                                                this.changeState((byte) 1);
                                                subState = 1;
                                                this.menuState = 2;
                                                Game.page = 0;
                                                Game.cursor = 0;
                                                this.resetGame();
                                            }
                                        }
                                        break;
                                    case 6:
                                        // The panel grows 10 per tick and snaps to screenHeight -
                                        // 6 (314) once it reaches 309.
                                        Game.panelHeight = Game.panelHeight >= Game.screenHeight - 11 ? Game.screenHeight - 6 : Game.panelHeight + 10;
                                        switch (this.keyBuffer[1]) {
                                            case -6:
                                            case -5:
                                            case 53:
                                                if (Game.panelHeight >= Game.screenHeight - 6) {
                                                    // Option 0 restarts in place: hero images reloaded,
                                                    // setup re-run at the current position with maxHp
                                                    // and maxMp, attack reduced by column 6 of the worn
                                                    // weapon's item row, then a full load in play state.
                                                    // Option 1 returns to the title with progress wiped.
                                                    if (timer == 0) {
                                                        Game.loadHero(1, Actor.heroType);
                                                        this.player.setup(Game.labels[23], this.player.getX(), this.player.getY(), this.player.nextDir,
                                                                this.player.level, this.player.maxHp, this.player.defense,
                                                                this.player.attack - Game.itemTable[Game.findItemIndex(this.player.equipment[0])][6],
                                                                this.player.maxMp, this.player.gold);
                                                        Game.panelHeight = 0;
                                                        this.clearLevelData();
                                                        System.gc();
                                                        this.enterState((byte) 2);
                                                    } else if (timer == 1) {
                                                        Game.panelHeight = 0;
                                                        this.changeState((byte) 1);
                                                        subState = 1;
                                                        this.menuState = 2;
                                                        this.resetGame();
                                                    }
                                                    timer = 0;
                                                    Game.cursor = 0;
                                                }
                                                break;
                                            case -2:
                                            case -1:
                                                if (Game.panelHeight < Game.screenHeight - 6) {
                                                    Game.panelHeight = Game.screenHeight - 6;
                                                    break;
                                                }
                                                timer = timer == 0 ? 1 : 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                // Hero selection animation: animFrame cycles 0 to 3, and every
                                // fifth tick shakeStep moves 0, 1, 2, -2, -1 and round again.
                                this.animFrame = this.animFrame == 3 ? 0 : this.animFrame + 1;
                                this.cursorPos++;
                                if (this.cursorPos == 5) {
                                    this.shakeStep = (byte) (this.shakeStep >= 2 ? -2 : this.shakeStep + 1);
                                    this.cursorPos = 0;
                                }
                                // While frameCount (counted by paint) is between 17 and 31 the
                                // last line offset is forced to 3, feeding the wave.
                                if (this.frameCount >= this.bounceOffsets.length + 3 && this.frameCount <= 2 * this.bounceOffsets.length + 3) {
                                    this.bounceOffsets[13] = 3;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (this.keyBuffer[1] == 53) {
                        visible = true;
                        if (subState == 4) {
                            this.resetMenu();
                            this.enterState((byte) 2);
                        }
                        if (this.resumeSound) {
                            Game.soundOn = true;
                            if (Game.musicLoaded) {
                                Game.resumeMusic();
                                Game.musicLoaded = false;
                            } else {
                                Game.startMusic();
                            }
                            this.menuText[4] = 12;
                            this.menuIconIds[1] = 12;
                            this.resumeSound = false;
                        }
                    }
                } catch (Exception exception) {
                    System.out.println(new StringBuffer().append("update :").append(exception).toString());
                }
                // serviceRepaints waits for the pending paint, so paint shows this tick's state
                // before the next tick starts.
                repaint();
                serviceRepaints();
                long elapsed;
                // Frame pacing: sleep the rest of 60 ms, or 2 ms when the tick ran over.
                if ((elapsed = System.currentTimeMillis() - startTime) < 60L) {
                    Thread.yield();
                    Thread.sleep(60L - elapsed);
                    continue;
                }
                Thread.sleep(2L);
            }
            // The loop ended through exitGame: the midlet is destroyed, notified and its static
            // reference cleared.
            ARPGmidlet.instance.destroyApp(true);
            ARPGmidlet.instance.notifyDestroyed();
            ARPGmidlet.instance = null;
            return;
        } catch (Exception exception) {
            System.err.println(new StringBuffer().append("run error:").append(exception).toString());
            return;
        }
    }

    /**
     * Resets the clip to the origin with the current clip size and draws splashImages[3] as the
     * background of the exit and channel prompts.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(),
                graphics.getClipHeight());
        graphics.drawImage(Game.splashImages[3], 0, 0, 20);
    }

    /**
     * Stops the loop and turns sound off; the shutdown itself happens at the end of run.
     */
    private void exitGame() {
        this.running = false;
        if (Game.soundOn) {
            Game.stopMusic();
            Game.soundOn = false;
            this.menuText[4] = 11;
            this.menuIconIds[1] = 11;
        }
    }

    /**
     * Two steps: first asks the platform to open the channel page, ignoring any exception, then
     * ends the game.
     */
    private void visitChannel() {
        for (int step = 0; step < 2; step++) {
            if (step == 0) {
                try {
                    ARPGmidlet.instance.platformRequest("http://portal.example/wap/s.do?j=3channel");
                } catch (Exception exception) {
                }
            } else {
                exitGame();
            }
        }
    }

    /**
     * Frees Game.texts and resets paging, cursor, the description scroll and both inventory
     * choices; callers reload texts with Game.loadTexts(1) where they need them.
     */
    private void resetMenu() {
        Game.texts = null;
        Game.page = 0;
        Game.pageProgress = 0;
        this.scrollPos = this.scrollBase;
        Game.cursor = 0;
        this.selectedSlot = 0;
        this.targetSlot = 0;
    }

    /**
     * slotType 0 changes attack, 1 defense. Item column 6 is the stat bonus and columns 7 and 8
     * percentages of max hp and max mp. With no previous item (oldItem -1) the full bonus is added
     * and the percentages taken of the current maxima: 10 in column 7 with maxHp 500 gives 550.
     */
    private void applyEquipment(int slotType, int newItem, int oldItem) {
        int base = 0;
        if (slotType == 0) {
            base = this.player.attack;
        } else if (slotType == 1) {
            base = this.player.defense;
        }
        int value;
        if (oldItem != -1) {
            // With a previous item only the difference is applied, and the percentages are taken
            // of maxHpBase and maxMpBase. Swapping the same two items back and forth therefore
            // returns to the same maxima.
            value = base + (Game.itemTable[newItem][6] - Game.itemTable[oldItem][6]);
            this.player.maxHp += (Game.itemTable[newItem][7] - Game.itemTable[oldItem][7]) * this.player.maxHpBase / 100;
            this.player.maxMp += (Game.itemTable[newItem][8] - Game.itemTable[oldItem][8]) * this.player.maxMpBase / 100;
        } else {
            value = base + Game.itemTable[newItem][6];
            this.player.maxHp += Game.itemTable[newItem][7] * this.player.maxHp / 100;
            this.player.maxMp += Game.itemTable[newItem][8] * this.player.maxMp / 100;
        }
        // The result goes to the stat chosen by slotType: with defense 5, a new column 6 of 12 and
        // an old one of 8, defense becomes 9.
        if (slotType == 0) {
            this.player.attack = value;
            return;
        }
        if (slotType == 1) {
            this.player.defense = value;
        }
    }

    /**
     * Switches the inventory mode and puts the cursor on the given cell or button for it.
     */
    private static void setAction(int cursor, byte action) {
        actionType = action;
        Game.cursor = cursor;
    }

    /**
     * Gold panel and empty grid shared by inventory and shop. cycleIndex runs 0 to 3 and each
     * value reads a source x and width from cycleTable, centred on x 148: index 1 reads (13, 8)
     * and draws from x 144. The coin frame is cycleIndex * 9 in uiImages[5], gold is drawn as
     * digits, 20 cells fill the 5 by 4 grid, and the bottom bar gets a mirrored copy (transform
     * 2).
     */
    private void drawTopBar(Graphics graphics) {
        graphics.setColor(6774342);
        graphics.fillRoundRect(135, 17, 49, 15, 8, 8);
        this.cycleIndex = this.cycleIndex == 3 * this.cycleDivisor ? 0 : this.cycleIndex + 1;
        graphics.drawRegion(Game.uiImages[4], cycleTable[(this.cycleIndex << 1) / this.cycleDivisor], 0,
                cycleTable[(this.cycleIndex << 1) / this.cycleDivisor + 1], 13, 0,
                128 - cycleTable[(this.cycleIndex << 1) / this.cycleDivisor + 1] / 2 + 20, 18, 20);
        graphics.drawRegion(Game.uiImages[5], this.cycleIndex / this.cycleDivisor * 9, 0, 9, 9, 0, 147, 15, 20);
        Game.drawNumber(graphics, this.player.gold, 160, 21, 5, 7, Game.images[0]);
        for (int i1 = 0; i1 < 20; i1++) {
            graphics.drawImage(Game.uiImages[6], 16 + i1 % 5 * 31 + 20, 38 + i1 / 5 * 31, 20);
        }
        graphics.drawImage(Game.uiImages[2], 16, 174, 20);
        graphics.drawRegion(Game.uiImages[2], 0, 0, 103, 15, 2, 119, 174, 20);
    }

    /**
     * First index with flag 1 across all player flags, or -1; the task page and loading screen use
     * it to index Player.messages.
     */
    private int findRunningTask() {
        for (int i1 = 0; i1 < this.player.flags.length; i1++) {
            if (this.player.flags[i1] == 1) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * In scenes (subState 0) the stage comes from player.targetIndex; otherwise the given id is
     * used unchanged.
     */
    private int resolveIndex(int stageId) {
        switch (subState) {
            case 0:
                return this.player.targetIndex;
            default:
                return stageId;
        }
    }

    /**
     * Wipes a game for a fresh start: frees the level and soundData[0], empties inventory cells
     * from 2 on, clears equipment from index 1 on (equipment[0] keeps its weapon kind), rebuilds
     * slots and stats, clears task flags, keyItems, chestOpened, both Enemy2 flag sets,
     * EffectSprite.zeros, keyFlags and flagStates, and resets the kill count and hero choice.
     */
    private void resetGame() {
        this.clearLevelData();
        Game.soundData[0] = null;
        for (int i1 = 2; i1 < this.player.inventory.length; i1++) {
            for (int i2 = 0; i2 < this.player.inventory[i1].length; i2++) {
                this.player.inventory[i1][i2] = -1;
            }
        }
        for (int i1 = 1; i1 < this.player.equipment.length; i1++) {
            this.player.equipment[i1] = -1;
        }
        this.player.initSlots();
        this.player.resetStats();
        for (int i1 = 0; i1 < this.player.flags.length; i1++) {
            this.player.flags[i1] = 0;
        }
        for (int i1 = 0; i1 < Player.keyItems.length; i1++) {
            Player.keyItems[i1] = 0;
        }
        for (int i1 = 0; i1 < Player.chestOpened.length; i1++) {
            Player.chestOpened[i1] = 0;
        }
        for (int i1 = 0; i1 < Enemy2.collectedFlags.length; i1++) {
            Enemy2.collectedFlags[i1] = 0;
        }
        for (int i1 = 0; i1 < Enemy2.clearedFlags.length; i1++) {
            Enemy2.clearedFlags[i1] = 0;
        }
        for (int i1 = 0; i1 < EffectSprite.zeros.length; i1++) {
            EffectSprite.zeros[i1] = 0;
        }
        for (int i1 = 0; i1 < this.keyFlags.length; i1++) {
            this.keyFlags[i1] = 0;
        }
        for (int i1 = 0; i1 < this.flagStates.length; i1++) {
            this.flagStates[i1] = 0;
        }
        Enemy.killCount = 0;
        heroIndex = 0;
    }

    /**
     * Fills a freshly cleared level from stage sections 6 to 9 read through game.readSection.
     * Scenes (subState 0) take npcs and enemies from stage groups in stageTable; other loads take
     * them, and also scene objects and map sprites, from selectedIds. Game.entityData is reused
     * for each section and released after use.
     */
    public final void loadStage(int stageId) {
        game.loadMap(stageId);
        Game.playMusic(Game.currentMusic, 2);
        if (subState != 0) {
            // Section 6 holds the sprite frame data and section 7 the object rows read while the
            // ids below are spawned.
            SpriteFrame.frames = game.readSection(stageId, 6);
            game.initSprites();
            Game.entityData = game.readSection(stageId, 7);
            if (subState != 0) {
                // ids from 300 up are scene objects
                for (int n = 0; n < selectedIds.length; n++) {
                    if (selectedIds[n] >= 300) {
                        int objectId;
                        if ((objectId = selectedIds[n] - 300) > 6 && objectId < 32) {
                            this.handleItem(objectId, true);
                        } else if (objectId > 38 && objectId < 62 || objectId == 107) {
                            this.handleGate(objectId, true);
                        } else {
                            this.handleObject(objectId, true);
                        }
                    }
                }
                Game.entityData = null;
                System.gc();
                // With spawn false each handler updates every object it spawned, giving them one
                // update before the first frame.
                this.handleItem(-1, false);
                this.handleGate(-1, false);
                this.handleObject(-1, false);
            }
        }
        Game.entityData = game.readSection(stageId, 8);
        switch (subState) {
            case 0: {
                // Scene npcs: the group count (4 for stage 0, 3 for stage 1, 2 for stage 4, none
                // for stage 8, else 1) says how many ids from stageTable[stage][11] on are matched
                // against the first entry of each Actor.npcSpawns row, each match filling the next
                // npc slot. Stage 4 reads ids 26 and 27.
                int count = 0;
                int stage;
                if ((stage = this.resolveIndex(stageId)) != -1) {
                    int groups;
                    switch (stage) {
                        case 0:
                            groups = 4;
                            break;
                        case 1:
                            groups = 3;
                            break;
                        case 4:
                            groups = 2;
                            break;
                        case 8:
                            groups = 0;
                            break;
                        default:
                            groups = 1;
                            break;
                    }
                    for (int group = 0; group < groups; group++) {
                        for (int n = 0; n < Actor.npcSpawns.length; n++) {
                            if (stageTable[stage][group + 11] == Actor.npcSpawns[n][0]) {
                                this.npcs[count].load(Actor.npcSpawns[n]);
                                count++;
                            }
                        }
                    }
                    for (int n = 0; n < this.npcs.length; n++) {
                        if (this.npcs[n].active) {
                            this.npcs[n].updateSprite();
                        }
                    }
                }
                break;
            }
            default: {
                int count = 0;
                // Map npcs: each entityData row whose id is in selectedIds fills the next slot, in
                // selectedIds order; quest markers are then set from task state.
                for (int n = 0; n < selectedIds.length; n++) {
                    for (int k = 0; k < Game.entityData.length; k++) {
                        if (selectedIds[n] == Game.entityData[k][0]) {
                            this.npcs[count].load(Game.entityData[k]);
                            count++;
                        }
                    }
                }
                Game.entityData = null;
                System.gc();
                for (int n = 0; n < this.npcs.length; n++) {
                    if (this.npcs[n].active) {
                        this.npcs[n].updateSprite();
                        this.updateNpcMarker(n, this.npcs[n].data[0]);
                    }
                }
                break;
            }
        }
        Game.entityData = game.readSection(stageId, 9);
        switch (subState) {
            case 0: {
                int count = 0;
                int stage;
                // Scene enemies use the same matching with their own counts (4 for stage 0, 3 for
                // 1, 1 for 5, 6, 7 and 9, none for 8, else 5); stage 2 reads ids 37, 39, 40, 41
                // and 42.
                if ((stage = this.resolveIndex(stageId)) != -1) {
                    int groups;
                    switch (stage) {
                        case 0:
                            groups = 4;
                            break;
                        case 1:
                            groups = 3;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                            groups = 1;
                            break;
                        case 8:
                            groups = 0;
                            break;
                        default:
                            groups = 5;
                            break;
                    }
                    for (int group = 0; group < groups; group++) {
                        for (int n = 0; n < Actor.enemySpawns.length; n++) {
                            if (stageTable[stage][group + 11] == Actor.enemySpawns[n][0]) {
                                this.enemies[count].init(Actor.enemySpawns[n]);
                                count++;
                            }
                        }
                    }
                    for (int n = 0; n < this.enemies.length; n++) {
                        if (this.enemies[n].enemyId != 0) {
                            this.enemies[n].respawn();
                        }
                    }
                }
                break;
            }
            default: {
                int count = 0;
                for (int n = 0; n < selectedIds.length; n++) {
                    for (int k = 0; k < Game.entityData.length; k++) {
                        if (selectedIds[n] == Game.entityData[k][0]) {
                            this.enemies[count].init(Game.entityData[k]);
                            count++;
                        }
                    }
                }
                Game.entityData = null;
                System.gc();
                for (int n = 0; n < this.enemies.length; n++) {
                    if (this.enemies[n].enemyId != 0) {
                        this.enemies[n].respawn();
                    }
                }
                break;
            }
        }
        if (subState != 0) {
            int count = 0;
            if (this.resolveIndex(stageId) != -1) {
                // ids from 110 to 239 are map sprites
                for (int n = 0; n < selectedIds.length; n++) {
                    if (selectedIds[n] >= 110 && selectedIds[n] < 240) {
                        int spriteType = selectedIds[n] - 110;
                        spriteFrames[count].setFrame(spriteType);
                        if (count < spriteFrames.length) {
                            count++;
                        }
                    }
                    if (count >= 0) {
                        for (int k = count; k < spriteFrames.length; k++) {
                            spriteFrames[k].active = false;
                        }
                    }
                }
                return;
            }
            // With a stage id of -1 outside scenes every map sprite is marked inactive.
            for (int n = 0; n < spriteFrames.length; n++) {
                spriteFrames[n].active = false;
            }
        }
    }

    /**
     * Releases per-level images and data and returns every pool to its free state: npc and enemy
     * id 0, trap finished, pool type -1, sprites inactive. Does nothing while Game.mapId is 0. Most
     * callers follow it with System.gc().
     */
    private void clearLevelData() {
        if (Game.mapId != 0) {
            for (int i1 = 0; i1 < Game.tileImages.length; i1++) {
                if (Game.tileImages[i1] != null) {
                    Game.tileImages[i1] = null;
                }
            }
            for (int i1 = 0; i1 < this.npcs.length; i1++) {
                this.npcs[i1].level = 0;
                this.npcs[i1].active = false;
                this.npcs[i1].hitEffect.setActive(false);
            }
            for (int i1 = 0; i1 < this.enemies.length; i1++) {
                this.enemies[i1].enemyId = 0;
                this.enemies[i1].clearHitEffect();
            }
            for (int i1 = 0; i1 < effectSprites.length; i1++) {
                effectSprites[i1].active = false;
            }
            for (int i1 = 0; i1 < traps.length; i1++) {
                traps[i1].finished = true;
            }
            for (int i1 = 0; i1 < floatingTexts.length; i1++) {
                floatingTexts[i1].setActive(false);
                floatingTexts[i1].visible = false;
            }
            for (int i1 = 0; i1 < enemyPoolA.length; i1++) {
                enemyPoolA[i1].type = -1;
            }
            for (int i1 = 0; i1 < enemyPoolB.length; i1++) {
                enemyPoolB[i1].type = -1;
            }
            Game.texts = null;
            for (int i1 = 0; i1 < Game.mapImages.length; i1++) {
                Game.mapImages[i1] = null;
            }
            for (int i1 = 0; i1 < spriteFrames.length; i1++) {
                spriteFrames[i1].active = false;
            }
            for (int i1 = 0; i1 < effects.length; i1++) {
                effects[i1].setActive(false);
            }
            this.menuFrame = 0;
            timer = 0;
            Game.layerImages[0] = null;
            Game.layerImages[2] = null;
            selectedIds = null;
            SpriteFrame.frames = null;
            Game.entityData = null;
            Game.releaseMap();
            System.gc();
        }
    }

    /**
     * Starts one part per entry of EffectSprite.partCounts[effectType], each in the first free
     * effects slot, placed at the player plus partOffsets[effectType][part][direction * 2] and
     * [direction * 2 + 1]; direction 2 reads entries 4 and 5. A part that finds no free slot is
     * dropped.
     */
    public final void spawnEffects(int effectType, int direction) {
        for (int part = 0; part < EffectSprite.partCounts[effectType]; part++) {
            int slot = -1;
            for (int n = 0; n < effects.length; n++) {
                if (!effects[n].isActive()) {
                    slot = n;
                    break;
                }
            }
            if (slot != -1) {
                short offsetX = EffectSprite.partOffsets[effectType][part][direction << 1];
                short offsetY = EffectSprite.partOffsets[effectType][part][(direction << 1) + 1];
                effects[slot].setupFrames(this.player.getX() + offsetX, this.player.getY() + offsetY, effectType, part);
            }
        }
    }

    /**
     * The first inactive of the four effect sprites starts preset at (x, y); with none free
     * nothing happens.
     */
    public final void spawnEffect(int x, int y, int preset) {
        int slot = -1;
        for (int n = 0; n < effectSprites.length; n++) {
            if (!effectSprites[n].active) {
                slot = n;
                break;
            }
        }
        if (slot != -1) {
            effectSprites[slot].startEffect(x, y, preset);
        }
    }

    public final void spawnTrap(int trap, int dir) {
        int slot = -1;
        // Trap slots are split. spawnTrap uses slots 0..2 (11 % 4 is 3) and spawnTrapAt uses slots
        // 3..10. A slot with finished set is free.
        for (int n = 0; n < traps.length % 4; n++) {
            if (traps[n].finished) {
                slot = n;
                break;
            }
        }
        if (slot != -1) {
            // spawn receives kind 2 at the player's position with final argument 0, where
            // spawnTrapAt passes the given kind and 1.
            traps[slot].spawn(2, dir, this.player.getX(), this.player.getY(), 0);
        }
    }

    /**
     * The first free slot from 3 to 10 gets the given kind, direction and position with final
     * argument 1; with none free nothing happens.
     */
    public final void spawnTrapAt(int trap, int dir, int x, int y, int trigger) {
        int slot = -1;
        for (int n = 3; n < traps.length; n++) {
            if (traps[n].finished) {
                slot = n;
                break;
            }
        }
        if (slot != -1) {
            traps[slot].spawn(trap, dir, x, y, 1);
        }
    }

    /**
     * visible marks a floating text slot as taken, and this claims the first free one.
     * clearLevelData frees them all.
     */
    private static int findFreeFloat() {
        for (int i1 = 0; i1 < floatingTexts.length; i1++) {
            if (!floatingTexts[i1].visible) {
                floatingTexts[i1].visible = true;
                return i1;
            }
        }
        return -1;
    }

    /**
     * Claims a slot through findFreeFloat and calls init with size 14 by 16 and mode 1 along with
     * the given position, tables and image; with no free slot nothing happens.
     */
    public final void spawnFloatingText(int x, int y, int width, int height,
                                        byte[] clips, byte[][] parts, byte[] sequence, Image image,
                                        int mode) {
        int slot;
        if ((slot = findFreeFloat()) != -1) {
            floatingTexts[slot].init(x, y, 14, 16, clips, parts, sequence, image, 1);
        }
    }

    /**
     * Claims a slot and resets it with the given values, timer 0 and active true.
     */
    public final void spawnFloatingTextAt(int gold, int exp, int damage, int x,
                                          int y, int timer, boolean active, int type) {
        int slot;
        if ((slot = findFreeFloat()) != -1) {
            floatingTexts[slot].reset(gold, exp, damage, x, y, 0, true, type);
        }
    }

    /**
     * spawn true puts objectId into the first free scene object slot counting from 0; spawn false
     * updates every taken slot.
     */
    private void handleObject(int objectId, boolean spawn) {
        if (spawn) {
            int slot = -1;
            for (int n = 0; n < enemyPoolA.length; n++) {
                if (enemyPoolA[n].type == -1) {
                    slot = n;
                    break;
                }
            }
            if (slot != -1) {
                enemyPoolA[slot].spawn(objectId);
            }
            return;
        }
        for (int n = 0; n < enemyPoolA.length; n++) {
            if (enemyPoolA[n].type != -1) {
                enemyPoolA[n].update();
            }
        }
    }

    /**
     * Pickups in enemyPoolB: spawn true fills the first free slot, spawn false updates every taken
     * slot.
     */
    private void handleItem(int objectId, boolean spawn) {
        if (spawn) {
            int slot = -1;
            for (int n = 0; n < enemyPoolB.length; n++) {
                if (enemyPoolB[n].type == -1) {
                    slot = n;
                    break;
                }
            }
            // A pickup whose clearedFlags entry is set is not spawned again. The index is objectId
            // - 7, so pickup 12 uses entry 5.
            if (slot != -1 && Enemy2.clearedFlags[objectId - 7] == 0) {
                enemyPoolB[slot].spawn(objectId);
            }
            return;
        }
        for (int n = 0; n < enemyPoolB.length; n++) {
            if (enemyPoolB[n].type != -1) {
                enemyPoolB[n].update();
            }
        }
    }

    /**
     * Gates take free slots from 16 up only and are updated from there.
     */
    private void handleGate(int objectId, boolean spawn) {
        if (spawn) {
            int slot = -1;
            for (int n = 16; n < enemyPoolA.length; n++) {
                if (enemyPoolA[n].type == -1) {
                    slot = n;
                    break;
                }
            }
            if (slot != -1) {
                if (objectId == 107) {
                    // Gate 107 is tracked in collectedFlags[23] and gates 39..61 use
                    // collectedFlags[objectId - 39], so gate 45 uses entry 6. A set flag keeps the
                    // gate from reappearing.
                    if (Enemy2.collectedFlags[23] == 0) {
                        enemyPoolA[slot].spawn(objectId);
                        return;
                    }
                } else if (Enemy2.collectedFlags[objectId - 39] == 0) {
                    enemyPoolA[slot].spawn(objectId);
                }
            }
            return;
        }
        for (int n = 16; n < enemyPoolA.length; n++) {
            if (enemyPoolA[n].type != -1) {
                enemyPoolA[n].update();
            }
        }
    }

    /**
     * Picks the text for a talk or event and stores it in pendingAction, which paint shows while
     * paused. An npc dialog is only accepted while none is pending and paging is at its start. In
     * mode 1 the npc's tasks come first: a task it can finish is completed, then a task it can
     * give is started or reminded, and such text replaces the npc's own talkText. Task flags go 0,
     * then 1 when given, then 2 when finished.
     */
    public final void onTileAction(int infoMode, int npcIndex, int npcDir,
                                   int pendingAction) {
        this.infoMode = infoMode;
        switch (this.infoMode) {
            case 1:
            case 3:
                if (npcIndex != -1 && this.pendingAction == -1) {
                    if (Game.page == 0 && Game.pageProgress == 0) {
                        this.npcIndex = npcIndex;
                        this.npcDir = npcDir;
                        byte reward = -1;
                        byte startText = -1;
                        if (this.infoMode != 3) {
                            // The npc's level serves as its id for taskTable columns 3 (giver) and
                            // 4 (finisher).
                            int npcId = this.npcs[npcIndex].level;
                            // task this npc can complete now
                            int taskIndex = -1;
                            // The first row this npc finishes whose flag is not 2 decides, and the
                            // loop stops there. A row without finish requirement ([2] is -1) is
                            // taken as it is; otherwise its requirement is tested and may consume
                            // kills or items and set flags.
                            for (int task = 0; task < taskTable.length; task++) {
                                if (taskTable[task][4] != npcId || this.player.flags[task] == 2) {
                                    continue;
                                }
                                if (taskTable[task][2] == -1) {
                                    taskIndex = task;
                                } else {
                                    boolean completed;
                                    switch (taskTable[task][2]) {
                                        case 1:
                                            // Requirement 1: ten kills; the count is reset, task 1
                                            // finished and 500 gold paid.
                                            if (Enemy.killCount >= 10) {
                                                Enemy.killCount = 0;
                                                this.player.flags[1] = 2;
                                                this.player.addGold(500);
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        case 3:
                                            if (this.player.flags[4] == 1) {
                                                this.player.flags[4] = 2;
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        case 4:
                                            // Requirements 4 and 11 need five of items 13 or 14
                                            // and take them from the inventory.
                                            if (this.countItems(5) >= 5) {
                                                this.removeItems(5);
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        case 5:
                                            if (this.player.flags[6] == 1) {
                                                this.player.flags[6] = 2;
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        case 7:
                                            if (this.player.flags[8] == 1) {
                                                this.player.flags[8] = 2;
                                                this.player.flags[9] = 1;
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        case 8:
                                            if (this.player.flags[11] == 1) {
                                                this.player.flags[10] = 2;
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        case 10:
                                            if (this.player.flags[12] == 1) {
                                                this.player.flags[12] = 2;
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        case 11:
                                            if (this.countItems(7) >= 5) {
                                                this.player.flags[13] = 2;
                                                this.player.flags[14] = 1;
                                                this.removeItems(7);
                                                completed = true;
                                                break;
                                            }
                                            completed = false;
                                            break;
                                        default:
                                            completed = false;
                                            break;
                                    }
                                    // Example: for task 1 ({1, 1, 1, 21, 21, 8, 10, 9}) talking to
                                    // npc 21 with 10 kills completes it here, and the next loop
                                    // gives reward text 10 because npc 21 is also its giver and
                                    // its flag is now 2.
                                    taskIndex = completed ? task : -1;
                                }
                                break;
                            }
                            for (int task = 0; task < taskTable.length; task++) {
                                if (task != taskIndex) {
                                    continue;
                                }
                                // The reward text [6] is used only when this npc is also the giver
                                // and the task is finished; a task still at 1 is finished here
                                // without reward text.
                                if (taskTable[task][3] == npcId && this.player.flags[task] == 2) {
                                    reward = taskTable[task][6];
                                } else {
                                    if (this.player.flags[task] == 1) {
                                        this.player.flags[task] = 2;
                                    }
                                    reward = -1;
                                }
                                break;
                            }
                            // Task this npc can give now: at flag 0 it starts with start text [5]
                            // (task 0 also sets flag 16 to 2 and task 2 pays 500 gold); at flag 1
                            // the reminder text [7] is shown.
                            int startTask = this.findStartTask(this.npcs[npcIndex].level);
                            for (int task = 0; task < taskTable.length; task++) {
                                if (task == startTask) {
                                    if (this.player.flags[task] == 0) {
                                        this.player.flags[task] = 1;
                                        if (task == 0) {
                                            this.player.flags[16] = 2;
                                        }
                                        if (task == 2) {
                                            this.player.gold += 500;
                                        }
                                        startText = taskTable[task][5];
                                        break;
                                    }
                                    if (this.player.flags[task] == 1) {
                                        startText = taskTable[task][7];
                                        break;
                                    }
                                }
                            }
                        }
                        // With no task text, mode 1 shows the npc's talkText and mode 3 the text
                        // passed in; with only one task text, that one is shown.
                        if (reward == -1 && startText == -1) {
                            if (this.infoMode == 1) {
                                this.pendingAction = this.npcs[npcIndex].talkText;
                                break;
                            }
                            this.pendingAction = pendingAction;
                            break;
                        }
                        if (startText == -1) {
                            this.pendingAction = reward;
                            break;
                        }
                        if (reward == -1) {
                            this.pendingAction = startText;
                        }
                        return;
                    }
                    break;
                }
                if (pendingAction != -1) {
                    // Without an npc the given id is mapped through dialogTexts to a text index. A
                    // first-visit dialog 14 shows text dialogTexts[14] = 96, and dialog 0 shows 80.
                    this.pendingAction = dialogTexts[pendingAction];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Negative ids do nothing. Otherwise the player is frozen in mode 1, the world paused,
     * subState 1 set and the id mapped through dialogTexts by onTileAction with no npc.
     */
    final void startDialog(int dialog) {
        if (dialog >= 0) {
            this.player.mode = 1;
            this.player.frameTick = 0;
            this.paused = true;
            this.applyState((byte) 1);
            instance.onTileAction(1, -1, -1, dialog);
        }
    }

    /**
     * Unfreezes the npc saved by onTileAction, clears pause and suspend, refreshes quest markers
     * in play, resets paging and dialog state, clears the pressed and held keys so the closing key
     * does no more, and returns to the scene (subState 3 goes back to 0) or to free play.
     */
    private void endDialog() {
        this.npcs[this.npcIndex].setFrozen(false, this.npcDir);
        this.paused = false;
        suspended = false;
        if (subState != 0 && subState != 3) {
            for (int n = 0; n < this.npcs.length; n++) {
                if (this.npcs[n].active) {
                    this.updateNpcMarker(n, this.npcs[n].level);
                }
            }
        }
        this.pendingAction = -1;
        Game.page = 0;
        Game.pageProgress = 0;
        Game.dialogStep = 0;
        this.autoAdvance = false;
        for (int n = 0; n < game.textState.length; n++) {
            game.textState[n] = 0;
        }
        this.player.canMove = 1;
        instance.keyBuffer[3] = 0;
        instance.keyBuffer[1] = 0;
        switch (subState) {
            case 3:
                this.applyState((byte) 0);
                return;
            default:
                this.applyState((byte) 2);
                return;
        }
    }

    /**
     * Collects everything on screen into drawList with a kind code, sorts by y and draws in that
     * order. Kinds: 1 player, 2 npc, 3 enemy, 4 scene object type 0 (sorted 15 higher), 9 and 10
     * object types 5 and 7 (sort y 0), 6 other objects, 5 pickups (sorted 16 lower), 11 traps.
     */
    private void drawScene(Graphics graphics) {
        int count = 0;
        drawList[0][0] = 1;
        drawList[0][1] = 0;
        drawList[0][2] = this.player.getY();
        count++;
        for (int n = 0; n < this.npcs.length; n++) {
            if (this.npcs[n].level != 0 && Game.isOnScreen(Game.toScreenX(this.npcs[n].getX()), Game.toScreenY(this.npcs[n].getY()), 25, 32)) {
                drawList[count][0] = 2;
                drawList[count][1] = n;
                drawList[count][2] = this.npcs[n].getY();
                count++;
            }
        }
        for (int n = 0; n < this.enemies.length; n++) {
            if (this.enemies[n].enemyId != 0 && Game.isOnScreen(this.enemies[n].getX() - Game.cameraX, this.enemies[n].getY() - Game.cameraY, 35, 40)) {
                drawList[count][0] = 3;
                drawList[count][1] = n;
                drawList[count][2] = this.enemies[n].getY();
                count++;
            }
        }
        for (int n = 0; n < enemyPoolA.length; n++) {
            if (enemyPoolA[n].type != -1
                    && Game.isOnScreen(Game.toScreenX(enemyPoolA[n].getX()), Game.toScreenY(enemyPoolA[n].getY()), enemyPoolA[n].gold, enemyPoolA[n].exp)) {
                switch (enemyPoolA[n].type) {
                    case 0:
                        drawList[count][0] = 4;
                        drawList[count][1] = n;
                        drawList[count][2] = enemyPoolA[n].getY() - 15;
                        count++;
                        break;
                    case 5:
                        drawList[count][0] = 9;
                        drawList[count][1] = n;
                        drawList[count][2] = 0;
                        count++;
                        break;
                    case 7:
                        drawList[count][0] = 10;
                        drawList[count][1] = n;
                        drawList[count][2] = 0;
                        count++;
                        break;
                    default:
                        drawList[count][0] = 6;
                        drawList[count][1] = n;
                        drawList[count][2] = enemyPoolA[n].getY();
                        count++;
                        break;
                }
            }
        }
        for (int n = 0; n < enemyPoolB.length; n++) {
            if (enemyPoolB[n].type != -1
                    && Game.isOnScreen(Game.toScreenX(enemyPoolB[n].getX()), Game.toScreenY(enemyPoolB[n].getY()), enemyPoolB[n].gold, enemyPoolB[n].exp)) {
                drawList[count][0] = 5;
                drawList[count][1] = n;
                drawList[count][2] = enemyPoolB[n].getY() + 16;
                count++;
            }
        }
        for (int n = 0; n < traps.length; n++) {
            if (!traps[n].finished && Game.isOnScreen(Game.toScreenX(traps[n].getX()), Game.toScreenY(traps[n].getY()), traps[n].gold, traps[n].exp)) {
                drawList[count][0] = 11;
                drawList[count][1] = n;
                drawList[count][2] = traps[n].getY();
                count++;
            }
        }
        this.drawCount = count;
        // bubble sort by y so that lower entries are drawn on top
        int last = count;
        // Example: with the player at y 100 and an npc at y 120 the player is drawn first; kinds 9
        // and 10 with sort y 0 come before every entry with a positive y.
        while (--last >= 0) {
            for (int n = 0; n < last; n++) {
                if (drawList[n][0] != 0 && drawList[n][2] > drawList[n + 1][2]) {
                    int[] swap = new int[3];
                    swap[0] = drawList[n][0];
                    swap[1] = drawList[n][1];
                    swap[2] = drawList[n][2];
                    drawList[n][0] = drawList[n + 1][0];
                    drawList[n + 1][0] = swap[0];
                    drawList[n][1] = drawList[n + 1][1];
                    drawList[n + 1][1] = swap[1];
                    drawList[n][2] = drawList[n + 1][2];
                    drawList[n + 1][2] = swap[2];
                }
            }
        }
        for (int n = 0; n < this.drawCount; n++) {
            switch (drawList[n][0]) {
                case 1:
                    this.player.draw(graphics);
                    break;
                case 2:
                    if (this.npcs[drawList[n][1]].level != 0) {
                        this.npcs[drawList[n][1]].draw(graphics);
                    }
                    break;
                case 3:
                    this.enemies[drawList[n][1]].draw(graphics);
                    break;
                case 4:
                    enemyPoolA[drawList[n][1]].draw(graphics);
                    break;
                case 5:
                    // Pickups whose cleared flag is set stay in the list but are not drawn.
                    if (Enemy2.clearedFlags[enemyPoolB[drawList[n][1]].index - 7] == 0) {
                        enemyPoolB[drawList[n][1]].draw(graphics);
                    }
                    break;
                case 6:
                    enemyPoolA[drawList[n][1]].draw(graphics);
                    break;
                case 9:
                    enemyPoolA[drawList[n][1]].draw(graphics);
                    break;
                case 10:
                    enemyPoolA[drawList[n][1]].draw(graphics);
                    break;
                case 11:
                    traps[drawList[n][1]].draw(graphics);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * While loading is set and for 110 frames, draws one sparkle per 65 pixel cell (5 rows by 4
     * columns on 240 by 320) at a random offset of 0 to 34 with size 6 to 10; random.nextInt() >>>
     * 1 makes the value non-negative before the %. Then loading ends and the counter resets.
     */
    private void drawSparkles(Graphics graphics) {
        if (loading) {
            if (fadeTimer++ < 110) {
                for (int row = 0; row < Game.screenHeight; row += 65) {
                    for (int column = 0; column < Game.screenWidth; column += 65) {
                        int size = 6 + (random.nextInt() >>> 1) % 5;
                        Game.drawSparkle(graphics, column + (random.nextInt() >>> 1) % 35, row + (random.nextInt() >>> 1) % 35, size);
                    }
                }
                return;
            }
            loading = false;
            fadeTimer = 0;
            graphics.setColor(15138955);
        }
    }

    /**
     * Four nested rounded rectangles, i5[0] three pixels outside the box (x i1, y i2, width i3,
     * height i4) down to i5[3] on the box itself. The clip is left on the outer rectangle, so
     * callers reset it before drawing elsewhere. For (20, 40, 200, 80) the outer rectangle is (17,
     * 37, 206, 86).
     */
    private static void drawFrame(Graphics graphics, int i1, int i2, int i3,
                                  int i4, int[] i5) {
        graphics.setClip(i1 - 3, i2 - 3, i3 + 6, i4 + 6);
        graphics.setColor(i5[0]);
        graphics.fillRoundRect(i1 - 3, i2 - 3, i3 + 6, i4 + 6, 8, 8);
        graphics.setColor(i5[1]);
        graphics.fillRoundRect(i1 - 2, i2 - 2, i3 + 4, i4 + 4, 8, 8);
        graphics.setColor(i5[2]);
        graphics.fillRoundRect(i1 - 1, i2 - 1, i3 + 2, i4 + 2, 8, 8);
        graphics.setColor(i5[3]);
        graphics.fillRoundRect(i1, i2, i3, i4, 8, 8);
    }

    /**
     * Shop menu: labels 6 to 8 centred 25 pixels apart from y 65, the cursor row in other colours,
     * drawn once loading is complete.
     */
    private void drawMainMenu(Graphics graphics) {
        if (this.game.loadState == 2) {
            graphics.drawImage(Game.uiImages[0], 0, 0, 20);
            for (int i1 = 0; i1 < 3; i1++) {
                if (Game.cursor == i1) {
                    Game.drawOutlined(graphics, Game.labels[i1 + 6], Game.screenWidth >> 1, 65 + i1 * 25, 17, 6513507, 16777215);
                } else {
                    Game.drawOutlined(graphics, Game.labels[i1 + 6], Game.screenWidth >> 1, 65 + i1 * 25, 17, 0, 6513507);
                }
            }
            Game.drawOutlined(graphics, Game.labels[70], 5, Game.screenHeight - 20, 20, 16777215, 6436877);
            Game.drawOutlined(graphics, Game.labels[9], Game.screenWidth - 5, Game.screenHeight - 20, 24, 16777215, 6436877);
        }
    }

    /**
     * Clears Game.coverMask, then marks a box around each drawn player, npc, enemy, pickup and
     * kind 6 object through Game.markCover; kinds 4, 9, 10 and 11 are not marked. paint draws the
     * object layer right after.
     */
    private void markCoverage(Graphics graphics) {
        for (int i1 = 0; i1 < Game.coverMask.length; i1++) {
            for (int i2 = 0; i2 < Game.coverMask[i1].length; i2++) {
                Game.coverMask[i1][i2] = false;
            }
        }
        for (int i1 = 0; i1 < this.drawCount; i1++) {
            switch (drawList[i1][0]) {
                case 1:
                    Game.markCover(this.player.getX() - 10, this.player.getY() - 16,
                            this.player.getX() - 3 + 25 + 10, this.player.getY() - 16 + 35);
                    break;
                case 2:
                    Game.markCover(this.npcs[drawList[i1][1]].getX() - 3, this.npcs[drawList[i1][1]].getY() - 16,
                            this.npcs[drawList[i1][1]].getX() - 3 + 25, this.npcs[drawList[i1][1]].getY() - 16 + 32);
                    break;
                case 3:
                    Game.markCover(this.enemies[drawList[i1][1]].getX() - 3, this.enemies[drawList[i1][1]].getY() - 19,
                            this.enemies[drawList[i1][1]].getX() - 3 + 35, this.enemies[drawList[i1][1]].getY() - 19 + 40);
                    break;
                case 5:
                    Game.markCover(enemyPoolB[drawList[i1][1]].getX(), enemyPoolB[drawList[i1][1]].getY(),
                            enemyPoolB[drawList[i1][1]].getX() + 25, enemyPoolB[drawList[i1][1]].getY() + 30);
                    break;
                case 6:
                    Game.markCover(enemyPoolA[drawList[i1][1]].getX(), enemyPoolA[drawList[i1][1]].getY(),
                            enemyPoolA[drawList[i1][1]].getX() + 40, enemyPoolA[drawList[i1][1]].getY() + 55);
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Tests the four corners of the box (i1, i2, width i3, height i4), inset one pixel, on the 16
     * pixel tile map: x 30 with width 16 checks columns 1 and 2. A corner outside the map, or on a
     * tile whose absolute value is in Game.blockedTiles, gives false. tileMap is indexed row
     * first.
     */
    public final boolean isWalkable(int i1, int i2, int i3, int i4) {
        int[] tiles = new int[4];
        int[] corners = new int[4];
        tiles[0] = i1 + 1 >> 4;
        tiles[1] = i1 + (i3 - 1) >> 4;
        tiles[2] = i2 + 1 >> 4;
        tiles[3] = i2 + (i4 - 1) >> 4;
        if (tiles[0] >= 0 && tiles[1] < Game.tileMap[0].length && tiles[2] >= 0 && tiles[3] < Game.tileMap.length) {
            corners[0] = Game.tileMap[tiles[2]][tiles[0]];
            corners[1] = Game.tileMap[tiles[2]][tiles[1]];
            corners[2] = Game.tileMap[tiles[3]][tiles[0]];
            corners[3] = Game.tileMap[tiles[3]][tiles[1]];
            for (int corner = 0; corner < 4; corner++) {
                int tile = Math.abs(corners[corner]);
                boolean free = true;
                for (int n = 0; n < Game.blockedTiles.length; n++) {
                    if (tile == Game.blockedTiles[n]) {
                        free = false;
                        break;
                    }
                }
                if (!free) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * First taken scene object slot whose box overlaps the given one, or -1.
     */
    public static int findObject(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < enemyPoolA.length; i5++) {
            if (enemyPoolA[i5].type != -1 && enemyPoolA[i5].intersects(i1, i2, i3, i4)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * First type 4 scene object overlapping the box, or -1.
     */
    public static int findBlock(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < enemyPoolA.length; i5++) {
            if (enemyPoolA[i5].type == 4 && enemyPoolA[i5].intersects(i1, i2, i3, i4)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * First type 8 object in range of a 16 by 16 box at (i1, i2), or -1.
     */
    static int findSwitchTouch(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < enemyPoolA.length; i5++) {
            if (enemyPoolA[i5].type == 8 && enemyPoolA[i5].isInRange(i1, i2, 16, 16)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * True when a type 8 object overlapping a 16 by 16 box at (i1, i2) has active2 set.
     */
    static boolean isSwitchOn(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < enemyPoolA.length; i5++) {
            if (enemyPoolA[i5].type == 8 && enemyPoolA[i5].intersects(i1, i2, 16, 16) && enemyPoolA[i5].active2) {
                return true;
            }
        }
        return false;
    }

    /**
     * First type 9 object overlapping a 16 by 16 box at (i1, i2), or -1.
     */
    static int findPortal(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < enemyPoolA.length; i5++) {
            if (enemyPoolA[i5].type == 9 && enemyPoolA[i5].intersects(i1, i2, 16, 16)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * Flips active2 on every type 8 object of the given group.
     */
    static void toggleSwitches(int group) {
        for (int i2 = 0; i2 < enemyPoolA.length; i2++) {
            if (enemyPoolA[i2].type == 8 && enemyPoolA[i2].group == group) {
                if (!enemyPoolA[i2].active2) {
                    enemyPoolA[i2].active2 = true;
                } else {
                    enemyPoolA[i2].active2 = false;
                }
            }
        }
    }

    /**
     * First active map sprite colliding with the box, or -1.
     */
    public static int findSpriteFrame(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < spriteFrames.length; i5++) {
            if (spriteFrames[i5].active && spriteFrames[i5].collidesWith(i1, i2, i3, i4)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * First pickup overlapping the box, skipping collected ones and the one whose index equals i5,
     * or -1.
     */
    public static int findItem(int i1, int i2, int i3, int i4, int i5) {
        for (int i6 = 0; i6 < enemyPoolB.length; i6++) {
            if (enemyPoolB[i6].type != -1 && Enemy2.clearedFlags[enemyPoolB[i6].index - 7] == 0
                    && enemyPoolB[i6].index != i5 && enemyPoolB[i6].intersects(i1, i2, i3, i4)) {
                return i6;
            }
        }
        return -1;
    }

    /**
     * First solid gate (slots 16 up) overlapping the box, or -1.
     */
    public static int findGate(int i1, int i2, int i3, int i4) {
        for (int i5 = 16; i5 < enemyPoolA.length; i5++) {
            if (enemyPoolA[i5].type != -1 && enemyPoolA[i5].isSolid() && enemyPoolA[i5].intersects(i1, i2, i3, i4)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * First active effect sprite colliding with a 16 by 16 box at (i1, i2), or -1.
     */
    public static int findEffect(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < effectSprites.length; i5++) {
            if (effectSprites[i5].active && effectSprites[i5].collidesWith(i1, i2, 16, 16)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * False when the box overlaps the player.
     */
    public final boolean isClearOfPlayer(int i1, int i2, int i3, int i4) {
        if (this.player.intersects(i1, i2, i3, i4)) {
            return false;
        }
        return true;
    }

    /**
     * First active, non-empty npc overlapping the box, or -1.
     */
    public final int findNpc(int i1, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < this.npcs.length; i5++) {
            if (this.npcs[i5].active && this.npcs[i5].level != 0 && this.npcs[i5].intersects(i1, i2, i3, i4)) {
                return i5;
            }
        }
        return -1;
    }

    /**
     * Every live enemy overlapping the box and not in mode 7 counts as hit, and those with aiMode
     * other than -1 take damage i5 with i8 passed on. Returns 1 when any enemy was hit, -1
     * otherwise.
     */
    public final int hitEnemies(int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        int result = -1;
        for (int i10 = 0; i10 < this.enemies.length; i10++) {
            if (this.enemies[i10].enemyId != 0 && this.enemies[i10].mode != 7 && this.enemies[i10].intersects(i1, i2, i3, i4)) {
                result = 1;
                if (this.enemies[i10].aiMode != -1) {
                    this.enemies[i10].takeDamage(i5, 0, 0, i8);
                }
            }
        }
        return result;
    }

    /**
     * Maps condition numbers to progress: 1 task 1 flag above 0, 2 task 6, 3 task 0, 4 task 3, 5
     * task 1 finished, 6 and 7 task 4, 8 task 9, 9 task 7, 11 and 12 key item 0. Condition 13
     * needs four kills and resets the count when met, so passing it uses them up. Other numbers
     * give false.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            case 1:
                if (this.player.flags[1] > 0) {
                    return true;
                }
                break;
            case 2:
                if (this.player.flags[6] > 0) {
                    return true;
                }
                break;
            case 3:
                if (this.player.flags[0] > 0) {
                    return true;
                }
                break;
            case 4:
                if (this.player.flags[3] > 0) {
                    return true;
                }
                break;
            case 5:
                if (this.player.flags[1] == 2) {
                    return true;
                }
                break;
            case 6:
            case 7:
                if (this.player.flags[4] > 0) {
                    return true;
                }
                break;
            case 8:
                if (this.player.flags[9] > 0) {
                    return true;
                }
                break;
            case 9:
                if (this.player.flags[7] > 0) {
                    return true;
                }
                break;
            case 11:
            case 12:
                if (Player.keyItems[0] == 1) {
                    return true;
                }
                break;
            case 13:
                if (Enemy.killCount >= 4) {
                    Enemy.killCount = 0;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Code 5 counts cells holding item 13, code 7 cells holding item 14; other codes give 0.
     */
    private int countItems(int code) {
        int count = 0;
        for (int i3 = 0; i3 < this.player.inventory.length; i3++) {
            switch (code) {
                case 5:
                    if (this.player.inventory[i3][0] == 13) {
                        count++;
                    }
                    break;
                case 7:
                    if (this.player.inventory[i3][0] == 14) {
                        count++;
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /**
     * Removes the first five matching cells in inventory order; fewer matches remove fewer.
     */
    private void removeItems(int code) {
        int removed = 0;
        for (int i3 = 0; i3 < this.player.inventory.length; i3++) {
            switch (code) {
                case 5:
                    if (this.player.inventory[i3][0] == 13 && removed < 5) {
                        this.player.removeItem(i3);
                        removed++;
                    }
                    break;
                case 7:
                    if (this.player.inventory[i3][0] == 14 && removed < 5) {
                        this.player.removeItem(i3);
                        removed++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Event 101 finishes task 0 if it is running and moves to stage 4; 102 opens the scrolled text
     * panel. Every event, known or not, refills hp.
     */
    final void handleEvent(int event) {
        switch (event) {
            case 101:
                if (this.player.flags[0] == 1) {
                    this.player.flags[0] = 2;
                }
                this.enterStage(4);
                break;
            case 102:
                instance.startScene((byte) 4);
                break;
            default:
                break;
        }
        this.player.hp = this.player.maxHp;
    }

    /**
     * Frees the level, hides the minimap, records the stage in player.targetIndex, finishes the
     * stage's finish task if running and starts its task if untouched, then sets map, position and
     * tileset and loads in scene state (subState 0). Stage 5 ({20, 8, 1, 5, ..., 110, 410, ...,
     * 7}) finishes task 7, starts task 8 and loads map 20 at (110, 410) with tileset 5.
     */
    public final void enterStage(int stage) {
        clearLevelData();
        System.gc();
        this.dirty = false;
        this.player.targetIndex = stage;
        byte stageTaskIndex = (byte) stageTable[stage][1];
        byte finishedTaskIndex;
        if ((finishedTaskIndex = (byte) stageTable[stage][10]) != -1 && instance.player.flags[finishedTaskIndex] == 1) {
            instance.player.flags[finishedTaskIndex] = 2;
        }
        if (stageTaskIndex != -1 && instance.player.flags[stageTaskIndex] == 0) {
            instance.player.flags[stageTaskIndex] = 1;
        }
        Game.mapId = stageTable[stage][0];
        this.player.warpTo(stageTable[stage][6], stageTable[stage][7]);
        this.player.tileset = (byte) stageTable[stage][3];
        Game.loadTileset(this.player.tileset);
        this.enterState((byte) 0);
    }

    /**
     * If any task is finished and the npc has no shop (shopId below 0), its marker is hidden
     * first. Then, for the task this npc can give now, the marker shows frameSets[0] for a new
     * task or frameSets[1] for a running one, 35 pixels above the npc and 1 or 3 pixels right.
     */
    private void updateNpcMarker(int npc, int npcId) {
        for (int i1 = 0; i1 < taskTable.length; i1++) {
            if (this.player.flags[i1] == 2 && this.npcs[npc].shopId < 0) {
                this.npcs[npc].hitEffect.setActive(false);
                break;
            }
        }
        int startTask = this.findStartTask(npcId);
        for (int i1 = 0; i1 < taskTable.length; i1++) {
            if (i1 == startTask) {
                if (this.player.flags[i1] == 0) {
                    this.npcs[npc].hitEffect.init(this.npcs[npc].getX() + 1, this.npcs[npc].getY() - 35, 16, 16,
                            frameOffsets, frameSizes, frameSets[0], Game.iconImages[0], 0);
                    return;
                }
                if (this.player.flags[i1] == 1) {
                    this.npcs[npc].hitEffect.init(this.npcs[npc].getX() + 3, this.npcs[npc].getY() - 35, 16, 16,
                            frameOffsets, frameSizes, frameSets[1], Game.iconImages[0], 0);
                    return;
                }
            }
        }
    }

    /**
     * Returns the first row given by npcId that can start now: one with no start requirement, or
     * one whose requirement is met by earlier task flags; requirements 1 and 9 also set flags 2
     * and 11. Meeting a finished row for the first time sets its flagBits entry and ends the
     * search with -1; later calls pass over it. An exception returns 0.
     */
    private int findStartTask(int npcId) {
        try {
            for (int index = 0; index < taskTable.length; index++) {
                if (taskTable[index][3] == npcId) {
                    if (this.player.flags[index] != 2) {
                        if (taskTable[index][1] == -1) {
                            return index;
                        }
                        byte startRequirement = taskTable[index][1];
                        boolean flag;
                        switch (startRequirement) {
                            case 1:
                                if (this.player.flags[1] > 0) {
                                    this.player.flags[2] = 1;
                                    flag = true;
                                    break;
                                }
                                flag = false;
                                break;
                            case 2:
                                flag = this.player.flags[1] > 0;
                                break;
                            case 3:
                                flag = this.player.flags[2] == 2;
                                break;
                            case 4:
                                flag = this.player.flags[3] == 2;
                                break;
                            case 5:
                                flag = this.player.flags[4] == 2;
                                break;
                            case 6:
                                flag = this.player.flags[5] == 2;
                                break;
                            case 7:
                                flag = this.player.flags[6] == 2;
                                break;
                            case 8:
                                flag = this.player.flags[8] == 1;
                                break;
                            case 9:
                                if (this.player.flags[10] == 1) {
                                    this.player.flags[11] = 1;
                                    flag = true;
                                    break;
                                }
                                flag = false;
                                break;
                            case 11:
                                flag = this.player.flags[12] == 1;
                                break;
                            case 12:
                                flag = this.player.flags[12] == 2;
                                break;
                            default:
                                flag = false;
                                break;
                        }
                        if (flag) {
                            return index;
                        }
                    } else if (flagBits[index] == 0) {
                        flagBits[index] = 1;
                        return -1;
                    }
                }
            }
            return -1;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("getstarttask ex :").append(exception).toString());
            return 0;
        }
    }

    public static final Game2 getInstance() {
        return instance;
    }

    /**
     * Stops the scripted walking of player, npcs and enemies, closes the dialog panel and frees
     * the level with garbage collection; the caller then restarts the player or enters the next
     * stage.
     */
    final void cancelCutscene() {
        this.player.autoMove = 0;
        for (int i1 = 0; i1 < this.npcs.length; i1++) {
            if (this.npcs[i1].autoMove != 0) {
                this.npcs[i1].autoMove = 0;
                this.npcs[i1].frameTick = 0;
            }
        }
        for (int i1 = 0; i1 < this.enemies.length; i1++) {
            if (this.enemies[i1].autoMove != 0) {
                this.enemies[i1].autoMove = 0;
                this.enemies[i1].frameTick = 0;
            }
        }
        Game.panelHeight = 0;
        clearLevelData();
        System.gc();
        System.gc();
    }

    /**
     * Scene step (sub-state 0). Once no actor walks its pattern, the text of the first scene npc
     * (spawn row [9]) opens as a scene dialog; after it closes (player.autoMove -1) the scene ends
     * as # ends it, and any other stage plays on from its start.
     */
    private void sceneStep() {
        for (int n = 0; n < this.npcs.length; n++) {
            if (this.npcs[n].autoMove > 0) {
                return;
            }
        }
        for (int n = 0; n < this.enemies.length; n++) {
            if (this.enemies[n].autoMove > 0) {
                return;
            }
        }
        // player.autoMove 0 means the scene's dialog has not run yet; setting -1 makes the next
        // pass after that dialog end the scene.
        if (this.player.autoMove == 0 && this.npcs[0].level != 0) {
            this.player.autoMove = -1;
            this.paused = true;
            this.applyState((byte) 3);
            this.onTileAction(3, 0, this.npcs[0].nextDir, this.npcs[0].talkText);
            return;
        }
        int stage = this.player.targetIndex;
        this.cancelCutscene();
        switch (stage) {
            case 0:
                this.player.restart();
                break;
            case 3:
                this.enterStage(0);
                break;
            default:
                Game.mapId = stageTable[stage][0];
                this.player.warpTo(stageTable[stage][6], stageTable[stage][7]);
                this.enterState((byte) 2);
                break;
        }
    }

    /**
     * Sets up a screen through Game.setupScreen and drops the pending press so it does not act on
     * the new screen.
     */
    final void openScreen(int screen) {
        Game.setupScreen(screen);
        this.keyBuffer[1] = 0;
    }

    /**
     * Frees texts and resets the shop cursor, button choice and description scroll before leaving
     * a shop list.
     */
    private void resetShop() {
        Game.texts = null;
        cursorPos = 0;
        Game.cursor = 0;
        swapFlag = 0;
        this.scrollPos = this.scrollBase;
    }

    /**
     * True when some equipment slot 0 to 4 holds this cell's item kind and its matching slot 5 to
     * 9 holds this cell index.
     */
    private boolean isWorn(int slot) {
        boolean exists = false;
        for (int i2 = 0; i2 < 5; i2++) {
            if (this.player.equipment[i2] != -1 && this.player.equipment[i2] == Game.itemTable[this.player.inventory[slot][0]][0]
                    && this.player.equipment[i2 + 5] == slot) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Shop page: selling shows the inventory grid with worn marks, buying the stock icons. Mode 0
     * adds the scrolling description with price and the cursor, modes 3 to 5 show messages and
     * mode 6 the two buttons. Exceptions are printed and end the drawing.
     */
    private void drawShop(Graphics graphics) {
        try {
            graphics.drawImage(Game.uiImages[0], 0, 0, 20);
            this.drawTopBar(graphics);
            if (this.selling) {
                for (int slot = 0; slot < this.player.inventory.length; slot++) {
                    if (this.player.inventory[slot][0] != -1) {
                        for (int equip = 5; equip < 10; equip++) {
                            if (this.player.equipment[equip] != -1 && this.player.equipment[equip] == slot) {
                                graphics.setClip(slot % 5 * 31 + 15 + 4 + 20, slot / 5 * 31 + 38 + 3, 16, 16);
                                graphics.setColor(52991);
                                graphics.fillRect(slot % 5 * 31 + 15 + 4 + 20, slot / 5 * 31 + 38 + 3, 16, 16);
                            }
                        }
                        Game.drawTile(graphics, slot % 5 * 31 + 15 + 20, slot / 5 * 31 + 38, 24, 24, this.player.inventory[slot][2] - 1, Game.images[1]);
                    }
                }
            } else {
                for (int slot = 0; slot < Game.shopItems[Game.shopIndex].length; slot++) {
                    int icon = Game.itemTable[Game.shopItems[Game.shopIndex][slot]][2] - 1;
                    Game.drawTile(graphics, slot % 5 * 31 + 15 + 20, slot / 5 * 31 + 38, 24, 24, icon, Game.images[1]);
                }
            }
            switch (this.actionState) {
                case 0: {
                    int index;
                    if (this.selling) {
                        if (this.cursorPos < this.player.inventory.length) {
                            index = this.player.inventory[this.cursorPos][0];
                        } else {
                            index = -1;
                        }
                    } else if (this.cursorPos < Game.shopItems[Game.shopIndex].length) {
                        index = Game.shopItems[Game.shopIndex][this.cursorPos];
                    } else {
                        index = -1;
                    }
                    if (index != -1) {
                        this.scrollPos += 3;
                        String parameter;
                        if (this.hasTarget) {
                            if (this.hasStatus) {
                                parameter = Game.texts[Game.itemTable[index][Game.itemTable[index].length - 3] - 1];
                            } else {
                                parameter = Game.labels[30];
                            }
                        } else {
                            parameter = Game.labels[31];
                        }
                        // Copies are spaced len * 20 + 30 pixels and wrap once scrollPos reaches
                        // that, with the redraw after a wrap using len * 20.
                        int repeats = Game.screenWidth / (parameter.length() * 15) + 2;
                        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        for (int n = 0; n < repeats; n++) {
                            graphics.setColor(16777215);
                            int price = Game.itemTable[index][3];
                            if (this.selling) {
                                // Selling pays half the list price: 150 shows as 75.
                                price = Game.itemTable[index][3] >> 1;
                            }
                            graphics.drawString(new StringBuffer().append(parameter).append(Game.labels[29]).append(price).toString(),
                                    n * (parameter.length() * 20 + 30) - this.scrollPos, 171, 20);
                            if (this.scrollPos >= parameter.length() * 20 + 30) {
                                this.scrollPos = 0;
                                graphics.drawString(new StringBuffer().append(parameter).append(Game.labels[29]).append(price)
                                        .toString(), n * (parameter.length() * 20) - this.scrollPos, 171, 20);
                            }
                        }
                    }
                    this.animFrame = this.animFrame == 3 ? 0 : this.animFrame + 1;
                    Game.drawTile(graphics, this.cursorPos % 5 * 31 + 15 + 20, this.cursorPos / 5 * 31 + 37, 24, 24, this.animFrame, Game.uiImages[1]);
                    break;
                }
                case 3:
                    Game.drawBox(graphics, 0, Game.screenHeight - 40, Game.screenWidth, 30);
                    Game.drawMessage(graphics, Game.labels[34]);
                    break;
                case 4:
                    Game.drawBox(graphics, 0, Game.screenHeight - 40, Game.screenWidth, 30);
                    graphics.setColor(16777215);
                    Game.drawMessage(graphics, Game.labels[33]);
                    break;
                case 5:
                    Game.drawBox(graphics, 0, Game.screenHeight - 40, Game.screenWidth, 30);
                    Game.drawMessage(graphics, Game.labels[31]);
                    return;
                case 6:
                    // Button tiles: when selling, button b uses b * 4 + 1 if chosen and b * 4 + 7
                    // if not; when buying, b * 5 or b * 5 + 6. A chosen second button while
                    // selling is tile 5.
                    for (int button = 0; button < 2; button++) {
                        if (this.selling) {
                            Game.drawTile(graphics, button * 50 + 60 + 21, 176, 27, 13,
                                    button == this.swapFlag ? (button << 2) + 1 : (button << 2) + 7, Game.uiImages[3]);
                        } else {
                            Game.drawTile(graphics, button * 50 + 60 + 21, 176, 27, 13,
                                    button == this.swapFlag ? button * 5 : button * 5 + 6, Game.uiImages[3]);
                        }
                    }
                    break;
                default:
                    return;
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append(" draw player state err:").append(exception).toString());
        }
    }

    /**
     * One minimap pixel per ten world pixels: (300, 200) gives (30, 20).
     */
    private static int[] toMinimap(int i1, int i2) {
        tileCoord[0] = i1 / 10;
        tileCoord[1] = i2 / 10;
        return tileCoord;
    }

    /**
     * Minimap in the lower left, 16 * columns / 10 pixels wide and 16 * rows / 10 tall (40 columns
     * give 64), ending 28 pixels above the bottom, with the map name plate below. The player dot
     * blinks between 5 and 3 pixels, enemies are 2 pixel dots, npcs giving an unfinished task get
     * a dot with a pulsing circle, and map sprites in the drawn frame ranges except 18 and 19 are
     * marked.
     */
    private void drawMinimap(Graphics graphics) {
        int mapWidth = 16 * Game.tileMap[0].length / 10;
        int mapHeight = 16 * Game.tileMap.length / 10;
        int top = Game.screenHeight - 28 - mapHeight;
        drawFrame(graphics, 5, top, mapWidth + 2, mapHeight + 2, new int[]{3149324, 8329762, 460042, 2297902});
        int labelY = top + mapHeight + 5;
        // map name plate
        graphics.setClip(2, labelY, 73, 25);
        graphics.setColor(12408);
        graphics.drawRect(4, labelY + 2, 64, 16);
        graphics.drawRect(1, labelY - 1, 70, 22);
        graphics.setColor(15792383);
        graphics.drawLine(2, labelY, 70, labelY);
        graphics.drawLine(2, labelY, 2, labelY + 20);
        graphics.drawLine(3, labelY + 1, 69, labelY + 1);
        graphics.drawLine(3, labelY + 1, 3, labelY + 1 + 20 - 2);
        graphics.setColor(8949912);
        graphics.drawLine(2, labelY + 20, 70, labelY + 20);
        graphics.drawLine(70, labelY, 70, labelY + 20);
        graphics.drawLine(3, labelY + 1 + 20 - 2, 69, labelY + 1 + 20 - 2);
        graphics.drawLine(69, labelY + 1, 69, labelY + 1 + 20 - 2);
        graphics.setColor(2121912);
        graphics.fillRect(5, labelY + 3, 63, 15);
        graphics.setClip(2, labelY, 68, 20);
        // Map names cover maps 1 to 39; higher ids show name 39.
        int mapIndex = Game.mapId < 39 ? Game.mapId : 39;
        graphics.setColor(0);
        graphics.drawString(Npc.mapNames[mapIndex - 1], 36, labelY, 17);
        graphics.setColor(16777215);
        graphics.drawString(Npc.mapNames[mapIndex - 1], 37, labelY + 1, 17);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(65280);
        int[] playerTile = toMinimap(this.player.getX(), this.player.getY());
        this.menuFrame = (byte) (this.menuFrame <= 3 ? 5 : 3);
        graphics.fillRoundRect(5 + playerTile[0] - this.menuFrame / 2, top + playerTile[1] - this.menuFrame / 2, this.menuFrame, this.menuFrame, 8, 8);
        graphics.setColor(16711680);
        for (int n = 0; n < this.enemies.length; n++) {
            if (this.enemies[n].enemyId != 0) {
                int[] enemyTile = toMinimap(this.enemies[n].getX(), this.enemies[n].getY());
                graphics.fillRoundRect(5 + enemyTile[0], top + enemyTile[1], 2, 2, 8, 8);
            }
        }
        // timer pulses 3 to 13 while the minimap is shown, and circles are drawn on odd values
        // with that diameter.
        timer = timer >= 13 ? 3 : timer + 1;
        graphics.setColor(Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 255, Math.abs(random.nextInt()) % 156);
        for (int n = 0; n < this.npcs.length; n++) {
            if (this.npcs[n].level != 0) {
                int npcId = this.npcs[n].level;
                int task = -1;
                for (int k = 0; k < taskTable.length; k++) {
                    if (taskTable[k][3] == npcId && this.player.flags[k] < 2) {
                        task = k;
                        break;
                    }
                }
                if (task >= 0) {
                    int[] npcTile = toMinimap(this.npcs[n].getX(), this.npcs[n].getY());
                    graphics.fillRoundRect(5 + npcTile[0], top + npcTile[1], 2, 2, 8, 8);
                    graphics.setColor(255, 0, 0);
                    if (timer % 2 != 0) {
                        graphics.drawArc(5 + npcTile[0] - timer / 2, top + npcTile[1] - timer / 2, timer, timer, 0, 360);
                    }
                }
            }
        }
        graphics.setColor(16773120);
        int markWidth = 1;
        int markHeight = 1;
        for (int n = 0; n < spriteFrames.length; n++) {
            if (spriteFrames[n].active) {
                switch (spriteFrames[n].frame) {
                    case 18:
                    case 19:
                        break;
                    default:
                        if (spriteFrames[n].frame > 6 && spriteFrames[n].frame < 26 || spriteFrames[n].frame > 32 && spriteFrames[n].frame < 64
                                || spriteFrames[n].frame >= 69) {
                            int[] spriteTile = toMinimap(spriteFrames[n].hitX, spriteFrames[n].hitY);
                            // A mark is gold / 10 by exp / 10 when that reaches the previous size,
                            // else 1; frames above 119 blink between single and double size.
                            markWidth = markWidth > spriteFrames[n].gold / 10 ? 1 : spriteFrames[n].gold / 10;
                            markHeight = markHeight > spriteFrames[n].exp / 10 ? 1 : spriteFrames[n].exp / 10;
                            if (spriteFrames[n].frame > 119) {
                                graphics.fillRect(5 + spriteTile[0] - (timer % 2 != 0 ? 1 : 2) / 2,
                                        top + spriteTile[1] - (timer % 2 != 0 ? 1 : 2) / 2, markWidth * (timer % 2 != 0 ? 1 : 2),
                                        markHeight * (timer % 2 != 0 ? 1 : 2));
                                break;
                            }
                            graphics.fillRect(5 + spriteTile[0], top + spriteTile[1], markWidth, markHeight);
                        }
                        break;
                }
            }
        }
    }
}

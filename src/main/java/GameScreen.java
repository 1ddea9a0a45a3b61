/*
 * Runs the whole game on one Canvas: run() queues itself again through callSerially and asks for a
 * repaint at most every 80 ms, and paint() drives a state machine keyed by state, where each case
 * reads one key snapshot and then updates and draws its screen. Nearly all state is static and
 * shared. Resources are read through a single input stream in small steps that advance
 * loadProgress. Level objects live in a 39-slot pool threaded by doubly linked free and active
 * lists. The tile map is drawn piece by piece into a 264x360 ring buffer that drawMap copies to
 * the 240x282 play area. The order matters: startGame builds the pool and buffer, state 1 loads
 * texts, font and sounds, state 0 loads global data, state 9 loads a level one step per frame,
 * state 10 runs updateGame and drawWorld, and checkpoints snapshot the raw object records and the
 * tile change log so that resetLevel and restoreCheckpoint can roll the level back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All fields and nearly all methods are static, so the one instance mainly supplies the Canvas
 * callbacks and the Runnable that keeps repaints going.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Byte constant tables; loadGlobalData fills indexes 0 to 4 from "/c", all with the same
     * length, and getConstant reads them. Table 0 gives the parameter count of an object type,
     * which sets the size of each object record.
     */
    static byte[][] byteTables = new byte[6][];
    /**
     * Four-byte constants read from "/c" right after the byte tables; getConstant uses this table
     * when its table argument is negative.
     */
    static int[] intTable;
    /**
     * Animation and sprite indexes below globalAnimCount are loaded once at startup. loadLevel
     * puts level images at levelImageStart plus the resource number and level animations at
     * levelAnimStart plus it, and unloadLevel clears from globalAnimCount + 1 down to
     * levelAnimStart.
     */
    static int globalAnimCount;
    static int levelAnimStart;
    static int levelImageStart;
    static int tilesetCount;
    static int levelCount;
    /**
     * Per-level tables indexed by level: the map resource number, a flag byte copied to
     * levelFlagBits, and 64-bit masks that choose which level images, animations and constant
     * groups loadLevel reads.
     */
    static byte[] levelMapIds;
    static byte[] levelFlags;
    static long[] levelAnimMasks;
    static long[] levelImageMasks;
    static long[] levelConstMasks;
    static String[] texts;
    static Animation[] animations;
    static Image[][] images;
    static SpriteSheet[] sprites;
    static SpriteSheet[] tilesets;
    /**
     * Level constant groups, 37 of them. loadLevelConstants fills only the groups whose bit is set
     * in levelConstMasks for the current level, and unloadLevel nulls them all.
     */
    public static short[][] constShorts = new short[37][];
    public static int[][] constInts = new int[37][];
    public static int[][][] constTables = new int[37][][];
    public static int[][] constValues = new int[37][];
    /**
     * Fixed pool of 39 objects. nextLink and prevLink thread each slot into one of two lists,
     * active (from activeHead) or free (from freeHead), with -1 ending a list.
     */
    static GameObject[] objects;
    static short[] nextLink;
    static short[] prevLink;
    static int activeHead;
    static int freeHead;
    /**
     * Per-frame draw order built by drawWorld, which links the drawn active slots by ascending
     * layer.
     */
    static short[] drawLink;
    /**
     * Next slot saved while updateGame walks the active list. An object can release itself during
     * its update, and that relinks its nextLink into the free list.
     */
    static int iterNext;
    /**
     * Negative ids for objects that have no level record. Slot s starts at -s - 64 and each
     * release lowers it by 64, so -id & 0x3f gives the slot back while older ids for the same slot
     * stop matching.
     */
    static int[] dynamicIds;
    static int activeCount;
    static int layerCount;
    static int[] layerTileset;
    static int[] layerWidth;
    static int[] layerHeight;
    /**
     * One byte per tile, row-major: bit 7 mirrors the tile, the low seven bits are its frame, and
     * 127 marks an empty cell that drawTiles leaves alone.
     */
    static byte[][] layerData;
    static int[] layerPixelWidth;
    static int[] layerPixelHeight;
    /**
     * When mapVisible is false, drawMap paints the play area black. When mapDirty is set,
     * updateTiles redraws the whole visible tile range on its next call.
     */
    static boolean mapVisible;
    static boolean mapDirty;
    /**
     * Tile columns and rows now held in the ring buffer, inclusive; setTile redraws a cell only
     * when it lies inside this range.
     */
    static int cachedLeft;
    static int cachedRight;
    static int cachedTop;
    static int cachedBottom;
    /**
     * Ring buffer for the tile map. Its 264 pixels are the 11 tile columns updateTiles keeps, and
     * its 360 pixels are 15 rows, enough for the 13 rows it keeps.
     */
    static int bufferWidth;
    static int bufferHeight;
    static Image buffer;
    static Graphics bufferGraphics;
    /**
     * Undo log for setTile with four ints per change (layer, x, y, old byte), so it holds 250
     * changes; tileChangeCheckpoint is the log length at the last checkpoint.
     */
    static int[] tileChanges = new int[1000];
    static int tileChangeCount;
    static int tileChangeCheckpoint;
    /**
     * Script tables loaded per level. Each script has a length in frames and the ids of its
     * participating objects, and each participant has its command bytes at 8 bytes per command.
     */
    static int scriptCount;
    static short[] scriptLengths;
    static byte[] scriptObjectCounts;
    static short[][] scriptObjects;
    static byte[][][] scriptData;
    static int currentScript;
    /**
     * -1 means the current script has not started yet; updateGame calls startScript when
     * currentScript is set and this is still negative.
     */
    static int scriptFrame = -1;
    static int scriptTime;
    static int scriptOwnerId;
    static GameObject scriptOwner;
    /**
     * While a script runs with cinematic set, keys are cleared each frame, the letterbox is drawn
     * and the camera follows scriptOwner.
     */
    static boolean cinematic;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Camera overrides. setCameraTargetX/Y take a target only when its priority is lower than the
     * stored one, and updateCamera resets the stored priority to 0 each frame, so only negative
     * priorities ever take effect.
     */
    static int cameraPriorityX;
    static int cameraPriorityY;
    /**
     * One-shot limits on the view centre. updateCamera clamps against each limit once and then
     * resets it, so a caller has to set them again every frame.
     */
    static int cameraMinX;
    static int cameraMaxX;
    static int cameraX;
    static int cameraY;
    static int cameraSpeedX;
    static int cameraSpeedY;
    /**
     * View rectangle in map pixels as left, top, right, bottom, rebuilt by updateCamera.
     */
    static short[] viewRect = new short[4];
    static int viewCenterX;
    static int viewCenterY;
    static int levelFlagBits;
    static int objectCount;
    /**
     * Raw level object records, big-endian. Bytes 0-1 hold the type, bytes 2-3 the flags and bytes
     * 10-17 the bounds, followed by two bytes per parameter; objectOffsets holds where each record
     * starts.
     */
    static byte[] objectData;
    static short[] objectOffsets;
    static int levelTextId;
    static String[] levelTexts;
    static int currentLevel;
    static int difficulty;
    /**
     * Slot of each level object, or -1 while it is not active.
     */
    static short[] objectSlots;
    /**
     * Zone bits covered by each object's stored bounds, recomputed in restoreCheckpoint; they give
     * a quick test before the full intersects check.
     */
    static long[] objectZoneMasks;
    /**
     * checkpointData holds the object records at the last checkpoint and initialData those at
     * level load; either one is copied back into objectData on a restore.
     */
    static byte[] checkpointData;
    static byte[] initialData;
    static int checkpointItems;
    static int checkpointBonus;
    static int checkpointKills;
    /**
     * Items and lives when the level finished loading; resetLevel restores them when lives remain.
     */
    static int savedItems;
    static int savedLives;
    static int frameCount;
    static long levelStartTime;
    static long levelTime;
    static long pauseTime;
    static boolean allLevelsUnlocked = false;
    static boolean levelComplete;
    static int completeTimer;
    /**
     * Starting lives for difficulty 0, 1 and 2. On difficulty 0 the HUD shows a fixed frame
     * instead of a count.
     */
    static final int[] LIVES_PER_DIFFICULTY = {999, 3, 1};
    static int messageTimer;
    static int viewOffsetY;
    /**
     * A screen shake flips the sign of the vertical offset each frame, and shakeOffset keeps its
     * sign from one shake to the next.
     */
    static boolean shaking = false;
    static int shakeCount = 0;
    static int shakeOffset = 4;
    static boolean fullScreen;
    static boolean exitRequested;
    /**
     * URL waiting for confirmation on the promo screen; while it is set, state 31 shows only the
     * confirmation prompt.
     */
    static String pendingUrl = null;
    static long currentTime;
    /**
     * Time of the last repaint request, which run uses to pace frames at 80 ms.
     */
    static long lastRepaintTime;
    static int unlockedLevels;
    static int lastLevel;
    static boolean promoSeen;
    /**
     * Shared resource reader: only one stream is open at a time, and resourceOffsets holds the end
     * offsets read by readHeader. resourceIndex and resourceOffset track the next resource and the
     * byte position reached, for the stepwise loaders.
     */
    static DataInputStream input;
    static int resourceIndex;
    static int resourceOffset;
    static int resourceCount;
    static int[] resourceOffsets;
    /**
     * Key bits as given by getKeyMask. keysHeld is the snapshot used this frame, keysPressed the
     * bits that went down this frame, keysDoublePressed a quick repeat press, and keyState the
     * live state written by the key callbacks.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysDoublePressed;
    static int lastPressed;
    static int pressFrames;
    static int keyState;
    /**
     * Ring of six key snapshots passed from the event callbacks to paint. One slot always stays
     * empty, so at most five can wait.
     */
    private static int[] keyQueue = new int[6];
    private static int keyQueueTail;
    private static int keyQueueHead;
    /**
     * Trigonometry tables read from "/c". sinTable and cosTable cover a quarter turn in 65
     * entries, scaled so that results are shifted right by 12.
     */
    static short[] angleTable = new short[33];
    static short[] sinTable = new short[65];
    static short[] cosTable = new short[65];
    static Random random = new Random();
    static boolean soundEnabled;
    static int currentSound;
    /**
     * Player for the sound now selected. soundPlayers caches one realized player per sound id,
     * created the first time that sound plays.
     */
    static Player soundPlayer;
    private static VolumeControl volumeControl;
    /**
     * Sound started last; stopSound rewinds the player only when this is 11.
     */
    private static int playingSound = -1;
    private static byte[][] soundData;
    static boolean wasPlaying;
    static Player[] soundPlayers;
    /**
     * Object spawned by setSwing and moved along an arc by updateSwing; drawWorld removes it when
     * the level completes or its animation 23 ends.
     */
    static GameObject swingObject;
    static int swingAngle;
    static int swingStep;
    /**
     * Menu row positions. Each MENU_X row holds one item's x over the slide-in steps of state 26,
     * and the last column is the resting x that state 7 draws at.
     */
    static final int[] MENU_Y = {66, 88, 111, 134, 157, 179, 202};
    static final int[][] MENU_X = {{127, 130, 112, 114, 117}, {127, 131, 91, 95, 99}, {127, 133, 74, 79, 85},
            {127, 127, 71, 72, 73}, {127, 118, 79, 70, 61}, {127, 112, 78, 64, 49}, {127, 109, 72, 55, 37}};
    /**
     * Menu contents as text ids; selectMenuItem uses the same numbers to pick the action.
     */
    static final int[] PAUSE_MENU = {8, 9, 10, 7, 5, 6};
    static final int[] MAIN_MENU = {0, 1, 3, 7, 4, 5, 6};
    /**
     * The NO_PROMO lists leave out item 3 for when no promo URL is available, and the FIRST lists
     * leave out item 1 while only one level is unlocked.
     */
    static final int[] MAIN_MENU_NO_PROMO = {0, 1, 7, 4, 5, 6};
    static final int[] FIRST_MENU = {0, 3, 7, 4, 5, 6};
    static final int[] FIRST_MENU_NO_PROMO = {0, 7, 4, 5, 6};
    static final int[] DIFFICULTY_MENU = {13, 14, 15};
    static final int[] SOUND_MENU = {7};
    /**
     * Sound on/off label, rebuilt whenever the sound setting changes.
     */
    static String soundLabel;
    /**
     * The font's characters in glyph order. The offsets assume '0'-'9', 'A'-'Z' and 'a'-'z' each
     * appear as a contiguous run in it.
     */
    static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1";
    /**
     * Start offsets of the contiguous runs, so drawString can map ASCII letters and digits by
     * arithmetic instead of a search.
     */
    static final int DIGIT_OFFSET = CHARSET.indexOf('0');
    static final int UPPER_OFFSET = CHARSET.indexOf('A');
    static final int LOWER_OFFSET = CHARSET.indexOf('a');
    static final int CHARSET_LENGTH = CHARSET.length();
    static SpriteSheet font;
    static int fontStyle;
    static boolean collectLines = false;
    static String[] lines = null;
    /**
     * Glyph frames of one line, kept between the two passes of drawString. It has 50 entries,
     * which caps a single drawn line at 50 characters.
     */
    static short[] glyphBuffer = new short[50];
    static int blinkPhase;
    /**
     * Animation and sprite slots for the splash, fireworks and loading bar; -1 until first use.
     */
    static int loadingBarIndex = -1;
    static int splashIndex = -1;
    static int fireworkIndex = -1;
    static Firework[] fireworks;
    static int fireworkTimer;
    /**
     * Hint text id into levelTexts, or -1 for none.
     */
    public static int hintText;
    /**
     * HUD regions to redraw: bit 0x1 the left panel, 0x10 lives, 0x100 health and 0x1000 items. A
     * value of exactly 0x1111 makes drawHud redraw everything.
     */
    static int hudDirty;
    static byte[][] promoData;
    static Image[] promoImages;
    static Image arrowLeft;
    static Image arrowLeftPressed;
    static Image arrowRightPressed;
    static Image arrowRight;
    static Image operatorImage;
    static Image logoImage;
    static Image actionImage;
    static Image[] whatsHotIcons;
    static Image[] bestSellerIcons;
    static int promoPage;
    static boolean gameFinished;
    static int whatsHotSelection;
    static int bestSellerSelection;
    static int bestSellerCount;
    static int whatsHotCount;
    static int bestSellerUrl;
    static int whatsHotUrl;
    /**
     * Seven promo pages, where 1 means shown and 0 skipped; pages are switched off at runtime when
     * their URLs are missing.
     */
    static int[] promoPagesEnabled;
    /**
     * Last promo navigation direction, -1 back and 1 forward, so a page switched off while it is
     * drawn is left in the same direction it was entered.
     */
    static byte promoDirection;
    /**
     * Application property names, read into promoUrls in the same order.
     */
    static final String[] PROMO_KEYS;
    static String[] promoUrls;
    static int loadProgress;
    /**
     * Current screen. Values used: -1 free camera, 0 intro and global load, 1 boot, 3 exit prompt,
     * 6 scrolling text, 7 main menu, 8 level select, 9 level load, 10 play, 11 pause, 12 restart
     * prompt, 18 sound menu, 19 level results, 21 difficulty, 22 help, 24 and 29 lost life, 26
     * menu intro, 28 quit prompt, 31 promo pages, 33 promo prompt.
     */
    static int state;
    /**
     * Screen that shared screens such as the exit prompt, difficulty, help and sound menu go back
     * to.
     */
    static int returnState;
    /**
     * Number of paints since the last setState; many screens use it as their animation clock.
     */
    static int stateFrame;
    static String message;
    static int menuSelection;
    static int mainMenuSelection;
    static Graphics graphics;
    /**
     * Set while paint runs, so a paint re-entered through serviceRepaints returns at once.
     */
    static boolean painting;
    static boolean messageShown;
    static int helpPage;
    static boolean confirmRestart;
    /**
     * Letterbox state: letterboxMode 1 opens the bars, -1 closes them and 0 keeps them at rest.
     * letterboxProgress is the current step, and letterboxText allows texts[36] once the bars have
     * been closed long enough.
     */
    static int letterboxProgress;
    static int letterboxMode;
    static boolean letterboxText;

    static {
        hintText = -1;
        gameFinished = false;
        whatsHotSelection = 0;
        bestSellerSelection = 0;
        bestSellerCount = 3;
        whatsHotCount = 3;
        promoPagesEnabled = new int[]{1, 1, 1, 1, 1, 1, 1};
        promoDirection = 0;
        PROMO_KEYS = new String[]{"URL-LMNS", "URL-ASP2", "URL-PPTT", "URL-BS-RF06", "URL-BS-BBRK", "URL-BS-ASP2", "URL-BS",
                "URL-WH-MMN", "URL-WH-AS44", "URL-WH-DIRU", "URL-WH", "URL-ACTION", "URL-OPERATOR"};
        promoUrls = new String[13];
        loadProgress = 0;
        // Starting in state 1 makes the first paint load texts, font and sounds.
        state = 1;
        stateFrame = 0;
    }

    /**
     * A non-negative table picks one of the byte tables, whose values are signed bytes; any
     * negative table reads intTable instead. For example, getConstant(45, 1) reads
     * byteTables[1][45].
     */
    static int getConstant(int index, int table) {
        if (table >= 0) {
            return byteTables[table][index];
        }
        return intTable[index];
    }

    /**
     * Allocates the 39 pool objects once, from startGame. The link arrays start at zero, so
     * resetObjects has to build the lists before the first activation. The object in slot 38 is
     * also used by loadSplash and updateFireworks to play the firework animation.
     */
    private static void createObjects() {
        objects = new GameObject[39];
        nextLink = new short[39];
        prevLink = new short[39];
        drawLink = new short[39];
        dynamicIds = new int[39];
        for (int i = 0; i < 39; i++) {
            objects[i] = new GameObject();
        }
    }

    /**
     * Puts every slot on the free list in order 0 to 38, empties the active list and gives each
     * slot its first dynamic id, so ids handed out before the reset no longer resolve. For
     * example, slot 5 gets -69.
     */
    private static void resetObjects() {
        activeCount = 0;
        for (int i = 0; i < 39; i++) {
            nextLink[i] = (short) (i + 1);
            prevLink[i] = (short) (i - 1);
            objects[i].type = -1;
            objects[i].clear();
            dynamicIds[i] = -i - 64;
        }
        prevLink[0] = -1;
        nextLink[38] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    // Moves a slot from the free list to the active list.
    static GameObject activateObject(int id, boolean force) {
        // Takes the head of the free list; with all 39 slots active, nothing can be created.
        short slot = (short) freeHead;
        if (slot < 0) {
            return null;
        }
        // A level object (id >= 0) is refused, unless force is set, when it already has a slot or
        // its flag bit 2 is set. Dynamic objects (negative id) pass this check, and init can still
        // refuse either kind.
        boolean allowed = !(id >= 0 && !force && (objectSlots[id] >= 0 || hasFlags(id, 2)));
        if (allowed && objects[slot].init(slot, id)) {
            if (id >= 0) {
                objectSlots[id] = slot;
            } else {
                // A dynamic object takes the slot's current negative id, which findSlot decodes
                // back to this slot.
                id = objects[slot].objectId = dynamicIds[slot];
            }
            // Unlinks the slot from the free list and pushes it on the front of the active list,
            // so the newest object is visited first.
            freeHead = nextLink[slot];
            if (freeHead >= 0) {
                prevLink[freeHead] = -1;
            }
            nextLink[slot] = (short) activeHead;
            if (activeHead >= 0) {
                prevLink[activeHead] = slot;
            }
            activeHead = slot;
            activeCount++;
            // onSpawn runs only for level objects.
            if (id >= 0) {
                objects[slot].onSpawn();
            }
            return objects[slot];
        }
        return null;
    }

    /**
     * Returns the object so the caller can clear it. When canRelease refuses, returns null and
     * changes nothing.
     */
    static GameObject releaseObject(int slot) {
        if (objects[slot].canRelease()) {
            int id = objects[slot].objectId;
            if (id >= 0) {
                objectSlots[id] = -1;
            } else {
                // Lowering the dynamic id by 64 keeps the slot bits but makes every stored copy of
                // the old id fail findSlot. For example, slot 5 goes from -69 to -133, and -(-133)
                // & 0x3f is still 5.
                dynamicIds[slot] -= 64;
            }
            // Unlinks the slot from the active list, moving activeHead when the slot was first.
            if (prevLink[slot] >= 0) {
                nextLink[prevLink[slot]] = nextLink[slot];
            } else {
                activeHead = nextLink[slot];
            }
            if (nextLink[slot] >= 0) {
                prevLink[nextLink[slot]] = prevLink[slot];
            }
            // Pushes the slot on the front of the free list, so the slot just released is reused
            // first.
            prevLink[slot] = -1;
            nextLink[slot] = (short) freeHead;
            if (freeHead >= 0) {
                prevLink[freeHead] = (short) slot;
            }
            freeHead = slot;
            activeCount--;
            return objects[slot];
        }
        return null;
    }

    /**
     * Level ids map through objectSlots. A negative id decodes its slot from the low six bits and
     * counts only while that slot still carries the same id; for example, -69 gives slot 5 and
     * stays valid until slot 5 is released.
     */
    static int findSlot(int id) {
        if (id >= 0) {
            return objectSlots[id];
        }
        int slot = -id & 0x3f;
        if (id == dynamicIds[slot]) {
            return slot;
        }
        return -1;
    }

    static GameObject getObject(int id) {
        // Unlike findSlot, a level object that is not active is activated on demand with force,
        // which skips the duplicate and flag checks, and writeBack(2) is then called on it. A
        // stale dynamic id yields null.
        int slot = findSlot(id);
        if (slot < 0) {
            if (id >= 0) {
                GameObject obj = activateObject(id, true);
                obj.writeBack(2);
                return obj;
            }
            return null;
        }
        return objects[slot];
    }

    private static void createBuffer() {
        // 11 columns by 15 rows of 24-pixel tiles. This covers the 11 columns and 13 rows that a
        // 240x282 view can touch at any pixel offset, since 240 + 23 and 282 + 23 pixels reach
        // tiles 10 and 12.
        bufferWidth = 264;
        bufferHeight = 360;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Drops the map arrays and empties the tile change log together, since the log refers to
     * layers of the map being dropped.
     */
    private static void clearMap() {
        layerWidth = null;
        layerHeight = null;
        layerPixelWidth = null;
        layerPixelHeight = null;
        GameObject.mapLayer = null;
        layerData = null;
        layerTileset = null;
        tileChangeCheckpoint = 0;
        tileChangeCount = 0;
    }

    // Redraws only the tile rows and columns that scrolled into the ring buffer.
    private static void updateTiles(int x, int y) {
        // A dirty map is redrawn in full and the cache is set to the new range, so the two strip
        // checks below then find nothing to do.
        boolean redraw = mapDirty;
        mapDirty = false;
        int left = x / 24;
        int right = left + 10;
        int top = y / 24;
        int bottom = top + 12;
        if (redraw) {
            drawTiles(left, top, right, bottom);
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
        }
        // On a horizontal scroll only the columns that came into view are drawn. For example, with
        // columns 3 to 13 cached and the camera moving from x 72 to 100, left is 4 and right 14;
        // column 14 is drawn at buffer x 14 * 24 % 264 = 72, over the old column 3.
        if (cachedLeft != left || cachedRight != right) {
            int from;
            int to;
            if (cachedLeft < left) {
                from = cachedRight + 1;
                to = right;
            } else {
                from = left;
                to = cachedLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            cachedLeft = left;
            cachedRight = right;
        }
        // The vertical pass uses the already updated left and right, so on a diagonal move the
        // corner cells are drawn in both passes.
        if (cachedTop != top || cachedBottom != bottom) {
            int from;
            int to;
            if (cachedTop < top) {
                from = cachedBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = cachedTop - 1;
            }
            drawTiles(left, from, right, to);
            cachedTop = top;
            cachedBottom = bottom;
        }
    }

    /**
     * Changes one map cell, logs its old byte for undoTileChanges, and redraws the cell in the
     * ring buffer when the buffer currently holds it. Writing the value a cell already has logs
     * nothing. Layer 2 is never drawn, so changes to it skip the redraw.
     */
    static void setTile(int layer, int x, int y, int tile) {
        int index = y * layerWidth[layer] + x;
        byte old = layerData[layer][index];
        if (old == tile) {
            return;
        }
        tileChanges[tileChangeCount + 0] = layer;
        tileChanges[tileChangeCount + 1] = x;
        tileChanges[tileChangeCount + 2] = y;
        tileChanges[tileChangeCount + 3] = old;
        tileChangeCount += 4;
        layerData[layer][index] = (byte) tile;
        if (layer == 2) {
            return;
        }
        if (cachedLeft <= x && x <= cachedRight && cachedTop <= y && y <= cachedBottom) {
            drawTiles(x, y, x, y);
        }
    }

    private static void undoTileChanges() {
        // Restores entries from newest to oldest down to the checkpoint, so a cell changed several
        // times ends with the value it had at the checkpoint. The ring buffer is not touched;
        // restoreCheckpoint sets mapDirty for the redraw.
        for (int i = tileChangeCount - 4; i >= tileChangeCheckpoint; i -= 4) {
            int layer = tileChanges[i + 0];
            int index = tileChanges[i + 2] * layerWidth[layer] + tileChanges[i + 1];
            layerData[layer][index] = (byte) tileChanges[i + 3];
        }
        tileChangeCount = tileChangeCheckpoint;
    }

    private static void drawMap(Graphics g, int x, int y) {
        // With the map hidden, the 240x282 play area is filled black instead.
        if (!mapVisible) {
            g.setColor(0);
            g.setClip(0, 0, 240, 282);
            g.fillRect(0, 0, 240, 282);
            return;
        }
        // Positions inside the ring buffer. When an edge wraps, right or bottom is smaller than
        // left or top, and the view is split into two or four pieces. For example, x 300 gives
        // left 36 and right 12, so buffer x 36 to 263 goes to screen x 0 and buffer x 0 to 11 goes
        // to screen x 228.
        int left = x % bufferWidth;
        int top = y % bufferHeight;
        int right = (x + 240) % bufferWidth;
        int bottom = (y + 282) % bufferHeight;
        if (right > left) {
            if (bottom > top) {
                drawBufferPart(g, left, top, 240, 282, 0, 0);
                return;
            }
            drawBufferPart(g, left, top, 240, 282 - bottom, 0, 0);
            drawBufferPart(g, left, 0, 240, bottom, 0, 282 - bottom);
            return;
        }
        if (bottom > top) {
            drawBufferPart(g, left, top, 240 - right, 282, 0, 0);
            drawBufferPart(g, 0, top, right, 282, 240 - right, 0);
            return;
        }
        drawBufferPart(g, left, top, 240 - right, 282 - bottom, 0, 0);
        drawBufferPart(g, left, 0, 240 - right, bottom, 0, 282 - bottom);
        drawBufferPart(g, 0, top, right, 282 - bottom, 240 - right, 0);
        drawBufferPart(g, 0, 0, right, bottom, 240 - right, 282 - bottom);
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that (srcX, srcY)
     * lands on (destX, destY).
     */
    private static void drawBufferPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTiles(int left, int top, int right, int bottom) {
        // Clamps the range to layer 0's size, so strips outside the map are cut short or draw
        // nothing.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= layerWidth[0]) {
            right = layerWidth[0] - 1;
        }
        if (bottom >= layerHeight[0]) {
            bottom = layerHeight[0] - 1;
        }
        // Buffer coordinates wrap modulo the buffer size, the same way drawMap reads them.
        int bufferY = top * 24 % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int bufferX = left * 24 % bufferWidth;
            for (int col = left; col <= right; col++) {
                // The 24x24 clip keeps each tile frame inside its own cell. Every layer except 2
                // is drawn in order into the same cell, so later layers cover earlier ones; the
                // cell index uses each layer's own width.
                bufferGraphics.setClip(bufferX, bufferY, 24, 24);
                for (int layer = 0; layer < layerCount; layer++) {
                    // layer 2 is never drawn
                    if (layer != 2) {
                        int index = layerWidth[layer] * row + col;
                        // For example, a byte of 0x85 draws frame 5 mirrored.
                        int cell = layerData[layer][index] & 0xff;
                        int flip = 0;
                        if ((cell & 0x80) != 0) {
                            flip = Sprite.TRANS_MIRROR;
                        }
                        int tile = cell & 0x7f;
                        if (tile != 127) {
                            tilesets[layerTileset[layer]].drawFrame(bufferGraphics, tile, bufferX, bufferY, flip, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                bufferX += 24;
                if (bufferX >= bufferWidth) {
                    bufferX -= bufferWidth;
                }
            }
            bufferY += 24;
            if (bufferY >= bufferHeight) {
                bufferY -= bufferHeight;
            }
        }
    }

    /**
     * Linear search for the first script that lists the given object id among its participants;
     * returns -1 when none does.
     */
    static int findScript(int id) {
        for (int script = 0; script < scriptCount; script++) {
            for (int i = 0; i < scriptObjectCounts[script]; i++) {
                if (scriptObjects[script][i] == id) {
                    return script;
                }
            }
        }
        return -1;
    }

    /**
     * Clears the script index of every active object, so only this script's participants run
     * script commands. scriptOwner is read at the end, so it has to be set before this runs.
     */
    private static void startScript() {
        for (int slot = activeHead; slot >= 0; slot = nextLink[slot]) {
            objects[slot].scriptIndex = -1;
        }
        scriptFrame = 0;
        scriptTime = 0;
        message = null;
        // getObject activates each participant even when it is off screen. The player is stopped
        // first, and every participant runs its first step while scriptFrame is 0.
        for (int i = 0; i < scriptObjectCounts[currentScript]; i++) {
            GameObject obj = getObject(scriptObjects[currentScript][i]);
            if (obj == GameObject.player) {
                obj.stopMoving();
                obj.resetAction();
            }
            obj.scriptIndex = i;
            obj.scriptPos = 0;
            obj.runScript();
        }
        // Frame and time then go on from 1 and 3; updateGame adds 3 to scriptTime per frame.
        scriptFrame = 1;
        scriptTime = 3;
        // If bit 0 of the owner's parameter 18 is clear, the script is cinematic.
        if ((scriptOwner.getParam(18) & 1) == 0) {
            cinematic = true;
        }
    }

    /**
     * Removes the owner object if it is still active, and forces a full HUD redraw (0x1111, all
     * four HUD region bits).
     */
    private static void endScript() {
        currentScript = -1;
        scriptFrame = -1;
        short slot = objectSlots[scriptOwnerId];
        if (slot >= 0) {
            objects[slot].remove(false);
        }
        scriptOwnerId = -1;
        scriptOwner = null;
        cinematic = false;
        message = null;
        if (GameObject.player.scriptIndex >= 0) {
            GameObject.player.endScript();
        }
        hudDirty = 0x1111;
    }

    private static void skipScript() {
        // Runs whole game updates without drawing until endScript clears the script, so a skipped
        // script still applies every command and leaves the same world state.
        while (currentScript >= 0 && scriptFrame >= 0) {
            updateGame();
        }
    }

    private static void resetCamera() {
        // No limits and no overrides, so the camera follows the player.
        cameraMinX = 0;
        cameraMaxX = Integer.MAX_VALUE;
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
    }

    static void setCameraTargetX(int x, int priority) {
        // Within one frame the lower priority value wins. For example, with the stored 0, a call
        // with -5 is taken, a later -3 is ignored and a later -6 replaces it.
        if (priority < cameraPriorityX) {
            cameraPriorityX = priority;
            cameraTargetX = x;
        }
    }

    static void setCameraTargetY(int y, int priority) {
        if (priority < cameraPriorityY) {
            cameraPriorityY = priority;
            cameraTargetY = y;
        }
    }

    static void updateCamera(boolean smooth) {
        // Object positions carry 8 fraction bits, so >> 8 gives pixels. The camera aims at the
        // player plus GameObject's camera offset unless an override was set this frame.
        int x = cameraPriorityX < 0 ? cameraTargetX : (GameObject.player.x >> 8) + GameObject.cameraOffsetX;
        int y = cameraPriorityY < 0 ? cameraTargetY : (GameObject.player.y >> 8) + GameObject.cameraOffsetY;
        // Turns the centre into the view's left edge and clamps it so the 240-pixel view stays
        // inside layer 0, one pixel short of the right end.
        x -= 120;
        if (x < 0) {
            x = 0;
        }
        if (x >= layerPixelWidth[0] - 240) {
            x = layerPixelWidth[0] - 240 - 1;
        }
        // Does the same for the top edge, with the 282-pixel view centred at 141.
        int top = y - 141;
        if (top < 0) {
            top = 0;
        }
        if (top >= layerPixelHeight[0] - 282) {
            top = layerPixelHeight[0] - 282 - 1;
        }
        // Smoothing keeps part of the last speed: speed = (distance + old speed) / 4. For example,
        // 100 pixels away from rest gives 25, then (75 + 25) / 4 = 25, then (50 + 25) / 4 = 18.
        // Only the horizontal speed is capped, at 26 pixels per frame.
        if (smooth && !levelComplete) {
            cameraSpeedX = x - cameraX + cameraSpeedX;
            cameraSpeedY = top - cameraY + cameraSpeedY;
            cameraSpeedX /= 4;
            cameraSpeedY /= 4;
            if (cameraSpeedX < -26) {
                cameraSpeedX = -26;
            }
            if (cameraSpeedX > 26) {
                cameraSpeedX = 26;
            }
            cameraX += cameraSpeedX;
            cameraY += cameraSpeedY;
        } else {
            cameraX = x;
            cameraY = top;
            cameraSpeedX = 0;
            cameraSpeedY = 0;
        }
        // The limits are compared with the view centre, cameraX + 120, and each one applies once
        // before it resets.
        if (cameraX + 120 < cameraMinX) {
            cameraX = cameraMinX - 120;
            cameraMinX = 0;
        }
        if (cameraX + 120 > cameraMaxX) {
            cameraX = cameraMaxX - 120;
            cameraMaxX = Integer.MAX_VALUE;
        }
        // A shake moves the view by the flipped offset for five frames: shakeCamera sets the count
        // to 4, and the frames that see 4, 3, 2, 1 and 0 all shift before shaking turns false.
        if (shaking) {
            shaking = --shakeCount >= 0;
            shakeOffset = -shakeOffset;
            cameraY += shakeOffset;
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY >= layerPixelHeight[0] - 282) {
                cameraY = layerPixelHeight[0] - 282 - 1;
            }
        }
        // Publishes the view for culling and drawing, then clears this frame's overrides.
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 282);
        viewCenterX = cameraX + 120;
        viewCenterY = cameraY + 141;
        cameraPriorityX = 0;
        cameraPriorityY = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
    }

    /**
     * Writes every active object's live state back into objectData and passes its flags, masked to
     * 0x300000ff, to setParam(2, ...). It then snapshots the records, the tile log position and
     * the counters. hasFlags applies the same mask to the flags of inactive objects.
     */
    static void saveCheckpoint() {
        for (int slot = activeHead; slot >= 0; slot = nextLink[slot]) {
            objects[slot].writeBack(2);
            objects[slot].setParam(2, objects[slot].flags & 0x300000ff);
        }
        System.arraycopy(objectData, 0, checkpointData, 0, objectData.length);
        tileChangeCheckpoint = tileChangeCount;
        checkpointItems = GameObject.items;
        checkpointBonus = GameObject.bonusCount;
        checkpointKills = GameObject.killCount;
    }

    /**
     * Rolls the level back to its loaded state: a fresh pool, the initial records, and, with the
     * checkpoint at 0, an undo of every tile change in the level. With no lives left, lives are
     * refilled for the difficulty and items are cleared; otherwise items and lives return to the
     * values saved when loading finished. saveCheckpoint then makes the checkpoint equal to the
     * level start, and since the pool was just emptied it only copies the records.
     */
    private static void resetLevel() {
        resetObjects();
        System.arraycopy(initialData, 0, objectData, 0, objectData.length);
        tileChangeCheckpoint = 0;
        undoTileChanges();
        if (GameObject.lives <= 0) {
            GameObject.lives = LIVES_PER_DIFFICULTY[difficulty];
            GameObject.items = 0;
        } else {
            GameObject.items = savedItems;
            GameObject.lives = savedLives;
        }
        GameObject.bonusCount = 0;
        GameObject.killCount = 0;
        saveCheckpoint();
        levelStartTime = System.currentTimeMillis();
    }

    /**
     * Rebuilds the running level from the checkpoint snapshot. Every level object is marked
     * inactive and its zone bits are recomputed from its stored bounds. Script, message, letterbox
     * and camera state are cleared, and the map and HUD are flagged for a full redraw. The final
     * updateGame runs one frame, so objects in view are activated and the camera and tiles are
     * placed before the first draw.
     */
    private static void restoreCheckpoint() {
        resetObjects();
        System.arraycopy(checkpointData, 0, objectData, 0, objectData.length);
        undoTileChanges();
        GameObject.items = checkpointItems;
        GameObject.bonusCount = checkpointBonus;
        GameObject.killCount = checkpointKills;
        GameObject.reset();
        GameObject.player = null;
        frameCount = 0;
        levelComplete = false;
        message = null;
        messageTimer = 0;
        currentScript = -1;
        scriptFrame = -1;
        scriptOwnerId = -1;
        scriptOwner = null;
        cinematic = false;
        letterboxMode = 0;
        for (int i = 0; i < objectCount; i++) {
            objectSlots[i] = -1;
            getObjectBounds(i, GameObject.tempRect);
            objectZoneMasks[i] = getZoneMask(GameObject.tempRect);
        }
        mapVisible = true;
        mapDirty = true;
        hudDirty = 0x1111;
        viewOffsetY = 38;
        shaking = false;
        shakeCount = 0;
        shakeOffset = 4;
        clearHint();
        GameObject.initLevel();
        resetCamera();
        updateGame();
        System.gc();
    }

    private static void updateGame() {
        // Whether a script is running is fixed before objects update, so a script that starts or
        // ends later in this frame takes effect in the next one. During a cinematic script, player
        // input is dropped.
        boolean scripted = scriptFrame >= 0 && currentScript >= 0;
        if (scripted && cinematic) {
            resetKeys();
        }
        // iterNext is read before the update because releasing an object rewires its nextLink into
        // the free list.
        for (int slot = activeHead; slot >= 0; slot = iterNext) {
            iterNext = nextLink[slot];
            GameObject obj = objects[slot];
            obj.updateAnimation();
            if (scripted && obj.scriptIndex >= 0) {
                obj.runScript();
            } else {
                obj.update();
            }
        }
        // A newly set script starts on the next pass through here; a running one advances one
        // frame and ends after scriptLengths frames.
        if (currentScript >= 0) {
            if (scriptFrame < 0) {
                startScript();
            } else {
                scriptTime += 3;
                scriptFrame++;
                if (scriptFrame >= scriptLengths[currentScript]) {
                    endScript();
                }
            }
        }
        // Culling uses viewRect from the last updateCamera, which is the previous frame's view.
        // Flag bit 4 keeps an object always active and bit 2 blocks automatic activation;
        // otherwise an object is activated when its zone bits and stored bounds meet the view.
        long visibleZones = getZoneMask(viewRect);
        for (int i = 0; i < objectCount; i++) {
            int offset = objectOffsets[i] + 2;
            int flags = objectData[offset] << 8 | objectData[offset + 1] & 0xff;
            short slot = objectSlots[i];
            if (slot < 0) {
                if ((flags & 4) != 0 || (flags & 2) == 0 && (objectZoneMasks[i] & visibleZones) != 0L
                        && intersects(viewRect, getObjectBounds(i, GameObject.tempRect))) {
                    activateObject(i, false);
                }
            } else {
                GameObject obj;
                // Active objects without bit 4 are released when they leave the view, judged by
                // their live bounds; canRelease can still keep them.
                if ((flags & 4) == 0 && ((objectZoneMasks[i] & visibleZones) == 0L || !intersects(viewRect, objects[slot].bounds))
                        && (obj = releaseObject(slot)) != null) {
                    obj.clear();
                }
            }
        }
        // A cinematic script points the camera at its owner with priority -5, which overrides
        // following the player.
        if (scriptOwner != null && cinematic) {
            setCameraTargetX(scriptOwner.x >> 8, -5);
            setCameraTargetY(scriptOwner.y >> 8, -5);
        }
        updateCamera(true);
        updateTiles(cameraX, cameraY);
        frameCount++;
        // Once started, messageTimer counts up to 30 and then returns to 0; paint flashes
        // texts[44] while its bit 4 is set.
        if (messageTimer > 0 && ++messageTimer > 30) {
            messageTimer = 0;
        }
    }

    /**
     * Moves to the next level, unlocks it and saves progress. After the last level it wraps to 0
     * and unlocks all levels, which state 19 reads as the end of the game. For example, with 12
     * levels, finishing level 11 gives 12, which becomes 0.
     */
    private static void nextLevel() {
        currentLevel++;
        if (currentLevel == levelCount) {
            if (unlockedLevels < levelCount) {
                unlockedLevels = levelCount;
            }
            lastLevel = 0;
            currentLevel = 0;
        } else {
            if (unlockedLevels < currentLevel + 1) {
                unlockedLevels = currentLevel + 1;
            }
            lastLevel = currentLevel;
        }
        saveRecords();
    }

    /**
     * Starts a five-frame shake that updateCamera plays out.
     */
    static void shakeCamera() {
        shaking = true;
        shakeCount = 4;
    }

    private static void drawWorld(Graphics g) {
        // objects are sorted into a draw list by layer
        int first = -1;
        for (int slot = activeHead; slot >= 0; slot = nextLink[slot]) {
            int layer = objects[slot].layer;
            // Only objects with a non-negative layer and flag bit 8 set are drawn. Insertion stops
            // before the first entry of equal or higher layer, so among equal layers the object
            // visited later is drawn first.
            if (layer >= 0 && (objects[slot].flags & 0x3fffffff & 8) == 8) {
                int next = first;
                int prev = -1;
                for (; next >= 0 && objects[next].layer < layer; next = drawLink[next]) {
                    prev = next;
                }
                if (prev < 0) {
                    first = slot;
                } else {
                    drawLink[prev] = (short) slot;
                }
                drawLink[slot] = (short) next;
            }
        }
        // The map is drawn before any object, so every object appears over the tiles.
        drawMap(g, cameraX, cameraY);
        for (; first >= 0; first = drawLink[first]) {
            objects[first].draw(g);
        }
        iterNext = first;
        // The swing object is removed once the level completes or its animation 23 has finished.
        if (swingObject != null && (levelComplete || swingObject.animation == 23 && swingObject.animationDone)) {
            swingObject.remove(false);
            swingObject = null;
        }
    }

    /**
     * Reads the stored bounds of a level record, bytes 10 to 17, as four big-endian shorts into
     * rect, and returns rect.
     */
    static short[] getObjectBounds(int id, short[] rect) {
        int offset = objectOffsets[id] + 10;
        rect[0] = (short) (objectData[offset + 0] << 8 | objectData[offset + 1] & 0xff);
        rect[1] = (short) (objectData[offset + 2] << 8 | objectData[offset + 3] & 0xff);
        rect[2] = (short) (objectData[offset + 4] << 8 | objectData[offset + 5] & 0xff);
        rect[3] = (short) (objectData[offset + 6] << 8 | objectData[offset + 7] & 0xff);
        return rect;
    }

    /**
     * True only when every bit of mask is set. For an inactive object the 16-bit record flags are
     * tested against mask & 0x300000ff; for an active one the live flags are tested with their top
     * two bits ignored. For example, hasFlags(id, 2) is true for an inactive object whose record
     * flags contain bit 2.
     */
    static boolean hasFlags(int id, int mask) {
        int slot = findSlot(id);
        if (slot < 0) {
            int offset = objectOffsets[id] + 2;
            int flags = objectData[offset] << 8 | objectData[offset + 1] & 0xff;
            return (flags & (mask & 0x300000ff)) == (mask & 0x300000ff);
        }
        return (objects[slot].flags & 0x3fffffff & mask) == (mask & 0x3fffffff);
    }

    // One bit per 512x512 pixel zone covered by the rectangle.
    static long getZoneMask(short[] rect) {
        // Zones are 512-pixel squares numbered row * stride + column inside one long, so a map can
        // have at most 64 zones. For example, a 1536x1024 map has stride 3, and the rect 400, 100,
        // 900, 400 covers columns 0 and 1 of row 0, giving a mask of 3.
        long mask = 0L;
        int maxZoneX = layerPixelWidth[0] - 1 >> 9;
        int maxZoneY = layerPixelHeight[0] - 1 >> 9;
        int right = rect[2] >> 9;
        if (right > maxZoneX) {
            right = maxZoneX;
        }
        int bottom = rect[3] >> 9;
        if (bottom > maxZoneY) {
            bottom = maxZoneY;
        }
        int top = rect[1] >> 9;
        if (top < 0) {
            top = 0;
        }
        int left = rect[0] >> 9;
        if (left < 0) {
            left = 0;
        }
        int stride = maxZoneX + 1;
        // Level flag 0x40 folds every rect onto row 0, so in such levels only columns tell zones
        // apart.
        if ((levelFlagBits & 0x40) != 0) {
            bottom = 0;
            top = 0;
        }
        long rowBit = 1L << top * stride;
        for (; top <= bottom; top++) {
            for (int zone = left; zone <= right; zone++) {
                mask |= rowBit << zone;
            }
            rowBit <<= stride;
        }
        return mask;
    }

    public GameScreen() {
        // Full screen is used only when the vendor property contains a fixed string.
        String vendor = GloftOPSS.midlet.getAppProperty("MIDlet-Vendor");
        fullScreen = vendor != null && vendor.indexOf("ExampleVendor") >= 0;
        setFullScreenMode(fullScreen);
    }

    final void startGame() {
        // The pool and the ring buffer have to exist before the first paint. run is started once
        // in its own thread and then keeps itself going through callSerially.
        createObjects();
        createBuffer();
        loadProgress = 0;
        state = 1;
        new Thread(this).start();
    }

    private static void requestExit() {
        // The first call only sets exitRequested. run sees the flag on its next pass and calls
        // again, which ends the MIDlet. The promo screen sets the flag directly after
        // platformRequest.
        if (!exitRequested) {
            exitRequested = true;
            return;
        }
        GloftOPSS.midlet.notifyDestroyed();
    }

    public final void run() {
        currentTime = System.currentTimeMillis();
        if (!exitRequested) {
            // Repaints once 80 ms have passed, or when the clock went backwards. In state 9 the
            // time stamp is set 75 ms in the past, so loading steps come about every 5 ms.
            if (currentTime >= lastRepaintTime + 80L || currentTime < lastRepaintTime) {
                if (state == 9) {
                    lastRepaintTime = System.currentTimeMillis() + 5L - 80L;
                } else {
                    lastRepaintTime = System.currentTimeMillis();
                }
                repaint();
            }
            // callSerially queues run again on the event thread after pending repaints are
            // serviced, which forms the main loop without a sleep.
            Thread.yield();
            Display.getDisplay(GloftOPSS.midlet).callSerially(this);
            return;
        }
        requestExit();
    }

    private static void storeRecords(boolean save) {
        // Loading sets the defaults first, so a missing record or any storage error leaves them in
        // place; errors are ignored when saving and when loading.
        RecordStore store = null;
        if (!save) {
            difficulty = 0;
            promoSeen = false;
            unlockedLevels = 1;
            lastLevel = 0;
        }
        try {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Record layout: lives, difficulty, unlocked levels, last level and the promo-seen
                // flag, one byte each, kept in the store's first record.
                byte[] record = new byte[5];
                record[0] = (byte) GameObject.lives;
                record[1] = (byte) difficulty;
                record[2] = (byte) unlockedLevels;
                record[3] = (byte) lastLevel;
                record[4] = (byte) (promoSeen ? 1 : 0);
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, 5);
                } else {
                    store.addRecord(record, 0, 5);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                GameObject.lives = record[0];
                difficulty = record[1];
                unlockedLevels = record[2];
                lastLevel = record[3];
                promoSeen = record[4] == 1;
            }
            enumeration.destroy();
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    private static void saveRecords() {
        storeRecords(true);
    }

    private static void loadRecords() {
        storeRecords(false);
    }

    private static void setInput(DataInputStream stream) throws Exception {
        // Closes any open stream before replacing it; setInput(null) only closes. The offsets are
        // dropped because they belong to the old stream.
        if (input != null) {
            resourceOffsets = null;
            input.close();
        }
        input = stream;
    }

    /**
     * Reads a packed resource header: a short count, then count ints giving each resource's end
     * offset relative to the data that follows, so resource i spans resourceOffsets[i] to
     * resourceOffsets[i + 1]. It also resets the position counters used by the stepwise loaders.
     */
    private static void readHeader() throws Exception {
        resourceOffset = 0;
        resourceIndex = 0;
        resourceCount = readShort();
        resourceOffsets = new int[resourceCount + 1];
        resourceOffsets[0] = 0;
        for (int i = 1; i < resourceCount + 1; i++) {
            resourceOffsets[i] = readInt();
        }
    }

    /**
     * A stream may skip fewer bytes than asked; readByte throws at the end instead of looping.
     */
    private static void skip(long count) throws Exception {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                input.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Thin wrappers over the shared stream; the multi-byte reads are big-endian, as
     * DataInputStream defines.
     */
    static byte readByte() throws Exception {
        return input.readByte();
    }

    static void readBytes(byte[] data) throws Exception {
        input.readFully(data);
    }

    static short readShort() throws Exception {
        return input.readShort();
    }

    /**
     * Masking low keeps its sign bit from spreading over the high byte. For example, high 0x01 and
     * low (byte) 0xF0 give 0x01F0, which is 496.
     */
    static short toShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    static int readInt() throws Exception {
        return input.readInt();
    }

    private static long readLong() throws Exception {
        return input.readLong();
    }

    /**
     * Forgets all held, pressed and queued keys, so a key held across a screen change only counts
     * again after a new press.
     */
    private static void resetKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysDoublePressed = 0;
        lastPressed = 0;
        pressFrames = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    private static boolean queueKeys(int keys) {
        // One slot stays empty to tell full from empty; when five snapshots are already waiting,
        // the new one is dropped.
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = keys;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    private static int dequeueKeys() {
        // With nothing queued, the live state is used, so held keys keep reading as held.
        if (keyQueueTail == keyQueueHead) {
            return keyState;
        }
        int keys = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return keys;
    }

    /**
     * Takes one snapshot per paint, so a quick press and release queued between frames show up on
     * two frames. A double press is the same key set going down again while pressFrames is still
     * under 4. For example: fire goes down (pressFrames 0), up on the next frame, and down again
     * on the frame after with pressFrames 2, which sets keysDoublePressed. lastPressed is then
     * cleared, so a third press starts over.
     */
    private static void updateKeys() {
        int keys = dequeueKeys();
        keysPressed = ~keysHeld & keys;
        keysHeld = keys;
        pressFrames++;
        if (keysPressed != 0) {
            if (lastPressed != 0 && pressFrames < 4 && lastPressed == keysPressed) {
                keysDoublePressed = keysPressed;
                lastPressed = 0;
                return;
            }
            pressFrames = 0;
            keysDoublePressed = 0;
            lastPressed = keysPressed;
            return;
        }
        // A double press lasts one frame.
        if (keysDoublePressed != 0) {
            keysDoublePressed = 0;
        }
    }

    static boolean isKeyDown(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * Clears bits in the live state as if the keys were released, so a key still held stops
     * counting until it is pressed again.
     */
    static void releaseKey(int mask) {
        keyState &= ~mask;
        queueKeys(keyState);
    }

    /**
     * Runs on the event thread. The queued snapshot carries the press to paint even if the key is
     * released before the next frame.
     */
    protected final void keyPressed(int keyCode) {
        int mask = getKeyMask(keyCode);
        keyState |= mask;
        queueKeys(keyState);
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~getKeyMask(keyCode);
        queueKeys(keyState);
    }

    /**
     * Bits: 1 up, 2 down, 4 left, 8 right, 16384 fire, 8192 left soft key, 4096 right soft key.
     * Combined masks used elsewhere: 5 is up or left, 10 is down or right, 24576 is left soft or
     * fire, 20480 is right soft or fire.
     */
    private static int getKeyMask(int keyCode) {
        switch (keyCode) {
            case -7:
            case 6:
                return 4096;
            case -6:
            case 7:
                return 8192;
            case -5:
            case 5:
            case KEY_NUM5:
                return 16384;
            case -4:
            case 4:
            case KEY_NUM6:
                return 8;
            case -3:
            case 3:
            case KEY_NUM4:
                return 4;
            case -2:
            case 2:
            case KEY_NUM8:
                return 2;
            case -1:
            case 1:
            case KEY_NUM2:
                return 1;
            // Number keys 0, 1, 3, 7 and 9 get their own bits; state -1 uses key 9 (512) to go
            // back to play.
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * A rect with equal left and right counts as empty and never intersects, and edges that only
     * touch do not count; for example, x ranges 0..10 and 10..20 do not meet.
     */
    static boolean intersects(short[] first, short[] second) {
        return first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0]
                && first[1] < second[3] && first[3] > second[1];
    }

    /**
     * Grows rect to the bounding box of both rects.
     */
    static void mergeRect(short[] rect, short[] other) {
        rect[0] = rect[0] < other[0] ? rect[0] : other[0];
        rect[1] = rect[1] < other[1] ? rect[1] : other[1];
        rect[2] = rect[2] > other[2] ? rect[2] : other[2];
        rect[3] = rect[3] > other[3] ? rect[3] : other[3];
    }

    static void moveRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Edges are inclusive here, unlike in intersects.
     */
    static boolean containsPoint(short[] rect, int x, int y) {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    // Approximate distance without a square root.
    static int distance(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int min = absX > absY ? absY : absX;
        // Computes max + 3/8 of min with shifts (min - min/2 - min/4 + min/8). For example, 300
        // and 400 give 700 - 150 - 75 + 37 = 512 for a true 500, and 3 and 4 give 6.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    // Angles run from 0 to 255 for a full turn.
    static int cos(int radius, int angle) {
        // Folds the angle into the table's quarter turn 0..64 by symmetry and sets the sign
        // afterwards; angles must lie in 0..255. For example, 200 uses index 56 and stays
        // positive, while 100 uses index 28 and is negated.
        int index = angle;
        if (angle >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        // Table values are scaled by 4096, hence >> 12.
        int value = radius * cosTable[index] >> 12;
        if (angle > 64 && angle < 192) {
            return -value;
        }
        return value;
    }

    static int sin(int radius, int angle) {
        // Uses the same folding as cos, and the result is negated for angles above 128. For
        // example, 160 goes to index 96, then 32, and the result is negative.
        int index = angle;
        if (angle >= 128) {
            index = 256 - index;
        }
        if (index > 64) {
            index = 128 - index;
        }
        int value = radius * sinTable[index] >> 12;
        if (angle <= 128) {
            return value;
        }
        return -value;
    }

    /**
     * Reads every sound from "/sou" into memory; players are created only when a sound is first
     * played. Each entry starts with one byte that is skipped, hence the size minus 1. Any error
     * stops loading and is ignored, leaving the sounds not yet read without data.
     */
    private void loadSounds() throws Exception {
        soundPlayers = new Player[20];
        for (int i = 0; i < 20; i++) {
            soundPlayers[i] = null;
        }
        try {
            rewindSound();
            setInput(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readHeader();
            soundData = new byte[resourceCount][];
            for (int i = 0; i < resourceCount; i++) {
                System.gc();
                int size = resourceOffsets[i + 1] - resourceOffsets[i] - 1;
                soundData[i] = new byte[size];
                readByte();
                readBytes(soundData[i]);
            }
            setInput(null);
            playingSound = -1;
        } catch (Exception e) {}
    }

    /**
     * Media time is in microseconds, so this moves the current player back to its start, ignoring
     * errors.
     */
    private static void rewindSound() {
        if (soundPlayer != null) {
            try {
                soundPlayer.setMediaTime(1L);
            } catch (Exception e) {}
        }
    }

    /**
     * Each call starts a new thread, and the threads play one at a time, so a later call waits
     * while an earlier one realizes and starts its track, then finds it playing. Playback is
     * skipped when sound is off, when the sound has no data, or when the same sound is already
     * STARTED. Calling this every frame therefore keeps a single track running.
     */
    static synchronized void playSound(final int sound) {
        new Runnable() {
            private int soundId;
            Thread thread = null;

            {
                soundId = sound;
                thread = new Thread(this);
                thread.start();
            }

            public final void run() {
                // Only the thread created for this runnable plays; a run call from any other
                // thread does nothing.
                if (Thread.currentThread() == thread) {
                    // The class is shared by every call's runnable, so its lock orders them.
                    synchronized (getClass()) {
                        play();
                    }
                }
            }

            private synchronized void play() {
                if (soundId < 0) {
                    return;
                }
                if (!soundEnabled) {
                    return;
                }
                try {
                    // Nothing happens when the sound has no data or is already playing, which lets
                    // callers request the menu music every frame.
                    if (soundData[soundId] == null || soundPlayer != null && soundPlayer.getState() == Player.STARTED
                            && currentSound == soundId) {
                        return;
                    }
                    // Stops the previous sound before switching players.
                    if (currentSound >= 0) {
                        stopSound();
                    }
                    // Each sound's player is created and realized once, then reused.
                    if (soundPlayers[soundId] == null) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundId]);
                        soundPlayers[soundId] = Manager.createPlayer(stream, "audio/midi");
                        soundPlayers[soundId].realize();
                    }
                    System.out.println("soundID=");
                    System.out.println(soundId);
                    soundPlayer = soundPlayers[soundId];
                    // Volume is set to 50 on VolumeControl's 0 to 100 scale when the player offers
                    // that control.
                    volumeControl = (VolumeControl) soundPlayer.getControl("VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(50);
                    }
                    soundPlayer.prefetch();
                    soundPlayer.start();
                    playingSound = soundId;
                    currentSound = soundId;
                } catch (Exception e) {}
            }
        };
    }

    static synchronized void stopSound() {
        try {
            if (soundPlayer == null) {
                return;
            }
            // Sound 11 is rewound before it stops, so it restarts from the top instead of resuming
            // where it stopped. Errors are ignored.
            if (playingSound == 11) {
                try {
                    soundPlayer.setMediaTime(1L);
                } catch (Exception e) {}
            }
            soundPlayer.stop();
        } catch (Exception e) {}
    }

    /**
     * With create, spawns or reuses the swing object at layer 99 so it draws over lower layers.
     * Otherwise switches it to animation 23, which drawWorld uses to remove it, and returns either
     * the stored angle or its mirror across the vertical, (384 - angle) & 255; for example, 64
     * stays 64 and 24 gives 104.
     */
    public static int setSwing(boolean create, boolean keepAngle, int angle) {
        if (create) {
            if (swingObject == null) {
                swingObject = GameObject.create(24, 36, 0, 0, true);
            } else {
                swingObject.setAnimation(36);
            }
            swingAngle = angle;
            swingObject.layer = 99;
            return 0;
        }
        if (swingObject == null) {
            return 0;
        }
        swingObject.setAnimation(23);
        if (keepAngle) {
            return swingAngle;
        }
        return (384 - swingAngle) & 255;
    }

    /**
     * Moves the angle back and forth by 5 per call between minAngle and maxAngle. It places the
     * swing object on a circle of radius 23040 around (x, y), which is 90 pixels after the >> 8
     * position scaling; mirrored puts it on the other side horizontally.
     */
    public static void updateSwing(int x, int y, boolean mirrored, int minAngle, int maxAngle) {
        if (swingAngle <= minAngle) {
            swingStep = 5;
        } else if (swingAngle >= maxAngle) {
            swingStep = -5;
        }
        swingAngle += swingStep;
        if (mirrored) {
            swingObject.x = x + cos(23040, swingAngle);
        } else {
            swingObject.x = x - cos(23040, swingAngle);
        }
        swingObject.y = y + sin(23040, swingAngle);
    }

    /**
     * Draws a white 240x45 box with a grey border and corner pixels at the top of the current
     * translation, and centres the text in it: up to three lines of 40 characters, 12 pixels
     * apart. Baselines start at 24, or at 16 when there are three lines, giving 16, 28 and 40.
     */
    private static void drawMessageBox(String text) {
        graphics.setClip(0, 0, 240, 45);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 45);
        graphics.setColor(0x464646);
        graphics.drawRect(0, 0, 239, 44);
        graphics.drawLine(1, 1, 1, 1);
        graphics.drawLine(238, 1, 238, 1);
        graphics.drawLine(1, 43, 1, 43);
        graphics.drawLine(238, 43, 238, 43);
        int lineCount = countLines(text, 0, 40, false);
        int y = 24;
        if (lineCount > 2) {
            y -= 8;
        }
        drawText(text, 0, 120, y, 1, 3, 40, false, 1, 1, 12);
    }

    private static void drawPromoBackground(Graphics g) {
        int red = promoPage == 5 ? 1792 : 0;
        int blue = promoPage != 4 ? 1792 : 0;
        int redStep = (39168 - red) / 160;
        int blueStep = (64768 - blue) / 160;
        int line = 0;
        g.setClip(0, 0, 240, 320);
        while (line++ < 160) {
            g.setColor(red >> 8, 0, blue >> 8);
            g.fillRect(0, line, 240, 1);
            g.fillRect(0, 320 - line, 240, 1);
            if (promoPage != 5) {
                blue += blueStep;
                continue;
            }
            red += redStep;
        }
    }

    /**
     * Uses the default line spacing of 18.
     */
    private static void drawText(String text, int start, int x, int y, int anchor, int maxLines, int lineLength, boolean splitOnBar, int style, int palette) {
        drawText(text, start, x, y, anchor, maxLines, lineLength, splitOnBar, style, palette, 18);
    }

    /**
     * Breaks text into at most maxLines lines and draws those whose baseline lies in 1..320.
     * Without splitOnBar a line takes up to lineLength characters, cut back to the last space,
     * which stays on the line; with it, lines end at '|', which is skipped. For example, "HELLO
     * BIG WORLD" at 10 gives "HELLO BIG " and "WORLD". With collectLines set nothing is drawn, and
     * each line goes to index lines.length - maxLines. Returns false when a line falls below the
     * screen; otherwise returns whether the last y is above it.
     */
    private static boolean drawText(String text, int start, int x, int y, int anchor, int maxLines, int lineLength, boolean splitOnBar, int style, int palette, int lineHeight) {
        fontStyle = style;
        graphics.setClip(0, 0, 240, 320);
        font.setPalette(palette);
        int end = start;
        int length = text.length();
        for (; maxLines > 0; maxLines--) {
            if (splitOnBar) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else if ((end += lineLength) < length) {
                for (; end > start && text.charAt(end) != ' '; end--) {}
                if (end > start) {
                    end++;
                }
            } else {
                end = length;
            }
            if (collectLines) {
                lines[lines.length - maxLines] = text.substring(start, end);
            } else {
                if (y > 320) {
                    return false;
                }
                if (y > 0) {
                    drawString(text, start, end, x, y, anchor);
                }
            }
            if (end == length) {
                return y < 0;
            }
            y += lineHeight;
            if (splitOnBar) {
                end++;
            }
            start = end;
        }
        return y < 0;
    }

    /**
     * Counts lines with the same breaking rules as drawText, so callers can centre a block before
     * drawing it.
     */
    private static int countLines(String text, int start, int lineLength, boolean splitOnBar) {
        int end = start;
        int length = text.length();
        int count = 0;
        while (true) {
            if (splitOnBar) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else if ((end += lineLength) < length) {
                for (; end > start && text.charAt(end) != ' '; end--) {}
                if (end > start) {
                    end++;
                }
            } else {
                end = length;
            }
            count++;
            if (end == length) {
                return count;
            }
            if (splitOnBar) {
                end++;
            }
            start = end;
        }
    }

    /**
     * Works in two passes: the first maps each character to a font frame and sums the widths for
     * centring or right alignment, and the second draws. The font holds a full copy of CHARSET per
     * style, so frame = glyph + fontStyle * CHARSET_LENGTH. Unknown characters become glyph 0, the
     * space, which moves the pen but is not drawn. Style 1 lowercases the text first, and styles
     * above 0 add one pixel after each character.
     */
    private static void drawString(String text, int start, int end, int x, int y, int anchor) {
        int drawX = x;
        int width = 0;
        if (fontStyle == 1) {
            text = text.toLowerCase();
        }
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            int glyph;
            if (ch >= 'a' && ch <= 'z') {
                glyph = ch - 'a' + LOWER_OFFSET;
            } else if (ch >= 'A' && ch <= 'Z') {
                glyph = ch - 'A' + UPPER_OFFSET;
            } else if (ch >= '0' && ch <= '9') {
                glyph = ch - '0' + DIGIT_OFFSET;
            } else {
                glyph = CHARSET.indexOf(ch);
            }
            if (glyph < 0) {
                glyph = 0;
            }
            glyphBuffer[i - start] = (short) (glyph + fontStyle * CHARSET_LENGTH);
            // Anchor 4 means left aligned, which needs no width. frameSizes holds two entries per
            // frame, and the first is the width used to move the pen.
            if (glyph >= 0 && anchor != 4) {
                width += font.frameSizes[(glyph + fontStyle * CHARSET_LENGTH) * 2];
                if (fontStyle > 0) {
                    width++;
                }
            }
        }
        // Anchor 8 right-aligns at x and anchor 1 centres. For example, two glyphs of width 6 in
        // style 1 give a width of 14, so a string centred at 120 starts at 113.
        if (anchor == 8) {
            drawX = x - width;
        } else if (anchor == 1) {
            drawX = x - width / 2;
        }
        for (int i = start; i < end; i++) {
            short glyph = glyphBuffer[i - start];
            if (glyph % CHARSET_LENGTH != 0) {
                font.drawFrame(graphics, glyph, drawX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (glyph >= 0) {
                drawX += font.frameSizes[glyph << 1];
                if (fontStyle > 0) {
                    drawX++;
                }
            }
        }
    }

    /**
     * Centres each item, with rows 21 pixels apart from a start based on 18 pixels per item. For
     * example, three items give y 154, 175 and 196. The selected item is wrapped in ~ and $, and
     * the sound menu appends its on or off text.
     */
    private static void drawMenu(int[] items) {
        int count = items.length;
        for (int i = 0; i < count; i++) {
            int y = (320 - count * 18) / 2 + (i + 1) * 21;
            String label = texts[items[i]];
            if (items == SOUND_MENU) {
                label = label + " : " + texts[soundEnabled ? 21 : 23];
            }
            if (menuSelection == i) {
                drawText("~ " + label + " $", 0, 120, y, 1, 1, 23, false, 0, 0);
            } else {
                drawText(label, 0, 120, y, 1, 1, 23, false, 0, 0);
            }
        }
    }

    /**
     * Draws the left label left-aligned and the right label right-aligned on the bottom edge; the
     * right label is the first argument. Menu screens use a 14-pixel margin, others 3.
     */
    private static void drawSoftKeys(String right, String left) {
        int margin = 3;
        if (state == 7 || state == 8 || state == 21 || state == 19 || state == 3 && returnState == 7) {
            margin = 14;
        }
        drawText(left, 0, margin, 320, 4, 1, 36, false, 1, 0);
        drawText(right, 0, 240 - margin, 320, 8, 1, 36, false, 1, 0);
    }

    /**
     * Shows only the selected item, between $ and ~, just above the bottom edge; for item 7 the
     * label is the current sound label.
     */
    private static void drawPauseMenu(int[] items) {
        drawLetterbox();
        blinkPhase = 2 - blinkPhase;
        String label = texts[items[menuSelection]];
        if (items[menuSelection] == 7) {
            label = soundLabel;
        }
        drawText("$ " + label + " ~", 0, 120, 308, 1, 1, 23, false, 0, 0);
    }

    /**
     * Up or left (5) moves back and down or right (10) moves forward, wrapping at both ends;
     * returns true when the selection moved.
     */
    private static boolean navigateMenu(int count) {
        if (isKeyPressed(5)) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = count - 1;
            }
            return true;
        }
        if (isKeyPressed(10)) {
            menuSelection++;
            if (menuSelection >= count) {
                menuSelection = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Acts on item ids, not positions, and only when fire or the left soft key (24576) went down
     * this frame. Leaving the main menu stores the selection so setState(7) can restore it. Click
     * sound 0 plays after every action except turning sound on in the main menu, where the music
     * starts instead.
     */
    private void selectMenuItem(int item) {
        boolean musicStarted = false;
        if (isKeyPressed(24576)) {
            if (state == 7) {
                mainMenuSelection = menuSelection;
            }
            switch (item) {
                // New game always starts from level 0 through the difficulty screen, which goes
                // back to the main menu on back.
                case 0:
                    currentLevel = 0;
                    menuSelection = difficulty;
                    setState(21);
                    returnState = 7;
                    break;
                // Level select starts on the last level played.
                case 1:
                    menuSelection = lastLevel;
                    setState(8);
                    break;
                // Opens the promo pages and stores that they were seen.
                case 3:
                    setState(31);
                    promoSeen = true;
                    saveRecords();
                    break;
                case 4:
                    setState(6);
                    break;
                case 5:
                    setState(22);
                    break;
                case 6:
                    System.gc();
                    setState(3);
                    break;
                // Toggles sound and rebuilds the label; turning sound off stops the current sound.
                case 7:
                    soundEnabled = !soundEnabled;
                    rewindSound();
                    soundLabel = texts[7] + ": " + texts[soundEnabled ? 21 : 23];
                    if (!soundEnabled) {
                        stopSound();
                        break;
                    }
                    if (state == 7) {
                        playSound(11);
                        musicStarted = true;
                    }
                    break;
                // Resuming from pause asks for a full HUD redraw.
                case 8:
                    hudDirty = 0x1111;
                    setState(10);
                    break;
                case 9:
                    setState(28);
                    break;
                // Restart first asks for confirmation in state 12.
                case 10:
                    confirmRestart = true;
                    menuSelection = 0;
                    setState(12);
                    break;
                default:
                    break;
            }
            if (!musicStarted) {
                playSound(0);
            }
        }
    }

    /**
     * Draws one animation frame in screen coordinates with a full-screen clip. It zeroes cameraX
     * and cameraY, overwriting the level camera until the next updateCamera.
     */
    private static void drawAnimFrame(Animation anim, int frame, int x, int y, boolean flip) {
        Animation.clipEnabled = true;
        Animation.clipLeft = 0;
        Animation.clipTop = 0;
        Animation.clipRight = 240;
        Animation.clipBottom = 320;
        cameraY = 0;
        cameraX = 0;
        anim.drawFrame(0, frame, x, y, flip);
    }

    /**
     * Loads whichever splash and firework animations and sheets are not loaded yet into the extra
     * slots past globalAnimCount, and builds their images through cache 1. During play (state 10)
     * the firework slot comes from constant 45 of table 1 instead of globalAnimCount + 1.
     */
    private static void loadSplash() throws Exception {
        SpriteSheet.initCache(1, true);
        if (globalAnimCount > splashIndex) {
            splashIndex = globalAnimCount;
        }
        if (animations[splashIndex] == null) {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/splash.anim")));
            animations[splashIndex] = new Animation();
            animations[splashIndex].load();
            animations[splashIndex].spriteIndex = splashIndex;
            setInput(null);
            System.gc();
        }
        if (sprites[splashIndex] == null) {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
            sprites[splashIndex] = new SpriteSheet();
            sprites[splashIndex].load();
            setInput(null);
            System.gc();
        }
        sprites[splashIndex].addToCache(1);
        if (state == 10) {
            fireworkIndex = getConstant(45, 1);
        } else {
            fireworkIndex = globalAnimCount + 1;
        }
        if (animations[fireworkIndex] == null) {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/firework.anim")));
            animations[fireworkIndex] = new Animation();
            animations[fireworkIndex].load();
            animations[fireworkIndex].spriteIndex = fireworkIndex;
            setInput(null);
            System.gc();
            // Sets up the object in slot 38 to play the firework animation.
            objects[38].animIndex = fireworkIndex;
            objects[38].anim = animations[fireworkIndex];
            objects[38].setAnimation(0);
        }
        if (sprites[fireworkIndex] == null) {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/firework.gli")));
            sprites[fireworkIndex] = new SpriteSheet();
            sprites[fireworkIndex].load();
            setInput(null);
            System.gc();
        }
        sprites[fireworkIndex].addToCache(1);
        SpriteSheet.finishCache(1, -1);
        System.gc();
        sprites[splashIndex].createImages(true, 0);
        System.gc();
        sprites[fireworkIndex].createImages(true, 0);
    }

    /**
     * Frees the current level first, then loads the loading bar into slot globalAnimCount + 2,
     * which unloadLevel does not clear, and builds its images through cache 3.
     */
    private static void loadLoadingBar() throws Exception {
        unloadLevel();
        SpriteSheet.initCache(3, true);
        if (loadingBarIndex < 0) {
            loadingBarIndex = globalAnimCount + 2;
        }
        if (animations[loadingBarIndex] == null) {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.anim")));
            animations[loadingBarIndex] = new Animation();
            animations[loadingBarIndex].load();
            animations[loadingBarIndex].spriteIndex = loadingBarIndex;
            setInput(null);
        }
        if (sprites[loadingBarIndex] == null) {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.gli")));
            sprites[loadingBarIndex] = new SpriteSheet();
            sprites[loadingBarIndex].load();
            setInput(null);
        }
        sprites[loadingBarIndex].addToCache(3);
        SpriteSheet.finishCache(3, -1);
        sprites[loadingBarIndex].createImages(true, 0);
    }

    /**
     * Draws the prepared background from the ring buffer, then up to 21 segments 8 pixels apart,
     * ending at a cap. For example, 50 percent gives 10 segments and endX 120, with segments from
     * 112 down to 40, while 100 percent gives 21 and endX 208. The bar therefore always starts
     * near x 40 and grows to the right.
     */
    private static void drawLoadingBar(int percent) throws Exception {
        if (loadingBarIndex < 0) {
            loadingBarIndex = globalAnimCount + 2;
        }
        if (animations[loadingBarIndex] == null || sprites[loadingBarIndex] == null) {
            loadLoadingBar();
        }
        graphics.drawImage(buffer, 0, 0, 0);
        int segments = percent * 21 / 100;
        int endX = 120 + (segments - 10) * 8;
        int x = endX;
        while (--segments >= 0) {
            x -= 8;
            drawAnimFrame(animations[loadingBarIndex], 0, x, 283, false);
        }
        drawAnimFrame(animations[loadingBarIndex], 1, endX, 283, false);
    }

    /**
     * Draws the given frame of splash animation anim at the screen centre, wrapping with modulo,
     * and returns true once frame reaches the last frame. Bits 6 to 15 of a frame entry hold the
     * frame id. For example, with 8 frames, frame 9 draws index 1 and returns true.
     */
    private static boolean drawSplash(int anim, int frame) throws Exception {
        if (globalAnimCount > splashIndex) {
            splashIndex = globalAnimCount;
        }
        if (animations[splashIndex] == null || sprites[splashIndex] == null) {
            loadSplash();
        }
        byte frames = animations[splashIndex].frameCounts[anim];
        boolean finished = frame >= frames - 1;
        int index = frame % frames;
        int frameId = animations[splashIndex].frames[anim][index] >> 6 & 0x3ff;
        drawAnimFrame(animations[splashIndex], frameId, 120, 160, false);
        return finished;
    }

    /**
     * Uses the level's firework animation, named by constant 45 of table 1, when it is loaded, and
     * otherwise falls back to the global one, loading it if needed.
     */
    private static void drawFireworks() throws Exception {
        fireworkIndex = getConstant(45, 1);
        if (animations[fireworkIndex] == null || sprites[animations[fireworkIndex].spriteIndex] == null) {
            fireworkIndex = globalAnimCount + 1;
            if (animations[fireworkIndex] == null || sprites[fireworkIndex] == null) {
                loadSplash();
            }
        }
        updateFireworks(graphics);
    }

    /**
     * Creates five fireworks on first use. Once more than four frames have passed since the last
     * launch, it launches one finished firework at a random point; it then updates and draws all
     * five. The animation in slot 38 switches to a random one of 12 when it finishes.
     */
    private static void updateFireworks(Graphics g) {
        if (fireworks == null) {
            fireworks = new Firework[5];
            for (int i = 0; i < 5; i++) {
                fireworks[i] = new Firework(i % 4);
            }
            objects[38].animIndex = fireworkIndex;
            objects[38].anim = animations[fireworkIndex];
            objects[38].setAnimation(0);
        }
        int x = (Firework.random(1800) >> 2) + 150 + 1;
        int y = (Firework.random(32) >> 1) + 16 + 1;
        fireworkTimer++;
        for (int i = 0; i < 5; i++) {
            if (fireworks[i].finished && fireworkTimer > 4) {
                fireworks[i].launch(x, y, Firework.random(3) == 0);
                fireworkTimer = 0;
            }
            fireworks[i].update();
        }
        Animation.clipEnabled = true;
        Animation.clipLeft = 0;
        Animation.clipTop = 0;
        Animation.clipRight = 240;
        Animation.clipBottom = 320;
        objects[38].updateAnimation();
        if (objects[38].animationDone) {
            objects[38].setAnimation(Firework.random(12));
        }
        cameraY = 0;
        cameraX = 0;
        for (int i = 0; i < 5; i++) {
            fireworks[i].draw(g);
        }
    }

    static void setHint(int id) {
        hintText = id;
    }

    /**
     * Also asks for a full HUD redraw, since the hint marker is part of the HUD.
     */
    static void clearHint() {
        hintText = -1;
        hudDirty = 0x1111;
    }

    private static void refreshHud() {
        hudDirty = 0x1111;
    }

    /**
     * Adds region bits; drawHud clears them all after drawing.
     */
    static void markHudDirty(int flags) {
        hudDirty |= flags;
    }

    /**
     * A value of exactly 0x1111 redraws the full HUD; otherwise each set bit redraws one region by
     * clipping to it and redrawing the shared background frame 2 and that region's content. Lives
     * show as frame 5 + lives, or frame 17 on difficulty 0; health shows one frame per point, 18
     * pixels apart; items show as two digit frames, so 37 gives frames 8 and 12. The action icon
     * and the hint marker are drawn on every call.
     */
    private static void drawHud() {
        Animation hud = animations[getConstant(8, 1)];
        if (hudDirty == 0x1111) {
            hud.drawFrame(0, 2, 142, 0, false);
            hud.drawFrame(0, GameObject.player.action != 0 && GameObject.player.action != 49 ? 1 : 0, 0, 0, false);
            if (difficulty == 0) {
                hud.drawFrame(0, 17, 65, 1, false);
            } else {
                hud.drawFrame(0, 5 + GameObject.lives, 65, 1, false);
            }
            for (int i = 0; i < GameObject.player.health; i++) {
                hud.drawFrame(0, 3, 99 + i * 18, 6, false);
            }
            hud.drawFrame(0, 5 + GameObject.items / 10, 175, 4, false);
            hud.drawFrame(0, 5 + GameObject.items % 10, 193, 4, false);
            hudDirty = 0;
            return;
        }
        if ((hudDirty & 1) != 0 && GameObject.player != null) {
            Animation.clipEnabled = true;
            Animation.clipLeft = 0;
            Animation.clipTop = 0;
            Animation.clipRight = 38;
            Animation.clipBottom = 28;
            hud.drawFrame(0, 2, 142, 0, false);
        }
        if ((hudDirty & 0x10) != 0) {
            Animation.clipEnabled = true;
            Animation.clipLeft = 65;
            Animation.clipTop = 1;
            Animation.clipRight = 97;
            Animation.clipBottom = 28;
            hud.drawFrame(0, 2, 142, 0, false);
            if (difficulty == 0) {
                hud.drawFrame(0, 17, 65, 1, false);
            } else {
                hud.drawFrame(0, 5 + GameObject.lives, 65, 1, false);
            }
        }
        if ((hudDirty & 0x100) != 0) {
            Animation.clipEnabled = true;
            Animation.clipLeft = 99;
            Animation.clipTop = 6;
            Animation.clipRight = 155;
            Animation.clipBottom = 24;
            hud.drawFrame(0, 2, 142, 0, false);
            for (int i = 0; i < GameObject.player.health; i++) {
                hud.drawFrame(0, 3, 99 + i * 18, 6, false);
            }
        }
        if ((hudDirty & 0x1000) != 0) {
            Animation.clipEnabled = true;
            Animation.clipLeft = 175;
            Animation.clipTop = 4;
            Animation.clipRight = 212;
            Animation.clipBottom = 24;
            hud.drawFrame(0, 2, 142, 0, false);
            hud.drawFrame(0, 5 + GameObject.items / 10, 175, 4, false);
            hud.drawFrame(0, 5 + GameObject.items % 10, 193, 4, false);
        }
        hud.drawFrame(0, GameObject.player.action != 0 && GameObject.player.action != 49 ? 1 : 0, 0, 0, false);
        if (hintText != -1) {
            hud.drawFrame(0, 15, GameObject.player.action == 0 ? 48 : 28, 32, false);
        }
        hudDirty = 0;
    }

    /**
     * Remembers whether a sound was STARTED so showNotify can resume it.
     */
    protected final void hideNotify() {
        pauseTime = System.currentTimeMillis();
        if (soundPlayer != null && soundPlayer.getState() == Player.STARTED) {
            wasPlaying = true;
        } else {
            wasPlaying = false;
        }
        stopSound();
        SpriteSheet.initCache(2, false);
        SpriteSheet.initCache(0, false);
        System.gc();
    }

    /**
     * Moves levelStartTime forward by the time hidden, so the level timer leaves it out. It turns
     * play into pause and resumes either the menu music or the sound that was playing. Keys are
     * cleared so nothing held before hiding stays down.
     */
    protected final void showNotify() {
        hudDirty = 0x1111;
        levelStartTime += System.currentTimeMillis() - pauseTime;
        if (state == 10) {
            setState(11);
        } else if (state == 11) {
            menuSelection = 0;
        }
        if (soundEnabled) {
            if (state == 7) {
                playSound(11);
            } else if (wasPlaying) {
                playSound(currentSound);
            }
        }
        resetKeys();
        System.gc();
    }

    /**
     * Side effects depend on both the old and the new state, and all checks run before state
     * changes. Moving from 24 to 11 is refused, as is pausing once the level is complete. Time
     * spent in pause state 11 is added to levelStartTime.
     */
    static void setState(int newState) {
        // Leaving the main menu stops its music.
        if (state == 7) {
            stopSound();
        }
        if (newState == 7) {
            menuSelection = mainMenuSelection;
        }
        // Entering the promo screen loads all of its images from the "/ad" resource by fixed entry
        // numbers; errors are ignored and leave them unset.
        if (newState == 31) {
            try {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/ad")));
                readHeader();
                promoData = new byte[resourceCount][];
                for (int i = 0; i < resourceCount; i++) {
                    promoData[i] = new byte[resourceOffsets[i + 1] - resourceOffsets[i] - 1];
                    readByte();
                    readBytes(promoData[i]);
                }
                setInput(null);
                promoImages = new Image[3];
                promoImages[0] = Image.createImage(promoData[0], 0, promoData[0].length);
                promoImages[1] = Image.createImage(promoData[1], 0, promoData[1].length);
                promoImages[2] = Image.createImage(promoData[2], 0, promoData[2].length);
                arrowLeft = Image.createImage(promoData[6], 0, promoData[6].length);
                arrowRight = Image.createImage(promoData[7], 0, promoData[7].length);
                arrowLeftPressed = Image.createImage(promoData[8], 0, promoData[8].length);
                arrowRightPressed = Image.createImage(promoData[9], 0, promoData[9].length);
                operatorImage = Image.createImage(promoData[4], 0, promoData[4].length);
                logoImage = Image.createImage("/logo.png");
                actionImage = Image.createImage(promoData[10], 0, promoData[10].length);
                whatsHotIcons = new Image[4];
                bestSellerIcons = new Image[4];
                for (int i = 0; i < 4; i++) {
                    whatsHotIcons[i] = Image.createImage(promoData[11 + i], 0, promoData[11 + i].length);
                }
                for (int i = 0; i < 3; i++) {
                    bestSellerIcons[i] = Image.createImage(promoData[15 + i], 0, promoData[15 + i].length);
                }
                bestSellerIcons[3] = Image.createImage(promoData[14], 0, promoData[14].length);
                promoPage = 0;
            } catch (Exception e) {}
        }
        // Leaving the promo screen drops its data and main images.
        if (state == 31) {
            for (int i = 0; i < 9; i++) {
                promoData[i] = null;
            }
            promoData = null;
            promoImages = null;
            arrowLeft = null;
            arrowRight = null;
        }
        // From state 24 a move to pause is refused; any other change clears sprite cache 0.
        if (state == 24) {
            if (newState == 11) {
                return;
            }
            SpriteSheet.initCache(0, false);
        }
        // Leaving pause moves levelStartTime forward by the paused time.
        if (state == 11) {
            levelStartTime += System.currentTimeMillis() - pauseTime;
        }
        if (newState == 11) {
            if (levelComplete) {
                return;
            }
            pauseTime = System.currentTimeMillis();
        }
        // Entering the load screen records the level as lastLevel, the default for level select.
        if (newState == 9) {
            lastLevel = currentLevel;
        }
        state = newState;
        stateFrame = 0;
        System.gc();
    }

    /**
     * Steps back through the seven pages, wrapping around and skipping disabled ones.
     */
    private static void previousPromoPage() {
        do {
            promoPage--;
            if (promoPage < 0) {
                promoPage = 6;
            }
        } while (promoPagesEnabled[promoPage] == 0);
    }

    private static void nextPromoPage() {
        do {
            promoPage++;
            if (promoPage >= 7) {
                promoPage = 0;
            }
        } while (promoPagesEnabled[promoPage] == 0);
    }

    /**
     * Lowercases every entry of promoUrls; an entry missing from the properties throws on
     * toLowerCase and becomes "no". Returns true if any entry is not "del".
     */
    private static boolean hasPromoUrls() {
        boolean found = false;
        for (int i = 0; i < promoUrls.length; i++) {
            try {
                promoUrls[i] = promoUrls[i].toLowerCase();
                if (promoUrls[i].compareTo("del") != 0) {
                    found = true;
                }
            } catch (Exception e) {
                promoUrls[i] = "no";
            }
        }
        return found;
    }

    protected final void paint(Graphics g) {
        // painting makes a nested paint return at once, before touching any state.
        if (painting) {
            return;
        }
        painting = true;
        graphics = g;
        // Every screen sees one key snapshot per paint, taken here. The left soft key and fire are
        // captured before any handler changes state.
        stateFrame++;
        updateKeys();
        boolean leftSoftPressed = isKeyPressed(8192);
        boolean firePressed = isKeyPressed(16384);
        try {
            switch (state) {
                // Free camera: the arrow keys move the player and view by 2 pixels times the
                // frames held, up to 96, without updating objects, and key 9 (512) goes back to
                // play. Objects are activated and released by the same rules as in updateGame, but
                // against the camera placed this frame.
                case -1: {
                    if (stateFrame > 48) {
                        stateFrame = 48;
                    }
                    int step = stateFrame * 2;
                    if (isKeyPressed(512)) {
                        setState(10);
                        break;
                    }
                    if (isKeyDown(4)) {
                        GameObject.player.x -= step << 8;
                        viewCenterX -= step;
                    } else if (isKeyDown(8)) {
                        GameObject.player.x += step << 8;
                        viewCenterX += step;
                    } else if (isKeyDown(1)) {
                        GameObject.player.y -= step << 8;
                        viewCenterY -= step;
                    } else if (isKeyDown(2)) {
                        GameObject.player.y += step << 8;
                        viewCenterY += step;
                    } else {
                        stateFrame = 0;
                    }
                    updateCamera(false);
                    long visibleZones = getZoneMask(viewRect);
                    for (int i = 0; i < objectCount; i++) {
                        boolean visible = (objectZoneMasks[i] & visibleZones) != 0L && intersects(viewRect, getObjectBounds(i, GameObject.tempRect)) || hasFlags(i, 4);
                        short slot = objectSlots[i];
                        if (visible) {
                            if (slot < 0) {
                                activateObject(i, false);
                            }
                        } else {
                            GameObject obj;
                            if (slot >= 0 && (obj = releaseObject(slot)) != null) {
                                obj.clear();
                            }
                        }
                    }
                    updateTiles(cameraX, cameraY);
                    g.translate(0, viewOffsetY);
                    drawWorld(g);
                    g.translate(0, -viewOffsetY);
                    drawHud();
                    break;
                }
                // Intro: on the second paint all global data loads in one go. Then the logo shows
                // for frames 1 to 32, a second image with texts[29] until frame 57, texts[27]
                // until 72 and texts[28] until 87, and each text is freed after its turn.
                case 0:
                    fillBand(g, 0, 0, 320);
                    if (stateFrame > 1) {
                        while (stateFrame > 1 && loadProgress < 100) {
                            loadProgress = loadGlobalData();
                        }
                    }
                    if (stateFrame < 33) {
                        if (stateFrame == 1) {
                            Image image = Image.createImage("/logo.png");
                            fillBand(bufferGraphics, 0, 0, 320);
                            bufferGraphics.drawImage(image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (stateFrame < 58) {
                        if (stateFrame == 33) {
                            Image image = Image.createImage("/ubi.png");
                            fillBand(bufferGraphics, 0, 0, 320);
                            bufferGraphics.drawImage(image, 120, 320 - image.getHeight() - 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawText(texts[29], 0, 120, 62, 1, 20, 36, true, 1, 0, 14);
                        break;
                    }
                    if (stateFrame < 73) {
                        texts[29] = null;
                        fillBand(g, 0, 0, 320);
                        int lineCount = countLines(texts[27], 0, 36, true);
                        drawText(texts[27], 0, 120, (320 - lineCount * 18) / 2 + 36, 1, 20, 36, true, 1, 0, 14);
                        break;
                    }
                    if (stateFrame < 88) {
                        texts[27] = null;
                        fillBand(g, 0, 0, 320);
                        int lineCount = countLines(texts[28], 0, 23, true);
                        drawText(texts[28], 0, 120, (320 - lineCount * 18) / 2, 1, 20, 23, true, 1, 0, 14);
                        break;
                    }
                    // Sound prompt: the left soft key or fire turns sound on and the right soft
                    // key turns it off; both go on to the menu intro.
                    if (loadProgress >= 100) {
                        texts[28] = null;
                        fillBand(g, 0, 0, 320);
                        drawText(texts[30], 0, 120, 160, 1, 20, 23, false, 1, 0);
                        drawSoftKeys(texts[23], texts[21]);
                        if (isKeyPressed(24576)) {
                            loadProgress = 0;
                            soundEnabled = true;
                            rewindSound();
                            soundLabel = texts[7] + ": " + texts[21];
                            texts[30] = null;
                            setState(26);
                            buildGlobalSprites(200);
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            loadProgress = 0;
                            soundEnabled = false;
                            rewindSound();
                            soundLabel = texts[7] + ": " + texts[23];
                            texts[30] = null;
                            setState(26);
                            buildGlobalSprites(200);
                        }
                    }
                    break;
                // Boot loads texts, font and sounds, then moves to the intro.
                case 1:
                    initTexts();
                    loadSounds();
                    setState(0);
                    stateFrame = 0;
                    break;
                // Exit prompt, drawn over the splash when coming from the main menu and over the
                // frozen level otherwise. The left soft key exits and the right soft key goes
                // back.
                case 3:
                    if (returnState == 7) {
                        g.setClip(0, 0, 240, 320);
                        drawSplash(0, stateFrame - 1);
                        drawText(texts[32], 0, 120, 160, 1, 1, 23, false, 0, 0);
                    } else {
                        g.translate(0, viewOffsetY);
                        drawWorld(g);
                        g.translate(0, -viewOffsetY);
                        drawHud();
                        drawLetterbox();
                        drawText(texts[32], 0, 120, 311, 1, 1, 23, false, 1, 0);
                    }
                    drawSoftKeys(texts[23], texts[21]);
                    if (isKeyPressed(8192)) {
                        requestExit();
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        menuSelection = 0;
                        setState(returnState);
                    }
                    break;
                // Scrolling text: the lines prepared by initTexts move up 4 pixels per frame at
                // 12-pixel spacing and start over once the last line has gone. For example, 40
                // lines start over at frame 200, when 800 - 320 reaches 480. Black bands cover the
                // top and bottom 12 pixels.
                case 6: {
                    fillBand(g, 0, 0, 320);
                    int lineCount = countLines(texts[63], 0, 23, true);
                    int y = 320 - stateFrame * 4;
                    int line = 0;
                    for (; line < lineCount && y <= 320; y += 12, line++) {
                        if (y > 0) {
                            drawString(lines[line], 0, lines[line].length(), 120, y, 1);
                        }
                    }
                    if (stateFrame * 4 - 320 >= lineCount * 12) {
                        stateFrame = 0;
                    }
                    fillBand(g, 0, 0, 12);
                    fillBand(g, 0, 308, 12);
                    drawSoftKeys(texts[20], texts[16]);
                    // After the end of the game, when any promo URL exists, leaving goes to the
                    // promo prompt first.
                    if (isKeyPressed(20480)) {
                        System.out.println("current level====================" + currentLevel);
                        if (gameFinished && hasPromoUrls()) {
                            gameFinished = false;
                            setState(33);
                            break;
                        }
                        setState(7);
                    }
                    break;
                }
                // Main menu: the music is requested every frame, and playSound ignores the
                // repeats. The shorter item lists start one row lower in MENU_X and MENU_Y, and
                // the selected item is drawn again on top in palette 1.
                case 7: {
                    playSound(11);
                    if (hasPromoUrls()) {
                        drawSplash(2 + (promoSeen ? 1 : 0), stateFrame - 1);
                    } else {
                        drawSplash(3, stateFrame - 1);
                    }
                    cinematic = false;
                    g.setClip(0, 0, 240, 320);
                    int[] items;
                    if (hasPromoUrls()) {
                        items = unlockedLevels <= 1 && !allLevelsUnlocked ? FIRST_MENU : MAIN_MENU;
                    } else {
                        items = unlockedLevels <= 1 && !allLevelsUnlocked ? FIRST_MENU_NO_PROMO : MAIN_MENU_NO_PROMO;
                    }
                    int skip = unlockedLevels <= 1 && !allLevelsUnlocked ? 1 : 0;
                    for (int i = 0; i < items.length; i++) {
                        drawText(items[i] == 7 ? soundLabel : texts[items[i]], 0, MENU_X[i + skip][MENU_X[0].length - 1], MENU_Y[i + skip], 4, 1, 23,
                                false, 0, items[i] == 3 ? 3 : 0);
                        System.out.println("menu" + texts[items[i]]);
                    }
                    drawText(items[menuSelection] == 7 ? soundLabel : texts[items[menuSelection]], 0, MENU_X[menuSelection + skip][MENU_X[0].length - 1], MENU_Y[menuSelection + skip], 4, 1, 23, false, 0,
                            items[menuSelection] == 3 ? 2 : 1);
                    drawSoftKeys(texts[16], texts[18]);
                    navigateMenu(items.length);
                    selectMenuItem(items[menuSelection]);
                    // returnState 7 lets the shared screens come back here.
                    returnState = 7;
                    if (state != 7) {
                        stopSound();
                    }
                    break;
                }
                // Level select: one-digit level numbers get extra spaces so the numbers line up.
                // Choosing a level goes to difficulty with returnState 8.
                case 8: {
                    drawSplash(0, stateFrame - 1);
                    g.setClip(0, 0, 240, 320);
                    int levels = unlockedLevels;
                    if (allLevelsUnlocked) {
                        levels = levelCount;
                    }
                    drawText(texts[40], 0, 120, 30, 1, 1, 23, true, 0, 1);
                    for (int i = 0; i < levels; i++) {
                        int y = (320 - levels * 18) / 2 + (i + 1) * 18;
                        if (i < 9) {
                            drawText(texts[37] + "   " + (i + 1), 0, 120, y, 1, 1, 23, true, 0, menuSelection == i ? 1 : 0);
                        } else {
                            drawText(texts[37] + " " + (i + 1), 0, 120, y, 1, 1, 23, true, 0, menuSelection == i ? 1 : 0);
                        }
                    }
                    drawSoftKeys(texts[20], texts[18]);
                    navigateMenu(levels);
                    if (isKeyPressed(24576)) {
                        currentLevel = menuSelection;
                        menuSelection = difficulty;
                        setState(21);
                        returnState = 8;
                        playSound(0);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        menuSelection = 0;
                        setState(7);
                    }
                    break;
                }
                // Level load: the first frame draws splash animation 4 into the ring buffer, which
                // drawLoadingBar then uses as background. Each paint runs one loadLevel step.
                case 9: {
                    if (stateFrame == 1) {
                        Graphics saved = graphics;
                        graphics = bufferGraphics;
                        drawSplash(4, 0);
                        graphics = saved;
                    }
                    // At 100 the items and lives are saved for resetLevel, the loading bar is
                    // freed, and the level starts from its initial state.
                    if (loadLevel(currentLevel) >= 100) {
                        savedItems = GameObject.items;
                        savedLives = GameObject.lives;
                        animations[loadingBarIndex] = null;
                        sprites[loadingBarIndex] = null;
                        SpriteSheet.initCache(3, true);
                        loadProgress = 0;
                        resetLevel();
                        restoreCheckpoint();
                        refreshHud();
                        resetKeys();
                        setState(10);
                        break;
                    }
                    fillBand(g, 0, 0, 320);
                    drawLoadingBar(loadProgress);
                    drawText(texts[31], 0, 120, 277, 1, 1, 23, false, 0, 0);
                    drawText(texts[52 + currentLevel], 0, 120, 47, 1, 10, 30, false, 1, 1);
                    // Levels from 6 on reuse the texts of levels 0 to 5 for this second text.
                    int chapter = currentLevel;
                    if (currentLevel > 5) {
                        chapter -= 6;
                    }
                    drawText(texts[46 + chapter], 0, 120, 166, 1, 10, 30, false, 1, 1);
                    break;
                }
                // Play runs one updateGame, then draws the world shifted down by viewOffsetY,
                // below the HUD. scriptRunning is taken before the update, so a script that ends
                // this frame still shows the skip prompt and still blocks pause for this frame.
                case 10: {
                    boolean scriptRunning = currentScript >= 0;
                    updateGame();
                    g.translate(0, viewOffsetY);
                    drawWorld(g);
                    if (hintText != -1) {
                        drawMessageBox(levelTexts[hintText]);
                    }
                    if ((messageTimer & 4) != 0) {
                        drawText(texts[44], 0, 120, 27, 1, 2, 40, false, 0, 1);
                    }
                    // Without a firework animation the timer jumps to 1000, which skips the
                    // completion sound and leaves on this same frame.
                    if (levelComplete) {
                        if (animations[getConstant(45, 1)] != null) {
                            drawFireworks();
                        } else {
                            completeTimer = 1000;
                        }
                    }
                    g.translate(0, -viewOffsetY);
                    if (GameObject.showIndicators) {
                        for (int i = 0; i < GameObject.indicators.length; i++) {
                            int x = 40 + i * 27;
                            animations[getConstant(33, 1)].drawFrame(0, 63, x, 69, false);
                            if (GameObject.indicators[i] == -1) {
                                animations[getConstant(33, 1)].drawFrame(0, 65, x, 69, false);
                            } else if (GameObject.indicators[i] == 1) {
                                animations[getConstant(33, 1)].drawFrame(0, 64, x, 69, false);
                            }
                        }
                    }
                    if (messageShown && message == null) {
                        messageShown = false;
                        hudDirty = 0x1111;
                    }
                    drawHud();
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    if (!levelComplete) {
                        drawText("#", 0, 3, 313, 4, 1, 23, false, 0, 0);
                    }
                    if (cinematic) {
                        drawLetterbox();
                    }
                    if (message != null) {
                        drawMessageBox(message);
                    }
                    // A skippable script (owner parameter 18 equal to 0) offers a skip on the left
                    // soft key or fire, which runs the script to its end at once.
                    if (scriptOwner != null && scriptOwner.getParam(18) == 0 && scriptRunning) {
                        drawSoftKeys(texts[16], texts[26]);
                        if (leftSoftPressed || firePressed) {
                            skipScript();
                        }
                    }
                    // The left soft key pauses only when no script runs and GameObject.controller
                    // is set.
                    if (leftSoftPressed && !scriptRunning && GameObject.controller != null) {
                        setState(11);
                        break;
                    }
                    // The completion sound plays on the first completed frame; after 50 more
                    // frames the level is unloaded, progress is saved and the results screen
                    // shows.
                    if (levelComplete) {
                        if (completeTimer == 0) {
                            playSound(2);
                        }
                        if (++completeTimer > 50) {
                            unloadLevel();
                            levelComplete = false;
                            setState(19);
                            nextLevel();
                        }
                        break;
                    }
                    completeTimer = 0;
                    break;
                }
                // Pause shows the frozen world with the one-line pause menu.
                case 11: {
                    g.translate(0, viewOffsetY);
                    drawWorld(g);
                    g.translate(0, -viewOffsetY);
                    drawHud();
                    if (cinematic) {
                        drawLetterbox();
                    }
                    drawPauseMenu(PAUSE_MENU);
                    navigateMenu(PAUSE_MENU.length);
                    selectMenuItem(PAUSE_MENU[menuSelection]);
                    drawSoftKeys(texts[16], texts[18]);
                    returnState = 11;
                    break;
                }
                // Restart: while confirmRestart is set the prompt shows. The left soft key clears
                // it, so the next paint restarts the level; the right soft key goes back to pause.
                case 12:
                    if (confirmRestart) {
                        g.translate(0, viewOffsetY);
                        drawWorld(g);
                        g.translate(0, -viewOffsetY);
                        drawHud();
                        drawLetterbox();
                        drawText(texts[11], 0, 120, 311, 1, 1, 36, false, 1, 0);
                        drawSoftKeys(texts[23], texts[21]);
                        if (isKeyPressed(8192)) {
                            confirmRestart = false;
                            break;
                        }
                        if (isKeyPressed(4096)) {
                            confirmRestart = false;
                            setState(11);
                        }
                        break;
                    }
                    resetLevel();
                    restoreCheckpoint();
                    refreshHud();
                    resetKeys();
                    setState(10);
                    break;
                // Sound menu: fire or the left soft key toggles sound.
                case 18: {
                    fillBand(g, 0, 0, 320);
                    drawMenu(SOUND_MENU);
                    drawSoftKeys(texts[20], texts[25]);
                    navigateMenu(2);
                    if (isKeyPressed(24576)) {
                        soundEnabled = !soundEnabled;
                        rewindSound();
                        playSound(0);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        setState(returnState);
                    }
                    break;
                }
                // Results: the level time is capped at 5999999 ms, so it shows at most 99:59, in
                // mm:ss form; for example, 125 seconds gives 02:05. currentLevel 0 here means
                // nextLevel wrapped, so the last level was just finished.
                case 19: {
                    drawSplash(6, stateFrame - 1);
                    drawFireworks();
                    drawText(texts[41], 0, 57, 166, 4, 1, 23, false, 1, 1);
                    long seconds = (levelTime > 5999999L ? 5999999L : levelTime) / 1000L;
                    String minutes;
                    if (seconds / 60L < 10L) {
                        minutes = "0" + seconds / 60L;
                    } else {
                        minutes = "" + seconds / 60L;
                    }
                    String time;
                    if (seconds % 60L < 10L) {
                        time = minutes + ":0" + seconds % 60L;
                    } else {
                        time = minutes + ":" + seconds % 60L;
                    }
                    drawText(time, 0, 203, 166, 8, 1, 23, false, 1, 1);
                    drawText(texts[42], 0, 57, 182, 4, 1, 23, false, 1, 1);
                    drawText("" + GameObject.bonusCount, 0, 203, 182, 8, 1, 23, false, 1, 1);
                    drawText(texts[43], 0, 57, 198, 4, 1, 23, false, 1, 1);
                    drawText("" + GameObject.killCount, 0, 203, 198, 8, 1, 23, false, 1, 1);
                    boolean gameEnded = currentLevel == 0;
                    drawSoftKeys(gameEnded ? "" : texts[20], texts[24]);
                    if (isKeyPressed(24576)) {
                        if (gameEnded) {
                            System.out.println("b_end_of_game=============" + gameEnded);
                            gameFinished = true;
                            setState(6);
                            break;
                        }
                        setState(9);
                        break;
                    }
                    if (!gameEnded && isKeyPressed(4096)) {
                        setState(7);
                    }
                    break;
                }
                // Difficulty: confirming sets the lives for that difficulty, clears items and
                // starts loading; back returns with the matching selection.
                case 21: {
                    g.setClip(0, 0, 240, 320);
                    drawSplash(0, stateFrame - 1);
                    drawMenu(DIFFICULTY_MENU);
                    drawSoftKeys(texts[20], texts[18]);
                    navigateMenu(DIFFICULTY_MENU.length);
                    if (isKeyPressed(24576)) {
                        difficulty = menuSelection;
                        menuSelection = 0;
                        GameObject.lives = LIVES_PER_DIFFICULTY[difficulty];
                        GameObject.items = 0;
                        setState(9);
                        playSound(0);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        setState(returnState);
                        menuSelection = returnState == 7 ? 0 : currentLevel;
                    }
                    break;
                }
                // Help has two pages, and left and right both flip between them.
                case 22:
                    fillBand(g, 0, 0, 320);
                    switch (helpPage) {
                        case 0:
                            drawText(texts[38], 0, 120, 97, 1, 38, 23, true, 1, 0);
                            break;
                        case 1:
                            drawText(texts[39], 0, 120, 97, 1, 38, 23, true, 1, 0);
                            break;
                        default:
                            break;
                    }
                    drawText("$   " + (helpPage + 1) + " / 2   ~", 0, 120, 319, 1, 1, 23, false, 1, 0);
                    drawSoftKeys(texts[20], texts[16]);
                    if (isKeyPressed(4096)) {
                        setState(returnState);
                        break;
                    }
                    if (isKeyPressed(4)) {
                        helpPage = (helpPage + 1) % 2;
                        break;
                    }
                    if (isKeyPressed(8)) {
                        helpPage = (helpPage + 1) % 2;
                    }
                    break;
                // Lost life: with no lives left, the level restarts from scratch. In state 29 with
                // lives left, the player only moves back to the checkpoint position; otherwise the
                // checkpoint is restored. The right soft key quits to the main menu.
                case 24:
                case 29: {
                    fillBand(g, 0, 0, 320);
                    boolean gameOver = GameObject.lives <= 0;
                    drawText(texts[gameOver ? 35 : 34], 0, 120, 160, 1, 20, 18, false, 0, 0, 20);
                    drawSoftKeys(texts[23], texts[21]);
                    if (isKeyPressed(8192)) {
                        if (gameOver) {
                            resetLevel();
                        }
                        if (!gameOver && state == 29) {
                            GameObject.player.x = GameObject.checkpointX;
                            GameObject.player.y = GameObject.checkpointY;
                        } else {
                            restoreCheckpoint();
                            resetKeys();
                        }
                        refreshHud();
                        setState(10);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        unloadLevel();
                        buildGlobalSprites(200);
                        setState(7);
                    }
                    break;
                }
                // Menu intro: from frame 11 the items slide through the MENU_X columns, one column
                // per frame. They are centred for the first two steps and left aligned after that,
                // and the main menu follows when splash animation 1 ends.
                case 26: {
                    if (stateFrame == 1) {
                        playSound(11);
                    }
                    boolean finished = drawSplash(1, stateFrame - 1);
                    int[] items;
                    if (hasPromoUrls()) {
                        items = unlockedLevels <= 1 && !allLevelsUnlocked ? FIRST_MENU : MAIN_MENU;
                    } else {
                        items = unlockedLevels <= 1 && !allLevelsUnlocked ? FIRST_MENU_NO_PROMO : MAIN_MENU_NO_PROMO;
                    }
                    int skip = unlockedLevels > 1 ? 0 : 1;
                    int step = stateFrame < 11 ? 0 : stateFrame - 11 > MENU_X[0].length - 1 ? MENU_X[0].length - 1 : stateFrame - 11;
                    for (int i = 0; i < items.length; i++) {
                        int anchor;
                        if (step < 2) {
                            anchor = 1;
                        } else {
                            anchor = 4;
                        }
                        drawText(items[i] == 7 ? soundLabel : texts[items[i]], 0, MENU_X[i + skip][step], MENU_Y[i + skip], anchor, 1, 23, false, 0,
                                items[i] == 3 ? 3 : 0);
                    }
                    if (finished) {
                        setState(7);
                    }
                    break;
                }
                // Quit prompt: the left soft key unloads the level and returns to the main menu.
                case 28:
                    g.translate(0, viewOffsetY);
                    drawWorld(g);
                    g.translate(0, -viewOffsetY);
                    drawHud();
                    drawLetterbox();
                    drawText(texts[33], 0, 120, 311, 1, 1, 36, false, 1, 0);
                    drawSoftKeys(texts[23], texts[21]);
                    if (isKeyPressed(8192)) {
                        unloadLevel();
                        buildGlobalSprites(200);
                        setState(7);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        setState(11);
                    }
                    break;
                // Promo pages: pages 0 to 2 show one image each with URLs 0 to 2, page 3 lists
                // URLs 3 to 6, page 4 lists URLs 7 to 10, page 5 uses URL 11 and page 6 URL 12. A
                // page whose URLs are "del" is switched off when it comes up and left in
                // promoDirection.
                case 31: {
                    while (promoPagesEnabled[promoPage] == 0) {
                        if (promoDirection < 0) {
                            previousPromoPage();
                            continue;
                        }
                        nextPromoPage();
                    }
                    if (promoPage < 3) {
                        fillBand(g, 0xff000000, 0, 320);
                    }
                    drawPromoBackground(g);
                    // Image pages are skipped while their URL is "del", and the background is
                    // redrawn for the next page.
                    while (promoPagesEnabled[promoPage] == 1 && promoUrls[promoPage].compareTo("del") == 0 && promoPage < 3) {
                        promoPagesEnabled[promoPage] = 0;
                        if (promoDirection < 0) {
                            previousPromoPage();
                        } else {
                            nextPromoPage();
                        }
                        if (promoPage < 3) {
                            fillBand(g, 0x0b0b3e, 0, 320);
                        }
                        drawPromoBackground(bufferGraphics);
                        g.drawImage(buffer, 0, 0, 0);
                    }
                    if (promoPage == 3 || promoPage == 4) {
                        g.drawImage(buffer, 0, 0, 0);
                    }
                    if (promoPage < 3) {
                        g.drawImage(promoImages[promoPage], 240 - promoImages[promoPage].getWidth() >> 1, 58, 0);
                        drawText(texts[64 + (promoPage > 2 ? promoPage + 1 : promoPage)], 0, 120,
                                promoImages[promoPage].getHeight() + 23 + 12 * (promoPage == 3 ? 2 : 3) + 46, 1, 10, 23, promoPage >= 3, 1,
                                0);
                    }
                    // List page: entries whose URL is "no" or "del" are left out and the count is
                    // reduced, so the count is the last valid selection and reaches -1 when all
                    // four are out, which switches the page off. The red frame marks the
                    // selection, and its URL index is stored for the confirm key.
                    if (promoPage == 4 && promoPagesEnabled[4] == 1) {
                        fillBand(g, 0x0b0b3e, 0, 320);
                        g.drawImage(buffer, 0, 0, 0);
                        int y = 26 + logoImage.getHeight() + 46 + 20;
                        int textId = 78;
                        int urlIndex = 7;
                        int shown = 0;
                        whatsHotCount = 3;
                        g.setColor(0xff0000);
                        g.drawRect(23, whatsHotSelection * 35 + logoImage.getHeight() + 46 + 6 + 20, 194, 35);
                        for (int i = 0; i < 4; i++) {
                            if (promoUrls[urlIndex].compareTo("no") != 0 && promoUrls[urlIndex].compareTo("del") != 0) {
                                if (texts[textId].indexOf("|") == -1) {
                                    drawText(texts[textId], 0, 50, y + 8, 4, 10, 23, promoPage >= 3, 1, 0);
                                } else {
                                    drawText(texts[textId], 0, 50, y, 4, 10, 23, promoPage >= 3, 1, 0);
                                }
                                g.drawImage(whatsHotIcons[i], 26, y - 8, 0);
                                if (whatsHotSelection == shown) {
                                    whatsHotUrl = urlIndex;
                                }
                                y += 35;
                                shown++;
                            } else {
                                whatsHotCount--;
                            }
                            textId++;
                            urlIndex++;
                        }
                        if (whatsHotCount < 0) {
                            promoPagesEnabled[4] = 0;
                            if (promoDirection < 0) {
                                previousPromoPage();
                            } else {
                                nextPromoPage();
                            }
                        }
                        if (promoPagesEnabled[4] == 1) {
                            g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 46, 0);
                            drawText(texts[84], 0, 120, logoImage.getHeight() + 10 + 46 + 12, 1, 1, 36, false, 0, 2);
                        }
                    }
                    // Same list logic for page 3.
                    if (promoPage == 3 && promoPagesEnabled[3] == 1) {
                        System.out.println("igp 3");
                        fillBand(g, 0x0b0b3e, 0, 320);
                        g.drawImage(buffer, 0, 0, 0);
                        int y = 26 + logoImage.getHeight() + 46 + 20;
                        int textId = 74;
                        int urlIndex = 3;
                        int shown = 0;
                        bestSellerCount = 3;
                        g.setColor(0xff0000);
                        g.drawRect(23, bestSellerSelection * 35 + logoImage.getHeight() + 46 + 6 + 20, 194, 35);
                        for (int i = 0; i < 4; i++) {
                            if (promoUrls[urlIndex].compareTo("no") != 0 && promoUrls[urlIndex].compareTo("del") != 0) {
                                if (texts[textId].indexOf("|") == -1) {
                                    drawText(texts[textId], 0, 50, y + 8, 4, 10, 23, promoPage >= 3, 1, 0);
                                } else {
                                    drawText(texts[textId], 0, 50, y, 4, 10, 23, promoPage >= 3, 1, 0);
                                }
                                g.drawImage(bestSellerIcons[i], 26, y - 8, 0);
                                if (bestSellerSelection == shown) {
                                    bestSellerUrl = urlIndex;
                                }
                                y += 35;
                                shown++;
                            } else {
                                bestSellerCount--;
                            }
                            textId++;
                            urlIndex++;
                        }
                        if (bestSellerCount < 0) {
                            promoPagesEnabled[3] = 0;
                            if (promoDirection < 0) {
                                previousPromoPage();
                            } else {
                                nextPromoPage();
                            }
                        }
                        if (promoPagesEnabled[3] == 1) {
                            g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 46, 0);
                            drawText(texts[83], 0, 120, logoImage.getHeight() + 10 + 46 + 12, 1, 1, 36, false, 0, 2);
                        }
                    }
                    if (promoPage == 5 && promoPagesEnabled[5] == 1) {
                        if (promoUrls[11].compareTo("del") != 0 && promoUrls[11].compareTo("no") != 0) {
                            g.drawImage(actionImage, 240 - actionImage.getWidth() >> 1, 46, 0);
                            drawText(texts[82], 0, 120, actionImage.getHeight() + 46 + 20 + 12, 1, 10, 23, promoPage >= 3, 1, 0);
                        } else {
                            promoPagesEnabled[5] = 0;
                            if (promoDirection < 0) {
                                previousPromoPage();
                            } else {
                                nextPromoPage();
                            }
                        }
                    }
                    if (promoPage == 6 && promoPagesEnabled[6] == 1) {
                        if (promoUrls[12].compareTo("del") == 0) {
                            promoPagesEnabled[6] = 0;
                            if (promoDirection < 0) {
                                previousPromoPage();
                            } else {
                                nextPromoPage();
                            }
                        } else {
                            g.drawImage(operatorImage, 240 - operatorImage.getWidth() >> 1, 46, 0);
                            drawText(texts[69], 0, 120, operatorImage.getHeight() + 46 + 12 + 20, 1, 10, 23, promoPage >= 3, 1, 0);
                        }
                    }
                    // Confirmation: fire or the left soft key opens the URL through
                    // platformRequest and sets exitRequested, so the next run ends the MIDlet; the
                    // right soft key cancels.
                    if (pendingUrl != null) {
                        g.setClip(0, 139, 240, 21);
                        g.setColor(0);
                        g.fillRect(0, 139, 240, 21);
                        if (!exitRequested) {
                            drawText(texts[32], 0, 120, 160, 1, 1, 23, false, 1, 0);
                            if (isKeyPressed(24576)) {
                                GloftOPSS.midlet.platformRequest(pendingUrl);
                                exitRequested = true;
                                stateFrame = 0;
                            } else if (isKeyPressed(4096)) {
                                pendingUrl = null;
                            }
                            drawSoftKeys(texts[23], texts[21]);
                        }
                        break;
                    }
                    int urlIndex = promoPage;
                    if (promoPage == 5) {
                        urlIndex = 11;
                    }
                    if (promoPage == 6) {
                        urlIndex = 12;
                    }
                    boolean hasUrl;
                    if (promoPage == 3) {
                        hasUrl = promoUrls[bestSellerUrl] != null && !promoUrls[bestSellerUrl].equals("no");
                        System.out.println("url screen 3");
                        System.out.println(promoUrls[4 + bestSellerSelection - 1]);
                        urlIndex = bestSellerUrl;
                    } else if (promoPage == 4) {
                        hasUrl = promoUrls[whatsHotUrl] != null && !promoUrls[whatsHotUrl].equals("no");
                        System.out.println("url screen 4 curent");
                        System.out.println(promoUrls[whatsHotUrl]);
                        System.out.println("");
                        urlIndex = whatsHotUrl;
                    } else {
                        hasUrl = promoUrls[urlIndex] != null && !promoUrls[urlIndex].equals("no");
                    }
                    // The open-link button blinks, shown for 5 of every 9 frames.
                    if (hasUrl && stateFrame % 9 < 5) {
                        if (promoPage >= 5) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0xff0000);
                            g.fillRect(57, 260, 126, 24);
                            drawText(texts[71], 0, 120, 282, 1, 10, 23, false, 1, 0);
                        } else if (promoPage < 3) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(0xff0000);
                            g.fillRect(77, 146, 86, 36);
                            drawText(texts[72], 0, 120, 166, 1, 10, 23, true, 1, 0);
                        }
                    }
                    int arrowShift = stateFrame % 9 < 4 ? 1 : 0;
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(arrowLeft, arrowShift, 150, 0);
                    g.drawImage(arrowRight, 240 - arrowRight.getWidth() - arrowShift - 1, 150, 0);
                    drawSoftKeys(texts[20], texts[hasUrl ? 18 : 16]);
                    // The arrow keys draw the pressed arrow, force a repaint and wait half a
                    // second before changing page.
                    if (isKeyPressed(4)) {
                        promoDirection = -1;
                        long start = System.currentTimeMillis();
                        g.drawImage(arrowLeftPressed, arrowShift, 150, 0);
                        repaint();
                        serviceRepaints();
                        while (System.currentTimeMillis() - start < 500L) {}
                        previousPromoPage();
                        boolean pageHasUrl = promoUrls[urlIndex] != null && !promoUrls[urlIndex].equals("no");
                        if (!pageHasUrl && promoPage == 3) {
                            promoPage = 2;
                        }
                        drawPromoBackground(bufferGraphics);
                        break;
                    }
                    if (isKeyPressed(8)) {
                        promoDirection = 1;
                        g.drawImage(arrowRightPressed, 240 - arrowRight.getWidth() - arrowShift - 1, 150, 0);
                        long start = System.currentTimeMillis();
                        repaint();
                        serviceRepaints();
                        while (System.currentTimeMillis() - start < 500L) {}
                        nextPromoPage();
                        drawPromoBackground(bufferGraphics);
                        break;
                    }
                    // Down and up move the list selection over 0 to the count, wrapping around.
                    if (isKeyPressed(2)) {
                        if (promoPage == 4) {
                            if (whatsHotSelection < whatsHotCount) {
                                whatsHotSelection++;
                            } else {
                                whatsHotSelection = 0;
                            }
                        }
                        if (promoPage == 3) {
                            if (bestSellerSelection < bestSellerCount) {
                                bestSellerSelection++;
                                break;
                            }
                            bestSellerSelection = 0;
                        }
                        break;
                    }
                    if (isKeyPressed(1)) {
                        if (promoPage == 4) {
                            if (whatsHotSelection != 0) {
                                whatsHotSelection--;
                            } else {
                                whatsHotSelection = whatsHotCount;
                            }
                        }
                        if (promoPage == 3) {
                            if (bestSellerSelection != 0) {
                                bestSellerSelection--;
                                break;
                            }
                            bestSellerSelection = bestSellerCount;
                        }
                        break;
                    }
                    // Confirm stores the URL for the prompt unless it is "no".
                    if (isKeyPressed(24576)) {
                        if (promoUrls[urlIndex] != null && promoUrls[urlIndex].equals("no")) {
                            break;
                        }
                        pendingUrl = promoUrls[urlIndex];
                        break;
                    }
                    // Back frees the promo images before returning to the main menu.
                    if (isKeyPressed(4096)) {
                        setState(7);
                        if (promoImages != null) {
                            promoImages[0] = null;
                            promoImages[1] = null;
                            promoImages[2] = null;
                        }
                        arrowLeft = null;
                        arrowRight = null;
                        arrowLeftPressed = null;
                        arrowRightPressed = null;
                        operatorImage = null;
                        logoImage = null;
                        actionImage = null;
                        for (int i = 0; i < whatsHotIcons.length; i++) {
                            whatsHotIcons[i] = null;
                            bestSellerIcons[i] = null;
                        }
                        System.gc();
                    }
                    break;
                }
                // Promo prompt after the end of the game: the right soft key or fire opens the
                // promo pages.
                case 33:
                    fillBand(g, 0, 0, 320);
                    drawText(texts[85], 0, 120, 100, 1, 10, 23, true, 1, 0);
                    drawSoftKeys(texts[19], texts[16]);
                    if (isKeyPressed(20480)) {
                        setState(31);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        painting = false;
    }

    /**
     * Reads text block index of "/t". It skips from the end of the header to the block's offset,
     * then reads a short count and that many modified UTF-8 strings.
     */
    private static String[] loadTexts(int index) throws Exception {
        setInput(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readHeader();
        skip(resourceOffsets[index]);
        short count = readShort();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = input.readUTF();
        }
        setInput(null);
        return result;
    }

    /**
     * Loads the shared texts and promo URLs, inserts the MIDlet version into texts[63], loads the
     * font into cache 2, and splits texts[63] into lines once for the scrolling screen.
     */
    private static void initTexts() throws Exception {
        System.gc();
        texts = loadTexts(0);
        System.gc();
        for (int i = 0; i < PROMO_KEYS.length; i++) {
            promoUrls[i] = GloftOPSS.midlet.getAppProperty(PROMO_KEYS[i]);
        }
        String version = "" + GloftOPSS.midlet.getAppProperty("MIDlet-Version");
        String about = texts[63];
        // The version becomes its own line after the line that ends at the marker's next bar:
        // "A|VERS|B" becomes "A|VERS|", then the version, then "|B".
        int start = about.indexOf("|VERS") + 1;
        int end = about.indexOf('|', start);
        texts[63] = about.substring(0, end + 1) + version + about.substring(end);
        setInput(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
        font = new SpriteSheet();
        font.load();
        SpriteSheet.initCache(2, true);
        font.addToCache(2);
        SpriteSheet.finishCache(2, -1);
        setInput(null);
        // Collect mode runs drawText without drawing, so its y argument has no effect here.
        if (lines == null) {
            int lineCount = countLines(texts[63], 0, 23, true);
            lines = new String[lineCount];
            collectLines = true;
            drawText(texts[63], 0, 120, 320 - stateFrame * 3, 1, lineCount, 23, true, 1, 0, 12);
            collectLines = false;
        }
        System.gc();
    }

    /**
     * Does one step per call and returns progress toward 100: idle ticks up to 5, the "/c" tables
     * at 5, records at 7, arrays and "/ia" at 8, one image per call up to 60, "/aa" at 61, one
     * animation per call up to 98, then done. Errors are ignored, so a failing step runs again on
     * the next call.
     */
    private static int loadGlobalData() {
        try {
            if (loadProgress < 5) {
                loadProgress++;
            } else if (loadProgress < 7) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/c")));
                // The first byte gives the length of every byte table and of intTable.
                byte size = readByte();
                for (int i = 0; i < 5; i++) {
                    byteTables[i] = new byte[size];
                    readBytes(byteTables[i]);
                }
                intTable = new int[size];
                for (int i = 0; i < size; i++) {
                    intTable[i] = readInt();
                }
                globalAnimCount = readByte();
                levelAnimStart = readByte();
                levelImageStart = readByte();
                tilesetCount = readByte();
                levelCount = readByte();
                levelMapIds = new byte[levelCount];
                levelFlags = new byte[levelCount];
                levelAnimMasks = new long[levelCount];
                levelImageMasks = new long[levelCount];
                levelConstMasks = new long[levelCount];
                readBytes(levelMapIds);
                readBytes(levelFlags);
                for (int i = 0; i < levelCount; i++) {
                    levelAnimMasks[i] = readLong();
                }
                for (int i = 0; i < levelCount; i++) {
                    levelImageMasks[i] = readLong();
                }
                for (int i = 0; i < levelCount; i++) {
                    levelConstMasks[i] = readLong();
                }
                for (int i = 0; i < 33; i++) {
                    angleTable[i] = readShort();
                }
                for (int i = 0; i < 65; i++) {
                    sinTable[i] = readShort();
                }
                for (int i = 0; i < 65; i++) {
                    cosTable[i] = readShort();
                }
                setInput(null);
                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadRecords();
                loadProgress = 8;
            } else if (loadProgress < 9) {
                // Three extra slots past globalAnimCount hold the splash, fireworks and loading
                // bar.
                animations = new Animation[globalAnimCount + 3];
                images = new Image[globalAnimCount + 3][1];
                sprites = new SpriteSheet[globalAnimCount + 3];
                tilesets = new SpriteSheet[tilesetCount];
                setInput(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                readHeader();
                loadProgress = 9;
            } else if (loadProgress < 60) {
                loadImageResource(resourceIndex, resourceIndex);
                // Spreads the remaining range over the remaining resources, so the last resource
                // always lands exactly on the target. For example, starting at 9 with 10
                // resources, the steps are 51 / 10 = 5, then 46 / 9 = 5, and the tenth adds
                // whatever is left.
                loadProgress += (60 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 61) {
                setInput(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                readHeader();
                loadProgress = 62;
            } else if (loadProgress < 98) {
                animations[resourceIndex] = new Animation();
                animations[resourceIndex].load();
                loadProgress += (98 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 100) {
                setInput(null);
                resourceIndex = 0;
                loadProgress = 100;
            }
            System.gc();
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Loads a level one step per call, like loadGlobalData: level images up to 20, level
     * animations up to 32, map layers up to 40, tilesets up to 61, constants at 65, object and
     * script data up to 80, level texts at 81, record offsets at 85, then images and palettes at
     * 88, with idle ticks up to 100. Errors are ignored and the step runs again.
     */
    private static int loadLevel(int level) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                // With no level-specific animations or images, the image and animation stages are
                // skipped.
                if (levelAnimStart == globalAnimCount) {
                    loadProgress = 33;
                } else {
                    loadProgress = 1;
                }
            } else if (loadProgress < 2) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                readHeader();
                loadProgress = 2;
            } else if (loadProgress < 20) {
                int index = resourceIndex + levelImageStart;
                // Only resources with their bit set are read. resourceOffset holds the byte
                // position reached, so the skip jumps from there to the wanted resource; for
                // example, loading resource 3 from position 0 skips resourceOffsets[3] bytes and
                // leaves the position at resourceOffsets[4].
                if ((levelImageMasks[currentLevel] & 1L << index) != 0L) {
                    skip(resourceOffsets[resourceIndex] - resourceOffset);
                    loadImageResource(index, resourceIndex);
                    resourceOffset = resourceOffsets[resourceIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 21) {
                setInput(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                readHeader();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                int index = resourceIndex + levelAnimStart;
                if ((levelAnimMasks[currentLevel] & 1L << index) != 0L) {
                    skip(resourceOffsets[resourceIndex] - resourceOffset);
                    animations[index] = new Animation();
                    animations[index].load();
                    resourceOffset = resourceOffsets[resourceIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (resourceCount - resourceIndex++);
            } else if (loadProgress < 33) {
                setInput(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                // The map resource name is "/m" followed by the level's map number.
                setInput(new DataInputStream("".getClass().getResourceAsStream("/m" + levelMapIds[level])));
                loadProgress = 34;
            } else if (loadProgress < 35) {
                layerCount = readByte();
                layerTileset = new int[layerCount];
                layerWidth = new int[layerCount];
                layerHeight = new int[layerCount];
                layerData = new byte[layerCount][];
                layerPixelWidth = new int[layerCount];
                layerPixelHeight = new int[layerCount];
                loadProgress = 35;
                resourceIndex = 0;
            } else if (loadProgress < 40) {
                int layer = resourceIndex;
                layerTileset[layer] = readByte();
                layerWidth[layer] = readShort();
                layerHeight[layer] = readShort();
                layerPixelWidth[layer] = layerWidth[layer] * 24;
                layerPixelHeight[layer] = layerHeight[layer] * 24;
                int size = layerWidth[layer] * layerHeight[layer];
                layerData[layer] = new byte[size];
                readBytes(layerData[layer]);
                loadProgress += (40 - loadProgress) / (layerCount - resourceIndex++);
            } else if (loadProgress < 41) {
                setInput(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                resourceIndex = 0;
                SpriteSheet.initCache(1, true);
                loadProgress = 42;
            } else if (loadProgress < 61) {
                int layer = resourceIndex;
                // Layer 2 is never drawn, so its tileset is not loaded; other tilesets are loaded
                // once and shared between layers.
                if (layer != 2) {
                    int tileset = layerTileset[layer];
                    if (tilesets[tileset] == null) {
                        setInput(new DataInputStream("".getClass().getResourceAsStream("/l" + tileset)));
                        readByte();
                        tilesets[tileset] = new SpriteSheet();
                        tilesets[tileset].load();
                        setInput(null);
                        tilesets[tileset].addToCache(1);
                    }
                }
                loadProgress += (61 - loadProgress) / (layerCount - resourceIndex++);
            } else if (loadProgress < 65) {
                resourceIndex = 0;
                loadProgress = 65;
            } else if (loadProgress < 66) {
                loadLevelConstants();
                loadProgress = 66;
            } else if (loadProgress < 67) {
                setInput(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readHeader();
                skip(resourceOffsets[level]);
                loadProgress = 67;
            } else if (loadProgress < 73) {
                // The two leading shorts are read and dropped.
                levelFlagBits = levelFlags[currentLevel];
                readShort();
                readShort();
                levelTextId = readByte();
                objectCount = readShort();
                objectData = new byte[readInt()];
                readBytes(objectData);
                loadProgress = 73;
            } else if (loadProgress < 80) {
                // Script commands take 8 bytes each.
                scriptCount = readByte();
                scriptLengths = new short[scriptCount];
                scriptObjectCounts = new byte[scriptCount];
                scriptObjects = new short[scriptCount][];
                scriptData = new byte[scriptCount][][];
                for (int script = 0; script < scriptCount; script++) {
                    scriptLengths[script] = readShort();
                    byte count = readByte();
                    scriptObjectCounts[script] = count;
                    scriptObjects[script] = new short[count];
                    scriptData[script] = new byte[count][];
                    for (int i = 0; i < count; i++) {
                        scriptObjects[script][i] = readShort();
                        byte commandCount = readByte();
                        scriptData[script][i] = new byte[commandCount * 8];
                        readBytes(scriptData[script][i]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                setInput(null);
                loadProgress = 81;
            } else if (loadProgress < 85) {
                if (levelTextId >= 0) {
                    levelTexts = loadTexts(levelTextId);
                }
                loadProgress = 85;
            } else if (loadProgress < 88) {
                // Computes where each record starts: 18 fixed bytes plus two per parameter, with
                // the parameter count taken from byte table 0 for the record's type. For example,
                // a type with 3 parameters takes 24 bytes.
                int length = objectData.length;
                checkpointData = new byte[length];
                initialData = new byte[length];
                System.arraycopy(objectData, 0, initialData, 0, length);
                objectOffsets = new short[objectCount];
                objectSlots = new short[objectCount];
                objectZoneMasks = new long[objectCount];
                short offset = 0;
                for (int i = 0; i < objectCount; i++) {
                    objectOffsets[i] = offset;
                    int paramCount = getConstant(objectData[offset] << 8 | objectData[offset + 1] & 0xff, 0);
                    offset += 18 + paramCount + paramCount;
                }
                loadProgress = 88;
            } else if (loadProgress < 90) {
                buildGlobalSprites(-1);
                SpriteSheet.finishCache(1, -1);
                SpriteSheet.initCache(2, false);
                // Level flag 0x80 selects palette 1 for the map tiles. Tileset images are built
                // for layer 0, and also for layer 1 when there are more than two layers.
                int palette = (levelFlagBits & 0x80) != 0 ? 1 : 0;
                tilesets[layerTileset[0]].createImages(true, palette);
                tilesets[layerTileset[0]].setPalette(palette);
                if (layerCount > 2) {
                    tilesets[layerTileset[1]].createImages(true, palette);
                    tilesets[layerTileset[1]].setPalette(palette);
                }
                loadProgress = 90;
            } else if (loadProgress < 100) {
                loadProgress++;
            }
            System.gc();
        } catch (Exception e) {}
        return loadProgress;
    }

    /**
     * Rebuilds sprite cache 0 from every global sheet whose animation and sprite are both loaded,
     * then finishes the cache with the given palette argument.
     */
    private static void buildGlobalSprites(int palette) {
        SpriteSheet.initCache(0, true);
        for (int i = 0; i < globalAnimCount; i++) {
            if (animations[i] != null && sprites[i] != null) {
                sprites[i].addToCache(0);
            }
        }
        SpriteSheet.finishCache(0, palette);
    }

    /**
     * Drops all level data, objects, scripts and constants. It clears animation slots from
     * globalAnimCount + 1 down to levelAnimStart, which includes the splash and firework slots but
     * keeps the loading bar, empties the map and tilesets, resets the sprite caches and rebuilds
     * the global one.
     */
    private static void unloadLevel() {
        objectData = null;
        objectOffsets = null;
        objectSlots = null;
        objectZoneMasks = null;
        checkpointData = null;
        initialData = null;
        scriptLengths = null;
        scriptObjectCounts = null;
        scriptObjects = null;
        scriptData = null;
        currentScript = -1;
        scriptFrame = -1;
        scriptOwnerId = -1;
        cinematic = false;
        levelTexts = null;
        message = null;
        fireworks = null;
        resetObjects();
        for (int i = 0; i < 37; i++) {
            constShorts[i] = null;
            constInts[i] = null;
            constTables[i] = null;
            constValues[i] = null;
        }
        for (int i = globalAnimCount + 1; i >= levelAnimStart; i--) {
            animations[i] = null;
            sprites[i] = null;
            images[i][0] = null;
        }
        clearMap();
        for (int i = tilesetCount - 1; i >= 0; i--) {
            tilesets[i] = null;
        }
        SpriteSheet.initCache(0, true);
        SpriteSheet.initCache(1, true);
        SpriteSheet.initCache(2, false);
        System.gc();
        buildGlobalSprites(200);
    }

    /**
     * A leading 1 means a sprite sheet; any other value means encoded image bytes that fill the
     * rest of the resource, whose length is the resource size minus the flag byte.
     */
    private static void loadImageResource(int index, int resource) throws Exception {
        if (readByte() == 1) {
            sprites[index] = new SpriteSheet();
            sprites[index].load();
            return;
        }
        byte[] data = new byte[resourceOffsets[resource + 1] - resourceOffsets[resource] - 1];
        readBytes(data);
        images[index][0] = Image.createImage(data, 0, data.length);
    }

    /**
     * Mode 1 opens the bars one step per frame down to 0 and then rests; mode -1 closes them two
     * steps per frame. Bar heights grow from 45 and 36 at step 0 to 161 each at step 8, which
     * covers the 320-pixel screen; step 4, for example, gives 103 and 98. While the bars are not
     * fully closed, two grey lines shade their inner edges, and texts[36] appears only with
     * letterboxText after 17 frames of closing.
     */
    private static void drawLetterbox() {
        boolean covered = false;
        boolean delayed = false;
        if (letterboxMode == 1) {
            letterboxProgress--;
            if (letterboxProgress < 0) {
                letterboxProgress = 0;
                letterboxMode = 0;
            }
            letterboxText = false;
        } else if (letterboxMode == -1) {
            letterboxProgress += 2;
            if (letterboxProgress > 8) {
                covered = true;
            }
            if (letterboxProgress > 32) {
                delayed = true;
            }
        } else {
            letterboxProgress = 0;
            letterboxText = false;
        }
        int step = letterboxProgress > 8 ? 8 : letterboxProgress;
        int topHeight = 45 + step * 116 / 8;
        int bottomHeight = 36 + step * 125 / 8;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, topHeight);
        graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
        if (step != 8) {
            graphics.setColor(0x414141);
            graphics.drawLine(0, topHeight, 240, topHeight);
            graphics.drawLine(0, 320 - bottomHeight - 1, 240, 320 - bottomHeight - 1);
            graphics.setColor(0x6a6a6a);
            graphics.drawLine(0, topHeight + 1, 240, topHeight + 1);
            graphics.drawLine(0, 320 - bottomHeight - 2, 240, 320 - bottomHeight - 2);
        }
        if (letterboxText && covered && delayed) {
            drawText(texts[36], 0, 120, 160, 1, 1, 23, false, 0, 0);
        }
    }

    /**
     * Fills a full-width horizontal band and leaves the clip set to it.
     */
    private static void fillBand(Graphics g, int color, int y, int height) {
        g.setClip(0, y, 240, height);
        g.setColor(color);
        g.fillRect(0, y, 240, height);
    }

    /**
     * Reads "/cons.bin": 37 group offsets, then the groups in order. A group not in the level's
     * mask is skipped by the distance to the next offset, and the last group has nothing after it
     * to skip to. A group holds a short count and that many shorts, a short count and that many
     * ints, a row count and, if non-zero, a column count and rows of ints, and finally a short
     * count and that many ints. Errors are ignored.
     */
    private static void loadLevelConstants() {
        try {
            setInput(new DataInputStream("".getClass().getResourceAsStream("/cons.bin")));
            short[] offsets = new short[37];
            for (int i = 0; i < 37; i++) {
                offsets[i] = readShort();
            }
            for (int i = 0; i < 37; i++) {
                if ((levelConstMasks[currentLevel] & 1L << i) == 0L) {
                    if (i + 1 < 37) {
                        skip(offsets[i + 1] - offsets[i]);
                    }
                } else {
                    short shortCount = readShort();
                    constShorts[i] = new short[shortCount];
                    for (int j = 0; j < shortCount; j++) {
                        constShorts[i][j] = readShort();
                    }
                    short intCount = readShort();
                    constInts[i] = new int[intCount];
                    for (int j = 0; j < intCount; j++) {
                        constInts[i][j] = readInt();
                    }
                    short rows = readShort();
                    if (rows != 0) {
                        short columns = readShort();
                        constTables[i] = new int[rows][];
                        for (int j = 0; j < rows; j++) {
                            constTables[i][j] = new int[columns];
                            for (int k = 0; k < columns; k++) {
                                constTables[i][j][k] = readInt();
                            }
                        }
                    }
                    short valueCount = readShort();
                    constValues[i] = new int[valueCount];
                    for (int j = 0; j < valueCount; j++) {
                        constValues[i][j] = readInt();
                    }
                }
            }
            setInput(null);
        } catch (Exception e) {}
    }
}

/*
 * Runs a turn-based tile-map game on one canvas. A thread started by startGame ticks every 62 ms
 * through updateScreen, handleInput and a repaint it waits for, and all three switch on the
 * integer screenState. changeScreen runs both the exit work of the old state and the entry work of
 * the new one, so level loading, saving and image swapping hang off those transitions. Images come
 * from a packed resource file indexed by openResources and streamed by loadImages, levels come
 * from loadMap, and saves and options live in record stores. The map drawing, cursor scrolling,
 * reach flood fill, path tracing and goal and loss checks all share the public fields for tiles,
 * reach, units and the two sides.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also the Runnable for the game thread. Each screen is one integer in screenState,
 * and paint, updateScreen and handleInput each switch on it. State changes go through
 * changeScreen, except where handleKeyAction sets state 5 directly after an ability action.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Set by the constructor, so it holds the most recently built screen; getInstance hands it to
     * code that has no reference of its own.
     */
    public static GameScreen instance;

    /**
     * Shared generator seeded from the clock when the class loads, read through randomInt.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Clock snapshot taken once per pass of run. The loaders in runLoader and in state 11 refresh
     * it inside their loops so they can stop when nextTick arrives. The other timers, animTime,
     * blinkTime, repeatTime and loadDeadline, are compared against it.
     */
    public static long now;

    public static final int randomInt(int n) {
        // Dividing nextInt by MAX_VALUE / n gives a quotient from −n to n, and the absolute value
        // runs from 0 to n inclusive. For n = 10 the divisor is 214748364: MAX_VALUE / 214748364
        // is 10 and MIN_VALUE / 214748364 is −10, so 10 occurs, but only for the most extreme
        // draws. For n ≤ 0 the result is 0 and nothing is drawn from the generator.
        return n > 0 ? Math.abs(random.nextInt() / (Integer.MAX_VALUE / n)) : 0;
    }

    // integer square root by Newton iteration
    public static final int isqrt(int n) {
        // sq holds the previous estimate. Starting it at n means the first comparison in the loop
        // can never stop it.
        int sq = n;
        if (n <= 0) {
            return 0;
        }
        // The starting guess depends on the highest nonzero byte of n, which saves iterations:
        // 0x3FFF from 2^24 up, 0x3FF from 2^16, 0x3F from 2^8, 7 above 4, and n itself for 1 to 4.
        int max;
        if ((n & 0xFFFF0000) > 0) {
            if ((n & 0xFF000000) > 0) {
                max = 0x00003FFF;
            } else max = 0x000003FF;
        } else if ((n & 0x0000FF00) > 0) {
            max = 0x0000003F;
        } else if (n > 4) {
            max = 7;
        } else max = n;
        while (true) {
            // Newton step rounded up: the new estimate is the ceiling of (n / max + max) / 2. For
            // n = 360 starting at 63, the estimates go 34, 22, 19, 19.
            int sum = n / max + max;
            max = (sum >> 1) + (sum & 1);
            // The loop stops once an estimate no longer falls below the previous one, and sq keeps
            // that previous, smaller-or-equal value.
            if (sq <= max) {
                break;
            }
            sq = max;
        }
        // Rounding the step up can settle one too high when n is exactly sq·(sq − 1), and that
        // case is lowered by one. For n = 20 starting at 7, the estimates are 5 and 5; since 20 /
        // 5 = 4 with no remainder, the result becomes 4. For 360 the remainder of 18 leaves 19
        // unchanged.
        if ((n / sq == sq - 1) && (n % sq == 0)) {
            --sq;
        }
        return sq;
    }

    /**
     * Minimap shift set by centerView. On an axis where the map fits the 224 by 292 frame
     * interior, it is half the free space; otherwise it is a negative offset in proportion to the
     * scroll position.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    /**
     * Free space left inside the frame interior by a minimap at 20 pixels per tile: 224 −
     * 20·mapCols and 292 − 20·mapRows. Both are set when states 28 and 32 are entered and read by
     * centerView, where a positive value means that axis fits.
     */
    public int scaleX, scaleY;
    /**
     * When true, entering the main menu hides item 27, the update of state 4 goes on to state 35,
     * and quitting writes the options. Leaving state 4 clears it again.
     */
    public boolean fromSave;
    /**
     * Set when a stored game is to be continued. Leaving state 4 then reads the record store
     * instead of starting a fresh turn, and mode item 43 starts the stored level. The update of
     * state 4 clears it after the level is loaded.
     */
    public boolean campaignMode = false;
    /**
     * Level a stored campaign resumes at, kept in the options record. −1 means there is none and
     * hides the resume items of the menus; 100 marks a stored multiplayer game with no campaign
     * behind it.
     */
    public int unlockedLevel = -1;
    /**
     * Highest level reached, raised on entering state 40 and saved with the options. The level
     * menu lists that many levels.
     */
    public int maxProgress = 0;
    public int currentLevel = 1;
    /**
     * Text shown in the briefing: 117 + level − 1 in single player and 116 in multiplayer.
     * nextLevel raises it together with the level.
     */
    public int briefingTextId = 0;
    /**
     * Bytes of the entries loaded at startup, entries 1 to tileOffset − 1. The loading screen 11
     * counts only the remaining bytes.
     */
    public int resourceBytes;
    /**
     * Full scale of the loading bars, shared by state 2 and state 11.
     */
    public int loadTotal;
    public Thread gameThread = null;
    /**
     * Time of the next frame, 62 ms after the start of the last one. The loaders also treat it as
     * the end of the time they may spend within a tick.
     */
    public long nextTick;
    /**
     * Ten seconds after the pack was opened. The logo screen 3 gives way to the main menu once now
     * passes it.
     */
    public long loadDeadline;
    /**
     * Per-second frame count: framesThisSecond is reset to 0 whenever now reaches nextSecond and
     * is raised once per tick.
     */
    public long nextSecond;
    public int framesThisSecond;
    /**
     * Current screen. prevScreen holds the state that was left by the last changeScreen, or the
     * state saved by pauseGame.
     */
    public int screenState;
    public int prevScreen;
    /**
     * For each pack entry, its byte offset from the start of the pack and its size in bytes.
     */
    private long[][] resourceIndex;
    public short resourceCount;
    /**
     * One slot per pack entry, and the image ids used in drawing are entry numbers. loadImages
     * fills the slots, and some are set to null again to save memory.
     */
    public Image[] images;
    private InputStream resourceStream;
    /**
     * Entry the stream is positioned at, which is the entry after the last one read.
     */
    public int resourceCursor;
    public String resourcePath;
    public int totalSize;
    /**
     * Progress toward loadTotal, raised by the sizes of loaded entries and by fixed 400-point
     * steps.
     */
    public int loadProgress = 1;
    /**
     * Music and sound switch; sfxOn is the effects toggle of the options menu. Both are stored in
     * the options record.
     */
    public boolean soundOn = true;
    public boolean sfxOn = true;
    /**
     * Bit mask of the keys that are down, written by keyPressed and keyReleased and read on the
     * game thread. keysPrev is its value at the end of the previous handleInput, so the two differ
     * exactly when a key changed since then.
     */
    public short keysHeld;
    public short keysPrev;
    /**
     * Two sides, indexed by side number. When a map loads, sides[1] becomes playerSide in
     * multiplayer and aiSide in single player.
     */
    public Side[] sides;
    public Side playerSide;
    public AiSide aiSide;
    /**
     * activeSide is the side whose turn it is; turnSide is the side whose fog and view are drawn.
     * In single player turnSide stays 0, and most controls check that the two are equal.
     */
    public int activeSide;
    public int turnSide;
    public Menu mainMenu;
    public Menu unitMenu;
    public Menu actionMenu;
    public Menu attackMenu;
    public Menu modeMenu;
    public Menu optionsMenu;
    public Menu helpMenu;
    public Menu levelMenu;
    /**
     * Strike kind 0 to 2 chosen in the attack menu and passed to launchStrike from the aiming
     * screen.
     */
    public int attackType = 0;
    /**
     * Horizontal offset of the main menu while it slides in (state 1) or out (state 30).
     */
    public int slideX;
    /**
     * Raised on every side change, so turnCount >> 1 is the number of full rounds played, which
     * the story entries are keyed on.
     */
    public int turnCount;
    /**
     * Tiles drawn per frame across and down: the screen size in tiles plus 2, so 9 by 12 with
     * 32-pixel tiles. drawMap cuts these counts at the map edge.
     */
    public int viewCols,
            viewRows;
    /**
     * Minimap image at 20 pixels per tile, painted by loadMap once per level and drawn by
     * drawMinimap.
     */
    public Image buffer;
    public int mapRows,
            mapCols;
    public int mapPixelWidth,
            mapPixelHeight;
    /**
     * Tile size in pixels, set from loadLevel, which this class always calls with 32.
     */
    public byte tileWidth,
            tileHeight;
    /**
     * Scroll position: the map pixel at the screen's top-left corner, kept within 0 to maxViewX
     * and rounded to even values by clampViewX.
     */
    public int viewX,
            viewY;
    /**
     * Largest scroll position: the map size less the 240 by 320 screen.
     */
    public int maxViewX,
            maxViewY;
    /**
     * Direction bits currently moving the cursor (1 left, 2 right, 4 up, 8 down). A bit stays set
     * after its key is released, until moveCursor lands the cursor on a tile edge.
     */
    public short scrollDirs = 0;
    /**
     * Direction bits treated as held: keys in the aiming screen, or the steering set by
     * computeScroll.
     */
    public short heldDirs = 0;
    /**
     * Cursor step in pixels per tick on each axis. It rises while the cursor moves, is capped in
     * moveCursor and is lowered for braking.
     */
    public int accelX = 8,
            accelY = 8;
    /**
     * Band the cursor must stay within, measured from the view's top-left. setCursor scrolls the
     * view when the cursor comes closer than minViewX to the left or passes viewSpanX, and does
     * the same vertically.
     */
    public int minViewX,
            viewSpanX;
    public int minViewY,
            viewSpanY;
    /**
     * Tile ids indexed by [col][row] and shifted by tileOffset so they index tile images. A
     * negative id animates with the slower frame.
     */
    public byte[][] tiles;
    /**
     * Move points the selected unit has left on arriving at each tile, or −1 where it cannot go.
     * The ability actions also use it to mark target tiles.
     */
    public byte[][] reach;
    /**
     * True whenever reach does not hold a finished flood fill. startPath refuses to run while it
     * is set.
     */
    public boolean reachDirty = true;
    public long repeatTime = 0;
    /**
     * Top-left of the cursor in map pixels. At rest it is a multiple of the tile size.
     */
    public int cursorX,
            cursorY;
    /**
     * How drawMap shows the cursor: 0 draws nothing, 2 a red highlight, 3 an animated arrow, and
     * any other value corner brackets.
     */
    public byte cursorMode = 1;
    public int halfTileW,
            halfTileH;
    /**
     * Length of the bracket arms, a quarter of a tile.
     */
    public int cursorArmW,
            cursorArmH;
    /**
     * 0 or 1, flipped every 100 ms by moveCursor. It makes the brackets, ready marks and minimap
     * dots pulse.
     */
    public int pulsePhase = 0;
    /**
     * Runs 0 to 5 and advances on each paint in arrow mode. The arrow image changes every second
     * value.
     */
    public int arrowPhase = 0;
    public long blinkTime = 0;
    /**
     * Unit slots. Side 0 starts at index 0 and side 1 follows it; neutral units run from unitSplit
     * to unitCount − 1.
     */
    public Unit[] units = null;
    public int unitCount;
    /**
     * Index after the last unit of the two sides. Hover, target and range searches look only below
     * it.
     */
    public int unitSplit;
    /**
     * Path built by startPath: node 0 is the start tile and the last node is at pathLength. Each
     * node is [col, row, …], and every one gets a fresh three-int array when state 4 is left.
     */
    public int[][] pathNodes = new int[7][];
    public int pathLength = -1;
    /**
     * Pool of flood-fill nodes [col, row, flag], where flag 1 marks a node as free and 0 as in
     * use. getFreeNode reuses free nodes before adding new ones.
     */
    public Vector pathQueue = new Vector(10);
    public int storyCount;
    /**
     * Story entries of the level, each with three values. The first is the round (turnCount >> 1)
     * at which the entry appears, with 0 for a continuation and −2 for the start of the win story.
     * The second is the speaker, drawn on the left when it is 1. The third is a text offset, shown
     * as text id offset + 128.
     */
    public int[][] storyEntries = new int[25][3];
    /**
     * Story entry being shown, or the next one due.
     */
    private int storyIndex;
    public TextRenderer font;
    /**
     * Index to go back to after the story has been browsed from the unit menu, or −1 when not
     * browsing.
     */
    private int savedStoryIndex;
    /**
     * Text ids of the two corner labels, set through setBottomLabel and setSideLabel. In the map
     * state sideLabel also selects what the soft key 0x40 does.
     */
    public int bottomLabel;
    public int sideLabel;
    /**
     * Label id for the aiming screen 32.
     */
    public int helpLabel;
    /**
     * Multiplayer game: sides[1] is playerSide, /levelm is loaded, turnSide follows playerId, and
     * the story, fail rule, upgrades and AI data are skipped.
     */
    public boolean multiplayer;
    /**
     * Set for a single level chosen from the level menu. Winning it returns to the main menu, and
     * loading it saves no progress.
     */
    public boolean finalLevel;
    /**
     * Passed to Side.setup when a map loads. It is cleared once state 4 has loaded the level and
     * set again by the menu choices that start a game over.
     */
    public boolean freshLevel = true;
    /**
     * Attack animation frame from 0 to 3, shared by all attacking units and advanced once for each
     * attacking unit drawn.
     */
    public int animFrame;
    /**
     * Position reached in the two key sequences checked in state 34.
     */
    public int comboStep;
    /**
     * Newly pressed key masks that make up the first sequence in state 34.
     */
    public int[] comboKeysA = {
        2, 6, 10, 8
    };
    /**
     * Newly pressed key masks that make up the second sequence in state 34.
     */
    public int[] comboKeysB = {
        10, 5, 5
    };
    /**
     * Index of the help item chosen. State 44 shows text 95 + helpPage, and saved games keep it.
     */
    public int helpPage = 0;
    /**
     * Set to stop run. The loop also ends when gameThread no longer names the running thread.
     */
    public boolean running;
    /**
     * Step of runLoader to run on the next tick of state 2.
     */
    public int loadStep = 0;
    /**
     * Byte buffer reused by loadImages and grown to fit the largest entry read. Setting it to null
     * frees it after a large image.
     */
    public byte[] readBuffer;
    /**
     * Asks paint to redraw the panel under the gauge in state 11. It is set after scrolling and at
     * the start of loading.
     */
    public boolean redrawBar;
    /**
     * Terrain animation offsets added to image slot 69: tileAnimPhase cycles 0 to 3 and
     * tileAnimFrame 4 to 6, both every 150 ms in state 5.
     */
    public int tileAnimPhase;
    public int tileAnimFrame = 4;
    public long animTime;
    /**
     * Set after a won campaign level. The next level's load in state 4 saves progress and clears
     * it.
     */
    public boolean pendingSave;
    /**
     * Text id of the winner message in state 43.
     */
    public int winTextId = 0;
    /**
     * True only while computeReach floods, so findUnitAt ignores units on tiles the active side
     * cannot see.
     */
    public boolean propagating = false;
    /**
     * Level goal read by loadMap and tested by checkGoal. goalCount is how many of the
     * goalUnitCount goalUnits must qualify, and the rectangle bounds are inclusive tile
     * coordinates.
     */
    public byte goalType,
            goalCount,
            goalUnitCount;
    public Unit[] goalUnits = new Unit[20];
    public byte goalMinCol,
            goalMinRow,
            goalMaxCol,
            goalMaxRow;
    /**
     * Single-player fail rule with the same layout as the goal, tested by checkLoss.
     */
    public byte failType,
            failCount,
            failUnitCount;
    public Unit[] failUnits = new Unit[20];
    public byte failMinCol,
            failMinRow,
            failMaxCol,
            failMaxRow;
    /**
     * Scratch ids read from the level file before findUnitIndexById resolves them to units.
     */
    public byte[] unitIds = new byte[20];
    /**
     * Unit the action menu acts on, set when computeReach opens that menu.
     */
    public Unit selectedUnit;
    /**
     * Unit under the cursor (−1 for none), the current attack target and the number of targets,
     * all kept by updateActionHint.
     */
    public int hoverUnit = -1,
            targetUnit = -1,
            targetCount = 0;
    /**
     * First tile image entry. Map bytes are shifted by it, entries below it are loaded at startup,
     * and entries from it on are loaded in state 11.
     */
    public static int tileOffset = 16;
    /**
     * Offsets of the two labels while they slide in. Each is set to 20 and halved on every tick.
     */
    public int bottomSlide = 0,
            topSlide = 0;
    /**
     * Slot of the current player. While runLoader creates the players it serves as their counter.
     */
    public int musicIndex = 0;
    /**
     * Twelve sound players: 0 to 2 play MIDI files and 3 to 11 wave files. Slot 7 is played on
     * menu confirmations.
     */
    public Player[] players = new Player[12];
    /**
     * Set by playMusic and cleared at the start of each tick, so at most one sound starts per
     * tick.
     */
    public boolean musicPending;

    public GameScreen(boolean fs) {
        // Registers this canvas in instance and starts in state 0. State 0 has no case in paint,
        // updateScreen or handleInput, so nothing happens until startGame moves on.
        instance = this;
        this.prevScreen = 0;
        this.screenState = 0;
    }

    public final static GameScreen getInstance() {
        return instance;
    }

    public final void startGame() {
        try {
            // State 19 is entered before the thread starts, so the pack is already open and the
            // logo image loaded by the first tick. The update of state 19 then starts the loader,
            // state 2. Any exception is dropped.
            changeScreen(19);
            gameThread = new Thread(this);
            gameThread.start();
            running = false;
            setFullScreenMode(true);
            GameMIDlet.getInstance().setDisplayable(this);
        } catch (Exception ex) {
        }
    }

    public final void restorePrevState() {
        // Undoes pauseGame by going back to the state it saved.
        this.screenState = this.prevScreen;
    }

    public final void pauseGame() {
        // State 15 has no case in paint, updateScreen or handleInput, so the game stands still
        // until restorePrevState.
        this.prevScreen = this.screenState;
        this.screenState = 15;
    }

    public final void run() {
        Thread currThread = Thread.currentThread();
        this.running = false;
        // The loop runs while this thread is still gameThread and running is false. It polls every
        // 10 ms and ticks only when now reaches nextTick, at most once per 62 ms, about 16 ticks a
        // second.
        while (currThread == gameThread && !this.running) {
            now = System.currentTimeMillis();
            if (now >= nextSecond) {
                nextSecond = now + 1000L;
                framesThisSecond = 0;
            }
            if (now >= nextTick) {
                nextTick = now + 62L;
                ++framesThisSecond;
                musicPending = false;
                // State 38 ends the program: the loop is stopped, the MIDlet is told to destroy
                // itself and notify, and then the resource pack is closed.
                if (screenState == 38) {
                    this.running = true;
                    GameMIDlet.getInstance().destroyApp(true);
                    GameMIDlet.getInstance().notifyDestroyed();
                    try {
                        closeResources();
                    } catch (Exception ex) {
                    }
                    gameThread = null;
                    return;
                }
                // Update runs before input, and serviceRepaints waits until paint has finished.
                // Each tick therefore draws the state left by both, and the next tick cannot begin
                // in the middle of a paint.
                updateScreen();
                handleInput();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
    }

    public final void closeResources() throws Exception {
        // Also forgets the index and resets resourceCursor to 0, so openResources must run again
        // before loadImages.
        resourceStream.close();
        resourceStream = null;
        resourceIndex = null;
        resourceCount = 0;
        resourceCursor = 0;
    }

    public final void openResources(String path) throws Exception {
        if (resourceStream != null) {
            closeResources();
        }
        // Pack header: a short entry count, then for each entry a long offset and a long size,
        // whose sum becomes totalSize. The stream is left right after the header, which is where
        // entry 0 is read while resourceCursor is 0.
        resourcePath = path;
        resourceStream = getClass().getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(resourceStream);
        resourceCount = dis.readShort();
        totalSize = 0;
        resourceIndex = new long[resourceCount][2];
        for (int i = 0; i < resourceCount; ++i) {
            resourceIndex[i][0] = dis.readLong();
            resourceIndex[i][1] = dis.readLong();
            totalSize += resourceIndex[i][1];
        }
    }

    public final int loadImages(int from, int count) throws Exception {
        // Reads count consecutive entries, starting at from, into the image slots of the same
        // index, and returns the index after the last entry read. No skip happens when from equals
        // resourceCursor, so the stream must already sit at that entry.
        if (resourceCursor != from) {
            // Going backwards reopens the resource and skips to the entry's offset from the start.
            // Going forwards skips the gap between the two entries' offsets from the current
            // position. For example, with the cursor at 16, loadImages(3, 1) reopens the pack and
            // skips to entry 3's offset.
            if (resourceCursor > from) {
                if (resourceStream != null) {
                    resourceStream.close();
                }
                resourceStream = getClass().getResourceAsStream(resourcePath);
                resourceStream.skip(resourceIndex[from][0]);
            } else {
                resourceStream.skip(resourceIndex[from][0] - resourceIndex[resourceCursor][0]);
            }
        }
        // The buffer is kept between calls and replaced only by a larger one when an entry needs
        // it.
        if (readBuffer == null) {
            readBuffer = new byte[(int) resourceIndex[from][1]];
        }
        // count is cut back to the entries that exist, and resourceCursor is moved past them
        // before reading.
        if (from + count > resourceCount) {
            count = resourceCount - from;
        }
        resourceCursor = from + count;
        for (int i = from; i < resourceCursor; ++i) {
            int entrySize = (int) resourceIndex[i][1];
            if (readBuffer.length < entrySize) {
                readBuffer = new byte[entrySize];
            }
            int got;
            int read = 0;
            // A single read may return fewer bytes than asked for, so it repeats until the entry
            // is complete or the stream ends.
            do {
                got = resourceStream.read(readBuffer, read, entrySize - read);
                read += got;
            } while (got != -1 && read < entrySize);
            images[i] = Image.createImage(readBuffer, 0, entrySize);
        }
        return resourceCursor;
    }

    /**
     * Record layout: boolean sound, boolean effects, int unlockedLevel, int maxProgress, 10 bytes
     * in all. On first start the store is created empty, nextRecord throws, the field defaults
     * stay and the store is closed.
     */
    public final void loadOptions() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", true);
            // Only the first record is read, and saveOptions keeps the store to a single record.
            RecordEnumeration enu = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bt = new ByteArrayInputStream(enu.nextRecord());
            DataInputStream dt = new DataInputStream(bt);
            soundOn = dt.readBoolean();
            sfxOn = dt.readBoolean();
            unlockedLevel = dt.readInt();
            maxProgress = dt.readInt();
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception error) {
            }
        }
    }

    public final void saveOptions() {
        try {
            // Opens without creating the store, so this throws and writes nothing if loadOptions
            // has never created it. All old records are deleted before the one new record is
            // added, so loadOptions always finds the latest values first.
            RecordStore store = RecordStore.openRecordStore("options", false);
            for (RecordEnumeration enu = store.enumerateRecords(null, null, false);
                    enu.hasNextElement();) {
                store.deleteRecord(enu.nextRecordId());
            }
            ByteArrayOutputStream bt = new ByteArrayOutputStream();
            DataOutputStream dt = new DataOutputStream(bt);
            dt.writeBoolean(soundOn);
            dt.writeBoolean(sfxOn);
            dt.writeInt(unlockedLevel);
            dt.writeInt(maxProgress);
            store.addRecord(bt.toByteArray(), 0, bt.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // key bits: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x20/0x40 soft keys,
    // 0x80 pound, 0x100 star, 0x200 zero
    public final void keyPressed(int keyCode) {
        // Each key ORs in its bits, so several keys can be down at once. Digits 4, 6, 2, 8 and 5
        // share their bits with codes −3, −4, −1, −2 and −5, and the corner digits set two
        // direction bits at once.
        if (Canvas.KEY_NUM4 == keyCode || keyCode == -3) {
            keysHeld |= 0x0001;
        }
        if (Canvas.KEY_NUM6 == keyCode || keyCode == -4) {
            keysHeld |= 0x0002;
        }
        if (Canvas.KEY_NUM2 == keyCode || keyCode == -1) {
            keysHeld |= 0x0004;
        }
        if (Canvas.KEY_NUM8 == keyCode || keyCode == -2) {
            keysHeld |= 0x0008;
        }
        if (Canvas.KEY_NUM5 == keyCode || keyCode == -5) {
            keysHeld |= 0x0010;
        }
        if (Canvas.KEY_NUM1 == keyCode) {
            // up and left
            keysHeld |= 0x0005;
        }
        if (Canvas.KEY_NUM3 == keyCode) {
            // up and right
            keysHeld |= 0x0006;
        }
        if (Canvas.KEY_NUM7 == keyCode) {
            // down and left
            keysHeld |= 0x0009;
        }
        if (Canvas.KEY_NUM9 == keyCode) {
            // down and right
            keysHeld |= 0x000A;
        }
        if (-6 == keyCode) {
            keysHeld |= 0x0020;
        }
        if (-7 == keyCode) {
            keysHeld |= 0x0040;
        }
        if (Canvas.KEY_POUND == keyCode) {
            keysHeld |= 0x0080;
        }
        if (Canvas.KEY_STAR == keyCode) {
            keysHeld |= 0x0100;
        }
        if (Canvas.KEY_NUM0 == keyCode) {
            keysHeld |= 0x0200;
        }
    }

    public final void keyReleased(int keyCode) {
        // Clears the same bits keyPressed set. A corner digit clears both of its direction bits,
        // so releasing 1 also clears left and up even while another key for one of them is still
        // down.
        if (Canvas.KEY_NUM4 == keyCode || keyCode == -3) {
            keysHeld &= ~0x0001;
        }
        if (Canvas.KEY_NUM6 == keyCode || keyCode == -4) {
            keysHeld &= ~0x0002;
        }
        if (Canvas.KEY_NUM2 == keyCode || keyCode == -1) {
            keysHeld &= ~0x0004;
        }
        if (Canvas.KEY_NUM8 == keyCode || keyCode == -2) {
            keysHeld &= ~0x0008;
        }
        if (Canvas.KEY_NUM5 == keyCode || keyCode == -5) {
            keysHeld &= ~0x0010;
        }
        if (Canvas.KEY_NUM1 == keyCode) {
            keysHeld &= ~0x0005;
        }
        if (Canvas.KEY_NUM3 == keyCode) {
            keysHeld &= ~0x0006;
        }
        if (Canvas.KEY_NUM7 == keyCode) {
            keysHeld &= ~0x0009;
        }
        if (Canvas.KEY_NUM9 == keyCode) {
            keysHeld &= ~0x000A;
        }
        if (-6 == keyCode) {
            keysHeld &= ~0x0020;
        }
        if (-7 == keyCode) {
            keysHeld &= ~0x0040;
        }
        if (Canvas.KEY_POUND == keyCode) {
            keysHeld &= ~0x0080;
        }
        if (Canvas.KEY_STAR == keyCode) {
            keysHeld &= ~0x0100;
        }
        if (Canvas.KEY_NUM0 == keyCode) {
            keysHeld &= ~0x0200;
        }
    }

    public final void paint(Graphics graphics) {
        // Draws the current state on a fixed 240 by 320 screen. Image slot 3 is the menu
        // background, 2 the overlay drawn over it and over the fogged map, and 0 the logo. States
        // without a case draw nothing.
        switch (screenState) {
            case 1:
            case 30: {
                graphics.drawImage(images[3], 0, 0, 0);
                drawMenu(graphics, mainMenu, 240 - mainMenu.width + slideX, 120);
                return;
            }
            case 2:
            case 3:
            case 19: {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                if (screenState == 2) {
                    graphics.setColor(0x000000);
                    // Shows the percentage of loadTotal reached and a bar up to 120 pixels wide.
                    // At 2500 of 10000 it reads 25% and the bar is 30 pixels.
                    graphics.drawString("" + (loadProgress * 100 / loadTotal) + "%", 107, 266, 0);
                    graphics.drawRect(58, 240, 123, 7);
                    graphics.setColor(0x0000BB);
                    graphics.fillRect(60, 242, 120 * loadProgress / loadTotal, 4);
                }
                return;
            }
            case 6:
            case 7: {
                graphics.drawImage(images[3], 0, 0, 0);
                graphics.drawImage(images[2], 0, 0, 0);
                drawScrollPanel(graphics, 3, 40, 240 - 6, 320 - 80, 1);
                drawTopLabel(graphics, sideLabel);
                return;
            }
            case 4: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                drawCenteredLabel(graphics, 78, 120, 160);
                return;
            }
            case 5: {
                drawMap(graphics);
                sides[activeSide].draw(graphics, images);
                return;
            }
            case 11: {
                // The panel and its scrolling text are redrawn only when redrawBar asks. Every
                // tick redraws the gauge image and its needle.
                if (redrawBar) {
                    graphics.drawImage(images[3], 0, 0, 0);
                    drawPanel(graphics, 0, 0, 240, 270);
                    redrawBar = false;
                }
                // Gauge needle: needleOffset runs from −16 at the start to +16 when loading is
                // done. Half way, needleOffset = 0, isqrt(360) = 19 and the tip is at (120, 280).
                // At the end isqrt(104) = 10 and the tip is at (136, 289).
                int needleOffset = loadProgress * 32 / loadTotal - 16;
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(images[14], 240 / 2, 320, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(0x000000);
                graphics.drawLine(240 / 2 + needleOffset / 2, 320 - (isqrt(360 - (needleOffset * needleOffset)) >> 1) - 21, 240 / 2 + needleOffset, 320 - isqrt(360 - (needleOffset * needleOffset)) - 21);
                return;
            }
            case 20: {
                drawMap(graphics);
                drawMenu(graphics, actionMenu, 10, 10);
                drawTopLabel(graphics, 57);
                return;
            }
            case 21: {
                graphics.drawImage(images[3], 0, 0, 0);
                graphics.drawImage(images[2], 0, 0, 0);
                drawMenu(graphics, optionsMenu, 240 - optionsMenu.width, 120);
                return;
            }
            case 22: {
                drawMap(graphics);
                drawBottomLabel(graphics, bottomLabel);
                drawMenu(graphics, unitMenu, 10, 10);
                return;
            }
            case 23: {
                drawMap(graphics);
                graphics.setColor(0xA0A0A0);
                drawMenu(graphics, unitMenu, 10, 10);
                drawMenu(graphics, attackMenu, 40, 40);
                return;
            }
            case 24: {
                graphics.drawImage(images[3], 0, 0, 0);
                drawMenu(graphics, modeMenu, 245 - modeMenu.width, 120);
                return;
            }
            case 25: {
                graphics.drawImage(images[3], 0, 0, 0);
                drawTitledPanel(graphics, 240 / 2, 160);
                graphics.setClip(0, 0, 240, 320);
                drawBottomLabel(graphics, bottomLabel);
                drawTopLabel(graphics, sideLabel);
                return;
            }
            case 26: {
                drawMap(graphics);
                drawCenteredLabel(graphics, 77, 240 / 2, 160);
                return;
            }
            case 28: {
                drawMinimap(graphics, 20, 8 + mapOffsetX, 9 + mapOffsetY);
                graphics.setColor(0xFFFFFF);
                // Outline of the visible screen on the minimap: 240 by 320 pixels scaled to 20
                // pixels per tile, so 149 by 199 with 32-pixel tiles, placed at the scroll
                // position scaled the same way.
                graphics.drawRect(8 + mapOffsetX + (viewX * 20) / tileWidth, 9 + mapOffsetY + (viewY * 20) / tileHeight, 4800 / tileWidth - 1, 6400 / tileHeight - 1);
                drawBottomLabel(graphics, bottomLabel);
                return;
            }
            case 29: {
                drawMap(graphics);
                drawBottomBar(graphics);
                drawBottomLabel(graphics, bottomLabel);
                drawTopLabel(graphics, sideLabel);
                return;
            }
            case 31: {
                drawMap(graphics);
                drawCenteredLabel(graphics, 101, 240 / 2, 160);
                graphics.setClip(0, 0, 240, 320);
                drawTopLabel(graphics, sideLabel);
                drawBottomLabel(graphics, bottomLabel);
                return;
            }
            case 32: {
                drawMinimap(graphics, 20, 8 + mapOffsetX, 9 + mapOffsetY);
                graphics.setColor(0xFFFFFF);
                // Outlines the tile under the aiming cursor: 20 pixels square, the size of one
                // tile at minimap scale.
                graphics.drawRect(8 + mapOffsetX + (cursorX * 20) / tileWidth, 9 + mapOffsetY + (cursorY * 20) / tileHeight, 19, 19);
                drawBottomLabel(graphics, bottomLabel);
                drawTopLabel(graphics, helpLabel);
                return;
            }
            case 33: {
                drawPanel(graphics, 0, 0, 240, 320);
                drawBottomLabel(graphics, 57);
                return;
            }
            case 34: {
                // Unit details for hoverUnit, which is ≥ 0 here. State 34 is entered from the map
                // only when a unit is hovered, and the unit menu offers item 20 only then.
                Unit unit = units[hoverUnit];
                int props, rowY;
                drawFrame(graphics, 0, 0, 240, 320);
                font.drawText(graphics, 120, 15, Graphics.HCENTER);
                rowY = 15 + font.getTextHeight() + 11;
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(15, rowY - 7, 210, 1);
                font.drawString(graphics, 76, 15, rowY, Graphics.LEFT);
                // Current hp is right-aligned three character cells left of the maximum, with a
                // diagonal line drawn between the two numbers.
                font.drawNumber(graphics, unit.hp, 225 - (3 * (font.charWidth + font.charSpacing)) - 5, rowY, Graphics.RIGHT);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawLine(225 - (3 * (font.charWidth + font.charSpacing)) - 5, rowY - 2 + font.lineHeight, 225 - (3 * (font.charWidth + font.charSpacing)), rowY);
                font.drawNumber(graphics, unit.maxHp, 225, rowY, Graphics.RIGHT);
                rowY += 15;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(15, rowY, 210, 6 + 1);
                graphics.setColor(0, 255, 0);
                // The bar shows the hp share of 207 pixels: 6 of 10 hp gives 124 pixels.
                graphics.fillRect(15 + 2, rowY + 2, (207 * unit.hp) / unit.maxHp, 4);
                rowY += 17;
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(15, rowY - 3, 210, 1);
                rowY += 4;
                // Eight labels, text ids 68 to 75, each on its own 15-pixel row. The values below
                // follow in the same row order.
                for (props = 0; props < 8; ++props) {
                    font.drawString(graphics, 68 + props, 200, rowY + (props * 15), Graphics.RIGHT);
                }
                font.drawNumber(graphics, unit.mobility, 198, rowY + 0, Graphics.LEFT);
                font.drawNumber(graphics, unit.vision, 198, rowY + 15, Graphics.LEFT);
                font.drawNumber(graphics, unit.power, 198, rowY + 30, Graphics.LEFT);
                font.drawNumber(graphics, unit.range, 198, rowY + 45, Graphics.LEFT);
                font.drawNumber(graphics, unit.armor[0], 198, rowY + 60, Graphics.LEFT);
                font.drawNumber(graphics, unit.armor[1], 198, rowY + 75, Graphics.LEFT);
                font.drawNumber(graphics, unit.armor[2], 198, rowY + 90, Graphics.LEFT);
                font.drawNumber(graphics, unit.agility, 198, rowY + 105, Graphics.LEFT);
                drawBottomLabel(graphics, bottomLabel);
                return;
            }
            case 35: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawTitledPanel(graphics, 240 / 2, 160);
                return;
            }
            case 36: {
                graphics.drawImage(images[3], 0, 0, 0);
                drawMenu(graphics, helpMenu, 240 - helpMenu.width, 120);
                return;
            }
            case 37: {
                int count, upgrade;
                drawFrame(graphics, 0, 0, 240, 320);
                font.drawString(graphics, 9, 240 / 2, 40, Graphics.HCENTER);
                // One row for each of the active side's four upgrade tracks. A track at level 5
                // shows no bar. Below that, the bar shows progress toward the cost of the next
                // level in thousandths, so 30 of a 120 cost gives 250 and fills 54 of 218 pixels.
                for (count = 0; count < 4; ++count) {
                    font.drawString(graphics, 10 + count, 10, 65 + count * 25, Graphics.LEFT);
                    int dx = font.getStringWidth(10 + count);
                    font.drawNumber(graphics, sides[activeSide].upgradeLevel[count], 10 + dx, 65 + count * 25, Graphics.LEFT);
                    font.drawString(graphics, 14, 10 + dx + (font.charWidth + font.charSpacing), 65 + count * 25, Graphics.LEFT);
                    if (sides[activeSide].upgradeLevel[count] < 5) {
                        upgrade = sides[activeSide].upgradeProgress[count] * 1000 / Side.upgradeCosts[count][sides[activeSide].upgradeLevel[count]];
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(10, 80 + count * 25, 220, 6 + 1);
                        graphics.setColor(233, 210, 169);
                        graphics.fillRect(10 + 1, 81 + count * 25, 220 - 2, 6 - 1);
                        graphics.setColor(0, 255, 0);
                        graphics.fillRect(10 + 1, 81 + count * 25, ((220 - 2) * upgrade) / 1000, 6 - 1);
                    }
                }
                drawBottomLabel(graphics, bottomLabel);
                return;
            }
            case 39:
            case 42:
            case 46: {
                drawMap(graphics);
                drawTitledPanel(graphics, 240 / 2, 160);
                graphics.setClip(0, 0, 240, 320);
                drawTopLabel(graphics, sideLabel);
                drawBottomLabel(graphics, bottomLabel);
                return;
            }
            case 40:
            case 41: {
                drawMap(graphics);
                drawBottomBar(graphics);
                drawTopLabel(graphics, sideLabel);
                return;
            }
            case 45: {
                graphics.drawImage(images[3], 0, 0, 0);
                drawMenu(graphics, levelMenu, 245 - levelMenu.width, 120);
                return;
            }
            case 43: {
                drawMap(graphics);
                drawTitledPanel(graphics, 240 / 2, 160);
                drawTopLabel(graphics, sideLabel);
                return;
            }
            case 44: {
                graphics.setColor(0x00FFFF00);
                graphics.fillRect(0, 0, 240, 320);
                // Image 260 is loaded only while state 44 is active; changeScreen swaps it with
                // the menu background 3.
                graphics.drawImage(images[260], 0, 0, 0);
                font.drawString(graphics, 94, 120, 265, Graphics.HCENTER);
                font.drawString(graphics, 95 + helpPage, 120, 290, Graphics.HCENTER);
                return;
            }
        }
    }

    public final void updateScreen() {
        // Both label slides halve on every tick, whatever the state, so a label set with an offset
        // of 20 settles in five ticks: 10, 5, 2, 1, 0.
        bottomSlide >>= 1;
        topSlide >>= 1;
        switch (screenState) {
            case 1: {
                // slideX starts at the main menu width when state 1 is entered and drops to a
                // quarter on each tick, so the menu slides in from the right.
                slideX >>= 2;
                break;
            }
            case 2: {
                // runLoader does one loading step per tick and returns the number of the next
                // step.
                loadStep = runLoader(loadStep);
                return;
            }
            case 3: {
                // The logo stays until ten seconds after the pack was opened, or until a key is
                // pressed.
                if (loadDeadline < now) {
                    changeScreen(1);
                    return;
                }
                break;
            }
            case 4: {
                // Decides where play goes once the level is loaded: state 35 when fromSave is set,
                // the map when campaignMode is set, otherwise the story screen 29. The level
                // itself is loaded by state 4's exit work inside changeScreen, and campaignMode is
                // cleared only after that work has used it.
                if (fromSave) {
                    changeScreen(35);
                } else if (campaignMode) {
                    changeScreen(5);
                } else changeScreen(29);
                campaignMode = false;
                return;
            }
            case 5: {
                // Terrain animation advances every 150 ms. The two counters wrap separately, at 3
                // and at 6.
                if (now > animTime) {
                    if (++tileAnimPhase > 3) {
                        tileAnimPhase = 0;
                    }
                    if (++tileAnimFrame > 6) {
                        tileAnimFrame = 4;
                    }
                    animTime = now + 150;
                }
                // While the side is aiming, the cursor may speed up to 14 pixels per tick instead
                // of 8.
                if (sides[activeSide].aiming) {
                    moveCursor(14);
                } else {
                    moveCursor(8);
                }
                // The side is updated twice per tick, the second time only if the first update did
                // not change the screen.
                sides[activeSide].update();
                if (screenState == 5) {
                    sides[activeSide].update();
                }
                break;
            }
            case 11: {
                // Loads entries one at a time until this tick's deadline, adding each size to
                // loadProgress. Once resourceCursor reaches resourceCount − 1 the briefing screen
                // 33 follows, so the last entry is not loaded here.
                while (now < nextTick) {
                    if (resourceCursor >= resourceCount - 1) {
                        changeScreen(33);
                        return;
                    }
                    loadProgress += resourceIndex[resourceCursor][1];
                    try {
                        loadImages(resourceCursor, 1);
                    } catch (Exception error) {
                    }
                    now = System.currentTimeMillis();
                }
                break;
            }
            case 19: {
                // State 19 lasts one tick after startGame, and then the loader starts.
                changeScreen(2);
                return;
            }
            case 26: {
                // State 26 shows its label for one tick. Leaving it runs the save inside
                // changeScreen, so that label is on screen while the record store is written.
                changeScreen(5);
                return;
            }
            case 28:
            case 32: {
                if (sides[activeSide].aiming) {
                    moveCursor(14);
                } else moveCursor(8);
                break;
            }
            case 30: {
                // Slide-out after leaving the main menu: slideX grows fourfold from 1 on each
                // tick. After five ticks (4, 16, 64, 256, 1024) it passes 480, and the target kept
                // in prevScreen is entered.
                slideX <<= 2;
                if (slideX > 240 * 2) {
                    changeScreen(prevScreen);
                    return;
                }
                break;
            }
        }
    }

    public final void handleInput() {
        // Acts on key changes once per tick. Newly pressed keys go to the state's handler, and
        // newly released keys go to the active side or to the aiming cursor. When nothing has
        // changed, held keys repeat scrolling or pan the minimap.
        if (keysPrev != keysHeld) {
            short pressed;
            // keys that went down since the last tick
            if ((pressed = (short) ((keysPrev ^ keysHeld) & keysHeld)) != 0) {
                switch (screenState) {
                    case 1:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 36:
                    case 45: {
                        handleKeyAction(pressed);
                        break;
                    }
                    case 3: {
                        changeScreen(1);
                        break;
                    }
                    case 20: {
                        if ((pressed & 0x0040) != 0) {
                            changeScreen(5);
                            sides[activeSide].cancel();
                        } else {
                            handleKeyAction(pressed);
                        }
                        break;
                    }
                    case 5: {
                        // The side first sees every key change with the whole held mask. The
                        // soft-key, star and zero actions below work only for the side in view,
                        // and the soft keys only while that side's state is 10.
                        sides[activeSide].keyDown(keysHeld);
                        if ((pressed & 0x0020) != 0 && activeSide == turnSide
                                && sides[activeSide].state == 10) {
                            changeScreen(22);
                        } else if ((pressed & 0x0040) != 0
                                && activeSide == turnSide
                                && sides[activeSide].state == 10) {
                            // The soft key 0x40 follows the hint in sideLabel, which
                            // updateActionHint chose: 57 cancels, 58 jumps to the next target and
                            // starts aiming, and 64 ends the turn.
                            switch (sideLabel) {
                                case 57: {
                                    sides[activeSide].cancel();
                                    break;
                                }
                                case 58: {
                                    // findNextTarget scans downward from the index it is given, so
                                    // passing targetUnit − 1 moves on to the target after the
                                    // current one.
                                    targetUnit = findNextTarget(targetUnit - 1);
                                    cursorMode = 2;
                                    sides[activeSide].aiming = true;
                                    sides[activeSide].state = 25;
                                    break;
                                }
                                case 64: {
                                    nextTurn();
                                    break;
                                }
                            }
                        } else if ((pressed & 0x0100) != 0
                                && turnSide == activeSide) {
                            changeScreen(28);
                        } else if ((pressed & 0x0200) != 0
                                && turnSide == activeSide && hoverUnit >= 0) {
                            changeScreen(34);
                        }
                        break;
                    }
                    case 6:
                    case 7: {
                        // Fire or the soft key 0x40 closes the text; otherwise up and down scroll
                        // one line. Setting repeatTime to 0 lets a held key scroll again on the
                        // next unchanged tick, and then every 150 ms.
                        if ((pressed & 0x0010) != 0 || (pressed & 0x0040) != 0) {
                            changeScreen(1);
                        } else {
                            if ((pressed & 0x0008) != 0) {
                                font.scrollDown(1);
                            } else if ((pressed & 0x0004) != 0) {
                                font.scrollUp(1);
                            }
                            repeatTime = 0;
                        }
                        break;
                    }
                    case 11: {
                        if ((pressed & 0x0008) != 0) {
                            font.scrollDown(2);
                            redrawBar = true;
                        } else if ((pressed & 0x0004) != 0) {
                            font.scrollUp(2);
                            redrawBar = true;
                        }
                        repeatTime = 0;
                        break;
                    }
                    case 25: {
                        if ((pressed & 0x0040) != 0) {
                            changeScreen(1);
                        } else if ((pressed & 0x0020) != 0) {
                            changeScreen(36);
                        }
                        break;
                    }
                    case 41: {
                        // The soft key 0x40 moves on to state 39 with fromSave and freshLevel set.
                        // After that, any key other than up or down is ignored here.
                        if ((pressed & 0x0040) != 0) {
                            fromSave = true;
                            freshLevel = true;
                            changeScreen(39);
                            break;
                        }
                        if ((pressed & 0x0008) == 0 && (pressed & 0x0004) == 0) {
                            break;
                        }
                        // scrolling is handled as in the briefing screen
                    }
                    case 29: {
                        if ((pressed & 0x0008) != 0) {
                            font.scrollDown(1);
                        } else if ((pressed & 0x0004) != 0) {
                            font.scrollUp(1);
                        }
                        repeatTime = 0;
                        // Fire or the soft key 0x40 moves to the next story entry. Entries with
                        // round 0, and entries for the current round turnCount >> 1, are shown in
                        // turn. The first other entry returns to the map and stays in storyIndex
                        // for nextTurn. With rounds −1, 1, 0, 2 at turnCount 2, entries 1 and 2
                        // are shown and play resumes with storyIndex 3. While browsing, any
                        // nonzero round ends the list and the saved index is restored.
                        if ((pressed & 0x0010) != 0 || (pressed & 0x0040) != 0) {
                            ++storyIndex;
                            if (storyEntries[storyIndex][0] != 0
                                    && (savedStoryIndex >= 0
                                    || turnCount >> 1 != storyEntries[storyIndex][0])) {
                                if (savedStoryIndex >= 0) {
                                    storyIndex = savedStoryIndex;
                                    savedStoryIndex = -1;
                                }
                                changeScreen(5);
                                break;
                            }
                            font.setText(storyEntries[storyIndex][2] + 128, 220, 50);
                            font.setScroll(0);
                        } else if ((pressed & 0x0020) != 0) {
                            // The soft key 0x20 skips the rest: past every entry with round 0 or
                            // the current round, or, when browsing, straight back to the saved
                            // index.
                            if (savedStoryIndex < 0) {
                                while (storyEntries[storyIndex][0] == 0
                                        || turnCount >> 1 == storyEntries[storyIndex][0]) {
                                    ++storyIndex;
                                }
                            } else {
                                storyIndex = savedStoryIndex;
                                savedStoryIndex = -1;
                            }
                            changeScreen(5);
                        }
                        break;
                    }
                    case 28:
                    case 37: {
                        if ((pressed & 0x0010) != 0
                                || (pressed & 0x0100) != 0
                                || (pressed & 0x0020) != 0) {
                            changeScreen(5);
                        }
                        break;
                    }
                    case 31: {
                        if ((pressed & 0x0040) != 0) {
                            changeScreen(5);
                        } else if ((pressed & 0x0020) != 0) {
                            changeScreen(38);
                        }
                        break;
                    }
                    case 32: {
                        // The aiming cursor follows the held direction keys through setHeldKeys.
                        setHeldKeys(keysHeld);
                        if ((pressed & 0x0040) != 0) {
                            changeScreen(22);
                        } else if ((pressed & 0x0020) != 0) {
                            // A strike is launched at the cursor only when none is in progress
                            // (strikeType < 0). The map is shown again either way.
                            if (sides[activeSide].strikeType < 0) {
                                sides[activeSide].launchStrike(cursorX, cursorY, this.attackType);
                            }
                            changeScreen(5);
                        }
                        break;
                    }
                    case 33: {
                        if ((pressed & 0x0010) != 0 || (pressed & 0x0020) != 0
                                || (pressed & 0x0040) != 0) {
                            changeScreen(4);
                        } else {
                            if ((pressed & 0x0008) != 0) {
                                font.scrollDown(2);
                                redrawBar = true;
                            } else if ((pressed & 0x0004) != 0) {
                                font.scrollUp(2);
                                redrawBar = true;
                            }
                            repeatTime = 0;
                        }
                        break;
                    }
                    case 34: {
                        // Zero closes the details, and the soft key 0x20 does too, also resetting
                        // comboStep. In single player any other press is compared with the two key
                        // sequences, which share comboStep, and a press matching neither resets
                        // it. The whole newly pressed mask must match, so a corner digit is one
                        // entry. The first sequence is right, 3, 9, down, and the second is 9, 1,
                        // 1.
                        if ((pressed & 0x0200) != 0 && turnSide == activeSide) {
                            changeScreen(5);
                        } else if ((pressed & 0x0020) != 0) {
                            comboStep = 0;
                            changeScreen(5);
                        } else if (!multiplayer
                                && comboStep < comboKeysA.length
                                && pressed == comboKeysA[comboStep]) {
                            ++comboStep;
                            if (comboStep == comboKeysA.length) {
                                // Completing the first sequence enters state 40, the state
                                // nextTurn enters when checkGoal succeeds.
                                changeScreen(40);
                            }
                        } else if (!multiplayer
                                && comboStep < comboKeysB.length
                                && pressed == comboKeysB[comboStep]) {
                            ++comboStep;
                            if (comboKeysB.length == comboStep) {
                                // Completing the second clears the active side's fog over the
                                // whole map and marks all 15 markers of the other side as
                                // revealed, so drawMap shows them.
                                for (int col = 0; col < mapCols; ++col) {
                                    for (int row = 0; row < mapRows; ++row) {
                                        sides[activeSide].fog[col][row] = false;
                                    }
                                }
                                Side side = sides[activeSide].opponent();
                                for (int n = 0; n < 15; ++n) {
                                    side.markersRevealed[n] = true;
                                }
                                changeScreen(5);
                            }
                        } else {
                            comboStep = 0;
                        }
                        break;
                    }
                    case 35: {
                        if ((pressed & 0x0010) != 0) {
                            changeScreen(5);
                        }
                        break;
                    }
                    case 39: {
                        if ((pressed & 0x0020) != 0) {
                            changeScreen(33);
                        } else if ((pressed & 0x0040) != 0) {
                            fromSave = true;
                            changeScreen(1);
                        }
                        break;
                    }
                    case 40: {
                        if ((pressed & 0x0008) != 0) {
                            font.scrollDown(1);
                        } else if ((pressed & 0x0004) != 0) {
                            font.scrollUp(1);
                        }
                        repeatTime = 0;
                        if ((pressed & 0x0010) != 0 || (pressed & 0x0040) != 0) {
                            ++storyIndex;
                            // Further entries are shown until storyCount. After the last, or at
                            // once on the soft key 0x20, a single-level game returns to the main
                            // menu. A campaign instead moves to the next level with pendingSave
                            // set, so that level's load saves progress.
                            if (storyIndex < storyCount) {
                                font.setText(storyEntries[storyIndex][2] + 128, 220, 50);
                                font.setScroll(0);
                                break;
                            }
                            if (finalLevel) {
                                fromSave = true;
                                changeScreen(1);
                            } else {
                                pendingSave = true;
                                nextLevel();
                            }
                        } else if ((pressed & 0x0020) != 0) {
                            if (finalLevel) {
                                fromSave = true;
                                changeScreen(1);
                            } else {
                                pendingSave = true;
                                nextLevel();
                            }
                        }
                        break;
                    }
                    case 42: {
                        if ((pressed & 0x0020) != 0) {
                            // In multiplayer the soft key 0x20 hands the game to the other side,
                            // because state 43 names activeSide as the winner. In single player it
                            // shows the loss story 41. The soft key 0x40 goes back to the map.
                            if (multiplayer) {
                                activeSide = (activeSide + 1) % 2;
                                changeScreen(43);
                            } else {
                                changeScreen(41);
                            }
                        } else if ((pressed & 0x0040) != 0) {
                            changeScreen(5);
                        }
                        break;
                    }
                    case 43: {
                        if ((pressed & 0x0040) != 0) {
                            changeScreen(1);
                        }
                        break;
                    }
                    case 44: {
                        if ((pressed & 0x0010) != 0) {
                            changeScreen(1);
                        }
                        break;
                    }
                    case 46: {
                        if ((pressed & 0x0020) != 0) {
                            // Restarts from the stored campaign: campaignMode makes state 4 read
                            // the record store, and in single player the level is the one kept in
                            // unlockedLevel.
                            campaignMode = true;
                            if (!multiplayer) {
                                currentLevel = unlockedLevel;
                            }
                            changeScreen(33);
                        } else if ((pressed & 0x0040) != 0) {
                            changeScreen(5);
                        }
                        break;
                    }
                }
            }
            // keys that went up since the last tick
            if ((pressed = (short) (byte) ((keysPrev ^ keysHeld) & keysPrev)) != 0) {
                switch (screenState) {
                    case 5: {
                        // After a release the side gets the mask of the keys still held.
                        sides[activeSide].keyUp(keysHeld);
                        break;
                    }
                    case 32: {
                        // Released directions leave heldDirs, which makes moveCursor brake to the
                        // next tile edge.
                        heldDirs = keysHeld;
                        break;
                    }
                }
            }
            // keysPrev takes the new mask only after both passes, so each change is handled
            // exactly once.
            keysPrev = keysHeld;
            return;
        }
        // keys held without change: repeat scrolling
        switch (screenState) {
            case 6:
            case 7:
            case 29:
            case 40:
            case 41: {
                // After the first press, a held up or down key scrolls again every 150 ms.
                if (now >= repeatTime) {
                    repeatTime = now + 150;
                    if ((keysHeld & 0x0008) != 0) {
                        font.scrollDown(1);
                        return;
                    } else if ((keysHeld & 0x0004) != 0) {
                        font.scrollUp(1);
                    }
                }
                return;
            }
            case 11:
            case 33: {
                if (now >= repeatTime) {
                    repeatTime = now + 150;
                    if ((keysHeld & 0x0008) != 0) {
                        font.scrollDown(2);
                        redrawBar = true;
                        return;
                    } else if ((keysHeld & 0x0004) != 0) {
                        font.scrollUp(2);
                        redrawBar = true;
                        return;
                    }
                }
                return;
            }
            case 28: {
                // Held directions pan the minimap view 10 pixels per tick. The cursor is moved to
                // the tile at the middle of the keep-in band, so setCursor will not scroll back
                // when state 28 is left. The branch then continues into the state 32 case, which
                // updates the minimap offset.
                if ((keysHeld & 0x0001) != 0) {
                    viewX -= 10;
                } else if ((keysHeld & 0x0002) != 0) {
                    viewX += 10;
                }
                if ((keysHeld & 0x0004) != 0) {
                    viewY -= 10;
                } else if ((keysHeld & 0x0008) != 0) {
                    viewY += 10;
                }
                viewX = clampViewX(viewX);
                viewY = clampViewY(viewY);
                cursorX = colToPixel(pixelToCol(viewX + ((minViewX + viewSpanX) >> 1)));
                cursorY = rowToPixel(pixelToRow(viewY + ((minViewY + viewSpanY) >> 1)));
            }
            case 32: {
                centerView();
                return;
            }
        }
    }

    public final int changeScreen(int newState) {
        // Runs the exit work of the state being left, then the entry work for newState, then
        // records prevScreen and switches. Entry work may replace newState, and the value returned
        // is the state actually entered.
        switch (screenState) {
            case 1: {
                // Leaving the main menu goes through the slide-out state 30. The target is parked
                // in screenState so that it is stored as prevScreen below, and state 30's update
                // enters it later, when its entry work runs. For example, choosing item 28 stores
                // 24, enters 30, and about five ticks later changeScreen(24) lays out the mode
                // menu.
                screenState = newState;
                newState = 30;
                break;
            }
            case 3: {
                // The logo is no longer needed once the logo screen is left, and the title music,
                // player 0, starts.
                images[0] = null;
                musicIndex = 0;
                playMusic(musicIndex);
                break;
            }
            case 4: {
                // Leaving state 4 loads the level. Each path node gets a fresh three-int array,
                // the map is read with 32-pixel tiles from /levelm or /level<n>, and play starts
                // with side 0 and turnCount 0.
                fromSave = false;
                for (int i = 0; i < pathNodes.length; ++i) {
                    pathNodes[i] = new int[3];
                }
                if (multiplayer) {
                    loadLevel("/levelm", (byte) 32, (byte) 32);
                } else {
                    loadLevel("/level" + currentLevel, (byte) 32, (byte) 32);
                }
                freshLevel = false;
                viewCols = 240 / tileWidth + 2;
                viewRows = 320 / tileHeight + 2;
                activeSide = 0;
                turnSide = 0;
                turnCount = 0;
                // A new game starts side 0's turn at once. Progress is saved here when pendingSave
                // is set, except on level 1 and in a single-level game.
                if (!campaignMode) {
                    sides[activeSide].beginTurn();
                    if (currentLevel != 1 && !finalLevel && pendingSave) {
                        saveProgress();
                        pendingSave = false;
                    }
                } else {
                    // Continuing reads the stored game over the level just loaded, then selects
                    // the side's first unit.
                    if (!fromSave) {
                        if (multiplayer) {
                            loadGame("MultiPlLevel");
                        } else {
                            loadGame("CompanyLevel");
                        }
                    }
                    if (!multiplayer && turnCount == 0) {
                        while (storyEntries[storyIndex][0] == 0
                                || storyEntries[storyIndex][0] == 0) {
                            ++storyIndex;
                        }
                    }
                    sides[activeSide].selectUnit(sides[activeSide].firstUnit);
                }
                // Single player shows the current story entry. Multiplayer enters state 35 instead
                // of the requested target.
                if (!multiplayer) {
                    font.setText(storyEntries[storyIndex][2] + 128, 220, 50);
                    font.setScroll(0);
                } else {
                    newState = 35;
                }
                break;
            }
            case 26: {
                // Saving happens as state 26 is left, one tick after its label was drawn.
                saveProgress();
                break;
            }
            case 29: {
                setBottomLabel(61);
                // Coming back from the story restores the map label and recomputes the cursor hint
                // for the tile under the cursor.
                updateActionHint();
                break;
            }
            case 39:
            case 40: {
                stopMusic(musicIndex);
                break;
            }
            case 44: {
                try {
                    // Swaps the ending image out for the menu background 3, freeing the large
                    // image first and dropping readBuffer after the load.
                    images[260] = null;
                    Runtime.getRuntime().gc();
                    loadImages(3, 1);
                    readBuffer = null;
                    System.gc();
                } catch (Exception ex) {
                }
                break;
            }
        }
        switch (newState) {
            case 1: {
                // The main menu starts one menu width to the right and slides in. Item 27 is
                // offered only while fromSave is false, and item 29 only with a stored campaign
                // (unlockedLevel ≥ 0).
                slideX = mainMenu.width;
                if (!fromSave) {
                    mainMenu.setHidden(27, false);
                } else {
                    mainMenu.setHidden(27, true);
                }
                if (unlockedLevel >= 0) {
                    mainMenu.setHidden(29, false);
                } else {
                    mainMenu.setHidden(29, true);
                }
                layoutMenu(mainMenu);
                mainMenu.reset();
                break;
            }
            case 19: {
                try {
                    // Opens the pack, sizes images to its entry count and loads entry 0, the logo
                    // drawn by states 2, 3 and 19.
                    openResources("/resources.pak");
                    images = new Image[resourceCount];
                    loadImages(0, 1);
                } catch (Exception ex) {
                }
                // loadTotal is the bytes of entries 1 to tileOffset − 1, which loader step 0 adds
                // as it loads them, plus 6400 for the loader's sixteen 400-point steps: one at the
                // end of step 0, one each for steps 1 to 3, and twelve for the sound players.
                // Since loadProgress starts at 1, the bar ends at loadTotal + 1.
                resourceBytes = 0;
                for (int i = 1; i < tileOffset; ++i) {
                    resourceBytes += resourceIndex[i][1];
                }
                loadTotal = resourceBytes + 6400;
                loadDeadline = System.currentTimeMillis() + 10000L;
                break;
            }
            case 2: {
                // Allocates the level storage at its fixed maximum: 20 by 22 tiles, 20 units, and
                // a 400 by 440 minimap image at 20 pixels per tile.
                loadStep = 0;
                buffer = Image.createImage(400, 440);
                tiles = new byte[20][22];
                reach = new byte[20][22];
                units = new Unit[20];
                for (int i = 0; i < 20; ++i) {
                    units[i] = new Unit();
                }
                sides = new Side[2];
                for (int i = 0; i < 2; ++i) {
                    sides[0] = new Side();
                }
                playerSide = new Side();
                aiSide = new AiSide();
                break;
            }
            case 22: {
                // Every unit menu item starts hidden, so the menu stays empty when the side in
                // view is not the active one.
                for (int i = 0; i < unitMenu.itemCount; ++i) {
                    unitMenu.hidden[i] = true;
                }
                if (turnSide != activeSide) {
                    break;
                }
                // With no unit under the cursor, the selected unit is used, so the details item 20
                // can still appear.
                if (hoverUnit < 0 && sides[turnSide].selectedUnit >= 0) {
                    hoverUnit = sides[turnSide].selectedUnit;
                }
                unitMenu.setHidden(16, false);
                unitMenu.setHidden(17, false);
                if (!multiplayer) {
                    unitMenu.setHidden(19, false);
                }
                unitMenu.setHidden(24, false);
                unitMenu.setHidden(15, false);
                if (!multiplayer) {
                    unitMenu.setHidden(21, false);
                }
                unitMenu.setHidden(25, false);
                unitMenu.setHidden(22, false);
                if (unlockedLevel >= 0) {
                    unitMenu.setHidden(23, false);
                }
                if (hoverUnit >= 0) {
                    unitMenu.setHidden(20, false);
                }
                unitMenu.setHidden(26, false);
                // The strike item 18 appears only when no strike is in progress, the cooldown has
                // run out, and at least one of the three strike kinds is available. The attack
                // menu then lists exactly the available kinds.
                if (sides[activeSide].strikeType < 0
                        && sides[activeSide].strikeCooldown <= 0
                        && (sides[activeSide].strikes[0]
                        || sides[activeSide].strikes[1]
                        || sides[activeSide].strikes[2])) {
                    unitMenu.setHidden(18, false);
                    attackMenu.setHidden(39, !sides[activeSide].strikes[0]);
                    attackMenu.setHidden(40, !sides[activeSide].strikes[1]);
                    attackMenu.setHidden(41, !sides[activeSide].strikes[2]);
                    layoutMenu(attackMenu);
                    attackMenu.reset();
                }
                unitMenu.reset();
                layoutMenu(unitMenu);
                setBottomLabel(67);
                break;
            }
            case 28: {
                // Both minimap states first measure how much room a 20-pixel-per-tile map leaves
                // in the 224 by 292 frame interior, then centerView places the map.
                scaleX = 224 - 20 * mapCols;
                scaleY = 292 - 20 * mapRows;
                centerView();
                setBottomLabel(67);
                break;
            }
            case 29: {
                setBottomLabel(59);
                setSideLabel(60);
                break;
            }
            case 32: {
                scaleX = 224 - 20 * mapCols;
                scaleY = 292 - 20 * mapRows;
                centerView();
                setBottomLabel(65);
                setSideLabel(66);
                helpLabel = 66;
                break;
            }
            case 5: {
                // Tiles drawn per frame, as when the level loads. The bottom label depends on
                // whether the side in view is the active one.
                viewCols = 240 / tileWidth + 2;
                viewRows = 320 / tileHeight + 2;
                if (activeSide == turnSide) {
                    setBottomLabel(61);
                } else {
                    setBottomLabel(56);
                }
                updateActionHint();
                break;
            }
            case 6: {
                font.setText(99, 200, 204);
                font.setScroll(0);
                setSideLabel(67);
                break;
            }
            case 7: {
                font.setText(100, 224, 204);
                font.setScroll(0);
                setSideLabel(67);
                break;
            }
            case 30: {
                slideX = 1;
                break;
            }
            case 33: {
                // The first time, the tile images from tileOffset on are not loaded yet, so the
                // loading screen 11 is entered instead, with the briefing text. Its bar counts the
                // bytes still to load, and the title music player is stopped and dropped to free
                // memory. Later visits show the briefing directly, with a taller text area.
                if (images[tileOffset] == null) {
                    font.setText(briefingTextId, 220, 230 - font.lineHeight);
                    font.setScroll(0);
                    newState = 11;
                    redrawBar = true;
                    loadTotal = totalSize - resourceBytes;
                    loadProgress = 1;
                    stopMusic(0);
                    musicIndex = 1;
                    players[0] = null;
                    Runtime.getRuntime().gc();
                } else {
                    readBuffer = null;
                    System.gc();
                    font.setText(briefingTextId, 220, 230);
                }
                break;
            }
            case 34: {
                font.setText(103 + units[hoverUnit].kind, 220, 40);
                font.setScroll(0);
                setBottomLabel(67);
                break;
            }
            case 35: {
                // Announces whose turn it is by the active side's playerId, with text 82 or 83.
                if (sides[activeSide].playerId == 0) {
                    font.setText(82, 210, 1);
                } else {
                    font.setText(83, 210, 1);
                }
                break;
            }
            case 38: {
                // Options are written on quit only when fromSave is set.
                if (fromSave) {
                    saveOptions();
                }
                stopMusic(musicIndex);
                break;
            }
            case 41: {
                playMusic(2);
                // The loss story plays music 2 and starts with storyIndex at 0, showing text 127.
                storyIndex = 0;
                font.setText(127, 220, 50);
                font.setScroll(0);
                setSideLabel(15);
                break;
            }
            case 39: {
                font.setText(81, 140, 0);
                setBottomLabel(62);
                setSideLabel(63);
                break;
            }
            case 42: {
                // No break: state 42 sets its own text and then shares the label setup of state
                // 31.
                font.setText(79, 140, 0);
            }
            case 31: {
                setBottomLabel(62);
                setSideLabel(63);
                break;
            }
            case 37: {
                setBottomLabel(67);
                break;
            }
            case 43: {
                // The winner is activeSide: text 85 when it is side 0, text 84 when it is side 1.
                if (activeSide == 0) {
                    winTextId = 85;
                } else {
                    winTextId = 84;
                }
                fromSave = true;
                setSideLabel(60);
                try {
                    font.setText(winTextId, 160, 0);
                    font.setScroll(0);
                } catch (Exception ex) {
                }
                break;
            }
            case 45: {
                for (int i = 0; i < levelMenu.itemCount; ++i) {
                    // Level i + 1 is listed only when i < maxProgress, so maxProgress 3 offers
                    // levels 1 to 3.
                    levelMenu.hidden[i] = i >= maxProgress;
                }
                layoutMenu(levelMenu);
                break;
            }
            case 40: {
                playMusic(1);
                // The win story starts at the first entry with round −2 from storyIndex on.
                // maxProgress rises to the current level if it was lower.
                while (storyEntries[storyIndex][0] != -2) {
                    ++storyIndex;
                }
                font.setText(storyEntries[storyIndex][2] + 128, 220, 50);
                font.setScroll(0);
                setBottomLabel(59);
                setSideLabel(60);
                if (maxProgress < currentLevel) {
                    maxProgress = currentLevel;
                }
                break;
            }
            case 46: {
                font.setText(80, 140, 0);
                setBottomLabel(62);
                setSideLabel(63);
                break;
            }
            case 44: {
                try {
                    // The menu background is freed before the large image 260 is loaded, so the
                    // two are not held at the same time.
                    images[3] = null;
                    Runtime.getRuntime().gc();
                    loadImages(260, 1);
                    readBuffer = null;
                    System.gc();
                } catch (Exception ex) {
                }
                break;
            }
            case 24: {
                // The level select item 45 is offered only once maxProgress is above 0.
                modeMenu.setHidden(45, maxProgress <= 0);
                layoutMenu(modeMenu);
                break;
            }
            case 27: {
                // Continue path from the main menu: the mode menu is shown with level select
                // hidden, and campaignMode makes mode item 43 resume the stored level.
                campaignMode = true;
                newState = 24;
                modeMenu.setHidden(45, true);
                layoutMenu(modeMenu);
                break;
            }
            case 25: {
                setBottomLabel(62);
                setSideLabel(63);
                font.setText(102, 140, 0);
                break;
            }
        }
        prevScreen = screenState;
        screenState = newState;
        return newState;
    }

    public final void drawMenu(Graphics graphics, Menu menu, int x, int y) {
        drawMenuBox(graphics, menu, x, y, menu.width, menu.height);
    }

    public final void layoutMenu(Menu menu) {
        // Sizes a menu from its visible items. The rows are the visible count capped at
        // maxVisible, the width is the widest visible text plus 10, and the height is 15 per row
        // plus 5, so four rows give 65.
        int height = menu.countVisible(0, menu.itemCount - 1);
        if (height > menu.maxVisible) {
            height = menu.maxVisible;
        }
        int width = 0;
        for (int i = 0; i < menu.itemCount; ++i) {
            if (!menu.hidden[i]) {
                int extent = font.getStringWidth(menu.firstTextId + i);
                if (extent > width) {
                    width = extent;
                }
            }
        }
        menu.width = width + 10;
        menu.height = (height * 15) + 5;
    }

    public final void drawMenuBox(Graphics g, Menu menu, int x, int y, int w, int h) {
        int item = 0;
        int iy = y + 5;
        // The frame reaches 10 pixels beyond the menu box on every side.
        drawFrame(g, x - 10, y - 10, w + 20, h + 20);
        int n = menu.scrollTop;
        g.setColor(16776960);
        // Walks from scrollTop to the last item. Hidden items take no row, and items past
        // maxVisible are counted but not drawn. The selected item gets a 15-pixel bar behind its
        // text.
        do {
            if (!menu.hidden[n]) {
                if (n == menu.selected) {
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(x + 5, (iy - 2), w - 10, 15);
                }
                if (item < menu.maxVisible) {
                    font.drawString(g, menu.firstTextId + n, x + 5, iy, Graphics.LEFT);
                    iy += 15;
                }
                ++item;
            }
        } while (++n < menu.itemCount);
        // Scroll arrows are drawn when scrollTop plus the visible items from there exceed
        // maxVisible.
        if (item + menu.scrollTop > menu.maxVisible) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(images[5], x + w, y, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(images[4], x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final boolean checkGoal() {
        // Tests the level goal for turnSide against its opponent. Type 0 needs every opponent unit
        // dead. Type 1 needs at least goalCount of goalUnits dead, and type 2 at least goalCount
        // of them inside the inclusive rectangle. Type 3 needs one of the 15 positions in
        // turnSide's markers inside the rectangle while the opponent has not flagged that slot as
        // destroyed. Any other type never succeeds.
        Side side = sides[turnSide].opponent();
        int count = 0;
        switch (goalType) {
            case 3: {
                for (int n = 0; n < 15; ++n) {
                    if (!side.markerDestroyed[n]
                            && sides[turnSide].markers[n][0] >= goalMinCol
                            && sides[turnSide].markers[n][0] <= goalMaxCol
                            && sides[turnSide].markers[n][1] >= goalMinRow
                            && sides[turnSide].markers[n][1] <= goalMaxRow) {
                        return true;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < goalUnitCount; ++i) {
                    if (goalUnits[i].col >= goalMinCol
                            && goalUnits[i].col <= goalMaxCol
                            && goalUnits[i].row >= goalMinRow
                            && goalUnits[i].row <= goalMaxRow) {
                        ++count;
                    }
                }
                if (count >= goalCount) {
                    return true;
                }
                break;
            }
            case 1: {
                for (int i = 0; i < goalUnitCount; ++i) {
                    if (goalUnits[i].dead) {
                        ++count;
                    }
                }
                if (count >= goalCount) {
                    return true;
                }
                break;
            }
            case 0: {
                // An opponent with no units meets type 0 at once, since the loop has nothing to
                // check.
                for (int n = side.firstUnit; n < side.firstUnit + side.unitCount; ++n) {
                    if (!units[n].dead) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean checkLoss() {
        // In single player the level's fail rule is checked first: type 1 needs failCount of
        // failUnits dead, and type 2 needs failCount of them inside the fail rectangle. In every
        // mode, turnSide also loses when none of its units is alive, which includes having no
        // units at all.
        int count = 0;
        if (!multiplayer) {
            switch (failType) {
                case 1: {
                    for (int i = 0; i < failUnitCount; ++i) {
                        if (failUnits[i].dead) {
                            ++count;
                        }
                    }
                    if (count >= failCount) {
                        return true;
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < failUnitCount; ++i) {
                        if (failUnits[i].col >= failMinCol
                                && failUnits[i].col <= failMaxCol
                                && failUnits[i].row >= failMinRow
                                && failUnits[i].row <= failMaxRow) {
                            ++count;
                        }
                    }
                    if (count >= failCount) {
                        return true;
                    }
                    break;
                }
            }
        }
        for (int n = sides[turnSide].firstUnit; n < sides[turnSide].firstUnit + sides[turnSide].unitCount; ++n) {
            if (!units[n].dead) {
                return false;
            }
        }
        return true;
    }

    public final void nextTurn() {
        // The goal is tested before the loss, so a turn that meets both counts as won.
        if (checkGoal()) {
            if (multiplayer) {
                changeScreen(43);
            } else changeScreen(40);
            return;
        } else if (checkLoss()) {
            if (multiplayer) {
                // State 43 names the active side as the winner, here the other one.
                activeSide = (activeSide + 1) % 2;
                changeScreen(43);
            } else changeScreen(41);
            return;
        }
        // Otherwise the active side flips and the old reach marks are cleared. The view follows
        // the new side's playerId in multiplayer and stays on side 0 otherwise.
        activeSide = (activeSide + 1) % 2;
        clearReach();
        if (multiplayer) {
            turnSide = sides[activeSide].playerId;
        } else turnSide = 0;
        ++turnCount;
        int selected;
        // beginTurn returns a unit to select, or a negative value for none. Selecting it computes
        // and shows that unit's reach.
        if ((selected = sides[activeSide].beginTurn()) >= 0) {
            setSelectedUnit(selected, true);
        }
        if (!multiplayer) {
            // A story entry whose round has come is shown before play continues. At turnCount 3,
            // for example, an entry for round 1 opens state 29. Negative rounds never match here.
            if (turnCount >> 1 == storyEntries[storyIndex][0]
                    && storyEntries[storyIndex][0] >= 0) {
                font.setText(storyEntries[storyIndex][2] + 128, 220, 50);
                font.setScroll(0);
                changeScreen(29);
                return;
            }
            changeScreen(5);
        } else {
            // Multiplayer passes through the turn announcement, state 35, on every turn.
            changeScreen(35);
        }
    }

    public final void handleKeyAction(short pressed) {
        // Handles a newly pressed key mask for the menu states. The switch matches the whole mask,
        // so two keys pressed in the same tick do nothing.
        Menu menu = mainMenu;
        // Picks the menu that belongs to the current state; in any other state the method returns
        // at once.
        switch (screenState) {
            case 1: break;
            case 20: menu = actionMenu; break;
            case 21: menu = optionsMenu; break;
            case 22: menu = unitMenu; break;
            case 23: menu = attackMenu; break;
            case 24: menu = modeMenu; break;
            case 36: menu = helpMenu; break;
            case 45: menu = levelMenu; break;
            default: return;
        }
        switch (pressed) {
            case 4: {
                menu.moveSelection(true);
                break;
            }
            case 8: {
                menu.moveSelection(false);
                break;
            }
            case 16: {
                // playMusic stops the current player, so the click (player 7) is skipped while the
                // title music, player 0, is playing.
                if (musicIndex != 0
                        || players[musicIndex].getState() != Player.STARTED) {
                    playMusic(7);
                }
                switch (screenState) {
                    case 20: {
                        int targetsFound = 0;
                        int moveStyle = 0;
                        // Every action except item 34 first clears the move area around
                        // selectedUnit, so only the ability targets stay marked.
                        if (actionMenu.firstTextId + actionMenu.selected != 34) {
                            computeReach(selectedUnit, false);
                        }
                        switch (actionMenu.firstTextId + actionMenu.selected) {
                            case 35: {
                                // Checks every second entry of Unit.directions, from the
                                // second-last down to 0. Each neighbouring tile the ability can
                                // reach is marked with the unit's attackCost, which drawMap
                                // outlines in green.
                                for (int n = Unit.directions.length - 2; n >= 0; n -= 2) {
                                    final int col = selectedUnit.col + Unit.directions[n][0],
                                            row = selectedUnit.row + Unit.directions[n][1];
                                    if (selectedUnit.firstAbilityAt(col, row)) {
                                        targetsFound = 1;
                                        setReach(col, row, (byte) selectedUnit.attackCost);
                                    }
                                }
                                moveStyle = 20;
                                break;
                            }
                            case 36: {
                                for (int n = Unit.directions.length - 2; n >= 0; n -= 2) {
                                    final int col = selectedUnit.col + Unit.directions[n][0],
                                            row = selectedUnit.row + Unit.directions[n][1];
                                    if (selectedUnit.secondAbilityAt(col, row)) {
                                        targetsFound = 1;
                                        setReach(col, row, (byte) selectedUnit.attackCost);
                                    }
                                }
                                moveStyle = 19;
                                break;
                            }
                            case 37: {
                                for (int n = Unit.directions.length - 2; n >= 0; n -= 2) {
                                    final int col = selectedUnit.col + Unit.directions[n][0],
                                            row = selectedUnit.row + Unit.directions[n][1];
                                    if (selectedUnit.thirdAbilityAt(col, row)) {
                                        targetsFound = 1;
                                        setReach(col, row, (byte) selectedUnit.attackCost);
                                    }
                                }
                                moveStyle = 17;
                                break;
                            }
                            case 38: {
                                for (int n = Unit.directions.length - 2; n >= 0; n -= 2) {
                                    final int col = selectedUnit.col + Unit.directions[n][0],
                                            row = selectedUnit.row + Unit.directions[n][1];
                                    if (selectedUnit.fourthAbilityAt(col, row)) {
                                        targetsFound = 1;
                                        setReach(col, row, (byte) selectedUnit.attackCost);
                                    }
                                }
                                moveStyle = 18;
                                break;
                            }
                        }
                        // The effect is applied only when at least one tile qualified. The state
                        // is set straight to 5, bypassing changeScreen, so state 5's label and
                        // hint refresh do not run.
                        if (targetsFound != 0) {
                            sides[activeSide].applyEffect(selectedUnit, moveStyle);
                        }
                        screenState = 5;
                        return;
                    }
                    case 22: {
                        switch (unitMenu.firstTextId + unitMenu.selected) {
                            case 16: {
                                nextTurn();
                                break;
                            }
                            case 17: {
                                changeScreen(28);
                                break;
                            }
                            case 18: {
                                changeScreen(23);
                                break;
                            }
                            case 19: {
                                // The story list is shown from entry 1. The current index is kept
                                // in savedStoryIndex (−1 when none is kept) and restored on close.
                                savedStoryIndex = storyIndex;
                                storyIndex = 1;
                                font.setText(storyEntries[storyIndex][2] + 128, 220, 50);
                                font.setScroll(0);
                                changeScreen(29);
                                break;
                            }
                            case 20: {
                                changeScreen(34);
                                break;
                            }
                            case 21: {
                                changeScreen(37);
                                break;
                            }
                            case 22: {
                                changeScreen(26);
                                break;
                            }
                            case 23: {
                                changeScreen(46);
                                break;
                            }
                            case 24: {
                                changeScreen(1);
                                break;
                            }
                            case 25: {
                                // fromSave is set before state 42, so a later quit writes the
                                // options and the main menu hides item 27.
                                fromSave = true;
                                changeScreen(42);
                                break;
                            }
                            case 26: {
                                changeScreen(31);
                                break;
                            }
                            case 15: {
                                changeScreen(5);
                                break;
                            }
                        }
                        return;
                    }
                    case 23: {
                        switch (attackMenu.firstTextId + attackMenu.selected) {
                            case 39: {
                                this.attackType = 0;
                                changeScreen(32);
                                break;
                            }
                            case 40: {
                                this.attackType = 1;
                                changeScreen(32);
                                break;
                            }
                            case 41: {
                                this.attackType = 2;
                                changeScreen(32);
                                break;
                            }
                            case 42: {
                                changeScreen(22);
                                break;
                            }
                        }
                        return;
                    }
                    case 1: {
                        switch (mainMenu.firstTextId + mainMenu.selected) {
                            case 27: {
                                changeScreen(5);
                                break;
                            }
                            case 28: {
                                changeScreen(24);
                                break;
                            }
                            case 29: {
                                changeScreen(27);
                                break;
                            }
                            case 30: {
                                changeScreen(6);
                                break;
                            }
                            case 31: {
                                changeScreen(21);
                                break;
                            }
                            case 32: {
                                changeScreen(7);
                                break;
                            }
                            case 33: {
                                changeScreen(38);
                                break;
                            }
                        }
                        return;
                    }
                    case 21: {
                        switch (optionsMenu.firstTextId + optionsMenu.selected) {
                            case 55: {
                                changeScreen(1);
                                break;
                            }
                            case 53:
                            case 54: {
                                // Items 53 and 54 are the two faces of the effects toggle, and
                                // only one of them is visible. The visible one is hidden, the flag
                                // flips, the other is shown, and the selection moves one step onto
                                // it. With effects on, choosing 53 turns them off and selects 54.
                                optionsMenu.setHidden(53, sfxOn);
                                sfxOn = !sfxOn;
                                optionsMenu.setHidden(54, sfxOn);
                                if (sfxOn) {
                                    --optionsMenu.selected;
                                } else {
                                    ++optionsMenu.selected;
                                }
                                layoutMenu(optionsMenu);
                                break;
                            }
                            case 51:
                            case 52: {
                                optionsMenu.setHidden(51, soundOn);
                                soundOn = !soundOn;
                                // Switching sound either way first stops the player that is
                                // sounding.
                                stopMusic(musicIndex);
                                optionsMenu.setHidden(52, soundOn);
                                if (soundOn) {
                                    --optionsMenu.selected;
                                } else {
                                    ++optionsMenu.selected;
                                }
                                layoutMenu(optionsMenu);
                                break;
                            }
                        }
                        return;
                    }
                    case 24: {
                        switch (modeMenu.firstTextId + modeMenu.selected) {
                            case 43: {
                                multiplayer = false;
                                finalLevel = false;
                                if (campaignMode) {
                                    // A campaign continue uses the stored level. No stored level,
                                    // or the multiplayer marker 100, starts at level 1.
                                    // briefingTextId is 117 for level 1 and one more for each
                                    // later level.
                                    if (unlockedLevel < 0 || unlockedLevel == 100) {
                                        unlockedLevel = 1;
                                    }
                                    currentLevel = unlockedLevel;
                                    briefingTextId = 117 + currentLevel - 1;
                                    changeScreen(33);
                                } else {
                                    currentLevel = 1;
                                    // A new single-player game starts at level 1 and goes through
                                    // state 25 or the help menu 36 before the briefing.
                                    freshLevel = true;
                                    // A saved campaign is asked about first, in state 25.
                                    changeScreen(unlockedLevel >= 0 ? 25 : 36);
                                }
                                break;
                            }
                            case 44: {
                                multiplayer = true;
                                finalLevel = false;
                                // Multiplayer uses briefing text 116 and, once state 4 is left,
                                // the /levelm map.
                                briefingTextId = 116;
                                changeScreen(33);
                                break;
                            }
                            case 45: {
                                multiplayer = false;
                                // finalLevel marks a single level chosen from the level menu,
                                // which comes next.
                                finalLevel = true;
                                changeScreen(45);
                                break;
                            }
                            case 46: {
                                campaignMode = false;
                                changeScreen(1);
                                break;
                            }
                        }
                        return;
                    }
                    case 36: {
                        // Item 50 goes back to the mode menu. Any other help item opens the
                        // briefing for currentLevel and records its index in helpPage.
                        if (helpMenu.firstTextId + helpMenu.selected == 50) {
                            changeScreen(24);
                            return;
                        }
                        briefingTextId = 117 + currentLevel - 1;
                        changeScreen(33);
                        helpPage = helpMenu.selected;
                        return;
                    }
                    case 45: {
                        // Menu index 0 stands for level 1.
                        currentLevel = levelMenu.selected + 1;
                        changeScreen(36);
                        return;
                    }
                }
                break;
            }
            case 32: {
                // The soft key 0x20 steps back: from the unit menu to the map, and from the attack
                // menu to the unit menu.
                if (screenState == 22) {
                    changeScreen(5);
                } else if (screenState == 23) {
                    changeScreen(22);
                }
            }
        }
    }

    public final void loadLevel(String path, byte tw, byte th) {
        // Loads the map, then derives every pixel measure from the tile size. With 32-pixel tiles
        // the half tile is 16, the cursor arms are 8, the keep-in band runs from 32 to 176 across
        // and from 32 to 240 down, and the cursor starts at 192, 192.
        tileWidth = tw;
        tileHeight = th;
        loadMap(path);
        halfTileW = tw >> 1;
        halfTileH = th >> 1;
        cursorArmW = tw / 4;
        cursorArmH = th / 4;
        mapPixelWidth = mapCols * tw;
        mapPixelHeight = mapRows * th;
        maxViewX = mapPixelWidth - 240;
        maxViewY = mapPixelHeight - 320;
        minViewX = minViewY = 1 * tw;
        viewSpanX = 5 * tw + halfTileW;
        viewSpanY = 7 * th + halfTileH;
        cursorX = 6 * tw;
        cursorY = 6 * th;
    }

    public final void drawTile(Graphics g, int col, int row, int ix, int iy) {
        // Draws one map tile at screen position ix, iy. A negative id, and id 73, use the slower
        // frame offset 4 to 6; other ids use phase 0 to 3. Terrain types 3, 4 and 5 get an
        // animated base image from slot 69 plus that offset under the tile, and ids 69 and 73 draw
        // only that base.
        int tile = tiles[col][row];
        int index = tileAnimPhase;
        if (tile < 0) {
            tile = -tile;
            index = tileAnimFrame;
        }
        if (tile == 73) {
            index = tileAnimFrame;
        }
        byte type = getTileType(col, row);
        if (type == 3 || type == 5 || type == 4) {
            g.drawImage(images[69 + index], ix, iy, 0);
        }
        if (tile == 69 || tile == 73) {
            return;
        }
        g.drawImage(images[tile], ix, iy, 0);
    }

    public final void drawMap(Graphics g) {
        // Draws the scrolled map in layers. The layers are: fogged tiles, the overlay image 2,
        // visible tiles with their reach outlines, soft fog edges, dead units, markers, live units
        // with ready marks, and health bars. Strikes, the pound-key range view, the target count
        // and the cursor come last. All fog tests use turnSide, the side in view. The first tile
        // and the pixel offset within it come from the scroll, and w and h are cut at the map
        // edge.
        int col = viewX / tileWidth,
                row = viewY / tileHeight,
                w = viewCols,
                h = viewRows,
                px = viewX % tileWidth,
                py = viewY % tileHeight,
                sx = 0,
                sy = 0;
        int n;
        if (col + w >= mapCols) {
            w = mapCols - col;
        }
        if (row + h >= mapRows) {
            h = mapRows - row;
        }
        Side viewer = sides[turnSide];
        Side active = sides[activeSide];
        // fogged tiles go under the fog overlay
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                if (viewer.fog[col + x][row + y]) {
                    drawTile(g, col + x, row + y, sx - px, sy - py);
                }
                sy += tileHeight;
            }
            sy = 0;
            sx += tileWidth;
        }
        g.drawImage(images[2], 0, 0, 0);
        sx = 0;
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                if (!viewer.fog[col + x][row + y]) {
                    drawTile(g, col + x, row + y, sx - px, sy - py);
                }
                // Reach outlines are drawn only while the active side has a selected unit and is
                // also the side in view.
                if (active.selectedUnit < 0) {
                    sy += tileHeight;
                } else {
                    if (reach[col + x][row + y] > -1 && activeSide == turnSide) {
                        int max;
                        // A tile with fewer points left than the unit's attackCost gets a red
                        // outline and is compared against 0; any other tile gets a green outline
                        // compared against attackCost. An edge is drawn wherever the neighbour's
                        // reach is below that value, and off-map neighbours read as −1. With
                        // attackCost 10, a tile at 15 is green and gets an edge toward a neighbour
                        // at 5.
                        if (reach[col + x][row + y] < units[sides[activeSide].selectedUnit].attackCost) {
                            g.setColor(0x00FF0000);
                            max = 0;
                        } else {
                            g.setColor(0x0000FF00);
                            max = units[sides[activeSide].selectedUnit].attackCost;
                        }
                        int left = sx - px;
                        int top = sy - py;
                        if (getReach(col + x - 1, row + y) < max) {
                            g.drawLine(left, top, left, top + tileHeight - 1);
                        }
                        if (getReach(col + x + 1, row + y) < max) {
                            g.drawLine(sx + tileWidth - px - 1, top, sx + tileWidth - px - 1, top + tileHeight - 1);
                        }
                        if (getReach(col + x, row + y - 1) < max) {
                            g.drawLine(left, top, sx + tileWidth - px - 1, top);
                        }
                        if (getReach(col + x, row + y + 1) < max) {
                            g.drawLine(left, top + tileHeight - 1, left + tileWidth - 1, top + tileHeight - 1);
                        }
                    }
                    sy += tileHeight;
                }
            }
            sy = 0;
            sx += tileWidth;
        }
        sx = 0;
        // soft edge where fog meets visible tiles
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                if (viewer.fog[col + x][row + y]
                        && ((x - 1 >= 0
                        && !sides[turnSide].fog[col + x - 1][row + y])
                        || (x + 1 < w
                        && !sides[turnSide].fog[col + x + 1][row + y])
                        || (y - 1 >= 0
                        && !sides[turnSide].fog[col + x][row + y - 1])
                        || (y + 1 < h
                        && !sides[turnSide].fog[col + x][row + y + 1]))) {
                    g.drawImage(images[256], (sx - px - 4), (sy - py - 4), 0);
                }
                sy += tileHeight;
            }
            sy = 0;
            sx += tileWidth;
        }
        // dead units
        for (int i = unitCount - 1; i >= 0; --i) {
            // Dead units on visible tiles are drawn before markers and live units, so those cover
            // them.
            if (i == active.selectedUnit) {
                continue;
            }
            Unit unit;
            if ((unit = units[i]).dead
                    && !viewer.fog[unit.col][unit.row]) {
                g.drawImage(images[unit.imageBase + unit.frame],
                        unit.pixelX - viewX + halfTileW,
                        unit.pixelY - viewY + halfTileW, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        Side opponent = viewer.opponent();
        // The markers of the side in view are always drawn; the other side's markers only once
        // they are flagged as revealed.
        for (n = 15 - 1; n >= 0; --n) {
            drawSideMarker(g, viewer, n, col, row, w, h);
            if (opponent.markersRevealed[n]) {
                drawSideMarker(g, opponent, n, col, row, w, h);
            }
        }
        for (int i = unitCount - 1; i >= 0; --i) {
            Unit unit = units[i];
            if (units[i].dead
                    || viewer.fog[unit.col][unit.row]) {
                continue;
            }
            // Units with animType 0 pick a frame by state: a direction frame while moving, an
            // attack frame that advances with animFrame on each paint while attacking, and their
            // stored frame otherwise.
            if (unit.animType == 0) {
                if (unit.moving) {
                    g.drawImage(
                            images[unit.imageBase + Unit.moveFrames[unit.direction]],
                            unit.pixelX - viewX + halfTileW,
                            unit.pixelY - viewY + halfTileW,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    if (unit.attacking) {
                        if (++animFrame > 3) {
                            animFrame = 0;
                        }
                        g.drawImage(
                                images[unit.imageBase + Unit.attackFrames[unit.direction
                                        >>
                                        1] + animFrame],
                                unit.pixelX - viewX + halfTileW,
                                unit.pixelY - viewY + halfTileW,
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        g.drawImage(images[unit.imageBase + unit.frame], unit.pixelX - viewX + halfTileW,
                                unit.pixelY - viewY + halfTileW, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            } else {
                g.drawImage(images[unit.imageBase + unit.frame], unit.pixelX - viewX + halfTileW,
                        unit.pixelY - viewY + halfTileW, Graphics.VCENTER | Graphics.HCENTER);
            }
            // Ready marks are shown only for the side in view, on its own units, while it is
            // active. Image 107 sits on units that have not acted; image 106 blinks on the
            // selected unit on even pulsePhase.
            if (activeSide != turnSide
                    || unit.owner != turnSide
                    || unit.attacking) {
                continue;
            }
            if (!unit.hasActed
                    && i != viewer.selectedUnit) {
                g.drawImage(images[107], unit.pixelX - viewX + tileWidth,
                        unit.pixelY - viewY,
                        Graphics.RIGHT | Graphics.TOP);
            }
            if (i != viewer.selectedUnit || (pulsePhase % 2) != 0) {
                continue;
            }
            g.drawImage(images[106], unit.pixelX - viewX + tileWidth, unit.pixelY - viewY,
                    Graphics.TOP | Graphics.RIGHT);
        }
        // health bars: black background, then colour per owner
        g.setColor(0x00000000);
        // Bars go in two passes. First a black full-width bar is drawn for every visible unit,
        // then the hp share on top: blue for side 0 (counted from index 0), red for side 1, and
        // grey for neutral units from unitSplit on.
        for (n = unitCount - 1; n >= 0; --n) {
            drawUnitBar(g, viewer, n, tileWidth - 1);
        }
        g.setColor(172);
        for (n = sides[0].unitCount - 1; n >= 0; --n) {
            drawUnitBar(g, viewer, n, -1);
        }
        g.setColor(0x00AC0000);
        for (n = sides[1].firstUnit; n < sides[1].firstUnit + sides[1].unitCount; ++n) {
            drawUnitBar(g, viewer, n, -1);
        }
        g.setColor(0x00AAAAAA);
        for (n = unitSplit; n < unitCount; ++n) {
            drawUnitBar(g, viewer, n, -1);
        }
        // A strike is drawn when it exists and either belongs to the side in view or sits on a
        // tile that side can see. Stage above 0 and stage 0 use different images for each strike
        // kind.
        for (n = 0; n <= 1; ++n) {
            Side side;
            if ((side = sides[n]).strikeType >= 0 && (turnSide == n
                    || !viewer.fog[side.strikeCol][side.strikeRow])) {
                if (side.strikeStage > 0) {
                    if (side.strikeType == 1) {
                        g.drawImage(images[177], side.strikeX + halfTileW - viewX, side.strikeY + tileHeight / 2 - viewY,
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        g.drawImage(images[176], side.strikeX + halfTileW + 1 - viewX, side.strikeY + tileHeight / 2 - viewY,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    if (side.strikeType == 1) {
                        g.drawImage(images[237], side.strikeX + halfTileW - viewX, side.strikeY + tileHeight / 2 - viewY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(images[236], sides[n].strikeX + halfTileW - viewX, sides[n].strikeY + tileHeight / 2 - viewY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
        // pound key shows the attack range of the hovered or selected unit
        if ((keysHeld & 0x0080) != 0 && activeSide == turnSide) {
            int uid;
            if ((uid = hoverUnit) < 0) {
                uid = sides[activeSide].selectedUnit;
            }
            Unit attacker;
            // The range circle is centred on the unit with a radius of range tiles, so range 3
            // with 32-pixel tiles gives 96 pixels. Visible enemy units the unit canAttack are
            // highlighted in red.
            if (uid >= 0
                    && !(attacker = units[uid]).dead
                    && !viewer.fog[attacker.col][attacker.row]) {
                int range = attacker.range;
                g.setColor(0xFF0000);
                for (n = 0; n < unitSplit; ++n) {
                    if (n == uid) {
                        continue;
                    }
                    Unit unit;
                    if (!(unit = units[n]).dead
                            && attacker.owner != unit.owner
                            && !viewer.fog[unit.col][unit.row]
                            && attacker.canAttack(unit)) {
                        drawHighlight(g, unit.pixelX, unit.pixelY);
                    }
                }
                int radius = range * tileWidth;
                g.drawArc(attacker.pixelX - viewX + (tileWidth >> 1) - radius, attacker.pixelY - viewY + (tileHeight >> 1) - radius,
                        radius + radius, radius + radius, 0, 360);
            }
        }
        // Shows the number of attack targets in the bottom-right corner while a target exists and
        // the side in view is active.
        if (targetUnit >= 0 && activeSide == turnSide) {
            g.setColor(0x00000000);
            g.fillRect(222, 280, 18, 20);
            g.setColor(0xFF0000);
            g.drawString("" + targetCount, 227, 281, 0);
        }
        g.setColor(0x00FFFFFF);
        // While the other side acts the cursor is hidden, except in highlight mode 2.
        if (activeSide != turnSide
                && cursorMode != 2) {
            return;
        }
        switch (cursorMode) {
            case 0: {
                break;
            }
            case 2: {
                g.setColor(0x00FF0000);
                drawHighlight(g, cursorX, cursorY);
                break;
            }
            case 3: {
                arrowPhase = (arrowPhase + 1) % 6;
                g.drawImage(images[117 + arrowPhase / 2], cursorX - viewX + 1, cursorY - viewY + 1, 0);
                break;
            }
            // Mode 1, and any value without a case, draws four corner brackets whose arms are
            // cursorArmW by cursorArmH. pulsePhase pushes them one pixel outward on alternate 100
            // ms steps.
            default: {
                g.drawLine(cursorX - viewX - pulsePhase, cursorY - viewY - pulsePhase, cursorX - viewX + cursorArmW - pulsePhase,
                        cursorY - viewY - pulsePhase);
                g.drawLine(cursorX - viewX - pulsePhase, cursorY - viewY - pulsePhase,
                        cursorX - viewX - pulsePhase, cursorY - viewY - pulsePhase + cursorArmH);
                g.drawLine(cursorX - viewX - pulsePhase, cursorY - viewY + pulsePhase + tileHeight,
                        cursorX - viewX + cursorArmW - pulsePhase, cursorY - viewY + pulsePhase + tileHeight);
                g.drawLine(cursorX - viewX - pulsePhase,
                        cursorY - viewY + pulsePhase + tileHeight,
                        cursorX - viewX - pulsePhase,
                        cursorY - viewY + pulsePhase - cursorArmH + tileHeight);
                g.drawLine(cursorX - viewX + pulsePhase + tileWidth, cursorY - viewY - pulsePhase,
                        cursorX - viewX + tileWidth - cursorArmW + pulsePhase,
                        cursorY - viewY - pulsePhase);
                g.drawLine(cursorX - viewX + pulsePhase + tileWidth, cursorY - viewY - pulsePhase,
                        cursorX - viewX + tileWidth + pulsePhase,
                        cursorY - viewY - pulsePhase + cursorArmH);
                g.drawLine(cursorX - viewX + pulsePhase + tileWidth,
                        cursorY - viewY + pulsePhase + tileHeight,
                        cursorX - viewX + tileWidth - cursorArmW + pulsePhase,
                        cursorY - viewY + tileHeight + pulsePhase);
                g.drawLine(cursorX - viewX + pulsePhase + tileWidth,
                        cursorY - viewY + pulsePhase + tileHeight,
                        cursorX - viewX + tileWidth + pulsePhase,
                        cursorY - viewY + pulsePhase + tileHeight - cursorArmH);
                break;
            }
        }
    }

    public final void drawSideMarker(Graphics g, Side side, int n, int col, int row, int w, int h) {
        // Draws marker n of side only when it is not destroyed and lies inside the drawn window of
        // w by h tiles starting at col, row, centred on its tile.
        if (side.markerDestroyed[n]) {
            return;
        }
        int mx = side.markers[n][0];
        int my = side.markers[n][1];
        if (mx >= col && mx < (col + w)
                && my >= row && my < (row + h)) {
            g.drawImage(
                    images[225], colToPixel(mx)
                    - viewX + (tileWidth >> 1),
                    rowToPixel(my) - viewY + (tileHeight >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * width ≥ 0 is fixed; a negative width asks for the hp share of tileWidth − 1.
     */
    public final void drawUnitBar(Graphics g, Side side, int n, int width) {
        Unit unit;
        // Dead units, and units on tiles fogged for side, get no bar.
        if ((unit = units[n]).dead || side.fog[unit.col][unit.row]) {
            return;
        }
        if (width < 0) {
            // With 32-pixel tiles and 5 of 10 hp, the bar is 31 × 5 / 10 = 15 pixels.
            width = (tileWidth - 1) * unit.hp / unit.maxHp;
        }
        g.fillRect(unit.pixelX - viewX + 1, unit.pixelY - viewY - 3,
                width, 3);
    }

    public final void drawHighlight(Graphics g, int x, int y) {
        // Image 120 drawn 4 pixels inside the tile at map pixel x, y.
        g.drawImage(images[120],
                x - viewX + 4,
                y - viewY + 4, 0);
    }

    /**
     * keys is the raw key mask, and the directions that changed feed updateDirFlags. cursorMode
     * goes back to 1 only when no key beyond the four directions is held (mask ≤ 15).
     */
    public final void setHeldKeys(short keys) {
        // The XOR passes both presses and releases, and updateDirFlags adds all of them to
        // scrollDirs. A released direction therefore keeps moving until moveCursor brakes it onto
        // a tile edge.
        updateDirFlags((short) (this.heldDirs ^ keys));
        if (keys <= 15) {
            cursorMode = 1;
        }
        this.heldDirs = keys;
    }

    public final void moveCursor(int maxAccel) {
        // Advances the cursor by one tick. Each moving axis steps by its speed, and the speed then
        // rises by one and is capped at maxAccel, so the default of 8 with a cap of 8 moves a
        // steady 8 pixels per tick, while a cap of 14 speeds up by one per tick to 14. pulsePhase
        // flips every 100 ms whether or not the cursor moves.
        if (now > blinkTime) {
            pulsePhase = (pulsePhase + 1) % 2;
            blinkTime = now + 100;
        }
        if ((scrollDirs & 0x0F) != 0) {
            if ((scrollDirs & 1) != 0) {
                cursorX -= accelX;
                ++accelX;
            } else if ((scrollDirs & 2) != 0) {
                cursorX += accelX;
                ++accelX;
            }
            if ((scrollDirs & 4) != 0) {
                cursorY -= accelY;
                ++accelY;
            } else if ((scrollDirs & 8) != 0) {
                cursorY += accelY;
                ++accelY;
            }
            setCursor(cursorX, cursorY);
            // once the keys are let go, slow down to stop on a tile boundary
            if (scrollDirs != heldDirs) {
                // An axis whose keys are released stops only on a tile boundary. Until then, speed
                // is set to a third of the remaining distance plus 1. That never exceeds the
                // distance, so the cursor lands exactly on the edge. With 32-pixel tiles and 22
                // pixels left the steps are 8, 5, 4, 2, 2, 1.
                if ((cursorX % tileWidth) == 0 && (heldDirs & 3) == 0 && scrollDirs != 0) {
                    scrollDirs &= ~1;
                    scrollDirs &= ~2;
                    // Once both axes have stopped, the hint for the new tile is recomputed.
                    if (scrollDirs == 0) {
                        updateActionHint();
                    }
                } else if ((heldDirs & 1) == 0
                        && (heldDirs & 2) == 0) {
                    if ((scrollDirs & 2) != 0) {
                        accelX = (tileWidth - (cursorX % tileWidth)) / 3 + 1;
                    } else if ((scrollDirs & 1) != 0) {
                        accelX = (cursorX % tileWidth) / 3 + 1;
                    }
                }
                if ((cursorY % tileHeight) == 0 && (heldDirs & 12) == 0 && scrollDirs != 0) {
                    scrollDirs &= ~4;
                    scrollDirs &= ~8;
                    if (scrollDirs == 0) {
                        updateActionHint();
                    }
                } else if ((heldDirs & 4) == 0
                        && (heldDirs & 8) == 0) {
                    if ((scrollDirs & 8) != 0) {
                        accelY = (tileHeight - (cursorY % tileHeight)) / 3 + 1;
                    } else if ((scrollDirs & 4) != 0) {
                        accelY = (cursorY % tileHeight) / 3 + 1;
                    }
                }
            }
            if (accelX > maxAccel) {
                accelX = maxAccel;
            }
            if (accelY > maxAccel) {
                accelY = maxAccel;
            }
        }
    }

    public final void setCursor(int x, int y) {
        // Places the cursor, clamped so its whole tile stays on the map, then scrolls the view
        // just enough to keep it inside the keep-in band. On a map wider than the screen with
        // 32-pixel tiles, moving the cursor to 208 while viewX is 0 sets viewX to 32.
        cursorX = x;
        cursorY = y;
        cursorX = clampPixelX(cursorX);
        cursorY = clampPixelY(cursorY);
        if (cursorX - viewX < minViewX) {
            viewX = cursorX - minViewX;
        }
        if (cursorX > viewX + viewSpanX) {
            viewX = cursorX - viewSpanX;
        }
        if (cursorY - viewY < minViewY) {
            viewY = cursorY - minViewY;
        }
        if (cursorY > viewY + viewSpanY) {
            viewY = cursorY - viewSpanY;
        }
        viewX = clampViewX(viewX);
        viewY = clampViewY(viewY);
    }

    private void updateDirFlags(short diff) {
        // Adds the changed direction bits to scrollDirs and clears the opposite of a changed
        // direction, so left and right, or up and down, never move together. A change of up
        // returns before down is checked.
        scrollDirs |= diff & 15;
        if ((diff & 1) != 0) {
            scrollDirs &= ~2;
        } else if ((diff & 2) != 0) {
            scrollDirs &= ~1;
        }
        if ((diff & 4) != 0) {
            scrollDirs &= ~8;
            return;
        }
        if ((diff & 8) != 0) {
            scrollDirs &= ~4;
        }
    }

    public final short computeScroll(int targetCol, int targetRow) {
        // Steers the cursor toward a tile by setting heldDirs as if keys were held, and returns
        // the directions now moving. While moving right or down, cursorCol and cursorRow still
        // report the tile being left, so the distance is counted one less. At one tile away the
        // key is released and braking lands the cursor on the target. For example, moving right in
        // column 3 toward column 4, dx becomes 0, right is released, and moveCursor stops on
        // column 4's edge.
        int dx = targetCol - cursorCol();
        int dy = targetRow - cursorRow();
        if ((scrollDirs & 2) != 0) {
            --dx;
        }
        if ((scrollDirs & 8) != 0) {
            --dy;
        }
        // Within one tile the speed is cut to 4, so the braking stays short.
        if (Math.abs(dx) < 2
                && accelX > 4) {
            accelX = 4;
        }
        if (Math.abs(dy) < 2
                && accelY > 4) {
            accelY = 4;
        }
        if (dx > 0) {
            heldDirs |= 0x0002;
            if ((heldDirs & 1) != 0) {
                // Reversing direction halves the speed and adds one before the other direction
                // takes over.
                accelX = accelX / 2 + 1;
                heldDirs &= ~1;
            }
        } else if (dx < 0) {
            heldDirs |= 0x0001;
            if ((heldDirs & 2) != 0) {
                accelX = accelX / 2 + 1;
                heldDirs &= ~2;
            }
        } else {
            heldDirs &= ~3;
        }
        if (dy < 0) {
            heldDirs |= 0x0004;
            if ((heldDirs & 8) != 0) {
                accelY = accelY / 2 + 1;
                heldDirs &= ~8;
            }
        } else if (dy > 0) {
            heldDirs |= 0x0008;
            if ((heldDirs & 4) != 0) {
                accelY = accelY / 2 + 1;
                heldDirs &= ~4;
            }
        } else {
            heldDirs &= ~0x0C;
        }
        updateDirFlags(heldDirs);
        return (short) (scrollDirs & 0x0F);
    }

    public final int clampPixelX(int value) {
        // Keeps a tile's left edge on the map, from 0 to mapPixelWidth − tileWidth.
        if (value < 0) return 0;
        if (value > mapPixelWidth - tileWidth) return mapPixelWidth - tileWidth;
        return value;
    }

    public final int clampPixelY(int value) {
        if (value < 0) return 0;
        if (value > mapPixelHeight - tileHeight) return mapPixelHeight - tileHeight;
        return value;
    }

    public final int clampViewX(int value) {
        // Keeps the scroll between 0 and maxViewX, and rounds odd values up to even, so 33 becomes
        // 34.
        if (value < 0) return 0;
        if (value > maxViewX) return maxViewX;
        return value + value % 2;
    }

    public final int clampViewY(int value) {
        if (value < 0) return 0;
        if (value > maxViewY) return maxViewY;
        return value + value % 2;
    }

    public final int clampCol(int value) {
        // Clamps to a valid column index, 0 to mapCols − 1.
        if (value < 0) return 0;
        if (value >= mapCols) return mapCols - 1;
        return value;
    }

    public final int clampRow(int value) {
        if (value < 0) return 0;
        if (value >= mapRows) return mapRows - 1;
        return value;
    }

    public final int colToPixel(int col) {
        return col * tileWidth;
    }

    public final int rowToPixel(int row) {
        return row * tileHeight;
    }

    public final int pixelToCol(int x) {
        return x / tileWidth;
    }

    public final int pixelToRow(int y) {
        return y / tileHeight;
    }

    public final int colToScreenX(int col) {
        return col * tileWidth - viewX;
    }

    public final int rowToScreenY(int row) {
        return row * tileHeight - viewY;
    }

    public final int snapToCol(int x) {
        return pixelToCol(x) * tileWidth;
    }

    public final int snapToRow(int y) {
        return pixelToRow(y) * tileHeight;
    }

    public final int cursorCol() {
        // Column of the cursor's left edge. While the cursor moves right it stays the column being
        // left until the next edge is reached.
        return cursorX / tileWidth;
    }

    public final int cursorRow() {
        return cursorY / tileHeight;
    }

    public final boolean inBounds(int col, int row) {
        // True only for tiles on the map.
        if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) return false;
        return true;
    }

    public final void unlockTile(int col, int row) {
        // Turns a connected region of type-5 tiles with ids 16 to 18 into ids 19 to 21, which are
        // type 4, and spreads to the four neighbours. A changed tile is no longer type 5, so it is
        // not entered again; off-map neighbours read as type 6.
        if (getTileType(col, row) != 5) return;
        switch (tiles[col][row]) {
            case 16: tiles[col][row] = 19;
            break;
            case 17: tiles[col][row] = 20;
            break;
            case 18: tiles[col][row] = 21;
            break;
        }
        unlockTile(col + 1, row);
        unlockTile(col - 1, row);
        unlockTile(col, row - 1);
        unlockTile(col, row + 1);
    }

    public final void updateTileFlags(int col, int row) {
        // Locks the region at col, row. Then every unit standing on a type-5 tile is removed
        // through the active side, and every marker of either side on a type-5 tile is flagged as
        // destroyed.
        lockTile(col, row);
        for (int n = 0; n < unitCount; ++n) {
            if (getTileType(units[n].col, units[n].row) != 5) {
                continue;
            }
            sides[activeSide].removeUnit(units[n]);
        }
        for (int n = 0; n < sides.length; ++n) {
            for (int i = 0; i < 15; ++i) {
                if (sides[n].markerDestroyed[i]
                        || getTileType(
                        sides[n].markers[i][0], sides[n].markers[i][1]) != 5) {
                    continue;
                }
                sides[n].markerDestroyed[i] = true;
            }
        }
    }

    public final void lockTile(int col, int row) {
        // Reverse of unlockTile: a connected type-4 region with ids 19 to 21 becomes ids 16 to 18,
        // which are type 5.
        if (getTileType(col, row) != 4) return;
        switch (tiles[col][row]) {
            case 19: tiles[col][row] = 16;
            break;
            case 20: tiles[col][row] = 17;
            break;
            case 21: tiles[col][row] = 18;
            break;
        }
        lockTile(col - 1, row);
        lockTile(col + 1, row);
        lockTile(col, row - 1);
        lockTile(col, row + 1);
    }

    public final byte getTileState(int col, int row, boolean checkUnits) {
        // Passability for the active side. Off-map tiles, tiles the active side blocks, tiles the
        // opponent blocks for the active side's playerId and, when checkUnits is set, tiles
        // holding a live unit all read as 6. Any other tile reads as its terrain type.
        byte state = 0;
        if (!inBounds(col, row)) {
            state = 6;
        } else if (sides[activeSide].isBlocked(col, row)) {
            state = 6;
        } else {
            Side side = sides[activeSide].opponent();
            if (side.blocksAt(col, row, sides[activeSide].playerId)) {
                state = 6;
            } else if (checkUnits
                    && findUnitAt(col, row) != null) {
                state = 6;
            } else state = getTileType(col, row);
        }
        return state;
    }

    public final byte getTileStateChecked(int col, int row) {
        return getTileState(col, row, true);
    }

    public final byte getTileType(int col, int row) {
        // Maps a tile id, ignoring its sign, to a terrain type by range: 16–18 → 5, 19–21 → 4,
        // 22–33 → 0, 34–37 → 7, 38–48 → 1, 49–75 → 3, 76–86 → 2, 87–94 → 9. Any other id, and any
        // off-map tile, gives 6.
        if (!inBounds(col, row)) {
            return 6;
        }
        int tileId = Math.abs(tiles[col][row]);
        if (tileId >= 16 && tileId <= 18) {
            return 5;
        } else if (tileId >= 19 && tileId <= 21) {
            return 4;
        } else if (tileId >= 22 && tileId <= 31) {
            return 0;
        } else if (tileId >= 32 && tileId <= 33) {
            return 0;
        } else if (tileId >= 34 && tileId <= 37) {
            return 7;
        } else if (tileId >= 38 && tileId <= 48) {
            return 1;
        } else if (tileId >= 49 && tileId <= 75) {
            return 3;
        } else if (tileId >= 76 && tileId <= 86) {
            return 2;
        } else if (tileId >= 87 && tileId <= 94) {
            return 9;
        }
        return 6;
    }

    public final Unit findUnitAt(int col, int row) {
        // Returns the lowest-index live unit on the tile, or null. While propagating, a unit on a
        // tile fogged for the active side is ignored, so a hidden unit does not shape the move
        // area.
        Unit result = null;
        for (int n = 0; n < unitCount; ++n) {
            Unit unit;
            if ((unit = units[n]).dead || col != unit.col
                    || row != unit.row
                    || (propagating && sides[activeSide].fog[col][row])) {
                continue;
            }
            result = unit;
            break;
        }
        return result;
    }

    public final void clearReach() {
        // Marks every tile as unreachable, flags reach as not describing a fill, and frees every
        // pool node for reuse.
        reachDirty = true;
        for (int col = mapCols - 1; col >= 0; --col) {
            for (int row = mapRows - 1; row >= 0; --row) {
                reach[col][row] = -1;
            }
        }
        for (int n = pathQueue.size() - 1; n >= 0; --n) {
            ((int[]) pathQueue.elementAt(n))[2] = 1;
        }
    }

    public final byte getReach(int col, int row) {
        // Off-map reads as −1, the same as unreachable, so outlines and path steps treat the map
        // edge like a blocked tile.
        if (!inBounds(col, row)) {
            return -1;
        }
        return reach[col][row];
    }

    public final void loadMap(String path) {
        // Reads a level file into tiles, units, both sides, the goal, the fail rule and the story,
        // painting the minimap into buffer as it goes. Any read error is dropped, leaving the
        // fields not yet reached as they were.
        int n = 0;
        DataInputStream dis;
        InputStream stream;
        try {
            stream = getClass().getResourceAsStream(path);
            dis = new DataInputStream(stream);
            // Header: the column and row counts as one byte each, then one tile byte per cell in
            // row order.
            mapCols = dis.readByte();
            mapRows = dis.readByte();
            Graphics minimap = buffer.getGraphics();
            minimap.setColor(0x006A6652);
            minimap.fillRect(0, 0, 400, 440);
            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    tiles[col][row] = dis.readByte();
                    // Stored ids are moved away from zero by tileOffset so they index tile images,
                    // keeping the sign: 5 becomes 21 and −3 becomes −19.
                    if (tiles[col][row] < 0) {
                        tiles[col][row] -= tileOffset;
                    } else tiles[col][row] += tileOffset;
                    reach[col][row] = -1;
                    // minimap colour tile for the terrain type
                    switch (getTileType(col, row)) {
                        // Minimap colour image by terrain type. Types without a case, such as 6
                        // and 9, use image 97, the same as type 0.
                        case 0: n = 97;
                        break;
                        case 1: n = 103;
                        break;
                        case 2: n = 96;
                        break;
                        case 3: n = 104;
                        break;
                        case 4: n = 95;
                        break;
                        case 5: n = 105;
                        break;
                        case 7: n = 98;
                        break;
                        default: n = 97;
                    }
                    minimap.drawImage(images[n], col * 20, row * 20, 0);
                }
            }
            // Unit counts: the total, side 0's, side 1's, and then one byte that is skipped.
            unitCount = dis.readByte();
            byte playerCount = dis.readByte();
            byte aiCount = dis.readByte();
            dis.readByte();
            // setup gets each side's first unit index and unit count: 0 and playerCount for side
            // 0, then playerCount and aiCount for side 1, which is playerSide in multiplayer and
            // aiSide otherwise.
            sides[0].setup(0,
                    playerCount,
                    (short) 0,
                    freshLevel);
            if (multiplayer) {
                playerSide.setup(playerCount,
                        aiCount,
                        (short) 1,
                        freshLevel);
                sides[1] = playerSide;
            } else {
                aiSide.setupAi(playerCount,
                        aiCount,
                        (short) 1);
                sides[1] = aiSide;
            }
            int i;
            // Each unit record is five bytes, type, id, row, col and direction, which init takes
            // in the order id, row, type, col, owner, direction. Every side unit reveals the area
            // around it for its side, according to its vision.
            for (i = 0; i < playerCount; ++i) {
                byte type = dis.readByte();
                byte id = dis.readByte();
                byte row = dis.readByte();
                byte col = dis.readByte();
                byte direction = dis.readByte();
                units[i].init(id,
                        row,
                        type,
                        col,
                        0,
                        direction);
                sides[0].reveal(units[i].col,
                        units[i].row,
                        units[i].vision);
            }

            AiSide ai = null;
            if (!multiplayer) {
                ai = (AiSide) sides[1];
            }
            for (; i < playerCount + aiCount; ++i) {
                byte type = dis.readByte();
                byte id = dis.readByte();
                byte row = dis.readByte();
                byte col = dis.readByte();
                byte direction = dis.readByte();
                units[i].init(id,
                        row,
                        type,
                        col,
                        1,
                        direction);
                // n is the unit's index within side 1. A behaviour byte follows each record.
                // Behaviours 3 and 4 add a target tile, 5 adds a trigger turn and range plus a
                // target, and 6 adds a guard range, a trigger range and a target.
                n = i - sides[1].firstUnit;
                if (!multiplayer) {
                    ai.controlledUnits[n] = units[i];
                }
                byte behaviour = dis.readByte();
                if (!multiplayer) {
                    ai.behaviours[n] = behaviour;
                }
                switch (behaviour) {
                    case 3:
                    case 4: {
                        ai.targets[n][0] = dis.readByte();
                        ai.targets[n][1] = dis.readByte();
                        break;
                    }
                    case 5: {
                        ai.triggerTurns[n] = dis.readByte();
                        ai.triggerRanges[n] = dis.readByte();
                        ai.targets[n][0] = dis.readByte();
                        ai.targets[n][1] = dis.readByte();
                        break;
                    }
                    case 6: {
                        ai.guardRanges[n] = dis.readByte();
                        ai.triggerRanges[n] = dis.readByte();
                        ai.targets[n][0] = dis.readByte();
                        ai.targets[n][1] = dis.readByte();
                        break;
                    }
                }
                sides[1].reveal(units[i].col,
                        units[i].row,
                        units[i].vision);
            }
            // unitSplit marks the end of the two sides' units. The remaining records are neutral
            // units with owner 2, and they reveal nothing.
            unitSplit = i;
            if (!multiplayer) {
                ai.prepare();
            }
            for (; i < unitCount; ++i) {
                byte type = dis.readByte();
                byte id = dis.readByte();
                byte row = dis.readByte();
                byte col = dis.readByte();
                byte direction = dis.readByte();
                units[i].init(id,
                        row,
                        type,
                        col,
                        2,
                        direction);
            }
            // Marker positions are read for side 1 only, followed by three strike flags for each
            // side. In single player, a level where side 1 has strike kind 1 or 2 also gives the
            // AI its target tile.
            byte markerCount = dis.readByte();
            for (i = 0; i < markerCount; ++i) {
                sides[1].markers[i][0] = dis.readByte();
                sides[1].markers[i][1] = dis.readByte();
                sides[1].markerDestroyed[i] = false;
            }
            for (i = 0; i < 3; ++i) {
                if (dis.readByte() != 0) {
                    sides[0].strikes[i] = true;
                } else sides[0].strikes[i] = false;
            }
            for (i = 0; i < 3; ++i) {
                if (dis.readByte() != 0) {
                    sides[1].strikes[i] = true;
                } else sides[1].strikes[i] = false;
            }
            if (!multiplayer && (sides[1].strikes[1]
                    || sides[1].strikes[2])) {
                ai.strikeTargetCol = dis.readByte();
                ai.strikeTargetRow = dis.readByte();
            }
            // The goal and fail rules list unit ids, which are resolved to units after reading.
            // Their counts stay 0 for types that carry none.
            goalType = dis.readByte();
            goalUnitCount = 0;
            goalCount = 0;
            switch (goalType) {
                case 1: {
                    goalCount = dis.readByte();
                    goalUnitCount = dis.readByte();
                    for (i = 0; i < goalUnitCount; ++i) {
                        unitIds[i] = dis.readByte();
                    }
                    break;
                }
                case 2: {
                    goalCount = dis.readByte();
                    goalUnitCount = dis.readByte();
                    for (i = 0; i < goalUnitCount; ++i) {
                        unitIds[i] = dis.readByte();
                    }
                    goalMinCol = dis.readByte();
                    goalMinRow = dis.readByte();
                    goalMaxCol = dis.readByte();
                    goalMaxRow = dis.readByte();
                    break;
                }
                case 3: {
                    goalMinCol = dis.readByte();
                    goalMinRow = dis.readByte();
                    goalMaxCol = dis.readByte();
                    goalMaxRow = dis.readByte();
                    break;
                }
            }
            for (i = 0; i < goalUnitCount; ++i) {
                goalUnits[i] = units[findUnitIndexById(unitIds[i])];
            }
            failType = dis.readByte();
            failUnitCount = 0;
            failCount = 0;
            switch (failType) {
                case 1: {
                    failCount = dis.readByte();
                    failUnitCount = dis.readByte();
                    for (i = 0; i < failUnitCount; ++i) {
                        unitIds[i] = dis.readByte();
                    }
                    break;
                }
                case 2: {
                    failCount = dis.readByte();
                    failUnitCount = dis.readByte();
                    for (i = 0; i < failUnitCount; ++i) {
                        unitIds[i] = dis.readByte();
                    }
                    failMinCol = dis.readByte();
                    failMinRow = dis.readByte();
                    failMaxCol = dis.readByte();
                    failMaxRow = dis.readByte();
                    break;
                }
            }
            for (i = 0; i < failUnitCount; ++i) {
                failUnits[i] = units[findUnitIndexById(unitIds[i])];
            }
            // The stored count does not include entry 0, which is fixed here: round −1, speaker 1
            // and text offset 127. Play starts at entry 1 with no browse index saved.
            storyCount = dis.readByte() + 1;
            storyEntries[0][0] = -1;
            storyEntries[0][1] = 1;
            storyEntries[0][2] = 127;
            for (i = 1; i < storyCount; ++i) {
                storyEntries[i][0] = dis.readByte();
                storyEntries[i][1] = dis.readByte();
                storyEntries[i][2] = dis.readByte();
            }
            storyIndex = 1;
            savedStoryIndex = -1;
            stream.close();
        } catch (Exception e) {
        }
    }

    public final int findUnitIndexById(int id) {
        // Index of the highest-numbered unit with this id, or −1 when there is none.
        for (int i = unitCount - 1; i >= 0; --i) {
            if (units[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public final boolean startPath(int col, int row) {
        // Builds a path in pathNodes from tile col, row toward the unit whose reach is stored,
        // with node 0 at the given tile. It stops at once when reach is stale or the tile was
        // never reached.
        pathLength = -1;
        if (reachDirty || reach[col][row] == -1) {
            return false;
        }
        pathNodes[++pathLength][0] = col;
        pathNodes[pathLength][1] = row;
        return extendPath(pathNodes[pathLength]);
    }

    public final boolean extendPath(int[] node) {
        // Steps to the neighbour with the most points left, provided it has more than the current
        // tile, which makes it the neighbour nearer the unit's start. It then recurses until no
        // neighbour is higher. The unit's own tile holds the most points, so the path ends there.
        // From a tile with 10 left, neighbours at 20 and 15 lead to the one at 20, and on a tie
        // the first one found in scan order is kept.
        int bestCost = -1;
        int dir = 0;
        int currCost = reach[node[0]][node[1]];
        for (int n = Unit.directions.length - 2; n >= 0; n -= 2) {
            int col = node[0] + Unit.directions[n][0];
            int row = node[1] + Unit.directions[n][1];
            if (inBounds(col, row)
                    && reach[col][row] > bestCost
                    && reach[col][row] > currCost) {
                bestCost = reach[col][row];
                dir = n;
            }
        }
        if (bestCost != -1) {
            pathNodes[++pathLength][0] = node[0] + Unit.directions[dir][0];
            pathNodes[pathLength][1] = node[1] + Unit.directions[dir][1];
            return extendPath(pathNodes[pathLength]);
        }
        return false;
    }

    public final void setSelectedUnit(int n, boolean show) {
        // Selecting a unit means computing, and showing, its reach; n indexes units.
        computeReach(units[n], show);
    }

    public final void computeReach(Unit unit, boolean show) {
        // With show set, and only for the side in view, the action menu is built from the unit's
        // four abilities and opened when any of them exists. The reach work follows.
        if (show && activeSide == turnSide) {
            boolean attackPossible = false;
            if (unit.hasFourthAbility()) {
                attackPossible = true;
                actionMenu.setHidden(38, false);
            } else actionMenu.setHidden(38, true);
            if (unit.hasThirdAbility()) {
                attackPossible = true;
                actionMenu.setHidden(37, false);
            } else actionMenu.setHidden(37, true);
            if (unit.hasFirstAbility()) {
                attackPossible = true;
                actionMenu.setHidden(35, false);
            } else actionMenu.setHidden(35, true);
            if (unit.hasSecondAbility()) {
                attackPossible = true;
                actionMenu.setHidden(36, false);
            } else actionMenu.setHidden(36, true);
            // Not while state 4 is left: its exit work loads the level and the saved game, and
            // changeScreen(20) would run that work again.
            if (attackPossible && screenState != 4) {
                selectedUnit = unit;
                actionMenu.reset();
                layoutMenu(actionMenu);
                changeScreen(20);
            }
        }
        // The unit's tile comes from its pixel position, so a unit in mid-move counts on the tile
        // its top-left corner lies in.
        int unitCol = pixelToCol(unit.pixelX);
        int unitRow = pixelToRow(unit.pixelY);
        int range = unit.mobility / 10;
        if (!show) {
            // Clearing sets reachDirty, so startPath refuses until the next fill. mobility 30
            // clears a 7 by 7 square, and setReach skips the cells that are off the map.
            reachDirty = true;
            for (int col = unitCol - range; col <= unitCol + range; ++col) {
                for (int row = unitRow - range; row <= unitRow + range; ++row) {
                    setReach(col, row, (byte) -1);
                }
            }
        } else {
            // All pool nodes are freed, and one is taken for the start tile, which holds the
            // unit's remaining moves.
            for (int n = pathQueue.size() - 1; n >= 0; --n) {
                ((int[]) pathQueue.elementAt(n))[2] = 1;
            }
            int[] front = getFreeNode(pathQueue, 3);
            front[0] = unitCol;
            front[1] = unitRow;
            reachDirty = false;
            reach[unitCol][unitRow] = (byte) unit.remainingMoves;
            propagating = true;
            // flood fill of the remaining move points
            int changes;
            // Each pass relaxes the four neighbours of every node in use. A neighbour takes the
            // node's points less unitMoveCost when that result is not negative and beats its
            // current value, and it then becomes a node in use. A node that improves nothing is
            // retired, and passes repeat until one changes nothing. With 30 points and steps
            // costing 10, tiles get 20, 10 and 0.
            do {
                changes = 0;
                for (int n = pathQueue.size() - 1; n >= 0; --n) {
                    int[] tile;
                    if ((tile = (int[]) pathQueue.elementAt(n))[2]
                            == 1) {
                        continue;
                    }
                    boolean improved = false;
                    for (int i = Unit.directions.length - 2; i >= 0; i -= 2) {
                        final int col = tile[0] + Unit.directions[i][0],
                                row = tile[1] + Unit.directions[i][1];
                        if (!inBounds(col, row)) {
                            continue;
                        }
                        int left = reach[tile[0]][tile[1]] - unitMoveCost(unit, col, row);
                        if ((reach[col][row] == -1 || reach[col][row] < left)
                                && left >= 0) {
                            ++changes;
                            improved = true;
                            reach[col][row] = (byte) left;
                            int[] next = getFreeNode(pathQueue, 3);
                            next[0] = col;
                            next[1] = row;
                        }
                    }
                    if (!improved) {
                        tile[2] = 1;
                    }
                }
            } while (changes != 0);
            propagating = false;
        }
    }

    public static final int[] getFreeNode(Vector list, int size) {
        // Returns a pool node marked in use ([2] = 0): the highest-index free one ([2] == 1), or
        // else a new array of the given size appended to list. size must be at least 3.
        int[] node = null;
        for (int n = list.size() - 1; n >= 0; --n) {
            if ((node = (int[]) list.elementAt(n))[2]
                    == 1) {
                break;
            }
            node = null;
        }
        if (node == null) {
            list.addElement(node = new int[size]);
        }
        node[2] = 0;
        return node;
    }

    public final void setReach(int col, int row, byte value) {
        // Writes only on the map, so callers may pass neighbours past the edge.
        if (inBounds(col, row)) {
            reach[col][row] = value;
        }
    }

    public final int moveCost(int col, int row) {
        return moveCostAt(col, row, true);
    }

    public final int moveCostAt(int col, int row, boolean checkUnits) {
        // Base cost by tile state: type 1 costs 0, type 4 costs 5, type 0 costs 10, type 2 costs
        // 20, types 3 and 5 cost 100, and types 6 to 9 cost 1000, which covers off-map, blocked
        // and occupied tiles. States without a case keep 10.
        int cost = 10;
        switch (getTileState(col, row, checkUnits)) {
            case 2: {
                cost = 20;
                break;
            }
            case 4: {
                cost = 5;
                break;
            }
            case 1: {
                cost = 0;
                break;
            }
            case 0: {
                cost = 10;
                break;
            }
            case 5:
            case 3: {
                cost = 100;
                break;
            }
            case 6:
            case 9:
            case 8:
            case 7: {
                cost = 1000;
                break;
            }
        }
        return cost;
    }

    public final int unitMoveCost(Unit unit, int col,
            int row) {
        // Move cost for this unit, with live units counted as blocking.
        return moveCostFor(unit, moveCost(col, row), col, row);
    }

    public final int moveCostFor(Unit unit, int baseCost,
            int col, int row) {
        int cost;
        // Adds 10 to the base cost and takes away agility, never going below 10. With agility 5, a
        // type-2 tile costs 10 + 20 − 5 = 25, and a type-1 tile gives 10 + 0 − 5 = 5, which is
        // raised to 10.
        if ((cost = 10 + baseCost - unit.agility) < 10) {
            return 10;
        }
        return cost;
    }

    private void drawBottomBar(Graphics g) {
        // Story text panel at the bottom with the speaker portrait above it: on the left when the
        // entry's speaker is 1, on the right otherwise.
        drawScrollPanel(g, 0, 220, 240, 90, 4);
        if (storyEntries[storyIndex][1] == 1) {
            g.drawImage(images[125], 10, 220, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawImage(images[124], 240 - 10, 220, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final void drawFrameFor(Graphics g, int ix, int iy, int w, int h) {
        // Frame for the minimap screens. It ends by clipping to the 224 by 292 interior at 8, 9,
        // so the strikes and unit dots drawn after it stay inside. Callers reset the clip before
        // drawing labels.
        for (int x = 10; x < w - 10; x += 50) {
            g.drawImage(images[13], ix + x, iy, Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(images[10], ix, iy, Graphics.LEFT | Graphics.TOP);
        g.drawImage(images[12], ix + w, iy, Graphics.RIGHT | Graphics.TOP);
        for (int y = 9; y < h - 19; y += 50) {
            g.drawImage(images[8], ix, iy + y, Graphics.LEFT | Graphics.TOP);
        }
        for (int y = 9; y < h - 19; y += 50) {
            g.drawImage(images[8], ix + w, iy + y, Graphics.RIGHT | Graphics.TOP);
        }
        g.drawImage(images[226], 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(8, 9, 224, 292);
    }

    private void drawFrame(Graphics g, int ix, int iy, int w, int h) {
        // Draws a framed box: corners first, then edge strips clipped to each edge, then a
        // 22-pixel fill tiled over the inside. The clip is left on the inside, which is why
        // callers reset it to the full screen before drawing outside the box.
        g.setClip(0, 0, 240, 320);
        g.drawImage(images[10], ix, iy, Graphics.LEFT | Graphics.TOP);
        g.drawImage(images[9], ix, iy + h, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(images[12], ix + w, iy, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(images[11], ix + w, iy + h, Graphics.RIGHT | Graphics.BOTTOM);
        // edges are tiled in 50 pixel steps, the inside in 22 pixel steps
        g.setClip(ix + 10, iy, w - 20, 9);
        for (int x = 10; x < w - 10; x += 50) {
            g.drawImage(images[13], ix + x, iy, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(ix + 10, iy + h - 9, w - 20, 9);
        for (int x = 10; x < w - 10; x += 50) {
            g.drawImage(images[6], ix + x, iy + h, Graphics.LEFT | Graphics.BOTTOM);
        }
        g.setClip(ix, iy + 9, 8, h - 18);
        for (int y = 9; y < h - 9; y += 50) {
            g.drawImage(images[8], ix, iy + y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(ix + w - 8, iy + 9, 8, h - 18);
        for (int y = 9; y < h - 9; y += 50) {
            g.drawImage(images[8], ix + w, iy + y, Graphics.RIGHT | Graphics.TOP);
        }
        g.setClip(ix + 8, iy + 9, w - 16, h - 18);
        for (int x = ix + 8; x < ix + w - 8; x += 22) {
            for (int y = iy + 9; y < iy + h - 9; y += 22) {
                g.drawImage(images[7], x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void drawScrollPanel(Graphics g, int ix, int iy, int w, int h, int type) {
        // Framed text box: type 1 centres the text and any other type left-aligns it. Arrows
        // appear when the text can scroll up or down.
        drawFrame(g, ix, iy, w, h);
        if (type == 1) {
            font.drawText(g, ix + w / 2, iy + 20, Graphics.HCENTER);
        } else {
            font.drawText(g, ix + 10, iy + 20, Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
        if (font.scrollPos > 0) {
            g.drawImage(images[5], ix + w - 10, iy + 10, Graphics.RIGHT | Graphics.TOP);
        }
        if (font.scrollPos < font.maxScroll) {
            g.drawImage(images[4], ix + w - 10, iy + h - 10, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    public final void drawCenteredLabel(Graphics g, int res, int cx, int cy) {
        // One line of text in a frame padded by 12 pixels on each side, centred on cx, cy.
        int w = font.getStringWidth(res);
        int h = font.lineHeight;
        drawFrame(g, cx - w / 2 - 12, cy - h / 2 - 12, w + (12 << 1), h + (12 << 1));
        font.drawString(g, res, cx - w / 2, cy - h / 2, Graphics.LEFT);
    }

    public final void drawTitledPanel(Graphics g, int cx, int cy) {
        // All lines of the current text block, centred on cx, cy, in a frame with 10 pixels at the
        // sides and 12 above and below.
        int w = font.blockWidth;
        int h = font.getTextHeight();
        drawFrame(g, cx - w / 2 - 10, cy - h / 2 - 12, w + (10 << 1), h + (12 << 1));
        font.drawLines(g, cx, cy - h / 2, 0, font.lineCount, Graphics.HCENTER);
    }

    public final void updateActionHint() {
        // Recomputes what the cursor tile offers: hoverUnit, cursorMode, sideLabel and the target
        // count. hoverUnit is the first visible live unit of either side on the tile. With a
        // selected unit, an enemy it can attack gives red mode 2, an enemy it cannot attack gives
        // arrow mode 3, and a friendly unit gives brackets. An empty tile outside reach gives the
        // arrow, while an empty reachable tile keeps the mode it had. Without a selected unit,
        // brackets are shown.
        int col = pixelToCol(cursorX);
        int row = pixelToRow(cursorY);
        int selected = sides[activeSide].selectedUnit;
        hoverUnit = -1;
        sideLabel = 57;
        for (int n = 0; n < unitSplit; ++n) {
            if (hoverUnit < 0 && !units[n].dead
                    && units[n].col == col
                    && units[n].row == row
                    && !sides[turnSide].fog[col][row]) {
                hoverUnit = n;
                break;
            }
        }
        if (selected >= 0) {
            if (hoverUnit >= 0) {
                if (units[hoverUnit].owner != activeSide) {
                    if (units[selected].canAttack(
                            units[hoverUnit])) {
                        cursorMode = 2;
                    } else cursorMode = 3;
                } else cursorMode = 1;
            } else if (getReach(col, row) == -1) {
                cursorMode = 3;
            }
        } else cursorMode = 1;
        // When no other unit is ready, sideLabel becomes 64, the end-turn action of the soft key
        // 0x40; any target overrides this with 58.
        if (sides[activeSide].nextReadyUnit(selected) < 0) {
            sideLabel = 64;
        }
        // The target is kept while it is still valid, because the search starts at the current
        // one. Counting then cycles from one below it until it comes back, so three attackable
        // enemies give targetCount 3.
        targetUnit = findNextTarget(targetUnit);
        targetCount = 0;
        int last = targetUnit;
        // count the targets by cycling once through them
        if (targetUnit >= 0) {
            do {
                ++targetCount;
                last = findNextTarget(last - 1);
            } while (targetUnit != last);
            sideLabel = 58;
        }
    }

    public final int findNextTarget(int last) {
        // Searches downward from last, wrapping to unitSplit − 1 below 0, through at most
        // unitSplit indices, for a live, visible unit of another owner that the selected unit
        // canAttack. With unitSplit 6 and last 2 the order is 2, 1, 0, 5, 4, 3. Neutral units are
        // never checked.
        int selected;
        if ((selected = sides[activeSide].selectedUnit) < 0) {
            return -1;
        }
        int n = 0;
        do {
            if (last < 0) {
                last = unitSplit - 1;
            }
            if (units[selected].owner != units[last].owner
                    && !units[last].dead && !sides[turnSide].fog[units[last].col][units[last].row]
                    && units[selected].canAttack(units[last])) {
                return last;
            }
            --last;
        } while (++n < unitSplit);
        return -1;
    }

    /**
     * tileSize is pixels per tile, here 20. Strikes are drawn as icons, with a cross on the target
     * tile for the own side. Units are dots in owner colours, and the selected one grows by
     * pulsePhase.
     */
    public final void drawMinimap(Graphics g, int tileSize, int ix, int iy) {
        int x = 0;
        int y = 0;
        g.setColor(0x00101010);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(buffer, ix, iy, 0);
        drawFrameFor(g, 0, 0, 240, 320);
        for (int n = 0; n <= 1; ++n) {
            if (sides[n].strikeType >= 0
                    && (n == turnSide || !sides[turnSide].fog[sides[n].strikeCol][sides[n].strikeRow])) {
                // The strike icon is image 100 + strikeStage + side number. A strike of the side
                // in view also gets a cross over its target tile, blue for side 0 and red for side
                // 1.
                g.drawImage(images[100 + sides[n].strikeStage + n], ix + tileSize * sides[n].strikeCol,
                        iy + tileSize * sides[n].strikeRow, 0);
                if (n == turnSide) {
                    if (n == 0) {
                        g.setColor(0x000000FF);
                    } else {
                        g.setColor(0x00FF0000);
                    }
                    g.drawLine(x = (ix + tileSize * pixelToCol(sides[turnSide].targetX)),
                            y = iy + tileSize * pixelToRow(sides[turnSide].targetY),
                            x + tileSize,
                            y + tileSize);
                    g.drawLine(x + tileSize,
                            y,
                            x,
                            y + tileSize);
                }
            }
        }
        // Units are filled circles one minimap tile wide: blue for side 0, red for side 1, grey
        // for neutral units. The active side's selected unit grows by pulsePhase on every side.
        for (int n = 0; n < unitCount; ++n) {
            if (sides[turnSide].fog[units[n].col][units[n].row]
                    || units[n].dead) {
                continue;
            }
            if (units[n].owner == 0) {
                g.setColor(0x000000FF);
            } else if (units[n].owner == 1) {
                g.setColor(0x00FF0000);
            } else g.setColor(0x00BBBBBB);
            if (n == sides[activeSide].selectedUnit) {
                g.fillArc(
                        ix + tileSize * units[n].col - pulsePhase,
                        iy + tileSize * units[n].row - pulsePhase,
                        tileSize - 1 + pulsePhase + pulsePhase, tileSize - 1 + pulsePhase + pulsePhase,
                        0, 360);
            } else {
                g.fillArc(
                        ix + tileSize * units[n].col,
                        iy + tileSize * units[n].row,
                        tileSize - 1, tileSize - 1,
                        0, 360);
            }
        }
    }

    public final void centerView() {
        // An axis that fits is centred; otherwise the minimap shifts in proportion to the scroll,
        // so the part under the view stays inside the frame. Ten columns give (224 − 200) >> 1 =
        // 12. Fourteen columns give a scale of −56, and at viewX = maxViewX the offset is −56.
        if (scaleX > 0) {
            mapOffsetX = 224 - 20 * mapCols >> 1;
        } else {
            mapOffsetX = viewX * scaleX / maxViewX;
        }
        if (scaleY > 0) {
            mapOffsetY = 292 - 20 * mapRows >> 1;
        } else {
            mapOffsetY = viewY * scaleY / maxViewY;
        }
    }

    public final void saveGame(String name) {
        // Writes one record with the whole game state: counters, changed tiles, every unit, both
        // sides and, in single player, the upgrades and AI orders, with the cursor last. loadGame
        // reads the fields in exactly this order, so the two methods must change together.
        RecordStore store;
        RecordEnumeration enu;
        try {
            store = RecordStore.openRecordStore(name, true);
            for (enu = store.enumerateRecords(null, null, false);
                    enu.hasNextElement();) {
                store.deleteRecord(enu.nextRecordId());
            }
            ByteArrayOutputStream bt = new ByteArrayOutputStream();
            DataOutputStream dt = new DataOutputStream(bt);
            dt.writeInt(turnCount);
            dt.writeInt(storyIndex);
            dt.writeInt(activeSide);
            dt.writeInt(helpPage);
            byte type;
            // Only tiles of types 4 and 5 are stored, the ones lockTile and unlockTile change,
            // each as column, row and id.
            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    if ((type = getTileType(col, row)) != 4
                            && type != 5) {
                        continue;
                    }
                    dt.writeInt(col);
                    dt.writeInt(row);
                    dt.writeByte(tiles[col][row]);
                }
            }
            // end marker of the changed tiles
            dt.writeInt(-666);
            for (int n = 0; n < unitCount; ++n) {
                dt.writeInt(units[n].id);
                dt.writeInt(units[n].col);
                dt.writeInt(units[n].row);
                dt.writeInt(units[n].kind);
                dt.writeInt(units[n].frame);
                dt.writeInt(units[n].direction);
                dt.writeInt(units[n].hp);
                dt.writeInt(units[n].remainingMoves);
                dt.writeBoolean(units[n].dead);
                dt.writeByte(units[n].owner);
                dt.writeBoolean(units[n].hasActed);
            }
            for (int i = 0; i < 2; ++i) {
                dt.writeInt(sides[i].firstUnit);
                dt.writeInt(sides[i].unitCount);
                dt.writeInt(sides[i].selectedUnit);
                dt.writeBoolean(sides[i].aiming);
                for (int col = 0; col < mapCols; ++col) {
                    for (int row = 0; row < mapRows; ++row) {
                        dt.writeBoolean(sides[i].fog[col][row]);
                    }
                }
                for (int j = 0; j < 15; ++j) {
                    dt.writeInt(sides[i].markers[j][0]);
                    dt.writeInt(sides[i].markers[j][1]);
                    dt.writeBoolean(sides[i].markerDestroyed[j]);
                    dt.writeBoolean(sides[i].markersRevealed[j]);
                }
                dt.writeInt(sides[i].turnCounter);
                dt.writeInt(sides[i].strikeType);
                dt.writeInt(sides[i].strikeCol);
                dt.writeInt(sides[i].strikeRow);
                dt.writeInt(sides[i].strikeX);
                dt.writeInt(sides[i].strikeY);
                dt.writeInt(sides[i].targetX);
                dt.writeInt(sides[i].targetY);
                dt.writeInt(sides[i].strikeStage);
                dt.writeInt(sides[i].strikeCooldown);
                dt.writeInt(sides[i].state);
                dt.writeInt(sides[i].timer);
            }
            // A multiplayer save sets unlockedLevel to 100 when no campaign is stored, so the
            // resume item shows; mode item 43 treats 100 as no stored level.
            if (!multiplayer) {
                for (int i = 0; i < sides[0].upgradeProgress.length; ++i) {
                    dt.writeInt(sides[0].upgradeProgress[i]);
                    dt.writeByte(sides[0].upgradeLevel[i]);
                }
                AiSide ai = (AiSide) sides[1];
                ai.sync();
                for (int i = 0; i < ai.unitCount; ++i) {
                    dt.writeInt(ai.behaviours[i]);
                    dt.writeInt(ai.triggerTurns[i]);
                    dt.writeInt(ai.targets[i][0]);
                    dt.writeInt(ai.targets[i][1]);
                    dt.writeInt(ai.guardRanges[i]);
                }
            } else if (unlockedLevel < 0) {
                unlockedLevel = 100;
            }
            dt.writeInt(cursorX);
            dt.writeInt(cursorY);
            store.addRecord(bt.toByteArray(), 0, bt.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception ex) {
            // Any failure sets unlockedLevel to −1, which hides the resume items.
            unlockedLevel = -1;
        }
    }

    public final void loadGame(String name) {
        // Reads the record saveGame wrote. It is called after loadLevel, so the units and sides
        // already exist. An empty store throws on nextRecord, and the catch only closes the store,
        // leaving the freshly loaded level as it was.
        RecordStore store = null;
        RecordEnumeration enu;
        try {
            store = RecordStore.openRecordStore(name, true);
            enu = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bt;
            DataInputStream dt;
            byte[] data = enu.nextRecord();
            bt = new ByteArrayInputStream(data);
            dt = new DataInputStream(bt);
            turnCount = dt.readInt();
            storyIndex = dt.readInt();
            activeSide = dt.readInt();
            helpPage = dt.readInt();
            if (multiplayer) {
                turnSide = activeSide;
            } else turnSide = 0;
            int col;
            int row;
            // Changed tiles, up to the −666 marker.
            while ((col = dt.readInt()) != -666) {
                row = dt.readInt();
                tiles[col][row] = dt.readByte();
            }
            int i,
                    index;
            int j;
            Unit unit;
            for (i = 0; i < unitCount; ++i) {
                // Units are matched by id. When saved unit i sits in another slot, the two slots
                // are swapped, so slot i ends up holding it.
                index = findUnitIndexById(dt.readInt());
                if (index != i) {
                    unit = units[i];
                    units[i] = units[index];
                    units[index] = unit;
                    index = i;
                }
                units[index].col = dt.readInt();
                units[index].row = dt.readInt();
                units[index].pixelX = colToPixel(units[index].col);
                units[index].pixelY = rowToPixel(units[index].row);
                units[index].kind = dt.readInt();
                units[index].setKind(units[index].kind);
                units[index].frame = dt.readInt();
                units[index].direction = dt.readInt();
                units[index].hp = dt.readInt();
                units[index].remainingMoves = dt.readInt();
                units[index].dead = dt.readBoolean();
                units[index].owner = dt.readByte();
                units[index].hasActed = dt.readBoolean();
            }
            // unitSplit is rebuilt as the sum of the two sides' unit counts.
            unitSplit = 0;
            for (i = 0; i < 2; ++i) {
                sides[i].firstUnit = dt.readInt();
                sides[i].unitCount = dt.readInt();
                unitSplit += sides[i].unitCount;
                sides[i].selectedUnit = dt.readInt();
                sides[i].aiming = dt.readBoolean();
                for (col = 0; col < mapCols; ++col) {
                    for (row = 0; row < mapRows; ++row) {
                        sides[i].fog[col][row] = dt.readBoolean();
                    }
                }
                for (j = 0; j < 15; ++j) {
                    sides[i].markers[j][0] = dt.readInt();
                    sides[i].markers[j][1] = dt.readInt();
                    sides[i].markerDestroyed[j] = dt.readBoolean();
                    sides[i].markersRevealed[j] = dt.readBoolean();
                }
                sides[i].turnCounter = dt.readInt();
                sides[i].strikeType = dt.readInt();
                sides[i].strikeCol = dt.readInt();
                sides[i].strikeRow = dt.readInt();
                sides[i].strikeX = dt.readInt();
                sides[i].strikeY = dt.readInt();
                sides[i].targetX = dt.readInt();
                sides[i].targetY = dt.readInt();
                sides[i].strikeStage = dt.readInt();
                sides[i].strikeCooldown = dt.readInt();
                sides[i].state = dt.readInt();
                sides[i].timer = dt.readInt();
            }
            if (!multiplayer) {
                for (i = 0; i < sides[0].upgradeProgress.length; ++i) {
                    sides[0].upgradeProgress[i] = dt.readInt();
                    sides[0].upgradeLevel[i] = dt.readByte();
                }
                AiSide ai = (AiSide) sides[1];
                for (i = 0; i < ai.unitCount; ++i) {
                    ai.behaviours[i] = dt.readInt();
                    ai.triggerTurns[i] = dt.readInt();
                    ai.targets[i][0] = dt.readInt();
                    ai.targets[i][1] = dt.readInt();
                    ai.guardRanges[i] = dt.readInt();
                }
            }
            cursorX = dt.readInt();
            cursorY = dt.readInt();
            clearReach();
            // A selected unit gets its move area back.
            if (sides[0].selectedUnit >= 0) {
                computeReach(units[sides[0].selectedUnit], true);
            }
            // Scrolls the view to the restored cursor.
            setCursor(cursorX, cursorY);
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception error) {
            }
        }
    }

    public final void drawTopLabel(Graphics g, int res) {
        // Right-hand label: 56 draws nothing, 57 and 58 draw the icon image 15 in the corner, and
        // any other id draws a tab image with its text, both rising into place as topSlide halves.
        g.setClip(0, 0, 240, 320);
        switch (res) {
            case 56:
            return;
            case 57:
            case 58: {
                g.setColor(0x00FFFFFF);
                g.drawImage(
                        images[15], 240 - 2,
                        320 - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            }
            default: {
                g.drawImage(images[1],
                        240 - font.getStringWidth(res) - 13,
                        320 + topSlide, Graphics.LEFT | Graphics.BOTTOM);
                font.drawString(g,
                        res,
                        240 - 1,
                        320 - 3 - font.lineHeight + topSlide,
                        Graphics.RIGHT);
            }
        }
    }

    public final void drawBottomLabel(Graphics g, int res) {
        // Left-hand counterpart of drawTopLabel; here 61 also draws only an icon, image 4.
        g.setClip(0, 0, 240, 320);
        switch (res) {
            case 56: {
                return;
            }
            case 57:
            case 58: {
                g.setColor(0x00FFFFFF);
                g.drawImage(
                        images[15],
                        2,
                        320 - 2, Graphics.LEFT | Graphics.BOTTOM);
                return;
            }
            case 61: {
                g.drawImage(images[4], 2, 320 - 2, Graphics.LEFT | Graphics.BOTTOM);
                return;
            }
            default: {
                g.drawImage(
                        images[1], font.getStringWidth(res) + 13,
                        320 + bottomSlide, Graphics.RIGHT | Graphics.BOTTOM);
                font.drawString(g,
                        res,
                        1,
                        320 - 3 - font.lineHeight + bottomSlide,
                        Graphics.LEFT);
            }
        }
    }

    /**
     * There are ten levels, and after the tenth the ending screen (state 44) follows.
     * briefingTextId tracks the briefing text of the level.
     */
    public final void nextLevel() {
        // The level and its briefing text advance together.
        ++currentLevel;
        ++briefingTextId;
        if (currentLevel <= 10) {
            changeScreen(33);
        } else {
            fromSave = true;
            changeScreen(44);
        }
    }

    public final void setBottomLabel(int res) {
        // A new label starts 20 pixels low and rises as updateScreen halves bottomSlide.
        bottomLabel = res;
        bottomSlide = 20;
    }

    public final void setSideLabel(int res) {
        // A new right-hand label starts 20 pixels low and rises as updateScreen halves topSlide.
        sideLabel = res;
        topSlide = 20;
    }

    public final Player createPlayer(String path, String type) {
        // Builds a player for a bundled file, realized and prefetched before use and set to play
        // once. On failure the stack trace is printed and null is returned, and later calls on
        // that slot fail inside the try blocks of playMusic and stopMusic.
        Player player = null;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(is, type);
            player.realize();
            player.prefetch();
            player.setLoopCount(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return player;
    }

    public final void playMusic(int index) {
        // Stops the current player, then restarts player index from the beginning and makes it
        // current. Nothing happens when sound is off or a sound has already started this tick.
        // musicPending is set either way, so the first request in a tick wins.
        if (soundOn
                && !musicPending) {
            try {
                players[musicIndex].stop();
            } catch (Exception ex) {
            }
            musicIndex = index;
            try {
                players[musicIndex].setMediaTime(0L);
                players[musicIndex].setLoopCount(1);
            } catch (Exception ex) {
            }
            try {
                players[musicIndex].start();
            } catch (Exception ex) {
            }
        }
        musicPending = true;
    }

    public final void stopMusic(int index) {
        // Stops one player; a missing player or a failed stop is ignored.
        try {
            players[index].stop();
        } catch (Exception ex) {
        }
    }

    public final void saveProgress() {
        // Single player records currentLevel as the level to resume before saving. The options
        // record is written next, so unlockedLevel survives a restart.
        if (multiplayer) {
            saveGame("MultiPlLevel");
        } else {
            unlockedLevel = currentLevel;
            saveGame("CompanyLevel");
        }
        saveOptions();
    }

    public final int runLoader(int step) {
        // Does one loading step per tick and returns the next step. Step 0 loads the interface
        // images up to tileOffset, step 1 reads the options and builds the text renderer, steps 2
        // and 3 build the menus, and step 4 creates one sound player per tick. Each step adds 400
        // to loadProgress, as counted in loadTotal.
        switch (step) {
            case 0: {
                while (now < nextTick) {
                    // Like state 11, loads entries one by one until this tick's deadline.
                    if (resourceCursor >= tileOffset) {
                        step = 1;
                        loadProgress += 400;
                        break;
                    }
                    loadProgress += resourceIndex[resourceCursor][1];
                    try {
                        loadImages(resourceCursor, 1);
                    } catch (Exception error) {
                    }
                    now = System.currentTimeMillis();
                }
                break;
            }
            case 1: {
                loadOptions();
                // fromSave starts out true once the options are read.
                fromSave = true;
                try {
                    Image glyphs = Image.createImage("/font_image.png");
                    font = new TextRenderer("/text.res", glyphs, 30);
                    font.setRange(0, 230);
                } catch (Exception ex) {
                }
                step = 2;
                loadProgress += 400;
                break;
            }
            case 2: {
                mainMenu = new Menu(7, 27);
                mainMenu.setHidden(27, true);
                if (unlockedLevel < 0) {
                    mainMenu.setHidden(29, true);
                }
                // The main menu opens with item 28 selected.
                mainMenu.select(28);
                layoutMenu(mainMenu);
                step = 3;
                loadProgress += 400;
                break;
            }
            case 3: {
                actionMenu = new Menu(5, 34);
                attackMenu = new Menu(4, 39);
                layoutMenu(attackMenu);
                modeMenu = new Menu(4, 43);
                levelMenu = new Menu(10, 220);
                optionsMenu = new Menu(5, 51);
                optionsMenu.setHidden(53, !sfxOn);
                optionsMenu.setHidden(54, sfxOn);
                optionsMenu.setHidden(51, !soundOn);
                optionsMenu.setHidden(52, soundOn);
                layoutMenu(optionsMenu);
                // The options menu opens with its last item selected.
                optionsMenu.selected = optionsMenu.itemCount - 1;
                helpMenu = new Menu(4, 47);
                layoutMenu(helpMenu);
                unitMenu = new Menu(12, 15);
                layoutMenu(unitMenu);
                step = 4;
                loadProgress += 400;
                break;
            }
            case 4: {
                // the first three tracks are MIDI music, the rest are sound effects
                if (musicIndex < 12) {
                    // Players 0 to 2 come from /0.mid to /2.mid, and players 3 to 11 from /3.wav
                    // to /11.wav. musicIndex counts them and is reset to 0 before the logo screen.
                    players[musicIndex] = createPlayer(
                            "/" + musicIndex + ((musicIndex < 3) ? ".mid" : ".wav"),
                            (musicIndex < 3) ? "audio/midi" : "audio/x-wav");
                    ++musicIndex;
                    loadProgress += 400;
                } else {
                    musicIndex = 0;
                    changeScreen(3);
                }
                break;
            }
        }
        return step;
    }

    private void drawPanel(Graphics g, int ix, int iy, int w, int h) {
        // Briefing panel. In single player it shows the level title (text 220 + level − 1) with a
        // rule under it, and the scrolling text follows below, with scroll arrows.
        drawFrame(g, ix, iy, w, h);
        if (!multiplayer) {
            font.drawString(g,
                    220 + currentLevel - 1,
                    240 / 2,
                    iy + font.lineHeight,
                    Graphics.HCENTER);
        }
        font.drawText(g,
                ix + 10,
                iy + 15 + font.lineHeight + 4,
                Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        int n = font.lineHeight;
        if (!multiplayer) {
            g.drawLine(20,
                    iy + n + n + 1 + 2,
                    220,
                    iy + n + n + 1 + 2);
        }
        if (font.scrollPos > 0) {
            g.drawImage(images[5], ix + w - 10, iy + 10 + 4, Graphics.RIGHT | Graphics.TOP);
        }
        if (font.scrollPos < font.maxScroll) {
            g.drawImage(images[4], ix + w - 10, iy + h - 10, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}

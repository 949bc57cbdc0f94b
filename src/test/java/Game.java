import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless host once per JVM, and for each test
 * a fresh GameScreen through the MIDlet's own startApp. The game thread is ended so the test
 * drives the ticks itself, in the order run() uses: update, input, paint.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameScreen gs;
    /** The states the ticks have passed through, each once in a row. */
    public static StringBuffer seen = new StringBuffer();
    private static Image frame = null;

    /** A fresh game on its main menu; the record stores are emptied first unless keepStores. */
    public static GameScreen menu(boolean keepStores) throws Exception {
        boot(keepStores);
        press(FIRE);
        ticks(8);
        return gs;
    }

    /** A fresh game started by the MIDlet, ticked up to its title screen (state 3). */
    public static GameScreen boot(boolean keepStores) throws Exception {
        if (GameMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            stopThread();
        }
        if (!keepStores) {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; ++i) {
                // Stores the game left open cannot be deleted, so their records are.
                RecordStore store = RecordStore.openRecordStore(names[i], false);
                for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
                    store.deleteRecord(e.nextRecordId());
                }
                store.closeRecordStore();
            }
        }
        GameMIDlet.instance.screen = null;
        GameMIDlet.instance.startApp();
        stopThread();
        // The game thread may have ticked once before it ended; prevScreen keeps the state it left.
        seen.setLength(0);
        seen.append(gs.prevScreen != 0 ? " " + gs.prevScreen : "");
        seen.append(" " + gs.screenState);
        until(3, 400);
        return gs;
    }

    private static void stopThread() throws Exception {
        for (int i = 0; i < 200 && (GameScreen.instance == null || GameScreen.instance.gameThread == null); ++i) {
            Thread.sleep(10);
        }
        gs = GameScreen.instance;
        Thread thread = gs.gameThread;
        gs.gameThread = null;
        thread.join();
    }

    public static void tick() {
        GameScreen.now = System.currentTimeMillis();
        gs.nextTick = GameScreen.now + 62;
        gs.musicPending = false;
        gs.updateScreen();
        gs.handleInput();
        if (frame == null) {
            frame = Image.createImage(240, 320);
        }
        if (gs.screenState != 38) {
            gs.paint(frame.getGraphics());
        }
        if (!seen.toString().endsWith(" " + gs.screenState)) {
            seen.append(" " + gs.screenState);
        }
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; ++i) {
            tick();
        }
    }

    /** Ticks until the state is reached, failing after max ticks. */
    public static void until(int state, int max) {
        for (int i = 0; i < max && gs.screenState != state; ++i) {
            tick();
        }
        if (gs.screenState != state) {
            throw new AssertionError("state " + gs.screenState + " instead of " + state);
        }
    }

    public static void press(int keyCode) {
        gs.keyPressed(keyCode);
        tick();
        gs.keyReleased(keyCode);
        tick();
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            press(keyCode);
        }
    }

    /** Chooses the item with this text id in the current menu. */
    public static void choose(Menu menu, int textId) {
        for (int i = 0; i < menu.itemCount && menu.firstTextId + menu.selected != textId; ++i) {
            press(DOWN);
        }
        if (menu.firstTextId + menu.selected != textId) {
            throw new AssertionError("no item " + textId);
        }
        press(FIRE);
        ticks(6);
    }

    /** From the main menu, a fresh campaign at level 1 up to the map (state 5). */
    public static void newCampaign() {
        choose(gs.mainMenu, 28);
        choose(gs.modeMenu, 43);
        if (gs.screenState == 25) {
            press(SOFT_LEFT);
        }
        choose(gs.helpMenu, 47);
        until(33, 400);
        press(FIRE);
        playUntilMap();
    }

    /** Wins the level at once through the unit info key sequence, as a player can. */
    public static void win() {
        cursorTo(gs.units[0].col, gs.units[0].row);
        press(key('0'));
        // A key outside both sequences starts them over, whatever step an earlier win left.
        press(UP);
        press(RIGHT);
        press(key('3'));
        press(key('9'));
        press(DOWN);
        if (gs.screenState != 40) {
            throw new AssertionError("state " + gs.screenState);
        }
    }

    /** From the main menu, level n through the level menu, as after winning it. */
    public static void level(int n) {
        gs.maxProgress = n;
        choose(gs.mainMenu, 28);
        choose(gs.modeMenu, 45);
        choose(gs.levelMenu, 220 + n - 1);
        choose(gs.helpMenu, 47);
        until(33, 400);
        press(FIRE);
        playUntilMap();
    }

    /** Moves a unit to a tile, as a setting for a test. */
    public static Unit place(int id, int col, int row) {
        Unit unit = unit(id);
        unit.col = col;
        unit.row = row;
        unit.pixelX = gs.colToPixel(col);
        unit.pixelY = gs.rowToPixel(row);
        if (unit.owner < 2) {
            gs.sides[unit.owner].reveal(col, row, unit.vision);
        }
        return unit;
    }

    /** Ends the side's turn from the unit menu and ticks until the player may move again. */
    public static void endTurn() {
        unitMenu(16);
        for (int i = 0; i < 3000 && (gs.activeSide != gs.turnSide || gs.screenState != 5); ++i) {
            if (gs.screenState == 29 || gs.screenState == 35) {
                press(FIRE);
            } else {
                tick();
            }
        }
    }

    /** Through loading, story and handover screens until the map takes keys. */
    public static void playUntilMap() {
        for (int i = 0; i < 40 && gs.screenState != 5; ++i) {
            if (gs.screenState == 29 || gs.screenState == 35) {
                press(FIRE);
            } else {
                tick();
            }
        }
        ticks(4);
    }

    /** Opens the unit menu with the left soft key and chooses an item. */
    public static void unitMenu(int textId) {
        press(SOFT_LEFT);
        choose(gs.unitMenu, textId);
    }

    /** Fire with the cursor on the tile. */
    public static void fireAt(int col, int row) {
        cursorTo(col, row);
        press(FIRE);
    }

    /** Puts the cursor on the tile and lets it settle. */
    public static void cursorTo(int col, int row) {
        gs.setCursor(gs.colToPixel(col), gs.rowToPixel(row));
        gs.scrollDirs = 0;
        gs.updateActionHint();
    }

    public static Unit unit(int id) {
        return gs.units[gs.findUnitIndexById(id)];
    }

    public static int key(char digit) {
        return Canvas.KEY_NUM0 + (digit - '0');
    }
}

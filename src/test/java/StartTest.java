/*
 * Walks from start-up through the splash, the main menu and its screens by key presses, checking
 * the screen state number after each step. Menu items are named by text id, and a menu's hidden
 * array is indexed by text id less its first id. Option and pause tests also check that settings
 * survive a restart and that a paused screen ignores keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 to 5 and 20: start, main menu, help and about, options, exit, pause. */
public class StartTest {
    GameScreen gs;

    @Test
    public void splashLoadsThenTitleThenMenuSlidesIn() throws Exception {
        gs = Game.boot(false);
        // The message shows the whole recorded trail if the check fails.
        assertTrue(Game.seen.toString(), Game.seen.toString().startsWith(" 19 2 3"));
        // Integer percent: loading has finished.
        assertEquals(100, gs.loadProgress * 100 / gs.loadTotal);
        assertNotNull(gs.images[15]);
        assertNotNull(gs.players[0]);
        Game.press(Game.FIRE);
        assertEquals(1, gs.screenState);
        // The menu starts off to one side and slides to 0 within six ticks.
        assertTrue(gs.slideX > 0);
        Game.ticks(6);
        assertEquals(0, gs.slideX);
    }

    @Test
    public void mainMenuHidesResumeAndLoadUntilTheyApply() throws Exception {
        gs = Game.menu(false);
        Menu menu = gs.mainMenu;
        assertTrue(menu.hidden[27 - 27]);
        assertTrue(menu.hidden[29 - 27]);
        // Selection starts on 28, the first visible item, and UP wraps to the last, 33.
        assertEquals(28, menu.firstTextId + menu.selected);
        Game.press(Game.UP);
        assertEquals(33, menu.firstTextId + menu.selected);
        // From 33 the first DOWN wraps to 28 and the second skips hidden 29 to land on 30.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(30, menu.firstTextId + menu.selected);
        Game.press(Game.UP);
        Game.newCampaign();
        // Saving and going back to the menu makes resume and load available.
        Game.unitMenu(22);
        Game.until(5, 10);
        Game.unitMenu(24);
        assertEquals(1, gs.screenState);
        assertFalse(menu.hidden[27 - 27]);
        assertFalse(menu.hidden[29 - 27]);
        Game.choose(menu, 27);
        assertEquals(5, gs.screenState);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        gs = Game.menu(false);
        Game.choose(gs.mainMenu, 30);
        assertEquals(6, gs.screenState);
        assertTrue(gs.font.maxScroll > 0);
        // Two DOWNs scroll the help text by two lines and one UP by one.
        Game.press(Game.DOWN, 2);
        assertEquals(2, gs.font.scrollPos);
        Game.press(Game.UP);
        assertEquals(1, gs.font.scrollPos);
        Game.press(Game.FIRE);
        assertEquals(1, gs.screenState);
        Game.ticks(4);
        Game.choose(gs.mainMenu, 32);
        assertEquals(7, gs.screenState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, gs.screenState);
    }

    @Test
    public void optionsAreKeptForTheNextStart() throws Exception {
        gs = Game.menu(false);
        Game.choose(gs.mainMenu, 31);
        assertEquals(21, gs.screenState);
        // Turning sound and effects off swaps in other items: 51 is hidden afterwards, and after a
        // restart 52 and 54 are shown.
        Game.choose(gs.optionsMenu, 51);
        Game.choose(gs.optionsMenu, 53);
        assertFalse(gs.soundOn);
        assertFalse(gs.sfxOn);
        assertTrue(gs.optionsMenu.hidden[51 - 51]);
        Game.choose(gs.optionsMenu, 55);
        exit();
        gs = Game.menu(true);
        assertFalse(gs.soundOn);
        assertFalse(gs.sfxOn);
        assertFalse(gs.optionsMenu.hidden[52 - 51]);
        assertFalse(gs.optionsMenu.hidden[54 - 51]);
    }

    @Test
    public void pauseFreezesAndResumeRestores() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        int cursorX = gs.cursorX;
        // While paused at state 15 a held direction key moves nothing, and startApp goes back to
        // the map.
        GameMIDlet.instance.pauseApp();
        assertEquals(15, gs.screenState);
        gs.keyPressed(Game.RIGHT);
        Game.ticks(10);
        gs.keyReleased(Game.RIGHT);
        Game.ticks(2);
        assertEquals(15, gs.screenState);
        assertEquals(cursorX, gs.cursorX);
        GameMIDlet.instance.startApp();
        assertEquals(5, gs.screenState);
    }

    /** Exit from the main menu saves the options on entering state 38. */
    private void exit() throws Exception {
        // Item 33 starts the exit, and state 38 must be reached within ten ticks.
        Game.choose(gs.mainMenu, 33);
        Game.until(38, 10);
    }
}

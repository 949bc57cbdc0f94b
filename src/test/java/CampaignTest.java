/*
 * Plays campaign flows through the Game helper and checks GameScreen's screenState, briefing text
 * id, progress counters and level menu after each step. Each test starts from emptied record
 * stores through menu(false), and wins through Game.win or by removing every computer unit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 6, 7, 18 and 19: campaign start, level choice, winning and losing. */
public class CampaignTest {
    GameScreen gs;

    /** Fire through the victory story entries. */
    private void leaveVictory() {
        // Fire is pressed at most ten times, and only while state 40 lasts; six more ticks then
        // run.
        for (int i = 0; i < 10 && gs.screenState == 40; ++i) {
            Game.press(Game.FIRE);
        }
        Game.ticks(6);
    }

    @Test
    public void newCampaignLoadsBriefsAndPlaysAndAsksOverASave() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        // seen holds each state passed, without repeats, so a fresh campaign must end on this run
        // of states.
        assertTrue(Game.seen.toString(), Game.seen.toString().endsWith(" 36 11 33 4 35 5"));
        assertEquals(117, gs.briefingTextId);
        // Item 22 must lead back to the map (state 5) within ten ticks.
        Game.unitMenu(22);
        Game.until(5, 10);
        // A new campaign over one under way asks in state 25: the right soft key goes back to
        // state 1, the left one on to 36.
        Game.unitMenu(24);
        Game.choose(gs.mainMenu, 28);
        Game.choose(gs.modeMenu, 43);
        assertEquals(25, gs.screenState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, gs.screenState);
        Game.ticks(4);
        Game.choose(gs.mainMenu, 28);
        Game.choose(gs.modeMenu, 43);
        Game.press(Game.SOFT_LEFT);
        assertEquals(36, gs.screenState);
        // Help item 49 opens state 33; fire reaches 29, and two more fires reach the map on help
        // page 2.
        Game.choose(gs.helpMenu, 49);
        assertEquals(33, gs.screenState);
        Game.press(Game.FIRE);
        Game.until(29, 10);
        Game.press(Game.FIRE, 2);
        assertEquals(5, gs.screenState);
        assertEquals(2, gs.helpPage);
    }

    @Test
    public void chosenLevelShowsItsOwnBriefingAndReturnsToTheMenu() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        Game.win();
        leaveVictory();
        Game.press(Game.FIRE);
        Game.playUntilMap();
        Game.win();
        // Two wins in a row raise maxProgress to 2, so the level menu shows its second item and
        // hides its third.
        assertEquals(2, gs.maxProgress);
        leaveVictory();
        Game.press(Game.FIRE);
        Game.playUntilMap();
        Game.unitMenu(24);
        Game.choose(gs.mainMenu, 28);
        Game.choose(gs.modeMenu, 45);
        assertEquals(45, gs.screenState);
        assertFalse(gs.levelMenu.hidden[1]);
        assertTrue(gs.levelMenu.hidden[2]);
        // Text 221 is level 2 (Game.level uses 220 + n − 1), whose briefing is text 118.
        Game.choose(gs.levelMenu, 221);
        Game.choose(gs.helpMenu, 47);
        assertEquals(33, gs.screenState);
        assertEquals(118, gs.briefingTextId);
        Game.press(Game.FIRE);
        Game.playUntilMap();
        assertEquals(2, gs.currentLevel);
        Game.win();
        leaveVictory();
        // A level chosen from the level menu returns to the main menu after its victory.
        assertEquals(1, gs.screenState);
    }

    @Test
    public void winningByGoalSavesProgressAndTheTenthLeadsToTheEnding() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        // Side 0's removeUnit takes away every computer unit, so ending the turn with item 16 wins
        // without the key sequence.
        for (int n = gs.sides[1].firstUnit; n < gs.sides[1].firstUnit + gs.sides[1].unitCount; ++n) {
            gs.sides[0].removeUnit(gs.units[n]);
        }
        Game.unitMenu(16);
        assertEquals(40, gs.screenState);
        assertEquals(1, gs.maxProgress);
        leaveVictory();
        // In the campaign the victory leads straight to the next briefing, 118.
        assertEquals(33, gs.screenState);
        assertEquals(118, gs.briefingTextId);
        Game.press(Game.FIRE);
        Game.playUntilMap();
        assertEquals(2, gs.unlockedLevel);
        Game.win();
        // With currentLevel at 9, the next victory moves on to level 10 and unlocks it.
        gs.currentLevel = 9;
        // The left soft key skips the victory story; the progress is saved all the same.
        Game.press(Game.SOFT_LEFT);
        Game.ticks(6);
        Game.press(Game.FIRE);
        Game.playUntilMap();
        assertEquals(10, gs.currentLevel);
        assertEquals(10, gs.unlockedLevel);
        Game.win();
        leaveVictory();
        // After level 10 the victory leads to state 44 with image 260 loaded; fire then reaches
        // the main menu with image 3 loaded.
        assertEquals(44, gs.screenState);
        assertNotNull(gs.images[260]);
        Game.press(Game.FIRE);
        assertEquals(1, gs.screenState);
        assertNotNull(gs.images[3]);
    }

    @Test
    public void losingShowsTheLossTextThenRetriesAndSurrenderLoses() throws Exception {
        gs = Game.menu(false);
        Game.level(2);
        // Losing unit 1 makes ending the turn give state 41; right soft key goes to 39, left soft
        // key restarts the level with unit 1 alive again.
        gs.sides[0].removeUnit(Game.unit(1));
        Game.unitMenu(16);
        assertEquals(41, gs.screenState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(39, gs.screenState);
        Game.press(Game.SOFT_LEFT);
        assertEquals(33, gs.screenState);
        Game.press(Game.FIRE);
        Game.playUntilMap();
        assertFalse(Game.unit(1).dead);
        // Item 25 asks in state 42; left soft key goes to 41, and two right soft keys reach the
        // main menu.
        Game.unitMenu(25);
        assertEquals(42, gs.screenState);
        Game.press(Game.SOFT_LEFT);
        assertEquals(41, gs.screenState);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, gs.screenState);
    }
}

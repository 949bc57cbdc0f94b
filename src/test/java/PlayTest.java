/*
 * Plays turns on level 1, reached through newCampaign, and on level 4, chosen from the level menu,
 * and checks what GameScreen and the two Side objects hold afterwards: selection, reach table,
 * side states, tile types and states, markers, fog, upgrades and story entries. Every press goes
 * through the Game helper, which ticks after both the press and the release, so each assertion
 * sees the frame after its input was handled.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 9, 10, 13 to 16 on level 1 and level 4. */
public class PlayTest {
    GameScreen gs;

    /**
     * Either way the map (state 5) must be showing.
     */
    private void start(int level) throws Exception {
        gs = Game.menu(false);
        if (level == 1) {
            Game.newCampaign();
        } else {
            Game.level(level);
        }
        assertEquals(5, gs.screenState);
    }

    @Test
    public void aTurnSelectsWalksAttacksAimsAndEnds() throws Exception {
        start(1);
        Unit rifleman = Game.unit(1);
        // Fire on unit 1 selects it and fills reach; its own tile holds 40 points.
        Game.fireAt(2, 9);
        assertEquals(gs.findUnitIndexById(1), gs.sides[0].selectedUnit);
        assertFalse(gs.reachDirty);
        assertEquals(40, gs.reach[2][9]);
        // While it walks to (3,9) the side state is 11, and it is 10 again after twenty ticks; 25
        // of 40 points left means that step cost 15.
        Game.fireAt(3, 9);
        assertEquals(11, gs.sides[0].state);
        Game.ticks(20);
        assertEquals(10, gs.sides[0].state);
        assertEquals(3, rifleman.col);
        assertEquals(25, rifleman.remainingMoves);
        Unit enemy = Game.place(10, 4, 9);
        // The enemy placed on (4,9) is revealed before it is hovered; the cursor over it must be
        // in mode 2, and fire starts side state 12.
        gs.sides[0].reveal(3, 9, 4);
        Game.cursorTo(4, 9);
        assertEquals(2, gs.cursorMode);
        Game.press(Game.FIRE);
        assertEquals(12, gs.sides[0].state);
        Game.ticks(12);
        assertTrue(rifleman.hasActed);
        // The enemy starts at 20 hp; the allowed 5 to 7 is power 9 ± 1 less armor 3, the numbers
        // of kind 0 in Unit's table.
        int damage = 20 - enemy.hp;
        assertTrue("damage " + damage, damage >= 9 - 1 - 3 && damage <= 9 + 1 - 3);
        // The next ready unit, rifleman 2 beside the enemy, is selected and aims at it.
        assertEquals(gs.findUnitIndexById(2), gs.sides[0].selectedUnit);
        // Unit 2 is moved beside the enemy; with the cursor on (0,11) the side label is 58.
        Game.place(2, 5, 9);
        Game.cursorTo(0, 11);
        assertEquals(58, gs.sideLabel);
        Game.press(Game.SOFT_RIGHT);
        Game.ticks(30);
        assertEquals(10, gs.sides[0].state);
        assertEquals(4, gs.cursorCol());
        assertEquals(2, gs.cursorMode);
        // Held pound draws the range circle of the hovered unit in red.
        gs.keyPressed(javax.microedition.lcdui.Canvas.KEY_POUND);
        Image frame = Image.createImage(240, 320);
        gs.paint(frame.getGraphics());
        Unit unit = gs.units[gs.hoverUnit];
        int[] rgb = new int[3];
        // Reads three pixels, at the hovered unit's screen x less range × 32, plus 15, and at its
        // y plus 16; one of them must be pure red.
        frame.getRGB(rgb, 0, 3, unit.pixelX - gs.viewX + 15 - unit.range * 32, unit.pixelY - gs.viewY + 16, 3, 1);
        assertTrue((rgb[0] & 0xFFFFFF) == 0xFF0000 || (rgb[1] & 0xFFFFFF) == 0xFF0000 || (rgb[2] & 0xFFFFFF) == 0xFF0000);
        gs.keyReleased(javax.microedition.lcdui.Canvas.KEY_POUND);
        // Ending the turn makes side 1 active.
        Game.unitMenu(16);
        assertEquals(1, gs.activeSide);
    }

    @Test
    public void engineerLowersAndRaisesBridgesAndRaisingDrowns() throws Exception {
        start(1);
        // Fire on the engineer opens the action menu (state 20); item 35 returns to the map with
        // side state 20, waiting for a tile.
        Unit engineer = Game.place(3, 4, 6);
        Game.fireAt(4, 6);
        assertEquals(20, gs.screenState);
        Game.choose(gs.actionMenu, 35);
        assertEquals(5, gs.screenState);
        assertEquals(20, gs.sides[0].state);
        Game.fireAt(4, 5);
        // One lowering turns both (4,5) and (4,4) to type 4.
        assertEquals(4, gs.getTileType(4, 5));
        assertEquals(4, gs.getTileType(4, 4));
        assertTrue(engineer.hasActed);
        Game.endTurn();
        // Next turn, raising with item 36 at (7,5) sets (7,4) to type 5 and kills the enemy
        // standing on (7,5).
        Unit enemy = Game.place(10, 7, 5);
        Game.place(3, 7, 6);
        Game.fireAt(7, 6);
        Game.choose(gs.actionMenu, 36);
        Game.fireAt(7, 5);
        assertEquals(5, gs.getTileType(7, 4));
        assertTrue(enemy.dead);
    }

    @Test
    public void sapperDemolishesAndBuildsMarkersThatBlock() throws Exception {
        start(4);
        Side ai = gs.sides[1];
        Game.place(1, 1, 2);
        Game.fireAt(1, 2);
        Game.choose(gs.actionMenu, 37);
        Game.fireAt(1, 1);
        // Item 37 on (1,1) destroys the computer side's first marker.
        assertTrue(ai.markerDestroyed[0]);
        Game.place(4, 3, 3);
        Game.fireAt(3, 3);
        Game.choose(gs.actionMenu, 38);
        // Item 38 on (3,4) makes that tile state 6, with a move cost of 1000, while side 0's first
        // marker stays undestroyed.
        Game.fireAt(3, 4);
        assertFalse(gs.sides[0].markerDestroyed[0]);
        assertEquals(6, gs.getTileStateChecked(3, 4));
        assertEquals(1000, gs.moveCost(3, 4));
    }

    @Test
    public void minimapOpensWithStarAndPans() throws Exception {
        start(1);
        // From the top-left, star opens state 28, and holding right for ten ticks pans the view as
        // far as maxViewX.
        gs.setCursor(0, 0);
        Game.press(javax.microedition.lcdui.Canvas.KEY_STAR);
        assertEquals(28, gs.screenState);
        gs.keyPressed(Game.RIGHT);
        Game.ticks(10);
        gs.keyReleased(Game.RIGHT);
        Game.tick();
        assertEquals(gs.maxViewX, gs.viewX);
        Game.press(Game.FIRE);
        assertEquals(5, gs.screenState);
    }

    @Test
    public void unitInfoAndItsTwoKeySequences() throws Exception {
        start(1);
        Game.cursorTo(2, 9);
        // Key 0 over unit 1 opens unit info, state 34.
        Game.press(Game.key('0'));
        assertEquals(34, gs.screenState);
        // This holds only while the font has lines set.
        assertEquals(103, gs.font.lineCount > 0 ? 103 + gs.units[gs.hoverUnit].kind : -1);
        // 9, 1, 1 is one sequence: it returns to the map and clears fog[2][1]; Game.win then
        // performs the other.
        Game.press(Game.key('9'));
        Game.press(Game.key('1'));
        Game.press(Game.key('1'));
        assertEquals(5, gs.screenState);
        assertFalse(gs.sides[0].fog[2][1]);
        Game.win();
    }

    @Test
    public void upgradesRiseFromPlayAndShow() throws Exception {
        start(1);
        // The step from (5,9) to (5,8) raises upgradeProgress[2] to 1; item 21 shows the upgrades
        // in state 37.
        Game.fireAt(5, 9);
        Game.fireAt(5, 8);
        Game.ticks(20);
        assertEquals(1, gs.sides[0].upgradeProgress[2]);
        Game.unitMenu(21);
        assertEquals(37, gs.screenState);
        Game.press(Game.FIRE);
        assertEquals(5, gs.screenState);
    }

    @Test
    public void storyEntriesComeAtTheirRoundsAndTheListOpens() throws Exception {
        start(1);
        // A level entered with a game under way starts with its first story entries.
        Game.unitMenu(24);
        Game.choose(gs.mainMenu, 28);
        Game.choose(gs.modeMenu, 43);
        Game.choose(gs.helpMenu, 47);
        Game.press(Game.FIRE);
        Game.until(29, 10);
        // Holds only when storyEntries[1][2] is 0.
        assertEquals(128, gs.storyEntries[1][2] + 128);
        // Two story screens come in a row before the map.
        Game.press(Game.FIRE);
        assertEquals(29, gs.screenState);
        Game.press(Game.FIRE);
        assertEquals(5, gs.screenState);
        Game.endTurn();
        Game.unitMenu(16);
        int shown = 0;
        // shown keeps turnCount >> 1 from the last story screen, which must be 2, as with
        // turnCount 4 or 5.
        for (int i = 0; i < 3000 && (gs.activeSide != 0 || gs.screenState != 5); ++i) {
            if (gs.screenState == 29) {
                shown = gs.turnCount >> 1;
                Game.press(Game.FIRE);
            }
            Game.tick();
        }
        assertEquals(2, shown);
        // Item 19 opens the story list as state 29; two fires close it.
        Game.unitMenu(19);
        assertEquals(29, gs.screenState);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(5, gs.screenState);
    }
}

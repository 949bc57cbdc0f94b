/*
 * Plays whole turns through key presses and menu picks from the Game helper, then checks screen
 * state numbers, side fields and unit positions. It covers hand-over between two human sides, the
 * computer's turn, a strike that crosses a turn change, and saving then loading. The save test
 * takes a text snapshot, starts again with Game.menu(true), loads, and compares a second snapshot
 * with the first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 8, 11, 12 and 17: two players, the computer's turn, strikes, saving and loading. */
public class SidesTest {
    GameScreen gs;

    @Test
    public void twoPlayersHandOverAndSeeTheirOwnFog() throws Exception {
        gs = Game.menu(false);
        // Main menu item 28 and mode 44 start a game against a second human, which the briefing
        // and the plain Side on index 1 confirm.
        Game.choose(gs.mainMenu, 28);
        Game.choose(gs.modeMenu, 44);
        Game.until(33, 400);
        assertEquals(116, gs.briefingTextId);
        Game.press(Game.FIRE);
        Game.until(35, 10);
        Game.press(Game.FIRE);
        assertEquals(5, gs.screenState);
        assertFalse(gs.sides[1] instanceof AiSide);
        // Each side keeps its own fog: tile 3,1 is hidden from side 0 but seen by side 1.
        assertTrue(gs.sides[0].fog[3][1]);
        assertFalse(gs.sides[1].fog[3][1]);
        // Unit menu item 16 goes to hand-over screen 35, and FIRE there passes the turn to side 1.
        Game.unitMenu(16);
        assertEquals(35, gs.screenState);
        Game.press(Game.FIRE);
        assertEquals(1, gs.turnSide);
        Unit unit = Game.unit(10);
        // The first FIRE on unit 10 selects it, the second on the tile below moves it, and the
        // ticks let the move finish on row 2.
        Game.fireAt(unit.col, unit.row);
        assertEquals(gs.findUnitIndexById(10), gs.sides[1].selectedUnit);
        Game.fireAt(unit.col, unit.row + 1);
        Game.ticks(20);
        assertEquals(2, unit.row);
        assertEquals(0, gs.sides[1].upgradeProgress[2]);
        for (int n = 0; n < gs.sides[0].unitCount; ++n) {
            gs.sides[1].removeUnit(gs.units[n]);
        }
        // With those units gone, item 16 leads to result screen 43 with text 84 instead of the
        // hand-over.
        Game.unitMenu(16);
        assertEquals(43, gs.screenState);
        assertEquals(84, gs.winTextId);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, gs.screenState);
        Game.choose(gs.mainMenu, 28);
        Game.choose(gs.modeMenu, 44);
        Game.until(33, 400);
        Game.press(Game.FIRE);
        Game.playUntilMap();
        // In a second game, item 25 and SOFT_LEFT also end on text 84.
        Game.unitMenu(25);
        Game.press(Game.SOFT_LEFT);
        assertEquals(84, gs.winTextId);
    }

    @Test
    public void computerPlaysItsTurnAndHandsItBack() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        Unit attacker = Game.unit(10);
        int row = attacker.row;
        // Unit 1 is put at 1,3 before the turn ends so the computer has something to move toward.
        Game.place(1, 1, 3);
        Game.endTurn();
        // Control returns to side 0 on the map, the turn count has reached 2, and unit 10 has
        // moved to a higher row.
        assertEquals(0, gs.activeSide);
        assertEquals(5, gs.screenState);
        assertEquals(2, gs.turnCount);
        assertTrue(attacker.row > row);
        // The cursor's glides to the computer's units leave no direction held.
        Game.endTurn();
        // The low four bits of heldDirs and every bit of scrollDirs must be clear.
        assertEquals(0, (gs.heldDirs & 15) | gs.scrollDirs);
    }

    @Test
    public void strikeFliesThroughTheEnemyTurnThenHitsAndCoolsDown() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        Unit target = Game.unit(11);
        // Item 18 opens attack menu 23, and picking 39 there opens target screen 32.
        Game.unitMenu(18);
        assertEquals(23, gs.screenState);
        Game.choose(gs.attackMenu, 39);
        assertEquals(32, gs.screenState);
        // The cursor is put on unit 11 in pixels, and SOFT_LEFT confirms that tile as the strike
        // target.
        gs.setCursor(gs.colToPixel(target.col), gs.rowToPixel(target.row));
        Game.press(Game.SOFT_LEFT);
        assertEquals(5, gs.screenState);
        Side side = gs.sides[0];
        assertEquals(0, side.strikeType);
        assertEquals(0, side.strikeStage);
        // The strike waits at stage 0 through side 1's turn and hits when play comes back, taking
        // STRIKE_POWER less armor slot 0 from unit 11's 20 hp.
        Game.endTurn();
        assertEquals(1, side.strikeStage);
        assertEquals(20 - (Side.STRIKE_POWER - target.armor[0]), target.hp);
        Game.ticks(10);
        assertEquals(-1, side.strikeType);
        assertEquals(3, side.strikeCooldown);
        Game.press(Game.SOFT_LEFT);
        // During the cooldown the unit menu hides item 18; the offset of 15 is that menu's first
        // text id.
        assertTrue(gs.unitMenu.hidden[18 - 15]);
    }

    @Test
    public void savedGameGoesOnWhereItWasAfterARestart() throws Exception {
        gs = Game.menu(false);
        Game.level(10);
        AiSide ai = (AiSide) gs.sides[1];
        // behaviours is indexed per computer unit, counted from the AI side's firstUnit.
        int waiting = gs.findUnitIndexById(15) - ai.firstUnit;
        // Unit 5 is moved to 7,5, then selected and walked one row down so the computer reacts on
        // its turn.
        Game.place(5, 7, 5);
        Game.fireAt(7, 5);
        Game.fireAt(7, 6);
        Game.ticks(20);
        Game.endTurn();
        assertEquals(3, ai.behaviours[waiting]);
        assertEquals(0, ai.upgradeProgress[2]);
        // Saved with a unit selected that has abilities, as the action menu's move leaves it.
        Game.fireAt(7, 5);
        Game.choose(gs.actionMenu, 34);
        Game.unitMenu(22);
        // The recorded trail of screens must end with 22, 26 and 5.
        assertTrue(Game.seen.toString().endsWith(" 22 26 5"));
        String before = snapshot();
        gs = Game.menu(true);
        // After the restart the load item is shown and mode item 45 is hidden, so loading goes
        // through mode 43.
        assertFalse(gs.mainMenu.hidden[29 - 27]);
        Game.choose(gs.mainMenu, 29);
        assertTrue(gs.modeMenu.hidden[45 - 43]);
        Game.choose(gs.modeMenu, 43);
        Game.until(33, 400);
        Game.press(Game.FIRE);
        Game.playUntilMap();
        assertEquals(before, snapshot());
        ai = (AiSide) gs.sides[1];
        assertEquals(3, ai.behaviours[waiting]);
        // Moving unit 5 after loading and going through screen 46 with item 23 brings back the
        // same snapshot, so the move is thrown away.
        Game.place(5, 0, 15);
        Game.unitMenu(23);
        assertEquals(46, gs.screenState);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        Game.playUntilMap();
        assertEquals(before, snapshot());
    }

    /** Units, fog, markers, strikes and upgrades as text, to compare before and after. */
    private String snapshot() {
        // The order is fixed so that two snapshots of the same state give equal strings.
        StringBuffer text = new StringBuffer("level " + gs.currentLevel + " turn " + gs.turnCount);
        for (int n = 0; n < gs.unitCount; ++n) {
            Unit u = gs.units[n];
            text.append("\n" + u.id + " " + u.col + "," + u.row + " hp " + u.hp + " dead " + u.dead);
        }
        for (int s = 0; s < 2; ++s) {
            Side side = gs.sides[s];
            text.append("\nside " + s + " strike " + side.strikeType + " cooldown " + side.strikeCooldown);
            // Fog is written column by column, '#' for fogged and '.' for seen.
            for (int c = 0; c < gs.mapCols; ++c) {
                for (int r = 0; r < gs.mapRows; ++r) {
                    text.append(side.fog[c][r] ? '#' : '.');
                }
            }
            for (int m = 0; m < 15; ++m) {
                // Destroyed markers add nothing, so only live markers appear with their
                // coordinates.
                text.append(side.markerDestroyed[m] ? "" : " " + side.markers[m][0] + "," + side.markers[m][1]);
            }
            for (int i = 0; i < 4; ++i) {
                // Level and progress for each of the four upgrades.
                text.append(" up " + side.upgradeLevel[i] + "/" + side.upgradeProgress[i]);
            }
        }
        return text.toString();
    }
}

/*
 * Each test builds a fresh screen with Game.boot or Game.menu, loads a map through
 * Game.newCampaign or Game.level, then calls one rule's method directly and checks the fields it
 * changes. Game.unit returns a unit by id, and Game.place also moves it to a column and row, so a
 * test can set up exact distances. Attacks and strikes only finish after Game.ticks or repeated
 * Side.update calls, so results are read after those.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: menus, text, combat, reach, fog, strikes, upgrades, goals. */
public class RulesTest {
    /**
     * Set at the start of every test; JUnit makes a new instance for each test method, so nothing
     * carries over between tests.
     */
    GameScreen gs;

    @Test
    public void menuSelectionWrapsOverHiddenItemsInsideItsWindow() {
        Menu menu = new Menu(12, 15);
        // Two items are hidden before reset, so the counts below leave them out.
        menu.setHidden(15, true);
        menu.setHidden(26, true);
        menu.reset();
        assertEquals(1, menu.selected);
        // Ten positions from 0 to 11 are still visible after the hiding.
        assertEquals(10, menu.countVisible(0, 11));
        // Moving with true from the first stop wraps round to 10, and the window then holds 8
        // visible items from scrollTop up to the selection.
        menu.moveSelection(true);
        assertEquals(10, menu.selected);
        assertEquals(8, menu.countVisible(menu.scrollTop, menu.selected));
        menu.moveSelection(false);
        // Moving with false from the last stop wraps back to 1, and the window scrolls up to keep
        // it in view.
        assertEquals(1, menu.selected);
        assertEquals(1, menu.scrollTop);
        // Eight more steps reach 9, one past the window's bottom, so scrollTop moves down by
        // exactly one.
        for (int i = 0; i < 8; ++i) {
            menu.moveSelection(false);
        }
        assertEquals(9, menu.selected);
        assertEquals(2, menu.scrollTop);
    }

    @Test
    public void textWrapsAtSpacesAndBreaksAndScrollsWithinItsLimits() throws Exception {
        gs = Game.boot(false);
        TextRenderer font = gs.font;
        // At width 140, text 102 needs two lines and the widest is exactly 140; a third argument
        // of 0 leaves nothing to scroll.
        font.setText(102, 140, 0);
        assertEquals(2, font.lineCount);
        assertEquals(140, font.blockWidth);
        assertEquals(0, font.maxScroll);
        // Narrowing to 35 keeps every line within the width, at the cost of eight lines.
        font.setText(102, 35, 0);
        assertTrue(font.blockWidth <= 35);
        assertEquals(8, font.lineCount);
        // With 26 as the third argument, maxScroll is lineCount minus 2, so two lines stay in view
        // at once.
        font.setText(100, 224, 26);
        assertTrue(font.lineCount >= 4);
        assertEquals(font.lineCount - 2, font.maxScroll);
        // Scrolling far past either end stops at maxScroll or at 0.
        font.scrollDown(100);
        assertEquals(font.maxScroll, font.scrollPos);
        font.scrollUp(1);
        assertEquals(font.maxScroll - 1, font.scrollPos);
        font.scrollUp(100);
        assertEquals(0, font.scrollPos);
        // The reported height covers every line, whatever the scroll position.
        assertEquals(font.lineCount * font.lineHeight, font.getTextHeight());
    }

    @Test
    public void attackDamageIsPowerLessArmorAtLeastOneAndKills() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        Side side = gs.sides[0];
        Unit attacker = Game.unit(1);
        Unit target = Game.place(10, 2, 8);
        // Armor is raised to 50 before the hit; the attack still lands, leaving 19 hp, and marks
        // the attacker as having acted.
        target.armor[0] = 50;
        side.selectedUnit = gs.findUnitIndexById(1);
        side.beginAttack(gs.findUnitIndexById(10));
        Game.ticks(10);
        assertEquals(19, target.hp);
        assertTrue(attacker.hasActed);
        // The target is made side 1's selection so the test can check that its death clears that
        // selection to -1.
        gs.sides[1].selectedUnit = gs.findUnitIndexById(10);
        target.hp = 1;
        side.selectedUnit = gs.findUnitIndexById(2);
        // Unit 2 is moved to 3,8, next to the target at 2,8, so it can strike; with 1 hp left the
        // hit kills.
        Game.place(2, 3, 8);
        side.beginAttack(gs.findUnitIndexById(10));
        Game.ticks(10);
        assertTrue(target.dead);
        assertEquals(0, target.hp);
        assertEquals(Unit.DEAD_FRAME, target.frame);
        assertEquals(-1, gs.sides[1].selectedUnit);
        // A dead unit no longer occupies its tile.
        assertNull(gs.findUnitAt(2, 8));
    }

    @Test
    public void reachCountsMoveCostOverTerrain() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        Unit rifleman = Game.place(1, 6, 9);
        gs.clearReach();
        // Values are move points left on arrival: 40 on the start tile, 30 one row up and 25 one
        // column right, so those two tiles cost 10 and 15 to enter; -1 marks a tile it cannot
        // reach.
        gs.computeReach(rifleman, true);
        assertEquals(40, gs.reach[6][9]);
        assertEquals(30, gs.reach[6][8]);
        assertEquals(25, gs.reach[7][9]);
        assertEquals(5, gs.reach[5][10]);
        assertEquals(-1, gs.reach[5][5]);
        // Rifleman 2 stands on (5, 9), so that tile cannot be entered.
        assertEquals(-1, gs.reach[5][9]);
    }

    @Test
    public void canAttackNeedsRangeMovesTurnAndAnotherOwner() throws Exception {
        gs = Game.menu(false);
        Game.level(2);
        Unit gunner = Game.place(2, 3, 6);
        Unit enemy = Game.place(13, 6, 6);
        assertTrue(gunner.canAttack(enemy));
        // The gunner stands at 3,6, and moving the enemy to 6,7 takes it out of range.
        Game.place(13, 6, 7);
        assertFalse(gunner.canAttack(enemy));
        // 5,8 is as many row and column steps from 3,6 as 6,7 is, yet it is in range, so range is
        // not a plain step count.
        Game.place(13, 5, 8);
        assertTrue(gunner.canAttack(enemy));
        // Unit 1 shares the gunner's owner.
        assertFalse(gunner.canAttack(Game.unit(1)));
        // One move point short of attackCost blocks the attack, and so does having acted already.
        gunner.remainingMoves = gunner.attackCost - 1;
        assertFalse(gunner.canAttack(enemy));
        gunner.remainingMoves = gunner.attackCost;
        gunner.hasActed = true;
        assertFalse(gunner.canAttack(enemy));
    }

    @Test
    public void revealClearsACircleAndShowsMarkersInIt() throws Exception {
        gs = Game.menu(false);
        Game.level(4);
        Side side = gs.sides[0];
        assertTrue(side.fog[1][1]);
        assertFalse(gs.sides[1].markersRevealed[0]);
        // Around 1,3 with size 2, the tiles 1,1 and 3,3 are two straight steps away and clear,
        // while 3,2 is two across and one down and stays fogged, which fits a circle and not a
        // square.
        side.reveal(1, 3, 2);
        assertFalse(side.fog[1][1]);
        assertFalse(side.fog[3][3]);
        assertTrue(side.fog[3][2]);
        // Only the enemy marker inside that circle is marked as seen.
        assertTrue(gs.sides[1].markersRevealed[0]);
        assertFalse(gs.sides[1].markersRevealed[1]);
    }

    @Test
    public void strikeHitsOneTileAroundItsTargetAndCoolsDownOverTurns() throws Exception {
        gs = Game.menu(false);
        Game.level(4);
        Side side = gs.sides[0];
        Unit near = Game.place(17, 7, 2);
        Unit far = Game.place(16, 6, 3);
        // Strike type 2 aims at tile 8,1; unit 17 at 7,2 is one tile off diagonally, and unit 16
        // at 6,3 is two away.
        side.launchStrike(gs.colToPixel(8), gs.rowToPixel(1), 2);
        // Updates alone never land it: after 200 the strike waits at stage 0 over its target
        // column until the next beginTurn.
        for (int i = 0; i < 200; ++i) {
            side.update();
        }
        assertEquals(0, side.strikeStage);
        assertEquals(gs.colToPixel(8), side.strikeX);
        side.beginTurn();
        assertTrue(gs.sides[1].markerDestroyed[1]);
        assertFalse(gs.sides[1].markerDestroyed[0]);
        // The hit is STRIKE_POWER less the armor slot matching strike type 2, and it also destroys
        // side 1's marker 1.
        assertEquals(near.maxHp - (Side.STRIKE_POWER - near.armor[2]), near.hp);
        assertEquals(far.maxHp, far.hp);
        // Seventeen more updates end the strike, clear its type to -1 and start a cooldown of 3,
        // which each beginTurn lowers by one.
        for (int i = 0; i < 17; ++i) {
            side.update();
        }
        assertEquals(-1, side.strikeType);
        assertEquals(3, side.strikeCooldown);
        side.beginTurn();
        assertEquals(2, side.strikeCooldown);
    }

    @Test
    public void upgradeRisesAtItsCostToFiveAndRaisesStatsNextTurn() throws Exception {
        gs = Game.menu(false);
        Game.newCampaign();
        Side side = gs.sides[0];
        // Five points leave the level at 0; the sixth raises it to 1 and resets progress, so this
        // first level costs six.
        side.addProgress(2, 5);
        assertEquals(0, side.upgradeLevel[2]);
        side.addProgress(2, 1);
        assertEquals(1, side.upgradeLevel[2]);
        assertEquals(0, side.upgradeProgress[2]);
        Unit rifleman = Game.unit(1);
        assertEquals(5, rifleman.agility);
        // The new level changes unit stats only when the next turn begins, here raising agility
        // from 5 to 7.
        side.beginTurn();
        assertEquals(7, rifleman.agility);
        // A thousand points stop at level 5.
        for (int i = 0; i < 10; ++i) {
            side.addProgress(3, 100);
        }
        assertEquals(5, side.upgradeLevel[3]);
    }

    @Test
    public void goalAndFailTypesCountTheirUnitsAndAreas() throws Exception {
        gs = Game.menu(false);
        Game.level(2);
        // Level 2 counts units: removing unit 12 meets the goal and removing unit 1 meets the
        // loss.
        assertFalse(gs.checkGoal());
        gs.sides[0].removeUnit(Game.unit(12));
        assertTrue(gs.checkGoal());
        assertFalse(gs.checkLoss());
        gs.sides[0].removeUnit(Game.unit(1));
        assertTrue(gs.checkLoss());
        gs = Game.menu(false);
        // Level 3 counts areas: unit 1 at 5,1 meets the goal and unit 14 at 5,12 meets the loss.
        Game.level(3);
        assertFalse(gs.checkGoal());
        Game.place(1, 5, 1);
        assertTrue(gs.checkGoal());
        assertFalse(gs.checkLoss());
        Game.place(14, 5, 12);
        assertTrue(gs.checkLoss());
        gs = Game.menu(false);
        // On level 4 the goal holds with side 0's marker 0 at 4,2 and live, and stops holding once
        // side 1's marker 0 is destroyed.
        Game.level(4);
        Side side = gs.sides[0];
        side.markers[0][0] = 4;
        side.markers[0][1] = 2;
        side.markerDestroyed[0] = false;
        assertTrue(gs.checkGoal());
        gs.sides[1].markerDestroyed[0] = true;
        assertFalse(gs.checkGoal());
    }
}

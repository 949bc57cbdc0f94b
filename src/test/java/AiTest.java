/*
 * Drives levels 10 and 7 through the Game helper, ending the player's turn so the computer side
 * moves, then compares unit tiles and the behaviours, targets and triggerTurns arrays of AiSide
 * with their values before the turn. Units are found by id, and slot turns an id into an index
 * into those arrays. Positions are compared as squared tile distances.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The computer's orders: each behaviour's choice, its triggers and the guard range. */
public class AiTest {
    GameScreen gs;
    AiSide ai;

    /**
     * Squared tile distance with no root, which is enough to tell which tile is nearer; a unit on
     * (3,7) gives 4 + 9 = 13 to (1,4).
     */
    private int distance(Unit unit, int col, int row) {
        return (unit.col - col) * (unit.col - col) + (unit.row - row) * (unit.row - row);
    }

    /**
     * Offset of the unit from the side's firstUnit, as the AiSide arrays are indexed here.
     */
    private int slot(int id) {
        return gs.findUnitIndexById(id) - ai.firstUnit;
    }

    @Test
    public void eachBehaviourChoosesItsMove() throws Exception {
        gs = Game.menu(false);
        Game.level(10);
        ai = (AiSide) gs.sides[1];
        // Player unit 1 on (1,4) gives unit 10 a tile it must close in on.
        Game.place(1, 1, 4);
        // Start tiles of ids 10 to 16, kept as {col, row} at index id − 10.
        int[][] before = new int[7][];
        for (int id = 10; id <= 16; ++id) {
            Unit unit = Game.unit(id);
            before[id - 10] = new int[] {unit.col, unit.row};
        }
        Game.endTurn();
        Unit attacker = Game.unit(10);
        // The right side is the same squared distance, taken from unit 10's saved start.
        assertTrue(distance(attacker, 1, 4) < (1 - before[0][0]) * (1 - before[0][0]) + (4 - before[0][1]) * (4 - before[0][1]));
        // These units must not move this turn.
        for (int id : new int[] {11, 12, 15}) {
            assertEquals("unit " + id, before[id - 10][0], Game.unit(id).col);
            assertEquals("unit " + id, before[id - 10][1], Game.unit(id).row);
        }
        // Each of these must end strictly nearer its own target tile than it began.
        for (int id : new int[] {13, 14, 16}) {
            int[] target = ai.targets[slot(id)];
            int was = (before[id - 10][0] - target[0]) * (before[id - 10][0] - target[0])
                    + (before[id - 10][1] - target[1]) * (before[id - 10][1] - target[1]);
            assertTrue("unit " + id, distance(Game.unit(id), target[0], target[1]) < was);
        }
        assertEquals(5, ai.behaviours[slot(15)]);
    }

    @Test
    public void unitBehindTheRiverCrossesByTheBridgeToItsTarget() throws Exception {
        gs = Game.menu(false);
        Game.level(10);
        Unit runner = Game.unit(13);
        // Up to twelve turns, stopping once unit 13 stands on (8,12).
        for (int turn = 0; turn < 12 && distance(runner, 8, 12) > 0; ++turn) {
            Game.endTurn();
        }
        assertEquals(0, distance(runner, 8, 12));
    }

    @Test
    public void waitingUnitsTriggerByTurnOrByRangeAndGoOnAsThree() throws Exception {
        gs = Game.menu(false);
        Game.level(10);
        ai = (AiSide) gs.sides[1];
        Unit waiting = Game.unit(15);
        int col = waiting.col;
        int row = waiting.row;
        // With a trigger of two turns, unit 15 stays put with behaviour 5 for one turn, then turns
        // to 3 and moves on the next.
        ai.triggerTurns[slot(15)] = 2;
        Game.endTurn();
        assertEquals(col, waiting.col);
        assertEquals(5, ai.behaviours[slot(15)]);
        Game.endTurn();
        assertEquals(3, ai.behaviours[slot(15)]);
        assertTrue(waiting.col != col || waiting.row != row);
        // A fresh level tests the range trigger instead: player unit 5 on (6,6) switches unit 15
        // to 3 within one turn.
        gs = Game.menu(false);
        Game.level(10);
        ai = (AiSide) gs.sides[1];
        Game.place(5, 6, 6);
        Game.endTurn();
        assertEquals(3, ai.behaviours[slot(15)]);
    }

    @Test
    public void guardAttacksWithinTriggerRangeButStaysNearItsPost() throws Exception {
        gs = Game.menu(false);
        Game.level(7);
        ai = (AiSide) gs.sides[1];
        Unit guard = Game.unit(10);
        Unit intruder = Game.place(1, 4, 2);
        Game.endTurn();
        // The guard must hit the intruder on (4,2) yet end within 2 tiles (squared 4) of (2,1).
        assertTrue(distance(guard, 2, 1) <= 2 * 2);
        assertTrue(intruder.hp < intruder.maxHp);
        assertEquals(6, ai.behaviours[slot(10)]);
    }
}

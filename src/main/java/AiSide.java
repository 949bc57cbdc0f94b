/**
 * The computer's side in single player. loadMap fills its arrays by unit slot (unit index −
 * firstUnit); update plays the whole turn, one unit after the other, with the cursor following,
 * through Side's own walking and attacking, and then hands the turn back. Behaviours: 0 attack
 * the nearest seen enemy, 1 hold and attack what comes in range, 2 passive, 3 go to the target
 * tile attacking on the way then hold, 4 go to the target tile without fighting then attack, 5
 * wait for the trigger turn or an enemy within the trigger range then act as 3, 6 guard the
 * target tile within the guard range and attack enemies within the trigger range.
 */
public final class AiSide extends Side {
    public Unit[] controlledUnits = new Unit[20];
    public int[] behaviours = new int[20];
    public int[][] targets = new int[20][2];
    public int[] triggerTurns = new int[20];
    public int[] triggerRanges = new int[20];
    public int[] guardRanges = new int[20];
    public int strikeTargetCol,
            strikeTargetRow;
    /**
     * The orders the units follow now: behaviours as the level or the save gave them, changed
     * when a trigger fires (5 to 3) or a target tile is reached (3 to 1, 4 to 0).
     */
    private int[] orders = new int[20];
    /**
     * Slot of the unit being played, −1 before the turn has started.
     */
    private int slot = -1;
    private int phase;
    private int foe;
    /**
     * The unit the cursor glides to; updateActionHint may point GameScreen.targetUnit elsewhere
     * on the way, as it takes only units the selected one can attack.
     */
    private int aimed;

    public final void setupAi(int firstUnit, int unitCount, short playerId) {
        setup(firstUnit, unitCount, playerId, false);
        slot = -1;
    }

    /**
     * Derives the orders and the units of the slots from the arrays. loadMap calls it, and so does
     * every turn's start, so a loaded game plays on with the orders it saved.
     */
    public final void prepare() {
        for (int n = 0; n < unitCount; ++n) {
            controlledUnits[n] = GameScreen.instance.units[firstUnit + n];
            orders[n] = behaviours[n];
        }
        slot = -1;
    }

    /**
     * Writes the current orders back into the saved array.
     */
    public final void sync() {
        for (int n = 0; n < unitCount; ++n) {
            behaviours[n] = orders[n];
        }
    }

    /**
     * The turn: a strike when one is allowed, then per unit the cursor glides to it, it attacks or
     * moves as its orders say, and after the last unit the turn goes back.
     */
    public final void update() {
        GameScreen gs = GameScreen.instance;
        if (state == 25) {
            gs.targetUnit = aimed;
        }
        super.update();
        if (state != 10 || gs.screenState != 5) {
            return;
        }
        if (slot < 0) {
            prepare();
            slot = 0;
            phase = 0;
            launchAiStrike();
            return;
        }
        if (slot >= unitCount) {
            sync();
            slot = -1;
            gs.nextTurn();
            return;
        }
        Unit unit = controlledUnits[slot];
        int n = firstUnit + slot;
        switch (phase) {
            case 0: {
                if (orders[slot] == 5 && (turnCounter >= triggerTurns[slot]
                        || nearestEnemy(unit, triggerRanges[slot]) >= 0)) {
                    orders[slot] = 3;
                }
                if (unit.dead || orders[slot] == 2 || orders[slot] == 5) {
                    ++slot;
                    return;
                }
                aimAt(n, (byte) 1);
                phase = 1;
                return;
            }
            case 1:
            case 2: {
                if (phase == 1) {
                    selectUnit(n);
                }
                arrive(unit);
                int order = orders[slot];
                foe = nearestEnemy(unit, order == 6 ? triggerRanges[slot] : 99);
                if (foe >= 0 && order != 4 && unit.canAttack(gs.units[foe])) {
                    aimAt(foe, (byte) 2);
                    phase = 3;
                    return;
                }
                if (phase == 1 && order != 1) {
                    phase = 2;
                    if (order == 0 && foe >= 0) {
                        moveToward(unit, gs.units[foe].col, gs.units[foe].row, -1);
                    } else if (order == 6 && foe >= 0) {
                        moveToward(unit, gs.units[foe].col, gs.units[foe].row, guardRanges[slot]);
                    } else if (order == 6) {
                        moveToward(unit, targets[slot][0], targets[slot][1], -1);
                    } else if (order == 3 || order == 4) {
                        moveToward(unit, targets[slot][0], targets[slot][1], -1);
                    }
                    return;
                }
                ++slot;
                phase = 0;
                return;
            }
            case 3: {
                beginAttack(foe);
                phase = 4;
                return;
            }
            default: {
                ++slot;
                phase = 0;
            }
        }
    }

    /**
     * The AI goes on with its own next unit after an action.
     */
    void finishAction() {
        state = 10;
    }

    /**
     * On its target tile, a unit going there holds (3) or turns to attacking (4).
     */
    private void arrive(Unit unit) {
        if (unit.col == targets[slot][0] && unit.row == targets[slot][1]) {
            if (orders[slot] == 3) {
                orders[slot] = 1;
            } else if (orders[slot] == 4) {
                orders[slot] = 0;
            }
        }
    }

    /**
     * The cursor glides to unit n, in cursorMode 2 when it is the unit to be attacked.
     */
    private void aimAt(int n, byte cursorMode) {
        GameScreen gs = GameScreen.instance;
        gs.targetUnit = n;
        aimed = n;
        gs.cursorMode = cursorMode;
        aiming = true;
        state = 25;
    }

    /**
     * The nearest living enemy this side sees within range tiles, or −1.
     */
    private int nearestEnemy(Unit unit, int range) {
        GameScreen gs = GameScreen.instance;
        int best = -1;
        int bestDistance = range * range + 1;
        for (int n = 0; n < gs.unitSplit; ++n) {
            Unit other = gs.units[n];
            int distance = squaredDistance(unit.col, unit.row, other.col, other.row);
            if (!other.dead && other.owner != playerId && !fog[other.col][other.row] && distance < bestDistance) {
                best = n;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Walks to the free tile of the unit's reach from which (col, row) costs the least to walk to
     * over the terrain; with guard ≥ 0 only tiles within guard tiles of the unit's target tile
     * count, so a guard chasing an enemy stays near what it guards.
     */
    private void moveToward(Unit unit, int col, int row, int guard) {
        GameScreen gs = GameScreen.instance;
        int[][] cost = walkCosts(unit, col, row);
        int bestCol = unit.col;
        int bestRow = unit.row;
        for (int c = 0; c < gs.mapCols; ++c) {
            for (int r = 0; r < gs.mapRows; ++r) {
                if (gs.reach[c][r] >= 0 && cost[c][r] < cost[bestCol][bestRow] && gs.findUnitAt(c, r) == null
                        && (guard < 0 || squaredDistance(c, r, targets[slot][0], targets[slot][1]) <= guard * guard)) {
                    bestCol = c;
                    bestRow = r;
                }
            }
        }
        if (bestCol != unit.col || bestRow != unit.row) {
            gs.setCursor(gs.colToPixel(bestCol), gs.rowToPixel(bestRow));
            beginWalk(bestCol, bestRow);
        }
    }

    /**
     * What walking from each tile to (col, row) costs the unit, by GameScreen's move costs and
     * with units left aside; a tile costing more than the unit's mobility is never entered, as in
     * its reach, so the way goes round water and markers and over bridges. Integer.MAX_VALUE
     * where there is no way.
     */
    private static int[][] walkCosts(Unit unit, int col, int row) {
        GameScreen gs = GameScreen.instance;
        int[][] cost = new int[gs.mapCols][gs.mapRows];
        int[][] step = new int[gs.mapCols][gs.mapRows];
        for (int c = 0; c < gs.mapCols; ++c) {
            for (int r = 0; r < gs.mapRows; ++r) {
                cost[c][r] = Integer.MAX_VALUE;
                step[c][r] = gs.moveCostFor(unit, gs.moveCostAt(c, r, false), c, r);
            }
        }
        cost[col][row] = 0;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int c = 0; c < gs.mapCols; ++c) {
                for (int r = 0; r < gs.mapRows; ++r) {
                    for (int i = 0; i < Unit.directions.length && step[c][r] <= unit.mobility && cost[c][r] < Integer.MAX_VALUE; i += 2) {
                        int fromCol = c - Unit.directions[i][0];
                        int fromRow = r - Unit.directions[i][1];
                        if (gs.inBounds(fromCol, fromRow) && cost[c][r] + step[c][r] < cost[fromCol][fromRow]) {
                            cost[fromCol][fromRow] = cost[c][r] + step[c][r];
                            changed = true;
                        }
                    }
                }
            }
        }
        return cost;
    }

    private static int squaredDistance(int col, int row, int toCol, int toRow) {
        return (col - toCol) * (col - toCol) + (row - toRow) * (row - toRow);
    }

    /**
     * Kinds 1 and 2 go to the level's strike target, kind 0 to a seen enemy unit.
     */
    private void launchAiStrike() {
        GameScreen gs = GameScreen.instance;
        if (strikeType >= 0 || strikeCooldown > 0) {
            return;
        }
        if (strikes[1] || strikes[2]) {
            launchStrike(gs.colToPixel(strikeTargetCol), gs.rowToPixel(strikeTargetRow), strikes[1] ? 1 : 2);
        } else if (strikes[0]) {
            for (int n = 0; n < unitCount; ++n) {
                int enemy = nearestEnemy(controlledUnits[n], 99);
                if (!controlledUnits[n].dead && enemy >= 0) {
                    launchStrike(gs.units[enemy].pixelX, gs.units[enemy].pixelY, 0);
                    return;
                }
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A side played by a person, and the base of AiSide. It owns its units' turn: selection,
 * walking, attacks and abilities, its fog, its markers, its strike and its upgrades. States: 10
 * waits for the player, 11 walks the selected unit, 12 attacks, 17-20 wait for the tile of an
 * ability and 25 glides the cursor to GameScreen.targetUnit.
 */
public class Side {
    /**
     * Progress each upgrade needs for its next level: power from damage dealt, armor from damage
     * taken, agility from tiles walked, vision from enemies destroyed.
     */
    public static int[][] upgradeCosts = {
        {20, 40, 60, 80, 100},
        {20, 40, 60, 80, 100},
        {6, 12, 18, 24, 30},
        {1, 2, 3, 4, 5}
    };
    /**
     * Damage a strike deals before the armor of its kind.
     */
    public static final int STRIKE_POWER = 15;
    public short playerId;
    public int firstUnit;
    public int unitCount;
    public int selectedUnit = -1;
    public int state = 10;
    public int timer;
    public int turnCounter;
    public boolean aiming;
    public boolean[][] fog = new boolean[20][22];
    public int[][] markers = new int[15][2];
    public boolean[] markerDestroyed = new boolean[15];
    public boolean[] markersRevealed = new boolean[15];
    public boolean[] strikes = new boolean[3];
    public int strikeType = -1;
    public int strikeCol,
            strikeRow;
    public int strikeX,
            strikeY;
    public int targetX,
            targetY;
    public int strikeStage;
    public int strikeCooldown;
    public byte[] upgradeLevel = new byte[4];
    public int[] upgradeProgress = new int[4];
    /**
     * Next node of GameScreen.pathNodes while walking; the path runs from its last node down to 0.
     */
    private int pathIndex;
    private int attackTarget;
    private int damage;
    /**
     * Updates left while a strike that hit is shown; not saved, so a loaded hit ends at once.
     */
    private int hitTimer;

    /**
     * A new level: no marker, fog everywhere, no strike, nothing selected. Upgrades start over
     * only with a fresh campaign and carry from level to level otherwise.
     */
    public final void setup(int firstUnit, int unitCount, short playerId, boolean freshLevel) {
        this.firstUnit = firstUnit;
        this.unitCount = unitCount;
        this.playerId = playerId;
        coverFog();
        // Unused slots lie off the map, so no goal area can count them.
        for (int n = 0; n < 15; ++n) {
            markers[n][0] = -1;
            markers[n][1] = -1;
            markerDestroyed[n] = true;
            markersRevealed[n] = false;
        }
        strikeType = -1;
        strikeStage = 0;
        strikeCooldown = 0;
        state = 10;
        selectedUnit = -1;
        aiming = false;
        turnCounter = 0;
        if (freshLevel) {
            for (int i = 0; i < 4; ++i) {
                upgradeLevel[i] = 0;
                upgradeProgress[i] = 0;
            }
        }
    }

    private void coverFog() {
        for (int col = 0; col < 20; ++col) {
            for (int row = 0; row < 22; ++row) {
                fog[col][row] = true;
            }
        }
    }

    public final Side opponent() {
        return GameScreen.instance.sides[playerId == 0 ? 1 : 0];
    }

    /**
     * Clears the fog within vision tiles of the tile and reveals the opponent's standing markers
     * that are then in sight.
     */
    public final void reveal(int col, int row, int vision) {
        GameScreen gs = GameScreen.instance;
        for (int c = col - vision; c <= col + vision; ++c) {
            for (int r = row - vision; r <= row + vision; ++r) {
                if (gs.inBounds(c, r) && (c - col) * (c - col) + (r - row) * (r - row) <= vision * vision) {
                    fog[c][r] = false;
                }
            }
        }
        Side side = opponent();
        for (int n = 0; n < 15; ++n) {
            if (!side.markerDestroyed[n] && gs.inBounds(side.markers[n][0], side.markers[n][1])
                    && !fog[side.markers[n][0]][side.markers[n][1]]) {
                side.markersRevealed[n] = true;
            }
        }
    }

    /**
     * Starts the side's turn: upgraded stats and full move points for the living units, the fog
     * built from what they see now, a strike in flight hits, and the first ready unit is selected
     * with the cursor on it. Returns that unit or −1.
     */
    public final int beginTurn() {
        GameScreen gs = GameScreen.instance;
        ++turnCounter;
        coverFog();
        for (int n = firstUnit; n < firstUnit + unitCount; ++n) {
            Unit unit = gs.units[n];
            if (unit.dead) {
                continue;
            }
            unit.setKind(unit.kind);
            if (hasUpgrades()) {
                unit.power += upgradeLevel[0];
                for (int i = 0; i < 3; ++i) {
                    unit.armor[i] += upgradeLevel[1];
                }
                unit.agility += 2 * upgradeLevel[2];
                unit.vision += upgradeLevel[3];
            }
            unit.remainingMoves = unit.mobility;
            unit.hasActed = false;
            reveal(unit.col, unit.row, unit.vision);
        }
        if (strikeType >= 0 && strikeStage == 0) {
            strikeHit();
        } else if (strikeCooldown > 0) {
            --strikeCooldown;
        }
        state = 10;
        aiming = false;
        selectedUnit = nextReadyUnit(-1);
        if (selectedUnit >= 0) {
            gs.setCursor(gs.units[selectedUnit].pixelX, gs.units[selectedUnit].pixelY);
        }
        return selectedUnit;
    }

    /**
     * Selects unit n with the cursor on it and shows its reach, which on the player's turn opens
     * the action menu of a unit with abilities.
     */
    public final void selectUnit(int n) {
        GameScreen gs = GameScreen.instance;
        selectedUnit = n;
        gs.setCursor(gs.units[n].pixelX, gs.units[n].pixelY);
        gs.clearReach();
        gs.setSelectedUnit(n, true);
        gs.updateActionHint();
    }

    /**
     * The next living unit of the side that has not acted, after from and wrapping round to from
     * itself; from outside the side starts at its first unit. −1 when none is left.
     */
    public final int nextReadyUnit(int from) {
        Unit[] units = GameScreen.instance.units;
        int start = from - firstUnit;
        if (start < 0 || start >= unitCount) {
            start = unitCount - 1;
        }
        for (int i = 1; i <= unitCount; ++i) {
            int n = firstUnit + (start + i) % unitCount;
            if (!units[n].dead && !units[n].hasActed) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Map keys on the side's own turn: directions glide the cursor, fire selects, attacks, walks
     * or uses the chosen ability on a marked tile.
     */
    public final void keyDown(int keys) {
        GameScreen gs = GameScreen.instance;
        if (gs.activeSide != gs.turnSide) {
            return;
        }
        if (state == 10 || (state >= 17 && state <= 20)) {
            gs.setHeldKeys((short) keys);
        }
        if (((gs.keysPrev ^ keys) & keys & 0x0010) == 0) {
            return;
        }
        gs.updateActionHint();
        int col = gs.cursorCol();
        int row = gs.cursorRow();
        int hover = gs.hoverUnit;
        if (state == 10) {
            if (hover >= 0 && gs.units[hover].owner == playerId && !gs.units[hover].hasActed) {
                selectUnit(hover);
            } else if (selectedUnit >= 0 && hover >= 0 && gs.units[selectedUnit].canAttack(gs.units[hover])) {
                beginAttack(hover);
            } else if (selectedUnit >= 0 && hover < 0 && gs.getReach(col, row) >= 0
                    && gs.findUnitAt(col, row) == null) {
                beginWalk(col, row);
            }
        } else if (state >= 17 && state <= 20) {
            if (gs.getReach(col, row) >= 0) {
                useAbility(col, row);
            } else {
                cancel();
            }
        }
    }

    public final void keyUp(int keys) {
        GameScreen gs = GameScreen.instance;
        if (gs.activeSide == gs.turnSide && (state == 10 || (state >= 17 && state <= 20))) {
            gs.setHeldKeys((short) keys);
        }
    }

    /**
     * One step of the side's own states; GameScreen calls it twice a tick in state 5.
     */
    public void update() {
        GameScreen gs = GameScreen.instance;
        for (int n = 0; n < 2; ++n) {
            gs.sides[n].moveStrike();
        }
        if (strikeStage > 0 && --hitTimer < 0) {
            strikeType = -1;
            strikeStage = 0;
            strikeCooldown = 3;
        }
        switch (state) {
            case 25: {
                if (gs.targetUnit < 0 || gs.computeScroll(gs.units[gs.targetUnit].col, gs.units[gs.targetUnit].row) == 0) {
                    state = 10;
                    aiming = false;
                    gs.updateActionHint();
                }
                break;
            }
            case 11: {
                Unit unit = gs.units[selectedUnit];
                int[] node = gs.pathNodes[pathIndex];
                int dx = gs.colToPixel(node[0]) - unit.pixelX;
                int dy = gs.rowToPixel(node[1]) - unit.pixelY;
                faceToward(unit, dx, dy);
                unit.pixelX += dx > 4 ? 4 : (dx < -4 ? -4 : dx);
                unit.pixelY += dy > 4 ? 4 : (dy < -4 ? -4 : dy);
                if (unit.pixelX == gs.colToPixel(node[0]) && unit.pixelY == gs.rowToPixel(node[1])) {
                    unit.col = node[0];
                    unit.row = node[1];
                    reveal(unit.col, unit.row, unit.vision);
                    addProgress(2, 1);
                    if (--pathIndex < 0) {
                        unit.moving = false;
                        unit.remainingMoves = gs.reach[unit.col][unit.row];
                        state = 10;
                        selectUnit(selectedUnit);
                    }
                }
                break;
            }
            case 12: {
                if (--timer > 0) {
                    break;
                }
                Unit unit = gs.units[selectedUnit];
                Unit target = gs.units[attackTarget];
                unit.attacking = false;
                unit.hasActed = true;
                target.hp -= damage;
                addProgress(0, damage);
                if (target.owner < 2) {
                    gs.sides[target.owner].addProgress(1, damage);
                }
                if (target.hp <= 0) {
                    removeUnit(target);
                    addProgress(3, 1);
                }
                finishAction();
                break;
            }
        }
    }

    /**
     * Walks the selected unit to the tile along the path GameScreen builds over its reach.
     */
    final void beginWalk(int col, int row) {
        GameScreen gs = GameScreen.instance;
        gs.startPath(col, row);
        if (gs.pathLength > 0) {
            pathIndex = gs.pathLength - 1;
            gs.units[selectedUnit].moving = true;
            state = 11;
        }
    }

    /**
     * The selected unit attacks unit n: power with a point of chance either way, less the
     * target's armor against its damage type, at least 1. The damage lands when the animation
     * ends.
     */
    final void beginAttack(int n) {
        GameScreen gs = GameScreen.instance;
        Unit unit = gs.units[selectedUnit];
        Unit target = gs.units[n];
        attackTarget = n;
        damage = unit.power - 1 + GameScreen.randomInt(2) - target.armor[unit.damageType];
        if (damage < 1) {
            damage = 1;
        }
        faceToward(unit, target.col - unit.col, target.row - unit.row);
        unit.attacking = true;
        timer = 16;
        state = 12;
    }

    /**
     * After an action the next ready unit is selected, or the selection ends.
     */
    void finishAction() {
        GameScreen gs = GameScreen.instance;
        state = 10;
        int n = nextReadyUnit(selectedUnit);
        if (n >= 0) {
            selectUnit(n);
        } else {
            selectedUnit = -1;
            gs.clearReach();
            gs.updateActionHint();
        }
    }

    private static void faceToward(Unit unit, int dx, int dy) {
        dx = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        dy = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        for (int n = 0; n < 8; ++n) {
            if (Unit.directions[n][0] == dx && Unit.directions[n][1] == dy) {
                unit.direction = n;
            }
        }
    }

    /**
     * The ability chosen in the action menu (state 17-20) used on a marked tile; the unit has
     * then acted.
     */
    private void useAbility(int col, int row) {
        GameScreen gs = GameScreen.instance;
        switch (state) {
            case 20: {
                gs.unlockTile(col, row);
                break;
            }
            case 19: {
                gs.updateTileFlags(col, row);
                break;
            }
            case 17: {
                Side side = opponent();
                side.markerDestroyed[side.markerAt(col, row)] = true;
                break;
            }
            case 18: {
                int n = freeMarkerSlot();
                markers[n][0] = col;
                markers[n][1] = row;
                markerDestroyed[n] = false;
                markersRevealed[n] = false;
                break;
            }
        }
        if (selectedUnit >= 0) {
            gs.units[selectedUnit].hasActed = true;
        }
        gs.clearReach();
        finishAction();
    }

    /**
     * Paints what the side's own states add to the map: the damage over the target while an
     * attack plays.
     */
    public final void draw(Graphics g, Image[] images) {
        GameScreen gs = GameScreen.instance;
        if (state == 12) {
            Unit target = gs.units[attackTarget];
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFF0000);
            g.drawString("-" + damage, target.pixelX - gs.viewX + gs.halfTileW, target.pixelY - gs.viewY + timer,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Drops the selection and any ability choice.
     */
    public final void cancel() {
        GameScreen gs = GameScreen.instance;
        selectedUnit = -1;
        state = 10;
        aiming = false;
        gs.clearReach();
        gs.cursorMode = 1;
        gs.updateActionHint();
    }

    /**
     * The action menu has marked the tiles; the next fire on one uses the ability of style.
     */
    public final void applyEffect(Unit unit, int style) {
        Unit[] units = GameScreen.instance.units;
        for (int n = firstUnit; n < firstUnit + unitCount; ++n) {
            if (units[n] == unit) {
                selectedUnit = n;
            }
        }
        state = style;
    }

    /**
     * Sends a strike of kind from the left map edge toward the tile under (x, y). It stays in
     * flight until this side's next turn begins, then hits.
     */
    public final void launchStrike(int x, int y, int kind) {
        GameScreen gs = GameScreen.instance;
        strikeType = kind;
        strikeStage = 0;
        targetX = gs.snapToCol(x);
        targetY = gs.snapToRow(y);
        strikeX = 0;
        strikeY = targetY;
        strikeCol = 0;
        strikeRow = gs.pixelToRow(targetY);
    }

    /**
     * A strike in flight moves on toward its target whichever side is playing.
     */
    private void moveStrike() {
        if (strikeType >= 0 && strikeStage == 0 && strikeX < targetX) {
            strikeX += 2;
            strikeCol = GameScreen.instance.pixelToCol(strikeX);
        }
    }

    /**
     * Damage of the strike's kind to every unit within one tile of the target, neutral ones too,
     * and every marker there destroyed.
     */
    private void strikeHit() {
        GameScreen gs = GameScreen.instance;
        int col = gs.pixelToCol(targetX);
        int row = gs.pixelToRow(targetY);
        strikeX = targetX;
        strikeY = targetY;
        strikeCol = col;
        strikeRow = row;
        strikeStage = 1;
        hitTimer = 16;
        for (int n = 0; n < gs.unitCount; ++n) {
            Unit unit = gs.units[n];
            if (unit.dead || Math.abs(unit.col - col) > 1 || Math.abs(unit.row - row) > 1) {
                continue;
            }
            int hit = STRIKE_POWER - unit.armor[strikeType];
            unit.hp -= hit < 1 ? 1 : hit;
            if (unit.hp <= 0) {
                removeUnit(unit);
            }
        }
        for (int s = 0; s < 2; ++s) {
            Side side = gs.sides[s];
            for (int n = 0; n < 15; ++n) {
                if (Math.abs(side.markers[n][0] - col) <= 1 && Math.abs(side.markers[n][1] - row) <= 1) {
                    side.markerDestroyed[n] = true;
                }
            }
        }
    }

    /**
     * The unit is dead and shows its wreck; a side that had it selected loses the selection.
     */
    public final void removeUnit(Unit unit) {
        GameScreen gs = GameScreen.instance;
        unit.dead = true;
        unit.hp = 0;
        unit.frame = Unit.DEAD_FRAME;
        unit.moving = false;
        unit.attacking = false;
        for (int s = 0; s < 2; ++s) {
            if (gs.sides[s].selectedUnit >= 0 && gs.units[gs.sides[s].selectedUnit] == unit) {
                gs.sides[s].selectedUnit = -1;
            }
        }
    }

    /**
     * The slot of this side's standing marker on the tile, or −1.
     */
    final int markerAt(int col, int row) {
        for (int n = 0; n < 15; ++n) {
            if (!markerDestroyed[n] && markers[n][0] == col && markers[n][1] == row) {
                return n;
            }
        }
        return -1;
    }

    final int freeMarkerSlot() {
        for (int n = 0; n < 15; ++n) {
            if (markerDestroyed[n]) {
                return n;
            }
        }
        return -1;
    }

    public final boolean isBlocked(int col, int row) {
        return markerAt(col, row) >= 0;
    }

    public final boolean blocksAt(int col, int row, int playerId) {
        return playerId != this.playerId && isBlocked(col, row);
    }

    /**
     * Upgrades are the player's in single player, as the upgrades screen and the saved game have
     * them: the computer and both players of a two-player game go without.
     */
    private boolean hasUpgrades() {
        return playerId == 0 && !GameScreen.instance.multiplayer;
    }

    /**
     * Upgrade i gains progress; at its cost the level rises, up to 5, and the progress starts
     * over. beginTurn applies the levels.
     */
    final void addProgress(int i, int amount) {
        if (!hasUpgrades() || upgradeLevel[i] >= 5) {
            return;
        }
        upgradeProgress[i] += amount;
        if (upgradeProgress[i] >= upgradeCosts[i][upgradeLevel[i]]) {
            ++upgradeLevel[i];
            upgradeProgress[i] = 0;
        }
    }
}

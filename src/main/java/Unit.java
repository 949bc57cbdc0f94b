/**
 * One unit on the map. GameScreen makes twenty of them once and every level fills them anew with
 * init; the stats of a kind come from one table, so an upgrade can put them back with setKind
 * and add its bonuses.
 */
public final class Unit {
    /**
     * Eight {dx, dy} steps clockwise from up; the even entries are the four orthogonal ones.
     */
    public static final int[][] directions = {
        {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };
    /**
     * Image offset of the walking frame for each direction; the placeholder art has one.
     */
    public static final int[] moveFrames = {
        1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * First of the four attack frames for each direction >> 1.
     */
    public static final int[] attackFrames = {
        2, 2, 2, 2
    };
    /**
     * Frame a removed unit shows, so its wreck stays on the map.
     */
    public static final int DEAD_FRAME = 6;
    /**
     * One row a kind: maxHp, mobility, vision, power, range, armor 0-2, agility, attackCost,
     * damage type, abilities (1 first, 2 second, 4 third, 8 fourth), imageBase, animType. Text 103
     * + kind describes the kind. Each kind has eight images from imageBase: still, walking, four
     * attack frames and the wreck.
     */
    private static final int[][] kinds = {
        {20, 40, 4, 9, 1, 3, 1, 2, 5, 10, 0, 0, 126, 0},
        {16, 40, 3, 6, 1, 2, 2, 1, 5, 10, 1, 3, 134, 0},
        {16, 30, 3, 6, 1, 1, 2, 2, 0, 10, 2, 12, 142, 0},
        {24, 30, 5, 12, 3, 2, 3, 1, 0, 20, 2, 0, 150, 0},
        {30, 50, 3, 14, 2, 4, 3, 3, 10, 20, 1, 0, 158, 0},
        {10, 0, 2, 0, 0, 0, 0, 0, 0, 100, 0, 0, 166, 1}
    };
    public int id;
    public int kind;
    public int col,
            row;
    public int pixelX,
            pixelY;
    public int hp,
            maxHp;
    public int mobility;
    public int vision;
    public int power;
    public int range;
    public int[] armor = new int[3];
    public int agility;
    public int attackCost;
    public int remainingMoves;
    public int direction;
    public int frame;
    public int imageBase;
    public int animType;
    public byte owner;
    public boolean dead;
    public boolean moving;
    public boolean attacking;
    public boolean hasActed;
    /**
     * The armor index a hit of this unit is absorbed by.
     */
    int damageType;
    int abilities;

    /**
     * Puts the unit on its tile for a new level, unhurt and with its full move points.
     */
    public final void init(int id, int row, int kind, int col, int owner, int direction) {
        this.id = id;
        this.row = row;
        this.col = col;
        this.owner = (byte) owner;
        this.direction = direction;
        pixelX = GameScreen.instance.colToPixel(col);
        pixelY = GameScreen.instance.rowToPixel(row);
        setKind(kind);
        hp = maxHp;
        remainingMoves = mobility;
        frame = 0;
        dead = false;
        moving = false;
        attacking = false;
        hasActed = false;
    }

    /**
     * Sets the stats and images of the kind; hp and the move points left are not touched.
     */
    public final void setKind(int kind) {
        int[] stats = kinds[kind];
        this.kind = kind;
        maxHp = stats[0];
        mobility = stats[1];
        vision = stats[2];
        power = stats[3];
        range = stats[4];
        armor[0] = stats[5];
        armor[1] = stats[6];
        armor[2] = stats[7];
        agility = stats[8];
        attackCost = stats[9];
        damageType = stats[10];
        abilities = stats[11];
        imageBase = stats[12];
        animType = stats[13];
    }

    /**
     * A living target of another owner within range tiles (the circle the pound key draws), while
     * this unit has not acted and has the move points an attack costs.
     */
    public final boolean canAttack(Unit target) {
        int dc = target.col - col;
        int dr = target.row - row;
        return canAct() && !target.dead && target.owner != owner && dc * dc + dr * dr <= range * range;
    }

    public final boolean hasFirstAbility() {
        return (abilities & 1) != 0;
    }

    public final boolean hasSecondAbility() {
        return (abilities & 2) != 0;
    }

    public final boolean hasThirdAbility() {
        return (abilities & 4) != 0;
    }

    public final boolean hasFourthAbility() {
        return (abilities & 8) != 0;
    }

    /**
     * An ability costs what an attack costs and counts as the unit's action.
     */
    private boolean canAct() {
        return !dead && !hasActed && remainingMoves >= attackCost;
    }

    /**
     * Lowers a raised bridge (type 5) so units can cross it.
     */
    public final boolean firstAbilityAt(int col, int row) {
        return hasFirstAbility() && canAct() && GameScreen.instance.getTileType(col, row) == 5;
    }

    /**
     * Raises a lowered bridge (type 4); whatever stands on it drowns.
     */
    public final boolean secondAbilityAt(int col, int row) {
        return hasSecondAbility() && canAct() && GameScreen.instance.getTileType(col, row) == 4;
    }

    /**
     * Demolishes a standing marker of the opponent.
     */
    public final boolean thirdAbilityAt(int col, int row) {
        return hasThirdAbility() && canAct()
                && GameScreen.instance.sides[owner].opponent().isBlocked(col, row);
    }

    /**
     * Builds a marker of the unit's side on a free passable tile, while the side has a free slot.
     */
    public final boolean fourthAbilityAt(int col, int row) {
        int state = GameScreen.instance.getTileStateChecked(col, row);
        return hasFourthAbility() && canAct() && (state == 0 || state == 1 || state == 2 || state == 4)
                && GameScreen.instance.sides[owner].freeMarkerSlot() >= 0;
    }
}

/**
 * A list of consecutive text ids, from firstTextId on, any of which can be hidden. GameScreen lays
 * it out and draws it; this class keeps the selection and the window of maxVisible rows that is
 * shown from scrollTop.
 */
public final class Menu {
    public int width,
            height;
    public int itemCount;
    public boolean[] hidden;
    public int firstTextId;
    /**
     * Index of the selected item, not its text id.
     */
    public int selected;
    public int scrollTop;
    /**
     * Rows shown at once; eight rows of 15 pixels leave room for every menu on the 320-pixel
     * screen, and longer lists such as the unit menu scroll.
     */
    public int maxVisible = 8;

    public Menu(int itemCount, int firstTextId) {
        this.itemCount = itemCount;
        this.firstTextId = firstTextId;
        hidden = new boolean[itemCount];
    }

    /**
     * Takes the text id of the item, so callers name items by the words they show.
     */
    public final void setHidden(int textId, boolean hide) {
        hidden[textId - firstTextId] = hide;
    }

    /**
     * Visible items with an index from from to to, both included.
     */
    public final int countVisible(int from, int to) {
        int count = 0;
        for (int i = from; i <= to; ++i) {
            if (!hidden[i]) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The selection goes to the first visible item and the window to the top. With every item
     * hidden, nothing is selected and no item matches a choice.
     */
    public final void reset() {
        scrollTop = 0;
        selected = -1;
        for (int i = itemCount - 1; i >= 0; --i) {
            if (!hidden[i]) {
                selected = i;
            }
        }
    }

    public final void select(int textId) {
        selected = textId - firstTextId;
    }

    /**
     * Steps to the previous or next visible item, wrapping round at either end, then moves the
     * window just far enough that the selection is one of its maxVisible rows.
     */
    public final void moveSelection(boolean up) {
        int n = selected;
        for (int i = 0; i < itemCount; ++i) {
            n = (n + (up ? itemCount - 1 : 1)) % itemCount;
            if (!hidden[n]) {
                selected = n;
                break;
            }
        }
        if (selected < scrollTop) {
            scrollTop = selected;
        }
        while (countVisible(scrollTop, selected) > maxVisible) {
            ++scrollTop;
        }
    }
}

package unnamed;

/**
 * Plain text list whose rows come from textRows; getText assumes every element is a String.
 */
public class ListScreen extends BaseScreen {

    public Object[] textRows;

    public ListScreen(final int itemId, final BaseScreen parent) {
        super(itemId, 4, parent);
    }

    public final boolean onPointer(int x, int y) {
        // Taps in the upper half page up with key 4, the lower half down with key 5; middle is
        // halfway between listY and hintY.
        int middle = (MainCanvas.instance.listY + MainCanvas.instance.hintY) / 2;
        if (y > MainCanvas.instance.listY && y < middle) {
            MainCanvas.instance.queueKey(4);
            return true;
        }
        if (y > middle && y < MainCanvas.instance.hintY) {
            MainCanvas.instance.queueKey(5);
            return true;
        }
        return this.handlePointer(x, y, MainCanvas.instance.listY, MainCanvas.instance.hintY, true, true, -1, true);
    }

    public void onCommand(final int n) {
        this.handleAction(n, 0, false, false, false);
    }

    public int getItemCount() {
        if (this.textRows == null) {
            return 0;
        }
        return this.textRows.length;
    }

    public String getText(final int n) {
        return (String) this.textRows[n];
    }

    public BitmapFont getRenderer(final int n) {
        return MainCanvas.instance.textStyle;
    }

    public void prepare() {
    }

    public void onShow() {
        this.drawTitle();
        this.prepare();
        int y = MainCanvas.instance.headerY;
        if (this.getItemCount() > 0) {
            int visibleRows = this.getVisibleRows();
            // Only rows inside the scroll window and in range are drawn, each one line height plus
            // one pixel below the last.
            for (int i = this.subScroll; i < this.subScroll + visibleRows; ++i) {
                if (i >= 0) {
                    if (i < this.getItemCount()) {
                        this.getRenderer(i).drawString(this.getText(i), MainCanvas.instance.contentLeft, y, 20);
                        y += this.getLineHeight() + 1;
                    }
                }
            }
            this.drawScrollbar(this.getItemCount(), visibleRows, MainCanvas.instance.listY, MainCanvas.instance.hintY, false);
        }
    }

    public boolean isComplete() {
        // Not complete until textRows has been set, even to an empty array.
        return super.isComplete() && this.textRows != null;
    }

    public boolean isEnabled() {
        return false;
    }
}

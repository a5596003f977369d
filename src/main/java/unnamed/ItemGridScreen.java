/*
 * Draws a centred row of icons from tabIcons, one per visible column, and marks the selected one.
 * Pointer input goes to the shared handlePointer, with the icon count as the item count.
 */
package unnamed;

/**
 * Horizontal strip of item icons scrolled by scrollTop; tabIcons must be set before loadResources or
 * onShow run.
 */
public abstract class ItemGridScreen extends BaseScreen {
    public Integer[] tabIcons;

    public ItemGridScreen(int id, BaseScreen back) {
        super(id, 5, back);
    }

    public void loadResources() {
        for(int i = 0; i < this.tabIcons.length; ++i) {
            this.queueImage(this.tabIcons[i]);
        }

        super.loadResources();
    }

    public boolean onPointer(int x, int y) {
        return this.handlePointer(x, y, MainCanvas.instance.titleY, MainCanvas.instance.hintY, true, true, this.tabIcons.length, true);
    }

    public void onShow() {
        this.drawTitle();
        this.drawPageArrows(this.tabIcons.length, MainCanvas.instance.innerTop, true);
        int x = MainCanvas.instance.firstItemX;

        // Slots outside the item list show the blank icon
        for(int index = this.scrollTop; index < this.scrollTop + MainCanvas.instance.visibleColumns; ++index) {
            // Anchor 3 centres each icon on x. x then advances by itemWidth plus itemGap, which is
            // 29 pixels with the values initLayout sets.
            MainCanvas.instance.drawImage(index >= 0 && index < this.tabIcons.length?this.getImage(this.tabIcons[index]):MainCanvas.instance.blankIcon, x, MainCanvas.instance.gridTop, 3);
            if(index == this.selectedIndex) {
                drawMark(x, MainCanvas.instance.gridTop);
            }

            x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
        }

    }

    public void onScroll(int command) {
        switch(command) {
            case 2:
            case 3:
                // Commands 2 and 3, which mapKeyAction produces for the left and right game
                // actions, reset the sub-selection and its scroll to 0. Other commands change
                // nothing here.
                this.selectedSub = 0;
                this.subScroll = 0;
            default:
        }
    }
}

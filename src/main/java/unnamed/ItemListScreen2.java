/*
 * Shows two rows of item icons, a caption, and the wrapped description of the selected item. One
 * row comes from a list requested with the session id and the other from a list requested with the
 * contact's code. loadResources requests whichever of the two lists and the caption are still
 * missing, onResourceLoaded files each reply by its command number, and isComplete holds off until
 * all three have arrived. Command 6 switches which row is active, and a description is fetched
 * only when onShow first meets a selected item that lacks one.
 */
package unnamed;

import java.util.Vector;

public final class ItemListScreen2 extends BaseScreen {
    private Vector mainItems;
    private Vector altItems;
    private ItemData contact;
    private final int headerY;
    private final int footerY;
    private final int footerTextY;
    private int visibleRows;
    private boolean showingMain;
    private String caption;

    public ItemListScreen2(BaseScreen base, ItemData contact) {
        super(36937, 8, base);
        this.showingMain = true;
        this.contact = contact;
        this.headerY = MainCanvas.instance.gridTop;
        // The lower icon row sits 35 pixels above the bottom of the view, and its page arrows 11
        // pixels below that.
        this.footerY = MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - 35;
        this.footerTextY = this.footerY + 11;
        // Counts the description lines that fit below the icons; a view 245 high with rowSpacing
        // 20 gives 140 / 20 - 1 = 6, and a short view is raised to 1 so at least one line is
        // drawn.
        this.visibleRows = (MainCanvas.instance.viewHeight - 105) / MainCanvas.instance.rowSpacing - 1;
        if (this.visibleRows <= 0) {
            this.visibleRows = 1;
        }
    }

    /**
     * Reads index from the list that command 6 has made active, so selectedIndex always refers to
     * that list.
     */
    private ListItem getActiveItem(int index) {
        if (showingMain) {
            return (ListItem) BaseScreen.itemAt(mainItems, index);
        }
        return (ListItem) BaseScreen.itemAt(altItems, index);
    }

    public final boolean onPointer(int x, int y) {
        if (handlePointer(x, y, -1, -1, true, true, -1, false)) return true;
        return false;
    }

    public final void onShow() {
        drawTitle();
        if (this.showingMain) {
            int a;
            if (mainItems == null) {
                a = 0;
            } else {
                a = mainItems.size();
            }
            // Page arrows follow the active list only: the main list's arrows are drawn at
            // innerTop, the other list's at footerTextY.
            drawPageArrows(a, MainCanvas.instance.innerTop, true);
        } else {
            int b;
            if (altItems == null) {
                b = 0;
            } else {
                b = altItems.size();
            }
            drawPageArrows(b, this.footerTextY, false);
        }
        int x = MainCanvas.instance.firstItemX;

        for (int col = 0; col < MainCanvas.instance.visibleColumns; col++) {
            // scrollTop shifts only the active row; the inactive row always shows its items from
            // index 0.
            int topIndex = showingMain ? (col + this.scrollTop) : col;
            MainCanvas.instance.drawImage(MainCanvas.instance.blankIcon, x, this.headerY, 3);
            ItemData item;
            if ((item = BaseScreen.itemAt(mainItems, topIndex)) != null) {
                MainCanvas.instance.drawImage(getImage(item.iconId), x, this.headerY, 3);
            }
            // The selection mark is drawn only in the active row, because selectedIndex indexes
            // that list.
            if (topIndex == selectedIndex && showingMain) {
                BaseScreen.drawMark(x, this.headerY);
            }
            int bottomIndex = showingMain ? col : (col + this.scrollTop);
            MainCanvas.instance.drawImage(MainCanvas.instance.blankIcon, x, this.footerY, 3);
            ItemData bottomItem;
            if ((bottomItem = BaseScreen.itemAt(altItems, bottomIndex)) != null) {
                MainCanvas.instance.drawImage(getImage(bottomItem.iconId), x, this.footerY, 3);
            }
            if (bottomIndex == selectedIndex && !showingMain) {
                BaseScreen.drawMark(x, this.footerY);
            }
            x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
        }

        drawLabels(2, 1, null, null);
        int textX = MainCanvas.instance.contentLeft;
        // r starts at viewTop + 51 and moves one row down before the first description line is
        // drawn.
        int r = MainCanvas.instance.viewTop + 51;
        MainCanvas.instance.textStyle.drawString(getLine(3) + this.caption, textX, MainCanvas.instance.contentTop, 20);
        r += MainCanvas.instance.rowSpacing;
        ListItem sel;
        if ((sel = getActiveItem(selectedIndex)) == null) return;
        // A selected item without names triggers a fetch: the screen is pushed, 62310 is sent with
        // the item's code, and drawing stops here until the reply fills names.
        if (sel.names == null) {
            MainCanvas.instance.pushScreen(this);
            ServerConnection.session.sendIntFlag(this, 62310, sel.code, true);
            return;
        }

        // Draws at most visibleRows lines starting at subScroll, skipping any index outside the
        // names array.
        for (int row = this.subScroll; row < this.subScroll + this.visibleRows; row++) {
            if (row >= 0 && row < sel.names.length) {
                MainCanvas.instance.textStyle.drawString(sel.names[row], textX, r, 20);
                r += MainCanvas.instance.rowSpacing;
            }
        }
    }

    public final boolean isComplete() {
        return super.isComplete() && this.mainItems != null && this.altItems != null && this.caption != null;
    }

    public final void loadResources() {
        super.loadResources();
        // Both lists use command 62309 and differ only in the int sent, the session id or the
        // contact's code; the reply tells them apart.
        if (this.mainItems == null) {
            ServerConnection.session.sendIntFlag(this, 62309, ServerConnection.session.sessionId, true);
        }
        if (this.altItems == null) {
            ServerConnection.session.sendIntFlag(this, 62309, this.contact.code, true);
        }
        if (this.caption == null) {
            ServerConnection.session.sendEmptyPacket(this, 62189);
        }
    }

    public final void onResourceLoaded(byte b, byte b1, int i, byte[] abyte) {
        super.onResourceLoaded(b, b1, i, abyte);
        if (b != 0) return;
        if (i == 62309) {
            int i1;
            // The reply echoes the requested id in its first four bytes; any value other than the
            // session id is taken as the contact's list, and the entries start at offset 4.
            if ((i1 = ByteDataReader.readInt(abyte, 0)) != ServerConnection.session.sessionId) {
                Vector vector2 = ByteDataReader.readEntries(abyte, 4, true, false, true, false, true, false, false);

                for (int j = 0; j < vector2.size(); j++) {
                    queueImage(BaseScreen.itemAt(vector2, j).iconId);
                }

                // Each entry's icon is queued and the base loading is run again before the list is
                // stored, so isComplete stays false until this point.
                super.loadResources();
                altItems = vector2;
                return;
            }

            Vector vector1 = ByteDataReader.readEntries(abyte, 4, true, false, true, false, true, false, false);

            for (int j = 0; j < vector1.size(); j++) {
                queueImage(BaseScreen.itemAt(vector1, j).iconId);
            }

            super.loadResources();
            mainItems = vector1;
            return;
        }

        if (i == 62310) {
            // The reply starts with an item code; the first matching item in mainItems, then in
            // altItems, gets the wrapped text from offset 4, and a code found in neither list is
            // dropped.
            int i2 = ByteDataReader.readInt(abyte, 0);
            if (mainItems != null) {
                for (int j = 0; j < mainItems.size(); j++) {
                    ListItem item;
                    if ((item = (ListItem) BaseScreen.itemAt(mainItems, j)).code == i2) {
                        item.names = ByteDataReader.wrapText(ByteDataReader.readString(abyte, new ReadCursor(4)), null, -1, null);
                        dismissed = false;
                        return;
                    }
                }
            }
            if (altItems != null) {
                for (int j = 0; j < altItems.size(); j++) {
                    ListItem item;
                    if ((item = (ListItem) BaseScreen.itemAt(altItems, j)).code == i2) {
                        item.names = ByteDataReader.wrapText(ByteDataReader.readString(abyte, new ReadCursor(4)), null, -1, null);
                        dismissed = false;
                        return;
                    }
                }
            }
            return;
        }

        if (i == 62313) {
            // Clearing altItems makes isComplete false, and the next loadResources call asks for
            // the contact's list again.
            altItems = null;
            MainCanvas.instance.setScreen(this);
            return;
        }

        if (i == 62308) {
            dismissed = false;
            return;
        }

        if (i == 62189) {
            caption = ByteDataReader.readString(abyte, new ReadCursor(0));
        }
    }

    public final void onCommand(int i) {
        switch (i) {
            case 1:
                MainCanvas.instance.pushScreen(this);
                ServerConnection.session.sendRefList(null, 62306, mainItems, altItems);
                return;
            case 5:
                ListItem item;
                // Scrolls the description down one line while lines remain below the window; with
                // 10 lines and 6 visible, subScroll stops at 4.
                if ((item = getActiveItem(selectedIndex)) != null && item.names != null && this.subScroll < item.names.length - visibleRows) {
                    this.subScroll++;
                }
                return;
            case 6:
                // Switching rows resets the selection and both scroll positions, since they index
                // the other list.
                this.showingMain = !this.showingMain;
                selectedIndex = 0;
                this.scrollTop = 0;
                this.subScroll = 0;
                return;
            default:
                // Other commands go to the base handler with the active list's size as the item
                // count.
                handleAction(i, (this.showingMain ? this.mainItems : this.altItems).size(), false, true, true);
        }
    }
}

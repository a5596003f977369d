/*
 * Tabbed screen over three server lists. Requests 62384 and 62385 fill the primary and secondary
 * lists and 62400 fills the tertiary one, and isComplete holds until all three arrive. The
 * selected tab picks the list that onShow draws and getItemCount counts. Command 1 runs the tab's
 * action: opening an entry or form, deleting a tertiary entry through 62402, or clearing lists
 * through 62405 and 62407, whose replies update the local lists.
 */
package unnamed;

import java.util.Vector;

// Screen showing one of three server-loaded lists depending on the selected tab, with per-mode actions.
public final class ItemListScreen extends ItemGridScreen {
    public Vector primaryList;
    public Vector secondaryList;
    private Vector tertiaryList;

    public ItemListScreen(BaseScreen parent, int mode) {
        super(36875, parent);
        // Eight tabs; their count is passed to handleAction as the tab range.
        super.tabIcons = new Integer[]{new Integer(32815), new Integer(32817), new Integer(32822), new Integer(32823), new Integer(32824), new Integer(32825), new Integer(32860), new Integer(32893)};
        // mode becomes the initially selected tab.
        this.selectedIndex = mode;
    }

    public final void onShow() {
        super.onShow();
        this.drawLabels(9, 1 + this.selectedIndex, null, null);
        Vector list = null;
        // Tab 1 shows the primary list, 2 the secondary and 3 to 5 the tertiary; tabs 0, 6 and 7
        // draw with a null list.
        if (this.selectedIndex == 1) {
            list = this.primaryList;
        } else if (this.selectedIndex == 2) {
            list = this.secondaryList;
        } else if (this.selectedIndex > 2 && this.selectedIndex != 6 && this.selectedIndex != 7) {
            list = this.tertiaryList;
        }

        this.drawTextList((String)null, (String)null, list, this.selectedIndex == 1 || this.selectedIndex == 2);
    }

    public final boolean isComplete() {
        return !super.isComplete() || this.primaryList == null || this.secondaryList == null || this.tertiaryList == null ? false : true;
    }

    public final void loadResources() {
        super.loadResources();
        if (this.primaryList == null) {
            ServerConnection.session.sendEmptyPacket(this, 62384);
        }

        if (this.secondaryList == null) {
            ServerConnection.session.sendEmptyPacket(this, 62385);
        }

        if (this.tertiaryList == null) {
            // Both requests are sent, but only the 62400 reply sets tertiaryList.
            ServerConnection.session.sendEmptyPacket(this, 62372);
            ServerConnection.session.sendEmptyPacket(this, 62400);
        }

    }

    public final void onResourceLoaded(byte status, byte extra, int requestId, byte[] data) {
        super.onResourceLoaded(status, extra, requestId, data);
        if (status == 0) {
            switch(requestId) {
            case 62384:
                this.primaryList = ByteDataReader.readTrimmedRecords(data, new ReadCursor(0), MainCanvas.instance.columnCount, true, true, true, false);
                break;
            case 62385:
                this.secondaryList = ByteDataReader.readTrimmedRecords(data, new ReadCursor(0), MainCanvas.instance.columnCount, true, true, true, false);
                break;
            case 62400:
                this.tertiaryList = ByteDataReader.readEntryList(data, 0, true, false, false);
                break;
            case 62402:
                // Reply to the deletion from tab 4. Only the first tertiary entry with a matching
                // code is removed, and the loop stops there.
                int code = ByteDataReader.readInt(data, 0);

                for(int index = 0; index < this.tertiaryList.size(); ++index) {
                    ItemData entry;
                    if ((entry = BaseScreen.itemAt(this.tertiaryList, index)).code == code) {
                        this.tertiaryList.removeElementAt(index);
                        break;
                    }
                }

                this.dismissed = false;
                return;
            case 62405:
                // Reply to tab 6's request: the primary and secondary lists are emptied locally.
                this.primaryList.removeAllElements();
                this.secondaryList.removeAllElements();
                MainCanvas.instance.showTop = false;
                this.dismissed = false;
                return;
            case 62407:
                // Reply to tab 7's request: only the primary list is emptied.
                this.primaryList.removeAllElements();
                MainCanvas.instance.showTop = false;
                this.dismissed = false;
            }

        }
    }

    public final void onCommand(int command) {
        switch(command) {
        case 0:
            // Sends 62373 with no screen for the reply, then returns to the parent.
            ServerConnection.session.sendEmptyPacket((BaseScreen)null, 62373);
            MainCanvas.instance.setScreen(this.parent);
            return;
        case 1:
            // Every tab's case returns, so command 1 never reaches handleAction below.
            switch(this.selectedIndex) {
            case 0:
                MainCanvas.openScreen(this, false);
                return;
            case 1:
                NumberedEntry primaryEntry;
                // A null result from itemAt leaves the screen unchanged.
                if ((primaryEntry = (NumberedEntry)BaseScreen.itemAt(this.primaryList, this.selectedSub)) != null) {
                    primaryEntry.selected = false;
                    MainCanvas.instance.setScreen(new MenuCommand(36913, -1, this, primaryEntry, true));
                }

                return;
            case 2:
                NumberedEntry secondaryEntry;
                if ((secondaryEntry = (NumberedEntry)BaseScreen.itemAt(this.secondaryList, this.selectedSub)) != null) {
                    MainCanvas.instance.setScreen(new MenuCommand(36913, -1, this, secondaryEntry, true));
                }

                return;
            case 3:
                MainCanvas.instance.setScreen(new InputForm(36938, this, null, null));
                // With tertiaryList null, isComplete fails until loadResources requests the list
                // again and its reply refills it.
                this.tertiaryList = null;
                return;
            case 4:
                ItemData removed;
                if ((removed = BaseScreen.itemAt(this.tertiaryList, this.selectedSub)) != null) {
                    // The screen is pushed before 62402 is sent; the reply handler removes the
                    // entry by its code.
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.sendIntFlag(this, 62402, removed.code, true);
                }

                return;
            case 5:
                ItemData edited;
                if ((edited = BaseScreen.itemAt(this.tertiaryList, this.selectedSub)) != null) {
                    MainCanvas.instance.setScreen(new InputForm(36914, this, edited, null));
                    this.secondaryList = null;
                }

                return;
            case 6:
                // Each clear action pushes this screen and sends an empty request, and the reply
                // clears the local lists.
                MainCanvas.instance.pushScreen(this);
                ServerConnection.session.sendEmptyPacket(this, 62405);
                return;
            case 7:
                MainCanvas.instance.pushScreen(this);
                ServerConnection.session.sendEmptyPacket(this, 62407);
                return;
            default:
                return;
            }
        case 4:
            // Command 4 is ignored on tab 0 and otherwise goes to handleAction.
            if (this.selectedIndex == 0) {
                return;
            }
            break;
        case 6:
            // Command 6 opens the edit form only on tab 1 with selectedSub inside the primary
            // list; otherwise it falls through to handleAction.
            if (this.selectedIndex == 1 && this.selectedSub < this.primaryList.size() && this.selectedSub >= 0) {
                MainCanvas.instance.setScreen(new InputForm(37006, this, (NumberedEntry)this.primaryList.elementAt(this.selectedSub), this));
                return;
            }
        }

        this.handleAction(command, super.tabIcons.length, true, true, false);
    }

    public final int getItemCount() {
        if (this.selectedIndex == 1) {
            return this.primaryList.size();
        } else if (this.selectedIndex == 2) {
            return this.secondaryList.size();
        } else {
            // Tabs 3 to 5 count the tertiary list and the rest return 0; the list for the current
            // tab must be non-null.
            return this.selectedIndex != 3 && this.selectedIndex != 4 && this.selectedIndex != 5 ? 0 : this.tertiaryList.size();
        }
    }

    public final boolean isEnabled() {
        return false;
    }
}

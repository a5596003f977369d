/*
 * Runs a menu screen whose entries, header data and current value come from server replies.
 * loadResources asks for whichever of the entry list, header block and selection value is still
 * missing, and onResourceLoaded stores each reply. isComplete stays false until all three are
 * present. onShow draws the entries and, below them, a detail area chosen by the selected entry's
 * code; for several codes it fetches that code's sub-list the first time it is needed, and
 * getItemCount sizes paging from the same sub-list. onCommand maps each entry code to a child
 * screen or a server request, whose reply returns through onResourceLoaded.
 */
package unnamed;

import java.util.Vector;

public final class FormScreen2 extends BaseScreen {

    /**
     * Sent as the first value of most requests and passed to every child screen opened for an
     * entry.
     */
    private int screenId;
    /**
     * Sent with the 61986, 61987 and 62432 requests; 1001 picks a different label for code 27, and
     * 1008 passes false to handleAction.
     */
    private int kind;
    /**
     * Makes isComplete call controlSound only on the first call that finds the screen complete.
     */
    private boolean firstLoad = true;
    /**
     * Set by the constructor or by a list retry; when there is no parent, command 0 uses it to
     * choose between asking the server (61988) and opening TileMapScreen.
     */
    private boolean autoOpen;
    /**
     * Byte sent with the first 61986 list request: 1 when the screen was built with autoOpen, else
     * 0.
     */
    private byte defaultFlag;
    /**
     * -1 means not loaded: isComplete returns false and loadResources sends 62224 until a reply
     * sets it.
     */
    private int selection;
    /**
     * Entry position whose pos is sent with the 62225, 62200, 62201 and 62657 requests;
     * DigitDialScreen gets this same object to edit.
     */
    private ReadCursor cursor;
    /**
     * Read from the 61987 reply and replaced by cursor.pos on a 62657 reply; onScroll starts the
     * cursor here for code 40.
     */
    private int savedPosition;
    /**
     * Null until the 61987 reply; because it is assigned last in that branch, a non-null title
     * means the whole header block was read.
     */
    private String title;
    /**
     * Sound handle from the 61987 reply, queued on arrival and passed to every controlSound call.
     */
    private Integer contextItem;
    /**
     * The per-code sub-lists from here down stay null until their reply arrives; onShow treats
     * null as "request it now" for codes that fetch their own list.
     */
    private Vector menuItems;
    private Vector subItems;
    private Vector pageItems;
    private Vector listItems;
    private Vector gridItems;
    private Vector fieldItems;
    private Vector dateItems;
    private Vector choiceItems;
    private Vector textItems;
    private Vector tableItems;
    /**
     * Header text wrapped into lines, drawn when the selected entry has no sub-list.
     */
    private String[] defaultLabels;
    /**
     * Map screen opened by codes 24 and 37; the 62288 and 62293 replies write their value into it.
     */
    private MapScreen editor;
    /**
     * Read from the 61987 reply and from offset 8 of 62200/62201 replies; drawn after the label
     * for code 27.
     */
    private int counter;

    /**
     * Queues the four shared icons and starts with selection -1 so that the first loadResources
     * requests the current value.
     */
    public FormScreen2(final int screenId, final int kind, final BaseScreen parent, final boolean autoOpen) {
        super(36889, 5, parent);
        MainCanvas.instance.node = null;
        this.queueImage(BaseScreen.arrowIconId);
        this.queueImage(BaseScreen.checkIconId);
        this.queueImage(BaseScreen.focusIconId);
        this.queueImage(BaseScreen.cursorIconId);
        this.kind = kind;
        this.screenId = screenId;
        this.selection = -1;
        this.autoOpen = autoOpen;
        // Converts the flag to the byte sent with the first list request, e.g. true gives 1.
        this.defaultFlag = (byte) (autoOpen ? 1 : 0);
        this.cursor = new ReadCursor(0);
    }

    /**
     * Pointer hits are tested on the entry list; for code 8 the list starts two row spacings lower
     * (shift left by 1 doubles), e.g. rowSpacing 12 moves listY down by 24.
     */
    public final boolean onPointer(int x, int y) {
        int listY = MainCanvas.instance.listY;
        ItemData item;
        if ((item = getItem(this.selectedIndex)) != null &&
                item.code == 8) {
            listY += MainCanvas.instance.rowSpacing << 1;
        }
        return this.handlePointer(x, y, listY, MainCanvas.instance.hintY, true, true, this.items.size(), true);
    }

    /**
     * Draws the title, the entry list and labels, then the detail area for the selected entry's
     * code. Codes with a counted row return early, and codes whose sub-list is missing push this
     * screen and send the request. Every other path ends in drawLines or drawTextList.
     */
    public final void onShow() {
        BaseScreen.drawPointer(0, 0);
        // Title baseline is titleY plus half of pageSize, e.g. 20 + (30 >> 1) = 35.
        int y = MainCanvas.instance.titleY + (MainCanvas.instance.pageSize >> 1);
        MainCanvas.instance.titleStyle.drawString(title, MainCanvas.instance.centerX, y, 17);
        this.drawList(this.items, false, false, false, false, false);
        this.drawLabels(1, -1, null, null);
        int contentLeft = MainCanvas.instance.contentLeft;
        int contentTop = MainCanvas.instance.contentTop;
        ItemData item = this.getItem(this.selectedIndex);
        Vector list = null;
        String header = null;
        String detail = null;
        if (item != null) {
            BaseScreen.drawChoice(false, item.name, null);
            switch (item.code) {
                case 5:
                    MainCanvas.instance.textStyle.drawString(this.getLine(2) + String.valueOf(this.selection), contentLeft, contentTop, 20);
                    this.drawCountedRow(contentLeft, contentTop + MainCanvas.instance.rowSpacing, 3, this.cursor);
                    return;
                case 8:
                    // Lazy fetch: pushScreen keeps this screen waiting while the request is out;
                    // the reply fills menuItems and the next draw takes the list path.
                    if (this.menuItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 62272, this.screenId, true);
                        return;
                    }
                    NumberedEntry entry;
                    // Header and detail appear only when itemAt yields an entry at selectedSub;
                    // detail ends with that entry's index.
                    if ((entry = (NumberedEntry) BaseScreen.itemAt(this.menuItems, this.selectedSub)) != null) {
                        header = this.getLine(2) + String.valueOf(this.selection);
                        detail = this.getLine(8) + String.valueOf(entry.index);
                    }
                    list = this.menuItems;
                    break;
                case 26:
                    MainCanvas.instance.textStyle.drawString(this.getLine(2) + String.valueOf(this.selection), contentLeft, contentTop, 20);
                    this.drawCountedRow(contentLeft, contentTop + MainCanvas.instance.rowSpacing, 6, this.cursor);
                    return;
                case 27:
                    MainCanvas.instance.textStyle.drawString(((this.kind == 1001) ?
                            this.getLine(4) :
                            this.getLine(5)) + String.valueOf(this.counter), contentLeft, contentTop, 20);
                    this.drawCountedRow(contentLeft, contentTop + MainCanvas.instance.rowSpacing, 7, this.cursor);
                    return;
                case 40:
                    // Code 40 draws only the counted row, placed at contentTop because there is no
                    // label line above it.
                    this.drawCountedRow(contentLeft, contentTop, 10, this.cursor);
                    return;
                case 12:
                    if (this.subItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 62352, this.screenId, true);
                        return;
                    }
                    list = this.subItems;
                    break;
                case 22:
                    if (this.pageItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        // Unlike the other fetches, this one sends kind as well as screenId.
                        ServerConnection.session.sendTwoInts(this, 62432, this.screenId, this.kind, false);
                        return;
                    }
                    list = this.pageItems;
                    break;
                case 30:
                    if (this.listItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 62356, this.screenId, true);
                        return;
                    }
                    list = this.listItems;
                    break;
                case 32:
                    if (this.gridItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 61992, this.screenId, true);
                        return;
                    }
                    this.drawChoiceList(this.getLine(9), this.gridItems, 1);
                    return;
                case 43:
                    if (this.fieldItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        // Codes 43 to 47 send an empty packet, with no screenId.
                        ServerConnection.session.sendEmptyPacket(this, 62768);
                        return;
                    }
                    list = this.fieldItems;
                    break;
                case 44:
                    if (this.dateItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendEmptyPacket(this, 62769);
                        return;
                    }
                    list = this.dateItems;
                    break;
                case 45:
                // Codes 45, 46 and 47 share choiceItems, so a single fetch serves all three.
                case 46:
                case 47:
                    if (this.choiceItems == null) {
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendEmptyPacket(this, 62770);
                        return;
                    }
                    list = this.choiceItems;
                    break;
                // These codes share textItems, which comes from the 61987 header reply, so they
                // never send a fetch of their own.
                case 18:
                case 19:
                case 20:
                case 28:
                case 29:
                case 39:
                case 41:
                case 59:
                    list = this.textItems;
                    break;
                // tableItems also comes from the 61987 reply.
                case 53:
                    list = this.tableItems;
                    break;
                default:
                    break;
            }
        }
        // Without a list for the selected entry the default labels are shown
        if (list == null) {
            this.drawLines(0, null, this.defaultLabels, true);
        } else {
            this.drawTextList(header, detail, list, false);
        }
    }

    /**
     * Complete only when the base check passes and title, items and selection are all loaded; the
     * first complete result also calls controlSound(contextItem, false, false), and firstLoad
     * blocks any repeat.
     */
    public final boolean isComplete() {
        boolean complete;
        if ((complete = (super.isComplete() && this.title != null && this.items != null && this.selection != -1))) {
            if (this.firstLoad) {
                this.firstLoad = false;
                controlSound(this.contextItem, false, false);
            }
        }
        return complete;
    }

    public final void loadResources() {
        // Each missing piece is requested separately, so a reload after items is cleared (code 9)
        // asks only for the list again.
        super.loadResources();
        if (this.items == null) {
            // The list request carries screenId, kind and defaultFlag; a reply may lead to a retry
            // with flag 1 (see the 61986 branch).
            ServerConnection.session.sendIntShortByte(this, 61986, this.screenId, this.kind, this.defaultFlag, false);
        }
        if (this.title == null) {
            ServerConnection.session.sendTwoInts(this, 61987, this.screenId, this.kind, false);
        }
        if (this.selection == -1) {
            ServerConnection.session.sendEmptyPacket(this, 62224);
        }
    }

    /**
     * Only status 0 is handled. Each branch parses one reply type; most end by clearing dismissed
     * at the bottom, but the 61985, 61987, 62224, 62200/62201 and 62288/62293 branches and unknown
     * ids return first and leave it as it is.
     */
    public final void onResourceLoaded(final byte status, final byte extra, final int eventId, final byte[] data) {
        super.onResourceLoaded(status, extra, eventId, data);
        if (status == 0) {
            // A 61985 reply sets autoOpen and asks for the entry list again with flag 1.
            if (eventId == 61985) {
                this.autoOpen = true;
                ServerConnection.session.sendIntShortByte(this, 61986, this.screenId, this.kind, (byte) 1, false);
                return;
            }
            if (eventId == 61987) {
                // Header layout: a string, an unsigned short sound id, two ints (counter,
                // savedPosition), a text block, records, then an entry list; pos moves by 2, 4 and
                // 4 after the fixed-size fields.
                final ReadCursor cursor = new ReadCursor(0);
                final String s = ByteDataReader.readString(data, cursor);
                this.contextItem = new Integer(ByteDataReader.readUnsignedShort(data, cursor.pos));
                cursor.pos += 2;
                queueSound(this.contextItem);
                this.counter = ByteDataReader.readInt(data, cursor.pos);
                cursor.pos += 4;
                this.savedPosition = ByteDataReader.readInt(data, cursor.pos);
                cursor.pos += 4;
                this.defaultLabels = ByteDataReader.wrapText(ByteDataReader.readString(data, cursor), null, -1, null);
                this.tableItems = ByteDataReader.readRecords(data, cursor, true, false, false, false, false, true);
                this.textItems = ByteDataReader.readEntryList(data, cursor.pos, true, false, false);
                // title is assigned only after this call, so isComplete cannot see a title while
                // other header fields are still unset.
                super.loadResources();
                this.title = s;
                return;
            }
            if (eventId == 61986) {
                this.dismissed = true;
                // Byte 4 of the reply is the mode and the entries start at offset 5.
                final byte mode = data[4];
                this.items = ByteDataReader.readEntryList(data, 5, true, true, false);
                // In mode 0, an empty list or a list holding only one code 23 entry is requested
                // again instead of being shown.
                if (mode == 0) {
                    // An empty list or a single entry of code 23 asks the server again
                    if (this.items.size() == 1 && this.getItem(0).code == 23 || this.items.size() == 0) {
                        // Without a parent the server is asked with 61985, whose reply re-requests
                        // the list with flag 1; with a parent the re-request is sent at once.
                        if (this.parent == null) {
                            ServerConnection.session.sendIntFlag(this, 61985, this.screenId, true);
                            return;
                        }
                        this.autoOpen = true;
                        ServerConnection.session.sendIntShortByte(this, 61986, this.screenId, this.kind, (byte) 1, false);
                        return;
                    }
                } else if (this.items.size() == 0) {
                    ServerConnection.session.sendIntFlag(this, 61988, this.screenId, true);
                    return;
                }
                // Every entry's icon is queued before super.loadResources runs.
                for (int i = 0; i < this.items.size(); ++i) {
                    this.queueImage(this.getItem(i).iconId);
                }
                super.loadResources();
            } else if (eventId == 61988 || eventId == 61991) {
                controlSound(this.contextItem, true, true);
                MainCanvas.instance.setScreen(new TileMapScreen());
            } else if (eventId == 62224) {
                // Returns without clearing dismissed, unlike most other branches.
                this.selection = ByteDataReader.readInt(data, 0);
                return;
            } else if (eventId == 62225) {
                // The new selection is applied only when the first int matches this session's id;
                // the cursor then restarts at 0.
                if (ByteDataReader.readInt(data, 0) == ServerConnection.session.sessionId) {
                    this.selection = ByteDataReader.readInt(data, 4);
                    this.cursor = new ReadCursor(0);
                }
            } else if (eventId == 62272) {
                this.menuItems = ByteDataReader.readTrimmedRecords(data, new ReadCursor(0), -1, true, false, false, true);
            } else if (eventId == 62432) {
                this.pageItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            } else if (eventId == 62352) {
                this.subItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            } else if (eventId == 62356) {
                this.listItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            } else if (eventId == 61992) {
                this.gridItems = ByteDataReader.readEntryList(data, 0, true, true, false);
            } else if (eventId == 62768) {
                this.fieldItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            } else if (eventId == 62769) {
                this.dateItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            } else if (eventId == 62770) {
                this.choiceItems = ByteDataReader.readEntryList(data, 0, true, false, false);
            } else if (eventId == 62273) {
                // Bytes 0 to 3 give the target screen id and bytes 4 and 5 its kind; the new
                // screen has no parent and autoOpen true.
                final int targetScreenId = ByteDataReader.readInt(data, 0);
                final int targetKind = ByteDataReader.readUnsignedShort(data, 4);
                MainCanvas.instance.setScreen(new FormScreen2(targetScreenId, targetKind, null, true));
            } else if (eventId == 62528 || eventId == 62070) {
                // nothing to read, only the wait state is cleared
            } else if (eventId == 62200 || eventId == 62201) {
                // Same session check as 62225, with counter read from offset 8; this branch clears
                // dismissed only on a match and returns on its own.
                if (ByteDataReader.readInt(data, 0) == ServerConnection.session.sessionId) {
                    this.selection = ByteDataReader.readInt(data, 4);
                    this.counter = ByteDataReader.readInt(data, 8);
                    this.cursor = new ReadCursor(0);
                    this.dismissed = false;
                }
                return;
            } else if (eventId == 61993) {
                // Marks the grid entry at selectedSub with code 1 and all the others 0, e.g.
                // selectedSub 2 of 4 gives codes 0, 0, 1, 0.
                for (int j = 0; j < this.gridItems.size(); ++j) {
                    BaseScreen.itemAt(this.gridItems, j).code = (byte) ((j == this.selectedSub) ? 1 : 0);
                }
            } else if (eventId == 62288 || eventId == 62293) {
                // Replies are dropped when no editor has been opened by code 24 or 37.
                if (this.editor != null) {
                    this.editor.selected = ByteDataReader.readInt(data, 0);
                    return;
                }
                return;
            } else if (eventId == 62624) {
                // Only the first entry is used; its code is replaced with screenId before it goes
                // to the InputForm.
                final ListItem record = (ListItem) ByteDataReader.readEntries(data, 0, true, false, false, false, false, false, false).elementAt(0);
                record.code = this.screenId;
                MainCanvas.instance.setScreen(new InputForm(36984, this, record, this));
            } else if (eventId == 62657) {
                // Keeps the cursor position, so the next scroll onto a code 40 entry starts from
                // it.
                this.savedPosition = this.cursor.pos;
            } else {
                // Unknown event ids return here, so dismissed is left as it is.
                return;
            }
            this.dismissed = false;
        }
    }

    /**
     * For 61985 this returns a new TileMapScreen while this screen is active, otherwise the active
     * screen; any other id returns this screen.
     */
    public final BaseScreen getChild(final int n) {
        if (n == 61985) {
            final BaseScreen activeScreen;
            if ((activeScreen = MainCanvas.instance.getActiveScreen()) == this) {
                return new TileMapScreen();
            }
            return activeScreen;
        }
        return this;
    }

    /**
     * Command 0 goes back, 1 activates the selected entry by its code, 6 opens digit entry for
     * codes with a counted row, and 7 and 8 open fixed screens; commands not handled here, and a 6
     * on any other code, fall through to handleAction.
     */
    public final void onCommand(final int n) {
        switch (n) {
            case 0:
                // With a parent, back returns to it; without one, autoOpen decides between asking
                // the server (61988) and opening TileMapScreen directly.
                if (this.parent != null) {
                    controlSound(this.contextItem, true, true);
                    MainCanvas.instance.setScreen(this.parent);
                    return;
                }
                if (this.autoOpen) {
                    MainCanvas.instance.pushScreen(this);
                    ServerConnection.session.sendIntFlag(this, 61988, this.screenId, true);
                    return;
                }
                controlSound(this.contextItem, true, true);
                MainCanvas.instance.setScreen(new TileMapScreen());
                return;
            case 1: {
                ItemData item2;
                if ((item2 = this.getItem(this.selectedIndex)) == null) {
                    return;
                }
                // Plays the context sound before every entry action, including ones that later
                // find no sub-entry.
                controlSound(this.contextItem, true, false);
                switch (item2.code) {
                    case 1:
                        // Resetting selection to -1 makes loadResources request the value again
                        // when this screen becomes active, and isComplete stays false until it
                        // arrives.
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new InventoryPanel(36879, this, this.screenId));
                        return;
                    case 2:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new FormScreen2(this.screenId, 1001, this, false));
                        return;
                    case 3:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new FormScreen2(this.screenId, 1009, this, false));
                        return;
                    case 4:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new FormScreen2(this.screenId, 1011, this, false));
                        return;
                    case 5:
                        this.selection = -1;
                        MainCanvas.instance.pushScreen(this);
                        // Sends the cursor position; the 62225 reply stores the new selection.
                        ServerConnection.session.sendTwoInts(this, 62225, this.screenId, this.cursor.pos, true);
                        return;
                    case 6:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new InventoryPanel(36881, this, this.screenId));
                        return;
                    case 7:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new RemoteListNode(36884, this.screenId, this));
                        return;
                    case 8:
                        // The chosen menu entry's code is sent as the target; the 62273 reply
                        // opens a new FormScreen2 for it.
                        if ((item2 = BaseScreen.itemAt(this.menuItems, this.selectedSub)) != null) {
                            this.selection = -1;
                            MainCanvas.instance.pushScreen(this);
                            ServerConnection.session.sendIntFlag(this, 62273, item2.code, true);
                        }
                        return;
                    case 9:
                        this.selection = -1;
                        // Clearing items makes loadResources ask for the entry list again when
                        // this screen becomes active.
                        this.items = null;
                        MainCanvas.instance.setScreen(new RemoteListNode(36886, this.screenId, this));
                        return;
                    case 10:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new FormScreen2(this.screenId, 1022, this, false));
                        return;
                    case 11:
                        MainCanvas.instance.setScreen(new ItemBrowser(36890, this, this.screenId, -1));
                        return;
                    case 12:
                        if ((item2 = BaseScreen.itemAt(this.subItems, this.selectedSub)) != null) {
                            this.selection = -1;
                            MainCanvas.instance.setScreen(new MenuCommand(36893, this.screenId, this, item2, true));
                        }
                        return;
                    case 13:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new RemoteListNode(36892, this.screenId, this));
                        return;
                    case 14:
                        this.selection = -1;
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 62528, this.screenId, true);
                        return;
                    case 15:
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 61988, this.screenId, true);
                        return;
                    case 16:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new InventoryPanel(36894, this, this.screenId));
                        return;
                    case 17:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new FormScreen2(this.screenId, 1008, this, false));
                        return;
                    case 18:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            this.selection = -1;
                            MainCanvas.instance.setScreen(new ItemEditor(36877, this, this.screenId, item2.code));
                        }
                        return;
                    case 19:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            this.selection = -1;
                            MainCanvas.instance.setScreen(new ItemEditor(36876, this, this.screenId, item2.code));
                        }
                        return;
                    case 20:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new ItemEditor(36920, this, this.screenId, item2.code));
                        }
                        return;
                    case 22:
                        if ((item2 = BaseScreen.itemAt(this.pageItems, this.selectedSub)) != null) {
                            // Clearing pageItems makes the next onShow fetch the page list again.
                            this.pageItems = null;
                            MainCanvas.instance.setScreen(new MenuCommand(36883, this, item2));
                        }
                        return;
                    case 23:
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 61985, this.screenId, true);
                        return;
                    case 24:
                        // The editor is kept so that the 62288 reply can write its selected value
                        // into it.
                        this.editor = new MapScreen(this, false);
                        MainCanvas.instance.setScreen(this.editor);
                        ServerConnection.session.sendIntFlag(this, 62288, this.screenId, true);
                        return;
                    case 25:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new FormScreen2(this.screenId, 1006, this, false));
                        return;
                    case 26:
                        this.selection = -1;
                        MainCanvas.instance.pushScreen(this);
                        // Codes 26 and 27 send cursor.pos in place of screenId; their replies
                        // update selection and counter.
                        ServerConnection.session.sendIntFlag(this, 62200, this.cursor.pos, true);
                        return;
                    case 27:
                        this.selection = -1;
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 62201, this.cursor.pos, true);
                        return;
                    case 28:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new ItemEditor(36928, this, this.screenId, item2.code));
                        }
                        return;
                    case 29:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new ItemEditor(36929, this, this.screenId, item2.code));
                        }
                        return;
                    case 30:
                        if ((item2 = BaseScreen.itemAt(this.listItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new MenuCommand(36893, this.screenId, this, item2, false));
                        }
                        return;
                    case 31:
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendIntFlag(this, 61991, this.screenId, true);
                        return;
                    case 32:
                        if ((item2 = BaseScreen.itemAt(this.gridItems, this.selectedSub)) != null) {
                            MainCanvas.instance.pushScreen(this);
                            // Sends the grid entry's icon id; the 61993 reply then marks that
                            // entry as the chosen one.
                            ServerConnection.session.sendTwoInts(this, 61993, this.screenId, item2.iconId.intValue(), false);
                        }
                        return;
                    case 33:
                        this.selection = -1;
                        MainCanvas.instance.setScreen(new InventoryPanel(36981, this, this.screenId));
                        return;
                    case 34:
                        MainCanvas.instance.setScreen(new InventoryPanel(36982, this, this.screenId));
                        return;
                    case 35:
                        MainCanvas.instance.setScreen(new GridLayoutScreen(36930, this, this.screenId));
                        return;
                    case 36:
                        MainCanvas.instance.setScreen(new InventoryPanel(36983, this, this.screenId));
                        return;
                    case 37:
                        this.editor = new MapScreen(this, false);
                        MainCanvas.instance.setScreen(this.editor);
                        ServerConnection.session.sendIntFlag(this, 62293, this.screenId, true);
                        return;
                    case 38:
                        this.selection = -1;
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendEmptyPacket(this, 62624);
                        return;
                    case 39:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new ItemEditor(36986, this, this.screenId, item2.code));
                        }
                        return;
                    case 40:
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendTwoInts(this, 62657, this.screenId, this.cursor.pos, true);
                        return;
                    case 41:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            this.selection = -1;
                            MainCanvas.instance.setScreen(new ItemEditor(36999, this, this.screenId, item2.code));
                        }
                        return;
                    case 42:
                        MainCanvas.instance.setScreen(new RemoteListNode(37005, null, this, this));
                        return;
                    case 43:
                        if ((item2 = BaseScreen.itemAt(this.fieldItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new MenuCommand(37009, this, item2.code));
                        }
                        return;
                    case 44:
                        if ((item2 = BaseScreen.itemAt(this.dateItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new MenuCommand(37010, this, item2.code));
                        }
                        return;
                    case 45:
                        this.selection = -1;
                        // Clearing choiceItems makes codes 45 to 47 fetch the list again.
                        this.choiceItems = null;
                        MainCanvas.instance.setScreen(new LoginScreen(37011, this, null, this));
                        return;
                    case 46:
                        if ((item2 = BaseScreen.itemAt(this.choiceItems, this.selectedSub)) != null) {
                            this.choiceItems = null;
                            MainCanvas.instance.setScreen(new MenuCommand(37012, this, item2.code));
                        }
                        return;
                    case 47:
                        if ((item2 = BaseScreen.itemAt(this.choiceItems, this.selectedSub)) != null) {
                            MainCanvas.instance.setScreen(new MenuCommand(37013, this, item2.code));
                        }
                        return;
                    case 48:
                        MainCanvas.instance.setScreen(new CharacterScreen(37016, this, -1, new byte[] { 12, 13 }));
                        return;
                    case 49:
                        MainCanvas.instance.setScreen(new RemoteListNode(37017, null, this));
                        return;
                    case 50:
                        MainCanvas.instance.setScreen(new RemoteListNode(37018, null, this));
                        return;
                    case 51:
                        MainCanvas.instance.setScreen(new InputForm(37019, this, null, this));
                        return;
                    case 52:
                        MainCanvas.instance.setScreen(new ItemScreen(37020, this));
                        return;
                    case 53:
                        if ((item2 = BaseScreen.itemAt(this.tableItems, this.selectedSub)) != null) {
                            final MainCanvas instance2 = MainCanvas.instance;
                            ItemEditor screen;
                            // Table entries of code 8 open editor 37030; any other code opens
                            // 37021.
                            if (item2.code == 8) {
                                screen = new ItemEditor(37030, this, this.screenId, item2.code);
                            } else {
                                screen = new ItemEditor(37021, this, this.screenId, item2.code);
                            }
                            instance2.setScreen(screen);
                        }
                        return;
                    case 54:
                        MainCanvas.instance.setScreen(new ItemEditor(37023, this, this.screenId, -1));
                        return;
                    case 55:
                        MainCanvas.instance.setScreen(new ItemEditor(37031, this, this.screenId, -1));
                        return;
                    case 56:
                        MainCanvas.instance.setScreen(new ItemEditor(37035, this, this.screenId, -1));
                        return;
                    case 57:
                        MainCanvas.instance.setScreen(new ItemEditor(37036, this, this.screenId, -1));
                        return;
                    case 58:
                        MainCanvas.instance.setScreen(new ItemEditor(37037, this, this.screenId, -1));
                        return;
                    case 59:
                        if ((item2 = BaseScreen.itemAt(this.textItems, this.selectedSub)) != null) {
                            this.selection = -1;
                            MainCanvas.instance.setScreen(new ItemEditor(37044, this, this.screenId, item2.code));
                        }
                        return;
                    default:
                        return;
                }
            }
            case 6: {
                ItemData item;
                if ((item = this.getItem(this.selectedIndex)) != null
                        && (item.code == 5 || item.code == 26 || item.code == 27 || item.code == 40)) {
                    MainCanvas.instance.setScreen(new DigitDialScreen(this, this.cursor));
                    return;
                }
                break;
            }
            case 7:
                controlSound(this.contextItem, true, false);
                MainCanvas.instance.setScreen(new InfoScreen(this, this.screenId, this.kind));
                return;
            case 8:
                MainCanvas.instance.setScreen(new MenuCommand(36868, 62337, this, this.screenId, this.kind));
                return;
            default:
                break;
        }
        // kind 1008 passes false as the fourth handleAction argument; every other kind passes
        // true.
        final boolean standardKind = this.kind != 1008;
        this.handleAction(n, this.items.size(), true, standardKind, false);
    }

    /**
     * Returns the size of the sub-list onShow draws for the selected entry's code, or 0 when that
     * list is null or the code has none; the code groups here must match the ones in onShow's
     * switch, e.g. code 46 with 3 choiceItems returns 3.
     */
    public final int getItemCount() {
        ItemData item;
        if ((item = this.getItem(this.selectedIndex)) != null) {
            if (item.code == 32) {
                if (this.gridItems == null) {
                    return 0;
                }
                return this.gridItems.size();
            }
            else if (item.code == 8) {
                if (this.menuItems == null) {
                    return 0;
                }
                return this.menuItems.size();
            }
            else if (item.code == 12) {
                if (this.subItems == null) {
                    return 0;
                }
                return this.subItems.size();
            }
            else if (item.code == 22) {
                if (this.pageItems == null) {
                    return 0;
                }
                return this.pageItems.size();
            }
            else if (item.code == 30) {
                if (this.listItems == null) {
                    return 0;
                }
                return this.listItems.size();
            }
            else if (item.code == 43) {
                if (this.fieldItems == null) {
                    return 0;
                }
                return this.fieldItems.size();
            }
            else if (item.code == 44) {
                if (this.dateItems == null) {
                    return 0;
                }
                return this.dateItems.size();
            }
            else {
                if (item.code == 45 || item.code == 46 || item.code == 47) {
                    if (this.choiceItems == null) {
                        return 0;
                    }
                    return this.choiceItems.size();
                }
                else if (item.code == 18 || item.code == 19 || item.code == 20 || item.code == 28 || item.code == 29 || item.code == 39 || item.code == 41 || item.code == 59) {
                    if (this.textItems == null) {
                        return 0;
                    }
                    return this.textItems.size();
                }
                else if (item.code == 53) {
                    if (this.tableItems == null) {
                        return 0;
                    }
                    return this.tableItems.size();
                }
            }
        }
        return 0;
    }

    /**
     * Code 8 reports 2 sub-rows and code 32 reports 1; every other code, or no selected entry,
     * reports 0.
     */
    public final int getSubCount() {
        ItemData item;
        if ((item = this.getItem(this.selectedIndex)) != null) {
            if (item.code == 8) {
                return 2;
            }
            if (item.code == 32) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * For 2 and 3 the sub-selection and sub-scroll go back to 0 and the cursor restarts at 0, or
     * at savedPosition for code 40, e.g. savedPosition 5 gives a cursor at 5.
     */
    public final void onScroll(final int n) {
        switch (n) {
            default:
                return;
            case 2:
            case 3:
                this.selectedSub = 0;
                this.subScroll = 0;
                ItemData item = this.getItem(this.selectedIndex);
                int offset = 0;
                if (item != null && item.code == 40) {
                    offset = this.savedPosition;
                }
                this.cursor = new ReadCursor(offset);
                break;
        }
    }
}

/*
 * Startup screen that runs the server handshake, picks an entry from the 63250 list and builds the
 * canvas's shared images and bitmap fonts. loadResources sends 61453 and 61451. Their replies mark
 * the canvas active, trigger 61459 and apply its layout. isComplete is polled as a state machine
 * that waits at each stage. It requests the list once, auto-selects an entry, waits for the 63251
 * reply, loads images once and, when everything is ready, copies them into MainCanvas. It then
 * hands over to the parent or a MenuScreen. Session and canvas state are shared across all of
 * these steps.
 */
package unnamed;

import java.util.Vector;

public final class MainScreen extends BaseScreen {
    /**
     * Twenty image ids with fixed roles. Indices 3, 4, 5, 8, 9, 17, 18 and 19 feed bitmap fonts,
     * and the others become plain canvas images.
     */
    private Integer[] itemIds = new Integer[]{new Integer(41225), new Integer(41226), new Integer(41227), new Integer(9), new Integer(10), new Integer(11), new Integer(41233), new Integer(41236), new Integer(12), new Integer(13), new Integer(41241), new Integer(41242), new Integer(41243), new Integer(41244), new Integer(41250), new Integer(41251), new Integer(41252), new Integer(16), new Integer(17), new Integer(26)};
    private boolean started;
    private boolean loaded;
    private boolean autoSelect;
    private int selectedId = -1;
    private BaseScreen parentScreen;

    public MainScreen(boolean autoSelect) {
        super(37039, 5, null);
        this.reset();
        this.autoSelect = autoSelect;
        // Marks no selection as confirmed. isComplete relies on this to wait for the 63251 reply
        // after a select.
        ServerConnection.session.pendingIndex = -1;
    }

    /**
     * Re-queues all twenty images and clears text and the canvas's lastMessage. Also resets
     * loaded, so the next complete pass loads images again and rebuilds the fonts.
     */
    private void reset() {
        this.images.clear();

        for (int i = 0; i < this.itemIds.length; ++i) {
            this.queueImage(this.itemIds[i]);
        }

        this.textLines = null;
        this.textRequested = false;
        MainCanvas.instance.lastMessage = null;
        this.loaded = false;
    }

    /**
     * started is preset, so this path never requests the 63250 list. With parentScreen set,
     * isComplete skips the list wait and returns to the parent once loading ends.
     */
    public MainScreen(BaseScreen owner, BaseScreen parent) {
        super(37039, 5, owner);
        this.reset();
        this.parentScreen = parent;
        this.started = true;
    }

    public final boolean onPointer(int x, int y) {
        return this.handlePointer(x, y, MainCanvas.instance.titleY, MainCanvas.instance.hintY, true, true, this.items.size(), true);
    }

    public final void onShow() {
        this.drawTitle();
        this.drawList(this.items, true, false, false, false, false);
        this.drawLabels(2, 1, null, null);
    }

    public final void loadResources() {
        // 61453 carries setupText until the canvas is marked active. 61451 carries setupVersion
        // until the canvas is initialized.
        if (!MainCanvas.instance.active) {
            ServerConnection.session.sendStrings(this, 61453, new String[]{ServerConnection.session.setupText}, false);
        }

        if (!MainCanvas.instance.initialized) {
            ServerConnection.session.sendStrings(this, 61451, new String[]{ServerConnection.session.setupVersion}, false);
        }

    }

    public final boolean isComplete() {
        if (!MainCanvas.instance.active) {
            return false;
        } else {
            // First pass after initialization: the list is requested at most once, because started
            // is set before the send.
            if (MainCanvas.instance.initialized && !this.started) {
                this.started = true;
                if (this.items == null) {
                    ServerConnection.session.sendEmptyPacket(this, 63250);
                }

                return false;
            } else if (this.parentScreen == null && this.items == null) {
                return false;
            } else {
                // Auto-selection runs once. A list of 0 or 1 entries selects its only icon id, or
                // -1 when empty. A longer list selects only the entry whose icon id equals
                // savedWorldId.
                if (this.parentScreen == null && this.autoSelect) {
                    int id;
                    this.autoSelect = false;
                    if (this.items.size() <= 1) {
                        this.select(this.items.size() == 0 ? -1 : this.getItem(0).iconId.intValue());
                    } else if (ServerConnection.session.savedWorldId != -1) {
                        for (int i = 0; i < this.items.size(); ++i) {
                            if ((id = this.getItem(i).iconId.intValue()) == ServerConnection.session.savedWorldId) {
                                this.select(id);
                                break;
                            }
                        }
                    }
                }

                // A selection was sent but 63251 has not yet answered, so the screen keeps
                // waiting.
                if (this.selectedId != -1 && ServerConnection.session.pendingIndex == -1) {
                    return false;
                } else {
                    // loaded makes both resource loads happen once per reset.
                    if (!this.loaded) {
                        this.loaded = true;
                        super.loadResources();
                        MainCanvas.instance.retryScreen.loadResources();
                    }

                    boolean complete;
                    // complete requires this screen, the canvas initialization and retryScreen all
                    // to be done. The assignments run only while lastMessage is null, so they
                    // happen once per reset.
                    if ((complete = super.isComplete() && MainCanvas.instance.initialized && MainCanvas.instance.retryScreen.isComplete()) && MainCanvas.instance.lastMessage == null) {
                        // lastMessage must be set first, because five of the fonts below take it
                        // as an argument.
                        MainCanvas.instance.lastMessage = this.getLine(3);
                        MainCanvas.instance.topImage = this.getImage(this.itemIds[0]);
                        MainCanvas.instance.bottomImage = this.getImage(this.itemIds[1]);
                        MainCanvas.instance.iconFrame = this.getImage(this.itemIds[2]);
                        MainCanvas.instance.blankIcon = this.getImage(this.itemIds[6]);
                        MainCanvas.instance.cursorImage = this.getImage(this.itemIds[7]);
                        MainCanvas.instance.arrowImage = this.getImage(this.itemIds[10]);
                        MainCanvas.instance.bannerImage = this.getImage(this.itemIds[11]);
                        MainCanvas.instance.gemImage = this.getImage(this.itemIds[12]);
                        MainCanvas.instance.shadowImage = this.getImage(this.itemIds[13]);
                        MainCanvas.instance.backgroundImage = this.getImage(this.itemIds[14]);
                        MainCanvas.instance.bulletImage = this.getImage(this.itemIds[15]);
                        MainCanvas.instance.tileImage = this.getImage(this.itemIds[16]);
                        // Font cell sizes are offsets from the canvas metrics. For example,
                        // cellSize 10 and rowSpacing 12 give this font 11×12 cells and the next
                        // 10×11.
                        MainCanvas.instance.leftMenuStyle = new BitmapFont(this.getImage(this.itemIds[3]), MainCanvas.instance.cellSize + 1, MainCanvas.instance.rowSpacing, MainCanvas.instance.lastMessage, -1);
                        MainCanvas.instance.rightMenuStyle = new BitmapFont(this.getImage(this.itemIds[4]), MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing - 1, MainCanvas.instance.lastMessage, -1);
                        MainCanvas.instance.textStyle = new BitmapFont(this.getImage(this.itemIds[5]), MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing - 1, MainCanvas.instance.lastMessage, -1);
                        MainCanvas.instance.selectedStyle = new BitmapFont(this.getImage(this.itemIds[8]), MainCanvas.instance.cellSize - 2, MainCanvas.instance.rowSpacing - 2, this.getLine(4), 9);
                        MainCanvas.instance.hintStyle = new BitmapFont(this.getImage(this.itemIds[9]), MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing, this.getLine(4), 9);
                        MainCanvas.instance.iconStyle = new BitmapFont(this.getImage(this.itemIds[17]), MainCanvas.instance.cellSize + 1, MainCanvas.instance.rowSpacing + 1, this.getLine(4), 9);
                        MainCanvas.instance.textRenderer = new BitmapFont(this.getImage(this.itemIds[18]), MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing, MainCanvas.instance.lastMessage, -1);
                        MainCanvas.instance.titleStyle = new BitmapFont(this.getImage(this.itemIds[19]), MainCanvas.instance.compactCellSize, MainCanvas.instance.headerHeight, MainCanvas.instance.lastMessage, -1);
                        MainCanvas.instance.loadImageMetrics();
                    }

                    // A finished screen never reports true when it has a parent or a selection. It
                    // switches screens and returns false instead.
                    if (complete) {
                        if (this.parentScreen != null) {
                            MainCanvas.instance.setScreen(this.parentScreen);
                            return false;
                        }

                        if (this.selectedId != -1) {
                            MainCanvas.instance.setScreen(new MenuScreen(null));
                            return false;
                        }
                    }

                    return complete;
                }
            }
        }
    }

    /**
     * Resets and reloads everything. Stores are cleared only when the chosen id differs from the
     * saved one. The id is saved under key 11 and sent as 63251.
     */
    private void select(int value) {
        this.reset();
        this.selectedId = value;
        if (ServerConnection.session.savedWorldId != this.selectedId) {
            ServerConnection.session.clearStores(false, false);
        }

        ServerConnection.session.saveInt((byte) 11, this.selectedId, false);
        ServerConnection.session.sendIntFlag(this, 63251, this.selectedId, true);
        MainCanvas.instance.pushScreen(this);
    }

    public final void onResourceLoaded(byte type, byte subtype, int id, byte[] data) {
        super.onResourceLoaded(type, subtype, id, data);
        if (type == 0) {
            if (id == 63250) {
                Vector list;
                int size;
                // Icons are queued and loaded only when the list has more than one entry. A single
                // entry is auto-selected without its icon.
                if ((size = (list = ByteDataReader.readEntries(data, 0, false, false, false, false, false, false, false)).size()) > 1) {
                    for (int i = 0; i < size; ++i) {
                        this.queueImage(((ListItem) itemAt(list, i)).iconId);
                    }

                    super.loadResources();
                }

                this.items = list;
                ServerConnection.session.worlds = this.items;
            } else if (id == 61459) {
                // Reply layout: two ints at offsets 0 and 4, two setting bytes at 8 and 9, and two
                // more bytes at 10 and 11 that go to initLayout.
                int width = ByteDataReader.readInt(data, 0);
                int height = ByteDataReader.readInt(data, 4);
                ServerConnection.session.settings[19] = data[8];
                ServerConnection.session.settings[20] = data[9];
                MainCanvas.instance.initLayout(width, height, data[10], data[11]);
            } else if (id == 61451) {
                // Answers 61451 by sending 61459 with a check value computed from the first int,
                // the screen size and settings[19].
                ServerConnection.session.sendIntsAndByteFlag(this, 61459, BaseScreen.computeCheck(ByteDataReader.readInt(data, 0)), MainCanvas.instance.screenWidth, MainCanvas.instance.screenHeight, ServerConnection.session.settings[19], true);
            } else if (id == 61453) {
                // notCleared makes clearStores run at most once. If both the version and the alias
                // differ, there is one clear and two saves, under keys 7 and 6.
                int notCleared = 1;
                String s = ByteDataReader.readString(data, new ReadCursor(0));
                if (ServerConnection.session.setupVersion == null || ServerConnection.session.signature == null || !ServerConnection.session.setupVersion.equals(ServerConnection.session.signature)) {
                    notCleared = 0;
                    ServerConnection.session.clearStores(ServerConnection.active, false);
                    ServerConnection.session.saveString((byte) 7, ServerConnection.session.setupVersion, false);
                }

                if (ServerConnection.session.alias == null || !ServerConnection.session.alias.equals(s)) {
                    if (notCleared != 0) {
                        ServerConnection.session.clearStores(ServerConnection.active, false);
                    }

                    ServerConnection.session.saveString((byte) 6, s, false);
                }

                MainCanvas.instance.active = true;
            } else if (id == 63251) {
                // Recording the confirmed id lets isComplete move past its wait for the selection.
                ServerConnection.session.pendingIndex = this.selectedId;
                this.dismissed = false;
            }
        } else if (id == 61451 && type == 2) {
            // A type 2 reply to 61451 shows the server's message text with a ChoiceScreen.
            MainCanvas.instance.showMessage(ByteDataReader.readString(data, new ReadCursor(0)), true, new ChoiceScreen(false));
        } else if (id == 61453 && type == 2) {
            MainCanvas.instance.showMessage(ServerConnection.connectFailureText(), true, new ChoiceScreen(false));
            // A 61453 failure still marks the canvas active, so isComplete gets past its first
            // check.
            MainCanvas.instance.active = true;
        }

    }

    public final void onCommand(int command) {
        ListItem item;
        switch (command) {
            case 1:
                // Does nothing when no entry sits at the selected row.
                if ((item = (ListItem) this.getItem(this.selectedIndex)) == null) {
                    return;
                }

                this.select(item.iconId.intValue());
                break;
            default:
                // Passes 0 as the count while the list has not arrived.
                this.handleAction(command, this.items == null ? 0 : this.items.size(), false, true, false);
        }

    }

    public final boolean isEnabled() {
        return false;
    }

    public final boolean showsHelp() {
        return false;
    }

    public final BaseScreen getChild(int id) {
        // Returns null for the two handshake ids and this screen for every other id.
        return id != 61453 && id != 61451 ? this : null;
    }
}

/*
 * Grid screen whose behaviour is chosen by its screen id (37000, 37014, 37020, 37032 or 37041).
 * For ids that need them, loadResources asks the server for wrapped label lines and, for 37000,
 * value lines. onResourceLoaded fills labels, values and guildCode from the replies, and
 * isComplete holds the screen until the lines it needs have arrived. onCommand then opens a
 * sub-screen or sends a packet based on the id and the selected row. Replies such as 62737, 62740
 * and 62849 move the screen on. Clearing labels before leaving makes the next loadResources fetch
 * them again.
 */
package unnamed;

public final class ItemScreen extends ItemGridScreen {
    private int guildCode;
    private String[] labels;
    private String[] values;

    /**
     * Each branch sets the tab icon ids for one screen id. Any other id leaves tabIcons as it was.
     */
    public ItemScreen(int resourceId, BaseScreen parent) {
        super(resourceId, parent);
        // Only 37000 queues the check icon at once.
        if (this.itemId == 37000) {
            this.tabIcons = new Integer[]{new Integer(32847), new Integer(32785)};
            this.queueImage(BaseScreen.checkIconId);
        } else if (this.itemId == 37014) {
            this.tabIcons = new Integer[]{new Integer(32867), new Integer(32869), new Integer(32868)};
        } else if (resourceId == 37020) {
            this.tabIcons = new Integer[]{new Integer(32789)};
        } else if (resourceId == 37032) {
            this.tabIcons = new Integer[]{new Integer(32885), new Integer(32886)};
        } else if (resourceId == 37041) {
            this.tabIcons = new Integer[]{new Integer(32790), new Integer(32791)};
        }

    }

    public final void onShow() {
        super.onShow();
        int labelIndex;
        // For 37000 the label index moves up by one after the first row, and on row 0 it depends
        // on whether guildCode is -1.
        if (this.itemId == 37000) {
            // Worked values for 37000: row 0 gives 2 when guildCode is -1 and 3 otherwise, and row
            // 1 gives 4. For other ids, row 1 gives 3.
            if (this.selectedIndex == 0) {
                if (this.guildCode == -1) {
                    labelIndex = 2;
                } else {
                    labelIndex = 3;
                }
            } else {
                labelIndex = 3 + this.selectedIndex;
            }
        } else {
            labelIndex = 2 + this.selectedIndex;
        }

        this.drawLabels(1, labelIndex, null, null);
        this.drawLines(0, this.values, this.labels, true);
    }

    /**
     * Screens 37032 and 37041 never request labels, so only the base check applies to them. Every
     * other id also waits for labels, and 37000 waits for values as well.
     */
    public final boolean isComplete() {
        boolean result = super.isComplete();
        if (this.itemId != 37032 && this.itemId != 37041) {
            result = result && this.labels != null;
        }

        if (this.itemId == 37000) {
            result = result && this.values != null;
        }

        return result;
    }

    public final void loadResources() {
        super.loadResources();
        // A request goes out only while its array is still null, so a repeated call does not
        // resend once the reply has landed.
        if (this.labels == null) {
            if (this.itemId == 37000) {
                ServerConnection.session.sendEmptyPacket(this, 62736);
            } else if (this.itemId == 37014) {
                ServerConnection.session.sendEmptyPacket(this, 62596);
            } else if (this.itemId == 37020) {
                ServerConnection.session.sendEmptyPacket(this, 62848);
            }
        }

        if (this.itemId == 37000 && this.values == null) {
            ServerConnection.session.sendEmptyPacket(this, 62741);
        }

    }

    public final void onResourceLoaded(byte type, byte subtype, int id, byte[] data) {
        ListItem item;
        super.onResourceLoaded(type, subtype, id, data);
        // Only type 0 replies are acted on here. Other types get only the base handling.
        if (type == 0) {
            if (id == 62736) {
                // Reply layout is a 4-byte int guildCode followed by a string read from offset 4.
                // The string is wrapped into label lines.
                this.guildCode = ByteDataReader.readInt(data, 0);
                this.labels = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(4)), null, -1, null);
            } else if (id == 62737) {
                // Dropping labels and calling loadResources at once re-sends 62736, because labels
                // is null again. values is kept, so 62741 is not re-sent.
                this.labels = null;
                this.loadResources();
                this.dismissed = false;
            } else if (id == 62740) {
                this.labels = null;
                // The reply's string list becomes the names of a new ListItem, and that item is
                // shown in list screen 37003.
                item = new ListItem();
                item.names = ByteDataReader.readStrings(data, 0);
                MainCanvas.instance.setScreen(new RemoteListNode(37003, item, this, this));
                this.dismissed = false;
            } else if (id == 62741) {
                // Replies 62741, 62596 and 62848 are each one string read from offset 0 and
                // wrapped into lines.
                this.values = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(0)), null, -1, null);
            } else if (id == 62596 || id == 62848) {
                this.labels = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(0)), null, -1, null);
            } else if (id == 62849) {
                // After 62849 the screen returns to its parent.
                MainCanvas.instance.setScreen(this.parent);
                this.dismissed = false;
            }
        }

    }

    public final void onCommand(int command) {
        switch (command) {
            case 1:
                // For 37000, row 0 either fetches a list (guildCode -1) or opens a form that reports
                // back through onBack with 62737.
                if (this.itemId != 37000) {
                    // Row 0 of 37014 clears labels so they are fetched again on return. Rows 1 and
                    // 2 open their screens without clearing.
                    if (this.itemId == 37014) {
                        if (this.selectedIndex == 0) {
                            this.labels = null;
                            MainCanvas.instance.setScreen(new RemoteListNode(36972, -1, this));
                        } else if (this.selectedIndex == 1) {
                            MainCanvas.instance.setScreen(new ItemBrowser(36974, this, null));
                        } else if (this.selectedIndex == 2) {
                            MainCanvas.instance.setScreen(new MenuCommand(37015, this, null));
                        }
                    } else if (this.itemId == 37020) {
                        // The screen is pushed before 62849 is sent, and the reply then moves to
                        // the parent.
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendEmptyPacket(this, 62849);
                    } else if (this.itemId == 37032) {
                        if (this.selectedIndex == 0) {
                            MainCanvas.instance.setScreen(new ItemScreen(37000, this));
                        } else {
                            MainCanvas.instance.setScreen(new MenuCommand(37033, this, null));
                        }
                    } else if (this.itemId == 37041) {
                        if (this.selectedIndex == 0) {
                            MainCanvas.instance.setScreen(new RemoteListNode(37042, -1, this));
                        } else {
                            MainCanvas.instance.setScreen(new RemoteListNode(37043, -1, this));
                        }
                    }
                } else if (this.selectedIndex == 0) {
                    if (this.guildCode == -1) {
                        // With guildCode -1, row 0 asks for the 62740 list. Otherwise it opens
                        // form 37002, which answers with 62737.
                        MainCanvas.instance.pushScreen(this);
                        ServerConnection.session.sendEmptyPacket(this, 62740);
                    } else {
                        MainCanvas.instance.setScreen(new LookupForm(37002, this, 62737, ""));
                    }
                } else if (this.selectedIndex == 1) {
                    // Row 1 clears labels before opening list 37001, so loadResources refetches
                    // them when it runs again.
                    this.labels = null;
                    MainCanvas.instance.setScreen(new RemoteListNode(37001, null, this, this));
                }
                break;
            default:
                // Any other command goes to the shared handler, which gets the tab count taken
                // from tabIcons.
                this.handleAction(command, this.tabIcons.length, false, false, false);
        }

    }

    /**
     * Counts label lines and gives 0 until they have loaded.
     */
    public final int getItemCount() {
        return this.labels == null ? 0 : this.labels.length;
    }

    /**
     * Reply 62737 from the form sends guildCode with a flag; every other id goes to the base
     * handling.
     */
    public final void onBack(int id) {
        if (id == 62737) {
            MainCanvas.instance.pushScreen(this);
            // guildCode is sent with the reply id 62737 and a true flag. The 62737 answer then
            // triggers a reload of the labels.
            ServerConnection.session.sendIntFlag(this, id, this.guildCode, true);
        } else {
            super.onBack(id);
        }

    }
}

/*
 * Tabbed screen for one record fetched from the server. The tab set is fixed when itemId is 36987;
 * otherwise it is built from the flag bits. Each tab draws the record's details, a list
 * (listEntries or items) or a counted row. loadResources sends requests 62675, 62676 and 62673 for
 * whatever is missing, onResourceLoaded parses the replies, and isComplete holds the screen until
 * every needed reply has arrived. onCommand opens a follow-up screen or sends a request for the
 * selected tab, and replies such as 62682 and 62685 then update the list or reload.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class OptionsScreen extends ItemGridScreen {
    private Integer headerStringId;
    private Integer hintStringId;
    private Integer footerStringId;
    private Vector listEntries;
    private String[] menuLabels;
    private String[] detailLines;
    private Integer subHeaderStringId;
    private Integer extraStringId;
    private ReadCursor pageCursor;
    private FormDefinition item;
    private byte flags;

    public OptionsScreen(int i, BaseScreen basescreen, byte flags) {
        super(i, basescreen);
        headerStringId = new Integer(41354);
        subHeaderStringId = new Integer(41352);
        footerStringId = new Integer(41353);
        hintStringId = new Integer(41355);
        extraStringId = new Integer(41360);
        this.flags = flags;
        // itemId 36987 gets the ten tabs in a fixed order, including 32843 and 32844, which the
        // flag-built set never contains. Otherwise, flags 5 (bits 1 and 4) give 32825, 32894,
        // 32837, 32839, 32840, 32836 and 32884: seven tabs.
        if (itemId == 36987) {
            tabIcons = (new Integer[]{
                new Integer(32825), new Integer(32894), new Integer(32838), new Integer(32884), new Integer(32839), new Integer(32840),
                new Integer(32841), new Integer(32842), new Integer(32843), new Integer(32844)
            });
        } else {
            Vector vector;
            (vector = new Vector()).addElement(new Integer(32825));
            if ((flags & 4) != 0) {
                vector.addElement(new Integer(32894));
            }
            // Bit 8 swaps 32837 for 32838. Both tabs show listEntries, but only 32838 has a select
            // action in onCommand.
            vector.addElement((flags & 8) != 0 ? new Integer(32838) : new Integer(32837));
            if ((flags & 1) != 0) {
                vector.addElement(new Integer(32839));
                vector.addElement(new Integer(32840));
            }
            if ((flags & 2) != 0) {
                vector.addElement(new Integer(32841));
                vector.addElement(new Integer(32842));
            }
            vector.addElement(new Integer(32836));
            vector.addElement(new Integer(32884));
            tabIcons = new Integer[vector.size()];
            vector.copyInto(tabIcons);
        }
        // Header images are queued only on screens at least 160 pixels tall, matching onShow,
        // which draws the detail block only at that height.
        if (MainCanvas.instance.screenHeight >= 160) {
            queueImage(headerStringId);
            queueImage(subHeaderStringId);
            queueImage(footerStringId);
            queueImage(hintStringId);
            queueImage(extraStringId);
            queueImage(arrowIconId);
        }
        queueImage(checkIconId);
    }

    public final void onShow() {
        super.onShow();
        Vector vector = null;
        // The selected tab's id picks the content: 32837 and 32838 show listEntries, 32894 shows
        // items, and any other tab leaves vector null and draws details or its own row.
        int i = tabIcons[selectedIndex].intValue();
        switch (i) {
            case 32837: 
            case 32838: {
                vector = listEntries;
                break;
            }

            case 32894: {
                vector = items;
                break;
            }
        }
        // With the fixed tab order, the label is 5 + selectedIndex. Otherwise the label follows
        // the tab id, so it does not depend on which optional tabs are present.
        if (itemId == 36987) {
            drawLabels(4, 5 + selectedIndex, null, null);
        } else {
            switch (i) {
                case 32825: {
                    drawLabels(4, 5, null, null);
                    break;
                }

                case 32894: {
                    drawLabels(4, 6, null, null);
                    break;
                }

                case 32837: {
                    drawLabels(4, 7, null, null);
                    break;
                }

                case 32838: {
                    drawLabels(4, 8, null, null);
                    break;
                }

                case 32839: {
                    drawLabels(4, 9, null, null);
                    break;
                }

                case 32840: {
                    drawLabels(4, 10, null, null);
                    break;
                }

                case 32841: {
                    drawLabels(4, 11, null, null);
                    break;
                }

                case 32842: {
                    drawLabels(4, 12, null, null);
                    break;
                }

                case 32836: {
                    drawLabels(4, 13, null, null);
                    break;
                }

                case 32884: {
                    drawLabels(4, 14, null, null);
                    break;
                }
            }
        }
        int i1 = MainCanvas.instance.contentLeft;
        int i2 = MainCanvas.instance.contentTop;
        // Tab 32841 draws only the counted row built from pageCursor and skips the rest.
        switch (i) {
            case 32841: {
                drawCountedRow(i1, i2, 3, pageCursor);
                return;
            }
        }
        if (vector == null) {
            if (MainCanvas.instance.screenHeight < 160) {
                drawLines(0, null, menuLabels, true);
                return;
            }
            // i3 is the first detailLines line to draw: 8 normally, or 10 when an icon line takes
            // extra room.
            int i3 = 8;
            MainCanvas.instance.textStyle.drawString(item.title, i1, i2, 20);
            int i4 = i2 + (MainCanvas.instance.rowSpacing + 1);
            MainCanvas.instance.textStyle.drawString(getLine(2) + String.valueOf(item.code), i1, i4, 20);
            i2 = i4 + (MainCanvas.instance.rowSpacing + 1);
            MainCanvas.instance.textStyle.drawString(item.label, i1, i2, 20);
            i2 += MainCanvas.instance.rowSpacing + 1;
            if (item.iconId != null) {
                Image image;
                i4 = ((image = getImage(item.iconId)).getHeight() >> 1) + i2;
                MainCanvas.instance.drawImage(image, MainCanvas.instance.textStyle.drawString(getLine(1), i1, i4, 6), i4, 6);
                i3 = 10;
                i2 = i4 + ((image.getHeight() >> 1) + 2);
            }
            // Two rows of two cells each, with codes 5 and 61, then 62 and 59. Each second cell
            // starts at the x returned by the first, and the rows are one header-image height plus
            // 2 apart.
            int i5 = drawItemRow(headerStringId, extraStringId, 5, item, MainCanvas.instance.contentLeft, i2);
            drawItemRow(subHeaderStringId, extraStringId, 61, item, i5, i2);
            i2 += getImage(headerStringId).getHeight() + 2;
            i5 = drawItemRow(footerStringId, extraStringId, 62, item, MainCanvas.instance.contentLeft, i2);
            drawItemRow(hintStringId, extraStringId, 59, item, i5, i2);
            getImage(headerStringId).getHeight();
            drawLines(i3, detailLines, null, false);
        } else {
            // The last argument is true only for the two listEntries tabs.
            drawTextList(item.label, null, vector, i == 32837 || i == 32838);
        }
    }

    /**
     * menuLabels and listEntries are required in every case. items is required only when tab 32894
     * can exist: itemId 36987 or flag bit 4.
     */
    public final boolean isComplete() {
        boolean needsItems = false;
        boolean flag = super.isComplete() && menuLabels != null && listEntries != null;
        if (itemId == 36987 || (flags & 4) != 0) {
            needsItems = true;
        }
        if (needsItems) {
            flag &= items != null;
        }
        return flag;
    }

    public final void loadResources() {
        super.loadResources();
        // Each request is sent only while its data is missing, so calling this again fetches only
        // what has been cleared.
        if ((itemId == 36987 || (flags & 4) != 0) && items == null) {
            ServerConnection.session.sendEmptyPacket(this, 62675);
        }
        if (listEntries == null) {
            ServerConnection.session.sendEmptyPacket(this, 62676);
        }
        if (menuLabels == null) {
            ServerConnection.session.sendEmptyPacket(this, 62673);
        }
    }

    public final void onResourceLoaded(byte track, byte loadId, int i, byte data[]) {
        super.onResourceLoaded(track, loadId, i, data);
        if (track == 0) {
            if (i == 62673) {
                ReadCursor readcursor;
                // The 62673 reply is read in sequence with one cursor: a string wrapped into
                // detailLines, then the record, then a string wrapped into menuLabels. Reordering
                // these reads would misparse the reply.
                detailLines = ByteDataReader.wrapText(ByteDataReader.readString(data, readcursor = new ReadCursor(0)), null, -1, null);
                item = ByteDataReader.readRecord(data, readcursor, true, true, false, false, true, false, true, false, false, true);
                // 65535 marks a record without an icon
                if (item.iconId.intValue() == 65535) {
                    item.iconId = null;
                }
                queueImage(item.iconId);
                // The base loading runs again after the icon id has been queued.
                item.groups = item.entries;
                super.loadResources();
                ItemData groupEntry = item.findInGroup(25);
                // The counted row starts from the code of the group entry 25, or from 0 when the
                // record has no such entry.
                pageCursor = new ReadCursor(groupEntry == null ? 0 : groupEntry.code);
                menuLabels = ByteDataReader.wrapText(ByteDataReader.readString(data, readcursor), null, -1, null);
            } else if (i == 62675) {
                items = ByteDataReader.readEntryList(data, 0, true, false, true);
            } else if (i == 62676) {
                listEntries = ByteDataReader.readTrimmedRecords(data, new ReadCursor(0), -1, true, true, false, false);
            } else if (i == 62678) {
                dismissed = false;
            } else if (i == 62685) {
                loadResources();
                dismissed = false;
            } else if (i == 62681 || i == 62686) {
                MainCanvas.instance.setScreen(parent);
                dismissed = false;
            } else if (i == 62682) {
                // The 62682 reply removes the entry that onBack sent for deletion and resets the
                // selection and scroll to the top.
                listEntries.removeElementAt(selectedSub);
                selectedSub = subScroll = 0;
                dismissed = false;
            }
        }
    }

    /**
     * Command 1 acts on the selected tab. Command 6 on tab 32841 opens a dial editor for
     * pageCursor. Everything else goes to handleAction with the tab count and whether the tab is a
     * list.
     */
    public final void onCommand(int i) {
        int entry = tabIcons[selectedIndex].intValue();
        switch (i) {
            case 1: {
                switch (entry) {
                    case 32825: {
                        MainCanvas.instance.setScreen(new InputForm(36989, this, null, null));
                        return;
                    }

                    case 32894: {
                        ItemData itemdata;
                        if ((itemdata = itemAt(items, selectedSub)) != null) {
                            MainCanvas.instance.pushScreen(this);
                            ServerConnection.session.sendIntFlag(this, 62678, itemdata.code, true);
                        }
                        return;
                    }

                    case 32838: {
                        ItemData itemdata;
                        if ((itemdata = itemAt(listEntries, selectedSub)) != null) {
                            // The form gets code 62682. When onBack later receives that code, the
                            // selected entry's code is sent, and the reply removes it from
                            // listEntries.
                            MainCanvas.instance.setScreen(new LookupForm(36994, this, 62682, itemdata.name));
                        }
                        return;
                    }

                    case 32839: {
                        MainCanvas.instance.setScreen(new RemoteListNode(36991, item.title, this));
                        // Clearing menuLabels makes isComplete false and makes loadResources
                        // request 62673 again, so the details are refreshed.
                        menuLabels = null;
                        return;
                    }

                    case 32840: {
                        MainCanvas.instance.setScreen(new InputForm(36992, this, item, this));
                        menuLabels = null;
                        return;
                    }

                    case 32841: {
                        MainCanvas.instance.pushScreen(this);
                        // The reply to 62685 calls loadResources, which fetches 62673 again
                        // because menuLabels has just been cleared.
                        ServerConnection.session.sendIntFlag(this, 62685, pageCursor.pos, true);
                        menuLabels = null;
                        return;
                    }

                    case 32842: {
                        MainCanvas.instance.setScreen(new RemoteListNode(36997, -1, this));
                        return;
                    }

                    case 32843: {
                        MainCanvas.instance.setScreen(new RemoteListNode(36996, -1, this));
                        return;
                    }

                    case 32844: {
                        MainCanvas.instance.setScreen(new LookupForm(36995, this, 62686, item.title));
                        return;
                    }

                    case 32836: {
                        MainCanvas.instance.setScreen(new LookupForm(36993, this, 62681, item.title));
                        return;
                    }

                    case 32884: {
                        MainCanvas.instance.setScreen(new MenuCommand(37034, this, null));
                        return;
                    }
                }
                return;
            }

            case 6: {
                if (entry == 32841) {
                    MainCanvas.instance.setScreen(new DigitDialScreen(this, pageCursor));
                    return;
                }
                break;
            }
        }
        // The list flag is true for tabs 32837, 32838 and 32894, the tabs whose content is a
        // selectable list.
        handleAction(i, tabIcons.length, entry == 32837 || entry == 32838 || entry == 32894, true, false);
    }

    /**
     * The row count for the selected tab is the size of its list, or 0 for non-list tabs.
     */
    public final int getItemCount() {
        switch (tabIcons[selectedIndex].intValue()) {
            case 32837: 
            case 32838: {
                return listEntries.size();
            }

            case 32894: {
                return items.size();
            }
        }
        return 0;
    }

    public final int getSubCount() {
        return 1;
    }

    /**
     * Codes 62681 and 62686 are sent as requests with this screen kept on the stack; their replies
     * then return to the parent.
     */
    public final void onBack(int i) {
        if (i == 62681 || i == 62686) {
            MainCanvas.instance.pushScreen(this);
            ServerConnection.session.sendEmptyPacket(this, i);
            return;
        }
        if (i == 62682) {
            ItemData itemdata;
            if ((itemdata = itemAt(listEntries, selectedSub)) != null) {
                MainCanvas.instance.pushScreen(this);
                ServerConnection.session.sendIntFlag(this, 62682, itemdata.code, true);
            }
            return;
        } else {
            super.onBack(i);
            return;
        }
    }
}

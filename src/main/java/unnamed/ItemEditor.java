/*
 * A single list screen class serves many screen ids, and almost every method branches on itemId to
 * pick its packet codes, header layout and amount handling. loadResources asks
 * ServerConnection.session for the entry list and for whichever of firstLabel, secondLabel,
 * itemNames and optionNames is still null. onResourceLoaded stores each reply by its resource id,
 * and a list reply rebuilds the lowerBound and upperBound cursors through resetBounds. onCommand
 * sends the selected entry's code, with cursor positions on amount screens. The reply to such a
 * send clears the loaded data and calls loadResources again. Entry details are fetched on demand
 * and kept in each ListItem's names array.
 */
package unnamed;

/**
 * List screen whose selected entry can carry one or two editable
 * amounts. Requests its data from the server and sends the chosen
 * entry back.
 */
public final class ItemEditor extends BaseScreen
{
    /**
     * Passed unchanged into request packets. Which of contextId and contextCode a packet carries
     * depends on the screen: the list requests of 36928 and 37044 send only contextCode.
     */
    private int contextId;
    private int contextCode;

    /**
     * Main amount cursor. Command 1 sends upperBound.pos on amount screens, and command 11 edits
     * it in a DigitDialScreen.
     */
    private ReadCursor upperBound;

    /**
     * Second cursor, used only by 36877 and 37044. On 36877, command 1 sends it and command 6
     * edits it. On 37044, command 1 sends only while lowerBound.pos is below upperBound.pos.
     */
    private ReadCursor lowerBound;

    /**
     * Filled from reply 62224 or 62864 with the decimal text of an int, and drawn after getLine(5)
     * at the top of the header.
     */
    private String firstLabel;

    /**
     * String read from reply 62189 or 62641. It is drawn after getLine(4) on every header screen
     * except 36999, which neither requests nor requires it.
     */
    private String secondLabel;

    /**
     * Wrapped text from reply 62191, shown under the header while the selected entry has no
     * details of its own. Action replies leave it set, so it is fetched only once per screen
     * instance.
     */
    private String[] itemNames;

    /**
     * Wrapped text from reply 62173, used only by 36907, 36908 and 36909. Its line count sets
     * their header height, so computeRowSpan and command 5 read its length on those screens.
     */
    private String[] optionNames;


    /**
     * Creates the screen for the given screen id.
     */
    public ItemEditor(int itemId, BaseScreen parent, int contextId, int contextCode)
    {
        super(itemId, 5, parent);

        // Screens in this list have an amount cursor, so the arrow icon is preloaded
        // here; the list matches the amount screens tested in resetBounds, onShow and command
        // 11.
        if (this.itemId == 36877 || this.itemId == 36999 ||
            this.itemId == 36928 || this.itemId == 36929 ||
            this.itemId == 36876 || this.itemId == 36908 ||
            this.itemId == 36909 || this.itemId == 36942 ||
            this.itemId == 37021 || this.itemId == 37030 ||
            this.itemId == 37026 || this.itemId == 37044) {
            queueImage(arrowIconId);
        }

        if (this.itemId == 36877 || this.itemId == 36876 ||
            this.itemId == 36999 || this.itemId == 36928 ||
            this.itemId == 36929 || this.itemId == 36908 ||
            this.itemId == 36909 || this.itemId == 36907 ||
            this.itemId == 36942 || this.itemId == 37021 ||
            this.itemId == 37030 || this.itemId == 37026 ||
            this.itemId == 37044) {
            // The check icon goes to the same screens as the arrow icon, plus 36907.
            queueImage(checkIconId);
        }

        // Only 36986 loads the mark icon. It is also the only screen that passes true as the last
        // drawList flag in onShow.
        if (this.itemId == 36986) {
            queueImage(markIconId);
        }

        this.contextId = contextId;
        this.contextCode = contextCode;

        // Called last so that both cursors exist before any draw or command. If no entry is found
        // at selectedIndex, both are built from 0.
        resetBounds();
    }

    /**
     * On amount screens, builds new cursors from the selected entry: lowerBound from its count,
     * and upperBound from its itemId, or from count + 1 on 37044. So an entry with count 4 on
     * 37044 gives cursors built from 4 and 5. On all other screens the cursor fields are left as
     * they are.
     */
    private void resetBounds()
    {
        if (itemId == 36877 || itemId == 36999 || itemId == 36929 ||
            itemId == 36928 || itemId == 36876 || itemId == 36909 ||
            itemId == 36908 || itemId == 36942 || itemId == 37021 ||
            itemId == 37030 || itemId == 37026 || itemId == 37044) {
            ListItem item = (ListItem) getItem(selectedIndex);

            if (item != null) {
                lowerBound = new ReadCursor(item.count);

                if (itemId == 37044) {
                    upperBound = new ReadCursor(item.count + 1);
                } else {
                    upperBound = new ReadCursor(item.itemId);
                }
            } else {
                lowerBound = new ReadCursor(0);
                upperBound = new ReadCursor(0);
            }
        }
    }

    /**
     * Returns the header height for the given screen: a number of text lines when inLines is
     * true, otherwise pixels. onShow uses both so the detail text begins below the labels drawn at
     * contentTop.
     */
    private int computeRowSpan(boolean inLines)
    {
        int span = 0;

        // Example for 36877 with rowSpacing 10: the header is 4 lines, or (10 << 1) + 10 + 12 = 42
        // pixels.
        if (itemId == 36877 || itemId == 36876 || itemId == 37021 ||
            itemId == 37030 || itemId == 37044) {
            if (inLines) {
                span = 4;
            } else {
                span = (MainCanvas.instance.rowSpacing << 1) + MainCanvas.instance.rowSpacing + 12;
            }
        } else if (itemId == 36986) {
            if (inLines) {
                span = 2;
            } else {
                span = (MainCanvas.instance.rowSpacing << 1) + 3;
            }
        } else if (itemId == 36999) {
            if (inLines) {
                span = 3;
            } else {
                span = (MainCanvas.instance.rowSpacing << 1) + MainCanvas.instance.rowSpacing +
				6;
            }
        } else if (itemId == 36928 || itemId == 36929 || itemId == 36942 ||
                   itemId == 37026) {
            if (inLines) {
                span = 2;
            } else {
                span = MainCanvas.instance.rowSpacing + 6;
            }
        } else if (itemId == 36907 || itemId == 36908 || itemId == 36909) {
            // Here the header holds optionNames. With three option lines, 36907 gives 4 lines or 4
            // * rowSpacing pixels. 36908 and 36909 add a counted row, giving 5 lines, or 40 + 6 =
            // 46 pixels at rowSpacing 10.
            if (inLines) {
                span = optionNames.length + 1;
            } else {
                span = MainCanvas.instance.rowSpacing * (optionNames.length + 1);
            }

            if (itemId == 36908 || itemId == 36909) {
                if (inLines) {
                    span += 1;
                } else {
                    span += 6;
                }
            }
        }

        // Screens that match no branch, such as 36920, return 0, so their detail text starts right
        // at contentTop.
        return span;
    }

    /**
     * Handles pointer events.
     */
    public final boolean onPointer(int x, int y)
    {
        int span = computeRowSpan(false);

        // The list's hit area runs from titleY plus the header height in pixels down to hintY.
        // This is the same range onShow gives drawScrollbar.
        if (handlePointer(x, y, MainCanvas.instance.titleY + span, MainCanvas.instance.hintY, true, true,
                          items.size(), true)) {
            return true;
        }

        ListItem item = (ListItem) getItem(selectedIndex);

        // A tap the list did not consume, on an entry whose details have not been loaded, queues
        // key 10. onCommand turns that into a detail request.
        if (item != null && item.names == null) {
            MainCanvas.instance.queueKey(10);
            return true;
        }

        return false;
    }

    /**
     * Draws the title, list and labels first. The remaining steps need a selected entry: the
     * detail text below the header, then the header fields starting again at contentTop.
     */
    public final void onShow()
    {
        ListItem selected = (ListItem) getItem(selectedIndex);

        drawTitle();

        drawList(items, true, true,
            itemId == 36877 || itemId == 36999 || itemId == 36928 ||
            itemId == 36929 || itemId == 36876 || itemId == 36908 ||
            itemId == 36909 || itemId == 36942 || itemId == 37021 ||
            itemId == 37026 || itemId == 37030 || itemId == 37044,
            itemId == 36986, false);

        drawLabels(2, 1, null, null);

        if (selected == null) {
            return;
        }

        int x0 = MainCanvas.instance.contentLeft;
        int y0 = MainCanvas.instance.contentTop;
        int lineCount = computeRowSpan(true);
        int spanHeight = computeRowSpan(false);

        // The detail text starts below the header: contentTop plus computeRowSpan(false). The loop
        // below then shows rowHeight minus the header line count lines, starting at subScroll.
        int y = y0 + spanHeight;

        if (selected.names != null) {
            for (int line = subScroll; line < subScroll +
                     MainCanvas.instance.rowHeight - lineCount; line++) {
                if (line >= 0 && line < selected.names.length) {
                    MainCanvas.instance.textStyle.drawString(selected.names[line], x0,
                        y, 20);
                    y += MainCanvas.instance.rowSpacing;
                }
            }

            drawScrollbar(selected.names.length,
                          MainCanvas.instance.rowHeight - lineCount,
                          MainCanvas.instance.titleY + spanHeight,
                          MainCanvas.instance.hintY, lineCount > 0);
        } else if (itemNames != null) {
            for (int line = subScroll; line < subScroll +
                     MainCanvas.instance.rowHeight - lineCount; line++) {
                if (line >= 0 && line < itemNames.length) {
                    MainCanvas.instance.textStyle.drawString(itemNames[line], x0,
                        y, 20);
                    y += MainCanvas.instance.rowSpacing;
                }
            }

            drawScrollbar(itemNames.length,
                          MainCanvas.instance.rowHeight - lineCount,
                          MainCanvas.instance.titleY + spanHeight,
                          MainCanvas.instance.hintY, lineCount > 0);
        }

        // The header is drawn from contentTop again, separately from the y used for the detail
        // text.
        y = MainCanvas.instance.contentTop;

        if (itemId == 36877) {
            MainCanvas.instance.textStyle.drawString(getLine(5) + firstLabel, x0, y,
                20);
            y += MainCanvas.instance.rowSpacing;
            // drawCountedRow returns the y it stopped at, and one extra pixel separates the
            // lowerBound row from the upperBound row.
            y = drawCountedRow(x0, y, 4, lowerBound) + 1;
            drawCountedRow(x0, y, 3, upperBound);
        } else if (itemId == 36876 || itemId == 36986 || itemId == 36999 ||
                   itemId == 37021 || itemId == 37030 || itemId == 37044) {
            MainCanvas.instance.textStyle.drawString(getLine(5) + firstLabel, x0, y,
                20);

            y += MainCanvas.instance.rowSpacing;

            if (itemId != 36999) {
                MainCanvas.instance.textStyle.drawString(getLine(4) + secondLabel, x0, y,
                    20);
                y += MainCanvas.instance.rowSpacing;
            }

            if (itemId == 36876 || itemId == 36999 || itemId == 37021 ||
                itemId == 37030 || itemId == 37044) {
                // The value returned by drawString is used as the x of the entry count, so the
                // count follows the getLine(6) caption on the same row, in iconStyle.
                int valueX = MainCanvas.instance.textStyle.drawString(getLine(6), x0, y,
                    20);

                MainCanvas.instance.iconStyle.drawString(String.valueOf(selected.count), valueX, y,
                    20);
                y += MainCanvas.instance.rowSpacing;

                x0 = MainCanvas.instance.contentLeft;
                drawCountedRow(x0, y, 3, upperBound);
            }
        } else if (itemId == 36928 || itemId == 36929 || itemId == 36942 ||
                   itemId == 37026) {
            // These screens have no header text, only the upperBound row.
            drawCountedRow(MainCanvas.instance.contentLeft, y, 3, upperBound);
        } else if (itemId == 36907 || itemId == 36908 || itemId == 36909) {
            // drawLines returns the y below the option text, and 36908 and 36909 draw their amount
            // row there.
            y = drawLines(0, optionNames, null, false);
            if (itemId == 36909 || itemId == 36908) {
                drawCountedRow(MainCanvas.instance.contentLeft, y, 3, upperBound);
            }
        }
    }

    public final boolean isComplete()
    {
        // Each screen group waits for items plus the texts its header uses. The first group needs
        // both labels and itemNames. 36877 and 36999 need firstLabel and itemNames. 36907 to 36909
        // need only optionNames. All other screens need itemNames alone.
        if (itemId == 36876 || itemId == 36986 || itemId == 37021 ||
            itemId == 37030 || itemId == 37044) {
            return super.isComplete() && items != null &&
                secondLabel != null && firstLabel != null &&
                itemNames != null;
        } else if (itemId == 36877 || itemId == 36999) {
            return super.isComplete() && items != null &&
                firstLabel != null && itemNames != null;
        } else if (itemId == 36909 || itemId == 36908 || itemId == 36907) {
            return super.isComplete() && items != null &&
                optionNames != null;
        } else {
            return super.isComplete() && items != null && itemNames != null;
        }
    }

    /**
     * Requests data from the server as needed.
     */
    public final void loadResources()
    {
        super.loadResources();

        // Only fields that are still null are requested, so calling this again after some fields
        // are cleared re-requests exactly those. Each request code comes back as a resourceId in
        // onResourceLoaded's list branch.
        if (items == null) {
            switch (itemId) {
            case 36876:
            case 37021:
            case 37030:
                ServerConnection.session.sendTwoInts(this, 58080, contextId,
                                            contextCode, false);
                break;

            case 36877:
            case 36999:
                ServerConnection.session.sendTwoInts(this, 62178, contextId,
                                            contextCode, false);
                break;

            case 36907:
                ServerConnection.session.sendIntFlag(this, 62161, contextId, true);
                break;

            case 36908:
                ServerConnection.session.sendIntFlag(this, 62162, contextId, true);
                break;

            case 36909:
                ServerConnection.session.sendIntFlag(this, 62163, contextId, true);
                break;

            case 36920:
                ServerConnection.session.sendTwoInts(this, 62180, contextId,
                                            contextCode, false);
                break;

            case 36928:
                // 36928 and 37044 send contextCode alone, with a false flag like the two-int list
                // requests. The other single-int list requests send contextId with true.
                ServerConnection.session.sendIntFlag(this, 62194, contextCode, false);
                break;

            case 36929:
                ServerConnection.session.sendTwoInts(this, 62196, contextId,
                                            contextCode, false);
                break;

            case 36934:
                ServerConnection.session.sendEmptyPacket(this, 62314);
                break;

            case 36935:
                // 36935 sends the session's sessionId rather than contextId, and onResourceLoaded
                // reads its reply, 62309, from offset 4.
                ServerConnection.session.sendIntFlag(this, 62309, ServerConnection.session.sessionId,
					 true);
                break;

            case 36942:
                ServerConnection.session.sendEmptyPacket(this, 62084);
                break;

            case 36986:
                ServerConnection.session.sendTwoInts(this, 62640, contextId,
                                            contextCode, false);
                break;

            case 37023:
                ServerConnection.session.sendEmptyPacket(this, 62880);
                break;

            case 37026:
                ServerConnection.session.sendIntFlag(this, 62887, contextId, true);
                break;

            case 37031:
                ServerConnection.session.sendIntFlag(this, 62912, contextId, true);
                break;

            case 37035:
                ServerConnection.session.sendEmptyPacket(this, 62978);
                break;

            case 37036:
                ServerConnection.session.sendEmptyPacket(this, 62979);
                break;

            case 37037:
                ServerConnection.session.sendEmptyPacket(this, 62982);
                break;

            case 37044:
                ServerConnection.session.sendIntFlag(this, 58082, contextCode, false);
            }
        }

        // secondLabel is requested only by the screens that draw it; 36999 is left out.
        if (secondLabel == null) {
            if (itemId == 36876 || itemId == 37021 ||
                itemId == 37030 || itemId == 37044) {
                ServerConnection.session.sendEmptyPacket(this, 62189);
            } else if (itemId == 36986) {
                ServerConnection.session.sendIntFlag(this, 62641, contextId, true);
            }
        }

        if (firstLabel == null) {
            if (itemId == 36876 || itemId == 36877 || itemId == 36986 ||
                itemId == 36999 || itemId == 37044) {
                ServerConnection.session.sendEmptyPacket(this, 62224);
            } else if (itemId == 37021 || itemId == 37030) {
                ServerConnection.session.sendEmptyPacket(this, 62864);
            }
        }

        // itemNames is requested on every screen while it is null, including 36907 to 36909, whose
        // isComplete does not wait for it.
        if (itemNames == null) {
            ServerConnection.session.sendEmptyPacket(this, 62191);
        }

        if (optionNames == null) {
            if (itemId == 36909 || itemId == 36908 || itemId == 36907) {
                ServerConnection.session.sendEmptyPacket(this, 62173);
            }
        }

    }

    /**
     * Processes a resource load response from the server.
     */
    public final void onResourceLoaded(byte resourceType, byte subtype,
                                 int resourceId, byte[] data)
    {
        super.onResourceLoaded(resourceType, subtype, resourceId,
                               data);

        // Only resource type 0 is handled here; other types are handled only by the superclass
        // call above.
        if (resourceType != 0) {
            return;
        }

        // List replies. Each code matches a list request sent by loadResources, and the reply
        // replaces items completely.
        if (resourceId == 58080 || resourceId == 62178 ||
            resourceId == 62180 || resourceId == 62194 ||
            resourceId == 62196 || resourceId == 62314 ||
            resourceId == 62309 || resourceId == 62640 ||
            resourceId == 62161 || resourceId == 62162 ||
            resourceId == 62163 || resourceId == 62084 ||
            resourceId == 62880 || resourceId == 62887 ||
            resourceId == 62912 || resourceId == 62978 ||
            resourceId == 62979 || resourceId == 62982 ||
            resourceId == 58082) {
            int index = 0;

            // Reply 62309 is parsed from byte 4, while every other list reply starts at byte 0.
            if (resourceId == 62309) {
                index = 4;
            }

            // dismissed stays true while the list is replaced, so command 1 in onCommand ignores
            // input. It is lowered again once the follow-up loads are queued.
            dismissed = true;

            // hasBounds and hasCount tell readEntries which codes carry the extra per-entry
            // fields. 62640 is the only reply given the fourth flag.
            boolean hasBounds =
                resourceId == 58080 || resourceId == 62178 ||
                resourceId == 62194 || resourceId == 62196 ||
                resourceId == 62162 || resourceId == 62163 ||
                resourceId == 62084 || resourceId == 62887 ||
                resourceId == 58082;

            boolean hasCount =
                resourceId == 58080 || resourceId == 62178 ||
                resourceId == 58082;

            items = ByteDataReader.readEntries(data, index, true,
                resourceId == 62640, true, hasBounds, true, hasCount,
                false);

            // The icons of the new entries are queued for loading.
            for (int i = 0; i < items.size(); i++) {
                queueImage(getItem(i).iconId);
            }

            // The selection is clamped to the new size before the cursors are rebuilt from the
            // selected entry.
            setSelection(selectedIndex, items.size());

            resetBounds();

            super.loadResources();

            dismissed = false;
        } else if (resourceId == 62177 || resourceId == 62179 ||
                   resourceId == 58081 || resourceId == 62181 ||
                   resourceId == 62195 || resourceId == 62197 ||
                   resourceId == 62311 || resourceId == 62312 ||
                   resourceId == 62643 || resourceId == 62166 ||
                   resourceId == 62167 || resourceId == 62513 ||
                   resourceId == 62865 || resourceId == 62914 ||
                   resourceId == 62976 || resourceId == 62977) {
            // Action replies. Each code matches a command 1 send from onCommand. The list,
            // options, labels and scroll position are reset, and loadResources requests them
            // again. itemNames is kept, so it is not fetched again, and resetBounds runs while
            // items is null.
            items = null;
            optionNames = null;
            secondLabel = null;
            firstLabel = null;
            subScroll = 0;
            resetBounds();
            loadResources();
            dismissed = false;
        } else if (resourceId == 62224 || resourceId == 62864) {
            // The label is an int read from offset 0 and kept as decimal text, so 1500 becomes
            // "1500".
            firstLabel = String.valueOf(
                ByteDataReader.readInt(data, 0));
        } else if (resourceId == 62186 || resourceId == 62187 ||
                   resourceId == 62188 || resourceId == 62198 ||
                   resourceId == 62199 || resourceId == 62310 ||
                   resourceId == 62310 || resourceId == 62642 ||
                   resourceId == 62170 || resourceId == 62169 ||
                   resourceId == 62171 || resourceId == 62310 ||
                   resourceId == 62866 || resourceId == 62881 ||
                   resourceId == 62888 || resourceId == 62913 ||
                   resourceId == 62980 || resourceId == 62983) {
            // Detail replies. The first int is an entry code, and the string from offset 4 is
            // wrapped into that entry's names. Only the first entry with that code is updated. If
            // no entry matches, nothing changes and dismissed keeps its value.
            int id = ByteDataReader.readInt(data, 0);

            for (int i = 0; i < items.size(); i++) {
                ListItem item = (ListItem) getItem(i);

                if (item.code == id) {
                    item.names =
                        ByteDataReader.wrapText(
					ByteDataReader.readString(
					    data, new ReadCursor(4)),
					null, -1, null);
                    dismissed = false;
                    return;
                }
            }
        } else if (resourceId == 62189 || resourceId == 62641) {
            // Both replies give secondLabel a string read from offset 0.
            secondLabel = ByteDataReader.readString(data, new ReadCursor(0));
        } else if (resourceId == 62191) {
            itemNames =
                ByteDataReader.wrapText(ByteDataReader.readString(
					    data, new ReadCursor(0)),
					null, -1, null);
        } else if (resourceId == 62173) {
            optionNames =
                ByteDataReader.wrapText(ByteDataReader.readString(
					    data, new ReadCursor(0)),
					null, -1, null);
        } else if (resourceId == 62882) {
            // Reply to command 1 on 37023. It opens a RemoteListNode with id 37024 for the
            // selected entry.
            MainCanvas.instance.setScreen(
                new RemoteListNode(37024,
				   (ListItem) getItem(selectedIndex),
				   this, this));
            dismissed = false;
        } else if (resourceId == 62889) {
            // Reply to command 1 on 37026, which returns to the parent screen.
            MainCanvas.instance.setScreen(parent);
            dismissed = false;
        }
    }

    public final BaseScreen getChild(int resultCode)
    {
        // All five codes are request codes sent by loadResources: list requests for 36986, 36907,
        // 37023 and 37031, and the secondLabel request for 36986. For them the parent is returned;
        // every other code returns this screen.
        if (resultCode == 62640 || resultCode == 62641 ||
            resultCode == 62161 || resultCode == 62880 ||
            resultCode == 62912) {
            return parent;
        }

        return this;
    }

    /**
     * Command 1 sends the selected entry, and commands 4 and 5 scroll the detail text. Commands 6
     * and 11 open editors for the cursors. Command 10, and command 11 on screens without amounts,
     * request entry details. All other codes go to handleAction with the list size, or 0 when
     * items is null.
     */
    public final void onCommand(int commandId)
    {
        switch (commandId) {
        case 1:
            // Input is ignored while onResourceLoaded is rebuilding the list, which it marks by
            // setting dismissed.
            if (dismissed) {
                return;
            }

            if (selectedIndex < items.size()) {
                // On 37044 the entry is sent only while lowerBound.pos is below upperBound.pos.
                // Otherwise the command goes to handleAction like an unhandled one.
                if (itemId == 37044 && lowerBound.pos >=
                    upperBound.pos) {
                    handleAction(commandId,
                        items == null ? 0 : items.size(), true,
                        true, true);
                    return;
                }

                MainCanvas.instance.pushScreen(this);

                // Each case below sends this code. The reply codes are the action replies that
                // onResourceLoaded clears and reloads on, except 62882 and 62889, which change
                // screens.
                int itemCode = getItem(selectedIndex).code;

                switch (itemId) {
                case 36877:
                    ServerConnection.session.sendFourInts(this, 62179, contextId, itemCode,
						lowerBound.pos,
						upperBound.pos, true);
                    return;

                case 36999:
                    ServerConnection.session.sendFourInts(this, 58081, contextId, itemCode,
						lowerBound.pos,
						upperBound.pos, true);
                    return;

                case 36907:
                    // 36907 opens a ProfileScreen instead of sending. Clearing items and
                    // optionNames makes the next loadResources request both again.
                    MainCanvas.instance.setScreen(new ProfileScreen(contextId,
						    (ListItem) getItem(selectedIndex),
						    this));
                    items = null;
                    optionNames = null;
                    return;

                case 36876:
		case 37044:
                    ServerConnection.session.sendThreeInts(this, 62177, contextId, itemCode,
						upperBound.pos, true);
                    return;

                case 36908:
                    ServerConnection.session.sendThreeInts(this, 62166, contextId, itemCode,
						upperBound.pos, true);
                    return;

                case 36909:
                    ServerConnection.session.sendThreeInts(this, 62167, contextId, itemCode,
						upperBound.pos, true);
                    return;

                case 36920:
                    ServerConnection.session.sendTwoInts(this, 62181, contextId,
						itemCode, true);
                    return;

                case 36928:
                    ServerConnection.session.sendThreeInts(this, 62195, contextId, itemCode,
						upperBound.pos, true);
                    return;

                case 36929:
                    ServerConnection.session.sendThreeInts(this, 62197, contextId, itemCode,
						upperBound.pos, true);
                    return;

                case 36934:
                    ServerConnection.session.sendIntFlag(this, 62311, itemCode, true);
                    return;

                case 36935:
                    ServerConnection.session.sendIntFlag(this, 62312, itemCode, true);
                    return;

                case 36942:
                    ServerConnection.session.sendTwoInts(this, 62513, itemCode,
						upperBound.pos,
						true);
                    return;

                case 36986:
                    ServerConnection.session.sendTwoInts(this, 62643, contextId, itemCode,
						true);
                    return;

                case 37021:
                case 37030:
                    ServerConnection.session.sendThreeInts(this, 62865, contextId, itemCode,
						upperBound.pos, true);
                    return;

                case 37023:
                    ServerConnection.session.sendIntFlag(this, 62882, itemCode, true);
                    return;

                case 37026:
                    ServerConnection.session.sendTwoInts(this, 62889, itemCode,
						upperBound.pos,
						true);
                    return;

                case 37031:
                    ServerConnection.session.sendIntFlag(this, 62914, itemCode, true);
                    return;

                case 37035:
                    ServerConnection.session.sendIntFlag(this, 62976, itemCode, true);
                    return;

                case 37036:
                    ServerConnection.session.sendIntFlag(this, 62977, itemCode, true);
                }
            }

            return;

        case 4:
            // Scrolling up stops at 0.
            if (subScroll > 0) {
                subScroll--;
            }

            return;

        case 5: {
            ListItem item = (ListItem) getItem(selectedIndex);
            boolean canScroll;

            if (itemId == 36986 || itemId == 36928 ||
                itemId == 36929 || itemId == 36942 ||
                itemId == 37026) {
                canScroll = item != null && item.names != null &&
                    subScroll < item.names.length -
                    MainCanvas.instance.rowHeight + 2;
            } else if (itemId == 36999) {
                canScroll = item != null && item.names != null &&
                    subScroll < item.names.length -
                    MainCanvas.instance.rowHeight + 3;
            } else if (itemId == 36877 || itemId == 36876 ||
                       itemId == 37021 || itemId == 37030 ||
                       itemId == 37044) {
                canScroll = item != null && item.names != null &&
                    subScroll < item.names.length -
                    MainCanvas.instance.rowHeight + 4;
            } else if (itemId == 36907 || itemId == 36908 ||
                       itemId == 36909) {
                // Adding optionNames.length plus 1 for 36907, or plus 2 for 36908 and 36909,
                // matches computeRowSpan(true) for those screens.
                canScroll = item != null && item.names != null &&
                    subScroll < item.names.length -
                    MainCanvas.instance.rowHeight + optionNames.length +
                    (itemId == 36907 ? 1 : 2);
            } else {
                // Screens with no header scroll until the last line reaches the bottom row.
                // Scrolling is blocked until the selected entry's names arrive.
                canScroll = item != null && item.names != null &&
                    subScroll < item.names.length -
                    MainCanvas.instance.rowHeight;
            }

            if (!canScroll) {
                return;
            }

            subScroll++;

            return;
        }

        case 6:
            // Command 6 acts only on 37026, which opens GameMenuScreen 37028, and on 36877, which
            // edits lowerBound in a DigitDialScreen.
            if (itemId == 37026) {
                MainCanvas.instance.setScreen(new GameMenuScreen(37028,
						 this, null));
            } else if (itemId == 36877) {
                MainCanvas.instance.setScreen(new DigitDialScreen(this,
						  lowerBound));
            }

            return;

        case 10:
            break;

        case 11:
            // Amount screens edit upperBound, and any other screen breaks out to the detail
            // request below.
            if (itemId != 36877 && itemId != 36999 &&
                itemId != 36928 && itemId != 36929 &&
                itemId != 36876 && itemId != 36908 &&
                itemId != 36909 && itemId != 36942 &&
                itemId != 37021 && itemId != 37030 &&
                itemId != 37026 && itemId != 37044) {
                break;
            }

            MainCanvas.instance.setScreen(new DigitDialScreen(this, upperBound));

            return;

        default:
            handleAction(commandId, items == null ? 0 : items.size(), true, true, true);
            return;
        }

        // Command 10, and command 11 on screens without amounts, request the entry details.
        ListItem item = (ListItem) getItem(selectedIndex);

        // Details are requested only while names is null, so once the reply fills it, further
        // detail commands on that entry do nothing.
        if (item != null && item.names == null) {
            MainCanvas.instance.pushScreen(this);

            // Screens not listed below use 62186. Every code chosen here is one of the detail
            // replies handled in onResourceLoaded.
            int requestCode = 62186;

            switch (itemId) {
            case 36877:
            case 36999:
                requestCode = 62187;
                break;

            case 36907:
                requestCode = 62169;
                break;

            case 36908:
                requestCode = 62170;
                break;

            case 36909:
                // This screen also sends contextId, so it sends its own request and returns.
                ServerConnection.session.sendTwoInts(this, 62171, item.code,
					contextId, true);
                return;

            case 36920:
                requestCode = 62188;
                break;

            case 36928:
                requestCode = 62198;
                break;

            case 36929:
                requestCode = 62199;
                break;

            case 36934:
                requestCode = 62310;
                break;

            case 36935:
                requestCode = 62310;
                break;

            case 36942:
                requestCode = 62310;
                break;

            case 36986:
                requestCode = 62642;
                break;

            case 37021:
            case 37030:
                requestCode = 62866;
                break;

            case 37023:
                requestCode = 62881;
                break;

            case 37026:
                requestCode = 62888;
                break;

            case 37031:
                requestCode = 62913;
                break;

            case 37035:
            case 37036:
                requestCode = 62980;
                break;

            case 37037:
                requestCode = 62983;
            }

            ServerConnection.session.sendIntFlag(this, requestCode, item.code,
				 true);
        }
    }

    public final boolean isEnabled()
    {
        // Only screens 36934 and 36935 report true; every other id returns false.
        if (itemId != 36934 && itemId != 36935) {
            return false;
        }

        return true;
    }

    /**
     * Codes 2 and 3 rebuild the cursors; other codes do nothing.
     */
    public final void onScroll(int command)
    {
        switch (command) {
        case 3:
        case 2:
            // resetBounds reads the entry at selectedIndex when it is called, so the cursors take
            // their values from whichever entry is selected at that moment.
            resetBounds();
        }
    }

    public final void reopen(int resultCode)
    {
        // Each code is a list request code from loadResources. For these codes the screen switches
        // to its parent, and any other code leaves it in place.
        if (resultCode == 58080 || resultCode == 62178 ||
            resultCode == 62180 || resultCode == 62309 ||
            resultCode == 62194 || resultCode == 62196 ||
            resultCode == 62194 || resultCode == 62196 ||
            resultCode == 62314 || resultCode == 62640 ||
            resultCode == 58082) {
            MainCanvas.instance.setScreen(parent);
        }
    }
}

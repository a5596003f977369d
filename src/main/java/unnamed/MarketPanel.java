/*
 * Lets the user pick a target from a server list and shows three views of it: that target's
 * entries in a grid of slots keyed by ListItem.TYPE_CODES, a bottom row of shared entries, and a
 * scrollable description. items holds the targets, and perItemLists holds one lazily fetched entry
 * list per target at the same index; groupedEntries feeds the bottom row. selected comes from the
 * bottom row when selectedIndex is 1 or more, and from the slot at selectedSub otherwise. Confirm
 * sends a change for the current target, and the reply drops that target's list, groupedEntries
 * and title so they are fetched again.
 */
package unnamed;

import java.util.Vector;

import static unnamed.ServerConnection.session;

// -----------------------------------------------------------------------
// 항목 선택 패널 — 상단 대상 선택, 슬롯 그리드, 하단 항목 목록, 설명 표시
// -----------------------------------------------------------------------
public final class MarketPanel extends BaseScreen {

    /**
     * Image key drawn over slot 0 or 1 when that slot is the selected one.
     */
    private Integer cursorTag;

    // 현재 선택된 항목
    private ListItem selected;

    // 설명 표시 행 수
    private int visibleRows;
    /**
     * Text from the 0xF2ED reply, drawn beside slot 1.
     */
    private String title;
    /**
     * Wrapped text from the 0xF2EF reply, shown only when the selected entry has no names of its
     * own and more than five rows fit.
     */
    private String[] descLines;
    /**
     * Entries of the bottom row: row position i holds element i - 1, so position 0 stands for no
     * row entry.
     */
    private Vector groupedEntries;
    /**
     * Index into both items and perItemLists of the target being shown.
     */
    private int currentItemIndex;
    /**
     * Kept the same size as items; a null element means that target's list is not loaded yet.
     */
    private Vector perItemLists;
    /**
     * A value of -1 loads the targets with 0xF003; any other value is sent with 0xF301.
     */
    private int requestId;
    /**
     * Code of the target to show first; -1 skips the search, so index 0 is shown.
     */
    private int preselectId;

    // 슬롯 그리드 좌표 (ListItem.TYPE_CODES 항목별)
    private int[] slotX;
    private int[] slotY;

    public MarketPanel(BaseScreen parent, int requestId, int preselectId) {
        super(0x9026, 6, parent);
        // One coordinate pair per TYPE_CODES entry, set below relative to centerX and viewTop.
        // With centerX 120 and viewTop 0, the slots land at (96,30), (142,30), (119,45), (146,57)
        // and (91,57).
        slotX = new int[ListItem.TYPE_CODES.length];
        slotY = new int[ListItem.TYPE_CODES.length];
        cursorTag = new Integer(0xA112);

        queueImage(cursorTag);
        this.requestId = requestId;
        this.preselectId = preselectId;

        // 슬롯 위치 계산
        slotX[0] = MainCanvas.instance.centerX - 24;
        slotY[0] = MainCanvas.instance.viewTop + 30;
        slotX[1] = MainCanvas.instance.centerX + 22;
        slotY[1] = slotY[0];
        slotX[2] = MainCanvas.instance.centerX - 1;
        slotY[2] = MainCanvas.instance.viewTop + 45;
        slotX[3] = MainCanvas.instance.centerX + 26;
        slotY[3] = MainCanvas.instance.viewTop + 57;
        slotX[4] = MainCanvas.instance.centerX - 29;
        slotY[4] = slotY[3];

        // Rows of description that fit below the grid. For example, a viewHeight of 208 and a
        // rowSpacing of 16 give (208 - 128) / 16 = 5; with five rows or fewer, command 10 opens
        // MenuCommand instead of fetching a description.
        visibleRows = (MainCanvas.instance.viewHeight - 128) / MainCanvas.instance.rowSpacing;
    }

    // -----------------------------------------------------------------------
    // 대상별 항목 목록이 아직 없으면 요청
    // -----------------------------------------------------------------------
    private void requestDetails(int listIdx) {
        // Moving to another target clears the bottom-row cursor, so the selection comes from the
        // slot grid.
        selectedIndex = 0;
        scrollTop = 0;
        // The selection follows the new target; until its list arrives it is null, and isComplete
        // fills it.
        updateSelection(true);

        // Requests only when the index is in range and that target's list is still missing; a
        // loaded list is reused.
        if (items.size() > listIdx && perItemLists.elementAt(listIdx) == null) {
            MainCanvas.instance.pushScreen(this);
            session.sendIntFlag(this, 0xF281, getItem(listIdx).code, true);
        }
    }

    // -----------------------------------------------------------------------
    // 목록의 statusCode 이미지 큐잉 후 즉시 다운로드
    // -----------------------------------------------------------------------
    private void requestItems(Vector itemList) {
        // Queues every entry icon, then runs the base loader once so those images are fetched.
        for (int i = 0; i < itemList.size(); i++) {
            ListItem entry = (ListItem) itemList.elementAt(i);
            queueImage(entry.iconId);
        }

        super.loadResources();
    }

    // -----------------------------------------------------------------------
    // 선택 상태 동기화 — 하단 목록 커서 또는 슬롯 기준
    // -----------------------------------------------------------------------
    private void updateSelection(boolean fallback) {
        selected = null;

        // selectedIndex values from 1 to size map to element selectedIndex - 1, so 3 picks element
        // 2. A value of 0, or one past the end, picks nothing from the row.
        if (selectedIndex > 0 && selectedIndex <= groupedEntries.size())
            selected = (ListItem) itemAt(groupedEntries, selectedIndex - 1);

        // With fallback set, an empty row choice is filled from the slot at selectedSub.
        if (fallback && selected == null)
            selected = findEntryByType(selectedSub);
    }

    // -----------------------------------------------------------------------
    // 현재 대상의 항목 중 슬롯 종류가 일치하는 항목 탐색
    // -----------------------------------------------------------------------
    private ListItem findEntryByType(int typeIndex) {
        Vector list;
        // Returns null while the lists are not loaded or the current index is out of range.
        if (perItemLists == null || currentItemIndex < 0 || currentItemIndex >= this.items.size())
            return null;

        list = (Vector) perItemLists.elementAt(currentItemIndex);
        if (list == null)
            return null;

        // Returns the first entry whose kind equals the slot's type code, so when kinds repeat
        // only the earliest one shows.
        for (int i = 0; i < list.size(); i++) {
            ListItem data = (ListItem) list.elementAt(i);
            if (data.kind == ListItem.TYPE_CODES[typeIndex])
                return data;
        }

        return null;
    }

    // -----------------------------------------------------------------------
    // 터치 처리 — 슬롯 탭, 페이지 버튼, 설명 스크롤(키 7/9), 리스트 항목 탭
    // -----------------------------------------------------------------------
    public final boolean onPointer(int x, int y) {
        for (int i = 0; i < ListItem.TYPE_CODES.length; i++) {
            // Each slot is hit inside a square reaching halfStep from its centre on each side;
            // with halfStep 10, a slot at (96,30) covers x 86..106 and y 20..40.
            if (inRect(x, y, slotX[i] - MainCanvas.instance.halfStep, slotY[i] - MainCanvas.instance.halfStep,
                    slotX[i] + MainCanvas.instance.halfStep, slotY[i] + MainCanvas.instance.halfStep)) {

                selectedSub = i;
                ListItem entry = findEntryByType(selectedSub);

                // An empty slot falls back to the bottom-row choice only, without a second slot
                // fallback.
                if (entry != null)
                    selected = entry;
                else
                    updateSelection(false);

                return true;
            }
        }

        // The page count is size + 1 because position 0 is the empty row choice.
        if (handleScrollClick(x, y, groupedEntries.size() + 1, MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - 24, MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - 47)) {
            updateSelection(true);
            return true;
        }

        // Taps in the description band become keys: 10 when there is no text to scroll, 7 on the
        // upper arrow at panelRight, and 9 on the lower arrow under the last visible row.
        if (MainCanvas.instance.viewTop + 75 <= y && y <= MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - 47) {
            if (selected == null || selected.names == null) {
                MainCanvas.instance.queueKey(10);
                return true;
            }
            if (inRect(x, y, MainCanvas.instance.panelRight - MainCanvas.instance.imageHalfWidth, MainCanvas.instance.viewTop + 75,
                    MainCanvas.instance.panelRight + MainCanvas.instance.imageHalfWidth, MainCanvas.instance.viewTop + 75 + MainCanvas.instance.imageHeight)) {
                MainCanvas.instance.queueKey(7);
                return true;
            }
            if (inRect(x, y, MainCanvas.instance.panelRight - MainCanvas.instance.imageHalfWidth, MainCanvas.instance.viewTop + 75 + visibleRows * MainCanvas.instance.rowSpacing,
                    MainCanvas.instance.panelRight + MainCanvas.instance.imageHalfWidth, MainCanvas.instance.viewTop + 75 + visibleRows * MainCanvas.instance.rowSpacing + MainCanvas.instance.imageHeight)) {
                MainCanvas.instance.queueKey(9);
                return true;
            }
        }

        // A tap the generic handler declines queues key 6, which moves to the next target, so
        // every tap is reported as handled.
        if (handlePointer(x, y, -1, -1, true, true, -1, false)) {
            return true;
        } else {
            MainCanvas.instance.queueKey(6);
            return true;
        }
    }

    // -----------------------------------------------------------------------
    // 화면 렌더링 — 대상 이름, 하단 항목 목록, 슬롯 그리드, 설명
    // -----------------------------------------------------------------------
    public final void onShow() {
        ItemData data = getItem(currentItemIndex);
        if (data != null) {
            // The target name is drawn centred, half a page below viewTop.
            MainCanvas.instance.leftMenuStyle.drawString(data.name, MainCanvas.instance.centerX, MainCanvas.instance.viewTop + (MainCanvas.instance.pageSize >> 1), 17);
        }

        drawLabels(2, 1, null, null);
        drawPageArrows(groupedEntries == null ? 0 : groupedEntries.size() + 1, MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - 24, false);

        int x = MainCanvas.instance.firstItemX;
        int y = MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - 35;

        // Draws visibleColumns cells starting at scrollTop; cell i shows groupedEntries element i
        // - 1, the same mapping updateSelection uses.
        for (int i = scrollTop; i < scrollTop + MainCanvas.instance.visibleColumns; i++) {
            MainCanvas.instance.drawImage(MainCanvas.instance.blankIcon, x, y, 3);
            ListItem entry = (ListItem) itemAt(groupedEntries, i - 1);

            if (entry != null) {
                MainCanvas.instance.drawImage(getImage(entry.iconId), x, y, 3);

                // The text overlay is drawn only when itemId exceeds 1.
                if (entry.itemId > 1)
                    MainCanvas.instance.iconStyle.drawString(entry.text, x, y, 3);
            }

            if (i == selectedIndex)
                drawMark(x, y);

            x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
        }

        // Slots 0 and 1 mark the selection with cursorTag, the others with drawMark.
        for (int i = 0; i < ListItem.TYPE_CODES.length; i++) {
            ItemData data2 = findEntryByType(i);

            if (data2 != null)
                MainCanvas.instance.drawImage(getImage(data2.iconId), slotX[i], slotY[i], 3);

            if (i != selectedSub)
                continue;

            if (i == 0 || i == 1)
                MainCanvas.instance.drawImage(getImage(cursorTag), slotX[i], slotY[i], 3);
            else
                drawMark(slotX[i], slotY[i]);
        }

        x = MainCanvas.instance.contentLeft;
        y = MainCanvas.instance.viewTop + 75;

        // Entry names scroll by subScroll, visibleRows lines at a time. Indexes outside names
        // still advance y, so the scrollbar spans the full window.
        if (selected != null && selected.names != null) {
            for (int i = subScroll; i < subScroll + visibleRows; i++) {
                if (i >= 0 && i < selected.names.length)
                    MainCanvas.instance.textStyle.drawString(selected.names[i], x, y, 20);

                y += MainCanvas.instance.rowSpacing;
            }

            drawScrollbar(selected.names.length, visibleRows, MainCanvas.instance.viewTop + 75, y, false);
        } else if (selected != null && visibleRows > 5 && descLines != null) {
            // descLines is drawn whole, without scrolling.
            for (int i = 0; i < descLines.length; i++) {
                MainCanvas.instance.textStyle.drawString(descLines[i], x, y, 20);
                y += MainCanvas.instance.rowSpacing;
            }
        }

        MainCanvas.instance.textStyle.drawString(title, slotX[1] + 12, slotY[1] + 6, 20);
        drawPointer(0, 0);
    }

    public final boolean isComplete() {
        boolean ok = true;
        // Everything loadResources fetches must be present first.
        if (!(ok = super.isComplete() && groupedEntries != null
                && items != null && perItemLists != null && title != null && descLines != null))
            return ok;

        // An index past the end, as with an empty target list, counts as complete without any
        // per-target list.
        if (currentItemIndex >= this.items.size())
            return ok;

        if (!(ok = perItemLists.elementAt(currentItemIndex) != null))
            return ok;

        // Fills selected once the current list is present, so a slot entry becomes the selection
        // as soon as loading finishes.
        if (selected == null)
            updateSelection(true);

        return ok;
    }

    // -----------------------------------------------------------------------
    // 리소스 로드 — 대상 목록/항목 목록/타이틀/설명 요청
    // -----------------------------------------------------------------------
    public final void loadResources() {
        super.loadResources();

        // Each request goes out only while its field is null, so the change handler can clear
        // fields and call this again.
        if (items == null) {
            if (requestId == -1)
                session.sendEmptyPacket(this, 0xF003);
            else
                session.sendIntFlag(this, 0xF301, requestId, true);
        }

        if (groupedEntries == null)
            session.sendEmptyPacket(this, 0xF284);

        if (title == null)
            session.sendEmptyPacket(this, 0xF2ED);

        if (descLines == null)
            session.sendEmptyPacket(this, 0xF2EF);
    }

    public final void onResourceLoaded(byte track, byte loadId, int subId, byte[] data) {
        super.onResourceLoaded(track, loadId, subId, data);

        // ---------------------------------------------------------------
        // track=0: 서버 응답 처리
        // ---------------------------------------------------------------
        if (track != 0) return;

        // --- 대상 목록 응답 (0xF003/0xF301) ---
        if (subId == 0xF003 || subId == 0xF301) {
            // subId is reused as the parse offset: 4 for 0xF003 and 0 for 0xF301.
            subId = (subId == 0xF003) ? 4 : 0;

            items = ByteDataReader.readEntryList(data, subId, true, true, false);

            // Finds the preselected target by code; when no code matches, currentItemIndex keeps
            // its value.
            if (preselectId != -1) {
                for (int i = 0; i < items.size(); i++) {
                    ItemData data2 = getItem(i);

                    if (preselectId != data2.code)
                        continue;

                    currentItemIndex = i;
                    break;
                }
            }

            // Filling with nulls keeps perItemLists parallel to items before any per-target list
            // arrives.
            perItemLists = new Vector();
            perItemLists.setSize(items.size());
            requestDetails(currentItemIndex);
        }

            // --- 항목 목록 응답 (0xF284) ---
        else if (subId == 0xF284) {
            // A new bottom row makes the old cursor meaningless, so the cursor is reset before the
            // icons are queued.
            Vector entries = ByteDataReader.readEntries(data, 0, true, false, true, true, true, false, false);

            selectedIndex = 0;
            scrollTop = 0;

            requestItems(entries);
            groupedEntries = entries;
        }

            // --- 대상별 항목 목록 응답 (0xF281) ---
        else if (subId == 0xF281) {
            // The target code comes first and the entries start at offset 4. A code that matches
            // no target stores nothing, but dismissed is still cleared.
            int id = ByteDataReader.readInt(data, 0);
            Vector entries = ByteDataReader.readEntries(data, 4, true, true, false, false, true, false, false);

            for (int i = 0; i < items.size(); i++) {
                ItemData data2 = getItem(i);

                if (id != data2.code)
                    continue;

                perItemLists.setElementAt(entries, i);
                requestItems(entries);
                break;
            }

            dismissed = false;
        }

            // --- 항목 변경 응답 (0xF283/0xF282) ---
        else if (subId == 0xF283 || subId == 0xF282) {
            // Reply to either confirm request: that target's list is dropped and requested again,
            // then groupedEntries and title are cleared so loadResources fetches them too.
            int id = ByteDataReader.readInt(data, 0);

            for (int i = 0; i < items.size(); i++) {
                ItemData data2 = getItem(i);
                if (data2.code != id)
                    continue;

                perItemLists.setElementAt(null, i);

                requestDetails(i);
                break;
            }

            groupedEntries = null;
            title = null;

            loadResources();
            dismissed = false;
        }

            // --- 선택 항목 설명 응답 (0xF366) ---
        else if (subId == 0xF366) {
            // The description is stored on the selected entry itself, so command 10 does not
            // request it again for that entry; a reply that arrives with nothing selected is
            // dropped.
            if (selected != null)
                selected.names = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(4)), null, -1, null);

            dismissed = false;
        }

            // --- 타이틀 응답 (0xF2ED) ---
        else if (subId == 0xF2ED) {
            title = ByteDataReader.readString(data, new ReadCursor(0));
        }

            // --- 설명 응답 (0xF2EF) ---
        else if (subId == 0xF2EF)
            descLines = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(0)), null, -1, null);
    }

    // -----------------------------------------------------------------------
    // 커맨드 처리
    // -----------------------------------------------------------------------
    public final void onCommand(int cmd) {
        switch (cmd) {
            // ---------------------------------------------------------------
            // CMD_CONFIRM(1) — 슬롯 항목 해제 또는 목록 항목 적용
            // ---------------------------------------------------------------
            case 1:
                ItemData data = getItem(currentItemIndex);
                if (data == null)
                    return;

                // With no row entry chosen, confirm sends 0xF283 with the target code and the
                // selected slot's entry code. Otherwise, 0xF282 carries the target code, the row
                // entry code and the type code of the selected slot.
                if (selectedIndex <= 0) {
                    ItemData data2 = findEntryByType(selectedSub);

                    if (data != null && data2 != null) {
                        MainCanvas.instance.pushScreen(this);
                        session.sendTwoInts(this, 0xF283, data.code, data2.code, true);
                    }
                } else {
                    MainCanvas.instance.pushScreen(this);
                    ItemData data3 = itemAt(groupedEntries, selectedIndex - 1);

                    if (data3 != null) {
                        session.sendIntShortByte(this, 0xF282,
                                data.code, data3.code,
                                ListItem.TYPE_CODES[selectedSub],
                                true);
                    }
                }

                return;

            // ---------------------------------------------------------------
            // CMD_UP(2) / CMD_DOWN(3) — 하단 목록 이동
            // ---------------------------------------------------------------
            case 2:
                subScroll = 0;
                // Up moves the row cursor left and scrolls once the cursor passes scrollTop; from
                // position 0 it wraps to the last position, groupedEntries.size().
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < scrollTop)
                        scrollTop--;
                } else {
                    setSelection(groupedEntries.size(), -1);
                }

                updateSelection(true);
                return;
            case 3:
                subScroll = 0;
                // Down moves right up to the last position, groupedEntries.size(), then wraps to
                // 0.
                if (selectedIndex < groupedEntries.size()) {
                    selectedIndex++;
                    if (selectedIndex >= MainCanvas.instance.visibleColumns + scrollTop)
                        scrollTop++;
                } else
                    setSelection(0, -1);

                updateSelection(true);
                return;

            // ---------------------------------------------------------------
            // 4 / 5 — 슬롯 순환
            // ---------------------------------------------------------------
            case 4:
                // Cycles the slots backwards with wrap: with five type codes, 0 goes to 4 and 3
                // goes to 2.
                selectedSub = (selectedSub > 0 ? selectedSub : ListItem.TYPE_CODES.length) - 1;
                ListItem data4 = findEntryByType(selectedSub);
                if (data4 != null) {
                    selected = data4;
                    return;
                }

                updateSelection(false);
                return;
            case 5:
                // Cycles forwards; the last slot wraps to 0.
                selectedSub = (selectedSub < ListItem.TYPE_CODES.length - 1) ? selectedSub + 1 : 0;
                ListItem data5 = findEntryByType(selectedSub);
                if (data5 != null) {
                    selected = data5;
                    return;
                }

                updateSelection(false);
                return;

            // ---------------------------------------------------------------
            // 6 — 다음 대상으로 순환
            // ---------------------------------------------------------------
            case 6:
                // Moves to the next target, wrapping from the last to 0; the new target's list is
                // fetched if it is missing.
                if (currentItemIndex == items.size() - 1)
                    currentItemIndex = 0;
                else if (currentItemIndex < items.size() - 1)
                    currentItemIndex = currentItemIndex + 1;

                requestDetails(currentItemIndex);
                return;

            // ---------------------------------------------------------------
            // 7 / 9 — 설명 스크롤
            // ---------------------------------------------------------------
            case 7:
                if (subScroll > 0)
                    subScroll--;

                return;
            case 9:
                if (selected == null || selected.names == null)
                    return;

                // The window stops at the last full page: 12 names with 5 rows allow subScroll up
                // to 7.
                if (subScroll < selected.names.length - visibleRows)
                    subScroll++;

                return;

            // ---------------------------------------------------------------
            // 10 — 설명 요청 또는 상세 화면 열기
            // ---------------------------------------------------------------
            case 10:
                // With more than five rows, the description is fetched into selected.names;
                // otherwise the entry opens in MenuCommand.
                if (visibleRows > 5) {
                    if (selected != null && selected.names == null) {
                        MainCanvas.instance.pushScreen(this);
                        session.sendIntFlag(this, 0xF366, selected.code, true);
                    }
                } else if (selected != null)
                    MainCanvas.instance.setScreen(new MenuCommand(0x9066, this, selected));
                return;

            // ---------------------------------------------------------------
            // 12 — 화면 전환
            // ---------------------------------------------------------------
            case 12:
                // Command 12 is also the value getExitCommand returns.
                MainCanvas.openScreen(this, true);
                return;
        }

        // Other commands go to the generic handler with a count of 0.
        handleAction(cmd, 0, false, false, false);
    }

    public final boolean isEnabled() {
        return true;
    }

    public final int getExitCommand() {
        return 12;
    }
}

/*
 * Shows a server-backed list whose request codes, layout, completion test and confirm action all
 * depend on the itemId mode it is built with. loadResources requests only the parts that are still
 * null, and onResourceLoaded fills them as replies arrive. Replies come either as a list whose
 * entries each trigger a detail request, matched back by code, or as an ID list whose IDs each
 * trigger a record request, counted in idCount. isComplete compares those counts with items.
 * Confirm sends a change request, and its reply clears the affected state and calls loadResources
 * again, so only the cleared parts are fetched anew.
 */
package unnamed;

import java.util.Vector;

import static unnamed.ServerConnection.session;

// -----------------------------------------------------------------------
// 항목 목록 패널 — itemId(모드)별로 요청 패킷과 표시 방식이 다름
// -----------------------------------------------------------------------
public final class InventoryPanel extends BaseScreen {

    /**
     * Image keys queued only in 0x900F mode; onShow passes them to drawBar for that mode's bar.
     */
    private Integer itemTag = new Integer(0xA128);
    private Integer listTag = new Integer(0xA129);

    // requestId (이전 화면에서 넘어온 식별자)
    private int requestId;

    // 서버에서 받은 항목 목록 (상세 응답 전)
    private Vector pendingEntries;

    // 항목 수
    private int idCount;

    // 기본 값 (서버에서 읽은 값)
    private String baseLabel;

    // 0x900F 모드 전용 — 슬라이더 오프셋 정보
    private ReadCursor sliderCtx;

    // 0x9029 / 0x9076 모드 전용 — 선택 항목 목록
    private Vector allocEntries;

    /**
     * Queues the icons each mode draws and stores requestId, which several later requests carry
     * along.
     */
    public InventoryPanel(int itemId, BaseScreen parent, int requestId) {
        super(itemId, 5, parent);

        if (this.itemId == 0x9053 || this.itemId == 0x904D || this.itemId == 0x9011 || this.itemId == 0x9075 || itemId == 0x9077) {
            queueImage(checkIconId);
        }

        this.requestId = requestId;

        // Only the modes that fill items from pendingEntries detail replies get an empty Vector
        // here. The ID-list modes 0x9011, 0x901E and 0x9075 keep items null, and that null is what
        // makes loadResources send their ID-list request; the ID reply then creates items.
        if (itemId == 0x9043 || itemId == 0x9044 || itemId == 0x904D || itemId == 0x9053 || itemId == 0x9077) {
            items = new Vector();
        } else if (this.itemId == 0x900F) {
            queueImage(checkIconId);
            queueImage(arrowIconId);
            queueImage(itemTag);
            queueImage(listTag);
            items = new Vector();
        } else if (this.itemId == 0x9029 || this.itemId == 0x9076) {
            queueImage(cursorIconId);
            queueImage(focusIconId);
            items = new Vector();
        }
    }

    /**
     * Rebuilds sliderCtx as a fresh cursor on each call, holding the distance from the selected
     * item's key 0x1A value up to its key 0x05 value. For example, 0x05 = 10 and 0x1A = 3 give pos
     * 7. When the item or either key is missing, the fresh cursor is kept as it was built.
     */
    private void updateOffset() {
        // 0x900F 모드 — 선택된 아이템의 key 0x1A / key 0x05 값 차이로 오프셋 계산
        if (itemId == 0x900F) {
            sliderCtx = new ReadCursor(0);
            FormDefinition item = (FormDefinition) getItem(selectedIndex);

            if (item != null) {
                ItemData entry = item.findByKey(0x1A);
                ItemData max = item.findByKey(0x05);

                if (entry != null && max != null)
                    sliderCtx.pos = max.code - entry.code;
            }
        }
    }

    public final boolean onPointer(int x, int y) {
        return handlePointer(x, y, MainCanvas.instance.titleY, MainCanvas.instance.hintY, true, true, items.size(), true);
    }

    public final void onShow() {
        drawTitle();
        drawList(items, true, false, false, false, false);

        // Each mode gets its own pair of soft-key labels: 0x900F uses 1 and 0, 0x9029 uses 6 and
        // 5, and every other mode uses 2 and 1.
        if (itemId == 0x900F)
            drawLabels(1, 0, null, null);
        else if (itemId == 0x9029)
            drawLabels(6, 5, null, null);
        else
            drawLabels(2, 1, null, null);

        FormDefinition item = (FormDefinition) getItem(selectedIndex);
        if (item == null) return;

        if (itemId == 0x9053 || itemId == 0x904D || itemId == 0x9077) {
            drawMixedList(0, item.name, item.entries, item.altEntries);
        } else if (itemId == 0x9011 || itemId == 0x9075) {
            // These modes prefix the detail with getLine(3) followed by the count from the 0xF310
            // or 0xF5F0 reply.
            drawMixedList(0, getLine(3) + baseLabel, item.entries, item.altEntries);
        } else if (itemId == 0x900F) {
            int x = MainCanvas.instance.contentLeft;
            int y = MainCanvas.instance.contentTop;

            MainCanvas.instance.textStyle.drawString(item.name, x, y, 20);
            y += MainCanvas.instance.rowSpacing + 3;

            // The returned value becomes the left edge of the bar drawn on the same row, so the
            // bar starts after this label.
            int right = MainCanvas.instance.textStyle.drawString(getLine(5), x, y, 20);
            y += 3;

            drawBar(item, 0x1A, 5, -1, right, y, listTag, itemTag, true);
            // drawCountedRow returns the next y, which places the baseLabel line below the row
            // that shows sliderCtx.
            y = drawCountedRow(x, y + MainCanvas.instance.rowSpacing, 4, sliderCtx);

            MainCanvas.instance.textStyle.drawString(getLine(3) + baseLabel, x, y, 20);
        } else if (itemId == 0x9029 || itemId == 0x9076) {
            ItemData nameEntry = item.findByKey(0x25);
            // The key 0x25 value, which the 0xF2B2 reply writes, is the count passed to
            // drawChoiceList; it is 0 when the key is absent.
            int cnt = (nameEntry == null) ? 0 : nameEntry.code;

            drawChoiceList(null, allocEntries, cnt);
        } else {
            drawMixedList(0, null, item.entries, item.altEntries);
        }
    }

    /**
     * The list counts as complete only once every expected detail response has arrived. For the
     * ID-list modes that count is idCount. For the other modes it is the size of pendingEntries,
     * with mode-specific extras on top.
     */
    public final boolean isComplete() {
        // Unlike 0x9011 and 0x9075, this ID-list mode never loads baseLabel, so only the counts
        // are compared.
        if (itemId == 0x901E) {
            return super.isComplete()
                    && items != null
                    && idCount == items.size();
        }

        if (itemId == 0x9011 || itemId == 0x9075)
            return super.isComplete()
                    && items != null
                    && idCount == items.size()
                    && baseLabel != null;

        // These modes also need the choice list from 0xF2B1 before they count as complete.
        if (itemId == 0x9029 || itemId == 0x9076)
            return super.isComplete()
                    && pendingEntries != null
                    && items.size() == pendingEntries.size()
                    && allocEntries != null;

        if (itemId == 0x900F)
            return super.isComplete()
                    && pendingEntries != null
                    && items.size() == pendingEntries.size()
                    && baseLabel != null;

        // The remaining modes need only every pending entry to be matched by a detail reply.
        return super.isComplete()
                && pendingEntries != null
                && items.size() == pendingEntries.size();
    }

    public final void loadResources() {
        // Each block sends a request only while its target field is null, so this can be called
        // again after a reply clears one field, and only that part is fetched again.
        super.loadResources();

        // 항목 목록 로드 (itemId별 패킷 코드 분기)
        if (pendingEntries == null) {
            // Modes outside these lists, such as the ID-list modes, send nothing here and leave
            // pendingEntries null.
            if (itemId == 0x9043 || itemId == 0x9076 || itemId == 0x9077)
                session.sendIntFlag(this, 0xF301, requestId, true);
            else if (itemId == 0x9044 || itemId == 0x904D || itemId == 0x9053 || itemId == 0x9029)
                session.sendEmptyPacket(this, 0xF003);
            else if (itemId == 0x900F)
                session.sendEmptyPacket(this, 0xF293);
        }

        // itemId별 추가 데이터 로드
        if (items == null) {
            // items is null here only in these ID-list modes before their first ID reply, since
            // the constructor creates it for every other mode it lists.
            if (itemId == 0x9011)
                session.sendIntFlag(this, 0xF230, requestId, true);
            else if (itemId == 0x901E)
                session.sendEmptyPacket(this, 0xF330);
            else if (itemId == 0x9075)
                session.sendIntFlag(this, 0xF233, requestId, true);
        }

        // 기본 값 로드
        if (baseLabel == null && (itemId == 0x9011 || itemId == 0x900F)) {
            // Both base-value requests are answered by the same handler, which stores the count as
            // baseLabel.
            session.sendEmptyPacket(this, 0xF310);
        }

        if (baseLabel == null && itemId == 0x9075)
            session.sendEmptyPacket(this, 0xF5F0);

        // 선택 항목 목록 로드
        if (allocEntries == null && (itemId == 0x9029 || itemId == 0x9076))
            session.sendEmptyPacket(this, 0xF2B1);
    }

    public final void onResourceLoaded(byte track, byte loadId, int subId, byte[] data) {
        // The base class sees every reply first; only track 0 replies are handled below.
        super.onResourceLoaded(track, loadId, subId, data);

        // ---------------------------------------------------------------
        // track=0: 서버 응답 처리
        // ---------------------------------------------------------------
        if (track != 0) return;

        // --- 항목 목록 응답 → 항목별 상세 요청 ---
        if (subId == 0xF300 || subId == 0xF301
                || subId == 0xF003 || subId == 0xF293) {
            // The 0xF003 and 0xF293 replies carry four leading bytes before the entry list, so
            // parsing starts at offset 4 for them and at 0 for 0xF300 and 0xF301.
            pendingEntries = ByteDataReader.readEntryList(data,
                    (subId != 0xF003 && subId != 0xF293) ? 0 : 4,
                    true, true, false);

            for (int i = 0; i < pendingEntries.size(); i++) {
                ItemData item = (ItemData) pendingEntries.elementAt(i);
                queueImage(item.iconId);
                // Each listed entry gets its own detail request keyed by its code: 0xF2B0 in
                // 0x9029/0x9076 mode, 0xF290 in 0x900F mode, and 0xF303 otherwise.
                int code = 0xF303;

                if (itemId == 0x9029 || itemId == 0x9076) code = 0xF2B0;
                else if (itemId == 0x900F) code = 0xF290;

                session.sendIntFlag(this, code, item.code, true);
            }

            // Called once after the loop, when every entry icon has been queued.
            super.loadResources();
        }

            // --- 개별 항목 데이터 응답 ---
        else if (subId == 0xF303 || subId == 0xF290 || subId == 0xF2B0) {
            // The detail reply is matched to its list entry by code. The list's iconId and name
            // are copied onto the parsed record before it is appended, and returning after the
            // first match appends at most one record per reply. A reply whose code is in no
            // pending entry is dropped.
            ReadCursor cur = new ReadCursor(0);
            ItemData entry = ByteDataReader.readRecord(data, cur,
                    false, false, false, false, false, false, true, false, false, true);

            for (int i = 0; i < pendingEntries.size(); i++) {
                ItemData pending = (ItemData) pendingEntries.elementAt(i);

                if (entry.code != pending.code) continue;

                entry.iconId = pending.iconId;
                entry.name = pending.name;
                items.addElement(entry);
                // Recomputed on every arrival, so the 0x900F offset follows the selected item once
                // its record is present.
                updateOffset();
                return;
            }
        }

            // --- 목록 초기화 후 다시 로드 ---
        else if (subId == 0xF309 || subId == 0xF30A || subId == 0xF302) {
            // These are the replies to the 0x9043 and 0x9044 confirm requests and to the 0xF302
            // request sent from onBack. Dropping pendingEntries and emptying items makes
            // loadResources request the whole list again. The cursor resets because the old
            // indices no longer apply.
            pendingEntries = null;
            items.removeAllElements();
            selectedIndex = 0;
            scrollTop = 0;
            loadResources();
            // Cleared after the new request goes out, so confirm in onCommand accepts input again.
            dismissed = false;
        }

            // --- ID 목록 응답 → ID별 항목 요청 ---
        else if (subId == 0xF230 || subId == 0xF330 || subId == 0xF233) {
            // Each ID is a 4-byte int, so a 12-byte reply yields three ids, read at offsets 0, 4
            // and 8.
            int[] ids = new int[data.length >> 2];

            for (int i = 0; i < data.length; i += 4)
                ids[i >> 2] = ByteDataReader.readInt(data, i);

            // idCount records how many item responses are expected, and isComplete compares it
            // with items.size().
            idCount = ids.length;
            // A fresh Vector drops any earlier records, so items.size() counts only the replies to
            // this batch of requests.
            items = new Vector();

            // The 0xF330 reply (mode 0x901E) is followed up with 0xF331 and the other two with
            // 0xF231; the record branch below handles both.
            for (int i = 0; i < ids.length; i++)
                session.sendIntFlag(this,
                        (subId == 0xF330) ? 0xF331 : 0xF231,
                        ids[i], true);
        }

            // --- 항목 추가 응답 ---
        else if (subId == 0xF231 || subId == 0xF331) {
            // Unlike detail replies, these records are parsed with their own icon and name and are
            // appended without being matched against the ID list.
            ItemData entry = ByteDataReader.readRecord(data, new ReadCursor(0),
                    true, true, false, false, false, false, true, false, false, true);

            queueImage(entry.iconId);
            super.loadResources();
            items.addElement(entry);
        }

            // --- 항목 삭제 응답 ---
        else if (subId == 0xF232 || subId == 0xF332 || subId == 0xF234) {
            // The code to remove is read from offset 4. When no item has that code, nothing is
            // removed, but the refresh below still runs.
            int targetId = ByteDataReader.readInt(data, 4);
            int idx = 0;

            while (idx < items.size()) {
                if (targetId != this.getItem(idx).code) {
                    idx++;
                    continue;
                }

                items.removeElementAt(idx);
                // idCount is lowered together with the removal so that items.size() == idCount
                // stays true.
                idCount--;
                selectedIndex = 0;
                scrollTop = 0;
                break;
            }

            // Clearing baseLabel makes loadResources fetch the count again in 0x9011 and 0x9075
            // mode; items is still non-null, so the list itself is not requested again.
            baseLabel = null;
            loadResources();
            dismissed = false;
        }

            // --- 기본 값 응답 ---
        else if (subId == 0xF310 || subId == 0xF5F0) {
            int count = ByteDataReader.readInt(data, 0);
            // The int at offset 0 becomes its decimal text (for example, 42 becomes "42"), which
            // onShow draws after getLine(3).
            baseLabel = String.valueOf(count);
        }

            // --- 슬라이더 값 응답 ---
        else if (subId == 0xF291) {
            // Answer to the 0x900F confirm, carrying the item code first and the new key 0x1A
            // value second. With key 0x05 at 10 and a new value of 6, updateOffset sets pos to 4,
            // and baseLabel is cleared so the count is fetched again.
            int id = ByteDataReader.readInt(data, 0);
            int code = ByteDataReader.readInt(data, 4);

            for (int i = 0; i < items.size(); i++) {
                FormDefinition item = (FormDefinition) getItem(i);
                if (item.code != id) continue;

                NumberedEntry entry = item.findByKey(0x1A);
                if (entry != null) {
                    entry.code = code;
                    entry.refreshLabel();
                }

                updateOffset();
                baseLabel = null;
                loadResources();
                dismissed = false;
                return;
            }
        }

            // --- 선택 항목 목록 응답 ---
        else if (subId == 0xF2B1) {
            // getItemCount and the 0x9029/0x9076 confirm both index into this list with
            // selectedSub.
            allocEntries = ByteDataReader.readEntryList(data, 0, true, false, false);
        }

            // --- 선택 적용 완료 ---
        else if (subId == 0xF2B2) {
            // Reply to the 0xF2B2 confirm: the item code, then the value written into that item's
            // key 0x25 entry, which onShow passes to drawChoiceList.
            int id = ByteDataReader.readInt(data, 0);

            for (int i = 0; i < items.size(); i++) {
                FormDefinition item = (FormDefinition) getItem(i);
                if (item.code != id) continue;

                ItemData entry = item.findByKey(0x25);
                if (entry != null)
                    entry.code = ByteDataReader.readInt(data, 4);

                dismissed = false;
                return;
            }
        }
    }

    /**
     * Returns parent for 0xF300, 0xF301 and 0xF233, and this screen for every other id.
     */
    public final BaseScreen getChild(int animId) {
        if (animId == 0xF300 || animId == 0xF301 || animId == 0xF233)
            return parent;
        return this;
    }

    public final void onCommand(int cmd) {
        switch (cmd) {
            // ---------------------------------------------------------------
            // CMD_CONFIRM - 선택/편집/삭제
            // ---------------------------------------------------------------
            case 1: {
                // Depending on the mode, each branch below either feeds the shared two-int send at
                // the end, sends its own request, or opens another screen and returns.
                FormDefinition item = (FormDefinition) getItem(selectedIndex);
                // Confirm does nothing while dismissed is set, which blocks a second request
                // before the reply arrives.
                if (dismissed || item == null) return;

                int sendCode, sendId1, sendId2;

                // 0x9043 and 0x9044 send the item code and then requestId; their 0xF30A and 0xF309
                // replies empty the list and load it again.
                if (itemId == 0x9043) {
                    sendCode = 0xF30A;
                    sendId1 = item.code;
                    sendId2 = requestId;
                } else if (itemId == 0x9044) {
                    sendCode = 0xF309;
                    sendId1 = item.code;
                    sendId2 = requestId;
                } else if (itemId == 0x904D || itemId == 0x9077) {
                    // The LookupForm carries 0xF302, the status onBack checks before sending
                    // 0xF302 with the selected item's code.
                    MainCanvas.instance.setScreen(new LookupForm(0x9073, this, 0xF302, item.name));
                    return;
                } else if (itemId == 0x9053) {
                    MainCanvas.instance.setScreen(new InputForm(0x9054, this, item, null));
                    return;
                } else if (itemId == 0x9011) {
                    // 0x9011 and 0x9075 put requestId first and the item code second, which places
                    // the code at offset 4, where the removal handler reads it.
                    MainCanvas.instance.pushScreen(this);
                    sendCode = 0xF232;
                    sendId1 = requestId;
                    sendId2 = item.code;
                } else if (itemId == 0x901E) {
                    MainCanvas.instance.pushScreen(this);
                    session.sendIntFlag(this, 0xF332, item.code, true);
                    return;
                } else if (itemId == 0x9075) {
                    MainCanvas.instance.pushScreen(this);
                    sendCode = 0xF234;
                    sendId1 = requestId;
                    sendId2 = item.code;
                } else if (itemId == 0x900F) {
                    // 슬라이더 오프셋 + 현재 값
                    int offset = sliderCtx.pos;
                    ItemData current = item.findByKey(0x1A);
                    if (current != null)
                        offset += current.code;
                    MainCanvas.instance.pushScreen(this);
                    sendCode = 0xF291;
                    sendId1 = item.code;
                    sendId2 = offset;
                } else if (itemId == 0x9029 || itemId == 0x9076) {
                    // 선택 항목 적용
                    ItemData entry = itemAt(allocEntries, selectedSub);
                    if (entry == null) return;

                    MainCanvas.instance.pushScreen(this);
                    sendCode = 0xF2B2;
                    sendId1 = item.code;
                    sendId2 = entry.code;
                } else return;

                // Reached only by branches that set all three values; the others return earlier.
                session.sendTwoInts(this, sendCode, sendId1, sendId2, true);
                return;
            }

            // ---------------------------------------------------------------
            // CMD_DETAIL - 상세 스크롤
            // ---------------------------------------------------------------
            case 5: {
                FormDefinition item2 = (FormDefinition) getItem(selectedIndex);

                if (itemId == 0x900F) {
                    // The subScroll limit differs per mode. Here it is entryCount - rowHeight + 4,
                    // so with 20 entries and a rowHeight of 10, subScroll stops at 14.
                    if (item2 == null || subScroll >= item2.entryCount() - MainCanvas.instance.rowHeight + 4)
                        return;
                    subScroll++;
                    return;
                }
                if (itemId == 0x9011 || itemId == 0x9075) {
                    // With 8 entries, 4 alt entries and a rowHeight of 10, subScroll can grow to
                    // 3.
                    if (item2 != null && subScroll < item2.entryCount() + item2.altCount() - MainCanvas.instance.rowHeight + 1)
                        subScroll++;
                    return;
                }
                if (itemId == 0x901E) {
                    if (item2 != null && subScroll < item2.entryCount() + item2.altCount() - MainCanvas.instance.rowHeight)
                        subScroll++;
                    return;
                }
                if (itemId == 0x9053 || itemId == 0x904D || itemId == 0x9077) {
                    if (item2 != null && subScroll < item2.entryCount() - MainCanvas.instance.rowHeight + 1)
                        subScroll++;
                    return;
                }
                // 0x9029 and 0x9076 skip these limits and fall through to handleAction.
                if (itemId != 0x9029 && itemId != 0x9076) {
                    if (item2 != null && subScroll < item2.entryCount() - MainCanvas.instance.rowHeight)
                        subScroll++;
                    return;
                }
                // 0x9029 / 0x9076 → 공통 처리
                break;
            }

            // ---------------------------------------------------------------
            // CMD_DELETE(6) — 0x900F 모드 슬라이더 조정
            // ---------------------------------------------------------------
            case 6:
                // Only 0x900F handles command 6 here; other modes pass it to handleAction. The
                // dial receives the same sliderCtx cursor and opens only when the selected item
                // has a key 0x05 entry.
                if (itemId != 0x900F)
                    break;
                FormDefinition item6 = (FormDefinition) getItem(selectedIndex);
                if (item6 != null && item6.findByKey(0x05) != null)
                    MainCanvas.instance.setScreen(new DigitDialScreen(this, sliderCtx));
                return;
        }

        // 기타 커맨드 → 공통 처리
        handleAction(cmd, items.size(), itemId == 0x9029 || itemId == 0x9076, true, false);
    }

    public final int getItemCount() {
        // Counts allocEntries, not items, and returns 0 until the 0xF2B1 reply arrives.
        return allocEntries == null ? 0 : allocEntries.size();
    }

    public final boolean isEnabled() {
        return false;
    }

    /**
     * Directions 2 and 3 reset the detail position and recompute the slider offset for the newly
     * selected item; other directions change nothing here.
     */
    public final void onScroll(int dir) {
        switch (dir) {
            case 2:
            case 3:
                selectedSub = 0;
                subScroll = 0;
                updateOffset();
                break;
        }
    }

    public final void onBack(int status) {
        ItemData item;
        // Status 0xF302 comes from the LookupForm opened on confirm. The request goes out only
        // while an item is selected; otherwise the base class handles the status.
        if (status == 0xF302 && (item = (FormDefinition) getItem(selectedIndex)) != null) {
            MainCanvas.instance.pushScreen(this);
            session.sendIntFlag(this, 0xF302, item.code, true);
            return;
        }

        super.onBack(status);
    }
}

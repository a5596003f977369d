/*
 * Runs a screen that lists server-supplied records and, for the selected record, shows a row of
 * tabs whose order comes from the layout array and whose content is drawn and edited here. The
 * item id picks the mode: 36901 and 37016 list records fetched with command 62150 or 62209 and
 * then detailed one by one, while 36870 works on one record built from command 15 against a
 * template, next to a list from command 62032. loadResources sends the requests and
 * onResourceLoaded parses each reply into the shared fields. isComplete reports ready only when
 * the counts and fields it checks are all filled. onShow records where it drew the tab row in
 * listTop and onPointer hit-tests against it, so pointer handling relies on an earlier draw;
 * onCommand moves focus, edits entries and submits changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CharacterScreen extends BaseScreen {
	
	/**
	 * Rows held back above the tab content: tab lists get rowHeight minus this minus the record's
	 * value lines, e.g. rowHeight 12, prefix 2 and 3 value lines leave 7 rows; the constructor
	 * raises it to 3 for id 37016.
	 */
	private int prefixLength = 2;
	/**
	 * The image ids from here to counterLabelId are queued only for id 36901 on views at least 160
	 * tall, and are drawn only in the tall-view branch of tab 11.
	 */
	private Integer leftArrowId = new Integer(41336);
	private Integer rightArrowId = new Integer(41337);
	private Integer minusId = new Integer(41338);
	private Integer plusId = new Integer(41339);
	private Integer setId = new Integer(41340);
	private Integer unsetId = new Integer(41341);
	private Integer equipId = new Integer(41342);
	private Integer dropId = new Integer(41343);
	private Integer valueLabelId = new Integer(41256);
	private Integer levelLabelId = new Integer(41257);
	private Integer maxLabelId = new Integer(41356);
	private Integer counterLabelId = new Integer(41361);
	/**
	 * 10 means the record list has focus; other values come from layout, and 11 to 14 each pick
	 * one tab's content in onShow.
	 */
	private byte focus;
	/**
	 * Summary list from command 62150 or 62209; one detail request goes out per element, and
	 * isComplete waits until items holds as many records.
	 */
	private Vector entries;
	private int pageId;
	/**
	 * Counts replies to command 62147 that found their entry; for id 36901 isComplete also needs
	 * it to equal expectedCount, the number of such requests sent.
	 */
	private int loadedCount;
	private int expectedCount;
	/**
	 * In mode 36870, the points left from command 15 after template values are taken off; in mode
	 * 37016, read from command 62152 and added to balance per point removed in tab 12.
	 */
	private int totalWeight;
	/**
	 * The same as totalWeight for the alternative entries: left-over points in mode 36870, or the
	 * balance change per toggle in tab 13 of mode 37016.
	 */
	private int totalCost;
	/**
	 * Read from command 25's reply and handed to FormScreen2, changed by onCommand in mode 37016,
	 * shown on the hint row for 37016 and cleared by command 62151.
	 */
	private int balance;
	/**
	 * Set only by the second constructor; mode 36870 reads its icon id, entries, alternative
	 * entries and label.
	 */
	private FormDefinition template;
	private FormDefinition currentItem;
	/**
	 * When set, getChild sends replies 25 and 62049 here instead of to this screen.
	 */
	private BaseScreen parentScreen;
	/**
	 * Tab focus values in display order; onShow and onPointer walk it in the same order, and an
	 * empty array would break layout[0] lookups.
	 */
	private byte[] layout;
	private String[] labels;
	/**
	 * Y of the tab row from the last onShow; onPointer tests the tab row and list rows against it.
	 */
	private int listTop;

	/**
	 * List modes: 36901 also queues the focus and cursor icons, plus the tab-11 images on views at
	 * least 160 tall, and the record list starts with focus.
	 */
	public CharacterScreen(int id, BaseScreen parent, int pageId, byte[] layout) {
		super(id, 5, parent);
		if (id == 36901) {
			queueImage(focusIconId);
			queueImage(cursorIconId);
			if (MainCanvas.instance.viewHeight >= 160) {
				queueImage(this.leftArrowId);
				queueImage(this.rightArrowId);
				queueImage(this.minusId);
				queueImage(this.plusId);
				queueImage(this.setId);
				queueImage(this.unsetId);
				queueImage(this.equipId);
				queueImage(this.dropId);
				queueImage(this.valueLabelId);
				queueImage(this.levelLabelId);
				queueImage(this.maxLabelId);
				queueImage(this.counterLabelId);
			}
		} else if (id == 37016) {
			this.prefixLength++;
		}
		// Created empty so detail replies can be appended; the second constructor leaves items
		// null, which makes loadResources request command 62032.
		items = new Vector();
		this.focus = 10;
		this.pageId = pageId;
		this.layout = layout;
	}

	/**
	 * Mode 36870: items and currentItem stay null here, so loadResources requests both command
	 * 62032 and command 15.
	 */
	public CharacterScreen(BaseScreen parent, FormDefinition template, BaseScreen parentScreen, byte[] layout) {
		super(36870, 5, parent);
		this.focus = 10;
		this.template = template;
		this.parentScreen = parentScreen;
		this.layout = layout;
	}

	/**
	 * Reads an unsigned-short count, then per entry a 2-byte index, a string, a 1-byte code and 2
	 * more bytes, moving cursor.pos past all of it so the caller can keep reading; a count of 0
	 * gives an empty Vector.
	 */
	private static Vector readItems(byte[] data, ReadCursor cursor) {
		int count = ByteDataReader.readUnsignedShort(data, cursor.pos);
		cursor.pos += 2;
		Vector result = new Vector();
		for (int i = 0; i < count; i++) {
			NumberedEntry entry = new NumberedEntry();
			entry.index = ByteDataReader.readUnsignedShort(data, cursor.pos);
			cursor.pos += 2;
			entry.name = ByteDataReader.readString(data, cursor);
			entry.code = data[cursor.pos];
			cursor.pos += 1;
			// two trailing bytes per entry are not used
			cursor.pos += 2;
			entry.refreshLabel();
			result.addElement(entry);
		}
		return result;
	}

	/**
	 * List modes use the record at the list selection; mode 36870 uses the record built from
	 * command 15, which is null until that reply arrives.
	 */
	private FormDefinition getCurrentItem() {
		if (this.itemId == 36901 || this.itemId == 37016) {
			return (FormDefinition) getItem(this.selectedIndex);
		}
		return this.currentItem;
	}

	/**
	 * Returns -1 when focus matches no layout value, which onCommand treats as the record list
	 * having focus.
	 */
	private int findLayoutIndex() {
		for (int i = 0; i < this.layout.length; i++) {
			if (this.layout[i] == this.focus) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Paints the tab background as wide as the label's character count times cellSize and returns
	 * the value drawString returns, which callers use as the tab's right edge.
	 */
	private int drawOption(int x, int y, int textId, boolean selected) {
		MainCanvas.instance.graphics.setColor(selected ? 16761436 : 3355443);
		MainCanvas.instance.graphics.fillRect(x, y, getLine(textId).length() * MainCanvas.instance.cellSize, MainCanvas.instance.rowSpacing);
		if (selected) {
			return MainCanvas.instance.textStyle.drawString(getLine(textId), x, y + 1, 20);
		}
		return MainCanvas.instance.rightMenuStyle.drawString(getLine(textId), x, y + 1, 20);
	}

	@Override
	public final boolean onPointer(int x, int y) {
		// A hit on the record list moves focus back to it and resets the tab selection and scroll.
		if (handlePointer(x, y, -1, -1, false, false, this.items.size(), false)) {
			this.focus = 10;
			this.selectedSub = 0;
			this.subScroll = 0;
			return true;
		}
		// tab row: hit-test each tab by its drawn bounds
		if (y > this.listTop && y < this.listTop + MainCanvas.instance.rowSpacing) {
			int left = MainCanvas.instance.contentLeft;
			int right = MainCanvas.instance.contentLeft;
			int targetFocus = 10;
			// Each tab is drawn again to get its right edge, with the same 2-pixel gap as onShow,
			// so these bounds match what is on screen.
			for (int i = 0; i < this.layout.length; i++) {
				targetFocus = this.layout[i];
				if (targetFocus == 12) {
					right = drawOption(left, this.listTop, 1, this.focus == 12);
				} else if (targetFocus == 13) {
					right = drawOption(left, this.listTop, 2, this.focus == 13);
				} else if (targetFocus == 11) {
					right = drawOption(left, this.listTop, 6, this.focus == 11);
				} else if (targetFocus == 14) {
					right = drawOption(left, this.listTop, 7, this.focus == 14);
				}
				if (left < x && x < right) {
					this.focus = (byte) targetFocus;
					this.selectedSub = 0;
					this.subScroll = 0;
					return true;
				}
				left = right + 2;
			}
			if (left < x && x < right) {
				this.focus = (byte) targetFocus;
				this.selectedSub = 0;
				this.subScroll = 0;
				return true;
			}
		}
		FormDefinition form = getCurrentItem();
		int regionTop = MainCanvas.instance.titleY;
		int regionBottom = MainCanvas.instance.hintY;
		// The scroll region depends on the tab shown; with focus 10 the first layout tab is shown,
		// so its bounds apply.
		if (this.focus == 11 || (this.focus == 10 && this.layout[0] == 11)) {
			if (MainCanvas.instance.viewHeight >= 160) {
				regionTop = MainCanvas.instance.contentTop;
			} else if (form != null && form.values != null) {
				// On short views the tab-11 list starts below the reserved rows, e.g. prefix 2 and
				// 3 value lines put it at 5 * rowSpacing.
				regionTop = (this.prefixLength + form.values.length) * MainCanvas.instance.rowSpacing;
			}
		} else if (this.focus == 12 || (this.focus == 10 && this.layout[0] == 12)) {
			// Tabs 12 and 13 start two rows lower; tab 12 also ends one row early, matching the
			// scrollbar bounds onShow draws.
			regionTop += MainCanvas.instance.rowSpacing << 1;
			regionBottom -= MainCanvas.instance.rowSpacing;
		} else if (this.focus == 13 || (this.focus == 10 && this.layout[0] == 13)) {
			regionTop += MainCanvas.instance.rowSpacing << 1;
		} else if ((this.focus == 14 || (this.focus == 10 && this.layout[0] == 14)) && form != null && form.values != null) {
			regionTop = (this.prefixLength + form.values.length) * MainCanvas.instance.rowSpacing;
		}
		if (handlePointer(x, y, regionTop, regionBottom, true, true, -1, false)) {
			return true;
		}
		if (form != null && form.values != null) {
			if (this.focus == 12) {
				// Visible rows start one row plus a pixel below the tab row, and their count is
				// the free rows or the entry count, whichever is smaller.
				int row = indexAt(y, this.listTop + MainCanvas.instance.rowSpacing + 1, MainCanvas.instance.rowSpacing, Math.min(MainCanvas.instance.rowHeight - this.prefixLength - form.values.length, form.entryCount()));
				if (row != -1) {
					// A tapped row becomes the selection and key 6 is queued, the same value
					// onCommand handles as the adjust action.
					this.selectedSub = this.subScroll + row;
					MainCanvas.instance.queueKey(6);
					return true;
				}
			} else if (this.focus == 13) {
				int row = indexAt(y, this.listTop + MainCanvas.instance.rowSpacing + 1, MainCanvas.instance.rowSpacing, Math.min(MainCanvas.instance.rowHeight - this.prefixLength - form.values.length, form.altCount()));
				if (row != -1) {
					this.selectedSub = this.subScroll + row;
					MainCanvas.instance.queueKey(6);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final void onShow() {
		drawTitle();
		drawList(this.items, true, false, false, false, false);
		drawLabels(4, 3, null, null);
		int x2 = MainCanvas.instance.contentLeft;
		int y2 = MainCanvas.instance.contentTop;
		FormDefinition form = getCurrentItem();
		if (form != null) {
			y2 = drawLines(0, form.values, null, false);
			if (this.itemId == 37016) {
				// Mode 37016 puts its labels text under the value lines, which is why its
				// prefixLength is one row larger.
				y2 = drawLines(form.values.length, this.labels, null, false);
			}
		}
		// Saved for onPointer, which tests taps against the tab row drawn at this y.
		this.listTop = y2;
		for (int i = 0; i < this.layout.length; i++) {
			int targetFocus = this.layout[i];
			if (targetFocus == 12) {
				x2 = drawOption(x2, y2, 1, this.focus == 12);
			} else if (targetFocus == 13) {
				x2 = drawOption(x2, y2, 2, this.focus == 13);
			} else if (targetFocus == 11) {
				x2 = drawOption(x2, y2, 6, this.focus == 11);
			} else if (targetFocus == 14) {
				x2 = drawOption(x2, y2, 7, this.focus == 14);
			}
			x2 += 2;
		}
		if (form == null) {
			return;
		}
		Image selectIcon = getImage(cursorIconId);
		Image placeholderIcon = getImage(focusIconId);
		// Tab content begins one row plus a pixel below the tab row.
		int y3 = y2 + MainCanvas.instance.rowSpacing + 1;
		int startX = MainCanvas.instance.contentLeft;
		if (this.focus == 11 || (this.focus == 10 && this.layout[0] == 11)) {
			// Views at least 160 tall get the graphical layout: an optional label for the group-6
			// entry, two bar rows beside arrow images, and two rows of three image items.
			if (MainCanvas.instance.viewHeight >= 160) {
				NumberedEntry bulkEntry = form.findInGroup(6);
				if (bulkEntry != null) {
					MainCanvas.instance.textStyle.drawString(bulkEntry.formatLabel(true), startX, y3, 20);
					y3 += MainCanvas.instance.rowSpacing + 1;
				}
				Image leftArrow = getImage(this.leftArrowId);
				MainCanvas.instance.drawImage(leftArrow, startX, y3, 20);
				startX += leftArrow.getWidth() + 2;
				int nextY = y3 + (leftArrow.getHeight() >> 1);
				drawBar(form, 26, 5, -1, startX, nextY, this.levelLabelId, this.valueLabelId, true);
				startX = MainCanvas.instance.contentLeft;
				int nextY2 = nextY + (leftArrow.getHeight() >> 1) + 2;
				MainCanvas.instance.drawImage(getImage(this.rightArrowId), startX, nextY2, 20);
				int nextX = startX + leftArrow.getWidth() + 2;
				int nextY3 = nextY2 + (leftArrow.getHeight() >> 1);
				drawBar(form, 28, 64, 65, nextX, nextY3, this.maxLabelId, this.valueLabelId, false);
				startX = MainCanvas.instance.contentLeft;
				int drawY = nextY3 + (leftArrow.getHeight() >> 1) + 2;
				int itemX = drawItemRow(this.minusId, this.counterLabelId, 16, form, startX, drawY);
				int itemX2 = drawItemRow(this.setId, this.counterLabelId, 18, form, itemX, drawY);
				drawItemRow(this.equipId, this.counterLabelId, 21, form, itemX2, drawY);
				int row2X = MainCanvas.instance.contentLeft;
				// The second item row sits one image height plus a pixel below the first, using
				// the left arrow's height for all rows.
				int row2Y = drawY + (leftArrow.getHeight() + 1);
				int row2ItemX = drawItemRow(this.plusId, this.counterLabelId, 17, form, row2X, row2Y);
				int row2ItemX2 = drawItemRow(this.unsetId, this.counterLabelId, 19, form, row2ItemX, row2Y);
				startX = drawItemRow(this.dropId, this.counterLabelId, 20, form, row2ItemX2, row2Y);
			} else {
				// Short views fall back to a text list starting after the reserved rows and value
				// lines.
				drawMixedList(this.prefixLength + form.values.length, null, form.groups, null);
			}
		} else if (this.focus == 12 || (this.focus == 10 && this.layout[0] == 12)) {
			int i2 = this.subScroll;
			// Draws only the window from subScroll that fits in the free rows; missing entries
			// leave a blank row.
			while (i2 < this.subScroll + MainCanvas.instance.rowHeight - this.prefixLength - form.values.length) {
				NumberedEntry entry = form.getEntryAt(i2);
				if (entry != null) {
					if (i2 == this.selectedSub && this.focus == 12) {
						drawHighlight(y3);
					}
					// List modes show the formatted label; mode 36870 shows name left-aligned and
					// code right-aligned, using MIDP anchors TOP|LEFT (20) and TOP|RIGHT (24).
					if (this.itemId == 36901 || this.itemId == 37016) {
						MainCanvas.instance.textStyle.drawString(entry.formatLabel(true), startX, y3, 20);
					} else {
						MainCanvas.instance.textStyle.drawString(entry.name, startX, y3, 20);
						MainCanvas.instance.textStyle.drawString(String.valueOf(entry.code), startX + MainCanvas.instance.contentWidth, y3, 24);
					}
				}
				y3 += MainCanvas.instance.rowSpacing;
				i2++;
			}
			drawScrollbar(form.entryCount(), MainCanvas.instance.rowHeight - this.prefixLength - form.values.length, MainCanvas.instance.titleY + (MainCanvas.instance.rowSpacing << 1), MainCanvas.instance.hintY - MainCanvas.instance.rowSpacing, false);
		} else if (this.focus == 13 || (this.focus == 10 && this.layout[0] == 13)) {
			for (int i3 = this.subScroll; i3 < this.subScroll + MainCanvas.instance.rowHeight - this.prefixLength - form.values.length; i3++) {
				NumberedEntry entry2 = form.getAltEntryAt(i3);
				if (entry2 != null) {
					if (i3 == this.selectedSub && this.focus == 13) {
						drawHighlight(y3);
					}
					if (this.itemId == 36901 || this.itemId == 37016) {
						int next = MainCanvas.instance.textStyle.drawString(entry2.formatLabel(true), startX, y3, 20);
						// Mode 36901 marks each row with the cursor or focus icon by its selected
						// flag, while 37016 strikes out selected rows.
						if (this.itemId == 36901) {
							MainCanvas.instance.drawImage(entry2.selected ? selectIcon : placeholderIcon, startX + MainCanvas.instance.contentWidth - 1, y3, 24);
						} else if (entry2.selected) {
							// strike through selected entries
							MainCanvas.instance.graphics.setColor(0);
							MainCanvas.instance.graphics.drawLine(startX, y3 + (MainCanvas.instance.rowSpacing >> 1), next, y3 + (MainCanvas.instance.rowSpacing >> 1));
						}
					} else {
						MainCanvas.instance.textStyle.drawString(entry2.name, startX, y3, 20);
						MainCanvas.instance.textStyle.drawString(String.valueOf(entry2.code), startX + MainCanvas.instance.contentWidth, y3, 24);
					}
				}
				y3 += MainCanvas.instance.rowSpacing;
			}
			drawScrollbar(form.altCount(), MainCanvas.instance.rowHeight - this.prefixLength - form.values.length, MainCanvas.instance.titleY + (MainCanvas.instance.rowSpacing << 1), MainCanvas.instance.hintY, false);
		} else if (this.focus == 14 || (this.focus == 10 && this.layout[0] == 14)) {
			drawLines(this.prefixLength + form.values.length, null, form.names, true);
		}
		// The hint row sits 23 pixels above the bottom of the view.
		int hintY = MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - 23;
		if (this.focus == 12) {
			if (this.itemId == 36901 || this.itemId == 37016) {
				MainCanvas.instance.textStyle.drawString(getLine(5) + String.valueOf(form.columnCount), startX + MainCanvas.instance.contentWidth, hintY, 24);
			}
		} else if (this.focus == 13 && this.itemId == 36901) {
			// Tab 13 in mode 36901 shows pendingCount, the picks still allowed, and the detail
			// string that command 62147 stored for the selected row.
			MainCanvas.instance.textStyle.drawString(getLine(5) + String.valueOf(form.pendingCount), startX + MainCanvas.instance.contentWidth, hintY, 24);
			NumberedEntry entry3 = form.getAltEntryAt(this.selectedSub);
			if (entry3 != null && entry3.detail != null) {
				MainCanvas.instance.textStyle.drawString(entry3.detail, MainCanvas.instance.contentLeft, hintY, 20);
			}
		}
		if (this.itemId == 37016) {
			MainCanvas.instance.textStyle.drawString(getLine(8) + String.valueOf(this.balance), startX, hintY, 20);
		}
	}

	@Override
	public final boolean isComplete() {
		if (this.itemId == 36870) {
			if (super.isComplete() && this.currentItem != null && this.items != null) {
				return true;
			}
			return false;
		}
		boolean ready = super.isComplete() && this.entries != null && this.items != null && this.entries.size() == this.items.size();
		if (this.itemId == 36901) {
			// Holds 36901 back until every 62147 detail request sent has been answered.
			ready = ready && this.loadedCount == this.expectedCount;
		} else if (this.itemId == 37016) {
			return ready && this.labels != null;
		}
		return ready;
	}

	@Override
	public final void loadResources() {
		super.loadResources();
		if (this.itemId == 36901) {
			if (this.entries == null) {
				// A pageId of -1 requests the list by session id; any other value requests that
				// page.
				if (this.pageId == -1) {
					ServerConnection.session.sendIntFlag(this, 62150, ServerConnection.session.sessionId, true);
				} else {
					ServerConnection.session.sendIntFlag(this, 62209, this.pageId, true);
				}
			}
		} else if (this.itemId == 36870) {
			if (this.items == null) {
				ServerConnection.session.sendIntFlag(this, 62032, this.template.iconId.intValue(), false);
			}
			if (this.currentItem == null) {
				ServerConnection.session.sendEmptyPacket(this, 15);
			}
		} else if (this.itemId == 37016) {
			if (this.entries == null) {
				ServerConnection.session.sendIntFlag(this, 62150, ServerConnection.session.sessionId, true);
			}
			if (this.labels == null) {
				ServerConnection.session.sendEmptyPacket(this, 62152);
			}
		}
	}

	@Override
	public final void onResourceLoaded(byte status, byte flag, int command, byte[] data) {
		super.onResourceLoaded(status, flag, command, data);
		if (status != 0) {
			return;
		}
		if (command == 62150 || command == 62209) {
			// Counters restart because a new list re-queues every detail request.
			this.loadedCount = 0;
			this.expectedCount = 0;
			this.entries = ByteDataReader.readEntryList(data, 0, true, true, false);
			for (int i = 0; i < this.entries.size(); i++) {
				ItemData entry = (ItemData) this.entries.elementAt(i);
				queueImage(entry.iconId);
				// Mode 37016 asks for details with command 62153 and the others with 62149, keyed
				// by the entry's code; the reply's command picks the parse flags below.
				ServerConnection.session.sendIntFlag(this, this.itemId == 37016 ? 62153 : 62149, entry.code, true);
			}
			// Called again so the icons queued above get loaded.
			super.loadResources();
		} else if (command == 62149 || command == 62153) {
			FormDefinition item = ByteDataReader.readRecord(data, new ReadCursor(0), false, true, true, command != 62153, true, true, MainCanvas.instance.viewHeight >= 160, false, false, true);
			// The record's title becomes wrapped lines in names, shown by tab 14, and the title
			// field is cleared.
			item.names = ByteDataReader.wrapText(item.title, null, -1, null);
			item.title = null;
			for (int i2 = 0; i2 < this.entries.size(); i2++) {
				ItemData entry2 = (ItemData) this.entries.elementAt(i2);
				if (item.code == entry2.code) {
					item.iconId = entry2.iconId;
					item.values = ByteDataReader.wrapText(entry2.name, null, -1, null);
					// Outside mode 37016, each selected alternative entry gets a 62147 detail
					// request, raising expectedCount.
					if (item.altEntries != null && this.itemId != 37016) {
						for (int j = 0; j < item.altEntries.size(); j++) {
							NumberedEntry option = (NumberedEntry) itemAt(item.altEntries, j);
							if (option != null && option.selected) {
								this.expectedCount++;
								ServerConnection.session.sendTwoInts(this, 62147, item.code, option.index, false);
							}
						}
					}
					// Records are appended in reply order, not list order; a reply whose code
					// matches no summary entry is dropped.
					this.items.addElement(item);
					return;
				}
			}
		} else if (command == 62145) {
			this.loadedCount = 0;
			this.expectedCount = 0;
			// Reply to the 36901 submit: results are cleared and the details of every selected
			// alternative entry are fetched again.
			for (int i3 = this.items.size() - 1; i3 >= 0; i3--) {
				FormDefinition item2 = (FormDefinition) getItem(i3);
				item2.clearResults();
				if (item2.altEntries != null) {
					for (int j2 = 0; j2 < item2.altEntries.size(); j2++) {
						NumberedEntry option2 = (NumberedEntry) itemAt(item2.altEntries, j2);
						if (option2 != null && option2.selected) {
							this.expectedCount++;
							ServerConnection.session.sendTwoInts(this, 62147, item2.code, option2.index, false);
						}
					}
				}
			}
			this.dismissed = false;
		} else if (command == 62151) {
			// Reply to the 37016 submit: everything is cleared and loadResources re-sends both
			// requests, since entries and labels are null again.
			this.labels = null;
			this.balance = 0;
			this.entries = null;
			this.items.removeAllElements();
			this.selectedSub = 0;
			this.subScroll = 0;
			loadResources();
			this.dismissed = false;
		} else if (command == 62147) {
			// Reply layout: record code as an int at offset 4, option index as an unsigned short
			// at 8, detail string from 10.
			int code = ByteDataReader.readInt(data, 4);
			int optionIndex = ByteDataReader.readUnsignedShort(data, 8);
			String detail = ByteDataReader.readString(data, new ReadCursor(10));
			for (int i4 = this.items.size() - 1; i4 >= 0; i4--) {
				FormDefinition item3 = (FormDefinition) getItem(i4);
				if (code == item3.code) {
					NumberedEntry option3 = item3.findInAlt(optionIndex);
					if (option3 != null) {
						this.loadedCount++;
						option3.detail = detail;
						return;
					}
				}
			}
		} else if (command == 15) {
			FormDefinition item4 = new FormDefinition();
			// Reply to command 15: points as an unsigned short, the entry list, a second unsigned
			// short, then the alternative entry list.
			this.totalWeight = ByteDataReader.readUnsignedShort(data, 0);
			ReadCursor cursor = new ReadCursor(2);
			item4.entries = readItems(data, cursor);
			this.totalCost = ByteDataReader.readUnsignedShort(data, cursor.pos);
			cursor.pos += 2;
			item4.altEntries = readItems(data, cursor);
			// add back what the template already holds
			for (int i5 = 0; i5 < this.template.entryCount(); i5++) {
				NumberedEntry option4 = this.template.getEntryAt(i5);
				ItemData entry3 = item4.findByKey(option4.index);
				if (entry3 != null) {
					// E.g. 10 points left and a template entry of 3: totalWeight drops to 7 and
					// the matching entry's code rises by 3, so its value includes what the
					// template already had.
					this.totalWeight -= option4.code;
					entry3.code += option4.code;
				}
			}
			// Clamped so template values larger than the reply's points can't leave a negative
			// count.
			if (this.totalWeight < 0) {
				this.totalWeight = 0;
			}
			for (int i6 = 0; i6 < this.template.altCount(); i6++) {
				NumberedEntry option5 = this.template.getAltEntryAt(i6);
				ItemData entry4 = item4.findInAlt(option5.index);
				if (entry4 != null) {
					this.totalCost -= option5.code;
					entry4.code += option5.code;
				}
			}
			if (this.totalCost < 0) {
				this.totalCost = 0;
			}
			this.currentItem = item4;
			// The template's label text becomes the value lines drawn above the tabs.
			this.currentItem.values = ByteDataReader.wrapText(this.template.label, null, -1, null);
		} else if (command == 25) {
			// Reply to the 36870 submit: session id at 0, balance as an unsigned short at 12, page
			// id as an int at 14, then command 62049 is requested.
			ServerConnection.session.setSession(ByteDataReader.readInt(data, 0));
			this.balance = ByteDataReader.readUnsignedShort(data, 12);
			this.pageId = ByteDataReader.readInt(data, 14);
			ServerConnection.session.sendIntFlag(this, 62049, ServerConnection.session.sessionId, true);
		} else if (command == 62049) {
			ServerConnection.session.dialogsEnabled = true;
			// Once command 62049 is answered, the screen is replaced with FormScreen2 for the
			// received page and balance.
			MainCanvas.instance.setScreen(new FormScreen2(this.pageId, this.balance, null, false));
			this.dismissed = false;
		} else if (command == 62032) {
			// dismissed stays true while the list is rebuilt and the icons are queued, and is
			// cleared after loading starts.
			this.dismissed = true;
			this.items = ByteDataReader.readEntries(data, 0, false, true, false, false, false, false, false);
			for (int i7 = 0; i7 < this.items.size(); i7++) {
				ItemData item5 = getItem(i7);
				// The entry whose icon matches the template's is preselected.
				if (item5.iconId.intValue() == this.template.iconId.intValue()) {
					setSelection(i7, -1);
				}
				queueImage(item5.iconId);
			}
			super.loadResources();
			this.dismissed = false;
		} else if (command == 62152) {
			// Per-step amounts as ints at offsets 0 and 4, then a string wrapped into labels.
			this.totalWeight = ByteDataReader.readInt(data, 0);
			this.totalCost = ByteDataReader.readInt(data, 4);
			this.labels = ByteDataReader.wrapText(ByteDataReader.readString(data, new ReadCursor(8)), null, -1, null);
		}
	}

	@Override
	public final BaseScreen getChild(int command) {
		if ((command == 62049 || command == 25) && this.parentScreen != null) {
			return this.parentScreen;
		}
		return this;
	}

	@Override
	public final void onCommand(int command) {
		// -1 means the record list has focus, so commands 2 and 3 move the list selection instead
		// of the tab.
		int layoutPos = findLayoutIndex();
		switch (command) {
			case 1:
				// Submit: each mode pushes this screen before sending, and the reply arrives
				// through onResourceLoaded.
				if (this.itemId == 36901) {
					FormDefinition current = (FormDefinition) getItem(this.selectedIndex);
					if (current != null) {
						MainCanvas.instance.pushScreen(this);
						ServerConnection.session.sendItemStats(this, 62145, current);
					}
					return;
				} else if (this.itemId == 36870) {
					ListItem current2 = (ListItem) getItem(this.selectedIndex);
					if (current2 != null) {
						MainCanvas.instance.pushScreen(this);
						// The record from command 15 takes the icon of the chosen list entry
						// before it is sent.
						this.currentItem.iconId = current2.iconId;
						ServerConnection.session.sendTwoStrings(this, 25, this.template.flags, current2.kind, this.template.title, this.template.label, this.currentItem, this.template.code);
					}
					return;
				} else {
					if (this.itemId != 37016) {
						return;
					}
					FormDefinition current3 = (FormDefinition) getItem(this.selectedIndex);
					if (current3 != null) {
						MainCanvas.instance.pushScreen(this);
						ServerConnection.session.sendItemStats(this, 62151, current3);
						return;
					}
					return;
				}
			case 2:
				if (layoutPos < 0) {
					// Moves the list selection up and scrolls one step when it passes the top.
					if (this.selectedIndex > 0) {
						this.selectedIndex--;
						if (this.selectedIndex < this.scrollTop) {
							this.scrollTop--;
							return;
						}
						return;
					}
					return;
				} else if (layoutPos > 0) {
					this.focus = this.layout[layoutPos - 1];
					this.selectedSub = 0;
					this.subScroll = 0;
					return;
				} else {
					// From the first tab, moving back wraps to the last.
					this.focus = this.layout[this.layout.length - 1];
					this.selectedSub = 0;
					this.subScroll = 0;
					return;
				}
			case 3:
				if (layoutPos < 0) {
					// Moves the list selection down, scrolling when it reaches visibleColumns rows
					// past scrollTop.
					if (this.selectedIndex < this.items.size() - 1) {
						this.selectedIndex++;
						if (this.selectedIndex >= MainCanvas.instance.visibleColumns + this.scrollTop) {
							this.scrollTop++;
							return;
						}
						return;
					}
					return;
				} else if (layoutPos < this.layout.length - 1) {
					this.focus = this.layout[layoutPos + 1];
					this.selectedSub = 0;
					this.subScroll = 0;
					return;
				} else {
					// From the last tab, moving on wraps to the first.
					this.focus = this.layout[0];
					this.selectedSub = 0;
					this.subScroll = 0;
					return;
				}
			case 4:
				if (this.focus != 10) {
					// Tab 11 on short views with subScroll above 0 only scrolls up; otherwise the
					// selection moves up and scroll follows, e.g. selectedSub 3 and subScroll 3
					// become 2 and 2, and selectedSub 0 returns focus to the record list.
					if (this.focus != 11 || MainCanvas.instance.viewHeight >= 160 || this.subScroll <= 0) {
						if (this.selectedSub == 0) {
							this.focus = 10;
							return;
						}
						this.selectedSub--;
						if (this.selectedSub >= this.subScroll) {
							return;
						}
					}
					this.subScroll--;
					return;
				}
				return;
			case 5:
				if (this.focus == 10) {
					// From the record list this enters the first layout tab; inside a tab it falls
					// through to handleAction.
					this.focus = this.layout[0];
					this.selectedSub = 0;
					this.subScroll = 0;
					return;
				}
				break;
			case 6:
				if (this.itemId == 36901) {
					FormDefinition current4 = (FormDefinition) getItem(this.selectedIndex);
					// Mode 36901, tab 12: moves one free point into the selected entry while
					// columnCount is above 0.
					if (this.focus == 12 && current4 != null && current4.columnCount > 0) {
						NumberedEntry entry = current4.getEntryAt(this.selectedSub);
						if (entry != null) {
							current4.columnCount--;
							entry.code++;
							entry.refreshLabel();
							return;
						}
						return;
					} else if (this.focus == 13 && current4 != null) {
						NumberedEntry entry2 = current4.getAltEntryAt(this.selectedSub);
						if (entry2 != null) {
							// Picks are limited by pendingCount: clearing a pick gives one back,
							// and setting one needs at least one left.
							if (entry2.selected) {
								entry2.selected = false;
								current4.pendingCount++;
								return;
							} else if (current4.pendingCount <= 0) {
								return;
							} else {
								entry2.selected = true;
								current4.pendingCount--;
								return;
							}
						}
						return;
					} else {
						return;
					}
				} else if (this.itemId != 37016) {
					return;
				} else {
					FormDefinition current5 = (FormDefinition) getItem(this.selectedIndex);
					if (this.focus == 12 && current5 != null) {
						NumberedEntry entry3 = current5.getEntryAt(this.selectedSub);
						// Mode 37016, tab 12: removes one point from an entry that has any,
						// returning it to columnCount and adding totalWeight to balance.
						if (entry3 != null && entry3.code > 0) {
							this.balance += this.totalWeight;
							current5.columnCount++;
							entry3.code--;
							entry3.refreshLabel();
							return;
						}
						return;
					} else if (this.focus == 13 && current5 != null) {
						NumberedEntry entry4 = current5.getAltEntryAt(this.selectedSub);
						if (entry4 != null) {
							// Mode 37016, tab 13: toggling adds totalCost to balance when set and
							// takes it off when cleared, so two toggles leave balance unchanged.
							entry4.selected = !entry4.selected;
							if (entry4.selected) {
								this.balance += this.totalCost;
								return;
							} else {
								this.balance -= this.totalCost;
								return;
							}
						}
						return;
					} else {
						return;
					}
				}
			case 10:
				FormDefinition current6 = getCurrentItem();
				if (this.focus == 13 && current6 != null) {
					NumberedEntry entry5 = current6.getAltEntryAt(this.selectedSub);
					if (entry5 != null) {
						// Opens a MenuCommand screen for the selected alternative entry's index.
						MainCanvas.instance.setScreen(new MenuCommand(36970, this, entry5.index));
						return;
					}
					return;
				}
				return;
			default:
				break;
		}
		// Reached only by command 5 while a tab has focus and by commands no case handles.
		handleAction(command, 0, true, true, false);
	}

	@Override
	public final int getItemCount() {
		FormDefinition current = getCurrentItem();
		if (this.focus == 12 && current != null) {
			return current.entryCount();
		}
		if (this.focus == 13 && current != null && this.selectedSub < current.altCount() - 1) {
			return current.altCount();
		}
		if (this.focus != 11 || MainCanvas.instance.viewHeight >= 160 || current == null) {
			return 0;
		}
		// Tab 11 on short views: e.g. 20 groups, rowHeight 12, prefix 2 and 3 value lines give 13
		// plus getVisibleRows().
		return current.groupCount() - MainCanvas.instance.rowHeight + this.prefixLength + current.values.length + getVisibleRows();
	}

	@Override
	public final int getSubCount() {
		FormDefinition current = getCurrentItem();
		if (current == null || current.values == null) {
			return this.prefixLength;
		}
		return this.prefixLength + current.values.length;
	}

	@Override
	public final boolean isEnabled() {
		return false;
	}
}

/*
 * Shows a tabbed screen with nine tab icons. Tabs 2 and 5 list entries from packets 62448 and
 * 62464, and every other tab shows a summary. On screens shorter than 160 pixels the summary is
 * text from packet 62016. On taller screens it is a drawn panel decoded from packet 62019: one
 * vertical bar per slot record, then rows taken from a header record. loadResources requests only
 * data that is still null, and onResourceLoaded decodes each reply. isComplete reports ready once
 * both lists and the summary data for the current screen height are present. Command 1 opens a
 * screen that depends on the tab.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ItemSlotScreen extends ItemGridScreen {
	/**
	 * These images are queued only on screens at least 160 pixels tall, where the drawn panel uses
	 * them.
	 */
	private Integer iconTop = new Integer(0xA18A);
	private Integer iconMid = new Integer(0xA188);
	private Integer iconBottom = new Integer(0xA189);
	private Integer iconLeft = new Integer(0xA18B);
	private Integer iconPlus = new Integer(0xA128);
	private Integer iconRight = new Integer(0xA18D);
	private Integer iconBar = new Integer(0xA18E);
	private Integer iconAlt = new Integer(0xA18F);
	private Integer iconInfo = new Integer(0xA190);
	private Integer iconClose = new Integer(0xA1F9);
	private String[] labels;
	private Vector savedItems;
	private FormDefinition header;
	private FormDefinition[] slots;
	/**
	 * The image id taken from header.code; it stays null when the code is -1.
	 */
	private Integer badge;
	/**
	 * Passed unchanged to MarketPanel when tab 0 is opened.
	 */
	private int mode;

	public ItemSlotScreen(BaseScreen parent, int startMode) {
		super(36873, parent);
		tabIcons = new Integer[]{new Integer(32769), new Integer(32770),
				new Integer(32768), new Integer(32771), new Integer(32772),
				new Integer(32773), new Integer(32830), new Integer(32831),
				new Integer(32833),};
		mode = startMode;

		if (MainCanvas.instance.viewHeight >= 160) {
			queueImage(iconTop);
			queueImage(iconMid);
			queueImage(iconBottom);
			queueImage(iconLeft);
			queueImage(iconPlus);
			queueImage(iconRight);
			queueImage(iconBar);
			queueImage(iconInfo);
			queueImage(iconAlt);
			queueImage(iconClose);
		}
	}

	public final void onShow() {
		super.onShow();
		Vector list = null;
		// Only tabs 2 and 5 show a list; every other tab falls through to the summary drawing.
		if (selectedIndex == 2) {
			list = items;
		} else if (selectedIndex == 5) {
			list = savedItems;
		}

		if (list == null) {
			int barHeight;
			int x;
			int rowY;
			Image iconImage;
			int hpItem;
			if (MainCanvas.instance.viewHeight < 160) {
				drawLines(0, null, labels, true);
			} else {
				Image barImage = getImage(iconBar);
				// The red fill sits inside a 1-pixel inset at the top and bottom of the bar image,
				// hence the minus 2.
				barHeight = barImage.getHeight() - 2;
				x = MainCanvas.instance.contentLeft;
				rowY = MainCanvas.instance.contentTop;
				MainCanvas.instance.textStyle.drawString(header.label, x, rowY,
						20);
				rowY += MainCanvas.instance.rowSpacing + 1;

				int slotIndex;
				for (slotIndex = 0; slotIndex < slots.length; ++slotIndex) {
					MainCanvas.instance.drawImage(barImage, x, rowY, 20);
					// Despite its name, hpY holds an x position, and hpItem holds the y position.
					int hpY = x + 2;
					hpItem = rowY + 2;
					MainCanvas.instance.drawSprite(
							getSprite(slots[slotIndex].iconId,
									WalkerSprite.frameCount(), 5),
							-1, 10, hpY + 1, hpItem, false, -1);
					// Key 26 is taken as the current value and key 5 as the maximum. fillHeight is
					// the empty part measured from the top, so red grows from the bottom. With
					// barHeight 30, maximum 100 and current 40, fillHeight is 18 and the red part
					// is 12 pixels tall. A maximum of 0 draws no red, and clamping covers current
					// values above the maximum or below 0.
					ItemData hpValue = slots[slotIndex].findByKey(26);
					ItemData maxValue = slots[slotIndex].findByKey(5);
					if (hpValue != null && maxValue != null) {
						int fillHeight = maxValue.code == 0 ? barHeight
								: barHeight * (maxValue.code - hpValue.code)
										/ maxValue.code;
						if (fillHeight > barHeight) {
							fillHeight = barHeight;
						} else if (fillHeight < 0) {
							fillHeight = 0;
						}

						MainCanvas.instance.graphics.setColor(0xff0000);
						MainCanvas.instance.graphics.fillRect(x + 1, rowY
								+ fillHeight + 1, 2, barHeight - fillHeight);
					}

					// Bars run left to right, and the badge and the header icon follow on the same
					// row.
					x += barImage.getWidth();
				}

				if (badge != null) {
					iconImage = getImage(badge);
					MainCanvas.instance.drawImage(iconImage, x, rowY, 20);
					x += iconImage.getWidth();
				}

				if (header.iconId != null) {
					iconImage = getImage(header.iconId);
					MainCanvas.instance
					.drawImage(iconImage, x, rowY, 20);
					x += iconImage.getWidth();
				}

				Image plusImage = getImage(iconPlus);
				int labelY = rowY + barHeight + 5;
				x = MainCanvas.instance.contentLeft;
				drawItemRow(null, iconInfo, 33, header, x, labelY);
				labelY += plusImage.getHeight() + 1;
				plusImage = getImage(iconPlus);
				labelY += plusImage.getHeight() >> 1;
				x = MainCanvas.instance.textStyle.drawString(getLine(11), x,
						labelY, 6);
				drawBar(header, 17, 21, -1, x, labelY, iconRight, iconPlus, true);
				labelY += (plusImage.getHeight() >> 1) + 2;
				x = MainCanvas.instance.contentLeft;
				hpItem = x;
				hpItem = drawItemRow(iconTop, iconInfo, 5, header, hpItem,
						labelY);
				hpItem = drawItemRow(iconMid, iconInfo, 61, header, hpItem,
						labelY);
				labelY += getImage(iconTop).getHeight() + 2;
				x = MainCanvas.instance.contentLeft;
				hpItem = x;
				hpItem = drawItemRow(iconBottom, iconInfo, 62, header, hpItem,
						labelY);
				hpItem = drawItemRow(iconLeft, iconInfo, 59, header, hpItem,
						labelY);
				labelY += getImage(iconTop).getHeight() + 2;
				x = MainCanvas.instance.contentLeft;
				hpItem = x;
				hpItem = drawItemRow(iconClose, iconInfo, 66, header, hpItem,
						labelY);
			}
		} else {
			drawTextList(null, null, list, false);
		}

		// The highlighted tab is offset by one from selectedIndex.
		drawLabels(10, 1 + selectedIndex, null, null);
	}

	public final boolean isComplete() {
		boolean ready = super.isComplete() && items != null
				&& savedItems != null;
		// Short screens wait for labels and tall ones for slots, matching what onShow draws on
		// each.
		if (MainCanvas.instance.viewHeight < 160) {
			ready = labels != null && ready;
		} else {
			ready = slots != null && ready;
		}

		return ready;
	}

	public final void loadResources() {
		super.loadResources();
		if (MainCanvas.instance.viewHeight < 160) {
			if (labels == null) {
				ServerConnection.session.sendStrings(this, 62016,
						ServerConnection.session.strings, true);
			}
		} else if (slots == null) {
			ServerConnection.session.sendEmptyPacket(this, 62019);
		}

		if (items == null) {
			ServerConnection.session.sendEmptyPacket(this, 62448);
		}

		if (savedItems == null) {
			ServerConnection.session.sendEmptyPacket(this, 62464);
		}
	}

	public final void onResourceLoaded(byte kind, byte sub, int id, byte[] data) {
		super.onResourceLoaded(kind, sub, id, data);
		if (kind == 0) {
			if (id == 62016) {
				Vector jkeys = ByteDataReader.readRecords(data,
						new ReadCursor(4), false, false, true, true, false,
						true);
				labels = ByteDataReader.wrapText(null, jkeys, -1, null);
			} else if (id == 62448) {
				items = ByteDataReader.readEntryList(data, 0, true, false,
						false);
			} else if (id == 62464) {
				savedItems = ByteDataReader.readEntryList(data, 0, true,
						false, false);
			} else if (id == 62019) {
				// The payload is an int count, then count slot records, then one header record,
				// all read through a single cursor.
				ReadCursor cursor = new ReadCursor(0);
				int count = ByteDataReader.readInt(data, cursor.pos);
				cursor.pos += 4;
				FormDefinition[] entries = new FormDefinition[count];
				for (int i = 0; i < count; i++) {
					entries[i] = ByteDataReader.readRecord(data, cursor,
							true, true, false, false, false, false, true,
							false, false, true);
					// 65535 marks a missing icon
					if (entries[i].iconId.intValue() == 65535) {
						entries[i].iconId = null;
					}

					queueImage(entries[i].iconId);
				}

				header = ByteDataReader.readRecord(data, cursor, true, true,
						false, false, true, false, true, false, false,
						true);
				if (header.iconId.intValue() == 65535) {
					header.iconId = null;
				}

				queueImage(header.iconId);

				// A header code of -1 means there is no badge; queueImage is still called with
				// whatever badge holds.
				if (header.code != -1) {
					badge = new Integer(header.code);
				}

				queueImage(badge);
				header.groups = header.entries;
				// Loads the images just queued. slots is set last because isComplete and onShow
				// treat a non-null slots as a fully decoded panel.
				super.loadResources();
				slots = entries;
			}
		}
	}

	public final void onCommand(int command) {
		switch (command) {
		case 0:
		default:
			// Command 0 and every unhandled command go to handleAction, which is told whether the
			// current tab is a list.
			handleAction(command, tabIcons.length, selectedIndex == 2
					|| selectedIndex == 5, true, false);
			break;
		case 1:
			switch (selectedIndex) {
			case 0:
				// Clearing labels and slots makes loadResources request the summary again when
				// this screen is shown next.
				labels = null;
				slots = null;
				MainCanvas.instance.setScreen(new MarketPanel(this, -1,
						mode));
				return;
			case 1:
				MainCanvas.instance.setScreen(new CharacterScreen(36901,
						this, -1, new byte[]{11, 12, 13, 14}));
				return;
			case 2:
				ItemData target = getItem(selectedSub);
				if (target != null) {
					// Clearing items makes the tab-2 list reload on return; tab 5 keeps
					// savedItems.
					items = null;
					MainCanvas.instance.setScreen(new MenuCommand(36903,
							this, target));
				}
				return;
			case 3:
				MainCanvas.instance.setScreen(new GridLayoutScreen(36904,
						this, -1));
				return;
			case 4:
				MainCanvas.instance.setScreen(new InventoryPanel(36905, this,
						-1));
				return;
			case 5:
				target = BaseScreen.itemAt(savedItems, selectedSub);
				if (target != null) {
					MainCanvas.instance.setScreen(new MenuCommand(36906, this,
							target));
				}
				return;
			case 6:
				labels = null;
				slots = null;
				MainCanvas.instance.setScreen(new InventoryPanel(36941, this,
						-1));
				return;
			case 7:
				labels = null;
				slots = null;
				MainCanvas.instance.setScreen(new ItemEditor(36942, this, -1,
						-1));
				return;
			case 8:
				labels = null;
				slots = null;
				MainCanvas.instance.setScreen(new InventoryPanel(36947, this,
						-1));
				return;
			default:
				return;
			}
		}

	}

	public final int getItemCount() {
		if (selectedIndex == 2) {
			return items.size();
		} else if (selectedIndex == 5) {
			return savedItems.size();
		} else {
			// Before labels arrive the count is 0. Otherwise, with 20 labels, a rowHeight of 8 and
			// 6 visible rows, it returns 18.
			return labels != null ? labels.length
					- MainCanvas.instance.rowHeight + getVisibleRows() : 0;
		}
	}
}

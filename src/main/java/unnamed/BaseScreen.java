/*
 * Base class for screens that load their own text, images, MIDI sounds and optional help text,
 * then draw lists, bars and scrollbars and turn pointer and key input into selection changes.
 * loadResources first tries local records by type (4 text, 2 images, 5 sounds) and asks the server
 * session for anything missing; onResourceLoaded takes the replies, stores them as records and
 * fills the same tables. isReady and isComplete say when enough has arrived to draw. Drawing and
 * input use the shared MainCanvas.instance layout fields plus this screen's
 * selectedIndex/scrollTop for a horizontal grid and selectedSub/subScroll for a vertical list.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public abstract class BaseScreen {

	public static int TYPE_NONE = 0;
	public static int TYPE_FIRST = 1;
	public static int TYPE_SECOND = 2;
	public Integer imageId;

	public static final Integer checkIconId = new Integer(2);
	public static final Integer focusIconId = new Integer(40960);
	public static final Integer cursorIconId = new Integer(40961);
	public static final Integer panelIconId = new Integer(3);
	public static final Integer markIconId = new Integer(41362);
	public static final Integer arrowIconId = new Integer(40963);
	/**
	 * Record id used both to read this screen's text lines locally and to match the text reply in
	 * onResourceLoaded.
	 */
	public int itemId;
	public String[] textLines;
	/**
	 * Set once the text lookup has run, so loadResources reads the record and sends the request at
	 * most once per screen.
	 */
	public boolean textRequested;
	private String[] helpLines;
	private boolean helpRequested;
	/**
	 * Ids still waiting for data; an id stays here after a failed local load until a server reply
	 * removes it, which keeps isComplete false.
	 */
	public Vector pendingImageIds;
	/**
	 * Ids whose local load failed and whose request has been sent; loadResources skips these so
	 * the request is not repeated.
	 */
	public Vector failedImageIds;
	public Vector pendingSoundIds;
	public Vector failedSoundIds;
	/**
	 * Loaded resources keyed by Integer id; access is guarded by locking the matching pending
	 * vector, not the table itself.
	 */
	public Hashtable images = new Hashtable();
	public Hashtable sounds = new Hashtable();
	/**
	 * Sprite cache built lazily by getSprite, one sprite per image id.
	 */
	public Hashtable sprites;
	/**
	 * Grid cursor and first visible grid column; kept within visibleColumns of each other by
	 * setSelection, handleAction and handleScrollClick.
	 */
	public int selectedIndex;
	public int scrollTop;
	/**
	 * List cursor and first visible list row, used by the text list drawers and by up/down
	 * handling.
	 */
	public int selectedSub;
	public int subScroll;
	public boolean dismissed;
	public boolean active;
	/**
	 * Screen that handleAction code 0 returns to, and that reload is passed on to.
	 */
	public BaseScreen parent;
	public Vector items;
	public static int rawValue;
	/**
	 * Filled by updateChecksum from rawValue and zeroed by takeChecksum after each read.
	 */
	public static int checksum;

	/**
	 * Queues the screen's own image unless imageId is -1, and the help panel icon when help is
	 * shown; nothing loads until loadResources runs.
	 */
	public BaseScreen(int itemId, int imageId, BaseScreen parent) {
		this.itemId = itemId;
		this.pendingSoundIds = new Vector();
		this.failedSoundIds = new Vector();
		this.pendingImageIds = new Vector();
		this.failedImageIds = new Vector();
		this.parent = parent;
		if (imageId != -1) {
			this.imageId = new Integer(imageId);
			this.pendingImageIds.addElement(this.imageId);
		}

		if (showsHelp()) {
			this.pendingImageIds.addElement(panelIconId);
		}

		MainCanvas.instance.clickable = true;
	}

	/**
	 * Help is used only with a live session whose setting slot 10 equals 1; a null session means
	 * no help.
	 */
	public boolean showsHelp() {
		return ServerConnection.session != null && ServerConnection.session.settings[10] == 1;
	}

	/**
	 * Sounds are queued only when setting slot 0 is 1; ids already loaded or already pending are
	 * ignored, so repeated calls add each id once.
	 */
	public final void queueSound(Integer soundId) {
		if (soundId == null) {
			return;
		} else if (ServerConnection.session.settings[0] == 1) {
			synchronized (this.pendingSoundIds) {
				if (this.sounds.get(soundId) == null && !this.pendingSoundIds.contains(soundId)) {
					this.pendingSoundIds.addElement(soundId);
				}

				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Queues an id only if it is neither loaded nor pending; loading happens later in
	 * loadResources.
	 */
	public final void queueImage(Integer imageId) {
		if (imageId == null) {
			return;
		} else {
			synchronized (this.pendingImageIds) {
				if (this.images.get(imageId) == null && !this.pendingImageIds.contains(imageId)) {
					this.pendingImageIds.addElement(imageId);
				}

				return;
			}
		}
	}

	/**
	 * Ready means text lines exist, no sound is pending and the screen is not dismissed; when help
	 * is shown, help lines must also exist. Pending images do not count here.
	 */
	public final boolean isReady() {
		boolean ready;
		ready = this.textLines != null && this.pendingSoundIds.size() == 0 && !this.dismissed;
		if (ready && this.showsHelp()) {
			if (this.helpLines != null) {
				return true;
			} else {
				return false;
			}
		}
		return ready;
	}

	/**
	 * Stricter than isReady: every queued image must also be loaded or answered by the server.
	 */
	public boolean isComplete() {
		if (this.isReady() && this.pendingImageIds.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each pass tries local records first and sends a server request only for what is missing, so
	 * it can be called repeatedly while waiting for replies.
	 */
	public void loadResources() {
		// Help text has no local record, so it is always requested, once per screen.
		if (this.helpLines == null && showsHelp() && !this.helpRequested) {
			this.helpRequested = true;
			ServerConnection.session.sendEmptyPacket(this, 61460);
		}

		if (this.textLines == null && !this.textRequested) {
			this.textRequested = true;
			byte[] record;
			// Text record of type 4 under itemId; if present its strings are read from offset 0.
			if ((record = ServerConnection.session.readRecords((byte) 4, this.itemId)) != null) {
				this.textLines = ByteDataReader.readStrings(record, 0);
			}

			if (this.textLines == null) {
				ServerConnection.session.sendIntFlag(this, 61440, this.itemId, false);
			}
		}

		// Walks the pending vector backwards so removeElementAt(i) only shifts entries already
		// visited.
		synchronized (this.pendingImageIds) {
			int i = this.pendingImageIds.size() - 1;
			while (i >= 0) {
				Integer id = (Integer) this.pendingImageIds.elementAt(i);
				// An id whose image is already in the table is just dropped from the pending
				// vector.
				if (this.images.get(id) == null) {
					if (this.failedImageIds.contains(id)) {
						--i;
						continue;
					}

					Image image = null;
					byte[] data;
					if ((data = ServerConnection.session.readRecords((byte) 2, id.intValue())) != null) {
						image = ByteDataReader.createImage(id, data, 0);
					}

					// A missing record or an undecodable image both lead to one server request
					// under code 61461; the id is marked failed but stays pending until
					// onResourceLoaded handles the reply.
					if (image == null) {
						ServerConnection.session.sendIntFlag(this, 61461, id.intValue(), false);
						this.failedImageIds.addElement(id);
						--i;
						continue;
					}

					this.images.put(id, image);
				}

				this.pendingImageIds.removeElementAt(i);
				--i;
			}
		}

		// Same backward pass as for images, with type 5 records turned into MIDI players and code
		// 61450 for requests.
		synchronized (this.pendingSoundIds) {
			int k = this.pendingSoundIds.size() - 1;
			while (k >= 0) {
				Player sound;

				Integer id2 = (Integer) this.pendingSoundIds.elementAt(k);
				if (this.sounds.get(id2) == null) {
					if (this.failedSoundIds.contains(id2)) {
						--k;
						continue;
					}

					sound = null;
					byte[] data;
					if ((data = ServerConnection.session.readRecords((byte) 5, id2.intValue())) != null) {
						sound = ByteDataReader.createMidiPlayer(id2, data, 0, data.length);
					}

					if (sound == null) {
						ServerConnection.session.sendIntFlag(this, 61450, id2.intValue(), false);
						this.failedSoundIds.addElement(id2);
						--k;
						continue;
					}

					this.sounds.put(id2, sound);
				}

				this.pendingSoundIds.removeElementAt(k);
				--k;
			}
		}
	}

	/**
	 * Moves every loaded image id back to pending and clears the table, so loadResources decodes
	 * them again; the nested lock on pendingImageIds is reentrant. Each parent screen up the chain
	 * is reloaded the same way.
	 */
	public void reload() {
		synchronized (this.pendingImageIds) {
			Enumeration keys = this.images.keys();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				this.pendingImageIds.addElement(key);
			}

			this.images.clear();
			this.loadResources();
		}

		if (this.parent != null) {
			this.parent.reload();
		}
	}

	public int getKind() {
		return TYPE_NONE;
	}

	/**
	 * Clears the dismissed flag, which isReady checks, before showing this screen again.
	 */
	public void reopen(int index) {
		this.dismissed = false;
		MainCanvas.instance.setScreen(this);
	}

	public abstract void onCommand(int command);

	public void onBack(int index) {
		return;
	}

	public boolean isFocusable() {
		return true;
	}

	public boolean isVisible() {
		return true;
	}

	public abstract boolean onPointer(int x, int y);

	public abstract void onShow();

	/**
	 * Each reply starts with a two-byte unsigned id and the payload follows at offset 2. Text,
	 * images and sounds are written back as records of the same type used by loadResources, so a
	 * later load finds them locally.
	 */
	public void onResourceLoaded(byte type, byte subtype, int id, byte[] data) {
		if (id == 61440) {
			int textId = ByteDataReader.readUnsignedShort(data, 0);
			// Text for another item id is ignored.
			if (textId == this.itemId) {
				ServerConnection.session.writeRecord(null, data, (byte) 4, textId, true, false);
				this.textLines = ByteDataReader.readStrings(data, 2);
			}
		} else if (id == 61461) {
			Integer loadedImageId = new Integer(ByteDataReader.readUnsignedShort(data, 0));
			synchronized (this.pendingImageIds) {
				// Only replies for ids still pending are accepted; the id leaves both pending and
				// failed vectors even if decoding fails, so the screen can still become complete.
				if (this.pendingImageIds.contains(loadedImageId)) {
					ServerConnection.session.writeRecord(null, data, (byte) 2, loadedImageId.intValue(), true, false);
					Image image;
					if ((image = ByteDataReader.createImage(loadedImageId, data, 2)) != null) {
						this.images.put(loadedImageId, image);
					}

					this.pendingImageIds.removeElement(loadedImageId);
					this.failedImageIds.removeElement(loadedImageId);
				}
			}
		} else if (id == 61450) {
			Integer loadedSoundId = new Integer(ByteDataReader.readUnsignedShort(data, 0));
			synchronized (this.pendingSoundIds) {
				if (this.pendingSoundIds.contains(loadedSoundId)) {
					ServerConnection.session.writeRecord(null, data, (byte) 5, loadedSoundId.intValue(), true, false);
					Player sound;
					// The player is built from the bytes after the two-byte id, hence length
					// data.length - 2.
					if ((sound = ByteDataReader.createMidiPlayer(loadedSoundId, data, 2, data.length - 2)) != null) {
						this.sounds.put(loadedSoundId, sound);
					}

					this.pendingSoundIds.removeElement(loadedSoundId);
					this.failedSoundIds.removeElement(loadedSoundId);
				}
			}
		} else if (id == 61460) {
			// Help text is one string, wrapped to secondaryColumnCount and not stored as a record.
			String str = ByteDataReader.readString(data, new ReadCursor(0));
			helpLines = ByteDataReader.wrapText(str, null, MainCanvas.instance.secondaryColumnCount, null);
		}
	}

	public void onScroll(int index) {
		MainCanvas.instance.setScreen(this);
	}

	/**
	 * With stop false the player starts; with stop true it stops, and also closes when close is
	 * true. Nothing happens unless setting slot 0 is 1 and the player is loaded.
	 */
	public final void controlSound(Integer id, boolean stop, boolean close) {
		if (id == null) {
			return;
		}

		Player player;

		if (ServerConnection.session.settings[0] != 1 || ((player = (Player) this.sounds.get(id)) == null)) {
			return;
		}

		try {
			if (stop) {
				player.stop();
				if (!close) {
					return;
				}

				player.close();
			} else {
				player.start();
			}
		} catch (Throwable e) {
			// A failing player is removed from the table, so a later queueSound for the same id
			// queues it again.
			synchronized (this.pendingSoundIds) {
				this.sounds.remove(id);
				ServerConnection.session.logError("PlayTone", id.toString(), e, true, false);
			}
		}
	}

	/**
	 * A null id gives the progress screen's placeholder image; an id that is not loaded gives
	 * null.
	 */
	public final Image getImage(Integer imageId) {
		if (imageId == null) {
			return MainCanvas.instance.progressScreen.placeholderImage;
		}
		return (Image) this.images.get(imageId);
	}

	/**
	 * columns and rows give the frame count across and down; frame size is the image size divided by
	 * them, kept at least 1: a 64 by 16 image with columns 4 and rows 0 gives 16 by 16 frames.
	 */
	public final Sprite getSprite(Integer imageId, int columns, int rows) {
		if (imageId == null) {
			return null;
		}

		// A null image is not cached, so later calls try again once the image arrives.
		if (this.sprites == null) {
			this.sprites = new Hashtable();
		}

		Sprite sp = (Sprite) this.sprites.get(imageId);
		if (sp == null) {
			Image img;
			if ((img = getImage(imageId)) == null) {
				return null;
			}

			int width = img.getWidth();
			if (columns > 0 && (width = width / columns) < 1) {
				width = 1;
			}

			int height = img.getHeight();
			if (rows > 0 && (height = height / rows) < 1) {
				height = 1;
			}

			try {
				// If the frame size is refused, the whole image is used as a single frame; only
				// when that also fails does the call return null.
				sp = new Sprite(img, width, height);
			} catch (Throwable exception) {
				try {
					sp = new Sprite(img, img.getWidth(), img.getHeight());
				} catch (Throwable ignored) {
					sp = null;
				}
			}

			if (sp == null) {
				return null;
			} else {
				this.sprites.put(imageId, sp);
			}
		}

		return sp;
	}

	/**
	 * Draws the track end pieces at startY and endY and a line between them. The thumb moves over
	 * the track left after the top piece and the thumb height: with startY 20, endY 120,
	 * imageHeight 10, thumb height 10, total 15, visible 5 and subScroll 5, it sits at 20 + 10 + 5
	 * * 80 / 10 = 70. No thumb is drawn when everything fits.
	 */
	public final void drawScrollbar(int total, int visible, int startY, int endY, boolean withIcon) {
		MainCanvas.instance.drawImage(MainCanvas.instance.bulletImage, MainCanvas.instance.panelRight, startY, 17);
		MainCanvas.instance.drawImage(MainCanvas.instance.tileImage, MainCanvas.instance.panelRight, endY, 17);
		MainCanvas.instance.graphics.setColor(0);
		MainCanvas.instance.graphics.drawLine(MainCanvas.instance.panelRight, startY + MainCanvas.instance.imageHeight, MainCanvas.instance.panelRight, endY);

		if (withIcon) {
			MainCanvas.instance.drawImage(getImage(checkIconId), MainCanvas.instance.centerX, startY + 2, 33);
		}

		if (total > visible) {
			MainCanvas.instance.drawImage(MainCanvas.instance.backgroundImage, MainCanvas.instance.panelRight, startY + MainCanvas.instance.imageHeight + (this.subScroll * (endY - startY - MainCanvas.instance.imageHeight - MainCanvas.instance.backgroundImage.getHeight())) / (total - visible), 17);
		}

	}

	/**
	 * The left arrow shows when columns are hidden before scrollTop, the right one when items
	 * remain past the visible columns; reverse switches to the other image pair.
	 */
	public final void drawPageArrows(int total, int y, boolean reverse) {
		if (this.scrollTop > 0) {
			MainCanvas.instance.drawImage(reverse ? MainCanvas.instance.arrowImage : MainCanvas.instance.gemImage, MainCanvas.instance.arrowX, y, 20);
		}

		if (this.scrollTop + MainCanvas.instance.visibleColumns < total) {
			MainCanvas.instance.drawImage(reverse ? MainCanvas.instance.bannerImage : MainCanvas.instance.shadowImage, MainCanvas.instance.rightSpacing, y, 24);
		}

	}

	public static void drawMark(int x, int y) {
		MainCanvas.instance.drawImage(MainCanvas.instance.iconFrame, x, y, 3);
	}

	/**
	 * Fills one row band from one pixel left of and above the text origin, rowSpacing tall.
	 */
	public static void drawHighlight(int y) {
		MainCanvas.instance.graphics.setColor(12560253);
		MainCanvas.instance.graphics.fillRect(MainCanvas.instance.contentLeft - 1, y - 1, MainCanvas.instance.contentWidth + 1, MainCanvas.instance.rowSpacing);
	}

	/**
	 * An id of -1 leaves that side without a label.
	 */
	public final void drawLabels(int leftId, int rightId, String leftKey, String rightKey) {
		if (leftId != -1) {
			drawChoice(true, getLine(leftId), leftKey);
		}

		if (rightId != -1) {
			drawChoice(false, getLine(rightId), rightKey);
		}

	}

	/**
	 * Empty or null labels draw nothing; without a key the hint defaults to "1" on the left and
	 * "3" on the right.
	 */
	public static void drawChoice(boolean left, String label, String key) {
		if (label != null && label.length() > 0) {
			if (key == null) {
				key = left ? "1" : "3";
			}

			MainCanvas.instance.textStyle.drawString(label, left ? MainCanvas.instance.leftX : MainCanvas.instance.rightX, MainCanvas.instance.bottomY, (left ? 4 : 8) | 0x10);
			MainCanvas.instance.hintStyle.drawString(key, left ? MainCanvas.instance.innerLeft : MainCanvas.instance.innerRight, MainCanvas.instance.bottomY, 17);
		}
	}

	public final void drawTitle() {
		MainCanvas.instance.leftMenuStyle.drawString(this.getLine(0), MainCanvas.instance.centerX, MainCanvas.instance.viewTop + (MainCanvas.instance.pageSize >> 1), 17);
		if (this.isEnabled()) {
			drawPointer(0, 0);
		}
	}

	/**
	 * The square is cellSize wide when isFlagThree holds, else rowSpacing + 4; isInside tests the
	 * same square.
	 */
	public static void drawPointer(int x, int y) {
		int size = ServerConnection.isFlagThree() ? ((int) MainCanvas.instance.cellSize) : MainCanvas.instance.rowSpacing + 4;
		MainCanvas.instance.graphics.setColor(16711680);
		MainCanvas.instance.graphics.fillRect(x, y, size, size);
	}

	public final boolean isInside(int x, int y) {
		int size = ServerConnection.isFlagThree() ? ((int) MainCanvas.instance.cellSize) : MainCanvas.instance.rowSpacing + 4;
		// inRect uses strict bounds, so points on the square's edges miss.
		return inRect(x, y, 0, 0, 0 + size, 0 + size);
	}

	/**
	 * Draws visibleColumns slots from scrollTop across the grid row. showIcon needs ListItem
	 * entries and showLabel needs NumberedEntry entries, with showIcon taking precedence; showMark
	 * also casts to ListItem.
	 */
	public final void drawList(Vector list, boolean dimmed, boolean showCross, boolean showIcon, boolean showMark, boolean showLabel) {
		this.drawPageArrows(list == null ? 0 : list.size(), MainCanvas.instance.innerTop, true);

		int x = MainCanvas.instance.firstItemX;
		int i = this.scrollTop;
		while (i < this.scrollTop + MainCanvas.instance.visibleColumns) {
			ItemData item = itemAt(list, i);
			if (item != null) {
				if (showCross) {
					MainCanvas.instance.drawImage(MainCanvas.instance.blankIcon, x, MainCanvas.instance.gridTop, 3);
				}

				MainCanvas.instance.drawImage(getImage(item.iconId), x, MainCanvas.instance.gridTop, 3);
				if (showIcon) {
					ListItem listItem = (ListItem) item;
					// Text over the icon is drawn only for items whose itemId is above 1.
					if (listItem.itemId > 1) {
						MainCanvas.instance.iconStyle.drawString(listItem.text, x, MainCanvas.instance.gridTop, 3);
					}
				} else if (showLabel) {
					NumberedEntry entry;
					((entry = (NumberedEntry) item).selected ? MainCanvas.instance.iconStyle : MainCanvas.instance.leftMenuStyle).drawString(entry.label, x, MainCanvas.instance.gridTop, 3);
				}

				if (showMark) {
					if (((ListItem) item).kind == 1) {
						MainCanvas.instance.drawImage(getImage(markIconId), x, MainCanvas.instance.gridTop, 3);
					}
				}
			} else {
				MainCanvas.instance.drawImage(dimmed ? MainCanvas.instance.blankIcon : MainCanvas.instance.cursorImage, x, MainCanvas.instance.gridTop, 3);
			}

			if (i == this.selectedIndex) {
				BaseScreen.drawMark(x, MainCanvas.instance.gridTop);
			}

			x += MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap;
			++i;
		}
	}

	/**
	 * The title and subtitle each take one row, leaving rowHeight minus that count for items from
	 * subScroll. Null entries take no row. Returns the y below the last row drawn.
	 */
	public final int drawTextList(String title, String subtitle, Vector items, boolean itemHighlight) {
		int y = MainCanvas.instance.contentTop;
		int rowCount = 0;

		if (title != null) {
			rowCount++;
			MainCanvas.instance.textStyle.drawString(title, MainCanvas.instance.contentLeft, y, 20);
			y += MainCanvas.instance.rowSpacing;
		}

		if (subtitle != null) {
			rowCount++;
			MainCanvas.instance.textStyle.drawString(subtitle, MainCanvas.instance.contentLeft, y, 20);
			y += MainCanvas.instance.rowSpacing;
		}

		int index = this.subScroll;
		while (index < this.subScroll + MainCanvas.instance.rowHeight - rowCount) {
			ItemData item;
			if ((item = itemAt(items, index)) != null) {
				if (index == this.selectedSub) {
					BaseScreen.drawHighlight(y);
				}

				// With itemHighlight the entries must be NumberedEntry; selected ones use
				// rightMenuStyle.
				if (itemHighlight) {
					NumberedEntry entry;
					((entry = (NumberedEntry) item).selected ? MainCanvas.instance.rightMenuStyle : MainCanvas.instance.textStyle).drawString(entry.name, MainCanvas.instance.contentLeft, y, 20);
				} else {
					MainCanvas.instance.textStyle.drawString(item.name, MainCanvas.instance.contentLeft, y, 20);
				}

				y += MainCanvas.instance.rowSpacing;
			}

			++index;
		}

		this.drawScrollbar(items == null ? 0 : items.size(), MainCanvas.instance.rowHeight - rowCount, MainCanvas.instance.titleY + rowCount * MainCanvas.instance.rowSpacing, MainCanvas.instance.hintY, title != null || subtitle != null);
		return y;
	}

	/**
	 * One row per entry from subScroll; the entry whose code equals checkedCode gets the
	 * cursorIconId image at the right edge, the others get the focusIconId image.
	 */
	public final int drawChoiceList(String title, Vector items, int checkedCode) {
		Image markImage = getImage(cursorIconId);
		Image plainImage = getImage(focusIconId);
		int y = MainCanvas.instance.contentTop;
		int rowCount = 0;
		if (title != null) {
			++rowCount;
			MainCanvas.instance.textStyle.drawString(title, MainCanvas.instance.contentLeft, y, 20);
			y += MainCanvas.instance.rowSpacing;
		}

		int index = this.subScroll;
		while (index < this.subScroll + MainCanvas.instance.rowHeight - rowCount) {
			ItemData item;
			if ((item = itemAt(items, index)) != null) {
				if (index == this.selectedSub) {
					BaseScreen.drawHighlight(y);
				}

				MainCanvas.instance.textStyle.drawString(item.name, MainCanvas.instance.contentLeft, y, 20);
				MainCanvas.instance.drawImage(checkedCode == item.code ? markImage : plainImage, MainCanvas.instance.contentLeft + MainCanvas.instance.contentWidth - 1, y, 24);
				y += MainCanvas.instance.rowSpacing;
			}

			++index;
		}

		this.drawScrollbar(items == null ? 0 : items.size(), MainCanvas.instance.rowHeight - rowCount, MainCanvas.instance.titleY + rowCount * MainCanvas.instance.rowSpacing, MainCanvas.instance.hintY, title != null);
		return y;
	}

	/**
	 * Both lists scroll as one: indexes past the first list continue into the second. With a first
	 * list of 3, subScroll 2 and 4 free rows, it draws first[2], then second[0], second[1] and
	 * second[2]. rowCount is the number of rows already used above.
	 */
	public final int drawMixedList(int rowCount, String title, Vector first, Vector second) {
		int i;
		int y = MainCanvas.instance.contentTop + rowCount * MainCanvas.instance.rowSpacing;
		i = this.subScroll;
		if (title != null) {
			++rowCount;
			MainCanvas.instance.textStyle.drawString(title, MainCanvas.instance.contentLeft, y, 20);
			y += MainCanvas.instance.rowSpacing;
		}

		int firstCount = first == null ? 0 : first.size();
		while (i < this.subScroll + MainCanvas.instance.rowHeight - rowCount) {
			// Stops at the end of the first list or at its first null entry, leaving i at the
			// first index for the second list.
			if (first == null || i >= first.size()) {
				break;
			}

			ItemData item;
			if ((item = BaseScreen.itemAt(first, i)) == null) {
				break;
			}

			MainCanvas.instance.textStyle.drawString(((NumberedEntry) item).formatLabel(false), MainCanvas.instance.contentLeft, y, 20);
			y += MainCanvas.instance.rowSpacing;
			++i;
		}

		if (second != null) {
			while (i < this.subScroll + MainCanvas.instance.rowHeight - rowCount) {
				if (i - firstCount >= 0 && i - firstCount < second.size()) {
					ItemData secondItem;
					if ((secondItem = BaseScreen.itemAt(second, i - firstCount)) != null) {
						MainCanvas.instance.textStyle.drawString(((NumberedEntry) secondItem).formatLabel(false), MainCanvas.instance.contentLeft, y, 20);
						y += MainCanvas.instance.rowSpacing;
					}
				}

				++i;
			}
		}

		this.drawScrollbar(firstCount + (second == null ? 0 : second.size()), MainCanvas.instance.rowHeight - rowCount, MainCanvas.instance.titleY + rowCount * MainCanvas.instance.rowSpacing, MainCanvas.instance.hintY, title != null);
		return y;
	}

	/**
	 * Header lines are always drawn and each uses up one of the rowHeight rows; body lines start
	 * at subScroll and negative indexes are skipped. offset collects the rows used above the body,
	 * so the scrollbar starts just under them.
	 */
	public final int drawLines(int rowCount, String[] header, String[] lines, boolean withScrollbar) {
		int offset = rowCount * MainCanvas.instance.rowSpacing;
		int y = MainCanvas.instance.contentTop + offset;
		if (header != null) {
			int i = 0;
			while (i < header.length) {
				MainCanvas.instance.textStyle.drawString(header[i], MainCanvas.instance.contentLeft, y, 20);
				y += MainCanvas.instance.rowSpacing;
				offset += MainCanvas.instance.rowSpacing;
				++i;
				++rowCount;
			}
		}

		if (lines != null) {
			int i = this.subScroll;
			while (i < this.subScroll + MainCanvas.instance.rowHeight - rowCount) {
				if (i >= 0) {
					if (i >= lines.length) {
						break;
					}

					MainCanvas.instance.textStyle.drawString(lines[i], MainCanvas.instance.contentLeft, y, 20);
					y += MainCanvas.instance.rowSpacing;
				}

				++i;
			}
		}

		if (withScrollbar) {
			this.drawScrollbar(lines == null ? 0 : lines.length, MainCanvas.instance.rowHeight - rowCount, MainCanvas.instance.titleY + offset, MainCanvas.instance.hintY, rowCount > 0);
		}

		return y;
	}

	/**
	 * Without an icon the entry name and a colon start the row; with a loaded icon the icon does,
	 * and its height replaces rowSpacing for centring the value. The value icon and the entry
	 * label on it are drawn only when both exist. Returns the x after the last drawn part.
	 */
	public final int drawItemRow(Integer iconId, Integer valueIconId, int key, FormDefinition form, int x, int y) {
		NumberedEntry entry = form.findInGroup(key);

		int rowHeight = MainCanvas.instance.rowSpacing;

		if (iconId == null) {
			if (entry != null) {
				x = MainCanvas.instance.textStyle.drawString(new StringBuffer().append(entry.name).append(":").toString(), x, y, 20);
			}
		} else {
			Image icon;
			if ((icon = getImage(iconId)) != null) {
				MainCanvas.instance.drawImage(icon, x, y, 20);
				x += icon.getWidth() + 1;
				rowHeight = icon.getHeight();
			}
		}

		Image valueIcon = getImage(valueIconId);
		if ((entry != null) && (valueIcon != null)) {
			MainCanvas.instance.drawImage(valueIcon, x, y + (rowHeight >> 1), 6);
			MainCanvas.instance.textStyle.drawString(entry.label, x + 1, y + (rowHeight >> 1), 6);
			x += valueIcon.getWidth() + 1;
		}

		return x;
	}

	/**
	 * Both keys are looked up in the group first, then by key. Fill covers the frame width minus 2
	 * in proportion: with a frame 52 wide, current 30 and max 60 it fills 25 columns; with a base
	 * of 20 it fills 50 * 10 / 40 = 12. A zero or negative range leaves the bar empty.
	 */
	public final void drawBar(FormDefinition form, int currentKey, int maxKey, int baseKey, int x, int y, Integer fillIconId, Integer frameIconId, boolean showMax) {
		int filled = 0;
		NumberedEntry current = form.findInGroup(currentKey);
		if (current == null) {
			current = form.findByKey(currentKey);
		}

		NumberedEntry max = form.findInGroup(maxKey);
		if (max == null) {
			max = form.findByKey(maxKey);
		}

		Image fillImage = this.getImage(fillIconId);
		Image frameImage = this.getImage(frameIconId);

		MainCanvas.instance.drawImage(frameImage, x, y, 6);
		if (current != null && max != null) {
			int maxWidth = frameImage.getWidth() - 2;
			if (baseKey == -1) {
				if (max.code > 0) {
					filled = (frameImage.getWidth() - 2) * current.code / max.code;
				}
			} else {
				ItemData base;
				if ((base = form.findInGroup(baseKey)) == null) {
					base = form.findByKey(baseKey);
				}
				if ((base != null) && ((max.code - base.code) > 0)) {
					filled = (((frameImage.getWidth() - 2) * (current.code - base.code)) / (max.code - base.code));
				}
			}

			// The fill is capped at the inner width when current is above max; below base, filled
			// is negative and no columns are drawn.
			if (filled > maxWidth) {
				filled = maxWidth;
			}

			int i = 0;
			while (i < filled) {
				MainCanvas.instance.drawImage(fillImage, x + 1 + i, y, 6);
				++i;
			}

			if ((current.label != null) && (max.label != null)) {
				String text;
				if (showMax) {
					text = new StringBuffer().append(current.label).append("/").append(max.label).toString();
				} else {
					text = current.label;
				}

				MainCanvas.instance.textStyle.drawString(text, x + (frameImage.getWidth() >> 1), y, 3);
			}
		}
	}

	/**
	 * Out of range indexes and a null items vector give null rather than an exception.
	 */
	public final ItemData getItem(int n) {
		return (this.items == null || (n < 0) || (n >= this.items.size())) ? null : ((ItemData) this.items.elementAt(n));
	}

	public final static ItemData itemAt(Vector v, int n) {
		ItemData item;

		if ((v == null) || (n < 0) || (n >= v.size())) {
			item = null;
		} else {
			item = ((ItemData) v.elementAt(n));
		}

		return item;
	}

	public BaseScreen getChild(int index) {
		return this;
	}

	public int getExitCommand() {
		return 9;
	}

	/**
	 * Clamps the selection into 0 to limit - 1, with -1 meaning no upper limit, then scrolls so it
	 * is the last visible column: selection 7, limit 5 and 3 visible columns give selectedIndex 4
	 * and scrollTop 2.
	 */
	public final void setSelection(int selection, int limit) {
		selectedIndex = selection;
		if (limit != -1 && selectedIndex >= limit) {
			selectedIndex = limit - 1;
		}

		if (selectedIndex < 0) {
			selectedIndex = 0;
		}

		scrollTop = (selectedIndex - MainCanvas.instance.visibleColumns) + 1;
		if (scrollTop < 0) {
			scrollTop = 0;
		}
	}

	/**
	 * Any missing line gives "???" so callers can draw it without null checks.
	 */
	public final String getLine(int index) {
		String line;
		if ((this.textLines == null || (index < 0) || (index >= textLines.length) || textLines[index] == null)) {
			line = "???";
		} else {
			line = this.textLines[index];
		}

		return line;
	}

	/**
	 * Draws only when both the panel image and the help lines exist; lines start two pixels below
	 * the panel's top and are rowSpacing + 1 apart.
	 */
	public final void drawHelp() {
		Image image;
		if ((image = getImage(panelIconId)) != null && this.helpLines != null) {
			MainCanvas.instance.drawImage(image, MainCanvas.instance.centerX, MainCanvas.instance.centerY, 3);
			int x = MainCanvas.instance.secondaryLeft;
			int y = MainCanvas.instance.centerY - (image.getHeight() >> 1) + 2;
			for (int i = 0; i < this.helpLines.length; i++) {
				MainCanvas.instance.textStyle.drawString(this.helpLines[i], x, y, 20);
				y += MainCanvas.instance.rowSpacing + 1;
			}
			return;
		}
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * Draws the text line, the arrow icon after it and counter.pos after that (0 when null),
	 * centred on y plus half the icon height, or 3 without the icon. Returns y for the next row,
	 * two pixels below the icon's bottom.
	 */
	public final int drawCountedRow(int x, int y, int lineIndex, ReadCursor counter) {
		Image image;
		int halfHeight;
		if ((image = this.getImage(BaseScreen.arrowIconId)) == null) {
			halfHeight = 3;
		} else {
			halfHeight = image.getHeight() >> 1;
		}

		int rowY = y + halfHeight;

		int textEnd = MainCanvas.instance.textStyle.drawString(this.getLine(lineIndex), x, rowY, 6);
		MainCanvas.instance.drawImage(image, textEnd, rowY, 6);
		MainCanvas.instance.textStyle.drawString(String.valueOf(counter == null ? 0 : counter.pos), textEnd + 2, rowY, 6);
		return rowY + (halfHeight + 2);
	}

	/**
	 * Maps a coordinate to a slot: position 35, start 10, step 10 gives 2, or -1 when count is 2
	 * or less. A step of 0 or less, or a position before start, gives -1.
	 */
	public static int indexAt(int position, int start, int step, int count) {
		if (step <= 0 || (position < start)) {
			return -1;
		}

		int index = (position - start) / step;
		if (index >= count) {
			index = -1;
		}

		return index;
	}

	public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
		boolean inside = ((left < x) && (x < right) && (top < y) && (y < bottom)) ? true : false;
		return inside;
	}

	public boolean isBlocking() {
		return false;
	}

	/**
	 * Absolute value of the summed TrigTable cosine and sine for n degrees.
	 */
	public static int computeCheck(int n) {
		int value = Math.abs(TrigTable.cosDegrees(n) + TrigTable.sinDegrees(n));
		return value;
	}

	public static void updateChecksum() {
		checksum = BaseScreen.computeCheck(rawValue);
	}

	/**
	 * Reading resets the value to 0, so a second call without updateChecksum returns 0.
	 */
	public static int takeChecksum() throws IOException {
		int value = checksum;
		checksum = 0;
		return value;
	}

	public int getSubCount() {
		return 0;
	}

	/**
	 * Keeps selectedSub within the rows left after getSubCount rows. With selectedSub 10,
	 * rowHeight 6 and getSubCount 1, a subScroll of 3 becomes 6, so rows 6 to 10 show the
	 * selection; moving above subScroll scrolls up to the selection.
	 */
	public final void clampSubScroll() {
		int selected;
		if (selectedSub < subScroll) {
			subScroll = selectedSub;
			return;
		}

		selected = selectedSub;
		if ((selected - MainCanvas.instance.rowHeight) + getSubCount() < this.subScroll) {
			return;
		}
		subScroll = (selected - MainCanvas.instance.rowHeight) + getSubCount() + 1;
	}

	public int getItemCount() {
		return 0;
	}

	/**
	 * Tests the regions in a fixed order and queues the first hit only: the pointer square gives
	 * the exit command, the top image gives 11, the header row 7, the arrows 4 and 5, the soft key
	 * labels 0 and 1. After that come grid clicks and finally list rows. Returns false if nothing
	 * matched.
	 */
	public final boolean handlePointer(int x, int y, int upArrowY, int downArrowY, boolean leftSoftKey, boolean rightSoftKey, int gridCount, boolean header) {
		if (isEnabled() && (isInside(x, y))) {
			MainCanvas.instance.queueKey(this.getExitCommand());
			return true;
		}

		if ((MainCanvas.instance.showTop) && BaseScreen.inRect(x, y, MainCanvas.instance.screenWidth - MainCanvas.instance.topImage.getWidth(), 0, MainCanvas.instance.screenWidth, MainCanvas.instance.topImage.getHeight())) {
			MainCanvas.instance.queueKey(11);
			return true;
		}

		if ((header) && BaseScreen.inRect(x, y, MainCanvas.instance.viewLeft, MainCanvas.instance.viewTop, MainCanvas.instance.viewLeft + MainCanvas.instance.screenWidth, MainCanvas.instance.viewTop + MainCanvas.instance.rowSpacing)) {
			MainCanvas.instance.queueKey(7);
			return true;
		}

		if (upArrowY != -1 && (BaseScreen.inRect(x, y, MainCanvas.instance.panelRight - MainCanvas.instance.imageHalfWidth, upArrowY, MainCanvas.instance.panelRight + MainCanvas.instance.imageHalfWidth, upArrowY + MainCanvas.instance.imageHeight))) {
			MainCanvas.instance.queueKey(4);
			return true;
		}
		if (downArrowY != -1 && (BaseScreen.inRect(x, y, MainCanvas.instance.panelRight - MainCanvas.instance.imageHalfWidth, downArrowY, MainCanvas.instance.panelRight + MainCanvas.instance.imageHalfWidth, downArrowY + MainCanvas.instance.imageHeight))) {
			MainCanvas.instance.queueKey(5);
			return true;
		}

		// soft key labels at the bottom
		if (leftSoftKey && BaseScreen.inRect(x, y, MainCanvas.instance.leftX, MainCanvas.instance.bottomY, MainCanvas.instance.centerX, MainCanvas.instance.bottomY + MainCanvas.instance.rowSpacing)) {
			MainCanvas.instance.queueKey(0);
			return true;
		}
		if (rightSoftKey && BaseScreen.inRect(x, y, MainCanvas.instance.centerX, MainCanvas.instance.bottomY, MainCanvas.instance.rightX, MainCanvas.instance.bottomY + MainCanvas.instance.rowSpacing)) {
			MainCanvas.instance.queueKey(1);
			return true;
		}

		if (gridCount != -1 && handleScrollClick(x, y, gridCount, MainCanvas.instance.innerTop, MainCanvas.instance.gridTop)) {
			return true;
		}

		int count;
		int row;
		// Row under the point, less the getSubCount rows above the list: contentTop 40, rowSpacing
		// 12 and y 70 give row 2 - 1 = 1, selecting subScroll + 1 when that is under getItemCount.
		if ((count = this.getItemCount()) > 0 && (row = (y - MainCanvas.instance.contentTop) / MainCanvas.instance.rowSpacing - this.getSubCount()) >= 0 && row < count - this.subScroll) {
			this.selectedSub = this.subScroll + row;
			return true;
		}
		return false;
	}

	/**
	 * Hidden-column arrows shift scrollTop by one; a click in the grid band picks the column by
	 * its slot width, counted from half a step left of the first item. Every hit reports to onBack
	 * with 2.
	 */
	public final boolean handleScrollClick(int clickX, int clickY, int itemCount, int arrowY, int gridY) {
		if ((this.scrollTop > 0) && (BaseScreen.inRect(clickX, clickY, MainCanvas.instance.arrowX, arrowY, (MainCanvas.instance.arrowX + MainCanvas.instance.imageWidth), arrowY + MainCanvas.instance.imageHeight))) {
			--this.scrollTop;
			this.onBack(2);
			return true;
		}

		if (((this.scrollTop + MainCanvas.instance.visibleColumns) < itemCount) && (BaseScreen.inRect(clickX, clickY, MainCanvas.instance.rightSpacing - MainCanvas.instance.imageWidth, arrowY, MainCanvas.instance.rightSpacing, arrowY + MainCanvas.instance.imageHeight))) {
			++this.scrollTop;
			this.onBack(2);
			return true;
		}

		int index;
		if ((clickX > MainCanvas.instance.firstItemX - MainCanvas.instance.halfStep) && (clickY > gridY - MainCanvas.instance.halfStep) && (clickY < gridY + MainCanvas.instance.halfStep) && ((index = (clickX - (MainCanvas.instance.firstItemX - MainCanvas.instance.halfStep)) / (MainCanvas.instance.itemWidth + MainCanvas.instance.itemGap) + this.scrollTop) >= 0) && (index < itemCount) && (index < this.scrollTop + MainCanvas.instance.visibleColumns)) {
			this.selectedIndex = index;
			this.onBack(2);
			return true;
		}
		return false;
	}

	public int getLineHeight() {

		return MainCanvas.instance.rowSpacing;
	}

	/**
	 * Rows left after 45 pixels of the view, each line plus one pixel: viewHeight 200 and line
	 * height 14 give 155 / 15 = 10.
	 */
	public final int getVisibleRows() {
		int rows = (MainCanvas.instance.viewHeight - 45) / (this.getLineHeight() + 1);
		return rows;
	}

	/**
	 * Code 0 goes back to the parent; 2 and 3 move the grid cursor and scroll by one column,
	 * wrapping to the other end when wrap is set. 4 and 5 move selectedSub when horizontal, else
	 * scroll subScroll. 8, 9 and 11 open other screens.
	 */
	public final void handleAction(int keyCode, int listLength, boolean horizontal, boolean resetScroll, boolean wrap) {
		switch (keyCode) {
			case 0: {
				if (this.parent != null) {
					MainCanvas.instance.setScreen(this.parent);
				}

				break;
			}
			case 2: {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
					if (this.selectedIndex < this.scrollTop) {
						--this.scrollTop;
					}

					// With resetScroll, changing the grid column also puts the list back at its
					// top.
					if (resetScroll) {
						this.subScroll = this.selectedSub = 0;
					}
				} else if (wrap) {
					this.setSelection(listLength - 1, -1);
				}

				break;
			}
			case 3: {
				if (this.selectedIndex < listLength - 1) {
					++this.selectedIndex;
					if (this.selectedIndex >= this.scrollTop + MainCanvas.instance.visibleColumns) {
						++this.scrollTop;
					}

					if (resetScroll) {
						this.subScroll = this.selectedSub = 0;
					}
				} else if (wrap) {
					this.setSelection(0, -1);
				}

				break;
			}
			case 4: {
				if (horizontal) {
					if (this.selectedSub > 0) {
						--this.selectedSub;
						this.clampSubScroll();
					}
				} else if (this.subScroll > 0) {
					--this.subScroll;
				}

				break;
			}
			case 5: {
				int count = this.getItemCount();
				if (horizontal) {
					if (this.selectedSub < count - 1) {
						++this.selectedSub;
						this.clampSubScroll();
					}
				} else if (this.subScroll < count - this.getVisibleRows()) {
					++this.subScroll;
				}

				break;
			}
			case 8: {
				MainCanvas.instance.setScreen(new MenuCommand(36868, 62341, this, -1, -1));
				break;
			}
			case 9: {
				if (this.isEnabled()) {
					MainCanvas.openScreen(this, true);
				}

				break;
			}
			case 11: {
				if (this.isEnabled()) {
					MainCanvas.instance.setScreen(new ItemListScreen(this, 1));
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}

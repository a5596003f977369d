/*
 * Shows the session's chat lines as a scrolling list that keeps the newest line in view unless
 * scrolling is locked. The constructor queues one of two sets of three images, chosen by
 * ServerConnection.isFlagThree. isComplete turns that set into three BitmapFonts once loading has
 * finished, and getRenderer then picks a font for each line by its code. Incoming packets 62376,
 * 62377, 62378 and 62380, and the SCROLLON argument, pull the view back to the bottom through
 * clampScroll. Command 1 opens an input form prefilled with the recipient marker taken from the
 * last string argument.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChatScreen extends ListScreen {
	/**
	 * The first three ids are queued and made into fonts only when isFlagThree is false, and the
	 * last three only when it is true; each set fills leftFont, centerFont and rightFont in that
	 * order.
	 */
	private final Integer iconA = new Integer(14);
	private final Integer iconB = new Integer(15);
	private final Integer iconC = new Integer(18);
	private final Integer iconD = new Integer(22);
	private final Integer iconE = new Integer(23);
	private final Integer iconF = new Integer(25);
	private BitmapFont leftFont;
	private BitmapFont centerFont;
	private BitmapFont rightFont;
	private boolean notifyOnClose;
	/**
	 * Holds the marker parsed from the last non-command string argument, and stays null until one
	 * arrives; command 1 substitutes an empty name while it is null.
	 */
	private String filter;
	/**
	 * While this is true, clampScroll leaves subScroll where it is, so new lines do not move the
	 * view.
	 */
	private boolean scrollLocked;

	public ChatScreen(BaseScreen parent, boolean notify) {
		super(36916, parent);
		if (ServerConnection.isFlagThree()) {
			queueImage(iconD);
			queueImage(iconE);
			queueImage(iconF);
		} else {
			queueImage(iconA);
			queueImage(iconB);
			queueImage(iconC);
		}

		textRows = new Object[0];
		notifyOnClose = notify;
		if (notifyOnClose) {
			// When notifyOnClose is on, a start packet is sent here and its stop packet is sent on
			// close.
			ServerConnection.session.sendEmptyPacket(this, 62372);
		}

		// Starts the view at the last lines if the session already holds more lines than fit on
		// screen.
		clampScroll();
	}

	public final boolean isComplete() {
		boolean ready = super.isComplete();
		// The null check builds the fonts only once, and only after the images have loaded; until
		// then getRenderer returns null for lines with codes 62377, 62378 and 62380.
		if (ready && leftFont == null) {
			if (ServerConnection.isFlagThree()) {
				leftFont = new BitmapFont(getImage(iconD),
						MainCanvas.instance.compactCellSize,
						MainCanvas.instance.headerHeight,
						MainCanvas.instance.lastMessage, -1);
				centerFont = new BitmapFont(getImage(iconE),
						MainCanvas.instance.compactCellSize,
						MainCanvas.instance.headerHeight,
						MainCanvas.instance.lastMessage, -1);
				rightFont = new BitmapFont(getImage(iconF),
						MainCanvas.instance.compactCellSize,
						MainCanvas.instance.headerHeight,
						MainCanvas.instance.lastMessage, -1);
			} else {
				leftFont = new BitmapFont(getImage(iconA),
						MainCanvas.instance.cellSize,
						MainCanvas.instance.rowSpacing - 1,
						MainCanvas.instance.lastMessage, -1);
				centerFont = new BitmapFont(getImage(iconB),
						MainCanvas.instance.cellSize,
						MainCanvas.instance.rowSpacing - 1,
						MainCanvas.instance.lastMessage, -1);
				rightFont = new BitmapFont(getImage(iconC),
						MainCanvas.instance.cellSize,
						MainCanvas.instance.rowSpacing - 1,
						MainCanvas.instance.lastMessage, -1);
			}
		}

		return ready;
	}

	public final void onResourceLoaded(byte kind, byte sub, int id, byte[] data) {
		super.onResourceLoaded(kind, sub, id, data);
		// Only kind-0 packets carrying these chat codes move the view, and clampScroll does
		// nothing while scrolling is locked.
		if (kind == 0) {
			if (id == 62376 || id == 62377 || id == 62378
					|| id == 62380) {
				clampScroll();
			}
		}
	}

	public final void onCommand(int command) {
		switch (command) {
		case 0:
			MainCanvas.instance.showBottom = false;
			// Sends the stop packet that matches the start packet sent in the constructor.
			if (notifyOnClose) {
				ServerConnection.session.sendEmptyPacket(null, 62373);
			}

			MainCanvas.instance.setScreen(parent);
			break;
		case 1:
			ItemData item = new ItemData();
			item.name = filter != null ? filter : "";
			InputForm form = new InputForm(36916, this, item, this);
			MainCanvas.instance.setScreen(form);
			break;
		default:
			super.onCommand(command);
			int count = getItemCount();
			boolean locked;
			// Command 5 unlocks only when it lands exactly on the bottom; command 4 locks when
			// rows remain below the view; any other command leaves the lock as it is. For example,
			// with 30 lines and 10 visible rows, command 5 that leaves subScroll at 20 unlocks,
			// because 20 + 10 == 30.
			if (command == 5) {
				if (subScroll + getVisibleRows() != count) {
					return;
				}

				locked = false;
			} else {
				if (command != 4 || subScroll + getVisibleRows() >= count) {
					return;
				}

				locked = true;
			}

			scrollLocked = locked;
		}

	}

	public final void prepare() {
		Graphics g = MainCanvas.instance.graphics;
		g.setColor(0);
		// Clears the list area to black, reaching 5 pixels below hintY.
		g.fillRect(MainCanvas.instance.contentLeft,
				MainCanvas.instance.listY, MainCanvas.instance.panelRight
				- MainCanvas.instance.contentLeft,
				MainCanvas.instance.hintY - MainCanvas.instance.listY + 5);
	}

	public final void onShow() {
		super.onShow();
		drawLabels(2, 1, null, null);
	}

	public final int getItemCount() {
		return ServerConnection.session.chatLines.size();
	}

	/**
	 * Lines with codes 62377, 62378 and 62380 get the three loaded fonts; any other code gets a
	 * shared MainCanvas style, chosen by isFlagThree.
	 */
	public final BitmapFont getRenderer(int index) {
		ItemData entry = (ListItem) ServerConnection.session.chatLines
				.elementAt(index);
		if (entry.code == 62377) {
			return leftFont;
		} else if (entry.code == 62378) {
			return centerFont;
		} else if (entry.code == 62380) {
			return rightFont;
		} else if (MainCanvas.instance != null) {
			if (ServerConnection.isFlagThree()) {
				return MainCanvas.instance.titleStyle;
			} else {
				return MainCanvas.instance.rightMenuStyle;
			}
		} else {
			return MainCanvas.instance.rightMenuStyle;
		}
	}

	public final int getLineHeight() {
		if (ServerConnection.isFlagThree()) {
			return MainCanvas.instance.headerHeight;
		} else {
			return MainCanvas.instance.rowSpacing;
		}
	}

	public final String getText(int index) {
		ListItem entry = (ListItem) ServerConnection.session.chatLines
				.elementAt(index);
		return entry.name;
	}

	/**
	 * Only moves subScroll forward, one row at a time, until the last line is visible; it never
	 * scrolls back. With 25 lines, 8 visible rows and subScroll 10, it stops at 17.
	 */
	private void clampScroll() {
		if (!scrollLocked) {
			while (subScroll + getVisibleRows() < getItemCount()) {
				++subScroll;
			}
		}
	}

	/**
	 * The commands are matched without regard to case and return false; any other string stores
	 * its marker and returns true, and a non-string argument returns true without any change.
	 */
	public final boolean applyArgument(Object arg) {
		if (arg instanceof String) {
			String text = (String) arg;
			if ("SCROLLOFF".equals(text.toUpperCase())) {
				scrollLocked = true;
				return false;
			}

			if ("SCROLLON".equals(text.toUpperCase())) {
				scrollLocked = false;
				clampScroll();
				return false;
			}

			filter = parseMarker(text);
		}

		return true;
	}

	// Extracts the leading recipient marker ("#", "\"name ", "$name " or "\"\"name\" ")
	public static String parseMarker(String text) {
		String result = "";
		// prefixLen is the number of characters kept past the cut index, so the kept text ends
		// with the marker's closing space. Text starting with two quotes takes the first branch,
		// and text must not be empty, because charAt(0) is read first.
		int prefixLen = 1;
		int cutAt = -1;
		if (text.charAt(0) == '#') {
			result = "#";
		} else {
			int idx;
			if (text.startsWith("\"\"")) {
				prefixLen = 2;
				idx = text.indexOf("\" ");
				cutAt = idx;
			} else if (text.charAt(0) == '"' || text.charAt(0) == '$') {
				idx = text.indexOf(32);
				cutAt = idx;
			}
		}

		// With no space found, or no recognised first character, the result stays empty ("#" stays
		// "#"). For "$bob hi", cutAt is 4 and the result is "$bob ". For "\"\"a b\" hi", indexOf
		// finds index 5 and the result is "\"\"a b\" ".
		if (cutAt != -1) {
			result = text.substring(0, cutAt + prefixLen);
		}

		return result;
	}

	public final boolean isVisible() {
		return false;
	}
}

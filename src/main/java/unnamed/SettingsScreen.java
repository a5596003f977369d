/*
 * Edits client settings across seven tabs. Each tab has its own icon and row set. The constructor
 * copies the session's settings into a local array. Command 6 changes only that copy: it toggles a
 * row, picks a display option on tab 5, or opens a help page on tab 4. Command 1 writes every
 * value back, sends them, and then opens the main screen. If a tab 5 option was picked, command 1
 * also applies the option's packed cell size, row spacing and view size, then restarts the game.
 * Tab 5's options come from the server as request 62609; tab 4 shows help text wrapped in
 * isComplete.
 */
package unnamed;

public final class SettingsScreen extends ItemGridScreen
{
	private byte[] settings;
	private MenuScreen host;
	/**
	 * Both defaults are replaced in the constructor by the canvas's current values.
	 */
	private byte chosenRowSpacing = 7;
	private byte chosenCellSize = 5;
	private String[] helpPageLines;
	private ItemData selected;
	private final ItemEntry[][] pages =
	{
	{ new ItemEntry(0, 1) },
	{ new ItemEntry(1, 2), new ItemEntry(2, 3), new ItemEntry(30, 32),
			new ItemEntry(31, 33) },
	{ new ItemEntry(3, 4), new ItemEntry(4, 5), new ItemEntry(5, 6),
			new ItemEntry(6, 7), new ItemEntry(7, 8), new ItemEntry(8, 9) },
	{ new ItemEntry(10, 10), new ItemEntry(11, 11), new ItemEntry(12, 12),
			new ItemEntry(13, 13), new ItemEntry(14, 14), new ItemEntry(15, 15),
			new ItemEntry(16, 16), new ItemEntry(17, 17), new ItemEntry(18, 18),
			new ItemEntry(26, 28), new ItemEntry(27, 29),
			new ItemEntry(28, 30), new ItemEntry(29, 31),
			new ItemEntry(32, 34) },
	{},
	{},
	{ new ItemEntry(21, 24), new ItemEntry(22, 25), new ItemEntry(23, 26),
			new ItemEntry(24, 27) } };

	public SettingsScreen(MenuScreen menuScreen)
	{
		super(36866, menuScreen);
		queueImage(BaseScreen.focusIconId);
		queueImage(BaseScreen.cursorIconId);
		tabIcons = new Integer[]
		{ new Integer(32813), new Integer(32834), new Integer(32817),
				new Integer(32835), new Integer(32861), new Integer(32772),
				new Integer(32877) };
		// Edits go to this copy; only command 1 writes them back to the session.
		settings = new byte[ServerConnection.session.settings.length];
		for (int i = 0; i < settings.length; i++)
			settings[i] = ServerConnection.session.settings[i];
		chosenRowSpacing = MainCanvas.instance.rowSpacing;
		chosenCellSize = MainCanvas.instance.cellSize;
		host = menuScreen;
	}

	private void drawItem(int lineIndex, int settingIndex, int y)
	{
		MainCanvas.instance.textStyle.drawString(getLine(lineIndex),
				MainCanvas.instance.contentLeft, y, 20);
		// A setting equal to 1 shows cursorIconId and any other value shows focusIconId. Anchor 24
		// is TOP | RIGHT, so the icon's right edge sits at the content area's last column.
		MainCanvas.instance.drawImage(
				getImage(settings[settingIndex] == 1 ? BaseScreen.cursorIconId
						: BaseScreen.focusIconId),
				MainCanvas.instance.contentLeft
						+ MainCanvas.instance.contentWidth - 1, y, 24);
	}

	/**
	 * Returns null for any tab outside the pages table; tabs 4 and 5 yield empty arrays.
	 */
	private ItemEntry[] itemsFor(int page)
	{
		if (page < 0)
			return null;
		if (page >= pages.length)
			return null;
		return pages[page];
	}

	public final void onShow()
	{
		super.onShow();
		if (selectedIndex == 5)
		{
			// The current choice is packed the same way as an item's code: settings[19] in bits
			// 0–7, settings[20] in 8–15, row spacing in 16–23, cell size in 24–31. With 1, 24, 7
			// and 5 the value is 1 + 6144 + 458752 + 83886080 = 84350977.
			drawChoiceList(getLine(22), items, settings[19]
					+ (settings[20] << 8) + (chosenRowSpacing << 16) + (chosenCellSize << 24));
		} else
		{
			int i = MainCanvas.instance.contentTop;
			if (selectedIndex == 6)
			{
				MainCanvas.instance.textStyle.drawString(getLine(23),
						MainCanvas.instance.contentLeft, i, 20);
				i += MainCanvas.instance.rowSpacing;
			}
			// rowHeight is used as the number of visible rows, counted from subScroll.
			for (int j = subScroll; j < subScroll + MainCanvas.instance.rowHeight; j++)
			{
				if (j == selectedSub)
					BaseScreen.drawHighlight(i);
				if (selectedIndex == 4)
				{
					if (j < helpPageLines.length)
						MainCanvas.instance.textStyle.drawString(helpPageLines[j],
								MainCanvas.instance.contentLeft, i, 20);
				} else
				{
					ItemEntry[] entries;
					// The loop ends early once the tab runs out of rows.
					if ((entries = itemsFor(selectedIndex)) == null)
						break;
					if (j >= entries.length)
						break;
					drawItem(entries[j].target, entries[j].index, i);
				}
				i += MainCanvas.instance.rowSpacing;
			}
		}
		drawLabels(20, 19, null, null);
	}

	public final boolean isComplete()
	{
		boolean bool = super.isComplete() && items != null;
		// Help text is wrapped only once, the first time the screen reports ready.
		if ((bool) && (helpPageLines == null))
			helpPageLines = ByteDataReader.wrapText(textLines[21], null,
					-1, null);
		return bool;
	}

	public final void loadResources()
	{
		super.loadResources();
		if (items == null)
			ServerConnection.session.sendEmptyPacket(this, 62609);
	}

	public final void onResourceLoaded(byte type, byte status,
			int requestId, byte[] data)
	{
		super.onResourceLoaded(type, status, requestId,
				data);
		if ((type != 0) || (requestId != 62609))
			return;
		items = ByteDataReader.readEntryList(data, 0,
				true, true, true);
	}

	public final void onCommand(int command)
	{
		switch (command)
		{
			case 1:
				// Every setting is written back before one sendSettings call, whether or not it
				// changed.
				for (int i = 0; i < settings.length; i++)
					ServerConnection.session.saveSetting(settings[i], i);
				ServerConnection.session.sendSettings();
				if (settings[0] == 1)
					host.refresh();
				MainCanvas.instance.computeVisibleRows();
				// selected is set only when a tab 5 option was picked with command 6 on this
				// screen.
				if (selected != null)
				{
					// Unpacks the top byte as the cell size and the next byte as the row spacing,
					// the reverse of the packing used when drawing tab 5.
					MainCanvas.instance.cellSize = (byte) ((selected.code & 0xFF000000) >> 24);
					MainCanvas.instance.rowSpacing = (byte) ((selected.code & 0xFF0000) >> 16);
					if (selected.iconId != null)
					{
						int j = selected.iconId.intValue();
						// iconId packs the view size in 4-pixel units: low byte is width, next
						// byte is height. For example 0x1E28 gives a width of 160 and a height of
						// 120.
						MainCanvas.instance.viewWidth = (4 * (j & 0xFF));
						MainCanvas.instance.viewHeight = (4 * ((j & 0xFF00) >> 8));
					}
					if (parent != null)
						parent.reload();
					MainCanvas.restartGame();
					// The cached message and text styles on the canvas are dropped after the
					// restart.
					MainCanvas.instance.lastMessage = null;MainCanvas.instance.leftMenuStyle = null;MainCanvas.instance.rightMenuStyle = null;MainCanvas.instance.textStyle = null;MainCanvas.instance.selectedStyle = null;MainCanvas.instance.hintStyle = null;MainCanvas.instance.iconStyle = null;MainCanvas.instance.textRenderer = null;
				}
				MainCanvas.instance.setScreen(new MainScreen(null, parent));
				break;
			case 6:
				// On tab 4 the selected row is passed on as the help page to open.
				if (selectedIndex == 4)
				{
					MainCanvas.instance.setScreen(new MenuCommand(37008,
							this, selectedSub));
					return;
				}
				if (selectedIndex == 5)
				{
					selected = getItem(selectedSub);
					if (selected != null)
					{
						// The low two bytes of the option's code go into settings 19 and 20. The
						// cell size and row spacing are held until command 1 applies them.
						settings[19] = (byte) (selected.code & 0xFF);
						settings[20] = (byte) ((selected.code & 0xFF00) >> 8);
						ServerConnection.session.clearStores(false, false);
						chosenCellSize = (byte) ((selected.code & 0xFF000000) >> 24);
						chosenRowSpacing = (byte) ((selected.code & 0xFF0000) >> 16);
					}
					return;
				}
				ItemEntry[] entries;
				if ((entries = itemsFor(selectedIndex)) != null)
				{
					// A value of 1 becomes 0 and any other value becomes 1. Rows past the end of
					// the tab are ignored.
					if (selectedSub < entries.length)
						settings[entries[selectedSub].index] = (byte) (settings[entries[selectedSub].index] == 1 ? 0
								: 1);
				}
				return;
			default:
				handleAction(command, tabIcons.length, true, true, false);
		}
	}

	public final int getItemCount()
	{
		// Tab 4 needs helpPageLines and tab 5 needs items, so both must be loaded first.
		if (selectedIndex == 4)
			return helpPageLines.length;
		if (selectedIndex == 5)
			return items.size();
		ItemEntry[] entries;
		if ((entries = itemsFor(selectedIndex)) == null)
			return 0;
		return entries.length;
	}

	public final boolean isEnabled()
	{
		return false;
	}

	public final boolean showsHelp()
	{
		return false;
	}
}

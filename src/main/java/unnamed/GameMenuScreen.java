/*
 * Shows a menu whose content comes from the server, laid out as two rows of three item icons above
 * wrapped text lines. The constructor queues the fixed icons. loadResources sends an empty request
 * with menuCode until menuData exists. onResourceLoaded then parses the matching reply into
 * menuData, queues each alternate entry's icon, and wraps the title into menuData.values.
 * isComplete stays false until those values exist. Pointer input, drawing and commands all read
 * menuData, so they depend on that load having finished.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends BaseScreen
{
	/**
	 * Request id used by loadResources; onResourceLoaded parses only replies whose type is 0 and
	 * whose request id equals this value.
	 */
	private int menuCode = 62890;
	private FormDefinition menuData;
	private int spacing = 4;
	private BaseScreen returnScreen;
	private Integer titleKey = new Integer(41338);
	private Integer scoreKey = new Integer(41339);
	private Integer timeKey = new Integer(41340);
	private Integer levelKey = new Integer(41341);
	private Integer exitKey = new Integer(41342);
	private Integer helpKey = new Integer(41343);
	private Integer footerKey = new Integer(41361);

	public GameMenuScreen(int id, BaseScreen previous,
			BaseScreen owner)
	{
		super(id, 5, previous);
		returnScreen = owner;
		queueImage(titleKey);
		queueImage(scoreKey);
		queueImage(timeKey);
		queueImage(levelKey);
		queueImage(exitKey);
		queueImage(helpKey);
		queueImage(footerKey);
	}

	public final boolean onPointer(int x, int y)
	{
		// menuData is read without a null check, so it must be loaded before pointer input
		// arrives; the row count is the number of alternate entries.
		return handlePointer(x, y, MainCanvas.instance.titleY,
				MainCanvas.instance.hintY, true, true, menuData.altEntries.size(), true);
	}

	public final void onShow()
	{
		drawTitle();
		drawList(menuData.altEntries, true, true, false, false, true);
		drawLabels(2, 1, null, null);
		int i = 0;
		int y = MainCanvas.instance.contentTop;
		Image image = getImage(scoreKey);
		i = MainCanvas.instance.contentLeft;
		// Each drawItemRow call returns the x where the next icon starts, so three icons sit side
		// by side. The third call's result is dropped because x restarts at contentLeft for the
		// next row.
		i = drawItemRow(titleKey, footerKey, 16, menuData, i, y);
		i = drawItemRow(timeKey, footerKey, 18, menuData, i, y);
		drawItemRow(exitKey, footerKey, 21, menuData, i, y);
		i = MainCanvas.instance.contentLeft;
		// The second row starts one pixel below the first, using the score icon's height as the
		// row height.
		y += (image.getHeight() + 1);
		i = drawItemRow(scoreKey, footerKey, 17, menuData, i, y);
		i = drawItemRow(levelKey, footerKey, 19, menuData, i, y);
		drawItemRow(helpKey, footerKey, 20, menuData, i, y);
		drawLines(spacing, null, menuData.values, true);
	}

	public final boolean isComplete()
	{
		return (super.isComplete()) && (menuData != null)
				&& (menuData.values != null);
	}

	public final void loadResources()
	{
		super.loadResources();
		if (menuData == null)
			ServerConnection.session.sendEmptyPacket(this, menuCode);
	}

	public final void onResourceLoaded(byte type, byte status,
			int requestId, byte[] data)
	{
		super.onResourceLoaded(type, status, requestId,
				data);
		if ((type != 0) || (requestId != menuCode))
			return;
		menuData = ByteDataReader.readRecord(data, new ReadCursor(0), false,
				true, false, true, true, true, true, true, true, true);
		for (int i = 0; i < menuData.altCount(); i++)
			queueImage(menuData.getAltEntryAt(i).iconId);
		// Called again here, after the entry icons have been queued.
		super.loadResources();
		menuData.values = ByteDataReader.wrapText(menuData.title, null, -1,
				null);
	}

	public final void onCommand(int command)
	{
		switch (command)
		{
			case 1:
				// Command 1 does something only when itemId is 37027; otherwise it returns without
				// effect.
				if ((itemId == 37027))
					MainCanvas.instance.setScreen(new RemoteListNode(37029,
							null, this, returnScreen));
				return;
			default:
				handleAction(command, menuData.altEntries.size(), false,
						false, false);
		}
	}

	public final int getItemCount()
	{
		// Returns zero until the reply has been parsed and its title wrapped into values.
		if (menuData != null && menuData.values != null)
		{
			return menuData.values.length;
		}
		return 0;
	}

	public final boolean isEnabled()
	{
		return false;
	}
}

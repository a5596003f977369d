/*
 * Shows a 6 by 6 window of a battle grid and lets the player pick a cell for one unit group within
 * a time limit. Server replies drive it. 0xe274 and 0xe278 load the field, 0xe275 starts a choice
 * with a duration and a cell list, and 0xe27f replaces the cells. 0xe281 marks units out of the
 * fight. 0xf277 or 0xf353 store a payload that openCommandScreen turns into a follow-up menu.
 * While groupId is set and no refresh is pending, the screen is in choice mode and commands move
 * the focus. Each way out sends moveCommand with its own action code and clears groupId.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import ru.beldabex.IDR;

public final class MapScreen extends BattleScreen
{
	private int moveCommand = 0xe276;
	private int textModeCommand = 0xe277;

	private int groupId;
	private Vector cells;
	/**
	 * One shared cell object of kind 0 stands in for every grid position that has no listed cell.
	 */
	private ListItem emptyCell;
	private ListItem focusedEntry;
	private int duration;
	private long callTime;
	private byte flickerTimer;
	private boolean showTextOnly;
	private ItemHeader active;
	private int top;
	private int bottom;
	private boolean isUnitCall;
	// Set once a command payload (0xf277/0xf353) has come in; gates the finished-units update.
	private boolean callInit;
	private int cmd;
	private byte[] cmdData;

	public MapScreen(BaseScreen parent, boolean direct)
	{
		super(0x9074, parent);
		isUnitCall = direct;
		queueImage(overlayIcon);
		queueImage(frameIcon);
		emptyCell = new ListItem();
		emptyCell.kind = 0;
		groupId = -1;
		MainCanvas.instance.mapScreen = this;
	}

	private void setFocusedCell(int x, int y)
	{
		Vector cells = this.cells;
		if (cells != null)
			for (int i = 0; i < cells.size(); i++)
			{
				ListItem cell = (ListItem) cells.elementAt(i);
				if (cell != null && cell.count == x && cell.itemId == y)
				{
					focusedEntry = cell;
					return;
				}
			}
		// With no match, the shared empty cell takes these coordinates. The focus can then rest on
		// any square, but selecting it sends nothing, because case 6 needs kind 1.
		focusedEntry = emptyCell;
		if (focusedEntry != null)
		{
			focusedEntry.count = x;
			focusedEntry.itemId = y;
		}
	}

	// True while no group is being chosen or a refresh is pending
	private boolean isIdle()
	{
		return groupId == -1 || needRefresh;
	}

	public void updateTimer()
	{
		if (!isIdle() && focusedEntry != null)
		{
			// callTime is set when onShow rebuilds the focus. With duration 15000 and 3400 ms
			// elapsed, (15000 - 3400) / 1000 shows 11.
			int delta = (int) (System.currentTimeMillis() - callTime);
			if (delta >= duration)
			{
				MainCanvas.instance.setScreen(this);
				ServerConnection.session.sendAction(null, (byte) 0, moveCommand, selected, groupId, 3, -1, -1, 0);
				groupId = -1;
				return;
			}
			if (!MainCanvas.instance.setDisplayActive(false))
				return;
			Image bar = getImage(bodyIcon);
			if (bar == null)
				return;
			BitmapFont font;
			String text;
			if (!showTextOnly)
			{
				font = MainCanvas.instance.iconStyle;
				text = String.valueOf((duration - delta) / 1000);
			}
			else
			{
				font = MainCanvas.instance.textStyle;
				text = getLine(1);
			}
			font.drawString(text, MainCanvas.instance.centerX - (bar.getWidth() >> 1), MainCanvas.instance.viewTop + topOffset, 0x14);
		}
	}

	public boolean isEnabled()
	{
		return true;
	}

	public boolean onPointer(int x, int y)
	{
		if (handlePointer(x, y, -1, -1, true, true, -1, false))
			return true;
		Image image = getImage(bodyIcon);
		if (image != null && focusedEntry != null)
		{
			int leftX = MainCanvas.instance.centerX - halfCell;
			int topY = MainCanvas.instance.viewTop + topOffset + (image.getHeight() - cellSize >> 1);
			// settings[0x14] is the cell size in pixels. With size 20 and leftX 100, a tap at x
			// 145 gives column 2, and selectedIndex then adds the scroll offset.
			int localX = (x - leftX) / ServerConnection.session.settings[0x14];
			int localY = (y - topY) / ServerConnection.session.settings[0x14];
			if (localX < 0 || localX >= 6 || localY < 0 || localY >= 6)
				return false;
			int absoluteX = localX + selectedIndex;
			int absoluteY = localY + selectedSub;
			boolean hit = focusedEntry.count == absoluteX && focusedEntry.itemId == absoluteY;
			setFocusedCell(absoluteX, absoluteY);
			// Tapping the already focused cell queues key 6, the same as the select command; a
			// first tap only moves the focus.
			if (hit)
				MainCanvas.instance.queueKey(6);
			return true;
		}
		return false;
	}

	public void onShow()
	{
		Image image = getImage(bodyIcon);
		if (isIdle())
		{
			// In idle mode a stored command payload opens its menu at once, unless selectedKey is
			// set.
			if (cmdData != null && selectedKey == null)
			{
				openCommandScreen();
				return;
			}
			draw(true, groupId != -1, false, false);
			if (showTextOnly && image != null)
				MainCanvas.instance.textStyle.drawString(getLine(1), MainCanvas.instance.centerX - (image.getWidth() >> 1), MainCanvas.instance.viewTop + topOffset, 0x14);
			if (cmdData != null)
				drawLabels(-1, 2, null, null);
			return;
		}
		if (focusedEntry == null)
		{
			// top and bottom start at the int extremes, so the first item sets both. They end as
			// the lowest and highest item rows, which decide the scroll arrows.
			top = 0x7fffffff;
			bottom = 0x80000000;
			callTime = System.currentTimeMillis();
			if (items != null)
				for (int i = 0; i < items.size(); i++)
				{
					HealthBarSprite prop = (HealthBarSprite) items.elementAt(i);
					// Only items of the group being moved stay visible. The focus starts on the
					// last matching item's cell, or on 0,0 when none matches.
					prop.visible = false;
					if (prop.typeId == groupId)
					{
						setFocusedCell(prop.originX, prop.originY);
						prop.visible = true;
					}
					if (prop.originY < top)
						top = prop.originY;
					if (prop.originY > bottom)
						bottom = prop.originY;
				}
			if (focusedEntry == null)
				setFocusedCell(0, 0);
		}
		// Scrolls so the focused row lies within the six visible rows, putting it at the top when
		// it was outside them.
		if ((focusedEntry != null && selectedSub > focusedEntry.itemId) || focusedEntry.itemId >= selectedSub + 6)
			selectedSub = focusedEntry.itemId;
		draw(false, false, selectedSub > top, selectedSub + 6 <= bottom);
		// The marker and the focused cell's text wait for the bar image, as in onPointer.
		if (image == null)
			return;
		int leftX = MainCanvas.instance.centerX - halfCell;
		int topY = MainCanvas.instance.viewTop + topOffset + (image.getHeight() - cellSize >> 1);
		if (focusedEntry != null)
		{
			int x = leftX + (focusedEntry.count - selectedIndex) * ServerConnection.session.settings[0x14];
			int y = topY + (focusedEntry.itemId - selectedSub) * ServerConnection.session.settings[0x14];
			// flickerTimer cycles through 7 or 4 frames and picks the marker's animation frame.
			flickerTimer++;
			if (flickerTimer >= getFrameCount())
				flickerTimer = 0;
			MainCanvas.instance.drawSprite(getSprite(focusedEntry.iconId, getFrameCount(), 1), -1, flickerTimer, x, y, false, -1);
		}
		if (maxRows > 0 && focusedEntry != null)
		{
			int text_top = textY;
			MainCanvas.instance.textStyle.drawString(focusedEntry.name, MainCanvas.instance.contentLeft, text_top, 0x14);
			text_top += MainCanvas.instance.rowSpacing + 1;
			if (items != null)
				for (int i = 0; i < items.size(); i++)
				{
					HealthBarSprite prop = (HealthBarSprite) items.elementAt(i);
					if (prop.originX == focusedEntry.count && prop.originY == focusedEntry.itemId && !prop.outOfFight)
					{
						// One line goes to the title, so at most maxRows - 1 labels are shown;
						// labels past the array end are skipped.
						for (int j = 0; j < maxRows - 1; j++)
						{
							if (j >= prop.labels.length)
								continue;
							MainCanvas.instance.textStyle.drawString(prop.labels[j], MainCanvas.instance.contentLeft, text_top, 0x14);
							text_top += MainCanvas.instance.rowSpacing + 1;
						}
						break;
					}
				}
		}
	}

	private static int getFrameCount()
	{
		return ServerConnection.isNewVersion() ? 0x0007 : 0x0004;
	}

    public void onResourceLoaded(byte track, byte loadId, int command, byte[] body)
	{
		super.onResourceLoaded(track, loadId, command, body);
        if (track != 0)
            return;
        // While isUnitCall is set, field loads, choice starts and cell updates are ignored; a
        // command payload or a 0xe278 load clears it.
        if (command == 0xe274 && !isUnitCall)
        {
            loadBlock(body, body[0] == 1, 1, emptyCell);
			MainCanvas current = MainCanvas.instance;
			if (current.getActiveScreen().itemId != 0x9034)
				current.setScreen(this);
			lastTick = 0;
			// needRefresh makes isIdle true, so the field is drawn in idle mode.
			needRefresh = true;
        }
        else if (command == 0xe275 && !isUnitCall)
        {
            IDR.vibrate();
	 		// Under the queue lock, the last queued header becomes active and is removed. With
	 		// none queued, active takes current and needRefresh is cleared, so choice mode can
	 		// begin.
	 		synchronized (queue)
	 		{
            	if (queue.size() > 0)
            	{
                	active = (ItemHeader) queue.elementAt(queue.size() - 1);
                	queue.removeElementAt(queue.size() - 1);
            	}
            	else
            	{
                	active = current;
					needRefresh = false;
            	}
			}
            // Layout: duration in ms at 0, the selected id at 4, the group at 8 and the cell list
            // from 12.
            duration = ByteDataReader.readInt(body, 0);
            selected = ByteDataReader.readInt(body, 4);
            int group = ByteDataReader.readInt(body, 8);
            cells = ByteDataReader.readEntries(body, 12, true, true, true, true, false, true, false);
            for (int i = 0; i < cells.size(); i++)
            {
                ListItem pair = (ListItem) itemAt(cells, i);
                queueImage(pair.iconId);
            }
			MainCanvas.instance.setScreen(this);
            // focusedEntry is cleared before groupId is set, so the next onShow in choice mode
            // rebuilds the focus and restarts the timer.
            focusedEntry = null;
            groupId = group;
        }
        else if (command == 0xf277 || command == 0xf353)
        {
            cmdData = body;
            cmd = command;
            callInit = true;
            // The payload's menu opens at once in text mode or when flag four is set; otherwise it
            // waits for onShow or command 1.
            if (showTextOnly || ServerConnection.isFlagFour())
                openCommandScreen();
            isUnitCall = false;
        }
        else if (command == 0xe278)
        {
            loadBlock(body, true, 0, emptyCell);
			MainCanvas.instance.setScreen(this);
            lastTick = 0;
            needRefresh = true;
            isUnitCall = false;
        }
        else if (command == 0xe27f && !isUnitCall)
        {
            int group = ByteDataReader.readInt(body, 8);
            if (group == groupId)
            {
                // Only an update for the group being chosen replaces the cells. The focus is then
                // looked up again at the same coordinates, so it refers to the new list.
                cells = ByteDataReader.readEntries(body, 12, true, true, true, true, false, true, false);
                for (int i = 0; i < cells.size(); i++)
                {
                    ListItem pair = (ListItem) itemAt(cells, i);
                    queueImage(pair.iconId);
                }
                if (MainCanvas.instance.getActiveScreen() == this)
					MainCanvas.instance.setScreen(this);
                if (focusedEntry != null)
                    setFocusedCell(focusedEntry.count, focusedEntry.itemId);
            }
        }
        else if (command == 0xe281)
        {
            int index = 0;
            int number = ByteDataReader.readInt(body, index);
            index += 4;
            // The body is the selected id followed by unit type ids; a 12-byte body holds the id
            // and two types. Each type marks its first matching item out of the fight, which also
            // keeps its labels out of onShow.
            if (callInit && selected == number)
            {
				synchronized (queue)
				{
                	while (index < body.length)
                	{
                    	int prefab = ByteDataReader.readInt(body, index);
                    	index += 4;
                    	for (int j = 0; j < items.size(); j++)
                    	{
                        	HealthBarSprite prop = (HealthBarSprite) items.elementAt(j);
                        	if (prop.typeId == prefab)
                        	{
                            	prop.outOfFight = true;
                            	prop.maxX = 0;
                            	break;
                    	    }
                    	}
                	}
				}
            }
        }
	}

	public boolean isComplete()
	{
		return super.isComplete() && !isUnitCall;
	}

	public void onCommand(int cmd)
	{
		{
			if (cmd == 0x0a)
			{
				// The mode is sent as byte 1 or 0 with textModeCommand, and a choice in progress
				// ends with action code 4.
				showTextOnly = !showTextOnly;
				ServerConnection.session.sendByte(null, textModeCommand, (byte) (showTextOnly ? 1 : 0));
				if (groupId != -1)
				{
					ServerConnection.session.sendAction(null, (byte) 0, moveCommand, selected, groupId, 4, -1, -1, 0);
					current = active;
					groupId = -1;
				}
				return;
			}
			// In idle mode only base handling, command 1 (open a stored payload) and 12 apply; the
			// switch below serves choice mode.
			if (isIdle())
			{
				super.onCommand(cmd);
				if (cmd == 1 && cmdData != null)
				{
					openCommandScreen();
					return;
				}
				if (cmd == 12)
				{
					MainCanvas.openScreen(this, true);
					return;
				}
				return;
			}
			switch (cmd)
			{
				case 0:
					MainCanvas.instance.setScreen(new MarketPanel(this, -1, groupId));
					break;
				case 2:
					if (focusedEntry != null && focusedEntry.count > 0)
					{
						setFocusedCell(focusedEntry.count - 1, focusedEntry.itemId);
					}
					break;
				case 3:
					if (focusedEntry != null && focusedEntry.count < 5)
					{
						setFocusedCell(focusedEntry.count + 1, focusedEntry.itemId);
					}
					break;
				case 4:
					if (focusedEntry != null)
					{
						setFocusedCell(focusedEntry.count, focusedEntry.itemId - 1);
						if (focusedEntry.itemId < selectedSub)
						{
							selectedSub--;
						}
					}
					break;
				case 5:
					if (focusedEntry != null)
					{
						setFocusedCell(focusedEntry.count, focusedEntry.itemId + 1);
						if (focusedEntry.itemId >= selectedSub + 6)
						{
							selectedSub++;
						}
					}
					break;
				case 6:
					// Only a cell of kind 1 can be chosen; its row and column go with action code
					// 0.
					if (focusedEntry != null && focusedEntry.kind == 0x0001)
					{
						ServerConnection.session.sendAction(null, (byte) 0, moveCommand, selected, groupId, 0, focusedEntry.itemId, focusedEntry.count, 0);
						current = active;
						groupId = -1;
					}
					break;
				case 7:
					MainCanvas.instance.setScreen(new ItemSlotScreen(this, groupId));
					break;
				case 8:
					MainCanvas.instance.setScreen(new MenuCommand(0x9004, 0xf385, this, -1, -1));
					break;
				case 9:
					MainCanvas.instance.setScreen(new LookupForm(0x908f, this, moveCommand, ""));
					break;
				case 11:
					ServerConnection.session.sendAction(null, (byte) 0, moveCommand, selected, groupId, 1, -1, -1, 0);
					current = active;
					groupId = -1;
					break;
				case 12:
					MainCanvas.openScreen(this, true);
					break;
			}
		}
	}

	public void onBack(int cmd)
	{
		// A back notice carrying moveCommand ends the choice with action code 2; other notices go
		// to the base class.
		if (cmd == moveCommand)
		{
			ServerConnection.session.sendAction(null, (byte) 0, moveCommand, selected, groupId, 2, -1, -1, 0);
			current = active;
			groupId = -1;
			return;
		}
		super.onBack(cmd);
	}

	public int getExitCommand()
	{
		return 12;
	}

	private void openCommandScreen()
	{
		if (cmd == 0xf277)
		{
			MainCanvas current = MainCanvas.instance;
			current.cartScreen = null;
			current.pendingScreen = null;
			current.mapScreen = null;
			ReadCursor read = new ReadCursor(0);
			String title = ByteDataReader.readString(cmdData, read);
			// 0xf277 layout: a title string, then a view type byte. Type 0 adds 8 skipped bytes,
			// an unsigned short length and an int id for a new FormScreen2 parent. Type 3 adds two
			// ints that place the player on the overlay. Then come an int color and an optional
			// byte.
			byte viewType = cmdData[read.pos++];
			BaseScreen parent = this.parent;
			if (viewType == 0)
			{
				read.pos += 8;
				int length = ByteDataReader.readUnsignedShort(cmdData, read.pos);
				read.pos += 2;
				int id = ByteDataReader.readInt(cmdData, read.pos);
				read.pos += 4;
				parent = new FormScreen2(id, length, null, false);
			}
			else if (viewType == 3)
			{
				int cursorX = ByteDataReader.readInt(cmdData, read.pos);
				read.pos += 4;
				int cursorY = ByteDataReader.readInt(cmdData, read.pos);
				read.pos += 4;
				if (current.overlay != null)
					current.overlay.placePlayerAt(cursorX, cursorY);
			}
			int color = ByteDataReader.readInt(cmdData, read.pos);
			read.pos += 4;
			// A trailing byte of 1, with flag four set and flag five clear, skips the menu and
			// switches straight to the parent.
			boolean decision = cmdData.length > read.pos && cmdData[read.pos] == 1;
			if (ServerConnection.isFlagFour() && decision && !ServerConnection.isFlagFive())
			{
				MainCanvas.instance.switchScreen(parent, false);
				return;
			}
			current.setScreen(new MenuCommand(0x9072, parent, color, title, viewType == 2));
		}
		else
		{
			if (cmd != 0xf353)
				return;
			MainCanvas current = MainCanvas.instance;
			current.cartScreen = null;
			current.pendingScreen = null;
			current.mapScreen = null;
			ReadCursor read = new ReadCursor(0);
			String title = ByteDataReader.readString(cmdData, read);
			int length = ByteDataReader.readUnsignedShort(cmdData, read.pos);
			read.pos += 2;
			int id = ByteDataReader.readInt(cmdData, read.pos);
			read.pos += 4;
			int color = ByteDataReader.readInt(cmdData, read.pos);
			current.setScreen(new MenuCommand(0x9072, new FormScreen2(id, length, null, true), color, title, false));
		}
	}
}

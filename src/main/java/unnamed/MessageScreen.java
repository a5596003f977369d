/*
 * Displays a text message full screen and leaves it on any pointer press or on command 1 or 6.
 * setText records the screen to return to and wraps the text. onShow draws the wrapped lines from
 * the top, then a border image near the lower right. goBack either returns to the parent or ends
 * the application. Child lookups are forwarded to the parent.
 */
package unnamed;

import ru.beldabex.IDR;

public final class MessageScreen extends BaseScreen
{
	private String[] lines;

	public MessageScreen()
	{
		super(40959, -1, null);
		textLines = new String[0];
	}

	public final void setText(String text, BaseScreen previous)
	{
		parent = previous;
		// The third argument is a wrap limit derived from the screen width; other callers in the
		// document pass -1 here.
		lines = ByteDataReader.wrapText(text, null, MainCanvas.instance.screenWidth / 7,
				null);
	}

	public final boolean onPointer(int x, int y)
	{
		goBack();
		return true;
	}

	public final void onShow()
	{
		// Nothing is drawn until setText has run and a Graphics object is available.
		if ((lines == null)
                | (MainCanvas.instance.graphics == null))
			return;
		int i = 0;
		MainCanvas.instance.graphics.setColor(16777181);
		for (int j = 0; j < lines.length; j++)
		{
			MainCanvas.instance.graphics.drawString(lines[j], 0, i, 20);
			// Lines are placed a fixed 16 pixels apart whatever the font height.
			i += 16;
		}
		// Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the image's bottom-right corner lands
		// 10 pixels in from the right edge and 30 up from the bottom.
		MainCanvas.instance.graphics.drawImage(MainCanvas.instance.borderImage, MainCanvas.instance.screenWidth - 10,
				MainCanvas.instance.screenHeight - 30, 40);
	}

	public final boolean isComplete()
	{
		return true;
	}

	public final void onResourceLoaded(byte type, byte status,
			int requestId, byte[] data)
	{
	}

	public final BaseScreen getChild(int index)
	{
		if (parent != null)
			return parent.getChild(index);
		return null;
	}

	public final void onCommand(int command)
	{
		// Only commands 1 and 6 close the message; any other command is ignored.
		if ((command != 1))
		{
			if ((command != 6))
				return;
		}
		goBack();
	}

	private void goBack()
	{
		// This returns to the server list screen only when there is more than one server to choose
		// from; otherwise IDR.shutdown() is called.
		if ((parent != null) && (parent.itemId == 37038)
				&& (ServerConnection.session.servers.size() > 1))
		{
			MainCanvas.instance.resetState();
			MainCanvas.instance.switchScreen(parent, false);
			return;
		}
		IDR.shutdown();
	}

	public final boolean showsHelp()
	{
		return false;
	}

	public final int getKind()
	{
		return BaseScreen.TYPE_FIRST;
	}
}

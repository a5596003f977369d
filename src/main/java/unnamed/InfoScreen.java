package unnamed;

public final class InfoScreen extends BattleScreen
{
	// Kind of the location whose battle is shown; -1 when selected is a battle id.
	private int kind = -1;

	public InfoScreen(BaseScreen parent, int serverId)
	{
		super(0x9071, parent);
		// The server id is kept in selected and sent with the 0xe273 request.
		this.selected = serverId;
	}

	/**
	 * The battle of a location (FormScreen2, key '9'): request 0xf351 (62289) carries the location's
	 * screen id and kind, and its reply is the same block as the 0xe273 reply.
	 */
	public InfoScreen(BaseScreen parent, int screenId, int kind)
	{
		this(parent, screenId);
		this.kind = kind;
	}

	public boolean onPointer(int x, int y)
	{
		return handlePointer(x, y, -1, -1, true, true, -1, false);
	}

	public void onShow()
	{
		drawLabels(2, 1, "46", null);
		super.draw(true, false, false, false);
	}

	public void loadResources()
	{
		super.loadResources();
		// The request is sent only while no block has been loaded.
		if (selectedKey == null && kind == -1)
			ServerConnection.session.sendIntFlag(this, 0xe273, selected, true);
		else if (selectedKey == null)
			ServerConnection.session.sendTwoInts(this, 0xf351, selected, kind, false);
	}

	public void onResourceLoaded(byte status, byte extra, int command, byte[] body)
	{
		super.onResourceLoaded(status, extra, command, body);
		if (status == 0 && (command == 0xe273 || command == 0xf351))
			loadBlock(body, true, 0, null);
	}

	public BaseScreen getChild(int n)
	{
		return parent;
	}

	public void onCommand(int cmd)
	{
		super.onCommand(cmd);
		switch (cmd)
		{
			case 1:
				MainCanvas.instance.setScreen(parent);
				break;
		}
	}
}

package unnamed;

public final class InfoScreen extends BattleScreen
{
	public InfoScreen(BaseScreen parent, int serverId)
	{
		super(0x9071, parent);
		// The server id is kept in selected and sent with the 0xe273 request.
		this.selected = serverId;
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
		if (selectedKey == null)
			ServerConnection.session.requestWithId(this, 0xe273, selected, true);
	}

	public void onResourceLoaded(byte page, byte count, int command, byte[] body)
	{
		super.onResourceLoaded(page, count, command, body);
		if (page == 0 && command == 0xe273)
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

/*
 * Shows one entry's name, its count and an animated sprite. loadResources asks for the count list
 * (0xf00e) and the sprite (0xf2d0), and isComplete waits for both replies. The count reply also
 * sends 0xf2d5. Command 0 sends 0xf2d8 and returns to the parent.
 */
package unnamed;

public final class ProfileScreen extends BaseScreen
{
	public ProfileScreen(int id, ListItem pair, BaseScreen parent)
	{
		super(0x9055, 4, parent);
		this.id = id;
		this.pair = pair;
	}

	private int id;
	private ListItem pair;
	private int number;
	private boolean loaded;
	private Integer sprite;
	private byte[] animation;
	private byte index;

	private void init(byte[] data)
	{
		// After a 4-byte header come 6-byte records, each an unsigned short id and an int count.
		// The first record whose id equals pair.code sets number; with no match, number keeps its
		// value.
		for (int i = 4; i < data.length; i += 6)
		{
			int id = ByteDataReader.readUnsignedShort(data, i);
			int count = ByteDataReader.readInt(data, i + 2);
			if (id == pair.code)
			{
				number = count;
				return;
			}
		}
	}

	public boolean onPointer(int x, int y)
	{
		return handlePointer(x, y, -1, -1, true, true, -1, true);
	}

	public void onShow()
	{
		drawTitle();
		drawLabels(1, -1, null, null);
		MainCanvas.instance.textStyle.drawString(pair.name, MainCanvas.instance.contentLeft, MainCanvas.instance.headerY, 20);
		MainCanvas.instance.textStyle.drawString(String.valueOf(number), MainCanvas.instance.screenWidth - MainCanvas.instance.contentLeft, MainCanvas.instance.headerY, 0x18);
		index++;
		// index is a byte, so besides wrapping at the array end it is reset if it ever goes
		// negative.
		if (index < 0 || index >= animation.length)
			index = 0;
		MainCanvas.instance.drawSprite(getSprite(sprite, 4, 1), -1, animation[index], MainCanvas.instance.centerX, MainCanvas.instance.centerY, true, -1);
	}

	public boolean isComplete()
	{
		return super.isComplete() && loaded && sprite != null;
	}

	public void loadResources()
	{
		super.loadResources();
		if (!loaded)
			ServerConnection.session.sendEmptyPacket(this, 0xf00e);
		if (sprite == null)
			ServerConnection.session.sendIntFlag(this, 0xf2d0, pair.code, true);
	}

	public void onResourceLoaded(byte type, byte subtype, int command, byte[] body)
	{
		super.onResourceLoaded(type, subtype, command, body);
		if (type == 0)
		{
			if (command == 0xf2df)
				MainCanvas.instance.setScreen(parent);
			else if (command == 0xf00f)
				init(body);
			else if (command == 0xf00e)
			{
				init(body);
				loaded = true;
				ServerConnection.session.sendTwoInts(this, 0xf2d5, id, pair.code, false);
			}
			else if (command == 0xf2d0)
			{
				// The reply is a 2-byte sprite id followed by one frame number per byte. sprite is
				// set last, so isComplete turns true only after the frames are copied.
				Integer sprite_id = new Integer(ByteDataReader.readUnsignedShort(body, 0));
				queueImage(sprite_id);
				super.loadResources();
				animation = new byte[body.length - 2];
				for (int i = 0; i < animation.length; i++)
					animation[i] = body[i + 2];
				sprite = sprite_id;
			}
		}
	}

	public BaseScreen getChild(int n)
	{
		return parent;
	}

	public void onCommand(int cmd)
	{
		switch (cmd)
		{
			case 0:
				ServerConnection.session.sendIntFlag(null, 0xf2d8, id, true);
				MainCanvas.instance.setScreen(parent);
				break;
			case 9:
				MainCanvas.openScreen(this, true);
				break;
		}
	}
}

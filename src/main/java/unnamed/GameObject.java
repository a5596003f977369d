package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in written for the missing base class of WalkerSprite and HealthBarSprite: one entity on
 * the tile map (TileMapScreen) or on the battle grid (BattleScreen, MapScreen). Its members are the
 * ones the callers use; the record layout is inferred from the callers, see the constructor.
 *
 * The entity covers the half-open cell box [originX, maxX) x [originY, maxY) in world cells;
 * startX/startY is the cell a move ends on. HealthBarSprite reuses maxX/maxY as value/max.
 */
public class GameObject
{
	public int typeId;
	public int originX;
	public int originY;
	public int maxX;
	public int maxY;
	public int startX;
	public int startY;
	/**
	 * 1, 2 walkers, 4 objects with a form, 6 and 7 markers (7 drawn with the cursor image), 9 a
	 * raw value record, 98 and 99 tiles drawn as entities.
	 */
	public byte layer;
	/** Sub-id sent with the entity's form request; HealthBarSprite shows it as a change. */
	public int speed;
	/** Step duration scale in percent; 100 leaves durations unchanged. */
	public int extra = 100;
	/** Number of dots drawn under a walker's label. */
	public byte dotCount;
	public Integer imageId;
	public Integer secondaryId;
	public boolean visible;
	public boolean mirrored;
	public String label;
	private int overlayFrame;
	private int overlayTicks;

	public GameObject()
	{
	}

	/**
	 * Reads one 31-byte entity record at offset; with offset -1 nothing is read (WalkerSprite
	 * parses the player record itself). Layout, big-endian: 0 int typeId, 4 int x, 8 int y,
	 * 12 ushort width, 14 ushort height (cells, at least 1), 16 ushort direction (walkers), 18
	 * ushort imageId, 20 byte layer, 21 ushort speed, 23 byte label digit (walkers), 24 byte dot
	 * count, 25 byte visibility (0 hidden, 2 mirrored, else visible), 26 ushort secondaryId, 28
	 * ushort extra, 30 byte state. Image ids of 65535 mean none.
	 */
	public GameObject(byte[] data, int offset)
	{
		if (offset == -1)
			return;
		typeId = ByteDataReader.readInt(data, offset);
		originX = ByteDataReader.readInt(data, offset + 4);
		originY = ByteDataReader.readInt(data, offset + 8);
		int i = ByteDataReader.readUnsignedShort(data, offset + 12);
		// A width of 0 still gives a one-cell box, so maxX > originX always holds. For example,
		// origin 5 with width 0 gives maxX 6.
		maxX = originX + (i < 1 ? 1 : i);
		i = ByteDataReader.readUnsignedShort(data, offset + 14);
		maxY = originY + (i < 1 ? 1 : i);
		// A freshly read entity is at rest: its target cell is its own origin.
		startX = originX;
		startY = originY;
		// readUnsignedShort yields 0..65535, so 65535 is the only "none" value. imageId then stays
		// null, and draw returns at once.
		if ((i = ByteDataReader.readUnsignedShort(data, offset + 18)) != 65535)
			imageId = new Integer(i);
		layer = data[offset + 20];
		speed = ByteDataReader.readUnsignedShort(data, offset + 21);
		dotCount = data[offset + 24];
		// Byte 25 is 0 for hidden, 2 for visible and mirrored, and any other value for visible and
		// not mirrored.
		visible = data[offset + 25] != 0;
		mirrored = data[offset + 25] == 2;
		if ((i = ByteDataReader.readUnsignedShort(data, offset + 26)) != 65535)
			secondaryId = new Integer(i);
		// The record's value replaces the default of 100 from the field.
		extra = ByteDataReader.readUnsignedShort(data, offset + 28);
	}

	/**
	 * A map tile drawn as a one-cell entity (tile state 1); it adds itself to entities in draw
	 * order unless the same tile is already listed there.
	 */
	public GameObject(int x, int y, Integer imageId, Vector entities, byte layer)
	{
		originX = x;
		originY = y;
		maxX = x + 1;
		maxY = y + 1;
		startX = x;
		startY = y;
		this.imageId = imageId;
		this.layer = layer;
		// A region received again brings its tiles again; one entity per tile is enough.
		for (int i = entities.size() - 1; i >= 0; i--)
		{
			GameObject obj = (GameObject) entities.elementAt(i);
			if (obj.layer == layer && obj.originX == x && obj.originY == y
					&& imageId != null && imageId.equals(obj.imageId))
				return;
		}
		insertSorted(entities, false);
	}

	/**
	 * Puts this entity into list so that the last element is drawn on top: by the row of the
	 * target cell (startY), and within one row higher layers first, so tiles (98, 99) lie under
	 * objects and walkers. With resort the entity is taken out of the list first.
	 */
	public final void insertSorted(Vector list, boolean resort)
	{
		if (resort)
			list.removeElement(this);
		int i = list.size();
		while (i > 0)
		{
			GameObject obj = (GameObject) list.elementAt(i - 1);
			// The walk goes back from the end and stops at the first element in an earlier row, or
			// in the same row with a layer at least as high. Among equal layers the newest entity
			// goes last and is drawn on top. For example, in a row holding layers 99 and 2, a 98
			// goes between them.
			if (obj.startY < startY || (obj.startY == startY && obj.layer >= layer))
				break;
			i--;
		}
		list.insertElementAt(this, i);
	}

	/**
	 * Animation step of a plain entity: it never moves, so it is always idle (1). Walkers return
	 * 3 when a move was committed.
	 */
	public byte advanceAnimation(long now, boolean shiftBounds)
	{
		return 1;
	}

	public boolean isBlocking()
	{
		return false;
	}

	public void setState(byte state)
	{
	}

	/**
	 * Frames of the secondary (overlay) image strip, one row; the same count as the cursor
	 * highlight of TileMapScreen.
	 */
	public final int getFrameCount()
	{
		return ServerConnection.isNewVersion() ? 8 : 4;
	}

	/**
	 * Packets 4096 (primary) and 61978 (secondary): int typeId, ushort image id. Stores the id and
	 * returns it so the screen can queue the image.
	 */
	public final Integer readId(byte[] data, boolean secondary)
	{
		int i = ByteDataReader.readUnsignedShort(data, 4);
		Integer id = i == 65535 ? null : new Integer(i);
		if (secondary)
			secondaryId = id;
		else
			imageId = id;
		return id;
	}

	/**
	 * Next queued step once a move has ended; only walkers queue steps.
	 */
	public final ListNode nextNode()
	{
		if (this instanceof WalkerSprite)
			return ((WalkerSprite) this).pollCommand();
		return null;
	}

	/**
	 * Draws the overlay strip with its top-left corner at (x, y), advancing one frame every
	 * (server level + 1) calls like the map cursor.
	 */
	public final void drawSprite(Sprite overlay, int x, int y)
	{
		if (overlay == null)
			return;
		// At server level 2 the frame advances on every third call.
		if (++overlayTicks > ServerConnection.getServerLevel())
		{
			overlayTicks = 0;
			overlayFrame++;
		}
		// This also wraps when a shorter strip is passed than on the last call.
		if (overlayFrame >= overlay.getFrameSequenceLength())
			overlayFrame = 0;
		MainCanvas.instance.drawSprite(overlay, -1, overlayFrame, x, y, false, -1);
	}

	/**
	 * Draws the entity when its box meets the visible cells [left, right) x [top, bottom). The
	 * image stands on the bottom edge of the box, centred across it; screenX/screenY is the pixel
	 * position of cell (left, top). The overlay and the label go at the image's top-left corner.
	 */
	public void draw(Object image, Sprite overlay, int screenX, int screenY,
			int left, int top, int right, int bottom, long now)
	{
		if (image == null)
			return;
		// Boxes are half-open, so an entity ending exactly at left is off screen.
		if (maxX <= left || originX >= right || maxY <= top || originY >= bottom)
			return;
		int cell = ServerConnection.session.settings[20];
		// x is the pixel centre of the box. For example, with 16-pixel cells, left 0, origin 2 and
		// max 4: (6 * 16) >> 1 = 48, the middle of cells 2 and 3.
		int x = screenX + ((originX + maxX - (left << 1)) * cell >> 1);
		// y is the pixel row of the box's bottom edge.
		int y = screenY + (maxY - top) * cell;
		try
		{
			int w;
			int h;
			if (image instanceof Sprite)
			{
				Sprite sprite = (Sprite) image;
				w = sprite.getWidth();
				h = sprite.getHeight();
				MainCanvas.instance.drawSprite(sprite, -1, 0, x - (w >> 1), y - h, false, -1);
			} else
			{
				Image img = (Image) image;
				w = img.getWidth();
				h = img.getHeight();
				// Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, the same placement as the
				// Sprite branch.
				MainCanvas.instance.drawImage(img, x, y, 33);
			}
			// From here on, x and y are the top-left corner of the drawn image.
			x -= w >> 1;
			y -= h;
			if (overlay != null)
				drawSprite(overlay, x, y);
			MainCanvas.instance.iconStyle.drawString(label, x, y, 36);
		} catch (Throwable e)
		{
		}
	}
}

/*
 * Turns a byte block into a set of positioned sprites plus a queue of step headers, then plays the
 * queue back one step per tick while drawing a grid, a speed gauge and the current step's text.
 * loadBlock fills the items and the queue; draw calls advance once tickInterval has passed, and
 * advance pops one header and gives each matching sprite a new target, visibility and value
 * change. draw then animates every sprite toward its target. The queue is locked in both loadBlock
 * and advance, so blocks can be added during playback. tickInterval is static, so a speed chosen
 * with onCommand is shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class BattleScreen extends BaseScreen {

	public final Integer bodyIcon;
	private final Integer idleIcon;
	private final Integer activeIcon;
	private final Integer strikeIcon;
	private final Integer bonusIcon;
	public final Integer overlayIcon;
	public final Integer frameIcon;
	public int selected;
	public Integer selectedKey;
	public boolean hasSelection;
	public Vector queue;
	public ItemHeader current;
	/**
	 * Milliseconds between steps, compared against System.currentTimeMillis differences; onCommand
	 * moves it by stepSize.
	 */
	public static short tickInterval;
	private short stepSize;
	private short maxInterval;
	private short minInterval;
	/**
	 * Time of the last advance; 0 makes the first draw advance at once.
	 */
	public long lastTick;
	public final int cellSize;
	public final int halfCell;
	public int textY;
	public int maxRows;
	public int topOffset;
	public boolean needRefresh;

	static
	{
		BattleScreen.tickInterval = 1600;
	}

	public BattleScreen(final int itemId, final BaseScreen parent) {
		super(itemId, 4, parent);
		this.bodyIcon = new Integer(41258);
		this.idleIcon = new Integer(41262);
		this.activeIcon = new Integer(41263);
		this.strikeIcon = new Integer(41264);
		this.bonusIcon = new Integer(41299);
		this.overlayIcon = new Integer(41332);
		this.frameIcon = new Integer(41329);
		this.stepSize = 200;
		this.maxInterval = 3200;
		this.minInterval = 200;
		// For example, a setting of 4 gives a 24 pixel cell and a halfCell of 12.
		this.cellSize = ServerConnection.session.settings[20] * 6;
		this.halfCell = this.cellSize >> 1;
		this.topOffset = 4;
		this.queueImage(this.bodyIcon);
		this.queueImage(this.idleIcon);
		this.queueImage(this.activeIcon);
		this.queueImage(this.strikeIcon);
		this.queueImage(this.bonusIcon);
		// loadBlock and advance lock on this Vector, so it must exist before either runs.
		this.queue = new Vector();
		if (MainCanvas.instance.screenHeight > 128) {
			this.topOffset = 15;
		}
	}

	/**
	 * With a header, reads an unsigned short image key, an unsigned short icon key, a string name
	 * and an int-counted list of sprites that replaces items; it then always reads an int-counted
	 * list of step headers and appends them to the queue. Without a header, only steps are
	 * appended, extending an existing playback.
	 */
	public final void loadBlock(final byte[] array, final boolean withHeader, final int start, final ListItem listItem) {
		Integer key = null;
		final ReadCursor cursor = new ReadCursor(start);
		if (withHeader) {
			key = new Integer(ByteDataReader.readUnsignedShort(array, cursor.pos));
			cursor.pos += 2;
			this.queueImage(key);
			final Integer iconKey = new Integer(ByteDataReader.readUnsignedShort(array, cursor.pos));
			cursor.pos += 2;
			final String name = ByteDataReader.readString(array, cursor);
			if (listItem != null) {
				listItem.iconId = iconKey;
				listItem.name = name;
				this.queueImage(iconKey);
			}
			final int count = ByteDataReader.readInt(array, cursor.pos);
			cursor.pos += 4;
			this.items = new Vector();
			for (int i = 0; i < count; ++i) {
				final HealthBarSprite sprite = new HealthBarSprite(array, cursor);
				this.queueImage(sprite.imageId);
				// Sprites are kept in sorted order as they arrive; advance re-sorts a sprite after
				// it moves.
				sprite.insertSorted(this.items, false);
			}
		}
		synchronized (this.queue) {
			final int count = ByteDataReader.readInt(array, cursor.pos);
			cursor.pos += 4;
			for (int i = 0; i < count; ++i) {
				final ItemHeader itemHeader = new ItemHeader(array, cursor);
				this.queueImage(itemHeader.keyId);
				this.queueImage(itemHeader.parentId);
				this.queue.addElement(itemHeader);
			}
		}
		// Runs only after every key of this block has been passed to queueImage.
		super.loadResources();
		if (withHeader) {
			// The selection is set last, so isComplete cannot report readiness before the header
			// block is fully parsed.
			this.selectedKey = key;
			this.hasSelection = true;
		}
	}

	// takes the next queued step and moves the sprites it refers to
	private void advance(final long now) {
		synchronized (this.queue) {
			if (this.queue.size() > 0) {
				this.needRefresh = true;
				this.current = (ItemHeader) this.queue.elementAt(0);
				this.queue.removeElementAt(0);
				// Smallest target row that lies outside the window [selectedSub, selectedSub + 6),
				// lowered to the sprite's current originY if that is smaller; -1 means no change.
				// With selectedSub 12, a target of 24 and originY 18, selectedSub becomes 18.
				int n4 = -1;
				for (int i = 0; i < this.items.size(); ++i) {
					final HealthBarSprite sprite;
					(sprite = (HealthBarSprite) this.items.elementAt(i)).iconId = null;
					sprite.speed = 0;
					sprite.visible = false;
					int a = 0;
					while (a < this.current.items.length) {
						final RecordHeader recordHeader = this.current.items[a];
						if (sprite.typeId != recordHeader.offset) {
							++a;
							continue;
						}
						// Only the sprite matched by the step's first record carries the step's
						// parentId icon.
						sprite.iconId = (a == 0) ? this.current.parentId : null;
						sprite.layout = this.current.flags;
						sprite.visible = true;
						if (sprite.originX != recordHeader.height || sprite.originY != recordHeader.width) {
							if ((this.selectedSub > recordHeader.width || recordHeader.width >= this.selectedSub + 6) && (n4 == -1 || n4 > recordHeader.width)) {
								n4 = recordHeader.width;
								if (sprite.originY < n4) {
									n4 = sprite.originY;
								}
							}
							// A record with mode 21 passes true as moveTo's last argument.
							sprite.moveTo(recordHeader.height, recordHeader.width, BattleScreen.tickInterval, now, recordHeader.mode == 21);
							sprite.insertSorted(this.items, true);
						}
						// speed keeps the change since the previous value: maxX 30 and size 22
						// give speed -8 and maxX 22.
						sprite.speed = recordHeader.size - sprite.maxX;
						sprite.maxX = recordHeader.size;
						if (recordHeader.mode == 4) {
							sprite.outOfFight = true;
						} else if (recordHeader.mode == 12) {
							sprite.outOfFight = true;
							// Mode 12 also zeroes the value; mode 4 only sets the flag.
							sprite.maxX = 0;
						}
						break;
					}
					if (n4 != -1) {
						this.selectedSub = n4;
					}
				}
			} else {
				// With nothing queued, icons and speeds are cleared; positions and visibility
				// stay.
				this.needRefresh = false;
				for (int i = 0; i < this.items.size(); ++i) {
					final HealthBarSprite sprite = (HealthBarSprite) this.items.elementAt(i);
					sprite.iconId = null;
					sprite.speed = 0;
				}
			}
		}
	}

	/**
	 * Limits n to 0..n2-1: clamp(7, 5) gives 4 and clamp(-1, 5) gives 0.
	 */
	private static int clamp(final int n, final int n2) {
		if (n < 0) {
			return 0;
		}
		if (n < n2) {
			return n;
		}
		return n2 - 1;
	}

	public final void draw(final boolean showStep, final boolean stopAtEnd, final boolean moreAbove, final boolean moreBelow) {
		this.drawTitle();
		MainCanvas.instance.drawImage(this.getImage(this.selectedKey), MainCanvas.instance.centerX, MainCanvas.instance.viewTop + this.topOffset, 17);
		final Image image = this.getImage(this.bodyIcon);
		if (ServerConnection.session.settings[1] == 1) {
			MainCanvas.instance.drawImage(image, MainCanvas.instance.centerX, MainCanvas.instance.viewTop + this.topOffset, 17);
			// Shows -selectedSub / 6, so a selectedSub of 18 prints -3.
			MainCanvas.instance.textRenderer.drawString(String.valueOf(-this.selectedSub / 6), MainCanvas.instance.centerX - (image.getWidth() >> 1), MainCanvas.instance.viewTop + this.topOffset + image.getHeight() / 2, 20);
		}
		final int gridX = MainCanvas.instance.centerX - this.halfCell;
		// Centres the cell vertically on the body image: a height of 40 and a cell of 24 give an
		// offset of 8.
		final int gridY = MainCanvas.instance.viewTop + this.topOffset + (image.getHeight() - this.cellSize >> 1);
		final long currentTimeMillis = System.currentTimeMillis();
		if (this.lastTick == 0L || currentTimeMillis - this.lastTick >= BattleScreen.tickInterval) {
			this.lastTick = currentTimeMillis;
			this.advance(currentTimeMillis);
			// With stopAtEnd, a tick that leaves no steps queued ends the frame before any sprite
			// is drawn.
			if (stopAtEnd && this.queue.size() == 0) {
				return;
			}
		}
		// Gauge frame from the speed: 200 ms gives 4, 1600 ms gives 4 - 7000/3000 = 2, and 3000 ms
		// or more gives 0 after clamping.
		final int clamp = clamp(4 - (BattleScreen.tickInterval - this.minInterval) * 5 / (this.maxInterval - this.minInterval), 5);
		try {
			final Image image2;
			// The strike image holds five equal-width frames; any failure here, such as an image
			// that is not available yet, only skips the gauge for this frame.
			final int n6 = (image2 = this.getImage(this.strikeIcon)).getWidth() / 5;
			MainCanvas.instance.graphics.drawRegion(image2, n6 * clamp, 0, n6, image2.getHeight(), 0, MainCanvas.instance.centerX + (image.getWidth() >> 1), MainCanvas.instance.viewTop + this.topOffset, 24);
		}
		catch (Throwable t) {}
		if (moreAbove) {
			MainCanvas.instance.drawImage(this.getImage(this.overlayIcon), MainCanvas.instance.centerX, MainCanvas.instance.viewTop + this.topOffset, 33);
		}
		if (moreBelow) {
			MainCanvas.instance.drawImage(this.getImage(this.frameIcon), MainCanvas.instance.centerX, MainCanvas.instance.viewTop + this.topOffset + image.getHeight(), 17);
		}
		// Far edges of the visible window, six units past selectedIndex and selectedSub.
		final int n7 = this.selectedIndex + 6;
		final int n8 = this.selectedSub + 6;
		for (int index = 0; index < this.items.size(); ++index) {
			final HealthBarSprite sprite;
			(sprite = (HealthBarSprite) this.items.elementAt(index)).duration = BattleScreen.tickInterval;
			final byte layerPriority = sprite.advanceAnimation(currentTimeMillis, false);
			Image image4;
			if (sprite.iconId == null) {
				image4 = null;
			}
			else {
				image4 = this.getImage(sprite.iconId);
			}
			if (image4 != null) {
				// Frame 0 to 3 from the elapsed share of the tick: 800 ms into a 1600 ms tick
				// gives 4 * 800 / 1600 = 2.
				sprite.frame = clamp((int)(4L * (currentTimeMillis - this.lastTick) / BattleScreen.tickInterval), 4);
			}
			final Sprite sprite2 = this.getSprite(sprite.imageId, WalkerSprite.frameCount(), 5);
			Image image5;
			if (sprite.visible) {
				image5 = this.getImage(this.activeIcon);
			}
			else {
				image5 = this.getImage(this.idleIcon);
			}
			sprite.draw(sprite2, gridX, gridY, this.selectedIndex, this.selectedSub, n7, n8, currentTimeMillis, image5, image4, sprite.outOfFight ? this.getImage(this.bonusIcon) : null);
			final ListNode nextNode;
			// When advanceAnimation returns 3 and the sprite has a further node, the sprite moves
			// on toward that node's offsets.
			if (layerPriority == 3 && (nextNode = sprite.nextNode()) != null) {
				sprite.moveTo(nextNode.startOffset, nextNode.endOffset, BattleScreen.tickInterval, currentTimeMillis, true);
			}
		}
		if (showStep && this.current != null && this.current.keyId != null) {
			MainCanvas.instance.drawSprite(this.getSprite(this.current.keyId, 4, 1), -1, clamp((int)(4L * (currentTimeMillis - this.lastTick) / BattleScreen.tickInterval), 4), gridX + this.halfCell, gridY + this.halfCell, true, -1);
		}
		if (showStep && this.current != null && this.current.names != null) {
			// Draws at most maxRows names from textY; any further names are not shown.
			for (int rowY = this.textY, i = 0; i < this.maxRows; ++i) {
				if (i < this.current.names.length) {
					MainCanvas.instance.textStyle.drawString(this.current.names[i], MainCanvas.instance.contentLeft, rowY, 20);
					rowY += MainCanvas.instance.rowSpacing + 1;
				}
			}
		}
	}

	/**
	 * Ready only once the base screen is ready and loadBlock has set a selection; it then fits the
	 * text area under the body image. With viewTop 0, topOffset 15 and an image height of 40,
	 * textY is 56; a viewHeight of 200 and rowSpacing 13 give maxRows (200 - 56 - 18) / 14 = 9.
	 */
	public boolean isComplete() {
		final boolean complete;
		if ((complete = super.isComplete() && this.hasSelection)) {
			final Image image;
			if ((image = this.getImage(this.bodyIcon)) != null) {
				this.textY = MainCanvas.instance.viewTop + this.topOffset + image.getHeight() + 1;
				this.maxRows = (MainCanvas.instance.viewTop + MainCanvas.instance.viewHeight - this.textY - 18) / (MainCanvas.instance.rowSpacing + 1);
			}
		}
		return complete;
	}

	/**
	 * Command 2 lengthens the interval and command 3 shortens it, each by stepSize; from 1600 in
	 * steps of 200, it stops exactly at the 200 and 3200 bounds.
	 */
	public void onCommand(final int n) {
		short tickInterval;
		switch (n) {
			case 2: {
				if (BattleScreen.tickInterval >= this.maxInterval) {
					return;
				}
				tickInterval = (short)(BattleScreen.tickInterval + this.stepSize);
				break;
			}
			case 3:
				if (BattleScreen.tickInterval <= this.minInterval) {
					return;
				}
				tickInterval = (short)(BattleScreen.tickInterval - this.stepSize);
				break;
			default: {
				return;
			}
		}
		BattleScreen.tickInterval = tickInterval;
	}
}

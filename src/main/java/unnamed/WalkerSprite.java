/*
 * Draws and moves a map character tile by tile. moveTo turns a target tile into a pixel offset and
 * a duration, and offsetXAt and offsetYAt interpolate that offset over time. advanceAnimation
 * commits the tile once the offset is reached and otherwise steps the frame counter. Moves
 * arriving while one is unfinished are queued as ListNode commands in a Vector guarded by its own
 * lock, and callers drain them with pollCommand. draw places the frame by tile window, facing and
 * frame table. For a short time after first appearing it also adds a label box, dots and a
 * blinking overlay. The frame tables and frames per facing row depend on
 * ServerConnection.isNewVersion().
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public class WalkerSprite extends GameObject
{
	/**
	 * Milliseconds after the first draw during which the label box and dots are shown.
	 */
	public static long highlightTime = 2000;
	public String labelDigit;
	public byte[] frames;
	public byte facing;
	public byte frameIndex;
	private long lastDrawTime;
	/**
	 * Milliseconds between toggles of the overlay's blink state.
	 */
	public static long blinkPeriod = 300;
	private long blinkStartTime;
	private boolean blinkOn = true;
	public byte transform = 0;
	/**
	 * Cycles 0-1-2-1 then 0-3-4-3, so each eight-step loop returns through the middle frames.
	 */
	private static final byte[] walkFrames =
	{ 0, 1, 2, 1, 0, 3, 4, 3 };
	private static final byte[] idleFrames =
	{ 0, 1, 2, 3, 4 };
	private static final byte[] runFrames =
	{ 0, 1, 2, 3, 4, 5, 6, 7 };
	private static final byte[] attackFrames =
	{ 8, 9, 10 };
	/**
	 * Pixel distance of the current move on the X axis; 0 when no move is under way.
	 */
	private int offsetX;
	public int offsetY;
	/**
	 * Milliseconds the current move takes after scaling and clamping in moveTo.
	 */
	public int duration;
	private int stepTime;
	private long startTime;
	private Vector queue = new Vector();
	/**
	 * Set only by the offset -1 constructor. Such sprites report each move with request 61977 and
	 * never show the label box.
	 */
	private boolean restored;
	private boolean holdFrame;
	private byte mode;
	private byte tick;
	public boolean finished;

	public WalkerSprite()
	{
		layer = 1;
		extra = 100;
		mode = 0;
		frames = ServerConnection.isNewVersion() ? attackFrames : walkFrames;
	}

	/**
	 * An offset of -1 reads a fixed record from the start of data and builds a one-tile box from
	 * the origin. Any other offset decodes the record that begins at offset.
	 */
	public WalkerSprite(byte[] data, int offset)
	{
		super(data, offset);
		if (offset == -1)
		{
			restored = true;
			typeId = ByteDataReader.readInt(data, 0);
			originX = ByteDataReader.readInt(data, 4);
			maxX = originX + 1;
			originY = ByteDataReader.readInt(data, 8);
			maxY = originY + 1;
			layer = 1;
			startX = originX;
			startY = originY;
			extra = ByteDataReader.readUnsignedShort(data, 19);
			imageId = new Integer(ByteDataReader.readUnsignedShort(
					data, 21));
			visible = data[23] != 0;
			mirrored = data[23] == 2;
			setState(data[24]);
		} else
		{
			// Maps degrees to Sprite transforms: 90 gives TRANS_ROT90 (5), 180 gives TRANS_ROT180
			// (3), 270 gives TRANS_ROT270 (6). Any other value, 0 included, gives TRANS_NONE.
			switch (ByteDataReader.readUnsignedShort(data, offset + 16))
			{
				case 90:
					transform = 5;
					break;
				case 180:
					transform = 3;
					break;
				case 270:
					transform = 6;
					break;
				default:
					transform = 0;
			}
			labelDigit = String.valueOf(data[offset + 23]);
			// A flag value of 0 hides the sprite; 2 makes it both visible and mirrored.
			visible = data[offset + 25] != 0;
			mirrored = data[offset + 25] == 2;
			int i;
			// 65535 means the record carries no secondary id.
			if ((i = ByteDataReader.readUnsignedShort(data, offset + 26)) != 65535)
			{
				secondaryId = new Integer(i);
			}
			extra = ByteDataReader.readUnsignedShort(data, offset + 28);
			setState(data[offset + 30]);
			// Layer 2 sprites start on a random frame and a random facing from 0 to 4.
			if (layer == 2)
			{
				frameIndex = (byte) ((ByteDataReader.nextRandom() & 0xFF) % frames.length);
				facing = (byte) ((ByteDataReader.nextRandom() & 0xFF) % 5);
			}
		}
	}

	public final boolean hasPending()
	{
		boolean bool;
		synchronized (queue)
		{
			// True while a move is still unfinished (destination differs from origin) or while
			// commands wait in the queue.
			bool = startX != originX || startY != originY || queue.size() > 0;
		}
		return bool;
	}

	public final ListNode pollCommand()
	{
		synchronized (queue)
		{
			if (queue.size() > 0)
			{
				ListNode command = (ListNode) queue.elementAt(0);
				queue.removeElementAt(0);
				return command;
			}
			return null;
		}
	}

	/**
	 * Returns 3 when a move has just finished, 1 when an idle sprite has nothing to animate, and 2
	 * when the frame counter was stepped. With shiftBounds, maxX and maxY shift by the same tile
	 * delta as the origin.
	 */
	public final byte advanceAnimation(long time, boolean shiftBounds)
	{
		int i = 0;
		int j = offsetXAt(time);
		int k = offsetYAt(time);
		if ((j == offsetX) && (k == offsetY))
		{
			// Movement has reached its target: commit the new tile
			if ((offsetX != 0) || (offsetY != 0))
			{
				offsetX = 0;
				offsetY = 0;
				if (shiftBounds)
					maxX += (startX - originX);
				originX = startX;
				if (shiftBounds)
					maxY += (startY - originY);
				originY = startY;
				return 3;
			}
			// From here the sprite is idle: its label is cleared. On the new version it switches
			// to attackFrames and keeps animating; layer 2 keeps cycling; everything else returns
			// 1 without advancing.
			this.label = null;
			if (ServerConnection.isNewVersion())
			{
				i = 1;
			} else if (layer != 2)
			{
				return 1;
			}
		}
		if (i != 0)
			frames = attackFrames;
		++this.tick;
		// The frame moves only when tick exceeds frameDelay, so a delay of 2 advances one frame
		// every third call.
		if (this.tick > frameDelay())
		{
			this.tick = 0;
			// While holdFrame is set the tick counter still runs, but the frame index is held on its
			// current frame.
			if (!holdFrame)
			{
				++frameIndex;
				if (frameIndex >= frames.length)
					frameIndex = 0;
			}
		}
		return 2;
	}

	public final void moveTo(int tileX, int tileY, int stepTime,
			long now, boolean resetTiming)
	{
		this.startX = tileX;
		this.startY = tileY;
		// Offsets are in pixels: tile delta times ServerConnection.session.settings[20], the tile
		// size. Moving from tile 3 to 5 with a tile size of 24 gives offsetX = 48.
		offsetX = ((tileX - originX) * ServerConnection.session.settings[20]);
		offsetY = ((tileY - originY) * ServerConnection.session.settings[20]);
		this.stepTime = stepTime;
		if (resetTiming)
		{
			duration = stepTime;
		} else
		{
			// How far the previous move overran its duration. For a step of 400 started at 1000
			// with duration 400, a call at 1500 overran by 100, leaving 300 for this move.
			int i = (int) (now - startTime - duration);
			if (i < 0)
				i = 0;
			duration = (stepTime - i);
		}
		// extra is a percentage; 150 turns 300 ms into 450 ms.
		if (extra != 100)
			duration = (duration * extra / 100);
		// The duration is kept between 50 ms and four times stepTime.
		if (duration < 50)
			duration = 50;
		else if (duration > stepTime << 2)
			duration = (stepTime << 2);
		startTime = now;
		transform = 0;
		// Moves with positive X take transform 2, the rest transform 0; facing picks the direction
		// row. A move of zero on both axes falls through to facing 0.
		if ((offsetY > 0) && (offsetX > 0))
		{
			// 2 is Sprite.TRANS_MIRROR, so moves to the right draw their frames flipped.
			transform = 2;
			facing = 2;
		} else if ((offsetY > 0) && (offsetX < 0))
		{
			facing = 2;
		} else if ((offsetY == 0) && (offsetX > 0))
		{
			transform = 2;
			facing = 4;
		} else if ((offsetY == 0) && (offsetX < 0))
		{
			facing = 4;
		} else if ((offsetY < 0) && (offsetX > 0))
		{
			transform = 2;
			facing = 3;
		} else if ((offsetY < 0) && (offsetX < 0))
		{
			facing = 3;
		} else if ((offsetY < 0) && (offsetX == 0))
		{
			facing = 1;
		} else
		{
			facing = 0;
		}
		// This rebuilds frames for the current mode; the transform set above is kept.
		setState(mode);
		// Restored sprites send their destination tile, adding the checksum only when takeChecksum
		// gives a positive value; if it throws, the value stays 0 and only the pair is sent.
		if (restored)
		{
			int i = 0;
			try
			{
				i = BaseScreen.takeChecksum();
			} catch (IOException e)
			{
			}
			if (i > 0)
				ServerConnection.session.sendThreeInts(null, 61977, startX,
						startY, i, true);
			else
				ServerConnection.session.sendIntPair(null, 61977, startX,
						startY);
		}
	}

	public final void enqueueMove(int tileX, int tileY,
			short stepTime, long now, boolean holdFrame)
	{
		// holdFrame is updated even when the move is only queued.
		this.holdFrame = holdFrame;
		synchronized (queue)
		{
			// Queue and pending check share the queue lock, so a move is started at once only when
			// nothing is queued or under way.
			if (hasPending())
			{
				ListNode command = new ListNode(tileX, tileY,
						stepTime, null);
				queue.addElement(command);
			} else
			{
				moveTo(tileX, tileY, stepTime, now, true);
			}
		}
	}

	public final void draw(Object image, Sprite overlay,
			int screenX, int screenY, int left, int top,
			int right, int bottom, long now)
	{
		if (finished)
		{
			super.draw(image, overlay, screenX, screenY,
					left, top, right, bottom, now);
			return;
		}
		if (image == null)
			return;
		Sprite sprite = (Sprite) image;
		int i = sprite.getWidth();
		// Shift precedence makes this (width - tileSize) >> 1, which centres the sprite on its
		// tile column. With tile size 24, width 32 and maxX - left = 3, j = 76; the branch below
		// then subtracts the width, giving 44. That is the tile's left edge of 48 minus 4.
		int j = (maxX - left)
				* ServerConnection.session.settings[20]
				+ (i - ServerConnection.session.settings[20] >> 1);
		int k;
		// Both branches end with the same left edge. The test only skips drawing when neither maxX
		// nor originX lies in the visible columns, and that also resets lastDrawTime so the label
		// timer restarts on reappearance.
		if ((maxX >= left) && (maxX < right))
		{
			k = 8;
		} else
		{
			if ((originX < left) || (originX >= right))
			{
				this.lastDrawTime = 0L;
				return;
			}
			j -= i;
			k = 4;
		}
		j += (screenX + offsetXAt(now));
		// Likewise both vertical branches put the sprite's bottom edge at the bottom of its tile
		// row.
		int m = (maxY - top) * ServerConnection.session.settings[20];
		int n;
		if ((maxY >= top) && (maxY < bottom))
		{
			n = 32;
		} else
		{
			if ((originY < top) || (originY >= bottom))
			{
				this.lastDrawTime = 0L;
				return;
			}
			m -= sprite.getHeight();
			n = 16;
		}
		m += (screenY + offsetYAt(now));
		try
		{
			int i1;
			if (k == 8)
				i1 = i;
			else
				i1 = 0;
			int i2;
			if (n == 32)
				i2 = sprite.getHeight();
			else
				i2 = 0;
			int i3 = j - i1;
			int i4 = m - i2;
			// resetFrame sets the index to -1, so it is brought back into range here before
			// frames is indexed.
			if ((frameIndex >= frames.length) || (frameIndex < 0))
				frameIndex = 0;
			// The frame is frames[frameIndex] plus frameCount frames per facing. With 12 frames
			// and facing 2, frame 0 draws cell 24.
			MainCanvas.instance.drawSprite(sprite, transform, frames[frameIndex]
					+ frameCount() * facing, i3, i4, false, ServerConnection
					.isNewVersion() ? frameCount() * (facing + 1) - 1 : -1);
			if (this.lastDrawTime == 0L)
				this.lastDrawTime = now;
			if (blinkStartTime == 0L)
				blinkStartTime = now;
			// Label box and dots are shown only for a while after the sprite appears
			if (!restored && now - this.lastDrawTime < highlightTime)
			{
				// The box is 9 by 11 pixels and sits directly above the sprite, coloured by the
				// mirrored and visible flags.
				int x = j - i1;
				m -= 11;
				int i5;
				if (mirrored)
					i5 = 65280;
				else if (visible)
					i5 = 0;
				else
					i5 = 16711680;
				MainCanvas.instance.graphics.setColor(i5);
				MainCanvas.instance.graphics.fillRect(x, m, 9, 11);
				x++;
				int i6 = x;
				MainCanvas.instance.selectedStyle.drawString(labelDigit, x, m, 20);
				m += 9;
				MainCanvas.instance.graphics.setColor(16777181);
				int i7;
				// The first four dots go on an upper row and any further dots on a lower row, 2
				// pixels apart; a dotCount of 6 gives four dots above and two below.
				for (i7 = 0; i7 < 4; i7++)
				{
					if (dotCount > i7)
					{
						MainCanvas.instance.graphics.fillRect(x, m - 2, 1, 1);
						x += 2;
					}
				}
				x = i6;
				for (i7 = 4; i7 < dotCount; i7++)
				{
					MainCanvas.instance.graphics.fillRect(x, m, 1, 1);
					x += 2;
				}
				if (now - blinkStartTime > blinkPeriod)
				{
					blinkStartTime = now;
					blinkOn = !blinkOn;
				}
				if (blinkOn && overlay != null)
					drawSprite(overlay, i3, i4);
			}
			// Anchor 36 is BOTTOM | LEFT, so the label's baseline box ends at the sprite's
			// top-left corner.
			MainCanvas.instance.iconStyle.drawString(label, i3, i4, 36);
		} catch (Throwable e)
		{
		}
	}

	/**
	 * Linear interpolation clamped to the target. With offsetX 48 and duration 400, 100 ms gives
	 * 12, and 500 ms is clamped to 48; negative offsets are clamped the same way.
	 */
	public final int offsetXAt(long time)
	{
		int i = 0;
		if ((offsetX != 0) && (duration != 0))
			i = (int) (offsetX * (time - startTime) / duration);
		if ((i > offsetX && offsetX > 0) || (i < offsetX && offsetX < 0))
			i = offsetX;
		return i;
	}

	public final int offsetYAt(long time)
	{
		int i = 0;
		if ((offsetY != 0) && (duration != 0))
			i = (int) (offsetY * (time - startTime) / duration);
		if ((i > offsetY && offsetY > 0) || (i < offsetY && offsetY < 0))
			i = offsetY;
		return i;
	}

	public final boolean isBlocking()
	{
		return finished;
	}

	public final boolean hasQueuedAt(int x, int y)
	{
		synchronized (queue)
		{
			for (int i = 0; i < queue.size(); i++)
			{
				ListNode command;
				// A queued command matches when its startOffset equals x and its endOffset equals
				// y.
				if ((command = (ListNode) queue.elementAt(i)).startOffset == x)
				{
					if (command.endOffset == y)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public final void clearQueue(boolean resetPosition)
	{
		synchronized (queue)
		{
			queue.removeAllElements();
			// With resetPosition, the sprite snaps to its destination tile and any partial move is
			// dropped.
			if (resetPosition)
			{
				originX = startX;
				originY = startY;
				maxX = (startX + 1);
				maxY = (startY + 1);
				offsetX = 0;
				offsetY = 0;
			}
		}
	}

	public final ListNode peekLast()
	{
		synchronized (queue)
		{
			if (queue.size() > 0)
			{
				ListNode command = (ListNode) queue.elementAt(queue.size() - 1);
				return command;
			}
			return null;
		}
	}

	public final void appendAll(Vector moves)
	{
		synchronized (queue)
		{
			// Moves are appended in reverse, so the last element of moves is polled first.
			for (int i = moves.size() - 1; i >= 0; i--)
				queue.addElement(moves.elementAt(i));
		}
	}

	public final int queueSize()
	{
		synchronized (queue)
		{
			return queue.size();
		}
	}

	public final ListNode queueAt(int index)
	{
		synchronized (queue)
		{
			if ((index >= 0) && (index < queue.size()))
			{
				ListNode command = (ListNode) queue.elementAt(index);
				return command;
			}
			return null;
		}
	}

	public final void resetFrame()
	{
		frameIndex = -1;
	}

	public final void setState(byte newMode)
	{
		mode = newMode;
		// On the new version every mode uses runFrames; otherwise mode 1 uses idleFrames and all
		// other modes use walkFrames.
		frames = (newMode == 1 ? (ServerConnection.isNewVersion() ? runFrames
				: idleFrames)
				: (ServerConnection.isNewVersion() ? runFrames : walkFrames));
	}

	public static int frameCount()
	{
		// Frames per facing row in the sprite sheet; draw multiplies this by facing to reach the
		// row.
		return ServerConnection.isNewVersion() ? 12 : 5;
	}

	public final int frameDelay()
	{
		int i = 1;
		// Depends on tile size: below 24 the delay is 1; at 24 it is 2; above 24 it is 4. Long
		// steps over 3000 ms or attackFrames add one more tick.
		if (ServerConnection.session.settings[20] == 24)
		{
			i = 2;
			if ((this.stepTime > 3000) || (this.frames == attackFrames))
				i = 3;
		} else if (ServerConnection.session.settings[20] > 24)
		{
			i = 4;
			if ((this.stepTime > 3000) || (this.frames == attackFrames))
				i = 5;
		}
		return i;
	}
}

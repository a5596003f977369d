/*
 * Reads one entity from a byte record and draws it as an animated walker sprite with a small fill
 * bar above it. The constructor reads fields in a fixed order through the shared ReadCursor and
 * leaves the cursor just past the record. draw first turns the entity's cell into pixels. When
 * maxX is 0 or less and a line image is given, it draws only that image. Otherwise it draws the
 * empty-bar image, the sprite frame, a slice of the full-bar image, and a bar filled in proportion
 * to maxX over maxY, with speed printed over it when speed is non-zero.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class HealthBarSprite extends WalkerSprite {
	public Integer iconId;
	public String[] labels;
	public boolean outOfFight;
	public byte layout;
	public int frame;

	/**
	 * The record holds an int typeId, an unsigned short imageId, a string wrapped into labels, a
	 * flag byte (1 sets finished), an int maxX, an int maxY, and the unsigned shorts originY and
	 * originX. Casting to short turns values above 32767 negative.
	 */
	public HealthBarSprite(byte[] data, ReadCursor cursor) {
		typeId = ByteDataReader.readInt(data, cursor.pos);
		cursor.pos += 4;
		imageId = new Integer(ByteDataReader.readUnsignedShort(data, cursor.pos));
		cursor.pos += 2;
		labels = ByteDataReader.wrapText(
				ByteDataReader.readString(data, cursor), null, -1, null);
		finished = data[cursor.pos++] == 1;
		maxX = ByteDataReader.readInt(data, cursor.pos);
		cursor.pos += 4;
		// A max value of 0 or less marks this entry as outOfFight, and draw then shows the line
		// image instead of a bar.
		if (maxX <= 0) {
			outOfFight = true;
		}

		maxY = ByteDataReader.readInt(data, cursor.pos);
		cursor.pos += 4;
		originY = (short) ByteDataReader.readUnsignedShort(data, cursor.pos);
		cursor.pos += 2;
		// The start position is copied from the origin, so motion begins at the cell that was
		// read.
		startY = originY;
		originX = (short) ByteDataReader.readUnsignedShort(data, cursor.pos);
		cursor.pos += 2;
		startX = originX;
	}

	public final void draw(Sprite sprite, int screenX, int screenY, int left,
			int top, int right, int bottom, long now, Image barEmpty,
			Image barFull, Image line) {
		// Only drawn when the cell lies inside the visible window [left, right) x [top,
		// bottom).
		if (sprite != null
				&& originX >= left
				&& originX < right
				&& originY >= top
				&& originY < bottom) {
			try {
				// Cell to pixel: the cell size is ServerConnection.session.settings[20] and X is
				// centred in its cell. With size 16 and column offset 3, px = screenX + 56.
				int px = screenX + (originX - left)
						* ServerConnection.session.settings[20]
								+ (ServerConnection.session.settings[20] >> 1);
				int py = screenY + (originY - top + 1)
						* ServerConnection.session.settings[20];
				if (line != null && maxX <= 0) {
					MainCanvas.instance.drawImage(line, px,
							py, 33);
				} else {
					// The pre-offset anchor is kept in il and it, while the offsets at time now
					// move the sprite and the bar.
					px += offsetXAt(now);
					py += offsetYAt(now);
					int il = px;
					int it = py;
					MainCanvas.instance.drawImage(barEmpty, px, py, 33);
					// The sprite is drawn bottom-centred on the anchor: half its width to the left
					// and its full height upward.
					px -= ((Layer) sprite).getWidth() >> 1;
					py -= ((Layer) sprite).getHeight();
					// Frames for one facing take a block of frameCount entries; the last argument
					// is the final index of that block.
					MainCanvas.instance
							.drawSprite(
									sprite,
									transform,
									WalkerSprite.frameCount() * facing
											+ frames[this.frameIndex],
									px, py, false,
									WalkerSprite.frameCount()
											* (facing + 1) - 1);
					if (barFull != null) {
						int sy = 0;
						int bh = ServerConnection.session.settings[20];
						// Layout 1 draws the bottom slice of barFull, as tall as the distance from
						// the window top to the cell bottom. With a cell size of 16 and a row
						// offset of 2, the slice is 48 pixels tall and starts 48 pixels above the
						// image's bottom. Other layouts draw one cell-sized square from the top
						// row. The column is set by frame.
						if (layout == 1) {
							sy = (originY - top + 1)
									* ServerConnection.session.settings[20];
							bh = sy;
							sy = barFull.getHeight() - sy;
						}

						try {
							MainCanvas.instance.graphics.drawRegion(
									barFull,
									frame
											* ServerConnection.session.settings[20],
									sy,
									ServerConnection.session.settings[20],
									bh, 0, il, it, 33);
						} catch (Throwable e) {
						}
					}

					int barWidth = getBarWidth();
					int fillWidth = 0;
					py -= 3;
					px += ((Layer) sprite).getWidth() - barWidth >> 1;
					// The fill is 0 when maxY is 0, the full width when maxX exceeds maxY, and
					// proportional otherwise. With width 32, maxX 15 and maxY 60, the fill is 8.
					if (maxY != 0) {
						fillWidth = maxX > maxY ? barWidth : barWidth * maxX
								/ maxY;
					}

					if (finished) {
						MainCanvas.instance.graphics.setColor(0xff0000);
					} else {
						MainCanvas.instance.graphics.setColor(0x99ff);
					}

					MainCanvas.instance.graphics.fillRect(px, py,
							fillWidth, 3);
					MainCanvas.instance.graphics.setColor(0xcccccc);
					MainCanvas.instance.graphics.fillRect(px + fillWidth, py,
							barWidth - fillWidth, 3);
					MainCanvas.instance.graphics.setColor(0);
					MainCanvas.instance.graphics.drawRect(px, py,
							barWidth, 3);
					if (speed != 0) {
						MainCanvas.instance.iconStyle.drawString(
								String.valueOf(speed),
								px + (barWidth >> 1), py, 33);
					}

				}
			} catch (Throwable e) {
			}
		}
	}

	private static int getBarWidth() {
		// The bar is 32 pixels wide when isNewVersion is true, and 16 otherwise.
		return ServerConnection.isNewVersion() ? 32 : 16;
	}
}

/*
 * Draws a server-supplied overlay image in one screen corner, with item icons, their names and an
 * animated marker frame placed at grid cells over it, plus a small corner selector. loadResources
 * requests the grid size, marker cell and image key, and also an item list for itemId 36961.
 * onResourceLoaded parses the replies and queues the images. On its first success isComplete picks
 * the corner from the marker's half of the grid. After that, taps and commands 2 to 5 move the
 * overlay between corners, and onShow redraws everything.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// Image overlay drawn in one of four screen corners, with item icons and an animated frame marker placed on a grid over it. A 16x16 selector in the top-left corner of the screen picks the corner.
public final class AnimatedSprite extends BaseScreen {
    private int gridWidth;  // column count of the placement grid
    private int gridHeight;  // row count of the placement grid
    private int offsetX;  // marker column in grid units
    private int offsetY;  // marker row in grid units
    private byte quadrant;  // position: 0=top-left, 1=bottom-left, 2=top-right, 3=bottom-right
    private final Integer frameImageId;  // image key for the animation frame strip
    /**
     * Strip frame to draw; onShow advances it before drawing and wraps it to zero at the frame
     * count.
     */
    private int frameIndex;
    private Integer imageRef;  // key of the overlay image, set once it has been received
    private boolean pendingInit;  // true until isComplete() first succeeds — triggers quadrant auto-detection

    public AnimatedSprite(int id, BaseScreen parent) {
        super(id, -1, parent);
        this.pendingInit = true;
        this.frameImageId = new Integer(41238);
        this.queueImage(this.frameImageId);
    }

    public final boolean onPointer(int px, int py) {
        if (px < 16 && py < 16) {
            // The left half of the selector gives the left corners (0 top, 1 bottom) and the right
            // half gives the right ones, so a tap at (10,3) gives 2.
            this.quadrant = (byte)(px < 8 ? (py < 8 ? 0 : 1) : (py < 8 ? 2 : 3));
            return true;
        } else {
            MainCanvas.instance.queueKey(0);
            return true;
        }
    }

    public final void onShow() {
        Image image = this.getImage(this.imageRef);
        int x = 0;
        int y = 0;
        // 20 equals Graphics TOP|LEFT; the cases use 36 (BOTTOM|LEFT), 24 (TOP|RIGHT) and 40
        // (BOTTOM|RIGHT), with (x,y) set to the matching screen corner.
        int anchor = 20;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int areaWidth = imageWidth;
        int areaHeight = imageHeight;
        // Position of the 8x8 square that marks the current corner inside the 16x16 selector.
        int markX = 0;
        int markY = 0;
        switch(this.quadrant) {
        case 1:
            y = MainCanvas.instance.screenHeight - 1;
            anchor = 36;
            markY = 8;
            break;
        case 2:
            x = MainCanvas.instance.screenWidth - 1;
            anchor = 24;
            markX = 8;
            break;
        case 3:
            x = MainCanvas.instance.screenWidth - 1;
            y = MainCanvas.instance.screenHeight - 1;
            anchor = 40;
            markX = 8;
            markY = 8;
        }

        MainCanvas.instance.drawImage(image, x, y, anchor);
        if (this.items != null) {
            for(int i = 0; i < this.items.size(); ++i) {
                ListItem item = (ListItem)this.getItem(i);
                Image icon = this.getImage(item.iconId);
                // The item's code and count serve as its grid column and row.
                int itemX = this.computeX(item.code, x, areaWidth);
                int itemY = this.computeY(item.count, y, areaHeight);
                MainCanvas.instance.drawImage(icon, itemX, itemY, 3);
                // The name is centred half an icon height plus rowSpacing above the icon centre.
                MainCanvas.instance.textRenderer.drawString(item.name, itemX, itemY - (icon.getHeight() >> 1) - MainCanvas.instance.rowSpacing, 3);
            }
        }

        MainCanvas.instance.graphics.setColor(16777181);
        MainCanvas.instance.graphics.fillRect(0, 0, 16, 16);
        MainCanvas.instance.graphics.setColor(0);
        MainCanvas.instance.graphics.fillRect(markX, markY, 8, 8);

        // Any exception while drawing the marker frame skips only the marker.
        try {
            int frameCount = ServerConnection.isNewVersion() ? 8 : 4;
            ++this.frameIndex;
            if (this.frameIndex >= frameCount) {
                this.frameIndex = 0;
            }

            Image frames = this.getImage(this.frameImageId);
            // A 64-pixel strip with 8 frames gives 8-pixel frames, and frame 3 starts at x 24.
            int frameWidth = frames.getWidth() / frameCount;
            // Transform 0 is TRANS_NONE and anchor 3 is HCENTER|VCENTER, so the frame is centred
            // on the marker cell.
            MainCanvas.instance.graphics.drawRegion(frames, this.frameIndex * frameWidth, 0, frameWidth, frames.getHeight(), 0, this.computeX(this.offsetX, x, areaWidth), this.computeY(this.offsetY, y, areaHeight), 3);
        } catch (Throwable ignored) {
        }

    }

    // Maps a grid column (0..gridWidth-1) to the pixel X of its cell centre within the image, offset to the image's position for right-side quadrants (2,3).
    private int computeX(int cell, int origin, int size) {
        // With size 100, gridWidth 4 and cell 1: 100*3/4 = 75, then 75>>1 = 37, the centre of the
        // 25-pixel column. The shift applies after the division, and a gridWidth of zero throws
        // ArithmeticException.
        int halfSteps = (cell << 1) + 1;
        int pos = size * halfSteps / this.gridWidth >> 1;
        switch(this.quadrant) {
        case 2:
        case 3:
            // For right corners origin is screenWidth-1 and the image's left edge lies at
            // origin-size, so the offset moves there and then falls through to return.
            pos += origin - size;
        default:
            return pos;  // default returns pos unmodified for quadrants 0 and 1
        }
    }

    /**
     * Row counterpart of computeX, shifted for the bottom corners 1 and 3.
     */
    private int computeY(int cell, int origin, int size) {
        int halfSteps = (cell << 1) + 1;
        int pos = size * halfSteps / this.gridHeight >> 1;
        switch(this.quadrant) {
        case 1:
        case 3:
            pos += origin - size;
        default:
            return pos;  // default returns pos unmodified for quadrants 0 and 2
        }
    }

    public final boolean isComplete() {
        boolean complete = super.isComplete() && this.imageRef != null;
        if (this.itemId == 36961) {
            complete = complete && this.items != null;
        }

        if (complete && this.pendingInit) {
            this.pendingInit = false;
            // Runs once. With a 10x10 grid and offsets (6,3), 6>5 selects the right side and 3>5
            // fails, so the quadrant is 2; an offset equal to half counts as left or top.
            if (this.offsetX > this.gridWidth >> 1) {
                this.quadrant = (byte)(this.offsetY > this.gridHeight >> 1 ? 3 : 2);
            } else {
                this.quadrant = (byte)(this.offsetY > this.gridHeight >> 1 ? 1 : 0);
            }
        }

        return complete;
    }

    public final void loadResources() {
        super.loadResources();
        if (this.imageRef == null) {
            // Sent only while imageRef is unset: itemId 36960 asks with 62544, the others with
            // 62560.
            ServerConnection.session.sendEmptyPacket(this, this.itemId == 36960 ? 62544 : 62560);
        }

        if (this.itemId == 36961 && this.items == null) {
            ServerConnection.session.sendEmptyPacket(this, 62466);
        }

    }

    public final void onResourceLoaded(byte status, byte extra, int requestId, byte[] data) {
        super.onResourceLoaded(status, extra, requestId, data);
        if (status != 0) {
            return;
        }
        if (requestId != 62544 && requestId != 62560) {
            if (requestId != 62466) {
                return;
            }
            this.dismissed = true;
            this.items = ByteDataReader.readEntries(data, 0, true, false, true, false, true, true, false);

            // Each icon is queued, then super.loadResources runs again to fetch them.
            for(int i = 0; i < this.items.size(); ++i) {
                this.queueImage(this.getItem(i).iconId);
            }

            this.dismissed = false;
            super.loadResources();
        } else {
            // Reply layout: four ints at offsets 0, 4, 8 and 12, then an unsigned-short image key
            // at 16.
            this.gridWidth = ByteDataReader.readInt(data, 0);
            this.gridHeight = ByteDataReader.readInt(data, 4);
            this.offsetX = ByteDataReader.readInt(data, 8);
            this.offsetY = ByteDataReader.readInt(data, 12);
            Integer imageId;
            // The key 65535 means no image, and the screen returns to its parent.
            if ((imageId = new Integer(ByteDataReader.readUnsignedShort(data, 16))).intValue() == 65535) {
                MainCanvas.instance.setScreen(this.parent);
            } else {
                this.queueImage(imageId);
                super.loadResources();
                // imageRef is set only after the image is queued, because isComplete checks it.
                this.imageRef = imageId;
            }

        }
    }

    public final BaseScreen getChild(int index) {
        return this.parent;
    }

    public final void onCommand(int command) {
        // Commands 2 and 3 move the overlay left and right, 4 and 5 move it up and down, and a
        // move at the edge does nothing.
        switch(command) {
        case 2:
            if (this.quadrant == 3) {
                this.quadrant = 1;
            } else if (this.quadrant == 2) {
                this.quadrant = 0;
            }
            break;
        case 3:
            if (this.quadrant == 1) {
                this.quadrant = 3;
            } else if (this.quadrant == 0) {
                this.quadrant = 2;
            }
            break;
        case 4:
            if (this.quadrant == 1) {
                this.quadrant = 0;
            } else if (this.quadrant == 3) {
                this.quadrant = 2;
            }
            break;
        case 5:
            if (this.quadrant == 0) {
                this.quadrant = 1;
            } else if (this.quadrant == 2) {
                this.quadrant = 3;
            }
            break;
        default:
            this.handleAction(command, 0, false, false, false);
        }

    }

    public final boolean isEnabled() {
        return false;
    }
}

/*
 * Keeps a cols×rows view over a map stored as blocks of blockWidth×blockHeight cells. Slots 1..9
 * of items hold the block arrays of a 3×3 neighbourhood whose top-left corner is originX, originY.
 * scroll moves the view and, when its corner leaves the first block, shifts the slots by one block
 * and moves the origin. refresh maps each view cell to a slot and an in-block offset, caches the
 * cell in cells and queues a request for any missing block. It then lets objects on layers 2 and 4
 * overwrite cell kinds through setCellFlags.
 */
package unnamed;

import java.util.Vector;

public final class ScrollGrid {
    private int blockWidth;
    private int blockHeight;
    private int cols;
    private int rows;
    public int originX;
    public int originY;
    public int viewX;
    public int viewY;
    /**
     * View-relative cache filled by refresh, indexed [col][row] from viewX, viewY.
     */
    private BitfieldRecord[][] cells;
    public Vector items;
    public byte tileBase;

    public ScrollGrid(int width, int height, int cols, int rows, int base) {
        this.blockWidth = width;
        this.blockHeight = height;
        this.cols = cols;
        this.rows = rows;
        this.items = new Vector();
        // Ten slots make indices 1..9 usable. Slot 0 is never used.
        this.items.setSize(10);
        this.cells = new BitfieldRecord[this.cols][this.rows];
        // tileBase is kept as a byte, so base values above 127 wrap.
        this.tileBase = (byte) base;
    }

    /**
     * Moves a block to another slot and empties its source. A slot shifted into nothing is
     * dropped.
     */
    private void shiftSlot(byte from, byte to) {
        this.items.setElementAt(this.items.elementAt(from), to);
        this.items.setElementAt(null, from);
    }

    public final void scroll(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            this.viewX += dx;
            this.viewY += dy;
            // Only one block shift per axis happens per call, so a step larger than a block leaves
            // the view outside the first block.
            if (this.viewY < this.originY) {
                // The middle row of each column moves down before the top row, so 2→3 runs before
                // 1→2. The reverse order would copy slot 1 into both slots.
                this.shiftSlot((byte) 2, (byte) 3);
                this.shiftSlot((byte) 5, (byte) 6);
                this.shiftSlot((byte) 8, (byte) 9);
                this.shiftSlot((byte) 1, (byte) 2);
                this.shiftSlot((byte) 4, (byte) 5);
                this.shiftSlot((byte) 7, (byte) 8);
                this.originY -= this.blockHeight;
            } else if (this.viewY >= this.originY + this.blockHeight) {
                this.shiftSlot((byte) 2, (byte) 1);
                this.shiftSlot((byte) 5, (byte) 4);
                this.shiftSlot((byte) 8, (byte) 7);
                this.shiftSlot((byte) 3, (byte) 2);
                this.shiftSlot((byte) 6, (byte) 5);
                this.shiftSlot((byte) 9, (byte) 8);
                this.originY += this.blockHeight;
            }

            // Slot columns are 1-3 on the left, 4-6 in the middle and 7-9 on the right. Moving
            // left shifts middle to right, then left to middle, and leaves 1-3 empty.
            if (this.viewX < this.originX) {
                this.shiftSlot((byte) 4, (byte) 7);
                this.shiftSlot((byte) 5, (byte) 8);
                this.shiftSlot((byte) 6, (byte) 9);
                this.shiftSlot((byte) 1, (byte) 4);
                this.shiftSlot((byte) 2, (byte) 5);
                this.shiftSlot((byte) 3, (byte) 6);
                this.originX -= this.blockWidth;
            } else if (this.viewX >= this.originX + this.blockWidth) {
                this.shiftSlot((byte) 4, (byte) 1);
                this.shiftSlot((byte) 5, (byte) 2);
                this.shiftSlot((byte) 6, (byte) 3);
                this.shiftSlot((byte) 7, (byte) 4);
                this.shiftSlot((byte) 8, (byte) 5);
                this.shiftSlot((byte) 9, (byte) 6);
                this.originX += this.blockWidth;
            }

        }
    }

    // Slots 1..9 of items hold a 3x3 neighbourhood of blocks, slot 5 being the centre.
    public final void refresh(Vector pending, Vector objects) {
        // col runs over cols and row over rows, and cells is indexed [col][row]
        // to match.
        for (int col = 0; col < this.cols; ++col) {
            for (int row = 0; row < this.rows; ++row) {
                int localX = this.viewX + col;
                int localY = this.viewY + row;
                // A remainder in [0, block) means the cell lies in the middle block. Below 0 means
                // the first block, and at or above block means the last block. Slot = 1 + 3·xBand
                // + yBand.
                int remainderX = localX - this.originX - this.blockWidth;
                int remainderY = localY - this.originY - this.blockHeight;
                int slot = 5;
                // Example with 16×16 blocks, origin (0,0), view (10,5), col 8 and row 3:
                // remainderX = 18−16 = 2 and remainderY = 8−16 = −8, which gives slot 4 at local
                // (2, 8).
                if (remainderX < 0 && remainderY < 0) {
                    localX = remainderX + this.blockWidth;
                    localY = remainderY + this.blockHeight;
                    slot = 1;
                } else if (remainderX < 0 && remainderY < this.blockHeight) {
                    localX = remainderX + this.blockWidth;
                    localY = remainderY;
                    slot = 2;
                } else if (remainderX < 0 && remainderY >= this.blockHeight) {
                    localX = remainderX + this.blockWidth;
                    localY = remainderY - this.blockHeight;
                    slot = 3;
                } else if (remainderX < this.blockWidth && remainderY < 0) {
                    localX = remainderX;
                    localY = remainderY + this.blockHeight;
                    slot = 4;
                } else if (remainderX < this.blockWidth && remainderY < this.blockHeight) {
                    localX = remainderX;
                    localY = remainderY;
                    slot = 5;
                } else if (remainderX < this.blockWidth && remainderY >= this.blockHeight) {
                    localX = remainderX;
                    localY = remainderY - this.blockHeight;
                    slot = 6;
                } else if (remainderX >= this.blockWidth && remainderY < 0) {
                    localX = remainderX - this.blockWidth;
                    localY = remainderY + this.blockHeight;
                    slot = 7;
                } else if (remainderX >= this.blockWidth && remainderY < this.blockHeight) {
                    localX = remainderX - this.blockWidth;
                    localY = remainderY;
                    slot = 8;
                } else if (remainderX >= this.blockWidth && remainderY >= this.blockHeight) {
                    localX = remainderX - this.blockWidth;
                    localY = remainderY - this.blockHeight;
                    slot = 9;
                }

                BitfieldRecord[][] blocks;
                // A block not yet loaded adds a request keyed slot + tileBase. Its cells stay as
                // cached earlier.
                if ((blocks = (BitfieldRecord[][]) this.items.elementAt(slot)) == null) {
                    ListNode node = new ListNode(slot + this.tileBase);
                    // findByKey stops a key from being queued twice within one pending vector.
                    if (findByKey(pending, slot + this.tileBase) == null) {
                        pending.addElement(node);
                    }
                } else {
                    // Block arrays are indexed [y][x], unlike cells.
                    BitfieldRecord cell = blocks[localY][localX];
                    this.cells[col][row] = cell;
                    if (cell != null) {
                        // Cells with a zero count get kind 0, and all others kind 1, before
                        // objects overwrite them.
                        cell.kind = cell.count == 0 ? (byte) 0 : 1;
                    }
                }
            }
        }

        // Runs after all cells are cached, so object footprints win over the count-based kind.
        for (int i = 0; i < objects.size(); ++i) {
            GameObject obj;
            if ((obj = (GameObject) objects.elementAt(i)).layer == 4 || obj.layer == 2) {
                this.setCellFlags(obj, (byte) 0);
            }
        }

    }

    /**
     * Clips the object's [originX, maxX) × [originY, maxY) span to the view and returns when they
     * do not overlap. For example, view x 10..17 with cols 8 and an object spanning 8..12 marks x
     * 10 and 11.
     */
    public final void setCellFlags(GameObject obj, byte flags) {
        int startX;
        if (obj.originX < this.viewX) {
            startX = this.viewX;
        } else {
            if (obj.originX >= this.viewX + this.cols) {
                return;
            }

            startX = obj.originX;
        }

        int endX;
        if (obj.maxX > this.viewX + this.cols) {
            endX = this.viewX + this.cols;
        } else {
            if (obj.maxX <= this.viewX) {
                return;
            }

            endX = obj.maxX;
        }

        int startY;
        if (obj.originY < this.viewY) {
            startY = this.viewY;
        } else {
            if (obj.originY >= this.viewY + this.rows) {
                return;
            }

            startY = obj.originY;
        }

        int endY;
        if (obj.maxY > this.viewY + this.rows) {
            endY = this.viewY + this.rows;
        } else {
            if (obj.maxY <= this.viewY) {
                return;
            }

            endY = obj.maxY;
        }

        for (int x = startX; x < endX; ++x) {
            for (int y = startY; y < endY; ++y) {
                int tx = x - this.viewX;
                int ty = y - this.viewY;
                // Cells not yet cached are skipped.
                if (tx >= 0 && ty >= 0 && tx < this.cols && ty < this.rows && this.cells[tx][ty] != null) {
                    this.cells[tx][ty].kind = flags;
                }
            }
        }

    }

    /**
     * Searches from the end, so with duplicate tags the last match is returned. Returns null when
     * nothing matches.
     */
    public static ListNode findByKey(Vector items, int key) {
        for (int i = items.size() - 1; i >= 0; --i) {
            ListNode item;
            if ((item = (ListNode) items.elementAt(i)).tag == key) {
                return item;
            }
        }

        return null;
    }

    public final BitfieldRecord getCell(int x, int y) {
        // Coordinates are view-relative. Any index outside the view gives null.
        return x >= 0 && y >= 0 && x < this.cols && y < this.rows ? this.cells[x][y] : null;
    }

    /**
     * Unlike getCell, there is no range check. An index outside the view throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setCell(int x, int y, BitfieldRecord cell) {
        this.cells[x][y] = cell;
    }
}

/*
 * Shows a grid of items, two rows by six columns, that the player can rearrange and submit.
 * Loading runs in stages: loadResources asks for the item list (which request depends on itemId)
 * and for the recipe list. Each list reply queues item icons and asks for one detail record per
 * item, and detail replies are matched back to the list and collected in items; isComplete waits
 * for all of them. Once shown, cursor and pointer input moves the cursor, command 6 picks up and
 * drops items by rewriting their stored column and row, and command 1 sends the whole arrangement
 * back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GridLayoutScreen
  extends BaseScreen
{
  /**
   * Passed only with the list request made when itemId is 36930.
   */
  private int sessionId;
  /**
   * Summary list from the server; its size is how many detail records isComplete waits for.
   */
  private Vector serverItems;
  private final Integer blockImageId = new Integer(40969);
  private final Integer cursorImageId = new Integer(41235); private int cursorX;
  private int cursorY;
  /**
   * Item picked up with command 6 and not yet dropped; null when nothing is held.
   */
  private FormDefinition heldItem;
  /**
   * Recipes looked up by code to name the value of entry 37.
   */
  private Vector recipes;

  public GridLayoutScreen(int itemId, BaseScreen parent, int sessionId) {
    super(itemId, 7, parent);
    queueImage(this.blockImageId);
    queueImage(this.cursorImageId);
    this.cursorX = 0;
    this.cursorY = 0;
    this.items = new Vector();
    this.sessionId = sessionId;
  }

  /**
   * Linear search by code that skips null elements and returns null when no recipe matches.
   */
  private ItemData findRecipe(int code) {
    for (int i = 0; i < this.recipes.size(); i++) {
      ItemData b; if ((b = (ItemData)this.recipes.elementAt(i)) != null && b.code == code) return b;
    }
    return null;
  }

  // Entries 38 and 39 hold an item's grid column and row.
  private FormDefinition findItemAt(int x, int y) {
    for (int i = 0; i < this.items.size(); i++) {
      FormDefinition b = (FormDefinition)getItem(i);
      ItemData column = b.findByKey(38);
      ItemData row = b.findByKey(39);
      if (column != null && column.code == x && row != null && row.code == y) return b;
    }  return null;
  }

  public final boolean onPointer(int pointerX, int pointerY) {
    if (handlePointer(pointerX, pointerY, -1, -1, true, true, -1, true)) return true;

    // With top = viewTop + 3 and left = originX - 8, a touch at originX + 10 gives column 18 / 16
    // = 1. For rows, top + 20 gives 2 - 1 = 1 (upper row), top + 40 gives 2 - 2 = 0 (lower row),
    // and top + 5 gives 2, which is rejected. Touches at top + 48 or lower give -1, which is also
    // rejected.
    if (pointerX > MainCanvas.instance.centerX - 49 - 8 && pointerY > MainCanvas.instance.viewTop + 43 - 32 - 8) {
      int x, y; if ((x = (pointerX - (MainCanvas.instance.centerX - 49 - 8)) / 16) < 6 && (y = 2 - (pointerY - (MainCanvas.instance.viewTop + 43 - 32 - 8)) / 16) >= 0 && y < 2) {
        this.cursorX = x;
        this.cursorY = y;
        // 6 is the code onCommand uses to pick up or drop, so a tap both moves the cursor and acts
        // on that cell.
        MainCanvas.instance.queueKey(6);
        return true;
      }
    }
    return false;
  }

  public final void onShow() {
    drawTitle();
    int originX = MainCanvas.instance.centerX - 49;
    int originY = MainCanvas.instance.viewTop + 43;
    for (int i = 0; i < this.items.size(); i++) {
      FormDefinition item;
      if ((item = (FormDefinition)getItem(i)) != null) {
        ItemData column;
        int gridX = (column = item.findByKey(38)) == null ? 0 : column.code;
        ItemData row;
        int gridY = (row = item.findByKey(39)) == null ? 0 : row.code;
        // Columns grow rightward and rows upward from the origin, 16 pixels per cell; a missing
        // column or row entry counts as 0.
        MainCanvas.instance.drawImage(getImage(this.blockImageId), originX + 16 * gridX, originY - 16 * gridY, 3);
      }
    }
    // The held item keeps its old column and row until dropped, so this marks the cell it came
    // from, while the next draw marks the cursor.
    if (this.heldItem != null) {
      ItemData column;
      int gridX = (column = this.heldItem.findByKey(38)) == null ? 0 : column.code;
      ItemData row;
      int gridY = (row = this.heldItem.findByKey(39)) == null ? 0 : row.code;
      MainCanvas.instance.drawImage(getImage(this.cursorImageId), originX + 16 * gridX, originY - 16 * gridY, 3);
    }
    MainCanvas.instance.drawImage(getImage(this.cursorImageId), originX + 16 * this.cursorX, originY - 16 * this.cursorY, 3);
    drawLabels(2, 1, null, null);
    FormDefinition selected;
    // The info panel describes the held item if there is one, otherwise whatever sits under the
    // cursor; an empty cell draws no panel.
    if ((selected = this.heldItem == null ? findItemAt(this.cursorX, this.cursorY) : this.heldItem) == null) {
      return;
    }
    int textX = MainCanvas.instance.contentLeft;
    int textY = MainCanvas.instance.contentTop + 2;
    Image image = getImage(selected.iconId);
    MainCanvas.instance.drawImage(image, textX, textY, 20);
    int labelX = textX + (image.getWidth() + 2);
    MainCanvas.instance.textStyle.drawString(selected.name, labelX, textY, 20);
    int lineY = textY + MainCanvas.instance.rowSpacing;
    // Entry indexes from 0 up to pageSize - 1 are tried. Missing entries and the grid position
    // entries are skipped, and each shown entry takes two rows, name then value.
    for (int i = 0; i < MainCanvas.instance.pageSize; i++) {
      NumberedEntry property;
      if ((property = selected.getEntryAt(i)) != null && property.index != 38 && property.index != 39) {
        MainCanvas.instance.textStyle.drawString(new StringBuffer().append(property.name).append(":").toString(), labelX, lineY, 20);
        int valueY = lineY + MainCanvas.instance.rowSpacing;
        // For entry 37 the stored code is shown as the matching recipe's name, and no value is
        // drawn when no recipe matches.
        if (property.index == 37) {
          ItemData recipe;
          if ((recipe = findRecipe(property.code)) != null) {
            MainCanvas.instance.textStyle.drawString(recipe.name, labelX, valueY, 20);
          }
        } else {
          MainCanvas.instance.textStyle.drawString(property.label, labelX, valueY, 20);
        }
        lineY = valueY + MainCanvas.instance.rowSpacing;
      }
    }
  }

  public final boolean isComplete() {
    // Complete only when every listed item has its detail record in items and the recipe list has
    // arrived.
    if (super.isComplete() && this.serverItems != null && this.items.size() == this.serverItems.size() && this.recipes != null) return true;
    return false;
  }

  public final void loadResources() {
    super.loadResources();
    // Other itemId values send no list request, so serverItems stays null and isComplete stays
    // false.
    if (this.serverItems == null) if (this.itemId == 36904) {
        ServerConnection.session.sendEmptyPacket(this, 61443);
      } else if (this.itemId == 36930) {
        ServerConnection.session.sendIntFlag(this, 62209, this.sessionId, true);
      }
    if (this.recipes == null) ServerConnection.session.sendEmptyPacket(this, 62129);
  }

  public final void onResourceLoaded(byte status, byte subType, int packetId, byte[] data) {
    super.onResourceLoaded(status, subType, packetId, data);
    if (status == 0) {
      int value; if (packetId == 61443) {
        // The list is accepted only when its leading int equals the session id, and its entries
        // start after those 4 bytes; otherwise the reply is ignored and the list stays unloaded.
        if ((value = ByteDataReader.readInt(data, 0)) == ServerConnection.session.sessionId) {
          this.serverItems = ByteDataReader.readEntryList(data, 4, true, true, false);
          for (value = 0; value < this.serverItems.size(); value++) {
            ItemData entry = (ItemData)this.serverItems.elementAt(value);
            queueImage(entry.iconId);
            ServerConnection.session.sendIntFlag(this, 62112, entry.code, true);
          }
          super.loadResources();
        }
      } else if (packetId == 62209) {
        this.serverItems = ByteDataReader.readEntryList(data, 0, true, true, false);
        for (value = 0; value < this.serverItems.size(); value++) {
          ItemData entry = (ItemData)this.serverItems.elementAt(value);
          queueImage(entry.iconId);
          ServerConnection.session.sendIntFlag(this, 62212, entry.code, true);
        }
        super.loadResources();
      } else if (packetId == 62129) {
        this.recipes = ByteDataReader.readEntryList(data, 0, true, false, false);
      } else if (packetId == 62212 || packetId == 62112) {
        // Both kinds of detail reply share one parser. The record takes its icon and name from the
        // list entry with the same code, and a record whose code matches no entry is dropped.
        FormDefinition record = ByteDataReader.readRecord(data, new ReadCursor(0), false, false, false, false, false, false, true, false, false, true);
        for (value = 0; value < this.serverItems.size(); value++) {
          ItemData known = (ItemData)this.serverItems.elementAt(value);
          if (record.code == known.code) {
            record.iconId = known.iconId;
            record.name = known.name;
            this.items.addElement(record);
            return;
          }
        }
      } else if (packetId == 62113 || packetId == 62213) {
        // A reply to the submit sent by command 1 clears dismissed.
        this.dismissed = false;
      }
    }
  }

  public final BaseScreen getChild(int packetId) {
    if (packetId == 62209) return this.parent;
    return this;
  }

  public final void onCommand(int command) {
    switch (command) {
      case 1:
        MainCanvas.instance.pushScreen(this);
        // The submitted list is items in its current order, carrying each item's updated column
        // and row entries; any other itemId sends nothing.
        if (this.itemId == 36904) { ServerConnection.session.sendItemList(this, 62113, this.items); return; }
         if (this.itemId == 36930) { ServerConnection.session.sendItemList(this, 62213, this.items);
          return; }

        return;

      case 6:
        // The first press picks up whatever is under the cursor; on an empty cell that is null, so
        // nothing becomes held.
        if (this.heldItem == null) { this.heldItem = findItemAt(this.cursorX, this.cursorY); return; }
         // A drop onto a cell another item occupies is ignored and the item stays held; its own
         // cell takes it back.
         FormDefinition under = findItemAt(this.cursorX, this.cursorY);
         if (under != null && under != this.heldItem)
          return;
        // Dropping rewrites the item's own entries in place; if an entry is absent, that
        // coordinate keeps its old value.
        ItemData column; if ((column = this.heldItem.findByKey(38)) != null) column.code = this.cursorX;
        ItemData row; if ((row = this.heldItem.findByKey(39)) != null) row.code = this.cursorY;
        this.heldItem = null;
        return;

      case 2:
        // Columns wrap between 0 and 5, so moving left from 0 goes to 5 and moving right from 5
        // goes to 0.
        this.cursorX = (this.cursorX == 0) ? 5 : (this.cursorX - 1);
        return;

      case 3:
        this.cursorX = (this.cursorX == 5) ? 0 : (this.cursorX + 1);
        return;

      case 4:
        // With only two rows, both vertical moves toggle cursorY between 0 and 1.
        this.cursorY = (this.cursorY == 1) ? 0 : (this.cursorY + 1);
        return;

      case 5:
        this.cursorY = (this.cursorY == 0) ? 1 : (this.cursorY - 1);
        return;

      default:
        handleAction(command, 0, false, false, false);
        return;
    }
  }

  public final boolean isScrollable() {
    return false;
  }
}

/*
 * Data for one list entry. setItemId keeps text as the decimal form of itemId, so 42 gives "42".
 */
package unnamed;

import java.util.Vector;

public final class ListItem extends ItemData {
    public static final byte[] TYPE_CODES = new byte[]{11, 14, 13, 9, 10};
    public byte kind;
    public String text;
    public int itemId;
    public int count;
    public String[] names;
    public Vector children;

    public final void setItemId(int itemId) {
        this.itemId = itemId;
        this.text = String.valueOf(itemId);
    }
}

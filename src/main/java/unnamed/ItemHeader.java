/*
 * Parses one record at the cursor, in this order: a wrapped string, a 2-byte key id, a flags byte,
 * a 2-byte parent id, a 4-byte count and that many RecordHeader records. The shared cursor is
 * advanced past each field.
 */
package unnamed;

// Record read from a byte buffer: wrapped text lines, two optional ids, a flags byte and a list of sub-records.
public final class ItemHeader {
    public RecordHeader[] items;
    public String[] names;
    public Integer keyId;
    public byte flags;
    public Integer parentId;

    public ItemHeader(byte[] data, ReadCursor cursor) {
        this.names = ByteDataReader.wrapText(ByteDataReader.readString(data, cursor), null, -1, null);
        int keyValue;
        // 0xFFFF marks an absent id and leaves the field null; the cursor still moves 2 bytes.
        if ((keyValue = ByteDataReader.readUnsignedShort(data, cursor.pos)) != 0xFFFF) {
            this.keyId = new Integer(keyValue);
        }

        cursor.pos += 2;
        this.flags = data[cursor.pos];
        ++cursor.pos;
        int parentValue;
        if ((parentValue = ByteDataReader.readUnsignedShort(data, cursor.pos)) != 0xFFFF) {
            this.parentId = new Integer(parentValue);
        }

        cursor.pos += 2;
        int count = ByteDataReader.readInt(data, cursor.pos);
        cursor.pos += 4;
        this.items = new RecordHeader[count];

        for(int i = 0; i < count; ++i) {
            this.items[i] = new RecordHeader(data, cursor);
        }

    }
}

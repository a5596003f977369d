/*
 * Parses a 13-byte header at the cursor: offset and size as ints, width then height as shorts,
 * then a mode byte.
 */
package unnamed;

public final class RecordHeader
{
	public int offset;
	public int size;
	public int height;
	public int width;
	public byte mode;

	public RecordHeader(byte[] data, ReadCursor reader)
	{
		offset = ByteDataReader.readInt(data, reader.pos);
		reader.pos += 4;
		size = ByteDataReader.readInt(data, reader.pos);
		reader.pos += 4;
		// The short cast turns values above 32767 negative, e.g. 0xFFFF becomes -1.
		width = (short) ByteDataReader.readUnsignedShort(data, reader.pos);
		reader.pos += 2;
		height = (short) ByteDataReader.readUnsignedShort(data, reader.pos);
		reader.pos += 2;
		mode = data[reader.pos++];
	}
}

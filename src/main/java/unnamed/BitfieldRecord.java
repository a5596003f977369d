/*
 * Holds three optional ids, a count, a kind and a flags byte whose two-bit fields readBits
 * extracts.
 */
package unnamed;

public final class BitfieldRecord
{
	public Integer lowId;
	public Integer midId;
	public Integer highId;
	public short count;
	public byte kind;
	public byte flags;
	
	public final byte readBits(byte offset)
	{
		// Shifts the wanted field down and masks two bits, so offset 2 with flags 0b1100 gives 3.
		return (byte)((flags >> offset) & 3);
	}
}

package unnamed;

/**
 * Plain data holder; storeIndex is cut to a short, so a value above 32767 wraps.
 */
public final class Marker {
    public byte type;
    public int recordId;
    public int index;
    public short storeIndex;

    public Marker(byte type, int recordId, int index, int storeIndex) {
        this.type = type;
        this.recordId = recordId;
        this.index = index;
        this.storeIndex = (short) storeIndex;
    }
}

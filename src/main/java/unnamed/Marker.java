package unnamed;

/**
 * Plain data holder; size is cut to a short, so a value above 32767 wraps.
 */
public final class Marker {
    public byte type;
    public int x;
    public int y;
    public short size;

    public Marker(byte type, int x, int y, int size) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.size = (short) size;
    }
}

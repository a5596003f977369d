package unnamed;

/**
 * Read position in a packet payload; the readers advance pos past what they read.
 * Also used as an in/out int box (DigitDialScreen, FormScreen2 counters).
 */
public final class ReadCursor {
    public int pos;

    /**
     * pos is the offset where the next read starts.
     */
    public ReadCursor(int pos) {
        this.pos = pos;
    }
}

package unnamed;

// Linked node holding a span (start/end offsets), a kind, a reference index and a tag.
public final class ListNode {
    public short kind;
    public int refIndex;
    public byte tag;
    public int startOffset;
    public int endOffset;
    public ListNode next;

    public ListNode(int startOffset, int endOffset, short kind, ListNode next) {
        // -1 marks no reference. Both constructors set it.
        this.refIndex = -1;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.kind = kind;
        this.next = next;
    }

    /**
     * A tag-only node has zero offsets, kind 0 and no next node. The tag is truncated to a byte.
     */
    public ListNode(int tag) {
        this.refIndex = -1;
        this.tag = (byte)tag;
    }
}

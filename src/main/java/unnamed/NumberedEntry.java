package unnamed;

public final class NumberedEntry extends ItemData {
    public String label;
    public int index;
    public boolean selected;
    public String detail;
    public int savedIndex;

    /**
     * The flag selects the form with no space after the colon.
     */
    public final String formatLabel(boolean flag) {
        if (flag) {
            return name + ":" + label;
        } else {
            return name + ": " + label;
        }
    }

    public final void refreshLabel() {
        label = Integer.toString(code);
    }

    public final void setValue(int i) {
        // Sets the code and savedIndex to the same value.
        savedIndex = (code = i);
    }
}

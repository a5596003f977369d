package unnamed;

public final class NumberedEntry extends ItemData {
    public String label;
    public int index;
    public boolean selected;
    public String detail;
    public int originalCode;

    /**
     * noSpace selects the form with no space after the colon.
     */
    public final String formatLabel(boolean noSpace) {
        if (noSpace) {
            return name + ":" + label;
        } else {
            return name + ": " + label;
        }
    }

    public final void refreshLabel() {
        label = Integer.toString(code);
    }

    public final void setValue(int i) {
        // Sets the code and originalCode to the same value.
        originalCode = (code = i);
    }
}

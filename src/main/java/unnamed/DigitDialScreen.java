/*
 * Lets the user edit the number in a ReadCursor's pos field as eight decimal digits, shown right
 * to left. The constructor splits pos into digits. onShow draws them with arrows around the
 * selected one. onPointer turns taps into a selection or into queued keys 4 and 5. onCommand
 * applies those keys and moves the selection; on command 1 it writes the recombined value back to
 * the cursor and returns to the parent. Command 0 returns without writing anything.
 */
package unnamed;

public final class DigitDialScreen extends BaseScreen {
    private ReadCursor source;
    private int[] digits;

    public DigitDialScreen(BaseScreen base, ReadCursor src) {
        super(36962, 4, base);
        source = src;
        // Only the low eight digits are kept, so a pos of 123456789 keeps 23456789, and that
        // shortened value is what command 1 writes back.
        int val = src.pos;
        // split the value into eight decimal digits, least significant first
        digits = new int[8];
        for (int i = 0; i < 8; i++) {
            digits[i] = val % 10;
            val /= 10;
        }
    }

    public final boolean onPointer(int x, int y) {
        // dx is the right edge of digit 0, the rightmost digit; each further digit sits cellSize +
        // 2 pixels to the left, matching the layout in onShow.
        int dx = MainCanvas.instance.centerX + 4 * (MainCanvas.instance.cellSize + 2);
        if (MainCanvas.instance.centerY - (MainCanvas.instance.rowSpacing >> 1) < y
                && y < MainCanvas.instance.centerY + (MainCanvas.instance.rowSpacing >> 1) && x < dx) {
            // Dividing the distance from that edge by the cell pitch gives the digit index; with
            // cellSize 10 the pitch is 12, so a tap 13 pixels left of dx gives 13 / 12 = 1. Taps
            // left of digit 7 give 8 or more and are rejected.
            int idx = (dx - x) / (MainCanvas.instance.cellSize + 2);
            if (idx >= 8) {
                return false;
            }
            selectedIndex = idx;
            return true;
        }
        // The up and down arrows are hit-tested only above and below the digit that is currently
        // selected, one cell wide left of its right edge, where onShow draws them.
        int rx = dx - (MainCanvas.instance.cellSize + 2) * selectedIndex;
        if (inRect(x, y, rx - MainCanvas.instance.cellSize, MainCanvas.instance.centerY - (MainCanvas.instance.rowSpacing << 1),
                rx, MainCanvas.instance.centerY - MainCanvas.instance.rowSpacing)) {
            MainCanvas.instance.queueKey(4);
            return true;
        }
        if (inRect(x, y, rx - MainCanvas.instance.cellSize, MainCanvas.instance.centerY + MainCanvas.instance.rowSpacing,
                rx, MainCanvas.instance.centerY + (MainCanvas.instance.rowSpacing << 1))) {
            MainCanvas.instance.queueKey(5);
            return true;
        }
        // Taps outside the digit row and the two arrows fall through to the base screen's pointer
        // handling.
        return handlePointer(x, y, -1, -1, true, true, -1, true);
    }

    public final void onShow() {
        drawTitle();
        drawLabels(2, 1, null, null);
        int cx = MainCanvas.instance.centerX + 4 * (MainCanvas.instance.cellSize + 2);
        for (int i = 0; i < 8; i++) {
            MainCanvas.instance.textStyle.drawString(String.valueOf(digits[i]), cx, MainCanvas.instance.centerY, 10);
            if (i == selectedIndex) {
                MainCanvas.instance.graphics.setColor(0);
                MainCanvas.instance.graphics.fillTriangle(cx, MainCanvas.instance.centerY - MainCanvas.instance.rowSpacing,
                        cx - MainCanvas.instance.cellSize, MainCanvas.instance.centerY - MainCanvas.instance.rowSpacing,
                        cx - (MainCanvas.instance.cellSize >> 1), MainCanvas.instance.centerY - (MainCanvas.instance.rowSpacing << 1));
                MainCanvas.instance.graphics.fillTriangle(cx, MainCanvas.instance.centerY + MainCanvas.instance.rowSpacing,
                        cx - MainCanvas.instance.cellSize, MainCanvas.instance.centerY + MainCanvas.instance.rowSpacing,
                        cx - (MainCanvas.instance.cellSize >> 1), MainCanvas.instance.centerY + (MainCanvas.instance.rowSpacing << 1));
            }
            // Stepping left on each pass puts higher indexes, the more significant digits, further
            // left.
            cx -= MainCanvas.instance.cellSize + 2;
        }
    }

    public final void onCommand(int cmd) {
        switch (cmd) {
            case 0:
                MainCanvas.instance.setScreen(parent);
                return;
            case 1:
                int sum = 0;
                // Rebuilds the value most significant digit first, so digits 4,3,2,1,0,0,0,0 give
                // 1234.
                for (int i = 7; i >= 0; i--) {
                    sum *= 10;
                    sum += digits[i];
                }
                source.pos = sum;
                MainCanvas.instance.setScreen(parent);
                return;
            case 4:
                // Key 4, queued by the upper arrow, raises only this digit and wraps 9 to 0
                // without carrying into the next digit; key 5 mirrors it downward.
                digits[selectedIndex] = digits[selectedIndex] == 9 ? 0 : digits[selectedIndex] + 1;
                return;
            case 5:
                digits[selectedIndex] = digits[selectedIndex] == 0 ? 9 : digits[selectedIndex] - 1;
                return;
            case 3:
                // A lower index is the digit one place to the right on screen; stepping past 0
                // wraps to 7, the leftmost digit.
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : 7;
                return;
            case 2:
                selectedIndex = selectedIndex < 7 ? selectedIndex + 1 : 0;
                return;
            default:
                handleAction(cmd, 0, false, false, false);
        }
    }

    public final boolean showsHelp() {
        return false;
    }

    public final boolean isEnabled() {
        return false;
    }
}

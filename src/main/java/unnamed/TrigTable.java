/*
 * Integer sine and cosine, in thousandths, for whole degrees, using a 10-degree table with linear
 * interpolation and folding into the first quadrant.
 */
package unnamed;

public final class TrigTable {
    // sine of 0..90 degrees in steps of 10, scaled by 1000
    private static int[] sineTable = {
        0, 174, 342, 500, 643, 766, 866, 940, 985, 1000
    };

    /**
     * Expects 0 to 90. For 35: j = 3, (643-500)*5/10 + 500 = 571. Exact multiples of 10 return
     * directly, so 90 never reads past the table.
     */
    private static int interpolate(int i) {
        int j = i / 10;
        if (i % 10 == 0) {
            return sineTable[j];
        } else {
            return ((sineTable[j + 1] - sineTable[j]) * (i % 10)) / 10 + sineTable[j];
        }
    }

    public static int sinDegrees(int i) {
        int k = 1;
        // A negative angle is mirrored and the sign flipped, since sin(-x) = -sin(x). Then 200
        // gives -interpolate(20) = -342.
        if ((i %= 360) < 0) {
            i = -i;
            k = -1;
        }
        if (i <= 90) {
            return k * interpolate(i);
        }
        if (i <= 180) {
            return k * interpolate(180 - i);
        }
        if (i <= 270) {
            return -k * interpolate(i - 180);
        } else {
            return -k * interpolate(360 - i);
        }
    }

    public static int cosDegrees(int i) {
        // Cosine is even, so a negative angle is simply mirrored and no sign is kept.
        if ((i %= 360) < 0) {
            i = -i;
        }
        if (i <= 90) {
            return interpolate(90 - i);
        }
        if (i <= 180) {
            return -interpolate(i - 90);
        }
        if (i <= 270) {
            return -interpolate(270 - i);
        } else {
            return interpolate(i - 270);
        }
    }

}

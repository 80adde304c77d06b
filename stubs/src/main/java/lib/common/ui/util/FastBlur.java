package lib.common.ui.util;

import android.graphics.Bitmap;

/** Replacement for the UI library's blur: a box blur, one horizontal and one vertical pass. */
public final class FastBlur {
    private FastBlur() {
    }

    /** Returns a new blurred bitmap; the source stays as it is. */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] pass = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, pass, width, height, radius, 1, width);
        boxBlur(pass, pixels, height, width, radius, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours up to radius away along lines of the given length;
     * step is the distance between neighbours in the array, lineStep between lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                int n = to - from + 1;
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}

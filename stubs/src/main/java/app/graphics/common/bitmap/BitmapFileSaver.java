package app.graphics.common.bitmap;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Replacement for the graphics library's bitmap saver: writes the bitmap as a JPEG file. */
public final class BitmapFileSaver {
    private BitmapFileSaver() {
    }

    /** False on a null bitmap or when the file cannot be written. */
    public static boolean save(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}

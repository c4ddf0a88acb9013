/*
 * Turns image files and headerless RGBA frame files into ARGB_8888 bitmaps, then shrinks any whose
 * longer side exceeds the size asked for.
 */
package lib.graphics.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.cache.pixels.FrameDecoder;

import java.io.File;
import java.io.FileInputStream;

/**
 * Decodes images and recorded frames into bitmaps whose longer side is at most a given size.
 */
public final class BitmapUtils {
    /** An image file (PNG, JPEG, GIF...), decoded and scaled; null when it can't be decoded. */
    public static Bitmap decodeBitmap(String path, int size) {
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : scaleBitmap(bitmap, size);
    }

    /**
     * A recorded {@code timestamp_width_height_delay.raw} frame: R, G, B, A bytes per pixel, row
     * after row, with width and height taken from the file name.
     */
    public static Bitmap decodeFileBitmap(String path, int size) throws Exception {
        // For "12_300_200_83.raw" the fields give width 300 and height 200. A name with too few
        // fields, or with a non-number there, throws out of this method.
        final String[] fields = new File(path).getName().split("_");
        final int width = Integer.parseInt(fields[1]);
        final int height = Integer.parseInt(fields[2]);
        // The buffer size comes from the name: 300 × 200 × 4 = 240,000 bytes.
        final byte[] bytes = new byte[width * height * 4];
        try (FileInputStream stream = new FileInputStream(path)) {
            FrameDecoder.readFully(stream, bytes, bytes.length);
        }
        return scaleBitmap(rgbaBitmap(bytes, width, height), size);
    }

    /** R, G, B, A bytes per pixel, row after row, as a bitmap. */
    public static Bitmap rgbaBitmap(byte[] bytes, int width, int height) {
        final int[] pixels = new int[width * height];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
            // The alpha byte moves to the top: bytes FF, 00, 00, 80 become 0x80FF0000.
            pixels[i] = (bytes[j + 3] & 0xFF) << 24 | (bytes[j] & 0xFF) << 16 | (bytes[j + 1] & 0xFF) << 8 | bytes[j + 2] & 0xFF;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Shrinks the bitmap, keeping its aspect, so that its longer side is at most size. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int longer = Math.max(width, height);
        // A bitmap already small enough is returned itself, not copied.
        if (longer <= size) {
            return bitmap;
        }
        // 800 × 600 at size 400 gives 400 × 300. Math.max keeps a thin side from reaching 0: 1000
        // × 1 at size 100 gives 100 × 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width * size / longer),
                Math.max(1, height * size / longer), true);
    }
}

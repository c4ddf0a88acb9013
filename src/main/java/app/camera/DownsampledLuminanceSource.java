/*
 * Turns RGBA pixel bytes into one luminance byte per pixel for ZXing, weighting green double, and
 * serves single rows or the whole matrix from that array.
 */
package app.camera;

import com.google.zxing.LuminanceSource;

public class DownsampledLuminanceSource extends LuminanceSource {
    private static final int SAMPLE_FREQUENCY = 4;

    public DownsampledLuminanceSource(int width, int height, byte[] colors) {
        super(width, height);
        // Four bytes per pixel are required, so colors must hold at least width*height*4 bytes.
        if (colors == null || width * height > colors.length / SAMPLE_FREQUENCY) {
            throw new IllegalArgumentException("Invalid width or height or colors");
        }
        sourceWidth = width;
        sourceHeight = height;
        pixels = new byte[width * height];
        // the update step skips the fourth (alpha) byte of each pixel
        for (int i = 0, j = 0; i < pixels.length; i++, j++) {
            int r = colors[j++] & 0xff;
            int g = (colors[j++] & 0xff) << 1;
            int b = colors[j++] & 0xff;
            // The weights 1+2+1 equal the divisor, keeping results in byte range: r=200, g=100,
            // b=40 gives (200+200+40)/4 = 110, and all-255 input gives 255.
            pixels[i] = (byte)((r + g + b) / SAMPLE_FREQUENCY);
        }
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();
        // When the reported size matches the source, the internal array itself is returned rather
        // than a copy, so callers must not modify it.
        if (width == sourceWidth && height == sourceHeight) {
            return pixels;
        }
        int area = width * height;
        byte[] matrix = new byte[area];
        int offset = 0 * sourceWidth + 0; // top * sourceWidth + left
        if (width == sourceWidth) {
            System.arraycopy(pixels, offset, matrix, 0, area);
            return matrix;
        }
        // Otherwise copies a width-wide window from the top-left corner, advancing one source row
        // per output row.
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, offset, matrix, y * width, width);
            offset += sourceWidth;
        }
        return matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y > getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        int offset = (y + 0) * sourceWidth + 0; // top * sourceWidth + left
        // A caller's row buffer is reused when long enough; otherwise a new one is allocated.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(pixels, offset, row, 0, width);
        return row;
    }

    public final int sourceWidth;
    public final int sourceHeight;
    public final byte[] pixels;
}

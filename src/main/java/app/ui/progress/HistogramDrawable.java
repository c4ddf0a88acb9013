package app.ui.progress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Draws a histogram visualization for an ARGB bitmap. */
public final class HistogramDrawable extends Drawable {

    // Bounds
    public int left;
    public int top;
    public int width;
    public int height;

    // Counts
    public final int[] redCounts;
    public final int[] greenCounts;
    public final int[] blueCounts;
    public final int[] grayCounts;
    /**
     * Largest bin over all four channels, shown or not, so every channel shares one vertical
     * scale.
     */
    public final int maxCount;
    /**
     * Number of bands the height is split into; always 1 to 4, because gray is forced on when no
     * color is chosen.
     */
    public final int visibleChannels;

    // Visible channels
    public final boolean showRed;
    public final boolean showGreen;
    public final boolean showBlue;
    public final boolean showGray;

    // Drawing
    public final Paint paint;
    public final Path redPath;
    public final Path greenPath;
    public final Path bluePath;
    public final Path grayPath;

    /**
     * Initializes a new instance of the HistogramDrawable class.
     *
     * @param bitmap  The bitmap.
     * @param drawRed Draw the red channel.
     * @param drawGreen Draw the green channel.
     * @param drawBlue Draw the blue channel.
     * @param drawGrayScale Draw the grayscale channel.
     */
    public HistogramDrawable(final Bitmap bitmap, final boolean drawRed, final boolean drawGreen, final boolean drawBlue, boolean drawGrayScale) {
        super();

        // Counts are taken once, here; later changes to the bitmap do not reach the histogram.
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap is null");
        }

        // Read the bitmap size
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // One int per pixel: a 1000 x 1000 bitmap needs a 4 MB array.
        final int bitmapSize = bitmapWidth * bitmapHeight;
        final int[] pixels = new int[bitmapSize];

        // Get the pixels in the bitmap
        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        // Count the colors
        final int[] bitmapRedCount = new int[256];
        final int[] bitmapGreenCount = new int[256];
        final int[] bitmapBlueCount = new int[256];
        final int[] bitmapAvgCount = new int[256];
        int maxBitmapCount = 0;

        for (int i = 0; i < bitmapSize; i++) {
            final int color = pixels[i];
            // Alpha bits are dropped, so fully transparent pixels are counted by their color bits
            // like any other.
            final int r = (color >>> 16) & 0xFF;
            final int g = (color >>> 8) & 0xFF;
            final int b = color & 0xFF;

            // Get the weighted gray value
            final int gray = (int) ((b * 0.11f) + ((g * 0.59f) + (r * 0.3f)));

            // The maximum is checked after every increment, so at loop end it equals the largest
            // bin of any channel.
            final int redCount = bitmapRedCount[r] + 1;
            bitmapRedCount[r] = redCount;
            if (redCount > maxBitmapCount) {
                maxBitmapCount = redCount;
            }

            final int greenCount = bitmapGreenCount[g] + 1;
            bitmapGreenCount[g] = greenCount;
            if (greenCount > maxBitmapCount) {
                maxBitmapCount = greenCount;
            }

            final int blueCount = bitmapBlueCount[b] + 1;
            bitmapBlueCount[b] = blueCount;
            if (blueCount > maxBitmapCount) {
                maxBitmapCount = blueCount;
            }

            final int grayCount = bitmapAvgCount[gray] + 1;
            bitmapAvgCount[gray] = grayCount;

            if (grayCount > maxBitmapCount) {
                maxBitmapCount = grayCount;
            }
        }

        this.showRed = drawRed;
        int numLayers = 0;
        if (this.showRed) {
            numLayers = 1;
        }

        this.showGreen = drawGreen;
        if (this.showGreen) {
            numLayers++;
        }

        this.showBlue = drawBlue;
        if (this.showBlue) {
            numLayers++;
        }

        // With no color channel chosen, gray is shown regardless of drawGrayScale, which keeps
        // visibleChannels at least 1 for the divisions in draw.
        if (!(drawRed || drawGreen || drawBlue)) {
            drawGrayScale = true;
        }

        this.showGray = drawGrayScale;
        if (this.showGray) {
            numLayers++;
        }

        this.redCounts = bitmapRedCount;
        this.greenCounts = bitmapGreenCount;
        this.blueCounts = bitmapBlueCount;
        this.grayCounts = bitmapAvgCount;
        this.maxCount = maxBitmapCount;
        this.visibleChannels = numLayers;

        // Set up the paint and paths
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.redPath = new Path();
        this.greenPath = new Path();
        this.bluePath = new Path();
        this.grayPath = new Path();
    }

    /**
     * Draw in its bounds (set via setBounds) respecting optional effects such as alpha (set via setAlpha) and color filter (set via setColorFilter).
     */
    @Override
    public void draw(final Canvas canvas) {
        // Nothing is drawn until setBounds has given a nonzero width and height.
        if ((canvas == null) || (this.paint == null) || (this.width < 1) || (this.height < 1)) return;

        // Set the line color
        this.paint.setStyle(Paint.Style.STROKE);
        // One Paint serves border and fills, so style and color are set again before each use;
        // each color keeps the alpha given through setAlpha.
        final int alpha = this.paint.getAlpha() << 24;
        this.paint.setStrokeWidth(0.5f);
        this.paint.setColor(alpha | 0xCCCCCC);

        // Draw a border
        canvas.drawRect(this.left, this.top, this.width + this.left, this.height + this.top, this.paint);

        // Fill the channel areas
        this.paint.setStyle(Paint.Style.FILL);

        if ((this.redCounts != null) && (this.greenCounts != null) && (this.blueCounts != null) && (this.grayCounts != null)) {
            final Path rPath = this.redPath;
            final Path gPath = this.greenPath;
            final Path bPath = this.bluePath;
            final Path avgPath = this.grayPath;

            if ((rPath != null) && (gPath != null) && (bPath != null) && (avgPath != null)) {
                // Height is split into one band per visible channel; height 300 with three
                // channels gives 100 per band.
                final float cellHeight = (float) this.height / this.visibleChannels;

                // Horizontal spacing per bin: width 512 gives 2 pixels per bin.
                final float binWidth = this.width / 256.0f;
                // The band height is divided as ints before scaling, so height 100 over 3 channels
                // uses 33, and the largest bin rises 33 units above its baseline.
                final float heightFactor = (float) (this.height / this.visibleChannels) / this.maxCount;

                final float xStart = this.left;
                // Each path starts on its own baseline at the left edge so the closed outline
                // encloses the area under the curve. Each shown channel takes the next band, in the
                // order red, green, blue, gray; a hidden one takes none.
                float offset = this.top + cellHeight;

                rPath.reset();
                rPath.moveTo(xStart, offset);
                if (this.showRed) offset += cellHeight;

                gPath.reset();
                gPath.moveTo(xStart, offset);
                if (this.showGreen) offset += cellHeight;

                bPath.reset();
                bPath.moveTo(xStart, offset);
                if (this.showBlue) offset += cellHeight;

                avgPath.reset();
                avgPath.moveTo(xStart, offset);

                // Loop through bins and add to paths
                for (int i = 0; i < 256; i++) {
                    final float x = i * binWidth + this.left;

                    // Red
                    float baseline = this.top + cellHeight;
                    rPath.lineTo(x, baseline - this.redCounts[i] * heightFactor);

                    // Green
                    if (this.showRed) baseline += cellHeight;
                    gPath.lineTo(x, baseline - this.greenCounts[i] * heightFactor);

                    // Blue
                    if (this.showGreen) baseline += cellHeight;
                    bPath.lineTo(x, baseline - this.blueCounts[i] * heightFactor);

                    // Gray
                    avgPath.lineTo(x, offset - this.grayCounts[i] * heightFactor);
                }

                // Close each path
                final float xEnd = binWidth * 256.0f + this.left;
                float baseline = this.top + cellHeight;
                rPath.lineTo(xEnd, baseline);
                rPath.close();
                if (this.showRed) baseline += cellHeight;
                gPath.lineTo(xEnd, baseline);
                gPath.close();
                if (this.showGreen) baseline += cellHeight;
                bPath.lineTo(xEnd, baseline);
                bPath.close();
                avgPath.lineTo(xEnd, offset);
                avgPath.close();

                // All four paths are rebuilt on every draw; only the chosen ones are painted, in
                // the order red, green, blue, gray.
                if (this.showRed) {
                    // Draw the red path
                    this.paint.setColor(alpha | 0xFF0000);
                    canvas.drawPath(rPath, this.paint);
                }

                if (this.showGreen) {
                    // Draw the green path
                    this.paint.setColor(alpha | 0x00FF00);
                    canvas.drawPath(gPath, this.paint);
                }

                if (this.showBlue) {
                    // Draw the blue path
                    this.paint.setColor(alpha | 0x0000FF);
                    canvas.drawPath(bPath, this.paint);
                }

                if (this.showGray) {
                    // Draw the gray path
                    this.paint.setColor(alpha | 0x999999);
                    canvas.drawPath(avgPath, this.paint);
                }
            }
        }
    }

    /**
     * Return the opacity/transparency of this Drawable. The returned value is one of the abstract format constants:
     *      PixelFormat.OPAQUE:         The Drawable is completely opaque, drawing all pixels wherever it draws.
     *      PixelFormat.TRANSLUCENT:    The Drawable is partially transparent or has some translucent pixels, that is it may draw all pixels, however some pixels may have translucency.
     *      PixelFormat.TRANSPARENT:    The Drawable is completely transparent, that is it will not draw any pixels.
     *      PixelFormat.UNKNOWN:        The default value in case neither of the other values are appropriate.
     *
     * @return The opacity/transparency value of this Drawable.
     */
    @Override
    public int getOpacity() {
        // Fills do not cover the whole bounds, so the drawable is never reported opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Sets the alpha of this Drawable.
     */
    @Override
    public void setAlpha(final int alpha) {
        if (this.paint == null) {
            return;
        }

        this.paint.setAlpha(alpha);
    }

    /**
     * Specify an explicit bounds for where this Drawable should draw.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        this.left = left;
        this.top = top;

        // Width and height stay positive even for reversed bounds, while left and top are stored
        // as passed.
        this.width = (right > left) ? (right - left) : (left - right);
        this.height = (bottom > top) ? (bottom - top) : (top - bottom);
    }

    /**
     * Specify an optional color filter for the drawable. If null is specified, any previous color filter is removed.
     */
    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        if (this.paint == null) {
            return;
        }

        this.paint.setColorFilter(colorFilter);
    }
}

/*
 * Searches a frame list, from a start index forward or backward, for the first frame whose colour
 * histogram clearly differs from that of the previous frame examined. It posts that index, or -1,
 * as message 0x3EA. run walks the list, computeHistogram turns each file of 4-byte pixels into 48
 * normalised bins using the shared buffer, and isDifferent compares consecutive histograms. At
 * most one result message is sent.
 */
package app.image.task;

import android.os.Handler;

import app.frames.Frame;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public final class ImageSimilarityTask extends WorkerThread {
    public final byte[] buffer;
    public ArrayList<Frame> items;
    public int startIndex;
    public boolean forward;
    public Handler handler;

    public ImageSimilarityTask(ArrayList<Frame> items, int startIndex, boolean forward, Handler handler) {
        super();
        // computeHistogram reuses this buffer on every call. Its size is a multiple of 4, so a
        // full read holds only whole pixels.
        this.buffer = new byte[10240];
        setName(new String(new char[0]));
        this.items = items;
        this.startIndex = startIndex;
        this.forward = forward;
        this.handler = handler;
    }

    /**
     * Returns true once more than 3 bins differ by 2 or more, or more than 16 bins differ at all.
     * For example, four bins off by 2 give true, while sixteen bins off by 1 give false. A null
     * histogram on either side, as for the first frame or an unreadable file, counts as not
     * different. The loop indexes first by second's length.
     */
    public final boolean isDifferent(int[] first, int[] second) {
        if ((first != null) && (second != null)) {
            int differences = 0;
            int largeDifferences = 0;
            int idx = second.length;
            idx--;

            while (true) {
                if (idx <= -1) {
                    break;
                }
                int difference = Math.abs(second[idx] - first[idx]);
                if (difference > 0) {
                    differences++;
                    if (difference > 1) {
                        largeDifferences++;
                    }
                }

                if (largeDifferences > 3 || differences > 16) {
                    return true;
                }

                idx--;
            }
        }

        return false;
    }

    /**
     * Sorts each channel into 16 bins of width 16, so a red value of 200 lands in bin 12. The
     * fourth byte of each pixel is skipped. The output holds the red bins, then green, then blue,
     * and is null if the file cannot be read.
     */
    public final int[] computeHistogram(File imageFile) {
        int[] redBins = new int[0x10];
        int[] greenBins = new int[0x10];
        int[] blueBins = new int[0x10];
        int[] histogram = new int[48];
        FileInputStream stream = null;

        try {
            int red;
            int blue;
            int green;
            int remaining = 0;
            int pixelCount = 0;
            stream = new FileInputStream(imageFile);
            while (true) {
                int bytesRead = stream.read(this.buffer, remaining, this.buffer.length - remaining);
                if (bytesRead == -1) {
                    break;
                }
                // the carried bytes lie before the ones just read
                bytesRead += remaining;
                // pixels are stored as 4 bytes each
                int wholeBytes = (bytesRead >>> 2) << 2;
                // A read ending at 10 bytes gives 8 whole bytes, which are two pixels, and carries
                // 2 bytes to the front of the buffer.
                remaining = bytesRead - wholeBytes;
                int pos = 0;
                while (pos < wholeBytes) {
                    red = this.buffer[pos] & 0xFF;
                    green = this.buffer[pos + 1] & 0xFF;
                    blue = this.buffer[pos + 2] & 0xFF;
                    pos += 4;
                    redBins[red / 0x10]++;
                    greenBins[green / 0x10]++;
                    blueBins[blue / 0x10]++;
                    pixelCount++;
                }
                // carry the incomplete pixel over to the next read
                int carry = 0;
                while (carry < remaining) {
                    this.buffer[carry] = this.buffer[pos];
                    carry++;
                    pos++;
                }
            }
            // Scales each channel to sum to about 32: 640 pixels give a divisor of 20, so a bin of
            // 40 pixels becomes 2. Fewer than 32 pixels make the divisor zero, and the method then
            // returns null.
            int divisor = (pixelCount / 16) / 2;
            int out = 0;
            for (int index = 0; index < 16; index++) {
                histogram[out] = redBins[index] / divisor;
                out++;
            }
            for (int index = 0; index < 16; index++) {
                histogram[out] = greenBins[index] / divisor;
                out++;
            }
            for (int index = 0; index < 16; index++) {
                histogram[out] = blueBins[index] / divisor;
                out++;
            }
            return histogram;
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Posts the result and drops the handler, so only the first call has any effect.
     */
    public final void sendResult(Object object) {
        if (this.handler != null) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(0x3EA, object), 0L);
            this.handler = null;
        }
    }

    @Override
    public final void run() {
        if (this.items == null) {
            return;
        }

        int count = this.items.size();
        // Lists of fewer than three frames get -1 without any file being read.
        if (count < 3) {
            sendResult(-1);
            return;
        }

        int[] lastHistogram = null;
        int[] currentHistogram = null;
        Integer result;
        int index = this.startIndex;

        if (this.forward) {
            while (index < count) {
                Frame frame = this.items.get(index);
                result = index;
                // Frames without a file are skipped, so each comparison is against the last frame
                // that had one.
                if ((frame != null) && (frame.file) != null) {
                    currentHistogram = computeHistogram(frame.file);
                    if (isDifferent(lastHistogram, currentHistogram)) {
                        sendResult(result);
                        return;
                    }
                    lastHistogram = currentHistogram;
                }
                ++index;
            }
        } else {
            while (index > -1) {
                Frame frame = this.items.get(index);
                result = index;
                if ((frame != null) && (frame.file != null)) {
                    currentHistogram = computeHistogram(frame.file);
                    if (isDifferent(lastHistogram, currentHistogram)) {
                        sendResult(result);
                        return;
                    }
                    lastHistogram = currentHistogram;
                }
                --index;
            }
        }
        result = -1;
        sendResult(result);
    }
}

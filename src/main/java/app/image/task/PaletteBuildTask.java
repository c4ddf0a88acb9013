/*
 * Encodes a frame list to an output file through a PaletteWriter, merging consecutive identical
 * frames into one written frame whose delay is the sum of theirs. For each file of 4-byte pixels,
 * run builds a Color array and a capped colour map, compares the pixels with the previous frame,
 * and writes the previous run when they differ. The arrays and maps are double-buffered and
 * swapped after every frame. The writer gets start, repeated writeFrame calls, then finish.
 */
package app.image.task;

import android.os.Handler;

import app.frames.Frame;
import app.image.palette.Color;
import app.image.palette.PaletteWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class PaletteBuildTask extends WorkerThread {
    public int progress;
    public int itemCount;
    /**
     * The constructor does not set this; assign it before starting the thread to receive message 1
     * after each frame, 2 with the output file, or 3 with a Throwable.
     */
    public Handler handler;
    public ArrayList<Frame> items;
    public File outputFile;
    public PaletteWriter writer;
    public int colorLimit;
    public int columns;
    public int rows;

    public PaletteBuildTask(ArrayList<Frame> items, File outputFile, PaletteWriter writer, int colorLimit, int columns, int rows) {
        super();
        setName(new String(new char[0]));
        this.items = items;
        this.outputFile = outputFile;
        this.writer = writer;
        this.colorLimit = colorLimit;
        this.columns = columns;
        this.rows = rows;
        this.cancelled = false;
        this.failed = false;
    }

    @Override
    public final void run() {
        BufferedOutputStream buffered = null;
        FileInputStream fileStream = null;

        try {
            byte[] byteBuf = new byte[10240];
            // This is the pixel count per frame; a frame file holding more pixels runs the index
            // past the Color arrays, and the task ends as failed.
            int count = this.columns * this.rows;
            int delay;
            Color[] prevColors = new Color[count];
            Color[] currentColors = new Color[count];
            HashMap prevMap = new HashMap();
            HashMap currentMap = new HashMap();
            buffered = new BufferedOutputStream(new FileOutputStream(this.outputFile));
            delay = 0;
            this.writer.start(buffered);
            this.itemCount = this.items.size();
            Frame prevFrame = null;
            for (int i = 0; i < this.itemCount; i = i + 1) {
                if (this.cancelled) {
                    return;
                }
                Frame item = this.items.get(i);
                if ((item != null) && (item.file != null)) {
                    fileStream = new FileInputStream(item.file);
                    int remaining = 0;
                    int pixelIndex = 0;
                    boolean unchanged = true;
                    while (true) {
                        int rd = fileStream.read(byteBuf, remaining, byteBuf.length - remaining);
                        if (rd == -1) {
                            break;
                        }
                        // the carried bytes lie before the ones just read
                        rd += remaining;
                        // pixels are stored as 4 bytes each
                        int wholeBytes = (rd >>> 2) << 2;
                        remaining = rd - wholeBytes;
                        int pos = 0;
                        while (pos < wholeBytes) {
                            int red = byteBuf[pos] & 0xFF;
                            int green = byteBuf[pos + 1] & 0xFF;
                            int blue = byteBuf[pos + 2] & 0xFF;
                            pos += 4;
                            Color color = new Color(red, green, blue);
                            Color oldColor = prevColors[pixelIndex];
                            // An empty previous slot, as on the first frame, never counts as a
                            // change, so the first frame only starts the delay run.
                            if ((oldColor != null) && (oldColor.rgb != color.rgb)) {
                                unchanged = false;
                            }
                            currentColors[pixelIndex] = color;
                            pixelIndex++;
                            // Adding while the size is at most colorLimit lets the map reach
                            // colorLimit + 1 colours, so a limit of 255 stops it at 256. Repeated
                            // colours add nothing.
                            if (currentMap.size() <= this.colorLimit) {
                                currentMap.put(color, 0);
                            }
                        }

                        // carry the incomplete pixel over to the next read
                        for (int i3 = 0; i3 < remaining; i3 = i3 + 1) {
                            byteBuf[i3] = byteBuf[pos];
                            pos = pos + 1;
                        }
                    }
                    fileStream.close();

                    if (this.cancelled) {
                        return;
                    }

                    // Delays add up over a run. Frames A(10), A(10), B(20) give 20 after the
                    // second A; B then writes A with 20 and restarts at 20 for the final write.
                    // scaledDelay wins when it is positive.
                    if (unchanged) {
                        delay = delay + ((item.scaledDelay > 0) ? item.scaledDelay : item.delay);
                        this.progress = i + 1;
                    } else {
                        this.writer.writeFrame(prevColors, prevMap, 0, 0, prevFrame.width, prevFrame.height, delay, this.colorLimit);
                        delay = (item.scaledDelay > 0) ? item.scaledDelay : item.delay;
                        this.progress = i + 1;
                    }
                    if (this.cancelled) {
                        return;
                    }

                    if (this.handler != null) {
                        this.handler.sendMessageDelayed(this.handler.obtainMessage(1, null), 0L);
                    }

                    // The cleared old map becomes the next frame's map and the old colour array is
                    // overwritten in place, so nothing is allocated per frame.
                    prevMap.clear();
                    HashMap tmpMap = prevMap;
                    prevMap = currentMap;
                    currentMap = tmpMap;
                    Color[] tmp = prevColors;
                    prevColors = currentColors;
                    currentColors = tmp;
                    prevFrame = item;
                }
            }

            // Writes the last pending run; if no frame had a file, prevFrame is still null here
            // and the task ends as failed.
            this.writer.writeFrame(prevColors, prevMap, 0, 0, prevFrame.width, prevFrame.height, delay, this.colorLimit);
            this.writer.finish(this.outputFile);

        } catch (Throwable t) {
            this.failed = true;

            if (this.handler != null) {
                this.handler.sendMessageDelayed(this.handler.obtainMessage(3, t), 0L);
            }
        } finally {

            // This runs on every exit, including the early returns on cancel, so the streams are
            // closed and finish removes a cancelled output.
            try {
                fileStream.close();
            } catch (Throwable t) {
            }
            try {
                buffered.flush();
                buffered.close();
            } catch (Throwable t) {
            }
            this.finish();
        }
    }

    /**
     * Deletes the output after cancellation or failure, otherwise posts it, then drops all
     * references held by the thread.
     */
    public final void finish() {
        if (this.cancelled || this.failed) {
            if (this.outputFile != null) {
                this.outputFile.delete();
            }
        } else if (this.handler != null) {
            this.handler.sendMessageDelayed(this.handler.obtainMessage(2, this.outputFile), 0L);
        }

        this.items = null;
        this.outputFile = null;
        this.writer = null;
        this.handler = null;
    }
}

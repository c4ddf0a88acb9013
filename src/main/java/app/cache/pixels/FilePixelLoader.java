package app.cache.pixels;

import app.frames.Frame;
import app.frames.FrameAdapter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Converts each frame's file of raw 4-byte pixels into ARGB arrays and passes them to sink.
 */
public final class FilePixelLoader extends FrameDecoder {
  public FilePixelLoader(FrameWriter writer) {
    super(writer);
  }

  @Override
  public final int decode(InputStream is) {
    FileInputStream fileInputStream = null;
    byte[] bytes = new byte[10240];

    int frameCount = 0;
    ArrayList<Frame> frames = FrameAdapter.INSTANCE.frames;

    for (int i = 0, length = frames.size(); i < length && waitAndCheck(); i++) {
      Frame frame = frames.get(i);
      if (frame == null || frame.file == null) continue;

      // A file holding more than width*height pixels overruns this array; the exception is caught
      // and marks the result as failed.
      int[] pixels = new int[frame.width * frame.height];
      try {
        fileInputStream = new FileInputStream(frame.file);

        int readIndex = 0, pixelIdx = 0, step;
        while ((step = fileInputStream.read(bytes, readIndex, bytes.length - readIndex)) != -1) {
          readIndex += step;
          // Rounds down to whole 4-byte pixels, e.g. 10 bytes give 8 converted bytes (2 pixels)
          // and 2 kept.
          step = (readIndex >>> 2) << 2;
          readIndex -= step;
          // four stored bytes R, G, B, A become one ARGB pixel
          for (int j = 0; j < step; ) pixels[pixelIdx++] = ((bytes[j++] & 0xFF) << 16) | ((bytes[j++] & 0xFF) << 8) | (bytes[j++] & 0xFF) | ((bytes[j++] & 0xFF) << 24);
          // move the incomplete trailing bytes to the front for the next read
          for (int k = 0; k < readIndex; k++) bytes[k] = bytes[step + k];
        }

        if (sink != null) {
          frameCount++;
          sink.addFrame(pixels, frame.width, frame.height, frame.scaledDelay > 0 ? frame.scaledDelay : frame.delay);
        }
      } catch (Throwable ignored) {
        // A failed frame sets status 1, and waitAndCheck then ends the loop over the frames.
        status = 1;
      } finally {
        try {
          fileInputStream.close();
        } catch (Throwable ignored) {
        }
      }
    }

    if (sink != null) sink.signalEnd();
    // Delivering no frame at all counts as failure even without an exception.
    if (frameCount < 1) status = 1;
    return status;
  }
}

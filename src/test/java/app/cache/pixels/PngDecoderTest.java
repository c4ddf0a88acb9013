package app.cache.pixels;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** APNG composition rules (blend_op, dispose_op) of the player's PNG decoder. */
public class PngDecoderTest {
    private final ByteArrayOutputStream png = new ByteArrayOutputStream();
    private int sequence;

    private void chunk(String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /** fcTL, then the frame's RGBA rows (filter 0) in IDAT for the first frame, fdAT after it. */
    private void frame(int w, int h, int x, int y, int dispose, int blend, int argb) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(sequence++);
        d.writeInt(w);
        d.writeInt(h);
        d.writeInt(x);
        d.writeInt(y);
        d.writeShort(1);
        d.writeShort(10);
        d.writeByte(dispose);
        d.writeByte(blend);
        chunk("fcTL", b.toByteArray());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        if (sequence > 1) new DataOutputStream(z).writeInt(sequence++);
        DeflaterOutputStream deflate = new DeflaterOutputStream(z);
        for (int row = 0; row < h; row++) {
            deflate.write(0);
            for (int col = 0; col < w; col++) deflate.write(new byte[]{(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)});
        }
        deflate.close();
        chunk(sequence > 1 ? "fdAT" : "IDAT", z.toByteArray());
    }

    @Test
    public void blendsOverAndDisposesToBackgroundAndPrevious() throws IOException {
        png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk("IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 6, 0, 0, 0});
        chunk("acTL", new byte[]{0, 0, 0, 4, 0, 0, 0, 0});
        frame(8, 8, 0, 0, 0, 0, 0xFF0000FF);
        // half-transparent red over opaque blue, then cleared to transparent black
        frame(4, 4, 0, 0, 1, 1, 0x80FF0000);
        // drawn, then undone: the canvas goes back to the state before it, region above cleared
        frame(2, 2, 1, 1, 2, 0, 0xFF00FF00);
        frame(2, 2, 6, 6, 0, 0, 0xFFFFFFFF);
        chunk("IEND", new byte[0]);

        FrameQueueThread queue = new FrameQueueThread(new QueueCallback() {}, true, true) {
            @Override public boolean processFrame(FrameChunk fc, int queue, int position, boolean flag) {
                return false;
            }
        };
        PngDecoder decoder = new PngDecoder(new FrameWriter(queue, true));
        assertEquals(0, decoder.decode(new ByteArrayInputStream(png.toByteArray())));
        assertEquals(4, queue.frames.size());
        assertEquals(100, queue.frames.get(1).delay);
        assertEquals(0xFF80007F, queue.frames.get(1).pixels[0]);
        assertEquals(0xFF00FF00, queue.frames.get(2).pixels[8 + 1]);
        assertEquals(0, queue.frames.get(3).pixels[8 + 1]);
        assertEquals(0xFF0000FF, queue.frames.get(3).pixels[5 * 8 + 5]);
        assertEquals(0xFFFFFFFF, queue.frames.get(3).pixels[7 * 8 + 7]);
    }
}

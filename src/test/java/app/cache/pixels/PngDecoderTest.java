/*
 * Builds small PNG and APNG streams in memory, chunk by chunk, and decodes them into a FrameWriter
 * over a FrameQueueThread whose processFrame override does no work. Each test then reads the
 * composed frames from queue.frames. One test checks blend and dispose composition pixel by pixel.
 * The other feeds a GIF and a PNG to the decoders one byte per read.
 */
package app.cache.pixels;

import static org.junit.Assert.assertEquals;

import app.image.palette.Color;
import image.gif.encoder.GifEncoder;
import image.gif.encoder.Placeholder;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** APNG composition rules (blend_op, dispose_op) of the player's decoders, and how they read their input. */
public class PngDecoderTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty stream and
     * sequence 0.
     */
    private final ByteArrayOutputStream png = new ByteArrayOutputStream();
    /**
     * fcTL and fdAT share this counter, since APNG numbers both kinds of chunk in one sequence.
     */
    private int sequence;

    /**
     * PNG chunk layout: a big-endian length, a four-letter type, the data, then a CRC-32 over the
     * type and data but not the length.
     */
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
        // A delay of 1/10 s, which the decoder reports as 100 ms.
        d.writeShort(1);
        d.writeShort(10);
        d.writeByte(dispose);
        d.writeByte(blend);
        chunk("fcTL", b.toByteArray());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // The first frame's fcTL takes 0 and leaves sequence at 1, so its data goes to an
        // unnumbered IDAT. Later frames get fcTL n and fdAT n + 1: fcTL 1 with fdAT 2, then fcTL 3
        // with fdAT 4.
        if (sequence > 1) new DataOutputStream(z).writeInt(sequence++);
        DeflaterOutputStream deflate = new DeflaterOutputStream(z);
        for (int row = 0; row < h; row++) {
            // Each row starts with filter type 0, so its bytes follow unchanged.
            deflate.write(0);
            // argb is split into R, G, B, A order, with alpha moved last.
            for (int col = 0; col < w; col++) deflate.write(new byte[]{(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)});
        }
        deflate.close();
        chunk(sequence > 1 ? "fdAT" : "IDAT", z.toByteArray());
    }

    @Test
    public void blendsOverAndDisposesToBackgroundAndPrevious() throws IOException {
        png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // 8 × 8, bit depth 8, colour type 6 (RGBA), no interlace.
        chunk("IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 6, 0, 0, 0});
        // Four frames, zero plays (loop forever).
        chunk("acTL", new byte[]{0, 0, 0, 4, 0, 0, 0, 0});
        // Opaque blue over the whole canvas, kept (dispose 0) and drawn as source (blend 0).
        frame(8, 8, 0, 0, 0, 0, 0xFF0000FF);
        // half-transparent red over opaque blue, then cleared to transparent black
        frame(4, 4, 0, 0, 1, 1, 0x80FF0000);
        // drawn, then undone: the canvas goes back to the state before it, region above cleared
        frame(2, 2, 1, 1, 2, 0, 0xFF00FF00);
        frame(2, 2, 6, 6, 0, 0, 0xFFFFFFFF);
        chunk("IEND", new byte[0]);

        FrameQueueThread queue = queue();
        PngDecoder decoder = new PngDecoder(new FrameWriter(queue, true));
        assertEquals(0, decoder.decode(new ByteArrayInputStream(png.toByteArray())));
        assertEquals(4, queue.frames.size());
        assertEquals(100, queue.frames.get(1).delay);
        // Source-over of red at alpha 128 on blue: red 255 × 128/255 = 128 (0x80), blue 255 ×
        // 127/255 = 127 (0x7F), alpha stays 0xFF.
        assertEquals(0xFF80007F, queue.frames.get(1).pixels[0]);
        assertEquals(0xFF00FF00, queue.frames.get(2).pixels[8 + 1]);
        // Pixel (1,1) lies in frame 1's region, which its dispose cleared to 0; frame 2's green
        // there was undone back to that state.
        assertEquals(0, queue.frames.get(3).pixels[8 + 1]);
        // (5,5) lies outside frames 1 and 2, so frame 0's blue remains.
        assertEquals(0xFF0000FF, queue.frames.get(3).pixels[5 * 8 + 5]);
        assertEquals(0xFFFFFFFF, queue.frames.get(3).pixels[7 * 8 + 7]);
    }

    private static FrameQueueThread queue() {
        return new FrameQueueThread(new QueueCallback() {}, true, true) {
            @Override public boolean processFrame(FrameChunk fc, int frameCount, int position, boolean reportProgress) {
                return false;
            }
        };
    }

    /** A slow source, such as a network stream: each read gives one byte and nothing is ever available ahead. */
    private static InputStream trickle(byte[] bytes) {
        // At most one byte per read and nothing ever available, so a decoder that expects a read
        // to fill its buffer, or that trusts available(), would misread.
        return new ByteArrayInputStream(bytes) {
            @Override public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
            @Override public synchronized int available() {
                return 0;
            }
        };
    }

    @Test
    public void decodesAGifAndAPngThatArriveOneByteAtATime() throws IOException {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder(4, 2, 0, new Placeholder());
        encoder.start(gif);
        Color[] pixels = new Color[8];
        HashMap<Color, Integer> palette = new HashMap<>();
        // A 4 × 2 image: the first row red, the second blue.
        for (int i = 0; i < 8; i++) palette.put(pixels[i] = new Color(i < 4 ? 255 : 0, 0, i < 4 ? 0 : 255), 0);
        encoder.writeFrame(pixels, palette, 0, 0, 4, 2, 100, 256);
        encoder.finish(null);
        FrameQueueThread queue = queue();
        assertEquals(0, new GifDecoder(new FrameWriter(queue, true)).decode(trickle(gif.toByteArray())));
        assertEquals(1, queue.frames.size());
        // Index 3 ends the red row and index 4 starts the blue one.
        assertEquals(0xFFFF0000, queue.frames.get(0).pixels[3]);
        assertEquals(0xFF0000FF, queue.frames.get(0).pixels[4]);

        // No acTL this time: a plain PNG whose single image still carries an fcTL before its IDAT.
        png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk("IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 6, 0, 0, 0});
        frame(8, 8, 0, 0, 0, 0, 0xFF00FF00);
        chunk("IEND", new byte[0]);
        queue = queue();
        assertEquals(0, new PngDecoder(new FrameWriter(queue, true)).decode(trickle(png.toByteArray())));
        assertEquals(1, queue.frames.size());
        assertEquals(0xFF00FF00, queue.frames.get(0).pixels[63]);
    }
}

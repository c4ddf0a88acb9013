/*
 * Decodes a PNG or animated PNG from a stream into ARGB int frames and hands each one to sink with
 * the canvas size and a delay. decode reads the stream in windows, walks the chunk headers,
 * gathers small chunks for handleChunk to parse header, palette, transparency and frame control,
 * and feeds image data to one shared Inflater through inflateChunk. When a zlib stream ends,
 * composeFrame unfilters and unpacks the rows through decodeRows and unfilterRow, puts Adam7
 * passes back in place, draws the frame onto the running canvas and emits it. The instance fields
 * carry state between these calls, so chunks must come in file order: IHDR before image data, PLTE
 * before tRNS, and fcTL before the fdAT data it describes.
 */
package app.cache.pixels;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

/**
 * Inherits status, sink, waitAndCheck and readFully from FrameDecoder; status is set to 1 on any
 * malformed input and is what decode returns. One instance decodes one stream, because decode ends
 * the Inflater and drops its buffers when it finishes.
 */
public final class PngDecoder extends FrameDecoder {
    /**
     * Compared byte by byte with the first eight bytes of the stream; any mismatch ends decode
     * with status 1.
     */
    public static final byte[] PNG_SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Colors for 1-bit grayscale, indexed by the sample: 0 is opaque black and 1 is opaque white.
     * The ALPHA table holds the same colors with alpha 0 and is used for the sample that equals
     * the tRNS gray value.
     */
    public static final int[] GRAY_1_PALETTE = {0xFF000000, 0xFFFFFFFF};
    public static final int[] GRAY_1_ALPHA_PALETTE = {0x00000000, 0x00FFFFFF};

    /**
     * 2-bit levels spread evenly over 0..255 in steps of 0x55, so sample 2 gives 0xFFAAAAAA.
     */
    public static final int[] GRAY_2_PALETTE = {0xFF000000, 0xFF555555, 0xFFAAAAAA, 0xFFFFFFFF};
    public static final int[] GRAY_2_ALPHA_PALETTE = {0x00000000, 0x00555555, 0x00AAAAAA, 0x00FFFFFF};

    /**
     * 4-bit levels in steps of 0x11, so sample n has n * 17 in each color channel; sample 10 gives
     * 0xFFAAAAAA.
     */
    public static final int[] GRAY_4_PALETTE = {
            0xFF000000, 0xFF111111, 0xFF222222, 0xFF333333,
            0xFF444444, 0xFF555555, 0xFF666666, 0xFF777777,
            0xFF888888, 0xFF999999, 0xFFAAAAAA, 0xFFBBBBBB,
            0xFFCCCCCC, 0xFFDDDDDD, 0xFFEEEEEE, 0xFFFFFFFF
    };
    public static final int[] GRAY_4_ALPHA_PALETTE = {
            0x00000000, 0x00111111, 0x00222222, 0x00333333,
            0x00444444, 0x00555555, 0x00666666, 0x00777777,
            0x00888888, 0x00999999, 0x00AAAAAA, 0x00BBBBBB,
            0x00CCCCCC, 0x00DDDDDD, 0x00EEEEEE, 0x00FFFFFF
    };

    // Adam7 interlace passes: row start, column start, row step, column step
    public static final int[] ADAM7_Y_START = {0, 0, 4, 0, 2, 0, 1};
    /**
     * Pass p covers rows Y_START[p] + k * Y_STEP[p] and columns X_START[p] + m * X_STEP[p]; over
     * the seven passes each pixel of every 8x8 block is visited once.
     */
    public static final int[] ADAM7_X_START = {0, 4, 0, 2, 0, 1, 0};
    public static final int[] ADAM7_Y_STEP = {8, 8, 8, 4, 4, 2, 2};
    public static final int[] ADAM7_X_STEP = {8, 8, 4, 4, 2, 2, 1};

    // PNG / APNG chunk types
    private static final int IHDR = 0x49484452;
    /**
     * Each constant is a chunk type's four bytes read as a big-endian int, the way readInt returns
     * them, so decode and handleChunk compare the type field directly.
     */
    private static final int PLTE = 0x504C5445;
    private static final int IDAT = 0x49444154;
    private static final int IEND = 0x49454E44;
    private static final int tRNS = 0x74524E53;
    private static final int acTL = 0x6163544C;
    private static final int fcTL = 0x6663544C;
    private static final int FDAT = 0x66644154;

    /**
     * Canvas size from IHDR; each fcTL rectangle is checked to fit inside it, and addFrame is
     * always given this size.
     */
    public int width, height;
    /**
     * Header fields from IHDR; bitDepth and colorType pick the unpacking branch in decodeRows and
     * the bytes per row in rowStride and expectedDataLength, and interlaceMethod 1 selects Adam7.
     */
    public byte bitDepth, colorType, interlaceMethod;
    /**
     * 256 ARGB entries built from PLTE, with alpha from tRNS for indexed images; entries PLTE
     * didn't set stay 0, transparent black.
     */
    public int[] palette;
    /**
     * Raw tRNS bytes for grayscale (2 bytes) and RGB (6 bytes), each 16-bit sample stored high
     * byte first.
     */
    public byte[] transparentGray, transparentRgb;

    /**
     * Decompressed, still-filtered scanlines of the current frame; inflatedLength counts the valid
     * bytes, is reset to 0 after each composed frame, and the array only grows.
     */
    public byte[] inflatedData;
    public int inflatedLength;
    /**
     * One zlib stream may span several IDAT or fdAT chunks, so a single Inflater takes them all
     * and is reset only after a frame is composed.
     */
    public final Inflater inflater = new Inflater();

    /**
     * Current frame rectangle on the canvas. IHDR sets the size to the whole canvas, and an fcTL
     * then replaces size and offsets for animated frames.
     */
    public int frameWidth, frameHeight, offsetX, offsetY;
    /**
     * Frame delay from fcTL in milliseconds; it stays 0 until an fcTL is read.
     */
    public int delayMillis;
    /**
     * In composeFrame, disposeOp 1 makes the next frame clear this frame's rectangle, 2 keeps the
     * canvas as it was before this frame, and 0 lets this frame become the canvas; blendOp 1 draws
     * over the canvas, 0 copies.
     */
    public byte disposeOp, blendOp;
    /**
     * Ops of the frame emitted last, which the next composeFrame needs to dispose of that frame's
     * area.
     */
    public byte prevDisposeOp, prevBlendOp;

    /**
     * Canvas the next frame is drawn onto, width * height ARGB pixels; null until the first frame
     * is composed.
     */
    public int[] canvas;
    /**
     * Rectangle of the last emitted frame, cleared by the next frame when prevDisposeOp is 1.
     */
    public int prevWidth, prevHeight, prevLeft, prevTop;

    /**
     * Frames handed to sink; decode reports failure when it stays 0.
     */
    public int frameCount;

    public PngDecoder(FrameWriter writer) {
        super(writer);
        // Starts at 10 KB; inflateChunk grows it as the output needs.
        inflatedData = new byte[10240];
    }

    /**
     * Reads four bytes at pos as a big-endian int, the byte order PNG uses for lengths, sizes and
     * types. A value with the top bit set comes back negative, which the callers test for lengths
     * and sizes.
     */
    public static int readInt(byte[] buf, int pos) {
        return ((buf[pos] & 0xFF) << 24)
                | ((buf[pos + 1] & 0xFF) << 16)
                | ((buf[pos + 2] & 0xFF) << 8)
                | (buf[pos + 3] & 0xFF);
    }

    /**
     * Parses the stream chunk by chunk and returns status, 1 for a bad signature, a malformed
     * chunk, failed inflation or no emitted frame. A chunk body may span several reads, so
     * chunkRemaining, chunkType, chunkLength and chunkBufPos carry a partly read chunk into the
     * next pass of the outer loop.
     */
    @Override
    public final int decode(InputStream input) throws IOException {
        // 8 KB read window; non-image chunks are gathered into a 1280-byte buffer
        byte[] readBuf = new byte[8192];

        // Check the PNG signature, read on until it is whole, as a slow stream gives it in parts
        int read = readFully(input, readBuf, PNG_SIGNATURE.length);
        // A stream shorter than the signature fails at once.
        if (read < PNG_SIGNATURE.length) return status = 1;
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (readBuf[i] != PNG_SIGNATURE[i]) return status = 1;
        }

        // Keep the last 4 signature bytes in front, standing in for a previous chunk's CRC
        int drop = PNG_SIGNATURE.length - 4;
        // Every header is read as 4 skipped CRC bytes, 4 length bytes and 4 type bytes; keeping
        // the signature's last 4 bytes in front lets the first header, IHDR, be read the same way.
        // With read 8, carry is 4 and bytes 4..7 move to 0..3.
        int carry = read - drop;
        System.arraycopy(readBuf, drop, readBuf, 0, carry);

        // Holds a non-image chunk until it is whole, so handleChunk always parses it from index 0.
        // 1280 bytes hold the largest PLTE (768) and an indexed tRNS (256).
        byte[] chunkBuf = new byte[1280];
        int chunkBufPos = 0, chunkRemaining = 0, chunkLength = 0, chunkType = 0;
        frameCount = 0;

        // Each outer pass tops up readBuf after the carried bytes; each inner pass handles one
        // chunk or the rest of one.
        readLoop:
        while (waitAndCheck()) {
            int readCount = input.read(readBuf, carry, 8192 - carry);
            // End of stream ends parsing even with a chunk unfinished; frames already emitted
            // still count.
            if (readCount == -1) break;

            // total bytes are valid from index 0: those carried from the last pass plus those just
            // read.
            int total = carry + readCount;
            int pos = 0;

            while (waitAndCheck() && pos < total) {
                // A chunk that didn't fit in the previous read continues here; carry was 0 then,
                // so its bytes start at index 0.
                if (chunkRemaining > 0) {
                    // Rest of a chunk that began in an earlier read; it starts at index 0
                    if (chunkRemaining > total) {
                        // Still not whole: feed or gather all of this read and wait for the next.
                        // For fdAT the 4-byte sequence number was already skipped when the chunk
                        // began.
                        if (chunkType == IDAT || chunkType == FDAT) {
                            inflateChunk(readBuf, 0, total);
                        } else {
                            if (chunkBufPos + total <= chunkBuf.length) {
                                System.arraycopy(readBuf, 0, chunkBuf, chunkBufPos, total);
                                chunkBufPos += total;
                            }
                        }
                        chunkRemaining -= total;
                        break;
                    }
                    // The chunk completes inside this read. Image data that ends a zlib stream
                    // yields a frame, after which the inflater and the buffer are reset for the
                    // next frame's stream.
                    if (chunkType == IDAT) {
                        if (inflateChunk(readBuf, 0, chunkRemaining)) {
                            composeFrame();
                            inflater.reset();
                            inflatedLength = 0;
                        }
                    } else if (chunkType != FDAT) {
                        // chunkBuf now holds the whole chunk from index 0, the same layout
                        // handleChunk gets for a chunk read in one piece.
                        if (chunkBufPos + chunkRemaining <= chunkBuf.length) {
                            System.arraycopy(readBuf, 0, chunkBuf, chunkBufPos, chunkRemaining);
                            handleChunk(chunkBuf, chunkType, chunkLength);
                            chunkBufPos += chunkRemaining;
                        }
                    } else {
                        if (inflateChunk(readBuf, 0, chunkRemaining)) {
                            composeFrame();
                            inflater.reset();
                            inflatedLength = 0;
                        }
                    }
                    // The chunk's CRC starts at chunkRemaining, where the next header read skips
                    // it.
                    pos = chunkRemaining;
                    chunkRemaining = 0;
                }

                carry = total - pos;
                // A header needs 12 bytes (previous CRC, length, type); with fewer than 16 left,
                // move them to the front and read more, so a header is never split across reads.
                // Example: total 8192 and pos 8180 give carry 12, which is moved and kept.
                if (carry < 16) {
                    System.arraycopy(readBuf, pos, readBuf, 0, carry);
                    continue readLoop;
                }

                // Skip the previous chunk's CRC, then read length and type
                pos += 4;
                // A negative length means the top bit was set, beyond any valid chunk length.
                chunkLength = readInt(readBuf, pos);
                pos += 4;
                if (chunkLength < 0) return status = 1;
                chunkType = readInt(readBuf, pos);
                pos += 4;
                chunkBufPos = 0;

                int inBuf = total - pos;
                // The body runs past this read: handle the bytes present and record the rest in
                // chunkRemaining for the next pass.
                if (inBuf < chunkLength) {
                    if (chunkType == IDAT) {
                        inflateChunk(readBuf, pos, inBuf);
                    } else if (chunkType == FDAT) {
                        // fdAT data starts with a 4-byte sequence number
                        inflateChunk(readBuf, pos + 4, inBuf - 4);
                    } else {
                        if (chunkBufPos + inBuf <= chunkBuf.length) {
                            System.arraycopy(readBuf, pos, chunkBuf, chunkBufPos, inBuf);
                            chunkBufPos += inBuf;
                        } else {
                            chunkBufPos = 0;
                        }
                    }
                    // Example: chunkLength 5000 with 3000 bytes here leaves chunkRemaining 2000,
                    // and pos reaches total, ending the inner loop.
                    chunkRemaining = chunkLength - inBuf;
                    pos += inBuf;
                } else {
                    // The whole chunk is in this read. A zlib stream that doesn't end here waits
                    // for further IDAT or fdAT chunks before a frame is composed.
                    if (chunkType == IDAT) {
                        if (inflateChunk(readBuf, pos, chunkLength)) {
                            composeFrame();
                            inflater.reset();
                            inflatedLength = 0;
                        }
                    } else if (chunkType != FDAT) {
                        if (chunkBufPos + chunkLength <= chunkBuf.length) {
                            System.arraycopy(readBuf, pos, chunkBuf, chunkBufPos, chunkLength);
                            handleChunk(chunkBuf, chunkType, chunkLength);
                        }
                    } else {
                        // Skip the fdAT sequence number; the bytes after it continue the frame's
                        // zlib stream like IDAT data.
                        if (inflateChunk(readBuf, pos + 4, chunkLength - 4)) {
                            composeFrame();
                            inflater.reset();
                            inflatedLength = 0;
                        }
                    }
                    // pos now points at this chunk's CRC, skipped by the next header read.
                    pos += chunkLength;
                }
            }
            // Everything read was used or passed on in chunkRemaining, so the next read fills from
            // index 0.
            carry = 0;
        }

        // Reached whenever the read loop stops, by end of stream or by waitAndCheck returning
        // false.
        if (sink != null) sink.signalEnd();

        // Drop the large buffers and release the Inflater's native memory; the instance can't
        // decode again after this.
        canvas = null;
        inflater.end();
        inflatedData = null;
        palette = null;
        transparentGray = null;
        transparentRgb = null;

        // A stream that yields no frame counts as a failure even if every chunk parsed.
        if (frameCount < 1) status = 1;
        return status;
    }

    /**
     * Parses one whole non-image chunk whose body starts at data[0] into the decoder fields. A bad
     * value sets status to 1 and returns at once, leaving the chunk's later fields unset; types
     * not listed are ignored.
     */
    public final void handleChunk(byte[] data, int type, int length) {
        switch (type) {
            case IHDR:
                // IHDR also sets the frame size, so a plain PNG without fcTL decodes one frame
                // covering the whole canvas.
                width = frameWidth = readInt(data, 0);
                if (width < 1) {
                    status = 1;
                    return;
                }

                height = frameHeight = readInt(data, 4);
                // width * height must fit in an int because composeFrame allocates int arrays of
                // that size; the long product keeps the test itself from overflowing.
                if (height < 1 || (long) width * height > Integer.MAX_VALUE) {
                    status = 1;
                    return;
                }

                bitDepth = data[8];
                if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16) {
                    status = 1;
                    return;
                }

                // Allowed types are 0 gray, 2 RGB, 3 indexed, 4 gray with alpha and 6 RGBA, the
                // ones channelCount knows.
                colorType = data[9];
                if (colorType != 0 && colorType != 2 && colorType != 3 && colorType != 4 && colorType != 6) {
                    status = 1;
                    return;
                }

                byte compressionMethod = data[10], filterMethod = data[11];
                interlaceMethod = data[12];
                if (interlaceMethod != 0 && interlaceMethod != 1) {
                    status = 1;
                    return;
                }
                break;
            case PLTE:
                // A fresh 256-entry table, so any 8-bit index is in range. Example: length 9 gives
                // 3 opaque entries at 0..2, the rest 0.
                palette = new int[256];
                int count = length >= 0 ? Math.min(length / 3, 256) : 0;
                for (int i = 0, pos = 0; i < count; i++) {
                    int r = data[pos++] & 0xFF;
                    int g = data[pos++] & 0xFF;
                    int b = data[pos++] & 0xFF;
                    palette[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                break;
            case tRNS:
                // tRNS meaning depends on colorType, so it must follow IHDR; for indexed images it
                // must also follow PLTE, or it is ignored.
                int[] pal = palette;
                switch (colorType) {
                    case 0:
                        if (length < 2) break;
                        // Kept as the full 16-bit sample; decodeRows compares only data[1] below
                        // 16 bits and both bytes at 16 bits.
                        transparentGray = new byte[]{data[0], data[1]};
                        break;
                    case 2:
                        if (length < 6) break;
                        transparentRgb = new byte[]{data[0], data[1], data[2], data[3], data[4], data[5]};
                        break;
                    case 3:
                        if (length < 0 || pal == null) break;
                        count = Math.min(length, pal.length);
                        for (int i = 0; i < count; i++) {
                            int alpha = data[i] & 0xFF;
                            // Palette entries start with alpha 0xFF, so the AND leaves exactly the
                            // tRNS alpha. Example: alpha 0x80 turns 0xFF112233 into 0x80112233.
                            // Entries past the tRNS length stay opaque.
                            pal[i] &= alpha << 24 | 0x00FFFFFF;
                        }
                        break;
                }
                break;
            case acTL:
                int numFrames = readInt(data, 0);
                int playCount = readInt(data, 4);
                break;
            case fcTL:
                // fcTL body: sequence 0..3, width 4..7, height 8..11, x 12..15, y 16..19, delay
                // numerator 20..21 and denominator 22..23, dispose op 24, blend op 25.
                int sequenceNumber = readInt(data, 0);

                frameWidth = readInt(data, 4);
                if (frameWidth < 1) {
                    status = 1;
                    return;
                }

                frameHeight = readInt(data, 8);
                if (frameHeight < 1) {
                    status = 1;
                    return;
                }

                offsetX = readInt(data, 12);
                // The frame must lie inside the canvas; the long sum keeps a large offset from
                // overflowing the test.
                if (offsetX < 0 || ((long) offsetX + frameWidth) > width) {
                    status = 1;
                    return;
                }

                offsetY = readInt(data, 16);
                if (offsetY < 0 || ((long) offsetY + frameHeight) > height) {
                    status = 1;
                    return;
                }

                int num = (data[20] & 0xFF) << 8 | (data[21] & 0xFF);
                int denom = (data[22] & 0xFF) << 8 | (data[23] & 0xFF);
                num = num >= 1 ? num : 0;
                // A denominator of 0 is taken as hundredths of a second. Example: 1/0 gives 1 *
                // 1000 / 100 = 10 ms, and 3/30 gives 100 ms.
                denom = denom < 1 ? 100 : denom;
                delayMillis = num * 1000 / denom;

                disposeOp = data[24];
                if (disposeOp != 0 && disposeOp != 1 && disposeOp != 2) {
                    status = 1;
                    return;
                }

                blendOp = data[25];
                if (blendOp != 0 && blendOp != 1) {
                    status = 1;
                    return;
                }
                break;
            case IEND:
                // Ends output as soon as IEND is parsed; decode signals the end again when its
                // loop stops.
                if (sink != null) sink.signalEnd();
                break;
        }
    }

    /**
     * Feeds length bytes at offset to the shared Inflater and appends the output to inflatedData.
     * Returns true only when the zlib stream has ended, the cue to compose a frame; false means
     * more chunks are needed or, with status 1, that the data is corrupt or too long.
     */
    public final boolean inflateChunk(byte[] data, int offset, int length) {
        try {
            inflater.setInput(data, offset, length);
            // Stops when this chunk's input is used up or the stream ends; bytes past the stream's
            // end are left unread.
            while (inflater.getRemaining() > 0 && !inflater.finished()) {
                // Keep at least 1024 bytes free for each inflate call.
                if ((inflatedData.length - inflatedLength) < 1024) {
                    long expected = expectedDataLength();
                    // More output than the frame's filtered rows need counts as bad data, which
                    // bounds the buffer for a small frame with an oversized stream.
                    if (inflatedLength > expected) {
                        status = 1;
                        return false;
                    }
                    // Double below 1 MiB, then add 1 MiB at a time, never beyond expected + 1024.
                    // Example: 10240 grows to 20480, then 40960.
                    long size = inflatedData.length < (1 << 20) ? inflatedData.length * 2L : inflatedData.length + (long) (1 << 20);
                    byte[] grown = new byte[(int) Math.min(Math.min(size, expected + 1024), Integer.MAX_VALUE)];
                    System.arraycopy(inflatedData, 0, grown, 0, inflatedLength);
                    inflatedData = grown;
                }
                int n = inflater.inflate(inflatedData, inflatedLength, inflatedData.length - inflatedLength);
                if (n > 0) inflatedLength += n;
            }
            return inflater.finished();
        } catch (Throwable e) {
            status = 1;
            return false;
        }
    }

    // Size of the filtered scanline data that the current frame needs
    private long expectedDataLength() {
        int channels = channelCount();
        if (channels < 1) return 0;
        long bits = (long) bitDepth * channels;
        // Each row is one filter byte plus its packed bytes. Example: width 10, RGB 8-bit: bits
        // 24, (240 + 7) / 8 = 30, so 31 bytes per row, and height 5 gives 155.
        if (interlaceMethod != 1) return (1 + (frameWidth * bits + 7) / 8) * frameHeight;
        long total = 0;
        for (int pass = 0; pass < 7; pass++) {
            // Each pass is a smaller image whose rows have their own filter bytes; a pass with no
            // columns or rows adds nothing, as in composeFrame.
            long cols = ((long) frameWidth - ADAM7_X_START[pass] + ADAM7_X_STEP[pass] - 1) / ADAM7_X_STEP[pass];
            long rows = ((long) frameHeight - ADAM7_Y_START[pass] + ADAM7_Y_STEP[pass] - 1) / ADAM7_Y_STEP[pass];
            if (cols < 1 || rows < 1) continue;
            total += (1 + (cols * bits + 7) / 8) * rows;
        }
        return total;
    }

    /**
     * Bytes of packed samples in a row of width pixels, rounded up to a whole byte, without the
     * filter byte. Example: 2-bit gray, width 5: 10 bits give 2 bytes.
     */
    public final int rowStride(int channels, int width) {
        int bits = bitDepth * channels;
        int total = width * bits;
        return bits % 8 == 0 ? total / 8 : (total % 8) == 0 ? total / 8 : total / 8 + 1;
    }

    /**
     * Samples per pixel for colorType; -1 for an unknown type, which makes expectedDataLength
     * return 0.
     */
    public final int channelCount() {
        return switch (colorType) {
            case 0 -> 1; // Grayscale
            case 2 -> 3; // RGB
            case 3 -> 1; // Indexed
            case 4 -> 2; // Grayscale + alpha
            case 6 -> 4; // RGBA
            default -> -1;
        };
    }

    /**
     * Unfilters rows starting at raw[offset] in place, each a filter byte plus stride packed
     * bytes, and writes len ARGB pixels into pixels from index 0. Each branch fills width pixels
     * per row until len is reached, so len is rows times width; an invalid argument, or a bit
     * depth the color type doesn't allow, writes nothing.
     */
    public final void decodeRows(byte[] raw, int offset, int[] pixels, int len, int width, int height, int channels, boolean interlace) {
        if (raw == null || offset < 0 || offset >= raw.length ||
                len < 0 || len > pixels.length || width < 1 || height < 1) return;
        int stride = rowStride(channels, width);
        // rowLen includes the filter byte, so rowPos steps from one filter byte to the next.
        int rowLen = stride + 1;
        int rowPos, pos, limit;

        switch (colorType) {
            case 0: // Grayscale (1, 2, 4, 8, or 16 bit)
                switch (bitDepth) {
                    case 1: {
                        // Below 8 bits only the low byte of the 16-bit tRNS sample is compared, as
                        // it holds the whole sample at these depths.
                        boolean trns = transparentGray != null && transparentGray.length >= 2;
                        byte trnsGray = trns ? transparentGray[1] : 0;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            // firstRowOfPass is true for the first row of an interlaced pass,
                            // whose data doesn't start at index 0 and so isn't caught by the i <
                            // rowLen test in unfilterRow.
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (true) {
                                // Samples are packed high bits first, and the row stops after
                                // width pixels, so padding bits in its last byte are ignored.
                                // Example: width 3 and byte 0b10100000 give white, black, white.
                                byte bits = raw[pos++];
                                if (limit >= end) break;
                                int value = bits >>> 7 & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 6 & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 5 & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 4 & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 3 & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 2 & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 1 & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                                if (limit >= end) break;
                                value = bits & 1;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_1_ALPHA_PALETTE[value] : GRAY_1_PALETTE[value];
                            }
                        }
                        break;
                    }
                    case 2: {
                        boolean trns = transparentGray != null && transparentGray.length >= 2;
                        byte trnsGray = trns ? transparentGray[1] : 0;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (true) {
                                byte bits = raw[pos++];
                                if (limit >= end) break;
                                int value = bits >>> 6 & 3;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_2_ALPHA_PALETTE[value] : GRAY_2_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 4 & 3;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_2_ALPHA_PALETTE[value] : GRAY_2_PALETTE[value];
                                if (limit >= end) break;
                                value = bits >>> 2 & 3;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_2_ALPHA_PALETTE[value] : GRAY_2_PALETTE[value];
                                if (limit >= end) break;
                                value = bits & 3;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_2_ALPHA_PALETTE[value] : GRAY_2_PALETTE[value];
                            }
                        }
                        break;
                    }
                    case 4: {
                        boolean trns = transparentGray != null && transparentGray.length >= 2;
                        byte trnsGray = trns ? transparentGray[1] : 0;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (true) {
                                byte bits = raw[pos++];
                                if (limit >= end) break;
                                int value = bits >>> 4 & 15;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_4_ALPHA_PALETTE[value] : GRAY_4_PALETTE[value];
                                if (limit >= end) break;
                                value = bits & 15;
                                pixels[limit++] = trns && value == trnsGray ? GRAY_4_ALPHA_PALETTE[value] : GRAY_4_PALETTE[value];
                            }
                        }
                        break;
                    }
                    case 8: {
                        // -1 when there is no tRNS, which no 0..255 sample can equal.
                        int trns = (transparentGray != null && transparentGray.length >= 2) ? (transparentGray[1] & 0xFF) : -1;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                int gray = raw[pos++] & 0xFF;
                                pixels[limit++] = (gray == trns ? 0x00000000 : 0xFF000000) | (gray << 16) | (gray << 8) | gray;
                            }
                        }
                        break;
                    }
                    case 16: {
                        boolean trns = transparentGray != null && transparentGray.length >= 2;
                        byte trnsMsb = trns ? transparentGray[0] : 0, trnsLsb = trns ? transparentGray[1] : 0;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 2, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                // At 16 bits both bytes must match for transparency, but only the
                                // high byte is kept; sample 0x12F0 becomes gray 0x12.
                                boolean isTransparent = trns && raw[pos] == trnsMsb && raw[pos + 1] == trnsLsb;
                                int gray = raw[pos++] & 0xFF;
                                pos++;
                                pixels[limit++] = (isTransparent ? 0x00000000 : 0xFF000000) | (gray << 16) | (gray << 8) | gray;
                            }
                        }
                        break;
                    }
                }
                break;
            case 2: // RGB (8 or 16 bit)
                switch (bitDepth) {
                    case 8: {
                        boolean trns = transparentRgb != null && transparentRgb.length >= 6;
                        // Compares the low byte of each 16-bit tRNS channel, which holds the whole
                        // value at 8 bits.
                        byte trnsR = trns ? transparentRgb[1] : 0, trnsG = trns ? transparentRgb[3] : 0, trnsB = trns ? transparentRgb[5] : 0;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 3, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                boolean isTransparent = trns && raw[pos] == trnsR && raw[pos + 1] == trnsG && raw[pos + 2] == trnsB;
                                int r = raw[pos++] & 0xFF;
                                int g = raw[pos++] & 0xFF;
                                int b = raw[pos++] & 0xFF;
                                pixels[limit++] = (isTransparent ? 0x00000000 : 0xFF000000) | (r << 16) | (g << 8) | b;
                            }
                        }
                        break;
                    }
                    case 16: {
                        boolean trns = transparentRgb != null && transparentRgb.length >= 6;
                        byte trnsRHi = trns ? transparentRgb[0] : 0, trnsRLo = trns ? transparentRgb[1] : 0,
                                trnsGHi = trns ? transparentRgb[2] : 0, trnsGLo = trns ? transparentRgb[3] : 0,
                                trnsBHi = trns ? transparentRgb[4] : 0, trnsBLo = trns ? transparentRgb[5] : 0;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 6, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                boolean isTransparent = trns &&
                                        raw[pos] == trnsRHi && raw[pos + 1] == trnsRLo &&
                                        raw[pos + 2] == trnsGHi && raw[pos + 3] == trnsGLo &&
                                        raw[pos + 4] == trnsBHi && raw[pos + 5] == trnsBLo;
                                int r = raw[pos++] & 0xFF;
                                pos++;
                                int g = raw[pos++] & 0xFF;
                                pos++;
                                int b = raw[pos++] & 0xFF;
                                pos++;
                                pixels[limit++] = (isTransparent ? 0x00000000 : 0xFF000000) | (r << 16) | (g << 8) | b;
                            }
                        }
                        break;
                    }
                }
                break;
            case 3: // Indexed (1, 2, 4, or 8 bit)
                switch (bitDepth) {
                    case 1: {
                        // Without a PLTE chunk, indexed data produces no pixels.
                        if (palette == null) break;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (true) {
                                byte bits = raw[pos++];
                                if (limit >= end) break;
                                // The palette has 256 entries, so every index fits; entries PLTE
                                // didn't set come out transparent black.
                                pixels[limit++] = palette[bits >>> 7 & 1];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 6 & 1];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 5 & 1];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 4 & 1];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 3 & 1];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 2 & 1];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 1 & 1];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits & 1];
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (palette == null) break;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (true) {
                                byte bits = raw[pos++];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 6 & 3];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 4 & 3];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 2 & 3];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits & 3];
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (palette == null) break;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (true) {
                                byte bits = raw[pos++];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits >>> 4 & 15];
                                if (limit >= end) break;
                                pixels[limit++] = palette[bits & 15];
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (palette == null) break;
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 1, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) pixels[limit++] = palette[(raw[pos++] & 0xFF)];
                        }
                        break;
                    }
                }
                break;
            case 4: // Grayscale + alpha (8 or 16 bit)
                switch (bitDepth) {
                    case 8: {
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 2, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                int gray = raw[pos++] & 0xFF;
                                int alpha = raw[pos++] & 0xFF;
                                // The alpha sample goes straight into the top byte; tRNS is not
                                // consulted for types with an alpha channel.
                                pixels[limit++] = (alpha << 24) | (gray << 16) | (gray << 8) | gray;
                            }
                        }
                        break;
                    }
                    case 16: {
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 4, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                int gray = raw[pos++] & 0xFF;
                                pos++;
                                int alpha = raw[pos++] & 0xFF;
                                pos++;
                                pixels[limit++] = (alpha << 24) | (gray << 16) | (gray << 8) | gray;
                            }
                        }
                        break;
                    }
                }
                break;
            case 6: // RGBA (8 or 16 bit)
                switch (bitDepth) {
                    case 8: {
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 4, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                int r = raw[pos++] & 0xFF;
                                int g = raw[pos++] & 0xFF;
                                int b = raw[pos++] & 0xFF;
                                int a = raw[pos++] & 0xFF;
                                pixels[limit++] = (a << 24) | (r << 16) | (g << 8) | b;
                            }
                        }
                        break;
                    }
                    case 16: {
                        for (rowPos = offset, limit = 0; limit < len; rowPos += rowLen) {
                            pos = rowPos + 1;
                            int end = limit + width;
                            unfilterRow(raw[rowPos], 8, rowLen, raw, pos, pos + stride, interlace && rowPos == offset);
                            while (limit < end) {
                                // As for 16-bit gray, only the high byte of each channel is kept.
                                int r = raw[pos++] & 0xFF;
                                pos++;
                                int g = raw[pos++] & 0xFF;
                                pos++;
                                int b = raw[pos++] & 0xFF;
                                pos++;
                                int a = raw[pos++] & 0xFF;
                                pos++;
                                pixels[limit++] = (a << 24) | (r << 16) | (g << 8) | b;
                            }
                        }
                        break;
                    }
                }
                break;
        }
    }

    // firstRowOfPass: the row above belongs to another interlace pass, so it counts as zero
    public final void unfilterRow(byte filter, int bpp, int rowLen, byte[] data, int rowStart, int rowEnd, boolean firstRowOfPass) {
        // Reverses the filter named by the row's filter byte on data[rowStart..rowEnd) in place.
        // bpp is bytes per whole pixel, at least 1, so i - bpp is the same channel of the left
        // pixel and i - rowLen the same byte of the row above. Bytes left of the row and above a
        // first row count as 0; an unknown filter byte leaves the row as it is.
        switch (filter) {
            case 0:
                break;
            case 1: {
                for (int i = rowStart, j = rowStart + bpp; i < rowEnd; i++) {
                    // i < j marks the first bpp bytes, which have no left neighbour.
                    int prev = i < j ? 0 : data[i - bpp] & 0xFF;
                    // The byte cast wraps the sum modulo 256, as all filters work modulo 256.
                    data[i] = (byte) ((data[i] & 0xFF) + prev);
                }
                break;
            }
            case 2: {
                for (int i = rowStart; i < rowEnd; i++) {
                    // i < rowLen holds only in the first row of a buffer starting at index 0;
                    // firstRowOfPass covers first rows further in.
                    int prev = i < rowLen || firstRowOfPass ? 0 : data[i - rowLen] & 0xFF;
                    data[i] = (byte) ((data[i] & 0xFF) + prev);
                }
                break;
            }
            case 3: {
                for (int i = rowStart, j = rowStart + bpp; i < rowEnd; i++) {
                    int left = i < j ? 0 : data[i - bpp] & 0xFF;
                    int above = i < rowLen || firstRowOfPass ? 0 : data[i - rowLen] & 0xFF;
                    // The average rounds down. Example: left 5 and above 10 give 7.
                    int avg = (left + above) / 2;
                    data[i] = (byte) ((data[i] & 0xFF) + avg);
                }
                break;
            }
            case 4: {
                for (int i = rowStart, j = rowStart + bpp; i < rowEnd; i++) {
                    int curr = data[i] & 0xFF;
                    int left = i < j ? 0 : data[i - bpp] & 0xFF;
                    int above = i < rowLen || firstRowOfPass ? 0 : data[i - rowLen] & 0xFF;
                    int upperLeft = i < j || i < rowLen || firstRowOfPass ? 0 : data[i - bpp - rowLen] & 0xFF;

                    // Paeth: pick the neighbour nearest to left + above - upperLeft, ties going to
                    // left, then above. Example: left 10, above 20, upperLeft 15: guess 15,
                    // distances 5, 5 and 0, so upperLeft wins.
                    int guess = left + above - upperLeft;
                    int distLeft = guess > left ? guess - left : left - guess;
                    int distAbove = guess > above ? guess - above : above - guess;
                    int distUpLeft = guess > upperLeft ? guess - upperLeft : upperLeft - guess;

                    int predictor = distUpLeft < distLeft && distUpLeft < distAbove ?
                            upperLeft : (distAbove < distLeft ? above : left);
                    data[i] = (byte) (curr + (predictor & 0xFF));
                }
                break;
            }
        }
    }

    /**
     * Turns inflatedData into one frame of frameWidth * frameHeight pixels, draws it onto the
     * canvas by the dispose and blend ops, hands the result to sink and keeps state for the next
     * frame. decode calls it only after inflateChunk reports the end of a zlib stream.
     */
    public final void composeFrame() {
        int[] pixels = new int[frameWidth * frameHeight];
        if (interlaceMethod == 1) {
            byte[] data = inflatedData;
            int channels = channelCount();
            if (data != null && frameWidth >= 1 && frameHeight >= 1) {
                // Big enough for any one pass: the largest, every column of every other row, needs
                // at most frameWidth * (1 + frameHeight / 2) pixels.
                int[] chunk = new int[frameWidth * (1 + frameHeight / 2)];
                for (int pass = 0, pos = 0; pass < 7; pass++) {
                    int pixelY = ADAM7_Y_START[pass];
                    int pixelX = ADAM7_X_START[pass];
                    int subY = ADAM7_Y_STEP[pass];
                    int subX = ADAM7_X_STEP[pass];

                    // Ceil counts the positions start, start + step, and so on below the frame
                    // size; a start past the edge gives 0 and the pass is skipped. Example: for a
                    // 5x3 frame, pass index 5 (x from 1 step 2, y from 0 step 2) has 2 columns and
                    // 2 rows.
                    int cols = (int) Math.ceil((double) (frameWidth - pixelX) / subX);
                    if (cols < 1) continue;
                    int rows = (int) Math.ceil((double) (frameHeight - pixelY) / subY);
                    if (rows < 1) continue;

                    // Each pass is a small image of its own with its own first row, hence
                    // interlace true.
                    decodeRows(data, pos, chunk, cols * rows, cols, rows, channels, true);
                    int srcIdx = 0;
                    // Scatter the pass's pixels back, row by row, to their places in the full
                    // frame.
                    for (int y = pixelY; y < frameHeight; y += subY)
                        for (int x = pixelX; x < frameWidth; x += subX)
                            pixels[y * frameWidth + x] = chunk[srcIdx++];
                    // Advance to the next pass's data, matching the per-pass sum in
                    // expectedDataLength.
                    pos += (1 + rowStride(channels, cols)) * rows;
                }
            }
        } else {
            decodeRows(inflatedData, 0, pixels, pixels.length, frameWidth, frameHeight, channelCount(), false);
        }

        // The first frame has no canvas and is emitted as decoded; later frames are drawn on a
        // copy of the canvas, leaving the canvas as it was.
        if (canvas != null) {
            int[] composed = new int[width * height];
            System.arraycopy(canvas, 0, composed, 0, composed.length);
            int comp, row;
            // The previous frame asked for its area to be cleared: zero that rectangle in this
            // output. If this frame won't update the canvas (disposeOp 2), clear a clone of the
            // canvas too, so the next frame also starts from the cleared area while the array
            // already passed to addFrame stays unchanged.
            if (prevDisposeOp == 1) {
                if (disposeOp == 2) {
                    canvas = canvas.clone();
                    for (comp = prevTop * width + prevLeft, row = 0; row < prevHeight; row++, comp += width) {
                        for (int col = 0; col < prevWidth; col++) {
                            composed[comp + col] = canvas[comp + col] = 0;
                        }
                    }
                } else {
                    for (comp = prevTop * width + prevLeft, row = 0; row < prevHeight; row++, comp += width) {
                        for (int col = 0; col < prevWidth; col++) {
                            composed[comp + col] = 0;
                        }
                    }
                }
            }
            // Blend 1 draws the frame over the canvas: opaque pixels replace, fully transparent
            // ones keep the canvas pixel.
            if (blendOp == 1) {
                for (comp = offsetY * width + offsetX, row = 0; row < frameHeight; row++, comp += width) {
                    for (int col = 0; col < frameWidth; col++) {
                        int index = comp + col, index0 = row * frameWidth + col;
                        if ((pixels[index0] & 0xFF000000) == 0xFF000000) {
                            composed[index] = pixels[index0];
                            continue;
                        }
                        if ((pixels[index0] & 0xFF000000) == 0x00000000) {
                            continue;
                        }
                        // Source over: the frame's pixel weighs by its own alpha, the canvas pixel
                        // by the rest times its alpha
                        int a0 = composed[index] >>> 24 & 0xFF;
                        int r0 = composed[index] >>> 16 & 0xFF;
                        int g0 = composed[index] >>> 8 & 0xFF;
                        int b0 = composed[index] & 0xFF;
                        int a1 = pixels[index0] >>> 24 & 0xFF;
                        int r1 = pixels[index0] >>> 16 & 0xFF;
                        int g1 = pixels[index0] >>> 8 & 0xFF;
                        int b1 = pixels[index0] & 0xFF;
                        // Example: canvas opaque white, frame pixel black with alpha 128: u 32640,
                        // v 32385, sum 65025, r2 = 255 * 32385 / 65025 = 127, a2 = 255. u + v is
                        // positive because a1 is at least 1 here.
                        int u = a1 * 255, v = (255 - a1) * a0;
                        int r2 = (r1 * u + r0 * v) / (u + v);
                        int g2 = (g1 * u + g0 * v) / (u + v);
                        int b2 = (b1 * u + b0 * v) / (u + v);
                        int a2 = (u + v) / 255;
                        composed[index] = (a2 & 0xFF) << 24 | (r2 & 0xFF) << 16 | (g2 & 0xFF) << 8 | b2 & 0xFF;
                    }
                }
            } else {
                // Blend 0 copies the frame's rows over its rectangle, alpha included.
                for (comp = offsetY * width + offsetX, row = 0; row < frameHeight; row++, comp += width) {
                    System.arraycopy(pixels, row * frameWidth, composed, comp, frameWidth);
                }
            }
            pixels = composed;
        }

        if (sink != null) {
            // frameCount counts only frames handed on, so with no sink decode reports failure.
            frameCount++;
            sink.addFrame(pixels, width, height, delayMillis);
        }

        // Recorded for the next frame's dispose step.
        prevWidth = frameWidth;
        prevHeight = frameHeight;
        prevLeft = offsetX;
        prevTop = offsetY;
        prevDisposeOp = disposeOp;
        prevBlendOp = blendOp;
        // With dispose op 2 the canvas stays as before this frame, so the next frame is drawn over
        // that earlier state; otherwise the emitted frame becomes the canvas.
        if (disposeOp != 2) canvas = pixels;
    }
}

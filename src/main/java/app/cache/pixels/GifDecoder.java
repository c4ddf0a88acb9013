/*
 * Decodes a GIF stream into full-screen ARGB frames for the sink. decode() checks the header and
 * screen descriptor, then reads blocks in a loop. A graphic control extension sets disposal,
 * transparency and delay for the next image. An image descriptor picks a colour table, LZW-decodes
 * colour indexes into indexBuffer and draws them onto a copy of the previous canvas. The trailer
 * signals the end. The read helpers set status to 1 instead of throwing, and waitAndCheck between
 * steps both waits while paused and stops work once status is non-zero.
 */
package app.cache.pixels;

import java.io.BufferedInputStream;
import java.io.InputStream;

public final class GifDecoder extends FrameDecoder {

    /**
     * 1024 bytes covers the largest colour table: 256 entries of 3 bytes is 768.
     */
    public final byte[] block;   // 颜色表读取缓冲
    /**
     * A sub-block size fits in one byte, so 255 bytes is the most any sub-block holds.
     */
    public final byte[] chunk;   // 数据子块缓冲
    public int blockSize;  // 当前子块大小
    /**
     * Disposal method from the control block. 2 clears the frame's rectangle to the fill colour
     * and 3 restores the canvas from before the frame; both are applied when the next frame is
     * built.
     */
    public int disposal; // 处置方式
    public int prevDisposal;
    public boolean hasTransparency;
    public int delayMs; // 延迟
    // 帧图像
    public int[] prevFrame;
    public int[] frame;
    /**
     * Canvas from before the last drawn frame, used when that frame's disposal is 3.
     */
    public int[] savedFrame;
    // LZW 解码缓冲
    public byte[] indexBuffer;
    /**
     * LZW dictionary: each code from clearCode up is a prefix code plus one suffix byte. 4096 is
     * the 12-bit code limit.
     */
    public int[] prefix;
    public byte[] suffix;
    /**
     * Holds a code's bytes in reverse while prefix links are followed. The slot beyond 4096 leaves
     * room for the byte pushed for a not-yet-defined code.
     */
    public byte[] pixelStack;
    // 背景色
    public int bgColor;

    // 输入流
    public BufferedInputStream input;
    // 屏幕宽高
    public int screenWidth;
    public int screenHeight;
    // 全局颜色表
    public boolean hasGlobalTable;
    public int globalTableSize;
    public int bgIndex;    // 背景色索引

    // 局部颜色表
    public int localTableSize;

    public int transparentIndex; // 透明区域的颜色索引
    /**
     * Background colour saved when the last frame was drawn, used for disposal 2 when the frame
     * has no transparency.
     */
    public int fillColor;  // 处置时的填充色

    // 上一帧的区域
    public int prevLeft;
    public int prevTop;
    public int prevWidth;
    public int prevHeight;
    // 颜色表
    public int[] globalColorTable;
    public int[] localColorTable;
    /**
     * The local table when the image has one, otherwise the global table; null when neither
     * exists.
     */
    public int[] activeTable; // 活动的颜色表
    public boolean hasLocalTable;
    public boolean interlaced;


    // 帧区域
    public int frameLeft;
    public int frameTop;
    public int frameWidth;
    public int frameHeight;

    // 已解码的帧数
    public int frameCount;

    public GifDecoder(FrameWriter writer) {
        super(writer);
        block = new byte[1024];
        chunk = new byte[256];
        blockSize = 0;
        disposal = 0;
        prevDisposal = 0;
        hasTransparency = false;
        delayMs = 0;
    }

    @Override
    public final int decode(InputStream in) {
        // Wrapping keeps the many single-byte reads from going straight to the file.
        input = in instanceof BufferedInputStream ?
                (BufferedInputStream) in : new BufferedInputStream(in);

        // 校验文件头
        if (readByte() == 'G' &&
                readByte() == 'I' &&
                readByte() == 'F') {
            // 跳过版本号
            readByte();
            readByte();
            readByte();
            // 屏幕上的宽高
            screenWidth = readShort();
            screenHeight = readShort();
            // readShort returns a negative value when the stream ends mid-field, so these checks
            // also catch truncated headers.
            if (screenWidth < 0 || screenHeight < 0
                    || (long) screenWidth * screenHeight > Integer.MAX_VALUE) {
                status = 1; // 屏幕尺寸有误
            }
            int flags = readByte(); // 标志
            hasGlobalTable = (flags & 0x80) != 0;
            // The 3-bit size field n means 2^(n+1) entries: 0 gives 2 and 7 gives 256.
            globalTableSize = 2 << (flags & 0x07);
            bgIndex = readByte();
            readByte();
            if (hasGlobalTable) {
                // Stops here if the screen size was rejected or decoding was cancelled.
                if (waitAndCheck()) {
                    globalColorTable = readColorTable(globalTableSize, globalColorTable);
                    bgColor = globalColorTable[bgIndex];
                }
            }
        } else {
            status = 1; // 文件头有误
        }

        // 内容流处理
        loop:
        while (true) {
            // Any non-zero status ends the loop, whether it comes from a bad read, a bad block or
            // cancel. signalEnd still runs so the player can finish.
            if (!waitAndCheck()) {
                // 出错或中止时同样通知结束
                if (sink != null) {
                    sink.signalEnd();
                }
                break;
            }
            switch (readByte()) {
                case 0:
                    break;
                case 0x21:
                    // 扩展块标志
                    switch (readByte()) {
                        case 0xf9:
                            // 图形控制扩展块
                            readByte();             // 块大小
                            int packed = readByte();
                            // Disposal sits in bits 2–4 and the transparency flag in bit 0. A
                            // stored delay of 5 becomes 50 ms.
                            disposal = (packed & 0x1c) >>> 2;
                            hasTransparency = (packed & 1) != 0;
                            // 延迟（百分之一秒转为毫秒）
                            delayMs = readShort() * 10;
                            transparentIndex = readByte();
                            // 块结束符
                            readByte();
                            break;
                        // Application, comment and plain-text extensions are skipped as
                        // size-prefixed sub-blocks.
                        default:
                            // 未处理的扩展块数据
                            skipSubBlocks();
                            break;
                    }
                    break;
                case 0x2c:
                    // 图像描述符
                    frameLeft = readShort();
                    frameTop = readShort();
                    frameWidth = readShort();
                    frameHeight = readShort();
                    // Same checks as for the header. The product check keeps frameWidth *
                    // frameHeight within int.
                    if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
                            || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
                        status = 1; // 帧区域有误
                    }
                    int packed = readByte();
                    hasLocalTable = (packed & 0x80) != 0;

                    interlaced = (packed & 0x40) != 0;
                    localTableSize = 2 << (packed & 7);


                    if (hasLocalTable) {
                        // 局部颜色表
                        activeTable = localColorTable = readColorTable(localTableSize, localColorTable);
                    } else {
                        // 全局颜色表
                        activeTable = globalColorTable;

                        // With a transparent background index the background fill becomes 0, which
                        // compositing treats as transparent.
                        if (bgIndex == transparentIndex) {
                            bgColor = 0;
                        }
                    }

                    if (activeTable == null) {
                        status = 1;
                    } else if (waitAndCheck()) {
                        int save = 0;
                        // 透明色暂时置为 0
                        if (hasTransparency) {
                            // Entries read from the file carry alpha 0xFF, so zeroing this one
                            // marks it transparent. Drawing below skips colour 0, letting the
                            // canvas beneath show through, and the entry is restored afterwards.
                            save = activeTable[transparentIndex];
                            activeTable[transparentIndex] = 0;
                        }
                        /* LZW 解码 */
                        int npix = frameWidth * frameHeight;

                        // Grows only when an image needs more pixels than any earlier image in
                        // this decode.
                        if (indexBuffer == null || indexBuffer.length < npix) {
                            indexBuffer = new byte[npix];
                        }
                        if (prefix == null) {
                            prefix = new int[4096];
                        }
                        if (suffix == null) {
                            suffix = new byte[4096];
                        }
                        if (pixelStack == null) {
                            pixelStack = new byte[4097];
                        }

                        // Code size byte from the image data. For example, 8 gives clear code 256,
                        // end code 257, first new code 258, and 9-bit codes with mask 511.
                        int lzwMinimumCodeSize = readByte();
                        int clearCode = 1 << lzwMinimumCodeSize;
                        int endOfInformation = clearCode + 1;
                        int firstAvailable = clearCode + 2;
                        int initCodeSize = lzwMinimumCodeSize + 1;
                        int initCodeMask = (1 << initCodeSize) - 1;
                        // Root codes stand for themselves: code i decodes to byte i.
                        for (int i = 0; i < clearCode; i++) {
                            prefix[i] = 0;
                            suffix[i] = (byte) i;
                        }
                        int codeSize = initCodeSize;
                        int available = firstAvailable;
                        int codeMask = initCodeMask;
                        int oldCode = -1;
                        int id = 0;
                        int bits = 0;
                        int pi = 0;
                        int count = 0;
                        int datum = 0;
                        int top = 0;
                        int first = 0;

                        while (id < npix) {
                            // Bytes are added above the bits already held, least significant
                            // first, until a whole code is available.
                            if (bits < codeSize) {
                                if (pi < count) {
                                    datum += (chunk[pi] & 0xff) << bits;
                                    bits += 8;
                                    pi++;
                                    continue;
                                }
                                // 读取下一个数据子块
                                try {
                                    // The current sub-block is used up, so the next size byte and
                                    // its data are read into chunk.
                                    int read = input.read();
                                    blockSize = read;
                                    if (read >= 1) {
                                        count = readFully(input, chunk, read);
                                        // A sub-block cut short by the end of the stream marks the
                                        // data as broken.
                                        if (count < blockSize) {
                                            status = 1;
                                        }
                                    } else {
                                        count = 0;
                                    }
                                } catch (Throwable ignored) {
                                    blockSize = 0;
                                    status = 1;
                                    count = 0;
                                }
                                if (count > 0) {
                                    pi = 0;
                                    datum += (chunk[pi] & 0xff) << bits;
                                    bits += 8;
                                    pi++;
                                    continue;
                                }
                            }
                            int code = datum & codeMask;
                            datum >>= codeSize;
                            bits -= codeSize;

                            // A clear code restarts the dictionary and code width without touching
                            // pixels already written.
                            if (code == clearCode) {
                                /* 重置解码变量 */
                                codeMask = initCodeMask;
                                codeSize = initCodeSize;
                                oldCode = -1;
                                available = firstAvailable;
                            } else {
                                if (code == endOfInformation) {
                                    break;
                                }
                                // The first code after a clear has no previous string, so only its
                                // own byte is output.
                                if (oldCode == -1) {
                                    indexBuffer[id] = suffix[code];
                                    first = code;
                                    id++;
                                    oldCode = first;
                                } else {
                                    int inCode = code;
                                    // A code not yet in the table decodes as the previous string
                                    // followed by that string's first byte. That byte is pushed
                                    // first, and oldCode is expanded instead.
                                    if (code >= available) {
                                        pixelStack[top] = (byte) first;
                                        code = oldCode;
                                        top++;
                                    }
                                    // Follows prefix links down to a root, pushing suffix bytes in
                                    // reverse order.
                                    while (code >= clearCode) {
                                        pixelStack[top] = suffix[code];
                                        code = prefix[code];
                                        top++;
                                    }
                                    first = suffix[code] & 0xff;
                                    byte value = indexBuffer[id] = (byte) first;
                                    id++;
                                    // Pops the pushed bytes in reading order, stopping at npix so
                                    // a long string cannot overrun the buffer.
                                    while (top > 0 && id < npix) {
                                        top--;
                                        indexBuffer[id] = pixelStack[top];
                                        id++;
                                    }
                                    if (available < 4096) {
                                        // The new entry is the previous string plus the first byte
                                        // of this one.
                                        prefix[available] = oldCode;
                                        suffix[available] = value;
                                        available++;
                                        // Codes widen by one bit when available reaches the next
                                        // power of two. At 512 with mask 511 the width becomes 10
                                        // bits and the mask 1023; at 4096 the width stays at 12.
                                        if ((available & codeMask) == 0 && available < 4096) {
                                            codeSize++;
                                            codeMask += available;
                                        }
                                    }
                                    oldCode = inCode;
                                }
                            }
                        }
                        // Pixels the data never reached use colour index 0.
                        for (int i = id; i < npix; i++) {
                            indexBuffer[i] = 0; // 残余值清除
                        }

                        if (waitAndCheck()) {

                            int size = screenWidth * screenHeight;
                            // A new array is needed per frame because addFrame stores this array
                            // in the queued FrameChunk. Reusing one would change frames still
                            // waiting to play.
                            frame = new int[size];
                            frameCount++;
                            if (prevDisposal > -1) {
                                // 恢复到更早的一帧
                                if (prevDisposal == 3) {
                                    prevFrame = savedFrame;
                                }
                                // With no earlier canvas, as for the first frame, the canvas
                                // starts all zero, which is fully transparent.
                                if (prevFrame != null) {
                                    System.arraycopy(prevFrame, 0, frame, 0, size);
                                    // 上一帧区域填充背景
                                    if (prevDisposal == 2) {
                                        int fill = hasTransparency ? 0x00000000 : fillColor;
                                        // The fill is clipped to the screen: with screenWidth 100,
                                        // prevLeft 90 and prevWidth 20, each row fills 10 pixels.
                                        for (int i = 0; i < prevHeight && prevTop + i < screenHeight; i++) {
                                            if (prevLeft >= screenWidth) break;
                                            int bi = (prevTop + i) * screenWidth + prevLeft;
                                            int end = bi + Math.min(prevWidth, screenWidth - prevLeft);
                                            while (bi < end) {
                                                frame[bi++] = fill; // 填色
                                            }
                                        }
                                    }
                                }
                            }

                            // 按行写入像素（支持交错）
                            int i = 0;
                            // i counts source rows in data order, and line is the canvas row each
                            // one goes to.
                            int frameStride = 8;
                            int line = 0;
                            int inPass = 1;
                            // Interlaced rows are stored in four passes starting at rows 0, 4, 2
                            // and 1, with steps 8, 8, 4 and 2. For a height of 10 the data order
                            // is rows 0, 8, 4, 2, 6, 1, 3, 5, 7, 9. Without interlacing, line is
                            // just i.
                            while (i < frameHeight) {
                                int next;
                                if (interlaced) {
                                    if (line >= frameHeight) {
                                        inPass++;
                                        switch (inPass) {
                                            case 2:
                                                frameStride = 8;
                                                line = 4;
                                                break;
                                            case 3:
                                                frameStride = 4;
                                                line = 2;
                                                break;
                                            case 4:
                                                frameStride = 2;
                                                line = 1;
                                                break;
                                        }
                                    }
                                    next = line + frameStride;
                                } else {
                                    next = line;
                                    line = i;
                                }
                                int row = line + frameTop;
                                // Rows below the screen are skipped. src is rebuilt from i each
                                // row, so the source data stays aligned.
                                if (row < screenHeight) {
                                    int src = i * frameWidth;
                                    int dx = row * screenWidth + frameLeft;
                                    int dlim = dx + frameWidth;
                                    int rowEnd = (row + 1) * screenWidth;
                                    // Clips at the right edge so a wide frame does not spill into
                                    // the next canvas row.
                                    if (dlim > rowEnd) {
                                        dlim = rowEnd;
                                    }
                                    while (dx < dlim) {
                                        // 映射颜色表
                                        int color = activeTable[indexBuffer[src] & 0xff];
                                        src++;
                                        if (color != 0) {
                                            frame[dx] = color; // 透明色不设置
                                        }
                                        dx++;
                                    }
                                }
                                i++;
                                line = next;
                            }

                            if (hasTransparency) { // 透明色归还
                                activeTable[transparentIndex] = save;
                            }
                            // Remembers this frame's disposal, fill colour and rectangle for the
                            // next frame. savedFrame takes the canvas from before this frame, and
                            // prevFrame the one just drawn.
                            prevDisposal = disposal;
                            fillColor = bgColor;
                            prevLeft = frameLeft;
                            prevTop = frameTop;
                            prevWidth = frameWidth;
                            prevHeight = frameHeight;
                            savedFrame = prevFrame;
                            prevFrame = frame;
                        }
                    }

                    if (sink != null) {
                        int delay = delayMs;
                        // A delay of 0 becomes 100 ms and is kept in delayMs for later images
                        // without their own control block. Delays of 1–19 ms are raised to 20 ms,
                        // so a stored 1 (10 ms) plays at 20 ms.
                        if (delay == 0) {
                            delay = 100;
                            delayMs = 100;
                        } else if (delay < 20) {
                            delay = 20;
                        }
                        sink.addFrame(frame, screenWidth, screenHeight, delay);
                    }
                    // LZW stops at the end code or once npix pixels are filled, often before the
                    // last sub-block. This consumes the rest, so the next read lands on a block
                    // introducer.
                    skipSubBlocks();
                    // 图形控制扩展只作用于其后的一帧
                    disposal = 0;
                    hasTransparency = false;
                    break;
                case 0x3b:
                    // Terminator
                    if (sink != null) {
                        sink.signalEnd();
                    }
                    break loop;
                // An unknown introducer sets the error status, which ends the loop on the next
                // pass. This includes the -1 read at the end of a stream that has no trailer.
                default:
                    status = 1; // 格式有误
                    break;
            }

        }
        // 清理
        savedFrame = null;
        // Large buffers are dropped so the decoder keeps no image data after decode returns; the
        // next decode allocates them again.
        prevFrame = null;
        frame = null;
        indexBuffer = null;
        prefix = null;
        suffix = null;
        pixelStack = null;
        globalColorTable = null;
        localColorTable = null;
        activeTable = null;
        // 返回状态
        if (frameCount < 1) {
            // A stream with no images fails even when every block was read correctly.
            status = 1; // 没有帧
        }
        return status;
    }

    // 读取小端序的 16 位整数
    public final int readShort() {
        int low;
        int high;
        try {
            low = input.read();
            high = input.read();
        } catch (Throwable ignored) {
            status = 1;
            return 0;
        }
        // Low byte first: 0x40 then 0x01 gives 320. A -1 from an ended stream makes the result
        // negative.
        return low | (high << 8);
    }

    /**
     * @param size 颜色表大小
     */
    public final int[] readColorTable(int size, int[] table) {
        // size is 2 to 256, so length is at most 768 and fits in block.
        int length = size * 3;
        if (table == null) {
            // Tables always hold 256 entries, so any byte-sized index is in range even when the
            // file's table is smaller.
            table = new int[256];
        }
        int i;
        try {
            // On a short read the table is returned unchanged and status flags the error.
            if (readFully(input, block, length) < length) {
                status = 1;
                return table;
            }
        } catch (Throwable ignored) {
            status = 1;
            return table;
        }
        int p = 0;
        for (i = 0; i < size; i++) {
            int r = block[p++] & 0xFF;
            int g = block[p++] & 0xFF;
            int b = block[p++] & 0xFF;
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;

    }

    // 负责跳过数据子块
    public final void skipSubBlocks() {
        try {
            // waitAndCheck between sub-blocks lets pause and cancel stop a long skip.
            do {
                int i = input.read();
                blockSize = i;
                // Each sub-block is a size byte followed by that many bytes. A size of 0, or -1 at
                // the end of the stream, ends the run.
                if (i < 1) {
                    // 结束标识
                    return;
                }
                if (readFully(input, chunk, blockSize) < blockSize) {
                    blockSize = 0;
                    status = 1;
                    return;
                }
            } while (waitAndCheck());
        } catch (Throwable ignored) {
            blockSize = 0;
            status = 1;
        }

    }

    // 读取一个字节
    public final int readByte() {
        try {
            // Returns -1 at the end of the stream. Only a thrown error becomes 0 with status 1.
            return input.read();
        } catch (Throwable ignored) {
            status = 1;
            return 0;
        }
    }
}

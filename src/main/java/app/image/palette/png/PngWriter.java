/*
 * Encodes frames as an animated PNG in 8-bit RGB. start writes the signature, IHDR and acTL; each
 * writeFrame adds an fcTL plus Paeth-filtered, deflated pixels, as IDAT for the first frame and
 * fdAT later; finish appends IEND and may patch acTL in the file. One CRC32 and one sequence
 * counter are shared across chunks, so calls must run start, then writeFrame, then finish.
 */
package app.image.palette.png;

import app.image.palette.Color;
import app.image.palette.PaletteWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class PngWriter implements PaletteWriter
{
	public static final byte[] PNG_SIGNATURE =
	{
		((byte)  -119), ((byte)  80), ((byte)  78), ((byte)  71),
		((byte)    13), ((byte)  10), ((byte)  26), ((byte)  10)
	};
	public static final byte[] IEND_CHUNK =
	{
		((byte)   0), ((byte)   0), ((byte)   0), ((byte)   0),
		((byte)  73), ((byte)  69), ((byte)  78), ((byte)  68),
		((byte) -82), ((byte)  66), ((byte)  96), ((byte) -126)
	};

	/**
	 * Reset per chunk; writeInt, writeShort and writeByte feed it while writeRawInt does not,
	 * keeping lengths and checksums out of the sum.
	 */
	public CRC32 crc;
	public Deflater deflater;
	public final int width;
	public final int height;
	public final int frameCount;
	public final int iterations;
	public final boolean oneShot;
	/**
	 * Next sequence number, shared by fcTL and fdAT chunks; the first fcTL takes 0.
	 */
	public int sequence;
	public int framesWritten;
	public OutputStream out;

	public PngWriter(int width, int height, int frames, int iterations, int colorType, boolean oneShot)
	{
		this.width     = width;
		this.height    = height;
		this.frameCount   = frames;
		this.iterations = iterations;
		this.oneShot = oneShot;
		this.crc       = new CRC32();
		this.deflater  = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
		this.sequence  = 0;
		this.framesWritten = 0;
	}

	public final void start(OutputStream out) throws IOException
	{
		int pixelType;

		this.out = out;
		out.write(PngWriter.PNG_SIGNATURE, 0, PngWriter.PNG_SIGNATURE.length);

		/* IHDR chunk */
		this.crc.reset();
		// Counts data only: two 4-byte sizes plus five 1-byte fields is 13.
		this.writeRawInt(13); /* chunk length */
		this.writeInt(0x49484452); /* 'IHDR' */
		this.writeInt(this.width);
		this.writeInt(this.height);
		this.writeByte(8); /* bit depth */

		//Ci = 0 for greyscale
		//Ci = 2 for RGB
		//Ci = 3 for indexed colour
		//Ci = 4 for greyscale with alpha
		//Ci = 6 for RGBA
		pixelType = 2;
		// Type 2 means 3 bytes per pixel, matching the samples writeFrame filters.
		this.writeByte(pixelType); /* colour type */
		/* Cm = 0: deflate */
		this.writeByte(0);   /* compression method byte */
		this.writeByte(0);   /* filter method byte */
		this.writeByte(0);  /* interlace method byte */
		this.writeRawInt((int)this.crc.getValue()); /* checksum */

		/* acTL chunk */
		this.crc.reset();
		this.writeRawInt(8);
		this.writeInt(0x6163544C); /* 'acTL' */
		this.writeInt(this.frameCount);
		this.writeInt(this.iterations); /* num_plays, 0 = forever */
		this.writeRawInt((int)this.crc.getValue()); /* checksum */
	}

	public final void finish(File outputFile) throws IOException
	{
		byte[] actl;
		RandomAccessFile out;
		int origFrames;

		/* IEND chunk */
		this.out.write(PngWriter.IEND_CHUNK, 0, PngWriter.IEND_CHUNK.length);

		this.deflater.end();
		this.deflater = null;

		// If every planned frame arrived, the acTL from start is already correct and the file is
		// left alone.
		if(this.framesWritten == this.frameCount)
		{
			return;
		}

		/* Update acTL frame count, in the file once what is buffered has reached it */
		this.out.flush();
		origFrames = this.framesWritten;
		actl = new byte[12];
		actl[0]  = ((byte)'a');
		actl[1]  = ((byte)'c');
		actl[2]  = ((byte)'T');
		actl[3]  = ((byte)'L');
		actl[4]  = ((byte)(origFrames >>> 24 & 0xFF));
		actl[5]  = ((byte)(origFrames >>> 16 & 0xFF));
		actl[6]  = ((byte)(origFrames >>>  8 & 0xFF));
		actl[7]  = ((byte)(origFrames & 0xFF));
		actl[8]  = ((byte)(this.iterations >>> 24 & 0xFF));
		actl[9]  = ((byte)(this.iterations >>> 16 & 0xFF));
		actl[10] = ((byte)(this.iterations >>>  8 & 0xFF));
		actl[11] = ((byte)(this.iterations & 0xFF));

		this.crc.reset();
		this.crc.update(actl, 0, actl.length);

		// Opened apart from out, so it must name the file out wrote, and those bytes must already
		// have reached it.
		out = new java.io.RandomAccessFile(outputFile, "rw");
		/* acTL type field: 8-byte signature + 25-byte IHDR chunk + 4-byte length */
		out.seek(37L);
		// Overwrites acTL's type and data, then its CRC, leaving the length field as is.
		out.write(actl, 0, actl.length);
		out.writeInt((int)this.crc.getValue());
		out.close();
	}

	public final void writeFrame(Color[] texPixels, HashMap<Color, Integer> colorMap, int x, int y, int width, int height, int frameDelay, int colorLimit) throws IOException
	{
		int delay;
		int delayDen;
		int delayNum;
		Color left;
		byte[] filtered;
		byte[] compressed;
		Color upLeft;
		Color above;
		Color current;
		Color[] prevRow;
		int k, l;
		int size;
		int scale;
		int deflateMode;
		int fourCC;
		int csr;
		int i;
		int frameX;
		int frameY;
		int frameW;
		int frameH;
		int compressedSize;
		int imageW;

		frameX = x;
		frameY = y;
		frameW = width;
		frameH = height;
		size = frameW * frameH;

		// Too few pixels: nothing is written, not even fcTL, and framesWritten is unchanged.
		if(texPixels.length < size)
		{
			return;
		}

		scale = 10000;
		delay   = frameDelay;
		delayDen  = 0;
		delayNum  = 0;
		// Approximates frameDelay/1000 seconds as delayNum/delayDen, raising scale tenfold until
		// delayDen is nonzero; e.g. 100 gives 10/100, and 50000 needs two passes, giving 100/2. A
		// frameDelay of 0 or less leaves both 0.
		while(delay > 0 && delayDen < 1)
		{
			delayNum = (scale / 1000);
			delayDen = (scale / delay);
			scale *= 10;
		}

		k = 0;
		/* start at the row end so the first pixel begins a new row */
		l = frameW;

		/* fcTL chunk */
		this.crc.reset();
		// Sequence, width, height and x, y offsets at 4 bytes each, two 2-byte delays and two
		// 1-byte ops add up to 26.
		this.writeRawInt(26); /* chunk length */
		this.writeInt(0x6663544C); /* 'fcTL' */
		this.writeInt(this.sequence++); /* sequence number */
		this.writeInt(frameW);
		this.writeInt(frameH);
		this.writeInt(frameX);
		this.writeInt(frameY);

		this.writeShort(delayNum); /* delay_num */
		this.writeShort(delayDen); /* delay_den */
		this.writeByte(0); /* dispose_op: none */
		this.writeByte(0); /* blend_op: source */
		this.writeRawInt((int)this.crc.getValue()); /* checksum */


		// One filter byte plus 3 bytes per pixel per row; a 2x2 frame needs (2*3+1)*2 = 14.
		csr = (frameW * 3 + 1) * frameH;
		filtered = new byte[csr]; // buffer
		imageW = frameW;
		upLeft = null;
		above  = null;
		left   = null;
		current = null;
		// Per column, the last non-null pixel seen there, used as the above neighbour.
		prevRow = new Color[frameW];
		for(i = 0; i < size; i++)
		{
			// Row start: the filter byte is written and left and upLeft are cleared, since Paeth
			// treats them as 0.
			if(l == imageW)
			{
				/* filter type 4: Paeth */
				filtered[k] = ((byte)4);
				k++;
				l = 0;
				upLeft = null;
				left   = null;
			}

			current = texPixels[i];

			/* Line filtering */
			if(current == null)
			{
				// A null pixel keeps its three bytes at 0 and updates no neighbour state.
				k += 3;
			}
			else
			{
				above = prevRow[l];
				if(above == null)
				{
					if(left == null)
					{
						// The byte cast keeps the difference modulo 256, as PNG filtering stores
						// it; red 5 with predictor 250 becomes 11.
						filtered[k++] = ((byte)(current.red - paeth(0, 0, 0)));
						filtered[k++] = ((byte)(current.green - paeth(0, 0, 0)));
						filtered[k++] = ((byte)(current.blue - paeth(0, 0, 0)));
					}
					else
					{
						filtered[k++] = ((byte)(current.red - paeth(left.red, 0, 0)));
						filtered[k++] = ((byte)(current.green - paeth(left.green, 0, 0)));
						filtered[k++] = ((byte)(current.blue - paeth(left.blue, 0, 0)));
					}
				}
				else
				{
					if(left == null)
					{
						filtered[k++] = ((byte)(current.red - paeth(0, above.red, 0)));
						filtered[k++] = ((byte)(current.green - paeth(0, above.green, 0)));
						filtered[k++] = ((byte)(current.blue - paeth(0, above.blue, 0)));
					}
					else if(upLeft == null)
					{
						filtered[k++] = ((byte)(current.red - paeth(left.red, above.red, 0)));
						filtered[k++] = ((byte)(current.green - paeth(left.green, above.green, 0)));
						filtered[k++] = ((byte)(current.blue - paeth(left.blue, above.blue, 0)));
					}
					else
					{
						filtered[k++] = ((byte)(current.red - paeth(left.red, above.red, upLeft.red)));
						filtered[k++] = ((byte)(current.green - paeth(left.green, above.green, upLeft.green)));
						filtered[k++] = ((byte)(current.blue - paeth(left.blue, above.blue, upLeft.blue)));
					}
				}
				prevRow[l] = current;
				// This pixel's above becomes the next one's up-left, and this pixel becomes its
				// left.
				upLeft = above;
				left = current;
			}
			l++;
		}

		// reset lets one Deflater serve every frame; finish marks this frame's input as complete.
		this.deflater.reset();
		this.deflater.setInput(filtered, 0, filtered.length);
		this.deflater.finish();

		deflateMode = Deflater.NO_FLUSH;

		/* at least zlib's bound for one call: the input, a few bytes per 4 KB, and 13 bytes of header, block and checksum */
		size = filtered.length * 3 / 2 + 13;
		compressed = new byte[size];
		compressedSize = 0;
		if(this.oneShot)
		{
			csr = deflater.deflate(
				/* output   */ compressed,
				/* offset   */ 0,
				/* len      */ size,
				deflateMode
			);

			compressedSize = csr;
		}
		else
		{
			/* compress each next part (block) */
			if(deflater == null)
			{
				/* not open */
				compressedSize = -1;
			}
			else
			{
				/* deflate until the stream is finished */
				while(!deflater.finished())
				{
					/* append the produced bytes, never into filtered, which is still the input */
					csr = deflater.deflate(
						/* output */ compressed,
						/* offset */ compressedSize,
						/* len */ compressed.length - compressedSize
					);
					compressedSize += csr;
				}
			}
		}

		this.crc.reset();

		// Only the first frame reaches here with sequence 1, its fcTL having taken 0, so its data
		// goes out as IDAT; later frames use fdAT.
		if(this.sequence < 2)
		{
			fourCC = 0x49444154; /* 'IDAT' */
			this.writeRawInt(compressedSize);
		}
		else
		{
			fourCC = 0x66644154; /* 'fdAT' */
			this.writeRawInt(compressedSize + 4);
			// After the fdAT type, fourCC carries the sequence number for writeInt below; the
			// second frame's fcTL takes 1 and its fdAT 2.
			this.writeInt(fourCC);
			fourCC = this.sequence++;
		}

		this.writeInt(fourCC);
		this.out.write(compressed, 0, compressedSize);
		// The CRC covers the type, any sequence number and the data, not the length.
		this.crc.update(compressed, 0, compressedSize);
		this.writeRawInt((int)this.crc.getValue());

		this.framesWritten++;
	}

	/**
	 * PNG Paeth predictor: returns whichever of a, b or c is closest to a + b - c, preferring a,
	 * then b, on ties; paeth(10, 20, 5) has p 25 and distances 15, 5, 20, so it returns 20.
	 */
	public final int paeth(int a, int b, int c)
	{
		int pc;
		int p;
		int pb;
		int pa;

		p  = a + b - c;
		pa = (p > a) ? (p - a) : (a - p);
		pb = (p > b) ? (p - b) : (b - p);
		pc = (p > c) ? (p - c) : (c - p);
		return((pc < pb && pc < pa) ? (c) : (pb < pa ? b : a));
	}

	public final void writeByte(int b) throws IOException
	{
		this.out.write(b);
		this.crc.update(b);
	}

	/**
	 * Big-endian, with each byte added to the CRC; CRC32.update(int) reads only the low 8 bits, so
	 * the unmasked shifts match the written bytes.
	 */
	public final void writeInt(int i) throws IOException
	{
		this.out.write((i >>> 24) & 0xFF);
		this.crc.update(i >>> 24);
		this.out.write((i >>> 16) & 0xFF);
		this.crc.update(i >>> 16);
		this.out.write((i >>> 8) & 0xFF);
		this.crc.update(i >>> 8);
		this.out.write((i) & 0xFF);
		this.crc.update(i);
	}

	public final void writeRawInt(int i) throws IOException
	{
		this.out.write((i >>> 24) & 0xFF);
		this.out.write((i >>> 16) & 0xFF);
		this.out.write((i >>> 8) & 0xFF);
		this.out.write((i) & 0xFF);
	}

	/**
	 * Writes the low 16 bits big-endian and adds both bytes to the CRC.
	 */
	public final void writeShort(int s) throws IOException
	{
		this.out.write((s >>> 8) & 0xFF);
		this.crc.update((s >>> 8));
		this.out.write((s) & 0xFF);
		this.crc.update((s));
	}
}

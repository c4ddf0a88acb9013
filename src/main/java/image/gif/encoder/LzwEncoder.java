/*
 * Holds the LZW state for one GIF image: a code table keyed by pixel-index strings, the current
 * code width, and a bit packer that emits codes low bit first into 255-byte data sub-blocks.
 * GifEncoder calls writeCode for each code, resetTable after a clear code, and writes out the
 * partial block and bits left at the end.
 */
package image.gif.encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class LzwEncoder {

	/**
	 * A GIF data sub-block holds at most 255 bytes.
	 */
	public final byte[] block;
	public final int minCodeSize;
	public int blockLength;
	public byte bitBuffer;
	public int bitCount;

	public HashMap<CodePrefix, Integer> codeTable;
	public int codeSize;

	public int clearCode;
	public int endCode;
	/**
	 * Codes -1 and -2 are never pixel indices, so these keys cannot match a pixel string.
	 */
	public final CodePrefix m_resetCode = new CodePrefix(null, -1);
	public final CodePrefix m_EOFcode = new CodePrefix(null, -2);

	public LzwEncoder(int minCodeSize) {
		this.block = new byte[255];
		this.minCodeSize = minCodeSize;
		this.resetTable();
	}

	/**
	 * With minCodeSize 2: roots 0–3, clear 4, end 5, and codes start 3 bits wide.
	 */
	public final void resetTable() {
		final int size = 1 << this.minCodeSize;
		this.codeTable = new HashMap<CodePrefix, Integer>(1 << 12, 0.75f);
		for (int i = 0; i < size; i++) {
			this.codeTable.put(new CodePrefix(null, i), i);
		}
		this.clearCode = this.codeTable.size();
		this.codeTable.put(this.m_resetCode, this.clearCode);
		this.endCode = this.codeTable.size();
		this.codeTable.put(this.m_EOFcode, this.endCode);
		this.codeSize = this.minCodeSize + 1;
	}

	/**
	 * Code 5 at width 3 into an empty buffer leaves bitBuffer 0b101 and bitCount 3. Each eighth
	 * bit completes a byte; the 255th byte sends the block behind its length and empties it.
	 */
	public final void writeCode(int code, OutputStream stream)
	        throws IOException {
		for (int i = 0; i < this.codeSize; i++) {
			if (this.bitCount < 7) {
				this.bitBuffer |= (code >>> i & 1) << this.bitCount;
				this.bitCount++;
			} else {
				this.bitBuffer |= (code >>> i & 1) << this.bitCount;
				this.bitCount = 0;
				if (this.blockLength < 0xfe) {
					this.block[this.blockLength++] = this.bitBuffer;
					this.bitBuffer = 0;
				} else {
					this.block[this.blockLength++] = this.bitBuffer;
					this.bitBuffer = 0;
					stream.write(this.blockLength);
					stream.write(this.block, 0, this.blockLength);
					this.blockLength = 0;
				}
			}
		}
	}

	public final class CodePrefix {
		public int[] codes;
		public int hash;
		public int length;

		/**
		 * Copies the prefix's codes and appends code; hash is built as hash * 31 + c from 0, so
		 * equal sequences hash equally. Fields must stay unchanged once the object is a table key.
		 */
		public CodePrefix(CodePrefix prefix, int code) {
			this.codes = prefix != null
			        ? new int[prefix.codes.length + 1]
			        : new int[1];
			int i = 0;
			this.hash = 0;
			if (prefix != null) {
				int size = prefix.length;
				while (i < size) {
					this.codes[i] = prefix.codes[i];
					this.hash = this.codes[i] + (this.hash << 5) - this.hash;
					i++;
				}
			}
			this.codes[i++] = code;
			this.hash = code + (this.hash << 5) - this.hash;
			this.length = i;
		}

		@Override
		public boolean equals(Object other) {
			if (other == this) {
				return true;
			}
			if (!(other instanceof CodePrefix)) {
				return false;
			}
			final CodePrefix codePrefix = (CodePrefix)other;
			if (this.length != codePrefix.length) {
				return false;
			}
			int i = this.length;
			while (--i > -1) {
				if (this.codes[i] != codePrefix.codes[i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public final int hashCode() {
			return this.hash;
		}
	}
}

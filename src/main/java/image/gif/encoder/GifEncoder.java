/*
 * Writes an animated GIF to an OutputStream. start emits the header, a logical screen with no
 * global colour table and a looping application extension; each writeFrame emits one image with
 * its own local colour table; finish emits the trailer. Calls must come in that order, since start
 * sets the out stream the others write to. A frame with more colours than allowed is reduced by
 * median cut over ColorCube boxes and remapped with Floyd–Steinberg error diffusion, then its
 * palette indices are LZW-compressed through LzwEncoder.
 */
package image.gif.encoder;

import app.camera.ArrayMergeSorter;
import app.image.palette.Color;
import app.image.palette.ColorNode;
import app.image.palette.PaletteWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class GifEncoder
        implements PaletteWriter {

	public static final byte[] HEADER_SIGNATURE = new byte[]{
			'G', 'I', 'F', '8', '9', 'a'
	};

	public static final byte[] NETSCAPE_EXTENSION = new byte[]{
			'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0'
	};

	public final int height;

	public final Placeholder placeholder;

	public OutputStream out;

	public final int width;

	public GifEncoder(int width, int height, int splits, Placeholder placeholder) {
		this.width = width;
		this.height = height;
		this.placeholder = placeholder;
	}

	@Override
	public final void finish(File file)
	        throws IOException {
		// Writes only the trailer byte; the stream is neither flushed nor closed here.
		this.out.write(0x3b);
	}

	@Override
	public final void start(OutputStream out)
	        throws IOException {
		this.out = out;
		this.out.write(HEADER_SIGNATURE, 0, HEADER_SIGNATURE.length);
		// OutputStream.write(int) keeps the low eight bits, so each pair writes a 16-bit value low
		// byte first; width 300 writes 44 then 1.
		this.out.write(this.width);
		this.out.write(this.width >>> 8);
		this.out.write(this.height);
		this.out.write(this.height >>> 8);
		// Packed field 0 means no global colour table, followed by background index 0 and aspect
		// 0, so every frame needs a local table.
		this.out.write(0x00);
		this.out.write(0x00);
		this.out.write(0x00);

		// Application extension: block size 11, the identifier, then a 3-byte sub-block with id 1
		// and loop count 0, which viewers read as loop forever, then the terminator.
		this.out.write(0x21);
		this.out.write(0xff);
		this.out.write(NETSCAPE_EXTENSION.length);
		this.out.write(NETSCAPE_EXTENSION, 0, NETSCAPE_EXTENSION.length);
		this.out.write(0x03);
		this.out.write(0x01);
		this.out.write(0x00);
		this.out.write(0x00);
		this.out.write(0x00);
	}

	@Override
	public final void writeFrame(Color[] colors, HashMap<Color, Integer> palette, int left, int top, int width, int height, int delay, int colorNumber)
	        throws IOException {

		// Frames without a placeholder or reaching past the logical screen are dropped silently;
		// left 10 with width 300 on a 300-wide screen is skipped.
		if (this.placeholder == null || left + width > this.width || top + height > this.height) {
			return;
		}

		if (palette.size() > colorNumber) {
			// median cut: keep splitting the box with the widest channel range
			final int length = colors.length;
			// Boxes sort this copy so colors stays in pixel order for dithering; only references
			// are copied, the Color objects are shared.
			final Color[] pixels = new Color[length];
			System.arraycopy(colors, 0, pixels, 0, colors.length);
			final TreeMap<ColorCube.ColorBox, String> boxes = new TreeMap<>();
			boxes.put(new ColorCube.ColorBox(pixels, 0, length, null), "CLUSTER");
			// Each pass removes one box and adds two.
			while (boxes.size() < colorNumber) {
				final Map.Entry<ColorCube.ColorBox, String> entry = boxes.pollFirstEntry();
				if (entry == null) {
					continue;
				}
				final ColorCube.ColorBox colorBox = entry.getKey();
				if (colorBox == null) {
					continue;
				}
				final Comparator<Color> sortType = colorBox.axisComparator;
				// a box is already ordered along the axis its parent was sorted by
				if (sortType != colorBox.sorter) {
					int low = colorBox.start;
					final int high = colorBox.end;
					final Color[] scratch = ColorCube.SCRATCH;
					int remaining = high - low;
					// Spans of 32 or more are sorted run by run in TimSort style; shorter spans
					// need one insertion sort.
					if (remaining >= 32) {
						final ArrayMergeSorter sorter = new ArrayMergeSorter(pixels, sortType, scratch, 0, scratch.length);
						// minRun halves the span until it falls under 32, adding 1 if any
						// halved-off bit was set: 100 gives 25, 37 gives 19.
						int size = remaining;
						int odd = 0;
						for (; size >= 32; size >>= 1) {
							odd |= size & 1;
						}
						final int minRun = size + odd;
						do {
							int runLength = ArrayMergeSorter.countRunLength(pixels, low, high, sortType);
							// A run shorter than minRun is extended by insertion sort to minRun
							// entries, or to all that remain.
							if (runLength < minRun) {
								final int forced = remaining <= minRun ? remaining : minRun;
								ArrayMergeSorter.binaryInsertionSort(pixels, low, low + forced, low + runLength, sortType);
								runLength = forced;
							}
							sorter.runBases[sorter.stackSize] = low;
							sorter.runLengths[sorter.stackSize] = runLength;
							sorter.stackSize++;
							// merge neighbouring runs while their lengths are out of balance
							while (sorter.stackSize > 1) {
								int run = sorter.stackSize - 2;
								final int[] lengths = sorter.runLengths;
								// If the third run from the top is no longer than the two above
								// combined, merging happens at the middle run, or one level lower
								// when the deeper run is shorter than the top; if only the top run
								// reaches the length below it, those two merge; otherwise the
								// stack is balanced.
								if (run > 0 && lengths[run - 1] <= lengths[run] + lengths[run + 1]) {
									if (lengths[run - 1] < lengths[run + 1]) {
										run--;
									}
								} else if (lengths[run] > lengths[run + 1]) {
									break;
								}
								sorter.mergeAt(run);
							}
							low += runLength;
							remaining -= runLength;
						} while (remaining != 0);
						// merge all remaining runs
						while (sorter.stackSize > 1) {
							int run = sorter.stackSize - 2;
							if (run > 0 && sorter.runLengths[run - 1] < sorter.runLengths[run + 1]) {
								run--;
							}
							sorter.mergeAt(run);
						}
					} else if (remaining >= 2) {
						// Insertion-sorts the short span, starting after its leading ordered run.
						ArrayMergeSorter.binaryInsertionSort(pixels, low, high, ArrayMergeSorter.countRunLength(pixels, low, high, sortType) + low, sortType);
					}
				}
				// The split is by count, not colour value: [0,7) becomes [0,3) and [3,7), both
				// remembering the axis they were sorted by.
				final int n = (colorBox.end - colorBox.start) / 2;
				boxes.put(new ColorCube.ColorBox(pixels, colorBox.start, colorBox.start + n, colorBox.axisComparator), "CLUSTER");
				boxes.put(new ColorCube.ColorBox(pixels, colorBox.start + n, colorBox.end, colorBox.axisComparator), "CLUSTER");
			}

			// each box contributes its average colour
			final HashMap<Color, Integer> reduced = new HashMap<>();
			for (Map.Entry<ColorCube.ColorBox, String> entry : boxes.entrySet()) {
				if (entry == null) {
					continue;
				}
				final ColorCube.ColorBox colorBox = entry.getKey();
				if (colorBox == null) {
					continue;
				}
				final int start = colorBox.start;
				final int end = colorBox.end;
				Color average;
				if (start >= 0 && start < length && end >= start && end <= length) {
					// The divisor is the whole span, null entries included.
					final long count = end - start;
					long red = 0L;
					long green = 0L;
					long blue = 0L;
					for (int i = start; i < end; i++) {
						final Color p = pixels[i];
						if (p != null) {
							red += p.red;
							green += p.green;
							blue += p.blue;
						}
					}
					average = new Color((int)(red / count), (int)(green / count), (int)(blue / count));
				} else {
					average = null;
				}
				// Equal averages collapse into one key, so the palette can hold fewer than
				// colorNumber colours.
				reduced.put(average, 0);
			}

			final int size = reduced.size();
			final Color[] paletteColors = new Color[size];
			// Palette order is the HashMap's iteration order.
			final Iterator<Map.Entry<Color, Integer>> iterator = reduced.entrySet().iterator();
			for (int i = 0; i < size && iterator.hasNext(); i++) {
				final Map.Entry<Color, Integer> entry = iterator.next();
				if (entry != null) {
					paletteColors[i] = entry.getKey();
				}
			}

			// map every pixel to its nearest palette colour (cached by an 18-bit colour key)
			// and diffuse the error to the right and lower neighbours
			final ColorNode[] cache = new ColorNode[262144];
			final int pixelCount = colors.length;
			for (int i = 0; i < pixelCount; i++) {
				final Color color = colors[i];
				if (color == null) {
					continue;
				}
				final int rgb = color.rgb;
				// Takes the top six bits of rgb's three low bytes: bits 2–7, 10–15 and 18–23
				// become key bits 0–5, 6–11 and 12–17. Colours sharing a key chain through next
				// and match on exact channels.
				final int key = (rgb & 0xfc) >>> 2 | ((0xfc0000 & rgb) >>> 6 | (0xfc00 & rgb) >>> 4);
				final int red = color.red;
				final int green = color.green;
				final int blue = color.blue;
				Color nearest = null;
				for (ColorNode node = cache[key]; node != null; node = node.next) {
					if (node.x == red && node.y == green && node.z == blue) {
						nearest = node.color;
						colors[i] = nearest;
						break;
					}
				}
				if (nearest == null) {
					int bestDistance = Integer.MAX_VALUE;
					// Squared distance with a strict less-than while scanning downward, so the
					// highest index wins ties; an exact match ends the scan.
					for (int j = size - 1; j > -1; j--) {
						final Color candidate = paletteColors[j];
						if (candidate == null) {
							continue;
						}
						if (red == candidate.red && green == candidate.green && blue == candidate.blue) {
							nearest = candidate;
							break;
						}
						final int redDiffer = candidate.red - red;
						final int greenDiffer = candidate.green - green;
						final int blueDiffer = candidate.blue - blue;
						final int distance = blueDiffer * blueDiffer + (greenDiffer * greenDiffer + redDiffer * redDiffer);
						if (distance < bestDistance) {
							bestDistance = distance;
							nearest = candidate;
						}
					}
					colors[i] = nearest;
					cache[key] = new ColorNode(red, green, blue, nearest, cache[key]);
				}
				// The error uses the pixel's current channels, which already hold error pushed
				// onto it by earlier pixels.
				final int errorRed = red - nearest.red;
				final int errorGreen = green - nearest.green;
				final int errorBlue = blue - nearest.blue;
				final int right = i + 1;
				// Weights 7/16, 3/16, 5/16 and 1/16 in ten-thousandths; division truncates toward
				// zero, so error 16 sends 7, 3, 5, 1 and error -5 sends -2, 0, -1, 0.
				if (-1 < right && right < pixelCount) {
					final Color neighbour = colors[right];
					neighbour.setColor(errorRed * 4375 / 10000 + neighbour.red, errorGreen * 4375 / 10000 + neighbour.green, errorBlue * 4375 / 10000 + neighbour.blue);
				}
				// Rows below are reached by adding the frame width, so colors is read as the frame
				// in row-major order.
				int below = i + width;
				final int belowLeft = below - 1;
				if (-1 < belowLeft && belowLeft < pixelCount) {
					final Color neighbour = colors[belowLeft];
					neighbour.setColor(errorRed * 1875 / 10000 + neighbour.red, errorGreen * 1875 / 10000 + neighbour.green, errorBlue * 1875 / 10000 + neighbour.blue);
				}
				if (-1 < below && below < pixelCount) {
					final Color neighbour = colors[below];
					neighbour.setColor(errorRed * 3125 / 10000 + neighbour.red, errorGreen * 3125 / 10000 + neighbour.green, errorBlue * 3125 / 10000 + neighbour.blue);
				}
				if (-1 < ++below && below < pixelCount) {
					final Color neighbour = colors[below];
					neighbour.setColor(errorRed * 625 / 10000 + neighbour.red, errorGreen * 625 / 10000 + neighbour.green, errorBlue * 625 / 10000 + neighbour.blue);
				}
			}
			// From here palette names the reduced colours, so the indices below match the remapped
			// pixels.
			palette = reduced;
		}

		// room for the whole colour table: colorNumber rounded up to a power of two, at least 2
		final byte[] paletteBytes = new byte[(Integer.highestOneBit(Math.max(colorNumber, 2) - 1) << 1) * 3];

		int colorCursor = 0;
		int colorCount = 0;
		// Indices follow palette's key order and serve both as table positions and as LZW root
		// codes.
		final Map<Color, Integer> colorIndexMap = new HashMap<>();
		for (Color color : palette.keySet()) {
			if (color == null) {
				continue;
			}
			if (colorIndexMap.put(color, colorCount) != null) {
				continue;
			}
			paletteBytes[colorCursor++] = (byte)color.red;
			paletteBytes[colorCursor++] = (byte)color.green;
			paletteBytes[colorCursor++] = (byte)color.blue;
			colorCount++;
		}

		// the colour table holds 2^(tableBits + 1) entries
		int tableBits = 0;
		int codeSize = 1;
		int tableSize = 2;
		// Finds the smallest table that fits colorCount: 5 colours run the loop twice, giving
		// tableBits 2, tableSize 8 and codeSize 3.
		while (1 << (tableBits + 1) < colorCount) {
			tableSize <<= 1;
			codeSize++;
			tableBits++;
		}
		// GIF's LZW minimum code size is at least 2, even for a two-colour table.
		if (codeSize < 2) {
			codeSize = 2;
		}

		// Graphic control extension: the delay field counts hundredths of a second and holds the
		// value divided by ten; packed field and transparent index are 0.
		delay /= 10;
		this.out.write(0x21);
		this.out.write(0xf9);
		this.out.write(0x04);
		this.out.write(0x00);
		this.out.write(delay);
		this.out.write(delay >>> 8);
		this.out.write(0x00);
		this.out.write(0x00);

		// Image descriptor: position and size low byte first, then 0x80 marking a local colour
		// table with tableBits as its size field.
		this.out.write(0x2c);
		this.out.write(left);
		this.out.write(left >>> 8);
		this.out.write(top);
		this.out.write(top >>> 8);
		this.out.write(width);
		this.out.write(width >>> 8);
		this.out.write(height);
		this.out.write(height >>> 8);
		this.out.write(0x80 | tableBits);
		// Entries past colorCount stay zero.
		this.out.write(paletteBytes, 0, tableSize * 3);
		this.out.write(codeSize);

		// A fresh encoder per frame; the opening clear code has decoders start from the root
		// table.
		final LzwEncoder lzwEncoder = new LzwEncoder(codeSize);
		final OutputStream out = this.out;
		lzwEncoder.writeCode(lzwEncoder.clearCode, out);
		LzwEncoder.CodePrefix currentCodePrefix = null;
		// Grows the current string while the table knows it; on a miss, emits the known prefix's
		// code, adds the longer string as the next code, and restarts from this pixel.
		for (Color color : colors) {
			final Integer colorIndex = colorIndexMap.get(color);
			final LzwEncoder.CodePrefix nextCodePrefix = lzwEncoder
			        .new CodePrefix(currentCodePrefix,
					colorIndex);
			if (lzwEncoder.codeTable.containsKey(nextCodePrefix)) {
				currentCodePrefix = nextCodePrefix;
			} else {
				lzwEncoder.writeCode(lzwEncoder.codeTable.get(currentCodePrefix).intValue(), out);
				// The table caps at 4096 entries, the 12-bit limit; when full, the clear code goes
				// out at the current width before the reset, and nothing is added.
				if (lzwEncoder.codeTable.size() < 1 << 12) {
					final int codeTableSize = lzwEncoder.codeTable.size();
					lzwEncoder.codeTable.put(nextCodePrefix, codeTableSize);
					// With minimum size 2 the table starts at 6 entries and width 3; codes 6 and 7
					// keep width 3, and assigning 8 raises it to 4.
					if (codeTableSize == 1 << lzwEncoder.codeSize) {
						lzwEncoder.codeSize++;
					}
				} else {
					lzwEncoder.writeCode(lzwEncoder.clearCode, out);
					lzwEncoder.resetTable();
				}
				currentCodePrefix = lzwEncoder.new CodePrefix(null, colorIndex);
			}
		}
		// Emit the pending string's code, then the end code.
		lzwEncoder.writeCode(lzwEncoder.codeTable.get(currentCodePrefix).intValue(), out);
		lzwEncoder.writeCode(lzwEncoder.endCode, out);
		// Flush what writeCode left as a final sub-block: buffered bytes plus the partial byte,
		// buffered bytes alone, or the partial byte alone.
		if (lzwEncoder.bitCount > 0 && lzwEncoder.bitCount < 8 && lzwEncoder.blockLength > 0 && lzwEncoder.blockLength < 0xff) {
			out.write(lzwEncoder.blockLength + 1);
			out.write(lzwEncoder.block, 0, lzwEncoder.blockLength);
			out.write(lzwEncoder.bitBuffer);
		} else if (lzwEncoder.bitCount == 0 && lzwEncoder.blockLength > 0 && lzwEncoder.blockLength < 0xff) {
			out.write(lzwEncoder.blockLength);
			out.write(lzwEncoder.block, 0, lzwEncoder.blockLength);
		} else if (lzwEncoder.bitCount > 0 && lzwEncoder.bitCount < 8 && (lzwEncoder.blockLength <= 0 || lzwEncoder.blockLength >= 0xff)) {
			out.write(1);
			out.write(lzwEncoder.bitBuffer);
		}
		// Zero-length block ends the image data.
		this.out.write(0x00);
	}

}

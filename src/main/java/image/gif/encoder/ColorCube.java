/*
 * Supplies the median-cut pieces that GifEncoder.writeFrame drives. ColorBox scans a half-open
 * span of a Color array, records the widest of the red, green and blue ranges together with the
 * comparator for that channel, and orders itself so a TreeMap hands back the widest box first. The
 * three comparators each order by one channel. SCRATCH is one static buffer that every sort of 32
 * or more entries reuses.
 */
package image.gif.encoder;

import app.image.palette.Color;

import java.util.Comparator;

public final class ColorCube {

	public static final Comparator<Color> RED_ORDER = new RedComparator();

	public static final Comparator<Color> GREEN_ORDER = new GreenComparator();

	public static final ColorCube INSTANCE = new ColorCube();

	public static final Comparator<Color> BLUE_ORDER = new BlueComparator();

	/**
	 * Merge buffer of 0x20000 slots; writeFrame passes its full length to ArrayMergeSorter.
	 */
	public static final Color[] SCRATCH = new Color[0x20000];

	public static final class ColorBox
	        implements Comparable<Object> {

		public final int start;
		public final int end;
		public final int range;
		/**
		 * Channel with the widest range in the span, along which the box is sorted and then split.
		 */
		public final Comparator<Color> axisComparator;
		/**
		 * Comparator the span is already ordered by, which is the parent's axis or null for the
		 * root box; writeFrame skips sorting when it equals axisComparator.
		 */
		public final Comparator<Color> sorter;

		public ColorBox(Color[] array, int start, int end, Comparator<Color> sorter) {
			this.start = start;
			this.end = end;
			this.sorter = sorter;
			int rBase = Integer.MAX_VALUE;
			int rCrest = Integer.MIN_VALUE;
			int gBase = Integer.MAX_VALUE;
			int gCrest = Integer.MIN_VALUE;
			int bBase = Integer.MAX_VALUE;
			int bCrest = Integer.MIN_VALUE;
			// Null entries are skipped, so they widen no range.
			for (int i = start; i < end; i++) {
				final Color p = array[i];
				if (p == null) {
					continue;
				}
				if (rBase > p.red) {
					rBase = p.red;
				}
				if (rCrest < p.red) {
					rCrest = p.red;
				}
				if (gBase > p.green) {
					gBase = p.green;
				}
				if (gCrest < p.green) {
					gCrest = p.green;
				}
				if (bBase > p.blue) {
					bBase = p.blue;
				}
				if (bCrest < p.blue) {
					bCrest = p.blue;
				}
			}

			// split along the channel with the widest range
			final int rDiffer = rCrest - rBase;
			final int gDiffer = gCrest - gBase;
			final int bDiffer = bCrest - bBase;
			// Ties go to red over green and blue, and green over blue; ranges red 10, green 10,
			// blue 5 take the else branch and pick red.
			if (rDiffer < gDiffer) {
				if (gDiffer >= bDiffer) {
					this.range = gDiffer;
					this.axisComparator = GREEN_ORDER;
				} else {
					this.range = bDiffer;
					this.axisComparator = BLUE_ORDER;
				}
			} else {
				if (rDiffer >= bDiffer) {
					this.range = rDiffer;
					this.axisComparator = RED_ORDER;
				} else {
					this.range = bDiffer;
					this.axisComparator = BLUE_ORDER;
				}
			}
		}

		/**
		 * Wider range sorts first, then higher start. Boxes equal on both compare as 0, so in a
		 * TreeMap the earlier one is kept and the later one is dropped.
		 */
		@Override
		public int compareTo(Object other) {
			final ColorBox o = (ColorBox)other;
			final int dif = o.range - this.range;
			if (dif == 0) {
				return o.start - this.start;
			} else {
				return dif;
			}
		}

	}

	public static final class BlueComparator
	        implements Comparator<Color> {
		@Override
		public int compare(Color first, Color second) {
			return first.blue - second.blue;
		}
	}

	public static final class GreenComparator
	        implements Comparator<Color> {
		@Override
		public int compare(Color first, Color second) {
			return first.green - second.green;
		}
	}

	public static final class RedComparator
	        implements Comparator<Color> {
		@Override
		public int compare(Color first, Color second) {
			return first.red - second.red;
		}
	}
}

/*
 * Sorts Color arrays by finding ordered runs and merging them with a galloping merge, so input
 * that is already partly ordered merges cheaply. countRunLength finds each ascending run,
 * reversing strictly descending ones, and binaryInsertionSort can extend a short run. Callers
 * record runs in runBases and runLengths, keep stackSize up to date, and call mergeAt on adjacent
 * entries. mergeAt trims the parts already in place with gallopRight and gallopLeft. It then
 * copies the shorter remainder into the buffer from ensureTempCapacity and merges back into
 * elements, adapting minGallop from one call to the next.
 */
package app.camera;

import app.image.palette.Color;

import java.util.Comparator;

public final class ArrayMergeSorter
{
	public final Color[] elements;
	public final Comparator<Color> comparator;
	/**
	 * The number of pending runs held in runBases and runLengths.
	 */
	public int stackSize;
	public int tempCapacity;
	public int tempOffset;
	/**
	 * The number of consecutive wins needed before switching to galloping. It drops while
	 * galloping pays off, rises by 2 on leaving it, and is never stored below 1.
	 */
	public int minGallop;
	public Color[] tempArray;
	public final int[] runBases;
	public final int[] runLengths;
	private static final int MIN_GALLOP = 7;
	
	/**
	 * Sorts array[leftIndex, rightIndex), given that array[leftIndex, startIndex) is already
	 * sorted. Each pivot's place is found by binary search. An equal key sends the search right,
	 * so equal elements keep their order.
	 */
	public static <T> void binaryInsertionSort(T[] array, int leftIndex, int rightIndex, int startIndex, Comparator<T> comparator)
	{
		int left = leftIndex;
		int insert;
		if (startIndex == left)
		{
			++startIndex;
		}
		for (int i = startIndex; i < rightIndex; ++i)
		{
			T pivot = array[i];
			left = leftIndex;
			for (int right = i; left < right;)
			{
				insert = left + right >>> 1;
				if (comparator.compare(pivot, array[insert]) < 0)
				{
					right = insert;
					continue;
				}
				left = insert + 1;
			}
			// The number of elements to shift one place right. Shifts of 1 and 2 are done by hand;
			// anything else, including 0, uses arraycopy.
			insert = i - left;
			switch (insert)
			{
				case 1:
					array[left + 1] = array[left];
					break;
				case 2:
					array[left + 2] = array[left + 1];
					array[left + 1] = array[left];
					break;
				default:
					System.arraycopy(array, left, array, left + 1, insert);
					break;
			}
			array[left] = pivot;
		}
	}
	
	public ArrayMergeSorter(Color[] elements, Comparator<Color> comparator, Color[] temp, int tempOffset, int length)
	{
		this.minGallop = MIN_GALLOP;
		this.elements = elements;
		this.comparator = comparator;
		this.tempArray = temp;
		this.tempOffset = tempOffset;
		this.tempCapacity = length;
		int len = elements.length;
		// The stack depth grows with array length: 5 below 120 elements, 10 below 1542, 24 below
		// 119151, and 49 otherwise.
		int stack = len < 120 ? 5 : (len < 1542 ? 10 : (len < 119151 ? 24 : 49));
		this.runBases = new int[stack];
		this.runLengths = new int[stack];
	}
	
	/**
	 * Returns, relative to index, the position just after the last element of the sorted range
	 * array[index, index+length) that is <= key. For 1,2,2,3 and key 2 it returns 3. It probes
	 * outward from hint at offsets 1, 3, 7, and so on, then binary-searches between the last two
	 * probes.
	 */
	public static int gallopRight(Color key, Color[] array, int index, int length, int hint, Comparator<Color> comparator)
	{
		int lastOfs = 0;
		int ofs = 1;
		int m;
		int lo;
		int a;
		int b;
		if (comparator.compare(key, array[index + hint]) < 0)
		{
			m = hint + 1;
			while (ofs < m)
			{
				a = index + hint - ofs;
				if (comparator.compare(key, array[a]) < 0)
				{
					lastOfs = ofs;
					ofs = (ofs << 1) + 1;
					// Doubling the offset can overflow to a negative value; capping it at m keeps
					// the probe in range.
					if (ofs <= 0)
					{
						ofs = m;
					}
					continue;
				}
				break;
			}
			if (ofs > m)
			{
				ofs = m;
			}
			a = hint - ofs;
			b = hint - lastOfs;
		}
		else
		{
			m = length - hint;
			while (ofs < m)
			{
				a = index + hint + ofs;
				if (comparator.compare(key, array[a]) < 0)
				{
					break;
				}
				lastOfs = ofs;
				ofs = (ofs << 1) + 1;
				if (ofs <= 0)
				{
					ofs = m;
				}
			}
			if (ofs > m)
			{
				ofs = m;
			}
			a = hint + lastOfs;
			b = hint + ofs;
		}
		lo = a + 1;
		while (lo < b)
		{
			m = lo + (b - lo >>> 1);
			a = index + m;
			if (comparator.compare(key, array[a]) < 0)
			{
				b = m;
			}
			else
			{
				lo = m + 1;
			}
		}
		return b;
	}
	
	/**
	 * Works like gallopRight but returns the count of elements strictly less than key; for 1,2,2,3
	 * and key 2 it returns 1. mergeAt relies on the difference to keep equal elements of the first
	 * run ahead of those of the second.
	 */
	public static int gallopLeft(Color key, Color[] array, int index, int length, int hint, Comparator<Color> comparator)
	{
		int lastOfs = 0;
		int ofs = 1;
		int m;
		int lo;
		int a;
		int b;
		if (comparator.compare(key, array[index + hint]) > 0)
		{
			m = length - hint;
			while (ofs < m)
			{
				a = index + hint + ofs;
				if (comparator.compare(key, array[a]) > 0)
				{
					lastOfs = ofs;
					ofs = (ofs << 1) + 1;
					if (ofs <= 0)
					{
						ofs = m;
					}
					continue;
				}
				break;
			}
			if (ofs > m)
			{
				ofs = m;
			}
			a = hint + lastOfs;
			b = hint + ofs;
		}
		else
		{
			m = hint + 1;
			while (ofs < m)
			{
				a = index + hint - ofs;
				if (comparator.compare(key, array[a]) > 0)
				{
					break;
				}
				lastOfs = ofs;
				ofs = (ofs << 1) + 1;
				if (ofs <= 0)
				{
					ofs = m;
				}
			}
			if (ofs > m)
			{
				ofs = m;
			}
			a = hint - ofs;
			b = hint - lastOfs;
		}
		lo = a + 1;
		while (lo < b)
		{
			m = lo + (b - lo >>> 1);
			a = index + m;
			if (comparator.compare(key, array[a]) > 0)
			{
				lo = m + 1;
			}
			else
			{
				b = m;
			}
		}
		return b;
	}
	
	/**
	 * Allocates only when the current buffer is too small. For example, minCapacity 100 smears to
	 * 127 and becomes 128 for an array of 1000 elements. If the rounding overflows, exactly
	 * minCapacity is used. A new buffer always starts at offset 0.
	 */
	public final Color[] ensureTempCapacity(int minCapacity)
	{
		if (this.tempCapacity < minCapacity)
		{
			// round up to the next power of two, capped at half the array
			int newSize = minCapacity;
			newSize |= newSize >> 1;
			newSize |= newSize >> 2;
			newSize |= newSize >> 4;
			newSize |= newSize >> 8;
			newSize |= newSize >> 16;
			if (++newSize >= 0)
			{
				newSize = Math.min(newSize, this.elements.length >>> 1);
			}
			else
			{
				newSize = minCapacity;
			}
			this.tempArray = new Color[newSize];
			this.tempOffset = 0;
			this.tempCapacity = newSize;
		}
		return this.tempArray;
	}
	
	// Merges the two runs at stack positions i and i + 1.
	public final void mergeAt(int i)
	{
		// Requires the two runs to be adjacent, with the second starting where the first ends. The
		// merged length goes into slot i. When the second- and third-from-top runs merge, the top
		// run first moves down one slot before the stack shrinks.
		int i1 = this.runBases[i];
		int i2 = this.runLengths[i];
		int j1 = this.runBases[i + 1];
		int j2 = this.runLengths[i + 1];
		this.runLengths[i] = i2 + j2;
		if (i == this.stackSize - 3)
		{
			this.runBases[i + 1] = this.runBases[i + 2];
			this.runLengths[i + 1] = this.runLengths[i + 2];
		}
		--this.stackSize;
		// First-run elements that are <= the second run's first element are already in place and
		// are skipped. Likewise, the second run's tail above the first run's last element needs no
		// move. If either trim empties a run, the merge is finished.
		int k = gallopRight(this.elements[j1], this.elements, i1, i2, 0, this.comparator);
		i1 += k;
		i2 -= k;
		if (i2 == 0)
		{
			return;
		}
		j2 = gallopLeft(this.elements[(i1 + i2 - 1)], this.elements, j1, j2, j2 - 1, this.comparator);
		if (j2 == 0)
		{
			return;
		}
		Color[] array;
		int pos;
		// The shorter remainder is copied to tarray, which keeps the buffer within half the array.
		if (i2 <= j2)
		{
			// merge from the low end: i1 is the destination, j1 the cursor in the second run, pos the cursor in the copy of the first run
			array = this.elements;
			Color[] tarray = ensureTempCapacity(i2);
			pos = this.tempOffset;
			System.arraycopy(array, i1, tarray, pos, i2);
			// The second run's first element is known to be smaller than every remaining first-run
			// element, so it moves without a comparison.
			k = i1++;
			array[k] = array[j1++];
			if (--j2 == 0)
			{
				System.arraycopy(tarray, pos, array, i1, i2);
				return;
			}
			// A single remaining first-run element is larger than everything left in the second
			// run. So the rest of the second run slides down, and that element goes last.
			if (i2 == 1)
			{
				System.arraycopy(array, j1, array, i1, j2);
				array[(i1 + j2)] = tarray[pos];
				return;
			}
			Comparator<Color> comparator = this.comparator;
			int minGallop = this.minGallop;
			
			outer:
			for (;;)
			{
				// k counts consecutive wins from the copied first run, and count2 counts them from
				// the second. The strict < sends ties to the first run, which keeps the sort
				// stable.
				k = 0;
				int count2 = 0;
				do
				{
					if (comparator.compare(array[j1], tarray[pos]) < 0)
					{
						array[i1++] = array[j1++];
						++count2;
						k = 0;
						if (--j2 == 0)
						{
							break outer;
						}
					}
					else
					{
						array[i1++] = tarray[pos++];
						++k;
						count2 = 0;
						// Stopping at 1 rather than 0 leaves the first run's largest element,
						// which is known to go last, for the tail step.
						if (--i2 == 1)
						{
							break outer;
						}
					}
				}while ((k | count2) < minGallop);
				// In galloping mode, whole blocks that one side wins are moved at once. The loop
				// stays in this mode while either block reaches MIN_GALLOP, and each round lowers
				// minGallop so that galloping restarts sooner next time.
				do
				{
					k = gallopRight(array[j1], tarray, pos, i2, 0, comparator);
					if (k != 0)
					{
						System.arraycopy(tarray, pos, array, i1, k);
						i1 += k;
						pos += k;
						i2 -= k;
						if (i2 <= 1)
						{
							break outer;
						}
					}
					array[i1++] = array[j1++];
					if (--j2 == 0)
					{
						break outer;
					}
					count2 = gallopLeft(tarray[pos], array, j1, j2, 0, comparator);
					if (count2 != 0)
					{
						System.arraycopy(array, j1, array, i1, count2);
						i1 += count2;
						j1 += count2;
						j2 -= count2;
						if (j2 == 0)
						{
							break outer;
						}
					}
					array[i1++] = tarray[pos++];
					if (--i2 == 1)
					{
						break outer;
					}
					--minGallop;
				}while ((k >= MIN_GALLOP) | (count2 >= MIN_GALLOP));
				if (minGallop < 0)
				{
					minGallop = 0;
				}
				// Leaving gallop mode adds a penalty of 2 before galloping can resume.
				minGallop += 2;
			}
			this.minGallop = (minGallop < 1 ? 1 : minGallop);
			if (i2 == 1)
			{
				System.arraycopy(array, j1, array, i1, j2);
				array[(i1 + j2)] = tarray[pos];
			}
			else if (i2 == 0)
			{
				// The first run can run out here only if compare gave inconsistent answers,
				// because its largest element should always be placed last.
				throw new IllegalArgumentException("Comparison method violates its general contract!");
			}
			else
			{
				System.arraycopy(tarray, pos, array, i1, i2);
			}
			return;
		}
		// merge from the high end: j1 is the destination, cursor1 the cursor in the first run, pos the cursor in the copy of the second run
		array = this.elements;
		// This mirrors the low-end merge. The second run's remainder is copied out, both runs are
		// consumed from their ends, and elements is filled downward from the end of the second
		// run.
		Color[] tarray = ensureTempCapacity(j2);
		int tempBase = this.tempOffset;
		System.arraycopy(array, j1, tarray, tempBase, j2);
		
		pos = tempBase + j2 - 1;
		j1 += j2 - 1;
		int cursor1 = i1 + i2 - 1;
		// The first run's last element is known to exceed everything in the trimmed second run, so
		// it moves first without a comparison.
		array[j1--] = array[cursor1--];
		if (--i2 == 0)
		{
			System.arraycopy(tarray, tempBase, array, j1 - (j2 - 1), j2);
			return;
		}
		// With one copied element left, it is the smallest of what remains. It belongs just before
		// the rest of the first run, which shifts up by i2.
		if (j2 == 1)
		{
			j1 -= i2;
			cursor1 -= i2;
			System.arraycopy(array, cursor1 + 1, array, j1 + 1, i2);
			array[j1] = tarray[pos];
			return;
		}
		Comparator<Color> comparator = this.comparator;
		int minGallop = this.minGallop;
		
		outer:
		for (;;)
		{
			k = 0;
			int count2 = 0;
			do
			{
				// Ties take the copied second-run element, which lands higher, so equal elements
				// stay in order.
				if (comparator.compare(tarray[pos], array[cursor1]) < 0)
				{
					array[j1--] = array[cursor1--];
					++k;
					count2 = 0;
					if (--i2 == 0)
					{
						break outer;
					}
				}
				else
				{
					array[j1--] = tarray[pos--];
					++count2;
					k = 0;
					if (--j2 == 1)
					{
						break outer;
					}
				}
			}while ((k | count2) < minGallop);
			do
			{
				// First-run elements, counted from its end, that are greater than the current
				// copied element move up together as one block.
				k = i2 - gallopRight(tarray[pos], array, i1, i2, i2 - 1, comparator);
				if (k != 0)
				{
					j1 -= k;
					cursor1 -= k;
					i2 -= k;
					System.arraycopy(array, cursor1 + 1, array, j1 + 1, k);
					if (i2 == 0)
					{
						break outer;
					}
				}
				array[j1--] = tarray[pos--];
				if (--j2 == 1)
				{
					break outer;
				}
				count2 = j2 - gallopLeft(array[cursor1], tarray, tempBase, j2, j2 - 1, comparator);
				if (count2 != 0)
				{
					j1 -= count2;
					pos -= count2;
					j2 -= count2;
					System.arraycopy(tarray, pos + 1, array, j1 + 1, count2);
					if (j2 <= 1)
					{
						break outer;
					}
				}
				array[j1--] = array[cursor1--];
				if (--i2 == 0)
				{
					break outer;
				}
				--minGallop;
			}while ((k >= MIN_GALLOP) | (count2 >= MIN_GALLOP));
			if (minGallop < 0)
			{
				minGallop = 0;
			}
			minGallop += 2;
		}
		this.minGallop = (minGallop < 1 ? 1 : minGallop);
		if (j2 == 1)
		{
			j1 -= i2;
			cursor1 -= i2;
			System.arraycopy(array, cursor1 + 1, array, j1 + 1, i2);
			array[j1] = tarray[pos];
		}
		else if (j2 == 0)
		{
			throw new IllegalArgumentException("Comparison method violates its general contract!");
		}
		else
		{
			System.arraycopy(tarray, tempBase, array, j1 - (j2 - 1), j2);
		}
	}
	
	/**
	 * Returns the length of the run that starts at lo within [lo, hi), and requires lo < hi. A
	 * strictly descending run is reversed in place, so every run ends up ascending: 5,3,1,4
	 * returns 3 and becomes 1,3,5,4. Equal neighbours end a descending run, so reversing never
	 * reorders equal elements.
	 */
	public static int countRunLength(Color[] a, int lo, int hi, Comparator<Color> c)
	{
		if (lo + 1 == hi)
		{
			return 1;
		}
		int runHi = lo + 1;
		int k = runHi + 1;
		if (c.compare(a[runHi], a[lo]) < 0)
		{
			while ((k < hi) && (c.compare(a[k], a[(k - 1)]) < 0))
			{
				k++;
			}
			int i = lo;int j = k - 1;
			while (i < j)
			{
				Color tmp = a[i];
				a[i] = a[j];
				a[j] = tmp;
				i++;
				j--;
			}
		}
		else
		{
			while ((k < hi) && (c.compare(a[k], a[(k - 1)]) >= 0))
			{
				k++;
			}
		}
		return k - lo;
	}
}

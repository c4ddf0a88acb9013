/*
 * Holds one RGB pixel value, keeping the three channel ints beside a packed 24-bit form that
 * equality and hashing compare.
 */
package app.image.palette;

public final class Color
{
	public int red;
	public int green;
	public int blue;
	public int rgb;

	public Color(int r, int g, int b)
	{
		this. setColor(r, g, b);
	}

	public final void setColor(int r, int g, int b)
	{
		this.red   = r;
		this.green = g;
		this.blue  = b;
		// Packs the low 8 bits of each channel, e.g. (1, 2, 3) becomes 0x010203 = 66051.
		this.  rgb = (r & 0xFF) << 16
				   | (g & 0xFF) << 8
				   | (b & 0xFF);
	}

	public final boolean equals(Object obj)
	{
		return(obj instanceof Color && ((Color)obj).rgb == this.rgb);
	}

	public final int hashCode()
	{
		return(this.rgb);
	}

	public final String toString()
	{
		return("Color[" + this.red   + ", "
						+ this.green + ", "
						+ this.blue  + "][" + this.rgb + "]");
	}
}

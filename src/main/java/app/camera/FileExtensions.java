/*
 * Returns a path's extension with its dot, optionally lowercased. "b.PNG" gives ".png"; ".x" and
 * "x." give null.
 */
package app.camera;

public final class FileExtensions
{
	public static String getFileExtension(String filePath, boolean toLowerCase)
	{
		if (filePath == null)
		{
			return null;
		}
		int index =filePath.lastIndexOf('.');
		return (index <= 0 || index >= filePath.length() - 1) ? null : ((toLowerCase) ? filePath.substring(index)
				.toLowerCase() : filePath.substring(index));
	}
}

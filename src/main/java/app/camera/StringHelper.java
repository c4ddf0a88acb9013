/*
 * Holds null-tolerant string checks.
 */
package app.camera;

public final class StringHelper
{
	/**
	 * Only the space character counts as blank, so tabs or newlines make the text non-blank. Null
	 * and empty text are blank.
	 */
	public static boolean isBlank(CharSequence charSequence)
	{
		if (charSequence == null)
		{
			return true;
		}
		for (int i = charSequence.length() - 1; i > -1; --i)
		{
			if (charSequence.charAt(i) != ' ')
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null or non-decimal text returns defaultValue.
	 */
	public static int parseIntOrDefault(String value, int defaultValue)
	{
		try
		{
			return Integer.parseInt(value, 10);
		}
		catch (Throwable throwable)
		{
		}
		return defaultValue;
	}
}

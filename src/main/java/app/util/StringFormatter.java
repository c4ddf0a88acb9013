/*
 * Thin wrappers over StringBuilder: concat appends each value in one pass, and builder returns a
 * builder seeded with text for further appends.
 */
package app.util;

/**
 * Small string building helpers.
 */
public final class StringFormatter {
    /** Joins the values in order; a null value adds "null", as StringBuilder does. */
    public static String concat(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(value);
        }
        return sb.toString();
    }

    /** A builder that starts with the given text. */
    public static StringBuilder builder(CharSequence start) {
        // A null start throws NullPointerException.
        return new StringBuilder(start);
    }
}

/*
 * Builds display text for counts, file sizes, joined lines, timestamps and zero-padded numbers,
 * writing digits through the shared HEX_DIGITS table.
 */
package app.camera;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class TextFormat {
    public static CharSequence joinPair(CharSequence unused, int first, int second, CharSequence delimiter) {
        // Values below 1 show as 0 and the first argument is ignored: (x, 3, -1, "/") gives "3/0".
        int shownFirst = first < 1 ? 0 : first;
        int shownSecond = second < 1 ? 0 : second;
        return new StringBuilder().append(shownFirst).append(delimiter).append(shownSecond);
    }

    public static CharSequence formatFileSize(long size) {
        // Units step by 1024; 1536 bytes gives "1.50 KB", with the decimal separator taken from
        // the default locale.
        if (size < 1024) {
            return new StringBuilder().append(size).append(" B");
        }
        if (size < 1048576) {
            return String.format("%.2f KB", ratioOf(size, 1024));
        }
        if (size < 1073741824) {
            return String.format("%.2f MB", ratioOf(size, 1048576));
        }
        if (size < 1099511627776L) {
            return String.format("%.2f GB", ratioOf(size, 1073741824));
        }
        return String.format("%.2f TB", ratioOf(size, 1099511627776L));
    }

    public static float ratioOf(long dividend, long divisor) {
        // Rounds half up to hundredths in integer arithmetic: 1536*1000/1024 = 1500, plus 5 is
        // 1505, divided by 10 is 150, and over 100 gives 1.5; a zero divisor yields 0.
        long hundredths = divisor == 0 ? 0 : (dividend * 1000 / divisor + 5) / 10;
        return (float) hundredths / 100;
    }

    public static CharSequence joinLines(CharSequence... lines) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0, j = lines.length - 1; i <= j; i ++) {
            if (!StringHelper.isBlank(lines[i])) {
                // Blank entries are skipped, but the newline depends on the index, so a blank last
                // entry leaves a trailing newline after the previous kept line.
                joined.append(lines[i]).append(i < j ? "\n" :  "");
            }
        }
        return joined;
    }

    /**
     * Reset by every formatDateTime call and working in the default time zone.
     */
    public static final GregorianCalendar calendar = new GregorianCalendar();

    public static CharSequence formatDateTime(long time, char dateSep, char datetimeSep, char timeSep) {
        if (time < 0) {
            return "";
        }
        // Fixed 19-character template of year, month, day, hour, minute and second with the given
        // separators between them.
        char[] c = new char[] { '0', '0', '0', '0', dateSep, '0', '0', dateSep, '0', '0', datetimeSep, '0', '0', timeSep, '0', '0', timeSep, '0', '0', };
        GregorianCalendar d = calendar;
        d.setTimeInMillis(time);
        int m;
        // Any field outside its checked range makes the whole result empty.
        if ((m = d.get(Calendar.YEAR)) < 0) {
            return "";
        }
        // Only the last four year digits are written, so year 987 shows as 0987.
        c[0] = HEX_DIGITS[m % 10000 / 1000];
        c[1] = HEX_DIGITS[m % 1000 / 100];
        c[2] = HEX_DIGITS[m % 100 / 10];
        c[3] = HEX_DIGITS[m % 10];
        if ((m = d.get(Calendar.MONTH) + 1) < 1 || m > 12) {
            return "";
        }
        c[5] = HEX_DIGITS[m % 100 / 10];
        c[6] = HEX_DIGITS[m % 10];
        if ((m = d.get(Calendar.DAY_OF_MONTH)) < 1 || m > 31) {
            return "";
        }
        c[8] = HEX_DIGITS[m % 100 / 10];
        c[9] = HEX_DIGITS[m % 10];
        if ((m = d.get(Calendar.HOUR_OF_DAY)) < 0 || m > 24) {
            return "";
        }
        c[11] = HEX_DIGITS[m % 100 / 10];
        c[12] = HEX_DIGITS[m % 10];
        if ((m = d.get(Calendar.MINUTE)) < 0 || m > 60) {
            return "";
        }
        c[14] = HEX_DIGITS[m % 100 / 10];
        c[15] = HEX_DIGITS[m % 10];
        if ((m = d.get(Calendar.SECOND)) < 0 || m > 60) {
            return "";
        }
        c[17] = HEX_DIGITS[m % 100 / 10];
        c[18] = HEX_DIGITS[m % 10];
        return new String(c, 0, 19);
    }

    public static String formatPadded(int number, int width) {
        char[] c = new char[32];
        if (number < 0) {
            number = 0;
        }
        // Digits fill the buffer from its end until the number is used up and width digits are
        // written, so (7, 3) gives "007", (1234, 2) gives "1234", and negatives print as 0.
        int i = c.length;
        do {
            c[--i] = HEX_DIGITS[number % 10];
            width--;
            number /= 10;
        } while (number > 0 || width > 0);
        return new String(c, i, c.length - i);
    }

    public static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };
}

package com.qualavik.appframework.animation;

import java.text.NumberFormat;
import java.util.Locale;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 12345 gives "12,345".
     */
    public static String getCommaNumber(int number) {
        return NumberFormat.getIntegerInstance(Locale.US).format(number);
    }

    /**
     * True when the last character is a Hangul syllable with a final consonant (받침), so 을 and
     * not 를 follows it.
     */
    public static boolean hasLetterBottom(String str) {
        if (isEmpty(str))
            return false;
        char last = str.charAt(str.length() - 1);
        if (last < 0xAC00 || last > 0xD7A3)
            return false;
        return (last - 0xAC00) % 28 != 0;
    }
}

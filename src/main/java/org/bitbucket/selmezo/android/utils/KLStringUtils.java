package org.bitbucket.selmezo.android.utils;

import java.util.Arrays;
import java.util.List;

public class KLStringUtils {
    /**
     * Uppercases only the first character, using the default locale, and leaves the rest as is.
     * "name" with addColon gives "Name:". Null or empty input is returned unchanged, with no colon
     * added.
     */
    public static String capitalize(String str, boolean addColon) {
        if (str != null && !str.isEmpty()) {
            String firstLetter = str.substring(0, 1).toUpperCase();
            if (str.length() > 1) {
                str = firstLetter + str.substring(1);
            } else {
                str = firstLetter;
            }
            if (addColon) {
                str += ":";
            }
        }
        return str;
    }

    public static String capitalize(String str) {
        return capitalize(str, false);
    }

    /**
     * Join not empty strings to a strings.
     * @param separator it can contain any symbols (for example, '\n', ' ' etc)
     * @param strings any strings
     * @return based on strings result of joining strings to a string
     */
    public static String joinStrings(String separator, String... strings) {
        return joinStrings(separator, Arrays.asList(strings));
    }

    /**
     * Join not empty strings to a strings.
     * @param separator it can contain any symbols (for example, '\n', ' ' etc)
     * @param strings any strings
     * @return based on strings result of joining strings to a string
     */
    public static String joinStrings(String separator, List<String> strings) {
        // Null and empty entries are skipped, so separators never double. ", " with ("a", null,
        // "", "b") gives "a, b"; all-empty input gives "".
        String res = "";
        for (String str : strings) {
            if (str != null && !str.isEmpty()) {
                if (!res.isEmpty()) {
                    res += separator;
                }
                res += str;
            }
        }
        return res;
    }

    /**
     * Any parse failure returns def: null, "12a", " 5" with its untrimmed space, or an
     * out-of-range value.
     */
    public static Integer strToInt(String str, Integer def) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return def;
        }
    }

    public static Long strToLong(String str, Long def) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return def;
        }
    }
}

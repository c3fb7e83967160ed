/*
 * Null-safe checks and conversions on strings, with three levels of emptiness: isNullOrEmpty,
 * isNotEmpty and isValid, the last treating white space as empty. Also tests for ASCII, integer
 * text and Japanese or Korean phonetic script.
 */
package com.zenvetia.bcr.worldcard.utilities;

/**
 * Null-safe string checks used throughout the app. "Valid" means non-null with at least one
 * character that is not white space.
 */
public class StringUtil {

    public static boolean isValid(String str) {
        // trim drops characters up to U+0020, so "  " is not valid even though isNotEmpty("  ") is
        // true.
        return str != null && str.trim().length() > 0;
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * null becomes "".
     */
    public static String filterNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * "" becomes null, so callers can send "no value" instead of an empty text.
     */
    public static String filterEmpty(String str) {
        return (str == null || str.length() == 0) ? null : str;
    }

    /**
     * null and "" count as the same text.
     */
    public static boolean isEqualString(String a, String b) {
        return filterNull(a).equals(filterNull(b));
    }

    /**
     * True when every character is 7-bit ASCII; null and "" are ASCII.
     */
    public static boolean isASCII(String str) {
        if (str == null)
            return true;
        for (int i = 0; i < str.length(); i++) {
            // Compares UTF-16 code units, so a character outside the BMP fails as two surrogates
            // above 0x7F.
            if (str.charAt(i) > 0x7F)
                return false;
        }
        return true;
    }

    public static boolean isInteger(String str) {
        if (!isValid(str))
            return false;
        try {
            // Surrounding blanks are allowed, so " 42 " is true; "2147483648" overflows int and
            // "4.0" is not an integer, so both give false.
            Integer.parseInt(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when the text holds only Japanese kana (hiragana, katakana, half-width katakana, the
     * prolonged sound mark) or Korean Hangul, with spaces allowed between them.
     */
    public static boolean isJKPhonetic(String str) {
        if (!isValid(str))
            return false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // 0x3041-0x30FF covers hiragana, katakana and the prolonged sound mark at 0x30FC.
            boolean kana = (c >= 0x3041 && c <= 0x30FF) || (c >= 0xFF66 && c <= 0xFF9F);
            boolean hangul = (c >= 0xAC00 && c <= 0xD7AF) || (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3131 && c <= 0x318E);
            // Both the ASCII space and the ideographic space U+3000 are accepted between letters.
            if (!kana && !hangul && c != ' ' && c != '\u3000')
                return false;
        }
        return true;
    }
}

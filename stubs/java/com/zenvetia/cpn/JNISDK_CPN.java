// Stand-in for the native phone-number formatter, which can't be had: numbers pass through as written; an extension after "ext"/"x"/"#"/"," is split off.
package com.zenvetia.cpn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNISDK_CPN {

    private static final Pattern EXTENSION = Pattern.compile("(?i)^(.*?\\d[^,#]*?)\\s*(?:,|#|ext\\.?|x)\\s*(\\d+)\\s*$");

    /**
     * Copies the number to out as it is (out is NUL padded; the caller trims).
     */
    public static int CutPhoneNumber(char[] in, char[] out, byte countryCode, boolean addCountryCode) {
        if (in == null || out == null)
            return -1;
        int n = Math.min(in.length, out.length);
        System.arraycopy(in, 0, out, 0, n);
        return n;
    }

    /**
     * Splits "number ext 123" into main and ext (both NUL padded). Without an extension the whole
     * number goes to main.
     */
    public static int CutExtension(char[] in, char[] main, char[] ext) {
        if (in == null || main == null || ext == null)
            return -1;
        String number = new String(in).trim();
        String mainPart = number, extPart = "";
        Matcher m = EXTENSION.matcher(number);
        if (m.matches()) {
            mainPart = m.group(1).trim();
            extPart = m.group(2);
        }
        mainPart.getChars(0, Math.min(mainPart.length(), main.length), main, 0);
        extPart.getChars(0, Math.min(extPart.length(), ext.length), ext, 0);
        return extPart.length() > 0 ? 1 : 0;
    }
}

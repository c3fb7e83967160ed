// Stand-in for the native address formatter, which can't be had: one format (street, city, state zip, country), country names from the JDK's locale data.
package com.zenvetia.addrconvert;

import java.util.Locale;

public class JNISDK_ADDR {

    /**
     * The address format id: formatId when one is given (>= 0), else 0, the one format known here.
     * When the country buffer holds no name, the name of the country code cc is written into it.
     */
    public static int AddressFormatID(char[] street, char[] city, char[] state, char[] zip, char[] country,
                                      int formatId, char[] cc, int recogLangOrFlag, int systemLanguage) {
        if (country != null && text(country).length() == 0 && cc != null) {
            String code = text(cc);
            if (code.length() == 2) {
                String name = new Locale("", code.toUpperCase(Locale.US)).getDisplayCountry(Locale.getDefault());
                if (!name.equalsIgnoreCase(code))
                    name.getChars(0, Math.min(name.length(), country.length), country, 0);
            }
        }
        return formatId >= 0 ? formatId : 0;
    }

    /**
     * Writes "street, city, state zip, country" (empty parts left out) into out.
     */
    public static int FullAddress(char[] street, char[] city, char[] state, char[] zip, char[] country,
                                  int formatId, char[] out) {
        if (out == null)
            return -1;
        String stateZip = join(" ", text(state), text(zip));
        String address = join(", ", text(street), text(city), stateZip, text(country));
        address.getChars(0, Math.min(address.length(), out.length), out, 0);
        return address.length() <= out.length ? 0 : -1;
    }

    /**
     * A one-line address a map search understands: "street, city, state zip, CC".
     */
    public static int GoogleMapAddress(char[] street, char[] city, char[] state, char[] zip, char[] cc, char[] out) {
        if (out == null)
            return -1;
        String address = join(", ", text(street), text(city), join(" ", text(state), text(zip)),
                text(cc).toUpperCase(Locale.US));
        if (address.length() == 0)
            return -1;
        address.getChars(0, Math.min(address.length(), out.length), out, 0);
        return 0;
    }

    private static String text(char[] chars) {
        if (chars == null)
            return "";
        int end = 0;
        while (end < chars.length && chars[end] != 0)
            end++;
        return new String(chars, 0, end).trim();
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(p);
        }
        return sb.toString();
    }
}

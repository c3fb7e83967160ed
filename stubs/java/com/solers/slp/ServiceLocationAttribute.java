// Stand-in for the jSLP attribute: an id and its values.
package com.solers.slp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Parses one item of an attribute list. Keywords get null values. Each value becomes an Integer
 * (at most nine digits), a Boolean, opaque bytes, or an unescaped string.
 */
public class ServiceLocationAttribute {
    private final String mId;
    private final Vector mValues;

    ServiceLocationAttribute(String id, Vector values) {
        mId = id;
        mValues = values;
    }

    /**
     * One item of an SLP attribute list: "(id=v1,v2)" or a keyword "id". Whole numbers become
     * Integers, true/false Booleans, "\FF..." opaque bytes, the rest strings (escapes undone).
     */
    static ServiceLocationAttribute parse(String item) {
        item = item.trim();
        if (!item.startsWith("(")) {
            return new ServiceLocationAttribute(unescape(item), null);
        }
        String inner = item.substring(1, item.endsWith(")") ? item.length() - 1 : item.length());
        int eq = inner.indexOf('=');
        if (eq < 0) {
            return new ServiceLocationAttribute(unescape(inner), null);
        }
        Vector values = new Vector();
        for (String value : inner.substring(eq + 1).split(",", -1)) {
            values.add(value(value));
        }
        return new ServiceLocationAttribute(unescape(inner.substring(0, eq)), values);
    }

    private static Object value(String text) {
        if (text.startsWith("\\FF") || text.startsWith("\\ff")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 3; i + 2 < text.length() + 1 && text.charAt(i) == '\\'; i += 3) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
            }
            return bytes.toByteArray();
        }
        if (text.matches("-?\\d{1,9}")) {
            return Integer.valueOf(text);
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        return unescape(text);
    }

    private static String unescape(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '\\' && i + 2 < raw.length) {
                bytes.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                bytes.write(raw[i]);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public String getId() {
        return mId;
    }

    public Vector getValues() {
        return mValues;
    }
}

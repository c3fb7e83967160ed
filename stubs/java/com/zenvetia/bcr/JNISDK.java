// Stand-in for the native card recognizer, which can't be had: it recognises nothing on a card image (no records) and parses e-mail signature text; the JPEG rotate/resize helpers do the real work with Bitmap.
package com.zenvetia.bcr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The recognizer's result is a record list in a char[] (out[0] = count; per record L,T,R,B, tag,
 * length, text; no rectangles for a signature).
 */
public class JNISDK {

    /**
     * Recognises no field: writes an empty record list and returns 0 (no rotation needed).
     */
    public static int Understanding_BizCard_Batch(byte[] dataDir, byte[] image, int isJpegOrOriginal, int zoom,
                                                  char[] out, byte angle, byte recogLang, byte transLang,
                                                  byte[] appSignature) {
        if (out == null || out.length == 0)
            return -1;
        if (image == null || image.length == 0)
            return -1;
        out[0] = 0;
        return 0;
    }

    public static int Connect(byte[] dbPath) {
        return 0;
    }

    public static int Disconnect() {
        return 0;
    }

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern WEB = Pattern.compile("(?i)\\b((?:https?://|www\\.)[^\\s,;]+)");
    private static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d ()./-]{5,}\\d");
    /** A closing line: one ending in a comma, or a sign-off such as "Kind regards" or "Thanks!". */
    private static final Pattern CLOSING = Pattern.compile("(?i).*,|(\\w+ )?(regards|best|thanks|cheers|sincerely)\\W*");

    /**
     * Reads the fields a plain e-mail signature states outright: e-mail addresses, web addresses,
     * phone numbers (a line naming mobile/cell or fax gives that kind) and the name on the first
     * line that is none of these nor a closing line. Writes them as records without rectangles and
     * returns their count (0 when there is none).
     */
    public static int ParsingSignature(char[] text, char[] out) {
        if (out == null || out.length == 0)
            return -1;
        out[0] = 0;
        if (text == null)
            return 0;
        String all = new String(text).replace("\0", "");
        ArrayList<char[]> records = new ArrayList<>();
        boolean nameFound = false;
        for (String rawLine : all.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.length() == 0)
                continue;
            boolean used = false;
            Matcher m = EMAIL.matcher(line);
            while (m.find()) {
                records.add(record('\u13c3', m.group()));
                used = true;
            }
            String rest = EMAIL.matcher(line).replaceAll(" ");
            m = WEB.matcher(rest);
            while (m.find()) {
                records.add(record('\u13c5', m.group(1)));
                used = true;
            }
            rest = WEB.matcher(rest).replaceAll(" ");
            m = PHONE.matcher(rest);
            String lower = line.toLowerCase();
            char phoneTag = lower.contains("fax") ? '\u13c0'
                    : (lower.contains("mobile") || lower.contains("cell") || lower.startsWith("m:") || lower.startsWith("m ")) ? '\u13c2'
                    : '\u13bf';
            while (m.find()) {
                records.add(record(phoneTag, m.group().trim()));
                used = true;
            }
            if (!used && !nameFound && !line.matches(".*\\d.*") && !CLOSING.matcher(line).matches()) {
                String[] words = line.split("\\s+");
                if (words.length <= 4) {
                    String last = words[words.length - 1];
                    String first = line.substring(0, line.lastIndexOf(last)).trim();
                    if (words.length > 1)
                        records.add(record('\u13d4', last));
                    records.add(record('\u13d5', words.length > 1 ? first : line));
                    nameFound = true;
                }
            }
        }
        int pos = 1, count = 0;
        for (char[] r : records) {
            if (pos + r.length > out.length)
                break;
            System.arraycopy(r, 0, out, pos, r.length);
            pos += r.length;
            count++;
        }
        out[0] = (char) count;
        return count;
    }

    private static char[] record(char tag, String text) {
        char[] r = new char[2 + text.length()];
        r[0] = tag;
        r[1] = (char) text.length();
        text.getChars(0, text.length(), r, 2);
        return r;
    }

    /**
     * Rotates the JPEG in jpeg by degrees (clockwise) and writes it to the file outPath.
     */
    public static int JpegBufferRotation(byte[] jpeg, int degrees, byte[] outPath) {
        if (jpeg == null || outPath == null)
            return -1;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return writeRotated(bitmap, degrees, path(outPath));
    }

    /**
     * Rotates the JPEG file inPath by degrees (clockwise) into outPath (which may be the same).
     */
    public static int JpegFileRotation(byte[] inPath, int degrees, byte[] outPath) {
        if (inPath == null || outPath == null)
            return -1;
        Bitmap bitmap = BitmapFactory.decodeFile(path(inPath));
        return writeRotated(bitmap, degrees, path(outPath));
    }

    /**
     * Decodes srcPath sampled down by sample, scales its long side down to maxLength and writes it
     * to dstPath as JPEG. Returns 0, or -1 when the source can't be read or written.
     */
    public static int JpegFileResize(byte[] srcPath, int sample, int maxLength, byte[] dstPath) {
        if (srcPath == null || dstPath == null)
            return -1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sample);
        Bitmap bitmap = BitmapFactory.decodeFile(path(srcPath), options);
        if (bitmap == null)
            return -1;
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxLength > 0 && longSide > maxLength) {
            float ratio = (float) maxLength / longSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }
        return write(bitmap, path(dstPath));
    }

    private static String path(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private static int writeRotated(Bitmap bitmap, int degrees, String outPath) {
        if (bitmap == null)
            return -1;
        int deg = ((degrees % 360) + 360) % 360;
        if (deg != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(deg);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap)
                bitmap.recycle();
            bitmap = rotated;
        }
        return write(bitmap, outPath);
    }

    private static int write(Bitmap bitmap, String outPath) {
        File file = new File(outPath);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            bitmap.recycle();
        }
    }
}

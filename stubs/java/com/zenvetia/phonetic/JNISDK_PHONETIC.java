// Stand-in for the native phonetic engine, which can't be had: it knows no readings (0xFFFF / not found / negative), so index letters and phonetic fields stay plain.
package com.zenvetia.phonetic;

public class JNISDK_PHONETIC {

    /** Korean reading (index consonant) of a character: none. */
    public static char KSFindVoice(char c, int mode) {
        return 0xFFFF;
    }

    /** Chinese reading of a character (1 Zhuyin, 2 Pinyin, 3 strokes): none. */
    public static char CHFindVoice(char c, int mode) {
        return 0xFFFF;
    }

    /** Japanese reading of a text: not found (only 1 means found). */
    public static byte JPFindVoice(char[] in, char[] out, byte[] dataDir, byte mode) {
        return 0;
    }

    /** Index of a Thai word's first consonant in UIDefs.THAI_TABLE: the consonant itself, or -1. */
    public static byte Thai2index(char[] word) {
        if (word == null || word.length == 0)
            return -1;
        for (char c : word) {
            if (c >= '\u0e01' && c <= '\u0e2e')
                return (byte) (c - '\u0e01');
        }
        return -1;
    }
}

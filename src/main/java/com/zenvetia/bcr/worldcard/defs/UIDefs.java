/*
 * Builds every index table once, when the class loads, from short literal alphabets. table fills
 * in the entries, and intervals or every turn a table into the list of its positions that get a
 * slot. The static fields are set in declaration order, so a table must be declared before
 * anything that reads it, as THAI_TABLE is before INDEX_BAR_TABLE_THAI.
 */
package com.zenvetia.bcr.worldcard.defs;

/**
 * The card holder's index bar: for each index mode, the section letters in their order
 * (INDEX_BAR_TABLE_*, as CardHolderAdapter writes the section titles) and the positions in that
 * table that get a slot of their own on the bar (INDEX_BAR_TABLE_INTERVALS_*). Local letters come
 * first, then A-Z, then "#". Also the kana tables that map katakana to hiragana by position, and
 * the Thai consonants that the phonetic engine's Thai2index indexes.
 */
public class UIDefs {

    private static final String LATIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * JAPAN_HIRAGANA and JAPAN_KATAKANA are aligned, so index i of one is the same kana as index i
     * of the other. HiraganaComparator relies on this to map katakana, so both strings must keep
     * the same length and order.
     */
    public static final char[] JAPAN_HIRAGANA = (
            "ぁあぃいぅうぇえぉおかがきぎくぐけげこごさざしじすずせぜそぞただちぢっつづてでとどなにぬねの"
            + "はばぱひびぴふぶぷへべぺほぼぽまみむめもゃやゅゆょよらりるれろゎわゐゑをん").toCharArray();

    public static final char[] JAPAN_KATAKANA = (
            "ァアィイゥウェエォオカガキギクグケゲコゴサザシジスズセゼソゾタダチヂッツヅテデトドナニヌネノ"
            + "ハバパヒビピフブプヘベペホボポマミムメモャヤュユョヨラリルレロヮワヰヱヲン").toCharArray();

    /** The Thai consonants ก (U+0E01) to ฮ (U+0E2E). */
    public static final char[] THAI_TABLE = range('\u0e01', '\u0e2e');

    public static final String[] INDEX_BAR_TABLE_ENGLISH = table("", false);
    /**
     * every(27, 0, 1) gives all 27 positions 0 to 26, so each Latin letter and "#" gets a slot.
     */
    public static final int[] INDEX_BAR_TABLE_INTERVALS_ENGLISH = every(INDEX_BAR_TABLE_ENGLISH.length, 0, 1);

    /** The initial consonants of Hangul. */
    public static final String[] INDEX_BAR_TABLE_KOREAN = table("ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ", false);
    /**
     * With the five double consonants skipped, 14 of the 19 local letters get a slot. Then come
     * Latin positions 19, 22, ..., 43, and "#" at 45 of the 46 entries.
     */
    public static final int[] INDEX_BAR_TABLE_INTERVALS_KOREAN = intervals(INDEX_BAR_TABLE_KOREAN, "ㄲㄸㅃㅆㅉ");

    /** The base kana that CardModelManager.getHiraganaIndex folds to. */
    public static final String[] INDEX_BAR_TABLE_JAPANESE = table(
            "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをん", false);
    /**
     * Only the ten row heads (あ, か, ..., わ) are left unskipped, so each row of the syllabary gets
     * one slot at the start of its run.
     */
    public static final int[] INDEX_BAR_TABLE_INTERVALS_JAPANESE = intervals(INDEX_BAR_TABLE_JAPANESE,
            "いうえおきくけこしすせそちつてとにぬねのひふへほみむめもゆよりるれろをん");

    public static final String[] INDEX_BAR_TABLE_ZHUYIN = table(new String(range('\u3105', '\u3129')), false);
    /**
     * The 37 Bopomofo symbols exceed 24, so intervals gives every second one a slot: positions 0,
     * 2, ..., 36.
     */
    public static final int[] INDEX_BAR_TABLE_INTERVALS_ZHUYIN = intervals(INDEX_BAR_TABLE_ZHUYIN, "");

    /** Stroke counts 1 to 48, written as numbers. */
    public static final String[] INDEX_BAR_TABLE_STROKE = table("", true);
    /**
     * The 48 stroke counts also exceed 24, so counts 1, 3, ..., 47 (positions 0 to 46, step 2) get
     * slots.
     */
    public static final int[] INDEX_BAR_TABLE_INTERVALS_STROKE = intervals(INDEX_BAR_TABLE_STROKE, "");

    public static final String[] INDEX_BAR_TABLE_THAI = table(new String(THAI_TABLE), false);
    /**
     * The 46 Thai consonants exceed 24, so 23 of them get slots, at positions 0, 2, ..., 44.
     */
    public static final int[] INDEX_BAR_TABLE_INTERVALS_THAI = intervals(INDEX_BAR_TABLE_THAI, "");

    /** A-Z, then Å, Ä, Ö as the Swedish alphabet ends. */
    public static final String[] INDEX_BAR_TABLE_SWEDEN = swedish();
    /**
     * All 30 Swedish entries get a slot.
     */
    public static final int[] INDEX_BAR_TABLE_INTERVALS_SWEDEN = every(INDEX_BAR_TABLE_SWEDEN.length, 0, 1);

    /**
     * Returns every char from first to last, both included.
     */
    private static char[] range(char first, char last) {
        char[] chars = new char[last - first + 1];
        for (char c = first; c <= last; c++)
            chars[c - first] = c;
        return chars;
    }

    /**
     * The size is the local count + 26 + 1; for example, Korean gives 19 + 26 + 1 = 46 entries,
     * with "#" always last.
     */
    private static String[] table(String local, boolean strokes) {
        int localCount = strokes ? 48 : local.length();
        String[] t = new String[localCount + LATIN.length() + 1];
        for (int i = 0; i < localCount; i++)
            t[i] = strokes ? String.valueOf(i + 1) : String.valueOf(local.charAt(i));
        for (int i = 0; i < LATIN.length(); i++)
            t[localCount + i] = String.valueOf(LATIN.charAt(i));
        t[t.length - 1] = "#";
        return t;
    }

    /**
     * Starts from the 27-entry English table but copies only its 26 Latin letters. It puts Å, Ä
     * and Ö at 26 to 28 and "#" at 29 of the 30 entries.
     */
    private static String[] swedish() {
        String[] t = table("", false);
        String[] s = new String[t.length + 3];
        System.arraycopy(t, 0, s, 0, LATIN.length());
        s[LATIN.length()] = "\u00c5";
        s[LATIN.length() + 1] = "\u00c4";
        s[LATIN.length() + 2] = "\u00d6";
        s[s.length - 1] = "#";
        return s;
    }

    /**
     * Returns from, from + step, ... below length, with the size rounded up; for example, length
     * 27, from 0 and step 1 give 27 positions.
     */
    private static int[] every(int length, int from, int step) {
        int[] r = new int[(length - from + step - 1) / step];
        for (int i = 0; i < r.length; i++)
            r[i] = from + i * step;
        return r;
    }

    /**
     * Local letters not in skipped each get a slot (for long local alphabets every second one),
     * then every third Latin letter, then "#".
     */
    private static int[] intervals(String[] table, String skipped) {
        // Every table ends with 26 Latin letters and "#", so everything before latinStart is
        // local.
        int latinStart = table.length - LATIN.length() - 1;
        java.util.ArrayList<Integer> slots = new java.util.ArrayList<>();
        int local = 0;
        for (int i = 0; i < latinStart; i++) {
            if (!skipped.contains(table[i]))
                local++;
        }
        // The first pass counts the unskipped local letters so the step is known. Above 24, only
        // every second unskipped letter gets a slot, with n counting unskipped letters only.
        int step = local > 24 ? 2 : 1, n = 0;
        for (int i = 0; i < latinStart; i++) {
            if (!skipped.contains(table[i]) && (n++ % step) == 0)
                slots.add(i);
        }
        // Latin letters get every third position starting at A (A, D, G, ..., Y), and "#" always
        // gets the last slot.
        for (int i = latinStart; i < table.length - 1; i += 3)
            slots.add(i);
        slots.add(table.length - 1);
        int[] r = new int[slots.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = slots.get(i);
        return r;
    }
}

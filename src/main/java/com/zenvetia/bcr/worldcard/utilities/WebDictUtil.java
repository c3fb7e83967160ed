/*
 * Maps the recognizer's language ids and device locale strings to the language codes of two web
 * translators, and sends the translation requests. LANGS gives both translators' codes by
 * recognizer id, and LANG_RES gives the display-name resource at the same index. The search
 * methods build a GET URL, read the whole reply as UTF-8, and take the translated pieces from the
 * JSON. Any failure is logged and turned into "".
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.util.Log;

import com.zenvetia.bcr.worldcard.team.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Language codes of the web translators (Google, Baidu) for the recognizer's language ids and
 * device locales, and the translation request itself. A failed request gives "", so the caller
 * keeps its text. The system properties webdict.google.url and webdict.baidu.url, when set, replace
 * the two translators' base addresses (the part before the path).
 */
public class WebDictUtil {
    private static final String TAG = "WebDictUtil";
    private static final String GOOGLE_URL = "https://translate.googleapis.com/";
    private static final String BAIDU_URL = "https://fanyi-api.baidu.com/";

    /** By recognizer language id: Google code, Baidu code. */
    private static final String[][] LANGS = {
            {"zh-TW", "cht"}, {"zh-TW", "cht"}, {"zh-CN", "zh"}, {"en", "en"}, {"de", "de"}, {"fr", "fra"},
            {"it", "it"}, {"es", "spa"}, {"no", "nor"}, {"hu", "hu"}, {"pl", "pl"}, {"sv", "swe"},
            {"nl", "nl"}, {"tr", "tr"}, {"ru", "ru"}, {"ja", "jp"}, {"ko", "kor"}, {"da", "dan"},
            {"fi", "fin"}, {"pt", "pt"}, {"el", "el"}, {"pt", "pt"}, {"es", "spa"}, {"cs", "cs"},
            {"sk", "sk"}, {"ar", "ara"}, {"th", "th"}};

    /**
     * Must stay parallel to LANGS, with the same 27 entries in the same order, because the reverse
     * lookups index both arrays with one i.
     */
    private static final int[] LANG_RES = {
            R.string.Lang_B5, R.string.Lang_HK, R.string.Lang_GB, R.string.Lang_EN, R.string.Lang_DE, R.string.Lang_FR,
            R.string.Lang_IT, R.string.Lang_ES, R.string.Lang_NO, R.string.Lang_HU, R.string.Lang_PL, R.string.Lang_SE,
            R.string.Lang_NL, R.string.Lang_TR, R.string.Lang_RU, R.string.Lang_JP, R.string.Lang_KS, R.string.Lang_DK,
            R.string.Lang_FI, R.string.Lang_PT, R.string.Lang_GR, R.string.Lang_BR, R.string.Lang_MX, R.string.Lang_CZ,
            R.string.Lang_SK, R.string.Lang_AR, R.string.Lang_TH};

    public static String queryLangByGoogle(Byte languageID) {
        // A Java byte is signed, so ids above 127 arrive negative and, like null or an id past the
        // table, give "auto"; id 15 gives "ja".
        int id = languageID == null ? -1 : languageID;
        return (id >= 0 && id < LANGS.length) ? LANGS[id][0] : "auto";
    }

    public static String queryLangByBaidu(Byte languageID) {
        int id = languageID == null ? -1 : languageID;
        return (id >= 0 && id < LANGS.length) ? LANGS[id][1] : "auto";
    }

    /**
     * A locale string such as "zh_TW" or "en_US" to Google's code ("zh-TW", "en").
     */
    public static String MappingLangForGoogle(String locale) {
        if (locale == null)
            return "en";
        // "zh-Hant-TW" becomes parts {"zh","Hant","TW"}, and only the first part decides the code,
        // except for Chinese.
        String[] parts = locale.replace('-', '_').split("_");
        String lang = parts[0].toLowerCase(Locale.US);
        if (lang.equals("zh")) {
            // The script or region decides between simplified and traditional; any Chinese locale
            // without CN, SG or Hans, including plain "zh", gives "zh-TW".
            boolean simplified = locale.contains("CN") || locale.contains("SG") || locale.contains("Hans");
            return simplified ? "zh-CN" : "zh-TW";
        }
        if (lang.equals("nb") || lang.equals("nn"))
            return "no";
        if (lang.equals("in"))
            return "id";
        if (lang.equals("iw"))
            return "he";
        // An empty locale string splits to a single "" and falls back to "en".
        return lang.length() > 0 ? lang : "en";
    }

    public static String MappingLangForBaidu(String locale) {
        String google = MappingLangForGoogle(locale);
        // The first match wins, so "zh-TW" gives "cht"; a code missing from LANGS, such as "id",
        // is returned unchanged.
        for (String[] l : LANGS) {
            if (l[0].equals(google))
                return l[1];
        }
        return google;
    }

    /**
     * The string resource naming the language of a Google code, 0 when there is none.
     */
    public static int queryLangResourceIDByGoogle(String code) {
        for (int i = 0; i < LANGS.length; i++) {
            // Because the first match wins, "zh-TW" always resolves to Lang_B5, never Lang_HK, and
            // "pt" to Lang_PT, never Lang_BR.
            if (LANGS[i][0].equalsIgnoreCase(code))
                return LANG_RES[i];
        }
        return 0;
    }

    public static int queryLangResourceIDByBaidu(String code) {
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i][1].equalsIgnoreCase(code))
                return LANG_RES[i];
        }
        return 0;
    }

    /**
     * The text translated by Google's web translator, "" when it can't be reached or gives
     * nothing.
     */
    public static String searchGoogleDic(String srcLang, String destLang, String text) {
        try {
            String reply = get(System.getProperty("webdict.google.url", GOOGLE_URL) + "translate_a/single?client=gtx&dt=t&sl=" + enc(srcLang) + "&tl=" + enc(destLang) + "&q=" + enc(text));
            // Element 0 of the reply is an array of sentence entries, each holding its translated
            // text at index 0; the loop joins them in order.
            JSONArray sentences = new JSONArray(reply).getJSONArray(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sentences.length(); i++)
                sb.append(sentences.getJSONArray(i).optString(0, ""));
            return sb.toString();
        } catch (Exception e) {
            Log.d(TAG, "searchGoogleDic: " + e.getMessage());
            return "";
        }
    }

    /**
     * The text translated by Baidu's web translator, "" when it can't be reached or refuses.
     */
    public static String searchBaiduDic(String srcLang, String destLang, String text) {
        try {
            String reply = get(System.getProperty("webdict.baidu.url", BAIDU_URL) + "api/trans/vip/translate?from=" + enc(srcLang) + "&to=" + enc(destLang) + "&q=" + enc(text));
            // A reply without trans_result, such as an error object, gives "" instead of throwing.
            JSONArray results = new JSONObject(reply).optJSONArray("trans_result");
            if (results == null)
                return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < results.length(); i++)
                sb.append(results.getJSONObject(i).optString("dst", ""));
            return sb.toString();
        } catch (Exception e) {
            Log.d(TAG, "searchBaiduDic: " + e.getMessage());
            return "";
        }
    }

    private static String enc(String s) throws java.io.UnsupportedEncodingException {
        // null becomes an empty parameter; spaces encode as "+".
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String get(String url) throws java.io.IOException {
        // Each call opens its own connection and disconnects in finally; it is blocking I/O, so it
        // must not run on the main thread.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // getInputStream throws for an HTTP error status, and the search methods catch that and
        // return "".
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Supplies country codes and localized country names for address fields, plus the language ids
 * that go with them. LANGUAGE_LOCALES ties each recognizer language id to a locale, and the
 * language and country lookups all work through it. The user's recent choices are kept in one
 * comma-separated preference: updateUserDefineCountryCode writes it, and the default-country and
 * frequent-list methods read it first. Country names come from the platform's Locale data, and
 * getFullAddress hands the address parts to the native JNISDK_ADDR formatter.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.worldcard.defs.PreferenceIDs;
import com.zenvetia.bcr.worldcard.team.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Country codes and names for addresses. Languages are the recognizer's language ids
 * (0 Traditional Chinese, 2 Simplified Chinese, 3 English, 15 Japanese, 16 Korean, ...; -1 the
 * device language). Country codes are the two-letter ISO codes, kept in lower case.
 */
public class AddressUtil {

    /** Locale of each recognizer language id, by id. */
    private static final String[] LANGUAGE_LOCALES = {
            "zh-TW", "zh-HK", "zh-CN", "en-US", "de-DE", "fr-FR", "it-IT", "es-ES", "nb-NO", "hu-HU",
            "pl-PL", "sv-SE", "nl-NL", "tr-TR", "ru-RU", "ja-JP", "ko-KR", "da-DK", "fi-FI", "pt-PT",
            "el-GR", "pt-BR", "es-MX", "cs-CZ", "sk-SK", "ar-SA", "th-TH"};

    /** The code of the "other countries" entry that ends the frequently used list. */
    private static final String MORE_COUNTRIES = "0";

    /**
     * An id outside the 27-entry table, such as -1 or 27, falls back to the device locale.
     */
    static Locale getLocaleOfLanguage(int language) {
        if (language < 0 || language >= LANGUAGE_LOCALES.length)
            return Locale.getDefault();
        return Locale.forLanguageTag(LANGUAGE_LOCALES[language]);
    }

    /**
     * The recognizer language id of the device language (3, English, when there is none).
     */
    public static int getLocalDefaultLanguage(Context context) {
        Locale locale = Locale.getDefault();
        int byLanguage = -1;
        // An exact language and country match returns at once; otherwise the first id with the
        // same language is kept. So a device in zh-SG gets 0 (zh-TW), and one in en-GB gets 3.
        for (int i = 0; i < LANGUAGE_LOCALES.length; i++) {
            Locale l = Locale.forLanguageTag(LANGUAGE_LOCALES[i]);
            if (!l.getLanguage().equals(locale.getLanguage()))
                continue;
            if (l.getCountry().equals(locale.getCountry()))
                return i;
            if (byLanguage == -1)
                byLanguage = i;
        }
        return byLanguage == -1 ? 3 : byLanguage;
    }

    /**
     * The Windows language id (LCID) of the device language, 1033 (en-US) when unknown.
     */
    public static short getSystemLanguage() {
        // Chinese is split by country and script: CN, SG or the Hans script share one id, HK has
        // its own, and every other Chinese region gets a third.
        Locale l = Locale.getDefault();
        String lang = l.getLanguage(), country = l.getCountry();
        switch (lang) {
            case "zh":
                if (country.equals("CN") || country.equals("SG") || "Hans".equals(l.getScript()))
                    return 2052;
                return (short) (country.equals("HK") ? 3076 : 1028);
            case "ja": return 1041;
            case "ko": return 1042;
            case "de": return 1031;
            case "fr": return 1036;
            case "it": return 1040;
            case "es": return (short) (country.equals("MX") ? 2058 : 3082);
            case "nl": return 1043;
            case "pt": return (short) (country.equals("BR") ? 1046 : 2070);
            case "ru": return 1049;
            case "sv": return 1053;
            case "th": return 1054;
            case "tr": return 1055;
            case "pl": return 1045;
            case "hu": return 1038;
            case "cs": return 1029;
            case "sk": return 1051;
            case "da": return 1030;
            case "fi": return 1035;
            // The Norwegian codes "nb" and "no" give the same id.
            case "nb": case "no": return 1044;
            case "el": return 1032;
            case "ar": return 1025;
            case "en": return (short) (country.equals("GB") ? 2057 : 1033);
            default: return 1033;
        }
    }

    /**
     * The recognizer language id whose country is countryCode, -1 when none is.
     */
    public static byte getSystemCountryCode(String countryCode) {
        // Compares only the country part of each table locale, trimmed and ignoring letter case,
        // so "jp" gives 15, "CN" gives 2 and "br" gives 21.
        if (!StringUtil.isValid(countryCode))
            return -1;
        for (int i = 0; i < LANGUAGE_LOCALES.length; i++) {
            if (Locale.forLanguageTag(LANGUAGE_LOCALES[i]).getCountry().equalsIgnoreCase(countryCode.trim()))
                return (byte) i;
        }
        return -1;
    }

    /**
     * The country the user last chose, else the SIM's or network's, else the device locale's.
     */
    public static String getDefaultCountryCode(Context context) {
        // A stored user choice always wins over the SIM, the network and the locale.
        String[] userDefined = getUserDefineCountryCodes(context);
        if (userDefined.length > 0)
            return userDefined[0];
        // Any exception from the telephony lookups is printed, and the locale fallback is used
        // instead.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The SIM country is tried before the network country; both are lower-cased to
                // match the stored codes.
                if (StringUtil.isValid(tm.getSimCountryIso()))
                    return tm.getSimCountryIso().toLowerCase(Locale.US);
                if (StringUtil.isValid(tm.getNetworkCountryIso()))
                    return tm.getNetworkCountryIso().toLowerCase(Locale.US);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String country = Locale.getDefault().getCountry();
        // A locale with no country gives "us".
        return StringUtil.isValid(country) ? country.toLowerCase(Locale.US) : "us";
    }

    /**
     * The country of the front-side recognition language setting.
     */
    public static String getDefaultCountryCodeByRecog(Context context) {
        // The setting reads -1 when it was never saved, and any id outside the table falls back to
        // getDefaultCountryCode; for example, id 1 gives "hk".
        int language = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PreferenceIDs.RECOGNIZE_LANGUAGE, -1);
        if (language < 0 || language >= LANGUAGE_LOCALES.length)
            return getDefaultCountryCode(context);
        return getLocaleOfLanguage(language).getCountry().toLowerCase(Locale.US);
    }

    /**
     * The name of the country in the given language; "" for an empty or unknown code.
     */
    public static String queryCountryNameByCode(Context context, String countryCode, int language) {
        if (!StringUtil.isValid(countryCode))
            return "";
        // The code is upper-cased for the ISO list, so " jp " and "JP" give the same name; a code
        // missing from that list returns "".
        String code = countryCode.trim().toUpperCase(Locale.US);
        if (!Arrays.asList(Locale.getISOCountries()).contains(code))
            return "";
        // The name is localized by the recognizer language: "de" with language 3 gives the English
        // name, and with 15 the Japanese one.
        return new Locale("", code).getDisplayCountry(getLocaleOfLanguage(language));
    }

    /**
     * One line of address through the address formatter. fullCountry false leaves the country
     * out.
     */
    public static String getFullAddress(String street, String city, String state, String zip, String country,
                                        String countryCode, int formatId, int recogLang, short systemLanguage,
                                        boolean fullCountry) {
        // The country slot is null when fullCountry is false, and the formatter then receives an
        // empty array for it.
        String[] parts = {street, city, state, zip, fullCountry ? country : null};
        char[][] chars = new char[5][];
        // The output buffer holds every present part plus two characters each, with 16 spare:
        // street "1 Main St" (9) and city "Springfield" (11) give 16 + 11 + 13 = 40.
        int total = 16;
        for (int i = 0; i < parts.length; i++) {
            if (StringUtil.isValid(parts[i])) {
                chars[i] = parts[i].trim().toCharArray();
                total += chars[i].length + 2;
            }
        }
        char[] out = new char[total];
        JNISDK_ADDR.FullAddress(chars[0], chars[1], chars[2], chars[3], chars[4] == null ? new char[0] : chars[4],
                formatId, out);
        // trim() also strips the NUL characters left at the end of an unfilled buffer, because
        // they sort below the space character.
        return String.valueOf(out).trim();
    }

    /**
     * The countries offered first: the field's own, those the user chose before and the default,
     * then an entry that opens the list of all countries.
     */
    public static String[] getFrequentlyDisplayCountryCodeTable(Context context, String countryCode, int language) {
        // The field's country comes first when it is a known code, then the stored choices, then
        // the default when it is new and known, and MORE_COUNTRIES always comes last. Example:
        // field "jp", stored "us,tw" and default "tw" give jp, us, tw, 0.
        ArrayList<String> codes = new ArrayList<>();
        if (StringUtil.isValid(countryCode) && StringUtil.isValid(queryCountryNameByCode(context, countryCode, language)))
            codes.add(countryCode.trim().toLowerCase(Locale.US));
        for (String c : getUserDefineCountryCodes(context)) {
            if (!codes.contains(c))
                codes.add(c);
        }
        String def = getDefaultCountryCode(context);
        if (!codes.contains(def) && StringUtil.isValid(queryCountryNameByCode(context, def, language)))
            codes.add(def);
        codes.add(MORE_COUNTRIES);
        return codes.toArray(new String[0]);
    }

    public static String[] getFrequentlyCountryNameTable(Context context, String countryCode, int language) {
        String[] codes = getFrequentlyDisplayCountryCodeTable(context, countryCode, language);
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // The MORE_COUNTRIES entry gets the "other" label instead of a country name, so names
            // and codes stay aligned by index.
            names[i] = MORE_COUNTRIES.equals(codes[i]) ? context.getString(R.string.Com_Other)
                    : queryCountryNameByCode(context, codes[i], language);
        }
        return names;
    }

    /**
     * Every country, ordered by its name in the device language.
     */
    public static String[] getSecondDisplayCountryCodeTable(Context context) {
        String[] iso = Locale.getISOCountries();
        final Locale locale = Locale.getDefault();
        // A Collator orders names by the rules of the device language rather than by character
        // codes.
        final Collator collator = Collator.getInstance(locale);
        Arrays.sort(iso, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(new Locale("", a).getDisplayCountry(locale), new Locale("", b).getDisplayCountry(locale));
            }
        });
        String[] codes = new String[iso.length];
        for (int i = 0; i < iso.length; i++)
            codes[i] = iso[i].toLowerCase(Locale.US);
        return codes;
    }

    /**
     * The names use the given language while the order follows the device language, so with a
     * different language the list may not read alphabetically.
     */
    public static String[] getSecondDisplayCountryNameTable(Context context, int language) {
        String[] codes = getSecondDisplayCountryCodeTable(context);
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++)
            names[i] = queryCountryNameByCode(context, codes[i], language);
        return names;
    }

    /**
     * Puts the chosen country first in the user's list (at most MAX_USER_DEFINE_COUNTRYCODE).
     */
    public static void updateUserDefineCountryCode(Context context, String countryCode) {
        // Empty input and the MORE_COUNTRIES entry are ignored.
        if (!StringUtil.isValid(countryCode) || MORE_COUNTRIES.equals(countryCode))
            return;
        ArrayList<String> codes = new ArrayList<>(Arrays.asList(getUserDefineCountryCodes(context)));
        String code = countryCode.trim().toLowerCase(Locale.US);
        // Removing the code first keeps each code once: with "us,tw" stored, choosing "tw" gives
        // "tw,us". The list is then trimmed from the end to the maximum.
        codes.remove(code);
        codes.add(0, code);
        while (codes.size() > PreferenceIDs.MAX_USER_DEFINE_COUNTRYCODE)
            codes.remove(codes.size() - 1);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        pref.edit().putString(PreferenceIDs.CUSTOM_COUNTRYCODE, String.join(",", codes)).apply();
    }

    private static String[] getUserDefineCountryCodes(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PreferenceIDs.CUSTOM_COUNTRYCODE, "");
        // An empty preference gives an empty array, since splitting an empty string would yield
        // one empty code.
        return stored.length() == 0 ? new String[0] : stored.split(",");
    }
}

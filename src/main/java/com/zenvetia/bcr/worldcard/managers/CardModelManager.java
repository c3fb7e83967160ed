/*
 * Static helpers for business-card data. They turn numeric field types, subtypes and data slot
 * indices into localized labels, and sort a card's fields into a fixed 17-slot normalized list
 * that they then test, filter and clean. They also build display names and addresses, export cards
 * to files, and map locales to recognition kernel IDs and phonetic section keys. The normalized
 * list links several methods: createNormalizedFields fills the slots in a fixed order, and
 * getFieldTypeByNormalizedFieldsOrdinal and createDefaultNormalizedField turn a slot index back
 * into a field type. The emptiness, duplicate and rect-removal methods walk the slots by that same
 * index. Address text and phonetic keys come from the native JNISDK_ADDR and JNISDK_PHONETIC
 * calls, which fill char buffers sized by the caller and trimmed afterwards, and the only shared
 * state is the pair of static language lists rebuilt together by initKernelSupportLanguage.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.exchange.CSV_IO;
import com.zenvetia.bcr.worldcard.exchange.Excel_IO;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import com.zenvetia.retrofit.models.CustomFieldDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every member is static, so the two language lists below are shared by
 * every caller in the process.
 */
public class CardModelManager {
    /**
     * Recognition kernel IDs in group order. initKernelSupportLanguage clears and refills this
     * list in place, so a reference obtained earlier from the getter sees later rebuilds.
     */
    private static List<Integer> mSupportRecogLangTable = new ArrayList<>();
    /**
     * Display names read from the group string arrays, appended in the same group order as the
     * kernel IDs. A group's names and its IDs are added independently, so positions in the two
     * lists need not line up.
     */
    private static List<String> mSupportRecogLangName = new ArrayList<>();

    /**
     * Builds both lists lazily the first time the ID list is empty. After that it returns the same
     * list object on each call, so callers share it and must not modify it.
     */
    public static List<Integer> getSupportRecogLangTable(Context context) {
        if (mSupportRecogLangTable == null || mSupportRecogLangTable.size() <= 0)
            initKernelSupportLanguage(context);
        return mSupportRecogLangTable;
    }

    /**
     * Passing isResetLanguage as true rereads the string arrays through the given context, so the
     * names follow that context's current resources. A reset also clears and refills the kernel ID
     * list returned by getSupportRecogLangTable.
     */
    public static List<String> getSupportRecogLangName(Context context, boolean isResetLanguage) {
        if (mSupportRecogLangName == null || mSupportRecogLangName.size() <= 0 || isResetLanguage)
            initKernelSupportLanguage(context);
        return mSupportRecogLangName;
    }

    /**
     * Clearing before refilling keeps repeated calls from appending duplicates. The order of the
     * calls below sets the order of the entries, starting with group 0's names and kernel ID 3.
     */
    private static void initKernelSupportLanguage(Context context) {
        if (mSupportRecogLangTable == null)
            mSupportRecogLangTable = new ArrayList<>();
        else
            mSupportRecogLangTable.clear();

        if (mSupportRecogLangName == null)
            mSupportRecogLangName = new ArrayList<>();
        else
            mSupportRecogLangName.clear();


        // Groups are added in this order, not in numeric order: 0, 1, 9, 10, then 3 to 8, 11 and
        // 13. So the JAPAN_LANGUAGE_ARRAY names and kernel ID 15 come right after the TRADCHINESE
        // group.
        getSupportLangTable(context, 0, R.array.ENGLISH_LANGUAGE_ARRAY);
        getSupportLangTable(context, 1, R.array.TRADCHINESE_LANGUAGE_ARRAY);
        getSupportLangTable(context, 9, R.array.JAPAN_LANGUAGE_ARRAY);
        getSupportLangTable(context, 10, R.array.KOREAN_LANGUAGE_ARRAY);
        getSupportLangTable(context, 3, R.array.WESTEUP_LANGUAGE_ARRAY);
        getSupportLangTable(context, 4, R.array.EASTEUP_LANGUAGE_ARRAY);
        getSupportLangTable(context, 5, R.array.NORTHEUP_LANGUAGE_ARRAY);
        getSupportLangTable(context, 6, R.array.AME_LANGUAGE_ARRAY);
        getSupportLangTable(context, 7, R.array.RUSSIA_LANGUAGE_ARRAY);
        getSupportLangTable(context, 8, R.array.GREEK_LANGUAGE_ARRAY);
        getSupportLangTable(context, 11, R.array.TURKEY_LANGUAGE_ARRAY);
        getSupportLangTable(context, 13, R.array.THAI_LANGUAGE_ARRAY);
    }

    // Appends the language names of a group and the recognition kernel IDs belonging to it
    private static void getSupportLangTable(Context context, int languageField, int resLanguageNameTable) {
        // Every string of the array is appended, so the name list grows by the array's length
        // while the ID list grows by the fixed count of the matching case below.
        String[] langTable = context.getResources().getStringArray(resLanguageNameTable);
        for (String language : langTable) {
            mSupportRecogLangName.add(language);
        }

        // Kernel IDs per group, as getResIDFromKernelID decodes them: group 1 adds 0, 2, 1
        // (Lang_B5, Lang_GB, Lang_HK), group 3 adds Lang_DE, FR, IT, ES, NL and PT, group 4 adds
        // HU, PL, CZ, SK, group 5 adds NO, SE, DK, FI, and group 6 adds BR and MX. A group number
        // with no case adds names but no IDs.
        switch (languageField) {
            case 0:
                mSupportRecogLangTable.add(3);
                break;
            case 1:
                mSupportRecogLangTable.add(0);
                mSupportRecogLangTable.add(2);
                mSupportRecogLangTable.add(1);
                break;
            case 3:
                mSupportRecogLangTable.add(4);
                mSupportRecogLangTable.add(5);
                mSupportRecogLangTable.add(6);
                mSupportRecogLangTable.add(7);
                mSupportRecogLangTable.add(12);
                mSupportRecogLangTable.add(19);
                break;
            case 4:
                mSupportRecogLangTable.add(9);
                mSupportRecogLangTable.add(10);
                mSupportRecogLangTable.add(23);
                mSupportRecogLangTable.add(24);
                break;
            case 5:
                mSupportRecogLangTable.add(8);
                mSupportRecogLangTable.add(11);
                mSupportRecogLangTable.add(17);
                mSupportRecogLangTable.add(18);
                break;

            case 6:
                mSupportRecogLangTable.add(21);
                mSupportRecogLangTable.add(22);
                break;
            case 7:
                mSupportRecogLangTable.add(14);
                break;
            case 8:
                mSupportRecogLangTable.add(20);
                break;
            case 9:
                mSupportRecogLangTable.add(15);
                break;
            case 10:
                mSupportRecogLangTable.add(16);
                break;
            case 11:
                mSupportRecogLangTable.add(13);
                break;
            case 12:
                mSupportRecogLangTable.add(25);
                break;
            case 13:
                mSupportRecogLangTable.add(26);
                break;
        }
    }

    /**
     * Tests only the first character, so "A王" gives false and "王A" gives true. Null input, or a
     * string StringUtil.isValid rejects, gives false.
     */
    public static boolean isCJKString(String in) {
        if (!StringUtil.isValid(in))
            return false;
        boolean result = false;
        // The ranges are Unicode blocks: CJK ideographs and their extension and compatibility
        // forms, half-width katakana and half-width Hangul, Bopomofo, hiragana and katakana with
        // the katakana phonetic extensions, Hangul syllables, and both Hangul jamo blocks. Each
        // test runs independently, and any hit sets the result.
        char c = in.charAt(0);
        if ((c >= 0x3400) && (c <= 0x4db5)) {
            result = true;
        }
        if ((c >= 0x4e00) && (c <= 0x9fbb)) {
            result = true;
        }
        if ((c >= 0xf900) && (c <= 0xfa2d)) {
            result = true;
        }
        if ((c >= 0xfa30) && (c <= 0xfa6a)) {
            result = true;
        }
        if ((c >= 0xfa70) && (c <= 0xfad9)) {
            result = true;
        }
        if ((c >= 0xff66) && (c <= 0xff9d)) {
            result = true;
        }
        if ((c >= 0xffa1) && (c <= 0xffdc)) {
            result = true;
        }
        if ((c >= 0x3100) && (c <= 0x312f)) {
            result = true;
        }
        if ((c >= 0x3040) && (c <= 0x30ff)) {
            result = true;
        }
        if ((c >= 0x31f0) && (c <= 0x31ff)) {
            result = true;
        }
        if ((c >= 0xAC00) && (c <= 0xD7AF)) {
            result = true;
        }
        if ((c >= 0x1100) && (c <= 0x11ff)) {
            result = true;
        }
        if ((c >= 0x3130) && (c <= 0x318f)) {
            result = true;
        }

        return result;
    }

    /**
     * A name counts as western when none of the three parts starts with a CJK character according
     * to isCJKString. Null or empty parts count as western, so three empty parts give true.
     */
    public static boolean isWesternName(Context ctx, String firstName, String lastName, String chineseName) {
        boolean isWestern = true;

        if (CardModelManager.isCJKString(firstName))
            return false;
        if (CardModelManager.isCJKString(lastName))
            return false;
        if (CardModelManager.isCJKString(chineseName))
            return false;
        return isWestern;
    }

    /**
     * Joins last name and first name only when the first name starts with a CJK character: last
     * name "王" and first name "小明" give "王小明" with no space. A non-CJK first name is returned
     * alone, so ("Ann", "Lee") gives "Ann". A null or empty first name falls back to the last
     * name, and when both are empty the result is "".
     */
    public static String getCombinedFirstName(String firstName, String lastName) {
        String firstFullName = "";

        if (firstName != null && firstName.length() > 0) {
            if (CardModelManager.isCJKString(firstName)) {
                String last = "";
                if (StringUtil.isValid(lastName))
                    last = lastName;

                if (StringUtil.isValid(firstName))
                    firstFullName = last + firstName;
                else
                    firstFullName = last;
            } else {
                if (StringUtil.isValid(firstName))
                    firstFullName = firstName;
            }
        } else {
            if (lastName != null && lastName.length() > 0)
                firstFullName = lastName;
        }
        return firstFullName;
    }

    /**
     * Reads the name-order preference by script: the western order when isWesternName holds, the
     * eastern order otherwise, both from AppPreferenceManager. It then hands off to the
     * five-argument overload.
     */
    public static String getCombinedFullName(Context ctx, String firstName, String lastName, String chineseName) {
        boolean isWestern = CardModelManager.isWesternName(ctx, firstName, lastName, chineseName);
        int nameOrder;
        if (isWestern)
            nameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(ctx);
        else
            nameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(ctx);

        return getCombinedFullName(ctx, firstName, lastName, chineseName, nameOrder);
    }


    /**
     * nameOrder 0 puts the combined first name before chineseName; any other value puts
     * chineseName first. A space separates the two parts only for western names, so ("Ann", "Lee",
     * "Jo", 0) gives "Ann Jo" while CJK parts are joined directly. Missing parts are skipped, so a
     * single part never gets a stray space.
     */
    public static String getCombinedFullName(Context ctx, String firstName, String lastName, String chineseName, int nameOrder) {
        String fullName = "";

        boolean isWestern = CardModelManager.isWesternName(ctx, firstName, lastName, chineseName);
        String firstFullName = getCombinedFirstName(firstName, lastName);

        if (nameOrder == 0) {
            if (StringUtil.isValid(firstFullName)) {
                fullName += firstFullName;
            }
            if (StringUtil.isValid(chineseName)) {
                if (StringUtil.isValid(fullName) && isWestern)
                    fullName += " ";
                fullName += chineseName;
            }
        } else {
            if (StringUtil.isValid(chineseName)) {
                fullName += chineseName;
            }
            if (StringUtil.isValid(firstFullName)) {
                if (StringUtil.isValid(fullName) && isWestern)
                    fullName += " ";
                fullName += firstFullName;
            }
        }
        return fullName;
    }

    /**
     * Maps a field type code to its localized label. Types 2 and 100 share the company label, and
     * codes with no case, such as 12 or 101 to 103, give an empty string.
     */
    public static String getCardFieldTypeString(Context ctx, int type) {
        String typeDescription = "";

        switch (type) {
            case 1:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Name);
                break;
            case 2:
            case 100:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Company);
                break;
            case 3:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Address);
                break;
            case 6:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Phone);
                break;
            case 7:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Email);
                break;
            case 8:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Web);
                break;
            case 9:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_InstantMessage);
                break;
            case 14:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_CompanyRegistrationNumber);
                break;
            case 15:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_SocialNetwork);
                break;
            case 104:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Birthday);
                break;
            case 10:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Date);
                break;
            case 105:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Nickname);
                break;
            case 11:
                typeDescription = ctx.getResources().getString(R.string.Com_FieldType_Note);
                break;
            default:
                break;
        }

        return typeDescription;
    }

    /**
     * Subtype codes are the type times 100 plus a small number: phone type 6 uses 601 to 611, and
     * social network type 15 uses 1501 to 1506. A subtype that does not belong to its type gives
     * "", except for social network, whose unknown subtypes fall back to the Other label. Types
     * with no case also give "".
     */
    public static String getCardFieldSubTypeString(Context ctx, int type, int subType) {
        String subTypeDescription = "";

        switch (type) {
            case 6:
                switch (subType) {
                    case 601:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Work);
                        break;
                    case 602:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Home);
                        break;
                    case 603:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Mobile);
                        break;
                    case 604:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Main);
                        break;
                    case 605:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_IPhone);
                        break;
                    case 606:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Pager);
                        break;
                    case 607:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_WorkFax);
                        break;
                    case 608:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_HomeFax);
                        break;
                    case 611:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_GoogleVoice);
                        break;
                    case 609:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Other);
                        break;
                    default:
                        subTypeDescription = "";
                        break;
                }
                break;
            case 3:
                switch (subType) {
                    case 301:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Work);
                        break;
                    case 302:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Home);
                        break;
                    case 303:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Other);
                        break;
                    default:
                        subTypeDescription = "";
                        break;
                }
                break;
            case 7:
                switch (subType) {
                    case 701:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Work);
                        break;
                    case 702:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Home);
                        break;
                    case 703:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Other);
                        break;
                    default:
                        subTypeDescription = "";
                        break;
                }
                break;
            case 8:
                switch (subType) {
                    case 801:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Homepage);
                        break;
                    case 802:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Work);
                        break;
                    case 803:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Home);
                        break;
                    case 809:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Blog);
                        break;
                    case 810:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Profile);
                        break;
                    case 804:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Other);
                        break;
                    default:
                        subTypeDescription = "";
                        break;
                }
                break;
            case 9:
                switch (subType) {
                    case 901:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Skype);
                        break;
                    case 902:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_MSN);
                        break;
                    case 903:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Yahoo);
                        break;
                    case 904:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_ICQ);
                        break;
                    case 905:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_QQ);
                        break;
                    case 906:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Jabber);
                        break;
                    case 907:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_GoogleTalk);
                        break;
                    case 908:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_AIM);
                        break;
                    case 911:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_GaduGadu);
                        break;
                    case 909:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Other);
                        break;
                    default:
                        subTypeDescription = "";
                        break;
                }
                break;
            case 15:
                switch (subType) {
                    case 1502:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Facebook);
                        break;
                    case 1501:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Twitter);
                        break;
                    case 1504:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_LinkedIn);
                        break;
                    case 1505:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Myspace);
                        break;
                    case 1503:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Flickr);
                        break;
                    case 1506:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Weibo);
                        break;
                    default:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Other);
                        break;
                }
                break;
            case 10:
                switch (subType) {
                    case 1002:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Anniversary);
                        break;
                    case 1003:
                        subTypeDescription = ctx.getResources().getString(R.string.Com_FieldSubType_Other);
                        break;
                    default:
                        subTypeDescription = "";
                        break;
                }
                break;
            default:
                break;
        }

        return subTypeDescription;
    }

    /**
     * Labels one slot of a multi-part field's mData array, chosen by index: name slots 0 to 5 and
     * 7, company slots 1, 2, 4 and 6 under type 100, and address slots 0 to 5. Indices and types
     * not listed give "", and that includes company type 2.
     */
    public static String getCardFieldDataString(Context ctx, int type, int index, String country) {
        String fieldDataDescription = "";

        switch (type) {
            case 1:
                switch (index) {
                    case 0:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_PrefixName);
                        break;
                    case 1:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_FirstName);
                        break;
                    case 2:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_MiddleName);
                        break;
                    case 3:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_LastName);
                        break;
                    case 4:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_SuffixName);
                        break;
                    case 5:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_FirstPhoneticName);
                        break;
                    case 7:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_LastPhoneticName);
                        break;
                }
                break;
            case 100:
                switch (index) {
                    case 1:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_CompanyName);
                        break;
                    case 2:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_CompanyPhoneticName);
                        break;
                    case 4:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_Department);
                        break;
                    case 6:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_JobTitle);
                        break;
                }
                break;
            case 3:
                switch (index) {
                    case 0:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_Street);
                        break;
                    // Only the city and province slots depend on the country. A code equal to TW
                    // or JP, ignoring case, swaps in the Taiwan or Japan wording, because
                    // Locale.TAIWAN and Locale.JAPAN report those codes. Any other code, or no
                    // code, uses the generic label.
                    case 1:
                        if (StringUtil.isValid(country) && country.equalsIgnoreCase(Locale.TAIWAN.getCountry()))
                            fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_TownshipOrDistrict_Taiwan);
                        else if (StringUtil.isValid(country) && country.equalsIgnoreCase(Locale.JAPAN.getCountry()))
                            fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_CountyOrCity_Japan);
                        else
                            fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_City);
                        break;
                    case 2:
                        if (StringUtil.isValid(country) && country.equalsIgnoreCase(Locale.TAIWAN.getCountry()))
                            fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_CountyOrCity_Taiwan);
                        else if (StringUtil.isValid(country) && country.equalsIgnoreCase(Locale.JAPAN.getCountry()))
                            fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_Prefecture_Japan);
                        else
                            fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_ProvinceOrState);
                        break;
                    case 4:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_Country);
                        break;
                    case 3:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_PostalCode);
                        break;
                    case 5:
                        fieldDataDescription = ctx.getResources().getString(R.string.Com_FieldData_CountryCode);
                        break;
                }
                break;
            default:
                break;
        }

        return fieldDataDescription;
    }

    // Creates an empty field for the given position of the normalized field list
    public static CardFieldModel createDefaultNormalizedField(int type) {
        // The parameter is a slot index, not a field type. Each case sets the same mType that
        // getFieldTypeByNormalizedFieldsOrdinal returns for that index, plus a default subtype
        // where the type has subtypes, so index 1 gives phone type 6 with subtype 601. An index
        // outside 0 to 16 returns the model with its constructor defaults.
        CardFieldModel model = new CardFieldModel();

        // mValueType follows the shape of the data: 4 for the multi-part name, company and address
        // fields that use mData, 3 for the birthday and date types, and 1 for the rest.
        switch (type) {
            case 0:
                model.mType = 1;
                model.mValueType = 4;
                break;
            case 1:
                model.mType = 6;
                model.mSubtype = 601;
                model.mValueType = 1;
                break;
            case 2:
                model.mType = 7;
                model.mSubtype = 701;
                model.mValueType = 1;
                break;
            case 3:
                model.mType = 100;
                model.mValueType = 4;
                break;
            case 4:
                model.mType = 3;
                model.mSubtype = 301;
                model.mValueType = 4;
                break;
            case 5:
                model.mType = 8;
                model.mSubtype = 802;
                model.mValueType = 1;
                break;
            case 6:
                model.mType = 9;
                model.mSubtype = 901;
                model.mValueType = 1;
                break;
            case 7:
                model.mType = 15;
                model.mSubtype = 1501;
                model.mValueType = 1;
                break;
            case 8:
                model.mType = 104;
                model.mValueType = 3;
                break;
            case 9:
                model.mType = 10;
                model.mSubtype = 1002;
                model.mValueType = 3;
                break;
            case 10:
                model.mType = 105;
                model.mValueType = 1;
                break;
            case 11:
                model.mType = 14;
                model.mValueType = 1;
                break;
            case 12:
                model.mType = 11;
                model.mValueType = 1;
                break;
            case 13:
                model.mType = 101;
                model.mValueType = 1;
                break;
            case 14:
                model.mType = 103;
                model.mValueType = 1;
                break;
            case 15:
                model.mType = 12;
                model.mValueType = 1;
                break;
            case 16:
                model.mType = 102;
                model.mValueType = 1;
                break;
        }

        return model;
    }

    /**
     * Sorts fields by mType into 17 lists whose positions match
     * getFieldTypeByNormalizedFieldsOrdinal, so index 1 always holds phones (type 6) and index 16
     * holds type 102. Types with no case, such as 2, are dropped. The input field objects
     * themselves go into the lists; they are not copied.
     */
    public static ArrayList<ArrayList<CardFieldModel>> createNormalizedFields(ArrayList<CardFieldModel> data) {
        ArrayList<ArrayList<CardFieldModel>> normalizedList = new ArrayList<>();
        ArrayList<CardFieldModel> nameList = new ArrayList<>();
        ArrayList<CardFieldModel> phoneList = new ArrayList<>();
        ArrayList<CardFieldModel> emailList = new ArrayList<>();
        ArrayList<CardFieldModel> companyList = new ArrayList<>();
        ArrayList<CardFieldModel> addressList = new ArrayList<>();
        ArrayList<CardFieldModel> webList = new ArrayList<>();
        ArrayList<CardFieldModel> imList = new ArrayList<>();
        ArrayList<CardFieldModel> socialnetworkList = new ArrayList<>();
        ArrayList<CardFieldModel> birthdayList = new ArrayList<>();
        ArrayList<CardFieldModel> dateList = new ArrayList<>();
        ArrayList<CardFieldModel> nicknameList = new ArrayList<>();
        ArrayList<CardFieldModel> registrationNumberList = new ArrayList<>();
        ArrayList<CardFieldModel> noteList = new ArrayList<>();
        ArrayList<CardFieldModel> extraPhoneList = new ArrayList<>();
        ArrayList<CardFieldModel> extraEmailList = new ArrayList<>();
        ArrayList<CardFieldModel> extraCompanyList = new ArrayList<>();
        ArrayList<CardFieldModel> extraMemoList = new ArrayList<>();

        // A main field is inserted at the front of its list, so with several mains the last one
        // seen ends up first. Phones A (not main), B (main) and C (main) end up in the order C, B,
        // A.
        for (CardFieldModel field : data) {
            switch (field.mType) {
                case 1:
                    if (field.mIsMain)
                        nameList.add(0, field);
                    else
                        nameList.add(field);
                    break;
                case 6:
                    if (field.mIsMain)
                        phoneList.add(0, field);
                    else
                        phoneList.add(field);

                    break;
                case 7:
                    if (field.mIsMain)
                        emailList.add(0, field);
                    else
                        emailList.add(field);
                    break;
                case 100:
                    if (field.mIsMain)
                        companyList.add(0, field);
                    else
                        companyList.add(field);
                    break;
                case 3:
                    if (field.mIsMain)
                        addressList.add(0, field);
                    else
                        addressList.add(field);
                    break;
                case 8:
                    if (field.mIsMain)
                        webList.add(0, field);
                    else
                        webList.add(field);
                    break;
                case 9:
                    if (field.mIsMain)
                        imList.add(0, field);
                    else
                        imList.add(field);
                    break;
                case 15:
                    if (field.mIsMain)
                        socialnetworkList.add(0, field);
                    else
                        socialnetworkList.add(field);
                    break;
                case 104:
                    if (field.mIsMain)
                        birthdayList.add(0, field);
                    else
                        birthdayList.add(field);
                    break;
                case 10:
                    if (field.mIsMain)
                        dateList.add(0, field);
                    else
                        dateList.add(field);
                    break;
                case 105:
                    if (field.mIsMain)
                        nicknameList.add(0, field);
                    else
                        nicknameList.add(field);
                    break;
                case 14:
                    if (field.mIsMain) {
                        registrationNumberList.add(0, field);
                    } else {
                        registrationNumberList.add(field);
                    }
                    break;
                case 11:
                    if (field.mIsMain) {
                        noteList.add(0, field);
                    } else {
                        noteList.add(field);
                    }
                    break;
                case 101:
                    if (field.mIsMain)
                        extraPhoneList.add(0, field);
                    else
                        extraPhoneList.add(field);
                    break;
                case 103:
                    if (field.mIsMain)
                        extraEmailList.add(0, field);
                    else
                        extraEmailList.add(field);
                    break;
                case 12:
                    if (field.mIsMain)
                        extraCompanyList.add(0, field);
                    else
                        extraCompanyList.add(field);
                    break;
                case 102:
                    if (field.mIsMain)
                        extraMemoList.add(0, field);
                    else
                        extraMemoList.add(field);
                    break;
            }
        }

        // The order of these adds is the slot order that every index-based method relies on.
        // Changing it means changing getFieldTypeByNormalizedFieldsOrdinal and
        // createDefaultNormalizedField as well.
        normalizedList.add(nameList);
        normalizedList.add(phoneList);
        normalizedList.add(emailList);
        normalizedList.add(companyList);
        normalizedList.add(addressList);
        normalizedList.add(webList);
        normalizedList.add(imList);
        normalizedList.add(socialnetworkList);
        normalizedList.add(birthdayList);
        normalizedList.add(dateList);
        normalizedList.add(nicknameList);
        normalizedList.add(registrationNumberList);
        normalizedList.add(noteList);
        normalizedList.add(extraPhoneList);
        normalizedList.add(extraEmailList);
        normalizedList.add(extraCompanyList);
        normalizedList.add(extraMemoList);

        return normalizedList;
    }

    /**
     * Returns a random UUID in the 36-character hyphenated form that UUID.toString produces.
     */
    public static String createUniqueID(int length) {
        return UUID.randomUUID().toString();
    }

    /**
     * Formats one byte as two lower-case hex digits. b >>> 4 first widens the byte to a
     * sign-extended int, so the 0x0F mask is what keeps only the high nibble. For example, (byte)
     * 0xA7 gives a = 10 and e = 7, printed as "a7".
     */
    private static String convertByteToHex(byte b) {
        StringBuffer sb = new StringBuffer();

        int a = (b >>> 4) & 0x0F;
        int e = b & 0x0F;

        sb.append(toHexChar(a)).append(toHexChar(e));

        return sb.toString();
    }

    /**
     * Expects a value from 0 to 15: 0 to 9 map to '0' to '9', and 10 to 15 map to 'a' to 'f'.
     */
    private static char toHexChar(int i) {
        if ((0 <= i) && (i <= 9))
            return (char) ('0' + i);
        else
            return (char) ('a' + (i - 10));
    }

    /**
     * Returns a fresh list holding each kernel ID from 0 to 26 exactly once, in a fixed order that
     * starts 3, 0, 2, 1, 15, 16. That order is the display order
     * getRecognitionLanguageResIDsFromLanguageKernelIDs keeps.
     */
    public static ArrayList<Byte> getRecognitionLanguageKernelIDsFromAppVersion(Context context) {
        ArrayList<Byte> recognitionLanguageKernelIDs = new ArrayList<>();

        recognitionLanguageKernelIDs.add((byte) 3);
        recognitionLanguageKernelIDs.add((byte) 0);
        recognitionLanguageKernelIDs.add((byte) 2);
        recognitionLanguageKernelIDs.add((byte) 1);
        recognitionLanguageKernelIDs.add((byte) 15);
        recognitionLanguageKernelIDs.add((byte) 16);

        recognitionLanguageKernelIDs.add((byte) 4);
        recognitionLanguageKernelIDs.add((byte) 5);
        recognitionLanguageKernelIDs.add((byte) 6);
        recognitionLanguageKernelIDs.add((byte) 7);
        recognitionLanguageKernelIDs.add((byte) 12);
        recognitionLanguageKernelIDs.add((byte) 19);

        recognitionLanguageKernelIDs.add((byte) 9);
        recognitionLanguageKernelIDs.add((byte) 10);
        recognitionLanguageKernelIDs.add((byte) 23);
        recognitionLanguageKernelIDs.add((byte) 24);
        recognitionLanguageKernelIDs.add((byte) 8);
        recognitionLanguageKernelIDs.add((byte) 11);

        recognitionLanguageKernelIDs.add((byte) 17);
        recognitionLanguageKernelIDs.add((byte) 18);
        recognitionLanguageKernelIDs.add((byte) 21);
        recognitionLanguageKernelIDs.add((byte) 22);
        recognitionLanguageKernelIDs.add((byte) 14);
        recognitionLanguageKernelIDs.add((byte) 20);
        recognitionLanguageKernelIDs.add((byte) 13);
        recognitionLanguageKernelIDs.add((byte) 25);
        recognitionLanguageKernelIDs.add((byte) 26);

        return recognitionLanguageKernelIDs;
    }

    /**
     * Maps each kernel ID to its string resource through getResIDFromKernelID, keeping the input
     * order. An ID with no case yields 0 at that position.
     */
    public static ArrayList<Integer> getRecognitionLanguageResIDsFromLanguageKernelIDs(ArrayList<Byte> appVersionRecognitionLanguageKernelIDs) {
        ArrayList<Integer> recognitionLanguageResIDs = new ArrayList<>();

        for (Byte kid : appVersionRecognitionLanguageKernelIDs) {
            recognitionLanguageResIDs.add(getResIDFromKernelID(kid));
        }

        return recognitionLanguageResIDs;
    }

    /**
     * Switching on the Byte unboxes it, so a null ID throws NullPointerException. IDs outside 0 to
     * 26 return 0, which Android never assigns as a resource ID.
     */
    public static int getResIDFromKernelID(Byte kernelID) {
        int nReturn = 0;
        switch (kernelID) {
            case 0:
                nReturn = R.string.Lang_B5;
                break;
            case 1:
                nReturn = R.string.Lang_HK;
                break;
            case 2:
                nReturn = R.string.Lang_GB;
                break;
            case 3:
                nReturn = R.string.Lang_EN;
                break;
            case 4:
                nReturn = R.string.Lang_DE;
                break;
            case 5:
                nReturn = R.string.Lang_FR;
                break;
            case 6:
                nReturn = R.string.Lang_IT;
                break;
            case 7:
                nReturn = R.string.Lang_ES;
                break;
            case 8:
                nReturn = R.string.Lang_NO;
                break;
            case 9:
                nReturn = R.string.Lang_HU;
                break;
            case 10:
                nReturn = R.string.Lang_PL;
                break;
            case 11:
                nReturn = R.string.Lang_SE;
                break;
            case 12:
                nReturn = R.string.Lang_NL;
                break;
            case 13:
                nReturn = R.string.Lang_TR;
                break;
            case 14:
                nReturn = R.string.Lang_RU;
                break;
            case 15:
                nReturn = R.string.Lang_JP;
                break;
            case 16:
                nReturn = R.string.Lang_KS;
                break;
            case 17:
                nReturn = R.string.Lang_DK;
                break;
            case 18:
                nReturn = R.string.Lang_FI;
                break;
            case 19:
                nReturn = R.string.Lang_PT;
                break;
            case 20:
                nReturn = R.string.Lang_GR;
                break;
            case 21:
                nReturn = R.string.Lang_BR;
                break;
            case 22:
                nReturn = R.string.Lang_MX;
                break;
            case 23:
                nReturn = R.string.Lang_CZ;
                break;
            case 24:
                nReturn = R.string.Lang_SK;
                break;
            case 25:
                nReturn = R.string.Lang_AR;
                break;
            case 26:
                nReturn = R.string.Lang_TH;
                break;
            default:
                break;
        }
        return nReturn;
    }

    /**
     * Chooses a kernel ID from the resource configuration's locale, defaulting to 3 (Lang_EN).
     * Most languages need both the language and one exact country: fr_FR gives 5 but fr_CA stays
     * at 3. Portuguese and Thai map for any country. Chinese gives 2 only for the PRC country CN,
     * and 0 for every other country, including TW and HK.
     */
    public static int getLocalLanguageKernelID(Context context) {
        int language = 3;
        String locale_country = context.getResources().getConfiguration().locale.getCountry();
        String locale_language = context.getResources().getConfiguration().locale.getLanguage();
        if (locale_language.compareToIgnoreCase(Locale.CHINESE.getLanguage()) == 0) {
            if (locale_country.compareToIgnoreCase(Locale.PRC.getCountry()) == 0) {
                language = 2;
            } else {
                language = 0;
            }
        } else if (locale_language.compareToIgnoreCase(Locale.ENGLISH.getLanguage()) == 0) {
            if (locale_country.compareToIgnoreCase(Locale.UK.getCountry()) == 0) {
                language = 3;
            }

            if (locale_country.compareToIgnoreCase(Locale.US.getCountry()) == 0) {
                language = 3;
            }

            // Every English locale ends at 3, whatever the country checks just above decided.
            language = 3;
        } else if (locale_language.compareToIgnoreCase(Locale.FRENCH.getLanguage()) == 0) {
            if (locale_country.compareToIgnoreCase(Locale.FRANCE.getCountry()) == 0) {
                language = 5;
            }
        } else if (locale_language.compareToIgnoreCase(Locale.GERMAN.getLanguage()) == 0) {
            if (locale_country.compareToIgnoreCase(Locale.GERMANY.getCountry()) == 0) {
                language = 4;
            }
        } else if (locale_language.compareToIgnoreCase(Locale.JAPANESE.getLanguage()) == 0) {
            if (locale_country.compareToIgnoreCase(Locale.JAPAN.getCountry()) == 0) {
                language = 15;
            }
        } else if (locale_language.compareToIgnoreCase(Locale.KOREAN.getLanguage()) == 0) {
            if (locale_country.compareToIgnoreCase(Locale.KOREA.getCountry()) == 0) {
                language = 16;
            }
        } else if (locale_language.compareToIgnoreCase(Locale.ITALIAN.getLanguage()) == 0) {
            if (locale_country.compareToIgnoreCase(Locale.ITALY.getCountry()) == 0) {
                language = 6;
            }
        } else if (locale_language.compareToIgnoreCase("pt") == 0) {
            language = 19;
        } else if (locale_language.compareToIgnoreCase("ru") == 0) {
            if (locale_country.compareToIgnoreCase("RU") == 0) {
                language = 14;
            }
        } else if (locale_language.compareToIgnoreCase("es") == 0) {
            if (locale_country.compareToIgnoreCase("ES") == 0) {
                language = 7;
            }
        } else if (locale_language.compareToIgnoreCase("sv") == 0) {
            if (locale_country.compareToIgnoreCase("SE") == 0) {
                language = 11;
            }
        } else if (locale_language.compareToIgnoreCase("nl") == 0) {
            if (locale_country.compareToIgnoreCase("NL") == 0) {
                language = 12;
            }
        } else if (locale_language.compareToIgnoreCase("da") == 0) {
            if (locale_country.compareToIgnoreCase("DK") == 0) {
                language = 17;
            }
        } else if (locale_language.compareToIgnoreCase("fi") == 0) {
            if (locale_country.compareToIgnoreCase("FI") == 0) {
                language = 18;
            }
        } else if (locale_language.compareToIgnoreCase("no") == 0) {
            if (locale_country.compareToIgnoreCase("NO") == 0) {
                language = 8;
            }
        } else if (locale_language.compareToIgnoreCase("pl") == 0) {
            if (locale_country.compareToIgnoreCase("PL") == 0) {
                language = 10;
            }
        } else if (locale_language.compareToIgnoreCase("tr") == 0) {
            if (locale_country.compareToIgnoreCase("TR") == 0) {
                language = 13;
            }
        } else if (locale_language.compareToIgnoreCase("uk") == 0) {
            // uk_UA maps to 3, the same value as the default, so Ukrainian behaves like an
            // unlisted language.
            if (locale_country.compareToIgnoreCase("UA") == 0) {
                language = 3;
            }
        } else if (locale_language.compareToIgnoreCase("ar") == 0) {
            if (locale_country.compareToIgnoreCase("EG") == 0) {
                language = 25;
            }
        } else if (locale_language.compareToIgnoreCase("th") == 0) {
            language = 26;
        } else {
            language = 3;
        }

        return language;
    }

    // Country name table by recognition kernel language ID
    private static ArrayList<String> getAllCountryNameTable(Context context, int languageKernelID) {
        // Kernel IDs 0 and 1 share one table. IDs without their own table, such as 3, 14 or 26,
        // fall back to UNITED_STATES_ADDRESS_COUNTRY_STRING_TABLE. Each name table must list
        // countries at the same positions as ADDRESS_COUNTRY_CODE_TABLE, because
        // getCountryNameByCode pairs them by index.
        ArrayList<String> countryNameTable = new ArrayList<>();
        switch (languageKernelID) {
            case 0:
            case 1:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.TRADITIONAL_CHINESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 2:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.SIMPLIFIED_CHINESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 15:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.JAPANESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 16:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.KOREAN_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 4:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.GERMAN_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 5:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.FRANCE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 6:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.ITALY_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 7:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.SPANISH_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 12:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.DUTCH_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            case 19:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.PORTUGUESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            default:
                Collections.addAll(countryNameTable, context.getResources().getStringArray(R.array.UNITED_STATES_ADDRESS_COUNTRY_STRING_TABLE));
                break;
        }
        return countryNameTable;
    }

    /**
     * Rereads the code table on each call. getCountryNameByCode looks up lower-cased codes in it,
     * so an entry is found only if it is stored in lower case.
     */
    private static ArrayList<String> getAllCountryCodeTable(Context context) {
        ArrayList<String> countryCodeTable = new ArrayList<>();
        Collections.addAll(countryCodeTable, context.getResources().getStringArray(R.array.ADDRESS_COUNTRY_CODE_TABLE));
        return countryCodeTable;
    }

    /**
     * A negative kernel ID means the device locale, through getLocalLanguageKernelID. The code's
     * index in the code table picks the name at the same index. For example, "JP" is lower-cased
     * to "jp", and if it sits at index 5 of the code table, the name at index 5 of the chosen
     * language's table is returned.
     */
    public static String getCountryNameByCode(Context context, String countryCode, int languageKernelID) {
        String countryName = "";

        if (languageKernelID < 0)
            languageKernelID = getLocalLanguageKernelID(context);

        ArrayList<String> countryNameTable = getAllCountryNameTable(context, languageKernelID);
        ArrayList<String> countryCodeTable = getAllCountryCodeTable(context);
        // Either table being empty returns null rather than "", so callers must handle both a null
        // and an empty name.
        if (countryNameTable == null || countryNameTable.size() == 0 || countryCodeTable == null || countryCodeTable.size() == 0)
            return null;

        int defaultCountry = -1;
        // A missing code, a code not in the table, or a code whose index lies beyond a shorter
        // name table all fall back to entry 0 of the name table.
        if (StringUtil.isValid(countryCode)) {
            defaultCountry = countryCodeTable.indexOf(countryCode.toLowerCase());
            if (defaultCountry != -1) {
                if (defaultCountry >= countryNameTable.size())
                    defaultCountry = 0;
            } else {
                defaultCountry = 0;
            }
        } else {
            defaultCountry = 0;
        }
        countryName = countryNameTable.get(defaultCountry);

        return countryName;
    }

    // Windows-style language identifier of the default locale
    public static short getSystemLanguageID() {
        // Unlisted languages, and an empty default locale language, keep 1033, the same value the
        // EN branch returns. Comparisons ignore case, so the upper-case codes here match the
        // lower-case codes Locale reports.
        short lang = 1033;
        String strLanguage = java.util.Locale.getDefault().getLanguage();
        String strCountry = java.util.Locale.getDefault().getCountry();
        if (strLanguage.compareToIgnoreCase("AF") == 0)
            lang = 1078;
        else if (strLanguage.compareToIgnoreCase("SQ") == 0)
            lang = 1052;
        else if (strLanguage.compareToIgnoreCase("AR") == 0)
            lang = 1025;
        else if (strLanguage.compareToIgnoreCase("HY") == 0)
            lang = 1067;
        else if (strLanguage.compareToIgnoreCase("AZ") == 0)
            lang = 1068;
        else if (strLanguage.compareToIgnoreCase("EU") == 0)
            lang = 1069;
        else if (strLanguage.compareToIgnoreCase("BE") == 0)
            lang = 1059;
        else if (strLanguage.compareToIgnoreCase("BG") == 0)
            lang = 1026;
        else if (strLanguage.compareToIgnoreCase("CA") == 0)
            lang = 1027;
        else if (strLanguage.compareToIgnoreCase("ZH") == 0) {
            // The result for Chinese also depends on the country: CN gives one ID, TW and HK share
            // another, and any other country gives 4.
            if (strCountry.compareToIgnoreCase("CN") == 0)
                lang = 2052;
            else if (strCountry.compareToIgnoreCase("TW") == 0 || strCountry.compareToIgnoreCase("HK") == 0)

                lang = 1028;
            else
                lang = 4;
        } else if (strLanguage.compareToIgnoreCase("HR") == 0)
            lang = 1050;
        else if (strLanguage.compareToIgnoreCase("CS") == 0)
            lang = 1029;
        else if (strLanguage.compareToIgnoreCase("DA") == 0)
            lang = 1030;
        else if (strLanguage.compareToIgnoreCase("NL") == 0)
            lang = 1043;
        else if (strLanguage.compareToIgnoreCase("EN") == 0)
            lang = 1033;
        else if (strLanguage.compareToIgnoreCase("ET") == 0)
            lang = 1061;
        else if (strLanguage.compareToIgnoreCase("FO") == 0)
            lang = 1080;
        else if (strLanguage.compareToIgnoreCase("FA") == 0)
            lang = 1065;
        else if (strLanguage.compareToIgnoreCase("FI") == 0)
            lang = 1035;
        else if (strLanguage.compareToIgnoreCase("FR") == 0)
            lang = 1036;
        else if (strLanguage.compareToIgnoreCase("KA") == 0)
            lang = 1079;
        else if (strLanguage.compareToIgnoreCase("DE") == 0)
            lang = 1031;
        else if (strLanguage.compareToIgnoreCase("EL") == 0)
            lang = 1032;
        else if (strLanguage.compareToIgnoreCase("IW") == 0)
            lang = 1037;
        else if (strLanguage.compareToIgnoreCase("HI") == 0)
            lang = 1081;
        else if (strLanguage.compareToIgnoreCase("HU") == 0)
            lang = 1038;
        else if (strLanguage.compareToIgnoreCase("IS") == 0)
            lang = 1039;
        else if (strLanguage.compareToIgnoreCase("IN") == 0)
            lang = 1057;
        else if (strLanguage.compareToIgnoreCase("IT") == 0)
            lang = 1040;
        else if (strLanguage.compareToIgnoreCase("JA") == 0)
            lang = 1041;
        else if (strLanguage.compareToIgnoreCase("KK") == 0)
            lang = 1087;
        else if (strLanguage.compareToIgnoreCase("KY") == 0)
            lang = 1111;
        else if (strLanguage.compareToIgnoreCase("KO") == 0)
            lang = 1042;
        else if (strLanguage.compareToIgnoreCase("LV") == 0)
            lang = 1062;
        else if (strLanguage.compareToIgnoreCase("LT") == 0)
            lang = 1063;
        else if (strLanguage.compareToIgnoreCase("MK") == 0)
            lang = 1071;
        else if (strLanguage.compareToIgnoreCase("ML") == 0)
            lang = 1086;
        else if (strLanguage.compareToIgnoreCase("MR") == 0)
            lang = 1102;
        else if (strLanguage.compareToIgnoreCase("NO") == 0)
            lang = 1044;
        else if (strLanguage.compareToIgnoreCase("PL") == 0)
            lang = 1045;
        else if (strLanguage.compareToIgnoreCase("PT") == 0) {
            if (strCountry.compareToIgnoreCase("BZ") == 0)
                lang = 1046;
            else
                lang = 2070;
        } else if (strLanguage.compareToIgnoreCase("RO") == 0)
            lang = 1048;
        else if (strLanguage.compareToIgnoreCase("RU") == 0)
            lang = 1049;
        else if (strLanguage.compareToIgnoreCase("SA") == 0)
            lang = 1103;
        else if (strLanguage.compareToIgnoreCase("SR") == 0)
            lang = 2074;
        else if (strLanguage.compareToIgnoreCase("SK") == 0)
            lang = 1051;
        else if (strLanguage.compareToIgnoreCase("SL") == 0)
            lang = 1060;
        else if (strLanguage.compareToIgnoreCase("ES") == 0)
            lang = 1034;
        else if (strLanguage.compareToIgnoreCase("SW") == 0)
            lang = 1089;
        else if (strLanguage.compareToIgnoreCase("SV") == 0)
            lang = 1053;
        else if (strLanguage.compareToIgnoreCase("TA") == 0)
            lang = 1097;
        else if (strLanguage.compareToIgnoreCase("TT") == 0)
            lang = 1092;
        else if (strLanguage.compareToIgnoreCase("TH") == 0)
            lang = 1054;
        else if (strLanguage.compareToIgnoreCase("TR") == 0)
            lang = 1055;
        else if (strLanguage.compareToIgnoreCase("UK") == 0)
            lang = 1058;
        else if (strLanguage.compareToIgnoreCase("UR") == 0)
            lang = 1056;
        else if (strLanguage.compareToIgnoreCase("UZ") == 0)
            lang = 1091;
        else if (strLanguage.compareToIgnoreCase("VI") == 0)
            lang = 1066;

        return lang;
    }

    /**
     * Asks the native address library for a format ID. Each text part is trimmed and passed as a
     * char array, or as null when StringUtil.isValid rejects it. The country code goes as a
     * three-char array of its first two characters plus a 0 terminator, and only when it has at
     * least two characters. formatID, nonRectFlag and language are passed through unchanged.
     */
    public static int getAddressFormatID(String street, String city, String province, String postalCode,
                                         String country, String countryCode, int formatID, int nonRectFlag, int language) {
        int addrFmt = 0;
        // Passed in place of the country when none is given, so the native call always receives a
        // country array of 128 chars.
        char[] pinCountryCode = new char[128];
        Arrays.fill(pinCountryCode, (char) 0x00);

        addrFmt = JNISDK_ADDR.AddressFormatID(
                StringUtil.isValid(street) ? street.trim().toCharArray() : null, StringUtil.isValid(city) ? city.trim().toCharArray() : null,
                StringUtil.isValid(province) ? province.trim().toCharArray() : null, StringUtil.isValid(postalCode) ? postalCode.trim().toCharArray() : null,
                StringUtil.isValid(country) ? country.trim().toCharArray() : pinCountryCode, formatID, StringUtil.isValid(countryCode) && countryCode.length() >= 2 ? new char[]{countryCode.charAt(0), countryCode.charAt(1), 0} : null, nonRectFlag, language);

        return addrFmt;
    }

    /**
     * A formatID of -1 asks getAddressFormatID to pick a format, with nonRectFlag -1 and the
     * default locale's language ID. With fullCountry false an empty country array is passed,
     * though the buffer size below still counts the country's length.
     */
    public static String getCombinedFullAddress(String street, String city, String province, String postalCode,
                                                String country, String countryCode, int formatID, boolean fullCountry) {
        String fullAddress = "";

        if (formatID == -1)
            formatID = getAddressFormatID(street, city, province, postalCode, country, countryCode,
                    formatID, -1, getSystemLanguageID());

        char[] pinStreet = null;
        char[] pinCity = null;
        char[] pinProvince = null;
        char[] pinPostalCode = null;
        char[] pinCountry = null;
        // The buffer is 16 chars plus the trimmed length of each part given. Street "1 Main St"
        // (9) and city "Springfield" (11) give 36.
        int totalLen = 16;
        if (StringUtil.isValid(street)) {
            pinStreet = street.trim().toCharArray();
            totalLen += street.trim().length();
        }
        if (StringUtil.isValid(city)) {
            pinCity = city.trim().toCharArray();
            totalLen += city.trim().length();
        }
        if (StringUtil.isValid(province)) {
            pinProvince = province.trim().toCharArray();
            totalLen += province.trim().length();
        }
        if (StringUtil.isValid(postalCode)) {
            pinPostalCode = postalCode.trim().toCharArray();
            totalLen += postalCode.trim().length();
        }
        if (StringUtil.isValid(country)) {
            pinCountry = country.trim().toCharArray();
            totalLen += country.trim().length();
        }

        // With every part missing, the base of 16 is raised to a floor of 18.
        if (totalLen < 18) {
            totalLen = 18;
        }
        // Receives the formatted address from the native FullAddress call.
        char[] printAddr = new char[totalLen];
        if (fullCountry)
            JNISDK_ADDR.FullAddress(pinStreet, pinCity, pinProvince, pinPostalCode, pinCountry, formatID, printAddr);
        else
            JNISDK_ADDR.FullAddress(pinStreet, pinCity, pinProvince, pinPostalCode, "".toCharArray(), formatID, printAddr);
        // String.valueOf copies the whole buffer, including the unused '\0' chars left at the end.
        // trim strips them, because it removes every char at or below U+0020 from both ends.
        fullAddress = String.valueOf(printAddr);
        fullAddress = fullAddress.trim();
        return fullAddress;
    }

    // addressData: street, city, province, postal code, country, country code, ..., format ID at index 7
    public static String getCombinedFullAddress(String[] addressData) {
        int formatID = -1;

        String street = addressData[0];
        String city = addressData[1];
        String province = addressData[2];
        String postalCode = addressData[3];
        String country = addressData[4];
        String countryCode = addressData[5];

        // Index 7 must exist even when empty, so the array needs at least eight entries; index 6
        // is not read. A format ID that is not a number makes Integer.valueOf throw
        // NumberFormatException. The country name is always included, since fullCountry is passed
        // as true.
        if (StringUtil.isValid(addressData[7]))
            formatID = Integer.valueOf(addressData[7].trim());

        return getCombinedFullAddress(street, city, province, postalCode, country, countryCode, formatID, true);
    }

    /**
     * Builds a map search string through the native GoogleMapAddress call. Unlike
     * getCombinedFullAddress, the parts are not trimmed and the country name is not used.
     */
    public static String getMapSearchableAddress(String street, String city, String province, String postalCode, String countryCode) {
        String gmapAddr = "";
        char[] pinStreet = null;
        char[] pinCity = null;
        char[] pinProvince = null;
        char[] pinPostalCode = null;
        int totalLen = 0;
        if (street != null && street.length() > 0) {
            pinStreet = street.toCharArray();
            totalLen += street.length();
        }
        if (city != null && city.length() > 0) {
            pinCity = city.toCharArray();
            totalLen += city.length();
        }
        if (province != null && province.length() > 0) {
            pinProvince = province.toCharArray();
            totalLen += province.length();
        }
        if (postalCode != null && postalCode.length() > 0) {
            // For country code TW, ignoring case, the postal code is cut to its first three
            // characters, so "10617" becomes "106". The cut also shrinks the buffer size computed
            // below.
            if (countryCode != null && countryCode.equalsIgnoreCase("TW") && postalCode.length() > 3)
                postalCode = postalCode.substring(0, 3);
            pinPostalCode = postalCode.toCharArray();
            totalLen += postalCode.length();
        }
        // Stays all '\0' when there is no country code. Otherwise it holds the code's first two
        // characters and a terminator, which requires a code of at least two characters, since
        // charAt(1) throws StringIndexOutOfBoundsException on a one-character code.
        char[] pinCC = new char[3];
        if (countryCode != null && countryCode.length() > 0) {
            pinCC[0] = countryCode.charAt(0);
            pinCC[1] = countryCode.charAt(1);
            pinCC[2] = 0;
        }
        // The summed length is raised to at least 18 and then doubled. For example, 25 characters
        // of input give a 50-char buffer, and empty input gives 36.
        if (totalLen < 18)
            totalLen = 18;
        totalLen *= 2;
        char[] printAddr = new char[totalLen];
        int code = JNISDK_ADDR.GoogleMapAddress(pinStreet, pinCity, pinProvince, pinPostalCode, pinCC, printAddr);
        // Only a non-negative return code copies the buffer, which is then trimmed of its trailing
        // '\0' fill; a negative code leaves the result as "".
        if (code >= 0) {
            gmapAddr = String.valueOf(printAddr);
            gmapAddr = gmapAddr.trim();
        }
        return gmapAddr;
    }

    /**
     * Reads indices 0 to 3 and 5, so the array needs at least six entries. The country name at
     * index 4 is not used.
     */
    public static String getMapSearchableAddress(String[] addressData) {
        String street = addressData[0];
        String city = addressData[1];
        String province = addressData[2];
        String postalCode = addressData[3];
        String countryCode = addressData[5];

        return getMapSearchableAddress(street, city, province, postalCode, countryCode);
    }

    /**
     * Appends a new category that carries only the favorites GUID. It does not check for an
     * existing favorites entry, so two calls add two entries. A null list is left alone.
     */
    public static void addFavorite(ArrayList<CategoryModel> categories) {
        if (categories != null) {
            CategoryModel favorites = new CategoryModel();
            favorites.mGUID = Global.DEFAULT_UUID.FAVORITES;
            categories.add(favorites);
        }
    }

    /**
     * Removes only the first entry whose GUID equals the favorites GUID, so any later duplicates
     * stay. Each entry's mGUID must be non-null, because equals is called on it.
     */
    public static void removeFavorite(ArrayList<CategoryModel> removeCategories) {
        if (removeCategories != null) {
            int removeIndex = -1;
            for (int i = 0; i < removeCategories.size(); i++) {
                if (removeCategories.get(i).mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                    removeIndex = i;
                    break;
                }
            }
            if (removeIndex != -1)
                removeCategories.remove(removeIndex);
        }
    }

    /**
     * True when any category has the favorites GUID. Null or empty lists give false, and the scan
     * stops at the first match.
     */
    public static boolean isFavorite(ArrayList<CategoryModel> categories) {
        boolean isFavorite = false;
        if (categories != null) {
            for (CategoryModel category : categories) {
                if (category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                    isFavorite = true;
                    break;
                }
            }
        }

        return isFavorite;
    }

    /**
     * Same scan as isFavorite, but for the UNVERIFIED default category GUID.
     */
    public static boolean isUnverified(ArrayList<CategoryModel> categories) {
        boolean isUnverified = false;
        if (categories != null) {
            for (CategoryModel category : categories) {
                if (category.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                    isUnverified = true;
                    break;
                }
            }
        }

        return isUnverified;
    }

    /**
     * Loads the front and rear image files of the card, found through ImageManager by card ID,
     * into the card's image byte fields. A null card is left untouched.
     */
    public static boolean setCardImageInfo(CardModel card) {
        boolean result = false;

        if (card != null) {
            card.mImage.mFrontImageBytes = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(card.mID, true));
            card.mImage.mRearImageBytes = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(card.mID, false));
        }

        return result;
    }

    /**
     * A card counts as empty only when neither image file exists and every field in every slot is
     * empty by isEmptyField, with each slot's type taken from its index. A slot with no fields
     * leaves the result unchanged, so an empty normalized list with no images counts as empty.
     */
    public static boolean isEmptyMyCard(String frontImagePath, String rearImagePath, ArrayList<ArrayList<CardFieldModel>> normalizedFields) {
        boolean result = true;

        if (FileUtil.isFileExists(frontImagePath) || FileUtil.isFileExists(rearImagePath))
            return false;

        // result is overwritten by each field, and both loops stop at the first non-empty field,
        // so that field's false becomes the answer.
        for (int index = 0; index < normalizedFields.size(); ++index) {
            ArrayList<CardFieldModel> fieldList = normalizedFields.get(index);
            int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(index);
            for (CardFieldModel field : fieldList) {
                result = isEmptyField(fieldType, field);
                if (!result)
                    break;
            }
            if (!result)
                break;
        }

        return result;
    }

    /**
     * Works like isEmptyMyCard, but the images checked are the card's profile image and its front
     * card image, both found by card ID. The rear image is not checked.
     */
    public static boolean isEmptyCard(String cardID, ArrayList<ArrayList<CardFieldModel>> normalizedFields) {
        boolean result = true;

        if (FileUtil.isFileExists(ImageManager.getProfileImagePath(cardID)) || FileUtil.isFileExists(ImageManager.getCardImagePath(cardID, true)))
            return false;

        for (int index = 0; index < normalizedFields.size(); ++index) {
            ArrayList<CardFieldModel> fieldList = normalizedFields.get(index);
            int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(index);
            for (CardFieldModel field : fieldList) {
                result = isEmptyField(fieldType, field);
                if (!result)
                    break;
            }
            if (!result)
                break;
        }

        return result;
    }

    /**
     * Checks only the front card image before scanning the fields. So a card with a profile image
     * but no field text counts as empty here, but not in isEmptyCard.
     */
    public static boolean isEmptyCardText(String cardID, ArrayList<ArrayList<CardFieldModel>> normalizedFields) {
        boolean result = true;

        if (FileUtil.isFileExists(ImageManager.getCardImagePath(cardID, true)))
            return false;

        for (int index = 0; index < normalizedFields.size(); ++index) {
            ArrayList<CardFieldModel> fieldList = normalizedFields.get(index);
            int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(index);
            for (CardFieldModel field : fieldList) {
                result = isEmptyField(fieldType, field);
                if (!result)
                    break;
            }
            if (!result)
                break;
        }

        return result;
    }

    /**
     * Types 1, 100 and 3 are tested on their mData slots, as listed per type below; the
     * single-value types are tested on mValue. Types 102 and 103 always count as empty, and any
     * type with no case, such as 12 or 0, never counts as empty.
     */
    private static boolean isEmptyField(int fieldType, CardFieldModel field) {
        boolean result = false;
        switch (fieldType) {
            case 1:
                // Name slot 6 is not checked; the slots tested match the ones
                // getCardFieldDataString labels for names.
                if (!StringUtil.isValid(field.mData[0])
                        && !StringUtil.isValid(field.mData[1])
                        && !StringUtil.isValid(field.mData[2])
                        && !StringUtil.isValid(field.mData[3])
                        && !StringUtil.isValid(field.mData[4])
                        && !StringUtil.isValid(field.mData[5])
                        && !StringUtil.isValid(field.mData[7])
                )
                    result = true;
                break;
            case 100:
                if (!StringUtil.isValid(field.mData[1])
                        && !StringUtil.isValid(field.mData[2])
                        && !StringUtil.isValid(field.mData[4])
                        && !StringUtil.isValid(field.mData[6])
                )
                    result = true;
                break;
            case 3:
                if (
                        !StringUtil.isValid(field.mData[0])
                                && !StringUtil.isValid(field.mData[1])
                                && !StringUtil.isValid(field.mData[2])
                                && !StringUtil.isValid(field.mData[4])
                                && !StringUtil.isValid(field.mData[3])
                )
                    result = true;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 14:
            case 104:
            case 105:
            case 101:
                if (!StringUtil.isValid(field.mValue))
                    result = true;
                break;
            case 11:
                // Notes use StringUtil.isNotEmpty instead of isValid; no other type here is tested
                // that way.
                if (!StringUtil.isNotEmpty(field.mValue))
                    result = true;
                break;
            // Every extra-email and extra-memo field counts as empty. So
            // filterEmptyOrDuplicateFields removes all of them, and they never make a card
            // non-empty.
            case 102:
            case 103:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Rewrites each slot list in place: it drops empty fields and keeps only the first field of
     * each group of duplicates, in the original order. What is compared depends on the slot's
     * type. Names and companies compare their mData slots only, addresses and the phone-like types
     * also need equal subtypes, and types with no case are never duplicates. Two work phones "123"
     * keep one entry, while a work phone and a home phone "123" both stay.
     */
    public static void filterEmptyOrDuplicateFields(ArrayList<ArrayList<CardFieldModel>> normalizedFields) {
        for (int index = 0; index < normalizedFields.size(); ++index) {
            ArrayList<CardFieldModel> fieldList = normalizedFields.get(index);
            int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(index);

            // The shallow clone keeps the original order while fieldList is cleared and refilled.
            // The field objects are shared between the two lists, not copied.
            ArrayList<CardFieldModel> clone = (ArrayList<CardFieldModel>) fieldList.clone();
            fieldList.clear();
            for (CardFieldModel addField : clone) {
                boolean isEmpty = isEmptyField(fieldType, addField);
                if (isEmpty)
                    continue;

                boolean isDuplicate = false;
                // Each new field is compared against the fields already kept. isDuplicate restarts
                // as true for each kept field and is ANDed with every comparison, so all compared
                // parts must match. When nothing has been kept yet, the loop does not run and
                // isDuplicate stays false.
                for (CardFieldModel duplicateField : fieldList) {
                    isDuplicate = true;
                    switch (fieldType) {
                        case 1:
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[0], duplicateField.mData[0]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[1], duplicateField.mData[1]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[2], duplicateField.mData[2]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[3], duplicateField.mData[3]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[4], duplicateField.mData[4]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[5], duplicateField.mData[5]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[7], duplicateField.mData[7]);
                            break;
                        case 100:
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[1], duplicateField.mData[1]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[2], duplicateField.mData[2]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[4], duplicateField.mData[4]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[6], duplicateField.mData[6]);
                            break;
                        case 3:
                            // Addresses also compare subtype first, so a work address and a home
                            // address with the same text are both kept.
                            isDuplicate = isDuplicate & (addField.mSubtype == duplicateField.mSubtype);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[0], duplicateField.mData[0]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[1], duplicateField.mData[1]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[2], duplicateField.mData[2]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[4], duplicateField.mData[4]);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mData[3], duplicateField.mData[3]);
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 15:
                            isDuplicate = isDuplicate & (addField.mSubtype == duplicateField.mSubtype);
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mValue, duplicateField.mValue);
                            break;
                        case 14:
                        case 104:
                        case 105:
                        case 11:
                            isDuplicate = isDuplicate & StringUtil.isEqualString(addField.mValue, duplicateField.mValue);
                            break;
                        default:
                            isDuplicate = false;
                            break;
                    }

                    if (isDuplicate)
                        break;
                }

                if (!isDuplicate)
                    fieldList.add(addField);
            }
        }
    }

    /**
     * Loads the completed card from the database and calls DBManager.mBatch.deleteBatchCardField
     * for each field whose source matches: source 1 when removeFirstSource is true, source 2
     * otherwise. Fields with any other source are left alone. Each matching field deletes its
     * first sync entry and, where present, the first entry of its department and job-title sync
     * data.
     */
    public static void removeRectFields(Context context, String cardID, boolean removeFirstSource) {
        CardModel card = DBManager.mCard.queryCompletedCard(context, cardID);
        for (int index = 0; index < card.mNormalizedFields.size(); ++index) {
            ArrayList<CardFieldModel> fieldList = card.mNormalizedFields.get(index);
            for (CardFieldModel field : fieldList) {
                if (removeFirstSource && field.mSource == 1) {
                    DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mSyncData[0]);
                    if (field.mDepartmentSyncData != null && field.mDepartmentSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mDepartmentSyncData[0]);
                    if (field.mJobTitleSyncData != null && field.mJobTitleSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mJobTitleSyncData[0]);
                } else if (!removeFirstSource && field.mSource == 2) {
                    DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mSyncData[0]);
                    if (field.mDepartmentSyncData != null && field.mDepartmentSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mDepartmentSyncData[0]);
                    if (field.mJobTitleSyncData != null && field.mJobTitleSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mJobTitleSyncData[0]);
                }
            }
        }
    }

    /**
     * Applies the same source rule and batch deletions as the overload above, but to an in-memory
     * field list. It also clears the rect, department rect and job-title rect of each matching
     * field in place.
     */
    public static void removeRectFields(ArrayList<ArrayList<CardFieldModel>> normalizedFields, boolean removeFirstSource) {
        for (int index = 0; index < normalizedFields.size(); ++index) {
            ArrayList<CardFieldModel> fieldList = normalizedFields.get(index);
            for (CardFieldModel field : fieldList) {
                if (removeFirstSource && field.mSource == 1) {
                    field.mRect = null;
                    field.mDepartmentRect = null;
                    field.mJobTitleRect = null;
                    DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mSyncData[0]);
                    if (field.mDepartmentSyncData != null && field.mDepartmentSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mDepartmentSyncData[0]);
                    if (field.mJobTitleSyncData != null && field.mJobTitleSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mJobTitleSyncData[0]);
                } else if (!removeFirstSource && field.mSource == 2) {
                    field.mRect = null;
                    field.mDepartmentRect = null;
                    field.mJobTitleRect = null;
                    DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mSyncData[0]);
                    if (field.mDepartmentSyncData != null && field.mDepartmentSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mDepartmentSyncData[0]);
                    if (field.mJobTitleSyncData != null && field.mJobTitleSyncData.length > 0)
                        DBManager.mBatch.deleteBatchCardField(field.mCardID, field.mJobTitleSyncData[0]);
                }
            }
        }
    }

    /**
     * Names the file android_ plus the local time as yyyyMMdd_HHmmss plus .wcxf, under
     * FileManager.WCXF_PATH. The path is built before the export and returned as is, whatever the
     * export does.
     */
    public static String exportWCXFAndGetPath(Context context, ArrayList<String> cards, Handler progressHandler) {
        String fileName = "android_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".wcxf";
        String wcxfPath = FileManager.WCXF_PATH + fileName;
        WCXF_IO.exportWCXF(context, cards, false, progressHandler, wcxfPath);
        return wcxfPath;
    }

    /**
     * Wraps one card in a single-element list and hands it to the list overload.
     */
    public static String exportWCXFAndGetPath(Context context, String card, Handler progressHandler) {
        ArrayList<String> cards = new ArrayList<>();
        cards.add(card);
        return exportWCXFAndGetPath(context, cards, progressHandler);
    }

    /**
     * Uses the same naming as the WCXF export with the .xlsx extension, but writes under
     * FileManager.CSV_PATH, and passes 0 as the third argument of Excel_IO.exportExcel.
     */
    public static String exportXLSXAndGetPath(Context context, ArrayList<String> cards, Handler progressHandler) {
        String fileName = "android_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".xlsx";
        String xlsxPath = FileManager.CSV_PATH + fileName;
        Excel_IO.exportExcel(context, cards, 0, progressHandler, xlsxPath);
        return xlsxPath;
    }

    public static String exportXLSXAndGetPath(Context context, String card, Handler progressHandler) {
        ArrayList<String> cards = new ArrayList<>();
        cards.add(card);
        return exportXLSXAndGetPath(context, cards, progressHandler);
    }

    /**
     * The file name gets a suffix from the type: 0 adds _Gmail, 4 adds _Outlook, and any other
     * type adds nothing, so type 4 gives android_, the time stamp, then _Outlook.csv. The type is
     * also passed on to CSV_IO.exportCSV.
     */
    public static String exportCSVAndGetPath(Context context, ArrayList<String> cards, int type, Handler progressHandler) {
        String fileName = "android_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault());
        switch (type) {
            case 0:
                fileName += "_Gmail";
                break;
            case 4:
                fileName += "_Outlook";
                break;
        }
        fileName += ".csv";
        String csvPath = FileManager.CSV_PATH + fileName;
        CSV_IO.exportCSV(context, cards, type, progressHandler, csvPath);
        return csvPath;
    }

    public static String exportCSVAndGetPath(Context context, String card, int type, Handler progressHandler) {
        ArrayList<String> cards = new ArrayList<>();
        cards.add(card);
        return exportCSVAndGetPath(context, cards, type, progressHandler);
    }

    /**
     * Returns "" without exporting when the card ID is not found in the ALL category. Otherwise
     * the file name is the prefix, the time stamp, the cleaned display name and a two-digit index
     * plus one. For example, type 1, index 0 and name "Ann Lee" give Gmail_, the time stamp, then
     * _Ann_Lee_01.vcf under FileManager.V_CARD_PATH.
     */
    public static String exportVCardAndGetPath(Context context, String card, int index, int type) {
        String vCardPath = "";

        boolean isCardExist = DBManager.mCard.queryCardExist(card, Global.DEFAULT_UUID.ALL);
        if (isCardExist) {
            CardModel contact = DBManager.mCard.querySimpleCard(context, card);

            String sDateTime = DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault());
            String strName = contact.mDisplayName;
            if (!StringUtil.isValid(strName))
                strName = context.getResources().getString(R.string.Com_NoName);
            // Spaces, and then every run of non-word characters, become "_", so "Ann Lee-Smith"
            // gives "Ann_Lee_Smith". Java's \W without the UNICODE_CHARACTER_CLASS flag treats
            // non-ASCII letters as non-word characters, so a name like "王小明" becomes a single "_".
            strName = strName.replace(" ", "_");
            strName = strName.replaceAll("\\W+", "_");
            String prefix = "";
            // Types other than 1 and 2 leave the prefix empty, so the file name starts with "_".
            switch (type) {
                case 1:
                    prefix = "Gmail";
                    break;
                case 2:
                    prefix = "Apple";
                    break;
            }
            String vcfExt = ".vcf";
            // The _%02d format pads to at least two digits, so index 0 gives "_01" and index 99
            // gives "_100".
            String tempVCardFileName = prefix + "_" + sDateTime + "_" + strName + String.format("_%02d", index + 1) + vcfExt;

            String tempVCFPath = FileManager.V_CARD_PATH;

            vCardPath = tempVCFPath + tempVCardFileName;
            VCard_IO.exportVCard(context, card, vCardPath, type);
        }

        return vCardPath;
    }

    /**
     * Folds a kana to the base hiragana of its row. Small, voiced and semi-voiced kana, full-width
     * katakana and half-width katakana all map to that base: 'ガ' gives 'か', 'ｯ' gives 'つ', and 'ぷ'
     * gives 'ふ'. Kanji, Latin letters and other characters not listed come back unchanged.
     * isFastStop skips the remaining checks once a row matches.
     */
    public static char getHiraganaIndex(char hiragana) {
        boolean isFastStop = false;
        String strTmp = String.valueOf(hiragana);
        // あ
        if (("ぁ|あ|ァ|ア|ｧ|ｱ").contains(strTmp)) {
            hiragana = 'あ';
            isFastStop = true;
        }
        // い
        if (!isFastStop && ("ぃ|い|ィ|イ|ｨ|ｲ").contains(strTmp)) {
            hiragana = 'い';
            isFastStop = true;
        }
        // う
        if (!isFastStop && ("ぅ|う|ゔ|ゥ|ウ|ｩ|ｳ").contains(strTmp)) {
            hiragana = 'う';
            isFastStop = true;
        }
        // え
        if (!isFastStop && ("ぇ|え|ェ|エ|ｪ|ｴ").contains(strTmp)) {
            hiragana = 'え';
            isFastStop = true;
        }
        // お
        if (!isFastStop && ("ぉ|お|ォ|オ|ｫ|ｵ").contains(strTmp)) {
            hiragana = 'お';
            isFastStop = true;
        }
        // か
        if (!isFastStop && ("か|が|カ|ガ|ｶ").contains(strTmp)) {
            hiragana = 'か';
            isFastStop = true;
        }
        // き
        if (!isFastStop && ("き|ぎ|キ|ギ|ｷ").contains(strTmp)) {
            hiragana = 'き';
            isFastStop = true;
        }
        // く
        if (!isFastStop && ("く|ぐ|ク|グ|ｸ").contains(strTmp)) {
            hiragana = 'く';
            isFastStop = true;
        }
        // け
        if (!isFastStop && ("け|げ|ケ|ゲ|ｹ").contains(strTmp)) {
            hiragana = 'け';
            isFastStop = true;
        }
        // こ
        if (!isFastStop && ("こ|ご|コ|ゴ|ｺ").contains(strTmp)) {
            hiragana = 'こ';
            isFastStop = true;
        }
        // さ
        if (!isFastStop && ("さ|ざ|サ|ザ|ｻ").contains(strTmp)) {
            hiragana = 'さ';
            isFastStop = true;
        }
        // し
        if (!isFastStop && ("し|じ|シ|ジ|ｼ").contains(strTmp)) {
            hiragana = 'し';
            isFastStop = true;
        }
        // す
        if (!isFastStop && ("す|ず|ス|ズ|ｽ").contains(strTmp)) {
            hiragana = 'す';
            isFastStop = true;
        }
        // せ
        if (!isFastStop && ("せ|ぜ|セ|ゼ|ｾ").contains(strTmp)) {
            hiragana = 'せ';
            isFastStop = true;
        }
        // そ
        if (!isFastStop && ("そ|ぞ|ソ|ゾ|ｿ").contains(strTmp)) {
            hiragana = 'そ';
            isFastStop = true;
        }
        // た
        if (!isFastStop && ("た|だ|タ|ダ|ﾀ").contains(strTmp)) {
            hiragana = 'た';
            isFastStop = true;
        }
        // ち
        if (!isFastStop && ("ち|ぢ|チ|ヂ|ﾁ").contains(strTmp)) {
            hiragana = 'ち';
            isFastStop = true;
        }
        // つ
        if (!isFastStop && ("っ|つ|づ|ッ|ツ|ヅ|ｯ|ﾂ").contains(strTmp)) {
            hiragana = 'つ';
            isFastStop = true;
        }
        // て
        if (!isFastStop && ("て|で|テ|デ|ﾃ").contains(strTmp)) {
            hiragana = 'て';
            isFastStop = true;
        }
        // と
        if (!isFastStop && ("と|ど|ト|ド|ﾄ").contains(strTmp)) {
            hiragana = 'と';
            isFastStop = true;
        }
        // な
        if (!isFastStop && ("な|ナ|ﾅ").contains(strTmp)) {
            hiragana = 'な';
            isFastStop = true;
        }
        // に
        if (!isFastStop && ("に|ニ|ﾆ").contains(strTmp)) {
            hiragana = 'に';
            isFastStop = true;
        }
        // ぬ
        if (!isFastStop && ("ぬ|ヌ|ﾇ").contains(strTmp)) {
            hiragana = 'ぬ';
            isFastStop = true;
        }
        // ね
        if (!isFastStop && ("ね|ネ|ﾈ").contains(strTmp)) {
            hiragana = 'ね';
            isFastStop = true;
        }
        // の
        if (!isFastStop && ("の|ノ|ﾉ").contains(strTmp)) {
            hiragana = 'の';
            isFastStop = true;
        }
        // は
        if (!isFastStop && ("は|ば|ぱ|ハ|バ|パ|ﾊ").contains(strTmp)) {
            hiragana = 'は';
            isFastStop = true;
        }
        // ひ
        if (!isFastStop && ("ひ|び|ぴ|ヒ|ビ|ピ|ﾋ").contains(strTmp)) {
            hiragana = 'ひ';
            isFastStop = true;
        }
        // ふ
        if (!isFastStop && ("ふ|ぶ|ぷ|フ|ブ|プ|ﾌ").contains(strTmp)) {
            hiragana = 'ふ';
            isFastStop = true;
        }
        // へ
        if (!isFastStop && ("へ|べ|ぺ|ヘ|ベ|ペ|ﾍ").contains(strTmp)) {
            hiragana = 'へ';
            isFastStop = true;
        }
        // ほ
        if (!isFastStop && ("ほ|ぼ|ぽ|ホ|ボ|ポ|ﾎ").contains(strTmp)) {
            hiragana = 'ほ';
            isFastStop = true;
        }
        // ま
        if (!isFastStop && ("ま|マ|ﾏ").contains(strTmp)) {
            hiragana = 'ま';
            isFastStop = true;
        }
        // み
        if (!isFastStop && ("み|ミ|ﾐ").contains(strTmp)) {
            hiragana = 'み';
            isFastStop = true;
        }
        // む
        if (!isFastStop && ("む|ム|ﾑ").contains(strTmp)) {
            hiragana = 'む';
            isFastStop = true;
        }
        // め
        if (!isFastStop && ("め|メ|ﾒ").contains(strTmp)) {
            hiragana = 'め';
            isFastStop = true;
        }
        // も
        if (!isFastStop && ("も|モ|ﾓ").contains(strTmp)) {
            hiragana = 'も';
            isFastStop = true;
        }
        // や
        if (!isFastStop && ("ゃ|や|ャ|ヤ|ﾔ").contains(strTmp)) {
            hiragana = 'や';
            isFastStop = true;
        }
        // ゆ
        if (!isFastStop && ("ゅ|ゆ|ュ|ユ|ｭ").contains(strTmp)) {
            hiragana = 'ゆ';
            isFastStop = true;
        }
        // よ
        if (!isFastStop && ("ょ|よ|ョ|ヨ|ｮ").contains(strTmp)) {
            hiragana = 'よ';
            isFastStop = true;
        }
        // ら
        if (!isFastStop && ("ら|ラ|ﾗ").contains(strTmp)) {
            hiragana = 'ら';
            isFastStop = true;
        }
        // り
        if (!isFastStop && ("り|リ|ﾘ").contains(strTmp)) {
            hiragana = 'り';
            isFastStop = true;
        }
        // る
        if (!isFastStop && ("る|ル|ﾙ").contains(strTmp)) {
            hiragana = 'る';
            isFastStop = true;
        }
        // れ
        if (!isFastStop && ("れ|レ|ﾚ").contains(strTmp)) {
            hiragana = 'れ';
            isFastStop = true;
        }
        // ろ
        if (!isFastStop && ("ろ|ロ|ﾛ").contains(strTmp)) {
            hiragana = 'ろ';
            isFastStop = true;
        }
        // わ
        if (!isFastStop && ("ゎ|わ|ヮ|ワ|ﾜ").contains(strTmp)) {
            hiragana = 'わ';
            isFastStop = true;
        }
        // ゐ
        if (!isFastStop && ("ゐ|ヰ").contains(strTmp)) {
            hiragana = 'ゐ';
            isFastStop = true;
        }
        // ゑ
        if (!isFastStop && ("ゑ|ヱ").contains(strTmp)) {
            hiragana = 'ゑ';
            isFastStop = true;
        }
        // を
        if (!isFastStop && ("を|ヲ|ｦ").contains(strTmp)) {
            hiragana = 'を';
            isFastStop = true;
        }
        // ん
        if (!isFastStop && ("ん|ン|ﾝ").contains(strTmp))
            hiragana = 'ん';

        return hiragana;
    }

    /**
     * Builds a section key from the word's first character, with one part for each index scheme in
     * a fixed order. The parts are the character itself, a KSFindVoice result, a hiragana row,
     * three CHFindVoice results, a Latin or THAI_TABLE entry, and a Latin letter with some accents
     * folded. A languageIndex of 0xffff means the parts are derived from the word itself; any
     * other value is used where it applies. Null or empty input gives "".
     */
    public static String getPhoneticSection(Context context, char[] recogWord, char languageIndex) {
        String sectionTitle = "";
        if (recogWord != null && recogWord.length > 0) {
            char recogWordVoice = recogWord[0];
            Log.d("ZenveTia", "firstChar = " + recogWordVoice);

            // ASCII letters (codes 65 to 90 and 97 to 122) are upper-cased and anything else is
            // kept, so 'b' gives 'B' and '王' stays '王'.
            if (recogWordVoice >= 65 && recogWordVoice <= 90 || recogWordVoice >= 97 && recogWordVoice <= 122)
                sectionTitle += Character.toUpperCase(recogWordVoice);
            else
                sectionTitle += recogWordVoice;

            // A KSFindVoice result of 0xffff is treated as no match, and the first character is
            // appended in its place.
            if (languageIndex == 0xffff) {
                char phoneticIndex = JNISDK_PHONETIC.KSFindVoice(recogWordVoice, 0);
                if (phoneticIndex != 0xffff)
                    sectionTitle += phoneticIndex;
                else
                    sectionTitle += recogWordVoice;
            } else {
                // A languageIndex in the Hangul consonant range tested by isKoreanPhonetic is used
                // directly. Otherwise the lookup runs on the first character and falls back to
                // languageIndex.
                if (isKoreanPhonetic(languageIndex))
                    sectionTitle += languageIndex;
                else {
                    char phoneticIndex = JNISDK_PHONETIC.KSFindVoice(recogWordVoice, 0);
                    if (phoneticIndex != 0xffff)
                        sectionTitle += phoneticIndex;
                    else
                        sectionTitle += languageIndex;
                }
            }

            // JPFindVoice writes into this 1025-char buffer and receives the app's data directory
            // path, encoded in the platform default charset. Only a return of 1 counts as a usable
            // result; its first non-blank character is then folded with getHiraganaIndex.
            char[] phonetic = new char[1025];
            String strDataPath = context.getApplicationInfo().dataDir + File.separator;
            if (languageIndex == 0xffff) {
                int len = JNISDK_PHONETIC.JPFindVoice(recogWord, phonetic, strDataPath.getBytes(), (byte) 0);
                if (len == 1) {
                    String strVoice = String.valueOf(phonetic);
                    strVoice = strVoice.trim();
                    if (strVoice.length() > 0) {
                        char charVoice = getHiraganaIndex(strVoice.charAt(0));
                        sectionTitle += charVoice;
                    } else {
                        sectionTitle += recogWordVoice;
                    }
                } else {
                    sectionTitle += recogWordVoice;
                }
            } else {
                // If languageIndex folds to a hiragana in U+3041 to U+3093, as 'ガ' folds to 'か',
                // the folded character is used. Otherwise, for example for a kanji languageIndex,
                // JPFindVoice runs on the word, and any failure appends languageIndex instead.
                char charVoice = getHiraganaIndex(languageIndex);
                if (charVoice >= 0x3041 && charVoice <= 0x3093)
                    sectionTitle += charVoice;
                else {
                    int len = JNISDK_PHONETIC.JPFindVoice(recogWord, phonetic, strDataPath.getBytes(), (byte) 0);
                    if (len == 1) {
                        String strVoice = String.valueOf(phonetic);
                        strVoice = strVoice.trim();
                        if (strVoice.length() > 0) {
                            charVoice = getHiraganaIndex(strVoice.charAt(0));
                            sectionTitle += charVoice;
                        } else {
                            sectionTitle += languageIndex;
                        }
                    } else {
                        sectionTitle += languageIndex;
                    }
                }
            }

            // Three more lookups of the first character, with arguments 1, 2 and 3. Each appends
            // the first character itself when the result is 0xffff.
            char phoneticValue = JNISDK_PHONETIC.CHFindVoice(recogWordVoice, 1);
            if (phoneticValue != 0xffff)
                sectionTitle += phoneticValue;
            else
                sectionTitle += recogWordVoice;

            phoneticValue = JNISDK_PHONETIC.CHFindVoice(recogWordVoice, 2);
            if (phoneticValue != 0xffff)
                sectionTitle += phoneticValue;
            else
                sectionTitle += recogWordVoice;

            phoneticValue = JNISDK_PHONETIC.CHFindVoice(recogWordVoice, 3);
            if (phoneticValue != 0xffff)
                sectionTitle += phoneticValue;
            else
                sectionTitle += recogWordVoice;

            // Characters other than ASCII letters go through Thai2index on the whole word. An
            // index outside THAI_TABLE, including any negative value, appends "#".
            if (recogWordVoice >= 65 && recogWordVoice <= 90 || recogWordVoice >= 97 && recogWordVoice <= 122)
                sectionTitle += Character.toUpperCase(recogWordVoice);
            else {
                byte thai = JNISDK_PHONETIC.Thai2index(recogWord);
                if (thai >= 0 && thai < UIDefs.THAI_TABLE.length)
                    sectionTitle += UIDefs.THAI_TABLE[thai];
                else {
                    sectionTitle += "#";
                }
            }

            // The last part folds a few Latin-1 letters: À and à to A; É, Ë, Ê, è, ë and ê to E; Ü
            // and ü to U; and å, ä and ö to their upper-case forms. Any other character is
            // appended unchanged.
            if (recogWordVoice >= 65 && recogWordVoice <= 90 || recogWordVoice >= 97 && recogWordVoice <= 122)
                sectionTitle += Character.toUpperCase(recogWordVoice);
            else if (recogWordVoice == 0xC0 || recogWordVoice == 0xE0) // A
                sectionTitle += "A";
            else if (recogWordVoice == 0xC9 || recogWordVoice == 0xCB || recogWordVoice == 0xCA || recogWordVoice == 0xE8 || recogWordVoice == 0xEB || recogWordVoice == 0xEA) // E
                sectionTitle += "E";
            else if (recogWordVoice == 0xDC || recogWordVoice == 0xFC) // U
                sectionTitle += "U";
            else if (recogWordVoice == 0xC5 || recogWordVoice == 0xE5)
                sectionTitle += "Å";
            else if (recogWordVoice == 0xC4 || recogWordVoice == 0xE4)
                sectionTitle += "Ä";
            else if (recogWordVoice == 0xD6 || recogWordVoice == 0xF6)
                sectionTitle += "Ö";
            else
                sectionTitle += recogWordVoice;
        }

        Log.d("ZenveTia", "getPhoneticSection END sectionTitle = " + sectionTitle);
        return sectionTitle;
    }

    /**
     * Returns the entry of UIDefs.JAPAN_HIRAGANA at the position where the character appears in
     * UIDefs.JAPAN_KATAKANA, so the two arrays must be parallel. A character not in the katakana
     * array is returned unchanged.
     */
    public static char getHiragana(char japan_katakana) {
        int index = -1;
        for (int i = 0; i < UIDefs.JAPAN_KATAKANA.length; ++i) {
            if (japan_katakana == UIDefs.JAPAN_KATAKANA[i]) {
                index = i;
                break;
            }
        }
        if (index != -1)
            japan_katakana = UIDefs.JAPAN_HIRAGANA[index];

        return japan_katakana;
    }

    /**
     * Reads the stored index mode, writes the same value back through the preference instance, and
     * maps it to a sort language. Mode 3 gives 2, 1 gives 3, 2 gives 5, 4 gives 1, 0 gives 4, 6
     * gives 6 and 7 gives 7. Any other mode, such as 5, gives 0.
     */
    public static int getSortLangFromIndexMode(Context context) {
        int langForSort = 0;
        int indexMode = AppPreferenceManager.getIndexMode(context);
        AppPreferenceManager.getInstance().setIndexMode(context, indexMode);
        switch (indexMode) {
            case 3:
                langForSort = 2;
                break;
            case 1:
                langForSort = 3;
                break;
            case 2:
                langForSort = 5;
                break;
            case 4:
                langForSort = 1;
                break;
            case 0:
                langForSort = 4;
                break;
            case 6:
                langForSort = 6;
                break;
            case 7:
                langForSort = 7;
                break;
        }

        return langForSort;
    }

    /**
     * Only UI languages 3 and 2 produce a result; any other language gives null. Language 3 uses
     * the kernel 16 path of getDoPhonetic. Language 2 uses kernel 15 and keeps only the trimmed
     * text before the first '|', so "ab|cd" gives "ab".
     */
    public static String getPhonetic(Context context, final String sourceWord) {
        String strPhonetic = null;
        int uiLanguage = VersionManager.getUILanguage(context);
        if (uiLanguage == 3) {
            strPhonetic = getDoPhonetic(sourceWord, 16, 1, context.getApplicationInfo().dataDir + File.separator);
            if (strPhonetic != null)
                strPhonetic = strPhonetic.trim();
        } else if (uiLanguage == 2) {
            strPhonetic = getDoPhonetic(sourceWord, 15, 1, context.getApplicationInfo().dataDir + File.separator);
            if (strPhonetic != null) {
                strPhonetic = strPhonetic.trim();
                char[] temp = strPhonetic.toCharArray();
                strPhonetic = "";
                for (char aTemp : temp) {
                    if (aTemp != '|')
                        strPhonetic += aTemp;
                    else
                        break;
                }
            }
        }

        return strPhonetic;
    }

    /**
     * Runs the same lookups as getPhonetic, but returns the kernel 15 result whole and untrimmed:
     * every '|'-separated part is kept, along with the buffer's trailing '\0' chars.
     */
    public static String getPhoneticList(Context context, final String sourceWord) {
        String strPhonetic = null;
        int uiLanguage = VersionManager.getUILanguage(context);
        if (uiLanguage == 3) {
            strPhonetic = getDoPhonetic(sourceWord, 16, 1, context.getApplicationInfo().dataDir + File.separator);
            if (strPhonetic != null)
                strPhonetic = strPhonetic.trim();
        } else if (uiLanguage == 2)
            strPhonetic = getDoPhonetic(sourceWord, 15, 1, context.getApplicationInfo().dataDir + File.separator);

        return strPhonetic;
    }

    /**
     * sourceWord must not be null, and an empty word gives null. For kernel 15, a JPFindVoice
     * return of 1 yields the whole untrimmed 1025-char buffer; any other return yields null. Any
     * kernel ID other than 15 or 16 gives null.
     */
    private static String getDoPhonetic(final String sourceWord, int kernelID, int argument, String path) {
        int sourceLen = sourceWord.length();
        if (sourceLen <= 0) return null;
        char[] voiceInfo = new char[1025];
        if (kernelID == 15) {
            int len = JNISDK_PHONETIC.JPFindVoice(sourceWord.toCharArray(), voiceInfo, path.getBytes(), (byte) 0x00);
            if (len == 1)
                return String.valueOf(voiceInfo);
        } else if (kernelID == 16) {
            // Kernel 16 looks up each character in U+4E00 to U+9FA5 and stores the result at the
            // same position, leaving '\0' wherever a character falls outside that range. A single
            // failed lookup (0xffff) makes the whole result null.
            for (int i = 0; i < sourceLen; ++i) {
                if (sourceWord.charAt(i) >= 0x4E00 && sourceWord.charAt(i) <= 0x9FA5) {
                    char resultCode = JNISDK_PHONETIC.KSFindVoice(sourceWord.charAt(i), (byte) argument);
                    if (resultCode == 0xffff)
                        return null;

                    voiceInfo[i] = resultCode;
                }
            }

            // trim removes '\0' only at the ends. So "A王" yields just the looked-up char, while in
            // "王A李" the '\0' at position 1 stays between the two results.
            String strVoice = String.valueOf(voiceInfo);
            strVoice = strVoice.trim();
            return strVoice;
        }

        return null;
    }

    /**
     * Removes all spaces, then strips listed words from the start and then from the end, so "株式会社
     * ABC" gives "ABC". String.replace removes every occurrence of a matched word, not only the
     * one at the edge, so a word found at the start also disappears from the middle. Null or empty
     * input is returned as is.
     */
    public static String getTrimCompany(String SourceCompany) {
        String result = SourceCompany;
        if (result != null && result.length() > 0) {
            result = result.replace(" ", ""); // Trim space

            String[] trimCompanyTable = {
                    "株式会社", "有限会社", "財団法人", "社団法人", "学校法人", "宗教法人",
                    "合資会社", "合名会社", "相互会社", "医療法人", "独立行政法人", "社団法人",
                    "農業協同組合", "農事組合法人",

                    "(株)", "(有)", "(財)", "(資)", "(名)", "(社)", "(協)", "(農)",
                    "（株）", "（有）", "（財）", "（資）", "（名）", "（社）", "（協）", "（農）",

                    "㈱", "㈲", "㈶", "㈾", "㈴", "㈳", "㈿"

            };

            boolean trimExist = true;
            // The start pass repeats until a full scan of the table finds no match, so stacked
            // words lose every layer: "(株)株式会社ABC" first loses "(株)", then "株式会社", leaving "ABC".
            while (trimExist == true) {
                trimExist = false;
                for (String temp : trimCompanyTable) {
                    if (result.startsWith(temp)) {
                        result = result.replace(temp, "");
                        trimExist = true;
                    }
                }
            }

            trimExist = true;
            // The end pass works the same way on suffixes, so "ABC有限会社" gives "ABC" once the start
            // pass has finished.
            while (trimExist == true) {
                trimExist = false;
                for (String temp : trimCompanyTable) {
                    if (result.endsWith(temp)) {
                        result = result.replace(temp, "");
                        trimExist = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Truncates to the field's maximum length from getMaxTextLengthOfField, with no value type
     * given.
     */
    public static String filterTextOfField(String text, int fieldType, int fieldSubType) {
        return filterTextOfField(text, getMaxTextLengthOfField(fieldType, fieldSubType, null));
    }

    /**
     * Keeps the first maxNumber characters of a longer valid string, so 40 characters with a
     * maximum of 32 keep the first 32. The result, cut or not, then passes through
     * StringUtil.filterNull.
     */
    public static String filterTextOfField(String text, int maxNumber) {
        String result = text;

        if (StringUtil.isValid(result) && result.length() > maxNumber)
            result = result.substring(0, maxNumber);
        result = StringUtil.filterNull(result);

        return result;
    }

    /**
     * Every branch replaces the 256 default, so unlisted types get 4096. For types 100, 1 and 3
     * the subType is matched as an mData slot index, the same slots getCardFieldDataString labels.
     * Company slots 1, 2, 4 and 6 allow 128 and name slots 0 to 5 and 7 allow 64. Address slot 0
     * allows 256, slots 1 to 4 allow 64 and slot 5 allows 16; other slots allow 4096.
     */
    public static int getMaxTextLengthOfField(int type, int subType, String valueType) {
        int maxLength = 256;

        switch (type) {
            case 100:
                switch (subType) {
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                        maxLength = 128;
                        break;
                    default:
                        maxLength = 4 * 1024;
                        break;
                }
                break;
            case 1:
                switch (subType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        maxLength = 64;
                        break;
                    default:
                        maxLength = 4 * 1024;
                        break;
                }
                break;
            case 6:
            case 14:
                maxLength = 32;
                break;
            case 7:
            case 8:
            case 9:
            case 15:
                maxLength = 128;
                break;
            case 3:
                switch (subType) {
                    case 0:
                        maxLength = 256;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        maxLength = 64;
                        break;
                    case 5:
                        maxLength = 16;
                        break;
                    default:
                        maxLength = 4 * 1024;
                        break;
                }
                break;
            case 105:
                maxLength = 64;
                break;
            case 11:
                maxLength = 4 * 1024;
                break;
            // Type 101 allows 256 only when valueType is exactly "TEXT", and 128 otherwise,
            // including when valueType is null.
            case 101:
                if (StringUtil.isValid(valueType) && valueType.equals("TEXT"))
                    maxLength = 256;
                else
                    maxLength = 128;
                break;
            default:
                maxLength = 4 * 1024;
                break;
        }

        return maxLength;
    }

    public static final Pattern PATTERN_CUSTOM_EMAIL = Pattern.compile("[a-zA-Z0-9._%+-]+@[A-Za-z0-9.-]+");

    /**
     * A null list gives false, and empty values are skipped, so a list of blank emails passes. The
     * first value that is longer than 128 characters, the type 7 limit, or that fails the pattern
     * is logged and gives false.
     */
    public static boolean checkEmailFieldsRegex(ArrayList<CardFieldModel> emails) {
        if (emails == null)
            return false;
        for (CardFieldModel email : emails) {
            if (StringUtil.isValid(email.mValue)) {
                if (email.mValue.length() > getMaxTextLengthOfField(7, -1, null)
                        || !PATTERN_CUSTOM_EMAIL.matcher(StringUtil.filterNull(email.mValue)).matches()) {
                    Log.d("ZenveTia", email.mValue);
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Null lists pass. Each non-empty field is checked against the custom definitions whose guid
     * equals its mData[1], using the definition's customFieldContactAttribute. NUMBER must parse
     * as a long, FLOAT must pass checkCustomFloatValid, and EMAIL must pass the same length and
     * pattern test as checkEmailFieldsRegex. Other attributes and fields with no matching
     * definition pass, and the first failure returns false.
     */
    public static boolean checkCustomFieldsValid(ArrayList<CardFieldModel> field, ArrayList<CustomFieldDto> customFieldDtos) {

        if (field == null || customFieldDtos == null) {
            return true;
        }
        for (CardFieldModel cardFieldModel : field) {
            if (!StringUtil.isValid(cardFieldModel.mValue))
                continue;
            for (CustomFieldDto customField : customFieldDtos) {
                if (customField.guid.equals(cardFieldModel.mData[1])) {
                    if (!StringUtil.isValid(cardFieldModel.mValue))
                        continue;
                    switch (customField.customFieldContactAttribute) {
                        case "NUMBER":
                            try {
                                // Long.valueOf throws NumberFormatException for text that is not a
                                // whole number or lies outside the long range, such as "12.5" or
                                // "9999999999999999999". The catch turns that into false.
                                if (!checkCustomIntegerValid(Long.valueOf(cardFieldModel.mValue)))
                                    return false;
                            } catch (NumberFormatException e) {
                                e.getStackTrace();
                                return false;
                            }
                            break;
                        case "FLOAT":
                            try {
                                if (!checkCustomFloatValid(cardFieldModel.mValue))
                                    return false;
                            } catch (NumberFormatException e) {
                                e.getStackTrace();
                                return false;
                            }
                            break;
                        case "EMAIL":
                            if (cardFieldModel.mValue.length() > getMaxTextLengthOfField(
                                    7, -1, null)
                                    || !PATTERN_CUSTOM_EMAIL
                                    .matcher(StringUtil.filterNull(cardFieldModel.mValue))
                                    .matches()) {
                                Log.d("ZenveTia", cardFieldModel.mValue);
                                return false;
                            }
                            break;
                    }
                }
            }
        }
        return true;
    }

    // At most 12 integer digits and 3 fraction digits, sign excluded
    public static boolean checkCustomFloatValid(String value) {
        boolean valid = true;
        String[] floatHeadTail;
        // One leading minus sign is dropped before splitting on '.'. So "-123.456" passes,
        // "1.2345" fails on four fraction digits, and "1234567890123" fails on thirteen integer
        // digits.
        if (value.startsWith("-")) {
            value = value.substring(1, value.length());
            floatHeadTail = value.split("\\.");
        } else {
            floatHeadTail = value.split("\\.");
        }
        // String.split drops trailing empty parts, so "12." is a single part and passes, while "."
        // gives zero parts and fails. Three or more parts, as in "1.2.3", fail too.
        if (floatHeadTail.length == 1) {
            if (floatHeadTail[0].length() > 12) {
                valid = false;
            }
        } else if (floatHeadTail.length == 2) {
            if (floatHeadTail[0].length() > 12
                    || floatHeadTail[1].length() > 3) {
                valid = false;
            }
        } else {
            valid = false;
        }
        return valid;
    }

    public static boolean checkCustomIntegerValid(long value) {
        boolean valid = true;
        if (value > Long.MAX_VALUE || value < Long.MIN_VALUE) {
            valid = false;
        }
        return valid;
    }

    /**
     * Maps a field type to an action code for getActionResourceID: phone type 6 gives 1, email 7
     * gives 3, web 8 gives 5 and address 3 gives 4. Instant message type 9 gives 8 only for
     * subtype 901, and everything else gives 0.
     */
    public static int getActionByFieldType(int fieldType, int fieldSubType) {
        int actionType = 0;

        switch (fieldType) {
            case 6:
                actionType = 1;
                break;
            case 7:
                actionType = 3;
                break;
            case 8:
                actionType = 5;
                break;
            case 3:
                actionType = 4;
                break;
            case 9:
                if (fieldSubType == 901)
                    actionType = 8;
                break;
            default:
                actionType = 0;
                break;
        }

        return actionType;
    }

    /**
     * Picks the drawable selector for an action code. Any code with no case, including 0 and 1,
     * keeps the phone selector.
     */
    public static int getActionResourceID(int actionType) {
        int actionResourceID = R.drawable.selector_action_phone;

        switch (actionType) {
            case 2:
                actionResourceID = R.drawable.selector_action_sms;
                break;
            case 3:
                actionResourceID = R.drawable.selector_action_email;
                break;
            case 4:
                actionResourceID = R.drawable.selector_action_map;
                break;
            case 6:
                actionResourceID = R.drawable.selector_action_facetime;
                break;
            case 7:
                actionResourceID = R.drawable.selector_action_hangouts;
                break;
            case 8:
                actionResourceID = R.drawable.selector_action_skype;
                break;
        }

        return actionResourceID;
    }

    // Field type stored at each position of the normalized field list
    public static int getFieldTypeByNormalizedFieldsOrdinal(int index) {
        // Must mirror the add order in createNormalizedFields. Indices outside 0 to 16 give 0,
        // which isEmptyField treats as never empty and filterEmptyOrDuplicateFields never treats
        // as a duplicate.
        int fieldType = 0;

        switch (index) {
            case 0:
                fieldType = 1;
                break;
            case 1:
                fieldType = 6;
                break;
            case 2:
                fieldType = 7;
                break;
            case 3:
                fieldType = 100;
                break;
            case 4:
                fieldType = 3;
                break;
            case 5:
                fieldType = 8;
                break;
            case 6:
                fieldType = 9;
                break;
            case 7:
                fieldType = 15;
                break;
            case 8:
                fieldType = 104;
                break;
            case 9:
                fieldType = 10;
                break;
            case 10:
                fieldType = 105;
                break;
            case 11:
                fieldType = 14;
                break;
            case 12:
                fieldType = 11;
                break;
            case 13:
                fieldType = 101;
                break;
            case 14:
                fieldType = 103;
                break;
            case 15:
                fieldType = 12;
                break;
            case 16:
                fieldType = 102;
                break;
        }

        return fieldType;
    }

    /**
     * Limits how many fields of each type a card may hold, from 1 for types 11, 12, 14, 104 and
     * 105 up to 100 for type 101. Types with no case, such as 102 or 103, give 0.
     */
    public static int getMaxNumberOfCardField(int fieldType) {
        int number = 0;

        switch (fieldType) {
            case 1:
                number = 4;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                number = 6;
                break;
            case 6:
                number = 16;
                break;
            case 7:
            case 8:
                number = 6;
                break;
            case 9:
                number = 10;
                break;
            case 10:
                number = 4;
                break;
            case 11:
            case 12:
                number = 1;
                break;
            case 14:
                number = 1;
                break;
            case 15:
                number = 10;
                break;
            case 100:
                number = 6;
                break;
            case 101:
                number = 100;
                break;
            case 104:
            case 105:
                number = 1;
                break;
        }

        return number;
    }

    /**
     * True for U+3131 to U+314E, the Hangul compatibility consonant letters. In that case
     * getPhoneticSection uses languageIndex directly instead of running KSFindVoice.
     */
    private static boolean isKoreanPhonetic(char voiceTag) {
        if (voiceTag >= 0x3131 && voiceTag <= 0x314E)
            return true;
        return false;
    }
}

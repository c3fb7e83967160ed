/*
 * Turns the flat char array produced by the card recognizer into CardFieldModel entries on a
 * CardModel, and adds helpers for phonetic readings, default country codes and a debug log dump.
 * parseKernelResult walks the array one record at a time. For each record it scales the rectangle,
 * decodes the text by field type, and then either adds the model straight to one of the card's
 * mNormalizedFields lists or stages it in a local list. Names, phones, departments, job titles and
 * companies are staged and merged into the card after the walk, so their caps and main flags are
 * settled there. PARSER_PARAM carries the caller's options, CARD_SIDE and CARD_TYPE give values
 * for it, and RESULT lists the return codes.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.cpn.JNISDK_CPN;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Every member is static and no static state is kept, so all parse results live only in the
 * CardModel passed in.
 */
public class ParserUtil {
    /**
     * Values for PARSER_PARAM.mCardSide; REAR gives every model parsed in a call mSource 2, and
     * any other value gives mSource 1.
     */
    public static final class CARD_SIDE {

        public static final int FRONT = 0;
        public static final int REAR = 1;
    }

    /**
     * Values for PARSER_PARAM.mCardType. ESIGNATURE records carry no rectangle. PARTIAL records
     * keep unscaled rectangles and fill organizations field by field. ALL takes neither path.
     */
    public static final class CARD_TYPE {

        public static final int ALL = 0;
        public static final int PARTIAL = 1;
        public static final int ESIGNATURE = 2;
    }

    /**
     * Return codes of parseKernelResult, all failures negative. FIELD_LIMIT still leaves on the
     * card every field that fit, while PARAM_FAILED and NO_RESULT return before the card is
     * touched.
     */
    public static final class RESULT {

        public static final int SUCCESS = 0;

        /**
         * Returned when the record count in result_card[0] is 0.
         */
        public static final int NO_RESULT = SUCCESS - 1;
        public static final int FAILED = SUCCESS - 2;
        public static final int FIELD_LIMIT = SUCCESS - 3;

        /**
         * Returned when the card, the array or the options are null, or the array is empty.
         */
        public static final int PARAM_FAILED = SUCCESS - 10;
    }

    /**
     * Options for a single parseKernelResult call; it is Serializable so it can be passed as one
     * object.
     */
    public static final class PARSER_PARAM implements Serializable {

        /**
         * Values 2 and 3 turn on phonetic readings for names and pick the lookup used in
         * getPhonetic; the default 1 gets none.
         */
        public int mUILanguage;

        public int mCardSide;
        public int mCardType;
        /**
         * Drives country-name lookups and the default address country code. For the values 0, 1,
         * 2, 15 and 16 it also lets a company from the companies_name2 list become the main
         * organization.
         */
        public byte mRecogLang;

        /**
         * When true, phones of subtypes 601, 602, 603, 607 and 608 are passed through
         * JNISDK_CPN.CutPhoneNumber after parsing, with mIsAddCountryCode forwarded to that call.
         */
        public boolean mIsPhoneFormat;
        public boolean mIsAddCountryCode;

        public char[] mResult;

        /**
         * Defaults are a front side, the ALL type, mUILanguage 1 (so no phonetic readings),
         * mRecogLang 3 and no phone formatting.
         */
        public PARSER_PARAM() {

            mUILanguage = 1;

            mCardSide = CARD_SIDE.FRONT;
            mCardType = CARD_TYPE.ALL;
            mRecogLang = 3;

            mIsPhoneFormat = false;
            mIsAddCountryCode = false;

            mResult = null;

        }
    }

    /**
     * Appends the records in result_card to cardModel and returns SUCCESS, NO_RESULT, PARAM_FAILED
     * or FIELD_LIMIT. result_card[0] holds the record count. Each record then holds four rectangle
     * chars (left, top, right, bottom) unless the type is ESIGNATURE, then a field-type char, a
     * text length n and n text chars. cardModel.mNormalizedFields must already hold lists at 0 to
     * 6 and at 11, since they are read without checks. The caps are 4 names, 16 phones, 6 emails,
     * organizations, addresses and webs, 10 at list 6 and 1 at list 11.
     */
    public static int parseKernelResult(Context context, CardModel cardModel, char[] result_card,
                                        PARSER_PARAM pp, int imageHeight) {

        float imageScale = 1;

        // Rectangles are scaled to an image height of 720
        if (imageHeight > 0 && imageHeight > 720) {

            // For example, a height of 1440 gives 0.5, so a left edge of 300 becomes 150; a height
            // of 720 or less keeps the scale at 1, so small images are never enlarged.
            imageScale = 720.0f / (float) imageHeight;

        }

        // Logged before the argument check, so the line also appears for calls that return
        // PARAM_FAILED.
        Log.d("CardParser", "parseKernelResult: [" + imageHeight + "][" + imageScale + "]");

        if (cardModel == null || result_card == null || result_card.length == 0 || pp == null) {

            return RESULT.PARAM_FAILED;

        }

        // Copied into the mSource of every model made in the loop; organizations built after the
        // loop take it from the staged model they come from.
        int source;

        // Read cursor into result_card. It starts just past the count and must land exactly on the
        // next record after each field, so every path below consumes the rectangle, type, length
        // and all n text chars.
        int index = 1;

        // Both flags stay fixed for the whole call, and at most one of them is true because
        // mCardType holds a single value.
        boolean isEsignature = (pp.mCardType == CARD_TYPE.ESIGNATURE);
        boolean isPartial = (pp.mCardType == CARD_TYPE.PARTIAL);

        if (pp.mCardSide == CARD_SIDE.REAR) {

            source = 2;

        } else {

            source = 1;

        }

        // The count is read from a char, so it is never negative and only 0 reaches the NO_RESULT
        // return.
        int fieldCount = (int) result_card[0];
        if (fieldCount <= 0) {

            return RESULT.NO_RESULT;

        }

        ArrayList<CardFieldModel> full_name = new ArrayList<>();
        ArrayList<CardFieldModel> first_names = new ArrayList<>();

        // Companies, departments and job titles are filled by tag during the loop. On non-partial
        // cards they are merged after the loop into organization models at list 3, with
        // departments and job titles joined by '/'.
        ArrayList<CardFieldModel> companies_name2 = new ArrayList<>();
        ArrayList<CardFieldModel> companies_name = new ArrayList<>();

        ArrayList<CardFieldModel> department = new ArrayList<>();
        ArrayList<CardFieldModel> departments_name2 = new ArrayList<>();
        ArrayList<CardFieldModel> job_title = new ArrayList<>();
        ArrayList<CardFieldModel> job_title2 = new ArrayList<>();

        // Phones are staged per subtype so they can be appended to list 1 after the loop, grouped
        // by subtype. stagedPhones counts them so that the cap of 16 and the main flag also see
        // phones not yet added.
        ArrayList<CardFieldModel> phones601 = new ArrayList<>();
        ArrayList<CardFieldModel> phones607 = new ArrayList<>();
        ArrayList<CardFieldModel> phones604 = new ArrayList<>();
        ArrayList<CardFieldModel> phones606 = new ArrayList<>();
        ArrayList<CardFieldModel> phones603 = new ArrayList<>();
        int stagedPhones = 0;

        // Only ever changed to FIELD_LIMIT; a later field that fits never sets it back to SUCCESS.
        int resultTemp = RESULT.SUCCESS;

        // The model for the current record, shared by both switches. For name parts it points at
        // an existing staged model rather than a fresh one.
        CardFieldModel pnmodel;
        // Starts true so the first first-name field of a call creates a model; nothing sets it
        // back to true.
        boolean newFirstName = true;
        boolean newFullName = true;

        // Each pass reads one record. The first switch picks or creates the model and consumes the
        // rectangle, the decoding step after it consumes the type, length and text, and the second
        // switch files the model by type.
        for (int n = 0; n < fieldCount; n++) {

            // The field tag follows the rectangle unless the card is an e-signature
            char tag = result_card[isEsignature ? index : index + 4];

            // tag is read from the same position as field_type below, so both switches see the
            // same type.
            switch (tag) {
                case '\u13bb':

                    if (newFirstName) {

                        pnmodel = new CardFieldModel();
                        pnmodel.mCardID = cardModel.mID;
                        pnmodel.mSource = source;
                        pnmodel.mType = 1;
                        pnmodel.mSubtype = 0;

                        // Only a model added to an empty staging list is flagged main; for
                        // first_names that is the only model.
                        if (first_names.size() == 0) {

                            pnmodel.mIsMain = true;

                        } else {

                            pnmodel.mIsMain = false;

                        }

                    } else {

                        pnmodel = first_names.get(first_names.size() - 1);

                    }

                    // E-signature records have no rectangle, so mRect is not set here and index
                    // does not move.
                    if (!isEsignature) {
                        // Java evaluates arguments left to right, so the four index++ reads map to
                        // left, top, right and bottom in record order.
                        pnmodel.mRect = new Rect(result_card[index++], result_card[index++],
                                result_card[index++], result_card[index++]);

                        // Partial-card rectangles are stored as received, without the scaling to a
                        // height of 720.
                        if (!isPartial) {

                            // Each edge is multiplied and then truncated toward zero, so 301 at
                            // scale 0.5 becomes 150.
                            pnmodel.mRect.top = (int) (pnmodel.mRect.top * imageScale);
                            pnmodel.mRect.bottom = (int) (pnmodel.mRect.bottom * imageScale);
                            pnmodel.mRect.right = (int) (pnmodel.mRect.right * imageScale);
                            pnmodel.mRect.left = (int) (pnmodel.mRect.left * imageScale);

                        }
                    }

                    if (newFirstName) {
                        first_names.add(pnmodel);
                        newFirstName = false;
                    }

                    break;

                // On non-partial, non-e-signature cards this field adds only its rectangle to an
                // existing full_name model; a fresh model made here, and the field's text, are
                // dropped.
                case '\u13c7':

                    if (newFullName) {

                        pnmodel = new CardFieldModel();
                        pnmodel.mCardID = cardModel.mID;
                        pnmodel.mType = 1;
                        pnmodel.mSubtype = 0;
                        pnmodel.mSource = source;

                        if (full_name.size() == 0) {

                            pnmodel.mIsMain = true;

                        } else {

                            pnmodel.mIsMain = false;

                        }

                    } else {

                        // newFullName is false only after a surname or given-name part has added a
                        // model, so full_name is never empty at this point.
                        pnmodel = full_name.get(full_name.size() - 1);

                    }

                    if (!isEsignature) {
                        pnmodel.mRect = new Rect(result_card[index++], result_card[index++],
                                result_card[index++], result_card[index++]);

                        if (!isPartial) {

                            pnmodel.mRect.top = (int) (pnmodel.mRect.top * imageScale);
                            pnmodel.mRect.bottom = (int) (pnmodel.mRect.bottom * imageScale);
                            pnmodel.mRect.right = (int) (pnmodel.mRect.right * imageScale);
                            pnmodel.mRect.left = (int) (pnmodel.mRect.left * imageScale);

                        }
                    }

                    // A new full-name model is kept only on partial and e-signature cards; on other
                    // cards it is not added. Setting newFullName afterwards makes the next name
                    // part start a fresh full-name model.
                    if (newFullName && (isPartial || isEsignature)) {
                        full_name.add(pnmodel);
                    }

                    newFullName = true;
                    break;

                case '\u13d4':
                case '\u13d5':

                    if (newFullName) {
                        CardFieldModel nameModel = new CardFieldModel();
                        nameModel.mCardID = cardModel.mID;
                        nameModel.mType = 1;
                        nameModel.mSubtype = 0;
                        nameModel.mSource = source;

                        // Unlike the cases above, mIsMain is left unset when the list already
                        // holds a model.
                        if (full_name.size() == 0) {
                            nameModel.mIsMain = true;
                        }

                        full_name.add(nameModel);
                        newFullName = false;
                    }

                    // When newFullName was already false, this is the model started by an earlier
                    // part, so consecutive parts build one name.
                    pnmodel = full_name.get(full_name.size() - 1);

                    // Skip the rectangle
                    if (!isEsignature) {
                        index += 4;
                    }

                    break;

                case '\u13d9':
                case '\u13da':

                    if (newFirstName) {
                        CardFieldModel nameModel = new CardFieldModel();
                        nameModel.mCardID = cardModel.mID;
                        nameModel.mType = 1;
                        nameModel.mSubtype = 0;
                        nameModel.mSource = source;

                        if (first_names.size() == 0) {
                            nameModel.mIsMain = true;
                        }

                        first_names.add(nameModel);
                        newFirstName = false;
                    }

                    pnmodel = first_names.get(first_names.size() - 1);

                    // Skip the rectangle
                    if (!isEsignature) {
                        index += 4;
                    }

                    break;

                // Every other type gets a fresh model. Its type, subtype and value are set by the
                // second switch or the organization merge, and a type with no case there ends up
                // in no list.
                default:
                    // Create a new CardFieldModel class to save the result.
                    pnmodel = new CardFieldModel();
                    pnmodel.mCardID = cardModel.mID;

                    if (!isEsignature) {
                        // Set the rectangle of this field in the image.
                        pnmodel.mRect = new Rect(result_card[index++], result_card[index++],
                                result_card[index++], result_card[index++]);

                        if (!isPartial) {

                            pnmodel.mRect.top = (int) (pnmodel.mRect.top * imageScale);
                            pnmodel.mRect.bottom = (int) (pnmodel.mRect.bottom * imageScale);
                            pnmodel.mRect.right = (int) (pnmodel.mRect.right * imageScale);
                            pnmodel.mRect.left = (int) (pnmodel.mRect.left * imageScale);

                        }
                    }

                    // Source
                    pnmodel.mSource = source;
                    break;
            }

            // chara_nums counts every text char of the record, including the '\n' separators of
            // name and address text.
            char field_type = result_card[index++];
            int chara_nums = result_card[index++];
            // Stays empty when one of the name or address branches below consumes the text itself.
            String fieldtext = "";

            if ((isPartial || isEsignature || !newFirstName) && field_type == '\u13bb') {
                if (isEsignature) {
                    // E-signature first names are skipped char by char, so the shared model gets
                    // no name text from them.
                    for (int j = 0; j < chara_nums; j++) {
                        index++;
                    }
                } else {
                    pnmodel.mData[1] = "";
                    pnmodel.mData[3] = "";

                    // First line is the last name, the rest the first name
                    int line = 0;
                    // For "Doe\nJane", mData[3] becomes "Doe" and mData[1] becomes "Jane". Any
                    // further lines are appended to mData[1] with no separator, and the text goes
                    // through filterTextOfField with 64 after each char.
                    for (int k = 0; k < chara_nums; k++) {
                        if (result_card[index] == '\n') {
                            index++;
                            line++;
                        } else if (line == 0) {
                            pnmodel.mData[3] = CardModelManager.filterTextOfField(pnmodel.mData[3] + result_card[index], 64);
                            index++;
                        } else {
                            pnmodel.mData[1] = CardModelManager.filterTextOfField(pnmodel.mData[1] + result_card[index], 64);
                            index++;
                        }
                    }
                }
            } else if ((isPartial || isEsignature) && field_type == '\u13c7') {
                String nameText = "";
                for (int j = 0; j < chara_nums; j++) {
                    nameText += result_card[index];
                    index++;
                }

                // With four or more parts, part 1 goes to mData[1] and part 3 to mData[3], so
                // "a;Jane;b;Doe" gives Jane and Doe. String.split drops trailing empty parts, so
                // "x;y;z;" counts as three and falls back to storing the whole text in mData[1].
                String[] strArray = nameText.split(";");

                if (strArray != null && strArray.length >= 4) {
                    pnmodel.mData[1] = CardModelManager.filterTextOfField(strArray[1], 64);
                    pnmodel.mData[3] = CardModelManager.filterTextOfField(strArray[3], 64);
                } else {
                    pnmodel.mData[1] = CardModelManager.filterTextOfField(nameText, 64);
                }
            } else if (field_type == '\u13ca' || field_type == '\u13be') {
                pnmodel.mType = 3;

                String part = "";
                int line = 0;

                // Lines: street, city, state, postal code, country code
                for (int k = 0; k < chara_nums; k++) {
                    if (result_card[index] == '\n') {
                        if (line == 0) {
                            pnmodel.mData[0] = CardModelManager.filterTextOfField(part, 256);
                        } else if (line == 1 || line == 2 || line == 3) {
                            pnmodel.mData[line] = CardModelManager.filterTextOfField(part, 64);
                        } else if (line == 4) {
                            if (field_type == '\u13ca') {
                                pnmodel.mData[4] = CardModelManager.filterTextOfField(AddressUtil.queryCountryNameByCode(context,
                                        part, 3), 64);
                            } else {
                                pnmodel.mData[4] = CardModelManager.filterTextOfField(AddressUtil.queryCountryNameByCode(context,
                                        part, pp.mRecogLang), 64);
                            }
                            // The raw code itself is kept in mData[5], capped at 16 chars, next to
                            // the country name looked up for it.
                            pnmodel.mData[5] = CardModelManager.filterTextOfField(part, 16);
                        } else {
                            pnmodel.mData[line] = part;
                        }

                        index++;
                        line++;
                        part = "";
                    } else {
                        part += result_card[index];
                        index++;
                    }
                }

                // Handles a fifth line with no closing '\n'. A text with no '\n' at all is stored
                // whole as the street further down.
                if (line == 4 && part.length() > 0) {
                    if (field_type == '\u13ca') {
                        pnmodel.mData[4] = CardModelManager.filterTextOfField(AddressUtil.queryCountryNameByCode(context,
                                part, 3), 64);
                    } else {
                        pnmodel.mData[4] = CardModelManager.filterTextOfField(AddressUtil.queryCountryNameByCode(context,
                                part, pp.mRecogLang), 64);
                    }
                    pnmodel.mData[5] = CardModelManager.filterTextOfField(part, 16);
                }

                // No country name came from the text, so a default code is chosen.
                // getDefaultCountryCodeByRecog gives it unless mRecogLang maps to a fixed code in
                // the switch; for example, 5 gives "fr". Values excluded by the if, or missing
                // from the switch, keep the recognizer default. The country name for that code is
                // then looked up and stored.
                if (pnmodel.mData[4] == null || pnmodel.mData[4].length() == 0) {
                    String defaultCountryCode = AddressUtil.getDefaultCountryCodeByRecog(context);

                    if (pp.mRecogLang != 3 && pp.mRecogLang != 19 && pp.mRecogLang != 11
                            && pp.mRecogLang != 0 && pp.mRecogLang != 1 && pp.mRecogLang != 2) {
                        switch (pp.mRecogLang) {
                            case 4:
                                defaultCountryCode = "de";
                                break;
                            case 5:
                                defaultCountryCode = "fr";
                                break;
                            case 6:
                                defaultCountryCode = "it";
                                break;
                            case 7:
                                defaultCountryCode = "es";
                                break;
                            case 8:
                                defaultCountryCode = "no";
                                break;
                            case 9:
                                defaultCountryCode = "hu";
                                break;
                            case 10:
                                defaultCountryCode = "pl";
                                break;
                            case 11:
                                defaultCountryCode = "se";
                                break;
                            case 12:
                                defaultCountryCode = "nl";
                                break;
                            case 13:
                                defaultCountryCode = "tr";
                                break;
                            case 14:
                                defaultCountryCode = "ru";
                                break;
                            case 15:
                                defaultCountryCode = "jp";
                                break;
                            case 16:
                                defaultCountryCode = "kr";
                                break;
                            case 17:
                                defaultCountryCode = "dk";
                                break;
                            case 18:
                                defaultCountryCode = "fi";
                                break;
                            case 19:
                                defaultCountryCode = "pt";
                                break;
                            case 20:
                                defaultCountryCode = "gr";
                                break;
                            case 21:
                                defaultCountryCode = "br";
                                break;
                            case 22:
                                defaultCountryCode = "mx";
                                break;
                            case 23:
                                defaultCountryCode = "cz";
                                break;
                            case 24:
                                defaultCountryCode = "sk";
                                break;
                            case 25:
                                defaultCountryCode = "ae";
                                break;
                            case 26:
                                defaultCountryCode = "th";
                                break;
                            default:
                                break;
                        }
                    }

                    pnmodel.mData[4] = CardModelManager.filterTextOfField(AddressUtil.queryCountryNameByCode(context,
                            defaultCountryCode, pp.mRecogLang), 64);
                    pnmodel.mData[5] = CardModelManager.filterTextOfField(defaultCountryCode, 16);
                }

                // The counter is still 0 only when the text held no '\n', so the whole text
                // becomes the street.
                if (line == 0) {
                    pnmodel.mData[0] = CardModelManager.filterTextOfField(part, 256);
                }

                // Empty parts are passed as null rather than as empty arrays, and each present
                // part is trimmed first.
                char[] street = (pnmodel.mData[0] != null && pnmodel.mData[0].length() > 0)
                        ? pnmodel.mData[0].trim().toCharArray() : null;
                char[] city = (pnmodel.mData[1] != null && pnmodel.mData[1].length() > 0)
                        ? pnmodel.mData[1].trim().toCharArray() : null;
                char[] state = (pnmodel.mData[2] != null && pnmodel.mData[2].length() > 0)
                        ? pnmodel.mData[2].trim().toCharArray() : null;
                char[] postalCode = (pnmodel.mData[3] != null && pnmodel.mData[3].length() > 0)
                        ? pnmodel.mData[3].trim().toCharArray() : null;
                char[] country = (pnmodel.mData[4] != null && pnmodel.mData[4].length() > 0)
                        ? pnmodel.mData[4].trim().toCharArray() : null;
                char[] countryCode;

                if (pnmodel.mData[5] != null && pnmodel.mData[5].length() > 0) {
                    countryCode = pnmodel.mData[5].trim().toCharArray();
                } else {
                    // Reached when neither the text nor the default lookup left a code.
                    // getDefaultCountryCode never returns null, but the device-locale branch can
                    // return an empty code.
                    pnmodel.mData[5] = getDefaultCountryCode(pp.mRecogLang);
                    countryCode = pnmodel.mData[5].trim().toCharArray();
                }

                // The same system language is given to both AddressFormatID and getFullAddress, so
                // the format id and the joined text agree.
                short systemLanguage = AddressUtil.getSystemLanguage();
                int formatId;

                if (pnmodel.mData[4] != null && pnmodel.mData[4].length() != 0) {
                    formatId = JNISDK_ADDR.AddressFormatID(street, city, state, postalCode, country, -1, countryCode,
                            pp.mRecogLang, systemLanguage);
                } else {
                    // The native side fills in the country name
                    char[] countryName = new char[128];
                    Arrays.fill(countryName, '\0');
                    formatId = JNISDK_ADDR.AddressFormatID(street, city, state, postalCode, countryName, -1, countryCode,
                            pp.mRecogLang, systemLanguage);
                    // String.trim strips every leading and trailing char up to ' ', so the
                    // unwritten '\0' fill of the buffer is removed.
                    pnmodel.mData[4] = String.valueOf(countryName).trim();
                }

                // The format id is kept as text in mData[7] and passed to getFullAddress, which
                // builds mValue from the six parts, capped at 256 chars.
                pnmodel.mData[7] = String.valueOf(formatId);
                pnmodel.mValue = CardModelManager.filterTextOfField(AddressUtil.getFullAddress(pnmodel.mData[0],
                        pnmodel.mData[1], pnmodel.mData[2], pnmodel.mData[3], pnmodel.mData[4],
                        pnmodel.mData[5], formatId, pp.mRecogLang, systemLanguage, true), 256);
                pnmodel.mValueType = 4;
            } else {
                // All other types keep their raw text in fieldtext, including any '\n'.
                for (int j = 0; j < chara_nums; j++) {
                    fieldtext += result_card[index];
                    index++;
                }
            }

            // Files the model by field_type. Name parts reach their cases here with pnmodel
            // already pointing at the shared staged name model.
            switch (field_type) {
                // Job titles, companies and departments are only staged here. Non-partial cards
                // merge them after the loop, and partial cards merge them in the block after this
                // switch.
                case '\u13bc':
                    pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                    job_title.add(pnmodel);
                    break;

                case '\u13bd':
                    pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                    companies_name2.add(pnmodel);
                    break;

                case '\u13be':
                case '\u13ca':
                    // Addresses go straight onto list 4, capped at 6. Only one added to an empty
                    // list is main, so a later call adds no second main address.
                    if (cardModel.mNormalizedFields.get(4).size() < 6) {
                        if (cardModel.mNormalizedFields.get(4).size() == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mType = 3;
                        pnmodel.mSubtype = 301;
                        cardModel.mNormalizedFields.get(4).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13bf':
                    // This call's phones are staged in the phones60x lists and only added to list
                    // 1 after the loop, so stagedPhones counts them toward the limit of 16 and the
                    // main flag: only the first phone of a card that had none is marked main.
                    if (cardModel.mNormalizedFields.get(1).size() + stagedPhones < 16) {
                        if (cardModel.mNormalizedFields.get(1).size() + stagedPhones == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 6;
                        pnmodel.mSubtype = 601;
                        // '#' becomes ',' for this subtype, as for 603 and 604, while 607 and 606
                        // keep '#'.
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext.replace('#', ','), 32);
                        phones601.add(pnmodel);
                        stagedPhones++;
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13c0':
                    if (cardModel.mNormalizedFields.get(1).size() + stagedPhones < 16) {
                        if (cardModel.mNormalizedFields.get(1).size() + stagedPhones == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 6;
                        pnmodel.mSubtype = 607;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 32);
                        phones607.add(pnmodel);
                        stagedPhones++;
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13c1':
                    if (cardModel.mNormalizedFields.get(1).size() + stagedPhones < 16) {
                        if (cardModel.mNormalizedFields.get(1).size() + stagedPhones == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 6;
                        pnmodel.mSubtype = 606;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 32);
                        phones606.add(pnmodel);
                        stagedPhones++;
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13c2':
                    if (cardModel.mNormalizedFields.get(1).size() + stagedPhones < 16) {
                        if (cardModel.mNormalizedFields.get(1).size() + stagedPhones == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 6;
                        pnmodel.mSubtype = 603;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext.replace('#', ','), 32);
                        phones603.add(pnmodel);
                        stagedPhones++;
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13c3':
                    // Emails go straight onto list 2, capped at 6; only one added to an empty list
                    // is main.
                    if (cardModel.mNormalizedFields.get(2).size() < 6) {
                        if (cardModel.mNormalizedFields.get(2).size() == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 7;
                        pnmodel.mSubtype = 701;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                        cardModel.mNormalizedFields.get(2).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13c4':
                    // List 11 holds at most one model. A second field fills it only if its value
                    // is empty, and then stores the text unfiltered and keeps the old model's
                    // rectangle.
                    if (cardModel.mNormalizedFields.get(11).size() < 1) {

                        pnmodel.mIsMain = true;
                        pnmodel.mValueType = 1;
                        pnmodel.mType = 14;
                        pnmodel.mSubtype = 0;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 32);
                        cardModel.mNormalizedFields.get(11).add(pnmodel);

                    } else if (!StringUtil.isNotEmpty(cardModel.mNormalizedFields.get(11).get(0).mValue)) {

                        cardModel.mNormalizedFields.get(11).get(0).mValue = fieldtext;

                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13c5':
                    // Webs go straight onto list 5, capped at 6; only one added to an empty list
                    // is main.
                    if (cardModel.mNormalizedFields.get(5).size() < 6) {
                        if (cardModel.mNormalizedFields.get(5).size() == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 8;
                        pnmodel.mSubtype = 802;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                        cardModel.mNormalizedFields.get(5).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13c8':
                    pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                    job_title2.add(pnmodel);
                    break;

                case '\u13c9':
                    pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                    companies_name.add(pnmodel);
                    break;

                case '\u13cb':
                    // On partial cards this type goes to list 6 as subtype 908 and is never main;
                    // on other cards it is staged as a 604 phone.
                    if (isPartial) {
                        if (cardModel.mNormalizedFields.get(6).size() < 10) {
                            pnmodel.mIsMain = false;
                            pnmodel.mValueType = 1;
                            pnmodel.mType = 9;
                            pnmodel.mSubtype = 908;
                            pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                            cardModel.mNormalizedFields.get(6).add(pnmodel);
                        } else {
                            resultTemp = RESULT.FIELD_LIMIT;
                        }
                    } else if (cardModel.mNormalizedFields.get(1).size() + stagedPhones < 16) {
                        if (cardModel.mNormalizedFields.get(1).size() + stagedPhones == 0) {
                            pnmodel.mIsMain = true;
                        } else {
                            pnmodel.mIsMain = false;
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 6;
                        pnmodel.mSubtype = 604;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext.replace('#', ','), 32);
                        phones604.add(pnmodel);
                        stagedPhones++;
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13cd':
                    // List 6 entries (subtypes 901, 902 and 908) are capped at 10 and never
                    // flagged main.
                    if (cardModel.mNormalizedFields.get(6).size() < 10) {
                        pnmodel.mIsMain = false;
                        pnmodel.mValueType = 1;
                        pnmodel.mType = 9;
                        pnmodel.mSubtype = 901;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                        cardModel.mNormalizedFields.get(6).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13ce':
                    if (cardModel.mNormalizedFields.get(6).size() < 10) {
                        pnmodel.mIsMain = false;
                        pnmodel.mValueType = 1;
                        pnmodel.mType = 9;
                        pnmodel.mSubtype = 902;
                        pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                        cardModel.mNormalizedFields.get(6).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                    break;

                case '\u13cf':
                    pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                    department.add(pnmodel);
                    break;

                case '\u13d0':
                    pnmodel.mValue = CardModelManager.filterTextOfField(fieldtext, 128);
                    departments_name2.add(pnmodel);
                    break;

                case '\u13d4':
                    pnmodel.mData[3] = CardModelManager.filterTextOfField(fieldtext, 64);
                    break;

                case '\u13d5':
                    pnmodel.mData[1] = CardModelManager.filterTextOfField(fieldtext, 64);
                    break;

                case '\u13d9':
                    if (pnmodel.mData[3] == null || pnmodel.mData[3].length() == 0) {
                        pnmodel.mData[3] = CardModelManager.filterTextOfField(fieldtext, 64);
                    }
                    break;

                case '\u13da':
                    if (pnmodel.mData[1] == null || pnmodel.mData[1].length() == 0) {
                        pnmodel.mData[1] = CardModelManager.filterTextOfField(fieldtext, 64);
                    }
                    break;

                default:
                    break;

            }

            boolean isCompany = field_type == '\u13c9' || field_type == '\u13bd';
            boolean isDepartment = field_type == '\u13d0' || field_type == '\u13cf';
            boolean isJobTitle = field_type == '\u13c8' || field_type == '\u13bc';

            // Partial cards merge each company, department or job title into list 3 as it arrives,
            // instead of waiting for the loop to end.
            if (isPartial && (isCompany || isDepartment || isJobTitle)) {

                // The cap is checked before the search, so with 6 organizations present the field
                // is dropped even if one of them still lacks this part.
                if (cardModel.mNormalizedFields.get(3).size() < 6) {
                    boolean found = false;

                    // Fill the first organization that still misses this part
                    for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(3)) {
                        if (isCompany) {

                            // mData[1] holds the company, mData[4] the department and mData[6] the
                            // job title, as printCardModel logs them. The field's rectangle goes
                            // to mRect, mDepartmentRect or mJobTitleRect to match.
                            if (cardFieldModel.mData[1] == null || cardFieldModel.mData[1].length() == 0) {

                                found = true;
                                cardFieldModel.mData[1] = CardModelManager.filterTextOfField(fieldtext, 128);
                                cardFieldModel.mRect = pnmodel.mRect;

                                if (field_type == '\u13bd') {
                                    cardFieldModel.mData[2] = CardModelManager.filterTextOfField(doPhonetic(context,
                                            CardModelManager.getTrimCompany(StringUtil.filterNull(fieldtext)),
                                            pp.mUILanguage), 128);
                                }

                                // The display company follows the main organization, so it changes
                                // only when that organization gets its company.
                                if (cardFieldModel.mIsMain) {
                                    cardModel.mDisplayCompany = CardModelManager.filterTextOfField(fieldtext, 128);
                                }

                                break;

                            }
                        } else if (isDepartment) {
                            if (cardFieldModel.mData[4] == null || cardFieldModel.mData[4].length() == 0) {

                                found = true;

                                cardFieldModel.mData[4] = CardModelManager.filterTextOfField(fieldtext, 128);
                                cardFieldModel.mDepartmentRect = pnmodel.mRect;

                                break;

                            }
                        } else if (isJobTitle) {
                            if (cardFieldModel.mData[6] == null || cardFieldModel.mData[6].length() == 0) {

                                found = true;

                                cardFieldModel.mData[6] = CardModelManager.filterTextOfField(fieldtext, 128);
                                cardFieldModel.mJobTitleRect = pnmodel.mRect;

                                break;

                            }
                        }
                    }

                    // No organization lacked this part, so the field starts a new one. It becomes
                    // main, and sets the display company if it is a company, only when the list
                    // was empty.
                    if (!found) {
                        if (cardModel.mNormalizedFields.get(3).size() == 0) {

                            pnmodel.mIsMain = true;

                            if (isCompany) {

                                cardModel.mDisplayCompany = CardModelManager.filterTextOfField(fieldtext, 128);

                            }
                        }

                        pnmodel.mValueType = 1;
                        pnmodel.mType = 100;
                        pnmodel.mSubtype = 0;

                        if (isCompany) {

                            pnmodel.mData[1] = CardModelManager.filterTextOfField(fieldtext, 128);

                            if (field_type == '\u13bd') {

                                pnmodel.mData[2] = doPhonetic(context, CardModelManager.getTrimCompany(StringUtil.filterNull(fieldtext)), pp.mUILanguage);

                            }

                        } else if (isDepartment) {

                            pnmodel.mData[4] = CardModelManager.filterTextOfField(fieldtext, 128);
                            pnmodel.mDepartmentRect = pnmodel.mRect;

                        } else if (isJobTitle) {

                            pnmodel.mData[6] = CardModelManager.filterTextOfField(fieldtext, 128);
                            pnmodel.mJobTitleRect = pnmodel.mRect;

                        }

                        cardModel.mNormalizedFields.get(3).add(pnmodel);

                    }

                } else {
                    resultTemp = RESULT.FIELD_LIMIT;
                }

            }

        }

        // Non-partial cards build organizations only now, from every company, department and job
        // title staged in this call.
        if (!isPartial) {
            // Combine departments and job titles into organizations
            Rect departments_rect = new Rect();
            String departments_name = "";

            for (CardFieldModel cfm : department) {
                if (!isEsignature) {
                    if (cfm.mRect != null) {
                        if (departments_rect.isEmpty()) {
                            departments_rect = cfm.mRect;
                        } else {
                            departments_rect.left = Math.min(cfm.mRect.left, departments_rect.left);
                            departments_rect.top = Math.min(cfm.mRect.top, departments_rect.top);
                            departments_rect.right = Math.max(cfm.mRect.right, departments_rect.right);
                            departments_rect.bottom = Math.max(cfm.mRect.bottom, departments_rect.bottom);
                        }
                    }
                }

                if (departments_name.length() > 0) {
                    departments_name += "/";
                }

                departments_name += cfm.mValue;
            }

            for (CardFieldModel cfm : departments_name2) {
                if (!isEsignature) {
                    if (cfm.mRect != null) {
                        if (departments_rect.isEmpty()) {
                            departments_rect = cfm.mRect;
                        } else {
                            departments_rect.left = Math.min(cfm.mRect.left, departments_rect.left);
                            departments_rect.top = Math.min(cfm.mRect.top, departments_rect.top);
                            departments_rect.right = Math.max(cfm.mRect.right, departments_rect.right);
                            departments_rect.bottom = Math.max(cfm.mRect.bottom, departments_rect.bottom);
                        }
                    }
                }

                if (departments_name.length() > 0) {
                    departments_name += "/";
                }

                departments_name += cfm.mValue;
            }

            // Job titles are merged the same way into job_title_rect and job_title_name.
            Rect job_title_rect = new Rect();
            String job_title_name = "";

            for (CardFieldModel cfm : job_title) {
                if (!isEsignature) {
                    if (cfm.mRect != null) {
                        if (job_title_rect.isEmpty()) {
                            job_title_rect = cfm.mRect;
                        } else {
                            job_title_rect.left = Math.min(cfm.mRect.left, job_title_rect.left);
                            job_title_rect.top = Math.min(cfm.mRect.top, job_title_rect.top);
                            job_title_rect.right = Math.max(cfm.mRect.right, job_title_rect.right);
                            job_title_rect.bottom = Math.max(cfm.mRect.bottom, job_title_rect.bottom);
                        }
                    }
                }

                if (job_title_name.length() > 0) {
                    job_title_name += "/";
                }

                job_title_name += cfm.mValue;
            }

            for (CardFieldModel cfm : job_title2) {
                if (!isEsignature) {
                    if (cfm.mRect != null) {
                        if (job_title_rect.isEmpty()) {
                            job_title_rect = cfm.mRect;
                        } else {
                            job_title_rect.left = Math.min(cfm.mRect.left, job_title_rect.left);
                            job_title_rect.top = Math.min(cfm.mRect.top, job_title_rect.top);
                            job_title_rect.right = Math.max(cfm.mRect.right, job_title_rect.right);
                            job_title_rect.bottom = Math.max(cfm.mRect.bottom, job_title_rect.bottom);
                        }
                    }
                }

                if (job_title_name.length() > 0) {
                    job_title_name += "/";
                }

                job_title_name += cfm.mValue;
            }

            // With no company, the card gets at most one organization, holding only the joined
            // departments and job titles.
            if (companies_name2.size() + companies_name.size() == 0) {
                pnmodel = new CardFieldModel();
                pnmodel.mCardID = cardModel.mID;

                pnmodel.mValueType = 1;
                pnmodel.mType = 100;
                pnmodel.mSubtype = 0;

                pnmodel.mData[4] = CardModelManager.filterTextOfField(departments_name, 128);
                pnmodel.mData[6] = CardModelManager.filterTextOfField(job_title_name, 128);

                boolean isReady = false;

                // A single department adds its own rectangle and several add their union. The
                // source comes from the first department in either list.
                if (department.size() + departments_name2.size() == 1) {
                    if (department.size() == 1) {

                        pnmodel.mDepartmentRect = department.get(0).mRect;
                        pnmodel.mSource = department.get(0).mSource;

                    } else {

                        pnmodel.mDepartmentRect = departments_name2.get(0).mRect;
                        pnmodel.mSource = departments_name2.get(0).mSource;

                    }

                    isReady = true;

                } else if (department.size() + departments_name2.size() > 1) {

                    pnmodel.mDepartmentRect = departments_rect;

                    if (department.size() > 0) {

                        pnmodel.mSource = department.get(0).mSource;

                    } else {

                        pnmodel.mSource = departments_name2.get(0).mSource;

                    }

                    isReady = true;

                }

                // Job titles set the source only when there were no departments, so a department's
                // source takes precedence.
                if (job_title.size() + job_title2.size() == 1) {
                    if (job_title.size() == 1) {

                        pnmodel.mJobTitleRect = job_title.get(0).mRect;

                    } else {

                        pnmodel.mJobTitleRect = job_title2.get(0).mRect;

                    }

                    if (department.size() + departments_name2.size() == 0) {
                        if (job_title.size() == 1) {

                            pnmodel.mSource = job_title.get(0).mSource;

                        } else {

                            pnmodel.mSource = job_title2.get(0).mSource;

                        }
                    }

                    isReady = true;

                } else if (job_title.size() + job_title2.size() > 1) {

                    pnmodel.mJobTitleRect = job_title_rect;

                    if (department.size() + departments_name2.size() == 0) {
                        if (job_title.size() > 0) {

                            pnmodel.mSource = job_title.get(0).mSource;

                        } else if (job_title2.size() > 0) {

                            pnmodel.mSource = job_title2.get(0).mSource;

                        }
                    }

                    isReady = true;

                }

                // isReady stays false when there were no departments or job titles, and then
                // nothing is added.
                if (isReady) {

                    if (cardModel.mNormalizedFields.get(3).size() == 0) {

                        pnmodel.mIsMain = true;
                        // The main organization here has no company, so the display company is
                        // cleared.
                        cardModel.mDisplayCompany = "";

                    }

                    if (cardModel.mNormalizedFields.get(3).size() < 6) {
                        cardModel.mNormalizedFields.get(3).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                }
            } // No company on the card
            else {
                // Each company becomes its own organization carrying the same joined departments
                // and job titles and their rectangles. companies_name2 entries come first and also
                // get a phonetic reading in mData[2].
                for (CardFieldModel cfm : companies_name2) {
                    pnmodel = new CardFieldModel();
                    pnmodel.mCardID = cardModel.mID;

                    pnmodel.mValueType = 1;
                    pnmodel.mType = 100;
                    pnmodel.mSubtype = 0;

                    // The organization takes the company's rectangle and source, so a company
                    // field decides mSource whenever one exists.
                    pnmodel.mRect = cfm.mRect;
                    pnmodel.mSource = cfm.mSource;

                    if (department.size() + departments_name2.size() == 1) {
                        if (department.size() == 1) {

                            pnmodel.mDepartmentRect = department.get(0).mRect;

                        } else {

                            pnmodel.mDepartmentRect = departments_name2.get(0).mRect;

                        }
                    } else if (department.size() + departments_name2.size() > 1) {

                        pnmodel.mDepartmentRect = departments_rect;

                    }

                    if (job_title.size() + job_title2.size() == 1) {
                        if (job_title.size() == 1) {

                            pnmodel.mJobTitleRect = job_title.get(0).mRect;

                        } else {

                            pnmodel.mJobTitleRect = job_title2.get(0).mRect;

                        }
                    } else if (job_title.size() + job_title2.size() > 1) {

                        pnmodel.mJobTitleRect = job_title_rect;

                    }

                    pnmodel.mData[1] = CardModelManager.filterTextOfField(cfm.mValue, 128);

                    pnmodel.mData[2] = CardModelManager.filterTextOfField(doPhonetic(context, CardModelManager.getTrimCompany(StringUtil.filterNull(cfm.mValue)), pp.mUILanguage), 128);

                    pnmodel.mData[4] = CardModelManager.filterTextOfField(departments_name, 128);
                    pnmodel.mData[6] = CardModelManager.filterTextOfField(job_title_name, 128);

                    // An entry from this list becomes main on an empty list only for mRecogLang 0,
                    // 1, 2, 15 or 16; otherwise the first companies_name entry can take main
                    // below.
                    if (cardModel.mNormalizedFields.get(3).size() == 0) {
                        if (pp.mRecogLang == 0 || pp.mRecogLang == 2 || pp.mRecogLang == 1
                                || pp.mRecogLang == 16 || pp.mRecogLang == 15) {

                            pnmodel.mIsMain = true;
                            cardModel.mDisplayCompany = CardModelManager.filterTextOfField(cfm.mValue, 128);
                        }
                    }
                    if (cardModel.mNormalizedFields.get(3).size() < 6) {
                        cardModel.mNormalizedFields.get(3).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                }

                // companies_name entries get no phonetic reading, and on an empty list they become
                // main whatever mRecogLang is.
                for (CardFieldModel cfm2 : companies_name) {
                    pnmodel = new CardFieldModel();
                    pnmodel.mCardID = cardModel.mID;

                    pnmodel.mValueType = 1;
                    pnmodel.mType = 100;
                    pnmodel.mSubtype = 0;

                    pnmodel.mData[1] = CardModelManager.filterTextOfField(cfm2.mValue, 128);
                    pnmodel.mData[4] = CardModelManager.filterTextOfField(departments_name, 128);

                    pnmodel.mRect = cfm2.mRect;
                    pnmodel.mSource = cfm2.mSource;

                    if (department.size() + departments_name2.size() == 1) {
                        if (departments_name2.size() == 1) {

                            pnmodel.mDepartmentRect = departments_name2.get(0).mRect;

                        } else {

                            pnmodel.mDepartmentRect = department.get(0).mRect;

                        }
                    } else if (department.size() + departments_name2.size() > 1) {

                        pnmodel.mDepartmentRect = departments_rect;

                    }

                    if (job_title.size() + job_title2.size() == 1) {
                        if (job_title2.size() == 1) {

                            pnmodel.mJobTitleRect = job_title2.get(0).mRect;

                        } else {

                            pnmodel.mJobTitleRect = job_title.get(0).mRect;

                        }
                    } else if (job_title.size() + job_title2.size() > 1) {

                        pnmodel.mJobTitleRect = job_title_rect;

                    }

                    pnmodel.mData[6] = job_title_name;

                    if (cardModel.mNormalizedFields.get(3).size() == 0) {
                        pnmodel.mIsMain = true;
                        cardModel.mDisplayCompany = CardModelManager.filterTextOfField(cfm2.mValue, 128);
                    }
                    if (cardModel.mNormalizedFields.get(3).size() < 6) {
                        cardModel.mNormalizedFields.get(3).add(pnmodel);
                    } else {
                        resultTemp = RESULT.FIELD_LIMIT;
                    }
                }
            }
        }

        // Names are added only now, first_names before full_name, so the first-name model takes
        // main and sets mDisplayName when list 0 was empty.
        for (CardFieldModel cfm : first_names) {
            if (pp.mUILanguage == 3
                    || pp.mUILanguage == 2) {
                // The first-name reading is stored only if getPhonetic gives a valid string, so
                // doPhonetic runs the lookup a second time. The last name skips that check.
                if (StringUtil.isValid(cfm.mData[1])
                        && StringUtil.isValid(getPhonetic(context, cfm.mData[1], pp.mUILanguage))) {
                    cfm.mData[5] = CardModelManager.filterTextOfField(doPhonetic(context, cfm.mData[1], pp.mUILanguage), 64);
                }

                if (StringUtil.isValid(cfm.mData[3])) {
                    cfm.mData[7] = CardModelManager.filterTextOfField(doPhonetic(context, cfm.mData[3], pp.mUILanguage), 64);
                }
            }

            if (cardModel.mNormalizedFields.get(0).size() == 0) {
                cfm.mIsMain = true;
                // mDisplayName combines the first and last name with an empty middle part, capped
                // at 64 chars.
                cardModel.mDisplayName = CardModelManager.filterTextOfField(CardModelManager.getCombinedFullName(
                        context,
                        cfm.mData[1],
                        "",
                        cfm.mData[3]), 64);
            }

            // List 0 takes at most 4 names; extras are dropped with FIELD_LIMIT.
            if (cardModel.mNormalizedFields.get(0).size() < 4) {
                cardModel.mNormalizedFields.get(0).add(cfm);
            } else {
                resultTemp = RESULT.FIELD_LIMIT;
            }
        }

        for (CardFieldModel cfm : full_name) {
            if (cardModel.mNormalizedFields.get(0).size() == 0) {
                cfm.mIsMain = true;
                cardModel.mDisplayName = CardModelManager.filterTextOfField(CardModelManager.getCombinedFullName(
                        context,
                        cfm.mData[1],
                        "",
                        cfm.mData[3]), 64);
            }

            if (cardModel.mNormalizedFields.get(0).size() < 4) {
                cardModel.mNormalizedFields.get(0).add(cfm);
            } else {
                resultTemp = RESULT.FIELD_LIMIT;
            }
        }

        // Staged phones are appended by subtype group: 603 first, then 601, 607, 604 and 606,
        // whatever their order on the card. mIsMain set in the loop stays with its model, and the
        // loop's checks keep list 1 at 16 entries or fewer.
        if (phones603.size() > 0) {
            cardModel.mNormalizedFields.get(1).addAll(phones603);
        }

        if (phones601.size() > 0) {
            cardModel.mNormalizedFields.get(1).addAll(phones601);
        }

        if (phones607.size() > 0) {
            cardModel.mNormalizedFields.get(1).addAll(phones607);
        }

        if (phones604.size() > 0) {
            cardModel.mNormalizedFields.get(1).addAll(phones604);
        }

        if (phones606.size() > 0) {
            cardModel.mNormalizedFields.get(1).addAll(phones606);
        }

        if (pp.mIsPhoneFormat) {
            String phone_ccode = "";

            // The country code is taken from the last address flagged main; with none, phone_ccode
            // stays empty.
            if (cardModel.mNormalizedFields.get(4).size() > 0) {
                for (CardFieldModel cfm : cardModel.mNormalizedFields.get(4)) {
                    if (cfm.mIsMain) {
                        phone_ccode = cfm.mData[5];
                    }
                }
            }

            // Every phone on the card is visited, including ones added by earlier calls; subtypes
            // 604 and 606, and any outside the switch, are left as they are.
            if (cardModel.mNormalizedFields.get(1).size() > 0) {
                for (CardFieldModel cfm : cardModel.mNormalizedFields.get(1)) {
                    switch (cfm.mSubtype) {
                        case 601:
                        case 602:
                        case 603:
                        case 607:
                        case 608:
                            break;
                        default:
                            continue;
                    }

                    // The output buffer is 16 chars longer than the input, and trim drops its
                    // unwritten '\0' tail.
                    char[] result = new char[cfm.mValue.length() + 16];
                    // getSystemCountryCode turns the address code, which may be empty, into the
                    // byte that CutPhoneNumber takes.
                    byte ccode = AddressUtil.getSystemCountryCode(phone_ccode);
                    JNISDK_CPN.CutPhoneNumber(cfm.mValue.toCharArray(), result, ccode, pp.mIsAddCountryCode);
                    cfm.mValue = CardModelManager.filterTextOfField((new String(result)).trim(), 32);
                }
            }
        }

        // FIELD_LIMIT if any field was dropped because a list was full, otherwise SUCCESS.
        return resultTemp;
    }

    /**
     * Returns getPhonetic's reading. For uilang 2 only the text before the first '|' is kept, so
     * "abc|def" gives "abc", and a reading with no '|' is returned whole. For any other uilang the
     * result passes through unchanged, including null.
     */
    public static String doPhonetic(Context context, String orig, int uilang) {
        String phone = getPhonetic(context, orig, uilang);
        String result = "";

        if (phone != null && uilang == 2) {
            // Keep only the part before the first '|'
            for (int i = 0; i < phone.length(); i++) {
                if (phone.charAt(i) == '|') {
                    return result;
                }

                result += phone.charAt(i);
            }
        }

        return phone;
    }

    /**
     * Maps a recognition-language value to a country code. Values 0 to 3, 7 and 19 use the device
     * locale's country, which Locale.getCountry gives in upper case or as "" when none is set. The
     * other listed values give fixed lower-case codes, and anything else gives "en", so the result
     * is never null.
     */
    public static String getDefaultCountryCode(byte lang) {
        String ccode;

        switch (lang) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
            case 19:
                ccode = Locale.getDefault().getCountry();
                break;
            case 4:
                ccode = "de";
                break;
            case 5:
                ccode = "fr";
                break;
            case 6:
                ccode = "it";
                break;
            case 8:
                ccode = "no";
                break;
            case 9:
                ccode = "hu";
                break;
            case 10:
                ccode = "pl";
                break;
            case 11:
                ccode = "se";
                break;
            case 12:
                ccode = "nl";
                break;
            case 13:
                ccode = "tr";
                break;
            case 14:
                ccode = "ru";
                break;
            case 15:
                ccode = "jp";
                break;
            case 16:
                ccode = "ko";
                break;
            case 17:
                ccode = "dk";
                break;
            case 18:
                ccode = "fi";
                break;
            case 20:
                ccode = "gr";
                break;
            case 21:
                ccode = "br";
                break;
            case 22:
                ccode = "mx";
                break;
            case 23:
                ccode = "cz";
                break;
            case 24:
                ccode = "sk";
                break;
            case 25:
                ccode = "ar";
                break;
            case 26:
                ccode = "th";
                break;
            default:
                ccode = "en";
                break;
        }

        return ccode;
    }

    /**
     * Returns a phonetic reading of text, or null when uilang is neither 2 nor 3 or the lookup
     * fails. For uilang 3 each char is looked up with KSFindVoice, and the first 0xffff reply
     * gives up. For uilang 2 the whole text and the app data path go to JPFindVoice, and only a
     * return of 1 is accepted. text must not be null.
     */
    public static String getPhonetic(Context context, String text, int uilang) {
        // Used only by the JPFindVoice branch, where it is passed as bytes in the platform default
        // charset.
        String appData = context.getApplicationInfo().dataDir + File.separator;
        // The buffer starts as all '\0', and trim later removes the slots that were never written.
        char[] ret = new char[1025];
        int i;

        if (uilang == 3) {
            for (i = 0; i < text.length(); i++) {
                char x = JNISDK_PHONETIC.KSFindVoice(text.charAt(i), 1);

                if (x == (char) 0xffff) {
                    return null;
                }

                ret[i] = x;
            }

            return (new String(ret)).trim();
        } else if (uilang == 2) {

            if (JNISDK_PHONETIC.JPFindVoice(text.toCharArray(), ret, appData.getBytes(), (byte) 0) == 1) {
                return (new String(ret)).trim();
            }
        }

        return null;
    }

    /**
     * Logs the card's display fields, then each field list under the tag CardDump. The order is
     * names (0), addresses (4), phones (1), emails (2), list 11, webs (5), lists 6 and 7, and
     * organizations (3), with a separator after each. The card needs lists 0 to 7 and 11, and
     * organization rectangles must be non-null because toString is called on them.
     */
    public static void printCardModel(CardModel cardModel) {
        Log.i("CardDump", "ID=" + cardModel.mID);
        Log.i("CardDump", "DisplayName=" + cardModel.mDisplayName);
        Log.i("CardDump", "FirstName=" + cardModel.mFirstName);
        Log.i("CardDump", "LastName=" + cardModel.mLastName);
        Log.i("CardDump", "DisplayCompany=" + cardModel.mDisplayCompany);
        Log.i("CardDump", "DisplayAddress=" + cardModel.mDisplayAddress);

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(0)) {
            Log.i("CardDump", "Name IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "Name FIRST_NAME=" + cardFieldModel.mData[1]);
            Log.i("CardDump", "Name FIRST_PHONETIC_NAME=" + cardFieldModel.mData[5]);
            Log.i("CardDump", "Name LAST_NAME=" + cardFieldModel.mData[3]);
            Log.i("CardDump", "Name LAST_PHONETIC_NAME=" + cardFieldModel.mData[7]);
            Log.i("CardDump", "Name MIDDLE_NAME=" + cardFieldModel.mData[2]);
            Log.i("CardDump", "Name PREFIX_NAME=" + cardFieldModel.mData[0]);
            Log.i("CardDump", "Name SUFFIX_NAME=" + cardFieldModel.mData[4]);
            Log.i("CardDump", "Name NICKNAME=" + cardFieldModel.mData[8]);
        }

        Log.i("CardDump", "===================================================================");

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(4)) {
            Log.i("CardDump", "Address IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "Address STREET=" + cardFieldModel.mData[0]);
            Log.i("CardDump", "Address STATE=" + cardFieldModel.mData[2]);
            Log.i("CardDump", "Address COUNTRY=" + cardFieldModel.mData[4]);
            Log.i("CardDump", "Address COUNTRY_CODE=" + cardFieldModel.mData[5]);
            Log.i("CardDump", "Address POSTAL_CODE=" + cardFieldModel.mData[3]);
            Log.i("CardDump", "Address FORMAT_ID=" + cardFieldModel.mData[7]);
            Log.i("CardDump", "Address mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "Address mSubtype=" + cardFieldModel.mSubtype);
            Log.i("CardDump", "Address mSource=" + cardFieldModel.mSource);
        }

        Log.i("CardDump", "===================================================================");

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(1)) {
            Log.i("CardDump", "Phone IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "Phone mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "Phone mSubtype=" + cardFieldModel.mSubtype);
            Log.i("CardDump", "Phone mSource=" + cardFieldModel.mSource);
        }

        Log.i("CardDump", "===================================================================");

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(2)) {
            Log.i("CardDump", "Email IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "Email mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "Email mType=" + cardFieldModel.mType);
            Log.i("CardDump", "Email mSubtype=" + cardFieldModel.mSubtype);
            Log.i("CardDump", "Email mSource=" + cardFieldModel.mSource);
        }

        Log.i("CardDump", "===================================================================");

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(11)) {
            Log.i("CardDump", "CRN mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "CRN mSource=" + cardFieldModel.mSource);
        }

        Log.i("CardDump", "===================================================================");

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(5)) {
            Log.i("CardDump", "Web IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "Web mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "Web mType=" + cardFieldModel.mType);
            Log.i("CardDump", "Web mSubtype=" + cardFieldModel.mSubtype);
            Log.i("CardDump", "Web mSource=" + cardFieldModel.mSource);
        }

        Log.i("CardDump", "===================================================================");

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(6)) {
            Log.i("CardDump", "IM IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "IM mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "IM mType=" + cardFieldModel.mType);
            Log.i("CardDump", "IM mSubtype=" + cardFieldModel.mSubtype);
            Log.i("CardDump", "IM mSource=" + cardFieldModel.mSource);
        }

        Log.i("CardDump", "===================================================================");

        // List 7 is logged with the same IM labels as list 6.
        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(7)) {
            Log.i("CardDump", "IM IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "IM mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "IM mType=" + cardFieldModel.mType);
            Log.i("CardDump", "IM mSubtype=" + cardFieldModel.mSubtype);
            Log.i("CardDump", "IM mSource=" + cardFieldModel.mSource);
        }

        Log.i("CardDump", "===================================================================");

        for (CardFieldModel cardFieldModel : cardModel.mNormalizedFields.get(3)) {
            Log.i("CardDump", "ORG IsMain=" + cardFieldModel.mIsMain);
            Log.i("CardDump", "ORG mValue=" + cardFieldModel.mValue);
            Log.i("CardDump", "ORG COMPANY_NAME=" + cardFieldModel.mData[1]);
            Log.i("CardDump", "ORG COMPANY_PHONETIC_NAME=" + cardFieldModel.mData[2]);
            Log.i("CardDump", "ORG DEPARTMENT=" + cardFieldModel.mData[4]);
            Log.i("CardDump", "ORG JOB_TITLE=" + cardFieldModel.mData[6]);
            Log.i("CardDump", "ORG mSubtype=" + cardFieldModel.mSubtype);
            Log.i("CardDump", "ORG mSource=" + cardFieldModel.mSource);
            Log.i("CardDump", "ORG mRect.toString()=" + cardFieldModel.mRect.toString());
            Log.i("CardDump", "ORG mDepartmentRect.toString()=" + cardFieldModel.mDepartmentRect.toString());
            Log.i("CardDump", "ORG mJobTitleRect.toString()=" + cardFieldModel.mJobTitleRect.toString());
        }

        Log.i("CardDump", "===================================================================");
    }
}

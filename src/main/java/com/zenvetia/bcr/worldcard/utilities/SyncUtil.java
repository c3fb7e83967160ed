/*
 * Converts business cards between the local CardModel form and the server's contact value objects,
 * and keeps local storage consistent when a card's id changes. createUploadInsertDataFromCard and
 * createUploadUpdateDataFromCard read a card's normalized field lists, its category rows from
 * DBManager and account data from AppPreferenceManager, and fill a creation or an update request.
 * convertToCardModel goes the other way: it rebuilds the field lists and category list from a
 * downloaded contact, and as a side effect inserts unseen categories into the local database.
 * replaceUUID rewrites an id across the card, sync and batch stores and renames the card's image
 * files. getHideField and parserHideFieldInfo build and read a star-separated key/value string.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.WCXF;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.CategoryInfo;
import com.zenvetia.retrofit.models.ContactCreationWithImageVo;
import com.zenvetia.retrofit.models.ContactIMInfo;
import com.zenvetia.retrofit.models.ContactInfoExVo;
import com.zenvetia.retrofit.models.ContactInfoVo;
import com.zenvetia.retrofit.models.ContactUpdateVo;
import com.zenvetia.retrofit.models.ContactaddressInfo;
import com.zenvetia.retrofit.models.ContactcustomdataInfo;
import com.zenvetia.retrofit.models.ContactdateInfo;
import com.zenvetia.retrofit.models.ContactemailInfo;
import com.zenvetia.retrofit.models.ContactjobinfoInfo;
import com.zenvetia.retrofit.models.ContactnameInfo;
import com.zenvetia.retrofit.models.ContactphoneInfo;
import com.zenvetia.retrofit.models.ContactsocialInfo;
import com.zenvetia.retrofit.models.ContacturlInfo;
import com.zenvetia.retrofit.models.CustomFieldDto;
import com.zenvetia.retrofit.models.ItemBasicVo;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields. Calls share no state except what lives in DBManager,
 * AppPreferenceManager and the image files on disk.
 */
public class SyncUtil {

    /**
     * Builds a creation request from a local card. Category membership comes from the card's rows
     * in the database, or from the secretary category saved in preferences when
     * isAddToSecretaryCategory is true; the owner account follows the same choice. Each normalized
     * field list is copied into its matching request list with a cap per kind, and every string
     * passes through filterEmpty. Images are referenced only by the guids the caller passes in.
     */
    public static ContactCreationWithImageVo createUploadInsertDataFromCard(Context context, CardModel card, String frontImageGuid, String rearImageGuid, String logoImageGuid, boolean isAddToSecretaryCategory) {
        ContactCreationWithImageVo data = new ContactCreationWithImageVo();
        // Starts true and turns false only when the card belongs to the UNVERIFIED category. The
        // secretary branch never changes it.
        boolean beCorrected = true;
        ArrayList<ItemBasicVo> belongCategories = new ArrayList<>();

        // 設定所屬名片夾
        if(!isAddToSecretaryCategory) {

            // Returns every category id stored for this card, which may include the built-in ALL
            // and UNVERIFIED ids that the loop below removes.
            ArrayList<String> cardBelongCategories = DBManager.mCard.queryCategoryIdListOfCard(card.mID);
            ArrayList<String> cardBelongCategoriesIgnoreAllAndUnverified = new ArrayList<>();
            for (String categoryGuid : cardBelongCategories) {
                // Membership in UNVERIFIED is not sent as a category; it is carried by the
                // beCorrected flag instead.
                if (categoryGuid.equals(Global.DEFAULT_UUID.ALL) || categoryGuid.equals(Global.DEFAULT_UUID.UNVERIFIED)) { // ALL 和 UNVERIFIED 這兩個名片夾不用
                    if (categoryGuid.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                        beCorrected = false;
                    }
                    continue;
                } else {
                    cardBelongCategoriesIgnoreAllAndUnverified.add(categoryGuid);
                }
            }
            // Each remaining id is resolved to its local category so that the request also carries
            // the name. Ids with no local category are dropped rather than sent without a name.
            for (String categoryId : cardBelongCategoriesIgnoreAllAndUnverified) {
                ItemBasicVo categoryInfo = new ItemBasicVo();
                CategoryModel cat = DBManager.mCategory.queryCategory(context, categoryId);
                if (cat != null) {
                    categoryInfo.guid = categoryId;
                    categoryInfo.name = StringUtil.filterNull(cat.mName);
                    belongCategories.add(categoryInfo);
                }
            }

            // If the UNFILED category itself is missing locally, the list stays empty and the
            // request goes out with no category.
            if (belongCategories.size() == 0) { // 如果一個資料夾都沒有，就加入「未歸類」資料夾
                ItemBasicVo categoryInfo = new ItemBasicVo();
                CategoryModel cat = DBManager.mCategory.queryCategory(context, Global.DEFAULT_UUID.UNFILED);
                if (cat != null) {
                    categoryInfo.guid = Global.DEFAULT_UUID.UNFILED;
                    categoryInfo.name = StringUtil.filterNull(cat.mName);
                    belongCategories.add(categoryInfo);
                }
            }
        }else{ // 秘書名片

            ItemBasicVo categoryInfo = new ItemBasicVo();
            // Both guid and name come from preferences and are not checked against the local
            // category table, so UNVERIFIED and UNFILED handling does not apply to secretary
            // cards.
            categoryInfo.guid = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryCategoryGuid(context));
            categoryInfo.name = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryCategoryName(context));
            belongCategories.add(categoryInfo);
        }

        data.beCorrected = beCorrected;
        data.belongingCategories = belongCategories;
        data.clientCreatedContactGuid = card.mID;
        data.clientCreatedTime = StringUtil.filterEmpty(card.mCreatedTime);
        // The creator is always the logged-in user from preferences, even for a secretary card.
        data.creatorAccountGuid = AppPreferenceManager.getInstance().getUserGUID(context);

        // A card that was never edited falls back to its created time, so displayModifyTime is
        // filled whenever either time is present. Example: with a created time set and an empty
        // modified time, displayModifyTime equals the created time.
        if (StringUtil.filterEmpty(card.mModifiedTime) == null) {
            data.displayModifyTime = StringUtil.filterEmpty(card.mCreatedTime);
        } else {
            data.displayModifyTime = StringUtil.filterEmpty(card.mModifiedTime);
        }

        // Image guids pass through the same filterEmpty as the text fields, so an empty guid from
        // the caller is treated like a blank field.
        data.frontImageFileGuid = StringUtil.filterEmpty(frontImageGuid);

        data.logoImageFileGuid = StringUtil.filterEmpty(logoImageGuid);

        // A secretary card is sent as owned by the secretary account from preferences. Otherwise
        // the card's own owner guid is sent unchanged.
        if (!isAddToSecretaryCategory) {
            data.ownerAccountGuid = card.mOwnerGuid;
        } else {
            data.ownerAccountGuid = AppPreferenceManager.getInstance().getSecretaryAccountGuid(context);
        }

        data.rearImageFileGuid = StringUtil.filterEmpty(rearImageGuid);

        // -1 is kept when the card has no rear language or when the stored text is not an integer.
        // Integer.valueOf throws NumberFormatException for text such as "en"; it is caught and
        // logged so the upload still proceeds. Unlike the update path, the insert path keeps -1
        // and does not raise it to 0.
        data.recogLanguageBack = -1;
        if (StringUtil.isValid(card.mRearRecognizedLang)) {
            try {
                data.recogLanguageBack = Integer.valueOf(card.mRearRecognizedLang);
            } catch (Exception e) {
                Log.d("ZenveTia", "RearRecogLang Exception(): " + e.getMessage());
            }
        }

        // Same rule as the rear language: a stored "3" becomes 3, and an empty or non-numeric
        // value leaves -1.
        data.recogLanguageFront = -1;
        if (StringUtil.isValid(card.mFrontRecognizedLang)) {
            try {
                data.recogLanguageFront = Integer.valueOf(card.mFrontRecognizedLang);
            } catch (Exception e) {
                Log.d("ZenveTia", "FrontRecogLang Exception: " + e.getMessage());
            }
        }

        // Always set to a new list, which is empty when the card has no shared accounts, so the
        // request never carries a null share list.
        data.shareToAccountGuids = new ArrayList<>();

        if(card.mBeSharedAccountList != null) {
            // Only the guid of each shared account is sent.
            for (AccountInfoLess account : card.mBeSharedAccountList) {
                data.shareToAccountGuids.add(account.guid);
            }
        }

        // names
        ArrayList<ContactnameInfo> names = new ArrayList<>();
        // count is reused by every section below and reset to 0 before each one. It caps how many
        // entries of a kind are sent.
        int count = 0;
        // Index 0 of mNormalizedFields holds the name fields. convertToCardModel fills the same
        // index, so both directions must keep these list indexes in step.
        for(CardFieldModel cardField : card.mNormalizedFields.get(0)) {
            // Only the first four names are sent. Later entries are still iterated but skipped,
            // because the loop has no break.
            if (count < 4) {
                ContactnameInfo nameInfo = new ContactnameInfo();

                // The mData slots for a name are prefix 0, first 1, middle 2, last 3, suffix 4,
                // first-name pronunciation 5 and last-name pronunciation 7; slot 6 is not sent.
                // convertToCardModel writes the same slots back.
                nameInfo.firstName = StringUtil.filterEmpty(cardField.mData[1]);
                nameInfo.lastName = StringUtil.filterEmpty(cardField.mData[3]);
                nameInfo.middleName = StringUtil.filterEmpty(cardField.mData[2]);
                nameInfo.prefix = StringUtil.filterEmpty(cardField.mData[0]);
                nameInfo.suffix = StringUtil.filterEmpty(cardField.mData[4]);
                nameInfo.firstNamePronunce = StringUtil.filterEmpty(cardField.mData[5]);
                nameInfo.lastNamePronunce = StringUtil.filterEmpty(cardField.mData[7]);

                // mSource 1 and 2 map to the front and back of the card. Any other value,
                // including 0, is sent as MANUAL. convertToCardModel maps these strings back to 1,
                // 2 and 0.
                switch (cardField.mSource) {
                    case 1 ->
                            nameInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            nameInfo.recognizeSource = "BACK_CARD";
                    default -> nameInfo.recognizeSource = "MANUAL";
                }

                names.add(nameInfo);

                count++;
            }
        }
        // The list is assigned even when it is empty, so the request always carries a names list.
        // The same holds for every list section below.
        data.names = names;

        // jobInfos
        ArrayList<ContactjobinfoInfo> jobinfosInfo = new ArrayList<>();
        count = 0;
        // Index 3 holds job entries; at most six are sent.
        for(CardFieldModel cardField : card.mNormalizedFields.get(3)) {
            if (count < 6) {
                ContactjobinfoInfo jobInfoInfo = new ContactjobinfoInfo();

                // Job slots are 1 company, 2 company pronunciation, 4 department and 6 title.
                // Slots 0, 3 and 5 are not sent.
                jobInfoInfo.companyName = StringUtil.filterEmpty(cardField.mData[1]);
                jobInfoInfo.companyPronunce = StringUtil.filterEmpty(cardField.mData[2]);
                jobInfoInfo.jobTitle = StringUtil.filterEmpty(cardField.mData[6]);
                jobInfoInfo.department = StringUtil.filterEmpty(cardField.mData[4]);

                switch (cardField.mSource) {
                    case 1 ->
                            jobInfoInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            jobInfoInfo.recognizeSource = "BACK_CARD";
                    default -> jobInfoInfo.recognizeSource = "MANUAL";
                }

                jobinfosInfo.add(jobInfoInfo);

                count++;
            }
        }
        data.jobinfos = jobinfosInfo;

        // addresses
        ArrayList<ContactaddressInfo> addressesInfo = new ArrayList<>();
        count = 0;
        // Index 4 holds addresses; at most six are sent.
        for(CardFieldModel cardField : card.mNormalizedFields.get(4)) {

            if (count < 6) {
                ContactaddressInfo addressInfo = new ContactaddressInfo();

                // Address slots 0 to 5 are street, city, state, zip, country name and country
                // code, and slot 7 holds the address format as text. Slot 6 is not sent.
                addressInfo.street = StringUtil.filterEmpty(cardField.mData[0]);
                addressInfo.city = StringUtil.filterEmpty(cardField.mData[1]);
                addressInfo.state = StringUtil.filterEmpty(cardField.mData[2]);
                addressInfo.zip = StringUtil.filterEmpty(cardField.mData[3]);
                addressInfo.countryName = StringUtil.filterEmpty(cardField.mData[4]);
                addressInfo.countryCode = StringUtil.filterEmpty(cardField.mData[5]);

                // The format is sent as -1 when slot 7 is empty or is not an integer. A value such
                // as "2" is sent as 2.
                addressInfo.addressFormat = -1;
                if (StringUtil.isValid(cardField.mData[7])) {
                    try {
                        addressInfo.addressFormat = Integer.valueOf(cardField.mData[7]);
                    } catch (Exception e) {
                        Log.d("ZenveTia", "AddressFormat Exception: " + e.getMessage());
                    }
                }

                switch (cardField.mSource) {
                    case 1 ->
                            addressInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            addressInfo.recognizeSource = "BACK_CARD";
                    default -> addressInfo.recognizeSource = "MANUAL";
                }

                // A subtype other than 301, 302 or 303 leaves type unset on the request. On
                // download a null type becomes 303, so such an address returns as OTHER.
                switch (cardField.mSubtype) {
                    case 301 -> {
                        addressInfo.type = "BUSINESS";
                    }
                    case 302 -> {
                        addressInfo.type = "HOME";
                    }
                    case 303 -> {
                        addressInfo.type = "OTHER";
                    }
                    default -> {
                    }
                }

                addressesInfo.add(addressInfo);

                count++;
            }
        }
        data.addresses = addressesInfo;

        // phones
        ArrayList<ContactphoneInfo> phonesInfo = new ArrayList<>();
        count = 0;
        // Index 1 holds phones, which has the largest cap: sixteen entries.
        for(CardFieldModel cardField : card.mNormalizedFields.get(1)) {
            if (count < 16) {

                ContactphoneInfo phoneInfo = new ContactphoneInfo();

                // An unlisted subtype such as 610 leaves type unset. convertToCardModel maps a
                // missing or unknown type to 609, so such a phone comes back as OTHER_TEL.
                switch (cardField.mSubtype) {
                    case 601 -> {
                        phoneInfo.type = "BUSINESS_TEL";
                    }
                    case 602 -> {
                        phoneInfo.type = "HOME_TEL";
                    }
                    case 603 -> {
                        phoneInfo.type = "CELL";
                    }
                    case 604 -> {
                        phoneInfo.type = "MAIN";
                    }
                    case 605 -> {
                        phoneInfo.type = "IPHONE";
                    }
                    case 606 -> {
                        phoneInfo.type = "BBCALL";
                    }
                    case 607 -> {
                        phoneInfo.type = "BUSINESS_FAX";
                    }
                    case 608 -> {
                        phoneInfo.type = "HOME_FAX";
                    }
                    case 609 -> {
                        phoneInfo.type = "OTHER_TEL";
                    }
                    case 611 -> {
                        phoneInfo.type = "GOOGLE_VOICE";
                    }
                    default -> {
                    }
                }

                switch (cardField.mSource) {
                    case 1 ->
                            phoneInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            phoneInfo.recognizeSource = "BACK_CARD";
                    default -> phoneInfo.recognizeSource = "MANUAL";
                }

                // For single-value kinds the text lives in mValue rather than in mData.
                phoneInfo.value = StringUtil.filterEmpty(cardField.mValue);

                phonesInfo.add(phoneInfo);

                count++;
            }
        }
        data.phones = phonesInfo;

        // urls
        ArrayList<ContacturlInfo> urlsInfo = new ArrayList<>();
        count = 0;
        // Index 5 holds URLs; at most six are sent.
        for(CardFieldModel cardField : card.mNormalizedFields.get(5)) {
            if (count < 6) {

                ContacturlInfo urlInfo = new ContacturlInfo();

                // Every subtype outside the five listed, including 804, is sent as OTHER. On
                // download OTHER maps back to 804.
                switch (cardField.mSubtype) {
                    case 801 -> {
                        urlInfo.type = "MAIN";
                    }
                    case 802 -> {
                        urlInfo.type = "BUSINESS";
                    }
                    case 803 -> {
                        urlInfo.type = "HOME";
                    }
                    case 810 -> {
                        urlInfo.type = "PERSONAL";
                    }
                    case 809 -> {
                        urlInfo.type = "BLOG";
                    }
                    default -> {
                        urlInfo.type = "OTHER";
                    }
                }

                switch (cardField.mSource) {
                    case 1 -> urlInfo.recognizeSource = "FRONT_CARD";
                    case 2 -> urlInfo.recognizeSource = "BACK_CARD";
                    default -> urlInfo.recognizeSource = "MANUAL";
                }

                urlInfo.value = StringUtil.filterEmpty(cardField.mValue);

                urlsInfo.add(urlInfo);

                count++;
            }
        }
        data.urls = urlsInfo;


        // emails
        ArrayList<ContactemailInfo> emailsInfo = new ArrayList<>();
        count = 0;
        // Index 2 holds e-mail addresses; at most six are sent.
        for(CardFieldModel cardField : card.mNormalizedFields.get(2)) {
            if (count < 6) {
                ContactemailInfo emailInfo = new ContactemailInfo();

                // 701 and 702 are sent as BUSINESS and HOME. Anything else, including 703, is sent
                // as OTHER, which maps back to 703 on download.
                switch (cardField.mSubtype) {
                    case 701 -> {
                        emailInfo.type = "BUSINESS";
                    }
                    case 702 -> {
                        emailInfo.type = "HOME";
                    }
                    default -> {
                        emailInfo.type = "OTHER";
                    }
                }

                switch (cardField.mSource) {
                    case 1 -> emailInfo.recognizeSource = "FRONT_CARD";
                    case 2 -> emailInfo.recognizeSource = "BACK_CARD";
                    default -> emailInfo.recognizeSource = "MANUAL";
                }

                emailInfo.value = StringUtil.filterEmpty(cardField.mValue);

                emailsInfo.add(emailInfo);

                count++;
            }
        }
        data.emails = emailsInfo;

        // ims
        ArrayList<ContactIMInfo> ims = new ArrayList<>();
        count = 0;
        // Index 6 holds instant messaging ids; at most ten are sent.
        for(CardFieldModel cardField : card.mNormalizedFields.get(6)) {
            if (count < 10) {
                ContactIMInfo im = new ContactIMInfo();

                // Subtypes 909 and 910, like any unlisted value, are sent as OTHER. On download
                // both OTHER and unknown names become 909.
                switch (cardField.mSubtype) {
                    case 901 -> {
                        im.type = "SKYPE";
                    }
                    case 902 -> {
                        im.type = "MSN";
                    }
                    case 903 -> {
                        im.type = "YAHOO";
                    }
                    case 904 -> {
                        im.type = "ICQ";
                    }
                    case 905 -> {
                        im.type = "QQ";
                    }
                    case 906 -> {
                        im.type = "JABBER";
                    }
                    case 907 -> {
                        im.type = "GOOGLE_TALK";
                    }
                    case 908 -> {
                        im.type = "AIM";
                    }
                    case 911 -> {
                        im.type = "GADU_GADU";
                    }
                    default -> {
                        im.type = "OTHER";
                    }
                }

                switch (cardField.mSource) {
                    case 1 -> im.recognizeSource = "FRONT_CARD";
                    case 2 -> im.recognizeSource = "BACK_CARD";
                    default -> im.recognizeSource = "MANUAL";
                }

                im.value = StringUtil.filterEmpty(cardField.mValue);

                ims.add(im);

                count++;
            }
        }
        data.ims = ims;

        // socials
        ArrayList<ContactsocialInfo> socials = new ArrayList<>();
        count = 0;

        // Index 7 holds social network ids; at most ten are sent.
        for(CardFieldModel cardField : card.mNormalizedFields.get(7)) {
            if (count < 10) {
                ContactsocialInfo social = new ContactsocialInfo();

                // Uses classic case labels with break, which behave the same as the arrow cases
                // elsewhere. Unlisted subtypes, including 1507, are sent as OTHER.
                switch (cardField.mSubtype) {
                    case 1501: {
                        social.type = "TWITTER";
                        break;
                    }
                    case 1502: {
                        social.type = "FACEBOOK";
                        break;
                    }
                    case 1503: {
                        social.type = "FLICKER";
                        break;
                    }
                    case 1504: {
                        social.type = "LINKEDIN";
                        break;
                    }
                    case 1505: {
                        social.type = "MYSPACE";
                        break;
                    }
                    case 1506: {
                        social.type = "WEIBO";
                        break;
                    }
                    default: {
                        social.type = "OTHER";
                        break;
                    }
                }


                switch (cardField.mSource) {
                    case 1 -> social.recognizeSource = "FRONT_CARD";
                    case 2 -> social.recognizeSource = "BACK_CARD";
                    default -> social.recognizeSource = "MANUAL";
                }

                social.value = StringUtil.filterEmpty(cardField.mValue);

                socials.add(social);

                count++;
            }
        }
        data.socials = socials;

        // dates
        ArrayList<ContactdateInfo> dates = new ArrayList<>();
        count = 0;
        // Index 9 holds extra dates; at most four are sent. Unlike the other lists, no
        // recognizeSource is set.
        for(CardFieldModel cardField : card.mNormalizedFields.get(9)) {

            if (count < 4) {
                ContactdateInfo date = new ContactdateInfo();

                // Only 1002 keeps its meaning. 1003 and any other subtype are sent as OTHER, which
                // comes back as 1003.
                switch (cardField.mSubtype) {
                    case 1002 -> {
                        date.type = "CELEBRATION";
                    }
                    default -> {
                        date.type = "OTHER";
                    }
                }

                date.value = StringUtil.filterEmpty(cardField.mValue);

                dates.add(date);

                count++;
            }
        }
        data.dates = dates;

        // birthday
        if(card.mNormalizedFields.get(8).size() > 0){
            // Birthday, note, uniform number and nickname are single values: only the first entry
            // of indexes 8, 12, 11 and 10 is sent. A card whose list is empty leaves the matching
            // request field unset.
            data.birthday = StringUtil.filterEmpty(card.mNormalizedFields.get(8).get(0).mValue);
        }

        // note
        if(card.mNormalizedFields.get(12).size() > 0){
            data.note = StringUtil.filterEmpty(card.mNormalizedFields.get(12).get(0).mValue);
        }

        // uniformNumber
        if(card.mNormalizedFields.get(11).size() > 0){
            data.uniformNumber = StringUtil.filterEmpty(card.mNormalizedFields.get(11).get(0).mValue);
        }

        // nickname
        if(card.mNormalizedFields.get(10).size() > 0){
            data.nickname = StringUtil.filterEmpty(card.mNormalizedFields.get(10).get(0).mValue);
        }

        // customDataList
        ArrayList<ContactcustomdataInfo> customDataList = new ArrayList<>();


        // Custom values are sent only for fields whose setting is known locally. When the settings
        // query returns null, the list stays empty.
        ArrayList<CustomFieldDto> customFieldSettingList = DBManager.mSync.queryAllCustomFieldSetting();

        if(customFieldSettingList != null) {
            count = 0;
            // Index 13 holds custom field values, with the setting guid in mData[1].
            for (CardFieldModel cardField : card.mNormalizedFields.get(13)) {
                // The cap counts card fields examined, not values sent: a field with no matching
                // setting still uses up one of the hundred slots.
                if (count < 100) {
                    for (CustomFieldDto customFieldDto : customFieldSettingList) {

                        String customFieldContactAttribute = customFieldDto.customFieldContactAttribute;
                        String guid = cardField.mData[1];

                        // A value is sent only when the setting has a non-blank contact attribute
                        // and its guid equals the field's guid. Because of the break below, the
                        // first matching setting wins, so duplicate settings with the same guid do
                        // not create duplicate entries. The setting's attribute becomes fieldType.
                        if (StringUtil.isValid(customFieldContactAttribute) && StringUtil.isValid(guid) && guid.equals(customFieldDto.guid)) {
                            ContactcustomdataInfo customDataInfo = new ContactcustomdataInfo();

                            customDataInfo.customfieldSettingGuid = guid;
                            customDataInfo.fieldType = customFieldContactAttribute;
                            customDataInfo.textValue = StringUtil.filterEmpty(cardField.mValue);

                            customDataList.add(customDataInfo);

                            break;
                        }
                    }

                    count++;
                }
            }
        }
        // Assigned whether or not any setting matched.
        data.customDataList = customDataList;

        // Single-value fields whose lists were empty keep the request object's defaults.
        return data;
    }

    /**
     * Builds an update request for a card that already exists on the server. Category and field
     * handling follow the insert path, but there is no secretary choice: categoryOwnerAccountGuid
     * is the current user, and syncModifyTime comes from the sync entry. Text values and image
     * guids are copied as they stand, without filterEmpty, and both recognition languages are
     * raised to at least 0. updateComponents is passed to the request unchanged.
     */
    public static ContactUpdateVo createUploadUpdateDataFromCard(Context context, SyncEntry syncEntry, CardModel card, String frontImageGuid, String rearImageGuid, String logoImageGuid, ArrayList<String> updateComponents) {
        ContactUpdateVo data = new ContactUpdateVo();

        // 設定所屬名片夾
        ArrayList<String> cardBelongCategories = DBManager.mCard.queryCategoryIdListOfCard(card.mID);
        ArrayList<String> cardBelongCategoriesIgnoreAllAndUnverified = new ArrayList<>();
        // Same filtering as the insert path: ALL and UNVERIFIED are dropped from the list, and
        // UNVERIFIED turns beCorrected false.
        boolean beCorrected = true;

        for (String categoryGuid : cardBelongCategories) {
            if (categoryGuid.equals(Global.DEFAULT_UUID.ALL) || categoryGuid.equals(Global.DEFAULT_UUID.UNVERIFIED)) { // ALL 和 UNVERIFIED 這兩個名片夾不用
                if (categoryGuid.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                    beCorrected = false;
                }
                continue;
            } else {
                cardBelongCategoriesIgnoreAllAndUnverified.add(categoryGuid);
            }
        }
        ArrayList<ItemBasicVo> belongCategories = new ArrayList<>();

        // Category ids with no local record are skipped. If none remain, UNFILED is used when it
        // exists locally.
        for(String categoryId : cardBelongCategoriesIgnoreAllAndUnverified){
            ItemBasicVo categoryInfo = new ItemBasicVo();
            CategoryModel cat = DBManager.mCategory.queryCategory(context, categoryId);
            if(cat != null){
                categoryInfo.guid = categoryId;
                categoryInfo.name = StringUtil.filterNull(cat.mName);
                belongCategories.add(categoryInfo);
            }
        }

        if(belongCategories.size() == 0){ // 如果一個資料夾都沒有，就加入「未歸類」資料夾
            ItemBasicVo categoryInfo = new ItemBasicVo();
            CategoryModel cat = DBManager.mCategory.queryCategory(context, Global.DEFAULT_UUID.UNFILED);
            if(cat != null){
                categoryInfo.guid = Global.DEFAULT_UUID.UNFILED;
                categoryInfo.name = StringUtil.filterNull(cat.mName);
                belongCategories.add(categoryInfo);
            }
        }

        data.belongingCategories = belongCategories;
        data.beCorrected = beCorrected;

        // Always the current user's guid from preferences, whatever the card's own owner is.
        data.categoryOwnerAccountGuid = AppPreferenceManager.getInstance().getUserGUID(context);

        // Copied unchanged, with no fallback to the created time as on the insert path.
        data.displayModifyTime = card.mModifiedTime;

        data.contactGuid = card.mID;

        // Image guids are passed through as given, so a null argument is sent as null.
        data.frontImageFileGuid = frontImageGuid;

        data.logoImageFileGuid = logoImageGuid;

        data.rearImageFileGuid = rearImageGuid;

        data.recogLanguageBack = -1;
        if(StringUtil.isValid(card.mRearRecognizedLang)) {
            try {
                data.recogLanguageBack = Integer.valueOf(card.mRearRecognizedLang);
            }catch (Exception e){
                Log.d("ZenveTia", "RearRecogLang Exception(): " + e.getMessage());
            }
        }
        // Example: a missing or non-numeric rear language first yields -1 and is then set to 0,
        // while a stored "5" stays 5.
        if(data.recogLanguageBack < 0) data.recogLanguageBack = 0;

        data.recogLanguageFront = -1;
        if(StringUtil.isValid(card.mFrontRecognizedLang)) {
            try {
                data.recogLanguageFront = Integer.valueOf(card.mFrontRecognizedLang);
            }catch (Exception e){
                Log.d("ZenveTia", "FrontRecogLang Exception: " + e.getMessage());
            }
        }
        // The same clamp applies to the front language, so the update request never carries a
        // negative language code.
        if(data.recogLanguageFront < 0) data.recogLanguageFront = 0;

        data.shareToAccountGuids = new ArrayList<>();

        if(card.mBeSharedAccountList != null) {
            for (AccountInfoLess account : card.mBeSharedAccountList) {
                data.shareToAccountGuids.add(account.guid);
            }
        }

        // syncEntry is read only for this value and must not be null.
        data.syncModifyTime = syncEntry.mSyncModifiedTime;

        // The caller decides which components the server should update; this method fills every
        // section regardless.
        data.updateComponents = updateComponents;

        // names
        ArrayList<ContactnameInfo> names = new ArrayList<>();
        int count = 0;
        // From here the section loops repeat the insert path's indexes, caps and type mappings.
        // The difference is that the raw mData and mValue strings are copied without filterEmpty.
        for(CardFieldModel cardField : card.mNormalizedFields.get(0)) {
            if (count < 4) {
                ContactnameInfo nameInfo = new ContactnameInfo();

                // The slots are the same as on insert, but each value is copied as stored, so an
                // empty string stays an empty string.
                nameInfo.firstName = cardField.mData[1];
                nameInfo.lastName = cardField.mData[3];
                nameInfo.middleName = cardField.mData[2];
                nameInfo.prefix = cardField.mData[0];
                nameInfo.suffix = cardField.mData[4];
                nameInfo.firstNamePronunce = cardField.mData[5];
                nameInfo.lastNamePronunce = cardField.mData[7];

                switch (cardField.mSource) {
                    case 1 ->
                            nameInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            nameInfo.recognizeSource = "BACK_CARD";
                    default -> nameInfo.recognizeSource = "MANUAL";
                }

                names.add(nameInfo);

                count++;
            }
        }
        data.names = names;

        // jobInfos
        ArrayList<ContactjobinfoInfo> jobinfosInfo = new ArrayList<>();
        count = 0;
        for(CardFieldModel cardField : card.mNormalizedFields.get(3)) {
            if (count < 6) {
                ContactjobinfoInfo jobInfoInfo = new ContactjobinfoInfo();

                jobInfoInfo.companyName = cardField.mData[1];
                jobInfoInfo.companyPronunce = cardField.mData[2];
                jobInfoInfo.jobTitle = cardField.mData[6];
                jobInfoInfo.department = cardField.mData[4];

                switch (cardField.mSource) {
                    case 1 ->
                            jobInfoInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            jobInfoInfo.recognizeSource = "BACK_CARD";
                    default -> jobInfoInfo.recognizeSource = "MANUAL";
                }

                jobinfosInfo.add(jobInfoInfo);

                count++;
            }
        }
        data.jobinfos = jobinfosInfo;

        // addresses
        ArrayList<ContactaddressInfo> addressesInfo = new ArrayList<>();
        count = 0;
        for(CardFieldModel cardField : card.mNormalizedFields.get(4)) {

            if (count < 6) {
                ContactaddressInfo addressInfo = new ContactaddressInfo();

                addressInfo.street = cardField.mData[0];
                addressInfo.city = cardField.mData[1];
                addressInfo.state = cardField.mData[2];
                addressInfo.zip = cardField.mData[3];
                addressInfo.countryName = cardField.mData[4];
                addressInfo.countryCode = cardField.mData[5];

                addressInfo.addressFormat = -1;
                if (StringUtil.isValid(cardField.mData[7])) {
                    try {
                        addressInfo.addressFormat = Integer.valueOf(cardField.mData[7]);
                    } catch (Exception e) {
                        Log.d("ZenveTia", "AddressFormat Exception: " + e.getMessage());
                    }
                }

                switch (cardField.mSource) {
                    case 1 ->
                            addressInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            addressInfo.recognizeSource = "BACK_CARD";
                    default -> addressInfo.recognizeSource = "MANUAL";
                }

                // Same as on insert: an address subtype outside 301 to 303 leaves type unset.
                switch (cardField.mSubtype) {
                    case 301 -> {
                        addressInfo.type = "BUSINESS";
                    }
                    case 302 -> {
                        addressInfo.type = "HOME";
                    }
                    case 303 -> {
                        addressInfo.type = "OTHER";
                    }
                    default -> {
                    }
                }

                addressesInfo.add(addressInfo);

                count++;
            }
        }
        data.addresses = addressesInfo;


        // phones
        ArrayList<ContactphoneInfo> phonesInfo = new ArrayList<>();
        count = 0;
        for(CardFieldModel cardField : card.mNormalizedFields.get(1)) {

            // Phones keep the cap of sixteen, and subtypes outside the ten listed leave type
            // unset.
            if (count < 16) {
                ContactphoneInfo phoneInfo = new ContactphoneInfo();

                switch (cardField.mSubtype) {
                    case 601 -> {
                        phoneInfo.type = "BUSINESS_TEL";
                    }
                    case 602 -> {
                        phoneInfo.type = "HOME_TEL";
                    }
                    case 603 -> {
                        phoneInfo.type = "CELL";
                    }
                    case 604 -> {
                        phoneInfo.type = "MAIN";
                    }
                    case 605 -> {
                        phoneInfo.type = "IPHONE";
                    }
                    case 606 -> {
                        phoneInfo.type = "BBCALL";
                    }
                    case 607 -> {
                        phoneInfo.type = "BUSINESS_FAX";
                    }
                    case 608 -> {
                        phoneInfo.type = "HOME_FAX";
                    }
                    case 609 -> {
                        phoneInfo.type = "OTHER_TEL";
                    }
                    case 611 -> {
                        phoneInfo.type = "GOOGLE_VOICE";
                    }
                    default -> {
                    }
                }

                switch (cardField.mSource) {
                    case 1 ->
                            phoneInfo.recognizeSource = "FRONT_CARD";
                    case 2 ->
                            phoneInfo.recognizeSource = "BACK_CARD";
                    default -> phoneInfo.recognizeSource = "MANUAL";
                }

                // In this method the phone, URL, e-mail, IM, social and date values are all copied
                // straight from mValue.
                phoneInfo.value = cardField.mValue;

                phonesInfo.add(phoneInfo);

                count++;
            }
        }
        data.phones = phonesInfo;

        // urls
        ArrayList<ContacturlInfo> urlsInfo = new ArrayList<>();
        count = 0;
        for(CardFieldModel cardField : card.mNormalizedFields.get(5)) {


            if (count < 6) {

                ContacturlInfo urlInfo = new ContacturlInfo();

                switch (cardField.mSubtype) {
                    case 801 -> {
                        urlInfo.type = "MAIN";
                    }
                    case 802 -> {
                        urlInfo.type = "BUSINESS";
                    }
                    case 803 -> {
                        urlInfo.type = "HOME";
                    }
                    case 810 -> {
                        urlInfo.type = "PERSONAL";
                    }
                    case 809 -> {
                        urlInfo.type = "BLOG";
                    }
                    default -> {
                        urlInfo.type = "OTHER";
                    }
                }

                switch (cardField.mSource) {
                    case 1 -> urlInfo.recognizeSource = "FRONT_CARD";
                    case 2 -> urlInfo.recognizeSource = "BACK_CARD";
                    default -> urlInfo.recognizeSource = "MANUAL";
                }

                urlInfo.value = cardField.mValue;

                urlsInfo.add(urlInfo);

                count++;
            }
        }
        data.urls = urlsInfo;


        // emails
        ArrayList<ContactemailInfo> emailsInfo = new ArrayList<>();
        count = 0;
        for(CardFieldModel cardField : card.mNormalizedFields.get(2)) {

            if (count < 6) {
                ContactemailInfo emailInfo = new ContactemailInfo();

                switch (cardField.mSubtype) {
                    case 701 -> {
                        emailInfo.type = "BUSINESS";
                    }
                    case 702 -> {
                        emailInfo.type = "HOME";
                    }
                    default -> {
                        emailInfo.type = "OTHER";
                    }
                }

                switch (cardField.mSource) {
                    case 1 -> emailInfo.recognizeSource = "FRONT_CARD";
                    case 2 -> emailInfo.recognizeSource = "BACK_CARD";
                    default -> emailInfo.recognizeSource = "MANUAL";
                }

                emailInfo.value = cardField.mValue;

                emailsInfo.add(emailInfo);

                count++;
            }
        }
        data.emails = emailsInfo;


        // ims
        ArrayList<ContactIMInfo> ims = new ArrayList<>();
        count = 0;
        for(CardFieldModel cardField : card.mNormalizedFields.get(6)) {

            if (count < 10) {
                ContactIMInfo im = new ContactIMInfo();

                switch (cardField.mSubtype) {
                    case 901 -> {
                        im.type = "SKYPE";
                    }
                    case 902 -> {
                        im.type = "MSN";
                    }
                    case 903 -> {
                        im.type = "YAHOO";
                    }
                    case 904 -> {
                        im.type = "ICQ";
                    }
                    case 905 -> {
                        im.type = "QQ";
                    }
                    case 906 -> {
                        im.type = "JABBER";
                    }
                    case 907 -> {
                        im.type = "GOOGLE_TALK";
                    }
                    case 908 -> {
                        im.type = "AIM";
                    }
                    case 911 -> {
                        im.type = "GADU_GADU";
                    }
                    default -> {
                        im.type = "OTHER";
                    }
                }

                switch (cardField.mSource) {
                    case 1 -> im.recognizeSource = "FRONT_CARD";
                    case 2 -> im.recognizeSource = "BACK_CARD";
                    default -> im.recognizeSource = "MANUAL";
                }

                im.value = cardField.mValue;

                ims.add(im);

                count++;
            }
        }
        data.ims = ims;

        // socials
        ArrayList<ContactsocialInfo> socials = new ArrayList<>();
        count = 0;

        for(CardFieldModel cardField : card.mNormalizedFields.get(7)) {
            if (count < 10) {
                ContactsocialInfo social = new ContactsocialInfo();

                switch (cardField.mSubtype) {
                    case 1501: {
                        social.type = "TWITTER";
                        break;
                    }
                    case 1502: {
                        social.type = "FACEBOOK";
                        break;
                    }
                    case 1503: {
                        social.type = "FLICKER";
                        break;
                    }
                    case 1504: {
                        social.type = "LINKEDIN";
                        break;
                    }
                    case 1505: {
                        social.type = "MYSPACE";
                        break;
                    }
                    case 1506: {
                        social.type = "WEIBO";
                        break;
                    }
                    default: {
                        social.type = "OTHER";
                        break;
                    }
                }


                switch (cardField.mSource) {
                    case 1 -> social.recognizeSource = "FRONT_CARD";
                    case 2 -> social.recognizeSource = "BACK_CARD";
                    default -> social.recognizeSource = "MANUAL";
                }

                social.value = cardField.mValue;

                socials.add(social);

                count++;
            }
        }
        data.socials = socials;

        // dates
        ArrayList<ContactdateInfo> dates = new ArrayList<>();
        count = 0;
        for(CardFieldModel cardField : card.mNormalizedFields.get(9)) {

            if (count < 4) {
                ContactdateInfo date = new ContactdateInfo();

                switch (cardField.mSubtype) {
                    case 1002 -> {
                        date.type = "CELEBRATION";
                    }
                    default -> {
                        date.type = "OTHER";
                    }
                }

                date.value = cardField.mValue;

                dates.add(date);

                count++;
            }
        }
        data.dates = dates;

        // birthday
        if(card.mNormalizedFields.get(8).size() > 0){
            data.birthday = card.mNormalizedFields.get(8).get(0).mValue;
        }

        // note
        if(card.mNormalizedFields.get(12).size() > 0){
            data.note = card.mNormalizedFields.get(12).get(0).mValue;
        }

        // uniformNumber
        if(card.mNormalizedFields.get(11).size() > 0){
            data.uniformNumber = card.mNormalizedFields.get(11).get(0).mValue;
        }

        // nickname
        if(card.mNormalizedFields.get(10).size() > 0){
            data.nickname = card.mNormalizedFields.get(10).get(0).mValue;
        }

        // customDataList
        ArrayList<ContactcustomdataInfo> customDataList = new ArrayList<>();


        ArrayList<CustomFieldDto> customFieldSettingList = DBManager.mSync.queryAllCustomFieldSetting();

        if(customFieldSettingList != null) {
            count = 0;
            // The custom data cap again counts fields examined, not values sent.
            for (CardFieldModel cardField : card.mNormalizedFields.get(13)) {
                if (count < 100) {
                    for (CustomFieldDto customFieldDto : customFieldSettingList) {

                        String customFieldContactAttribute = customFieldDto.customFieldContactAttribute;
                        String guid = cardField.mData[1];

                        if (StringUtil.isValid(customFieldContactAttribute) && StringUtil.isValid(guid) && guid.equals(customFieldDto.guid)) {
                            ContactcustomdataInfo customDataInfo = new ContactcustomdataInfo();

                            customDataInfo.customfieldSettingGuid = guid;
                            customDataInfo.fieldType = customFieldContactAttribute;
                            // textValue is sent exactly as stored, without filterEmpty.
                            customDataInfo.textValue = cardField.mValue;

                            customDataList.add(customDataInfo);

                            break;
                        }
                    }

                    count++;
                }
            }
        }
        data.customDataList = customDataList;

        return data;
    }

    /**
     * Casts to ContactInfoVo so that both types are converted by one method body.
     */
    public static CardModel convertToCardModel(Context context, ContactInfoExVo contactInfoExVo) {
        return convertToCardModel(context, (ContactInfoVo) contactInfoExVo);
    }

    /**
     * Builds a CardModel from a downloaded contact. Creator, owner and editor names come from
     * preferences when the guid is the current user's, and from the local account table otherwise.
     * Server categories are matched against local ones, and new ones are inserted into the
     * category table during conversion, so calling this method writes to the database even if the
     * returned card is discarded. Each server list is then written into its normalized field
     * index, which reverses what the upload methods do.
     */
    public static CardModel convertToCardModel(Context context, ContactInfoVo contactInfoVo) {

        Log.i("ZenveTia", "convertToCardModel: [" + contactInfoVo + "] [GUID = " + contactInfoVo.guid + "]");

        AccountInfoLess accountInfo = new AccountInfoLess();

        accountInfo.guid = AppPreferenceManager.getInstance().getUserGUID(context);
        accountInfo.name = AppPreferenceManager.getInstance().getUserName(context);

        // The public URL flag in preferences chooses which stored account address is used. Only
        // the email of this local account object is affected.
        if(AppPreferenceManager.getInstance().getIsPublicURL(context)) {
            accountInfo.email = AppPreferenceManager.getInstance().getUserAccountPublic(context);
        } else{
            accountInfo.email = AppPreferenceManager.getInstance().getUserAccount(context);
        }

        CardModel card = new CardModel();
        // The server guid becomes the local card id and is copied into every field's mCardID
        // below.
        card.mID = contactInfoVo.guid;
        card.mCreatedTime = contactInfoVo.createTime;
        // The server's display modify time becomes the local modified time, which the insert path
        // later sends back as displayModifyTime.
        card.mModifiedTime = contactInfoVo.modifyTimeForDisplay;
        // The languages are stored as decimal text so that the upload paths can parse them back
        // with Integer.valueOf. A server value of -1 becomes "-1".
        card.mFrontRecognizedLang = String.valueOf(contactInfoVo.recogLanguageFront);
        card.mRearRecognizedLang = String.valueOf(contactInfoVo.recogLanguageBack);

        card.mCreatorGuid = StringUtil.filterNull(contactInfoVo.creatorGuid);
        // The current user's name comes from preferences without a lookup, and any other guid is
        // looked up with queryAccount. A blank guid leaves the name unset.
        if(StringUtil.isValid(card.mCreatorGuid)){
            if(card.mCreatorGuid.equals(accountInfo.guid)) {
                card.mCreatorName = accountInfo.name;
            }else {
                card.mCreatorName = StringUtil.filterNull(DBManager.mCard.queryAccount(card.mCreatorGuid).name);
            }
        }

        // Owner and editor names follow the same rule as the creator name.
        card.mOwnerGuid = StringUtil.filterNull(contactInfoVo.ownerGuid);
        if(StringUtil.isValid(card.mOwnerGuid)){
            if(card.mOwnerGuid.equals(accountInfo.guid)) {
                card.mOwnerName = accountInfo.name;
            }else {
                card.mOwnerName = StringUtil.filterNull(DBManager.mCard.queryAccount(card.mOwnerGuid).name);
            }
        }

        card.mEditorGuid = StringUtil.filterNull(contactInfoVo.editorGuid);
        if(StringUtil.isValid(card.mEditorGuid)){
            if(card.mEditorGuid.equals(accountInfo.guid)) {
                card.mEditorName = accountInfo.name;
            }else {
                card.mEditorName = StringUtil.filterNull(DBManager.mCard.queryAccount(card.mEditorGuid).name);
            }
        }

        // The card keeps a reference to the same list object received from the server.
        card.mBeSharedAccountList = contactInfoVo.beSharedAccounts;

        // Local categories are loaded once and then scanned for each incoming category.
        ArrayList<CategoryModel> localGroups = DBManager.mCategory.queryCategoryNoCount(context, true);

        if(contactInfoVo.belongCategories != null && contactInfoVo.belongCategories.size() > 0){
            for(CategoryInfo categoryInfo : contactInfoVo.belongCategories){

                // Entries without both a type and a guid are ignored. Only NORMAL and FAVORITE are
                // handled, and any other incoming type is skipped.
                if(StringUtil.isValid(categoryInfo.categoryType) && StringUtil.isValid(categoryInfo.guid)) {

                    // Comparisons are exact and case-sensitive, so "normal" is not treated as
                    // NORMAL.
                    if(categoryInfo.categoryType.equals("NORMAL")) {
                        CategoryModel tmpCategoryModel = new CategoryModel();
                        tmpCategoryModel.mGUID = categoryInfo.guid;
                        boolean isNeedAdd = true;

                        // A guid already known locally reuses the local name, type and update
                        // time, so the server's name does not replace the local one here.
                        for (CategoryModel localGroup : localGroups) {
                            if (categoryInfo.guid.equals(localGroup.mGUID)) {
                                // 資料夾不用新增
                                tmpCategoryModel.mName = localGroup.mName;
                                tmpCategoryModel.mType = localGroup.mType;
                                tmpCategoryModel.mUpdateTime = localGroup.mUpdateTime;
                                isNeedAdd = false;
                                break;
                            }
                        }

                        if (isNeedAdd) {
                            // A category deleted locally is left out of mGroups entirely.
                            if (DBManager.mSync.isLocalDeleteCategory(categoryInfo.guid) == false) { // 本地已經刪除的名片夾不用再加入
                                // 需要增加新資料夾
                                tmpCategoryModel.mName = CardModelManager.filterTextOfField(categoryInfo.name, 40);
                                tmpCategoryModel.mType = categoryInfo.categoryType;
                                tmpCategoryModel.mUpdateTime = categoryInfo.updateTime;

                                // localGroups is not updated after this insert, so a guid that
                                // appears twice in belongCategories reaches insertCategory again.
                                DBManager.mCategory.insertCategory(tmpCategoryModel);
                                // 把新資料夾加入
                                card.mGroups.add(tmpCategoryModel);
                            }
                        }
                        else{ // 不需要新增所以就直接加進去就好
                            card.mGroups.add(tmpCategoryModel);
                        }

                    } else if(categoryInfo.categoryType.equals("FAVORITE")){
                        // FAVORITE is not stored as a category here. It sets beFavorite on the
                        // passed-in object, so the caller's object is modified, and the flag is
                        // read after the loop to add the FAVORITES group.
                        contactInfoVo.beFavorite = true;
                    }
                }
            }
        }

        // A card left with no normal category is placed in UNFILED. This check runs before
        // UNVERIFIED and FAVORITES are added, so a card whose only incoming category is FAVORITE
        // ends up in both UNFILED and FAVORITES.
        if(card.mGroups.size() == 0 ) {
            CategoryModel uncategorized = new CategoryModel();
            uncategorized.mGUID = Global.DEFAULT_UUID.UNFILED;
            // updateGroupName fills in the name for the built-in guid, and the type is set
            // afterwards.
            GroupManager.updateGroupName(context, uncategorized);
            uncategorized.mType = "OTHER";
            card.mGroups.add(uncategorized);
        }

        // beCorrected false from the server is turned back into membership of UNVERIFIED, the
        // reverse of how the upload paths derive the flag.
        if (contactInfoVo.beCorrected == false) {
            CategoryModel uncategorized = new CategoryModel();
            uncategorized.mGUID = Global.DEFAULT_UUID.UNVERIFIED;
            GroupManager.updateGroupName(context, uncategorized);
            uncategorized.mType = "NORMAL";
            card.mGroups.add(uncategorized);
        }

        if (contactInfoVo.beFavorite == true) {
            CategoryModel uncategorized = new CategoryModel();
            uncategorized.mGUID = Global.DEFAULT_UUID.FAVORITES;
            GroupManager.updateGroupName(context, uncategorized);
            uncategorized.mType = "FAVORITE";
            card.mGroups.add(uncategorized);
        }

        // Only the first name entry drives the display name and the section titles. The display
        // name combines first and last name with an empty middle name.
        if(contactInfoVo.names != null && contactInfoVo.names.size() >0){

            card.mFirstName = StringUtil.filterNull(contactInfoVo.names.get(0).firstName);
            card.mLastName = StringUtil.filterNull(contactInfoVo.names.get(0).lastName);

            card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);

            // '\uffff' means no pronunciation character
            char firstNameSectionChar = '\uffff';
            char lastNameSectionChar = '\uffff';


            // The section title is computed from the name's characters plus the first
            // pronunciation character. A blank name leaves the title unset.
            if(StringUtil.isValid(card.mFirstName)) {
                firstNameSectionChar = '\uffff';
                // Example: a first-name pronunciation of "abc" passes 'a', while a blank
                // pronunciation keeps the marker character.
                if (StringUtil.isValid(contactInfoVo.names.get(0).firstNamePronunce)) {
                    firstNameSectionChar = contactInfoVo.names.get(0).firstNamePronunce.charAt(0);
                }
                card.mFirstNameSectionTitle = WCXF.doPhoneticSection(context, card.mFirstName.toCharArray(), firstNameSectionChar);
            }

            if(StringUtil.isValid(card.mLastName)) {
                lastNameSectionChar = '\uffff';
                if (StringUtil.isValid(contactInfoVo.names.get(0).lastNamePronunce)) {
                    lastNameSectionChar = contactInfoVo.names.get(0).lastNamePronunce.charAt(0);
                }
                card.mLastNameSectionTitle = WCXF.doPhoneticSection(context, card.mLastName.toCharArray(), lastNameSectionChar);
            }
        }

        // The first job entry supplies the display company. Its section title uses getTrimCompany
        // of that name together with the first character of the company pronunciation, when there
        // is one.
        if(contactInfoVo.jobinfos != null && contactInfoVo.jobinfos.size() > 0) {
            card.mDisplayCompany = StringUtil.filterNull(contactInfoVo.jobinfos.get(0).companyName);

            if(StringUtil.isValid(card.mDisplayCompany)) {
                char companySectionChar = '\uffff';
                if (StringUtil.isValid(contactInfoVo.jobinfos.get(0).companyPronunce)) {
                    companySectionChar = contactInfoVo.jobinfos.get(0).companyPronunce.charAt(0);
                }
                card.mCompanySectionTitle = WCXF.doPhoneticSection(context, CardModelManager.getTrimCompany(card.mDisplayCompany).toCharArray(), companySectionChar);
            }
        }


        // Every name entry is kept here, with no cap, so a contact with more than four names keeps
        // all of them locally, but only four are sent back on upload.
        if(contactInfoVo.names != null && contactInfoVo.names.size() >0){
            for(ContactnameInfo nameInfo : contactInfoVo.names){

                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                // mValueType 4 is used here for the kinds that fill mData (names, jobs, addresses
                // and custom data), and 1 for the single-value kinds that use mValue.
                cardField.mValueType = 4;
                cardField.mType = 1;
                cardField.mData[1] = StringUtil.filterNull(nameInfo.firstName); // First name
                cardField.mData[3] = StringUtil.filterNull(nameInfo.lastName); // Last name
                cardField.mData[2] = StringUtil.filterNull(nameInfo.middleName); // Middle name
                cardField.mData[0] = StringUtil.filterNull(nameInfo.prefix); // Prefix
                cardField.mData[4] = StringUtil.filterNull(nameInfo.suffix);// Suffix
                cardField.mData[5] = StringUtil.filterNull(nameInfo.firstNamePronunce); // Pronunciation first name
                cardField.mData[7] = StringUtil.filterNull(nameInfo.lastNamePronunce); // Pronunciation last name

                // recognizeSource must be non-null here, because a switch on a null String throws
                // NullPointerException. The same holds for the jobinfo, address, phone, url,
                // email, IM and social sources and for the url, email, IM and social types below.
                // Address, phone and date types are checked before their switches.
                switch (nameInfo.recognizeSource) {
                    case "FRONT_CARD" ->
                            cardField.mSource = 1;
                    case "BACK_CARD" ->
                            cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }

                // mValue for a name joins first, middle and last names, unlike the card display
                // name, which leaves out the middle name.
                cardField.mValue = CardModelManager.getCombinedFullName(context,
                        StringUtil.filterNull(nameInfo.firstName),
                        StringUtil.filterNull(nameInfo.middleName),
                        StringUtil.filterNull(nameInfo.lastName));

                // Fields are appended in server order, so entry 0 of this list matches the
                // server's first name, the one used for the display name.
                card.mNormalizedFields.get(0).add(cardField);

            }
        }

        if(contactInfoVo.jobinfos != null && contactInfoVo.jobinfos.size() > 0){
            for(ContactjobinfoInfo jobinfosInfo : contactInfoVo.jobinfos){

                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 4;
                cardField.mType = 100;
                cardField.mData[1] = StringUtil.filterNull(jobinfosInfo.companyName); // Org name
                cardField.mData[2] = StringUtil.filterNull(jobinfosInfo.companyPronunce); // Org pronunciation
                cardField.mData[6] = StringUtil.filterNull(jobinfosInfo.jobTitle); // Title
                cardField.mData[4] = StringUtil.filterNull(jobinfosInfo.department); // Department

                switch (jobinfosInfo.recognizeSource) {
                    case "FRONT_CARD" ->
                            cardField.mSource = 1;
                    case "BACK_CARD" ->
                            cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }

                card.mNormalizedFields.get(3).add(cardField);

            }
        }

        if(contactInfoVo.addresses != null && contactInfoVo.addresses.size() > 0){
            for(ContactaddressInfo addressInfo : contactInfoVo.addresses){
                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 4;
                cardField.mType = 3;
                // 303 is the default, so a null or unknown address type ends up as OTHER.
                cardField.mSubtype = 303;

                if (addressInfo.type != null) {
                    switch (addressInfo.type) {
                        case "BUSINESS" -> {
                            cardField.mSubtype = 301;
                        }
                        case "HOME" -> {
                            cardField.mSubtype = 302;
                        }
                        case "OTHER" -> {
                            cardField.mSubtype = 303;
                        }
                    }
                }

                cardField.mData[0] = StringUtil.filterNull(addressInfo.street); // Street / PO box
                cardField.mData[1] = StringUtil.filterNull(addressInfo.city); // City
                cardField.mData[2] = StringUtil.filterNull(addressInfo.state); // State
                cardField.mData[3] = StringUtil.filterNull(addressInfo.zip); // Zip
                cardField.mData[4] = StringUtil.filterNull(addressInfo.countryName); // Country name
                cardField.mData[5] = StringUtil.filterNull(addressInfo.countryCode); // Country code
                // The format is stored as text. A server value of -1 becomes "-1", which the
                // upload paths parse back to -1.
                cardField.mData[7] = String.valueOf(addressInfo.addressFormat); // Address format

                switch (addressInfo.recognizeSource) {
                    case "FRONT_CARD" ->
                            cardField.mSource = 1;
                    case "BACK_CARD" ->
                            cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }

                // The combined address is built with -1 and true as its last two arguments, not
                // with the stored address format.
                cardField.mValue = CardModelManager.getCombinedFullAddress(
                        StringUtil.filterNull(addressInfo.street),
                        StringUtil.filterNull(addressInfo.city),
                        StringUtil.filterNull(addressInfo.state),
                        StringUtil.filterNull(addressInfo.zip),
                        StringUtil.filterNull(addressInfo.countryName),
                        StringUtil.filterNull(addressInfo.countryCode),
                        -1, true);

                card.mNormalizedFields.get(4).add(cardField);

            }
        }


        if(contactInfoVo.phones != null && contactInfoVo.phones.size() > 0){
            for(ContactphoneInfo phoneInfo : contactInfoVo.phones){
                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 1;
                cardField.mType = 6;

                // A null phone type is replaced by an empty string before the switch, so it takes
                // the default and becomes 609, just like an unknown type.
                switch(phoneInfo.type == null ? "" : phoneInfo.type){
                    case "BUSINESS_TEL" -> {
                        cardField.mSubtype = 601;
                    }
                    case "HOME_TEL" -> {
                        cardField.mSubtype = 602;
                    }
                    case "CELL" -> {
                        cardField.mSubtype = 603;
                    }
                    case "MAIN" -> {
                        cardField.mSubtype = 604;
                    }
                    case "IPHONE" -> {
                        cardField.mSubtype = 605;
                    }
                    case "BBCALL" -> {
                        cardField.mSubtype = 606;
                    }
                    case "BUSINESS_FAX" -> {
                        cardField.mSubtype = 607;
                    }
                    case "HOME_FAX" -> {
                        cardField.mSubtype = 608;
                    }
                    case "OTHER_TEL" -> {
                        cardField.mSubtype = 609;
                    }
                    case "GOOGLE_VOICE" -> {
                        cardField.mSubtype = 611;
                    }
                    default -> {
                        cardField.mSubtype = 609;
                    }
                }

                switch (phoneInfo.recognizeSource) {
                    case "FRONT_CARD" ->
                            cardField.mSource = 1;
                    case "BACK_CARD" ->
                            cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }
                cardField.mValue = phoneInfo.value;

                Log.i("ZenveTia", "convertToCardModel info.value: [" + phoneInfo.value + "]");

                card.mNormalizedFields.get(1).add(cardField);

            }
        }

        if(contactInfoVo.urls != null && contactInfoVo.urls.size() > 0){
            for(ContacturlInfo urlInfo : contactInfoVo.urls){
                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 1;
                cardField.mType = 8;

                // Both OTHER and unknown types map to 804.
                switch(urlInfo.type){
                    case "MAIN" -> {
                        cardField.mSubtype = 801;
                    }
                    case "BUSINESS" -> {
                        cardField.mSubtype = 802;
                    }
                    case "HOME" -> {
                        cardField.mSubtype = 803;
                    }
                    case "PERSONAL" -> {
                        cardField.mSubtype = 810;
                    }
                    case "BLOG" -> {
                        cardField.mSubtype = 809;
                    }
                    case "OTHER" -> {
                        cardField.mSubtype = 804;
                    }
                    default -> {
                        cardField.mSubtype = 804;
                    }
                }

                switch (urlInfo.recognizeSource) {
                    case "FRONT_CARD" -> cardField.mSource = 1;
                    case "BACK_CARD" -> cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }
                cardField.mValue = urlInfo.value;

                card.mNormalizedFields.get(5).add(cardField);

            }
        }

        if(contactInfoVo.emails != null && contactInfoVo.emails.size() > 0){
            for(ContactemailInfo emailInfo : contactInfoVo.emails){
                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 1;
                cardField.mType = 7;

                // Both OTHER and unknown types map to 703.
                switch(emailInfo.type){
                    case "BUSINESS" -> {
                        cardField.mSubtype = 701;
                    }
                    case "HOME" -> {
                        cardField.mSubtype = 702;
                    }
                    case "OTHER" -> {
                        cardField.mSubtype = 703;
                    }
                    default -> {
                        cardField.mSubtype = 703;
                    }
                }

                switch (emailInfo.recognizeSource) {
                    case "FRONT_CARD" -> cardField.mSource = 1;
                    case "BACK_CARD" -> cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }
                cardField.mValue = emailInfo.value;

                card.mNormalizedFields.get(2).add(cardField);

            }
        }

        if(contactInfoVo.ims != null && contactInfoVo.ims.size() > 0){
            for(ContactIMInfo imInfo : contactInfoVo.ims){
                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 1;
                cardField.mType = 9;

                // OTHER and any unknown name map to 909, so 910 is never produced here.
                switch (imInfo.type) {
                    case "SKYPE" -> {
                        cardField.mSubtype = 901;
                    }
                    case "MSN" -> {
                        cardField.mSubtype = 902;
                    }
                    case "YAHOO" -> {
                        cardField.mSubtype = 903;
                    }
                    case "ICQ" -> {
                        cardField.mSubtype = 904;
                    }
                    case "QQ" -> {
                        cardField.mSubtype = 905;
                    }
                    case "JABBER" -> {
                        cardField.mSubtype = 906;
                    }
                    case "GOOGLE_TALK" -> {
                        cardField.mSubtype = 907;
                    }
                    case "AIM" -> {
                        cardField.mSubtype = 908;
                    }
                    case "OTHER" -> {
                        cardField.mSubtype = 909;
                    }
                    case "GADU_GADU" -> {
                        cardField.mSubtype = 911;
                    }
                    default -> {
                        cardField.mSubtype = 909;
                    }
                }

                switch (imInfo.recognizeSource) {
                    case "FRONT_CARD" -> cardField.mSource = 1;
                    case "BACK_CARD" -> cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }
                cardField.mValue = imInfo.value;

                card.mNormalizedFields.get(6).add(cardField);

            }
        }

        if(contactInfoVo.socials != null && contactInfoVo.socials.size() > 0){
            for(ContactsocialInfo socialInfo : contactInfoVo.socials){
                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 1;
                cardField.mType = 15;

                // Both OTHER and unknown names map to 1507.
                switch(socialInfo.type){
                    case "TWITTER" -> {
                        cardField.mSubtype = 1501;
                    }
                    case "FACEBOOK" -> {
                        cardField.mSubtype = 1502;
                    }
                    case "FLICKER" -> {
                        cardField.mSubtype = 1503;
                    }
                    case "LINKEDIN" -> {
                        cardField.mSubtype = 1504;
                    }
                    case "MYSPACE" -> {
                        cardField.mSubtype = 1505;
                    }
                    case "WEIBO" -> {
                        cardField.mSubtype = 1506;
                    }
                    case "OTHER" -> {
                        cardField.mSubtype = 1507;
                    }
                    default -> {
                        cardField.mSubtype = 1507;
                    }
                }

                switch (socialInfo.recognizeSource) {
                    case "FRONT_CARD" -> cardField.mSource = 1;
                    case "BACK_CARD" -> cardField.mSource = 2;
                    default -> cardField.mSource = 0;
                }
                cardField.mValue = socialInfo.value;

                card.mNormalizedFields.get(7).add(cardField);

            }
        }

        if(contactInfoVo.dates != null && contactInfoVo.dates.size() > 0){
            for(ContactdateInfo dateInfo : contactInfoVo.dates){
                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 1;
                cardField.mType = 10;

                cardField.mValue = dateInfo.value;

                // 1003 is the default, so a blank or unknown date type ends up as 1003. Dates get
                // no mSource in this method.
                cardField.mSubtype = 1003;
                if (StringUtil.isValid(dateInfo.type)) {

                    switch (dateInfo.type) {
                        case "CELEBRATION" -> {
                            cardField.mSubtype = 1002;
                        }
                        default -> {
                            cardField.mSubtype = 1003;
                        }
                    }
                }

                card.mNormalizedFields.get(9).add(cardField);

            }
        }

        // Birthday, note, uniform number and nickname each add one field when the server value is
        // valid and the matching list (index 8, 12, 11 or 10) holds at most one entry.
        if(StringUtil.isValid(contactInfoVo.birthday) && card.mNormalizedFields.get(8).size() <= 1){
            CardFieldModel cardField = new CardFieldModel();

            cardField.mCardID = card.mID;
            cardField.mValueType = 1;
            cardField.mType = 104;

            cardField.mValue = contactInfoVo.birthday;

            card.mNormalizedFields.get(8).add(cardField);
        }

        if(StringUtil.isValid(contactInfoVo.note) && card.mNormalizedFields.get(12).size() <= 1) {
            CardFieldModel cardField = new CardFieldModel();

            cardField.mCardID = card.mID;
            cardField.mValueType = 1;
            cardField.mType = 11;

            cardField.mValue = contactInfoVo.note;

            card.mNormalizedFields.get(12).add(cardField);
        }

        if(StringUtil.isValid(contactInfoVo.uniformNumber) && card.mNormalizedFields.get(11).size() <= 1) {
            CardFieldModel cardField = new CardFieldModel();

            cardField.mCardID = card.mID;
            cardField.mValueType = 1;
            cardField.mType = 14;

            cardField.mValue = contactInfoVo.uniformNumber;

            card.mNormalizedFields.get(11).add(cardField);
        }

        if(StringUtil.isValid(contactInfoVo.nickname) && card.mNormalizedFields.get(10).size() <= 1) {
            CardFieldModel cardField = new CardFieldModel();

            cardField.mCardID = card.mID;
            cardField.mValueType = 1;
            cardField.mType = 105;

            cardField.mValue = contactInfoVo.nickname;

            card.mNormalizedFields.get(10).add(cardField);
        }

        // Custom values are added only when the setting guid, field type and text are all valid.
        // fieldType is checked but not stored: the field keeps only the setting guid in mData[1]
        // and the text in mValue.
        if(contactInfoVo.customDataList != null && contactInfoVo.customDataList.size() > 0){
            Log.d("ZenveTia", "card.mID: " + card.mID);


            // Each entry is logged before validation, so entries that are skipped still appear in
            // the log.
            for(ContactcustomdataInfo customDataInfo : contactInfoVo.customDataList){
                Log.d("ZenveTia", String.format("ContactcustomdataInfo: [%s] [%s] [%s] [%s]", customDataInfo.customfieldSettingGuid, customDataInfo.fieldType, customDataInfo.guid, customDataInfo.textValue));

                if(!StringUtil.isValid(customDataInfo.customfieldSettingGuid))
                    continue;
                if(!StringUtil.isValid(customDataInfo.fieldType))
                    continue;
                if(!StringUtil.isValid(customDataInfo.textValue))
                    continue;


                CardFieldModel cardField = new CardFieldModel();

                cardField.mCardID = card.mID;
                cardField.mValueType = 4;
                cardField.mType = 101;

                // Custom fields have no subtype or recognition source, and 0 is used for both.
                cardField.mSubtype = 0;

                cardField.mData[1] = StringUtil.filterNull(customDataInfo.customfieldSettingGuid);
                cardField.mSource = 0;
                cardField.mValue = customDataInfo.textValue;

                // The upload paths read this index back and match each mData[1] against the local
                // custom field settings.
                card.mNormalizedFields.get(13).add(cardField);
            }
        }

        return card;
    }

    /**
     * Moves a card from oldUUID to newUUID in this order: card store, sync store, batch store,
     * then image files. A false from the card or sync store stops the method at once, so the later
     * stores and the files keep the old id; the batch result is not checked. Files are renamed
     * only when they exist, the rename results are ignored, and the method then returns true.
     */
    public static boolean replaceUUID(String oldUUID, String newUUID) {

        if (DBManager.mCard.replaceUUID(oldUUID, newUUID) == false)
            return false;
        if (DBManager.mSync.replaceUUID(oldUUID, newUUID) == false)
            return false;
        DBManager.mBatch.replaceUUID(oldUUID, newUUID);

        // Rename the old thumbnail file name to the new name
        String old = ImageManager.getThumbnailPath(oldUUID);
        // Each file kind is renamed only if the old path exists, so a card without a thumbnail or
        // profile image passes straight through.
        if (FileUtil.isFileExists(old)) {
            String mew = ImageManager.getThumbnailPath(newUUID);
            FileUtil.renameFile(old, mew);
        }

        // Rename the old profile image name to the new name

        old = ImageManager.getProfileImagePath(oldUUID);
        if (FileUtil.isFileExists(old)) {
            String mew = ImageManager.getProfileImagePath(newUUID);
            FileUtil.renameFile(old, mew);
        }

        // Rename the old front/rear image name to the new name
        old = ImageManager.getCardImagePath(oldUUID, true);
        // getCardImagePath and getCardBitmapPath are each called with true and with false,
        // covering four files in all.
        if (FileUtil.isFileExists(old)) {
            String mew = ImageManager.getCardImagePath(newUUID, true);
            FileUtil.renameFile(old, mew);
        }

        old = ImageManager.getCardBitmapPath(oldUUID, true);
        if (FileUtil.isFileExists(old)) {
            String mew = ImageManager.getCardBitmapPath(newUUID, true);
            FileUtil.renameFile(old, mew);
        }

        old = ImageManager.getCardImagePath(oldUUID, false);
        if (FileUtil.isFileExists(old)) {
            String mew = ImageManager.getCardImagePath(newUUID, false);
            FileUtil.renameFile(old, mew);
        }

        old = ImageManager.getCardBitmapPath(oldUUID, false);
        if (FileUtil.isFileExists(old)) {
            String mew = ImageManager.getCardBitmapPath(newUUID, false);
            FileUtil.renameFile(old, mew);
        }

        // true means only that the card and sync stores reported success.
        return true;
    }

    /*
     * *&TAG=YYYYYYYY*&PPID=XXXXXXXX*&FLANG=L*&RLANG=L*&UDID1=XXXX*&UDID2=XXXX*&UDID3=XXXX*
     *
     * 欄位：
     * TAG：標記位元，穩定性及可編輯性
     * PPID：PPID。
     * FLANG：正面的辨識語言代號。
     * RLANG：反面的辨識語言代號。
     * UDID1：自定義資訊。
     * UDID2：自定義資訊。
     * UDID3：自定義資訊。
     * */
    public static String parserHideFieldInfo(String hideFieldEx) {

        // A null input returns an empty string, the same result as a string with no PPID entry.
        if (hideFieldEx == null)
            return "";

        // The star is wrapped in a character class because split takes a regular expression, and a
        // bare * would not compile. Example: "&TAG=00000011*&PPID=ab12*&FLANG=1*" splits into
        // three pieces, and the second one yields "ab12".
        String[] hideFieldList = hideFieldEx.split("[*]");

        for (int i = 0, size = hideFieldList.length; i < size; i++) {

            String field = hideFieldList[i];

            // Only a piece that begins with &PPID= counts, and the first such piece is returned,
            // so a later PPID entry is ignored. indexOf then finds 0, and adding 6 skips the six
            // characters of the key.
            if (field.startsWith("&PPID=")) {

                int index = field.indexOf("&PPID=");

                String value = field.substring(index + 6);
                return value;
            }
        }

        // Reached when no piece starts with the PPID key.
        return "";
    }

    /**
     * Builds the star-separated string that parserHideFieldInfo reads. TAG holds the two flags as
     * an eight-digit binary number, PPID is added only when it is non-empty, FLANG and RLANG
     * always follow with the card's language text, and each UDID value is added only when it is
     * non-null.
     */
    public static String getHideField(CardModel card, boolean isStable, boolean beEditable, String ppid) {

        int tagBitVal = 0;

        // Stable adds 2 and editable adds 1, so the value ranges from 0 to 3. Example: both true
        // gives 3, binary "11", padded to "00000011"; editable alone gives "00000001".
        if (isStable) {
            tagBitVal += 2;
        }

        if (beEditable) {
            tagBitVal += 1;
        }

        Log.i("ZenveTia", "getTag=" + tagBitVal);

        String tag = "";

        // When both flags are false the value is 0, and the tag stays empty rather than
        // "00000000".
        if (tagBitVal > 0) {
            String rb = Integer.toBinaryString(tagBitVal);
            // Left-pads with zeros to eight digits. toBinaryString of 1 to 3 has at most two
            // digits, so the substring bounds are always valid.
            tag = "00000000".substring(0, 8 - rb.length()) + rb;
        }

        String hideField = "";

        // A TAG entry is written on every call; with an empty tag it reads "&TAG=*".
        if (tag != null) {
            hideField += "&TAG=" + tag + "*";
        }

        if (ppid != null && ppid.length() > 0) {
            hideField += "&PPID=" + ppid + "*";
        }

        // A null language is written as the text null by string concatenation.
        hideField += "&FLANG=" + card.mFrontRecognizedLang + "*";
        hideField += "&RLANG=" + card.mRearRecognizedLang + "*";

        // UDID entries are skipped only for null, so an empty value still writes its key.
        if (card.mUDID1 != null) {
            hideField += "&UDID1=" + card.mUDID1 + "*";
        }

        if (card.mUDID2 != null) {
            hideField += "&UDID2=" + card.mUDID2 + "*";
        }

        if (card.mUDID3 != null) {
            hideField += "&UDID3=" + card.mUDID3 + "*";
        }

        // Every entry ends with a star, including the last, and String.split drops the trailing
        // empty piece, so the parser sees only real entries.
        return hideField;
    }
}

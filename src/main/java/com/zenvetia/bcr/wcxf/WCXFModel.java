/*
 * Holds one WCXF file in memory as plain public fields that other code fills and reads directly;
 * nothing here parses or writes a file. The header describes the whole file, while mWCCardRecord
 * is a single record that is filled for one card, used, and then cleared with clear() before the
 * next card. The nested classes group a card's repeated values into typed lists (work, home,
 * mobile and so on) that start empty rather than null. WCXFDate is the only type with behaviour:
 * it turns its six numbers into the file's date text. The suffixes and mImagePath are only stored
 * here, for building image file names.
 */
package com.zenvetia.bcr.wcxf;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One WCXF file in memory: its header, and the card record being read or written (reused for each
 * card, cleared in between). Card images travel beside the records as files named by the card's
 * unique ID plus the front, back and photo suffixes, in the image folder.
 */
public class WCXFModel {

    /**
     * Suffixes are kept exactly as passed to the constructor; nothing here checks them for null or
     * empty.
     */
    public String mFrontSuffix;
    public String mBackSuffix;
    public String mPhotoSuffix;
    /**
     * Starts empty rather than null, and setImagePath keeps it that way.
     */
    public String mImagePath = "";

    public WCXFHeaderInfo mWCXFHeaderInfo = new WCXFHeaderInfo();
    public WCCardRecord mWCCardRecord = new WCCardRecord();

    public WCXFModel(String frontSuffix, String backSuffix, String photoSuffix) {
        mFrontSuffix = frontSuffix;
        mBackSuffix = backSuffix;
        mPhotoSuffix = photoSuffix;
    }

    public void setImagePath(String imagePath) {
        // A null argument is stored as an empty string, so after this call mImagePath is never
        // null.
        mImagePath = imagePath == null ? "" : imagePath;
    }

    /**
     * File-level data. mFileCreateTime starts as an all-zero date, so getDateString gives an empty
     * string until it is set.
     */
    public static class WCXFHeaderInfo {
        public int mFormatVersion;
        public String mFileID = "";
        public WCXFDate mFileCreateTime = new WCXFDate();
        public String mGenerator = "";
        public int mCardCount;
    }

    /**
     * A date and time; all zero means unset.
     */
    public static class WCXFDate {
        public int mYear;
        public int mMonth;
        public int mDay;
        public int mHour;
        public int mMinute;
        public int mSecond;

        /**
         * "yyyy-MM-dd HH:mm:ss.SSS", or "" when unset.
         */
        public String getDateString() {
            // Only year, month and day decide whether the date is unset. A date of 0-0-0 at
            // 12:30:00 still returns an empty string, while year 2020 with month and day 0 formats
            // as "2020-00-00 00:00:00.000".
            if (mYear == 0 && mMonth == 0 && mDay == 0)
                return "";
            // Locale.US keeps the digits ASCII whatever the device locale is. Every field is
            // zero-padded and the milliseconds are always ".000" because none are stored; for
            // example 5, 3, 7, 9:4:2 gives "0005-03-07 09:04:02.000".
            return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d.000",
                    mYear, mMonth, mDay, mHour, mMinute, mSecond);
        }
    }

    public static class WCCardName {
        public String mPrefix = "";
        public String mFirst = "";
        public String mMiddle = "";
        public String mLast = "";
        public String mSuffix = "";
        public String mFull = "";
        public String mPhoneticFirst = "";
        public String mPhoneticMiddle = "";
        public String mPhoneticLast = "";
        public String mPhoneticFull = "";
    }

    public static class WCCardCompany {
        public String mName = "";
        public String mPhonetic = "";
    }

    public static class WCCardAddressDetail {
        public String mStreet = "";
        public String mCity = "";
        public String mState = "";
        public String mZIP = "";
        public String mCountry = "";
        public String mCountryCode = "";
        public String mGPS = "";
        /**
         * Starts at -1 rather than the int default 0, so a detail whose format was never set can
         * be told apart from format 0.
         */
        public int mFormat = -1;
    }

    public static class WCCardTag {
        public String mName = "";
    }

    public static class WCCardUserDefine {
        public String mLabel = "";
        public String mContent = "";
    }

    /**
     * The categories of a card: the app's default ones (by name) and the user's own.
     */
    public static class WCCardV2Group {
        public ArrayList<String> mDefaults = new ArrayList<String>();
        public ArrayList<String> mDefines = new ArrayList<String>();
    }

    public static class WCCardTypedArray {
        public ArrayList<String> mWorkArray = new ArrayList<String>();
        public ArrayList<String> mHomeArray = new ArrayList<String>();
        public ArrayList<String> mOtherArray = new ArrayList<String>();
    }

    public static class WCCardAddress {
        public ArrayList<WCCardAddressDetail> mWorkArray = new ArrayList<WCCardAddressDetail>();
        public ArrayList<WCCardAddressDetail> mHomeArray = new ArrayList<WCCardAddressDetail>();
        public ArrayList<WCCardAddressDetail> mOtherArray = new ArrayList<WCCardAddressDetail>();
    }

    public static class WCCardPhone {
        public ArrayList<String> mWorkArray = new ArrayList<String>();
        public ArrayList<String> mHomeArray = new ArrayList<String>();
        public ArrayList<String> mMobileArray = new ArrayList<String>();
        public ArrayList<String> mMainArray = new ArrayList<String>();
        public ArrayList<String> mIPhoneArray = new ArrayList<String>();
        public ArrayList<String> mPagerArray = new ArrayList<String>();
        public ArrayList<String> mWorkFaxArray = new ArrayList<String>();
        public ArrayList<String> mHomeFaxArray = new ArrayList<String>();
        public ArrayList<String> mOtherFaxArray = new ArrayList<String>();
        public ArrayList<String> mGoogleVoiceArray = new ArrayList<String>();
        public ArrayList<String> mPrimaryArray = new ArrayList<String>();
        public ArrayList<String> mOtherArray = new ArrayList<String>();
    }

    public static class WCCardURL {
        public ArrayList<String> mHomePageArray = new ArrayList<String>();
        public ArrayList<String> mHomeArray = new ArrayList<String>();
        public ArrayList<String> mWorkArray = new ArrayList<String>();
        public ArrayList<String> mBlogArray = new ArrayList<String>();
        public ArrayList<String> mProfileArray = new ArrayList<String>();
        public ArrayList<String> mFacebookArray = new ArrayList<String>();
        public ArrayList<String> mTwitterArray = new ArrayList<String>();
        public ArrayList<String> mLinkedInArray = new ArrayList<String>();
        public ArrayList<String> mPlurkArray = new ArrayList<String>();
        public ArrayList<String> mOtherArray = new ArrayList<String>();
    }

    public static class WCCardIMGroup {
        public ArrayList<String> mAIMArray = new ArrayList<String>();
        public ArrayList<String> mGoogleTalkArray = new ArrayList<String>();
        public ArrayList<String> mICQArray = new ArrayList<String>();
        public ArrayList<String> mJabberArray = new ArrayList<String>();
        public ArrayList<String> mMSNArray = new ArrayList<String>();
        public ArrayList<String> mQQArray = new ArrayList<String>();
        public ArrayList<String> mYahooMessengerArray = new ArrayList<String>();
    }

    /**
     * Each of the work, home and other groups holds its own seven messenger lists.
     */
    public static class WCCardIM {
        public WCCardIMGroup mWork = new WCCardIMGroup();
        public WCCardIMGroup mHome = new WCCardIMGroup();
        public WCCardIMGroup mOther = new WCCardIMGroup();
    }

    public static class WCCardDate {
        public ArrayList<WCXFDate> mAnniversaryArray = new ArrayList<WCXFDate>();
        public ArrayList<WCXFDate> mOtherArray = new ArrayList<WCXFDate>();
    }

    /**
     * One card. Times that are unset stay all-zero dates.
     */
    public static class WCCardRecord {
        /**
         * Every field is given its starting value by clear(), which the constructor calls, so a
         * new record and a cleared record look the same.
         */
        public String mUniqueID;
        public WCXFDate mCreateTime;
        public WCXFDate mModifiedTime;
        public WCXFDate mRecognizedTime;
        public int mFrontRecogLang;
        public int mBackRecogLang;
        public int mImageFlag;
        public int mFrontImageSize;
        public int mBackImageSize;
        public int mIDPhotoImageSize;
        public String mNote;
        public String mSex;
        /**
         * The only date that clear() leaves null instead of an all-zero WCXFDate, so code that
         * reads it must check for null.
         */
        public WCXFDate mBirthday;
        public ArrayList<WCCardName> mNameArray;
        public ArrayList<String> mNickNameArray;
        public ArrayList<WCCardCompany> mCompanyArray;
        public ArrayList<String> mDepartmentArray;
        public ArrayList<String> mPositionArray;
        public WCCardAddress mAddress;
        public WCCardTypedArray mEmail;
        public WCCardPhone mPhone;
        public WCCardURL mURL;
        public WCCardIM mIM;
        public ArrayList<String> mSkypeArray;
        public WCCardDate mDate;
        public ArrayList<String> mUnifiedBusinessNumberArray;
        public ArrayList<WCCardUserDefine> mUserDefineArray;
        public ArrayList<WCCardTag> mTagArray;
        public ArrayList<String> mGroupArray;
        public ArrayList<WCCardV2Group> mV2GroupArray;
        public ArrayList<String> mPPAccountArray;

        public WCCardRecord() {
            // Delegating to clear() keeps the starting values in one place.
            clear();
        }

        /**
         * Assigns new objects and lists instead of emptying the old ones. A caller that still
         * holds a list from the previous card keeps that card's contents, and nothing it does to
         * that list reaches the fresh record.
         */
        public void clear() {
            mUniqueID = "";
            mCreateTime = new WCXFDate();
            mModifiedTime = new WCXFDate();
            mRecognizedTime = new WCXFDate();
            mFrontRecogLang = 0;
            mBackRecogLang = 0;
            mImageFlag = 0;
            mFrontImageSize = 0;
            mBackImageSize = 0;
            mIDPhotoImageSize = 0;
            mNote = "";
            mSex = "";
            // The one exception to "unset times stay all-zero dates": a birthday that was never
            // set is null.
            mBirthday = null;
            mNameArray = new ArrayList<WCCardName>();
            mNickNameArray = new ArrayList<String>();
            mCompanyArray = new ArrayList<WCCardCompany>();
            mDepartmentArray = new ArrayList<String>();
            mPositionArray = new ArrayList<String>();
            mAddress = new WCCardAddress();
            mEmail = new WCCardTypedArray();
            mPhone = new WCCardPhone();
            mURL = new WCCardURL();
            mIM = new WCCardIM();
            mSkypeArray = new ArrayList<String>();
            mDate = new WCCardDate();
            mUnifiedBusinessNumberArray = new ArrayList<String>();
            mUserDefineArray = new ArrayList<WCCardUserDefine>();
            mTagArray = new ArrayList<WCCardTag>();
            mGroupArray = new ArrayList<String>();
            mV2GroupArray = new ArrayList<WCCardV2Group>();
            mPPAccountArray = new ArrayList<String>();
        }
    }
}

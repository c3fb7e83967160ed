/*
 * Plain data holder for one card: public fields for its texts, the categories it belongs to, the
 * accounts it is shared with, normalized field lists, and front and rear image data. Most string
 * fields start as empty strings rather than null, so readers need no null check on them. mType,
 * the image byte arrays and the image directions keep Java defaults of 0 or null.
 */
package com.zenvetia.bcr.worldcard.models.card;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.retrofit.models.AccountInfoLess;

import java.util.ArrayList;

public class CardModel {
    public String mID = "";
    public ArrayList<CategoryModel> mGroups = new ArrayList<CategoryModel>();
    public int mType;
    public String mDisplayName = "";
    public String mFirstName = "";
    public String mLastName = "";
    public String mDisplayCompany = "";
    public String mDisplayAddress = "";
    public String mDisplayGPS = ""; // GPS
    public String mFirstNameSectionTitle = "";
    public String mLastNameSectionTitle = "";
    public String mCompanySectionTitle = "";
    public String mCreatedTime = "";
    public String mModifiedTime = "";
    public String mRecognizedTime = "";
    public String mFrontRecognizedLang = "";
    public String mRearRecognizedLang = "";
    public int mLastAction = 0;
    public String mLastActionTime = "";
    public String mDisplayJobTitle = "";
    public String mRawContactID = "";
    public String mReserved1 = "";
    public String mReserved2 = "";

    public String mLetter = "";
    public String mEncodedID = "";
    public String mUDID1 = "";
    public String mUDID2 = "";
    public String mUDID3 = "";        // Customer ID
    public String mFieldString = "";

    public boolean mHasDownload = false;
    public String mOldCardID = "";
    public String mOwnerGuid = "";
    public String mOwnerName = "";
    public String mCreatorGuid = "";
    public String mCreatorName = "";
    public String mEditorGuid = "";
    public String mEditorName = "";

    public ArrayList<AccountInfoLess> mBeSharedAccountList = new ArrayList<AccountInfoLess>();
    /**
     * Filled during each CardModel construction by calling CardModelManager.createNormalizedFields
     * with an empty field list, so that class must load whenever a card is created.
     */
    public ArrayList<ArrayList<CardFieldModel>> mNormalizedFields = CardModelManager.createNormalizedFields(new ArrayList<CardFieldModel>());

    public String mRawId = "";

    public int mPrefAction = 0;
    public String mSync1 = "";

    public ImageInfo mImage = new ImageInfo();

    /**
     * Non-static inner class, so each ImageInfo belongs to an enclosing CardModel instance.
     */
    public class ImageInfo {
        // Image Front,Rear
        public byte[] mFrontImageBytes = null;
        public byte[] mRearImageBytes = null;
        public byte mFrontImageDirection = 0;
        public byte mRearImageDirection = 0;

        /**
         * Java lets an outer class reach its inner class's private members, so only CardModel
         * code, such as the mImage initializer, can create one. Other code gets the instance
         * through mImage.
         */
        private ImageInfo() {}
    }
}

/*
 * Writes business cards from the database into an XLSX workbook through the native JNISDK_XLSX
 * writer. exportExcel opens the file, loads each requested card and hands it to doExportExcel,
 * which writes one row per loaded card and, for the first card, the header row 0. While cells are
 * written, measureFieldWidth keeps the widest text seen per column in the static mWidthOfFields
 * array, scaled by mDensity. exportExcel resets both statics at the start of each export and
 * applies the widths after all rows, just before closing the file, so the other two methods depend
 * on it having run first.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.exchange.JNISDK_XLSX;

import java.io.File;
import java.util.ArrayList;

/**
 * Export business cards to Excel file.<BR/>
 */
public class Excel_IO {
    // --------------------
    // Constants
    // --------------------
    public static final class FORMAT {
        /**
         * The only format; rows are written only when exportFormat equals this value.
         */
        public static final int XLSX = 0;
    }

    /**
     * Column headers in output order: a title's array index is the column doExportExcel writes
     * that field to, and the array length (19) sizes the width array and the column-width loop.
     */
    private static final String[] FieldTitles = new String[]{
            "Full Name",
            "Full Name 2",
            "Company",
            "Company 2",
            "Department",
            "Department 2",
            "Job Title",
            "Job Title 2",
            "Office TEL",
            "Office TEL 2",
            "Office FAX",
            "Office FAX 2",
            "Mobile TEL",
            "Mobile TEL 2",
            "Office Address",
            "Office Address 2",
            "Office Email",
            "Office Website",
            "Group"
    };

    /**
     * Progress messages carry this as 'what', the percentage of processed ids in arg1 and 0 in
     * arg2.
     */
    public static final int MESSAGE_CSV_STEP_COUNT = 4000; // Message 'what'

    /**
     * The minimum width of columns in exported excel file.
     */
    public static final int BASE_COLUMN_WIDTH = 10;

    // --------------------
    // Variables
    // --------------------
	private static int[] mWidthOfFields = null;
    /**
     * Display density that converts measured pixel widths into column widths; it stays 0 until
     * exportExcel reads it from the context.
     */
    private static float mDensity = 0;

    /**
     * Export the cards from database to the Excel file of format 'XLSX'.<br/>
     * 
     * @param context
     *            Activity context
     * @param arrCardsIdListToExport
     *            The ids of cards to export.
     * @param exportFormat
     *            The format of excel file to export. E.g. FORMAT.XLSX.
     * @param handler
     *            The handler to send back the message of export progress status
     *            to UI.<BR/>
     *            ex: (what == MESSAGE_CSV_STEP_COUNT, arg1=progress,
     *            arg2=0).
     * @param fullFilepath
     *            The path include filename of the Excel file to be exported.
     * @return Always true.
     */
    public static boolean exportExcel(Context context, ArrayList<String> arrCardsIdListToExport, int exportFormat,
                                      Handler handler, String fullFilepath) {
        // A null or empty path skips the whole export, yet the method still returns true.
        if (fullFilepath != null && fullFilepath.length() > 0) {
            // A fresh all-zero width array for every export keeps widths from an earlier export
            // from carrying over.
            mWidthOfFields = new int[FieldTitles.length];
            mDensity = context.getResources().getDisplayMetrics().density;
            // The file must be open before any WriteRecordString call; every path inside this
            // block reaches CloseFile.
            JNISDK_XLSX.OpenFile(fullFilepath.getBytes(), FileManager.ROOT_PATH.getBytes(), "".getBytes());
            // SuccessCardCount counts written cards and doubles as the row index, so the first
            // card lands on row 1 below the header; nCount counts every id processed, skipped or
            // not, for progress.
            int SuccessCardCount = 0;
            int nCount = 1;

            // Write Records
            for (String sCardID : arrCardsIdListToExport) {
                // Ids that are not in the database or fail to load are skipped without using a
                // row, so the written rows stay contiguous.
                if (DBManager.mCard
                        .queryCardExist(sCardID, Global.DEFAULT_UUID.ALL)) {
                    CardModel model = DBManager.mCard
                            .queryCompletedCard(context, sCardID);

                    if (model != null) {
                        SuccessCardCount++;
                        // With any other format the card is still counted, which keeps the file
                        // from being deleted, but no row is written.
                        if (exportFormat == FORMAT.XLSX) {
                            doExportExcel(context, model, SuccessCardCount);
                        }
                    }
                }

                // Progress uses integer division over all ids: with 3 ids it reports 33, 66 and
                // 100. An empty list never enters the loop, so there is no division by zero.
                if (handler != null) {
                    handler.obtainMessage(MESSAGE_CSV_STEP_COUNT,
                            nCount * 100 / arrCardsIdListToExport.size(),
                            0).sendToTarget();
                }

                nCount++;
            }

            // Write Column Width
            for (int i = 0; i < FieldTitles.length; i++) {
                // Widths are set only after every row, because each is the maximum over all rows;
                // a column that received no text keeps width 0.
                JNISDK_XLSX.SettingColumnTextFormat(i, i, mWidthOfFields[i]);
            }

            JNISDK_XLSX.CloseFile();

            // If no card was written, not even the header row exists, so the file is removed
            // instead of leaving an empty workbook.
            if (SuccessCardCount == 0) {
                File file = new File(fullFilepath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return true;
    }

    /**
     * Writes every column of row exportCardCount for one card, using an empty string where the
     * card has no data, and measures each value before writing it.
     */
    private static void doExportExcel(Context context, CardModel card,
            int exportCardCount) {
        // The Paint is used only to measure text, with the default typeface at size 8, and is
        // rebuilt for each card.
        Paint paint = new Paint();

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);

        // Write Titles
        if (exportCardCount == 1) {
            // The header row is written and measured together with the first card, since
            // exportExcel never writes it itself.
            for (int nIndex = 0; nIndex < FieldTitles.length; nIndex++) {
                String sTitle = FieldTitles[nIndex];

                JNISDK_XLSX.WriteRecordString(0, nIndex, sTitle.getBytes());
                measureFieldWidth(paint, nIndex, sTitle);
            }
        }

        // Get Data Need To Write
        String sCustomName = "";
        String sCustomName2 = "";
        String sCompany = "";
        String sCompany2 = "";
        String sOfficePhone = "";
        String sOfficePhone2 = "";
        String sOfficeFax = "";
        String sOfficeFax2 = "";
        String sMobile = "";
        String sMobile2 = "";
        String sDepartment = "";
        String sDepartment2 = "";
        String sJobTitle = "";
        String sJobTitle2 = "";
        String sEmail = "";
        String sWebSite = "";
        String sAddress = "";
        String sAddress2 = "";
        String sGroup = "";

        // Name (field type 0; data: 1 = last, 2 = middle, 3 = first)
        if (card.mNormalizedFields.get(0).size() > 0) {
            for (CardFieldModel cardNameField : card.mNormalizedFields
                    .get(0)) {
                String sLast = cardNameField.mData[1];
                String sFirst = cardNameField.mData[3];
                String sMiddle = cardNameField.mData[2];
                int nNameOrder;

                if (CardModelManager.isWesternName(context, sLast, sMiddle, sFirst)) {
                    nNameOrder = AppPreferenceManager.getInstance()
                            .getWesternNameOrder(context);
                } else {
                    nNameOrder = AppPreferenceManager.getInstance()
                            .getEasternNameOrder(context);
                }

                // The first name field fills the main column and the second the sub column; the
                // break drops any third one. If the first combined name comes back empty, the next
                // field is tried for the main column again.
                if (sCustomName != null && sCustomName.length() == 0) {
                    sCustomName = CardModelManager.getCombinedFullName(
                            context, sLast, sMiddle, sFirst, nNameOrder); // Main
                } else {
                    sCustomName2 = CardModelManager.getCombinedFullName(
                            context, sLast, sMiddle, sFirst, nNameOrder); // Sub
                    break;
                }
            }
        }

        // The combined name may be null, and getBytes on null would throw, so it is normalized to
        // an empty string.
        if (sCustomName == null)
            sCustomName = "";
        if (sCustomName2 == null)
            sCustomName2 = "";

        measureFieldWidth(paint, 0, sCustomName);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 0, sCustomName.getBytes());
        measureFieldWidth(paint, 1, sCustomName2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 1, sCustomName2.getBytes());

        // Company (field type 3; data: 1 = company, 4 = department, 6 = job title)
        if (card.mNormalizedFields.get(3).size() > 0) {
            for (CardFieldModel cardCompField : card.mNormalizedFields
                    .get(3)) {
                // The slot is chosen by the company name alone: when the first field has an empty
                // company, the next field overwrites its department and job title too. Company,
                // department and job title of one field always stay in the same slot (columns
                // 2/4/6 or 3/5/7).
                if (sCompany != null && sCompany.length() == 0) {
                    sCompany = cardCompField.mData[1];
                    sDepartment = cardCompField.mData[4];
                    sJobTitle = cardCompField.mData[6];
                } else {
                    sCompany2 = cardCompField.mData[1];
                    sDepartment2 = cardCompField.mData[4];
                    sJobTitle2 = cardCompField.mData[6];
                    break;
                }
            }
        }

        // The raw mData entries may be null, so each value is normalized before getBytes.
        if (sCompany == null)
            sCompany = "";
        if (sCompany2 == null)
            sCompany2 = "";
        if (sDepartment == null)
            sDepartment = "";
        if (sDepartment2 == null)
            sDepartment2 = "";
        if (sJobTitle == null)
            sJobTitle = "";
        if (sJobTitle2 == null)
            sJobTitle2 = "";

        measureFieldWidth(paint, 2, sCompany);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 2, sCompany.getBytes());
        measureFieldWidth(paint, 3, sCompany2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 3, sCompany2.getBytes());
        measureFieldWidth(paint, 4, sDepartment);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 4, sDepartment.getBytes());
        measureFieldWidth(paint, 5, sDepartment2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 5, sDepartment2.getBytes());
        measureFieldWidth(paint, 6, sJobTitle);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 6, sJobTitle.getBytes());
        measureFieldWidth(paint, 7, sJobTitle2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 7, sJobTitle2.getBytes());

        // Tel (field type 1)
        if (card.mNormalizedFields.get(1).size() > 0) {
            for (CardFieldModel cardTelField : card.mNormalizedFields
                    .get(1)) {
                // Empty numbers are skipped. Only subtypes 603, 601 and 607 are exported, two of
                // each at most; a third number of the same subtype and every other subtype are
                // dropped, and the loop keeps scanning all fields.
                if (cardTelField.mValue != null && cardTelField.mValue.length() > 0) {
                    switch (cardTelField.mSubtype) {
                        case 603: // Mobile
                            if (sMobile.length() == 0) {
                                sMobile = cardTelField.mValue;
                            } else if (sMobile2.length() == 0) {
                                sMobile2 = cardTelField.mValue;
                            }

                            break;
                        case 601: // Office
                            if (sOfficePhone.length() == 0) {
                                sOfficePhone = cardTelField.mValue;
                            } else if (sOfficePhone2.length() == 0) {
                                sOfficePhone2 = cardTelField.mValue;
                            }
                            break;

                        case 607: // Fax
                            if (sOfficeFax.length() == 0) {
                                sOfficeFax = cardTelField.mValue;
                            } else if (sOfficeFax2.length() == 0) {
                                sOfficeFax2 = cardTelField.mValue;
                            }
                            break;
                    }
                }
            }
        }

        if (sOfficePhone == null)
            sOfficePhone = "";
        if (sOfficePhone2 == null)
            sOfficePhone2 = "";
        if (sOfficeFax == null)
            sOfficeFax = "";
        if (sOfficeFax2 == null)
            sOfficeFax2 = "";
        if (sMobile == null)
            sMobile = "";
        if (sMobile2 == null)
            sMobile2 = "";

        measureFieldWidth(paint, 8, sOfficePhone);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 8, sOfficePhone.getBytes());
        measureFieldWidth(paint, 9, sOfficePhone2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 9, sOfficePhone2.getBytes());
        measureFieldWidth(paint, 10, sOfficeFax);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 10, sOfficeFax.getBytes());
        measureFieldWidth(paint, 11, sOfficeFax2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 11, sOfficeFax2.getBytes());
        measureFieldWidth(paint, 12, sMobile);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 12, sMobile.getBytes());
        measureFieldWidth(paint, 13, sMobile2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 13, sMobile2.getBytes());

        // Address (field type 4)
        if (card.mNormalizedFields.get(4).size() > 0) {
            // Every address field is formatted, but only those with subtype 301 are kept, the
            // first two non-empty ones filling columns 14 and 15.
            String sTempAddress = "";

            for (CardFieldModel cardAddressField : card.mNormalizedFields
                    .get(4)) {
                // Format Address String.
                sTempAddress = AddressUtil.getFullAddress(
                        cardAddressField.mData[0],
                        cardAddressField.mData[1],
                        cardAddressField.mData[2],
                        cardAddressField.mData[3],
                        cardAddressField.mData[4],
                        cardAddressField.mData[5],
                        cardAddressField.mData[7].length() > 0 ? Integer
                                .valueOf(cardAddressField.mData[7]) : -1,
                        -1,
                        AddressUtil.getSystemLanguage(),
                        true);

                if (sTempAddress != null && sTempAddress.length() > 0) {
                    if (cardAddressField.mSubtype == 301) { // Office
                        if (sAddress.length() == 0) {
                            sAddress = sTempAddress;
                        } else if (sAddress2.length() == 0) {
                            sAddress2 = sTempAddress;
                        }
                    }
                }
            }
        }

        if (sAddress == null)
            sAddress = "";
        if (sAddress2 == null)
            sAddress2 = "";

        measureFieldWidth(paint, 14, sAddress);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 14, sAddress.getBytes());
        measureFieldWidth(paint, 15, sAddress2);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 15, sAddress2.getBytes());

        // Email (field type 2)
        if (card.mNormalizedFields.get(2).size() > 0) {
            for (CardFieldModel cardEmailField : card.mNormalizedFields
                    .get(2)) {
                // Only the first non-empty email of subtype 701 is exported; the card has a single
                // email column.
                if (cardEmailField.mValue != null && cardEmailField.mValue.length() > 0) {
                    switch (cardEmailField.mSubtype) {
                        case 701:
                            if (sEmail.length() == 0)
                                sEmail = cardEmailField.mValue;
                            break;
                    }
                }
            }
        }

        if (sEmail == null)
            sEmail = "";

        measureFieldWidth(paint, 16, sEmail);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 16, sEmail.getBytes());

        // WebSite (field type 5)
        if (card.mNormalizedFields.get(5).size() > 0) {
            for (CardFieldModel cardWebsiteField : card.mNormalizedFields
                    .get(5)) {
                // Only the first non-empty website of subtype 802 is used; appending to the
                // still-empty string is the same as assigning it.
                if (cardWebsiteField.mValue != null && cardWebsiteField.mValue.length() > 0) {
                    switch (cardWebsiteField.mSubtype) {
                        case 802:
                            if (sWebSite.length() == 0)
                                sWebSite += cardWebsiteField.mValue;
                            break;
                    }
                }
            }
        }

        if (sWebSite == null)
            sWebSite = "";

        measureFieldWidth(paint, 17, sWebSite);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 17, sWebSite.getBytes());

        // Group
        for (CategoryModel group : card.mGroups) {
            // The four built-in categories and groups without a name are left out; the rest are
            // joined with commas, e.g. groups "Clients" and "Golf" give "Clients,Golf".
            if (!group.mGUID.equals(Global.DEFAULT_UUID.UNFILED) &&
                    !group.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED) &&
                    !group.mGUID.equals(Global.DEFAULT_UUID.FAVORITES) &&
                    !group.mGUID.equals(Global.DEFAULT_UUID.ALL) &&
                    group.mName != null && group.mName.length() > 0) {
                if (sGroup.length() > 0)
                    sGroup += ","; // use comma as a delimiter
                sGroup += group.mName;
            }
        }

        if (sGroup == null)
            sGroup = "";

        measureFieldWidth(paint, 18, sGroup);
        JNISDK_XLSX.WriteRecordString(exportCardCount, 18, sGroup.getBytes());
    }

    /**
     * Measure the suitable width of specific exported field.<br/>
     * 
     * @param paint The paint object for measure.
     * @param nIndex The index of the field.
     * @param sTitle The title of specific field. E.g. "Full Name", "Office Address".
     */
    private static void measureFieldWidth(Paint paint, int nIndex, String sTitle) {
        // Null or empty text leaves the column width unchanged, so empty cells never widen a
        // column.
        if (paint == null || sTitle == null || sTitle.length() <= 0)
            return;

        Rect rectBounds = new Rect();
        // Bounds are in pixels for the size-8 default typeface.
        paint.getTextBounds(sTitle, 0, sTitle.length(), rectBounds);
        // The stored width is the pixel width divided by density and floored at BASE_COLUMN_WIDTH:
        // with density 2, a 60 px text stores 30 and a 14 px text stores 10 rather than 7.
        if (mWidthOfFields[nIndex] < rectBounds.width()) {
            mWidthOfFields[nIndex] = (int) (rectBounds.width() / mDensity);
            if (mWidthOfFields[nIndex] < BASE_COLUMN_WIDTH) {
                mWidthOfFields[nIndex] = BASE_COLUMN_WIDTH;
            }
        }
    }
}

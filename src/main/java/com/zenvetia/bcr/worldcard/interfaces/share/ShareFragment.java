/*
 * Lets the user pick a file format for a set of card IDs, then either hands the generated files to
 * another app through a chooser, or writes them to local storage, or uploads them to a cloud
 * folder. onCreateView builds the format rows and the text-field checkboxes and restores the last
 * choice from AppPreferenceManager. It stores each new choice back there and keeps the chosen code
 * in mFileFormat. The action button starts UriTask in share mode or ExportTask in export mode, and
 * ExportTask passes its files on to UploadTask when a cloud target was picked. ExportTask and
 * UploadTask share one progress dialog whose bar is split into a local part and a cloud part.
 */
package com.zenvetia.bcr.worldcard.interfaces.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

public class ShareFragment extends Fragment {

    private static final String TAG = "ShareFragment";

    private Activity mActivity;
    /**
     * Card IDs to share or export. newInstance assigns the caller's list directly, and every task
     * walks it in order, so the list index decides the numbering of per-card files (vCards and
     * copied images).
     */
    private ArrayList<String> mSharedCardIDs = new ArrayList<>();
    /**
     * The chosen format code. Its meaning depends on mActionType because share and export use two
     * numbering schemes: share uses 0 WCXF, 1 CSV Gmail, 2 VCF Gmail, 3 image, 4 text, 5 CSV
     * Outlook, 6 XLSX, 7 VCF Apple; export uses 0 WCXF, 1 CSV Gmail, 2 VCF Gmail, 3 CSV Outlook, 4
     * XLSX, 5 VCF Apple. For example, code 4 means text when sharing but XLSX when exporting.
     */
    private int mFileFormat;
    /**
     * Either ACTION_TYPE.SHARE or ACTION_TYPE.EXPORT. It is fixed by newInstance and drives
     * titles, visible rows, which preference is read and written, and which task the action button
     * starts.
     */
    private int mActionType;
    /**
     * Held at fragment level rather than inside a task so ExportTask can create and fill it and
     * UploadTask can keep advancing and finally dismiss the same dialog.
     */
    private ProgressDialog mExportProgressDialog;
    /**
     * These act as one exclusive group only through code: each format row's click handler calls
     * unCheckAllRadioButton and then checks its own button, so adding a new format button also
     * needs a line in unCheckAllRadioButton.
     */
    private RadioButton mCheckBoxCSVGmail;
    private RadioButton mCheckBoxCSVOutlook;
    private RadioButton mCheckBoxVCFGmail;
    private RadioButton mCheckBoxVCFApple;
    private RadioButton mCheckBoxImage;
    private RadioButton mCheckBoxText;
    private RadioButton mCheckBoxWCXF;
    private RadioButton mCheckBoxXLSX;
    private LinearLayout mLinearLayoutTextSelector;
    private CheckBox mCheckBoxTextName;
    private CheckBox mCheckBoxTextCompany;
    private CheckBox mCheckBoxTextPhone;
    private CheckBox mCheckBoxTextAddress;
    private CheckBox mCheckBoxTextEmail;
    private CheckBox mCheckBoxTextWeb;
    private CheckBox mCheckBoxTextIM;

    // Share of the export progress bar taken by the cloud upload
    private final double PERCENTAGE_OF_CLOUD_PROGRESS = 0.7;

    /**
     * The two modes passed to newInstance as actionType. Every switch on mActionType handles only
     * these two values.
     */
    public static class ACTION_TYPE {
        public static final int SHARE = 0;
        public static final int EXPORT = 1;
    }

    /**
     * Sets the fields directly on the new instance instead of through an arguments Bundle, so the
     * card list and mode exist only on this object as created here.
     */
    public static synchronized ShareFragment newInstance(ArrayList<String> sharedCards, int actionType) {
        ShareFragment fragment = new ShareFragment();
        fragment.mSharedCardIDs = sharedCards;
        fragment.mActionType = actionType;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the whole lifetime so tasks and click handlers can use it after getActivity()
        // would be inconvenient. isFragmentAlive checks it before dialogs are dismissed.
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_share, container, false);

        FrameLayout frameLayoutBackButton = view.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In share mode the back button closes the whole host activity. In export mode it
                // only removes this fragment, returning to the host's own screen underneath.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE: {
                        mActivity.finish();
                    }
                    break;
                    case ACTION_TYPE.EXPORT: {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(ShareFragment.this).commit();
                    }
                    break;
                }
            }
        });

        TextView textViewTitle = view.findViewById(R.id.textView_Title);
        TextView textViewSubTitleA = view.findViewById(R.id.textView_SubTitle_Format);
        TextView textViewSubTitleB = view.findViewById(R.id.textView_SubTitle_TextInfo);

        switch (mActionType) {
            case ACTION_TYPE.SHARE: {
                textViewTitle.setText(R.string.Data_Share);
                textViewSubTitleA.setText(R.string.Tip_SelectSharedTextInfo);
                textViewSubTitleB.setText(R.string.Tip_sentence_SelectSharedTextInfo);
            }
            break;
            case ACTION_TYPE.EXPORT: {
                textViewTitle.setText(R.string.Data_Export);
                textViewSubTitleA.setText(R.string.Tip_SelectExportFileFormat);
                textViewSubTitleB.setText(R.string.Tip_sentence_SelectExportTextInfo);
            }
            break;
        }
        ScrollView scrollView = view.findViewById(R.id.scrollView_ItemList);

        mCheckBoxWCXF = view.findViewById(R.id.checkBox_WCXF);
        // Every radio button starts unchecked here; the saved choice is applied in one place
        // further down, after all rows exist.
        mCheckBoxWCXF.setChecked(false);
        FrameLayout frameLayoutWCXF = view.findViewById(R.id.frameLayout_ShareWCXF);
        frameLayoutWCXF.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxWCXF.setChecked(true);
                // Picking any non-text format hides the text-field checkboxes, since only the text
                // format uses them.
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // WCXF has code 0 in both numbering schemes, but it is still written to the
                // preference that belongs to the current mode, so share and export remember
                // separate choices.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE: {
                        mFileFormat = 0;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 0);
                    }
                    break;
                    case ACTION_TYPE.EXPORT: {
                        mFileFormat = 0;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, 0);
                    }
                    break;
                }
            }
        });
        // When the running app's package name equals the fixed name (compared ignoring case), the
        // WCXF row is hidden, so that edition offers no WCXF option in either mode.
        if (mActivity.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.team") == 0) {
            //企業版
            frameLayoutWCXF.setVisibility(View.GONE);
        } else {
            //非企業版
            frameLayoutWCXF.setVisibility(View.VISIBLE);
        }
        mCheckBoxXLSX = view.findViewById(R.id.checkBox_Excel);
        mCheckBoxXLSX.setChecked(false);
        FrameLayout frameLayoutXLSX = view.findViewById(R.id.frameLayout_ShareExcel);
        frameLayoutXLSX.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxXLSX.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // XLSX is code 6 when sharing but 4 when exporting. The restore switch further
                // down must use the same pair for the saved choice to map back to this button.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE: {
                        mFileFormat = 6;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 6);
                    }
                    break;
                    case ACTION_TYPE.EXPORT: {
                        mFileFormat = 4;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, 4);
                    }
                    break;
                }
            }
        });
        frameLayoutXLSX.setVisibility(View.VISIBLE);
        mCheckBoxCSVOutlook = view.findViewById(R.id.checkBox_CSVOutlook);
        mCheckBoxCSVOutlook.setChecked(false);
        FrameLayout frameLayoutCSVOutlook = view.findViewById(R.id.frameLayout_ShareCSVOutlook);
        frameLayoutCSVOutlook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxCSVOutlook.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // CSV Outlook is 5 in share mode and 3 in export mode. The 4 passed to
                // exportCSVAndGetPath in both tasks is a separate CSV type argument, not this
                // format code.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE: {
                        mFileFormat = 5;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 5);
                    }
                    break;
                    case ACTION_TYPE.EXPORT: {
                        mFileFormat = 3;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, 3);
                    }
                    break;
                }
            }
        });

        mCheckBoxCSVGmail = view.findViewById(R.id.checkBox_CSVGmail);
        mCheckBoxCSVGmail.setChecked(false);
        FrameLayout frameLayoutCSVGmail = view.findViewById(R.id.frameLayout_ShareCSVGmail);
        frameLayoutCSVGmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxCSVGmail.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                switch (mActionType) {
                    case ACTION_TYPE.SHARE: {
                        mFileFormat = 1;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 1);
                    }
                    break;
                    case ACTION_TYPE.EXPORT: {
                        mFileFormat = 1;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, 1);
                    }
                    break;
                }
            }
        });

        mCheckBoxVCFGmail = view.findViewById(R.id.checkBox_VCF_Gmail);
        mCheckBoxVCFGmail.setChecked(false);
        FrameLayout frameLayoutVCFGmail = view.findViewById(R.id.frameLayout_ShareVCF_Gmail);
        frameLayoutVCFGmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxVCFGmail.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                switch (mActionType) {
                    case ACTION_TYPE.SHARE: {
                        mFileFormat = 2;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 2);
                    }
                    break;
                    case ACTION_TYPE.EXPORT: {
                        mFileFormat = 2;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, 2);
                    }
                    break;
                }
            }
        });

        mCheckBoxVCFApple = view.findViewById(R.id.checkBox_VCF_Apple);
        mCheckBoxVCFApple.setChecked(false);
        FrameLayout frameLayoutVCFApple = view.findViewById(R.id.frameLayout_ShareVCF_Apple);
        frameLayoutVCFApple.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxVCFApple.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // VCF Apple is 7 when sharing and 5 when exporting. Both tasks test for that value
                // to choose vCard type 2 instead of 1.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE: {
                        mFileFormat = 7;
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 7);
                    }
                    break;
                    case ACTION_TYPE.EXPORT: {
                        mFileFormat = 5;
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, 5);
                    }
                    break;
                }
            }
        });

        mCheckBoxImage = view.findViewById(R.id.checkBox_Image);
        mCheckBoxImage.setChecked(false);
        FrameLayout frameLayoutImage = view.findViewById(R.id.frameLayout_ShareImage);
        // The image row exists only for sharing. Export hides it, which is why the export
        // numbering has no image code and no case for it.
        switch (mActionType) {
            case ACTION_TYPE.SHARE: {
                frameLayoutImage.setVisibility(View.VISIBLE);
            }
            break;
            case ACTION_TYPE.EXPORT: {
                frameLayoutImage.setVisibility(View.GONE);
            }
            break;
        }
        frameLayoutImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxImage.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // No mode switch is needed here because this row is visible only in share mode, so
                // code 3 and the shared-format preference always apply.
                mFileFormat = 3;
                AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 3);
            }
        });

        mCheckBoxText = view.findViewById(R.id.checkBox_Text);
        mCheckBoxText.setChecked(false);
        FrameLayout frameLayoutText = view.findViewById(R.id.frameLayout_ShareText);
        // Like the image row, plain text is offered only when sharing; export hides the row and
        // never shows the field selector.
        switch (mActionType) {
            case ACTION_TYPE.SHARE: {
                frameLayoutText.setVisibility(View.VISIBLE);
            }
            break;
            case ACTION_TYPE.EXPORT: {
                frameLayoutText.setVisibility(View.GONE);
            }
            break;
        }
        frameLayoutText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLinearLayoutTextSelector.setVisibility(View.VISIBLE);

                // The scroll only happens when text was not already selected, so re-tapping the
                // row does not jump the list. It is posted so it runs after the selector has been
                // laid out as visible, otherwise fullScroll would not reach the newly shown
                // checkboxes.
                if (!mCheckBoxText.isChecked()) {
                    mLinearLayoutTextSelector.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }

                unCheckAllRadioButton();
                mCheckBoxText.setChecked(true);
                // Text is share code 4. The checkboxes below decide which fields go into the text.
                mFileFormat = 4;
                AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, 4);
            }
        });

        // Restores the last chosen format for the current mode by checking the matching button.
        // The case values mirror the codes the click handlers write, so each scheme is restored
        // with its own table.
        switch (mActionType) {
            case ACTION_TYPE.SHARE: {
                int fileFormat = AppPreferenceManager.getInstance().getSharedFileFormat(mActivity);
                switch (fileFormat) {
                    case 1: {
                        mCheckBoxCSVGmail.setChecked(true);
                    }
                    break;
                    case 5: {
                        mCheckBoxCSVOutlook.setChecked(true);
                    }
                    break;
                    case 3: {
                        mCheckBoxImage.setChecked(true);
                    }
                    break;
                    case 4: {
                        mCheckBoxText.setChecked(true);
                    }
                    break;
                    case 7: {
                        mCheckBoxVCFApple.setChecked(true);
                    }
                    break;
                    case 2: {
                        mCheckBoxVCFGmail.setChecked(true);
                    }
                    break;
                    case 6: {
                        mCheckBoxXLSX.setChecked(true);
                    }
                    break;
                    case 0: {
                        mCheckBoxWCXF.setChecked(true);
                    }
                    break;
                }
                // mFileFormat takes the stored value even if no case matched. In that case no
                // button is checked, and the tasks' switches then produce nothing for that code.
                mFileFormat = fileFormat;
            }
            break;
            case ACTION_TYPE.EXPORT: {
                int fileFormat = AppPreferenceManager.getInstance().getExportedFileFormat(mActivity);
                switch (fileFormat) {
                    case 1: {
                        mCheckBoxCSVGmail.setChecked(true);
                    }
                    break;
                    case 3: {
                        mCheckBoxCSVOutlook.setChecked(true);
                    }
                    break;
                    case 5: {
                        mCheckBoxVCFApple.setChecked(true);
                    }
                    break;
                    case 2: {
                        mCheckBoxVCFGmail.setChecked(true);
                    }
                    break;
                    case 4: {
                        mCheckBoxXLSX.setChecked(true);
                    }
                    break;
                    case 0: {
                        mCheckBoxWCXF.setChecked(true);
                    }
                    break;
                }
                // An export code with no case here, for example 6 or 7 carried over from the share
                // scheme, leaves every button unchecked while still becoming mFileFormat.
                mFileFormat = fileFormat;
            }
            break;
        }

        // Looked up only after the format rows' listeners have captured the field. This works
        // because those listeners read it when a row is clicked, which happens after onCreateView
        // has returned.
        mLinearLayoutTextSelector = view.findViewById(R.id.linearLayout_TextSelector);
        switch (mActionType) {
            case ACTION_TYPE.SHARE: {
                // In share mode the selector opens when the restored format is text, so returning
                // to a saved text choice shows its field boxes at once.
                mLinearLayoutTextSelector.setVisibility(mCheckBoxText.isChecked() ? View.VISIBLE : View.GONE);
            }
            break;
            case ACTION_TYPE.EXPORT: {
                mLinearLayoutTextSelector.setVisibility(View.GONE);
            }
            break;
        }
        //Name
        mCheckBoxTextName = view.findViewById(R.id.checkBox_TextName);
        // The seven field checkboxes are restored from and saved to the shared-text preferences in
        // both modes, although they are only shown and used for text sharing.
        mCheckBoxTextName.setChecked(AppPreferenceManager.getInstance().getSharedTextFromName(mActivity));
        FrameLayout frameLayoutTextName = view.findViewById(R.id.frameLayout_TextName);
        frameLayoutTextName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row acts as the toggle. The new state is written to preferences at
                // once, so the choice persists even if the user backs out without sharing.
                mCheckBoxTextName.setChecked(!mCheckBoxTextName.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromName(mActivity, mCheckBoxTextName.isChecked());
            }
        });
        //Company
        mCheckBoxTextCompany = view.findViewById(R.id.checkBox_TextCompany);
        mCheckBoxTextCompany.setChecked(AppPreferenceManager.getInstance().getSharedTextFromCompany(mActivity));
        FrameLayout frameLayoutTextCompany = view.findViewById(R.id.frameLayout_TextCompany);
        frameLayoutTextCompany.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextCompany.setChecked(!mCheckBoxTextCompany.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromCompany(mActivity, mCheckBoxTextCompany.isChecked());
            }
        });
        //Phone
        mCheckBoxTextPhone = view.findViewById(R.id.checkBox_TextPhone);
        mCheckBoxTextPhone.setChecked(AppPreferenceManager.getInstance().getSharedTextFromPhone(mActivity));
        FrameLayout frameLayoutTextPhone = view.findViewById(R.id.frameLayout_TextPhone);
        frameLayoutTextPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextPhone.setChecked(!mCheckBoxTextPhone.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromPhone(mActivity, mCheckBoxTextPhone.isChecked());
            }
        });
        //Address
        mCheckBoxTextAddress = view.findViewById(R.id.checkBox_TextAddress);
        mCheckBoxTextAddress.setChecked(AppPreferenceManager.getInstance().getSharedTextFromAddress(mActivity));
        FrameLayout frameLayoutTextAddress = view.findViewById(R.id.frameLayout_TextAddress);
        frameLayoutTextAddress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextAddress.setChecked(!mCheckBoxTextAddress.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromAddress(mActivity, mCheckBoxTextAddress.isChecked());
            }
        });
        //Email
        mCheckBoxTextEmail = view.findViewById(R.id.checkBox_TextEmail);
        mCheckBoxTextEmail.setChecked(AppPreferenceManager.getInstance().getSharedTextFromEmail(mActivity));
        FrameLayout frameLayoutTextEmail = view.findViewById(R.id.frameLayout_TextEmail);
        frameLayoutTextEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextEmail.setChecked(!mCheckBoxTextEmail.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromEmail(mActivity, mCheckBoxTextEmail.isChecked());
            }
        });
        //Web
        mCheckBoxTextWeb = view.findViewById(R.id.checkBox_TextWeb);
        mCheckBoxTextWeb.setChecked(AppPreferenceManager.getInstance().getSharedTextFromWeb(mActivity));
        FrameLayout frameLayoutTextWeb = view.findViewById(R.id.frameLayout_TextWeb);
        frameLayoutTextWeb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextWeb.setChecked(!mCheckBoxTextWeb.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromWeb(mActivity, mCheckBoxTextWeb.isChecked());
            }
        });
        //IM
        mCheckBoxTextIM = view.findViewById(R.id.checkBox_TextIM);
        mCheckBoxTextIM.setChecked(AppPreferenceManager.getInstance().getSharedTextFromIM(mActivity));
        FrameLayout frameLayoutTextIM = view.findViewById(R.id.frameLayout_TextIM);
        frameLayoutTextIM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextIM.setChecked(!mCheckBoxTextIM.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromIM(mActivity, mCheckBoxTextIM.isChecked());
            }
        });

        ImageView imageViewActionIcon = view.findViewById(R.id.imageView_ActionIcon);
        switch (mActionType) {
            case ACTION_TYPE.SHARE: {
                imageViewActionIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_share));
            }
            break;
            case ACTION_TYPE.EXPORT: {
                imageViewActionIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_export));
            }
            break;
        }

        FrameLayout frameLayoutActionButton = view.findViewById(R.id.frameLayout_ActionButton);
        frameLayoutActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // canShare starts true and is cleared only for the image format. Image sharing is
                // allowed when at least one selected card has a front image file; for example,
                // three cards with no front images block it and show the no-data toast.
                boolean canShare = true;
                if (mCheckBoxImage.isChecked()) {
                    canShare = false;
                    for (String uuid : mSharedCardIDs) {
                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(uuid, true))) {
                            canShare = true;
                            break;
                        }
                    }
                    if (!canShare) {
                        Toast.makeText(mActivity, R.string.Tip_NoDataToShare, Toast.LENGTH_LONG).show();
                    }
                }

                if (canShare) {
                    // Builds the field-type codes in the fixed order name, company, phone,
                    // address, email, web, IM. UriTask walks this list per card, so this order
                    // becomes the line order of each card in the shared text.
                    ArrayList<Integer> fieldTypesInText = new ArrayList<>();
                    if (mCheckBoxTextName.isChecked()) {
                        fieldTypesInText.add(1);
                    }
                    if (mCheckBoxTextCompany.isChecked()) {
                        fieldTypesInText.add(2);
                    }
                    if (mCheckBoxTextPhone.isChecked()) {
                        fieldTypesInText.add(6);
                    }
                    if (mCheckBoxTextAddress.isChecked()) {
                        fieldTypesInText.add(3);
                    }
                    if (mCheckBoxTextEmail.isChecked()) {
                        fieldTypesInText.add(7);
                    }
                    if (mCheckBoxTextWeb.isChecked()) {
                        fieldTypesInText.add(8);
                    }
                    if (mCheckBoxTextIM.isChecked()) {
                        fieldTypesInText.add(9);
                    }

                    switch (mActionType) {
                        case ACTION_TYPE.SHARE: {
                            new UriTask(fieldTypesInText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        break;
                        case ACTION_TYPE.EXPORT: {
                            // ExportActivity.mClickedPosition selects the target: 1 writes
                            // locally, and 2 to 4 upload to cloud storage. Any other value starts
                            // no task at all.
                            switch (ExportActivity.mClickedPosition) {
                                // local storage
                                case 1: {
                                    new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                                // cloud storages
                                case 2:
                                case 3:
                                case 4: {
                                    // Network is checked only before cloud exports. Losing the
                                    // connection later shows up as a failed upload code in
                                    // UploadTask.
                                    if (NetworkUtil.isConnected(mActivity)) {
                                        new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        });
        return view;
    }

    /**
     * Clears all eight format buttons, including the ones hidden in the current mode or edition,
     * so switching formats never leaves two checked.
     */
    void unCheckAllRadioButton() {
        mCheckBoxWCXF.setChecked(false);
        mCheckBoxXLSX.setChecked(false);
        mCheckBoxCSVOutlook.setChecked(false);
        mCheckBoxCSVGmail.setChecked(false);
        mCheckBoxVCFGmail.setChecked(false);
        mCheckBoxVCFApple.setChecked(false);
        mCheckBoxImage.setChecked(false);
        mCheckBoxText.setChecked(false);
    }

    /**
     * True only while the host activity exists and is not finishing and this fragment is added,
     * not being removed and not detached. The tasks check it before showing or dismissing dialogs,
     * which can fail once the window is gone.
     */
    private boolean isFragmentAlive() {
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    /**
     * Builds a share Intent in the background from the current share format and card list.
     * onPostExecute returns null from doInBackground as a no-data toast, otherwise it opens a
     * chooser.
     */
    public class UriTask extends AsyncTask<Void, Integer, Intent> {

        /**
         * Collects content URIs for the Intent's EXTRA_STREAM; URIs from every branch land here
         * and are passed as one list.
         */
        ArrayList<Parcelable> mUriList = new ArrayList<>();
        ArrayList<Integer> mFieldTypesInText;
        /**
         * Accumulates the text for format 4. It starts empty so the first value gets no leading
         * newline.
         */
        String mUriString = "";
        private ProgressDialog mProgressDialog = null;

        UriTask(ArrayList<Integer> fieldTypesInText) {
            mFieldTypesInText = fieldTypesInText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is created only if the fragment is still alive, so mProgressDialog may
            // stay null and onPostExecute checks for that.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... voids) {
            Intent intent = null;
            // Uses the share numbering of mFileFormat; an export-only meaning never reaches here
            // because only the share button starts this task.
            switch (mFileFormat) {
                // WCXF
                case 0: {
                    String filePath = CardModelManager.exportWCXFAndGetPath(mActivity, mSharedCardIDs, null);
                    if (FileUtil.isFileExists(filePath)) {
                        // Files are exposed through FileProvider with the authority from
                        // resources, so receiving apps get a content URI instead of a file path;
                        // this authority must match the provider the app declares.
                        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(filePath));
                        mUriList.add(uri);
                        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("application/wcxf");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                    }
                }
                break;
                // XLSX
                case 6: {
                    String filePath = CardModelManager.exportXLSXAndGetPath(mActivity, mSharedCardIDs, null);
                    if (FileUtil.isFileExists(filePath)) {
                        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(filePath));
                        mUriList.add(uri);
                        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("application/xlsx");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                    }
                }
                break;
                // CSV Outlook
                case 5: {
                    String filePath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 4, null);
                    if (FileUtil.isFileExists(filePath)) {
                        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(filePath));
                        mUriList.add(uri);
                        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("application/csv");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                    }
                }
                break;
                // CSV Gmail
                case 1: {
                    String filePath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 0, null);
                    if (FileUtil.isFileExists(filePath)) {
                        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(filePath));
                        mUriList.add(uri);
                        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("application/csv");
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                    }
                }
                break;
                // VCF Gmail / VCF Apple
                case 2:
                case 7: {
                    // Share code 7 maps to vCard type 2 and code 2 to type 1. The same mapping is
                    // used by ExportTask with export code 5.
                    int vcfType = (mFileFormat == 7) ? 2 : 1;
                    // More than five cards are bundled into one zip instead of sending one vCard
                    // per card, for example seven cards yield seven files zipped into a single
                    // attachment. Cards whose export produced no file are left out.
                    if (mSharedCardIDs.size() > 5) {
                        ArrayList<String> filePaths = new ArrayList<>();
                        for (int index = 0; index < mSharedCardIDs.size(); index++) {
                            String filePath = CardModelManager.exportVCardAndGetPath(mActivity, mSharedCardIDs.get(index), index, vcfType);
                            if (FileUtil.isFileExists(filePath)) {
                                filePaths.add(filePath);
                            }
                        }
                        if (filePaths.size() > 0) {
                            // Example name: Vcf_Apple_20240102_030405.zip for format 7, with the
                            // local time formatted as yyyyMMdd_HHmmss. The zip is written in
                            // FileManager.TEMP_PATH, and that same folder plus name builds the
                            // URI.
                            String fileName = "Vcf_" + ((mFileFormat == 7) ? "Apple" : "Gmail") + "_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".zip";
                            if (FileUtil.zipFiles(filePaths, FileManager.TEMP_PATH, fileName, null)) {
                                Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(FileManager.TEMP_PATH + fileName));
                                mUriList.add(uri);
                                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                intent.setType("application/zip");
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                            }
                        }
                    } else {
                        // Five or fewer cards each contribute their own vCard URI. The list index
                        // is passed to exportVCardAndGetPath together with the card ID.
                        for (int index = 0; index < mSharedCardIDs.size(); index++) {
                            String filePath = CardModelManager.exportVCardAndGetPath(mActivity, mSharedCardIDs.get(index), index, vcfType);
                            if (FileUtil.isFileExists(filePath)) {
                                Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(filePath));
                                mUriList.add(uri);
                            }
                        }
                        Log.e("SYNC getUpdate", "onPostExecute mUriList=" + mUriList);
                        // If no card produced a vCard file the intent stays null, which leads to
                        // the no-data toast.
                        if ((mUriList != null) && (mUriList.size() > 0)) {
                            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("application/vcf");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        }
                    }
                }
                break;
                // Image
                case 3: {
                    // More than five cards are zipped, taking both front and back images of each
                    // card when present. A card with only a front image adds one file, and one
                    // with both adds two.
                    if (mSharedCardIDs.size() > 5) {
                        ArrayList<String> filePaths = new ArrayList<>();
                        for (String CardID : mSharedCardIDs) {
                            String filePathFront = ImageManager.getCardImagePath(CardID, true);
                            if (FileUtil.isFileExists(filePathFront)) {
                                filePaths.add(filePathFront);
                            }
                            String filePathBack = ImageManager.getCardImagePath(CardID, false);
                            if (FileUtil.isFileExists(filePathBack)) {
                                filePaths.add(filePathBack);
                            }
                        }
                        // Unlike the vCard branch, the zip is attempted even if no image files
                        // were found, and the intent is built only when zipFiles reports success.
                        String fileName = "Img_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".zip";
                        if (FileUtil.zipFiles(filePaths, FileManager.TEMP_PATH, fileName, null)) {
                            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(FileManager.TEMP_PATH + fileName));
                            mUriList.add(uri);
                            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("application/zip");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        }
                    } else {
                        for (int index = 0; index < mSharedCardIDs.size(); index++) {
                            // The display name labels the copied images. A name that fails
                            // StringUtil.isValid is replaced by the localized no-name string.
                            String userName = DBManager.mCard.querySimpleCard(mActivity, mSharedCardIDs.get(index)).mDisplayName;
                            if (!StringUtil.isValid(userName)) {
                                userName = mActivity.getResources().getString(R.string.Com_NoName);
                            }
                            // Example: the first card (index 0) named "Ann Lee" gives TEMP_PATH +
                            // "01_Ann_Lee", then "_Front.jpg" or "_Back.jpg" is appended. Spaces
                            // become underscores and the index is two digits from 01.
                            String filePathNotNameExtension = FileManager.TEMP_PATH + String.format("%02d_", (index + 1)) + userName.replace(" ", "_");
                            String filePathFront = ImageManager.getCardImagePath(mSharedCardIDs.get(index), true);
                            if (FileUtil.isFileExists(filePathFront)) {
                                String filePath = filePathNotNameExtension + "_Front.jpg";
                                // Any earlier copy with the same name is removed first so the copy
                                // starts from a clean file.
                                FileUtil.deleteFile(filePath);
                                if (FileUtil.copyFile(filePathFront, filePath)) {
                                    ((ShareActivity) mActivity).mSharedFilePathShouldBeDelete.add(filePath);
                                    Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(filePath));
                                    mUriList.add(uri);
                                }
                            }
                            String filePathBack = ImageManager.getCardImagePath(mSharedCardIDs.get(index), false);
                            if (FileUtil.isFileExists(filePathBack)) {
                                String filePath = filePathNotNameExtension + "_Back.jpg";
                                FileUtil.deleteFile(filePath);
                                if (FileUtil.copyFile(filePathBack, filePath)) {
                                    ((ShareActivity) mActivity).mSharedFilePathShouldBeDelete.add(filePath);
                                    Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getResources().getString(R.string.bcr_file_authorities), new File(filePath));
                                    mUriList.add(uri);
                                }
                            }
                        }
                        // A single image is sent with ACTION_SEND and one EXTRA_STREAM URI, and
                        // two or more with ACTION_SEND_MULTIPLE and a list. Zero images leave the
                        // intent null.
                        if ((mUriList != null) && (mUriList.size() == 1)) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, mUriList.get(0));
                        } else if ((mUriList != null) && (mUriList.size() > 1)) {
                            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("image/jpeg");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        }
                    }
                }
                break;
                // Text
                case 4: {
                    // For each card, values are appended in the order of mFieldTypesInText. Two
                    // cards with name and phone checked give "nameA\nphoneA\nnameB\nphoneB",
                    // assuming each query returns one line.
                    for (String sharedCardID : mSharedCardIDs) {
                        for (int fieldTypeInText : mFieldTypesInText) {
                            // A newline is added only once the accumulated text is non-empty, so
                            // leading empty values do not create blank lines at the top.
                            if (StringUtil.isValid(mUriString)) {
                                mUriString += "\n";
                            }
                            mUriString += DBManager.mCard.queryFieldValuesByPriorityToString(mActivity, sharedCardID, true, fieldTypeInText, null);
                        }
                    }
                    // No checked fields, or no values found, leave the text empty, so no intent is
                    // built and the user sees the no-data toast.
                    if (StringUtil.isValid(mUriString)) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, mUriString);
                    }
                }
                break;
            }
            return intent;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            // The dismiss is guarded by isFragmentAlive and wrapped in try/catch because the
            // window may already be gone by the time the background work ends.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (intent != null) {
                // The chooser is started from the activity with request code 9966, so its result
                // arrives in the host activity's onActivityResult and not in this fragment.
                mActivity.startActivityForResult(Intent.createChooser(intent, null), 9966);
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoDataToShare, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(intent);
        }
    }

    /**
     * Writes the export files for the current export format, reporting progress to
     * mExportProgressDialog, and then either finishes a local export or starts UploadTask for a
     * cloud one.
     */
    public class ExportTask extends AsyncTask<Void, Integer, ArrayList<String>> {

        /**
         * About 0.3 of the bar is given to writing files locally, the remaining 0.7 to the upload.
         * For local-only exports the full bar is used instead.
         */
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS;
        private Handler mHandler = null;

        public ExportTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cannot be cancelled by back or outside touches; the dialog is dismissed only by the
            // task that finishes the export.
            mExportProgressDialog = new ProgressDialog(mActivity);
            mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mExportProgressDialog.setProgressNumberFormat("");
            mExportProgressDialog.setCancelable(false);
            mExportProgressDialog.setCanceledOnTouchOutside(false);
            mExportProgressDialog.show();

            // Created in onPreExecute so it is bound to the main thread. The CardModelManager
            // export methods receive it and post progress messages, which then update the dialog
            // on the UI thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (ExportActivity.mClickedPosition) {
                        case 2:
                        case 3:
                        case 4: {
                            // Only messages whose what is 1000 or 4000 move the bar, with arg1 as
                            // the value. For a cloud export, arg1 50 becomes (int)(50 × 0.3) = 15,
                            // so writing ends near 30 and the upload fills the rest.
                            if ((msg.what == 1000) || (msg.what == 4000))
                                mExportProgressDialog.setProgress((int) (msg.arg1 * PERCENTAGE_OF_LOCAL_PROGRESS));
                        }
                        break;
                        case 1: {
                            if ((msg.what == 1000) || (msg.what == 4000))
                                mExportProgressDialog.setProgress(msg.arg1);
                        }
                        break;
                    }
                    super.handleMessage(msg);
                }
            };
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            ArrayList<String> filePaths = new ArrayList<>();
            // Uses the export numbering of mFileFormat. The share-only codes 6 and 7 have no case
            // and produce an empty list, which onPostExecute treats as failure.
            switch (mFileFormat) {
                // WCXF
                case 0: {
                    String filePath = CardModelManager.exportWCXFAndGetPath(mActivity, mSharedCardIDs, mHandler);
                    if (FileUtil.isFileExists(filePath)) {
                        filePaths.add(filePath);
                    }
                }
                break;
                // CSV Outlook
                case 3: {
                    String filePath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 4, mHandler);
                    if (FileUtil.isFileExists(filePath)) {
                        filePaths.add(filePath);
                    }
                }
                break;
                // CSV Gmail
                case 1: {
                    String filePath = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs, 0, mHandler);
                    if (FileUtil.isFileExists(filePath)) {
                        filePaths.add(filePath);
                    }
                }
                break;
                // XLSX
                case 4: {
                    String filePath = CardModelManager.exportXLSXAndGetPath(mActivity, mSharedCardIDs, mHandler);
                    if (FileUtil.isFileExists(filePath)) {
                        filePaths.add(filePath);
                    }
                }
                break;
                // VCF Gmail / VCF Apple
                case 2:
                case 5: {
                    for (int index = 0; index < mSharedCardIDs.size(); index++) {
                        // Export code 5 selects vCard type 2 and code 2 selects type 1,
                        // paralleling the share mapping of 7 and 2.
                        int vcfType = (mFileFormat == 5) ? 2 : 1;
                        String filePath = CardModelManager.exportVCardAndGetPath(mActivity, mSharedCardIDs.get(index), index, vcfType);
                        if (FileUtil.isFileExists(filePath)) {
                            filePaths.add(filePath);
                            switch (ExportActivity.mClickedPosition) {
                                case 2:
                                case 3:
                                case 4: {
                                    // The cloud case scales card progress into the local 30%
                                    // share. With four cards, after the second (index 1) the bar
                                    // is 100 × 0.3 × 2 / 4 = 15; for a local export the next
                                    // branch gives 100.0 × 2 / 4 = 50.
                                    mExportProgressDialog.setProgress((int) (100 * PERCENTAGE_OF_LOCAL_PROGRESS * (index + 1) / mSharedCardIDs.size()));
                                }
                                break;
                                case 1: {
                                    mExportProgressDialog.setProgress((int) (100.0 * (index + 1) / mSharedCardIDs.size()));
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }
            return filePaths;
        }

        @Override
        protected void onPostExecute(ArrayList<String> filePaths) {
            // Non-empty results branch by target; an empty list means nothing was written and
            // falls to the error handling below.
            if ((filePaths != null) && (filePaths.size() > 0)) {
                switch (ExportActivity.mClickedPosition) {
                    case 2:
                    case 3:
                    case 4: {
                        // Files are passed as varargs so UploadTask receives them in the same
                        // order; the dialog stays open and UploadTask continues the bar from the
                        // local share.
                        new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePaths.toArray(new String[filePaths.size()]));
                    }
                    break;

                    case 1: {
                        try {
                            if (mExportProgressDialog != null && mExportProgressDialog.isShowing()) {
                                if (isFragmentAlive()) {
                                    mExportProgressDialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Local files are passed to the media scanner before finishing so they
                        // become visible to other apps and file browsers.
                        FileManager.callMediaScanner(mActivity, filePaths.toArray(new String[filePaths.size()]));
                        Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
                        mActivity.finish();
                    }
                    break;
                }
            } else {
                // Counts cards that no longer exist in the database to tell deleted cards apart
                // from a failed export. With an empty card list the count 0 equals the size 0, so
                // the deleted-cards message is shown.
                int deletedCardCount = 0;
                for (String sharedCardID : mSharedCardIDs) {
                    if (!DBManager.mCard.queryCardExist(sharedCardID, Global.DEFAULT_UUID.ALL)) {
                        deletedCardCount++;
                    }
                }
                // The deleted-cards message appears only when every selected card is gone; if even
                // one still exists, the generic export-failed message is shown.
                if (deletedCardCount == mSharedCardIDs.size()) {
                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
                }
                mActivity.finish();
            }
            super.onPostExecute(filePaths);
        }
    }

    /**
     * Uploads the exported files one after another into a data_exchange folder, blocking its
     * background thread until the chained callbacks finish, then deletes the local files and
     * reports a return code.
     */
    public class UploadTask extends AsyncTask<String, Integer, Integer> {

        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS;
        /**
         * Stays 0 unless the account is not logged in, folder creation fails (both -1), or an
         * upload callback reports a non-zero code.
         */
        int mReturnCode = 0;
        boolean mIsCreatingFolder = false;
        boolean mIsUploadingFile = false;
        private int mFileListIndex;
        private int mFileListLength;
        private double mSubPercentage;

        public UploadTask() {
        }

        @Override
        protected Integer doInBackground(String... filePaths) {
            mFileListLength = filePaths.length;
            // Each file gets an equal slice of the cloud part of the bar; with 4 files each slice
            // is 0.25 of the 70%.
            mSubPercentage = 1.0 / mFileListLength;
            // Provider 4 takes an empty parent path, and every other provider a folder named
            // WorldCard, under which data_exchange is created.
            String path = CloudStorageManager.getServiceProvider() == 4 ? "" : "WorldCard";
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // The busy flag takes createFolder's return value, and the callback clears it.
                // Uploads start from inside that callback, so mIsUploadingFile is set before
                // mIsCreatingFolder goes false.
                mIsCreatingFolder = CloudStorageManager.getInstance().createFolder(mActivity, path, "data_exchange", 0, new CloudListener() {
                    @Override
                    public void onProgress(int i, long l, long l1) {
                    }

                    @Override
                    public void onReturn(int operation, int returnCode, String message, Object cloudEntry) {
                        Log.d(TAG, "returnCode = " + returnCode + ", message: " + message);
                        // 0: created, -6: folder already exists
                        if (returnCode == 0 || returnCode == -6) {
                            // Success or an already-existing folder both lead to uploading,
                            // starting at the first file.
                            mFileListIndex = 0;
                            uploadFileList((CloudEntry) cloudEntry, filePaths);
                        } else {
                            mReturnCode = -1;
                        }
                        mIsCreatingFolder = false;
                    }
                });
                // Polls every 100 ms so doInBackground does not return, and onPostExecute does not
                // run, until folder creation and the whole upload chain have reported back.
                while (mIsCreatingFolder || mIsUploadingFile) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mReturnCode = -1;
            }
            // The local export files are removed after the upload attempt, whatever the outcome,
            // including when the user was not logged in, so cloud exports leave no copies in local
            // storage.
            for (String filePath : filePaths) {
                FileUtil.deleteFile(filePath);
            }
            return mReturnCode;
        }

        /**
         * Uploads the file at mFileListIndex. Its onReturn callback advances the index and calls
         * this method again, so files go up strictly one at a time in array order.
         */
        private void uploadFileList(CloudEntry parentFolder, final String[] filePaths) {
            mIsUploadingFile = CloudStorageManager.getInstance().uploadFile(mActivity, parentFolder, new File(filePaths[mFileListIndex]).getName(), filePaths[mFileListIndex], 0, new CloudListener() {
                @Override
                public void onProgress(int i, long totalSize, long doneSize) {
                    if (mExportProgressDialog != null) {
                        // Progress is 30% plus this file's slice of 70%. With 2 files, the second
                        // (index 1) half done gives (0.3 + 0.7 × 0.5 × (0.5 + 1)) × 100 = 82.5,
                        // shown as 82.
                        int progress = (int) ((PERCENTAGE_OF_LOCAL_PROGRESS + PERCENTAGE_OF_CLOUD_PROGRESS * mSubPercentage * ((double) doneSize / totalSize + mFileListIndex)) * 100);
                        mExportProgressDialog.setProgress(progress);
                    }
                }

                @Override
                public void onReturn(int i, int returnCode, String msg, Object object) {
                    Log.d(TAG, "returnCode = " + returnCode + ", message: " + msg);
                    // A later success does not overwrite a failure code, so the code that reaches
                    // onPostExecute is the last failed upload's, or 0 if every upload succeeded.
                    if (returnCode != 0) {
                        mReturnCode = returnCode;
                    }
                    // Moves to the next file even when this one failed. For 3 files the bar steps
                    // to 30 + 70 × 1/3 ≈ 53 and then 30 + 70 × 2/3 ≈ 76 before each next upload.
                    if (mFileListIndex < mFileListLength - 1) {
                        mFileListIndex++;
                        if (mExportProgressDialog != null) {
                            int progress = (int) ((PERCENTAGE_OF_LOCAL_PROGRESS + (PERCENTAGE_OF_CLOUD_PROGRESS * mSubPercentage * mFileListIndex)) * 100);
                            mExportProgressDialog.setProgress(progress);
                        }
                        uploadFileList(parentFolder, filePaths);
                    } else {
                        // Clearing the flag after the last file is what ends the polling loop in
                        // doInBackground.
                        mIsUploadingFile = false;
                        mFileListIndex = 0;
                    }
                    Log.d(TAG, "mIsUploadingFile set false");
                }
            });
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            try {
                if (mExportProgressDialog != null && mExportProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mExportProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any non-zero code, whether from login, folder creation or an upload, shows the
            // failure toast. The host activity is closed in both cases.
            if (returnCode != 0) {
                Toast.makeText(mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
            }
            mActivity.finish();
            super.onPostExecute(returnCode);
        }
    }
}

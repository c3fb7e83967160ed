package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.fileexplorer.FEPref;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;

import java.io.File;
import java.util.ArrayList;

public class CardEditorFragment extends Fragment {

    private CardFieldImage mFieldImage;
    private LayoutInflater mLayoutInflater;
    private LinearLayout mProfileFrame;
    private Activity mActivity;
    private float CARD_IMAGE_WIDTH,CARD_IMAGE_HEIGHT;

    /**
     * Static, so the shown side is shared by every instance of this fragment and outlives a single
     * fragment.
     */
    public static boolean mIsFrontImage = true;



    /**
     * -1 means no field has focus.
     */
    public int mFocusFieldID = -1;


    /**
     * Ask user which is way to set card image.
     * @param aImageType "Front","Back".
     */
    private void showSelectCardImageDialog(final String aImageType) {
        final CharSequence[] items = {mActivity.getResources().getString(R.string.Data_TakePhoto), mActivity.getResources().getString(R.string.Data_ChoosePhoto)};
        AlertDialog alert = new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    //Capture
                    case 0:
                        Intent intent = new Intent();
                        // Only "Back" marks the capture as the reverse side; any other value
                        // counts as front.
                        boolean isReverse = aImageType.equals("Back");
                        ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
                        // The captured card side is saved straight into the image folder under the
                        // card ID plus the side, e.g. ID 12 and "Back" give "12Back.jpg".
                        CameraPref pref = new CameraPref(FileManager.IMAGES_PATH, new String[]{CardEditorActivity.mCard.mID + aImageType + ".jpg"},
                                CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs),
                                languageKernelIDs, (byte) 0, CardModelManager.getResIDFromKernelID((byte) 0), 3, isReverse);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CAMERA_PREF", pref);
                        intent.putExtras(bundle);
                        intent.setClass(mActivity, Camera.class);
                        // Profile capture uses the same request code 2003, so the code alone does
                        // not separate a card capture from a profile capture.
                        mActivity.startActivityForResult(intent, 2003);
                        break;
                    //Get image from file explorer
                    case 1:
                        // The file explorer is always started with request code 2000 for front,
                        // back and profile, so this static field is the only thing telling the
                        // result which image the picked file is for: 1 for front, 2 for back.
                        if (aImageType.equals("Front"))
                            CardEditorActivity.mFileExplorerResultType = 1;
                        else
                            CardEditorActivity.mFileExplorerResultType = 2;
                        FEPref fePref = new FEPref(1, 0, 999, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "jpg",
                                com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 0, 0, R.drawable.cardviewer_sort_selector,
                                0, 0, 0, R.drawable.file_explorer_select_all, R.drawable.file_explorer_un_select_all,
                                R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector, false, 2000, false, true);
                        Bundle bundle1 = new Bundle();
                        bundle1.putSerializable("FILE_EXPLORER_PREF", fePref);
                        Intent intent1 = new Intent();
                        intent1.putExtras(bundle1);
                        intent1.setClass(mActivity, FileExplorerMainActivity.class);
                        mActivity.startActivityForResult(intent1, 2000);
                        break;
                }

            }
        }).create();
        alert.show();
    }


    /**
     * Capture image to set profile.
     */
    private void profileFunctionCapture(){
        ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
        // Profile captures go to one fixed temp file name, so each capture replaces the previous
        // one.
        CameraPref pref = new CameraPref(FileManager.TEMP_PATH, new String[]{"temp_image.jpg"},
                CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs),
                languageKernelIDs, (byte)0, CardModelManager.getResIDFromKernelID((byte)0), 2, false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("CAMERA_PREF", pref);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(mActivity, Camera.class);
        mActivity.startActivityForResult(intent, 2003);
    }

    /**
     * Crop card image to set profile.
     */
    private void profileFunctionCrop(){
        // Cropping needs the front card image as its source; the list holds the source path first
        // and the profile path to write second.
        if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))){
            ArrayList<String> filePaths= new ArrayList<String>();
            filePaths.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
            filePaths.add(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID));
            ImageProcessPref pref = new ImageProcessPref(filePaths, 1, mActivity.getApplicationInfo().dataDir+File.separator);
            Bundle bundle = new Bundle();
            bundle.putSerializable("ImageProcessPref", pref);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(mActivity, ImageProcessMain.class);
            mActivity.startActivityForResult(intent, 1000);
        }else{
            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Select image file from file explorer to set profile.
     */
    private void profileFunctionSelectPicture(){
        // 0 marks the request-code-2000 result as a profile image rather than a card side.
        CardEditorActivity.mFileExplorerResultType = 0;
        FEPref fePref = new FEPref(1, 0, 999, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "jpg",
                com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 0, 0, R.drawable.cardviewer_sort_selector,
                0, 0, 0, R.drawable.file_explorer_select_all, R.drawable.file_explorer_un_select_all,
                R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector, false, 2000, false, true);
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("FILE_EXPLORER_PREF", fePref);
        Intent intent1 = new Intent();
        intent1.putExtras(bundle1);
        intent1.setClass(mActivity, FileExplorerMainActivity.class);
        mActivity.startActivityForResult(intent1, 2000);
    }

    /**
     * Delete profile.
     */
    private void profileFunctionDelete(){
        new android.app.AlertDialog.Builder(mActivity)
                .setMessage(R.string.Tip_DeleteImage)
                .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //deleteProfileImage
                        ImageManager.deleteProfileImage(CardEditorActivity.mCard.mID);
                        ImageManager.deleteThumbnail(CardEditorActivity.mCard.mID);
                        refreshProfileFrame();

                        //updateCardModifiedTime
                        String currentTimeStamp = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                        // One timestamp is written to both the sync record and the card so their
                        // modified times match exactly.
                        DBManager.mSync.updateContact(CardEditorActivity.mCard.mID, currentTimeStamp, true, false, false);
                        DBManager.mCard.updateCardModifiedTime(CardEditorActivity.mCard.mID, currentTimeStamp);
                        ((CardEditorActivity)mActivity).mIsImageEdited = true;
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, null)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The dialog is not cancelable, so Back is handled here to close it
                        // without deleting; Search and Menu are swallowed and other keys pass
                        // through.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }

                        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
                            return true;
                        }

                        return false;
                    }
                })
                .show();
    }

    /**
     * Refresh profile's action menu.
     */
    public void refreshProfileFrame(){
        // Called before the profile frame is inflated, this does nothing.
        if((mLayoutInflater == null) || (mProfileFrame == null))
            return;
        final boolean hasImage = FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
        FrameLayout frameLayout_profileArea = (FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_ProfileArea);
        //prepare actionList
        final ArrayList<String> itemStrings = new ArrayList<String>();
        // Adding, removing or reordering entries here changes the indices the click switch below
        // relies on.
        itemStrings.add(mActivity.getResources().getString(R.string.Data_TakePhoto));
        if(hasImage)
            itemStrings.add(mActivity.getResources().getString(R.string.Data_CropPhoto));
        itemStrings.add(mActivity.getResources().getString(R.string.Data_ChoosePhoto));
        if(FileUtil.isFileExists(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID)))
            itemStrings.add(mActivity.getResources().getString(R.string.Data_Delete));


        frameLayout_profileArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                // hasImage and itemStrings are captured when refreshProfileFrame runs, not when
                // the area is tapped, so the menu shows the file state at the last refresh.
                builder.setItems(itemStrings.toArray(new CharSequence[itemStrings.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The item list is built with Crop only when the front card image exists,
                        // so every later index shifts by one; these two switches must stay in step
                        // with the order in which itemStrings is filled above.
                        if(hasImage){
                            switch(which){
                                case 0:
                                    //Capture
                                    profileFunctionCapture();
                                    break;
                                case 1:
                                    //Crop
                                    profileFunctionCrop();
                                    break;
                                case 2:
                                    //Select
                                    profileFunctionSelectPicture();
                                    break;
                                // Delete is listed only when a profile image file exists; without
                                // one this index is never offered.
                                case 3:
                                    //Delete
                                    profileFunctionDelete();
                                    break;
                            }
                        }else{
                            switch(which){
                                case 0:
                                    //Capture
                                    profileFunctionCapture();
                                    break;
                                case 1:
                                    //Select
                                    profileFunctionSelectPicture();
                                    break;
                                case 2:
                                    //Delete
                                    profileFunctionDelete();
                                    break;
                            }
                        }
                    }
                });

                builder.show();

            }
        });

        //Load profile
        ImageView imageView_Profile = (ImageView)mProfileFrame.findViewById(R.id.imageView_Profile);
        Bitmap bitmap = ImageManager.loadProfileImageForLayout(CardEditorActivity.mCard.mID, (int)mActivity.getResources().getDimension(R.dimen.width_cardditor_profile), (int)mActivity.getResources().getDimension(R.dimen.height_cardeditor_profile));
        // No profile image, or none that loads, falls back to the placeholder.
        if(bitmap == null){
            imageView_Profile.setImageResource(R.drawable.ic_no_profile_editor);
        }else{
            imageView_Profile.setImageBitmap(bitmap);
        }

        //refresh Turn over button
        FrameLayout frameLayout_TurnOverButton = (FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton);
        final ImageView imageView_TurnOverButton = (ImageView) mProfileFrame.findViewById(R.id.imageView_TurnOverButton);
        frameLayout_TurnOverButton.setVisibility(View.VISIBLE);
        frameLayout_TurnOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping is allowed only when both sides exist; otherwise the tap offers to add
                // the first missing side, front before back.
                if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                        FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))){

                    // The focused field belongs to the side being left, so focus is cleared before
                    // the side changes.
                    mFocusFieldID = -1;
                    mIsFrontImage=!mIsFrontImage;
                    refreshCardImage();
                }else if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))){

                    showSelectCardImageDialog("Back");
                }else{

                    showSelectCardImageDialog("Front");
                    ImageView imageView_TurnOverButton = (ImageView) mProfileFrame.findViewById(R.id.imageView_TurnOverButton);
                    imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
                }
            }
        });
        // The button icon follows the same three cases as the click handler: both sides, front
        // only, neither.
        if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))){
            imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_turnover_editor));
        }else if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))){
            imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_backcard_editor));
        }else{
            imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
        }
    }

    /**
     * Load card's image from File.(LoadCardImageTask)
     */
    public void refreshCardImage(){
        calcCardImageSize(mActivity.getResources().getConfiguration().orientation);
        // The size is recalculated for the current orientation every time, but the view is resized
        // and loaded only once the card image view exists.
        if(mFieldImage != null){
            mFieldImage.setLayoutParams(new FrameLayout.LayoutParams((int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT));

            LoadCardImageTask loadCardImageTask = new LoadCardImageTask();
            // The thread pool lets this load run alongside other AsyncTasks instead of waiting in
            // the default serial queue.
            loadCardImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


}

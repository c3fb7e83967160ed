/*
 * Shows one or more business cards in a pager fragment, reached by one of two paths chosen by the
 * query list type from the intent or saved state. In ONLINE mode, onCreate shows a blocking
 * progress dialog and starts ContactDownloadTask with a card id; the handler converts the result
 * into the static mCardModel and, if there are images, chains ContactImageTask before it builds
 * the pager. In every other mode, the card at mPagerPosition in the static mCustomSimpleCardList
 * is checked against the database and the pager is built at once. Results from child screens
 * re-check that the local card still exists and refresh the pager adapter, or unwind back to the
 * caller.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactDownloadTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactImageTask;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.retrofit.models.ContactInfoVo;

import java.util.LinkedList;

public class CardViewerActivity extends FragmentActivity {

    private static final String TAG = "CardViewerActivity";

    public static final int REQUEST_CODE_CARD_VIEWER = 9001;
    public static final String INTENT_ID_CLICK_POSITION = "click_position";
    public static final String INTENT_ID_GROUP_ID = "group_id";
    public static final String INTENT_ID_CARD_ID = "card_id";
    public static final String INTENT_ID_QUERY_LIST_TYPE = "query_list_type";
    /**
     * Shared static list read by the non-online path; it must already hold an entry at the clicked
     * position before this activity starts, or onCreate finishes immediately.
     */
    public static LinkedList<CardModel> mCustomSimpleCardList = new LinkedList<>();
    /**
     * Index into mCustomSimpleCardList; each onCreate resets it to 0, then takes it from the
     * intent extra or the saved state, and onSaveInstanceState stores it.
     */
    public static int mPagerPosition = -1;
    /**
     * Filled from the downloaded contact in ONLINE mode; onKeyDown uses its mID to build the paths
     * of the temporary image files it deletes.
     */
    public static CardModel mCardModel = null;
    public CardViewerPagerFragment mCardViewerPagerFragment = null;
    private int mQueryListType;
    private ProgressDialog mQueryWaitDialog = null;
    private ContactInfoVo mContactInfo = null;
    /**
     * Receives the completion messages of both download tasks, which are given this handler in
     * setInit, and drives the online path one step at a time.
     */
    private Handler mTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 線上同步:線上資料全部下載完成
                case ContactDownloadTask.TASK_DOWNLOAD_CONTACT_DONE:
                    // A non-null obj is the downloaded ContactInfoVo; null means the contact
                    // download failed, so the dialog is closed, a toast is shown and the viewer
                    // finishes.
                    if (msg.obj != null) {
                        mContactInfo = (ContactInfoVo) msg.obj;
                        mCardModel = SyncUtil.convertToCardModel(CardViewerActivity.this, mContactInfo);

                        // 下載所需相片
                        if (mContactInfo.images != null && mContactInfo.images.size() != 0) {
                            // The image task reports back to this same handler with
                            // TASK_DOWNLOAD_CONTACT_IMAGE_DONE, and the pager is built there, not
                            // here.
                            ContactImageTask contactImageTask = new ContactImageTask();
                            contactImageTask.setInit(CardViewerActivity.this, mTaskHandler, mCardModel.mID);
                            contactImageTask.execute(mContactInfo);
                        } else {
                            try {
                                // Dismissal checks isFinishing and catches exceptions because the
                                // message can arrive after the activity has begun to finish, when
                                // the dialog's window may already be gone.
                                if (mQueryWaitDialog != null && !CardViewerActivity.this.isFinishing()) {
                                    mQueryWaitDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The download ends asynchronously, possibly after state was saved,
                            // hence the destroyed check and commitAllowingStateLoss instead of
                            // commit.
                            if (!getSupportFragmentManager().isDestroyed()) {
                                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(mQueryListType);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commitAllowingStateLoss();
                            }
                        }

                    } else {
                        try {
                            if (mQueryWaitDialog != null && !CardViewerActivity.this.isFinishing()) {
                                mQueryWaitDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(CardViewerActivity.this, R.string.Com_Public_DownloadFailed, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;

                // 線上同步:所有圖片相片下載完成
                case ContactImageTask.TASK_DOWNLOAD_CONTACT_IMAGE_DONE:
                    try {
                        if (mQueryWaitDialog != null && !CardViewerActivity.this.isFinishing()) {
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // arg1 of 0 means all images were downloaded and the pager is built; any other
                    // value is treated as a failure and closes the viewer with a toast.
                    switch (msg.arg1) {
                        // 正常下载所有资料
                        case 0:
                            if (!getSupportFragmentManager().isDestroyed()) {
                                mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(mQueryListType);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commitAllowingStateLoss();
                            }
                            break;
                        default:
                            Toast.makeText(CardViewerActivity.this, R.string.Com_Public_DownloadFailed, Toast.LENGTH_LONG).show();
                            finish();
                            break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only the list type and position are saved; the card list is static, so after a process
     * restart it is empty and the size check in onCreate finishes the activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "CardViewerActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putInt("mQueryListType", mQueryListType);
        outState.putInt("mPagerPosition", mPagerPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "CardViewerActivity onCreate");
        setContentView(R.layout.activity_cardviewer);

        // Defaults used when the intent lacks the extras: NORMAL mode, first card.
        mQueryListType = QUERY_LIST_TYPE.NORMAL;
        mPagerPosition = 0;
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                mQueryListType = getIntent().getIntExtra(INTENT_ID_QUERY_LIST_TYPE, mQueryListType);
                mPagerPosition = getIntent().getIntExtra(INTENT_ID_CLICK_POSITION, mPagerPosition);
            }
        } else {
            mQueryListType = savedInstanceState.getInt("mQueryListType");
            mPagerPosition = savedInstanceState.getInt("mPagerPosition");
        }

        // On recreation in ONLINE mode the card id is read again from the intent and the download
        // restarts, since nothing downloaded is kept in the saved state.
        if (mQueryListType == QUERY_LIST_TYPE.ONLINE) {

            // 顯示進度框
            showQueryDialog();

            String mOnlineCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);

            ContactDownloadTask task = new ContactDownloadTask();
            task.setInit(this, mTaskHandler);
            task.execute(mOnlineCardID);

        } else {
            // Example: with 3 cards in the list, position 3 or more finishes at once; an empty
            // list finishes for any position from 0 up.
            if (mPagerPosition >= mCustomSimpleCardList.size()) {
                finish();
                return;
            }
            // 確認Card資料是否已遭刪除
            if (!Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, Global.DEFAULT_UUID.ALL)) {
                // The deletion toast appears only on first launch; on recreation the activity just
                // finishes quietly.
                if (savedInstanceState == null) {
                    Toast.makeText(this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                }
                finish();
                return;
            }

            // 正常才有pager
            mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(mQueryListType);
            // Pager built immediately for local cards, with the list type passed on to the
            // fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Online cards were only stored as temporary files, so the front, rear and logo images
            // are deleted before leaving; local cards keep theirs.
            if (mQueryListType == QUERY_LIST_TYPE.ONLINE) {
                // 清除暫存圖片檔案
                FileUtil.deleteFile(ImageManager.getPublicCardImagePath(mCardModel.mID, "FRONT"));
                FileUtil.deleteFile(ImageManager.getPublicCardImagePath(mCardModel.mID, "REAR"));
                FileUtil.deleteFile(ImageManager.getPublicCardImagePath(mCardModel.mID, "LOGO"));
            }
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Dispatches on the result code first, then on the request code, so the same child screen
        // is handled differently when it was cancelled.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 2001:
                    case CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER:
                    case CardEditorActivity.REQUEST_CODE_EDITOR:
                        // A child that returns return_to_main set to true makes this viewer finish
                        // with RESULT_OK as well, so the chain of screens unwinds back to the
                        // caller.
                        if (data != null && data.hasExtra("return_to_main") && data.getBooleanExtra("return_to_main", false)) {
                            // 回到主畫面
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // 先判定卡片還存在否，是否已遭刪除
                            if (mQueryListType != QUERY_LIST_TYPE.ONLINE && !Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, Global.DEFAULT_UUID.ALL)) {
                                // Online cards skip this database check; a local card deleted in
                                // the child screen closes the viewer instead of refreshing it.
                                finish();
                                return;
                            }
                            // 正常才有pager
                            if (requestCode == 2001) {
                                if (mCardViewerPagerFragment != null && mCardViewerPagerFragment.mCardViewerPagerAdapter != null) {
                                    mCardViewerPagerFragment.mCardViewerPagerAdapter.notifyDataSetChanged();
                                }
                            } else {
                                if (mCardViewerPagerFragment != null && mCardViewerPagerFragment.mCardViewerPagerAdapter != null) {
                                    mCardViewerPagerFragment.mCardViewerPagerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // REQUEST_CODE_NOTE only checks for deletion; it does no refresh.
                    case NoteActivity.REQUEST_CODE_NOTE:
                        // 先判定卡片還存在否，是否已遭刪除
                        if (mQueryListType != QUERY_LIST_TYPE.ONLINE && !Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, Global.DEFAULT_UUID.ALL)) {
                            // The note screen's result only triggers the deletion check; the pager
                            // adapter is not refreshed for it.
                            finish();
                        }
                        break;

                }
                break;
            case RESULT_CANCELED:
                // On cancel, a deleted local card returns without finishing, and only a cancelled
                // editor refreshes the adapter; online cards are left as they are.
                if (mQueryListType != QUERY_LIST_TYPE.ONLINE) {
                    // 先判定卡片還存在否，是否已遭刪除
                    if (!Card.queryCardExist(mCustomSimpleCardList.get(mPagerPosition).mID, Global.DEFAULT_UUID.ALL)) {
                        return;
                    }
                    if (requestCode == CardEditorActivity.REQUEST_CODE_EDITOR) {
                        if (mCardViewerPagerFragment != null && mCardViewerPagerFragment.mCardViewerPagerAdapter != null) {
                            mCardViewerPagerFragment.mCardViewerPagerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Creates the dialog lazily once and reuses it; it is not cancelable, so the user cannot
     * dismiss it while the download runs and the handler is the only place it is closed.
     */
    private void showQueryDialog() {
        if (mQueryWaitDialog == null) {
            mQueryWaitDialog = new ProgressDialog(this);
            mQueryWaitDialog.setCancelable(false);
            mQueryWaitDialog.setMessage(getResources().getString(R.string.Prot_license_validating_message_wait));
        }
        mQueryWaitDialog.show();
    }

    /**
     * Values of mQueryListType, read from INTENT_ID_QUERY_LIST_TYPE and passed to
     * CardViewerPagerFragment.newInstance; within this class only ONLINE changes the behaviour.
     */
    public static final class QUERY_LIST_TYPE {
        public static final int NORMAL = 0;
        public static final int TRANSLATE = 1;
        public static final int READ_ONLY = 2;
        public static final int ACTION_ONLY = 3;
        public static final int ONLINE = 4;
    }
}

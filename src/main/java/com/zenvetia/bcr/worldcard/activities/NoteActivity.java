/*
 * Hosts a note editor fragment for one card and decides on exit whether and how to keep the
 * change. onCreate reads the card ID, edit mode and optional note text from the launching intent,
 * then attaches a NoteFragment for the card. Unsaved changes are detected by comparing
 * mContentSaved with mContentEditing. On back, finishChecking either cancels, hands the text back
 * through the result intent, or, in database mode, offers to delete an empty card or to save.
 * Saving runs in SaveNoteAndFinishTask, which rewrites the note row, stamps the modified time,
 * updates the sync record and finishes with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.note.NoteFragment;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

/**
 * Note Activity is to let user edit the notes of one card.
 */
public class NoteActivity extends FragmentActivity {
    /**
     * Values for the edit-mode intent extra. Mode 0 reads and writes the note in the database by
     * card ID. Mode 1 takes the note text from the intent and returns edits in the result intent.
     */
    public static final class EDIT_MODE {
        public static final int IO_DATABASE_DIRECTLY = 0;
        public static final int INTENT_CONTENT = 1;
    }

    //Intent input:
    public static final String INTENT_ID_CARD_ID = "card_id";            //input
    /**
     * When this extra is missing, the mode defaults to 0, the database mode.
     */
    public static final String INTENT_ID_EDIT_MODE = "edit_mode";            //input
    /**
     * Carries the note text in for mode 1, and carries the edited text back in the RESULT_OK
     * intent.
     */
    public static final String INTENT_ID_NOTE_CONTENT = "note_content";        //input&output
    /**
     * Read with a default of true when absent.
     */
    public static final String INTENT_ID_IS_EDITABLE = "is_editable";        //input

    //Request code:
    public static final int REQUEST_CODE_NOTE = 9003;

    public String mCardID;
    public int mEditMode;
    /**
     * Last stored or received text. finishChecking and finishSaving treat the note as unchanged
     * when it equals mContentEditing, and the save task replaces it with the stored text.
     */
    public String mContentSaved = "";
    /**
     * Current text under edit. In mode 1 it starts equal to mContentSaved, so leaving without
     * edits returns RESULT_CANCELED.
     */
    public String mContentEditing = "";
    public boolean mIsEditable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        // get card id
        if (null != getIntent()) {
            // Read before the mode check so both modes pass it to the fragment; in mode 1 it may
            // be null.
            mCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);

            // check edit mode
            mEditMode = getIntent().getIntExtra(INTENT_ID_EDIT_MODE, 0);
            switch (mEditMode) {
                case EDIT_MODE.INTENT_CONTENT:
                    mContentEditing = getIntent().getStringExtra(INTENT_ID_NOTE_CONTENT);
                    // Prefix a line separator to the incoming content.
                    if (StringUtil.isValid(mContentEditing)) mContentEditing = System.getProperty("line.separator") + mContentEditing;
                    // Both fields hold the prefixed text, e.g. incoming "Hi" with separator "\n"
                    // becomes "\nHi" in each, so the note counts as unchanged until edited;
                    // SaveNoteAndFinishTask strips this prefix again before storing.
                    mContentSaved = mContentEditing;
                    break;
                case EDIT_MODE.IO_DATABASE_DIRECTLY:
                    // Database mode needs a card ID. Without one, or with an unknown mode,
                    // onCreate returns before attaching the fragment and leaves the frame empty.
                    if (!StringUtil.isValid(mCardID))
                        return;
                    break;
                default:
                    return;
            }
            mIsEditable = getIntent().getBooleanExtra(INTENT_ID_IS_EDITABLE, true);
            // The fragment receives only the card ID, in either mode.
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_NoteFragment, NoteFragment.newInstance(mCardID)).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed by returning true, so the system does not finish the activity
            // itself; finishChecking chooses the result and either finishes or keeps the screen
            // open.
            case KeyEvent.KEYCODE_BACK:
                finishChecking();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void finishChecking() {
        if (mContentSaved.equals(mContentEditing)) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (mEditMode == EDIT_MODE.INTENT_CONTENT) {
            Bundle bundle = new Bundle();
            bundle.putString(INTENT_ID_NOTE_CONTENT, mContentEditing);
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // The card is reloaded and the edited note is written into the first entry of the
            // normalized field list at index 12, when that list has any entry, so the emptiness
            // check below judges the card as it would be after saving.
            CardModel cardModel = DBManager.mCard.queryCompletedCard(this, mCardID);
            if (cardModel.mNormalizedFields.get(12).size() > 0)
                cardModel.mNormalizedFields.get(12).get(0).mValue = mContentEditing;

            // Empty card checking:
            if (CardModelManager.isEmptyCard(mCardID, cardModel.mNormalizedFields)) {
                // The delete prompt is not cancelable, so the user must choose Delete or Cancel.
                new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_AskDeleteCardOrNot)
                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Removes the card record, its sync contact entry and all its
                                // images before setting the result.
                                DBManager.mCard.deleteCompletedCard(mCardID);
                                DBManager.mSync.deleteContact(mCardID);
                                ImageManager.deleteCardAllImage(mCardID);
                                // Finish this activity.
                                Intent intent = new Intent();
                                intent.setPackage(getPackageName());
                                intent.putExtra("return_to_main", true);
                                setResult(RESULT_OK, intent);

                                // The deleted ID is broadcast as a one-element array under the
                                // update action, so receivers of that action learn which card was
                                // removed; the activity then finishes.
                                String[] res = {mCardID};
                                Intent updateIntent = new Intent();
                                updateIntent.setAction("com.zenvetia.wct.update");
                                updateIntent.putExtra("com.zenvetia.wct.card_deleted", res);
                                sendBroadcast(updateIntent);

                                finish();
                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    // Cancel keeps the activity open. If the card no longer exists in the
                    // database, images of the card held by CardEditorActivity.mCard are deleted
                    // and a toast reports the card as deleted.
                    public void onClick(DialogInterface dialog, int id) {
                        // If the card was temp card, delete it:
                        if (false == DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                            Toast.makeText(NoteActivity.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }).show();
                return;
            }

            // This prompt is cancelable, so dismissing it leaves the activity open with the edits
            // intact.
            new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.Tip_AskSaveRevisionOrNot)
                    .setPositiveButton(R.string.Data_Save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Existence is rechecked when the button is tapped; a missing card
                            // only shows a toast, and the activity stays open.
                            if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                                new SaveNoteAndFinishTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContentEditing);
                            } else {
                                Toast.makeText(NoteActivity.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(R.string.Data_DoNotSave, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Discarding leaves the database untouched and reports RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }).show();
        }
    }

    /**
     * Saves without asking. Unchanged text cancels and finishes, and an empty card, judged by
     * isEmptyCardText, triggers the same delete prompt as finishChecking. Any other case starts
     * SaveNoteAndFinishTask directly. Unlike finishChecking it has no mode-1 branch, so changed
     * text always goes to the database.
     */
    public void finishSaving() {
        if (mContentSaved.equals(mContentEditing)) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            // Same preparation as in finishChecking: the edited note goes into the first entry of
            // list 12 before the emptiness test.
            CardModel cardModel = DBManager.mCard.queryCompletedCard(this, mCardID);
            if (cardModel.mNormalizedFields.get(12).size() > 0)
                cardModel.mNormalizedFields.get(12).get(0).mValue = mContentEditing;

            // Empty card checking:
            if (CardModelManager.isEmptyCardText(mCardID, cardModel.mNormalizedFields)) {
                new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.Tip_AskDeleteCardOrNot)
                        .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DBManager.mCard.deleteCompletedCard(mCardID);
                                DBManager.mSync.deleteContact(mCardID);
                                ImageManager.deleteCardAllImage(mCardID);
                                // Finish this activity.
                                Intent intent = new Intent();
                                intent.setPackage(getPackageName());
                                intent.putExtra("return_to_main", true);
                                setResult(RESULT_OK, intent);

                                String[] res = {mCardID};
                                Intent updateIntent = new Intent();
                                updateIntent.setAction("com.zenvetia.wct.update");
                                updateIntent.putExtra("com.zenvetia.wct.card_deleted", res);
                                sendBroadcast(updateIntent);

                                finish();
                            }
                        }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                    // Unlike the matching path in finishChecking, this Cancel path shows no toast.
                    public void onClick(DialogInterface dialog, int id) {
                        // If the card was temp card, delete it:
                        if (false == DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                        }
                    }
                }).show();
                return;
            }
            else {
                (new SaveNoteAndFinishTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContentEditing);
            }
        }
    }

    /**
     * Stores the note off the UI thread behind a spinner, then finishes the activity with
     * RESULT_OK whatever the save outcome.
     */
    public class SaveNoteAndFinishTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;

        protected void onPreExecute() {
            super.onPreExecute();
            // Created in onPreExecute on the UI thread, so the spinner is showing before
            // doInBackground starts.
            mProgressDialog = new ProgressDialog(NoteActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // If the card is gone, nothing is written and the task returns false.
            if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                String contentShouldSave = params[0];
                // Strips one leading separator added in onCreate, e.g. "\nHi" becomes "Hi"; text
                // without the prefix is stored as is.
                if (StringUtil.isNotEmpty(contentShouldSave) && contentShouldSave.startsWith(System.getProperty("line.separator")))
                    contentShouldSave = contentShouldSave.substring(System.getProperty("line.separator").length(), contentShouldSave.length());
                // The old note is deleted first, and a non-empty note is then inserted. result is
                // true if either step reported success, so clearing the text only deletes.
                boolean result = DBManager.mCard.deleteCardNote(mCardID);
                if (StringUtil.isNotEmpty(contentShouldSave)) result |= DBManager.mCard.insertCardNote(mCardID, contentShouldSave);
                // If the note operation succeed, let's update the modified time
                if (result) {
                    // One millisecond-precision timestamp is used for both the card's modified
                    // time and the sync update, so the two match.
                    String timeStamp = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                    DBManager.mCard.updateCardModifiedTime(mCardID, timeStamp);
                    // Let server know there was a update for this card.
                    DBManager.mSync.updateContact(mCardID, timeStamp, false, false, false);
                }
                // mContentSaved becomes the stripped text even when result is false.
                mContentSaved = contentShouldSave;
                return result;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            try {
                // Dismissed only while still showing and while the activity is not finishing. Any
                // exception from dismiss is caught and printed, so the toast and finish below
                // still run.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
                    mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The toast is chosen by a fresh existence check rather than by result, and RESULT_OK
            // is set in both cases.
            if (DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL))
                Toast.makeText(NoteActivity.this, R.string.Tip_Saved, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(NoteActivity.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(result);
        }
    }
}

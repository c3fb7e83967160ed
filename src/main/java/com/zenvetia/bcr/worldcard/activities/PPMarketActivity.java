/*
 * Builds a one-column form in code, checks it when the send button is clicked, and sends the order
 * on a background task. onCreate creates five text fields through addField and keeps them in
 * fields, so the click handler can read them later. A valid click packs their text into a
 * PPMarketOrder with the fixed product name and hands it to SendOrderTask. That task runs
 * SuperStoreUtility's send command off the UI thread. Back on the UI thread, it shows the outcome
 * and closes the screen only when the send succeeded.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.superstore.PPMarketOrder;
import com.zenvetia.bcr.worldcard.superstore.SuperStoreUtility;
import com.zenvetia.bcr.worldcard.team.R;

/**
 * The store's order page for the phone kit (opened from PromotionAdActivity): the buyer's name,
 * phone, count, pick-up store and memo go to the store as one order (SuperStoreUtility).
 */
public class PPMarketActivity extends Activity {

    private static final String PRODUCT_NAME = "phonekit";

    /**
     * The form's fields are created once in onCreate and read again on every click, so a retry
     * after a failed send uses whatever was typed since.
     */
    EditText mName;
    EditText mPhone;
    EditText mCount;
    EditText mStoreNumber;
    EditText mNote;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mName = addField(layout, R.string.PPMarket_name, InputType.TYPE_CLASS_TEXT);
        mPhone = addField(layout, R.string.PPMarket_phone, InputType.TYPE_CLASS_PHONE);
        mCount = addField(layout, R.string.PPMarket_count, InputType.TYPE_CLASS_NUMBER);
        mStoreNumber = addField(layout, R.string.PPMarket_store_number, InputType.TYPE_CLASS_TEXT);
        mNote = addField(layout, R.string.PPMarket_note, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mCount.setText("1");
        Button send = new Button(this);
        send.setText(R.string.PPMarket_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unreadable count becomes 0 so the check below rejects it: "  3 " trims to 3
                // and passes, while "" or "abc" gives 0 and only shows the incomplete-form toast.
                int count;
                try {
                    count = Integer.parseInt(mCount.getText().toString().trim());
                } catch (NumberFormatException e) {
                    count = 0;
                }
                // Name, phone and a positive count are required; the store number and the note may
                // be left empty.
                if (mName.getText().length() == 0 || mPhone.getText().length() == 0 || count <= 0) {
                    Toast.makeText(PPMarketActivity.this, R.string.PPMarket_incomplete, Toast.LENGTH_SHORT).show();
                    return;
                }
                new SendOrderTask().execute(new PPMarketOrder(PRODUCT_NAME, count, "", mName.getText().toString(),
                        mPhone.getText().toString(), null, null, mStoreNumber.getText().toString(), "",
                        mNote.getText().toString()));
            }
        });
        layout.addView(send);
        setContentView(layout);
    }

    /**
     * Appends each field below the previous one, so the on-screen order is the order of the calls
     * in onCreate.
     */
    private EditText addField(LinearLayout layout, int hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    private class SendOrderTask extends AsyncTask<PPMarketOrder, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PPMarketOrder... orders) {
            return SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Send_Data,
                    SuperStoreUtility.getEncodeData(orders[0]));
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            Toast.makeText(PPMarketActivity.this, sent ? R.string.PPMarket_sent : R.string.PPMarket_failed,
                    Toast.LENGTH_SHORT).show();
            // A failed send leaves the form open with its text, so the user can send again.
            if (sent) {
                finish();
            }
        }
    }
}

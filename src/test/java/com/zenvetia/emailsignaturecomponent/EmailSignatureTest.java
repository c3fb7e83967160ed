package com.zenvetia.emailsignaturecomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 12: signature text in, the screen hands back the text and what the parser made of it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignatureTest {

    @Test
    public void recognizedSignatureIsReturnedWithItsText() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailSignatureMain.class)
                .putExtra("DATABASEPATH", RuntimeEnvironment.getApplication().getFilesDir().getPath())
                .putExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN, false);
        EmailSignatureMain activity = Robolectric.buildActivity(EmailSignatureMain.class, intent).setup().get();
        String signature = "Jane Doe\nAcme Ltd.\njane.doe@acme.example\n+1 555 0100";
        ((EditText) activity.findViewById(R.id.esignature_context)).setText(signature);

        activity.findViewById(R.id.linearlayout_recognize).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra(ESDefine.Pref.JUDGECODEID, -1));
        assertEquals(signature, result.getStringExtra(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING));
        char[] records = result.getCharArrayExtra(ESDefine.Pref.IDENTRESULT);
        assertTrue(records[0] > 0);
        assertTrue(new String(records).contains("jane.doe@acme.example"));
    }
}

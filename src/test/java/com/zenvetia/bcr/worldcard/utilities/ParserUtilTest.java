/*
 * These tests feed ParserUtil.parseKernelResult a char buffer laid out as recognizer records,
 * built by buffer(). They check the result code and the normalized fields written into the
 * CardModel. One test sends one record of each kind, and the other sends seventeen phone records
 * to reach the field limit.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertEquals;

import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParserUtilTest {

    /** Records as the recognizer writes them: count, then per record L,T,R,B, tag, length, text. */
    private static char[] buffer(Object... tagAndText) {
        StringBuilder sb = new StringBuilder();
        // The record count is half the argument count, so five tag/text pairs give a count of 5.
        sb.append((char) (tagAndText.length / 2));
        for (int i = 0; i < tagAndText.length; i += 2) {
            String text = (String) tagAndText[i + 1];
            // Because i steps by 2, record k gets top 10+80k and bottom 40+80k, with left 10 and
            // right 300. The first box spans 10..40 and the second 90..120, so the boxes stack
            // without overlapping.
            sb.append((char) 10).append((char) (10 + 40 * i)).append((char) 300).append((char) (40 + 40 * i));
            // The length is a single char, so each text must stay under 65536 characters.
            sb.append((char) tagAndText[i]).append((char) text.length()).append(text);
        }
        // The fixed 1024-char buffer leaves the tail zero-filled. Seventeen phone records need 1 +
        // 17 × (6 + 12) = 307 chars, which fits.
        char[] out = new char[1024];
        sb.getChars(0, sb.length(), out, 0);
        return out;
    }

    @Test
    public void recognizerRecordsBecomeNameCompanyPhoneEmailAndAddressFields() {
        CardModel card = new CardModel();
        // Newlines split multi-part texts. "Doe\nJane" fills mData[3] and mData[1], and the five
        // address lines are checked in mData[0], mData[1] and mData[5] and in the joined mValue.
        char[] records = buffer('\u13bb', "Doe\nJane", '\u13c9', "Zenvetia Ltd", '\u13bf', "02 2345 6789",
                '\u13c3', "jane@example.com", '\u13be', "1 Main St\nSpringfield\nIL\n62701\nus");

        int result = ParserUtil.parseKernelResult(RuntimeEnvironment.getApplication(), card, records,
                new ParserUtil.PARSER_PARAM(), 600);

        assertEquals(ParserUtil.RESULT.SUCCESS, result);
        ArrayList<ArrayList<CardFieldModel>> fields = card.mNormalizedFields;
        assertEquals("Jane", fields.get(0).get(0).mData[1]);
        assertEquals("Doe", fields.get(0).get(0).mData[3]);
        assertEquals("02 2345 6789", fields.get(1).get(0).mValue);
        assertEquals(601, fields.get(1).get(0).mSubtype);
        assertEquals("jane@example.com", fields.get(2).get(0).mValue);
        assertEquals("Zenvetia Ltd", fields.get(3).get(0).mData[1]);
        CardFieldModel address = fields.get(4).get(0);
        assertEquals("1 Main St", address.mData[0]);
        assertEquals("Springfield", address.mData[1]);
        assertEquals("us", address.mData[5]);
        assertEquals("1 Main St, Springfield, IL 62701, United States", address.mValue);
    }

    @Test
    public void ofSeventeenPhonesOnlyTheFirstIsMainAndTheLastIsRefused() {
        CardModel card = new CardModel();
        Object[] records = new Object[34];
        for (int i = 0; i < records.length; i += 2) {
            records[i] = '\u13bf';
            // i/2 runs 0..16, giving seventeen distinct numbers "02 2345 6710" through "02 2345
            // 6726".
            records[i + 1] = "02 2345 67" + (10 + i / 2);
        }

        int result = ParserUtil.parseKernelResult(RuntimeEnvironment.getApplication(), card, buffer(records),
                new ParserUtil.PARSER_PARAM(), 600);

        assertEquals(ParserUtil.RESULT.FIELD_LIMIT, result);
        // Sixteen phones are kept, and the seventeenth is dropped while the result reports
        // FIELD_LIMIT rather than SUCCESS.
        assertEquals(16, card.mNormalizedFields.get(1).size());
        int mains = 0;
        for (CardFieldModel phone : card.mNormalizedFields.get(1)) {
            mains += phone.mIsMain ? 1 : 0;
        }
        assertEquals(1, mains);
    }
}

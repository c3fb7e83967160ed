package com.zenvetia.emailsignaturecomponent;

/**
 * Extra names of the e-mail signature screen: what its caller hands in and what it returns.
 */
public class ESDefine {

    public static class Pref {
        /** Boolean in: the screen is opened for the first time (it shows its guide). */
        public static final String INTNET_ID_IS_FIRST_OPEN = "is_first_open";
        /** Int out: 0 recognized, 1 nothing recognized, 2 back, 3 error. */
        public static final String JUDGECODEID = "JUDGE_CODE_ID";
        /** String out: the signature text (also the card editor's "e_signature_string"). */
        public static final String INTNET_ID_E_SIGNATURE_STRING = "e_signature_string";
        /** char[] out: the recognizer's records for the signature. */
        public static final String IDENTRESULT = "IDENT_RESULT";
    }
}

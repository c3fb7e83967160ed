/*
 * Four contact status strings, covering a missing contact and client-versus-server newness, each
 * value identical to its identifier.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactStatus {
    public static final String CONTACT_NO_EXIST = "CONTACT_NO_EXIST";
    public static final String CLIENT_IS_NEWER = "CLIENT_IS_NEWER";
    public static final String SERVER_IS_NEWER = "SERVER_IS_NEWER";
    public static final String SAME_WITH_SERVER = "SAME_WITH_SERVER";

    public EnumContactStatus() {
    }
}

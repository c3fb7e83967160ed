/*
 * Ten instant messaging type strings held as public static String constants. Each value is the
 * same text as its identifier, and the class holds no state of its own.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactIMType {
    public static final String SKYPE = "SKYPE";
    public static final String QQ = "QQ";
    public static final String GOOGLE_TALK = "GOOGLE_TALK";
    public static final String MSN = "MSN";
    public static final String YAHOO = "YAHOO";
    public static final String ICQ = "ICQ";
    public static final String JABBER = "JABBER";
    public static final String AIM = "AIM";
    public static final String GADU_GADU = "GADU_GADU";
    public static final String OTHER = "OTHER";

    public EnumContactIMType() {
    }
}

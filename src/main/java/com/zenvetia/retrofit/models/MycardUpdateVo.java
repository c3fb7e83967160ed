/*
 * Carries a card update: a list of update components, three images as Base64 strings, then the
 * same contact fields that MycardInfo has.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class MycardUpdateVo {
    /**
     * Starts null like the other lists here; nothing in this class ties it to which of the fields
     * below are filled.
     */
    public ArrayList<String> updateComponents;

    public String frontImageBase64;
    public String rearImageBase64;
    public String logoImageBase64;

    public int recogLanguageFront;
    public int recogLanguageBack;
    public ArrayList<ContactaddressInfo> addresses;
    public String birthday;
    public ArrayList<ContactdateInfo> dates;
    public ArrayList<ContactemailInfo> emails;
    public ArrayList<ContactIMInfo> ims;
    public ArrayList<ContactjobinfoInfo> jobinfos;
    public String nickname;
    public ArrayList<ContactnameInfo> names;
    public String note;
    public ArrayList<ContactphoneInfo> phones;
    public String uniformNumber;
    public ArrayList<ContactsocialInfo> socials;
    public ArrayList<ContacturlInfo> urls;
}

/*
 * Holds a card's contents: two int recognition languages, a few single strings, and lists of
 * address, date, email, IM, job, name, phone, social and URL entries.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class MycardInfo {
    public int recogLanguageFront;
    public int recogLanguageBack;
    /**
     * Each list field starts null, not empty, until assigned.
     */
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

/*
 * Pairs a list of contact guids with a new owner account guid; the list starts empty rather than
 * null, so callers can add to it directly.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactsSetOwnerVo {
    public ArrayList<String> contactGuids = new ArrayList<>();
    public String newOwnerAccountGuid;
}

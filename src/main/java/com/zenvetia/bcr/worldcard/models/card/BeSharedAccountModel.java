/*
 * Pairs a GUID with an account ID string; both fields default to null.
 */
package com.zenvetia.bcr.worldcard.models.card;

public class BeSharedAccountModel {
    public String mGUID;
    public String mAccountIdString;
}

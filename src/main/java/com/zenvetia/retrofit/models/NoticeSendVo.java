/*
 * Holds two string lists of guids, both null until assigned.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class NoticeSendVo {
    public ArrayList<String> sharedContactGuids;
    public ArrayList<String> receiverAccountGuids;
}

/*
 * Wraps a string list that stays null until assigned, unlike the list in ListRequestVo.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class StringListRequestVo {
    public ArrayList<String> list;
}

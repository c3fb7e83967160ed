/*
 * Wraps a string list that starts empty rather than null, unlike StringListRequestVo.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ListRequestVo {
    public ArrayList<String> list = new ArrayList<>();
}

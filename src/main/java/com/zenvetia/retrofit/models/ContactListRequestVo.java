/*
 * A string list plus paging info for a paged request.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactListRequestVo {
	public ArrayList<String> list;
	public PageInfo pageInfo;
}

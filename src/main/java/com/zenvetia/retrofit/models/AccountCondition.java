package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class AccountCondition {
	/**
	 *  field possible values: ["BE_SHARED_BY", "OWNER", "CREATOR"]
	 */
	public String field;
	/**
	 * The GUIDs are tested under the relation named by field, for example OWNER.
	 */
	public ArrayList<String> accountGuids;
}

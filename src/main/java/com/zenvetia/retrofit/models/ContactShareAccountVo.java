package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactShareAccountVo {
	/**
	 * 	ShareBehavior possible values ["UNSHARE",  "SHARE",  "RESET",  "COPY_TO_MY_PRIVATE"]
	 */
	public String shareBehavior;
	/**
	 * Both lists start null; no constructor creates them.
	 */
	public ArrayList<String> contactGuids;
	public ArrayList<String> accountGuids;
}

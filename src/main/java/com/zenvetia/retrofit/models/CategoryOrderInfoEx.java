package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class CategoryOrderInfoEx {
	public String categoryOrderModifyTime; 
	public ArrayList<String> orderedCategoryGuids; 
	/**
	 * This is a primitive boolean, so an unsent flag reads false.
	 */
	public boolean isForceUpdate; // client SDK will use this parameter to decide whether it should change category order based on the categoryOrderModifyTime timestamp
}

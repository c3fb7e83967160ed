/*
 * Marks or unmarks the listed categories as toggled; the constructor starts the list empty.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class CategoryToggleUsualVo {
	public boolean setAsToggled;
	public ArrayList<String> list;
	
	public CategoryToggleUsualVo() {
		list = new ArrayList<String>();
	}
}

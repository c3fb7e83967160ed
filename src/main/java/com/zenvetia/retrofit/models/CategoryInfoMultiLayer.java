package com.zenvetia.retrofit.models;

public class CategoryInfoMultiLayer {
	/** uuid. varchar(64) **/
	public String guid;
	/** Owner of category, maybe account or secretary. Info from incoming token. **/
	public String secretaryAccountGuid; 
	/** not-null means the category is subCategory. **/
	public String parentCategoryGuid;
	/** varchar(128) **/
	public String name;
	/** Note: used to compare with PrivateSettings lastCategoryUpdateTime to find what category should be updated **/
	public String updateTime;
	/** ["CUSTOM", "EVERNOTE", "DROPBOX", "SAFEBOX", "QUICKNOTE"]. When CUSTOM userdefined category.  **/
	public String categoryType;
	/**
	 * These are primitive booleans, so both read false when unset; a leaf and an unsent flag look
	 * alike.
	 */
	public boolean hasChildren;
	public boolean isToggled;
}

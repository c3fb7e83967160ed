package com.zenvetia.retrofit.models;

/**
 * Flat form; CategoryInfoMultiLayer adds the parent, owner and child flags.
 */
public class CategoryInfo {
	public String guid;  /** uuid. varchar(64) **/
	public String name;  /** varchar(128) **/
	public String updateTime; /** Note: used to compare with PrivateSettings lastCategoryUpdateTime to find what category should be updated **/
	public String categoryType; /** ["CUSTOM", "EVERNOTE", "DROPBOX", "SAFEBOX", "QUICKNOTE"]. When CUSTOM userdefined category.  **/
	
}

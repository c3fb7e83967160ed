package com.zenvetia.retrofit.models;

public class AdvancedSearchVo {
	public AdvancedSearchInfo advancedSearchInfo;
	public String contactsimpleinfoSortField;
	public String sortDirection;
	public int page;
	public int pageSize ;
	/**
	 * 	field possible values: ["BY_ME", "SHARED_TO_ME", "ALL"]
	 *  並且，假設OldSearch AdvanceCondition去Call SearchContacts時會需要送進此參數
	 */
	public String contactRangetype;
	
	public AdvancedSearchVo() {
		// The holder is created here, but each condition inside it stays null until set.
		advancedSearchInfo = new AdvancedSearchInfo();
	}
}

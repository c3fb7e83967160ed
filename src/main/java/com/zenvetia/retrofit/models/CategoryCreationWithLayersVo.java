package com.zenvetia.retrofit.models;

public class CategoryCreationWithLayersVo {
	public String ownerAccountGuid;
	/**
	 * Example: "Work/Clients/Asia" holds three names, with each level separated by "/".
	 */
	public String categoryPath ; //"name_placeholder" + File.separator (/) + "name_placeholder" ..... File.separator (/) + "name_placeholder"
}

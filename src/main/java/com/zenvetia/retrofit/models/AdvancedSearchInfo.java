/*
 * Bundles contact text, category, account, time and custom field conditions that AdvancedSearchVo
 * sends together as one search.
 */
package com.zenvetia.retrofit.models;

public class AdvancedSearchInfo {
	 public ContactInfoCondition contactInfoCondition;
	 public CategoryCondition categoryCondition;
	 public AccountCondition accountCondition;
	 public TimeCondition timeCondition;
	 public CustomFieldCondition customFieldCondition;

}

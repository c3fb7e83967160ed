package com.zenvetia.retrofit.models;

public class ContactdateInfo {
	/**
	 * The dates carry no time part, so compare them as whole days.
	 */
	public String guid; /** varchar(64) */
	/** 	Format: Y8M2D2. ///Note: The dates are just in the form of %Y%M%D, no %Y%M%D%H%Min%Sec involved because time are not required **/
	public String value;
	/** ["ANNIVERSARY", "SPOUSE", "OTHER", "CHILDREN", "PARTNER"] */
	public String type;

}

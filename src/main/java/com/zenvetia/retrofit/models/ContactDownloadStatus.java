package com.zenvetia.retrofit.models;

/**
 *  {"b9fc3ff0-0e5f-4766-811d-698af436897e":true}
 *  data represents whether is downloaded successfully
 * a hack for restEasy passing java Map between server and client
 */
public class ContactDownloadStatus {
	/**
	 * data defaults to false, so an unset entry reads as not downloaded.
	 */
	public String guid;
	public boolean data;
}

package com.zenvetia.retrofit.models;

import java.util.ArrayList;

/**
 *  Note: This vo provides information for client to sync data with server.
 *
 */
public class ContactProfile {	
	public String guid; /** uuid. varchar(64) **/
	public String creatorGuid; /** uuid. varchar(64) **/
	public ArrayList<String> accountGuidsBeShared;
	public ArrayList<String> categoryGuids;
	/**
	 * This is a primitive boolean, so deleted=false may also mean the value was never sent.
	 */
	public boolean deleted;
	public String textSha1; /** [UP]: 不再用來跟Client比較，不需要再維護 **/
	public String frontImageSha1; /** [UP]: 不再用來跟Client比較，不需要再維護 **/
	public String rearImageSha1;  /** [UP]: 不再用來跟Client比較，不需要再維護 **/
	public String logoImageSha1;  /** [UP]: 不再用來跟Client比較，不需要再維護 **/
	public String categorySha1;  /** [UP]: 每個人都有簡單的ownerAccountGuidsBeShared機制來決定哪個聯絡人登現在Filter上或是被Copy到我自己的聯絡人櫃裡面，所以其實不需要categorySha1也可以判定新進來的聯絡人或是去掉共享後的聯絡人**/
	public String accountcanviewSha1; /** [UP]: 讓Client知道現在該聯絡人是否有被其他人觀看過，如果有，總要有個方式讓Client取得此數值來跟之前儲存的相比較來確認最新的狀態 **/
	public String createTime;  /** Format: Y8M2D2H2Min2Sec2 **/
	public String modifyTime; /** Format: Y8M2D2H2Min2Sec2 **/
	/**
	 * syncModifyTime uses a different format from createTime and modifyTime, so do not compare
	 * them as strings.
	 */
	public String syncModifyTime; /** Format: Y3M2D2H2Min3Sec2MilSec3 **/
}

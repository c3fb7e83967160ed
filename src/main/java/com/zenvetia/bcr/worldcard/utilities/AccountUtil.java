/*
 * Reads contact groups from ContactsContract.Groups and accounts from AccountManager, both to
 * check the saved contact-export target and to build the data for an account and category picker.
 * updateAccountData checks the saved target name, type and category through checkLocalAccount,
 * checkAccountIsExist and checkCategoryIsExist. getAccountExpandList fills four parallel lists,
 * one entry per account, each with its category titles and matching group ids. The local-contacts
 * entry comes first; its source is found by getLocalTypeIndexOnAccount or getLocalTypeIndexOnGroup
 * and its categories by getCategory. Filtered accounts follow, with categories from
 * getGmailCategory. getAccountNames lists Google account names.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.Locale;

public class AccountUtil {

    /**
     * Column order here must match GROUP_INDEX; change both together.
     */
    private static final String[] GROUP_PROJECTION = new String[] {
        Groups.ACCOUNT_TYPE,
        Groups.ACCOUNT_NAME,
        Groups.DELETED,
        Groups.TITLE,
        Groups._ID,
        Groups.SYNC1,
        Groups.SYNC3,
    };
    
    /**
     * Column positions within GROUP_PROJECTION rows, passed to the cursor getters.
     */
    private static final class GROUP_INDEX {
        public static final int ACCOUNT_TYPE = 0;
        public static final int ACCOUNT_NAME = 1;
        public static final int DELETED = 2;
        public static final int TITLE = 3;
        public static final int _ID = 4;
        public static final int SYNC1 = 5;
        public static final int SYNC3 = 6;
    }

    
    /**
     * Example: with a default locale whose country is "TW", the URL ends "Product=<package
     * name>&lang-ver=TW"; a locale with no country gives an empty lang-ver value.
     */
    public static String getActiveCodeUrl(Context context) {
    	String lang = Locale.getDefault().getCountry();
    	
    	String activateUrl = "http://activation.example/activation.asp?" + 
    			"Product=" + context.getPackageName() + "&";
    	
    	activateUrl += "lang-ver=" + lang;
    	
    	return activateUrl;
    }
    
    /**
     * Returns true only when export to contacts is on and the saved target account matches neither
     * a contact group nor an AccountManager account; each check that succeeds returns false before
     * the next one runs.
     */
    public static boolean updateAccountData(Activity activity) {
    	
		// 有沒有打開匯出到聯絡人
    	if (AppPreferenceManager.getInstance().getExportToContact(activity) == false)
    		return false;
    	
		// 如果是本機模式，設定的 AccountListPreference 也有，但是此時沒有 account
		if (checkLocalAccount(activity,
				AppPreferenceManager.getInstance().getTargetAccountName(activity),
				AppPreferenceManager.getInstance().getTargetAccountType(activity)) == true)
			return false;
		
		// 檢查是否存在於 AccountManager
		if (checkAccountIsExist(activity,
				AppPreferenceManager.getInstance().getTargetAccountName(activity),
				AppPreferenceManager.getInstance().getTargetAccountType(activity),
				AppPreferenceManager.getInstance().getTargetAccountCategory(activity)) == true)
			return false;
    	
    	return true;
    }
    
    /**
     * True if any contact group row has exactly this account type and name; the cursor is closed
     * on both the match and the no-match path.
     */
    private static boolean checkLocalAccount(Activity activity, String accountName, String accountType) {
    	
    	final String[] GROUPS_PROJECTION = new String[] {
    			Groups.ACCOUNT_TYPE,
    			Groups.ACCOUNT_NAME,
    			Groups.TITLE,
            };
    	
    	// A null selection reads every group row; sorting by account type does not change the
    	// result.
    	Cursor cursor = activity.getContentResolver().query(
				Groups.CONTENT_URI,
                GROUPS_PROJECTION,
                null,
                null,
                Groups.ACCOUNT_TYPE);
        if (cursor != null) {
            while(cursor.moveToNext()) {
            	
            	if (cursor.getString(0) != null && cursor.getString(0).compareTo(accountType) == 0 &&
            			cursor.getString(1) != null && cursor.getString(1).compareTo(accountName) == 0) {
            		cursor.close();
            		return true;
            	}
            }
            cursor.close();
        }	    	
    	return false;
    }
    
    /**
     * Looks only at accounts of the given type, and the first one with an equal name decides.
     * Google accounts also need the saved category to exist as a group, while other types match on
     * name alone. Returns false when no name matches.
     */
    private static boolean checkAccountIsExist(Activity activity,
    		String accountName, String accountType, String category)
    {
    	AccountManager accountManager = AccountManager.get(activity);
    	if (accountManager != null) {
    		Account[] accounts = accountManager.getAccountsByType(accountType);
    		for (Account account : accounts) {
    			if (account.name.compareTo(accountName) == 0){
    				
    				if (accountType.compareTo("com.google") == 0)
    					return checkCategoryIsExist(activity, accountName, category);
    				else
    					return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Scans Google group rows for this account, skipping titles equal to
     * GroupDefs.STARRED_IN_ANDROID.
     */
    private static boolean checkCategoryIsExist(Activity activity,
    		String accountName, String category) 
    {
    	final String[] GROUPS_PROJECTION = new String[] {
    			Groups.ACCOUNT_TYPE,
    			Groups.ACCOUNT_NAME,
    			Groups.TITLE,
            };
    	
    	Cursor cursor = activity.getContentResolver().query(
				Groups.CONTENT_URI,
                GROUPS_PROJECTION,
                null,
                null,
                Groups.ACCOUNT_TYPE);
        if (cursor != null) {
            while(cursor.moveToNext()) {
            	if (cursor.getString(0) != null &&
            			cursor.getString(0).compareTo("com.google") == 0 &&
            			cursor.getString(1) != null &&
            			cursor.getString(1).compareTo(accountName) == 0 &&
            			cursor.getString(2) != null &&
            			cursor.getString(2).compareTo(GroupDefs.STARRED_IN_ANDROID) != 0	) {
                		
            		// Every "System Group:" text is removed before comparing, so a title "System
            		// Group:Friends" matches the category "Friends".
            		String categoryName = cursor.getString(2).replace("System Group:", "");
                	if (categoryName.compareTo(category) == 0) {
                		cursor.close();
                		return true;
                	}
                }
            }
            cursor.close();
        }		    	
    	
    	return false;
    	
    }
    
    /**
     * Fills the account lists and their category lists.
     * @return index of the selected account
     */
    public static int getAccountExpandList(
    		Activity activity,
    		String lastSelectPathName, 
    		ArrayList<String> accountArray, 
    		ArrayList<String> accountTypeArray, 
    		ArrayList<ArrayList<String>> categoryPathArray,
    		ArrayList<ArrayList<Long>> categoryExpandIndexArray,
    		String MainAccount)
    {
    	
        // Stays 0 unless a filtered account matches the saved target; a null activity returns -1
        // with the lists untouched.
        int selectId = 0;
        if(null == activity){
        	return -1;
        }
        String localTypeName = activity.getResources().getString(R.string.Com_PhoneContacts);
        String localTypeDisplay = activity.getResources().getString(R.string.Com_AllContacts);
        
        ArrayList<String> categoryPathArrayA = new ArrayList<String>();
        ArrayList<Long> categoryExpandIndexArrayA = new ArrayList<Long>();
        
        {	/**
        	 * add Local Contact
        	 */
        	
            accountArray.add(localTypeName);
            // These two labels are added before the lookup below, so the lookup only changes the
            // name and type passed to getCategory, not the labels shown.
            accountTypeArray.add(localTypeDisplay);
            
            String [] localTypesArray = activity.getResources().getStringArray(R.array.LOCAL_TYPE_ARRAY);
            // idx is a position in AccountManager.getAccounts(); the array is fetched again below
            // and indexed with it.
            int idx = getLocalTypeIndexOnAccount(activity, localTypesArray);
            if (idx != -1) {
            	AccountManager accountManager = AccountManager.get(activity);
            	if (accountManager != null) {            		
            		Account[] accounts = accountManager.getAccounts();
            		if (accounts != null) {
            			localTypeName = accounts[idx].name;
            			localTypeDisplay = accounts[idx].type;
            		}
            	}            	
            } else {
            	// Fallback: idx is a row position among group rows sorted by _ID, so the query
            	// below uses the same sort to reach that row.
            	idx = getLocalTypeIndexOnGroup(activity, localTypesArray);
            	if (idx != -1) {
                	Cursor cursor = activity.getContentResolver().query(
            				Groups.CONTENT_URI,
                            GROUP_PROJECTION,
                            null,
                            null,
                            Groups._ID);
                    if (cursor != null) {
                    	cursor.moveToPosition(idx);
                    	localTypeName = cursor.getString(GROUP_INDEX.ACCOUNT_NAME);
                    	localTypeDisplay = cursor.getString(GROUP_INDEX.ACCOUNT_TYPE);
                    	cursor.close();
                    }	    		
            	}
            }
            // The local entry gets "all contacts" first, then any groups of the found account or
            // of account name "pcsc".
            getCategory(activity, localTypeName, localTypeDisplay, categoryPathArrayA, categoryExpandIndexArrayA, true);
            categoryPathArray.add(categoryPathArrayA);
            categoryExpandIndexArray.add(categoryExpandIndexArrayA);
        }
        
        
        /**
         *  Add account
         */
        {
        	AccountManager accountManager = AccountManager.get(activity);
        	if (accountManager != null) {
        		String[] accountType = activity.getResources().getStringArray(R.array.ACCOUNT_TYPE_ARRAY);
        		if (accountType != null) {
        			if (accountType.length > 0) {
        				
        				ArrayList<Account> finalAccountList = new ArrayList<Account>();
        				
        				// Accounts are collected type by type, so the list follows
        				// ACCOUNT_TYPE_ARRAY order and then AccountManager order within each type.
        				for (int i= 0; i < accountType.length; i++) {
	        	    		Account [] accounts = accountManager.getAccounts();
	        	    		
	        	    		for (Account account : accounts) {
	        	                if (account.type.compareTo(accountType[i]) == 0) {
	        	                	// Also skipped are the account named by
	        	                	// MySetting.queryData(100), lastSelectPathName and
	        	                	// MainAccount; the last two are compared ignoring case.
	        	                	if (account.name.equals(MySetting.queryData(100)) == false) {
	        	                		if (lastSelectPathName != null &&
	        	                				lastSelectPathName.length() > 0 &&
	        	                				lastSelectPathName.equalsIgnoreCase(account.name) == true) {
	        	                			continue;
	        	                		}
	        	                		// 若使用者選了該 Account, 就不要在選單列出來
	        	                		if (MainAccount != null &&
	        	                				MainAccount.length() > 0 &&
	        	                				MainAccount.equalsIgnoreCase(account.name) == true) {
	        	                			continue;
	        	                		}
	        	                		finalAccountList.add(account);    	                		
	        		                }
	        	                }
	        	    		}    	                    	
        				}
        				
        	    		int addIdex = 0;
        	    		
        	    		for (Account account : finalAccountList) {
        	    			
    	                	accountArray.add(account.name);
    	                	accountTypeArray.add(account.type);
    	                	// New lists are made for each account so that the local entry's lists,
    	                	// already added, are not changed.
    	                	categoryPathArrayA = new ArrayList<String>();
    	                	categoryExpandIndexArrayA = new ArrayList<Long>();
    	
    	                	/**
    	                	 * Add cateList
    	                	 */
    	                	getGmailCategory(activity, account.name, categoryPathArrayA, categoryExpandIndexArrayA);
    	                	
    	                	// 抓出被選的 Account data
    	                	String accountName = AppPreferenceManager.getInstance().getTargetAccountName(activity);
    	                	String accountTypeName = AppPreferenceManager.getInstance().getTargetAccountType(activity);

    	                	// The first account equal in name and type to the saved target sets
    	                	// selectId. addIdex counts from 0 over finalAccountList only, while
    	                	// these accounts start at position 1 in accountArray after the local
    	                	// entry. A match at addIdex 0 leaves selectId 0, the same as no match.
    	                	if (selectId == 0 && accountName != null) {
    	    					if (accountName.compareTo(account.name) == 0 && accountTypeName != null) {
    	    						if (accountTypeName.compareTo(account.type) == 0) {
    	    							selectId = addIdex;
    	    						}
    	    					}
    	    				}
    	                	categoryPathArray.add(categoryPathArrayA);
    	                	categoryExpandIndexArray.add(categoryExpandIndexArrayA);
    	                	addIdex++;	                		
	    	                		
                        }
        			}
        		}
        	}    	        	
        }        

        
        return selectId;   
    }   
    
    
    /**
     * Collects the categories of a Google account.
     */
    private static void getGmailCategory(Activity activity, String accountName,
    		ArrayList<String> categoryArray, ArrayList<Long> categoryExpandIndexArray) {	
    	
    	// "All contacts" with GroupDefs.LOCAL_CATEGORY_INDEX always comes first, so both lists
    	// keep the same length and are never empty.
    	categoryArray.add(activity.getResources().getString(R.string.Com_AllContacts));
    	categoryExpandIndexArray.add(new Long(GroupDefs.LOCAL_CATEGORY_INDEX));
		Cursor cursor = activity.getContentResolver().query(
				Groups.CONTENT_URI,
                GROUP_PROJECTION,
                null,
                null,
                Groups.ACCOUNT_TYPE);
        if (cursor != null) {
            // Matches groups by account name only, whatever their account type.
            while(cursor.moveToNext()) {
            	// 不能沒有 Account_Name
            	if (cursor.getString(GROUP_INDEX.ACCOUNT_NAME) != null &&
            			cursor.getString(GROUP_INDEX.ACCOUNT_NAME).compareTo(accountName) == 0 &&
            			cursor.getString(GROUP_INDEX.TITLE) != null &&
            			cursor.getString(GROUP_INDEX.TITLE).compareTo(GroupDefs.STARRED_IN_ANDROID) != 0	) {
                		
                		// Strips every "System Group:" from the title and stores the row's _ID at
                		// the same position.
                		String categoryName = cursor.getString(GROUP_INDEX.TITLE).replace("System Group:", "");
                		categoryArray.add(categoryName);
                		categoryExpandIndexArray.add(cursor.getLong(GROUP_INDEX._ID));
                }
            }
            cursor.close();
        }	    	
    }
    
    /**
     * Local types are tried in array order, so an earlier type wins even if a later type appears
     * first among the accounts. Example: types {A, B} and accounts [B-account, A-account] give 1.
     * The result is an index into getAccounts(), or -1 when the array is null, empty or unmatched.
     */
    private static int getLocalTypeIndexOnAccount(Activity activity, String[] localTypesArray) {
    	if (localTypesArray != null && localTypesArray.length > 0) {
    		AccountManager accountManager = AccountManager.get(activity);
			for (int i= 0; i < localTypesArray.length; i++) {
    			Account [] accounts = accountManager.getAccounts();
    			int index = 0;
    			for (Account account : accounts) {
    				if (account.type.compareTo(localTypesArray[i]) == 0) {
    					return index;
    				}
    				index++;
    			}
    		}
    	}
    	return -1;  
    }
    
    /**
     * Same priority rule as getLocalTypeIndexOnAccount, but over group rows sorted by _ID, and
     * rows flagged deleted do not match.
     */
    private static int getLocalTypeIndexOnGroup(Activity activity, String[] localTypesArray) {
    	if (localTypesArray != null && localTypesArray.length > 0) {
    		Cursor cursor = activity.getContentResolver().query(
    				Groups.CONTENT_URI,
	                GROUP_PROJECTION,
	                null,
	                null,
	                Groups._ID);
    		
    		if (cursor != null) {
    			
	    		for (int i = 0; i < localTypesArray.length; i++) {
	    			// Rewinds before each type so that every pass scans all rows.
	    			cursor.moveToPosition(-1);
		            int index = 0;
		            while(cursor.moveToNext()) {
		            	if (cursor.getString(GROUP_INDEX.ACCOUNT_TYPE) != null &&
		            			cursor.getString(GROUP_INDEX.ACCOUNT_TYPE).compareTo(localTypesArray[i]) == 0) {
		            		if (cursor.getLong(GROUP_INDEX.DELETED) == 0)    {
		            			cursor.close();
		            			return index;
		            		}
		            	}
		                
		                // index counts every row, matching or not, so it is the cursor position
		                // the caller later moves to.
		                index++;
		            }   			
	    		}
	    		
	    		cursor.close();
           	}
    		
    	}
        return -1;
    }
    
    private static void getCategory(Activity activity, 
    		String cAccountName, 
    		String cAccountType, 
    		ArrayList<String> categoryArray, 
    		ArrayList<Long> categoryExpandIndexArray,
    		boolean isLocalCon)
    {
    	
    	// For the local entry, "all contacts" always comes first.
    	if (isLocalCon == true) {
    		categoryArray.add(activity.getResources().getString(R.string.Com_AllContacts));
    		categoryExpandIndexArray.add(new Long(GroupDefs.LOCAL_CATEGORY_INDEX));
    	}
    	
    	// Without a name or type no query runs, and the lists get one "all contacts" entry if they
    	// are still empty.
    	if (cAccountName == null || cAccountType == null) {
        	if (categoryArray.size() == 0) {
        		categoryArray.add(activity.getResources().getString(R.string.Com_AllContacts));
        		categoryExpandIndexArray.add(new Long(GroupDefs.LOCAL_CATEGORY_INDEX));
        	}	
			return;
		}
    	
    	{
            Cursor cursor = activity.getContentResolver().query(
    				Groups.CONTENT_URI,
                    GROUP_PROJECTION,
                    null,
                    null,
                    Groups._ID);
            if (cursor != null) {
                // A row is kept when it is not deleted and either its account name and type both
                // equal the target, or, for the local entry, its account name is "pcsc".
                while(cursor.moveToNext()) {
                	// 不能沒有 Account_Name
                	if (
                			(		
		            			(
		            				cursor.getString(GROUP_INDEX.ACCOUNT_NAME) != null && 
				                	cursor.getString(GROUP_INDEX.ACCOUNT_NAME).compareTo(cAccountName) == 0 &&
				                	cursor.getString(GROUP_INDEX.ACCOUNT_TYPE).compareTo(cAccountType) == 0
			                	) ||
				            	(
				            		isLocalCon == true &&
	        						cursor.getString(GROUP_INDEX.ACCOUNT_NAME) != null &&
				            		cursor.getString(GROUP_INDEX.ACCOUNT_NAME).compareTo("pcsc") == 0
			                	)
                			) && 
                			cursor.getLong(GROUP_INDEX.DELETED) == 0			 
                	)    {
                		String categoryName = cursor.getString(GROUP_INDEX.TITLE);
	                	//Add PhoneCategory on PhoneContacts not pick defaultName
		                
		                if ( null != categoryName ) {
		                	// Only a leading "System Group: " is removed, e.g. "System Group:
		                	// Family" becomes "Family"; rows with a null title are skipped.
		                	if (cursor.getString(GROUP_INDEX.TITLE).startsWith("System Group: "))  {
		                	    
		                	    categoryName = cursor.getString(GROUP_INDEX.TITLE).replaceFirst("System Group: ", "");
		                	}
		                	
		                	categoryArray.add(categoryName);
		                	categoryExpandIndexArray.add(cursor.getLong(GROUP_INDEX._ID));
		                }
                	}
                }
                cursor.close();
            }	    		
    	}
    	
    	// Guarantees at least one entry even when no group matched.
    	if (categoryArray.size() == 0) {
    		categoryArray.add(activity.getResources().getString(R.string.Com_AllContacts));
    		categoryExpandIndexArray.add(new Long(GroupDefs.LOCAL_CATEGORY_INDEX));
    	}
    }

    
   /**
    * Returns the names of all "com.google" accounts in AccountManager order, or null, not an empty
    * array, when there are none.
    */
   public static String[] getAccountNames(Context mContext){
    	String [] listCat = null;
        AccountManager  accountManager = AccountManager.get(mContext);
        if (accountManager != null) {
        	Account [] accounts = accountManager.getAccountsByType("com.google");
        	
        	if (accounts != null && accounts.length > 0) {
	        	String gmailname[] = new String[accounts.length];
	        	
	        	int index = 0;
	        	
	        	for (Account account : accounts) {
	        		gmailname[index] = account.name;
	        		index++;
	        	}
	        	listCat = gmailname;
        	}
        }
        return listCat;
    }    
}

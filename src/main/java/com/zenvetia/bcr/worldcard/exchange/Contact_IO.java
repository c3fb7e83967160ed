/*
 * Writes business cards from the app's database into the system contacts provider for one target
 * account, as batched ContentProviderOperation lists. exportContactAPI walks the card ids. For
 * each card it either reuses a raw contact already mapped to the card or queues a new one, lets
 * doExportContact append the field rows, and adds group memberships. It applies the list once it
 * holds 100 cards, has passed 300 data operations, or the last requested card is queued. New raw
 * contact ids are read back from the batch results into the mapping table, each applied batch
 * posts one progress message, and the static counter notWithYieldAllowed is shared by
 * exportContactAPI and doExportContact.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Contact_IO {
	/**
	 * The message 'what' posted to the progress handler after each applied batch; arg1 carries a
	 * batch counter that starts at 1 for each export.
	 */
	public static final int	MESSAGE_CONTACT_STEP_COUNT =	2000;
	/**
	 * Compared ignoring case with the caller's account type on MODEL_MOTO_DEFY devices to choose
	 * the blur path; getMotoDroidExchangeCount counts accounts of exactly this type string.
	 */
	private static final String		MOTO_BLUR_TYPE	=	"com.motorola.blur";
	/**
	 * Account type that getMotoDroidExchangeID uses to select group rows and that
	 * getMotoDroidAccountID treats as the marker account after which positions are counted.
	 */
	private static final String		MOTO_DROID_TYPE	=	"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE";
	/**
	 * Account type looked up in the account list for non-sync exports to a non-"com.google"
	 * account on MODEL_MOTO_DROID or MODEL_MOTO_DROID_PRO devices.
	 */
	private static final String		MOTO_DROIDX_EXCHANGE	=	"com.motorola.blur.provider.activesync";
	/**
	 * Compared ignoring case with Build.MODEL; a match selects MODEL_MOTO_DROID_PRO before any
	 * account is examined.
	 */
	private static final String		SPECIAL_MODEL_TYPE1	=	"DROID PRO";
	/**
	 * Any account of this type, met before one of SPECIAL_MODEL_TYPE3, classifies the device as
	 * MODEL_MOTO_DEFY.
	 */
	private static final String		SPECIAL_MODEL_TYPE2	=	"com.motorola.blur.contacts.DEBLUR_ACCOUNT";
	/**
	 * Any account of this type, met before one of SPECIAL_MODEL_TYPE2, classifies the device as
	 * MODEL_MOTO_DROID; MOTO_DROIDX_LOCAL holds the same string.
	 */
	private static final String		SPECIAL_MODEL_TYPE3	=	"com.motorola.android.buacontactadapter";
	/**
	 * Account type searched for on sync-adapter exports on MODEL_MOTO_DROID and
	 * MODEL_MOTO_DROID_PRO devices; without it the first account in the list is used.
	 */
	private static final String		MOTO_DROIDX_LOCAL	=	"com.motorola.android.buacontactadapter";
	/**
	 * Custom label given in GOOGLE mode to address, email and phone rows whose subtype has no case
	 * of its own.
	 */
	private static final String		UNKNOW_LABEL	=	"Unknow";
	/**
	 * Columns read by the group lookup helpers; the order must stay in step with the positions in
	 * GROUP_INDEX.
	 */
	private static final String[]	GROUP_PROJECTION	=	new String[]{
		Groups.ACCOUNT_TYPE,
		Groups.ACCOUNT_NAME,
		Groups.DELETED,
		Groups.TITLE,
		Groups._ID,
		Groups.SYNC1,
		Groups.SYNC3
	};
	/**
	 * Column positions inside GROUP_PROJECTION, so reordering the projection means changing these
	 * values too.
	 */
	private static final class GROUP_INDEX{
		public static final int ACCOUNT_TYPE	=	0;
		public static final int ACCOUNT_NAME	=	1;
		public static final int DELETED			=	2;
		public static final int TITLE			=	3;
		public static final int _ID				=	4;
		public static final int SYNC1			=	5;
		public static final int SYNC3			=	6;
	}
	/**
	 * Selects how doExportContact writes fields: GOOGLE writes every supported kind without
	 * limits, EXCHANGE caps some types per card and drops IM, events and several subtypes.
	 */
	private static final class EXPORT_TYPE{
		public static final int	GOOGLE		=	0;
		public static final int EXCHANGE	=	1;
	}
	/**
	 * Result of getDeviceModel, which decides how the account columns of a new raw contact are
	 * chosen.
	 */
	private static final	class	DEVICE_MODEL_TYPE{
		public static final	int		MODEL_GENERAL		=	0;
		public static final int 	MODEL_MOTO_DEFY		=	1;
		public static final int 	MODEL_MOTO_DROID	=	2;
		public static final int 	MODEL_MOTO_DROID_PRO=	3;
	}
	
	/**
	 * Largest number of cards per applyBatch call; when countBatch reaches a multiple of this
	 * value, the batch is applied and the next card starts a fresh one.
	 */
	private static final	int		MAX_PER_BATCH		=	100;
	/**
	 * Count of data operations built for the current batch, raised by both exportContactAPI and
	 * doExportContact and reset when a batch starts; above 300 the batch is applied early. It is
	 * raised before EXCHANGE mode decides to drop a row, so it can exceed the number of rows
	 * really queued.
	 */
	private static int	notWithYieldAllowed;
	/**
	 * Export the given cards to the target account stored in the preferences.
	 * 
	 * @param context
	 * @param cursorSet				: The card IDs to export
	 * @param fProgressHandler
	 * @param forSyncAdapter
	 */
	public static int	exportContact(Activity context,
							ArrayList<String> cursorSet,
							Handler	fProgressHandler, 
							boolean	forSyncAdapter){
		// The category, account type and account name stored in preferences become the export
		// target; saveCategory is passed as true, so device-specific branches may overwrite the
		// stored category.
		Long	sourceCategoryID	=	AppPreferenceManager.getInstance().getTargetAccountCategoryID(context);
		String	sourceAccountType	=	AppPreferenceManager.getInstance().getTargetAccountType(context);
		String	sourceAccountName	=	AppPreferenceManager.getInstance().getTargetAccountName(context);
		
		return	exportContactAPI( context,
									cursorSet,
									sourceAccountName,
									sourceAccountType,
									sourceCategoryID,
									fProgressHandler,
									forSyncAdapter,
									true);
	}
	
	public static int	exportContactAPI(Activity context,
											ArrayList<String> cursorSet,
											String accountName,
											String	accountType,
											Long	categoryID,
											Handler fProgressHandler, 
											boolean	forSyncAdapter,
											boolean	saveCategory)
	{	
		LogUtil.writeToLogFile(context,"exportContactAPI Start\n");	
		// Looks up a group titled 'My Contacts' in any account; its _ID is the fallback membership
		// when no category is given, and the group id whose membership is cleared on re-export.
		Cursor groupCursor = context.getContentResolver().query(  
				Groups.CONTENT_URI,  
                new String[]{Groups._ID} ,  
                Groups.TITLE + "='My Contacts'" ,  
                null,    
                null);
		// Stays -1 when no such group exists, and that -1 is then used both as the fallback
		// GROUP_ROW_ID and as syncData[11].
		int	myContactsID	=	-1;
		if(groupCursor.moveToFirst())
			myContactsID	=	Integer.valueOf(groupCursor.getString(0));
		groupCursor.close();
		
		// Stays -1 until a batch is applied, so an export whose cards all fail inside
		// doExportContact returns -1.
		int	exportStatus	=	-1;
		boolean	applyFailed		=	false;
		boolean	batchPending	=	false;
		// MIME types of the data rows cleared before a mapped raw contact is rewritten; the last
		// entry is the 'My Contacts' group id as text, bound to GROUP_ROW_ID in the delete
		// selection.
		String[] syncData = new String[]{
				"vnd.android.cursor.item/email_v2",
				"vnd.android.cursor.item/im",
				"vnd.android.cursor.item/nickname",
				"vnd.android.cursor.item/organization",
				"vnd.android.cursor.item/phone_v2",
				"vnd.android.cursor.item/name",
				"vnd.android.cursor.item/postal-address_v2",
				"vnd.android.cursor.item/note",
				"vnd.android.cursor.item/website",
				"vnd.android.cursor.item/photo",
				"vnd.android.cursor.item/contact_event",
				String.valueOf(myContactsID)
		};

		// Per-card bookkeeping for the current batch, indexed by countBatch: where the card's
		// first operation sits in operationList (the raw contact insert for new cards, which back
		// references and result lookups depend on), the card's mType, its reused raw id and its
		// card id.
		int[]	operationID				=	new int[MAX_PER_BATCH];
		int[]	operationType			=	new int[MAX_PER_BATCH];
		String[]	operationRawID		=	new String[MAX_PER_BATCH];
		String[]	operationCardID		=	new String[MAX_PER_BATCH];
		// Reset on every call, so a count left over from an earlier export does not trigger an
		// early apply.
		notWithYieldAllowed				=	0;
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = null;
		
		// countBatch counts cards in the current batch, messageID numbers progress messages,
		// totalCount counts cards queued over all batches, and totalItem counts cards that loaded
		// from the database.
		int countBatch	=	0;
		int messageID	=	1;
		int	totalCount	=	0;
		int	totalItem	=	0;
		
		for (String aUUID : cursorSet) {
			CardModel model = null;
            // Ids whose card is missing or fails to load are skipped without raising totalCount,
            // so the last-card test further down may never match; the pending-batch block after
            // the loop then applies the rest.
            if ( DBManager.mCard.queryCardExist(aUUID, Global.DEFAULT_UUID.ALL) ){
            	model = DBManager.mCard.queryCompletedCard(context, aUUID);
                if(model != null){
                	// totalItem counts every loaded card, even if its export fails later; it only
                	// decides the -2 result.
                	totalItem++;
                	boolean favoriteFlag	=	false;
                	// A card is treated as a favorite when any of its categories carries the
                	// FAVORITES GUID, compared ignoring case.
                	for(CategoryModel	cateModel : model.mGroups){
                		if(cateModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.FAVORITES) == 0){
                			favoriteFlag	=	true;
                			break;
                		}
                	}
                	//	1 : add a new raw contact, 2 : update the mapped raw contact
                	model.mType	=	1;
                	
                	//	查詢是否有 Mapping
                	Cursor	systemRawCursor	=	null;
                	
                	// Each raw id mapped to this card and account is checked against the provider;
                	// the first one still present and not deleted is reused and switches mType to
                	// 2. Mapped ids that no longer match a live raw contact are removed from the
                	// mapping, and empty ids are skipped.
                	for(String midKey:DBManager.mMapping.queryRawId(aUUID, accountName, context)){
                		if(midKey == null || midKey.equals(""))
                			continue;
                		
                		systemRawCursor	=	context.getContentResolver().query(RawContacts.CONTENT_URI,
                			new String[] {RawContacts._ID},
                			RawContacts._ID+ " ='"+midKey + "' AND "+ RawContacts.DELETED +"!=1" ,
                			null, 
                			null);
                	
	                	if(systemRawCursor	!=	null){                			
	                		if(systemRawCursor.moveToFirst()){
	                			// The cursor is closed here because the break skips the close that
	                			// follows the if.
	                			model.mRawId		=	systemRawCursor.getString(0);
	                			model.mType			=	2;
	                			systemRawCursor.close();
	                			break;
	                		}else
	                			DBManager.mMapping.deleteRawId(midKey, context);
	                		systemRawCursor.close();
	                	}
                	}
                	
                	//	Start a new batch when the current one is full
                	if (notWithYieldAllowed <= 300 && countBatch % MAX_PER_BATCH != 0) {
                		// Inside an open batch, the card's first operation will be appended at the
                		// current end of operationList, so that size is its index.
                		operationID[countBatch]	=	operationList.size();
                	}else {
						// Reached for the first card (countBatch 0), after 100 cards (100 % 100 ==
						// 0), or after more than 300 data operations; the previous list was
						// already passed to applyBatch under the same conditions, so its buffers
						// are dropped and this card's first operation becomes index 0.
						operationID		=	new int[MAX_PER_BATCH];
						operationType	=	new int[MAX_PER_BATCH];
						operationRawID	=	new String[MAX_PER_BATCH];
						operationCardID	=	new String[MAX_PER_BATCH];
						notWithYieldAllowed			=	0;
						operationList.clear();
						operationList =	new ArrayList<ContentProviderOperation>();
						operationID[0]	=	0;
						countBatch	=	0;
					}
               
                	// A raw contact insert is prepared for every card but only used when mType is
                	// 1; for a mapped card the builder is replaced by the delete further down.
                	builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
                	if(model.mType	==	1){
                		// STARRED is written only on newly created raw contacts; reused ones keep
                		// their current flag.
                		builder.withValue(RawContacts.STARRED, ((favoriteFlag)?1:0));
                		
                		int	model_ID	=	DEVICE_MODEL_TYPE.MODEL_GENERAL;
                		// The device class decides the account columns of the new raw contact;
                		// MODEL_GENERAL takes the caller's account type and name, apart from the
                		// empty-name sync case.
                		model_ID		=	getDeviceModel(context);
                        if(model_ID == DEVICE_MODEL_TYPE.MODEL_MOTO_DEFY){
                        	Account	motoAccount	=	getMotoModelAccount(context, 0);
                        	// Sync-adapter exports, and exports whose account type equals
                        	// MOTO_BLUR_TYPE ignoring case, take the blur path; any other target
                        	// keeps the caller's account type and name.
                        	boolean	isBlur		=	((forSyncAdapter || accountType.compareToIgnoreCase(MOTO_BLUR_TYPE) == 0));
                        	if(isBlur){
                        		if(forSyncAdapter){
                            		// Sync-adapter exports on this device class use the first
                            		// account in the AccountManager list and tag the row with the
                            		// value getMotoBlurLocalID finds for accountType.
                            		builder.withValue(RawContacts.ACCOUNT_TYPE, motoAccount.type);
                            		builder.withValue(RawContacts.ACCOUNT_NAME, motoAccount.name);
                            		Long	localGroupID	=	getMotoBlurLocalID(context, accountType);
                            		// With -1 from getMotoBlurLocalID no SYNC columns are set, but
                            		// the value, -1 included, is still saved as the target
                            		// category when saveCategory is true.
                            		if(localGroupID	>=	0){
                            			builder.withValue(RawContacts.SYNC1, localGroupID);
                            			builder.withValue(RawContacts.SYNC3, "blur");
                            		}
                            		if(saveCategory)
                            			AppPreferenceManager.getInstance().setTargetAccountCategoryID(context, localGroupID);
                            	}else{
                            		// A "com.google" target (any case) is written as given; any
                            		// other target goes to the first account, tagged with the
                            		// SYNC1 of the group whose title prefixes accountName, e.g.
                            		// SYNC3 'EAS:5' when that value is 5.
                            		if(accountType.compareToIgnoreCase("com.google") == 0){
                            			builder.withValue(RawContacts.ACCOUNT_TYPE, accountType);
                            			builder.withValue(RawContacts.ACCOUNT_NAME, accountName);
                            		}else{
                            			builder.withValue(RawContacts.ACCOUNT_TYPE, motoAccount.type);
                                		builder.withValue(RawContacts.ACCOUNT_NAME, motoAccount.name);
                                		Long	defyGroupID	=	getMotoDefyGroupID(context, accountName );
                            			if(defyGroupID	>=	0){
                            				builder.withValue(RawContacts.SYNC1, Long.valueOf(defyGroupID));
                            				builder.withValue(RawContacts.SYNC3, "EAS:"+defyGroupID);
                            			}
                                		if(saveCategory)
                                			AppPreferenceManager.getInstance().setTargetAccountCategoryID(context, defyGroupID);
                            		}
                            	}
                        	}else{
                        		builder.withValue(RawContacts.ACCOUNT_TYPE, accountType);
                        		builder.withValue(RawContacts.ACCOUNT_NAME, accountName);
                        	}
                       	}else if(model_ID == DEVICE_MODEL_TYPE.MODEL_MOTO_DROID ||
                        			model_ID == DEVICE_MODEL_TYPE.MODEL_MOTO_DROID_PRO) {
                        	// Sync-adapter exports use the account of type MOTO_DROIDX_LOCAL, or
                        	// the first account when there is none.
                        	if(forSyncAdapter){
                        		int motoIdx	=	findMotoAccount(context, MOTO_DROIDX_LOCAL);
                        		if(motoIdx	==	-1)	motoIdx	=	0;
                            	Account	motoAccount	=	getMotoModelAccount(context, motoIdx);
                        		builder.withValue(RawContacts.ACCOUNT_TYPE, motoAccount.type);
                        		builder.withValue(RawContacts.ACCOUNT_NAME, motoAccount.name);
                        	}else{
                        		if(accountType.compareToIgnoreCase("com.google") == 0){
                        			builder.withValue(RawContacts.ACCOUNT_TYPE, accountType);
    	                        	builder.withValue(RawContacts.ACCOUNT_NAME, accountName);
                        		}else{
    	                            // The account of type MOTO_DROIDX_EXCHANGE is used; without
    	                            // one the second account in the list (index 1) is taken.
    	                            int	motoIndex	=	findMotoAccount(context, MOTO_DROIDX_EXCHANGE);
    	                        	if(motoIndex == -1){
    	                        		motoIndex	=	1;
    	                        	}
    	                        	Account	motoAccount	=	getMotoModelAccount(context, motoIndex);
    	                        	builder.withValue(RawContacts.ACCOUNT_TYPE, motoAccount.type);
    	                        	builder.withValue(RawContacts.ACCOUNT_NAME, motoAccount.name);
    	                        	Long	defyGroupID		=	-1L;
    	                        	// With exactly one account of the MOTO_BLUR_TYPE string, the
    	                        	// id comes from the group rows. Otherwise the EAS slots stored
    	                        	// in preferences are searched by name first, then the
    	                        	// account's position after the MOTO_DROID_TYPE account is
    	                        	// used, e.g. 1 when one account sits between them.
    	                        	if(getMotoDroidExchangeCount(context)==1){
    	                        		defyGroupID	=	getMotoDroidExchangeID(context);
    	                        	}else{
	                                	defyGroupID	=	getMotoDroidAccountID(context, accountName, accountType, true);
	                                	if(defyGroupID	==	-1){
	                                		defyGroupID	=	getMotoDroidAccountID(context, accountName, accountType, false);
	                                	}
    	                        	}
                                	// SYNC1 and SYNC3 are set even when no id was found, which
                                	// gives SYNC1 -1 and SYNC3 'EAS:-1'.
                                	builder.withValue(RawContacts.SYNC1, defyGroupID);
                            		builder.withValue(RawContacts.SYNC3, "EAS:"+defyGroupID);
                                	// The stored category becomes the _ID of the first non-deleted
                                	// group of the chosen account's type, or -1 when there is
                                	// none.
                                	Long	motoCategory	=	getMotoDroidGroupID(context, motoAccount.type);
                            		if(saveCategory)
                            			AppPreferenceManager.getInstance().setTargetAccountCategoryID(context, motoCategory);
                        		}
                        	}
                       }else{
                        	// A sync-adapter export with an empty, non-null account name creates a
                        	// raw contact with no account; a null name falls through to the
                        	// caller's values.
                        	if(forSyncAdapter && accountName != null && accountName.length() == 0){
                        		builder.withValue(RawContacts.ACCOUNT_TYPE, null);
                        		builder.withValue(RawContacts.ACCOUNT_NAME, null);
                        	}else{
                        		builder.withValue(RawContacts.ACCOUNT_TYPE, accountType);
                        		builder.withValue(RawContacts.ACCOUNT_NAME, accountName);
                        	}
                        }
                        // This insert sits at the index recorded in operationID[countBatch], so
                        // every back reference built for this card points at it.
                        operationList.add(builder.build());
                	}
                	else{
	                	// For an existing contact, data rows of this raw contact and account are
	                	// deleted first, so doExportContact adds the fields again rather than
	                	// piling duplicates onto old rows. The group membership clause is ANDed
	                	// with GROUP_ROW_ID, so only the "My Contacts" membership is removed. The
	                	// eleven MIME types are removed unconditionally.
	                	builder	=	ContentProviderOperation
	    								.newDelete(Data.CONTENT_URI)
	    								.withSelection(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+" =? AND COALESCE("+RawContacts.ACCOUNT_NAME+", ?)=? AND ("+Data.MIMETYPE+"=? OR "
	    												+Data.MIMETYPE + "=? OR " 
	    												+Data.MIMETYPE + "=? OR " 
	    												+Data.MIMETYPE + "=? OR " 
	    												+Data.MIMETYPE + "=? OR "
	    												+Data.MIMETYPE + "=? OR "
	    												+Data.MIMETYPE + "=? OR " 
	    												+Data.MIMETYPE + "=? OR "
	    												+Data.MIMETYPE + "=? OR " 
	    												+Data.MIMETYPE + "=? OR " 
	    												+Data.MIMETYPE + "=? OR ("+Data.MIMETYPE + "=? AND "+GroupMembership.GROUP_ROW_ID+"=?))", 
	    											new String[]{
	    												model.mRawId,
	    												"",
	    												accountName,
	    												syncData[0],
	    												syncData[1],
	    												syncData[2],
	    												syncData[3],
	    												syncData[4],
	    												syncData[5],
	    												syncData[6],
	    												syncData[7],
	    												syncData[8],
	    												syncData[9],
	    												syncData[10],
	    												GroupMembership.CONTENT_ITEM_TYPE,
	    												syncData[11]
	    											});
	                	// The delete takes the index recorded for this card; since mType is 2,
	                	// nothing back-references it and no mapping row is written.
	                	// COALESCE(account_name, '') = accountName lets rows without an account
	                	// match when accountName is empty, e.g. a local contact exported with
	                	// accountName ''.
	                	operationList.add(builder.build());
                	}
                    
                	boolean	isSuccess	=	false;
                	try {
                		// A "com.google" target (any case) or any sync-adapter export is written
                		// in GOOGLE mode; every other account uses EXCHANGE mode.
                		if(accountType.compareToIgnoreCase("com.google") == 0 || forSyncAdapter){
                			isSuccess	=	doExportContact(context, model, operationList, builder, operationID[countBatch], EXPORT_TYPE.GOOGLE);
                		}else {
							isSuccess	=	doExportContact(context, model, operationList, builder, operationID[countBatch], EXPORT_TYPE.EXCHANGE);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						isSuccess	=	false;
					} catch (OperationApplicationException e) {
						e.printStackTrace();
						isSuccess	=	false;
					}
                	
                	if(isSuccess){
                		//	首先如果是 Gmail，看在群組中有沒有 Starred 這個跟 favorite 相對應的特殊 domain
                		if(getSDKVersionNumber() >= 14 &&
                		   !forSyncAdapter &&
                		   favoriteFlag){
                			//	再來，如果有，先找看看 Starred 這個特殊 group 的 id 是多少
                			long	groupID	=	getGmailStarredID(context, accountType, accountName);
                			//	如果有 id
                			if(groupID	!=	-1){
                				// A new contact gets a fresh membership row pointing at the
                				// starred group; for a mapped contact every existing group
                				// membership row of that raw contact is updated to the starred
                				// group instead.
                				if(model.mType	==	1){
                					builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
                					builder.withValueBackReference(Data.RAW_CONTACT_ID,operationID[countBatch]);
                					builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                				}else{
                					builder	=	ContentProviderOperation.newUpdate(Data.CONTENT_URI);
                					builder.withSelection(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID+
                							" =? AND "+
                							Data.MIMETYPE +
                							"=?", new String[] { model.mRawId, 
                						                         GroupMembership.CONTENT_ITEM_TYPE
                													});
                				}
                				notWithYieldAllowed++;
                				// Rows tied to the starred group count toward the 300-operation
                				// threshold like any data row.
                				builder.withValue(GroupMembership.GROUP_ROW_ID, groupID);
                				operationList.add(builder.build());
                			}
                		}
                		//	Join the chosen category, or "My Contacts" when no category is set
	                	if(categoryID	!=	-1L){
	                		// New contacts refer to their raw contact insert by its batch index;
	                		// mapped contacts use their known raw id.
	                		builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
	                		if(model.mType	==	1){
	    	            		builder.withValueBackReference(Data.RAW_CONTACT_ID,operationID[countBatch]);
	    	            	}else{
	    	            		builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	    	            	}
	                		builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
	                		notWithYieldAllowed++;
	                		builder.withValue(GroupMembership.GROUP_ROW_ID, categoryID);
	                		operationList.add(builder.build());
	                	}else{
	                		builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
	                		if(model.mType	==	1){
	    	            		builder.withValueBackReference(Data.RAW_CONTACT_ID,operationID[countBatch]);
	    	            	}else{
	    	            		builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	    	            	}
	                		builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
	                		notWithYieldAllowed++;
	                		builder.withValue(GroupMembership.GROUP_ROW_ID, myContactsID);
	                		operationList.add(builder.build());
	                	}
	                	// The card's bookkeeping is written only after all its operations are
	                	// queued, and countBatch then moves on to the next slot.
	                	operationRawID[countBatch]	=	model.mRawId;
	                	operationType[countBatch]	=	model.mType;
	                	operationCardID[countBatch]	=	aUUID;
                		countBatch++;
                		totalCount++;
                		batchPending	=	true;
                		
                		// Applies when the operation count passed 300, the card completed a
                		// 100-card batch, or every requested id has been queued; e.g. a 250-card
                		// export applies after cards 100, 200 and 250 if no batch passes 300
                		// operations sooner.
                		if(notWithYieldAllowed > 300 || countBatch % MAX_PER_BATCH == 0 || cursorSet.size()==totalCount){
                			try {
    							// Results come back in operation order, so
    							// result[operationID[index]] is the raw contact insert of card
    							// index, and the last path segment of its URI is the new raw
    							// contact id stored in the mapping table.
    							ContentProviderResult[]	result	=	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                    			if(result != null){
                            		for(int index = 0; index < countBatch; index++){
                            			if(operationType[index]	==	1){
                            				DBManager.mMapping.insertMappingTable(operationCardID[index],
                            					result[operationID[index]].uri.getLastPathSegment(), "", accountName, context);
                            			}
                            		}
                            	}
                    			if (fProgressHandler != null)
        						{
    								// One message per applied batch; messageID increases by one
    								// each time, so arg1 reads 1, 2, 3 and so on.
    								fProgressHandler.obtainMessage(MESSAGE_CONTACT_STEP_COUNT, messageID++, 0).sendToTarget();
        						}
    						} catch (RemoteException e) {
    							e.printStackTrace();
    							// A failed batch is logged and marks the export failed, but the
    							// loop still goes on with the following cards.
    							applyFailed	=	true;
    						} catch (OperationApplicationException e) {
    							e.printStackTrace();
    							applyFailed	=	true;
    						} catch (SQLiteException e){
    							e.printStackTrace();
    							applyFailed	=	true;
    						}
                			// Set after every apply attempt. It stays -1 once any batch failed.
                			exportStatus	=	applyFailed ? -1 : 0;
                			// Cleared so the block after the loop does not apply the same list a
                			// second time.
                			batchPending	=	false;
                		}
                	}
            	}
            }
		}
		
		// Applies the batch still pending when the last ids of cursorSet were skipped.
		if(batchPending){
			try {
				ContentProviderResult[]	result	=	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
				// Same mapping step as inside the loop: only cards that created a raw contact
				// (mType 1) get a new mapping row.
				for(int index = 0; result != null && index < countBatch; index++){
					if(operationType[index]	==	1){
						DBManager.mMapping.insertMappingTable(operationCardID[index],
							result[operationID[index]].uri.getLastPathSegment(), "", accountName, context);
					}
				}
				if (fProgressHandler != null)
					fProgressHandler.obtainMessage(MESSAGE_CONTACT_STEP_COUNT, messageID++, 0).sendToTarget();
			} catch (RemoteException e) {
				e.printStackTrace();
				applyFailed	=	true;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				applyFailed	=	true;
			} catch (SQLiteException e){
				e.printStackTrace();
				applyFailed	=	true;
			}
			exportStatus	=	applyFailed ? -1 : 0;
		}
		
		// Return values: -2 means no card could be loaded, 0 means every attempted batch was
		// applied, and -1 means cards loaded but no batch was applied, or a batch failed.
		if(totalItem == 0){
			exportStatus	=	-2;
		}
		LogUtil.writeToLogFile(context,"exportContactAPI End\n");
		
		return	exportStatus;
	}
	
	/**
	 * Returns the _ID of the group titled GroupDefs.STARRED_IN_ANDROID that belongs to
	 * accountName, or -1. Only an account type exactly equal to "com.google" (case-sensitive) is
	 * searched, and rows are matched on account name and title, not on account type.
	 */
	private	static	long	getGmailStarredID(Context	context,
			String	accountType,
			String	accountName){
		long	groupID	=	-1L;
		String[] groupColumn = {
				ContactsContract.Groups.ACCOUNT_TYPE, 
				ContactsContract.Groups.ACCOUNT_NAME, 
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups._ID,
			};
		if(accountType.compareTo("com.google") == 0){
			//	查詢現有群組，以 account_type 區分
			Cursor groupList = context.getContentResolver().query(
					Groups.CONTENT_URI,
	                groupColumn,
	                null,
	                null,
	                Groups.ACCOUNT_TYPE);
			//	首先取得 list
			if (groupList != null)
			{
				while (groupList.moveToNext())
				{
					// Indexes 1, 2 and 3 of groupColumn are account name, title and _ID; the first
					// row with both values matching wins.
					if (groupList.getString(1) != null && 
						groupList.getString(1).compareTo(accountName) == 0){
						if (groupList.getString(2) != null &&
							groupList.getString(2).compareTo(GroupDefs.STARRED_IN_ANDROID)	==	0){
							if(groupList.getString(3)	!=	null){
								groupID	=	groupList.getLong(3);
								break;
							}
						}
					}
				}
				groupList.close();
			}
		}
		return	groupID;
	}
	
	/**
	 * Returns the account at the given position of AccountManager.getAccounts(); callers pass 0, 1
	 * or a position from findMotoAccount, so the list must be at least that long.
	 */
	private	static	Account	getMotoModelAccount(Context context,
			int index){
		AccountManager	accountManager	=	AccountManager.get(context);
		Account	account	=	accountManager.getAccounts()[index];
		return	account;
	}

	/**
	 * Scans groups in _ID order for the first whose account type equals selectedAccount exactly
	 * and whose SYNC1 reads 0, and returns that SYNC1; the result is therefore 0 on a match and -1
	 * otherwise.
	 */
	private static Long	getMotoBlurLocalID(Context context,
			String	selectedAccount){
		Long	modelID	=	-1L;
		
		Cursor cursor = context.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null,
                Groups._ID);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				if(cursor.getString(0)	!=	null	&&
				   cursor.getString(0).compareTo(selectedAccount) == 0	&&
				   cursor.getLong(GROUP_INDEX.SYNC1)	==	0L){
					modelID = cursor.getLong(GROUP_INDEX.SYNC1);
					break;
				}
			}
			cursor.close();
		}
		return	modelID;
	}
	
	/**
	 * Returns SYNC1 of a non-deleted group whose title followed by ':' starts accountName, e.g.
	 * title 'Work' matches 'Work:me'. The loop does not stop at a match, so the one with the
	 * highest _ID wins; -1 when none matches.
	 */
	private static Long	getMotoDefyGroupID(Context context, String accountName){
		Long	modelID	=	-1L;
		Cursor cursor = context.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null,
                Groups._ID);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				//	This is Non-Deleted items
				if(cursor.getLong(GROUP_INDEX.DELETED) == 0L &&
					cursor.getString(GROUP_INDEX.TITLE)	!=	null &&
					accountName.startsWith(cursor.getString(GROUP_INDEX.TITLE)+":")){
					modelID = cursor.getLong(GROUP_INDEX.SYNC1);
				}
			}
			cursor.close();
		}
		return	modelID;
		
	}
	
	/**
	 * Position of the first account whose type equals the given type ignoring case, or -1; the
	 * position is the index getMotoModelAccount expects.
	 */
	private	static int	findMotoAccount(Context context, String type){
		AccountManager	am	=	AccountManager.get(context);
		Account[]	accounts	=	am.getAccounts();
		for(int index = 0; index <	accounts.length;index++){
			if(accounts[index].type.equalsIgnoreCase(type)){
				return	index;
			}
		}
		return	-1;
	}
	/**
	 * Counts accounts whose type equals MOTO_BLUR_TYPE exactly, case-sensitive; 0 when no
	 * AccountManager is available.
	 */
	private	static	int	getMotoDroidExchangeCount(Context	context){
		int	count	=	0;
		
		AccountManager	accountManager	=	AccountManager.get(context);
		if(accountManager	==	null)	return	count;
		Account[]	accounts	=	accountManager.getAccounts();
		for(Account account:accounts){
			if(account.type.compareTo("com.motorola.blur")	==	0)
				count++;
		}
		return	count;
	}
	
	/**
	 * Get moto droid exchange id
	 * @param context
	 * @return 1L 	if no exchange account found
	 * 		   ID	if exchange account found.
	 */
	private static Long	getMotoDroidExchangeID(Context context){
		// The loop keeps going after a match, so the last group row in _ID order with the
		// MOTO_DROID_TYPE account type and a non-null SYNC1 supplies the value.
		Long	modelID	=	1L;
		Cursor cursor = context.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null,
                Groups._ID);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String	accountType	=	cursor.getString(GROUP_INDEX.ACCOUNT_TYPE);
				if (accountType != null &&
					accountType.compareToIgnoreCase(MOTO_DROID_TYPE) == 0)
				{
					if(cursor.getString(GROUP_INDEX.SYNC1) != null){
						modelID = Long.valueOf(cursor.getString(GROUP_INDEX.SYNC1));
					}
				}
			}
			cursor.close();
		}
		return	modelID;
		
	}
	
	/**
	 * Returns the _ID of the first non-deleted group, in _ID order, whose account type equals
	 * selectedAccount exactly, or -1.
	 */
	private static Long	getMotoDroidGroupID(Context context,
			String	selectedAccount){
		Long	modelID	=	-1L;
		
		Cursor cursor = context.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null,
                Groups._ID);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				if(cursor.getLong(GROUP_INDEX.DELETED) == 0L &&
					cursor.getString(GROUP_INDEX.ACCOUNT_TYPE)	!=	null &&
					selectedAccount.compareTo(cursor.getString(GROUP_INDEX.ACCOUNT_TYPE))==0){
					modelID = cursor.getLong(GROUP_INDEX._ID);
		            break;
				}
			}
			cursor.close();
		}
		return	modelID;	
	}
	
	/**
	 * Returns Build.VERSION.SDK_INT, the platform API level; the caller compares it with 14.
	 */
	private	static int	getSDKVersionNumber(){
		int osVersion;
		try {
			osVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
		} catch (NumberFormatException e) {
			osVersion = 0;
		}
		
		return	osVersion;
	}
	
	/**
	 * Finds an id for the account named accountName, either from the EAS slots kept in preferences
	 * (fromDB true) or from its position in the AccountManager list (fromDB false); -1 when
	 * nothing matches.
	 */
	private static Long getMotoDroidAccountID(Context context,
			String	accountName,
			String	accountType,
			boolean	fromDB){
		Long	accountIndex	=	-1L;
		
		if(!fromDB){
			AccountManager	am	=	AccountManager.get(context);
			
			if(am	==	null)
				return	accountIndex;
			
			Account[]	accounts	=	am.getAccounts();
			boolean	hasMother	=	false;
			// accountIndex starts at -1 and grows by one for each account after the first
			// MOTO_DROID_TYPE account. For accounts [A, marker, X, target], the marker sets
			// hasMother, X makes the index 0, target makes it 1 and 1 is returned; a target before
			// the marker returns -1.
			for(Account account:accounts){
				if(hasMother	==	true){
					accountIndex++;
				}
				if(account.type.compareToIgnoreCase(MOTO_DROID_TYPE) == 0){
					hasMother	=	true;
				}
				if(account.type.compareTo(accountType)	==	0	&&
					account.name.compareTo(accountName) == 0)
					return	accountIndex;
			}
		}else{			
			// Preferences hold eight EAS slots, indexes 0 to 7; the first whose stored name equals
			// accountName ignoring case gives the stored id.
			for(int	index =	0; index < 8; index++){
				if(AppPreferenceManager.getInstance().getEASAccountName(context, index)	!=	null &&
					accountName.compareToIgnoreCase(AppPreferenceManager.getInstance()
						.getEASAccountName(context, index)) == 0)
					return	AppPreferenceManager.getInstance().getEASAccountID(context, index);
			}
				
		}
		return	accountIndex;
	}
		
	/**
	 * The model string is tested first, then the first account of either special type decides;
	 * with no AccountManager or no such account the result is MODEL_GENERAL.
	 */
	private	static int	getDeviceModel(Context	context){
		
		if(Build.MODEL.compareToIgnoreCase(SPECIAL_MODEL_TYPE1)	==	0)
			return	DEVICE_MODEL_TYPE.MODEL_MOTO_DROID_PRO;
		
		AccountManager am = AccountManager.get(context);
		if(am	==	null)
			return	DEVICE_MODEL_TYPE.MODEL_GENERAL;
		
		Account[]	accounts	=	am.getAccounts();
		if(accounts	!=	null){
			for(Account account: accounts){
				if(account.type.compareToIgnoreCase(SPECIAL_MODEL_TYPE2) == 0){
					return	DEVICE_MODEL_TYPE.MODEL_MOTO_DEFY;
				}else if(account.type.compareToIgnoreCase(SPECIAL_MODEL_TYPE3) == 0){
					return DEVICE_MODEL_TYPE.MODEL_MOTO_DROID;
				}
			}
		}
		
		return	DEVICE_MODEL_TYPE.MODEL_GENERAL;
	}
	
    /**
     * Append the data rows of a card to the operation list.
     * @param context
     * @param model                    : The card to be written.
     * @param operationList            : The batch the operations are added to.
     * @param builder
     * @param rawContactIndex          : Index of the raw contact insert in the batch.
     * @param exportMode               : EXPORT_TYPE.GOOGLE or EXPORT_TYPE.EXCHANGE.
     * @return
     */
    public static boolean doExportContact(Context context, CardModel model, 
    									ArrayList<ContentProviderOperation> operationList,
    									ContentProviderOperation.Builder builder,
    									int rawContactIndex,
    									int	exportMode)  	throws RemoteException, OperationApplicationException{
        // Every row built here targets the raw contact through a back reference to rawContactIndex
        // for new contacts (mType 1) or through mRawId for mapped ones, and raises
        // notWithYieldAllowed. The builder argument is overwritten before it is used.
        String fileName = ImageManager.getProfileImagePath(model.mID);
    	
    	// The profile photo is added only when a path is known and the file exists, and it is
    	// marked as the super-primary photo.
    	if(fileName != null && fileName.length() > 0){
    		File	profPhotoFile	=	new File(fileName);
			if(profPhotoFile.exists()){
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
	    		if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
	            builder.withValue(Data.IS_SUPER_PRIMARY, 1);
	            builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
	            notWithYieldAllowed++;
	            try{
	            	InputStream	inputStream	=	new FileInputStream(profPhotoFile);
	            	// The buffer is sized from available() and filled until available() reports 0;
	            	// if reading throws, the error is printed and the row is still added, without
	            	// PHOTO bytes.
	            	byte[]	photoBytes	=	new byte[inputStream.available()];
	            	while(inputStream.available() >0 ){
	            		if(inputStream.read(photoBytes) == -1)
	            			break;
	            	}
	            	builder.withValue(Photo.PHOTO, photoBytes);
	            	inputStream.close();
	            }catch(IOException e){
	            	e.printStackTrace();
	            }
	            operationList.add(builder.build());
			}
    	}
       
		// Localised 'other' label, used for other-type addresses and for IM entries with an
		// unknown protocol.
		String otherLabel = context.getResources().getString(R.string.Com_Other);
		
		//	Name, only the first one is exported
		if (model.mNormalizedFields.get(0).size() > 0) 
		{
			// Name mData holds prefix at 0, given at 1, middle at 2, family at 3 and suffix at 4,
			// with phonetic given and family names at 5 and 7; the phonetic parts are written only
			// in GOOGLE mode.
			for(CardFieldModel	name	:	model.mNormalizedFields.get(0)){
	    		builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
                builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                notWithYieldAllowed++;
				builder.withValue(StructuredName.FAMILY_NAME, name.mData[3]);
	        	builder.withValue(StructuredName.GIVEN_NAME, name.mData[1]);
	        	builder.withValue(StructuredName.PREFIX, name.mData[0]);
	        	builder.withValue(StructuredName.MIDDLE_NAME, name.mData[2]);
	        	builder.withValue(StructuredName.SUFFIX, name.mData[4]);
	        	if(exportMode	==	EXPORT_TYPE.GOOGLE){
	        		builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, name.mData[5]);
	        		builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, name.mData[7]);
	        	}
				operationList.add(builder.build());
				break;
			}
		}
		
		//	Nickname
		if (model.mNormalizedFields.get(10).size() > 0)
		{
			for (CardFieldModel nickname : model.mNormalizedFields.get(10))
			{
				// Null or empty nicknames produce no row and do not raise the counter.
				String	nicknameStr	=	nickname.mValue;
				if(nicknameStr == null || nicknameStr.length() == 0)
					continue;
				
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
	            builder.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
	            notWithYieldAllowed++;
	            builder.withValue(Nickname.NAME, nicknameStr);
	            builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
				operationList.add(builder.build());
			}
		}

		//	Address
		if (model.mNormalizedFields.get(4).size() > 0)
		{
			// Per-card caps used only in EXCHANGE mode: at most one work, one home and one other
			// address, and later ones of the same type are dropped. GOOGLE mode adds every
			// address.
			int workCount	=	1;
			int homeCount	=	1;
			int otherCount	=	1;
			
			for (CardFieldModel	address : model.mNormalizedFields.get(4))
			{
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
                builder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                notWithYieldAllowed++;
				// Address mData order is street, city, region, postcode, country.
				builder.withValue(StructuredPostal.STREET, address.mData[0]);
				builder.withValue(StructuredPostal.CITY, address.mData[1]);
				builder.withValue(StructuredPostal.REGION, address.mData[2]);
				builder.withValue(StructuredPostal.POSTCODE, address.mData[3]);
				builder.withValue(StructuredPostal.COUNTRY, address.mData[4]);
				// Subtypes 301, 302 and 303 map to work, home and other; any other subtype becomes
				// a custom row labelled UNKNOW_LABEL in GOOGLE mode and is dropped in EXCHANGE
				// mode, though the counter was already raised.
				switch (address.mSubtype)
				{
					case 301:
						builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    workCount	>	0){
							operationList.add(builder.build());
							workCount--;
						}
						break;
					case 302:
						builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    homeCount	>	0){
							operationList.add(builder.build());
							homeCount--;
						}
						break;
					case 303:
						builder.withValue(StructuredPostal.LABEL, otherLabel);
						builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    otherCount	>	0){
							operationList.add(builder.build());
							otherCount--;
						}
						break;
					default:
						if(exportMode	==	EXPORT_TYPE.GOOGLE){
							builder.withValue(StructuredPostal.LABEL, UNKNOW_LABEL);
							builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
							operationList.add(builder.build());
						}
						break;
				}
			}
		}

		//	Organization, only the first one is exported
		if (model.mNormalizedFields.get(3).size() > 0) 
		{
			for (CardFieldModel	organization : model.mNormalizedFields.get(3))
			{
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
				builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
	            notWithYieldAllowed++;
			    // Organization mData gives the title from index 6, the company from 1 and the
			    // department from 4; the row is always typed as work.
			    builder.withValue(Organization.TITLE, organization.mData[6]);
			    builder.withValue(Organization.COMPANY, organization.mData[1]);
			    builder.withValue(Organization.DEPARTMENT, organization.mData[4]);
			    builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
			    operationList.add(builder.build());
				break;
			}
		}

		//	Email
		if (model.mNormalizedFields.get(2).size() > 0) 
		{
			// Same EXCHANGE caps as for addresses: one work, one home and one other email per
			// card, e.g. a second work email is dropped.
			int workCount	=	1;
			int homeCount	=	1;
			int otherCount	=	1;
			
			for (CardFieldModel	email : model.mNormalizedFields.get(2))
			{				
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
                builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                notWithYieldAllowed++;
				builder.withValue(Email.DATA, email.mValue);
				// Subtypes 701 to 703 map to work, home and other; unknown subtypes are kept only
				// in GOOGLE mode, with the custom label.
				switch (email.mSubtype)
				{
					case 701:
						builder.withValue(Email.TYPE, Email.TYPE_WORK);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    workCount	>	0){
							operationList.add(builder.build());
							workCount--;
						}
						break;
					case 702:
						builder.withValue(Email.TYPE, Email.TYPE_HOME);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    homeCount	>	0){
							operationList.add(builder.build());
							homeCount--;
						}
						break;
					case 703:
						builder.withValue(Email.TYPE, Email.TYPE_OTHER);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    otherCount	>	0){
							operationList.add(builder.build());
							otherCount--;
						}
						break;
					default:
						if(exportMode	==	EXPORT_TYPE.GOOGLE){
							builder.withValue(Email.LABEL, UNKNOW_LABEL);
							builder.withValue(Email.TYPE, Email.TYPE_CUSTOM);
							operationList.add(builder.build());
						}
						break;
				}
			}
		}
        
		//	Phone
		if (model.mNormalizedFields.get(1).size() > 0) 
		{
			// EXCHANGE caps per card: two work, two home and one each of mobile, pager, work fax
			// and home fax, so three work numbers keep the first two. Main (604), other (609) and
			// the custom-labelled 605 and 611 numbers are written only in GOOGLE mode.
			int mobileCount		=	1;
			int pagerCount		=	1;
			int faxWorkCount	=	1;
			int faxHomeCount	=	1;
			int workCount		=	2;
			int	homeCount		=	2;		
			
			for (CardFieldModel	phone : model.mNormalizedFields.get(1))
			{
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
                builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                notWithYieldAllowed++;
				builder.withValue(Phone.NUMBER, phone.mValue);
				switch (phone.mSubtype)
				{
					case 601:
						builder.withValue(Phone.TYPE, Phone.TYPE_WORK);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    workCount	>	0){
							operationList.add(builder.build());
							workCount--;
						}
						break;
					case 602:
						builder.withValue(Phone.TYPE, Phone.TYPE_HOME);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    homeCount	>	0){
							operationList.add(builder.build());
							homeCount--;
						}
						break;
					case 603:
						builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    mobileCount	>	0){
							operationList.add(builder.build());
							mobileCount--;
						}
						break;
					case 604:
						builder.withValue(Phone.TYPE, Phone.TYPE_MAIN);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						break;
					case 605:
						if(exportMode	==	EXPORT_TYPE.GOOGLE){
							builder.withValue(Phone.LABEL, context.getResources().getString(R.string.Com_FieldSubType_IPhone));
							builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
							operationList.add(builder.build());
						}
						break;
					case 606:
						builder.withValue(Phone.TYPE, Phone.TYPE_PAGER);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    pagerCount	>	0){
							operationList.add(builder.build());
							pagerCount--;
						}
						break;
					case 607:
						builder.withValue(Phone.TYPE, Phone.TYPE_FAX_WORK);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
					    		faxWorkCount	>	0){
							operationList.add(builder.build());
							faxWorkCount--;
						}
						break;
					case 608:
						builder.withValue(Phone.TYPE, Phone.TYPE_FAX_HOME);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						else if(exportMode	==	EXPORT_TYPE.EXCHANGE	&&
							    faxHomeCount	>	0){
							operationList.add(builder.build());
							faxHomeCount--;
						}
						break;
					case 609:
						builder.withValue(Phone.TYPE, Phone.TYPE_OTHER);
						if(exportMode	==	EXPORT_TYPE.GOOGLE)
							operationList.add(builder.build());
						break;
					case 611:
						if(exportMode	==	EXPORT_TYPE.GOOGLE){
							builder.withValue(Phone.LABEL, context.getResources().getString(R.string.Com_FieldSubType_GoogleVoice));
							builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
							operationList.add(builder.build());
						}
						break;
					default:
						if(exportMode	==	EXPORT_TYPE.GOOGLE){
							builder.withValue(Phone.LABEL, UNKNOW_LABEL);
							builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
							operationList.add(builder.build());
						}
						break;
				}
			}
		}

		//	Website
		if (model.mNormalizedFields.get(5).size() > 0) 
		{			
			// Both modes write subtypes 801, 809 and 810 as homepage, blog and profile rows; work
			// (802), home (803) and unknown subtypes are written only in GOOGLE mode, unknown ones
			// as other.
			for (CardFieldModel	website : model.mNormalizedFields.get(5))
			{
				if (model.mType == 1)
				{
					builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            	builder.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				} else
				{
					builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
					builder.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				}
				notWithYieldAllowed++;
				builder.withValue(Website.DATA1, website.mValue);
				switch (website.mSubtype)
				{
				case 801:
					builder.withValue(Website.TYPE, Website.TYPE_HOMEPAGE);
					operationList.add(builder.build());
					break;
				case 802:
					builder.withValue(Website.TYPE, Website.TYPE_WORK);
					if(exportMode	==	EXPORT_TYPE.GOOGLE)
						operationList.add(builder.build());
					break;
				case 803:
					builder.withValue(Website.TYPE, Website.TYPE_HOME);
					if(exportMode	==	EXPORT_TYPE.GOOGLE)
						operationList.add(builder.build());
					break;
				case 809:
					builder.withValue(Website.TYPE, Website.TYPE_BLOG);
					operationList.add(builder.build());
					break;
				case 810:
					builder.withValue(Website.TYPE, Website.TYPE_PROFILE);
					operationList.add(builder.build());
					break;
				default:
					if(exportMode	==	EXPORT_TYPE.GOOGLE){
						builder.withValue(Website.TYPE, Website.TYPE_OTHER);
						operationList.add(builder.build());
					}
					break;
				}
			}
		}

		//	IM
		if(	exportMode	==	EXPORT_TYPE.GOOGLE	&&
			model.mNormalizedFields.get(6).size() > 0)
		{
			// Subtypes 901 to 908 pick a built-in protocol; anything else becomes an other-type
			// row labelled with otherLabel and CUSTOM_PROTOCOL -1.
			for (CardFieldModel im : model.mNormalizedFields.get(6))
			{
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
                builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                notWithYieldAllowed++;
                builder.withValue(Im.DATA, im.mValue);
				switch (im.mSubtype)
				{
				case 901:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_SKYPE);
					operationList.add(builder.build());
					break;
				case 902:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_MSN);
					operationList.add(builder.build());
					break;
				case 903:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_YAHOO);
					operationList.add(builder.build());
					break;
				case 904:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_ICQ);
					operationList.add(builder.build());
					break;
				case 905:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_QQ);
					operationList.add(builder.build());
					break;
				case 906:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_JABBER);
					operationList.add(builder.build());
					break;
				case 907:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_GOOGLE_TALK);
					operationList.add(builder.build());
					break;
				case 908:
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_AIM);
					operationList.add(builder.build());
					break;
				default:
					builder.withValue(Im.TYPE, Im.TYPE_OTHER);
					builder.withValue(Im.LABEL, otherLabel);
					builder.withValue(Im.CUSTOM_PROTOCOL, -1);
					operationList.add(builder.build());
					break;
				}
			}
		}
		
		//	Event, exported as birthday
		if(exportMode	==	EXPORT_TYPE.GOOGLE	&&
			model.mNormalizedFields.get(8).size() > 0){
			for(CardFieldModel	cardField	:	model.mNormalizedFields.get(8)){
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
                builder.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                notWithYieldAllowed++;
                // The card value is converted by DateTimeUtil into the provider's date text, and
                // each entry of list 8 yields its own row.
                builder.withValue(Event.START_DATE, DateTimeUtil.convertSystemContactDateToString(cardField.mValue));
                builder.withValue(Event.TYPE, Event.TYPE_BIRTHDAY);
                operationList.add(builder.build());
			}
		}
		
		//	Event, by subtype
		if(exportMode	==	EXPORT_TYPE.GOOGLE	&&
			model.mNormalizedFields.get(9).size() > 0){
			for(CardFieldModel	cardField	:	model.mNormalizedFields.get(9)){
				builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if(model.mType	==	1){
	            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
	            }else{
	            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
	            }
                builder.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                notWithYieldAllowed++;
                builder.withValue(Event.START_DATE, DateTimeUtil.convertSystemContactDateToString(cardField.mValue));
                // Only subtypes 1002 (anniversary) and 1003 (other) produce a row; other subtypes
                // are skipped, although the counter was already raised.
                switch (cardField.mSubtype)
				{
                	case 1002:
                		builder.withValue(Event.TYPE, Event.TYPE_ANNIVERSARY);
                		operationList.add(builder.build());
                		break;
                	case 1003:
                		builder.withValue(Event.TYPE, Event.TYPE_OTHER);
                		operationList.add(builder.build());
                		break;
				}
			}
		}

		//	Company registration number
		String	noteStr	=	"";
		// Registration numbers and business-card texts are merged into one string, so the contact
		// gets at most one note row; each number becomes the localised label, ': ', the value and
		// a newline.
		if (model.mNormalizedFields.get(11).size() > 0) 
		{
			for (CardFieldModel re : model.mNormalizedFields.get(11))
			{
				if(re.mValue !=null && re.mValue.length() >0)
					noteStr	+=	context.getResources().getString(R.string.Com_FieldType_CompanyRegistrationNumber) + ": " 
			            + re.mValue	+	"\n";
			}
		}

		//	BusinessCard
		if (model.mNormalizedFields.get(12).size() > 0) 
		{
			for (CardFieldModel businessCard : model.mNormalizedFields.get(12))
			{
				// Business-card values are appended after the registration lines without any
				// separator between them.
				if(businessCard.mValue != null && businessCard.mValue.length() > 0)
					noteStr	+=	businessCard.mValue;
			}
		}
        
		//	Note
		if(noteStr.length() > 0){
			// No note row is written when both sources were empty.
			builder	=	ContentProviderOperation.newInsert(Data.CONTENT_URI);
			if(model.mType	==	1){
            	builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex);
            }else{
            	builder.withValue(Data.RAW_CONTACT_ID, model.mRawId);
            }
            builder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            notWithYieldAllowed++;
            builder.withValue(Note.NOTE, noteStr);
            operationList.add(builder.build());
		}
	
		// Reaching the end always reports success; the caller sees failure only through the
		// declared exceptions.
		return true;
    }
}

/*
 * Lets the user pick, from a tree of the accounts that share company contacts with them and each
 * account's categories with contact counts, the account or category to store as the public default
 * before CompanyActivity opens. AccountListTask fetches the accounts and posts them to mHandler.
 * The handler builds in mNoteList one root of type ALL whose children are ACCOUNT nodes, then
 * attaches a new AccountSelectorAdapter. The same handler takes node messages: what 0 reloads the
 * accounts or one account's categories, and what 1 saves the choice. Each task blocks its worker
 * thread, polling a volatile flag until its Retrofit callback clears it.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.accountpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CompanyActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.company.main.ShareAccountComparator;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountsShareContactToMe;
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;
import com.zenvetia.retrofit.models.ContactNumberOfCategoriesRequest;
import com.zenvetia.retrofit.models.GuidWithData;
import com.zenvetia.retrofit.results.AccountsShareToMeResponseResult;
import com.zenvetia.retrofit.results.BooleanResponseResult;
import com.zenvetia.retrofit.results.ListResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fields below hold the tree and the current selection, which the handler, the click listener
 * and the three AsyncTask subclasses all read and replace; after each load a new adapter is built
 * from whatever mNoteList holds at that moment.
 */
public class AccountSelectorFragment extends Fragment {
	private Activity mActivity;
	private RecyclerView mListViewItemList = null;
	/**
	 * The picker tree. Once loaded it holds one root of type ALL at index 0, and every task
	 * reaches the accounts through mNoteList.get(0).mChildren. Any code that adds a new root must
	 * clear the list first, or the old root stays at index 0 and is the one the tasks read.
	 */
	private ArrayList<AccountCategoryNode> mNoteList = new ArrayList<AccountCategoryNode>();
	/**
	 * One dialog is reused for every load; it is shown before a task starts and dismissed in that
	 * task's onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * GUID of the last account opened or chosen through the handler or tapped in the list; it
	 * equals SHARED_ALL_NODE_GUID after the root itself was chosen.
	 */
	private String mSelectedAccountGuid = "";
	/**
	 * GUID the adapter highlights and expands. It is emptied when an account is opened, and the
	 * reload code then highlights mSelectedAccountGuid instead.
	 */
	private String mSelectedCategoryGuid = "";
	private AccountSelectorAdapter mCategorySelectorAdapter;
	/**
	 * Set just before CompanyActivity is started, so the next onResume reloads data rather than
	 * only rebuilding the adapter.
	 */
	private boolean mIsReloadCategory = false;
	private boolean mIsOwnerFirst = false;
	/**
	 * Set only by AccountListTask on servers with major version 7 or more; when true,
	 * LoadAccountCategoryTask shows -1 as the count of every account other than the one it loads.
	 */
	private boolean mIsSimplifyUI = false;
	/**
	 * Account list from the last AccountListTask result; what-1 messages look up the chosen
	 * account's display name here.
	 */
	private ArrayList<AccountsShareContactToMe> mSharedAccounts;
	
	public static synchronized AccountSelectorFragment newInstance() {
		AccountSelectorFragment fragment = new AccountSelectorFragment();
		return fragment;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The tasks and listeners call setResult, finish and getResources on this activity, so
        // they rely on the fragment having been attached.
        mActivity = activity;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View aView = inflater.inflate(R.layout.fragment_account_selector,
				container, false);

		if (savedInstanceState != null) {
			mIsOwnerFirst = savedInstanceState.getBoolean("OWNER_FIRST", false);
		}
		FrameLayout aBackButton = (FrameLayout) aView.findViewById(R.id.frameLayout_BackButton);
		aBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back leaves with RESULT_CANCELED; a default already written to preferences by a
				// what-1 message is not undone.
				mActivity.setResult(Activity.RESULT_CANCELED);
				mActivity.finish();
			}
		});
		
		TextView aTitle = (TextView) aView.findViewById(R.id.textView_GroupName);
		aTitle.setText(R.string.Data_selector_account_title);
		
		mListViewItemList = (RecyclerView) aView.findViewById(R.id.listView_ItemList);
		mListViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));
		
		// Starts with the root selected, so the handler highlights and expands it once the account
		// list arrives.
		mSelectedCategoryGuid = GroupDefs.SHARED_ALL_NODE_GUID;
		// The handler appends a new root rather than replacing one, so the list must be empty
		// before AccountListTask runs.
		mNoteList.clear();
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
		}

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
		mProgressDialog.show();
		// Runs on the thread pool, so it is not queued behind other AsyncTasks on the default
		// serial executor; the result reaches mHandler as EXECUTE_TASK_DONE.
		new AccountListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return aView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A null adapter means the first account load has not reached the handler yet; the handler
		// will build the adapter, so nothing is done here.
		if (mCategorySelectorAdapter == null)
			return;
		// Set when a what-1 choice started CompanyActivity, so coming back reloads the selected
		// part of the tree.
		if (mIsReloadCategory) {
			mIsReloadCategory = false;
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mActivity);
			}

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
			mProgressDialog.show();
			// If the root was the last chosen node, the whole account list is fetched again,
			// cleared first for the same reason as in onCreateView; otherwise only the selected
			// account's categories and counts are reloaded in place.
			if (mSelectedAccountGuid != null && mSelectedAccountGuid.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
				mNoteList.clear();
				new AccountListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
			}
		} else {
			// Without a pending reload, a new adapter is built from the tree already in memory and
			// the selection is highlighted and expanded again, with no request; a selected
			// category wins over the selected account.
			try {
				mCategorySelectorAdapter = new AccountSelectorAdapter(mActivity, mNoteList, 0, mOnClickListener);
				mCategorySelectorAdapter.setHandler(mHandler);
				mListViewItemList.setAdapter(mCategorySelectorAdapter);
				if (mSelectedCategoryGuid != null && mSelectedCategoryGuid.length() > 0) {
					mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
					mCategorySelectorAdapter.expandOrCollapse(mSelectedCategoryGuid);
				} else {
					mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
					mCategorySelectorAdapter.expandOrCollapse(mSelectedAccountGuid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
		
	/**
	 * Handed to every adapter; it expects the tapped view's tag to be an AccountCategoryNode. A
	 * tap only moves the highlight, and an ACCOUNT row also becomes the selected account.
	 * notifyDataSetChanged redraws the rows, and nothing is loaded.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AccountCategoryNode aSelectedNode = (AccountCategoryNode) v.getTag();
			if (aSelectedNode != null) {
				if (aSelectedNode.mType.compareToIgnoreCase("ACCOUNT") == 0) {
					mSelectedAccountGuid = aSelectedNode.getGUID();
				}
				mSelectedCategoryGuid = aSelectedNode.getGUID();
				mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
				mCategorySelectorAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private boolean isFragmentAlive() {
		// True only while the activity exists and is not finishing and the fragment is added, not
		// being removed and not detached; the tasks check it before dismissing the dialog.
		return !(mActivity == null || mActivity.isFinishing() || !(isAdded()) || isRemoving() || isDetached());
	}
	
	/**
	 * Same exit as the back button: RESULT_CANCELED, then the activity closes.
	 */
	public void saveGroup() {
		mActivity.setResult(Activity.RESULT_CANCELED);
		mActivity.finish();
	}
	
	/**
	 * Built with the no-argument constructor, so it uses the looper of the thread that constructs
	 * the fragment. Account lists become tree nodes here, and node messages turn into loads or
	 * saved choices.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message aMessage) {
			// EXECUTE_TASK_DONE is sent by AccountListTask. Messages with what 0 and 1 carry a
			// node in obj; this file never sends them and only handles them, with the handler also
			// given to each adapter.
			switch (aMessage.what) {
			case AccountListTask.EXECUTE_TASK_DONE:
				// AccountListTask attaches a list only when it is non-empty, with arg1 set to 0.
				if (aMessage.arg1 >= 0 && aMessage.obj != null) {
					ArrayList<AccountsShareContactToMe> aSharedAccounts = (ArrayList<AccountsShareContactToMe>) aMessage.obj;
					mSharedAccounts = aSharedAccounts;
					AccountCategoryNode aRootNode = new AccountCategoryNode();
					aRootNode.mContactCount = 0;
					aRootNode.mGUID = GroupDefs.SHARED_ALL_NODE_GUID;
					aRootNode.mParent = null;
					aRootNode.mName = mActivity.getResources().getString(R.string.Com_SharedCompanyContacts);
					aRootNode.mType = "ALL";
					
					AccountCategoryNode aOwnerNode = null;
					String aOwnerGUID = AppPreferenceManager.getInstance().getUserGUID(getActivity());
					// Accounts are sorted with ShareAccountComparator, then the user's own account
					// is held back and put at index 0. Example: sorted A(5), Me(3), B(2) give
					// children Me, A, B and a root count of 5 + 3 + 2 = 10.
					Collections.sort(aSharedAccounts, new ShareAccountComparator());
					long aTotalContactCount = 0;
					for(AccountsShareContactToMe aAccount : aSharedAccounts) {
						AccountCategoryNode aAccountNode = new AccountCategoryNode();
						aAccountNode.mContactCount = aAccount.sharedContactCount;
						aAccountNode.mGUID = aAccount.accountGuid;
						aAccountNode.mParent = aRootNode;
						aAccountNode.mName = aAccount.accountName;
						aAccountNode.mParentCategoryGUID = aRootNode.mGUID;
						aAccountNode.mType = "ACCOUNT";
						// Matched against the user GUID from preferences, ignoring case. If
						// several accounts match, each replaces the previous one as owner, so only
						// the last is listed.
						if (aAccountNode.mGUID.compareToIgnoreCase(aOwnerGUID) == 0) {
							aOwnerNode = aAccountNode;
						} else {
							aRootNode.mChildren.add(aAccountNode);
						}
						aTotalContactCount += aAccount.sharedContactCount;
					}
					aRootNode.mContactCount = aTotalContactCount;

					// The user's own account is always listed first
					if (aOwnerNode != null) {
						aRootNode.mChildren.add(0, aOwnerNode);
					}
					// Appended, not set, which is why every path that starts AccountListTask
					// clears mNoteList first.
					mNoteList.add(aRootNode);
					// Update UI
					try {
						// A new adapter is made on each load. The highlight GUID is set before
						// setAdapter and the node is expanded after it.
						mCategorySelectorAdapter = new AccountSelectorAdapter(mActivity, mNoteList, 0, mOnClickListener);
						mCategorySelectorAdapter.setHandler(mHandler);
						mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
						mListViewItemList.setAdapter(mCategorySelectorAdapter);
						
						mCategorySelectorAdapter.expandOrCollapse(mSelectedCategoryGuid);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Reached for any negative code, or for a non-negative one with no list: the
					// mapped message is shown and the activity closes with RESULT_OK.
					String aErrorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, aMessage.arg1);
					Toast.makeText(mActivity, aErrorMessage, Toast.LENGTH_SHORT).show();
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
				break;
			// A node is opened for browsing. The root refetches all accounts, an ACCOUNT fetches
			// its categories and counts, and any other node type only changes the adapter's
			// highlighted GUID.
			case 0:
				if (aMessage.obj != null) {
					AccountCategoryNode aNode = (AccountCategoryNode) aMessage.obj;
					mSelectedCategoryGuid = aNode.mGUID;
					mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
					// The root reloads through LoadCompanyAccountTask, which rebuilds mNoteList in
					// its own callback and its onPostExecute rather than through this handler.
					if (aNode != null && aNode.mGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
						if (mProgressDialog == null) {
							mProgressDialog = new ProgressDialog(mActivity);
						}
						
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
						mProgressDialog.show();
						
						mSelectedAccountGuid = aNode.mGUID;
						mSelectedCategoryGuid = "";
						new LoadCompanyAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else if (aNode != null && aNode.mType.compareToIgnoreCase("ACCOUNT") == 0) {
						if (mProgressDialog == null) {
							mProgressDialog = new ProgressDialog(mActivity);
						}

						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
						mProgressDialog.show();
						
						mSelectedAccountGuid = aNode.mGUID;
						mSelectedCategoryGuid = "";
						// The category GUID was just emptied, so when loading ends the adapter
						// highlights and expands the account itself.
						new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
					}
				}
				break;
			// A node is confirmed as the public default. Each branch writes the category name, the
			// category GUID and the default GUID, and, through mSharedAccounts, the account name.
			// It then sets mIsReloadCategory and opens CompanyActivity. The branches differ in
			// which GUID goes into which preference.
			case 1:
				if (aMessage.obj != null) {
					AccountCategoryNode aNode = (AccountCategoryNode) aMessage.obj;
					mSelectedCategoryGuid = aNode.mGUID;
					mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
					if (aNode != null && aNode.mGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
						mSelectedAccountGuid = aNode.mGUID;
						mSelectedCategoryGuid = "";
						AppPreferenceManager.getInstance().setPublicDefaultCategoryName(mActivity, aNode.mName);
						AppPreferenceManager.getInstance().setPublicDefaultCategoryGUID(mActivity, mSelectedAccountGuid);
						AppPreferenceManager.getInstance().setPublicDefaultGUID(mActivity, mSelectedCategoryGuid);
						// The display name is looked up by account GUID; with no match in
						// mSharedAccounts the stored default name is left as it was.
						for (AccountsShareContactToMe aAccount : mSharedAccounts) {
							if (aAccount.accountGuid.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
								AppPreferenceManager.getInstance().setPublicDefaultName(mActivity, aAccount.accountName);
								break;
							}
						}
						mIsReloadCategory = true;
						mActivity.startActivity(new Intent(mActivity, CompanyActivity.class));
					} else if (aNode != null && aNode.mType.compareToIgnoreCase("ACCOUNT") == 0) {
						mSelectedAccountGuid = aNode.mGUID;
						mSelectedCategoryGuid = "";
						// An account pick stands for all of its contacts, so the category name is
						// the localized all-contacts label and the category GUID is empty.
						AppPreferenceManager.getInstance().setPublicDefaultCategoryName(mActivity, getResources().getString(R.string.Com_AllContacts));
						AppPreferenceManager.getInstance().setPublicDefaultCategoryGUID(mActivity, mSelectedCategoryGuid);
						AppPreferenceManager.getInstance().setPublicDefaultGUID(mActivity, mSelectedAccountGuid);
						for (AccountsShareContactToMe aAccount : mSharedAccounts) {
							if (aAccount.accountGuid.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
								AppPreferenceManager.getInstance().setPublicDefaultName(mActivity, aAccount.accountName);
								break;
							}
						}
						mIsReloadCategory = true;
						mActivity.startActivity(new Intent(mActivity, CompanyActivity.class));
					} else {
						// Find root account
						AccountCategoryNode aRootNode = findAccountTypeNode(aNode);
						if (aRootNode != null) {
							mSelectedAccountGuid = aRootNode.mGUID;
						}
						AppPreferenceManager.getInstance().setPublicDefaultCategoryName(mActivity, aNode.mName);
						AppPreferenceManager.getInstance().setPublicDefaultCategoryGUID(mActivity, mSelectedCategoryGuid);
						AppPreferenceManager.getInstance().setPublicDefaultGUID(mActivity, mSelectedAccountGuid);
						for (AccountsShareContactToMe aAccount : mSharedAccounts) {
							if (aAccount.accountGuid.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
								AppPreferenceManager.getInstance().setPublicDefaultName(mActivity, aAccount.accountName);
								break;
							}
						}
						mIsReloadCategory = true;
						mActivity.startActivity(new Intent(mActivity, CompanyActivity.class));
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Walks up from a category to the ACCOUNT node above it, and returns null when none is met.
	 * Each pass tests the current node's parent and then moves up one level, so every ancestor is
	 * tested.
	 */
	private static AccountCategoryNode findAccountTypeNode(AccountCategoryNode aCategoryNode) {
		AccountCategoryNode aAccountNode = null;
		AccountCategoryNode aCurrentNode = aCategoryNode;
		// The start node itself is never tested. Passing an ACCOUNT node checks only its parent,
		// the root of type ALL, and so returns null.
		while(aCurrentNode != null && aCurrentNode.mParent != null) {
			if (aCurrentNode.mParent.mType != null &&
					aCurrentNode.mParent.mType.compareToIgnoreCase("ACCOUNT") == 0) {
				aAccountNode = aCurrentNode.mParent;
				break;
			}
			aCurrentNode = aCurrentNode.mParent;
		}
		return aAccountNode;
	}
	
	/**
	 * Sets the contact count of the first node whose GUID matches, ignoring case, and returns that
	 * node; returns null when nothing in the lists matches. A whole level is searched before any
	 * child list, and child lists are searched in order; nodes with a null GUID are skipped.
	 * Example: with children Unfiled, UNDOWNLOAD and Sales holding East, East's GUID misses the
	 * top level, then Sales's children are searched and East's count is set.
	 */
	private static AccountCategoryNode updateNode(List<AccountCategoryNode> aNoteList, String aNodeGuid, long aCotnactNumber) {
		AccountCategoryNode aNode = null;
		for(AccountCategoryNode aItem : aNoteList) {
			if (aItem.mGUID != null && aItem.mGUID.compareToIgnoreCase(aNodeGuid) == 0) {
				aNode = aItem;
				aItem.mContactCount = aCotnactNumber;
				return aNode;
			}
		}
		for(AccountCategoryNode aItem : aNoteList) {
			if (aItem.getChildren() != null && aItem.getChildren().size() > 0) {
				aNode = updateNode(aItem.getChildren(), aNodeGuid, aCotnactNumber);
				if (aNode != null) {
					return aNode;
				}
			}
		}
		
		return aNode;
	}
	
	/**
	 * Picks the categories that sit directly under the account: those with no parent GUID, and
	 * those whose parent is the category of type ALL, passed as aRootNodeGuid. The chosen list and
	 * every subtree below it are then sorted by sortName.
	 */
	private static ArrayList<AccountCategoryNode> getRootNodes(List<AccountCategoryNode> aCategories, final String aRootNodeGuid, final boolean isEastLanguage) {
		ArrayList<AccountCategoryNode> aNodes = new ArrayList<AccountCategoryNode>();
		for (AccountCategoryNode aCategory : aCategories) {
			if ((aCategory.mParentCategoryGUID == null) || (aCategory.mParentCategoryGUID.length() == 0) ||
					(aCategory.mParentCategoryGUID != null && aCategory.mParentCategoryGUID.compareToIgnoreCase(aRootNodeGuid) == 0)) {
				aNodes.add(aCategory);
			}
		}
		aNodes = sortName(aNodes, isEastLanguage);
		
		return aNodes;
	}
	
	/**
	 * Sorts bottom-up: each node's children are sorted and replaced first, then the list itself
	 * goes through sortCategory. Because sortCategory drops the FAVORITES and UNVERIFIED GUIDs,
	 * they are removed at every depth, not only at the top.
	 */
	private static ArrayList<AccountCategoryNode> sortName(List<AccountCategoryNode> aCategories, final boolean isEastLanguage) {
		for(AccountCategoryNode aNote : aCategories) {
			if (aNote.getChildren() != null && aNote.getChildren().size() > 0) {
				aNote.setChildren(sortName(aNote.getChildren(), isEastLanguage));
			}
		}
		return sortCategory(aCategories, isEastLanguage);
	}
	
	/**
	 * Orders secretary categories and names that have no character from U+3000 upward.
	 */
	private static class CustomNameComparator implements Comparator<AccountCategoryNode> {
		/**
		 * Names that StringUtil.isValid rejects sort before all others. Otherwise characters are
		 * compared ignoring case; only once all shared characters match does the shorter name
		 * come first, and names of equal length go on to a case-sensitive test.
		 * Examples: "alice" before "Bob"; "zebra" before "Zed" at the third character; "Zed"
		 * before "zeds" because 3 < 4; "Abc" before "abc" because 'A' (65) is below 'a' (97);
		 * "abc" before "abd" at the third character.
		 */
		@Override
		public int compare(AccountCategoryNode aOneCategory, AccountCategoryNode aAnotherCategory) {
			if (!StringUtil.isValid(aOneCategory.mName))
				return -1;
			if (!StringUtil.isValid(aAnotherCategory.mName))
				return 1;
			int aResult = 0;
			for (int i = 0; i < aOneCategory.mName.length() && i < aAnotherCategory.mName.length(); i++) {
				aResult = String.valueOf(aOneCategory.mName.charAt(i)).compareToIgnoreCase(String.valueOf(aAnotherCategory.mName.charAt(i)));
				if (aResult != 0)
					break;
				if (i < aOneCategory.mName.length() - 1 && i < aAnotherCategory.mName.length() - 1)
					continue;
				if (aOneCategory.mName.length() < aAnotherCategory.mName.length())
					return -1;
				if (aAnotherCategory.mName.length() < aOneCategory.mName.length())
					return 1;
				aResult = aOneCategory.mName.compareTo(aAnotherCategory.mName);
				if (aResult != 0)
					break;
			}
			return aResult;
		}
	}
	
	/**
	 * Plain case-sensitive String.compareTo by UTF-16 code unit. It sorts only the non-English
	 * bucket, whose names were already scanned with toCharArray, so mName is non-null here.
	 */
	private static class CategoryNameComparator implements Comparator<AccountCategoryNode> {
		@Override
		public int compare(AccountCategoryNode aOneCategory, AccountCategoryNode aAnotherCategory) {
			return aOneCategory.mName.compareTo(aAnotherCategory.mName);
		}
	}
	
	/**
	 * Returns a new list in this order: the ALL category, the UNFILED category, secretary
	 * categories sorted by CustomNameComparator, then the English and non-English buckets, each
	 * sorted by name, with non-English first when isEastLanguage is true. Example: Sales, admin
	 * and a CJK-named category give admin, Sales and then the CJK name in a non-east locale; in an
	 * east locale the CJK name comes first. The input list is not modified.
	 */
	public static ArrayList<AccountCategoryNode> sortCategory(List<AccountCategoryNode> aCategories, final boolean isEastLanguage) {
		ArrayList<AccountCategoryNode> aSortedGroups = new ArrayList<AccountCategoryNode>();
		ArrayList<AccountCategoryNode> aNonenglishList = new ArrayList<AccountCategoryNode>();
		ArrayList<AccountCategoryNode> aEnglishList = new ArrayList<AccountCategoryNode>();
		ArrayList<AccountCategoryNode> aStaticGroupList = new ArrayList<AccountCategoryNode>();
		ArrayList<AccountCategoryNode> aNamedCategoryList = new ArrayList<AccountCategoryNode>();
		
		for (AccountCategoryNode aCategory : aCategories) {
			// The secretary test comes first, so a category with a secretary account lands in that
			// bucket even when its GUID is one of the static ones.
			if (aCategory.mSecretaryAccountGUID != null && aCategory.mSecretaryAccountGUID.length() > 0) {
				aNamedCategoryList.add(aCategory);
			} else {
				if (aCategory.mGUID.equals(Global.DEFAULT_UUID.FAVORITES) || 
						aCategory.mGUID.equals(Global.DEFAULT_UUID.ALL) ||
						aCategory.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED) ||
						aCategory.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
					// Favorites and unverified are left out
					if (aCategory.mGUID.equals(Global.DEFAULT_UUID.FAVORITES) || aCategory.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
						continue;
					}
					aStaticGroupList.add(aCategory);
				} else {
					// Names holding a character from U+3000 on count as non-English
					boolean bCharGreaterThanFF = false;
					// A name that StringUtil.isValid rejects is never scanned, so it falls into
					// the English bucket, where CustomNameComparator puts it ahead of valid names.
					if (StringUtil.isValid(aCategory.mName)) {
						for (char aCharacter : aCategory.mName.toCharArray()) {
							if (aCharacter >= 0x3000) {
								bCharGreaterThanFF = true;
								break;
							}
						}
					}
					if (bCharGreaterThanFF) {
						aNonenglishList.add(aCategory);
					} else {
						aEnglishList.add(aCategory);
					}
				}
			}
		}
		
		// At most one ALL and one UNFILED are taken, in that order; a second copy of either GUID
		// is dropped.
		for (AccountCategoryNode aFolder : aStaticGroupList) {
			if (aFolder.mGUID.equals(Global.DEFAULT_UUID.ALL)) {
				aSortedGroups.add(aFolder);
				break;
			}
		}
		for (AccountCategoryNode aFolder : aStaticGroupList) {
			if (aFolder.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
				aSortedGroups.add(aFolder);
				break;
			}
		}
		
		// Categories with a secretary account follow, sorted by name
		Collections.sort(aNamedCategoryList, new CustomNameComparator());
		for (AccountCategoryNode aFolder : aNamedCategoryList) {
			aSortedGroups.add(aFolder);
		}
		
		Collections.sort(aNonenglishList, new CategoryNameComparator());
		Collections.sort(aEnglishList, new CustomNameComparator());
		
		if (isEastLanguage) {
			for (AccountCategoryNode aFolder : aNonenglishList) {
				aSortedGroups.add(aFolder);
			}
			
			for (AccountCategoryNode aFolder : aEnglishList) {
				aSortedGroups.add(aFolder);
			}
		} else {
			for (AccountCategoryNode aFolder : aEnglishList) {
				aSortedGroups.add(aFolder);
			}
			
			for (AccountCategoryNode aFolder : aNonenglishList) {
				aSortedGroups.add(aFolder);
			}
		}
		return aSortedGroups;
	}
	
	/**
	 * Loads the accounts that share contacts with the user. After a token refresh or login, it may
	 * first ask the server for the simplify-UI flag, then asks for the shared accounts, making one
	 * request at a time and waiting for each callback. Results that should reach the UI go to
	 * mHandler as EXECUTE_TASK_DONE, with a code in arg1.
	 */
	public class AccountListTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Matched by the handler's first case. arg1 is 0 or a negative client error code, and obj
		 * holds the account list on success.
		 */
		public static final int EXECUTE_TASK_DONE = 7300;
		/**
		 * Volatile because the Retrofit callback clears it on a thread other than the worker that
		 * polls it.
		 */
		private volatile boolean mIsWaitingResponse = true;
		private int mServerVersionMajor;
		
		public AccountListTask() {
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
								
		@Override
		protected Void doInBackground(Void... arg0) {
			// A negative result skips both requests and is passed straight to the handler, which
			// shows its message and finishes the activity.
			int aResult = RestManager.refreshTokenOrLoginInApp(mActivity);
			if (aResult >= 0) {
				mServerVersionMajor = AppPreferenceManager.getInstance().getServerMajorVersion(mActivity);
				// Servers below major version 7 are not asked, so mIsSimplifyUI keeps its current
				// value.
				if (mServerVersionMajor >= 7) {
					{
						mIsWaitingResponse = true;
						Call<BooleanResponseResult> aCall = RestClient.getSystem().getIsSimplifyUI();
						aCall.enqueue(new Callback<BooleanResponseResult>() {
							@Override
							public void onResponse(Call<BooleanResponseResult> aCall,
									Response<BooleanResponseResult> aResponse) {
								String aDebugMessage;
								String aMessage = "";
								if (aResponse.body() == null) {
									RestManager.logResponseBody(aResponse.errorBody());
									aDebugMessage = String.format(Locale.US,
											"onResponse: [%d] [%s] [null] [%s]",
											aResponse.code(), aResponse.isSuccessful(),
											"");
								} else {
									aMessage = aResponse.body().message;
									aDebugMessage = String.format(Locale.US,
											"onResponse: [%d] [%s] [%d] [%s]",
											aResponse.code(), aResponse.isSuccessful(),
											aResponse.body().errorCode, aMessage);
								}
								Log.i("ZenveTia", aDebugMessage);
								LogUtil.writeToLogFile(mActivity, aDebugMessage + "\n");
								
								// Only a successful response with errorCode 200 changes
								// mIsSimplifyUI; any other answer leaves it as it was, and loading
								// goes on.
								if (aResponse.isSuccessful() && aResponse.body() != null && aResponse.body().errorCode == 200) {
									if (aResponse.body().errorCode == 200) {
										if (aResponse.isSuccessful()) {
											if (aResponse.body() != null) {
												mIsSimplifyUI = aResponse.body().data;
											}
										}
									} else if (aResponse.body().errorCode == 469) {
										MainActivity.restartApp(mActivity);
									} else {
										MainActivity.restartApp(mActivity);
									}
								}
								
								mIsWaitingResponse = false;
							}
						
							@Override
							public void onFailure(Call<BooleanResponseResult> aCall, Throwable aThrowable) {
								String aMessage = aThrowable.getMessage();
								String aDebugMessage = String.format(Locale.US,
										"onFailure: [%s] [%s]", aThrowable, aMessage);
								Log.i("ZenveTia", aDebugMessage);
								
								// A failure here reports -2 to the handler, which shows an error
								// and finishes the activity; doInBackground still goes on to the
								// account query below.
								mIsWaitingResponse = false;
								
								// Send finish loading message
								Message aMsg = new Message();
								aMsg.what = EXECUTE_TASK_DONE;
								aMsg.arg1 = -2;
								mHandler.sendMessage(aMsg);
							}
						});
						
						// Wait for response
						while (mIsWaitingResponse) {
							SystemClock.sleep(1);
						}
					}
				}
				
				{
					// Re-armed for the second request because the first callback cleared it.
					mIsWaitingResponse = true;
					String aToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
					Call<AccountsShareToMeResponseResult> aCall = RestClient.getApiPublicContact().queryAccountsShareToMe(aToken);
					aCall.enqueue(new Callback<AccountsShareToMeResponseResult>() {
						@Override
						public void onResponse(Call<AccountsShareToMeResponseResult> aCall,
								Response<AccountsShareToMeResponseResult> aResponse) {
							String aDebugMessage;
							String aMessage = "";
							if (aResponse.body() == null) {
								RestManager.logResponseBody(aResponse.errorBody());
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										"");
							} else {
								aMessage = aResponse.body().message;
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										aResponse.body().errorCode, aMessage);
							}
							Log.i("ZenveTia", aDebugMessage);
							
							// Codes 401, 469 and 485 restart the app through MainActivity and send
							// nothing to the handler; any other non-200 code is converted to a
							// client code and reported.
							if (aResponse.isSuccessful() && aResponse.body() != null) {
								if (aResponse.body().errorCode == 200) {
									if (aResponse.isSuccessful()) {
										ArrayList<AccountsShareContactToMe> aAccounts = aResponse.body().data;
										// Each account is stored through DBManager before the list
										// is posted. A null or empty list sends no message, so the
										// picker stays empty and only the dialog is dismissed.
										if (aAccounts != null && aAccounts.size() > 0) {
											for(AccountsShareContactToMe aAccount : aAccounts) {
												DBManager.mCard.updateAccount(aAccount);
											}
											
											// Send finish loading message
											Message aMsg = new Message();
											aMsg.what = EXECUTE_TASK_DONE;
											aMsg.arg1 = 0;
											aMsg.obj = aAccounts;
											mHandler.sendMessage(aMsg);
										}
									}
								} else if (aResponse.body().errorCode == 401) { // Unauthorized
									MainActivity.restartApp(mActivity);
								} else if (aResponse.body().errorCode == 469) {
									MainActivity.restartApp(mActivity);
								} else if (aResponse.body().errorCode == 485) {
									MainActivity.restartApp(mActivity);
								} else {
									// Send finish loading message
									Message aMsg = new Message();
									aMsg.what = EXECUTE_TASK_DONE;
									aMsg.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(aResponse.body().errorCode);
									mHandler.sendMessage(aMsg);
								}
							}
							
							mIsWaitingResponse = false;
						}

						@Override
						public void onFailure(Call<AccountsShareToMeResponseResult> aCall, Throwable aThrowable) {
							String aMessage = aThrowable.getMessage();
							String aDebugMessage = String.format(Locale.US,
									"onFailure: [%s] [%s]", aThrowable, aMessage);
							Log.i("ZenveTia", aDebugMessage);
							
							mIsWaitingResponse = false;
							
							// Send finish loading message
							Message aMsg = new Message();
							aMsg.what = EXECUTE_TASK_DONE;
							aMsg.arg1 = -2;
							mHandler.sendMessage(aMsg);
						}
					});
					
					// Wait for response
					while (mIsWaitingResponse) {
						SystemClock.sleep(1);
					}
				}
			} else {
				Message aMsg = new Message();
				aMsg.what = EXECUTE_TASK_DONE;
				aMsg.arg1 = aResult;
				mHandler.sendMessage(aMsg);
			}
			return null;
		}

		/**
		 * Only the dialog is handled here; the tree is built when the handler receives the
		 * message.
		 */
		@Override
		protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && !mActivity.isFinishing()) {
                	mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reloads the shared accounts when the root is opened. Unlike AccountListTask it skips the
	 * token refresh and builds the tree directly in its callback, and its onPostExecute always
	 * rebuilds the adapter from mNoteList.
	 */
	public class LoadCompanyAccountTask extends AsyncTask<Void, Integer, Void> {
		public static final int EXECUTE_TASK_DONE = 7100;
		private volatile boolean mIsWaitingResponse = true;
		
		public LoadCompanyAccountTask() {
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
								
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... arg0) {
			String aToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
			{
				mIsWaitingResponse = true;
				Call<AccountsShareToMeResponseResult> aCall = RestClient.getApiPublicContact().queryAccountsShareToMe(aToken);
				aCall.enqueue(new Callback<AccountsShareToMeResponseResult>() {
					@Override
					public void onResponse(Call<AccountsShareToMeResponseResult> aCall,
							Response<AccountsShareToMeResponseResult> aResponse) {
						String aDebugMessage;
						String aMessage = "";
						if (aResponse.body() == null) {
							RestManager.logResponseBody(aResponse.errorBody());
							aDebugMessage = String.format(Locale.US,
									"onResponse: [%d] [%s] [null] [%s]",
									aResponse.code(), aResponse.isSuccessful(),
									"");
						} else {
							aMessage = aResponse.body().message;
							aDebugMessage = String.format(Locale.US,
									"onResponse: [%d] [%s] [%d] [%s]",
									aResponse.code(), aResponse.isSuccessful(),
									aResponse.body().errorCode, aMessage);
						}
						Log.i("ZenveTia", aDebugMessage);
						
						if (aResponse.isSuccessful() && aResponse.body() != null) {
							if (aResponse.body().errorCode == 200) {
								if (aResponse.isSuccessful() && aResponse.body() != null) {
									ArrayList<AccountsShareContactToMe> aAccounts = aResponse.body().data;
									if (aAccounts != null) {
										if (aAccounts.size() > 0) {
											for(AccountsShareContactToMe aAccount : aAccounts) {
												DBManager.mCard.updateAccount(aAccount);
											}
											
											// Cleared only once a non-empty list has arrived, so
											// on an empty list or an error the previous tree stays
											// and is redrawn.
											mNoteList.clear();
											AccountCategoryNode aRootNode = new AccountCategoryNode();
											aRootNode.mContactCount = 0;
											aRootNode.mGUID = GroupDefs.SHARED_ALL_NODE_GUID;
											aRootNode.mParent = null;
											aRootNode.mName = mActivity.getResources().getString(R.string.Com_SharedCompanyContacts);
											aRootNode.mType = "ALL";
											
											AccountCategoryNode aOwnerNode = null;
											String aOwnerGUID = AppPreferenceManager.getInstance().getUserGUID(getActivity());
											// Same ordering as in the handler: sorted, the user's
											// own account moved to index 0, and the root count
											// summed over all accounts, so counts of 4 and 6 give
											// 10.
											Collections.sort(aAccounts, new ShareAccountComparator());
											long aTotalContactCount = 0;
											for(AccountsShareContactToMe aAccount : aAccounts) {
												AccountCategoryNode aAccountNode = new AccountCategoryNode();
												aAccountNode.mContactCount = aAccount.sharedContactCount;
												aAccountNode.mGUID = aAccount.accountGuid;
												aAccountNode.mParent = aRootNode;
												aAccountNode.mName = aAccount.accountName;
												aAccountNode.mParentCategoryGUID = aRootNode.mGUID;
												aAccountNode.mType = "ACCOUNT";
												if (aAccountNode.mGUID.compareToIgnoreCase(aOwnerGUID) == 0) {
													aOwnerNode = aAccountNode;
												} else {
													aRootNode.mChildren.add(aAccountNode);
												}
												aTotalContactCount += aAccount.sharedContactCount;
											}
											aRootNode.mContactCount = aTotalContactCount;
											// The user's own account is always listed first
											if (aOwnerNode != null) {
												aRootNode.mChildren.add(0, aOwnerNode);
											}
											mNoteList.add(aRootNode);
										} else {
											// An empty list only shows a notice; the tree and the
											// selection stay as they were.
											Toast.makeText(mActivity, R.string.Com_Public_NoShareAccount, Toast.LENGTH_SHORT).show();
										}
									}
								}
							} else {
								// Every non-200 code shows its mapped message first; 401, 469 and
								// 485 then restart the app.
								Toast.makeText(mActivity, ErrorCodeUtil.convertServerCodeToMessage(mActivity, aResponse.body().errorCode), Toast.LENGTH_SHORT).show();
								if (aResponse.body().errorCode == 401) { // Unauthorized
									MainActivity.restartApp(mActivity);
								} else if (aResponse.body().errorCode == 469) {
									MainActivity.restartApp(mActivity);
								} else if (aResponse.body().errorCode == 485) {
									MainActivity.restartApp(mActivity);
								}
							}
						}
						
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<AccountsShareToMeResponseResult> aCall, Throwable aThrowable) {
						String aMessage = aThrowable.getMessage();
						String aDebugMessage = String.format(Locale.US,
								"onFailure: [%s] [%s]", aThrowable, aMessage);
						Log.i("ZenveTia", aDebugMessage);
						
						mIsWaitingResponse = false;
						
						Toast.makeText(mActivity, ErrorCodeUtil.queryErrorMessage(mActivity, -2), Toast.LENGTH_SHORT).show();
					}
				});
				
				// Wait for response
				while (mIsWaitingResponse) {
					SystemClock.sleep(1);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
            try {
                // Unlike AccountListTask, this checks the fragment's whole state through
                // isFragmentAlive before dismissing.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                	mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Update UI
            try {
				// The handler emptied mSelectedCategoryGuid before starting this task, so the
				// adapter is given an empty GUID to highlight and expand.
				mCategorySelectorAdapter = new AccountSelectorAdapter(mActivity, mNoteList, 0, mOnClickListener);
				mCategorySelectorAdapter.setHandler(mHandler);
				mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
				mListViewItemList.setAdapter(mCategorySelectorAdapter);
				
				mCategorySelectorAdapter.expandOrCollapse(mSelectedCategoryGuid);
			} catch (Exception e) {
				e.printStackTrace();
			}
            
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Loads one account's categories and counts into the existing tree; aParams[0] is that
	 * account's GUID. Three requests run in order, each waiting for its callback: the category
	 * list, the contact count per category, and the count of undownloaded contacts. mMessage.arg1
	 * holds the outcome: it starts at -2, becomes 0 only when categories arrive, and each later
	 * step runs only while it is still 0.
	 */
	private class LoadAccountCategoryTask
		extends AsyncTask<String, Void, Void>
	{
		/**
		 * Set to true before each request and cleared by that request's callback.
		 */
		private volatile boolean mIsWaitingResponse = false;
		/**
		 * Serves only to hold the result code in arg1; it is never sent to a handler.
		 */
		private Message mMessage = new Message();
		/**
		 * Body of the count request. The owner GUID comes from aParams[0], and the GUIDs of OTHER,
		 * NORMAL and ALL categories are added while parsing.
		 */
		private ContactNumberOfCategoriesRequest mCategories = new ContactNumberOfCategoriesRequest();
		private Context mContext;
		/**
		 * GUID of the account's ALL category; its count later becomes the account's total.
		 */
		private String mAllCategoryGuid = "";
	
		public LoadAccountCategoryTask(Context aContext) {
			mContext = aContext;
		}
		
		@Override
		protected Void doInBackground(String... aParams) {
			// A negative token-refresh result skips every request and becomes the code that
			// onPostExecute shows before finishing.
			int aResult = RestManager.refreshTokenOrLoginInApp(mContext);
			if (aResult >= 0) {
				String aToken = AppPreferenceManager.getInstance().getUserToken(mContext);
				String aCategoryOwnerGuid = aParams[0];
				mCategories.categoryOwnerGuid = aCategoryOwnerGuid;
				{
					mIsWaitingResponse = true;
					// Preset so that a response that never sets a code, such as an HTTP error or
					// an empty category list, ends as -2.
					mMessage.arg1 = -2;
					
					Call<MultiLayerCategoryInfoListResponseResult> aCall = RestClient.getApiMultiLayerCategory().get_all_by_account(aToken, aCategoryOwnerGuid);
					aCall.enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
						@Override
						public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> aCall,
								Response<MultiLayerCategoryInfoListResponseResult> aResponse) {
							String aDebugMessage;
							String aMessage = "";
							if (aResponse.body() == null) {
								RestManager.logResponseBody(aResponse.errorBody());
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										"");
							} else {
								aMessage = aResponse.body().message;
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										aResponse.body().errorCode, aMessage);
							}
							Log.i("ZenveTia", aDebugMessage);
							LogUtil.writeToLogFile(mContext, aDebugMessage + "\n");
							
							if (aResponse.isSuccessful() && aResponse.body() != null) {
								if (aResponse.body().errorCode == 200) {
									MultiLayerCategoryInfoListResponseResult aResult = aResponse.body();
									if (aResult != null) {
										ArrayList<CategoryInfoMultiLayer> aCategories = aResult.data;
										if (aCategories != null && aCategories.size() > 0) {
											// Only the account equal to mSelectedAccountGuid is
											// rebuilt. Its old children are cleared so a reload
											// does not duplicate them, and other accounts keep
											// theirs.
											for(AccountCategoryNode aItem : mNoteList.get(0).mChildren) {
												if (aItem.mGUID.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
													if (aItem.mChildren != null) {
														aItem.mChildren.clear();
													}
													ArrayList<AccountCategoryNode> aCacheNotes = new ArrayList<AccountCategoryNode>();
													String aRootNodeGuid = "";
													for (CategoryInfoMultiLayer aCategory : aCategories) {
														if (!StringUtil.isValid(aCategory.guid)) {
															continue;
														}
														
														// OTHER becomes a localized unfiled node attached
														// directly to the account. NORMAL nodes are
														// collected for linking. ALL is not shown but gives
														// the GUID that marks top-level categories and the
														// account total. mType ends as CATEGORY for both
														// shown kinds.
														if (aCategory.categoryType.compareToIgnoreCase("OTHER") == 0) {
															AccountCategoryNode aNewNode = new AccountCategoryNode();
															aNewNode.mGUID = aCategory.guid;
															aNewNode.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
															aNewNode.mType = aCategory.categoryType;
															aNewNode.mHasChildren = aCategory.hasChildren;
															aNewNode.mParentCategoryGUID = aCategory.parentCategoryGuid;
															aNewNode.mSecretaryAccountGUID = aCategory.secretaryAccountGuid;
															aNewNode.mType = "CATEGORY";
															aNewNode.mParent = aItem;
															aItem.mChildren.add(aNewNode);
															mCategories.categoryGuids.add(aCategory.guid);
														} else if (aCategory.categoryType.compareToIgnoreCase("NORMAL") == 0) {
															AccountCategoryNode aNewNode = new AccountCategoryNode();
															aNewNode.mGUID = aCategory.guid;
															aNewNode.mName = aCategory.name;
															aNewNode.mType = aCategory.categoryType;
															aNewNode.mHasChildren = aCategory.hasChildren;
															aNewNode.mParentCategoryGUID = aCategory.parentCategoryGuid;
															aNewNode.mSecretaryAccountGUID = aCategory.secretaryAccountGuid;
															aNewNode.mType = "CATEGORY";
															aCacheNotes.add(aNewNode);
															mCategories.categoryGuids.add(aCategory.guid);
														} else if (aCategory.categoryType.compareToIgnoreCase("ALL") == 0) {
															aRootNodeGuid = aCategory.guid;
															mAllCategoryGuid = aCategory.guid;
															mCategories.categoryGuids.add(aCategory.guid);
														}
													}
													// Used for UnDowload Contacts below the owner node
													AccountCategoryNode aRootNode = new AccountCategoryNode();
													aRootNode.mContactCount = 0;
													aRootNode.mGUID = GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID;
													aRootNode.mParentCategoryGUID = aItem.mGUID;
													aRootNode.mName = mContext.getResources().getString(R.string.Data_company_undownload);
													aRootNode.mType = "UNDOWNLOAD";
													aRootNode.mParent = aItem;
													aItem.mChildren.add(aRootNode);
													
													// Link the categories into a tree by their parent GUIDs
													for(AccountCategoryNode aCacheNode1 : aCacheNotes) {
														for(AccountCategoryNode aCacheNode2 : aCacheNotes) {
															if (aCacheNode1.mParentCategoryGUID != null && aCacheNode1.mParentCategoryGUID.compareTo(aCacheNode2.mGUID) == 0) {
																if (!aCacheNode2.mChildren.contains(aCacheNode1)) {
																	aCacheNode2.mChildren.add(aCacheNode1);
																}
															} else if (aCacheNode2.mParentCategoryGUID != null && aCacheNode1.mGUID.compareTo(aCacheNode2.mParentCategoryGUID) == 0) {
																aCacheNode2.mParent = aCacheNode1;
															}
														}
													}
													// Top-level categories, whose parent is the ALL
													// category, point back to the account so
													// findAccountTypeNode can reach it.
													for(AccountCategoryNode aCacheNode : aCacheNotes) {
														if (aCacheNode.mParentCategoryGUID != null && aCacheNode.mParentCategoryGUID.compareTo(aRootNodeGuid) == 0) {
															aCacheNode.mParent = aItem;
														}
													}
													
													// Only top-level categories are added to the
													// account; deeper ones hang from them through the
													// links made above.
													ArrayList<AccountCategoryNode> aSubCategories = getRootNodes(aCacheNotes, aRootNodeGuid, 
															VersionManager.isEastLanguage(mActivity));
													if (aSubCategories != null && aSubCategories.size() > 0) {
														aItem.mChildren.addAll(aSubCategories);
														aItem.mHasChildren = true;
													}
												} else {
													// With the simplify-UI flag set, every other account
													// and all nodes under it show -1 as their count.
													if (mIsSimplifyUI) {
														aItem.mContactCount = -1;
														clearNumber(aItem.mChildren);
													}
												}
											}
											// Set only when the list is non-empty; an empty list
											// skips the count requests and is reported as -2.
											mMessage.arg1 = 0;
										}
									}
								} else if (aResponse.body().errorCode == 401) { // Unauthorized
									// 401, 469 and 485 get fixed client codes and restart the app;
									// any other code is converted by ErrorCodeUtil.
									mMessage.arg1 = -3;
									MainActivity.restartApp(mContext);
								} else if (aResponse.body().errorCode == 469) {
									mMessage.arg1 = -27;
									MainActivity.restartApp(mActivity);
								} else if (aResponse.body().errorCode == 485) {
									mMessage.arg1 = -96;
									MainActivity.restartApp(mActivity);
								} else {
									mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(aResponse.body().errorCode);
								}
							}
							
							mIsWaitingResponse = false;
						}

						@Override
						public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> aCall, Throwable aThrowable) {
							// Found an error
							String aMessage = "onFailure: [" + aThrowable + "] [" + aThrowable.getMessage() + "]";
							Log.i("ZenveTia", aMessage);
							LogUtil.writeToLogFile(mContext, aMessage + "\n");
							
							mMessage.arg1 = -2;
							mIsWaitingResponse = false;
						}
					});
					
					// Wait for response
					while (mIsWaitingResponse) {
						SystemClock.sleep(1);
					}
				}
				
				// Query sharer contact number below each category
				if (mMessage.arg1 == 0 && mCategories.categoryGuids.size() > 0) {
				{
					// Runs only after a successful category load that produced at least one GUID
					// to count.
					mIsWaitingResponse = true;
					Call<ListResponseResult> aCall = RestClient.getApiPublicContact().get_contact_number_shared_by_categories(aToken, mCategories);
					aCall.enqueue(new Callback<ListResponseResult>() {
						@Override
						public void onResponse(Call<ListResponseResult> aCall,
								Response<ListResponseResult> aResponse) {
							String aDebugMessage;
							String aMessage = "";
							if (aResponse.body() == null) {
								RestManager.logResponseBody(aResponse.errorBody());
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										"");
							} else {
								aMessage = aResponse.body().message;
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										aResponse.body().errorCode, aMessage);
							}
							Log.i("ZenveTia", aDebugMessage);
							LogUtil.writeToLogFile(mContext, aDebugMessage + "\n");
							
							if (aResponse.isSuccessful() && aResponse.body() != null) {
								if (aResponse.body().errorCode == 200) {
									ListResponseResult aResult = aResponse.body();
									if (aResult != null) {
										ArrayList<GuidWithData> aCategoryNumbers = aResult.data;
										if (aCategoryNumbers != null && aCategoryNumbers.size() > 0) {
											for(AccountCategoryNode aItem : mNoteList.get(0).mChildren) {
												if (aItem.mGUID.compareToIgnoreCase(aCategoryOwnerGuid) == 0) {
													for(GuidWithData aCategoryNumber : aCategoryNumbers) {
														if (aCategoryNumber.data != null && aCategoryNumber.data.length() > 0) {
															// Each non-empty count is parsed as a long and
															// written to the matching node under the account.
															// The ALL GUID has no node there, so updateNode
															// finds nothing for it, and the next loop uses that
															// count as the account total. Example: Sales 12 and
															// ALL 40 set Sales to 12 and the account to 40.
															updateNode(aItem.mChildren, aCategoryNumber.guid, Long.valueOf(aCategoryNumber.data));
														}
													}
													
													for(GuidWithData aCategoryNumber : aCategoryNumbers) {
														if (aCategoryNumber.data != null && aCategoryNumber.data.length() > 0 &&
																aCategoryNumber.guid.compareToIgnoreCase(mAllCategoryGuid) == 0) {
															aItem.mContactCount = Long.valueOf(aCategoryNumber.data);
														}
													}
												}
											}
										}
									}
								} else {
									// A non-200 code makes arg1 non-zero, so the undownload
									// request is skipped and onPostExecute shows the error.
									mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(aResponse.body().errorCode);
								}
							}
							
							mIsWaitingResponse = false;
						}

						@Override
						public void onFailure(Call<ListResponseResult> aCall, Throwable aThrowable) {
							// Found an error
							String aMessage = "onFailure: [" + aThrowable + "] [" + aThrowable.getMessage() + "]";
							Log.i("ZenveTia", aMessage);
							LogUtil.writeToLogFile(mContext, aMessage + "\n");
							
							mMessage.arg1 = -2;
							mIsWaitingResponse = false;
						}
					});
					
					// Wait for response
					while (mIsWaitingResponse) {
						SystemClock.sleep(1);
					}
				}
				}
				
				// Query UnDownload value
				if (mMessage.arg1 == 0) {
				{
					// Asks for the number of the account's shared contacts outside any category;
					// the count is stored on the UNDOWNLOAD node by its GUID.
					mIsWaitingResponse = true;
					Call<MessageResponseResult> aCall = RestClient.getApiPublicContact().get_contact_number_shared_by_account_uncategory(aToken, aCategoryOwnerGuid);
					aCall.enqueue(new Callback<MessageResponseResult>() {
						@Override
						public void onResponse(Call<MessageResponseResult> aCall,
								Response<MessageResponseResult> aResponse) {
							String aDebugMessage;
							String aMessage = "";
							if (aResponse.body() == null) {
								RestManager.logResponseBody(aResponse.errorBody());
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										"");
							} else {
								aMessage = aResponse.body().message;
								aDebugMessage = String.format(Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										aResponse.code(), aResponse.isSuccessful(),
										aResponse.body().errorCode, aMessage);
							}
							Log.i("ZenveTia", aDebugMessage);
							LogUtil.writeToLogFile(mContext, aDebugMessage + "\n");
							
							if (aResponse.isSuccessful() && aResponse.body() != null) {
								if (aResponse.body().errorCode == 200) {
									MessageResponseResult aResult = aResponse.body();
									if (aResult != null) {
										String aNumber = aResult.data;
										if (aNumber != null && aNumber.length() > 0) {
											for(AccountCategoryNode aItem : mNoteList.get(0).mChildren) {
												if (aItem.mGUID.compareToIgnoreCase(aCategoryOwnerGuid) == 0) {
													updateNode(aItem.mChildren, GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID, Long.valueOf(aNumber));
												}
											}
										}
									}
								} else {
									mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(aResponse.body().errorCode);
								}
							}
							
							mIsWaitingResponse = false;
						}

						@Override
						public void onFailure(Call<MessageResponseResult> aCall, Throwable aThrowable) {
							// Found an error
							String aMessage = "onFailure: [" + aThrowable + "] [" + aThrowable.getMessage() + "]";
							Log.i("ZenveTia", aMessage);
							LogUtil.writeToLogFile(mContext, aMessage + "\n");
							
							mMessage.arg1 = -2;
							mIsWaitingResponse = false;
						}
					});
					
					// Wait for response
					while (mIsWaitingResponse) {
						SystemClock.sleep(1);
					}
				}
				}
			} else {
				mMessage.arg1 = aResult;
			}
			return null;
		}
		
		/**
		 * Sets mContactCount to -1 on every node in the lists, recursing into children.
		 */
		private void clearNumber(List<AccountCategoryNode> aNodes) {
			for (AccountCategoryNode aNode : aNodes) {
				aNode.mContactCount = -1;
				if (aNode.mChildren != null && aNode.mChildren.size() > 0) {
					clearNumber(aNode.mChildren);
				}
			}
		}
		
		private long computeNumber(List<AccountCategoryNode> aNodes) {
			long aTotal = 0;
			for(AccountCategoryNode aNode : aNodes) {
				if (aNode.mChildren != null && aNode.mChildren.size() > 0) {
					aTotal += computeNumber(aNode.mChildren);
				}
				aTotal += aNode.mContactCount;
			}
			return aTotal;
		}
		
		@Override
		protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                	mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Adds the UNDOWNLOAD node's count to the account total taken from the ALL category.
            // Example: an ALL count of 40 with 7 undownloaded shows 47 on the account.
            if (mMessage.arg1 >= 0) {
            	// Add the undownloaded contact number to the selected account
            	for(AccountCategoryNode aItem : mNoteList.get(0).mChildren) {
            		if (aItem.mGUID.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
            			for (AccountCategoryNode aNode : aItem.mChildren) {
            				if (aNode.mGUID.compareToIgnoreCase(GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID) == 0) {
            					aItem.mContactCount += aNode.mContactCount;
            				}
            			}
            			break;
            		}
            	}
            	
            	// Update UI
            	try {
					mCategorySelectorAdapter = new AccountSelectorAdapter(mActivity, mNoteList, 0, mOnClickListener);
					mCategorySelectorAdapter.setHandler(mHandler);
					
					// A highlighted category is kept after a reload; otherwise the account itself
					// is highlighted and expanded.
					if (mSelectedCategoryGuid != null && mSelectedCategoryGuid.length() > 0) {
						mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
					} else {
						mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
					}
					mListViewItemList.setAdapter(mCategorySelectorAdapter);
					
					if (mSelectedCategoryGuid != null && mSelectedCategoryGuid.length() > 0) {
						mCategorySelectorAdapter.expandOrCollapse(mSelectedCategoryGuid);
					} else {
						mCategorySelectorAdapter.expandOrCollapse(mSelectedAccountGuid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else {
            	// Any negative code shows its mapped message and closes the activity with
            	// RESULT_CANCELED.
            	Toast.makeText(mContext, ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1), Toast.LENGTH_SHORT).show();
            	mActivity.setResult(Activity.RESULT_CANCELED);
				mActivity.finish();
            }
            
			super.onPostExecute(result);
		}
	}
}

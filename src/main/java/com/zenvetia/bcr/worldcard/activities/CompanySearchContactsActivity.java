/*
 * Runs keyword or advanced searches over shared contacts on background tasks, shows the result
 * rows in a list and, on layouts that have a viewer pane, shows the selected card beside them. A
 * search starts from the keyboard search action, from an advanced-filter result, or again after
 * the selecting screen returns. Each start sets mIsSearchRunning, shows a spinner and launches a
 * task that answers through mHandler. The handler stores the rows in the static mSearchContacts,
 * refreshes the adapter and viewer, and clears the flag under mSignal. Leaving the screen first
 * waits on mSignal until any running search is done, and both exit paths empty the filter lists
 * kept in AdvancedSearchContactsFragment.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.FilterCondition;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactAdvancedSearchTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactSearchTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.DownloadContactListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.search.SearchContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.company.search.SearchContactsFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountCondition;
import com.zenvetia.retrofit.models.AdvancedSearchVo;
import com.zenvetia.retrofit.models.CategoryCondition;
import com.zenvetia.retrofit.models.ContactInfoCondition;
import com.zenvetia.retrofit.models.CustomFieldCondition;
import com.zenvetia.retrofit.models.CustomFieldContentDto;
import com.zenvetia.retrofit.models.CustomFieldSearchInfo;
import com.zenvetia.retrofit.models.SearchInfo;
import com.zenvetia.retrofit.models.TimeCondition;

import java.util.ArrayList;

/**
 * Most shared state is held in static fields and so outlives one instance of this screen. onCreate
 * resets only mSearchContacts.
 */
public class CompanySearchContactsActivity extends FragmentActivity {
	public static final int REQUEST_CODE_EDITOR = 9031;

	/**
	 * Rebuilt in each onCreate around mSearchContacts. The handler and the clear and search
	 * actions push the current list into it with putItems before calling notifyDataSetChanged.
	 */
	public static SearchContactsAdapter mCardAdapter;
	/**
	 * Current result rows. mHandler replaces this list with the one a task returns, and the
	 * long-click handler reads it through the class name.
	 */
	public static ArrayList<CardModel> mSearchContacts = new ArrayList<CardModel>();
	public static int mTotalPage = 0;
	public static int mTotalCount = 0;
	/**
	 * Page to request next. It is reset to 0 before each search and raised by one after a result
	 * whose page count (msg.arg2) is above 1. For example, an arg2 of 3 leaves it at 1.
	 */
	public static int mIndexPage = 0;

	/**
	 * Set when an advanced search starts. A keyboard search and both exit paths set it back to
	 * false. While it is true and mAdvancedSearchVo is set, a return from the selecting screen
	 * reruns the advanced query instead of the keyword.
	 */
	public static boolean mIsAdvancedMode = false;
	public static AdvancedSearchVo mAdvancedSearchVo;
	
	/**
	 * Kept in step with the search box by the text watcher, which compares new text against it to
	 * skip changes it already knows about.
	 */
	public String mKeyword = "";
	
	private FrameLayout mClearButton;
	private EditText mSearchEditText;
	private ImageView mSelectImageView;
	
	private ContactSearchTask mSearchTask;
	private ContactAdvancedSearchTask mAdvancedSearchTask;
	/**
	 * Allows one search task at a time. It is set on the UI thread before a task starts and
	 * cleared by mHandler under the mSignal lock, which is what releases the exit waiters.
	 */
	private boolean mIsSearchRunning = false;
	private boolean mIsNewKeyword = true;
	
	/**
	 * Monitor that the exit threads wait on and that mHandler notifies when a search result
	 * arrives.
	 */
	private Object mSignal = new Object();

	private CardViewerPagerFragment mCardViewerPagerFragment;

	/**
	 * True only when the layout contains the viewer frame. Otherwise loadCardViewerIfExist does
	 * nothing and returns false.
	 */
	public boolean mIsCardViewerLayoutExist = false;

	/**
	 * Modified time of the card last pushed to the viewer, paired with mLastSelectedGroupCardID so
	 * an unchanged card is not reloaded.
	 */
	private String mLastSelectedGroupCardModifiedTime;

	private String mLastSelectedGroupCardID;

	/**
	 * Card last clicked, or the first result picked by default. The category download and the
	 * viewer both use it.
	 */
	public String mSelectedGroupCardID;
	
	/**
	 * Wait dialog for the category download, kept apart from mProgressDialog so the search spinner
	 * and the download wait are dismissed by different messages.
	 */
	private ProgressDialog mQueryWaitDialog = null;
	
    private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static list still holds the previous instance's rows, so it is replaced before the
		// adapter below is built around it.
		mSearchContacts =  new ArrayList<CardModel>();

		setContentView(R.layout.activity_searchcontacts);
		
		// Decides once whether this configuration has the two-pane viewer.
		mIsCardViewerLayoutExist = ((FrameLayout)findViewById(R.id.frameLayout_CardViewerFragment)) != null;

		FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a search is running, closing is handed to a worker thread that waits for
				// the result first, with a non-cancelable spinner shown meanwhile.
				if(mIsSearchRunning) {
					final ProgressDialog progressDialog = new ProgressDialog(CompanySearchContactsActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getResources().getString(
									R.string.Tip_find_duplicate_message_action_wait));
					progressDialog.setCancelable(false);
					progressDialog.show();
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// Blocks this worker thread until mHandler gets a search result
							// (FIND_SEARCH_FINISH) and calls notifyAll on mSignal. Only then is the wait
							// dialog dismissed and the screen closed, so back never closes the
							// screen while a search is still in flight.
							synchronized (mSignal) {
								try {
									while (mIsSearchRunning) {
										mSignal.wait();
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							try {
								if (progressDialog != null
										&& progressDialog.isShowing()
										&& !isFinishing()) {
									progressDialog.dismiss();
								}
							} catch (Exception e) {
			            e.printStackTrace();
			          }
            
              // Advanced filters live in static lists of AdvancedSearchContactsFragment, so they
              // would otherwise survive this screen's close.
              mIsAdvancedMode = false;

    					AdvancedSearchContactsFragment.mFilterContactCondition.clear();
    					AdvancedSearchContactsFragment.mFilterCustomCondition.clear();
    					AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
    					AdvancedSearchContactsFragment.mFilterAccountCondition.clear();
    					AdvancedSearchContactsFragment.mFilterDateCondition.clear();

    					setResult(RESULT_CANCELED);
    					finish();
						} 
					});
					t.start();
				} else {

            mIsAdvancedMode = false;

					AdvancedSearchContactsFragment.mFilterContactCondition.clear();
					AdvancedSearchContactsFragment.mFilterCustomCondition.clear();
					AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
					AdvancedSearchContactsFragment.mFilterAccountCondition.clear();
					AdvancedSearchContactsFragment.mFilterDateCondition.clear();

					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		mSelectImageView = (ImageView)findViewById(R.id.imageView_SelectButton);
		mSelectImageView.setBackgroundResource(R.drawable.selector_toolbar_button_multiselect);

		FrameLayout selectButton = (FrameLayout) findViewById(R.id.frameLayout_SelectButton);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no results only a toast is shown and the selecting screen is not opened.
				if (mSearchContacts != null && mSearchContacts.size() > 0) {
					// The rows are copied into a new list, so later clearing or replacing of
					// mSearchContacts does not change the list handed to the selecting screen.
					ArrayList<CardModel> cardModelList = new ArrayList<CardModel>();
					for (CardModel cardModel : mSearchContacts) {
						cardModelList.add(cardModel);
					}
					CompanySelectingActivity.mSelectingCardList = cardModelList;
					Intent intent = new Intent(CompanySearchContactsActivity.this, CompanySelectingActivity.class);
					startActivityForResult(intent, CompanySelectingActivity.REQUEST_CODE_SELECTING);
				} else {
					Toast.makeText(CompanySearchContactsActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
				}
			}
		});

		FrameLayout advancedButton = (FrameLayout) findViewById(R.id.frameLayout_AdvancedButton);
		advancedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CompanySearchContactsActivity.this, AdvancedSearchContactsActivity.class);
				intent.putExtra("LOCAL_MODE", false);
				// The chosen filters come back through the static lists of
				// AdvancedSearchContactsFragment and are read in onActivityResult when the result
				// is RESULT_OK.
				startActivityForResult(intent, AdvancedSearchContactsActivity.REQUEST_CODE_ADVANCED_SEARCH);
			}
		});

		mClearButton = (FrameLayout) findViewById(R.id.button_clear);
		mClearButton.setVisibility(View.GONE);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsNewKeyword = true;
      	// mKeyword is emptied before setText so the text watcher sees equal text and returns
      	// early.
      	mKeyword = "";
				mSearchEditText.setText("");
				mSelectImageView.setBackgroundResource(R.drawable.selector_toolbar_button_multiselect);
				
				// Clears the same list object the adapter holds, then pushes it again so the list
				// view empties.
				mSearchContacts.clear();
				mCardAdapter.putItems(mSearchContacts);
				mCardAdapter.notifyDataSetChanged();
			}
		});

		mSearchEditText = (EditText) findViewById(R.id.search_context);
		mSearchEditText.setHint(getResources().getString(R.string.Tip_SearchEditHint, getResources().getString(R.string.Data_PublicCategoryTitle_SharedContacts)));
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is handled; any other editor action returns false and
				// falls through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// A keyword search ends advanced mode: the filters and the old advanced
					// results are dropped before the keyword is read.
					if (mIsAdvancedMode && mAdvancedSearchVo != null) {
						mIsAdvancedMode = false;
						AdvancedSearchContactsFragment.mFilterContactCondition.clear();
						AdvancedSearchContactsFragment.mFilterCustomCondition.clear();
						AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
						AdvancedSearchContactsFragment.mFilterAccountCondition.clear();
						AdvancedSearchContactsFragment.mFilterDateCondition.clear();
						mSearchContacts.clear();
						mCardAdapter.putItems(mSearchContacts);
						mCardAdapter.notifyDataSetChanged();
					}
						
					String keyword = String.valueOf(mSearchEditText.getText().toString());
					// Empty text clears the results and returns false, so the action is not
					// consumed and no task starts.
					if (keyword == null || keyword.length() == 0) {
						mSearchContacts.clear();
						mCardAdapter.putItems(mSearchContacts);
						mCardAdapter.notifyDataSetChanged();
						return false;
					}
					
					mIsNewKeyword = true;
        	mKeyword = keyword;
			    if (mKeyword.length() > 0) {
			        mClearButton.setVisibility(View.VISIBLE);
			        mClearButton.bringToFront();
			    } else {
			        mClearButton.setVisibility(View.GONE);
			        mClearButton.clearFocus();
			    }
					if (mKeyword == null || mKeyword.length() <= 0) {
						return true;
					}
					
					// If a search is already running, the action is consumed but nothing is
					// queued; the new keyword is only remembered.
					if (!mIsSearchRunning) {
						mIsSearchRunning = true;
                        // show progress dialog
                        showProgressDialog();
						mIndexPage = 0;
						// Every keyword search starts from page 0.
						mSearchTask = new ContactSearchTask(CompanySearchContactsActivity.this, mHandler, mIndexPage);
						mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mKeyword);
					}
					return true; // consume.
				}
				return false;
			}
		});
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
    	String keyword = String.valueOf(s);
    	// Skips changes the code made itself. For example, the clear button sets mKeyword to ""
    	// and then setText(""), so the text equals mKeyword and nothing else runs.
    	if (keyword.equals(mKeyword)) {
    		return;
    	}
      
      // Typing only updates the keyword and the clear button; a search runs only on the keyboard
      // search action.
      mIsNewKeyword = true;
      mSelectImageView.setBackgroundResource(R.drawable.selector_toolbar_button_multiselect);
      mKeyword = keyword;
      if (mKeyword.length() > 0) {
        mClearButton.setVisibility(View.VISIBLE);
        mClearButton.bringToFront();
      } else {
        mClearButton.setVisibility(View.GONE);
        mClearButton.clearFocus();
      } 
			}
		});

		SearchContactsFragment fragment = SearchContactsFragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_SearchContactsFragment, fragment).commit();

		// The adapter wraps the list object created above; later lists reach it only through
		// putItems.
		mCardAdapter = new SearchContactsAdapter(this, mSearchContacts);
		mCardAdapter.setOnItemClickListener(new SearchContactsAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int index, int subIndex, int position) {
				// The position is used as a direct index into mSearchContacts, the list last given
				// to the adapter.
				CardModel cardModel = mSearchContacts.get(position);
				mSelectedGroupCardID = cardModel.mID;
				int actionId = view.getId();
				switch (actionId) {
				case R.id.imageView_ActionIcon:
					ArrayList<String> categoryID = new ArrayList<String>();
					// Opens the category picker with the unfiled category listed. Its result
					// (REQUEST_CODE_CATEGORY_PICKER) downloads the selected card into the chosen categories.
					categoryID.add(Global.DEFAULT_UUID.UNFILED);
					Intent intent = new Intent(CompanySearchContactsActivity.this, CategoryPickerActivity.class);
					intent.putExtra("mode", 0);
					intent.putExtra("category_id_list", categoryID);
					intent.putExtra("xor", true);
					startActivityForResult(intent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
					break;
				default:
					// Any other click target opens the full viewer for the clicked card.
					Intent i = new Intent(CompanySearchContactsActivity.this, CardViewerActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("query_list_type", 4);
					i.putExtra("card_id", mSelectedGroupCardID);
					startActivityForResult(i, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
					break;
				}
			}
			@Override
			public boolean onItemLongClick(View view, int index, int subIndex, int position) {
				// Unlike the select button, this clears and refills the selecting screen's
				// existing list, and passes the long-pressed subIndex as click_position.
				CompanySelectingActivity.mSelectingCardList.clear();
				for (CardModel cardModel : CompanySearchContactsActivity.mSearchContacts) {
					CompanySelectingActivity.mSelectingCardList.add(cardModel);
				}
				Intent intent = new Intent(CompanySearchContactsActivity.this, CompanySelectingActivity.class);
				intent.putExtra("click_position", subIndex);
				startActivityForResult(intent, CompanySelectingActivity.REQUEST_CODE_SELECTING);
				return true;
			}
		});

		// At this point the list is empty, so on two-pane layouts the viewer starts with a blank
		// CardModel.
		loadCardViewerIfExist();
	}

    /**
     * The spinner is built on first use and reused for every later search.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(
                    R.string.Tip_find_duplicate_message_action_wait));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    /**
     * Dismisses only while showing and while the screen is not finishing; any exception is printed
     * and ignored.
     */
    private void hideProgressDialog() {
        try {
            if (mProgressDialog != null
                    && mProgressDialog.isShowing()
                    && !this.isFinishing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Mirrors the back button. BACK is always consumed with true, whether the screen closes at
	 * once or after the wait; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mIsSearchRunning) {
				final ProgressDialog progressDialog = new ProgressDialog(CompanySearchContactsActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(
								R.string.Tip_find_duplicate_message_action_wait));
				progressDialog.setCancelable(false);
				progressDialog.show();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// The while loop rechecks the flag after each wake, so the thread leaves
						// only once mHandler has set it to false.
						synchronized (mSignal) {
							try {
								while (mIsSearchRunning) {
									mSignal.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						try {
							if (progressDialog != null
									&& progressDialog.isShowing()
									&& !isFinishing()) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
		          // can not do anything.
		            e.printStackTrace();
		        }

						mIsAdvancedMode = false;

						AdvancedSearchContactsFragment.mFilterContactCondition.clear();
						AdvancedSearchContactsFragment.mFilterCustomCondition.clear();
						AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
						AdvancedSearchContactsFragment.mFilterAccountCondition.clear();
						AdvancedSearchContactsFragment.mFilterDateCondition.clear();
						setResult(RESULT_CANCELED);
						finish();
					} 
				});
				t.start();
			} else {
				mIsAdvancedMode = false;
				AdvancedSearchContactsFragment.mFilterContactCondition.clear();
				AdvancedSearchContactsFragment.mFilterCustomCondition.clear();
				AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
				AdvancedSearchContactsFragment.mFilterAccountCondition.clear();
				AdvancedSearchContactsFragment.mFilterDateCondition.clear();
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only RESULT_OK is handled; a canceled return from any screen changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			if(requestCode == AdvancedSearchContactsActivity.REQUEST_CODE_ADVANCED_SEARCH) {
				// If a search is running, the advanced request is dropped; the filters stay in the
				// fragment's static lists.
				if (!mIsSearchRunning) {
					// mKeyword is emptied before the box, so the text watcher skips this change.
					mKeyword = "";
					mSearchEditText.setText("");

					mIsAdvancedMode = true;
					mIsSearchRunning = true;
                    // show progress dialog
                    showProgressDialog();
					mIsNewKeyword = false;
					mIndexPage = 0;
					// A new request object is built each time from the five filter lists. A
					// section is filled only when its list is non-empty; other sections are not
					// assigned here.
					mAdvancedSearchVo = new AdvancedSearchVo();
					if (AdvancedSearchContactsFragment.mFilterContactCondition != null && AdvancedSearchContactsFragment.mFilterContactCondition.size() > 0) {
						mAdvancedSearchVo.advancedSearchInfo.contactInfoCondition = new ContactInfoCondition();
						if (mAdvancedSearchVo.advancedSearchInfo.contactInfoCondition != null) {
							mAdvancedSearchVo.advancedSearchInfo.contactInfoCondition.searchinfos = new ArrayList<SearchInfo>();
							if (mAdvancedSearchVo.advancedSearchInfo.contactInfoCondition.searchinfos != null) {
								// Each contact filter becomes one SearchInfo. mFiledType 0 to 11
								// picks the field name; any other type leaves field unassigned but
								// the entry is still added. For example, type 1 with mCondition 0
								// gives field COMPANY joined with AND.
								for (FilterCondition filterCondition : AdvancedSearchContactsFragment.mFilterContactCondition) {
									SearchInfo searchInfo = new SearchInfo();
									switch (filterCondition.mFiledType) {
										case 0:
											searchInfo.field = "FULLNAME";
											break;
										case 1:
											searchInfo.field = "COMPANY";
											break;
										case 2:
											searchInfo.field = "DEPARTMENT";
											break;
										case 3:
											searchInfo.field = "JOBTITLE";
											break;
										case 4:
											searchInfo.field = "PHONE_NUMBER";
											break;
										case 5:
											searchInfo.field = "FULL_ADDRESS";
											break;
										case 6:
											searchInfo.field = "EMAIL";
											break;
										case 7:
											searchInfo.field = "URL";
											break;
										case 8:
											searchInfo.field = "INSTANT_MESSAGE";
											break;
										case 9:
											searchInfo.field = "SOCIAL_NETWORK";
											break;
										case 10:
											searchInfo.field = "UNIFORM_NUMBER";
											break;
										case 11:
											searchInfo.field = "NOTE";
											break;
									}
									searchInfo.keyword = filterCondition.mValue1;
									// mCondition 0 means AND with the earlier results; any other
									// value means OR.
									if (filterCondition.mCondition == 0) {
										searchInfo.logicWithPreviousAllResults = "AND";
									} else {
										searchInfo.logicWithPreviousAllResults = "OR";
									}
									mAdvancedSearchVo.advancedSearchInfo.contactInfoCondition.searchinfos.add(searchInfo);
								}
							}
						}
					}
					if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null && AdvancedSearchContactsFragment.mFilterCategoryCondition.size() > 0) {
						mAdvancedSearchVo.advancedSearchInfo.categoryCondition = new CategoryCondition();
						if (mAdvancedSearchVo.advancedSearchInfo.categoryCondition != null) {
							mAdvancedSearchVo.advancedSearchInfo.categoryCondition.categoryGuids = new ArrayList<String>();
							if (mAdvancedSearchVo.advancedSearchInfo.categoryCondition.categoryGuids != null) {
								for (FilterCondition filterCondition : AdvancedSearchContactsFragment.mFilterCategoryCondition) {
									// The guid lists of all category filters are merged into one
									// list.
									mAdvancedSearchVo.advancedSearchInfo.categoryCondition.categoryGuids.addAll(filterCondition.mValues);
								}
							}
						}
					}
					if (AdvancedSearchContactsFragment.mFilterAccountCondition != null && AdvancedSearchContactsFragment.mFilterAccountCondition.size() > 0) {
						mAdvancedSearchVo.advancedSearchInfo.accountCondition = new AccountCondition();
						if (mAdvancedSearchVo.advancedSearchInfo.accountCondition != null) {
							mAdvancedSearchVo.advancedSearchInfo.accountCondition.accountGuids = new ArrayList<String>();
							if (mAdvancedSearchVo.advancedSearchInfo.accountCondition.accountGuids != null) {
								for (FilterCondition filterCondition : AdvancedSearchContactsFragment.mFilterAccountCondition) {
									// There is one accountCondition, so each filter of type 14 to
									// 16 overwrites field while guids from every filter
									// accumulate. For example, an owner filter followed by an
									// editor filter gives field EDITOR with both guid sets.
									switch (filterCondition.mFiledType) {
										case 14:
											mAdvancedSearchVo.advancedSearchInfo.accountCondition.field = "OWNER";
											break;
										case 15:
											mAdvancedSearchVo.advancedSearchInfo.accountCondition.field = "CREATOR";
											break;
										case 16:
											mAdvancedSearchVo.advancedSearchInfo.accountCondition.field = "EDITOR";
											break;
									}
									mAdvancedSearchVo.advancedSearchInfo.accountCondition.accountGuids.addAll(filterCondition.mValues);
								}
							}
						}
					}
					if (AdvancedSearchContactsFragment.mFilterDateCondition != null && AdvancedSearchContactsFragment.mFilterDateCondition.size() > 0) {
						mAdvancedSearchVo.advancedSearchInfo.timeCondition = new TimeCondition();
						if (mAdvancedSearchVo.advancedSearchInfo.timeCondition != null) {
							// One TimeCondition is shared. Each later date filter overwrites
							// field, and overwrites beginTime or endTime when its value is long
							// enough.
							for (FilterCondition filterCondition : AdvancedSearchContactsFragment.mFilterDateCondition) {
								switch (filterCondition.mFiledType) {
									case 18:
										mAdvancedSearchVo.advancedSearchInfo.timeCondition.field = "CREATE_TIME";
										break;
									case 19:
										mAdvancedSearchVo.advancedSearchInfo.timeCondition.field = "MODIFY_TIME";
										break;
								}
								// Keeps the first ten characters and adds the start of the day. A
								// null value, or one shorter than ten characters, leaves beginTime
								// as it was.
								if (filterCondition.mValue1 != null && filterCondition.mValue1.length() >= 10) {
									mAdvancedSearchVo.advancedSearchInfo.timeCondition.beginTime = (filterCondition.mValue1.substring(0, 10) + " 00:00:00" + ".000");
								}
								if (filterCondition.mValue2 != null && filterCondition.mValue2.length() >= 10) {
									// The end bound uses 23:59:59.999, so the whole last day is
									// included.
									mAdvancedSearchVo.advancedSearchInfo.timeCondition.endTime = (filterCondition.mValue2.substring(0, 10) + " 23:59:59" + ".999");
								}
							}
						}
					}
					if (AdvancedSearchContactsFragment.mFilterCustomCondition != null && AdvancedSearchContactsFragment.mFilterCustomCondition.size() > 0) {
						mAdvancedSearchVo.advancedSearchInfo.customFieldCondition = new CustomFieldCondition();
						if (mAdvancedSearchVo.advancedSearchInfo.customFieldCondition != null) {
							mAdvancedSearchVo.advancedSearchInfo.customFieldCondition.customFieldSearchInfos = new ArrayList<CustomFieldSearchInfo>();
							if (mAdvancedSearchVo.advancedSearchInfo.customFieldCondition.customFieldSearchInfos != null) {
								for (FilterCondition filterCondition : AdvancedSearchContactsFragment.mFilterCustomCondition) {
									// Only filter type 20 produces a custom-field entry; custom
									// filters of other types are skipped.
									switch (filterCondition.mFiledType) {
										case 20:
											CustomFieldSearchInfo customFieldSearchInfo = new CustomFieldSearchInfo();
											customFieldSearchInfo.customFieldGuid = filterCondition.mCustomFieldGUID;
											// The value type picks the shape: 1 is a keyword, 2
											// and 6 a number range, 3 and 7 a date range bounded
											// as above, 5 the guids of the chosen picklist
											// options. Any other type sends only the field guid
											// and the logic.
											switch (filterCondition.mValueType) {
												case 1:
													customFieldSearchInfo.keyword = filterCondition.mValue1;
													break;
												case 2:
												case 6:
													customFieldSearchInfo.numberInterval.beginNumber = filterCondition.mValue1;
													customFieldSearchInfo.numberInterval.endNumber = filterCondition.mValue2;
													break;
												case 3:
												case 7:
													if (filterCondition.mValue1 != null && filterCondition.mValue1.length() >= 10) {
														customFieldSearchInfo.timeInterval.beginTime = (filterCondition.mValue1.substring(0, 10) + " 00:00:00" + ".000");
													}
													if (filterCondition.mValue2 != null && filterCondition.mValue2.length() >= 10) {
														customFieldSearchInfo.timeInterval.endTime = (filterCondition.mValue2.substring(0, 10) + " 23:59:59" + ".999");
													}
													break;
												case 5:
													customFieldSearchInfo.picklistContentGuids =  new ArrayList<String>();
													if (customFieldSearchInfo.picklistContentGuids != null) {
														for (CustomFieldContentDto customFieldContentDto : filterCondition.mCustomOptionValues) {
															customFieldSearchInfo.picklistContentGuids.add(customFieldContentDto.guid);
														}
													}
													break;
											}
											if (filterCondition.mCondition == 0) {
												customFieldSearchInfo.logicWithPreviousAllResults = "AND";
											} else {
												customFieldSearchInfo.logicWithPreviousAllResults = "OR";
											}
											mAdvancedSearchVo.advancedSearchInfo.customFieldCondition.customFieldSearchInfos.add(customFieldSearchInfo);
											break;
									}
								}
							}
						}
					}
          // The fixed query settings are the PUBLIC contact range, sorting by name ascending, the
          // first page and 50 rows per page.
          mAdvancedSearchVo.contactRangetype = "PUBLIC";
					mAdvancedSearchVo.contactsimpleinfoSortField = "NAME";
					mAdvancedSearchVo.sortDirection = "ASC";
					mAdvancedSearchVo.page = mIndexPage;
					mAdvancedSearchVo.pageSize = 50;

					// The task reports back through mHandler, which ends the running state and
					// hides the spinner.
					mAdvancedSearchTask = new ContactAdvancedSearchTask(CompanySearchContactsActivity.this, mHandler);
					mAdvancedSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdvancedSearchVo);
				} else {
					// The request is dropped while another search runs; only the flag is set.
					mIsNewKeyword = true;
				}
			} else if (requestCode == CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER) {
				// Only the card last clicked, mSelectedGroupCardID, is downloaded into the
				// returned categories. The query dialog stays up until mHandler gets
				// DownloadContactListTask.EXECUTE_TASK_DONE.
				if (intent != null) {
					// Category ids chosen in the picker, which the download task files the card
					// under.
					ArrayList<String> privateCategoryIDList = intent.getStringArrayListExtra("category_id_list");
					if (privateCategoryIDList != null) {
						ArrayList<String> contactsid = new ArrayList<String>();
						contactsid.add(mSelectedGroupCardID);
						if (contactsid.isEmpty()) {
							Toast.makeText(CompanySearchContactsActivity.this,
									getString(R.string.Com_SelectedContactsHaveBeenDownloaded), Toast.LENGTH_SHORT).show();
						} else {
							showQueryDialog();
							DownloadContactListTask task = new DownloadContactListTask();
							task.setInit(CompanySearchContactsActivity.this, mHandler);
							task.setCategories(privateCategoryIDList);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactsid);
						}
					}
				}
			} else if (requestCode == CompanySelectingActivity.REQUEST_CODE_SELECTING || requestCode == 9002) {
				// A return from the selecting screen, or with request code 9002, reruns the last
				// search from page 0. Advanced mode reuses the stored request with only its page
				// reset.
				if (mIsAdvancedMode && mAdvancedSearchVo != null) {
					if (!mIsSearchRunning) {
						mIsAdvancedMode = true;
						mIsSearchRunning = true;
                        // show progress dialog
                        showProgressDialog();
						mIsNewKeyword = false;
						mIndexPage = 0;
						mAdvancedSearchVo.page = mIndexPage;
						mAdvancedSearchTask = new ContactAdvancedSearchTask(CompanySearchContactsActivity.this, mHandler);
						mAdvancedSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAdvancedSearchVo);
					} else {
						mIsNewKeyword = true;
					}
				} else {
					// The keyword search reuses mKeyword as it stands, even if the box was edited
					// without pressing search.
					if (!mIsSearchRunning) {
						mIsSearchRunning = true;
                        // show progress dialog
                        showProgressDialog();
						mIsNewKeyword = false;
						mIndexPage = 0;
						mSearchTask = new ContactSearchTask(CompanySearchContactsActivity.this, mHandler, mIndexPage);
						mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mKeyword);
					} else {
						mIsNewKeyword = true;
					}
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both search task kinds end in the same handling, so a keyword result and an advanced
			// result update the list the same way.
			case ContactSearchTask.FIND_SEARCH_FINISH:
			case ContactAdvancedSearchTask.FIND_SEARCH_FINISH:
				final InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Toggles the soft keyboard once a search result arrives.
				imm2.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
				
				// The flag is cleared and waiters are woken first, under the lock the exit threads
				// wait on. A waiting exit thread may then close the screen while the rest of this
				// message is still handled.
				if(mSignal != null) {
					synchronized (mSignal) {
						mIsSearchRunning = false;
						mSignal.notifyAll();
					}
				}
				
				// arg1 is stored as the total count and arg2 as the page count. A negative arg1
				// takes the branch below, which clears the rows and every counter.
				if (msg.arg1 >= 0) {
					// A null list keeps the previous rows while the counters are updated.
					if (msg.obj != null) {
						mSearchContacts = (ArrayList<CardModel>) msg.obj;
					}
					mTotalCount = msg.arg1;
					mTotalPage = msg.arg2;
					if (mTotalPage > 1) {
						mIndexPage++;
					}

					mIsSearchRunning = false;
					mIsNewKeyword = false;

					// The viewer is refreshed from the new rows before the adapter gets them.
					loadCardViewerIfExist();

					mCardAdapter.putItems(mSearchContacts);
					mCardAdapter.notifyDataSetChanged();

					// An empty result shows the no-card toast.
					if (mSearchContacts != null && mSearchContacts.size() > 0) {
						mSelectImageView.setBackgroundResource(R.drawable.selector_toolbar_button_multiselect);
					} else {
						mSelectImageView.setBackgroundResource(R.drawable.selector_toolbar_button_multiselect);
						Toast.makeText(CompanySearchContactsActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Clears in place the list the adapter currently holds.
					mSearchContacts.clear();
					mTotalCount = 0;
					mTotalPage = 0;
					mIndexPage = 0;
					mIsSearchRunning = false;
					mIsNewKeyword = false;

					loadCardViewerIfExist();

					mCardAdapter.putItems(mSearchContacts);
					mCardAdapter.notifyDataSetChanged();

					mSelectImageView.setBackgroundResource(R.drawable.selector_toolbar_button_multiselect);
				}
                // hide progress dialog
                hideProgressDialog();
				break;
			case DownloadContactListTask.EXECUTE_TASK_DONE:
				// arg1 of 0 marks the downloaded card in the list through updateItem; any other
				// value only closes the wait dialog.
				if(msg.arg1 == 0) {
					mCardAdapter.updateItem(mSelectedGroupCardID, true);
				}
				try{
	                if(mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && !isFinishing()){
	                	mQueryWaitDialog.dismiss();
	                }        
	          }catch(Exception x){
	            x.printStackTrace();
	          }
				break;
			}
		}
	};

	/**
	 * Keeps the side viewer in step with the results. It picks the selected card, or the first one
	 * when none is selected, and reloads the viewer only when the card or its modified time
	 * changed. It returns false when the layout has no viewer; the calls in this class ignore the
	 * return value.
	 */
	private boolean loadCardViewerIfExist() {
		if (mIsCardViewerLayoutExist) {
			CardModel lastFilledCardModel = new CardModel();
			if (mSearchContacts != null && mSearchContacts.size() > 0) {
				// With no valid selection, the first result is chosen and the last-shown pair is
				// cleared so the viewer reloads.
				if (!StringUtil.isValid(mSelectedGroupCardID)) {
					mSelectedGroupCardID = mSearchContacts.get(0).mID;
					mLastSelectedGroupCardID = null;
					mLastSelectedGroupCardModifiedTime = null;
				}
				// If the selected id is not among the results, lastFilledCardModel stays a blank
				// CardModel and the viewer shows that.
				for (CardModel cardModel : mSearchContacts) {
					if (cardModel.mID.equals(mSelectedGroupCardID)) {
						lastFilledCardModel = cardModel;
						break;
					}
				}
			} else {
				// With no results the last-shown pair is cleared, so the next non-empty result
				// always reloads.
				mLastSelectedGroupCardID = null;
				mLastSelectedGroupCardModifiedTime = null;
			}

			// The first call creates the viewer fragment over a one-card list held in
			// CardViewerActivity's static fields, at position 0.
			if (mCardViewerPagerFragment == null) {
				CardViewerActivity.mCustomSimpleCardList.clear();
				CardViewerActivity.mCustomSimpleCardList.add(lastFilledCardModel);
				CardViewerActivity.mPagerPosition = 0;
				mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
				getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commit();
			} else {
				// Reloads when either stored value is invalid or differs. For example, the same
				// card returned with the same mModifiedTime is skipped, while an edited card with
				// a new time is reloaded.
				if (!StringUtil.isValid(mLastSelectedGroupCardID)
						|| !mLastSelectedGroupCardID.equals(lastFilledCardModel.mID)
						|| !StringUtil.isValid(mLastSelectedGroupCardModifiedTime)
						|| !mLastSelectedGroupCardModifiedTime.equals(lastFilledCardModel.mModifiedTime)) {
					CardViewerActivity.mCustomSimpleCardList.clear();
					CardViewerActivity.mCustomSimpleCardList.add(lastFilledCardModel);
					CardViewerActivity.mPagerPosition = 0;
					mCardViewerPagerFragment.loadSimpleCardListTask(true);
				}
			}
			// Records what the viewer now shows, for the comparison on the next call.
			mLastSelectedGroupCardID = lastFilledCardModel.mID;
			mLastSelectedGroupCardModifiedTime = lastFilledCardModel.mModifiedTime;

			return true;
		} else {
			return false;
		}

	}
	
	 /**
	  * Built once and reused. It is dismissed only by the DownloadContactListTask.EXECUTE_TASK_DONE result
	  * in mHandler.
	  */
	 public void showQueryDialog(){
		if(mQueryWaitDialog == null) {
			mQueryWaitDialog = new ProgressDialog(CompanySearchContactsActivity.this);
			mQueryWaitDialog.setMessage(getResources().getString(
					R.string.Prot_license_validating_message_wait));
			mQueryWaitDialog.setCancelable(false);
		}
		mQueryWaitDialog.show();
	}

}

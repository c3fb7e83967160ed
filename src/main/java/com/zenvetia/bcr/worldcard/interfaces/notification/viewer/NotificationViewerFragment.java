/*
 * Shows one notification page inside a NotificationViewerActivity pager, as either a list of
 * contacts or a system message, depending on the category string set before the view is built.
 * When the pager lands on this page, checkPosition starts a background task. For contacts, that
 * task fetches a guid list. The handler splits it into pages of 50, and a chain of
 * queryContactListNoticeContentTask runs fetches contacts page by page into mPageResponseResult
 * before the adapter is attached. For system notices, the fetched content is parsed by
 * SetContentAdapterTask. Every task and the download flow report back through
 * mNotificationAllActionHandler, which runs on the main thread and decides the next step.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.NotificationActivity;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.DownloadContactListTask;
import com.zenvetia.bcr.worldcard.interfaces.notification.AllJsonStructureResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.exporterror.NotificationExportErrorActivity;
import com.zenvetia.bcr.worldcard.interfaces.notification.exporterror.NotificationExportErrorContactsComparator;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.FailedExportedContact;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactListRequestVo;
import com.zenvetia.retrofit.models.NoticeDto;
import com.zenvetia.retrofit.models.PageInfo;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.PageResponseNoticeDtoResult;
import com.zenvetia.retrofit.results.PageResponseResult;
import com.zenvetia.retrofit.task.CheckServiceStatusTask;
import com.zenvetia.salesforce.models.ErrorMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * setPosition and setCategory must both be called before onCreateView, because onCreateView
 * switches on mCategory and reads the notice at mMyPosition. A switch on a null String throws
 * NullPointerException.
 */
public class NotificationViewerFragment extends Fragment {

	/**
	 * Mode codes for the two UseDialog overloads: SHOW and DISMISS go to the one-argument form,
	 * PERCENTAGE to the two-argument form.
	 */
	private final int SHOW = 0;
	private final int DISMISS = 1;
	private final int PERCENTAGE = 2;
	/**
	 * Contacts requested per page from the guid-list query; also the divisor used to work out how
	 * many pages the guid list needs.
	 */
	private final int EVERY_PER_PAGE = 50;
	/**
	 * The four category values are matched against mCategory in every switch; TASK and ACTIVITY
	 * branches do nothing.
	 */
	private final String CONTACT = "CONTACT";
	private final String TASK = "TASK";
	private final String ACTIVITY = "ACTIVITY";
	private final String SYSTEM = "SYSTEM";
	private ListView mNotifyContact;
	private NotificationViewerActivity mActivity;
	private TextView mContactSelectedCount;
	private NotificationContactAdapter mNotificationContactAdapter;
	private NotificationSystemContentAdapter mNotificationSystemContentAdapter;
	private String mCategory;
	private String mErrorMessage;
	/**
	 * Index into NotificationActivity.mPageResponseNoticeDtoResult.data for this page; used for
	 * the sender, the notify type, the notice guid and the page label.
	 */
	private int mMyPosition;
	/**
	 * mDividePageSum is the number of pages the guid list needs; mDividePageCount is the index of
	 * the next page to request and is incremented by each query task.
	 */
	private int mDividePageSum = 0;
	private int mDividePageCount = 0;
	/**
	 * Set by a failing page query or transport error; it stops the page chain, closes the viewer,
	 * and makes the download button do nothing.
	 */
	private boolean mIsFail;
	/**
	 * Guids picked on the download click that are not yet downloaded; onActivityResult passes them
	 * to DownloadContactListTask.
	 */
	private ArrayList<String> mSelectedContactGuids = new ArrayList<>();
	// Contact View Components
	private TextView mContactTitle;
	private TextView mContactPageIndex;
	private TextView mSomeOneTextView;
	// System View Components
	private ListView mNotifySystem;
	private TextView mContactEndSection;
	private TextView mSystemPageIndex;
	// platform request parameter
	private ContactListRequestVo mContactListRequestVo;
	private ArrayList<String> mListID;
	private String mNotifyType;
	/**
	 * Guid strings parsed from the notice content; every page request sends this whole list and
	 * selects the page by index.
	 */
	private String[] mContactContentList;
	// platform return result
	private MessageResponseResult mMessageResponseResult;
	/**
	 * Contacts gathered across all pages, in page order; row i of the adapter's click array is
	 * looked up as data.get(i).
	 */
	private PageResponseResult mPageResponseResult;
	/**
	 * Parsed system content; also holds the failed-export list that setCRMExportFailedList
	 * refills.
	 */
	private AllJsonStructureResult mAllJsonStructureResult;
	/**
	 * One progress dialog shared by all tasks, created lazily by UseDialog and reused afterwards.
	 */
	private ProgressDialog mAllActionProgressDialog;
	private Handler mNotificationAllActionHandler;

	public NotificationViewerFragment() {
		// Required empty public constructor
	}

	public void setPosition(int position) {
		mMyPosition = position;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a NotificationViewerActivity, otherwise this cast throws
		// ClassCastException; setPagingEnabled and finish are called on it later.
		mActivity = (NotificationViewerActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Handler built without a Looper binds to the calling thread's Looper; onCreate runs on
		// the main thread, so every branch below may touch views and start AsyncTasks.
		mNotificationAllActionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.i("ZenveTia", String.format(Locale.US, "mNotificationAllActionHandler: [%d][%d][%s]", msg.arg1, msg.arg2, msg.obj));
				// Result of getContactGUIDListNoticeContentTask: arg1 0 means the content request
				// succeeded, any negative value (default -100) means it failed.
				if (msg.what == R.id.get_notice_contact_content_guid_list_finish) {
					if (msg.arg1 >= 0) {
						// create contactListRequestVo_1 send to platform server
						if (mMessageResponseResult != null) {
							if (mMessageResponseResult.data != null && !mMessageResponseResult.data.equals("")) {
								mListID = new ArrayList<>();
								// Strips JSON braces, quotes, brackets, colons and the word list,
								// leaving a comma-separated guid string; for example
								// {"list":["a1","b2"]} becomes a1,b2 and splits into two guids.
								String split = mMessageResponseResult.data.replace("{", "")
										.replace("}", "")
										.replace("\"", "")
										.replace("list", "")
										.replace(":", "")
										.replace("[", "")
										.replace("]", "");
								String[] array = split.split(",");
								mContactContentList = array;
								// The float quotient mod 2 is exactly 0 or 1 only when the length
								// is a multiple of 50; otherwise a partial last page is added.
								// Example: 100 guids gives 2.0, so 2 pages; 120 gives 2.4, so 2 +
								// 1 = 3 pages.
								if (mContactContentList.length / (float) EVERY_PER_PAGE % 2 == 0 || mContactContentList.length / (float) EVERY_PER_PAGE % 2 == 1) {
									mDividePageSum = mContactContentList.length / EVERY_PER_PAGE;
								} else {
									mDividePageSum = (mContactContentList.length / EVERY_PER_PAGE) + 1;
								}
								// Restarts paging at index 0 and empties earlier contacts, so
								// loading the page again does not append to old results.
								mDividePageCount = 0;
								if (mPageResponseResult != null) {
									if (mPageResponseResult.data != null) {
										mPageResponseResult.data.clear();
									}
								}
							}
						}
						// Starts the first page query at 0%; later pages are chained from the
						// get_notice_contact_content_list_finish branch.
						new queryContactListNoticeContentTask(0.0F).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// dismiss progress dialog
						mErrorMessage = "";
						UseDialog(DISMISS);
						// 顯示連線失敗
						Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == R.id.get_notice_contact_content_list_finish) {
					// Each finished page either starts the next one or ends the chain. Example
					// with 3 pages: after the first run the count is 1, so the second starts at
					// 1/3, shown as 33%.
					if (mDividePageCount < mDividePageSum && !mIsFail) {
						new queryContactListNoticeContentTask((float) mDividePageCount / (float) mDividePageSum).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						if (!mIsFail) {
							UseDialog(DISMISS);
							setContentAdapter();
						} else {
							UseDialog(DISMISS);
							// A failed page closes the whole viewer, not just this page; the task
							// has already shown the error toast.
							mActivity.finish();
						}
					}
				} else if (msg.what == R.id.get_notice_content_finish) {
					// arg1 from getSystemNoticeContentTask is 0 only when content with data was
					// stored; any other value is turned into a message and the viewer closes.
					if (msg.arg1 == 0) {
						// 通訊完成、準備產生對應 Adapter
						new SetContentAdapterTask().execute();
					} else {
						UseDialog(DISMISS);
						String message = ErrorCodeUtil.queryErrorMessage(mActivity, msg.arg1);
						Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
						// dismiss NotificationViewerActivity
						mActivity.finish();
					}
				} else {
					// Download progress: arg1 is the number done and arg2 the total, so 5 of 20
					// gives 0.25, shown as 25%.
					if (msg.what == DownloadContactListTask.EXECUTE_TASK_PERCENTAGE) {
						// arg2 為總數上限
						float max = (float) msg.arg2;
						float temp = (float) msg.arg1;
						float percentage = temp / max;
						UseDialog(PERCENTAGE, percentage);
					}
					// 聯絡人下載完成
					else if (msg.what == DownloadContactListTask.EXECUTE_TASK_DONE) {
						UseDialog(DISMISS);
						if (msg.arg1 == 0) {
							// Rebuilds the same set the download click collected: selected rows
							// whose contact is not yet downloaded.
							ArrayList<String> needLoadContactGuid = new ArrayList<>();
							boolean[] clickItem = mNotificationContactAdapter.getClickItem();
							for (int i = 0; i < clickItem.length; i++) {
								if (clickItem[i]) {
									if (!mPageResponseResult.data.get(i).isdownloadedtoprivate) {
										needLoadContactGuid.add(mPageResponseResult.data.get(i).contactGuid);
									}
								}
							}
							// obj lists guids the download reported as duplicates. They are
							// removed, case-insensitively, so those rows are not flagged. The
							// break after each removal is needed because removing while iterating
							// a for-each would throw ConcurrentModificationException.
							if (msg.obj != null) {
								ArrayList<String> duplicate = (ArrayList<String>) msg.obj;
								for (String dup : duplicate) {
									for (String need : needLoadContactGuid) {
										if (need.compareToIgnoreCase(dup) == 0) {
											needLoadContactGuid.remove(need);
											break;
										}
									}
								}
							}
							// Flags each row whose guid is still in the list as downloaded. The
							// guid is removed after its first match, so one guid marks at most one
							// row, and the break again protects the loop.
							for (int i = 0; i < clickItem.length; i++) {
								for (String guid : needLoadContactGuid) {
									if (mPageResponseResult.data.get(i).contactGuid.compareToIgnoreCase(guid) == 0) {
										mPageResponseResult.data.get(i).isdownloadedtoprivate = true;
										needLoadContactGuid.remove(guid);
										break;
									}
								}
							}
							// Hands the updated flags back to the adapter and redraws, so
							// downloaded rows show their new state.
							mNotificationContactAdapter.setContact(mPageResponseResult.data);
							mNotificationContactAdapter.notifyDataSetChanged();
						}
					}
					// 打開 CategoryPickerActivity 指定群組
					else if (msg.what == CheckServiceStatusTask.EXECUTE_TASK_DONE) {
						// 取消等待視窗
						UseDialog(DISMISS);
						// arg1 0 means the service check passed. The picker opens with the unfiled
						// category pre-selected, and its result comes back in onActivityResult.
						if (msg.arg1 == 0) {
							// 開啟 CATEGORY PICKER
							ArrayList<String> guid = new ArrayList<>();
							guid.add(Global.DEFAULT_UUID.UNFILED);
							Intent intent = new Intent(getActivity(), CategoryPickerActivity.class);
							intent.putExtra("mode", 0);
							intent.putExtra("category_id_list", guid);
							intent.putExtra("xor", true);
							startActivityForResult(intent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
						}
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	public int getPosition() {
		return mMyPosition;
	}

	/**
	 * type 0 selects every row and tells the activity arg1 1; type 1 calls reverseAll and sends
	 * arg1 0. Any other type only refreshes the count and sends the default arg1 of 0. Nothing
	 * happens before the adapter exists.
	 */
	public void setAllItemStatus(int type) {
		if (mNotificationContactAdapter != null) {
			Message message = new Message();
			message.what = R.id.change_actionbar_select_icon_status;
			switch (type) {
				case 0:
					mNotificationContactAdapter.selectAll();
					message.arg1 = 1;
					break;
				case 1:
					mNotificationContactAdapter.reverseAll();
					message.arg1 = 0;
					break;
			}
			int selectedNumber = mNotificationContactAdapter.checkedCount();
			// The hint stays empty when nothing is selected, so no "0 selected" text appears.
			String number = "";
			if (selectedNumber > 0) {
				number = String.format(getString(R.string.Tip_NumberOfSelection), selectedNumber);
			}
			mContactSelectedCount.setText(number);
			mNotificationContactAdapter.notifyDataSetChanged();
			NotificationViewerActivity.mAllActionHandler.sendMessage(message);
		}
	}

	private void setPageIndex() {
		// Label is one-based position over the total notice count; position 2 of 10 notices gives
		// "3 / 10". TASK and ACTIVITY pages show no label.
		String pageIndex = "" + (mMyPosition + 1) + " / " + NotificationActivity.mPageResponseNoticeDtoResult.totalCount;
		switch (mCategory) {
			case CONTACT:
				mContactPageIndex.setText(pageIndex);
				break;
			case SYSTEM:
				mSystemPageIndex.setText(pageIndex);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = null;
		// Only CONTACT and SYSTEM inflate a layout; TASK, ACTIVITY and unknown categories return a
		// null view.
		switch (mCategory) {
			case CONTACT:
				rootView = inflater.inflate(R.layout.notification_contact_fragment_layout, container, false);
				// Contact View Components
				mContactPageIndex = rootView.findViewById(R.id.textview_page_index);
				mContactSelectedCount = (TextView) rootView.findViewById(R.id.textview_hint_select_count);
				mContactSelectedCount.setText("");
				String senderName = NotificationActivity.mPageResponseNoticeDtoResult.data.get(mMyPosition).senderName;
				String senderType = NotificationViewerActivity.getTypeString(mActivity, NotificationActivity.mPageResponseNoticeDtoResult.data.
						get(mMyPosition).notifyType);
				// Title is the sender name followed by the localized label for the notify type.
				String contactTitle = senderName + senderType;
				mContactTitle = (TextView) rootView.findViewById(R.id.textview_contact_title);
				mContactTitle.setText(contactTitle);
				final ImageView download = (ImageView) rootView.findViewById(R.id.imageView_downlaod);
				final String senderType_advance = NotificationActivity.mPageResponseNoticeDtoResult.data.get(mMyPosition).notifyType;

				// These notify types hide the download icon; every other type keeps it.
				switch (senderType_advance) {
					case "CONTACT_CREATED_FROM_SOMEONE":
					case "CONTACT_SYNC_WITH_CRM":
					case "CONTACT_EXPORTED":
					case "CONTACT_SYNC_WITH_CONTACT_SERVER":
					case "CONTACT_EXPORTED_TO_CONTACT_SERVER":
						download.setVisibility(View.GONE);
						break;
				}

				download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The click is ignored after a failed page load, since mPageResponseResult
						// may be incomplete.
						if (!mIsFail) {
							boolean[] clickItem = mNotificationContactAdapter.getClickItem();
							boolean checkClick = false;
							for (boolean anItem_click : clickItem) {
								if (anItem_click) {
									checkClick = true;
									break;
								}
							}
							if (checkClick) {
								// Collects selected rows not yet downloaded. If all are
								// downloaded, or the role is read-only, a toast is shown.
								// Otherwise a service status check starts, and its result is
								// handled in the CheckServiceStatusTask.EXECUTE_TASK_DONE branch.
								if (mSelectedContactGuids != null) {
									mSelectedContactGuids.clear();
									for (int i = 0; i < clickItem.length; i++) {
										if (clickItem[i]) {
											if (!mPageResponseResult.data.get(i).isdownloadedtoprivate) {
												mSelectedContactGuids.add(mPageResponseResult.data.get(i).contactGuid);
											}
										}
									}
									if (mSelectedContactGuids.isEmpty()) {
										Toast.makeText(mActivity, mActivity.getString(R.string.Com_SelectedContactsHaveBeenDownloaded), Toast.LENGTH_SHORT).show();
									} else {
										String userRole = AppPreferenceManager.getInstance().getUserRole(mActivity);
										if (userRole.equalsIgnoreCase("READ_ONLY_USER")) {
											Toast.makeText(mActivity, mActivity.getString(R.string.Tip_NoPermissionToDownload), Toast.LENGTH_SHORT).show();
										} else {
											CheckServiceStatusTask checkTask = new CheckServiceStatusTask(getActivity(), mNotificationAllActionHandler, 1);
											checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									}
								}
							} else {
								Toast.makeText(mActivity, mActivity.getString(R.string.Tip_NoSelectedItem), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				mSomeOneTextView = (TextView) rootView.findViewById(R.id.textview_from_someone);
				mNotifyContact = (ListView) rootView.findViewById(R.id.listview_notify_contact);
				// For contacts created by someone else the list stays hidden; setContentAdapter
				// shows a summary text with the contact count instead.
				if (senderType_advance.equals("CONTACT_CREATED_FROM_SOMEONE"))
					mNotifyContact.setVisibility(View.GONE);
				mNotifyContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// If checkClick reports true before the toggle, the activity's top-left
						// icon gets arg1 0. After the toggle, if it reports true again, the icon
						// gets arg1 1, and the selection hint is refreshed in between.
						if (mNotificationContactAdapter.checkClick()) {
							// Change All LeftTop Button
							mNotificationContactAdapter.setClick(position);
							Message message = new Message();
							message.what = R.id.change_actionbar_select_icon_status;
							message.arg1 = 0;
							NotificationViewerActivity.mAllActionHandler.sendMessage(message);
						} else {
							mNotificationContactAdapter.setClick(position);
						}
						int selectedNumber = mNotificationContactAdapter.checkedCount();
						String number = "";
						if (selectedNumber > 0) {
							number = String.format(getString(R.string.Tip_NumberOfSelection), selectedNumber);
						}
						mContactSelectedCount.setText(number);
						if (mNotificationContactAdapter.checkClick()) {
							// Change All LeftTop Button
							Message message = new Message();
							message.what = R.id.change_actionbar_select_icon_status;
							message.arg1 = 1;
							NotificationViewerActivity.mAllActionHandler.sendMessage(message);
						}
						mNotificationContactAdapter.notifyDataSetChanged();
					}
				});
				break;
			case TASK:
				break;
			case ACTIVITY:
				break;
			case SYSTEM:

				// 系統端通知的訊息都不一樣，來源為系統 / 需要細項列表來呈現
				rootView = inflater.inflate(R.layout.notification_system_content_layout, container, false);
				mNotifySystem = (ListView) rootView.findViewById(R.id.listview_content);
				// System View Components
				mContactTitle = (TextView) rootView.findViewById(R.id.textview_title);
				mContactTitle.setText(NotificationViewerActivity.getTypeString(mActivity, NotificationActivity.mPageResponseNoticeDtoResult.data.
						get(mMyPosition).notifyType));
				mContactEndSection = (TextView) rootView.findViewById(R.id.textview_end);
				mSystemPageIndex = rootView.findViewById(R.id.textview_system_page_index);
				// A tap on any row opens the failed-export list, but only for the four export or
				// sync notify types; other types ignore taps.
				mNotifySystem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						switch (NotificationActivity.mPageResponseNoticeDtoResult.data.get(mMyPosition).notifyType) {
							case "CONTACT_SYNC_WITH_CRM":
							case "CONTACT_EXPORTED":
							case "CONTACT_SYNC_WITH_CONTACT_SERVER":
							case "CONTACT_EXPORTED_TO_CONTACT_SERVER":
								// 失敗導出的名單
								new getContactFailedExportedTask().execute();
								break;
						}
					}
				});
				break;
			default:
				break;
		}
		// Runs after both branches have bound their page-index views, so setPageIndex writes into
		// the right one.
		setPageIndex();
		return rootView;
	}

	/**
	 * Reads failedList from the JSON string and rebuilds mFailedList. Invalid data or a parse
	 * error returns early and leaves the old list. A missing failedList key leaves the list empty.
	 * mAllJsonStructureResult must already exist, as SetContentAdapterTask builds it.
	 */
	private void setCRMExportFailedList(String data) {
		if (StringUtil.isValid(data)) {
			JSONObject allObject = null;
			try {
				allObject = new JSONObject(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (allObject == null) {
				return;
			}
			JSONArray failedArray = null;
			// Failed array
			try {
				failedArray = allObject.getJSONArray("failedList");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAllJsonStructureResult.mContactExportedResult.mFailedList.clear();
			if (failedArray != null) {
				for (int i = 0; i < failedArray.length(); i++) {
					String guid = "";
					String failedData = "";
					String fullname = "";
					String company = "";
					// org.json getString throws on a missing key, so fields read before the
					// failure keep their values and later ones stay empty. An entry with no
					// company keeps its guid, data and fullname, with company set to "".
					try {
						guid = failedArray.getJSONObject(i).getString("guid");
						failedData = failedArray.getJSONObject(i).getString("data");
						fullname = failedArray.getJSONObject(i).getString("fullname");
						company = failedArray.getJSONObject(i).getString("company");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Entries without a valid guid are skipped; each added entry later becomes one
					// row of the export-error screen.
					if (StringUtil.isValid(guid)) {
						FailedExportedContact failedExportedContact = new FailedExportedContact();
						failedExportedContact.mGuid = StringUtil.filterNull(guid);
						failedExportedContact.mData = StringUtil.filterNull(failedData);
						failedExportedContact.mFullname = StringUtil.filterNull(fullname);
						failedExportedContact.mCompany = StringUtil.filterNull(company);
						Log.i("ZenveTia", String.format("  failedList[%d]:[%s][%s][%s][%s]", i, failedExportedContact.mGuid, failedExportedContact.mFullname,
								failedExportedContact.mCompany, failedExportedContact.mData));
						mAllJsonStructureResult.mContactExportedResult.mFailedList.add(failedExportedContact);
					}
				}
			}
		}
	}

	/**
	 * Attaches the adapter once every contact page has arrived. For contacts created by someone
	 * else it also fills the summary text with the sender name and the number of contacts
	 * gathered.
	 */
	private void setContentAdapter() {
		switch (mCategory) {
			case CONTACT:
				if (mPageResponseResult != null) {
					if (mPageResponseResult.data != null) {
						mNotificationContactAdapter = new NotificationContactAdapter(mActivity, mPageResponseResult.data, mMyPosition);
						mNotifyContact.setAdapter(mNotificationContactAdapter);
					}
				}
				if (NotificationActivity.mPageResponseNoticeDtoResult.data.get(mMyPosition).notifyType.equals("CONTACT_CREATED_FROM_SOMEONE")) {
					String someone = NotificationActivity.mPageResponseNoticeDtoResult.data.get(mMyPosition).senderName;
					int contactCount = mPageResponseResult.data.size();
					String output = String.format(getResources().getString(R.string.Com_notification_contact_sender_type_secretary), someone, String.valueOf(contactCount));
					mSomeOneTextView.setText(output);
					mSomeOneTextView.setVisibility(View.VISIBLE);
				}
				break;
			case TASK:
				break;
			case ACTIVITY:
				break;
			case SYSTEM:
				if (NotificationActivity.mPageResponseNoticeDtoResult != null) {
					ArrayList<NoticeDto> areas = NotificationActivity.mPageResponseNoticeDtoResult.data;
					if (areas != null && areas.get(mMyPosition) != null) {
						if (mMessageResponseResult != null && mMessageResponseResult.data != null) {
							// Builds the system adapter from the notify type and the raw content,
							// the same way SetContentAdapterTask does.
							mAllJsonStructureResult = new AllJsonStructureResult(areas.get(mMyPosition).notifyType, mMessageResponseResult.data);
							mNotificationSystemContentAdapter = new NotificationSystemContentAdapter(mActivity, mAllJsonStructureResult);
							mNotifySystem.setAdapter(mNotificationSystemContentAdapter);
							if (mContactEndSection != null) {
								String time = "";
								try {
									// Converts the notice time from UTC in yyyy-MM-dd HH:mm:ss.SSS
									// to the device time zone in yyyy/MM/dd HH:mm:ss; if parsing
									// throws, the footer is left empty.
									time = DateTimeUtil.changeDateFormat(areas.get(mMyPosition).notifyTime,
											"yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"),
											"yyyy/MM/dd HH:mm:ss", TimeZone.getDefault());
								} catch (Exception e) {
									e.printStackTrace();
								}

								mContactEndSection.setText(StringUtil.filterNull(time));
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Empties the content string but keeps the object; the guid-parsing branch skips empty data,
	 * so the guid list from the previous load is reused.
	 */
	public void resetMessageResponseResult() {
		if (mMessageResponseResult != null && mMessageResponseResult.data != null) {
			mMessageResponseResult.data = "";
		}
	}

	/**
	 * Loads data only on the page whose position matches the pager index. Paging is turned off
	 * until the started task's onPostExecute turns it back on. When offline, only a toast is
	 * shown.
	 */
	public void checkPosition(int index) {
		mNotifyType = "";
		if (NetworkUtil.isConnected(mActivity)) {
			if (index == mMyPosition) {
				switch (mCategory) {
					case CONTACT:
						mActivity.setPagingEnabled(false);
						new getContactGUIDListNoticeContentTask().execute();
						break;
					case TASK:
						break;
					case ACTIVITY:
						break;
					case SYSTEM:
						mActivity.setPagingEnabled(false);
						new getSystemNoticeContentTask().execute();
						break;
				}
			}
		} else {
			Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Query guid list by guid platform,Then using the page to avoid too much data come from server
	 */
	private ContactListRequestVo parserGUID() {
		// Requests page mDividePageCount, ascending by creation time with 50 per page. The full
		// guid list goes in every request. For 120 guids, pages 0, 1 and 2 are requested in turn.
		// The caller sends the mContactListRequestVo field rather than the return value.
		mListID = new ArrayList<>();
		mContactListRequestVo = new ContactListRequestVo();
		PageInfo pageInfo = new PageInfo();
		pageInfo.ascendingOrder = true;
		pageInfo.fieldOrderBy = "CREATED_TIME";
		pageInfo.numberPerPage = EVERY_PER_PAGE;
		pageInfo.pageIndex = mDividePageCount;
		mContactListRequestVo.pageInfo = pageInfo;
		if (mContactContentList != null) {
			for (int i = 0; i < mContactContentList.length; i++) {
				mListID.add(mContactContentList[i]);
			}
		}
		mContactListRequestVo.list = mListID;
		return mContactListRequestVo;
	}

	private void addContactToData(PageResponseResult tempResult) {
		// Appends a later page after the contacts already held, keeping server order so row
		// indices match the click array.
		for (int i = 0; i < tempResult.data.size(); i++) {
			mPageResponseResult.data.add(tempResult.data.get(i));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the gathered contacts when the fragment is destroyed; a later query task then
		// starts a new result.
		mPageResponseResult = null;
	}

	/**
	 * Only PERCENTAGE is handled here. The dialog is created lazily as a non-cancelable spinner,
	 * and the fraction is truncated to a whole percent, so 0.666 shows as 66%.
	 */
	private void UseDialog(int useWhatDialog, float percentage) {
		if (useWhatDialog == PERCENTAGE) {
			if (mAllActionProgressDialog == null) {
				mAllActionProgressDialog = new ProgressDialog(mActivity);
				mAllActionProgressDialog.setCancelable(false);
				mAllActionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				int per = (int) (percentage * 100);
				mAllActionProgressDialog.setMessage(getString(R.string.Tip_PleaseWait) + "(" + per + "%)");
				mAllActionProgressDialog.show();
			} else {
				int per = (int) (percentage * 100);
				mAllActionProgressDialog.setMessage(getString(R.string.Tip_PleaseWait) + "(" + per + "%)");
				mAllActionProgressDialog.show();
			}
		}
	}

	private void UseDialog(int useWhatDialog) {
		// SHOW creates the dialog or reuses it and resets its message, which clears any earlier
		// percentage text; other values than SHOW and DISMISS are ignored.
		if (useWhatDialog == SHOW) {
			if (mAllActionProgressDialog == null) {
				mAllActionProgressDialog = new ProgressDialog(mActivity);
				mAllActionProgressDialog.setCancelable(false);
				mAllActionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mAllActionProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
				mAllActionProgressDialog.show();
			} else {
				mAllActionProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
				mAllActionProgressDialog.show();
			}
		} else if (useWhatDialog == DISMISS) {
			// Dismisses only while the dialog is showing and the fragment is still attached to a
			// live activity, so a task finishing after the page is gone does not touch a dead
			// window.
			if (mAllActionProgressDialog != null && mAllActionProgressDialog.isShowing()) {
				if (isFragmentAlive()) {
					mAllActionProgressDialog.dismiss();
				}
			}
		}
	}

	private String parseErrorMessage(Throwable t) {
		String errorMessage = t.getMessage();
		Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage));
		String string = t.toString();
		// Timeouts, for example a SocketTimeoutException whose toString contains "Timeout", get
		// the check-network message; every other failure gets the ask-admin message.
		if (StringUtil.isValid(string) && string.contains("Timeout")) {
			errorMessage = getString(R.string.Tip_FailToConnectServer_CheckNetwork);
		} else {
			errorMessage = getString(R.string.Tip_FailToConnectServer_AskAdmin);
		}
		return errorMessage;
	}

	/**
	 * Check if this object is null.If true,create a new object to avoid crash
	 */
	private void checkGlobalNotificationExportErrorObject() {
		// The four Global lists form parallel columns, uuid, message, name and company, where
		// index i describes one contact. Each is created if null or emptied, so a new fill does
		// not mix with an earlier one.
		if (Global.mNotificationExportErrorUuidList != null) {
			Global.mNotificationExportErrorUuidList.clear();
		} else {
			Global.mNotificationExportErrorUuidList = new ArrayList<>();
		}
		if (Global.mNotificationExportErrorMessageList != null) {
			Global.mNotificationExportErrorMessageList.clear();
		} else {
			Global.mNotificationExportErrorMessageList = new ArrayList<>();
		}
		if (Global.mNotificationExportErrorNameList != null) {
			Global.mNotificationExportErrorNameList.clear();
		} else {
			Global.mNotificationExportErrorNameList = new ArrayList<>();
		}
		if (Global.mNotificationExportErrorCompanyList != null) {
			Global.mNotificationExportErrorCompanyList.clear();
		} else {
			Global.mNotificationExportErrorCompanyList = new ArrayList<>();
		}
	}

	private boolean isFragmentAlive() {
		// True only while the host activity exists and is not finishing, and this fragment is
		// added, not being removed and not detached.
		return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picker result: with categories chosen and guids pending, DownloadContactListTask starts.
		// It reports progress and completion back to the handler's EXECUTE_TASK_PERCENTAGE and
		// EXECUTE_TASK_DONE branches.
		if (requestCode == CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					ArrayList<String> categories = data.getStringArrayListExtra("category_id_list");
					if (categories != null) {
						if (mSelectedContactGuids.isEmpty()) {
							Toast.makeText(mActivity, mActivity.getString(R.string.Com_SelectedContactsHaveBeenDownloaded), Toast.LENGTH_SHORT).show();
						} else {
							UseDialog(SHOW);
							DownloadContactListTask task = new DownloadContactListTask();
							task.setInit(mActivity, mNotificationAllActionHandler);
							task.setCategories(categories);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedContactGuids);
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches the content of the system notice at mMyPosition and reports a single code to the
	 * handler, where 0 means content was stored.
	 */
	private class getSystemNoticeContentTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Written on the callback thread and polled on the background thread; volatile makes the
		 * callback's write visible to the polling loop.
		 */
		private volatile boolean mIsWaitingResponse;
		private int mErrorCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("ZenveTia", "getSystemNoticeContentTask onPreExecute");
			UseDialog(SHOW);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A negative result from the token refresh skips the request and is reported as is.
			mErrorCode = RestManager.refreshTokenOrLoginInApp(mActivity);
			if (mErrorCode >= 0) {
				// Preset to -2 so a null body, an HTTP error or a restart branch all report
				// failure; only the success branch sets 0.
				mErrorCode = -2;
				String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
				mIsWaitingResponse = true;
				final retrofit2.Callback<MessageResponseResult> callback = new retrofit2.Callback<MessageResponseResult>() {
					@Override
					public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
						String message;
						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());
							message = "";
							Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
									response.code(), response.isSuccessful(), message));
						} else {
							message = response.body().message;
							Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
									response.code(), response.isSuccessful(), response.body().errorCode, message));
						}
						if (response.isSuccessful() && response.body() != null) {
							// ERROR_CODE_IS_SUCCESSFUL with data is the only path that stores the content and reports
							// 0.
							if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
								MessageResponseResult tempResult = response.body();
								if (tempResult != null) {
									if (tempResult.data != null) {
										mMessageResponseResult = tempResult;
										mErrorCode = 0;
									}
								}
							} else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS || response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
								MainActivity.restartApp(mActivity);
							} else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
								MainActivity.restartApp(mActivity);
							} else {
								// Other server error codes are mapped to client codes, which the
								// handler turns into a message through ErrorCodeUtil.
								mErrorCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
							}
						}
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<MessageResponseResult> call, Throwable t) {
						Log.d("ZenveTia", "onFailure: [" + t + "] [" + t.getMessage() + "]");
						mErrorCode = -2;
						mIsWaitingResponse = false;
					}
				};
				RestClient.getNotice().get_notice_content(userToken, NotificationActivity.mPageResponseNoticeDtoResult.data.get(mMyPosition).guid).enqueue(callback);
				// Blocks this background thread until the callback clears the flag, polling every
				// millisecond, so onPostExecute always sees the final code.
				while (mIsWaitingResponse) {
					SystemClock.sleep(1);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the response, turning paging back on that
			// checkPosition turned off.
			mActivity.setPagingEnabled(true);
			Message message = new Message();
			message.what = R.id.get_notice_content_finish;
			message.arg1 = mErrorCode;
			mNotificationAllActionHandler.sendMessage(message);
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the notice content that holds the contact guid list and reports the result in one
	 * Message prepared in onPreExecute.
	 */
	private class getContactGUIDListNoticeContentTask extends AsyncTask<Void, Void, Void> {
		private Message mMessage;
		private volatile boolean mIsWaitingResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("ZenveTia", "getContactGUIDListNoticeContentTask onPreExecute");
			// 建立传输对象
			mMessage = new Message();
			UseDialog(SHOW);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// -100 is the default failure code: a token refresh failure, a transport failure, a
			// null body, or a 503 or other server error all leave it, and the handler then shows
			// the connect-failure toast.
			mMessage.arg1 = -100;
			int errorCode = RestManager.refreshTokenOrLoginInApp(mActivity);
			if (errorCode >= 0) {
				String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
				mIsWaitingResponse = true;
				final retrofit2.Callback<MessageResponseResult> callback = new retrofit2.Callback<MessageResponseResult>() {
					@Override
					public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
						String message;
						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());
							message = "";
							Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
									response.code(), response.isSuccessful(), message));
						} else {
							message = response.body().message;
							Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
									response.code(), response.isSuccessful(), response.body().errorCode, message));
						}

						if (response.isSuccessful() && response.body() != null) {
							if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
								MessageResponseResult tempResult = response.body();
								if (tempResult != null) {
									if (tempResult.data != null) {
										mMessageResponseResult = tempResult;
									}
								}
								// Reports success for any ERROR_CODE_IS_SUCCESSFUL response, even one without data. In
								// that case the previous mMessageResponseResult is kept.
								mMessage.arg1 = 0;
							} else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
								// These account-level errors set their own negative codes and
								// restart the app.
								mMessage.arg1 = -27;
								MainActivity.restartApp(mActivity);
							} else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
								// TOKEN無效
								mMessage.arg1 = -3;
								MainActivity.restartApp(mActivity);
							} else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
								mMessage.arg1 = -96;
								MainActivity.restartApp(mActivity);
							} else if (response.body().errorCode == 503) {
								// A 503 or other server error only stores a message; arg1 stays
								// -100.
								mErrorMessage = getString(R.string.Tip_FailToConnectServer_AskAdmin);
							} else {
								mErrorMessage = getString(R.string.Sync_sentence_LoginFailed);
							}
						}
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<MessageResponseResult> call, Throwable t) {
						mErrorMessage = parseErrorMessage(t);
						mIsWaitingResponse = false;
					}
				};
				RestClient.getNotice().get_notice_content(userToken, NotificationActivity.mPageResponseNoticeDtoResult.data.get(mMyPosition).guid).enqueue(callback);
				// Waits for the callback in the same way as the system task, so the Message is
				// complete before onPostExecute sends it.
				while (mIsWaitingResponse) {
					SystemClock.sleep(1);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mActivity.setPagingEnabled(true);
			mMessage.what = R.id.get_notice_contact_content_guid_list_finish;
			mNotificationAllActionHandler.sendMessage(mMessage);
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches one page of contacts for the guid list. The handler starts the next run until every
	 * page is loaded or one fails.
	 */
	private class queryContactListNoticeContentTask extends AsyncTask<Void, Void, Void> {
		private float mPercentage;
		private volatile boolean mIsWaitingResponse;
		private int mErrorCode = 0;

		private queryContactListNoticeContentTask(float percentage) {
			// Fraction already loaded, shown in the dialog before the request starts; 1 of 3 pages
			// shows 33%.
			mPercentage = percentage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			UseDialog(PERCENTAGE, mPercentage);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mIsWaitingResponse = true;
				final String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
				// Builds the request for the current page, then advances the counter before
				// sending, so the handler's count-against-sum check counts this page as issued.
				parserGUID();
				mDividePageCount++;
				final retrofit2.Callback<PageResponseResult> callback = new retrofit2.Callback<PageResponseResult>() {
					@Override
					public void onResponse(Call<PageResponseResult> call, Response<PageResponseResult> response) {
						String message;
						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());
							message = "";
							Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
									response.code(), response.isSuccessful(), message));
						} else {
							message = response.body().message;
							Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
									response.code(), response.isSuccessful(), response.body().errorCode, message));
						}

						if (response.isSuccessful() && response.body() != null) {
							if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
								PageResponseResult tempResult = response.body();
								if (tempResult != null) {
									if (tempResult.data != null) {
										// The first non-empty page replaces the held result; later
										// pages are appended to it.
										if (mPageResponseResult == null || mPageResponseResult.data.size() <= 0) {
											mPageResponseResult = tempResult;
										} else {
											addContactToData(tempResult);
										}
									}
								}
							} else {
								// A server error stops the chain through mIsFail, and
								// account-level errors also restart the app.
								mErrorCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
								mIsFail = true;
								if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED || response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK || response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
									MainActivity.restartApp(mActivity);
								}
							}
						}
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<PageResponseResult> call, Throwable t) {
						// A transport failure is reported as -2 and also stops the chain.
						mErrorCode = -2;
						mIsFail = true;
						mIsWaitingResponse = false;
					}
				};

				RestClient.getApiContactController().get_by_guid_list(userToken, mContactListRequestVo).enqueue(callback);
				// Polls every 10 ms until the callback finishes. An exception before the request
				// is sent is logged, and the task still reports completion.
				while (mIsWaitingResponse) {
					SystemClock.sleep(10);
				}
			} catch (Exception e) {
				Log.d("ZenveTia", "Exception of login: " + e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The failure toast is shown here, and the handler then dismisses the dialog and
			// closes the viewer.
			if (mIsFail) {
				String message = ErrorCodeUtil.queryErrorMessage(mActivity, mErrorCode);
				Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
			}
			// Always sent, so the handler either chains the next page or ends the chain.
			mNotificationAllActionHandler.sendEmptyMessage(R.id.get_notice_contact_content_list_finish);
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds the export-error rows from the system content and opens
	 * NotificationExportErrorActivity when at least one row was produced.
	 */
	private class getContactFailedExportedTask extends AsyncTask<Void, Void, Void> {

		private boolean mIsDoIntent = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			UseDialog(SHOW);
			// The Global lists are emptied on the main thread before doInBackground refills them.
			checkGlobalNotificationExportErrorObject();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<FailedExportedContact> temp = new ArrayList<>();
			// Needs mMessageResponseResult and mAllJsonStructureResult from the system load; the
			// failed list is copied, then sorted with NotificationExportErrorContactsComparator.
			setCRMExportFailedList(mMessageResponseResult.data);
			temp.addAll(mAllJsonStructureResult.mContactExportedResult.mFailedList);
			Collections.sort(temp, new NotificationExportErrorContactsComparator());
			for (FailedExportedContact exportedContact : temp) {
				if (StringUtil.isValid(exportedContact.mGuid)) {
					mIsDoIntent = true;
					Global.mNotificationExportErrorUuidList.add(exportedContact.mGuid);
					ErrorMessage crmErrorMessage = AllJsonStructureResult.parseCrmMessage(exportedContact.mData);
					// 轉換 Salesforce 錯誤訊息
					String errorString = "";
					// errorCode
					String crmErrorCode = StringUtil.filterNull(crmErrorMessage.errorCode);
					// Maps the CRM error code to a localized message; unknown codes show the raw
					// data text.
					switch (crmErrorCode) {
						case "INVALID_FIELD":
							String fieldString = "";
							String messageString = "";
							if (crmErrorMessage.message != null) {
								// The field name sits between the first " '" and the first "' ".
								// For "No such column 'Foo' on entity" the field is Foo, and the
								// message is " entity", taken from the last space. If either
								// marker is missing, both stay empty.
								int fieldStart = crmErrorMessage.message.indexOf(" \'") + 2;
								int fieldEnd = crmErrorMessage.message.indexOf("\' ");
								if (fieldStart >= 2 && fieldEnd >= fieldStart) {
									fieldString = crmErrorMessage.message.substring(fieldStart, fieldEnd);
									messageString = crmErrorMessage.message.substring(crmErrorMessage.message.lastIndexOf(" ")
									);
								}
							}
							errorString = String.format(mActivity.getString(R.string.Com_Notification_System_SenderType_InvaildField), fieldString, messageString);
							break;
						case "DUPLICATES_DETECTED":
							errorString = mActivity.getString(R.string.Com_Notification_System_SenderType_DuplicateContacts);
							break;
						case "INVALID_EMAIL_ADDRESS":
							// Tip_SalesforceErrorMsg_InvalidEmailAddress
							errorString = mActivity.getString(R.string.Tip_SalesforceErrorMsg_InvalidEmailAddress);
							break;
						case "STORAGE_LIMIT_EXCEEDED":
							errorString = mActivity.getString(R.string.Com_notification_system_sender_type_storage_limit_exceeded);
							break;
						case "REQUIRED_FIELD_MISSING":
							// Tip_SalesforceErrorMsg_RequestFieldMissing
							errorString = "";
							// Joins the missing field names with ", " after the prefix, so fields
							// FirstName and LastName produce the prefix followed by "FirstName,
							// LastName".
							if (crmErrorMessage.fields != null) {
								for (String field : crmErrorMessage.fields) {
									if (StringUtil.isValid(errorString)) {
										errorString += ", ";
									}
									errorString += StringUtil.filterNull(field);
								}
							}
							errorString = mActivity.getString(R.string.Tip_SalesforceErrorMsg_RequestFieldMissing) + errorString;
							break;
						case "STRING_TOO_LONG":
							errorString = mActivity.getString(R.string.Com_notification_system_sender_type_field_too_long);
							// Starts from the field-too-long label, adds each field after ", "
							// whenever the built text is valid, then puts the
							// request-field-missing prefix in front of the whole string.
							if (crmErrorMessage.fields != null) {
								for (String field : crmErrorMessage.fields) {
									if (StringUtil.isValid(errorString)) {
										errorString += ", ";
									}
									errorString += StringUtil.filterNull(field);
								}
							}
							errorString = mActivity.getString(R.string.Tip_SalesforceErrorMsg_RequestFieldMissing) + errorString;
							break;
						case "REQUEST_LIMIT_EXCEEDED":
							// Tip_SalesforceErrorMsg_RequestLimitExceeded
							errorString = mActivity.getString(R.string.Tip_SalesforceErrorMsg_RequestLimitExceeded);
							break;
						case "API_DISABLED_FOR_ORG":
							// Tip_SalesforceErrorMsg_ApiDisabledForOrg
							errorString = mActivity.getString(R.string.Tip_SalesforceErrorMsg_ApiDisabledForOrg);
							break;
						case "CRM_TOKEN_INVALID":
							errorString = mActivity.getString(R.string.Com_notification_system_sender_type_token_invaild);
							break;
						case "CANNOT_INSERT_UPDATE_ACTIVATE_ENTITY":
						case "INSUFFICIENT_ACCESS_OR_READONLY":
							errorString = mActivity.getString(R.string.Com_notification_system_sender_type_cannot_insert_update);
							break;
						case "FIELD_INTEGRITY_EXCEPTION":
							errorString = mActivity.getString(R.string.Com_notification_system_sender_type_contact_field_invaild);
							// Same construction as STRING_TOO_LONG, starting from the
							// field-invalid label.
							if (crmErrorMessage.fields != null) {
								for (String field : crmErrorMessage.fields) {
									if (StringUtil.isValid(errorString)) {
										errorString += ", ";
									}
									errorString += StringUtil.filterNull(field);
								}
							}
							errorString = mActivity.getString(R.string.Tip_SalesforceErrorMsg_RequestFieldMissing) + errorString;
							break;
						case "INVALID_OPERATION_WITH_EXPIRED_PASSWORD":
							errorString = mActivity.getString(R.string.Com_notification_system_sender_type_passward_expired);
							break;
						default:
							// Others
							errorString = StringUtil.filterNull(exportedContact.mData);
					}
					// The message, name and company are added together with the uuid, so the four
					// lists stay index-aligned.
					Global.mNotificationExportErrorMessageList.add(errorString);
					Global.mNotificationExportErrorNameList.add(exportedContact.mFullname);
					Global.mNotificationExportErrorCompanyList.add(exportedContact.mCompany);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			UseDialog(DISMISS);
			// mIsDoIntent is true only if at least one entry had a valid guid; with none, the
			// dialog just closes.
			if (mIsDoIntent) {
				Intent intent = new Intent();
				intent.setClass(mActivity, NotificationExportErrorActivity.class);
				NotificationViewerFragment.this.startActivity(intent);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds the adapter for the loaded content off the main thread, then attaches it and fills
	 * the footer in onPostExecute. The handler starts it after a successful system content load.
	 */
	private class SetContentAdapterTask extends AsyncTask<Void, Void, Void> {


		/**
		 * Notice list kept from doInBackground so onPostExecute can read notifyTime for the same
		 * position.
		 */
		private ArrayList<NoticeDto> data;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("ZenveTia", "getSystemNoticeContentTask onPreExecute");
		}

		@Override
		protected Void doInBackground(Void... params) {
			switch (mCategory) {
				case CONTACT:
					if (mPageResponseResult != null) {
						if (mPageResponseResult.data != null) {
							mNotificationContactAdapter = new NotificationContactAdapter(mActivity, mPageResponseResult.data, mMyPosition);
						}
					}
					break;
				case TASK:
					break;
				case ACTIVITY:
					break;
				case SYSTEM:

					if (NotificationActivity.mPageResponseNoticeDtoResult != null) {

						data = NotificationActivity.mPageResponseNoticeDtoResult.data;
						if (data != null && data.get(mMyPosition) != null) {
							if (mMessageResponseResult != null && mMessageResponseResult.data != null) {
								// Adapter creation is skipped when the content or the notice is
								// missing, which leaves the list's adapter null in onPostExecute.
								mNotifyType = data.get(mMyPosition).notifyType;
								mAllJsonStructureResult = new AllJsonStructureResult(data.get(mMyPosition).notifyType, mMessageResponseResult.data);
								mNotificationSystemContentAdapter = new NotificationSystemContentAdapter(mActivity, mAllJsonStructureResult);
							}
						}
					}
					break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Views are touched only here on the main thread; doInBackground only builds the
			// adapter objects.
			switch (mCategory) {
				case CONTACT:

					mNotifyContact.setAdapter(mNotificationContactAdapter);
					break;
				case TASK:
					break;
				case ACTIVITY:
					break;
				case SYSTEM:
					mNotifySystem.setAdapter(mNotificationSystemContentAdapter);
					if (mContactEndSection != null) {
						String time = "";
						try {
							// Same UTC to device-zone time conversion as setContentAdapter; on
							// failure the footer stays empty.
							time = DateTimeUtil.changeDateFormat(data.get(mMyPosition).notifyTime,
									"yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"),
									"yyyy/MM/dd HH:mm:ss", TimeZone.getDefault());
						} catch (Exception e) {
							e.printStackTrace();
						}

						mContactEndSection.setText(StringUtil.filterNull(time));
					}
					break;
			}
			// dismiss progress dialog
			UseDialog(DISMISS);
			super.onPostExecute(result);
		}
	}
}

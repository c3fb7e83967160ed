/*
 * Shows a screen with one row naming the saved secretary account and category, and a button that
 * starts card capture. Tapping the row opens SecretaryAccountSelectorActivity when a network is
 * connected. Tapping the button first checks the saved target in CheckAccountCategoryTask. On a
 * pool thread, that task refreshes the login and fetches the account list. If the account is still
 * active, it also fetches that account's categories, waiting for each Retrofit callback through a
 * volatile flag. The outcome travels in a Message's arg1 and arg2 to onPostExecute, which either
 * launches the Camera activity, clears the target and asks for a new one, or shows an error toast.
 * Both click handlers show only a warning when the account status is TEMPLATE_INVALIDATE.
 */
package com.zenvetia.bcr.worldcard.interfaces.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SecretaryAccountSelectorActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;
import com.zenvetia.retrofit.models.ContactNumberOfCategoriesRequest;
import com.zenvetia.retrofit.results.AccountInfoLessListResponseResult;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SecretaryFragment extends Fragment {

	/**
	 * Set in onAttach and used as the Context for views, dialogs, preferences and intents
	 * throughout, including inside the background task.
	 */
	private Activity mActivity;
	/**
	 * Kept from onCreateView so createFieldListLayouts can inflate the section header and the
	 * entry row.
	 */
	private LayoutInflater mLayoutInflater;
	private View mRootView;
	/**
	 * The account/category row; it is null until createFieldListLayouts runs, which is why
	 * onResume checks it before refreshing labels.
	 */
	private LinearLayout mEntryAccount = null;
	/**
	 * Spinner shown while CheckAccountCategoryTask runs; the task's onPostExecute dismisses it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		mRootView = inflater.inflate(R.layout.fragment_secretary, container,
				false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FrameLayout backButtonLayout = mRootView
				.findViewById(R.id.frameLayout_BackButton);
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the whole host activity, not just this fragment.
				mActivity.finish();
			}
		});

		// Built here, after the view exists, because it looks up views under mRootView.
		createFieldListLayouts();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the saved names on every resume so that a choice made in the selector activity,
		// or a target cleared by the task, appears in the row.
		if (mEntryAccount != null) {
			// account + category
			String valueText = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryAccountName(mActivity));
			// An empty saved account name is replaced with the selector title so the row prompts
			// the user to choose.
			if(valueText != null && valueText.length() == 0) {
				valueText = getString(R.string.Data_Secretary_Selector_Account_Title);
			}
			TextView textView_PrimaryTextLeft = (TextView) mEntryAccount.findViewById(R.id.textView_PrimaryTextLeft);
			textView_PrimaryTextLeft.setText(valueText);

			// The category line has no fallback text and is left empty when no name is saved.
			valueText = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryCategoryName(mActivity));
			TextView textView_SecondaryText = (TextView) mEntryAccount.findViewById(R.id.textView_SecondaryText);
			textView_SecondaryText.setText(valueText);

		}
	}

	/**
	 * Builds the list once, appending a section header, the account/category row and the capture
	 * button to linearLayout_FieldList in that order; the row text is filled here as well as in
	 * onResume.
	 */
	private void createFieldListLayouts() {
		LinearLayout fieldListLayout = mRootView
				.findViewById(R.id.linearLayout_FieldList);

		// section start
		FrameLayout layout_section_start = (FrameLayout) mLayoutInflater.inflate(
				R.layout.item_cardeditor_section_start,
				new FrameLayout(mActivity), false);
		// The header title view is looked up by an id from the androidx.media R class rather than
		// this app's R.
		TextView textView = layout_section_start
				.findViewById(androidx.media.R.id.title);
		textView.setText(mActivity.getResources().getString(
				R.string.Com_Secretary_SendTo_Title));
		fieldListLayout.addView(layout_section_start);

		LinearLayout layout_entry = (LinearLayout) mLayoutInflater.inflate(
				R.layout.item_cardviewer_entry,
				new LinearLayout(mActivity), false);
		mEntryAccount = layout_entry;  // mEntryAccount - account + category
		if (mEntryAccount != null){
			mEntryAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String status = AppPreferenceManager.getInstance().getAccountStatus(getActivity());

					// A status equal to TEMPLATE_INVALIDATE, ignoring case, blocks selection with
					// a warning that can only be closed.
					if(status.compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
						new AlertDialog.Builder(mActivity)
								.setCancelable(false)
								.setMessage(R.string.Tip_AccountTemplate_warning)
								.setPositiveButton(
										R.string.Com_Button_close,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();

					} else {
						// The selector opens only when a connection is reported; otherwise a toast
						// asks the user to check the network.
						if (NetworkUtil.isConnected(mActivity)) {
							Intent intent = new Intent(mActivity,
									SecretaryAccountSelectorActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// The chosen values are not read from a result here; onResume picks up
							// the saved names when this fragment resumes.
							startActivityForResult(intent, SecretaryAccountSelectorActivity.REQUEST_CODE_SELECTOR);
						} else {
							Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// The profile frame is hidden because this row shows no picture.
			FrameLayout frameLayoutLevel1 = (FrameLayout) mEntryAccount.findViewById(R.id.imageView_ProfileFrame);
			frameLayoutLevel1.setVisibility(View.GONE);

			// account + category
			String valueText = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryAccountName(mActivity));
			if(valueText != null && valueText.length() == 0) {
				valueText = getString(R.string.Data_Secretary_Selector_Account_Title);
			}
			TextView textView_PrimaryTextLeft = (TextView) mEntryAccount.findViewById(R.id.textView_PrimaryTextLeft);
			textView_PrimaryTextLeft.setText(valueText);

			valueText = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryCategoryName(mActivity));
			TextView textView_SecondaryText = (TextView) mEntryAccount.findViewById(R.id.textView_SecondaryText);
			textView_SecondaryText.setText(valueText);

			FrameLayout layout_action = (FrameLayout) mEntryAccount.findViewById(R.id.frameLayout_ActionButton);
			layout_action.setVisibility(View.VISIBLE);
			// Not clickable, so a tap on the chevron is not consumed by the frame and reaches the
			// row's own listener.
			layout_action.setClickable(false);
			ImageView imageView_ActionIcon= (ImageView) mEntryAccount.findViewById(R.id.imageView_ActionIcon);
			imageView_ActionIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
			layout_action.setVisibility(View.VISIBLE);
			fieldListLayout.addView(mEntryAccount);
		}

		// The capture button never opens the camera directly, only through the account and
		// category check.
		Button bt = new Button(mActivity);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String status = AppPreferenceManager.getInstance().getAccountStatus(getActivity());

				if(status.compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
					new AlertDialog.Builder(mActivity)
							.setCancelable(false)
							.setMessage(R.string.Tip_AccountTemplate_warning)
							.setPositiveButton(
									R.string.Com_Button_close,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					String secretaryAccountGuid = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryAccountGuid(mActivity));
					String secretaryCategoryGuid = StringUtil.filterNull(AppPreferenceManager.getInstance().getSecretaryCategoryGuid(mActivity));

					// create ProgressDialog
					if (StringUtil.isNotEmpty(secretaryAccountGuid) && StringUtil.isNotEmpty(secretaryCategoryGuid)) {
						mProgressDialog = new ProgressDialog(mActivity);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
						mProgressDialog.show();

						// The account GUID becomes param[0] in doInBackground;
						// THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it
						// behind other AsyncTasks on the default serial executor.
						new CheckAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPreferenceManager.getInstance().getSecretaryAccountGuid(mActivity));

					} else {

						new AlertDialog.Builder(mActivity)
								.setCancelable(false)
								.setMessage(R.string.Data_Secretary_Selector_Account_Title)
								.setPositiveButton(
										R.string.Com_Button_OK,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												if (NetworkUtil.isConnected(mActivity)) {
													Intent intent = new Intent(mActivity, SecretaryAccountSelectorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													startActivityForResult(intent, SecretaryAccountSelectorActivity.REQUEST_CODE_SELECTOR);
												} else {
													Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
												}
											}
										}).show();
					}

				}
			}
		});

		bt.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_blue));
		bt.setText(R.string.Data_TakePhoto);
		bt.setTextColor(mActivity.getColor(com.zenvetia.tipsmanager.R.color.white));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// getDimension returns pixels as a float and the int cast truncates, so a 12.5 px
		// dimension doubled gives 25 and a 3.7 px one gives 3.
		layoutParams.topMargin = (int) (mActivity.getResources().getDimension(R.dimen.padding_default_normal)*2);    // Top margin
		layoutParams.bottomMargin = (int) (mActivity.getResources().getDimension(R.dimen.padding_default_mini));     // Bottom margin
		layoutParams.leftMargin = (int) (mActivity.getResources().getDimension(R.dimen.padding_default_normal)*2);   // Left margin
		layoutParams.rightMargin = (int) (mActivity.getResources().getDimension(R.dimen.padding_default_normal)*2);  // Right margin

		bt.setLayoutParams(layoutParams);
		fieldListLayout.addView(bt);

	}


	/**
	 * Checks that the saved account is still active and still owns the saved category before
	 * capture. Results pass through mMessage: arg1 is 0 or more on success and a negative client
	 * error code otherwise. arg2 is 0 when the target is valid, -1 when the account check failed
	 * and -2 when the category was not found.
	 */
	private class CheckAccountCategoryTask extends
			AsyncTask<String, Void, Void> {
		private Context mContext;
		/**
		 * Set true before each enqueue and cleared by the callback; volatile so that the
		 * background thread polling it sees the write made on the callback thread, which for
		 * Retrofit on Android is the main thread.
		 */
		private volatile boolean mIsWaitingResponse = false;
		/**
		 * A new Message has arg1 and arg2 at 0, so both read 0 until a branch sets them.
		 */
		private Message mMessage = new Message();
		/**
		 * Only categoryOwnerGuid is set on this request object.
		 */
		private ContactNumberOfCategoriesRequest mCategories = new ContactNumberOfCategoriesRequest();

		public CheckAccountCategoryTask(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected Void doInBackground(String... param) {
			// A negative result from the token refresh or login skips both requests and is passed
			// straight to arg1 as the error code.
			int result = RestManager.refreshTokenOrLoginInApp(mContext);
			if(result >= 0) {
				final String userToken = AppPreferenceManager.getInstance().getUserToken(mContext);
				final String ownerGuid = param[0];
				mCategories.categoryOwnerGuid = ownerGuid;

				// Raised before enqueue so the polling loop below cannot end before the callback
				// runs.
				mIsWaitingResponse = true;
				RestClient.getApiUserAccount().get_other_account_list(userToken).enqueue(new Callback<AccountInfoLessListResponseResult>() {
					@Override
					public void onResponse(Call<AccountInfoLessListResponseResult> call, Response<AccountInfoLessListResponseResult> response) {
						String LOG_STRING = null;
						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());
							LOG_STRING = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
						} else {
							String message = response.body().message;
							LOG_STRING = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
						}
						Log.i("ZenveTia", LOG_STRING);

						if (response.isSuccessful() && response.body() != null) {
							if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
								// The account is assumed invalid until a matching active entry is
								// found.
								mMessage.arg2 = -1;
								ArrayList<AccountInfoLess> accounts = response.body().data;
								if(accounts != null) {
									for(AccountInfoLess account : accounts) {
										// The first GUID match decides: a RESIGNED or DELETED
										// status, or a subscription status of TEMPLATE_INVALIDATE,
										// leaves arg2 at -1, and the loop stops either way.
										if(account.guid.compareToIgnoreCase(ownerGuid) == 0) {
											if( ! (account.status.compareToIgnoreCase("RESIGNED") == 0 || account.status.compareToIgnoreCase("DELETED") == 0 ) ) {
												if (account.accountSubscriptionStatus.compareToIgnoreCase("TEMPLATE_INVALIDATE") != 0) {
													mMessage.arg2 = 0;
												}
											}
											break;
										}
									}
									// Set only when the list is non-null; with a null list, arg2
									// is -1 and arg1 keeps its starting 0.
									mMessage.arg1 = 0;
								}

							} else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
								// These three codes restart the app and leave arg1 and arg2 as
								// they were.
								MainActivity.restartApp(mActivity);
							} else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
								MainActivity.restartApp(mActivity);
							} else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
								MainActivity.restartApp(mActivity);
							} else {
								// Any other server error code is mapped to a client code for arg1.
								mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
							}
						}
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<AccountInfoLessListResponseResult> call, Throwable t) {
						String LOG_STRING = String.format(Locale.US, "onFailure: [%s] [%s]", t, t.getMessage());
						Log.i("ZenveTia", LOG_STRING);
						mIsWaitingResponse = false;
						// -2 marks a transport failure with no server response.
						mMessage.arg1 = -2;
					}
				});

				// Blocks this worker thread, waking every millisecond, until the callback clears
				// the flag.
				while (mIsWaitingResponse) {
					SystemClock.sleep(1);
				}

				// The category request runs only when the account step succeeded and found the
				// account valid; for example, arg1 0 with arg2 -1 skips it and reaches
				// onPostExecute as an invalid target.
				if(mMessage.arg1 == 0 && mMessage.arg2 == 0) {
					mIsWaitingResponse = true;
					// Preset to -2 so that a response without a non-empty list reports an error,
					// and a list without the saved category reports an invalid target.
					mMessage.arg1 = -2;
					mMessage.arg2 = -2;
					RestClient.getApiMultiLayerCategory().get_all_by_account(userToken, ownerGuid).enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
						@Override
						public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {
							String LOG_STRING = null;
							if (response.body() == null) {
								RestManager.logResponseBody(response.errorBody());
								LOG_STRING = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
							} else {
								String message = response.body().message;
								LOG_STRING = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
							}
							Log.i("ZenveTia", LOG_STRING);
							// The newline separates entries in the log file; the logcat line was
							// already written without it.
							LOG_STRING += "\n";
							LogUtil.writeToLogFile(mContext, LOG_STRING);
							if (response.isSuccessful() && response.body() != null) {
								if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
									MultiLayerCategoryInfoListResponseResult multiLayerCategories = response.body();
									if (multiLayerCategories != null) {
										ArrayList<CategoryInfoMultiLayer> categories = multiLayerCategories.data;
										// An empty or null list leaves arg1 at -2, which
										// onPostExecute shows as an error toast.
										if (categories != null && categories.size() > 0) {
											for (CategoryInfoMultiLayer category : categories) {
												// Entries whose GUID fails StringUtil.isValid are
												// skipped before the comparison.
												if( ! StringUtil.isValid(category.guid) ) {
													continue;
												}
												// Each category is compared, ignoring case, with the
												// saved category GUID; the first match sets arg2 to
												// 0.
												String categoryGuid = AppPreferenceManager.getInstance().getSecretaryCategoryGuid(mActivity);
												if(category.guid.compareToIgnoreCase(categoryGuid) == 0 ) {
													mMessage.arg2 = 0;
													break;
												}
											}

											mMessage.arg1 = 0;
										}
									}
								} else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
									// Unlike the account step, these codes also set fixed negative
									// arg1 values before restarting the app.
									mMessage.arg1 = -3;
									MainActivity.restartApp(mContext);
								} else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
									mMessage.arg1 = -27;
									MainActivity.restartApp(mActivity);
								} else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
									mMessage.arg1 = -96;
									MainActivity.restartApp(mActivity);
								} else {
									mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
								}
							}
							mIsWaitingResponse = false;
						}

						@Override
						public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> call, Throwable t) {
							String LOG_STRING = "onFailure: [" + t + "] [" + t.getMessage() + "]";
							Log.i("ZenveTia", LOG_STRING);
							LOG_STRING += "\n";
							LogUtil.writeToLogFile(mContext, LOG_STRING);
							mMessage.arg1 = -2;
							mIsWaitingResponse = false;
						}
					});

					// Same polling wait as for the account list.
					while (mIsWaitingResponse) {
						SystemClock.sleep(1);
					}
				}
			} else {
				mMessage.arg1 = result;
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				// The spinner is dismissed only while the fragment is still attached to a live
				// activity; the try block keeps an exception from dismiss from stopping the result
				// handling below.
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					if (isFragmentAlive()) {
						mProgressDialog.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Worked cases: arg1 0 with arg2 0 starts the camera; arg1 0 with arg2 -1 or -2 clears
			// the target and asks again; a negative arg1 such as -2 shows the mapped error text.
			if(mMessage.arg1 >= 0) {
				if(mMessage.arg2 == 0) {
					// start camera to take photo
					String imageFilePrefix = CardModelManager.createUniqueID(18);

					String[] imageFilenames = {imageFilePrefix + "Front.jpg", imageFilePrefix + "Back.jpg", "1", imageFilePrefix};

					// Recognition language kernel IDs for the current app version
					ArrayList<Byte> languages = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

					CameraPref cameraPref = new CameraPref(FileManager.IMAGES_PATH,                                                                                                    // Path for images
							imageFilenames,                                                                                                 // Image file names
							CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languages),
							languages, (byte) 0,                                                                                                        // RecognitionLanguage
							CardModelManager.getResIDFromKernelID((byte) 0),                      // Display text language
							4, false);                            // Mode and Auto snap


					// CameraPref is passed as a Serializable extra under the key CAMERA_PREF.
					Bundle bundle = new Bundle();
					bundle.putSerializable("CAMERA_PREF", cameraPref);

					Intent intentCamera = new Intent();
					intentCamera.putExtras(bundle);
					intentCamera.setClass(mActivity, Camera.class);
					// Started from the activity and not for a result, so this fragment receives
					// nothing back from the camera.
					mActivity.startActivity(intentCamera);
				} else if(mMessage.arg2 == -1 || mMessage.arg2 == -2) {
					// the selected account or category is no longer valid
					String message = mContext.getResources().getString(R.string.Com_Secretary_Invalid_Target);

					Log.i("Hank20210901", "4444444444");
					// clear the saved secretary target
					AppPreferenceManager.getInstance().setSecretaryAccountGuid(mContext, "");
					AppPreferenceManager.getInstance().setSecretaryAccountName(mContext, "");
					AppPreferenceManager.getInstance().setSecretaryCategoryGuid(mContext, "");
					AppPreferenceManager.getInstance().setSecretaryCategoryName(mContext, "");

					// The preferences are cleared even when the dialog is skipped because the
					// fragment is gone.
					if (isFragmentAlive())
					new AlertDialog.Builder(mActivity)
							.setCancelable(false)
							.setMessage(message)
							.setPositiveButton(
									R.string.Com_Button_close,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if(NetworkUtil.isConnected(mActivity)){
												Intent intent  = new Intent(mActivity, SecretaryAccountSelectorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												// isAdded guards startActivityForResult, which needs
												// the fragment attached, because the dialog can
												// outlive the fragment.
												if (isAdded()) {
													startActivityForResult(intent, SecretaryAccountSelectorActivity.REQUEST_CODE_SELECTOR);
												}
											}else{
												Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
											}
										}
									}).show();
				}
			} else {
				// The negative arg1 is turned into user-facing text by ErrorCodeUtil.
				String message = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(unused);
		}

		/**
		 * True only while the activity exists and is not finishing, and the fragment is added, not
		 * being removed and not detached.
		 */
		private boolean isFragmentAlive() {
			return (mActivity != null && !mActivity.isFinishing() && SecretaryFragment.this.isAdded() && !SecretaryFragment.this.isRemoving() && !SecretaryFragment.this.isDetached());
		}
	}
}

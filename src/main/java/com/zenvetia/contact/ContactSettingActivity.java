/*
 * Lets the user pick how contacts are exported for one contact type and saves that choice on the
 * server. onCreate reads the type and the current mode from the intent, fills in the title and
 * rows for either the "QCONTACTZ" type (matched case-insensitively) or any other type, and wires
 * each row to set mExportMode. onResume checks that mExportMode is valid and checks the matching
 * radio button. The Done button runs one of two AsyncTasks, which refresh the token, send the
 * mode, wait for the Retrofit callback, then either store the mode in preferences and finish, or
 * show an error and stay open.
 */
package com.zenvetia.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactSettingActivity extends Activity {

	/**
	 * Names of the intent extras that onCreate reads: the contact type, and the export mode to
	 * preselect.
	 */
	public final static String KEY_CONTACT_TYPE = "KEY_CONTACT_TYPE";
	public final static String KEY_EXPORT_MODE = "KEY_EXPORT_MODE";
	public final static int REQUEST_CODE_CONTACT_SETTING = 9053;

	private FrameLayout mFrameLayoutAutoContacts;
	private FrameLayout mFrameLayoutManually;
	private FrameLayout mFrameLayoutAuto;
	private RadioButton mRadioButtonAutoContacts;
	private RadioButton mRadioButtonManually;
	private RadioButton mRadioButtonAuto;
	private FrameLayout mFrameLayoutButtonDone;
	/**
	 * Holds "AUTO_SYNC_CONTACT", "MANUAL_EXPORT" or "AUTO_EXPORT" once onResume has checked it. It
	 * starts from the intent, row clicks replace it, and the tasks read it when they send the
	 * request and again when they store the result.
	 */
	private String mExportMode;
	private String mContactType;
	/**
	 * Created on first use and then reused; it cannot be cancelled, so the user cannot dismiss it
	 * while a request is running.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_setting);

		Log.d("ZenveTia", "ContactSettingActivity onCreate()");

		mExportMode = getIntent().getStringExtra(KEY_EXPORT_MODE);
		mContactType = getIntent().getStringExtra(KEY_CONTACT_TYPE);

		TextView title = (TextView) this.findViewById(R.id.frameLayout_Title);
		TextView textViewSubTitleFormat = (TextView) this.findViewById(R.id.textView_SubTitle_Format);
		mFrameLayoutAutoContacts = this.findViewById(R.id.frameLayout_AutoExportToContacts);
		// 设置页根据类型名称显示不同内容
		if (mContactType != null && mContactType.compareToIgnoreCase("QCONTACTZ") == 0) {
			title.setText(this.getResources().getString(R.string.Menu_Export_to_QContactZ));
			textViewSubTitleFormat.setText(this.getResources().getString(R.string.Menu_Select_QContactZ_mode));
			// The auto-sync-to-contacts row is hidden for QCONTACTZ. For that type, the only way
			// AUTO_SYNC_CONTACT can be selected is through the intent extra.
			mFrameLayoutAutoContacts.setVisibility(View.GONE);
		} else {
			title.setText(this.getResources().getString(R.string.Menu_Export_to_Contact));
			textViewSubTitleFormat.setText(this.getResources().getString(R.string.Menu_Select_Contact_mode));
			mFrameLayoutAutoContacts.setVisibility(View.VISIBLE);

		}

		mRadioButtonAutoContacts = (RadioButton) this.findViewById(R.id.radioButton_auto_contacts);
		mRadioButtonManually = (RadioButton) this.findViewById(R.id.radioButton_manually);
		mRadioButtonAuto = (RadioButton) this.findViewById(R.id.radioButton_auto);
		mFrameLayoutManually = this.findViewById(R.id.frameLayout_ManuallyExport);
		mFrameLayoutAuto = this.findViewById(R.id.frameLayout_AutoExport);
		mFrameLayoutButtonDone = this.findViewById(R.id.frameLayout_DoneButton);

		FrameLayout frameLayoutBackButton = (FrameLayout) this.findViewById(R.id.frameLayout_BackButton);
		frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		mFrameLayoutAutoContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three radio buttons are cleared and set by hand on every row click, which
				// keeps exactly one checked. mExportMode changes together with the check, so
				// onResume restores the same choice after a pause.
				unCheckAllRadioButton();
				mRadioButtonAutoContacts.setChecked(true);
				mExportMode = "AUTO_SYNC_CONTACT";
			}
		});

		mFrameLayoutManually.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unCheckAllRadioButton();
				mRadioButtonManually.setChecked(true);
				mExportMode = "MANUAL_EXPORT";
			}
		});

		mFrameLayoutAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unCheckAllRadioButton();
				mRadioButtonAuto.setChecked(true);
				mExportMode = "AUTO_EXPORT";
			}
		});
		mFrameLayoutButtonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, only a toast is shown; no dialog opens and the activity stays
				// open.
				if (NetworkUtil.isConnected(ContactSettingActivity.this)) {
					showProgressDialog();
					// 通过传入的类型执行对应的接口去完成
					if (mContactType != null && mContactType.compareToIgnoreCase("QCONTACTZ") == 0) {
						// THREAD_POOL_EXECUTOR is used because doInBackground blocks until the
						// server answers, so the task runs on the pool rather than the default
						// serial executor.
						new SetQContactZExportModeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SetContactExportModeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					Toast.makeText(ContactSettingActivity.this, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("ZenveTia", "ContactSettingActivity onResume() mExportMode=" + mExportMode);
		Log.d("ZenveTia", "ContactSettingActivity onResume() mContactType=" + mContactType);

		// Runs on every resume. A null or unknown mode, for example a missing intent extra, shows
		// a toast and closes the screen with RESULT_CANCELED before any radio button is touched.
		if (mExportMode == null
				|| (!mExportMode.equals("AUTO_SYNC_CONTACT")
				&& !mExportMode.equals("MANUAL_EXPORT")
				&& !mExportMode.equals("AUTO_EXPORT"))) {
			Toast.makeText(ContactSettingActivity.this, R.string.Tip_Contact_service_not_found, Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		unCheckAllRadioButton();
		// The default branch cannot be reached, because the check above already rejected every
		// other value.
		switch (mExportMode) {
			case "AUTO_SYNC_CONTACT": {
				mRadioButtonAutoContacts.setChecked(true);
				break;
			}
			case "MANUAL_EXPORT": {
				mRadioButtonManually.setChecked(true);
				break;
			}
			case "AUTO_EXPORT": {
				mRadioButtonAuto.setChecked(true);
				break;
			}

			default:
				break;
		}

		// 自动更新选项只对 QContactZ 显示
        if (mContactType != null && mContactType.compareToIgnoreCase("QCONTACTZ") == 0) {
            mFrameLayoutAuto.setVisibility(View.VISIBLE);
        } else {
            mFrameLayoutAuto.setVisibility(View.GONE);
        }
	}

	void unCheckAllRadioButton() {
		mRadioButtonAutoContacts.setChecked(false);
		mRadioButtonManually.setChecked(false);
		mRadioButtonAuto.setChecked(false);
	}

	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		mProgressDialog.show();
	}

	/**
	 * Sends the chosen mode for any contact type other than QCONTACTZ. It is started only from the
	 * Done button after the network check.
	 */
	private class SetContactExportModeTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Written by doInBackground and by the Retrofit callback, then returned to onPostExecute.
		 * A negative value means failure.
		 */
		private int mReturnCode;
		/**
		 * The volatile write in a callback comes after its write of mReturnCode, so once the loop
		 * in doInBackground sees false it also sees the final code.
		 */
		private volatile boolean mIsWaitingResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(final String... params) {
			// A non-negative result from refreshing the token or logging in is required before the
			// request is sent. A negative result skips the request and goes to onPostExecute
			// unchanged.
			this.mReturnCode = RestManager.refreshTokenOrLoginInApp(ContactSettingActivity.this);
			if (this.mReturnCode >= 0) {
				AppPreferenceManager pm = AppPreferenceManager.getInstance();
				String userToken = pm.getUserToken(ContactSettingActivity.this);
				// Preset to -2 so the code is a failure until a callback writes its own result.
				this.mReturnCode = -2;

				// 预设等待回覆旗标
				this.mIsWaitingResponse = true;

				// The request carries the stored user token and the mode selected at this moment.
				// enqueue returns at once, and the callbacks below run on another thread.
				Call<MessageResponseResult> call = RestClient.getApiAccountNormalSetting().set_contact_server_export_mode(userToken, mExportMode);
				call.enqueue(new Callback<MessageResponseResult>() {
					@Override
					public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
						int statusCode = response.code();
						String msg;
						String errorMsg = "";
						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());
							msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", statusCode, response.isSuccessful(), errorMsg);
						} else {
							errorMsg = response.body().message;
							msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", statusCode, response.isSuccessful(), response.body().errorCode, errorMsg);
						}
						Log.i("ZenveTia", msg);

						// Maps the body's errorCode to a client code: 200 becomes 0, 401 becomes
						// -3 and 485 becomes -96 (both also restart the app), 403 becomes -29, 431
						// becomes -13, and any other value goes through ErrorCodeUtil. An HTTP
						// failure or a null body gives -2. For example, HTTP 200 with body
						// errorCode 403 gives -29, and onPostExecute then shows the message for
						// -29.
						if (response.isSuccessful() && response.body() != null) {
							if (response.body().errorCode == 200) {
								mReturnCode = 0;
							} else if (response.body().errorCode == 401) {
								mReturnCode = -3;
								// 在此把app restart
								MainActivity.restartApp(ContactSettingActivity.this);
							} else if (response.body().errorCode == 403) {
								mReturnCode = -29;
							} else if (response.body().errorCode == 485) {
								mReturnCode = -96;
								MainActivity.restartApp(ContactSettingActivity.this);
							} else if (response.body().errorCode == 431) {
								mReturnCode = -13;
							} else {
								mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
							}
						} else {
							mReturnCode = -2;
						}

						// Cleared last, after mReturnCode is set, so the waiting loop never
						// returns a result that is only half written.
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<MessageResponseResult> call, Throwable t) {
						// 延遲後Retrofit 會returnfailure: timeout
						String msg = t.getMessage();
						Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, msg));
						String error = t.toString();
						// The throwable's toString includes its class name. A
						// java.net.SocketTimeoutException therefore contains "Timeout" and maps to
						// -7; any other failure maps to -2.
						if (StringUtil.isValid(error) && error.contains("Timeout")) {
							mReturnCode = -7;
						} else {
							mReturnCode = -2;
						}

						mIsWaitingResponse = false;
					}
				});

				// Wait...
				while (this.mIsWaitingResponse) {
					SystemClock.sleep(1);
				}
			}

			return this.mReturnCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is hidden before both outcomes, so an error toast is not covered by the
			// spinner.
			hideProgressDialog();
			if (result >= 0) {
				// This task stores only AUTO_SYNC_CONTACT as itself; every other mode is stored as
				// MANUAL_EXPORT.
				switch (mExportMode) {
					case "AUTO_SYNC_CONTACT":
						AppPreferenceManager.getInstance().setUserContactExportMode(ContactSettingActivity.this, "AUTO_SYNC_CONTACT");
						break;
					case "MANUAL_EXPORT":
					default:
						AppPreferenceManager.getInstance().setUserContactExportMode(ContactSettingActivity.this, "MANUAL_EXPORT");
						break;
				}
				ContactSettingActivity.this.finish();
			} else {
				// On failure, the message is looked up for the negative code and the activity
				// stays open, so the user can pick again and retry.
				String errorString = ErrorCodeUtil.queryErrorMessage(ContactSettingActivity.this, result);
				Toast.makeText(ContactSettingActivity.this, errorString, Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Same flow and code mapping as SetContactExportModeTask, but it calls
	 * set_qcontactz_export_mode and can also store AUTO_EXPORT.
	 */
	private class SetQContactZExportModeTask extends AsyncTask<String, Void, Integer> {
		private int mReturnCode;
		private volatile boolean mIsWaitingResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(final String... params) {
			this.mReturnCode = RestManager.refreshTokenOrLoginInApp(ContactSettingActivity.this);
			if (this.mReturnCode >= 0) {
				AppPreferenceManager pm = AppPreferenceManager.getInstance();
				String userToken = pm.getUserToken(ContactSettingActivity.this);
				this.mReturnCode = -2;

				// 预设等待回覆旗标
				this.mIsWaitingResponse = true;

				Call<MessageResponseResult> call = RestClient.getApiAccountNormalSetting().set_qcontactz_export_mode(userToken, mExportMode);
				call.enqueue(new Callback<MessageResponseResult>() {
					@Override
					public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
						int statusCode = response.code();
						String msg;
						String errorMsg = "";
						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());
							msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", statusCode, response.isSuccessful(), errorMsg);
						} else {
							errorMsg = response.body().message;
							msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", statusCode, response.isSuccessful(), response.body().errorCode, errorMsg);
						}
						Log.i("ZenveTia", msg);

						if (response.isSuccessful() && response.body() != null) {
							if (response.body().errorCode == 200) {
								mReturnCode = 0;
							} else if (response.body().errorCode == 401) {
								mReturnCode = -3;
								// 在此把app restart
								MainActivity.restartApp(ContactSettingActivity.this);
							} else if (response.body().errorCode == 403) {
								mReturnCode = -29;
							} else if (response.body().errorCode == 485) {
								mReturnCode = -96;
								MainActivity.restartApp(ContactSettingActivity.this);
							} else if (response.body().errorCode == 431) {
								mReturnCode = -13;
							} else {
								mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
							}
						} else {
							mReturnCode = -2;
						}

						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<MessageResponseResult> call, Throwable t) {
						// 延遲後Retrofit 會returnfailure: timeout
						String msg = t.getMessage();
						Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, msg));
						String error = t.toString();
						if (StringUtil.isValid(error) && error.contains("Timeout")) {
							mReturnCode = -7;
						} else {
							mReturnCode = -2;
						}

						mIsWaitingResponse = false;
					}
				});

				// Wait...
				while (this.mIsWaitingResponse) {
					SystemClock.sleep(1);
				}
			}

			return this.mReturnCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideProgressDialog();
			if (result >= 0) {
				// Unlike the other task, AUTO_EXPORT is stored as itself here; any unmatched mode
				// is stored as MANUAL_EXPORT.
				switch (mExportMode) {
					case "AUTO_SYNC_CONTACT":
						AppPreferenceManager.getInstance().setUserContactExportMode(ContactSettingActivity.this, "AUTO_SYNC_CONTACT");
						break;
					case "AUTO_EXPORT":
						AppPreferenceManager.getInstance().setUserContactExportMode(ContactSettingActivity.this, "AUTO_EXPORT");
						break;
					case "MANUAL_EXPORT":
					default:
						AppPreferenceManager.getInstance().setUserContactExportMode(ContactSettingActivity.this, "MANUAL_EXPORT");
						break;
				}
				ContactSettingActivity.this.finish();
			} else {
				String errorString = ErrorCodeUtil.queryErrorMessage(ContactSettingActivity.this, result);
				Toast.makeText(ContactSettingActivity.this, errorString, Toast.LENGTH_LONG).show();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Dismisses only a dialog that exists, is showing, and belongs to an activity that is not
	 * finishing. Any exception from dismiss is printed and ignored, so onPostExecute still goes on
	 * to its result handling.
	 */
	private void hideProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing() && !this.isFinishing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

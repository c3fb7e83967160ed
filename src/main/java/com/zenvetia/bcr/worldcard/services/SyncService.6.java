package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactUpdateCheckVo;
import com.zenvetia.retrofit.models.ContactUpdateVo;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.results.ContactProfileResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.UpdateCheckContactResponseResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads local contact changes to the sync server. The static flags are shared by every task the
 * service runs.
 */
public class SyncService extends Service {
	/**
	 * Once set by a fatal reply it stays set, and every later step checks it before doing any
	 * work.
	 */
	private static boolean mIsDestroy;
	/**
	 * Cleared by any failure or skipped step; nothing shown here sets it back to true.
	 */
	public static boolean mIsSyncingPerfect = true;
	/**
	 * 1 after a success or a tolerated reply; each failure kind sets its own negative value.
	 */
	public static int mSyncStatus;

	private Activity mActivity;
	private int mIndexOfContactAction;
	private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList;
	/**
	 * Shared by the Update retry loop; reset before each loop.
	 */
	private boolean mIsRetry = true;
	private int mRetryIndex = 0;

	/**
	 * Uploads one changed contact, identified by value[0]. The steps run in order: check, front
	 * image, rear image, profile image, then text. Each step runs only if every earlier step is
	 * done and mIsDestroy is still false.
	 */
	private class UploadUpdateTask extends AsyncTask<String, Void, String> {
		private SyncErrorContactInfo mErrorInfo;
		private String mContactStatus = "";
		private boolean mIsWaitingResponse = false;
		private boolean mToUpdate = false;
		private boolean mToUpdateContent = false;
		private boolean mToUpdateCategory = false;
		private boolean mToUpdateFrontImage = false;
		private boolean mToUpdateRearImage = false;
		private boolean mToUpdateProfile = false;
		private boolean mToUpdateShareAccount = false;

		private String frontImageGUID = null;
		private String rearImageGUID = null;
		private String profileGUID = null;

		@Override
		protected String doInBackground(final String... value) {
			Log.i("ZenveTia", "UploadUpdateTask START: " + value[0]);
			String token = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
			String userguid = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);

			mErrorInfo = null;
			// Starts from 1; the callbacks overwrite it with the outcome of each call.
			mSyncStatus = 1;
			// A null entry skips every step, and the run ends with mIsSyncingPerfect false.
			final SyncEntry entry = Sync.querySyncContact(value[0]);

			// *************************************************************************************************************
			// ask the server which parts of the contact have to be uploaded
			// *************************************************************************************************************
			if (!mIsDestroy && entry != null) {
				ContactUpdateCheckVo checkVo = new ContactUpdateCheckVo();
				checkVo.accountGuid = userguid;
				checkVo.backImageSHA1 = entry.mRearETag;
				checkVo.categorySHA1 = entry.mCategoryETag;
				checkVo.contactGuid = entry.mLocalID;
				checkVo.contentSHA1 = entry.mETag;
				checkVo.frontImageSHA1 = entry.mFrontETag;
				checkVo.lastModifyTime = entry.mSyncModifiedTime;
				checkVo.logoSHA1 = entry.mPhotoETag;
				checkVo.accountcanviewSHA1 = entry.mSharedAccountETag;

				Call<UpdateCheckContactResponseResult> checkCall = RestClient.getApiSyncContact().UpdateCheck(token, checkVo);
				// The flag is raised before enqueue so the wait loop below cannot miss a callback
				// that arrives quickly; each callback clears it only as its last statement, after
				// all fields it writes.
				mIsWaitingResponse = true;
				checkCall.enqueue(new Callback<UpdateCheckContactResponseResult>() {
					@Override
					public void onResponse(Call<UpdateCheckContactResponseResult> call, Response<UpdateCheckContactResponseResult> response) {
						String msg = "", resultMsg;

						// Retrofit leaves body() null for a non-2xx reply and puts the content in
						// errorBody(), so only the HTTP code can be logged in that case.
						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());

							resultMsg = String.format(
								Locale.US,
								"onResponse: [%d] [%s] [null] [%s]",
								response.code(),
								response.isSuccessful(),
								msg
							);
						} else {
							msg = response.body().message;

							resultMsg = String.format(
								Locale.US,
								"onResponse: [%d] [%s] [%d] [%s]",
								response.code(),
								response.isSuccessful(),
								response.body().errorCode,
								msg
							);
						}
						Log.i("ZenveTia", resultMsg);
						LogUtil.writeToLogFile(
							SyncService.this,
							resultMsg + "\n"
						);

						// This is the default outcome. It is replaced by 1 only on a 200 with data
						// or on one of the tolerated codes below.
						mSyncStatus = -6;

						String statusMsg = "No data";
						if (
							response.isSuccessful() &&
							(response.body() != null)
						) {
							// errorCode is the server's own result code inside the body, separate
							// from the HTTP code checked above.
							if (response.body().errorCode == 200) {
								if (response.body().data != null) {
									mContactStatus = response.body().data.contactStatus;
									statusMsg = mContactStatus;
									// For these three statuses no component flag is set, so each
									// image step counts as done and the text step takes the "only
									// images changed" branch. That branch resets the entry's
									// status, action and server status to 0 and sends no Update
									// call.
									switch (mContactStatus) {
									case "CONTACT_NO_EXIST":
									case "SERVER_IS_NEWER":
									case "SAME_WITH_SERVER":
										mToUpdate = true;
										break;
									case "CLIENT_IS_NEWER":
										mToUpdate = true;
										if (
											response.body().data.updateComponents != null &&
											response.body().data.updateComponents.size() > 0
										) {
											String componentsMsg = statusMsg + ": [";
											// Unknown component names are ignored but still
											// logged. Example: ["UC_CONTENT", "UC_LOGO"] gives
											// "CLIENT_IS_NEWER: [UC_CONTENT UC_LOGO ]".
											for (String component : response.body().data.updateComponents) {
												switch (component) {
												case "UC_CATEGORY":
													mToUpdateCategory = true;
													break;
												case "UC_FRONT_IMAGE":
													mToUpdateFrontImage = true;
													break;
												case "UC_CONTENT":
													mToUpdateContent = true;
													break;
												case "UC_LOGO":
													mToUpdateProfile = true;
													break;
												case "UC_SHARE_ACCOUNT":
													mToUpdateShareAccount = true;
													break;
												case "UC_BACK_IMAGE":
													mToUpdateRearImage = true;
													break;
												default:
													break;
												}
												componentsMsg = componentsMsg + component + " ";
											}
											statusMsg = componentsMsg + "]";
										}
										break;
									default:
										break;
									}
									// Set even for an unrecognised contactStatus; mToUpdate then
									// stays false, so every later step is skipped and the run ends
									// at the final else with mIsSyncingPerfect false.
									mSyncStatus = 1;
								} else {
									mIsSyncingPerfect = false;
								}
							} else {
								switch (response.body().errorCode) {
								case 401:
								case 469:
								case 485:
									mIsSyncingPerfect = false;
									// mIsDestroy is static, so once it is set every remaining step
									// of this task and of any later task is skipped.
									mIsDestroy = true;
									MainActivity.restartApp(SyncService.this);
									mSyncStatus = -1;
									break;
								case 404:
								// These codes are tolerated here, but mToUpdate stays false, so
								// the task still skips all uploads and clears mIsSyncingPerfect at
								// the end.
								case 462:
									mSyncStatus = 1;
									break;
								case 422:
								case 500:
									mIsSyncingPerfect = false;
									mSyncStatus = 1;
									mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
									break;
								case 423:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -7;
									break;
								case 431:
									mIsSyncingPerfect = false;
									mSyncStatus = -10;
									break;
								case 432:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -16;
									break;
								case 486:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -21;
									break;
								case 498:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -18;
									break;
								case 499:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -19;
									break;
								default:
									mIsSyncingPerfect = false;
									mSyncStatus = -12;
									break;
								}
							}
						} else {
							mIsSyncingPerfect = false;
							mSyncStatus = -6;
						}
						Log.i("ZenveTia", statusMsg);
						LogUtil.writeToLogFile(
							SyncService.this,
							statusMsg + "\n"
						);
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<UpdateCheckContactResponseResult> call, Throwable t) {
						String msg = t.getMessage();
						String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

						Log.i("ZenveTia", tWithMessage);
						LogUtil.writeToLogFile(
							SyncService.this,
							tWithMessage + "\n"
						);

						mSyncStatus = -11;
						mIsSyncingPerfect = false;
						mIsWaitingResponse = false;
					}
				});
				// wait for the asynchronous response
				while (mIsWaitingResponse) {
					SystemClock.sleep(1);
				}
			}

			ArrayList<String> updateComponents = new ArrayList<>();

			// *************************************************************************************************************
			// upload front image
			// *************************************************************************************************************
			boolean isFrontImageDone;
			if (!mIsDestroy && entry != null && mToUpdate) {
				String imagePath = ImageManager.getCardImagePath(value[0], true);
				if (mToUpdateFrontImage) {
					// Only a 200 reply fills frontImageGUID; any other reply or a failure leaves
					// it not valid, so the step is not done.
					frontImageGUID = "";
					if (FileUtil.isFileExists(imagePath)) {
						mIsWaitingResponse = true;
						RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), new File(imagePath));
						RestClient.getApiContactPrivate().upload_image(token, file).enqueue(new Callback<MessageResponseResult>() {
							@Override
							public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
								String msg = "", resultMsg;

								if (response.body() == null) {
									RestManager.logResponseBody(response.errorBody());

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										response.code(),
										response.isSuccessful(),
										msg
									);
								} else {
									msg = response.body().message;

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										response.code(),
										response.isSuccessful(),
										response.body().errorCode,
										msg
									);
								}
								Log.i("ZenveTia", resultMsg);
								LogUtil.writeToLogFile(
									SyncService.this,
									resultMsg + "\n"
								);

								if (
									response.isSuccessful() &&
									(response.body() != null)
								) {
									switch (response.body().errorCode) {
									case 200:
										frontImageGUID = response.body().data;
										break;
									case 401:
									case 469:
									case 485:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										MainActivity.restartApp(SyncService.this);
										mSyncStatus = -1;
										break;
									case 404:
									// These codes are tolerated without changing the status, but
									// frontImageGUID stays unset, so the step still counts as not
									// done.
									case 462:
										break;
									case 431:
										mIsSyncingPerfect = false;
										mSyncStatus = -10;
										break;
									case 422:
									// mSyncStatus is left unchanged here; only the error info is
									// kept, to be stored when the task ends.
									case 500:
										mIsSyncingPerfect = false;
										mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
										break;
									case 423:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -7;
										break;
									case 486:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -21;
										break;
									case 498:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -18;
										break;
									case 499:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -19;
										break;
									default:
										mIsSyncingPerfect = false;
										mSyncStatus = -12;
										break;
									}
								} else {
									mIsSyncingPerfect = false;
									mSyncStatus = -12;
								}

								mIsWaitingResponse = false;
							}

							@Override
							public void onFailure(Call<MessageResponseResult> call, Throwable t) {
								String msg = t.getMessage();
								String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

								Log.i("ZenveTia", tWithMessage);
								LogUtil.writeToLogFile(
									SyncService.this,
									tWithMessage + "\n"
								);

								mSyncStatus = -11;
								mIsSyncingPerfect = false;
								mIsWaitingResponse = false;
							}
						});
						while (mIsWaitingResponse) {
							SystemClock.sleep(1);
						}
						// A failed upload makes isFrontImageDone false, which blocks the rear,
						// profile and text steps for this contact.
						if (StringUtil.isValid(frontImageGUID)) {
							updateComponents.add("UC_FRONT_IMAGE");
							isFrontImageDone = true;
						} else {
							isFrontImageDone = false;
						}
					} else if (StringUtil.isValid(entry.mFrontETag)) {
						isFrontImageDone = false;
					} else {
						// There is no file and no ETag, so the component is still listed and
						// frontImageGUID stays empty in the update.
						updateComponents.add("UC_FRONT_IMAGE");
						isFrontImageDone = true;
					}
				} else {
					// No front-image change was requested, which counts as done so the chain can
					// go on.
					isFrontImageDone = true;
				}
			} else {
				isFrontImageDone = false;
			}

			// *************************************************************************************************************
			// upload rear image
			// *************************************************************************************************************
			boolean isRearImageDone;
			// Runs only after the front step is done; the same chain gates the profile and text
			// steps.
			if (!mIsDestroy && entry != null && mToUpdate && isFrontImageDone) {
				String imagePath = ImageManager.getCardImagePath(value[0], false);
				if (mToUpdateRearImage) {
					rearImageGUID = "";
					if (FileUtil.isFileExists(imagePath)) {
						mIsWaitingResponse = true;
						RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), new File(imagePath));
						RestClient.getApiContactPrivate().upload_image(token, file).enqueue(new Callback<MessageResponseResult>() {
							@Override
							public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
								String msg = "", resultMsg;

								if (response.body() == null) {
									RestManager.logResponseBody(response.errorBody());

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										response.code(),
										response.isSuccessful(),
										msg
									);
								} else {
									msg = response.body().message;

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										response.code(),
										response.isSuccessful(),
										response.body().errorCode,
										msg
									);
								}
								Log.i("ZenveTia", resultMsg);
								LogUtil.writeToLogFile(
									SyncService.this,
									resultMsg + "\n"
								);

								if (
									response.isSuccessful() &&
									(response.body() != null)
								) {
									switch (response.body().errorCode) {
									case 200:
										rearImageGUID = response.body().data;
										break;
									case 401:
									case 469:
									case 485:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										MainActivity.restartApp(SyncService.this);
										mSyncStatus = -1;
										break;
									case 404:
									case 462:
										break;
									case 431:
										mIsSyncingPerfect = false;
										mSyncStatus = -10;
										break;
									case 422:
									case 500:
										mIsSyncingPerfect = false;
										mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
										break;
									case 423:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -7;
										break;
									case 486:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -21;
										break;
									case 498:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -18;
										break;
									case 499:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -19;
										break;
									default:
										mIsSyncingPerfect = false;
										mSyncStatus = -12;
										break;
									}
								} else {
									mIsSyncingPerfect = false;
									mSyncStatus = -12;
								}

								mIsWaitingResponse = false;
							}

							@Override
							public void onFailure(Call<MessageResponseResult> call, Throwable t) {
								String msg = t.getMessage();
								String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

								Log.i("ZenveTia", tWithMessage);
								LogUtil.writeToLogFile(
									SyncService.this,
									tWithMessage + "\n"
								);

								mSyncStatus = -11;
								mIsSyncingPerfect = false;
								mIsWaitingResponse = false;
							}
						});
						while (mIsWaitingResponse) {
							SystemClock.sleep(1);
						}
						if (StringUtil.isValid(rearImageGUID)) {
							updateComponents.add("UC_BACK_IMAGE");
							isRearImageDone = true;
						} else {
							isRearImageDone = false;
						}
					} else if (StringUtil.isValid(entry.mRearETag)) {
						isRearImageDone = false;
					} else {
						updateComponents.add("UC_BACK_IMAGE");
						isRearImageDone = true;
					}
				} else {
					isRearImageDone = true;
				}
			} else {
				isRearImageDone = false;
			}

			// *************************************************************************************************************
			// upload profile image
			// *************************************************************************************************************
			boolean isProfileImageDone;
			// The profile image goes up only after both card images are done.
			if (!mIsDestroy && entry != null && mToUpdate && isFrontImageDone && isRearImageDone) {
				String imagePath = ImageManager.getProfileImagePath(value[0]);
				if (mToUpdateProfile) {
					profileGUID = "";
					if (FileUtil.isFileExists(imagePath)) {
						mIsWaitingResponse = true;
						RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), new File(imagePath));
						RestClient.getApiContactPrivate().upload_image(token, file).enqueue(new Callback<MessageResponseResult>() {
							@Override
							public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
								String msg = "", resultMsg;

								if (response.body() == null) {
									RestManager.logResponseBody(response.errorBody());

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										response.code(),
										response.isSuccessful(),
										msg
									);
								} else {
									msg = response.body().message;

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										response.code(),
										response.isSuccessful(),
										response.body().errorCode,
										msg
									);
								}
								Log.i("ZenveTia", resultMsg);
								LogUtil.writeToLogFile(
									SyncService.this,
									resultMsg + "\n"
								);

								if (
									response.isSuccessful() &&
									(response.body() != null)
								) {
									switch (response.body().errorCode) {
									case 200:
										profileGUID = response.body().data;
										break;
									case 401:
									case 469:
									case 485:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										MainActivity.restartApp(SyncService.this);
										mSyncStatus = -1;
										break;
									case 404:
									case 462:
										break;
									case 431:
										mIsSyncingPerfect = false;
										mSyncStatus = -10;
										break;
									case 422:
									case 500:
										mIsSyncingPerfect = false;
										mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
										break;
									case 423:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -7;
										break;
									case 486:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -21;
										break;
									case 498:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -18;
										break;
									case 499:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -19;
										break;
									default:
										mIsSyncingPerfect = false;
										mSyncStatus = -12;
										break;
									}
								} else {
									mIsSyncingPerfect = false;
									mSyncStatus = -12;
								}

								mIsWaitingResponse = false;
							}

							@Override
							public void onFailure(Call<MessageResponseResult> call, Throwable t) {
								String msg = t.getMessage();
								String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

								Log.i("ZenveTia", tWithMessage);
								LogUtil.writeToLogFile(
									SyncService.this,
									tWithMessage + "\n"
								);

								mSyncStatus = -11;
								mIsSyncingPerfect = false;
								mIsWaitingResponse = false;
							}
						});
						while (mIsWaitingResponse) {
							SystemClock.sleep(1);
						}
						if (StringUtil.isValid(profileGUID)) {
							updateComponents.add("UC_LOGO");
							isProfileImageDone = true;
						} else {
							isProfileImageDone = false;
						}
					} else if (StringUtil.isValid(entry.mPhotoETag)) {
						isProfileImageDone = false;
					} else {
						updateComponents.add("UC_LOGO");
						isProfileImageDone = true;
					}
				} else {
					isProfileImageDone = true;
				}
			} else {
				isProfileImageDone = false;
			}

			// *************************************************************************************************************
			// upload text
			// *************************************************************************************************************
			CardModel card;
			if (!mIsDestroy && entry != null && mToUpdate && isFrontImageDone && isRearImageDone && isProfileImageDone) {
				// This branch is also reached after CONTACT_NO_EXIST, SERVER_IS_NEWER and
				// SAME_WITH_SERVER, since those set no component flag.
				if (!mToUpdateContent && !mToUpdateCategory && !mToUpdateShareAccount) {
					// only images changed, nothing more to send
					entry.mStatus = 0;
					entry.mAction = 0;
					entry.mServerStatus = 0;
					Sync.updateSyncContact(entry);
					card = null;
				} else if (
					Card.queryCardExist(
						value[0],
						Global.DEFAULT_UUID.ALL
					)
				) {
					card =
						Card.queryCompletedCard(
							SyncService.this.getApplicationContext(),
							value[0]
						);
					if (
						card != null
					) {
						if (mToUpdateContent) {
							// Components are added after the image ones, so the list order follows
							// the upload order.
							updateComponents.add("UC_CONTENT");
						}
						if (mToUpdateCategory) {
							updateComponents.add("UC_CATEGORY");
						}
						if (mToUpdateShareAccount) {
							updateComponents.add("UC_SHARE_ACCOUNT");
						}

						// *****************************************************************************************************
						// create vo data
						// *****************************************************************************************************
						ContactUpdateVo upVo =
							SyncUtil.createUploadUpdateDataFromCard(
								SyncService.this,
								entry,
								card,
								frontImageGUID,
								rearImageGUID,
								profileGUID,
								updateComponents
							);

						// *****************************************************************************************************
						// reply
						// *****************************************************************************************************
						mIsRetry = true;
						// Only a server code of 443 sets mIsRetry again, so the loop repeats the
						// identical upVo only for that reply; any other reply or a failure ends it
						// on the next pass. With 443 every time, attempts run for mRetryIndex 0
						// through 9, ten calls in all.
						mRetryIndex = 0;
						while (mRetryIndex < 10) {
							mIsWaitingResponse = true;

							if (!mIsRetry) {
								break;
							}
							// Cleared before each call so that only the callback can ask for
							// another attempt.
							mIsRetry = false;
							RestClient.getApiSyncContact().Update(token, upVo).enqueue(new Callback<ContactProfileResponseResult>() {
								@Override
								public void onResponse(Call<ContactProfileResponseResult> call, Response<ContactProfileResponseResult> response) {
									String msg = "", resultMsg;

									if (response.body() == null) {
										RestManager.logResponseBody(response.errorBody());

										resultMsg = String.format(
											Locale.US,
											"onResponse: [%d] [%s] [null] [%s]",
											response.code(),
											response.isSuccessful(),
											msg
										);
									} else {
										msg = response.body().message;

										resultMsg = String.format(
											Locale.US,
											"onResponse: [%d] [%s] [%d] [%s]",
											response.code(),
											response.isSuccessful(),
											response.body().errorCode,
											msg
										);
									}
									Log.i("ZenveTia", resultMsg);
									LogUtil.writeToLogFile(
										SyncService.this,
										resultMsg + "\n"
									);

									ContactProfileResponseResult result = response.body();
									mSyncStatus = -6;

									if (
										response.isSuccessful() &&
										(response.body() != null)
									) {
										switch (response.body().errorCode) {
										case 200:
											if (result != null) {
												// The entry is read again because it may have
												// changed while the upload was in flight. The
												// server's reply is stored only if both sync times
												// are valid and equal ignoring case; otherwise the
												// local change stays pending for a later sync.
												SyncEntry currentEntry = Sync.querySyncContact(value[0]);
												// the contact must not have been modified locally while uploading
												if (
													currentEntry != null &&
													StringUtil.isValid(currentEntry.mSyncModifiedTime) &&
													StringUtil.isValid(entry.mSyncModifiedTime) &&
													entry.mSyncModifiedTime.compareToIgnoreCase(currentEntry.mSyncModifiedTime) == 0
												) {
													SyncEntry newEntry = new SyncEntry();
													newEntry.mStatus = 0;
													newEntry.mAction = 1;
													newEntry.mServerStatus = 1;
													newEntry.mLocalID = value[0];
													// These server times and hashes become the ETags
													// that the next UpdateCheck sends, so the next check
													// compares against what this upload produced.
													newEntry.mDisplayModifiedTime = result.data.modifyTime;
													newEntry.mSyncModifiedTime = result.data.syncModifyTime;
													newEntry.mETag = result.data.textSha1;
													newEntry.mCategoryETag = result.data.categorySha1;
													newEntry.mPhotoETag = result.data.logoImageSha1;
													newEntry.mFrontETag = result.data.frontImageSha1;
													newEntry.mRearETag = result.data.rearImageSha1;
													Sync.updateSyncContact(newEntry);
												} else if (currentEntry != null && entry != null) {
													Log.i(
														"ZenveTia",
														String.format(
															Locale.US,
															"Skip action: [currentTime: %s] != [entryTime: %s]",
															currentEntry.mSyncModifiedTime,
															entry.mSyncModifiedTime
														)
													);
												} else {
													Log.i("ZenveTia", "Skip action");
												}
												// Reported as 1 whether the new entry was written or
												// skipped.
												mSyncStatus = 1;
											} else {
												mIsSyncingPerfect = false;
											}
											break;
										case 401:
										case 469:
										case 485:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											MainActivity.restartApp(SyncService.this);
											mSyncStatus = -1;
											break;
										case 404:
										case 462:
											mSyncStatus = 1;
											break;
										case 425:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -8;
											break;
										case 443:
											// retry until the last attempt
											mIsRetry = true;
											// mRetryIndex is 9 only during the tenth call, because
											// it is incremented after each wait and the loop stops
											// at 10; here the retry is dropped and -17 is
											// reported.
											if (mRetryIndex == 9) {
												mIsRetry = false;
												mIsSyncingPerfect = false;
												mSyncStatus = -17;
											}
											break;
										case 422:
										case 500:
											mIsSyncingPerfect = false;
											mSyncStatus = 1;
											mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
											break;
										case 423:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -7;
											break;
										case 431:
											mIsSyncingPerfect = false;
											mSyncStatus = -10;
											break;
										case 432:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -16;
											break;
										case 486:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -21;
											break;
										case 498:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -18;
											break;
										case 499:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -19;
											break;
										default:
											mIsSyncingPerfect = false;
											mSyncStatus = -12;
											break;
										}
									} else {
										mIsSyncingPerfect = false;
										mSyncStatus = -6;
									}

									mIsWaitingResponse = false;
								}

								@Override
								public void onFailure(Call<ContactProfileResponseResult> call, Throwable t) {
									String msg = t.getMessage();
									String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

									Log.i("ZenveTia", tWithMessage);
									LogUtil.writeToLogFile(
										SyncService.this,
										tWithMessage + "\n"
									);

									mSyncStatus = -11;
									mIsSyncingPerfect = false;
									mIsWaitingResponse = false;
								}
							});
							while (mIsWaitingResponse) {
								SystemClock.sleep(1);
							}
							mRetryIndex++;
						}
					} else {
						mIsSyncingPerfect = false;
					}
				} else {
					// data not exist on local
					mIsSyncingPerfect = false;
					// The card no longer exists locally, so its sync entry is deleted and the
					// contact is not attempted again.
					Sync.deleteSyncContact(entry.mLocalID);
					card = null;
				}
			} else {
				// This is reached when the check failed, an earlier step was not done, or a fatal
				// reply set mIsDestroy.
				mIsSyncingPerfect = false;
				card = null;
			}

			Log.i("ZenveTia", "[" + entry + "][" + mToUpdate + "][" + card + "][" + isFrontImageDone + "][" + isRearImageDone + "][" + isProfileImageDone + "]");
			Log.i("ZenveTia", "UploadUpdateTask END: [" + frontImageGUID + "][" + rearImageGUID + "][" + profileGUID + "]");

			// Counted once per run, whether or not the upload succeeded.
			mIndexOfContactAction++;

			// Each step overwrites mErrorInfo, so only the last error recorded in this run is
			// stored and added to the list.
			if (mErrorInfo != null) {
				LogUtil.writeToLogFileBySync(mActivity, "7 mGuid=" + mErrorInfo.mGuid + "mErrorCode=" + mErrorInfo.mErrorCode + "mDateTime=" + mErrorInfo.mDateTime + "mMessage=" + mErrorInfo.mMessage + "\n");
				Sync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
				mSyncErrorContactInfoList.add(mErrorInfo);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String mReturn) {
			restContact();
			super.onPostExecute(mReturn);
		}
	}

	/**
	 * Per-contact state for inserting a contact, in the same shape as UploadUpdateTask plus
	 * mIsExist and targetUUID.
	 */
	private class UploadInsertTask extends AsyncTask<String, Void, String> {
		private SyncErrorContactInfo mErrorInfo;
		private boolean mIsWaitingResponse = false;
		private boolean mIsExist = false;

		private String frontImageGUID = null;
		private String rearImageGUID = null;
		private String profileGUID = null;
		private String targetUUID = "";
	}
}

/*
 * Entry screen for importing cards. It can be started with IMPORT_FROM_APP to pull a backup from a
 * companion app, with an ACTION_VIEW intent pointing at a file, or plainly to show the import
 * menu. onCreate, and onNewIntent for a reused instance, choose which fragment fills the
 * container. On the companion path the app's BackupRestoreActivity is launched, and
 * onActivityResult copies the returned backup into the temp folder and opens
 * ImportCategoryFragment on it. mWcmPackageName carries the chosen package from the launch to the
 * result.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.importPage.AppImportDialogFragment;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportAdapter;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportCategoryFragment;
import com.zenvetia.bcr.worldcard.interfaces.importPage.ImportFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;
import com.zenvetia.cloudstorage.CloudEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportActivity extends FragmentActivity {
	private boolean mIsOpenIn = false;

	public static final int REQUEST_CODE_IMPORT = 9019;

	public static int mClickedPosition;
	
	/**
	 * Public statics, so their contents outlive this activity and carry over across launches
	 * within the process.
	 */
	public static List<CloudEntry> mCloudWCXFList = new ArrayList<CloudEntry>();
	public static List<CloudEntry> mCloudVCFList = new ArrayList<CloudEntry>();
	public static List<File> mLocalWCXFList = new ArrayList<File>();
	public static List<File> mLocalVCFList = new ArrayList<File>();
	
	/**
	 * Replaced with a new ImportAdapter each time onCreate shows a fragment on the non-companion
	 * path.
	 */
	public static ImportAdapter mImportAdapter = null;

	/**
	 * The companion app last started for its backup; onActivityResult reads the backup from it.
	 * Until one is started in this process it names the package the backup was always read from.
	 */
	public static String mWcmPackageName = "com.zenvetia.bcr.worldcard.chinese.lite";

	/**
	 * True when the launching intent carried IMPORT_FROM_APP; it decides the startup path and,
	 * after a backup arrives, whether the result fragment goes on the back stack.
	 */
	private boolean mIsFromApp = false;

	/**
	 *	For open from other app
	 * @param intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The preference flag is cleared as soon as it is read true, so each file hand-off is
		// handled once; an intent arriving while the flag is false is ignored.
		if (AppPreferenceManager.getInstance().getImportValue(this) == true) {

			AppPreferenceManager.getInstance().setImportValue(this, false);

			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals(Intent.ACTION_VIEW) && intent.getData() != null) {

					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					String filePath = intent.getData().getPath();

					int fileType = 0;
					// endsWith is case-sensitive: /sdcard/a.vcf gets 100, while /sdcard/a.VCF and
					// any other name get 101.
					if (filePath.endsWith(".vcf")) {
						fileType = 100;
					} else {
						fileType = 101;
					}

					// Unlike the onCreate path, this neither resets mClickedPosition nor creates a
					// new ImportAdapter.
					getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(fileType, filePath, false)).commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Log.i("Morgan20210830", "onBackPressed");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("Morgan20210830", "onResume");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);

		FileManager.createDirs(this);

		DBManager.mCard.openDatabase(this);

		Intent intent = getIntent();
		if (intent != null) {
			mIsFromApp = getIntent().getBooleanExtra("IMPORT_FROM_APP", false);
		}

		Log.i("Morgan20210901", "onCreate mIsFromApp=" + mIsFromApp);

		if (mIsFromApp == true) {
			ArrayList<ApplicationInfo> wcmAppList = VersionUtil.getWCMAppList(this);

			// Exactly one companion app is launched directly; a null list, an empty one or several
			// apps go to the picker dialog instead.
			if (wcmAppList != null && wcmAppList.size() == 1) {
				String appPackageName = wcmAppList.get(0).packageName;
				String className = "com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity";

				// An installed package that fails the version check is not launched; its store
				// page opens and a toast asks for an upgrade.
				if (VersionUtil.isPackageValidVersion(this, appPackageName) == true) {
					Intent import2WCM = new Intent();
					import2WCM.setComponent(new ComponentName(appPackageName, className) );
					import2WCM.putExtra("WCC_IMPORT", true);
					mWcmPackageName = appPackageName;
					// Request code 9803 is the one onActivityResult matches to process the
					// returned backup.
					startActivityForResult(import2WCM, 9803);
				} else {
					String appUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
					Intent gooley = new Intent(Intent.ACTION_VIEW);
					gooley.setData(Uri.parse(appUrl));
					this.startActivity(gooley);
					Toast.makeText(this, this.getResources().getString(R.string.Com_Upgrade_App), Toast.LENGTH_LONG).show();
				}
			} else {
					AppImportDialogFragment appImportDialogFragment = new AppImportDialogFragment();
					appImportDialogFragment.setAppList(this, wcmAppList, true);
					appImportDialogFragment.show(getFragmentManager(), "app_import_dialog");
			}
		}
		else {
			// Same one-shot flag as in onNewIntent: it is read and cleared, and only an
			// ACTION_VIEW intent with data opens the file directly; every other case falls back to
			// ImportFragment.
			if (AppPreferenceManager.getInstance().getImportValue(this) == true) {

				AppPreferenceManager.getInstance().setImportValue(this, false);

				if (getIntent() != null) {
					String action = getIntent().getAction();
					if (action != null && action.equals(Intent.ACTION_VIEW) && getIntent().getData() != null) {

						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						String filePath = getIntent().getData().getPath();

						int fileType = 0;
						if (filePath.endsWith(".vcf")) {
							fileType = 100;
						} else {
							fileType = 101;
						}

						// Every non-companion branch resets the click position to -1 and builds a
						// fresh adapter alongside the fragment.
						mClickedPosition = -1;
						getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(fileType, filePath, false)).commit();
						mImportAdapter = new ImportAdapter(this);
					} else {
						// Default
						mClickedPosition = -1;
						getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_ImportFragment, ImportFragment.newInstance()).commit();
						mImportAdapter = new ImportAdapter(this);
					}
				} else {
					// Default
					mClickedPosition = -1;
					getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_ImportFragment, ImportFragment.newInstance()).commit();
					mImportAdapter = new ImportAdapter(this);
				}
			} else {
				mClickedPosition = -1;
				getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_ImportFragment, ImportFragment.newInstance()).commit();
				mImportAdapter = new ImportAdapter(this);
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Life Cycle
	/////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Leaving import while the main screen is not active also drops the login flag.
		if (Global.mIsMain == false) {
			Global.mIsLogin = false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i("Morgan20210810", "ImportActivity onActivityResult requestCode=" + requestCode);
		
		if (mIsOpenIn == true) {
			finish();
		}
		else {
			Log.i("Morgan20210810", "ImportActivity onActivityResult resultCode=" + resultCode);

			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				// The matched code is ImportContactMain's 9020, not this class's own
				// REQUEST_CODE_IMPORT of 9019; on it RESULT_OK is passed up and the activity
				// closes.
				case ImportContactMain.REQUEST_CODE_IMPORT:
					setResult(Activity.RESULT_OK);
					finish();
					break;
				case 9803:
					if (data != null) {
						// The returned extras must hold WCBK_PATH; the WCBK_URI value is only
						// logged, since the copy below reads a fixed file name from the other
						// package.
						String filePath = data.getExtras().getString("WCBK_PATH");
						Uri fileUri = (Uri)data.getExtras().get("WCBK_URI");
						Log.i("Morgan20210901", "wcbkFilePath=" + filePath);
						Log.i("Morgan20210901", "wcbkFileUri=" + fileUri);

						File toFile = new File(filePath);
						// A file longer than Integer.MAX_VALUE bytes is deleted and the import
						// ends with a toast; if the file is missing, this check is skipped and
						// processing continues.
						if (FileUtil.isFileExists(toFile) == true && toFile.length() > Integer.MAX_VALUE) {// 2,147,483,647
							FileUtil.deleteFile(filePath);
							Toast.makeText(ImportActivity.this, R.string.Tip_FileTooLong, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Context otherContext = null;
							try {
								// CONTEXT_INCLUDE_CODE with CONTEXT_IGNORE_SECURITY builds a
								// Context for mWcmPackageName; on NameNotFoundException
								// otherContext stays null and the error is only logged.
								otherContext = this.createPackageContext(
										mWcmPackageName,
										Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
								Log.i("Morgan20210901", "NameNotFoundException=" + e.getMessage());
							}

							Log.i("Morgan20210901", "wcmContext=" + otherContext);

							String importFilePath = FileManager.TEMP_PATH + "wcm_import.wcbk";

							Log.i("Morgan20210901", "importFilePath=" + importFilePath);
							Log.i("Morgan20210901", "wcbkFileUri=" + fileUri);

							// Copy the backup file out of the other app's private files
							File copyFile = otherContext.getFileStreamPath("zenvetia.wcbk");
							Log.i("Morgan20210901", "input=" + copyFile.getPath());
							Log.i("Morgan20210901", "exists=" + copyFile.exists());
							Log.i("Morgan20210901", "canRead=" + copyFile.canRead());
							FileUtil.copyFile(copyFile, new File(importFilePath));

							Log.i("Morgan20210901", "mIsFromApp=" + mIsFromApp);
							// add, not replace, puts the category fragment over the current one;
							// when the activity was not launched from the companion app it also
							// goes on the back stack, so back returns to the previous fragment.
							if (mIsFromApp == true) {
								getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(1, importFilePath, true)).commit();
							} else {
								getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(1, importFilePath, true)).addToBackStack(null).commit();
							}
						}
					}
					break;
				}
			} else {
				// On any non-OK result the activity finishes only if it was started with
				// IMPORT_FROM_APP, on every SDK level.
				if (Build.VERSION.SDK_INT >= 21) {
					if (mIsFromApp == true) {
						finish();
					}
				} else {
					if (mIsFromApp == true) {
						finish();
					}
				}
			}
		}
	}
}

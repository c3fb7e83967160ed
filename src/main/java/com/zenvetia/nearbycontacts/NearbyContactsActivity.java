/*
 * Shows the user's contacts that lie within 50 km of the device, both as map markers and as a list
 * sorted by distance. onCreate checks airplane mode, the location providers and connectivity, then
 * initializes MapManager. On success, LoadContactsTask sorts every card into three groups: cards
 * with a usable stored geo result, cards with a country code that still need geocoding, and cards
 * with no country code. The first load attaches the map fragment; its location callbacks arrive in
 * mMapHandler, set mCurrentPoint and start QueryOnePointAndShowTask. Later location fixes rerun
 * LoadContactsTask, which chains straight into the query task. The query task geocodes missing
 * addresses with pauses and retries, writes each outcome back to the card, and sends every nearby
 * hit to both the handler and the list on the UI thread.
 */
package com.zenvetia.nearbycontacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.mapmanager.GoogleMapsFragment;
import com.zenvetia.mapmanager.MapManager;
import com.zenvetia.mapmanager.MapUtil;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class NearbyContactsActivity extends AppCompatActivity {

    private static final String TAG = "NearbyContactsActivity";

    /**
     * Extra key read in onCreate to choose the map provider, defaulting to 0. handleBackKey writes
     * the current provider back into the result bundle under the same key.
     */
    public static final String BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER = "bundle_nearby_contacts_service_provider";
    /**
     * Key under which every result intent carries its return code: 0 from the back path and from
     * the dialogs that finish normally, and -1 to -4 from the failure paths in
     * finishWithReturnCode.
     */
    public static final String BUNDLE_RETURN_CODE = "bundle_return_code";
    /**
     * Bundle key the query task uses to hand a ContactInfo to mMapHandler in add_marker messages.
     * Because it goes through putSerializable, ContactInfo has to remain Serializable.
     */
    private static final String BUNDLE_CONTACT_INFO = "bundle_contact_info";
    /**
     * Pause before each retry when a geocode returns status -3, which the code treats as over the
     * query limit. With MAX_RETRY_TIMES at 5, one address can wait 5 × 2000 = 10,000 ms before the
     * task gives up.
     */
    private static final int DELAY_TIME_OVER_QUERY_LIMIT = 2000; // 延遲時間 (Milliseconds)
    /**
     * Sleep after every geocoding attempt in both query loops. For example, 100 addresses to
     * geocode add at least 100 × 200 ms = 20 s to a run, on top of the geocoder's own time.
     */
    private static final int DELAY_TIME_PER_QUERY = 200; // 每次 Query 間置時間, 避免 OVER_QUERY_LIMIT (Milliseconds)
    private static final int MAX_RETRY_TIMES = 5; // 約 10 秒
    /**
     * Number of consecutive -2 results for non-empty addresses after which the query task sets
     * mIsNetworkUnreachable. Any other status for a non-empty address resets the counter to 0, so
     * 49 failures followed by one success start the count over.
     */
    private static final int NUMBER_OF_RETRY_RESULT_TO_REGARD_AS_NO_NETWORK = 50;
    /**
     * Compared in km against the meter distance divided by 1000. Once the location button is
     * unlocked, a fix closer than this to mCurrentPoint is ignored: a 250 km move keeps the
     * current list, while a 350 km move reloads it.
     */
    private static final double MIN_OF_DISTANCE_TO_RELOCATION = 300.0; // Unit: km
    /**
     * Radius in meters. A contact farther than this from the current point is neither listed nor
     * marked; one at 49,999 m passes and gets mDistance 49.999 km.
     */
    private static final float MAX_DISTANCE_METER = 50000.0f; // 50 km
    public static final String INTENT_MAP_UPDATE_ACTION = "com.zenvetia.intent_map_update_action";
    /**
     * ID of the highlighted contact. It is set by a list item click and by an info window click in
     * mMapHandler, and compared on a list click to tell whether the selection changed.
     */
    public String mSelectedCardID = null;
    private ContactInfoAdapter mMapContactAdapter;
    /**
     * Set by the query task when a -3 status survives all retries. It stops both geocoding loops,
     * and onPostExecute then shows the over-limit dialog.
     */
    private boolean mIsOverQueryLimit;
    /**
     * Set in onDestroy and on the back key. The geocoding loops check it before each contact, so
     * background work stops at the next card instead of running to the end.
     */
    private boolean mIsActivityDestroy;
    /**
     * Set when connectivity is lost or the consecutive -2 counter reaches its limit. It stops the
     * geocoding loops, and onPostExecute then shows the dialog that finishes with code 0.
     */
    private boolean mIsNetworkUnreachable;

    public static final class CountryCodeStatus
    {
        public static final int UNKNOWN = 0;
    }

    /**
     * mProgressCount over mProgressMax drives the percentage suffix in the toolbar title. The
     * query task sets the max to the full card count and adds one per contact it processes.
     */
    private int mProgressCount;
    private int mProgressMax;
    private TextView mTextViewProgressNumber;

    /**
     * Chosen from the intent extra on a fresh start or from saved state after recreation. Provider
     * 1 is the only value that drives mGoogleMapsFragment, and provider 2 makes getContactInfo
     * read coordinates from mReserved1.
     */
    private int mServiceProvider;
    /**
     * Every card returned by the database. LoadContactsTask refills it on each run, and its size
     * becomes the progress maximum.
     */
    private CopyOnWriteArrayList<CardModel> mCardListOriginal;
    /**
     * Contacts that have a country code and a stored status of 1 or 2. They are handled without
     * geocoding.
     */
    private ArrayList<ContactInfo> mContactListHasGeoResult = new ArrayList<ContactInfo>();
    /**
     * Contacts that have a country code but any other stored status. These are geocoded in the
     * second loop of the query task.
     */
    private ArrayList<ContactInfo> mContactListHasCountryCode = new ArrayList<ContactInfo>();
    /**
     * Contacts within range, sorted by distance, and the data behind the adapter. List positions
     * index into it. It is replaced by a new list in the query task's onPreExecute and is only
     * added to on the UI thread.
     */
    private ArrayList<ContactInfo> mContactListValid = new ArrayList<ContactInfo>();
    /**
     * Set by mMapHandler when a location fix arrives while a task is still busy. It breaks the
     * geocoding loops, and the query task's onPostExecute then clears it and starts a fresh
     * LoadContactsTask.
     */
    private boolean mToRestartTask;
    /**
     * Cards without a country code. The third loop of the query task refreshes their address
     * fields from the database before geocoding them.
     */
    private LinkedList<CardModel> mCardListNoCountryCode;

    private LoadContactsTask mLoadContactsTask;
    private QueryOnePointAndShowTask mQueryOnePointAndShowTask;

    private GoogleMapsFragment mGoogleMapsFragment;
    private FrameLayout mLayoutMap;
    private RecyclerView mListViewContacts;
    private LinearLayout mLayoutContainer;
    private ProgressDialog mProgressDialog;
    /**
     * True from startup and after a manual location request until the query task's onPostExecute
     * clears it on every path except network-unreachable. While it is set, the handler reloads on
     * any new fix, whatever the distance.
     */
    private boolean mIsLockUpdateLocationButton;
    /**
     * Origin for all distances. It stays null until the first fix, which is also how
     * LoadContactsTask.onPostExecute tells a first run from a reload.
     */
    private MapGeoPoint mCurrentPoint;
    /**
     * Latest fix received while mCurrentPoint already exists. It becomes mCurrentPoint only when a
     * reload actually starts.
     */
    private MapGeoPoint mNextPoint;
    /**
     * Index in mContactListValid of the contact whose info window was clicked, or -1 when no entry
     * matches.
     */
    private int mPositionToScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate savedInstanceState = " + savedInstanceState);

        setContentView(R.layout.activity_nearbycontacts);

        // Directories and the card database are set up before anything else, because both tasks
        // and mMapHandler call DBManager.mCard for the rest of the activity's life.
        FileManager.initDir(this.getApplicationContext());

        Card card = DBManager.mCard;
        card.openDatabase(this.getApplicationContext());

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        // The toolbar is optional. Without it mTextViewProgressNumber stays null and
        // updateProgressNumberTextView does nothing.
        if (toolBar != null) {
            FrameLayout frameLayoutBackButton = (FrameLayout) toolBar.findViewById(R.id.frameLayout_BackButton);
            frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBackKey();
                }
            });

            mTextViewProgressNumber = (TextView)  toolBar.findViewById(R.id.textView_Title_2);
            // mProgressMax is still 0 here, so this call only clears the title suffix.
            updateProgressNumberTextView();

            FrameLayout frameLayoutLocationButton = (FrameLayout) toolBar.findViewById(R.id.frameLayout_MyLocationButton);
            frameLayoutLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while the lock is set. The lock is cleared at the end of
                    // a successful or empty query run.
                    if (mIsLockUpdateLocationButton == false)
                    {
                        boolean isUpdating = false;

                        // Only provider 1 can request updates. With any other provider isUpdating
                        // stays false and the click has no effect.
                        if (mServiceProvider == 1) {
                            if (mGoogleMapsFragment != null) {
                                isUpdating = mGoogleMapsFragment.requestLocationUpdates();
                            }
                        }

                        if (isUpdating) {
                            // Locking before the fix arrives makes the handler reload for any
                            // distance, because its skip test needs the lock cleared.
                            mIsLockUpdateLocationButton = true;

                            // A dialog that is already showing is reused rather than stacked;
                            // showing is skipped while the activity is finishing.
                            if (mProgressDialog == null || mProgressDialog.isShowing() == false) {
                                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.setMessage(getString(R.string.Tip_LocatingPosition));

                                if (isFinishing() == false)
                                    mProgressDialog.show();
                            }
                        }
                    }
                }
            });
        }

        // The adapter must exist before setLayoutContainer, which installs its click listener and
        // attaches it to the RecyclerView.
        mMapContactAdapter = new ContactInfoAdapter(this);


        setLayoutContainer(getResources().getConfiguration().orientation);

        boolean isAirplaneMode = MapUtil.isAirplaneModeOn(this);
        boolean isGPSLocationEnabled = MapUtil.isGPSLocationEnabled(NearbyContactsActivity.this);
        boolean isNetworkLocationEnabled = MapUtil.isNetworkLocationEnabled(NearbyContactsActivity.this);
        boolean isWifiOrMobileConnected = MapUtil.isWifiOrMobileConnected(NearbyContactsActivity.this);
        Log.i(TAG, String.format(Locale.US, "NearbyContactsActivity: [%s][%s][%s][%s]", isAirplaneMode, isGPSLocationEnabled, isNetworkLocationEnabled, isWifiOrMobileConnected));
        // Continues only when airplane mode is off, Wi-Fi or mobile data is connected, and GPS or
        // network location is enabled. Otherwise the else branch picks a return code and finishes.
        if ((isAirplaneMode == false && isGPSLocationEnabled && isWifiOrMobileConnected) ||
                (isAirplaneMode == false && isNetworkLocationEnabled && isWifiOrMobileConnected)) // Airplane mode: off and GPS on and (Wifi connected or 3G/4G connected) or (Wifi connected or 3G/4G connected) and network on
        {
            // A fresh start reads the provider from the extras, defaulting to 0. A recreated
            // activity restores the value saved in onSaveInstanceState.
            if (savedInstanceState == null) {
                mServiceProvider = 0;

                Intent intent = getIntent();
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        mServiceProvider = bundle.getInt(BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER, mServiceProvider);
                    }
                }
            } else {
                mServiceProvider = savedInstanceState.getInt("mServiceProvider");
            }

            mIsActivityDestroy = false;

            mProgressCount = 0;
            mProgressMax = 0;

            mCurrentPoint = null;
            mNextPoint = null;
            mSelectedCardID = null;

            mToRestartTask = false;

            mLoadContactsTask = null;
            mQueryOnePointAndShowTask = null;

            // Starts locked, so every fix until the first query run completes is treated as a
            // reason to load.
            mIsLockUpdateLocationButton = true;

            if (mProgressDialog == null || mProgressDialog.isShowing() == false) {
                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.Tip_LocatingPosition));

                if (isFinishing() == false)
                    mProgressDialog.show();
            }

            Log.i(TAG, "mServiceProvider=" + mServiceProvider);
            // The provider is set before initialize so that MapManager starts with the matching
            // backend.
            MapManager.setServiceProvider(mServiceProvider);
            MapManager.getInstance().initialize(this.getApplication(), new MapInitListener() {
                @Override
                public void onReturn(int returnCode, String errorMsg) {
                    Log.i(TAG, "Init return: [" + mServiceProvider + "][" + returnCode + "]");
                    // Return code 0 starts LoadContactsTask. A finished task is replaced because
                    // an AsyncTask can run only once, and the PENDING check keeps a running task
                    // from being started twice. THREAD_POOL_EXECUTOR lets it run alongside other
                    // AsyncTasks instead of queueing serially.
                    if (returnCode == 0) {
                        if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED)
                            mLoadContactsTask = new LoadContactsTask();

                        if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING)
                            mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Any non-zero init code dismisses the dialog and finishes without setting
                        // an explicit result.
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                                mProgressDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finish();
                    }
                }
            });
        }
        else
        {
            // Airplane mode gives -1. Otherwise connectivity or both providers were missing:
            // network location on means connectivity is missing (-2), GPS off as well gives -3,
            // and the remaining case (GPS on, network off, no connectivity) gives -2.
            if (isAirplaneMode)
            {
                finishWithReturnCode(-1);
            }
            else if (isNetworkLocationEnabled)
            {
                finishWithReturnCode(-2);
            }
            else if (isGPSLocationEnabled == false)
            {
                finishWithReturnCode(-3);
            }
            else
            {
                finishWithReturnCode(-2);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The container is rebuilt for the new orientation before the superclass handles the
        // change, so the map and the list swap places without reloading contacts.
        setLayoutContainer(newConfig.orientation);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy()
    {
        // The flag is raised first so that a query loop still running in the background stops at
        // its next contact check.
        mIsActivityDestroy = true;

        MapManager.getInstance().uninitialize(this.getApplication());

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the provider is saved. Everything else is reloaded from the database and from a new
        // location fix after recreation.
        outState.putInt("mServiceProvider", mServiceProvider);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Cancel all tasks
                mIsActivityDestroy = true;
                // Raising the destroy flag before handleBackKey stops any geocoding loop at its
                // next contact, while the activity returns a cancelled result with code 0.
                handleBackKey();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns RESULT_CANCELED with return code 0 and the current provider, used by both the
     * toolbar back button and the hardware back key.
     */
    private void handleBackKey()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_NEARBY_CONTACTS_SERVICE_PROVIDER, mServiceProvider);
        bundle.putInt(BUNDLE_RETURN_CODE, 0);
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void setLayoutContainer(int orientation)
    {
        // The views are looked up only once. Later calls, such as on rotation, just reorder the
        // existing views inside the container.
        if (mLayoutContainer == null || mLayoutMap == null || mListViewContacts == null)
        {
            mLayoutContainer = (LinearLayout) findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            mLayoutMap = (FrameLayout) findViewById(R.id.frameLayout_Map);
            mListViewContacts = (RecyclerView) findViewById(R.id.listView_ContactsInfo);
            mListViewContacts.setLayoutManager(new LinearLayoutManager(this));
            // position indexes mContactListValid, which matches the adapter because the adapter is
            // always given that same list.
            mMapContactAdapter.setOnItemClickListener(new ContactInfoAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int type ,int position, int id) {
                    String markerID = mContactListValid.get(position).mID;
                    if (!markerID.equals(mSelectedCardID))
                    {
                        // unselect all marker
                        mMapContactAdapter.notifyDataSetChanged();
                    }
                    // The selection is recorded even when it is unchanged, so a repeat click still
                    // reopens the info window and recentres the map.
                    mSelectedCardID = markerID;

                    // select & show the marker in map.
                    if (mServiceProvider == 1)
                    {
                        // Entries in mContactListValid always carry coordinates, because the query
                        // task adds only contacts with a non-null latitude and longitude.
                        mGoogleMapsFragment.showInfoWindow(mSelectedCardID);
                        mGoogleMapsFragment.moveCameraPosition(new MapGeoPoint(mContactListValid.get(position).mLatitude.doubleValue(), mContactListValid.get(position).mLongitude.doubleValue()));
                    }
                }

                @Override
                public boolean onItemLongClick(View view,int type , int position, int id) {
                    // Long clicks are left unconsumed.
                    return false;
                }
            });
            mListViewContacts.setAdapter(mMapContactAdapter);
        }

        if (mLayoutContainer != null && mLayoutMap != null && mListViewContacts != null)
        {
            mLayoutContainer.removeAllViews();

            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT: // 直立
                    // Portrait stacks the map above the list. Landscape, below, places the list on
                    // the left and the map on the right.
                    mLayoutContainer.setOrientation(LinearLayout.VERTICAL);
                    mLayoutContainer.addView(mLayoutMap);
                    mLayoutContainer.addView(mListViewContacts);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE: // 橫屏
                    mLayoutContainer.setOrientation(LinearLayout.HORIZONTAL);
                    mLayoutContainer.addView(mListViewContacts);
                    mLayoutContainer.addView(mLayoutMap);
                    break;
            }
        }
    }

    /**
     * Builds a ContactInfo from the stored fields. With an address and a stored value of "25.03,
     * 121.56", the status is 2 with latitude 25.03 and longitude 121.56. "1,2,3" splits into three
     * parts and gives status 0. "-2" is read as status -2. With no address at all, the status is
     * 1.
     */
    private ContactInfo getContactInfo(CardModel card)
    {
        // Card format:
        // mDisplayAddress 為地址
        // mDisplayGPS 為經緯度 (Here Map - mReserved1)
        // mReserved2 為 Country code
        Double latitude;
        Double longitude;
        int geoPointStatus;

        String latlng;
        // Provider 2 reads the coordinate or status string from mReserved1; every other provider
        // reads mDisplayGPS.
        if (mServiceProvider == 2)
            latlng = card.mReserved1;
        else
            latlng = card.mDisplayGPS;

        if (StringUtil.isValid(card.mDisplayAddress)) {
            if (StringUtil.isValid(latlng) && latlng.contains(",")) {
                // Parsing contact info
                String[] arrayLatlng = latlng.split(",");
                if (arrayLatlng.length == 2) {
                    try {
                        latitude = Double.valueOf(arrayLatlng[0].trim());
                        longitude = Double.valueOf(arrayLatlng[1].trim());
                        geoPointStatus = 2;
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        latitude = null;
                        longitude =null;
                        geoPointStatus = 0;
                    }
                } else {
                    latitude = null;
                    longitude =null;
                    geoPointStatus = 0;
                }
            } else {
                latitude = null;
                longitude =null;
                // 非經緯度時存的是狀態碼
                try {
                    // A null or non-numeric value makes Integer.valueOf throw
                    // NumberFormatException, which falls back to status 0.
                    geoPointStatus = Integer.valueOf(latlng);
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    geoPointStatus = 0;
                }
            }
        } else {
            latitude = null;
            longitude =null;
            geoPointStatus = 1; //無地址
        }

        // The thumbnail is the profile image if its file exists, otherwise the card image, and
        // null when neither file is present.
        String thumbnailImagePath = ImageManager.getProfileImagePath(card.mID);
        if (FileUtil.isFileExists(thumbnailImagePath) == false) {
            thumbnailImagePath = ImageManager.getCardImagePath(card.mID, true);

            if (FileUtil.isFileExists(thumbnailImagePath) == false){
                thumbnailImagePath = null;
            }
        }

        // Address and country code pass through filterNull before they are stored. Name, company
        // and job title are passed exactly as stored on the card.
        return new ContactInfo(card.mID,
                mServiceProvider,
                latitude,
                longitude,
                geoPointStatus,
                StringUtil.filterNull(card.mDisplayAddress),
                StringUtil.filterNull(card.mReserved2),
                card.mDisplayName,
                card.mDisplayCompany,
                card.mDisplayJobTitle,
                thumbnailImagePath
        );
    }

    /**
     * Posts to the UI thread because the query task calls this from its background thread. For
     * example, 37 of 200 shows " (18.50%)". The text is cleared at 100% or when the max is 0, so a
     * completed or never-started run shows nothing.
     */
    private void updateProgressNumberTextView()
    {
        if (mTextViewProgressNumber != null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressMax != 0) {
                        double progress = (double) mProgressCount / (double) mProgressMax * 100.0;
                        if (progress < 100.0) {
                            String progressString = String.format("%.2f", progress);
                            mTextViewProgressNumber.setText(" (" + progressString + "%)");
                        } else {
                            mTextViewProgressNumber.setText("");
                        }
                    } else {
                        mTextViewProgressNumber.setText("");
                    }
                }
            });
        }
    }

    /**
     * Runs on the handler's thread for add_marker messages. It adds a marker only for contacts
     * with coordinates within 50 km of mCurrentPoint, and only for provider 1. The distance is
     * measured from mCurrentPoint rather than from the point the query task used.
     */
    public synchronized boolean addMarker(ContactInfo contact)
    {
        boolean isAdded = false;

        if (contact.mLatitude != null && contact.mLongitude != null) {
            // Show in map
            MapGeoPoint gmapGeoPoint = new MapGeoPoint(contact.mLatitude.doubleValue(), contact.mLongitude.doubleValue());
            double distanceMeter = MapUtil.computeDistanceBetween(mCurrentPoint.mLatitude, mCurrentPoint.mLongitude, contact.mLatitude, contact.mLongitude);
            if (distanceMeter <= MAX_DISTANCE_METER) {
                if (mServiceProvider == 1) {
                    isAdded = mGoogleMapsFragment.addMarker(contact.mID, gmapGeoPoint, contact.mPrimaryText, contact.mSecondaryText, contact.mImagePath);
                }
            }
        }

        return isAdded;
    }

    /**
     * Codes -1 to -4 give RESULT_CANCELED and 0 gives RESULT_OK, each with the code in the bundle.
     * Any other value finishes without setting a result.
     */
    private void finishWithReturnCode(int returnCode)
    {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());

        Bundle bundle = new Bundle();

        if (returnCode == -4 || returnCode == -3 || returnCode == -2 || returnCode == -1)
        {
            bundle.putInt(BUNDLE_RETURN_CODE, returnCode);
            intent.putExtras(bundle);

            setResult(RESULT_CANCELED, intent);
        }
        else if (returnCode == 0)
        {
            bundle.putInt(NearbyContactsActivity.BUNDLE_RETURN_CODE, returnCode);
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Not cancelable: the only way out is OK, which finishes with code 0 and keeps the results
     * found so far off screen.
     */
    private void showNetworkIsUnreachableDialog()
    {
        if (isFinishing() == false)
        {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_NearbyContacts_NetworkIsUnreachable)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finishWithReturnCode(0);
                        }
                    })
                    .show();
        }
    }

    /**
     * Shown when a run ends with no contact in range and no query-limit stop. Its OK button
     * finishes with code 0.
     */
    private void showNoNearbyContactsDialog()
    {
        if (isFinishing() == false)
        {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_NoNearbyContacts)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finishWithReturnCode(0);
                        }
                    })
                    .show();
        }
    }

    /**
     * The OK button only closes the dialog, so the activity stays open with whatever partial list
     * was built before the limit was hit.
     */
    private void showOverQueryLimitDialog()
    {
        if (isFinishing() == false)
        {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_GeoPointOverQueryLimit)
                    .setPositiveButton(R.string.Com_Button_OK, null)
                    .show();
        }
    }

    /**
     * Shown when the first fix comes back null. Its OK button finishes with code -4.
     */
    private void showLocationFailedDialog() {
        if (isFinishing() == false)
        {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.Tip_LocationFailed)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finishWithReturnCode(-4);
                        }
                    })
                    .show();
        }
    }

    /**
     * Created on the main thread while the activity is constructed, so every message runs there.
     * Location and info-window messages come from the map fragment, add_marker comes from the
     * query task, and click_adapter_item_action is handled here too.
     */
    protected Handler mMapHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {
                if (msg.what == R.id.map_get_current_location_finish) {
                    Log.i(TAG, "map_get_current_location_finish");

                    MapGeoPoint newPoint = null;

                    if (mServiceProvider == 1) {
                        // Only provider 1 has a fragment to read from. Under any other provider
                        // newPoint stays null.
                        newPoint = mGoogleMapsFragment.getCurrentLocation();
                    }

                    if (mCurrentPoint == null) {
                        Log.i(TAG, "mCurrentPoint = null");
                    } else {
                        Log.i(TAG, "mCurrentPoint = (" + mCurrentPoint.mLatitude + ", " + mCurrentPoint.mLongitude + ")");
                    }

                    if (newPoint == null) {
                        Log.i(TAG, "newPoint = null");

                    } else {
                        Log.i(TAG, "newPoint = (" + newPoint.mLatitude + ", " + newPoint.mLongitude + ")");
                    }

                    // First fix: a null point shows the failure dialog. Otherwise the point is
                    // stored and the query task starts, since LoadContactsTask already ran to
                    // attach the fragment; its FINISHED instance is only replaced by a pending one
                    // so the both-pending check can pass.
                    if (mCurrentPoint == null) {
                        if (newPoint == null) { //位置取得失敗
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                                    mProgressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            showLocationFailedDialog();
                        } else {
                            mCurrentPoint = newPoint;
                            if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED)
                                mLoadContactsTask = new LoadContactsTask();

                            if (mQueryOnePointAndShowTask == null || mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.FINISHED)
                                mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();

                            // If either task is still running, the dialog is only dismissed and
                            // this fix triggers no query.
                            if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING && mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.PENDING) {
                                mQueryOnePointAndShowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                try {
                                    if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                                        mProgressDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Later fixes are skipped when a restart is already pending, or when the
                        // lock is cleared and the move is under 300 km. For example, an unlocked
                        // 120 km move is ignored, while a 450 km move or any move after a button
                        // press reloads.
                        if (newPoint != null) { //位置更新
                            mNextPoint = newPoint;

                            double distanceMeter = MapUtil.computeDistanceBetween(mCurrentPoint.mLatitude, mCurrentPoint.mLongitude, mNextPoint.mLatitude, mNextPoint.mLongitude);
                            double distanceKM = distanceMeter / 1000.0;
                            if (mToRestartTask || (mIsLockUpdateLocationButton == false && distanceKM < MIN_OF_DISTANCE_TO_RELOCATION)) {
                                try {
                                    if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                                        mProgressDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                if (mLoadContactsTask == null || mLoadContactsTask.getStatus() == AsyncTask.Status.FINISHED)
                                    mLoadContactsTask = new LoadContactsTask();

                                if (mQueryOnePointAndShowTask == null || mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.FINISHED)
                                    mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();

                                if (mLoadContactsTask.getStatus() == AsyncTask.Status.PENDING && mQueryOnePointAndShowTask.getStatus() == AsyncTask.Status.PENDING) {
                                    // The new point is adopted only when a reload actually starts.
                                    // LoadContactsTask then reads the cards again and its
                                    // onPostExecute starts a new query task.
                                    mCurrentPoint = mNextPoint;
                                    mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    try {
                                        if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                                            mProgressDialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // A task is still busy, so the restart flag is set instead.
                                    // The running query loops break on it, and their onPostExecute
                                    // starts the reload.
                                    mToRestartTask = true;
                                }
                            }
                        } else {
                            // A null update keeps the existing point and list and only dismisses
                            // the dialog.
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                                    mProgressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else if (msg.what == R.id.click_info_window) {
                    // (1) 滾動 list view 到指定名片. (2) 改變 marker 選取的style
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // Only provider 1 with a live fragment yields a marker ID. Otherwise
                        // selectedCardID stays null and nothing scrolls.
                        String selectedCardID = null;
                        if (mServiceProvider == 1) {
                            if (mGoogleMapsFragment != null)
                                selectedCardID = bundle.getString("bundle_selected_marker_id");
                        }

                        mPositionToScroll = -1;
                        if (mContactListValid != null && StringUtil.isValid(selectedCardID))
                        {
                            // Linear search for the list position with the matching ID. The first
                            // match wins, and the selection is updated only when a match is found.
                            for (int index=0; index<mContactListValid.size(); index++)
                            {
                                if (mContactListValid.get(index).mID.equals(selectedCardID))
                                {
                                    mPositionToScroll = index;
                                    mSelectedCardID = selectedCardID;
                                    break;
                                }
                            }
                        }

                        if (mPositionToScroll >= 0) {
                            mListViewContacts.smoothScrollToPosition(mPositionToScroll);
                            // The refresh lets the adapter redraw rows against the new
                            // mSelectedCardID.
                            mMapContactAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (msg.what == R.id.add_marker) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // Unpacks the ContactInfo the query task sent, so the marker is added on
                        // the handler's thread rather than on the background thread.
                        ContactInfo info = (ContactInfo) bundle.getSerializable(BUNDLE_CONTACT_INFO);
                        addMarker(info);
                    }
                }else if(msg.what == R.id.click_adapter_item_action){
                    // msg.arg1 is a position in mContactListValid. The shared static
                    // CardViewerActivity.mCustomSimpleCardList is cleared and given just that
                    // card, so the viewer opens at position 0 with list type 3.
                    Card card = DBManager.mCard;
                    CardViewerActivity.mCustomSimpleCardList.clear();
                    CardModel cardInfo = card.querySimpleCard(NearbyContactsActivity.this, mContactListValid.get(msg.arg1).mID);
                    CardViewerActivity.mCustomSimpleCardList.add(cardInfo);
                    Intent intent = new Intent(NearbyContactsActivity.this, CardViewerActivity.class);
                    intent.putExtra("query_list_type", 3);
                    // flag_activity_clear_top
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("click_position", 0);
                    startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * On each run it rebuilds the three groups from the full card list. onPostExecute then either
     * attaches the map fragment (first run, no point yet) or starts the query task straight away
     * (reload).
     */
    private class LoadContactsTask extends AsyncTask<Object, Object, Void>
    {
        @Override
        protected void onPreExecute()
        {
            Log.i(TAG, "LoadContactsTask");

            // The dialog reappears for reloads started by a location update, because the handler
            // dismissed it after the first run.
            if (mProgressDialog == null || mProgressDialog.isShowing() == false) {
                mProgressDialog = new ProgressDialog(NearbyContactsActivity.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.Tip_LocatingPosition));

                if (isFinishing() == false)
                    mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            Card card = DBManager.mCard;
            mCardListOriginal = card.querySimpleCardList(NearbyContactsActivity.this, Global.DEFAULT_UUID.ALL, false);

            // New lists are created on every run, so contacts from earlier runs never accumulate.
            mContactListHasGeoResult = new ArrayList<ContactInfo>();
            mContactListHasCountryCode = new ArrayList<ContactInfo>();
            mCardListNoCountryCode = new LinkedList<CardModel>();

            // 有經緯度, 以經緯度算距離.
            // 無經緯度, 有國別代碼, Query 經緯度.
            // 無經緯度, 無國別代碼, 無地址, 無經緯度.
            // 無經緯度, 無國別代碼, 有地址, Query 經緯度, 產生國別代碼, 儲存國別代碼.
            if (mCardListOriginal != null && mCardListOriginal.size() > 0)
            {
                for (CardModel card1 : mCardListOriginal)
                {
                    String msgLog = "card=" + card1.mID + ",card.mReserved2=" + card1.mReserved2;

                    // Cards with a country code get a ContactInfo now. Statuses 1 (no address) and
                    // 2 (stored coordinates) need no geocoding; every other status is queued for a
                    // new query. Cards without a country code are kept as raw models for the third
                    // loop.
                    if (StringUtil.isValid(card1.mReserved2))
                    {

                        ContactInfo contactInfo = getContactInfo(card1);

                        msgLog += ",mGeoPointStatus=" + contactInfo.mGeoPointStatus;
                        msgLog += ",mAddressString=" + contactInfo.mAddressString;

                        int geoPointStatus = contactInfo.mGeoPointStatus;
                        if (geoPointStatus == 1 || geoPointStatus == 2)
                            mContactListHasGeoResult.add(contactInfo);
                        else
                            mContactListHasCountryCode.add(contactInfo);
                    }
                    else
                    {
                        mCardListNoCountryCode.add(card1);
                    }

                    Log.i(TAG, "msglog=" + msgLog);
                }
            }

            if (mCardListOriginal != null)
                Log.i(TAG, "List size: [" + mCardListOriginal.size() + "][" + mContactListHasGeoResult.size() + "][" + mContactListHasCountryCode.size() + "][" + mCardListNoCountryCode.size() + "]");

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // No point yet means this is the first run. The fragment is attached here, and its
            // location callback in mMapHandler sets mCurrentPoint and starts the query task.
            if (mCurrentPoint == null) {
                if (mServiceProvider == 1) {
                    mGoogleMapsFragment = new GoogleMapsFragment();
                    mGoogleMapsFragment.setHandler(mMapHandler);
                    // commitAllowingStateLoss lets the commit go through even after the activity's
                    // state has been saved, for example when the load finishes while the activity
                    // is in the background.
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_Map, mGoogleMapsFragment).commitAllowingStateLoss();
                }
            } else {
                mQueryOnePointAndShowTask = new QueryOnePointAndShowTask();
                mQueryOnePointAndShowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class QueryOnePointAndShowTask extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.i(TAG, "QueryOnePointAndShowTask");

            // Each run starts from an empty list so that results from the previous location
            // disappear from the adapter at once.
            mContactListValid = new ArrayList<ContactInfo>();
            mMapContactAdapter.putData(mContactListValid, mMapHandler);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The location is read again from the fragment rather than taken from mCurrentPoint. A
            // null location dismisses the dialog and returns false.
            MapGeoPoint currentPoint = null;

            if (mServiceProvider == 1) {
                currentPoint = mGoogleMapsFragment.getCurrentLocation();
            }

            if (currentPoint == null) {
                Log.i(TAG, "currentPoint = null");
            } else {
                Log.i(TAG, "currentPoint = (" + currentPoint.mLatitude + ", " + currentPoint.mLongitude + ")");
            }

            if (currentPoint != null)
            {
                String countryCode = "";

                if (currentPoint.mLatitude != null && currentPoint.mLongitude != null)
                {
                    // filterNull turns a null lookup result into "", so the equalsIgnoreCase calls
                    // below always have a non-null receiver. An empty code matches no contact's
                    // country code, so every contact lands in the second pass.
                    countryCode = StringUtil.filterNull(MapManager.getInstance().getCountryCode(NearbyContactsActivity.this, currentPoint.mLatitude, currentPoint.mLongitude));
                }

                Log.i(TAG, "countryCode = " + countryCode);

                try
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                        mProgressDialog.dismiss();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // The max is the total card count. Each contact adds one across all three loops,
                // so 120 cards read 100% only if no loop breaks early.
                mProgressMax = mCardListOriginal.size();
                mProgressCount = 0;
                updateProgressNumberTextView();

                // 有經緯度, 以經緯度算距離.
                for (int checkState=0; checkState<2; checkState++) // 0: 優先檢查同國別的 Marker, 1: 檢查非同國別的 Marker
                {
                    for (ContactInfo info : mContactListHasGeoResult) // 有經緯度
                    {
                        if (countryCode != null)
                        {
                            if (checkState == 0 && countryCode.equalsIgnoreCase(info.mCountryCode) == false)
                                continue;
                            if (checkState == 1 && countryCode.equalsIgnoreCase(info.mCountryCode) == true)
                                continue;
                        }

                        switch (info.mGeoPointStatus)
                        {
                            case 1: // 無地址
                            {
                                Card card = DBManager.mCard;
                                // A no-address result is written back as status "1", the value
                                // getContactInfo reads on the next load.
                                card.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                                break;
                            }
                            case 2:
                            {
                                if (info.mLatitude != null && info.mLongitude != null)
                                {
                                    // Distance is in meters. A contact within 50 km gets mDistance
                                    // in km, is sent to the handler for a marker, and is added to
                                    // the list.
                                    double distanceMeter = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, info.mLatitude, info.mLongitude);
                                    if (distanceMeter <= MAX_DISTANCE_METER) {
                                        info.mDistance = distanceMeter / 1000.0;

                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable(BUNDLE_CONTACT_INFO, info);
                                        Message msg = new Message();
                                        msg.what = R.id.add_marker;
                                        msg.setData(bundle);
                                        mMapHandler.sendMessage(msg);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The list is appended and sorted only on the UI
                                                // thread, because the adapter reads the same
                                                // ArrayList there. Each insert re-sorts the whole
                                                // list in ascending distance.
                                                mContactListValid.add(info);
                                                // List 照距離遠近排序
                                                Collections.sort(mContactListValid, new DistanceComparator());
                                                mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                            }
                                        });
                                    }
                                }
                                break;
                            }
                        }

                        try
                        {
                            // A 1 ms pause per stored contact; 1,000 contacts with stored results
                            // add about a second.
                            Thread.sleep(1);
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }

                        mProgressCount++;
                        updateProgressNumberTextView();
                    }
                }
                Log.i(TAG, "mContactListHasGeoResult.size() = " + mContactListHasGeoResult.size() + " [" + mProgressCount + "]");

                // The flags are reset before geocoding. queryServiceCount and retryResultCount
                // carry across both remaining loops, so consecutive -2 results count across group
                // boundaries.
                mIsOverQueryLimit = false;
                mIsNetworkUnreachable = false;
                int queryServiceCount = 0;
                int retryResultCount = 0;
                for (int checkState=0; checkState<2; checkState++) // 0: 優先檢查同國別的名片, 1: 檢查非同國別的名片
                {
                    for (ContactInfo info : mContactListHasCountryCode) // 無經緯度, 有國別代碼, Query 經緯度
                    {
                        // Once any flag is set, the break leaves only the inner loop. The second
                        // pass then breaks at its first contact, because the flags stay set.
                        if (mIsNetworkUnreachable || mIsOverQueryLimit || mIsActivityDestroy || mToRestartTask)
                        {
                            if (mIsOverQueryLimit)
                            {
                                Log.i(TAG, "Over query limit: [New][" + mServiceProvider + "][" + mContactListHasCountryCode.size() + "][" + queryServiceCount + "]");
                            }
                            break;
                        }

                        if (checkState == 0 && countryCode.equalsIgnoreCase(info.mCountryCode) == false)
                            continue;
                        if (checkState == 1 && countryCode.equalsIgnoreCase(info.mCountryCode) == true)
                            continue;

                        // For an empty address, the result does not touch the consecutive -2
                        // counter, so blank cards never push the activity into the
                        // network-unreachable state.
                        boolean isWorldCardDataEmpty = (MapUtil.checkStringValid(info.mAddressString) == false);

                        MapGeoPoint geoPoint = null;

                        geoPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                        queryServiceCount++;

                        info.mGeoPointStatus = geoPoint.mStatus;
                        info.mLatitude = geoPoint.mLatitude;
                        info.mLongitude = geoPoint.mLongitude;

                        // A -3 status is retried up to five times, 2 s apart, stopping at the
                        // first other status. A persistent limit costs 6 queries and 10 s for one
                        // contact before the flag stops the loop.
                        if (info.mGeoPointStatus == -3)
                        {
                            // 延遲 DELAY_TIME_OVER_QUERY_LIMIT 毫秒重試幾次, 防止短時間內進入 querying limit 的狀態.
                            // 重試 MAX_RETRY_TIMES 次還是 querying limit 則停止 query.
                            for (int retryTime=0; retryTime<MAX_RETRY_TIMES; retryTime++)
                            {
                                try
                                {
                                    Thread.sleep(DELAY_TIME_OVER_QUERY_LIMIT);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                geoPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                                queryServiceCount++;

                                info.mGeoPointStatus = geoPoint.mStatus;
                                info.mLatitude = geoPoint.mLatitude;
                                info.mLongitude = geoPoint.mLongitude;

                                if (info.mGeoPointStatus != -3)
                                    break;
                            }
                        }

                        if (isWorldCardDataEmpty == false)
                        {
                            if (info.mGeoPointStatus == -2)
                                retryResultCount++;
                            else
                                retryResultCount = 0;
                        }

                        // Outcomes are written back per card. -3 writes nothing. Status 1, or
                        // status 2 without coordinates, writes "1". Status 2 with coordinates
                        // writes "lat,lng", for example "25.0,121.5", which getContactInfo parses
                        // next time into the stored-result group. Any other status writes its
                        // number, so that card is queried again on the next load.
                        switch (info.mGeoPointStatus)
                        {
                            case -3: // Over query limit
                            {
                                mIsOverQueryLimit = true;
                                break;
                            }
                            case 1:
                            {
                                Card card = DBManager.mCard;
                                card.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                                break;
                            }
                            case 2:
                            {
                                if (info.mLatitude != null && info.mLongitude != null)
                                {
                                    Card card = DBManager.mCard;
                                    card.updateGPSOfCard(info.mID, mServiceProvider, info.mLatitude + "," + info.mLongitude); // 將新取得的經緯度存入

                                    double distanceMeter = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, info.mLatitude, info.mLongitude);
                                    if (distanceMeter <= MAX_DISTANCE_METER) {
                                        info.mDistance = distanceMeter / 1000.0;

                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable(BUNDLE_CONTACT_INFO, info);
                                        Message msg = new Message();
                                        msg.what = R.id.add_marker;
                                        msg.setData(bundle);
                                        mMapHandler.sendMessage(msg);

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mContactListValid.add(info);
                                                // List 照距離遠近排序
                                                Collections.sort(mContactListValid, new DistanceComparator());
                                                mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    Card card = DBManager.mCard;
                                    card.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                                }
                                break;
                            }
                            default:
                            {
                                Card card = DBManager.mCard;
                                card.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(info.mGeoPointStatus));
                                break;
                            }
                        }

                        // Pause after each geocode, including failed ones, before the next address
                        // is sent.
                        try
                        {
                            Thread.sleep(DELAY_TIME_PER_QUERY);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        mProgressCount++;
                        updateProgressNumberTextView();

                        // Connectivity is checked after every contact, so one lost connection ends
                        // both geocoding loops at their next check.
                        if (MapUtil.isWifiOrMobileConnected(NearbyContactsActivity.this) == false ||
                            retryResultCount >= NUMBER_OF_RETRY_RESULT_TO_REGARD_AS_NO_NETWORK) // 連續多次網路錯誤則視為 no network
                            mIsNetworkUnreachable = true;
                    }
                }
                Log.i(TAG, "mContactListHasCountryCode.size() = " + mContactListHasCountryCode.size() + " [" + mProgressCount + "]");

                // 無經緯度, 無國別代碼, 有地址, Query 經緯度, 產生國別代碼, 儲存國別代碼
                for (int cardCount=0; cardCount<mCardListNoCountryCode.size(); cardCount++)
                {
                    if (mIsNetworkUnreachable || mIsOverQueryLimit || mIsActivityDestroy || mToRestartTask)
                    {
                        if (mIsOverQueryLimit)
                        {
                            Log.i(TAG, "Over query limit: [Old][" + mServiceProvider + "][" + mCardListNoCountryCode.size() + "][" + queryServiceCount + "]");
                        }
                        break;
                    }

                    // It may take long time.
                    CardModel card1 = mCardListNoCountryCode.get(cardCount);
                    Card card = DBManager.mCard;
                    // The card's address fields are refreshed from the database first. The four
                    // refreshed values are copied into card1 so that getContactInfo builds its
                    // address and country code from them.
                    CardModel dummy = card.updateDisplayAddressByAddressField(card1.mID);
                    card1.mDisplayAddress = dummy.mDisplayAddress;
                    card1.mDisplayGPS = dummy.mDisplayGPS;
                    card1.mReserved1 = dummy.mReserved1;
                    card1.mReserved2 = dummy.mReserved2;

                    ContactInfo info = getContactInfo(card1);

                    // The status computed by getContactInfo is replaced by the geocode result just
                    // below. Only its address, country code, names and image path carry forward.
                    boolean isWorldCardDataEmpty = (MapUtil.checkStringValid(info.mAddressString) == false);

                    MapGeoPoint geoPoint = null;

                    geoPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                    queryServiceCount++;

                    info.mGeoPointStatus = geoPoint.mStatus;
                    info.mLatitude = geoPoint.mLatitude;
                    info.mLongitude = geoPoint.mLongitude;

                    // Same retry policy as the country-code loop: up to five more attempts 2 s
                    // apart while the status stays -3.
                    if (info.mGeoPointStatus == -3)
                    {
                        // 延遲 DELAY_TIME_OVER_QUERY_LIMIT 毫秒重試幾次, 防止短時間內進入 querying limit 的狀態.
                        // 重試 MAX_RETRY_TIMES 次還是 querying limit 則停止 query.
                        for (int retryTime=0; retryTime<MAX_RETRY_TIMES; retryTime++)
                        {
                            try
                            {
                                Thread.sleep(DELAY_TIME_OVER_QUERY_LIMIT);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            geoPoint = MapManager.getInstance().getGeoPoint(info.mAddressString);
                            queryServiceCount++;

                            info.mGeoPointStatus = geoPoint.mStatus;
                            info.mLatitude = geoPoint.mLatitude;
                            info.mLongitude = geoPoint.mLongitude;

                            if (info.mGeoPointStatus != -3)
                                break;
                        }
                    }

                    if (isWorldCardDataEmpty == false)
                    {
                        if (info.mGeoPointStatus == -2)
                            retryResultCount++;
                        else
                            retryResultCount = 0;
                    }

                    // Same write-back rules as the previous loop. There is no country-based
                    // ordering here because these cards had no code to compare.
                    switch (info.mGeoPointStatus)
                    {
                        case -3: // Over query limit
                        {
                            mIsOverQueryLimit = true;
                            break;
                        }
                        case 1:
                        {
                            card.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                            break;
                        }
                        case 2:
                        {
                            if (info.mLatitude != null && info.mLongitude != null)
                            {
                                card.updateGPSOfCard(info.mID, mServiceProvider, info.mLatitude + "," + info.mLongitude); // 將新取得的經緯度存入

                                double distanceMeter = MapUtil.computeDistanceBetween(currentPoint.mLatitude, currentPoint.mLongitude, info.mLatitude, info.mLongitude);
                                if (distanceMeter <= MAX_DISTANCE_METER) {
                                    info.mDistance = distanceMeter / 1000.0;

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(BUNDLE_CONTACT_INFO, info);
                                    Message msg = new Message();
                                    msg.what = R.id.add_marker;
                                    msg.setData(bundle);
                                    mMapHandler.sendMessage(msg);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mContactListValid.add(info);
                                            // List 照距離遠近排序
                                            Collections.sort(mContactListValid, new DistanceComparator());
                                            mMapContactAdapter.putData(mContactListValid, mMapHandler);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                card.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(1));
                            }
                            break;
                        }
                        default:
                        {
                            card.updateGPSOfCard(info.mID, mServiceProvider, String.valueOf(info.mGeoPointStatus));
                            break;
                        }
                    }

                    try
                    {
                        Thread.sleep(DELAY_TIME_PER_QUERY);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    mProgressCount++;
                    updateProgressNumberTextView();

                    if (MapUtil.isWifiOrMobileConnected(NearbyContactsActivity.this) == false ||
                            retryResultCount >= NUMBER_OF_RETRY_RESULT_TO_REGARD_AS_NO_NETWORK) // 連續多次網路錯誤則視為 no network
                        mIsNetworkUnreachable = true;
                }

                Log.i(TAG, "mIsNetworkUnreachable = " + mIsNetworkUnreachable);
                Log.i(TAG, "mCardListNoCountryCode.size() = " + mCardListNoCountryCode.size() + " [" + mProgressCount + "]");
                Log.i(TAG, "queryServiceCount = " + queryServiceCount);
                Log.i(TAG, "mNearbyContactListValid.size() = " + mContactListValid.size());
            }
            else
            {
                // Without a location no contact is processed. The dialog is dismissed and false is
                // returned, and onPostExecute then treats the empty list like any other empty
                // result.
                try
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing() && isFinishing() == false)
                        mProgressDialog.dismiss();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                return false;
            }

            return true;
        }

        /**
         * Order of outcomes: network unreachable shows its dialog and leaves the button locked. A
         * pending restart clears the flag and starts a new load. Otherwise an over-limit stop
         * forces the progress to the max and shows its dialog, and an empty list with no limit
         * shows the no-contacts dialog.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            updateProgressNumberTextView();
            Log.i(TAG, "onPostExecute: [" + mIsNetworkUnreachable + "][" + mIsOverQueryLimit + "][" + mIsActivityDestroy + "][" + mToRestartTask + "]");

            if (mIsNetworkUnreachable)
            {
                showNetworkIsUnreachableDialog();
            }
            else
            {
                if (mToRestartTask)
                {
                    mToRestartTask = false;

                    // A new instance is required because the finished one cannot be executed
                    // again.
                    mLoadContactsTask = new LoadContactsTask();
                    mLoadContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    if (mContactListValid != null && mContactListValid.size() > 0)
                    {
                        if (mIsOverQueryLimit)
                        {
                            // Setting count to max clears the percentage text, so a run that
                            // stopped early is not shown as still in progress.
                            mProgressCount = mProgressMax;
                            updateProgressNumberTextView();
                            showOverQueryLimitDialog();
                        }
                    }
                    else
                    {
                        if (mIsOverQueryLimit)
                        {
                            mProgressCount = mProgressMax;
                            updateProgressNumberTextView();
                            showOverQueryLimitDialog();
                        }
                        else
                            showNoNearbyContactsDialog();
                    }
                }
                // Unlocking here lets later fixes under 300 km be ignored and lets the toolbar
                // button request a new location.
                mIsLockUpdateLocationButton = false;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Sorts in ascending mDistance, so a contact 3.2 km away comes before one 12.7 km away. Equal
     * distances return 0 and keep their relative order under Collections.sort.
     */
    public class DistanceComparator implements Comparator<ContactInfo>
    {
        @Override
        public int compare(ContactInfo arg0, ContactInfo arg1)
        {
            if(arg0.mDistance > arg1.mDistance)
                return 1;
            else if(arg0.mDistance < arg1.mDistance)
                return -1;
            else
                return 0;
        }
    }
}

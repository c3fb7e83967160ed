// Stand-in for the map fragment (the map renderer can't be had): the device's own location, the markers kept as a list, no map drawn.
package com.zenvetia.mapmanager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zenvetia.mapmanager.model.MapGeoPoint;

import java.util.LinkedHashMap;

/**
 * Reports the current location to the handler with what = R.id.map_get_current_location_finish:
 * once when shown (the last known fix, or the next one) and after each requestLocationUpdates().
 */
public class GoogleMapsFragment extends Fragment {

    private Handler mHandler;
    private MapGeoPoint mCurrentLocation;
    private final LinkedHashMap<String, MapGeoPoint> mMarkers = new LinkedHashMap<>();

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Location location = getLastKnownLocation();
        if (location != null)
            reportLocation(location);
        else if (!requestLocationUpdates())
            reportLocation(null);
    }

    /**
     * Asks for one fresh fix; false when no location provider is on.
     */
    public boolean requestLocationUpdates() {
        LocationManager locationManager = getLocationManager();
        if (locationManager == null)
            return false;
        String provider = null;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        if (provider == null)
            return false;
        try {
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    reportLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    public MapGeoPoint getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * False when a marker with this id is already shown.
     */
    public boolean addMarker(String id, MapGeoPoint point, String title, String snippet, String imagePath) {
        if (id == null || point == null || mMarkers.containsKey(id))
            return false;
        mMarkers.put(id, point);
        return true;
    }

    public void showInfoWindow(String id) {
    }

    public void moveCameraPosition(MapGeoPoint point) {
    }

    private void reportLocation(Location location) {
        if (location != null)
            mCurrentLocation = new MapGeoPoint(location.getLatitude(), location.getLongitude());
        if (mHandler != null)
            mHandler.sendEmptyMessage(R.id.map_get_current_location_finish);
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = getLocationManager();
        if (locationManager == null)
            return null;
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location;
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private LocationManager getLocationManager() {
        Context context = getContext();
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}

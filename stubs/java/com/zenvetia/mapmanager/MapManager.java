// Stand-in for the map module (the map renderer can't be had): geocoding through the device's Geocoder; only the map this module hosts (provider 1) initialises.
package com.zenvetia.mapmanager;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapManager {

    /**
     * The provider whose map GoogleMapsFragment stands in for.
     */
    private static final int PROVIDER_HOSTED_MAP = 1;

    private static int sServiceProvider = 0;
    private static MapManager sInstance;

    private Context mContext;

    public static void setServiceProvider(int serviceProvider) {
        sServiceProvider = serviceProvider;
    }

    public static synchronized MapManager getInstance() {
        if (sInstance == null)
            sInstance = new MapManager();
        return sInstance;
    }

    public void initialize(Application application, MapInitListener listener) {
        mContext = application;
        if (sServiceProvider == PROVIDER_HOSTED_MAP && Geocoder.isPresent())
            listener.onReturn(0, null);
        else
            listener.onReturn(-1, "map service provider " + sServiceProvider + " is not available");
    }

    public void uninitialize(Application application) {
        mContext = null;
    }

    /**
     * The country code of the place at the position, or null when the geocoder knows none.
     */
    public String getCountryCode(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
                return addresses.get(0).getCountryCode();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public MapGeoPoint getGeoPoint(String address) {
        if (!MapUtil.checkStringValid(address))
            return new MapGeoPoint(1);
        if (mContext == null)
            return new MapGeoPoint(-2);
        try {
            List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocationName(address, 1);
            if (addresses == null || addresses.size() == 0 || !addresses.get(0).hasLatitude() || !addresses.get(0).hasLongitude())
                return new MapGeoPoint(-1);
            return new MapGeoPoint(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        } catch (IOException e) {
            return new MapGeoPoint(-2);
        }
    }
}

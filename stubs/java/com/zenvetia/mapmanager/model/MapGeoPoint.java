// Stand-in for the map module's geo point (the map renderer can't be had).
package com.zenvetia.mapmanager.model;

import java.io.Serializable;

/**
 * A position with the status of the look-up that gave it: 2 found, 1 no address, -1 not found,
 * -2 geocoder unreachable, -3 over the geocoder's query limit. Latitude and longitude are null
 * unless found.
 */
public class MapGeoPoint implements Serializable {
    public Double mLatitude;
    public Double mLongitude;
    public int mStatus;

    public MapGeoPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mStatus = 2;
    }

    public MapGeoPoint(int status) {
        mStatus = status;
    }
}

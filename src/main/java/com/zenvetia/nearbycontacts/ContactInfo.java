/*
 * Holds one card's data for the nearby-contacts list; the constructor sets everything but the
 * distance.
 */
package com.zenvetia.nearbycontacts;

import java.io.Serializable;

/**
 * A card as the nearby-contacts screen places it: its position (when known), the geocoding
 * status, its address and country code, what the list shows, and its distance from the user in km.
 */
public class ContactInfo implements Serializable {
    /**
     * ContactInfoAdapter compares it with the activity's selected card id using equals, so it must
     * not be null.
     */
    public String mID;
    public int mServiceProvider;
    /**
     * Boxed, so a card without a position can hold null.
     */
    public Double mLatitude;
    public Double mLongitude;
    /**
     * 0 unknown, 1 no address, 2 position known; other values are the geocoder's error codes.
     */
    public int mGeoPointStatus;
    public String mAddressString;
    public String mCountryCode;
    public String mPrimaryText;
    public String mSecondaryText;
    public String mTertiaryText;
    public String mImagePath;
    /**
     * Not set by the constructor, so it stays 0 until filled in.
     */
    public double mDistance;

    public ContactInfo(String id, int serviceProvider, Double latitude, Double longitude, int geoPointStatus,
                       String addressString, String countryCode, String primaryText, String secondaryText,
                       String tertiaryText, String imagePath) {
        mID = id;
        mServiceProvider = serviceProvider;
        mLatitude = latitude;
        mLongitude = longitude;
        mGeoPointStatus = geoPointStatus;
        mAddressString = addressString;
        mCountryCode = countryCode;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mTertiaryText = tertiaryText;
        mImagePath = imagePath;
    }
}

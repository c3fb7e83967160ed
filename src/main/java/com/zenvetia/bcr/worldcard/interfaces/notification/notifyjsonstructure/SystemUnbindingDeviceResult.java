package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemUnbindingDeviceResult {
    public String deviceId;    //## Device id
    public String deviceName;
    public String loginAccountName;    //## Account name of the user who have logged in before
    public String loginAccountGuid;    //## Account guid of the user who have logged in before
    /**
     * Kept as raw text; no format or time zone is applied here.
     */
    public String loginTime;           //## Time when the user had logged in
}

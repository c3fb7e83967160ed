/*
 * Plain data holder for one discovered server; LoginActivity's server search lists mHostName and
 * mHostIP, then copies mHostIP and one of the two ports into its fields.
 */
package com.solers.slp;

/**
 * One server found by SLP discovery (GetServerServiceTask): its address, ports and the attributes it announces.
 */
public class SlpInfo {
    public String mHostUrl;
    public String mHostName;
    public String mHostIP;
    public String mQuickLink;
    public int mHttpPort;
    public int mHttpsPort;
    public String mVendor;
    public String mProduct;
    public String mVersion;
    public String mMac;
}

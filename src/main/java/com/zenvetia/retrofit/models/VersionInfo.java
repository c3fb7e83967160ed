/*
 * Holds version parts as ints plus a version string; nothing here keeps them consistent.
 */
package com.zenvetia.retrofit.models;

public class VersionInfo {
    public String apiName;
    public int major;
    public int minor;
    public int release;
    public int number;
    public String version;
}

package com.zenvetia.bcr.worldcard.chinese.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenvetia.bcr.worldcard.team";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "external";
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "2.0.2";
    public static final long TIMESTAMP = 1698994318224L;
}

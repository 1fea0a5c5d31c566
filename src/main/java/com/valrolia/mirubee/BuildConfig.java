package com.valrolia.mirubee;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valrolia.wibeeehome";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "wibeeehome";
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "4.5";
}

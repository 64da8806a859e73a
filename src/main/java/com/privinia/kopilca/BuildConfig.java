package com.privinia.kopilca;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.privinia.kopilca";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2";
    public static final int VERSION_CODE = 3;
    public static final String SERVER_URL = "https://app.example";
    public static final String DEV_SERVER_URL = "";
}

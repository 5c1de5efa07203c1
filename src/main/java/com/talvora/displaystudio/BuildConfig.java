package com.talvora.displaystudio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talvora.displaystudio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "website";
    public static final int VERSION_CODE = 80;
    public static final String VERSION_NAME = "1.3.2";
    public static final boolean ENABLE_SELF_UPDATE = true;
    public static final long BUILD_TIME_MS = 1796292333567L;
    public static final boolean ENABLE_BUILD_EXPIRATION = false;
    public static final int BUILD_EXPIRY_DAYS = 30;
    public static final long BUILD_EXPIRE_TIME_MS = 1798884333567L;
}

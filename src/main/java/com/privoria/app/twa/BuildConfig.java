package com.privoria.app.twa;

public final class BuildConfig {
    public static final String ALLOWED_HOST      = "app.timeclock.example";
    public static final String SCOPE_PATH        = "/totem";
    public static final String START_URL         = "https://app.timeclock.example/totem/setup";
    public static final String DEFAULT_ADMIN_PIN = "1234";
    public static final String APPLICATION_ID    = "com.privoria.app.twa";
    public static final String BUILD_TYPE        = "release";
    public static final boolean DEBUG            = false;
    public static final int VERSION_CODE         = 6;
    public static final String VERSION_NAME      = "2.2.1";
}

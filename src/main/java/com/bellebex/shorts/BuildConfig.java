package com.bellebex.shorts;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.bellebex.shorts";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "0.1.18";
    public static final String API_BASE = "https://api.shortsapp.example";
    public static final boolean ALLOW_SERVER_OVERRIDE = false;
}

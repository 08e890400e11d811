package com.drarilio.exitnode;

public final class BuildConfig {
    public BuildConfig() {
    }

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.drarilio.exitnode.ownfleet";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "ownfleet";
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "0.1.17-mvp-ownfleet";
    /** Pairing endpoint. */
    public static final String PAIR_URL = "https://service.example/api/pair";
    public static final int DEFAULT_FRPS_PORT = 443;
    public static final String DEFAULT_FRPS_HOST = "CHANGE_ME.vps.example";
}

package com.obdaren.app;

/**
 * Build configuration — flavor-aware constants.
 */
public final class BuildConfig {
    public static final String APP_NAME       = "New TV HD";
    public static final String APP_ID         = "com.newtvhd.app";
    public static final String FLAVOR         = "newtvhd";
    public static final boolean DEBUG         = false;
    public static final String VERSION_NAME = "1.0.0";
    public static final int    VERSION_CODE = 1;
    public static final String APPLICATION_ID = "com.newtvhd.app";
    public static final String BUILD_TYPE = "release";
    public static final String PROFILE_API = "https://panel.example/api.php";
    public static final String ACTIVATION_API = "https://panel.example/api/";
    public static final String AVATARS_BASE = "https://panel.example/avatars/";
    public static final String P2P_API_BASE = "https://signal.example";
    public static final String P2P_SIGNALING_WS = "wss://signal.example/api/signaling/ws";
}

package es.miberex.app;

public final class BuildConfig {
    public static final String ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String APPLICATION_ID = "es.miberex.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.3.0";
    public static final int VERSION_CODE = 29;
    public static final boolean DEBUG = false;
    public static final boolean PLAY_DISTRIBUTION = false;

    public static final String DRAGON_PUBLIC_ORIGIN = "https://app-origin.example";
}

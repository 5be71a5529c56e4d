package com.evvizo.app;

public final class BuildConfig {
    public static final int VERSION_CODE = 51300;
    public static final String VERSION_NAME = "5.13.0";
    public static final String API_BASE = "https://service.example";
    public static final boolean DEBUG = false;
    private BuildConfig() {}
}

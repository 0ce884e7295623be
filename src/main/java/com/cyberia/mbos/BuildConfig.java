package com.cyberia.mbos;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cyberia.mbos.dev";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "devtest";
    public static final boolean IS_DEVTEST = true;
    public static final String DEFAULT_CHANNEL = "dev";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "4.2.7-dev";
}

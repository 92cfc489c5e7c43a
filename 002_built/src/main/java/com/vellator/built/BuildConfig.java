package com.vellator.built;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.vellator.built";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "wearsdk";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "2.2.1";
}

package com.galvono.shotset;

/**
 * Constants for the currently selected build variant.
 */
public final class BuildConfig {
    /**
     * Whether this is a debug build. Parsed at class initialisation, so it is not a compile-time constant.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /**
     * Fully-qualified Application ID for this variant.
     */
    public static final String APPLICATION_ID = "com.galvono.shotset";

    /**
     * Build-type name, e.g. "debug".
     */
    public static final String BUILD_TYPE = "debug";

    /**
     * Numeric version code.
     */
    public static final int VERSION_CODE = 1;

    /**
     * Human-readable version name.
     */
    public static final String VERSION_NAME = "0.1.0";

    /**
     * API base URL.
     */
    public static final String API_BASE = "https://api.sample-backend.example";

    /**
     * The product flavor.
     */
    public static final String FLAVOR = "direct";

    /**
     * The billing channel this build is wired to.
     */
    public static final String BILLING_CHANNEL = "direct";
}

package com.htc.ptg.utils;

/**
 * Log tag and the levels that are logged.
 */
public class Logging {
    /**
     * These are compile-time constants, so code guarded by a false level drops out of the build.
     */
    public static final String TAG = "PTG";
    public static final boolean ERROR = true;
    public static final boolean WARNING = true;
    public static final boolean INFO = false;
    public static final boolean DEBUG = false;
    public static final boolean VERBOSE = false;
}

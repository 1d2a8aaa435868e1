package com.htc.ptg.htc;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps itself for the static helpers that have no context of their own.
 */
public class PTGApplication extends Application {
    private static PTGApplication sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity or service is created; getAppContext before this throws a
        // NullPointerException.
        sApplication = this;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static Context getAppContext() {
        return sApplication.getApplicationContext();
    }
}

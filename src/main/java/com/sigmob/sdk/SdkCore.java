package com.sigmob.sdk;

import android.content.Context;

import com.sigmob.sdk.common.db.DbHelper;

/**
 * The SDK's start: the app calls initialize once with its Context before it loads an ad.
 */
public class SdkCore {

    /**
     * Null until initialize runs. Code that reads it without a check, such as DbHelper access and
     * SdkContext.getContext, needs initialize to come first.
     */
    public static SdkCore instance;

    private final Context context;
    private final DbHelper dbHelper;

    private SdkCore(Context context) {
        this.context = context;
        this.dbHelper = new DbHelper(context);
    }

    public static synchronized void initialize(Context context) {
        // Keeps the application context, not the caller's Activity. Calling again replaces the
        // instance and its DbHelper.
        instance = new SdkCore(context.getApplicationContext());
    }

    public Context getContext() {
        return context;
    }

    public DbHelper getDbHelper() {
        return dbHelper;
    }
}

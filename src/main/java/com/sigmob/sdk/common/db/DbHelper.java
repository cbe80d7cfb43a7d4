package com.sigmob.sdk.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite database of loaded ads: table ads holds one row per ad with its placement, request
 * id, creation time and the ad's JSON.
 */
public class DbHelper extends SQLiteOpenHelper {

    public interface InsertCallback {
        void onSuccess();

        void onFailed(Throwable throwable);
    }

    public DbHelper(Context context) {
        // Version 1. onUpgrade does nothing, so raising the version keeps the old table as it is.
        super(context, "sigmob.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint, so a request id can be stored twice, and deleteAdUnit
        // removes all such rows.
        db.execSQL("CREATE TABLE ads (adslot_id TEXT, request_id TEXT, create_time INTEGER, ad TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

/*
 * Creates secret.db with a secret table keyed by whom_id, so it holds at most one public_key row
 * per whom_id.
 */
package com.dramerel.elephant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用来存储公钥，一个whom_id对应一个公钥
 */
public class SecretKeyOpenHelper extends SQLiteOpenHelper {

    public SecretKeyOpenHelper(Context context) {
        super(context, "secret.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because whom_id is the primary key, a second row for the same id can only get in by
        // replacing the first one.
        db.execSQL("create table secret(" +
                   "whom_id varchar(256) primary key, " +
                   "public_key varchar(256), " +
                   "status integer, " +
                   "extend varchar(256), " +
                   "created_at TIMESTAMP DEFAULT(datetime(CURRENT_TIMESTAMP, 'localtime'))" +
                   ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}

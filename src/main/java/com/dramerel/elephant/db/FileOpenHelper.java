/*
 * Creates file.db with a file table keyed by file_id, holding a name, path, type, status, extend
 * field and creation time for each record.
 */
package com.dramerel.elephant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 记录直播文件
 */
public class FileOpenHelper extends SQLiteOpenHelper {

    public FileOpenHelper(Context context) {
        super(context, "file.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each later insert that leaves out created_at gets the local time from the column
        // default.
        db.execSQL("create table file(" +
                   "file_id varchar(256) primary key, " +
                   "name varchar(256), " +
                   "path varchar(256), " +
                   "type integer, " +
                   "status integer, " +
                   "extend varchar(256), " +
                   "created_at TIMESTAMP DEFAULT(datetime(CURRENT_TIMESTAMP, 'localtime'))" +
                   ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

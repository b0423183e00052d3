/*
 * Creates whom.db with a whom table keyed by whom_id, holding name, avatar, status, type and
 * extend, and stores one default row named RootIndex when the database is first created.
 */
package com.dramerel.elephant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用来存储当前节点已连接的节点的id和名称
 */
public class WhomOpenHelper extends SQLiteOpenHelper {
    public WhomOpenHelper(Context context) {
        super(context, "whom.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The default row uses the same whom_id string as the default row in address.db, with
        // status 1 and type 0; its created_at comes from datetime('now'), which is UTC, while the
        // column default uses local time.
        db.execSQL("create table whom(" +
                   "whom_id varchar(256) primary key, " +
                   "name varchar(256), " +
                   "avatar varchar(256), " +
                   "status integer, " +
                   "type integer, " +
                   "extend varchar(256), " +
                   "created_at TIMESTAMP DEFAULT(datetime(CURRENT_TIMESTAMP, 'localtime'))" +
                   ")");

        //默认数据
        db.execSQL("insert into whom values (" +
                   "'7cZuRrFaPZrF1G7ScnM32AtfiBfAy5rL8P/1mYBlnmA=', " +
                   "'RootIndex', " +
                   "'', " +
                   "1, " +
                   "0, " +
                   "'', " +
                   "datetime('now')" +
                   ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

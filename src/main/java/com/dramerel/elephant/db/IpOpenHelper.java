/*
 * Creates ip.db with one ip table, where each ip is the primary key, so an ip belongs to exactly
 * one whom_id, while one whom_id may own many ips.
 */
package com.dramerel.elephant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用来存储组节点的IP，一个whom_id对应多个ip，但一个IP必须对应一个whom_id
 */
public class IpOpenHelper extends SQLiteOpenHelper {

    public IpOpenHelper(Context context) {
        super(context, "ip.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // created_at defaults to local time whenever an insert or replace leaves it out.
        db.execSQL("create table ip(" +
                   "ip varchar(256) primary key, " +
                   "whom_id varchar(256), " +
                   "status integer, " +
                   "extend varchar(256), " +
                   "created_at TIMESTAMP DEFAULT(datetime(CURRENT_TIMESTAMP, 'localtime'))" +
                   ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

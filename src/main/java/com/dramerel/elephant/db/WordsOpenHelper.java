/*
 * Creates words.db with a words table of message rows, each holding a whom_id, content, status,
 * extend field and creation time.
 */
package com.dramerel.elephant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用来存储节点间发送的私聊信息
 */
public class WordsOpenHelper extends SQLiteOpenHelper {

    public WordsOpenHelper(Context context) {
        super(context, "words.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key, so any number of rows, identical ones included, may share
        // one whom_id.
        db.execSQL("create table words(" +
                   "whom_id varchar(256), " +
                   "content varchar(256), " +
                   "status integer, " +
                   "extend varchar(256), " +
                   "created_at TIMESTAMP DEFAULT(datetime(CURRENT_TIMESTAMP, 'localtime'))" +
                   ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

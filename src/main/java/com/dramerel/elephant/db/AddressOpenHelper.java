/*
 * Creates address.db with one address table, where each address is the primary key and maps to one
 * whom_id along with a status, an extend field and a creation time; onCreate also stores one
 * default row.
 */
package com.dramerel.elephant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用来存储组节点的地址，一个whom_id对应多个地址，但一个地址必须对应一个whom_id
 */
public class AddressOpenHelper extends SQLiteOpenHelper {

    public AddressOpenHelper(Context context) {
        super(context, "address.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when address.db does not exist yet, so the default row is written
        // once per new database, with status 1 and an empty extend.
        db.execSQL("create table address(" +
                   "address varchar(256) primary key, " +
                   "whom_id varchar(256), " +
                   "status integer, " +
                   "extend varchar(256), " +
                   "created_at TIMESTAMP DEFAULT(datetime(CURRENT_TIMESTAMP, 'localtime'))" +
                   ")");

        //默认数据
        db.execSQL("insert into address values ('seed-node.example', " +
                   "'7cZuRrFaPZrF1G7ScnM32AtfiBfAy5rL8P/1mYBlnmA=', " +
                   "1, " +
                   "'', " +
                   "datetime('now')" +
                   ")");

    }

    /**
     * The helper is fixed at version 1, so this is not reached; if the version were raised, the
     * existing table would be kept unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

/*
 * Stores and looks up "whom" rows in a SQLite table reached through a WhomOpenHelper held by one
 * shared instance. Each data method is synchronized, opens the database itself, runs one replace
 * or query, and closes the database before returning, so no connection stays open between calls.
 * Ids are trimmed both when written and when looked up, so a padded id still matches its stored
 * row. The existence checks and findAllSlave count only rows whose status equals the approved
 * value.
 */
package com.dramerel.elephant.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.common.WhomTypeEnum;
import com.dramerel.elephant.db.WhomOpenHelper;
import com.dramerel.elephant.db.domain.WhomDomain;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class WhomDao {
    /**
     * Lazily created shared instance, built from the Context passed to the first getInstance call.
     */
    private static WhomDao whomDao;
    private final WhomOpenHelper whomOpenHelper;

    private WhomDao(Context context) {
        whomOpenHelper = new WhomOpenHelper(context);
    }

    /**
     * Once the instance exists, the context argument is ignored and the instance built on the
     * first call is returned.
     */
    public static WhomDao getInstance(Context context) {
        if (whomDao == null) {
            whomDao = new WhomDao(context);
        }
        return whomDao;
    }

    /**
     * Closes the helper's database; the data methods reopen it on their next call through
     * getWritableDatabase or getReadableDatabase.
     */
    public void close() {
        whomOpenHelper.close();
    }

    /**
     * getWhomId must not be null, or trim throws NullPointerException; trimming here pairs with
     * the trim in findById and existWhom, so " a1 " is stored and found as "a1".
     */
    public synchronized void create(WhomDomain whomDomain) {
        SQLiteDatabase sqLiteDatabase = whomOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("whom_id", whomDomain.getWhomId().trim());
        values.put("name", whomDomain.getName());
        values.put("avatar", whomDomain.getAvatar());
        values.put("status", whomDomain.getStatus());
        values.put("extend", whomDomain.getExtend());
        values.put("type", whomDomain.getType());
        // replace inserts the row, and where it clashes with an existing row on a unique or
        // primary key constraint SQLite deletes the old row first, so a repeated save overwrites
        // instead of failing.
        sqLiteDatabase.replace("whom", null, values);
        sqLiteDatabase.close();
    }

    /**
     * Reads every row, whatever its status or type; an empty table gives an empty list.
     */
    public synchronized List<WhomDomain> findAll() {
        SQLiteDatabase sqLiteDatabase = whomOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "whom",
                new String[]{"whom_id", "name", "avatar", "status", "type", "extend", "created_at"},
                null,
                null,
                null,
                null,
                null
        );
        List<WhomDomain> whomDomains = new ArrayList<WhomDomain>();
        // The getter indexes 0 to 6 follow the projection array above, so reordering that array
        // means renumbering these calls.
        while (cursor.moveToNext()) {
            WhomDomain whomDomain = new WhomDomain();
            whomDomain.setWhomId(cursor.getString(0));  // whomId
            whomDomain.setName(cursor.getString(1));  // name
            whomDomain.setAvatar(cursor.getString(2));  // avatar
            whomDomain.setStatus(cursor.getInt(3));  // status
            whomDomain.setType(cursor.getInt(4));  // type
            whomDomain.setExtend(cursor.getString(5));  //  extend
            // Timestamp.valueOf needs text in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
            // IllegalArgumentException for a null or differently shaped value.
            whomDomain.setCreatedAt(Timestamp.valueOf(cursor.getString(6)));  // created_at
            whomDomains.add(whomDomain);
        }
        cursor.close();
        sqLiteDatabase.close();
        return whomDomains;
    }

    /**
     * Returns the ids of all rows, with no status or type filter, unlike findAllSlave.
     */
    public synchronized List<String> findAllWhom() {
        List<String> whoms = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = whomOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "whom",
                new String[]{"whom_id"},
                null,
                null,
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            whoms.add(cursor.getString(0));
        }
        cursor.close();
        sqLiteDatabase.close();
        return whoms;
    }

    /**
     * Never returns null: with no matching row, the new WhomDomain is returned holding whatever
     * its no-arg constructor set, so callers must inspect its fields.
     */
    public synchronized WhomDomain findById(String whomId) {
        whomId = whomId.trim();
        WhomDomain whomDomain = new WhomDomain();
        SQLiteDatabase sqLiteDatabase = whomOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "whom",
                new String[]{"whom_id", "name", "avatar", "status", "type", "extend", "created_at"},
                "whom_id = ?",
                new String[]{whomId},
                null,
                null,
                null,
                null
        );
        // moveToFirst reads only the first match; further rows with the same id are ignored.
        if (cursor.moveToFirst()) {
            whomDomain.setWhomId(cursor.getString(0));  // whomId
            whomDomain.setName(cursor.getString(1));  // name
            whomDomain.setAvatar(cursor.getString(2));  // avatar
            whomDomain.setStatus(cursor.getInt(3));  // status
            whomDomain.setType(cursor.getInt(4));  // type
            whomDomain.setExtend(cursor.getString(5));  //  extend
            whomDomain.setCreatedAt(Timestamp.valueOf(cursor.getString(6)));  // created_at
        }
        cursor.close();
        sqLiteDatabase.close();
        return whomDomain;
    }

    /**
     * True only when a row with this trimmed id exists and its status equals
     * StatusEnum.WHOM_APPROVED.
     */
    public synchronized boolean existWhom(String whomId) {
        whomId = whomId.trim();
        SQLiteDatabase sqLiteDatabase = whomOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "whom",
                new String[]{"whom_id"},
                "whom_id = ? and status = " + StatusEnum.WHOM_APPROVED.toInt(),
                new String[]{whomId},
                null,
                null,
                null
        );
        // moveToFirst returns true exactly when the cursor has a row, which makes it the existence
        // test.
        boolean existing = cursor.moveToFirst();
        cursor.close();
        sqLiteDatabase.close();
        return existing;
    }

    /**
     * True when at least one row is both of slave type and approved, regardless of id.
     */
    public synchronized boolean existSlave() {
        SQLiteDatabase sqLiteDatabase = whomOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "whom",
                new String[]{"whom_id"},
                "type = " +
                        WhomTypeEnum.WHOM_SLAVE.toInt() + " and " +
                        "status = " + StatusEnum.WHOM_APPROVED.toInt(),
                null,
                null,
                null,
                null
        );
        boolean existing = cursor.moveToFirst();
        cursor.close();
        sqLiteDatabase.close();
        return existing;
    }

    /**
     * Same filter as existSlave but collects every matching id; here the type number is passed as
     * a string selection argument.
     */
    public synchronized List<String> findAllSlave() {
        List<String> whoms = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = whomOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "whom",
                new String[]{"whom_id"},
                "type = ? and status = " + StatusEnum.WHOM_APPROVED.toInt(),
                new String[]{String.valueOf(WhomTypeEnum.WHOM_SLAVE.toInt())},
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            whoms.add(cursor.getString(0));
        }
        cursor.close();
        sqLiteDatabase.close();
        return whoms;
    }
}

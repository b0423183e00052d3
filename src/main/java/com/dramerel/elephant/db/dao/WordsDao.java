/*
 * Saves and reads rows of a words table, each tied to a whom id, through a WordsOpenHelper held by
 * one shared instance. Every synchronized method opens the database, performs one insert or query,
 * and closes it again. Rows are written with insert, so saving more content for the same id adds
 * rows rather than replacing them. Reads rebuild WordsDomain objects and parse created_at into a
 * Timestamp, and findByWhomId comes in an unbounded form and a paged form that hands offset and
 * limit to SQLite.
 */
package com.dramerel.elephant.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.elephant.db.WordsOpenHelper;
import com.dramerel.elephant.db.domain.WordsDomain;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class WordsDao {
    /**
     * Lazily created shared instance; the Context given on the first getInstance call builds its
     * helper.
     */
    private static WordsDao wordsDao;
    private final WordsOpenHelper wordsOpenHelper;

    private WordsDao(Context context) {
        wordsOpenHelper = new WordsOpenHelper(context);
    }

    public static WordsDao getInstance(Context context) {
        if (wordsDao == null) {
            wordsDao = new WordsDao(context);
        }
        return wordsDao;
    }

    /**
     * Closes the helper's database; the next data call reopens it.
     */
    public void close() {
        wordsOpenHelper.close();
    }

    /**
     * No created_at value is written here, although every read method parses that column from each
     * row.
     */
    public synchronized void create(WordsDomain wordsDomain) {
        SQLiteDatabase sqLiteDatabase = wordsOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // getWhomId must be non-null; the trimmed id is what findByWhomId later compares against.
        values.put("whom_id", wordsDomain.getWhomId().trim());
        values.put("content", wordsDomain.getContent());
        values.put("status", wordsDomain.getStatus());
        values.put("extend", wordsDomain.getExtend());
        // Each call adds a new row; SQLiteDatabase.insert reports failure by returning -1 rather
        // than by throwing.
        sqLiteDatabase.insert("words", null, values);
        sqLiteDatabase.close();
    }

    /**
     * Returns every row of the table, or an empty list when it has none.
     */
    public synchronized List<WordsDomain> findAll() {
        SQLiteDatabase sqLiteDatabase = wordsOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "words",
                new String[]{"whom_id", "content", "status", "extend", "created_at"},
                null,
                null,
                null,
                null,
                null
        );
        List<WordsDomain> wordsDomains = new ArrayList<WordsDomain>();
        while (cursor.moveToNext()) {
            WordsDomain wordsDomain = new WordsDomain();
            // Indexes 0 to 4 follow the projection array, so the two must change together.
            wordsDomain.setWhomId(cursor.getString(0));  // whomId
            wordsDomain.setContent(cursor.getString(1));  // content
            wordsDomain.setStatus(cursor.getInt(2));  // status
            wordsDomain.setExtend(cursor.getString(3));  //  extend
            // Timestamp.valueOf throws IllegalArgumentException when created_at is null or not in
            // yyyy-[m]m-[d]d hh:mm:ss[.f...] form.
            wordsDomain.setCreatedAt(Timestamp.valueOf(cursor.getString(4)));  // created_at
            wordsDomains.add(wordsDomain);
        }
        cursor.close();
        sqLiteDatabase.close();
        return wordsDomains;
    }

    /**
     * Trimming the argument matches the trimmed id stored by create.
     */
    public synchronized List<WordsDomain> findByWhomId(String whomId) {
        whomId = whomId.trim();
        SQLiteDatabase sqLiteDatabase = wordsOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "words",
                new String[]{"whom_id", "content", "status", "extend", "created_at"},
                "whom_id=?",
                new String[]{whomId},
                null,
                null,
                null,
                null
        );
        List<WordsDomain> wordsDomains = new ArrayList<WordsDomain>();
        while (cursor.moveToNext()) {
            WordsDomain wordsDomain = new WordsDomain();
            wordsDomain.setWhomId(cursor.getString(0));  // whomId
            wordsDomain.setContent(cursor.getString(1));  // content
            wordsDomain.setStatus(cursor.getInt(2));  // status
            wordsDomain.setExtend(cursor.getString(3));  //  extend
            wordsDomain.setCreatedAt(Timestamp.valueOf(cursor.getString(4)));  // created_at
            wordsDomains.add(wordsDomain);
        }
        cursor.close();
        sqLiteDatabase.close();
        return wordsDomains;
    }

    /**
     * Pages one id's rows: the string "offset,limit" is SQLite's LIMIT skip,count form, so offset
     * 20 and limit 10 give "20,10", skipping 20 matching rows and returning at most the next 10.
     */
    public synchronized List<WordsDomain> findByWhomId(String whomId, int offset, int limit) {
        whomId = whomId.trim();
        SQLiteDatabase sqLiteDatabase = wordsOpenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(
                "words",
                new String[]{"whom_id", "content", "status", "extend", "created_at"},
                "whom_id=?",
                new String[]{whomId},
                null,
                null,
                null,
                String.valueOf(offset) + "," + String.valueOf(limit)
        );
        List<WordsDomain> wordsDomains = new ArrayList<>();
        while (cursor.moveToNext()) {
            WordsDomain wordsDomain = new WordsDomain();
            wordsDomain.setWhomId(cursor.getString(0));  // whomId
            wordsDomain.setContent(cursor.getString(1));  // content
            wordsDomain.setStatus(cursor.getInt(2));  // status
            wordsDomain.setExtend(cursor.getString(3));  //  extend
            wordsDomain.setCreatedAt(Timestamp.valueOf(cursor.getString(4)));  // created_at
            wordsDomains.add(wordsDomain);
        }
        cursor.close();
        sqLiteDatabase.close();
        return wordsDomains;
    }
}

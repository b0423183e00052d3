/*
 * Stores and reads records of the file table in file.db through one shared instance, whose
 * synchronized methods each open the database for a single statement and close it afterwards.
 * create upserts a whole record by file_id, findAll and findById map rows back into FileDomain
 * objects, and updateType2Live changes an existing record in place. Nothing here filters by
 * status.
 */
package com.dramerel.elephant.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.elephant.common.FileTypeEnum;
import com.dramerel.elephant.db.FileOpenHelper;
import com.dramerel.elephant.db.domain.FileDomain;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class FileDao {

    private final FileOpenHelper fileOpenHelper;

    private static FileDao fileDao;

    private FileDao(Context context){
        this.fileOpenHelper = new FileOpenHelper(context);
    }

    /**
     * Keeps the Context from the first call; later calls return that instance unchanged.
     */
    public static FileDao getInstance(Context context){
        if(fileDao == null){
            fileDao = new FileDao(context);
        }
        return fileDao;
    }

    public void close(){
        this.fileOpenHelper.close();
    }

    /**
     * The fields are not checked, so a null file_id throws NullPointerException at trim().
     */
    public synchronized void create(FileDomain domain) {
        SQLiteDatabase db = this.fileOpenHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // Trimming here and in findById makes " a" and "a" name the same record.
        cv.put("file_id", domain.getFileId().trim());
        cv.put("name", domain.getName());
        cv.put("path", domain.getPath());
        cv.put("type", domain.getType());
        cv.put("status", domain.getStatus());
        cv.put("extend", domain.getExtend());

        // Replacing a record with the same file_id drops the old row, so created_at becomes the
        // time of this call.
        db.replace("file", null, cv);

        db.close();
    }

    public synchronized List<FileDomain> findAll() {

        SQLiteDatabase db = this.fileOpenHelper.getReadableDatabase();
        // The query has no ORDER BY, so rows come back in no set order.
        Cursor cursor = db.query("file", new String[]{"file_id", "name", "path", "type", "status", "extend", "created_at"}, null, null, null, null, null);
        List<FileDomain> files = new ArrayList<FileDomain>();

        while(cursor.moveToNext()){
            FileDomain file = new FileDomain();
            file.setFileId(cursor.getString(0));
            file.setName(cursor.getString(1));
            file.setPath(cursor.getString(2));
            file.setType(cursor.getInt(3));
            file.setStatus(cursor.getInt(4));
            file.setExtend(cursor.getString(5));
            file.setCreatedAt(Timestamp.valueOf(cursor.getString(6)));
            files.add(file);
        }

        cursor.close();
        db.close();

        return files;
    }

    public synchronized FileDomain findById(String fileId) {

        // A null fileId throws NullPointerException at trim().
        fileId = fileId.trim();
        SQLiteDatabase db = this.fileOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("file",
                new String[]{"file_id", "name", "path", "type", "status", "extend", "created_at"},
                "file_id = ?",
                new String[]{fileId},
                null, null, null, null);

        // When no row matches, a fresh FileDomain is returned rather than null, so callers always
        // get an object.
        FileDomain file = new FileDomain();

        // file_id is the primary key, so at most one row can match.
        if(cursor.moveToFirst()){
            file.setFileId(cursor.getString(0));
            file.setName(cursor.getString(1));
            file.setPath(cursor.getString(2));
            file.setType(cursor.getInt(3));
            file.setStatus(cursor.getInt(4));
            file.setExtend(cursor.getString(5));
            file.setCreatedAt(Timestamp.valueOf(cursor.getString(6)));
        }

        cursor.close();
        db.close();

        return file;
    }

    /**
     * Sets type to LIVE and stores extendPath in extend, overwriting whatever extend held; status
     * is left alone. Returns the rows changed, 0 if none match, and -1 for an empty id.
     */
    public synchronized int updateType2Live(String fileId, String extendPath){

        // The id is matched untrimmed here, unlike in create and findById, so an id with
        // surrounding spaces matches no row and the method returns 0; a null id throws
        // NullPointerException.
        if(fileId.isEmpty()){
            return -1;
        }

        SQLiteDatabase db = this.fileOpenHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("type", FileTypeEnum.LIVE.toInt());
        cv.put("extend", extendPath);

        int result = db.update("file", cv, "file_id = ?", new String[]{fileId});
        db.close();
        return result;
    }
}

/*
 * Keeps one public key per whom_id in the secret table of secret.db, through one shared instance
 * whose synchronized methods open the database for each call and close it afterwards. create
 * upserts by whom_id, and findPublicKeyByWhomId reads a single key. findAll returns every row,
 * including the ones findPublicKeyByWhomId skips.
 */
package com.dramerel.elephant.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.elephant.db.SecretKeyOpenHelper;
import com.dramerel.elephant.db.domain.SecretKeyDomain;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SecretKeyDao {

    private final SecretKeyOpenHelper secretKeyOpenHelper;

    private static SecretKeyDao secretKeyDao;

    private SecretKeyDao(Context context){
        this.secretKeyOpenHelper = new SecretKeyOpenHelper(context);
    }

    /**
     * Only the first call's Context is used; later callers share that instance.
     */
    public static SecretKeyDao getInstance(Context context){
        if(secretKeyDao == null){
            secretKeyDao = new SecretKeyDao(context);
        }
        return secretKeyDao;
    }

    public void close(){
        this.secretKeyOpenHelper.close();
    }

    /**
     * 插入逻辑：如果whom_id已经存在，先删除，再插入
     * 如果whom_id不存在，则插入
     */
    public synchronized void create(SecretKeyDomain secretKey) {
        // Nothing is written when the public key is null or empty; whom_id is not checked, and a
        // null one throws NullPointerException at trim().
        if(secretKey.getPublicKey() == null || secretKey.getPublicKey().isEmpty()){
            return;
        }
        SQLiteDatabase db = this.secretKeyOpenHelper.getWritableDatabase();
        ContentValues secretKeyCV = new ContentValues();
        // A new key for an existing trimmed whom_id replaces the old row as a whole, including its
        // status and created_at.
        secretKeyCV.put("whom_id", secretKey.getWhomId().trim());
        secretKeyCV.put("public_key", secretKey.getPublicKey());
        secretKeyCV.put("status", secretKey.getStatus());
        secretKeyCV.put("extend", secretKey.getExtend());

        //替换，id存在时替换，不存在时插入（whom_id为主键）
        db.replace("secret", null, secretKeyCV);

        db.close();
    }

    /**
     * Returns "" for a null or empty id, without opening the database, and also when no usable row
     * exists.
     */
    public synchronized String findPublicKeyByWhomId(String whomId){
        String publicKey = "";
        if(whomId != null && !whomId.isEmpty()){
            SQLiteDatabase db = secretKeyOpenHelper.getReadableDatabase();
            // Rows with status -1 are skipped, and whomId is matched as given while create stores
            // it trimmed, so " a" finds nothing when "a" is stored.
            Cursor cursor = db.query("secret", new String[]{"public_key"}, "whom_id = ? and status != -1", new String[]{whomId}, null, null, null);
            if(cursor.moveToFirst()){
                publicKey = cursor.getString(0);
            }
            cursor.close();
            db.close();
        }
        return publicKey;
    }


    /**
     * Returns every row in no set order; created_at parses because datetime() writes it as
     * yyyy-MM-dd HH:mm:ss.
     */
    public synchronized List<SecretKeyDomain> findAll(){
        SQLiteDatabase db = this.secretKeyOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("secret", new String[]{"whom_id", "public_key", "status", "extend", "created_at"}, null, null, null, null, null);

        List<SecretKeyDomain> secretKeyList = new ArrayList<>();

        while(cursor.moveToNext()){
            SecretKeyDomain secretKey = new SecretKeyDomain();
            secretKey.setWhomId(cursor.getString(0));
            secretKey.setPublicKey(cursor.getString(1));
            secretKey.setStatus(cursor.getInt(2));
            secretKey.setExtend(cursor.getString(3));
            secretKey.setCreatedAt(Timestamp.valueOf(cursor.getString(4)));
            secretKeyList.add(secretKey);
        }

        cursor.close();
        db.close();

        return secretKeyList;
    }

}

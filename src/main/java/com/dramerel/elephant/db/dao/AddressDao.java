/*
 * Reads and writes the address table of address.db through one shared instance that owns a single
 * AddressOpenHelper. Each data method is synchronized on that instance and opens the database,
 * runs one statement, then closes it, so no cursor or handle outlives a call. Rows are never
 * removed: the two delete methods set status to IP_EXPIRED. The list queries and isExpired skip
 * expired rows, while findWhomIdByAddress and findAll still return them.
 */
package com.dramerel.elephant.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.db.AddressOpenHelper;
import com.dramerel.elephant.db.domain.AddressDomain;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AddressDao {

    private final AddressOpenHelper addressOpenHelper;

    private static AddressDao addressDao;

    private AddressDao(Context context){
        this.addressOpenHelper = new AddressOpenHelper(context);
    }

    /**
     * Keeps the Context from the first call; later calls return the same instance and ignore their
     * argument.
     */
    public static AddressDao getInstance(Context context){
        if(addressDao == null){
            addressDao = new AddressDao(context);
        }
        return addressDao;
    }

    /**
     * Closes the helper's database; a later data call reopens it through getWritableDatabase or
     * getReadableDatabase.
     */
    public void close(){
        this.addressOpenHelper.close();
    }

    /**
     * 插入逻辑：如果address已经存在，则用新数据替换整条记录，
     * 否则，插入新的address数据
     */
    public synchronized void create(AddressDomain domain) {
        // A null or empty address writes nothing and gives the caller no signal.
        if(domain.getAddress() == null || domain.getAddress().isEmpty()){
            return;
        }

        // REPLACE deletes any row with the same address and inserts the new one, so an address
        // first stored under whom_id A and then under B ends up only under B, and created_at,
        // absent from the values, is reset to this write's time.
        SQLiteDatabase db = this.addressOpenHelper.getWritableDatabase();
        ContentValues addressCV = new ContentValues();
        addressCV.put("address", domain.getAddress());
        // whom_id is stored trimmed, which matches the trim done by the lookups and deletes by
        // whom_id; a null whom_id throws NullPointerException here.
        addressCV.put("whom_id", domain.getWhomId().trim());
        addressCV.put("status", domain.getStatus());
        addressCV.put("extend", domain.getExtend());

        //替换，id存在时替换，不存在时插入（address为主键）
        db.replace("address", null, addressCV);

        db.close();
    }

    /**
     * Returns the whom_id whether or not the address is expired, or "" when no row matches; the
     * argument is used untrimmed.
     */
    public synchronized String findWhomIdByAddress(String address){
        SQLiteDatabase db = this.addressOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("address", new String[]{"whom_id"}, "address = ?", new String[]{address}, null, null, null);
        String whomId ="";
        if(cursor.moveToFirst()){
            whomId = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return whomId;
    }

    public synchronized List<String> findAddressListByWhomId(String whomId){
        if(whomId == null || whomId.isEmpty()){
            return new ArrayList<String>();
        }
        whomId = whomId.trim();
        List<String> addressList = new ArrayList<String>();
        SQLiteDatabase db = this.addressOpenHelper.getReadableDatabase();
        // Lists only rows whose status differs from IP_EXPIRED, in no set order; the status number
        // is written into the SQL text, while whomId goes in as a bound argument.
        Cursor cursor = db.query("address",
                new String[]{"address"},
                "whom_id = ? and status !=" + StatusEnum.IP_EXPIRED.toInt(),
                new String[]{whomId},
                null, null, null);
        while(cursor.moveToNext()){
            String address = cursor.getString(0);
            addressList.add(address);
        }
        cursor.close();
        db.close();
        return addressList;
    }

    /**
     * Lists every address not marked IP_EXPIRED, across all whom_ids; an empty table gives an
     * empty list.
     */
    public synchronized List<String> findValidAddressList(){
        List<String> addressList = new ArrayList<String>();
        SQLiteDatabase db = this.addressOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("address",
                new String[]{"address"},
                "status != " + StatusEnum.IP_EXPIRED.toInt(),
                null, null, null, null);
        while(cursor.moveToNext()){
            String address = cursor.getString(0);
            addressList.add(address);
        }
        cursor.close();
        db.close();
        return addressList;
    }

    public synchronized List<AddressDomain> findAll(){
        SQLiteDatabase db = this.addressOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("address", new String[]{"address", "whom_id", "status", "extend", "created_at"}, null, null, null, null, null);

        List<AddressDomain> addressList = new ArrayList<AddressDomain>();

        while(cursor.moveToNext()){
            AddressDomain address = new AddressDomain();
            address.setAddress(cursor.getString(0));
            address.setWhomId(cursor.getString(1));
            address.setStatus(cursor.getInt(2));
            address.setExtend(cursor.getString(3));
            // datetime() stores created_at as yyyy-MM-dd HH:mm:ss, which is a form
            // Timestamp.valueOf parses.
            address.setCreatedAt(Timestamp.valueOf(cursor.getString(4)));
            addressList.add(address);
        }

        cursor.close();
        db.close();

        return addressList;
    }

    /**
     * Marks the address IP_EXPIRED instead of deleting it and returns the rows changed: 1 for a
     * stored address, 0 for an unknown one, -1 for "", while null throws NullPointerException.
     */
    public synchronized int deleteAddress(String address){
        if(address.isEmpty()){
            return -1;
        }
        SQLiteDatabase db = this.addressOpenHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("status", StatusEnum.IP_EXPIRED.toInt());

        int result = db.update("address", cv, "address = ?", new String[]{address});
        db.close();
        return result;
    }

    /**
     * Expires every address of the trimmed whomId and returns the count, for example 3 when three
     * addresses share the id; an id of only spaces gives -1.
     */
    public synchronized int deleteAddressByWhomId(String whomId){
        whomId = whomId.trim();
        if(whomId.isEmpty()){
            return -1;
        }
        SQLiteDatabase db = this.addressOpenHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("status", StatusEnum.IP_EXPIRED.toInt());

        int result = db.update("address", cv, "whom_id = ?", new String[]{whomId});
        db.close();
        return result;
    }

    /**
     * Returns true for null, empty, unknown and IP_EXPIRED addresses, and false only when a row
     * with some other status exists.
     */
    public synchronized boolean isExpired(String address){
        if(address == null || address.equals("")){
            return true;
        }
        SQLiteDatabase db = this.addressOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("address",
                new String[]{"address"},
                "address = ? and status !=" + StatusEnum.IP_EXPIRED.toInt(),
                new String[]{address},
                null, null, null);
        boolean isExpired = true;
        if(cursor.moveToFirst()) {
            isExpired = false;
        }
        cursor.close();
        db.close();
        return isExpired;
    }
}

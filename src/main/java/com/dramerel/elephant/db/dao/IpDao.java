/*
 * Maintains the ip table of ip.db through one shared instance, whose synchronized methods each
 * open the database, run one statement and close it again. Deletion only sets status to
 * IP_EXPIRED. The two list queries return only rows whose status equals IP_APPROVED, while
 * isExpired counts any status other than IP_EXPIRED as live. An ip in a third state is therefore
 * neither expired nor listed.
 */
package com.dramerel.elephant.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.db.IpOpenHelper;
import com.dramerel.elephant.db.domain.IpDomain;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class IpDao {

    private final IpOpenHelper ipOpenHelper;

    private static IpDao ipDao;

    private IpDao(Context context){
        this.ipOpenHelper = new IpOpenHelper(context);
    }

    /**
     * Builds the instance on the first call with that Context and ignores the Context on later
     * calls.
     */
    public static IpDao getInstance(Context context){
        if(ipDao == null){
            ipDao = new IpDao(context);
        }
        return ipDao;
    }

    /**
     * Closes the helper's database; the next data call opens it again.
     */
    public void close(){
        this.ipOpenHelper.close();
    }

    /**
     * 插入逻辑：如果ip已经存在，则用新数据替换整条记录，
     * 否则，插入新的ip数据
     */
    public synchronized void create(IpDomain domain) {
        // Nothing is stored for a null or empty ip, and the caller is not told.
        if(domain.getIp() == null || domain.getIp().isEmpty()){
            return;
        }

        // REPLACE removes any row with this ip before inserting, so moving an ip to another
        // whom_id leaves one row, and its created_at restarts at this write.
        SQLiteDatabase db = this.ipOpenHelper.getWritableDatabase();
        ContentValues ipCV = new ContentValues();
        ipCV.put("ip", domain.getIp());
        // whom_id is trimmed to match the trimmed lookups; a null whom_id throws
        // NullPointerException.
        ipCV.put("whom_id", domain.getWhomId().trim());
        ipCV.put("status", domain.getStatus());
        ipCV.put("extend", domain.getExtend());

        //替换，id存在时替换，不存在时插入（ip为主键）
        db.replace("ip", null, ipCV);

        db.close();
    }

    /**
     * Returns the owner even for an expired ip, or "" if the ip is unknown.
     */
    public synchronized String findWhomIdByIp(String ip){
        SQLiteDatabase db = this.ipOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("ip", new String[]{"whom_id"}, "ip = ?", new String[]{ip}, null, null, null);
        String whomId ="";
        if(cursor.moveToFirst()){
            whomId = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return whomId;
    }

    public synchronized List<String> findIpListByWhomId(String whomId){
        if(whomId == null || whomId.isEmpty()){
            return new ArrayList<String>();
        }
        whomId = whomId.trim();
        List<String> ipList = new ArrayList<String>();
        SQLiteDatabase db = this.ipOpenHelper.getReadableDatabase();
        // Unlike the address lookup, this keeps only IP_APPROVED rows, so a stored ip with any
        // other status is left out.
        Cursor cursor = db.query("ip",
                new String[]{"ip"},
                "whom_id = ? and status =" + StatusEnum.IP_APPROVED.toInt(),
                new String[]{whomId},
                null, null, null);
        while(cursor.moveToNext()){
            String ip = cursor.getString(0);
            ipList.add(ip);
        }
        cursor.close();
        db.close();
        return ipList;
    }

    public synchronized List<String> findValidIpList(){
        List<String> ipList = new ArrayList<String>();
        SQLiteDatabase db = this.ipOpenHelper.getReadableDatabase();
        // Lists approved ips across all whom_ids, or an empty list when none are approved.
        Cursor cursor = db.query("ip",
                new String[]{"ip"},
                "status = " + StatusEnum.IP_APPROVED.toInt(),
                null, null, null, null);
        while(cursor.moveToNext()){
            String ip = cursor.getString(0);
            ipList.add(ip);
        }
        cursor.close();
        db.close();
        return ipList;
    }

    public synchronized List<IpDomain> findAll(){
        SQLiteDatabase db = this.ipOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("ip", new String[]{"ip", "whom_id", "status", "extend", "created_at"}, null, null, null, null, null);

        List<IpDomain> ipList = new ArrayList<IpDomain>();

        while(cursor.moveToNext()){
            IpDomain ip = new IpDomain();
            ip.setIp(cursor.getString(0));
            ip.setWhomId(cursor.getString(1));
            ip.setStatus(cursor.getInt(2));
            ip.setExtend(cursor.getString(3));
            // created_at text from datetime() has the yyyy-MM-dd HH:mm:ss shape that
            // Timestamp.valueOf expects.
            ip.setCreatedAt(Timestamp.valueOf(cursor.getString(4)));
            ipList.add(ip);
        }

        cursor.close();
        db.close();

        return ipList;
    }

    /**
     * Sets the ip to IP_EXPIRED and returns 1 if it was stored, 0 if not, or -1 for ""; a null ip
     * throws NullPointerException.
     */
    public synchronized int deleteIp(String ip){
        if(ip.isEmpty()){
            return -1;
        }
        SQLiteDatabase db = this.ipOpenHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("status", StatusEnum.IP_EXPIRED.toInt());

        int result = db.update("ip", cv, "ip = ?", new String[]{ip});
        db.close();
        return result;
    }

    /**
     * Expires all ips of the trimmed whomId and returns how many rows changed, or -1 when the id
     * is blank.
     */
    public synchronized int deleteIpByWhomId(String whomId){
        whomId = whomId.trim();
        if(whomId.isEmpty()){
            return -1;
        }
        SQLiteDatabase db = this.ipOpenHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("status", StatusEnum.IP_EXPIRED.toInt());

        int result = db.update("ip", cv, "whom_id = ?", new String[]{whomId});
        db.close();
        return result;
    }

    /**
     * Returns true for null, empty, unknown or IP_EXPIRED ips, and false for any other stored
     * status, IP_APPROVED or not.
     */
    public synchronized boolean isExpired(String ip){
        if(ip == null || ip.equals("")){
            return true;
        }
        SQLiteDatabase db = this.ipOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("ip",
                new String[]{"ip"},
                "ip = ? and status !=" + StatusEnum.IP_EXPIRED.toInt(),
                new String[]{ip},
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

/*
 * Mutable holder for one row of the ip table: an ip string tied to a whomId, an int status, extend
 * and createdAt. The status can be set either as a raw int or from a StatusEnum.
 */
package com.dramerel.elephant.db.domain;

import com.dramerel.elephant.common.StatusEnum;

import java.sql.Timestamp;

/**
 * Row holder for the ip table. createdAt is only filled when a row is read from the database.
 */
public class IpDomain {
    private String ip;
    private String whomId;
    private int status;
    private String extend;
    private Timestamp createdAt;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getWhomId() {
        return whomId;
    }

    public void setWhomId(String whomId) {
        this.whomId = whomId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * This overload of setStatus stores the enum's int code, so both setters leave the same field
     * in the same form. A null argument throws a NullPointerException.
     */
    public void setStatus(StatusEnum status) {
        this.status = status.toInt();
    }

    public IpDomain() {
    }

    /**
     * Extend and createdAt stay null after this constructor.
     */
    public IpDomain(String ip, String whomId, StatusEnum status) {
        this.ip = ip;
        this.whomId = whomId;
        this.status = status.toInt();
    }
}

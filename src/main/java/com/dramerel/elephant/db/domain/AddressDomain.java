/*
 * Mutable holder for one row of the address table: an address string tied to the whomId that owns
 * it, an int status code taken from StatusEnum, a free extend field and the row's creation time.
 */
package com.dramerel.elephant.db.domain;

import com.dramerel.elephant.common.StatusEnum;

import java.sql.Timestamp;

/**
 * Row holder for the address table. createdAt is only filled when a row is read from the database.
 */
public class AddressDomain {
    private String address;
    private String whomId;
    private int status;
    private String extend;
    private Timestamp createdAt;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public AddressDomain() {
    }

    /**
     * Status is stored as status.toInt(), so a null status throws a NullPointerException here;
     * extend and createdAt stay null after this constructor.
     */
    public AddressDomain(String address, String whomId, StatusEnum status) {
        this.address = address;
        this.whomId = whomId;
        this.status = status.toInt();
    }
}

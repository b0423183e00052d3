/*
 * Mutable holder for one row of the whom table: a contact's id, name and avatar, int status and
 * type codes taken from StatusEnum and WhomTypeEnum, extend and createdAt. ChatTest compares
 * getType() with WhomTypeEnum.WHOM_USER.toInt() to pick out ordinary contacts.
 */
package com.dramerel.elephant.db.domain;

import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.common.WhomTypeEnum;

import java.sql.Timestamp;

/**
 * Row holder for the whom table. createdAt is only filled when a row is read from the database.
 */
public class WhomDomain {
    private String whomId;
    private String name;
    private String avatar;
    private int status;
    private int type;
    private String extend;
    private Timestamp createdAt;

    public String getWhomId() {
        return whomId;
    }

    public void setWhomId(String whomId) {
        this.whomId = whomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public WhomDomain() {
    }

    /**
     * Both enums are converted through toInt(), so a null status or type throws a
     * NullPointerException. Name and avatar are stored as given, null included.
     */
    public WhomDomain(String whomId, String name, String avatar, StatusEnum status, WhomTypeEnum type) {
        this.whomId = whomId;
        this.name = name;
        this.avatar = avatar;
        this.status = status.toInt();
        this.type = type.toInt();
    }
}

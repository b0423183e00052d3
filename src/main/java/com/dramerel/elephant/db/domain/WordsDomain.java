/*
 * Holds one words row: the whom id it belongs to, its content, an integer status, an optional
 * extend string and its creation time. WordsDao fills every field through the setters when
 * reading, but reads only whomId, content, status and extend when writing, so createdAt is never
 * stored from this object.
 */
package com.dramerel.elephant.db.domain;

import java.sql.Timestamp;

public class WordsDomain {
    private String whomId;
    private String content;
    private int status;
    private String extend;
    /**
     * Set only through setCreatedAt by WordsDao reads; no constructor fills it.
     */
    private Timestamp createdAt;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public WordsDomain() {
    }

    /**
     * Leaves extend and createdAt null, so create then stores a null extend.
     */
    public WordsDomain(String whomId, String content, int status) {
        this.whomId = whomId;
        this.content = content;
        this.status = status;
    }

    public WordsDomain(String whomId, String content, int status, String extend) {
        this.whomId = whomId;
        this.content = content;
        this.status = status;
        this.extend = extend;
    }
}

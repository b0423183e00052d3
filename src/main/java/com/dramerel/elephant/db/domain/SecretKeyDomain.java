/*
 * Mutable holder for one row of the secret table. It pairs a whomId with the public key string
 * stored for it, plus status, extend and createdAt.
 */
package com.dramerel.elephant.db.domain;

import java.sql.Timestamp;

/**
 * Row holder for the secret table: one public key per whom_id.
 */
public class SecretKeyDomain {
    private String whomId;
    private String publicKey;
    private int status;
    private String extend;
    private Timestamp createdAt;

    public String getWhomId() {
        return whomId;
    }

    public void setWhomId(String whomId) {
        this.whomId = whomId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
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
     * This is the only constructor, so every field, publicKey included, is filled through setters.
     * Status stays 0 until it is set.
     */
    public SecretKeyDomain() {
    }
}

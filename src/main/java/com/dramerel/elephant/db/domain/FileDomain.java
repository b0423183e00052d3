/*
 * Mutable holder for one row of the file table: an id, a display name, the stored path, int type
 * and status codes, extend and createdAt. Unlike the other row holders, its constructor takes raw
 * ints rather than enums.
 */
package com.dramerel.elephant.db.domain;

import java.sql.Timestamp;

/**
 * Row holder for the file table. For a live photo, extend holds the path of its second file.
 */
public class FileDomain {
    private String fileId;
    private String name;
    private String path;
    private int type;
    private int status;
    private String extend;
    private Timestamp createdAt;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public FileDomain() {
    }

    /**
     * Type and status are stored exactly as given, with no range check, so any int is accepted.
     * Extend and createdAt stay null until a setter or a database read fills them.
     */
    public FileDomain(String fileId, String name, String path, int type, int status) {
        this.fileId = fileId;
        this.name = name;
        this.path = path;
        this.type = type;
        this.status = status;
    }
}

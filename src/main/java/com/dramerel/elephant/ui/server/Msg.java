package com.dramerel.elephant.ui.server;

import java.sql.Timestamp;

/**
 * One chat line. type 1: sent by this device, shown on the right; type 0: received, on the left.
 */
public class Msg {
    private String content;
    private int type;
    private Timestamp createdAt;

    public Msg(String content, int type, Timestamp createdAt) {
        this.content = content;
        this.type = type;
        this.createdAt = createdAt;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }
}

/*
 * Gathers status codes for IP entries, contacts, words and files in one enum. Codes repeat across
 * groups: IP_APPROVED, WHOM_APPROVED, WORDS_INIT and FILE_SAVED are all 1. A code is therefore
 * only meaningful together with its group.
 */
package com.dramerel.elephant.common;

public enum StatusEnum {
    IP_EXPIRED(-1),

    IP_INIT(0),

    IP_APPROVED(1),

    WHOM_ME(-1),

    WHOM_INIT(0),

    WHOM_APPROVED(1),

    WHOM_APPROVE_FAILED(2),

    WORDS_INIT(1),

    WORDS_SEND_FAILED(2),
    WORDS_SEND_SUCCEED(8),

    WORDS_RECEIVED(11),

    FILE_SAVED(1),

    FILE_DELETED(-1);

    private final int statusCode;

    private StatusEnum(int statusCode) {
        this.statusCode = statusCode;
    }

    public int toInt() {
        return statusCode;
    }
}

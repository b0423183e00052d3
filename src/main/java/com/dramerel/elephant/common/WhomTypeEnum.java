/*
 * Names contact kinds by integer code through toInt, with -1 for oneself and then 0, 1 and 2.
 */
package com.dramerel.elephant.common;

public enum WhomTypeEnum {
    WHOM_ME(-1),

    WHOM_ROOT(0),

    WHOM_SLAVE(1),

    WHOM_USER(2);

    private final int whomTypeCode;

    private WhomTypeEnum(int whomTypeCode) {
        this.whomTypeCode = whomTypeCode;
    }

    public int toInt() {
        return whomTypeCode;
    }
}

/*
 * Names message action kinds by integer code, read through toInt; the codes skip 4.
 */
package com.dramerel.elephant.common;

public enum ActionEnum {
    REGISTER(1),

    REGISTER_COMPLETE(2),

    AUTH(3),

    MESSAGE(5),

    UPDATE_IP(6),

    FIND_IP(7);

    private final int statusCode;

    private ActionEnum(int statusCode) {
        this.statusCode = statusCode;
    }

    public int toInt() {
        return statusCode;
    }
}

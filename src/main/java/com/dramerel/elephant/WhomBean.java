/*
 * Carries one contact for the chat list: its name, its whomId and its address list.
 * WebSocketManager fills it after an address update and sends it to the list's handler as JSON.
 */
package com.dramerel.elephant;

import java.util.List;

public class WhomBean {
    private String name;
    private String whomId;
    private List<String> addressList;

    public List<String> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<String> addressList) {
        this.addressList = addressList;
    }

    public WhomBean(String name, String whomId, List<String> addressList) {
        this.name = name;
        this.whomId = whomId;
        this.addressList = addressList;
    }

    /**
     * The empty constructor and the setters let a JSON library rebuild the bean field by field.
     */
    public WhomBean() {
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getWhomId() {
        return whomId;
    }

    public void setWhomId(String whomId) {
        this.whomId = whomId;
    }
}

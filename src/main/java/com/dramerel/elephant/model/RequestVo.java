/*
 * Payload classes that devices exchange. Each is a plain bean with a public no-argument
 * constructor, getters and setters, which is what field-by-field JSON binding needs. BaseVo wraps
 * every WebSocket frame, and its data field carries one of the other payloads. ChatTest, for
 * example, builds an UpdateIpVo, seals it with the shared key and sends it under
 * ActionEnum.UPDATE_IP. AddressBody adds no fields and inherits its state from
 * BaseController.UpdateAddressVo.
 */
package com.dramerel.elephant.model;

import com.dramerel.elephant.controller.BaseController;

import java.util.List;

/**
 * What one device sends another: WebSocket frames (BaseVo, whose data is one of the others or
 * their encrypted Base64 text) and the body of POST /v1/address.
 */
public class RequestVo {

    /**
     * One WebSocket frame; action is an ActionEnum code.
     */
    public static class BaseVo {
        private int action;
        /**
         * Data is typed Object, so its real shape depends on action. A receiver has to convert it,
         * or decrypt it first, before reading any field.
         */
        private Object data;
        private String message;

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public BaseVo() {
        }
    }

    /**
     * Registration payload: the sender's public key string, an address, and two token strings.
     */
    public static class RegisterVo {
        private String publicKeyStr;
        private String token;
        private String address;
        private String validToken;

        public String getPublicKeyStr() {
            return publicKeyStr;
        }

        public void setPublicKeyStr(String publicKeyStr) {
            this.publicKeyStr = publicKeyStr;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getValidToken() {
            return validToken;
        }

        public void setValidToken(String validToken) {
            this.validToken = validToken;
        }

        public RegisterVo() {
        }
    }

    /**
     * Authentication payload: the sender's public key string and a key carried in encrypted form.
     */
    public static class AuthVo {
        private String publicKeyStr;
        private String encryptedKey;

        public String getPublicKeyStr() {
            return publicKeyStr;
        }

        public void setPublicKeyStr(String publicKeyStr) {
            this.publicKeyStr = publicKeyStr;
        }

        public String getEncryptedKey() {
            return encryptedKey;
        }

        public void setEncryptedKey(String encryptedKey) {
            this.encryptedKey = encryptedKey;
        }

        public AuthVo() {
        }
    }

    /**
     * Chat text payload. The one-argument constructor wraps the text in one step, and the
     * no-argument one is kept for deserialisation.
     */
    public static class MessageVo {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public MessageVo() {
        }

        public MessageVo(String message) {
            this.message = message;
        }
    }

    /**
     * Addresses a contact now uses. ChatTest sends two IPv6 strings and expects the receiver's
     * stored list for that contact to equal exactly these, in the same order.
     */
    public static class UpdateIpVo {
        private List<String> ipList;

        public List<String> getIpList() {
            return ipList;
        }

        public void setIpList(List<String> ipList) {
            this.ipList = ipList;
        }

        public UpdateIpVo() {
        }
    }

    /**
     * Pairs a whomId with one ip string.
     */
    public static class FindIpVo {
        private String whomId;
        private String ip;

        public String getWhomId() {
            return whomId;
        }

        public void setWhomId(String whomId) {
            this.whomId = whomId;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public FindIpVo() {
        }
    }

    /**
     * Body of POST /v1/address: the sender's public key, and its address list encrypted with the
     * shared key. It is what BaseController.updateAddress reads.
     */
    public static class AddressBody extends BaseController.UpdateAddressVo {
        /**
         * Passes both values straight to the parent constructor; AddressBody keeps no state of its
         * own.
         */
        public AddressBody(String key, String address) {
            super(key, address);
        }
    }
}

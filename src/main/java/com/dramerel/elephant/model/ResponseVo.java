package com.dramerel.elephant.model;

import com.dramerel.elephant.controller.BaseController;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON the HTTP API writes: {"code":…,"data":…}, and the shapes the client reads back.
 */
public class ResponseVo {
    private int code;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * GET /v1/address: {"result":[address, …]}, as BaseController.getAddress writes it.
     */
    public static class GetAddressVo extends BaseController.GetAddressVo {
    }

    /**
     * Read from GET /v1/address by CommonUtil.getAddress, whose result no caller reads.
     */
    public static class AddressListVo {
    }

    /**
     * GET /v1/files: {"code":200,"data":[[id, type, name], …]}. Empty where the call failed other
     * than with a 401.
     */
    public static class FileListVo {
        private List<ArrayList<String>> data = new ArrayList<>();

        public List<ArrayList<String>> getData() {
            return data;
        }

        public void setData(List<ArrayList<String>> data) {
            this.data = data;
        }

        public List<ArrayList<String>> getFileList() {
            return data;
        }

        public FileListVo() {
        }
    }
}

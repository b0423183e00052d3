/*
 * Looks up and replaces the address lists stored per whom id, using the DAOs held by
 * MyApplication. getWhomAddress and getAddress read the addresses of a known id, and
 * getWhomAddress stops at the first one that answers a ping. updateAddress decrypts a submitted
 * list and swaps it in for the stored one, and ping answers with 0.
 */
package com.dramerel.elephant.controller;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.db.domain.AddressDomain;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.ResponseBody;

import java.util.ArrayList;
import java.util.List;

public class BaseController {

    private static final String TAG = "BaseController";

    /**
     * Return whom's first reachable address
     *
     * @param context context
     * @param request request
     * @param whomId  whom Id
     * @return address or "" if no reachable address
     */
    public String getWhomAddress(Context context, HttpRequest request,
                                 String whomId) {
        String address = "";

        // Unknown ids skip the lookup, so the result stays "".
        if (MyApplication.getWhomDao().existWhom(whomId)) {
            List<String> list = MyApplication.getAddressDao().findAddressListByWhomId(whomId);
            // Addresses are tried in DAO order and stop at the first that answers a ping, so each
            // unreachable address ahead of a reachable one adds its ping time to the request.
            for (String tmp : list) {
                if (CommonUtil.pingAddress(tmp)) {
                    address = tmp;
                    break;
                }
            }
        }

        return address;
    }

    public static class GetAddressVo {
        /**
         * Serialized as the "result" field of the JSON body returned by getAddress.
         */
        private ArrayList<String> result;

        public GetAddressVo() {
            // Starting with an empty list makes an unknown id serialize as an empty array instead
            // of leaving the field out.
            if (result == null) {
                result = new ArrayList<>();
            }
        }

        public GetAddressVo(ArrayList<String> result) {
            this.result = result;
        }

        public ArrayList<String> getResult() {
            return result;
        }

        public void setResult(ArrayList<String> result) {
            this.result = result;
        }
    }

    /**
     * Get whom's address
     *
     * @param context  context
     * @param request  request
     * @param response response
     * @param key      whom Id
     * @return JSON body with the address list, empty if the whom is unknown
     */
    public ResponseBody getAddress(Context context, HttpRequest request, HttpResponse response,
                                   String key) {
        GetAddressVo getAddressVo = new GetAddressVo();

        if (MyApplication.getWhomDao().existWhom(key)) {
            // The cast requires the DAO to hand back an ArrayList; any other List type would throw
            // ClassCastException.
            getAddressVo.setResult((ArrayList<String>) MyApplication.getAddressDao().findAddressListByWhomId(key));
        }

        return new JsonBody(JSON.toJSONString(getAddressVo));
    }

    /**
     * Request body of updateAddress: key serves as the whom id and, Base64-decoded, as input to
     * the shared AES key; address is the Base64 ciphertext of the list.
     */
    public static class UpdateAddressVo {

        private String key;
        private String address;

        public UpdateAddressVo() {
        }

        public UpdateAddressVo(String key, String address) {
            this.key = key;
            this.address = address;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

    }

    /**
     * Update whom's address
     *
     * @param context  context
     * @param body     contains key and the encrypted, Base64 encoded address list
     * @param response response, status 200 on success, 400 otherwise
     * @return "0"
     */
    public String updateAddress(Context context, RequestBody body,
                                HttpResponse response) {
        // Stays 400 unless a non-empty list is stored, including when any step below throws.
        int status = 400;

        try {
            // expects key and address; address decrypts to a JSON array of address strings
            String info = body.string();
            UpdateAddressVo param = JSON.parseObject(info, UpdateAddressVo.class);
            String key = param.getKey();
            String address = param.getAddress();

            // The same key string is Base64-decoded to derive the AES key and used undecoded as
            // the whom id for storage.
            byte[] aesKey = CommonUtil.genShareKey(CommonUtil.base64Decode(key));
            byte[] decrypted = CommonUtil.decrypt(CommonUtil.base64Decode(address), aesKey);

            if (decrypted != null) {
                // The decrypted bytes are read as JSON into a String, and that String is then
                // parsed as a JSON array of strings.
                String jsonArray = JSON.parseObject(decrypted, String.class);
                List<String> addressList = JSON.parseArray(jsonArray, String.class);

                // An empty list keeps the stored addresses and leaves the status at 400.
                if (!addressList.isEmpty()) {
                    // Existing addresses for the id are removed before the new ones are inserted,
                    // so the list is replaced rather than merged; each new entry starts as
                    // StatusEnum.IP_INIT.
                    MyApplication.getAddressDao().deleteAddressByWhomId(key);

                    for (String s : addressList) {
                        AddressDomain addressDomain = new AddressDomain(s, key, StatusEnum.IP_INIT);
                        MyApplication.getAddressDao().create(addressDomain);
                    }
                    status = 200;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        response.setStatus(status);
        // The body is "0" whatever the outcome; callers learn success only from the status code.
        return "0";
    }

    public int ping(Context context, HttpRequest request){
        // Fixed reply of 0, which lets a client check that the server answers.
        return 0;
    }

}

/*
 * Hands AndServer the handler adapters it should use, through the OnRegister callback. The
 * constructor builds a map from scan-package name to adapter list, with a single "default" entry.
 * onRegister takes any list stored for the given package, appends the default list, and passes
 * each adapter to Register.addAdapter.
 */
package com.dramerel.elephant.andserver.processor.generator;

import android.content.Context;

import com.dramerel.elephant.controller.BaseControllerAdapter;
import com.dramerel.elephant.controller.StorageControllerAdapter;
import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdapterRegister implements OnRegister {

    private Map<String, List<HandlerAdapter>> mMap;

    public AdapterRegister() {
        this.mMap = new HashMap<>();
        List<HandlerAdapter> list = new ArrayList<>();
        // Adapters reach addAdapter in list order, so the storage adapter is registered before the
        // base one.
        list.add(new StorageControllerAdapter());
        list.add(new BaseControllerAdapter());
        this.mMap.put("default", list);
    }

    @Override
    public void onRegister(Context context, String scanPackage, Register register) {
        List<HandlerAdapter> list = this.mMap.get(scanPackage);
        if (list == null) {
            // A package with no entry gets a fresh list, so appending the defaults below leaves
            // the stored default list unchanged.
            list = new ArrayList<>();
        }
        List<HandlerAdapter> defaultList = this.mMap.get("default");
        if (defaultList != null && !defaultList.isEmpty()) {
            list.addAll(defaultList);
        }
        if (list != null && !list.isEmpty()) {
            for (HandlerAdapter adapter : list) {
                register.addAdapter(adapter);
            }
        }
    }
}

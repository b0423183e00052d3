/*
 * Hands AndServer its handler interceptors through the OnRegister callback, in the same way
 * AdapterRegister handles adapters. The map holds one "default" list containing an
 * AuthInterceptor. onRegister registers the package's own list, if there is one, followed by the
 * defaults.
 */
package com.dramerel.elephant.andserver.processor.generator;

import android.content.Context;

import com.dramerel.elephant.controller.AuthInterceptor;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InterceptorRegister implements OnRegister {

    private Map<String, List<HandlerInterceptor>> mMap;

    public InterceptorRegister() {
        this.mMap = new HashMap<>();
        List<HandlerInterceptor> list = new ArrayList<>();
        list.add(new AuthInterceptor());
        this.mMap.put("default", list);
    }

    @Override
    public void onRegister(Context context, String scanPackage, Register register) {
        List<HandlerInterceptor> list = this.mMap.get(scanPackage);
        if (list == null) {
            // A package with no entry of its own gets a new list holding only the defaults, so it
            // ends up with exactly one AuthInterceptor.
            list = new ArrayList<>();
        }
        List<HandlerInterceptor> defaultList = this.mMap.get("default");
        if (defaultList != null && !defaultList.isEmpty()) {
            list.addAll(defaultList);
        }
        if (list != null && !list.isEmpty()) {
            for (HandlerInterceptor interceptor : list) {
                register.addInterceptor(interceptor);
            }
        }
    }
}

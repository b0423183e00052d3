/*
 * Builds a fixed table from request mappings, each a path plus an HTTP method, to the four
 * BaseController handlers, all sharing one controller instance. The framework reads the table
 * through getMappingMap and the shared controller through getHost. Every handler is given a null
 * CrossOrigin, so no route has cross-origin settings.
 */
package com.dramerel.elephant.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Maps the request paths and methods to the handlers of {@link BaseController}.</p>
 */
public final class BaseControllerAdapter extends MappingAdapter {

    /**
     * A single controller is passed to every handler, so all routes call the same object.
     */
    private BaseController mHost;
    private Map<Mapping, RequestHandler> mMappingMap;

    public BaseControllerAdapter() {
        mHost = new BaseController();
        // LinkedHashMap keeps the mappings in the order they are registered below.
        mMappingMap = new LinkedHashMap<Mapping, RequestHandler>();
        Mapping mapping;
        Path path;
        Method method;
        Addition addition;

        // Mapping for BaseController#ping(Context, HttpRequest).
        mapping = new Mapping();
        path = new Path();
        // Both the slash-terminated and the bare path are listed, so either form of the URL
        // reaches the handler.
        path.addRule("/v1/ping/");
        path.addRule("/v1/ping");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        // Nothing is set on this Addition, so it holds no "auth" entry for AuthInterceptor to act
        // on.
        addition = new Addition();
        mMappingMap.put(mapping, new BaseControllerPingHandler(mHost, mapping, addition, null));

        // Mapping for BaseController#getWhomAddress(Context, HttpRequest, String).
        mapping = new Mapping();
        path = new Path();
        path.addRule("/v1/whom/");
        path.addRule("/v1/whom");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        mMappingMap.put(mapping, new BaseControllerGetWhomAddressHandler(mHost, mapping, addition, null));

        // Mapping for BaseController#getAddress(Context, HttpRequest, HttpResponse, String).
        mapping = new Mapping();
        path = new Path();
        // /v1/address is registered twice; the GET rule here and the POST rule below tell the two
        // mappings apart.
        path.addRule("/v1/address");
        path.addRule("/v1/address/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        addition = new Addition();
        mMappingMap.put(mapping, new BaseControllerGetAddressHandler(mHost, mapping, addition, null));

        // Mapping for BaseController#updateAddress(Context, RequestBody, HttpResponse).
        mapping = new Mapping();
        path = new Path();
        path.addRule("/v1/address");
        path.addRule("/v1/address/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("POST");
        mapping.setMethod(method);
        addition = new Addition();
        mMappingMap.put(mapping, new BaseControllerUpdateAddressHandler(mHost, mapping, addition, null));

    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the map built in the constructor itself, not a copy.
        return mMappingMap;
    }

    @Override
    protected BaseController getHost() {
        return mHost;
    }

}

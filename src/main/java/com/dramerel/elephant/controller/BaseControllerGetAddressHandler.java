package com.dramerel.elephant.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.ResponseBody;

/**
 * <p>Handler for {@link BaseController#getAddress(Context, HttpRequest, HttpResponse, String)}.</p>
 */
public final class BaseControllerGetAddressHandler extends MappingHandler {

    private Object mHost;

    public BaseControllerGetAddressHandler(Object host, Mapping mapping, Addition addition, CrossOrigin originAnnotation) {
        super(host, mapping, addition, originAnnotation);
        this.mHost = host;
    }

    @Override
    protected final View onHandle(HttpRequest request, HttpResponse response) throws Throwable {

        // The context passed in by the framework.
        final Context context = (Context) request.getAttribute("android.context");

        // the URL path of the request.
        final String path = request.getPath();
        // The method of the request.
        HttpMethod method = request.getMethod();

        // Get the requested entity data if the current requested Method allows the requested entity data.
        if (method.allowBody()) {
            request.getBody();
        }

        // Parsing path variables.
        getPathVariable(path);

        // Get key, String type.
        String key = request.getQuery("key");
        if (TextUtils.isEmpty(key))
            throw new ParamMissingException("key");
        // Call BaseController#getAddress(Context, HttpRequest, HttpResponse, String).
        ResponseBody body = ((BaseController) mHost).getAddress(context, request, response, key);

        // Render the result through the framework.
        return new ObjectView(true, body);
    }

}

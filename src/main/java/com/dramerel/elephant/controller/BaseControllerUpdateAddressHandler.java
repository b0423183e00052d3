package com.dramerel.elephant.controller;

import android.content.Context;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;

/**
 * <p>Handler for {@link BaseController#updateAddress(Context, RequestBody, HttpResponse)}.</p>
 */
public final class BaseControllerUpdateAddressHandler extends MappingHandler {

    private Object mHost;

    public BaseControllerUpdateAddressHandler(Object host, Mapping mapping, Addition addition, CrossOrigin originAnnotation) {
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
        RequestBody requestBody = null;
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        // Parsing path variables.
        getPathVariable(path);

        // Call BaseController#updateAddress(Context, RequestBody, HttpResponse).
        String body = ((BaseController) mHost).updateAddress(context, requestBody, response);

        // Render the result through the framework.
        return new ObjectView(true, body);
    }

}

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

/**
 * <p>Handler for {@link BaseController#ping(Context, HttpRequest)}.</p>
 */
public final class BaseControllerPingHandler extends MappingHandler {

    private Object mHost;

    public BaseControllerPingHandler(Object host, Mapping mapping, Addition addition, CrossOrigin originAnnotation) {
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

        // Call BaseController#ping(Context, HttpRequest).
        int body = ((BaseController) mHost).ping(context, request);

        // Render the result through the framework.
        return new ObjectView(true, body);
    }

}

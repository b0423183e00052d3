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

/**
 * <p>Handler for {@link BaseController#getWhomAddress(Context, HttpRequest, String)}.</p>
 */
public final class BaseControllerGetWhomAddressHandler extends MappingHandler {

    private Object mHost;

    public BaseControllerGetWhomAddressHandler(Object host, Mapping mapping, Addition addition, CrossOrigin originAnnotation) {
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

        // Get whom_id, String type.
        String whomId = request.getQuery("whom_id");
        if (TextUtils.isEmpty(whomId))
            throw new ParamMissingException("whom_id");
        // Call BaseController#getWhomAddress(Context, HttpRequest, String).
        String body = ((BaseController) mHost).getWhomAddress(context, request, whomId);

        // Render the result through the framework.
        return new ObjectView(true, body);
    }

}

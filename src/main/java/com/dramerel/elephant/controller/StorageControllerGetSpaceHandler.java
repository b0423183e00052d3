package com.dramerel.elephant.controller;

import android.content.Context;

import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

/**
 * Handles GET /v1/space. It takes no query parameters and returns the free-space JSON from
 * StorageController.getSpace.
 */
public final class StorageControllerGetSpaceHandler extends MappingHandler {

  private Object mHost;

  public StorageControllerGetSpaceHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
    super(host, mapping, addition, crossOrigin);
    this.mHost = host;
  }

  @Override
  protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
    Context context = (android.content.Context) request.getAttribute("android.context");
    String path = request.getPath();
    HttpMethod method = request.getMethod();
    java.lang.Object converterObj = (java.lang.Object) request.getAttribute("http.message.converter");
    MessageConverter messageConverter = null;
    if(converterObj != null && converterObj instanceof MessageConverter) 
    {
      messageConverter = (MessageConverter) converterObj;
    }
    MultipartRequest multipart = null;
    if(request instanceof MultipartRequest) 
    {
      multipart = (MultipartRequest) request;
    }

    if(method.allowBody()) 
    {
      request.getBody();
    }

    getPathVariable(path);

    // The result is already a JSON string, so it is handed to the view unchanged.
    java.lang.String result = ((StorageController) mHost).getSpace();

    return new ObjectView(true, result);
  }
}

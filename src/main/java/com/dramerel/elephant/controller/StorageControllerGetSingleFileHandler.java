package com.dramerel.elephant.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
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
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

/**
 * Handles GET /v1/file. It requires the id and type query parameters and streams the chosen file
 * variant.
 */
public final class StorageControllerGetSingleFileHandler extends MappingHandler {

  private Object mHost;

  public StorageControllerGetSingleFileHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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

    

    // A missing or empty id is rejected here, so the controller always receives a non-empty id.
    String idStr = request.getQuery("id");
		if(TextUtils.isEmpty(idStr)) 
    {
      throw new ParamMissingException("id");
    }

    java.lang.String id;
    try 
    {
        Object value = idStr;
        // String.valueOf on a String cannot fail, so the value passes through unchanged.
        java.lang.String tempValute = String.valueOf(value);
        id = tempValute;
        
    } 
    catch(Throwable e) 
    {
      throw new ParamValidateException(e);
    }
                

    // type is checked only for being non-empty. The controller treats any value other than "1" or
    // "2" as a request for the original.
    String typeStr = request.getQuery("type");
		if(TextUtils.isEmpty(typeStr)) 
    {
      throw new ParamMissingException("type");
    }

    java.lang.String type;
    try 
    {
        Object value = typeStr;
        java.lang.String tempValute = String.valueOf(value);
        type = tempValute;
        
    } 
    catch(Throwable e) 
    {
      throw new ParamValidateException(e);
    }
                
    // The response is passed in so the controller can set the Content-Disposition header before
    // returning the body.
    ResponseBody result = ((StorageController) mHost).getSingleFile(response,id,type);

    return new ObjectView(true, result);
  }
}

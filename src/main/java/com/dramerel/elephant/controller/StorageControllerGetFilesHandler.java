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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

/**
 * Handles GET /v1/files. It requires the numeric query parameters offset and limit and passes them
 * to StorageController.getFiles.
 */
public final class StorageControllerGetFilesHandler extends MappingHandler {

  private Object mHost;

  public StorageControllerGetFilesHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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

    

    // A missing or empty offset is rejected here with ParamMissingException before the controller
    // runs. The same applies to limit.
    String offsetStr = request.getQuery("offset");
		if(TextUtils.isEmpty(offsetStr)) 
    {
      throw new ParamMissingException("offset");
    }

    int offset;
    try 
    {
        Object value = offsetStr;
        // Integer.valueOf rejects non-numeric or out-of-range text, such as "10a" or "3000000000".
        // The failure is rethrown as ParamValidateException. Negative numbers still pass through.
        Integer tempValute = Integer.valueOf(value.toString());
        offset = tempValute.intValue();
        
    } 
    catch(Throwable e) 
    {
      throw new ParamValidateException(e);
    }

    String limitStr = request.getQuery("limit");
		if(TextUtils.isEmpty(limitStr)) 
    {
      throw new ParamMissingException("limit");
    }

    int limit;
    try 
    {
        Object value = limitStr;
        Integer tempValute = Integer.valueOf(value.toString());
        limit = tempValute.intValue();
        
    } 
    catch(Throwable e) 
    {
      throw new ParamValidateException(e);
    }
    
    // The controller already returns a JSON string, which is wrapped in the view unchanged.
    java.lang.String result = ((StorageController) mHost).getFiles(context, request,offset,limit);

    return new ObjectView(true, result);
  }
}

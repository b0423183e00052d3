/*
 * Answers the file-list GET route. It requires the integer query parameters offset and limit: a
 * missing or empty one raises ParamMissingException, and text that does not parse raises
 * ParamValidateException. It then returns the JSON page built by StorageController.getFiles. The
 * Android context is read from the request attribute "android.context" and passed along.
 */
package com.dramerel.elephant.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

public final class StorageControllerGetFilesHandler extends MappingHandler {

  private Object mHost;

  public StorageControllerGetFilesHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
    super(host, mapping, addition, crossOrigin);
    this.mHost = host;
  }

  @Override
  protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
    Context context = (Context) request.getAttribute("android.context");
    String path = request.getPath();
    HttpMethod method = request.getMethod();

    // The body is read only for methods that allow one, so nothing is read for this GET route.
    if(method.allowBody()) 
    {
      request.getBody();
    }

    // The result is discarded; this route defines no path variables.
    getPathVariable(path);

    

    String offsetStr = request.getQuery("offset");
		if(TextUtils.isEmpty(offsetStr)) 
    {
      throw new ParamMissingException("offset");
    }

    int offset;
    try 
    {
        // Integer.parseInt rejects non-numeric or out-of-range text, such as "10a" or "3000000000".
        // The failure is rethrown as ParamValidateException. Negative numbers still pass through.
        offset = Integer.parseInt(offsetStr);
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
        // Parsed by the same rules as offset; a limit of 0 gives an empty page, because the
        // sublist then starts and ends at offset.
        limit = Integer.parseInt(limitStr);
    } 
    catch(Throwable e) 
    {
      throw new ParamValidateException(e);
    }
    
    // The cast holds because the adapter passes a StorageController as the host.
    String result = ((StorageController) mHost).getFiles(context, request,offset,limit);

    return new ObjectView(true, result);
  }
}

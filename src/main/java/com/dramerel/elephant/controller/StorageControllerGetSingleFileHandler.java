/*
 * Answers the single-file GET route. The id and type query parameters must both be present and
 * non-empty, otherwise ParamMissingException names the one that is missing; both are passed as
 * strings to StorageController.getSingleFile. The response is passed too, so the controller can
 * set the Content-Disposition header before the file body is returned.
 */
package com.dramerel.elephant.controller;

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

public final class StorageControllerGetSingleFileHandler extends MappingHandler {

  private Object mHost;

  public StorageControllerGetSingleFileHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
    super(host, mapping, addition, crossOrigin);
    this.mHost = host;
  }

  @Override
  protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
    String path = request.getPath();
    HttpMethod method = request.getMethod();

    if(method.allowBody()) 
    {
      request.getBody();
    }

    getPathVariable(path);

    

    String idStr = request.getQuery("id");
		if(TextUtils.isEmpty(idStr)) 
    {
      throw new ParamMissingException("id");
    }

    // type is not checked here; the controller treats any value other than "1" or "2" as a request
    // for the original file.
    String typeStr = request.getQuery("type");
		if(TextUtils.isEmpty(typeStr)) 
    {
      throw new ParamMissingException("type");
    }

    ResponseBody result = ((StorageController) mHost).getSingleFile(response,idStr,typeStr);

    // Wraps whichever body the controller returned, the FileBody or the "not found" StringBody.
    return new ObjectView(true, result);
  }
}

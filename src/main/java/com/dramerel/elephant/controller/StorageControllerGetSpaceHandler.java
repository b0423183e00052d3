/*
 * Answers the free-space GET route: it takes no parameters and returns the JSON from
 * StorageController.getSpace, whose data is the free bytes where files are stored.
 */
package com.dramerel.elephant.controller;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

public final class StorageControllerGetSpaceHandler extends MappingHandler {

  private Object mHost;

  public StorageControllerGetSpaceHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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

    // The result is not used; this route defines no path variables.
    getPathVariable(path);

    // mHost is the StorageController that the adapter passed in.
    String result = ((StorageController) mHost).getSpace();

    return new ObjectView(true, result);
  }
}

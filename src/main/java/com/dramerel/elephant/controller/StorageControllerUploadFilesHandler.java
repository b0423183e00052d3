/*
 * Answers the POST upload route. It takes the multipart parts named "files", copies them into an
 * array and passes them to StorageController.uploadFiles, then returns the list of new record ids.
 * A request that is not multipart, or that has no "files" part, fails with ParamMissingException
 * before anything is written.
 */
package com.dramerel.elephant.controller;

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
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.util.List;

public final class StorageControllerUploadFilesHandler extends MappingHandler {

  private Object mHost;

  public StorageControllerUploadFilesHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
    super(host, mapping, addition, crossOrigin);
    this.mHost = host;
  }

  @Override
  protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
    String path = request.getPath();
    HttpMethod method = request.getMethod();
    // Stays null for a request that is not multipart, which then reaches the ParamMissingException
    // below.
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

    

    List<MultipartFile> filesList = multipart == null ? null : multipart.getFiles("files");
		if(filesList == null || filesList.isEmpty()) 
    {
      throw new ParamMissingException("files");
    }

    MultipartFile[] filesArray = new MultipartFile[filesList.size()];
    if(filesList.size() > 0) 
    {
      // toArray fills the presized array in place and keeps the part order, which is the order in
      // which uploadFiles stores and pairs the files.
      filesList.toArray(filesArray);
    }
                
    // Errors in single files are handled inside uploadFiles, so the returned list can be shorter
    // than the number of parts.
    List<String> result = ((StorageController) mHost).uploadFiles(filesArray);

    return new ObjectView(true, result);
  }
}

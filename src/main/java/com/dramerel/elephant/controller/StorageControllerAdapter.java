/*
 * Builds the routing table for StorageController with four mappings: the file list, a single file
 * and free space, all GET, plus upload as POST. Each is bound to its own handler class, and all
 * four share one controller instance. Every path is registered both with and without a trailing
 * slash, so either form matches. Each mapping carries an Addition whose only entries are the
 * string "auth" and the boolean true, and the framework reads the map and the host through the two
 * overridden getters.
 */
package com.dramerel.elephant.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StorageControllerAdapter extends MappingAdapter
{
  /**
   * LinkedHashMap keeps the mappings in the order they are registered here.
   */
  private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<Mapping, RequestHandler>();
  /**
   * One controller serves all four handlers, so any field added to StorageController would be
   * shared by every request.
   */
  private StorageController mHost;

  public StorageControllerAdapter() 
  {
    super();

    mHost = new StorageController();

    Mapping mapping0 = new Mapping();
    Path path0 = new Path();
    path0.addRule("/v1/files/");
    path0.addRule("/v1/files");
    mapping0.setPath(path0);
    Method method0 = new Method();
    method0.addRule("GET");
    mapping0.setMethod(method0);
    // The string and boolean arrays line up by index, giving the pair "auth" and true; the other
    // typed arrays are set to empty.
    Addition addition0 = new Addition();
    addition0.setStringType(new String[]{"auth"});
    addition0.setBooleanType(new boolean[]{(true)});
    addition0.setIntType(new int[]{});
    addition0.setLongType(new long[]{});
    addition0.setShortType(new short[]{});
    addition0.setFloatType(new float[]{});
    addition0.setDoubleType(new double[]{});
    addition0.setByteType(new byte[]{});
    addition0.setCharType(new char[]{});
    mMappingMap.put(mapping0, new StorageControllerGetFilesHandler(mHost, mapping0, addition0, null));

    Mapping mapping1 = new Mapping();
    Path path1 = new Path();
    path1.addRule("/v1/file/");
    path1.addRule("/v1/file");
    mapping1.setPath(path1);
    Method method1 = new Method();
    method1.addRule("GET");
    mapping1.setMethod(method1);
    Addition addition1 = new Addition();
    addition1.setStringType(new String[]{"auth"});
    addition1.setBooleanType(new boolean[]{(true)});
    addition1.setIntType(new int[]{});
    addition1.setLongType(new long[]{});
    addition1.setShortType(new short[]{});
    addition1.setFloatType(new float[]{});
    addition1.setDoubleType(new double[]{});
    addition1.setByteType(new byte[]{});
    addition1.setCharType(new char[]{});
    mMappingMap.put(mapping1, new StorageControllerGetSingleFileHandler(mHost, mapping1, addition1, null));

    Mapping mapping2 = new Mapping();
    Path path2 = new Path();
    path2.addRule("/v1/space/");
    path2.addRule("/v1/space");
    mapping2.setPath(path2);
    Method method2 = new Method();
    method2.addRule("GET");
    mapping2.setMethod(method2);
    Addition addition2 = new Addition();
    addition2.setStringType(new String[]{"auth"});
    addition2.setBooleanType(new boolean[]{(true)});
    addition2.setIntType(new int[]{});
    addition2.setLongType(new long[]{});
    addition2.setShortType(new short[]{});
    addition2.setFloatType(new float[]{});
    addition2.setDoubleType(new double[]{});
    addition2.setByteType(new byte[]{});
    addition2.setCharType(new char[]{});
    mMappingMap.put(mapping2, new StorageControllerGetSpaceHandler(mHost, mapping2, addition2, null));

    Mapping mapping3 = new Mapping();
    Path path3 = new Path();
    path3.addRule("/v1/upload/");
    path3.addRule("/v1/upload");
    mapping3.setPath(path3);
    Method method3 = new Method();
    // Upload is the only POST route, and that is where StorageControllerUploadFilesHandler expects
    // a multipart body.
    method3.addRule("POST");
    mapping3.setMethod(method3);
    Addition addition3 = new Addition();
    addition3.setStringType(new String[]{"auth"});
    addition3.setBooleanType(new boolean[]{(true)});
    addition3.setIntType(new int[]{});
    addition3.setLongType(new long[]{});
    addition3.setShortType(new short[]{});
    addition3.setFloatType(new float[]{});
    addition3.setDoubleType(new double[]{});
    addition3.setByteType(new byte[]{});
    addition3.setCharType(new char[]{});
    mMappingMap.put(mapping3, new StorageControllerUploadFilesHandler(mHost, mapping3, addition3, null));
  }

  /**
   * MappingAdapter uses this map to find the handler for an incoming path and method.
   */
  @Override
  protected Map<Mapping, RequestHandler> getMappingMap() 
  {
    return this.mMappingMap;
  }

  @Override
  protected StorageController getHost()
  {
    return this.mHost;
  }
}

/*
 * Stores uploaded files in the app's storage folder and makes JPEG thumbnails, at most 512 pixels
 * high, for images and videos. It records each file in the file DAO under the MD5 of its bytes,
 * lists those records in pages, serves one file's original, thumbnail or extend copy, and reports
 * free space. The handler classes in this package parse each HTTP request and call these methods
 * on the one instance that StorageControllerAdapter builds. A thumbnail sits next to its stored
 * file with ".thumbnail.jpeg" appended, and getSingleFile rebuilds that same path, so the two
 * naming rules must change together.
 */
package com.dramerel.elephant.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.FileTypeEnum;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.common.StatusEnum;
import com.dramerel.elephant.db.domain.FileDomain;
import com.dramerel.elephant.model.ResponseVo;
import com.yanzhenjie.andserver.framework.body.FileBody;
import com.yanzhenjie.andserver.framework.body.StringBody;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageController
{
    private static final String TAG = StorageController.class.getSimpleName();

    /**
     * Handles the parts one by one and returns, in upload order, the MD5 ids of the records it
     * newly created. A part that fails, or that joins a record made earlier in the same call, adds
     * no id. The base-name map lives only for this call, so files are paired only within one
     * request.
     */
    List<String> uploadFiles(MultipartFile[] files) throws IOException
    {
        List<String> resultList = new ArrayList<>();
        Map<String,String> fileIdAndMd5Map = new HashMap<>();
        for(MultipartFile file : files)
        {
            // keep only the last path segment so the upload stays inside the storage folder
            String originalFile = new File(file.getFilename()).getName();
            // a name without a dot is its own base name
            String fileName = originalFile.lastIndexOf(".") < 0 ? originalFile : originalFile.substring(0,originalFile.lastIndexOf("."));
            // With no dot, lastIndexOf gives -1, so the whole name becomes the extension: "README"
            // yields "README".
            String extensionName = originalFile.substring(originalFile.lastIndexOf(".")+1);

            File rootPath = new File(MyApplication.getMyStoragePath());
            File targetFile = new File(rootPath,originalFile);
            // a file stored earlier under this name keeps its content: the new one is put under
            // the name with the time in front
            if (targetFile.exists()) {
                // fileName was taken before this prefix is added, so a renamed file still pairs by
                // the base name it was uploaded with.
                originalFile = System.currentTimeMillis() + "_" + originalFile;
                targetFile = new File(rootPath,originalFile);
            }

            try {
                // The stored copy must exist before the thumbnail steps, because they read it back
                // from disk.
                file.transferTo(targetFile);
                //generate thumbnail for image
                if (CommonUtil.isImage(extensionName)) {
                    String thumbnailName = originalFile + ".thumbnail.jpeg";
                    String srcPath = targetFile.getAbsolutePath();
                    // 加载图片
                    Bitmap bitmap = BitmapFactory.decodeFile(srcPath);

                    // 缩放图片
                    int maxSize = 512;
                    File thumbnailFile = new File(rootPath,thumbnailName);
                    // Width keeps the aspect ratio at a height of 512: a 4000x3000 photo gives
                    // 512/3000*4000 = 682, so the thumbnail is 682x512.
                    int width = (int) ((double) maxSize / bitmap.getHeight() * bitmap.getWidth());
                    int height = maxSize;
                    // Each axis is clamped on its own, so nothing is enlarged: an 800x300 image
                    // gives width 1365, clamped to 800, and height 300, so it is written at its
                    // own size.
                    width = Integer.min(width, bitmap.getWidth());
                    height = Integer.min(height, bitmap.getHeight());
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                    // 将缩略图写入缩略图文件
                    FileOutputStream out = new FileOutputStream(thumbnailFile);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();

                    CommonUtil.insertLog("thumbnail generated: " + thumbnailFile.getAbsolutePath());
                }
                if(CommonUtil.isVideo(extensionName))
                {
                    String thumbnailName = originalFile + ".thumbnail.jpeg";
                    // Takes a frame from the stored video; the same scaling to a 512 height and
                    // the same clamping as for images follow.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(targetFile.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    File thumbnailFile = new File(rootPath,thumbnailName);
                    // 进行进一步缩放操作
                    int maxSize = 512;
                    int width = (int) ((double) maxSize / bitmap.getHeight() * bitmap.getWidth());
                    int height = maxSize;
                    width = Integer.min(width, bitmap.getWidth());
                    height = Integer.min(height, bitmap.getHeight());
                    Bitmap finalBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                    FileOutputStream outputStream = new FileOutputStream(thumbnailFile);
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    outputStream.close();
                    CommonUtil.insertLog("thumbnail generated: " + thumbnailFile.getAbsolutePath());
                }
                //save to db
                if(!fileIdAndMd5Map.containsKey(fileName))
                {
                    // The first part with a given base name gets a record whose id is the MD5 of
                    // the stored bytes, with a type taken from its extension and a saved status;
                    // only that id is kept for later parts.
                    String md5 = CommonUtil.getFileMD5(targetFile);
                    fileIdAndMd5Map.put(fileName, md5);
                    FileDomain fileItem = new FileDomain(md5,originalFile,targetFile.getAbsolutePath(), FileTypeEnum.fromExtension(extensionName).toInt(), StatusEnum.FILE_SAVED.toInt());
                    MyApplication.getFileDao().create(fileItem);
                    resultList.add(md5);
                    CommonUtil.insertLog("upload file:" + originalFile + ", id:" + md5);
                }
                else
                {//live photo
                    // A later part with the same base name, such as IMG_1.mov after IMG_1.jpg,
                    // gets no record of its own; the earlier record is looked up by its MD5
                    // instead.
                    String md5 = fileIdAndMd5Map.get(fileName);
                    FileDomain domain = MyApplication.getFileDao().findById(md5);
                    FileTypeEnum ori = FileTypeEnum.fromInt(domain.getType());
                    FileTypeEnum now = FileTypeEnum.fromExtension(extensionName);
                    // Only two different known types, neither of them LIVE, turn the record into a
                    // live one with this part's path, for example an image followed by a video. A
                    // second image, an unknown extension or a record that is already LIVE leaves
                    // it as it is.
                    if (ori == FileTypeEnum.UNKNOWN || now == FileTypeEnum.UNKNOWN || ori == FileTypeEnum.LIVE || now == FileTypeEnum.LIVE || ori == now)
                    {
                        //do nothing
                    }
                    else
                    {
                        MyApplication.getFileDao().updateType2Live(md5, targetFile.getAbsolutePath());
                    }
                }
            }
            catch (Exception e)
            {
                // An exception in one part is logged and the loop goes on, so the other parts of
                // the request are still stored.
                e.printStackTrace();
                CommonUtil.insertLog("upload file:" + originalFile + " failed:" + e.toString());
            }
        }
        return resultList;
    }

    /**
     * Reads every record and pages in memory; each entry is a three-item list of the id, the
     * numeric type as text and the name.
     */
    public String getFiles(Context context,HttpRequest request,int inOffset,int limit)
    {
        ResponseVo response = new ResponseVo();
        List<FileDomain> listTmp = MyApplication.getFileDao().findAll();
        List<Object> result = new ArrayList<>();
        for(FileDomain item : listTmp)
        {
            List<String> itemList = new ArrayList<>();
            itemList.add(item.getFileId());
            itemList.add(String.valueOf(item.getType()));
            // itemList is added before the name is appended, but result holds the same list
            // object, so the name still appears in the output.
            result.add(itemList);
            itemList.add(item.getName());
        }
        response.setCode(200);
        // an offset at or past the end gets an empty page
        response.setData(new ArrayList<>());
        if(!result.isEmpty() && inOffset < result.size())
        {
            // The end index is capped at the list size: offset 10 and limit 5 on 12 records return
            // records 10 and 11.
            response.setData(result.subList(inOffset, Integer.min(limit + inOffset, result.size())));
        }
        return JSON.toJSONString(response);
    }


    /**
     * type "1" selects the thumbnail, "2" the record's extend path, and any other value the
     * original path.
     */
    public ResponseBody getSingleFile(HttpResponse response, String inId, String inType) throws UnsupportedEncodingException
    {
        FileDomain domain = MyApplication.getFileDao().findById(inId);
        String path = domain.getPath();

        if (inType.equals("1"))//thumbnail
        {
            // Matches the thumbnail name that uploadFiles writes, because the stored path is the
            // storage folder plus the stored name.
            path += ".thumbnail.jpeg";
        }
        else if (inType.equals("2"))//extend
        {
            path = domain.getExtend();
        }
        else//origin
        {
            System.out.println("ori");
        }

        File file = new File(path);

        if (file.exists())
        {//下载显示的文件名，解决中文名称乱码问题
            // URL-encoding keeps non-ASCII names intact in the header; URLEncoder also turns
            // spaces into "+".
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            return new FileBody(file);
        }
        else
        {
            // If the file is not on disk, the reply is a plain "not found" text body rather than
            // an exception.
            return new StringBody("not found");
        }

    }
    public String getSpace()
    {
        ResponseVo response = new ResponseVo();
        // File.getFreeSpace gives the unallocated bytes of the partition that holds this path, or
        // 0 if the path does not exist.
        response.setData(MyApplication.getStorageFile().getFreeSpace());
        return JSON.toJSONString(response);
    }
}

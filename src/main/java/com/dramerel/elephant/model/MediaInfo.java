/*
 * Describes one remote file by id, a type code, a local file name and a server host, builds https
 * URLs for its forms on that host's /v1/file endpoint, and downloads missing copies into the app
 * cache directory. Each file getter checks the cache directory first; when the file is absent, a
 * worker thread downloads the bytes, puts a decoded Bitmap into the shared file cache keyed by
 * URL, and saves the bytes. getThumbnail waits for its thread, so construction blocks until the
 * thumbnail attempt ends, while the image and video getters return at once and, in their callback
 * forms, report completion from the worker thread.
 */
package com.dramerel.elephant.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.VideoView;

import com.github.chrisbanes.photoview.PhotoView;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.DownloadFileResult;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.ui.MediaDownloadedCallBack;

import java.io.File;
import java.io.Serializable;

public class MediaInfo implements Serializable {
    /**
     * The type code is compared as a string against "1" to "4"; a null type makes the constructor
     * throw NullPointerException.
     */
    String fileId;
    String type;
    String address;
    String fileName;

    public MediaInfo(String fileId, String type, String fileName, String address) {
        this.fileId = fileId;
        this.type = type;
        this.address = address;
        this.fileName = fileName;

        // Any code other than "4", including unrecognised ones, starts a blocking thumbnail fetch
        // during construction.
        if (!type.equals("4"))
            getThumbnail();
    }

    /**
     * Built for every type code, always with type=1 in the query.
     */
    public String getThumbnailUrl() {
        return "https://" + address + "/v1/file?id=" + fileId + "&type=1";
    }

    /**
     * Only codes "1" and "3" have an image URL; any other code gets an empty string, and the
     * getImage methods skip their download for those codes.
     */
    public String getImageUrl() {
        if (type.equals("1") || type.equals("3")) {
            return "https://" + address + "/v1/file?id=" + fileId + "&type=0";
        }
        else {
            return "";
        }
    }

    /**
     * Code "2" maps to type=0 and code "3" to type=2, so a "3" item has both an image URL with
     * type=0 and a video URL with type=2.
     */
    public String getVideoUrl() {
        if (type.equals("2")) {
            return "https://" + address + "/v1/file?id=" + fileId + "&type=0";
        }
        else if (type.equals("3")) {
            return "https://" + address + "/v1/file?id=" + fileId + "&type=2";
        }
        else {
            return "";
        }
    }

    /**
     * Ignores the type code, unlike getImageUrl and getVideoUrl.
     */
    public String getOriUrl() {
        return "https://" + address + "/v1/file?id=" + fileId + "&type=0";
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Looks for fileName plus ".thumbnail.jpeg" in the cache directory and skips the network when
     * it exists; the File is returned whether or not a download succeeded, so callers must check
     * exists().
     */
    public File getThumbnail() {
        File thumbnail = new File(MyApplication.getMyCacheDir(), fileName + ".thumbnail.jpeg");
        if (!thumbnail.exists()) {
            Thread thread = new Thread(
                    () -> {
                        DownloadFileResult result = CommonUtil.downloadFile(getThumbnailUrl());
                        // Null bytes mean the download produced nothing, and then nothing is
                        // cached or saved.
                        if (result.getFileBytes() != null) {  // 图片已下载
                            Bitmap bitmap = BitmapFactory.decodeByteArray(
                                    result.getFileBytes(),
                                    0,
                                    result.getFileBytes().length
                            );
                            MyApplication.getFileCache().put(getThumbnailUrl(), bitmap);
                            // The bytes are saved under the name reported by the download result.
                            CommonUtil.saveFile(result.getFileBytes(), result.getFileName());
                        }
                    }
            );
            thread.start();
            try {
                // join holds the calling thread until the download ends, making this method
                // synchronous; an interruption is printed and the File is still returned.
                thread.join();  // 阻塞执行
            }
            catch (Exception e) {
                System.out.println(e);
            }
        }
        return thumbnail;
    }

    /**
     * Does not wait for its thread: the returned File may not exist yet while the download is
     * still running, and codes other than "1" or "3" start no download.
     */
    public File getImage() {
        File outputImage = new File(MyApplication.getMyCacheDir(), fileName);
        if (!outputImage.exists()) {
            if (type.equals("1") || type.equals("3")) {
                Thread thread = new Thread(
                        () -> {
                            DownloadFileResult result = CommonUtil.downloadFile(getImageUrl());
                            if (result.getFileBytes() != null) {  // 图片已下载
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        result.getFileBytes(),
                                        0,
                                        result.getFileBytes().length
                                );
                                MyApplication.getFileCache().put(getImageUrl(), bitmap);
                                CommonUtil.saveFile(result.getFileBytes(), result.getFileName());
                            }
                        }
                );
                thread.start();
            }
        }
        return outputImage;
    }

    /**
     * onMediaDownloaded runs on the worker thread and only after a successful download; when the
     * file already exists, the code is not "1" or "3", or no bytes arrive, the callback never
     * fires.
     */
    public File getImage(MediaDownloadedCallBack callBack) {
        File outputImage = new File(MyApplication.getMyCacheDir(), fileName);
        if (!outputImage.exists()) {
            if (type.equals("1") || type.equals("3")) {
                Thread thread = new Thread(
                        () -> {
                            DownloadFileResult result = CommonUtil.downloadFile(getImageUrl());
                            if (result.getFileBytes() != null) {  // 图片已下载
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        result.getFileBytes(),
                                        0,
                                        result.getFileBytes().length
                                );
                                MyApplication.getFileCache().put(getImageUrl(), bitmap);
                                CommonUtil.saveFile(result.getFileBytes(), result.getFileName());
                                callBack.onMediaDownloaded();
                            }
                        }
                );
                thread.start();
            }
        }
        return outputImage;
    }

    /**
     * Passes this MediaInfo, the two views and the position back through the callback, so the
     * receiver can tell which item finished.
     */
    public File getImage(MediaDownloadedCallBack callBack,
                         PhotoView imageView, VideoView videoView, int position) {
        File outputImage = new File(MyApplication.getMyCacheDir(), fileName);
        if (!outputImage.exists()) {
            if (type.equals("1") || type.equals("3")) {
                Thread thread = new Thread(
                        () -> {
                            DownloadFileResult result = CommonUtil.downloadFile(getImageUrl());
                            if (result.getFileBytes() != null) {  // 图片已下载
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        result.getFileBytes(),
                                        0,
                                        result.getFileBytes().length
                                );
                                MyApplication.getFileCache().put(getImageUrl(), bitmap);
                                CommonUtil.saveFile(result.getFileBytes(), result.getFileName());
                                // Inside the lambda, this is the enclosing MediaInfo, because
                                // lambdas have no this of their own.
                                callBack.onMediaDownloaded(this, imageView, videoView, position);
                            }
                        }
                );
                thread.start();
            }
        }
        return outputImage;
    }

    /**
     * Downloads only for codes "2" and "3", fetches getVideoUrl and caches under that URL; like
     * getImage it returns before the download finishes.
     */
    public File getVideo() {
        File outputVideo = new File(MyApplication.getMyCacheDir(), fileName);
        if (!outputVideo.exists()) {
            if (type.equals("2") || type.equals("3")) {
                Thread thread = new Thread(
                        () -> {
                            DownloadFileResult result = CommonUtil.downloadFile(getVideoUrl());
                            if (result.getFileBytes() != null) {  // 已下载
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        result.getFileBytes(),
                                        0,
                                        result.getFileBytes().length
                                );
                                MyApplication.getFileCache().put(getVideoUrl(), bitmap);
                                CommonUtil.saveFile(result.getFileBytes(), result.getFileName());
                            }
                        }
                );
                thread.start();
            }
        }
        return outputVideo;
    }

    /**
     * Calls the no-argument onMediaDownloaded on the worker thread, only after a successful
     * download.
     */
    public File getVideo(MediaDownloadedCallBack callBack) {
        File outputVideo = new File(MyApplication.getMyCacheDir(), fileName);
        if (!outputVideo.exists()) {
            if (type.equals("2") || type.equals("3")) {
                Thread thread = new Thread(
                        () -> {
                            DownloadFileResult result = CommonUtil.downloadFile(getVideoUrl());
                            if (result.getFileBytes() != null) {  // 已下载
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        result.getFileBytes(),
                                        0,
                                        result.getFileBytes().length
                                );
                                MyApplication.getFileCache().put(getVideoUrl(), bitmap);
                                CommonUtil.saveFile(result.getFileBytes(), result.getFileName());
                                callBack.onMediaDownloaded();
                            }
                        }
                );
                thread.start();
            }
        }
        return outputVideo;
    }

    /**
     * Hands this MediaInfo, both views and the position to the callback on the worker thread once
     * the download has been saved.
     */
    public File getVideo(MediaDownloadedCallBack callBack,
                         PhotoView imageView, VideoView videoView, int position) {
        File outputVideo = new File(MyApplication.getMyCacheDir(), fileName);
        if (!outputVideo.exists()) {
            if (type.equals("2") || type.equals("3")) {
                Thread thread = new Thread(
                        () -> {
                            DownloadFileResult result = CommonUtil.downloadFile(getVideoUrl());
                            if (result.getFileBytes() != null) {  // 已下载
                                Bitmap bitmap = BitmapFactory.decodeByteArray(
                                        result.getFileBytes(),
                                        0,
                                        result.getFileBytes().length
                                );
                                MyApplication.getFileCache().put(getVideoUrl(), bitmap);
                                CommonUtil.saveFile(result.getFileBytes(), result.getFileName());
                                callBack.onMediaDownloaded(this, imageView, videoView, position);
                            }
                        }
                );
                thread.start();
            }
        }
        return outputVideo;
    }
}

/*
 * Callback with two onMediaDownloaded forms: one taking the media info, target photo and video
 * views and a width, and one taking no arguments.
 */
package com.dramerel.elephant.ui;

import android.widget.VideoView;

import com.github.chrisbanes.photoview.PhotoView;
import com.dramerel.elephant.model.MediaInfo;

public interface MediaDownloadedCallBack {
    void onMediaDownloaded(MediaInfo mediaInfo, PhotoView imgView, VideoView videoView, int width);

    void onMediaDownloaded();
}

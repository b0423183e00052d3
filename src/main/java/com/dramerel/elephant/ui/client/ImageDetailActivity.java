/*
 * Shows one media item full screen and saves its file to shared storage on request. initUI reads
 * the item list and the chosen index from the launching intent, and loadMedia picks the image or
 * video view by the item's type code. The download button runs downloadFileResult on a new thread
 * and reports the outcome with a toast. The video view is suspended on pause and stopped on
 * destroy, and both MediaDownloadedCallBack methods do nothing.
 */
package com.dramerel.elephant.ui.client;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.dramerel.elephant.R;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.DownloadFileResult;
import com.dramerel.elephant.model.MediaInfo;
import com.dramerel.elephant.ui.MediaDownloadedCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageDetailActivity extends AppCompatActivity implements MediaDownloadedCallBack {

    ImageView mIVImage;
    VideoView mVVVideo;
    Button mBtnDownload;
    /**
     * Position in fileList; stays 0 when the intent has no "index" extra.
     */
    int index = 0;
    ArrayList<MediaInfo> fileList;
    /**
     * The item being shown; set by loadMedia and read again by downloadFileResult for its URLs.
     */
    MediaInfo mediaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagedetail);
        initUI();
        loadMedia();
        mBtnDownload.setOnClickListener((e) -> {
            // downloadFileResult downloads over the network, so it runs off the UI thread and only
            // the toast goes back to it.
            new Thread(() -> {
                String toast = downloadFileResult() ? "已保存" : "保存失败";
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
                });
            }).start();
        });

    }

    private void initUI() {
        mIVImage = findViewById(R.id.details_img);
        mVVVideo = findViewById(R.id.details_video);
        mBtnDownload = findViewById(R.id.download);
        Intent intent = getIntent();
        index = intent.getIntExtra("index", 0);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // A missing "bundle" extra makes bundle null and throws here; the list must be
        // Serializable to travel in the bundle.
        fileList = (ArrayList) bundle.getSerializable("fileList");
    }

    private void loadMedia() {
        // An index outside the list throws IndexOutOfBoundsException.
        mediaInfo = fileList.get(index);

        // Type "1" shows an image; "2" and "3" prefer the video file, then the full image, then
        // the thumbnail; any other type shows the launcher icon.
        switch (mediaInfo.getType()) {
            case "1":
                // The thumbnail is set first so something is shown when the full image file is
                // absent; it is replaced when the full image exists.
                mIVImage.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                if (mediaInfo.getImage(this).exists()) {
                    mIVImage.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                }
                break;
            case "2":
                if (mediaInfo.getVideo(this).exists()) {
                    mVVVideo.setVisibility(View.VISIBLE);
                    mVVVideo.setVideoPath(mediaInfo.getVideo().getAbsolutePath());
                    // MediaController gives the video view on-screen play, pause and seek
                    // controls.
                    MediaController mediaController = new MediaController(this);
                    mVVVideo.setMediaController(mediaController);
                    mVVVideo.start();
                    mIVImage.setVisibility(View.GONE);
                } else if (mediaInfo.getImage(this).exists()) {
                    mVVVideo.setVisibility(View.GONE);
                    mIVImage.setVisibility(View.VISIBLE);
                    mIVImage.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                } else {
                    mVVVideo.setVisibility(View.GONE);
                    mIVImage.setVisibility(View.VISIBLE);
                    mIVImage.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                }
                break;
            case "3":
                if (mediaInfo.getVideo(this).exists()) {
                    mVVVideo.setVisibility(View.VISIBLE);
                    mIVImage.setVisibility(View.GONE);
                } else if (mediaInfo.getImage(this) != null) {
                    mVVVideo.setVisibility(View.GONE);
                    mIVImage.setVisibility(View.VISIBLE);
                    mIVImage.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                } else {
                    mVVVideo.setVisibility(View.GONE);
                    mIVImage.setVisibility(View.VISIBLE);
                    mIVImage.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                }
                break;
            default:
                mIVImage.setVisibility(View.VISIBLE);
                mVVVideo.setVisibility(View.GONE);
                mIVImage.setImageResource(R.drawable.ic_launcher);
        }
    }

    private boolean downloadFileResult() {
        boolean downloaded = false;
        String url;
        // Type "1" downloads the image URL, "2" and "3" the video URL, and any other type the
        // original URL.
        switch (mediaInfo.getType()) {
            case "1":
                url = mediaInfo.getImageUrl();
                break;
            case "2":
                url = mediaInfo.getVideoUrl();
                break;
            case "3":
                url = mediaInfo.getVideoUrl();
                break;
            default:
                url = mediaInfo.getOriUrl();
        }
        if (url == null)
            return downloaded;

        DownloadFileResult fileResult = CommonUtil.downloadFile(url);
        // A download that yields no bytes or no file name counts as a failure.
        if (fileResult.getFileBytes() == null || fileResult.getFileName() == null) {
            return downloaded;
        }
        String fileName = fileResult.getFileName();
        // The suffix is the text after the last dot, so "clip.mp4" gives "mp4"; with no dot
        // lastIndexOf gives -1 and the whole name is used.
        String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        // The default target is a Download folder inside the public Downloads directory; image and
        // video suffixes go to DCIM/Camera instead.
        File downloadsDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Download");
        if (CommonUtil.isImage(fileSuffix) || CommonUtil.isVideo(fileSuffix)) {
            downloadsDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        }

        if (!downloadsDirectory.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws and the method returns false.
            downloadsDirectory.mkdirs();
        }
        File file = new File(downloadsDirectory, fileResult.getFileName());

        try {
            // An existing file with the same name is overwritten, since FileOutputStream opens
            // without append.
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(fileResult.getFileBytes());
            } finally {
                outputStream.close();
            }
            // Set only after the write and close both succeed; an exception from the scan request
            // afterwards still leaves the result true.
            downloaded = true;

            // the static call connects to the scanner first and disconnects when done
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{String.valueOf(file)}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloaded;
    }

    @Override
    public void onMediaDownloaded(MediaInfo mediaInfo, PhotoView photoView, VideoView videoView, int position) {
    }

    @Override
    public void onMediaDownloaded() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // suspend releases the video view's playback resources while the screen is not in the
        // foreground.
        mVVVideo.suspend();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVVVideo.stopPlayback();
    }
}

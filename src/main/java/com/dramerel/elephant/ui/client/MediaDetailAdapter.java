/*
 * Builds the pages of the media viewer. Each page inflates a layout holding a PhotoView, a
 * VideoView and a download button, tags the views with the page's position, and loads the item
 * into them. currentPosition tracks which page is on screen: instantiateItem infers it from
 * whether a new page appears to the left or the right, and destroyItem corrects it at the ends of
 * the list. Only that page gets the full image or a playing video, while its neighbours fall back
 * to thumbnails. The download button saves the item's remote file on a background thread and
 * reports the outcome with a toast.
 */
package com.dramerel.elephant.ui.client;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.dramerel.elephant.R;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.DownloadFileResult;
import com.dramerel.elephant.model.MediaInfo;
import com.dramerel.elephant.ui.MediaDownloadedCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaDetailAdapter extends PagerAdapter implements MediaDownloadedCallBack {
    /**
     * Must be an Activity, because the download toast and onMediaDownloaded cast it to post work
     * to the UI thread.
     */
    private Context mContext;
    ArrayList<MediaInfo> mediaInfoArrayList;
    /**
     * -1 means no page has been created yet. After that it holds the index of the page believed to
     * be on screen, and loadMedia uses it to decide whether a page gets its full media or only its
     * thumbnail.
     */
    private int currentPosition = -1;
    private ArrayList<String > dataList;

    public MediaDetailAdapter(Context context, ArrayList<MediaInfo> mediaInfoArrayList){
        this.mContext = context;
        this.mediaInfoArrayList = mediaInfoArrayList;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of throwing.
        return mediaInfoArrayList == null ? 0 : mediaInfoArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as the page's key, so an identity
        // comparison is enough. destroyItem relies on the same fact when it casts the key back to
        // a View.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Infers the visible page from which neighbour is being built, given one offscreen page on
        // each side. Example: if position 3 is created first, currentPosition becomes 3, and
        // creating 2 or 4 leaves it at 3. After a swipe to 4 the pager creates 5, and because 5 >
        // 3 the value becomes 4.
        if (currentPosition == -1){
            currentPosition = position;
        } else {
            if (position > currentPosition){
                currentPosition = position - 1;
            } else {
                currentPosition = position + 1;
            }
        }
        MediaInfo mediaInfo = mediaInfoArrayList.get(position);
        View view = View.inflate(mContext, R.layout.mediadetail, null);
        // 图像
        PhotoView photoView = view.findViewById(R.id.media_detail);
        // 影片
        VideoView videoView = view.findViewById(R.id.media_detail_video);
        // The tags let later calls find this page's views inside the container by position, since
        // the adapter keeps no list of its pages.
        photoView.setTag("image"+ position);
        videoView.setTag("video" + position);
        loadMedia(mediaInfo, photoView, videoView, position);
        // 下载
        ImageView downloadBtn = view.findViewById(R.id.download_btn);
        // Width and height are in pixels.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
        // 处于右下角
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        // 设置组件离Parent View右边150像素，离Parent View底部100像素。
        lp.setMargins(0,0,150, 100);
        downloadBtn.setLayoutParams(lp);
        downloadBtn.setOnClickListener((v) -> {
            // The download does network and file work, so it runs off the UI thread, and the toast
            // is posted back to the UI thread.
            Thread thread = new Thread(() -> {
                String tipTxt = "";
                if (downloadFileResult(mediaInfo)){
                    tipTxt = "已保存";
                } else {
                    tipTxt = "保存失败";
                }
                String finalTipTxt = tipTxt;
                ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, finalTipTxt,Toast.LENGTH_SHORT).show());
            });
            thread.start();
        });

        // The view is added before the lookups below so findViewWithTag can also find this new
        // page.
        container.addView(view);

        // On the first page this check keeps the lookup from using index -1. The previous
        // neighbour, if it exists, is reset to its thumbnail with the video hidden, so it stops
        // showing full media once it is no longer visible.
        if (currentPosition != 0){
            PhotoView photoView1 = container.findViewWithTag("image" + (currentPosition -1));
            if (photoView1 != null) {
                photoView1.setImageURI(Uri.fromFile(mediaInfoArrayList.get(currentPosition - 1).getThumbnail()));
                photoView1.setVisibility(View.VISIBLE);
                VideoView videoView1 = container.findViewWithTag("video" + (currentPosition -1));
                videoView1.setVisibility(View.GONE);
            }
        }

        // Same reset for the next neighbour. It is skipped on the last page so the list index
        // stays within bounds.
        if (currentPosition != mediaInfoArrayList.size() - 1){
            PhotoView photoView1 = container.findViewWithTag("image" + (currentPosition + 1));
            if (photoView1 != null) {
                photoView1.setImageURI(Uri.fromFile(mediaInfoArrayList.get(currentPosition + 1).getThumbnail()));
                photoView1.setVisibility(View.VISIBLE);
                VideoView videoView1 = container.findViewWithTag("video" + (currentPosition + 1));
                videoView1.setVisibility(View.GONE);
            }
        }
        PhotoView photoView1 = container.findViewWithTag("image" + currentPosition);
        VideoView videoView1 = container.findViewWithTag("video" + currentPosition);
        // Reloads the page now believed visible, which may be an existing page, so it switches
        // from its thumbnail to the full image or video.
        loadMedia(mediaInfoArrayList.get(currentPosition), photoView1, videoView1, currentPosition);
        return view;
    }

    /**
     * Chooses what a page shows from its type code, and shows the full image or starts the video
     * only when position equals currentPosition; other pages keep their thumbnails. The getImage
     * and getVideo overloads receive this adapter together with the views and position, matching
     * onMediaDownloaded's arguments, so a later callback reruns this method for the same page. The
     * method returns early when neither view was found by tag.
     */
    private void loadMedia(MediaInfo mediaInfo, PhotoView photoView, VideoView videoView, int position){
        if (photoView == null && videoView == null){
            return;
        }
        switch (mediaInfo.getType()) {
            case "1":
                // The thumbnail goes first so the page has content while the full image is not
                // available.
                photoView.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                File image = mediaInfo.getImage(this, photoView, videoView, position);
                if (image.exists() && position == currentPosition){
                    photoView.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                }
                break;
            case "2":
                File video = mediaInfo.getVideo(this, photoView, videoView, position);
                if (video.exists() && position == currentPosition){
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(mediaInfo.getVideo().getAbsolutePath());
                    videoView.setMediaController(new MediaController(mContext));
                    videoView.start();
                    photoView.setVisibility(View.GONE);
                } else {
                    File imageF = mediaInfo.getImage(this, photoView, videoView, position);
                    if (imageF.exists() && position == currentPosition){
                        videoView.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                    } else {
                        videoView.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                    }
                }
                break;
            case "3":
                File videoF = mediaInfo.getVideo(this, photoView, videoView, position);
                // 加载影片
                if (videoF.exists() && position == currentPosition ) {
                    videoView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                } else {
                    File imageF = mediaInfo.getImage(this, photoView, videoView, position);
                    if (imageF.exists() && position == currentPosition) {
                        videoView.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                    } else {
                        videoView.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                    }
                }
                break;
            // Unknown type codes show the launcher icon.
            default:
                photoView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                photoView.setImageResource(R.drawable.ic_launcher);
                break;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // A page is destroyed once the user is two pages away from it. At the ends of the list,
        // that also signals a move the inference in instantiateItem cannot see.
        container.removeView((View) object);
        // 滑到前面
        if (position == 2 && currentPosition == 1){
            currentPosition = 0;
            // 把position滑到前面时，更新position位置的页面
            PhotoView photoView = container.findViewWithTag("image" + currentPosition);
            VideoView videoView = container.findViewWithTag("video" +currentPosition);
            loadMedia(mediaInfoArrayList.get(currentPosition), photoView, videoView, currentPosition);
            // 把position滑到前面时，更新position+1位置的页面
            PhotoView photoView1 = container.findViewWithTag("image" + (currentPosition + 1));
            if (photoView1 != null) {
                photoView1.setImageURI(Uri.fromFile(mediaInfoArrayList.get(currentPosition + 1).getThumbnail()));
                photoView1.setVisibility(View.VISIBLE);
                VideoView videoView1 = container.findViewWithTag("video" + (currentPosition + 1));
                videoView1.setVisibility(View.GONE);
            }
        }
        // 滑到后面时
        if (position == mediaInfoArrayList.size() - 3 && currentPosition == mediaInfoArrayList.size() - 2){
            currentPosition = mediaInfoArrayList.size() - 1;
            // 更新currentPosition位置的页面
            PhotoView photoView = container.findViewWithTag("image" + currentPosition);
            VideoView videoView = container.findViewWithTag("video" +currentPosition);
            loadMedia(mediaInfoArrayList.get(currentPosition), photoView, videoView, currentPosition);
            // 更新currentPosition-1位置的页面
            PhotoView photoView1 = container.findViewWithTag("image" + (currentPosition - 1));
            if (photoView1 != null) {
                photoView1.setImageURI(Uri.fromFile(mediaInfoArrayList.get(currentPosition - 1).getThumbnail()));
                photoView1.setVisibility(View.VISIBLE);
                VideoView videoView1 = container.findViewWithTag("video" + (currentPosition - 1));
                videoView1.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Saves the item's remote file. It returns true when the file was written or a file of that
     * name already exists. It returns false when there is no URL, the download gave no bytes or no
     * name, the name resolves outside the target folder, or writing failed. Type "1" uses the
     * image URL, "2" and "3" use the video URL, and anything else uses the original URL. It runs
     * on the download button's background thread.
     */
    private boolean downloadFileResult(MediaInfo mediaInfo){
        boolean res = false;
        // 获取下载地址
        String downloadUrl = null;
        switch (mediaInfo.getType()) {
            case "1":
                downloadUrl = mediaInfo.getImageUrl();
                break;
            case "2":
                downloadUrl = mediaInfo.getVideoUrl();
                break;
            case "3":
                downloadUrl = mediaInfo.getVideoUrl();
                break;
            default:
                downloadUrl = mediaInfo.getOriUrl();
                break;
        }
        if (downloadUrl != null){
            DownloadFileResult downloadRes = CommonUtil.downloadFile(downloadUrl);
            if (downloadRes.getFileBytes() != null && downloadRes.getFileName() != null){
                // 保存
                String fileExt = downloadRes.getFileName().substring(downloadRes.getFileName().lastIndexOf(".") + 1);
                // 判断是否是图片或影片
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Download");
                // Images and videos go to DCIM/Camera; other files go to a "Download" folder
                // inside the public Downloads directory. The extension is the text after the last
                // dot, such as "mp4" for "clip.mp4". With no dot, lastIndexOf gives -1, so the
                // whole name is tested.
                if (CommonUtil.isImage(fileExt) || CommonUtil.isVideo(fileExt)){
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Camera");
                }
                // If the folder cannot be created, opening the stream below throws, and the catch
                // leaves the result false.
                if(!file.exists()){
                    file.mkdirs();
                }
                File dir = file;
                file = new File(dir, downloadRes.getFileName());
                // A downloaded name containing path parts such as "../" could resolve outside the
                // chosen folder, so such names are refused.
                if (!isInsideFolder(dir, file)) {
                    return false;
                }
                // An existing file of the same name counts as saved and is not overwritten, even
                // if its content differs.
                if (!file.exists()) {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(downloadRes.getFileBytes());
                        } finally {
                            // The stream is closed even when write throws, so it is released
                            // before the catch deletes the file.
                            out.close();
                        }
                        res = true;
                        // 更新系统相册
                        // Asks the media scanner to index the new file so it appears in the
                        // gallery. The static call connects first and disconnects when done.
                        //通知系统刷新系统相册
                        MediaScannerConnection.scanFile(mContext, new String[]{String.valueOf(file)}, null, null);
                    } catch (Exception e){
                        e.printStackTrace();
                        // a part written would count as saved next time
                        if (!res) {
                            file.delete();
                        }
                    }
                } else {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Returns true only when file's canonical path lies below dir. The trailing separator stops a
     * sibling folder with the same prefix from matching: for dir /x/Camera, /x/CameraX/a.jpg fails
     * while /x/Camera/a.jpg passes. A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideFolder(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The reload is posted to the UI thread because views may only be changed there. It uses the
     * views and index it was given, so the page shows full media only if that index is still
     * currentPosition.
     */
    @Override
    public void onMediaDownloaded(MediaInfo mediaInfo, PhotoView photoView, VideoView videoView, int index) {
        ((Activity)mContext).runOnUiThread(() -> {
            loadMedia(mediaInfo, photoView, videoView, index);
        });
    }

    /**
     * This pager takes no action on the callback variant without arguments.
     */
    @Override
    public void onMediaDownloaded() {
    }

}

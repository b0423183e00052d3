/*
 * Shows the media items passed in the launching intent as a full-screen swipeable pager that opens
 * at a given index. onCreate sets the layout and the fullscreen window flag, then initUI reads the
 * list and start index from the intent and hands the list to MediaDetailAdapter, which builds,
 * loads and tracks the pages. loadMedia chooses, per item type, whether a PhotoView or a VideoView
 * shows an item, the same choice the adapter makes for its pages.
 */
package com.dramerel.elephant.ui.client;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.dramerel.elephant.R;
import com.dramerel.elephant.model.MediaInfo;

import java.util.ArrayList;

public class MediaDetailActivity extends AppCompatActivity {
    ViewPager viewPager;
    MediaInfo mediaInfo;
    int currentIndex = 0;
    ArrayList<MediaInfo> mediaInfoArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initUI();
    }

    private void initUI() {
        // The start index defaults to 0 when the intent has no "index" extra. The list must arrive
        // inside a Bundle extra named "bundle" under the key "fileList": getBundleExtra returns
        // null when that extra is missing, and the next line would then throw.
        currentIndex = getIntent().getIntExtra("index", 0);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The unchecked cast expects the serialized value to be an ArrayList of MediaInfo; any
        // other type fails here with a ClassCastException.
        mediaInfoArrayList = (ArrayList<MediaInfo>) bundle.getSerializable("fileList");
        viewPager = findViewById(R.id.view_page);
        MediaDetailAdapter mediaDetailAdapter = new MediaDetailAdapter(this, mediaInfoArrayList);
        viewPager.setAdapter(mediaDetailAdapter);
        viewPager.setPageMargin(50);
        // Keeps one page alive on each side of the visible one. MediaDetailAdapter works out the
        // visible position as a created or destroyed page's index plus or minus one, which relies
        // on this neighbour count.
        viewPager.setOffscreenPageLimit(1);
        // This is set after the adapter is attached because ViewPager limits the current item to
        // the adapter's count; an index past the end is clamped to the last page.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * 滑动中
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            /**
             * 定位完成
             */
            @Override
            public void onPageSelected(int position) {
                PhotoView photoView = viewPager.findViewWithTag("image" + position);
            }

            /**
             * 滑动状态改变
             */
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Shows one item in either the photo or the video view, chosen by its type code. For "1" it
     * loads the thumbnail, then the full image if that file exists. For "2" it plays the video
     * file when present, otherwise it shows the full image, otherwise the thumbnail. For "3" it
     * shows the video view when its file exists, otherwise the image or the thumbnail. Any other
     * code shows the launcher icon.
     */
    private void loadMedia(MediaInfo mediaInfo, PhotoView photoView, VideoView videoView){
        switch (mediaInfo.getType()) {
            case "1":
                // The thumbnail goes first so the view has content even when the full image file
                // does not exist.
                photoView.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                if (mediaInfo.getImage().exists()) {
                    photoView.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                }
                break;
            case "2":
                if (mediaInfo.getVideo().exists()) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(mediaInfo.getVideo().getAbsolutePath());
                    videoView.setMediaController(new MediaController(getApplicationContext()));
                    videoView.start();
                    photoView.setVisibility(View.GONE);
                } else {
                    if (mediaInfo.getImage().exists()){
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
                if (mediaInfo.getVideo().exists() ) {
                    videoView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                } else if (mediaInfo.getImage() != null) {
                    videoView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageURI(Uri.fromFile(mediaInfo.getImage()));
                } else {
                    videoView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageURI(Uri.fromFile(mediaInfo.getThumbnail()));
                }
                break;
            default:
                photoView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                photoView.setImageResource(R.drawable.ic_launcher);
                break;
        }
    }

}

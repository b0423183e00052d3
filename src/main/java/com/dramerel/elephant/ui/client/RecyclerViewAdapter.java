/*
 * Binds a list of media items to a RecyclerView of thumbnails and reports taps. When an item view
 * is bound, it stores its position as its id and the whole list as its tag. The adapter is
 * registered as every item view's click listener; in onClick it reads both values back and
 * forwards them to the listener set by setOnRecyclerViewItemClickListener.
 */
package com.dramerel.elephant.ui.client;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dramerel.elephant.R;
import com.dramerel.elephant.model.MediaInfo;

import java.util.ArrayList;

class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> implements
        View.OnClickListener {
    private Context context;
    private ArrayList<MediaInfo> fileList;
    private onRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = null;

    public RecyclerViewAdapter(Context context, ArrayList<MediaInfo> fileList) {
        this.context = context;
        this.fileList = fileList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mImageView; // 图片
        private MediaInfo mediaInfo = null; // 图片信息

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.show_img);
        }

        //设置itemView中的值
        public void setMediaInfo(MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;
        }
    }

    // itemView的点击事件
    public interface onRecyclerViewItemClickListener {
        /**
         * id is the tapped item's position in fileList and fileList is the full list; both are
         * read from the tapped view.
         */
        void onItemClick(View view, Integer id, ArrayList<MediaInfo> fileList);
    }

    @Override
    public void onClick(View v) {
        // Taps made before a listener is set are ignored.
        if (mOnRecyclerViewItemClickListener != null) {
            // 注意：这里使用getTag方法获取数据
            mOnRecyclerViewItemClickListener.onItemClick(v, v.getId(), (ArrayList<MediaInfo>) v.getTag());
        }
    }


    // 供activity调用的点击事件函数
    public void setOnRecyclerViewItemClickListener(onRecyclerViewItemClickListener mOnRecyclerViewItemClickListener) {
        this.mOnRecyclerViewItemClickListener = mOnRecyclerViewItemClickListener;
    }

    // 创建ViewHolder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建瀑布流项目视图
        View view = View.inflate(context, R.layout.waterfall_item, null);
        // 把视图作为参数加入到ViewHolder中
        ViewHolder holder = new ViewHolder(view);

        // A single listener, this adapter, serves every item view. The position comes from the
        // view id set in onBindViewHolder, not from the holder.
        view.setOnClickListener(this);
        return holder;
    }

    // 绑定ViewHolder
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mImageView.setImageURI(Uri.fromFile(fileList.get(position).getThumbnail()));
        holder.setMediaInfo(fileList.get(position));
        // The id is reset on each bind, so a recycled view reports the position it currently
        // shows.
        holder.itemView.setId(position);
        holder.itemView.setTag(fileList);
    }

    // 返回项目数量
    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null, since its size is read directly.
        return fileList.size();
    }


}

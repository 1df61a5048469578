/*
 * Shows downloaded videos as rows of id and file name in a RecyclerView, and reports taps to an
 * OnChapterItemClick listener by row position. A tap on the row goes to onItemClick and a tap on
 * the delete icon goes to onPracticeItemClick. The video list is held by reference, so the caller
 * sees and controls the same items.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.DownloadsActivity;
import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnChapterItemClick;
import com.telravio.eduportlms.model.DownLoadedVideo;

import java.io.Serializable;
import java.util.ArrayList;

public class DownVdoAdapter extends RecyclerView.Adapter<DownVdoAdapter.ViewHolder> implements Serializable {

    private static final String TAG = "NotiAdapter";

    /**
     * The initial empty list is replaced in the constructor by the caller's list.
     */
    private ArrayList<DownLoadedVideo> mVideos = new ArrayList<>();
    private final Context mContext;

    OnChapterItemClick listener;

    DownloadsActivity.refresh_list refresh_list_items;

    public DownVdoAdapter(Context context, ArrayList<DownLoadedVideo> items, DownloadsActivity.refresh_list refresh_list_items, OnChapterItemClick listener) {
        mVideos = items;
        mContext = context;
        this.refresh_list_items = refresh_list_items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DownVdoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.down_vdo_list_cell, parent, false);
        return new DownVdoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownVdoAdapter.ViewHolder holder, int position) {
        DownLoadedVideo downloadedVideo = mVideos.get(position);

        holder.vdo_id.setText(downloadedVideo.getVdo_id());

        holder.vdo_name.setText(downloadedVideo.getVdo_file_name());

        // The position is captured at bind time; after the caller removes a video it has to notify
        // the adapter so the remaining rows are rebound with their new indexes.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });

        // The delete icon reuses the practice callback of OnChapterItemClick, so for this adapter
        // the listener's onPracticeItemClick means delete.
        holder.iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPracticeItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView vdo_id, vdo_name;
        ImageView iv_delete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            vdo_id = itemView.findViewById(R.id.vdo_id);
            vdo_name = itemView.findViewById(R.id.vdo_name);

            iv_delete = itemView.findViewById(R.id.iv_delete);
        }
    }
}

/*
 * Shows a list of Subject rows in a RecyclerView, each with a header image loaded by Picasso and a
 * title, and passes the tapped Subject to the listener given at construction. RecyclerView calls
 * onCreateViewHolder to inflate the single_material row, ViewHolder looks up its views once, and
 * onBindViewHolder fills them for each position from the shared subjects list.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnItemClickListenerSubject;
import com.telravio.eduportlms.model.Subject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.ViewHolder> {
    /**
     * Public and read directly by getItemCount and onBindViewHolder, so any change to it needs an
     * adapter notify call before the list redraws with the new rows.
     */
    public ArrayList<Subject> subjects;
    private LayoutInflater layoutInflater;
    private Context context;
    private final OnItemClickListenerSubject listener;

    public MaterialAdapter(ArrayList<Subject> subjects, Context context,
                              OnItemClickListenerSubject listener) {
        this.subjects = subjects;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = layoutInflater.inflate(R.layout.single_material, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Subject subject = subjects.get(i);
        // Loads getHeaderImg asynchronously into the reused ImageView; Picasso ties the request to
        // that view, so a recycled holder gets the new row's image.
        Picasso.get().load(subject.getHeaderImg()).into(viewHolder.ivCategory);
        viewHolder.tvTitle.setText(subject.getTitle());

        viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(subject);
            }
        });
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        ImageView ivCategory;
        RelativeLayout rlRoot;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            ivCategory = view.findViewById(R.id.ivCategory);
            rlRoot = view.findViewById(R.id.rlRoot);
        }
    }
}

/*
 * Shows Subject entries as image-and-title cells and reports the tapped Subject to
 * OnItemClickListenerSubject. It works like MaterialAdapter but loads getImg rather than
 * getHeaderImg, inflates subject_cell_lesson, and listens for taps on the image only, not on the
 * whole cell.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnItemClickListenerSubject;
import com.telravio.eduportlms.model.Subject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.ViewHolder> {
    public ArrayList<Subject> subjects;
    private LayoutInflater layoutInflater;
    private Context context;
    private final OnItemClickListenerSubject listener;

    public SubjectAdapter(ArrayList<Subject> subjects, Context context, OnItemClickListenerSubject listener) {
        this.subjects = subjects;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = layoutInflater.inflate(R.layout.subject_cell_lesson, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Subject subject = subjects.get(i);
        Picasso.get().load(subject.getImg()).into(viewHolder.ivImage);

        // The listener is replaced on every bind so the captured subject is always the one this
        // holder now shows; taps on the title text do not trigger it.
        viewHolder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(subject);
            }
        });
        viewHolder.tvTitle.setText(subject.getTitle());
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        ImageView ivImage;

        public ViewHolder(View view) {
            super(view);
            // The view ids are categoryName and categoryImageView, so the subject_cell_lesson
            // layout must define both, or these fields stay null and binding fails.
            tvTitle = view.findViewById(R.id.categoryName);
            ivImage = view.findViewById(R.id.categoryImageView);
        }
    }
}

/*
 * Lists Quiz rows with a 1-based serial number and title, and reports a tap to OnRecyclerItemClick
 * as the row's index. onCreateViewHolder inflates single_quiz, ViewHolder caches its three views,
 * and onBindViewHolder fills them from the public quizzes list.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnRecyclerItemClick;
import com.telravio.eduportlms.model.Quiz;

import java.util.ArrayList;

public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.ViewHolder> {
    public ArrayList<Quiz> quizzes;
    private LayoutInflater layoutInflater;
    private Context context;
    private final OnRecyclerItemClick listener;

    public QuizAdapter(ArrayList<Quiz> quizzes, Context context, OnRecyclerItemClick listener) {
        this.quizzes = quizzes;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = layoutInflater.inflate(R.layout.single_quiz, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Quiz quiz = quizzes.get(i);
        viewHolder.tvTitle.setText(quiz.getTitle());
        // The serial number is the index plus one, so position 0 shows "1" and position 4 shows
        // "5"; it is rebuilt on every bind, so it follows the row's place at that bind.
        viewHolder.tvSN.setText(String.valueOf(i + 1));

        // The index is copied into a final local so the anonymous listener can capture it; the
        // listener reports the index the row had when it was last bound, not a live adapter
        // position.
        final int position = i;
        viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return quizzes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSN;
        RelativeLayout rlRoot;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvSN = view.findViewById(R.id.tvSN);
            rlRoot = view.findViewById(R.id.rlRoot);
        }
    }
}

/*
 * Displays a read-only list of QuizScore rows (title, creation text, right, wrong and unanswered
 * counts, mark and rank) with no click handling. onCreateViewHolder inflates single_quiz_score,
 * ViewHolder looks up its seven TextViews once, and onBindViewHolder copies each getter into its
 * view for the given position.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.model.QuizScore;

import java.util.ArrayList;

public class QuizScoreAdapter extends RecyclerView.Adapter<QuizScoreAdapter.ViewHolder> {
    public ArrayList<QuizScore> quizScores;
    private LayoutInflater layoutInflater;
    private Context context;

    public QuizScoreAdapter(ArrayList<QuizScore> quizScores, Context context) {
        this.quizScores = quizScores;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = layoutInflater.inflate(R.layout.single_quiz_score, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Every field is rewritten on each bind, so a recycled holder never keeps text from the
        // row it showed before.
        QuizScore quizScore = quizScores.get(i);
        viewHolder.tvTitle.setText(quizScore.getTitle());
        viewHolder.tvCreated.setText(quizScore.getCreated());
        viewHolder.tvRightAnswer.setText(quizScore.getRightAnswer());
        viewHolder.tvWrongAnswer.setText(quizScore.getWrongAnswer());
        viewHolder.tvUnanswered.setText(quizScore.getUnanswered());
        viewHolder.tvMark.setText(quizScore.getMark());
        // Rank is compared as text: exactly the string "10000" is shown as "NA", and any other
        // value is shown unchanged, so "1000" or " 10000" pass through as written. A null rank
        // throws here, since equals is called on it.
        if(quizScore.getRank().equals("10000")) {
            viewHolder.tvRank.setText("NA");
        } else {
            viewHolder.tvRank.setText(quizScore.getRank());
        }
    }

    @Override
    public int getItemCount() {
        return quizScores.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvRightAnswer, tvCreated, tvWrongAnswer, tvUnanswered, tvMark, tvRank;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvRightAnswer = view.findViewById(R.id.tvRightAnswer);
            tvCreated = view.findViewById(R.id.tvCreated);
            tvWrongAnswer = view.findViewById(R.id.tvWrongAnswer);
            tvUnanswered = view.findViewById(R.id.tvUnanswered);
            tvMark = view.findViewById(R.id.tvMark);
            tvRank = view.findViewById(R.id.tvRank);
        }
    }
}

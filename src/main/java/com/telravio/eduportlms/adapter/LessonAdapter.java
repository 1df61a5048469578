/*
 * Binds Lesson records to single_lesson rows, choosing between a video look and an attachment look
 * from the lesson type and marking finished lessons with a checkbox. Completion comes from a
 * caller-supplied map of lesson id to done flag, looked up per row on each bind. Taps on the row,
 * the notes card and the quiz card reach the OnLessonItemClick listener as the row position, which
 * indexes the same lessons list.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnLessonItemClick;
import com.telravio.eduportlms.model.Lesson;

import java.util.ArrayList;
import java.util.Map;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;

    public ArrayList<Lesson> lessons;
    private Context context;
    /**
     * Keyed by lesson id; a lesson counts as complete only when its id is present and mapped to
     * true.
     */
    private  Map<String, Boolean> progressBoolean;
    private final OnLessonItemClick listener;

    public LessonAdapter(ArrayList<Lesson> lessons, Map<String, Boolean> progressBoolean, Context context, OnLessonItemClick listener){
        this.lessons = lessons;
        this.progressBoolean = progressBoolean;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }
    @NonNull
    @Override
    public LessonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_lesson,parent,false);
        return new LessonAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LessonAdapter.ViewHolder holder, int position) {
        Lesson lesson = lessons.get(position);

        holder.clRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });

        holder.tvTitle.setText(lesson.getTitle());


        // Durations longer than three characters lose their first three, so "00:12:30" becomes
        // "12:30" before " Min" is appended; three or fewer characters are shown as they are.
        String disp_duration = lesson.getStDuration();
        if(disp_duration.length()>3){
            disp_duration = disp_duration.substring(3);
        }

        // Type 1 is drawn as a video with its duration, a notes card when an attachment is set and
        // a quiz card when the lesson has one. Any other type is drawn as a document with both
        // extra cards hidden.
        if(lesson.getType() == 1){
            holder.tvDuration.setText(disp_duration+" Min");
            // The literal text "null" counts the same as no attachment.
            if(lesson.getAttachment()!=null && !lesson.getAttachment().equals("null")){
                holder.cvNotes.setVisibility(View.VISIBLE);
            }else{
                holder.cvNotes.setVisibility(View.GONE);
            }
            if(lesson.isIs_quiz()){
                holder.cvQuiz.setVisibility(View.VISIBLE);
            }else{
                holder.cvQuiz.setVisibility(View.GONE);
            }
            holder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_video));
        }else{
            holder.tvDuration.setText("Attachment");
            holder.cvNotes.setVisibility(View.GONE);
            holder.cvQuiz.setVisibility(View.GONE);
            holder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_doc));
        }

        // Listeners are set on both cards even when they are hidden; a GONE view takes no touches,
        // so they only fire for rows that show the card.
        holder.cvNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNotesClick(position);
            }
        });

        holder.cvQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onQuizClick(position);
            }
        });


        // containsKey is checked first because get on a missing id returns null, and unboxing that
        // null in the if would throw NullPointerException.
        if(progressBoolean.containsKey(lesson.getId())){

            if(progressBoolean.get(lesson.getId())){
                holder.lessonCompletionCheckbox.setVisibility(View.VISIBLE);
            }else{
                holder.lessonCompletionCheckbox.setVisibility(View.GONE);
            }

        }else{
            holder.lessonCompletionCheckbox.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvTitle, tvDuration;
        ImageView ivThumbnail;
        CardView cvNotes, cvQuiz;

        ConstraintLayout clRoot;
        CheckBox lessonCompletionCheckbox;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.lessonTitle);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            cvNotes = itemView.findViewById(R.id.cvNotes);
            cvQuiz = itemView.findViewById(R.id.cvQuiz);
            clRoot = itemView.findViewById(R.id.clRoot);
            lessonCompletionCheckbox = itemView.findViewById(R.id.lessonCompletionCheckbox);

        }
    }
}

/*
 * Binds a list of Chapter objects to single_chapter cards in a RecyclerView, showing each
 * chapter's title, a completed-of-total count and a percentage bar. On each bind it parses the
 * chapter's scheduled date and combines it with the chapter's premium flag and the adapter-wide
 * show_premium flag. Together these pick one of three looks: open and white, greyed and locked, or
 * greyed with a schedule badge. Taps on the card and on its practice card reach the
 * OnChapterItemClick listener as the row position, which indexes the same chapters list.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.helper.DatabaseHelper;
import com.telravio.eduportlms.listener.OnChapterItemClick;
import com.telravio.eduportlms.model.Chapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;

    /**
     * Held by reference, not copied, so the caller and this adapter share the list; after changing
     * it the caller has to notify the adapter so rows and click positions match.
     */
    public ArrayList<Chapter> chapters;
    private Context context;
    private final OnChapterItemClick listener;

    private DatabaseHelper databaseHelper;
    /**
     * When false, every chapter that requires a subscription is drawn locked and greyed; changed
     * through updateSubscription.
     */
    private boolean show_premium;

    public ChapterAdapter(ArrayList<Chapter> chapters, Context context, boolean show_premium, OnChapterItemClick listener){
        this.chapters = chapters;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
        databaseHelper = new DatabaseHelper(context);
        this.show_premium = show_premium;
    }
    @NonNull
    @Override
    public ChapterAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_chapter,parent,false);
        return new ChapterAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterAdapter.ViewHolder holder, int position) {
        Chapter chapter = chapters.get(position);

        boolean premium = chapter.isSubscriptionRequired();

        String sch_date = chapter.getScheduled();

        boolean schedule = false;
        String schedule_disp = "";

        // A missing date and the literal text "null" both mean no schedule. The date is parsed as
        // yyyy-MM-dd at the start of that day, so schedule is true only for days after today; on
        // the day itself that midnight is already past and the chapter opens. The badge text is
        // the same day rewritten as dd-MM-yyyy. If parsing fails, schedule stays false and the
        // text stays empty, so the chapter shows as unscheduled.
        if(sch_date!=null && !sch_date.equals("null")){
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");
            Date date1 = null;
            try {
                date1 = format1.parse(sch_date);
                schedule_disp = format2.format(format1.parse(sch_date));
                schedule = date1.after(currentTime);
            } catch (ParseException e) {
                e.printStackTrace();

            }

        }

        // setOnClickListener also makes the card clickable, so it runs before the branch below,
        // whose setClickable(false) would otherwise be undone; the position is the one captured at
        // this bind.
        holder.cvRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });



        holder.tvTitle.setText(chapter.getTitle());
        int progress = chapter.getProgress();
        holder.tvProgress.setText(progress + "/" + chapter.getChild_count() + " Completed");


        // Float maths keeps the fraction until the cast, which then truncates: 3 of 7 done gives
        // 300/7 = 42.86, shown as 42.
        int progressPercent = (int) ((progress*100.0f)/chapter.getChild_count());
        holder.pbChapter.setProgress(progressPercent);

        holder.mcv_practice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPracticeItemClick(position);
            }
        });

        // Every branch sets visibility, clickability, focus and colour of both cards, because a
        // recycled holder keeps whatever the previous chapter left on it.
        if(premium) {
            // The schedule badge only appears for premium chapters the user may open; non-premium
            // chapters never show it and stay open.
            if(show_premium){
                holder.ivLock.setVisibility(View.GONE);

                if(schedule){
                    holder.cvSchedule.setVisibility(View.VISIBLE);
                    holder.tvSchedule.setText(schedule_disp);
                    holder.cvRoot.setCardBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                    holder.mcv_practice.setCardBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                    holder.cvRoot.setClickable(false);
                    holder.mcv_practice.setClickable(false);
                    holder.cvRoot.setFocusable(false);
                    holder.mcv_practice.setFocusable(false);
                }else{
                    holder.cvSchedule.setVisibility(View.GONE);
                    holder.cvRoot.setClickable(true);
                    holder.mcv_practice.setClickable(true);
                    holder.cvRoot.setFocusable(true);
                    holder.mcv_practice.setFocusable(true);
                    holder.cvRoot.setCardBackgroundColor(context.getResources().getColor(R.color.white));
                    holder.mcv_practice.setCardBackgroundColor(context.getResources().getColor(R.color.white));
                }
            }else{
                holder.cvSchedule.setVisibility(View.GONE);
                holder.ivLock.setVisibility(View.VISIBLE);

                holder.tvSchedule.setText(schedule_disp);
                holder.cvRoot.setCardBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                holder.mcv_practice.setCardBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                holder.cvRoot.setClickable(false);
                holder.mcv_practice.setClickable(false);
                holder.cvRoot.setFocusable(false);
                holder.mcv_practice.setFocusable(false);
            }

        }else{
            holder.ivLock.setVisibility(View.GONE);
            holder.cvSchedule.setVisibility(View.GONE);
            holder.cvRoot.setClickable(true);
            holder.mcv_practice.setClickable(true);
            holder.cvRoot.setFocusable(true);
            holder.mcv_practice.setFocusable(true);
            holder.cvRoot.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            holder.mcv_practice.setCardBackgroundColor(context.getResources().getColor(R.color.white));
        }



    }



    @Override
    public int getItemCount() {
        return chapters.size();
    }

    /**
     * Only stores the flag; rows already bound keep their old look until the caller triggers a
     * rebind.
     */
    public void updateSubscription(boolean show_premium){
        this.show_premium = show_premium;
    }

    /**
     * Looks up the row's views once so each bind can set them without searching the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvTitle,tvProgress, tvSchedule;

        ProgressBar pbChapter;

        ConstraintLayout clRoot;

        CardView mcv_practice,cvRoot,cvSchedule;

        ImageView ivLock;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSchedule = itemView.findViewById(R.id.tvSchedule);
            tvProgress = itemView.findViewById(R.id.tvProgress);
            pbChapter = itemView.findViewById(R.id.pbChapter);
            clRoot = itemView.findViewById(R.id.clRoot);
            mcv_practice = itemView.findViewById(R.id.mcv_practice);
            cvRoot = itemView.findViewById(R.id.cvRoot);
            cvSchedule = itemView.findViewById(R.id.cvSchedule);
            ivLock = itemView.findViewById(R.id.ivLock);
        }
    }
}

/*
 * Renders Schedule entries as cards whose title suffix, details source, thumbnail and colour pair
 * are chosen from getType. A tap on the card reports the bind-time index to OnRecyclerItemClick,
 * while the two buttons launch an ACTION_VIEW intent through the stored Context for the row's
 * getYt or getZoom URL text. onCreateViewHolder inflates single_schedule, ViewHolder caches the
 * eight views, and onBindViewHolder sets the views per type because one holder can be reused for
 * rows of different types.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnRecyclerItemClick;
import com.telravio.eduportlms.model.Schedule;

import java.util.ArrayList;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {
    public ArrayList<Schedule> schedules;
    private LayoutInflater layoutInflater;
    private Context context;
    private final OnRecyclerItemClick listener;

    public ScheduleAdapter(ArrayList<Schedule> schedules, Context context, OnRecyclerItemClick listener) {
        this.schedules = schedules;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = layoutInflater.inflate(R.layout.single_schedule, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // The index is copied to a final local for the card listener, so a tap reports the index
        // this row had when it was last bound.
        final int position = i;
        final Schedule schedule = schedules.get(i);
        // Starts empty, so a type outside 0 to 5 gives an empty title; such a type also leaves
        // chapter, details, thumbnail, colours and button visibility as the recycled holder last
        // had them.
        String title = "";
        // Types 0 to 3 show getItemTitle in the details line while 4 and 5 show getDetails; 1 and
        // 2 share one drawable and colour pair and differ only in the title suffix. For example a
        // type 1 row with subject "Math" gets the title "Math | Attend Chapter Quiz".
        switch (schedule.getType()) {
            case 0:
                title = schedule.getSubject() + " | Watch Video";
                viewHolder.tvChapter.setText(schedule.getChapter());
                viewHolder.tvDetails.setText(schedule.getItemTitle());
                viewHolder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_video));
                viewHolder.vBorder.setBackgroundColor(context.getResources().getColor(R.color.scheduleDark1));
                viewHolder.llRoot.setBackgroundColor(context.getResources().getColor(R.color.scheduleLight1));

                // The buttons are hidden explicitly in each branch from 0 to 4, since a holder
                // reused from a type 5 row may still have them visible.
                viewHolder.btnYt.setVisibility(View.GONE);
                viewHolder.btnZoom.setVisibility(View.GONE);
                break;
            case 1:
                title = schedule.getSubject() + " | Attend Chapter Quiz";
                viewHolder.tvChapter.setText(schedule.getChapter());
                viewHolder.tvDetails.setText(schedule.getItemTitle());
                viewHolder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_quiz));
                viewHolder.vBorder.setBackgroundColor(context.getResources().getColor(R.color.scheduleDark2));
                viewHolder.llRoot.setBackgroundColor(context.getResources().getColor(R.color.scheduleLight2));

                viewHolder.btnYt.setVisibility(View.GONE);
                viewHolder.btnZoom.setVisibility(View.GONE);
                break;
            case 2:
                title = schedule.getSubject() + " | Attend Video Quiz";
                viewHolder.tvChapter.setText(schedule.getChapter());
                viewHolder.tvDetails.setText(schedule.getItemTitle());
                viewHolder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_quiz));
                viewHolder.vBorder.setBackgroundColor(context.getResources().getColor(R.color.scheduleDark2));
                viewHolder.llRoot.setBackgroundColor(context.getResources().getColor(R.color.scheduleLight2));

                viewHolder.btnYt.setVisibility(View.GONE);
                viewHolder.btnZoom.setVisibility(View.GONE);
                break;
            case 3:
                title = schedule.getSubject() + " | Attend Exam";
                viewHolder.tvChapter.setText(schedule.getChapter());
                viewHolder.tvDetails.setText(schedule.getItemTitle());
                viewHolder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_quiz));
                viewHolder.vBorder.setBackgroundColor(context.getResources().getColor(R.color.scheduleDark4));
                viewHolder.llRoot.setBackgroundColor(context.getResources().getColor(R.color.scheduleLight4));

                viewHolder.btnYt.setVisibility(View.GONE);
                viewHolder.btnZoom.setVisibility(View.GONE);
                break;
            case 4:
                title = schedule.getSubject() + " | Home Work";
                viewHolder.tvChapter.setText(schedule.getChapter());
                viewHolder.tvDetails.setText(schedule.getDetails());
                viewHolder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_doc));
                viewHolder.vBorder.setBackgroundColor(context.getResources().getColor(R.color.scheduleDark3));
                viewHolder.llRoot.setBackgroundColor(context.getResources().getColor(R.color.scheduleLight3));

                viewHolder.btnYt.setVisibility(View.GONE);
                viewHolder.btnZoom.setVisibility(View.GONE);
                break;
            case 5:
                title = schedule.getSubject() + " | Live Discussion";
                viewHolder.tvChapter.setText(schedule.getChapter());
                viewHolder.tvDetails.setText(schedule.getDetails());
                viewHolder.ivThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.lesson_thumbnail_video));
                viewHolder.vBorder.setBackgroundColor(context.getResources().getColor(R.color.scheduleDark5));
                viewHolder.llRoot.setBackgroundColor(context.getResources().getColor(R.color.scheduleLight5));

                // The link is compared with the literal text "null", which hides the button; any
                // other text, empty included, shows it. A null value from getYt throws here.
                if(!schedule.getYt().equals("null")) {
                    viewHolder.btnYt.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btnYt.setVisibility(View.GONE);
                }

                // The Zoom link gets the same test separately, so a row can show either button,
                // both or neither.
                if(!schedule.getZoom().equals("null")) {
                    viewHolder.btnZoom.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btnZoom.setVisibility(View.GONE);
                }
                break;
        }

        // Both button listeners are attached for every type, but a tap reaches them only while the
        // button is visible, which only the type 5 branch turns on.
        viewHolder.btnYt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = schedule.getYt();
                Intent i = new Intent(Intent.ACTION_VIEW);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the stored Context even when
                // it is not an Activity, which Android otherwise rejects with an exception.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The text is parsed as it is; if no installed app handles the resulting URI,
                // startActivity throws ActivityNotFoundException, which is not caught here.
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        });

        viewHolder.btnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = schedule.getZoom();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        });

        viewHolder.tvTitle.setText(title);
        // Only the card's root LinearLayout carries the item callback; the buttons inside it
        // handle their own taps.
        viewHolder.llRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvChapter, tvDetails;
        LinearLayout llRoot;
        View vBorder;
        ImageView ivThumbnail;
        Button btnZoom, btnYt;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvChapter = view.findViewById(R.id.tvChapter);
            tvDetails = view.findViewById(R.id.tvDetails);
            llRoot = view.findViewById(R.id.llRoot);
            vBorder = view.findViewById(R.id.vBorder);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
            btnZoom = view.findViewById(R.id.btnZoom);
            btnYt = view.findViewById(R.id.btnYt);
        }
    }
}

/*
 * Binds Exam records to single_exam cards, each showing title, start, end and duration lines plus
 * a status label. The numeric status picks the card's state: 0 is greyed to half opacity and
 * disabled, while 1 and 2 are fully opaque and enabled, labelled live and ended. Card colours
 * cycle through four fixed values by row index. Taps on the root layout go to the
 * OnRecyclerItemClick listener as the row position.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnRecyclerItemClick;
import com.telravio.eduportlms.model.Exam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExamAdapter extends RecyclerView.Adapter<ExamAdapter.ViewHolder>{

    private LayoutInflater layoutInflater;

    public ArrayList<Exam> exams;
    private Context context;
    private final OnRecyclerItemClick listener;

    public ExamAdapter(ArrayList<Exam> exams, Context context, OnRecyclerItemClick listener){
        this.exams = exams;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }
    @NonNull
    @Override
    public ExamAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_exam,parent,false);
        return new ExamAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ExamAdapter.ViewHolder holder, int position) {
        Exam exam = exams.get(position);
        holder.tvTitle.setText(exam.getTitle());
        // From and To are shown as the raw strings from the model, without reformatting.
        holder.tvFrom.setText("From : "+exam.getFrom());
        holder.tvTo.setText("To : "+exam.getTo());
        holder.tvDuration.setText("Duration : "+exam.getDuration()+" minutes");

        // A disabled view keeps its click listener but does not perform the click, which is how a
        // scheduled exam is kept from opening.
        if(exam.getStatus() == 0){
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
            holder.itemView.setEnabled(false);
            holder.rlRoot.setEnabled(false);

            holder.itemView.setAlpha(.5f);

            holder.tvStatus.setText("Scheduled");
        }else if(exam.getStatus() == 1){
            holder.itemView.setClickable(true);
            holder.itemView.setFocusable(true);
            holder.itemView.setEnabled(true);
            holder.rlRoot.setEnabled(true);

            holder.itemView.setAlpha(1f);

            holder.tvStatus.setText("Live");
        }else if(exam.getStatus() == 2){
            holder.itemView.setClickable(true);
            holder.itemView.setFocusable(true);
            holder.itemView.setEnabled(true);
            holder.rlRoot.setEnabled(true);

            holder.itemView.setAlpha(1f);

            holder.tvStatus.setText("Ended");
        }

        // The click listener is on rlRoot, not itemView, so rlRoot is enabled and disabled with
        // itemView above.
        holder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });

        // Colours repeat every four rows. Position 3 gives 4%4 = 0 (#29B6F6), position 2 gives
        // (3-3)%4 = 0 (#29D0A8) and position 1 gives (2-2)%4 = 0 (#F65053). Position 0 gives 1, -2
        // and -1, since Java's % keeps the sign of the left side, so it falls to #594CF5. Position
        // 4 starts the cycle again.
        if((position+1)%4==0){
            holder.cvRoot.setCardBackgroundColor(Color.parseColor("#29B6F6"));
        }else if((position+1-3)%4==0){
            holder.cvRoot.setCardBackgroundColor(Color.parseColor("#29D0A8"));
        }else if((position+1-2)%4==0) {
            holder.cvRoot.setCardBackgroundColor(Color.parseColor("#F65053"));
        }else{
            holder.cvRoot.setCardBackgroundColor(Color.parseColor("#594CF5"));
        }

    }

    /**
     * Parses text in yyyy-MM-dd HH:mm:ss form; on a ParseException it prints the stack trace and
     * returns null, so callers must handle a null Date.
     */
    private Date convertDate(String from){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(from);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public int getItemCount() {
        return exams.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvTitle, tvDuration,tvFrom,tvTo,tvStatus;
        RelativeLayout rlRoot;
        CardView cvRoot;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            rlRoot = itemView.findViewById(R.id.rlRoot);
            tvFrom = itemView.findViewById(R.id.tvFrom);
            tvTo = itemView.findViewById(R.id.tvTo);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            cvRoot = itemView.findViewById(R.id.cvRoot);


        }
    }
}

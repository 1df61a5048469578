/*
 * Shows a list of HomeAlert texts in single_home_alert rows of a RecyclerView. A tap on a row's
 * root layout goes to the OnRecyclerItemClick listener as that row's position, which indexes the
 * same homeAlerts list.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnRecyclerItemClick;
import com.telravio.eduportlms.model.HomeAlert;

import java.util.ArrayList;

public class HomeAlertAdapter  extends RecyclerView.Adapter<HomeAlertAdapter.ViewHolder> {
    private LayoutInflater layoutInflater;

    /**
     * Public and held by reference, so the caller changes it directly and must notify the adapter
     * afterwards for counts and click positions to stay in step.
     */
    public ArrayList<HomeAlert> homeAlerts;
    private Context context;
    private final OnRecyclerItemClick listener;

    public HomeAlertAdapter(ArrayList<HomeAlert> homeAlerts, Context context, OnRecyclerItemClick listener){
        this.homeAlerts = homeAlerts;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }
    @NonNull
    @Override
    public HomeAlertAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_home_alert,parent,false);
        return new HomeAlertAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeAlertAdapter.ViewHolder holder, int position) {
        HomeAlert homeAlert = homeAlerts.get(position);
        holder.tvContent.setText(homeAlert.getContent());

        // The listener is replaced on each bind, so a recycled row always reports the position it
        // was last bound to.
        holder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return homeAlerts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvContent;
        RelativeLayout rlRoot;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvContent = itemView.findViewById(R.id.tvContent);
            rlRoot = itemView.findViewById(R.id.rlRoot);

        }
    }
}

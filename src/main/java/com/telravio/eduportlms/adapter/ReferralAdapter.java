/*
 * Lists Referral rows with name, creation text, a premium badge and the premium course text,
 * without click handling. onCreateViewHolder inflates single_referral, ViewHolder caches four
 * views, and onBindViewHolder sets each from the public referrals list.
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
import com.telravio.eduportlms.model.Referral;

import java.util.ArrayList;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.ViewHolder> {
    public ArrayList<Referral> referrals;
    private LayoutInflater layoutInflater;
    private Context context;

    public ReferralAdapter(ArrayList<Referral> referrals, Context context) {
        this.referrals = referrals;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = layoutInflater.inflate(R.layout.single_referral, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Referral referral = referrals.get(i);
        viewHolder.tvName.setText(referral.getName());
        viewHolder.tvCreated.setText(referral.getCreated());

        // Both branches set visibility because holders are recycled: without the GONE branch a
        // non-premium row could keep the badge of a premium row bound earlier. The badge depends
        // only on isPremium, not on the course text below, so the two are set independently.
        if(referral.isPremium()) {
            viewHolder.ivPremium.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivPremium.setVisibility(View.GONE);
        }

        // The text "null" means no premium courses; tvPremium is cleared then, so a recycled
        // holder does not show the previous row's courses.
        if(!referral.getPremium_courses().equals("null")) {
            // The test calls equals on getPremium_courses, so a null value, as opposed to the text
            // "null", throws before either branch runs.
            viewHolder.tvPremium.setText(referral.getPremium_courses());
        } else {
            viewHolder.tvPremium.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return referrals.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPremium;
        TextView tvName, tvPremium, tvCreated;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvPremium = view.findViewById(R.id.tvPremium);
            tvCreated = view.findViewById(R.id.tvCreated);
            ivPremium = view.findViewById(R.id.ivPremium);
        }
    }
}

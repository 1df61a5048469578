package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telravio.eduportlms.R;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private final List<String> items;
    private final int mResource;
    private final LayoutInflater mInflater;

    // Constructor to initialize context, layout resource id and list of items
    public CustomSpinnerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List objects) {
        super(context, resource, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        items = objects;
    }

    // Override getDropDownView to customize dropdown view
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    // Override getView to customize item view
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    // Method to create and return item view
    private View createItemView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so the given layout
        // must contain tvSpinner.
        final View view = mInflater.inflate(mResource, parent, false);
        String item = items.get(position); // Get current item at position
        TextView tvSpinner = view.findViewById(R.id.tvSpinner);
        tvSpinner.setText(item);
        return view;
    }
}

/*
 * Feeds poster images to an auto image slider: each page loads its SliderItem's image with Picasso
 * and reports taps to the OnRecyclerItemClick listener by page position. The item list starts
 * empty and changes only through renewItems, deleteItem and addItem, each of which calls
 * notifyDataSetChanged so the slider redraws.
 */
package com.telravio.eduportlms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telravio.eduportlms.R;
import com.telravio.eduportlms.listener.OnRecyclerItemClick;
import com.telravio.eduportlms.model.SliderItem;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HomeSliderAdapter extends SliderViewAdapter<HomeSliderAdapter.SliderAdapterVH> {

    private Context context;
    private OnRecyclerItemClick listener;

    private List<SliderItem> mSliderItems = new ArrayList<>();

    public HomeSliderAdapter(Context context, OnRecyclerItemClick listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the passed list itself, so later addItem and deleteItem calls change the caller's list
     * too.
     */
    public void renewItems(List<SliderItem> sliderItems) {
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    /**
     * Removes by index; an index outside 0 to getCount()-1 throws IndexOutOfBoundsException.
     */
    public void deleteItem(int position) {
        this.mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(SliderItem sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        // Inflated with a null parent, so layout_ attributes on the layout's root are not applied
        // as layout parameters here.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_poster, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, int position) {
        SliderItem sliderItem = mSliderItems.get(position);

        // Picasso loads the image off the main thread and sets it into ivPoster when it is ready.
        Picasso.get().load(sliderItem.getImg()).into(viewHolder.ivPoster);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);

            }
        });
    }

    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return mSliderItems.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {
        View itemView;
        ImageView ivPoster;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.ivPoster);
            this.itemView = itemView;
        }
    }

}

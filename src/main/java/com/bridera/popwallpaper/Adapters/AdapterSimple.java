/*
 * Shows a strip of image tiles with single selection. The selected tile is marked selected and,
 * when selectable is on, shows its cancel icon. The tap handler moves selectedPos and asks
 * RecyclerView to rebind the old and new positions, so onBindViewHolder works out the visual state
 * again rather than changing it in place. The public layout and selectable fields are read at
 * create and bind time, so set them before the list is shown.
 */
package com.bridera.popwallpaper.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridera.popwallpaper.Models.Simple;
import com.bridera.popwallpaper.R;

import java.util.ArrayList;

public class AdapterSimple extends RecyclerView.Adapter<AdapterSimple.MyViewHolder> {
    private ArrayList<Simple> items;
    private Context context;

    public String request = null;
    public int page;

    public Integer layout = R.layout.adapter_simple;
    public Boolean selectable = false;

    /**
     * Index of the selected tile, or NO_POSITION when none is selected. Only the tap handler and
     * unselect change it.
     */
    private int selectedPos = RecyclerView.NO_POSITION;

    public interface OnItemClickListener {
        void onItemClick(View view, Simple obj, int pos);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterSimple(Context context, ArrayList<Simple> items) {
        this.context = context;
        this.items = items;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView cancel;


        MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            cancel = (ImageView)view.findViewById(R.id.cancel);
        }
    }

    @Override
    public AdapterSimple.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new AdapterSimple.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AdapterSimple.MyViewHolder holder, final int position) {

        holder.itemView.setSelected(selectedPos == position);
        final Simple w = items.get(position);
        // When selectable is false, the cancel icon keeps whatever visibility the layout or an
        // earlier bind gave it.
        if(selectable) {
            if (selectedPos == position) {
                holder.cancel.setVisibility(View.VISIBLE);
            }
            else{
                holder.cancel.setVisibility(View.GONE);
            }
        }

        Glide.with(context)
                .load(w.image)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The old position is redrawn first. Tapping the already selected tile keeps it
                // selected and still reports the click. Example: with selectedPos 2, a tap on 5
                // rebinds 2 and 5 and reports position 5.
                notifyItemChanged(selectedPos);
                if (selectedPos != position) {
                    selectedPos = position;
                    notifyItemChanged(selectedPos);
                }

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, w, position);
                }
            }
        });


    }

    /**
     * Clears the selection but rebinds only pos, so callers pass the position that was selected in
     * order to clear its marker.
     */
    public void unselect(int pos) {
        selectedPos = RecyclerView.NO_POSITION;
        notifyItemChanged(pos);
    }

    public void setItems(ArrayList<Simple> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}

/*
 * Shows effect tiles with a lock badge on premium items when the adapter's isPremium is false, and
 * a single selection that a second tap clears. Each tap updates selectedPos and asks RecyclerView
 * to rebind the affected positions. It then reports the item to the listener with isEmpty set to
 * false for a new selection and true for a clearing tap. unlock and unselect let the caller reset
 * the selection from outside.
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
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.R;

import java.util.ArrayList;

public class AdapterVFX extends RecyclerView.Adapter<AdapterVFX.MyViewHolder> {
    private ArrayList<Content> items;
    private Context context;
    public String request = null;
    public int page;
    /**
     * Set once at construction. When true, every lock badge is hidden.
     */
    private boolean isPremium;

    private int selectedPos = RecyclerView.NO_POSITION;

    public interface OnItemClickListener {
        void onItemClick(View view, Content obj, int pos);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterVFX(Context context, ArrayList<Content> items, boolean isPremium) {
        this.context = context;
        this.items = items;
        this.isPremium = isPremium;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView locked;
        private ImageView cancel;

        MyViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.image);
            locked = (ImageView) view.findViewById(R.id.locked);
            cancel = (ImageView) view.findViewById(R.id.cancel);

        }
    }

    @Override
    public AdapterVFX.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_vfx, parent, false);
        return new AdapterVFX.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AdapterVFX.MyViewHolder holder, final int position) {
        holder.itemView.setSelected(selectedPos == position);
        final Content w = items.get(position);
        if (isPremium == false && w.isPremium == true)
            holder.locked.setVisibility(View.VISIBLE);
        else holder.locked.setVisibility(View.GONE);

        if (selectedPos == position) {
            holder.cancel.setVisibility(View.VISIBLE);
        }
        else{
            holder.cancel.setVisibility(View.GONE);
        }

        Glide.with(context)
                .load(w.preview_image_small)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The old selection is redrawn first in both branches. Example: with selectedPos
                // 1, a tap on 4 rebinds 1 and 4 and reports isEmpty false. A second tap on 4
                // rebinds 4, clears the selection and reports isEmpty true.
                notifyItemChanged(selectedPos);
                if (selectedPos != position) {
                    selectedPos = position;
                    notifyItemChanged(selectedPos);
                    if (mOnItemClickListener != null) {
                        // isEmpty is written on the Content object itself and only when a listener
                        // is set, so without a listener the flag keeps its old value.
                        w.isEmpty = false;
                        mOnItemClickListener.onItemClick(v, w, position);
                    }
                } else {
                    selectedPos = RecyclerView.NO_POSITION;
                    notifyItemChanged(selectedPos);
                    if (mOnItemClickListener != null) {
                        w.isEmpty = true;
                        mOnItemClickListener.onItemClick(v, w, position);
                    }
                }
            }
        });

    }

    /**
     * Clears the lock on the item at pos and clears the selection, then rebinds only pos. A
     * different tile that was selected keeps its cancel icon until it is rebound.
     */
    public void unlock(int pos) {
        selectedPos = RecyclerView.NO_POSITION;
        items.get(pos).isPremium = false;
        notifyItemChanged(pos);
    }

    public void unselect(int pos) {
        selectedPos = RecyclerView.NO_POSITION;
        notifyItemChanged(pos);
    }

    /**
     * Replacing the list keeps selectedPos, so the same index stays marked in the new list until
     * unselect is called.
     */
    public void setItems(ArrayList<Content> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


}

/*
 * Shows each category as a tile with a Glide-loaded image and its title, and opens
 * CategoryActivity for the tapped category. RecyclerView inflates adapter_category once per holder
 * in onCreateViewHolder, then onBindViewHolder fills that holder from the list entry at the given
 * position, and getItemCount bounds that position. The constructor keeps the caller's list by
 * reference, so the caller's later changes show up once the RecyclerView is notified.
 */
package com.bridera.popwallpaper.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridera.popwallpaper.Activitys.CategoryActivity;
import com.bridera.popwallpaper.Models.Category;
import com.bridera.popwallpaper.R;

import java.util.ArrayList;

public class AdapterCategory extends RecyclerView.Adapter<AdapterCategory.MyViewHolder> {
    private ArrayList<Category> categories;
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(View view, Category obj, int pos);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterCategory(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private RelativeLayout box;

        MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            box = (RelativeLayout) view.findViewById(R.id.box);
        }
    }

    @Override
    public AdapterCategory.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category, parent, false);
        return new AdapterCategory.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AdapterCategory.MyViewHolder holder, final int position) {


        // The placeholder shows until the image arrives, centerCrop fills the tile, and AUTOMATIC
        // lets Glide choose what to keep in its disk cache.
        Glide.with(context)
                .load(categories.get(position).getImage())
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.image);
        holder.title.setText(categories.get(position).getTitle());

        // The handler reads the list again at the bound position when tapped. It sends that
        // entry's title, alias and tags as the extras category, category_alias and category_tags,
        // so the list must still hold an entry at that index.
        holder.box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent(context, CategoryActivity.class);
                    intent.putExtra("category", categories.get(position).title);
                    intent.putExtra("category_alias", categories.get(position).alias);
                    intent.putExtra("category_tags", categories.get(position).tags);
                    context.startActivity(intent);
            }
        });

    }


    @Override
    public int getItemCount() {
        return categories.size();
    }


}

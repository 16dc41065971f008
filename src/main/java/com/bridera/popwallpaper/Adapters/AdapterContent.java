/*
 * Lists wallpaper content as a grid or a horizontal row of preview tiles, each with a like count,
 * a favorite heart and a lock badge. onBindViewHolder reads favorite state from the DBHelper
 * instance and flips it when the tile's colored layout is tapped, then sends a like vote through
 * MyApplication. Tapping the image opens CarouselActivity with part of the list: in search mode
 * only the tapped item plus a search request, otherwise the items from the tapped item's page and
 * its two neighbouring pages. Callers set request, requestSearch and isHorizontal directly on the
 * public fields, and isHorizontal must be set before holders are created.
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
import com.bridera.popwallpaper.Activitys.CarouselActivity;
import com.bridera.popwallpaper.Activitys.MyApplication;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;

import java.util.ArrayList;

public class AdapterContent extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Content> items;
    private Context context;
    public String request = null;
    public String requestSearch = null;
    public int page;
    public Boolean isHorizontal = false;
    public Boolean isSimple = false;
    protected DBHelper dbHelper;

    public interface OnItemClickListener {
        void onItemClick(View view, Content obj, int pos);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterContent(Context context, ArrayList<Content> items) {
        this.context = context;
        this.items = items;
        // DBHelper.getInstance supplies the favorites store that every bind and every tap reads
        // and writes.
        dbHelper = DBHelper.getInstance(context);
    }

     class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView locked;
        private ImageView favorites;
        private TextView info;
        private RelativeLayout relativeLayout;

        MyViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.image);
            locked = (ImageView) view.findViewById(R.id.locked);
            info = (TextView) view.findViewById(R.id.info);
            favorites = (ImageView) view.findViewById(R.id.favorites);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutColor);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (isHorizontal) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_content_horizontal, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_content, parent, false);
        }
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
        final Content w = items.get(position);
        final MyViewHolder holder = (MyViewHolder) vh;
        // The badge shows when ads are on and the item is either premium while locking is on, or
        // premium-locked by itself. With NO_ADS set it is always hidden.
        if ((Constant.NO_ADS == false && Constant.NO_LOCK == false && w.isPremium == true) || (Constant.NO_ADS == false && w.isPremiumLock == true))
            holder.locked.setVisibility(View.VISIBLE);
        else holder.locked.setVisibility(View.GONE);

        holder.info.setText(w.count_likes);
        // Favorite state is keyed by uuid_type, while the vote below uses uuid and kind.
        if (dbHelper.isFavorite(w.uuid_type)) {
            holder.favorites.setImageResource(R.drawable.ic_baseline_favorite);
        } else {
            holder.favorites.setImageResource(R.drawable.ic_baseline_favorite_border);
        }
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon comes from a fresh isFavorite read after the toggle rather than from a
                // guess at its outcome. The vote request goes out on every tap, whether the item
                // became a favorite or stopped being one.
                dbHelper.toggleFavorite(w.uuid_type);
                if (dbHelper.isFavorite(w.uuid_type)) {
                    holder.favorites.setImageResource(R.drawable.ic_baseline_favorite);
                } else {
                    holder.favorites.setImageResource(R.drawable.ic_baseline_favorite_border);
                }
                MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_LIKE, w.uuid, w.kind);
            }
        });

        Glide.with(context)
                .load(w.preview_image_list)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(context, CarouselActivity.class);

                int pos = 0;
                int page = 0;

                // In search mode the carousel gets a one-item list at position 0 and page 0, and
                // request_search gets this item's uuid appended as a search parameter.
                if (requestSearch != null) {
                    ArrayList<Content> array = new ArrayList<>();
                    array.add(w);
                    intent.putExtra("array", array);
                    intent.putExtra("request_search", requestSearch + "&search=" + w.uuid);

                    pos = 0;
                    page = 0;
                    intent.putExtra("POSITION", pos);
                    intent.putExtra("page", page);
                } else {
                    // pos counts only the copied items, so it ends as the tapped item's index
                    // within the copy, and page ends as the last copied item's page plus one.
                    // Example: pages [0,0,1,1,2,2,3] and a tap at position 5 (page 2) copy
                    // positions 2 to 6, giving pos 3 and page 4. If several copied items share the
                    // tapped uuid, pos lands on the last of them.
                    pos = position;
                    page = 0;
                    ArrayList<Content> array = new ArrayList<>();
                    int i = 0;
                    // pass only items from the clicked item's page and its neighbouring pages
                    for (Content item : items) {
                        if (item.page == w.page || item.page == w.page + 1 || item.page == w.page - 1) {
                            array.add(item);
                            if (item.uuid.equals(w.uuid))
                                pos = i;
                            i++;
                            page = item.page + 1;
                        }
                    }
                    intent.putExtra("POSITION", pos);
                    intent.putExtra("array", array);
                    intent.putExtra("page", page);
                    intent.putExtra("request", request);
                }

                // Both branches end here. The type comes from the tapped item, and the carousel
                // starts from the adapter's context.
                intent.putExtra("type",w.type);
                context.startActivity(intent);


            }
        });

    }

    /**
     * Swaps in the new list by reference and rebinds every row, so the favorite icons and lock
     * badges are worked out again.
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

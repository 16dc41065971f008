/*
 * Feeds the auto image slider with slides that are either a looping video or a Glide image, chosen
 * per slide by whether the URL contains .mp4. renewItems, addItem and deleteItem each change
 * mSliderItems and then call notifyDataSetChanged, so the slider rebinds every slide. Each holder
 * turns audio focus off once when it is built, and onBindViewHolder switches between its video and
 * image views.
 */
package com.bridera.popwallpaper.Adapters;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bridera.popwallpaper.Models.SliderItem;
import com.bridera.popwallpaper.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterSlider extends SliderViewAdapter<AdapterSlider.SliderAdapterVH>{

    /**
     * Starts empty, so getCount is 0 before renewItems. After renewItems it is the caller's own
     * list, so addItem and deleteItem change that list too.
     */
    private List<SliderItem> mSliderItems = new ArrayList<>();
    private Context context;

    public AdapterSlider(Context context) {
        this.context = context;
    }

    public void renewItems(List<SliderItem> sliderItems) {
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    /**
     * position must be an index in the current list, or remove throws IndexOutOfBoundsException.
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
        // Inflated without a parent, so the layout_ attributes on the item layout's root are not
        // applied.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        final SliderItem sliderItem = mSliderItems.get(position);

        // This is a plain substring test, so a URL with .mp4 anywhere in it, including its query,
        // takes the video path.
        if( sliderItem.getImageUrl().contains(".mp4") ) {
            viewHolder.videoViewBackground.setVisibility(View.VISIBLE);
            viewHolder.videoViewBackground.setVideoPath(sliderItem.getImageUrl());
            viewHolder.videoViewBackground.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // The image is hidden only once the video is prepared, so until then the image
                    // view keeps whatever it last showed.
                    viewHolder.videoViewBackground.setVisibility(View.VISIBLE);
                    viewHolder.imageViewBackground.setVisibility(View.GONE);
                    try {
                        mp.setLooping(true);
                    }catch (Exception e){}

                    mp.start();
                    }
            });
            // Returning true marks errors as handled, so VideoView shows no error dialog.
            viewHolder.videoViewBackground.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });
        }
        else{
                // A holder that showed a video slide shows the image again.
                viewHolder.videoViewBackground.setVisibility(View.GONE);
                viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
                Glide.with(viewHolder.itemView)
                        .load(sliderItem.getImageUrl())
                        .fitCenter()
                        .into(viewHolder.imageViewBackground);
        }

    }

    @Override
    public int getCount() {
        return mSliderItems.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        ImageView imageViewBackground;
        VideoView videoViewBackground;
        View itemView;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.image);
            videoViewBackground =  itemView.findViewById(R.id.video);

            try {
                // AUDIOFOCUS_NONE stops slide videos from taking audio focus. The catch covers
                // platform versions whose VideoView lacks this method.
                videoViewBackground.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
            }
            catch (Exception | NoSuchMethodError e){
            }

            this.itemView = itemView;
        }
    }

}

/*
 * Renders the carousel pages for content items. Each page shows a preview image and, when the item
 * has a preview video, a muted looping VideoView that replaces the image once it is ready.
 * onBindViewHolder loads the image with Glide, then sets up the video and its prepared listener.
 * That listener starts playback, may stretch the video vertically, and after a short delay pauses
 * it unless the page's position equals initPos. initPos is a public field the hosting screen sets
 * to pick the page whose video keeps playing.
 */
package com.bridera.popwallpaper.Adapters;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;

import java.util.ArrayList;

public class AdapterContentCarousel extends RecyclerView.Adapter<AdapterContentCarousel.MyViewHolder> {
    private ArrayList<Content> items;
    private Context context;
    /**
     * Position of the one page allowed to keep playing. It is compared when each video finishes
     * preparing, not when the page is bound.
     */
    public int initPos = 0;

    public AdapterContentCarousel(Context context, ArrayList<Content> items) {
        this.context = context;
        this.items = items;
    }



    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView locked;
        VideoView videoView;


        MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image);
            locked = (ImageView) view.findViewById(R.id.locked);
            videoView = (VideoView) view.findViewById(R.id.video);


        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_item, parent, false);
        return new MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        final Content w = items.get(position);

        // This is the same lock rule as the content grid: ads are on, and the item is either
        // premium with locking on or premium-locked.
        if ((Constant.NO_ADS == false && Constant.NO_LOCK == false && w.isPremium == true) || (Constant.NO_ADS == false && w.isPremiumLock == true))
            holder.locked.setVisibility(View.VISIBLE);
        else holder.locked.setVisibility(View.GONE);



        // Resource wallpapers get a fixed 500x850 decode with center crop and 15-pixel rounded
        // corners, and everything else loads at Glide's default size. This check needs type to be
        // non-null and, for wallpapers, dataWallpaper as well.
        if(  w.type.equals("wallpaper") && w.dataWallpaper.isResource){
            Glide.with(context)
                    .load(w.preview_image_video)
                    .placeholder(R.drawable.placeholder)
                    .override(500,850)
                    .transform(new CenterCrop(), new RoundedCorners(15))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.imageView);
        }
        else{
            Glide.with(context)
                    .load(w.preview_image_video)
                    .placeholder(R.drawable.placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.imageView);
        }


        // An empty preview_video means an image-only page. A null preview_video would throw here.
        // A recycled holder may still show an earlier item's video, which is hidden here.
        if (w.preview_video.isEmpty()){
            holder.imageView.setVisibility(View.VISIBLE);
            holder.videoView.setVisibility(View.GONE);
        }
        else{
            try{
                // AUDIOFOCUS_NONE keeps the muted preview from taking audio focus. The catch
                // covers platform versions whose VideoView lacks this method.
                holder.videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
            }
            catch (Exception | NoSuchMethodError e){
            }

            holder.videoView.setVisibility(View.VISIBLE);

            holder.videoView.setVideoPath(w.preview_video);

            // Returning true marks playback errors as handled, so VideoView shows no error dialog
            // of its own.
            holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });

            // The one-element array lets the anonymous listener read a flag that is set after it
            // is declared. Only resource wallpapers set it.
            final Boolean[] setScale = {false};
            // A recycled holder may keep the stretch of an earlier resource wallpaper.
            holder.videoView.setScaleY(1f);

            if(  w.type.equals("wallpaper") && w.dataWallpaper.isResource)
                setScale[0] = true;
            holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {

                    try {
                        // Volume 0 mutes the preview and looping keeps it running. Each call is
                        // wrapped so that a failing player does not stop the rest of the setup.
                        mp.setVolume(0,0);
                        mp.setLooping(true);
                    }
                    catch (Exception e ){}

                    try {
                        mp.start();
                    }
                    catch (Exception e ){
                    }

                    // stretch videos that are wider than a 1.85 height/width ratio
                    if( setScale[0]) {
                        try {
                            // WH is height over width, and any video below 1.85 gets scaleY = 2.85
                            // - WH. Example: 1080x1920 gives WH 1.778 and scale 1.072, and
                            // 1920x1080 gives WH 0.5625 and scale 2.2875.
                            float WH = (float) mp.getVideoHeight() / mp.getVideoWidth();
                            if (WH < 1.85f) {
                                holder.videoView.setScaleY(1.85f - WH + 1f);
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }

                    }


                    // The 10 ms post to the current thread's Handler runs after playback has
                    // started. Pages other than initPos pause at that point, and only then is the
                    // image swapped for the video.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if( initPos != position){
                                try {
                                    mp.pause();
                                }
                                catch (Exception e ){}
                            }
                            holder.imageView.setVisibility(View.GONE);
                            holder.videoView.setVisibility(View.VISIBLE);
                        }
                    },10);


                }
            });
        }
    }






    @Override
    public int getItemCount() {
        return items.size();
    }


}

package com.bridera.popwallpaper.Models;

/**
 * One intro slide; the URL points at an image, or at a video when it contains ".mp4".
 */
public class SliderItem {

    private String imageUrl = "";

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}

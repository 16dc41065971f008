/*
 * Second wallpaper service; its class name switches LiveWallpaper to separate keys and counters.
 */
package com.bridera.popwallpaper.Utils;

public class LiveWallpaperSecond extends LiveWallpaper {
}

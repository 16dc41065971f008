/*
 * Describes one player-type content entry parsed from JSON. Ten string fields are required, while
 * the premium flags and three configuration strings are optional and keep their defaults when
 * absent. getHash returns Utils.computeHash of the hash field, which the JSON constructor never
 * fills.
 */
package com.bridera.popwallpaper.Models;

import com.bridera.popwallpaper.Utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Player implements Serializable {

    // PROPERTIES
    public String uuid = "";
    public String title = "";
    public String preview_image = "";
    public String preview_image_small = "";
    public String preview_image_list = "";
    public String preview_image_video = "";
    public String preview_video = "";
    public String resource = "";
    public String type = "";
    public String exclude_anim = "";
    public String mat_conf = "";
    /**
     * Stays "1" when lum_conf is absent; likewise, light_conf stays "2".
     */
    public String lum_conf = "1";
    public String light_conf = "2";
    /**
     * Not read from JSON; it holds only what a caller assigns after construction.
     */
    public String hash = "";
    public boolean isEmpty = false;
    public boolean isPremium = false;
    public boolean isPremiumLock = false;

    // SYSTEM
    public int page = 0;

    public Player() {

    }

    // SET OBJECT FROM JSON
    public Player(JSONObject jsonObject) throws JSONException {
        // From here through exclude_anim every key is required, and any missing one throws
        // JSONException.
        this.uuid = jsonObject.getString("uuid");
        this.title = jsonObject.getString("title");
        this.preview_image = jsonObject.getString("preview_image");
        this.preview_image_small = jsonObject.getString("preview_image_small");
        this.preview_image_list = jsonObject.getString("preview_image_list");
        this.preview_image_video = jsonObject.getString("preview_image_video");
        this.preview_video = jsonObject.getString("preview_video");
        this.resource = jsonObject.getString("resource");
        this.type = jsonObject.getString("type");
        this.exclude_anim = jsonObject.getString("exclude_anim");
        // Optional flags must be integers, with 1 meaning true.
        if(jsonObject.has("is_premium")) this.isPremium = jsonObject.getInt("is_premium")==1;
        if(jsonObject.has("is_premium_lock")) this.isPremiumLock = jsonObject.getInt("is_premium_lock")==1;
        if(jsonObject.has("mat_conf")) this.mat_conf = jsonObject.getString("mat_conf");
        if(jsonObject.has("lum_conf")) this.lum_conf = jsonObject.getString("lum_conf");
        if(jsonObject.has("light_conf")) this.light_conf = jsonObject.getString("light_conf");
    }

    // RETURN COMPUTED HASH
    public String getHash() {
        // Returns the computed value, not the raw hash field.
        return Utils.computeHash(this.hash);
    }

}

/*
 * Describes one wallpaper entry parsed from JSON. Twelve fields are required, and the rest
 * (display mode, premium flags, resource origin, extra images and cropping) fall back to their
 * defaults when absent. kind defaults to "background" as in Content. getHash returns
 * Utils.computeHash of a hash field the constructor never fills.
 */
package com.bridera.popwallpaper.Models;

import com.bridera.popwallpaper.Utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallpaper implements Serializable {

    // PROPERTIES
    public String uuid = "";
    public String title = "";
    public String uri = "";
    public String mod_ver = "";
    public String preview_image = "";
    public String preview_image_small = "";
    public String preview_image_list = "";
    public String preview_image_video = "";
    public String preview_video = "";
    public String center_image = "";
    public String lateral_image = "";
    public String center_video = "";
    public String dp_image = "";
    public String scene = "";
    /**
     * Always overwritten from the required price key, which must be numeric.
     */
    public Integer price = 0;
    public String status = "1";
    public String params = "";
    public String hash = "";
    public Boolean isDemo = false;
    /**
     * Defaults to true, with mode "3d_cube", when the JSON gives neither key.
     */
    public Boolean mode3D = true;
    public String mode = "3d_cube";
    public boolean isPremium = false;
    public boolean isPremiumLock = false;
    public boolean isResource = false;
    public String source = "";
    public String kind = "";
    public boolean doCrop = true;

    // SYSTEM
    public int page = 0;

    public Wallpaper() {
    }

    // SET OBJECT FROM JSON
    public Wallpaper(JSONObject jsonObject) throws JSONException {
        // Every key up to params is required, and a missing one throws JSONException.
        this.uuid = jsonObject.getString("uuid");
        this.title = jsonObject.getString("title");
        this.uri = jsonObject.getString("uri");
        this.mod_ver = jsonObject.getString("mod_ver");
        this.preview_image = jsonObject.getString("preview_image");
        this.preview_image_video = jsonObject.getString("preview_image_video");
        this.preview_video = jsonObject.getString("preview_video");
        this.preview_image_small = jsonObject.getString("preview_image_small");
        this.preview_image_list = jsonObject.getString("preview_image_list");
        this.price = jsonObject.getInt("price");
        this.status = jsonObject.getString("status");
        this.params = jsonObject.getString("params");
        // optBoolean gives false when isDemo is absent or not a boolean, so the field is set only
        // when the value reads as true; in every other case it keeps the default false.
        if(jsonObject.optBoolean("isDemo")) this.isDemo = jsonObject.getBoolean("isDemo");
        if(jsonObject.has("mode3D")) this.mode3D = jsonObject.getBoolean("mode3D");
        if(jsonObject.has("mode")) this.mode = jsonObject.getString("mode");
        if(jsonObject.has("is_premium")) this.isPremium = jsonObject.getInt("is_premium")==1;
        if(jsonObject.has("is_premium_lock")) this.isPremiumLock = jsonObject.getInt("is_premium_lock")==1;
        if(jsonObject.has("center_video")) this.center_video = jsonObject.getString("center_video");
        // Both spellings are accepted; isResource runs second and wins, so is_resource 1 with
        // isResource false gives false.
        if(jsonObject.has("is_resource")) this.isResource = jsonObject.getInt("is_resource")==1;
        if(jsonObject.has("isResource")) this.isResource = jsonObject.getBoolean("isResource");
        if(jsonObject.has("source")) this.source = jsonObject.getString("source");
        // kind falls back to "background", matching Content's default.
        if(jsonObject.has("kind")) this.kind = jsonObject.getString("kind");
        else this.kind = "background";
        if(jsonObject.has("center_image")) this.center_image = jsonObject.getString("center_image");
        if(jsonObject.has("lateral_image")) this.lateral_image = jsonObject.getString("lateral_image");
        if(jsonObject.has("dp_image")) this.dp_image = jsonObject.getString("dp_image");
        if(jsonObject.has("scene")) this.scene = jsonObject.getString("scene");
        // Cropping stays on unless doCrop is present and false.
        if(jsonObject.has("doCrop")) this.doCrop = jsonObject.getBoolean("doCrop");
    }

    // RETURN COMPUTED HASH
    public String getHash() {
        // Returns the value computed by Utils, not the stored hash.
        return Utils.computeHash(this.hash);
    }

}

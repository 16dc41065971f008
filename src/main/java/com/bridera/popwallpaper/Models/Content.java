/*
 * Wraps one item from the content feed. It reads the shared preview and premium fields, then
 * builds at most one typed payload (Wallpaper, Player or VFXParticle) from the same JSON object,
 * chosen by content_type.
 */
package com.bridera.popwallpaper.Models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Serializable {

    // PROPERTIES
    public String uuid = "";
    public String uuid_type = "";
    public String type = "";
    public String kind = "";
    public String preview_image_small = "";
    public String preview_image_list = "";
    public String preview_image_video = "";
    public String preview_video = "";
    public String count_likes = "";
    public boolean isEmpty = false;
    public boolean isPremium = false;
    public boolean isPremiumLock = false;
    public Wallpaper dataWallpaper = null;
    public Player dataPlayer = null;
    public VFXParticle dataEffect = null;

    // SYSTEM
    public int page = 0;

    public Content() {

    }

    // SET OBJECT FROM JSON
    public Content(JSONObject jsonObject) throws JSONException {

        // SET PROPERTIES
        this.uuid = jsonObject.getString("uuid");
        // A missing content_type defaults to "wallpaper", so such entries still get a Wallpaper
        // payload.
        if (jsonObject.has("content_type")) this.type = jsonObject.getString("content_type");
        else this.type = "wallpaper";

        if (jsonObject.has("kind")) this.kind = jsonObject.getString("kind");
        else this.kind = "background";

        // Built after kind has its default; for example, uuid "a1" with no kind gives
        // "a1::background".
        this.uuid_type = uuid + "::" + kind;

        if (jsonObject.has("preview_image_small")) this.preview_image_small = jsonObject.getString("preview_image_small");
        if (jsonObject.has("preview_image_list")) this.preview_image_list = jsonObject.getString("preview_image_list");
        if (jsonObject.has("preview_image_video")) this.preview_image_video = jsonObject.getString("preview_image_video");
        if (jsonObject.has("preview_video")) this.preview_video = jsonObject.getString("preview_video");

        // The flag must be numeric: 1 gives true, any other number gives false, and a non-numeric
        // value throws.
        if (jsonObject.has("is_premium"))this.isPremium = jsonObject.getInt("is_premium")==1;
        if (jsonObject.has("is_premium_lock"))this.isPremiumLock = jsonObject.getInt("is_premium_lock")==1;
        if (jsonObject.has("count_likes"))this.count_likes = jsonObject.getString("count_likes");

        // SET CONTENT DATA
        if(this.type.equals("effect")) this.dataEffect = new VFXParticle(jsonObject);
        if(this.type.equals("player")) this.dataPlayer = new Player(jsonObject);
        if(this.type.equals("wallpaper")) this.dataWallpaper = new Wallpaper(jsonObject);

    }

}

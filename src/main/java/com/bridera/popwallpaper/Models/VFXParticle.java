/*
 * Describes one effect-type content entry from JSON, with five required string fields, optional
 * integer premium flags, and a hash that getHash passes through Utils.computeHash.
 */
package com.bridera.popwallpaper.Models;

import com.bridera.popwallpaper.Utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VFXParticle implements Serializable {

    // PROPERTIES
    public String uuid = "";
    public String title = "";
    public String preview_image = "";
    public String resource = "";
    public String type = "";
    /**
     * Never read from JSON, so it keeps its default unless a caller assigns it.
     */
    public String hash = "";
    public boolean isEmpty = false;
    public boolean isPremium = false;
    public boolean isPremiumLock = false;

    public VFXParticle() {

    }

    // SET OBJECT FROM JSON
    public VFXParticle(JSONObject jsonObject) throws JSONException {
        this.uuid = jsonObject.getString("uuid");
        this.title = jsonObject.getString("title");
        this.preview_image = jsonObject.getString("preview_image");
        this.resource = jsonObject.getString("resource");
        this.type = jsonObject.getString("type");
        // A flag counts as set only when its value is the integer 1.
        if(jsonObject.has("is_premium")) this.isPremium = jsonObject.getInt("is_premium")==1;
        if(jsonObject.has("is_premium_lock")) this.isPremiumLock = jsonObject.getInt("is_premium_lock")==1;
    }

    // RETURN COMPUTED HASH
    public String getHash() {
        // Returns the computed value, not the stored field.
        return Utils.computeHash(this.hash);
    }

}

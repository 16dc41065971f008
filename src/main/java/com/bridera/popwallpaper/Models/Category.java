/*
 * Holds one category record built from a JSON object, with all five fields read as strings.
 */
package com.bridera.popwallpaper.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    // PROPERTIES
    public String uuid = "";
    public String title = "";
    public String alias = "";
    public String tags = "";
    public String image = "";

    public Category() {
    }

    // SET OBJECT FROM JSON
    public Category(JSONObject jsonObject) throws JSONException {
        // Every key is required; a missing one makes the constructor throw JSONException and no
        // object is returned.
        this.uuid = jsonObject.getString("uuid");
        this.title = jsonObject.getString("title");
        this.alias = jsonObject.getString("alias");
        this.tags = jsonObject.getString("tags");
        this.image = jsonObject.getString("image");
    }

    // GETTERS
    public String getUuid() {
        return uuid;
    }
    public String getTitle() {
        return title;
    }
    public String getImage() {
        return image;
    }

}

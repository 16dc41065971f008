/*
 * Holds a minimal titled item with an image, such as the promo entries shown in
 * WallpapersFragment.
 */
package com.bridera.popwallpaper.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class Simple {

    // PROPERTIES
    public String uuid = "";
    public String title = "";
    public String image = "";
    public String params = "";

    public Simple() {
    }

    // SET OBJECT FROM JSON
    public Simple(JSONObject jsonObject) throws JSONException {
        this.uuid = jsonObject.getString("uuid");
        this.title = jsonObject.getString("title");
        this.image = jsonObject.getString("image");
        // params is optional and stays empty when absent, while uuid, title and image are
        // required.
        if(jsonObject.has("params"))this.params = jsonObject.getString("params");
    }

}

/*
 * Holds the signed-in user's profile, tokens and account flags as read from a JSON object.
 */
package com.bridera.popwallpaper.Models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SysUser implements Serializable {

    // PROPERTIES
    public String uuid;
    public String authToken;
    /**
     * The JSON constructor does not set this, so it stays null unless assigned later.
     */
    public String authExpireToken;
    public String authRefreshToken;
    public String email;
    public String photo_url;
    public String display_name;
    public Integer initBalance;
    public Boolean is_premium = false;
    public Boolean is_unlock = false;
    public Boolean is_tester = false;

    // SET OBJECT FROM JSON
    public SysUser(JSONObject jsonObject) throws JSONException {
        this.uuid = jsonObject.getString("uuid");
        // The bearer prefix is added here, so an id_token of "abc" is stored as "Bearer abc" and
        // can be used as an Authorization header value as is.
        this.authToken = "Bearer "+jsonObject.getString("id_token");
        this.authRefreshToken = jsonObject.getString("refresh_token");
        this.email = jsonObject.getString("email");
        this.photo_url = jsonObject.getString("photo_url");
        this.display_name = jsonObject.getString("display_name");
        // Required and must be numeric, or JSONException is thrown.
        this.initBalance = jsonObject.getInt("initBalance");
        // The flags are optional and default to false; present values must be booleans or the
        // strings "true" or "false".
        if(jsonObject.has("is_premium")) this.is_premium = jsonObject.getBoolean("is_premium");
        if(jsonObject.has("is_unlock")) this.is_unlock = jsonObject.getBoolean("is_unlock");
        if(jsonObject.has("is_tester")) this.is_tester = jsonObject.getBoolean("is_tester");
    }

}

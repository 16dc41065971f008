/*
 * Holds one purchasable package read from JSON, with prices and codes kept as strings.
 */
package com.bridera.popwallpaper.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class PackagePurchase {

    // PROPERTIES
    public String box;
    public String label;
    public String value;
    public String old_price;
    public String price;
    public String code;
    public String sku_type;

    // SET OBJECT FROM JSON
    public PackagePurchase(JSONObject jsonObject) throws JSONException {
        // All seven keys are required and there is no empty constructor, so every instance has
        // each field taken from JSON.
        this.box = jsonObject.getString("box");
        this.label = jsonObject.getString("label");
        this.value = jsonObject.getString("value");
        this.old_price = jsonObject.getString("old_price");
        this.price = jsonObject.getString("price");
        this.code = jsonObject.getString("code");
        this.sku_type = jsonObject.getString("sku_type");
    }

}

/*
 * Gson maps the JSON keys "id" and "type" onto itemId and itemType.
 */
package com.renterio.offapop.model;

import com.google.gson.annotations.SerializedName;

public class ItemTypeRef {

    @SerializedName("id")
    public Integer itemId;

    @SerializedName("type")
    public Integer itemType;
}

/*
 * Gson target for latestCampaigns: a status, plus a message and title from the server. The
 * campaigns are decoded as MerchantOffer and are null when latestCampaignList is absent.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LatestCampaignsResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("message")
    public String message;

    @SerializedName("title")
    public String title;

    @SerializedName("latestCampaignList")
    public List<MerchantOffer> campaigns = null;

}

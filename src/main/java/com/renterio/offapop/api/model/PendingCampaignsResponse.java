/*
 * Same shape as LatestCampaignsResponse, but the entries come from pendingCampaignList, and
 * campaigns stays null when that key is missing.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PendingCampaignsResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("message")
    public String message;

    @SerializedName("title")
    public String title;

    @SerializedName("pendingCampaignList")
    public List<MerchantOffer> campaigns = null;

}

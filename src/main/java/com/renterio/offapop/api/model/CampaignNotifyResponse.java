/*
 * Gson target for the campaign-notify reply: a status code and its entries, each decoded as a
 * MerchantOffer.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CampaignNotifyResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("userCampNotifyList")
    public List<MerchantOffer> campaignNotifyList = null;

}

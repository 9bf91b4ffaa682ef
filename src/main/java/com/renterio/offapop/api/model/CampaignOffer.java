/*
 * Holds one campaign offer as Gson decodes it from the campaignOfferList array of OffersResponse.
 * Every field maps one JSON key and is left null when that key is absent.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Data model for the campaign offer fetched from the server.
 */

public class CampaignOffer {

    @SerializedName("campaign_message")
    public String message;

    @SerializedName("offer_amount")
    public String offerAmount;

    @SerializedName("offer_coupon")
    public String offerCoupon;

    @SerializedName("applicable_tc")
    public String applicableTc;

    @SerializedName("site_link")
    public String siteLink;

    @SerializedName("merchant_name")
    public String merchantName;

    /**
     * Integer ids stay null when missing, so unboxing them needs a check first.
     */
    @SerializedName("merchant_id")
    public Integer merchantId;

    @SerializedName("merchant_logo")
    public String merchantLogo;

    /**
     * Dates arrive as plain strings, and no format is parsed here.
     */
    @SerializedName("offer_valid_date")
    public String offerValidDate;

    @SerializedName("shop_category")
    public String shopCategory;

    @SerializedName("brand")
    public String brand;

    @SerializedName("brand_logo")
    public String brandLogo;

    /**
     * Gson fills this only from the exact key campaing_title, so the annotation must match the
     * server's key letter for letter.
     */
    @SerializedName("campaing_title")
    public String campaignTitle;

    @SerializedName("category_id")
    public Integer categoryId;

    @SerializedName("offer_model")
    public String offerModel;

    @SerializedName("offer_image")
    public String offerImage;

    @SerializedName("campaign_id")
    public Integer campaignId;

    @SerializedName("created_date_time")
    public String createdDateTime;
}

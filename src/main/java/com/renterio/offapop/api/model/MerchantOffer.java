/*
 * One offer row reused by three replies, latest campaigns, pending campaigns and the
 * campaign-notify list, so a field change here alters all three. Each field maps one JSON key and
 * is null when that key is missing.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Data model for the merchant offer fetched from the server.
 */

public class MerchantOffer {

    @SerializedName("merchant_sms_code")
    public String merchantSmsCode;

    @SerializedName("expiry_date")
    public String expiryDate;

    @SerializedName("create_date_time")
    public String createDateTime;

    @SerializedName("merchant_name")
    public String merchantName;

    /**
     * The key is offer_amt, and the amount is held as a string with no numeric parsing here.
     */
    @SerializedName("offer_amt")
    public String offerAmount;

    @SerializedName("applicable_tc")
    public String applicableTc;

    @SerializedName("site_link")
    public String siteLink;

    @SerializedName("cate_id")
    public Integer categoryId;

    @SerializedName("shop_category")
    public String shopCategory;

    @SerializedName("merchant_id")
    public Integer merchantId;

    @SerializedName("brand_logo")
    public String brandLogo;

    @SerializedName("title")
    public String title;

    @SerializedName("offer_details")
    public String offerDetails;

    /**
     * The key here is offer_cpn, whereas CampaignOffer reads a differently named key,
     * offer_coupon, into its own offerCoupon.
     */
    @SerializedName("offer_cpn")
    public String offerCoupon;

    @SerializedName("offer_model")
    public String offerModel;

    @SerializedName("offer_image")
    public String offerImage;

    @SerializedName("brand")
    public String brand;

    @SerializedName("campaign_id")
    public Integer campaignId;
}

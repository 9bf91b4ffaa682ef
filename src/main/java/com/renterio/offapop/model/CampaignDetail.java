/*
 * Plain data holder with public fields for the full details of one campaign: merchant, images,
 * offer amount, model and coupon, text, site link, terms and dates; it has no behaviour.
 */
package com.renterio.offapop.model;

/**
 * One campaign as getCampaignById / getQrCampaignById fill it; every field is a String because
 * the readers pass them on as intent extras.
 */
public class CampaignDetail {
    public String merchantName;
    public String merchantLogo;
    public String categoryImage;
    public String campaignImage;
    public String offerAmount;
    public String offerModel;
    public String offerCoupon;
    public String body;
    public String siteLink;
    public String termsAndConditions;
    public String expiryDate;
    public String offerReceivedDate;
}

/*
 * Gson target for the QRCodeScan reply, which returns two lists side by side: campaign offers
 * decoded as CampaignOffer and daily offers decoded as the nested OfferItem. Either list is null
 * when its key is missing, so callers check each one separately.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OffersResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("campaignOfferList")
    public List<CampaignOffer> campaignOffers = null;

    @SerializedName("dailyOfferList")
    public List<OfferItem> dailyOffers = null;

    public class OfferItem {

        @SerializedName("offer_id")
        public Integer offerId;

        @SerializedName("category_id")
        public Integer categoryId;

        @SerializedName("merchant_name")
        public String merchantName;

        @SerializedName("merchant_id")
        public Integer merchantId;

        /**
         * offerMessage and offerDetails come from different keys, offer_message and offer_details,
         * and are filled independently.
         */
        @SerializedName("offer_message")
        public String offerMessage;

        @SerializedName("offer_details")
        public String offerDetails;

        /**
         * Expiry and creation dates stay as strings, and nothing here parses them.
         */
        @SerializedName("expiry_date")
        public String expiryDate;

        @SerializedName("created_date_time")
        public String createdDateTime;

        @SerializedName("merchant_logo")
        public String merchantLogo;

        @SerializedName("shop_category")
        public String shopCategory;

        @SerializedName("brand")
        public String brand;

        @SerializedName("brand_logo")
        public String brandLogo;

        @SerializedName("offer_title")
        public String offerTitle;

    }
}

/*
 * Gson target for the jitOffers reply: a status code and a list of JitOffer entries with merchant,
 * title, details, images and expiry.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JitOffersResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("jitOffers")
    public List<JitOffer> jitOffers = null;

    public class JitOffer {

        @SerializedName("jit_offer_id")
        public Integer offerId;

        @SerializedName("merchant_name")
        public String merchantName;

        @SerializedName("jit_offer_title")
        public String offerTitle;

        @SerializedName("jit_offer_details")
        public String offerDetails;

        /**
         * Expiry arrives three ways, as a date string, a time string and a millisecond count, each
         * filled from its own key.
         */
        @SerializedName("jit_expiry_date")
        public String expiryDate;

        @SerializedName("jit_expiry_time")
        public String expiryTime;

        /**
         * This is the only primitive field in JitOffer, so a missing key leaves it at 0 rather
         * than null.
         */
        @SerializedName("jit_expiry_time_in_ms")
        public long expiryTimeMillis;

        @SerializedName("merchant_logo")
        public String merchantLogo;

        @SerializedName("jit_offer_image")
        public String offerImage;

        @SerializedName("brand")
        public String brand;

        @SerializedName("brand_logo")
        public String brandLogo;

    }
}

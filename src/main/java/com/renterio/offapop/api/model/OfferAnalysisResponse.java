/*
 * Gson target for the offerAnalysis reply: a status code and one AnalysisResult object, not a
 * list. That object holds offer, phone, URL, points, cashback, bonus, terms and coupon, all as
 * strings.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

public class OfferAnalysisResponse {

    @SerializedName("status")
    public Integer status;

    /**
     * A single nested object, null when the result key is missing.
     */
    @SerializedName("result")
    public AnalysisResult result;

    public class AnalysisResult {
        @SerializedName("offer")
        public String offer;

        @SerializedName("ph_no")
        public String phoneNumber;

        @SerializedName("merchant_url")
        public String merchantUrl;

        /**
         * points, cashback and bonus are strings, so any numeric use needs parsing by the caller.
         */
        @SerializedName("points")
        public String points;

        @SerializedName("cashback")
        public String cashback;

        @SerializedName("bonus")
        public String bonus;

        @SerializedName("t_c")
        public String termsAndConditions;

        @SerializedName("couponcode")
        public String couponCode;
    }
}

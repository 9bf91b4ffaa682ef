/*
 * Gson target for the offersList reply that getOffersList decodes for one customer. Each
 * OfferEntry carries offer text, dates and flags, plus two optional nested objects: LikeDislike
 * with two booleans, and NluOffer with the fields sent under offersNLU. The outer list starts as
 * an empty ArrayList, so an absent offersList key yields no entries rather than null.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OffersListResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("offersList")
    public List<OfferEntry> offers = new ArrayList<>();

    public class OfferEntry {

        @SerializedName("merchant_id")
        public Integer merchantId;

        @SerializedName("category_id")
        public Integer categoryId;

        @SerializedName("offer_details")
        public String offerDetails;

        @SerializedName("offer_valid_date")
        public String offerValidDate;

        @SerializedName("offer_received_date")
        public String offerReceivedDate;

        @SerializedName("offer_received_full_time")
        public String offerReceivedFullTime;

        @SerializedName("likeDislike")
        public LikeDislike likeDislike;

        /**
         * offerDeleteFlag and offerFlag are boxed Integers, so each stays null when its key is
         * absent.
         */
        @SerializedName("offer_delete_flag")
        public Integer offerDeleteFlag;

        @SerializedName("offer_flag")
        public Integer offerFlag;

        /**
         * Unlike the neighbouring Integer flags, this is a primitive int, so a missing key reads
         * as 0.
         */
        @SerializedName("offer_valid_date_manual")
        public int offerValidDateManual;

        /**
         * Null when the offersNLU key is missing, so callers reading its fields need that check
         * first.
         */
        @SerializedName("offersNLU")
        public NluOffer nluOffer;

    }

     /**
      * Keys differ from AnalysisResult for parallel fields: the phone is phNo here against ph_no
      * there, and the coupon is coupon_code against couponcode.
      */
     public class NluOffer {

        @SerializedName("offers")
        public String offerText;

        @SerializedName("points")
        public String points;

        @SerializedName("cashback")
        public String cashback;

        @SerializedName("bonus")
        public String bonus;

        @SerializedName("t_c")
        public String termsAndConditions;

        @SerializedName("phNo")
        public String phoneNumber;

        @SerializedName("url")
        public String url;

        @SerializedName("validity")
        public String validity;

        @SerializedName("offer_product")
        public String offerProduct;

        @SerializedName("offer_time")
        public String offerTime;

        @SerializedName("offer_applicable")
        public String offerApplicable;

        @SerializedName("offer_branch")
        public String offerBranch;

        @SerializedName("coupon_code")
        public String couponCode;

        @SerializedName("nlu_merchant_name")
        public String merchantName;

    }

    public class LikeDislike {

        /**
         * These are boxed Booleans, so each has three states: true, false, or null when its key is
         * missing.
         */
        @SerializedName("message_like")
        public Boolean like;

        @SerializedName("message_dislike")
        public Boolean dislike;

    }
}

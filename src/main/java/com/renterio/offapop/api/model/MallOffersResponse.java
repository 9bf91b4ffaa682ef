/*
 * Gson target for the mallOffers reply: a status, a message and a list of MallOffer entries. Each
 * entry names a merchant and category and carries offer text, an image and a validity date.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MallOffersResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("message")
    public String message;

    @SerializedName("mallOffers")
    public List<MallOffer> mallOffers = null;

    public class MallOffer {

        @SerializedName("category_id")
        public Integer categoryId;

        @SerializedName("merchant_id")
        public Integer merchantId;

        @SerializedName("carrier_code")
        public String carrierCode;

        @SerializedName("merchant_name")
        public String merchantName;

        @SerializedName("offer_details")
        public String offerDetails;

        @SerializedName("offer_image")
        public String offerImage;

        /**
         * The validity date stays a string, and parsing it is left to callers.
         */
        @SerializedName("offer_valid_date")
        public String offerValidDate;

    }
}

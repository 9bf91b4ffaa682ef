/*
 * Gson target for the favourite-merchants reply: a status code and merchant ids, each with a
 * Boolean favourite that is null when the server omits it.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavMerchantsResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("favMerchant")
    public List<FavMerchant> favMerchants = null;

    public class FavMerchant {

        @SerializedName("merchant_id")
        public Integer merchantId;

        @SerializedName("favourite")
        public Boolean favourite;

    }
}

/*
 * Gson target for the malls reply. Each Mall gives an id, a city, a name, an address, a coordinate
 * pair and a radius under geofencing_meters.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MallsResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("malls")
    public List<Mall> malls = null;

    public class Mall {
        @SerializedName("mall_id")
        public Integer mallId;

        @SerializedName("city_id")
        public Integer cityId;

        @SerializedName("mall_name")
        public String mallName;

        @SerializedName("address")
        public String address;

        /**
         * These are boxed Doubles, so a mall sent without coordinates yields null, which must be
         * checked before unboxing.
         */
        @SerializedName("latitude")
        public Double latitude;

        @SerializedName("longitude")
        public Double longitude;

        /**
         * A boxed Integer, so the radius is null when the key is missing.
         */
        @SerializedName("geofencing_meters")
        public Integer geofencingMeters;
    }
}

/*
 * Gson target for the cities reply. The list arrives under the key countryList, and each City
 * pairs an id with a name.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CitiesResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("countryList")
    public List<City> cities = null;

    public class City {

        @SerializedName("city_id")
        public Integer cityId;

        @SerializedName("city_name")
        public String cityName;

    }
}

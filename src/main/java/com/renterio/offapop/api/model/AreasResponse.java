/*
 * Gson target for the areas reply: a status code plus a list of Branch entries, each with an id, a
 * name and two pincode strings.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AreasResponse {

    @SerializedName("status")
    public Integer status;

    /**
     * Read from the areasList key, and stays null when that key is missing.
     */
    @SerializedName("areasList")
    public List<Branch> areas = null;

    public class Branch {

        @SerializedName("branch_id")
        public Integer branchId;

        @SerializedName("branch_name")
        public String branchName;

        @SerializedName("pincode")
        public String pincode;

        @SerializedName("branchPincode")
        public String branchPincode;

    }
}

/*
 * Gson target for the categories reply, nested several levels deep. Each Category carries keyword
 * entries and merchant entries, and each merchant entry may carry a MerchantMaster with its own
 * name, logo and category id. The top-level list is the only collection preset to an empty
 * ArrayList. The nested keyword and merchant lists start null and stay null when their keys are
 * missing.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CategoriesResponse {

    @SerializedName("status")
    public Integer status;

    /**
     * The key is CategoriesList with a capital C. Gson builds this class through its no-argument
     * constructor, so an absent key leaves the list empty rather than null.
     */
    @SerializedName("CategoriesList")
    public List<Category> categories = new ArrayList<>();

    public class Category {

        @SerializedName("category_id")
        public Integer categoryId;

        @SerializedName("category_name")
        public String categoryName;

        @SerializedName("cate_image")
        public String categoryImage;

        @SerializedName("cate_image_portrait")
        public String categoryImagePortrait;

        @SerializedName("cate_image_landscape")
        public String categoryImageLandscape;

        @SerializedName("cate_position")
        public Integer categoryPosition;

        @SerializedName("cate_special")
        public String categorySpecial;

        @SerializedName("cate_flag")
        public Integer categoryFlag;

        @SerializedName("categoryKeyWord")
        public List<CategoryKeyword> keywords = null;

        @SerializedName("merchant")
        public List<MerchantEntry> merchants = null;

    }

    public class MerchantEntry {

        @SerializedName("merchant_id")
        public Integer merchantId;

        @SerializedName("merchant_master_id")
        public Integer merchantMasterId;

        @SerializedName("cate_id")
        public Integer categoryId;

        @SerializedName("merchant_name")
        public String merchantName;

        @SerializedName("merchant_sms_code")
        public String merchantSmsCode;

        @SerializedName("merchant_flag")
        public Integer merchantFlag;

        @SerializedName("merchant_logo")
        public String merchantLogo;

        /**
         * Nested object under merchantMaster. Its merchantName and merchantLogo are filled
         * independently of the same-named fields on the entry itself.
         */
        @SerializedName("merchantMaster")
        public CategoriesResponse.MerchantMaster merchantMasterInfo;

    }

    public class MerchantMaster {

        @SerializedName("category_id")
        public Integer categoryId;

        @SerializedName("merchant_logo")
        public String merchantLogo;

        @SerializedName("merchant_name")
        public String merchantName;

    }

    public class CategoryKeyword {

        @SerializedName("keyword")
        public String keyword;

        @SerializedName("cate_key_img")
        public String keywordImage;

    }
}

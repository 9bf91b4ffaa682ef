/*
 * Declares each server endpoint as a Retrofit method, and ApiClient turns this interface into a
 * working object. Each method returns an unstarted Call, which the caller must execute or enqueue.
 * FormUrlEncoded methods send their Field arguments as a form body: ints go out as decimal text
 * and booleans as true or false. GET methods take no arguments. Calls typed JsonObject hand back a
 * raw Gson tree that callers read by key. The rest are decoded into the model classes.
 */
package com.renterio.offapop.api;

import com.renterio.offapop.api.model.AreasResponse;
import com.renterio.offapop.api.model.CampaignNotifyResponse;
import com.renterio.offapop.api.model.CategoriesResponse;
import com.renterio.offapop.api.model.CitiesResponse;
import com.renterio.offapop.api.model.DateMatcherResponse;
import com.renterio.offapop.api.model.FavMerchantsResponse;
import com.renterio.offapop.api.model.JitOffersResponse;
import com.renterio.offapop.api.model.LatestCampaignsResponse;
import com.renterio.offapop.api.model.MallOffersResponse;
import com.renterio.offapop.api.model.MallsResponse;
import com.renterio.offapop.api.model.MessageBlockingResponse;
import com.renterio.offapop.api.model.NotificationsResponse;
import com.renterio.offapop.api.model.OfferAnalysisResponse;
import com.renterio.offapop.api.model.OffersListResponse;
import com.renterio.offapop.api.model.OffersResponse;
import com.renterio.offapop.api.model.PendingCampaignsResponse;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * API service interface that defines how the APIs are called.
 */

public interface ApiService {
    /**
     * All nine values go in one form body. Retrofit leaves a null String field out of the body
     * entirely, but the int ids are always sent, even when zero.
     */
    @FormUrlEncoded
    @POST("login")
    Call<JsonObject> login (@Field("name") String name, @Field("mobile_no") String mobileNo,
                            @Field("email_id") String emailId, @Field("city_id") int cityId,
                            @Field("area_id") int areaId, @Field("share_referral_id") int shareReferralId,
                            @Field("referral_source") String referralSource,
                            @Field("notification_id") int notificationId,
                            @Field("contest") String contest);

    /**
     * Sends the whole profile in one request, keyed by user_id. Any String argument that is null
     * is omitted rather than sent empty.
     */
    @FormUrlEncoded
    @POST("saveProfile")
    Call<JsonObject> saveProfile (@Field("user_id") int userId, @Field("name") String name,
                                  @Field("mobile_no") String mobileNo, @Field("email_id") String emailId,
                                  @Field("address") String address, @Field("dob") String dob,
                                  @Field("gender") String gender, @Field("age") int age,
                                  @Field("city_id") int cityId, @Field("area_id") int areaId);

    /**
     * Takes a city id of the kind CitiesResponse.City supplies and returns that city's areas as
     * Branch entries.
     */
    @FormUrlEncoded
    @POST("areas")
    Call<AreasResponse> getAreas (@Field("city_id") int cityId);

    @GET("cities")
    Call<CitiesResponse> getCities();

    @FormUrlEncoded
    @POST("latestCampaigns")
    Call<LatestCampaignsResponse> getLatestCampaigns (@Field("user_id") int userId, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("userPendingCampaigns")
    Call<PendingCampaignsResponse> getUserPendingCampaigns (@Field("user_id") int userId, @Field("device_id") String deviceId);

    /**
     * apiVersion goes out as text under api_version, and each entry in the reply is decoded as a
     * MerchantOffer.
     */
    @FormUrlEncoded
    @POST("userCampaignNotifyList")
    Call<CampaignNotifyResponse> getUserCampaignNotifyList (@Field("user_id") int userId, @Field("api_version") String apiVersion);

    @FormUrlEncoded
    @POST("saveCampaignNotify")
    Call<JsonObject> saveCampaignNotify (@Field("user_id") int userId, @Field("campaign_id") int campaignId);

    /**
     * The message goes in a single form field. Because the Field is not marked encoded, Retrofit
     * percent-encodes this text again for the form body.
     */
    @FormUrlEncoded
    @POST("offerAnalysis")
    Call<OfferAnalysisResponse> analyzeOffer (@Field("msg_to_analysis") String encodedString);

    /**
     * favourite is sent as the text true or false, so this one endpoint carries either state for
     * the merchant.
     */
    @FormUrlEncoded
    @POST("addFavMerchant")
    Call<JsonObject> addFavMerchant (@Field("merchant_id") int merchant_id, @Field("user_id") int user_id,
                                     @Field("device_id") String device_id, @Field("favourite") boolean favourite);

    @FormUrlEncoded
    @POST("favMerchants")
    Call<FavMerchantsResponse> getFavMerchants (@Field("user_id") int userId, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("customerDeviceDetails")
    Call<JsonObject> saveCustomerDeviceDetails (@Field("device_id") String deviceId, @Field("device_model") String deviceModel,
                                                @Field("device_os") String deviceOs);

    /**
     * Unlike getJitOffers, this reply is not decoded into JitOffersResponse and must be read from
     * the raw JSON tree.
     */
    @FormUrlEncoded
    @POST("pendingJitOffers")
    Call<JsonObject> getPendingJitOffers (@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("jitOffers")
    Call<JitOffersResponse> getJitOffers (@Field("user_id") int userId);

    /**
     * offerDetails carries the whole offer as one text field alongside the device OS, and the
     * reply comes back as raw JSON.
     */
    @FormUrlEncoded
    @POST("customerOffers")
    Call<JsonObject> getCustomerOffers (@Field("offerDetails") String encodedString, @Field("device_os") String deviceOs);

    @GET("categories")
    Call<CategoriesResponse> getCategories();

    @GET("malls")
    Call<MallsResponse> getMalls();

    /**
     * The Java names differ from the wire keys: shareId goes out as source_link_id and userId as
     * from_user_id.
     */
    @FormUrlEncoded
    @POST("saveReferralDetails")
    Call<JsonObject> saveReferralDetails (@Field("source_link_id") int shareId, @Field("from_user_id") int userId,
                                           @Field("to_device_id") String deviceId);

    @GET("messageBlockingWords")
    Call<MessageBlockingResponse> getMessageBlockingWords();

    /**
     * Sends the same version pair as logUserUsage: versionCode as decimal text and versionName
     * unchanged, with city_id added.
     */
    @FormUrlEncoded
    @POST("auditAppUsers")
    Call<JsonObject> auditAppUsers (@Field("user_id") int userId, @Field("city_id") int cityId, @Field("device_id") String deviceId,
                                     @Field("app_version_code") int versionCode, @Field("app_version") String versionName);

    @FormUrlEncoded
    @POST("usersLog")
    Call<JsonObject> logUserUsage (@Field("user_id") int userId, @Field("device_id") String deviceId,
                                   @Field("app_version_code") int versionCode, @Field("app_version") String versionName);

    /**
     * The id travels under customer_id even though the parameter is named userId.
     */
    @FormUrlEncoded
    @POST("offersList")
    Call<OffersListResponse> getOffersList (@Field("customer_id") int userId);

    @FormUrlEncoded
    @POST("mobileNoVerificationFirebase")
    Call<JsonObject> verifyMobileNo (@Field("user_id") int userId);

    /**
     * Sends the NLU details as one text field keyed by user_id, and the reply is raw JSON.
     */
    @FormUrlEncoded
    @POST("customerOffersNLU")
    Call<JsonObject> getCustomerOffersNlu (@Field("user_id") int userId, @Field("nlu_details") String encodedString);

    @GET("defaultValues")
    Call<JsonObject> getDefaultValues();

    @GET("dateMatcher")
    Call<DateMatcherResponse> getDateMatcher();

    @FormUrlEncoded
    @POST("QRCodeDetails")
    Call<JsonObject> getQRCodeDetails(@Field("qr_code_id") int qrCodeId);

    /**
     * getQRCodeDetails above returns raw JSON. scanQRCode instead decodes into OffersResponse,
     * which holds both campaign and daily offer lists.
     */
    @FormUrlEncoded
    @POST("QRCodeScan")
    Call<OffersResponse> scanQRCode(@Field("user_id") int userId, @Field("city_id") int cityId,
                                        @Field("branch_id") int branchId, @Field("merchant_id") int merchantId);

    @GET("notifications")
    Call<NotificationsResponse> getNotifications();

    /**
     * Registers fcmKey for one device together with the customer, city and device OS.
     */
    @FormUrlEncoded
    @POST("pushnotifyregister")
    Call<JsonObject> registerPushNotify(@Field("customer_id") int customerId, @Field("device_id") String deviceId,
                                         @Field("fcm_key") String fcmKey, @Field("city_id") int cityId,
                                         @Field("device_os") String deviceOs);

    /**
     * like and dislike go out as two separate true/false fields rather than one combined value.
     */
    @FormUrlEncoded
    @POST("offersLikeDislike")
    Call<JsonObject> submitOfferLikeDislike(@Field("user_id") int customerId, @Field("device_id") String deviceId,
                                        @Field("message_details") String messageDetails, @Field("like") boolean like, @Field("dislike") boolean dislike);

    @GET("appPreference")
    Call<JsonObject> getAppPreference();

    @GET("appDetails")
    Call<JsonObject> getAppDetails();

    /**
     * The offer is identified by both cust_offer_id and its details text, which goes under
     * offer_details_B64.
     */
    @FormUrlEncoded
    @POST("deleteOffer")
    Call<JsonObject> deleteOffer(@Field("customer_id") int customerId, @Field("merchant_code") String merchantCode,
                                 @Field("cust_offer_id") int offerId, @Field("offer_details_B64") String encodedOfferDetails);

    /**
     * The Java names differ from the wire keys: custId is sent as user_id and fencedFlag as
     * userEnterExit.
     */
    @FormUrlEncoded
    @POST("fencedAppUser")
    Call<JsonObject> recordFencedAppUser(@Field("user_id") int custId, @Field("mall_id") int mallId, @Field("userEnterExit") int fencedFlag);

    /**
     * Takes both a mall id and a city id, and each Mall in MallsResponse supplies both.
     */
    @FormUrlEncoded
    @POST("mallOffers")
    Call<MallOffersResponse> getMallOffers(@Field("mall_id") int mallId, @Field("city_id") int cityId);

    /**
     * storeVisits is a single text field, so any structured visit data must be serialised to a
     * string by the caller first.
     */
    @FormUrlEncoded
    @POST("storeVisits")
    Call<JsonObject> sendStoreVisits(@Field("store_visits") String storeVisits, @Field("customer_id") int customerId);
}

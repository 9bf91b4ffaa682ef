/*
 * Gson target for one offer in a server response. Each field takes the JSON key named in its
 * SerializedName annotation, not its Java name, and a key absent from the JSON leaves the field at
 * 0 or null.
 */
package com.renterio.offapop.dto;

import com.google.gson.annotations.SerializedName;

public class OfferResponse {

    @SerializedName("cust_offer_id")
    public int custOfferId;
    @SerializedName("customer_id")
    public int customerId;
    @SerializedName("smsCarrierCode")
    public String smsCarrierCode;
    @SerializedName("merchantCode")
    public int merchantCode;
    @SerializedName("merchantName")
    public String merchantName;
    @SerializedName("cateId")
    public int cateId;
    @SerializedName("offerDetails")
    public String offerDetails;
    @SerializedName("offerValidDate")
    public String offerValidDate;
    @SerializedName("offerValidDateManual")
    public int offerValidDateManual;
    @SerializedName("offerReceivedDate")
    public String offerReceivedDate;
    @SerializedName("offerReceivedFullTime")
    public String offerReceivedFullTime;
    @SerializedName("campaignId")
    public int campaignId;
    @SerializedName("campaignImage")
    public String campaignImage;

}

/*
 * Plain data holder with public fields for one merchant-screen entry; offerType says which kind it
 * is, and the other fields carry its text, dates, image and merchant.
 */
package com.renterio.offapop.model;

/**
 * An entry of getMerchantMessages: a QR campaign (offerType 1 with an image, 2 without) or a
 * stored offer of the merchant (offerType 3).
 */
public class MerchantMessage {
    public int offerId;
    public int offerType;
    public String fullMessage;
    public String validDate;
    public String validDay;
    public String validMonth;
    public String validYear;
    public String validTillText;
    public String receivedDate;
    public String campaignImage;
    public String merchantName;
    public String merchantLogo;
}

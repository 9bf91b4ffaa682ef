/*
 * Plain data holder for one offer, with public fields for merchant, category, images, message,
 * validity and received dates, counts, flags and the like and dislike icons. It has no constructor
 * or methods, so callers fill and read the fields directly.
 */
package com.renterio.offapop.model;

/**
 * An offer row as the offer queries of OfferDatabaseHelper fill it. Strings are null and ints 0
 * until assigned; each query sets only the fields it needs.
 */
public class Offer {
    public int offerId;
    public String merchantCode;
    public String merchantName;
    public String merchantLogo;
    public String categoryName;
    public String categoryImage;
    public String campaignImage;
    public String fullMessage;
    public String expiryLabel;
    public String validTillText;
    public String validDate;
    public int validDateManual;
    public String validDay;
    public String validMonth;
    public String validYear;
    public String receivedDate;
    public int newOfferCount;
    public int imageFlag;
    public int likeIcon;
    public int dislikeIcon;
}

package com.renterio.offapop.model;

/**
 * Plain holder: the int counts and days are 0, and the strings null, until assigned.
 */
public class OfferDetail {

    public String merchantName;
    public String logo;
    public int offerType;
    public String categoryImage;
    public int offerCount;
    public int expiryDay;
    public String description;
    public int startDay;
    public int endDay;
}

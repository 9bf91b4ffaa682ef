package com.renterio.offapop.model;

/**
 * Plain holder: the ints are 0, and the strings null, until assigned.
 */
public class OfferDetail {

    public String merchantName;
    public int merchantCode;
    public int merchantMasterId;
    public String merchantLogo;
    public String categoryName;
    public int categoryId;
    public String offerCount;
    public int newOfferFlag;
    public int favouriteIcon;
}

package com.renterio.offapop.model;

/**
 * Plain holder: timestamp and imageFlag are 0, and the strings null, until assigned.
 */
public class CampaignRecord {
    public String title;
    public String expiryTime;
    public long timestamp;
    public String offerImage;
    public String imageUrl;
    public int imageFlag;
}

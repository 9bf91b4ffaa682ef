package com.renterio.offapop.model;

/**
 * Plain holder: timestamp and status are 0, and the strings null, until assigned.
 */
public class CampaignRecord {
    public String title;
    public String body;
    public long timestamp;
    public String link;
    public String imageUrl;
    public int status;
}

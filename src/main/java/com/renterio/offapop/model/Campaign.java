/*
 * Plain data holder for one campaign list row: public fields only, set and read directly by
 * callers, with no behaviour or checks.
 */
package com.renterio.offapop.model;

/**
 * A campaign row as getCampaigns fills it. imageFlag is 1 with a campaign image, 2 without.
 */
public class Campaign {
    public int campaignId;
    public String offerDetails;
    public String expiryDate;
    public String validTill;
    public String receivedDate;
    public String campaignImage;
    public String merchantLogo;
    public int imageFlag;
}

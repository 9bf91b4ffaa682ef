/*
 * Holds the text fields read from one offer message, each starting as the empty string rather than
 * null. Fields marked @Expose are the ones Gson writes and reads when it is built to require that
 * annotation.
 */
package com.renterio.offapop.model;

import com.google.gson.annotations.Expose;

public class OffersNLUModel {


    @Expose
    public String messageDetails = "";

    @Expose
    public String nluMerchantName = "";

    @Expose
    public String offers = "";

    @Expose
    public String offerCode = "";

    @Expose
    public String offersValidity = "";

    @Expose
    public String cashBack = "";

    @Expose
    public String points = "";

    @Expose
    public String bonus = "";

    @Expose
    public String offerApplicable = "";

    @Expose
    public String offerProduct = "";

    @Expose
    public String offerBranch = "";

    @Expose
    public String offerTime = "";

    @Expose
    public String phno = "";

    @Expose
    public String uRL = "";

    @Expose
    public String t_c = "";

    public int offerId;

}

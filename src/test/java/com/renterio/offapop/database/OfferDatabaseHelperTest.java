/*
 * Loads the same categories and five offers into a fresh store before every test, all parsed with
 * Gson from JSON built in the test. Each test then reads the data back through the helper's
 * queries. It checks which offers each query keeps, since expired, deleted and far-off offers are
 * left out differently. It also covers how campaigns and store campaigns are read, how search
 * matches, and that a failed write closes its transaction. The dates are yyyy-MM-dd strings from
 * day(n), n days from today, as the reordered-date check shows.
 */
package com.renterio.offapop.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.renterio.offapop.AppTestBase;
import com.renterio.offapop.R;
import com.renterio.offapop.api.model.CampaignNotifyResponse;
import com.renterio.offapop.api.model.CategoriesResponse;
import com.renterio.offapop.api.model.OfferAnalysisResponse;
import com.renterio.offapop.api.model.OffersListResponse;
import com.renterio.offapop.api.model.OffersResponse;
import com.renterio.offapop.dto.OfferResponse;
import com.renterio.offapop.model.Campaign;
import com.renterio.offapop.model.CampaignDetail;
import com.renterio.offapop.model.Offer;
import com.renterio.offapop.model.OfferDetail;
import com.renterio.offapop.model.SelectionGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The local store's rules the jobs rest on, on Robolectric's SQLite. Every test starts from the
 * same server data: two categories with one merchant each, and five offers from the offers list.
 * What the jobs' own tests show (likes, deletes, device offers and their analysis, store visits) is not repeated here.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferDatabaseHelperTest extends AppTestBase {

    /**
     * Parses the hand-written JSON into the same response classes a server reply is read into, so
     * the helper's insert methods see real model objects.
     */
    private final Gson gson = new Gson();
    /**
     * Made new in setUp for every test, so each test starts from the same rows.
     */
    private OfferDatabaseHelper db;

    /**
     * Builds one offers-list entry as JSON text. Merchant 10 gets category 1 and any other
     * merchant gets category 2. The offer is received a day before today. likeDislike is spliced
     * in as raw JSON, so "null" means no vote and an object carries the like and dislike state.
     */
    private static String offer(int merchantId, String text, String validDate, int deleted, String likeDislike) {
        return "{\"merchant_id\":" + merchantId + ",\"category_id\":" + (merchantId == 10 ? 1 : 2)
                + ",\"offer_details\":\"" + text + "\",\"offer_valid_date\":\"" + validDate + "\""
                + ",\"offer_received_date\":\"" + day(-1) + "\",\"offer_received_full_time\":\"" + day(-1) + " 10:00:00\""
                + ",\"likeDislike\":" + likeDislike + ",\"offer_delete_flag\":" + deleted
                + ",\"offer_flag\":1,\"offer_valid_date_manual\":0,\"offersNLU\":null}";
    }

    /**
     * The five offers behind every count in this class: today's liked pizza offer, a pizza offer
     * for 20 days ahead, one that expired two days ago, one for 25 days ahead but flagged deleted,
     * and the books offer three days ahead.
     */
    private OffersListResponse offersList() {
        return gson.fromJson("{\"status\":1,\"offersList\":["
                + offer(10, "Pizza today 20% off", day(0), 0, "{\"message_like\":true,\"message_dislike\":false}") + ","
                + offer(10, "Pizza month free drink", day(20), 0, "null") + ","
                + offer(10, "Pizza old deal", day(-2), 0, "null") + ","
                + offer(10, "Pizza removed deal", day(25), 1, "null") + ","
                + offer(11, "Books 3 for 2", day(3), 0, "null") + "]}", OffersListResponse.class);
    }

    @Before
    public void setUp() {
        db = new OfferDatabaseHelper(context());
        // The categories carry the merchants, and the later offer reads take their names, master
        // ids, logos and category images from them.
        db.insertCategories(gson.fromJson("{\"status\":1,\"CategoriesList\":["
                + "{\"category_id\":1,\"category_name\":\"Food\",\"cate_image\":\"food.png\",\"cate_position\":1,\"cate_special\":\"2\",\"cate_flag\":1,"
                + "\"merchant\":[{\"merchant_id\":10,\"merchant_master_id\":100,\"cate_id\":1,\"merchant_name\":\"Pizza Hub\",\"merchant_sms_code\":\"pzhub\",\"merchant_flag\":1,\"merchant_logo\":\"pizza.png\"}]},"
                + "{\"category_id\":2,\"category_name\":\"Books\",\"cate_image\":\"books.png\",\"cate_position\":2,\"cate_special\":\"2\",\"cate_flag\":1,"
                + "\"merchant\":[{\"merchant_id\":11,\"merchant_master_id\":110,\"cate_id\":2,\"merchant_name\":\"Book Nook\",\"merchant_sms_code\":\"bknook\",\"merchant_flag\":1,\"merchant_logo\":\"\"}]}]}",
                CategoriesResponse.class));
        db.insertOffersFromServer(offersList());
    }

    @Test
    public void serverOffersListIsStoredAndReadBackPerMerchant() {
        db.insertOffersFromServer(offersList()); // a re-sync updates, it does not duplicate

        // Looked up by merchant name and category id "1". Of Pizza Hub's four offers, the expired
        // one and the deleted one drop out, leaving two.
        ArrayList<Offer> pizza = db.getMerchantOfferDetails("Pizza Hub", "1");
        assertEquals(2, pizza.size()); // expired and deleted offers are left out
        Offer first = pizza.get(0);
        assertEquals("Pizza today 20% off", first.fullMessage);
        assertEquals("10", first.merchantCode);
        // The stored yyyy-MM-dd date is returned as dd-MM-yyyy, so 2030-12-30 would read
        // 30-12-2030.
        assertEquals(day(0).substring(8) + "-" + day(0).substring(5, 7) + "-" + day(0).substring(0, 4), first.validDate);
        // The first offer's message_like true gives the enabled like icon, and message_dislike
        // false leaves the plain dislike icon.
        assertEquals(R.drawable.ic_like_enable, first.likeIcon);
        assertEquals(R.drawable.ic_dislike, first.dislikeIcon);
        assertEquals("Pizza month free drink", pizza.get(1).fullMessage);

        // One entry per merchant that still has visible offers, with the count held as a string.
        ArrayList<OfferDetail> merchants = db.getMerchantsWithOffers();
        assertEquals(2, merchants.size());
        assertEquals("Book Nook", merchants.get(0).merchantName);
        assertEquals("1", merchants.get(0).offerCount);
        OfferDetail pizzaHub = merchants.get(1);
        assertEquals("2", pizzaHub.offerCount);
        // merchantCode is the server's merchant_id 10, and the master id 100 comes from the
        // category JSON.
        assertEquals(10, pizzaHub.merchantCode);
        assertEquals(100, pizzaHub.merchantMasterId);
        assertEquals("Food", pizzaHub.categoryName);
        // No merchant is marked favourite by this data, so the disabled icon shows.
        assertEquals(R.drawable.ic_favourite_disable, pizzaHub.favouriteIcon);
    }

    @Test
    public void offersExpiringTodayAndSoon() {
        ArrayList<Offer> today = db.getOffersExpiringToday(0);
        assertEquals(1, today.size());
        assertEquals("Pizza today 20% off", today.get(0).fullMessage);
        // With a single offer ending today, the label is the offExpTodaySingle string.
        assertEquals(context().getString(R.string.offExpTodaySingle), today.get(0).expiryLabel);

        ArrayList<Offer> soon = db.getExpiringSoonOffers();
        assertEquals(1, soon.size()); // 3 days ahead; 20 days is not soon
        assertEquals("Books 3 for 2", soon.get(0).fullMessage);
        // Visible offers remain, so the store reports active ones.
        assertTrue(db.hasActiveOffers());

        assertEquals(1, db.getExpiringOffers().size()); // the home banner: one per special category
        assertEquals("Food", db.getExpiringOffers().get(0).categoryName);

        // a language with digits of its own: "today" is still written as the stored dates are
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            // A helper made under this locale must still find the books offer three days ahead. A
            // "today" written with the locale's own digits would compare against none of the
            // stored dates.
            assertEquals(1, new OfferDatabaseHelper(context()).getExpiringSoonOffers().size());
        } finally {
            // Restored in finally so that no later test runs under the Arabic default.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void campaignsAreReadByIdAndListedUntilExpiry() {
        // Campaign 7 expires in four days and campaign 8 expired yesterday.
        db.insertCampaigns(gson.fromJson("{\"status\":1,\"userCampNotifyList\":["
                + "{\"campaign_id\":7,\"cate_id\":1,\"merchant_id\":10,\"merchant_name\":\"Pizza Hub\",\"title\":\"Weekend\",\"offer_details\":\"Flat 20 back\","
                + "\"offer_amt\":\"20\",\"offer_model\":\"cashback\",\"offer_cpn\":\"PZ20\",\"expiry_date\":\"" + day(4) + "\",\"create_date_time\":\"" + day(-1) + "\",\"offer_image\":\"\",\"site_link\":\"s\",\"applicable_tc\":\"t\"},"
                + "{\"campaign_id\":8,\"cate_id\":1,\"merchant_id\":10,\"merchant_name\":\"Pizza Hub\",\"offer_details\":\"Gone\",\"expiry_date\":\"" + day(-1) + "\"}]}",
                CampaignNotifyResponse.class));

        ArrayList<Campaign> campaigns = db.getCampaigns();
        // Only campaign 7 is listed, because campaign 8 is past its expiry.
        assertEquals(1, campaigns.size());
        assertEquals(7, campaigns.get(0).campaignId);
        assertEquals("Flat 20 back", campaigns.get(0).offerDetails);
        // Campaign 7's offer_image is empty, and its imageFlag reads 2.
        assertEquals(2, campaigns.get(0).imageFlag);

        CampaignDetail detail = db.getCampaignById(7);
        assertEquals("20", detail.offerAmount);
        // The stored "cashback" model comes back with a capital first letter.
        assertEquals("Cashback", detail.offerModel);
        assertEquals("PZ20", detail.offerCoupon);
        assertEquals("Flat 20 back", detail.body);
        assertEquals(day(4), detail.expiryDate);
        assertEquals(day(-1), detail.offerReceivedDate);
        // The logo and category image are not in the campaign JSON. They come from merchant 10 and
        // category 1 stored in setUp.
        assertEquals("pizza.png", detail.merchantLogo);
        assertEquals("food.png", detail.categoryImage);
        // An unknown id still returns a detail object, just with a null body.
        assertNull(db.getCampaignById(99).body);

        // a store's campaign (QR code reply): the server's date-time is kept as the day
        db.insertQrCampaigns(gson.fromJson("{\"status\":1,\"campaignOfferList\":[{\"campaign_id\":5,\"category_id\":1,\"merchant_id\":10,"
                + "\"campaign_message\":\"QR deal\",\"offer_valid_date\":\"" + day(2) + "\",\"created_date_time\":\"Jan 2, 2024 01:05:00 PM\"}],"
                + "\"dailyOfferList\":[{\"offer_id\":9,\"shop_category\":\"Food\",\"offer_message\":\"Free tea\",\"expiry_date\":\"Jan 2, 2030 01:05:00 PM\"}]}",
                OffersResponse.class), 1, 2);
        // The "Jan 2, 2024 01:05:00 PM" creation time is stored as the day 2024-01-02.
        assertEquals("2024-01-02", db.getQrCampaignById(5).offerReceivedDate);
        // a store offer with no brand is listed under an empty one
        SelectionGroup.SelectionSection unbranded = db.getShopCategories().get(0).entries.get(0);
        assertEquals("", unbranded.title);
        assertEquals("Free tea", unbranded.options.get(0).label);
    }

    @Test
    public void aWriteThatFailsLeavesNoTransactionOpen() {
        assertThrows(NullPointerException.class, () -> db.insertOfferResponse(new OfferResponse())); // a new merchant with no name
        // Both throws must leave the database with no open transaction; otherwise the helper's
        // later writes would stay inside an uncommitted transaction.
        assertFalse(db.getWritableDatabase().inTransaction());
        assertThrows(NullPointerException.class, () -> db.insertNluOffer(new OfferAnalysisResponse(), 1, day(3), 0)); // no result
        assertFalse(db.getWritableDatabase().inTransaction());
    }

    @Test
    public void searchMatchesMessageMerchantOrCategory() {
        // The caller supplies the SQL % wildcards. "pizza" finds the two visible Pizza Hub offers,
        // so the match ignores case here.
        assertEquals(2, db.searchOffers("%pizza%").size());
        assertEquals(1, db.searchOffers("%books%").size()); // category and merchant name
        assertEquals("Books 3 for 2", db.searchOffers("%nook%").get(0).fullMessage);
        // The search applies the same filters as the per-merchant read: deleted and expired offers
        // are never found.
        assertEquals(0, db.searchOffers("%removed%").size());
        assertEquals(0, db.searchOffers("%old deal%").size());
    }
}

/*
 * Drives the offer-browsing flows of the app end to end under Robolectric, checking the screens as
 * well as what reached the test server and the local store. Every test starts with home(), which
 * signs a customer in, puts two offers of one merchant on the server and opens the home screen;
 * the other helpers then walk from there to that merchant's offers list, the analysis screen,
 * search, settings and feedback. home() must run first because it sets customerId, which sent()
 * filters by, and homeController, which job14 tears down. Rows are found only after a forced
 * layout at a fixed size, so the lists bind their rows before they are searched.
 */
package com.renterio.offapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.fragments.CategoryFragment;
import com.renterio.offapop.fragments.FeedbackFragment;
import com.renterio.offapop.fragments.MerchantListFragment2;
import com.renterio.offapop.fragments.OfferDetailsFragment;
import com.renterio.offapop.fragments.OffersListFragment;
import com.renterio.offapop.fragments.SettingsFragment;
import com.renterio.offapop.model.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/** Jobs 13-18: swipe actions, offer details, rating prompt, search, settings, feedback. Mobile numbers 903... */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest extends AppTestBase {

    /**
     * PIZZA carries a code, a phone number and terms, which job14 expects the details screen to
     * split into separate fields. Both texts also serve as the keys for finding rows and stored
     * offers, so they must stay distinct.
     */
    static final String PIZZA = "Flat 25% off on large pizzas. Use code PIZ25. Call 9123456789. T&C apply";
    static final String BREAD = "Buy 1 get 1 free on garlic bread at Pizza Corner";

    /**
     * Set by home() and read by sent(), so calls made for other customers are not counted.
     */
    int customerId;
    /**
     * Kept so job14 can pause, stop and destroy the home screen while an analysis request is still
     * pending.
     */
    ActivityController<MainActivity> homeController;

    /** A signed-in customer with two Pizza Corner offers on the server, on the home screen after its first offers sync. */
    MainActivity home(String mobile) throws Exception {
        customerId = signIn("Browse", mobile, 1, 11);
        // The last argument is the validity in days: job14 expects valid_till to be today plus 5
        // days.
        serverOffer(customerId, "PIZZCR", PIZZA, 5);
        serverOffer(customerId, "PIZZCR", BREAD, 5);
        // Categories are synced before the home screen opens, because the wait below needs all
        // four tiles.
        syncCategories();
        homeController = openHome(null);
        MainActivity main = homeController.get();
        // Four tiles under a CategoryFragment mark the end of the first offers sync; callers can
        // rely on both offers being stored once this returns.
        waitFor(() -> shown(main) instanceof CategoryFragment && tiles(main).getChildCount() == 4);
        return main;
    }

    static RecyclerView tiles(MainActivity main) {
        return main.findViewById(R.id.category_list);
    }

    /** Pizza Corner's offers, opened from the Food tile and the merchant's card. */
    static RecyclerView pizzaOffers(MainActivity main) {
        // Tile 0 is Food. Exactly one merchant card is expected because only this seed's merchant
        // has offers.
        tiles(main).getChildAt(0).findViewById(R.id.category_lay).performClick();
        waitFor(() -> shown(main) instanceof MerchantListFragment2 && ((RecyclerView) main.findViewById(R.id.merchant_list)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.merchant_list)).getChildAt(0).performClick();
        return offersShown(main);
    }

    static RecyclerView offersShown(MainActivity main) {
        // Waits until the fragment has a view and its adapter holds both offers. Returning here
        // with back() works because the rebuilt view is polled for, but after a delete the count
        // of 2 no longer matches, so job13 keeps its own list reference.
        waitFor(() -> shown(main) instanceof OffersListFragment && shown(main).getView() != null
                && ((RecyclerView) shown(main).getView().findViewById(R.id.offers_list)).getAdapter().getItemCount() == 2);
        return shown(main).getView().findViewById(R.id.offers_list);
    }

    /** The laid-out row showing this offer text. */
    static View row(RecyclerView list, String message) {
        // Measuring and laying out at an exact 1080x1920 makes the RecyclerView create and bind
        // its rows, which getChildCount() relies on. Repeating this on every call also picks up
        // any adapter change since the previous layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.offerDetails).equals(message)) return list.getChildAt(i);
        }
        // Throwing rather than returning null makes a missing row fail at the lookup instead of at
        // a later click.
        throw new AssertionError("no row " + message);
    }

    /** The row's delete icon, answered "Yes". */
    static void delete(View row) {
        row.findViewById(R.id.delete).performClick();
        // The confirmation dialog only exists after the click, so the test polls for a showing
        // AlertDialog before pressing its positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int icon(View row, int id) {
        return icon((ImageView) row.findViewById(id));
    }

    /** OffersAnalysisWithIBMNLU for this offer, once its analysis (if any) has come back. */
    static OffersAnalysisWithIBMNLU details(int offerId) {
        // The "offerId" extra selects the offer. setup() takes the activity through create, start
        // and resume.
        Intent open = new Intent(context(), OffersAnalysisWithIBMNLU.class).putExtra("offerId", offerId);
        OffersAnalysisWithIBMNLU details = Robolectric.buildActivity(OffersAnalysisWithIBMNLU.class, open).setup().get();
        // The progress dialog closes once an analysis reply or stored result has been applied, so
        // assertions made after this see the filled fields.
        waitFor(() -> !details.progressDialog.isShowing());
        return details;
    }

    static View decor(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static List<Offer> storedPizzaOffers() {
        return db().getMerchantOfferDetails("Pizza Corner", "1");
    }

    static Offer stored(String message) {
        // Returns null when no stored offer has this text; job13 uses that to prove a delete
        // reached the store.
        for (Offer offer : storedPizzaOffers()) if (offer.fullMessage.equals(message)) return offer;
        return null;
    }

    /** Points the app at a closed port of this machine (down) or back at the offers server; ApiClient is made anew on its next use. */
    static void serverDown(boolean down) throws Exception {
        int closed;
        // Binding port 0 lets the system pick a free loopback port; closing the socket at once
        // leaves a port that nothing listens on, so requests sent there fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        System.setProperty("api.base.url", down ? server.baseUrl().replaceFirst(":\\d+/", ":" + closed + "/") : server.baseUrl());
        // ApiClient's static instance is cleared by reflection so that the next use builds a
        // client that reads the new base URL property; without this the cached client would keep
        // the old address.
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The text watchers on the screen's search box (TextView keeps them private). */
    static int watchers(SearchOffers search) throws Exception {
        // mListeners is TextView's private list of TextWatchers, so this count depends on that
        // framework field name.
        Field listeners = TextView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(search.searchInput)).size();
    }

    /** Whether this test's customer sent the endpoint with this field value. */
    boolean sent(String endpoint, String customerField, String field, String value) {
        // value.equals(...) never matches a call that lacks the field, because the recorded value
        // is null then.
        return calls(endpoint, customerField, customerId).stream().anyMatch(c -> value.equals(c.field(field)));
    }

    @Test
    public void job13_likeShareAndDeleteFromAnOfferRow() throws Exception {
        MainActivity main = home("9031300001");
        RecyclerView list = pizzaOffers(main);
        View first = row(list, PIZZA);

        first.findViewById(R.id.like).performClick();
        // The icon changes only after the server replies, so the test polls for it before checking
        // the request and the stored icon.
        waitFor(() -> icon(first, R.id.like) == R.drawable.ic_like_enable);
        assertTrue(sent("offersLikeDislike", "user_id", "like", "true"));
        assertEquals(R.drawable.ic_like_enable, stored(PIZZA).likeIcon);

        first.findViewById(R.id.share).performClick();
        // Share starts a chooser that wraps the real send intent, and the offer text is read from
        // inside it.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(PIZZA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The id is read before the delete, because stored(PIZZA) returns null afterwards.
        int offerId = stored(PIZZA).offerId;
        delete(first);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(sent("deleteOffer", "customer_id", "cust_offer_id", "" + offerId));
        // The delete has to reach both the server (cust_offer_id) and the local store, leaving one
        // stored offer.
        assertEquals(1, storedPizzaOffers().size());
        assertEquals(null, stored(PIZZA));

        // deleting the last offer leaves the emptied list for the screen before it
        delete(row(list, BREAD));
        waitFor(() -> shown(main) instanceof MerchantListFragment2);
        assertEquals(0, storedPizzaOffers().size());
    }

    @Test
    public void job14_offerDetailsAreAnalysedOnceThenReadFromTheStore() throws Exception {
        MainActivity main = home("9031400001");
        // The call count taken before the tap makes get(analyses) the first analysis request made
        // by this test.
        int analyses = server.calls("offerAnalysis").size();
        row(pizzaOffers(main), PIZZA).findViewById(R.id.offers_lay).performClick();
        waitFor(() -> shown(main) instanceof OfferDetailsFragment && text(shown(main).getView(), R.id.offers).length() > 0);
        View details = shown(main).getView();
        assertEquals(PIZZA, server.calls("offerAnalysis").get(analyses).field("msg_to_analysis"));
        assertEquals("Flat 25% off", text(details, R.id.offers));
        assertEquals("PIZ25", text(details, R.id.offer_code));
        assertEquals("9123456789", text(details, R.id.mer_phNo));
        // The date format is dd-MMM-yyyy in the default locale, five days ahead, matching the 5
        // passed to serverOffer.
        assertEquals(LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.getDefault())), text(details, R.id.valid_till));
        // PIZZA has a code and terms but no cashback, so only the first two sections show.
        assertTrue(visible(details, R.id.offerCodeLay) && visible(details, R.id.TCLay) && !visible(details, R.id.cashBackLay));

        back(main);
        row(offersShown(main), PIZZA).findViewById(R.id.offers_lay).performClick();
        waitFor(() -> shown(main) instanceof OfferDetailsFragment);
        assertEquals("PIZ25", text(shown(main).getView(), R.id.offer_code));
        // Opening the same offer a second time adds no analysis request; the result comes from the
        // store.
        assertEquals(analyses + 1, server.calls("offerAnalysis").size());

        // the other offer's analysis fails, the server out of reach, after the screen has gone
        back(main);
        View bread = row(offersShown(main), BREAD);
        // Baseline count, so the final wait detects only the log entry from this failure.
        int failures = ShadowLog.getLogsForTag("OfferAnalysis").size();
        serverDown(true);
        try {
            bread.findViewById(R.id.offers_lay).performClick();
            // Runs the fragment transaction at once, so the details fragment is shown before its
            // activity is destroyed.
            main.getSupportFragmentManager().executePendingTransactions();
            assertTrue(shown(main) instanceof OfferDetailsFragment);
            // The home screen is destroyed while the analysis request to the closed port is still
            // in flight.
            homeController.pause().stop().destroy();
        } finally {
            // In a finally block, so a failed assertion cannot leave later tests pointed at the
            // closed port.
            serverDown(false);
        }
        // The test completes only if the failed reply is logged under OfferAnalysis after the
        // screen has gone.
        waitFor(() -> ShadowLog.getLogsForTag("OfferAnalysis").size() > failures);
    }

    @Test
    public void analysisScreenExplainsTheCameraPermissionInASnackbar() throws Exception {
        home("9031400002");
        OffersAnalysisWithIBMNLU details = details(stored(PIZZA).offerId);
        // Setting the rationale flag for CAMERA sends the scan button down the path that explains
        // the permission.
        shadowOf(details.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        details.findViewById(R.id.qr_code_scan).performClick();
        // isShownOrQueued also accepts a snackbar still waiting to be displayed.
        assertTrue(details.snackbar.isShownOrQueued());
    }

    @Test
    public void job15_ratingPromptHidesComesBackAndCompletes() throws Exception {
        MainActivity main = home("9031500001");
        main.findViewById(R.id.all_messages).performClick();
        // The rating layout appears on the all-merchants screen once its view exists.
        waitFor(() -> shown(main) != null && shown(main).getView() != null && visible(shown(main).getView(), R.id.ratingLay));
        shown(main).getView().findViewById(R.id.fb_noThanks).performClick();
        assertFalse(visible(shown(main).getView(), R.id.ratingLay));

        OffersAnalysisWithIBMNLU details = details(stored(PIZZA).offerId);
        details.findViewById(R.id.fb_noThanks).performClick();
        assertFalse(visible(decor(details), R.id.ratingLay));
        // After "no thanks" on both screens, both visibility flags are stored as false.
        assertFalse(prefs("feedbackPref").getBoolean("merchantRatingVisible", true));
        assertFalse(prefs("feedbackPref").getBoolean("detailsRatingVisible", true));

        prefs("feedbackPref").edit().putInt("ratingEnableCount", 2).apply(); // as SyncAppDefaults stores it
        // With ratingEnableCount at 2, the first IntroActivity start leaves the prompt hidden and
        // the second brings it back on both screens.
        Robolectric.buildActivity(IntroActivity.class).create();
        assertFalse(prefs("feedbackPref").getBoolean("detailsRatingVisible", true));
        Robolectric.buildActivity(IntroActivity.class).create();
        assertTrue(prefs("feedbackPref").getBoolean("merchantRatingVisible", false));
        assertTrue(prefs("feedbackPref").getBoolean("detailsRatingVisible", false));

        details = details(stored(PIZZA).offerId);
        assertTrue(visible(decor(details), R.id.ratingLay));
        details.findViewById(R.id.fb_sureIllRate).performClick();
        assertTrue(prefs("feedbackPref").getBoolean("completed", false));
        assertEquals("market://details?id=" + context().getPackageName(), shadowOf(details).getNextStartedActivity().getDataString());
        details = details(stored(PIZZA).offerId);
        // Once completed, the prompt stays hidden even on a freshly opened details screen.
        assertFalse(visible(decor(details), R.id.ratingLay));
    }

    @Test
    public void job16_searchListsMatchesWithSwipeActionsAndDetails() throws Exception {
        home("9031600001");
        SearchOffers search = Robolectric.buildActivity(SearchOffers.class).setup().get();
        waitFor(() -> search.findViewById(R.id.search) != null);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search);
        search.searchInput.setText("ga");
        // A two-letter query shows the message view and hides the result list.
        assertTrue(visible(decor(search), R.id.message) && results.getVisibility() == View.GONE);
        search.searchInput.setText("nothing like it");
        assertEquals("No Results Found!", text(decor(search), R.id.message));
        search.searchInput.setText("garlic");
        assertEquals(1, results.getAdapter().getItemCount());
        View found = row(results, BREAD);

        found.findViewById(R.id.dislike).performClick();
        waitFor(() -> icon(found, R.id.dislike) == R.drawable.ic_dislike_enable);
        // searchOffers takes a SQL LIKE pattern, hence the % wildcards on both sides.
        assertEquals(R.drawable.ic_dislike_enable, search.offerStore.searchOffers("%garlic%").get(0).dislikeIcon);

        found.findViewById(R.id.swipe).performClick();
        // The swipe button starts the analysis screen with the offer's id, which details() reopens
        // here to read its fields.
        OffersAnalysisWithIBMNLU details = details(shadowOf(search).getNextStartedActivity().getIntExtra("offerId", 0));
        assertEquals(BREAD, text(decor(details), R.id.offer_msg));
        assertEquals("Buy 1 get 1 free", text(decor(details), R.id.offers));

        // like, then dislike, each tapped just before the search changes under the row: each reply goes to the offer tapped
        found.findViewById(R.id.like).performClick();
        search.searchInput.setText("large pizzas");
        row(results, PIZZA).findViewById(R.id.dislike).performClick();
        search.searchInput.setText("nothing like it");
        // Polls the store rather than the rows, since after the last query neither offer is on
        // screen.
        waitFor(() -> search.offerStore.searchOffers("%garlic%").get(0).likeIcon == R.drawable.ic_like_enable
                && search.offerStore.searchOffers("%large pizzas%").get(0).dislikeIcon == R.drawable.ic_dislike_enable);

        search.closeButton.performClick();
        // The close button clears the query and also empties the adapter.
        assertEquals("", search.searchInput.getText().toString());
        assertEquals(0, results.getAdapter().getItemCount());

        // recreated (rotated), the screen's search box has one watcher, as when it was first made
        ActivityController<SearchOffers> rotated = Robolectric.buildActivity(SearchOffers.class).setup();
        int first = watchers(rotated.get());
        rotated.recreate();
        // The count after recreation must equal the count on first creation; a higher count would
        // mean each recreation adds another watcher.
        assertEquals(first, watchers(rotated.get()));

        // a pushed offer, not yet on the server, deleted from its search row (search knows no merchant code)
        pizzaCampaign(7161, "Party box: 4 pizzas for Rs.999", 5);
        search.searchInput.setText("party box");
        delete(row(results, "Party box: 4 pizzas for Rs.999"));
        waitFor(() -> results.getAdapter().getItemCount() == 0);
        assertTrue(search.offerStore.searchOffers("%party box%").isEmpty());
    }

    @Test
    public void job17_settingsSwitchesVersionPrivacyAndSocialPages() throws Exception {
        MainActivity main = home("9031700001");
        main.findViewById(R.id.settings).performClick();
        waitFor(() -> shown(main) instanceof SettingsFragment && shown(main).getView() != null);
        View settings = shown(main).getView();
        assertEquals("1.0", text(settings, R.id.appVersion));
        ((Switch) settings.findViewById(R.id.push_noti_pref)).setChecked(false);
        ((Switch) settings.findViewById(R.id.exp_noti_pref)).setChecked(false);
        // Each switch change is written to settingsPref immediately, with no save step.
        assertFalse(prefs("settingsPref").getBoolean("pushNotifyPref", true));
        assertFalse(prefs("settingsPref").getBoolean("expiryNotifyPref", true));

        settings.findViewById(R.id.privacyPolicy).performClick();
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.facebook).performClick();
        assertEquals("https://www.facebook.com/100000000000000", shadowOf(main).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.instagram).performClick();
        assertEquals("https://www.instagram.com/example_app/", shadowOf(main).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.youtube).performClick();
        assertEquals("vnd.youtube://EXAMPLEVID0", shadowOf(main).getNextStartedActivity().getDataString());
        // with no app for the vnd.youtube scheme the video's page opens in a browser
        shadowOf(main.getApplication()).checkActivities(true);
        // Only the https watch URL gets a handler, so the vnd.youtube intent stays unresolvable.
        answer(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=EXAMPLEVID0")), "browser");
        settings.findViewById(R.id.youtube).performClick();
        assertEquals("https://www.youtube.com/watch?v=EXAMPLEVID0", shadowOf(main).getNextStartedActivity().getDataString());
        // Checking is switched off again so later starts in this test are not rejected.
        shadowOf(main.getApplication()).checkActivities(false);

        back(main);
        main.findViewById(R.id.settings).performClick();
        waitFor(() -> shown(main) instanceof SettingsFragment && shown(main).getView() != null);
        assertFalse(((Switch) shown(main).getView().findViewById(R.id.push_noti_pref)).isChecked());
        // Reopened settings read the stored prefs: push stays off, while the weekend switch, never
        // touched, is on.
        assertTrue(((Switch) shown(main).getView().findViewById(R.id.weekend_notify_pref)).isChecked());
    }

    @Test
    public void job18_feedbackFromTheDrawerAndBack() throws Exception {
        MainActivity main = home("9031800001");
        main.findViewById(R.id.feedback).performClick();
        waitFor(() -> shown(main) instanceof FeedbackFragment);
        // The toolbar title follows the fragment that is shown.
        assertEquals("Feedback", main.toolbarTitle.getText().toString());
        back(main);
        assertTrue(shown(main) instanceof CategoryFragment);
        // Back from feedback returns to the categories without finishing MainActivity.
        assertFalse(main.isFinishing());
    }
}

/*
 * Tests the home screen and what it leads to under Robolectric: category tiles and counts, the
 * banner pager of offers ending today, drawer entries, logout, merchant lists, favourites, and a
 * merchant's offers list. Every test starts from home(), which seeds three merchants' offers, two
 * of them ending today, and waits for the first sync. item() and count() look lists up afresh in
 * the current view and return null or -1 while a list is absent, so waitFor lambdas can poll
 * before a fragment has built its views. Two tests run AsyncTasks inline so that a resume's reload
 * overlaps a forced layout.
 */
package com.renterio.offapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renterio.offapop.fcm.PushNotifyRegister;
import com.renterio.offapop.fragments.CategoryFragment;
import com.renterio.offapop.fragments.MerchantListFragment;
import com.renterio.offapop.fragments.MerchantListFragment2;
import com.renterio.offapop.fragments.OffersListFragment;
import com.renterio.offapop.services.SyncAppDefaults;
import com.renterio.offapop.services.SyncOfferMessage;
import com.renterio.offapop.services.SyncOffersNLU;
import com.renterio.offapop.services.UpdateCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import offersserver.OffersServer;

/** Jobs 8-12: home, drawer, merchants, favourite, a merchant's offers; mobile numbers 902... */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTestBase {

    /**
     * Both fields are set by home(); the helpers below read activity.
     */
    private int customerId;
    private MainActivity activity;

    /** A verified customer with offers of Pizza Corner, Cafe Brew and StyleHub (the last two end today), categories synced, MainActivity after its first offers sync. */
    private ActivityController<MainActivity> home(String mobile, Intent intent) throws Exception {
        customerId = signIn("Home " + mobile, mobile, 3, 31);
        // The last argument is the validity in days: 10 for Pizza Corner and 0 for the two offers
        // that end today.
        serverOffer(customerId, "PIZZCR", "Pizza Corner: 2 large pizzas for Rs.499", 10);
        serverOffer(customerId, "CAFBRW", "Cafe Brew: free muffin with latte today", 0);
        serverOffer(customerId, "STYLHB", "StyleHub: 25% off on shirts, today only", 0);
        syncCategories();
        ActivityController<MainActivity> controller = openHome(intent);
        activity = controller.get();
        // Food shows "2" because it holds Pizza Corner and Cafe Brew; waiting on that count makes
        // sure the synced offers have been counted.
        waitFor(() -> count(R.id.category_list) == 4 && "2".equals(text(item(R.id.category_list, 0), R.id.category_count)));
        return controller;
    }

    private View item(int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // Returns null while the current fragment has no list with this id.
        return recycler == null ? null : recycler.getChildAt(position);
    }

    private int count(int list) {
        RecyclerView recycler = activity.findViewById(list);
        // -1 tells a missing list apart from an empty one.
        return recycler == null ? -1 : recycler.getChildCount();
    }

    private Fragment shown() {
        return shown(activity);
    }

    private String title() {
        return activity.toolbarTitle.getText().toString();
    }

    /** Taps the Food tile and waits for its two merchant cards. */
    private void openFood() {
        item(R.id.category_list, 0).findViewById(R.id.category_lay).performClick();
        // Food has two merchants, Cafe Brew and Pizza Corner, in this seed.
        waitFor(() -> shown() instanceof MerchantListFragment2 && count(R.id.merchant_list) == 2);
    }

    /** Measures (and lays out) the view at a screen's width. */
    private static void layOut(View view, int height) {
        // Forcing an exact measure and layout makes the view bind its children, which a test
        // cannot rely on otherwise.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    @Test
    public void homeShowsCategoriesBannerFirstSyncServicesAndContest() throws Exception {
        ActivityController<MainActivity> controller = home("9020000008",
                new Intent(context(), MainActivity.class).putExtra("contest", "Yes").putExtra("contestMessage", "Win a trip"));
        // The first offers sync for this customer made exactly one offersList call.
        assertEquals(1, calls("offersList", "customer_id", customerId).size());
        // The "contest" and "contestMessage" extras show a dialog whose message text is checked.
        assertEquals("Win a trip", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.containsAll(Arrays.asList(SyncOfferMessage.class.getName(), SyncOffersNLU.class.getName(),
                UpdateCategories.class.getName(), PushNotifyRegister.class.getName())));
        assertTrue(shown() instanceof CategoryFragment);
        // The counts follow the seed: Food has two merchants with offers, Fashion has StyleHub,
        // and the last two tiles are empty.
        String[] names = {"Food", "Fashion", "Electronics", "Groceries"}, counts = {"2", "1", "0", "0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], text(item(R.id.category_list, i), R.id.category_name));
            assertEquals(counts[i], text(item(R.id.category_list, i), R.id.category_count));
            // After the first sync, no tile is marked as having a new offer.
            assertEquals(View.GONE, item(R.id.category_list, i).findViewById(R.id.offer_new).getVisibility());
        }
        // banners: one page per category with an offer ending today, the title following the page
        ViewPager pager = activity.findViewById(R.id.today_festival_offer);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator).getVisibility());
        // Two pages, because Cafe Brew (Food) and StyleHub (Fashion) each have an offer ending
        // today.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Food", text(pager.getChildAt(0), R.id.category_txt));
        assertEquals("Fashion", text(pager.getChildAt(1), R.id.category_txt));
        pager.setCurrentItem(1);
        assertEquals("Offers expiring today", text(activity.findViewById(R.id.offers_name)));
        // HomePagerAdapter's default banner "drawable://2131165333" is default_land
        assertEquals(2131165333, R.drawable.default_land);
        // a tile without offers opens the no-offer dialog instead of merchants
        item(R.id.category_list, 2).findViewById(R.id.category_lay).performClick();
        // Electronics has no offers, so its tile opens the error dialog instead of a merchant
        // list.
        assertEquals(activity.getString(R.string.error_msg_1), text(ShadowDialog.getLatestDialog().findViewById(R.id.error_message)));
        // synced once per login: a later launch does not ask again
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, calls("offersList", "customer_id", customerId).size());

        // an offer of a third category ending today: the banner pager, laid out while the resume's reload runs, then shows it
        pizzaCampaign(202, "GadgetWorld: 10% off on headphones, today only", 0, "cate_id", "3", "merchant_id", "105",
                "merchant_name", "GadgetWorld", "merchant_sms_code", "GADGTW");
        // AsyncTasks now run on the calling thread, so the reload triggered by resume runs inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.pause().resume();
        layOut(pager, 400);
        idle();
        // A third page appears for category 3, the new offer's category.
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void drawerItemsAndLogout() throws Exception {
        // Runs SyncAppDefaults directly and waits for its feedbackEnable pref, which is what makes
        // the drawer show settings and feedback here.
        Robolectric.buildIntentService(SyncAppDefaults.class, new Intent()).create().handleIntent();
        waitFor(() -> prefs("appDetails_pref").contains("feedbackEnable"));
        home("9020000009", null);
        while (shadowOf(activity).getNextStartedActivity() != null) ;  // the location permission request
        // the entries of jobs 6, 10, 17, 18 are opened in those jobs' tests; here the defaults show settings and feedback
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback).getVisibility());
        activity.findViewById(R.id.all_messages).performClick();
        idle();
        activity.findViewById(R.id.category).performClick();
        idle();
        assertTrue(shown() instanceof CategoryFragment);
        activity.findViewById(R.id.rate_us).performClick();
        assertEquals("market://details?id=com.renterio.offapop", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the store link with a URL-encoded referrer whose fromuserid is this
        // customer's id.
        assertEquals("https://play.google.com/store/apps/details?id=com.renterio.offapop&referrer=source%3Dapp%26sourceid%3D1%26fromuserid%3D"
                + customerId, share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.logout).performClick();
        // Logout finishes the activity, opens Login, empties loginPref and clears the stored
        // merchants.
        assertTrue(activity.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs("loginPref").getAll().isEmpty());
        assertTrue(db().getMerchantsWithOffers().isEmpty());
    }

    @Test
    public void merchantsOfACategoryAndAllMerchants() throws Exception {
        ActivityController<MainActivity> controller = home("9020000010", null);
        // the drawer's settings and feedback stay hidden until the app defaults enable them
        assertEquals(View.GONE, activity.findViewById(R.id.settings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.feedback).getVisibility());
        pizzaCampaign(201, "Flat 30% off on all pizzas. Use code PIZZA30.", 5);
        controller.pause().resume();
        // Resuming reloads the tiles, and Food's count goes from 2 to 3 with the pushed offer.
        waitFor(() -> count(R.id.category_list) == 4 && "3".equals(text(item(R.id.category_list, 0), R.id.category_count)));
        assertEquals(View.VISIBLE, item(R.id.category_list, 0).findViewById(R.id.offer_new).getVisibility());
        openFood();
        assertEquals("Food", title());
        // Names are expected upper-cased, in this order.
        String[][] cards = {{"CAFE BREW", "1"}, {"PIZZA CORNER", "2"}};
        for (int i = 0; i < 2; i++) {
            View card = item(R.id.merchant_list, i);
            assertEquals(cards[i][0], text(card, R.id.merchant_name));
            assertEquals(cards[i][1], text(card, R.id.offer_count));
            // Only Pizza Corner, the card at index 1, has an unseen offer after the push.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, card.findViewById(R.id.offer_new).getVisibility());
            assertEquals(R.drawable.ic_favourite_disable, icon(card.findViewById(R.id.favourite)));
        }
        item(R.id.merchant_list, 1).performClick();
        waitFor(() -> shown() instanceof OffersListFragment);
        // The title reads "Pizza corner" while the fragment's argument keeps "Pizza Corner".
        assertEquals("Pizza corner", title());
        assertEquals("Pizza Corner", shown().getArguments().getString("merchant_name"));
        // all merchants, from the drawer
        activity.findViewById(R.id.all_messages).performClick();
        waitFor(() -> shown() instanceof MerchantListFragment && count(R.id.merchant_list) == 3);
        assertEquals("All Offers", title());
        // laid out while a resume's reload runs, the grid keeps its merchants
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.pause().resume();
        layOut(activity.findViewById(R.id.merchant_list), 1920);
        // Checked before idle(), so the grid still has its three cards while the reload is
        // pending.
        assertEquals(3, count(R.id.merchant_list));
        idle();
        // Restores the default executor for later code.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals("STYLEHUB", text(item(R.id.merchant_list, 2), R.id.merchant_name));
        item(R.id.merchant_list, 2).performClick();
        waitFor(() -> shown() instanceof OffersListFragment && count(R.id.offers_list) == 1);
        assertEquals("StyleHub", title());
    }

    @Test
    public void favouriteFlipsOnlyWhenTheServerAgrees() throws Exception {
        home("9020000011", null);
        openFood();
        ImageView heart = item(R.id.merchant_list, 1).findViewById(R.id.favourite);
        // a customer the server does not know: refused, nothing flips
        prefs("loginPref").edit().putInt("customer_id", 902000).commit();
        heart.performClick();
        waitFor(() -> calls("addFavMerchant", "user_id", 902000).size() == 1);
        idle();
        // After the refusal is handled, the heart keeps its disabled icon.
        assertEquals(R.drawable.ic_favourite_disable, icon(heart));
        prefs("loginPref").edit().putInt("customer_id", customerId).commit();
        // Taps twice: the first favourites the merchant and the second clears it, and each time
        // the icon waits for the server's reply.
        for (boolean favourite : new boolean[]{true, false}) {
            heart.performClick();
            int icon = favourite ? R.drawable.ic_favourite : R.drawable.ic_favourite_disable;
            waitFor(() -> icon(heart) == icon);
            OffersServer.RecordedCall call = server.calls("addFavMerchant").get(server.calls("addFavMerchant").size() - 1);
            assertEquals("501", call.field("merchant_id"));
            assertEquals(String.valueOf(favourite), call.field("favourite"));
            // The icon the reply sets is also stored for this merchant.
            assertEquals(icon, db().getMerchantsByCategory("1").get(1).favouriteIcon);
        }
        // all merchants on a screen one card high, keeping no card aside: a heart tapped, then the list scrolled on
        // before the reply, so that its card is recycled; the reply still goes to that merchant
        activity.findViewById(R.id.all_messages).performClick();
        waitFor(() -> shown() instanceof MerchantListFragment && count(R.id.merchant_list) == 3);
        RecyclerView cards = activity.findViewById(R.id.merchant_list);
        // The height of one card, used to make the list exactly one card tall.
        int high = item(R.id.merchant_list, 0).getHeight();
        // With no view cache, cards that scroll away go back for reuse at once.
        cards.setItemViewCacheSize(0);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(high, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, high);
        item(R.id.merchant_list, 0).findViewById(R.id.favourite).performClick();
        // Scrolling two card heights moves the tapped first card off screen before the reply
        // arrives.
        cards.scrollBy(0, 2 * high);
        // Only Cafe Brew may end up favourite; the loop above left Pizza Corner unset.
        waitFor(() -> db().getMerchantsWithOffers().stream().filter(m -> m.favouriteIcon == R.drawable.ic_favourite)
                .map(m -> m.merchantName).collect(Collectors.toList()).equals(Arrays.asList("Cafe Brew")));
    }

    /** The stored Pizza Corner offers marked liked. */
    private static List<String> liked() {
        // Lists texts rather than ids, so a failed wait shows which offers were liked.
        return db().getMerchantOfferDetails("Pizza Corner", "1").stream().filter(o -> o.likeIcon == R.drawable.ic_like_enable)
                .map(o -> o.fullMessage).collect(Collectors.toList());
    }

    @Test
    public void merchantOffersListedMarkedSeenAndReloadedOnPush() throws Exception {
        home("9020000012", null);
        pizzaCampaign(201, "Flat 30% off on all pizzas. Use code PIZZA30.", 5);
        openFood();
        item(R.id.merchant_list, 1).performClick();
        waitFor(() -> shown() instanceof OffersListFragment && count(R.id.offers_list) == 2);
        // The pushed offer is listed first and the synced one second.
        View pushed = item(R.id.offers_list, 0), synced = item(R.id.offers_list, 1);
        assertEquals("Flat 30% off on all pizzas. Use code PIZZA30.", text(pushed, R.id.offerDetails));
        assertEquals(View.VISIBLE, pushed.findViewById(R.id.offer_new).getVisibility());
        assertEquals(View.GONE, synced.findViewById(R.id.offer_new).getVisibility());
        // Dates are stored as yyyy-MM-dd and shown as dd-MMM-yyyy in the default locale; parsing
        // and reformatting builds the expected text.
        SimpleDateFormat shown = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()), stored = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        assertEquals("Valid till " + shown.format(stored.parse(day(10))), text(synced, R.id.expiry_date));
        assertEquals(shown.format(stored.parse(day(-1))), text(synced, R.id.offer_received));
        assertEquals(ContextCompat.getColor(activity, R.color.green), ((TextView) synced.findViewById(R.id.expiry_date)).getCurrentTextColor());
        // the list marks what it shows as seen
        waitFor(() -> db().getMerchantsByCategory("1").get(1).newOfferFlag == 0);
        // a push while the list is open: FCMIntentService's "SMS_RECEIVER" broadcast reloads it, here as the first row's
        // like is tapped, whose reply then goes to the offer tapped
        pizzaCampaign(203, "Pizza Corner: free garlic bread today", 0);
        pushed.findViewById(R.id.like).performClick();
        // Waits both for the third row from the reload and for the like to land on the pushed
        // offer it was tapped on.
        waitFor(() -> count(R.id.offers_list) == 3 && liked().equals(Arrays.asList("Flat 30% off on all pizzas. Use code PIZZA30.")));
        View today = item(R.id.offers_list, 0);
        assertEquals("Pizza Corner: free garlic bread today", text(today, R.id.offerDetails));
        assertEquals(ContextCompat.getColor(activity, R.color.dark_red), ((TextView) today.findViewById(R.id.expiry_date)).getCurrentTextColor());
    }
}

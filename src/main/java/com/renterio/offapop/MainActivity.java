/*
 * Runs the app's main screen: a toolbar, a navigation drawer and a content frame whose fragment
 * changes as the user navigates. onCreate reads three preference files, builds the image display
 * options, picks the first fragment from the launch intent's extras, downloads the offer list
 * once, starts background services through StartupTask, and asks for location permission before
 * queueing geofence work. Drawer taps and toolbar items go through onClick and
 * onOptionsItemSelected into showFragment. The back key is decided by the static currentScreen
 * label, and permission answers come back to onRequestPermissionsResult under request codes 9
 * (camera) and 34 (location).
 */
package com.renterio.offapop;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.OffersListResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.fcm.PushNotifyRegister;
import com.renterio.offapop.fragments.CategoryFragment;
import com.renterio.offapop.fragments.FeedbackFragment;
import com.renterio.offapop.fragments.MerchantListFragment;
import com.renterio.offapop.fragments.NotificationFragment;
import com.renterio.offapop.fragments.SettingsFragment;
import com.renterio.offapop.services.AddGeoFencing;
import com.renterio.offapop.services.SyncOfferMessage;
import com.renterio.offapop.services.SyncOffersNLU;
import com.renterio.offapop.services.UpdateCategories;
import com.renterio.offapop.utils.ConnectivityChecker;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so that one onClick handles every drawer row registered in
 * onCreate; a row is told apart only by its view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Editor for loginPref, shared by the offer sync callback, which sets dbOfferSyncd, and by
     * logout, which clears the whole file.
     */
    SharedPreferences.Editor loginPrefsEditor;
    /**
     * The fragment last handed to showFragment or to a direct transaction; each navigation builds
     * a new instance rather than reusing this one.
     */
    Fragment currentFragment;
    TextView nameText , notificationBadge;
    ImageView navButton;
    SharedPreferences readInboxPrefs;
    /**
     * Only this editor is used from read_inbox_pref, and only on logout, when the whole file is
     * cleared.
     */
    SharedPreferences.Editor readInboxEditor;
    LinearLayout allMessagesLayout , categoryLayout , refreshLayout , rateUsLayout , shareLayout , feedbackLayout , feedbackBorderLayout , settingsLayout ,
            settingsBorderLayout , logoutLayout;
    RelativeLayout messageLayout , profileLayout;
    public TextView messageText;
    AppCompatImageView closeButton;
    FrameLayout contentFrame;
    DrawerLayout drawerLayout;
    ScrollView drawerScrollView;
    CoordinatorLayout coordinatorLayout;
    /**
     * Built once in onCreate; public so other code holding this activity can read it.
     */
    public DisplayImageOptions displayOptions;
    Snackbar snackbar;
    public Toolbar toolbar;
    public TextView toolbarTitle;
    public FloatingActionButton qrScanFab;
    ApiClient apiClient;
    Bundle intentExtras;
    ConnectivityChecker connectivityChecker;
    /**
     * Kept in a field but enqueued only when dbOfferSyncd is not yet true.
     */
    Call<OffersListResponse> offerCall;
    /**
     * Runs when the offer list request made in onCreate completes, with the result of that call.
     */
    Callback<OffersListResponse> offerSyncCallback = new Callback<OffersListResponse>() {
        @Override
        public void onResponse(Call<OffersListResponse> call, Response<OffersListResponse> response) {
            // Only an HTTP 200 sets dbOfferSyncd; any other code, or a failure, leaves it false,
            // so the next onCreate requests the list again.
            if(response.code() == 200) {
                // Rows are stored only for status 1, yet a 200 with any other status still marks
                // the sync as done, so it is not requested again until loginPref is cleared.
                if (response.body().status == 1) {
                    offerDatabase.insertOffersFromServer(response.body());
                }
                loginPrefsEditor.putBoolean("dbOfferSyncd", true);
                loginPrefsEditor.apply();
            }
        }

        @Override
        public void onFailure(Call<OffersListResponse> call, Throwable t) {
            // A throwable without a message is logged as the text null, so the call never passes a
            // null message to Log.v.
            Log.v("OfferList", t.getMessage() != null ? t.getMessage() : "null");
        }
    };
    /**
     * Static, so every instance sees the same value. This class only reads it, starting from the
     * empty string, and compares it without regard to case in onClick, onKeyDown and
     * onOptionsItemSelected.
     */
    public static String currentScreen = "";
    /**
     * Taken from OfferDatabaseHelper.getInstance in onCreate and used for the sync insert, the
     * logout clear and the badge count.
     */
    public OfferDatabaseHelper offerDatabase;
    public SharedPreferences loginPrefs , appDetailsPrefs;
    AlertDialog.Builder contestDialogBuilder;

    /**
     * Callers pass the fragment's simple class name. A fragment without arguments pops back to an
     * earlier entry of that name when there is one and adds nothing. One with arguments (a
     * merchant's offers, an offer's details) is always added, since the old entry shows other data.
     */
    public void showFragment(Fragment fragment, String fragmentName, boolean addTransition){
        // popBackStackImmediate(name, 0) pops down to the newest entry with that name, leaves it
        // on top and returns true, or returns false when there is none. Example: with a stack of
        // CategoryFragment, MerchantListFragment and SettingsFragment, opening
        // MerchantListFragment pops SettingsFragment and commits nothing. Because of the
        // short-circuit, a fragment with arguments never pops anything.
        if(fragment.getArguments() != null || !(getSupportFragmentManager().popBackStackImmediate(fragmentName , 0))){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The four animations are enter, exit, pop-enter and pop-exit, so a back press plays
            // the slide in reverse.
            if(addTransition)
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(contentFrame.getId(), fragment);
            // The entry is named with fragmentName so that a later call with the same name can
            // find it in the pop above.
            transaction.addToBackStack(fragmentName);
            transaction.commit();
        }
    }

    /**
     * Runs only at start-up. The four sync services are started only when a connection is present
     * at that moment, and there is no retry here if there is none.
     */
    private class StartupTask extends AsyncTask<Void , Void , Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // connectivityChecker is created in onCreate before this task is executed, so it is
            // set by the time this background thread reads it.
            if(connectivityChecker.isConnected()){
                Intent offerMessageSync = new Intent(MainActivity.this , SyncOfferMessage.class);
                startService(offerMessageSync);
                Intent offersNluSync = new Intent(MainActivity.this , SyncOffersNLU.class);
                startService(offersNluSync);
                startService(new Intent(MainActivity.this, com.renterio.offapop.services.NLUMessageAnalysis.class));
                Intent categoriesUpdate = new Intent(MainActivity.this, UpdateCategories.class);
                startService(categoriesUpdate);
            }
            // Starts registration on every launch until fcm_registered is true in loginPref,
            // whether or not a connection is present; this class never sets that flag and only
            // clears it on logout.
            if(!loginPrefs.getBoolean("fcm_registered" , false)){
                Intent intent = new Intent(MainActivity.this , PushNotifyRegister.class);
                startService(intent);
            }
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Every case falls through to drawerLayout.closeDrawers() after the switch, including logout, which
        // has already called finish().
        switch (v.getId()){
            case R.id.search:
                startActivity(new Intent(MainActivity.this , SearchOffers.class));
                break;
            case R.id.all_messages:
                // Skips the transaction when the current label already says ALL MERCHANTS, so
                // tapping the active screen does not reload it.
                if(!(currentScreen.equalsIgnoreCase("ALL MERCHANTS"))) {
                    currentFragment = new MerchantListFragment();
                    showFragment(currentFragment, currentFragment.getClass().getSimpleName(), true);
                }
                break;
            case R.id.category:
                // A new category screen is shown only when the label is not empty; while it keeps
                // its initial empty value, this tap only closes the drawer.
                if(!(currentScreen.equalsIgnoreCase(""))) {
                    currentFragment = new CategoryFragment();
                    showFragment(currentFragment, currentFragment.getClass().getSimpleName(), true);
                }
                break;
            case R.id.rate_us:
                // The market scheme is handled by a store app. When no activity can take it,
                // ActivityNotFoundException sends the same package id to the web address instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                break;
            case R.id.share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // customer_id is appended to the end of the percent-encoded referrer; for customer
                // 42 the text ends in fromuserid%3D42, and 0 is used when no id is stored.
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() + "&referrer=" + "source%3Dapp%26sourceid%3D1%26fromuserid%3D"  +loginPrefs.getInt("customer_id", 0) );
                startActivity(Intent.createChooser(share, "Share via"));
                break;
           case R.id.logout:
               // Clearing loginPref also drops dbOfferSyncd, fcm_registered and customer_id, so
               // the next start of this activity downloads offers and registers again.
               // appDetails_pref is left as it is.
               loginPrefsEditor.clear();
               loginPrefsEditor.apply();
               readInboxEditor.clear();
               readInboxEditor.apply();

               // Empties the two local offer tables so that the next account does not see this
               // account's offers.
               offerDatabase.clearTable("campaign");
               offerDatabase.clearTable("offer_details");

               // Finishing before launching Login means back from Login does not return to this
               // screen.
               finish();
               startActivity(new Intent(this , Login.class));
               break;
           case R.id.settings:
               if(!currentScreen.equalsIgnoreCase("SETTINGS")) {
                   currentFragment = new SettingsFragment();
                   showFragment(currentFragment, currentFragment.getClass().getSimpleName(), true);
               }
               break;
           case R.id.feedback:
               if(!currentScreen.equalsIgnoreCase("FEEDBACK")) {
                   currentFragment = new FeedbackFragment();
                   showFragment(currentFragment, currentFragment.getClass().getSimpleName() , true);
               }
               break;
           // Same id as the toolbar notification item in onOptionsItemSelected, with the same
           // screen check.
           case R.id.notificaion:
               if(!currentScreen.equalsIgnoreCase("TODAY OFFER")) {
                   currentFragment = new NotificationFragment();
                   showFragment(currentFragment, currentFragment.getClass().getSimpleName() , true);
               }
               break;
            case R.id.profileLay:
                startActivity(new Intent(this , Profile.class));
                break;
        }
        // Runs for every view id, including ids with no case, such as the hidden refresh row.
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The built-in title is blanked; the TextView toolbarTitle inside the toolbar shows the
        // title instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        // One drawable serves for loading, for an empty URI and for a failed load.
        imageOptionsBuilder.showImageOnLoading(R.drawable.default_land);
        imageOptionsBuilder.showImageForEmptyUri(R.drawable.default_land);
        imageOptionsBuilder.showImageOnFail(R.drawable.default_land);
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        imageOptionsBuilder.considerExifParams(true);
        imageOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888; a 1000 by 500 image needs
        // about 1 MB instead of 2 MB, at the cost of alpha.
        imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = imageOptionsBuilder.build();

        contentFrame = (FrameLayout)findViewById(R.id.content_frame);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        navButton = (ImageView)toolbar.findViewById(R.id.open_nav);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
                // Scrolls the drawer to its top each time it opens, so it never shows the position
                // left by the last visit.
                drawerScrollView.fullScroll(View.FOCUS_UP);
            }
        });
        loginPrefs = getSharedPreferences("loginPref" , Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();

        appDetailsPrefs = getSharedPreferences("appDetails_pref" , Context.MODE_PRIVATE);

        readInboxPrefs = getSharedPreferences("read_inbox_pref" , Context.MODE_PRIVATE);
        readInboxEditor = readInboxPrefs.edit();

        drawerLayout = (DrawerLayout)findViewById(R.id.mainDrawer);
        drawerScrollView = (ScrollView)findViewById(R.id.left_drawer);
        nameText = (TextView)findViewById(R.id.name);
        // Falls back to User when loginPref holds no name.
        String name = getString(R.string.greeting , loginPrefs.getString("name" , "User"));
        nameText.setText(name);
        allMessagesLayout = (LinearLayout)findViewById(R.id.all_messages);
        allMessagesLayout.setOnClickListener(this);
        categoryLayout = (LinearLayout)findViewById(R.id.category);
        categoryLayout.setOnClickListener(this);
        refreshLayout = (LinearLayout)findViewById(R.id.refresh);
        // Hidden but still given the listener; onClick has no case for its id, so a tap would only
        // close the drawer.
        refreshLayout.setVisibility(View.GONE);
        refreshLayout.setOnClickListener(this);
        rateUsLayout = (LinearLayout)findViewById(R.id.rate_us);
        rateUsLayout.setOnClickListener(this);
        shareLayout = (LinearLayout)findViewById(R.id.share);
        shareLayout.setOnClickListener(this);
        feedbackLayout = (LinearLayout)findViewById(R.id.feedback);
        feedbackLayout.setOnClickListener(this);
        // The feedback row and its border both follow feedbackEnable and stay hidden when the key
        // is missing; settings below follow settingsEnable the same way.
        feedbackLayout.setVisibility(appDetailsPrefs.getBoolean("feedbackEnable" , false) ? View.VISIBLE : View.GONE);
        feedbackBorderLayout = (LinearLayout)findViewById(R.id.feedbackBorder);
        feedbackBorderLayout.setVisibility(appDetailsPrefs.getBoolean("feedbackEnable" , false) ? View.VISIBLE : View.GONE);
        settingsLayout = (LinearLayout)findViewById(R.id.settings);
        settingsLayout.setOnClickListener(this);
        settingsLayout.setVisibility(appDetailsPrefs.getBoolean("settingsEnable" , false) ? View.VISIBLE : View.GONE);
        settingsBorderLayout = (LinearLayout)findViewById(R.id.settingsBorder);
        settingsBorderLayout.setVisibility(appDetailsPrefs.getBoolean("settingsEnable" , false) ? View.VISIBLE : View.GONE);
        logoutLayout = (LinearLayout)findViewById(R.id.logout);
        logoutLayout.setOnClickListener(this);
        apiClient = ApiClient.getInstance();
        offerDatabase = OfferDatabaseHelper.getInstance(this);
        connectivityChecker = new ConnectivityChecker(this);
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.mainCoordinationLay);
        profileLayout = (RelativeLayout)findViewById(R.id.profileLay);
        profileLayout.setOnClickListener(this);

        messageLayout = (RelativeLayout)findViewById(R.id.message_lay);
        // Starts hidden; closeButton slides it away again once shown. messageText is public so
        // code outside this class can set the text.
        messageLayout.setVisibility(View.GONE);
        messageText = (TextView)findViewById(R.id.message);
        messageText.setText(getString(R.string.reading_sms));
        closeButton = (AppCompatImageView)findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility becomes GONE only in onEnd, after the 700 ms slide, so the layout
                // stays in place during the animation and then stops taking space.
                YoYo.with(Techniques.SlideOutDown).duration(700).onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        messageLayout.setVisibility(View.GONE);
                    }
                }).playOn(messageLayout);
            }
        });

        // The launch extras pick the first screen: expirySoon first, then jitOffer, each opening
        // NotificationFragment with that flag copied into its arguments, and otherwise
        // CategoryFragment.
        if(getIntent().getExtras() != null){
            intentExtras = getIntent().getExtras();
            if(intentExtras.containsKey("expirySoon")){
                currentFragment = new NotificationFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("expirySoon" , intentExtras.getBoolean("expirySoon"));
                currentFragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(contentFrame.getId() , currentFragment);
                // Added with a null name rather than through showFragment, so no later pop by name
                // can stop at this entry.
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else if(intentExtras.containsKey("jitOffer")){
                currentFragment = new NotificationFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("jitOffer" , intentExtras.getBoolean("jitOffer"));
                currentFragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(contentFrame.getId() , currentFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else {
                currentFragment = new CategoryFragment();
                showFragment(currentFragment, currentFragment.getClass().getSimpleName() , false);
            }
            // containsKey is checked first so that the comparison runs only when the key is
            // present; the dialog appears only when the value is Yes in any case.
            if(intentExtras.containsKey("contest") && intentExtras.getString("contest").equalsIgnoreCase("Yes")){
                // Wrapping the activity in Dialogtheme styles this dialog without changing the
                // activity's theme.
                contestDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this
                        , R.style.Dialogtheme));
                contestDialogBuilder.setTitle("Contest");
                contestDialogBuilder.setMessage(intentExtras.getString("contestMessage"));
                contestDialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                contestDialogBuilder.show();
            }

        }
        else {
            // Without extras the category screen opens with no slide, because nothing is shown yet
            // to slide from.
            currentFragment = new CategoryFragment();
            showFragment(currentFragment, currentFragment.getClass().getSimpleName(), false);
        }
        qrScanFab = (FloatingActionButton)findViewById(R.id.qr_code_scan);
        // Any value other than ENABLE, in any case, including the DISABLE default, hides the scan
        // button.
        if(appDetailsPrefs.getString("qr_code_scan_option" , "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE"))
            qrScanFab.show();
        else
            qrScanFab.hide();
        qrScanFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With camera permission the scanner opens at once. Otherwise both branches
                // request it under code 9, the rationale branch after showing the snackbar, and
                // onRequestPermissionsResult opens the scanner if the user grants it.
                if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                            "android.permission.CAMERA")) {
                        // Show an explanation to the user, then request the permission.
                        showSnackbar(getString(R.string.camera_permission));
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{android.Manifest.permission.CAMERA},
                                9);

                        // app-defined int constant. The callback method gets the
                        // result of the request.
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{android.Manifest.permission.CAMERA},
                                9);

                        // app-defined int constant. The callback method gets the
                        // result of the request.
                    }
                } else {
                   Intent intent = new Intent(MainActivity.this , QRCodeScanner.class);
                    startActivity(intent);
                }
            }
        });

        //LISTING THE OFFERS FROM SERVER IF NOT STORED LOCALLY..!
        if(!loginPrefs.getBoolean("dbOfferSyncd" , false)){
            offerCall = apiClient.getService().getOffersList(loginPrefs.getInt("customer_id" , 0));
            offerCall.enqueue(offerSyncCallback);
        }

        // Started after the offer request is queued; both run off the main thread.
        new StartupTask().execute();

        // Without location permission it is requested under code 34, and geofence work is queued
        // from onRequestPermissionsResult if granted. With it, work is queued here unless the
        // extras contain addFencing, whatever its value. Example: extras with only expirySoon
        // still queue work, and no extras also queue it.
        if(ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    "android.permission.ACCESS_FINE_LOCATION")) {
                // Show an explanation to the user, then request the permission.
                showSnackbar(getString(R.string.permission_rationale));
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        34);

                // app-defined int constant. The callback method gets the
                // result of the request.
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        34);

                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else {
            if(intentExtras != null){
                if(!(intentExtras.containsKey("addFencing")))
                    AddGeoFencing.enqueueGeofenceWork(this , new Intent());
            }
            else
                AddGeoFencing.enqueueGeofenceWork(this , new Intent());
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);


            // The notification item uses a custom action view, so its badge and its click handling
            // are set up here.
            MenuItem item = menu.findItem(R.id.notificaion);
            FrameLayout frameLayout = (FrameLayout)item.getActionView();
            notificationBadge = (TextView)frameLayout.findViewById(R.id.notification_badge);
            // The badge shows how many rows getOffersExpiringToday(0) returns and is hidden at
            // zero; it is counted only when the menu is created.
            int noOfOffers = offerDatabase.getOffersExpiringToday(0).size();
            if(noOfOffers > 0) {
                notificationBadge.setText(String.valueOf(noOfOffers));
                notificationBadge.setVisibility(View.VISIBLE);
            }
            else
                notificationBadge.setVisibility(View.GONE);
            // A custom action view takes the clicks itself, so they are passed to
            // onOptionsItemSelected by hand to act like a tap on the menu item.
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(item);
                }
            });

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Listed screens run popBackStack(). FROM NOTIFICATION shows the category screen without a
            // transition, and any other value, including empty, finishes the activity.
            if(currentScreen.equalsIgnoreCase("TODAY OFFER") || currentScreen.equalsIgnoreCase("CAMP NOTIFY") ||
                    currentScreen.equalsIgnoreCase("OFFER PAGE") || currentScreen.equalsIgnoreCase("ALL MERCHANTS"))
                getSupportFragmentManager().popBackStack();
            else if(currentScreen.equalsIgnoreCase("MERCHANTS"))
                getSupportFragmentManager().popBackStack();
            else if(currentScreen.equalsIgnoreCase("SETTINGS") || currentScreen.equalsIgnoreCase("FEEDBACK") ||
                    currentScreen.equalsIgnoreCase("IBMNLUANALYSIS"))
                getSupportFragmentManager().popBackStack();
            else if(currentScreen.equalsIgnoreCase("FROM NOTIFICATION")) {
                currentFragment = new CategoryFragment();
                showFragment(currentFragment, currentFragment.getClass().getSimpleName(), false);
            }
            else
                finish();
        }
        // Returns false for every key, including back after it has been handled above.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id){
            case R.id.notificaion:
                // Same check as the drawer's notification case: nothing happens while TODAY OFFER
                // is already showing.
                if(!(currentScreen.equalsIgnoreCase("TODAY OFFER"))) {
                    currentFragment = new NotificationFragment();
                    showFragment(currentFragment, currentFragment.getClass().getSimpleName() , true);
                }
                break;
            case R.id.search:
                Intent intent = new Intent(MainActivity.this , SearchOffers.class);
                startActivity(intent);
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 9 matches the camera request in the scan button. An empty grantResults, as when the
        // request is cancelled, counts as a denial and shows the snackbar.
        if (requestCode == 9) {
            if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                Intent intent = new Intent(this , QRCodeScanner.class);
                startActivity(intent);
            } else {
                showSnackbar(getString(R.string.camera_permission));
            }
        }
        else if(requestCode == 34){
            if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                AddGeoFencing.enqueueGeofenceWork(this , new Intent());
            } else {
                showSnackbar(getString(R.string.permission_rationale));
            }
        }
    }

    public void showSnackbar(String content){

        // Each call replaces the stored snackbar, so the action below dismisses the newest one.
        snackbar = Snackbar.make(coordinatorLayout , content ,Snackbar.LENGTH_LONG);
        snackbar.setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's detail page in system settings, where the user can still grant
                // a permission after the system stops asking.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // The string resource must hold a whole number or Integer.valueOf throws; setTextSize
        // reads the value as scaled pixels.
        textView.setTextSize(Integer.valueOf(getResources().getString(R.string.text_size)));
        snackbar.show();
    }
}

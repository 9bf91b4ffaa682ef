/*
 * Launch screen that shows a splash fragment, starts background registrations and usage logging,
 * and then routes the user once a two-second Timer fires. Each onResume schedules the timer and
 * each onPause cancels it, so routing happens only after the screen stays in the foreground for
 * the full delay. Until the intro is marked completed, each resume also fetches categories into
 * the local database, and the timer shows IntroFragment, which is told when the sync finishes.
 * After the intro, the timer checks connectivity and the server's app details. It then sends the
 * user to an update screen when the server has a newer version code, and otherwise to Login or
 * MainActivity depending on the stored active status. Each creation also advances the
 * rating-prompt counters kept in the feedback preferences.
 */
package com.renterio.offapop;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.api.model.CategoriesResponse;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.fragments.IntroFragment;
import com.renterio.offapop.fragments.SplashFragment;
import com.renterio.offapop.services.CityService;
import com.renterio.offapop.services.ReferralService;
import com.renterio.offapop.utils.ConnectivityChecker;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntroActivity extends AppCompatActivity {

    ApiClient apiClient;
    OfferDatabaseHelper localStore;
    SharedPreferences appDetailsPrefs;
    SharedPreferences loginPrefs;
    public SharedPreferences.Editor appDetailsEditor;
    Call<CategoriesResponse> categoriesCall;
    Call<JsonObject> appDetailsCall;
    Call<JsonObject> deviceCall;
    Call<JsonObject> userCall;
    Call<JsonObject> auditCall;
    public SharedPreferences.Editor feedbackEditor;
    public SharedPreferences feedbackPrefs;
    /**
     * Set true only after a successful categories sync and never reset in this class.
     */
    public boolean categoriesSynced = false;
    IntroFragment introFragment = null;
    Fragment currentFragment;
    ConnectivityChecker connectivity;
    AlertDialog.Builder dialogBuilder;
    Bundle extras;
    Timer timer;
    int versionCode;
    String versionName;
    SharedPreferences referralPrefs;
    TextView messageText;
    RelativeLayout messageLayout;
    AppCompatImageView closeButton;
    /**
     * Task scheduled on timer; every onResume replaces both with new instances.
     */
    IntroTimerTask routeTask;

    Callback<CategoriesResponse> categoriesCallback = new Callback<CategoriesResponse>() {
        @Override
        public void onFailure(Call<CategoriesResponse> call, Throwable t) {
            Log.v("CategoriesList", t.getMessage() != null ? t.getMessage() : "null");
        }

        @Override
        public void onResponse(Call<CategoriesResponse> call, Response<CategoriesResponse> response) {
            // Only a 200 reply with status 1 updates storage. Any other reply, or a failure,
            // leaves the banner showing and categoriesSynced false.
            if (response.code() == 200 && response.body().status == 1) {
                // Both tables are cleared before insertCategories, so rows from an earlier sync
                // are not kept alongside the new ones.
                localStore.clearTable("categories");
                localStore.clearTable("merchants");
                localStore.insertCategories(response.body());

                YoYo.with(Techniques.SlideOutUp)
                        .duration(700)
                        .onEnd(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                messageLayout.setVisibility(View.GONE);

                            }

                        })
                        .playOn(messageLayout);

                categoriesSynced = true;
                // introFragment is still null when this reply arrives before the routing timer
                // fires; in that case only the flag records the sync.
                if (introFragment != null) {
                    introFragment.onCategoriesSynced();
                }
            }
        }
    };

    Callback<JsonObject> deviceCallback = new Callback<JsonObject>() {
        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            Log.v("DeviceDetails", t.getMessage() != null ? t.getMessage() : "null");
        }

        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // The flag is written only on success, so a failed or rejected call is sent again on
            // the next launch by the check in onCreate.
            if (response.code() == 200 && response.body().get("status").getAsInt() == 1) {
                appDetailsEditor.putBoolean("saveDeviceDetails", true);
                appDetailsEditor.apply();
            }
        }
    };

    private void openHomeScreen() {
        // active_status defaults to 0, so a user with no stored status goes to Login.
        // finishAffinity closes this activity and any below it in the task before the next screen
        // starts.
        if (loginPrefs.getInt("active_status", 0) == 0) {
            ActivityCompat.finishAffinity(this);
            Intent i = new Intent(IntroActivity.this, Login.class);
            startActivity(i);
        } else {
            ActivityCompat.finishAffinity(this);
            Intent i = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(i);
        }
    }

    /**
     * Called by IntroTimerTask on the Timer's thread. Before the intro is completed it only shows
     * IntroFragment, which receives the extras only when loginFromNotify is true.
     */
    private void routeOnLaunch() {
        if (!appDetailsPrefs.getBoolean("introCompleted", false)) {
            introFragment = new IntroFragment();
            if (extras != null) {
                if (extras.containsKey("loginFromNotify") && extras.getBoolean("loginFromNotify")) {
                    introFragment.setArguments(extras);
                }
            }
            showFragment(introFragment);
        } else {
            // When offline after the intro, Okay opens the system settings and cancelling the
            // dialog finishes this activity. Leaving for settings pauses this screen, so the timer
            // is rescheduled on return and routing is tried again.
            if (!connectivity.isConnected()) {
                dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.progressDialgTheme));
                dialogBuilder.setTitle(getResources().getString(R.string.internet_title));
                dialogBuilder.setMessage(getResources().getString(R.string.internet_message));
                dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent in = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(in);

                        dialog.dismiss();
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        IntroActivity.this.finish();
                    }
                });
                // The dialog has to be shown from the main thread, while this method runs on the
                // Timer's thread.
                this.runOnUiThread(new Runnable() {

                    public void run() {
                        dialogBuilder.show();
                    }
                });
            } else {
                appDetailsCall = apiClient.getService().getAppDetails();
                appDetailsCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.v("appDetails", t.getMessage() != null ? t.getMessage() : "null");
                        // Every outcome other than a newer version ends in openHomeScreen,
                        // including a network failure, a non-200 code and a status other than 1.
                        openHomeScreen();
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.code() == 200) {
                            if (response.body().get("status").getAsInt() == 1) {
                                // A newer server build diverts to the update screen: local version
                                // code 12 against server 13 goes there, while 12 against 12 goes
                                // home. If the package lookup in onCreate failed, versionCode
                                // stays 0 and any positive server code counts as newer.
                                if (response.body().get("version_code").getAsInt() > versionCode) {
                                    finish();
                                    Intent in = new Intent(IntroActivity.this, New_update_available.class);
                                    in.putExtra("version_name", response.body().get("version_name").getAsString());
                                    in.putExtra("update_details", response.body().get("update_details").getAsString());
                                    startActivity(in);
                                } else {
                                    openHomeScreen();
                                }
                            } else {
                                openHomeScreen();
                            }
                        } else {
                            openHomeScreen();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        feedbackPrefs = getSharedPreferences("feedbackPref", MODE_PRIVATE);
        feedbackEditor = feedbackPrefs.edit();

        appDetailsPrefs = getSharedPreferences("appDetails_pref", MODE_PRIVATE);
        appDetailsEditor = appDetailsPrefs.edit();

        referralPrefs = getSharedPreferences("referralDetails", MODE_PRIVATE);

        loginPrefs = getSharedPreferences("loginPref", MODE_PRIVATE);

        extras = getIntent().getExtras();

        // While a rating prompt is hidden, launches are counted: each creation whose visible flag
        // is false adds one to that prompt's open count.
        if (!feedbackPrefs.getBoolean("completed", false)) {
            if (!feedbackPrefs.getBoolean("merchantRatingVisible", true)) {
                feedbackEditor.putInt("merchantAppOpenCount", feedbackPrefs.getInt("merchantAppOpenCount", 0) + 1);
                feedbackEditor.apply();

                // apply updates the in-memory preferences at once, so this read sees the
                // increment. With ratingEnableCount unset (6), a hidden prompt at count 5 becomes
                // 6 here, so the count resets to 0 and the prompt becomes visible again. The test
                // is exact equality.
                if (feedbackPrefs.getInt("merchantAppOpenCount", 0) == feedbackPrefs.getInt("ratingEnableCount", 6)) {
                    feedbackEditor.putInt("merchantAppOpenCount", 0);
                    feedbackEditor.putBoolean("merchantRatingVisible", true);
                    feedbackEditor.apply();
                }
            }
            // The details rating is counted the same way and uses the same ratingEnableCount.
            if (!feedbackPrefs.getBoolean("detailsRatingVisible", true)) {
                feedbackEditor.putInt("detailsAppOpenCount", feedbackPrefs.getInt("detailsAppOpenCount", 0) + 1);
                feedbackEditor.apply();
                if (feedbackPrefs.getInt("detailsAppOpenCount", 0) == feedbackPrefs.getInt("ratingEnableCount", 6)) {
                    feedbackEditor.putInt("detailsAppOpenCount", 0);
                    feedbackEditor.putBoolean("detailsRatingVisible", true);
                    feedbackEditor.apply();
                }
            }
        }

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mainCoordinationLay);

        messageLayout = (RelativeLayout) findViewById(R.id.message_lay);

        apiClient = ApiClient.getInstance();

        localStore = new OfferDatabaseHelper(this);

        connectivity = new ConnectivityChecker(this);

        messageText = (TextView) findViewById(R.id.message);

        // The splash fragment fills content_frame until the timer routes away.
        currentFragment = new SplashFragment();
        showFragment(currentFragment);

        closeButton = (AppCompatImageView) findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the sync banner up and hides it only when the animation ends, the same
                // way a successful sync does.
                YoYo.with(Techniques.SlideOutUp)
                        .duration(700)
                        .onEnd(new YoYo.AnimatorCallback() {
                            @Override
                            public void call(Animator animator) {
                                messageLayout.setVisibility(View.GONE);

                            }

                        })
                        .playOn(messageLayout);
            }
        });

        try {
            // versionCode and versionName feed the usage and audit calls below and the update
            // check in routeOnLaunch.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!appDetailsPrefs.getBoolean("saveDeviceDetails", false)) {
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Sends ANDROID_ID, a device label built as MANUFACTURER(MODEL), and the platform
            // name.
            deviceCall = apiClient.getService().saveCustomerDeviceDetails(android_id,
                    Build.MANUFACTURER + "(" + Build.MODEL + ")",
                    "Android");
            deviceCall.enqueue(deviceCallback);
        }
        // Referral work is handed to ReferralService on every creation until referral_updated is
        // true.
        if (!referralPrefs.getBoolean("referral_updated", false)) {
            Intent referralService = new Intent(this, ReferralService.class);
            ReferralService.enqueue(this, referralService);
        }

        // customer_id 0 means no stored customer, so usage and audit logging happen only for a
        // known customer. Their responses are ignored and failures are only logged, and city_id
        // falls back to 0.
        if (loginPrefs.getInt("customer_id", 0) != 0) {
            String androidId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            userCall = apiClient.getService().logUserUsage(loginPrefs.getInt("customer_id", 0), androidId, versionCode, versionName);
            userCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.v("UsersLog", t.getMessage() != null ? t.getMessage() : "null");
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                }
            });

            auditCall = apiClient.getService().auditAppUsers(loginPrefs.getInt("customer_id", 0), loginPrefs.getInt("city_id", 0), androidId, versionCode, versionName);
            auditCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.v("UsersAudit", t.getMessage() != null ? t.getMessage() : "null");
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                }
            });
        }

        // CityService is started on every creation, with no preference check.
        Intent cityService = new Intent(this, CityService.class);
        startService(cityService);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // signInScreenShown is true only between onResume and onPause of this screen.
        Constants.signInScreenShown = false;

        // Cancelling stops a pending route, so leaving before the delay ends does not navigate;
        // onResume schedules a fresh timer.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Delay in milliseconds between onResume and routeOnLaunch.
     */
    private long taskDelay = 2000;

    @Override
    protected void onResume() {
        super.onResume();

        Constants.signInScreenShown = true;

        // Before the intro is completed, each resume also shows the sync banner and requests
        // categories alongside the routing timer.
        if (!appDetailsPrefs.getBoolean("introCompleted", false)) {
            if (connectivity.isConnected()) {
                timer = new Timer();
                routeTask = new IntroActivity.IntroTimerTask();
                timer.schedule(routeTask, taskDelay);

                messageLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInDown)
                        .duration(700)
                        .playOn(messageLayout);

                messageText.setText("Synchronising Categories...");

                categoriesCall = apiClient.getService().getCategories();
                categoriesCall.enqueue(categoriesCallback);
            } else {
                dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.progressDialgTheme));
                dialogBuilder.setTitle(getResources().getString(R.string.internet_title));
                dialogBuilder.setMessage(getResources().getString(R.string.internet_msg));
                // Okay rechecks connectivity. If the device is still offline, nothing is scheduled
                // and the dialog just closes, leaving the splash until the activity resumes again.
                dialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (connectivity.isConnected()) {
                            timer = new Timer();
                            routeTask = new IntroActivity.IntroTimerTask();
                            timer.schedule(routeTask, taskDelay);

                            messageLayout.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.SlideInDown)
                                    .duration(700)
                                    .playOn(messageLayout);

                            messageText.setText("Synchronising Categories...");

                            categoriesCall = apiClient.getService().getCategories();
                            categoriesCall.enqueue(categoriesCallback);
                        }
                        dialog.dismiss();
                    }
                });
                dialogBuilder.show();
            }
        } else {
            timer = new Timer();
            routeTask = new IntroActivity.IntroTimerTask();
            timer.schedule(routeTask, taskDelay);
        }
    }

    /**
     * Adds no back stack entry, so each call replaces the splash or intro fragment outright.
     */
    public void showFragment(Fragment instance) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, instance);
        transaction.commit();
    }

    // Decides where to go once the splash delay has elapsed
    private class IntroTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's background thread, not the main thread.
            routeOnLaunch();
        }
    }
}

/*
 * Screen that hosts SearchOffersFragment under a toolbar holding a search field and a close
 * button, plus a button that opens QRCodeScanner. Before the scanner opens, the camera permission
 * is checked, and it is requested when missing. Back, from the toolbar arrow or the back key,
 * depends on the static searchQuery: a non-empty query pops the fragment back stack, and an empty
 * one finishes the activity. A snackbar can link to this app's system settings page, and the soft
 * keyboard is hidden whenever the activity pauses.
 */
package com.renterio.offapop;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.fragments.SearchOffersFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

/**
 * Its views and the database helper are public fields, so code holding a reference to this
 * activity can reach them directly.
 */
public class SearchOffers extends AppCompatActivity {

    /**
     * Static, so one value is shared by all instances in the process. Empty means back finishes
     * the activity; non-empty means back calls popBackStack().
     */
    public static String  searchQuery = "";
    /**
     * Assigned in onCreate only after the first fragment is shown; showSnackbar uses it as the
     * snackbar's parent, so it must be set before any snackbar appears.
     */
    CoordinatorLayout mainLayout;
    Toolbar toolbar;
    public TextView toolbarTitle;
    public RelativeLayout searchLayout;
    public EditText searchInput;
    public ImageView closeButton;
    public  OfferDatabaseHelper offerStore;
    Fragment contentFragment;
    public FloatingActionButton qrScanButton;
    Snackbar snackbar;

    /**
     * Shows a long snackbar whose Settings action opens this app's details page in system settings
     * and then dismisses the snackbar.
     */
    public void showSnackbar(String msg){
        snackbar = Snackbar
                .make(mainLayout,msg,Snackbar.LENGTH_LONG).setAction("Settings", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // These flags keep the settings page out of this task's history and out of
                        // the recents list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        snackbar.dismiss();
                    }
                });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        // R.string.text_size is parsed as an integer, so a value that is not a whole number would
        // throw NumberFormatException here.
        textView.setTextSize(Integer.valueOf(this.getResources().getString(R.string.text_size)));
        snackbar.show();
    }

    /**
     * Replaces whatever is in content_frame and records the change on the back stack under the
     * fragment's simple class name, so popBackStack undoes it with the same animations.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_offers);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // All toolbar views are looked up only inside this check, so without a toolbar
        // searchLayout, searchInput and closeButton stay null.
        if (toolbar != null) {

            // An empty built-in title leaves the toolbar_title TextView as the only visible title.
            toolbar.setTitle("");
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as onKeyDown: with a query it calls popBackStack(), otherwise it
                    // finishes.
                    if(!searchQuery.equalsIgnoreCase("")){
                        getSupportFragmentManager().popBackStack();
                    }else
                        finish();
                }
            });


            searchLayout = (RelativeLayout) toolbar.findViewById(R.id.searchLay);
            searchInput = (EditText) toolbar.findViewById(R.id.searchView);
            closeButton =(ImageView)toolbar.findViewById(R.id.close);
            closeButton.setImageResource(R.drawable.ic_close_white);
            // Hidden at first; its click clears the search text and hides it again, so some other
            // code has to make it visible.
            closeButton.setVisibility(View.GONE);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setText("");
                    closeButton.setVisibility(View.GONE);
                }
            });

        }

        offerStore = new OfferDatabaseHelper(SearchOffers.this);

        // The first fragment also goes onto the back stack, under the name "SearchOffersFragment".
        contentFragment = new SearchOffersFragment();
        showFragment(contentFragment);
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainCoordinationLay);
        qrScanButton = (FloatingActionButton) findViewById(R.id.qr_code_scan);
        qrScanButton.setVisibility(View.VISIBLE);
        qrScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the permission already granted the scanner opens at once; otherwise a
                // request with code 9 is made and this tap opens nothing.
                if (ContextCompat.checkSelfPermission(SearchOffers.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // True when the user has denied the permission before without blocking further
                    // prompts; the snackbar explains the need and offers the settings link
                    // alongside the new request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(SearchOffers.this,Manifest.permission.CAMERA)) {
                        showSnackbar(getString(R.string.camera_permission));
                        ActivityCompat.requestPermissions(SearchOffers.this,
                                new String[]{Manifest.permission.CAMERA},
                                9);
                    } else {
                        ActivityCompat.requestPermissions(SearchOffers.this,
                                new String[]{Manifest.permission.CAMERA},
                                9);
                    }
                }else{
                    Intent intent = new Intent(SearchOffers.this,QRCodeScanner.class);
                    startActivity(intent);
                }
            }
        });

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the back key, using the same searchQuery rule as the toolbar arrow, and
        // returns false for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!searchQuery.equalsIgnoreCase("")){
                getSupportFragmentManager().popBackStack();
            }else
                finish();
        }
        return false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard when a view has focus; the inner null test repeats this check.
        if (this.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow((null == this.getCurrentFocus()) ? null : this.getCurrentFocus().getWindowToken(), 0);
        }
    }

}

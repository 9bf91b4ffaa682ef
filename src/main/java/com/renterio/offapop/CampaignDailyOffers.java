/*
 * Hosts a merchant's campaign offers in content_frame. It titles the toolbar with the
 * merchant_full_name extra and hands the launching intent's extras to the first offers fragment.
 * Later swaps go through showFragment, which animates them and adds them to the back stack. The
 * back key reloads the offers fragment while the shared static filter is non-empty, and otherwise
 * closes the activity.
 */
package com.renterio.offapop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.fragments.CampaignOffersFragment;

public class CampaignDailyOffers extends AppCompatActivity {

    /**
     * Fragment this class last placed in content_frame; it is replaced on each back press while a
     * filter is set.
     */
    Fragment currentFragment;
    public Bundle extras;
    public OfferDatabaseHelper localStore;
    /**
     * Static, so one value is shared by all instances and outlives this activity. It is only read
     * in this class, where any non-empty value makes back reload the offers instead of finishing.
     */
    public static String currentFilter = "";
    public TextView toolbarTitle;
    Toolbar toolbar;

    public void showFragment(Fragment instance) {
        //keep track of previous fragments
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The last two animations run when this transaction is popped from the back stack, so
        // backward navigation animates too.
        transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                R.anim.enter_from_left, R.anim.exit_to_right); //Transition animation
        transaction.replace(R.id.content_frame, instance);
        transaction.addToBackStack(null); // lets the back stack return to the previous fragment
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_daily_offers);

        extras = getIntent().getExtras();
        localStore = new OfferDatabaseHelper(this);

        // Without extras the toolbar is never set as the action bar, and toolbar and toolbarTitle
        // stay null.
        if (extras != null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("");
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(extras.getString("merchant_full_name"));
        }

        currentFragment = new CampaignOffersFragment();
        // The whole extras bundle, which may be null, becomes the fragment's arguments.
        currentFragment.setArguments(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, currentFragment);
        transaction.addToBackStack(null); // lets the back stack return to the previous fragment
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qroffers_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is decided here rather than by popping the back stack. The reloaded
                // fragment is built without the arguments given to the one in onCreate.
                if (!currentFilter.equalsIgnoreCase("")) {
                    currentFragment = new CampaignOffersFragment();
                    showFragment(currentFragment);
                }
                else {
                    finish();
                }

                break;
        }
        // Returns false for every key and never calls super.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int action = item.getItemId();
        if (action == R.id.close) {
            Intent i = new Intent(CampaignDailyOffers.this, MainActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows, under the title "Notification", a vertical list of offers that OfferDatabaseHelper
 * returns from getOffersExpiringToday(0). The list is read on a background task and handed to
 * OffersAdapter4 when the task ends, and back always leads to MainActivity.
 */
package com.renterio.offapop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.adapter.OffersAdapter4;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;

import java.util.ArrayList;

public class TodaysOffers extends AppCompatActivity {

    Toolbar toolbar;
    TextView titleView;
    RecyclerView offersList;
    OffersAdapter4 offersAdapter;
    OfferDatabaseHelper offerStore;
    ArrayList<Offer> offers = new ArrayList<>();

    /**
     * After the default back handling, the activity finishes and opens MainActivity, so back never
     * returns to whatever screen started this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Intent intent = new Intent(TodaysOffers.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todays_offer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText("Notification");

        offerStore = OfferDatabaseHelper.getInstance(TodaysOffers.this);

        offersList = (RecyclerView)findViewById(R.id.todays_offer_list);
        offersList.setHasFixedSize(true);


        LinearLayoutManager llm = new LinearLayoutManager(TodaysOffers.this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        offersList.setLayoutManager(llm);

        // The adapter starts with the empty list and is refilled when LoadOffersTask finishes.
        offersAdapter = new OffersAdapter4(TodaysOffers.this,offers);
        offersList.setAdapter(offersAdapter);

        new LoadOffersTask().execute();

    }


    private class LoadOffersTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {

            offers.clear();
            // The field is replaced with a new list, which is why onPostExecute passes it to the
            // adapter through setOffers.
            offers = offerStore.getOffersExpiringToday(0);

            return "completed";
        }

        @Override
        protected void onPostExecute(String result) {

            offersAdapter.setOffers(offers);
            offersAdapter.notifyDataSetChanged();
        }
    }
}

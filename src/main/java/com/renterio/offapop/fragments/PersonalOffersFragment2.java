/*
 * Lists the messages stored for one merchant, whose name arrives in the fragment arguments under
 * "merchant_name". onCreateView builds a vertical list with both the list and the empty message
 * hidden, then starts a background load. When the load ends, exactly one of them is shown: the
 * filled list or the empty message. onResume reports the screen to analytics, using the instance
 * that onCreateView creates.
 */
package com.renterio.offapop.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.R;
import com.renterio.offapop.adapter.OffersAdapter2;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.MerchantMessage;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class PersonalOffersFragment2 extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    OffersAdapter2 adapter;
    /**
     * Starts empty so the adapter has a list at construction; the background task later replaces
     * this reference and hands the new list to the adapter through setItems.
     */
    ArrayList<MerchantMessage> offers = new ArrayList<>();
    OfferDatabaseHelper offerRepository;
    /**
     * The fragment arguments; the load reads "merchant_name" from them on the background thread,
     * so they must be set before the fragment is shown.
     */
    Bundle bundle;
    TextView emptyMessage;
    FirebaseAnalytics analytics;

    @Override
    public void onResume() {
        super.onResume();

        // analytics is assigned in onCreateView, which the fragment lifecycle runs before
        // onResume.
        analytics.setCurrentScreen(getActivity(), "PersonalOffers", PersonalOffersFragment2.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.qr_code_personal_offer, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());
        bundle = getArguments();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.personalOfferList);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        adapter = new OffersAdapter2(getActivity(), offers);
        recyclerView.setAdapter(adapter);
        // Both views stay hidden until the result is known, so neither the empty list nor the
        // empty message flashes up before the load.
        recyclerView.setVisibility(View.GONE);

        emptyMessage = rootView.findViewById(R.id.noQrPersonalOffers);
        emptyMessage.setVisibility(View.GONE);

        // The database read runs off the main thread, and onPostExecute applies its result back on
        // the main thread.
        new LoadPersonalOffersTask().execute();

        return rootView;

    }

    private class LoadPersonalOffersTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            // Reassigns the field rather than filling the existing list, so the adapter only sees
            // the rows once onPostExecute passes them in.
            offers = offerRepository.getMerchantMessages(bundle.getString("merchant_name"));

            return "completed";

        }

        @Override
        protected void onPostExecute(String result) {
            // No rows gives the empty message and nothing else.
            if(offers.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.GONE);
                // setItems gives the adapter the new list, and notifyDataSetChanged redraws all
                // rows.
                adapter.setItems(offers);
                adapter.notifyDataSetChanged();
            }
        }

    }

}

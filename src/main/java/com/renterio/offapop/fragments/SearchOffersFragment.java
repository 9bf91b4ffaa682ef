/*
 * Shows offer search results inside the SearchOffers activity, driven by that activity's search
 * box, close button, scan button and search layout. onCreateView clears the activity's static
 * searchQuery, shows the search layout in place of the toolbar title and attaches a TextWatcher
 * that calls showResults after every edit. It then runs a first search with whatever text the box
 * already holds. showResults queries the repository on the calling thread and switches between the
 * result list and the message view. onDestroyView removes the watcher again. The scan button is
 * shown, and hidden while scrolling down, only when the stored "qr_code_scan_option" is ENABLE.
 */
package com.renterio.offapop.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.R;
import com.renterio.offapop.SearchOffers;
import com.renterio.offapop.adapter.SearchOffersAdapter;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Offer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SearchOffersFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    SearchOffersAdapter adapter;
    ArrayList<Offer> offers = new ArrayList<>();
    OfferDatabaseHelper offerRepository;
    SharedPreferences prefs;
    TextView messageView;
    FirebaseAnalytics analytics;
    /**
     * Kept so onDestroyView can remove the exact instance that was added to the activity's search
     * box.
     */
    TextWatcher searchWatcher;

    @Override
    public void onResume() {
        super.onResume();

        analytics.setCurrentScreen(getActivity(), "SearchOfferFragment", SearchOffersFragment.class.getSimpleName());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search box is the activity's and outlives this view, so the watcher added with the
        // view is removed with it.
        ((SearchOffers)getActivity()).searchInput.removeTextChangedListener(searchWatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A static field on the activity, emptied each time this view is created.
        SearchOffers.searchQuery = "";

        prefs = getActivity().getSharedPreferences("appDetails_pref", Context.MODE_PRIVATE);
        rootView = inflater.inflate(R.layout.search_offer_frag, container, false);

        offerRepository = OfferDatabaseHelper.getInstance(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());

        ((SearchOffers)getActivity()).searchLayout.setVisibility(View.VISIBLE);
        ((SearchOffers)getActivity()).toolbarTitle.setVisibility(View.GONE);

        messageView = rootView.findViewById(R.id.message);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.search);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        adapter = new SearchOffersAdapter(getActivity(), offers);
        recyclerView.setAdapter(adapter);

        messageView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // The comparison ignores case, so "enable" also matches; a missing key falls back to
        // "DISABLE", which hides the button.
        if(prefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            ((SearchOffers) getActivity()).qrScanButton.setVisibility(View.VISIBLE);
        } else {
            ((SearchOffers) getActivity()).qrScanButton.setVisibility(View.GONE);
        }

        // The scroll listener is only added under the same setting, so with scanning disabled the
        // button is never shown by scrolling.
        if(prefs.getString("qr_code_scan_option", "DISABLE").toUpperCase().equalsIgnoreCase("ENABLE")) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                    // hide the scan button while scrolling down, show it again when scrolling up
                    if (dy > 0) {
                        ((SearchOffers) getActivity()).qrScanButton.hide();
                    } else if (dy < 0) {
                        ((SearchOffers) getActivity()).qrScanButton.show();
                    }
                }
            });
        }

        ((SearchOffers)getActivity()).searchInput.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text shows the close button and searches with type 0, which still needs at
                // least 3 characters before it queries.
                if(! s.toString().isEmpty()) {
                    ((SearchOffers)getActivity()).closeButton.setVisibility(View.VISIBLE);
                    showResults(s.toString(), 0);
                } else {
                    ((SearchOffers)getActivity()).closeButton.setVisibility(View.GONE);
                    // Clearing the box uses type 1, which empties the results outright.
                    showResults("", 1);
                }
            }
        });

        // Searches once with the text already in the box; for example, a box that still holds
        // "pizza" shows results at once, while "pi" only shows the message.
        showResults(((SearchOffers)getActivity()).searchInput.getText().toString(), 0);

        return rootView;

    }

    /**
     * Type 1 always empties the results, whatever query holds. Otherwise at least 3 characters are
     * needed: "ab" only shows the message, while "abc" queries.
     */
    public void showResults(String query, int type) {
        if(type == 1) {
            messageView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            // Cleared in place, and the same list is passed back so the adapter shows no rows.
            offers.clear();
            adapter.setOffers(offers);
            adapter.notifyDataSetChanged();
        } else if(query.length() > 2) {
            offers.clear();
            // The query is wrapped in percent signs, so "abc" is sent as "%abc%"; the call runs on
            // the thread that called showResults, which is the UI thread for the watcher.
            offers = offerRepository.searchOffers("%"+query+"%");
            adapter.setOffers(offers);
            adapter.notifyDataSetChanged();
            // The list is shown first and switched back below if the search found nothing.
            messageView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if(offers.size() == 0) {
                // Nothing in this class sets the text back, so the message view keeps this text
                // for later short or cleared queries.
                messageView.setText("No Results Found!");
                messageView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            // For 1 or 2 characters, the earlier rows stay in the adapter but the list is hidden
            // behind the message.
            messageView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

}

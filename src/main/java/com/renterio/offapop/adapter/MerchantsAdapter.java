/*
 * Binds a list of OfferDetail merchants into card rows that show either a logo or the bold
 * upper-case name, an offer count, a new badge and a favourite toggle. The constructor fetches the
 * database helper, the API client and the "loginPref" preferences, which the favourite click reads
 * later. Each bind fills the row from its record, sets the favourite icon from the record's
 * favouriteIcon and plays a bounce entrance the first time a position is reached. Tapping the
 * heart sends an add-or-remove request, and a status-1 reply updates the record, the icon and the
 * local database together. Tapping anywhere else on the row hands the record to the
 * MerchantClickListener.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.OfferDetail;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MerchantsAdapter extends RecyclerView.Adapter<MerchantsAdapter.MerchantViewHolder> {

    private ArrayList<OfferDetail> merchants;
    private Activity activity;
    private MerchantClickListener listener;
    /**
     * Highest position that has played the entrance bounce so far. It starts at -1 so that
     * position 0 animates, and it only grows.
     */
    private int lastAnimatedPosition = -1;
    private OfferDatabaseHelper favouriteStore;
    private ApiClient apiService;
    /**
     * Holds the most recent favourite request. Each tap on any row overwrites it.
     */
    Call<JsonObject> favouriteCall;
    private SharedPreferences loginPrefs;
    /**
     * Reused by every bind. It is handed to the TextView straight away, so only the value from the
     * current bind matters.
     */
    private SpannableString styledName;

    public MerchantsAdapter(Activity activity, ArrayList<OfferDetail> merchants, MerchantClickListener listener) {
        this.merchants = merchants;
        this.activity = activity;
        this.listener = listener;
        favouriteStore = OfferDatabaseHelper.getInstance(this.activity);
        apiService = ApiClient.getInstance();
        // Read again on each favourite tap for "customer_id", with 0 when no value is stored.
        loginPrefs = activity.getSharedPreferences("loginPref", Context.MODE_PRIVATE);
    }

    @Override
    public MerchantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.merchant_custom, parent, false);
        return new MerchantViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MerchantViewHolder holder, final int position) {
        try {

            // Replaces the row click listener with one that captures this record, so a recycled
            // card reports the merchant it now shows.
            holder.bind(merchants.get(position), listener);

            // Example: a merchantName of "  Cafe x " becomes "CAFE X", and a null name becomes "".
            // The bold span below then covers 0 to 6, or 0 to 0 for the empty string.
            styledName = new SpannableString((merchants.get(position).merchantName == null ? "" : merchants.get(position).merchantName).trim().toUpperCase());
            styledName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, styledName.length(), 0);
            holder.name.setText(styledName);
            holder.offerCount.setText(merchants.get(position).offerCount);

            // The new badge shows only when newOfferFlag is exactly 1.
            if (merchants.get(position).newOfferFlag == 1) {
                holder.newBadge.setVisibility(View.VISIBLE);
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }

            // A null or empty merchantLogo shows the name text instead of the logo.
            if (merchants.get(position).merchantLogo == null) {
                holder.name.setVisibility(View.VISIBLE);
                holder.logo.setVisibility(View.GONE);
            } else if (merchants.get(position).merchantLogo.equalsIgnoreCase("")) {
                holder.name.setVisibility(View.VISIBLE);
                holder.logo.setVisibility(View.GONE);
            } else {
                holder.name.setVisibility(View.GONE);
                holder.logo.setVisibility(View.VISIBLE);
                // The cast requires the hosting activity to be a MainActivity. Otherwise the
                // exception is caught below, and the rest of this bind (favourite icon and
                // animation) is skipped.
                ImageLoader.getInstance().displayImage(merchants.get(position).merchantLogo, holder.logo, ((MainActivity) activity).displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder.name.setVisibility(View.VISIBLE);
                        holder.logo.setVisibility(View.GONE);
                    }
                });
            }
            // favouriteIcon holds a drawable id used as the favourite flag. ic_favourite means
            // the merchant is currently a favourite.
            if (merchants.get(position).favouriteIcon == R.drawable.ic_favourite) {
                holder.favourite.setImageResource(R.drawable.ic_favourite);
            } else {
                holder.favourite.setImageResource(R.drawable.ic_favourite_disable);
            }
            // merchantMasterId is the merchant id sent to the server and the database. With 0
            // there is nothing to toggle, so the button is hidden.
            if (merchants.get(position).merchantMasterId == 0) {
                holder.favourite.setVisibility(View.GONE);
            } else {
                holder.favourite.setVisibility(View.VISIBLE);
            }

            // Runs last, after every field of the row is set.
            animateEntrance(holder.card, position);
        } catch (Exception e) {

        }
    }

    /**
     * Example: first binds of positions 0, 1 and 2 each bounce and leave lastAnimatedPosition at
     * 2. Scrolling back to position 1 then plays nothing, because 1 is not greater than 2.
     */
    private void animateEntrance(View view, int position) {
        if (position > lastAnimatedPosition) {
            YoYo.with(Techniques.BounceIn)
                    .duration(700)
                    .playOn(view);
            lastAnimatedPosition = position;
        }
    }

    /**
     * Clears any running bounce on the card when the row leaves the window, so a recycled card
     * does not carry it into its next bind.
     */
    @Override
    public void onViewDetachedFromWindow(MerchantViewHolder holder) {
        holder.stopAnimation();
    }

    @Override
    public int getItemCount() {
        return merchants.size();
    }

    /**
     * Only swaps the list reference. The rows redraw only when the caller follows this with a
     * notify call.
     */
    public void setMerchants(ArrayList<OfferDetail> merchants) {
        this.merchants = merchants;
    }

    public class MerchantViewHolder extends RecyclerView.ViewHolder {
        TextView name, offerCount;
        ImageView newBadge, logo, favourite;
        CardView card;

        public MerchantViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.merchant_name);
            offerCount = (TextView) view.findViewById(R.id.offer_count);
            newBadge = (ImageView) view.findViewById(R.id.offer_new);
            card = (CardView) view.findViewById(R.id.card_view);
            logo = (ImageView) view.findViewById(R.id.merchant_logo);
            favourite = (ImageView) view.findViewById(R.id.favourite);

            // Set once per holder. The record is looked up by getAdapterPosition at tap time, so
            // the handler follows the holder through recycling.
            favourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // makeFavourite is true when the merchant is not yet a favourite, so the
                    // request asks to add it, and false asks to remove it. The reply is applied to
                    // this merchant, whatever the card shows by then.
                    final OfferDetail merchant = merchants.get(getAdapterPosition());
                    boolean makeFavourite = false;
                    if (merchant.favouriteIcon == R.drawable.ic_favourite) {
                        makeFavourite = false;
                    } else {
                        makeFavourite = true;
                    }
                    final boolean favouriteAsked = makeFavourite;
                    // Arguments in order: merchant id, stored customer id (0 if none), the
                    // device's ANDROID_ID, and whether to add (true) or remove (false).
                    favouriteCall = apiService.getService().addFavMerchant(merchant.merchantMasterId,
                            loginPrefs.getInt("customer_id", 0),
                            Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                            makeFavourite);
                    // Runs asynchronously. Retrofit on Android delivers these callbacks on the
                    // main thread, so the icon can be changed directly.
                    favouriteCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A failed request only logs. The record, the icon and the database
                            // keep their previous state.
                            String message = (t.getMessage() != null) ? t.getMessage() : "null";
                            Log.v("FavMerchant", message);
                        }

                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Only an HTTP 200 whose body has "status" 1 changes anything. Any
                            // other code or status leaves the state as before.
                            if (response.code() == 200) {
                                JsonObject body = response.body();
                                int status = body.get("status").getAsInt();
                                if (status == 1) {
                                    // The reply sets favouriteIcon, the icon and the stored
                                    // "true"/"false" flag together to what was asked, keyed by the
                                    // merchant id as a string. A card recycled for another
                                    // merchant keeps that merchant's icon.
                                    boolean shown = merchants.indexOf(merchant) == getAdapterPosition();
                                    // Example: the heart showed ic_favourite, so favouriteAsked is
                                    // false. A success then stores ic_favourite_disable in the
                                    // record and writes "false" under the merchant id string, for
                                    // example "42".
                                    if (!favouriteAsked) {
                                        merchant.favouriteIcon = R.drawable.ic_favourite_disable;
                                        if (shown) favourite.setImageResource(R.drawable.ic_favourite_disable);
                                        favouriteStore.updateMerchantFavourite(String.valueOf(merchant.merchantMasterId), "false");
                                    } else {
                                        merchant.favouriteIcon = R.drawable.ic_favourite;
                                        if (shown) favourite.setImageResource(R.drawable.ic_favourite);
                                        favouriteStore.updateMerchantFavourite(String.valueOf(merchant.merchantMasterId), "true");
                                    }
                                }
                            }
                        }
                    });
                }
            });

        }

        /**
         * Called from onViewDetachedFromWindow.
         */
        public void stopAnimation() {
            card.clearAnimation();
        }


        /**
         * Called on every bind, so the listener always holds the record currently shown.
         */
        public void bind(final OfferDetail merchant, final MerchantClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMerchantSelected(merchant);
                }
            });
        }
    }

    /**
     * Receives the record of a tapped row. Taps on the heart go to the favourite handler instead.
     */
    public interface MerchantClickListener {
        void onMerchantSelected(OfferDetail merchant);
    }

}

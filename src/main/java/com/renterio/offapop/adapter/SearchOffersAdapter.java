/*
 * Shows search results as swipeable rows in the offer_custom layout, with like, dislike, share and
 * delete buttons, and a tap that starts OffersAnalysisWithIBMNLU for the offer. onBindViewHolder
 * copies stored offer fields into the holder. The holder's constructor wires listeners once per
 * row view, and each listener finds its offer through getAdapterPosition() at click time. Like,
 * dislike and delete run asynchronously through ApiClient's Retrofit service. On status 1 they
 * update the offer and the host's offerStore, and a delete also updates the list and swipe state.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.OffersAnalysisWithIBMNLU;
import com.renterio.offapop.R;
import com.renterio.offapop.SearchOffers;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.model.Offer;
import com.renterio.offapop.utils.StringUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter for the search results RecyclerView.
 * It extends RecyclerSwipeAdapter so that its rows can be swiped.
 */

public class SearchOffersAdapter extends RecyclerSwipeAdapter<SearchOffersAdapter.SearchOffersViewHolder> {

    /**
     * Must be a SearchOffers for the like, dislike and delete callbacks, which cast it to reach
     * offerStore. The taps that start the analysis activity use only Activity methods.
     */
    private Activity activity;

    /**
     * Backing list for every bind and click. It is the caller's list, not a copy, so a successful
     * delete removes the offer from the caller's list too.
     */
    public ArrayList<Offer> offers;
    /**
     * Recreated on every delete tap, so it only holds the latest builder.
     */
    private AlertDialog.Builder deleteDialogBuilder;
    /**
     * Non-cancelable dialog shown during a delete. Both delete callbacks dismiss it, whatever the
     * response.
     */
    private ProgressDialog progressDialog;

    /**
     * The loginPref preferences. customer_id is read from them at request time, and 0 is sent when
     * it is absent.
     */
    private SharedPreferences prefs;

    /**
     * Shared client from getInstance(). getService() builds each request.
     */
    private ApiClient apiService;

    //retrofit calls for offer like/dislike and delete
    private Call<JsonObject> likeCall;
    /**
     * Each confirmed delete overwrites this field, so it refers to the newest request only.
     */
    private Call<JsonObject> deleteCall;

    /**
     * There is no source argument. Every successful delete updates offerStore, and the screen is
     * never popped when the list empties.
     */
    public SearchOffersAdapter(Activity activity, ArrayList<Offer> offers){
        this.activity=activity;
        this.offers=offers;

        apiService = ApiClient.getInstance();

        prefs = activity.getSharedPreferences("loginPref", Context.MODE_PRIVATE);
    }

    /**
     * Sets text, expiry text, colour and visibility, received date and like icons in both branches
     * of each check, so recycled rows do not keep another offer's state. This adapter has no
     * new-offer marker and no text-size switch.
     */
    @Override
    public void onBindViewHolder(final SearchOffersViewHolder searchViewHolder,int position) {

        searchViewHolder.detailsText.setText(offers.get(position).fullMessage);
        // validDay, validMonth and validYear are joined with dashes in that order. Values x, y
        // and z give "Valid till x-y-z".
        searchViewHolder.expiryDateText.setText(String.format("Valid till %1$s-%2$s-%3$s", offers.get(position).validDay,offers.get(position).validMonth,offers.get(position).validYear));

        // receivedDate is shown exactly as stored.
        searchViewHolder.receivedText.setText(offers.get(position).receivedDate);
        // Built on each bind with the same pattern that validDate must follow, since the two are
        // compared as plain strings.
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // The text is dark red only when today's date equals validDate exactly. Any other value,
        // null included, gives green.
        if(dateFormat.format(Calendar.getInstance().getTime()).equals(offers.get(position).validDate))
            searchViewHolder.expiryDateText.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
        else
            searchViewHolder.expiryDateText.setTextColor(ContextCompat.getColor(activity, R.color.green));

        // Only a validDateManual of exactly 1 hides the expiry line. Its text and colour are still
        // set above, so a later bind that shows it displays correct values.
        if(offers.get(position).validDateManual==1)
            searchViewHolder.expiryDateText.setVisibility(View.GONE);
        else
            searchViewHolder.expiryDateText.setVisibility(View.VISIBLE);

        // likeIcon and dislikeIcon are drawable resource ids kept on the offer, so a recycled row
        // shows the last confirmed like state.
        searchViewHolder.likeIcon.setImageResource(offers.get(position).likeIcon);
        searchViewHolder.dislikeIcon.setImageResource(offers.get(position).dislikeIcon);
        // Lets the swipe library's item manager reopen or close this row's SwipeLayout to match
        // the state it recorded for the position.
        mItemManger.bindView(searchViewHolder.itemView, position);
    }

    /**
     * The view is inflated without attaching it, so RecyclerView adds it. Listeners are attached
     * once per created view, in the holder's constructor.
     */
    @Override
    public SearchOffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View offerView = layoutInflater.inflate(R.layout.offer_custom,parent,false);
        return new SearchOffersViewHolder(offerView);
    }

    /**
     * Reads the current list's size, so it reflects a list passed to setOffers at once.
     */
    @Override
    public int getItemCount() {
        return offers.size();
    }

    /**
     * Replaces the reference only, with no notify call. The caller must notify the RecyclerView to
     * show the new list.
     */
    public void setOffers(ArrayList<Offer> offers){
        this.offers=offers;
    }

    /**
     * Every position uses the same SwipeLayout id, which mItemManger uses to find the layout to
     * open or close.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * An inner class, so its listeners reach the adapter's offers, activity, prefs, apiService and
     * mItemManger. Offers are resolved when a listener fires, not when the row is bound.
     */
    public class SearchOffersViewHolder extends RecyclerView.ViewHolder {
        TextView detailsText;
        TextView expiryDateText;
        TextView receivedText;

        ImageView likeIcon;
        ImageView dislikeIcon;
        ImageView shareIcon;
        ImageView deleteIcon;

        SwipeLayout swipeLayout;


        public SearchOffersViewHolder(View itemView) {
            super(itemView);
            // Kept so a successful delete can pass this row's layout to removeShownLayouts.
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            // A tap on the swipe layout starts OffersAnalysisWithIBMNLU with the row's offerId as
            // the int extra offerId.
            swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toOpenOfferDetailsIBMAnal=new Intent(activity,OffersAnalysisWithIBMNLU.class);
                    toOpenOfferDetailsIBMAnal.putExtra("offerId", offers.get(getAdapterPosition()).offerId);
                    activity.startActivity(toOpenOfferDetailsIBMAnal);
                }
            });
            detailsText = (TextView) itemView.findViewById(R.id.offerDetails);

            detailsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both selection ends are -1 only when no text is selected. A tap that ends a
                    // text selection therefore does not start the analysis activity.
                    if ((detailsText.getSelectionStart() == -1)
                            && (detailsText.getSelectionEnd() == -1)) {
                        Intent toOpenOfferDetailsIBMAnal=new Intent(activity,OffersAnalysisWithIBMNLU.class);
                        toOpenOfferDetailsIBMAnal.putExtra("offerId", offers.get(getAdapterPosition()).offerId);
                        activity.startActivity(toOpenOfferDetailsIBMAnal);
                    }
                }
            });
            expiryDateText = (TextView) itemView.findViewById(R.id.expiry_date);
            likeIcon = (ImageView) itemView.findViewById(R.id.like);
            likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends like true and dislike false, with the stored customer id (0 if absent)
                    // and ANDROID_ID.
                    // The reply is applied to this offer, whatever the row shows by then.
                    final Offer offer = offers.get(getAdapterPosition());
                    likeCall = apiService.getService().submitOfferLikeDislike(
                            prefs.getInt("customer_id", 0),
                            Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                            offer.fullMessage,true,false);

                    likeCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if(response.code()==200){
                                // Success requires HTTP 200 and a body status that reads as the
                                // int 1. Otherwise the icons, offer and offerStore stay as they
                                // were, and no message is shown.
                                if(response.body().get("status").getAsInt() == 1){

                                    offer.likeIcon = R.drawable.ic_like_enable;
                                    offer.dislikeIcon = R.drawable.ic_dislike;
                                    // A row recycled for another offer keeps that offer's icons.
                                    if (offers.indexOf(offer) == getAdapterPosition()) {
                                        likeIcon.setImageResource(R.drawable.ic_like_enable);
                                        dislikeIcon.setImageResource(R.drawable.ic_dislike);
                                    }

                                    //also update local copy in database
                                    ((SearchOffers)activity).offerStore.updateOfferLikes(
                                            String.valueOf(offer.offerId),
                                            "1",
                                            "0");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A failure is only logged at verbose level, with "null" when the
                            // throwable carries no message.
                            Log.v("OfferLike", t.getMessage() != null ? t.getMessage():"null");
                        }
                    });
                }
            });

            dislikeIcon = (ImageView) itemView.findViewById(R.id.dislike);
            dislikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same request with the flags swapped. On success, like goes off and dislike
                    // on.
                    // The reply is applied to this offer, whatever the row shows by then.
                    final Offer offer = offers.get(getAdapterPosition());
                    likeCall = apiService.getService().submitOfferLikeDislike(
                            prefs.getInt("customer_id", 0),
                            Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                            offer.fullMessage,false,true);

                    likeCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if(response.code()==200){
                                // Same success rule as the like handler. offerStore receives like
                                // "0" and dislike "1", the reverse of the like flags.
                                if(response.body().get("status").getAsInt() == 1){

                                    offer.likeIcon = R.drawable.ic_like;
                                    offer.dislikeIcon = R.drawable.ic_dislike_enable;
                                    // A row recycled for another offer keeps that offer's icons.
                                    if (offers.indexOf(offer) == getAdapterPosition()) {
                                        likeIcon.setImageResource(R.drawable.ic_like);
                                        dislikeIcon.setImageResource(R.drawable.ic_dislike_enable);
                                    }

                                    //also update local copy in database
                                    ((SearchOffers)activity).offerStore.updateOfferLikes(
                                            String.valueOf(offer.offerId),
                                            "0",
                                            "1");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // As with like, the only effect of a failure is this log line.
                            Log.v("OfferDisLike", t.getMessage() != null ? t.getMessage():"null");
                        }
                    });
                }
            });

            shareIcon = (ImageView) itemView.findViewById(R.id.share);
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //share intent with text/plain
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                    // The whole shared text is the offer's fullMessage, offered to any app that
                    // accepts text/plain through the chooser.
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, offers.get(getAdapterPosition()).fullMessage);
                    activity.startActivity(Intent.createChooser(intent, "Share via"));
                }
            });

            deleteIcon = (ImageView) itemView.findViewById(R.id.delete);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh dialog themed with Dialogtheme is built per tap. Nothing is sent
                    // unless Yes is pressed.
                    deleteDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                            R.style.Dialogtheme));
                    deleteDialogBuilder.setTitle(activity.getResources().
                            getString(R.string.msg_title));
                    deleteDialogBuilder.setMessage(activity.getResources().
                            getString(R.string.offer_remove_msg));
                    deleteDialogBuilder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                    // Not cancelable, so it stays on screen until a delete
                                    // callback dismisses it.
                                    progressDialog = new ProgressDialog(activity);
                                    progressDialog.setMessage("Please wait, deleting your offer..");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();


                                    deleteCall = apiService.getService()
                                            .deleteOffer(
                                                    prefs.getInt("customer_id",0),
                                                    offers.get(getAdapterPosition()).merchantCode,
                                                    offers.get(getAdapterPosition()).offerId,
                                                    StringUtils.prepareForRequest(offers.get(getAdapterPosition()).fullMessage)
                                            );
                                    deleteCall.enqueue(new Callback<JsonObject>() {

                                        @Override
                                        public void onResponse(Call<JsonObject> call,
                                                               Response<JsonObject> response) {
                                            // Success needs HTTP 200 and a status string equal to
                                            // "1", ignoring case, which differs from the int check
                                            // in the like flow.
                                            if (response.code()==200){
                                                if(response.body().
                                                        get("status").
                                                        getAsString().
                                                        equalsIgnoreCase("1")){

                                                    //also mark them deleted in local database
                                                    ((SearchOffers)activity).offerStore.markOfferDeleted(
                                                            offers.get(getAdapterPosition()).fullMessage
                                                    );
                                                    // The offerStore call above reads fullMessage
                                                    // while the offer is still in the list. It
                                                    // must stay before the removal.
                                                    mItemManger.removeShownLayouts(swipeLayout);
                                                    // Removes the offer from the shared list, so the
                                                    // item count drops by one before the RecyclerView is
                                                    // notified.
                                                    offers.remove(getAdapterPosition());
                                                    SearchOffersAdapter.this.notifyItemRemoved(getAdapterPosition());
                                                    // Closes any rows left open, since positions after
                                                    // the removed one have shifted. An emptied list
                                                    // leaves the screen as it is.
                                                    mItemManger.closeAllItems();
                                                }  else {
                                                    // Any other status closes this row's swipe and keeps
                                                    // the offer listed.
                                                    mItemManger.closeItem(getAdapterPosition());
                                                }
                                            }
                                            // Runs for every HTTP code, so the dialog closes even
                                            // when the server turns the delete down.
                                            progressDialog.dismiss();
                                        }
                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {

                                            // On failure the offer and swipe state are kept, and
                                            // only the progress dialog is closed.
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                    // No only dismisses the confirmation and sends nothing.
                    deleteDialogBuilder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    deleteDialogBuilder.show();

                }
            });
            receivedText = (TextView) itemView.findViewById(R.id.offer_received);

        }
    }
}

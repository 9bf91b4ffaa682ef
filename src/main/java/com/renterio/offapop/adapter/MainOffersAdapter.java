/*
 * Shows a list of Offer objects as swipeable rows inflated from offer_custom, and ties each row's
 * buttons to the server and to the host MainActivity. onBindViewHolder copies the offer's text,
 * dates, new-offer marker and stored like/dislike icon ids into the view holder. The holder's
 * constructor attaches listeners once per row view, and each listener finds its offer through
 * getAdapterPosition() at click time. Like, dislike and delete go through ApiClient's Retrofit
 * service asynchronously. On status 1 they update the Offer and MainActivity's offerDatabase, and
 * a delete also updates the list and swipe state.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.api.ApiClient;
import com.renterio.offapop.fragments.OfferDetailsFragment;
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
 * Adapter for the offers RecyclerView.
 * It extends RecyclerSwipeAdapter so that its rows can be swiped.
 */

public class MainOffersAdapter extends RecyclerSwipeAdapter<MainOffersAdapter.MainOffersViewHolder> {

    /**
     * Must be a MainActivity. Row taps, likes and deletes cast it to reach showFragment,
     * offerDatabase and getSupportFragmentManager(), so any other Activity throws
     * ClassCastException on the first such event.
     */
    private Activity activity;

    /**
     * Backing list read by every bind and every click. It is the caller's list, not a copy, so the
     * delete flow's removals change the caller's list as well.
     */
    public ArrayList<Offer> offers;
    /**
     * Holds the most recently created detail fragment. Each row or text tap replaces it with a new
     * instance before showing it.
     */
    Fragment detailFragment;

    /**
     * The bind compares this output with each offer's validDate as a plain string, so validDate
     * must use the same dash-separated form: two-digit day, two-digit month, four-digit year.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

    /**
     * Recreated on every delete tap, so it only ever holds the builder of the latest dialog.
     */
    private AlertDialog.Builder deleteDialogBuilder;
    /**
     * Shown while a delete request runs and built non-cancelable. Both onResponse and onFailure
     * dismiss it, whatever the status or HTTP code.
     */
    private ProgressDialog progressDialog;

    /**
     * The loginPref preferences. customer_id is read from them at each request, and 0 is sent when
     * it is absent.
     */
    private SharedPreferences prefs;

    /**
     * Compared case-insensitively with "MainActivity" when a delete succeeds. Only on a match is
     * the offer marked deleted in offerDatabase and the back stack popped once the list is empty.
     * It must not be null, since equalsIgnoreCase is called on it.
     */
    private String source;

    /**
     * 0 selects offer_text_size_normal in the bind, and any other value selects
     * offer_text_size_medium.
     */
    private int textSizeMode = 0;

    /**
     * Shared client from getInstance(). getService() supplies the Retrofit interface each time a
     * like, dislike or delete request is built.
     */
    private ApiClient apiService;

    //retrofit calls for offer like/dislike and delete
    private Call<JsonObject> likeCall;
    /**
     * Each confirmed delete overwrites this field before enqueueing, so it refers to the newest
     * request only.
     */
    private Call<JsonObject> deleteCall;

    /**
     * getSharedPreferences is called on activity right away, so activity must be non-null when the
     * adapter is built.
     */
    public MainOffersAdapter(Activity activity, ArrayList<Offer> offers, String source){
        this.activity=activity;

        this.offers=offers;

        this.source = source;

        apiService = ApiClient.getInstance();

        prefs = activity.getSharedPreferences("loginPref", Context.MODE_PRIVATE);
    }

    /**
     * Every visibility, colour and text size is set in both branches of its check, so a recycled
     * view does not keep the previous offer's state. The final bindView call restores the row's
     * swipe state for this position.
     */
    @Override
    public void onBindViewHolder(final MainOffersViewHolder mainViewHolder, int position) {

        mainViewHolder.detailsText.setText(offers.get(position).fullMessage);
        // The dimension is applied with COMPLEX_UNIT_PX because getDimension already returns it
        // scaled to pixels for the display.
        if (textSizeMode == 0) {
            mainViewHolder.detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.offer_text_size_normal));
        } else {
            mainViewHolder.detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDimension(R.dimen.offer_text_size_medium));
        }
        // Any nonzero newOfferCount, negative included, shows the marker.
        if(offers.get(position).newOfferCount==0)
           mainViewHolder.newOfferIcon.setVisibility(View.GONE);
        else
            mainViewHolder.newOfferIcon.setVisibility(View.VISIBLE);
        // Only a validDateManual of exactly 1 hides the expiry line. The text and colour below are
        // still set while it is hidden, so they are correct if a later bind shows it.
        if(offers.get(position).validDateManual==1)
            mainViewHolder.expiryDateText.setVisibility(View.GONE);
        else
            mainViewHolder.expiryDateText.setVisibility(View.VISIBLE);
        // validDay, validMonth and validYear are joined with dashes in that order. Values x, y
        // and z give "Valid till x-y-z".
        mainViewHolder.expiryDateText.setText(String.format("Valid till %1$s-%2$s-%3$s", offers.get(position).validDay,offers.get(position).validMonth,offers.get(position).validYear));

        // receivedDate is shown exactly as stored, without formatting.
        mainViewHolder.receivedText.setText(offers.get(position).receivedDate);
        // The text is dark red only when today's date in dd-MM-yyyy equals validDate exactly. Any
        // other value, null included, gives green.
        if(dateFormat.format(Calendar.getInstance().getTime()).equals(offers.get(position).validDate))
            mainViewHolder.expiryDateText.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
        else
            mainViewHolder.expiryDateText.setTextColor(ContextCompat.getColor(activity, R.color.green));

        mainViewHolder.detailsText.setText(offers.get(position).fullMessage);
        // likeIcon and dislikeIcon hold drawable resource ids. They are stored on the offer so a
        // recycled row shows the last confirmed like state.
        mainViewHolder.likeIcon.setImageResource(offers.get(position).likeIcon);
        mainViewHolder.dislikeIcon.setImageResource(offers.get(position).dislikeIcon);
        // Hands the row to the swipe library's item manager, which opens or closes the SwipeLayout
        // found by getSwipeLayoutResourceId according to the state it has recorded for this
        // position.
        mItemManger.bindView(mainViewHolder.itemView, position);
    }

    /**
     * The view is inflated with attachToRoot false so RecyclerView can attach it itself. All
     * listeners are set in the holder's constructor, so they are created once per row view rather
     * than on every bind.
     */
    @Override
    public MainOffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View offerView = layoutInflater.inflate(R.layout.offer_custom,parent,false);
        return new MainOffersViewHolder(offerView);
    }
    /**
     * Reads the size of whatever list is current, so it reflects a list passed to setOffers at
     * once.
     */
    @Override
    public int getItemCount() {
        return offers.size();
    }

    /**
     * Replaces the list reference only. No notify call is made here, so the RecyclerView shows the
     * new list only after the caller notifies it.
     */
    public void setOffers(ArrayList<Offer> offers){
        this.offers=offers;
    }


    /**
     * Every position uses the same SwipeLayout id. mItemManger uses it to find which layout to
     * open or close in each row.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
    /**
     * An inner (non-static) class, so its listeners can read the adapter's offers, activity,
     * prefs, apiService and mItemManger. Each listener resolves its offer when clicked, not when
     * bound.
     */
    public class MainOffersViewHolder extends RecyclerView.ViewHolder  {
        TextView detailsText;
        TextView expiryDateText;
        TextView receivedText;
        ImageView newOfferIcon;

        ImageView likeIcon;
        ImageView dislikeIcon;
        ImageView shareIcon;
        ImageView deleteIcon;

        SwipeLayout swipeLayout;

        LinearLayout offersLayout;

        public MainOffersViewHolder(View itemView) {
            super(itemView);
            // Kept so a successful delete can pass this row's layout to removeShownLayouts.
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            offersLayout = (LinearLayout)itemView.findViewById(R.id.offers_lay);
            // A tap on the row body opens the detail fragment with the row's offerId as the int
            // offerId argument.
            offersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new fragment is built on each tap, and its class's simple name is passed
                    // to showFragment as the second argument.
                    detailFragment = new OfferDetailsFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("offerId", offers.get(getAdapterPosition()).offerId);
                    detailFragment.setArguments(bundle);
                     ((MainActivity)activity).showFragment(detailFragment,detailFragment.getClass().getSimpleName(),true);
                }
            });
            detailsText = (TextView) itemView.findViewById(R.id.offerDetails);

            detailsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TextView returns -1 for both ends when nothing is selected. A tap therefore
                    // opens details only when no text is selected, and a tap that ends a text
                    // selection does nothing.
                    if ((detailsText.getSelectionStart() == -1)
                            && (detailsText.getSelectionEnd() == -1)) {
                        detailFragment = new OfferDetailsFragment();

                        Bundle bundle = new Bundle();
                        bundle.putInt("offerId", offers.get(getAdapterPosition()).offerId);
                        detailFragment.setArguments(bundle);
                        ((MainActivity)activity).showFragment(detailFragment,detailFragment.getClass().getSimpleName(),true);
                    }
                }
            });


            expiryDateText = (TextView) itemView.findViewById(R.id.expiry_date);
            newOfferIcon = (ImageView) itemView.findViewById(R.id.offer_new);
            likeIcon = (ImageView) itemView.findViewById(R.id.like);
            likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends like true and dislike false, with the stored customer id and the
                    // device's ANDROID_ID.
                    // The reply is applied to this offer, whatever the row shows by then.
                    final Offer offer = offers.get(getAdapterPosition());
                    likeCall = apiService.getService().submitOfferLikeDislike(
                            prefs.getInt("customer_id", 0),
                            Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                            offer.fullMessage,true,false);

                    likeCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Success means HTTP 200 and a body status that reads as the int 1.
                            // Any other code or status leaves the offer, icons and database
                            // unchanged, and the user sees no message.
                            if(response.code()==200){
                                if(response.body().get("status").getAsInt() == 1){

                                    offer.likeIcon = R.drawable.ic_like_enable;
                                    offer.dislikeIcon = R.drawable.ic_dislike;
                                    // A row recycled for another offer keeps that offer's icons.
                                    if (offers.indexOf(offer) == getAdapterPosition()) {
                                        likeIcon.setImageResource(R.drawable.ic_like_enable);
                                        dislikeIcon.setImageResource(R.drawable.ic_dislike);
                                    }

                                    //also update local copy in database
                                    ((MainActivity)activity).offerDatabase.updateOfferLikes(
                                            String.valueOf(offer.offerId),
                                            "1",
                                            "0");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // Network or conversion failures are only logged at verbose level. The
                            // string "null" is logged when the throwable has no message.
                            Log.v("OfferLike", t.getMessage() != null ? t.getMessage():"null");
                        }
                    });
                }
            });


            dislikeIcon = (ImageView) itemView.findViewById(R.id.dislike);
            dislikeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same request as the like button with the two flags swapped.
                    // The reply is applied to this offer, whatever the row shows by then.
                    final Offer offer = offers.get(getAdapterPosition());
                    likeCall = apiService.getService().submitOfferLikeDislike(
                            prefs.getInt("customer_id", 0),
                            Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                            offer.fullMessage,false,true);

                    likeCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Same success check as the like handler. On success the database gets
                            // like "0" and dislike "1", the reverse of the like handler.
                            if(response.code()==200){
                                if(response.body().get("status").getAsInt() == 1){

                                    offer.likeIcon = R.drawable.ic_like;
                                    offer.dislikeIcon = R.drawable.ic_dislike_enable;
                                    // A row recycled for another offer keeps that offer's icons.
                                    if (offers.indexOf(offer) == getAdapterPosition()) {
                                        likeIcon.setImageResource(R.drawable.ic_like);
                                        dislikeIcon.setImageResource(R.drawable.ic_dislike_enable);
                                    }

                                    //also update local copy in database
                                    ((MainActivity)activity).offerDatabase.updateOfferLikes(
                                            String.valueOf(offer.offerId),
                                            "0",
                                            "1");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // As with like, a failure changes nothing but the log.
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

                    // The offer's fullMessage is the whole shared text, and the chooser lists any
                    // app that accepts text/plain.
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, offers.get(getAdapterPosition()).fullMessage);
                    activity.startActivity(Intent.createChooser(intent, "Share via"));
                }
            });

            deleteIcon = (ImageView) itemView.findViewById(R.id.delete);
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a fresh dialog themed with Dialogtheme. Nothing is sent
                    // until Yes is pressed, and No only dismisses.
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
                                    // Not cancelable, so the user cannot dismiss it by hand. It
                                    // stays up until one of the delete callbacks closes it.
                                    progressDialog = new ProgressDialog(activity);
                                    progressDialog.setMessage("Please wait, deleting your offer..");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();


                                    // Sends the customer id, merchantCode, offerId, and
                                    // fullMessage after passing it through
                                    // StringUtils.prepareForRequest.
                                    deleteCall = apiService.getService()
                                            .deleteOffer(
                                                    prefs.getInt("customer_id",0),
                                                    offers.get(getAdapterPosition()).merchantCode,
                                                    offers.get(getAdapterPosition()).offerId,
                                                    StringUtils.prepareForRequest(offers.get(getAdapterPosition()).fullMessage)
                                            );
                                    // Success needs HTTP 200 and a status whose getAsString equals
                                    // "1", ignoring case. This check reads a string, while the
                                    // like flow reads an int.
                                    deleteCall.enqueue(new Callback<JsonObject>() {

                                        @Override
                                        public void onResponse(Call<JsonObject> call,
                                                               Response<JsonObject> response) {
                                            if (response.code()==200){
                                                if(response.body().
                                                        get("status").
                                                        getAsString().
                                                        equalsIgnoreCase("1")){

                                                    //also mark them deleted in local database
                                                    if (source.equalsIgnoreCase("MainActivity")){
                                                        ((MainActivity)activity).offerDatabase.markOfferDeleted(
                                                                offers.get(getAdapterPosition()).fullMessage
                                                        );
                                                    }
                                                    // The database call above reads fullMessage
                                                    // while the offer is still in the list. It
                                                    // must stay before the removal.
                                                    mItemManger.removeShownLayouts(swipeLayout);
                                                    // Removes the offer from the shared list, so
                                                    // getItemCount drops by one before the RecyclerView
                                                    // is told of the removal.
                                                    offers.remove(getAdapterPosition());
                                                    MainOffersAdapter.this.notifyItemRemoved(getAdapterPosition());
                                                    // After the removal, any rows left swiped open are
                                                    // closed, because the remaining rows' positions have
                                                    // shifted.
                                                    mItemManger.closeAllItems();
                                                    //the main screen has no offers left
                                                    if (source.equalsIgnoreCase("MainActivity") && offers.size()==0){
                                                        ((MainActivity)activity).getSupportFragmentManager().popBackStack();
                                                    }
                                                }  else {
                                                    // Any status other than "1" closes this row's swipe
                                                    // and keeps the offer in the list.
                                                    mItemManger.closeItem(getAdapterPosition());
                                                }
                                            }
                                            // Runs for every HTTP code, so the dialog closes even
                                            // when the server turns the request down.
                                            progressDialog.dismiss();
                                        }
                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {

                                            // On failure the list and swipe state stay as they
                                            // were, and only the dialog is closed.
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                    // No only closes the confirmation dialog and sends no request.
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

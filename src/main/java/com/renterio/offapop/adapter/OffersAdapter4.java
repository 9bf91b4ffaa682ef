/*
 * Binds a list of Offer objects to RecyclerView rows in one of two layouts. RecyclerView asks
 * getItemViewType for each position, which returns the offer's imageFlag. onCreateViewHolder
 * inflates the matching layout and wraps it in an ImageHolder or LogoHolder. onBindViewHolder then
 * fills the row's message, text size, received and expiry text, expiry colour and picture.
 * Pictures are fetched by the Universal Image Loader singleton using one options object built in
 * the constructor, and tapping a row opens OffersAnalysisWithIBMNLU with the tapped offer's
 * offerId.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.renterio.offapop.OffersAnalysisWithIBMNLU;
import com.renterio.offapop.R;
import com.renterio.offapop.model.Offer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Offer.imageFlag picks the row layout per item: 1 for a campaign image row, 2 for a merchant
 * logo row.
 */
public class OffersAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes to the same list show up here
     * once the RecyclerView is notified.
     */
    public ArrayList<Offer> offers;
    Activity activity;
    /**
     * 0 selects the normal offer text size and any other value selects the medium one.
     */
    private int textSizeMode = 0;
    /**
     * Formats today's date as a four-digit year, month and day joined by hyphens with English
     * digits, so it can be compared as plain text with Offer.validDate.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private DisplayImageOptions imageOptions;

    public OffersAdapter4(Activity context, ArrayList<Offer> offers) {
        activity = context;
        this.offers = offers;

        // All three placeholders use default_land, so a row shows it while loading, when the URL
        // is empty and when loading fails. Images are cached in memory and on disk, rotated per
        // EXIF, scaled exactly to the view, and decoded as RGB_565 at two bytes per pixel with no
        // alpha.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_land);
        builder.showImageForEmptyUri(R.drawable.default_land);
        builder.showImageOnFail(R.drawable.default_land);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = builder.build();
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        // The parent is passed so the XML layout params apply, and false leaves attaching the row
        // to the RecyclerView.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_custom_image, parent, false);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_custom_logo, parent, false);
        }

        if (viewType == 2) {
            return new LogoHolder(v);
        } else if (viewType == 1) {
            return new ImageHolder(v);
        }

        return new LogoHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning imageFlag as-is makes the offer's flag the view type, so it must be 1 or 2 to
        // match a layout in onCreateViewHolder.
        return offers.get(position).imageFlag;
    }

    public void setOffers(ArrayList<Offer> offers) {
        // Replaces the reference only and does not notify the RecyclerView, so the caller has to
        // call one of the notify methods afterwards for rows to refresh.
        this.offers = offers;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Uses the type the holder was created with, which matches the cast that follows.
        int type = holder.getItemViewType();

        if (type == 2) {

            LogoHolder logoHolder = (LogoHolder) holder;

            logoHolder.details.setText(offers.get(position).fullMessage);
            // Size and colour are set on every bind, in both branches, because a recycled holder
            // keeps whatever the previous offer set. getDimension returns pixels, hence
            // COMPLEX_UNIT_PX.
            if (textSizeMode == 0) {
                logoHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
            } else {
                logoHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
            }
            logoHolder.expiryDate.setText(offers.get(position).validTillText);
            logoHolder.receivedDate.setText(offers.get(position).receivedDate);
            // offers valid until today are highlighted
            if (dateFormat.format(Calendar.getInstance().getTime()).equals(offers.get(position).validDate)) {
                logoHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
            } else {
                logoHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.green));
            }
            // A blank or whitespace-only merchantLogo hides the logo. The else branch must set
            // VISIBLE again because a recycled row may arrive hidden.
            if (offers.get(position).merchantLogo.trim().equalsIgnoreCase("")) {
                logoHolder.logo.setVisibility(View.GONE);
            } else {
                logoHolder.logo.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(offers.get(position).merchantLogo, logoHolder.logo, imageOptions);
            }


        } else if (type == 1) {
            ImageHolder imageHolder = (ImageHolder) holder;
            imageHolder.details.setText(offers.get(position).fullMessage);
            if (textSizeMode == 0) {
                imageHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
            } else {
                imageHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
            }
            imageHolder.expiryDate.setText(offers.get(position).validTillText);
            imageHolder.receivedDate.setText(offers.get(position).receivedDate);
            if (dateFormat.format(Calendar.getInstance().getTime()).equals(offers.get(position).validDate)) {
                imageHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
            } else {
                imageHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.green));
            }
            // There is no blank check here, so an empty campaignImage falls back to default_land
            // through the empty-URI placeholder.
            ImageLoader.getInstance().displayImage(offers.get(position).campaignImage, imageHolder.campaignImage, imageOptions);
        }

    }

    /**
     * Looks up its views once at creation, and bottom_lay is hidden for every logo row.
     */
    public class LogoHolder extends RecyclerView.ViewHolder {
        LinearLayout offersLayout;
        TextView details, receivedDate, expiryDate;
        ImageView logo;
        RelativeLayout bottomLayout;

        public LogoHolder(View v) {
            super(v);
            offersLayout = itemView.findViewById(R.id.offers_lay);
            offersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION comes back while the row is being removed or before layout
                    // settles, and using it would index the list at -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(activity, OffersAnalysisWithIBMNLU.class);
                    // The offer is read at click time through the current adapter position, not
                    // captured at bind, so it follows later inserts and removals.
                    intent.putExtra("offerId", offers.get(getAdapterPosition()).offerId);
                    activity.startActivity(intent);
                }
            });
            details = v.findViewById(R.id.offerDetails);
            expiryDate = v.findViewById(R.id.expiry_date);
            receivedDate = v.findViewById(R.id.offer_received);
            logo = v.findViewById(R.id.logo);
            bottomLayout = itemView.findViewById(R.id.bottom_lay);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same lookups and click handling as LogoHolder, with the campaign image view in
     * place of the logo.
     */
    public class ImageHolder extends RecyclerView.ViewHolder {
        LinearLayout offersLayout;
        TextView details, receivedDate, expiryDate;
        ImageView campaignImage;
        RelativeLayout bottomLayout;

        public ImageHolder(View v) {
            super(v);
            offersLayout = itemView.findViewById(R.id.offers_lay);
            offersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(activity, OffersAnalysisWithIBMNLU.class);
                    intent.putExtra("offerId", offers.get(getAdapterPosition()).offerId);
                    activity.startActivity(intent);
                }
            });
            details = v.findViewById(R.id.offerDetails);
            expiryDate = v.findViewById(R.id.expiry_date);
            receivedDate = v.findViewById(R.id.offer_received);
            bottomLayout = itemView.findViewById(R.id.bottom_lay);
            bottomLayout.setVisibility(View.GONE);
            campaignImage = v.findViewById(R.id.campaignImage);
        }
    }
}

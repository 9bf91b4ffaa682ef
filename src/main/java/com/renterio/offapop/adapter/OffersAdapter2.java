/*
 * The adapter uses each MerchantMessage's offerType both as the RecyclerView view type and as the
 * switch in onBindViewHolder, which keeps holder creation and binding in step. Every layout shows
 * the message text, a received date and an expiry line, and its colour or format depends on the
 * type. Types 1 and 2 load images with options built once in the constructor. Each holder attaches
 * its click handling once, in its constructor, and looks up the item by its current adapter
 * position at tap time. Types 1 and 2 need the host activity to be a CampaignDailyOffers, whose
 * localStore supplies the full campaign on tap.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.CampaignDailyOffers;
import com.renterio.offapop.CampaignDetails;
import com.renterio.offapop.OffersAnalysisWithIBMNLU;
import com.renterio.offapop.R;
import com.renterio.offapop.model.CampaignDetail;
import com.renterio.offapop.model.MerchantMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows MerchantMessage rows in three layouts picked by each item's offerType: 1 campaign image, 2
 * brand name or logo, 3 SMS offer. Tapping a type 1 or 2 row opens CampaignDetails, and tapping a
 * type 3 row opens OffersAnalysisWithIBMNLU.
 */
public class OffersAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is public, and setItems replaces it without a change notification, so whoever swaps
     * it must notify the adapter.
     */
    public ArrayList<MerchantMessage> items;
    private DisplayImageOptions imageOptions;
    Activity activity;
    /**
     * Built once and reused. It writes the yyyy-MM-dd form in which the QR campaigns' validDate
     * is stored, the form it must have to count as expiring today.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * A value of 0 picks offer_text_size_normal for the message text, and any other value picks
     * offer_text_size_medium, in every layout type.
     */
    private int textSizeMode = 0;

    public OffersAdapter2(Activity activity, ArrayList<MerchantMessage> items) {
        this.activity = activity;
        this.items = items;

        // default_land is shown while loading, for an empty URI and on failure. Images are cached
        // in memory and on disk, follow EXIF orientation, are scaled to the view and are decoded
        // as RGB_565 to halve memory per pixel.
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.showImageOnLoading(R.drawable.default_land);
        imageOptionsBuilder.showImageForEmptyUri(R.drawable.default_land);
        imageOptionsBuilder.showImageOnFail(R.drawable.default_land);
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        imageOptionsBuilder.considerExifParams(true);
        imageOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = imageOptionsBuilder.build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Only types 1, 2 and 3 have a layout, so every item's offerType must be one of them.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_custom_image, parent, false);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.campaign_custom_logo, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_offer_custom, parent, false);
        }
        // The holder class follows the view type: 1 gives CampaignImageViewHolder, 2 gives
        // BrandOfferViewHolder and 3 gives SmsOfferViewHolder.
        if (viewType != 1) {
            if (viewType != 2) {
                if (viewType != 3) {
                    return new BrandOfferViewHolder(v);
                } else {
                    return new SmsOfferViewHolder(v);
                }
            } else {
                return new BrandOfferViewHolder(v);
            }
        } else {
            return new CampaignImageViewHolder(v);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // offerType doubles as the view type, so RecyclerView recycles a holder only into rows of
        // the same type, and the casts in onBindViewHolder match.
        return this.items.get(position).offerType;
    }

    public void setItems(ArrayList<MerchantMessage> offers) {
        this.items = offers;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The switch uses the holder's own type, which RecyclerView took from getItemViewType when
        // it created the holder. Each cast below therefore gets the class that onCreateViewHolder
        // built for that type.
        switch (holder.getItemViewType()) {
            case 1: {//images
                CampaignImageViewHolder imageViewHolder = (CampaignImageViewHolder) holder;
                imageViewHolder.offerDetails.setText(items.get(position).fullMessage);
                if (textSizeMode == 0) {
                    // getDimension returns pixels, so the unit is given as COMPLEX_UNIT_PX.
                    // Passing the value as the default sp unit would scale it a second time.
                    imageViewHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
                } else {
                    imageViewHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
                }
                // The shown text comes from validTillText, while the colour below is decided by
                // the separate validDate field.
                imageViewHolder.expiryDate.setText(items.get(position).validTillText);
                imageViewHolder.offerReceived.setText(items.get(position).receivedDate);
                // The text turns red only when validDate is exactly today's date in dateFormat's
                // form. A past date, a later date or any other format gives green.
                if (dateFormat.format(Calendar.getInstance().getTime()).equals(items.get(position).validDate)) {
                    imageViewHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
                } else {
                    imageViewHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.green));
                }
                // An empty or null campaignImage shows default_land through the empty-URI option
                // rather than leaving the view blank.
                ImageLoader.getInstance().displayImage(items.get(position).campaignImage, imageViewHolder.campaignImage, imageOptions);

            }
            break;
            case 2: {//brands with brands name and brands logo
                BrandOfferViewHolder brandOfferViewHolder = (BrandOfferViewHolder) holder;
                brandOfferViewHolder.offerDetails.setText(items.get(position).fullMessage);
                if (textSizeMode == 0) {
                    brandOfferViewHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
                } else {
                    brandOfferViewHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
                }
                // Text, size, received date and expiry colour follow the same rules as type 1,
                // with the same today-only comparison against validDate.
                brandOfferViewHolder.expiryDate.setText(items.get(position).validTillText);
                brandOfferViewHolder.offerReceived.setText(items.get(position).receivedDate);
                if (dateFormat.format(Calendar.getInstance().getTime()).equals(items.get(position).validDate)) {
                    brandOfferViewHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
                } else {
                    brandOfferViewHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.green));
                }
                // merchantName and merchantLogo must be non-null, and an empty string means
                // absent. With no brand name the whole brand block is hidden. Otherwise the logo is
                // shown when present, and the name text only when there is no logo.
                if (items.get(position).merchantName.equalsIgnoreCase("")) {
                    brandOfferViewHolder.brandDetails.setVisibility(View.GONE);
                } else {
                    brandOfferViewHolder.brandDetails.setVisibility(View.VISIBLE);
                    if (items.get(position).merchantLogo.equalsIgnoreCase("")) {
                        brandOfferViewHolder.brandLogo.setVisibility(View.GONE);
                        brandOfferViewHolder.brandName.setVisibility(View.VISIBLE);
                        brandOfferViewHolder.brandName.setText(items.get(position).merchantName);
                    } else {
                        brandOfferViewHolder.brandLogo.setVisibility(View.VISIBLE);
                        brandOfferViewHolder.brandName.setVisibility(View.GONE);
                        ImageLoader.getInstance().displayImage(items.get(position).merchantLogo, brandOfferViewHolder.brandLogo, imageOptions);
                    }
                }
            }
            break;
            case 3: {//sms offers
                SmsOfferViewHolder smsOfferViewHolder = (SmsOfferViewHolder) holder;
                smsOfferViewHolder.offerDetails.setText(items.get(position).fullMessage);
                if (textSizeMode == 0) {
                    smsOfferViewHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
                } else {
                    smsOfferViewHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
                }
                // SMS offers skip the validDate colour check. Their expiry line joins three
                // separate fields in day-month-year order after the words Valid till, and a null
                // field appears as the text null.
                smsOfferViewHolder.expiryDate.setText(String.format("Valid till %1$s-%2$s-%3$s", items.get(position).validDay, items.get(position).validMonth, items.get(position).validYear));
                smsOfferViewHolder.offerReceived.setText(items.get(position).receivedDate);
                smsOfferViewHolder.offerDetails.setText(items.get(position).fullMessage);
            }
            break;
        }
    }

    /**
     * Both the whole row and the message text open the analysis screen with the item's offerId.
     * The text has its own listener, which does nothing while any text is selected.
     */
    public class SmsOfferViewHolder extends RecyclerView.ViewHolder {

        LinearLayout offersLayout;
        TextView offerDetails;
        TextView expiryDate, offerReceived;

        public SmsOfferViewHolder(View itemView) {
            super(itemView);

            offersLayout = (LinearLayout) itemView.findViewById(R.id.offers_lay);
            // This is set once per holder. getAdapterPosition is read at tap time, so the offerId
            // belongs to whatever item the holder shows then.
            offersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, OffersAnalysisWithIBMNLU.class);
                    intent.putExtra("offerId", items.get(getAdapterPosition()).offerId);
                    activity.startActivity(intent);
                }
            });

            offerDetails = (TextView) itemView.findViewById(R.id.offerDetails);
            offerDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the analysis only when no text is selected
                    if (offerDetails.getSelectionStart() == -1 && offerDetails.getSelectionEnd() == -1) {
                        Intent intent = new Intent(activity, OffersAnalysisWithIBMNLU.class);
                        intent.putExtra("offerId", items.get(getAdapterPosition()).offerId);
                        activity.startActivity(intent);
                    }
                }
            });
            expiryDate = (TextView) itemView.findViewById(R.id.expiry_date);
            offerReceived = (TextView) itemView.findViewById(R.id.offer_received);
        }

    }

    /**
     * This holds the type 2 row's views. Tapping the row opens CampaignDetails for the campaign
     * stored under the item's offerId.
     */
    public class BrandOfferViewHolder extends RecyclerView.ViewHolder {

        LinearLayout offersLayout;
        TextView offerDetails;
        TextView expiryDate, offerReceived;
        ImageView brandLogo;
        TextView brandName;
        FrameLayout brandDetails;

        public BrandOfferViewHolder(View itemView) {
            super(itemView);

            offersLayout = (LinearLayout) itemView.findViewById(R.id.offers_lay);
            offersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity must be a CampaignDailyOffers, and its store must return a
                    // campaign for this offerId, since the campaign's fields are read directly.
                    // The detail is read from localStore on each tap, not from the list item.
                    CampaignDetail campaignDetail = ((CampaignDailyOffers) activity).localStore.getQrCampaignById(items.get(getAdapterPosition()).offerId);
                    Intent in = new Intent(activity, CampaignDetails.class);
                    in.putExtra("merchant_name", campaignDetail.merchantName);
                    // A null logo or campaign image is sent as an empty string, so CampaignDetails
                    // gets non-null text for both, while category_image is passed as stored.
                    in.putExtra("merchant_logo", campaignDetail.merchantLogo == null ? "" : campaignDetail.merchantLogo);
                    in.putExtra("category_image", campaignDetail.categoryImage);
                    in.putExtra("campaign_image", campaignDetail.campaignImage == null ? "" : campaignDetail.campaignImage);
                    in.putExtra("offer_amt", campaignDetail.offerAmount);
                    in.putExtra("body", campaignDetail.body);
                    in.putExtra("offer_amt", campaignDetail.offerAmount);
                    // Coupon, site link and terms are always sent empty for these campaigns.
                    in.putExtra("offer_cpn", "");
                    in.putExtra("site_link", "");
                    in.putExtra("t_c", "");
                    in.putExtra("offer_model", campaignDetail.offerModel);
                    in.putExtra("expiry_date", campaignDetail.expiryDate);
                    in.putExtra("offer_received_date", campaignDetail.offerReceivedDate);
                    activity.startActivity(in);
                }
            });

            offerDetails = (TextView) itemView.findViewById(R.id.offerDetails);
            expiryDate = (TextView) itemView.findViewById(R.id.expiry_date);
            offerReceived = (TextView) itemView.findViewById(R.id.offer_received);
            brandLogo = (ImageView) itemView.findViewById(R.id.brandLogo);
            brandName = (TextView) itemView.findViewById(R.id.brandName);
            brandDetails = (FrameLayout) itemView.findViewById(R.id.brandDetails);
        }

    }

    /**
     * This is the type 1 row, and its tap builds the same CampaignDetails extras as
     * BrandOfferViewHolder from the same localStore lookup.
     */
    public class CampaignImageViewHolder extends RecyclerView.ViewHolder {

        LinearLayout offersLayout;
        TextView offerDetails;
        TextView expiryDate, offerReceived;
        ImageView campaignImage;

        public CampaignImageViewHolder(View itemView) {
            super(itemView);

            offersLayout = (LinearLayout) itemView.findViewById(R.id.offers_lay);
            offersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the same cast, the same lookup by the current item's offerId and
                    // the same precondition that a stored campaign exists as the brand row.
                    CampaignDetail campaignDetail = ((CampaignDailyOffers) activity).localStore.getQrCampaignById(items.get(getAdapterPosition()).offerId);
                    Intent in = new Intent(activity, CampaignDetails.class);
                    in.putExtra("merchant_name", campaignDetail.merchantName);
                    in.putExtra("merchant_logo", campaignDetail.merchantLogo == null ? "" : campaignDetail.merchantLogo);
                    in.putExtra("category_image", campaignDetail.categoryImage);
                    in.putExtra("campaign_image", campaignDetail.campaignImage == null ? "" : campaignDetail.campaignImage);
                    in.putExtra("offer_amt", campaignDetail.offerAmount);
                    in.putExtra("body", campaignDetail.body);
                    in.putExtra("offer_amt", campaignDetail.offerAmount);
                    in.putExtra("offer_cpn", "");
                    in.putExtra("site_link", "");
                    in.putExtra("t_c", "");
                    in.putExtra("offer_model", campaignDetail.offerModel);
                    in.putExtra("expiry_date", campaignDetail.expiryDate);
                    in.putExtra("offer_received_date", campaignDetail.offerReceivedDate);
                    activity.startActivity(in);
                }
            });

            offerDetails = (TextView) itemView.findViewById(R.id.offerDetails);
            expiryDate = (TextView) itemView.findViewById(R.id.expiry_date);
            offerReceived = (TextView) itemView.findViewById(R.id.offer_received);
            campaignImage = (ImageView) itemView.findViewById(R.id.campaignImage);
        }

    }

}

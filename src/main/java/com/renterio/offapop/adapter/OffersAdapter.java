/*
 * Shows campaign offers in a RecyclerView, drawing each row with either an image layout or a
 * brand-logo layout according to the campaign's imageFlag. getItemViewType feeds that flag to
 * onCreateViewHolder, which inflates the matching layout and holder. onBindViewHolder reads the
 * flag back from the holder and fills text, text size, expiry colour and images, which Universal
 * Image Loader loads with one shared set of display options. A tap on a row looks up the full
 * CampaignDetail by id through MainActivity's offerDatabase and opens CampaignDetails with its
 * fields as extras.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.CampaignDetails;
import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.database.OfferDatabaseHelper;
import com.renterio.offapop.model.Campaign;
import com.renterio.offapop.model.CampaignDetail;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Offer list with two row layouts, chosen by each Campaign's imageFlag. Tapping a row opens
 * CampaignDetails for that campaign.
 */
public class OffersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    // view types: campaign shown with its image, or with the brand logo
    private static final int CAMPAIGN_IMAGE = 1;
    private static final int CAMPAIGN_LOGO = 2;

    Activity activity;
    /**
     * Public and replaceable through setOffers; every position the adapter reports indexes into
     * this list.
     */
    public ArrayList<Campaign> offers;
    /**
     * 0 selects the normal offer text dimension; any other value selects the medium one.
     */
    private int textSizeMode = 0;
    /**
     * Formats today in the yyyy-MM-dd shape that expiryDate is compared against; the English
     * locale makes the formatted string independent of the device locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private DisplayImageOptions imageOptions;

    public OffersAdapter(Activity activity, ArrayList<Campaign> offers){
        this.activity = activity;
        this.offers = offers;
        OfferDatabaseHelper.getInstance(activity);
        // One set of display options is built once and reused for every row. default_land stands
        // in while loading, for an empty URI and on failure, and decoded images are cached in
        // memory and on disk.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.default_land);
        optionsBuilder.showImageForEmptyUri(R.drawable.default_land);
        optionsBuilder.showImageOnFail(R.drawable.default_land);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
        // memory at the cost of transparency.
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = optionsBuilder.build();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                              final int viewType){

        View view = null;
        // The layout and the holder class are both chosen from the same viewType value, so
        // offers_custom_image pairs with CampaignViewHolder and campaign_custom_logo with
        // OfferViewHolder.
        if(viewType == CAMPAIGN_IMAGE){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.offers_custom_image, parent, false);
        }else if(viewType == CAMPAIGN_LOGO){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.campaign_custom_logo, parent, false);
        }

        switch (viewType){
            case CAMPAIGN_IMAGE:
                return new CampaignViewHolder(view);
            case CAMPAIGN_LOGO:
            // CAMPAIGN_LOGO and any other value fall through to OfferViewHolder.
            default:
                return new OfferViewHolder(view);
        }

    }

    /**
     * RecyclerView hands this value to onCreateViewHolder and stores it on the holder, which is
     * why onBindViewHolder can switch on holder.getItemViewType() and cast without a further
     * check.
     */
    @Override
    public int getItemViewType(int position){
        // Each Campaign picks its own row layout, so imageFlag must be CAMPAIGN_IMAGE or
        // CAMPAIGN_LOGO.
        return offers.get(position).imageFlag;
    }

    /**
     * Only swaps the reference. getItemCount and binding read the new list at once, but rows on
     * screen change only after the caller notifies the adapter.
     */
    public void setOffers(ArrayList<Campaign> offers){
        this.offers = offers;
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Both branches bind the same three texts and the expiry colour; they differ only in the
        // image they load, the campaign image or the merchant logo.
        switch(holder.getItemViewType())
        {

            case CAMPAIGN_IMAGE:
                CampaignViewHolder imageHolder = (CampaignViewHolder) holder;
                imageHolder.offerDetails.setText(offers.get(position).offerDetails);
                // getDimension returns pixels already scaled for the screen, so the size is set in
                // COMPLEX_UNIT_PX to avoid scaling it a second time.
                if(textSizeMode == 0)
                    imageHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
                else
                    imageHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
                // The label shows validTill, while the colour test below uses expiryDate, a
                // separate field.
                imageHolder.expiryDate.setText(offers.get(position).validTill);
                imageHolder.offerReceived.setText(offers.get(position).receivedDate);
                // Red only when today's date, formatted as yyyy-MM-dd, equals expiryDate exactly,
                // meaning the offer ends today. Any other value, whether earlier, later or in
                // another format, gives green. Both colours are set explicitly because a recycled
                // row keeps the colour from its previous binding.
                if (dateFormat.format(Calendar.getInstance().getTime()).equals(offers.get(position).expiryDate)) {
                    imageHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
                } else {
                    imageHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.green));
                }

                // Loads asynchronously into the ImageView and shows default_land until the image
                // arrives, or in its place when campaignImage is empty or fails to load.
                ImageLoader.getInstance().displayImage(offers.get(position).campaignImage, imageHolder.campaignImage, imageOptions);

                break;
            case CAMPAIGN_LOGO:
                OfferViewHolder logoHolder = (OfferViewHolder) holder;
                logoHolder.offerDetails.setText(offers.get(position).offerDetails);
                if(textSizeMode == 0)
                    logoHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
                else
                    logoHolder.offerDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
                logoHolder.expiryDate.setText(offers.get(position).validTill);
                logoHolder.offerReceived.setText(offers.get(position).receivedDate);
                if (dateFormat.format(Calendar.getInstance().getTime()).equals(offers.get(position).expiryDate)) {
                    logoHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.dark_red));
                } else {
                    logoHolder.expiryDate.setTextColor(ContextCompat.getColor(activity, R.color.green));
                }

                // An empty merchantLogo hides the whole brand block; otherwise the logo is shown
                // and the name hidden. merchantLogo must not be null, since equalsIgnoreCase is
                // called on it.
                if (offers.get(position).merchantLogo.equalsIgnoreCase("")) {
                    logoHolder.brandDetails.setVisibility(View.GONE);
                } else {
                    // Visibility is set both ways on every bind because a recycled row may still
                    // have brandDetails gone from an earlier offer without a logo.
                    logoHolder.brandDetails.setVisibility(View.VISIBLE);
                    logoHolder.brandLogo.setVisibility(View.VISIBLE);
                    logoHolder.brandName.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(offers.get(position).merchantLogo, logoHolder.brandLogo,imageOptions);
                }

                break;

        }
    }

    /**
     * Holder for image rows. Its click listener is attached once per created row and looks up the
     * current offer at tap time, so it follows the row as it is rebound to other positions.
     */
    public class CampaignViewHolder extends RecyclerView.ViewHolder {

        TextView offerDetails;

        TextView expiryDate;

        TextView offerReceived;

        ImageView campaignImage;

        LinearLayout offersLayout;

        public CampaignViewHolder(View itemView) {
            super(itemView);
            offersLayout = itemView.findViewById(R.id.offers_lay);
            offersLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // A row that is being removed or is awaiting layout reports NO_POSITION (-1),
                    // which would fail as a list index.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The cast ties this adapter to MainActivity. The extras come from the
                    // database record for campaignId, not from the Campaign shown in the row.
                    final CampaignDetail campaignDetail = ((MainActivity) activity).offerDatabase.getCampaignById(offers.get(getAdapterPosition()).campaignId);
                    Intent intent = new Intent(activity, CampaignDetails.class);
                    intent.putExtra("merchant_name",campaignDetail.merchantName);
                    // A null logo, campaign image or site link is sent as an empty string; the
                    // other extras are passed as stored.
                    intent.putExtra("merchant_logo",(campaignDetail.merchantLogo == null)? "" : campaignDetail.merchantLogo);
                    intent.putExtra("category_image",campaignDetail.categoryImage);
                    intent.putExtra("campaign_image",(campaignDetail.campaignImage == null)?"" : campaignDetail.campaignImage);
                    intent.putExtra("offer_amt",campaignDetail.offerAmount);
                    intent.putExtra("body", campaignDetail.body);
                    intent.putExtra("offer_amt", campaignDetail.offerAmount);
                    intent.putExtra("offer_cpn", campaignDetail.offerCoupon);
                    intent.putExtra("site_link", (campaignDetail.siteLink == null) ? "" :campaignDetail.siteLink);
                    intent.putExtra("t_c", campaignDetail.termsAndConditions);
                    intent.putExtra("offer_model", campaignDetail.offerModel);
                    intent.putExtra("expiry_date",campaignDetail.expiryDate);
                    intent.putExtra("offer_received_date",campaignDetail.offerReceivedDate);

                    activity.startActivity(intent);
                }
            });
            offerDetails = itemView.findViewById(R.id.offerDetails);
            expiryDate = itemView.findViewById(R.id.expiry_date);
            offerReceived = itemView.findViewById(R.id.offer_received);
            campaignImage = itemView.findViewById(R.id.campaignImage);
        }
    }

    /**
     * Holder for logo rows, with the same tap-to-details handling as CampaignViewHolder;
     * onBindViewHolder toggles brandDetails, brandLogo and brandName for each offer.
     */
    public class OfferViewHolder extends RecyclerView.ViewHolder {

        TextView offerDetails;

        TextView expiryDate;

        TextView offerReceived;

        ImageView  brandLogo;

        TextView brandName;

        FrameLayout brandDetails;

        LinearLayout offersLayout;

        public OfferViewHolder(View itemView) {
            super(itemView);
            offersLayout = itemView.findViewById(R.id.offers_lay);
            offersLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // Same guard as on the image row: a stale or removed row has no adapter
                    // position to index offers with.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    final CampaignDetail campaignDetail = ((MainActivity)activity).offerDatabase.getCampaignById(offers.get(getAdapterPosition()).campaignId);
                    Intent intent = new Intent(activity, CampaignDetails.class);
                    intent.putExtra("merchant_name", campaignDetail.merchantName);
                    intent.putExtra("merchant_logo", (campaignDetail.merchantLogo == null) ? "" : campaignDetail.merchantLogo);
                    intent.putExtra("category_image", campaignDetail.categoryImage);
                    intent.putExtra("campaign_image", (campaignDetail.campaignImage == null)?"":campaignDetail.campaignImage);
                    intent.putExtra("offer_amt", campaignDetail.offerAmount);
                    intent.putExtra("body", campaignDetail.body);
                    intent.putExtra("offer_amt", campaignDetail.offerAmount);
                    intent.putExtra("offer_cpn", campaignDetail.offerCoupon);
                    intent.putExtra("site_link", (campaignDetail.siteLink == null) ? "" : campaignDetail.siteLink);
                    intent.putExtra("t_c", campaignDetail.termsAndConditions);
                    intent.putExtra("offer_model", campaignDetail.offerModel);
                    intent.putExtra("expiry_date", campaignDetail.expiryDate);
                    intent.putExtra("offer_received_date", campaignDetail.offerReceivedDate);
                    activity.startActivity(intent);
                }
            });
            offerDetails = itemView.findViewById(R.id.offerDetails);
            expiryDate = itemView.findViewById(R.id.expiry_date);
            offerReceived = itemView.findViewById(R.id.offer_received);
            brandLogo = itemView.findViewById(R.id.brandLogo);
            brandName = itemView.findViewById(R.id.brandName);
            brandDetails = itemView.findViewById(R.id.brandDetails);
        }
    }
}

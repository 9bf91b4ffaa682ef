/*
 * Lists SelectionGroup items as cards, each showing the group's name in a random colour, a brand
 * block, and one inflated row per option label of every entry. The constructor builds the image
 * settings once, and every brand-logo load shares them. Each bind clears and rebuilds the option
 * rows, because RecyclerView reuses holders across groups.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.R;
import com.renterio.offapop.model.SelectionGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Random;

public class CurrentOffersAdapter extends RecyclerView.Adapter<CurrentOffersAdapter.CurrentOfferViewHolder> {

    /**
     * The list is public, and setItems replaces it without notifying the adapter, so whoever
     * changes it must trigger the update.
     */
    public ArrayList<SelectionGroup> items;
    /**
     * This holds the option row inflated most recently in onBindViewHolder.
     */
    View offerView;
    Activity activity;
    DisplayImageOptions imageOptions;

    public CurrentOffersAdapter(Activity activity, ArrayList<SelectionGroup> items, RecyclerView recyclerView) {
        this.activity = activity;
        this.items = items;

        // default_land is shown while loading, for an empty URI and on failure. Images are cached
        // in memory and on disk, follow EXIF orientation and are scaled to the target view. They
        // are decoded as RGB_565, which uses 2 bytes per pixel and has no alpha.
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

    private int randomColor() {
        // Each channel is drawn from 0 to 255, and alpha is fixed at 255 so the colour is opaque.
        // Because a new Random is made per call, every bind, even a rebind of the same group, gets
        // a fresh colour.
        Random random = new Random();
        int r = random.nextInt(256);
        int g = random.nextInt(256);
        int b = random.nextInt(256);
        return Color.argb(255, r, g, b);
    }

    @Override
    public void onBindViewHolder(CurrentOfferViewHolder holder, int position) {
        holder.categoryName.setText(items.get(position).name);
        holder.categoryName.setTextColor(randomColor());
        // The option rows need offersLayout. If the inflated layout lacks it, nothing beyond the
        // group name is bound.
        if (holder.offersLayout != null) {
            // This removes the rows added for whichever group the holder showed before. Without
            // it, rows would pile up on every rebind.
            holder.offersLayout.removeAllViewsInLayout();
            for (int j = 0; j < items.get(position).entries.size(); j++) {
                // title and subtitle must be non-null, and an empty string means absent. The
                // holder has one logo, one name and one brand block, so each brand overwrites what
                // the previous one set.
                if (items.get(position).entries.get(j).title.equalsIgnoreCase("")) {
                    holder.brandDetails.setVisibility(View.GONE);
                } else {
                    holder.brandDetails.setVisibility(View.VISIBLE);
                    if (items.get(position).entries.get(j).subtitle.equalsIgnoreCase("")) {
                        holder.brandLogo.setVisibility(View.GONE);
                        holder.brandName.setVisibility(View.VISIBLE);
                        holder.brandName.setText(items.get(position).entries.get(j).title);
                    } else {
                        holder.brandLogo.setVisibility(View.VISIBLE);
                        holder.brandName.setVisibility(View.GONE);
                        ImageLoader.getInstance().displayImage(items.get(position).entries.get(j).subtitle, holder.brandLogo, imageOptions);
                    }
                }
                // Each option gets its own co_offers_view row, appended in entry order and then
                // option order. For example, two entries with 2 and 3 options give 5 rows in the
                // one layout.
                for (int k = 0; k < items.get(position).entries.get(j).options.size(); k++) {
                    offerView = activity.getLayoutInflater().inflate(R.layout.co_offers_view, null);
                    TextView offer = (TextView) offerView.findViewById(R.id.offers);
                    // A null label is shown as the word null.
                    offer.setText(String.format("%1$s", items.get(position).entries.get(j).options.get(k).label));
                    holder.offersLayout.addView(offerView);
                }
            }
        }
    }

    @Override
    public CurrentOfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.current_offer_custom, parent, false);
        CurrentOfferViewHolder holder = new CurrentOfferViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<SelectionGroup> offers) {
        this.items = offers;
    }

    public class CurrentOfferViewHolder extends RecyclerView.ViewHolder {

        TextView categoryName;
        LinearLayout offersLayout;
        ImageView brandLogo;
        TextView brandName;
        FrameLayout brandDetails;

        public CurrentOfferViewHolder(View itemView) {
            super(itemView);

            categoryName = (TextView) itemView.findViewById(R.id.category);
            offersLayout = (LinearLayout) itemView.findViewById(R.id.offersLay);

            brandLogo = (ImageView) itemView.findViewById(R.id.brandLogo);
            brandName = (TextView) itemView.findViewById(R.id.brandName);
            brandDetails = (FrameLayout) itemView.findViewById(R.id.brandDetails);

        }

    }

}

/*
 * Shows CampaignRecord offers either as campaign-image rows or as logo rows, each with a countdown
 * to the record's timestamp. The record's imageFlag serves as the view type: 1 creates a
 * CampaignViewHolder, and any other value creates a LogoViewHolder. Each bind adds the holder to
 * the shared holders list. A Timer started in the constructor then posts refreshTask each second
 * to the Handler made with the adapter, and refreshTask updates every listed holder's countdown
 * while holding the lock on that list. Detaching from the RecyclerView cancels the timer and drops
 * any refresh already posted.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.R;
import com.renterio.offapop.model.CampaignRecord;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OffersAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by getItemCount, getItemViewType and onBindViewHolder. It is replaced by setOffers.
     */
    public ArrayList<CampaignRecord> offers;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    /**
     * 0 selects offer_text_size_normal for the title, and any other value selects
     * offer_text_size_medium.
     */
    private int textSizeMode = 0;
    Activity activity;
    /**
     * Shared between onBindViewHolder and refreshTask. Both touch it only inside synchronized
     * (holders).
     */
    private final List<RecyclerView.ViewHolder> holders = new ArrayList<>();
    /**
     * Pads each countdown part to two digits, for example 5 becomes "05" and 12 stays "12".
     */
    DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the adapter, so
     * refreshTask runs on that thread and not on the Timer's thread.
     */
    private Handler handler = new Handler();
    private Timer timer;
    /**
     * Refresh pass run once a second: holders whose getItemViewType() value is 1 are cast to
     * CampaignViewHolder and every other one to LogoViewHolder, so only those two holder classes
     * may ever be added to holders.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // run thru all our holders and update as needed
            synchronized (holders) {
                // One time value is taken for the whole pass, so all rows tick in step.
                long now = System.currentTimeMillis();
                for (RecyclerView.ViewHolder viewHolder : holders) {
                    if (viewHolder.getItemViewType() == 1) {
                        CampaignViewHolder holder = (CampaignViewHolder) viewHolder;
                        holder.updateExpiry(now);
                    } else {
                        LogoViewHolder holder = (LogoViewHolder) viewHolder;
                        holder.updateExpiry(now);
                    }
                }
            }
        }
    };

    public class LogoViewHolder extends RecyclerView.ViewHolder {
        TextView details, expiryText;
        ImageView logo;
        RelativeLayout bottomLayout;
        /**
         * Set by setOffer. updateExpiry reads it, so setOffer must run before the first refresh of
         * this holder.
         */
        CampaignRecord offer;

        public LogoViewHolder(View view) {
            super(view);
            details = (TextView) view.findViewById(R.id.offerDetails);
            expiryText = (TextView) view.findViewById(R.id.expiry_date);
            logo = (ImageView) view.findViewById(R.id.logo);
            bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_lay);
            // The bottom bar is hidden for every logo row and is never shown again here.
            bottomLayout.setVisibility(View.GONE);
        }

        public void setOffer(CampaignRecord offer) {
            this.offer = offer;
            updateExpiry(System.currentTimeMillis());
        }

        // update our countdown display against passed in now time
        public void updateExpiry(long currentTimeMillis) {
            // Example: 3,725,000 ms remaining gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and
            // hours 1 % 24 = 1, shown as "01", "02", "05". Whole days drop out, so 25 hours shows
            // as 01.
            long remaining = offer.timestamp - currentTimeMillis;
            if (remaining > 0) {
                int seconds = (int) (remaining / 1000) % 60;
                int minutes = (int) (remaining / (1000 * 60) % 60);
                int hours = (int) (remaining / (1000 * 60 * 60) % 24);
                expiryText.setText(activity.getResources().getString(R.string.jitExpiryTime,
                        twoDigitFormat.format(hours), twoDigitFormat.format(minutes),
                        twoDigitFormat.format(seconds)));
            } else {
                // Zero or negative remaining time shows the expired text instead of a countdown.
                expiryText.setText(activity.getResources().getString(R.string.jitExpired));
            }

        }
    }

    public class CampaignViewHolder extends RecyclerView.ViewHolder {
        TextView details, expiryText;
        ImageView campaignImage;
        RelativeLayout bottomLayout;
        CampaignRecord offer;

        public CampaignViewHolder(View view) {
            super(view);
            details = (TextView) view.findViewById(R.id.offerDetails);
            expiryText = (TextView) view.findViewById(R.id.expiry_date);
            campaignImage = (ImageView) view.findViewById(R.id.campaignImage);
            bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_lay);
            // As for logo rows, the bottom bar is hidden.
            bottomLayout.setVisibility(View.GONE);
        }

        public void setOffer(CampaignRecord offer) {
            this.offer = offer;
            updateExpiry(System.currentTimeMillis());
        }

        // update our countdown display against passed in now time
        public void updateExpiry(long currentTimeMillis) {
            // Uses the same arithmetic as LogoViewHolder.updateExpiry, so both row kinds count
            // down identically.
            long remaining =offer.timestamp - currentTimeMillis;
            if (remaining > 0) {
                int seconds = (int) (remaining / 1000) % 60;
                int minutes = (int) (remaining / (1000 * 60) % 60);
                int hours = (int) (remaining / (1000 * 60 * 60) % 24);
                expiryText.setText(activity.getResources().getString(R.string.jitExpiryTime,
                        twoDigitFormat.format(hours), twoDigitFormat.format(minutes),
                        twoDigitFormat.format(seconds)));
            } else {
                expiryText.setText(activity.getResources().getString(R.string.jitExpired));
            }
        }
    }

    public OffersAdapter3(Activity activity, ArrayList<CampaignRecord> offers) {
        this.activity = activity;
        this.offers = offers;
        // default_land is shown while loading, for an empty URI and on failure. Images are cached
        // in memory and on disk, scaled EXACTLY and decoded as RGB_565 at 2 bytes per pixel.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_land);
        builder.showImageForEmptyUri(R.drawable.default_land);
        builder.showImageOnFail(R.drawable.default_land);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = builder.build();
        // The first tick comes 1000 ms after construction and then every 1000 ms, even before the
        // adapter is attached.
        startTimer();
    }

    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so posting moves the view
                // updates onto the Handler's thread.
                handler.post(refreshTask);
            }
        }, 1000, 1000);
    }

    /**
     * The list lets go of this adapter when another one is set or the screen's view is destroyed;
     * the timer stops then, so its thread no longer keeps the activity and this adapter.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // A cancelled java.util.Timer cannot be scheduled again, and startTimer runs only from the
        // constructor. After this point, countdowns change only when a row is rebound.
        timer.cancel();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public int getItemCount() {
        return offers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        RecyclerView.ViewHolder vh = null;
        // viewType comes from the record's imageFlag. 1 inflates the campaign image layout and 2 the
        // logo layout.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.offers_custom_image, parent, false);
            vh = new CampaignViewHolder(v);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.offers_custom_logo, parent, false);
            vh = new LogoViewHolder(v);
        } else {
            // any other view type falls back to the logo row
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.offers_custom_logo, parent, false);
            vh = new LogoViewHolder(v);
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The record's imageFlag picks the layout, so it has to match the branches in
        // onCreateViewHolder.
        return offers.get(position).imageFlag;
    }

    /**
     * Only swaps the list reference. Rows change only after the caller triggers a notify call.
     */
    public void setOffers(ArrayList<CampaignRecord> offers) {
        this.offers = offers;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // add to our set of ViewHolders for updating
        synchronized (holders) {
            // The holder joins the refresh list before its fields are filled. Taking the lock
            // keeps this add from colliding with a refresh pass.
            holders.add(holder);
        }
        // Switches on the holder's own view type, which came from getItemViewType at creation.
        switch (holder.getItemViewType()) {
            case 1:
                final CampaignViewHolder campaignHolder = (CampaignViewHolder) holder;
                campaignHolder.details.setText(offers.get(position).title);
                if (textSizeMode == 0)
                    campaignHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
                else
                    campaignHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
                // This expiryTime text is replaced by the countdown or expired text once setOffer runs
                // below.
                campaignHolder.expiryText.setText(offers.get(position).expiryTime);
                // Campaign rows load offerImage, while logo rows use imageUrl.
                ImageLoader.getInstance().displayImage(offers.get(position).offerImage, campaignHolder.campaignImage, imageOptions);
                campaignHolder.setOffer(offers.get(position));
                campaignHolder.updateExpiry(System.currentTimeMillis());
                break;
            case 2:
            // Matches the fallback in onCreateViewHolder, where every type other than 1 gets a
            // LogoViewHolder.
            default:
                final LogoViewHolder logoHolder = (LogoViewHolder) holder;
                logoHolder.details.setText(offers.get(position).title);
                if (textSizeMode == 0)
                    logoHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_normal));
                else
                    logoHolder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.offer_text_size_medium));
                logoHolder.expiryText.setText(offers.get(position).expiryTime);
                // A blank or whitespace-only imageUrl hides the logo rather than loading a
                // placeholder.
                if (offers.get(position).imageUrl.trim().equalsIgnoreCase(""))
                    logoHolder.logo.setVisibility(View.GONE);
                else {
                    logoHolder.logo.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(offers.get(position).imageUrl, logoHolder.logo, imageOptions);
                }

                logoHolder.setOffer(offers.get(position));
                logoHolder.updateExpiry(System.currentTimeMillis());
                break;
        }
    }

}

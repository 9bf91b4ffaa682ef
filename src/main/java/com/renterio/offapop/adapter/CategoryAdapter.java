/*
 * Binds a list of Category items to home-grid cards in a RecyclerView, each with a name, an
 * offer-count circle, an optional new badge, a remote image and a per-item height. The host
 * activity must be a MainActivity, because its preferences, image display options, toolbar and
 * showFragment are used. Tapping a card whose count is zero opens a no-offer dialog that the
 * constructor builds once. Tapping any other card opens MerchantListFragment2 for that category. A
 * card bounces in the first time a position further down the list than any before it is bound.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.fragments.MerchantListFragment2;
import com.renterio.offapop.model.Category;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * The list is read at bind time and again at tap time. setCategories replaces it without
     * notifying the adapter, so whoever swaps it must trigger the RecyclerView update.
     */
    private ArrayList<Category> categories;
    private Activity activity;
    /**
     * There is one dialog per adapter, created up front and reused for every zero-offer tap.
     */
    private Dialog noOfferDialog;
    /**
     * This field and the next are overwritten on each tap that opens a category, so they hold only
     * the latest arguments and fragment.
     */
    private Bundle args;
    private Fragment fragment;
    /**
     * This is the highest position that has played the bounce. Starting at -1 lets position 0
     * animate on its first bind.
     */
    private int lastAnimatedPosition = -1;

    public CategoryAdapter(Activity activity, ArrayList<Category> categories) {
        this.categories = categories;
        this.activity = activity;
        // The dialog uses the activity as its context and has no title bar. Its window background
        // is transparent, so only the no_offer_dialog layout's own shapes show, and Back can
        // cancel it.
        noOfferDialog = new Dialog(this.activity);
        noOfferDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noOfferDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noOfferDialog.setContentView(R.layout.no_offer_dialog);
        noOfferDialog.setCancelable(true);
    }

    private void showNoOfferDialog() {
        TextView errorMsg = (TextView) noOfferDialog.findViewById(R.id.error_message);
        // The message depends on the qr_code_enable flag in MainActivity's appDetailsPrefs. When
        // the flag is missing it counts as false, which shows error_msg_1.
        if (((MainActivity)activity).appDetailsPrefs.getBoolean("qr_code_enable", false)) {
            errorMsg.setText(activity.getString(R.string.error_msg_2));
        } else {
            errorMsg.setText(activity.getString(R.string.error_msg_1));
        }

        TextView okayBtn = (TextView) noOfferDialog.findViewById(R.id.okay);
        // Each show replaces the previous listener with a new one, and the listener only dismisses
        // the shared dialog.
        okayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noOfferDialog.dismiss();
            }
        });
        noOfferDialog.show();
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        holder.categoryName.setText(categories.get(position).name);
        // offerCount is text that is shown as is, so it must be non-null. Only the exact text "0"
        // picks the grey circle, so a value such as "00" still gets the normal one.
        holder.categoryCount.setText(categories.get(position).offerCount);
        if (categories.get(position).offerCount.equalsIgnoreCase("0")) {
            holder.categoryCount.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_grey));
        } else {
            holder.categoryCount.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle));
        }
        // The badge shows for any nonzero newOfferCount, including negative values.
        if (categories.get(position).newOfferCount == 0) {
            holder.newBadge.setVisibility(View.GONE);
        } else {
            holder.newBadge.setVisibility(View.VISIBLE);
        }

        // height is in dp and is converted to pixels for this screen: for example, 120 at density
        // 2.0 gives 240 px. The frame's existing layout params are changed in place.
        holder.categoryFrame.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, categories.get(position).height, activity.getResources().getDisplayMetrics());
        // The progress spinner shows from the start of loading until the load completes or fails.
        ImageLoader.getInstance().displayImage(categories.get(position).imageUrl, holder.categoryImage, ((MainActivity) activity).displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder.imageProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.imageProgress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.imageProgress.setVisibility(View.GONE);
            }
        });

        // A new listener is set on every bind. It reads the row's adapter position at tap time
        // rather than the bound position, so it acts on the item the row shows at that moment.
        holder.categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categories.get(holder.getAdapterPosition()).offerCount.equalsIgnoreCase("0")) {
                    // The isShowing check keeps repeated taps from re-showing a dialog that is
                    // already up.
                    if (!noOfferDialog.isShowing()) {
                        showNoOfferDialog();
                    }
                } else {
                    args = new Bundle();
                    fragment = new MerchantListFragment2();

                    ((MainActivity) activity).toolbarTitle.setText(categories.get(holder.getAdapterPosition()).name);

                    args.putString("category_name", categories.get(holder.getAdapterPosition()).name);
                    // The id is passed as its string form through concatenation, and
                    // MerchantListFragment2 receives it under categoryId.
                    args.putString("categoryId", "" + categories.get(holder.getAdapterPosition()).id);
                    fragment.setArguments(args);
                    ((MainActivity) activity).showFragment(fragment, fragment.getClass().getSimpleName(), true);
                }
            }
        });

        playBounceAnimation(holder.cardView, position);

    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_home_custom, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView categoryName;
        TextView categoryCount;
        ImageView categoryImage, newBadge;
        LinearLayout categoryLayout;
        FrameLayout categoryFrame;
        ProgressBar imageProgress;
        CardView cardView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryName = (TextView) itemView.findViewById(R.id.category_name);
            categoryCount = (TextView) itemView.findViewById(R.id.category_count);
            categoryImage = (ImageView) itemView.findViewById(R.id.category_image);
            newBadge = (ImageView) itemView.findViewById(R.id.offer_new);
            categoryLayout = (LinearLayout) itemView.findViewById(R.id.category_lay);
            categoryFrame = (FrameLayout) itemView.findViewById(R.id.category_frame);
            imageProgress = (ProgressBar) itemView.findViewById(R.id.image_loading);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }

        /**
         * onViewDetachedFromWindow calls this, so the card's view animation is cleared whenever
         * its row leaves the window.
         */
        public void clearCardAnimation() {
            cardView.clearAnimation();
        }

    }

    private void playBounceAnimation(View view, int position) {

        // Only positions beyond the highest one animated so far bounce, so scrolling back up shows
        // no animation. After binding 0 to 5, rebinding 3 fails the check 3 > 5 and stays still,
        // while binding 6 plays the 700 ms bounce and raises the mark to 6.
        if (position > lastAnimatedPosition) {
            YoYo.with(Techniques.BounceIn).duration(700).playOn(view);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(CategoryViewHolder holder) {
        holder.clearCardAnimation();
    }

}

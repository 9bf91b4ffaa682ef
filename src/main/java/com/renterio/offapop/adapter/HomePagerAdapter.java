/*
 * Pages through a list of Offer banners in a ViewPager. Each page is a home_vp_custom view holding
 * the category name and a banner image, and the pager adds it on instantiate and removes it on
 * destroy. The page view itself is the key returned to the pager. The host activity must be a
 * MainActivity for its display options and fragment navigation, and tapping any banner opens a
 * NotificationFragment.
 */
package com.renterio.offapop.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renterio.offapop.MainActivity;
import com.renterio.offapop.R;
import com.renterio.offapop.fragments.NotificationFragment;
import com.renterio.offapop.model.Offer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HomePagerAdapter extends PagerAdapter {

    private Fragment currentFragment;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * setBanners replaces this list without calling notifyDataSetChanged. The pager needs that
     * call before it sees a new count.
     */
    private ArrayList<Offer> banners;

    public HomePagerAdapter(Activity activity, ArrayList<Offer> banners) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.banners = banners;
    }

    public void setBanners(ArrayList<Offer> banners) {
        this.banners = banners;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key from instantiateItem is the inflated root, so a page matches only its own view.
        // The cast requires that root to be a FrameLayout.
        return view == (FrameLayout) object;
    }

    /**
     * This removes exactly the view that instantiateItem added and returned as this page's key.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The view is inflated without attaching and then added to the pager by hand, so the same
        // object can be shown and also returned as the key. A null categoryName is formatted as
        // the text null.
        View view = inflater.inflate(R.layout.home_vp_custom, container, false);
        ((TextView) view.findViewById(R.id.category_txt)).setText(String.format("%1$s", banners.get(position).categoryName));
        ImageView bannerImage = (ImageView) view.findViewById(R.id.vp_image);
        // The image is chosen in this order: a non-empty campaignImage, then categoryImage when
        // non-null even if empty, then the fixed drawable URI.
        if(banners.get(position).campaignImage != null) {
            if (!banners.get(position).campaignImage.equalsIgnoreCase("")) {
                ImageLoader.getInstance().displayImage(banners.get(position).campaignImage, bannerImage, ((MainActivity) activity).displayOptions);
            } else {
                if(banners.get(position).categoryImage != null){
                    ImageLoader.getInstance().displayImage(banners.get(position).categoryImage, bannerImage, ((MainActivity) activity).displayOptions);
                } else {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_land, bannerImage, ((MainActivity) activity).displayOptions);
                }
            }
        } else {
            if(banners.get(position).categoryImage != null){
                ImageLoader.getInstance().displayImage(banners.get(position).categoryImage, bannerImage, ((MainActivity) activity).displayOptions);
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_land, bannerImage, ((MainActivity) activity).displayOptions);
            }
        }

        // Every banner opens the same new NotificationFragment and passes no data from the tapped
        // banner. currentFragment keeps only the most recent one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new NotificationFragment();
                ((MainActivity) activity).showFragment(currentFragment, currentFragment.getClass().getSimpleName(), true);
            }
        });

        ((ViewPager) container).addView(view);

        return view;
    }

}

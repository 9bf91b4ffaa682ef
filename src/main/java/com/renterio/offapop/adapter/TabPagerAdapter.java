package com.renterio.offapop.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.n;

import java.util.List;

/**
 * Holds the caller's list itself, not a copy, so later changes to that list show through.
 */
public class TabPagerAdapter extends n
{

    private final List<Fragment> fragments;

    public TabPagerAdapter(i fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment c(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int a() {
        return this.fragments.size();
    }

}

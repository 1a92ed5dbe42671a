/*
 * Supplies the main pager's three pages: venues at 0, one venue at 1 and purchase at 2. The
 * fragments are built once in the constructor, and the same instances are returned on each request
 * and are also reachable through the public fields.
 */
package com.lanbetro.prive.main;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanbetro.prive.venues.Fragment;

public class Adapter extends FragmentStatePagerAdapter {
    public Fragment venuesFragment;
    public com.lanbetro.prive.venue.Fragment venueFragment;
    public com.lanbetro.prive.purchase.Fragment purchaseFragment;

    public Adapter(FragmentManager fm) {
        super(fm);
        venuesFragment = new Fragment();
        venueFragment = new com.lanbetro.prive.venue.Fragment();
        purchaseFragment = new com.lanbetro.prive.purchase.Fragment();
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // A position past 2 would get a new venues fragment, but getCount limits requests to 0
        // through 2.
        return position == 0 ? venuesFragment:position == 1 ? venueFragment:position == 2 ? purchaseFragment:new Fragment();
    }

    @Override
    public int getCount() {
        return 3;
    }
}

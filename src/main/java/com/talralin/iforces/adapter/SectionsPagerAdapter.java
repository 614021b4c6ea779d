/*
 * Supplies three fixed pages to a ViewPager: map, remote and car status. It creates each fragment
 * in getItem and keeps a reference so callers can reach it through the getters. It also records
 * whichever fragment the pager last made primary.
 */
package com.talralin.iforces.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talralin.iforces.views.MapFragment;
import com.talralin.iforces.views.RemoteFragment;
import com.talralin.iforces.views.StatusFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private MapFragment mMapFragment;
    private Fragment mPrimaryItem;
    private RemoteFragment mRemoteFragment;
    private StatusFragment mStatusFragment;

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Each call builds a new fragment and overwrites the stored reference; FragmentPagerAdapter
     * only calls this for a page it has not yet added, so a getter returns null until its page has
     * been created here.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position) {
            case 0:
                mMapFragment = new MapFragment();
                return mMapFragment;
            case 1:
                mRemoteFragment = new RemoteFragment();
                return mRemoteFragment;
            case 2:
                mStatusFragment = new StatusFragment();
                return mStatusFragment;
        }
        // Positions past 2 are never requested while getCount returns 3.
        return null;
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Maps";
            case 1:
                return "Remote";
            case 2:
                return "Car Status";
        }
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the fragment passed in, which is the page the pager currently treats as shown.
        super.setPrimaryItem(container, position, object);
        mPrimaryItem = ((Fragment) object);
    }

    public Fragment getPrimaryItem() {
        return mPrimaryItem;
    }

    public StatusFragment getStatusFragment() {
        return mStatusFragment;
    }

    public MapFragment getMapFragment(){
        return mMapFragment;
    }

    public RemoteFragment getRemoteFragment(){
        return mRemoteFragment;
    }
}

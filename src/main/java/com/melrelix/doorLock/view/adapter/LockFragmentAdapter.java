/*
 * Supplies a pager with fragments and tab titles from two caller-owned lists that are matched by
 * index. The page count follows the fragments list only, so the titles list may be shorter than it
 * or null.
 */
package com.melrelix.doorLock.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/*
Fragment 页面切换适配器
 */
public class LockFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private List<String> titles;

    public LockFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A missing title gives an empty string instead of an index error. For example, three
        // fragments with two titles give "" for position 2.
        if (titles != null && position < titles.size()){
            return titles.get(position);
        }

        return "";
    }
}

/*
 * Holds fragments and their titles for a ViewPager in the order addFrag adds them. It remembers
 * the position last passed to getItem, so getFragment can return that same fragment.
 */
package ru.syvitro.dark.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = ViewPagerAdapter.class.getSimpleName();
    private final List<Fragment> fList = new ArrayList<>();
    private final List<String> fTitleList = new ArrayList<>();
    /**
     * Starts at 0, so before any getItem call getFragment returns the first fragment. With no
     * fragments added, it throws IndexOutOfBoundsException.
     */
    private int pos;

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Добавить фрагмент в ViewPager.
     * Add fragment to ViewPager
     */
    public void addFrag(Fragment fragment, String title) {
        fList.add(fragment);
        fTitleList.add(title);
    }

    /**
     * Вернуть фрагмент, последний запрошенный через getItem.
     * Return the fragment last requested via getItem.
     */
    public Fragment getFragment() {
        return fList.get(pos);
    }

    @Override
    public Fragment getItem(int position) {
        // return item
        pos = position;
        return fList.get(position);
    }

    @Override
    public int getCount() {
        return fList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}

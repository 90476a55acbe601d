/*
 * Supplies the pages for a one-tab pager. getCount returns 1, so the pager only asks for position
 * 0, which yields a new Message_ForPosts_Fragment titled CHATS BY POST; the null defaults cover
 * positions outside that range.
 */
package com.example.tthomas.profix;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class Message_Tabs_ForPostsViewPagerAdapter extends FragmentPagerAdapter
{
    public Message_Tabs_ForPostsViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {

        switch (position) {
            case 0:
                Message_ForPosts_Fragment forPostsFragment = new Message_ForPosts_Fragment();
                return forPostsFragment;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "CHATS BY POST";

            default:
                return null;
        }
    }

}

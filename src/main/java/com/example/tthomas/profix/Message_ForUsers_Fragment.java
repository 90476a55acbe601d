package com.example.tthomas.profix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The "CHATS BY USER" page of Message_Tabs_ForUsersViewPagerAdapter. For now it only shows its layout.
 */
public class Message_ForUsers_Fragment extends Fragment {

    public Message_ForUsers_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_forusers, container, false);
    }
}

package com.example.tthomas.profix;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the folding-cell list with its own handler for the request button.
 */
public class Item
{
    private View.OnClickListener requestBtnClickListener;

    public void setRequestBtnClickListener(View.OnClickListener requestBtnClickListener)
    {
        this.requestBtnClickListener = requestBtnClickListener;
    }

    /**
     * One sample row for trying the list out.
     */
    public static List<Item> getTestingList()
    {
        List<Item> items = new ArrayList<>();
        items.add(new Item());
        return items;
    }
}

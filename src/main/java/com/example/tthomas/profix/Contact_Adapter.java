/*
 * Shows contacts as selectable cards in a RecyclerView and toggles a checkmark when a row is
 * tapped. It holds two lists: the displayed contactList, and totalContactList, into which each
 * displayed Contact's getIndex points. A tap flips isSelected on the matching entry of
 * totalContactList, updates the row's icon and then refreshes every row. Each rebind sets the
 * checkmark from contactList's own entry. getContactList hands out the displayed list itself.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class Contact_Adapter extends RecyclerView.Adapter<Contact_Adapter.MyViewHolder> {

    private final String TAG = this.getClass().getName();
    private Context mContext;
    private List<Contact> contactList;
    private List<Contact> totalContactList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, phone;
        public ImageView checkedIcon;
        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            phone = (TextView) view.findViewById(R.id.phone);
            checkedIcon = (ImageView) view.findViewById(R.id.checkedIcon);
        }
    }
    public Contact_Adapter(Context mContext, List<Contact> contactList, List<Contact> totalContactList) {
        this.mContext = mContext;
        this.contactList = contactList;
        this.totalContactList = totalContactList;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_contact_card, parent, false);
        return new MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.name.setText(contactList.get(position).getName());
        holder.phone.setText(contactList.get(position).getPhoneNumber());
        // The tag records the bound position as text, e.g. "5". The click handler compares it with
        // the position it captured.
        holder.phone.setTag(Integer.toString(position));

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // a contact is toggled.
        if (contactList.get(position).getIsSelected()){
            holder.checkedIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkedIcon.setVisibility(View.INVISIBLE);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click proceeds only when the position is valid and matches the tag stored on
                // this holder's phone view.
                if(position!=RecyclerView.NO_POSITION
                        && holder.phone.getTag().toString().equals(String.valueOf(position))){

                    // Maps the displayed row into the full list. For example, displayed row 0
                    // whose getIndex is 7 toggles totalContactList entry 7.
                    int indexInTotalSet = contactList.get(position).getIndex();
                    Contact toggledContact = totalContactList.get(indexInTotalSet);

                    // Flips the selection and the icon together. The refresh below then rebinds
                    // all rows from contactList.
                    if (toggledContact.getIsSelected()){
                        holder.checkedIcon.setVisibility(View.INVISIBLE);
                        toggledContact.setIsSelected(false);
                    }else{
                        holder.checkedIcon.setVisibility(View.VISIBLE);
                        toggledContact.setIsSelected(true);
                    }
                    // Writes the same object back at its index in the full list.
                    totalContactList.set(indexInTotalSet, toggledContact);

                    notifyDataSetChanged();
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Returns the displayed list itself, so callers read the current selections from it.
     */
    public List<Contact> getContactList(){
        return contactList;
    }

}

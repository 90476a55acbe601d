/*
 * Shows the same bid cards as Bid_Adapter but without a thumbnail, binding each Post_Class name,
 * date text, location and post ID into layout_bids_no_image_card. A click on a card picks one of
 * four handlers by InvokingTab. Each handler stores the post ID under "PostID" in the "AppData"
 * preferences and starts Bid_Description with the ID and a BidStatus string. Unlike Bid_Adapter,
 * it sends no admin-search extras, so the started screen gets neither of them.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class Bid_AdapterNoImage extends RecyclerView.Adapter<Bid_AdapterNoImage.MyViewHolder> {

    private Context mContext;
    private List<Post_Class> albumList;
    /**
     * Must not be null, since each click calls equals on it. Values other than "Pending",
     * "Approved" and "Rejected" lead to the search handler.
     */
    public String InvokingTab;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count;
        public TextView PostID;
        public TextView location;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            count = (TextView) view.findViewById(R.id.count);
            PostID = (TextView) view.findViewById(R.id.PostID);
            location = (TextView) view.findViewById(R.id.location);

            // The card has the only listener here, because this layout has no thumbnail to handle
            // its own taps.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time so the position reflects later list changes. NO_POSITION
                    // (-1) during a removal is skipped so the list is never indexed with it.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        if (InvokingTab.equals("Pending"))
                        {    PendingBidClicked(position);
                        }
                        else if (InvokingTab.equals("Approved"))
                        { ApprovedBidClicked(position);
                        }
                        else if (InvokingTab.equals("Rejected"))
                        {   RejectedBidClicked(position);
                        }
                        else
                        {  BidClicked(position);
                        }
                    }
                }
            });



        }
    }


    /**
     * Keeps the caller's list itself, not a copy, so changes to it need an adapter notify call
     * before they appear.
     */
    public Bid_AdapterNoImage(Context mContext, List<Post_Class> albumList,String InvokingTab) {
        this.mContext = mContext;
        this.albumList = albumList;
        this.InvokingTab = InvokingTab;
    }

    @Override
    public Bid_AdapterNoImage.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the RecyclerView attach and recycle
        // the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_bids_no_image_card, parent, false);


        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(Bid_AdapterNoImage.MyViewHolder holder, int position) {

        holder.title.setText(albumList.get(position).getName());
        // Appends a space after the date text, as Bid_Adapter does.
        holder.count.setText(albumList.get(position).getDateText() + " ");
        holder.location.setText(albumList.get(position).getLocation());
        holder.PostID.setText(albumList.get(position).getPostID());
    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }

    /**
     * Search case with BidStatus "Search". commit() saves PostID synchronously before the activity
     * is launched.
     */
    public void BidClicked(int position) {
        SharedPreferences prefs = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("PostID", albumList.get(position).getPostID());
        editPrefs.commit();

        Post_Class irec = albumList.get(position);
        Intent intent = new Intent(mContext,  Bid_Description.class);
        intent.putExtra("ID", albumList.get(position).getPostID());
        intent.putExtra("BidStatus","Search");
        // NEW_TASK lets the launch work when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Same steps as BidClicked, with BidStatus "Pending".
     */
    public void PendingBidClicked(int position) {
        SharedPreferences prefs = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("PostID", albumList.get(position).getPostID());
        editPrefs.commit();

        Post_Class irec = albumList.get(position);
        Intent intent = new Intent(mContext,  Bid_Description.class);
        intent.putExtra("ID", albumList.get(position).getPostID());
        intent.putExtra("BidStatus","Pending");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Same steps as BidClicked, with BidStatus "Approved".
     */
    public void ApprovedBidClicked(int position) {
        SharedPreferences prefs = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("PostID", albumList.get(position).getPostID());
        editPrefs.commit();

        Post_Class irec = albumList.get(position);
        Intent intent = new Intent(mContext,  Bid_Description.class);
        intent.putExtra("ID", albumList.get(position).getPostID());
        intent.putExtra("BidStatus","Approved");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Same steps as BidClicked, with BidStatus "Rejected".
     */
    public void RejectedBidClicked(int position) {
        SharedPreferences prefs = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("PostID", albumList.get(position).getPostID());
        editPrefs.commit();

        Post_Class irec = albumList.get(position);
        Intent intent = new Intent(mContext,  Bid_Description.class);
        intent.putExtra("ID", albumList.get(position).getPostID());
        intent.putExtra("BidStatus","Rejected");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

}

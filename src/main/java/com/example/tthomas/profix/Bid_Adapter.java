/*
 * Binds Post_Class entries to bid cards inflated from layout_bids_card, showing name, date text,
 * location, post ID and a thumbnail loaded with Picasso. A click on the thumbnail or on the card
 * picks one of four handlers by InvokingTab: "Pending", "Approved", "Rejected", or search for any
 * other value. Each handler saves the post ID under "PostID" in the "AppData" preferences and
 * starts Bid_Description with the ID, a BidStatus string and the two admin-search extras. The four
 * handlers differ only in the BidStatus they send.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class Bid_Adapter extends RecyclerView.Adapter<Bid_Adapter.MyViewHolder> {
    private final String TAG = this.getClass().getName();
    private Context mContext;
    private List<Post_Class> albumList;
    /**
     * InvokingTab must not be null, because the click listeners call equals on it. The two admin
     * fields are set only by the five-argument constructor.
     */
    public String InvokingTab,searchAsAdminForUserID;
    /**
     * Because this is a Boolean object, putExtra takes the Serializable overload, so a null value
     * is stored as null rather than false.
     */
    public Boolean searchAsAdmin;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count;
        public ImageView thumbnail;
        public TextView PostID;
        public TextView location;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            count = (TextView) view.findViewById(R.id.count);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            PostID = (TextView) view.findViewById(R.id.PostID);
            location = (TextView) view.findViewById(R.id.location);

            // Repeats the card's dispatch below. Setting a listener makes the image clickable, so
            // taps on it are handled here, not by the card listener, and the two copies must be
            // changed together.
            thumbnail.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 int position = getAdapterPosition();
                 if (position != RecyclerView.NO_POSITION) {
                    // The tab strings are matched exactly and case-sensitively; any other value,
                    // such as a search tab, falls through to BidClicked.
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

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
     * Leaves searchAsAdminForUserID and searchAsAdmin null, and the click handlers still put both
     * into the intent as null extras.
     */
    public Bid_Adapter(Context mContext, List<Post_Class> albumList,String InvokingTab) {
        this.mContext = mContext;
        this.albumList = albumList;
        this.InvokingTab = InvokingTab;
    }

    public Bid_Adapter(Context mContext, List<Post_Class> albumList,String InvokingTab,String searchAsAdminForUserID,Boolean searchAsAdmin) {
        this.mContext = mContext;
        this.albumList = albumList;
        this.InvokingTab = InvokingTab;
        this.searchAsAdminForUserID = searchAsAdminForUserID;
        this.searchAsAdmin = searchAsAdmin;
    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_bids_card, parent, false);





        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.title.setText(albumList.get(position).getName());
        // The trailing space is kept in the displayed text.
        holder.count.setText(albumList.get(position).getDateText() + " ");
            // loading album cover using Picasso library
        try {
            // A null URL throws here. Like any Picasso failure in this block, it is only logged,
            // and this bind leaves the thumbnail unchanged.
            if (albumList.get(position).getThumbnailUrl().length() > 0) {
                // fit() waits until the ImageView is measured and resizes the image to it; the
                // camera icon shows until the download finishes.
                Picasso.with(mContext).load(albumList.get(position).getThumbnailUrl())
                        .fit().centerCrop().placeholder(R.drawable.ic__compact_camera).fit().centerCrop()
                        .into(holder.thumbnail);
            } else {
                // An empty URL falls back to the bundled vendor image.
                Picasso.with(mContext).load(R.drawable.img_vendor)
                        .fit().centerCrop().placeholder(R.drawable.img_vendor).fit().centerCrop()
                        .into(holder.thumbnail);
            }
        } catch (Exception e) {Log.d(TAG, "Bid Adapter Exception", e);
        }

        holder.location.setText(albumList.get(position).getLocation());
        holder.PostID.setText(albumList.get(position).getPostID());
    }



    @Override
    public int getItemCount() {
        return albumList.size();
    }

    /**
     * Used for any tab other than the three named ones, and sends BidStatus "Search". commit()
     * writes the preferences synchronously, so PostID is saved before the activity is started.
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
        intent.putExtra("searchAsAdminForUserID",searchAsAdminForUserID);
        intent.putExtra("searchAsAdmin",searchAsAdmin);
        // NEW_TASK lets startActivity succeed when mContext is not an Activity, such as an
        // application context.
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
        intent.putExtra("searchAsAdminForUserID",searchAsAdminForUserID);
        intent.putExtra("searchAsAdmin",searchAsAdmin);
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
        intent.putExtra("searchAsAdminForUserID",searchAsAdminForUserID);
        intent.putExtra("searchAsAdmin",searchAsAdmin);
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
        intent.putExtra("searchAsAdminForUserID",searchAsAdminForUserID);
        intent.putExtra("searchAsAdmin",searchAsAdmin);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}

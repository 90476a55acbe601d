/*
 * Binds a list of Admin_MatchMakerVendor_Class entries to RecyclerView rows inflated from
 * layout_matchmaker_vendor, showing company name, bid count, trade category and sign-up date. Each
 * view holder sets its click listener once, and on a click it reads the vendor at the holder's
 * current adapter position. It then starts Company_Display with extras that mark an admin view and
 * carry the vendor's ID, name and trade code and description. The adapter keeps the caller's list
 * itself, not a copy, so the caller must notify the adapter after changing that list.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class Admin_MatchMaker_Adapter extends RecyclerView.Adapter<Admin_MatchMaker_Adapter.MyViewHolder> {

    private Context mContext;
    private List<Admin_MatchMakerVendor_Class> vendorList;
    private String userID = "";


    /**
     * Inner, not static, so its listener can reach mContext and vendorList; the four views are
     * looked up once per holder rather than on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView companyName, numberOfBids, primaryTradeCat, signedUpAt;

        public MyViewHolder(View view) {
            super(view);
            companyName = (TextView) view.findViewById(R.id.companyName);
            numberOfBids = (TextView) view.findViewById(R.id.numberOfBids);
            primaryTradeCat = (TextView) view.findViewById(R.id.primaryTradeCat);
            signedUpAt = (TextView) view.findViewById(R.id.signedUpAt);

            // open the vendor's company page as admin
            view.setOnClickListener(v -> {
                // The position is read at click time, not at bind time, so it follows inserts and
                // removals made after binding.
                int position = getAdapterPosition();
                // NO_POSITION is -1 while the item is being removed or laid out, and indexing
                // vendorList with it would throw.
                if (position == RecyclerView.NO_POSITION) return;

                    Intent intent = new Intent(mContext, Company_Display.class);
                    intent.putExtra("user_id", vendorList.get(position).getVendorID());
                    intent.putExtra("companyName", vendorList.get(position).getCompanyName());
                    intent.putExtra("viewAsAdmin", true);
                    // Put as an int extra, so the receiving screen must read it as an int.
                    intent.putExtra("adminSearchTradeCatCode", vendorList.get(position).getPrimaryIndustryCode());
                    intent.putExtra("adminSearchTradeCatDesc", vendorList.get(position).getPrimaryTradeCat());
                    mContext.startActivity(intent);

            });
        }
    }


    public Admin_MatchMaker_Adapter(Context mContext, List<Admin_MatchMakerVendor_Class> vendorList,String userID) {
        this.mContext = mContext;
        this.vendorList = vendorList;
        this.userID = userID;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing the parent with false gives the row the RecyclerView's layout params but leaves
        // attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_matchmaker_vendor, parent, false);


        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.companyName.setText(vendorList.get(position).getCompanyName());
        // Three bids show as "# Of Bids: 3".
        holder.numberOfBids.setText("# Of Bids: " + vendorList.get(position).getNumberOfBids());
        holder.primaryTradeCat.setText(vendorList.get(position).getPrimaryTradeCat());
        // No space follows the colon, so the text reads like "Signed Up:3/5/..."; a null sign-up
        // date fails inside getSignedUpAtString.
        holder.signedUpAt.setText("Signed Up:" + vendorList.get(position).getSignedUpAtString());
    }



    @Override
    public int getItemCount() {
        return vendorList.size();
    }
}

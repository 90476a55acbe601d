/*
 * Binds a list of VendorsModel search results to rows of layout_vendor_search_row in a
 * RecyclerView and turns taps on a row into actions. Each MyViewHolder wires three tap targets
 * that look up the row's current adapter position and call viewFixerDetails, textFixer or
 * callFixer. Those methods read the row from mDataset and start an activity through mContext, or
 * show a toast when the needed field is empty. onBindViewHolder fills the text and rating and
 * shows or hides the phone and ad views for each row.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

//Create an adapter to handle creating a recyclerView list
public class Vendor_Search_Adapter extends RecyclerView.Adapter<Vendor_Search_Adapter.MyViewHolder> {

    private final String TAG = this.getClass().getName();

    /**
     * Holds the caller's list as passed, so the caller's later edits to that list show here once
     * RecyclerView is notified of the change.
     */
    private List<VendorsModel> mDataset;
    private Context mContext;

    /**
     * Inner, non-static class, so its click listeners can call the adapter's methods and reach
     * mDataset directly.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtAdDescription, txtAdCompanyName, txtIsAnAd;
        public LinearLayout viewFixerDetailsId;
        public RatingBar adRatingBarVendor;
        public ImageView sendTextImage, callFixerImage;

        public MyViewHolder(View view) {
            super(view);

            txtAdDescription = view.findViewById(R.id.txtAdDescription);
            txtAdCompanyName = view.findViewById(R.id.txtAdCompanyName);
            viewFixerDetailsId = view.findViewById(R.id.viewFixerDetailsId);
            adRatingBarVendor = view.findViewById(R.id.adRatingBarVendor);
            sendTextImage = view.findViewById(R.id.sendTextImage);
            callFixerImage = view.findViewById(R.id.callFixerImage);
            txtIsAnAd = view.findViewById(R.id.txtIsAnAd);

            // getAdapterPosition returns NO_POSITION while the row is being removed or re-laid
            // out. The check keeps -1 from reaching mDataset.get.
            viewFixerDetailsId.setOnClickListener((new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        viewFixerDetails(pos);
                    }
                }
            }));

            sendTextImage.setOnClickListener((new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        textFixer(pos);
                    }
                }
            }));

            callFixerImage.setOnClickListener((new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        callFixer(pos);
                    }
                }
            }));
        }
    }

    public Vendor_Search_Adapter(List<VendorsModel> myDataset, Context appContext) {
        mDataset = myDataset;
        mContext = appContext;
    }

    /**
     * Opens Company_Display for the row. The post link is passed under the extra name
     * "sharingTemplateText", not under a name of its own. A user ID that is blank after trimming,
     * such as "  ", shows a toast instead.
     */
    public void viewFixerDetails(Integer pos) {
        String user_id = mDataset.get(pos).getCompanyUserID();
        String email = mDataset.get(pos).getEmailAddress();
        String phone = mDataset.get(pos).getPhoneNumber();
        String postLink = mDataset.get(pos).getPostLink();
        String postTitle = mDataset.get(pos).getPostTitle();
        String basicCompanyName = mDataset.get(pos).getBasicCompanyName();

        if (user_id.trim().length() > 0) {
            Intent intent = new Intent(mContext, Company_Display.class);
            intent.putExtra("user_id", user_id);
            intent.putExtra("email", email);
            intent.putExtra("phone", phone);
            intent.putExtra("companyName", basicCompanyName);
            intent.putExtra("sharingTemplateText", postLink);
            intent.putExtra("post_title", postTitle);
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "Cannot get company details!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message body is the post link when it is non-blank and is otherwise empty. An "smsto:"
     * URI with ACTION_VIEW opens a messaging app with the number filled in and "sms_body" as the
     * draft text.
     */
    public void textFixer(Integer pos) {
        String bodyText = "";

        String postLink = mDataset.get(pos).getPostLink();
        if (postLink.trim().length() > 0) {
            bodyText = postLink;
        }

        String phone_number = mDataset.get(pos).getPhoneNumber();
        if ((phone_number != null) && (phone_number.length() > 0)) {
            Uri sms_uri = Uri.parse("smsto:" + phone_number);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, sms_uri);
            sendIntent.putExtra("sms_body", bodyText);
            mContext.startActivity(sendIntent);
        } else {
            Toast.makeText(mContext, "This fixer does not have a phone number!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number entered; the user still has to place the
     * call.
     */
    public void callFixer(Integer pos) {
        String phone_number = mDataset.get(pos).getPhoneNumber();
        if ((phone_number != null) && (phone_number.length() > 0)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone_number));
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "This fixer does not have a phone number!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Vendor_Search_Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout parameters are resolved.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_vendor_search_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position){
        holder.txtAdDescription.setText(mDataset.get(position).getMotto());
        holder.txtAdCompanyName.setText(mDataset.get(position).getCompanyName());
        holder.adRatingBarVendor.setRating(mDataset.get(position).getRating());
        // Both branches set visibility because holders are recycled. Otherwise a row could inherit
        // hidden or shown buttons from the row it last displayed. INVISIBLE keeps the buttons'
        // space, so rows stay aligned.
        if (mDataset.get(position).getPhoneNumber().trim().length() == 0) {
            holder.callFixerImage.setVisibility(View.INVISIBLE);
            holder.sendTextImage.setVisibility(View.INVISIBLE);
        }
        else {
            holder.callFixerImage.setVisibility(View.VISIBLE);
            holder.sendTextImage.setVisibility(View.VISIBLE);
        }

        // GONE removes the ad label's space entirely when the row is not an ad.
        if (mDataset.get(position).getIsAd() == false) {
            holder.txtIsAnAd.setVisibility(View.GONE);
        }
        else {
            holder.txtIsAnAd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount(){
        return mDataset.size();
    }
}

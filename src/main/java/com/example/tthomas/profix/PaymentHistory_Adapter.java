/*
 * Binds a list of PaymentHistory_Class entries to RecyclerView rows inflated from
 * layout_payments_history, one row per list element. Each row shows the entry's reason, title,
 * amount text and formatted date, and colors the amount by whether money is received.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class PaymentHistory_Adapter extends RecyclerView.Adapter<PaymentHistory_Adapter.MyViewHolder> {
    /**
     * Used only to resolve the two money colors in onBindViewHolder.
     */
    private Context mContext;
    /**
     * Stored by reference, so after changing the list the caller must notify this adapter for the
     * RecyclerView to update.
     */
    private List<PaymentHistory_Class> albumList;
    private String userID = "";

    /**
     * Holds a row's four TextViews, looked up once when the row is created, so binding does not
     * repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView reason, title, paidOrNet, time;
        public MyViewHolder(View view) {
            super(view);
            reason = (TextView) view.findViewById(R.id.reason);
            title = (TextView) view.findViewById(R.id.title);
            paidOrNet = (TextView) view.findViewById(R.id.paidOrNet);
            time = (TextView) view.findViewById(R.id.time);
        }
    }

    public PaymentHistory_Adapter(Context mContext, List<PaymentHistory_Class> albumList, String userID) {
        this.mContext = mContext;
        this.albumList = albumList;
        this.userID = userID;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_payments_history, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Populate values from the payment entry
        holder.reason.setText(albumList.get(position).getReason());
        holder.title.setText(albumList.get(position).getTitle());
        holder.paidOrNet.setText(albumList.get(position).getPaidOrNet());
        holder.time.setText(albumList.get(position).getTimeString());
        // getReceivingMoney returns a Boolean that is unboxed here, so an entry with it unset
        // throws NullPointerException. True selects positiveMoney and false selects negativeMoney.
        if (albumList.get(position).getReceivingMoney()) {
            holder.paidOrNet.setTextColor(mContext.getResources().getColor(R.color.positiveMoney));
        } else {
            holder.paidOrNet.setTextColor(mContext.getResources().getColor(R.color.negativeMoney));
        }
    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }
}

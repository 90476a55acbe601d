/*
 * Binds a list of Wallet_CreditCards_Class items to card rows in a RecyclerView and hands a tap on
 * a row's delete icon to Wallet_ManagePayments.triggerUpdateCards with that card's ID. The list
 * passed to the constructor is used as is, not copied, and each bind reads it by position.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class Wallet_CreditCard_Adapter extends RecyclerView.Adapter<Wallet_CreditCard_Adapter.MyViewHolder> {

    private List<Wallet_CreditCards_Class> cardList;
    private Context mContext;
    /**
     * ID of the card whose delete icon was tapped last; null until the first tap.
     */
    public String CardIDtoDelete;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCardNumber;
        public TextView txtCardHolderName;
        public ImageView imgCardType;
        public TextView txtExpiry;
        public TextView txtCardID;
        public ImageView imgCardDelete;
        public MyViewHolder(View view) {
            super(view);
            txtCardNumber = (TextView) view.findViewById(R.id.txtCardNumber);
            txtCardHolderName = (TextView) view.findViewById(R.id.txtCardHolderName);
            imgCardType = (ImageView) view.findViewById(R.id.imgCardType);
            txtExpiry = (TextView) view.findViewById(R.id.txtExpiry);
            txtCardID = (TextView) view.findViewById(R.id.CardID);
            imgCardDelete = (ImageView) view.findViewById(R.id.imgCardDelete);
        }
    }

    public Wallet_CreditCard_Adapter(Context mContext, List<Wallet_CreditCards_Class> cardList) {
        this.mContext = mContext;
        this.cardList = cardList;
    }

    @Override
    public Wallet_CreditCard_Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_credit_card, parent, false);
        return new Wallet_CreditCard_Adapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        //DataBinding to Row-Item
        holder.txtCardNumber.setText(cardList.get(position).getCardNumber());
        holder.txtCardHolderName.setText(cardList.get(position).getCardHolder());
        holder.txtCardID.setText(cardList.get(position).getCardID());
        // Expiry is shown as month, spaced slash, year, e.g. "07 / 25" for month "07" and year
        // "25".
        holder.txtExpiry.setText(cardList.get(position).getExpiryMonth() + " / " + cardList.get(position).getExpiryYear());

        //card type images are not assigned yet
        if (cardList.get(position).getCreditCardType().equals("Master Card")) {
        } else {
            if (cardList.get(position).getCreditCardType().equals("VISA")) {
            } else {
                if (cardList.get(position).getCreditCardType().equals("American Express")) {
                }
            }
        }

        holder.imgCardDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bound position,
                // because rows can move after binding; NO_POSITION means the row is being removed
                // or is not laid out yet, so the tap is ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                CardIDtoDelete = cardList.get(holder.getAdapterPosition()).getCardID();
                Toast.makeText(mContext, "Deleting Card ID" + CardIDtoDelete, Toast.LENGTH_SHORT).show();

                Wallet_ManagePayments.triggerUpdateCards(CardIDtoDelete, mContext);

            }
        });


    }

    @Override
    public int getItemCount() {
        // The row count follows the list size, so an empty list shows no cards.
        return cardList.size();
    }


}

/*
 * Adapter that turns a list of Post_Class bids into cards from layout_bid_request_card, showing
 * each bidder's name, rating, formatted amount and post id. Each MyViewHolder wires its own
 * listeners. Tapping the data section or info icon opens Company_Display with the bid's
 * identifiers. Tapping the accept area confirms, then calls Post_Description.triggerAcceptBid. The
 * message icon opens Message_Chat_Activity. Long presses on the card, data section, info icon or
 * message icon all go through rejectBidPopup, which confirms, then calls
 * Post_Description.triggerRejectBid. Every listener looks up its bid in the shared albumList by
 * the holder's adapter position at click time, not at bind time.
 */
package com.example.tthomas.profix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

public class Bid_Description_Adapter extends RecyclerView.Adapter<Bid_Description_Adapter.MyViewHolder> {

    /**
     * Inner (non-static) class, so its listeners can read albumList and mContext and call
     * rejectBidPopup on the enclosing adapter.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener{
        public TextView title, PostID, count, txt_accept, txt_spacer;
        public TextView BidAmount;
        ImageView imgMessage, imgInfo, imgAccept;
        LinearLayout acceptLayout, dataSection;
        RatingBar rating;

        /**
         * Registered on the whole card in the constructor. It returns false when the holder has no
         * position, so the press is not consumed; otherwise it returns the true from
         * rejectBidPopup.
         */
        public boolean onLongClick(View v) {
            int itemPosition = getAdapterPosition();
            // NO_POSITION is reported while an item is being removed or a layout is pending; using
            // it as an index into albumList would throw.
            if (itemPosition == RecyclerView.NO_POSITION) return false;
            Post_Class clickedDataItem = albumList.get(itemPosition);
            return rejectBidPopup(clickedDataItem, v);
        }

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txtPost_Bid_Title);
            count = (TextView) view.findViewById(R.id.txt_Post_Bid_Date);
            PostID = (TextView) view.findViewById(R.id.PostID);
            BidAmount = (TextView) view.findViewById(R.id.txt_Post_Bid_Amount);
            acceptLayout = (LinearLayout) view.findViewById(R.id.acceptLayout);
            imgAccept = (ImageView) view.findViewById(R.id.imgAccept);
            txt_accept = (TextView) view.findViewById(R.id.txt_accept);
            txt_spacer = (TextView) view.findViewById(R.id.txt_spacer);
            imgMessage = (ImageView) view.findViewById(R.id.imgMessage);
            imgInfo = (ImageView) view.findViewById(R.id.imgInfo);
            dataSection = (LinearLayout) view.findViewById(R.id.dataSection);
            rating = (RatingBar) view.findViewById(R.id.ratingBarBidder);

            //CLICK LISTENERS

            view.setOnLongClickListener(this);

            // Must run after the findViewById calls above. If the layout lacks dataSection or any
            // other id wired below, the lookup yields null and this call throws while the holder
            // is built.
            dataSection.setOnClickListener(new View.OnClickListener() {
                // Opens the bidder's company profile
                @Override
                public void onClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    if (itemPosition == RecyclerView.NO_POSITION) return;
                    Post_Class clickedDataItem = albumList.get(itemPosition);
                    // The activity is started from the clicked view's context rather than
                    // mContext.
                    Intent intent = new Intent(v.getContext(), Company_Display.class);
                    intent.putExtra("user_id", clickedDataItem.getBidderID());
                    intent.putExtra("companyName", clickedDataItem.getCompanyName());
                    intent.putExtra("post_id", clickedDataItem.getPostID());
                    intent.putExtra("bid_id", clickedDataItem.getBidID());
                    intent.putExtra("bidder_firebase_id", clickedDataItem.getBidderFirebaseID());
                    intent.putExtra("bidder_name", clickedDataItem.getName());
                    intent.putExtra("poster_id", clickedDataItem.getPosterID());
                    v.getContext().startActivity(intent);
                }
            });

            // Child views with their own long-click listener take the press themselves, so each is
            // wired to the same reject dialog.
            dataSection.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    if (itemPosition == RecyclerView.NO_POSITION) return false;
                    final Post_Class clickedDataItem = albumList.get(itemPosition);
                    return rejectBidPopup(clickedDataItem, v);
                }
            });

            // Same intent and extras as the dataSection tap, duplicated, so a change to the extras
            // must be made in both places.
            imgInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    if (itemPosition == RecyclerView.NO_POSITION) return;
                    Post_Class clickedDataItem = albumList.get(itemPosition);
                    Intent intent = new Intent(v.getContext(), Company_Display.class);
                    intent.putExtra("user_id", clickedDataItem.getBidderID());
                    intent.putExtra("companyName", clickedDataItem.getCompanyName());
                    intent.putExtra("post_id", clickedDataItem.getPostID());
                    intent.putExtra("bid_id", clickedDataItem.getBidID());
                    intent.putExtra("bidder_firebase_id", clickedDataItem.getBidderFirebaseID());
                    intent.putExtra("bidder_name", clickedDataItem.getName());
                    intent.putExtra("poster_id", clickedDataItem.getPosterID());
                    v.getContext().startActivity(intent);
                }
            });

            imgInfo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    if (itemPosition == RecyclerView.NO_POSITION) return false;
                    final Post_Class clickedDataItem = albumList.get(itemPosition);
                    return rejectBidPopup(clickedDataItem, v);
                }
            });

            acceptLayout.setOnClickListener(new View.OnClickListener() {
                // Asks for confirmation before accepting the bid
                @Override
                public void onClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    // Inverted guard: an unbound holder simply does nothing instead of returning
                    // early.
                    if (itemPosition != RecyclerView.NO_POSITION) {
                        final Post_Class clickedDataItem = albumList.get(itemPosition);

                        String message = "Would you like to accept this Bid? This will result in you sharing the following information with the fixer's company: Full name, full site address, email address and phone number."
                                + "\n\n Note: Pro-Fix does not verify the credentials of fixers that use this platform.";

                        // Without a license a third paragraph is appended, so the dialog shows the
                        // consent text, the credentials note and the warning, each separated by a
                        // blank line.
                        if (!clickedDataItem.getHasLicense()) {
                            //User Has No Professional License
                            message = message + "\n\n Warning: This user has not posted a professional license. Are you sure you want to accept this bid?";
                        }

                        // Built on the clicked view's context so it appears over the screen that
                        // shows the list.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
                        dialog.setMessage(message);
                        // No work is needed on "No"; the button tap alone dismisses the dialog.
                        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //User Went Back
                            }
                        });
                        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // clickedDataItem was captured when the accept area was tapped, so
                                // "Yes" acts on that bid even if the list shifts while the dialog
                                // is open. The adapter's mContext is passed, not the view's
                                // context.
                                Post_Description.triggerAcceptBid(clickedDataItem.getPostID(),clickedDataItem.getBidID(), clickedDataItem.getBidderID(), clickedDataItem.getBidderFirebaseID(), clickedDataItem.getName(), clickedDataItem.getPosterID(), mContext);
                            }
                        });

                        AlertDialog dialog1 = dialog.create();
                        dialog1.show();
                    }
                }
            });

                    //Add Listener
                    imgMessage.setOnClickListener(new View.OnClickListener() {
                        // Opens a chat with the bidder
                        @Override
                        public void onClick(View v) {
                            final int itemPosition = getAdapterPosition();
                            if (itemPosition == RecyclerView.NO_POSITION) return;
                            Post_Class clickedDataItem = albumList.get(itemPosition);
                            String bidder_firebase_id = clickedDataItem.getBidderFirebaseID();
                            String bidder_name = clickedDataItem.getName();
                            String PostID = clickedDataItem.getPostID();
                            String user_id = clickedDataItem.getBidderID();

                            // Both branches set the same four keys. Only the "user_id" value
                            // differs: the bidder's Firebase id in Firebase mode, otherwise the
                            // bidder's user id.
                            Intent intent = new Intent(v.getContext(), Message_Chat_Activity.class);

                            //This constant switches between firebase and db accessors
                            if(Utils_Main.USE_FIREBASE){
                                intent.putExtra("user_id", bidder_firebase_id);
                                intent.putExtra("user_name", bidder_name);
                                intent.putExtra("post_id", PostID);
                                intent.putExtra("create_all_chats_node", "YES");
                            }
                            else{
                                intent.putExtra("user_id", user_id);
                                intent.putExtra("user_name", bidder_name);
                                intent.putExtra("post_id", PostID);
                                intent.putExtra("create_all_chats_node", "YES");
                            }
                            v.getContext().startActivity(intent);
                        }
                    });

            // Like the other long presses, this opens the reject confirmation instead of a chat.
            imgMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int itemPosition = getAdapterPosition();
                    if (itemPosition == RecyclerView.NO_POSITION) return false;
                    Post_Class clickedDataItem = albumList.get(itemPosition);
                    return rejectBidPopup(clickedDataItem, v);
                }
            });
        }
    }

    private final String TAG = this.getClass().getName();
    private Context mContext;
    private List<Post_Class> albumList;
    /**
     * Id supplied by the caller; it is passed to triggerRejectBid only, never to triggerAcceptBid.
     */
    private String userID = "";

    /**
     * Keeps the caller's list reference as given, so changes the caller makes to that list show up
     * here once the adapter is notified.
     */
    public Bid_Description_Adapter(Context mContext, List<Post_Class> albumList, String userID) {
        this.mContext = mContext;
        this.albumList = albumList;
        this.userID = userID;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent supplies the layout params, while RecyclerView adds
        // the view to itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_bid_request_card, parent, false);

        return new MyViewHolder(itemView);
    }

    public void BidClicked (){
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Only the name, rating, amount and post id are bound; the remaining views keep whatever
        // the layout defines.
        holder.title.setText(albumList.get(position).getName());
        holder.rating.setRating(albumList.get(position).getRating());
        // getBidAmount must hold a numeric string. A null or non-numeric value throws here while
        // binding. It is shown with grouping and two decimals in the default locale, for example
        // "1234.5" becomes "$1,234.50".
        holder.BidAmount.setText("$" + String.format("%,.2f", Double.parseDouble(albumList.get(position).getBidAmount())));
        holder.PostID.setText(albumList.get(position).getPostID());
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so the caller must notify the adapter after changing
        // it.
        return albumList.size();
    }

    /**
     * Shared by all four long-press paths. show() does not block, so true is returned before the
     * user answers; the long press is consumed, so no tap follows it.
     */
    public boolean rejectBidPopup(final Post_Class clickedDataItem, View v){
        AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
        dialog.setMessage("Are you sure that you want to reject this bid?");
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //User Went Back
            }
        });

        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike the accept path, this also passes the adapter's userID.
                Post_Description.triggerRejectBid(clickedDataItem.getPostID(), clickedDataItem.getBidID(), clickedDataItem.getBidderID(), clickedDataItem.getBidderFirebaseID(), clickedDataItem.getName(), clickedDataItem.getPosterID(), userID, mContext);
            }
        });

        AlertDialog dialog1 = dialog.create();
        dialog1.show();
        return true;
    }
}

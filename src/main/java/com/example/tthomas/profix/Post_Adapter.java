/*
 * Fills a RecyclerView with post cards built from a list of Post_Class items, each showing a name,
 * a reformatted date, a Picasso thumbnail and the post ID. The tab string given to the constructor
 * decides what a tap does and whether the overflow icon shows. A tap opens Post_Description with a
 * matching PostStatus. When the tab is neither Requests nor Approved, the overflow menu offers
 * edit, which opens Post_Description_Edit, or delete. Before a post is opened or edited, its ID is
 * committed under "PostID" in the "AppData" preferences, the key Post_ImageSlider_Adapter reads
 * when it is built.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Post_Adapter extends RecyclerView.Adapter<Post_Adapter.MyViewHolder> {

    private Context mContext;
    /**
     * Kept by reference, so the positions used by bind and click handlers index straight into the
     * caller's list; any change to that list needs the adapter notified.
     */
    private List<Post_Class> albumList;
    /**
     * ID of the post whose overflow icon was tapped last. The overflow click sets it and the menu
     * item listener reads it, so edit and delete act on that post.
     */
    public String menuParentID;
    /**
     * Compared only with "Requests", "Approved" and "Posted". Any other value leaves the overflow
     * icon visible and makes card taps do nothing.
     */
    public  String InvokingTab;


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView bidCount;

        public TextView title, count, PostID;
        public ImageView thumbnail, overflow;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            count = (TextView) view.findViewById(R.id.count);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            PostID = (TextView) view.findViewById(R.id.PostID);
            overflow = (ImageView) view.findViewById(R.id.overflow);
            // This runs in the holder constructor, so InvokingTab must already be set, which the
            // adapter constructor does. Hiding once per holder holds only while InvokingTab keeps
            // its value.
            if (InvokingTab.equals("Requests") || InvokingTab.equals("Approved") )
            {
                overflow.setVisibility(View.GONE);
            }

            // The thumbnail and the whole card use the same dispatch, so a tap anywhere on the
            // card opens the post in the same way.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION (-1) while an item is being removed
                    // or before layout completes. Such taps are ignored, so albumList is never
                    // indexed with -1.
                    if (pos != RecyclerView.NO_POSITION) {

                        if (InvokingTab.equals("Requests"))
                        {
                            RequestedAlbumClicked(pos);
                        }
                        if (InvokingTab.equals("Approved"))
                        {
                            ApprovedAlbumClicked(pos);
                        }
                        if (InvokingTab.equals("Posted"))
                        {
                            PostedAlbumClicked(pos);
                        }

                    }
                }
            });


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {

                        if (InvokingTab.equals("Requests"))
                        {
                            RequestedAlbumClicked(pos);
                        }
                        if (InvokingTab.equals("Approved"))
                        {
                            ApprovedAlbumClicked(pos);
                        }
                        if (InvokingTab.equals("Posted"))
                        {
                            PostedAlbumClicked(pos);
                        }
                    }
                }
            });

        }
    }

    /**
     * The arguments are not checked. A null _InvokingTab makes the first view holder throw when it
     * calls equals.
     */
    public  Post_Adapter(Context mContext, List<Post_Class> albumList, String _InvokingTab) {
        this.mContext = mContext;
        this.albumList = albumList;
        this.InvokingTab = _InvokingTab;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_posts_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.title.setText(albumList.get(position).getName());
        // getDateText carries a "MM/dd/yyyy" text shown as "MMM dd, yyyy". Text that does not
        // parse is shown unchanged.
        holder.count.setText(convertDate(albumList.get(position).getDateText()));

        try {
            // An empty URL falls back to the img_vendor drawable. A null URL throws inside the try
            // and is only logged, so the recycled view keeps the image it last held.
            if (albumList.get(position).getThumbnailUrl().length() > 0) {
                Picasso.with(mContext).load(albumList.get(position).getThumbnailUrl())
                        .fit().centerCrop().placeholder(R.drawable.ic__compact_camera)
                        .fit().centerCrop()
                        .into((holder.thumbnail));
            } else {
                Picasso.with(mContext).load(R.drawable.img_vendor)
                        .fit().centerCrop().placeholder(R.drawable.img_vendor)
                        .fit().centerCrop()
                        .into(holder.thumbnail);
            }
        } catch (Exception e) {
            Log.d("IMAGE", "Bid Adapter Exception", e);
        }

        holder.PostID.setText(albumList.get(position).getPostID());

        // A new listener replaces the previous item's listener on every bind, and it keeps the
        // position from this bind.
        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.overflow);

                // The ID is stored after the popup is shown. This still works because a menu item
                // can only be picked in a later click event.
                menuParentID = albumList.get(position).getPostID();

            }
        });
    }

    private void showPopupMenu(View view) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_post_album_options, popup.getMenu());
        // The listener reads menuParentID when an item is picked, not when the popup opens.
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener());
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public MyMenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returning true marks the click as handled. Unknown items fall through the empty
            // default and return false.
            switch (menuItem.getItemId()) {
                case R.id.action_edit_post:

                    SharedPreferences shrdPrefDisturbChk2 = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editorDisturbChk2 = shrdPrefDisturbChk2.edit();
                    editorDisturbChk2.putString("PostID", menuParentID);
                    // commit writes synchronously, so the edit screen started just below can
                    // already read the new PostID.
                    editorDisturbChk2.commit();


                    Intent intentEditPost = new Intent(mContext, Post_Description_Edit.class);
                    intentEditPost.putExtra("ID", menuParentID);
                    // mContext need not be an Activity, and starting an activity from a
                    // non-Activity context requires FLAG_ACTIVITY_NEW_TASK. The three tap handlers
                    // below set it for the same reason.
                    intentEditPost.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentEditPost);

                    return true;
                case R.id.action_Delete_Post:

                    SharedPreferences shrdPrefDisturbChk5 = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
                    // An empty string is passed on when no UserID has been stored.
                    String uID = shrdPrefDisturbChk5.getString("UserID", "");

                    Post_ViewAllPosts.triggerUpdatePosts(menuParentID, uID , mContext);
                    return true;
                default:
            }
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }

    //để mở trang Post_Description
    public void RequestedAlbumClicked(int position) {
        //this will help access that ID in the  Post_Description  with the help of PostID
        SharedPreferences shrdPref = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // The three tap handlers differ only in the PostStatus extra. Each commits PostID first,
        // then passes the same ID again as the "ID" extra.
        SharedPreferences.Editor editor = shrdPref.edit();
        editor.putString("PostID", albumList.get(position).getPostID());
        editor.commit();

        Post_Class album = albumList.get(position);

        Intent intentProfile2 = new Intent(mContext, Post_Description.class);
        intentProfile2.putExtra("ID", albumList.get(position).getPostID());
        intentProfile2.putExtra("PostStatus", "Requests");
        intentProfile2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intentProfile2);
    }

    public void ApprovedAlbumClicked(int position) {
        //this will help access that ID in the  Post_Description  with the help of PostID
        SharedPreferences shrdPref = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shrdPref.edit();
        editor.putString("PostID", albumList.get(position).getPostID());
        editor.commit();

        Post_Class album = albumList.get(position);

        Intent intentProfile2 = new Intent(mContext, Post_Description.class);
        intentProfile2.putExtra("ID", albumList.get(position).getPostID());
        intentProfile2.putExtra("PostStatus", "Approved");
        intentProfile2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intentProfile2);
    }

    public void PostedAlbumClicked(int position) {
        //this will help access that ID in the  Post_Description  with the help of PostID
        SharedPreferences shrdPref = mContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shrdPref.edit();
        editor.putString("PostID", albumList.get(position).getPostID());
        editor.commit();

        Post_Class album = albumList.get(position);

        Intent intentProfile2 = new Intent(mContext, Post_Description.class);
        intentProfile2.putExtra("ID", albumList.get(position).getPostID());
        intentProfile2.putExtra("PostStatus", "Posted");
        intentProfile2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intentProfile2);
    }

    /**
     * The input is a "MM/dd/yyyy" date string (as Utils_Main.dateTimeStampToDateString gives it).
     * Month names follow the default locale.
     */
    public String convertDate(String dateString) {
        String formattedDate = "";

        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing: month 13 parses as January of the following year. Parsing stops once the
        // pattern is matched, so text after the year is ignored.
        SimpleDateFormat dfDate = new SimpleDateFormat("MM/dd/yyyy");

        Date d = null;
        try {
            d = dfDate.parse(dateString);
            SimpleDateFormat dfDate1 = new SimpleDateFormat("MMM dd, yyyy");
            formattedDate = dfDate1.format(d);

        } catch (ParseException e) {
            formattedDate = dateString;
            e.printStackTrace();
        }

        return formattedDate;
    }
}

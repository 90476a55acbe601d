/*
 * Shows a list of feed posts as cards in a RecyclerView. Each row inflates layout_posts_card and
 * is filled with the post title, its bid count and its post ID. The thumbnail shows the post's
 * before-photo, loaded with Picasso, or a fixed drawable when that photo string is empty. Tapping
 * a thumbnail looks up the row's current position and opens Post_ImageFullScreenViewer with that
 * post's before-photo string. Rows are read straight from the list passed to the constructor.
 */
package com.example.tthomas.profix;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class Company_DisplayAdvanced_Feed_Adapter extends RecyclerView.Adapter<Company_DisplayAdvanced_Feed_Adapter.MyViewHolder> {

    private Context mContext;
    private List<Company_DisplayAdvanced_Feed_Class> feedList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count;
        public ImageView thumbnail, overflow;
        public TextView PostID;
        public TextView bidCount;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            count = (TextView) view.findViewById(R.id.count);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            PostID = (TextView) view.findViewById(R.id.PostID);
            overflow = (ImageView) view.findViewById(R.id.overflow);

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // The position is read when the click happens, not captured at bind time, so it
                   // follows the item if rows have moved. NO_POSITION means the holder is no
                   // longer tied to an item, so the click is ignored.
                   final int i = getAdapterPosition();
                     if(i!=RecyclerView.NO_POSITION){
                         openImageSlideShow(i);
                     }
                }
            });

        }
    }


    public Company_DisplayAdvanced_Feed_Adapter(Context mContext, List<Company_DisplayAdvanced_Feed_Class> feedList) {
        this.mContext = mContext;
        this.feedList = feedList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_posts_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Company_DisplayAdvanced_Feed_Class feed = feedList.get(position);
        holder.title.setText(feed.getPostTitle());
        // The bid count is prefixed to a fixed suffix, e.g. 3 becomes "3 Bids".
        holder.count.setText(feed.getNumOfBids() + " Bids");
        holder.PostID.setText(feed.postID);
        // The before-photo string must be non-null, since length() is called on it. An empty
        // string selects the fallback drawable instead of a Picasso load.
        if (feed.getPostBeforePhoto().length() > 0) {
            // fit() sizes the image to the thumbnail's bounds, and centerCrop() fills those
            // bounds. The camera drawable shows until the load finishes.
            Picasso.with(mContext).load(feed.getPostBeforePhoto()).fit().centerCrop()
                    .placeholder(R.drawable.ic__compact_camera).into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.img_vendor);
        }
    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }

    public void openImageSlideShow(int position) {
        Intent intent = new Intent(mContext, Post_ImageFullScreenViewer.class);
        // The same before-photo string that fills the thumbnail is passed under the key
        // "ImageBitmapData". The viewer opens for the tapped row only.
        intent.putExtra("ImageBitmapData", feedList.get(position).getPostBeforePhoto());
        mContext.startActivity(intent);
    }

}

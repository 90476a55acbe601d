package com.example.tthomas.profix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Adapter over the caller's list, which is stored by reference; rows read it at bind time and
 * again on click.
 */
public class Message_Room_Adapter extends RecyclerView.Adapter<Message_Room_Adapter.MessageRoomViewHolder>
{
    private final String TAG = getClass().getName();
    private List<Message_Room_Class> mMessageList;
    Context mContext;
    ProgressDialog pd;

    public Message_Room_Adapter(Context context, List<Message_Room_Class> messageList)
    {
        mMessageList = messageList;
        mContext = context;
    }

    public class MessageRoomViewHolder extends RecyclerView.ViewHolder
    {
        public TextView messageUser;
        public CircleImageView profileImage;
        public TextView messageTitle;
        public TextView unseenCounter;

        public MessageRoomViewHolder(View view)
        {
            super(view);
            messageUser = view.findViewById(R.id.txtMessageUserName);
            profileImage = (CircleImageView)view.findViewById(R.id.circleImageView);
            messageTitle = view.findViewById(R.id.txtMessageTitle);
            unseenCounter = view.findViewById(R.id.unseenMessagesCounter);
        }
    }

    @Override
    public MessageRoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_users, parent, false);
        return new MessageRoomViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MessageRoomViewHolder viewHolder, final int position)
    {
        Message_Room_Class mrc = mMessageList.get(position);

        final String custName = mrc.getCustName();
        final String postID = mrc.getPostID();
        final String oppGUID = mrc.getOppGUID();
        final String title = mrc.getTitle();
        final String profilePicture = mrc.getProfilePicture();
        // The count becomes text, so the badge test below compares it with "0".
        final String unseenCount = String.valueOf(mrc.getUnreadCount());

        // custName must be non-null here; an empty name is shown as "No Name:".
        if (custName.length() > 0)
        {
            viewHolder.messageUser.setText(custName + ":");
        }
        else
        {
            viewHolder.messageUser.setText("No Name:");
        }

        // The tag holds the position of this bind, and the click handler checks it before reading
        // the list.
        viewHolder.messageUser.setTag(Integer.toString(position));
        viewHolder.messageTitle.setText(title);

        // REVEAL UNSEEN MESSAGE COUNTER IF NOT 0
        if (!unseenCount.trim().equals("0")) {
            viewHolder.unseenCounter.setText(unseenCount);
            viewHolder.unseenCounter.setVisibility(View.VISIBLE);
        } else {
            viewHolder.unseenCounter.setText("");
            viewHolder.unseenCounter.setVisibility(View.GONE);
        }

        //User Profile picture
        if (profilePicture.length() > 0)
        {
            Picasso.with(viewHolder.profileImage.getContext()).load(profilePicture).placeholder(R.drawable.img_default_profile_pic).into(viewHolder.profileImage);
        }

        //Click listener to go to chat between users - if position is -1 return
        viewHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // position is fixed when the row is bound, so the list is read at that index when
                // the row is clicked.
                if (position != -1 && viewHolder.messageUser.getTag().toString().equals(String.valueOf(position)))
                {
                    Message_Room_Class mrc = mMessageList.get(position);
                    final String postID = mrc.getPostID();
                    mrc.getOppGUID();
                    final String custName = mrc.getCustName();
                    final String otherUserID = mrc.getOtherUserID();

                    Intent intent = new Intent(mContext, Message_Chat_Activity.class);
                    intent.putExtra("user_id",otherUserID);
                    intent.putExtra("user_name",custName);
                    intent.putExtra("post_id",postID);
                    // oppGUID is the value captured at bind time, while the other extras come from
                    // the entry read at click time.
                    intent.putExtra("oppGUID",oppGUID);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }
}

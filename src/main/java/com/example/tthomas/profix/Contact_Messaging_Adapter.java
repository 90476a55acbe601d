/*
 * Lists contacts in a RecyclerView, and tapping a row starts a text message to that contact,
 * pre-filled with the template. The flag Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI picks
 * between two paths. The custom path opens an in-app dialog with an editable box and sends through
 * SmsManager, and it needs the SEND_SMS permission. The other path hands the message to a
 * messaging app through intents: first ACTION_VIEW with the mms-sms type, then ACTION_SENDTO with
 * an smsto: URI if the first fails. A contact is marked selected once a dialog message is sent, or
 * as soon as the intent path starts. After each tap the row's entry is written back and all rows
 * are rebound, so the checkmarks follow isSelected.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class Contact_Messaging_Adapter extends RecyclerView.Adapter<Contact_Messaging_Adapter.MyViewHolder> {

    private final String TAG = this.getClass().getName();
    private Context mContext;
    private List<Contact> contactList;

    /**
     * The template is the starting text of the dialog box and the sms_body of both intents. It is
     * read at click time, so a change after construction affects later taps.
     */
    String template;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, phone;
        public ImageView checkedIcon;
        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            phone = (TextView) view.findViewById(R.id.phone);
            checkedIcon = (ImageView) view.findViewById(R.id.checkedIcon);
        }
    }


    public Contact_Messaging_Adapter(Context mContext, List<Contact> contactList, String template) {
        this.mContext = mContext;
        this.contactList = contactList;
        this.template = template;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_contact_card, parent, false);
        return new MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.name.setText(contactList.get(position).getName());
        holder.phone.setText(contactList.get(position).getPhoneNumber());
        // The tag stores the bound position as text. The click handler compares it with its
        // captured position.
        holder.phone.setTag(Integer.toString(position));

        if (contactList.get(position).getIsSelected()){
            holder.checkedIcon.setVisibility(View.VISIBLE);
        }else{
            holder.checkedIcon.setVisibility(View.INVISIBLE);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // intentFalure is 0 when no launch has failed, 1 when the first intent failed and
                // 2 when both failed. Only the intent path changes it.
                int intentFalure = 0;
                if(position!=RecyclerView.NO_POSITION
                        && holder.phone.getTag().toString().equals(String.valueOf(position))){

                    // The contact is final so the dialog's OK handler can still reach it after
                    // onClick returns.
                    final Contact toggledContact = contactList.get(position);
                    //Check for SMS permission

                    if(mContext.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                            && Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI ) {

                        // The permission is required only on the custom path. When it is missing,
                        // only this toast appears and the selection is unchanged, but the
                        // write-back and refresh below still run.
                        Toast.makeText(mContext, "Please enable send SMS permission!", Toast.LENGTH_LONG).show();

                    }else {
                        // Keeps digits, dots and plus signs only. "(555) 123-4567" becomes "5551234567"; "+1
                        // 555.123.4567" becomes "+1555.123.4567".
                        final String phoneNumStripped = (toggledContact.getPhoneNumber()).replaceAll("[^\\d.+]", "");
                        //Launch the intent for sending the text message, depending on if using custom UI or default UI

                        if (Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Contact_Messaging_Adapter.this.mContext);
                            // The title formats the raw number, not the stripped one. "5551234567"
                            // becomes "(555) 123-4567". "(555) 123-4567" is unchanged, because the
                            // pattern needs at least seven digits in a row.
                            builder.setTitle("Text Message to " + toggledContact.getName() + ": " +
                                    toggledContact.getPhoneNumber().replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3"));

                            // Set up the layout for the text box
                            LinearLayout layout = new LinearLayout(Contact_Messaging_Adapter.this.mContext);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            // LayoutParams margins are in pixels, so the 40-pixel side margins
                            // look narrower on denser screens.
                            params.setMargins(40, 0, 40, 0); //left, top, right, bottom

                            final EditText input = new EditText(Contact_Messaging_Adapter.this.mContext);
                            input.setText(template);
                            input.setInputType(InputType.TYPE_CLASS_TEXT);

                            input.setLayoutParams(params);
                            input.setGravity(Gravity.TOP | Gravity.LEFT);
                            // This call replaces the earlier input type, allowing several lines
                            // and capitalising the first letter of each sentence.
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                            input.setMinLines(1);
                            // No upper line limit, so the box grows with the text.
                            input.setMaxLines(Integer.MAX_VALUE);
                            layout.addView(input);

                            builder.setView(layout);

                            // Set OK and Cancel buttons
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Selection is set only on OK with a text, so Cancel or an
                                    // empty text leaves the contact unselected. The null intents
                                    // mean no sent or delivery status is reported back.
                                    String msg = input.getText().toString();
                                    if (msg.isEmpty()) {
                                        return;
                                    }
                                    holder.checkedIcon.setVisibility(View.VISIBLE);
                                    toggledContact.setIsSelected(true);
                                    SmsManager sms = SmsManager.getDefault();
                                    // Index 0 of calculateLength is the number of SMS parts the
                                    // text needs. For example, 200 plain 7-bit characters need 2
                                    // parts, so the text is split by divideMessage and sent as one
                                    // multipart message. Up to 160 characters go as one message.
                                    if (SmsMessage.calculateLength(msg, false)[0] > 1) {
                                        sms.sendMultipartTextMessage(phoneNumStripped, null, sms.divideMessage(msg), null, null);
                                    } else {
                                        sms.sendTextMessage(phoneNumStripped, null, msg, null, null);
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only closes the dialog; the contact stays unselected.
                                    dialog.cancel();
                                }
                            });

                            // show() returns at once, so the write-back and refresh below run
                            // before the user answers. That is why the OK handler sets the
                            // checkmark on the holder directly.
                            builder.show();
                        } else {

                            // On the intent path the contact is marked selected before any launch,
                            // so it stays selected even when both launches fail.
                            holder.checkedIcon.setVisibility(View.VISIBLE);
                            toggledContact.setIsSelected(true);
                            intentFalure = 0;
                            try {
                                // If no activity accepts this intent, startActivity throws. The
                                // catch then records failure 1 so the second form is tried.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.putExtra("address", phoneNumStripped);
                                smsIntent.putExtra("sms_body", template);
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                mContext.startActivity(smsIntent);
                            } catch (Exception e1) {
                                intentFalure = 1;
                            }

                            // The fallback runs only after the first launch threw.
                            if (intentFalure == 1) {
                                try {
                                    intentFalure = 0;
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                                    // Uri.encode escapes the plus sign, so "+15551234567" becomes
                                    // "smsto:%2B15551234567".
                                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumStripped)));
                                    smsIntent.putExtra("sms_body", template);
                                    mContext.startActivity(smsIntent);
                                } catch (Exception e2) {
                                    intentFalure = 2;
                                }
                            }

                            // The toast appears only when both intents failed.
                            if (intentFalure > 0) {
                                Toast.makeText(mContext, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    // Writes the same object back, then rebinds every row so each checkmark
                    // follows its contact's isSelected.
                    contactList.set(position, toggledContact);
                    notifyDataSetChanged();
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return contactList.size();
    }

    /**
     * Returns the adapter's own list, including the selections set by taps.
     */
    public List<Contact> getContactList(){
        return contactList;
    }

}

/*
 * Shows contacts saved as JSON in the "AppData" preferences and lets the user text them a template
 * built from the launching intent's post link or passed template text. The "method" extra picks
 * the flow once the list is loaded. BULK asks for the template first and builds the list on OK,
 * GROUP hands the joined numbers and template to the next screen without showing the list, and any
 * other value builds the list at once. Each contact is texted either through an in-app dialog that
 * sends with SmsManager or by handing off to the messaging app, depending on a Utils_Main flag. An
 * unread-message badge is updated from EventBus events received between onStart and onStop.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pull-to-refresh is handled by onRefresh, which restarts the whole activity instead of reloading
 * the list in place.
 */
public class Contact_SendTexts extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Fallback when no contact JSON is stored; setContactList turns an empty stored value into an
     * empty list.
     */
    private static final String DEFAULT1 = "";
    /**
     * Replaced as a whole by setContactList and shared with the adapter. openMessageContact flips
     * the selection flag on its entries, and btnFinish reads those flags.
     */
    List<Contact> contactList;
    private RecyclerView recyclerView;
    private Contact_Messaging_Adapter adapter;
    String strUserID = "";
    SwipeRefreshLayout swipeLayout;
    private TaskCanceler taskCanceler;
    RadioButton selectedRadioBtn;
    RadioButton radioButtonIndividual;
    RadioButton radioButtonBulk;
    RadioButton radioButtonGroup;
    RadioGroup radioGroup;
    private ImageView placeBidImage;
    private TextView placeBidText;
    private ImageView addPostImage;
    private TextView addPostText;
    private final String TAG=getClass().getName();
    ImageView imgMessageNotification;
    TextView imgMessageNotificationText;
    ProgressDialog pd;
    private Handler handler = new Handler();
    /**
     * Assigned in onCreate and invoked from the global layout listener to turn pull-to-refresh
     * back on once the layout has been drawn.
     */
    private  RecyclerViewReadyCallback recyclerViewReadyCallback;

    private void dismissProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before the superclass call keeps a dialog that is still showing from
        // outliving the activity's window.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Paired with the register call in onStart, so events are delivered only while the
        // activity is started and the subscriber is never registered twice.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }
    /**
     * Guards against stacking a second spacing decoration if initViews runs more than once; each
     * extra decoration would add its offsets again and double the gaps.
     */
    Boolean spacingAddedToList= false;
    /**
     * Builds the adapter from the current contactList and templateText, so it must run after
     * setContactList and after the template is final. This is why the BULK flow calls it only from
     * the template dialog's OK.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adapter = new Contact_Messaging_Adapter(this, contactList, templateText);

        final RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is allowed only while item 0 is fully visible, so dragging down
                // in the middle of the list scrolls instead of restarting the screen. When no item
                // is fully visible, the previous enabled state is kept.
                if (((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    if(((GridLayoutManager)mLayoutManager).findFirstCompletelyVisibleItemPosition() > 0){
                        swipeLayout.setEnabled(false);
                    }else
                    {
                        swipeLayout.setEnabled(true);
                    }
                }
            }
        });

        if(!spacingAddedToList)
        {
            spacingAddedToList=true;
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
        }
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // With exactly one contact, there is nothing to choose, so the compose step opens straight
        // away for position 0.
        if(contactList.size() == 1)
        {
            openMessageContact(0, templateText);
        }
    }

    /**
     * Delivered on the main thread because it changes views. The trimmed count updates the badge
     * and is also saved, so onCreate can restore the badge before the next event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnseenMessagesEvent(UnseenMessagesEvent event) {

        String inComingNumOfUnseenMessages = event.numOfUnseenMessages.trim();

        setMessagesNotification(inComingNumOfUnseenMessages);

        storeNumOfUnseenMessages(inComingNumOfUnseenMessages);
    }

    public void storeNumOfUnseenMessages(String numOfUnseenMessages)
    {
        // commit writes synchronously; the "NumOfUnreadMessages" key written here is the one
        // onCreate reads back.
        SharedPreferences settings = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("NumOfUnreadMessages", numOfUnseenMessages);
        editor.commit();
    }

    /**
     * Empty, "0" and "N/A" hide the badge. Any other value must be a decimal integer, or
     * Integer.valueOf throws NumberFormatException. Below 10 the text is 9dp, from 10 to 99 it is
     * 7dp, and from 100 up it is 6dp. Each size has its own margins to keep the digits centred on
     * the image.
     */
    public void setMessagesNotification(String numOfMessages)
    {
        // SET THE NOTIFICATION
        if(numOfMessages.length() > 0 && !numOfMessages.equals("0") && !numOfMessages.equals("N/A"))
        {
            imgMessageNotification.setVisibility(View.VISIBLE);
            imgMessageNotificationText.setVisibility(View.VISIBLE);

            Integer numOfMessagesInt = Integer.valueOf(numOfMessages);
            if(numOfMessagesInt < 10) {
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 4.5f), (int) Utils_Main.dpToPx(this, 0.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            }
            else if(numOfMessagesInt < 100){
                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7.0f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 3.0f), (int) Utils_Main.dpToPx(this, 2.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(numOfMessages);
            }
            else{

                // CAP THE DISPLAYED NUMBER OF MESSAGES
                String remainingNumMessages = numOfMessages;
                // Values above 999 are shown as "999". For example, "1500" shows "999", while
                // "250" shows as is at 6dp.
                if(numOfMessagesInt > 999)
                {
                    remainingNumMessages = "999";
                }

                imgMessageNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6.0f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgMessageNotificationText.getLayoutParams();
                params.setMargins((int) Utils_Main.dpToPx(this, 2.0f), (int) Utils_Main.dpToPx(this, 3.0f), 0, 0);
                imgMessageNotificationText.setLayoutParams(params);
                imgMessageNotificationText.setText(remainingNumMessages);
            }
        }
        else{
            // Clearing the text as well as hiding it keeps a stale count from reappearing if the
            // views are shown again.
            imgMessageNotificationText.setText("");
            imgMessageNotification.setVisibility(View.INVISIBLE);
            imgMessageNotificationText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Stopping before starting means every resume issues a fresh start of
        // UnseenMessagesService rather than leaving one that may already be running untouched.
        stopService(new Intent(Contact_SendTexts.this, UnseenMessagesService.class));
        startService(new Intent(Contact_SendTexts.this, UnseenMessagesService.class));
    }


    /**
     * Copied from intent extras in onCreate; a missing key leaves the field null.
     */
    String postID = "";
    String method = "";
    String postLink = "";
    String goToProgram = "";
    String passedTemplateText = "";
    /**
     * The text prefilled in both message dialogs and passed on by the group flow; the BULK dialog
     * can overwrite it.
     */
    String templateText = "";

    /**
     * When this activity is the only one in its task, the Dashboard is started first so going back
     * does not close the app; otherwise finishing returns to the previous screen.
     */
    public void backButton(
            View v
    )
    {
        if(isTaskRoot()) {
            Intent myIntent = new Intent(this, Dashboard.class);
            this.startActivity(myIntent);
            finish();
        }else{
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_send_text);

        // The launching intent must carry an extras bundle, or getExtras returns null and these
        // reads throw.
        postID = getIntent().getExtras().getString("postID");
        method = getIntent().getExtras().getString("method");
        postLink = getIntent().getExtras().getString("postLink");
        goToProgram = getIntent().getExtras().getString("goToProgram");
        passedTemplateText = getIntent().getExtras().getString("passedTemplateText");

        // GENERATE THE TEMPLATE TEXT

        templateText = "";
        // Example: a link ending "?ID=123&V=pub" splits on "?ID=" into two parts, and removing
        // "&V=pub" from the second leaves id "123" for the in-app link. A link without "?ID="
        // leaves id empty.
        if(postLink != null && postLink.length() > 0)
        {
            templateText = "Can you provide an estimate for this: " + postLink;

            String[] splitString = postLink.split("\\?ID=");

            String id = "";
            if(splitString.length > 1)
            {
                id = splitString[1].replace("&V=pub","");
            }

            templateText += "\n\nView in app: https://app.example/sharedPost.aspx?postID=" + id;

            templateText += "\n\nPlease respond back through the Pro-Fix app.";
        }
        // A non-empty passed template always replaces the one built from the link.
        if(passedTemplateText != null && passedTemplateText.length() > 0)
        {
            templateText = passedTemplateText;
        }

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioButtonIndividual = (RadioButton) findViewById(R.id.radioButtonIndividual);
        radioButtonBulk = (RadioButton) findViewById(R.id.radioButtonBulk);
        radioButtonGroup = (RadioButton) findViewById(R.id.radioButtonGroup);

        SharedPreferences settings = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        imgMessageNotificationText = (TextView) findViewById(R.id.imgMessageNotificationText);
        imgMessageNotification = (ImageView) findViewById(R.id.imgMessageNotification);

        strUserID = settings.getString("UserID", "");

        // getString falls back to an empty string here, so a never-saved count simply hides the
        // badge.
        if(settings.getString("NumOfUnreadMessages", "") != null) {
            setMessagesNotification(settings.getString("NumOfUnreadMessages", ""));
        }

        final String userIsCustomer = settings.getString("IsCustomer", "");
        final String userIsVendor = settings.getString("IsVendor", "");

        // Users who are both customer and vendor keep the layout's default tiles. A customer-only
        // user gets the posts image and label, and a vendor-only user gets the bids image and
        // label; users who are neither also keep the defaults.
        if(userIsCustomer.equals("YES") && userIsVendor.equals("YES"))
        {
            ;
        }
        else if(userIsCustomer.equals("YES"))
        {
            addPostImage = (ImageView) this.findViewById(R.id.imageView16);
            addPostImage.setImageResource(R.drawable.img_dashboard_post);
            addPostText = (TextView) this.findViewById(R.id.textView16);
            addPostText.setText("MY POSTS");
        }
        else if(userIsVendor.equals("YES"))
        {
            placeBidImage = (ImageView) this.findViewById(R.id.imageView15);
            placeBidImage.setImageResource(R.drawable.img_dashboard_bid);
            placeBidText = (TextView) this.findViewById(R.id.textView15);
            placeBidText.setText("MY BIDS");
        }

        // Assigned before the global layout listener is added, so the listener always finds it
        // set.
        this.recyclerViewReadyCallback = new RecyclerViewReadyCallback() {
            @Override
            public void onLayoutReady() {
                swipeLayout.setEnabled(true);
            }
        };
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        final View activityRootView = findViewById(android.R.id.content);
        // Until initViews has assigned recyclerView, this listener stays attached and re-runs the
        // callback on every layout pass; after that it asks to be removed.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Contact_SendTexts.this.recyclerViewReadyCallback != null) {
                    Contact_SendTexts.this.recyclerViewReadyCallback.onLayoutReady();
                }
                if(recyclerView != null) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Reset on every creation, including the restart from onRefresh, so the two-step warning
        // in btnFinish starts over.
        reminderPopupSeen = false;
        reminderPopupTwoSeen = false;

        // Must come before the branch below: the BULK and default paths read contactList, and
        // GROUP reads contactListString.
        setContactList();

        if(method.equals("BULK"))
        {
            openTemplateDialog();
        }
        else if(method.equals("GROUP"))
        {
            openGroupMessage();
        }
        else {
            initViews();
        }
    }

    /**
     * Together these give a three-press sequence when nothing is selected. The first press
     * explains, the second asks for confirmation, and the third passes both checks and navigates.
     */
    Boolean reminderPopupSeen = false;
    Boolean reminderPopupTwoSeen = false;
    /**
     * With an empty list or any selected contact, navigation happens at once. A non-empty postID
     * leads to the bid or post description, depending on goToProgram. Without a postID, only
     * "Calendar" or "Messages" lead anywhere; any other value leaves the user on this screen.
     */
    public void btnFinish(View v)
    {
        // LETS CHECK IF THERE ARE ANY CONTACTS SELECTED (AN EMPTY LIST COUNTS AS SELECTED)
        Boolean contactsAreSelected = true;
        if(contactList.size() > 0)
        {
            contactsAreSelected = false;
            for(int i = 0 ; i < contactList.size() ; i++)
            {
                if(Boolean.valueOf(contactList.get(i).getIsSelected()) == true)
                {
                    contactsAreSelected = true;
                    break;
                }
            }
        }

        // Only reached after the first reminder has been shown. Once both flags are true, neither
        // branch matches and the method falls through to navigation.
        if(!contactsAreSelected && reminderPopupSeen && !reminderPopupTwoSeen)
        {
            reminderPopupTwoSeen = true;

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("You Have Not Selected Any Contacts!");
            alert.setMessage("Are you sure you are finished? You have not selected any contacts yet. Touching finish will not share the post with your contacts.");
            alert.setPositiveButton("I Am Sure", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.create().show();

            return;
        }
        else if(!contactsAreSelected && reminderPopupSeen == false)
        {
            reminderPopupSeen = true;

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("You Have Not Selected Any Contacts!");
            alert.setMessage("If you want to share this post with contacts, you must select the contacts in this list.");
            alert.setPositiveButton("Got It!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.create().show();

            return;
        }

        if(postID != null && postID.length() > 0)
        {
            if(goToProgram != null && goToProgram.equals("Bid"))
            {
                Intent myIntent = new Intent(this, Bid_Description.class);
                // Reads the extras again rather than the postID field; "postStatus" is read only
                // here and is passed under a destination-specific key.
                myIntent.putExtra("ID", getIntent().getExtras().getString("postID"));
                myIntent.putExtra("BidStatus", getIntent().getExtras().getString("postStatus"));
                // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on the
                // destination cannot return here.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
            else {
                Intent myIntent = new Intent(this, Post_Description.class);
                myIntent.putExtra("ID", getIntent().getExtras().getString("postID"));
                myIntent.putExtra("PostStatus", getIntent().getExtras().getString("postStatus"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
        }
        else if(goToProgram != null && goToProgram.equals("Calendar"))
        {
            Intent myIntent = new Intent(this, Scheduling_Calendar.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
        }
        else if(goToProgram != null && goToProgram.equals("Messages"))
        {
            Intent myIntent = new Intent(this, Message_Dashboard.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
        }
    }

    /**
     * Semicolon-separated cleaned numbers built by setContactList, forwarded only by
     * openGroupMessage.
     */
    String contactListString;
    /**
     * Sends nothing itself; the numbers and template travel as "sendSMStoPhones" and
     * "templateText" extras to the destination screen. The permission check blocks only when the
     * custom SMS UI flag is on. This path never calls initViews, so the list is not shown; if no
     * destination matches, the screen stays empty.
     */
    public void openGroupMessage()
    {
        if (checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
            Toast.makeText(this, "Please enable send SMS permission!", Toast.LENGTH_LONG).show();
        } else {
            if(postID != null && postID.length() > 0)
            {
                if(goToProgram != null && goToProgram.equals("Bid"))
                {
                    Intent myIntent = new Intent(this, Bid_Description.class);
                    myIntent.putExtra("ID", getIntent().getExtras().getString("postID"));
                    myIntent.putExtra("BidStatus", getIntent().getExtras().getString("postStatus"));
                    myIntent.putExtra("sendSMStoPhones",contactListString);
                    myIntent.putExtra("templateText",templateText);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(myIntent);
                }
                else {
                    Intent myIntent = new Intent(this, Post_Description.class);
                    myIntent.putExtra("ID", getIntent().getExtras().getString("postID"));
                    myIntent.putExtra("PostStatus", getIntent().getExtras().getString("postStatus"));
                    myIntent.putExtra("sendSMStoPhones",contactListString);
                    myIntent.putExtra("templateText",templateText);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(myIntent);
                }
            }
            else if(goToProgram != null && goToProgram.equals("Calendar"))
            {
                Intent myIntent = new Intent(this, Scheduling_Calendar.class);
                myIntent.putExtra("sendSMStoPhones",contactListString);
                myIntent.putExtra("templateText",templateText);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
            else if(goToProgram != null && goToProgram.equals("Messages"))
            {
                Intent myIntent = new Intent(this, Message_Dashboard.class);
                myIntent.putExtra("sendSMStoPhones",contactListString);
                myIntent.putExtra("templateText",templateText);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
        }
    }

    /**
     * position must be a valid index into contactList. The Utils_Main flag chooses between an
     * in-app dialog that sends directly and a hand-off to the messaging app. The final write-back
     * and refresh run on every path, including a denied permission and before the dialog is
     * answered.
     */
    public void openMessageContact(int position, String inTemplateText) {

        final Contact contact = contactList.get(position);

        if (checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
            Toast.makeText(this, "Please enable send SMS permission!", Toast.LENGTH_LONG).show();
        } else {
            // Every character except digits, dots and plus signs is stripped before the number is
            // used as an SMS address.
            final String phone = contact.getPhoneNumber().replaceAll("[^\\d.+]", "");
            // SHOW POP UP OR NOT
            if (Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Only a run of at least seven consecutive digits is reformatted. For example,
                // "5551234567" shows as "(555) 123-4567", while a stored "(555) 123-4567" has no
                // such run and shows unchanged.
                alert.setTitle("Text Message to " + contact.getName() + ": " + contact.getPhoneNumber().replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3"));
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, so this inset is 40px on each side whatever the
                // screen density.
                lp.setMargins(40, 0, 40, 0);
                final EditText input = new EditText(this);
                input.setText(inTemplateText);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setLayoutParams(lp);
                input.setGravity(Gravity.TOP | Gravity.LEFT);
                // This is the input type that takes effect: multi-line with sentence
                // capitalisation and no line limit, so the template's blank lines stay visible and
                // editable.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setMinLines(1);
                input.setMaxLines(Integer.MAX_VALUE);
                layout.addView(input);
                alert.setView(layout);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String textMessageBody = input.getText().toString();
                        // The contact is marked selected only when OK is tapped with a text.
                        // Cancel or an empty text leaves it unchanged.
                        if (textMessageBody.isEmpty()) {
                            return;
                        }
                        contact.setIsSelected(true);
                        adapter.notifyDataSetChanged();
                        final SmsManager smsManager = SmsManager.getDefault();
                        // The message is sent with no sent or delivery callbacks, so failures are
                        // not reported here. One too long for a single SMS goes in parts.
                        if (SmsMessage.calculateLength(textMessageBody, false)[0] > 1) {
                            ArrayList<String> messageParts = smsManager.divideMessage(textMessageBody);
                            smsManager.sendMultipartTextMessage(phone, null, messageParts, null, null);
                        } else {
                            smsManager.sendTextMessage(phone, null, textMessageBody, null, null);
                        }

                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel only closes the dialog, leaving the contact's selection flag as
                        // it was.
                        dialog.cancel();
                    }
                });

                alert.show();

            } else {
                // In this mode, the contact is marked selected before the messaging app opens,
                // whether or not the user then sends.
                contact.setIsSelected(true);
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.putExtra("address", phone);
                    sendIntent.putExtra("sms_body", inTemplateText);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(sendIntent);
                } catch (Exception e) {
                    // Reached when the first intent cannot be started. The smsto: URI with the
                    // encoded number is tried next, and a toast is shown only if both fail.
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(phone)));
                        sendIntent.putExtra("sms_body", inTemplateText);
                        startActivity(sendIntent);
                    }
                    catch (Exception er)
                    {
                        Toast.makeText(this, "Unable to send text messages at this time!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // SAVE THE CONTACT
        contactList.set(position, contact);
        // contact is the same object already held at position, so the set call keeps the list
        // unchanged and this refresh redraws the row with any new selection flag.
        adapter.notifyDataSetChanged();
    }

    /**
     * Used only by the BULK flow. OK stores the edited text as the template and then builds the
     * list with it. Cancel, or dismissing the dialog, never calls initViews, so the list stays
     * unbuilt.
     */
    public void openTemplateDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Text Message Template");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(40, 0, 40, 0);
        final EditText input = new EditText(this);
        input.setText(templateText);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setLayoutParams(lp);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(1);
        input.setMaxLines(Integer.MAX_VALUE);
        layout.addView(input);
        alert.setView(layout);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {


                templateText = input.getText().toString();

                initViews();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Resets both the list and the joined-number string, then rebuilds them from the
     * "serializedSelectedContacts" preference.
     */
    public void setContactList()
    {
        contactList = new ArrayList<Contact>();
        contactListString = "";
        SharedPreferences prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("serializedSelectedContacts", DEFAULT1);

        List<Contact> contactTemp = null;

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Contact>>() {}.getType();

        contactTemp = gson.fromJson(restoredText, type);

        // An empty stored string is replaced by an empty list whatever Gson returned for it, so
        // later size checks always have a list to read.
        if(restoredText == null || restoredText.length() == 0)
        {
            contactTemp = new ArrayList<Contact>();
        }

        this.contactList = contactTemp;

        if(contactList.size() > 0)
        {
            for(int i = 0 ; i < contactList.size() ; i++)
            {
                // Only digits, dots and plus signs are kept, and entries left with nothing are
                // skipped. For example, "(555) 123-4567" and "555.987.6543" become
                // "5551234567; 555.987.6543".
                String phoneNumber = contactList.get(i).getPhoneNumber().replaceAll("[^\\d.+]", "").trim();
                if(phoneNumber.length() > 0)
                {
                    if(contactListString.length() > 0)
                    {
                        contactListString += "; ";
                    }
                    contactListString += phoneNumber;
                }
            }
        }
    }

    /*
    * NAVIGATION BUTTONS
    * */
    public void btnNext(View v)
    {
        // Unlike btnFinish, this opens the post description on top of this screen without clearing
        // the task.
        goToMyPost();
    }

    public void goToMyPost()
    {
        Intent myIntent = new Intent(this, Post_Description.class);
        myIntent.putExtra("ID", getIntent().getExtras().getString("postID"));
        myIntent.putExtra("PostStatus", getIntent().getExtras().getString("postStatus"));
        startActivity(myIntent);
    }

    public void GoToMakePayment(View v)
    {
        Intent myIntent = new Intent(this, Payment_MakePayment.class);
        startActivity(myIntent);
    }

    public void GoToMyPosts(View v)
    {
        Intent myIntent = new Intent(this, Post_ViewAllPosts.class);
        startActivity(myIntent);
    }

    public void GoToMyBids(View v)
    {
        Intent myIntent = new Intent(this, Bid_ViewMyBids.class);
        startActivity(myIntent);
    }

    public void GoToDashboard(View v)
    {
        // Both calls take effect after this method returns, so the Dashboard opens while this
        // activity closes.
        finish();
        Intent myIntent = new Intent(this, Dashboard.class);
        startActivity(myIntent);
    }

    public void GoToNewPost(View v)
    {
        Intent myIntent = new Intent(this, Post_AddNew.class);
        startActivity(myIntent);
    }

    public void GoToPlaceBid(View v)
    {
        SharedPreferences settings = getSharedPreferences("AppData", Context.MODE_PRIVATE);
        // Only the exact value "MAP" opens the live map; a missing or any other value opens the
        // list search.
        String screen = settings.getString("DefaultSearchScreen", "LIST");

        if(screen.equals("MAP")) {
            Intent myIntent = new Intent(this, Bid_SearchBidsLiveMap.class);
            startActivity(myIntent);
        }
        else{
            Intent myIntent = new Intent(this, Bid_SearchBids.class);
            startActivity(myIntent);
        }
    }

    public void GoToMessaging(View v)
    {
        Intent myIntent = new Intent(this, Message_Dashboard.class);
        startActivity(myIntent);
    }

    public void GoToSettings(View v)
    {
        Intent myIntent = new Intent(this, Settings_Menu.class);
        startActivity(myIntent);
    }

    /**
     * Adds equal gaps around grid cells. With includeEdge, the outer edges get a full gap too.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Integer arithmetic multiplies before dividing. With the one column and 5dp spacing used
         * here (about 10px at density 2), each row gets 10px left, right and below, and only
         * position 0 gets 10px above.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without the edge option, column 0's left offset and the last column's right
                // offset come to zero, and only rows after the first get a top gap.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Converting dp to pixel
     */
    private int dpToPx(int dp) {
        // applyDimension scales by the display density, and rounding gives the nearest whole
        // pixel; for example, 5dp at density 2.75 is 13.75, which becomes 14.
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * The spinner is stopped first. The same intent is then started again, so onCreate re-runs
     * with the original extras, reloads the stored contacts and resets the reminder flags.
     */
    @Override
    public void onRefresh()
    {
        swipeLayout.setRefreshing(false);
        finish();
        startActivity(getIntent());
        finish();
    }
}

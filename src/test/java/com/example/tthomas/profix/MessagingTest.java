/*
 * Robolectric tests for messaging between two users about one post: Firebase chat threads, the
 * messages home lists and tabs, server-kept chat rooms and pushes, contact requests, photos,
 * calendar events from dates in messages, refused pre-bid text and suggested replies. @Before
 * makes a customer, a user with both roles and a post by the customer. enter signs a user in and
 * records their Firebase uid, which chatWith and stored need, so each user must enter before being
 * chatted with, and whoever entered last is the sender. Each user's copy of a thread lives under
 * ChatMessages/owner/post/other; stored and read fetch data with a single-value listener and an
 * idle main looper.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagingTest extends AppTest {

    /**
     * Made anew for every test; firebaseId stays unset until enter signs that user in.
     */
    private Data.User alice, bob;
    private Data.Post post;

    @Before
    public void twoUsersAndAPost() {
        alice = account("alice", "secret1", true, false);
        bob = account("bob", "secret1", true, true);
        // The category id comes from the server's name lookup, so the suggested-replies test can
        // cache the same id as Plumbing.
        post = server.data.newPost(alice.id);
        post.title = "Fix the sink";
        // Address and city reappear in the refused site-address text and in the poster's suggested
        // reply, joined by a comma.
        post.address = "12 Elm Street";
        post.city = "Springfield";
        post.categoryId = server.data.categoryId("Plumbing");
    }

    // ---- the user flows ----

    /** Bob writes about alice's post; alice finds it through the messages home and answers. */
    @Test
    public void twoUsersExchangeMessagesAboutAPost() throws Exception {
        // bob entered last, so the chat below is opened by bob as bidder to alice as poster.
        enter(alice);
        enter(bob);
        Message_Chat_Activity chat = chatWith(alice);
        send(chat, "Is the sink still leaking?");
        waitUntil(() -> shownMessages(chat).size() == 1);

        Activity home = messagesHome(alice);
        RecyclerView posts = home.findViewById(R.id.conv_list);
        // One row because only one post has messages, labelled with the post's title.
        waitUntil(() -> posts.getAdapter().getItemCount() == 1 && text(row(posts, 0), R.id.txtMessageUserName).equals("Fix the sink"));
        row(posts, 0).performClick();

        Activity forPost = top(home);
        assertEquals(Message_ForPostsDashboard.class, forPost.getClass());
        RecyclerView partners = forPost.findViewById(R.id.conv_list);
        // Partner rows read user, dash, post title; the counter 1 is bob's one unread message.
        waitUntil(() -> partners.getAdapter().getItemCount() == 1 && text(row(partners, 0), R.id.txtMessageUserName).equals("bob - Fix the sink"));
        assertEquals("1", text(row(partners, 0), R.id.unseenMessagesCounter));
        row(partners, 0).performClick();

        Message_Chat_Activity reply = (Message_Chat_Activity) top(forPost);
        waitUntil(() -> shownMessages(reply).size() == 1);
        send(reply, "Yes, since Monday");
        // From alice's side bob's message carries his name and her own reply shows as Me.
        waitUntil(() -> shownMessages(reply).equals(list("bob: Is the sink still leaking?", "Me: Yes, since Monday")));
        // Opening the thread marks bob's message seen, so the partner row's counter is hidden.
        waitUntil(() -> row(partners, 0).findViewById(R.id.unseenMessagesCounter).getVisibility() != View.VISIBLE);

        // Avatars open the user's own settings, or, for the poster, the bidder's company
        RecyclerView thread = reply.findViewById(R.id.messages_list);
        // The time text for a message sent moments ago.
        assertEquals("just now", text(row(thread, 0), R.id.time_text_layout));
        // Rows are in time order: row 1 is alice's reply, row 0 bob's message, and the company
        // intent from bob's row must carry his Firebase uid.
        row(thread, 1).findViewById(R.id.message_profile_layout).performClick();
        assertEquals(Message_Account_Settings.class.getName(), started(reply).getComponent().getClassName());
        row(thread, 0).findViewById(R.id.message_profile_layout).performClick();
        Intent company = started(reply);
        assertEquals(Company_Display.class.getName(), company.getComponent().getClassName());
        assertEquals(bob.firebaseId, company.getStringExtra("firebaseID"));

        // bob signs in again, so the same thread is read from his side with the labels swapped.
        enter(bob);
        Message_Chat_Activity again = chatWith(alice);
        waitUntil(() -> shownMessages(again).equals(list("Me: Is the sink still leaking?", "alice: Yes, since Monday")));
        // both copies of the thread read by their owners
        for (DataSnapshot message : stored(alice, bob)) assertEquals(true, message.child("seen").getValue());
        for (DataSnapshot message : stored(bob, alice)) assertEquals(true, message.child("seen").getValue());
    }

    /** The chat, left (paused and stopped) and come back to, still shows the new messages, each once. */
    @Test
    public void chatShowsNewMessagesAfterPauseAndResume() throws Exception {
        enter(alice);
        enter(bob);
        // Built with a controller rather than launch so the lifecycle can be driven; setup runs
        // create, start and resume.
        ActivityController<Message_Chat_Activity> screen = Robolectric.buildActivity(Message_Chat_Activity.class, new Intent()
                .putExtra("user_id", alice.firebaseId).putExtra("user_name", alice.username).putExtra("post_id", post.id)).setup();
        Message_Chat_Activity chat = screen.get();
        waitUntil(() -> text(chat.getWindow().getDecorView(), R.id.txtChatUserName).equals("alice - Fix the sink"));
        send(chat, "Hello");
        waitUntil(() -> shownMessages(chat).equals(list("Me: Hello")));
        // A full leave-and-return cycle; a listener attached again on resume would show each new
        // message twice, which the exact list below rules out.
        screen.pause().stop().restart().start().resume();
        send(chat, "Still there?");
        waitUntil(() -> shownMessages(chat).equals(list("Me: Hello", "Me: Still there?")));
    }

    /** The users tab lists each partner with the latest post talked about and its unread count. */
    @Test
    public void chatsByUserListPartnersWithUnreadCounts() throws Exception {
        enter(alice);
        enter(bob);
        // Two chats opened in turn, one message each, both in the same thread, so the partner's
        // unread count reaches 2.
        send(chatWith(alice), "Hello");
        send(chatWith(alice), "Are you there?");

        Activity home = messagesHome(alice);
        ((TabLayout) home.findViewById(R.id.message_tabs)).getTabAt(1).select();
        // Tab 1 holds the per-user list inside a pager whose page appears after selection, hence
        // the wait for the list view.
        ViewPager pager = home.findViewById(R.id.message_users_pager);
        waitUntil(() -> pager.getVisibility() == View.VISIBLE && home.findViewById(R.id.users_conv_list) != null);
        RecyclerView users = home.findViewById(R.id.users_conv_list);
        waitUntil(() -> users.getAdapter().getItemCount() == 1 && text(row(users, 0), R.id.txtMessageTitle).equals("Fix the sink"));
        assertEquals("bob", text(row(users, 0), R.id.txtMessageUserName));
        waitUntil(() -> text(row(users, 0), R.id.unseenMessagesCounter).equals("2"));

        row(users, 0).performClick();
        Message_Chat_Activity chat = (Message_Chat_Activity) top(home);
        waitUntil(() -> shownMessages(chat).size() == 2);
        waitUntil(() -> row(users, 0).findViewById(R.id.unseenMessagesCounter).getVisibility() != View.VISIBLE);
    }

    /** Without Firebase the server keeps the threads; the home lists them as rooms. */
    @Test
    public void serverChatRoomsWithUnreadCountsAndPushes() throws Exception {
        enter(alice);
        enter(bob);
        // A static switch, restored in finally so later tests run with Firebase again.
        Utils_Main.USE_FIREBASE = false;
        try {
            // Without Firebase the chat is addressed by the server id, not the Firebase uid.
            Message_Chat_Activity chat = launch(Message_Chat_Activity.class, new Intent()
                    .putExtra("user_id", alice.id).putExtra("user_name", "alice").putExtra("post_id", post.id));
            // The other user's guid must be known before a message can be sent.
            waitUntil(() -> chat.oppGUID != null && chat.oppGUID.length() > 0);
            send(chat, "Hello from the server chat");
            waitUntil(() -> shownMessages(chat).equals(list("Me: Hello from the server chat")));

            Activity home = messagesHome(alice);
            RecyclerView rooms = home.findViewById(R.id.message_rooms_list);
            waitUntil(() -> rooms.getAdapter().getItemCount() == 1);
            // Rooms label the partner as name and colon.
            assertEquals("bob:", text(row(rooms, 0), R.id.txtMessageUserName));
            assertEquals("Fix the sink", text(row(rooms, 0), R.id.txtMessageTitle));
            assertEquals("1", text(row(rooms, 0), R.id.unseenMessagesCounter));
            row(rooms, 0).performClick();

            Message_Chat_Activity room = (Message_Chat_Activity) top(home);
            waitUntil(() -> shownMessages(room).equals(list("bob: Hello from the server chat")));
            // the server's times are in seconds
            assertEquals("just now", text(row(room.findViewById(R.id.messages_list), 0), R.id.time_text_layout));

            // a push for the open chat is added to it; one for another chat becomes a notification
            push(bob.id, post.id, "On my way");
            waitUntil(() -> shownMessages(room).size() == 2 && shownMessages(room).get(1).equals("bob: On my way"));
            // A post id with no open room; exactly one notification afterwards also shows that the
            // first push raised none.
            push(bob.id, "5999", "Other post");
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("Other post", shadowOf(shown.get(0)).getContentText());

            // read now: the room has no unread message left
            Activity home2 = launch(Message_Dashboard.class, new Intent());
            RecyclerView rooms2 = home2.findViewById(R.id.message_rooms_list);
            waitUntil(() -> rooms2.getAdapter().getItemCount() == 1);
            // GONE rather than INVISIBLE once the room has been read.
            assertEquals(View.GONE, row(rooms2, 0).findViewById(R.id.unseenMessagesCounter).getVisibility());
        } finally {
            Utils_Main.USE_FIREBASE = true;
        }
    }

    /** Bob finds alice among all users and asks; alice accepts from her requests. */
    @Test
    public void contactRequestSentAndAccepted() throws Exception {
        enter(alice);
        Activity home = messagesHome(bob);
        // bob, signed in here, opens the list of all users.
        home.findViewById(R.id.btnAllUsers).performClick();
        Activity allUsers = top(home);
        RecyclerView users = allUsers.findViewById(R.id.recycler_view_Users_List);
        waitUntil(() -> users.getAdapter().getItemCount() == 2);
        // Of the two rows, the loop keeps the last one that is both visible and of non-zero height
        // and clicks it as alice's row.
        View aliceRow = null;
        for (int i = 0; i < 2; i++) {
            if (row(users, i).getVisibility() == View.VISIBLE && row(users, i).getLayoutParams().height != 0) aliceRow = row(users, i);
        }
        aliceRow.performClick();

        Message_Profile_Friends profile = (Message_Profile_Friends) top(allUsers);
        TextView request = profile.findViewById(R.id.profile_send_req_btn);
        waitUntil(() -> request.getText().toString().equals("Send Friend Request"));
        request.performClick();
        assertEquals("Friend request sent", latestToast());
        // A request is stored under Friend_Req/receiver/sender with a date.
        waitUntil(() -> read("Friend_Req/" + alice.firebaseId + "/" + bob.firebaseId + "/date") != null);

        // The controller is kept so this requests screen can be closed at the end.
        ActivityController<Message_Dashboard> aliceMessages = messagesHomeToClose(alice);
        Activity aliceHome = aliceMessages.get();
        ((TabLayout) aliceHome.findViewById(R.id.message_tabs)).getTabAt(2).select();
        // Tab 2 lists incoming requests, created after selection, hence the wait.
        waitUntil(() -> aliceHome.findViewById(R.id.friends_list) != null);
        RecyclerView requests = aliceHome.findViewById(R.id.friends_list);
        waitUntil(() -> requests.getAdapter().getItemCount() == 1 && text(row(requests, 0), R.id.txtMessageUserName).equals("bob"));
        row(requests, 0).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The first option of the request's menu opens the requester's profile.
        shadowOf(options).clickOnItem(0);

        Message_Profile_Friends bobsProfile = (Message_Profile_Friends) top(aliceHome);
        TextView accept = bobsProfile.findViewById(R.id.profile_send_req_btn);
        waitUntil(() -> accept.getText().toString().equals("Accept Friend Request"));
        accept.performClick();
        // Accepting removes the request and writes a Friends record.
        waitUntil(() -> read("Friend_Req/" + alice.firebaseId + "/" + bob.firebaseId) == null);
        assertNotNull(read("Friends/alice@mail,example/bob@mail,example"));

        // reopened, each profile knows they are contacts (Utils_Firebase.isFriend)
        Message_Profile_Friends reopened = launch(Message_Profile_Friends.class, bobsProfile.getIntent());
        waitUntil(() -> ((TextView) reopened.findViewById(R.id.profile_send_req_btn)).getText().toString().equals("Friends"));
        reopened.findViewById(R.id.profile_send_message_btn).performClick();
        // Send Message starts a chat with bob's uid and the name his profile shows.
        Intent chat = shadowOf(reopened).getNextStartedActivity();
        assertEquals(bob.firebaseId, chat.getStringExtra("user_id"));
        assertEquals(text(reopened.getWindow().getDecorView(), R.id.profile_displayName), chat.getStringExtra("user_name"));

        // with the requests list closed, a requester's record changing shows nothing and breaks nothing
        aliceMessages.pause().stop().destroy();
        org.robolectric.shadows.ShadowToast.reset();
        FirebaseDatabase.getInstance().getReference().child("Customers").child(bob.firebaseId).child("Device_Token").setValue("another-device");
        settle();
        assertNull(latestToast());
    }

    /** A request's "Send Message" begins a chat without a post; the other user finds it in their list and reads it. */
    @Test
    public void aChatBegunFromARequestReadsOnBothSides() throws Exception {
        enter(alice);
        enter(bob);
        // The request is written straight into Firebase instead of being sent through the app.
        FirebaseDatabase.getInstance().getReference().child("Friend_Req").child(alice.firebaseId).child(bob.firebaseId)
                .child("date").setValue("12/17/2026 9:00 AM");
        Activity home = messagesHome(alice);
        ((TabLayout) home.findViewById(R.id.message_tabs)).getTabAt(2).select();
        waitUntil(() -> home.findViewById(R.id.friends_list) != null);
        RecyclerView requests = home.findViewById(R.id.friends_list);
        waitUntil(() -> requests.getAdapter().getItemCount() == 1 && text(row(requests, 0), R.id.txtMessageUserName).equals("bob"));
        row(requests, 0).performClick();
        // Option 1 of the request's menu begins a chat with no post, titled Direct Message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Message_Chat_Activity chat = (Message_Chat_Activity) top(home);
        waitUntil(() -> text(chat.getWindow().getDecorView(), R.id.txtChatUserName).equals("bob - Direct Message"));
        send(chat, "Hi Bob");
        send(chat, "Can you look at my sink?");
        waitUntil(() -> shownMessages(chat).size() == 2);

        Activity bobsHome = messagesHome(bob);
        ((TabLayout) bobsHome.findViewById(R.id.message_tabs)).getTabAt(1).select();
        // bob finds the chat in his per-user tab, titled Direct Message with alice as partner.
        waitUntil(() -> bobsHome.findViewById(R.id.users_conv_list) != null);
        RecyclerView users = bobsHome.findViewById(R.id.users_conv_list);
        waitUntil(() -> users.getAdapter().getItemCount() == 1 && text(row(users, 0), R.id.txtMessageTitle).equals("Direct Message"));
        assertEquals("alice", text(row(users, 0), R.id.txtMessageUserName));
        row(users, 0).performClick();
        Message_Chat_Activity reply = (Message_Chat_Activity) top(bobsHome);
        waitUntil(() -> shownMessages(reply).equals(list("alice: Hi Bob", "alice: Can you look at my sink?")));
    }

    /** A picked photo goes to storage and into both copies of the thread as an image message. */
    @Test
    public void sendAPhoto() throws Exception {
        enter(alice);
        enter(bob);
        Message_Chat_Activity chat = chatWith(alice);
        // The add button asks for a picture through a chooser started for result.
        chat.findViewById(R.id.chat_add_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        // A temp file of five bytes is returned as the picked picture.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After the upload the chat finishes and starts itself anew, so the new screen is taken
        // from what the old one started.
        waitUntil(chat::isFinishing);

        Message_Chat_Activity restarted = (Message_Chat_Activity) top(chat);
        waitUntil(() -> shownMessages(restarted).size() == 1);
        assertEquals(View.VISIBLE, row(restarted.findViewById(R.id.messages_list), 0).findViewById(R.id.message_image_layout).getVisibility());
        for (Data.User owner : new Data.User[]{alice, bob}) {
            // For each owner the copy is the thread with the other user; both hold one image
            // message whose text is a storage address named after the message's key.
            DataSnapshot image = stored(owner, owner == bob ? alice : bob).get(0);
            assertEquals("image", image.child("type").getValue());
            assertTrue(image.child("message").getValue().toString().endsWith("/message_images/" + image.getKey() + ".jpg"));
        }
    }

    /** "tomorrow at 5pm" is offered as a calendar event at that time. */
    @Test
    public void dateInAMessageOffersACalendarEvent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        enter(alice);
        enter(bob);
        Message_Chat_Activity chat = chatWith(alice);
        send(chat, "Can you come tomorrow at 5pm?");

        // Expected start: tomorrow at 17:00:00.000 local time, with the end one hour, 3,600,000
        // ms, later.
        Calendar five = Calendar.getInstance();
        five.add(Calendar.DATE, 1);
        five.set(Calendar.HOUR_OF_DAY, 17);
        five.set(Calendar.MINUTE, 0);
        five.set(Calendar.SECOND, 0);
        five.set(Calendar.MILLISECOND, 0);
        // Checked on bob's copy, bob being the sender.
        waitUntil(() -> stored(bob, alice).size() == 1);
        DataSnapshot message = stored(bob, alice).get(0);
        assertEquals(true, message.child("canCreateEventInCalendar").getValue());
        assertEquals(five.getTimeInMillis(), message.child("eventStartTime").getValue());
        assertEquals(five.getTimeInMillis() + 3600000L, message.child("eventEndTime").getValue());

        // The offer comes as a snackbar action.
        TextView action = chat.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Add to Calendar", action.getText().toString());

        // the phone has one calendar; the event goes into it, then to the server with the message's id
        RoboCursor calendars = new RoboCursor();
        // One calendar, id 3 named Home, answers the calendars query.
        calendars.setColumnNames(Arrays.asList("_id", "calendar_displayName"));
        calendars.setResults(new Object[][]{{3L, "Home"}});
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.setCursor(Uri.parse("content://com.android.calendar/calendars"), calendars);
        action.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the start as M/d/y h:mm a.
        assertEquals(new SimpleDateFormat("M/d/y h:mm a").format(five.getTime()), ((TextView) dialog.findViewById(R.id.calendar_start_datetime)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first insert is the event, with the start time and the single calendar's id 3.
        ContentValues event = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(five.getTimeInMillis(), event.get(CalendarContract.Events.DTSTART));
        assertEquals(3L, ((Number) event.get(CalendarContract.Events.CALENDAR_ID)).longValue());
        waitUntil(() -> "Updated calendar".equals(latestToast()));
    }

    // ---- the rules they rest on ----

    /** Texts picked in Contact_SendTexts for "Messages" open in the phone's SMS app on arrival. */
    @Test
    public void messagesHomeHandsPickedPhonesToTheSmsApp() throws Exception {
        enter(alice);
        // The extras hold semicolon-separated phone numbers and a text; opening the home with them
        // starts an ACTION_VIEW intent carrying them as address and sms_body.
        Activity home = launch(Message_Dashboard.class, new Intent()
                .putExtra("sendSMStoPhones", "5551234567; 5557654321").putExtra("templateText", "See my post"));
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("5551234567; 5557654321", sms.getStringExtra("address"));
        assertEquals("See my post", sms.getStringExtra("sms_body"));
    }

    /** Before a bid is accepted, contact details are refused; the refused text is not sent. */
    @Test
    public void bannedTextIsRefusedBeforeABidIsAccepted() throws Exception {
        enter(alice);
        enter(bob);
        Message_Chat_Activity chat = chatWith(alice);
        // An e-mail address, a phone number and a chat app name, each refused on its own.
        String[] refused = {"mail me at bob.fixer@example.com", "call 555-123-4567", "find me on whatsapp"};
        for (String text : refused) {
            send(chat, text);
            assertEquals("No mention of chat apps or email domains allowed in pre-bid messages!", latestToast());
            // The refused text stays in the box.
            assertEquals(text, chat.<EditText>findViewById(R.id.chat_message_view).getText().toString());
        }
        // Nothing was written anywhere under ChatMessages.
        assertNull(read("ChatMessages"));

        // the poster may not give the site's address either
        enter(alice);
        Message_Chat_Activity poster = chatWith(bob);
        // Lower case still matches the post's address.
        send(poster, "It is at 12 elm street, second floor");
        assertEquals("Site address and personal info is not allowed in pre-bids messages!", latestToast());

        // once the bid is accepted, anything goes
        server.data.newBid(post.id, bob.id).state = "accepted";
        Message_Chat_Activity accepted = chatWith(bob);
        send(accepted, "It is at 12 Elm Street, call 555-123-4567");
        // One message in alice's copy shows the text went through.
        waitUntil(() -> stored(alice, bob).size() == 1);
    }

    /** The post's summary sets the suggested replies (trade, site address) and then the thread loads, cached trades or not. */
    @Test
    public void suggestedRepliesFollowThePost() throws Exception {
        enter(alice);
        enter(bob);
        // One message first, so the chats opened later have a thread to load.
        send(chatWith(alice), "Hello");
        appData().edit().remove("CategoryHashMap").commit(); // no trades cached (the dashboard caches them)
        Message_Chat_Activity chat = chatWith(alice);
        waitUntil(() -> shownMessages(chat).size() == 1);
        // Pills are read as text; without cached trades only the general replies appear, starting
        // with the availability question.
        String offered = shownTexts(chat.findViewById(R.id.cannedResponseOptions));
        assertTrue(offered, offered.startsWith("Is this job still available?\n"));
        assertFalse(offered, offered.contains("septic"));

        // Caching the post's category id as Plumbing adds trade-specific replies.
        appData().edit().putString("CategoryHashMap", "{\"" + post.categoryId + "\":\"Plumbing\"}").commit();
        Message_Chat_Activity plumbing = chatWith(alice);
        waitUntil(() -> shownTexts(plumbing.findViewById(R.id.cannedResponseOptions)).contains("Do you have a septic tank?\n"));
        // a pill's text goes into the message box
        plumbing.findViewById(R.id.cannedResponseOptions).findViewWithTag(0).performClick();
        assertEquals("Is this job still available?", text(plumbing.getWindow().getDecorView(), R.id.chat_message_view).trim());

        enter(alice);
        server.data.newBid(post.id, bob.id).state = "accepted";
        // With the bid accepted, the poster is offered the site address.
        Message_Chat_Activity poster = chatWith(bob);
        waitUntil(() -> shownTexts(poster.findViewById(R.id.cannedResponseOptions))
                .contains("The job site is located at 12 Elm Street, Springfield\n"));
    }

    /** Dates in messages: whole weekday words only, "next" weekdays, noon and 12 o'clock times. */
    @Test
    public void datesFoundInMessages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        enter(alice);
        enter(bob);
        Message_Chat_Activity chat = chatWith(alice);

        Calendar today = Calendar.getInstance();
        // Days since Monday from DAY_OF_WEEK (Sunday 1 to Saturday 7): Monday gives (2+5)%7 = 0,
        // Sunday (1+5)%7 = 6, Wednesday (4+5)%7 = 2.
        int sinceMonday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // 7 - sinceMonday reaches next week's Monday and adding 6 its Sunday: from a Wednesday, 7
        // - 2 + 6 = 11 days ahead at 15:00.
        assertEquals(at(7 - sinceMonday + 6, 15, 0), eventStart(chat, "next sunday at 3pm"));
        // Next week's Tuesday: from a Wednesday, 7 - 2 + 1 = 6 days ahead at 09:00.
        assertEquals(at(7 - sinceMonday + 1, 9, 0), eventStart(chat, "how about next tuesday at 9am"));
        // noon is 12:00, and 12:30 pm stays at 12:30, not 00:30.
        assertEquals(at(1, 12, 0), eventStart(chat, "tomorrow at noon"));
        assertEquals(at(1, 12, 30), eventStart(chat, "tomorrow 12:30 pm"));
        // 7 - sinceMonday lies in 1 to 7, so on a Monday a bare monday means seven days ahead,
        // never today.
        int toMonday = (7 - sinceMonday) == 0 ? 7 : 7 - sinceMonday;
        assertEquals(at(toMonday, 10, 0), eventStart(chat, "monday at 10am"));
        // When no date is found the start is stored as 0; money contains mon but is not a weekday
        // word.
        assertEquals(0L, eventStart(chat, "the money is fine"));
    }

    // ---- helpers ----

    /** Signs in on the launcher (the first time also makes the Firebase account); gives the Dashboard. */
    private Activity enter(Data.User user) throws Exception {
        org.robolectric.shadows.ShadowToast.reset(); // signIn waits for a toast or the launcher to finish
        signIn(user.email, "secret1");
        Intent first = null;
        // Drains every started intent and keeps the first with a component, so later reads of the
        // list see only what the dashboard starts.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (first == null && intent.getComponent() != null) first = intent;
        }
        // The latest toast goes into the failure message to show why sign-in opened nothing.
        assertNotNull("sign-in of " + user.username + ": " + latestToast(), first);
        // Launched by class name, so whichever dashboard the sign-in chose is the one returned.
        Activity dashboard = launch(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first);
        // what sign-up tells the server
        user.firebaseId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        return dashboard;
    }

    /** The screen the given one started last (the one on top), started as Android would. */
    private Activity top(Activity from) throws Exception {
        // Whichever class the intent names is launched with that intent.
        Intent last = started(from);
        return launch(Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class), last);
    }

    private static Intent started(Activity from) {
        Intent last = null;
        // Drains the given activity's started intents and keeps the last one with a component;
        // fails when there is none.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) last = intent;
        }
        assertNotNull("no screen started; toast: " + latestToast(), last);
        return last;
    }

    /** Signs in and opens the messages home from the Dashboard's bottom bar. */
    private Activity messagesHome(Data.User user) throws Exception {
        return messagesHomeToClose(user).get();
    }

    /** The messages home as messagesHome opens it, with the controller that can close it. */
    private ActivityController<Message_Dashboard> messagesHomeToClose(Data.User user) throws Exception {
        Activity dashboard = enter(user);
        // the bottom bar's android:onClick handler
        dashboard.getClass().getMethod("GoToMessaging", View.class).invoke(dashboard, (View) null);
        Intent home = started(dashboard);
        assertEquals(Message_Dashboard.class.getName(), home.getComponent().getClassName());
        // setup runs create, start and resume with the intent the bottom bar sent.
        return Robolectric.buildActivity(Message_Dashboard.class, home).setup();
    }

    /** The chat as Bid_NewBidCompleted opens it for a bidder (and the poster's screens for the poster). */
    private Message_Chat_Activity chatWith(Data.User other) throws Exception {
        // The other user must have entered so their firebaseId is set; the post is the test post.
        Message_Chat_Activity chat = launch(Message_Chat_Activity.class, new Intent()
                .putExtra("user_id", other.firebaseId).putExtra("user_name", other.username).putExtra("post_id", post.id));
        // The header reads username, dash, post title once the post summary has loaded.
        waitUntil(() -> text(chat.getWindow().getDecorView(), R.id.txtChatUserName).equals(other.username + " - Fix the sink"));
        return chat;
    }

    private void send(Message_Chat_Activity chat, String text) throws Exception {
        chat.<EditText>findViewById(R.id.chat_message_view).setText(text);
        chat.findViewById(R.id.chat_send_button).performClick();
        // Idling lets the send click's work, or its refusal toast, finish before the caller
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private long eventStart(Message_Chat_Activity chat, String text) throws Exception {
        // Reads bob's copy of the thread with alice, so bob must be the sender in the open chat.
        int before = stored(bob, alice).size();
        send(chat, text);
        waitUntil(() -> stored(bob, alice).size() == before + 1);
        // Ordered by time, so the new message sits at index before; the value is read through
        // Number since Firebase gives a Long.
        return ((Number) stored(bob, alice).get(before).child("eventStartTime").getValue()).longValue();
    }

    /**
     * Local time the given days ahead at hour:minute, with seconds and milliseconds zeroed; at(1,
     * 12, 30) is tomorrow at 12:30:00.000.
     */
    private static long at(int days, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** Plays the push service: a chat push from the user on the post. */
    private void push(String fromUserID, String postID, String text) {
        // Every extra is a string, as push data arrives; the calendar flag 0 and empty event times
        // mean no event.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), FirebaseMessagingService.class)
                .putExtra("type", "text").putExtra("fromUserID", fromUserID).putExtra("fromUserName", "bob")
                .putExtra("postID", postID).putExtra("canCreateEventInCalendar", "0")
                .putExtra("eventStartTime", "").putExtra("eventEndTime", "").putExtra("text", text);
        // Run directly, since Robolectric does not start services by itself.
        Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    /** The chat's rows as "sender: text" ("Me" for the user's own), oldest first. */
    private static List<String> shownMessages(Message_Chat_Activity chat) {
        RecyclerView list = chat.findViewById(R.id.messages_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Own messages use the right-hand layout; other rows carry the sender's name.
            boolean mine = row.getId() == R.id.message_single_layout_right;
            shown.add((mine ? "Me" : text(row, R.id.name_text_layout)) + ": " + text(row, R.id.message_text_layout));
        }
        return shown;
    }

    private static View row(RecyclerView list, int position) {
        // Measured and laid out to a 1080 by 10000 box so the list binds a holder for each row;
        // findViewHolderForAdapterPosition gives null for a position not bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> list(String... items) {
        List<String> list = new ArrayList<>();
        // A plain ArrayList, so List.equals compares element by element with shownMessages.
        for (String item : items) list.add(item);
        return list;
    }

    /** The owner's copy of the thread with the other user on the post, in time order. */
    private List<DataSnapshot> stored(Data.User owner, Data.User other) {
        // A one-slot array lets the anonymous listener hand the snapshot back.
        DataSnapshot[] thread = new DataSnapshot[1];
        // orderByChild on time puts the copy in send order.
        FirebaseDatabase.getInstance().getReference().child("ChatMessages").child(owner.firebaseId).child(post.id)
                .child(other.firebaseId).orderByChild("time").addListenerForSingleValueEvent(listener(thread));
        // Idling delivers the listener's callback before the snapshot is read.
        idle();
        List<DataSnapshot> messages = new ArrayList<>();
        // An empty thread gives an empty list.
        for (DataSnapshot message : thread[0].getChildren()) messages.add(message);
        return messages;
    }

    /** The value at the path in the Firebase stand-in. */
    private static Object read(String path) {
        DataSnapshot[] snapshot = new DataSnapshot[1];
        // child accepts a slash-separated path, so read takes whole paths such as
        // Friend_Req/receiver/sender/date.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(listener(snapshot));
        idle();
        // A location with no data gives null, which tests assert for a removed request and for an
        // untouched ChatMessages.
        return snapshot[0].getValue();
    }

    private static ValueEventListener listener(DataSnapshot[] into) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                into[0] = dataSnapshot;
            }

            // onCancelled leaves the slot null.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

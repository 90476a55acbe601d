/*
 * Robolectric tests that sign users of each role in against server data seeded per test, then
 * check which dashboard opens and what it shows: post, bid and credit figures, subscription checks
 * against billing, tutorial and reminder dialogs, shared-post links, shortcuts, the bottom bar and
 * the unread badge. Each test seeds users, posts and bids through server.data, signs in with
 * signInAs, then waits with waitForFigures before asserting, because the dashboard fills its
 * labels and preferences asynchronously. The helpers take screens off Robolectric's shared list of
 * started intents, so each check reads only the intents started since the last one was taken.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import standin.server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardsTest extends AppTest {

    /** A user of the given roles, in Springfield, IL, with a picture on the server. */
    private Data.User user(String name, boolean customer, boolean vendor) {
        // City and state feed the location label, which the first test expects as the two joined
        // by a comma and a space; the picture path is the same files/<name>.jpg that the thumbnail
        // test points Firebase at.
        Data.User user = account(name, "secret1", customer, vendor);
        user.city = "Springfield";
        user.state = "IL";
        user.picture = "files/" + name + ".jpg";
        return user;
    }

    /** Signs in and starts the screen on top of what the launcher started (Android shows only that one). */
    private Activity signInAs(Data.User user) throws Exception {
        // The default start intent carries only attemptLogin set to NO; the shared-link test
        // passes its own ACTION_VIEW intent through the two-argument form instead.
        return signInAs(new Intent().putExtra("attemptLogin", "NO"), user);
    }

    private Activity signInAs(Intent start, Data.User user) throws Exception {
        signIn(start, user.email, user.password);
        // The first intent with a component is kept, then every remaining one is drained, so later
        // calls to started() in a test see only screens opened after the dashboard came up.
        Intent top = started();
        while (started() != null) continue;
        // The class is loaded by name from the kept intent, so whichever of Dashboard,
        // DashboardCustomer or DashboardVendor the sign-in chose is the one launched, with that
        // same intent and its extras.
        return launch(Class.forName(top.getComponent().getClassName()).asSubclass(Activity.class), top);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private void waitForFigures(final Activity dashboard) throws Exception {
        // Both conditions are needed: a filled name label shows the profile has loaded, and a
        // non-empty LastLoadedTradeCat shows the category load has written its day stamp, which
        // the version-check test expects to be today in dd-MMM-yyyy form.
        waitUntil(() -> text(dashboard, R.id.lblUserName).length() > 0 && !appData().getString("LastLoadedTradeCat", "").isEmpty());
    }

    /** The tutorial or reminder dialog showing, if any (not the progress dialog). */
    private static AlertDialog shownDialog() {
        AlertDialog found = null;
        // Every dialog Robolectric has recorded is scanned and the last one still showing wins, so
        // a dismissed earlier tutorial page is not returned; ProgressDialog is excluded explicitly
        // because it is itself an AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) found = (AlertDialog) dialog;
        }
        // Null when no such dialog is up, which several tests assert for screens that must stay
        // quiet.
        return found;
    }

    /** Clicks the dialog's button (OK or Cancel) and gives the dialog shown next, or null. */
    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the dismissal and shows any dialog the click handler opens
        // next, so shownDialog sees the new state rather than the clicked dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shownDialog();
    }

    /** The titles of the dialogs shown one after the other while OK is clicked. */
    private static String pages() {
        // A dialog must already be showing. Example: four tutorial pages give "Quick Overview,
        // Posts, Bids, Credits and Subscriptions", and the loop ends when OK on the last page
        // leaves no dialog up.
        AlertDialog dialog = shownDialog();
        StringBuilder pages = new StringBuilder(title(dialog));
        while ((dialog = click(dialog, DialogInterface.BUTTON_POSITIVE)) != null) pages.append(", ").append(title(dialog));
        return pages.toString();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** The screen started last (permission requests aside), taken off the list, or null. */
    private Intent started() {
        Intent intent;
        // Intents without a component, such as implicit permission requests, are taken off the
        // list too; the result is null once the list is empty.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static String today(String pattern) {
        // Uses the default locale and time zone, the same ones in effect when the app writes its
        // day stamps during the run.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    // Each role signs in and lands on its own dashboard with the figures the server computed
    @Test
    public void eachRoleLandsOnItsDashboardWithServerFigures() throws Exception {
        // Three accounts, one per role combination; only vic gets credits, so pat's credit label
        // must read 0.
        Data.User both = user("pat", true, true), customer = user("cora", true, false), vendor = user("vic", false, true);
        vendor.credits = 7;
        // cora owns two posts, but one is marked deleted, so her post figure is 1; pat owns one
        // post of his own.
        Data.Post post = server.data.newPost(customer.id);
        server.data.newPost(customer.id).deleted = true;
        server.data.newPost(both.id);
        // Both bids are on cora's post: vic's accepted one and pat's open one. So pat has 1 bid,
        // cora has 2 bids on her posts, and vic has 1 bid that is also his one accepted bid.
        server.data.newBid(post.id, vendor.id).state = "accepted";
        server.data.newBid(post.id, both.id);

        Activity dashboard = signInAs(both);
        assertEquals(Dashboard.class, dashboard.getClass());
        waitForFigures(dashboard);
        assertEquals("Pat pat", text(dashboard, R.id.lblUserName));
        assertEquals("Springfield, IL", text(dashboard, R.id.lblLocation));
        assertEquals("1", text(dashboard, R.id.lblPostCount));
        assertEquals("1", text(dashboard, R.id.lblBidCount));
        assertEquals("0", text(dashboard, R.id.lblFixItCreditCount));

        // Signed out first so the next sign-in does not start with pat still the current Firebase
        // user.
        FirebaseAuth.getInstance().signOut();
        dashboard = signInAs(customer);
        assertEquals(DashboardCustomer.class, dashboard.getClass());
        waitForFigures(dashboard);
        assertEquals("Pat cora", text(dashboard, R.id.lblUserName));
        assertEquals("1", text(dashboard, R.id.lblPostCount));
        // the bids placed on her posts
        assertEquals("2", text(dashboard, R.id.lblBidCount));
        // The heading tells the role layouts apart: customers see MY POSTS in this view, vendors
        // MY BIDS in the other heading.
        assertEquals("MY POSTS", text(dashboard, R.id.textView16));

        FirebaseAuth.getInstance().signOut();
        dashboard = signInAs(vendor);
        assertEquals(DashboardVendor.class, dashboard.getClass());
        waitForFigures(dashboard);
        assertEquals("Pat vic", text(dashboard, R.id.lblUserName));
        assertEquals("1", text(dashboard, R.id.lblBidCount));
        assertEquals("7", text(dashboard, R.id.lblFixItCreditCount));
        // the vendor's "posts" figure is their accepted bids
        assertEquals("1", text(dashboard, R.id.lblPostCount));
        assertEquals("MY BIDS", text(dashboard, R.id.textView15));
        // the daily trade category cache
        assertTrue(appData().getString("CategoryArrayList", "").contains("Plumbing"));
    }

    // An account the server no longer knows: the chain stops at the picture, no figures
    @Test
    public void unknownAccountShowsNoFigures() throws Exception {
        Data.User pat = user("pat", true, true);
        signInAs(pat);
        // The user is deleted only after signing in, so the Dashboard launched next starts for an
        // id the server no longer has.
        server.data.users.remove(pat.id);
        Activity dashboard = launch(Dashboard.class, new Intent());
        // The toast marks where the load stopped; the empty name label shows that no later step
        // filled the figures.
        waitUntil(() -> "Failed to Get Profile Picture".equals(latestToast()));
        assertEquals("", text(dashboard, R.id.lblUserName));
    }

    // A picture put in Firebase without its thumbnail (from another device, say): the dashboard stays up
    @Test
    public void pictureWithoutAThumbnailKeepsTheDashboardUp() throws Exception {
        Activity dashboard = signInAs(user("pat", true, true));
        waitForFigures(dashboard);
        DatabaseReference me = FirebaseDatabase.getInstance().getReference().child("Customers")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The thumbnail is cleared before the image is set, so the image change arrives with no
        // thumbnail beside it; idling then delivers both changes before the checks.
        me.child("Thumb_Image").setValue(null);
        me.child("Image").setValue("http://localhost:18080/files/pat.jpg");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dashboard.isFinishing());
        assertEquals(View.VISIBLE, view(dashboard, R.id.profilePic).getVisibility());
    }

    // A lapsed store subscription: billing answers unpaid here, so the server is told to cancel it
    @Test
    public void lapsedSubscriptionIsCancelledWhenBillingAnswersUnpaid() throws Exception {
        Data.User pat = user("pat", true, true);
        pat.subscriptionOrigin = "ANDROID";
        // Three days back is 3 × 86,400,000 = 259,200,000 ms before now, so the subscription has
        // already lapsed when the dashboard checks it.
        pat.subscriptionEnds = System.currentTimeMillis() - 3 * 86400000L;
        Activity dashboard = signInAs(pat);
        waitForFigures(dashboard);
        // The origin cleared on the server account shows the cancel reached the server.
        assertEquals("", pat.subscriptionOrigin);
        assertEquals("NO", appData().getString("isSubscribed_" + pat.id, ""));
        // The default x makes an absent key fail: the method key must be present and empty.
        assertEquals("", appData().getString("subscriptionMethod_" + pat.id, "x"));
    }

    // A running store subscription the store no longer bills is cancelled after the figures (vendor and
    // customer dashboards); one bought elsewhere stays
    @Test
    public void runningSubscriptionIsCheckedWithBilling() throws Exception {
        Data.User vendor = user("vic", false, true), customer = user("cora", true, false);
        vendor.subscriptionOrigin = customer.subscriptionOrigin = "ANDROID";
        // Nine days ahead, so the subscription is still running and only the billing answer
        // decides its fate.
        vendor.subscriptionEnds = customer.subscriptionEnds = System.currentTimeMillis() + 9 * 86400000L;
        waitForFigures(signInAs(vendor));
        // Waited for rather than asserted, because the billing check runs after the figures and
        // may finish later.
        waitUntil(() -> vendor.subscriptionOrigin.isEmpty());

        FirebaseAuth.getInstance().signOut();
        waitForFigures(signInAs(customer));
        waitUntil(() -> customer.subscriptionOrigin.isEmpty());

        FirebaseAuth.getInstance().signOut();
        // The vendor's origin was cleared in the first round and is set again to a non-store
        // value; the end date is still nine days ahead, so the dashboard keeps it and stores YES.
        vendor.subscriptionOrigin = "STRIPE";
        Activity dashboard = signInAs(vendor);
        waitForFigures(dashboard);
        assertEquals("STRIPE", vendor.subscriptionOrigin);
        assertEquals("YES", appData().getString("isSubscribed_" + vendor.id, ""));
    }

    // When the store does bill the lapsed subscription (set here by the test), it is renewed for a month
    @Test
    public void lapsedSubscriptionStillBilledIsRenewed() throws Exception {
        Data.User pat = user("pat", true, true);
        pat.subscriptionOrigin = "ANDROID";
        pat.subscriptionEnds = System.currentTimeMillis() - 3 * 86400000L;
        // The key is the default preferences file name plus a billing cache suffix, written into
        // the default preferences; its value records a purchase of productId subscription with
        // purchase time 0, so billing answers that the lapsed subscription is still billed.
        String prefs = RuntimeEnvironment.getApplication().getPackageName() + "_preferences";
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(prefs + ".subscriptions.cache.v2_6", "subscription>>>>>{\"productId\":\"subscription\",\"purchaseTime\":0}>>>>>signature").commit();
        Activity dashboard = signInAs(pat);
        waitForFigures(dashboard);
        // A month from now is at least 28 days, so 27 days leaves a margin for the shortest month
        // and for time passing during the test.
        assertTrue(pat.subscriptionEnds > System.currentTimeMillis() + 27 * 86400000L);
        assertEquals("YES", appData().getString("isSubscribed_" + pat.id, ""));
        // The next check is today plus one calendar month; Calendar clamps the day, so the 31st
        // before a 30-day month gives the 30th.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(month.getTime()), appData().getString("subscriptionCheck_" + pat.id, ""));
    }

    // The tutorial on the first run (Posts page for customers, Bids for vendors, both for both), then the
    // subscription reminder once, then nothing
    @Test
    public void tutorialThenRemindersOnce() throws Exception {
        Data.User pat = user("pat", true, true);
        signInAs(pat);
        // The first sign-in of a user with both roles pages through every tutorial page by
        // clicking OK.
        assertEquals("Quick Overview, Posts, Bids, Credits and Subscriptions", pages());
        // A second launch skips the tutorial and shows the subscription reminder instead.
        launch(Dashboard.class, new Intent());
        assertEquals("Get a Business Plan!", title(shownDialog()));
        // Cancel dismisses the reminder, and the third launch then shows no dialog at all.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        launch(Dashboard.class, new Intent());
        assertNull(shownDialog());

        // Clearing the preferences drops the seen flags, so the tutorial runs again; only the role
        // flags and UserID are put back.
        appData().edit().clear().commit();
        appData().edit().putString("IsCustomer", "YES").putString("IsVendor", "NO").putString("UserID", pat.id).commit();
        launch(DashboardCustomer.class, new Intent());
        assertEquals("Quick Overview, Posts, Credits and Subscriptions", pages());

        appData().edit().clear().commit();
        appData().edit().putString("IsCustomer", "NO").putString("IsVendor", "YES").putString("UserID", pat.id).commit();
        launch(DashboardVendor.class, new Intent());
        assertEquals("Quick Overview, Bids, Credits and Subscriptions", pages());
    }

    // The main dashboard hands a single-role user on without using up their tutorial or saved link
    @Test
    public void redirectLeavesTutorialAndLinkToTheRoleDashboard() throws Exception {
        // Preferences alone describe a customer-only user with a saved post guid; no sign-in is
        // done.
        appData().edit().putString("IsCustomer", "YES").putString("IsVendor", "NO").putString("UserID", "1000")
                .putString("savedPostID", "guid").commit();
        // Only create() runs, so the hand-off to DashboardCustomer happens in onCreate and the
        // activity is finishing right after it.
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).create().get();
        assertTrue(dashboard.isFinishing());
        assertEquals(DashboardCustomer.class.getName(), started().getComponent().getClassName());
        // The tutorial flag stays unset and the saved guid stays unconsumed, leaving both for
        // DashboardCustomer.
        assertEquals("", appData().getString("HasSeenTutorial", ""));
        assertEquals("guid", appData().getString("savedPostID", ""));
        assertNull(shownDialog());
    }

    // The store version can't be read here (no network): the check is marked done for the day, no
    // update prompt, and the trade categories are cached
    @Test
    public void versionCheckFailsQuietlyAndCategoriesAreCached() throws Exception {
        Data.User pat = user("pat", true, true);
        // Both seen flags are preset, so the final assertNull can only be about an update prompt.
        appData().edit().putString("HasSeenTutorial", "YES").putString("HasSeenSubscriptionReminder", "YES").commit();
        Activity dashboard = signInAs(pat);
        waitForFigures(dashboard);
        assertEquals(today("dd-MMM-yyyy"), appData().getString("CheckAppVersionDay", ""));
        assertEquals(today("dd-MMM-yyyy"), appData().getString("LastLoadedTradeCat", ""));
        // The map is stored as JSON keyed by category id as a string.
        assertTrue(appData().getString("CategoryHashMap", "").contains("\"10\":\"Plumbing\""));
        assertNull(shownDialog());
    }

    // A fixer opens a shared post's link, signs in and lands on the post, where a bid is placed; an unknown post opens nothing
    @Test
    public void sharedPostLinkOpensThePostAfterSignIn() throws Exception {
        Data.User vic = user("vic", false, true), cora = user("cora", true, false);
        Data.Post post = server.data.newPost(cora.id);
        // Seen flags preset so no tutorial or reminder dialog appears on the vendor dashboard.
        appData().edit().putString("HasSeenTutorial", "YES").putString("HasSeenSubscriptionReminder", "YES").commit();
        // The link's postID parameter carries the post's guid, not its id.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/sharedPost.aspx?postID=" + post.guid));
        // The manifest routes such a link to the sign-in screen, which is why it becomes
        // signInAs's start intent.
        assertEquals(SignIn_Screen.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity dashboard = signInAs(link, vic);
        assertEquals(DashboardVendor.class, dashboard.getClass());
        // The post screen is started after the dashboard comes up, so the test waits for it before
        // taking it off the list.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = started();
        // The guid from the link has been resolved to the post's id, passed as the ID extra.
        assertEquals(Bid_Description.class.getName() + "|" + post.id, intent.getComponent().getClassName() + "|" + intent.getStringExtra("ID"));
        // The default x makes the check require savedPostID to be present and emptied once used.
        assertEquals("", appData().getString("savedPostID", "x"));
        Bid_Description shared = launch(Bid_Description.class, intent);
        // The bidding controls show only once the post has loaded.
        waitUntil(() -> view(shared, R.id.bidSection).getVisibility() == View.VISIBLE);
        ((android.widget.EditText) view(shared, R.id.txtBidAmount)).setText("90");
        view(shared, R.id.btnPlaceBid).performClick();
        // With no bids before, the first bid on the server is the one just placed.
        waitUntil(() -> !server.data.bids.isEmpty());
        Data.Bid bid = server.data.bids.values().iterator().next();
        assertEquals(post.id + " " + vic.id + " 90", bid.postId + " " + bid.bidderId + " " + bid.amount);

        FirebaseAuth.getInstance().signOut();
        // An unknown guid, and attemptLogin NO this time.
        dashboard = signInAs(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/sharedPost.aspx?postID=no-such-guid"))
                .putExtra("attemptLogin", "NO"), vic);
        waitForFigures(dashboard);
        // Nothing is opened for the unknown post, and linkGoTo is left present but empty.
        assertNull(started());
        assertEquals("", appData().getString("linkGoTo", "x"));
    }

    // The dashboard shortcuts
    @Test
    public void shortcutsOpenTheirScreens() throws Exception {
        Data.User cora = user("cora", true, false);
        // Three credits should reach the wallet as the string extra 3.
        cora.credits = 3;
        Activity dashboard = signInAs(cora);
        waitForFigures(dashboard);
        // Each pair is a shortcut's exact label and the simple class name of the screen it must
        // start.
        String[][] shortcuts = {{"My Posts", "Post_ViewAllPosts"}, {"My Bids", "Bid_ViewMyBids"}, {"My Wallet", "Wallet_Dashboard"},
                {"Make Payment", "Payment_MakePayment"}, {"Calendar", "Scheduling_Calendar"}, {"Account", "Message_Account_Settings"},
                {"Find a Fixer", "Vendor_Search"}, {"Become a Fixer", "Profile_EditCustomer"}};
        for (String[] shortcut : shortcuts) {
            button(dashboard, shortcut[0]).performClick();
            // Each click's intent is taken at once, so the next iteration sees only its own.
            Intent intent = started();
            assertEquals(shortcut[0], "com.example.tthomas.profix." + shortcut[1], intent.getComponent().getClassName());
            if (shortcut[1].equals("Wallet_Dashboard")) assertEquals("3", intent.getStringExtra("CreditsRemaining"));
            if (shortcut[1].equals("Profile_EditCustomer")) assertTrue(intent.getBooleanExtra("becomeFixer", false));
        }
        assertFalse(dashboard.isFinishing());
    }

    private static View button(Activity screen, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches on case-insensitive substrings, so the exact comparison below
        // picks the view whose whole text is the label; a label with no exact match throws an
        // AssertionError naming it.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (((TextView) view).getText().toString().equals(label)) return view;
        throw new AssertionError("no button " + label);
    }

    // The bottom bar of each dashboard, by role and by the default search screen
    @Test
    public void bottomBarOpensTargetsByRole() throws Exception {
        // Rows give the role flags, the dashboard class, then the screens for NEW POST and for
        // FIND WORK under LIST and MAP. Example: a customer-only user's FIND WORK opens
        // Post_ViewAllPosts either way, while a vendor-only user's NEW POST slot opens
        // Bid_ViewMyBids.
        String[][] cases = {
                // role (customer, vendor), dashboard, NEW POST slot, FIND WORK slot (LIST, MAP)
                {"YES", "YES", "Dashboard", "Post_AddNew", "Bid_SearchBids", "Bid_SearchBidsLiveMap"},
                {"YES", "NO", "DashboardCustomer", "Post_AddNew", "Post_ViewAllPosts", "Post_ViewAllPosts"},
                {"NO", "YES", "DashboardVendor", "Bid_ViewMyBids", "Bid_SearchBids", "Bid_SearchBidsLiveMap"},
                {"YES", "YES", "DashboardVendor", "Post_AddNew", "Bid_SearchBids", "Bid_SearchBidsLiveMap"}};
        String p = "com.example.tthomas.profix.";
        // One sign-in serves all rows; each row then only rewrites the role preferences.
        signInAs(user("pat", true, true));
        for (String[] c : cases) {
            // Reset to LIST for every row because the MAP step of the previous row left it at MAP.
            appData().edit().putString("IsCustomer", c[0]).putString("IsVendor", c[1]).putString("DefaultSearchScreen", "LIST").commit();
            Activity dashboard = Robolectric.buildActivity(Class.forName(p + c[2]).asSubclass(Activity.class)).create().get();
            // MAP is not a method name: it marks the step that switches the preference and calls
            // GoToPlaceBid again. The array is rebuilt for each row, so rewriting click[0] does
            // not carry over.
            String[][] clicks = {{"GoToNewPost", c[3]}, {"GoToPlaceBid", c[4]}, {"MAP", c[5]}, {"GoToMessaging", "Message_Dashboard"},
                    {"GoToSettings", "Settings_Menu"}, {"GoToDashboard", c[2]}};
            for (String[] click : clicks) {
                if (click[0].equals("MAP")) {
                    appData().edit().putString("DefaultSearchScreen", "MAP").commit();
                    click[0] = "GoToPlaceBid";
                }
                // The android:onClick handlers are called by reflection with a null view, the way
                // the layout's attribute names them.
                dashboard.getClass().getMethod(click[0], View.class).invoke(dashboard, (View) null);
                assertEquals(c[2] + " " + click[0], p + click[1], started().getComponent().getClassName());
            }
        }
    }

    // The unread badge counts the messages the chat has not marked seen, as they change
    @Test
    public void badgeCountsUnseenMessages() throws Exception {
        Data.User pat = user("pat", true, true);
        final Activity dashboard = signInAs(pat);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // All started services are searched, skipping those without a component or of another
        // class.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service.getComponent() == null || !service.getComponent().getClassName().equals(UnseenMessagesService.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Robolectric does not run started services on its own, so the service is built from the
        // captured intent and started by hand.
        Robolectric.buildService(UnseenMessagesService.class, service).create().startCommand(0, 1);
        final TextView badge = view(dashboard, R.id.imgMessageNotificationText);
        // With no messages the service stores 0, and the badge stays invisible.
        waitUntil(() -> "0".equals(appData().getString("NumOfUnreadMessages", "")));
        assertEquals(View.INVISIBLE, badge.getVisibility());

        java.util.Map<String, Object> message = new java.util.HashMap<>();
        message.put("message", "Hi");
        message.put("from", "other");
        message.put("seen", false);
        // Messages sit under ChatMessages/uid/post/partner/message id; two unseen ones in
        // different post threads make the count 2.
        FirebaseDatabase.getInstance().getReference().child("ChatMessages").child(uid).child("5000").child("other").child("m1").setValue(message);
        FirebaseDatabase.getInstance().getReference().child("ChatMessages").child(uid).child("5001").child("other").child("m2").setValue(message);
        waitUntil(() -> badge.getText().toString().equals("2"));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", appData().getString("NumOfUnreadMessages", ""));

        // Marking one message seen lowers the count to 1.
        FirebaseDatabase.getInstance().getReference().child("ChatMessages").child(uid).child("5000").child("other").child("m1").child("seen").setValue(true);
        waitUntil(() -> badge.getText().toString().equals("1"));
        // the next screen shows the stored count at once
        Activity next = launch(DashboardCustomer.class, new Intent());
        assertEquals("1", text(next, R.id.imgMessageNotificationText));
    }
}

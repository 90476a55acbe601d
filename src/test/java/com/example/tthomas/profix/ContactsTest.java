/*
 * Drives the app's screens under Robolectric: sharing a post with chosen contacts by text, and
 * adding, sharing, editing and deleting calendar events. The dashboard helper seeds accounts and
 * posts in server.data, grants device permissions and signs in as pat. It also stores the shared
 * post in a field that later assertions compare against, so every test that uses it calls it
 * first. Faked phone contacts and calendars go into the shadow content resolver before a screen
 * queries them. Tests that change the static text-sending flag or the default time zone restore it
 * in finally.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.server.Data;
import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.vo.DateData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leans on AppTest for server, account, signIn, next, launch, view, shownTexts, latestToast,
 * appData and waitUntil, as the calls below use them.
 */
public class ContactsTest extends AppTest {

    /**
     * The "Leaky faucet" post set by each dashboard call. Tests compare its id and guid with
     * intent extras and message bodies, so it is null until dashboard has run.
     */
    private Data.Post post;

    /** pat signed in (with the device permissions given), a post of hers, and bob, the fixer of an earlier one. */
    private Dashboard dashboard(String... permissions) throws Exception {
        // Seeds the earlier post with an accepted bid by default, so the fixer lists have bob in
        // them.
        return dashboard(true, permissions);
    }

    private Dashboard dashboard(boolean withFixer, String... permissions) throws Exception {
        // Permissions are granted before sign-in, so every screen opened afterwards already has
        // them. Passing none grants none, which the no-permission tests rely on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // pat and bob differ in the first flag passed to account. bob's company and phone are what
        // the fixer rows show, in the format checked in pickBoth.
        Data.User pat = account("pat", "secret1", true, true);
        Data.User bob = account("bob", "secret2", false, true);
        bob.company = "Bob's Pipes";
        bob.phone = "555-123-4567";
        if (withFixer) {
            // The roof post gets bob's bid marked accepted, which makes bob an earlier fixer of
            // pat's. cy's bid keeps whatever state newBid gives it.
            Data.Post roof = server.data.newPost(pat.id);
            roof.title = "Roof tiles";
            server.data.newBid(roof.id, bob.id).state = "accepted";
            server.data.newBid(roof.id, account("cy", "secret3", false, true).id);
        }
        // Created after the roof post, and kept in the field for the assertions.
        post = server.data.newPost(pat.id);
        post.title = "Leaky faucet";
        // Signs in as pat. next returns the screen that sign-in started, here the dashboard.
        return (Dashboard) next(signIn("pat", "secret1"));
    }

    /** The post's page, opened from My Posts (its "Posted" tab). */
    private Post_Description postPage(Dashboard dashboard) throws Exception {
        // Passes null where a click handler would get the clicked view.
        dashboard.GoToMyPosts(null);
        final Post_ViewAllPosts list = (Post_ViewAllPosts) next(dashboard);
        // The list fills in asynchronously, so the row is clicked only once the adapter has items.
        // The first row is taken as the post.
        waitUntil(() -> count(list, R.id.recycler_view2) > 0);
        row(list, R.id.recycler_view2, 0).performClick();
        final Post_Description page = (Post_Description) next(list);
        // A filled-in title is the sign that the post's details have arrived.
        waitUntil(() -> page.txtPostTitle.getText().length() > 0);
        return page;
    }

    /** The phone's contacts: name and number rows, as the contacts provider gives them. */
    private static void phoneContacts(Object[]... rows) {
        RoboCursor cursor = new RoboCursor();
        // Column order matches each row's name-then-number order.
        cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER));
        cursor.setResults(rows);
        // Every query on the phone-contacts URI now gets this cursor. The cursor records the
        // arguments of the query.
        resolver().setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cursor);
    }

    /** The phone's calendars: id and name rows, as the calendar provider gives them. */
    private static RoboCursor deviceCalendars(Object[]... rows) {
        RoboCursor cursor = new RoboCursor();
        // Rows are id then display name. The first row's id is the one the added-event test
        // expects the app to write to.
        cursor.setColumnNames(Arrays.asList("_id", "calendar_displayName"));
        cursor.setResults(rows);
        resolver().setCursor(Uri.parse("content://com.android.calendar/calendars"), cursor);
        // Returned so a test can read the query arguments the app used, such as its sort order.
        return cursor;
    }

    private static ShadowContentResolver resolver() {
        // The shadow where faked cursors are registered and where inserts, updates and deleted
        // URIs are recorded.
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    private static int count(Activity screen, int id) {
        // Counts adapter items rather than laid-out rows, so it works before the list is measured.
        return ((RecyclerView) screen.findViewById(id)).getAdapter().getItemCount();
    }

    /** The row of a list, laid out as on a screen. */
    private static View row(Activity screen, int id, int position) {
        RecyclerView list = screen.findViewById(id);
        // Without an explicit measure and layout, the list makes no view holders in the test, and
        // the lookup below would give null. A 1080 by 1920 screen fits the few rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A position beyond what fits on that screen would have no holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The dialog on screen with the given title (or message). */
    private static AlertDialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks newest first, so when several dialogs share a title the most recently shown one
        // wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            // Dismissed dialogs stay in the shadow's list, so only those still showing count.
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                AlertDialog dialog = (AlertDialog) shown.get(i);
                // String.valueOf turns a missing title or message into "null", which none of the
                // callers' texts equals.
                if (title.equals(String.valueOf(shadowOf(dialog).getTitle())) || title.equals(String.valueOf(shadowOf(dialog).getMessage()))) return dialog;
            }
        }
        // fail throws, so the return below is reached only as far as the compiler is concerned.
        fail("no dialog " + title);
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as the dismissal and the
        // handler's follow-up, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText input(Dialog dialog) {
        // The first EditText found in the dialog's view tree.
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children. Gives null when nothing in
        // the tree matches.
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof check ends the loop for leaf views before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void sleep(int seconds) {
        // Moves the main looper's clock ahead and runs the tasks that fall due in that time. Tests
        // call it before expecting a freshly started calendar screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Picks the fixer and the phone contact on the tabbed picker opened from the post, then goes on. */
    private Contact_SelectMethod pickBoth(Dashboard dashboard) throws Exception {
        // Three provider rows, two of them named Ann Lee with different numbers, yet the picker
        // shows two rows. The two Ann Lee rows show as one, and the group test's address shows
        // that the first number is the one kept.
        phoneContacts(new Object[]{"Ann Lee", "(555) 987-6543"}, new Object[]{"Ann Lee", "555-000-0000"}, new Object[]{"Carl", "5550001111"});
        postPage(dashboard).shareWithContacts(null);
        final Contact_SelectContactsTabbed picker = (Contact_SelectContactsTabbed) next(dashboard);
        waitUntil(() -> count(picker, R.id.fixer_recycler_view) > 0);
        // bob's number, stored with dashes, is shown with parentheses. shownTexts ends each text
        // with a line break, as this expected value shows.
        assertEquals("Bob's Pipes (Pat bob)\n(555) 123-4567\n", shownTexts(row(picker, R.id.fixer_recycler_view, 0)));
        assertEquals(2, count(picker, R.id.phone_recycler_view));
        // Picks Ann while the phone list is still visible.
        row(picker, R.id.phone_recycler_view, 0).performClick();
        ((TabLayout) view(picker, R.id.tabs)).getTabAt(1).select();
        // Tab 1 is the fixer tab, and selecting it hides the phone list.
        assertEquals(View.GONE, view(picker, R.id.phone_recycler_view).getVisibility());
        ((EditText) view(picker, R.id.txtContactSearch)).setText("bob"); // the picked phone contact is filtered out
        // Picks bob, the first row left after the search.
        row(picker, R.id.fixer_recycler_view, 0).performClick();
        picker.btnNext(null);
        // Next with both picks leads to the method screen.
        return (Contact_SelectMethod) next(picker);
    }

    // Pick a previous fixer and a device contact, send them one group text
    @Test
    public void aFixerAndAPhoneContactGetAGroupTextWithThePostLink() throws Exception {
        // With the contacts permission, sharing opens the tabbed picker. Without it, it opens the
        // fixer list, as the later tests show.
        Dashboard dashboard = dashboard(Manifest.permission.READ_CONTACTS);
        Contact_SelectMethod method = pickBoth(dashboard);
        assertTrue(shownTexts(method.getWindow().getDecorView()).contains("2 contacts selected"));

        view(method, R.id.btnGroup).performClick();
        Contact_SendTexts send = (Contact_SendTexts) next(method);
        // The send screen hands off at once to the post page, passing the post's id and the Posted
        // status.
        Intent back = shadowOf(send).getNextStartedActivity();
        assertEquals(Post_Description.class.getName() + "|" + post.id + "|Posted", back.getComponent().getClassName() + "|"
                + back.getStringExtra("ID") + "|" + back.getStringExtra("PostStatus"));
        // Launching the returned intent opens the post page, which then starts the SMS intent
        // checked below.
        final Post_Description origin = launch(Post_Description.class, back);
        Intent sms = shadowOf(origin).getNextStartedActivity();
        waitUntil(() -> origin.txtPostTitle.getText().length() > 0);
        // Addresses are digits only, fixer first, joined by a semicolon and a space. The fixer's
        // dashes and Ann's parentheses, space and dash are all dropped.
        assertEquals("vnd.android-dir/mms-sms|5551234567; 5559876543", sms.getType() + "|" + sms.getStringExtra("address"));
        // Both links carry the post's guid, not its id, and the three parts are separated by blank
        // lines.
        assertEquals("Can you provide an estimate for this: https://app-host.example/Post.aspx?ID=" + post.guid + "&V=pub\n\n"
                + "View in app: https://app.example/sharedPost.aspx?postID=" + post.guid + "\n\n"
                + "Please respond back through the Pro-Fix app.", sms.getStringExtra("sms_body"));
    }

    // One by one, each row opens the SMS app for that contact; Finish goes back to the post
    @Test
    public void oneByOneEachRowOpensTheSmsAppThenFinishGoesBackToThePost() throws Exception {
        Dashboard dashboard = dashboard(Manifest.permission.READ_CONTACTS);
        Contact_SelectMethod method = pickBoth(dashboard);
        view(method, R.id.btnOneByOne).performClick();
        Contact_SendTexts send = (Contact_SendTexts) next(method);
        // One row per picked contact: bob at 0 and Ann at 1.
        assertEquals(2, count(send, R.id.recycler_view));

        // Row 1, so Ann's number is expected.
        row(send, R.id.recycler_view, 1).performClick();
        Intent sms = shadowOf(send).getNextStartedActivity();
        assertEquals("5559876543", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").startsWith("Can you provide an estimate"));
        // The row is laid out again after the click. Its check icon now marks that contact as
        // texted.
        assertEquals(View.VISIBLE, row(send, R.id.recycler_view, 1).findViewById(R.id.checkedIcon).getVisibility());

        send.btnFinish(null);
        Intent back = shadowOf(send).getNextStartedActivity();
        assertEquals(Post_Description.class.getName() + "|" + post.id, back.getComponent().getClassName() + "|" + back.getStringExtra("ID"));
        // Exactly these two flags: the post page comes back as a new task, with the earlier
        // screens cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
    }

    // bulk: one template for all, sent in the app through SmsManager when the app sends texts itself
    @Test
    public void bulkTextsGoThroughSmsManagerWithTheEditedTemplate() throws Exception {
        // SEND_SMS as well, so the app may send the texts itself.
        Dashboard dashboard = dashboard(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        Contact_SelectMethod method = pickBoth(dashboard);
        // A static flag, reset in finally so a failed assertion does not leave it on for later
        // tests.
        Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI = true;
        try {
            view(method, R.id.btnBulk).performClick();
            Contact_SendTexts send = (Contact_SendTexts) next(method);
            // The bulk choice opens the template dialog at once, prefilled with the standard
            // request.
            AlertDialog template = dialog("Text Message Template");
            assertTrue(input(template).getText().toString().startsWith("Can you provide an estimate for this: "));
            // The edited text, with post.id in it, is what each per-contact dialog must then show.
            input(template).setText("Quote please: " + post.id);
            press(template, DialogInterface.BUTTON_POSITIVE);

            row(send, R.id.recycler_view, 0).performClick();
            // Tapping bob's row opens a dialog titled with his company, name and formatted number.
            AlertDialog text = dialog("Text Message to Bob's Pipes (Pat bob): (555) 123-4567");
            assertEquals("Quote please: " + post.id, input(text).getText().toString());
            press(text, DialogInterface.BUTTON_POSITIVE);
            // The shadow SmsManager keeps the last message sent: bob's digits and the edited
            // template.
            assertEquals("5551234567|Quote please: " + post.id, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()
                    + "|" + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        } finally {
            Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI = false;
        }
    }

    // bulk, with the text emptied in a contact's dialog: nothing is sent and the contact stays unmarked
    @Test
    public void anEmptiedBulkTextSendsNothing() throws Exception {
        Dashboard dashboard = dashboard(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        Contact_SelectMethod method = pickBoth(dashboard);
        Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI = true;
        try {
            view(method, R.id.btnBulk).performClick();
            Contact_SendTexts send = (Contact_SendTexts) next(method);
            // Accepts the template unchanged.
            press(dialog("Text Message Template"), DialogInterface.BUTTON_POSITIVE);
            row(send, R.id.recycler_view, 0).performClick();
            AlertDialog text = dialog("Text Message to Bob's Pipes (Pat bob): (555) 123-4567");
            // Empties only this contact's copy of the text.
            input(text).setText("");
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // the SmsManager outlives the test before
            press(text, DialogInterface.BUTTON_POSITIVE);
            assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
            // INVISIBLE rather than GONE: the icon keeps its space but stays hidden, so the row
            // was not marked.
            assertEquals(View.INVISIBLE, row(send, R.id.recycler_view, 0).findViewById(R.id.checkedIcon).getVisibility());
        } finally {
            Utils_Main.SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI = false;
        }
    }

    // Finish with nothing sent: a hint, then a question, then it goes back
    @Test
    public void finishingWithoutTextingWarnsTwiceFirst() throws Exception {
        // Two contacts stored as the saved selection, so the send screen can open without going
        // through the pickers.
        appData().edit().putString("serializedSelectedContacts", "[{\"name\":\"Ann\",\"phoneNumber\":\"555\"},{\"name\":\"Carl\",\"phoneNumber\":\"556\"}]").commit();
        // goToProgram Messages is where Finish leads, as the Message_Dashboard check below shows.
        Contact_SendTexts send = launch(Contact_SendTexts.class, new Intent().putExtra("method", "INDIVIDUAL").putExtra("goToProgram", "Messages"));
        // First Finish with no row texted gives the hint, the second gives the confirmation, and
        // only the third leaves.
        send.btnFinish(null);
        dialog("If you want to share this post with contacts, you must select the contacts in this list.");
        send.btnFinish(null);
        dialog("Are you sure you are finished? You have not selected any contacts yet. Touching finish will not share the post with your contacts.");
        send.btnFinish(null);
        assertEquals(Message_Dashboard.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
    }

    // without the contacts permission, the post goes to the fixer list; with no fixers, on to the method with none
    @Test
    public void noFixersAndNoContactsPermissionLeaveNothingSelected() throws Exception {
        // No earlier fixer post and no permissions at all.
        Dashboard dashboard = dashboard(false);
        // A saved selection left from before. The method screen must show 0, so opening the share
        // path clears it.
        appData().edit().putString("serializedSelectedContacts", "[{\"name\":\"Old\",\"phoneNumber\":\"555\"}]").commit();
        postPage(dashboard).shareWithContacts(null);
        final Contact_SelectFixerContacts fixers = (Contact_SelectFixerContacts) next(dashboard);
        // With no fixer rows, the list screen shows this toast and moves on by itself: no Next is
        // pressed before the method screen is taken.
        waitUntil(() -> "Could not find any in app fixer contacts".equals(latestToast()));
        Contact_SelectMethod method = (Contact_SelectMethod) next(fixers);
        // The post id travels to the method screen as postID.
        assertEquals(post.id, method.getIntent().getStringExtra("postID"));
        assertTrue(shownTexts(method.getWindow().getDecorView()).contains("0 contacts selected"));
    }

    // allowed on the fixer list, the phone's contacts come next, and both picks add up (once, if Next is pressed again)
    @Test
    public void theFixerListThenThePhoneListAddUp() throws Exception {
        Dashboard dashboard = dashboard();
        postPage(dashboard).shareWithContacts(null);
        final Contact_SelectFixerContacts fixers = (Contact_SelectFixerContacts) next(dashboard);
        waitUntil(() -> count(fixers, R.id.recycler_view) > 0);
        // Granted only now, after the fixer list has opened but before Next, and Next then leads
        // to the phone list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        phoneContacts(new Object[]{"Ann Lee", "(555) 987-6543"});
        // Picks bob, the one row the fixer list needs to have for the count of 2 below.
        row(fixers, R.id.recycler_view, 0).performClick();
        fixers.btnNext(null);
        Contact_SelectPhoneContacts phones = (Contact_SelectPhoneContacts) next(fixers);
        assertEquals(post.id, phones.getIntent().getStringExtra("postID"));
        row(phones, R.id.recycler_view, 0).performClick();
        phones.btnNext(null);
        Contact_SelectMethod method = (Contact_SelectMethod) next(phones);
        assertTrue(shownTexts(method.getWindow().getDecorView()).contains("2 contacts selected"));
        // The post link built for the method screen ends with the guid query seen in the group
        // text.
        assertTrue(method.getIntent().getStringExtra("postLink").endsWith("?ID=" + post.guid + "&V=pub"));

        // phones still exists after the method screen started, so its Next can be pressed again
        // without going back.
        phones.btnNext(null); // back on the phone list, Next again: Ann is not counted twice
        // next(phones) now gives the second method screen.
        String again = shownTexts(next(phones).getWindow().getDecorView());
        assertTrue(again, again.contains("2 contacts selected"));
    }

    // the tabbed picker without fixers stays on its phone tab; the search filters by name
    @Test
    public void theTabbedPickerWithoutFixersKeepsItsPhoneTabAndFilters() throws Exception {
        // No earlier fixer, but with the contacts permission, so sharing opens the tabbed picker.
        Dashboard dashboard = dashboard(false, Manifest.permission.READ_CONTACTS);
        phoneContacts(new Object[]{"Ann Lee", "(555) 987-6543"}, new Object[]{"Carl", "5550001111"});
        postPage(dashboard).shareWithContacts(null);
        final Contact_SelectContactsTabbed picker = (Contact_SelectContactsTabbed) next(dashboard);
        waitUntil(() -> count(picker, R.id.phone_recycler_view) > 0);
        // The tabbed picker shows the same toast as the fixer list when there are no fixers.
        assertEquals("Could not find any in app fixer contacts", latestToast());
        // String.valueOf guards against a null next intent. Unlike the fixer list, the picker does
        // not move on by itself.
        assertFalse(String.valueOf(shadowOf(picker).getNextStartedActivity()).contains(Contact_SelectMethod.class.getName()));

        ((EditText) view(picker, R.id.txtContactSearch)).setText("car");
        // Lowercase "car" matches "Carl", so the filter ignores case. Ann is dropped and the count
        // falls from 2 to 1.
        assertEquals("Carl\n5550001111\n", shownTexts(row(picker, R.id.phone_recycler_view, 0)));
        assertEquals(1, count(picker, R.id.phone_recycler_view));
    }

    /** The calendar from the dashboard, once its events have loaded. */
    private Scheduling_Calendar calendar(Activity from) throws Exception {
        final Scheduling_Calendar calendar = (Scheduling_Calendar) next(from);
        // Checks pd for null first, so a check made before loading has started does not pass
        // early. It then waits until the progress dialog has closed.
        waitUntil(() -> calendar.pd != null && !calendar.pd.isShowing());
        return calendar;
    }

    /** Adds an event for today, 9 to 10 AM, through the calendar's add button; gives the "Want to share this?" question. */
    private AlertDialog addEvent(Scheduling_Calendar calendar, String title) throws Exception {
        view(calendar, R.id.add_post_fab).performClick();
        // Opens the same add dialog that the dialog-rules test fills directly.
        return addEvent(dialog("Add to Calendar"), title);
    }

    private AlertDialog addEvent(AlertDialog add, String title) throws Exception {
        ((TextView) add.findViewById(R.id.calendar_title)).setText(title);
        ((TextView) add.findViewById(R.id.calendar_description)).setText("Bring the wrench");
        ((TextView) add.findViewById(R.id.calendar_end_datetime)).setText(time(today(10)));
        // Clears old toasts so the wait below sees this save's toast and not an earlier one.
        ShadowToast.reset();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The share question follows this toast.
        waitUntil(() -> "Updated calendar".equals(latestToast()));
        return dialog("Want to share this?");
    }

    private static String time(Calendar time) {
        // The text typed into the end-time field: month, day and year without leading zeros, then
        // a 12-hour time such as 10:00 AM for today(10).
        return new java.text.SimpleDateFormat("M/d/y h:mm a").format(time.getTime());
    }

    private static Calendar today(int hour) {
        Calendar time = Calendar.getInstance();
        // Midnight today, as Utils_Calendar.atStartOfDay gives it, so today(0) is the day's start
        // and today(9) is 9 AM.
        time.setTime(Utils_Calendar.atStartOfDay(time.getTime()));
        time.add(Calendar.HOUR_OF_DAY, hour);
        return time;
    }

    /** The day view of today, from the calendar's day tap. */
    private Scheduling_DayView dayView(Scheduling_Calendar calendar) throws Exception {
        // DateData months run from 1 to 12 while Calendar.MONTH starts at 0, hence the +1. The tap
        // opens the day view.
        Calendar today = today(0);
        ((MCalendarView) view(calendar, R.id.simpleCalendarView)).performDateClick(new DateData(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));
        return (Scheduling_DayView) next(calendar);
    }

    /** The event blocks the day view gives its week view for the month of the given time. */
    private static List<? extends WeekViewEvent> blocks(Scheduling_DayView day, Calendar month) {
        // Calls the week view's month-change listener directly, as the view would when it shows
        // that month.
        WeekView weekView = view(day, R.id.weekView);
        // The month is again shifted to run from 1 to 12.
        return weekView.getMonthChangeListener().onMonthChange(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
    }

    // Add an event (also to the phone's calendar), see it marked and in the day view
    @Test
    public void anAddedEventIsMarkedOnItsDayAndShownInTheDayView() throws Exception {
        // With both calendar permissions, the new event is also written to the phone's calendar.
        Dashboard dashboard = dashboard(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        // Calendar 4 is the first row, and it is the id the insert below must use.
        RoboCursor calendars = deviceCalendars(new Object[]{"4", "pat@mail.example"}, new Object[]{"7", "Holidays"});
        dashboard.goToCalendar(null);
        Scheduling_Calendar calendar = calendar(dashboard);
        AlertDialog share = addEvent(calendar, "Fix the sink");
        // The app asked for the primary calendar first.
        assertEquals("isPrimary DESC", calendars.sortOrder);
        ShadowContentResolver.InsertStatement insert = resolver().getInsertStatements().get(0);
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getUri());
        // Start and end go in as epoch milliseconds. Only the end was typed, so the dialog's
        // default start is 9 AM today.
        assertEquals("Fix the sink|Bring the wrench|4|" + today(9).getTimeInMillis() + "|" + today(10).getTimeInMillis(),
                insert.getContentValues().get("title") + "|" + insert.getContentValues().get("description") + "|"
                + insert.getContentValues().get("calendar_id") + "|" + insert.getContentValues().get("dtstart") + "|" + insert.getContentValues().get("dtend"));

        // Negative declines sharing. After a second the calendar screen starts again and reloads.
        press(share, DialogInterface.BUTTON_NEGATIVE);
        sleep(1);
        Scheduling_Calendar reloaded = calendar(calendar);
        List<DateData> marked = ((MCalendarView) view(reloaded, R.id.simpleCalendarView)).getMarkedDates();
        assertEquals(1, marked.size());
        // One marked date: today's.
        assertEquals(today(0).get(Calendar.DAY_OF_MONTH), marked.get(0).getDay());

        Scheduling_DayView day = dayView(reloaded);
        List<? extends WeekViewEvent> blocks = blocks(day, today(0));
        // The day view gives one block, with the saved title and the 9-to-10 times.
        assertEquals(1, blocks.size());
        assertEquals("Fix the sink|" + today(9).getTime() + "|" + today(10).getTime(), blocks.get(0).getName() + "|"
                + blocks.get(0).getStartTime().getTime() + "|" + blocks.get(0).getEndTime().getTime());
        Calendar nextMonth = today(0);
        nextMonth.add(Calendar.MONTH, 1);
        // Only events in the requested month come back, so next month's list is empty.
        assertEquals(0, blocks(day, nextMonth).size());
    }

    // Share the new event by text with a phone contact, back to the calendar with the SMS app open
    @Test
    public void aNewEventIsSharedByTextWithAPhoneContact() throws Exception {
        Dashboard dashboard = dashboard(Manifest.permission.READ_CONTACTS);
        // No rows: the calendars query comes back empty.
        deviceCalendars();
        dashboard.goToCalendar(null);
        Scheduling_Calendar calendar = calendar(dashboard);
        // Positive on "Want to share this?" opens the Share Event choice.
        press(addEvent(calendar, "Fix the sink"), DialogInterface.BUTTON_POSITIVE);
        // Contacts are faked only now, just before the picker that reads them opens.
        phoneContacts(new Object[]{"Ann Lee", "(555) 987-6543"});
        // Negative on Share Event is the text route. Positive is the email route in the next test.
        press(dialog("Share Event"), DialogInterface.BUTTON_NEGATIVE);
        Contact_SelectPhoneContacts picker = (Contact_SelectPhoneContacts) next(calendar);
        row(picker, R.id.recycler_view, 0).performClick();
        picker.btnNext(null);
        Contact_SelectMethod method = (Contact_SelectMethod) next(picker);
        method.btnGroup(null);
        Contact_SendTexts send = (Contact_SendTexts) next(method);
        // The send screen's next intent goes back to the calendar, and launching it makes the
        // calendar start the SMS app.
        final Scheduling_Calendar origin = launch(Scheduling_Calendar.class, shadowOf(send).getNextStartedActivity());
        Intent sms = shadowOf(origin).getNextStartedActivity();
        waitUntil(() -> !origin.pd.isShowing());
        assertEquals("5559876543", sms.getStringExtra("address"));
        // The body gives the start in 12-hour form along with the event's description.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(" 9:00 AM to ") && sms.getStringExtra("sms_body").contains("Bring the wrench"));
    }

    // By email: the Google Calendar link holds UTC times
    @Test
    public void aNewEventIsSharedByEmailWithAUtcCalendarLink() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is JVM-wide, hence the restore in finally. Chicago is UTC-6 in winter
        // and UTC-5 in summer, so 9 AM local becomes 15:00 or 14:00 in the link.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Chicago"));
        try {
            Dashboard dashboard = dashboard();
            deviceCalendars();
            dashboard.goToCalendar(null);
            Scheduling_Calendar calendar = calendar(dashboard);
            press(addEvent(calendar, "Fix the sink"), DialogInterface.BUTTON_POSITIVE);
            press(dialog("Share Event"), DialogInterface.BUTTON_POSITIVE);
            // The started intent is a chooser, and the email intent is carried in its
            // EXTRA_INTENT.
            Intent mail = shadowOf(calendar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Fix the sink", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            // The compact UTC form the link's dates use, such as T150000Z for 9 AM on a Chicago
            // winter day.
            java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            String text = mail.getStringExtra(Intent.EXTRA_TEXT);
            // Spaces in the title become +, and the UTC start and end are joined by a slash.
            assertTrue(text, text.contains("&text=Fix+the+sink&dates=" + utc.format(today(9).getTime()) + "/" + utc.format(today(10).getTime())));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    // Edit the event from the day view, then delete it (also in the phone's calendar); in a
    // zone other than UTC the event keeps its entered hours through a title-only edit
    @Test
    public void anEventIsEditedThenDeletedFromTheDayView() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // A zone away from UTC makes any hour shift caused by the edit show up in the block times.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Boise"));
        try {
            Dashboard dashboard = dashboard(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
            deviceCalendars(new Object[]{"4", "pat@mail.example"});
            dashboard.goToCalendar(null);
            Scheduling_Calendar calendar = calendar(dashboard);
            // Declines sharing so the calendar reloads with the event.
            press(addEvent(calendar, "Fix the sink"), DialogInterface.BUTTON_NEGATIVE);
            sleep(1);
            Scheduling_DayView day = dayView(calendar(calendar));
            WeekViewEvent block = blocks(day, today(0)).get(0);
            // Before the edit, the block sits at 9 to 10 local time.
            assertEquals(today(9).getTime() + "|" + today(10).getTime(), block.getStartTime().getTime() + "|" + block.getEndTime().getTime());

            ((WeekView) view(day, R.id.weekView)).getEventClickListener().onEventClick(block, new RectF());
            // Tapping the block opens the update dialog, prefilled from the event.
            AlertDialog update = dialog("Update Calendar");
            TextView title = update.findViewById(R.id.calendar_title);
            assertEquals("Fix the sink", title.getText().toString());
            title.setText("Fix the sink, then the tap");
            // Clears old toasts so the wait sees the update's own toast.
            ShadowToast.reset();
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> "Updated calendar".equals(latestToast()));
            // The phone's event is updated rather than inserted again, with the new title.
            assertEquals("Fix the sink, then the tap", resolver().getUpdateStatements().get(0).getContentValues().get("title"));
            sleep(1);
            day = dayView(calendar(day));
            block = blocks(day, today(0)).get(0);
            // The hours are unchanged by the title-only edit.
            assertEquals("Fix the sink, then the tap|" + today(9).getTime() + "|" + today(10).getTime(),
                    block.getName() + "|" + block.getStartTime().getTime() + "|" + block.getEndTime().getTime());

            ((WeekView) view(day, R.id.weekView)).getEventLongPressListener().onEventLongPress(block, new RectF());
            // A long press gives the delete question.
            press(dialog("Would you want to delete this calendar event?"), DialogInterface.BUTTON_POSITIVE);
            waitUntil(() -> "Event deleted".equals(latestToast()));
            // The deleted URI equals the updated one, so the same phone event is removed.
            assertEquals(resolver().getUpdateStatements().get(0).getUri(), resolver().getDeletedUris().get(0));
            sleep(1);
            // Once the calendar reloads, no date is marked.
            assertEquals(0, ((MCalendarView) view(calendar(day), R.id.simpleCalendarView)).getMarkedDates().size());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    // the add dialog's rules: end time required, 30 minutes at least; without the calendar permission only the server has it
    @Test
    public void theAddDialogChecksItsTimesAndWorksWithoutThePhonesCalendar() throws Exception {
        // No calendar permissions are granted.
        Dashboard dashboard = dashboard();
        deviceCalendars();
        dashboard.goToCalendar(null);
        Scheduling_Calendar calendar = calendar(dashboard);
        view(calendar, R.id.add_post_fab).performClick();
        AlertDialog add = dialog("Add to Calendar");
        TextView end = add.findViewById(R.id.calendar_end_datetime);
        // Clears the prefilled end time.
        end.setText("");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("End time is required!", latestToast());
        Calendar tooSoon = today(9);
        // 9:29 against the default 9:00 start is 29 minutes, one short of the minimum.
        tooSoon.add(Calendar.MINUTE, 29);
        end.setText(time(tooSoon));
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Duration must be 30 minutes or more!", latestToast());
        // Rejected input keeps the dialog open for correction.
        assertTrue(add.isShowing());

        // The same dialog is then filled with a valid 10 AM end.
        press(addEvent(add, "Fix the sink"), DialogInterface.BUTTON_NEGATIVE);
        // Without the calendar permission, nothing is written to the phone's calendar.
        assertEquals(0, resolver().getInsertStatements().size());
        sleep(1);
        Scheduling_Calendar reloaded = calendar(calendar);
        // The server still has the event, so today is marked after the reload.
        assertEquals(1, ((MCalendarView) view(reloaded, R.id.simpleCalendarView)).getMarkedDates().size());
    }

    // no server: the calendar says so
    @Test
    public void theCalendarWithoutTheServerSaysSo() throws Exception {
        Dashboard dashboard = dashboard();
        // Stopped after sign-in, so only the calendar's own load runs into the missing server.
        server.stop();
        dashboard.goToCalendar(null);
        // Still waits for the progress dialog to close, so the failed load dismisses it too.
        calendar(dashboard);
        // The toast is the app's no-internet string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.NoInternetWarningMessage), latestToast());
    }
}

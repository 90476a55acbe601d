/*
 * Drives the app's company profile, fixer search and admin match-maker screens under Robolectric,
 * against the test server's data. Each test seeds users, posts and bids straight into server.data.
 * It then walks from sign-in through dashboard buttons to the screen under test, waiting on
 * progress dialogs, adapters or toasts before it checks shown texts and started intents. Private
 * helpers chain together: fixer() seeds a profile, findFixers() and search() reach a listed
 * search, and openProfile() with loaded() yields a loaded profile that fullProfile() turns into
 * the advanced one. Started intents are read from the shadow and never run, so a screen's next
 * step is checked through its intent's extras.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;


import standin.server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Company profiles, the fixer search and the admin match-maker. */
public class CompanyTest extends AppTest {

    /** Lets the screens' background tasks, and the ones they start, end (against this test's server). */
    /** A fixer with a profile: trade, insurance, qualification and a review, at the given place. */
    private Data.User fixer(String name, String trade, String lat, String lon) {
        // The fields are set on the returned server record, so any screen that loads this user
        // sees them. The trade entry's second element is the licence text the profiles show, e.g.
        // "LIC-near" for the fixer named "near".
        Data.User fixer = account(name, "secret1", false, true);
        fixer.company = name + " Fixers";
        fixer.phone = "5551234567";
        fixer.city = "Newark";
        fixer.state = "NJ";
        fixer.lat = lat;
        fixer.lon = lon;
        fixer.trades.add(new String[]{trade, "LIC-" + name});
        fixer.insurance.add(new String[]{"Acme Insurance", "Gold", "Builders", "G-77"});
        fixer.qualifications.add(new String[]{"License", "State Board", "Master " + trade, "1000000", "12/31/2030"});
        // The single review rates 4, which is the full profile's top rating; a test that adds a
        // second review changes the averages shown.
        fixer.reviews.add(new String[]{"1", "4", "Quick and tidy", "2026-01-01"});
        return fixer;
    }

    /** Signs the customer in and opens the fixer search from the customer dashboard. */
    private Vendor_Search findFixers(String login) throws Exception {
        // The sign-in must land on the customer dashboard; the assertion fails here with the class
        // shown, rather than in the cast below.
        Activity dashboard = next(signIn(login, "secret1"));
        assertEquals(DashboardCustomer.class, dashboard.getClass());
        ((DashboardCustomer) dashboard).GoToFindFixer(null);
        // The handler is called directly with no view, and the search is the screen that call
        // starts.
        return (Vendor_Search) next(dashboard);
    }

    /** Picks the trade in the search's spinner and waits for the fixer rows. */
    private RecyclerView search(final Vendor_Search search, String trade) throws Exception {
        final Spinner spinner = view(search, R.id.SpinnerTradeType);
        // The adapter can still be null until the trade list arrives, so the loop below would
        // otherwise have nothing to pick from.
        waitUntil(() -> spinner.getAdapter() != null);
        // Every item equal to the trade is selected. If none matches, the spinner keeps its
        // current trade, and the rows waited for below belong to that trade.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (trade.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
        }
        final RecyclerView rows = view(search, R.id.my_recycler_view);
        // Needs at least one row, so this helper suits only searches that find someone;
        // findFixersFor also accepts a toast for the empty case.
        waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        // Remaining work is let finish before layout, because a RecyclerView creates child views
        // only when laid out, and getChildAt would otherwise return null.
        settle();
        laidOut(rows);
        return rows;
    }

    /** Lays the list out as on a screen, so that it has its rows. */
    private static void laidOut(View list) {
        // Exact 1080 by 1920 specs give a phone-sized box, large enough for the few rows these
        // tests seed, so child counts match the rows listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** A customer near Newark, a plumber there; the customer finds the plumber and opens the profile. */
    private Company_Display openProfile() throws Exception {
        // The customer's coordinates are the point the search measures from. The plumber's
        // coordinates are the "near" spot that other tests also use.
        Data.User customer = account("cara", "secret1", true, false);
        customer.lat = "40.7128";
        customer.lon = "-74.0060";
        fixer("near", "Plumbing", "40.7357", "-74.1724");
        RecyclerView rows = search(findFixers("cara"), "Plumbing");
        // With one fixer seeded, the first row is the plumber, and its details view opens the
        // profile.
        rows.getChildAt(0).findViewById(R.id.viewFixerDetailsId).performClick();
        // The profile is started by the list's activity, which is reached through the
        // RecyclerView's context.
        return loaded(next((Activity) rows.getContext()));
    }

    /** The intent the screen started last (not run). */
    private static Intent started(Activity screen) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
        // give the intents in the order the actions started them.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The profile screen, once its whole load chain is done. */
    private Company_Display loaded(Activity screen) throws Exception {
        final Company_Display profile = (Company_Display) screen;
        // pd is made by the screen, so it is null-checked first. The profile counts as loaded only
        // once the dialog is closed and the qualification container holds a row, which relies on
        // the qualification that fixer() seeds.
        waitUntil(() -> profile.pd != null && !profile.pd.isShowing()
                && ((ViewGroup) view(profile, R.id.parent_qualification_linear_layout)).getChildCount() > 0);
        return profile;
    }

    /** A customer finds fixers of a trade near them (not farther ones, not other trades) and opens one's profile. */
    @Test
    public void customerFindsNearbyFixersAndOpensAProfile() throws Exception {
        Data.User customer = account("cara", "secret1", true, false);
        customer.lat = "40.7128";
        customer.lon = "-74.0060";
        // The nearby plumber gets an empty state and a zip, so the row shows "Newark 07102". It
        // also gets a second review, rated 5 with no text: with the 4 from fixer(), both rating
        // bars show 4.5, and the empty text is shown as "No Review Description.".
        Data.User near = fixer("near", "Plumbing", "40.7357", "-74.1724");
        near.state = "";
        near.zip = "07102";
        near.reviews.add(new String[]{"2", "5", "", "2026-02-01"});
        // A plumber far from the customer and a roofer at the nearby spot must both be left out,
        // which leaves exactly one row.
        fixer("far", "Plumbing", "41.8781", "-87.6298");
        fixer("roofer", "Roofing", "40.7357", "-74.1724");

        RecyclerView rows = search(findFixers("cara"), "Plumbing");
        assertEquals(1, rows.getChildCount());
        String row = shownTexts(rows.getChildAt(0));
        // As the expected strings show, shownTexts ends each text with a newline, so this prefix
        // fixes the order: company, distance, then place.
        assertTrue(row, row.startsWith("near Fixers\n8.86 miles away\nNewark 07102\n"));
        assertEquals(4.5f, ((android.widget.RatingBar) rows.getChildAt(0).findViewById(R.id.adRatingBarVendor)).getRating(), 0.01);

        rows.getChildAt(0).findViewById(R.id.viewFixerDetailsId).performClick();
        Company_Display profile = loaded(next((Activity) rows.getContext()));
        String shown = shownTexts(profile.getWindow().getDecorView());
        // Each text is matched with its trailing newline, so it must equal a whole shown text. The
        // phone shows formatted although it is stored as plain digits.
        for (String text : new String[]{"near Fixers", "near@mail.example", "(555)-123-4567", "Plumbing", "LIC-near",
                "Acme Insurance", "G-77", "License", "State Board", "Master Plumbing", "12/31/2030", "Quick and tidy",
                "No Review Description."}) {
            assertTrue(text + " in " + shown, shown.contains(text + "\n"));
        }
        assertEquals(4.5f, ((android.widget.RatingBar) view(profile, R.id.ratingBarBidder)).getRating(), 0.01);
        // The button that an admin uses to mark a vendor contacted stays hidden for a customer.
        assertEquals(View.GONE, view(profile, R.id.btnMarkAsCompleted).getVisibility());
    }

    /** Email, call and text the company from its profile. */
    @Test
    public void emailCallAndTextTheCompany() throws Exception {
        Company_Display profile = openProfile();
        profile.openEmail(null);
        // The email goes through a chooser, so the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent email = started(profile).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("near@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        profile.openPhone(null);
        Intent call = started(profile);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI carries the formatted number, while the SMS address below is the stored
        // digits.
        assertEquals("tel:(555)-123-4567", call.getDataString());
        profile.openSMS(null);
        Intent text = started(profile);
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("5551234567", text.getStringExtra("address"));
    }

    /** A review, insurance or qualification row can be hidden. */
    @Test
    public void hideProfileRows() throws Exception {
        Company_Display profile = openProfile();
        // Each section starts with the single row that fixer() seeded, and clicking that row's
        // first button removes it from its container.
        for (int id : new int[]{R.id.parent_reviews_linear_layout, R.id.parent_insurance_linear_layout,
                R.id.parent_qualification_linear_layout}) {
            ViewGroup rows = view(profile, id);
            assertEquals(1, rows.getChildCount());
            button(rows.getChildAt(0)).performClick();
            assertEquals(0, rows.getChildCount());
        }
    }

    /** The first button in a row. */
    private static View button(View row) {
        // Searches depth-first: the view itself if it is a Button, otherwise its children in
        // order. It gives null for a leaf that is not a button, so a row without a button would
        // make the caller's click throw.
        if (row instanceof android.widget.Button) return row;
        if (!(row instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View found = button(((ViewGroup) row).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The full profile, from a profile's "Full Profile" button, once loaded. */
    private Company_DisplayAdvanced fullProfile(Company_Display profile) throws Exception {
        profile.openFullProfile(null);
        final Company_DisplayAdvanced full = (Company_DisplayAdvanced) next(profile);
        // Unlike loaded(), this does not null-check pd, so it expects the advanced screen to have
        // created the dialog by the time next() returns.
        waitUntil(() -> !full.pd.isShowing()
                && ((ViewGroup) view(full, R.id.parent_qualification_linear_layout)).getChildCount() > 0);
        return full;
    }

    /** The full profile: header, credentials as folding cells that unfold, the profile tab. */
    @Test
    public void fullProfileShowsCredentialsThatUnfold() throws Exception {
        Company_DisplayAdvanced full = fullProfile(openProfile());
        assertEquals("near Fixers", ((android.widget.TextView) view(full, R.id.lblCompanyName)).getText().toString());
        assertEquals("Newark, NJ", ((android.widget.TextView) view(full, R.id.lblLocation)).getText().toString());
        // The top rating is 4 because the only review that openProfile seeds rates 4.
        assertEquals(4f, ((com.iarcuschin.simpleratingbar.SimpleRatingBar) view(full, R.id.topRating)).getRating(), 0.01);

        ((ViewGroup) view(full, R.id.buttonGroup_topMenu)).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, view(full, R.id.credContainer).getVisibility());
        android.widget.ListView cells = view(full, R.id.mainListView);
        laidOut(cells);
        // There are two folding cells, the qualification and then the trade, each showing a short
        // title pair while folded.
        assertEquals(2, cells.getChildCount());
        assertEquals("License\nState Board\n", shownTexts(cells.getChildAt(0)));
        assertEquals("Trade Category\nPlumbing\n", shownTexts(cells.getChildAt(1)));
        // Clicking the first cell unfolds it, after which its texts are the qualification's
        // details: issuer, limit, description and expiry.
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        assertEquals("Issuer: State Board\nLimit: 1000000\nDescription: Master Plumbing\nExpires: 12/31/2030\n",
                shownTexts(cells.getChildAt(0)));

        ((ViewGroup) view(full, R.id.buttonGroup_topMenu)).getChildAt(2).performClick();
        String shown = shownTexts(view(full, R.id.profileContainer));
        for (String text : new String[]{"Pat near", "(555)-123-4567", "near@mail.example", "Newark, NJ", "LIC-near",
                "Acme Insurance", "Master Plumbing", "Quick and tidy"}) {
            assertTrue(text + " in " + shown, shown.contains(text + "\n"));
        }
        ViewGroup reviews = view(full, R.id.parent_reviews_linear_layout);
        // The review row's own bar shows the seeded review's 4.
        assertEquals(4f, ((android.widget.RatingBar) reviews.getChildAt(0).findViewById(R.id.ratingBar)).getRating(), 0.01);
    }

    /** Opens the full profile's share menu: the button moves away, then the menu opens with the layout's buttons. */
    private com.ramotion.circlemenu.CircleMenuView openShareMenu(Company_DisplayAdvanced full, int menuId, int buttons) {
        // After the click the share button animates away. Idling the main looper for a second lets
        // that animation and the menu's opening run, and without it the menu is not yet visible.
        view(full, R.id.floating_share_icon).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        com.ramotion.circlemenu.CircleMenuView menu = view(full, menuId);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The child count is the number of menu buttons; the layout used once a post links the two
        // users has one more.
        assertEquals(buttons, menu.getChildCount());
        return menu;
    }

    /** The share menu calls the company, or chats about the post it works on. */
    @Test
    public void shareMenuCallsOrChats() throws Exception {
        Company_DisplayAdvanced full = fullProfile(openProfile());
        // The second of the three buttons dials the company.
        openShareMenu(full, R.id.circle_menu, 3).getChildAt(1).performClick();
        assertEquals("tel:(555)-123-4567", started(full).getDataString());
        // Once the menu action runs, the share button is shown again.
        assertEquals(View.VISIBLE, view(full, R.id.floating_share_icon).getVisibility());

        // once the company works on one of the customer's posts, the menu with the chat is shown
        Data.User near = server.data.byLogin("near");
        // The company's bid on the customer's post is accepted straight in server data. The
        // profile is then relaunched by user id, so the advanced screen loads the four-button
        // menu, whose last button opens the chat with the company, the post id and the post's
        // guid.
        Data.Post post = server.data.newPost(server.data.byLogin("cara").id);
        server.data.newBid(post.id, near.id).state = "accepted";
        full = fullProfile(launch(Company_Display.class, new Intent().putExtra("user_id", near.id)));
        openShareMenu(full, R.id.circle_menu_post, 4).getChildAt(3).performClick();
        Intent chat = started(full);
        assertEquals(Message_Chat_Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals(near.id, chat.getStringExtra("user_id"));
        assertEquals(post.id, chat.getStringExtra("post_id"));
        assertEquals(post.guid, chat.getStringExtra("oppGUID"));
    }

    /** The full profile's Feed tab shows the jobs the company was accepted for; a photo opens full screen. */
    @Test
    public void feedShowsTheCompanysJobs() throws Exception {
        Company_Display profile = openProfile();
        Data.User near = server.data.byLogin("near"), cara = server.data.byLogin("cara");
        // Worked case: the sink job has one accepted bid from the fixer, and the boiler job has
        // two bids, the customer's and the fixer's accepted one. The other post has only an
        // unaccepted bid and stays out of the feed, so the feed shows 2 rows, "1 Bids" and "2
        // Bids".
        Data.Post sink = server.data.newPost(cara.id), boiler = server.data.newPost(cara.id), other = server.data.newPost(cara.id);
        sink.title = "Fix the sink";
        boiler.title = "Replace the boiler";
        boiler.images.add("boiler.jpg");
        server.data.newBid(sink.id, near.id).state = "accepted";
        server.data.newBid(boiler.id, cara.id);
        server.data.newBid(boiler.id, near.id).state = "accepted";
        server.data.newBid(other.id, near.id);
        // The data is seeded after openProfile but before this call, so the advanced screen that
        // opens now sees it.
        final Company_DisplayAdvanced full = fullProfile(profile);
        // The feed tab is the one shown when the advanced screen opens.
        assertEquals(View.VISIBLE, view(full, R.id.feedContainer).getVisibility());
        final RecyclerView feed = view(full, R.id.recyclerViewFeed);
        waitUntil(() -> feed.getAdapter().getItemCount() > 0);
        laidOut(feed);
        assertEquals(2, feed.getChildCount());
        assertEquals("Fix the sink\n1 Bids\n", shownTexts(feed.getChildAt(0)));
        assertEquals("Replace the boiler\n2 Bids\n", shownTexts(feed.getChildAt(1)));
        feed.getChildAt(1).findViewById(R.id.thumbnail).performClick();
        Intent viewer = started(full);
        assertEquals(Post_ImageFullScreenViewer.class.getName(), viewer.getComponent().getClassName());
        // The extra carries a URL that ends with the post id and the image's file name.
        assertTrue(viewer.getStringExtra("ImageBitmapData").endsWith("?post=" + boiler.id + "&image=boiler.jpg"));
    }

    /** An admin opens the match-maker from the settings menu. */
    private Admin_MatchMaker matchMaker(String login) throws Exception {
        // The admin account lands on the customer dashboard, whose settings screen holds the
        // match-maker button.
        Activity dashboard = next(signIn(login, "secret1"));
        ((DashboardCustomer) dashboard).GoToSettings(null);
        Activity settings = next(dashboard);
        view(settings, R.id.btnMatchMaker).performClick();
        return vendorsListed(next(settings));
    }

    /**
     * Waits until either a toast appears or a vendor row is listed, so it serves both the admin's
     * list and the refused case. It then lays the list out so that its rows exist.
     */
    private Admin_MatchMaker vendorsListed(Activity screen) throws Exception {
        final Admin_MatchMaker matchMaker = (Admin_MatchMaker) screen;
        waitUntil(() -> latestToast() != null || ((RecyclerView) view(matchMaker, R.id.matchmaker_vendors)).getAdapter().getItemCount() > 0);
        RecyclerView rows = view(matchMaker, R.id.matchmaker_vendors);
        laidOut(rows);
        return matchMaker;
    }

    /**
     * Uses the same flags as a customer account and sets the admin flag on the server record. That
     * flag decides both the settings button and whether the server hands out the vendor list.
     */
    private Data.User admin() {
        Data.User admin = account("ada", "secret1", true, false);
        admin.admin = true;
        return admin;
    }

    /** An admin lists the vendors, opens one and marks it contacted; it leaves the list. */
    @Test
    public void adminListsVendorsAndMarksOneContacted() throws Exception {
        Data.User admin = admin();
        Data.User near = fixer("near", "Plumbing", "40.7357", "-74.1724");
        fixer("roofer", "Roofing", "40.7357", "-74.1724");
        // A single bid by the plumber on the admin's post gives the plumber "# Of Bids: 1", while
        // the roofer has none.
        server.data.newBid(server.data.newPost(admin.id).id, near.id);
        Admin_MatchMaker matchMaker = matchMaker("ada");
        RecyclerView rows = view(matchMaker, R.id.matchmaker_vendors);
        assertEquals(2, rows.getChildCount());
        // Expects today's date in M/d/y, since the seeded accounts are created during the test.
        String signedUp = new java.text.SimpleDateFormat("M/d/y").format(new java.util.Date());
        assertEquals("roofer Fixers\n# Of Bids: 0\nRoofing\nSigned Up:" + signedUp + "\n", shownTexts(rows.getChildAt(0)));
        assertEquals("near Fixers\n# Of Bids: 1\nPlumbing\nSigned Up:" + signedUp + "\n", shownTexts(rows.getChildAt(1)));

        rows.getChildAt(1).performClick();
        Company_Display profile = loaded(next((Activity) rows.getContext()));
        // When opened from the match-maker, the profile shows the admin-only row and the Find Work
        // button.
        assertEquals(View.VISIBLE, view(profile, R.id.cellRow).getVisibility());
        assertEquals(View.VISIBLE, view(profile, R.id.btnFindWork).getVisibility());
        // This button marks the vendor contacted: the server records the signed-in admin's id in
        // the vendor's contactedBy.
        view(profile, R.id.btnMarkAsCompleted).performClick();
        waitUntil(() -> " Marked as contacted!".equals(latestToast()));
        assertEquals(admin.id, near.contactedBy);

        // Refreshing starts the list screen again, so the refreshed list is the next started
        // activity. Contacted vendors are left out, so only the roofer remains.
        matchMaker.onRefresh();
        rows = view(vendorsListed(next(matchMaker)), R.id.matchmaker_vendors);
        assertEquals(1, rows.getChildCount());
        assertEquals("roofer Fixers\n", shownTexts(rows.getChildAt(0).findViewById(R.id.companyName)));
    }

    /** From a vendor's profile the admin finds work on the vendor's behalf. */
    @Test
    public void adminFindsWorkAsTheVendor() throws Exception {
        admin();
        Data.User near = fixer("near", "Plumbing", "40.7357", "-74.1724");
        RecyclerView rows = view(matchMaker("ada"), R.id.matchmaker_vendors);
        rows.getChildAt(0).performClick();
        Company_Display profile = loaded(next((Activity) rows.getContext()));
        // Find Work starts the bid search as the admin acting for this vendor, passing the
        // vendor's id, trade code, trade name and company name, and then closes the profile.
        view(profile, R.id.btnFindWork).performClick();
        Intent search = started(profile);
        assertEquals(Bid_SearchBids.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("searchAsAdmin", false));
        assertEquals(near.id, search.getStringExtra("searchAsAdminForUserID"));
        assertEquals(10, search.getIntExtra("adminSearchTradeCatCode", 0));
        assertEquals("Plumbing", search.getStringExtra("adminSearchTradeCatDesc"));
        assertEquals("near Fixers", search.getStringExtra("adminSearchCompanyName"));
        assertTrue(profile.isFinishing());
    }

    /** A post of the user's, for the trade, at the place. */
    private Data.Post post(Data.User poster, String trade, String lat, String lon) {
        // categoryId is looked up by trade name, so the post's trade matches the trade string that
        // fixer() gives.
        Data.Post post = server.data.newPost(poster.id);
        post.title = "Leaky pipe";
        post.categoryId = server.data.categoryId(trade);
        post.lat = lat;
        post.lon = lon;
        return post;
    }

    /** Signs in and opens the user's first post on the given tab of My Posts. */
    private Post_Description myPost(String login, int tabList) throws Exception {
        Activity dashboard = next(signIn(login, "secret1"));
        // Fixer and customer accounts land on different dashboards, and each has its own My Posts
        // handler.
        if (dashboard instanceof Dashboard) ((Dashboard) dashboard).GoToMyPosts(null);
        else ((DashboardCustomer) dashboard).GoToMyPosts(null);
        final Post_ViewAllPosts list = (Post_ViewAllPosts) next(dashboard);
        // tabList is the id of the tab's list. These tests use recycler_view2 for a fresh post and
        // recycler_view for a post with a bid.
        final RecyclerView posts = view(list, tabList);
        waitUntil(() -> posts.getAdapter().getItemCount() > 0);
        laidOut(posts);
        posts.getChildAt(0).performClick();
        final Post_Description post = (Post_Description) next(list);
        // The title filling in shows that the post has loaded.
        waitUntil(() -> post.txtPostTitle.getText().length() > 0);
        return post;
    }

    /** The fixer search that a post starts for its trade and place, once it has listed. */
    private Vendor_Search findFixersFor(Post_Description post) throws Exception {
        // The post starts the search for its own trade and place.
        post.findFixer(null);
        final Vendor_Search search = (Vendor_Search) next(post);
        final RecyclerView rows = view(search, R.id.my_recycler_view);
        // Done when the dialog is closed, the spinner is on the post's trade, and either rows are
        // listed or a toast reports none. The toast branch is what lets the no-fixer tests use
        // this helper.
        waitUntil(() -> search.pd != null && !search.pd.isShowing() && "Plumbing".equals(
                ((Spinner) view(search, R.id.SpinnerTradeType)).getSelectedItem()) && (rows.getAdapter().getItemCount() > 0 || latestToast() != null));
        settle();
        laidOut(rows);
        return search;
    }

    /** From a post, the fixers of its trade near it (not farther ones) are listed; text or call one. */
    @Test
    public void fixersNearAPostAreListedAndCanBeTextedOrCalled() throws Exception {
        Data.User cara = account("cara", "secret1", true, false);
        Data.Post post = post(cara, "Plumbing", "40.7128", "-74.0060");
        fixer("near", "Plumbing", "40.7357", "-74.1724");
        // A plumber far from the post must not be listed, so only one row remains.
        fixer("far", "Plumbing", "41.8781", "-87.6298");
        Vendor_Search search = findFixersFor(myPost("cara", R.id.recycler_view2));
        RecyclerView rows = view(search, R.id.my_recycler_view);
        assertEquals(1, rows.getChildCount());
        assertTrue(shownTexts(rows.getChildAt(0)).startsWith("near Fixers\n8.86 miles away\n"));

        rows.getChildAt(0).findViewById(R.id.sendTextImage).performClick();
        Intent text = started(search);
        // The text goes to an smsto URI with the stored digits. Its body asks for an estimate and
        // links the post through its guid.
        assertEquals("smsto:5551234567", text.getDataString());
        String body = text.getStringExtra("sms_body");
        assertTrue(body, body.startsWith("Can you provide an estimate for this: ") && body.contains("postID=" + post.guid + "\n"));
        rows.getChildAt(0).findViewById(R.id.callFixerImage).performClick();
        Intent call = started(search);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The row's call button dials the stored digits, unlike the profile, which dials the
        // formatted number.
        assertEquals("tel:5551234567", call.getDataString());
    }

    /** Accepting a bid from the bidder's profile: the server accepts it, the chat with the fixer opens. */
    @Test
    public void acceptABidFromTheBiddersProfile() throws Exception {
        Data.User cara = account("cara", "secret1", true, false);
        Data.User near = fixer("near", "Plumbing", "40.7357", "-74.1724");
        // The chat that follows acceptance is addressed by this Firebase id.
        near.firebaseId = "fb-near";
        Data.Bid bid = server.data.newBid(post(cara, "Plumbing", "40.7128", "-74.0060").id, near.id);
        bid.amount = "250";
        Post_Description post = myPost("cara", R.id.recycler_view);
        RecyclerView bids = view(post, R.id.recycler_bids);
        laidOut(bids);
        // A bid's data section opens the bidder's profile, and coming from a bid is what shows the
        // accept button.
        bids.getChildAt(0).findViewById(R.id.dataSection).performClick();
        Company_Display profile = loaded(next(post));
        assertEquals(View.VISIBLE, view(profile, R.id.btnAcceptBid).getVisibility());

        view(profile, R.id.btnAcceptBid).performClick();
        // Accepting asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Bid Accepted!".equals(latestToast()));
        // The server changes the bid record in place, so the seeded object shows the new state.
        assertEquals("accepted", bid.state);
        assertFalse(profile.pd.isShowing());
        Intent chat = started(profile);
        assertEquals(Message_Chat_Activity.class.getName(), chat.getComponent().getClassName());
        // Here the chat's user_id is the Firebase id, whereas the share menu's chat passes the
        // user id.
        assertEquals("fb-near", chat.getStringExtra("user_id"));
    }

    /** A fixer finding no fixers of a trade lists themself in it, or manages their ads. */
    @Test
    public void fixerWithoutRivalsListsThemselfOrManagesAds() throws Exception {
        // Both flags are true for this account, unlike the customer-only accounts, so this user
        // gets the listing buttons that a customer-only user lacks.
        Data.User pat = account("pat", "secret1", true, true);
        post(pat, "Plumbing", "40.7128", "-74.0060");
        Vendor_Search search = findFixersFor(myPost("pat", R.id.recycler_view2));
        assertEquals("Could not find any fixers of this type near by", latestToast());
        assertEquals(View.VISIBLE, view(search, R.id.showHereBtn).getVisibility());

        view(search, R.id.showHereBtn).performClick();
        Intent edit = started(search);
        assertEquals(Profile_EditCustomer.class.getName(), edit.getComponent().getClassName());
        // Show Here opens the profile editor with the trade to add.
        assertEquals("Plumbing", edit.getStringExtra("addTradeCat"));

        view(search, R.id.manageAdBtn).performClick();
        Intent ads = started(search);
        assertEquals(WebView.class.getName(), ads.getComponent().getClassName());
        assertEquals("Manage Advertisements", ads.getStringExtra("PageHeading"));
        String url = ads.getStringExtra("URLData");
        assertTrue(url, url.startsWith("https://app-host.example/AdStatus.aspx?MID="));
        // The MID value uses URL-safe characters: '-', '_' and '*' are turned back into '/', '='
        // and '+' before decryption. The plaintext must then start with the user's id followed by
        // a bar.
        String mid = url.substring(url.indexOf("MID=") + 4).replace("-", "/").replace("_", "=").replace("*", "+");
        assertTrue(Rijndael.decrypt(mid).startsWith(pat.id + "|"));
    }

    /** A customer-only user finding no fixers gets no listing buttons. */
    @Test
    public void customerFindingNoFixersGetsNoListingButtons() throws Exception {
        Data.User cara = account("cara", "secret1", true, false);
        post(cara, "Plumbing", "40.7128", "-74.0060");
        // The only plumber is far away, so the search finds none and shows the toast.
        fixer("far", "Plumbing", "41.8781", "-87.6298");
        Vendor_Search search = findFixersFor(myPost("cara", R.id.recycler_view2));
        assertEquals("Could not find any fixers of this type near by", latestToast());
        assertEquals(View.GONE, view(search, R.id.showHereBtn).getVisibility());
        assertEquals(0, ((RecyclerView) view(search, R.id.my_recycler_view)).getChildCount());
    }

    /** A profile opened by its Firebase id (as from a chat) loads; an unknown company is said to be invalid. */
    @Test
    public void profileByFirebaseIdOrUnknown() throws Exception {
        Data.User near = fixer("near", "Plumbing", "40.7357", "-74.1724");
        near.firebaseId = "fb-near";
        // The firebaseID extra is resolved to the company's user id, which the screen keeps in
        // strUserID.
        Company_Display profile = loaded(launch(Company_Display.class, new Intent().putExtra("firebaseID", "fb-near")));
        assertEquals(near.id, profile.strUserID);
        assertTrue(shownTexts(profile.getWindow().getDecorView()).contains("near@mail.example\n"));

        // An id with no user behind it ends with the invalid-company toast and the dialog closed.
        final Company_Display unknown = launch(Company_Display.class, new Intent().putExtra("user_id", "999"));
        waitUntil(() -> " Invalid Company!".equals(latestToast()));
        assertFalse(unknown.pd.isShowing());
    }

    /** Only admins get the match-maker: hidden in others' settings, and the server refuses them the list. */
    @Test
    public void matchMakerIsForAdminsOnly() throws Exception {
        account("cara", "secret1", true, false);
        fixer("near", "Plumbing", "40.7357", "-74.1724");
        Activity dashboard = next(signIn("cara", "secret1"));
        ((DashboardCustomer) dashboard).GoToSettings(null);
        // In a non-admin's settings the match-maker button is gone.
        assertEquals(View.GONE, view(next(dashboard), R.id.btnMatchMaker).getVisibility());
        // Launching the match-maker directly still asks the server for vendors, which refuses: the
        // screen shows a toast and lists no rows.
        Admin_MatchMaker matchMaker = vendorsListed(launch(Admin_MatchMaker.class, new Intent()));
        assertEquals("Unable to get vendors", latestToast());
        assertEquals(0, ((RecyclerView) view(matchMaker, R.id.matchmaker_vendors)).getChildCount());
    }
}

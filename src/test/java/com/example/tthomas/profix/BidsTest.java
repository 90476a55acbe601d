/*
 * Runs the vendor's side of the marketplace end to end. A vendor account signs in through the
 * launcher, opens the job search from its dashboard, and finds, opens and bids on posts that the
 * tests place directly in the server's data. Geocoder is replaced by PlayedGeocoder, whose shared
 * list of places each test fills, and a device location is given by calling the search screen's
 * location callback. Tests read what the screens show through shownTexts, the AppData values the
 * screens save, and the server's bid records. They also change server records mid-test, such as a
 * bid's state, the user's session key or a post's deleted flag, to drive the app's other paths.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding work, bidding and one's bids, as a vendor does it from the launcher. */
@Config(shadows = BidsTest.PlayedGeocoder.class)
public class BidsTest extends AppTest {

    /**
     * Plays the geocoding service the screens ask (android.location.Geocoder has no backend here): a place for a
     * point, and a point for a typed address, from what the test sets.
     */
    @Implements(Geocoder.class)
    public static class PlayedGeocoder {
        /**
         * The list is static because Robolectric makes a new shadow for each Geocoder the screens
         * create, and every shadow reads this one list; arrange() clears it because it outlives a
         * test.
         */
        static final List<Address> places = new ArrayList<>();

        /**
         * Any point gives the whole list, whatever the coordinates or max, and it returns the list
         * itself rather than a copy.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return places;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            // A place is found when its locality appears anywhere in the typed text, ignoring
            // case. "Dallas, TX" lowercases to "dallas, tx" and finds Dallas, while "leaking"
            // finds nothing and gives an empty list.
            for (Address place : places) if (name.toLowerCase(Locale.US).contains(place.getLocality().toLowerCase(Locale.US))) found.add(place);
            return found;
        }
    }

    /**
     * Builds a US-locale place with only a city, postal code and point set; the other Address
     * fields stay unset.
     */
    private static Address place(String city, String zip, double lat, double lon) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setPostalCode(zip);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /**
     * arrange() sets these before each test that uses them, and their ids go into intents and
     * comparisons.
     */
    private Data.User vendor, customer;
    private Data.Post sink, fence;

    /** A vendor with an office in Austin, a customer, a post in Austin and one in Dallas. */
    private void arrange() {
        // Clearing drops any place an earlier test added, such as the Dallas place from the
        // advanced-search test.
        PlayedGeocoder.places.clear();
        PlayedGeocoder.places.add(place("Austin", "78701", 30.27, -97.74));
        // The vendor has no customer role and the customer no vendor role, so the posts belong to
        // someone other than the bidder.
        vendor = account("vic", "secret1", false, true);
        // The vendor's home office point is kept as strings, as the server's record holds it;
        // findsPostsNearTheDevice finds it cached in AppData under homeOfficeLat_ plus the
        // vendor's id.
        vendor.lat = "30.30";
        vendor.lon = "-97.70";
        customer = account("cara", "secret1", true, false);
        // The message buttons pass the customer's Firebase id on as "user_id".
        customer.firebaseId = "fb-cara";
        // The sink is in Austin, near the 30.27, -97.74 point the tests give as the device
        // location. The fence is in Dallas, far from it, so a search near Austin shows only the
        // sink.
        sink = post("Fix leaking sink", "Kitchen sink drips", "Austin", "78701", "30.26", "-97.75", "10");
        fence = post("Paint the fence", "Wooden fence, 20 m", "Dallas", "75201", "32.78", "-96.80", "9");
    }

    private Data.Post post(String title, String description, String city, String zip, String lat, String lon, String category) {
        // Every post made here belongs to the customer; a post with another owner needs
        // server.data.newPost directly, as the own-post case does.
        Data.Post post = server.data.newPost(customer.id);
        post.title = title;
        post.description = description;
        post.city = city;
        post.state = "Texas";
        post.zip = zip;
        post.lat = lat;
        post.lon = lon;
        post.categoryId = category;
        return post;
    }

    /** Signs the vendor in and opens "find work" from the dashboard's bottom bar, with location allowed. */
    private Bid_SearchBids findWork() throws Exception {
        // signIn gives the launcher, and next() builds the screen it started, which the overload
        // below treats as the vendor dashboard.
        return findWork(next(signIn("vic", "secret1")));
    }

    private Bid_SearchBids findWork(Activity dashboard) throws Exception {
        // The location permissions are granted before the dashboard opens the search screen, so
        // that screen starts with location allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ((DashboardVendor) dashboard).GoToPlaceBid(null);
        return (Bid_SearchBids) next(dashboard);
    }

    /**
     * The device's place reaches the screen as a fix would (its location-listener callback): the fused provider
     * it asks first gives no fix here.
     */
    private static void gpsFix(Bid_SearchBids search, double lat, double lon) {
        // onLocationChanged is called directly on the test thread, so callers wait for the posts
        // to show.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        search.onLocationChanged(fix);
    }

    /**
     * Gives every text in the screen's own window, one per line; dialogs live in windows of their
     * own and are not included.
     */
    private static String shown(Activity screen) {
        return shownTexts(screen.getWindow().getDecorView());
    }

    private static String shown(int id, Activity screen) {
        return shownTexts(view(screen, id));
    }

    private static RecyclerView list(Activity screen, int id) {
        return view(screen, id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** Taps the first card of a search list and gives the post it opens. */
    private Bid_Description open(Activity screen) throws Exception {
        // The list fills only after its request returns, so the test waits for the first card
        // before tapping it.
        waitUntil(() -> list(screen, R.id.recycler_view).getChildCount() > 0);
        list(screen, R.id.recycler_view).getChildAt(0).performClick();
        Bid_Description post = (Bid_Description) next(screen);
        // The description screen loads the post after it starts, and an empty title means the post
        // has not arrived yet.
        waitUntil(() -> text(post, R.id.txtTitle).length() > 0);
        return post;
    }

    /**
     * A device location in Austin shows the Austin post but not the Dallas one. The search also
     * caches the vendor's home office point and an isFullUser value of "0" in AppData.
     */
    @Test
    public void findsPostsNearTheDevice() throws Exception {
        arrange();
        Bid_SearchBids search = findWork();
        gpsFix(search, 30.27, -97.74);
        waitUntil(() -> shown(search).contains("Fix leaking sink"));
        assertFalse(shown(search).contains("Paint the fence"));
        assertTrue(shown(search).contains("Austin, 78701"));
        assertEquals("0", appData().getString("isFullUser", ""));
        assertEquals("30.30", appData().getString("homeOfficeLat_" + vendor.id, ""));

        // onRefresh starts a new copy of the search screen and finishes this one.
        search.onRefresh();
        assertEquals(Bid_SearchBids.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(search.isFinishing());
    }

    /**
     * A saved shared link (savedPostID, linkGoTo "opp", linkStatus "Search") makes the search
     * screen open that post at once; the empty HasSeenTutorial also brings up the tutorial dialog.
     */
    @Test
    public void aSharedLinkOpensItsPostOnce() throws Exception {
        arrange();
        Activity dashboard = next(signIn("vic", "secret1"));
        appData().edit().putString("savedPostID", sink.guid).putString("linkGoTo", "opp").putString("linkStatus", "Search")
                .putString("HasSeenTutorial", "").commit();
        Bid_SearchBids search = findWork(dashboard);
        waitUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent link = shadowOf(search).getNextStartedActivity();
        // The link stores the post's guid, yet the screen opens the post by its id, so the guid
        // was resolved to sink.id.
        assertEquals(Bid_Description.class.getName() + " " + sink.id, link.getComponent().getClassName() + " " + link.getStringExtra("ID"));
        AlertDialog tutorial = null;
        // The tutorial is picked out by its title from every dialog shown, because other dialogs
        // may also be open.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && "Quick Overview".equals(shadowOf((AlertDialog) shown).getTitle())) tutorial = (AlertDialog) shown;
        }
        // After the tutorial is dismissed and a second plus an idle looper have passed, the
        // drained queue must hold no second Bid_Description, so the link opens its post only once.
        tutorial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(search).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent() != null && started.getComponent().getClassName().equals(Bid_Description.class.getName()));
        }
        // The "x" default tells an absent key from an emptied one: the screen keeps the key but
        // sets it to "".
        assertEquals("", appData().getString("savedPostID", "x"));
    }

    @Test
    public void typedPlaceOrKeywordsFindTheirPosts() throws Exception {
        arrange();
        Bid_SearchBids search = findWork();
        ((EditText) view(search, R.id.txtLocation)).setText("Dallas, TX");
        // Here PlayedGeocoder knows only Austin, and "dallas, tx" does not contain "austin", so no
        // place matches; the Dallas post is found all the same.
        search.LocationSearch(null);
        waitUntil(() -> shown(search).contains("Paint the fence"));
        assertFalse(shown(search).contains("Fix leaking sink"));

        ((EditText) view(search, R.id.txtLocation)).setText("leaking");
        // "leaking" appears only in the sink's title, so the text works as a keyword here.
        search.LocationSearch(null);
        waitUntil(() -> shown(search).contains("Fix leaking sink"));
        assertFalse(shown(search).contains("Paint the fence"));

        ((EditText) view(search, R.id.txtLocation)).setText("roof");
        search.LocationSearch(null);
        // A search with no match leaves the list empty and shows the no-posts toast.
        waitUntil(() -> "No Posts Found".equals(latestToast()));
        assertEquals(0, list(search, R.id.recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void anExpiredSessionLeadsBackToSignIn() throws Exception {
        arrange();
        Bid_SearchBids search = findWork();
        // Changing the server's session key leaves the app's stored RandomKey stale, so the next
        // search request sends the user back to sign in.
        vendor.random = "signed-in-elsewhere";
        search.LocationSearch(null);
        waitUntil(search::isFinishing);
        Intent signIn = shadowOf(search).getNextStartedActivity();
        while (!signIn.getComponent().getClassName().equals(SignIn_Screen.class.getName())) signIn = shadowOf(search).getNextStartedActivity();
        assertEquals("Your session has expired", signIn.getStringExtra("toastOnLoad"));
    }

    @Test
    public void advancedSearchFiltersByPlaceAndTradeUntilReset() throws Exception {
        arrange();
        // Adding Dallas to the places, plus a Dallas post of another category, lets place and
        // trade each rule out one post.
        PlayedGeocoder.places.add(place("Dallas", "75201", 32.78, -96.80));
        post("Fix the roof", "Shingles", "Dallas", "75201", "32.79", "-96.81", "11");
        Bid_SearchBids search = findWork();
        view(search, R.id.imgGearSearch).performClick();
        Bid_SearchBids_Advanced advanced = (Bid_SearchBids_Advanced) next(search);
        Spinner trades = view(advanced, R.id.SpinnerTradeType);
        // The trade list fills after the screen starts, so the spinner is waited for before an
        // item is picked by name.
        waitUntil(() -> trades.getAdapter() != null);
        // getPosition finds "Painting" in the adapter, so the test does not depend on the order of
        // the list.
        trades.setSelection(((ArrayAdapter<String>) trades.getAdapter()).getPosition("Painting"));
        ((EditText) view(advanced, R.id.txtAddressCity)).setText("Dallas");
        ((EditText) view(advanced, R.id.txtAddressState)).setText("TX");
        // searchAction saves the filters in AppData before starting the search. Painting is stored
        // as category "9", the fence's category. Dallas's latitude of 32.78 is stored as a float,
        // hence the 0.001 tolerance.
        advanced.searchAction(null);
        assertEquals("9", appData().getString("bidSearchTradeCat", ""));
        assertEquals(32.78f, appData().getFloat("bidSearchLat", 0f), 0.001f);

        Bid_SearchBids filtered = (Bid_SearchBids) next(advanced);
        // Even with the device in Austin, the saved filters win. Only the Dallas post of category
        // "9" shows, not the Dallas roof of category "11" and not the Austin sink.
        gpsFix(filtered, 30.27, -97.74);
        waitUntil(() -> shown(filtered).contains("Paint the fence"));
        assertFalse(shown(filtered).contains("Fix the roof"));
        assertFalse(shown(filtered).contains("Fix leaking sink"));

        view(filtered, R.id.imgGearSearch).performClick();
        Bid_SearchBids_Advanced again = (Bid_SearchBids_Advanced) next(filtered);
        Spinner savedTrades = view(again, R.id.SpinnerTradeType);
        waitUntil(() -> savedTrades.getAdapter() != null);
        // Reopened settings show the saved trade and city.
        assertEquals("Painting", savedTrades.getSelectedItem());
        assertEquals("Dallas", text(again, R.id.txtAddressCity));
        // Reset stores empty or zero values rather than removing the keys, which the defaults "x"
        // and 1f would otherwise reveal.
        again.resetAction(null);
        assertEquals("", appData().getString("bidSearchTradeCat", "x"));
        assertEquals(0f, appData().getFloat("bidSearchLat", 1f), 0f);
        // The toast is read only after the search screen that reset starts has been built.
        next(again);
        assertEquals("Reset to default search settings", latestToast());
    }

    @Test
    public void mapFindsTheSamePostsAndKeepsItsRouteSettings() throws Exception {
        arrange();
        // The lawn is external, and the roof lies near Austin with the sink's category, so the
        // route settings below choose among Austin posts only.
        Data.Post lawn = post("Mow the lawn", "Front yard", "Austin", "78702", "30.28", "-97.72", "7");
        lawn.external = true;
        post("Fix the roof", "Shingles", "Austin", "78703", "30.31", "-97.69", "10");
        Bid_SearchBids search = findWork();
        gpsFix(search, 30.27, -97.74);
        // The map opens only once the list has loaded and the home office point is cached in
        // AppData.
        waitUntil(() -> appData().contains("homeOfficeLat_" + vendor.id) && shown(search).contains("Fix leaking sink"));
        view(search, R.id.segmentedTabMap).performClick();
        Bid_SearchBidsLiveMap map = (Bid_SearchBidsLiveMap) next(search);
        // The map tab shows the same Austin posts as the list, the external one marked "(External
        // Opportunity)", and leaves out the Dallas post.
        waitUntil(() -> shown(map).contains("Fix leaking sink") && shown(map).contains("Mow the lawn"));
        assertFalse(shown(map).contains("Paint the fence"));
        assertTrue(shown(map).contains("(External Opportunity)"));

        view(map, R.id.imgGearSearch).performClick();
        Bid_SearchBidsLiveMap_Advanced settings = (Bid_SearchBidsLiveMap_Advanced) next(map);
        ((EditText) view(settings, R.id.txtMaxNumOfStops)).setText("2");
        ((CheckBox) view(settings, R.id.CheckBoxExcludeExternalPosts)).setChecked(true);
        // With at most 2 stops and external posts excluded, the routed map shows the sink and the
        // roof but not the lawn.
        settings.searchAction(null);
        Bid_SearchBidsLiveMap routed = (Bid_SearchBidsLiveMap) next(settings);
        waitUntil(() -> shown(routed).contains("Fix leaking sink"));
        assertFalse(shown(routed).contains("Mow the lawn"));
        assertTrue(shown(routed).contains("Fix the roof")); // the external post left out is no stop

        view(routed, R.id.imgGearSearch).performClick();
        Bid_SearchBidsLiveMap_Advanced again = (Bid_SearchBidsLiveMap_Advanced) next(routed);
        // The route settings survive a reopen: the stop count and the exclude box are as they were
        // saved.
        assertEquals("2", text(again, R.id.txtMaxNumOfStops));
        assertTrue(((CheckBox) view(again, R.id.CheckBoxExcludeExternalPosts)).isChecked());
        // Reset stores "" for the stop count, and the external lawn shows on the map again.
        again.resetAction(null);
        assertEquals("", appData().getString("liveMapMaxNumOfStops", "x"));
        Bid_SearchBidsLiveMap reset = (Bid_SearchBidsLiveMap) next(again);
        waitUntil(() -> shown(reset).contains("Mow the lawn"));

        reset.OpenList(null);
        // Going back to the list starts it with "goToMaps" set to "NO".
        assertEquals("NO", shadowOf(reset).getNextStartedActivity().getStringExtra("goToMaps"));
    }

    @Test
    public void vendorOpensAPostAndBids() throws Exception {
        arrange();
        Bid_SearchBids search = findWork();
        gpsFix(search, 30.27, -97.74);
        // Opening a card stores the opened post's id in AppData as PostID.
        Bid_Description post = open(search);
        assertEquals(sink.id, appData().getString("PostID", ""));
        assertTrue(shown(post).contains("Kitchen sink drips"));
        // The address line joins the post record's city, state and zip.
        assertTrue(shown(post).contains("Austin, Texas 78701"));
        view(post, R.id.btnMessagePoster).performClick();
        assertEquals("fb-cara", shadowOf(post).getNextStartedActivity().getStringExtra("user_id"));
        ((EditText) view(post, R.id.txtBidAmount)).setText("150");
        // A successful bid finishes the description screen. The fresh server then holds this one
        // bid, with the amount as typed and state "pending".
        view(post, R.id.btnPlaceBid).performClick();
        waitUntil(() -> post.isFinishing());
        Data.Bid bid = server.data.bids.values().iterator().next();
        assertEquals(sink.id + " " + vendor.id + " 150 pending", bid.postId + " " + bid.bidderId + " " + bid.amount + " " + bid.state);

        Bid_NewBidCompleted done = (Bid_NewBidCompleted) next(post);
        view(done, R.id.btnMessagePoster).performClick();
        Intent chat = shadowOf(done).getNextStartedActivity();
        assertEquals(Message_Chat_Activity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the poster's Firebase id, the post id, and a name made from
        // account()'s first name with the username as last name.
        assertEquals("fb-cara " + sink.id + " Pat cara", chat.getStringExtra("user_id") + " " + chat.getStringExtra("post_id") + " " + chat.getStringExtra("user_name"));
        view(done, R.id.btnSearchBids).performClick();
        assertEquals(Bid_SearchBids.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());
    }

    @Test
    public void aBidNeedsAnAmountAnotherPosterAndOnlyOneGoes() throws Exception {
        arrange();
        // The sign-in sets the session; the post screen is then launched directly rather than
        // found through a search.
        signIn("vic", "secret1");
        Bid_Description post = launch(Bid_Description.class, new Intent().putExtra("ID", sink.id).putExtra("BidStatus", "Search"));
        waitUntil(() -> text(post, R.id.txtTitle).length() > 0);
        view(post, R.id.btnPlaceBid).performClick();
        // An empty amount is refused at once with no waiting, while "0" needs waitUntil before its
        // message appears.
        assertEquals("Please enter your bid amount!", latestToast());
        ((EditText) view(post, R.id.txtBidAmount)).setText("0");
        view(post, R.id.btnPlaceBid).performClick();
        waitUntil(() -> "Please enter a valid bid amount!".equals(latestToast()));

        // This post is owned by the vendor itself and is made without the fields post() fills; no
        // BidStatus extra is passed for it.
        Data.Post own = server.data.newPost(vendor.id);
        Bid_Description mine = launch(Bid_Description.class, new Intent().putExtra("ID", own.id));
        waitUntil(() -> view(mine, R.id.bidSection).getVisibility() == View.VISIBLE);
        ((EditText) view(mine, R.id.txtBidAmount)).setText("20");
        view(mine, R.id.btnPlaceBid).performClick();
        waitUntil(() -> "You can't bid on your own post!".equals(latestToast()));

        // An existing pending bid of "1200.5" is shown as "$1,200.50", and the bid section is
        // hidden so no second bid can be placed.
        server.data.newBid(sink.id, vendor.id).amount = "1200.5";
        Bid_Description bidOn = launch(Bid_Description.class, new Intent().putExtra("ID", sink.id).putExtra("BidStatus", "Search"));
        waitUntil(() -> text(bidOn, R.id.txtBidStatus).length() > 0);
        assertEquals("Your bid: $1,200.50 (Pending)", text(bidOn, R.id.txtBidStatus));
        assertEquals(View.GONE, view(bidOn, R.id.bidSection).getVisibility());

        // Marking the post deleted on the server makes its screen report it as gone.
        fence.deleted = true;
        launch(Bid_Description.class, new Intent().putExtra("ID", fence.id));
        waitUntil(() -> "This post is no longer available!".equals(latestToast()));
    }

    @Test
    public void myBidsArePendingUntilThePosterDecides() throws Exception {
        arrange();
        Data.Post roof = post("Fix the roof", "Shingles", "Austin", "78701", "30.27", "-97.74", "11");
        Data.Bid onSink = server.data.newBid(sink.id, vendor.id);
        Data.Bid onFence = server.data.newBid(fence.id, vendor.id);
        onFence.amount = "80";
        onFence.state = "accepted";
        server.data.newBid(roof.id, vendor.id);
        // On the roof, the vendor's bid stays as created while a rival's bid is accepted, and that
        // counts as rejected. The badges then read 1 pending (sink), 1 rejected (roof) and 1
        // approved (fence).
        server.data.newBid(roof.id, account("rival", "secret1", false, true).id).state = "accepted";
        Activity dashboard = next(signIn("vic", "secret1"));
        ((DashboardVendor) dashboard).GoToMyBids(null);
        Bid_ViewMyBids bids = (Bid_ViewMyBids) next(dashboard);
        waitUntil(() -> text(bids, R.id.pendingBadge).equals("1") && text(bids, R.id.rejectedBadge).equals("1") && text(bids, R.id.approvedBadge).equals("1"));

        // Accepting the sink bid on the server and then refreshing moves it to approved, leaving 2
        // approved and none pending.
        onSink.state = "accepted";
        bids.onRefresh();
        Bid_ViewMyBids refreshed = (Bid_ViewMyBids) next(bids);
        waitUntil(() -> text(refreshed, R.id.approvedBadge).equals("2") && text(refreshed, R.id.txtLoadingMessage1).equals("You have no pending bids"));
        // The approved list holds two cards, for the fence bid and the sink bid.
        waitUntil(() -> list(refreshed, R.id.recycler_view).getChildCount() == 2);
        assertTrue(shown(R.id.recycler_view, refreshed).contains("Fix leaking sink"));
        // The first card opens with BidStatus "Approved", and its amount "80" shows as "$80.00",
        // so it is the fence bid.
        list(refreshed, R.id.recycler_view).getChildAt(0).performClick();
        Bid_Description approved = (Bid_Description) next(refreshed);
        assertEquals("Approved", approved.getIntent().getStringExtra("BidStatus"));
        waitUntil(() -> text(approved, R.id.txtBidStatus).length() > 0);
        assertEquals("Your bid: $80.00 (Approved)", text(approved, R.id.txtBidStatus));
    }

    @Test
    public void anExternalPostShowsItsPostersContact() throws Exception {
        arrange();
        // This external post has a source link and a contact text containing HTML.
        Data.Post remodel = post("Remodel bathroom", "Tiles", "Austin", "78701", "30.27", "-97.74", "4");
        remodel.external = true;
        remodel.url = "http://ext.example/post/1";
        remodel.contact = "Call <b>512-555-0100</b> or write to bob@ext.example";
        signIn("vic", "secret1");
        Bid_Description post = launch(Bid_Description.class, new Intent().putExtra("ID", remodel.id).putExtra("BidStatus", "Search"));
        // External posts carry "(External Opportunity)" at the end of their title.
        waitUntil(() -> text(post, R.id.txtTitle).endsWith("(External Opportunity)"));
        ((EditText) view(post, R.id.txtBidAmount)).setText("900");
        view(post, R.id.btnPlaceBid).performClick();
        waitUntil(() -> post.isFinishing());
        // Bidding on an external post leads to the contact screen instead of the usual completion
        // screen.
        Bid_NewBidCompletedProbids contact = (Bid_NewBidCompletedProbids) next(post);
        waitUntil(() -> text(contact, R.id.txtContactText).length() > 0);
        // The contact loses its HTML tags, and the post's link follows after a blank line.
        assertEquals("Call 512-555-0100 or write to bob@ext.example\n\nhttp://ext.example/post/1", text(contact, R.id.txtContactText));

        // Call starts a tel: URI with the phone number taken from the contact text.
        view(contact, R.id.btnCallPoster).performClick();
        assertEquals("tel:512-555-0100", shadowOf(contact).getNextStartedActivity().getDataString());
        view(contact, R.id.btnEmailPoster).performClick();
        // The email button starts a chooser whose EXTRA_INTENT is the mail intent, addressed to
        // the address found in the contact.
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("bob@ext.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        view(contact, R.id.btnViewPost).performClick();
        assertEquals(remodel.url, shadowOf(contact).getNextStartedActivity().getStringExtra("URLData"));

        // With the contact emptied on the server, opening the contact screen for the post gives
        // the failure toast.
        remodel.contact = "";
        launch(Bid_NewBidCompletedProbids.class, new Intent().putExtra("post_id", remodel.id));
        waitUntil(() -> "Could not get contact info".equals(latestToast()));
    }
}

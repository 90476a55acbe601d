/*
 * Robolectric tests that walk a signed-in user through the post screens of the app: creating,
 * listing, opening, editing, deleting and paying for posts, and accepting or rejecting bids. The
 * tests seed the server's data model directly with the helpers below. They then drive the
 * activities with next and waitUntil from AppTest, and check both the text on screen and what
 * ended up in server.data. dashboard() must run first, because post() reads pat.id. The row
 * helpers lay out a RecyclerView before reading a row, since Robolectric does not lay views out by
 * itself.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import standin.server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostsTest extends AppTest {

    /**
     * Set by dashboard(). post() uses its id as the owner of seeded posts, and the bid tests read
     * its sharing map back.
     */
    private Data.User pat;

    /** Signs in as a customer (who also fixes) and gives the dashboard. */
    private Dashboard dashboard() throws Exception {
        pat = account("pat", "secret1", true, true);
        // next returns the activity that sign-in started; the cast fails if sign-in lands anywhere
        // other than the dashboard.
        return (Dashboard) next(signIn("pat", "secret1"));
    }

    /** A post of pat's with the given photos (width x height each), as Post_AddNew leaves it. */
    private Data.Post post(String title, int... sizes) throws Exception {
        // The post goes into server.data before myPosts runs, so the app's list requests already
        // see it.
        Data.Post post = server.data.newPost(pat.id);
        post.title = title;
        post.description = "Drips all night";
        post.categoryId = server.data.categoryId("Plumbing");
        post.city = "Springfield";
        post.state = "IL";
        // sizes is read in width/height pairs, so post("x", 64, 48, 32, 32) stores two photos, and
        // post("x") stores none; an odd count overruns the array at sizes[i + 1].
        for (int i = 0; i < sizes.length; i += 2) {
            // i / 2 + 1 numbers the photos from 1 (i = 0 gives "-1.jpg", i = 2 gives "-2.jpg"),
            // and the post id keeps names distinct across posts.
            String name = "post" + post.id + "-" + (i / 2 + 1) + ".jpg";
            server.data.files.put(name, jpeg(sizes[i], sizes[i + 1]));
            post.images.add(name);
        }
        return post;
    }

    /**
     * Creates the bidding account "bob" with a company and a firebase id, and returns the new bid
     * so tests can set its state or check it later.
     */
    private Data.Bid bid(Data.Post post, String amount) {
        Data.User vendor = account("bob", "secret2", false, true);
        vendor.company = "Bob's Pipes";
        // acceptingABidSharesWithTheFixerAndOpensTheChat expects this id back as the chat's
        // user_id.
        vendor.firebaseId = "fb-bob";
        Data.Bid bid = server.data.newBid(post.id, vendor.id);
        bid.amount = amount;
        return bid;
    }

    /**
     * A new TYPE_INT_RGB image has every pixel zero, so this JPEG-encodes a black picture of the
     * requested size.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Photo pickers hand back a Uri, so the bytes are written to a real temp file that is removed
     * when the JVM exits.
     */
    private static File jpegFile(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), jpeg(width, height));
        return file;
    }

    /** My Posts from the dashboard, once the three lists have loaded. */
    private Post_ViewAllPosts myPosts(Dashboard dashboard) throws Exception {
        // Click handlers take the clicked View; null stands in since the handler is called
        // directly.
        dashboard.GoToMyPosts(null);
        final Post_ViewAllPosts list = (Post_ViewAllPosts) next(dashboard);
        // The three tabs load on their own, so this waits until each one shows rows or its empty
        // message. The tests place posts with waiting bids in recycler_view, accepted ones in
        // recycler_view1 and posts with no bids in recycler_view2.
        waitUntil(() -> loaded(list, R.id.recycler_view, R.id.txtLoadingMessage) && loaded(list, R.id.recycler_view1, R.id.txtLoadingMessage1)
                && loaded(list, R.id.recycler_view2, R.id.txtLoadingMessage2));
        return list;
    }

    private static boolean loaded(Activity screen, int list, int noPostsMessage) {
        // A list counts as loaded when it has rows or when its "no posts" message is visible, so
        // an empty tab does not make the wait hang.
        return count(screen, list) > 0 || screen.findViewById(noPostsMessage).getVisibility() == View.VISIBLE;
    }

    private static int count(Activity screen, int id) {
        // This counts adapter items, not laid-out rows, so it needs no layout pass.
        return ((RecyclerView) screen.findViewById(id)).getAdapter().getItemCount();
    }

    /** The row of a list, laid out as on a screen. */
    private static View row(Activity screen, int id, int position) {
        RecyclerView list = screen.findViewById(id);
        // Without an exact measure and layout, the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null. Only rows that fit in the 1920-pixel
        // height get one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, which is the confirmation shown
        // by the previous click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the post shown first on the tab of My Posts, once its text has loaded. */
    private Post_Description open(Post_ViewAllPosts list, int tabList) throws Exception {
        row(list, tabList, 0).performClick();
        final Post_Description post = (Post_Description) next(list);
        // A non-empty title shows that the post's details have arrived from the server.
        waitUntil(() -> post.txtPostTitle.getText().length() > 0);
        return post;
    }

    private void tapMenu(Post_ViewAllPosts list, int item) throws Exception {
        // The menu belongs to the first card of the posts-without-bids tab.
        View card = row(list, R.id.recycler_view2, 0);
        // The overflow is tapped first, as on a device, before the chosen item reaches the
        // listener.
        card.findViewById(R.id.overflow).performClick();
        // the popup's item, as tapped: the menu's listener gets it
        PopupMenu menu = new PopupMenu(list, card);
        menu.inflate(R.menu.menu_post_album_options);
        RecyclerView recycler = list.findViewById(R.id.recycler_view2);
        ((Post_Adapter) recycler.getAdapter()).new MyMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void aNewPostWithAPhotoIsSentDownSampledAndListedUnderPosted() throws Exception {
        Dashboard dashboard = dashboard();
        dashboard.GoToNewPost(null);
        final Post_AddNew form = (Post_AddNew) next(dashboard);
        // Categories load from the server; before then indexOf("Plumbing") would be -1 and the
        // spinner selection below would be meaningless.
        waitUntil(() -> form.categoryNames.contains("Plumbing"));
        ((EditText) view(form, R.id.txtPostTitle)).setText("Leaky faucet");
        ((EditText) view(form, R.id.txtPostDescription)).setText("Kitchen tap drips");
        ((Spinner) view(form, R.id.SpinnerTradeType)).setSelection(form.categoryNames.indexOf("Plumbing"));
        ((EditText) view(form, R.id.txtPostCity)).setText("Springfield");
        ((EditText) view(form, R.id.txtPostState)).setText("IL");

        view(form, R.id.btnAddPhoto).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Answers the chooser with a 4000x3000 photo file, as if the user had picked it.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpegFile(4000, 3000))));
        // The form confirms the photo with the text "1 photo".
        assertTrue(shownTexts(form.getWindow().getDecorView()).contains("1 photo\n"));

        view(form, R.id.btnSubmitPost).performClick();
        waitUntil(form::isFinishing);
        assertTrue(ShadowToast.showedToast("Post Added"));
        // Only one post exists on the server, so the first value is the new one.
        Data.Post post = server.data.posts.values().iterator().next();
        assertEquals("Leaky faucet|Kitchen tap drips|Plumbing|Springfield", post.title + "|" + post.description + "|"
                + server.data.categories.get(post.categoryId) + "|" + post.city);
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.data.files.get(post.images.get(0))));
        // The 4000-pixel-wide upload is stored at 2000 wide, half its width.
        assertEquals(2000, stored.getWidth());

        // Once the form finishes, the next activity is the My Posts list.
        final Post_ViewAllPosts list = (Post_ViewAllPosts) next(form);
        waitUntil(() -> count(list, R.id.recycler_view2) == 1);
        String shown = shownTexts(row(list, R.id.recycler_view2, 0));
        // The row starts with the title, then today's date in the "MMM dd, yyyy" form of the
        // default locale.
        assertTrue(shown, shown.startsWith("Leaky faucet\n" + new java.text.SimpleDateFormat("MMM dd, yyyy").format(new java.util.Date())));
        // With no bids yet, the new post is only in the third tab.
        assertEquals(0, count(list, R.id.recycler_view) + count(list, R.id.recycler_view1));
    }

    @Test
    public void aPostNeedsATitleAndATrade() throws Exception {
        Dashboard dashboard = dashboard();
        dashboard.GoToNewPost(null);
        Post_AddNew form = (Post_AddNew) next(dashboard);
        ((EditText) view(form, R.id.txtPostDescription)).setText("Kitchen tap drips");
        // The first submit has no title, so the title field shows the error.
        view(form, R.id.btnSubmitPost).performClick();
        assertEquals("Please enter a title", ((EditText) view(form, R.id.txtPostTitle)).getError().toString());
        ((EditText) view(form, R.id.txtPostTitle)).setText("Leaky faucet");
        // With a title but no trade chosen, the second submit stops at the toast, and nothing
        // reaches the server.
        view(form, R.id.btnSubmitPost).performClick();
        assertEquals("Please select a trade", latestToast());
        assertFalse(form.isFinishing());
        assertTrue(server.data.posts.isEmpty());
    }

    // a "|" typed in the title or description (the fields' separator on the wire) leaves the other fields in place
    @Test
    public void aPipeInTheTitleOrDescriptionDoesNotShiftThePostsFields() throws Exception {
        Dashboard dashboard = dashboard();
        dashboard.GoToNewPost(null);
        final Post_AddNew form = (Post_AddNew) next(dashboard);
        waitUntil(() -> form.categoryNames.contains("Plumbing"));
        ((EditText) view(form, R.id.txtPostTitle)).setText("Sink | tap");
        ((EditText) view(form, R.id.txtPostDescription)).setText("Drips | all night");
        ((Spinner) view(form, R.id.SpinnerTradeType)).setSelection(form.categoryNames.indexOf("Plumbing"));
        ((EditText) view(form, R.id.txtPostCity)).setText("Springfield");
        ((EditText) view(form, R.id.txtPostState)).setText("IL");
        // Clears earlier toasts so latestToast reflects only this submit.
        ShadowToast.reset();
        view(form, R.id.btnSubmitPost).performClick();
        // Waits for either outcome, so a failed submit reports its toast text in the assertion
        // below.
        waitUntil(() -> form.isFinishing() || latestToast() != null);
        assertTrue(latestToast(), ShadowToast.showedToast("Post Added"));
        Data.Post post = server.data.posts.values().iterator().next();
        // The pipe is dropped but the spaces around it stay, so "Sink | tap" becomes "Sink  tap"
        // with two spaces, while trade, city and state keep their places.
        assertEquals("Sink  tap|Drips  all night|Plumbing|Springfield|IL", post.title + "|" + post.description + "|"
                + server.data.categories.get(post.categoryId) + "|" + post.city + "|" + post.state);
    }

    @Test
    public void aPostOpensWithItsPhotosAndTheBidsWaitingOnIt() throws Exception {
        Dashboard dashboard = dashboard();
        // Seeds one post per tab: a pending bid, no bid, and an accepted bid.
        Data.Post post = post("Leaky faucet", 64, 48, 32, 32);
        bid(post, "1234.5");
        post("Broken fence");
        bid(post("Roof tiles"), "80").state = "accepted";
        Post_ViewAllPosts list = myPosts(dashboard);
        // The lengths 13, 11 and 13 are each title plus its newline, so each check covers the
        // whole title line.
        assertEquals("Leaky faucet\n", shownTexts(row(list, R.id.recycler_view, 0)).substring(0, 13));
        assertEquals("Roof tiles\n", shownTexts(row(list, R.id.recycler_view1, 0)).substring(0, 11));
        assertEquals("Broken fence\n", shownTexts(row(list, R.id.recycler_view2, 0)).substring(0, 13));

        final Post_Description screen = open(list, R.id.recycler_view);
        String shown = shownTexts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Leaky faucet\nPlumbing\n") && shown.contains("Drips all night\n"));
        // A post that already has bids offers no Edit button.
        assertFalse(shown.contains("Edit\n"));
        String bidRow = shownTexts(row(screen, R.id.recycler_bids, 0));
        // The amount "1234.5" is shown grouped with two decimals, as $1,234.50.
        assertTrue(bidRow, bidRow.startsWith("Pat bob\n$1,234.50\n"));

        ViewPager photos = view(screen, R.id.imageSlider);
        // The slider fills asynchronously with the post's two photos.
        waitUntil(() -> photos.getAdapter().getCount() == 2);
        String first = ((Post_ImageSlider_Adapter) photos.getAdapter()).getImagePathByIndex(0);
        // Each slider path ends with the query parameter image set to the stored file name.
        assertTrue(first, first.endsWith("&image=" + post.images.get(0)));

        long now = SystemClock.uptimeMillis();
        // A down and up at the same point 50 ms apart make a tap on the slider, which opens the
        // full-screen viewer.
        photos.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photos.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Activity viewer = next(screen);
        assertEquals(Post_ImageFullScreenViewer.class, viewer.getClass());
        assertEquals(first, viewer.getIntent().getStringExtra("ImageBitmapData"));
    }

    // Accept a bid
    @Test
    public void acceptingABidSharesWithTheFixerAndOpensTheChat() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Bid bid = bid(post("Leaky faucet"), "150");
        Post_Description screen = open(myPosts(dashboard), R.id.recycler_view);
        // The accept area of the first bid row opens the confirmation dialog.
        row(screen, R.id.recycler_bids, 0).findViewById(R.id.acceptLayout).performClick();
        confirm();
        waitUntil(() -> "Bid Accepted!".equals(latestToast()));
        assertEquals("accepted", bid.state);
        assertEquals("111", pat.sharing.get(bid.bidderId));
        // Accepting also opens a chat with the bidder, flagged to create the chat nodes.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(Message_Chat_Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals("fb-bob|Pat bob|" + bid.postId + "|YES", chat.getStringExtra("user_id") + "|" + chat.getStringExtra("user_name")
                + "|" + chat.getStringExtra("post_id") + "|" + chat.getStringExtra("create_all_chats_node"));
    }

    @Test
    public void aPostHasOneAcceptedBid() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Post post = post("Leaky faucet");
        bid(post, "150").state = "accepted";
        // A second bid, by pat on pat's own post, exists alongside the accepted one.
        Data.Bid second = server.data.newBid(post.id, pat.id);
        second.amount = "120";
        Post_Description screen = open(myPosts(dashboard), R.id.recycler_view1);
        // The screen lists one row even though the post holds two bids.
        assertEquals(1, count(screen, R.id.recycler_bids));
        row(screen, R.id.recycler_bids, 0).findViewById(R.id.acceptLayout).performClick();
        confirm();
        // Accepting again fails with an error toast, and neither the second bid nor pat's sharing
        // map changes.
        waitUntil(() -> ShadowToast.showedToast("Error Accepting Bid!"));
        assertEquals("pending", second.state);
        assertTrue(pat.sharing.isEmpty());
    }

    @Test
    public void aPostTakenOffMeanwhileNoLongerOpens() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Post post = post("Leaky faucet");
        Post_ViewAllPosts list = myPosts(dashboard);
        // The post is removed only after the list has loaded, so its row is still there to tap.
        post.deleted = true;
        row(list, R.id.recycler_view2, 0).performClick();
        Post_Description screen = (Post_Description) next(list);
        waitUntil(() -> ShadowToast.showedToast("This post is no longer available"));
        // The details screen opens but fills nothing in, leaving the title empty.
        assertEquals("", screen.txtPostTitle.getText().toString());
    }

    // the poster's ways on from a post that has no bids yet
    @Test
    public void aPostedPostIsEditedSharedOrOfferedToFixers() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Post post = post("Leaky faucet");
        Post_Description screen = open(myPosts(dashboard), R.id.recycler_view2);
        view(screen, R.id.btnEditPost).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // With no bids, Edit opens the edit screen for this post's id.
        assertEquals(Post_Description_Edit.class.getName() + "|" + post.id, edit.getComponent().getClassName() + "|" + edit.getStringExtra("ID"));

        screen.shareWithContacts(null);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Contact_SelectFixerContacts.class.getName(), share.getComponent().getClassName());
        assertEquals(post.id + "|Posted", share.getStringExtra("postID") + "|" + share.getStringExtra("postStatus"));
        // The shared link carries the post's guid, not its id.
        assertTrue(share.getStringExtra("postLink").contains("?ID=" + post.guid));

        screen.findFixer(null);
        Intent fixer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Vendor_Search.class.getName(), fixer.getComponent().getClassName());
        assertEquals("Plumbing|Leaky faucet|" + post.id, fixer.getStringExtra("searchCat") + "|" + fixer.getStringExtra("post_title")
                + "|" + fixer.getStringExtra("postID"));
        // Vendor search gets the trade name, title, id and the same link, plus a location as lat
        // and lon.
        assertEquals(share.getStringExtra("postLink"), fixer.getStringExtra("postLink"));
        assertTrue(fixer.hasExtra("lat") && fixer.hasExtra("lon"));
    }

    // Reject a bid
    @Test
    public void rejectingABidTakesItOffThePost() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Bid bid = bid(post("Leaky faucet"), "150");
        Post_Description screen = open(myPosts(dashboard), R.id.recycler_view);
        // A long press on a bid row starts the rejection, which the dialog then confirms.
        row(screen, R.id.recycler_bids, 0).performLongClick();
        confirm();
        waitUntil(() -> ShadowToast.showedToast("Bid Rejected"));
        assertEquals("rejected", bid.state);
    }

    @Test
    public void editingAPostChangesItsTextAndRemovesAPhoto() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Post post = post("Leaky faucet", 64, 48, 32, 32);
        // Kept to check that removing the first photo leaves this one.
        String second = post.images.get(1);
        Post_ViewAllPosts list = myPosts(dashboard);
        tapMenu(list, R.id.action_edit_post);
        final Post_Description_Edit edit = (Post_Description_Edit) next(list);
        assertEquals(post.id, edit.getIntent().getStringExtra("ID"));
        // Waits for both the text and the two photos, so the removal below acts on a full slider.
        waitUntil(() -> edit.txtPostTitle.getText().length() > 0 && edit.imageSliderAdapter.getCount() == 2);

        ViewPager photos = view(edit, R.id.imageSlider);
        // The slider is laid out at 1080x400 so it has a current page for the remove button to act
        // on.
        photos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        photos.layout(0, 0, 1080, 400);
        view(edit, R.id.btnRemovePhoto).performClick();
        waitUntil(() -> "Photo Removed".equals(latestToast()));
        assertEquals(1, edit.imageSliderAdapter.getCount());
        // Removing the shown first photo updates the server's list right away, before the post is
        // saved.
        assertEquals("[" + second + "]", post.images.toString());

        ((EditText) view(edit, R.id.txtPostTitle)).setText("Leaky kitchen faucet");
        view(edit, R.id.btnSavePost).performClick();
        waitUntil(edit::isFinishing);
        assertTrue(ShadowToast.showedToast("Post Updated"));
        assertEquals("Leaky kitchen faucet", post.title);
        // After saving, the app returns to My Posts.
        assertEquals(Post_ViewAllPosts.class, next(edit).getClass());
    }

    @Test
    public void deletingAPostTakesItOffTheServer() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Post post = post("Leaky faucet");
        tapMenu(myPosts(dashboard), R.id.action_Delete_Post);
        waitUntil(() -> ShadowToast.showedToast("Post Deleted"));
        // Deleting marks the post as deleted on the server.
        assertTrue(post.deleted);
    }

    @Test
    public void makePaymentListsTheApprovedPostsToPay() throws Exception {
        Dashboard dashboard = dashboard();
        Data.Post roof = post("Roof tiles");
        bid(roof, "80").state = "accepted";
        // The post with no bids is the control case: it must not appear among the posts to pay.
        post("Broken fence");
        dashboard.GoToMakePayment(null);
        Activity payment = next(dashboard);
        assertEquals(Payment_MakePayment.class, payment.getClass());
        view(payment, R.id.btnSelectPost).performClick();
        final Activity select = next(payment);
        assertEquals(Payment_SelectPost.class, select.getClass());
        waitUntil(() -> count(select, R.id.recycler_view1) > 0);
        // After the wait, exactly one post is listed, the roof post with the accepted bid.
        assertEquals(1, count(select, R.id.recycler_view1));
        row(select, R.id.recycler_view1, 0).performClick();
        Activity post = next(select);
        assertEquals(Post_Description.class, post.getClass());
        // The selected post opens its details with status "Approved".
        assertEquals(roof.id + "|Approved", post.getIntent().getStringExtra("ID") + "|" + post.getIntent().getStringExtra("PostStatus"));
    }

    @Test
    public void aPhotoSurvivesTheBase64RoundTrip() {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        String text = Camera_ImageBase64.encode(photo);
        // The encoded text is broken into lines.
        assertTrue(text.contains("\n"));
        // decode accepts the data URI prefix in front of the base64 text and keeps the 40x30 size.
        Bitmap back = Camera_ImageBase64.decode("data:image/jpeg;base64," + text);
        assertNotNull(back);
        assertEquals(40 + "x" + 30, back.getWidth() + "x" + back.getHeight());
    }
}

/*
 * Robolectric tests that drive the settings area of the app as a signed-in user: the menu, profile
 * editing, notifications, NAICS codes, the wallet with cards and payment history, the profile
 * picture and payout onboarding. Each test builds its accounts, cards and payments in server.data,
 * signs in through the helpers below, and clicks or calls each screen's handlers directly. It then
 * waits on the main looper for the asynchronous answers before checking toasts, the records in
 * server.data and what a reopened screen shows. The helpers must run in order: sign-in gives the
 * home screen, the home screen opens the menu, and the menu opens the other screens.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import standin.server.Data;
import standin.server.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /** Signs in; gives the home screen the user lands on. */
    private Activity home(Data.User user) throws Exception {
        // Whatever screen sign-in starts may finish at once and hand on to another, so the loop
        // follows started screens until it reaches one that stays open.
        Activity home = next(signIn(user.email, user.password));
        while (home.isFinishing()) home = next(home);
        return home;
    }

    /** Signs in, then opens the settings menu from the home screen. */
    private Settings_Menu menu(Data.User user) throws Exception {
        Activity home = home(user);
        // Starts recorded before this point would otherwise be what next(home) returns, rather
        // than the settings menu.
        shadowOf(home).clearNextStartedActivities();
        // The home screen's class can differ from user to user, so GoToSettings is looked up by
        // name on the runtime class and called with a null view, as a click would pass.
        home.getClass().getMethod("GoToSettings", View.class).invoke(home, (View) null);
        return (Settings_Menu) next(home);
    }

    /** The screen the given one started, once its loading dialog is gone. */
    private <T extends Activity> T loaded(Activity from, Class<T> screen) throws Exception {
        // The cast fails at once if the screen that was started is not the expected one.
        T next = screen.cast(next(from));
        // Either no dialog was ever made or the latest one has been dismissed; screens that fetch
        // their data show a loading dialog until the answer comes.
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return next;
    }

    /**
     * Opens the profile editor from the given menu, waiting for its data to load, so a test can
     * reopen it after a save and check the stored values.
     */
    private Profile_EditCustomer profile(Settings_Menu menu) throws Exception {
        menu.GoToEditProfile(null);
        return loaded(menu, Profile_EditCustomer.class);
    }

    /**
     * Rows added with the add-field handlers go at the end of the container, so the last child is
     * the row just added.
     */
    private static View lastRow(Activity screen, int list) {
        ViewGroup rows = view(screen, list);
        return rows.getChildAt(rows.getChildCount() - 1);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView creates its row views only when it is measured and laid out, so lists are given
     * a fixed 1000 by 2000 size before their rows are read.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }

    @Test
    public void menuStartsTheSettingsScreensAndKeepsTheChoices() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        // Only this test sets admin, which is what makes the match-maker button visible.
        pat.admin = true;
        Settings_Menu menu = menu(pat);
        assertEquals(View.VISIBLE, view(menu, R.id.btnMatchMaker).getVisibility());
        // Each pair holds a menu handler name and the screen class it must start, checked one by
        // one through reflection against the next started intent.
        Object[][] targets = {{"GoToEditProfile", Profile_EditCustomer.class}, {"GoToAccountSettings", Message_Account_Settings.class},
                {"GoToNotifications", Settings_Notifications.class}, {"GoToNaicCodes", Settings_Naic_Codes.class},
                {"GoToChangePassword", Password_Reset.class}, {"GoToMyWallet", Wallet_Dashboard.class},
                {"GoToMatchMaker", Admin_MatchMaker.class}, {"GoToAcceptPayments", WebView.class}};
        for (Object[] target : targets) {
            Settings_Menu.class.getMethod((String) target[0], View.class).invoke(menu, (View) null);
            assertEquals(((Class<?>) target[1]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        ((Spinner) view(menu, R.id.SpinnerStartUpScreen)).setSelection(2);
        ((Spinner) view(menu, R.id.SpinnerDefaultSearchScreen)).setSelection(1);
        // Spinner selection callbacks are posted to the main looper, so it is run a little before
        // reading the saved preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 2 of the start-up list is "Find Work Screen" and position 1 of the search list
        // is "MAP", as the stored strings show.
        assertEquals("Find Work Screen", appData().getString("StartUpScreen", ""));
        assertEquals("MAP", appData().getString("DefaultSearchScreen", ""));
        // A fresh menu launched with an empty intent must set both spinners back from the stored
        // preferences.
        Settings_Menu again = launch(Settings_Menu.class, new Intent());
        assertEquals("Find Work Screen", ((Spinner) view(again, R.id.SpinnerStartUpScreen)).getSelectedItem());
        assertEquals("MAP", ((Spinner) view(again, R.id.SpinnerDefaultSearchScreen)).getSelectedItem());
    }

    // Logout
    @Test
    public void logoutReturnsToSignInWithoutSigningInAgain() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        Settings_Menu menu = menu(pat);
        menu.Logout(null);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(SignIn_Screen.class.getName(), intent.getComponent().getClassName());
        // The joined result is empty only if each of the three keys is stored as an empty string;
        // a missing key would add "?".
        assertEquals("", appData().getString("UserID", "?") + appData().getString("UserPassword", "?") + appData().getString("RandomKey", "?"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        SignIn_Screen signIn = launch(SignIn_Screen.class, intent);
        // Two seconds gives the sign-in screen time to sign in automatically if it still found
        // saved details; it must stay open and start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void editedProfileIsSavedAndShownWhenReopened() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        pat.company = "Old Co";
        Settings_Menu menu = menu(pat);
        Profile_EditCustomer profile = profile(menu);
        // The company set on the account beforehand must be shown in the form when it opens.
        assertEquals("Old Co", text(profile.getWindow().getDecorView(), R.id.txtCompanyName));
        View form = profile.getWindow().getDecorView();
        type(form, R.id.txtCustName, "Pat Smith");
        type(form, R.id.txtCustMobile, "5551234567");
        type(form, R.id.txtAddressLine1, "12 main st");
        type(form, R.id.txtAddressCity, "albany");
        type(form, R.id.txtAddressState, "NY");
        type(form, R.id.txtAddressZIP, "12207");
        type(form, R.id.txtCompanyName, "Pat Fixes");
        // Saving goes through the server, so the test waits for the screen to finish before
        // checking the account record.
        profile.UpdateProfile(null);
        waitUntil(profile::isFinishing);
        assertEquals("Profile Updated!", latestToast());
        // The saved values are cased and split: "Pat Smith" becomes first and last name, "12 main
        // st" becomes "12 Main St" and "albany" becomes "Albany".
        assertEquals(Arrays.asList("Pat", "Smith", "5551234567", "12 Main St", "Albany", "NY", "12207", "Pat Fixes"),
                Arrays.asList(pat.firstName, pat.lastName, pat.phone, pat.address1, pat.city, pat.state, pat.zip, pat.company));

        // Reopening from the same menu loads the profile again, so these fields come back from the
        // saved record and not from the old form.
        View again = profile(menu).getWindow().getDecorView();
        assertEquals("Pat Smith", text(again, R.id.txtCustName));
        assertEquals("Albany", text(again, R.id.txtAddressCity));
        assertEquals("Pat Fixes", text(again, R.id.txtCompanyName));
    }

    @Test
    public void profileIsCheckedBeforeAndBySaving() throws Exception {
        // A second account exists so that its e-mail can later be made to clash with pat's.
        Data.User other = account("sam", "secret2", true, false);
        Data.User pat = account("pat", "secret1", true, true);
        Profile_EditCustomer profile = profile(menu(pat));
        View form = profile.getWindow().getDecorView();
        type(form, R.id.txtCustMobile, "5551234567");
        type(form, R.id.txtAddressZIP, "12207");
        // The state is checked before the mobile number, so the state toast shows even though the
        // number is valid here.
        type(form, R.id.txtAddressState, "Atlantis");
        profile.UpdateProfile(null);
        assertEquals("Please enter a valid state!", latestToast());
        type(form, R.id.txtAddressState, "NY");
        // Six digits are rejected as too short, while the ten-digit number passes.
        type(form, R.id.txtCustMobile, "555123");
        profile.UpdateProfile(null);
        assertEquals("Mobile number is too short", latestToast());

        // meanwhile another account took the e-mail address: the server refuses
        other.email = pat.email;
        // With both checks now passing, the request reaches the server, which refuses it because
        // another account holds the same e-mail.
        type(form, R.id.txtCustMobile, "5551234567");
        profile.UpdateProfile(null);
        waitUntil(() -> "Profile Updated Failed!".equals(latestToast()));
        // A refused save leaves the form open so the user can correct it.
        assertFalse(profile.isFinishing());
        // The ZIP typed earlier is not stored, so nothing from a refused or rejected update
        // reaches the account.
        assertEquals("", pat.zip);
    }

    @Test
    public void customerBecomesAFixerWithATrade() throws Exception {
        Data.User pat = account("pat", "secret1", true, false);
        Settings_Menu menu = menu(pat);
        // Without the admin flag the match-maker button is gone, and the payment button is gone
        // for this account as well.
        assertEquals(View.GONE, view(menu, R.id.btnMatchMaker).getVisibility());
        assertEquals(View.GONE, view(menu, R.id.btnAcceptPayments).getVisibility());
        Profile_EditCustomer profile = profile(menu);
        assertTrue(shownTexts(profile.getWindow().getDecorView()).contains("Become a Fixer"));
        // Adds an empty trade row, whose spinner is set below to the index of "Plumbing" in the
        // screen's category list.
        profile.onAddField(null);
        View row = lastRow(profile, R.id.parent_linear_layout);
        ((Spinner) row.findViewById(R.id.SpinnerTradeType)).setSelection(profile.CategoryArrayList.indexOf("Plumbing"));
        // A trade row is stored as its category and licence, joined as "Plumbing|PL-42" in the
        // check below.
        type(row, R.id.txtLicense, "PL-42");
        profile.UpdateTrade(null);
        waitUntil(profile::isFinishing);
        assertEquals("Profile was updated!", latestToast());
        // Adding a trade makes the account a vendor while it stays a customer.
        assertTrue(pat.vendor && pat.customer);
        assertEquals(1, pat.trades.size());
        assertEquals("Plumbing|PL-42", String.join("|", pat.trades.get(0)));
        // The vendor status is also kept in the app preferences as "YES".
        assertEquals("YES", appData().getString("IsVendor", ""));
    }

    @Test
    public void insuranceIsSavedAndShownWhenReopened() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        Settings_Menu menu = menu(pat);
        Profile_EditCustomer profile = profile(menu);
        // The new insurance row's four fields are stored in the order provider, plan, group name,
        // group number.
        profile.onAddInsuranceField(null);
        View row = lastRow(profile, R.id.parent_insurance_linear_layout);
        type(row, R.id.txtProviderName, "Acme Health");
        type(row, R.id.txtPlan, "Gold");
        type(row, R.id.txtGroupName, "Builders");
        type(row, R.id.txtGroupNumber, "G-7");
        profile.UpdateInsurance(null);
        waitUntil(profile::isFinishing);
        assertEquals("Profile was updated!", latestToast());
        assertEquals("Acme Health|Gold|Builders|G-7", String.join("|", pat.insurance.get(0)));

        Profile_EditCustomer again = profile(menu);
        // Saved insurance rows are added after the data loads, so the test waits for exactly one
        // row before reading it.
        waitUntil(() -> ((ViewGroup) view(again, R.id.parent_insurance_linear_layout)).getChildCount() == 1);
        assertEquals("Acme Health", text(lastRow(again, R.id.parent_insurance_linear_layout), R.id.txtProviderName));
    }

    @Test
    public void qualificationIsSavedAndShownWhenReopened() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        Settings_Menu menu = menu(pat);
        Profile_EditCustomer profile = profile(menu);
        profile.onAddQualificationField(null);
        // Position 2 of the qualification type spinner is stored as "License", as the assertions
        // below show.
        View row = lastRow(profile, R.id.parent_qualification_linear_layout);
        ((Spinner) row.findViewById(R.id.SpinnerType)).setSelection(2);
        type(row, R.id.txtIssuer, "State Board");
        type(row, R.id.txtDescription, "Master plumber");
        type(row, R.id.txtLimit, "None");
        type(row, R.id.txtExpirationDate, "3/5/2030");
        profile.UpdateQualification(null);
        waitUntil(profile::isFinishing);
        assertEquals("Profile was updated!", latestToast());
        // A qualification is stored as type, issuer, description, limit and expiry date, in that
        // order.
        assertEquals("License|State Board|Master plumber|None|3/5/2030", String.join("|", pat.qualifications.get(0)));

        Profile_EditCustomer again = profile(menu);
        waitUntil(() -> ((ViewGroup) view(again, R.id.parent_qualification_linear_layout)).getChildCount() == 1);
        View shown = lastRow(again, R.id.parent_qualification_linear_layout);
        // Reopening must select the stored type in the spinner again, not only refill the text
        // fields.
        assertEquals("License", ((Spinner) shown.findViewById(R.id.SpinnerType)).getSelectedItem());
        assertEquals("State Board", text(shown, R.id.txtIssuer));
    }

    // The test plays the gallery, handing back a picture
    @Test
    public void profilePictureIsChanged() throws Exception {
        Settings_Menu menu = menu(account("pat", "secret1", true, true));
        menu.GoToAccountSettings(null);
        Message_Account_Settings screen = (Message_Account_Settings) next(menu);
        // The button starts the gallery for a result, and that intent is taken back below to
        // answer it.
        view(screen, R.id.btnUpdateImage).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A real 40 by 40 JPEG is written to a temporary file so that the upload can read and
        // decode an actual image.
        File picture = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Hands the picked file's URI back to the screen as a successful gallery result, which
        // starts the upload.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(() -> screen.getString(R.string.MessageAccountSettingsUpload).equals(latestToast()));
        // A one-element array lets the anonymous listener store its answer in a variable the
        // lambda below can read.
        String[] thumb = new String[1];
        FirebaseDatabase.getInstance().getReference().child("Customers").child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("Thumb_Image").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // String.valueOf turns a missing value into "null", which is not null, so the wait
                // below ends and the check then fails with that value shown.
                thumb[0] = String.valueOf(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // With onCancelled empty, a cancelled read leaves the slot null and this wait does not end
        // through it.
        waitUntil(() -> thumb[0] != null);
        assertTrue(thumb[0], thumb[0].startsWith("file:"));
        // a picture that can no longer be read is reported, and the screen stays
        view(screen, R.id.btnUpdateImage).performClick();
        // The second pick points at a file that was never written, so reading it fails and the
        // error toast must show.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(picture.getPath() + ".gone"))));
        waitUntil(() -> screen.getString(R.string.MessageAccountSettingsErrorUploading).equals(latestToast()));
        // The done button closes the screen, even after a failed upload.
        view(screen, R.id.btnDone).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationChoicesPersist() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        // SMS is switched on in the record while e-mail stays off, so the screen's first state
        // shows it read both settings.
        pat.smsNotifications = true;
        Settings_Menu menu = menu(pat);
        menu.GoToNotifications(null);
        Settings_Notifications screen = loaded(menu, Settings_Notifications.class);
        CheckBox email = view(screen, R.id.CheckBoxEmail), sms = view(screen, R.id.CheckBoxSMS);
        assertFalse(email.isChecked());
        assertTrue(sms.isChecked());
        // Clicking toggles each box, which flips both choices before saving.
        email.performClick();
        sms.performClick();
        view(screen, R.id.btnSave).performClick();
        waitUntil(screen::isFinishing);
        assertEquals("Notification Settings Were Changed!", latestToast());
        // The saved record now holds the flipped values, and reopening the screen must show the
        // same.
        assertTrue(pat.emailNotifications);
        assertFalse(pat.smsNotifications);

        menu.GoToNotifications(null);
        Settings_Notifications again = loaded(menu, Settings_Notifications.class);
        assertTrue(((CheckBox) view(again, R.id.CheckBoxEmail)).isChecked());
        assertFalse(((CheckBox) view(again, R.id.CheckBoxSMS)).isChecked());
    }

    // The server answers after the timeout
    @Test
    public void notificationsLoadingDialogGoesAwayAfterTheTimeout() throws Exception {
        Settings_Menu menu = menu(account("pat", "secret1", true, true));
        // Holding the lock on server.data keeps the reply back, so the loading dialog is still
        // showing when the timeout passes.
        synchronized (server.data) { // the stand-in holds its reply until the block ends
            menu.GoToNotifications(null);
            next(menu);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The looper is run one second past the app's asynchronous timeout while the reply is
            // still held back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Utils_Main.ASYNC_TIMEOUT_AFTER_X_MILISECONDS + 1000));
        }
        // After the lock is released, the late reply can arrive; the dialog must be hidden whether
        // the timeout or the reply closed it.
        settle();
        assertFalse("the loading dialog still shows", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void naicsCodeIsAddedAndDeleted() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        Settings_Menu menu = menu(pat);
        menu.GoToNaicCodes(null);
        Settings_Naic_Codes codes = loaded(menu, Settings_Naic_Codes.class);
        AutoCompleteTextView input = view(codes, R.id.txtNaicCodeInput);
        // The screen rejects an empty entry and then a two-character one before any entry is
        // accepted.
        input.setText("");
        codes.EnterNaicCode(null);
        assertEquals("No value was entered", latestToast());
        input.setText("12");
        codes.EnterNaicCode(null);
        assertEquals("Please enter a valid NAICS code", latestToast());
        // An entry taken from the app's own list of codes and descriptions is accepted.
        input.setText(Utils_Naic.NAIC_CODES_AND_DESCRIPTIONS[3]);
        codes.EnterNaicCode(null);
        // Only the first six characters of the entry, the code itself, are saved for the user.
        String code = Utils_Naic.NAIC_CODES_AND_DESCRIPTIONS[3].substring(0, 6);
        // Saving runs in the background, so the test waits until the user's key appears in the
        // stored map.
        waitUntil(() -> server.data.settings.naics.containsKey(pat.id));
        assertEquals(Arrays.asList(code), server.data.settings.naics.get(pat.id));

        // the screen opened again lists the saved code; its delete button saves the list without it
        codes.onRefresh();
        // Refreshing starts a new instance of the screen, which is the one whose list is checked.
        Settings_Naic_Codes again = loaded(codes, Settings_Naic_Codes.class);
        RecyclerView list = view(again, R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The adapter count is checked first, because rows exist only after layout.
        layOut(list);
        assertEquals(code, text(list.getChildAt(0), R.id.code));
        // Deleting a row saves the list without it and closes the screen, leaving an empty list
        // stored for the user.
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        waitUntil(again::isFinishing);
        assertEquals(Arrays.asList(), server.data.settings.naics.get(pat.id));
    }

    // DashboardsTest covers the credit count that the dashboards pass
    @Test
    public void walletShowsTheCreditsAndStartsItsScreens() throws Exception {
        Settings_Menu menu = menu(account("pat", "secret1", true, true));
        menu.GoToMyWallet(null);
        Wallet_Dashboard wallet = (Wallet_Dashboard) next(menu);
        wallet.GoToPaymentHistory(null);
        assertEquals(Wallet_PaymentHistory.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        wallet.GoToManagePayments(null);
        assertEquals(Wallet_ManagePayments.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        // A dashboard passes the credit count as a string extra, and the wallet shows it in its
        // label text.
        Wallet_Dashboard fromDashboard = launch(Wallet_Dashboard.class, new Intent().putExtra("CreditsRemaining", "12"));
        assertEquals("Credits remaining: 12", text(fromDashboard.getWindow().getDecorView(), R.id.lblCreditsRemaining));
    }

    /**
     * Opens the saved-cards screen along the menu, wallet path and waits for its loading dialog to
     * close.
     */
    private Wallet_ManagePayments cards(Data.User user) throws Exception {
        Settings_Menu menu = menu(user);
        menu.GoToMyWallet(null);
        Wallet_Dashboard wallet = (Wallet_Dashboard) next(menu);
        wallet.GoToManagePayments(null);
        return loaded(wallet, Wallet_ManagePayments.class);
    }

    @Test
    public void cardIsSavedAndListed() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        Wallet_ManagePayments cards = cards(pat);
        // With no cards stored, the list loads empty and says so in a toast.
        assertEquals("No saved cards", latestToast());
        cards.GoToAddPaymentCard(null);
        Wallet_AddPaymentCard add = (Wallet_AddPaymentCard) next(cards);
        View form = add.getWindow().getDecorView();
        // Only the last four digits of the number are shown again in the list, as the masked text
        // checked below shows.
        type(form, R.id.txtCardNumber, "4111111111111111");
        type(form, R.id.txtCardHolder, "Pat Smith");
        // The year and CVV are still empty here, so the form is rejected before the month is
        // checked.
        type(form, R.id.txtExpiryMonth, "1");
        view(add, R.id.btnSaveCard).performClick();
        assertEquals("Please Fill All Details!", latestToast());
        // Month 13 passes the filled-in check but fails the expiry check, which may answer after a
        // delay, hence the wait.
        type(form, R.id.txtExpiryMonth, "13");
        type(form, R.id.txtExpiryYear, "2030");
        type(form, R.id.txtCVV, "123");
        view(add, R.id.btnSaveCard).performClick();
        waitUntil(() -> "Invalid expiry date".equals(latestToast()));
        // The month typed as "09" is shown with its leading zero in the list.
        type(form, R.id.txtExpiryMonth, "09");
        ((Spinner) view(add, R.id.SpinnerPaymentCardType)).setSelection(1);
        view(add, R.id.btnSaveCard).performClick();
        waitUntil(add::isFinishing);
        assertEquals("Card Saved!", latestToast());

        cards.loadCards(); // what its onResume does when the screen shows again
        RecyclerView list = view(cards, R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        layOut(list);
        String shown = shownTexts(list);
        assertTrue(shown, shown.contains("**** **** **** 1111\nPat Smith\n09 / 2030\n"));
        // Spinner position 1 is stored as the card type "VISA".
        assertEquals("VISA", server.data.settings.cards.get(0).type);
    }

    @Test
    public void savedCardIsDeleted() throws Exception {
        Data.User pat = account("pat", "secret1", true, true);
        // Two cards owned by pat are put straight into server.data, so the list loads with two
        // rows.
        for (String lastFour : new String[]{"1111", "4444"}) {
            Settings.Card card = new Settings.Card();
            card.id = "C" + lastFour;
            card.ownerId = pat.id;
            card.type = "VISA";
            card.lastFour = lastFour;
            card.holder = "Pat";
            card.expiryMonth = "01";
            card.expiryYear = "2031";
            server.data.settings.cards.add(card);
        }
        Wallet_ManagePayments cards = cards(pat);
        RecyclerView list = view(cards, R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        layOut(list);
        // Row 1 is the second card, C4444, since the card left behind is C1111.
        list.getChildAt(1).findViewById(R.id.imgCardDelete).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The delete goes through to the stored cards, not only to the adapter.
        assertEquals("C1111", server.data.settings.cards.get(0).id);
        assertEquals(1, server.data.settings.cards.size());
    }

    @Test
    public void paymentHistoryShowsTheUsersPayments() throws Exception {
        Data.User pat = account("pat", "secret1", true, true), sam = account("sam", "secret2", true, false);
        // The shown job payment is $117.00, which is 12000 cents less the 300-cent fee.
        payment(sam.id, pat.id, 12000, 300, "Fix the sink", "job-payment", false);
        payment(pat.id, null, 1000, 0, "10 credits", "", true);
        // This payment involves neither pat's id as payer nor as payee, so it must not be listed;
        // only two rows appear.
        payment(sam.id, "2000", 5000, 0, "Someone else's", "", false);
        Settings_Menu menu = menu(pat);
        menu.GoToMyWallet(null);
        Wallet_Dashboard wallet = (Wallet_Dashboard) next(menu);
        wallet.GoToPaymentHistory(null);
        Wallet_PaymentHistory history = (Wallet_PaymentHistory) next(wallet);
        RecyclerView list = view(history, R.id.payment_history);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        layOut(list);
        String shown = shownTexts(list);
        // Each row shows title, reason label and amount; "job-payment" is shown as "Job Payment".
        assertTrue(shown, shown.contains("Fix the sink\nJob Payment\n$117.00\n"));
        // A wallet payment with an empty reason is shown under the label "Payment".
        assertTrue(shown, shown.contains("10 credits\nPayment\n$10.00\n"));
        assertFalse(shown, shown.contains("Someone"));
    }

    @Test
    public void paymentHistorySaysWhenThereIsNone() throws Exception {
        Data.User sam = account("sam", "secret2", true, true);
        Settings_Menu menu = menu(sam);
        menu.GoToMyWallet(null);
        Wallet_Dashboard wallet = (Wallet_Dashboard) next(menu);
        wallet.GoToPaymentHistory(null);
        Wallet_PaymentHistory history = (Wallet_PaymentHistory) next(wallet);
        // With no payments stored, a message is shown in place of the list.
        waitUntil(() -> shownTexts(history.getWindow().getDecorView()).contains("No payment history found"));
        // an unread-messages count that comes while the screen shows goes on its badge
        EventBus.getDefault().post(new UnseenMessagesEvent("3"));
        // The count posted on the default bus must be on the badge as soon as the post returns.
        assertEquals("3", ((TextView) view(history, R.id.imgMessageNotificationText)).getText().toString());
    }

    /**
     * Adds a payment record to server.data with amount and fee in cents; payee may be null, as for
     * the credit purchase above.
     */
    private void payment(String payer, String payee, long cents, long fee, String title, String reason, boolean wallet) {
        Settings.Payment payment = new Settings.Payment();
        payment.payerId = payer;
        payment.payeeId = payee;
        payment.cents = cents;
        payment.feeCents = fee;
        payment.title = title;
        payment.reason = reason;
        payment.wallet = wallet;
        server.data.settings.payments.add(payment);
    }

    // The test plays the payment service, which returns to the redirect page with a code
    @Test
    public void payoutAccountIsConnected() throws Exception {
        Data.User pat = account("pat", "secret1", false, true);
        Settings_Menu menu = menu(pat);
        menu.GoToAcceptPayments(null);
        // The menu opens the app's own WebView screen, whose WebsiteView is the platform web view
        // used below.
        WebView page = (WebView) next(menu);
        assertTrue(shownTexts(page.getWindow().getDecorView()).contains("Accept Payments"));
        android.webkit.WebView web = view(page, R.id.WebsiteView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The state value is read from the onboarding URL passed in the URLData extra, so it can
        // be matched against the redirect later.
        String state = Uri.parse(page.getIntent().getStringExtra("URLData")).getQueryParameter("state");
        // each onboarding sends its own state, so a return made for another one is not taken
        menu.GoToAcceptPayments(null);
        // A second start of onboarding must carry a different state.
        assertNotEquals(state, Uri.parse(shadowOf(menu).getNextStartedActivity().getStringExtra("URLData")).getQueryParameter("state"));
        String back = Settings_Menu.PAYMENT_ACCOUNT_REDIRECT_URL + "?code=ac_123&state=";
        // The first redirect has the code "ac_bad" and the state "wrong"; it comes before the real
        // one.
        client.onPageStarted(web, back.replace("123", "bad") + "wrong", null);
        // This redirect has the code "ac_123" and the state that was sent, so it is the one to be
        // taken.
        client.onPageStarted(web, back + state, null);
        waitUntil(() -> "Account Created!".equals(latestToast()));
        // The stored code is that of the redirect whose state matched.
        assertEquals("ac_123", pat.payoutCode);
        // After three seconds the page must have returned to the settings menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Settings_Menu.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}

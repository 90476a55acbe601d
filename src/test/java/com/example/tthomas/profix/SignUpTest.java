/*
 * Drives the sign-up screens one after another as a user would, calling their button handlers
 * directly and following each started activity with next or after, then checks what the server's
 * data, Firebase Auth and the Firebase database hold. The helpers chain: startSignUp picks
 * customer or vendor, fillIn walks the shared steps from email to name, acceptTermsAndSignUp
 * creates the account, and verifyPhone types the SMS code that was sent. Asynchronous work is
 * awaited with waitUntil, and the latest toast is used both as a result and as a clue when a step
 * does not move on. Other tests launch single steps directly to check their input rules.
 */
package com.example.tthomas.profix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up: the chain of screens from the launcher's "Create Account". */
public class SignUpTest extends AppTest {

    /** Waits until the screen has started another one, then starts that one as Android would. */
    private Activity after(final Activity from) throws Exception {
        // A start already queued before this call is remembered by reference, so the wait below
        // asks for a different intent at the head of the queue.
        final Intent before = shadowOf(from).peekNextStartedActivity(); // one started earlier and not looked at
        // waitUntil reports a timeout as an AssertionError, which is replaced by one naming the
        // stuck screen and its last toast, usually the reason it refused to move on.
        try {
            waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity() != before);
        } catch (AssertionError e) {
            throw new AssertionError("nothing started from " + from.getClass().getSimpleName() + "; toast: " + latestToast());
        }
        return next(from);
    }

    private Object firebaseValue(String path) throws Exception {
        // Slot 0 holds the value and slot 1 marks that the read arrived, so a missing path, which
        // gives a null value, is told apart from a read still pending.
        final Object[] value = {null, null};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            // A cancelled read is ignored, so slot 1 stays null and the wait below times out.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitUntil(() -> value[1] != null);
        return value[0];
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    /** The launcher's "Create Account", then customer or vendor: gives SignUp_Email. */
    private SignUp_Email startSignUp(boolean vendor) throws Exception {
        SignIn_Screen launcher = launch(SignIn_Screen.class, new Intent().putExtra("attemptLogin", "NO"));
        launcher.btnCreateAccount(null);
        SignUp_CustomerOrVendor choice = (SignUp_CustomerOrVendor) next(launcher);
        // This choice decides where fillIn ends: after the name step a customer reaches
        // SignUp_Terms and a vendor SignUp_CompanyName, as the two tests cast.
        if (vendor) choice.btnVendor(null); else choice.btnCustomer(null);
        return (SignUp_Email) next(choice);
    }

    /** Email, phone, address, notifications, password and name, as a user fills them in: gives the screen after the name. */
    private Activity fillIn(SignUp_Email emailStep, String email) throws Exception {
        // The login is taken from the part before the @: the customer test finds the account as
        // jordanlee, and the email test gets pat1 when pat is taken.
        type(emailStep, R.id.txtEmail, email);
        emailStep.btnNextAction(null);
        SignUp_PhoneNumber phone = (SignUp_PhoneNumber) after(emailStep);
        // These ten digits come back as +15125550147 when verifyPhone waits for the SMS, so the
        // app adds the +1 prefix.
        type(phone, R.id.txtPhone, "5125550147");
        phone.btnNextAction(null);
        SignUp_Location location = (SignUp_Location) next(phone);
        // Typed in lower case with a state code; the customer test expects the stored address as
        // 12 Elm Street, Austin, Texas.
        type(location, R.id.txtAddressOne, "12 elm street");
        type(location, R.id.txtCity, "austin");
        type(location, R.id.txtState, "TX");
        type(location, R.id.txtZip, "73301");
        location.btnNextAction(null);
        // Email ticked and SMS unticked, asserted in the customer test as emailNotifications set
        // and smsNotifications clear.
        SignUp_Notifications notifications = (SignUp_Notifications) next(location);
        ((CheckBox) view(notifications, R.id.CheckBoxEmail)).setChecked(true);
        ((CheckBox) view(notifications, R.id.CheckBoxSMS)).setChecked(false);
        notifications.btnNextAction(null);
        SignUp_Password password = (SignUp_Password) next(notifications);
        // Both fields match and run past the lengths refused in
        // stepsRefuseBadPhonePasswordAndUntickedTerms, which rejects five characters and
        // mismatches.
        type(password, R.id.txtPasswordOne, "pw-secret1");
        type(password, R.id.txtPasswordTwo, "pw-secret1");
        password.btnNextAction(null);
        SignUp_Name name = (SignUp_Name) next(password);
        type(name, R.id.txtFirstName, "Jordan");
        type(name, R.id.txtLastName, "Lee");
        name.btnNextAction(null);
        return next(name);
    }

    /** Terms ticked, then the review screen's "Sign Up" (the account is made): gives SignUp_ProfilePic. */
    private SignUp_ProfilePic acceptTermsAndSignUp(SignUp_Terms terms) throws Exception {
        ((CheckBox) view(terms, R.id.CheckBoxTerms)).setChecked(true);
        terms.btnNextAction(null);
        SignUp_Customer review = (SignUp_Customer) next(terms);
        // The click handler is given the real button view rather than null as other handlers get.
        review.btnSignUp(view(review, R.id.btnSignUp));
        return (SignUp_ProfilePic) after(review);
    }

    /** The SMS code the phone got, typed in (the test plays the SMS). */
    private Activity verifyPhone(SignUp_OtpVerification otp) throws Exception {
        // The SMS is not delivered to a device; the code sent to the number is read back from
        // PhoneAuthProvider and typed in.
        waitUntil(() -> PhoneAuthProvider.getLastCodeSentTo("+15125550147") != null);
        type(otp, R.id.verificationCode, PhoneAuthProvider.getLastCodeSentTo("+15125550147"));
        otp.btnVerify(null);
        return after(otp);
    }

    // A customer signs up and lands signed in
    @Test
    public void customerSignsUpThroughTheChainAndLandsSignedIn() throws Exception {
        // the phone has a GPS fix (the address step reads it)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(-97.74);
        // The address step's fix is asserted below as 30.27 and -97.74, so the permission, the
        // enabled provider and the last-known location are all set before the chain starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        SignUp_Terms terms = (SignUp_Terms) fillIn(startSignUp(false), "jordanlee@mail.example");
        SignUp_ProfilePic picture = acceptTermsAndSignUp(terms);

        Data.User user = server.data.byLogin("jordanlee");
        assertNotNull("the server made the account", user);
        assertEquals("jordanlee@mail.example", user.email);
        assertEquals("Jordan Lee 5125550147", user.firstName + " " + user.lastName + " " + user.phone);
        // The typed 12 elm street, austin and TX come back capitalised and with the state name
        // spelled out; lat and lon are compared as strings.
        assertEquals("12 Elm Street|Austin|Texas|73301|30.27|-97.74", String.join("|", user.address1, user.city, user.state,
                user.zip, user.lat, user.lon));
        assertTrue(user.emailNotifications && !user.smsNotifications && user.customer && !user.vendor);
        assertEquals(user.id, appData().getString("UserID", ""));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The server's record is linked to the Firebase user that sign-up left signed in.
        assertEquals(uid, user.firebaseId);
        assertEquals("jordanlee", firebaseValue("Customers/" + uid + "/Username"));
        // The email key has its dot turned into a comma, because Firebase Realtime Database keys
        // may not contain a dot.
        assertEquals(uid, firebaseValue("CustomerIDsByEmail/jordanlee@mail,example/customerID"));

        // a picture from the gallery (the test plays the gallery), cropped and uploaded to the user's record
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        // A plain 300 by 300 JPEG written with the desktop ImageIO serves as the picked photo.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        picture.takeProfilePic(null);
        // No gallery runs; its reply is handed straight to onActivityResult with the file's Uri.
        picture.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        waitUntil(() -> picture.getString(R.string.MessageAccountSettingsUpload).equals(latestToast()));
        // The upload is judged done only by the toast above; the stored thumbnail link is expected
        // to contain thumbs.
        assertTrue(String.valueOf(firebaseValue("Customers/" + uid + "/Thumb_Image")).contains("thumbs"));
        picture.btnNextAction(null);
        SignUp_OtpVerification otp = (SignUp_OtpVerification) next(picture);
        SignIn_Screen launcher = (SignIn_Screen) verifyPhone(otp);
        // The account is re-read from the server's user map by id to see the verification stored.
        waitUntil(() -> server.data.users.get(user.id).phoneVerified);

        // back at the launcher, the stored account signs in by itself
        waitUntil(launcher::isFinishing);
        // getNextStartedActivity consumes the queue in order, so the launcher must start
        // DashboardCustomer first and Dashboard second.
        assertEquals(DashboardCustomer.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Dashboard.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    // A vendor signs up with a company, trades and insurance, then sets up payments
    @Test
    public void vendorSignsUpWithCompanyTradesAndInsurance() throws Exception {
        SignUp_CompanyName company = (SignUp_CompanyName) fillIn(startSignUp(true), "caseyfix@mail.example");
        // With the company name empty the step only shows a toast and stays put.
        company.btnNextAction(null);
        assertEquals("Please Enter a Company Name", latestToast());
        type(company, R.id.txtCompanyName, "Casey Fix It");
        company.btnNextAction(null);
        SignUp_ShareInfo share = (SignUp_ShareInfo) next(company);
        // The last name typed two steps back has travelled forward to this screen.
        assertEquals("Lee", share.lastName);
        ((CheckBox) view(share, R.id.CheckBoxShareInfo)).setChecked(true);
        share.btnNextAction(null);
        SignUp_ProfilePic picture = acceptTermsAndSignUp((SignUp_Terms) next(share));
        // The picture step is left without a photo here.
        picture.btnNextAction(null);

        SignUp_VendorTrade trades = (SignUp_VendorTrade) next(picture);
        LinearLayout rows = view(trades, R.id.parent_linear_layout);
        // The trade rows fill in asynchronously; one row must be present before a second is added.
        waitUntil(() -> rows.getChildCount() == 1);
        // The added second row is left untouched; it is stored as Other with an empty licence, as
        // asserted below.
        trades.onAddField(null);
        Spinner first = rows.getChildAt(0).findViewById(R.id.SpinnerTradeType);
        first.setSelection(9); // "Plumbing", in the server's list
        ((EditText) rows.getChildAt(0).findViewById(R.id.txtLicense)).setText("PL-77");
        trades.UpdateTrade(null);
        SignUp_Insurance insurance = (SignUp_Insurance) after(trades);

        insurance.onAddInsuranceField(null);
        LinearLayout insuranceRows = view(insurance, R.id.parent_insurance_linear_layout);
        // Only the last row is filled, and the assertion further down also reads the last
        // insurance entry, so earlier rows do not matter.
        android.view.View row = insuranceRows.getChildAt(insuranceRows.getChildCount() - 1);
        ((EditText) row.findViewById(R.id.txtProviderName)).setText("Acme Health");
        ((EditText) row.findViewById(R.id.txtPlan)).setText("Gold");
        ((EditText) row.findViewById(R.id.txtGroupName)).setText("Fixers");
        ((EditText) row.findViewById(R.id.txtGroupNumber)).setText("G-1");
        insurance.UpdateInsurance(null);
        SignUp_OtpVerification otp = (SignUp_OtpVerification) after(insurance);

        Data.User user = server.data.byLogin("caseyfix");
        assertEquals("Casey Fix It", user.company);
        assertTrue(user.vendor && !user.customer && user.shareInfo);
        // Worked out, the first pair gives Plumbing PL-77 and the second Other plus an empty
        // licence, so the joined text ends in a space.
        assertEquals("Plumbing PL-77, Other ", String.join(", ", user.trades.get(0)[0] + " " + user.trades.get(0)[1],
                user.trades.get(1)[0] + " " + user.trades.get(1)[1]));
        assertEquals("Acme Health|Gold|Fixers|G-1", String.join("|", user.insurance.get(user.insurance.size() - 1)));

        // the phone check passed, the vendor is offered payment onboarding
        SignUp_AcceptPayments payments = (SignUp_AcceptPayments) verifyPhone(otp);
        payments.btnAcceptPayments(null);
        WebView page = (WebView) next(payments);
        String onboarding = page.getIntent().getStringExtra("URLData");
        String state = page.getIntent().getStringExtra("StateValue");
        // The onboarding link carries the company name as a URL-encoded business_name parameter
        // (brackets as %5B and %5D, spaces as %20), followed by state equal to the StateValue
        // extra.
        assertTrue(onboarding, onboarding.contains("stripe_user%5Bbusiness_name%5D=Casey%20Fix%20It&state=" + state));
        // the test plays the payment service: its page sends the browser back to the app's address with a code
        android.webkit.WebView browser = view(page, R.id.WebsiteView);
        // Calling the page's WebViewClient as if the browser were redirected delivers the code
        // ac_77 with the same state the app sent.
        shadowOf(browser).getWebViewClient().onPageStarted(browser,
                "https://bidsite.example/StripeAccountCreated.aspx?code=ac_77&state=" + state, null);
        waitUntil(() -> "Account Created!".equals(latestToast()));
        // The user fetched before verification is read again without a new lookup, so the server's
        // record is expected to be that same object.
        assertEquals("ac_77", user.payoutCode);
        payments.btnSkip(null);
        // Skipping after the account is made returns to the launcher.
        assertEquals(SignIn_Screen.class.getName(), shadowOf(payments).getNextStartedActivity().getComponent().getClassName());
    }

    // An address in use offers a password reset; one only in Firebase is "in use"; a taken username gets a suggestion
    @Test
    public void emailStepChecksTheAddressAndSuggestsAUsername() throws Exception {
        account("pat", "secret1", true, false);
        SignUp_Email emailStep = startSignUp(false);
        // An address with no dot after the @ is refused at once, without any wait.
        type(emailStep, R.id.txtEmail, "pat@mail");
        emailStep.btnNextAction(null);
        assertEquals("This email address is invalid", latestToast());

        type(emailStep, R.id.txtEmail, "pat@mail.example");
        emailStep.btnNextAction(null);
        // A progress dialog shows first; the wait lasts until the latest dialog is the question
        // about the address in use.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // The positive button leads to the password reset screen with the address already filled
        // in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(emailStep).peekNextStartedActivity() != null);
        Intent reset = shadowOf(emailStep).getNextStartedActivity();
        assertEquals(Password_Forgot.class.getName(), reset.getComponent().getClassName());
        assertEquals("pat@mail.example", reset.getStringExtra("emailAddress"));

        // This account exists only in Firebase Auth, not in the server's data, yet the step still
        // counts the address as in use.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("sam@mail.example", "x");
        type(emailStep, R.id.txtEmail, "sam@mail.example");
        emailStep.btnNextAction(null);
        waitUntil(() -> "This Email Address is In Use".equals(latestToast()));

        // This address is free everywhere, but the login pat from its local part is taken, so the
        // next screen is handed pat1.
        type(emailStep, R.id.txtEmail, "pat@other.example");
        emailStep.btnNextAction(null);
        assertEquals("pat1", after(emailStep).getIntent().getStringExtra("username"));
    }

    // The steps' own checks
    @Test
    public void stepsRefuseBadPhonePasswordAndUntickedTerms() throws Exception {
        SignUp_PhoneNumber phone = launch(SignUp_PhoneNumber.class, new Intent());
        // Five digits are too few, so no screen is started.
        type(phone, R.id.txtPhone, "51255");
        phone.btnNextAction(null);
        assertEquals(null, shadowOf(phone).getNextStartedActivity());

        SignUp_Password password = launch(SignUp_Password.class, new Intent());
        type(password, R.id.txtPasswordOne, "abc12");
        type(password, R.id.txtPasswordTwo, "abc12");
        // A five-character password is refused first, then matching lengths with different text;
        // getNextStartedActivity consumes what it returns, so a null after both attempts shows
        // neither started anything.
        password.btnNextAction(null);
        type(password, R.id.txtPasswordOne, "abcdef1");
        type(password, R.id.txtPasswordTwo, "abcdef2");
        password.btnNextAction(null);
        assertEquals(null, shadowOf(password).getNextStartedActivity());

        SignUp_Terms terms = launch(SignUp_Terms.class, new Intent());
        // With terms unticked the step stays put.
        terms.btnNextAction(null);
        assertEquals(null, shadowOf(terms).getNextStartedActivity());
    }

    // A wrong SMS code is refused, a resent one works; skipping goes to the launcher without the server's record
    @Test
    public void phoneCheckRefusesAWrongCodeAndResends() throws Exception {
        Data.User user = account("jordanlee", "secret1", true, false);
        // The number is given formatted with spaces, brackets and a dash; the wait below expects
        // it sent as +15125550147.
        Intent extras = new Intent().putExtra("phoneNumber", "+1 (512) 555-0147").putExtra("strUserID", user.id)
                .putExtra("intentCustomerOrVendor", "CUSTOMER");
        SignUp_OtpVerification otp = launch(SignUp_OtpVerification.class, extras);
        waitUntil(() -> PhoneAuthProvider.getLastCodeSentTo("+15125550147") != null);
        String first = PhoneAuthProvider.getLastCodeSentTo("+15125550147");
        // A guess sure to differ from the sent code: 111111 if the real code is 000000, otherwise
        // 000000.
        type(otp, R.id.verificationCode, first.equals("000000") ? "111111" : "000000");
        otp.btnVerify(null);
        waitUntil(() -> "Invalid Code".equals(latestToast()));

        otp.btnResend(null);
        assertEquals("Code was resent to +15125550147", latestToast());
        // The resent code must differ from the first before verifyPhone types the latest one.
        waitUntil(() -> !first.equals(PhoneAuthProvider.getLastCodeSentTo("+15125550147")));
        assertEquals(SignIn_Screen.class, verifyPhone(otp).getClass());
        waitUntil(() -> user.phoneVerified);

        // The same Intent is reused with only strUserID replaced.
        SignUp_OtpVerification skipped = launch(SignUp_OtpVerification.class, extras.putExtra("strUserID", "1001"));
        skipped.btnSkip(null);
        assertEquals(SignIn_Screen.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
    }

    // The server refuses a username that is taken; the review screen says so
    @Test
    public void reviewScreenShowsTheServersRefusal() throws Exception {
        SignUp_Terms terms = (SignUp_Terms) fillIn(startSignUp(false), "jordanlee@mail.example");
        // The clashing account is added only after the email step has passed, so the refusal must
        // come from the server at sign-up.
        account("jordanlee", "other1", true, false).email = "someone@mail.example";
        ((CheckBox) view(terms, R.id.CheckBoxTerms)).setChecked(true);
        terms.btnNextAction(null);
        SignUp_Customer review = (SignUp_Customer) next(terms);
        review.btnSignUp(view(review, R.id.btnSignUp));
        waitUntil(() -> review.getString(R.string.SignUpUsernameInUse).equals(latestToast()));
        // Only the clashing account exists, so the refused sign-up created no user.
        assertEquals(1, server.data.users.size());
    }
}

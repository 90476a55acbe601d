/*
 * Drives the sign-in screens end to end on Robolectric against the AppServer that AppTest starts
 * fresh before each test. Each test makes accounts with account(), types into fields, taps buttons
 * or calls the screens' handlers directly, and follows the chain of started screens with next()
 * and after(). Results are checked in three places: the toasts shown, the AppData preferences
 * where the app keeps its session and sign-in links, and the server's user record. Tests also edit
 * that record mid-test to steer the server, as when they clear a code-guess wait or read a mailed
 * code.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import standin.server.AppServer;
import standin.server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, linking a Google or fingerprint sign-in, forgotten and changed passwords. */
public class AccountsTest extends AppTest {

    /** Waits until the screen has started another one, then starts that one as Android would. */
    private Activity after(final Activity from) throws Exception {
        final Intent before = shadowOf(from).peekNextStartedActivity(); // one started earlier and not looked at
        try {
            // The test compares by reference, so an intent that was already waiting before the
            // call never ends the wait; only one started after it does. Both peeks see the latest
            // started intent, the one that next() in AppTest pops.
            waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity() != before);
        } catch (AssertionError e) {
            // waitUntil reports a timeout by failing, which throws AssertionError. The rethrow
            // names the screen and the latest toast, so the failure shows what the app said
            // instead of moving on.
            throw new AssertionError("nothing started from " + from.getClass().getSimpleName() + "; toast: " + latestToast());
        }
        // next() pops the intent just seen and builds that screen through its whole lifecycle with
        // launch().
        return next(from);
    }

    /**
     * Pops the next started intent and reduces its class to a bare name. A component in the app's
     * package has a short class name such as ".DashboardCustomer", and removing the dots gives
     * "DashboardCustomer". It gives null when nothing was started, so an assertEquals against a
     * name then fails instead of throwing.
     */
    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName().replace(".", "");
    }

    /**
     * Sets the field directly, with no key events; the id must name an EditText or the cast
     * throws.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    /**
     * The "attemptLogin" extra is "NO" here. staysSignedInOnResume shows that a bare intent
     * together with a stored session makes the launcher sign in by itself.
     */
    private static SignIn_Screen launcher() {
        return launch(SignIn_Screen.class, new Intent().putExtra("attemptLogin", "NO"));
    }

    /** The test plays Google's sign-in screen: it hands back the account of the given token, as that screen would. */
    private static void signInWithGoogle(SignIn_Screen screen, String token, String email) throws Exception {
        // Before the account reaches the screen, the Firebase side is given the same token and
        // email under the Google provider id, so both sides describe one Google user.
        FirebaseAuth.setProviderProfile(GoogleAuthProvider.PROVIDER_ID, token, email, "Pat", null);
        // The account is built from JSON through GoogleSignInAccount.zaa, with token and email
        // spliced in unescaped, so neither may contain a quote or backslash.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"tokenId\":\"" + token + "\",\"email\":\"" + email
                + "\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
        // This calls the screen's result handler on the test thread with request code 9001 and
        // RESULT_OK. Anything the handler starts in the background still needs waitUntil to
        // complete.
        screen.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** On the link screen, the user's existing account: gives the launcher it returns to. */
    private SignIn_Screen link(SignIn_LinkAccounts linkScreen, String login, String password) throws Exception {
        type(linkScreen, R.id.txtUsername, login);
        type(linkScreen, R.id.txtPassword, password);
        // The handler is given the sign-in button as its view, as a real tap would pass it.
        linkScreen.btnLogin(view(linkScreen, R.id.btnSignIn));
        // The link screen starts the launcher only as it finishes, so the test waits for that
        // before next() builds the launcher.
        waitUntil(linkScreen::isFinishing);
        return (SignIn_Screen) next(linkScreen);
    }

    // Sign in by username; the session is saved, Firebase has the user, a customer gets the customer dashboard
    @Test
    public void signInByUsernameSavesTheSession() throws Exception {
        // This is the only user on a fresh server, and its id is the "1000" expected below as
        // UserID.
        Data.User user = account("jordan1", "secret1", true, false);
        SignIn_Screen screen = signIn("jordan1", "secret1");
        // The latest toast becomes the failure message, so a refused sign-in shows the app's
        // reason.
        assertTrue(latestToast(), screen.isFinishing());
        // A customer-only account makes the launcher start two screens. started() pops
        // DashboardCustomer first and Dashboard second.
        assertEquals("DashboardCustomer", started(screen));
        assertEquals("Dashboard", started(screen));
        // The five session values are joined with "|" so that one assertion shows them all. The
        // account's customer and vendor flags are stored as the strings "YES" and "NO".
        assertEquals("jordan1@mail.example|secret1|1000|YES|NO", String.join("|", appData().getString("UserEmail", ""),
                appData().getString("UserPassword", ""), appData().getString("UserID", ""),
                appData().getString("IsCustomer", ""), appData().getString("IsVendor", "")));
        assertEquals(user.random, appData().getString("RandomKey", ""));
        // AppKey is the Firebase instance token, and the server's record holds the same value, so
        // sign-in carried the device token to the server.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), appData().getString("AppKey", ""));
        assertEquals(user.deviceToken, appData().getString("AppKey", ""));
        // account() creates the user on the server only, so this Firebase user exists because of
        // the sign-in above.
        assertEquals("jordan1@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    // An empty field, a wrong password and an unknown user give the code's messages
    @Test
    public void signInRefusesEmptyFieldsAndBadCredentials() throws Exception {
        account("jordan1", "secret1", true, false);
        SignIn_Screen screen = signIn("jordan1", "");
        assertEquals(screen.getString(R.string.SignInPleaseFillInAllInfo), latestToast());

        // Toasts are reset between cases so that latestToast() reports this case's message and not
        // the previous one.
        ShadowToast.reset();
        screen = signIn("jordan1", "secret2");
        assertEquals(screen.getString(R.string.SignInBadCred), latestToast());
        assertFalse(screen.isFinishing());
        // The latest dialog is the one shown while the sign-in ran; after a refusal it must be
        // closed, not left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        screen = signIn("nobody1", "secret1");
        assertEquals(screen.getString(R.string.SignInBadCred), latestToast());
        // A failed server check leaves no Firebase user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // With a stored session the launcher signs in by itself, but not after "Your session has expired"
    @Test
    public void staysSignedInOnResume() throws Exception {
        account("jordan1", "secret1", true, true);
        // This stored session holds the email and password that the launcher signs in with.
        appData().edit().putString("UserEmail", "jordan1@mail.example").putString("UserPassword", "secret1").commit();

        // The toastOnLoad extra shows its text and also stops the automatic sign-in. The email is
        // filled in from the session, the password is left blank, and the screen stays open.
        SignIn_Screen expired = launch(SignIn_Screen.class, new Intent().putExtra("toastOnLoad", "Your session has expired"));
        assertEquals("Your session has expired", latestToast());
        assertEquals("jordan1@mail.example", ((EditText) view(expired, R.id.txtUsername)).getText().toString());
        assertEquals("", ((EditText) view(expired, R.id.txtPassword)).getText().toString());
        assertFalse(expired.isFinishing());

        // A bare intent with the same stored session signs in without any typing.
        SignIn_Screen screen = launch(SignIn_Screen.class, new Intent());
        waitUntil(screen::isFinishing);
        assertEquals("Dashboard", started(screen));
    }

    // A Google sign-in no account is linked to is offered the link; once linked, it signs in
    @Test
    public void googleSignInIsLinkedToAnAccountThenSignsIn() throws Exception {
        Data.User user = account("patlee", "secret1", true, true);
        SignIn_Screen screen = launcher();
        // The Google email matches no account's email, so the launcher offers a choice between
        // signing up and linking.
        signInWithGoogle(screen, "g-token-1", "pat.social@gmail.example");
        waitUntil(screen::isFinishing);
        SignIn_SignUpOrLinkAccount choice = (SignIn_SignUpOrLinkAccount) next(screen);
        assertTrue(shownTexts(choice.getWindow().getDecorView()).contains("Google sign-in (pat.social@gmail.example)"));

        choice.btnLinkAccount(null);
        SignIn_LinkAccounts linkScreen = (SignIn_LinkAccounts) next(choice);
        // The link screen is prefilled with the Google email, and the user replaces it with their
        // own login.
        assertEquals("pat.social@gmail.example", ((EditText) view(linkScreen, R.id.txtUsername)).getText().toString());
        screen = link(linkScreen, "patlee", "secret1");
        // Both emails are kept: the Google one the link came from, and the account email it points
        // to.
        assertEquals("pat.social@gmail.example", appData().getString("OriginalLinkedGoogleAuthEmail", ""));
        assertEquals("patlee@mail.example", appData().getString("LinkedGoogleAuthEmail", ""));
        waitUntil(screen::isFinishing); // the launcher signs in with what the link stored
        assertEquals("Dashboard", started(screen));

        // With UserID removed, the second Google sign-in has to find the account through the
        // stored link. UserID coming back equal to the account's id shows that it did.
        appData().edit().remove("UserID").commit();
        screen = launcher();
        signInWithGoogle(screen, "g-token-1", "pat.social@gmail.example");
        waitUntil(screen::isFinishing);
        assertEquals("Dashboard", started(screen));
        assertEquals(user.id, appData().getString("UserID", ""));
    }

    // A fingerprint (the test plays the sensor) with no link is offered it; a wrong password is refused
    // on the link screen, the right one links, and the fingerprint then signs in
    @Test
    public void fingerprintIsLinkedToAnAccountThenSignsIn() throws Exception {
        account("patlee", "secret1", true, true);
        SignIn_Screen screen = launcher();
        screen.btnFingerprintAuth(null); // Android 9+: BiometricPrompt, after the permission
        assertEquals(screen.getString(R.string.SignInFingerprintAuth), latestToast());
        // Granting USE_BIOMETRIC is what lets the second tap get past the permission toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_BIOMETRIC);
        screen.btnFingerprintAuth(null); // the system's prompt is shown; the test plays the sensor below

        // authenticationSuccess(null) plays the prompt's success callback. With no fingerprint
        // link stored, the launcher goes to the sign-up-or-link choice.
        screen.authenticationSuccess(null);
        SignIn_SignUpOrLinkAccount choice = (SignIn_SignUpOrLinkAccount) next(screen);
        choice.btnLinkAccount(null);
        SignIn_LinkAccounts linkScreen = (SignIn_LinkAccounts) next(choice);
        // The method travels through the choice screen to the link screen in the "authMethod"
        // extra.
        assertEquals("FINGERPRINT", linkScreen.getIntent().getStringExtra("authMethod"));

        type(linkScreen, R.id.txtUsername, "patlee");
        type(linkScreen, R.id.txtPassword, "wrong12");
        linkScreen.btnLogin(view(linkScreen, R.id.btnSignIn));
        // A refused link leaves the user on the link screen with its progress dialog closed, ready
        // for another try.
        waitUntil(() -> "Bad Credentials".equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen = link(linkScreen, "patlee", "secret1");
        assertEquals("patlee@mail.example", appData().getString("LinkedFingerprintAuthEmail", ""));
        waitUntil(screen::isFinishing);

        // With the stored email and password removed, the sign-in below cannot use them and has
        // only the fingerprint link left.
        appData().edit().remove("UserEmail").remove("UserPassword").commit();
        screen = launcher();
        screen.authenticationSuccess(null);
        waitUntil(screen::isFinishing);
        assertEquals("Dashboard", started(screen));
    }

    // Creating an account instead of linking carries the sign-in method into sign-up; cancel goes back
    @Test
    public void createAccountInsteadOfLinkingKeepsTheMethod() throws Exception {
        // No account exists in this test; the fingerprint success alone leads to the choice
        // screen.
        SignIn_Screen screen = launcher();
        screen.authenticationSuccess(null);
        SignIn_SignUpOrLinkAccount choice = (SignIn_SignUpOrLinkAccount) next(screen);
        choice.btnLinkAccount(null);
        SignIn_LinkAccounts linkScreen = (SignIn_LinkAccounts) next(choice);
        // Choosing to create an account from the link screen starts sign-up at the
        // customer-or-vendor choice.
        linkScreen.btnCreateAccount(null);
        SignUp_CustomerOrVendor kind = (SignUp_CustomerOrVendor) next(linkScreen);
        kind.btnVendor(null);
        // The next screen is not built; the test reads only its intent, to check that the vendor
        // choice and the fingerprint method are both passed on.
        Intent email = shadowOf(kind).getNextStartedActivity();
        assertEquals("FINGERPRINT|VENDOR", email.getStringExtra("authMethod") + "|" + email.getStringExtra("customerOrVendor"));

        // Both ways back return to the launcher: back on the kind screen, and cancel on a link
        // screen started directly with the Google method.
        kind.backButton(null);
        assertEquals("SignIn_Screen", started(kind));
        SignIn_LinkAccounts again = launch(SignIn_LinkAccounts.class, new Intent().putExtra("authMethod", "GOOGLE"));
        again.btnCancel(null);
        assertEquals("SignIn_Screen", started(again));
    }

    // Forgot password, the mailed code (after a wrong one and a resend), a new password, then sign in
    @Test
    public void forgottenPasswordIsResetByMailedCode() throws Exception {
        Data.User user = account("pat", "secret1", true, true);
        signIn("pat", "secret1"); // the Firebase account exists from now on

        SignIn_Screen screen = launcher();
        // An email typed into the launcher's username field is carried into the forgot-password
        // screen.
        type(screen, R.id.txtUsername, "nobody@mail.example");
        screen.btnForgotPswd(null);
        Password_Forgot forgot = (Password_Forgot) next(screen);
        assertEquals("nobody@mail.example", ((EditText) view(forgot, R.id.txtEmail)).getText().toString());
        // No account has this first address, so the reset is refused and the screen stays open.
        forgot.btnResetPassword(null);
        waitUntil(() -> "This Email Address is Not Associated With A Registered User".equals(latestToast()));
        type(forgot, R.id.txtEmail, "pat@mail.example");
        forgot.btnResetPassword(null);
        // after() is needed because the code screen starts only once the address has been accepted
        // and the code mailed.
        Password_ForgotCode code = (Password_ForgotCode) after(forgot);
        // Each mail is an array whose first entry is the recipient; entry 2 holds the text that
        // ends with the code.
        assertEquals("pat@mail.example", server.data.mails.get(0)[0]);

        type(code, R.id.txtResetCode, "abc");
        code.btnEnterCode(null);
        waitUntil(() -> "Invalid Code".equals(latestToast()));
        // An immediate retry is refused with a wait message. Setting the user's lastCodeGuess to 0
        // on the server removes that wait before the resend.
        code.btnEnterCode(null);
        waitUntil(() -> "Please Wait 5 Seconds".equals(latestToast()));
        user.lastCodeGuess = 0;
        code.btnResendCode(null);
        waitUntil(() -> "Email was resent to: pat@mail.example".equals(latestToast()));
        // The resent mail is the latest in the list, and its text ends with the six-character
        // code. For a text 40 characters long, substring(34) gives the last six.
        String mailed = server.data.mails.get(server.data.mails.size() - 1)[2];
        type(code, R.id.txtResetCode, mailed.substring(mailed.length() - 6));
        code.btnEnterCode(null);
        Password_ForgotNewPassword newPassword = (Password_ForgotNewPassword) after(code);

        type(newPassword, R.id.txtPassword, "newpass1");
        type(newPassword, R.id.txtPassword2, "newpass1");
        newPassword.btnChangePassword(null);
        SignIn_Screen back = (SignIn_Screen) after(newPassword);
        assertEquals("Password Changed!", latestToast());
        assertEquals("newpass1", appData().getString("UserPassword", ""));
        assertEquals("newpass1", user.password);

        // Only the password is typed, because the launcher returned to already holds the login;
        // the successful sign-in proves it.
        type(back, R.id.txtPassword, "newpass1");
        back.btnLogin(view(back, R.id.btnSignIn));
        waitUntil(back::isFinishing);
        assertEquals("Dashboard", started(back));
    }

    // Change password from the settings menu; a wrong old password is refused; the new one signs in
    @Test
    public void changePasswordFromSettings() throws Exception {
        Data.User user = account("pat", "secret1", true, true);
        // The test signs in first, so the settings screen has a session and the Firebase account
        // exists.
        signIn("pat", "secret1");
        Settings_Menu settings = launch(Settings_Menu.class, new Intent());
        settings.GoToChangePassword(null);
        Password_Reset reset = (Password_Reset) next(settings);

        type(reset, R.id.txtOldPassword, "secret9");
        type(reset, R.id.txtNewPassword, "secret2");
        type(reset, R.id.txtNewRePassword, "secret2");
        reset.btnResetClick(null);
        waitUntil(() -> "Old password is incorrect".equals(latestToast()));

        // Only the old password is retyped; the new-password fields keep their values from the
        // refused attempt.
        type(reset, R.id.txtOldPassword, "secret1");
        reset.btnResetClick(null);
        waitUntil(reset::isFinishing);
        assertEquals("Password changed", latestToast());
        // Server and AppData are compared in one string so that a mismatch shows both.
        assertEquals("secret2|secret2", user.password + "|" + appData().getString("UserPassword", ""));

        ShadowToast.reset();
        SignIn_Screen screen = signIn("pat", "secret2");
        assertTrue(latestToast(), screen.isFinishing());
    }

    // The terms of service open in the app's WebView
    @Test
    public void termsOpenInTheWebView() throws Exception {
        SignIn_Screen screen = launcher();
        screen.termsButton(null);
        // WebView here is the app's own screen class, not android.webkit.WebView, and it takes the
        // page address in the "URLData" extra.
        WebView page = (WebView) next(screen);
        assertTrue(page.getIntent().getStringExtra("URLData").contains("/TermsOfService.aspx"));
        // shownTexts ends each text with a newline, so matching "Terms of Service\n" needs a shown
        // text that ends with that phrase.
        assertTrue(shownTexts(page.getWindow().getDecorView()).contains("Terms of Service\n"));

        SignUp_Terms terms = launch(SignUp_Terms.class, new Intent());
        terms.termsButton(null);
        assertTrue(((WebView) next(terms)).getIntent().getStringExtra("URLData").contains("/TermsOfService.aspx"));
    }

    // The cipher scheme both sides share: app key (fixed IV) and per-user key, each way
    @Test
    public void appAndServerCiphersAgreeForBothKeys() throws Exception {
        String text = "pat|p@ss w0rd|token";
        // Whatever Rijndael.encrypt produces under the app key, AppServer.decrypt reads back with
        // "password" as its key.
        assertEquals(text, AppServer.decrypt(Rijndael.encrypt(text), "password"));
        // Encrypting the same text twice gives the same output, which holds only because the app
        // key's IV is fixed.
        assertEquals(Rijndael.encrypt(text), Rijndael.encrypt(text));
        assertEquals(text, Rijndael.decrypt(AppServer.encrypt(text, "password")));

        appData().edit().putString("RandomKey", "0123abcd").putString("AppKey", "device-token").commit();
        // The per-user key is RandomKey followed by AppKey from AppData: "0123abcd" plus
        // "device-token" gives the "0123abcddevice-token" used below.
        String forUser = Rijndael.encryptUser(text, "1000", RuntimeEnvironment.getApplication());
        // The output is the user id under the app key, then a dot, then the text under the
        // per-user key. split takes a regex, so the dot is escaped.
        String[] parts = forUser.split("\\.");
        assertEquals("1000", AppServer.decrypt(parts[0], "password"));
        assertEquals(text, AppServer.decrypt(parts[1], "0123abcddevice-token"));
        assertEquals(text, Rijndael.decryptUser(AppServer.encrypt(text, "0123abcddevice-token"), RuntimeEnvironment.getApplication()));
        assertFalse(forUser.contains("\n"));
    }

    // The reply wrapper: the app cuts 6 characters in front and 3 at the end (with the newline it adds) and unescapes
    @Test
    public void replyTrimmingGivesThePayload() throws Exception {
        // The apostrophe in the username and the quote and slash in the email are characters a
        // JSON reply escapes, so the email survives only if the app's unescaping works.
        account("o'neil", "secret1", true, false).email = "o\"neil/x@mail.example";
        // The request goes straight to the server's endpoint, outside the app's screens, so the
        // raw reply can be read.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/api/search_user_by").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"userDataEncrypted\": \"" + Rijndael.encrypt("1|o'neil") + "\"}").getBytes(StandardCharsets.US_ASCII));
        StringBuilder reply = new StringBuilder();
        // Each reply line gets a trailing newline, so the builder ends in one more character than
        // the last line.
        for (Scanner lines = new Scanner(connection.getInputStream(), "utf-8"); lines.hasNextLine(); ) reply.append(lines.nextLine()).append("\n");
        // The second delete's arguments are computed after the first delete has run, so length()
        // is already 6 shorter. A one-line reply of 20 characters becomes 21 with the newline, 15
        // after the first cut and 12 after the last 3.
        reply.delete(0, 6).delete(reply.length() - 3, reply.length());
        org.json.JSONObject payload = new org.json.JSONObject(Utils_Main.sbToCleanString(reply));
        assertEquals("o\"neil/x@mail.example", payload.getString("email"));
    }
}

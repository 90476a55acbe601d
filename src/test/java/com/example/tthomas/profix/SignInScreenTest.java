/*
 * Launches the sign-in screen and checks two things: that its input fields and labelled buttons
 * are on screen, and that signing in with an existing account's email and password moves on to the
 * dashboard.
 */
package com.example.tthomas.profix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInScreenTest extends AppTest {

    /** The start: the launcher shows its sign-in form (the README's start command prints it). */
    @Test
    public void launcherShowsSignInForm() {
        Activity screen = launch(SignIn_Screen.class, new Intent());
        String shown = shownTexts(screen.getWindow().getDecorView());
        System.out.println("SignIn_Screen shows:\n" + shown);
        for (int id : new int[]{R.id.txtUsername, R.id.txtPassword, R.id.btnSignIn, R.id.btnGoogle}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // Each label must appear in the collected texts followed by a line break, and the whole
        // dump is the failure message, so a miss shows what the screen held instead.
        for (String button : new String[]{"Sign In", "Forgot Password", "Create Account", "Facebook", "Google", "Fingerprint"}) {
            assertTrue(shown, shown.contains(button + "\n"));
        }
    }

    @Test
    public void signInByEmailOpensTheDashboard() throws Exception {
        account("pat", "secret1", true, true);
        // The account was made under the login pat, but it signs in here by email address.
        SignIn_Screen screen = signIn("pat@mail.example", "secret1");
        assertEquals(null, latestToast());
        Activity dashboard = next(screen);
        assertEquals(Dashboard.class, dashboard.getClass());
        // The signed-in account's id is expected in app data under UserID.
        assertEquals("1000", appData().getString("UserID", ""));
    }
}

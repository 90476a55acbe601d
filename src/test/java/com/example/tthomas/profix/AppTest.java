package com.example.tthomas.profix;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.server.AppServer;
import standin.server.Data;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What every test shares: the stand-in server and Firebase, fresh for each test, and ways to wait and look. */
@RunWith(AppTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {

    /** Robolectric's own TabHost shadow keeps the tabs to itself (its TabWidget stays empty): the real one runs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected AppServer server;

    @Before
    public void startStandIns() throws Exception {
        // as Android does at start, create the content providers the manifest declares (the Facebook SDK's init)
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(BuildConfig.class.getPackage().getName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        server = AppServer.start(AppServer.PORT);
        FirebaseDatabase.reset();
        FirebaseAuth.resetAccounts();
    }

    @After
    public void stopStandIns() throws Exception {
        settle(); // the background requests a test left running end before their server does
        server.stop();
    }

    /** Lets the background tasks queued so far finish and their results reach the screens. */
    protected void settle() throws Exception {
        for (int round = 0; round < 5; round++) {
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out waiting");
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the given one started last, started as Android would. */
    protected Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no screen started from " + from.getClass().getSimpleName() + "; toast: " + ShadowToast.getTextOfLatestToast());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(screen, intent);
    }

    /** An account on the server, as sign-up leaves it (not yet in Firebase: the first sign-in makes it there). */
    protected Data.User account(String username, String password, boolean customer, boolean vendor) {
        Data.User user = server.data.newUser();
        user.username = username;
        user.password = password;
        user.email = username + "@mail.example";
        user.firstName = "Pat";
        user.lastName = username;
        user.customer = customer;
        user.vendor = vendor;
        return user;
    }

    /** Signs in on the launcher as a user would; gives the launcher (which has started the next screen). */
    protected SignIn_Screen signIn(String login, String password) throws Exception {
        return signIn(new Intent().putExtra("attemptLogin", "NO"), login, password);
    }

    /** The same, on the launcher started by the given intent (a link, say). */
    protected SignIn_Screen signIn(Intent start, String login, String password) throws Exception {
        final SignIn_Screen screen = launch(SignIn_Screen.class, start);
        ((EditText) view(screen, R.id.txtUsername)).setText(login);
        ((EditText) view(screen, R.id.txtPassword)).setText(password);
        view(screen, R.id.btnSignIn).performClick();
        waitUntil(() -> screen.isFinishing() || latestToast() != null);
        return screen;
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text the screen shows, one per line. */
    protected static String shownTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    protected static <T extends View> T view(Activity screen, int id) {
        return screen.findViewById(id);
    }

    protected static android.content.SharedPreferences appData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppData", Context.MODE_PRIVATE);
    }
}

// Stand-in for Firebase Authentication, written for this app: a sign-in service kept in memory for the
// life of the process. Email/password accounts, Google/Facebook tokens (each token signs in the account
// linked to it, made on first use) and phone numbers verified by an SMS code (see PhoneAuthProvider).
// Every call answers with a play-services Task completed on the main looper.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    static final List<FirebaseUser> accounts = new ArrayList<>();
    // "<provider>:<token or phone number>" -> account
    static final Map<String, FirebaseUser> linked = new HashMap<>();
    // "<provider>:<token>" -> {email, display name, photo URL}, what the provider would tell about a token
    static final Map<String, String[]> profiles = new HashMap<>();
    // verification id -> {phone number, code}
    static final Map<String, String[]> verifications = new HashMap<>();
    // phone number -> last code sent
    static final Map<String, String> lastCodes = new HashMap<>();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return complete(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws FirebaseException {
                if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
                }
                if (findByEmail(email) != null) {
                    throw new FirebaseException("The email address is already in use by another account.");
                }
                FirebaseUser user = newAccount(email, null, null);
                user.password = password;
                user.providers.add(EmailAuthProvider.PROVIDER_ID);
                return signIn(user);
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return complete(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws FirebaseException {
                return signIn(accountFor(credential, true));
            }
        });
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(final String email) {
        return complete(new Callable<ProviderQueryResult>() {
            @Override
            public ProviderQueryResult call() {
                FirebaseUser user = findByEmail(email);
                return new ProviderQueryResult(user == null ? new ArrayList<String>() : new ArrayList<>(user.providers));
            }
        });
    }

    /** For tests: forgets every account, link, provider profile and SMS code, and signs out. */
    public static void resetAccounts() {
        accounts.clear();
        linked.clear();
        profiles.clear();
        verifications.clear();
        lastCodes.clear();
        INSTANCE.currentUser = null;
    }

    /**
     * For tests (they play the Google or Facebook side): what the provider tells about the account behind
     * a token. Without it, a token's account is made with no email, name or photo.
     */
    public static void setProviderProfile(String providerId, String token, String email, String displayName, String photoUrl) {
        profiles.put(providerId + ":" + token, new String[]{email, displayName, photoUrl});
    }

    /** What the app's server does through Firebase's admin side: sets the password of the account with that email. */
    public static void setPasswordForEmail(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user != null) {
            user.password = password;
        }
    }

    private AuthResult signIn(final FirebaseUser user) {
        currentUser = user;
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }

    static FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    static FirebaseUser newAccount(String email, String displayName, String photoUrl) {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        user.email = email;
        user.displayName = displayName;
        user.photoUrl = photoUrl == null ? null : Uri.parse(photoUrl);
        accounts.add(user);
        return user;
    }

    /** The account a credential signs in; for tokens and phone numbers it is made when {@code create}. */
    static FirebaseUser accountFor(AuthCredential credential, boolean create) throws FirebaseException {
        if (credential instanceof PhoneAuthCredential) {
            String[] sent = verifications.get(credential.first);
            if (sent == null || !sent[1].equals(credential.second)) {
                throw new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid.");
            }
            String key = PhoneAuthProvider.PROVIDER_ID + ":" + sent[0];
            FirebaseUser user = linked.get(key);
            if (user == null && create) {
                user = newAccount(null, null, null);
                user.phoneNumber = sent[0];
                user.providers.add(PhoneAuthProvider.PROVIDER_ID);
                linked.put(key, user);
            }
            return user;
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            FirebaseUser user = findByEmail(credential.first);
            if (user == null) {
                throw new FirebaseException("There is no account with this email address.");
            }
            if (user.password == null || !user.password.equals(credential.second)) {
                throw new FirebaseAuthInvalidCredentialsException("The password is wrong or the account has no password.");
            }
            return user;
        }
        if (credential.first == null) {
            throw new FirebaseAuthInvalidCredentialsException("The credential has no token.");
        }
        String key = credential.provider + ":" + credential.first;
        FirebaseUser user = linked.get(key);
        if (user == null && create) {
            String[] profile = profiles.get(key);
            if (profile == null) {
                profile = new String[3];
            }
            user = profile[0] == null ? null : findByEmail(profile[0]);
            if (user == null) {
                user = newAccount(profile[0], profile[1], profile[2]);
            }
            if (!user.providers.contains(credential.provider)) {
                user.providers.add(credential.provider);
            }
            linked.put(key, user);
        }
        return user;
    }

    /** Runs the work on the main looper and completes the task with its result or its exception. */
    static <T> Task<T> complete(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(work.call());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }
}

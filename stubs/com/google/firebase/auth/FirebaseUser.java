// Stand-in for Firebase Authentication's FirebaseUser, written for this app: one in-memory account of the
// FirebaseAuth stand-in. Its provider data holds the "firebase" entry (this user) first, then one entry
// per linked sign-in provider, in the order they were linked.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FirebaseUser implements UserInfo {
    private final String uid;
    String email;
    String displayName;
    Uri photoUrl;
    String password;
    String phoneNumber;
    final List<String> providers = new ArrayList<>();

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        for (final String provider : providers) {
            data.add(new UserInfo() {
                @Override
                public String getProviderId() {
                    return provider;
                }

                @Override
                public String getEmail() {
                    return email;
                }
            });
        }
        return data;
    }

    /** Succeeds when the credential belongs to this account (right password, linked token or phone). */
    public Task<Void> reauthenticate(final AuthCredential credential) {
        return FirebaseAuth.complete(new Callable<Void>() {
            @Override
            public Void call() throws FirebaseException {
                if (FirebaseAuth.accountFor(credential, false) != FirebaseUser.this) {
                    throw new FirebaseAuthInvalidCredentialsException("The credential does not belong to this user.");
                }
                return null;
            }
        });
    }

    public Task<Void> updatePassword(final String newPassword) {
        return FirebaseAuth.complete(new Callable<Void>() {
            @Override
            public Void call() {
                password = newPassword;
                if (!providers.contains(EmailAuthProvider.PROVIDER_ID)) {
                    providers.add(EmailAuthProvider.PROVIDER_ID);
                }
                return null;
            }
        });
    }
}

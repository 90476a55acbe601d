// Stand-in for Firebase Authentication's UserInfo, written for this app: one entry of a user's provider
// data (the "firebase" entry or a sign-in provider's).
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getEmail();
}

// Stand-in for Firebase Authentication's ProviderQueryResult, written for this app: the sign-in providers
// of the account that has a given email (empty when none has it).
package com.google.firebase.auth;

import java.util.List;

public class ProviderQueryResult {
    private final List<String> providers;

    ProviderQueryResult(List<String> providers) {
        this.providers = providers;
    }

    public List<String> getProviders() {
        return providers;
    }
}

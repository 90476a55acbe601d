// Stand-in for the Firebase Realtime Database library, written for this app (in-memory, in-process).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    // Placeholder value; every write replaces it (also inside maps) with System.currentTimeMillis().
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}

/*
 * Part of the app's server stand-in (see AppServer): what the server does to the Firebase accounts. The Firebase
 * stand-in (stubs/com/google/firebase/auth) lives in the app's process; when the server runs in that process too,
 * it reaches it here, else there is nothing to keep in step.
 */
package standin.server;

class Firebase {

    static void setPassword(String email, String password) {
        try {
            Class.forName("com.google.firebase.auth.FirebaseAuth")
                    .getMethod("setPasswordForEmail", String.class, String.class).invoke(null, email, password);
        } catch (ReflectiveOperationException e) {
            // no Firebase stand-in in this process
        }
    }
}

// Stand-in for Firebase Storage, written for this app: uploads are kept as files in a temp directory of
// this process, and their download URLs are file: Uris that image loaders in the same process can open.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}

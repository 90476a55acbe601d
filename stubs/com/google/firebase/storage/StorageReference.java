// Stand-in for Firebase Storage's StorageReference, written for this app: a path in the storage
// stand-in; putBytes/putFile store the bytes there (see UploadTask).
package com.google.firebase.storage;

import android.net.Uri;

public class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(path, bytes, null);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(path, null, uri);
    }
}

/* STAND-IN for Cloud Firestore, the app's PIN database and so its licence server: it holds no documents and refuses every PIN. */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        // Needs no initialised FirebaseApp, unlike Firebase, which throws without one.
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}

/* STAND-IN for Cloud Firestore, the app's PIN database and so its licence server: it holds no documents and refuses every PIN. */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}

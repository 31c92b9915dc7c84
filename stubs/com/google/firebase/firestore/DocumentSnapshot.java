/* STAND-IN for Cloud Firestore, the app's PIN database and so its licence server: it holds no documents and refuses every PIN. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    public boolean exists() {
        return false;
    }

    public Map<String, Object> getData() {
        return null;
    }
}

/* STAND-IN for Cloud Firestore, the app's PIN database and so its licence server: it holds no documents and refuses every PIN. */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot {
    public boolean isEmpty() {
        return true;
    }

    public List<DocumentSnapshot> getDocuments() {
        return Collections.emptyList();
    }
}

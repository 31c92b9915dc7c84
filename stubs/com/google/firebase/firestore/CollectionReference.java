/* STAND-IN for Cloud Firestore, the app's PIN database and so its licence server: it holds no documents and refuses every PIN. */
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(path + "/" + id);
    }

    /**
     * Field and value are ignored, unlike Firebase, which filters by them.
     */
    public Query whereEqualTo(String field, Object value) {
        return new Query();
    }
}

/* STAND-IN for Cloud Firestore, the app's PIN database and so its licence server: it holds no documents and refuses every PIN. */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    // the document does not exist
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot());
    }

    public Task<Void> update(Map<String, Object> data) {
        // Fails for every path; real Firestore fails only when the document is missing.
        return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
    }

    // tells the listener once, on the main thread, that the document does not exist
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable event = new Runnable() {
            @Override
            public void run() {
                listener.onEvent(new DocumentSnapshot(), null);
            }
        };
        handler.post(event);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                handler.removeCallbacks(event);
            }
        };
    }
}

/* STAND-IN for Firebase's Timestamp (Firebase is not served here): the members this app calls. */
package com.google.firebase;

public class Timestamp {
    private final long seconds;

    public Timestamp(long seconds, int nanoseconds) {
        // Nanoseconds are dropped, unlike Firebase.
        this.seconds = seconds;
    }

    public long getSeconds() {
        return seconds;
    }
}

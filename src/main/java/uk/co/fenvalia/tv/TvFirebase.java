/*
 * Both methods return the default app's singletons, FirebaseAuth.getInstance and
 * FirebaseFirestore.getInstance, whatever Context is passed.
 */
package uk.co.fenvalia.tv;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The one sign-in and the one database that every screen shares.
 */
final class TvFirebase {
    /**
     * Holds only static accessors, so it is never instantiated.
     */
    private TvFirebase() {}

    static FirebaseAuth auth(Context context) { return FirebaseAuth.getInstance(); }

    static FirebaseFirestore database(Context context) { return FirebaseFirestore.getInstance(); }
}

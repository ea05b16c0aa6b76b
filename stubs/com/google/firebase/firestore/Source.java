/* Stand-in for Cloud Firestore's read source (see FirebaseFirestore); the in-memory store is the server. */
package com.google.firebase.firestore;

public enum Source { SERVER }

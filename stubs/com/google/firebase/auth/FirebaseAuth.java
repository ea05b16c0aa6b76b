/*
 * Stand-in for Firebase Authentication, which no registry here serves: a plain sign-in service that
 * keeps its accounts in memory for as long as the process runs. Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser current;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public synchronized FirebaseUser getCurrentUser() { return current; }

    public synchronized void signOut() { current = null; }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase();
        // Failures here are plain IllegalStateException or IllegalArgumentException tasks, unlike
        // Firebase, which fails with FirebaseAuthException subclasses.
        if (accounts.containsKey(key))
            return Tasks.forException(new IllegalStateException("An account already exists for " + email + "."));
        accounts.put(key, new FirebaseUser(UUID.randomUUID().toString(), email));
        passwords.put(key, password);
        return signedIn(accounts.get(key));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase();
        if (!accounts.containsKey(key) || !passwords.get(key).equals(password))
            return Tasks.forException(new IllegalArgumentException("The email or password is incorrect."));
        return signedIn(accounts.get(key));
    }

    /** A custom token is a JWT whose payload names the uid; the account it signs in has no email. */
    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        try {
            // The payload is read without checking the token's signature, unlike Firebase, whose
            // servers verify it.
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            String uid = new JSONObject(payload).getString("uid");
            return signedIn(new FirebaseUser(uid, null));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The custom token is malformed."));
        }
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        current = user;
        return Tasks.forResult(new AuthResult() {});
    }
}

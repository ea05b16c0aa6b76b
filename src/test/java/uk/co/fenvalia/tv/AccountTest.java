/*
 * Robolectric tests of the TV's two ways to sign in: email and password on AccountActivity, and QR
 * pairing through TvPairActivity, with the phone's token written straight into the tvPairings
 * document. Input fields are found by hint with first, and the main looper's clock is moved by
 * hand so TvPairActivity's three-second poll runs when a test chooses.
 */
package uk.co.fenvalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Each test starts signed out, since the default FirebaseAuth instance is shared across tests.
     */
    @Before public void signedOut() { FirebaseAuth.getInstance().signOut(); }

    private static <T extends View> T first(View view, Class<T> type, String hint) {
        // Depth-first, returning the first view of the type whose hint equals hint; a null hint
        // takes the first view of the type, while a non-null one needs a TextView, as the cast
        // shows.
        if (type.isInstance(view) && (hint == null || hint.equals(String.valueOf(((TextView) view).getHint())))) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, hint);
                if (found != null) return found;
            }
        return null;
    }

    private static void submit(Activity account, String email, String password, String button) {
        first(account.getWindow().getDecorView(), EditText.class, "Email address").setText(email);
        first(account.getWindow().getDecorView(), EditText.class, "Password").setText(password);
        Screens.click(account, button);
    }

    @Test public void createsAnAccountSignsOutAndSignsInAgainByEmail() throws Exception {
        Screens.site();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.click(main.get(), "●  Sign in");
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Paused here so that main.resume below runs onResume, after which the test expects the
        // menu to read ●  Account.
        main.pause();
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, opened).setup();
        AccountActivity account = screen.get();
        String email = UUID.randomUUID() + "@example.com";

        // An empty email and then a five-character password must each be refused with the same
        // message before a valid pair creates the account.
        submit(account, "", "secret12", "Create account");
        assertTrue(Screens.shown(account).contains("Enter your email and a password of at least 6 characters."));
        submit(account, email, "short", "Create account");
        assertTrue(Screens.shown(account).contains("Enter your email and a password of at least 6 characters."));
        submit(account, email, "secret12", "Create account");
        assertTrue(Screens.shown(account).contains("Signed in as " + email));
        Screens.click(account, "Sign out");
        // Once signed out, a wrong password must give the readable failure text, then the right
        // one signs back in.
        submit(account, email, "wrong-password", "Sign in");
        assertTrue(Screens.shown(account).contains("Sign-in failed: The email or password is incorrect."));
        submit(account, email, "secret12", "Sign in");
        assertTrue(Screens.shown(account).contains("Signed in as " + email));
        Screens.click(account, "Back to TV");
        assertTrue(account.isFinishing());

        main.resume();
        assertNotNull(Screens.find(main.get(), "●  Account"));
    }

    private static String pairingCode(Activity pair) {
        // The pairing code is the only visible text of exactly eight characters from A–Z and 2–9.
        for (TextView t : Screens.texts(pair.getWindow().getDecorView()))
            if (t.getText().toString().matches("[A-Z2-9]{8}")) return t.getText().toString();
        throw new AssertionError("no pairing code in\n" + Screens.shown(pair));
    }

    @Test public void aQrCodeSignsTheTvInOnceThePhoneHasSignedIn() throws Exception {
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = screen.get();
        Screens.click(account, "Sign in with QR code");
        ShadowActivity.IntentForResult request = shadowOf(account).getNextStartedActivityForResult();
        // AccountActivity must start pairing for a result with request code 87.
        assertEquals(87, request.requestCode);
        ActivityController<TvPairActivity> pairScreen = Robolectric.buildActivity(TvPairActivity.class, request.intent).setup();
        TvPairActivity pair = pairScreen.get();
        assertNotNull(first(pair.getWindow().getDecorView(), ImageView.class, null).getDrawable());
        DocumentReference pairing = FirebaseFirestore.getInstance().collection("tvPairings").document(pairingCode(pair));
        // onCreate's set has been applied, so the document already exists with createdAt.
        assertNotNull(pairing.get().getResult().getLong("createdAt"));

        // Advances the clock past the poll posted in onResume; with no token yet the screen stays
        // open and the poll is re-posted three seconds on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(!pair.isFinishing());
        // A three-part token whose middle part is base64url JSON naming uid phone-user; the test
        // expects sign-in to take that uid.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"uid\":\"phone-user\"}".getBytes(StandardCharsets.UTF_8));
        // set replaces the document, so createdAt is gone and only the token remains.
        pairing.set(Collections.singletonMap("token", "e30." + payload + ".signature"));
        // The re-posted poll now finds the token and signs in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(pair.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pair).getResultCode());
        assertEquals("phone-user", FirebaseAuth.getInstance().getCurrentUser().getUid());

        // Hands RESULT_OK back to AccountActivity for the request that started pairing.
        shadowOf(account).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(Screens.shown(account).contains("Signed in as your FenvaLia account"));
    }

    @Test public void aRejectedPairingTokenShowsWhyAndStaysOnTheQrScreen() throws Exception {
        TvPairActivity pair = Robolectric.buildActivity(TvPairActivity.class).setup().get();
        FirebaseFirestore.getInstance().collection("tvPairings").document(pairingCode(pair)).set(Collections.singletonMap("token", "not-a-token"));
        // The first poll reads not-a-token, sign-in is refused and the poll is not re-posted, so
        // the error stays on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Screens.shown(pair).contains("Sign-in failed: "));
        assertTrue(!pair.isFinishing());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }
}

/*
 * Runs PlayerActivity end to end with a signed-in user against the bundled library: the position
 * saved on pause, the seek to it on a second launch, the step to the next episode on completion,
 * and the synced card that then appears in My List.
 */
package uk.co.fenvalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static VideoView view(PlayerActivity player) {
        // The root FrameLayout is content's first child and the VideoView is its first child,
        // since onCreate adds the video before the heading.
        return (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static ShadowVideoView video(PlayerActivity player) { return shadowOf(view(player)); }

    @Test public void playsSavesAndResumesProgressThenGoesOnToTheNextEpisode() throws Exception {
        Screens.site();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        Screens.waitFor(() -> Screens.find(home, "Live catalogue unavailable") != null);
        Screens.click(home, "Season 7 • Episode 3");
        Intent intent = shadowOf(home).getNextStartedActivity();

        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertEquals("https://video.tvsite.example/video/s07e03", video(first.get()).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(first.get()).getCurrentVideoState());
        assertTrue(Screens.shown(first.get()).contains("Season 7 • Episode 3"));
        view(first.get()).seekTo(90_000);
        // pause runs onPause, which writes 90 000 ms with the title and the time to
        // users/{uid}/playback/s7e3.
        first.pause().stop().destroy();
        DocumentSnapshot saved = FirebaseFirestore.getInstance().collection("users").document(uid).collection("playback").document("s7e3").get().getResult();
        assertEquals(Long.valueOf(90_000), saved.getLong("position"));
        assertEquals("Season 7 • Episode 3", saved.getString("title"));
        assertTrue(System.currentTimeMillis() - saved.getLong("updatedAt") < 60_000);

        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Idling lets the saved-position read complete and its listener seek.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90_000, view(again).getCurrentPosition());
        // Firing the completion listener runs next, which plays S7E4 from the library.
        video(again).getOnCompletionListener().onCompletion(null);
        assertEquals("https://video.tvsite.example/video/s07e04", video(again).getVideoURIString());
        assertTrue(Screens.shown(again).contains("Season 7 • Episode 4"));
        // S7E4 is the library's last entry, so a second completion finishes the player.
        video(again).getOnCompletionListener().onCompletion(null);
        assertTrue(again.isFinishing());

        Screens.click(home, "My List");
        Screens.waitFor(() -> Screens.find(home, "LOADING YOUR FIREBASE") == null);
        // Each shown text ends with a newline, so this checks that the title and its S07E03 label
        // sit in adjacent views of the synced card.
        assertTrue(Screens.shown(home).contains("Season 7 • Episode 3\nS07E03\n"));
    }
}

/*
 * Robolectric tests of MainActivity's library: the bundled catalogue used when the site cannot be
 * reached, the live refresh that merges the website's episode list with the upload catalogue, menu
 * pages and Back handling, anime episode rows, the extras handed to PlayerActivity, and Continue
 * Watching built from local recents and Firestore playback documents. Files written with
 * Screens.put under a host directory are served by the site from Screens.site, and each test waits
 * on text that appears only once a load has finished.
 */
package uk.co.fenvalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Website list wrapped in JavaScript, with a second assignment after the array. The tests
     * expect only S2E4 to show under its own title: S7E5 takes the catalogue's title, S7E6 is
     * withdrawn by the catalogue, and S7E7, S8E1, S0E1 and S3E100 never show.
     */
    private static final String EPISODES = "window.MH_EPISODES = [\n"
            + "{\"season\":7,\"episode\":5,\"title\":\"Website S7E5\",\"videoPath\":\"/video/s07e05\"},{\"season\":7,\"episode\":6,\"title\":\"Withdrawn S7E6\",\"videoPath\":\"/video/s07e06\"},\n"
            + "{\"season\":2,\"episode\":4,\"title\":\"Website S2E4\",\"videoPath\":\"/video/s02e04\"},{\"season\":7,\"episode\":7,\"title\":\"Hidden S7E7\",\"available\":false},\n"
            + "{\"season\":8,\"episode\":1,\"title\":\"Season eight\"},{\"season\":0,\"episode\":1,\"title\":\"Season zero\"},{\"season\":3,\"episode\":100,\"title\":\"Episode hundred\"}\n"
            + "];\nwindow.OTHER = [];";
    /**
     * Upload catalogue: episodes that override or withdraw website ones or add S7E8, and trailers
     * of which only season-8-teaser is expected to show, while Bad_Id and -dash are expected to be
     * rejected.
     */
    private static final String CATALOGUE = "{\"entries\":[\n"
            + "{\"kind\":\"episode\",\"season\":7,\"episode\":5,\"title\":\"Catalogue S7E5\",\"code\":\"X\",\"videoPath\":\"/elsewhere\"},\n"
            + "{\"kind\":\"episode\",\"season\":7,\"episode\":6,\"available\":false},{\"kind\":\"episode\",\"season\":7,\"episode\":8,\"title\":\"Uploaded S7E8\"},\n"
            + "{\"kind\":\"trailer\",\"id\":\"season-8-teaser\",\"title\":\"Season 8 Teaser\"},{\"kind\":\"trailer\",\"id\":\"Bad_Id\",\"title\":\"Bad trailer\"},\n"
            + "{\"kind\":\"trailer\",\"id\":\"-dash\",\"title\":\"Dash trailer\"}]}";

    @Before public void signedOut() { FirebaseAuth.getInstance().signOut(); }

    private static MainActivity live(File site) throws Exception {
        // Paths start with the host, so the website list and the catalogue are served from
        // different hosts.
        Screens.put(site, "tvsite.example/data.js", EPISODES);
        Screens.put(site, "upload.tvsite.example/catalog", CATALOGUE);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The teaser comes only from the catalogue, so seeing it means the live refresh has
        // finished.
        Screens.waitFor(() -> Screens.find(home, "Season 8 Teaser") != null);
        return home;
    }

    @Test public void startsOnHomeWithTheBundledLibrary() throws Exception {
        Screens.site();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // No files are served here, so the test waits for the unavailable notice before reading
        // the bundled rails.
        Screens.waitFor(() -> Screens.find(home, "Live catalogue unavailable") != null);
        String shown = Screens.shown(home);
        for (String part : new String[] {"Play Latest", "New & Upcoming • Season 7", "Season 7 • Episode 4", "Recently Added", "Season 1 • Episode 1", "Popular Animes", "Death Note", "Trailers & Previews", "●  Sign in"})
            assertTrue(part, shown.contains(part));
    }

    @Test public void liveRefreshTakesTheWebsiteAndTheCatalogue() throws Exception {
        MainActivity home = live(Screens.site());
        String shown = Screens.shown(home);
        // The bundled Season 7 Episode 1 must be gone once the live list replaces it.
        assertFalse(shown.contains("Season 7 • Episode 1"));
        for (String part : new String[] {"Website S2E4", "Catalogue S7E5", "S07E05", "Uploaded S7E8", "Season 8 Teaser"}) assertTrue(part, shown.contains(part));
        for (String part : new String[] {"Website S7E5", "Withdrawn S7E6", "Hidden S7E7", "Season eight", "Season zero", "Episode hundred", "Bad trailer", "Dash trailer"})
            assertFalse(part, shown.contains(part));
        Screens.click(home, "Catalogue S7E5");
        // The url is built from the season and episode on the video host, not from the catalogue's
        // videoPath of /elsewhere.
        assertEquals("https://video.tvsite.example/video/s07e05", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }

    @Test public void anEmptyWebsiteListKeepsTheBundledOneAndAFailedCatalogueLeavesNoTrailers() throws Exception {
        File site = Screens.site();
        // The site's only entry is one the test expects to be dropped; with nothing left, the
        // bundled list must stay.
        Screens.put(site, "tvsite.example/data.js", "window.MH_EPISODES = [{\"season\":9,\"episode\":1,\"title\":\"Season nine\"}];");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        Screens.waitFor(() -> Screens.find(home, "Live catalogue unavailable") != null);
        assertTrue(Screens.shown(home).contains("Season 7 • Episode 1"));
        assertFalse(Screens.shown(home).contains("Season nine"));
    }

    @Test public void menuOpensEachPageAndBackReturnsToHomeThenExits() throws Exception {
        MainActivity home = live(Screens.site());
        Screens.click(home, "Series");
        // Series opens on Season 7; choosing Season 2 lists only that season, so S7E8 disappears.
        assertTrue(Screens.shown(home).contains("Season 7 • Episodes"));
        Screens.click(home, "Season 2");
        assertTrue(Screens.shown(home).contains("Season 2 • Episodes"));
        assertTrue(Screens.shown(home).contains("Website S2E4"));
        assertFalse(Screens.shown(home).contains("Uploaded S7E8"));
        String[][] pages = {{"Anime", "Monthly Anime"}, {"New & Upcoming", "Upcoming Episodes"}, {"Trailers", "Latest trailers"}, {"My List", "Sign in to sync your watch history"}};
        for (String[] page : pages) {
            Screens.click(home, page[0]);
            assertTrue(page[1], Screens.shown(home).contains(page[1]));
        }
        Screens.click(home, "Anime");
        // Opens an anime's page so Back has levels to unwind: anime page to the anime list, then
        // to Home, and only Back on Home finishes.
        Screens.click(home, "Black Clover");
        home.onBackPressed();
        assertTrue(Screens.shown(home).contains("Monthly Anime"));
        home.onBackPressed();
        assertTrue(Screens.shown(home).contains("Play Latest"));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test public void aMonthlyAnimeOpensItsEpisodesInRowsOf24() throws Exception {
        MainActivity home = live(Screens.site());
        Screens.click(home, "Death Note");
        String shown = Screens.shown(home);
        // Death Note has 37 episodes, so the second row of 24 ends at 37 rather than 48.
        for (String part : new String[] {"Episodes 1–24", "Episodes 25–37", "Death Note • Episode 37"}) assertTrue(part, shown.contains(part));
        assertFalse(shown.contains("Episodes 25–48"));
        Screens.click(home, "‹  All anime");
        Screens.click(home, "Black Clover");
        // Rows of 24 start at 1, 25, 49 and so on, so a row beginning at 169 is the eighth, 7 × 24
        // + 1.
        assertTrue(Screens.shown(home).contains("Episodes 169–170"));
        Screens.click(home, "Black Clover • Episode 7");
        Intent player = shadowOf(home).getNextStartedActivity();
        // The anime url pads the episode to three digits, e007, while the cloudKey uses the plain
        // number, e7.
        assertEquals("https://video.tvsite.example/video/anime/black-clover/e007", player.getStringExtra("url"));
        assertEquals("anime-black-clover-e7", player.getStringExtra("cloudKey"));
    }

    @Test public void playingAnItemStartsThePlayerAndSavesEpisodesAsRecent() throws Exception {
        MainActivity home = live(Screens.site());
        Screens.click(home, "Series");
        Screens.click(home, "Season 2");
        Screens.click(home, "Website S2E4");
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://video.tvsite.example/video/s02e04", player.getStringExtra("url"));
        assertEquals("Website S2E4", player.getStringExtra("title"));
        // The cloudKey is s{season}e{episode}, the document name PlayerActivity saves progress
        // under.
        assertEquals("s2e4", player.getStringExtra("cloudKey"));
        assertEquals(2, player.getIntExtra("season", 0));
        assertEquals(4, player.getIntExtra("episode", 0));
        JSONArray library = new JSONArray(player.getStringExtra("episodeLibrary"));
        // The library handed to the player runs from season 2 first to S7E8 last, with S7E5 second
        // to last, so next can walk on from any episode.
        assertEquals("/video/s02e04", library.getJSONObject(0).getString("path"));
        assertEquals("Catalogue S7E5", library.getJSONObject(library.length() - 2).getString("title"));

        Screens.click(home, "Trailers");
        Screens.click(home, "Season 8 Teaser");
        player = shadowOf(home).getNextStartedActivity();
        assertEquals("https://video.tvsite.example/video/trailer/season-8-teaser", player.getStringExtra("url"));
        // Trailers carry no cloudKey, so the player saves no progress for them.
        assertNull(player.getStringExtra("cloudKey"));
        Screens.click(home, "Home");
        // Playing the trailer after S2E4 must leave S2E4 as the recent item on Home.
        assertTrue(Screens.shown(home).contains("Resume Website S2E4"));

        Screens.click(home, "Play Latest");
        // Play Latest must start S7E8, the newest episode, which comes from the catalogue.
        assertEquals("https://video.tvsite.example/video/s07e08", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }

    @Test public void theRecentItemResumesOnThisDevice() throws Exception {
        MainActivity home = live(Screens.site());
        Screens.click(home, "Black Clover");
        Screens.click(home, "Black Clover • Episode 7");
        shadowOf(home).getNextStartedActivity();
        Screens.click(home, "Home");
        // Recents are kept on this device, so they show while signed out; Home's Resume button and
        // My List's card must start the same url.
        Screens.click(home, "▶  Resume Black Clover • Episode 7");
        String url = "https://video.tvsite.example/video/anime/black-clover/e007";
        assertEquals(url, shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        Screens.click(home, "My List");
        Screens.click(home, "▶   Resume  •  Black Clover • Episode 7");
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(url, player.getStringExtra("url"));
        assertEquals("anime-black-clover-e7", player.getStringExtra("cloudKey"));
    }

    /**
     * Writes a playback document with updatedAt and, when given, a title, in the shape
     * PlayerActivity's onPause saves.
     */
    private static void playback(String uid, String key, String title, long updatedAt) {
        Map<String, Object> data = new HashMap<>();
        data.put("updatedAt", updatedAt);
        if (title != null) data.put("title", title);
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("playback").document(key).set(data);
    }

    @Test public void syncedHistoryBecomesContinueWatchingCardsNewestFirst() throws Exception {
        MainActivity home = live(Screens.site());
        Screens.click(home, "My List");
        Screens.click(home, "Sign in or pair with QR code  →");
        // While signed out, My List's prompt must open AccountActivity.
        assertEquals(AccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // s2e4 has no saved title, so its card must take Website S2E4 from the library; movie-1 is
        // the newest but the test expects it left out.
        playback(uid, "s2e4", null, 3000);
        playback(uid, "anime-black-clover-e7", "Black Clover • Episode 7", 4000);
        playback(uid, "movie-1", "Unknown movie", 5000);
        playback(uid, "s6e9", "Saved S6E9", 1000);
        // A fresh MainActivity loads the signed-in user's playback history.
        home = live(Screens.site());
        // find runs once when the method reference is made, so the Continue Watching heading must
        // already exist; waitFor then polls only whether it is shown.
        Screens.waitFor(Screens.find(home, "Continue Watching  ›")::isShown);
        String shown = Screens.shown(home);
        assertTrue(shown.indexOf("Black Clover • Episode 7") < shown.indexOf("Website S2E4"));
        // Cards sort by updatedAt, newest first: 4000, 3000, then 1000.
        assertTrue(shown.indexOf("Website S2E4") < shown.indexOf("Saved S6E9"));
        assertFalse(shown.contains("Unknown movie"));
        Screens.click(home, "My List");
        shown = Screens.shown(home);
        assertTrue(shown.indexOf("Black Clover • Episode 7") < shown.indexOf("Saved S6E9"));
        Screens.click(home, "Black Clover • Episode 7");
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals("https://video.tvsite.example/video/anime/black-clover/e007", player.getStringExtra("url"));
        assertEquals("anime-black-clover-e7", player.getStringExtra("cloudKey"));
        Screens.click(home, "Saved S6E9");
        // S6E9 is not in the library, yet its url still follows from the key s6e9.
        assertEquals("https://video.tvsite.example/video/s06e09", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }
}

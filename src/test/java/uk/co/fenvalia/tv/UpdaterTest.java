/*
 * Drives MainActivity's self-update flow under Robolectric against the local site: a tv.json
 * manifest under updates.example, and in one test a release list, decide which build is offered.
 * Each test builds the activity and accepts the offer dialog. It then plays the download manager's
 * part by writing the file and marking the request successful. Finally it checks which dialog,
 * started intent or stored preference follows. The activity's state travels through the
 * fenvalia-updates preferences (id, file, version, sha256), which the helpers read to find the
 * request and the download path. Dialogs are reached only through the latest-dialog shadow, so
 * each is pressed and dismissed before the next is awaited.
 */
package uk.co.fenvalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The update's contents are 12,000 zero bytes; the tests compare only their SHA-256, so
     * changing one byte is enough to make the hashes differ.
     */
    private static final byte[] APK = new byte[12_000];

    /** Waits for the dialog with this title, and leaves it to the caller to press a button. */
    private static AlertDialog dialog(String title) throws Exception {
        // Polls until the newest dialog is showing and has exactly this title; String.valueOf
        // turns a missing title into "null", so the comparison cannot throw.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A dialog without a message yields "null" here, so a contains check fails instead of
     * throwing.
     */
    private static String message(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getMessage()); }

    /**
     * Clicks the button, then dismisses the dialog so it stops showing; a later wait for the same
     * title then skips this one and waits for a fresh dialog. Idling the main looper runs whatever
     * the click posted.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() creates, starts and resumes the activity; the offer with this title is accepted and
     * the controller returned so tests can pause and resume later.
     */
    private static ActivityController<MainActivity> offered(String title) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        press(dialog(title), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    /** Plays the download's part: the file lands where the request said, and the request succeeds. */
    private static File downloaded(MainActivity activity, byte[] body, PackageInfo parsed) throws Exception {
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request id and the target path are the ones the activity stored in its update
        // preferences when it queued the download.
        long id = activity.getSharedPreferences("fenvalia-updates", 0).getLong("id", -1);
        File file = new File(activity.getSharedPreferences("fenvalia-updates", 0).getString("file", ""));
        Files.write(file.toPath(), body);
        // Writing the body and marking the request successful together make the download look
        // finished to the activity.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Whatever the activity asks the package manager about this archive now comes from parsed,
        // so its package, version and signer checks see these values.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), parsed);
        // Runs main-thread tasks due within the next second, giving the activity its chance to
        // react to the finished download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return file;
    }

    /**
     * Called with no signers, the varargs give an empty array rather than null; the last test uses
     * that for an archive reporting no certificates.
     */
    private static PackageInfo parsed(String packageName, int version, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        info.signatures = signers;
        return info;
    }

    private static File site(int version, String url, byte[] body) throws Exception {
        File site = Screens.site();
        // HexFormat.of() writes lowercase hex, so the manifest's sha256 is the lowercase digest of
        // exactly these bytes.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        // Only this manifest is written; the returned folder lets a test add more files to the
        // same site.
        Screens.put(site, "updates.example/downloads/tv.json", "{\"versionCode\":" + version + ",\"url\":\"" + url + "\",\"sha256\":\"" + hash + "\"}");
        return site;
    }

    /**
     * Build 2 is offered and fetched from the manifest's url; without install permission,
     * accepting leads to the unknown-sources settings page, and only after permission is granted
     * does accepting start the installer.
     */
    @Test public void aNewerBuildIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        site(2, "https://updates.example/downloads/FenvaLiaTV-2.apk", APK);
        ActivityController<MainActivity> main = offered("FenvaLia update • Build 2");
        MainActivity activity = main.get();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = activity.getSharedPreferences("fenvalia-updates", 0).getLong("id", -1);
        assertEquals("https://updates.example/downloads/FenvaLiaTV-2.apk", shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());
        // The downloaded file's name is reused below to check the content URI handed to the
        // installer.
        File file = downloaded(activity, APK, parsed("uk.co.fenvalia.tv", 2));

        press(dialog("Update downloaded ✓"), DialogInterface.BUTTON_POSITIVE);
        // With installs not yet allowed, the test expects a second dialog whose acceptance opens
        // this package's unknown-app-sources page.
        press(dialog("Allow app updates"), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:uk.co.fenvalia.tv", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, pausing and resuming is expected to bring back the
        // downloaded dialog.
        main.pause().resume();
        press(dialog("Update downloaded ✓"), DialogInterface.BUTTON_POSITIVE);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives a content URI from the app's file provider under updates/, not a
        // file path.
        assertEquals("content://uk.co.fenvalia.tv.fileprovider/updates/" + file.getName(), installer.getDataString());
    }

    @Test public void aFileWhoseHashDiffersIsRefused() throws Exception {
        site(2, "https://updates.example/downloads/FenvaLiaTV-2.apk", APK);
        MainActivity activity = offered("FenvaLia update • Build 2").get();
        // One changed byte against the manifest's hash of APK; the test expects a mismatch dialog
        // that still names build 2.
        byte[] other = APK.clone();
        other[0] = 1;
        downloaded(activity, other, parsed("uk.co.fenvalia.tv", 2));
        assertTrue(message(dialog("Update file didn't match")).contains("Build: 2"));
        // The mismatch dialog was already awaited above, so the latest one is pressed directly.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test public void anUntrustedManifestFallsBackToTheNewestStableTvRelease() throws Exception {
        File site = site(9, "https://updates.example/downloads/FenvaLiaTV.apk", APK);
        String asset = ",\"assets\":[{\"name\":\"FenvaLiaTV.apk\",\"browser_download_url\":\"https://github.com/example-user/Miraculous/releases/download/";
        // Of these releases, 9 is a draft, 8 a prerelease, 7 lacks the tv-build tag and 6's asset
        // is from another repository; of 4 and 5, build 5 wins although listed last.
        Screens.put(site, "api.github.com/repos/example-user/Miraculous/releases", "["
                + "{\"tag_name\":\"tv-build-9\",\"draft\":true" + asset + "9/FenvaLiaTV.apk\"}]},"
                + "{\"tag_name\":\"tv-build-8\",\"prerelease\":true" + asset + "8/FenvaLiaTV.apk\"}]},"
                + "{\"tag_name\":\"phone-build-7\"" + asset + "7/FenvaLiaTV.apk\"}]},"
                + "{\"tag_name\":\"tv-build-6\",\"assets\":[{\"name\":\"FenvaLiaTV.apk\",\"browser_download_url\":\"https://github.com/someone/Other/releases/download/6/FenvaLiaTV.apk\"}]},"
                + "{\"tag_name\":\"tv-build-4\"" + asset + "4/FenvaLiaTV.apk\"}]},"
                + "{\"tag_name\":\"tv-build-5\"" + asset + "5/FenvaLiaTV.apk\",\"digest\":\"sha256:" + "ab".repeat(32) + "\"}]}]");
        // The manifest's build 9 is expected not to be offered; build 5 from the release list is
        // offered instead.
        MainActivity activity = offered("FenvaLia update • Build 5").get();
        assertEquals(5, activity.getSharedPreferences("fenvalia-updates", 0).getInt("version", 0));
        // The stored hash is the hex after the digest's sha256: prefix.
        assertEquals("ab".repeat(32), activity.getSharedPreferences("fenvalia-updates", 0).getString("sha256", ""));
    }

    @Test public void examiningTheDownloadBlocksAWrongPackageVersionOrSigner() throws Exception {
        site(2, "https://updates.example/downloads/FenvaLiaTV-2.apk", APK);
        ActivityController<MainActivity> main = offered("FenvaLia update • Build 2");
        MainActivity activity = main.get();
        // ours marks the installed app's certificate and theirs a foreign one; each archive below
        // reports one or the other.
        Signature ours = new Signature(new byte[] {1, 2, 3}), theirs = new Signature(new byte[] {4, 5, 6});
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("uk.co.fenvalia.tv");
        // With signingInfo cleared, only the older signatures array describes the installed app's
        // certificate.
        installed.signingInfo = null;
        installed.signatures = new Signature[] {ours};
        // The first archive has the right version and signer but another package, so the blocked
        // dialog must name the package.
        File file = downloaded(activity, APK, parsed("com.example.other", 2, ours));
        assertTrue(message(dialog("Update blocked — details")).contains("Wrong app package!"));
        // Each row gives the archive's version, its signer and the text the blocked dialog must
        // contain. Version 3 against offered build 2 is a version mismatch; build 2 signed by
        // theirs is a certificate mismatch.
        String[][] verdicts = {{"3", "theirs", "Version mismatch."}, {"2", "theirs", "signed with a different certificate"}};
        for (String[] verdict : verdicts) {
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), parsed("uk.co.fenvalia.tv", Integer.parseInt(verdict[0]), theirs));
            // Pausing and resuming makes the activity examine the same file again with the new
            // archive info; the looper is then idled so that check completes.
            main.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(verdict[2], message(dialog("Update blocked — details")).contains(verdict[2]));
        }
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // An archive with no signers passes the package and version checks, so the downloaded
        // dialog is expected, carrying a note about missing certificates.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), parsed("uk.co.fenvalia.tv", 2));
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(message(dialog("Update downloaded ✓")).contains("didn't return both certificates"));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    }
}

/*
 * Checks for a newer build of the app, downloads it through Android's DownloadManager and hands
 * the checked APK to the system installer. check runs latest on a worker thread and prompts on the
 * main thread. latest prefers a version-specific site manifest and falls back to the GitHub
 * release list. startDownload enqueues the file and records its id, version, hash and path in a
 * private preferences file. onResume and poll read that state back, so progress carries across
 * activity restarts. After a successful download, verifyAndPresent checks size, SHA-256, package
 * name, version and certificates, and install then opens the installer or first asks for install
 * permission.
 */
package uk.co.fenvalia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdater {
    private static final String TYPE = "tv";
    /**
     * Base address for the site manifest and for the version-specific APK URL that latest requires
     * the manifest to name.
     */
    private static final String SITE = "https://updates.example";
    private static final String RELEASES =
            "https://api.github.com/repos/example-user/Miraculous/releases?per_page=60";
    /**
     * Name of the release asset to pick. Without its ".apk" suffix it also gives the "FenvaLiaTV"
     * prefix of the expected manifest URL.
     */
    private static final String ASSET = "FenvaLiaTV.apk";
    /**
     * Preferences file holding the pending download: keys id, version, sha256, file, staged and
     * waitingForInstallPermission. clear wipes every key at once.
     */
    private static final String PREFS = "fenvalia-updates";
    /**
     * Every dialog and toast goes through this main-thread handler, because check and
     * verifyAndPresent call notify and showIssue from worker threads.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set while a check's worker thread runs. compareAndSet in check turns a call made in the
     * meantime into a no-op, and the finally block releases the flag whatever the outcome.
     */
    private static final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Read and written only on the main thread. The activity showing the update prompt stops a
     * second prompt from stacking on the first, until the prompt is answered or the activity is
     * destroyed.
     */
    private static WeakReference<Activity> prompting = new WeakReference<>(null);

    private AppUpdater() {}

    /**
     * Can be called from any thread. The dialog is skipped if the activity is finishing or
     * destroyed by the time the post runs. "Copy details" puts the full text on the clipboard.
     */
    private static void showIssue(Activity a, String title, String details) {
        main.post(() -> {
            if (a.isFinishing() || a.isDestroyed()) return;
            new AlertDialog.Builder(a)
                    .setTitle(title)
                    .setMessage(details)
                    .setPositiveButton("OK", (d, w) -> {})
                    .setNeutralButton("Copy details", (d, w) -> {
                        ClipboardManager cb = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
                        if (cb != null) cb.setPrimaryClip(
                                ClipData.newPlainText("FenvaLia update diagnostic", details));
                    })
                    .show();
        });
    }

    /**
     * Returns the SHA-256 of the certificate bytes as 64 uppercase hex characters. The mask stops
     * negative bytes from being sign-extended, so -1 prints as "FF".
     */
    private static String certDigest(Signature signature) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        StringBuilder out = new StringBuilder();
        for (byte value : digest) out.append(String.format(Locale.US, "%02X", value & 0xff));
        return out.toString();
    }

    /**
     * Only the first signer is shown: the first 16 of its 64 hex characters plus an ellipsis. It
     * never throws and returns placeholder text instead, so it is safe inside message building.
     */
    private static String fingerprint(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) return "Not available";
        try {
            String digest = certDigest(signatures[0]);
            return digest.substring(0, 16) + "…";
        } catch (Exception e) {
            return "Cannot read certificate";
        }
    }

    /**
     * Outcome of examinePackage. permitted decides whether the install prompt is offered.
     * installerMustVerify is true only when the certificates could not be compared, and then the
     * message is added to that prompt.
     */
    private static class CheckResult {
        final boolean permitted;
        final boolean installerMustVerify;
        final String message;

        CheckResult(boolean permitted, boolean installerMustVerify, String message) {
            this.permitted = permitted;
            this.installerMustVerify = installerMustVerify;
            this.message = message;
        }
    }

    /**
     * A candidate update. The hash is lowercased and null becomes empty, so an uppercase manifest
     * hash still matches verifyAndPresent's lowercase pattern.
     */
    private static class Release {
        final int version;
        final String url;
        final String hash;

        Release(int version, String url, String hash) {
            this.version = version;
            this.url = url;
            this.hash = hash == null ? "" : hash.toLowerCase(Locale.US);
        }
    }

    /**
     * Same main-thread posting and lifecycle guard as showIssue, shown as a long toast.
     */
    private static void notify(Activity a, String text) {
        main.post(() -> {
            if (a.isFinishing() || a.isDestroyed()) return;
            Toast.makeText(a, text, Toast.LENGTH_LONG).show();
        });
    }

    private static int installedVersion(Activity a) throws Exception {
        PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        // On API 28 and later the long version code is cast to int. Older releases use the
        // deprecated int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Fetches a text resource with caching disabled and fixed timeouts. Any status other than 200
     * throws "HTTP <code>", and check shows that text to the user when the check was
     * user-initiated.
     */
    private static String read(String address, int limit) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(10000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "FenvaLia-Updater");
        if (c.getResponseCode() != 200) {
            int code = c.getResponseCode();
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The size is checked before each write. With a 15000-byte limit, a chunk that
                // would bring the total to 15001 throws instead of growing the buffer.
                if (out.size() + read > limit) throw new IOException("Update metadata too large");
                out.write(buffer, 0, read);
            }
        } finally {
            c.disconnect();
        }
        // The body is decoded as UTF-8 only after the stream and connection are closed.
        return out.toString("UTF-8");
    }

    private static Release latest() throws Exception {
        try {
            // The timestamp query parameter makes each manifest URL unique, so intermediate caches
            // cannot return an older manifest.
            JSONObject server = new JSONObject(read(
                    SITE + "/downloads/" + TYPE + ".json?cacheBust=" + System.currentTimeMillis(), 15000));
            String url = server.optString("url");
            // optInt returns 0 for a missing or non-numeric versionCode, and the version > 0 test
            // below then rejects the manifest.
            int version = server.optInt("versionCode");
            String hash = server.optString("sha256");
            String expected = SITE + "/downloads/"
                    + ASSET.substring(0, ASSET.length() - 4) + "-" + version + ".apk";
            // The manifest is trusted only when its URL is the version-specific path for its own
            // versionCode. For version 42 the URL must end in "/downloads/FenvaLiaTV-42.apk".
            // Any mismatch, parse error or HTTP failure falls through to the release list.
            if (version > 0 && url.equals(expected) && hash.matches("[a-fA-F0-9]{64}"))
                return new Release(version, url, hash);
        } catch (Exception ignored) {}

        // Fall back to the newest published release when the site manifest is unusable.
        JSONArray releases = new JSONArray(read(RELEASES, 250_000));
        // Scans every returned release and keeps the highest build number that has a matching
        // asset.
        Release best = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            // Drafts and prereleases are never offered.
            if (release == null || release.optBoolean("draft") || release.optBoolean("prerelease")) continue;
            String tag = release.optString("tag_name");
            // The tag must be exactly "tv-build-" plus digits. "tv-build-57" gives version 57. A
            // digit string too large for an int makes parseInt throw, and that exception leaves
            // latest.
            if (!tag.matches("tv-build-[0-9]+")) continue;
            int version = Integer.parseInt(tag.substring("tv-build-".length()));
            JSONArray assets = release.optJSONArray("assets");
            if (assets == null) continue;
            for (int j = 0; j < assets.length(); j++) {
                JSONObject asset = assets.optJSONObject(j);
                if (asset == null || !ASSET.equals(asset.optString("name"))) continue;
                String url = asset.optString("browser_download_url");
                String digest = asset.optString("digest");
                // Only download URLs under this repository's release download path are accepted.
                if (!url.startsWith("https://github.com/example-user/Miraculous/releases/download/"))
                    continue;
                // A digest of the form "sha256:<hex>" keeps just the hex. Any other form leaves
                // the hash empty, and verifyAndPresent then skips its hash comparison.
                String hash = digest.startsWith("sha256:")
                        ? digest.substring("sha256:".length()) : "";
                // Strictly greater wins, so among equal versions the first one listed is kept.
                if (best == null || version > best.version)
                    best = new Release(version, url, hash);
            }
        }
        if (best == null) throw new IOException("No APK release found");
        return best;
    }

    /**
     * userInitiated decides whether "up to date" and error toasts appear. Background checks stay
     * silent in both cases.
     */
    public static void check(final Activity activity, final boolean userInitiated) {
        if (!checking.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                Release release = latest();
                int current = installedVersion(activity);
                if (release.version > current) {
                    // The prompt is built on the main thread, the only thread that touches
                    // prompting.
                    main.post(() -> {
                        Activity prompted = prompting.get();
                        // The prompt is skipped if this activity is going away or if another live
                        // activity already shows one. The weak reference lets a prompting activity
                        // be collected.
                        if (activity.isFinishing() || activity.isDestroyed()
                                || prompted != null && !prompted.isDestroyed()) return;
                        prompting = new WeakReference<>(activity);
                        new AlertDialog.Builder(activity)
                                .setTitle("FenvaLia update • Build " + release.version)
                                .setMessage("Download and prepare this update inside the app? " +
                                        "Your account and watch history stay intact if its signing " +
                                        "certificate matches. Android will ask you to confirm installation.")
                                .setNegativeButton("Later", (d, w) -> prompting.clear())
                                .setOnCancelListener(d -> prompting.clear())
                                .setPositiveButton("Download update", (d, w) -> {
                                    // Cleared before the download starts, so a later check can
                                    // prompt again.
                                    prompting.clear();
                                    startDownload(activity, release);
                                })
                                .show();
                    });
                } else if (userInitiated) {
                    notify(activity, "Build " + current + " is already up to date.");
                }
            } catch (Exception e) {
                if (userInitiated) notify(activity, "Couldn't check updates: " + e.getMessage());
            } finally {
                // Runs on success, failure and silent exit alike, so the next check call can
                // start.
                checking.set(false);
            }
        }).start();
    }

    /**
     * Version 42 gives "FenvaLia-tv-42.apk" in the app's external Downloads folder.
     */
    private static File target(Activity a, int version) {
        return new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "FenvaLia-" + TYPE + "-" + version + ".apk");
    }

    /**
     * Called from the prompt button on the main thread. Every failure becomes a toast instead of
     * an exception.
     */
    private static void startDownload(Activity a, Release release) {
        try {
            File directory = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir returns null when shared storage is unavailable. That is checked
            // here before target builds a path from it.
            if (directory == null) throw new IllegalStateException("Download storage unavailable");
            File file = target(a, release.version);
            // A leftover file with the same name is removed first. If deletion fails, nothing is
            // enqueued.
            if (file.exists() && !file.delete()) throw new IOException("Couldn't replace old update file");
            DownloadManager manager = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("Android Download Manager unavailable");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url));
            request.setTitle("FenvaLia " + TYPE + " update " + release.version);
            request.setDescription("Downloading an update ready to install");
            request.setMimeType("application/vnd.android.package-archive");
            request.addRequestHeader("Cache-Control", "no-cache");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            // Uses the same folder and name as target, so the path saved below is where the
            // download lands.
            request.setDestinationInExternalFilesDir(a, Environment.DIRECTORY_DOWNLOADS, file.getName());
            long id = manager.enqueue(request);
            // Stores everything later steps need. staged starts false so the first successful poll
            // runs verification.
            a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
                    .putLong("id", id)
                    .putInt("version", release.version)
                    .putString("sha256", release.hash)
                    .putString("file", file.getAbsolutePath())
                    .putBoolean("staged", false)
                    .apply();
            notify(a, "Downloading update in the background…");
            // Starts polling right away instead of waiting for the activity's next resume.
            onResume(a);
        } catch (Exception e) {
            notify(a, "Download couldn't start: " + e.getMessage());
        }
    }

    /**
     * After this, onResume reads id as -1 and stops tracking any download.
     */
    private static void clear(Activity a) {
        a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Meant to run whenever the activity resumes. An id of -1 means no download is pending.
     */
    public static void onResume(Activity a) {
        SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        long id = p.getLong("id", -1);
        if (id < 0) return;
        // Set by install when it sends the user to settings. If the grant is now present, or the
        // API is below 26 where no per-app grant exists, verification runs again on a worker
        // thread and the prompt is shown again. Otherwise the method keeps waiting.
        if (p.getBoolean("waitingForInstallPermission", false)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || a.getPackageManager().canRequestPackageInstalls()) {
                p.edit().putBoolean("waitingForInstallPermission", false).apply();
                String file = p.getString("file", "");
                if (!file.isEmpty()) new Thread(() -> verifyAndPresent(a, id)).start();
            }
            return;
        }
        // Resetting staged lets the poll chain started below verify a finished download again
        // after a resume.
        if (p.getBoolean("staged", false)) {
            // Reset the staged marker so a finished download is verified and offered again.
            p.edit().putBoolean("staged", false).apply();
        }
        // The first poll runs 900 ms later on the main thread.
        main.postDelayed(() -> poll(a, id), 900);
    }

    /**
     * Runs on the main thread. It stops if the activity is gone or the stored id no longer
     * matches, for example after clear or a newer download.
     */
    private static void poll(Activity a, long id) {
        if (a.isFinishing() || a.isDestroyed()) return;
        SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (p.getLong("id", -1) != id) return;
        DownloadManager manager = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
        if (manager == null) return;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = manager.query(query)) {
            // No row means the download record is gone, so the stored state is dropped.
            if (cursor == null || !cursor.moveToFirst()) {
                clear(a);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED
                    || status == DownloadManager.STATUS_RUNNING) {
                // Pending, paused and running downloads are checked again every 2500 ms.
                main.postDelayed(() -> poll(a, id), 2500);
                return;
            }
            // Any other status besides success counts as a failure and clears the state.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                clear(a);
                notify(a, "Update download failed. Please try again.");
                return;
            }
        } catch (Exception e) {
            notify(a, "Couldn't read update status.");
            return;
        }
        // Two poll chains can both see success, one from startDownload and one from a resume. The
        // staged flag lets only the first start verification.
        if (p.getBoolean("staged", false)) return;
        p.edit().putBoolean("staged", true).apply();
        new Thread(() -> verifyAndPresent(a, id)).start();
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, the same format
     * as the stored hash.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * On API 28 and later this reads the current signers from signingInfo, and on older releases
     * the legacy signatures field. It returns null when neither is present.
     */
    private static Signature[] signers(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null)
            return info.signingInfo.getApkContentsSigners();
        return info.signatures;
    }

    /**
     * The checks run in order, and the first failure returns a blocked result with a message for
     * the user.
     */
    private static CheckResult examinePackage(Activity activity, File file, int expectedVersion)
            throws Exception {
        PackageManager pm = activity.getPackageManager();
        // The flag matches the API level, so the signers helper finds the field it reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        // getPackageArchiveInfo gives null for a file that cannot be parsed as an APK.
        if (archive == null)
            return new CheckResult(false, false,
                    "Android couldn't read the downloaded APK metadata. Try downloading it again."
                    + "\n\nFile: " + file.getName());
        if (!activity.getPackageName().equals(archive.packageName))
            return new CheckResult(false, false,
                    "Wrong app package!\nInstalled: " + activity.getPackageName()
                    + "\nDownloaded: " + archive.packageName);
        long newCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode() : archive.versionCode;
        long oldCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        // The APK must be newer than the installed app and exactly the expected build. With
        // installed 41 and expected 42, an APK of build 43 is blocked.
        if (newCode <= oldCode || newCode != expectedVersion)
            return new CheckResult(false, false,
                    "Version mismatch.\nInstalled build: " + oldCode
                    + "\nDownloaded build: " + newCode
                    + "\nExpected build: " + expectedVersion
                    + "\nPlease try checking for updates again.");
        Signature[] archiveSigners = signers(archive);
        Signature[] installedSigners = signers(installed);
        // Certificates are compared only when both lists are non-empty.
        if (archiveSigners != null && archiveSigners.length > 0
                && installedSigners != null && installedSigners.length > 0) {
            // Arrays.equals compares element by element and in order, using each Signature's byte
            // equality.
            if (Arrays.equals(archiveSigners, installedSigners))
                return new CheckResult(true, false,
                        "Signing certificates match.\nInstalled build: " + oldCode
                        + "\nDownloaded build: " + newCode
                        + "\nCertificate: " + fingerprint(installedSigners));
            return new CheckResult(false, false,
                    "The downloaded APK is signed with a different certificate." +
                    "\n\nInstalled build: " + oldCode + "  •  Certificate: "
                    + fingerprint(installedSigners)
                    + "\nDownloaded build: " + newCode + "  •  Certificate: "
                    + fingerprint(archiveSigners)
                    + "\n\nAndroid will not replace an app signed by a different key. " +
                    "Do not uninstall until your account and watch progress are synced. " +
                    "Send a screenshot of this message so we can investigate the installed build.");
        }
        // When either certificate list is unavailable, the update is still allowed and the system
        // installer does the signature check.
        return new CheckResult(true, true,
                "Android's package inspector didn't return both certificates.\n"
                + "Installed cert: " + fingerprint(installedSigners)
                + "\nDownloaded cert: " + fingerprint(archiveSigners)
                + "\n\nAndroid's system installer will verify the signature before installing.");
    }

    /**
     * Runs on a worker thread and reads its inputs from the stored preferences, not from the
     * Release, so it also works after the activity is recreated.
     */
    private static void verifyAndPresent(Activity a, long id) {
        try {
            SharedPreferences p = a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            File file = new File(p.getString("file", ""));
            String expectedHash = p.getString("sha256", "");
            int newCode = p.getInt("version", 0);
            // A missing file, or one under 10000 bytes, is treated as an incomplete download.
            if (!file.isFile() || file.length() < 10_000)
                throw new IOException("APK missing or incomplete");
            // Hashing runs only when a 64-character lowercase hex hash was stored. isEqual
            // compares the full lengths without stopping at the first difference.
            if (expectedHash.matches("[a-f0-9]{64}")) {
                String actualHash = sha256(file);
                if (!MessageDigest.isEqual(expectedHash.getBytes(StandardCharsets.US_ASCII),
                        actualHash.getBytes(StandardCharsets.US_ASCII))) {
                    // On a mismatch the state is cleared, so the user has to run a new check and
                    // download.
                    clear(a);
                    showIssue(a, "Update file didn't match",
                            "The download failed its security check, so it was not installed." +
                            "\n\nBuild: " + newCode +
                            "\nExpected SHA-256: " + expectedHash +
                            "\nReceived SHA-256: " + actualHash +
                            "\n\nThis can happen when an older APK is served from a cache. " +
                            "Please check for updates again. Future builds use version-specific APK links.");
                    return;
                }
            }
            int currentCode = installedVersion(a);
            // Covers an app already updated by other means. For example, installed 43 against a
            // downloaded 42 clears the state and shows a toast.
            if (currentCode >= newCode) {
                clear(a);
                notify(a, "Already up to date • Build " + currentCode);
                return;
            }
            CheckResult result = examinePackage(a, file, newCode);
            if (!result.permitted) {
                if (result.message.startsWith("Already up to date")) {
                    clear(a);
                    notify(a, "Already up to date.");
                    return;
                }
                showIssue(a, "Update blocked — details", result.message);
                // Marking the download staged stops any poll still running from verifying it
                // again. The next onResume resets the flag.
                a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                        .edit().putBoolean("staged", true).apply();
                return;
            }
            // The prompt is built on the main thread. "Later" resets staged, so a following poll
            // or resume offers the update again.
            main.post(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                new AlertDialog.Builder(a)
                        .setTitle("Update downloaded ✓")
                        .setMessage("Build " + newCode + " is downloaded and verified. Install it over " +
                                "your current app? Android will ask for confirmation."
                                + (result.installerMustVerify ? "\n\n" + result.message : ""))
                        .setNegativeButton("Later", (d, w) -> a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                                .edit().putBoolean("staged", false).apply())
                        .setPositiveButton("Install update", (d, w) -> install(a, file))
                        .show();
            });
        } catch (Exception e) {
            showIssue(a, "Update couldn't be prepared",
                    "Reason: " + e.getMessage() +
                    "\n\nThe current app is still installed and your data hasn't been changed.");
        }
    }

    /**
     * Called from the install prompt on the main thread.
     */
    private static void install(Activity a, File file) {
        // API 26 and later need a per-app grant to install APKs. The flag set here makes onResume
        // verify again and re-offer the update when the user comes back with the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
            a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit().putBoolean("waitingForInstallPermission", true).apply();
            new AlertDialog.Builder(a)
                    .setTitle("Allow app updates")
                    .setMessage("Android requires permission to install an APK from FenvaLia. " +
                            "Enable 'Allow from this source', then return here to install the verified update. " +
                            "No uninstall is necessary.")
                    .setNegativeButton("Not now", null)
                    .setPositiveButton("Open settings", (d, w) -> {
                        try {
                            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName()));
                            a.startActivity(settings);
                        } catch (Exception e) {
                            notify(a, "Open Android settings to allow APK installs for this app.");
                        }
                    })
                    .show();
            return;
        }
        try {
            // The installer gets a content URI from the FileProvider with authority package name
            // plus ".fileprovider". The read-grant flag lets the installer open the file.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(intent);
        } catch (Exception e) {
            notify(a, "Couldn't open Android installer: " + e.getMessage());
        }
    }
}

/*
 * Every lookup walks the window's view tree depth-first in child order, so find and click take the
 * first match in tree order. click and waitFor run the main looper, so posted work and listeners
 * finish before the test checks the screen.
 */
package uk.co.fenvalia.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests read from and do on a screen built in code, and the files the site stand-in serves. */
final class Screens {
    private Screens() {}

    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        // Only the TextView's own visibility is checked, so texts inside a hidden parent are still
        // collected; buttons count too, because Button extends TextView.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView t : texts(activity.getWindow().getDecorView())) out.append(t.getText()).append('\n');
        return out.toString();
    }

    /** The view showing exactly this text, else the first one whose text contains it. */
    static TextView find(Activity activity, String text) {
        List<TextView> all = texts(activity.getWindow().getDecorView());
        // The exact pass comes first so that Anime does not match Popular Animes.
        for (TextView t : all) if (t.getText().toString().equals(text)) return t;
        for (TextView t : all) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    /** Clicks the first view showing this text, or the clickable card or button around it. */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no view shows " + text + " in\n" + shown(activity), view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, before failing.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static File site() throws Exception {
        File root = Files.createTempDirectory("site").toFile();
        // Each call makes a new empty root, so nothing is there until put adds files.
        site.SiteServer.serve(root);
        return root;
    }

    static void put(File root, String hostAndPath, String body) throws Exception {
        // hostAndPath puts the host as the first directory, so tvsite.example/data.js lands in
        // root/tvsite.example/data.js.
        File file = new File(root, hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes("UTF-8"));
    }
}

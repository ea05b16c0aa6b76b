/*
 * Points the local HTTPS site at stubs/site/www before MainActivity exists, so the activity's
 * first requests already find those files, then waits and prints Home.
 */
package uk.co.fenvalia.tv;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): MainActivity under Robolectric, with the site stand-in serving stubs/site/www.
 * Prints what Home shows once the live refresh has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        site.SiteServer.serve(new File("stubs/site/www"));
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The condition holds once no view on the activity shows the empty-list text.
        Screens.waitFor(() -> Screens.find(home, "No uploads here yet.") == null);
        System.out.println(Screens.shown(home));
    }
}

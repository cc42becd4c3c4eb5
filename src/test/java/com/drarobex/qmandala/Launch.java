/*
 * Runs the app's launcher activity under Robolectric and prints where it sent the user. That is
 * either the intent it started, with its action, data, package and trusted web activity flag, or,
 * when it started nothing, the URL loaded in its own WebView.
 */
package com.drarobex.qmandala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the app as Android's launcher does and prints what QMandala opened. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks as this package's launcher, the same one the
        // home screen would open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        // Reads the first activity started during setup; null means the launcher kept the user in
        // itself.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            System.out.println("QMandala opened " + opened.getAction() + " " + opened.getData()
                    + " in " + opened.getPackage() + ", TWA "
                    + opened.getBooleanExtra(
                            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
        } else {
            // With no handoff, the content view is expected to be the WebView showing the page.
            WebView web = (WebView) shadowOf(activity).getContentView();
            System.out.println("QMandala opened " + shadowOf(web).getLastLoadedUrl() + " in its WebView");
        }
    }
}

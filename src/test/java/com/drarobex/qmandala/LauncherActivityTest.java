/*
 * Checks the launcher's chain of fallbacks by faking installed browsers in Robolectric's package
 * manager and reading the first activity the launcher starts. A browser with a Custom Tabs service
 * should receive a trusted web activity intent. If that start fails, it should receive a plain
 * Custom Tab. With no such provider, the first other browser that starts should open the URL, and
 * with nothing installed the activity's own WebView should load it. The Failing subclass injects
 * the start failures, and launch runs setup before each check reads the result.
 */
package com.drarobex.qmandala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Every test compares the started intent's data or the WebView's last loaded URL against this
     * start URL.
     */
    private static final String URL = "https://mandala.example/samye/quantum/";
    /**
     * The presence of this extra alone is what marks an intent as a trusted web activity launch
     * for Failing.
     */
    private static final String TWA = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    private final Context app = RuntimeEnvironment.getApplication();

    /** Fails to start the TWA intent and the browser a.broken. */
    public static class Failing extends LauncherActivity {
        @Override
        public void startActivity(Intent intent, Bundle options) {
            // Throwing ActivityNotFoundException mimics a missing target, so the launcher must
            // move on to its next fallback. Other intents pass through to the shadow, which
            // records them for getNextStartedActivity.
            if (intent.hasExtra(TWA) || "a.broken".equals(intent.getPackage())) {
                throw new ActivityNotFoundException();
            }
            super.startActivity(intent, options);
        }
    }

    /**
     * Builds the activity from the real launch intent and drives it through create, start and
     * resume, so any activity it starts is already recorded.
     */
    private LauncherActivity launch(Class<? extends LauncherActivity> type) {
        return Robolectric.buildActivity(type,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Installs a browser for http and https, with a Custom Tabs service if it is a provider. */
    private void install(String pkg, boolean provider) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        view.addDataScheme("https");
        // Registering the activity with a VIEW filter for http and https makes queries for web
        // intents return this package.
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        // Custom Tabs providers are found through a service answering the CustomTabsService
        // action, so only providers get one.
        if (provider) {
            ComponentName tabs = new ComponentName(pkg, pkg + ".Tabs");
            pm.addServiceIfNotPresent(tabs);
            pm.addIntentFilterForService(tabs,
                    new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    @Test
    public void opensTrustedWebActivityInProvider() throws Exception {
        install("b.provider", true);
        LauncherActivity activity = launch(LauncherActivity.class);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(URL, started.getDataString());
        assertEquals("b.provider", started.getPackage());
        assertTrue(started.getBooleanExtra(TWA, false));
        assertTrue(started.hasExtra(TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE));
        // The toolbar colour is checked as an exact ARGB value; 0 is the default if the extra is
        // absent.
        assertEquals(0xFF08080D, started.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        // Handing off to a browser must finish the launcher.
        assertTrue(activity.isFinishing());
        assertEquals("QMandala", activity.getApplicationInfo().loadLabel(app.getPackageManager()));
        assertEquals(R.style.Theme_QMandala, activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
    }

    @Test
    public void fallsBackToCustomTabWhenTrustedWebActivityFails() throws Exception {
        install("b.provider", true);
        LauncherActivity activity = launch(Failing.class);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("b.provider", started.getPackage());
        // Failing rejected the trusted web activity intent, so this recorded start is the plain
        // Custom Tab fallback in the same provider.
        assertFalse(started.hasExtra(TWA));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensFirstOtherBrowserThatStarts() throws Exception {
        // The app's own package is installed as a browser so that the test checks the launcher
        // skips itself. The browser a.broken fails in Failing, leaving z.browser as the first one
        // that starts.
        install(app.getPackageName(), false);
        install("a.broken", false);
        install("z.browser", false);
        LauncherActivity activity = launch(Failing.class);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(URL, started.getDataString());
        assertEquals("z.browser", started.getPackage());
        // The browser intent is expected to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsStartUrlInOwnWebViewWhenNothingIsInstalled() {
        // No browser is installed, so no handoff is possible and the launcher must show the page
        // itself.
        LauncherActivity activity = launch(LauncherActivity.class);
        WebView web = (WebView) shadowOf(activity).getContentView();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // Unlike the handoff cases, the activity stays open because it hosts the page.
        assertFalse(activity.isFinishing());
    }
}

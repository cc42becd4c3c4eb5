/*
 * onCreate tries a chain of launch methods in order and stops at the first that starts, finishing
 * the activity so only the launched screen remains. resolveProvider picks the Custom Tabs host
 * package, which both the trusted and plain tab attempts share. When no provider is found, both
 * tab attempts are skipped. launchBrowser reports success as a boolean, and launchWebView runs
 * only after it returns false, making this activity display the page itself.
 */
package com.drarobex.qmandala;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.trusted.TrustedWebActivityDisplayMode;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * QMandala launcher activity.
 *
 * <p>Opens the start URL as a full-screen Trusted Web Activity. When that
 * fails, it falls back to a standard Custom Tab, then to any external
 * browser, and as a last resort loads the URL inside its own
 * {@link WebView}.</p>
 */
public class LauncherActivity extends Activity {

    private static final String START_URL = "https://mandala.example/samye/quantum/";
    /**
     * Package used only when the Custom Tabs lookup throws, and returned only if it is installed.
     */
    private static final String FALLBACK_CHROME = "com.android.chrome";
    private static final String TAG = "QMandala";
    /**
     * Extra key set on the intent so the provider treats the launch as a trusted full-screen
     * session rather than an ordinary tab.
     */
    private static final String EXTRA_TWA =
            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = Uri.parse(START_URL);

        // 1. Resolve a CustomTabs-capable provider.
        String provider = resolveProvider();

        // 2. Try Trusted Web Activity (full-screen, immersive).
        if (provider != null) {
            try {
                // The true flag keeps system bars hidden in sticky mode, and the short-edges
                // cutout mode lets content draw into a display cutout.
                TrustedWebActivityDisplayMode displayMode =
                        new TrustedWebActivityDisplayMode.ImmersiveMode(
                                true, LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                CustomTabsIntent twaIntent = new TrustedWebActivityIntentBuilder(uri)
                        .setToolbarColor(Color.parseColor("#08080D"))
                        .setNavigationBarColor(Color.parseColor("#08080D"))
                        .setDisplayMode(displayMode)
                        .buildCustomTabsIntent();
                // Pins the intent to the resolved provider so another browser cannot take the
                // launch.
                twaIntent.intent.setPackage(provider);
                twaIntent.intent.putExtra(EXTRA_TWA, true);
                // buildCustomTabsIntent() leaves the display mode out, so it is added here.
                twaIntent.intent.putExtra(
                        TrustedWebActivityIntentBuilder.EXTRA_DISPLAY_MODE, displayMode.toBundle());
                twaIntent.launchUrl(this, uri);
                // Finishing removes this content-less launcher from the back stack, so pressing
                // back from the web page leaves the app.
                finish();
                return;
            } catch (Throwable t) {
                Log.w(TAG, "TWA launch failed, falling back to Custom Tab", t);
            }

            // 3. Plain Custom Tab fallback.
            try {
                CustomTabsIntent tab = new CustomTabsIntent.Builder()
                        .setToolbarColor(Color.parseColor("#08080D"))
                        .setNavigationBarColor(Color.parseColor("#08080D"))
                        .setShowTitle(false)
                        .build();
                // Uses the same provider as the trusted attempt, since a plain Custom Tab also
                // needs a Custom Tabs host.
                tab.intent.setPackage(provider);
                tab.launchUrl(this, uri);
                finish();
                return;
            } catch (Throwable t) {
                Log.w(TAG, "Custom Tab failed, falling back to browser", t);
            }
        }

        // 4. Browser VIEW intent fallback.
        if (launchBrowser(uri)) {
            finish();
            return;
        }

        // 5. Last-resort embedded WebView so the activity is never left empty.
        launchWebView(uri);
    }

    private String resolveProvider() {
        try {
            // The null argument means no candidate list is given; the result may still be null
            // when no Custom Tabs host is found.
            return CustomTabsClient.getPackageName(this, null);
        } catch (Throwable t) {
            Log.w(TAG, "getPackageName failed", t);
            try {
                // Throws NameNotFoundException when the package is missing, which sends control to
                // the null return.
                getPackageManager().getPackageInfo(FALLBACK_CHROME, 0);
                return FALLBACK_CHROME;
            } catch (Throwable ignore) {
                return null;
            }
        }
    }

    private boolean launchBrowser(Uri uri) {
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the browser in its own task, apart from this activity's task.
        browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String selfPkg = getPackageName();
        for (ResolveInfo ri :
                getPackageManager().queryIntentActivities(browser, 0)) {
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            // Skips this app's own package, so the VIEW intent is never routed back here.
            if (pkg == null || pkg.equals(selfPkg)) continue;
            // Each candidate gets a fresh copy, so a failed start just moves on to the next
            // package in the query order.
            Intent target = new Intent(browser);
            target.setPackage(pkg);
            try {
                startActivity(target);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "startActivity failed for " + pkg, t);
            }
        }
        Log.w(TAG, "No external browser available, using embedded WebView");
        return false;
    }

    private void launchWebView(Uri uri) {
        try {
            WebView web = new WebView(this);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // Lets page media start playing without a user tap.
            s.setMediaPlaybackRequiresUserGesture(false);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            web.setWebViewClient(new WebViewClient());
            web.setBackgroundColor(Color.parseColor("#08080D"));
            setContentView(web);
            web.loadUrl(uri.toString());
        } catch (Throwable t) {
            // Any error while building or loading the WebView is only logged, so the activity
            // stays open without content.
            Log.e(TAG, "WebView fallback failed", t);
        }
    }
}

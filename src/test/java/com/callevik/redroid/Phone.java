/*
 * Shared helpers for the Robolectric tests. They start MainActivity as the phone does, reach its
 * WebView, bridge and client by walking the view tree or the WebView shadow, and run the main
 * looper so that posted work finishes before any assertion.
 */
package com.callevik.redroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Test helpers: the app's activity as the phone starts it, its WebView and bridge. */
final class Phone {
    /**
     * START is the page the app treats as trusted; SESSION is the cookie the tests set so the
     * app's server calls count as signed in.
     */
    static final String START = "https://cloudphone.example:19984/redroid/";
    static final String SESSION = "redroid_session=stub-session";

    static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume. The idle afterwards runs
        // the work those steps posted, such as the first page load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Launched from the launcher, on a trusted page. */
    static MainActivity trusted() { return launch(new Intent(Intent.ACTION_MAIN)); }

    static WebView web(MainActivity activity) {
        // Assumes the WebView is the first child of the content view's first child. A change to
        // MainActivity's layout breaks every helper and test built on this.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static MainActivity.NativeBridge bridge(MainActivity activity) {
        // The bridge is the object the activity registered as the "RedroidNative" JavaScript
        // interface.
        return (MainActivity.NativeBridge) shadowOf(web(activity)).getJavascriptInterface("RedroidNative");
    }

    static WebViewClient client(MainActivity activity) { return shadowOf(web(activity)).getWebViewClient(); }

    static String lastJs(MainActivity activity) { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for work that a thread of the app does. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 50 ms apart, about ten seconds. Each poll idles the main looper so
        // results that app threads post back there get delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with no gesture, redirect or headers, which is enough for the client's
        // intercept and error callbacks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

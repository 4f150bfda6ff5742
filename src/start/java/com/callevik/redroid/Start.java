/*
 * The start. Robolectric is the phone here: this launches MainActivity under Robolectric, as the
 * launcher does or with the one URL given as its intent data, lets the main looper run, and prints
 * what the WebView loaded. It asserts nothing. Run it as the README says, with stubs/ serving.
 */
package com.callevik.redroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

public class Start {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.url", args[0]);
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test public void launch() {
            String url = System.getProperty("start.url");
            Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            System.out.println("WebView loaded: " + shadowOf(Phone.web(activity)).getLastLoadedUrl());
        }
    }
}

/*
 * Checks which page MainActivity loads at launch, given the intent, a launcher alias and the saved
 * home page, and what it sets up on start: the bridge, WebView debugging, the reported app version
 * and the display mode. A WebView shadow records setWebContentsDebuggingEnabled. loaded() launches
 * through Phone.launch and returns the WebView's last loaded URL.
 */
package com.callevik.redroid;

import static com.callevik.redroid.Phone.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchTest.PhoneWebView.class)
public class LaunchTest {
    /** The phone's WebView: it remembers whether its pages were opened to remote debugging. */
    @Implements(WebView.class)
    public static class PhoneWebView extends ShadowWebView {
        /**
         * Static, as the WebView call it records is static; it stays false unless the activity
         * enables debugging.
         */
        static boolean debugging;
        @Implementation public static void setWebContentsDebuggingEnabled(boolean enabled) { debugging = enabled; }
    }

    private static String loaded(Intent intent) {
        return shadowOf(Phone.web(Phone.launch(intent))).getLastLoadedUrl();
    }

    @Test public void launcherLoadsStartWithTheBridge() {
        MainActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(START, shadowOf(Phone.web(activity)).getLastLoadedUrl());
        assertNotNull(Phone.bridge(activity));
        assertFalse(PhoneWebView.debugging); // a release build
    }

    @Test public void intentDataIsLoadedOnlyWhenTrusted() {
        assertEquals(START + "pref-hub/?a=1", loaded(new Intent(Intent.ACTION_VIEW, Uri.parse(START + "pref-hub/?a=1"))));
        // A host outside START is ignored, even with a path that looks right, and the launch falls
        // back to START.
        assertEquals(START, loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example:19984/redroid/"))));
    }

    @Test public void aliasOpensItsDevice() {
        Intent alias = new Intent(Intent.ACTION_MAIN).setComponent(
            new ComponentName(RuntimeEnvironment.getApplication(), "com.callevik.redroid.WechatAAlias"));
        // The alias component opens START with its own device query.
        assertEquals(START + "?device=wechat_a", loaded(alias));
    }

    @Test public void savedHomePageIsRestoredButNotADeeperPage() {
        MainActivity first = Phone.trusted();
        // A finished load of the home page with a device query is saved, so a plain launch
        // restores it.
        Phone.client(first).onPageFinished(Phone.web(first), START + "?device=pkr");
        assertEquals(START + "?device=pkr", loaded(new Intent(Intent.ACTION_MAIN)));
        MainActivity second = Phone.trusted();
        // A deeper page such as pref-hub/ is not saved, so the earlier pkr home page still comes
        // back.
        Phone.client(second).onPageFinished(Phone.web(second), START + "pref-hub/");
        assertEquals(START + "?device=pkr", loaded(new Intent(Intent.ACTION_MAIN)));
    }

    @Test public void appVersionComesFromTheManifest() throws Exception {
        JSONObject version = new JSONObject(Phone.bridge(Phone.trusted()).appVersion());
        assertEquals("1.0.0", version.getString("versionName"));
        assertEquals(1, version.getLong("versionCode"));
    }

    /**
     * Only modes at the current size count, and only up to 120 Hz: 144 Hz is over the cap and mode
     * 13 is one pixel wider, so mode 14 at 120 Hz wins over 90 and 100 Hz.
     */
    @Test public void prefersTheBestModeUpTo120HzAtTheCurrentSize() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(0, current, new Display.Mode(11, w, h, 90f), new Display.Mode(12, w, h, 144f),
            new Display.Mode(13, w + 1, h, 120f), new Display.Mode(14, w, h, 120f), new Display.Mode(15, w, h, 100f));
        MainActivity activity = Phone.trusted();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(14, params.preferredDisplayModeId);
        assertEquals(120f, params.preferredRefreshRate, 0f);
        // The reported maximum still counts the 144 Hz mode that the preferred mode left out.
        assertEquals(144f, Phone.bridge(activity).maxRefreshRate(), 0f);
    }
}

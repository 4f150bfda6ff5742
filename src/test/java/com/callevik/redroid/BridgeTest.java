/*
 * Robolectric tests of MainActivity.NativeBridge, the object the page calls into. Each test takes
 * an activity from Phone.trusted(), gets its bridge with Phone.bridge and calls bridge methods
 * directly. It then checks the Android side effect through shadows: clipboard, cookies, WebView
 * settings and loads, started activities and services, window flags, orientation and shared
 * preferences. Some calls act only for the page the WebView last loaded, and the tests switch that
 * page with loadUrl.
 */
package com.callevik.redroid;

import static com.callevik.redroid.Phone.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Loads a URL outside START, so bridge calls that check the current page treat it as
     * untrusted.
     */
    private static void untrusted(MainActivity activity) { Phone.web(activity).loadUrl("https://evil.example/redroid/"); }

    @Test public void copyTextFillsTheClipboard() {
        MainActivity.NativeBridge bridge = Phone.bridge(Phone.trusted());
        assertTrue(bridge.copyText("云机 123"));
        assertEquals("云机 123", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // Empty text is refused with false.
        assertFalse(bridge.copyText(""));
    }

    @Test public void douyinLoginUsesTheDesktopAgentUntilAnotherPage() {
        MainActivity activity = Phone.trusted();
        String agent = Phone.web(activity).getSettings().getUserAgentString();
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=abc");
        // The cookie set above is readable before the login starts, and reads empty after
        // openDouyin.
        assertEquals("sessionid=abc", Phone.bridge(activity).getDouyinCookie());
        Phone.bridge(activity).openDouyin();
        assertEquals("https://www.douyin.com/?show_login=1", shadowOf(Phone.web(activity)).getLastLoadedUrl());
        assertTrue(Phone.web(activity).getSettings().getUserAgentString().contains("Windows NT"));
        assertEquals("", Phone.bridge(activity).getDouyinCookie());
        // A finished load of the login page itself keeps the desktop agent.
        Phone.client(activity).onPageFinished(Phone.web(activity), "https://www.douyin.com/?show_login=1");
        assertTrue(Phone.web(activity).getSettings().getUserAgentString().contains("Windows NT"));
        // The first finished load of another page, here START, restores the agent read at the
        // start.
        Phone.client(activity).onPageFinished(Phone.web(activity), START);
        assertEquals(agent, Phone.web(activity).getSettings().getUserAgentString());
    }

    @Test public void linksOutsideAreCheckedBeforeTheyOpen() {
        MainActivity activity = Phone.trusted();
        // With checkActivities on, startActivity fails for intents that nothing resolves, so only
        // the browser registered below can take the VIEW intent.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloudphone.example:19986/x")), browser);
        Phone.bridge(activity).openExternal("https://cloudphone.example:19986/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://cloudphone.example:19986/x", view.getDataString());
        // The same host on port 443 is refused: nothing starts and a toast is shown, so the port
        // counts as well as the host.
        Phone.bridge(activity).openExternal("https://cloudphone.example:443/x");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("已阻止未授权的链接", ShadowToast.getTextOfLatestToast());
        // A preferred package that is not installed is dropped, and the link goes out with no
        // package set.
        Phone.bridge(activity).openInBrowser("https://cloudphone.example:19986/x", "com.missing");
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://cloudphone.example:19986/x", view.getDataString());
        assertNull(view.getPackage());
        assertTrue(Phone.bridge(activity).appInstalled("com.callevik.redroid"));
        assertFalse(Phone.bridge(activity).appInstalled("com.missing"));
    }

    @Test public void browserPageOpensInTheInAppBrowser() {
        MainActivity activity = Phone.trusted();
        Phone.bridge(activity).openBrowserPage("https://example.org/page");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent is fed to BrowserActivity; child 0 of the content view is the WebView
        // it set as content.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        assertEquals("https://example.org/page", shadowOf((android.webkit.WebView)
            ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        // A non-http(s) scheme starts nothing and shows a toast.
        Phone.bridge(activity).openBrowserPage("intent://example.org/page");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("只支持 http/https 链接", ShadowToast.getTextOfLatestToast());
    }

    @Test public void windowControlsActOnlyForTrustedPages() {
        MainActivity activity = Phone.trusted();
        View decor = activity.getWindow().getDecorView();
        // While the untrusted page is loaded, all three calls change nothing, and keep-awake stays
        // on as the activity set it.
        untrusted(activity);
        Phone.bridge(activity).fullscreen(true);
        Phone.bridge(activity).rotate();
        Phone.bridge(activity).keepAwake(false);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Phone.web(activity).loadUrl(START);
        Phone.bridge(activity).fullscreen(true);
        Phone.bridge(activity).rotate();
        Phone.bridge(activity).keepAwake(false);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The first rotate from the unspecified state asks for landscape, and the next one below
        // for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Phone.bridge(activity).rotate();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        Phone.bridge(activity).fullscreen(false);
        // Turning fullscreen off clears every system UI flag back to VISIBLE.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }

    @Test public void keepAliveRunsTheServiceAndIsRemembered() {
        MainActivity activity = Phone.trusted();
        // Keep-alive is on by default.
        assertTrue(Phone.bridge(activity).keepAliveEnabled());
        Phone.bridge(activity).setKeepAlive(true);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        // The foreground notification's tap intent opens MainActivity.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        Phone.bridge(activity).setKeepAlive(false);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A fresh activity reads the saved false, so the choice outlives the activity that set it.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Phone.bridge(next.get()).keepAliveEnabled());
        // Pausing pauses the WebView and tells the page through the appPaused hook, and
        // isForeground then reads false.
        next.pause();
        assertTrue(shadowOf(Phone.web(next.get())).wasOnPauseCalled());
        assertEquals("window.redroidApp?.appPaused?.()", Phone.lastJs(next.get()));
        assertFalse(Phone.bridge(next.get()).isForeground());
    }

    @Test public void streamPauseIsSavedPerKnownDevice() {
        MainActivity.NativeBridge bridge = Phone.bridge(Phone.trusted());
        bridge.streamPausedChanged("eink", true);
        bridge.streamPausedChanged("tv", true);
        assertTrue(DeviceWidgetProvider.isPaused(app, "eink"));
        // Only a known device such as eink is saved; tv leaves no paused-tv key.
        assertFalse(app.getSharedPreferences("device-widget", 0).contains("paused-tv"));
    }
}

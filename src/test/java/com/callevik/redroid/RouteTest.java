/*
 * Robolectric tests of how MainActivity picks a network route and keeps it. The proxy controller
 * and the WebView feature check are replaced, so each proxy override is recorded instead of
 * applied. Requests the local private proxy has served are counted to tell which calls went
 * through it. The tests show that a failed load brings up an offline page and the first route that
 * answers, that a confirmed page saves it, and that a later launch, the screenshot download and
 * the widget's device list follow the saved route.
 */
package com.callevik.redroid;

import static com.callevik.redroid.Phone.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * instrumentedPackages makes Robolectric instrument androidx.webkit, which the two shadows below
 * need to take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit",
    shadows = {RouteTest.PhoneWebViewFeature.class, RouteTest.PhoneProxyController.class})
public class RouteTest {
    /** The phone's WebView supports proxy override. */
    @Implements(WebViewFeature.class)
    public static class PhoneWebViewFeature {
        /**
         * Every feature reports supported, so the app takes its proxy-override path.
         */
        @Implementation public static boolean isFeatureSupported(String feature) { return true; }
    }

    /** The phone's proxy controller: it records each override and answers at once. */
    @Implements(ProxyController.class)
    public static class PhoneProxyController {
        /**
         * Static, so it is shared by every controller getInstance hands out and survives from
         * launch to launch; a test clears it itself. Each entry is the first rule's proxy URL, or
         * "system" for a clear.
         */
        static final List<String> overrides = new ArrayList<>();
        @Implementation public static ProxyController getInstance() {
            return new ProxyController() {
                @Override public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
                    overrides.add(config.getProxyRules().get(0).getUrl());
                    // The listener runs at once on the app's executor, so the app's completion
                    // step follows the override with no wait.
                    executor.execute(listener);
                }
                @Override public void clearProxyOverride(Executor executor, Runnable listener) {
                    overrides.add("system");
                    executor.execute(listener);
                }
            };
        }
    }

    /** How many requests the private proxy (tinyproxy, from stubs/) has seen, its own stats page included. */
    private static int proxyRequests() throws Exception {
        // Each call is itself one proxied request. A count read after some work therefore equals
        // the earlier count, plus one, plus whatever that work sent through the proxy.
        HttpURLConnection stats = (HttpURLConnection) new URL("http://tinyproxy.stats/").openConnection(MainActivity.privateProxy());
        try (InputStream in = stats.getInputStream()) {
            Matcher m = Pattern.compile("Number of requests: (\\d+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return Integer.parseInt(m.group(1));
        }
    }

    @Test public void failedLoadShowsOfflinePageAndAdoptsTheFirstRouteThatAnswers() throws Exception {
        PhoneProxyController.overrides.clear();
        MainActivity activity = Phone.trusted();
        // With no saved route, a launch starts with a single direct override.
        assertEquals(List.of("direct://"), PhoneProxyController.overrides);
        // A name-resolution failure on the start page.
        Phone.client(activity).onReceivedError(Phone.web(activity), Phone.request(START), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(shadowOf(Phone.web(activity)).getLastLoadDataWithBaseURL().data.contains("暂时没有连上云手机"));
        // The app then tries routes off the main thread. The second override is the private proxy,
        // and the start page is loaded again through it.
        Phone.await(() -> PhoneProxyController.overrides.size() == 2);
        assertEquals("http://127.0.0.1:18458", PhoneProxyController.overrides.get(1));
        assertEquals(START, shadowOf(Phone.web(activity)).getLastLoadedUrl());

        // getPreferences names its file after the activity's class, which is the same file the
        // widget test below writes as "MainActivity".
        SharedPreferences prefs = activity.getPreferences(0);
        Phone.client(activity).onPageFinished(Phone.web(activity), START);
        // The check evaluated on page finish answers "false", so nothing is saved. A "true" answer
        // saves the private proxy as proxyEndpoint and sets systemProxy.
        shadowOf(Phone.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("", prefs.getString("proxyEndpoint", ""));
        Phone.client(activity).onPageFinished(Phone.web(activity), START);
        shadowOf(Phone.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(MainActivity.PRIVATE_PROXY, prefs.getString("proxyEndpoint", ""));
        assertTrue(prefs.getBoolean("systemProxy", false));

        PhoneProxyController.overrides.clear();
        MainActivity routed = Phone.trusted();
        // A new launch applies the saved route as its first and only override.
        assertEquals(List.of("http://127.0.0.1:18458"), PhoneProxyController.overrides);
        // The screenshot download takes the same route.
        CookieManager.getInstance().setCookie(START, Phone.SESSION);
        shadowOf(routed.getContentResolver()).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new ByteArrayOutputStream());
        int before = proxyRequests();
        shadowOf(Phone.web(routed)).getDownloadListener().onDownloadStart(START + "api/screenshot", "", "", "image/png", 0);
        Phone.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("截图已保存到相册 · 掌上云机", ShadowToast.getTextOfLatestToast());
        // Plus 2: one for the screenshot fetched through the proxy, one for this stats request.
        assertEquals(before + 2, proxyRequests());
    }

    @Test public void widgetTriesThePrivateProxyFirstOnlyWhenItIsTheSavedRoute() throws Exception {
        CookieManager.getInstance().setCookie(START, Phone.SESSION);
        int before = proxyRequests();
        assertEquals(5, DeviceWidgetProvider.readDevices(RuntimeEnvironment.getApplication()).length());
        // Plus 1 is only the stats request itself, so with no saved route the device list did not
        // go through the proxy.
        assertEquals(before + 1, proxyRequests());
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putString("proxyEndpoint", MainActivity.PRIVATE_PROXY).commit();
        assertEquals(5, DeviceWidgetProvider.readDevices(RuntimeEnvironment.getApplication()).length());
        // Plus 3: the stats requests here and above, plus one device-list request through the
        // now-saved proxy.
        assertEquals(before + 3, proxyRequests());
    }
}

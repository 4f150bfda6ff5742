/*
 * Robolectric tests of how MainActivity's WebView behaves on a trusted page. They cover five
 * behaviours: it follows network changes and tells the page, routes file inputs through a document
 * picker, handles the back key according to the page shown, serves static files from the assets,
 * and answers proxy sign-in prompts by host. Each test launches the activity through
 * Phone.trusted. It then drives the WebView's clients and shadows directly and checks what was
 * loaded, evaluated or answered.
 */
package com.callevik.redroid;

import static com.callevik.redroid.Phone.START;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTest.PhoneFileChooserParams.class)
public class PageTest {
    /** The phone's WebView reads a picked result so; Robolectric has no WebView provider. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PhoneFileChooserParams {
        /**
         * Gives null for a non-OK result, a null intent or an intent without data, else a
         * one-element array. Clip data is never read here, so an answer holding several Uris has
         * to come from the app's own handling of the result.
         */
        @Implementation public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    /** A network with internet comes up on the given transport, and the app hears of it. */
    private static void connect(ConnectivityManager cm, Network network, int transport) {
        // The capabilities carry only the given transport plus the internet capability, which is
        // what lets the app tell a Wi-Fi network from a cellular one.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).addNetwork(network, null);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // Every callback the app registered hears onAvailable. The one-second idle then runs
        // whatever the app posts to the main looper in reply, before the caller asserts.
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(network));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test public void followsWifiOverCellularAndTellsThePage() {
        MainActivity activity = Phone.trusted();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing first means only the two networks added below exist, so each binding check sees
        // just them.
        shadowOf(cm).clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(1), cell = ShadowNetwork.newInstance(2);
        // Cellular comes up alone: the process binds to it and the page hears 'cell'.
        connect(cm, cell, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(cell, cm.getBoundNetworkForProcess());
        assertTrue(Phone.lastJs(activity).endsWith("networkChanged('cell')"));
        // When Wi-Fi arrives while cellular is still up, both the binding and the page notice move
        // to Wi-Fi, so Wi-Fi wins over cellular.
        connect(cm, wifi, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        assertTrue(Phone.lastJs(activity).endsWith("networkChanged('wifi')"));
    }

    @Test public void imageFileInputOpensDocumentsAndHandsTheResultOn() {
        MainActivity activity = Phone.trusted();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/png", "image/jpeg"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        WebChromeClient chrome = shadowOf(Phone.web(activity)).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(Phone.web(activity), callback, images));
        // The started intent is a chooser. The picker the app built travels inside it under
        // EXTRA_INTENT, read here with the typed getParcelableExtra from API 33.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("image/*", open.getType());
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri picked = Uri.parse("content://media/picked/1");
        // A single pick arrives through getData and reaches the page callback as a one-element
        // array. Each chooser is answered once, so answers 0, 1 and 2 line up with the three
        // openings.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        chrome.onShowFileChooser(Phone.web(activity), callback, images);
        // A cancel with no intent must still answer the callback, with null. Otherwise the page's
        // file input would wait forever.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        Uri second = Uri.parse("content://media/picked/2");
        // Two items in clip data and no getData: both Uris must come back, in clip order.
        ClipData several = ClipData.newRawUri(null, picked);
        several.addItem(new ClipData.Item(second));
        chrome.onShowFileChooser(Phone.web(activity), callback, images);
        Intent result = new Intent();
        result.setClipData(several);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{picked, second}, answers.get(2));
    }

    @Test public void backGoesHomeAsksThePageOrClosesDialogs() {
        MainActivity activity = Phone.trusted();
        WebView web = Phone.web(activity);
        // On a session page under win-opencode, back loads the start page.
        web.loadUrl(START + "win-opencode/session/1");
        activity.onBackPressed();
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        web.loadUrl(START + "pref-hub/");
        // On pref-hub, back first asks the page through window.prefHubBack(). The reply "true"
        // means the page handled it and nothing is loaded, so pref-hub stays the last URL.
        activity.onBackPressed();
        assertTrue(Phone.lastJs(activity).contains("window.prefHubBack()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(START + "pref-hub/", shadowOf(web).getLastLoadedUrl());
        activity.onBackPressed();
        // A "false" reply makes the app fall back to loading the start page.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        // On the start page itself, back evaluates a script that closes open dialogs and loads
        // nothing new.
        activity.onBackPressed();
        assertTrue(Phone.lastJs(activity).contains("dialog[open]"));
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void staticFilesComeFromTheAssetsWhenPresent() {
        MainActivity activity = Phone.trusted();
        // A path found in the assets is answered locally with a JavaScript MIME type and status
        // 200.
        WebResourceResponse js = Phone.client(activity).shouldInterceptRequest(Phone.web(activity), Phone.request(START + "static/app.js"));
        assertEquals("text/javascript", js.getMimeType());
        assertEquals(200, js.getStatusCode());
        // Each of these gets null, so the WebView fetches normally: an asset that does not exist,
        // a path using ".." to climb out of static/, and the same path on another host.
        assertNull(Phone.client(activity).shouldInterceptRequest(Phone.web(activity), Phone.request(START + "static/missing.js")));
        assertNull(Phone.client(activity).shouldInterceptRequest(Phone.web(activity), Phone.request(START + "static/../app.js")));
        assertNull(Phone.client(activity).shouldInterceptRequest(Phone.web(activity), Phone.request("https://evil.example/redroid/static/app.js")));
    }

    @Test public void proxyPagesSignInAndOthersAreCancelled() {
        MainActivity activity = Phone.trusted();
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // The host with the start host's name and port 19986 is answered with stored credentials,
        // while another host on the same port is cancelled. The realm plays no part in either
        // case.
        Phone.client(activity).onReceivedHttpAuthRequest(Phone.web(activity), handler, "cloudphone.example:19986", "brain");
        Phone.client(activity).onReceivedHttpAuthRequest(Phone.web(activity), handler, "evil.example:19986", "brain");
        // After a browser page loads, the bare start host without a port also proceeds. A longer
        // host that merely begins with that name is cancelled, so matching is not by prefix.
        Phone.web(activity).loadUrl(START + "browser/x");
        Phone.client(activity).onReceivedHttpAuthRequest(Phone.web(activity), handler, "cloudphone.example", "brain");
        Phone.client(activity).onReceivedHttpAuthRequest(Phone.web(activity), handler, "cloudphone.example.evil.example", "brain");
        assertEquals(List.of("proceed", "cancel", "proceed", "cancel"), answers);
    }
}

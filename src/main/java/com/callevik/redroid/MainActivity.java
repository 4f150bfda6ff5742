/*
 * Hosts the cloud-phone web UI in a full-screen WebView and lets only pages under the fixed HTTPS
 * origin reach most native features. onCreate reads saved preferences, binds the process to a
 * Wi-Fi or cellular network, builds the WebView and NativeVideo, and applyAppProxy loads launchUrl
 * once the WebView proxy setting is in place. A main-frame load error shows an offline page and
 * starts a one-time route probe, which may switch routes and reload. NativeBridge methods are
 * called from script; those that touch the window or WebView move to the UI thread and re-check
 * trusted(web.getUrl()) there.
 */
package com.callevik.redroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class MainActivity extends Activity {
    private static final String ORIGIN = "https://cloudphone.example:19984";
    private static final String START = ORIGIN + "/redroid/";
    /**
     * Compared with proxyEndpoint to select the HTTP proxy route, and the one place its host and
     * port are set: every route through the private proxy is built from it by privateProxy(). The
     * system property redroid.privateProxy (host:port) points it elsewhere, e.g. at this machine.
     */
    static final String PRIVATE_PROXY = System.getProperty("redroid.privateProxy", "192.168.5.144:18458");

    static Proxy privateProxy() {
        int colon = PRIVATE_PROXY.lastIndexOf(':');
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PRIVATE_PROXY.substring(0, colon),
            Integer.parseInt(PRIVATE_PROXY.substring(colon + 1))));
    }
    /**
     * Set in onCreate and cleared in onDestroy; other components reach the package-level methods
     * near the end of the class through it.
     */
    public static volatile MainActivity instance;
    private WebView web;
    /**
     * Pending file-chooser callback. It must be answered exactly once: by onActivityResult, by a
     * failed chooser launch, or with null when a newer chooser request replaces it.
     */
    private ValueCallback<Uri[]> files;
    private boolean landscape = false;
    /**
     * Set by a main-frame load error and cleared only when a loaded page exposes
     * window.redroidApp. While it is true, lastPage is not saved and the 3.5 s retry in
     * onReceivedError still fires.
     */
    private boolean offline = false;
    private NativeVideo nativeVideo;
    /**
     * Read from preferences with a default of true. When it is true, onPause leaves the WebView
     * and native video running.
     */
    private boolean keepAlive;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Network the process is bound to, or null if none was found.
     */
    private Network selectedNetwork;
    private volatile boolean activityPaused = false;
    /**
     * True after a successful route probe, or restored from preferences. With an empty
     * proxyEndpoint it means use the system proxy; otherwise proxyEndpoint selects the private
     * route.
     */
    private volatile boolean useSystemProxy = false;
    /**
     * Limits the fallback probe to one run per activity instance.
     */
    private volatile boolean proxyFallbackTried = false;
    /**
     * Always either empty or PRIVATE_PROXY. onCreate drops any other saved value.
     */
    private volatile String proxyEndpoint = "";

    // 遍历当前分辨率可用模式，主动请求不超过 120Hz 的最高刷新率。
    @SuppressWarnings("deprecation")
    private void requestHighRefreshRate() {
        android.view.Display display = getWindowManager().getDefaultDisplay();
        if (display == null) return;
        android.view.Display.Mode current = display.getMode();
        android.view.Display.Mode best = current;
        // Only modes with the current physical resolution qualify, so the panel never changes
        // size. The 121f bound lets a mode reported slightly above 120 pass, for example 120.0001
        // Hz, while 144 Hz is skipped.
        for (android.view.Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                && mode.getPhysicalHeight() == current.getPhysicalHeight()
                && mode.getRefreshRate() <= 121f
                && mode.getRefreshRate() > best.getRefreshRate()) best = mode;
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredDisplayModeId = best.getModeId();
        // Capped at 120 even when the chosen mode reports a little more.
        params.preferredRefreshRate = Math.min(120f, best.getRefreshRate());
        getWindow().setAttributes(params);
        // Android 15+ 额外为 WebView 请求 120Hz 帧率。
        if (web != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // Looked up by reflection. If this build lacks the method, the catch logs and only
                // the window's preferred mode remains.
                View.class.getMethod("setRequestedFrameRate", float.class)
                    .invoke(web, 120f);
            } catch (ReflectiveOperationException ignored) {
                // Activity preferredMode 仍是兜底。
                Log.i("RedroidPocket", "View frame-rate preference unavailable");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain as well as from onCreate, so the preference is sent again after
        // returning to the window.
        if (hasFocus) requestHighRefreshRate();
    }

    /**
     * Binds the whole process to a non-VPN internet network, preferring Wi-Fi over cellular. It is
     * called from onCreate and, through the network callbacks, on the UI thread.
     */
    private void chooseNetwork() {
        if (connectivity == null) return;
        Network selected = null;
        Network fallback = null;
        // When several Wi-Fi networks exist, the last one listed wins. Transports other than Wi-Fi
        // and cellular are never chosen.
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) selected = network;
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) fallback = network;
        }
        if (selected == null) selected = fallback;
        // Returns when the choice is unchanged, including when both are null, so there is no
        // needless rebind or reload.
        if (selected == null ? selectedNetwork == null : selected.equals(selectedNetwork)) return;
        // A null argument clears the binding. selectedNetwork changes only when the bind succeeds,
        // so a failed bind is tried again on the next callback.
        if (connectivity.bindProcessToNetwork(selected)) {
            selectedNetwork = selected;
            // 切换接口会中断既有连接，仅在实际变化时重新加载页面。
            pushNetworkKind();
            // After 800 ms, reloads the current page if it is still trusted; otherwise it loads
            // launchUrl, because switching interfaces drops open connections.
            if (web != null) web.postDelayed(() -> {
                if (!isFinishing()) {
                    String currentUrl = web.getUrl();
                    web.loadUrl(trusted(currentUrl) ? currentUrl : launchUrl());
                }
            }, 800);
        }
    }

    // 通知网页当前网络类型：存在可用 Wi-Fi 时为 'wifi'，否则为 'cell'。
    private void pushNetworkKind() {
        // Scans all networks on its own rather than reading selectedNetwork, so the reported kind
        // can differ from the bound network.
        if (web == null || connectivity == null) return;
        final String kind;
        String detected = "cell";
        for (Network n : connectivity.getAllNetworks()) {
            NetworkCapabilities c = connectivity.getNetworkCapabilities(n);
            if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            // One usable Wi-Fi network is enough to report 'wifi'.
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { detected = "wifi"; break; }
        }
        kind = detected;
        // kind is only ever 'wifi' or 'cell', so the script text is fixed. The page function is
        // called only if window.redroidApp and its networkChanged both exist.
        web.postDelayed(() -> {
            if (!isFinishing()) {
                web.evaluateJavascript(
                    "window.redroidApp&&window.redroidApp.networkChanged&&window.redroidApp.networkChanged('" + kind + "')",
                    null);
            }
        }, 300);
    }

    /**
     * Three routes: an explicit HTTP proxy for the private route, null to let openConnection() use
     * the system proxy settings, or NO_PROXY for a direct connection.
     */
    private Proxy routeProxy() {
        if (PRIVATE_PROXY.equals(proxyEndpoint)) return privateProxy();
        return useSystemProxy ? null : Proxy.NO_PROXY;
    }

    /**
     * A null from routeProxy maps to the no-argument openConnection(), which follows the default
     * proxy selection.
     */
    private HttpURLConnection openRouted(URL url) throws IOException {
        Proxy proxy = routeProxy();
        return (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
    }

    /**
     * Sets the WebView proxy to match routeProxy's three cases. launchUrl loads only from the
     * completion callback, which is posted to the UI thread. Without PROXY_OVERRIDE support, the
     * page loads at once with default WebView routing.
     */
    private void applyAppProxy() {
        Runnable ready = () -> web.loadUrl(launchUrl());
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            ready.run();
            return;
        }
        if (PRIVATE_PROXY.equals(proxyEndpoint)) ProxyController.getInstance().setProxyOverride(
            new ProxyConfig.Builder().addProxyRule("http://" + PRIVATE_PROXY).build(), this::runOnUiThread, ready);
        else if (useSystemProxy) ProxyController.getInstance().clearProxyOverride(this::runOnUiThread, ready);
        else ProxyController.getInstance().setProxyOverride(
            new ProxyConfig.Builder().addDirect().build(), this::runOnUiThread, ready);
    }

    /**
     * Runs at most once. On a background thread it probes START through the private proxy and then
     * through the default route, with 4 s timeouts, and adopts the first endpoint that returns
     * HTTP 200.
     */
    private void tryProxyFallback() {
        if (proxyFallbackTried || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return;
        // Set before the thread starts, so repeated load errors during the probe start no further
        // probes.
        proxyFallbackTried = true;
        new Thread(() -> {
            // The private route is tried first. The empty string stands for the default system
            // route.
            for (String endpoint : new String[]{PRIVATE_PROXY, ""}) {
                try {
                    URL url = new URL(START);
                    Proxy proxy = endpoint.isEmpty() ? null : privateProxy();
                    HttpURLConnection conn = (HttpURLConnection) (proxy == null ? url.openConnection()
                        : url.openConnection(proxy));
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    // A non-200 code and an exception both move on to the next endpoint. If both
                    // fail, nothing changes and no later probe runs in this instance.
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    if (code == 200) {
                        runOnUiThread(() -> {
                            if (isFinishing()) return;
                            // Set to true for both endpoints; routeProxy and applyAppProxy tell
                            // them apart by proxyEndpoint.
                            useSystemProxy = true;
                            proxyEndpoint = endpoint;
                            nativeVideo.networkProxy(true, endpoint);
                            Log.i("RedroidPocket", endpoint.isEmpty() ? "App follows system route"
                                : "App private origin route enabled");
                            // Re-applies the WebView proxy, which reloads launchUrl. The route is
                            // saved only later, in onPageFinished, after window.redroidApp is
                            // seen.
                            applyAppProxy();
                        });
                        return;
                    }
                } catch (Exception exception) {
                    Log.i("RedroidPocket", "App route probe: " + exception.getClass().getSimpleName());
                }
            }
        }, "redroid-route-probe").start();
    }

    /**
     * Scheme, host and port must match exactly, and the path must fall under /redroid/ or
     * /resource-control/. Uri.getPort returns -1 when no port is written, so the same URL without
     * an explicit port, or over http, returns false.
     */
    private boolean trusted(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme())
            && "cloudphone.example".equals(uri.getHost()) && uri.getPort() == 19984
            && uri.getPath() != null && (uri.getPath().startsWith("/redroid/")
            || uri.getPath().startsWith("/resource-control/"));
    }

    // 在 UI 线程读取当前页面地址，判断是否为云端页面。
    private boolean currentPageTrusted() {
        // Used from bridge threads, where WebView methods must not be called. The check runs on
        // the UI thread, and this thread waits up to 3 s; a timeout, an interruption or a thrown
        // check all give false.
        java.util.concurrent.FutureTask<Boolean> task =
            new java.util.concurrent.FutureTask<>(() -> web != null && trusted(web.getUrl()));
        runOnUiThread(task);
        try {
            return task.get(3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns a device id when the launching component's class name ends with one of two suffixes,
     * otherwise null.
     */
    private String aliasDevice() {
        android.content.ComponentName component = getIntent() == null ? null : getIntent().getComponent();
        if (component == null) return null;
        String name = component.getClassName();
        if (name != null && name.endsWith("WechatAAlias")) return "wechat_a";
        if (name != null && name.endsWith("WechatBAlias")) return "wechat_b";
        return null;
    }

    /**
     * Priority order: trusted intent data, then an alias device, then the saved home page, then
     * START.
     */
    private String launchUrl() {
        Uri incoming = getIntent() == null ? null : getIntent().getData();
        if (incoming != null && trusted(incoming.toString())) return incoming.toString();
        String alias = aliasDevice();
        if (alias != null) return START + "?device=" + alias;
        // 显式入口优先；普通启动才恢复上次页面。
        String last = getPreferences(MODE_PRIVATE).getString("lastPage", START);
        // A saved page is used only if it is both trusted and a home URL. A saved deeper page
        // falls back to START.
        return trusted(last) && isHomeUrl(last) ? last : START;
    }

    // 只把首页视为可缓存的冷启动入口。
    private boolean isHomeUrl(String url) {
        // Only the path is compared, so START+"?device=wechat_a" has path /redroid/ and counts as
        // home. It can therefore be saved as lastPage.
        if (url == null) return false;
        try {
            String path = Uri.parse(url).getPath();
            return path == null || path.equals("/redroid/") || path.equals("/redroid")
                || path.equals("/redroid/index.html");
        } catch (Exception exception) {
            return false;
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes launchUrl read the new intent's data and component rather than those of the
        // original launch.
        setIntent(intent);
        if (web != null) web.loadUrl(launchUrl());
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        instance = this;
        ControlReceiver.register(this);
        getWindow().setStatusBarColor(Color.rgb(242, 245, 248));
        getWindow().getDecorView().setSystemUiVisibility(
            getWindow().getDecorView().getSystemUiVisibility()
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setNavigationBarColor(Color.rgb(242, 245, 248));
        // Keeps the screen on from the start; keepAwake(false) from a trusted page can clear it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // 仅在离线探测成功后才记住系统代理；默认直连。
        useSystemProxy = getPreferences(MODE_PRIVATE).getBoolean("systemProxy", false);
        keepAlive = getPreferences(MODE_PRIVATE).getBoolean("keepAlive", true);
        String savedEndpoint = getPreferences(MODE_PRIVATE).getString("proxyEndpoint", "");
        // A saved endpoint is used only together with the systemProxy flag and only when it equals
        // PRIVATE_PROXY. Otherwise proxyEndpoint stays empty.
        if (useSystemProxy && PRIVATE_PROXY.equals(savedEndpoint)) proxyEndpoint = savedEndpoint;
        // web does not exist yet, so this only binds the process; pushNetworkKind and the delayed
        // reload both skip on the null WebView.
        chooseNetwork();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // Network callbacks do not arrive on the UI thread, and chooseNetwork touches the
                // WebView, so the work is posted there.
                runOnUiThread(() -> chooseNetwork());
            }
            @Override public void onLost(Network network) {
                runOnUiThread(() -> chooseNetwork());
            }
        };
        // The request also requires NOT_VPN, matching the VPN filter in chooseNetwork.
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Given the root layout and a callback that asks the page, on the UI thread, to refresh
        // through nativeUpdate. The restored route is passed in right after.
        nativeVideo = new NativeVideo(this, root,
            () -> runOnUiThread(() -> { if (web != null) web.evaluateJavascript(
                "window.redroidApp?.nativeUpdate?.()", null); }));
        nativeVideo.networkProxy(useSystemProxy, proxyEndpoint);
        // Called after the WebView exists, so the Android 15 frame-rate request can reach the
        // view.
        requestHighRefreshRate();
        web.setBackgroundColor(Color.rgb(242, 245, 248));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Enables Chrome DevTools debugging for WebView content in debuggable builds only.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The interface is injected into every page this WebView loads. For that reason, the
        // bridge methods that act on the app check trusted(web.getUrl()) themselves.
        web.addJavascriptInterface(new NativeBridge(), "RedroidNative");
        web.setWebViewClient(new WebViewClient() {
            // Called on a WebView background thread for each request. Returning null lets the
            // request go to the network.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri reqUri = request.getUrl();
                String p = reqUri.getPath();
                // 直接从 APK assets 读取 codex-workspace.html
                if (trusted(reqUri.toString()) && ("/redroid/codex-workspace/".equals(p) || "/redroid/codex-workspace".equals(p))) {
                    // If the asset cannot be opened, control falls through. This path does not
                    // start with /redroid/static/, so it ends in the network load.
                    try {
                        java.io.InputStream is = getAssets().open("codex-workspace.html");
                        return new android.webkit.WebResourceResponse("text/html", "UTF-8", 200, "OK",
                            java.util.Map.of("Cache-Control", "no-store"), is);
                    } catch (Exception e) { /* fall through */ }
                }
                // trusted() proves the path is non-null, and && short-circuits, so p.startsWith
                // runs only on a real path.
                if (trusted(reqUri.toString()) && p.startsWith("/redroid/static/")) {
                    // Maps /redroid/static/<rel> to the asset of the same relative name. For
                    // example, /redroid/static/app.js opens asset app.js as text/javascript, and
                    // unknown extensions are served as octet-stream.
                    String rel = p.substring("/redroid/static/".length());
                    // Any path containing '..' is left to the network.
                    if (rel.contains("..")) return null;
                    try {
                        String mime = rel.endsWith(".html") ? "text/html" : rel.endsWith(".js") ? "text/javascript"
                            : rel.endsWith(".css") ? "text/css" : rel.endsWith(".png") ? "image/png" : "application/octet-stream";
                        java.io.InputStream is = getAssets().open(rel);
                        return new android.webkit.WebResourceResponse(mime, "UTF-8", 200, "OK",
                            java.util.Map.of("Cache-Control", "no-store"), is);
                    } catch (Exception e) { return null; }
                }
                return null;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so links to untrusted URLs do nothing in
                // this view.
                return !trusted(request.getUrl().toString());
            }
            @Override public void onReceivedHttpAuthRequest(WebView view, android.webkit.HttpAuthHandler handler, String host, String realm) {
                // 对 19986 端口及 /redroid/browser/ 代理页自动提供 Basic Auth 凭据，其它请求一律取消。
                String currentUrl = view.getUrl();
                Log.i("RedroidAuth", "main host=" + host + " realm=" + realm + " url=" + currentUrl);
                boolean brain = host != null && "cloudphone.example".equals(Uri.parse("https://" + host).getHost()) &&
                    (host.contains("19986") || (currentUrl != null && (
                        currentUrl.contains(":19986") || currentUrl.contains("/redroid/browser/"))));
                if (brain) {
                    handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
                } else {
                    handler.cancel();
                }
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Overrides navigator.platform on pages whose URL contains the checked domain, to
                // match the desktop user agent set in openDouyin.
                if (url != null && url.contains("douyin.com")) {
                    try { view.evaluateJavascript("Object.defineProperty(navigator,'platform',{get:function(){return 'Win32';}});", null); } catch (Exception ignored) {}
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Writes cookies to storage after every page, so logins survive a process kill.
                CookieManager.getInstance().flush();
                // Only trusted home URLs reached while online are saved, which matches what
                // launchUrl will accept.
                if (!offline && trusted(url) && isHomeUrl(url)) {
                    // WebViewClient 回调在 UI 线程，SharedPreferences apply 是异步落盘。
                    getPreferences(MODE_PRIVATE).edit().putString("lastPage", url).apply();
                }
                // 页面在后台加载完成时通知网页已暂停。
                if (activityPaused) view.evaluateJavascript("window.redroidApp?.appPaused?.()", null);
                if (url != null && trusted(url)) pushNetworkKind();
                // 离开抖音页面后恢复默认 UA。
                if (url != null && !url.contains("douyin.com")) {
                    // Passing null restores the default user agent. It runs for every page whose
                    // URL lacks the domain, trusted pages included.
                    try { view.getSettings().setUserAgentString(null); } catch (Exception ignored) {}
                }
                // evaluateJavascript passes back the JSON-encoded result, hence the comparison
                // with the string 'true'. Only a page exposing window.redroidApp clears offline
                // and saves the probed route, so a route that never yields a working page is not
                // remembered.
                view.evaluateJavascript("Boolean(window.redroidApp)", value -> { if ("true".equals(value)) {
                    offline = false;
                    if (useSystemProxy) getPreferences(MODE_PRIVATE).edit()
                        .putBoolean("systemProxy", true)
                        .putString("proxyEndpoint", proxyEndpoint)
                        .apply();
                } });
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only main-frame errors mark the app offline.
                if (request.isForMainFrame()) {
                    offline = true;
                    Log.w("RedroidPocket", "WebView error=" + error.getErrorCode()
                        + " " + error.getDescription() + " network=" + selectedNetwork);
                    // 主框架加载失败后再探测备用路由。
                    tryProxyFallback();
                    // Retries START after 3.5 s unless a working page has cleared offline in the
                    // meantime.
                    view.postDelayed(() -> { if (offline && !isFinishing()) web.loadUrl(START); }, 3500);
                    // The error page has no window.redroidApp, so offline stays true until a real
                    // page loads. Its link points to START, which passes shouldOverrideUrlLoading.
                    view.loadDataWithBaseURL(START, "<html><meta name='viewport' content='width=device-width'>"
                        + "<body style='background:#101923;color:#e5f3ff;font:18px sans-serif;padding:42px'>"
                        + "<h2>暂时没有连上云手机</h2><p>请检查 Wi-Fi 或 5G 网络，稍后重试。</p>"
                        + "<a style='color:#8bd7c3' href='" + START + "'>重新连接</a></body></html>",
                        "text/html", "UTF-8", null);
                }
            }
        });
        // 文件选择：只接受图片时改用 SAF 打开图片。
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Answers an older pending request with null first, so each callback gets exactly
                // one answer.
                if (files != null) files.onReceiveValue(null);
                files = callback;
                Intent intent = params.createIntent();
                String[] types = params.getAcceptTypes();
                boolean images = types != null && types.length > 0;
                if (images) for (String type : types) {
                    if (type == null || !type.toLowerCase(java.util.Locale.ROOT).startsWith("image/")) { images = false; break; }
                }
                if (images) {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(types.length == 1 ? types[0] : "image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                try {
                    // Request code 10 is the one onActivityResult checks.
                    startActivityForResult(Intent.createChooser(intent, "选择图片或文件"), 10);
                } catch (Exception exception) {
                    // A failed launch answers null at once, so the page is not left waiting.
                    files.onReceiveValue(null); files = null;
                }
                // Returning true means the app now owns the callback.
                return true;
            }
        });
        // Every download goes through saveDownload, which accepts only the screenshot endpoint.
        web.setDownloadListener((u, agent, disposition, mime, length) -> saveDownload(u));
        // Runs last, so the clients and the bridge are in place before the first navigation.
        applyAppProxy();
    }

    private void saveDownload(String url) {
        // trusted() proves the path is non-null, so getPath().equals cannot throw here.
        if (!trusted(url) || !Uri.parse(url).getPath().equals("/redroid/api/screenshot")) return;
        // The cookie is read on the calling thread before the worker starts.
        String cookie = CookieManager.getInstance().getCookie(url);
        new Thread(() -> {
            Uri saved = null; HttpURLConnection conn = null;
            try {
                // Follows the route the probe chose. The process is bound to selectedNetwork, so
                // the connection uses that network when there is one.
                conn = openRouted(new URL(url));
                conn.setConnectTimeout(8000); conn.setReadTimeout(15000);
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                if (conn.getResponseCode() != 200) throw new Exception("Download failed");
                String name = "Redroid-" + System.currentTimeMillis() + ".png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/掌上云机");
                    // IS_PENDING keeps the entry hidden until the copy finishes. Below API 29 the
                    // entry is written without it.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                }
                saved = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (saved == null) throw new Exception("Cannot save screenshot");
                try (java.io.InputStream in = conn.getInputStream();
                     java.io.OutputStream out = getContentResolver().openOutputStream(saved)) {
                    byte[] buffer = new byte[32_768]; int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                conn.disconnect();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Clearing IS_PENDING publishes the finished image.
                    values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(saved, values, null, null);
                }
                runOnUiThread(() -> Toast.makeText(this, "截图已保存到相册 · 掌上云机", Toast.LENGTH_SHORT).show());
            } catch (Exception exception) {
                // On any failure, including a partial copy, the half-written media entry is
                // deleted.
                if (conn != null) conn.disconnect();
                if (saved != null) getContentResolver().delete(saved, null, null);
                runOnUiThread(() -> Toast.makeText(this, "保存未完成，请稍后重试", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // 只下载受信任源的图片，并携带登录 Cookie；不执行页面脚本。
    private void saveImageFile(String url, String baseName) {
        if (url == null || !trusted(url)) return;
        String cookie = CookieManager.getInstance().getCookie(url);
        // Every character outside [A-Za-z0-9._-] becomes '_'; for example, "note 1/a" becomes
        // "note_1_a". A null or empty base name uses a prefix plus the current millis.
        String name = (baseName == null || baseName.isEmpty() ? "xhs-" + System.currentTimeMillis() : baseName)
            .replaceAll("[^A-Za-z0-9._-]", "_");
        new Thread(() -> {
            Uri saved = null; HttpURLConnection conn = null;
            try {
                conn = openRouted(new URL(url));
                conn.setConnectTimeout(8000); conn.setReadTimeout(20000);
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                if (conn.getResponseCode() != 200) throw new Exception("Download failed");
                String type = conn.getContentType();
                // The default is webp. A content type containing image/png or image/jpeg switches
                // it; for example, "image/jpeg; charset=x" gives .jpg. Any other type is labeled
                // webp.
                String mime = "image/webp";
                String ext = ".webp";
                if (type != null && type.toLowerCase(java.util.Locale.ROOT).contains("image/png")) { mime = "image/png"; ext = ".png"; }
                else if (type != null && type.toLowerCase(java.util.Locale.ROOT).contains("image/jpeg")) { mime = "image/jpeg"; ext = ".jpg"; }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ext);
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/掌上云机/小红书");
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                }
                saved = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (saved == null) throw new Exception("Cannot create media entry");
                try (java.io.InputStream in = conn.getInputStream();
                    java.io.OutputStream out = getContentResolver().openOutputStream(saved)) {
                    byte[] buffer = new byte[32_768]; int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                conn.disconnect();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(saved, values, null, null);
                }
                runOnUiThread(() -> Toast.makeText(this, "图片已保存到相册 · 掌上云机/小红书", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                if (conn != null) conn.disconnect();
                if (saved != null) getContentResolver().delete(saved, null, null);
                runOnUiThread(() -> Toast.makeText(this, "图片保存失败，请稍后重试", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // 只处理本应用文件选择器的结果。
        if (code == 10 && files != null) {
            // parseResult returns null for a cancelled chooser, which the page receives as no
            // selection. Several picked files arrive as clip data, which parseResult does not read.
            Uri[] picked = WebChromeClient.FileChooserParams.parseResult(result, data);
            android.content.ClipData clip = data == null ? null : data.getClipData();
            if (result == RESULT_OK && clip != null) {
                picked = new Uri[clip.getItemCount()];
                for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
            }
            files.onReceiveValue(picked);
            files = null;
        }
    }
    /**
     * super is never called, so Back never finishes the activity.
     */
    @Override public void onBackPressed() {
        String back = web.getUrl();
        if (back != null && trusted(back)) {
            String path = Uri.parse(back).getPath();
            // 偏好页先交给网页的 window.prefHubBack 处理返回。
            if ("/redroid/pref-hub/".equals(path) || "/redroid/static/interest-center.html".equals(path)) {
                web.evaluateJavascript("typeof window.prefHubBack === 'function' && window.prefHubBack()", result -> {
                    // Falls back only if the page handler did not return true and the URL is
                    // unchanged. The URL check avoids a second navigation when the handler has
                    // already moved the page.
                    if (!"true".equals(result) && back.equals(web.getUrl())) {
                        if (web.canGoBack()) web.goBack();
                        else web.loadUrl(START);
                    }
                });
                return;
            }
        }
        // 工作区页面直接返回首页。
        if (back != null && (back.startsWith(ORIGIN + "/redroid/win-opencode/")
            || back.startsWith(ORIGIN + "/redroid/f2-hermes/")
            || back.startsWith(ORIGIN + "/redroid/codex-workspace/")
            || back.startsWith(ORIGIN + "/redroid/static/workspaces.html"))) {
            web.loadUrl(START);
            return;
        }
        // 其它页面先关闭已打开的 dialog，没有则打开菜单。
        web.evaluateJavascript("(()=>{const ds=[...document.querySelectorAll('dialog[open]')];if(ds.length){ds.forEach(d=>d.close());return;}window.redroidApp?.action('menu');})()", null);
    }
    @Override protected void onResume() {
        super.onResume();
        activityPaused = false;
        if (web != null) { web.onResume(); web.evaluateJavascript("window.redroidApp?.appResumed?.()", null); }
        if (nativeVideo != null) nativeVideo.resume();
    }

    @Override protected void onPause() {
        // Set before the keepAlive branch, so isForeground reports false in both modes.
        activityPaused = true;
        if (keepAlive) {
            // 保持连接时不暂停 WebView 和原生视频，只通知网页。
            if (web != null) { CookieManager.getInstance().flush();
                web.evaluateJavascript("window.redroidApp?.appKeepAlivePaused?.()", null); }
            super.onPause();
            return;
        }
        // Video is paused before the page is told and the WebView is paused.
        if (nativeVideo != null) nativeVideo.pause();
        if (web != null) { CookieManager.getInstance().flush();
            web.evaluateJavascript("window.redroidApp?.appPaused?.()", null); web.onPause(); }
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (connectivity != null && networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        if (nativeVideo != null) nativeVideo.destroy();
        if (web != null) web.destroy();
        // Stops the keep-alive service whenever the activity is destroyed, even if keepAlive is
        // on.
        try { stopService(new Intent(this, KeepAliveService.class)); } catch (Exception ignored) {}
        // Compared first, so a late destroy of an older instance cannot clear a newer one or its
        // controls.
        if (instance == this) {
            ControlReceiver.unregister(this);
            instance = null;
        }
        super.onDestroy();
    }

    // ===== 供其它组件调用的小 API =====
    String currentUrl() { return web == null ? null : web.getUrl(); }
    void widgetStreamControl(String requested) {
        runOnUiThread(() -> {
            // JSONObject.quote turns the argument into a double-quoted literal with quotes and
            // control characters escaped.
            if (web != null) web.evaluateJavascript(
                "window.redroidApp?.widgetStreamControl?.(" + org.json.JSONObject.quote(requested) + ")", null);
        });
    }
    void openUrl(final String url) { runOnUiThread(() -> { if (web != null) web.loadUrl(url); }); }
    void reloadWeb() { runOnUiThread(() -> { if (web != null) web.reload(); }); }
    void evalJs(final String js, final ValueCallback<String> cb) {
        // Before the WebView exists, cb receives null so the caller always gets an answer; cb must
        // then be non-null.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, cb); else cb.onReceiveValue(null); });
    }
    void dispatchKey(final int keyCode) {
        runOnUiThread(() -> {
            // Sends a down event and then an up event through the activity's normal key dispatch,
            // on the UI thread.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        });
    }
    // 把文本注入当前网页聚焦的输入框。
    void injectText(final String text) {
        // Embeds the text as an escaped string literal; for example, say "hi" keeps its inner
        // quotes escaped.
        String quoted = org.json.JSONObject.quote(text);
        // Replaces the field's whole content rather than inserting at the cursor. Bubbling input
        // and change events let page listeners see the new value. The result, 'injected:TAG' or
        // 'no-focus', is only logged.
        String js = "(()=>{const el=document.activeElement;"
            + "if(el&&(el.tagName==='TEXTAREA'||el.tagName==='INPUT'||el.isContentEditable)){"
            + "if(el.isContentEditable){el.textContent=" + quoted + ";}else{el.value=" + quoted + ";}"
            + "el.dispatchEvent(new Event('input',{bubbles:true}));"
            + "el.dispatchEvent(new Event('change',{bubbles:true}));"
            + "return 'injected:'+el.tagName;}"
            + "return 'no-focus';})()";
        evalJs(js, r -> Log.i("PocketBridge", "injectText -> " + r));
    }

    /**
     * WebView calls these methods on a background thread of its own, not the UI thread. That is
     * why the methods that touch the window or WebView post to runOnUiThread.
     */
    public class NativeBridge {
        @JavascriptInterface public boolean copyText(String text) {
            if (text == null || text.isEmpty()) return false;
            try {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
                if (clipboard == null) return false;
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("文件中转中心", text));
                return true;
            } catch (Exception exception) { return false; }
        }
        @JavascriptInterface public String getDouyinCookie() {
            // Runs on the bridge thread, so it uses currentPageTrusted, which reads the URL on the
            // UI thread.
            if (!currentPageTrusted()) return "";
            try {
                String c = CookieManager.getInstance().getCookie("https://www.douyin.com");
                return c != null ? c : "";
            } catch (Exception exception) { return ""; }
        }
        @JavascriptInterface public void openDouyin() {
            runOnUiThread(() -> {
                try {
                    WebSettings ws = web.getSettings();
                    // This user agent stays set until onPageFinished sees a URL without the domain
                    // and resets it.
                    ws.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36");
                    web.loadUrl("https://www.douyin.com/?show_login=1");
                } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface public String appVersion() {
            try {
                android.content.pm.PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                // getLongVersionCode returns the full version code; any failure gives "{}".
                return new org.json.JSONObject().put("versionName", info.versionName)
                    .put("versionCode", info.getLongVersionCode()).toString();
            } catch (Exception exception) { return "{}"; }
        }
        // 只信任云端 HTTPS 页面；交给系统浏览器下载更新包。
        @JavascriptInterface public void openUpdate() {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl())) return;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ORIGIN + "/redroid-apk/redroid-pocket-latest.apk")));
                } catch (android.content.ActivityNotFoundException exception) {
                    Toast.makeText(MainActivity.this, "请先安装浏览器后下载更新", Toast.LENGTH_LONG).show();
                }
            });
        }
        // 在系统浏览器打开白名单内的链接（固定主机与端口）。
        // 与 openInBrowser 不同：不指定 package，直接交给系统默认处理。
        @JavascriptInterface public void openExternal(String url) {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl()) || url == null) return;
                // The URL must be http or https, on one of the two listed hosts and one of the
                // listed ports, followed by '/' and a path. For example, a listed host on port
                // 443, or with nothing after the port, is blocked.
                if (!url.matches("https?://(192\\.168\\.5\\.144|cloudphone\\.example):(19888|19899|19900|19902|19903|19904|19905|19906|19907|19913|19914|19915|19916|19976|19984|19985|19986|19988)/.*")) {
                    Toast.makeText(MainActivity.this, "已阻止未授权的链接", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (android.content.ActivityNotFoundException exception) {
                    Toast.makeText(MainActivity.this, "请先安装浏览器后打开", Toast.LENGTH_LONG).show();
                }
            });
        }
        // 某指定应用是否已安装，出错时返回 false。
        @JavascriptInterface public boolean appInstalled(String packageName) {
            if (packageName == null) return false;
            try {
                // A missing package makes getPackageInfo throw, which the catch turns into false.
                return getPackageManager().getPackageInfo(packageName, 0) != null;
            } catch (Exception e) { return false; }
        }
        // 打开 http/https 链接：不指定 package → 系统默认；指定 package → 拉起该 App。
        @JavascriptInterface public void openInBrowser(String url, String packageName) {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl()) || url == null) return;
                if (!url.matches("https?://.*")) {
                    Toast.makeText(MainActivity.this, "只支持 http/https 链接", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK starts the target in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (packageName != null && !packageName.isEmpty()) intent.setPackage(packageName);
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException exception) {
                    // 指定 package 但未安装 → 回落系统默认，不让用户卡住。
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                    catch (android.content.ActivityNotFoundException e) { Toast.makeText(MainActivity.this, "请先安装浏览器", Toast.LENGTH_LONG).show(); }
                }
            });
        }

        // 在应用内置浏览器中打开链接。
        @JavascriptInterface public void openBrowserPage(String url) {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl()) || url == null) return;
                if (!url.matches("https?://.*")) {
                    Toast.makeText(MainActivity.this, "只支持 http/https 链接", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The target link is passed to BrowserActivity in the "url" extra.
                    startActivity(new Intent(MainActivity.this, BrowserActivity.class)
                        .putExtra("url", url));
                } catch (android.content.ActivityNotFoundException exception) {
                    Toast.makeText(MainActivity.this, "打开内置浏览器失败", Toast.LENGTH_LONG).show();
                }
            });
        }
        // 下载图片直链并通过 MediaStore 保存到相册。
        @JavascriptInterface public void saveImage(String url, String baseName) {
            // The page URL is not checked here; saveImageFile accepts only trusted image URLs and
            // downloads on its own thread.
            runOnUiThread(() -> saveImageFile(url, baseName));
        }

        @JavascriptInterface public boolean nativeVideoSupported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU; }
        @JavascriptInterface public boolean isForeground() { return !activityPaused; }
        @JavascriptInterface public boolean nativeDecoderSupported(int profile, int width, int height) {
            // Returns false before NativeVideo has been created.
            return nativeVideo != null && nativeVideo.decoderSupported(profile, width, height);
        }
        @JavascriptInterface public float maxRefreshRate() {
            // Takes the maximum over all modes at any resolution and without the 120 Hz cap that
            // requestHighRefreshRate applies.
            float max = 0; for (android.view.Display.Mode mode : getWindowManager().getDefaultDisplay().getSupportedModes())
                max = Math.max(max, mode.getRefreshRate());
            return max;
        }
        @JavascriptInterface public void nativeVideo(final boolean enabled) { runOnUiThread(() -> {
            if (!trusted(web.getUrl())) return;
            // Passes the cookies for START, so the native stream can use the page's login.
            nativeVideo.enable(enabled, CookieManager.getInstance().getCookie(START));
        }); }
        // 网页上报原生视频的占位矩形。
        @JavascriptInterface public void nativeBounds(final float x, final float y,
            final float width, final float height, final float radius, final boolean webStream) {
            // web.getWidth() is in pixels and is passed along with the page-reported rectangle.
            runOnUiThread(() -> { if (trusted(web.getUrl())) nativeVideo.bounds(
                x, y, width, height, radius, web.getWidth(), webStream); });
        }
        @JavascriptInterface public String nativeVideoStats() {
            return nativeVideo == null ? "{}" : nativeVideo.stats();
        }
        // immersive-sticky 隐藏状态栏和导航栏，滑出后自动收回
        @JavascriptInterface public void fullscreen(boolean on) {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl())) return;
                // Turning it off sets VISIBLE, which also drops the light status and navigation
                // bar flags set in onCreate.
                getWindow().getDecorView().setSystemUiVisibility(on
                    ? (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                    : View.SYSTEM_UI_FLAG_VISIBLE);
            });
        }
        // 横竖屏切换（跟随传感器方向）
        @JavascriptInterface public void rotate() {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl())) return;
                // Starts from false, so the first call switches to sensor landscape and the next
                // one back to sensor portrait.
                landscape = !landscape;
                setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            });
        }
        // 保持屏幕常亮
        @JavascriptInterface public void keepAwake(boolean on) {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl())) return;
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
        // 后台保持连接：由前台服务维持。
        @JavascriptInterface public boolean keepAliveEnabled() { return keepAlive; }
        // 按 deviceId 记录流的暂停状态，供桌面小组件使用。
        @JavascriptInterface public void streamPausedChanged(String deviceId, boolean paused) {
            DeviceWidgetProvider.setStreamPaused(getApplicationContext(), deviceId, paused);
        }
        @JavascriptInterface public void setKeepAlive(boolean enabled) {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl())) return;
                keepAlive = enabled;
                // The choice is saved and read again in the next onCreate.
                getPreferences(MODE_PRIVATE).edit().putBoolean("keepAlive", enabled).apply();
                try {
                    // startForegroundService and stopService errors are swallowed, so the saved
                    // flag can differ from the actual service state.
                    if (enabled) startForegroundService(new Intent(MainActivity.this, KeepAliveService.class));
                    else stopService(new Intent(MainActivity.this, KeepAliveService.class));
                } catch (Exception ignored) {}
            });
        }
        // 系统输入：唤起 WebView 聚焦元素的软键盘
        @JavascriptInterface public void keyboard() {
            runOnUiThread(() -> {
                if (!trusted(web.getUrl())) return;
                web.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
            });
        }
        @JavascriptInterface public void download(String url) {
            // 网页主动触发的截图下载
            runOnUiThread(() -> { if (trusted(web.getUrl())) saveDownload(url); });
        }
    }
}

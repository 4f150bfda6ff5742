/*
 * Drives a home-screen widget that shows the live state of one chosen device per widget instance.
 * Each widget id maps to a device id and display name in a private SharedPreferences file. The
 * pause flag is keyed by device, so widgets showing the same device share it. Updates, refresh
 * taps and pause/resume taps all end in refreshOne on a worker thread. refreshOne asks the server
 * for the device status and passes texts and a color to render, which rebuilds the RemoteViews and
 * their click targets; readDevices also serves the configure activity's device list.
 */
package com.callevik.redroid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceWidgetProvider extends AppWidgetProvider {
    /**
     * The three actions are sent only through broadcast(), which targets this class explicitly,
     * and are handled in onReceive with the widget id as an extra.
     */
    public static final String ACTION_PAUSE =
            "com.callevik.redroid.widget.PAUSE";
    public static final String ACTION_RESUME =
            "com.callevik.redroid.widget.RESUME";
    public static final String ACTION_REFRESH =
            "com.callevik.redroid.widget.REFRESH";

    private static final String PREFS = "device-widget";
    static final String BASE =
            "https://cloudphone.example:19984/redroid/";
    /**
     * Ids a widget can bind to; FALLBACK carries a name for each of them, and the configure
     * activity keeps its own copy of the same pairs.
     */
    private static final String[] SUPPORTED = {
            "redroid", "pkr", "eink", "pc", "f2pc", "winpc"
    };
    private static final String[][] FALLBACK = {
            {"redroid", "云手机"}, {"pkr", "PKR110 手机"},
            {"eink", "电子纸平板"}, {"pc", "本机电脑"},
            {"f2pc", "F2 电脑"}, {"winpc", "Windows 电脑"}
    };

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    /**
     * Concatenates without a separator, e.g. key("device-", 7) gives "device-7".
     */
    private static String key(String name, int id) { return name + id; }
    /**
     * Returns an empty string for a widget that was never configured, which supported() rejects.
     */
    public static String deviceId(Context c, int id) {
        return prefs(c).getString(key("device-", id), "");
    }
    public static String deviceName(Context c, int id) {
        return prefs(c).getString(key("name-", id), "");
    }
    public static boolean isPaused(Context c, String device) {
        return prefs(c).getBoolean("paused-" + device, false);
    }
    /**
     * Linear scan; null or empty input returns false, which callers use as the "not configured"
     * test.
     */
    public static boolean supported(String device) {
        for (String item : SUPPORTED) if (item.equals(device)) return true;
        return false;
    }
    public static String fallbackName(String device) {
        for (String[] item : FALLBACK) if (item[0].equals(device)) return item[1];
        // Unknown ids fall back to the id itself, so the result is never empty for a non-empty id.
        return device;
    }

    public static void saveDevice(Context c, int id, String device, String name) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new values
        // at once, so an immediate refresh reads them.
        prefs(c).edit().putString(key("device-", id), device)
                .putString(key("name-", id), name).apply();
    }

    public static void setStreamPaused(Context c, String device, boolean paused) {
        if (!supported(device)) return;
        prefs(c).edit().putBoolean("paused-" + device, paused).apply();
        // Every widget is redrawn, not just one, because the pause flag belongs to the device and
        // several widgets may show it.
        new Thread(() -> refreshAll(c.getApplicationContext()),
                "device-widget-state").start();
    }

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) {
            String device = deviceId(c, id);
            // Widgets with no valid device are bound to "pkr" before drawing, so an update here
            // always renders a configured widget.
            if (!supported(device)) saveDevice(c, id, "pkr", "PKR110 手机");
        }
        // goAsync keeps the broadcast alive while the network refresh runs; the finally block
        // releases it even if refresh throws.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try { refresh(c.getApplicationContext(), ids); }
            finally { pending.finish(); }
        }, "device-widget-update").start();
    }

    @Override public void onReceive(Context c, Intent intent) {
        // A null action becomes empty, so the checks below fall through to super.onReceive, which
        // dispatches the standard update and delete broadcasts.
        String action = intent.getAction() == null ? "" : intent.getAction();
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (ACTION_REFRESH.equals(action) && id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            PendingResult pending = goAsync();
            new Thread(() -> {
                try { refresh(c.getApplicationContext(), new int[]{id}); }
                finally { pending.finish(); }
            }, "device-widget-refresh").start();
            return;
        }
        if ((ACTION_PAUSE.equals(action) || ACTION_RESUME.equals(action))
                && id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String device = deviceId(c, id);
            if (!supported(device)) return;
            boolean pause = ACTION_PAUSE.equals(action);
            // Remember the pause state locally and forward the control to ControlReceiver.
            prefs(c).edit().putBoolean("paused-" + device, pause).apply();
            // The explicit component limits delivery to ControlReceiver, which gets the device id
            // and "pause" or "resume".
            Intent control = new Intent("POCKET_WIDGET_STREAM_CONTROL");
            control.setComponent(new ComponentName(c, ControlReceiver.class));
            control.putExtra("device", device)
                    .putExtra("control", pause ? "pause" : "resume");
            c.sendBroadcast(control);
            // Only this widget is redrawn here; other widgets for the same device show the new
            // flag at their next refresh.
            PendingResult pending = goAsync();
            new Thread(() -> {
                try { refresh(c.getApplicationContext(), new int[]{id}); }
                finally { pending.finish(); }
            }, "device-widget-control").start();
            return;
        }
        super.onReceive(c, intent);
    }

    @Override public void onDeleted(Context c, int[] ids) {
        SharedPreferences.Editor e = prefs(c).edit();
        // Pause flags stay, since they belong to devices that other widgets may still show.
        for (int id : ids) { e.remove(key("device-", id)); e.remove(key("name-", id)); }
        e.apply();
    }

    private static void refreshAll(Context c) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        int[] ids = manager.getAppWidgetIds(new ComponentName(c, DeviceWidgetProvider.class));
        // With no instances there is nothing to draw, so no network call is made.
        if (ids.length > 0) refresh(c, ids);
    }

    private static void refresh(Context c, int[] ids) {
        for (int id : ids) refreshOne(c, id);
    }

    private static void refreshOne(Context c, int id) {
        String device = deviceId(c, id);
        // An unconfigured widget is drawn in neutral grey with configured=false, so a tap anywhere
        // opens the chooser.
        if (!supported(device)) {
            render(c, id, "设备状态", "点此选择设备", "每个桌面页可绑定一台设备",
                    "添加后点打开进入投屏", Color.rgb(175, 188, 204), false);
            return;
        }
        String name = deviceName(c, id);
        if (name.isEmpty()) name = fallbackName(device);
        // The paused text and orange color are set first and survive a successful fetch; only
        // detail and hint change then.
        boolean paused = isPaused(c, device);
        String state = paused ? "投屏已暂停" : "状态读取中…";
        String hint = "点标题切换设备 · 点打开投屏";
        int color = paused ? Color.rgb(255, 190, 105) : Color.rgb(175, 188, 204);
        String detail;
        try {
            JSONObject status = readStatus(c, device);
            String streamState = status.optString("state", "unknown");
            boolean online = status.optBoolean("online", false);
            if (!paused) {
                // Online wins; otherwise state "starting" gives the amber starting label and
                // anything else the red offline one, e.g. online=false with state "starting"
                // yields amber.
                state = online ? "在线" : "starting".equals(streamState) ? "启动中" : "离线";
                color = online ? Color.rgb(105, 226, 155)
                        : "starting".equals(streamState) ? Color.rgb(255, 202, 111)
                        : Color.rgb(235, 115, 115);
            }
            // The server's detail text is shown when present, else a default chosen by the online
            // flag.
            detail = status.optString("detail", online ? "设备已就绪" : "设备暂不可达");
            hint = "点标题切换设备 · "
                    + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()) + " 更新";
        } catch (SecurityException unauthenticated) {
            state = paused ? "投屏已暂停 · 未配对" : "需要配对";
            color = Color.rgb(255, 202, 111);
            detail = "请先打开掌上云机完成配对";
        } catch (Exception unavailable) {
            state = paused ? "投屏已暂停 · 状态未知" : "状态未知";
            color = Color.rgb(235, 115, 115);
            detail = "网络暂时不可达，点刷新重试";
        }
        render(c, id, name, state, detail, hint, color, true);
    }

    private static void render(Context c, int id, String title, String state,
                               String detail, String hint, int color, boolean configured) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.device_widget);
        v.setTextViewText(R.id.widget_title, title);
        v.setTextViewText(R.id.widget_status, state);
        v.setTextColor(R.id.widget_status, color);
        v.setTextViewText(R.id.widget_detail, detail);
        v.setTextViewText(R.id.widget_hint, hint);

        Intent select = new Intent(c, DeviceWidgetConfigureActivity.class);
        select.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Request codes id*10+k keep each widget's five PendingIntents apart, so
        // FLAG_UPDATE_CURRENT does not overwrite one with another; for id 12 they are 121 open,
        // 122 refresh, 123 pause, 124 resume and 125 configure.
        PendingIntent configure = PendingIntent.getActivity(c, id * 10 + 5,
                select, flags());
        v.setOnClickPendingIntent(R.id.widget_title, configure);
        // Without a device the whole widget opens the chooser, and the action buttons get no
        // intents.
        if (!configured) v.setOnClickPendingIntent(R.id.widget_root, configure);
        else {
            String device = deviceId(c, id);
            Intent open = new Intent(c, MainActivity.class);
            // The device id is URL-encoded into the query on BASE, so MainActivity receives which
            // device to open.
            open.setData(Uri.parse(BASE + "?device=" + Uri.encode(device)));
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            v.setOnClickPendingIntent(R.id.widget_open,
                    PendingIntent.getActivity(c, id * 10 + 1, open, flags()));
            v.setOnClickPendingIntent(R.id.widget_refresh,
                    broadcast(c, id, ACTION_REFRESH, id * 10 + 2));
            v.setOnClickPendingIntent(R.id.widget_pause,
                    broadcast(c, id, ACTION_PAUSE, id * 10 + 3));
            v.setOnClickPendingIntent(R.id.widget_resume,
                    broadcast(c, id, ACTION_RESUME, id * 10 + 4));
        }
        AppWidgetManager.getInstance(c).updateAppWidget(id, v);
    }

    private static PendingIntent broadcast(Context c, int id, String action, int code) {
        // Explicit component, so the tap reaches only this provider's onReceive.
        Intent i = new Intent(c, DeviceWidgetProvider.class).setAction(action);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return PendingIntent.getBroadcast(c, code, i, flags());
    }
    private static int flags() {
        // FLAG_IMMUTABLE because the host fills nothing in, and newer Android requires every
        // PendingIntent to state its mutability.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    static JSONArray readDevices(Context c) throws Exception {
        String pinnedEndpoint = c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("proxyEndpoint", "");
        // Try the proxy first when it is the configured endpoint, otherwise try it last.
        boolean pinned = MainActivity.PRIVATE_PROXY.equals(pinnedEndpoint);
        // Holds the failure of the latest route, so the caller sees why the list was unreachable.
        Exception last = null;
        // Two attempts: proxy then direct when the proxy is the saved endpoint, otherwise direct
        // then proxy.
        for (boolean proxy : new boolean[]{pinned, !pinned}) {
            HttpURLConnection connection = null;
            try {
                connection = connect(c, BASE + "api/devices", proxy);
                int responseCode = connection.getResponseCode();
                // The catch below rethrows this at once, so a 401 or 403 on the first route skips
                // the second.
                if (responseCode == 401 || responseCode == 403) {
                    throw new SecurityException("请先打开掌上云机完成配对");
                }
                if (responseCode != 200) {
                    throw new Exception("设备清单 HTTP " + responseCode);
                }
                try (InputStream input = connection.getInputStream()) {
                    JSONObject root = new JSONObject(new String(
                            input.readNBytes(32768), StandardCharsets.UTF_8));
                    // A missing "devices" key throws JSONException, which also moves on to the
                    // next route.
                    return root.getJSONArray("devices");
                }
            } catch (SecurityException unauthenticated) {
                throw unauthenticated;
            } catch (Exception attempt) {
                last = attempt;
            } finally {
                // Also runs after the return above, so every attempt's connection is closed.
                if (connection != null) connection.disconnect();
            }
        }
        throw last == null ? new Exception("设备清单不可达") : last;
    }

    private static JSONObject readStatus(Context c, String device) throws Exception {
        String pinnedEndpoint = c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("proxyEndpoint", "");
        // Same route order and error rules as readDevices, applied to the per-device status.
        boolean pinned = MainActivity.PRIVATE_PROXY.equals(pinnedEndpoint);
        Exception last = null;
        for (boolean proxy : new boolean[]{pinned, !pinned}) {
            HttpURLConnection connection = null;
            try {
                connection = connect(c,
                        BASE + "api/widget/status?device=" + Uri.encode(device), proxy);
                int responseCode = connection.getResponseCode();
                if (responseCode == 401 || responseCode == 403) {
                    throw new SecurityException("请先打开掌上云机完成配对");
                }
                if (responseCode != 200) {
                    throw new Exception("状态接口 HTTP " + responseCode);
                }
                try (InputStream input = connection.getInputStream()) {
                    // The whole body, up to 16384 bytes, is the status object whose state, online
                    // and detail fields refreshOne reads.
                    return new JSONObject(new String(input.readNBytes(16384),
                            StandardCharsets.UTF_8));
                }
            } catch (SecurityException unauthenticated) {
                throw unauthenticated;
            } catch (Exception attempt) {
                last = attempt;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        throw last == null ? new Exception("状态接口不可达") : last;
    }

    private static HttpURLConnection connect(Context c, String url, boolean proxy)
            throws Exception {
        Proxy route = proxy ? MainActivity.privateProxy() : Proxy.NO_PROXY;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(route);
        // Each attempt may wait 3.5 s to connect and 3.5 s per read, and up to two attempts are
        // made, which is why every caller runs on a worker thread.
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(3500);
        connection.setRequestProperty("Accept", "application/json");
        // Reuses the WebView cookies stored for BASE, so requests carry the session of the in-app
        // web pages; with none, no Cookie header is sent.
        String cookies = CookieManager.getInstance().getCookie(BASE);
        if (cookies != null && !cookies.isEmpty()) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }
}

/*
 * Robolectric tests of the home-screen device widget and its configuration screen. Widgets are
 * bound to DeviceWidgetProvider in the AppWidgetManager shadow, given a device, updated by
 * broadcast and read back through their rendered views. Button taps are checked by polling the
 * status text and, while MainActivity runs, the script it evaluates. The configure tests check the
 * device list shown, what a pick stores and the result the screen finishes with.
 */
package com.callevik.redroid;

import static com.callevik.redroid.Phone.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Widget ids handed out from 1, one per widget() call.
     */
    private int next = 1;

    private int widget(String device) {
        int id = next++;
        widgets.bindAppWidgetId(id, new ComponentName(app, DeviceWidgetProvider.class));
        // The empty last argument is passed as it is.
        DeviceWidgetProvider.saveDevice(app, id, device, "");
        return id;
    }

    private String status(int id) {
        View view = widgets.getViewFor(id);
        // "" until the widget is first rendered, so await can poll before any view exists.
        return view == null ? "" : ((TextView) view.findViewById(R.id.widget_status)).getText().toString();
    }

    private void update(int... ids) {
        // The explicit component means only the provider gets the update, for just these ids.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(new ComponentName(app, DeviceWidgetProvider.class))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    private void tap(int id, int button, String expected) throws InterruptedException {
        widgets.getViewFor(id).findViewById(button).performClick();
        Phone.await(() -> status(id).equals(expected));
    }

    @Test public void widgetsShowTheirDeviceAndAnswerTaps() throws Exception {
        CookieManager.getInstance().setCookie(START, Phone.SESSION);
        int online = widget("pkr"), starting = widget("eink"), offline = widget("pc"), unknown = widget("f2pc");
        update(online, starting, offline, unknown);
        // Each of the four devices ends with its own status, and the online one's detail line
        // shows its frame rate.
        Phone.await(() -> status(unknown).equals("状态未知"));
        Phone.await(() -> status(online).equals("在线") && status(starting).equals("启动中") && status(offline).equals("离线"));
        assertEquals("投屏 60 fps", ((TextView) widgets.getViewFor(online).findViewById(R.id.widget_detail)).getText().toString());

        // The pause and resume taps reach the page only through a running activity, so it is
        // launched first. A pause is also stored per device.
        MainActivity activity = Phone.trusted();
        tap(online, R.id.widget_pause, "投屏已暂停");
        assertTrue(DeviceWidgetProvider.isPaused(app, "pkr"));
        assertEquals("window.redroidApp?.widgetStreamControl?.(\"pause\")", Phone.lastJs(activity));
        tap(online, R.id.widget_resume, "在线");
        assertEquals("window.redroidApp?.widgetStreamControl?.(\"resume\")", Phone.lastJs(activity));

        // With every cookie gone, refresh shows the status for a widget that has no session.
        CookieManager.getInstance().removeAllCookies(null);
        tap(online, R.id.widget_refresh, "需要配对");

        widgets.getViewFor(online).findViewById(R.id.widget_open).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The open button's intent carries the device, so the launch loads the start page with
        // ?device=pkr.
        assertEquals(START + "?device=pkr", shadowOf(Phone.web(Phone.launch(open))).getLastLoadedUrl());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(new ComponentName(app, DeviceWidgetProvider.class))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, online));
        // Once the deletion broadcast has run, the widget's saved device reads as "".
        Phone.idle();
        assertEquals("", DeviceWidgetProvider.deviceId(app, online));
    }

    private static ListView list(Activity activity) {
        // The device list is the third child of the configure screen's root view.
        return (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
    }

    private ActivityController<DeviceWidgetConfigureActivity> configure() throws InterruptedException {
        // Widget id 42; the wait lasts until the list has entries, since it fills off the main
        // thread.
        ActivityController<DeviceWidgetConfigureActivity> c = Robolectric.buildActivity(DeviceWidgetConfigureActivity.class,
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)).setup();
        Phone.await(() -> list(c.get()).getAdapter().getCount() > 0);
        return c;
    }

    @Test public void configureListsTheServersDevicesOrTheBuiltInOnes() throws Exception {
        // Without a session the list holds 6 entries; with one it holds the 4 the server returns.
        assertEquals(6, list(configure().get()).getAdapter().getCount());
        CookieManager.getInstance().setCookie(START, Phone.SESSION);
        DeviceWidgetConfigureActivity activity = configure().get();
        ListView list = list(activity);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("电子纸平板", list.getAdapter().getItem(1));
        // Clicking position 1 stores eink for widget 42, sets RESULT_OK and finishes.
        list.performItemClick(list, 1, 1);
        assertEquals("eink", DeviceWidgetProvider.deviceId(app, 42));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Started without a widget id, the screen finishes at once with RESULT_CANCELED.
        Activity none = Robolectric.buildActivity(DeviceWidgetConfigureActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }
}

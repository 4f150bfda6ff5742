/*
 * Drives a running MainActivity through ControlReceiver's broadcasts, sent from the application
 * context as an outside sender would send them. ask sends an ordered broadcast whose final
 * receiver reads the result data a handler set. Phone.idle() lets the broadcasts be delivered
 * before results or the WebView are checked.
 */
package com.callevik.redroid;

import static com.callevik.redroid.Phone.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when no handler set result data, as happens once no activity is running.
     */
    private String ask(String action) {
        String[] answer = new String[1];
        app.sendOrderedBroadcast(new Intent(action), null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { answer[0] = getResultData(); }
        }, null, 0, null, null);
        Phone.idle();
        return answer[0];
    }

    @Test public void runtimeBroadcastsDriveTheRunningActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(new Intent("POCKET_OPEN_URL").putExtra("url", START + "static/workspaces.html"));
        Phone.idle();
        assertEquals(START + "static/workspaces.html", ask("POCKET_CURRENT_URL"));
        app.sendBroadcast(new Intent("POCKET_RELOAD"));
        Phone.idle();
        assertEquals(1, shadowOf(Phone.web(controller.get())).getReloadInvocations());
        app.sendBroadcast(new Intent("POCKET_INJECT_TEXT").putExtra("text", "say \"hi\""));
        Phone.idle();
        // The quotes in the text come out backslash-escaped inside a JS string literal.
        assertTrue(Phone.lastJs(controller.get()).contains("el.value=\"say \\\"hi\\\"\""));
        // A newer instance keeps the controls when the older one is destroyed after it started.
        ActivityController<MainActivity> newer = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        // The older activity's destroy leaves the newer one answering, with START loaded.
        assertEquals(START, ask("POCKET_CURRENT_URL"));
        newer.pause().stop().destroy();
        // Once the last activity is gone, nothing answers and the result stays null.
        assertNull(ask("POCKET_CURRENT_URL"));
    }
}

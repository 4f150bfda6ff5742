/*
 * Lets other components drive the running MainActivity. The widget sends
 * POCKET_WIDGET_STREAM_CONTROL here by component; register adds one runtime instance for every
 * action, exported, so that `adb shell am broadcast -a POCKET_…` reaches the running app. Each
 * action is handed to MainActivity.instance and ignored while no activity runs.
 */
package com.callevik.redroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ControlReceiver extends BroadcastReceiver {
    private static final String[] ACTIONS = {
            "POCKET_WIDGET_STREAM_CONTROL", "POCKET_OPEN_URL", "POCKET_RELOAD", "POCKET_EVAL_JS",
            "POCKET_KEY", "POCKET_INJECT_TEXT", "POCKET_CURRENT_URL"};
    /**
     * The runtime instance and the application context it is registered on; null while none is.
     */
    private static ControlReceiver registered;
    private static Context registeredOn;

    static synchronized void register(Context c) {
        Context app = c.getApplicationContext();
        if (registered != null && registeredOn == app) return;
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) filter.addAction(action);
        registered = new ControlReceiver();
        registeredOn = app;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(registered, filter, Context.RECEIVER_EXPORTED);
        } else app.registerReceiver(registered, filter);
    }

    static synchronized void unregister(Context c) {
        if (registered == null) return;
        registeredOn.unregisterReceiver(registered);
        registered = null;
        registeredOn = null;
    }

    @Override public void onReceive(Context context, Intent intent) {
        MainActivity activity = MainActivity.instance;
        String action = intent.getAction();
        if (activity == null || action == null) return;
        switch (action) {
            case "POCKET_WIDGET_STREAM_CONTROL":
                activity.widgetStreamControl(intent.getStringExtra("control")); break;
            case "POCKET_OPEN_URL": activity.openUrl(intent.getStringExtra("url")); break;
            case "POCKET_RELOAD": activity.reloadWeb(); break;
            case "POCKET_EVAL_JS": {
                // The script's value is the broadcast's result, set once the page answers.
                PendingResult pending = goAsync();
                activity.evalJs(intent.getStringExtra("js"), value -> {
                    pending.setResultData(value);
                    pending.finish();
                });
                break;
            }
            case "POCKET_KEY": activity.dispatchKey(intent.getIntExtra("key", 0)); break;
            case "POCKET_INJECT_TEXT": activity.injectText(intent.getStringExtra("text")); break;
            case "POCKET_CURRENT_URL": setResultData(activity.currentUrl()); break;
            default: break;
        }
    }
}

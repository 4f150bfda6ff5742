/*
 * Lets the user bind one home-screen widget instance to a device. onCreate builds the list UI in
 * code and starts a worker thread. load fills the shared devices list and the adapter in the same
 * order. A tap saves the choice through DeviceWidgetProvider and returns RESULT_OK. When the
 * device list cannot be fetched, a built-in list of the same six ids is shown, so a choice is
 * still possible.
 */
package com.callevik.redroid;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceWidgetConfigureActivity extends Activity {
    /**
     * Stays INVALID until onCreate reads the widget id from the launching intent; the click
     * handler saves the choice under this id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Parallel to the adapter rows: row N of the list is devices.get(N), because load appends to
     * both in the same loop order.
     */
    private final ArrayList<JSONObject> devices = new ArrayList<>();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure; finishing without setResult leaves
        // the result as RESULT_CANCELED.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels, e.g. density 2.75 gives 55px; half of it separates the status
        // line from the list.
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, 0);
        root.setBackgroundColor(Color.rgb(242, 245, 248));

        TextView title = new TextView(this);
        title.setText("选择这个桌面页要显示的设备");
        title.setTextSize(20);
        title.setTextColor(Color.rgb(25, 35, 48));
        title.setPadding(0, 0, 0, p);
        root.addView(title);

        TextView status = new TextView(this);
        status.setText("正在读取设备清单…");
        status.setTextSize(13);
        status.setTextColor(Color.rgb(95, 108, 125));
        status.setPadding(0, 0, 0, p / 2);
        root.addView(status);

        ListView list = new ListView(this);
        list.setDivider(null);
        // Height 0 with weight 1 gives the list all the height left under the two text views.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((a, v, position, id) -> {
            JSONObject d = devices.get(position);
            String deviceId = d.optString("id");
            // An unsupported id does nothing and keeps the screen open.
            if (!DeviceWidgetProvider.supported(deviceId)) return;
            String deviceName = d.optString("name", DeviceWidgetProvider.fallbackName(deviceId));
            DeviceWidgetProvider.saveDevice(this, widgetId, deviceId, deviceName);
            // Clearing the pause flag also makes the provider redraw every widget on a worker
            // thread, which draws the newly bound widget.
            DeviceWidgetProvider.setStreamPaused(this, deviceId, false);
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, result);
            finish();
        });

        // readDevices does network I/O, so it runs off the main thread; UI changes are posted back
        // with runOnUiThread.
        new Thread(() -> load(adapter, status), "device-widget-configure").start();
    }

    private void load(ArrayAdapter<String> adapter, TextView status) {
        try {
            JSONArray rows = DeviceWidgetProvider.readDevices(this);
            devices.clear();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.getJSONObject(i);
                if (DeviceWidgetProvider.supported(item.optString("id"))) devices.add(item);
            }
            // An empty list after filtering is handled like a failed fetch, so the catch block
            // shows the built-in list instead.
            if (devices.isEmpty()) throw new Exception("设备清单为空");
            runOnUiThread(() -> {
                status.setText("选择一个设备；以后可长按小组件重新配置");
                // A row without a name shows its raw id.
                for (JSONObject item : devices) adapter.add(item.optString("name",
                        item.optString("id")));
                adapter.notifyDataSetChanged();
            });
        } catch (Exception e) {
            devices.clear();
            String[][] fallback = {
                    {"redroid", "云手机"}, {"pkr", "PKR110 手机"},
                    {"eink", "电子纸平板"}, {"pc", "本机电脑"},
                    {"f2pc", "F2 电脑"}, {"winpc", "Windows 电脑"}};
            for (String[] item : fallback) try {
                devices.add(new JSONObject().put("id", item[0]).put("name", item[1]));
            } catch (Exception ignored) {}
            runOnUiThread(() -> {
                status.setText("设备清单暂时不可达，先显示常用设备");
                for (JSONObject item : devices) adapter.add(item.optString("name"));
                adapter.notifyDataSetChanged();
            });
        }
    }
}

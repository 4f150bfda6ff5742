/*
 * The native vsync clock of NativeVideo, from API 33: start() asks the UI thread's Choreographer
 * for vsync callbacks and hands each frame's expected presentation time, of the preferred
 * timeline, to the consumer, posting again until stop().
 */
package com.callevik.redroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Choreographer;

import java.util.function.LongConsumer;

@TargetApi(Build.VERSION_CODES.TIRAMISU)
final class NativeVsyncClock {
    private final Choreographer choreographer = Choreographer.getInstance();
    private final LongConsumer target;
    private boolean running;
    private final Choreographer.VsyncCallback callback = new Choreographer.VsyncCallback() {
        @Override public void onVsync(Choreographer.FrameData data) {
            if (!running) return;
            target.accept(data.getPreferredFrameTimeline().getExpectedPresentationTimeNanos());
            if (running) choreographer.postVsyncCallback(this);
        }
    };

    NativeVsyncClock(LongConsumer target) { this.target = target; }

    void start() {
        if (running) return;
        running = true;
        choreographer.postVsyncCallback(callback);
    }

    void stop() {
        running = false;
        choreographer.removeVsyncCallback(callback);
    }
}

/*
 * Streams H.264 video over HTTP and decodes it with a hardware MediaCodec onto the surface of a
 * view, releasing one decoded frame per display tick. A decoder thread reads a header and
 * length-prefixed packets into the codec's input. An output thread moves decoded buffer indices
 * into a small per-session FramePump queue. presentFrame, driven by the native vsync clock or by
 * Choreographer, takes one index per tick and renders it. The AtomicInteger generation marks the
 * current session: every start and stop increments it, and threads, callbacks and pumps from older
 * sessions exit or ignore their work.
 */
package com.callevik.redroid;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Choreographer;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeVideo {
    /**
     * Per-session hand-off between the output thread and presentFrame. The queue holds at most
     * three decoded output buffer indices. generation ties the pump to one session, so
     * presentFrame can ignore a pump whose session has ended.
     */
    static final class FramePump {
        final ArrayBlockingQueue<Integer> frames = new ArrayBlockingQueue<>(3);
        final MediaCodec codec;
        /**
         * Written by the output thread when the first decoded buffer arrives and read on the
         * ticking thread, so it is volatile. Zero means nothing has been decoded yet.
         */
        volatile long firstQueuedNs;
        final int generation;
        /**
         * lastTargetNs and started are only touched from presentFrame, for pacing and the initial
         * prebuffer.
         */
        long lastTargetNs;
        boolean started;
        FramePump(MediaCodec codec, int generation) { this.codec = codec; this.generation = generation; }
    }

    private final Activity activity;
    private final NativeVideoView view;
    private final View refreshDriver;
    private final Runnable changed;
    private volatile HttpURLConnection connection;
    private volatile Thread worker;
    private volatile FramePump pump;
    private volatile boolean enabled = false, paused = false, streaming = false;
    private volatile boolean useSystemProxy = false;
    private volatile String cookie = "", error = "", proxyEndpoint = "";
    /**
     * Session counter. A thread or callback compares its captured value with get() and quits as
     * soon as they differ.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private volatile int width = 0, height = 0;
    private volatile int targetFps = 120;
    private volatile boolean decoderUnsupported = false;
    /**
     * Diagnostic counters reported by stats(). They are written from the decoder, output, callback
     * and ticking threads without further locking.
     */
    private volatile long frameTicks = 0, wireFrames = 0, queuedFrames = 0,
            decodedFrames = 0, emptyTicks = 0, pacingSkips = 0, rendered = 0, lastRenderedNs = 0, vsyncNs = 0;
    private NativeVsyncClock nativeClock;
    /**
     * Fallback ticker, used when nativeClock is null. It re-posts itself each frame until the
     * stream is disabled or paused. The target passed on is the frame time plus 8,333,333 ns, one
     * period at 120 Hz.
     */
    private final Choreographer.FrameCallback frameTick = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            if (!enabled || paused) return;
            presentFrame(frameTimeNanos + 8_333_333L);
            Choreographer.getInstance().postFrameCallback(this);
        }
    };
    /**
     * Ring of the last 256 render times from System.nanoTime. presentIndex counts all renders, and
     * its slot is presentIndex % 256. Every access is guarded by synchronized (presented).
     */
    private final long[] presented = new long[256];
    private int presentIndex = 0;
    private volatile String decoderName = "";
    /**
     * Runs the view's handler and the codec's frame-rendered listener at display priority.
     */
    private final HandlerThread callbacks = new HandlerThread("native-video-frames", Process.THREAD_PRIORITY_DISPLAY);

    NativeVideo(Activity activity, FrameLayout root, Runnable changed) {
        // callbacks must be started before getLooper() is called just below.
        this.activity = activity; this.changed = changed; callbacks.start();
        view = new NativeVideoView(
                activity,
                new Handler(callbacks.getLooper()),
                this::startIfReady,
                this::stopConnection);
        // Draws above other surfaces and never takes touch or focus.
        view.setZOrderOnTop(true); view.setClickable(false); view.setFocusable(false);
        // setRequestedFrameRate is called reflectively on API 35 and above. A failed lookup or
        // invoke is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try { View.class.getMethod("setRequestedFrameRate", float.class).invoke(view, 120f); }
            catch (ReflectiveOperationException ignored) {}
        }
        // Starts hidden at 1x1. bounds() later sets the real position and size.
        view.setVisibility(View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(1, 1));
        // One-pixel view that presentFrame invalidates on every tick while streaming. This keeps
        // the window drawing each frame.
        refreshDriver = new View(activity) {
            final Paint paint = new Paint();
            int tick = 0;
            @Override protected void onDraw(Canvas canvas) {
                if (!enabled || paused) return;
                // Alpha is 1 and red alternates between 0 and 1, so each draw produces a different
                // pixel.
                paint.setColor(Color.argb(1, (tick++ & 1), 0, 0));
                canvas.drawPoint(0, 0, paint);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try { View.class.getMethod("setRequestedFrameRate", float.class).invoke(refreshDriver, 120f); }
            catch (ReflectiveOperationException ignored) {}
        }
        root.addView(refreshDriver, new FrameLayout.LayoutParams(1, 1));
        // Use the native vsync clock where available; otherwise Choreographer drives frames.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) nativeClock = new NativeVsyncClock(this::presentFrame);
    }

    /**
     * Restarts whichever clock is in use: it runs only while enabled and not paused, and stops
     * otherwise.
     */
    private void startTicker() {
        Choreographer choreographer = Choreographer.getInstance();
        // Removing the callback first keeps frameTick from being posted twice.
        choreographer.removeFrameCallback(frameTick);
        if (nativeClock != null) {
            nativeClock.stop();
            if (enabled && !paused) nativeClock.start();
        } else if (enabled && !paused) {
            choreographer.postFrameCallback(frameTick);
        }
    }

    /**
     * Called once per vsync with a target presentation time in ns. It renders at most one queued
     * decoded frame.
     */
    private void presentFrame(long targetNs) {
        if (!enabled || paused) return;
        // The refresh driver is invalidated even on ticks that render nothing.
        vsyncNs = targetNs; frameTicks++; refreshDriver.invalidate();
        FramePump active = pump;
        // With no pump, or a pump from an older session, nothing is rendered.
        if (active == null || active.generation != generation.get()) return;
        // Pacing applies only at 60 fps. The gap is 800,000,000 / 60 = 13,333,333 ns. On a 120 Hz
        // tick, 8.33 ms after the last render, the tick is skipped, so at most every other tick
        // renders.
        if (targetFps == 60 && active.lastTargetNs != 0
                && targetNs - active.lastTargetNs < 800_000_000L / targetFps) {
            pacingSkips++;
            return;
        }
        // Prebuffer before the first render. Ticks are skipped until two frames are queued or 25
        // ms have passed since the first decoded frame.
        if (!active.started && active.frames.size() < 2
                && System.nanoTime() - active.firstQueuedNs < 25_000_000L) return;
        Integer ready = active.frames.poll();
        if (ready == null) { emptyTicks++; return; }
        active.started = true;
        active.lastTargetNs = targetNs;
        // The view receives the target time before the buffer is released to the surface.
        view.presentationNs = targetNs;
        try {
            // Passing true renders the output buffer to the configured surface and gives the
            // buffer back to the codec.
            active.codec.releaseOutputBuffer(ready, true);
        }
        catch (IllegalStateException stale) {
            if (active.generation == generation.get()) {
                error = "Native frame: " + stale.getMessage();
                HttpURLConnection current = connection;
                if (current != null) current.disconnect();
            }
        }
    }

    /**
     * Stores the proxy mode and endpoint. An active stream is dropped only if either value
     * changed, and the automatic retry in decode then reconnects with the new settings.
     */
    void networkProxy(boolean enabled, String endpoint) {
        boolean changed = useSystemProxy != enabled || !proxyEndpoint.equals(endpoint);
        useSystemProxy = enabled;
        proxyEndpoint = endpoint;
        // Reconnect only when the settings changed and the stream is active.
        if (changed && this.enabled) stopConnection();
    }

    /**
     * Maps logical coordinates to pixels. With logicalWidth 400 and viewportWidth 1080, the scale
     * is 2.7 and x = 10 gives a left margin of 27. Sizes never fall below 1. Hiding uses alpha
     * rather than visibility, so the view stays shown for startIfReady.
     */
    void bounds(float x, float y, float width, float height, float logicalWidth, int viewportWidth, boolean visible) {
        float scale = viewportWidth / Math.max(1f, logicalWidth);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = Math.round(x * scale);
        params.topMargin = Math.round(y * scale);
        params.width = Math.max(1, Math.round(width * scale));
        params.height = Math.max(1, Math.round(height * scale));
        view.setLayoutParams(params);
        view.setAlpha(visible ? 1f : 0f);
    }

    /**
     * The cookie is always replaced, and null becomes empty. Enabling clears decoderUnsupported so
     * the next start searches for a decoder again.
     */
    void enable(boolean enabled, String cookie) {
        this.cookie = cookie == null ? "" : cookie;
        if (enabled) decoderUnsupported = false;
        // Calling enable(true) again while already enabled just retries the start.
        if (enabled == this.enabled) {
            if (enabled) startIfReady();
            return;
        }
        this.enabled = enabled; startTicker();
        if (enabled) { view.setVisibility(View.VISIBLE); startIfReady(); }
        else {
            stopConnection(); view.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a decoder thread only when enabled, not paused, and not marked unsupported, and when
     * the view is shown with valid surfaces and no worker alive. It is also passed to the view as
     * a callback.
     */
    private void startIfReady() {
        if (!enabled || paused || decoderUnsupported || !view.isShown()
                || !view.getHolder().getSurface().isValid()
                || view.decoderSurface() == null || !view.decoderSurface().isValid()
                || (worker != null && worker.isAlive())) return;
        // The new generation is captured by the worker and identifies this session everywhere.
        int current = generation.incrementAndGet();
        Surface surface = view.decoderSurface(); error = "";
        // Render statistics are reset under the same lock the frame-rendered listener uses.
        synchronized (presented) { rendered = 0; lastRenderedNs = 0; presentIndex = 0; Arrays.fill(presented, 0L); }
        worker = new Thread(() -> decode(current, surface), "native-video-decoder");
        worker.start();
    }

    /**
     * Incrementing generation makes the output thread, the render listener, presentFrame and the
     * read loop drop out. disconnect unblocks a read that is waiting on the socket, and interrupt
     * stops the loop on its next check.
     */
    private void stopConnection() {
        generation.incrementAndGet();
        pump = null;
        streaming = false; HttpURLConnection current = connection; if (current != null) current.disconnect();
        Thread currentWorker = worker; if (currentWorker != null) currentWorker.interrupt();
    }

    /**
     * Ranks decoders by name. A name starting with "c2." adds 4 and one containing "low_latency"
     * adds 2, for a maximum of 6. The callers' strict > keeps the first decoder found on a tie.
     */
    private static int decoderScore(MediaCodecInfo codec) {
        int score = 0;
        if (codec.getName().startsWith("c2.")) score += 4;
        if (codec.getName().contains("low_latency")) score += 2;
        return score;
    }

    /**
     * Returns the highest-scoring hardware, non-"secure" AVC decoder that supports the size and
     * rate, or null if none does.
     */
    private MediaCodecInfo findDecoder(int width, int height, int frameRate) {
        MediaCodecInfo selected = null;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder() || !codec.isHardwareAccelerated()
                    || codec.getName().contains("secure")) continue;
            try {
                // getCapabilitiesForType throws IllegalArgumentException for a codec without AVC,
                // and the catch skips that codec.
                MediaCodecInfo.VideoCapabilities caps = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                        .getVideoCapabilities();
                boolean supported = caps.areSizeAndRateSupported(width, height, frameRate);
                // For portrait sizes, also accept a decoder that supports the swapped orientation.
                if (!supported && width < height) {
                    supported = caps.areSizeAndRateSupported(height, width, frameRate);
                }
                if (supported && (selected == null || decoderScore(codec) > decoderScore(selected))) {
                    selected = codec;
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return selected;
    }

    /**
     * Fallback for the probe: the best hardware AVC decoder by name score, ignoring size and rate.
     */
    private String bestHardwareDecoder() {
        MediaCodecInfo selected = null;
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (codec.isEncoder() || !codec.isHardwareAccelerated()
                    || codec.getName().contains("secure")) continue;
            try { codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC); }
            catch (IllegalArgumentException ignored) { continue; }
            if (selected == null || decoderScore(codec) > decoderScore(selected)) selected = codec;
        }
        return selected == null ? null : selected.getName();
    }

    /**
     * Probes by configuring a decoder without a surface. Any exception means unsupported. The
     * codec is always released.
     */
    boolean decoderSupported(int width, int height, int frameRate) {
        MediaCodecInfo decoder = findDecoder(width, height, frameRate);
        String name = decoder == null ? bestHardwareDecoder() : decoder.getName();
        if (name == null) return false;
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createByCodecName(name);
            MediaFormat format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setFloat(MediaFormat.KEY_OPERATING_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8 * 1024 * 1024);
            codec.configure(format, null, null, 0);
            return true;
        } catch (Exception unsupported) {
            return false;
        } finally {
            if (codec != null) try { codec.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Uses width, height and targetFps from the stream header. Finding no decoder sets
     * decoderUnsupported, which stops decode from scheduling a retry.
     */
    private MediaCodec createDecoder(MediaFormat format) throws IOException {
        MediaCodecInfo selected = findDecoder(width, height, targetFps);
        if (selected == null) {
            decoderUnsupported = true;
            throw new IOException("No hardware decoder supports " + width
                    + "x" + height + "@" + targetFps);
        }

        decoderName = selected.getName();
        return MediaCodec.createByCodecName(decoderName);
    }

    /**
     * Runs one session on the worker thread: connect, read the header, configure the codec, start
     * the output thread, then feed packets until the session ends.
     */
    private void decode(int current, Surface surface) {
        HttpURLConnection http = null; MediaCodec codec = null; Thread output = null;
        final AtomicBoolean outputRunning = new AtomicBoolean(true);
        try {
            URL endpoint = new URL("https://stream-host.example:19984/redroid/api/native-video");
            // The private proxyEndpoint value selects an explicit HTTP proxy. Otherwise null means
            // openConnection() with the system proxy, and NO_PROXY means a direct connection.
            Proxy proxy = MainActivity.PRIVATE_PROXY.equals(proxyEndpoint)
                    ? MainActivity.privateProxy()
                    : useSystemProxy ? null : Proxy.NO_PROXY;
            http = (HttpURLConnection) (proxy == null
                    ? endpoint.openConnection()
                    : endpoint.openConnection(proxy));
            // Published so stopConnection and presentFrame can disconnect it from other threads.
            connection = http;
            http.setConnectTimeout(8000); http.setReadTimeout(10000);
            http.setRequestProperty("Cookie", cookie);
            if (http.getResponseCode() != 200) throw new IOException("Native stream HTTP " + http.getResponseCode());
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(http.getInputStream(), 65536))) {
                // The header is an 8-byte ASCII magic followed by three big-endian ints: width,
                // height and fps.
                byte[] magic = new byte[8]; input.readFully(magic);
                if (!Arrays.equals(magic, "R120v001".getBytes(StandardCharsets.US_ASCII)))
                    throw new IOException("Invalid native stream");
                width = input.readInt(); height = input.readInt(); targetFps = input.readInt();
                // Sides must be between 16 and 4096, and fps exactly 60 or 120.
                if (width < 16 || height < 16 || width > 4096 || height > 4096
                        || (targetFps != 60 && targetFps != 120)) {
                    throw new IOException("Invalid native geometry");
                }

                MediaFormat format = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // Ask the decoder to keep every frame instead of dropping late ones.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, targetFps);
                format.setFloat(MediaFormat.KEY_OPERATING_RATE, targetFps);
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    format.setInteger("allow-frame-drop", 0);
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8 * 1024 * 1024);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                }
                codec = createDecoder(format);
                codec.configure(format, surface, null, 0);
                // The listener runs on the callbacks thread. Frames from an older session are not
                // counted.
                codec.setOnFrameRenderedListener((renderedCodec, presentationUs, renderedNs) -> {
                    if (generation.get() != current) return;
                    synchronized (presented) {
                        rendered++; lastRenderedNs = renderedNs;
                        presented[presentIndex++ % presented.length] = System.nanoTime();
                    }
                }, new Handler(callbacks.getLooper()));
                // changed is notified once the codec is running.
                codec.start(); streaming = true; changed.run();
                // The pump is published only after start(), so presentFrame never sees an
                // unstarted codec.
                pump = new FramePump(codec, current);
                final MediaCodec outputCodec = codec; final FramePump activePump = pump;
                final HttpURLConnection streamConnection = http;
                output = new Thread(() -> {
                    MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
                    try {
                        while (outputRunning.get() && generation.get() == current) {
                            // Waits up to 10 ms. Negative results, such as try-again or format and
                            // buffer changes, are skipped.
                            int ready = outputCodec.dequeueOutputBuffer(outputInfo, 10_000);
                            if (ready < 0) continue;
                            decodedFrames++;
                            if (activePump.firstQueuedNs == 0) activePump.firstQueuedNs = System.nanoTime();
                            // A full queue is retried every 5 ms rather than dropping. When
                            // presentFrame stops consuming, decoding backs up instead of
                            // discarding frames.
                            while (outputRunning.get() && generation.get() == current
                                    && !activePump.frames.offer(ready, 5, TimeUnit.MILLISECONDS));
                        }
                    } catch (Exception outputFailure) {
                        // A failure is reported only while this session is current. Disconnecting
                        // ends the read loop.
                        if (outputRunning.get() && generation.get() == current) {
                            error = "Native output: " + outputFailure.getMessage();
                            streamConnection.disconnect();
                            changed.run();
                        }
                    }
                }, "native-video-output");
                output.start();
                // One payload buffer is reused and only grows.
                byte[] payload = new byte[0];
                // Each packet has a 16-byte header: an int size, a long timestamp in µs, and an
                // ignored int. A size of 0 is skipped, and anything negative or above 8 MiB fails.
                while (enabled && generation.get() == current && !Thread.currentThread().isInterrupted()) {
                    int size = input.readInt(); long nalTimestampUs = input.readLong();
                    input.readInt(); // unused header field
                    if (size == 0) continue;
                    if (size < 0 || size > 8 * 1024 * 1024)
                        throw new IOException("Invalid H264 packet size");
                    if (payload.length < size) payload = new byte[size];
                    input.readFully(payload, 0, size);
                    wireFrames++;
                    // Two 50 ms attempts, so up to 100 ms before giving up.
                    int inputIndex = codec.dequeueInputBuffer(50_000);
                    if (inputIndex < 0) inputIndex = codec.dequeueInputBuffer(50_000);
                    // Fail the session rather than drop an access unit.
                    if (inputIndex < 0) throw new IOException("Native decoder input stalled");
                    ByteBuffer buffer = codec.getInputBuffer(inputIndex); buffer.clear();
                    if (buffer.remaining() < size)
                        throw new IOException("Decoder input buffer too small");
                    buffer.put(payload, 0, size);
                    codec.queueInputBuffer(inputIndex, 0, size, nalTimestampUs, 0); queuedFrames++;
                }
            } finally {
                http.disconnect();
            }
        } catch (Exception decodeFailure) {
            // Errors from ended sessions are expected after stopConnection and are not shown.
            if (enabled && generation.get() == current) {
                error = decodeFailure.getClass().getSimpleName() + ": " + decodeFailure.getMessage();
                changed.run();
            }
        } finally {
            // Also closes a connection that failed before its stream was read.
            if (http != null) http.disconnect();
            // The pump is cleared only if it is this session's, so a newer session's pump
            // survives.
            if (pump != null && pump.generation == current) pump = null;
            streaming = false; outputRunning.set(false);
            if (output != null) {
                // The output thread is stopped before codec.stop and release, so it is not
                // dequeuing from a released codec. The wait is at most 1 s. The interrupt that
                // stopConnection sent this thread is cleared first, or join would throw at once.
                output.interrupt();
                Thread.interrupted();
                try { output.join(1000); } catch (InterruptedException ignored) {}
            }
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); }
            // Clearing worker lets startIfReady start the next session.
            worker = null;
            // Retry after a short delay while still enabled.
            if (enabled && !decoderUnsupported) {
                // Retries after 1.5 s on the UI thread. startIfReady checks every precondition
                // again.
                activity.runOnUiThread(() -> view.postDelayed(this::startIfReady, 1500));
            }
        }
    }

    /**
     * Builds a JSON snapshot of counters and view state. Any failure yields whatever was added so
     * far.
     */
    String stats() {
        JSONObject object = new JSONObject();
        try {
            long now = System.nanoTime(); int fps;
            synchronized (presented) {
                fps = 0;
                // Counts renders in the last second. The 256-slot ring caps this at 256.
                for (long timestamp : presented) {
                    if (timestamp > now - 1_000_000_000L && timestamp <= now) fps++;
                }
            }
            JSONArray recentFrames = new JSONArray();
            synchronized (presented) {
                // Oldest first. With presentIndex 300, the start is 44 and the slots read are 44
                // through 299 mod 256.
                for (int index = 0; index < Math.min(presentIndex, presented.length); index++) {
                    recentFrames.put(
                            presented[(Math.max(0, presentIndex - presented.length) + index)
                                    % presented.length]);
                }
            }
            int[] location = new int[2]; view.getLocationOnScreen(location);
            object.put("wireFrames", wireFrames).put("queuedFrames", queuedFrames)
                    .put("decodedFrames", decodedFrames)
                    .put("emptyTicks", emptyTicks)
                    .put("pacingSkips", pacingSkips)
                    .put("pendingDecoded", pump == null ? 0 : pump.frames.size());
            object.put("generation", generation.get())
                    .put("streaming", streaming).put("enabled", enabled)
                    .put("targetFps", targetFps).put("frameTicks", frameTicks)
                    .put("width", width).put("height", height)
                    .put("rendered", rendered).put("fpsLastSecond", fps)
                    .put("lastRenderedNs", lastRenderedNs).put("nowNs", now)
                    .put("glAvailable", view.available).put("glStarts", view.starts)
                    .put("glUpdateNs", view.updateNs).put("glDrawNs", view.drawNs)
                    .put("glDrawn", view.drawn).put("glError", view.glError)
                    .put("timestampsNs", recentFrames)
                    .put("decoder", decoderName)
                    .put("error", error).put("x", location[0]).put("y", location[1])
                    .put("viewWidth", view.getWidth()).put("viewHeight", view.getHeight());
        } catch (Exception ignored) {}
        return object.toString();
    }

    /**
     * Pausing stops the clock and the stream. resume restarts both if the other conditions still
     * hold.
     */
    void pause() { paused = true; startTicker(); stopConnection(); }
    void resume() { paused = false; startTicker(); startIfReady(); }
    /**
     * After destroy the callbacks looper quits, so the object is not restarted afterwards.
     */
    void destroy() { enabled = false; startTicker(); stopConnection(); callbacks.quitSafely(); }
}

/*
 * Checks the native hardware AVC decode path through the bridge. With no hardware AVC codec
 * registered, nativeDecoderSupported is false. The streaming test registers a fake hardware codec,
 * turns native video on and fires surfaceCreated on the view's holder by hand. It then polls
 * nativeVideoStats while stepping the main looper until three frames are decoded and three vsync
 * ticks counted, and finally checks the view's placement and that turning it off hides it.
 */
package com.callevik.redroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeVideoTest.PhoneSurfaceView.class)
public class NativeVideoTest {
    /** A SurfaceView whose holder has a valid surface, as on the phone. */
    @Implements(SurfaceView.class)
    public static class PhoneSurfaceView extends ShadowSurfaceView {
        /**
         * Gives the holder a real Surface, so NativeVideoView's GL setup receives a non-null
         * target.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(1));
            @Override public Surface getSurface() { return surface; }
        };
        @Override @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    /**
     * A hardware decoder for High profile, Level 5.2 at 1920x1080 with Surface output; the fake
     * codec has 64 KiB buffers and copies each input buffer to its output.
     */
    private static void addHardwareAvcDecoder() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.phone.avc.decoder")
            .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodec.addDecoder("c2.phone.avc.decoder",
            new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    @Test public void noDecoderWithoutAHardwareAvcCodec() {
        assertFalse(Phone.bridge(Phone.trusted()).nativeDecoderSupported(320, 240, 60));
    }

    @Test public void streamsIntoTheViewWhileEnabled() throws Exception {
        addHardwareAvcDecoder();
        MainActivity activity = Phone.trusted();
        MainActivity.NativeBridge bridge = Phone.bridge(activity);
        CookieManager.getInstance().setCookie(Phone.START, Phone.SESSION);
        // Child 1 of the WebView's parent is the native video view.
        View view = ((ViewGroup) Phone.web(activity).getParent()).getChildAt(1);
        bridge.nativeVideo(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        SurfaceHolder holder = ((SurfaceView) view).getHolder();
        // The fake holder does not call its callbacks itself, so surfaceCreated is sent to each
        // one here.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
            callback.surfaceCreated(holder);
        // The stream runs on the app's threads; the main looper is stepped so that vsync ticks come.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        JSONObject stats = new JSONObject(bridge.nativeVideoStats());
        // Up to 2000 rounds of 5 ms, about 10 s, before the asserts below run on whatever stats
        // were reached.
        for (int i = 0; i < 2000 && (stats.getLong("decodedFrames") < 3 || stats.getLong("frameTicks") < 3); i++) {
            Thread.sleep(5);
            // Runs one queued main-thread task if there is one, else moves the clock 1 ms so
            // delayed posts such as vsync callbacks come due.
            if (main.isIdle()) main.idleFor(Duration.ofMillis(1)); else main.runOneTask();
            stats = new JSONObject(bridge.nativeVideoStats());
        }
        assertTrue(stats.getBoolean("enabled") && stats.getBoolean("streaming") && stats.getBoolean("glAvailable"));
        assertTrue(stats.getLong("decodedFrames") >= 3 && stats.getLong("frameTicks") >= 3);
        assertEquals("c2.phone.avc.decoder", stats.getString("decoder"));
        assertEquals(320, stats.getInt("width"));
        assertEquals(60, stats.getInt("targetFps"));
        assertEquals("", stats.getString("error"));

        // With left at 0, the WebView is 1080 pixels wide.
        Phone.web(activity).setRight(1080); // the page spans a 1080-pixel screen
        bridge.nativeBounds(10, 20, 200, 100, 400, true);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) view.getLayoutParams();
        // 1080 / 400 gives a scale of 2.7: 10 and 20 become margins 27 and 54, and 200 by 100
        // becomes 540 by 270.
        assertEquals(List.of(27, 54, 540, 270), List.of(at.leftMargin, at.topMargin, at.width, at.height));
        // With the last argument true, the view is fully opaque.
        assertEquals(1f, view.getAlpha(), 0f);
        bridge.nativeVideo(false);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(new JSONObject(bridge.nativeVideoStats()).getBoolean("enabled"));
    }
}

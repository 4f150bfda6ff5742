/*
 * The surface of NativeVideo. The codec renders into decoderSurface(), a Surface over a
 * SurfaceTexture on an external-OES texture; each decoded frame is drawn with GL onto this view's
 * own surface, at presentationNs as the EGL presentation time. The GL work runs on the handler
 * that NativeVideo gives (display priority); the ready and gone actions run on the UI thread.
 */
package com.callevik.redroid;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Registers itself as the holder's callback in the constructor and as the texture's frame listener
 * in setUp, so surface lifecycle calls and decoded-frame calls both land on this one object.
 */
final class NativeVideoView extends SurfaceView implements SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener {
    /**
     * Each vertex position is passed through unchanged, and its texture coordinate is multiplied
     * by the SurfaceTexture transform, so a flip or crop reported by the producer is applied on
     * each frame without changing QUAD.
     */
    private static final String VERTEX = "attribute vec4 position;attribute vec4 coord;"
            + "uniform mat4 transform;varying vec2 uv;"
            + "void main(){gl_Position=position;uv=(transform*coord).xy;}";
    /**
     * The extension and samplerExternalOES are needed because the texture is bound as
     * GL_TEXTURE_EXTERNAL_OES, which a plain sampler2D cannot read; the newline ends the
     * #extension directive, which must stand on its own line.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;varying vec2 uv;uniform samplerExternalOES frame;"
            + "void main(){gl_FragColor=texture2D(frame,uv);}";
    /**
     * A strip over the whole view: x, y of the position, then u, v of the texture coordinate.
     */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    /**
     * setUp makes the EGL context current on this handler's thread, so drawing in onFrameAvailable
     * is only valid there, which is why the frame listener is given this handler too.
     */
    private final Handler gl;
    /**
     * ready is posted to the UI thread once decoderSurface() is non-null; gone runs directly on
     * the UI thread when the surface goes, before GL is released.
     */
    private final Runnable ready, gone;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reused 4x4 matrix, refilled by getTransformMatrix for every frame and uploaded as the
     * transform uniform.
     */
    private final float[] transform = new float[16];
    /**
     * Direct, native-order buffer, as client-side arrays for glVertexAttribPointer require;
     * onFrameAvailable moves its position to 0 or 2 to aim each attribute at the interleaved data.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * The EGL handles start at their NO_ values so release() can tell which ones were created and
     * destroy only those; release() also puts them back to these values.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Held so onFrameAvailable can ignore callbacks from a texture that has since been released or
     * replaced.
     */
    private SurfaceTexture texture;
    /**
     * Volatile because the gl thread writes it while decoderSurface() is read from other threads.
     */
    private volatile Surface decoder;
    private int program, textureId;

    /**
     * When the next frame is to be shown, in System.nanoTime ns; written before each
     * releaseOutputBuffer(…, true).
     */
    volatile long presentationNs;
    /**
     * Read by NativeVideo.stats(): GL set up, how often, the last update and draw times in ns,
     * frames drawn and the last GL failure.
     */
    volatile boolean available;
    /**
     * Raised on each successful setUp, so it counts how often the surface was recreated with GL
     * working.
     */
    volatile int starts;
    /**
     * updateNs times updateTexImage, drawNs times the GL calls up to glDrawArrays, and drawn
     * counts swaps that succeeded.
     */
    volatile long updateNs, drawNs, drawn;
    /**
     * Empty after a successful setUp; otherwise it holds the message of the last setup or frame
     * failure.
     */
    volatile String glError = "";

    NativeVideoView(Context context, Handler gl, Runnable ready, Runnable gone) {
        super(context);
        this.gl = gl; this.ready = ready; this.gone = gone;
        getHolder().addCallback(this);
    }

    /**
     * The Surface the codec renders into; null until GL is ready.
     */
    Surface decoderSurface() { return decoder; }

    /**
     * Runs on the UI thread; the target is captured here and GL is built later on gl, so
     * decoderSurface() stays null until setUp finishes.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        Surface target = holder.getSurface();
        gl.post(() -> setUp(target));
    }

    /**
     * Nothing to do on resize, because onFrameAvailable reads the EGL surface size before every
     * draw.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // The codec stops rendering first; the UI thread then waits until GL is released.
        gone.run();
        // Cleared at once so frames already queued on gl are dropped by the check in
        // onFrameAvailable.
        available = false;
        CountDownLatch released = new CountDownLatch(1);
        Runnable release = () -> { release(); released.countDown(); };
        // If the gl looper has quit, post returns false and release runs on this thread instead,
        // so the latch is still counted down and the wait below ends.
        if (!gl.post(release)) release.run();
        // Waiting keeps this callback from returning while EGL still holds a window surface over
        // the holder's Surface.
        try { released.await(); } catch (InterruptedException ignored) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Order matters: GLES20 calls need a current context, so program and texture come after
     * eglMakeCurrent, and the SurfaceTexture needs the texture id made before it.
     */
    private void setUp(Surface target) {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The major version goes into version[0] and the minor into version[1].
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw new IllegalStateException("eglInitialize");
            // 8-bit RGB with ES2 rendering; no alpha, depth or stencil is requested, since one
            // full-view quad needs none.
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1]; int[] count = new int[1];
            // A successful call can still match no config, so count[0] == 0 is treated as a
            // failure too.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
                throw new IllegalStateException("eglChooseConfig");
            // Client version 2 matches the ES2 shaders and GLES20 calls used here.
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) throw new IllegalStateException("eglCreateContext");
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], target, new int[]{EGL14.EGL_NONE}, 0);
            if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) throw new IllegalStateException("eglCreateWindowSurface");
            if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) throw new IllegalStateException("eglMakeCurrent");
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
            GLES20.glLinkProgram(program);
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0); textureId = ids[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // A single glGetError after all setup calls catches an error flag raised by any of
            // them.
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) throw new IllegalStateException("GL setup error " + error);
            texture = new SurfaceTexture(textureId);
            // Giving gl as the handler makes frame callbacks run on the thread where the context
            // is current.
            texture.setOnFrameAvailableListener(this, gl);
            decoder = new Surface(texture);
            starts++;
            // available and decoder are both set before ready is posted, so the UI side finds a
            // usable decoderSurface() when ready runs.
            available = true;
            glError = "";
            ui.post(ready);
        } catch (RuntimeException failure) {
            // release() resets every handle, so a later surfaceCreated starts setup from scratch.
            glError = failure.getMessage();
            release();
        }
    }

    /**
     * Creates and compiles one shader and returns its handle for glAttachShader.
     */
    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override public void onFrameAvailable(SurfaceTexture frame) {
        // frame != texture drops a callback that was queued for a texture since released and
        // replaced.
        if (!available || frame != texture) return;
        try {
            long start = System.nanoTime();
            // Latches the newest decoded frame into textureId; frames that arrived in between are
            // skipped.
            texture.updateTexImage();
            long updated = System.nanoTime();
            updateNs = updated - start;
            texture.getTransformMatrix(transform);
            int[] size = new int[2];
            // The window size is queried on each frame; a 1080x2400 surface, for example, gives
            // the viewport 0, 0, 1080, 2400.
            EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, size, 0);
            EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, size, 1);
            GLES20.glViewport(0, 0, size[0], size[1]);
            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "position");
            int coord = GLES20.glGetAttribLocation(program, "coord");
            quad.position(0);
            // Stride 16 bytes is 4 floats per vertex; position reads from float 0 and coord from
            // float 2, so the first vertex is (-1,-1) with uv (0,0).
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
            quad.position(2);
            GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glEnableVertexAttribArray(coord);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "transform"), 1, false, transform, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            // Four vertices in a strip make two triangles that cover clip space from -1 to 1.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            drawNs = System.nanoTime() - updated;
            // Set before the swap so the buffer is tagged with presentationNs and the compositor
            // shows it at that time rather than at once.
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationNs);
            if (!EGL14.eglSwapBuffers(display, eglSurface)) throw new IllegalStateException("eglSwapBuffers " + EGL14.eglGetError());
            // Counted only after the swap succeeded.
            drawn++;
        } catch (RuntimeException failure) {
            // A failed frame only records the message and keeps GL set up, so the next frame tries
            // again.
            glError = failure.getMessage();
        }
    }

    /**
     * The codec's Surface is released before the SurfaceTexture it feeds, and the context is
     * unbound before the surface and context are destroyed.
     */
    private void release() {
        available = false;
        // decoder is cleared before the Surface is released, so decoderSurface() no longer returns
        // it.
        Surface surface = decoder; decoder = null;
        if (surface != null) surface.release();
        if (texture != null) { texture.release(); texture = null; }
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        // Back to the NO_ values so a repeated release() or a fresh setUp finds nothing left to
        // destroy.
        display = EGL14.EGL_NO_DISPLAY; context = EGL14.EGL_NO_CONTEXT; eglSurface = EGL14.EGL_NO_SURFACE;
    }
}

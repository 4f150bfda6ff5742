/*
 * Robolectric tests of how the app saves images to the shared pictures collection. A screenshot
 * download and a bridge saveImage call each insert a media entry, copy the bytes into it and show
 * a toast; a failed copy removes the entry. The content resolver shadow supplies the entry's
 * output stream, and each test waits for the toast before reading the recorded insert.
 */
package com.callevik.redroid;

import static com.callevik.redroid.Phone.START;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /**
     * The Uri the tests expect the app's first insert to return; its stream is registered before
     * any save starts.
     */
    private final Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    private MainActivity activity;
    private ShadowContentResolver media;

    /** The app on a trusted page, signed in, its media entries written to the given stream. */
    private MainActivity.NativeBridge signedIn(OutputStream file) {
        // The cookie is set before launch, so the app fetches images with a session.
        CookieManager.getInstance().setCookie(START, Phone.SESSION);
        activity = Phone.trusted();
        media = shadowOf(activity.getContentResolver());
        media.registerOutputStream(entry, file);
        return Phone.bridge(activity);
    }

    private ContentValues saved(String toast) throws InterruptedException {
        // The save runs off the main thread, so the toast is the sign that it ended. Only then is
        // the first insert's row read.
        Phone.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return media.getInsertStatements().get(0).getContentValues();
    }

    @Test public void screenshotIsSavedUnderTheAppsPictures() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        signedIn(file);
        shadowOf(Phone.web(activity)).getDownloadListener().onDownloadStart(START + "api/screenshot", "", "", "image/png", 0);
        ContentValues values = saved("截图已保存到相册 · 掌上云机");
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("Redroid-\\d+\\.png"));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/掌上云机", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The bytes written equal the screenshot file under stubs/, so they are copied unchanged.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/screenshot.png")), file.toByteArray());
        // After the copy, the entry is updated with IS_PENDING set to 0, which makes it visible.
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test public void imageIsNamedAndTypedByItsRules() throws Exception {
        signedIn(new ByteArrayOutputStream()).saveImage(START + "images/note.jpg", "note 1/a");
        ContentValues values = saved("图片已保存到相册 · 掌上云机/小红书");
        // The space and slash in "note 1/a" become underscores, and ".jpg" in the URL gives both
        // the extension and image/jpeg.
        assertEquals("note_1_a.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/掌上云机/小红书", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test public void failedCopyLeavesNoEntry() throws Exception {
        // Every write throws. The app must show its failure toast and delete the entry it
        // inserted.
        signedIn(new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        }).saveImage(START + "images/note.webp", null);
        Phone.await(() -> "图片保存失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(entry, media.getDeletedUris().get(0));
    }
}

/*
 * Lets the app's own screen-capture code run under Robolectric on the Bitmap in screen.
 * consentData supplies the projection, ShadowReader paints that Bitmap into the reader's surface
 * on each acquire, and ShadowScanner completes media scans.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;
import java.io.File;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

/**
 * Stand-in for the device's screen-capture service (test code only; nothing in src/main uses it).
 * Robolectric has no screen to capture: with it the app's own MediaProjection, VirtualDisplay and
 * ImageReader code reads the picture a test puts in {@link #screen}. Use it with
 * {@code @GraphicsMode(NATIVE)} and {@code @Config(shadows = {FakeScreenCapture.ShadowReader.class,
 * FakeScreenCapture.ShadowScanner.class})}.
 *
 * <ul>
 *   <li>{@link #consentData()}: the data Intent the system consent dialog returns. It carries a fake
 *       IMediaProjection binder, so the real {@code MediaProjectionManager.getMediaProjection}
 *       returns a real {@code MediaProjection} (and the real {@code createVirtualDisplay} runs).
 *   <li>{@link ShadowReader}: each {@code acquireLatestImage()} paints "the screen" into the reader's
 *       surface (which the virtual display mirrors into) and hands out that frame. (Robolectric's
 *       native ImageReader always has a buffer, so the real method, which drains until there is
 *       none, never returns.)
 *   <li>{@link ShadowScanner}: the media scanner answers at once with the file's Uri, as a device's
 *       does once the file is scanned (Robolectric's only records the path).
 * </ul>
 */
public final class FakeScreenCapture {
    private FakeScreenCapture() {
    }

    /** The picture of the screen; read at each captured frame. */
    public static volatile Bitmap screen;

    /** Result data of the consent dialog: carries a fake IMediaProjection binder. */
    public static Intent consentData() {
        Binder binder = new Binder();
        IMediaProjection fake = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "canProjectVideo": case "isValid": return true;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "FakeIMediaProjection";
                        default: // start, stop, (un)registerCallback, notifyVirtualDisplayCreated, ...
                            Class<?> r = method.getReturnType();
                            return r == boolean.class ? false : r == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(fake, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /**
     * Paints {@code picture} into {@code surface} the way the compositor fills a mirroring display.
     * Robolectric's host ImageReader stores RGBA_8888 as B,G,R,A bytes, where a device stores
     * R,G,B,A; red and blue are swapped here so the app reads device bytes.
     */
    static void paint(Surface surface, Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] px = new int[w * h];
        picture.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (c & 0xff00ff00) | ((c >> 16) & 0xff) | ((c & 0xff) << 16);
        }
        Bitmap swapped = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = surface.lockHardwareCanvas(); // lockCanvas() pixels never reach the reader
        canvas.drawBitmap(swapped, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
    public static class ShadowReader extends ShadowNativeImageReader {
        @RealObject ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            Bitmap picture = screen;
            if (picture != null) {
                paint(reader.getSurface(), picture);
            }
            // Unlike the framework method, which drops older queued images and returns the newest,
            // this returns the next queued image after painting one frame.
            return reader.acquireNextImage();
        }
    }

    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // context and mimeTypes are ignored, and the callback runs on the calling thread
            // before scanFile returns.
            if (callback != null) {
                for (String path : paths) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }
}

/*
 * Loads and caches thumbnails and histogram drawables for image views, decoding on a background
 * thread and applying results through the loader's handler. submit records a Request per view and
 * calls showCached, which either shows a loaded cache entry or leaves the entry in state 0. It
 * then calls scheduleWork, whose message starts or wakes the DecodeThread. The worker decodes
 * every waiting entry, posts one apply message per view, then clears scheduled and posts a scan
 * that retries the views still pending. Each view's content description holds the key it currently
 * wants, so a result meant for an earlier key is never shown. The pending map, the cache,
 * scheduled and paused are shared by both threads.
 */
package app.image.loader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import lib.graphics.bitmap.BitmapUtils;
import app.ui.progress.HistogramDrawable;

import com.selmevan.screentogif.R;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ImageLoader implements Handler.Callback {
  private static final int MSG_SCHEDULE = 80050201;
  private static final int MSG_SCAN_PENDING = 80050211;
  private static final int MSG_APPLY_RESULT = 80050212;
  private static final int THREAD_EXECUTE = 1;

  /**
   * Request kinds. The cache key is sizeType followed by the key text, so sizeType 1 with key
   * "/a.png" is stored as "1/a.png", and a histogram for that key as "11/a.png".
   */
  private static final int DRAWABLE_NORMAL = 1;
  private static final int DRAWABLE_EMBEDDED = 2;
  private static final int DRAWABLE_VIDEO = 3;
  private static final int DRAWABLE_FILE = 4;
  private static final int DRAWABLE_HISTOGRAM = 11;

  public static final ImageLoader instance = new ImageLoader();

  /**
   * Keyed by view, so a later submit for the same view replaces its earlier request.
   */
  public final ConcurrentHashMap<ImageView, Request> pendingViews = new ConcurrentHashMap<>();
  public final ConcurrentHashMap<String, Entry> cacheEntries = new ConcurrentHashMap<>();
  public DecodeThread worker;
  public final Handler handler = new Handler(this);
  /**
   * scheduled stays true from posting a schedule message until the worker ends its pass, so
   * repeated calls queue one pass; paused stops scans and result delivery.
   */
  public boolean scheduled, paused;
  public int smallSize, largeSize;

  /**
   * Stops any worker and drops all cached entries before recomputing the sizes, so this can run
   * again after a configuration change.
   */
  public final void configure(Context context) {
    if (this.worker != null) {
      this.paused = true;
      this.worker.quit();
      this.worker = null;
      this.paused = false;
      // quit() drops a queued schedule step, so no pass is pending any more.
      this.scheduled = false;
    }

    this.pendingViews.clear();
    this.cacheEntries.clear();

    // Both sizes are capped: a 500 px small dimension gives 360, and a 2500 px large one gives
    // 2000.
    this.smallSize = Math.min(context.getResources().getDimensionPixelSize(R.dimen.dn), 360);
    this.largeSize = Math.min(context.getResources().getDimensionPixelSize(R.dimen.un), 2000);

    long totalMemoryMB = -1;
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager != null) {
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);
      // totalMem is in bytes, and the shift by 20 turns it into megabytes; with no ActivityManager
      // the value stays -1.
      totalMemoryMB = memoryInfo.totalMem >> 20;
    }
    // Low-memory devices, and those whose memory could not be read, get four fifths of the large
    // size: 2000 becomes 1600.
    if (totalMemoryMB < 1000) this.largeSize = 4 * this.largeSize / 5;
  }

  @Override
  public final boolean handleMessage(Message message) {
    if (message == null) {
      return false;
    }

    switch (message.what) {
      case MSG_SCHEDULE:
        DecodeThread thread = this.worker;
        if (thread == null) {
          this.worker = thread = new DecodeThread();
          this.worker.start();
        }
        thread.enqueue();
        return true;

      // Retries each pending view: it drops views whose request is unusable or now shown, and
      // reschedules while any remain.
      case MSG_SCAN_PENDING:
        if (!this.paused) {
          Iterator<Map.Entry<ImageView, Request>> iterator = this.pendingViews.entrySet().iterator();
          while (iterator.hasNext()) {
            Map.Entry<ImageView, Request> entry = iterator.next();
            if (entry == null) {
              iterator.remove();
            } else {
              ImageView imageView = entry.getKey();
              Request request = entry.getValue();
              if (imageView == null || request == null || request.key == null || showCached(imageView, request.target, request.key, request.kind, request.sizeType)) {
                iterator.remove();
              }
            }
          }
          if (!this.pendingViews.isEmpty()) this.scheduleWork();
        }
        return true;

      // Shows a finished entry only if the view still wants that key, then chains the histogram
      // request to the optional final target.
      case MSG_APPLY_RESULT:
        if (!this.paused && message.obj instanceof Map.Entry<?, ?>) {
          Map.Entry<?, ?> entry = (Map.Entry<?, ?>) message.obj;
          ImageView imageView = (ImageView) entry.getKey();
          if (imageView != null) {
            Request request = (Request) entry.getValue();
            if (request != null) {
              Entry cacheEntry = this.cacheEntries.get(request.sizeType + request.key);
              if (cacheEntry != null && cacheEntry.state == 2) {
                cacheEntry.display(imageView, request.key);
                ImageView finalTarget = request.target;
                if (finalTarget != null) submit(finalTarget, null, request.key, DRAWABLE_HISTOGRAM, DRAWABLE_HISTOGRAM);
              }
            }
          }
        }
        return true;
    }

    return false;
  }

  /**
   * The description is set even for a null key, so the view stops accepting results for any
   * earlier key.
   */
  public final void submit(ImageView imageView, ImageView finalTarget, String key, int kind, int sizeType) {
    if (imageView == null) return;
    imageView.setContentDescription(key);
    if (key == null) return;

    if (showCached(imageView, finalTarget, key, kind, sizeType)) {
      this.pendingViews.remove(imageView);
    } else {
      this.pendingViews.put(imageView, new Request(finalTarget, key, kind, sizeType));
      if (!this.paused) this.scheduleWork();
    }
  }

  /**
   * Returns true when nothing more is needed: the entry was shown, the view wants another key, or
   * the kind is unknown. Otherwise the entry is left in state 0 for the worker.
   */
  public final boolean showCached(ImageView imageView, ImageView finalTarget, String key, int kind, int sizeType) {
    Entry cacheEntry = cacheEntries.get(sizeType + key);
    if (cacheEntry == null) {
      switch (kind) {
        case DRAWABLE_NORMAL:
          cacheEntries.put(sizeType + key, cacheEntry = new BitmapEntry());
          break;
        case DRAWABLE_EMBEDDED:
          cacheEntries.put(sizeType + key, cacheEntry = new BitmapEntry());
          break;
        case DRAWABLE_VIDEO:
          cacheEntries.put(sizeType + key, cacheEntry = new BitmapEntry());
          break;
        case DRAWABLE_FILE:
          cacheEntries.put(sizeType + key, cacheEntry = new BitmapEntry());
          break;
        case DRAWABLE_HISTOGRAM:
          cacheEntries.put(sizeType + key, cacheEntry = new DrawableEntry());
          break;
        default:
          // Unknown kinds create no entry and report done, so their requests are dropped.
          return true;
      }
    } else if (cacheEntry.state == 2) {
      if (cacheEntry.display(imageView, key)) {
        if (finalTarget != null) submit(finalTarget, null, key, DRAWABLE_HISTOGRAM, DRAWABLE_HISTOGRAM);
        return true;
      }
      // The soft reference was cleared, so the entry is emptied and reloaded.
      cacheEntry.set(null);
    }

    // New entries, entries still loading and entries with a lost value all restart at 0.
    cacheEntry.state = 0;
    return false;
  }

  public final void scheduleWork() {
    // Coalesces calls until the worker's pass clears the flag.
    if (scheduled) return;
    scheduled = true;
    handler.sendEmptyMessageDelayed(MSG_SCHEDULE, 0);
  }

  public final void resume() {
    paused = false;
    if (!pendingViews.isEmpty()) scheduleWork();
  }

  public abstract class Entry {
    // 0 = waiting to be loaded, 1 = loading, 2 = loaded
    public int state;

    public abstract Object get();

    public abstract void set(Object obj);

    public abstract boolean display(ImageView imageView, String key);
  }

  public final class BitmapEntry extends Entry {
    public SoftReference<Bitmap> bitmapRef;

    @Override
    public final Object get() {
      return bitmapRef == null ? null : bitmapRef.get();
    }

    @Override
    public final void set(Object obj) {
      bitmapRef = obj instanceof Bitmap ? new SoftReference<>((Bitmap) obj) : null;
    }

    /**
     * Returns false only when the view still wants this key and the bitmap is missing. A view that
     * wants another key returns true, because there is nothing to show on it.
     */
    @Override
    public final boolean display(ImageView imageView, String key) {
      if (imageView != null && key != null && key.equals(imageView.getContentDescription())) {
        if (bitmapRef == null) return false;
        Bitmap bitmap = bitmapRef.get();
        if (bitmap == null) return false;
        imageView.setImageBitmap(bitmap);
      }
      return true;
    }
  }

  public final class DrawableEntry extends Entry {
    public SoftReference<Drawable> drawableRef;

    @Override
    public final Object get() {
      return drawableRef == null ? null : drawableRef.get();
    }

    @Override
    public final void set(Object obj) {
      drawableRef = obj instanceof Drawable ? new SoftReference<>((Drawable) obj) : null;
    }

    @Override
    public final boolean display(ImageView imageView, String key) {
      if (imageView != null && key != null && key.equals(imageView.getContentDescription())) {
        if (drawableRef == null) return false;
        Drawable drawable = drawableRef.get();
        if (drawable == null) return false;
        imageView.setImageDrawable(drawable);
      }
      return true;
    }
  }

  public static class Request {
    public final ImageView target;
    public final String key;
    public final int kind, sizeType;

    public Request(ImageView target, String key, int kind, int sizeType) {
      this.target = target;
      this.key = key;
      this.kind = kind;
      this.sizeType = sizeType;
    }
  }

  /**
   * Runs decode passes on its own looper; one pass handles every waiting entry.
   */
  public final class DecodeThread extends HandlerThread implements Handler.Callback {
    public Handler threadHandler;

    public DecodeThread() {
      super(new String(new char[]{'T', 'H', 'R', 'E', 'A', 'D', '_', 'A', 'C', 'M', 'E', '_', 'D', 'T'}));
    }

    public final void enqueue() {
      // Created lazily because getLooper waits for the thread to start, and enqueue runs only
      // after start().
      if (threadHandler == null) threadHandler = new Handler(this.getLooper(), this);
      threadHandler.sendEmptyMessageDelayed(THREAD_EXECUTE, 0);
    }

    @Override
    public final boolean quit() {
      // Removes queued passes and also every message on the loader's handler, including pending
      // scans and results.
      if (threadHandler != null) threadHandler.removeCallbacksAndMessages(null);
      if (handler != null) handler.removeCallbacksAndMessages(null);
      return super.quit();
    }

    @Override
    public final boolean handleMessage(Message message) {
      Request request;
      Entry cacheEntry;

      Iterator<Map.Entry<ImageView, Request>> iterator = pendingViews.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<ImageView, Request> entry = iterator.next();
        if (entry == null || (request = entry.getValue()) == null || request.key == null) continue;
        // Only entries in state 0 are decoded, so an entry shared by several views is decoded
        // once.
        if ((cacheEntry = cacheEntries.get(request.sizeType + request.key)) == null || cacheEntry.state != 0) continue;
        cacheEntry.state = 1;

        Object result = null;
        boolean knownKind = true;
        switch (request.kind) {
          case DRAWABLE_NORMAL:
            try {
              // sizeType 1 selects largeSize, and any other value selects smallSize.
              result = BitmapUtils.decodeBitmap(request.key, request.sizeType == 1 ? largeSize : smallSize);
            } catch (Throwable ignored) {
            }
            break;
          case DRAWABLE_EMBEDDED:
            result = decodeMedia(ImageLoader.this, request.key, request.sizeType, false);
            break;
          case DRAWABLE_VIDEO:
            result = decodeMedia(ImageLoader.this, request.key, request.sizeType, true);
            break;
          case DRAWABLE_FILE:
            try {
              result = BitmapUtils.decodeFileBitmap(request.key, request.sizeType == 1 ? largeSize : smallSize);
            } catch (Throwable ignored) {
            }
            break;
          case DRAWABLE_HISTOGRAM:
            Object cached;
            // built from the bitmap cached under the large size for the same key
            Entry bitmapEntry = cacheEntries.get("1" + request.key);
            if (bitmapEntry != null && (cached = bitmapEntry.get()) instanceof Bitmap)
              result = new HistogramDrawable((Bitmap) cached, true, true, true, false);
            break;
          default:
            knownKind = false;
            break;
        }
        // an unknown kind leaves the cached value untouched
        if (knownKind) cacheEntry.set(result);

        // Even a failed decode is marked loaded, so the next showCached finds no value and resets
        // the entry to 0.
        cacheEntry.state = 2;
        // The pending-map entry is passed so the apply step can read both the view and its
        // request.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_APPLY_RESULT, entry), 0);
      }

      // Cleared before the scan is posted so the scan's scheduleWork can start a new pass.
      scheduled = false;
      handler.sendEmptyMessageDelayed(MSG_SCAN_PENDING, 0);
      return true;
    }
  }

  /**
   * Returns a bitmap scaled to the chosen size: a frame for video, or else the embedded picture.
   * Any failure returns null.
   */
  public static Bitmap decodeMedia(ImageLoader loader, String path, int sizeType, boolean isVideo) {
    if (path == null) return null;
    try {
      int size = sizeType == 1 ? loader.largeSize : loader.smallSize;

      MediaMetadataRetriever metadataRetriever = null;
      Bitmap bitmap = null;
      try {
        metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(path);
        if (isVideo) bitmap = metadataRetriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST);
        else {
          byte[] artBytes = metadataRetriever.getEmbeddedPicture();
          // A missing embedded picture makes this throw, which the catch below turns into a null
          // bitmap.
          bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, null);
        }
      } catch (Throwable ignored) {
      } finally {
        // The retriever is released on every path, including failed reads.
        if (metadataRetriever != null) {
          try {
            metadataRetriever.release();
          } catch (Throwable ignored) {
          }
        }
      }

      if (bitmap != null) return BitmapUtils.scaleBitmap(bitmap, size);
    } catch (Throwable ignored) {
    }
    return null;
  }
}

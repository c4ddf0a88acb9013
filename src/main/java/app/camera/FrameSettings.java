/*
 * Keeps the capture window's geometry and options in static fields shared across the app, with
 * helpers that act on them. updateBounds derives maxX and maxY from content size, margin and
 * toolbar height. updateFrameRect clamps a requested position and size into those limits,
 * setFramePerSecond clamps the rate, and saveFrameSettings stores the fields in private
 * preferences. Because updateFrameRect reads maxX and maxY, updateBounds must run after the inputs
 * it uses change. The remaining methods are standalone UI helpers.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selmevan.screentogif.R;

@SuppressLint("NewApi")
public final class FrameSettings {

    /*************************************************************
     * 声明静态字段
     *************************************************************/
    // 屏幕密度 (dpi)
    public static int densityDpi;
    // 内容边界
    public static int contentWidth;
    public static int contentHeight;
    // 窗口坐标
    public static int frameX;
    public static int frameY;
    // 窗口尺寸
    public static int frameWidth;
    public static int frameHeight;
    // 窗口选项
    public static boolean isFrameStep;            // 轮廓步长
    public static boolean isFrameLimit;           // 轮廓限制
    public static int framePerSecond;             // 轮廓帧率
    public static boolean isFrameFloat;           // 轮廓上浮
    // 偏移补偿
    public static int toolbarHeight;
    public static int margin;
    // 窗口边界
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    /*************************************************************
     * 声明静态常量
     *************************************************************/
    public static final String encodedTag = new String(new char[]{'L', 'J', 'V', 'A', 'B'});


    // 坐标与边界范围相关
    public static void updateFrameRect(int newX, int newY, int newW, int newH) {
        // 自动矫正：超出右侧边界时以右侧边界为准，超出左侧边界时取 -margin
        if (maxX - frameWidth >= -margin && newX >= -margin) {
            // X is clamped using the current width before the width changes. With maxX 1000,
            // frameWidth 300 and margin 10, newX 800 becomes 700 and newX -20 becomes -10.
            frameX = (maxX - frameWidth >= newX) ? newX : maxX - frameWidth;
        } else {
            frameX = -margin;
        }
        // 尺寸校验：限制在最小值与最大值之间，步进模式下按 10 取整
        if (newW < minX) {
            // minX and maxX serve as the lower and upper width limits.
            newW = minX;
        } else if (newW > maxX) {
            newW = maxX;
        }
        if (maxX - frameX >= newW) {
            // Step mode rounds the inner width to the nearest 10: newW 257 with margin 10 gives
            // (237 + 5) / 10 * 10 + 20 = 260. The width stays unchanged if the new one would not
            // fit to the right of frameX.
            frameWidth = isFrameStep ? ((newW - margin * 2 + 5) / 10) * 10 + margin * 2 : newW;
        }

        if (maxY - frameHeight >= -margin && newY >= -margin) {
            // Same clamping as for X, against maxY and the current height.
            frameY = (maxY - frameHeight >= newY) ? newY : maxY - frameHeight;
        } else {
            frameY = -margin;
        }
        if (newH < minY) {
            newH = minY;
        } else if (newH > maxY) {
            newH = maxY;
        }
        if (maxY - frameY >= newH) {
            frameHeight = isFrameStep ? ((newH - margin * 2 + 5) / 10) * 10 + margin * 2 : newH;
        }
    }

    /**
     * @param frame 帧率
     */
    public static void setFramePerSecond(int frame) {
        // Negative input means the default of 12. Otherwise the rate is clamped to 5–50, so 3
        // becomes 5 and 60 becomes 50.
        if (frame < 0) {
            frame = 12;
        } else if (frame < 5) {
            frame = 5;
        } else if (frame > 50) {
            frame = 50;
        }
        framePerSecond = frame;
    }

    public static CharSequence copyTextToClipboard(View view) {
        try {
            // A view that is not a TextView throws here and the catch swallows it. Every path
            // returns null.
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (StringHelper.isBlank(text)) return null;

            Context context = textView.getContext().getApplicationContext();
            Object object = context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (object instanceof ClipboardManager) {
                ((ClipboardManager) object).setPrimaryClip(ClipData.newPlainText("text", text));
                // The toast shows the R.string.ab text joined with the copied text.
                CharSequence hint = TextFormat.joinLines(context.getString(R.string.ab), text);
                Toast.makeText(context, hint, Toast.LENGTH_LONG).show();
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    // boxSize 或 itemSize 为负时返回 0；available 为负时返回两者差的一半
    public static int computeCenterOffset(int available, int boxSize, int itemSize) {
        if (boxSize < 0 || itemSize < 0) return 0;

        // With available 500, box 100 and item 40 the result is 500 - 70 = 430. With available -1
        // it is (100 - 40) / 2 = 30.
        return (available < 0) ? (boxSize - itemSize) / 2 : available - (boxSize + itemSize) / 2;
    }

    public static Bitmap drawableToBitmap(Context context, int resId) {
        if (context == null) return null;
        Drawable drawable = context.getDrawable(resId);
        if (drawable == null) return null;
        // Uses the drawable's intrinsic size, so the drawable needs a positive intrinsic width and
        // height; createBitmap rejects sizes of 0 or less.
        int width = drawable.getIntrinsicWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // 保存帧信息
    public static void saveFrameSettings(Context context) {
        if (context == null) return;

        SharedPreferences.Editor editor = context.getSharedPreferences("PREFERENCE_FILE", Context.MODE_PRIVATE).edit();
        editor.putInt("PREFERENCE_FRAME_X", frameX);
        editor.putInt("PREFERENCE_FRAME_Y", frameY);
        editor.putInt("PREFERENCE_FRAME_WIDTH", frameWidth);
        editor.putInt("PREFERENCE_FRAME_HEIGHT", frameHeight);
        editor.putInt("PREFERENCE_FRAME_PER_SECOND", framePerSecond);
        editor.putBoolean("PREFERENCE_IS_FRAME_STEP", isFrameStep);
        editor.putBoolean("PREFERENCE_IS_FRAME_LIMIT", isFrameLimit);
        editor.putBoolean("PREFERENCE_IS_FRAME_FLOAT", isFrameFloat);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void updateBounds() {
        // The margin is added on both sides, and the toolbar height is subtracted unless the frame
        // floats. For example, content 1080 x 1920 with margin 10 and toolbar 100 gives maxX 1100
        // and maxY 1840, or 1940 when floating.
        maxX = contentWidth + margin * 2;
        int top = toolbarHeight;
        if (isFrameFloat) {
            top = 0;
        }
        maxY = contentHeight + margin * 2 - top;
    }

    public static void showToast(Context context, String message, Object content) {
        // A null message shows nothing. Non-null content is joined after the message using its
        // toString().
        if (message == null) return;

        CharSequence text = message;
        if (content != null) {
            text = TextFormat.joinLines(message, content.toString());
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}

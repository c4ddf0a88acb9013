/*
 * Draws a dashed, movable and resizable capture frame in its own overlay window and turns touches
 * on it into moves, resizes, minimizing and recording starts. The frame geometry and recording
 * options live in static FrameSettings fields, which the constructor loads from the
 * PREFERENCE_FILE preferences and the touch handlers rewrite. A press picks a zone with
 * hitTestHandle and stores it in touchMode. Moves then call moveFrame or resizeFrame, which update
 * FrameSettings and, through the OverlayController, the windows, and a lift on a corner zone acts
 * before touchMode returns to 0. onMeasure and onDraw both read touchMode and minimized, so the
 * handlers follow changes with requestLayout or invalidate.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.camera.AppIntents;
import app.camera.FrameSettings;
import app.camera.ScreenRecorder;

import com.selmevan.screentogif.R;
import com.selmevan.screentogif.RecordActivity;

public final class OverlayView extends View {
    /**
     * Set through setOverlayController. While it is null, moves and resizes change only
     * FrameSettings and the minimize toggle does nothing.
     */
    public OverlayController controller;
    public boolean minimized;
    /**
     * Side of the square touch zones along the frame's edges and corners, and also the side of the
     * whole view when minimized.
     */
    public int handleSize;
    public int dashLength;
    /**
     * Differences, taken at ACTION_DOWN, between the frame's x, y, width and height and the raw
     * touch position. Adding the current raw position back keeps the moved edge at the same
     * distance from the finger.
     */
    public float dragOffsetX, dragOffsetY, dragOffsetRight, dragOffsetBottom;
    /**
     * 0 when no gesture is active, otherwise the zone code that hitTestHandle returned at
     * ACTION_DOWN.
     */
    public int touchMode;
    public Paint paint;
    public DashPathEffect dashEffect;
    public DashPathEffect alternateDashEffect;
    public int frameColor;
    public int shadowColor;
    /**
     * Set through setRecording. While it is true, onDraw stops after the border and draws no
     * icons.
     */
    public boolean recording;
    // Icons for the top-left handle, chosen by the minimized state. They are
    // decoded once in the constructor and reused in onDraw.
    public Bitmap minimizedIcon;
    public Bitmap expandedIcon;
    // Handles drawn on the frame edges while it is dragged or resized, and the
    // icons of the other three corners. Also decoded once in the constructor.
    public Bitmap bottomEdgeHandle;
    public Bitmap topEdgeHandle;
    public Bitmap leftEdgeHandle;
    public Bitmap rightEdgeHandle;
    public Bitmap topLeftIcon;
    public Bitmap topRightIcon;
    public Bitmap bottomLeftIcon;
    public Bitmap bottomRightIcon;

    public OverlayView(final Context context) {
        super(context);

        final Resources resources = getResources();

        // Load the frame geometry and recording options, falling back to the dimension resources.
        if (null != resources) {
            FrameSettings.toolbarHeight = resources.getDimensionPixelSize(R.dimen.s);
            FrameSettings.margin = resources.getDimensionPixelSize(R.dimen.p);
            // minX, minY and the default frame size each add margin twice, once per side, to a
            // dimension resource.
            FrameSettings.minX = FrameSettings.margin * 2 + resources.getDimensionPixelSize(R.dimen.u);
            FrameSettings.minY = FrameSettings.margin * 2 + resources.getDimensionPixelSize(R.dimen.k);
            final SharedPreferences preferences = context.getSharedPreferences("PREFERENCE_FILE", Context.MODE_PRIVATE);
            FrameSettings.frameX = preferences.getInt("PREFERENCE_FRAME_X", resources.getDimensionPixelSize(R.dimen.a));
            FrameSettings.frameY = preferences.getInt("PREFERENCE_FRAME_Y", resources.getDimensionPixelSize(R.dimen.n));
            FrameSettings.frameWidth = preferences.getInt("PREFERENCE_FRAME_WIDTH", FrameSettings.margin * 2 + resources.getDimensionPixelSize(R.dimen.o));
            FrameSettings.frameHeight = preferences.getInt("PREFERENCE_FRAME_HEIGHT", FrameSettings.margin * 2 + resources.getDimensionPixelSize(R.dimen.f));
            FrameSettings.framePerSecond = preferences.getInt("PREFERENCE_FRAME_PER_SECOND", 12);
            FrameSettings.isFrameStep = preferences.getBoolean("PREFERENCE_IS_FRAME_STEP", false);
            FrameSettings.isFrameLimit = preferences.getBoolean("PREFERENCE_IS_FRAME_LIMIT", true);
            FrameSettings.isFrameFloat = preferences.getBoolean("PREFERENCE_IS_FRAME_FLOAT", false);
        }

        // This runs even when resources is null, using whatever framePerSecond FrameSettings
        // already holds.
        FrameSettings.setFramePerSecond(FrameSettings.framePerSecond);

        if (null != resources) {
            handleSize = resources.getDimensionPixelSize(R.dimen.i);
            dashLength = resources.getDimensionPixelSize(R.dimen.q);
            /*
             * Decode the toolbar icons and handles once here so onDraw does not
             * have to. The returned bitmaps may be null; onDraw checks them.
             */
            minimizedIcon = FrameSettings.drawableToBitmap(context, R.drawable.aw);
            expandedIcon = FrameSettings.drawableToBitmap(context, R.drawable.mw);
            // Decode edge handle bitmaps and corner icons.
            leftEdgeHandle = FrameSettings.drawableToBitmap(context, R.drawable.jw);
            topEdgeHandle = FrameSettings.drawableToBitmap(context, R.drawable.fw);
            rightEdgeHandle = FrameSettings.drawableToBitmap(context, R.drawable.kw);
            bottomEdgeHandle = FrameSettings.drawableToBitmap(context, R.drawable.vw);
            topRightIcon = FrameSettings.drawableToBitmap(context, R.drawable.wb);
            bottomRightIcon = FrameSettings.drawableToBitmap(context, R.drawable.lb);
            bottomLeftIcon = FrameSettings.drawableToBitmap(context, R.drawable.bb);
            // Both patterns alternate dashes and gaps of dashLength. The second has phase
            // dashLength, so it starts one dash later and fills the first one's gaps: with
            // dashLength 8 the first covers 0–8 and 16–24, the second 8–16 and 24–32.
            dashEffect = new DashPathEffect(new float[]{dashLength, dashLength}, 0);
            alternateDashEffect = new DashPathEffect(new float[]{dashLength, dashLength}, dashLength);
            // Colours of the two dashed outlines of the frame, taken from the
            // application's color resources.
            frameColor = context.getColor(R.color.t);
            shadowColor = context.getColor(R.color.v);
            // paint exists only when resources was available, and onDraw returns early while it is
            // null.
            paint = new Paint();
            /*
             * The rectangles drawn around the frame are outlines, not filled areas,
             * and are drawn without anti-aliasing.
             */
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(FrameSettings.margin / 2.0f);
        }
    }

    public void setOverlayController(final OverlayController controller) {
        this.controller = controller;
    }

    /**
     * This only redraws. A size change also needs a layout pass, which the touch handler requests
     * after a lift.
     */
    public void setMinimizedMode(final boolean minimized) {
        this.minimized = minimized;
        invalidate();
    }

    public void setRecording(final boolean recording) {
        this.recording = recording;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (null == event) {
            return super.dispatchTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // For example, frameX 200 pressed at raw x 250 gives dragOffsetX -50, so at raw x
                // 320 the frame moves to x 270. Likewise, frameWidth 400 pressed at raw x 600
                // gives dragOffsetRight -200, so raw x 650 resizes the frame to width 450.
                dragOffsetX = FrameSettings.frameX - event.getRawX();
                dragOffsetY = FrameSettings.frameY - event.getRawY();
                dragOffsetRight = FrameSettings.frameWidth - event.getRawX();
                dragOffsetBottom = FrameSettings.frameHeight - event.getRawY();
                // The zone is tested in view coordinates against the current frame size.
                // requestLayout lets onMeasure enlarge the view to maxX by maxY now that touchMode
                // is non-zero.
                touchMode = hitTestHandle(event.getX(), event.getY());
                requestLayout();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The left and top edges move the frame along one axis only and the interior moves
                // it freely. The right edge, bottom edge and bottom-right corner resize it, and
                // the corner modes 2, 4 and 8 do nothing while moving.
                switch (touchMode) {
                    case 1:
                        moveFrame((int) (event.getRawX() + dragOffsetX), FrameSettings.frameY);
                        break;
                    case 3:
                        moveFrame(FrameSettings.frameX, (int) (event.getRawY() + dragOffsetY));
                        break;
                    case 5:
                        resizeFrame((int) (event.getRawX() + dragOffsetRight), FrameSettings.frameHeight);
                        break;
                    case 7:
                        resizeFrame(FrameSettings.frameWidth, (int) (event.getRawY() + dragOffsetBottom));
                        break;
                    case 9:
                        moveFrame((int) (event.getRawX() + dragOffsetX), (int) (event.getRawY() + dragOffsetY));
                        break;
                    case 6:
                        resizeFrame((int) (event.getRawX() + dragOffsetRight), (int) (event.getRawY() + dragOffsetBottom));
                        break;
                }
                // resizeFrame leaves the frame window untouched, so this redraw is what shows the
                // new outline, since onDraw reads the size from FrameSettings.
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A corner zone acts only if the lift lands in the same zone as the press, so
                // sliding off a corner drops its action. touchMode is cleared first so that
                // onMeasure and onDraw see no gesture.
                switch (touchMode) {
                    case 2:
                        this.touchMode = 0;
                        if (2 == hitTestHandle(event.getX(), event.getY())) {
                            final OverlayController controller = this.controller;
                            if (null != controller) {
                                // The toggle goes through controller.frameView and hides the panel
                                // with GONE while minimized. It applies only when both views are
                                // set.
                                final boolean minimized = !this.minimized;
                                final OverlayView frameView = controller.frameView;
                                if (null != frameView && null != controller.panelView) {
                                    frameView.setMinimizedMode(minimized);
                                    controller.panelView.setVisibility(minimized ? View.GONE : View.VISIBLE);
                                }
                            }
                        }
                        break;
                    case 4:
                        this.touchMode = 0;
                        if (4 == hitTestHandle(event.getX(), event.getY())) {
                            final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
                            // Ignored while a recording is running. timeOffset is
                            // 5,000,000,000 ns here, that is 5 s, against 1 s for the quick task
                            // below.
                            if (!recorder.isRecording()) {
                                FrameSettings.saveFrameSettings(getContext());
                                // Frame settings are saved and every recorder field is set before
                                // RecordActivity is launched as the last step.
                                recorder.sink = recorder.new DelayedRecordTask();
                                recorder.timeOffset = 5000000000L;
                                recorder.cancelled = false;
                                AppIntents.startTaskActivity(getContext(), RecordActivity.class);
                            }
                        }
                        break;
                    case 8:
                        this.touchMode = 0;
                        if (8 == hitTestHandle(event.getX(), event.getY())) {
                            final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
                            if (!recorder.isRecording()) {
                                FrameSettings.saveFrameSettings(getContext());
                                recorder.sink = recorder.new QuickRecordTask();
                                recorder.timeOffset = 1000000000L;
                                recorder.cancelled = false;
                                AppIntents.startTaskActivity(getContext(), RecordActivity.class);
                            }
                        }
                        break;
                    default:
                        this.touchMode = 0;
                        break;
                }
                // With touchMode back at 0, onMeasure shrinks the view to the frame size, or to a
                // handleSize square if the toggle just minimized it.
                requestLayout();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture acts on no handle, but the view is measured back as after a lift.
                this.touchMode = 0;
                requestLayout();
                return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Read the real display size and density.
        final Context context = getContext();
        if (null != context) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (null != windowManager) {
                final Display display = windowManager.getDefaultDisplay();
                if (null != display) {
                    final DisplayMetrics metrics = new DisplayMetrics();
                    display.getRealMetrics(metrics);
                    final int widthPixels = metrics.widthPixels;
                    // The cached display size is replaced only when both dimensions are positive.
                    // Otherwise the previous values stay, and updateBounds still runs.
                    if (widthPixels >= 1) {
                        final int heightPixels = metrics.heightPixels;
                        if (heightPixels >= 1) {
                            FrameSettings.densityDpi = metrics.densityDpi;
                            FrameSettings.contentWidth = widthPixels;
                            FrameSettings.contentHeight = heightPixels;
                        }
                    }
                }
            }
        }
        FrameSettings.updateBounds();
        if (minimized) {
            setMeasuredDimension(handleSize, handleSize);
        } else {
            // During a gesture the view is measured to FrameSettings.maxX by maxY, and at rest to
            // the frame size.
            if (touchMode == 0) {
                setMeasuredDimension(FrameSettings.frameWidth, FrameSettings.frameHeight);
            } else {
                setMeasuredDimension(FrameSettings.maxX, FrameSettings.maxY);
            }
        }
    }

    /**
     * Splits the frame into zones of width handleSize. The left column gives 2 at the top, 8 at
     * the bottom and 1 between, and the right column gives 4, 6 and 5. The middle column gives 3
     * at the top, 7 at the bottom and 9 elsewhere. Corners take priority over edges because the
     * column is chosen first.
     */
    public int hitTestHandle(final float x, final float y) {
        final int touchMode;
        final int handleSize = this.handleSize;
        if (x < handleSize) {
            if (y < handleSize) {
                touchMode = 2;
            } else {
                touchMode = y > FrameSettings.frameHeight - handleSize ? 8 : 1;
            }
        } else if (x > FrameSettings.frameWidth - handleSize) {
            if (y < handleSize) {
                touchMode = 4;
            } else {
                touchMode = y > FrameSettings.frameHeight - handleSize ? 6 : 5;
            }
        } else if (y < handleSize) {
            touchMode = 3;
        } else {
            // The bottom band doubles once the frame is taller than 12 handles. With handleSize
            // 48, height 700 exceeds 576, so y above 604 gives 7, while height 500 keeps the band
            // at 48 and needs y above 452.
            touchMode = y > FrameSettings.frameHeight - (FrameSettings.frameHeight > handleSize * 12 ? handleSize * 2 : handleSize) ? 7 : 9;
        }
        return touchMode;
    }

    public void moveFrame(final int x, final int y) {
        // updateFrameRect decides the stored position, so the window is placed from FrameSettings
        // afterwards rather than from x and y.
        FrameSettings.updateFrameRect(x, y, FrameSettings.frameWidth, FrameSettings.frameHeight);
        if (null != controller) {
            final OverlayView frameView = controller.frameView;
            if (null != frameView) {
                final WindowManager.LayoutParams viewParams = controller.viewParams;
                if (null != viewParams) {
                    viewParams.x = FrameSettings.frameX;
                    viewParams.y = FrameSettings.frameY;
                    try {
                        controller.windowManager.updateViewLayout(frameView, viewParams);
                    } catch (Throwable ignored) {
                    }
                }
            }
            // The panel follows even when viewParams is null or the frame window update failed.
            controller.updatePanelLayout(FrameSettings.frameX, FrameSettings.frameY, FrameSettings.frameWidth, FrameSettings.frameHeight);
        }
    }

    public void resizeFrame(final int width, final int height) {
        // Only the panel is repositioned. The frame window keeps its params, and the new size
        // shows through onMeasure and onDraw.
        FrameSettings.updateFrameRect(FrameSettings.frameX, FrameSettings.frameY, width, height);
        if (null != controller) {
            controller.updatePanelLayout(FrameSettings.frameX, FrameSettings.frameY, FrameSettings.frameWidth, FrameSettings.frameHeight);
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (null == paint) {
            return;
        }
        // Inset of the outline rectangle from the view bounds.
        final float borderWidth = FrameSettings.margin / 5f;
        // When minimized, the outline wraps only the handleSize square.
        final float right = (minimized ? handleSize : FrameSettings.frameWidth) - borderWidth;
        final float bottom = (minimized ? handleSize : FrameSettings.frameHeight) - borderWidth;
        // Frame border: two dashed outlines with offset phases and different colours.
        paint.setPathEffect(alternateDashEffect);
        paint.setColor(shadowColor);
        canvas.drawRect(borderWidth, borderWidth, right, bottom, paint);
        paint.setPathEffect(dashEffect);
        paint.setColor(frameColor);
        canvas.drawRect(borderWidth, borderWidth, right, bottom, paint);

        if (recording) {
            return;
        }

        // Skip drawing the icons if the minimized/expanded bitmaps are missing
        // or recycled.
        if (null == minimizedIcon || minimizedIcon.isRecycled()) {
            return;
        }
        if (null == expandedIcon || expandedIcon.isRecycled()) {
            return;
        }
        // Draw the top-left handle icon depending on the minimized state.
        final Bitmap iconBitmap = minimized ? minimizedIcon : expandedIcon;
        final int iconPadLeft = FrameSettings.computeCenterOffset(-1, handleSize, iconBitmap.getWidth());
        final int iconPadTop = FrameSettings.computeCenterOffset(-1, handleSize, iconBitmap.getHeight());
        canvas.drawBitmap(iconBitmap, iconPadLeft, iconPadTop, paint);

        if (!minimized) {
            // Draw the other three corner icons; skip them if any is missing.
            if (null == topRightIcon || topRightIcon.isRecycled()) return;
            if (null == bottomRightIcon || bottomRightIcon.isRecycled()) return;
            if (null == bottomLeftIcon || bottomLeftIcon.isRecycled()) return;
            int padLeft, padTop;
            // Top-right icon
            padLeft = FrameSettings.computeCenterOffset(FrameSettings.frameWidth, handleSize, topRightIcon.getWidth());
            padTop = FrameSettings.computeCenterOffset(-1, handleSize, topRightIcon.getHeight());
            canvas.drawBitmap(topRightIcon, padLeft, padTop, paint);
            // Bottom-right icon
            padLeft = FrameSettings.computeCenterOffset(FrameSettings.frameWidth, handleSize, bottomRightIcon.getWidth());
            padTop = FrameSettings.computeCenterOffset(FrameSettings.frameHeight, handleSize, bottomRightIcon.getHeight());
            canvas.drawBitmap(bottomRightIcon, padLeft, padTop, paint);
            // Bottom-left icon
            padLeft = FrameSettings.computeCenterOffset(-1, handleSize, bottomLeftIcon.getWidth());
            padTop = FrameSettings.computeCenterOffset(FrameSettings.frameHeight, handleSize, bottomLeftIcon.getHeight());
            canvas.drawBitmap(bottomLeftIcon, padLeft, padTop, paint);

            // While the frame is being dragged or resized, draw the handles
            // centred on its four edges. Skip them if any handle bitmap is missing.
            if (touchMode != 0 && touchMode != 2 && touchMode != 4 && touchMode != 8) {
                if (null == leftEdgeHandle || leftEdgeHandle.isRecycled()) return;
                if (null == topEdgeHandle || topEdgeHandle.isRecycled()) return;
                if (null == rightEdgeHandle || rightEdgeHandle.isRecycled()) return;
                if (null == bottomEdgeHandle || bottomEdgeHandle.isRecycled()) return;
                padLeft = FrameSettings.computeCenterOffset(-1, handleSize, leftEdgeHandle.getWidth());
                padTop = FrameSettings.computeCenterOffset(-1, FrameSettings.frameHeight, leftEdgeHandle.getHeight());
                canvas.drawBitmap(leftEdgeHandle, padLeft, padTop, paint);
                padLeft = FrameSettings.computeCenterOffset(-1, FrameSettings.frameWidth, topEdgeHandle.getWidth());
                padTop = FrameSettings.computeCenterOffset(-1, handleSize, topEdgeHandle.getHeight());
                canvas.drawBitmap(topEdgeHandle, padLeft, padTop, paint);
                padLeft = FrameSettings.computeCenterOffset(FrameSettings.frameWidth, handleSize, rightEdgeHandle.getWidth());
                padTop = FrameSettings.computeCenterOffset(-1, FrameSettings.frameHeight, rightEdgeHandle.getHeight());
                canvas.drawBitmap(rightEdgeHandle, padLeft, padTop, paint);
                padLeft = FrameSettings.computeCenterOffset(-1, FrameSettings.frameWidth, bottomEdgeHandle.getWidth());
                padTop = FrameSettings.computeCenterOffset(FrameSettings.frameHeight, handleSize, bottomEdgeHandle.getHeight());
                canvas.drawBitmap(bottomEdgeHandle, padLeft, padTop, paint);
            }
        }
    }
}

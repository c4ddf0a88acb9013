/*
 * Collects raw frame files from the app's external "RAW" directory, shows the selected frame in a
 * large preview with its file details, and lets the user reorder, delete, mark, re-time and
 * range-select frames before encoding them into a GIF or PNG file. Frame data lives in the static
 * FrameAdapter.INSTANCE, which initState fills and which every listener edits before calling
 * notifyDataSetChanged, updateInfo, updateMenu and setToolbarVisible to bring the views back in
 * step. Encoding on the static encodeThread and the similarity searches run off the main thread
 * and report back through PlaybackHandler messages, which also drive the stepwise auto scroll
 * started from the edge views. Image loading through ImageLoader.instance is paused while the list
 * or a finger moves and resumed when the movement ends.
 */
package com.selmevan.screentogif;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AboutDialog;
import app.frames.Frame;
import app.frames.FrameAdapter;
import app.camera.ActivityStack;
import app.camera.AppIntents;
import app.camera.FileExtensions;
import app.camera.FrameSettings;
import app.camera.StoragePermissionHelper;
import app.camera.StringHelper;
import app.camera.TextFormat;
import image.gif.encoder.GifEncoder;
import image.gif.encoder.Placeholder;
import app.image.palette.png.PngWriter;
import app.image.loader.ImageLoader;
import app.image.task.ImageSimilarityTask;
import app.image.task.PaletteBuildTask;
import app.ui.progress.InflatedAlertDialog;
import app.ui.progress.LoadingDialog;
import app.ui.progress.PreviewView;
import app.ui.progress.ProgressDialog;
import app.ui.MoveItemRunnable;
import app.ui.RemoveItemRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds no frame data of its own: the list, selection and range sit in FrameAdapter.INSTANCE and
 * the running encoder in the static encodeThread, so both outlive a recreated activity and are
 * picked up again by the next instance in initState.
 */
public final class GalleryActivity extends Activity {
    // 动画编码线程
    public static PaletteBuildTask encodeThread;
    // 帧消息处理器
    public final PlaybackHandler handler = new PlaybackHandler();
    // 预览布局
    public PreviewView previewView;
    // 工具条布局
    public Toolbar toolbar;
    // 名称文本视图
    public TextView nameText;
    // 路径文本视图
    public TextView pathText;
    // 大小文本视图
    public TextView sizeText;
    // 日期文本视图
    public TextView dateText;
    // 尺寸文本视图
    public TextView dimensionText;
    // 缩略图视图
    public ImageView thumbnailView;
    // 预览容器布局
    public FrameLayout container;
    // 底栏工具布局
    public View bottomBar;
    // 信息布局
    public View infoView;
    // 左侧预览边沿布局
    public View leftEdge;
    // 右侧预览边沿布局
    public View rightEdge;
    // 底栏缩略列表
    public RecyclerView recyclerView;
    // 列表布局管理器
    public LinearLayoutManager layoutManager;
    // 底栏列表拖动帮助器
    public ItemTouchHelper itemTouchHelper;
    // 输出文件描述对象
    public File outputFile;
    // 动画输出格式
    public String outputMime;
    // 状态对话框
    public ProgressDialog progressDialog;
    // 排队对话框
    public LoadingDialog pendingDialog;
    // 关于应用对话框
    public InflatedAlertDialog aboutDialog;

    /**
     * Builds the view tree, then hands the shared adapter this instance's inflater, highlight
     * drawable and listeners, and finally lets initState either scan the frame directory or
     * restore the saved screen state.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Paired with ActivityStack.removeActivity in onDestroy, so the stack holds this instance
        // exactly while it is alive.
        ActivityStack.addActivity(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.d);
        // 创建预览布局
        this.previewView = new PreviewView(this);
        // Tapping the preview and tapping the container around it both toggle the toolbar and
        // bottom bar.
        this.previewView.setOnClickListener(new ToggleBarClickListener());
        // 创建预览容器布局
        this.container = findViewById(R.id.o);
        // Index 0 makes the preview the first child, so FrameLayout draws it beneath every view
        // the layout already placed in the container, such as the edge views and bars.
        this.container.addView(this.previewView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // A second, separate listener instance covers taps on the container area the preview does
        // not fill.
        this.container.setOnClickListener(new ToggleBarClickListener());
        // 创建工具条视图
        this.toolbar = findViewById(R.id.t);
        this.toolbar.inflateMenu(R.menu.j);
        this.toolbar.setNavigationOnClickListener(new NavigationClickListener());
        this.toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());
        // 创建名称文本视图
        this.nameText = findViewById(R.id.i);
        this.nameText.setClickable(true);
        this.nameText.setLongClickable(true);
        this.nameText.setOnLongClickListener(new TextLongClickListener());
        // 创建路径文本视图
        this.pathText = findViewById(R.id.u);
        this.pathText.setClickable(true);
        this.pathText.setLongClickable(true);
        this.pathText.setOnLongClickListener(new TextLongClickListener());
        // 创建大小文本视图
        this.sizeText = findViewById(R.id.f);
        // 创建时间文本视图
        this.dateText = findViewById(R.id.g);
        // 创建尺寸文本视图
        this.dimensionText = findViewById(R.id.h);
        // 创建缩略图视图
        this.thumbnailView = findViewById(R.id.in);
        // 创建信息布局
        this.infoView = findViewById(R.id.r);
        // 创建缩略列表
        this.recyclerView = findViewById(R.id.fn);
        // The list sits inside the bottom bar, so its scrolling is not passed on to any scrolling
        // parent.
        this.recyclerView.setNestedScrollingEnabled(false);
        // Pauses image loading while the list is moving and resumes it once the list is idle.
        this.recyclerView.addOnScrollListener(new ScrollStateListener());
        // A horizontal, non-reversed layout: position 0 is at the left, which the edge views and
        // snapScrollPosition rely on when they step positions up and down.
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The adapter is the static INSTANCE, so its frames, selection and range stay in place
        // across a configuration change, and only the view state is saved in the bundle.
        this.recyclerView.setAdapter(FrameAdapter.INSTANCE);
        // 创建底栏列表拖动交换帮助器
        this.itemTouchHelper = new ItemTouchHelper(new FrameTouchCallback());
        // Enables dragging frames sideways to reorder them and swiping them up or down to remove
        // them, both handled by FrameTouchCallback.
        this.itemTouchHelper.attachToRecyclerView(this.recyclerView);
        // 创建底栏工具布局
        this.bottomBar = findViewById(R.id.un);
        // Dragging a finger across the bottom bar scrolls the list by whole positions rather than
        // by pixels; see snapScrollPosition.
        this.bottomBar.setOnTouchListener(new ScrollTouchListener());
        // 创建预览边沿滚动布局
        this.leftEdge = findViewById(R.id.sn);
        // Holding the left edge steps the list toward position 0, holding the right edge steps it
        // toward the end, until the finger lifts.
        this.leftEdge.setOnTouchListener(new PlayTouchListener(false));
        this.rightEdge = findViewById(R.id.hn);
        this.rightEdge.setOnTouchListener(new PlayTouchListener(true));
        // 配置帧适配器
        final FrameAdapter adapter = FrameAdapter.INSTANCE;
        final FrameClickListener clickListener = new FrameClickListener();
        final FrameLongClickListener longClickListener = new FrameLongClickListener();
        // Each onCreate overwrites these adapter fields, so after a recreate the adapter's
        // inflater and listeners refer to the newest activity.
        adapter.inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Red is kept as the highlight colour if the resource lookup throws for any reason.
        int markColor = Color.RED;
        try {
            markColor = this.getResources().getColor(R.color.i);
        } catch (Throwable e) {
        }
        adapter.highlightDrawable = new ColorDrawable(markColor);
        adapter.clickListener = clickListener;
        adapter.longClickListener = longClickListener;
        // 初始化或恢复状态
        this.initState(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        // Dialogs still showing when the activity goes away are dismissed here so their windows do
        // not outlive it.
        this.dismissProgressDialog();
        if (this.aboutDialog != null) {
            this.aboutDialog.dismiss();
            this.aboutDialog = null;
        }
        ActivityStack.removeActivity(this);
        // Drops every pending message and runnable on this handler: queued auto-scroll steps, the
        // delayed encoding start from the permission callback and the delayed refresh posted by
        // clearView. The encoder thread is left running.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // When the activity is finishing, the loader is configured again and MainActivity is
        // started as the next screen; when it is only going to the background, loading is paused
        // until onResume.
        if (this.isFinishing()) {
            ImageLoader.instance.configure(this);
            AppIntents.startTaskActivity(this, MainActivity.class);
        } else {
            ImageLoader.instance.paused = true;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Counterpart of the pause set in onPause and by the touch and scroll listeners.
        ImageLoader.instance.resume();
    }

    /**
     * Saves only view state and the output target; the frames themselves stay in
     * FrameAdapter.INSTANCE. The keys are read back in the restore branch of initState.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        if (outState == null) {
            super.onSaveInstanceState(null);
            return;
        }
        // File is Serializable, so the chosen output path survives a recreate and the ma menu item
        // and a pending permission result can still use it.
        outState.putSerializable("STATUS_PREVIOUS_FILE", this.outputFile);
        outState.putString("STATUS_PREVIOUS_MIME", this.outputMime);
        outState.putBoolean("STATUS_TOOLBAR_VISIBLE", this.isToolbarVisible());
        outState.putBoolean("STATUS_INFO_VISIBLE", this.isInfoVisible());
        // A constant false; initState reads this key back and discards the value.
        outState.putBoolean("STATUS_MARK_VISIBLE", false);
        // Records whether an encode was still running, so the restored activity knows to reattach
        // and show the progress dialog again.
        outState.putBoolean("STATUS_PROGRESS_ENCODE_DIALOG_SHOWING",
                (encodeThread == null ? false : encodeThread.isAlive()));
        super.onSaveInstanceState(outState);
    }

    /**
     * Back works in steps: with the bars hidden it shows them; with the bars and the info panel
     * shown it hides the panel; only with the bars shown and the panel hidden does the default
     * back action run.
     */
    @Override
    public final void onBackPressed() {
        if (this.isToolbarVisible()) {
            if (this.isInfoVisible()) {
                this.setInfoVisible(false);
            } else {
                super.onBackPressed();
            }
        } else {
            this.setToolbarVisible(true);
        }
    }

    /**
     * Only request code 101 is handled. The helper is asked again with false; if that returns
     * true, encoding starts 20 ms later on the handler, after this callback has returned.
     */
    @Override
    public final void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (StoragePermissionHelper.requestStoragePermission(this, false)) {
                this.handler.postDelayed(new Runnable() {
                    public final void run() {
                        // Reads outputFile and outputMime when the runnable runs, so it encodes to
                        // the target chosen by the toolbar menu before the permission request.
                        startEncoding(GalleryActivity.this, outputFile, outputMime);
                    }
                }, 20L);
            }
        }
    }

    /**
     * Also called with null by the reset menu item, which rebuilds the list from the files on disk
     * and drops every in-memory edit such as reordering, removals and appended copies.
     */
    public final void initState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // 停止悬浮窗服务
            try {
                // A failure to stop the overlay service is ignored; the finally block makes sure
                // the loader is configured either way.
                this.stopService(new Intent(this, OverlayService.class));
            } catch (Throwable e) {
            } finally {
                ImageLoader.instance.configure(this);
            }
            // 读取缓存帧文件
            final FrameAdapter adapter = FrameAdapter.INSTANCE;
            // getExternalFilesDir returns null when external storage is unavailable; the adapter
            // is then left as it was.
            final File directory = this.getExternalFilesDir("RAW");
            if (directory != null) {
                // File.list returns null on an I/O error or when the path is not a directory,
                // which also leaves the adapter untouched.
                final String[] names = directory.list();
                if (names != null) {
                    // Sorting by name fixes the frame order. Because the timestamp comes first,
                    // this matches time order only while all timestamps have the same number of
                    // digits: "9_..." sorts after "10_...".
                    Arrays.sort(names);
                    final ArrayList<Frame> frames = new ArrayList<>();
                    int width = -1;
                    int height = -1;
                    // 文件名由下划线分隔的数字组成，所有帧的宽高须与第一个有效帧一致
                    for (int index = 0; index < names.length; index++) {
                        final String name = names[index];
                        // Names without the ".raw" extension, as returned by the helper, are
                        // skipped, and so are null entries.
                        if (name == null || !".raw".equals(FileExtensions.getFileExtension(name, true))) {
                            continue;
                        }
                        int start = 0;
                        int end = name.indexOf('_', start);
                        if (end < 0) {
                            continue;
                        }
                        long timestamp = -1L;
                        // Any parse failure, including a value too large for a long, leaves -1, so
                        // the name is skipped like one with a negative timestamp.
                        try {
                            timestamp = Long.parseLong(name.substring(start, end), 10);
                        } catch (Throwable e) {
                        }
                        if (timestamp < 0L) {
                            continue;
                        }
                        start = end + 1;
                        end = name.indexOf('_', start);
                        if (end < 0) {
                            continue;
                        }
                        // A negative result, including the -1 fallback passed in, rejects the
                        // name.
                        final int frameWidth = StringHelper.parseIntOrDefault(name.substring(start, end), -1);
                        if (frameWidth < 0) {
                            continue;
                        }
                        // The first name that gets this far fixes the width; later names with any
                        // other width are skipped.
                        if (width != frameWidth) {
                            if (width >= 0) {
                                continue;
                            }
                            width = frameWidth;
                        }
                        start = end + 1;
                        end = name.indexOf('_', start);
                        if (end < 0) {
                            continue;
                        }
                        final int frameHeight = StringHelper.parseIntOrDefault(name.substring(start, end), -1);
                        if (frameHeight < 0) {
                            continue;
                        }
                        // Same rule as for the width: the first accepted height fixes it for every
                        // later frame.
                        if (height != frameHeight) {
                            if (height >= 0) {
                                continue;
                            }
                            height = frameHeight;
                        }
                        start = end + 1;
                        // The delay field runs up to the first dot after it rather than to an
                        // underscore.
                        end = name.indexOf('.', start);
                        if (end < 0) {
                            continue;
                        }
                        int delay = StringHelper.parseIntOrDefault(name.substring(start, end), -1);
                        if (delay < 0) {
                            continue;
                        }
                        // Delay text shorter than 8 characters is multiplied by 10: "5" gives 50
                        // and "12" gives 120, while an 8-character text such as "00000050" stays
                        // 50.
                        if (end - start < 8) {
                            delay *= 10;
                        }
                        final File file = new File(directory, name);
                        // Excludes entries that have a matching name but are not regular files,
                        // such as directories.
                        if (file.isFile()) {
                            // The index is the position in the sorted name array, counting skipped
                            // names, so indexes of accepted frames can have gaps.
                            frames.add(new Frame(index, file, frameWidth, frameHeight, timestamp, delay, false));
                        }
                    }
                    // The list is replaced as a whole, so marks, ranges and reorderings from
                    // before are gone.
                    adapter.frames = frames;
                    // The adapter's frameWidth and frameHeight hold the shared frame size. They stay
                    // -1 when no frame was accepted, and startEncoding then refuses to run.
                    adapter.frameWidth = width;
                    adapter.frameHeight = height;
                    // Selection goes back to the first frame and the range start and end go back
                    // to -1, meaning no range.
                    adapter.selectedIndex = 0;
                    adapter.rangeStart = -1;
                    adapter.rangeEnd = -1;
                    adapter.notifyDataSetChanged();
                }
            }
            // 显示工具栏
            this.setToolbarVisible(true);
            // 更新工具栏菜单
            this.updateMenu();
            // 重置信息布局
            this.setInfoVisible(false);
            // 更新信息布局
            this.scrollToItem(this.updateInfo(), true);
        } else {
            this.outputFile = (File) savedInstanceState.getSerializable("STATUS_PREVIOUS_FILE");
            this.outputMime = savedInstanceState.getString("STATUS_PREVIOUS_MIME");
            // The toolbar is made visible before updateMenu runs so the menu reflects the restored
            // frame count; a missing key shows the bars.
            this.setToolbarVisible(savedInstanceState.getBoolean("STATUS_TOOLBAR_VISIBLE", true));
            // 更新工具栏菜单
            this.updateMenu();
            this.setInfoVisible(savedInstanceState.getBoolean("STATUS_INFO_VISIBLE", false));
            // The saved value is read and not used.
            savedInstanceState.getBoolean("STATUS_MARK_VISIBLE", false);
            // 更新信息布局
            this.scrollToItem(this.updateInfo(), true);
            // 生成动画显示排队状态对话框
            if ((encodeThread != null && encodeThread.isAlive()) && savedInstanceState
                    .getBoolean("STATUS_PROGRESS_ENCODE_DIALOG_SHOWING", false)) {
                encodeThread.handler = this.handler;
                // The new dialog starts at the thread's current progress instead of zero.
                this.showEncodeProgress(encodeThread.progress, encodeThread.itemCount);
            }
        }
    }

    /**
     * Safe to call repeatedly: the field is cleared after dismissing, so a second call returns at
     * once.
     */
    public final void dismissProgressDialog() {
        if (this.progressDialog == null) {
            return;
        }
        this.progressDialog.dismiss();
        this.progressDialog = null;
    }

    /**
     * True for a null file and for a path that is absent or is not a regular file, such as a
     * directory.
     */
    public final boolean isMissingFile(final File file) {
        return !(file != null && file.isFile());
    }

    /**
     * For GIF and PNG, mime compared without case, the file must exist, otherwise a long toast
     * shows the message and the path and nothing opens. Any other mime, null included, opens
     * AnimationActivity with no extras, which the ca menu item uses.
     */
    public final void openAnimation(final File path, final String mime) {
        Intent intent;
        if ("image/gif".equalsIgnoreCase(mime) || "image/png".equalsIgnoreCase(mime)) {
            if (this.isMissingFile(path)) {
                CharSequence message = this.getString(R.string.xb);
                if (path != null) {
                    message = TextFormat.joinLines(message, path.getPath());
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            intent = new Intent(this, AnimationActivity.class);
            // Foreground is reported as true when there is no container or the container is
            // currently shown on screen.
            intent.putExtra("STATUS_ANIMATION_FOREGROUND", (this.container == null || this.container.isShown()));
            intent.putExtra("STATUS_ANIMATION_PATH", path.getPath());
            intent.putExtra("STATUS_ANIMATION_MIME", mime);
        } else {
            intent = new Intent(this, AnimationActivity.class);
        }
        AppIntents.startActivitySafely(this, intent);
    }

    /**
     * Fills the toolbar title, the info texts and the preview for the frame at the adapter's
     * selected index and returns that index, which callers pass on to scrollToItem. If any of
     * these views is missing, nothing changes but the index is still returned.
     */
    public final int updateInfo() {
        FrameAdapter adapter = FrameAdapter.INSTANCE;
        int position = adapter.selectedIndex;
        if (!(this.toolbar == null || this.nameText == null ||
                this.pathText == null || this.sizeText == null ||
                this.dateText == null || this.dimensionText == null ||
                this.previewView == null || this.thumbnailView == null)) {
            Frame info = adapter.getFrame(position);
            // A frame whose file is gone falls to the else branch, which clears every text and
            // both images instead of showing stale details.
            if (info != null && !this.isMissingFile(info.file)) {
                this.toolbar.setTitle(info.file.getName());
                this.nameText.setText(info.file.getName());
                this.pathText.setText(info.file.getParent());
                this.sizeText.setText(TextFormat.formatFileSize(info.file.length()));
                this.dateText.setText(
                        TextFormat.formatDateTime(info.file.lastModified(), '-', ' ', ':'));
                this.dimensionText.setText(
                        TextFormat.joinPair(null, info.width, info.height, " x "));
                // The preview and the thumbnail get the same file path in one request to the
                // shared loader.
                ImageLoader.instance.submit(
                        this.previewView, this.thumbnailView, info.file.getPath(), 4, 1);
            } else {
                this.toolbar.setTitle(null);
                this.nameText.setText(null);
                this.pathText.setText(null);
                this.sizeText.setText(null);
                this.dateText.setText(null);
                this.dimensionText.setText(null);
                this.previewView.setImageDrawable(null);
                this.thumbnailView.setImageDrawable(null);
            }
        }
        return position;
    }

    /**
     * Showing the panel is refused, and it is set to GONE, when the selected frame or its file is
     * null. Calling setInfoVisible(isInfoVisible()) after an edit therefore rechecks this and
     * hides the panel if the selection no longer has a file.
     */
    public final void setInfoVisible(final boolean visible) {
        if (this.infoView == null) {
            return;
        }
        int visibility = View.GONE;
        if (visible) {
            final Frame info = FrameAdapter.INSTANCE.getFrame(FrameAdapter.INSTANCE.selectedIndex);
            if (info != null && info.file != null) {
                visibility = View.VISIBLE;
            }
        }
        this.infoView.setVisibility(visibility);
    }

    public final boolean isInfoVisible() {
        if (this.infoView == null) {
            return false;
        }
        return (this.infoView.getVisibility() == View.VISIBLE);
    }

    /**
     * With no frames the bottom bar is always hidden and the toolbar always stays visible, even
     * when hiding is asked for, so the menu stays reachable.
     */
    public final void setToolbarVisible(final boolean visible) {
        if (this.toolbar == null || this.bottomBar == null) {
            return;
        }
        final int frameCount = FrameAdapter.INSTANCE.getItemCount();
        if (visible) {
            this.toolbar.setVisibility(View.VISIBLE);
            this.bottomBar.setVisibility((frameCount > 0 ? View.VISIBLE : View.GONE));
        } else {
            // 没有帧时保留工具栏
            this.toolbar.setVisibility((frameCount > 0 ? View.GONE : View.VISIBLE));
            this.bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * True when either bar is visible. With zero frames the toolbar stays visible, so this stays
     * true and a tap on the preview keeps asking to hide.
     */
    public final boolean isToolbarVisible() {
        if (this.toolbar == null || this.bottomBar == null) {
            return false;
        }
        return (this.toolbar.getVisibility() == View.VISIBLE || this.bottomBar.getVisibility() == View.VISIBLE);
    }

    /**
     * The dialog cannot be cancelled by the user directly; its negative button runs
     * EncodeCancelListener. progress and max are the done and total frame counts, as given by
     * startEncoding and initState.
     */
    public final void showEncodeProgress(final int progress, final int max) {
        this.progressDialog = new ProgressDialog(this, false);
        this.progressDialog.setMessage(this.getString(R.string.mb));
        this.progressDialog.setProgress(progress, max);
        this.progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.jz), new EncodeCancelListener());
        this.progressDialog.show();
    }

    /**
     * Uses the toolbar without a null check, so it must only run after onCreate has set it. va, ca
     * and ya need at least two frames, st at least one, and ma an existing output file.
     */
    public final void updateMenu() {
        final int count = FrameAdapter.INSTANCE.getItemCount();
        final Menu menu = this.toolbar.getMenu();
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.va);
        if (item != null) {
            item.setVisible((count > 1));
        }
        item = menu.findItem(R.id.ca);
        if (item != null) {
            item.setVisible((count > 1));
        }
        item = menu.findItem(R.id.st);
        if (item != null) {
            item.setVisible((count > 0));
        }
        item = menu.findItem(R.id.ya);
        if (item != null) {
            item.setVisible((count > 1));
        }
        item = menu.findItem(R.id.ma);
        if (item != null) {
            item.setVisible(!this.isMissingFile(this.outputFile));
        }
    }

    /**
     * With immediate set, jumps straight to index. Otherwise it shifts the target one item past index
     * toward the nearer visible edge, so the neighbour also comes into view, then scrolls
     * smoothly. Example: with 10..15 visible, index 14 targets 15 and index 11 targets 10. The
     * target stays within 0..count-1.
     */
    public final void scrollToItem(final int index, final boolean immediate) {
        // Does nothing before the list has been created.
        if (this.recyclerView == null) {
            return;
        }
        if (immediate) {
            this.recyclerView.scrollToPosition(index);
        } else {
            int pos = index;
            if (this.layoutManager != null) {
                final int firstItem = this.layoutManager.findFirstVisibleItemPosition();
                // When nothing is laid out yet, either position is -1 and the index is used
                // unchanged.
                if (firstItem >= 0) {
                    final int lastItem = this.layoutManager.findLastVisibleItemPosition();
                    if (lastItem >= 0) {
                        final int left = Math.abs(firstItem - pos);
                        final int right = Math.abs(lastItem - pos);
                        // Taken when the index lies right of the first visible item and at least
                        // as close to the last one; the target then moves one right, unless that
                        // would pass the last frame.
                        if (pos > firstItem && left >= right) {
                            // 从左向右滚动
                            if (pos >= right || left > right) {
                                int count = FrameAdapter.INSTANCE.getItemCount();
                                if ((pos + 1) < count) {
                                    ++pos;
                                }
                            }
                        } else {
                            // 从右向左滚动
                            if ((pos - 1) > -1) {
                                --pos;
                            }
                        }
                    }
                }
            }
            // 平滑滚动到目标位置
            this.recyclerView.smoothScrollToPosition(pos);
        }
    }

    /**
     * Turns a horizontal finger movement in pixels into a whole-position change. Pixels per
     * position are width divided by the frame count, clamped to 1..5. Example: width 1000 and 50
     * frames give 20, clamped to 5; a movement of +23 pixels gives 23/5 = 4, so position 10
     * becomes 6, as the finger moving right scrolls back toward the start.
     */
    public static int snapScrollPosition(
            final GalleryActivity activity, int position, final int distance, final int width) {
        if (activity.recyclerView != null && width != 0) {
            final int itemCount = FrameAdapter.INSTANCE.getItemCount();
            final int maxIndex = (itemCount - 1);
            int speedLevel = (width / itemCount);
            if (speedLevel < 1) {
                speedLevel = 1;
            } else if (speedLevel > 5) {
                speedLevel = 5;
            }
            // Integer division drops remainders, so a movement smaller than the speed level yields
            // 0 and leaves the position as it was; the caller still moves lastX on, so these small
            // movements are not added up.
            final int scrollOffset = (distance / speedLevel);
            if (scrollOffset != 0) {
                // The result is clamped to 0..maxIndex and the list only scrolls when the position
                // really changes.
                int newPosition = (position - scrollOffset);
                if (newPosition < 0) {
                    newPosition = 0;
                } else if (newPosition > maxIndex) {
                    newPosition = maxIndex;
                }
                if (newPosition != position) {
                    activity.recyclerView.scrollToPosition(newPosition);
                }
                position = newPosition;
            }
        }
        return position;
    }

    /**
     * One step of the edge-held auto scroll: moves the list 4 positions toward the chosen end,
     * then queues a message 20 ms later that PlaybackHandler feeds back in here. Example with 30
     * frames, forward from 10: 14, 18, 22, 26, 29, then 29 is not below the last index 29 and the
     * chain stops.
     */
    public static void autoScroll(
            final GalleryActivity activity, final boolean next, final int position) {
        if (activity.layoutManager == null || activity.recyclerView == null) {
            return;
        }
        final int itemCount = FrameAdapter.INSTANCE.getItemCount();
        final int maxIndex = (itemCount - 1);
        final int speedLevel = 4;
        // A start at either end, or -1 when nothing is fully visible, only cancels pending steps
        // in both directions.
        if (position > 0 && position < maxIndex) {
            int newPosition;
            if (next) {
                // Removing the opposite direction's message first keeps at most one direction
                // queued at a time.
                activity.handler.removeMessages(PlaybackHandler.AUTO_SCROLL_PRE_FRAME);
                newPosition = ((position + speedLevel) > maxIndex ? maxIndex : (position + speedLevel));
                activity.recyclerView.scrollToPosition(newPosition);
                // The new position travels in arg1, which PlaybackHandler passes back; arg2
                // carries the same value.
                final Message m = activity.handler.obtainMessage(
                        PlaybackHandler.AUTO_SCROLL_NEXT_FRAME, newPosition, newPosition);
                activity.handler.sendMessageDelayed(m, 20L);
            } else {
                activity.handler.removeMessages(PlaybackHandler.AUTO_SCROLL_NEXT_FRAME);
                newPosition = ((position - speedLevel) < 0 ? 0 : (position - speedLevel));
                activity.recyclerView.scrollToPosition(newPosition);
                final Message m = activity.handler.obtainMessage(
                        PlaybackHandler.AUTO_SCROLL_PRE_FRAME, newPosition, newPosition);
                activity.handler.sendMessageDelayed(m, 20L);
            }
        } else {
            activity.handler.removeMessages(PlaybackHandler.AUTO_SCROLL_PRE_FRAME);
            activity.handler.removeMessages(PlaybackHandler.AUTO_SCROLL_NEXT_FRAME);
        }
    }

    /**
     * Starts encoding every frame in the adapter into outputFile. Nothing happens if there are no
     * frames, if the scan accepted no frame size (both stay -1) or if mime is neither GIF nor PNG
     * compared without case; no dialog is shown then.
     */
    public static void startEncoding(
            final GalleryActivity activity, final File outputFile, final String mime) {
        final FrameAdapter adapter = FrameAdapter.INSTANCE;
        final ArrayList<Frame> dataSet = adapter.frames;
        if (dataSet == null) {
            return;
        }
        final int width = adapter.frameWidth;
        if (width < 0) {
            return;
        }
        final int height = adapter.frameHeight;
        if (height < 0) {
            return;
        }
        if ("image/gif".equalsIgnoreCase(mime)) {
            final GifEncoder encoder = new GifEncoder(
                    width, height, 0, new Placeholder());
            // The GIF path passes 256 to the task where the PNG path passes -1; both tasks get the
            // frame list and the shared width and height.
            encodeThread = new PaletteBuildTask(
                    dataSet, outputFile, encoder, 256, width, height);
        } else if ("image/png".equalsIgnoreCase(mime)) {
            // The last argument is true only on SDK versions above M.
            final PngWriter encoder = new PngWriter(width, height, dataSet.size(), 0, 4,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
            encodeThread = new PaletteBuildTask(
                    dataSet, outputFile, encoder, -1, width, height);
        } else {
            return;
        }
        // The handler is set before the thread starts so that its first progress message already
        // reaches this activity.
        encodeThread.handler = activity.handler;
        activity.showEncodeProgress(0, dataSet.size());
        // The task is kept in the static field so a recreated activity can find it, and so
        // progress messages can read its progress and itemCount.
        encodeThread.start();
    }

    /**
     * A File result opens the saved animation using the activity's outputFile and outputMime
     * fields, not the returned value, and updateMenu then shows the ma item. A Throwable clears
     * the output target, so ma hides, and shows its text in a toast. Any other object leaves the
     * dialog open.
     */
    public static void onEncodeResult(final GalleryActivity activity, final Object result) {
        if (result instanceof File) {
            activity.dismissProgressDialog();
            activity.openAnimation(activity.outputFile, activity.outputMime);
            activity.updateMenu();
        } else if (result instanceof Throwable) {
            activity.outputFile = null;
            activity.outputMime = null;
            activity.dismissProgressDialog();
            activity.updateMenu();
            Toast.makeText(activity, TextFormat
                    .joinLines(activity.getString(R.string.yb), result.toString()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The clicked item's tag is read as an Integer adapter position. Only a position inside the
     * list changes the selection, but the info is refreshed and the list scrolled smoothly in
     * every case.
     */
    public final class FrameClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            if (v == null) {
                return;
            }
            final Object tag = v.getTag();
            if (tag instanceof Integer) {
                final FrameAdapter adapter = FrameAdapter.INSTANCE;
                final int position = ((Integer) tag).intValue();
                if (adapter.frames != null && -1 < position && position < adapter.frames.size()) {
                    adapter.selectedIndex = position;
                    adapter.notifyDataSetChanged();
                }
                GalleryActivity.this.scrollToItem(GalleryActivity.this.updateInfo(), false);
            }
        }
    }

    /**
     * Consumes the long press, even when the tag is not an Integer, so no click is reported after
     * it.
     */
    public final class FrameLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(final View v) {
            if (v == null) {
                return false;
            }
            final Object tag = v.getTag();
            if (tag instanceof Integer) {
                GalleryActivity.this.showFrameMenu(v, ((Integer) tag).intValue());
            }
            return true;
        }
    }

    /**
     * Enables each action from the current state: delete-before and similar-before are off at the
     * first position, delete-after and similar-after at the last. Appending reversed copies needs
     * three or more frames and no marked frame, deleting marked frames needs three or more and at
     * least one marked. Range start needs no start set yet; range end and clearing need one.
     */
    private void showFrameMenu(final View anchorView, final int position) {
        final PopupMenu menu = new PopupMenu(GalleryActivity.this, anchorView);
        final Menu actions = menu.getMenu();
        if (actions == null) {
            return;
        }
        menu.getMenuInflater().inflate(R.menu.t, actions);
        menu.setOnMenuItemClickListener(new FrameMenuListener(anchorView, position));
        final FrameAdapter adapter = FrameAdapter.INSTANCE;
        final int count = adapter.getItemCount();
        boolean anyMarked = false;
        if (adapter.frames != null) {
            // Scans from the end and stops at the first marked frame found; only whether any
            // exists matters.
            for (int i = (adapter.frames.size() - 1); i > -1; --i) {
                Frame f = adapter.frames.get(i);
                if (f != null && f.marked) {
                    anyMarked = true;
                    break;
                }
            }
        }
        final boolean rangeSelected = (FrameAdapter.INSTANCE.rangeStart > -1);
        MenuItem item = actions.findItem(R.id.ht);
        if (item != null) {
            item.setEnabled((position != 0));
        }
        item = actions.findItem(R.id.dt);
        if (item != null) {
            item.setEnabled((position != count - 1));
        }
        item = actions.findItem(R.id.jt);
        if (item != null) {
            item.setEnabled((count >= 3 && !anyMarked));
        }
        item = actions.findItem(R.id.wt);
        if (item != null) {
            item.setEnabled((count >= 3 && anyMarked));
        }
        item = actions.findItem(R.id.ct);
        if (item != null) {
            item.setEnabled((position != 0));
        }
        item = actions.findItem(R.id.xt);
        if (item != null) {
            item.setEnabled((position != count - 1));
        }
        item = actions.findItem(R.id.lt);
        if (item != null) {
            item.setEnabled(!rangeSelected);
        }
        item = actions.findItem(R.id.yt);
        if (item != null) {
            item.setEnabled(rangeSelected);
        }
        item = actions.findItem(R.id.mt);
        if (item != null) {
            item.setEnabled(rangeSelected);
        }
        // Show
        menu.show();
    }

    /**
     * Keeps the view and adapter position the menu was opened on, so every action works on the
     * frame that was long-pressed.
     */
    public final class FrameMenuListener implements PopupMenu.OnMenuItemClickListener {
        public final View anchorView;
        public final int framePosition;

        public FrameMenuListener(final View view, final int position) {
            this.anchorView = view;
            this.framePosition = position;
        }

        @Override
        public final boolean onMenuItemClick(final MenuItem item) {
            if (item == null) {
                return true;
            }
            final FrameAdapter adapter = FrameAdapter.INSTANCE;
            switch (item.getItemId()) {
                // Removes from position-1 down to 0 so each removal leaves the lower indexes
                // untouched; afterwards the chosen frame sits at index 0.
                case R.id.ht: {
                    // Delete before frames
                    boolean changed = false;
                    if (adapter.frames != null) {
                        final int dataSize = adapter.frames.size();
                        if (-1 < this.framePosition && this.framePosition < dataSize) {
                            for (int i = (this.framePosition - 1); i > -1; --i) {
                                adapter.frames.remove(i);
                                adapter.adjustRangeAfterRemove(i);
                                // changed keeps the result of the last call only, the one made for
                                // index 0.
                                changed = adapter.adjustSelectionAfterRemove(i);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // If the selection was adjusted, the list scrolls to the new selection;
                    // otherwise it scrolls to index 0, where the anchor frame now is.
                    if (changed) {
                        // Selection changed
                        GalleryActivity.this.scrollToItem(GalleryActivity.this.updateInfo(), true);
                        GalleryActivity.this.setToolbarVisible(true);
                    } else {
                        GalleryActivity.this.updateInfo();
                        GalleryActivity.this.scrollToItem(0, true);
                        GalleryActivity.this.setToolbarVisible(true);
                    }
                    GalleryActivity.this.updateMenu();
                    GalleryActivity.this.setInfoVisible(GalleryActivity.this.isInfoVisible());
                    return true;
                }
                // Removes from the last index down to position+1, so the anchor frame keeps its
                // index and the list can scroll back to it.
                case R.id.dt: {
                    // Delete after frames
                    boolean changed = false;
                    if (adapter.frames != null) {
                        final int dataSize = adapter.frames.size();
                        if (-1 < this.framePosition && this.framePosition < dataSize) {
                            for (int i = (dataSize - 1); i > this.framePosition; --i) {
                                adapter.frames.remove(i);
                                adapter.adjustRangeAfterRemove(i);
                                changed = adapter.adjustSelectionAfterRemove(i);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    if (changed) {
                        // Selection changed
                        GalleryActivity.this.scrollToItem(GalleryActivity.this.updateInfo(), true);
                        GalleryActivity.this.setToolbarVisible(true);
                    } else {
                        GalleryActivity.this.updateInfo();
                        GalleryActivity.this.scrollToItem(this.framePosition, true);
                        GalleryActivity.this.setToolbarVisible(true);
                    }
                    GalleryActivity.this.updateMenu();
                    GalleryActivity.this.setInfoVisible(GalleryActivity.this.isInfoVisible());
                    return true;
                }
                // Only the start is set here; the end is set by the yt action, which then offers
                // the speed choices.
                case R.id.lt: {
                    adapter.rangeStart = this.framePosition;
                    adapter.notifyDataSetChanged();
                    return true;
                }
                // Right after the end is set, the speed menu opens on the same view so a speed can
                // be applied to the range.
                case R.id.yt: {
                    adapter.rangeEnd = this.framePosition;
                    adapter.notifyDataSetChanged();
                    GalleryActivity.this.showSpeedMenu(this.anchorView, this.framePosition);
                    return true;
                }
                // Passes 0 to applyScalePercent, then clears both range ends so the menu offers
                // range start again.
                case R.id.mt: {
                    adapter.applyScalePercent(0);
                    adapter.rangeStart = -1;
                    adapter.rangeEnd = -1;
                    adapter.notifyDataSetChanged();
                    return true;
                }
                // The loading dialog stays until PlaybackHandler's 1002 case dismisses it and
                // scrolls to the position carried in the message.
                case R.id.ct: {
                    GalleryActivity.this.pendingDialog = new LoadingDialog(GalleryActivity.this);
                    GalleryActivity.this.pendingDialog.show();
                    new ImageSimilarityTask(FrameAdapter.INSTANCE.frames, this.framePosition, false, GalleryActivity.this.handler).start();
                    return true;
                }
                // Same as ct, but the task is created with true instead of false.
                case R.id.xt: {
                    GalleryActivity.this.pendingDialog = new LoadingDialog(GalleryActivity.this);
                    GalleryActivity.this.pendingDialog.show();
                    new ImageSimilarityTask(FrameAdapter.INSTANCE.frames, this.framePosition, true, GalleryActivity.this.handler).start();
                    return true;
                }
                // Example with timestamps 100, 150, 220, 300: i runs from 2 down to 1, giving
                // 300+300-220 = 380, then 380+220-150 = 450. The appended frames repeat the gaps
                // 80 and 70 in reverse order, and neither the first nor the last frame is copied.
                case R.id.jt: {
                    // 倒序追加已有帧，时间戳沿用相邻帧的间隔
                    final ArrayList<Frame> frames = adapter.frames;
                    if (frames == null) {
                        return true;
                    }
                    int size = frames.size();
                    if (size < 1) {
                        return true;
                    }
                    final Frame last = frames.get(size - 1);
                    // Copies are appended with marked set to true, so once the last frame is a
                    // copy this branch refuses a second run, and the menu disables the action
                    // while any frame is marked.
                    if (last != null && !last.marked) {
                        long timestamp = last.timestamp;
                        if (timestamp < 0L) {
                            return true;
                        }
                        int index = last.index;
                        long previous = timestamp;
                        // Reading indexes below size-1 while appending to the end is fine, as
                        // appending never shifts them. A null frame is skipped without moving
                        // previous.
                        for (int i = (size - 2); i > 0; --i) {
                            final Frame frame = frames.get(i);
                            if (frame != null) {
                                timestamp = timestamp + previous - frame.timestamp;
                                // Each copy reuses the source frame's file and delay and gets the
                                // next index after the last frame's.
                                frames.add(new Frame(++index, frame.file, frame.width, frame.height,
                                        timestamp, frame.delay, true));
                                previous = frame.timestamp;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
                // Walks from the end so removing an item does not shift the indexes still to be
                // visited.
                case R.id.wt: {
                    // Delete marked frames
                    boolean changed = false;
                    if (adapter.frames != null) {
                        final int dataSize = adapter.frames.size();
                        if (dataSize >= 1) {
                            for (int i = (dataSize - 1); i > -1; --i) {
                                final Frame frame = adapter.frames.get(i);
                                if (frame != null && frame.marked) {
                                    adapter.frames.remove(i);
                                    adapter.adjustRangeAfterRemove(i);
                                    changed = adapter.adjustSelectionAfterRemove(i);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Same refresh as the other deletions, except that the bars are shown in both
                    // cases after the branch.
                    if (changed) {
                        GalleryActivity.this.scrollToItem(GalleryActivity.this.updateInfo(), true);
                    } else {
                        GalleryActivity.this.updateInfo();
                        GalleryActivity.this.scrollToItem(this.framePosition, true);
                    }
                    GalleryActivity.this.setToolbarVisible(true);
                    GalleryActivity.this.updateMenu();
                    GalleryActivity.this.setInfoVisible(GalleryActivity.this.isInfoVisible());
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Fills in the eight speed item titles as the localised label plus a multiplier from 0.25X to
     * 2.00X; SpeedMenuListener maps them to percentages 25 to 200.
     */
    private void showSpeedMenu(final View anchorView, final int framePosition) {
        if (anchorView == null) {
            return;
        }
        final PopupMenu menu = new PopupMenu(GalleryActivity.this, anchorView);
        final Menu actions = menu.getMenu();
        if (actions == null) {
            return;
        }
        menu.getMenuInflater().inflate(R.menu.p, actions);
        menu.setOnMenuItemClickListener(new SpeedMenuListener(anchorView, framePosition));
        final String textSpeed = this.getString(R.string.pz);
        MenuItem item = actions.findItem(R.id.ra);
        if (item != null) {
            item.setTitle(textSpeed + " 0.25X");
        }
        item = actions.findItem(R.id.ia);
        if (item != null) {
            item.setTitle(textSpeed + " 0.50X");
        }
        item = actions.findItem(R.id.ua);
        if (item != null) {
            item.setTitle(textSpeed + " 0.75X");
        }
        item = actions.findItem(R.id.fa);
        if (item != null) {
            item.setTitle(textSpeed + " 1.00X");
        }
        item = actions.findItem(R.id.sa);
        if (item != null) {
            item.setTitle(textSpeed + " 1.25X");
        }
        item = actions.findItem(R.id.ga);
        if (item != null) {
            item.setTitle(textSpeed + " 1.50X");
        }
        item = actions.findItem(R.id.ha);
        if (item != null) {
            item.setTitle(textSpeed + " 1.75X");
        }
        item = actions.findItem(R.id.za);
        if (item != null) {
            item.setTitle(textSpeed + " 2.00X");
        }
        // Show
        menu.show();
    }

    /**
     * The view and position passed in are not stored; the chosen percentage goes to the adapter's
     * applyScalePercent.
     */
    public final class SpeedMenuListener implements PopupMenu.OnMenuItemClickListener {
        public SpeedMenuListener(final View view, final int position) {
        }

        @Override
        public final boolean onMenuItemClick(final MenuItem item) {
            if (item == null) {
                return true;
            }
            switch (item.getItemId()) {
                case R.id.ra: {
                    FrameAdapter.INSTANCE.applyScalePercent(25);
                    break;
                }
                case R.id.ia: {
                    FrameAdapter.INSTANCE.applyScalePercent(50);
                    break;
                }
                case R.id.ua: {
                    FrameAdapter.INSTANCE.applyScalePercent(75);
                    break;
                }
                case R.id.fa: {
                    FrameAdapter.INSTANCE.applyScalePercent(100);
                    break;
                }
                case R.id.sa: {
                    FrameAdapter.INSTANCE.applyScalePercent(125);
                    break;
                }
                case R.id.ga: {
                    FrameAdapter.INSTANCE.applyScalePercent(150);
                    break;
                }
                case R.id.ha: {
                    FrameAdapter.INSTANCE.applyScalePercent(175);
                    break;
                }
                case R.id.za: {
                    FrameAdapter.INSTANCE.applyScalePercent(200);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * anchorPosition is the list position being dragged, starting at the first fully visible item,
     * and lastX is the x of the previous event, so each event adds only the movement since the one
     * before.
     */
    public final class ScrollTouchListener implements View.OnTouchListener {
        public int anchorPosition;
        public float lastX;
        public float currentX;

        @Override
        public final boolean onTouch(final View v, final MotionEvent event) {
            if (GalleryActivity.this.layoutManager == null || v == null || event == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Loading pauses for the whole drag and resumes on release or cancel. Every event
                    // reaching this listener is consumed.
                    this.anchorPosition = GalleryActivity.this.layoutManager.findFirstCompletelyVisibleItemPosition();
                    this.lastX = event.getX();
                    ImageLoader.instance.paused = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    this.currentX = event.getX();
                    // The width of the touched bar sets the pixels per position inside
                    // snapScrollPosition.
                    this.anchorPosition = GalleryActivity.snapScrollPosition(
                            GalleryActivity.this, this.anchorPosition, (int) (this.currentX - this.lastX), v.getWidth());
                    this.lastX = this.currentX;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                // The release also applies the last bit of movement before loading resumes.
                case MotionEvent.ACTION_UP: {
                    this.currentX = event.getX();
                    this.anchorPosition = GalleryActivity.snapScrollPosition(
                            GalleryActivity.this, this.anchorPosition, (int) (this.currentX - this.lastX), v.getWidth());
                    this.lastX = this.currentX;
                    ImageLoader.instance.resume();
                    break;
                }
            }
            return true;
        }
    }

    /**
     * forward is fixed per edge view when it is built: false for the left edge, true for the right
     * edge.
     */
    public final class PlayTouchListener implements View.OnTouchListener {
        public final boolean forward;

        public PlayTouchListener(final boolean forward) {
            this.forward = forward;
        }

        @Override
        public final boolean onTouch(final View v, final MotionEvent event) {
            if (GalleryActivity.this.layoutManager == null || v == null || event == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // With forward set, autoScroll runs toward the list end, starting from the
                    // last completely visible position. Otherwise it runs toward the start from
                    // the first completely visible one.
                    // startPosition stays -1 when no view is found, and autoScroll then only cancels
                    // pending steps.
                    int startPosition;
                    if (this.forward) {
                        startPosition = GalleryActivity.this.layoutManager.findLastCompletelyVisibleItemPosition();
                    } else {
                        startPosition = GalleryActivity.this.layoutManager.findFirstCompletelyVisibleItemPosition();
                    }
                    GalleryActivity.autoScroll(GalleryActivity.this, this.forward, startPosition);
                    // Loading is paused after the first step has been taken and stays paused while
                    // later steps arrive from the handler.
                    ImageLoader.instance.paused = true;
                    break;
                }
                // Releasing, or a cancelled touch, stops both directions and resumes the image
                // loading paused at touch down.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    GalleryActivity.this.handler.removeMessages(PlaybackHandler.AUTO_SCROLL_PRE_FRAME);
                    GalleryActivity.this.handler.removeMessages(PlaybackHandler.AUTO_SCROLL_NEXT_FRAME);
                    ImageLoader.instance.resume();
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Hiding the bars also hides the info panel; showing them leaves the panel hidden until st is
     * chosen again.
     */
    public final class ToggleBarClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            if (GalleryActivity.this.isToolbarVisible()) {
                GalleryActivity.this.setToolbarVisible(false);
                GalleryActivity.this.setInfoVisible(false);
            } else {
                GalleryActivity.this.setToolbarVisible(true);
            }
        }
    }

    public final class NavigationClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            // The toolbar's navigation button goes through the same stepwise back handling as the
            // device back key.
            GalleryActivity.this.onBackPressed();
        }
    }

    /**
     * va and ya choose the output type and a new file in the public Pictures directory named from
     * the current time, then start at once if the helper reports permission. Otherwise
     * onRequestPermissionsResult starts it later from the same fields, which are also saved in the
     * bundle.
     */
    public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public final boolean onMenuItemClick(final MenuItem item) {
            if (item == null) {
                return true;
            }
            switch (item.getItemId()) {
                case R.id.va: {
                    // 合并生成 GIF 到公共图片目录
                    GalleryActivity.this.outputMime = "image/gif";
                    GalleryActivity.this.outputFile = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES),
                            TextFormat.formatDateTime(System.currentTimeMillis(), '_', '_', '_') + ".gif");
                    // outputFile and outputMime are set before this check so that a later
                    // permission result still finds them.
                    if (StoragePermissionHelper.requestStoragePermission(GalleryActivity.this, true)) {
                        startEncoding(GalleryActivity.this, GalleryActivity.this.outputFile, GalleryActivity.this.outputMime);
                    }
                    return true;
                }
                case R.id.ya: {
                    GalleryActivity.this.outputMime = "image/png";
                    GalleryActivity.this.outputFile = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES),
                            TextFormat.formatDateTime(System.currentTimeMillis(), '_', '_', '_') + ".png");
                    if (StoragePermissionHelper.requestStoragePermission(GalleryActivity.this, true)) {
                        startEncoding(GalleryActivity.this, GalleryActivity.this.outputFile, GalleryActivity.this.outputMime);
                    }
                    return true;
                }
                case R.id.ca: {
                    // 动画预览
                    GalleryActivity.this.openAnimation(null, null);
                    return true;
                }
                case R.id.ma: {
                    // 动画预览
                    GalleryActivity.this.openAnimation(GalleryActivity.this.outputFile, GalleryActivity.this.outputMime);
                    return true;
                }
                case R.id.st: {
                    // 信息面板
                    GalleryActivity.this.setInfoVisible(!GalleryActivity.this.isInfoVisible());
                    return true;
                }
                case R.id.la: {
                    // 重置
                    GalleryActivity.this.initState(null);
                    return true;
                }
                case R.id.or: {
                    // 关于应用
                    GalleryActivity.this.aboutDialog = new AboutDialog(GalleryActivity.this);
                    GalleryActivity.this.aboutDialog
                            .setButton(DialogInterface.BUTTON_POSITIVE,
                                    GalleryActivity.this.getString(R.string.hz),
                                    (DialogInterface.OnClickListener) null);
                    GalleryActivity.this.aboutDialog.show();
                    return true;
                }
                case R.id.nr: {
                    // 退出应用
                    AppIntents.stopServiceAndExit(null, null);
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Any state other than idle, dragging or settling, pauses loading; only reaching idle resumes
     * it.
     */
    public final class ScrollStateListener extends RecyclerView.OnScrollListener {
        @Override
        public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                ImageLoader.instance.resume();
            } else {
                ImageLoader.instance.paused = true;
            }
        }
    }

    public final class FrameTouchCallback extends ItemTouchHelper.Callback {
        // The list is horizontal: a row is dragged sideways and swiped away up or down.
        @Override
        public final int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        }

        @Override
        public final boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
            // The actual move runs in MoveItemRunnable, posted to the handler, and onMove reports
            // the move as accepted at once.
            GalleryActivity.this.handler.post(new MoveItemRunnable(this, viewHolder, target));
            return true;
        }

        @Override
        public final void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
            // The removal is likewise posted to the handler rather than done inside the callback.
            GalleryActivity.this.handler.post(new RemoveItemRunnable(this, viewHolder));
        }

        // 拖动结束后恢复条目状态并刷新界面
        @Override
        public final void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            if (FrameAdapter.INSTANCE.frames != null && viewHolder != null) {
                final View itemView = viewHolder.itemView;
                if (itemView != null) {
                    itemView.setAlpha(1.0F);
                }
            }
            // The refresh runs 200 ms later on the same handler, after the move and remove
            // runnables posted earlier have run, so the info, menu and bar visibility see the
            // edited list.
            GalleryActivity.this.handler.postDelayed(new Runnable() {
                public final void run() {
                    FrameAdapter.INSTANCE.notifyDataSetChanged();
                    GalleryActivity.this.updateInfo();
                    GalleryActivity.this.setToolbarVisible(true);
                    GalleryActivity.this.updateMenu();
                    GalleryActivity.this.setInfoVisible(GalleryActivity.this.isInfoVisible());
                }
            }, 200L);
            final View item = viewHolder.itemView;
            // super.clearView is not called, so this block does its view reset itself: it puts
            // back the elevation ItemTouchHelper stored under this tag, clears the tag and zeroes
            // the translations.
            final Object tag = item.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag instanceof Float) {
                item.setElevation(((Float) tag).floatValue());
            }
            item.setTag(R.id.item_touch_helper_previous_elevation, null);
            item.setTranslationX(0.0f);
            item.setTranslationY(0.0f);
        }
    }

    public final class TextLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(final View v) {
            // Returning false reports the long press as not consumed.
            FrameSettings.copyTextToClipboard(v);
            return false;
        }
    }

    /**
     * Created in a field initializer, so it is bound to the Looper of the thread that builds the
     * activity, the main thread. Codes 1, 2, 3 and 1002 come from background work; 3001 and 3002
     * come from autoScroll.
     */
    public final class PlaybackHandler extends Handler {
        static final int AUTO_SCROLL_PRE_FRAME = 3001;
        static final int AUTO_SCROLL_NEXT_FRAME = 3002;

        @Override
        public final void handleMessage(final Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case 1: // 编码进度
                    // Progress is read from the thread's fields, not from the message. After a
                    // cancel encodeThread is null, so late progress messages are ignored.
                    if (GalleryActivity.this.progressDialog != null && encodeThread != null) {
                        GalleryActivity.this.progressDialog.setProgress(encodeThread.progress, encodeThread.itemCount);
                    }
                    break;
                case 2:
                case 3: {
                    // 生成结果
                    GalleryActivity.onEncodeResult(GalleryActivity.this, msg.obj);
                    break;
                }
                case 1002: {
                    // 相似帧任务结束，滚动到返回的位置
                    final int position = (msg.obj instanceof Integer ? ((Integer) msg.obj).intValue() : -1);
                    GalleryActivity.this.scrollToItem(position, true);
                    if (GalleryActivity.this.pendingDialog != null) {
                        GalleryActivity.this.pendingDialog.dismiss();
                    }
                    break;
                }
                // Each auto-scroll message carries the position it stopped at in arg1 and
                // continues from there in the same direction.
                case PlaybackHandler.AUTO_SCROLL_PRE_FRAME: {
                    GalleryActivity.autoScroll(GalleryActivity.this, false, msg.arg1);
                    break;
                }
                case PlaybackHandler.AUTO_SCROLL_NEXT_FRAME: {
                    GalleryActivity.autoScroll(GalleryActivity.this, true, msg.arg1);
                    break;
                }
            }
        }
    }

    /**
     * Cancelling detaches the handler so no more progress or result messages reach this activity,
     * raises the thread's cancelled flag and drops the static reference, so onSaveInstanceState
     * then records no running encode.
     */
    public final class EncodeCancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
            if (GalleryActivity.encodeThread != null) {
                GalleryActivity.encodeThread.handler = null;
                GalleryActivity.encodeThread.cancelled = true;
                GalleryActivity.encodeThread = null;
            }
        }
    }
}

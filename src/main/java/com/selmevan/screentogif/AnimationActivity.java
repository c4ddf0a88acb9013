/*
 * Shows a recorded GIF or PNG, or a player with no file, on a SurfaceView, with a toolbar, a
 * controls panel and a file-info panel that taps can show and hide. On a fresh start, onCreate
 * picks the player mode from the intent's MIME extra. On re-creation it keeps the static player
 * and points that player's callbacks at the new instance. It then attaches the surface holder and
 * starts TickHandler, which keeps copying the player's frame counters into the views. The player
 * outlives rotations because it is static, and onDestroy tears it down only when the activity is
 * really finishing.
 */
package com.selmevan.screentogif;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.cache.pixels.FileDecoderThread;
import app.cache.pixels.FrameCallback;
import app.cache.pixels.FrameQueueThread;
import app.camera.AppIntents;
import app.camera.CameraPreview;
import app.camera.FrameSettings;
import app.camera.StringHelper;
import app.camera.TextFormat;

import java.io.File;

public final class AnimationActivity extends Activity {
    /**
     * Static, so a re-created instance finds the same player with its threads still running; it is
     * set to null only in onDestroy while finishing.
     */
    public static CameraPreview player;
    public final TickHandler tickHandler=new TickHandler();
    public FrameLayout frameContainer;
    public SurfaceView surfaceView;
    public ImageView playIcon;
    public View infoPanel;
    public Toolbar toolbar;
    public TextView fileNameView;
    public TextView folderView;
    public TextView sizeView;
    public TextView dateView;
    public TextView dimensionsView;
    public View controlsPanel;
    public TextView currentFrameView;
    public TextView frameCountView;
    public String animationPath;
    public String animationMime;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.g);
        // Holds a resource id first and is then replaced by the resolved color; if the lookup
        // throws, a fixed fallback is used, and the result is handed to the player.
        int color= R.color.k;
        try {
            color = this.getResources().getColor(color);
        }catch(Throwable ignore) {
            // fallback background color
            color= -14540254;
        }
        frameContainer = this.findViewById(R.id.o);
        frameContainer.setOnClickListener(new ToggleInfoClickListener());
        surfaceView= this.findViewById(R.id.n);
        playIcon= this.findViewById(R.id.b);
        playIcon.setOnClickListener(new PlayPauseClickListener());
        infoPanel=this.findViewById(R.id.r);
        toolbar = this.findViewById(R.id.t);
        toolbar.setNavigationOnClickListener(new BackClickListener());
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());
        fileNameView= this.findViewById(R.id.i);
        fileNameView.setClickable(true);
        fileNameView.setLongClickable(true);
        fileNameView.setOnLongClickListener(new CopyLongClickListener());
        folderView=this.findViewById(R.id.u);
        folderView.setClickable(true);
        folderView.setLongClickable(true);
        folderView.setOnLongClickListener(new CopyLongClickListener());
        sizeView=this.findViewById(R.id.f);
        dateView=this.findViewById(R.id.g);
        dimensionsView=this.findViewById(R.id.h);
        controlsPanel= this.findViewById(R.id.d);
        currentFrameView=this.findViewById(R.id.q);
        frameCountView=this.findViewById(R.id.v);
        // A fresh start reads intent extras, while a re-creation reads the bundle written by
        // onSaveInstanceState and builds no new player.
        if(savedInstanceState == null) {
            Intent intent= this.getIntent();
            if(intent == null) {
                AppIntents.finishQuietly(this);
                updatePlayIcon();
                return;
            }
            // The extra defaults to true, so only an explicit false sends the task to the back,
            // and loading continues either way.
            if(intent.getBooleanExtra("STATUS_ANIMATION_FOREGROUND", true) != true) this.moveTaskToBack(true);
            animationPath= intent.getStringExtra("STATUS_ANIMATION_PATH");
            animationMime=intent.getStringExtra("STATUS_ANIMATION_MIME");
            // GIF and PNG follow the same steps and differ only in which boolean is set for
            // CameraPreview: the first for GIF, the second for PNG. Any other MIME, null included,
            // gets a player with no path and the third flag set.
            if("image/gif".equalsIgnoreCase(animationMime)) {
                if (StringHelper.isBlank(animationPath)) {
                    AppIntents.finishQuietly(this);
                    updatePlayIcon();
                    return;
                }
                // Hands the file to the media scanner before playback starts.
                AppIntents.scanMediaFile(this, animationPath, animationMime,null);
                player = new CameraPreview(new PlayerListener(), animationPath, color, true, false, false);
            }else if("image/png".equalsIgnoreCase(animationMime)){
                if (StringHelper.isBlank(animationPath)) {
                    AppIntents.finishQuietly(this);
                    updatePlayIcon();
                    return;
                }
                AppIntents.scanMediaFile(this, animationPath, animationMime,null);
                player = new CameraPreview(new PlayerListener(), animationPath, color, false, true, false);
            }else player = new CameraPreview(new PlayerListener(), null, color, false, false, true);
        }else{
            this.setToolbarVisible(savedInstanceState.getBoolean("STATUS_TOOLBAR_VISIBLE"));
            this.setInfoVisible(savedInstanceState.getBoolean("STATUS_INFO_VISIBLE"));
            animationPath=savedInstanceState.getString("STATUS_ANIMATION_PATH");
            animationMime=savedInstanceState.getString("STATUS_ANIMATION_MIME");
            // The kept player reports to this instance, so it no longer holds the destroyed one.
            if(player != null) {
                player.source = new PlayerListener();
                // The decoder thread keeps its own listener reference, so it must be repointed
                // too, or it would keep reporting to the destroyed activity.
                if(player.decodeThread != null) player.decodeThread.listener = player.source;
            }
        }
        // If any of these is missing the activity closes, for example after a re-creation in a new
        // process, where the static player starts out null.
        if(player == null || toolbar == null || infoPanel == null || fileNameView == null
                || folderView == null || sizeView == null|| dateView == null
                || dimensionsView==null || controlsPanel == null)
        {
            AppIntents.finishQuietly(this);
            updatePlayIcon();
            return;
        }
        if(surfaceView != null) {
            // the player draws its frames onto this surface
            (player.holder = surfaceView.getHolder()).setFormat(PixelFormat.RGBA_8888);
            // The player becomes the holder's callback, so it learns when the surface is created,
            // changed or destroyed; onDestroy removes it again.
            player.holder.addCallback(player);
        }
        // Starts the counter loop at once; each 4001 message in TickHandler posts the next one.
        tickHandler.sendEmptyMessageDelayed(4001, 0L);
        if("image/gif".equalsIgnoreCase(animationMime) || "image/png".equalsIgnoreCase(animationMime)) {
            // inJustDecodeBounds reads only the image size into outWidth and outHeight, without
            // pixels. Failures are ignored, so the dimension text then shows whatever the options
            // hold.
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                options.inSampleSize = 1;
                options.inJustDecodeBounds=true;
                BitmapFactory.decodeFile(animationPath, options);
            } catch (Throwable ignore) {
                // ignore
            }
            File file = new File(animationPath);
            toolbar.inflateMenu(R.menu.a);
            toolbar.setTitle(file.getName());
            fileNameView.setText(file.getName());
            folderView.setText(file.getParent());
            sizeView.setText(TextFormat.formatFileSize(file.length()));
            dateView.setText(TextFormat.formatDateTime(file.lastModified(), '-', ' ', ':'));
            dimensionsView.setText(TextFormat.joinPair(null, options.outWidth, options.outHeight, " x "));
        }else toolbar.setTitle(R.string.o);
        updatePlayIcon();
    }
    @Override public final void onResume() {
        super.onResume();
    }
    @Override public final void onPause() {
        super.onPause();
    }
    @Override public final void onDestroy() {
        // During a rotation isFinishing is false, so the player and its threads are left running
        // for the next instance.
        if(this.isFinishing() && player != null){
            try{
                // Cancels both threads, detaches from the surface and clears the player's state.
                // Errors are swallowed so that the static field is still nulled below.
                FileDecoderThread decoderThread = player.decodeThread;
                if(decoderThread != null) decoderThread.cancel();
                FrameQueueThread queueThread = player.renderThread;
                if(queueThread != null) queueThread.cancel();
                SurfaceHolder holder = player.holder;
                if(holder != null) holder.removeCallback(player);
                player.renderThread = null;
                player.decodeThread = null;
                player.source = null;
                player.holder = null;
                player.maxPosition = 0;
                player.frameNumber = 0;
                player.currentFrame = null;
            }catch(Throwable ignore) {
                // ignore
            }
            player=null;
        }
        // Drops pending counter messages; otherwise the loop would keep writing to this instance's
        // views after it is gone.
        tickHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override public final void onSaveInstanceState(Bundle outState) {
        if(outState == null) {
            super.onSaveInstanceState(outState);
            return;
        }
        // Saved as one flag, because setToolbarVisible applies it to both the toolbar and the
        // controls panel.
        outState.putBoolean("STATUS_TOOLBAR_VISIBLE", toolbar != null && toolbar.getVisibility() == View.VISIBLE);
        outState.putBoolean("STATUS_INFO_VISIBLE", this.isInfoVisible());
        outState.putString("STATUS_ANIMATION_PATH", animationPath);
        outState.putString("STATUS_ANIMATION_MIME", animationMime);
        super.onSaveInstanceState(outState);
    }
    @Override public final void onBackPressed() {
        // Back first closes the info panel, and only the next back leaves the activity.
        if(this.isInfoVisible()) this.setInfoVisible(false);
        else super.onBackPressed();
    }
    public final boolean isInfoVisible(){
        return this.infoPanel != null && this.infoPanel.getVisibility() == View.VISIBLE;
    }
    public final void setInfoVisible(boolean visible){
        if(infoPanel == null) return;
        infoPanel.setVisibility(visible? View.VISIBLE: View.GONE);
    }
    public final void setToolbarVisible(boolean visible){
        if(toolbar == null || controlsPanel == null)return;
        toolbar.setVisibility(visible? View.VISIBLE: View.GONE);
        controlsPanel.setVisibility(visible? View.VISIBLE: View.GONE);
    }
    public final void updatePlayIcon(){
        if(playIcon == null || player == null) return;
        // The pause icon appears only when the frozen flag and isPaused both say paused; in every
        // other case the image is cleared.
        boolean paused= player.frozen && player.isPaused();
        if(paused) playIcon.setImageResource(R.drawable.g);
        else playIcon.setImageDrawable(null);
    }
    public final class ToggleInfoClickListener implements View.OnClickListener {
        @Override public final void onClick(View v) {
            if(isInfoVisible()) setInfoVisible(false);
            // A tap hides the info panel and flips the toolbar and controls; a null toolbar counts
            // as hidden, but setToolbarVisible then returns early.
            setToolbarVisible(toolbar == null || toolbar.getVisibility() != View.VISIBLE);
        }
    }
    public final class CopyLongClickListener implements View.OnLongClickListener {
        @Override public final boolean onLongClick(View v) {
            FrameSettings.copyTextToClipboard(v);
            // Returning false leaves the long click unconsumed, so the view's own long-click
            // handling can still run after the copy.
            return false;
        }
    }
    public final class PlayPauseClickListener implements View.OnClickListener {
        @Override public final void onClick(View v) {
            CameraPreview player = AnimationActivity.player;
            // frozen is set to the opposite of the current pause state, and that same value goes
            // to setPaused. For example, while playing, isPaused is false, so frozen and the pause
            // request both become true and the icon appears.
            if(player != null) player.setPaused(player.frozen = !player.isPaused());
            updatePlayIcon();
        }
    }
    public final class BackClickListener implements View.OnClickListener {
        @Override public final void onClick(View v) {
            onBackPressed();
        }
    }
    public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        @Override public final boolean onMenuItemClick(MenuItem menuItem) {
            // Reports the click as handled even for a null item or an unknown id.
            if(menuItem == null)return true;
            switch(menuItem.getItemId()) {
                case R.id.gt:
                    AppIntents.shareFile(AnimationActivity.this, animationPath, animationMime);
                    break;
                case R.id.st:{
                    setInfoVisible(!isInfoVisible());
                    break;
                }
            }
            return true;
        }
    }
    public final class PlayerListener implements FrameCallback {
        /**
         * Ties the callback to this instance, which is why onCreate makes a new one each time the
         * activity is re-created.
         */
        public final AnimationActivity activity = AnimationActivity.this;
    }
    public final class TickHandler extends Handler {
        public TickHandler() {
            super();
        }
        @Override public final void handleMessage(Message msg) {
            if(msg == null)return;
            switch(msg.what) {
                // refreshes the frame counters every 20 ms while the player exists
                case 4001:
                    // The next message is posted only inside this check, so the 20 ms loop ends
                    // once a counter view or the player is gone.
                    if(currentFrameView != null && frameCountView != null && player != null){
                        currentFrameView.setText(Integer.toString(player.frameNumber));
                        frameCountView.setText(Integer.toString(player.maxPosition));
                        tickHandler.sendEmptyMessageDelayed(4001, 20L);
                    }
                    break;
            }
        }
    }
}

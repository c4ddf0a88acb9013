/*
 * A RecyclerView adapter over a shared list of frames. Each bound row shows the frame's thumbnail
 * through ImageLoader, a position label and a selected state. The label is highlighted when the
 * row falls in the selection range. selectedIndex and the range ends live on the single INSTANCE,
 * so the caller must keep them in step with list removals by calling adjustRangeAfterRemove and
 * adjustSelectionAfterRemove. The inflater must be assigned before rows are created, because
 * onCreateViewHolder returns null without it.
 */
package app.frames;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.TextFormat;

import app.image.loader.ImageLoader;

import com.selmevan.screentogif.R;

import java.util.ArrayList;

/**
 * {@code ArrayList<Frame>} list adapter.
 */
public final class FrameAdapter extends RecyclerView.Adapter {
    /**
     * Shared adapter, so every screen that uses it sees the same frames, selection and range.
     */
    public static final FrameAdapter INSTANCE = new FrameAdapter();

    public LayoutInflater inflater;
    public ArrayList<Frame> frames;
    /**
     * Indices and the frame size use -1 for "unset". The range may be stored in either order:
     * start 7 with end 3 covers frames 3 to 7.
     */
    public int selectedIndex, rangeStart, rangeEnd, frameWidth, frameHeight;
    /**
     * Background set on the label of rows inside the range; rows outside get no background.
     */
    public ColorDrawable highlightDrawable;
    /**
     * Attached to every bound container; the container's tag carries the row index, so one
     * listener serves all rows.
     */
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (this.inflater == null)
            return null;
        return new FrameHolder(this.inflater.inflate(
                R.layout.a, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int index) {
        final FrameHolder holder = (FrameHolder) vh;
        Frame frame;
        View container;
        ImageView img;
        TextView label;
        // An index outside the list, or a null entry, leaves the holder exactly as it was.
        if (holder == null || (frame = this.getFrame(index)) == null)
            return;
        if ((container = holder.container) != null) {
            container.setSelected(this.selectedIndex == index);
            container.setOnClickListener(this.clickListener);
            container.setOnLongClickListener(this.longClickListener);
            // Tagging the container with the index is how the shared click listeners learn which
            // row was touched.
            container.setTag(index);
        }
        if ((img = holder.thumbnail) != null)
            img.setImageResource(R.drawable.xw);
        if ((label = holder.label) != null) {
            // Both ends must be set, and the test uses the smaller end as the low bound. With
            // start 7 and end 3, index 5 is in range and index 8 is not.
            boolean isInRange = this.rangeStart > -1 && this.rangeEnd > -1 && (this.rangeStart > this.rangeEnd ?
                    this.rangeEnd <= index && index <= this.rangeStart :
                    this.rangeStart <= index && index <= this.rangeEnd);
            // With only the start set, just that one frame counts. Start 4 with end -1 highlights
            // row 4 only.
            if (!isInRange && this.rangeStart > -1 && this.rangeEnd < 0)
                isInRange = this.rangeStart == index;
            label.setBackground(isInRange ? this.highlightDrawable : null);
            // The label shows the 1-based position with the total, so index 0 of 10 frames yields
            // 1 and 10. The separator switches to " \ " for marked frames.
            label.setText(TextFormat.joinPair(
                    null, index + 1, this.getItemCount(), (frame.marked ? " \\ " : " / ")));
        }
        ImageLoader.instance.submit(img, null, frame.file.getPath(), 4, 0);
    }

    @Override
    public final int getItemCount() {
        return this.frames == null ? 0 : this.frames.size();
    }

    // Selection:

    public final void adjustRangeAfterRemove(int index) {
        // Called after the frame at index is removed; shifts the range ends so they point at the
        // same frames. With range 3..7, removing 5 gives 3..6, removing 1 gives 2..6 and removing
        // 9 changes nothing. A one-frame range 4..4 loses 4 and becomes unset.
        if (this.rangeStart > -1 && this.rangeEnd > -1) {
            // Reversed range: rangeEnd is the low end and rangeStart the high end, but otherwise
            // the rules match the forward branch below.
            if (this.rangeStart > this.rangeEnd) {
                if (index == this.rangeEnd && index == this.rangeStart) {
                    this.rangeStart = this.rangeEnd = -1;
                } else if (index < this.rangeEnd) {
                    this.rangeStart--;
                    this.rangeEnd--;
                    if (this.rangeEnd < 0)
                        this.rangeEnd = 0;
                } else if (index <= this.rangeStart) {
                    this.rangeStart--;
                }
            } else if (index == this.rangeStart && index == this.rangeEnd) {
                this.rangeStart = this.rangeEnd = -1;
            } else if (index < this.rangeStart) {
                this.rangeStart--;
                this.rangeEnd--;
                if (this.rangeStart < 0)
                    this.rangeStart = 0;
            } else if (index <= this.rangeEnd) {
                this.rangeEnd--;
            }
        } else if (this.rangeStart > -1) {
            if (index == this.rangeStart)
                this.rangeStart = -1;
            else if (index < this.rangeStart)
                this.rangeStart--;
        } else if (this.rangeEnd > -1) {
            if (index == this.rangeEnd)
                this.rangeEnd = -1;
            else if (index < this.rangeEnd)
                this.rangeEnd--;
        }
    }

    /**
     * Returns true when the selection moved or its frame was removed, and false when nothing
     * changed. Call it after the frame is gone from frames, because the clamp reads the new size.
     */
    public final boolean adjustSelectionAfterRemove(int index) {
        if (this.selectedIndex > -1) {
            if (index < this.selectedIndex) {
                this.selectedIndex--;
                return true;
            } else if (index > this.selectedIndex) {
                return false;
            } else {
                // The removed frame was selected, so the selection stays on the same index, now
                // the next frame, clamped to the new last index. With 5 frames and index 4
                // selected and removed, size 4 gives end 3, so the selection becomes 3.
                this.selectedIndex = index;
                final int end = this.frames.size() - 1;
                if (this.selectedIndex < 0)
                    this.selectedIndex = 0;
                else if (this.selectedIndex > end)
                    this.selectedIndex = end;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null list or an index outside 0 to size - 1, which lets callers skip
     * bounds checks.
     */
    public final Frame getFrame(int index) {
        if (this.frames == null)
            return null;
        return -1 < index && index < this.frames.size() ? this.frames.get(index) : null;
    }

    /**
     * Gives frames inside the range a scaledDelay of 100 * delay / scale, using integer
     * division, and 0 to all others. Example: delay 50, scale 200 gives 25. A scale of 0 sets
     * every frame to 0, so no division happens. With both ends at -1 no frame falls in the range.
     * With only one end set, the range runs from -1 up to that end.
     */
    @Deprecated
    public final FrameAdapter applyScalePercent(int scale) {
        if (this.frames == null)
            return this;
        final int low, high;
        // Normalises the range so low is at most high, whichever order the ends were stored in.
        if (this.rangeStart > this.rangeEnd) {
            low = this.rangeEnd;
            high = this.rangeStart;
        } else {
            low = this.rangeStart;
            high = this.rangeEnd;
        }
        for (int i = this.frames.size() - 1; i > -1; i--) {
            final Frame f = this.frames.get(i);
            if (f == null)
                continue;
            // Every frame is reset first, so frames outside the range keep 0 rather than a stale
            // value.
            f.scaledDelay = 0;
            if (scale != 0) {
                if (low <= i && i <= high)
                    f.scaledDelay = 100 * f.delay / scale;
            }
        }
        return this;
    }
}

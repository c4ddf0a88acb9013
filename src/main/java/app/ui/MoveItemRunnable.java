/*
 * Swaps two frames in the shared frame adapter when one gallery row is dragged over another, marks
 * the target as selected, and tells the RecyclerView the item moved. It reads the holders' adapter
 * positions only when it runs, not when it is built.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.frames.Frame;
import app.frames.FrameAdapter;

import com.selmevan.screentogif.GalleryActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MoveItemRunnable implements Runnable {
    public final RecyclerView.ViewHolder fromHolder;
    public final RecyclerView.ViewHolder toHolder;

    public MoveItemRunnable(GalleryActivity.FrameTouchCallback callback, RecyclerView.ViewHolder from, RecyclerView.ViewHolder holder) {
        fromHolder = from;
        toHolder = holder;
    }

    @Override
    public final void run() {
        FrameAdapter adapter = FrameAdapter.INSTANCE;
        // A null holder maps to -1, which the range check below rejects, as it also rejects
        // RecyclerView's own no-position value.
        int fromIndex = fromHolder == null ? -1 : fromHolder.getAdapterPosition();
        int toIndex = toHolder == null ? -1 : toHolder.getAdapterPosition();
        ArrayList<Frame> frames = adapter.frames;
        if (frames != null) {
            int size = frames.size();
            if (0 <= fromIndex && fromIndex < size && 0 <= toIndex && toIndex < size) {
                Collections.swap(adapter.frames, fromIndex, toIndex);
                adapter.selectedIndex = toIndex;
                adapter.notifyItemMoved(fromIndex, toIndex);
            }
        }
    }
}

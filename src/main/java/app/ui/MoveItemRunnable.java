package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.frames.Frame;
import app.frames.FrameAdapter;

import com.selmevan.screentogif.GalleryActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Swaps two frames after a drag and moves the selection to the target slot.
 */
public class MoveItemRunnable implements Runnable {
    public final RecyclerView.b0 fromHolder;
    public final RecyclerView.b0 toHolder;

    public MoveItemRunnable(GalleryActivity.FrameTouchCallback callback, RecyclerView.b0 from, RecyclerView.b0 holder) {
        fromHolder = from;
        toHolder = holder;
    }

    @Override
    public final void run() {
        FrameAdapter adapter = FrameAdapter.INSTANCE;
        int fromIndex = fromHolder == null ? -1 : fromHolder.e();
        int toIndex = toHolder == null ? -1 : toHolder.e();
        ArrayList<Frame> frames = adapter.frames;
        if (frames != null) {
            int size = frames.size();
            // A null holder gives -1, so the swap only runs when both positions lie inside the
            // current list.
            if (0 <= fromIndex && fromIndex < size && 0 <= toIndex && toIndex < size) {
                Collections.swap(adapter.frames, fromIndex, toIndex);
                adapter.selectedIndex = toIndex;
                adapter.notifier.b(fromIndex, toIndex);
            }
        }
    }
}

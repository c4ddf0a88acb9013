/*
 * Deletes the gallery frame at a holder's current adapter position from the shared adapter. It
 * then lets the adapter correct its range and selection for the gap and notifies the RecyclerView
 * of a one-item removal.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import app.frames.Frame;
import app.frames.FrameAdapter;

import com.selmevan.screentogif.GalleryActivity;

import java.util.ArrayList;

public class RemoveItemRunnable implements Runnable {
    public final RecyclerView.ViewHolder holder;

    public RemoveItemRunnable(GalleryActivity.FrameTouchCallback callback, RecyclerView.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        FrameAdapter adapter = FrameAdapter.INSTANCE;
        int index = holder == null ? -1 : holder.getAdapterPosition();
        ArrayList<Frame> frames = adapter.frames;
        if (frames != null) {
            int size = frames.size();
            if (0 <= index && index < size) {
                // The list shrinks before the notify call, so the view reloads from data that
                // already lacks the item.
                adapter.frames.remove(index);
                adapter.adjustRangeAfterRemove(index);
                adapter.adjustSelectionAfterRemove(index);
                adapter.notifyItemRangeRemoved(index, 1);
            }
        }
    }
}

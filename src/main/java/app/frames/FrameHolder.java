/*
 * Holds the container, thumbnail and label views, looked up by id once when an item layout is
 * inflated. FrameAdapter null-checks each one before binding, so a layout that lacks any of them
 * still binds the rest.
 */
package app.frames;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmevan.screentogif.R;

/**
 * {@code ArrayList<Frame>} item container.
 */
public final class FrameHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final ImageView thumbnail;
    public final TextView label;

    public FrameHolder(View view) {
        super(view);

        this.container = view.findViewById(R.id.dn);
        this.thumbnail = view.findViewById(R.id.qn);
        this.label = view.findViewById(R.id.q);
    }
}

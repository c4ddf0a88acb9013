/*
 * An ImageView with no added behaviour. It has no AttributeSet constructor, so it can't be
 * inflated from XML.
 */
package app.ui.progress;

import android.content.Context;
import android.widget.ImageView;

/**
 * The gallery's large image of the selected frame.
 */
public final class PreviewView extends ImageView {
    public PreviewView(Context context) {
        super(context);
    }
}

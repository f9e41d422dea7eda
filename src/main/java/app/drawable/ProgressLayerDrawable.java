/*
 * A LayerDrawable that keeps a handle on its progress-layer shape, so updateColor can repaint that
 * shape with Theme's current accent color.
 */
package app.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;

import com.taltelio.android.wp7ui.Theme;

public class ProgressLayerDrawable extends LayerDrawable {
    
    private ShapeDrawable progressDrawable;

    public ProgressLayerDrawable(Drawable[] layers) {
        super(layers);
    }
    
    /** Remembers the progress layer so that its color can be refreshed later. */
    @Override
    public boolean setDrawableByLayerId(int id, Drawable drawable) {
        if (id == android.R.id.progress) {
            // Whatever is registered under the progress id must be a ShapeDrawable, or this cast
            // throws ClassCastException.
            progressDrawable = (ShapeDrawable)drawable;
        }
        return super.setDrawableByLayerId(id, drawable);
    }
    
    public void updateColor() {
        // The field stays null until the progress id has been registered, and updateColor does
        // nothing before then.
        if (progressDrawable != null) {
            progressDrawable.getPaint().setColor(Theme.getAccentColor());
        }
    }

}

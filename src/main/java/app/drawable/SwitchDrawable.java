/*
 * Builds a LayerDrawable for a switch from two side strips in one fixed color with a thumb between
 * them. It keeps the checked flag and the thumb shape, so setChecked only has to repaint the thumb
 * paint inside the returned LayerDrawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.taltelio.android.wp7ui.Theme;

public final class SwitchDrawable {
    
    private boolean checked;
    
    private ShapeDrawable thumbDrawable = new ShapeDrawable(new RectShape());
    private LayerDrawable layerDrawable;
    
    public SwitchDrawable(boolean checked, int color) {
        // Start from the opposite state so that setChecked applies the thumb color.
        this.checked = !checked;
        setChecked(checked);
    
        final ShapeDrawable leftDrawable = new ShapeDrawable(new RectShape());
        final ShapeDrawable rightDrawable = new ShapeDrawable(new RectShape());
        
        leftDrawable.getPaint().setColor(color);
        rightDrawable.getPaint().setColor(color);
        updateThumbColor();
    
        thumbDrawable.setIntrinsicHeight(46);
        thumbDrawable.setIntrinsicWidth(30);
        
        leftDrawable.setIntrinsicHeight(46);
        rightDrawable.setIntrinsicHeight(46);
        
        leftDrawable.setIntrinsicWidth(6);
        rightDrawable.setIntrinsicWidth(6);
    
        layerDrawable = new LayerDrawable(new Drawable[] { leftDrawable, thumbDrawable, rightDrawable });
        // Later layers draw on top. With the intrinsic width of 36, the left strip spans 0 to 12
        // but is covered by the thumb from 6, the thumb spans 6 to 36, and the right strip covers
        // 30 to 36.
        layerDrawable.setLayerInset(0, 0, 0, 24, 0);
        layerDrawable.setLayerInset(1, 6, 0, 0, 0);
        layerDrawable.setLayerInset(2, 30, 0, 0, 0);
    }
    
    private final void updateThumbColor() {
        // When checked, the thumb is white on a dark theme and black otherwise; when unchecked, it
        // takes the disabled color.
        thumbDrawable.getPaint().setColor(checked ? (Theme.isDarkTheme() ? 0xFFFFFFFF : 0xFF000000) : Theme.disabledColor);
    }
    
    public LayerDrawable getLayerDrawable() {
        return layerDrawable;
    }
    
    public void setChecked(boolean newChecked) {
        // The paint is set only when the state actually changes.
        if (checked != newChecked) {
            checked = newChecked;
            updateThumbColor();
        }
    }

}

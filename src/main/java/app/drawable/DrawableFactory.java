/*
 * Builds new drawables for the app's progress bars, sliders, buttons, radio buttons, check boxes
 * and outlined boxes. Colors are read from Theme when each method runs, so a drawable made earlier
 * keeps its old colors. The one exception is the progress layer, which
 * ProgressLayerDrawable.updateColor can recolor later. State-list methods combine fixed-state
 * CheckMarkDrawable or RadioDotDrawable instances, and the platform picks one by view state.
 */
package app.drawable;

import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.view.Gravity;

import com.taltelio.android.wp7ui.Theme;

public final class DrawableFactory {
	public static final String TAG = DrawableFactory.class.getSimpleName();

	/**
	 * A plain 16 by 16 white square with no outline.
	 */
	public static final ShapeDrawable createWhiteSquare() {
		ShapeDrawable square = new ShapeDrawable(new RectShape());
		square.setIntrinsicHeight(16);
		square.setIntrinsicWidth(16);
		square.getPaint().setColor(0xFFFFFFFF);
		return square;
	}
	
	public static final ProgressLayerDrawable createProgressDrawable() {
		final ShapeDrawable secondaryProgress = new ShapeDrawable(new RectShape());
		final ShapeDrawable progress = new ShapeDrawable(new RectShape());
		secondaryProgress.getPaint().setColor(Theme.progressBackgroundColor);
		progress.getPaint().setColor(Theme.getAccentColor());
		
		// Clips from the left in the horizontal direction, so the visible width of the bar follows
		// the drawable's level out of 10000. For example, a level of 2500 shows the left quarter.
		final ClipDrawable clippedProgressDrawable = new ClipDrawable(progress,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		
		final ProgressLayerDrawable progressContainer = new ProgressLayerDrawable(new Drawable[] {
		    secondaryProgress,
		    clippedProgressDrawable
		});
		
		// Registers the unclipped progress shape, since ProgressLayerDrawable casts it to
		// ShapeDrawable. The ClipDrawable draws through this same shape, so recoloring its paint
		// shows in the bar.
		progressContainer.setDrawableByLayerId(android.R.id.progress, progress);
		progressContainer.setDrawableByLayerId(android.R.id.background, secondaryProgress);
		
		return progressContainer;
	}
	
	public static final ProgressLayerDrawable createSliderDrawable(boolean useAccentThumb, int sliderAndButtonToggledColor, int thumbColor) {
        // When the thumb uses the accent, the track outline is white on a dark theme and black
        // otherwise; if not, it takes the disabled color. The fill is always the toggled color.
        final OutlinedRectDrawable secondaryProgress = new OutlinedRectDrawable(sliderAndButtonToggledColor, useAccentThumb ? (Theme.isDarkTheme() ? 0xFFFFFFFF : 0xFF000000) : Theme.disabledColor);
        // The filled part uses thumbColor only in accent mode and is outlined in the toggled
        // color, so it blends with the track edge.
        final OutlinedRectDrawable progress = new OutlinedRectDrawable(useAccentThumb ? thumbColor : Theme.disabledColor, sliderAndButtonToggledColor);
		final ClipDrawable clippedProgressDrawable = new ClipDrawable(progress,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		
		final ProgressLayerDrawable progressContainer = new ProgressLayerDrawable(new Drawable[] {
		    secondaryProgress,
		    clippedProgressDrawable
		});
		progressContainer.setDrawableByLayerId(android.R.id.progress, progress);
		progressContainer.setDrawableByLayerId(android.R.id.background, secondaryProgress);
		
		return progressContainer;
	}
	
	/**
	 * left and right are the start and end fill colors of the cross-fade. The top and bottom
	 * padding is set on the end layer only.
	 */
	public static final TransitionDrawable createTransitionDrawable(int left, int right, int top, int bottom) {
        ShapeDrawable leftDrawable = new ShapeDrawable(new RectShape());
        ShapeDrawable rightDrawable = new ShapeDrawable(new RectShape());
        
        leftDrawable.getPaint().setColor(left);
        rightDrawable.getPaint().setColor(right);
		rightDrawable.setPadding(new Rect(0, top, 0, bottom));
        
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { leftDrawable, rightDrawable });
        
        return transitionDrawable;
	}
	
	/**
	 * StateListDrawable takes the first entry whose states all match, so pressed is listed before
	 * enabled. A view that is neither pressed nor enabled matches no entry. With padded set,
	 * padding is 14 top and bottom and 25 on the right.
	 */
	public static final StateListDrawable createButtonDrawable(boolean padded) {
		final OutlinedRectDrawable opaque = new OutlinedRectDrawable(0xFFFFFFFF, 0xFFFFFFFF);
		final OutlinedRectDrawable transparent = new OutlinedRectDrawable(Theme.pressedColor, Theme.pressedColor);
	       
		if (padded) {
			opaque.setPadding(0, 14, 25, 14);
			transparent.setPadding(0, 14, 25, 14);
		}
		
		transparent.setState(new int[]{android.R.attr.state_pressed});
		final StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, transparent);
		d.addState(new int[]{android.R.attr.state_enabled}, opaque);
		d.setAlpha(255);
		
		return d;
	}

	public static final StateListDrawable createRadioDrawable() {
	    final RadioDotDrawable checkedAccent = new RadioDotDrawable(Theme.controlColor, true),
                               uncheckedAccent = new RadioDotDrawable(Theme.controlColor, false),
                               checkedAccentFrosted = new RadioDotDrawable(0xFFFFFFFF, true),
                               uncheckedAccentFrosted = new RadioDotDrawable(0xFFFFFFFF, false),
                               checkedDefault = new RadioDotDrawable(Theme.controlDisabledColor, true),
                               uncheckedDefault = new RadioDotDrawable(Theme.controlDisabledColor, false);
		
		StateListDrawable d = new StateListDrawable();
		// Entries are tried in order and the first full match wins. An enabled, checked, pressed
		// view gets the white checked dot; enabled and checked gets controlColor; disabled and
		// checked gets the disabled color; anything left over falls to the wildcard unchecked
		// entry.
		d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_pressed}, checkedAccentFrosted);
		d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, checkedAccent);
		d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, uncheckedAccentFrosted);
		d.addState(new int[]{android.R.attr.state_enabled}, uncheckedAccent);
		d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_checked}, checkedDefault);
		d.addState(new int[]{android.R.attr.state_checked}, checkedDefault);
		d.addState(StateSet.WILD_CARD, uncheckedDefault);
		d.setAlpha(255);
		
		return d;
	}
	
	public static final StateListDrawable createCheckBoxDrawable() {
	    final CheckMarkDrawable checkedAccent = new CheckMarkDrawable(Theme.controlColor, true),
                                uncheckedAccent = new CheckMarkDrawable(Theme.controlColor, false),
                                checkedAccentFrosted = new CheckMarkDrawable(0xFFFFFFFF, true),
                                uncheckedAccentFrosted = new CheckMarkDrawable(0xFFFFFFFF, false),
                                checkedDefault = new CheckMarkDrawable(Theme.controlDisabledColor, true),
                                uncheckedDefault = new CheckMarkDrawable(Theme.controlDisabledColor, false);
		
		StateListDrawable d = new StateListDrawable();
		// This uses the same state order and color scheme as createRadioDrawable, but with check
		// marks instead of dots.
		d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_pressed}, checkedAccentFrosted);
		d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, checkedAccent);
		d.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, uncheckedAccentFrosted);
		d.addState(new int[]{android.R.attr.state_enabled}, uncheckedAccent);
		d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_checked}, checkedDefault);
		d.addState(new int[]{android.R.attr.state_checked}, checkedDefault);
		d.addState(StateSet.WILD_CARD, uncheckedDefault);
		d.setAlpha(255);
		
		return d;
	}

	/**
	 * The default is a black fill with a white outline, and each style overrides one or both
	 * colors. For example, style 5 gives a white fill with a black outline. Style 1 and any
	 * unknown value keep the default. Left and right padding are always 24.
	 */
	public static final OutlinedRectDrawable createPaddedShape(int style,int top, int bottom) {
		//Outline Color
		int stroke = 0xFFFFFFFF;
		//Fill Color
		int background = 0xFF000000;
		
		switch (style) {
		case 2:
			background = 0xFFFFFFFF;
			break;
		case 3:
			stroke = Theme.outlineColor;
			break;
		case 4:
			background = Theme.highlightColor;
			break;
		case 5:
			background = 0xFFFFFFFF;
			stroke = 0xFF000000;
			break;
		case 6:
			stroke = 0xFF000000;
			break;
		case 7:
			background = Theme.controlColor;
			stroke = Theme.controlColor;
			break;
		case 8:
			background = Theme.buttonColor;
			stroke = 0xFF000000;
			break;
		default:
			break;
		}
		
		final OutlinedRectDrawable drawable = new OutlinedRectDrawable(background, stroke);	
		
		drawable.setPadding(24, top, 24, bottom);
		
		return drawable;
	}
	
	/**
	 * Styles 2 to 4 give the fill and the outline the same theme color, so the box looks solid.
	 * Style 1 and any other value give white on white. Padding is 16, 18, 24, 16 for left, top,
	 * right, bottom.
	 */
	public static final OutlinedRectDrawable createIconShape(int style) {
		int stroke = 0xFFFFFFFF;
		int background;

		switch (style) {
		case 1:
			background = 0xFFFFFFFF;
			break;
		case 2:
			stroke = Theme.iconColor;
			background = stroke;
			break;
		case 3:
			stroke = Theme.getAccentColor();
			background = stroke;
			break;
		case 4:
			stroke = Theme.disabledColor;
			background = stroke;
			break;
		default:
			background = 0xFFFFFFFF;
			break;
		}

		final OutlinedRectDrawable drawable = new OutlinedRectDrawable(
				background, stroke);

		drawable.setPadding(16, 18, 24, 16);

		return drawable;
	}
	
	/**
	 * A black fill with a highlight-colored outline and 8 pixels of padding on each side.
	 */
	public static final OutlinedRectDrawable createDefaultShape() {
        OutlinedRectDrawable defaultShape = new OutlinedRectDrawable(0xFF000000, Theme.highlightColor);
        defaultShape.setPadding(8, 8, 8, 8);
        return defaultShape;
    }
}

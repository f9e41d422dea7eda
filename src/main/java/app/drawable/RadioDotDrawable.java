/*
 * Draws a circle filled with one color and, when built as selected, a black center dot. The state
 * is fixed, so one instance is needed per color and selection pair.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import com.taltelio.android.wp7ui.widget.WPRadioButton;

/** A round box with color and a center dot. */
public final class RadioDotDrawable extends ShapeDrawable {
	private int color;
	private boolean selected;
	
	public RadioDotDrawable(int color,boolean selected) {
		super(new OvalShape());
		setIntrinsicHeight(WPRadioButton.iconSize);
		setIntrinsicWidth(WPRadioButton.iconSize);
		this.color = color;
		this.selected = selected;
	}
	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// The center comes from the intrinsic height, not the bounds. A height of 30 gives a
		// center of 15 and a dot radius of 7.5; a height of 31 also gives 15 through integer
		// division.
		final int center = getIntrinsicHeight()/2;
		paint.setAntiAlias(true);
		paint.setColor(color);
		shape.draw(canvas, paint);
		
		if (selected) {
		    paint.setAntiAlias(true);
			paint.setColor(0xFF000000);
			canvas.drawCircle(center, center, center*0.50f, paint);
		}
	}
}

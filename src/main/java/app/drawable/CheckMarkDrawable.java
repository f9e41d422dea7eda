/*
 * Draws a square check-box icon as a rectangle filled with one color, plus a black two-stroke tick
 * when built as checked. The state is fixed at construction, so a separate instance is needed for
 * each color and checked pair.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

import com.taltelio.android.wp7ui.widget.WPCheckBox;

/** A check box with a black check mark and a given color that reacts to being checked. */
public class CheckMarkDrawable extends ShapeDrawable {
	private int color;
	private boolean checked;
	
	public CheckMarkDrawable(int color,boolean checked) {
		super(new RectShape());
		setIntrinsicHeight(WPCheckBox.iconSize);
		setIntrinsicWidth(WPCheckBox.iconSize);
		this.color = color;
		this.checked = checked;
	}
	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		final int size = getIntrinsicWidth();
		paint.setAntiAlias(true);
		// The same paint is turned black for the tick, so the fill color must be set again on
		// every draw.
		paint.setColor(color);
		shape.draw(canvas, paint);
		
		if (checked) {
		    paint.setAntiAlias(true);
			paint.setColor(0xFF000000);
			paint.setStrokeWidth(size/8);
			// The tick is placed in fractions of the intrinsic width, not the bounds. The two
			// strokes overlap between 0.45 and 0.5 at height 0.8, so they meet at the bottom.
			canvas.drawLine(size*0.2f, size*0.45f, size*0.5f, size*0.8f, paint);
			canvas.drawLine(size*0.45f, size*0.8f, size*0.8f, size*0.225f, paint);
		}
	}
}

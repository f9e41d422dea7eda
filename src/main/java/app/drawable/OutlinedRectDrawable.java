/*
 * Draws a rectangle twice: first filled with the ShapeDrawable's own paint, then outlined with a
 * second paint that strokes the same shape.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/** A filled rectangle ShapeDrawable with an outline of its own color and width. */
public class OutlinedRectDrawable extends ShapeDrawable {
	private Paint strokePaint;
	private int strokeWidth = 6;
	
	public OutlinedRectDrawable(int background,int color,int width) {
		super(new RectShape());
		strokeWidth = width;
		Paint paint = getPaint();
		// The stroke paint is copied before the fill color is set, so it inherits the base paint
		// settings but not the background color.
		strokePaint = new Paint(paint);
		paint.setColor(background);
		
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(color);
	}
	public OutlinedRectDrawable(int background,int color) {
		this(background, color, 6);
	}
	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		shape.draw(canvas, paint);
		// The outline is drawn after the fill so the fill cannot cover it.
		shape.draw(canvas, strokePaint);
	}
}

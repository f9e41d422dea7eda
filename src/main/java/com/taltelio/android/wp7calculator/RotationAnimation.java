package com.taltelio.android.wp7calculator;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import android.graphics.Camera;

public final class RotationAnimation extends Animation {
	
	private final float fromDegrees, toDegrees;
	private final float centerX, centerY;
	private Camera camera;

	/**
	 * <p>Constructor for a RotationAnimation object.</p>
	 * @param fromDegrees - The degree value to start the rotation at.
	 * @param toDegrees - The degree value to end the rotation at.
	 * @param centerX - The x-value of the center of the animation.
	 * @param centerY - The y-value of the center of the animation.
	 */
	public RotationAnimation(float fromDegrees, float toDegrees,
			float centerX, float centerY) {
	    
	    this.fromDegrees = fromDegrees;
	    this.toDegrees = toDegrees;
	    this.centerX = centerX;
	    this.centerY = centerY;
	}
	
	/**
	 * @see android.view.animation.Animation#initialize(int, int, int, int)
	 */
	@Override public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		
	    super.initialize(width, height, parentWidth, parentHeight);
	    
	    camera = new Camera();
	    // The camera sits at z = -56 so the rotation is seen with perspective; changing it changes
	    // how strong the depth looks.
	    camera.setLocation(0, 0, -56);
	}
	
	/**
	 * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
	 */
	@Override protected void applyTransformation(float interpolatedTime, 
			Transformation t) {
		
	    // Linear in interpolatedTime: from 0 to 90 at time 0.5 gives 45 degrees.
	    float degreeValue = fromDegrees 
	    		+ (toDegrees - fromDegrees) * interpolatedTime;

	    Matrix matrix = t.getMatrix();

	    // save and restore around the rotation keep the camera unrotated between frames, so every
	    // frame rotates from zero.
	    camera.save();
	    camera.rotateY(degreeValue);
	    camera.getMatrix(matrix);
	    camera.restore();

	    // Moves the pivot to the origin before rotating and back afterwards, so the view turns
	    // about (centerX, centerY) rather than its top-left corner.
	    matrix.preTranslate(-centerX, -centerY);
	    matrix.postTranslate(centerX, centerY);
	}
	
}

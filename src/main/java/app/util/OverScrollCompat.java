package app.util;

import android.view.View;

import java.lang.reflect.Method;

/** Calls View.setOverScrollMode through reflection, so that platforms
 * without that method are handled quietly.
 *
 */
public final class OverScrollCompat {
	public static final String TAG = OverScrollCompat.class.getSimpleName();
	/**
	 * Looked up once on first success and reused; stays null while the lookup fails, so every call
	 * on such a platform retries getMethod.
	 */
	private static Method overScrollModeMethod;
	/** Attempts to call View.setOverScrollMode(mode) and will return whether or not it
	 * worked. 
	 * @param view the View to change the overscroll mode on.
	 * @param mode the mode to change it to.
	 * @return whether or not the method was called successfully.
	 */
	public static final boolean trySetOverScrollMode(View view,int mode) {
		boolean success = false;
		
		if (overScrollModeMethod == null) {
			try {
				// Only NoSuchMethodException is caught here; other reflection errors propagate to
				// the caller.
				overScrollModeMethod = View.class.getMethod("setOverScrollMode", int.class);
			} catch (NoSuchMethodException e) {
				return success;
			}
		}
		try {
			// A null view or a rejected mode ends up in the catch and reports false.
			overScrollModeMethod.invoke(view,mode);
			success = true;
		} catch (Exception e) { /* Couldn't be invoked. */ }
		
		return success;
	}
}

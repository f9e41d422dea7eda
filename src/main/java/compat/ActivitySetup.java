package compat;

import android.app.Activity;
import android.view.Window;

/** The compatibility setup that comes before the base activity builds its window. */
public final class ActivitySetup {

	private ActivitySetup() { }

	/** WP7 screens have no title bar. */
	public static void apply(Activity activity) {
		// Must run before the content is set; Android refuses window features requested after
		// that.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}

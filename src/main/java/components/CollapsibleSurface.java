package components;

import android.app.Activity;

import com.taltelio.android.wp7ui.statusbar.ColorTarget;

/**
 * A second, collapsible surface of an activity. It holds how far it is open (its level) and
 * whether it is enabled; it is expanded while enabled with a level above 0, and back collapses it.
 */
public class CollapsibleSurface implements ColorTarget {

	/** Told when the surface opens and closes. */
	public interface Listener {
		public void onTargetOpened(ColorTarget target);
		public void onTargetClosed(ColorTarget target);
	}

	private final Activity activity;
	private Listener listener;
	private float level = 0f;
	private boolean enabled = false;
	private int color;

	public CollapsibleSurface(final Activity activity) {
		this.activity = activity;
	}

	public void setListener(final Listener listener) {
		this.listener = listener;
	}

	public boolean isExpanded() {
		return this.enabled && this.level > 0f;
	}

	public void collapse() {
		setLevel(0f);
	}

	public float getLevel() {
		return this.level;
	}

	/** Opens the surface to the given level; a level above 0 enables it. */
	public void setLevel(final float level) {
		// Taken before the change so notifyChange reports only a real open or close.
		final boolean wasExpanded = isExpanded();
		this.level = level;
		// A level of 0 or below leaves enabled as it was, so collapse keeps the surface enabled;
		// only setEnabled(false) or disable clears it.
		if (level > 0f) this.enabled = true;
		notifyChange(wasExpanded);
	}

	public void setEnabled(final boolean enabled) {
		final boolean wasExpanded = isExpanded();
		this.enabled = enabled;
		notifyChange(wasExpanded);
	}

	/**
	 * Disables the surface.
	 * 
	 * @return whether it was enabled.
	 */
	public boolean disable() {
		final boolean wasEnabled = this.enabled;
		setEnabled(false);
		return wasEnabled;
	}

	@Override
	public void setColor(final int newColor) {
		this.color = newColor;
	}

	private void notifyChange(final boolean wasExpanded) {
		// Only transitions are reported; further setLevel calls while open, or disabling a surface
		// at level 0, stay silent.
		if (this.listener == null || wasExpanded == isExpanded()) return;
		if (isExpanded()) this.listener.onTargetOpened(this);
		else this.listener.onTargetClosed(this);
	}
}

package com.taltelio.android.wp7ui.statusbar;

/** Whether GPS is enabled. Two states are equal when they say the same. */
public final class LocationState {

	private final boolean enabled;

	public LocationState(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() { return enabled; }

	@Override
	public boolean equals(Object o) {
		return (o instanceof LocationState) && ((LocationState) o).enabled == enabled;
	}

	/**
	 * Consistent with equals: equal states hash alike, 1 for enabled and 0 for not.
	 */
	@Override
	public int hashCode() { return enabled ? 1 : 0; }
}

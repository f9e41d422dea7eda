package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of the alarm of 
 *   the device. Immutable class that also
 *   implements {@link Parcelable} for
 *   restoring and saving state.
 * 
 * @see AlarmStateMonitor
 */
public final class AlarmState implements Parcelable, Cloneable {

	private final boolean enabled;
	
	private final String label;

	/**
	 * @return Whether the alarm is enabled.
	 */
	public final boolean getEnabled() {
		return enabled;
	}
	
	/**
	 * Constructor.
	 * @param enabled
	 *   Whether the alarm is enabled.
	 * @param label
	 *   The alarm text.
	 */
	public AlarmState(final boolean enabled, final String label) {
		this.enabled = enabled;
		// No next alarm gives a null label, which is kept as "" as in the parcel constructor.
		this.label = label == null ? "" : label;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(label);
	}
	
	private AlarmState(Parcel p) {
		enabled = p.readInt() == 1;
		final String text = p.readString();
		// A null label read from the parcel becomes "", as in the public constructor.
		label = text == null ? "" : text;
	}
	
	public static final Creator<AlarmState> CREATOR = 
			new Creator<AlarmState>() {

		@Override
		public AlarmState createFromParcel(Parcel source) {
			return new AlarmState(source);
		}

		@Override
		public AlarmState[] newArray(int size) {
			return new AlarmState[size];
		}
	};
	
	@Override
	public String toString() {
		return new StringBuilder(getClass().getName())
		.append("@").append(Integer.toHexString(hashCode()))
		.toString();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int hashCode() {
		int result = (enabled ? 1 : 0);
		
		result += 372;
		// This multiplies by the label hash. An empty label (hash 0) makes the result 0 whether or
		// not the alarm is enabled.
		result *= label.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (!(o instanceof AlarmState)) return false;
			if (enabled != ((AlarmState) o).enabled || !label.equals(((AlarmState) o).label))
				return false;
		}
		
		return true;
	}
}

package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of the battery of 
 *   the device. Immutable class that also
 *   implements {@link Parcelable} for
 *   restoring and saving state.
 * 
 * @see BatteryStateMonitor
 */
public final class BatteryState implements Parcelable, Cloneable {

	private final int level;
	
	private final boolean charging, batteryOk;

	/**
	 * @return The battery level,
	 *     a number on a scale of {@code 0} to {@code 100}
	 *     (represents 0% battery - 100% battery life).
	 */
	public int getLevel() {
		return level;
	}
	
	public boolean getCharging() {
		return charging;
	}
	
	/**
	 * Constructor.
	 * @param level
	 *   The battery level,
	 *     a number on a scale of {@code 0} to {@code 100}
	 *     (represents 0% battery - 100% battery life).
	 */
	public BatteryState(final int level, final boolean charging, final boolean batteryOk) {
		this.level = level;
		this.charging = charging;
		this.batteryOk = batteryOk;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(level);
		dest.writeInt(charging ? 1 : 0);
		// The write order must match the read order in the Parcel constructor: level, charging,
		// batteryOk.
		dest.writeInt(batteryOk ? 1 : 0);
	}
	
	
	private BatteryState(Parcel p) {
		level = p.readInt();
		// Any value other than 1 reads as false.
		charging = p.readInt() == 1;
		batteryOk = p.readInt() == 1;
	}
	
	public static final Creator<BatteryState> CREATOR = 
			new Creator<BatteryState>() {

		@Override
		public BatteryState createFromParcel(Parcel source) {
			return new BatteryState(source);
		}

		@Override
		public BatteryState[] newArray(int size) {
			return new BatteryState[size];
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
		// The 186 offset and two multiply-by-31 steps mix all three fields. Example: level 50,
		// charging, battery low gives ((236 * 31 + 1) * 31) = 226827.
		int result = level + 186;
		
		result *= 31;
		result += (charging ? 1 : 0);
		result *= 31;
		result += (batteryOk ? 1 : 0);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (!(o instanceof BatteryState)) 
				return false;
			// Objects whose hashes collide are reported equal; overflow of the hash is not
			// guarded.
			if (hashCode() != ((BatteryState) o).hashCode())
				return false;
		}
		
		return true;
	}
}

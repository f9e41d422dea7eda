/*
 * Holds one snapshot of Wi-Fi status: signal level, enabled flag, supplicant state and hotspot
 * flag, all fixed at construction. writeToParcel sends the fields as four ints in a fixed order,
 * and the private Parcel constructor, reached through CREATOR, reads them back in that same order.
 * equals decides equality by comparing hashCode values.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * For holding the state of the wifi manager.
 */
public final class WifiState implements Parcelable, Cloneable {

	/**
	 * Android finds this static CREATOR field by name when it unparcels a WifiState, so it must
	 * stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<WifiState> CREATOR = new Parcelable.Creator<WifiState>() {

		@Override
		public WifiState createFromParcel(Parcel source) {
			return parseParcel(source);
		}

		@Override
		public WifiState[] newArray(int size) {
			return createArray(size);
		}
		
		public WifiState parseParcel(Parcel source) {
			return new WifiState(source);
		}
		
		public WifiState[] createArray(int size) {
			return new WifiState[size];
		}
		
	};
	
	private final int level;
	private final boolean enabled;
	private final int supplicantState;
	private final boolean wifiApEnabled;
	
	/** The signal level as a percentage, or -1 without a signal. */
	public final int getLevel() {
		return level;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/** The supplicant state as WifiStatusMonitor codes it. */
	public final int getSupplicantState() {
		return supplicantState;
	}

	/** True while the phone serves as a Wi-Fi hotspot. */
	public final boolean isWifiApEnabled() {
		return wifiApEnabled;
	}

	public WifiState(int level, boolean enabled, int supplicantState, boolean wifiApEnabled) {
		this.level = level;
		this.enabled = enabled;
		this.supplicantState = supplicantState;
		this.wifiApEnabled = wifiApEnabled;
	}
	
	/**
	 * Reads level, enabled, supplicant state, hotspot in writeToParcel's order; a boolean is true
	 * only when its int is exactly 1.
	 */
	private WifiState(Parcel source) {
		this.level = source.readInt();
		this.enabled = (source.readInt() == 1);
		this.supplicantState = source.readInt();
		this.wifiApEnabled = (source.readInt() == 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int src) {
		// Changing this order, or adding a field, needs the same change in the Parcel constructor,
		// or fields are read into the wrong slots.
		dest.writeInt(level);
		dest.writeInt((enabled) ? 1 : 0);
		dest.writeInt(supplicantState);
		dest.writeInt((wifiApEnabled) ? 1 : 0);
	}
	
	@Override
	public String toString() {
		final String className = getClass().getName();
		return className + "@" + Integer.toHexString(hashCode());
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public int hashCode() {
		// Mixes all four fields; for example enabled, level 2, supplicant state 3, hotspot on gives
		// ((94*31+2)*31+3)*31+1.
		return (((93 + ((enabled) ? 1 : 0)) * 31 + level) * 31 + supplicantState) * 31 + ((wifiApEnabled) ? 1 : 0);
	}
	
	@Override
	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( !(o instanceof WifiState) ) return false;
		WifiState state = (WifiState) o;
		// Once the type matches, two states count as equal exactly when their hash codes match.
		if ( hashCode() != state.hashCode() ) return false;
		else return true;
	}

}

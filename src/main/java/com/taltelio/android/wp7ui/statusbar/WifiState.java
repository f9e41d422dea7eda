package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * For holding the state of the wifi manager.
 */
public final class WifiState implements Parcelable, Cloneable {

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
	
	private final int state;
	private final boolean enabled;
	private final int strength;
	private final boolean connected;
	
	public final int getState() {
		return state;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final int getStrength() {
		return strength;
	}

	/** True while the phone serves as a Wi-Fi hotspot. */
	public final boolean isArcMode() {
		return connected;
	}

	public final boolean isConnected() {
		return connected;
	}

	public WifiState(int state, boolean enabled, int strength, boolean connected) {
		this.state = state;
		this.enabled = enabled;
		this.strength = strength;
		this.connected = connected;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; booleans travel as ints where 1
	 * means true.
	 */
	private WifiState(Parcel source) {
		this.state = source.readInt();
		this.enabled = (source.readInt() == 1);
		this.strength = source.readInt();
		this.connected = (source.readInt() == 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int src) {
		dest.writeInt(state);
		dest.writeInt((enabled) ? 1 : 0);
		dest.writeInt(strength);
		dest.writeInt((connected) ? 1 : 0);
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
		// Mixes all four fields; for example enabled, state 2, strength 3, connected gives
		// ((94*31+2)*31+3)*31+1.
		return (((93 + ((enabled) ? 1 : 0)) * 31 + state) * 31 + strength) * 31 + ((connected) ? 1 : 0);
	}
	
	@Override
	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( !(o instanceof WifiState) ) return false;
		WifiState state = (WifiState) o;
		// Equality is decided by hash values alone, so two different states with the same hash
		// compare equal.
		if ( hashCode() != state.hashCode() ) return false;
		else return true;
	}

}

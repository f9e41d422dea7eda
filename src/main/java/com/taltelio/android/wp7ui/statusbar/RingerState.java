/*
 * Wraps one ringer mode integer as an immutable value that can be written to and rebuilt from a
 * Parcel, with equality and hashing based on that mode alone.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

public final class RingerState implements Parcelable, Cloneable {

	public static final Parcelable.Creator<RingerState> CREATOR = new Parcelable.Creator<RingerState>() {

		public RingerState createFromParcel(final Parcel in) {

			return new RingerState(in);

		}

		public RingerState[] newArray(final int size) {

			return new RingerState[size];

		}

	};

	private final int ringerMode;

	public RingerState(final int ringerMode) {

		this.ringerMode = ringerMode;

	}

	/**
	 * Reads the single int that writeToParcel writes.
	 */
	private RingerState(final Parcel in) {

		this.ringerMode = in.readInt();

	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		dest.writeInt(ringerMode);

	}
	
	public int getRingerMode() {
		
		return ringerMode;
		
	}

	@Override
	public String toString() {
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Returns the hashcode of this state, derived from the ringer mode.
	 */
	@Override
	public int hashCode() {
		// Adding 124 is one-to-one over all ints, even when the sum overflows, so distinct modes
		// never share a hash; mode 2 gives 126.
		int hashcode = 124;
		hashcode = hashcode + this.ringerMode;
		return hashcode;
	}

	/**
	 * Two states are equal when their hashcodes match.
	 */
	@Override
	public boolean equals(final Object o) {

		final boolean check;

		if (this == o) {
			check = true;
		} else if (!(o instanceof RingerState)) {
			check = false;
		} else {

			final RingerState other = (RingerState) o;

			// Comparing hashes works because the hash is one-to-one in ringerMode, so this is the
			// same as comparing the modes themselves.
			check = this.hashCode() == other.hashCode();

		}

		return check;

	}


}

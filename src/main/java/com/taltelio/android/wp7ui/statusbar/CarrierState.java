/*
 * Immutable, parcelable holder for one carrier label, written and read as a single string so that
 * a parcel round trip rebuilds an equal instance. Equality and hashing follow the label.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

public final class CarrierState implements Parcelable, Cloneable {

	@SuppressWarnings("unused")
	private static final String TAG = CarrierState.class.getSimpleName();

	public static final Parcelable.Creator<CarrierState> CREATOR =
										new Parcelable.Creator<CarrierState>() {
		@Override public CarrierState createFromParcel(Parcel source) {
			return new CarrierState(source);
		}
		@Override public CarrierState[] newArray(int size) {
			return new CarrierState[size];
		}
	};

	private final String label;

	public final String getLabel() { return this.label; }

	public CarrierState(String label) { this.label = label; }

	private CarrierState(Parcel source) { label = source.readString(); }

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(label); }

	/**
	 * The hex part is the label's hash, via hashCode, so equal states print identically.
	 */
	@Override public String toString() { return getClass().getName() + "@" + Integer.toHexString(hashCode()); }

	@Override protected Object clone() throws CloneNotSupportedException { return super.clone(); }

	/**
	 * Both hashCode and equals dereference label, so instances that are hashed or compared need a
	 * non-null label.
	 */
	@Override public int hashCode() { return label.hashCode(); }

	/**
	 * Equality compares the labels.
	 */
	@Override public boolean equals(Object o) {
		boolean result = true;
		if (this == o)
			return true;
		else if (! (o instanceof CarrierState))
			result = false;
		else if (!label.equals(((CarrierState) o).label))
			result = false;
		return result;
	}

}

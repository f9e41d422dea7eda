/*
 * Holds one immutable snapshot of the phone's radio status, covering service and data state, voice
 * and data network types, signal level, phone and SIM flags, roaming and airplane mode, that can
 * travel through a Parcel. A static initializer first fills the network-type table by reading
 * TelephonyManager's NETWORK_TYPE_ constants through reflection, keeping a built-in default for
 * any name the platform lacks, and the named constants are then copied from that table. Instances
 * are compared by a subset of fields, so equals and hashCode decide when two snapshots count as
 * the same.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;

public final class PhoneState implements Parcelable, Cloneable {

	public static final String TAG = PhoneState.class.getSimpleName();

	/**
	 * Parallel to defaultNetworkTypes and networkTypes, so index i in each refers to the same
	 * network; each suffix here is appended to NETWORK_TYPE_ to form the field name looked up by
	 * reflection.
	 */
	public static final String[] networkTypeNames = new String[] {
		"1xRTT",
		"CDMA",
		"EDGE",
		"EHRPD",
		"EVDO_0",
		"EVDO_A",
		"EVDO_B",
		"GPRS",
		"HSPA",
		"HSPAP",
		"WIMAX",
		"HSDPA",
		"HSPAPLUS",
		"HSUPA",
		"IDEN",
		"LTE",
		"UMTS",
		"UNKNOWN",
		"WCDMA",
		"TD_SCDMA",
		"OTHER"
	};
	/**
	 * Used whenever the reflected constant cannot be read; the entry at the same index as a name
	 * in networkTypeNames is its fallback, so both arrays must keep equal length and order.
	 */
	public static final int[] defaultNetworkTypes = new int[] {
		7, // 1xRTT
		4, // CDMA
		2, // EDGE
		14, // EHRPD
		5, // EVDO_0
		6, // EVDO_A
		12, // EVDO_B
		1, // GPRS
		10, // HSPA
		15, // HSPAP
		15, // WIMAX
		8, // HSDPA
		15, // HSPAPLUS
		9, // HSUPA
		11, // IDEN
		13, // LTE
		3, // UMTS
		0, // UNKNOWN
		3, // WCDMA
		17, // TD_SCDMA
		-1 // OTHER, never a real type
	};
	/**
	 * Resolved values, indexed like networkTypeNames; the named constants are snapshots taken from
	 * it once the static initializer has run.
	 */
	public static final int[] networkTypes = new int[defaultNetworkTypes.length];

	public static final int networkType1xRtt;
	public static final int networkTypeCdma;
	public static final int networkTypeEdge;
	public static final int networkTypeEhrpd;
	public static final int networkTypeEvdo0;
	public static final int networkTypeEvdoA;
	public static final int networkTypeEvdoB;
	public static final int networkTypeGprs;
	public static final int networkTypeHspa;
	public static final int networkTypeHspap;
	public static final int networkTypeWimax;
	public static final int networkTypeHsdpa;
	public static final int networkTypeHspaPlus;
	public static final int networkTypeHsupa;
	public static final int networkTypeIden;
	public static final int networkTypeLte;
	public static final int networkTypeUmts;
	public static final int networkTypeUnknown;
	
	/**
	 * Platform phone slot count, or 1 when TelephonyManager has no MAX_PHONE_COUNT_DS field or its
	 * value cannot be read as an Integer.
	 */
	public static final int maxPhoneCount;

	// The data state of the phone.
	private final int dataState;
	// What the service state of the phone is, that of carrier.
	private final int serviceState;
	// What the voice network type on the phone is.
	private final int voiceNetworkType;
	// What the data network type on the phone is.
	private final int dataNetworkType;
	// The signal level of the phone.
	private final int signalLevel;
	// The type of the phone (CDMA, etc.).
	private final int phoneType;
	// The SIM state of the phone (LOCKED, etc.).
	private final int simState;
	// Determine if the phone is roaming, if it has GSM, and if it has CDMA.
	private final boolean roaming, hasGsm, hasCdma;
	// Whether it is in airplane mode.
	private final boolean airplaneMode;
	
	static {

		int phoneCount = 1;
		
		try {

			final Field fMaxPhoneCount = TelephonyManager.class.getField("MAX_PHONE_COUNT_DS");

			if (fMaxPhoneCount != null) {
				
				fMaxPhoneCount.setAccessible(true);

				// phoneCount is replaced only after the cast succeeds, so any failure here,
				// swallowed by the catch below, leaves the default of 1.
				phoneCount = (Integer) fMaxPhoneCount.get(null);

			}

		}
		catch (final Throwable ignored) { }
		
		maxPhoneCount = phoneCount;
		
		for (int i = 0; i < networkTypeNames.length; i++) {

			final String networkTypeName = networkTypeNames[i];
			final int defaultNetworkType = defaultNetworkTypes[i];

			int networkType = defaultNetworkType;
			// The default is stored before the lookup so every exit path, including the caught
			// ones, leaves a usable value in the slot. Example: if NETWORK_TYPE_LTE is absent,
			// getField throws and networkTypes[15] keeps 13.
			networkTypes[i] = defaultNetworkType;

			try {

				final Field f = TelephonyManager.class.getField("NETWORK_TYPE_" + networkTypeName);

				if (f != null) {
					
					f.setAccessible(true);
					
					networkType = (Integer) f.get(null);
				
				}
				
				networkTypes[i] = networkType;
					
			}
			catch (final NoSuchFieldError ignored) { }
			catch (final NoSuchFieldException ignored) { }
			catch (final Throwable t) {

				// A missing field is skipped silently by the two catches above; any other failure,
				// such as a null or non-Integer value from get, is logged here and the default
				// stays in place.
				Log.e(TAG, "Could not obtain the value using Reflection "
						+ " of NETWORK_TYPE_" + networkTypeName + ".", t);

			}

		}

		// Indices 0 to 17 follow the order of networkTypeNames; entries 18 to 20 are read straight
		// from the array in the declarations below.
		networkType1xRtt = networkTypes[0];
		networkTypeCdma = networkTypes[1];
		networkTypeEdge = networkTypes[2];
		networkTypeEhrpd = networkTypes[3];
		networkTypeEvdo0 = networkTypes[4];
		networkTypeEvdoA = networkTypes[5];
		networkTypeEvdoB = networkTypes[6];
		networkTypeGprs = networkTypes[7];
		networkTypeHspa = networkTypes[8];
		networkTypeHspap = networkTypes[9];
		networkTypeWimax = networkTypes[10];
		networkTypeHsdpa = networkTypes[11];
		networkTypeHspaPlus = networkTypes[12];
		networkTypeHsupa = networkTypes[13];
		networkTypeIden = networkTypes[14];
		networkTypeLte = networkTypes[15];
		networkTypeUmts = networkTypes[16];
		networkTypeUnknown = networkTypes[17];

	}

	/**
	 * These are assigned after the static block runs, so they see resolved values;
	 * NETWORK_TYPE_HSPA_PLUS and NETWORK_TYPE_HSPAPLUS hold the same value, and NETWORK_TYPE_OTHER
	 * stays -1 unless the platform defines that field.
	 */
	public static final int NETWORK_TYPE_1XRTT = networkType1xRtt, NETWORK_TYPE_EDGE = networkTypeEdge,
			NETWORK_TYPE_EHRPD = networkTypeEhrpd, NETWORK_TYPE_EVDO_0 = networkTypeEvdo0,
			NETWORK_TYPE_EVDO_A = networkTypeEvdoA, NETWORK_TYPE_EVDO_B = networkTypeEvdoB,
			NETWORK_TYPE_HSPA = networkTypeHspa, NETWORK_TYPE_HSPAP = networkTypeHspap,
			NETWORK_TYPE_WIMAX = networkTypeWimax, NETWORK_TYPE_HSDPA = networkTypeHsdpa,
			NETWORK_TYPE_HSPAPLUS = networkTypeHspaPlus, NETWORK_TYPE_HSPA_PLUS = networkTypeHspaPlus,
			NETWORK_TYPE_HSUPA = networkTypeHsupa, NETWORK_TYPE_IDEN = networkTypeIden,
			NETWORK_TYPE_LTE = networkTypeLte, NETWORK_TYPE_UMTS = networkTypeUmts,
			NETWORK_TYPE_UNKNOWN = networkTypeUnknown, NETWORK_TYPE_WCDMA = networkTypes[18],
			NETWORK_TYPE_TD_SCDMA = networkTypes[19], NETWORK_TYPE_OTHER = networkTypes[20];

	public static final Parcelable.Creator<PhoneState> CREATOR = new Parcelable.Creator<PhoneState>() {
		
		public PhoneState createFromParcel(final Parcel in) {

			return new PhoneState(in);

		}

		public PhoneState[] newArray(final int size) {

			return new PhoneState[size];

		}

	};

	public PhoneState(final int dataState, final int serviceState,
			final int voiceNetworkType, final int dataNetworkType, final int signalLevel,
			final int phoneType, final int simState, final boolean hasCdma, final boolean roaming,
			final boolean hasGsm, final boolean airplaneMode){

		this.dataState = dataState;
		this.serviceState = serviceState;
		this.voiceNetworkType = voiceNetworkType;
		this.dataNetworkType = dataNetworkType;
		this.signalLevel = signalLevel;
		this.phoneType = phoneType;
		this.simState = simState;
		this.hasCdma = hasCdma;
		this.roaming = roaming;
		this.hasGsm = hasGsm;
		this.airplaneMode = airplaneMode;

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one without the other
	 * shifts every later value. Booleans arrive as ints and only 1 becomes true.
	 */
	private PhoneState(final Parcel in) {

		this.dataState = in.readInt();
		this.serviceState = in.readInt();
		this.voiceNetworkType = in.readInt();
		this.dataNetworkType = in.readInt();
		this.signalLevel = in.readInt();
		this.phoneType = in.readInt();
		this.simState = in.readInt();

		this.hasCdma = in.readInt() == 1;
		this.roaming = in.readInt() == 1;
		this.hasGsm = in.readInt() == 1;
		this.airplaneMode = in.readInt() == 1;

	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		dest.writeInt(dataState);
		dest.writeInt(serviceState);
		dest.writeInt(voiceNetworkType);
		dest.writeInt(dataNetworkType);
		dest.writeInt(signalLevel);
		dest.writeInt(phoneType);
		dest.writeInt(simState);
		// Flags follow the seven ints in the order hasCdma, roaming, hasGsm, airplaneMode,
		// matching the order of the public constructor's boolean parameters.
		dest.writeInt(hasCdma ? 1 : 0);
		dest.writeInt(roaming ? 1 : 0);
		dest.writeInt(hasGsm ? 1 : 0);
		dest.writeInt(airplaneMode ? 1 : 0);

	}
	
	public final boolean isAirplaneMode() {
		
		return airplaneMode;
		
	}
	
	public final int getDataState() {
		
		return dataState;
		
	}
	
	public final boolean hasCdmaPhone() {
		
		return hasCdma;
	
	}
	
	public final boolean hasGsmPhone() {
		
		return hasGsm;
	
	}
	
	public final int getPhoneType() {
		
		return phoneType;
		
	}
	
	public final int getDataNetworkType() {
		
		return dataNetworkType;
		
	}

	/**
	 * Network type here means the data network type; the voice network type has no getter.
	 */
	public final int getNetworkType() { return getDataNetworkType(); }

	public final boolean isRoaming() { return roaming; }

	/**
	 * Data roaming and roaming read the same flag.
	 */
	public final boolean isDataRoaming() { return roaming; }

	public final int getSignalLevel() { return signalLevel; }

	/** True when the phone is out of service or its radio is off. */
	public final boolean hasNoService() {
		// Any other service state, such as in service or emergency only, gives false.
		return serviceState == ServiceState.STATE_OUT_OF_SERVICE
				|| serviceState == ServiceState.STATE_POWER_OFF;
	}

	@Override
	public String toString() {
		// Built from hashCode, so equal states print the same text.
		return getClass().getName() + "@" + Integer.toHexString(hashCode());
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Returns the hashcode of this state, derived from its fields.
	 */
	@Override
	public int hashCode() {
		// simState and hasGsm are left out, matching equals. roaming and airplaneMode are added
		// rather than multiplied in, so a state with only roaming set and one with only
		// airplaneMode set hash alike; equals still tells them apart.
		int hashcode = 8 + ((hasCdma) ? 1 : 0);
		hashcode = 31 * hashcode + dataNetworkType;
		hashcode = 31 * hashcode + serviceState;
		hashcode = 31 * hashcode + voiceNetworkType;
		hashcode = 31 * hashcode + dataState;
		hashcode = 31 * hashcode + phoneType;
		hashcode = 31 * hashcode + signalLevel;
		hashcode = hashcode + ((roaming) ? 1 : 0);
		hashcode = hashcode + ((airplaneMode) ? 1 : 0);
		return hashcode;
	}

	/**
	 * Two states are equal when the fields that the hashcode reads match.
	 */
	@Override
	public boolean equals(final Object o) {

		final boolean check;

		if (this == o) {
			check = true;
		} else if (!(o instanceof PhoneState)) {
			check = false;
		} else {

			final PhoneState other = (PhoneState) o;

			// Two snapshots that differ only in SIM state or in hasGsm compare equal.
			check = hasCdma == other.hasCdma && dataNetworkType == other.dataNetworkType
					&& serviceState == other.serviceState && voiceNetworkType == other.voiceNetworkType
					&& dataState == other.dataState && phoneType == other.phoneType
					&& signalLevel == other.signalLevel && roaming == other.roaming
					&& airplaneMode == other.airplaneMode;

		}

		return check;

	}


}

/*
 * Turns Android SignalStrength readings into small integer signal levels, one method per radio
 * technology (GSM, CDMA, EVDO, LTE), and reports whether the active connection is mobile data.
 * Hidden SignalStrength getters are found by reflection on first use and cached in static Method
 * fields. Each field is paired with a boolean that turns false once the lookup throws, so a
 * missing getter is never looked up again. The reflective methods each do their own lookup, so
 * they can be called in any order. getGsmSignalLevel builds on getGsmSignalBars. The public-API
 * methods map raw dBm, ASU, Ec/Io or SNR values through fixed threshold tables.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SignalStrength;

import java.lang.reflect.Method;

/**
 * Helper class to calculate signal levels from a {@link SignalStrength},
 * using hidden SignalStrength methods through reflection where available.
 */
public final class SignalLevelHelper {

	public static final String logTag = SignalLevelHelper.class.getSimpleName();

	
    /**
     * Returns true if there is an active connection that is not Wi-Fi.
     */
    public static final boolean isMobileDataConnected(ConnectivityManager connectivityManager) {
    	// Stays false when the manager is null, when there is no active network, or when the
    	// active network is Wi-Fi; any other connected or connecting type counts as true.
    	boolean isMobileDataConnected = false;
		if (connectivityManager != null) {
			final NetworkInfo mobileDataNetworkInfo = connectivityManager.getActiveNetworkInfo();
			isMobileDataConnected = ((mobileDataNetworkInfo != null) && mobileDataNetworkInfo.isConnectedOrConnecting() && mobileDataNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI);
    	}
    	return isMobileDataConnected;
    }
    
    
    /**
     * The availability flags start true so the first call attempts the lookup; after a failed
     * lookup the Method stays null and the flag false, so later calls skip reflection entirely.
     */
    private static Method gsmSignalBarMethod = null;
    private static Method getLevelMethod = null;
    private static boolean gsmSignalBarAvailable = true;
    private static boolean getLevelAvailable = true;
    
    /**
     * Looks up the hidden getGsmSignalBar method once and returns
     * whether it is available.
     */
    public static final boolean hasGsmSignalBarMethod() {
	    try {
	    	if ((gsmSignalBarMethod == null) && gsmSignalBarAvailable) {
				// getDeclaredMethod reports absence by throwing, so the catch below is what
				// records that the getter does not exist.
				gsmSignalBarMethod = SignalStrength.class.getDeclaredMethod("getGsmSignalBar");
				if (gsmSignalBarMethod != null) {
					gsmSignalBarMethod.setAccessible(true);
					gsmSignalBarAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	gsmSignalBarAvailable = false;
	    }
	    // True both before a failed lookup and whenever the Method is cached.
	    return gsmSignalBarAvailable;
    }
    
    public static final int getGsmSignalBars(final SignalStrength signalStrength) {
	    int gsmBars = -1;
	    // Called only for its side effect of filling the cache; the Method field is then checked
	    // directly.
	    hasGsmSignalBarMethod();
	    if (gsmSignalBarMethod != null) {
	    	int asu = -1;
	    	// If the call throws, the value stays -1, and -1*5/4 truncates toward zero to -1, so
	    	// failure still yields -1.
	    	try { asu = (Integer) gsmSignalBarMethod.invoke(signalStrength); } catch (Exception ignored) {} 
	    	// Stretches a 0–4 bar count to 0–5 with integer division: 4 gives 5, 3 gives 15/4 = 3,
	    	// 2 gives 2, 1 gives 1.
	    	gsmBars = (asu*5/4);
	    }
		return gsmBars;
	}
    
    
    /**
     * Returns the hidden value unscaled, or -1 when the getter is absent or the call throws.
     */
    public static final int getLevel(final SignalStrength signalStrength) {
		int level = -1;
	    try {
	    	if ((getLevelMethod == null) && getLevelAvailable) {
				getLevelMethod = SignalStrength.class.getDeclaredMethod("getLevel");
				if (getLevelMethod != null) {
					getLevelMethod.setAccessible(true);
					getLevelAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	getLevelAvailable = false;
	    }
	    if (getLevelAvailable) {
	    	if (getLevelMethod != null) {
	    		try { level = (Integer) getLevelMethod.invoke(signalStrength); } catch (Exception ignored) {} 
	    	} else {
	    		level = -1;
	    	}
	    	return (level);
	    }
	    return -1;
    }
    
    
    public static final int getEvdoSignalBars(final SignalStrength signalStrength) {
    	int evdoBars = -1;
    	int evdoLevel = -1;
	    try {
	    	// The Method and flag read here are the static fields declared further down, next to
	    	// isCdma.
	    	if ((evdoSignalBarMethod == null) && evdoSignalBarAvailable) {
				evdoSignalBarMethod = SignalStrength.class.getDeclaredMethod("getEvdoSignalBar");
				if (evdoSignalBarMethod != null) {
					evdoSignalBarMethod.setAccessible(true);
					evdoSignalBarAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	evdoSignalBarAvailable = false;
	    }
	    if (evdoSignalBarAvailable) {
	    	if (evdoSignalBarMethod != null) {
	    		try {
	    			evdoBars = (Integer) evdoSignalBarMethod.invoke(signalStrength);
	    			// Clamps the hidden bar value into 0..6; if the call throws, evdoLevel is
	    			// never assigned and -1 is returned.
	    			evdoLevel = Math.min(evdoBars, 6);
	    			evdoLevel = Math.max(evdoLevel, 0);
	    		} catch (Throwable t) {} 
	    	} else {
	    		evdoLevel = -1;
	    	}
	    	return (evdoLevel);
	    }
	    return -1;
    }
    
    private static Method isLteMethod = null;
    private static boolean isLteAvailable = true;
    
    /**
     * False when the getter is absent, the call throws, or the device reports no LTE.
     */
    public static final boolean hasLte(final SignalStrength signalStrength) {
    	boolean isLte = false;
	    try {
	    	if ((isLteMethod == null) && isLteAvailable) {
				isLteMethod = SignalStrength.class.getDeclaredMethod("isLte");
				if (isLteMethod != null) {
					isLteMethod.setAccessible(true);
					isLteAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	isLteAvailable = false;
	    }
	    if (isLteAvailable) {
	    	if (isLteMethod != null) {
	    		try { isLte = (Boolean) isLteMethod.invoke(signalStrength); } catch (Exception ignored) {} 
	    	} else {
	    		isLte = false;
	    	}
	    	return isLte;
	    }
	    return false;
    }
    
    /**
     * One cached Method and one availability flag per hidden LTE getter, all filled by
     * getLteSignalLevel.
     */
    private static Method lteLevelMethod = null, lteDbmMethod = null, lteRsrpMethod = null;
    private static Method lteSnrMethod = null, lteRssiMethod = null, lteRsrqMethod = null;
    private static Method lteCqiMethod = null;
    
    private static boolean lteLevelAvailable = true, lteDbmAvailable = true, lteRsrpAvailable = true;
    private static boolean lteSnrAvailable = true, lteRssiAvailable = true, lteRsrqAvailable = true;
    private static boolean lteCqiAvailable = true;
    
    /**
     * Computes an LTE signal level from the LTE dBm, the LTE level,
     * and finally the RSRP, SNR and RSSI values, whichever yields a result first.
     */
	public static final int getLteSignalLevel(final SignalStrength signalStrength) {
    	// All seven lookups run before any value is read, so each getter's availability is settled
    	// on the first call.
    	int lteLevel = 0;
    	
    	// Initialize all of our LTE methods.
    	try {
	    	if ((lteLevelMethod == null) && lteLevelAvailable) {
				lteLevelMethod = SignalStrength.class.getDeclaredMethod("getLteLevel");
				if (lteLevelMethod != null) {
					lteLevelMethod.setAccessible(true);
					lteLevelAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	lteLevelAvailable = false;
	    }
	    try {
	    	if ((lteDbmMethod == null) && lteDbmAvailable) {
				lteDbmMethod = SignalStrength.class.getDeclaredMethod("getLteDbm");
				if (lteDbmMethod != null) {
					lteDbmMethod.setAccessible(true);
					lteDbmAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	lteDbmAvailable = false;
	    }
	    try {
	    	if ((lteRsrpMethod == null) && lteRsrpAvailable) {
				lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
				if (lteRsrpMethod != null) {
					lteRsrpMethod.setAccessible(true);
					lteRsrpAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	lteRsrpAvailable = false;
	    }
    	try {
	    	if ((lteSnrMethod == null) && lteSnrAvailable) {
				lteSnrMethod = SignalStrength.class.getDeclaredMethod("getLteSnr");
				if (lteSnrMethod != null) {
					lteSnrMethod.setAccessible(true);
					lteSnrAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	lteSnrAvailable = false;
	    }
    	try {
	    	if ((lteRssiMethod == null) && lteRssiAvailable) {
				lteRssiMethod = SignalStrength.class.getDeclaredMethod("getLteRssi");
				if (lteRssiMethod != null) {
					lteRssiMethod.setAccessible(true);
					lteRssiAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	lteRssiAvailable = false;
	    }
    	try {
	    	if ((lteRsrqMethod == null) && lteRsrqAvailable) {
				lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
				if (lteRsrqMethod != null) {
					lteRsrqMethod.setAccessible(true);
					lteRsrqAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	lteRsrqAvailable = false;
	    }
    	try {
	    	if ((lteCqiMethod == null) && lteCqiAvailable) {
				lteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
				if (lteCqiMethod != null) {
					lteCqiMethod.setAccessible(true);
					lteCqiAvailable = true;
				}
			}
	    } catch (Throwable t) {
	    	lteCqiAvailable = false;
	    }
	    
	    // LTE dBm is tried first; Integer.MAX_VALUE marks both a failed call and a missing
	    // reading. For example, -60 dBm fails the -58 test, passes -70, and returns 3.
	    if (lteDbmMethod != null) {
	    	int dBm = Integer.MAX_VALUE;
	    	try { dBm = (Integer) lteDbmMethod.invoke(signalStrength); } catch (Throwable t) {}
			if (dBm != Integer.MAX_VALUE) {
		        if (dBm >= -42)
		            lteLevel = 5;
		        else if (dBm >= -58)
		            lteLevel = 4;
		        else if (dBm >= -70)
		            lteLevel = 3;
		        else if (dBm >= -82)
		            lteLevel = 2;
		        else if (dBm >= -96)
		            lteLevel = 1;
		        else
		            lteLevel = 0;
				// A level of 0 is not returned here, so a very weak dBm reading falls through to
				// the other sources.
				if (lteLevel > 0 && lteLevel <= 5)
					return (lteLevel);
			}
	    }
	    if (lteLevelMethod != null) {
	    	int level = -1;
	    	try { level = (Integer) lteLevelMethod.invoke(signalStrength); } catch (Throwable t) {}
	    	// A positive hidden level is stretched like the GSM bars: 4 becomes 5, 3 stays 3. Zero
	    	// or a failed call falls through.
	    	if (level > 0)
				return (level*5/4);
	    }
	    // The default 99 lies above -44, so a missing RSRP getter yields rsrpLevel -1. For
	    // example, RSRP -100 passes the -101 test and gives 3.
	    int lteRsrp = 99;
	    if (lteRsrpMethod != null)
	    	try { lteRsrp = (Integer) lteRsrpMethod.invoke(signalStrength); } catch (Exception ignored) {}
	    int rsrpLevel = -1;
	    if (lteRsrp > -44)
	    	rsrpLevel = -1;
	    else if (lteRsrp >= -85)
	    	rsrpLevel = 5;
	    else if (lteRsrp >= -93)
	    	rsrpLevel = 4;
	    else if (lteRsrp >= -101)
	    	rsrpLevel = 3;
	    else if (lteRsrp >= -109)
	    	rsrpLevel = 2;
	    else if (lteRsrp >= -115)
	    	rsrpLevel = 1;
	    else if (lteRsrp >= -140)
	    	rsrpLevel = 0;
	    else
	    	rsrpLevel = -1;
	    // The default 301 lies above 300, so a missing SNR getter yields snrLevel -1. For example,
	    // SNR 50 passes the 45 test and gives 4.
	    int lteSnr = 301;
	    if (lteSnrMethod != null)
	    	try { lteSnr = (Integer) lteSnrMethod.invoke(signalStrength); } catch (Exception ignored) {}
	    int snrLevel = -1;
	    if (lteSnr > 300)
	    	snrLevel = -1;
	    else if (lteSnr >= 130)
	    	snrLevel = 5;
	    else if (lteSnr >= 45)
	    	snrLevel = 4;
	    else if (lteSnr >= 10)
	    	snrLevel = 3;
	    else if (lteSnr >= -30)
	    	snrLevel = 2;
	    else if (lteSnr >= -100)
	    	snrLevel = 1;
	    else if (lteSnr >= -200)
	    	snrLevel = 0;
	    else
	    	snrLevel = -1;
	    // When both readings are valid, the weaker wins: RSRP level 3 and SNR level 4 give 3.
	    if (snrLevel != -1 && rsrpLevel != -1)
	    	lteLevel = (rsrpLevel < snrLevel ? rsrpLevel : snrLevel);
	    else if (snrLevel != -1)
	    	lteLevel = snrLevel;
	    else if (rsrpLevel != -1)
	    	lteLevel = rsrpLevel;
	    else {
		    // Neither RSRP nor SNR gave a level, fall back to RSSI.
		    int rssiIconLevel = -1;
	    	// The default -43 is negative and so maps to level 0 when the RSSI getter is missing.
	    	int lteRssi = -43;
	    	if (lteRssiMethod != null)
	    		try { lteRssi = (Integer) lteRssiMethod.invoke(signalStrength); } catch (Exception ignored) {}
	    	// Readings above 63 and negative readings both give 0. For example, 10 passes the 8
	    	// test and gives 4.
	    	if (lteRssi > 63)
	    		rssiIconLevel = 0;
	    	else if (lteRssi >= 12)
	    		rssiIconLevel = 5;
	    	else if (lteRssi >= 8)
	    		rssiIconLevel = 4;
	    	else if (lteRssi >= 5)
	    		rssiIconLevel = 3;
	    	else if (lteRssi >= 3)
	    		rssiIconLevel = 2;
	    	else if (lteRssi >= 0)
	    		rssiIconLevel = 1;
	    	else
	    		rssiIconLevel = 0;
	    	lteLevel = rssiIconLevel;
	    }
		// The fallback paths can return 0, unlike the dBm path, which only returns levels 1–5.
		return (lteLevel);
    }
	
	
	/**
	 * Reads the public EVDO getters directly, with no null check, and returns the weaker of the
	 * two tables. For example, -80 dBm gives 3 and SNR 6 gives 4, so the result is 3.
	 */
	public static final int getEvdoSignalLevel(final SignalStrength signalStrength) {
		int evdoDbm = signalStrength.getEvdoDbm();
		int evdoSnr = signalStrength.getEvdoSnr();
		int levelEvdoDbm = 0;
		int levelEvdoSnr = 0;
		if (evdoDbm >= -65)
			levelEvdoDbm = 5;
		else if (evdoDbm >= -75)
			levelEvdoDbm = 4;
		else if (evdoDbm >= -90)
			levelEvdoDbm = 3;
		else if (evdoDbm >= -105)
			levelEvdoDbm = 2;
		else if (evdoDbm >= -120)
			levelEvdoDbm = 1;
		else
			levelEvdoDbm = 0;
		if (evdoSnr >= 7)
			levelEvdoSnr = 5;
		else if (evdoSnr >= 5)
			levelEvdoSnr = 4;
		else if (evdoSnr >= 3)
			levelEvdoSnr = 3;
		else if (evdoSnr >= 2)
			levelEvdoSnr = 2;
		else if (evdoSnr >= 1)
			levelEvdoSnr = 1;
		else
			levelEvdoSnr = 0;
		return (levelEvdoDbm < levelEvdoSnr ? levelEvdoDbm : levelEvdoSnr);
	}
	
	
	/**
	 * Combines an Ec/Io table with the CDMA dBm table and keeps the lower. For example, Ec/Io -120
	 * gives 4 and -90 dBm gives 3, so the result is 3.
	 */
	public static final int getCdmaSignalLevel(final SignalStrength signalStrength) {
		int ecio = signalStrength.getCdmaEcio();
		int levelEcio = 0;
		int levelCdma = getCdmaDbmLevel(signalStrength);
		if (ecio >= -90)
			levelEcio = 5;
		else if (ecio >= -110)
			levelEcio = 4;
		else if (ecio >= -130)
			levelEcio = 3;
		else if (ecio >= -150)
			levelEcio = 2;
		else if (ecio >= -170)
			levelEcio = 1;
		else
			levelEcio = 0;
		return (levelEcio < levelCdma ? levelEcio : levelCdma);
	}
	
	
	/**
	 * Thresholds are checked strongest first, so -95 dBm returns 3 and -101 dBm returns 1.
	 */
	public static final int getCdmaDbmLevel(final SignalStrength signalStrength) {
		int cdmaDbm = signalStrength.getCdmaDbm();
		if (cdmaDbm >= -75)
			return 5;
		else if (cdmaDbm >= -85)
			return 4;
		else if (cdmaDbm >= -95)
			return 3;
		else if (cdmaDbm >= -100)
			return 2;
		else if (cdmaDbm >= -105)
			return 1;
		else
			return 0;
	}

	
	/**
	 * Returns true if the network is not GSM (i.e. CDMA), false otherwise.
	 * 
	 * @param signalStrength
	 * The SignalStrength instance.
	 * @return
	 * true if it's not GSM, false if it is GSM or signalStrength is null.
	 */
	public static final boolean isCdma(final SignalStrength signalStrength) {
		// A null instance gives false rather than throwing.
		return (signalStrength != null) && !signalStrength.isGsm();
	}
	
	/**
	 * Cache for the hidden EVDO bar getter used by getEvdoSignalBars, following the same flag
	 * rules as the other caches.
	 */
	private static Method evdoSignalBarMethod = null;
	private static boolean evdoSignalBarAvailable = true;
	
	
	public static final int getGsmSignalLevel(final SignalStrength signalStrength) {
		int gsmBars = getGsmSignalBars(signalStrength);
		int asu = signalStrength.getGsmSignalStrength();
        int level;
		// ASU 99 is treated as no signal, like values of 2 and below.
		if (asu <= 2 || asu == 99) {
            level = 0;
        } else if (asu >= 12) {
            level = 5;
        } else if (asu >= 8) {
            level = 4;
        } else if (asu >= 5) {
            level = 3;
        } else if (asu >= 4) {
            level = 2;
        } else {
            level = 1;
        }
		// Takes the larger of the stretched reflective bars and the ASU table. When the hidden
		// getter is missing, the bars are -1, so the ASU level decides; for example, ASU 9 gives
		// 4.
		return Math.max(gsmBars, level);
	}
    
    /**
     * @param signalStrength
     * The SignalStrength instance.
     * @param networkType
     * Selects the level table: 4 gives up to four levels, 5 or 6 give up to
     * six levels, any other value falls back to {@link #getGsmSignalLevel(SignalStrength)}.
     * @return
     * The signal level for the selected table.
     */
	public static final int getSignalLevelForType(final SignalStrength signalStrength, final int networkType) {
		// networkType 5 and 6 use a 0–6 table: ASU 20 passes the 18 test and gives 5. Type 4 uses
		// a 0–4 table: ASU 11 gives 3. Any other type is delegated to getGsmSignalLevel.
		final int asu = signalStrength.getGsmSignalStrength();
		int levelNetwork = 0;
		switch (networkType) {
		case 5:
		case 6:
			if (asu <= 0 || asu == 99) {
				levelNetwork = 0;
			} else if (asu >= 26) {
				levelNetwork = 6;
			} else if (asu >= 18) {
				levelNetwork = 5;
			} else if (asu >= 10) {
				levelNetwork = 4;
			} else if (asu >= 6) {
				levelNetwork = 3;
			} else if (asu >= 3) {
				levelNetwork = 2;
			} else {
				levelNetwork = 1;
			}
			return levelNetwork;
		case 4:
			if (asu <= 0 || asu == 99) {
                levelNetwork = 0;
            } else if (asu >= 14) {
            	levelNetwork = 4;
            } else if (asu >= 10) {
            	levelNetwork = 3;
            } else if (asu >= 8) {
            	levelNetwork = 2;
            } else {
            	levelNetwork = 1;
            }
			return levelNetwork;
		// No break is needed because this is the last case; control drops to the return below.
		default: levelNetwork = getGsmSignalLevel(signalStrength);
		}
		return levelNetwork;
	}
	
	
	/**
	 * Types 5 and 6 reuse the six-level table above. Every other type, including 4, uses this
	 * stricter four-level table, where ASU 25 passes the 21 test and gives 3.
	 */
	public static final int getSignalBarsForType(final SignalStrength signalStrength, final int networkType) {
		final int asu = signalStrength.getGsmSignalStrength();
		int levelNetwork = 0;
		switch (networkType) {
		case 5:
		case 6:
			return getSignalLevelForType(signalStrength, networkType);
		default:
			if (asu <= 0 || asu == 99) {
				levelNetwork = 0;
			} else if (asu >= 29) {
				levelNetwork = 4;
			} else if (asu >= 21) {
				levelNetwork = 3;
			} else if (asu >= 14) {
				levelNetwork = 2;
			} else {
				levelNetwork = 1;
			}
			return levelNetwork;
		}
	}
    
}

/*
 * Shows a short network-generation label such as "2G", "3G" or "4G", derived from PhoneState
 * updates and from queries on the attached monitor. onChanged tracks network type, roaming, LTE
 * and Wi-Fi, and rebuilds the text through updateText only when one of them has changed. The text
 * is blanked while roaming or hidden. With hideWithWifi set, the label is shown only while Wi-Fi
 * is connected. Nothing happens until the view is attached, since both methods need the monitor.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.taltelio.android.wp7ui.widget.WPTextView;

public final class DataView extends WPTextView implements
		LiveAware, IndexHolder, StatusNotifier.StatusListener<PhoneState> {

	public static final String TAG = DataView.class.getSimpleName();

	/**
	 * networkType holds the last PhoneState network type. All tracked fields start at 0 or false,
	 * so a first update equal to those defaults changes nothing and leaves the text unset.
	 */
	private int index, networkType;
	private boolean hidden = false, hideWithWifi = false, live = true,
					roaming = false, wifi = false, lte = false;
	private PhoneStateMonitor monitor;

	public DataView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) setAttrs(attrs);
		initFonts();
	}
    public DataView(Context context) { this(context, null); }
    public DataView(Context context, AttributeSet attrs) { this(context, attrs, -1); }

	private final void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue("http://schema.statusbar.example/wp7ui", "live", live));
			setIndex(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "index", index));
		}
	}

	private final void initFonts() {
		setFont(-1349);
	}

	@Override public void onChanged(PhoneState info) {
		// Updates arriving while detached are dropped, because the LTE and Wi-Fi state come from
		// the monitor.
		if (info != null && monitor != null) {
			final int newType = info.getNetworkType();
			boolean updateText = false;
			
			final boolean newRoaming = info.isRoaming(),
							newLte = monitor.isLteActive(),
							newWifi = monitor.isWifiConnected();

			if (networkType != newType) {
				networkType = newType;
				updateText = true;
			}
			if (lte != newLte) {
				lte = newLte;
				updateText = true;
			}
			if (wifi != newWifi) {
				wifi = newWifi;
				updateText = true;
			}
			if (roaming != newRoaming) {
				roaming = newRoaming;
				updateText = true;
			}
			
			if (updateText) {
				// Any Throwable raised while building the text is swallowed, so it never reaches
				// the notifier calling onChanged.
				try { updateText(); } catch (Throwable t) {}
			}
		}
	}

	private final void updateText() {
		if (monitor != null) {
			if (hidden)
				setText("");
			else {
				// The chain is checked in order and the first match wins. EDGE gives "E", or "3G"
				// when isShowMin3G is set. HSDPA gives "4G" only for a high category, else "3G+".
				// HSPAP, HSPA_PLUS, WIMAX and LTE give "4G" only when the monitor's matching flag
				// is true; otherwise they fall through to the final default of "2G", or "3G" with
				// isShowMin3G. UNKNOWN gives an empty label unless isShowMin3G is set.
				String dataText =
				    networkType == PhoneState.NETWORK_TYPE_1XRTT ? "1X" :
				    networkType == PhoneState.NETWORK_TYPE_EDGE ? (PhoneStateMonitor.isShowMin3G() ? "3G" : "E") :
				    networkType == PhoneState.NETWORK_TYPE_EVDO_0 ? "DO" :
					(networkType == PhoneState.NETWORK_TYPE_UMTS || networkType == PhoneState.NETWORK_TYPE_EVDO_A ||
					networkType == PhoneState.NETWORK_TYPE_EVDO_B || networkType == PhoneState.NETWORK_TYPE_HSUPA ||
					networkType == PhoneState.NETWORK_TYPE_HSPA || networkType == PhoneState.NETWORK_TYPE_EHRPD ||
					networkType == PhoneState.NETWORK_TYPE_WCDMA || networkType == PhoneState.NETWORK_TYPE_TD_SCDMA) ? "3G" :
				    networkType == PhoneState.NETWORK_TYPE_HSDPA ? ((monitor != null && monitor.isHsdpaCategoryHigh()) ? "4G" : "3G+") :
					networkType == PhoneState.NETWORK_TYPE_IDEN ? "I" :
				    (monitor.isHspap() && networkType == PhoneState.NETWORK_TYPE_HSPAP) ||
				    (monitor.isHspaPlus() && networkType == PhoneState.NETWORK_TYPE_HSPA_PLUS) ||
				    (monitor.isWimax() && networkType == PhoneState.NETWORK_TYPE_WIMAX) ||
				    (monitor.isLte() && networkType == PhoneState.NETWORK_TYPE_LTE) ? "4G" :
				    networkType == PhoneState.NETWORK_TYPE_UNKNOWN ? (PhoneStateMonitor.isShowMin3G() ? "3G" : "") : (PhoneStateMonitor.isShowMin3G() ? "3G" : "2G");

				// An active LTE flag overrides whatever the network type produced.
				if (lte) dataText = "4G";
				// Visibility is touched only when hideWithWifi is set; without it, this method
				// changes the text but leaves visibility as it was.
				setText((roaming || (hideWithWifi && ! wifi)) ? "" : dataText);
				if (wifi && hideWithWifi) setVisibility(VISIBLE);
				else if (! wifi && hideWithWifi) setVisibility(GONE);
			}
		}
	}

	@Override public void setVisibility(int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}

	public void setVisibility2(int visibility) {
		hidden = (visibility != VISIBLE);
		if (hidden) setText("");
		super.setVisibility(visibility);
	}

	/**
	 * Applies the new setting at once. While detached, updateText does nothing because it needs
	 * the monitor.
	 */
	public final void setHideWithWifi(boolean hide) {
		hideWithWifi = hide;
		try { updateText(); } catch (Throwable t) {}
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = PhoneStateMonitor.getInstance(getContext());
		if (monitor != null) {
			monitor.setEnabled(live);
			monitor.addListener(this);
		}
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.removeListenerEntry(this);
		monitor = null;
	}

	public void setIndex(int index) { this.index = index; }

	@Override public int getIndex() { return index; }

	@Override public void setLive(boolean live) {
		this.live = live;
		if (monitor != null) monitor.setEnabled(live);
	}

	@Override public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        bundle.putBoolean("live", live);
        bundle.putBoolean("hide", hidden);
        bundle.putInt("index", index);
        bundle.putBoolean("hide_wifi", hideWithWifi);
        return bundle;
    }

    @Override public void onRestoreInstanceState(Parcelable parcelable) {
    	final Bundle bundle = (Bundle) parcelable;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        // hidden is restored first so the setHideWithWifi call below blanks the text for a hidden
        // view. GONE goes through the superclass because the override ignores calls while hidden.
        hidden = bundle.getBoolean("hide");
        if (hidden) super.setVisibility(GONE);
        setHideWithWifi(bundle.getBoolean("hide_wifi"));
        setLive(bundle.getBoolean("live"));
        setIndex(bundle.getInt("index"));
    }

}
